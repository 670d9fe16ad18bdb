// Stand-in for the game's living entity render state (class_10042): body yaw, pitch, head yaw, scale and pose; see README.md.
package net.minecraft;

public class class_10042 extends class_10017 {
    public float field_53446;
    public float field_53447;
    public float field_53448;
    public float field_53453 = 1.0F;
    public class_4050 field_53465 = class_4050.field_18076;
}
