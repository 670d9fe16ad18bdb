// Stand-in for the game's local player (class_746): position, yaw, name, inventory and chat messages; see README.md.
package net.minecraft;

import java.util.ArrayList;
import java.util.List;

public class class_746 {
    public double x;
    public double y;
    public double z;
    public float yaw;
    public String name = "Player";
    public final class_1661 inventory = new class_1661();
    public final List<class_2561> messages = new ArrayList<>();

    public class_1661 method_31548() {
        return inventory;
    }

    public float method_36454() {
        return yaw;
    }

    public double method_23317() {
        return x;
    }

    public double method_23318() {
        return y;
    }

    public double method_23321() {
        return z;
    }

    public class_243 method_73189() {
        return new class_243(x, y, z);
    }

    public double method_5649(double otherX, double otherY, double otherZ) {
        return method_73189().method_1028(otherX, otherY, otherZ);
    }

    public class_2561 method_5477() {
        return class_2561.method_43470(name);
    }

    /** The player here is never a spectator. */
    public boolean method_7325() {
        return false;
    }

    /**
     * Ignores overlay and appends every message to messages; the game instead shows overlay
     * messages above the hotbar, not in chat.
     */
    public void method_7353(class_2561 message, boolean overlay) {
        messages.add(message);
    }
}
