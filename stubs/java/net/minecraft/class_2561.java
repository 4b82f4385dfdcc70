// Stand-in for Minecraft 1.21.1's class_2561 (chat text).
package net.minecraft;

public interface class_2561 {
    static class_5250 method_43470(String text) {
        return new class_5250(text);
    }

    /** The plain text, as the console shows it. */
    String getString();
}
