package es.valtetec.client.mixin;

import es.valtetec.client.ValtetecClient;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_310;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/** The game's left click in the world (its attack, with no screen open) also advances an NPC dialogue. */
@Environment(EnvType.CLIENT)
@Mixin(class_310.class)
abstract class LeftClickDialogueMixin {
    /**
     * Injected at HEAD and not cancellable: the hook runs on every call, before the game's own
     * code, and never changes its return value.
     */
    @Inject(method = "method_1536", at = @At("HEAD"))
    private void valtetec$advanceDialogue(CallbackInfoReturnable<Boolean> info) {
        ValtetecClient.handlePhysicalLeftDialogueClick();
    }
}
