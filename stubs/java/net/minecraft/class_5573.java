// Stand-in for Minecraft 1.21.1's class_5573 (sectioned entity cache): the world's index of entities
// by chunk, a map of sections and the sorted set of their keys.
package net.minecraft;

import it.unimi.dsi.fastutil.longs.Long2ObjectMap;
import it.unimi.dsi.fastutil.longs.Long2ObjectOpenHashMap;
import it.unimi.dsi.fastutil.longs.LongAVLTreeSet;
import it.unimi.dsi.fastutil.longs.LongSortedSet;

public class class_5573 {
    private final Long2ObjectMap<class_5572<class_1297>> field_27252 = new Long2ObjectOpenHashMap<>();
    private final LongSortedSet field_27253 = new LongAVLTreeSet();

    public void add(long section, class_1297 entity) {
        field_27252.compute(section, (key, found) -> {
            if (found == null) {
                found = new class_5572<>();
                field_27253.add(section);
            }
            found.entities.add(entity);
            return found;
        });
    }

    public void remove(long section, class_1297 entity) {
        field_27252.computeIfPresent(section, (key, found) -> {
            found.entities.remove(entity);
            if (!found.entities.isEmpty()) {
                return found;
            }
            field_27253.remove(section);
            return null;
        });
    }
}
