// Stand-in for Fabric API's world render context: the frame's matrices, world render state and command queue (the host supplies one); see README.md.
package net.fabricmc.fabric.api.client.rendering.v1.world;

import net.minecraft.class_11659;
import net.minecraft.class_12075;
import net.minecraft.class_4587;

public interface WorldRenderContext {
    class_4587 matrices();

    class_12075 worldState();

    class_11659 commandQueue();
}
