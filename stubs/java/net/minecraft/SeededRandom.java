// Stand-in for the random source that Minecraft 1.21.1 creates from a seed: a 48-bit linear
// congruential generator that serves one thread at a time and fails loudly when two threads draw
// from it at once, as the game's own does.
package net.minecraft;

import java.util.concurrent.atomic.AtomicLong;

final class SeededRandom implements class_5819 {
    private static final long MULTIPLIER = 0x5DEECE66DL;
    private static final long MASK = (1L << 48) - 1;

    private final AtomicLong seed = new AtomicLong();

    SeededRandom(long seed) {
        method_43052(seed);
    }

    private int next(int bits) {
        long current = seed.get();
        long next = current * MULTIPLIER + 0xBL & MASK;
        if (!seed.compareAndSet(current, next)) {
            throw new IllegalStateException("Random source used by several threads at once");
        }
        return (int) (next >>> 48 - bits);
    }

    @Override
    public class_5819 method_38420() {
        return new SeededRandom(method_43055());
    }

    @Override
    public class_6574 method_38421() {
        throw new UnsupportedOperationException("No random splitter in the stand-in");
    }

    @Override
    public void method_43052(long seed) {
        this.seed.set((seed ^ MULTIPLIER) & MASK);
    }

    @Override
    public int method_43054() {
        return next(32);
    }

    @Override
    public int method_43048(int bound) {
        // Unlike Minecraft's, this takes no rejection step for a bound that is not a power of two,
        // and does not throw on a bound below one.
        return (int) ((bound * (long) next(31)) >> 31);
    }

    @Override
    public long method_43055() {
        return ((long) next(32) << 32) + next(32);
    }

    @Override
    public boolean method_43056() {
        return next(1) != 0;
    }

    @Override
    public float method_43057() {
        return next(24) / (float) (1 << 24);
    }

    @Override
    public double method_43058() {
        return (((long) next(26) << 27) + next(27)) * 0x1.0p-53;
    }

    @Override
    public double method_43059() {
        // Box-Muller transform of two uniform draws.
        double u = 1 - method_43058();
        return Math.sqrt(-2 * Math.log(u)) * Math.cos(2 * Math.PI * method_43058());
    }
}
