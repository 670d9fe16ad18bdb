/*
 * Replaces the background drawing of class_476 on porter screens: when the title parses as a
 * PorterScreenContext and the menu passes the same row, slot and capacity checks as
 * PorterContainerLabelsMixin, method_2389 is cancelled. In its place the screen shows the web
 * layer that PorterContainerLabelsMixin exposes through PorterInventoryViewAccess. While that
 * layer is open but not yet presenting, a plain BACKGROUND fill is drawn instead. When the layer
 * is missing, closed or throws while drawing, a centred failure card is drawn.
 */
package es.valtetec.client.mixin;

import es.valtetec.client.ValtetecClient;
import es.valtetec.client.PorterInventoryLayout;
import es.valtetec.client.PorterInventoryViewAccess;
import es.valtetec.client.PorterScreenContext;
import es.valtetec.client.PorterWebLayer;

import java.util.Optional;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_11719;
import net.minecraft.class_1661;
import net.minecraft.class_1707;
import net.minecraft.class_2561;
import net.minecraft.class_2960;
import net.minecraft.class_332;
import net.minecraft.class_465;
import net.minecraft.class_476;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Environment(EnvType.CLIENT)
@Mixin(class_476.class)
public abstract class PorterContainerScreenMixin extends class_465<class_1707> {
  /**
   * Font id in the valtetec_client namespace, used only for the card heading.
   */
  private static final class_11719 DISPLAY_FONT = new class_11719.class_11721(
      class_2960.method_60655("valtetec_client", "orario"));
  private static final int VEIL = 0xF4091015;
  private static final int BACKGROUND = 0xFF090F13;
  private static final int PANEL = 0xFF102330;
  private static final int GOLD_BRIGHT = 0xFFF0D49A;
  private static final int GOLD_DIM = 0xFF695939;
  private static final int MUTED = 0xFFBAC8CB;

  protected PorterContainerScreenMixin(class_1707 menu, class_1661 inventory, class_2561 title) {
    super(menu, inventory, title);
  }

  @Inject(method = "method_2389", at = @At("HEAD"), cancellable = true)
  private void valtetec$renderPorterWindow(
      class_332 graphics, float partialTick, int mouseX, int mouseY, CallbackInfo callback) {
    Optional<PorterScreenContext> context = PorterScreenContext.parse(field_22785.getString());
    if (context.isEmpty()) {
      return;
    }
    int rows = field_2797.method_17388();
    // Chest slots plus the 36 player inventory slots.
    if (rows < 1
        || rows > 6
        || context.get().capacity() > rows * PorterInventoryLayout.SERVER_COLUMNS
        || field_2797.field_7761.size()
            != rows * PorterInventoryLayout.SERVER_COLUMNS + PorterInventoryLayout.PLAYER_SLOT_COUNT) {
      return;
    }

    PorterWebLayer web = ((PorterInventoryViewAccess) this).valtetec$porterWeb();
    if (web != null && web.hasPresentation()) {
      try {
        web.renderBackground(graphics);
      } catch (RuntimeException | LinkageError exception) {
        ValtetecClient.LOGGER.warn("No se pudo dibujar la mochila con MCEF", exception);
        web.close();
        valtetec$drawStatus(graphics, true);
      }
    } else if (web != null && !web.isClosed()) {
      graphics.method_25294(0, 0, field_22789, field_22790, BACKGROUND);
    } else {
      valtetec$drawStatus(graphics, true);
    }
    // Cancelled in every branch past the checks, so the default background never draws under the
    // porter view.
    callback.cancel();
  }

  private void valtetec$drawStatus(class_332 graphics, boolean failed) {
    graphics.method_25294(0, 0, field_22789, field_22790, VEIL);
    // The card is 250 wide but shrinks to leave 16 on each side of narrow screens, never dropping
    // below 1: a field_22789 of 200 gives 168.
    int cardWidth = Math.min(250, Math.max(1, field_22789 - 32));
    int cardHeight = 78;
    int x = (field_22789 - cardWidth) / 2;
    int y = (field_22790 - cardHeight) / 2;
    graphics.method_25294(x, y, x + cardWidth, y + cardHeight, PANEL);
    graphics.method_73198(x, y, cardWidth, cardHeight, GOLD_DIM);
    graphics.method_25294(x, y, x + Math.min(24, cardWidth), y + 1, GOLD_BRIGHT);
    class_2561 heading = class_2561.method_43470("PORTEADORA").method_27694(style -> style.method_27704(DISPLAY_FONT));
    // Each text line is centred by subtracting its measured width from field_22789 and halving the
    // rest.
    graphics.method_51439(field_22793, heading, (field_22789 - field_22793.method_27525(heading)) / 2, y + 15, GOLD_BRIGHT, false);
    String detail = failed ? "No se pudo abrir la mochila." : "Abriendo mochila de viaje...";
    graphics.method_51433(field_22793, detail, (field_22789 - field_22793.method_1727(detail)) / 2, y + 39, MUTED, false);
    if (failed) {
      String retry = "Pulsa Esc para cerrar y vuelve a intentarlo.";
      graphics.method_51433(field_22793, retry, (field_22789 - field_22793.method_1727(retry)) / 2, y + 55, MUTED, false);
    }
  }
}
