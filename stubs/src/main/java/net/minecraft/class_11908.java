// Stand-in for the game's key input event (class_11908): GLFW key, scan code, modifiers.
package net.minecraft;

public record class_11908(int comp_4795, int comp_4796, int comp_4797) {
    /** Enter or keypad Enter. */
    public boolean method_74229() {
        return comp_4795 == 257 || comp_4795 == 335;
    }

    /** Space. */
    public boolean method_74230() {
        return comp_4795 == 32;
    }
}
