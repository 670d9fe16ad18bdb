// Stand-in for the game's narration message builder (class_6382): collects the narrated parts.
package net.minecraft;

import java.util.ArrayList;
import java.util.List;

public final class class_6382 {
    public final List<String> parts = new ArrayList<>();
}
