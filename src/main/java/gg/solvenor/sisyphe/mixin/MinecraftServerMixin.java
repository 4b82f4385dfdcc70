package gg.solvenor.sisyphe.mixin;

import gg.solvenor.sisyphe.SisypheEngine;

import java.util.function.BooleanSupplier;

import net.minecraft.class_3218;
import net.minecraft.class_3694;
import net.minecraft.class_3695;
import net.minecraft.server.MinecraftServer;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.Redirect;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * The redirect feeds each world to the engine. The inject then runs the phase after collection,
 * before the next server step.
 */
@Mixin(MinecraftServer.class)
public abstract class MinecraftServerMixin {
    /**
     * Hands each world's tick to the engine when it is active; otherwise the world ticks as in
     * vanilla.
     */
    @Redirect(
            method = "method_3813",
            at = @At(value = "INVOKE", target = "Lnet/minecraft/class_3218;method_18765(Ljava/util/function/BooleanSupplier;)V"))
    private void sisyphe$collectWorld(class_3218 world, BooleanSupplier shouldKeepTicking) {
        SisypheEngine engine = SisypheEngine.get();
        // Without an engine the world ticks inline, exactly as it would without this redirect.
        if (engine == null)
            world.method_18765(shouldKeepTicking);
        else
            engine.collect(world, shouldKeepTicking);
    }

    /** Runs the engine's phase once the worlds have been collected, before {@code method_3787}. */
    @Inject(
            method = "method_3813",
            at = @At(value = "INVOKE", target = "Lnet/minecraft/server/MinecraftServer;method_3787()Lnet/minecraft/class_3242;"))
    private void sisyphe$runPhase(BooleanSupplier shouldKeepTicking, CallbackInfo ci) {
        // This is reached after every world has gone through the collect redirect, so the phase
        // sees the whole tick's worlds.
        SisypheEngine engine = SisypheEngine.get();
        if (engine != null)
            engine.runPhase();
    }

    /**
     * Route profiler lookups from worker threads to the inert profiler, keeping workers off the
     * server's own profiler.
     */
    @Inject(method = "method_16044", at = @At("HEAD"), cancellable = true)
    private void sisyphe$inertProfilerOnWorker(CallbackInfoReturnable<class_3695> cir) {
        // Only worker threads get the inert profiler. The server thread still receives the real
        // one.
        if (SisypheEngine.onWorker())
            cir.setReturnValue(class_3694.field_16280); /* inert */
    }
}
