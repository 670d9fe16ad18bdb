// Stand-in for the game's particle types (class_2398): the three particles the trail uses; see README.md.
package net.minecraft;

public final class class_2398 {
    public static final class_2400 field_11207 = new class_2400("end_rod");
    public static final class_2400 field_29642 = new class_2400("wax_on");
    public static final class_2400 field_29644 = new class_2400("electric_spark");

    private class_2398() {
    }
}
