// Stand-in for the Fabric loader's launch (not served here): a Java agent that boots the real Mixin
// library, adds the mixin configs named by every fabric.mod.json on the class path, and passes each
// class being loaded through Mixin's transformer; initializeMods() then calls the "main"
// entrypoints, as the loader does before the game starts.
package net.fabricmc.loader.impl;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.InputStreamReader;
import java.lang.instrument.ClassFileTransformer;
import java.lang.instrument.Instrumentation;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.ProtectionDomain;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import net.fabricmc.api.ModInitializer;

import org.spongepowered.asm.launch.MixinBootstrap;
import org.spongepowered.asm.mixin.MixinEnvironment;
import org.spongepowered.asm.mixin.Mixins;
import org.spongepowered.asm.mixin.transformer.IMixinTransformer;

public final class StandInLoader {
    /** Classes that never go through Mixin: the JDK, Mixin and its libraries, and this loader. */
    private static final String[] SKIPPED = {"java/", "javax/", "jdk/", "sun/", "com/sun/",
            "org/spongepowered/", "org/objectweb/asm/", "com/google/", "net/fabricmc/loader/impl/"};

    private static boolean initialized;

    private StandInLoader() {
    }

    public static void premain(String args, Instrumentation instrumentation) {
        for (Class<?> loaded : instrumentation.getAllLoadedClasses()) {
            StandInMixinService.LOADED.add(loaded.getName());
        }
        System.setProperty("mixin.service", StandInMixinService.class.getName());
        MixinBootstrap.init();
        MixinEnvironment.getDefaultEnvironment().setSide(MixinEnvironment.Side.SERVER);
        for (JsonObject mod : modFiles()) {
            if (mod.has("mixins")) {
                // The Fabric loader also accepts a config given as an object with config and
                // environment, and skips configs for the other side; here each entry must be a
                // string, and all are added.
                for (JsonElement config : mod.getAsJsonArray("mixins")) {
                    Mixins.addConfiguration(config.getAsString());
                }
            }
        }
        StandInMixinService.enterDefaultPhase();
        IMixinTransformer transformer = StandInMixinService.createTransformer();
        instrumentation.addTransformer(new ClassFileTransformer() {
            @Override
            public byte[] transform(ClassLoader loader, String name, Class<?> redefined,
                    ProtectionDomain domain, byte[] bytes) {
                if (loader == null || name == null || redefined != null) {
                    return null;
                }
                for (String prefix : SKIPPED) {
                    if (name.startsWith(prefix)) {
                        return null;
                    }
                }
                String dotted = name.replace('/', '.');
                try {
                    byte[] result = transformer.transformClassBytes(dotted, dotted, bytes);
                    StandInMixinService.LOADED.add(dotted);
                    return result;
                } catch (Throwable t) {
                    // The JVM would drop the exception and load the class without its mixins.
                    System.err.println("Mixin could not transform " + dotted + ", stopping.");
                    t.printStackTrace();
                    Runtime.getRuntime().halt(1);
                    return null;
                }
            }
        });
    }

    /** Instantiates each "main" entrypoint and calls onInitialize, once per run. */
    public static synchronized void initializeMods() {
        if (initialized) {
            return;
        }
        initialized = true;
        for (JsonObject mod : modFiles()) {
            JsonObject entrypoints = mod.getAsJsonObject("entrypoints");
            if (entrypoints == null || !entrypoints.has("main")) {
                continue;
            }
            // The Fabric loader also accepts an entry given as an object with adapter and value,
            // and on a dedicated server calls the server entrypoints after these; this stub takes
            // strings only and runs main alone.
            for (JsonElement entry : entrypoints.getAsJsonArray("main")) {
                try {
                    Class<?> type = Class.forName(entry.getAsString());
                    ((ModInitializer) type.getDeclaredConstructor().newInstance()).onInitialize();
                } catch (ReflectiveOperationException e) {
                    throw new IllegalStateException("Cannot start entrypoint " + entry, e);
                }
            }
        }
    }

    private static List<JsonObject> modFiles() {
        List<JsonObject> mods = new ArrayList<>();
        try {
            for (URL url : Collections.list(ClassLoader.getSystemResources("fabric.mod.json"))) {
                try (InputStreamReader in = new InputStreamReader(url.openStream(), StandardCharsets.UTF_8)) {
                    mods.add(JsonParser.parseReader(in).getAsJsonObject());
                }
            }
        } catch (java.io.IOException e) {
            throw new IllegalStateException("Cannot read fabric.mod.json", e);
        }
        return mods;
    }
}
