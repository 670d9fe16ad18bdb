package es.valtetec.client;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_2561;
import net.minecraft.class_332;
import net.minecraft.class_437;

/**
 * Pantalla de título de DiverCraft: sustituye a la del juego y lleva
 * directamente al servidor, al asistente inicial o fuera del juego.
 */
@Environment(EnvType.CLIENT)
final class DiverCraftTitleScreen extends class_437 {
    /** Connector state the widgets were last built for; a change rebuilds them on the next tick. */
    private DiverCraftServerConnector.State shownState;

    DiverCraftTitleScreen() {
        super(class_2561.method_43470("DiverCraft"));
    }

    @Override
    protected void method_25426() {
        super.method_25426();
        // Stored before the widgets are built, so tick can tell when the connector has moved on.
        shownState = DiverCraftServerConnector.state();
        boolean connecting = shownState == DiverCraftServerConnector.State.CONNECTING;

        int buttonWidth = Math.min(280, this.field_22789 - 32);
        int left = (this.field_22789 - buttonWidth) / 2;
        // The three 30-high buttons sit 40 apart and span y to y+110. y is never above 96.
        int y = Math.max(96, this.field_22790 / 2 - 20);

        DiverCraftButton play = DiverCraftButton.primary(left, y, buttonWidth, 30,
                class_2561.method_43470(connecting ? text("CONECTANDO…", "CONNECTING…")
                        : text("JUGAR", "PLAY")),
                () -> {
                    // Rebuilding at once shows the disabled "connecting" state without waiting for
                    // the next tick.
                    DiverCraftServerConnector.connect(field_22787);
                    method_41843();
                });
        // While an attempt runs, the button stays disabled so it cannot be started twice.
        play.field_22763 = !connecting;
        method_37063(play);

        DiverCraftButton setup = DiverCraftButton.secondary(left, y + 40, buttonWidth, 30,
                class_2561.method_43470(text("CONFIGURAR DE NUEVO", "RUN SETUP AGAIN")),
                () -> field_22787.method_1507(new DiverCraftLanguageScreen(
                        new DiverCraftSetupFlow(field_22787.field_1690.field_1883))));
        // Rerunning the assistant is also blocked during an attempt; Quit stays available.
        setup.field_22763 = !connecting;
        method_37063(setup);

        method_37063(DiverCraftButton.quiet(left, y + 80, buttonWidth, 30,
                class_2561.method_43470(text("SALIR", "QUIT")),
                () -> field_22787.method_1592()));
    }

    @Override
    public void method_25393() {
        super.method_25393();
        // Any change, including a failure or a timeout detected by the connector's tick, rebuilds
        // the widgets, so Play becomes enabled again.
        if (DiverCraftServerConnector.state() != shownState) {
            method_41843();
        }
    }

    /** The title screen has no setup flow, so it follows the game's current language. */
    private String text(String spanish, String english) {
        // Reads the game's setting on every call, so a language applied by the assistant shows up
        // here at once.
        return DiverCraftSetupFlow.isEnglish(field_22787.field_1690.field_1883) ? english : spanish;
    }

    private String statusLine() {
        String address = DiverCraftServerConnector.address();
        return switch (DiverCraftServerConnector.state()) {
            // Seconds are rounded down: 45 elapsed ticks show "2 s".
            case CONNECTING -> text("Conectando con ", "Connecting to ") + address + " · "
                    + DiverCraftServerConnector.elapsedTicks() / 20 + " s";
            case FAILED -> text("No se pudo conectar con ", "Could not connect to ") + address + ": "
                    + DiverCraftServerConnector.failure();
            case CONNECTED -> text("Conectado con ", "Connected to ") + address;
            // IDLE returns null, and render then draws no status line.
            case IDLE -> null;
        };
    }

    @Override
    public void method_25394(class_332 graphics, int mouseX, int mouseY, float frameTime) {
        DiverCraftBackground.render(graphics, field_22789, field_22790);
        // Centred 92 pixels above the middle of the screen, but never higher than 24.
        int titleY = Math.max(24, field_22790 / 2 - 92);
        // The wordmark is drawn at three times the font size around the centre of its line.
        graphics.method_51448().pushMatrix();
        // Translating before scaling keeps the scaled text's origin at the centre point, so 0,0
        // below lands there.
        graphics.method_51448().translate(field_22789 / 2.0f, titleY);
        graphics.method_51448().scale(3.0f, 3.0f);
        graphics.method_27534(field_22793, class_2561.method_43470("DIVERCRAFT"), 0, 0,
                DiverCraftBackground.GOLD);
        graphics.method_51448().popMatrix();
        graphics.method_27534(field_22793, class_2561.method_43470(
                        text("Tu aventura en la mazmorra empieza aquí.", "Your dungeon adventure starts here.")),
                field_22789 / 2, titleY + 36, DiverCraftBackground.MUTED);

        String status = statusLine();
        if (status != null) {
            // The colour is ARGB, so failures are drawn in opaque light red.
            int colour = DiverCraftServerConnector.state() == DiverCraftServerConnector.State.FAILED
                    ? 0xFFFF7D7D : DiverCraftBackground.TEXT;
            graphics.method_27534(field_22793, class_2561.method_43470(status), field_22789 / 2,
                    field_22790 - 52, colour);
        }
        // Drawn with a shadow in the bottom-left corner, clear of the centred status line.
        graphics.method_51439(field_22793, class_2561.method_43470("v" + ValtetecClient.MOD_VERSION),
                6, field_22790 - 14, DiverCraftBackground.MUTED, true);
        super.method_25394(graphics, mouseX, mouseY, frameTime);
    }

    @Override
    public boolean method_25422() {
        // This is the root screen: Escape has nowhere to go back to.
        return false;
    }
}
