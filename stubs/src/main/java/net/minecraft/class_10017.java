// Stand-in for the game's entity render state (class_10017): light, outline, leashes and size; see README.md.
package net.minecraft;

import java.util.ArrayList;
import java.util.List;

public class class_10017 {
    public int field_61820;
    public int field_61821;
    public List<Object> field_61823 = new ArrayList<>();
    public float field_53329;
    public float field_53330;
}
