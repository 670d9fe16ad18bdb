/*
 * Runs the interface trial in one of three UiTrialState modes and times it through a
 * UiTrialMeasurements session. The setup override (method_25426) starts a fresh session and builds
 * either a UiTrialNativeRenderer or a UiTrialWebLayer. Drawing, ticking and input then go to
 * whichever of the two exists. Keys and clicks become action names that perform sends to the web
 * layer or to UiTrialState.change. Any exception from these paths goes to fail, which invalidates
 * the session and drops the web layer. After that, the screen only shows an error message until it
 * is closed.
 */
package es.valtetec.client;

import java.util.HashSet;
import java.util.Locale;
import java.util.Objects;
import java.util.Set;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_11905;
import net.minecraft.class_11908;
import net.minecraft.class_11909;
import net.minecraft.class_2561;
import net.minecraft.class_332;
import net.minecraft.class_3675;
import net.minecraft.class_437;

import org.lwjgl.glfw.GLFW;

@Environment(EnvType.CLIENT)
public final class UiTrialScreen extends class_437 {
    /**
     * Static so it outlives this instance. F6 replaces the screen with a new one, and that new
     * screen must still know the key has not been released.
     */
    private static final MenuPressLatch MODE_SWITCH_PRESS_LATCH = new MenuPressLatch();

    private final UiTrialState.Mode mode;
    private final long requestedAtNanos;
    /**
     * Codes of action keys that have fired and are still down. A key can fire again only after it
     * leaves this set.
     */
    private final Set<Integer> heldActionKeys = new HashSet<>();

    private UiTrialMeasurements.Session metrics;
    private UiTrialNativeRenderer nativeRenderer;
    private UiTrialWebLayer web;
    private boolean failed;
    private String failureMessage;

    public UiTrialScreen(UiTrialState.Mode mode, long requestedAtNanos) {
        super(class_2561.method_43470("Prueba de interfaz Valtetec"));
        this.mode = Objects.requireNonNull(mode, "mode");
        this.requestedAtNanos = requestedAtNanos;
    }

    /**
     * May run again on the same instance, and the old session is then invalidated as "resize". A
     * rerun closes the previous web layer and session and times the new opening from now. The
     * first run uses the time the screen was requested.
     */
    @Override
    protected void method_25426() {
        super.method_25426();
        long openingRequestedAt = this.metrics == null ? this.requestedAtNanos : System.nanoTime();
        if (this.metrics != null) {
            this.metrics.invalidate("resize");
        }
        this.closeWeb();
        if (this.metrics != null) {
            this.metrics.close();
        }
        this.metrics = UiTrialMeasurements.start(this.mode.name().toLowerCase(Locale.ROOT), openingRequestedAt);
        UiTrialState.rememberMode(this.mode);
        // Clearing the failure gives each rerun a fresh attempt, even if the previous setup
        // failed.
        this.failed = false;
        this.failureMessage = null;
        try {
            // Windows larger than 1920 by 1080 are refused. The message is set before throwing so
            // that fail leaves it in place for the error text.
            if (this.field_22787 != null
                && (this.field_22787.method_22683().method_4489() > 1920 || this.field_22787.method_22683().method_4506() > 1080)) {
                this.failureMessage = "La prueba admite ventanas de hasta 1920 × 1080";
                throw new IllegalStateException(this.failureMessage);
            }
            UiTrialAssets.prepare();
            if (this.mode == UiTrialState.Mode.NATIVE) {
                // Kept across reruns, since the renderer recomputes its placement from the screen
                // size on every call.
                if (this.nativeRenderer == null) {
                    this.nativeRenderer = new UiTrialNativeRenderer();
                }
            } else {
                // Opened anew on each run, because closeWeb above already released the previous
                // layer. The boolean tells the layer whether the mode is WEB_REUSED.
                this.web = UiTrialWebLayer.open(
                    this,
                    this.field_22789,
                    this.field_22790,
                    guiScale(),
                    this.mode == UiTrialState.Mode.WEB_REUSED,
                    this.metrics
                );
                if (this.web == null) {
                    throw new IllegalStateException("Capa web de prueba ausente");
                }
            }
        } catch (RuntimeException | LinkageError error) {
            fail(error);
        }
    }

    @Override
    public void method_25394(class_332 context, int mouseX, int mouseY, float delta) {
        // Fills the whole screen with the theme's background first, using the same "light-" test
        // as the renderer.
        context.method_25294(
            0,
            0,
            this.field_22789,
            this.field_22790,
            UiTrialState.sceneKey().startsWith("light-") ? 0xFFF0_EEEB : 0xFF19_1A1D
        );
        // Decides whether this frame counts as a session frame or suspends frame counting. A
        // failed screen, or a web layer whose render returns false, counts as not drawn.
        boolean drawn = false;
        if (!this.failed) {
            try {
                if (this.mode == UiTrialState.Mode.NATIVE && this.nativeRenderer != null) {
                    this.nativeRenderer.render(context, this.field_22789, this.field_22790);
                    this.metrics.presented();
                    drawn = true;
                } else if (this.web != null) {
                    drawn = this.web.render(context);
                }
            } catch (RuntimeException | LinkageError error) {
                fail(error);
            }
        }
        // Checked again rather than as an else, so a failure raised earlier in this same call
        // already shows its message in this frame.
        if (this.failed) {
            context.method_27534(
                this.field_22793,
                class_2561.method_43470(this.failureMessage == null ? "No se pudo abrir la prueba de interfaz" : this.failureMessage),
                this.field_22789 / 2,
                this.field_22790 / 2 - 10,
                0xFFFF_A5A5
            );
            context.method_27534(
                this.field_22793,
                class_2561.method_43470("Pulsa Esc para cerrar y vuelve a intentarlo"),
                this.field_22789 / 2,
                this.field_22790 / 2 + 8,
                0xFFB7_B0AA
            );
        }
        if (this.metrics != null) {
            if (drawn) {
                this.metrics.frame();
            } else {
                this.metrics.suspendFrames();
            }
        }
    }

    public void method_25420(class_332 context, int mouseX, int mouseY, float delta) {
        // El fondo lo pinta method_25394.
    }

    public boolean method_25421() {
        return false;
    }

    @Override
    public void method_25393() {
        if (this.field_22787 != null) {
            // F6 cycles the display mode. The latch is reset once the key is physically
            // released, so holding it cycles only once.
            if (!class_3675.method_15987(this.field_22787.method_22683(), GLFW.GLFW_KEY_F6)) {
                MODE_SWITCH_PRESS_LATCH.reset();
            }
            // Drops keys that are no longer physically down, so a missed release event cannot
            // block that key's action for good.
            this.heldActionKeys.removeIf(key -> !class_3675.method_15987(this.field_22787.method_22683(), key));
        }
        if (!this.failed && this.web != null) {
            try {
                this.web.tick();
            } catch (RuntimeException | LinkageError error) {
                fail(error);
            }
        }
        super.method_25393();
    }

    /**
     * Every key is consumed. The trial and menu bindings are tested before Escape, F6 and the
     * letters, so a binding on one of those keys never also triggers their action.
     */
    @Override
    public boolean method_25404(class_11908 input) {
        if (UiTrialCommands.matchesTrialKey(input)) {
            if (UiTrialCommands.acceptTrialKeyPressInsideScreen()) {
                this.method_25419();
            }
            return true;
        }
        if (ValtetecClient.matchesMenuKey(input)) {
            if (ValtetecClient.acceptMenuBindingPressInsideScreen()) {
                this.method_25419();
            }
            return true;
        }
        if (input.comp_4795() == GLFW.GLFW_KEY_ESCAPE) {
            this.method_25419();
            return true;
        }
        if (input.comp_4795() == GLFW.GLFW_KEY_F6) {
            if (MODE_SWITCH_PRESS_LATCH.update(true, true) && this.field_22787 != null) {
                UiTrialState.Mode[] modes = UiTrialState.Mode.values();
                // Cycles NATIVE, WEB_FRESH, WEB_REUSED and back to NATIVE, opening a new screen
                // timed from now.
                UiTrialState.Mode next = modes[(this.mode.ordinal() + 1) % modes.length];
                UiTrialState.rememberMode(next);
                this.field_22787.method_1507(new UiTrialScreen(next, System.nanoTime()));
            }
            return true;
        }
        String action = switch (input.comp_4795()) {
            case GLFW.GLFW_KEY_H -> "story";
            case GLFW.GLFW_KEY_D -> "daily";
            case GLFW.GLFW_KEY_C -> "completed";
            case GLFW.GLFW_KEY_T -> "theme";
            default -> null;
        };
        // add returns false for a key already held, so a held or repeating key performs its action
        // once until it is released.
        if (action != null && this.heldActionKeys.add(input.comp_4795())) {
            this.perform(action);
        }
        return true;
    }

    @Override
    public boolean method_16803(class_11908 input) {
        this.heldActionKeys.remove(input.comp_4795());
        if (input.comp_4795() == GLFW.GLFW_KEY_F6) {
            MODE_SWITCH_PRESS_LATCH.reset();
        }
        return true;
    }

    @Override
    public boolean method_25400(class_11905 input) {
        return true;
    }

    /**
     * The bindings are checked even on a failed screen so it can still be closed. Other clicks on
     * a failed screen are swallowed.
     */
    @Override
    public boolean method_25402(class_11909 input, boolean doubled) {
        if (UiTrialCommands.matchesTrialKey(input)) {
            if (UiTrialCommands.acceptTrialKeyPressInsideScreen()) {
                this.method_25419();
            }
            return true;
        }
        if (ValtetecClient.matchesMenuMouse(input)) {
            if (ValtetecClient.acceptMenuBindingPressInsideScreen()) {
                this.method_25419();
            }
            return true;
        }
        if (this.failed) {
            return true;
        }
        try {
            if (this.web != null) {
                // The web layer receives every button. The native renderer receives only button 0,
                // hit-tested with the same screen size used for drawing.
                this.web.mouseClicked(input.comp_4798(), input.comp_4799(), input.method_74245());
            } else if (input.method_74245() == 0 && this.nativeRenderer != null) {
                String action = this.nativeRenderer.actionAt(input.comp_4798(), input.comp_4799(), this.field_22789, this.field_22790);
                if (action != null) {
                    this.perform(action);
                }
            }
        } catch (RuntimeException | LinkageError error) {
            fail(error);
        }
        return true;
    }

    @Override
    public boolean method_25406(class_11909 input) {
        if (!this.failed && this.web != null) {
            try {
                this.web.mouseReleased(input.comp_4798(), input.comp_4799(), input.method_74245());
            } catch (RuntimeException | LinkageError error) {
                fail(error);
            }
        }
        return true;
    }

    @Override
    public void method_16014(double mouseX, double mouseY) {
        if (!this.failed && this.web != null) {
            try {
                this.web.mouseMoved(mouseX, mouseY);
            } catch (RuntimeException | LinkageError error) {
                fail(error);
            }
        }
    }

    @Override
    public boolean method_25403(class_11909 input, double deltaX, double deltaY) {
        // A drag is forwarded as a plain move, so the web layer sees no separate drag event.
        this.method_16014(input.comp_4798(), input.comp_4799());
        return true;
    }

    @Override
    public boolean method_25401(double mouseX, double mouseY, double amountX, double amountY) {
        if (!this.failed && this.web != null) {
            try {
                this.web.mouseScrolled(mouseX, mouseY, amountX, amountY);
            } catch (RuntimeException | LinkageError error) {
                fail(error);
            }
        }
        return true;
    }

    /**
     * The web layer applies actions itself. In native mode the session must accept the action
     * first, and the action is recorded only when change reports a real change. Because of &&, a
     * refused action leaves the state untouched.
     */
    private void perform(String action) {
        if (this.failed) {
            return;
        }
        try {
            if (this.web != null) {
                this.web.action(action);
            } else if (this.metrics.canAcceptAction() && UiTrialState.change(action)) {
                this.metrics.action(action);
            }
        } catch (RuntimeException | LinkageError error) {
            fail(error);
        }
    }

    /**
     * Falls back to 1.0 when there is no client instance.
     */
    private double guiScale() {
        return this.field_22787 == null ? 1.0 : this.field_22787.method_22683().method_4495();
    }

    /**
     * Logs only the first failure, but every call re-invalidates the session. The web layer is
     * discarded before closeWeb closes it.
     */
    private void fail(Throwable error) {
        if (!this.failed) {
            ValtetecClient.LOGGER.warn("La prueba de interfaz {} no pudo continuar", this.mode, error);
        }
        this.failed = true;
        if (this.metrics != null) {
            this.metrics.invalidate("renderer_error");
        }
        if (this.web != null) {
            try {
                this.web.discard();
            } catch (RuntimeException | LinkageError closeError) {
                ValtetecClient.LOGGER.warn("Error descartando la prueba web fallida", closeError);
            }
        }
        this.closeWeb();
    }

    private void closeWeb() {
        // The field is cleared before close, so a throw from close or a nested call never closes
        // the same layer twice.
        UiTrialWebLayer closing = this.web;
        this.web = null;
        if (closing != null) {
            try {
                closing.close();
            } catch (RuntimeException | LinkageError error) {
                ValtetecClient.LOGGER.warn("No se pudo cerrar la capa web de prueba", error);
            }
        }
    }

    /**
     * With metrics nulled, a later setup on this instance times its opening from the original
     * request time.
     */
    @Override
    public void method_25432() {
        this.closeWeb();
        this.nativeRenderer = null;
        this.heldActionKeys.clear();
        if (this.metrics != null) {
            this.metrics.close();
            this.metrics = null;
        }
        super.method_25432();
    }
}
