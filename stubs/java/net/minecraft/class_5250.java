// Stand-in for Minecraft 1.21.1's class_5250 (mutable chat text): a console shows no styles, so the
// stand-in keeps the text alone.
package net.minecraft;

public final class class_5250 implements class_2561 {
    private final StringBuilder text;

    class_5250(String text) {
        this.text = new StringBuilder(text);
    }

    public class_5250 method_10852(class_2561 sibling) {
        text.append(sibling.getString());
        return this;
    }

    public class_5250 method_27692(class_124 formatting) {
        // The style is ignored here; in Minecraft this method applies it.
        return this;
    }

    public class_5250 method_27695(class_124... formattings) {
        return this;
    }

    @Override
    public String getString() {
        return text.toString();
    }
}
