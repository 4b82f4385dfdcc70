// Stand-in for Minecraft 1.21.1's class_5572 (entity tracking section): the entities of one chunk.
package net.minecraft;

import java.util.ArrayList;
import java.util.List;

public class class_5572<T> {
    final List<T> entities = new ArrayList<>();
}
