// Stand-in for Minecraft 1.21.1's class_2791 (chunk), named by the mod as a type only.
package net.minecraft;

public abstract class class_2791 {
}
