/*
 * Checks the first-run record that DiverCraftExperienceConfig keeps under a fresh temporary game
 * directory for each test. A record written by markOnboardingComplete must read back field by
 * field and count as complete. A missing file, or any of several malformed files, must count as
 * not complete.
 */
package es.valtetec.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class DiverCraftExperienceConfigTest {
    @TempDir
    Path gameDir;

    @Test
    void writtenRecordReadsBackAsComplete() throws Exception {
        // Writes the record with a language, a preset and interface scale 3. readOnboarding must
        // then return exactly these values, and orElseThrow fails the test if no record comes
        // back.
        DiverCraftExperienceConfig.markOnboardingComplete(gameDir, "en_us",
                DiverCraftExperienceConfig.QualityPreset.QUALITY, 3);

        DiverCraftExperienceConfig.Onboarding onboarding =
                DiverCraftExperienceConfig.readOnboarding(gameDir).orElseThrow();
        assertEquals("en_us", onboarding.language());
        assertEquals(DiverCraftExperienceConfig.QualityPreset.QUALITY, onboarding.preset());
        assertEquals(3, onboarding.interfaceScale());
        assertTrue(DiverCraftExperienceConfig.isOnboardingComplete(gameDir));
    }

    @Test
    void missingFileIsNotComplete() {
        assertFalse(DiverCraftExperienceConfig.isOnboardingComplete(gameDir));
    }

    @Test
    void brokenFileIsNotComplete() throws Exception {
        Path file = DiverCraftExperienceConfig.onboardingFile(gameDir);
        Files.createDirectories(file.getParent());
        // Each content breaks the record in one way: the JSON is cut off, the preset is not a
        // known constant, the language is missing, or the root is an array. The content is passed
        // as the assertion message, so a failure names its case.
        for (String content : new String[] {
                "{\"version\":1,\"complete\":true,\"language\":\"es_es\"",
                "{\"version\":1,\"complete\":true,\"language\":\"es_es\",\"preset\":\"ULTRA\",\"interfaceScale\":2}",
                "{\"version\":1,\"complete\":true,\"preset\":\"BALANCED\",\"interfaceScale\":2}",
                "[]"}) {
            Files.writeString(file, content);
            assertFalse(DiverCraftExperienceConfig.isOnboardingComplete(gameDir), content);
        }
    }
}
