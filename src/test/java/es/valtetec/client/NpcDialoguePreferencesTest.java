/*
 * Exercises NpcDialoguePreferences against a temporary game directory. Saving one setting must
 * keep the other, and a missing or unreadable file must give the defaults. An unknown stored id
 * must fall back for that setting alone, and each speed must scale the server delay.
 */
package es.valtetec.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class NpcDialoguePreferencesTest {
    /**
     * Spelled out rather than taken from Settings.DEFAULT, so the test pins which values the
     * defaults actually are.
     */
    private static final NpcDialoguePreferences.Settings DEFAULTS = new NpcDialoguePreferences.Settings(
            NpcDialoguePreferences.Speed.NORMAL, NpcDialoguePreferences.AdvanceMode.AUTOMATIC);

    @TempDir
    Path gameDir;

    @Test
    void savedSpeedAndModeSurviveEachOther() throws Exception {
        NpcDialoguePreferences.saveSpeed(gameDir, NpcDialoguePreferences.Speed.FAST);
        // saveAdvanceMode reloads the file before it writes, so the FAST speed saved just before
        // must survive.
        NpcDialoguePreferences.saveAdvanceMode(gameDir, NpcDialoguePreferences.AdvanceMode.SKIP);
        NpcDialoguePreferences.Settings settings = NpcDialoguePreferences.loadSettings(gameDir);
        assertEquals(NpcDialoguePreferences.Speed.FAST, settings.speed());
        assertEquals(NpcDialoguePreferences.AdvanceMode.SKIP, settings.advanceMode());
    }

    @Test
    void missingOrUnreadableFileGivesDefaults() throws Exception {
        assertEquals(DEFAULTS, NpcDialoguePreferences.loadSettings(gameDir));
        Path file = gameDir.resolve("config/valtetec_client_dialogue.properties");
        Files.createDirectories(file.getParent());
        // These bytes cannot be loaded as a properties file, so this covers the read-failure path
        // rather than the missing-file path the first assertion checks.
        Files.write(file, new byte[] {(byte) 0xFF, (byte) 0xFE, 0x00, '\\', 'u'});
        assertEquals(DEFAULTS, NpcDialoguePreferences.loadSettings(gameDir));
    }

    @Test
    void unknownIdsAreRejectedAndFallBackPerSetting() throws Exception {
        assertNull(NpcDialoguePreferences.Speed.fromId("warp"));
        assertNull(NpcDialoguePreferences.AdvanceMode.fromId(null));
        // Ids are trimmed and lower-cased before matching, so surrounding spaces and capitals are
        // accepted.
        assertEquals(NpcDialoguePreferences.AdvanceMode.CLICK, NpcDialoguePreferences.AdvanceMode.fromId(" Click "));
        Path file = gameDir.resolve("config/valtetec_client_dialogue.properties");
        Files.createDirectories(file.getParent());
        Files.writeString(file, "speed=warp\nadvanceMode=click\n", StandardCharsets.UTF_8);
        NpcDialoguePreferences.Settings settings = NpcDialoguePreferences.loadSettings(gameDir);
        // warp is unknown, so the speed falls back to NORMAL while the valid click mode is kept.
        assertEquals(NpcDialoguePreferences.Speed.NORMAL, settings.speed());
        assertEquals(NpcDialoguePreferences.AdvanceMode.CLICK, settings.advanceMode());
    }

    @Test
    void speedScalesTheServerDelay() {
        assertEquals(1500, NpcDialoguePreferences.Speed.SLOW.duration(1000));
        // SLOW multiplies by 1.5, so 1000 ms gives 1500. A negative base is clamped to 0 before
        // scaling.
        assertEquals(0, NpcDialoguePreferences.Speed.SLOW.duration(-5));
    }
}
