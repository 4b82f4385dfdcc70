package gg.solvenor.sisyphe.mixin;

import net.minecraft.class_1937;
import net.minecraft.class_5819;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Mutable;
import org.spongepowered.asm.mixin.gen.Accessor;

/**
 * Reads and replaces the world's shared random generator, so it can be swapped for a thread-safe
 * one. {@code @Mutable} allows writing the final field.
 */
@Mixin(class_1937.class)
public interface WorldAccessor {
    /**
     * Returns the current generator, which may already be the thread-safe wrapper.
     */
    @Accessor("field_9229")
    class_5819 sisyphe$getRandom();

    /**
     * Replacing the field changes the random for every later read through this world.
     */
    @Accessor("field_9229")
    @Mutable
    void sisyphe$setRandom(class_5819 random);
}
