// Stand-in for Brigadier's command callback; see README.md.
package com.mojang.brigadier;

import com.mojang.brigadier.context.CommandContext;

@FunctionalInterface
public interface Command<S> {
    /**
     * Unlike Brigadier's Command, run declares no CommandSyntaxException.
     */
    int run(CommandContext<S> context);
}
