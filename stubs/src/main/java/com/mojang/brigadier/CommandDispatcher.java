// Stand-in for Brigadier's dispatcher: keeps the registered literal trees (same names merged) and runs a command line; see README.md.
package com.mojang.brigadier;

import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.tree.LiteralCommandNode;

public final class CommandDispatcher<S> {
    private final LiteralCommandNode<S> root = new LiteralCommandNode<>("", null);

    public LiteralCommandNode<S> register(LiteralArgumentBuilder<S> command) {
        LiteralCommandNode<S> node = command.build();
        root.addChild(node);
        // Returns the merged node in the tree; Brigadier returns the freshly built one.
        return root.getChild(node.getLiteral());
    }

    public LiteralCommandNode<S> getRoot() {
        return root;
    }

    /**
     * Runs a command line without its leading slash, words separated by spaces. Throws
     * IllegalArgumentException when no registered literal path with a command matches.
     */
    public int execute(String input, S source) {
        LiteralCommandNode<S> node = root;
        for (String word : input.trim().split("\\s+")) {
            node = node.getChild(word);
            if (node == null) {
                throw new IllegalArgumentException("Unknown or incomplete command: " + input);
            }
        }
        if (node.getCommand() == null) {
            throw new IllegalArgumentException("Unknown or incomplete command: " + input);
        }
        return node.getCommand().run(new CommandContext<>(source));
    }
}
