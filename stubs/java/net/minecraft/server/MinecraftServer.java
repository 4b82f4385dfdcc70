// Stand-in for Minecraft 1.21.1's dedicated server: three dimensions peopled with wandering mobs
// and one player in the overworld, ticked twenty times a second on the thread that created the
// server, which also runs the tasks handed to it and the commands typed at its console.
package net.minecraft.server;

import com.mojang.brigadier.CommandDispatcher;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.Executor;
import java.util.concurrent.locks.LockSupport;
import java.util.function.BooleanSupplier;

import net.fabricmc.fabric.api.command.v2.CommandRegistrationCallback;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.minecraft.class_128;
import net.minecraft.class_148;
import net.minecraft.class_1937;
import net.minecraft.class_2168;
import net.minecraft.class_2170;
import net.minecraft.class_2561;
import net.minecraft.class_2960;
import net.minecraft.class_3218;
import net.minecraft.class_3222;
import net.minecraft.class_3242;
import net.minecraft.class_3695;
import net.minecraft.class_5321;

public class MinecraftServer implements Executor {
    private static final long TICK_NANOS = 50_000_000L;
    /** Mobs are spread over this many blocks around the origin, several regions of the mod wide. */
    private static final int SPREAD = 768;

    private final Thread thread = Thread.currentThread();
    private final Map<class_5321<class_1937>, class_3218> worlds = new LinkedHashMap<>();
    private final CommandDispatcher<class_2168> dispatcher = new CommandDispatcher<>();
    private final Queue<Runnable> tasks = new ConcurrentLinkedQueue<>();
    private final class_3242 networkIo = new class_3242();
    private final class_3695 profiler = new class_3695() {
        private final Deque<String> path = new ArrayDeque<>();

        @Override
        public void push(String location) {
            checkThread();
            path.push(location);
        }

        @Override
        public void pop() {
            checkThread();
            path.pop();
        }

        private void checkThread() {
            if (Thread.currentThread() != thread) {
                throw new IllegalStateException("Server profiler used off the server thread");
            }
        }
    };
    private int ticks;
    private long tickDeadline;
    private volatile boolean running = true;

    public MinecraftServer(int mobsPerWorld, long seed) {
        for (String name : new String[] {"overworld", "the_nether", "the_end"}) {
            class_5321<class_1937> key = new class_5321<>(new class_2960("minecraft", name));
            class_3218 world = new class_3218(this, key, seed + worlds.size());
            worlds.put(key, world);
            world.spawnMobs(mobsPerWorld, SPREAD);
        }
        class_3218 overworld = worlds.values().iterator().next();
        overworld.method_8649(new class_3222(overworld, 0, 0));
    }

    public Iterable<class_3218> method_3738() {
        return worlds.values();
    }

    public class_3218 world(String path) {
        for (class_3218 world : worlds.values()) {
            if (world.method_27983().method_29177().path().equals(path)) {
                return world;
            }
        }
        return null;
    }

    public int method_3780() {
        return ticks;
    }

    public Thread method_3777() {
        return thread;
    }

    public class_3695 method_16044() {
        return profiler;
    }

    public class_3242 method_3787() {
        return networkIo;
    }

    public void method_3813(BooleanSupplier shouldKeepTicking) {
        for (class_3218 world : method_3738()) {
            world.method_18765(shouldKeepTicking);
        }
        // The network I/O object is only fetched here, while the game's server also ticks it at
        // this point.
        method_3787();
    }

    /** Builds the command tree and fires SERVER_STARTING. */
    public void start() {
        // Mod callbacks get a dispatcher that holds no commands yet, unlike the game, where the
        // vanilla commands are registered before this callback fires.
        CommandRegistrationCallback.EVENT.fire(callback -> callback.register(dispatcher,
                new class_2170.RegistryAccess(), class_2170.Environment.DEDICATED));
        dispatcher.register(class_2170.method_9247("stop").requires(source -> source.method_9259(4))
                .executes(context -> {
                    context.getSource().method_9226(() -> class_2561.method_43470("Stopping the server"), true);
                    halt();
                    return 1;
                }));
        // The worlds already exist when this fires, unlike the game, where SERVER_STARTING comes
        // before any world is loaded.
        ServerLifecycleEvents.SERVER_STARTING.fire(listener -> listener.onServerStarting(this));
    }

    public void tick() {
        ticks++;
        tickDeadline = System.nanoTime() + TICK_NANOS;
        method_3813(() -> System.nanoTime() < tickDeadline);
        Runnable task;
        // Queued tasks run only here, once per tick after the worlds, not while the loop waits for
        // the next tick as in the game.
        while ((task = tasks.poll()) != null) {
            task.run();
        }
    }

    /** Ticks until halted, then fires SERVER_STOPPED; returns the exit code. */
    public int runServer() {
        start();
        int exitCode = 0;
        try {
            long next = System.nanoTime();
            while (running) {
                tick();
                next += TICK_NANOS;
                LockSupport.parkNanos(next - System.nanoTime());
            }
        } catch (Throwable t) {
            class_128 report = t instanceof class_148 crash ? crash.report()
                    : class_128.method_560(t, "Exception in server tick loop");
            // The crash report is only printed, not also written to a file as the game does.
            System.err.println(report.asString());
            exitCode = 1;
        }
        shutdown();
        return exitCode;
    }

    public void halt() {
        running = false;
    }

    public void shutdown() {
        ServerLifecycleEvents.SERVER_STOPPED.fire(listener -> listener.onServerStopped(this));
    }

    public class_2168 console() {
        return new class_2168(this, 4, System.out::println);
    }

    /** Runs a typed line for the source; errors go back to it. Returns the command's result. */
    public int runCommand(class_2168 source, String line) {
        try {
            return dispatcher.execute(line.startsWith("/") ? line.substring(1) : line, source);
        } catch (Exception e) {
            source.sendError(e.getMessage() != null ? e.getMessage() : e.toString());
            return 0;
        }
    }

    @Override
    public void execute(Runnable task) {
        if (Thread.currentThread() == thread) {
            task.run();
        } else {
            tasks.add(task);
        }
    }
}
