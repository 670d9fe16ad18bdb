package es.valtetec.client;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_10799;
import net.minecraft.class_2960;
import net.minecraft.class_332;

/**
 * Fondo raster compartido por las pantallas cliente DiverCraft Client.
 */
@Environment(EnvType.CLIENT)
final class DiverCraftBackground {
    static final int GOLD = 0xFFF0C45F;
    static final int TEXT = 0xFFF5F7FA;
    static final int MUTED = 0xFFC5CFDA;

    private static final class_2960 TEXTURE = class_2960.method_60655(
            "valtetec_client", "textures/gui/title_background.png");
    private static final int TEXTURE_WIDTH = 2460;
    private static final int TEXTURE_HEIGHT = 1440;

    private DiverCraftBackground() {
    }

    /**
     * Dibuja la imagen de fondo recortada para cubrir la pantalla conservando su
     * proporción, con una veladura en degradado encima.
     *
     * @param graphics contexto activo de la pantalla.
     * @param width ancho exacto de la superficie GUI.
     * @param height alto exacto de la superficie GUI.
     */
    static void render(class_332 graphics, int width, int height) {
        if (width <= 0 || height <= 0) {
            return;
        }

        // Scales the texture to cover the screen. The side that overflows is cropped evenly on
        // both ends.
        float screenRatio = width / (float) height;
        float artworkRatio = TEXTURE_WIDTH / (float) TEXTURE_HEIGHT;
        int regionWidth;
        int regionHeight;
        float u;
        float v;
        // The screen is wider than the art, so the full texture width is used and the height is
        // cropped. For example, a 1920x800 screen (ratio 2.4) takes a region 1025 high, starting
        // at v = 207.
        if (screenRatio > artworkRatio) {
            regionWidth = TEXTURE_WIDTH;
            // Math.max(1, …) keeps the region size at least 1, so it can never be zero.
            regionHeight = Math.max(1, Math.round(TEXTURE_WIDTH / screenRatio));
            u = 0.0F;
            // Integer division, so an odd remainder drops its half pixel.
            v = Math.max(0, (TEXTURE_HEIGHT - regionHeight) / 2);
        } else {
            regionWidth = Math.max(1, Math.round(TEXTURE_HEIGHT * screenRatio));
            regionHeight = TEXTURE_HEIGHT;
            u = Math.max(0, (TEXTURE_WIDTH - regionWidth) / 2);
            v = 0.0F;
        }

        graphics.method_25302(class_10799.field_56883, TEXTURE, 0, 0, u, v,
                width, height, regionWidth, regionHeight, TEXTURE_WIDTH, TEXTURE_HEIGHT);
        // A translucent dark gradient over the art, running from 0x25 alpha at the top to 0x68 at
        // the bottom.
        graphics.method_25296(0, 0, width, height, 0x25040910, 0x6803070C);
    }
}
