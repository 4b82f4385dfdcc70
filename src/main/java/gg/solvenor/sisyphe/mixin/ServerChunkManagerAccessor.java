/*
 * Mixin accessor that reads and replaces class_3215's field_17253 thread field.
 */
package gg.solvenor.sisyphe.mixin;

import net.minecraft.class_3215;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Mutable;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(class_3215.class)
public interface ServerChunkManagerAccessor {
    /** The chunk manager's server thread field. */
    @Accessor("field_17253")
    Thread sisyphe$getServerThread();

    @Accessor("field_17253")
    @Mutable
    void sisyphe$setServerThread(Thread thread);
}
