// Stand-in for Minecraft 1.21.1's class_3695 (profiler): sections pushed and popped around work.
package net.minecraft;

public interface class_3695 {
    void push(String location);

    void pop();
}
