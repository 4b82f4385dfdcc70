package gg.solvenor.sisyphe.mixin;

import gg.solvenor.sisyphe.SisypheThread;

import net.minecraft.class_3215;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Redirect;

/**
 * The chunk getters compare the current thread with the server thread.
 */
@Mixin(class_3215.class)
public abstract class ServerChunkManagerMixin {
    /**
     * This is the field read by the current-thread redirect.
     */
    @Shadow @Final Thread field_17253;

    /** Report the server thread to the chunk getters' current-thread check when running on a
     *  Sisyphe worker. {@code require = 0}: the redirect is optional if the call is not found. */
    @Redirect(
            method = {"method_12121(IILnet/minecraft/class_2806;Z)Lnet/minecraft/class_2791;",
                      "method_21730(II)Lnet/minecraft/class_2818;"},
            at = @At(value = "INVOKE", target = "Ljava/lang/Thread;currentThread()Ljava/lang/Thread;"),
            require = 0)
    private Thread sisyphe$authorizeWorker() {
        Thread t = Thread.currentThread();
        // A Sisyphe worker passes as the server thread, so the getters take their server-thread
        // path. Any other thread is reported unchanged.
        return (t instanceof SisypheThread) ? this.field_17253 : t;
    }
}
