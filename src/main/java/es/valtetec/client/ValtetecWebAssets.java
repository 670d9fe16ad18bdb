package es.valtetec.client;

import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.fabricmc.loader.api.FabricLoader;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Extrae los archivos web estáticos (HTML/CSS/JS, fuentes e imágenes) del mod
 * al directorio local `<game_dir>/.valtetec/web/`.
 */
@Environment(EnvType.CLIENT)
public final class ValtetecWebAssets {
    private static final Logger LOGGER = LoggerFactory.getLogger("valtetec_web_assets");
    private static final String[] ASSET_FILES = {
            "index.html",
            "styles.css",
            "app.js",
            "porter.html",
            "porter.css",
            "porter.js",
            "fonts/libre_baskerville.ttf",
            "images/quest_story.jpg",
            "images/quest_daily.jpg",
            "images/quest_event.jpg",
            "images/quest_dungeon.jpg"
    };

    /**
     * Holds the URL after a successful extraction. It is never set on failure, so every failed
     * call tries the extraction again.
     */
    private static String cachedWebUrl = null;

    private ValtetecWebAssets() {
    }

    /**
     * Retorna la URL file:// apuntando al index.html local.
     * En la primera llamada extrae los archivos; si falla, devuelve about:blank.
     */
    public static synchronized String getWebMenuUrl() {
        // Files are extracted only once per cache lifetime. Calls after that return the stored URL
        // without touching the disk.
        if (cachedWebUrl != null) {
            return cachedWebUrl;
        }

        try {
            Path gameDir = FabricLoader.getInstance().getGameDir();
            Path webDir = gameDir.resolve(".valtetec").resolve("web");

            // Crear el directorio base
            Files.createDirectories(webDir);

            // Extraer cada archivo, sobrescribiendo siempre la copia existente.
            for (String file : ASSET_FILES) {
                String resourcePath = "/assets/valtetec_client/web/" + file;
                Path targetPath = webDir.resolve(file);
                // Nested assets such as fonts/ and images/ need their own subdirectories created
                // before copying.
                if (targetPath.getParent() != null) {
                    Files.createDirectories(targetPath.getParent());
                }

                try (InputStream in = ValtetecWebAssets.class.getResourceAsStream(resourcePath)) {
                    // A missing resource is logged and skipped, not treated as fatal. The URL is
                    // still returned even if index.html itself was missing.
                    if (in != null) {
                        Files.copy(in, targetPath, StandardCopyOption.REPLACE_EXISTING);
                    } else {
                        LOGGER.warn("No se encontró el recurso {}", resourcePath);
                    }
                }
            }

            Path indexPath = webDir.resolve("index.html");
            cachedWebUrl = indexPath.toUri().toString();
            LOGGER.info("Menú web de Valtetec preparado en: {}", cachedWebUrl);
            return cachedWebUrl;
        } catch (IOException e) {
            LOGGER.error("Error al preparar los archivos web locales de Valtetec", e);
            return "about:blank";
        }
    }

    /**
     * Retorna la URL local de porter.html, junto al index.html extraído.
     *
     * @return URL file:// de porter.html, o about:blank si la extracción falló.
     */
    public static synchronized String getPorterUrl() {
        String indexUrl = getWebMenuUrl();
        // The sentinel is passed through unchanged, because about:blank cannot be turned into a
        // file path.
        if ("about:blank".equals(indexUrl)) {
            return indexUrl;
        }
        Path indexPath = Path.of(URI.create(indexUrl));
        return indexPath.resolveSibling("porter.html").toUri().toString();
    }

    /**
     * Fuerza la re-extracción en la siguiente llamada.
     */
    public static synchronized void clearCache() {
        cachedWebUrl = null;
    }
}
