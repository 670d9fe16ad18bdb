// Stand-in for the game's block state (class_2680): a block with its fluid and collision answers; see README.md.
package net.minecraft;

public class class_2680 {
    private final class_2248 block;
    private final class_3610 fluid;
    private final class_265 collision;

    public class_2680(class_2248 block, class_3610 fluid, class_265 collision) {
        this.block = block;
        this.fluid = fluid;
        this.collision = collision;
    }

    public class_3610 method_26227() {
        return fluid;
    }

    /**
     * The world and position are ignored here; the game's block state passes them to the block.
     */
    public class_265 method_26220(class_638 world, class_2338 pos) {
        return collision;
    }

    public class_2248 method_26204() {
        return block;
    }
}
