// Stand-in for the game's client world (class_638): a block map, loaded area, height range and time in ticks; see README.md.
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

    private final Map<class_2338, class_2680> blocks = new HashMap<>();
    /** Highest block of each column (x, z), so that sky visibility is one look-up. */
    private final Map<Long, Integer> tops = new HashMap<>();
    /** The loaded area: blocks at most this far from the origin along x and along z. */
    public int loadedRadius = Integer.MAX_VALUE;
    public int bottomY = -64;
    public int topY = 320;
    public long time;

    public class_2680 method_8320(class_2338 pos) {
        return blocks.getOrDefault(pos, AIR);
    }

    /** Places a block (the server's world data builds the world with it). */
    public void set(class_2338 pos, class_2680 state) {
        blocks.put(pos, state);
        tops.merge(column(pos), pos.y(), Math::max);
    }

    public boolean method_22340(class_2338 pos) {
        return pos.y() >= bottomY && pos.y() < topY
                && Math.abs((long) pos.x()) <= loadedRadius && Math.abs((long) pos.z()) <= loadedRadius;
    }

    /** Whether nothing stands at or above this position. */
    public boolean method_8311(class_2338 pos) {
        return tops.getOrDefault(column(pos), Integer.MIN_VALUE) < pos.y();
    }

    private static long column(class_2338 pos) {
        return ((long) pos.x() << 32) ^ (pos.z() & 0xFFFFFFFFL);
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
        // Only logs; the game spawns the particle, using the velocity.
        LOGGER.info("particle {} at {}", particle, String.format(java.util.Locale.ROOT, "%.2f %.2f %.2f", x, y, z));
    }
}
