// Stand-in for the game's options (class_315): values kept in fields, written to options.txt by method_1640 and read back by load().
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
    /** The words options.txt uses for the option values that are enums here. */
    private static final Map<Enum<?>, String> WORDS = Map.of(
            class_4063.field_18162, "off", class_4063.field_18163, "fast", class_4063.field_18164, "fancy",
            class_4066.field_18197, "all", class_4066.field_18198, "decreased", class_4066.field_18199, "minimal",
            class_5365.field_25427, "fast", class_5365.field_25428, "fancy");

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
    public final class_304 field_1822 = new class_304("key.inventory", class_3675.class_307.field_1668, 69, null);
    /** Whether the HUD is hidden (F1). */
    public boolean field_1842;
    /** The language code, e.g. "en_us". */
    public String field_1883 = "en_us";

    public class_315(File gameDir) {
        this.file = new File(gameDir, "options.txt");
        // Only the master volume exists here, so any other sound category gives null from
        // method_45578, unlike the game, which has an option for every category.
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

    /** Every option value holder, in the order they are written. */
    private List<class_7172<?>> values() {
        List<class_7172<?>> all = new ArrayList<>(List.of(guiScale, viewDistance, simulationDistance,
                entityDistanceScaling, cloudRenderMode, particles, mipmapLevels, biomeBlendRadius, entityShadows,
                cutoutLeaves, ambientOcclusion, enableVsync, maxFps));
        all.addAll(soundVolumes.values());
        return all;
    }

    /** Writes every option as "key:value" lines to options.txt in the game directory. */
    public void method_1640() {
        List<String> lines = new ArrayList<>();
        lines.add("lang:" + field_1883);
        lines.add("hideGui:" + field_1842);
        lines.add("graphicsMode:" + WORDS.get(graphicsMode));
        for (class_7172<?> option : values()) {
            Object value = option.method_41753();
            lines.add(option.key() + ":" + (value instanceof Enum<?> word ? WORDS.get(word) : value));
        }
        for (class_304 binding : class_304.all()) {
            lines.add("key_" + binding.translationKey() + ":" + binding.savedKey());
        }
        try {
            Files.createDirectories(file.toPath().getParent());
            Files.write(file.toPath(), lines, StandardCharsets.UTF_8);
        } catch (IOException exception) {
            throw new UncheckedIOException(exception);
        }
    }

    /** Reads options.txt back (the host calls it at start, once the mods' key bindings exist); a missing file keeps the defaults. */
    public void load() {
        if (!file.isFile()) {
            return;
        }
        List<String> lines;
        try {
            lines = Files.readAllLines(file.toPath(), StandardCharsets.UTF_8);
        } catch (IOException exception) {
            throw new UncheckedIOException(exception);
        }
        for (String line : lines) {
            // A line with no colon, or an enum word not in WORDS, throws here, while the game logs
            // a failed load instead of throwing.
            int colon = line.indexOf(':');
            apply(line.substring(0, colon), line.substring(colon + 1));
        }
    }

    private static <E extends Enum<E>> E word(Class<E> type, String word) {
        for (E constant : type.getEnumConstants()) {
            if (word.equals(WORDS.get(constant))) {
                return constant;
            }
        }
        throw new IllegalArgumentException(word);
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private void apply(String key, String value) {
        switch (key) {
            case "lang" -> field_1883 = value;
            case "hideGui" -> field_1842 = Boolean.parseBoolean(value);
            case "graphicsMode" -> graphicsMode = word(class_5365.class, value);
            default -> {
                if (key.startsWith("key_")) {
                    String id = key.substring(4);
                    class_304.all().stream().filter(binding -> binding.translationKey().equals(id))
                            .forEach(binding -> binding.method_1422(class_304.parseSavedKey(value)));
                    return;
                }
                for (class_7172 option : values()) {
                    if (option.key().equals(key)) {
                        Object current = option.method_41753();
                        Object parsed = current instanceof Integer ? Integer.valueOf(value)
                                : current instanceof Double ? Double.valueOf(value)
                                : current instanceof Boolean ? Boolean.valueOf(value)
                                : word(((Enum) current).getDeclaringClass(), value);
                        option.method_41748(parsed);
                    }
                }
            }
        }
    }
}
