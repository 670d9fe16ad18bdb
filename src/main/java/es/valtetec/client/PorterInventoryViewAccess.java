/*
 * Exposes a porter view state, layout and web layer from the object that implements it.
 */
package es.valtetec.client;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;

@Environment(EnvType.CLIENT)
public interface PorterInventoryViewAccess {
    PorterInventoryViewState valtetec$porterView();
    PorterInventoryLayout valtetec$porterLayout();
    PorterWebLayer valtetec$porterWeb();
}
