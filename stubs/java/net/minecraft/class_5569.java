// Stand-in for Minecraft 1.21.1's class_5569 (entity change listener): told when its entity moves
// or leaves the world.
package net.minecraft;

public interface class_5569 {
    void updatePosition();

    void method_31750(class_1297.class_5529 reason);
}
