// Stand-in for the game's positioned sound instance (class_1109): a UI sound with its pitch.
package net.minecraft;

public record class_1109(class_3414 sound, float pitch) {
    public static class_1109 method_4758(class_3414 sound, float pitch) {
        return new class_1109(sound, pitch);
    }

    public static class_1109 method_47978(class_6880<class_3414> sound, float pitch) {
        return new class_1109(sound.comp_349(), pitch);
    }
}
