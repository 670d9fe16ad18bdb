// Stand-in for the game's options (class_315): values kept in fields, written to options.txt by method_1640.
package net.minecraft;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

public final class class_315 {
    private final File file;
    private final Map<class_3419, class_7172<Double>> soundVolumes = new EnumMap<>(class_3419.class);
    private final class_7172<Integer> guiScale = new class_7172<>("guiScale", 0);
    private final class_7172<Integer> viewDistance = new class_7172<>("renderDistance", 12);
    private final class_7172<Integer> simulationDistance = new class_7172<>("simulationDistance", 12);
    private final class_7172<Double> entityDistanceScaling = new class_7172<>("entityDistanceScaling", 1.0);
    private final class_7172<class_4063> cloudRenderMode = new class_7172<>("renderClouds", class_4063.field_18164);
    private final class_7172<class_4066> particles = new class_7172<>("particles", class_4066.field_18197);
    private final class_7172<Integer> mipmapLevels = new class_7172<>("mipmapLevels", 4);
    private final class_7172<Integer> biomeBlendRadius = new class_7172<>("biomeBlendRadius", 2);
    private final class_7172<Boolean> entityShadows = new class_7172<>("entityShadows", true);
    private final class_7172<Boolean> cutoutLeaves = new class_7172<>("cutoutLeaves", true);
    private final class_7172<Boolean> ambientOcclusion = new class_7172<>("ao", true);
    private final class_7172<Boolean> enableVsync = new class_7172<>("enableVsync", true);
    private final class_7172<Integer> maxFps = new class_7172<>("maxFps", 120);
    private class_5365 graphicsMode = class_5365.field_25428;

    /** The inventory key (E). */
    public final class_304 field_1822 = new class_304("key.inventory", class_3675.class_307.field_1668, 69,
            class_304.class_11900.method_74698(class_2960.method_60655("minecraft", "inventory")));
    /** Whether the HUD is hidden (F1). */
    public boolean field_1842;
    /** The language code, e.g. "en_us". */
    public String field_1883 = "en_us";

    public class_315(File gameDir) {
        this.file = new File(gameDir, "options.txt");
        soundVolumes.put(class_3419.field_15250, new class_7172<>("soundCategory_master", 1.0));
    }

    public class_7172<Double> method_45578(class_3419 category) {
        return soundVolumes.get(category);
    }

    public class_7172<Integer> method_42474() {
        return guiScale;
    }

    public class_7172<Integer> method_42503() {
        return viewDistance;
    }

    public class_7172<Integer> method_42510() {
        return simulationDistance;
    }

    public class_7172<Double> method_42517() {
        return entityDistanceScaling;
    }

    public class_7172<class_4063> method_42528() {
        return cloudRenderMode;
    }

    public class_7172<class_4066> method_42475() {
        return particles;
    }

    public class_7172<Integer> method_42563() {
        return mipmapLevels;
    }

    public class_7172<Integer> method_41805() {
        return biomeBlendRadius;
    }

    public class_7172<Boolean> method_42435() {
        return entityShadows;
    }

    public class_7172<Boolean> method_75334() {
        return cutoutLeaves;
    }

    public class_7172<Boolean> method_41792() {
        return ambientOcclusion;
    }

    public class_7172<Boolean> method_42433() {
        return enableVsync;
    }

    public class_7172<Integer> method_42524() {
        return maxFps;
    }

    /** Sets the graphics mode. */
    public void method_75317(class_5365 mode) {
        this.graphicsMode = mode;
    }

    /** Marks the graphics settings as changed by hand; nothing more to do here. */
    public void method_61127() {
    }

    /** Writes every option as "key:value" lines to options.txt in the game directory. */
    public void method_1640() {
        List<String> lines = new ArrayList<>();
        lines.add("lang:" + field_1883);
        lines.add("hideGui:" + field_1842);
        lines.add("graphicsMode:" + graphicsMode.name());
        lines.add("key_" + "key.inventory" + ":" + field_1822.method_16007().getString());
        for (class_7172<?> option : List.of(guiScale, viewDistance, simulationDistance, entityDistanceScaling,
                cloudRenderMode, particles, mipmapLevels, biomeBlendRadius, entityShadows, cutoutLeaves,
                ambientOcclusion, enableVsync, maxFps)) {
            lines.add(option.key() + ":" + option.method_41753());
        }
        soundVolumes.values().forEach(option -> lines.add(option.key() + ":" + option.method_41753()));
        try {
            Files.createDirectories(file.toPath().getParent());
            Files.write(file.toPath(), lines, StandardCharsets.UTF_8);
        } catch (IOException exception) {
            throw new UncheckedIOException(exception);
        }
    }
}
