// Stand-in for the game's GUI drawing context (class_332): keeps plain state (size, matrix stack, scissor, draw count); see stubs/README.
package net.minecraft;

import java.util.ArrayDeque;
import java.util.Deque;

import org.joml.Matrix3x2fStack;
import org.joml.Quaternionf;
import org.joml.Vector3f;

public class class_332 {
    private final int width;
    private final int height;
    private final Matrix3x2fStack matrices = new Matrix3x2fStack(16);
    /** Scissor rectangles as {x1, y1, x2, y2}, innermost last. */
    private final Deque<int[]> scissors = new ArrayDeque<>();
    /** Draw calls made on this context. */
    private int draws;

    public class_332(int width, int height) {
        this.width = width;
        this.height = height;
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

    /** Starts a new layer so what follows draws above everything before it. */
    public void method_71048() {
        draws++;
    }

    public void method_44379(int x1, int y1, int x2, int y2) {
        scissors.push(new int[] {x1, y1, x2, y2});
    }

    public void method_44380() {
        scissors.poll();
    }

    public void method_25294(int x1, int y1, int x2, int y2, int color) {
        draws++;
    }

    public void method_25296(int x1, int y1, int x2, int y2, int colorTop, int colorBottom) {
        draws++;
    }

    /** One-pixel border inside the rectangle at (x, y) of the given size. */
    public void method_73198(int x, int y, int width, int height, int color) {
        method_25294(x, y, x + width, y + 1, color);
        method_25294(x, y + height - 1, x + width, y + height, color);
        method_25294(x, y + 1, x + 1, y + height - 1, color);
        method_25294(x + width - 1, y + 1, x + width, y + height - 1, color);
    }

    public void method_51433(class_327 font, String text, int x, int y, int color, boolean shadow) {
        draws++;
    }

    public void method_51439(class_327 font, class_2561 text, int x, int y, int color, boolean shadow) {
        draws++;
    }

    public void method_51430(class_327 font, class_5481 text, int x, int y, int color, boolean shadow) {
        draws++;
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

    /** Same, tinted by color (its alpha multiplies the texture's). */
    public void method_25293(class_10799 pipeline, class_2960 texture, int x, int y, float u, float v,
                             int width, int height, int regionWidth, int regionHeight,
                             int textureWidth, int textureHeight, int color) {
        draws++;
    }

    /** Draws the item at x, y (16 x 16). */
    public void method_51427(class_1799 stack, int x, int y) {
        draws++;
    }

    /** Draws the item's count and bars over its slot at x, y. */
    public void method_51431(class_327 font, class_1799 stack, int x, int y) {
        draws++;
    }

    /** Draws the entity in the box (x1, y1)-(x2, y2). */
    public void method_70856(class_10017 state, float scale, Vector3f translation, Quaternionf rotation,
                             Quaternionf cameraRotation, int x1, int y1, int x2, int y2) {
        draws++;
    }
}
