// Stand-in for the game's world render state (class_12075; the code reaches it only through WorldRenderContext.worldState()): the camera state of the frame; see README.md.
package net.minecraft;

public class class_12075 {
    public final class_12076 field_63082 = new class_12076();
}
