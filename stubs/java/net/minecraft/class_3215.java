// Stand-in for Minecraft 1.21.1's class_3215 (server chunk manager): its chunk getters serve its
// server thread only. Off that thread the real getters wait on it, which would hang a world ticking
// elsewhere; the stand-in throws instead. Each getter makes its own Thread.currentThread() call,
// since that very call is what the mod redirects.
package net.minecraft;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class class_3215 {
    final Thread field_17253 = Thread.currentThread();
    private final Map<Long, class_2818> chunks = new ConcurrentHashMap<>();

    public class_2791 method_12121(int x, int z, class_2806 status, boolean create) {
        if (Thread.currentThread() != this.field_17253) {
            throw new IllegalStateException("Chunk read off the server thread: " + Thread.currentThread().getName());
        }
        long key = class_1923.method_8331(x, z);
        return create ? chunks.computeIfAbsent(key, k -> new class_2818()) : chunks.get(key);
    }

    /**
     * Minecraft's returns null off-thread or when unloaded; this one throws or creates.
     */
    public class_2818 method_21730(int x, int z) {
        if (Thread.currentThread() != this.field_17253) {
            throw new IllegalStateException("Chunk read off the server thread: " + Thread.currentThread().getName());
        }
        return (class_2818) method_12121(x, z, null, true);
    }
}
