// Stand-in for the game's lore component (class_9290): the lore lines; see README.md.
package net.minecraft;

import java.util.List;

public record class_9290(List<class_2561> comp_2400) {
}
