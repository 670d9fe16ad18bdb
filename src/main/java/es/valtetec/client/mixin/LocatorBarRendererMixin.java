package es.valtetec.client.mixin;

import es.valtetec.client.ValtetecClient;
import es.valtetec.client.ValtetecHudRenderer;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_11226;
import net.minecraft.class_332;
import net.minecraft.class_9779;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.ModifyVariable;

@Environment(EnvType.CLIENT)
@Mixin(class_11226.class)
abstract class LocatorBarRendererMixin {
    /**
     * Replaces the first stored int in the locator bar method, the top of its dots, only while
     * Valtetec mode is active.
     */
    @ModifyVariable(method = "method_70868", at = @At("STORE"), ordinal = 0)
    private int valtetec$relocateLocatorDots(int vanillaTop, class_332 graphics, class_9779 deltaTracker) {
        if (!ValtetecClient.isValtetecModeActive()) {
            return vanillaTop;
        }

        return ValtetecHudRenderer.relocatedLocatorTop(graphics);
    }
}
