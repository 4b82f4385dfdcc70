// Stand-in for Minecraft 1.21.1's class_6574 (random splitter), named by the mod as a type only.
package net.minecraft;

public interface class_6574 {
}
