// Stand-in for Minecraft 1.21.1's class_3222 (server player): goes through portals with its own
// teleport, as the same object.
package net.minecraft;

public class class_3222 extends class_1297 {
    public class_3222(class_3218 world, double x, double z) {
        super(world, x, z);
    }

    @Override
    public class_1297 method_5731(class_5454 target) {
        return changeWorld(target);
    }
}
