package gg.solvenor.sisyphe.mixin;

import gg.solvenor.sisyphe.SisypheConfig;

import it.unimi.dsi.fastutil.longs.Long2ObjectMap;
import it.unimi.dsi.fastutil.longs.Long2ObjectMaps;
import it.unimi.dsi.fastutil.longs.LongSortedSet;
import it.unimi.dsi.fastutil.longs.LongSortedSets;

import net.minecraft.class_5572;
import net.minecraft.class_5573;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Mutable;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Synchronizes {@link class_5573}'s section map and key set when parallel entities and the index
 * lock are both enabled. A synchronized view serializes each individual map or set operation.
 */
@Mixin(class_5573.class)
public abstract class SectionedEntityCacheMixin {
    @Shadow @Final @Mutable private Long2ObjectMap<class_5572<?>> field_27252;
    @Shadow @Final @Mutable private LongSortedSet field_27253;

    @Inject(method = "<init>", at = @At("RETURN"))
    private void sisyphe$synchronizeIndex(CallbackInfo ci) {
        // Both flags must be on. With either one off, the plain, unsynchronized structures are
        // kept.
        if (!SisypheConfig.get().parallelEntities || !SisypheConfig.get().lockEntityIndex)
            return;
        // Each single call is atomic, but iteration or a get-then-put sequence still needs an
        // outer lock on the map.
        this.field_27252 = Long2ObjectMaps.synchronize(this.field_27252);
        // The key set is wrapped separately, so it has its own lock, independent of the map's.
        this.field_27253 = LongSortedSets.synchronize(this.field_27253);
    }
}
