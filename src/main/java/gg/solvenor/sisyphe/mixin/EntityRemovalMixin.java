package gg.solvenor.sisyphe.mixin;

import gg.solvenor.sisyphe.SisypheRegions;

import net.minecraft.class_1297;
import net.minecraft.class_5569;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Redirect;

/**
 * Routes the entity's removal listener call ({@code method_31750}) through the same deferral as
 * spawns, so it can be postponed when issued from a parallel entity tick.
 */
@Mixin(class_1297.class)
public abstract class EntityRemovalMixin {
    /**
     * Only this listener call inside the removal method is rerouted. The rest of the removal still
     * runs at once.
     */
    @Redirect(method = "method_31745",
            at = @At(value = "INVOKE",
                     target = "Lnet/minecraft/class_5569;method_31750("
                             + "Lnet/minecraft/class_1297$class_5529;)V"))
    private void sisyphe$deferRemoval(class_5569 listener, class_1297.class_5529 reason) {
        // When the call is deferred, the lambda runs the same listener call later with the same
        // reason. Return here so it is not also run now.
        if (SisypheRegions.deferSpawn(() -> listener.method_31750(reason)))
            return;
        listener.method_31750(reason); /* not deferred: run the listener call normally */
    }
}
