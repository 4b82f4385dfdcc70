// Stand-in for Minecraft 1.21.1's class_2806 (chunk status), named by the mod as a type only.
package net.minecraft;

public class class_2806 {
}
