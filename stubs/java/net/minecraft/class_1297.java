// Stand-in for Minecraft 1.21.1's class_1297 (entity): a position in a world that wanders a step a
// tick, reading the chunk it steps into, and now and then goes through a portal to another world.
package net.minecraft;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

public class class_1297 {
    private static final AtomicInteger NEXT_ID = new AtomicInteger();

    private final int id = NEXT_ID.incrementAndGet();
    class_3218 world;
    class_5569 listener;
    private double x;
    private double z;
    private class_5529 removalReason;

    public class_1297(class_3218 world, double x, double z) {
        this.world = world;
        this.x = x;
        this.z = z;
    }

    public void tick() {
        class_5819 random = world.field_9229;
        double nextX = x + random.method_43048(5) - 2;
        double nextZ = z + random.method_43048(5) - 2;
        world.method_14178().method_21730((int) Math.floor(nextX) >> 4, (int) Math.floor(nextZ) >> 4);
        if (random.method_43048(2000) == 0) {
            List<class_3218> others = new ArrayList<>();
            world.getServer().method_3738().forEach(others::add);
            others.remove(world);
            method_5731(new class_5454(others.get(random.method_43048(others.size())), nextX, nextZ));
        } else {
            moveTo(nextX, nextZ);
        }
    }

    /**
     * Minecraft's teleport into another world makes a new copy of any entity but a player and
     * removes this one; this stub always moves the same object.
     */
    public class_1297 method_5731(class_5454 target) {
        return changeWorld(target);
    }

    /** Goes to the target place; into another world, the entity leaves its own list and index. */
    protected class_1297 changeWorld(class_5454 target) {
        if (target.comp_2820() == world) {
            moveTo(target.x(), target.z());
            return this;
        }
        listener.method_31750(class_5529.CHANGED_DIMENSION);
        world = target.comp_2820();
        x = target.x();
        z = target.z();
        world.add(this);
        return this;
    }

    public void moveTo(double x, double z) {
        this.x = x;
        this.z = z;
        listener.updatePosition();
    }

    public void method_31745(class_5529 reason) {
        if (removalReason == null) {
            removalReason = reason;
        }
        listener.method_31750(reason);
    }

    public boolean method_31481() {
        return removalReason != null;
    }

    public int method_5628() {
        return id;
    }

    public class_1937 method_37908() {
        return world;
    }

    public double method_23317() {
        return x;
    }

    public double method_23321() {
        return z;
    }

    public enum class_5529 {
        KILLED, CHANGED_DIMENSION
    }
}
