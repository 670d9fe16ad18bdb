/*
 * This is the last wizard step; it shows a summary of the values in the shared flow and applies
 * them. method_25426 builds a back button and an apply button from the applying flag, and
 * method_41843 is called after each change to that flag so both buttons reflect it. applySelection
 * writes the preset and the fixed values into field_1690, then waits on the future from
 * method_1521. On completion the callback is handed to field_22787.execute. If the future
 * succeeded it records onboarding and opens DiverCraftTitleScreen; on a failure at any stage it
 * shows a red error line and re-enables the buttons.
 */
package es.valtetec.client;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_3419;
import net.minecraft.class_4063;
import net.minecraft.class_4066;
import net.minecraft.class_437;
import net.minecraft.class_5365;

/**
 * Pantalla final del asistente: resume exactamente lo que se va a aplicar.
 */
@Environment(EnvType.CLIENT)
final class DiverCraftConfirmScreen extends class_437 {
    private final DiverCraftSetupFlow flow;
    /**
     * Guards against double submission. Only showFailure resets it; on success the screen is
     * replaced instead.
     */
    private boolean applying;
    /**
     * A null value hides the red error line in method_25394.
     */
    private String errorMessage;

    DiverCraftConfirmScreen(DiverCraftSetupFlow flow) {
        super(class_2561.method_43470("DiverCraft · Apply settings"));
        this.flow = flow;
    }

    @Override
    protected void method_25426() {
        super.method_25426();
        // For example, a width of 400 gives a contentWidth of 368 and a left of 16. Wide screens
        // cap at 620.
        int contentWidth = Math.min(620, this.field_22789 - 32);
        int left = (this.field_22789 - contentWidth) / 2;
        int footerY = this.field_22790 - 52;
        // At full width, back is 170 px and apply is min(270, 620 - 170 - 12) = 270, right-aligned
        // with a 12 px minimum gap.
        int backWidth = Math.min(170, contentWidth / 3);
        DiverCraftButton back = DiverCraftButton.quiet(left, footerY, backWidth, 30,
                class_2561.method_43470(flow.text("‹ CALIDAD", "‹ QUALITY")),
                () -> field_22787.method_1507(new DiverCraftQualityScreen(flow)));
        // Both buttons are disabled while applying, which blocks leaving mid-apply as well as a
        // second apply.
        back.field_22763 = !applying;
        method_37063(back);

        int applyWidth = Math.min(270, contentWidth - backWidth - 12);
        DiverCraftButton apply = DiverCraftButton.primary(
                left + contentWidth - applyWidth, footerY, applyWidth, 30,
                class_2561.method_43470(applying ? flow.text("APLICANDO…", "APPLYING…")
                        : flow.text("APLICAR AJUSTES", "APPLY SETTINGS")),
                this::applySelection);
        apply.field_22763 = !applying;
        method_37063(apply);
    }

    private void applySelection() {
        // Re-entrant calls are dropped while a previous apply is still pending.
        if (applying) {
            return;
        }
        applying = true;
        errorMessage = null;
        method_41843();

        try {
            // Every option write comes before the method_61127, method_1640 and method_15993
            // calls, so those calls see the complete selection.
            applyPreset(field_22787, flow.preset);
            // Fixed at 0.01. The summary line hard-codes "1 %", so change both together.
            field_22787.field_1690.method_45578(class_3419.field_15250)
                    .method_41748(0.01);
            field_22787.field_1690.method_42474().method_41748(flow.interfaceScale);
            field_22787.field_1690.field_1883 = flow.language;
            // The language is written both to the options field and to method_1526's manager.
            field_22787.method_1526().method_4667(flow.language);
            field_22787.field_1690.method_61127();
            field_22787.field_1690.method_1640();
            field_22787.method_15993();
            // The continuation may complete on any thread. Wrapping it in execute runs the
            // onboarding write and the screen change through the client's executor.
            field_22787.method_1521().whenComplete((ignored, failure) ->
                    field_22787.execute(() -> {
                        if (failure != null) {
                            showFailure(rootMessage(failure));
                            return;
                        }
                        try {
                            // Onboarding is recorded only after the future succeeds. If this write
                            // throws, the options stay applied but the error is shown and apply
                            // can be retried.
                            DiverCraftExperienceConfig.markOnboardingComplete(field_22787.field_1697.toPath(),
                                    flow.language, flow.preset, flow.interfaceScale);
                            field_22787.method_1507(new DiverCraftTitleScreen());
                        } catch (Exception exception) {
                            showFailure(exception.getMessage());
                        }
                    }));
        } catch (Exception exception) {
            // Catches synchronous failures raised before the future is obtained.
            showFailure(exception.getMessage());
        }
    }

    private static void applyPreset(class_310 minecraft, DiverCraftExperienceConfig.QualityPreset preset) {
        // Any graphics value other than "fast" selects field_25428.
        minecraft.field_1690.method_75317("fast".equals(preset.graphics())
                ? class_5365.field_25427
                : class_5365.field_25428);
        minecraft.field_1690.method_42503().method_41748(preset.renderDistance());
        minecraft.field_1690.method_42510().method_41748(preset.simulationDistance());
        minecraft.field_1690.method_42517().method_41748(preset.entityDistance());
        // The values "off" and "fast" map explicitly, and any other string, including an unknown
        // one, falls to field_18164. Particles follow the same pattern with field_18197 as the
        // fallback.
        minecraft.field_1690.method_42528().method_41748(switch (preset.clouds()) {
            case "off" -> class_4063.field_18162;
            case "fast" -> class_4063.field_18163;
            default -> class_4063.field_18164;
        });
        minecraft.field_1690.method_42475().method_41748(switch (preset.particles()) {
            case "minimal" -> class_4066.field_18199;
            case "decreased" -> class_4066.field_18198;
            default -> class_4066.field_18197;
        });
        minecraft.field_1690.method_42563().method_41748(preset.mipmapLevels());
        minecraft.field_1690.method_41805().method_41748(preset.biomeBlendRadius());
        minecraft.field_1690.method_42435().method_41748(preset.entityShadows());
        minecraft.field_1690.method_75334().method_41748(preset.cutoutLeaves());
        minecraft.field_1690.method_41792().method_41748(preset.ambientOcclusion());
        minecraft.field_1690.method_42433().method_41748(preset.vsync());
        // Fixed at 120, matching the FPS LIMIT summary line; keep the two in sync.
        minecraft.field_1690.method_42524().method_41748(120);
    }

    private void showFailure(String message) {
        applying = false;
        // For example, the message "disk full" yields "Settings could not be saved: disk full",
        // while a null or blank message just ends with a period.
        errorMessage = flow.text("No se pudieron guardar los ajustes", "Settings could not be saved")
                + (message == null || message.isBlank() ? "." : ": " + message);
        method_41843();
    }

    private static String rootMessage(Throwable throwable) {
        Throwable current = throwable;
        // Walks to the deepest cause and stops when a throwable is its own cause.
        while (current.getCause() != null && current.getCause() != current) {
            current = current.getCause();
        }
        // Falls back to the simple class name; an IOException without a message shows
        // "IOException".
        return current.getMessage() == null ? current.getClass().getSimpleName() : current.getMessage();
    }

    @Override
    public void method_25394(class_332 graphics, int mouseX, int mouseY, float frameTime) {
        DiverCraftBackground.render(graphics, field_22789, field_22790);
        graphics.method_27534(field_22793, class_2561.method_43470("DIVERCRAFT · 03 / 03"),
                field_22789 / 2, 24, DiverCraftBackground.GOLD);
        graphics.method_27534(field_22793, class_2561.method_43470(
                        flow.text("REVISA TU CONFIGURACIÓN", "REVIEW YOUR SETUP")),
                field_22789 / 2, 47, DiverCraftBackground.TEXT);
        graphics.method_27534(field_22793, class_2561.method_43470(flow.text(
                "Los valores base ya están activos; confirma aquí tu selección.",
                "Base values are already active; confirm your selection here.")),
                field_22789 / 2, 66, DiverCraftBackground.MUTED);

        // For example, a height of 480 gives y = max(96, 168) = 168. The five rows, 34 px apart,
        // end at 304, above the footer at 428.
        int contentWidth = Math.min(520, field_22789 - 44);
        int left = (field_22789 - contentWidth) / 2;
        int valueX = left + Math.min(180, contentWidth / 2);
        int y = Math.max(96, field_22790 / 2 - 72);
        drawSummaryLine(graphics, left, valueX, y, flow.text("IDIOMA", "LANGUAGE"),
                flow.languageName(field_22787));
        drawSummaryLine(graphics, left, valueX, y + 34, flow.text("CALIDAD", "QUALITY"), presetName());
        drawSummaryLine(graphics, left, valueX, y + 68, flow.text("VOLUMEN GENERAL", "MASTER VOLUME"), "1 %");
        drawSummaryLine(graphics, left, valueX, y + 102, flow.text("TAMAÑO DE INTERFAZ", "INTERFACE SIZE"),
                Integer.toString(flow.interfaceScale));
        drawSummaryLine(graphics, left, valueX, y + 136, flow.text("LÍMITE DE FPS", "FPS LIMIT"),
                Integer.toString(120));

        // Drawn at height - 72, which is 20 px above the footer buttons built at height - 52.
        if (errorMessage != null) {
            graphics.method_27534(field_22793, class_2561.method_43470(errorMessage), field_22789 / 2,
                    field_22790 - 72, 0xFFFF7D7D);
        }
        // Called last, so the buttons draw over the background and the summary.
        super.method_25394(graphics, mouseX, mouseY, frameTime);
    }

    private void drawSummaryLine(class_332 graphics, int left, int valueX, int y,
                                 String label, String value) {
        graphics.method_51439(field_22793, class_2561.method_43470(label), left, y,
                DiverCraftBackground.GOLD, true);
        graphics.method_51439(field_22793, class_2561.method_43470(value), valueX, y,
                DiverCraftBackground.TEXT, true);
    }

    private String presetName() {
        // An exhaustive switch expression without a default, so adding a preset constant fails to
        // compile until a case is added here.
        return switch (flow.preset) {
            case PERFORMANCE -> flow.text("Rendimiento", "Performance");
            case BALANCED -> flow.text("Equilibrado · recomendado", "Balanced · recommended");
            case QUALITY -> flow.text("Calidad", "Quality");
        };
    }

    @Override
    public boolean method_25422() {
        return false;
    }
}
