// Stand-in for Minecraft 1.21.1's class_128 (crash report): a title, the cause and the details that
// the parts of the game add.
package net.minecraft;

import java.io.PrintWriter;
import java.io.StringWriter;

public class class_128 {
    private final String title;
    private final Throwable cause;
    private final StringBuilder details = new StringBuilder();

    private class_128(String title, Throwable cause) {
        this.title = title;
        this.cause = cause;
    }

    public static class_128 method_560(Throwable cause, String title) {
        return new class_128(title, cause);
    }

    public void addDetail(String name, Object value) {
        details.append("\t").append(name).append(": ").append(value).append("\n");
    }

    public String title() {
        return title;
    }

    public Throwable cause() {
        return cause;
    }

    public String asString() {
        StringWriter trace = new StringWriter();
        cause.printStackTrace(new PrintWriter(trace));
        return "---- Minecraft Crash Report ----\nDescription: " + title + "\n\n" + trace
                + "\n-- Details --\n" + details;
    }
}
