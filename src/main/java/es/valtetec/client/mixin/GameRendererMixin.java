/*
 * Clears the first boolean argument of class_757.method_3192, named renderLevel, at the start of
 * the method whenever field_1755 is a ValtetecMenuScreen, ValtetecMapScreen or UiTrialScreen.
 */
package es.valtetec.client.mixin;

import es.valtetec.client.ValtetecMapScreen;
import es.valtetec.client.ValtetecMenuScreen;
import es.valtetec.client.UiTrialScreen;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_310;
import net.minecraft.class_437;
import net.minecraft.class_757;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.ModifyVariable;

@Environment(EnvType.CLIENT)
@Mixin(class_757.class)
abstract class GameRendererMixin {
    @ModifyVariable(
        method = "method_3192",
        at = @At("HEAD"),
        argsOnly = true,
        ordinal = 0
    )
    private boolean valtetec$skipHiddenWorld(boolean renderLevel) {
        class_437 screen = class_310.method_1551().field_1755;
        // A false argument stays false. A true one stays true only while none of the three screens
        // is shown.
        return renderLevel
            && !(screen instanceof ValtetecMenuScreen)
            && !(screen instanceof ValtetecMapScreen)
            && !(screen instanceof UiTrialScreen);
    }
}
