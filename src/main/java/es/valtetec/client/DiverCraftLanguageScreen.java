/*
 * Shows the first step of the setup assistant, with two language choices and a button to the next
 * step. Picking a language writes it into the shared setup flow and rebuilds the widgets, so the
 * highlight and every label follow the new choice at once. The forward button hands the same flow
 * object to the quality screen, so the choice carries over. Each frame draws the background, step
 * counter, heading and subtitle before the widgets, and Escape cannot close the screen.
 */
package es.valtetec.client;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_2561;
import net.minecraft.class_332;
import net.minecraft.class_437;

/**
 * Primer paso del asistente: elección del idioma del cliente.
 */
@Environment(EnvType.CLIENT)
final class DiverCraftLanguageScreen extends class_437 {
    private final DiverCraftSetupFlow flow;

    DiverCraftLanguageScreen(DiverCraftSetupFlow flow) {
        super(class_2561.method_43470("DiverCraft · Language"));
        this.flow = flow;
    }

    @Override
    protected void method_25426() {
        super.method_25426();
        // The content is at most 620 wide and keeps 16 pixels free on each side; a 427-wide screen
        // gives 395, so left is 16.
        int contentWidth = Math.min(620, this.field_22789 - 32);
        int left = (this.field_22789 - contentWidth) / 2;
        int choiceWidth = Math.min(320, contentWidth);
        int choiceLeft = (this.field_22789 - choiceWidth) / 2;
        // The buttons sit just above mid-height but never above 96, which keeps them clear of the
        // texts drawn at 24, 47 and 66; at height 240 the formula gives 84, so 96 is used.
        int y = Math.max(96, this.field_22790 / 2 - 36);
        // Language names are always shown in their own language, so either can be found whatever
        // language the assistant is currently in.
        method_37063(DiverCraftButton.choice(choiceLeft, y, choiceWidth, 30,
                class_2561.method_43470("Español"),
                DiverCraftSetupFlow.SPANISH.equals(flow.language),
                () -> choose(DiverCraftSetupFlow.SPANISH)));
        method_37063(DiverCraftButton.choice(choiceLeft, y + 40, choiceWidth, 30,
                class_2561.method_43470("English"),
                DiverCraftSetupFlow.ENGLISH.equals(flow.language),
                () -> choose(DiverCraftSetupFlow.ENGLISH)));

        // The footer row is 52 pixels above the bottom edge, and the next button is aligned to the
        // right end of the content area.
        int footerY = this.field_22790 - 52;
        int nextWidth = Math.min(270, contentWidth);
        method_37063(DiverCraftButton.primary(left + contentWidth - nextWidth, footerY, nextWidth, 30,
                class_2561.method_43470(flow.text("CALIDAD ›", "QUALITY ›")),
                () -> field_22787.method_1507(new DiverCraftQualityScreen(flow))));
    }

    private void choose(String language) {
        flow.language = language;
        // Rebuilds the widgets so the selected stripe moves and every label switches language.
        method_41843();
    }

    @Override
    public void method_25394(class_332 graphics, int mouseX, int mouseY, float frameTime) {
        DiverCraftBackground.render(graphics, field_22789, field_22790);
        graphics.method_27534(field_22793, class_2561.method_43470("DIVERCRAFT · 01 / 03"),
                field_22789 / 2, 24, DiverCraftBackground.GOLD);
        graphics.method_27534(field_22793, class_2561.method_43470(
                        flow.text("ELIGE TU IDIOMA", "CHOOSE YOUR LANGUAGE")),
                field_22789 / 2, 47, DiverCraftBackground.TEXT);
        graphics.method_27534(field_22793, class_2561.method_43470(flow.text(
                "Se aplicará al juego y a todas las pantallas de DiverCraft.",
                "It applies to the game and to every DiverCraft screen.")),
                field_22789 / 2, 66, DiverCraftBackground.MUTED);
        // The parent call comes last so the buttons are drawn over the background and text.
        super.method_25394(graphics, mouseX, mouseY, frameTime);
    }

    @Override
    public boolean method_25422() {
        // The assistant can only be left by finishing it.
        return false;
    }
}
