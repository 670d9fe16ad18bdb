// Stand-in for the game's title screen (class_442): the screen the game starts on; see README.md.
package net.minecraft;

public class class_442 extends class_437 {
    public class_442() {
        super(class_2561.method_43470("Title"));
    }

    @Override
    public void method_25394(class_332 graphics, int mouseX, int mouseY, float frameTime) {
        method_25420(graphics, mouseX, mouseY, frameTime);
        // The game's title screen draws a logo and buttons instead.
        graphics.method_27534(field_22793, class_2561.method_43470("TÍTULO DEL JUEGO"), field_22789 / 2, field_22790 / 4,
                0xFFFFFFFF);
        super.method_25394(graphics, mouseX, mouseY, frameTime);
    }

    @Override
    public boolean method_25422() {
        return false;
    }
}
