// Stand-in for Minecraft 1.21.1's class_5574 (entity list): the entities that a world ticks.
package net.minecraft;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Consumer;

public class class_5574 {
    private final Map<Integer, class_1297> entities = new LinkedHashMap<>();

    /** Walks a copy, so entities added or removed meanwhile change only the next walk. */
    public void method_31791(Consumer<class_1297> action) {
        // Nested walks are allowed here; Minecraft's list rejects them.
        for (class_1297 entity : new ArrayList<>(entities.values())) {
            action.accept(entity);
        }
    }

    public void add(class_1297 entity) {
        entities.put(entity.method_5628(), entity);
    }

    public void remove(class_1297 entity) {
        entities.remove(entity.method_5628());
    }

    public int size() {
        return entities.size();
    }
}
