// Stand-in for the game's matrix stack (class_4587): a stack of pose entries; see README.md.
package net.minecraft;

import java.util.ArrayDeque;
import java.util.Deque;
import org.joml.Matrix4f;

public class class_4587 {
    private final Deque<class_4665> stack = new ArrayDeque<>();

    public class_4587() {
        stack.push(new class_4665(new Matrix4f()));
    }

    public void method_22903() {
        stack.push(new class_4665(new Matrix4f(stack.peek().position)));
    }

    public void method_22904(double x, double y, double z) {
        stack.peek().position.translate((float) x, (float) y, (float) z);
    }

    public void method_22909() {
        stack.pop();
    }

    /** The top entry (the game renderer's command queue hands it to the submitted geometry). */
    public class_4665 method_23760() {
        return stack.peek();
    }

    public static final class class_4665 {
        /**
         * The game's entry also holds a normal matrix; only position here.
         */
        public final Matrix4f position;

        public class_4665(Matrix4f position) {
            this.position = position;
        }
    }
}
