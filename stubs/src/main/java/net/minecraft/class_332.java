// Stand-in for the game's GUI drawing context (class_332): paints into a BufferedImage with Java2D; see README.md.
package net.minecraft;

import java.awt.AlphaComposite;
import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Composite;
import java.awt.Font;
import java.awt.GradientPaint;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.geom.AffineTransform;
import java.awt.geom.Ellipse2D;
import java.awt.geom.RoundRectangle2D;
import java.awt.image.BufferedImage;
import java.awt.image.RescaleOp;
import java.util.ArrayDeque;
import java.util.Deque;

import org.joml.Matrix3x2f;
import org.joml.Matrix3x2fStack;
import org.joml.Quaternionf;
import org.joml.Vector3f;

import com.cinemamod.mcef.MCEF;
import com.cinemamod.mcef.MCEFBrowser;

public class class_332 {
    private static final Font ITEM_LABEL = new Font(Font.SANS_SERIF, Font.BOLD, 6);
    private final Graphics2D g;
    private final int guiScale;
    private final int width;
    private final int height;
    private final Matrix3x2fStack matrices = new Matrix3x2fStack(16);
    /** Scissor rectangles in image pixels, innermost (already intersected with its parents) first. */
    private final Deque<Rectangle> scissors = new ArrayDeque<>();

    /** Draws into image; GUI coordinates are multiplied by guiScale (width and height answer in GUI units). */
    public class_332(BufferedImage image, int guiScale) {
        this.guiScale = guiScale;
        this.width = (image.getWidth() + guiScale - 1) / guiScale;
        this.height = (image.getHeight() + guiScale - 1) / guiScale;
        this.g = image.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
        g.setRenderingHint(RenderingHints.KEY_FRACTIONALMETRICS, RenderingHints.VALUE_FRACTIONALMETRICS_ON);
        g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
    }

    public int method_51421() {
        return width;
    }

    public int method_51443() {
        return height;
    }

    public Matrix3x2fStack method_51448() {
        return matrices;
    }

    /** Starts a new layer so what follows draws above everything before it (drawing is immediate here). */
    public void method_71048() {
    }

    /** Pushes a scissor (GUI coordinates under the current transform), intersected with the enclosing one. */
    public void method_44379(int x1, int y1, int x2, int y2) {
        Rectangle area = transform().createTransformedShape(new Rectangle(x1, y1, x2 - x1, y2 - y1)).getBounds();
        Rectangle outer = scissors.peek();
        scissors.push(outer == null ? area : area.intersection(outer));
    }

    public void method_44380() {
        // Popping with no scissor pushed does nothing in this stub, unlike the game, which throws
        // an IllegalStateException on scissor stack underflow.
        scissors.poll();
    }

    public void method_25294(int x1, int y1, int x2, int y2, int color) {
        if (alpha(color) == 0) return;
        prepare().setColor(new Color(color, true));
        g.fillRect(Math.min(x1, x2), Math.min(y1, y2), Math.abs(x2 - x1), Math.abs(y2 - y1));
    }

    /** Vertical gradient from colorTop to colorBottom. */
    public void method_25296(int x1, int y1, int x2, int y2, int colorTop, int colorBottom) {
        if (x1 == x2 || y1 == y2) return;
        prepare().setPaint(new GradientPaint(0, y1, new Color(colorTop, true), 0, y2, new Color(colorBottom, true)));
        g.fillRect(Math.min(x1, x2), Math.min(y1, y2), Math.abs(x2 - x1), Math.abs(y2 - y1));
    }

    /** One-pixel border inside the rectangle at (x, y) of the given size. */
    public void method_73198(int x, int y, int width, int height, int color) {
        method_25294(x, y, x + width, y + 1, color);
        method_25294(x, y + height - 1, x + width, y + height, color);
        method_25294(x, y + 1, x + 1, y + height - 1, color);
        method_25294(x + width - 1, y + 1, x + width, y + height - 1, color);
    }

    public void method_51433(class_327 font, String text, int x, int y, int color, boolean shadow) {
        drawText(text, null, x, y, color, shadow);
    }

    public void method_51439(class_327 font, class_2561 text, int x, int y, int color, boolean shadow) {
        drawText(text.getString(), text.style(), x, y, color, shadow);
    }

    public void method_51430(class_327 font, class_5481 text, int x, int y, int color, boolean shadow) {
        drawText(text.text(), text.style(), x, y, color, shadow);
    }

    /** Text centred on centerX, with shadow. */
    public void method_27534(class_327 font, class_2561 text, int centerX, int y, int color) {
        method_51439(font, text, centerX - font.method_27525(text) / 2, y, color, true);
    }

    public void method_25300(class_327 font, String text, int centerX, int y, int color) {
        method_51433(font, text, centerX - font.method_1727(text) / 2, y, color, true);
    }

    /** Draws the whole texture (u, v, width, height of a textureWidth x textureHeight image) at x, y. */
    public void method_25290(class_10799 pipeline, class_2960 texture, int x, int y, float u, float v,
                             int width, int height, int textureWidth, int textureHeight) {
        method_25302(pipeline, texture, x, y, u, v, width, height, width, height, textureWidth, textureHeight);
    }

    /** Draws the region (u, v, regionWidth, regionHeight) stretched to width x height at x, y. */
    public void method_25302(class_10799 pipeline, class_2960 texture, int x, int y, float u, float v,
                             int width, int height, int regionWidth, int regionHeight,
                             int textureWidth, int textureHeight) {
        method_25293(pipeline, texture, x, y, u, v, width, height, regionWidth, regionHeight,
                textureWidth, textureHeight, 0xFFFFFFFF);
    }

    /**
     * Same, tinted by color (its alpha multiplies the texture's). The region is taken in proportion
     * to textureWidth x textureHeight, so an image of another size (a placeholder) still maps.
     */
    public void method_25293(class_10799 pipeline, class_2960 texture, int x, int y, float u, float v,
                             int width, int height, int regionWidth, int regionHeight,
                             int textureWidth, int textureHeight, int color) {
        BufferedImage image = image(texture);
        if (image == null || alpha(color) == 0) return;
        double sx = image.getWidth() / (double) textureWidth;
        double sy = image.getHeight() / (double) textureHeight;
        int u1 = (int) Math.round(u * sx);
        int v1 = (int) Math.round(v * sy);
        int u2 = (int) Math.round((u + regionWidth) * sx);
        int v2 = (int) Math.round((v + regionHeight) * sy);
        if ((color & 0xFFFFFF) != 0xFFFFFF) {
            float[] scales = {((color >> 16) & 0xFF) / 255f, ((color >> 8) & 0xFF) / 255f, (color & 0xFF) / 255f, 1f};
            BufferedImage argb = new BufferedImage(image.getWidth(), image.getHeight(), BufferedImage.TYPE_INT_ARGB);
            argb.createGraphics().drawImage(image, 0, 0, null);
            image = new RescaleOp(scales, new float[4], null).filter(argb, null);
        }
        prepare();
        Composite previous = g.getComposite();
        if (alpha(color) != 255) {
            g.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, alpha(color) / 255f));
        }
        g.drawImage(image, x, y, x + width, y + height, u1, v1, u2, v2, null);
        g.setComposite(previous);
    }

    /** Draws the item at x, y (16 x 16): a square coloured from its id, labelled with the id's first letters. */
    public void method_51427(class_1799 stack, int x, int y) {
        if (stack.method_7960()) return;
        class_2960 id = class_7923.field_41178.method_10221(stack.method_7909());
        String path = id == null ? "item" : id.method_12832();
        Color base = Color.getHSBColor((path.hashCode() & 0xFFFF) / 65535f, 0.45f, 0.6f);
        prepare().setColor(base);
        g.fillRect(x + 1, y + 1, 14, 14);
        g.setColor(base.darker());
        g.setStroke(new BasicStroke(1f));
        g.drawRect(x + 1, y + 1, 13, 13);
        String[] words = path.split("[_/]");
        String label = words.length > 1 && !words[1].isEmpty()
                ? words[0].substring(0, 1) + words[1].charAt(0) : path.substring(0, Math.min(2, path.length()));
        label = label.toUpperCase(java.util.Locale.ROOT);
        g.setFont(ITEM_LABEL);
        g.setColor(Color.WHITE);
        float labelWidth = (float) ITEM_LABEL.getStringBounds(label, class_327.CONTEXT).getWidth();
        g.drawString(label, x + 8 - labelWidth / 2, y + 8);
    }

    /** Draws the item's count (when above one) at the bottom right of its slot at x, y. */
    public void method_51431(class_327 font, class_1799 stack, int x, int y) {
        if (stack.method_7960() || stack.method_7947() == 1) return;
        String count = String.valueOf(stack.method_7947());
        // Only the count is drawn in this stub; the game's overlay also draws the durability bar
        // and the cooldown shade.
        method_51433(font, count, x + 19 - 2 - font.method_1727(count), y + 6 + 3, 0xFFFFFFFF, true);
    }

    /** Draws the entity in the box (x1, y1)-(x2, y2): a plain silhouette scale pixels per block tall, centred. */
    public void method_70856(class_10017 state, float scale, Vector3f translation, Quaternionf rotation,
                             Quaternionf cameraRotation, int x1, int y1, int x2, int y2) {
        method_44379(x1, y1, x2, y2);
        float tall = scale * (state.field_53330 > 0 ? state.field_53330 : 1.8f);
        float unit = tall / 32f;
        float cx = (x1 + x2) / 2f;
        float top = (y1 + y2) / 2f - tall / 2f;
        prepare().setColor(new Color(0x20, 0x26, 0x30, 0xE0));
        Shape[] parts = {
            new RoundRectangle2D.Float(cx - 4 * unit, top, 8 * unit, 8 * unit, unit, unit),
            new RoundRectangle2D.Float(cx - 4 * unit, top + 8 * unit, 8 * unit, 12 * unit, unit, unit),
            new RoundRectangle2D.Float(cx - 8 * unit, top + 8 * unit, 3.6f * unit, 12 * unit, unit, unit),
            new RoundRectangle2D.Float(cx + 4.4f * unit, top + 8 * unit, 3.6f * unit, 12 * unit, unit, unit),
            new RoundRectangle2D.Float(cx - 4 * unit, top + 20 * unit, 3.8f * unit, 12 * unit, unit, unit),
            new RoundRectangle2D.Float(cx + 0.2f * unit, top + 20 * unit, 3.8f * unit, 12 * unit, unit, unit),
        };
        for (Shape part : parts) g.fill(part);
        g.setColor(new Color(0x60, 0x70, 0x80, 0x80));
        g.fill(new Ellipse2D.Float(cx - 1.8f * unit, top + 3 * unit, 3.6f * unit, 1.2f * unit));
        method_44380();
    }

    private void drawText(String text, class_2583 style, int x, int y, int color, boolean shadow) {
        if (text == null || text.isEmpty() || alpha(color) == 0) return;
        prepare().setFont(class_327.font(style));
        if (shadow) {
            g.setColor(new Color((color & 0xFF000000) | ((color & 0xFCFCFC) >> 2), true));
            g.drawString(text, x + 1f, y + 1f + class_327.BASELINE);
        }
        g.setColor(new Color(color, true));
        g.drawString(text, (float) x, (float) y + class_327.BASELINE);
    }

    /** The browser's latest frame for a browser texture id, else the asset PNG (null when missing). */
    private static BufferedImage image(class_2960 texture) {
        MCEFBrowser browser = MCEF.browserForTexture(texture);
        if (browser != null) return browser.getRenderer().getFrame();
        return class_310.method_1551().method_1531().method_4619(texture);
    }

    /** Sets the scissor and the current transform (GUI scale times the matrix stack) before a draw. */
    private Graphics2D prepare() {
        g.setTransform(new AffineTransform());
        g.setClip(scissors.peek());
        g.setTransform(transform());
        g.setPaint(Color.WHITE);
        return g;
    }

    private AffineTransform transform() {
        Matrix3x2f m = matrices;
        AffineTransform transform = AffineTransform.getScaleInstance(guiScale, guiScale);
        transform.concatenate(new AffineTransform(m.m00, m.m01, m.m10, m.m11, m.m20, m.m21));
        return transform;
    }

    private static int alpha(int color) {
        return color >>> 24;
    }
}
