// Stand-in for the game's entity renderer (class_897): builds a render state from the player; see README.md.
package net.minecraft;

public class class_897 {
    public class_10017 method_62425(class_746 entity, float tickDelta) {
        class_10042 state = new class_10042();
        state.field_53329 = 0.6F;
        state.field_53330 = 1.8F;
        state.field_53446 = entity.method_36454();
        return state;
    }
}
