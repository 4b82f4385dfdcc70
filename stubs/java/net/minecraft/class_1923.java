// Stand-in for Minecraft 1.21.1's class_1923 (chunk position).
package net.minecraft;

public final class class_1923 {
    private class_1923() {
    }

    /** Packs chunk coordinates into one long: x in the low half, z in the high half. */
    public static long method_8331(int x, int z) {
        return x & 0xFFFFFFFFL | (z & 0xFFFFFFFFL) << 32;
    }
}
