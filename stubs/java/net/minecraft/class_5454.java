// Stand-in for Minecraft 1.21.1's class_5454 (teleport target): the world and the place to go to.
package net.minecraft;

public record class_5454(class_3218 comp_2820, double x, double z) {
}
