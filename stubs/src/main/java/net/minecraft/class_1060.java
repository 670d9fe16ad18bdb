// Stand-in for the game's texture manager (class_1060): PNGs read from the mod's assets by id, kept by id; see README.md.
package net.minecraft;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import javax.imageio.ImageIO;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class class_1060 {
    private static final Logger LOGGER = LoggerFactory.getLogger("Textures");
    private final Map<class_2960, BufferedImage> textures = new HashMap<>();
    /** Ids already found missing, so each is logged once. */
    private final Set<class_2960> missing = new HashSet<>();

    /** The texture with this id, loaded from assets/<namespace>/<path> on first use; null when missing. */
    public synchronized BufferedImage method_4619(class_2960 id) {
        BufferedImage image = textures.get(id);
        if (image == null && !missing.contains(id)) {
            image = load(id);
            if (image == null) {
                missing.add(id);
                LOGGER.warn("Missing texture {}", id);
            } else {
                textures.put(id, image);
            }
        }
        return image;
    }

    public synchronized void method_4615(class_2960 id) {
        textures.remove(id);
    }

    private static BufferedImage load(class_2960 id) {
        String resource = "/assets/" + id.method_12836() + "/" + id.method_12832();
        try (InputStream in = class_1060.class.getResourceAsStream(resource)) {
            return in == null ? null : ImageIO.read(in);
        } catch (IOException exception) {
            return null;
        }
    }
}
