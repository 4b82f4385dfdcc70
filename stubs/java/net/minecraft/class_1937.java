// Stand-in for Minecraft 1.21.1's class_1937 (world): its key and its random source.
package net.minecraft;

public abstract class class_1937 {
    protected final class_5819 field_9229;
    private final class_5321<class_1937> key;

    protected class_1937(class_5321<class_1937> key, long seed) {
        this.key = key;
        this.field_9229 = class_5819.method_43049(seed);
    }

    public class_5321<class_1937> method_27983() {
        return key;
    }
}
