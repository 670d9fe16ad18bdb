/*
 * Starts the game through GameHost with a temporary game directory and checks in one pass that the
 * mod's client entrypoint ran. The menu key must match Tab, the client command must answer, the
 * first-run setup must have replaced the title screen, and GameRendererMixin must be merged into
 * class_757.
 */
package es.valtetec.client;

import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.Arrays;

import host.game.GameHost;
import net.minecraft.class_11908;
import net.minecraft.class_310;
import net.minecraft.class_757;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.lwjgl.glfw.GLFW;
import org.spongepowered.asm.mixin.transformer.meta.MixinMerged;

class GameStartTest {
    @TempDir
    Path gameDir;

    private final String previousGameDir = System.getProperty("valtetec.gameDir");

    @AfterEach
    void restoreGameDir() {
        if (previousGameDir == null) {
            System.clearProperty("valtetec.gameDir");
        } else {
            System.setProperty("valtetec.gameDir", previousGameDir);
        }
    }

    @Test
    void startRunsTheEntrypointOfFabricModJsonWithItsMixins() {
        System.setProperty("valtetec.gameDir", gameDir.toString());
        GameHost.start();

        // A class_11908 built from GLFW_KEY_TAB, with zero for both other arguments, must match
        // the registered menu key.
        assertTrue(ValtetecClient.matchesMenuKey(new class_11908(GLFW.GLFW_KEY_TAB, 0, 0)), "menu key registered");
        assertTrue(GameHost.command("danmachiclient").getFirst().startsWith("ValtetecClient 0.23.0 activo"));
        // The game opened its own title screen; the mod's controller put the first-run setup there.
        assertInstanceOf(DiverCraftLanguageScreen.class, class_310.method_1551().field_1755);
        // Looks for the MixinMerged annotation that Mixin puts on the methods it merges, and
        // requires one naming GameRendererMixin among class_757's declared methods.
        assertTrue(Arrays.stream(class_757.class.getDeclaredMethods())
                .map(method -> method.getAnnotation(MixinMerged.class))
                .anyMatch(merged -> merged != null
                        && merged.mixin().equals("es.valtetec.client.mixin.GameRendererMixin")),
                "GameRendererMixin merged into the game renderer");
    }
}
