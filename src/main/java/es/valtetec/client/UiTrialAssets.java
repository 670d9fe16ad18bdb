/*
 * Loads the trial scenes JSON from the classpath once and collects every layer texture id it
 * names, refusing any id outside the layers folder. `webUrl` copies the HTML page and those
 * textures into a directory under `field_1697` and caches the page's file URI. `prewarmNative`
 * passes each id to `method_4619`. `release` passes each id to `method_4615` and clears every
 * cache, so the next call loads everything again.
 */
package es.valtetec.client;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_2960;
import net.minecraft.class_310;

@Environment(EnvType.CLIENT)
final class UiTrialAssets {
	private static final String ROOT = "/assets/valtetec_client/ui_trial/";
	private static JsonObject scenes;
	private static String webUrl;
	private static final Set<class_2960> textures = new LinkedHashSet<>();

	private UiTrialAssets() {
	}

	/**
	 * Does nothing once `scenes` is set. On any failure the partly filled texture set is cleared
	 * and `scenes` stays null, so the next call starts over.
	 */
	static void prepare() {
		if (scenes != null) {
			return;
		}
		try (InputStream in = UiTrialAssets.class.getResourceAsStream(ROOT + "scenes.json")) {
			if (in == null) {
				throw new IllegalStateException("Faltan las escenas de la prueba.");
			}
			JsonObject parsed = JsonParser.parseString(new String(in.readAllBytes(), StandardCharsets.UTF_8)).getAsJsonObject();
			for (Map.Entry<String, JsonElement> entry : parsed.getAsJsonObject("scenes").entrySet()) {
				for (JsonElement element : entry.getValue().getAsJsonObject().getAsJsonArray("layers")) {
					if (!element.getAsJsonObject().has("texture")) continue;
					String texture = element.getAsJsonObject().get("texture").getAsString();
					// One id that is outside the prefix, or that contains "..", fails the whole
					// `prepare`.
					if (!texture.startsWith("valtetec_client:ui_trial/layers/") || texture.contains("..")) {
						throw new IllegalStateException("Recurso de prueba fuera de su carpeta.");
					}
					textures.add(class_2960.method_60654(texture));
				}
			}
			scenes = parsed;
		} catch (Exception error) {
			textures.clear();
			throw new IllegalStateException("No se pudo preparar la prueba visual.", error);
		}
	}

	static JsonObject scene(String key) {
		prepare();
		// An unknown key throws instead of returning null.
		JsonElement scene = scenes.getAsJsonObject("scenes").get(key);
		if (scene == null) {
			throw new IllegalArgumentException("Escena de prueba desconocida: " + key);
		}
		return scene.getAsJsonObject();
	}

	static void prewarmNative() {
		prepare();
		for (class_2960 id : textures) {
			class_310.method_1551().method_1531().method_4619(id);
		}
	}

	static String webUrl() {
		if (webUrl != null) {
			return webUrl;
		}
		prepare();
		try {
			Path root = class_310.method_1551().field_1697.toPath().resolve(".valtetec/ui-trial/web");
			Files.createDirectories(root.resolve("layers"));
			copy("trial.html", root.resolve("trial.html"));
			for (class_2960 id : textures) {
				// Removes the leading "ui_trial/" from `method_12832()`, so
				// "ui_trial/layers/a.png" is read from `ROOT` + "layers/a.png" and written to
				// "web/layers/a.png".
				String relative = id.method_12832().substring("ui_trial/".length());
				copy(relative, root.resolve(relative));
			}
			// Cached, so later calls skip copying until `release`.
			webUrl = root.resolve("trial.html").toUri().toString();
			return webUrl;
		} catch (Exception error) {
			throw new IllegalStateException("No se pudieron extraer los recursos de la prueba.", error);
		}
	}

	static String prewarmUrl() {
		return webUrl() + "?warm=1";
	}

	private static void copy(String resource, Path destination) throws Exception {
		try (InputStream in = UiTrialAssets.class.getResourceAsStream(ROOT + resource)) {
			if (in == null) {
				throw new IllegalStateException("Falta el recurso " + resource);
			}
			// Overwrites files left by an earlier run.
			Files.copy(in, destination, StandardCopyOption.REPLACE_EXISTING);
		}
	}

	static void release() {
		for (class_2960 id : textures) {
			class_310.method_1551().method_1531().method_4615(id);
		}
		textures.clear();
		scenes = null;
		webUrl = null;
	}
}
