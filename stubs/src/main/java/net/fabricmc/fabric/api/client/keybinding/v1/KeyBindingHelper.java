// Stand-in for Fabric API's key binding registration: keeps the mod's bindings in order for the host; see README.md.
package net.fabricmc.fabric.api.client.keybinding.v1;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import net.minecraft.class_304;

public final class KeyBindingHelper {
    private static final List<class_304> REGISTERED = new CopyOnWriteArrayList<>();

    private KeyBindingHelper() {
    }

    public static class_304 registerKeyBinding(class_304 keyBinding) {
        REGISTERED.add(keyBinding);
        return keyBinding;
    }

    /** The bindings registered so far, for the host's input handling. */
    public static List<class_304> registered() {
        return Collections.unmodifiableList(REGISTERED);
    }
}
