/*
 * Turns a qualifying container screen into the porter bag view: when the title parses as a
 * PorterScreenContext and the chest menu's row and slot counts match, the mixin keeps a
 * PorterInventoryViewState, a PorterInventoryLayout and a PorterWebLayer for the screen. The web
 * layer is opened at the end of method_25426 and released at the start of method_25432 or on the
 * next init. Each method_25394 call, and each input that changes the view, runs
 * valtetec$placeSlots and then valtetec$syncPorter, so slot coordinates follow the web geometry
 * and the web sees the new state. Mouse and key handlers swallow input while no web geometry
 * exists; otherwise clicks are tested against sort options, categories, the sort button and the
 * scrollbar, in that order.
 */
package es.valtetec.client.mixin;

import es.valtetec.client.PorterBagView;
import es.valtetec.client.PorterInventoryControls;
import es.valtetec.client.PorterInventoryLayout;
import es.valtetec.client.PorterInventoryViewAccess;
import es.valtetec.client.PorterInventoryViewState;
import es.valtetec.client.PorterScreenContext;
import es.valtetec.client.PorterWebLayer;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_11908;
import net.minecraft.class_11909;
import net.minecraft.class_1703;
import net.minecraft.class_1707;
import net.minecraft.class_1735;
import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_437;
import net.minecraft.class_465;

import org.lwjgl.glfw.GLFW;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Environment(EnvType.CLIENT)
@Mixin(class_465.class)
public abstract class PorterContainerLabelsMixin extends class_437 implements PorterInventoryViewAccess {
  /**
   * Shadowed fields of class_465 that valtetec$placeSlots overwrites on every placement: the first
   * two get field_22789 and field_22790, and the last two get 0.
   */
  @Shadow
  protected int field_2792;

  @Shadow
  protected int field_2779;

  @Shadow
  protected int field_2776;

  @Shadow
  protected int field_2800;

  /**
   * One view state per screen instance, kept for the screen's lifetime so that scroll, sort and
   * category survive re-placement; valtetec$initPorter resets only its scroll.
   */
  @Unique
  private final PorterInventoryViewState valtetec$view = new PorterInventoryViewState();

  /**
   * Null until valtetec$initPorter finds a porter menu, and handlers check for that so they do
   * nothing on screens that never set it up. valtetec$placeSlots replaces it when the web
   * geometry's viewport differs.
   */
  @Unique
  private PorterInventoryLayout valtetec$layout;

  /**
   * Null when no layer is open, and set back to null after every release so later callbacks never
   * use a released layer.
   */
  @Unique
  private PorterWebLayer valtetec$web;

  protected PorterContainerLabelsMixin(class_2561 title) {
    super(title);
  }

  /**
   * Exposed through PorterInventoryViewAccess so that PorterContainerScreenMixin can reach this
   * state by casting the screen.
   */
  @Override
  public PorterInventoryViewState valtetec$porterView() {
    return valtetec$view;
  }

  @Override
  public PorterInventoryLayout valtetec$porterLayout() {
    return valtetec$layout;
  }

  @Override
  public PorterWebLayer valtetec$porterWeb() {
    return valtetec$web;
  }

  /**
   * Returns the chest only when every check passes, else null; callers treat null as a non-porter
   * screen and leave the default handling alone. The title is parsed on each call, so a screen
   * whose title no longer parses goes back to normal handling.
   */
  @Unique
  private class_1707 valtetec$porterMenu() {
    if (PorterScreenContext.parse(field_22785.getString()).isEmpty()) {
      return null;
    }
    class_1703 menu = ((class_465<?>) (Object) this).method_17577();
    if (!(menu instanceof class_1707 chest)) {
      return null;
    }
    int rows = chest.method_17388();
    // Chest slots plus the 36 player inventory slots.
    if (rows < 1 || rows > 6 || chest.field_7761.size()
        != rows * PorterInventoryLayout.SERVER_COLUMNS + PorterInventoryLayout.PLAYER_SLOT_COUNT) {
      return null;
    }
    // orElseThrow relies on parse giving the same result for the unchanged title that was already
    // checked as non-empty above.
    PorterScreenContext context = PorterScreenContext.parse(field_22785.getString()).orElseThrow();
    // A context that needs more slots than the chest has is rejected, e.g. a capacity above 3 *
    // SERVER_COLUMNS on a three-row chest.
    if (context.capacity() > rows * PorterInventoryLayout.SERVER_COLUMNS) {
      return null;
    }
    return chest;
  }

  @Unique
  private void valtetec$placeSlots(class_1707 chest) {
    // Refreshes the view against the stored layout first, so that the fallback path below also
    // works with current state.
    PorterInventoryLayout layout = valtetec$layout;
    valtetec$view.refresh(chest, layout);
    // Without a presented web layer, every slot, the player's included, is parked at HIDDEN so
    // that nothing can be clicked.
    if (valtetec$web == null || !valtetec$web.hasPresentation()) {
      field_2792 = field_22789;
      field_2779 = field_22790;
      field_2776 = 0;
      field_2800 = 0;
      for (int index = 0; index < layout.totalSlotCount(); index++) {
        PorterSlotAccessor accessor = (PorterSlotAccessor) chest.method_7611(index);
        accessor.valtetec$setX(PorterInventoryLayout.HIDDEN.x());
        accessor.valtetec$setY(PorterInventoryLayout.HIDDEN.y());
      }
      return;
    }
    var webGeometry = valtetec$web.currentGeometry();
    // With no geometry yet, the slots stay where the previous call put them.
    if (webGeometry == null) {
      return;
    }
    // When the web shows a different number of bag columns or visible rows, the layout is rebuilt
    // and stored, and the view is refreshed again so its scroll limits match what is shown.
    if (layout.bagColumns() != webGeometry.columns() || layout.visibleBagRows() != webGeometry.visibleRows()) {
      layout = layout.withBagViewport(webGeometry.columns(), webGeometry.visibleRows());
      valtetec$layout = layout;
      valtetec$view.refresh(chest, layout);
    }
    field_2792 = field_22789;
    field_2779 = field_22790;
    field_2776 = 0;
    field_2800 = 0;
    for (int index = 0; index < layout.totalSlotCount(); index++) {
      var position = webGeometry.slot(index);
      // Slots under the open sort menu are hidden so they can't be reached through the menu.
      if (valtetec$view.sortOpen() && webGeometry.sortMenuCovers(position)) {
        position = null;
      }
      PorterSlotAccessor accessor = (PorterSlotAccessor) chest.method_7611(index);
      accessor.valtetec$setX(position == null ? PorterInventoryLayout.HIDDEN.x() : position.x());
      accessor.valtetec$setY(position == null ? PorterInventoryLayout.HIDDEN.y() : position.y());
    }
  }

  @Inject(method = "method_25426", at = @At("TAIL"))
  private void valtetec$initPorter(CallbackInfo callback) {
    // If this runs again on the same screen, the earlier layer is released before a new one
    // replaces it.
    if (valtetec$web != null) {
      valtetec$web.release();
      valtetec$web = null;
    }
    class_1707 chest = valtetec$porterMenu();
    if (chest == null) {
      return;
    }
    valtetec$layout = PorterInventoryLayout.forViewport(
        field_22789, field_22790, chest.method_17388());
    // Scroll back to the top of the bag.
    valtetec$view.scrollBy(-Integer.MAX_VALUE, valtetec$layout);
    valtetec$web = PorterWebLayer.open(
        field_22789, field_22790, class_310.method_1551().method_22683().method_4495());
    // Slots are placed before syncing so the web receives the view after any viewport change made
    // in valtetec$placeSlots.
    valtetec$placeSlots(chest);
    valtetec$syncPorter(chest);
  }

  @Inject(method = "method_25432", at = @At("HEAD"))
  private void valtetec$closePorterWeb(CallbackInfo callback) {
    if (valtetec$web != null) {
      valtetec$web.release();
      valtetec$web = null;
    }
  }

  @Unique
  private void valtetec$syncPorter(class_1707 chest) {
    // Callers reach this only after valtetec$porterMenu returned a chest, so the title parses and
    // orElseThrow does not throw.
    if (valtetec$web != null) {
      valtetec$web.sync(
          PorterScreenContext.parse(field_22785.getString()).orElseThrow(),
          chest,
          valtetec$view);
    }
  }

  /**
   * Runs at the head of each method_25394 call, so slot positions follow the latest web geometry
   * before anything is drawn.
   */
  @Inject(method = "method_25394", at = @At("HEAD"))
  private void valtetec$updatePorterView(
      class_332 graphics, int mouseX, int mouseY, float partialTick, CallbackInfo callback) {
    class_1707 chest = valtetec$porterMenu();
    if (chest == null || valtetec$layout == null) {
      return;
    }
    valtetec$placeSlots(chest);
    valtetec$syncPorter(chest);
  }

  @Inject(method = "method_2388", at = @At("HEAD"), cancellable = true)
  private void valtetec$hidePorterLabels(
      class_332 graphics, int mouseX, int mouseY, CallbackInfo callback) {
    // On porter screens the whole of method_2388 is skipped.
    if (valtetec$porterMenu() != null) {
      callback.cancel();
    }
  }

  @Inject(method = "method_2385", at = @At("HEAD"), cancellable = true)
  private void valtetec$hideScrolledSlots(
      class_332 graphics, class_1735 slot, int mouseX, int mouseY, CallbackInfo callback) {
    // field_7873 is the field that PorterSlotAccessor.valtetec$setX writes, so this test goes by
    // the x that valtetec$placeSlots gave the slot, not by its index.
    if (valtetec$layout != null && valtetec$porterMenu() != null && slot.field_7873 < -1000) {
      callback.cancel();
    }
  }

  @Inject(method = "method_25404", at = @At("HEAD"), cancellable = true)
  private void valtetec$blockHiddenPorterKeys(
      class_11908 event, CallbackInfoReturnable<Boolean> callback) {
    class_1707 chest = valtetec$porterMenu();
    if (chest == null) {
      return;
    }
    // Until geometry exists, every key is consumed by returning true, except Escape and whatever
    // field_1822's method_1417 matches; those two go on to normal handling.
    if (valtetec$web == null || valtetec$web.currentGeometry() == null) {
      if (event.comp_4795() == GLFW.GLFW_KEY_ESCAPE
          || class_310.method_1551().field_1690.field_1822.method_1417(event)) {
        return;
      }
      callback.setReturnValue(true);
    }
  }

  @Inject(method = "method_25401", at = @At("HEAD"), cancellable = true)
  private void valtetec$scrollPorter(
      double mouseX, double mouseY, double scrollX, double scrollY,
      CallbackInfoReturnable<Boolean> callback) {
    class_1707 chest = valtetec$porterMenu();
    // Non-porter screens, a missing layout and zero vertical scroll all fall through to the
    // default handling.
    if (chest == null || valtetec$layout == null || scrollY == 0.0) {
      return;
    }
    // Scrolling is consumed and does nothing while no web is presented or its geometry isn't
    // ready.
    if (valtetec$web == null || !valtetec$web.hasPresentation()) {
      callback.setReturnValue(true);
      return;
    }
    PorterInventoryLayout layout = valtetec$layout;
    var geometry = valtetec$web == null ? null : valtetec$web.currentGeometry();
    boolean webVisible = valtetec$web != null && valtetec$web.hasPresentation();
    if (webVisible && geometry == null) {
      callback.setReturnValue(true);
      return;
    }
    int x = webVisible ? (int) mouseX : (int) mouseX - layout.left();
    int y = webVisible ? (int) mouseY : (int) mouseY - layout.top();
    var area = webVisible
        ? geometry.bagArea()
        : new PorterInventoryControls.Rect(
            layout.bagPanelX(), layout.bagGridY(),
            layout.bagPanelWidth(), layout.bagViewportHeight());
    // The bag scrolls only when the pointer is inside the bag area and the view has something to
    // scroll.
    if (area.contains(x, y) && valtetec$view.maxScroll(layout) != 0) {
      // The step is the rounded wheel amount, at least 1: a scrollY of 0.3 gives 1 and 2.6 gives
      // 3. A positive scrollY moves toward the top.
      int step = Math.max(1, (int) Math.round(Math.abs(scrollY)));
      valtetec$view.scrollBy(scrollY > 0.0 ? -step : step, layout);
      if (webVisible) {
        // Geometry is invalidated before slots are re-placed so the web recomputes positions for
        // the new scroll.
        valtetec$web.invalidateGeometry();
      }
      valtetec$placeSlots(chest);
      valtetec$syncPorter(chest);
      callback.setReturnValue(true);
    } else if (webVisible && geometry.pageScrollable()) {
      // Outside the bag, the page itself scrolls 80 per wheel unit with the sign flipped, so a
      // scrollY of 1 gives -80. If neither case applies, the event falls through.
      valtetec$web.scrollPage((int) Math.round(-scrollY * 80.0));
      callback.setReturnValue(true);
    }
  }

  @Inject(method = "method_25402", at = @At("HEAD"), cancellable = true)
  private void valtetec$clickPorter(
      class_11909 event, boolean doubleClick, CallbackInfoReturnable<Boolean> callback) {
    class_1707 chest = valtetec$porterMenu();
    if (chest == null || valtetec$layout == null) {
      return;
    }
    if (valtetec$web == null || !valtetec$web.hasPresentation()) {
      callback.setReturnValue(true);
      return;
    }
    PorterInventoryLayout layout = valtetec$layout;
    boolean webVisible = valtetec$web != null && valtetec$web.hasPresentation();
    var geometry = webVisible ? valtetec$web.currentGeometry() : null;
    if (webVisible && geometry == null) {
      callback.setReturnValue(true);
      return;
    }
    int x = webVisible ? (int) event.comp_4798() : (int) event.comp_4798() - layout.left();
    int y = webVisible ? (int) event.comp_4799() : (int) event.comp_4799() - layout.top();
    // Only buttons 0 and 1 are handled here; any other button goes to the default handling.
    if (event.method_74245() != 0 && event.method_74245() != 1) {
      return;
    }
    // With the sort menu open, a click on an option picks it, and a click anywhere except the sort
    // button closes the menu and is consumed. A click on the sort button falls through to the
    // toggle below, which closes the menu.
    if (valtetec$view.sortOpen()) {
      for (int index = 0; index < PorterBagView.Sort.values().length; index++) {
        // geometry.sortOptions() must hold an entry for each Sort value; null entries are skipped.
        var option = webVisible
            ? geometry.sortOptions()[index]
            : PorterInventoryControls.sortOption(layout, index);
        if (option == null || !option.contains(x, y)) {
          continue;
        }
        valtetec$view.setSort(PorterBagView.Sort.values()[index]);
        if (webVisible) {
          valtetec$web.invalidateGeometry();
        }
        valtetec$placeSlots(chest);
        valtetec$syncPorter(chest);
        callback.setReturnValue(true);
        return;
      }
      var sortButton = webVisible
          ? geometry.sortButton()
          : PorterInventoryControls.sortButton(layout);
      if (!sortButton.contains(x, y)) {
        valtetec$view.setSortOpen(false);
        valtetec$web.invalidateGeometry();
        valtetec$syncPorter(chest);
        callback.setReturnValue(true);
        return;
      }
    }
    for (int index = 0; index < PorterBagView.Category.values().length; index++) {
      var category = webVisible
          ? geometry.categories()[index]
          : PorterInventoryControls.category(
              layout, valtetec$view.expandedCategory(), index);
      if (category != null && category.contains(x, y)) {
        // Picking a category also closes the sort menu.
        valtetec$view.setCategory(PorterBagView.Category.values()[index]);
        valtetec$view.setSortOpen(false);
        if (webVisible) {
          valtetec$web.invalidateGeometry();
        }
        valtetec$placeSlots(chest);
        valtetec$syncPorter(chest);
        callback.setReturnValue(true);
        return;
      }
    }
    var sortButton = webVisible
        ? geometry.sortButton()
        : PorterInventoryControls.sortButton(layout);
    if (sortButton.contains(x, y)) {
      // On the web path or in a wide layout the button toggles the menu. Otherwise it cycles the
      // sort, with button 1 going backwards, and floorMod turns ordinal 0 minus 1 into the last
      // mode.
      if (webVisible || layout.wide()) {
        valtetec$view.setSortOpen(!valtetec$view.sortOpen());
      } else {
        var modes = PorterBagView.Sort.values();
        int direction = event.method_74245() == 1 ? -1 : 1;
        valtetec$view.setSort(modes[Math.floorMod(valtetec$view.sort().ordinal() + direction, modes.length)]);
      }
      if (webVisible) {
        valtetec$web.invalidateGeometry();
      }
      valtetec$syncPorter(chest);
      callback.setReturnValue(true);
      return;
    }
    var scrollbar = webVisible ? geometry.scrollbar() : PorterInventoryControls.scrollbar(layout);
    // Only button 0 starts a drag, and only when the bag can scroll; the bag then jumps straight
    // to the pointer's y.
    if (event.method_74245() == 0
        && scrollbar != null
        && scrollbar.contains(x, y)
        && valtetec$view.maxScroll(layout) > 0) {
      valtetec$view.setDraggingScrollbar(true);
      valtetec$scrollbarTo(y, chest);
      callback.setReturnValue(true);
    }
  }

  @Unique
  private void valtetec$scrollbarTo(int y, class_1707 chest) {
    // Uses lastGeometry rather than currentGeometry, and falls back to the layout's own scrollbar
    // track when there is no geometry scrollbar.
    var geometry = valtetec$web == null ? null : valtetec$web.lastGeometry();
    var track = geometry != null && geometry.scrollbar() != null
        ? geometry.scrollbar()
        : PorterInventoryControls.scrollbar(valtetec$layout);
    // The fraction is the pointer's offset down the track divided by the track height minus one,
    // with the divisor kept at least 1. For example, a track at y 40 with height 101 and a pointer
    // at 90 gives 50 / 100 = 0.5.
    valtetec$view.scrollToFraction(
        (double) (y - track.y()) / Math.max(1, track.height() - 1), valtetec$layout);
    valtetec$placeSlots(chest);
  }

  @Inject(method = "method_25403", at = @At("HEAD"), cancellable = true)
  private void valtetec$dragPorterScrollbar(
      class_11909 event, double deltaX, double deltaY,
      CallbackInfoReturnable<Boolean> callback) {
    class_1707 chest = valtetec$porterMenu();
    if (chest == null || valtetec$layout == null) {
      return;
    }
    if (valtetec$web == null || !valtetec$web.hasPresentation()) {
      callback.setReturnValue(true);
      return;
    }
    if (valtetec$web.currentGeometry() == null) {
      callback.setReturnValue(true);
      return;
    }
    // A drag moves the bag only after valtetec$clickPorter has set the dragging flag.
    if (!valtetec$view.draggingScrollbar()) {
      return;
    }
    boolean webVisible = valtetec$web != null && valtetec$web.hasPresentation();
    valtetec$scrollbarTo(
        webVisible ? (int) event.comp_4799() : (int) event.comp_4799() - valtetec$layout.top(),
        chest);
    callback.setReturnValue(true);
  }

  @Inject(method = "method_25406", at = @At("HEAD"), cancellable = true)
  private void valtetec$releasePorterScrollbar(
      class_11909 event, CallbackInfoReturnable<Boolean> callback) {
    class_1707 chest = valtetec$porterMenu();
    // Release events on a porter screen without ready geometry are consumed, as in the other
    // handlers.
    if (chest != null && (valtetec$web == null || !valtetec$web.hasPresentation())) {
      callback.setReturnValue(true);
      return;
    }
    if (chest != null && valtetec$web.currentGeometry() == null) {
      callback.setReturnValue(true);
      return;
    }
    // A release ends a drag started in valtetec$clickPorter and is consumed; otherwise it passes
    // on.
    if (!valtetec$view.draggingScrollbar()) {
      return;
    }
    valtetec$view.setDraggingScrollbar(false);
    callback.setReturnValue(true);
  }
}
