// Stand-in for the game's texture manager (class_1060): PNGs read from the mod's assets by id, kept by id; see README.md.
package net.minecraft;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

import javax.imageio.ImageIO;

public final class class_1060 {
    private final Map<class_2960, BufferedImage> textures = new HashMap<>();

    /** The texture with this id, loaded from assets/<namespace>/<path> on first use; null when missing (not drawn). */
    public BufferedImage method_4619(class_2960 id) {
        return textures.computeIfAbsent(id, class_1060::load);
    }

    public void method_4615(class_2960 id) {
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
