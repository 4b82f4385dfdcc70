// Stand-in for Minecraft 1.21.1's class_3218 (server world): its entities, their index by chunk, its
// players and its chunk manager. A tick runs inside the server's profiler and ticks each entity.
package net.minecraft;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import net.minecraft.server.MinecraftServer;

public class class_3218 extends class_1937 {
    private final MinecraftServer server;
    private final class_3215 chunkManager = new class_3215();
    private final class_5574 entityList = new class_5574();
    private final class_5573 sections = new class_5573();
    private final List<class_3222> players = new ArrayList<>();

    public class_3218(MinecraftServer server, class_5321<class_1937> key, long seed) {
        super(key, seed);
        this.server = server;
    }

    /**
     * shouldKeepTicking is ignored; Minecraft passes it on to the chunk manager's tick.
     */
    public void method_18765(BooleanSupplier shouldKeepTicking) {
        class_3695 profiler = server.method_16044();
        profiler.push("entities");
        entityList.method_31791(entity -> {
            if (!entity.method_31481()) {
                entity.tick();
            }
        });
        profiler.pop();
    }

    public boolean method_8649(class_1297 entity) {
        // Always true here; Minecraft's returns false when the entity cannot be added, as with a
        // duplicate UUID.
        add(entity);
        return true;
    }

    /** Spawns mobs at places drawn from the world random, within spread blocks around the origin. */
    public void spawnMobs(int count, int spread) {
        for (int i = 0; i < count; i++) {
            method_8649(new Mob(this, field_9229.method_43048(spread) - spread / 2,
                    field_9229.method_43048(spread) - spread / 2));
        }
    }

    /** Puts the entity in the list and the index, with a listener that keeps both up to date. */
    void add(class_1297 entity) {
        entityList.add(entity);
        if (entity instanceof class_3222 player) {
            players.add(player);
        }
        entity.listener = new class_5569() {
            private long section = sectionOf(entity);

            {
                sections.add(section, entity);
            }

            @Override
            public void updatePosition() {
                long now = sectionOf(entity);
                if (now != section) {
                    sections.remove(section, entity);
                    sections.add(now, entity);
                    section = now;
                }
            }

            @Override
            public void method_31750(class_1297.class_5529 reason) {
                entityList.remove(entity);
                players.remove(entity);
                sections.remove(section, entity);
            }
        };
    }

    private static long sectionOf(class_1297 entity) {
        return class_1923.method_8331((int) Math.floor(entity.method_23317()) >> 4,
                (int) Math.floor(entity.method_23321()) >> 4);
    }

    public void method_8538(class_128 report) {
        report.addDetail("Level", method_27983().method_29177());
        report.addDetail("Entities", entityList.size());
        report.addDetail("Players", players.size());
    }

    public List<class_3222> method_18456() {
        return players;
    }

    public class_3215 method_14178() {
        return chunkManager;
    }

    public MinecraftServer getServer() {
        return server;
    }

    public class_5573 sections() {
        return sections;
    }

    public int entityCount() {
        return entityList.size();
    }
}
