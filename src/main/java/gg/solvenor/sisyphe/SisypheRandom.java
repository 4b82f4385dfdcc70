package gg.solvenor.sisyphe;

import net.minecraft.class_5819;
import net.minecraft.class_6574;

/**
 * Un {@link class_5819} utilisable depuis plusieurs threads. Le thread qui a créé
 * l'instance utilise l'original ; chaque autre thread reçoit sa propre instance,
 * dont le germe est tiré de l'original.
 */
public final class SisypheRandom implements class_5819 {

    private final ThreadLocal<class_5819> perThread;

    public SisypheRandom(class_5819 origin) {
        Thread owner = Thread.currentThread();
        // The creating thread keeps the original generator; every other thread gets one seeded
        // from the original's next long on first use, drawn under the original's lock so that
        // threads arriving together do not draw from it at once.
        this.perThread = ThreadLocal.withInitial(() ->
                Thread.currentThread() == owner ? origin
                        : class_5819.method_43049(nextSeed(origin)));
    }

    private static long nextSeed(class_5819 origin) {
        synchronized (origin) {
            return origin.method_43055();
        }
    }

    private class_5819 delegate() {
        return perThread.get();
    }

    @Override
    public class_5819 method_38420() {
        return delegate().method_38420();
    }

    @Override
    public class_6574 method_38421() {
        return delegate().method_38421();
    }

    @Override
    public void method_43052(long seed) {
        delegate().method_43052(seed);
    }

    @Override
    public int method_43054() {
        return delegate().method_43054();
    }

    @Override
    public int method_43048(int bound) {
        return delegate().method_43048(bound);
    }

    @Override
    public long method_43055() {
        return delegate().method_43055();
    }

    @Override
    public boolean method_43056() {
        return delegate().method_43056();
    }

    @Override
    public float method_43057() {
        return delegate().method_43057();
    }

    @Override
    public double method_43058() {
        return delegate().method_43058();
    }

    @Override
    public double method_43059() {
        return delegate().method_43059();
    }
}
