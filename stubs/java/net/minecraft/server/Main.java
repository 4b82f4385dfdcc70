// Stand-in for Minecraft 1.21.1's dedicated server main: starts the mods as the loader does, then
// runs the server with the lines of standard input as its console.
//   --mobs N (mobs per dimension, default 200), --seed N (default 0)
package net.minecraft.server;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;

import net.fabricmc.loader.impl.StandInLoader;
import net.minecraft.class_2168;

public final class Main {
    private Main() {
    }

    public static void main(String[] args) {
        int mobs = 200;
        long seed = 0;
        for (int i = 0; i + 1 < args.length; i += 2) {
            switch (args[i]) {
                case "--mobs" -> mobs = Integer.parseInt(args[i + 1]);
                case "--seed" -> seed = Long.parseLong(args[i + 1]);
                default -> throw new IllegalArgumentException("Unknown option " + args[i]);
            }
        }
        StandInLoader.initializeMods();
        MinecraftServer server = new MinecraftServer(mobs, seed);
        class_2168 console = server.console();
        Thread reader = new Thread(() -> {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8))) {
                String line;
                while ((line = in.readLine()) != null) {
                    String command = line.trim();
                    if (!command.isEmpty()) {
                        server.execute(() -> server.runCommand(console, command));
                    }
                }
            } catch (IOException e) {
                System.err.println("Console closed: " + e);
            }
            server.execute(server::halt);
        }, "Server console handler");
        reader.setDaemon(true);
        reader.start();
        System.exit(server.runServer());
    }
}
