/*
 * Holds the trial's shared interface state in static fields: display mode, current view, light or
 * dark theme, and the ash switch. sceneKey joins theme and view into the key the native renderer
 * loads. change is the only method that alters view, theme and ash from an action.
 */
package es.valtetec.client;

public final class UiTrialState {
    public enum Mode {
        NATIVE,
        WEB_FRESH,
        WEB_REUSED
    }

    private static Mode selectedMode = Mode.NATIVE;
    /**
     * Only ever "story", "daily", "completed" or "settings", since reset and change assign nothing
     * else.
     */
    private static String view = "story";
    private static boolean light;
    private static boolean ash = true;

    private UiTrialState() {
    }

    public static Mode mode() {
        return selectedMode;
    }

    public static void rememberMode(Mode mode) {
        selectedMode = mode;
    }

    public static boolean ashEnabled() {
        return ash;
    }

    /**
     * For example, light with view "settings" gives "light-settings".
     */
    public static String sceneKey() {
        return (light ? "light-" : "dark-") + view;
    }

    /**
     * Aplica una acción de interfaz al estado compartido de la prueba.
     * Devuelve si la vista, el tema o la ceniza cambiaron.
     */
    public static boolean change(String action) {
        String previousView = view;
        boolean previousLight = light;
        boolean previousAsh = ash;
        switch (action) {
            case "story", "pending" -> view = "story";
            case "daily" -> {
                light = false;
                view = "daily";
            }
            case "completed" -> {
                light = false;
                view = "completed";
            }
            case "settings" -> view = "settings";
            // Daily and completed force dark when chosen. Toggling the theme from either one
            // returns to story, so dark-daily becomes light-story.
            case "theme" -> {
                light = !light;
                if (!view.equals("story") && !view.equals("settings")) {
                    view = "story";
                }
            }
            case "ash" -> ash = !ash;
            default -> {
                return false;
            }
        }
        // "settings" while already on settings returns false, while "ash" always returns true.
        return !previousView.equals(view) || previousLight != light || previousAsh != ash;
    }

    public static void reset() {
        selectedMode = Mode.NATIVE;
        view = "story";
        light = false;
        ash = true;
    }
}
