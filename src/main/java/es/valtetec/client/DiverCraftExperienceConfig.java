package es.valtetec.client;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Optional;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;

/**
 * Perfiles de calidad del asistente y registro de que el asistente inicial ya se completó.
 */
@Environment(EnvType.CLIENT)
final class DiverCraftExperienceConfig {
    /**
     * Only the file name; onboardingFile places it in the game directory's "config" folder.
     */
    private static final String ONBOARDING_FILE = "divercraft_onboarding.json";
    /** Bumped only if the file layout changes in a way older readers must not accept. */
    private static final int FORMAT_VERSION = 1;

    /**
     * Option values written by {@code DiverCraftConfirmScreen.applyPreset}. Strings use the game's
     * own option names, so unknown values fall back the same way the confirm screen documents.
     */
    @Environment(EnvType.CLIENT)
    enum QualityPreset {
        /**
         * Column order follows the constructor: graphics, render and simulation distance in
         * chunks, entity distance factor, clouds, particles, mipmap levels, biome blend radius,
         * then entity shadows, cutout leaves, ambient occlusion and vsync.
         */
        PERFORMANCE("fast", 6, 5, 0.75, "off", "minimal", 0, 0, false, false, false, false),
        BALANCED("fancy", 10, 8, 1.0, "fast", "decreased", 2, 2, true, true, true, true),
        /**
         * The quality screen's switch expressions have no default, so a new constant needs a label
         * and a description there or it will not compile. Its row width is also divided by
         * values().length.
         */
        QUALITY("fancy", 16, 12, 1.25, "fancy", "all", 4, 5, true, true, true, true);

        private final String graphics;
        private final int renderDistance;
        private final int simulationDistance;
        private final double entityDistance;
        private final String clouds;
        private final String particles;
        private final int mipmapLevels;
        private final int biomeBlendRadius;
        private final boolean entityShadows;
        private final boolean cutoutLeaves;
        private final boolean ambientOcclusion;
        private final boolean vsync;

        QualityPreset(String graphics, int renderDistance, int simulationDistance, double entityDistance,
                      String clouds, String particles, int mipmapLevels, int biomeBlendRadius,
                      boolean entityShadows, boolean cutoutLeaves, boolean ambientOcclusion, boolean vsync) {
            this.graphics = graphics;
            this.renderDistance = renderDistance;
            this.simulationDistance = simulationDistance;
            this.entityDistance = entityDistance;
            this.clouds = clouds;
            this.particles = particles;
            this.mipmapLevels = mipmapLevels;
            this.biomeBlendRadius = biomeBlendRadius;
            this.entityShadows = entityShadows;
            this.cutoutLeaves = cutoutLeaves;
            this.ambientOcclusion = ambientOcclusion;
            this.vsync = vsync;
        }

        String graphics() {
            return graphics;
        }

        int renderDistance() {
            return renderDistance;
        }

        int simulationDistance() {
            return simulationDistance;
        }

        double entityDistance() {
            return entityDistance;
        }

        String clouds() {
            return clouds;
        }

        String particles() {
            return particles;
        }

        int mipmapLevels() {
            return mipmapLevels;
        }

        int biomeBlendRadius() {
            return biomeBlendRadius;
        }

        boolean entityShadows() {
            return entityShadows;
        }

        boolean cutoutLeaves() {
            return cutoutLeaves;
        }

        boolean ambientOcclusion() {
            return ambientOcclusion;
        }

        boolean vsync() {
            return vsync;
        }
    }

    /** What was chosen when the assistant was completed. */
    record Onboarding(String language, QualityPreset preset, int interfaceScale) {
    }

    private DiverCraftExperienceConfig() {
    }

    static Path onboardingFile(Path gameDir) {
        return gameDir.resolve("config").resolve(ONBOARDING_FILE);
    }

    /** Records the completed assistant, so later starts go straight to the title screen. */
    static void markOnboardingComplete(Path gameDir, String language, QualityPreset preset,
                                       int interfaceScale) throws IOException {
        // readOnboarding needs every key written here. It also ignores the record unless "version"
        // equals FORMAT_VERSION and "complete" is true.
        JsonObject root = new JsonObject();
        root.addProperty("version", FORMAT_VERSION);
        root.addProperty("complete", true);
        root.addProperty("language", language);
        // The constant's name is stored, so renaming a constant makes older files unreadable and
        // the assistant runs again.
        root.addProperty("preset", preset.name());
        root.addProperty("interfaceScale", interfaceScale);

        Path file = onboardingFile(gameDir);
        // Needed on a fresh game directory that has no config folder yet.
        Files.createDirectories(file.getParent());
        // Replaces any earlier record. A write failure reaches the caller as an IOException and
        // leaves nothing marked complete.
        Files.writeString(file, root.toString(), StandardCharsets.UTF_8);
    }

    /**
     * Reads the record back. A missing, unreadable or malformed file, or one with any value out of
     * place, counts as "not complete", so the assistant simply runs again instead of failing.
     */
    static Optional<Onboarding> readOnboarding(Path gameDir) {
        Path file = onboardingFile(gameDir);
        // Also rejects a directory at that path.
        if (!Files.isRegularFile(file)) {
            return Optional.empty();
        }
        try {
            JsonElement parsed = JsonParser.parseString(Files.readString(file, StandardCharsets.UTF_8));
            if (!parsed.isJsonObject()) {
                return Optional.empty();
            }
            JsonObject root = parsed.getAsJsonObject();
            // A value of the wrong type makes getAsInt or getAsBoolean throw, which the catch
            // below turns into empty.
            if (!root.has("version") || root.get("version").getAsInt() != FORMAT_VERSION
                    || !root.has("complete") || !root.get("complete").getAsBoolean()) {
                return Optional.empty();
            }
            String language = root.get("language").getAsString();
            // valueOf is case-sensitive and throws IllegalArgumentException for an unknown name,
            // which also counts as not complete.
            QualityPreset preset = QualityPreset.valueOf(root.get("preset").getAsString());
            int interfaceScale = root.get("interfaceScale").getAsInt();
            // Zero is accepted, as the game's automatic scale; only negative scales are rejected.
            if (language.isBlank() || interfaceScale < 0) {
                return Optional.empty();
            }
            return Optional.of(new Onboarding(language, preset, interfaceScale));
        } catch (IOException | RuntimeException exception) {
            // Gson reports syntax and type problems as unchecked exceptions, and a missing key
            // shows up as a NullPointerException from root.get(...): all mean "not complete".
            return Optional.empty();
        }
    }

    /**
     * Reads and parses the file on every call, so a change on disk is seen at once.
     */
    static boolean isOnboardingComplete(Path gameDir) {
        return readOnboarding(gameDir).isPresent();
    }
}
