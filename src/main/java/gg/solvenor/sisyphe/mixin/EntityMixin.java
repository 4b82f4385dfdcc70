/*
 * Injects at the head of class_1297's method_5731 so the engine can take over the call. Otherwise
 * the original body runs unchanged.
 */
package gg.solvenor.sisyphe.mixin;

import gg.solvenor.sisyphe.SisypheEngine;

import net.minecraft.class_1297;
import net.minecraft.class_5454;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/** Lets the engine defer cross-dimension teleports ({@code method_5731}). */
@Mixin(class_1297.class)
public abstract class EntityMixin {
    @Inject(method = "method_5731", at = @At("HEAD"), cancellable = true)
    private void sisyphe$deferCrossDimension(class_5454 target,
            CallbackInfoReturnable<class_1297> cir) {
        SisypheEngine engine = SisypheEngine.get();
        // A null engine or a false result from deferTeleport leaves cir untouched. Setting a
        // return value on the cancellable callback skips the rest of method_5731.
        if (engine != null && engine.deferTeleport((class_1297) (Object) this, target)) {
            cir.setReturnValue(null); /* deferred by the engine */
        }
    }
}
