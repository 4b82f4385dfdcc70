package gg.solvenor.sisyphe;

import net.minecraft.class_3218;

/** Un thread de travail Sisyphe, qui sait quel monde il exécute. */
public final class SisypheThread extends Thread {
    /** Monde actuellement exécuté par ce thread, ou {@code null}. */
    volatile class_3218 world;
    /** Vrai pendant l'exécution d'une cellule de région. */
    volatile boolean region;

    SisypheThread(Runnable task, int index) {
        // Pool threads are renamed by SisypheRegions after construction.
        super(task, "Sisyphe-Worker-" + index);
        // Daemon, so idle workers never keep the JVM alive.
        setDaemon(true);
    }
}
