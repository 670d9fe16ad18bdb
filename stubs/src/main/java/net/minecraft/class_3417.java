// Stand-in for the game's sound event table (class_3417): only the sounds the mod plays.
package net.minecraft;

public final class class_3417 {
    /** UI button click, held through a registry entry as in the game. */
    public static final class_6880<class_3414> field_15015 = holder("ui.button.click");
    public static final class_3414 field_14627 = sound("entity.experience_orb.pickup");
    public static final class_3414 field_14709 = sound("entity.player.levelup");
    public static final class_3414 field_17481 = sound("item.book.page_turn");

    private class_3417() {
    }

    private static class_3414 sound(String path) {
        return new class_3414(class_2960.method_60655("minecraft", path));
    }

    private static class_6880<class_3414> holder(String path) {
        class_3414 sound = sound(path);
        return () -> sound;
    }
}
