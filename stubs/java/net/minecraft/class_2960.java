// Stand-in for Minecraft 1.21.1's class_2960 (identifier), printed as namespace:path.
package net.minecraft;

public record class_2960(String namespace, String path) {
    @Override
    public String toString() {
        return namespace + ":" + path;
    }
}
