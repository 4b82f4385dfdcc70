// Stand-in for Minecraft 1.21.1's class_2818 (loaded world chunk), named by the mod as a type only.
package net.minecraft;

public class class_2818 extends class_2791 {
}
