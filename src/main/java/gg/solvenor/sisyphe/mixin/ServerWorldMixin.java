package gg.solvenor.sisyphe.mixin;

import gg.solvenor.sisyphe.SisypheConfig;
import gg.solvenor.sisyphe.SisypheRandom;
import gg.solvenor.sisyphe.SisypheRegions;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import net.minecraft.class_1297;
import net.minecraft.class_1937;
import net.minecraft.class_3218;
import net.minecraft.class_5574;
import net.minecraft.class_5819;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.Redirect;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * All three hooks act only when parallelEntities is set, except spawn deferral, which is left to
 * SisypheRegions.
 */
@Mixin(class_3218.class)
public abstract class ServerWorldMixin {
    /**
     * Per-region entity ticking. With the flag on, the entities are collected from
     * {@code method_31791} and handed to the region ticker; with the flag off it is the vanilla loop.
     */
    @Redirect(
            method = "method_18765",
            at = @At(value = "INVOKE", target = "Lnet/minecraft/class_5574;method_31791(Ljava/util/function/Consumer;)V"))
    private void sisyphe$tickEntitiesByRegion(class_5574 list, Consumer<class_1297> action) {
        /* Disabled: a single walk (vanilla). */
        if (!SisypheConfig.get().parallelEntities) {
            // A flag read per tick means the change takes effect on the next world tick.
            list.method_31791(action);
            return;
        }
        /* Gather the entities once, then let the regions tick them. */
        List<class_1297> all = new ArrayList<>();
        // The snapshot is taken before any ticking, so entities spawned or removed during the tick
        // do not change the list being ticked.
        list.method_31791(all::add);
        // The original action is passed through, so each entity still gets the vanilla per-entity
        // tick.
        SisypheRegions.tickEntities((class_3218) (Object) this, action, all);
    }

    /**
     * Defer an entity spawn when the region code asks for it; the spawn is then run later through
     * the same call.
     */
    @Inject(method = "method_8649", at = @At("HEAD"), cancellable = true)
    private void sisyphe$deferSpawn(class_1297 entity, CallbackInfoReturnable<Boolean> cir) {
        // The deferred lambda calls this same method later, and it passes through this hook again
        // at that point.
        class_3218 self = (class_3218) (Object) this;
        // When the spawn is not deferred, the method continues and the spawn happens now with its
        // real result.
        if (SisypheRegions.deferSpawn(() -> self.method_8649(entity)))
            cir.setReturnValue(true); /* success assumed for the deferred spawn */
    }

    /** Concurrent entity ticks can draw from one world generator, so wrap it in a thread-safe one. */
    @Inject(method = "<init>", at = @At("RETURN"))
    private void sisyphe$threadSafeRandom(CallbackInfo ci) {
        // The random is replaced only at construction, so turning the flag on later does not wrap
        // existing worlds.
        if (!SisypheConfig.get().parallelEntities)
            return;
        class_1937 self = (class_1937) (Object) this;
        class_5819 origin = ((WorldAccessor) self).sisyphe$getRandom();
        // The instanceof check stops the random from being wrapped twice if the constructor hook
        // runs on an already-wrapped generator.
        if (!(origin instanceof SisypheRandom))
            ((WorldAccessor) self).sisyphe$setRandom(new SisypheRandom(origin));
    }
}
