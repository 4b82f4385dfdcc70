/*
 * Gives class_3222's method_5731 the same head-of-method deferral check as the entity mixin,
 * handing the player and target to the engine.
 */
package gg.solvenor.sisyphe.mixin;

import gg.solvenor.sisyphe.SisypheEngine;

import net.minecraft.class_1297;
import net.minecraft.class_3222;
import net.minecraft.class_5454;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/** Same deferral for a player's cross-dimension teleport. */
@Mixin(class_3222.class)
public abstract class ServerPlayerEntityMixin {
    @Inject(method = "method_5731", at = @At("HEAD"), cancellable = true)
    private void sisyphe$deferCrossDimension(class_5454 target,
            CallbackInfoReturnable<class_1297> cir) {
        // With no engine, nothing is deferred and the player's method runs as usual.
        SisypheEngine engine = SisypheEngine.get();
        if (engine != null && engine.deferTeleport((class_1297) (Object) this, target)) {
            // Returning null here cancels the rest of method_5731, leaving the teleport to the
            // engine.
            cir.setReturnValue(null);
        }
    }
}
