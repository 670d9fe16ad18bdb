// Stand-in for the game's interaction manager (class_636): whether the game mode shows status bars; see stubs/README.
package net.minecraft;

public class class_636 {
    public boolean statusBars = true;

    public boolean method_2908() {
        return statusBars;
    }
}
