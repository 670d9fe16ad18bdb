/*
 * Drives the first-run setup end to end through GameHost, pointing the game directory at a
 * temporary folder so every test starts with no record on the language screen. One test clicks
 * through the choices and checks that they land both in the onboarding record and in options.txt.
 * The other makes the reload fail once and checks that the confirm step stays open and usable.
 * Clicks use GUI coordinates taken from the current screen's size.
 */
package es.valtetec.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Optional;

import host.game.GameHost;
import net.minecraft.class_310;
import net.minecraft.class_437;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.lwjgl.glfw.GLFW;

/** The first-run setup as a new user clicks through it in the default 1280x720 window (GUI 427x240). */
class DiverCraftSetupTest {
    @TempDir
    Path gameDir;
    private class_310 client;

    /**
     * Read when each test instance is built, before firstRun overwrites the property, so
     * restoreGameDir can put back the earlier value or clear it if there was none.
     */
    private final String previousGameDir = System.getProperty("valtetec.gameDir");

    @AfterEach
    void restoreGameDir() {
        if (previousGameDir == null) {
            System.clearProperty("valtetec.gameDir");
        } else {
            System.setProperty("valtetec.gameDir", previousGameDir);
        }
    }

    @BeforeEach
    void firstRun() {
        System.setProperty("valtetec.gameDir", gameDir.toString());
        GameHost.start();
        client = class_310.method_1551();
        // A fresh directory has no record, so the first screen must be the language step; every
        // click sequence below counts its steps from there.
        assertInstanceOf(DiverCraftLanguageScreen.class, client.field_1755);
    }

    @Test
    void chosenLanguagePresetAndSizeReachTheOptionsAndTheRecord() throws IOException {
        GameHost.click(width() / 2, 111);                 // Español
        next();
        GameHost.click(width() / 2 - 130, 111);           // performance preset
        GameHost.click(width() / 2, 185);                 // interface size 3
        next();
        GameHost.key(GLFW.GLFW_KEY_TAB);
        GameHost.key(GLFW.GLFW_KEY_TAB);                  // focus on "apply"
        GameHost.key(GLFW.GLFW_KEY_ENTER);
        // Two ticks let the apply finish and the title screen replace the setup before the checks
        // run.
        GameHost.ticks(2);

        assertInstanceOf(DiverCraftTitleScreen.class, client.field_1755);
        assertEquals(Optional.of(new DiverCraftExperienceConfig.Onboarding("es_es",
                DiverCraftExperienceConfig.QualityPreset.PERFORMANCE, 3)),
                DiverCraftExperienceConfig.readOnboarding(gameDir));
        List<String> options = Files.readAllLines(gameDir.resolve("options.txt"));
        // Only presence is checked, with containsAll, because options.txt holds many other lines;
        // the whole file becomes the message if a line is missing.
        assertTrue(options.containsAll(List.of("lang:es_es", "graphicsMode:fast", "renderDistance:6",
                "renderClouds:off", "particles:minimal", "enableVsync:false", "maxFps:120", "guiScale:3",
                "soundCategory_master:0.01")), options::toString);
        client.method_1507(null);                         // the next visit to the title screen
        assertInstanceOf(DiverCraftTitleScreen.class, client.field_1755);
    }

    @Test
    void failedReloadLeavesSetupOpenWithTheErrorAndTheButtonsEnabled() {
        next();
        next();
        // The confirm step, reached after two next clicks, is kept so the test can show that the
        // failed apply leaves this same screen in place.
        class_437 confirm = client.field_1755;
        assertEquals(0, errorPixels());
        // Makes the next reload throw. The second apply below succeeds, which shows the flag
        // affects only one reload.
        class_310.failNextReload = new IOException("disk full");
        next();
        GameHost.ticks(2);

        assertEquals(confirm, client.field_1755);
        assertFalse(DiverCraftExperienceConfig.isOnboardingComplete(gameDir));
        assertTrue(errorPixels() > 0, "error line drawn");
        next();                                           // apply is enabled again, and works now
        GameHost.ticks(2);
        assertInstanceOf(DiverCraftTitleScreen.class, client.field_1755);
        assertTrue(DiverCraftExperienceConfig.isOnboardingComplete(gameDir));
    }

    /** The primary button at the bottom right of each setup step. */
    private void next() {
        // The click lands 40 in from the right and 30 up from the bottom of the current screen, so
        // it hits the button on whichever step is open.
        GameHost.click(width() - 40, client.field_1755.field_22790 - 30);
    }

    private int width() {
        return client.field_1755.field_22789;
    }

    private static int errorPixels() {
        BufferedImage frame = GameHost.frame();
        int count = 0;
        for (int y = 0; y < frame.getHeight(); y++) {
            for (int x = 0; x < frame.getWidth(); x++) {
                // Counts pixels of exactly 0xFF7D7D, with the mask dropping alpha. The
                // failed-reload test treats any such pixel as the drawn error line, so nothing
                // else on the setup screens may use this colour.
                count += (frame.getRGB(x, y) & 0xFFFFFF) == 0xFF7D7D ? 1 : 0;
            }
        }
        return count;
    }
}
