// Stand-in for the game's pause menu (class_433): Esc in a world opens it; back to the game, or leave the server.
package net.minecraft;

public class class_433 extends class_437 {
    /**
     * This stub offers only two buttons, unlike the game's pause menu, which also has options,
     * advancements and statistics buttons.
     */
    private static final String[] LABELS = {"Volver al juego", "Desconectar"};

    public class_433() {
        super(class_2561.method_43470("Menú del juego"));
    }

    private int buttonY(int index) {
        return field_22790 / 2 - 24 + index * 28;
    }

    @Override
    public void method_25394(class_332 graphics, int mouseX, int mouseY, float frameTime) {
        graphics.method_25294(0, 0, field_22789, field_22790, 0x90000000);
        for (int i = 0; i < LABELS.length; i++) {
            graphics.method_25294(field_22789 / 2 - 80, buttonY(i), field_22789 / 2 + 80, buttonY(i) + 20, 0xFF3A3A3A);
            graphics.method_27534(field_22793, class_2561.method_43470(LABELS[i]), field_22789 / 2, buttonY(i) + 6,
                    0xFFFFFFFF);
        }
        super.method_25394(graphics, mouseX, mouseY, frameTime);
    }

    @Override
    public boolean method_25402(class_11909 event, boolean doubleClick) {
        if (Math.abs(event.comp_4798() - field_22789 / 2.0) <= 80) {
            if (event.comp_4799() >= buttonY(0) && event.comp_4799() < buttonY(0) + 20) {
                method_25419();
                return true;
            }
            if (event.comp_4799() >= buttonY(1) && event.comp_4799() < buttonY(1) + 20) {
                class_412.disconnect(field_22787);
                return true;
            }
        }
        return super.method_25402(event, doubleClick);
    }
}
