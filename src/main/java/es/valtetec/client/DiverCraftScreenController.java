package es.valtetec.client;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.fabricmc.fabric.api.client.screen.v1.ScreenEvents;
import net.minecraft.class_442;

/**
 * Sustituye la pantalla de título del juego por la de DiverCraft, o por el
 * asistente inicial mientras este no se haya completado.
 */
@Environment(EnvType.CLIENT)
final class DiverCraftScreenController {
    private DiverCraftScreenController() {
    }

    static void register() {
        // The game opens its title screen at start-up and after every disconnect, so catching it
        // after init covers both without touching the game's own code. The replacement is not a
        // class_442, so this never fires for it again.
        ScreenEvents.AFTER_INIT.register((client, screen, width, height) -> {
            // Every other screen passes through untouched, including the replacements opened
            // below.
            if (!(screen instanceof class_442)) {
                return;
            }
            // The record is read each time, so a file removed by hand brings the assistant back
            // on the next visit to the title screen.
            if (DiverCraftExperienceConfig.isOnboardingComplete(client.field_1697.toPath())) {
                client.method_1507(new DiverCraftTitleScreen());
            } else {
                // A fresh flow starts from the game's current language and the default choices,
                // not from the stored record.
                client.method_1507(new DiverCraftLanguageScreen(
                        new DiverCraftSetupFlow(client.field_1690.field_1883)));
            }
        });
    }
}
