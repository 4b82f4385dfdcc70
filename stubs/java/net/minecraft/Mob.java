// Stand-in for a Minecraft 1.21.1 mob: an entity that now and then breeds or dies.
package net.minecraft;

public class Mob extends class_1297 {
    public Mob(class_3218 world, double x, double z) {
        super(world, x, z);
    }

    @Override
    public void tick() {
        super.tick();
        int roll = world.field_9229.method_43048(4000);
        if (roll == 0) {
            world.method_8649(new Mob(world, method_23317(), method_23321()));
        } else if (roll == 1) {
            method_31745(class_5529.KILLED);
        }
    }
}
