// Stand-in for the game's renderer (class_757): a frame fires the world render events when a world is shown; nothing 3D is drawn.
package net.minecraft;

import java.util.ArrayList;
import java.util.List;

import net.fabricmc.fabric.api.client.rendering.v1.world.WorldRenderContext;
import net.fabricmc.fabric.api.client.rendering.v1.world.WorldRenderEvents;

public final class class_757 {
    /** The last world frame: the vertices of each submission in order, and the beacon beams submitted. */
    public final List<Integer> lastSubmissions = new ArrayList<>();
    public int lastBeams;

    /** Renders a frame; renderLevel is false when the world is hidden. */
    public void method_3192(class_9779 deltaTracker, boolean renderLevel) {
        class_310 client = class_310.method_1551();
        if (!renderLevel || client.field_1687 == null) {
            return;
        }
        lastSubmissions.clear();
        int beamsBefore = class_822.beamsSubmitted;
        class_4587 matrices = new class_4587();
        class_12075 state = new class_12075();
        class_746 player = client.field_1724;
        if (player != null) {
            // The camera sits at the player's eyes.
            state.field_63082.field_63078 = new class_243(player.x, player.y + 1.62, player.z);
        }
        class_11659 queue = (stack, layer, renderer) -> renderer.render(stack.method_23760(), new class_4588() {
            private final int submission = lastSubmissions.size();

            {
                lastSubmissions.add(0);
            }

            @Override
            public class_4588 method_56824(class_4587.class_4665 pose, float x, float y, float z) {
                lastSubmissions.set(submission, lastSubmissions.get(submission) + 1);
                return this;
            }

            @Override
            public class_4588 method_1336(int red, int green, int blue, int alpha) {
                return this;
            }
        });
        WorldRenderEvents.BEFORE_ENTITIES.invoker().beforeEntities(new WorldRenderContext() {
            @Override
            public class_4587 matrices() {
                return matrices;
            }

            @Override
            public class_12075 worldState() {
                return state;
            }

            @Override
            public class_11659 commandQueue() {
                return queue;
            }
        });
        lastBeams = class_822.beamsSubmitted - beamsBefore;
    }
}
