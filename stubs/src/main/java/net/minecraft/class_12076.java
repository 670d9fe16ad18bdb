// Stand-in for the game's camera render state (class_12076): the camera position of the frame; see README.md.
package net.minecraft;

public class class_12076 {
    public class_243 field_63078 = new class_243(0.0D, 0.0D, 0.0D);
}
