// Stand-in for Minecraft 1.21.1's class_3242 (server network), named by the mod as a type only: the
// stand-in server has no network.
package net.minecraft;

public class class_3242 {
}
