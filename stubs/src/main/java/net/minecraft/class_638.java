// Stand-in for the game's client world (class_638): a block map, height range and time in ticks; see stubs/README.
package net.minecraft;

import java.util.HashMap;
import java.util.Map;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class class_638 {
    private static final Logger LOGGER = LoggerFactory.getLogger("class_638");
    private static final class_2248 AIR_BLOCK = new class_2248();
    private static final class_2680 AIR = new class_2680(AIR_BLOCK, new class_3610(true), new class_265(true));

    static {
        class_7923.field_41175.ids.put(AIR_BLOCK, class_2960.method_60655("minecraft", "air"));
    }

    public final Map<class_2338, class_2680> blocks = new HashMap<>();
    public int bottomY = -64;
    public int topY = 320;
    public long time;

    public class_2680 method_8320(class_2338 pos) {
        return blocks.getOrDefault(pos, AIR);
    }

    public boolean method_22340(class_2338 pos) {
        return pos.y() >= bottomY && pos.y() < topY;
    }

    public boolean method_8311(class_2338 pos) {
        for (Map.Entry<class_2338, class_2680> entry : blocks.entrySet()) {
            class_2338 other = entry.getKey();
            if (other.x() == pos.x() && other.z() == pos.z() && other.y() >= pos.y()
                    && entry.getValue() != AIR) {
                return false;
            }
        }
        return true;
    }

    public int method_31607() {
        return bottomY;
    }

    public int method_31600() {
        return topY;
    }

    public long method_75260() {
        return time;
    }

    public void method_8406(class_2394 particle, double x, double y, double z,
            double velocityX, double velocityY, double velocityZ) {
        LOGGER.debug("particle {} at {} {} {}", particle, x, y, z);
    }
}
