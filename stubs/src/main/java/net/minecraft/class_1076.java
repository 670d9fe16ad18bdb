// Stand-in for the game's language manager (class_1076): keeps the selected language code.
package net.minecraft;

public final class class_1076 {
    private String language = "en_us";

    public void method_4667(String language) {
        this.language = language;
    }
}
