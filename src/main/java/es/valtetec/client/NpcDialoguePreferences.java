package es.valtetec.client;

import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Locale;
import java.util.Properties;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;

/**
 * The player's NPC dialogue settings: reading speed and how paragraphs advance. They are kept in
 * config/valtetec_client_dialogue.properties under the game directory, so they survive restarts
 * and apply on every server. The ids are the ones the menu page sends and receives.
 */
@Environment(EnvType.CLIENT)
public final class NpcDialoguePreferences {
    /**
     * These names are the stored file format: renaming a key makes existing files read as missing,
     * and that setting falls back to its default.
     */
    private static final String FILE_NAME = "valtetec_client_dialogue.properties";
    private static final String SPEED_KEY = "speed";
    private static final String MODE_KEY = "advanceMode";

    private NpcDialoguePreferences() {
    }

    @Environment(EnvType.CLIENT)
    public record Settings(Speed speed, AdvanceMode advanceMode) {
        /**
         * Also the per-setting fallback in loadSettings, so changing a default here changes what a
         * bad line in the file turns into.
         */
        public static final Settings DEFAULT = new Settings(Speed.NORMAL, AdvanceMode.AUTOMATIC);
    }

    /**
     * Reading speed, as a factor on the delay the server proposes for each paragraph.
     */
    @Environment(EnvType.CLIENT)
    public enum Speed {
        /**
         * A factor above 1 makes a paragraph stay up longer. For a 1000 ms base, SLOW gives 1500,
         * NORMAL 1000 and FAST 600.
         */
        SLOW("slow", 1.5D),
        NORMAL("normal", 1.0D),
        FAST("fast", 0.6D);

        private final String id;
        private final double delayFactor;

        Speed(String id, double delayFactor) {
            this.id = id;
            this.delayFactor = delayFactor;
        }

        public String id() {
            return id;
        }

        /** Milliseconds a paragraph stays up at this speed; a negative base counts as zero. */
        public long duration(long baseDelayMs) {
            // The product is rounded to the nearest millisecond: a 250 ms base at FAST is 250 ×
            // 0.6 = 150, and a base of -5 gives 0.
            return Math.round(Math.max(0L, baseDelayMs) * delayFactor);
        }

        /** Null for null or an unknown id, so callers can reject what the page sent. */
        public static Speed fromId(String id) {
            // Null becomes "", which matches no id, so null gives null. Trimming and lower-casing
            // make " Click " match "click".
            String key = normalise(id);
            for (Speed speed : values()) {
                if (speed.id.equals(key)) {
                    return speed;
                }
            }
            return null;
        }
    }

    /**
     * How a dialogue moves on: by itself after the reading time, only when the player clicks, or
     * with the narration skipped so only the choices are shown.
     */
    @Environment(EnvType.CLIENT)
    public enum AdvanceMode {
        AUTOMATIC("automatic", true, false, false),
        CLICK("click", false, true, false),
        SKIP("skip", false, false, true);

        private final String id;
        private final boolean advancesWithTime;
        private final boolean advancesWithClick;
        private final boolean skipsNarrative;

        AdvanceMode(String id, boolean advancesWithTime, boolean advancesWithClick, boolean skipsNarrative) {
            this.id = id;
            this.advancesWithTime = advancesWithTime;
            this.advancesWithClick = advancesWithClick;
            this.skipsNarrative = skipsNarrative;
        }

        public String id() {
            return id;
        }

        public boolean advancesWithTime() {
            return advancesWithTime;
        }

        public boolean advancesWithClick() {
            return advancesWithClick;
        }

        public boolean skipsNarrative() {
            return skipsNarrative;
        }

        /** Null for null or an unknown id, so callers can reject what the page sent. */
        public static AdvanceMode fromId(String id) {
            String key = normalise(id);
            for (AdvanceMode mode : values()) {
                if (mode.id.equals(key)) {
                    return mode;
                }
            }
            return null;
        }
    }

    /**
     * Never fails: a missing or unreadable file gives the defaults, and a missing or unknown value
     * gives the default for that setting only, so one bad line does not reset the other.
     */
    public static Settings loadSettings(Path gameDir) {
        Path file = file(gameDir);
        // A directory at this path is also treated as no file.
        if (!Files.isRegularFile(file)) {
            return Settings.DEFAULT;
        }
        Properties properties = new Properties();
        try (Reader reader = Files.newBufferedReader(file, StandardCharsets.UTF_8)) {
            properties.load(reader);
        } catch (IOException | IllegalArgumentException exception) {
            // Properties throws IllegalArgumentException for a malformed unicode escape.
            ValtetecClient.LOGGER.warn("No se pudieron leer las preferencias de diálogo; se usan las predeterminadas: {}",
                    exception.getMessage());
            return Settings.DEFAULT;
        }
        Speed speed = Speed.fromId(properties.getProperty(SPEED_KEY));
        AdvanceMode mode = AdvanceMode.fromId(properties.getProperty(MODE_KEY));
        // Each setting falls back on its own, so "speed=warp" with a valid mode keeps that mode.
        return new Settings(speed != null ? speed : Settings.DEFAULT.speed(),
                mode != null ? mode : Settings.DEFAULT.advanceMode());
    }

    /** Saves the speed and keeps the stored advance mode. */
    public static void saveSpeed(Path gameDir, Speed speed) throws IOException {
        // Every write stores both keys, so the current file is read first to keep the other
        // setting. A null argument keeps the stored value.
        Settings current = loadSettings(gameDir);
        write(gameDir, new Settings(speed != null ? speed : current.speed(), current.advanceMode()));
    }

    /** Saves the advance mode and keeps the stored speed. */
    public static void saveAdvanceMode(Path gameDir, AdvanceMode mode) throws IOException {
        Settings current = loadSettings(gameDir);
        write(gameDir, new Settings(current.speed(), mode != null ? mode : current.advanceMode()));
    }

    private static void write(Path gameDir, Settings settings) throws IOException {
        Path file = file(gameDir);
        // The config directory may not exist before the first save.
        Files.createDirectories(file.getParent());
        Properties properties = new Properties();
        properties.setProperty(SPEED_KEY, settings.speed().id());
        properties.setProperty(MODE_KEY, settings.advanceMode().id());
        // This replaces any existing file. store(Writer) writes non-ASCII characters unescaped, so
        // the file must be read back as UTF-8, as loadSettings does.
        try (Writer writer = Files.newBufferedWriter(file, StandardCharsets.UTF_8)) {
            properties.store(writer, "Valtetec: preferencias de diálogo con NPC");
        }
    }

    private static Path file(Path gameDir) {
        return gameDir.resolve("config").resolve(FILE_NAME);
    }

    private static String normalise(String id) {
        // Locale.ROOT keeps lower-casing independent of the player's locale. Under the Turkish
        // locale, for example, "I" would not lower-case to "i".
        return id == null ? "" : id.trim().toLowerCase(Locale.ROOT);
    }
}
