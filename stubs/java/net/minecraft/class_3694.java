// Stand-in for Minecraft 1.21.1's class_3694 (inert profiler): measures nothing.
package net.minecraft;

public final class class_3694 implements class_3695 {
    public static final class_3694 field_16280 = new class_3694();

    private class_3694() {
    }

    @Override
    public void push(String location) {
    }

    @Override
    public void pop() {
    }
}
