/*
 * Draws a fixed 1100 by 790 design-space scene, loaded from JSON scene data, centred and uniformly
 * scaled on any screen, and maps mouse clicks back to action names. fit computes the scale and
 * offset for a screen size. Both render and actionAt call it, so drawing and hit testing always
 * agree on where the scene sits. Scenes are parsed and validated once per key by readScene and
 * then cached. The scene key and the ash switch are read from UiTrialState on every call. Each
 * layer is either a texture or a solid-colour rectangle, and the ash particles are painted over
 * all of them.
 */
package es.valtetec.client;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_10799;
import net.minecraft.class_2960;
import net.minecraft.class_332;

@Environment(EnvType.CLIENT)
public final class UiTrialNativeRenderer {
    /**
     * Design-space size. Every layer, hotspot and ash coordinate is in these units, and fit scales
     * them to the screen.
     */
    public static final int WIDTH = 1100;
    public static final int HEIGHT = 790;

    /**
     * readScene rejects any hotspot action not listed here, so actionAt can only ever return one
     * of these names or null.
     */
    private static final Set<String> ACTIONS = Set.of("story", "daily", "completed", "pending", "settings", "theme", "ash");

    /**
     * Parsed scenes keyed like "dark-story", filled lazily by scene and never cleared while this
     * renderer lives.
     */
    private final Map<String, Scene> scenes = new HashMap<>();

    /**
     * Loading the current scene here makes a missing or malformed scene throw while the renderer
     * is built, rather than on the first frame.
     */
    public UiTrialNativeRenderer() {
        this.scene(UiTrialState.sceneKey());
    }

    public static Viewport fit(int screenWidth, int screenHeight) {
        // Takes the smaller axis ratio so the whole scene fits, then centres it. A 2200 by 790
        // screen gives min(2.0, 1.0) = 1.0, so a 1100 by 790 box sits at left 550, top 0.
        // Math.max(1, ...) keeps a zero-sized screen from producing a zero scale.
        double scale = Math.min(Math.max(1, screenWidth) / (double) WIDTH, Math.max(1, screenHeight) / (double) HEIGHT);
        double width = WIDTH * scale;
        double height = HEIGHT * scale;
        return new Viewport(
            (screenWidth - width) / 2.0,
            (screenHeight - height) / 2.0,
            scale,
            width,
            height
        );
    }

    /**
     * The scene key is re-read every frame, so a UiTrialState change shows on the next frame
     * without notifying the renderer.
     */
    public void render(class_332 context, int screenWidth, int screenHeight) {
        String sceneKey = UiTrialState.sceneKey();
        Scene scene = this.scene(sceneKey);
        Viewport viewport = fit(screenWidth, screenHeight);
        // The rectangle is the viewport rounded outward (floor at top-left, ceil at bottom-right)
        // so fractional edges stay covered. method_44380 in the finally block undoes it.
        context.method_44379(
            (int) Math.floor(viewport.left()),
            (int) Math.floor(viewport.top()),
            (int) Math.ceil(viewport.left() + viewport.width()),
            (int) Math.ceil(viewport.top() + viewport.height())
        );
        // Translating and then scaling places design point (x, y) at (left + x*scale, top +
        // y*scale), which is the inverse of Viewport.x and Viewport.y.
        context.method_51448().pushMatrix();
        try {
            context.method_51448().translate((float) viewport.left(), (float) viewport.top());
            context.method_51448().scale((float) viewport.scale(), (float) viewport.scale());
            boolean ashVisible = UiTrialState.ashEnabled();
            // Layers are painted in list order, so later layers cover earlier ones.
            for (Layer layer : scene.layers()) {
                renderLayer(context, layer, ashVisible);
            }
            // Scenes whose key starts with "light-" get dark particles, and all others get light
            // ones.
            if (ashVisible) {
                renderAsh(context, sceneKey.startsWith("light-"));
            }
        } finally {
            context.method_51448().popMatrix();
            context.method_44380();
        }
    }

    public String actionAt(double mouseX, double mouseY, int screenWidth, int screenHeight) {
        Viewport viewport = fit(screenWidth, screenHeight);
        if (!viewport.contains(mouseX, mouseY)) {
            return null;
        }
        double x = viewport.x(mouseX);
        double y = viewport.y(mouseY);
        List<Hotspot> hotspots = this.scene(UiTrialState.sceneKey()).hotspots();
        // Walks from the last hotspot backwards, so where hotspots overlap the later-listed one
        // wins, matching the paint order. Edges are half-open, so a point exactly on the right or
        // bottom edge misses.
        for (int index = hotspots.size() - 1; index >= 0; index--) {
            Hotspot hotspot = hotspots.get(index);
            if (x >= hotspot.x() && y >= hotspot.y() && x < hotspot.x() + hotspot.width() && y < hotspot.y() + hotspot.height()) {
                return hotspot.action();
            }
        }
        return null;
    }

    private static void renderLayer(class_332 context, Layer layer, boolean ashVisible) {
        // With ash off, ashTrack layers drop to 40 percent, so opacity 0.5 becomes 0.2. A layer at
        // zero opacity is skipped entirely.
        double effectiveOpacity = layer.opacity() * (!ashVisible && layer.ashTrack() ? 0.4 : 1.0);
        if (effectiveOpacity <= 0.0) {
            return;
        }
        context.method_51448().pushMatrix();
        try {
            // With ash off, ashKnob layers shift 16 units left.
            double x = layer.x() - (!ashVisible && layer.ashKnob() ? 16.0 : 0.0);
            context.method_51448().translate((float) x, (float) layer.y());
            if (layer.texture() != null) {
                // The texture is drawn at its own pixel size and this scale stretches it to the
                // layer size. A 64 by 32 texture on a 128 by 32 layer is scaled by 2 by 1.
                context.method_51448().scale((float) (layer.width() / layer.textureWidth()), (float) (layer.height() / layer.textureHeight()));
                // Opacity becomes the alpha byte of an all-white tint. For example, 0.5 gives
                // round(127.5) = 128, which yields 0x80FFFFFF.
                int alpha = (int) Math.round(effectiveOpacity * 255.0);
                context.method_25293(
                    class_10799.field_56883,
                    layer.texture(),
                    0,
                    0,
                    0.0F,
                    0.0F,
                    layer.textureWidth(),
                    layer.textureHeight(),
                    layer.textureWidth(),
                    layer.textureHeight(),
                    layer.textureWidth(),
                    layer.textureHeight(),
                    (alpha << 24) | 0x00FFFFFF
                );
            } else {
                // Stretches the unit rectangle 0,0 to 1,1 drawn below to the full layer size.
                context.method_51448().scale((float) layer.width(), (float) layer.height());
                // The colour's own alpha is multiplied by opacity and its RGB is kept. 0x80FF0000
                // at opacity 0.5 is drawn as 0x40FF0000.
                int alpha = (int) Math.round(((layer.color() >>> 24) & 0xFF) * effectiveOpacity);
                context.method_25294(0, 0, 1, 1, (alpha << 24) | (layer.color() & 0x00FFFFFF));
            }
        } finally {
            context.method_51448().popMatrix();
        }
    }

    /**
     * Draws 20 small rising rectangles from the wall clock alone, so nothing is kept between
     * frames.
     */
    private static void renderAsh(class_332 context, boolean lightTheme) {
        double time = System.currentTimeMillis() / 1000.0;
        int baseColor = lightTheme ? 0x5B554E : 0xE0D7CD;
        for (int index = 0; index < 20; index++) {
            // Each particle rises once every 22 seconds. The per-index offset staggers their
            // phases, and positiveModulo keeps progress in [0, 1).
            double progress = positiveModulo(time / 22.0 + index * 0.61803398875, 1.0);
            // Sways sideways by up to 18 units and wraps into [0, WIDTH).
            double x = positiveModulo(index * 137.53 + Math.sin(time * 0.11 + index * 1.73) * 18.0, WIDTH);
            // Progress 0 puts the particle at the bottom (y = 790), and progress 0.5 puts it at y
            // = 395.
            double y = HEIGHT * (1.0 - progress);
            // Index modulo 3 cycles widths 1.0, 1.35 and 1.7. Height is 0.65 of the width.
            double size = 1.0 + (index % 3) * 0.35;
            // Alpha is 0 at both ends of the rise and peaks at progress 0.5 with round(0.12 * 255)
            // = 31.
            int alpha = (int) Math.round(0.12 * 255.0 * Math.sin(progress * Math.PI));
            context.method_51448().pushMatrix();
            try {
                context.method_51448().translate((float) x, (float) y);
                context.method_51448().scale((float) size, (float) (size * 0.65));
                context.method_25294(0, 0, 1, 1, (alpha << 24) | baseColor);
            } finally {
                context.method_51448().popMatrix();
            }
        }
    }

    /**
     * If readScene throws, computeIfAbsent stores nothing and rethrows, so the next call for that
     * key parses again.
     */
    private Scene scene(String key) {
        return this.scenes.computeIfAbsent(key, UiTrialNativeRenderer::readScene);
    }

    /**
     * Throws IllegalArgumentException at the first broken rule, so any cached Scene has passed
     * every check below.
     */
    private static Scene readScene(String key) {
        JsonObject object = UiTrialAssets.scene(key);
        if (object == null) {
            throw new IllegalArgumentException("Escena de prueba ausente: " + key);
        }
        JsonArray layersArray = object.getAsJsonArray("layers");
        JsonArray hotspotsArray = object.getAsJsonArray("hotspots");
        // The caps of 2048 layers and 128 hotspots bound the work done on every frame and every
        // click.
        if (layersArray == null || hotspotsArray == null || layersArray.size() > 2048 || hotspotsArray.size() > 128) {
            throw new IllegalArgumentException("Escena de prueba incompleta: " + key);
        }
        List<Layer> layers = new ArrayList<>(layersArray.size());
        for (JsonElement element : layersArray) {
            JsonObject layer = element.getAsJsonObject();
            double x = number(layer, "x");
            double y = number(layer, "y");
            double width = positive(layer, "width");
            double height = positive(layer, "height");
            // Opacity is optional and defaults to fully opaque. An explicit value must lie in [0,
            // 1].
            double opacity = layer.has("opacity") ? number(layer, "opacity") : 1.0;
            if (opacity < 0.0 || opacity > 1.0) {
                throw new IllegalArgumentException("Opacidad de capa inválida");
            }
            class_2960 texture = null;
            int textureWidth = 1;
            int textureHeight = 1;
            int color = 0;
            // A "texture" key wins. "color" is read only when no texture is given, and it is then
            // required.
            if (layer.has("texture")) {
                texture = class_2960.method_60654(layer.get("texture").getAsString());
                // Textures must live under valtetec_client:ui_trial/layers/.
                if (!"valtetec_client".equals(texture.method_12836()) || !texture.method_12832().startsWith("ui_trial/layers/")) {
                    throw new IllegalArgumentException("Recurso ajeno a la prueba de interfaz");
                }
                textureWidth = textureSize(layer, "textureWidth");
                textureHeight = textureSize(layer, "textureHeight");
            } else {
                color = readColor(layer.get("color"));
            }
            // A missing ashTrack or ashKnob flag counts as false.
            layers.add(new Layer(
                x,
                y,
                width,
                height,
                texture,
                textureWidth,
                textureHeight,
                opacity,
                color,
                layer.has("ashTrack") && layer.get("ashTrack").getAsBoolean(),
                layer.has("ashKnob") && layer.get("ashKnob").getAsBoolean()
            ));
        }
        List<Hotspot> hotspots = new ArrayList<>(hotspotsArray.size());
        for (JsonElement element : hotspotsArray) {
            JsonObject hotspot = element.getAsJsonObject();
            String action = hotspot.get("action").getAsString();
            if (!ACTIONS.contains(action)) {
                throw new IllegalArgumentException("Acción ajena a la prueba de interfaz");
            }
            hotspots.add(new Hotspot(
                number(hotspot, "x"),
                number(hotspot, "y"),
                positive(hotspot, "width"),
                positive(hotspot, "height"),
                action
            ));
        }
        // List.copyOf gives unmodifiable lists, so a cached Scene cannot be altered through them.
        return new Scene(List.copyOf(layers), List.copyOf(hotspots));
    }

    /**
     * A missing key, a non-finite value or a magnitude above 16384 units rejects the whole scene.
     */
    private static double number(JsonObject object, String key) {
        double value = object.get(key).getAsDouble();
        if (!Double.isFinite(value) || Math.abs(value) > 16_384.0) {
            throw new IllegalArgumentException("Geometría de prueba inválida: " + key);
        }
        return value;
    }

    private static double positive(JsonObject object, String key) {
        double value = number(object, key);
        if (value <= 0.0) {
            throw new IllegalArgumentException("Tamaño de prueba inválido: " + key);
        }
        return value;
    }

    /**
     * Must be a positive whole number. 64.0 becomes 64, and 64.5 is rejected.
     */
    private static int textureSize(JsonObject object, String key) {
        double value = positive(object, key);
        if (value != Math.rint(value)) {
            throw new IllegalArgumentException("Tamaño de textura inválido: " + key);
        }
        return (int) value;
    }

    private static int readColor(JsonElement element) {
        if (element == null) {
            throw new IllegalArgumentException("Capa sin textura ni color");
        }
        if (element.getAsJsonPrimitive().isNumber()) {
            // A number is taken as packed ARGB as is. A value below 0x01000000, such as 0xFF0000,
            // therefore has alpha 0 and draws nothing.
            return element.getAsInt();
        }
        String value = element.getAsString();
        if (value.matches("#[0-9A-Fa-f]{6}")) {
            // Six hex digits get full alpha, so "#FF0000" becomes 0xFFFF0000.
            return 0xFF000000 | Integer.parseInt(value.substring(1), 16);
        }
        if (value.matches("#[0-9A-Fa-f]{8}")) {
            // Parsed as a long because values with the top bit set, like "#80FF0000", overflow
            // Integer.parseInt. The cast keeps the same 32 bits.
            return (int) Long.parseLong(value.substring(1), 16);
        }
        throw new IllegalArgumentException("Color de capa inválido");
    }

    /**
     * Java's % keeps the dividend's sign. Adding the modulus and reducing again maps -0.3 mod 1 to
     * 0.7.
     */
    private static double positiveModulo(double value, double modulus) {
        return ((value % modulus) + modulus) % modulus;
    }

    /**
     * The scene's screen placement. x and y convert screen coordinates back into design units.
     */
    @Environment(EnvType.CLIENT)
    public record Viewport(double left, double top, double scale, double width, double height) {
        public double x(double screenX) {
            return (screenX - this.left) / this.scale;
        }

        public double y(double screenY) {
            return (screenY - this.top) / this.scale;
        }

        public boolean contains(double screenX, double screenY) {
            return screenX >= this.left
                && screenY >= this.top
                && screenX < this.left + this.width
                && screenY < this.top + this.height;
        }
    }

    /**
     * One rectangle in design units. texture is null for a solid-colour layer.
     */
    @Environment(EnvType.CLIENT)
    private record Layer(
        double x,
        double y,
        double width,
        double height,
        class_2960 texture,
        int textureWidth,
        int textureHeight,
        double opacity,
        int color,
        boolean ashTrack,
        boolean ashKnob
    ) {
    }

    @Environment(EnvType.CLIENT)
    private record Hotspot(double x, double y, double width, double height, String action) {
    }

    @Environment(EnvType.CLIENT)
    private record Scene(List<Layer> layers, List<Hotspot> hotspots) {
    }
}
