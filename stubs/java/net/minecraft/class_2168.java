// Stand-in for Minecraft 1.21.1's class_2168 (command source): who runs a command, with which
// permission level, and where its feedback goes.
package net.minecraft;

import java.util.function.Consumer;
import java.util.function.Supplier;

import net.minecraft.server.MinecraftServer;

public class class_2168 {
    private final MinecraftServer server;
    private final int level;
    private final Consumer<String> output;

    public class_2168(MinecraftServer server, int level, Consumer<String> output) {
        this.server = server;
        this.level = level;
        this.output = output;
    }

    public boolean method_9259(int level) {
        return this.level >= level;
    }

    public void method_9226(Supplier<class_2561> feedback, boolean broadcastToOps) {
        // broadcastToOps is ignored; Minecraft also sends the feedback to operators when it is
        // true.
        output.accept(feedback.get().getString());
    }

    public void sendError(String message) {
        output.accept(message);
    }

    public MinecraftServer method_9211() {
        return server;
    }
}
