/*
 * Shows the second step of the setup assistant, where the user picks a quality preset and an
 * interface scale. Each choice writes into the shared setup flow and rebuilds the widgets, so the
 * selected button and the preset description update together. Scale buttons larger than the window
 * allows are disabled, except the one already chosen. The back and review buttons pass the same
 * flow on to the language or confirmation screen, and the flow is only applied there. Each frame
 * draws the headings and two labels placed in the gaps the layout leaves between the button rows.
 */
package es.valtetec.client;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_2561;
import net.minecraft.class_332;
import net.minecraft.class_437;

/**
 * Segundo paso del asistente: perfil de calidad y tamaño de la interfaz.
 */
@Environment(EnvType.CLIENT)
final class DiverCraftQualityScreen extends class_437 {
    /** GUI scales offered; 1 is unreadable for these screens and 0 ("auto") changes with the window. */
    private static final int[] INTERFACE_SCALES = {2, 3, 4};

    private final DiverCraftSetupFlow flow;

    DiverCraftQualityScreen(DiverCraftSetupFlow flow) {
        super(class_2561.method_43470("DiverCraft · Quality"));
        this.flow = flow;
    }

    @Override
    protected void method_25426() {
        super.method_25426();
        int contentWidth = Math.min(620, this.field_22789 - 32);
        int left = (this.field_22789 - contentWidth) / 2;
        int y = Math.max(96, this.field_22790 / 2 - 84);

        int presetCount = DiverCraftExperienceConfig.QualityPreset.values().length;
        int presetGap = 8;
        // The width is split evenly between presets with 8-pixel gaps; for a width of 620 and
        // three presets this gives (620 - 16) / 3 = 201, and integer division may leave a pixel or
        // two unused at the right.
        int presetWidth = (contentWidth - presetGap * (presetCount - 1)) / presetCount;
        int index = 0;
        for (DiverCraftExperienceConfig.QualityPreset preset : DiverCraftExperienceConfig.QualityPreset.values()) {
            // Each button starts one width plus one gap after the previous, so the third preset
            // starts at left + 2 * 209.
            method_37063(DiverCraftButton.choice(left + index * (presetWidth + presetGap), y, presetWidth, 30,
                    class_2561.method_43470(presetLabel(preset)), flow.preset == preset,
                    () -> {
                        flow.preset = preset;
                        method_41843();
                    }));
            index++;
        }

        // A scale the window cannot hold would be clamped by the game, so those choices are shown
        // disabled. The game allows one step per 320x240 pixels of the window.
        int maxScale = Math.max(1, Math.min(field_22787.method_22683().method_4489() / 320,
                field_22787.method_22683().method_4506() / 240));
        // The scale row starts 74 below the preset row, which leaves room for the description at y
        // + 38 and the scale heading at y + 60.
        int scaleY = y + 74;
        int scaleWidth = (contentWidth - presetGap * (INTERFACE_SCALES.length - 1)) / INTERFACE_SCALES.length;
        // As an example, a 1280x720 window gives min(4, 3) = 3, so the scale 4 button is disabled
        // unless it is already chosen.
        for (int i = 0; i < INTERFACE_SCALES.length; i++) {
            int scale = INTERFACE_SCALES[i];
            DiverCraftButton choice = DiverCraftButton.choice(left + i * (scaleWidth + presetGap), scaleY,
                    scaleWidth, 30, class_2561.method_43470(scaleLabel(scale)), flow.interfaceScale == scale,
                    () -> {
                        flow.interfaceScale = scale;
                        method_41843();
                    });
            // The current choice stays active even when the window shrank, so it remains visible
            // as selected rather than greyed out.
            choice.field_22763 = scale <= maxScale || flow.interfaceScale == scale;
            method_37063(choice);
        }

        int footerY = this.field_22790 - 52;
        // The back button takes at most a third of the content width.
        int backWidth = Math.min(170, contentWidth / 3);
        method_37063(DiverCraftButton.quiet(left, footerY, backWidth, 30,
                class_2561.method_43470(flow.text("‹ IDIOMA", "‹ LANGUAGE")),
                () -> field_22787.method_1507(new DiverCraftLanguageScreen(flow))));
        // The next button keeps a 12-pixel gap from the back button; at width 620 the back button
        // is 170 and the next button min(270, 438) = 270.
        int nextWidth = Math.min(270, contentWidth - backWidth - 12);
        method_37063(DiverCraftButton.primary(left + contentWidth - nextWidth, footerY, nextWidth, 30,
                class_2561.method_43470(flow.text("REVISAR ›", "REVIEW ›")),
                () -> field_22787.method_1507(new DiverCraftConfirmScreen(flow))));
    }

    private String presetLabel(DiverCraftExperienceConfig.QualityPreset preset) {
        return switch (preset) {
            case PERFORMANCE -> flow.text("RENDIMIENTO", "PERFORMANCE");
            case BALANCED -> flow.text("EQUILIBRADO", "BALANCED");
            case QUALITY -> flow.text("CALIDAD", "QUALITY");
        };
    }

    /**
     * The default branch labels scale 4 and any other value as large.
     */
    private String scaleLabel(int scale) {
        return switch (scale) {
            case 2 -> flow.text("2 · PEQUEÑA", "2 · SMALL");
            case 3 -> flow.text("3 · MEDIANA", "3 · MEDIUM");
            default -> flow.text(scale + " · GRANDE", scale + " · LARGE");
        };
    }

    /**
     * Each description repeats values from the matching preset, so a change to the preset table
     * needs the texts changed too.
     */
    private String presetDescription() {
        return switch (flow.preset) {
            case PERFORMANCE -> flow.text("Gráficos rápidos, 6 chunks, sin nubes ni sombras.",
                    "Fast graphics, 6 chunks, no clouds or shadows.");
            case BALANCED -> flow.text("Recomendado: 10 chunks, nubes rápidas, partículas reducidas.",
                    "Recommended: 10 chunks, fast clouds, decreased particles.");
            case QUALITY -> flow.text("16 chunks, nubes detalladas y todas las partículas.",
                    "16 chunks, fancy clouds and every particle.");
        };
    }

    @Override
    public void method_25394(class_332 graphics, int mouseX, int mouseY, float frameTime) {
        DiverCraftBackground.render(graphics, field_22789, field_22790);
        graphics.method_27534(field_22793, class_2561.method_43470("DIVERCRAFT · 02 / 03"),
                field_22789 / 2, 24, DiverCraftBackground.GOLD);
        graphics.method_27534(field_22793, class_2561.method_43470(
                        flow.text("CALIDAD E INTERFAZ", "QUALITY AND INTERFACE")),
                field_22789 / 2, 47, DiverCraftBackground.TEXT);
        graphics.method_27534(field_22793, class_2561.method_43470(flow.text(
                "Podrás cambiar cada valor después en las opciones del juego.",
                "You can change every value later in the game options.")),
                field_22789 / 2, 66, DiverCraftBackground.MUTED);

        // These three lines repeat the geometry from the layout method and must be kept in step
        // with it, or the labels drift away from the button rows.
        int contentWidth = Math.min(620, field_22789 - 32);
        int left = (field_22789 - contentWidth) / 2;
        int y = Math.max(96, field_22790 / 2 - 84);
        // The labels sit in the gaps that method_25426 leaves above and below the rows.
        graphics.method_51439(field_22793, class_2561.method_43470(presetDescription()), left, y + 38,
                DiverCraftBackground.MUTED, true);
        graphics.method_51439(field_22793, class_2561.method_43470(
                        flow.text("TAMAÑO DE INTERFAZ", "INTERFACE SIZE")), left, y + 60,
                DiverCraftBackground.GOLD, true);
        super.method_25394(graphics, mouseX, mouseY, frameTime);
    }

    /**
     * As on the language step, Escape does not close the assistant.
     */
    @Override
    public boolean method_25422() {
        return false;
    }
}
