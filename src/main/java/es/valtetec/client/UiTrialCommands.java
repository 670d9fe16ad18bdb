/*
 * Registers a client key binding and a /danmachiclient interfaz command tree that open
 * UiTrialScreen in one of three UiTrialState modes, and polls the key each tick to reopen the last
 * remembered mode. The commands and the key both go through open, which needs allowed to pass and
 * the window size to be at most 1920 by 1080 before it remembers the mode and shows the screen.
 * The key field, the enabled flag and the shared MenuPressLatch are static state. The preparar
 * command or a successful open sets enabled. Disconnect clears it, resets the latch and tears down
 * the web layer, assets and state.
 */
package es.valtetec.client;

import com.mojang.brigadier.builder.LiteralArgumentBuilder;

import java.nio.file.Path;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.fabricmc.fabric.api.client.command.v2.ClientCommandManager;
import net.fabricmc.fabric.api.client.command.v2.ClientCommandRegistrationCallback;
import net.fabricmc.fabric.api.client.command.v2.FabricClientCommandSource;
import net.fabricmc.fabric.api.client.keybinding.v1.KeyBindingHelper;
import net.minecraft.class_11908;
import net.minecraft.class_11909;
import net.minecraft.class_2561;
import net.minecraft.class_304;
import net.minecraft.class_310;
import net.minecraft.class_3675;
import org.lwjgl.glfw.GLFW;

@Environment(EnvType.CLIENT)
public final class UiTrialCommands {
    /**
     * Shared by tick and acceptTrialKeyPressInsideScreen, so both feed one press state; only
     * disconnect resets it.
     */
    private static final MenuPressLatch LATCH = new MenuPressLatch();

    /**
     * Null until register runs; tick and both matchesTrialKey overloads check for null, so they do
     * nothing before registration.
     */
    private static class_304 key;
    /**
     * Only tick reads this flag, to decide whether the key may reopen the screen; the subcommands
     * open regardless and set it themselves.
     */
    private static boolean enabled;

    private UiTrialCommands() {
    }

    /**
     * Must run before tick can do anything; the key defaults to F8 under the given category, and
     * the command tree is attached each time the registration event fires.
     */
    static void register(class_304.class_11900 category) {
        key = KeyBindingHelper.registerKeyBinding(new class_304(
                "key.valtetec_client.ui_trial", class_3675.class_307.field_1668,
                GLFW.GLFW_KEY_F8, category));

        ClientCommandRegistrationCallback.EVENT.register((dispatcher, registryAccess) -> {
            LiteralArgumentBuilder<FabricClientCommandSource> trial = ClientCommandManager.literal("interfaz");
            trial.then(ClientCommandManager.literal("nativo").executes(c -> open(UiTrialState.Mode.NATIVE)));
            trial.then(ClientCommandManager.literal("web").executes(c -> open(UiTrialState.Mode.WEB_FRESH)));
            trial.then(ClientCommandManager.literal("reutilizado").executes(c -> open(UiTrialState.Mode.WEB_REUSED)));
            // Warms both native and web resources; enabled is set only if both prewarms return
            // normally, so a failure leaves the key inert.
            trial.then(ClientCommandManager.literal("preparar").executes(c -> {
                if (!allowed()) {
                    return 0;
                }
                try {
                    UiTrialAssets.prewarmNative();
                    UiTrialWebLayer.prewarm();
                    enabled = true;
                    feedback("Prueba preparada. F8 abre el método elegido; F6 cambia de método dentro de la prueba.");
                    return 1;
                } catch (RuntimeException | LinkageError error) {
                    reportError(error);
                    return 0;
                }
            }));
            trial.then(ClientCommandManager.literal("informe").executes(c -> {
                Path report = UiTrialMeasurements.reportPath();
                feedback(report == null
                        ? "Todavía no hay sesiones cerradas de la prueba."
                        : "Mediciones guardadas en " + report);
                return 1;
            }));
            trial.then(ClientCommandManager.literal("desactivar").executes(c -> {
                // Closes the screen only when it is the trial screen, leaving any other screen
                // open, before tearing everything down.
                if (class_310.method_1551().field_1755 instanceof UiTrialScreen) {
                    class_310.method_1551().method_1507(null);
                }
                disconnect();
                feedback("Prueba de interfaces desactivada.");
                return 1;
            }));
            // A bare interfaz with no subcommand only prints usage.
            trial.executes(c -> {
                feedback("Prueba visual con datos de ejemplo: /danmachiclient interfaz nativo | web | "
                        + "reutilizado | preparar | informe | desactivar. F8 reabre; F6 cambia de método; "
                        + "Esc cierra. No modifica el progreso.");
                return 1;
            });
            dispatcher.register(ClientCommandManager.literal("danmachiclient").then(trial));
        });
    }

    static void tick(class_310 client) {
        if (key == null) {
            return;
        }
        boolean queued = false;
        // Calls method_1436 until it returns false, so queued is true if it returned true at least
        // once and nothing is left over for the next tick.
        while (key.method_1436()) {
            queued = true;
        }
        // Reopens the last remembered mode only when the latch reports a press, the trial is
        // enabled and field_1755 is null.
        if (LATCH.update(key.method_1434(), queued) && enabled && client.field_1755 == null) {
            open(UiTrialState.mode());
        }
    }

    public static boolean matchesTrialKey(class_11908 input) {
        return key != null && key.method_1417(input);
    }

    public static boolean matchesTrialKey(class_11909 input) {
        return key != null && key.method_1433(input);
    }

    /**
     * Lets an open screen feed a press straight into the shared latch, reported as both held and
     * queued.
     */
    public static boolean acceptTrialKeyPressInsideScreen() {
        return LATCH.update(true, true);
    }

    private static boolean allowed() {
        class_310 client = class_310.method_1551();
        // All three conditions must hold; the failure message goes through feedback, which itself
        // needs field_1724 set.
        if (client.field_1724 == null || client.field_1687 == null || !ValtetecClient.isValtetecModeActive()) {
            feedback("La prueba requiere estar conectado a la modalidad Valtetec.");
            return false;
        }
        return true;
    }

    private static int open(UiTrialState.Mode mode) {
        if (!allowed()) {
            return 0;
        }
        class_310 client = class_310.method_1551();
        // Either dimension alone over the limit rejects the open, e.g. 2560 by 1080 fails while
        // 1920 by 1080 passes.
        if (client.method_22683().method_4489() > 1920 || client.method_22683().method_4506() > 1080) {
            feedback("Para esta comparación usa una ventana de hasta 1920 × 1080, igual en los tres métodos.");
            return 0;
        }
        // Taken before the screen is constructed, so any interval measured from it includes screen
        // construction.
        long requested = System.nanoTime();
        try {
            // Set before the screen opens, so a direct command also arms the key for reopening; it
            // stays true even if construction throws.
            enabled = true;
            UiTrialState.rememberMode(mode);
            feedback("Prueba " + modeName(mode)
                    + " · datos de ejemplo · F6 cambia método; Esc/F8 cierra. El menú Tab habitual continúa disponible.");
            client.method_1507(new UiTrialScreen(mode, requested));
            return 1;
        } catch (RuntimeException | LinkageError error) {
            reportError(error);
            return 0;
        }
    }

    private static String modeName(UiTrialState.Mode mode) {
        return switch (mode) {
            case NATIVE -> "nativa";
            case WEB_FRESH -> "web con apertura nueva";
            case WEB_REUSED -> "web reutilizada";
        };
    }

    private static void feedback(String message) {
        // Drops the message without any output when field_1724 is null.
        if (class_310.method_1551().field_1724 != null) {
            class_310.method_1551().field_1724.method_7353(class_2561.method_43470(message), false);
        }
    }

    private static void reportError(Throwable error) {
        ValtetecClient.LOGGER.warn("No se pudo preparar el ensayo de interfaces", error);
        feedback("No se pudo preparar la prueba. Consulta el registro del cliente.");
    }

    /**
     * The web stop is guarded so a failure there still lets assets and state be released after it.
     */
    static void disconnect() {
        enabled = false;
        LATCH.reset();
        try {
            UiTrialWebLayer.stop();
        } catch (RuntimeException | LinkageError error) {
            ValtetecClient.LOGGER.warn("Error cerrando el ensayo web", error);
        }
        UiTrialAssets.release();
        UiTrialState.reset();
    }
}
