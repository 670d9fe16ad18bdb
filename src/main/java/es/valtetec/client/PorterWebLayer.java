/*
 * Shows a web page rendered by an MCEF browser as the backdrop of the bag screen, and reads back
 * where that page placed each slot and control. `sync` turns the menu and view state into JSON and
 * pushes it to the page with a rising sequence number. The page answers with console messages that
 * carry this layer's session token. One static display handler passes those messages to the static
 * `active` layer, and `acceptLayout` checks them and stores a `Geometry`. One browser can be kept
 * loaded in `warmedBrowser` so the next `open` can reuse it, and `release` parks a live browser
 * there. Any browser failure closes the layer; callers then get no presentation rather than an
 * exception.
 */
package es.valtetec.client;

import com.cinemamod.mcef.MCEF;
import com.cinemamod.mcef.MCEFBrowser;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import es.valtetec.client.PorterInventoryControls.Rect;
import es.valtetec.client.PorterInventoryLayout.SlotPosition;

import java.util.UUID;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_10799;
import net.minecraft.class_1707;
import net.minecraft.class_310;
import net.minecraft.class_332;

import org.cef.CefSettings;
import org.cef.browser.CefBrowser;
import org.cef.handler.CefDisplayHandlerAdapter;

@Environment(EnvType.CLIENT)
public final class PorterWebLayer implements AutoCloseable {
	/**
	 * Console messages that start with this prefix carry "token:json"; all other messages go on to
	 * the default console handling.
	 */
	private static final String LAYOUT_PREFIX = "VALTETEC_PORTER_LAYOUT:";
	private static final long STARTUP_TIMEOUT_MILLIS = 15_000L;
	/**
	 * Pixel size a browser is shrunk to while it waits unused in `warmedBrowser`.
	 */
	private static final int IDLE_SIZE = 64;
	/**
	 * These static fields are shared by all layers. `handlerRegistered` keeps the display handler
	 * to one, `active` is the only layer that receives layouts, and `nextPrewarmAttemptMillis`
	 * holds the retry backoff for `prewarm`.
	 */
	private static boolean handlerRegistered;
	private static PorterWebLayer active;
	private static MCEFBrowser warmedBrowser;
	private static long nextPrewarmAttemptMillis;

	/**
	 * Each layer gets a new token, so a layout reported to an earlier layer through a reused
	 * browser carries a different token and is dropped.
	 */
	private final String session = UUID.randomUUID().toString();
	private final MCEFBrowser browser;
	private final McefBrowserViewport viewport;
	private final int logicalWidth;
	private final int logicalHeight;
	private final long openedAtMillis = System.currentTimeMillis();
	private String lastSnapshot;
	private long lastPushMillis;
	/**
	 * Incremented on every push; a reported geometry counts only if it echoes the latest value.
	 */
	private int sequence;
	private Geometry geometry;
	/**
	 * Becomes true only after the first valid layout, so a ready texture alone does not make the
	 * layer presentable.
	 */
	private boolean hasPresented;
	private boolean closed;

	private PorterWebLayer(int screenWidth, int screenHeight, double guiScale) {
		logicalWidth = screenWidth;
		logicalHeight = screenHeight;
		viewport = McefBrowserViewport.fit(screenWidth, screenHeight, guiScale, McefBrowserViewport.Resolution.MAXIMUM);
		MCEFBrowser created = warmedBrowser;
		// The static is cleared before use, so no other layer can take the same warmed browser.
		warmedBrowser = null;
		if (created == null) {
			created = MCEF.createBrowser(ValtetecWebAssets.getPorterUrl(), true);
		}
		try {
			created.resize(viewport.width(), viewport.height());
			created.setFocus(false);
			registerHandler();
		} catch (RuntimeException | LinkageError exception) {
			created.close();
			throw exception;
		}
		browser = created;
		// Replaces any earlier active layer as the target of layout messages without closing it.
		active = this;
	}

	/**
	 * Fallback layer that is closed from the start with a null browser; every method that touches
	 * `browser` first checks `closed`, directly or through `hasPresentation`.
	 */
	private PorterWebLayer(int screenWidth, int screenHeight) {
		logicalWidth = screenWidth;
		logicalHeight = screenHeight;
		viewport = null;
		browser = null;
		closed = true;
	}

	public static PorterWebLayer open(int screenWidth, int screenHeight, double guiScale) {
		try {
			return new PorterWebLayer(screenWidth, screenHeight, guiScale);
		} catch (RuntimeException | LinkageError exception) {
			ValtetecClient.LOGGER.warn("La capa visual de la mochila no pudo abrirse", exception);
			// `open` never propagates these failures; callers detect this case through
			// `isClosed()`.
			return new PorterWebLayer(screenWidth, screenHeight);
		}
	}

	public static void prewarm() {
		// Skipped while a layer is open, while a browser is already warmed, or during the backoff
		// after a failure.
		if (active != null || warmedBrowser != null || System.currentTimeMillis() < nextPrewarmAttemptMillis) {
			return;
		}
		MCEFBrowser created = null;
		try {
			created = MCEF.createBrowser(ValtetecWebAssets.getPorterUrl(), true);
			created.resize(IDLE_SIZE, IDLE_SIZE);
			created.setFocus(false);
			registerHandler();
			warmedBrowser = created;
		} catch (RuntimeException | LinkageError exception) {
			if (created != null) {
				try {
					created.close();
				} catch (RuntimeException | LinkageError ignored) {
					// El fallo original conserva prioridad frente al cierre parcial.
				}
			}
			// After a failed attempt, `prewarm` waits 30 s before trying again.
			nextPrewarmAttemptMillis = System.currentTimeMillis() + 30_000L;
			ValtetecClient.LOGGER.warn("No se pudo preparar la interfaz de la mochila", exception);
		}
	}

	public static void stopPrewarm() {
		if (active != null) {
			active.close();
		}
		if (warmedBrowser != null) {
			try {
				warmedBrowser.close();
			} catch (RuntimeException | LinkageError ignored) {
				// Un fallo al cerrar el navegador precalentado se descarta.
			}
			warmedBrowser = null;
		}
		// Resetting the backoff lets the next `prewarm` try at once.
		nextPrewarmAttemptMillis = 0L;
	}

	private static void registerHandler() {
		// If the MCEF client is still null, the flag stays false and a later call tries again.
		if (handlerRegistered || MCEF.getClient() == null) {
			return;
		}
		MCEF.getClient().addDisplayHandler(new CefDisplayHandlerAdapter() {
			@Override
			public boolean onConsoleMessage(CefBrowser cefBrowser, CefSettings.LogSeverity level, String message, String source, int line) {
				if (message == null || !message.startsWith(LAYOUT_PREFIX)) {
					return false;
				}
				// The token runs up to the first colon after the prefix. For example,
				// "VALTETEC_PORTER_LAYOUT:abc:{…}" gives the token "abc" and the JSON "{…}".
				int divider = message.indexOf(':', LAYOUT_PREFIX.length());
				if (divider < 0) {
					// A prefixed message is still consumed even when it is malformed, so it never
					// reaches the default console output.
					return true;
				}
				String token = message.substring(LAYOUT_PREFIX.length(), divider);
				String json = message.substring(divider + 1);
				// `active` is read once, so the token check and the queued call refer to the same
				// layer.
				PorterWebLayer layer = active;
				if (layer != null && layer.session.equals(token) && json.length() <= 32_768) {
					// Reports longer than 32 768 characters are dropped; parsing is passed to
					// `execute` instead of running inside the browser callback.
					class_310.method_1551().execute(() -> layer.acceptLayout(json));
				}
				return true;
			}
		});
		handlerRegistered = true;
	}

	public boolean hasPresentation() {
		if (closed || !hasPresented) {
			return false;
		}
		try {
			// The texture size must match the viewport. A reused browser whose texture is still at
			// the 64×64 idle size does not count until its resize has taken effect.
			return browser.isTextureReady()
				&& browser.getRenderer().getTextureWidth() == viewport.width()
				&& browser.getRenderer().getTextureHeight() == viewport.height();
		} catch (RuntimeException | LinkageError exception) {
			ValtetecClient.LOGGER.warn("La textura MCEF de la mochila dejó de estar disponible", exception);
			// Closing makes every later call take the closed path instead of failing again.
			close();
			return false;
		}
	}

	public boolean isLoading() {
		return !closed && !hasPresentation();
	}

	public boolean isClosed() {
		return closed;
	}

	public Geometry currentGeometry() {
		// Returns a geometry only if it answers the latest push; `lastGeometry` may return an
		// older one.
		return hasPresentation() && geometry != null && geometry.sequence() == sequence ? geometry : null;
	}

	public Geometry lastGeometry() {
		return hasPresentation() ? geometry : null;
	}

	public void renderBackground(class_332 graphics) {
		if (!hasPresentation()) {
			return;
		}
		// The viewport-sized texture is stretched to the logical screen size.
		graphics.method_25290(class_10799.field_56883, browser.getTextureIdentifier(), 0, 0, 0.0F, 0.0F, logicalWidth, logicalHeight, logicalWidth, logicalHeight);
	}

	public void sync(PorterScreenContext context, class_1707 menu, PorterInventoryViewState view) {
		if (closed) {
			return;
		}
		// If the layer has not presented within 15 s of construction, it closes for good.
		if (!hasPresentation() && System.currentTimeMillis() - openedAtMillis >= STARTUP_TIMEOUT_MILLIS) {
			ValtetecClient.LOGGER.warn("MCEF no completó la vista de la mochila en 15 s");
			close();
			return;
		}
		JsonObject state = new JsonObject();
		state.addProperty("session", session);
		state.addProperty("logicalWidth", logicalWidth);
		state.addProperty("logicalHeight", logicalHeight);
		state.addProperty("family", context.family());
		state.addProperty("custody", context.pendingCustody());
		state.addProperty("capacity", context.capacity());
		// `bagSlotCount` is `method_17388()` times `SERVER_COLUMNS`; if `method_17388()` is 3, the
		// bag spans 3 × `SERVER_COLUMNS` menu slots.
		state.addProperty("bagSlotCount", menu.method_17388() * PorterInventoryLayout.SERVER_COLUMNS);
		state.addProperty("category", view.category().ordinal());
		state.addProperty("expanded", view.expandedCategory());
		state.addProperty("sort", view.sort().ordinal());
		state.addProperty("sortOpen", view.sortOpen());
		state.addProperty("scrollRow", view.scrollRow());
		int bagCount = menu.method_17388() * PorterInventoryLayout.SERVER_COLUMNS;
		int occupied = 0;
		JsonArray visible = new JsonArray();
		for (int slotIndex = 0; slotIndex < bagCount; slotIndex++) {
			// Only slots below the capacity count as occupied; the slots above it are sent as
			// locked.
			if (slotIndex < context.capacity() && menu.method_7611(slotIndex).method_7681()) {
				occupied++;
			}
		}
		for (int slotIndex : view.visible()) {
			JsonObject cell = new JsonObject();
			cell.addProperty("slot", slotIndex);
			cell.addProperty("occupied", menu.method_7611(slotIndex).method_7681());
			cell.addProperty("locked", slotIndex >= context.capacity());
			visible.add(cell);
		}
		state.addProperty("occupied", occupied);
		state.add("visible", visible);
		JsonArray player = new JsonArray();
		JsonArray hotbar = new JsonArray();
		// The 27 slots after the bag go out as `player` and the next 9 as `hotbar`, covering menu
		// indices from `bagCount` to `bagCount + 35`.
		for (int index = 0; index < 27; index++) {
			player.add(menu.method_7611(bagCount + index).method_7681());
		}
		for (int index = 0; index < 9; index++) {
			hotbar.add(menu.method_7611(bagCount + 27 + index).method_7681());
		}
		state.add("player", player);
		state.add("hotbar", hotbar);
		// The snapshot is taken before `sequence` is added, so identical states compare equal
		// across pushes.
		String snapshot = state.toString();
		long now = System.currentTimeMillis();
		// An unchanged state that already has a matching geometry needs no push.
		if (snapshot.equals(lastSnapshot) && currentGeometry() != null) {
			return;
		}
		// An unchanged state with no matching geometry yet is re-sent at most every 100 ms, each
		// time with a new sequence, until the page answers.
		if (snapshot.equals(lastSnapshot) && now - lastPushMillis < 100L) {
			return;
		}
		lastSnapshot = snapshot;
		lastPushMillis = now;
		// A new sequence makes the stored geometry stale for `currentGeometry` until the page
		// reports this number.
		state.addProperty("sequence", ++sequence);
		try {
			// The optional call does nothing if the page has not defined `porterUpdate` yet; the
			// resend rule above retries later.
			browser.executeJavaScript("window.porterUpdate?.(" + state + ");", "", 0);
		} catch (RuntimeException | LinkageError exception) {
			ValtetecClient.LOGGER.warn("No se pudo actualizar la vista web de la mochila", exception);
			close();
		}
	}

	public void scrollPage(int delta) {
		if (!hasPresentation()) {
			return;
		}
		// Scrolling moves the slots, so the old geometry is dropped until a new layout arrives.
		geometry = null;
		try {
			browser.executeJavaScript("window.porterScrollPage?.(" + delta + ");", "", 0);
		} catch (RuntimeException | LinkageError exception) {
			ValtetecClient.LOGGER.warn("No se pudo desplazar la vista de la mochila", exception);
			close();
		}
	}

	public void invalidateGeometry() {
		geometry = null;
	}

	/**
	 * Runs through `execute`. A missing field or wrong JSON type throws, gets logged, and leaves
	 * the previous geometry in place.
	 */
	private void acceptLayout(String json) {
		if (closed) {
			return;
		}
		try {
			JsonObject root = JsonParser.parseString(json).getAsJsonObject();
			int reportSequence = root.get("sequence").getAsInt();
			// Reports for an older push or for a different screen size are ignored.
			if (reportSequence != sequence || root.get("logicalWidth").getAsInt() != logicalWidth || root.get("logicalHeight").getAsInt() != logicalHeight) {
				return;
			}
			int columns = root.get("columns").getAsInt();
			int visibleRows = root.get("visibleRows").getAsInt();
			if (columns < 1 || columns > 54 || visibleRows < 1 || visibleRows > 6) {
				return;
			}
			// Room for 90 slot indices. A single out-of-range index, duplicate index, position
			// more than 16 px off the top or left, or cell width outside 16–30 rejects the whole
			// report.
			SlotPosition[] positions = new SlotPosition[90];
			JsonArray reportedPositions = root.getAsJsonArray("positions");
			if (reportedPositions == null || reportedPositions.size() > positions.length) {
				return;
			}
			for (JsonElement item : reportedPositions) {
				JsonArray entry = item.getAsJsonArray();
				if (entry.size() != 4) {
					return;
				}
				int index = entry.get(0).getAsInt();
				int x = entry.get(1).getAsInt();
				int y = entry.get(2).getAsInt();
				int cellWidth = entry.get(3).getAsInt();
				if (index < 0 || index >= positions.length || positions[index] != null || x < -16 || y < -16 || x >= logicalWidth || y >= logicalHeight || cellWidth < 16 || cellWidth > 30) {
					return;
				}
				positions[index] = new SlotPosition(x, y);
			}
			// Exactly 9 category rects and 7 sort options are required. Entries inside these
			// arrays may be null, and `scrollbar` may be absent.
			Rect[] categories = rectArray(root.getAsJsonArray("categories"), 9);
			Rect[] sortOptions = rectArray(root.getAsJsonArray("sortOptions"), 7);
			Rect sortButton = rect(root.get("sortButton"));
			Rect bagArea = rect(root.get("bagArea"));
			Rect scrollbar = rect(root.get("scrollbar"));
			if (categories == null || sortOptions == null || sortButton == null || bagArea == null) {
				return;
			}
			geometry = new Geometry(reportSequence, columns, visibleRows, positions, categories, sortButton, sortOptions, bagArea, scrollbar, root.get("pageScrollable").getAsBoolean());
			// The first accepted layout makes the layer presentable.
			hasPresented = true;
		} catch (RuntimeException exception) {
			ValtetecClient.LOGGER.warn("La geometría visual de la mochila llegó incompleta", exception);
		}
	}

	private static Rect[] rectArray(JsonArray values, int length) {
		// A wrong length yields null, which rejects the report; null entries within a correct
		// length are kept.
		if (values == null || values.size() != length) {
			return null;
		}
		Rect[] result = new Rect[length];
		for (int index = 0; index < length; index++) {
			result[index] = rect(values.get(index));
		}
		return result;
	}

	private static Rect rect(JsonElement value) {
		// A non-array value makes `getAsJsonArray` throw, and `acceptLayout` catches that.
		if (value == null || value.isJsonNull()) {
			return null;
		}
		JsonArray numbers = value.getAsJsonArray();
		if (numbers.size() != 4) {
			return null;
		}
		int x = numbers.get(0).getAsInt();
		int y = numbers.get(1).getAsInt();
		int width = numbers.get(2).getAsInt();
		int height = numbers.get(3).getAsInt();
		return width >= 1 && height >= 1 && width <= 4096 && height <= 4096 ? new Rect(x, y, width, height) : null;
	}

	@Override
	public void close() {
		if (closed) {
			return;
		}
		closed = true;
		if (active == this) {
			active = null;
		}
		try {
			browser.setFocus(false);
		} catch (RuntimeException | LinkageError exception) {
			ValtetecClient.LOGGER.warn("No se pudo quitar el foco del navegador de la mochila", exception);
		}
		try {
			browser.close();
		} catch (RuntimeException | LinkageError exception) {
			ValtetecClient.LOGGER.warn("No se pudo cerrar el navegador de la mochila", exception);
		}
	}

	/**
	 * Parks the browser for reuse instead of destroying it, but only if this layer is still active
	 * and `isValtetecModeActive()` holds. A previously warmed browser is closed first. Setting
	 * `closed` without closing the browser makes a later `close()` a no-op, so that call cannot
	 * destroy the parked browser.
	 */
	public void release() {
		if (closed || browser == null) {
			return;
		}
		if (active != this || !ValtetecClient.isValtetecModeActive()) {
			close();
			return;
		}
		try {
			browser.setFocus(false);
			browser.resize(IDLE_SIZE, IDLE_SIZE);
			if (warmedBrowser != null) {
				warmedBrowser.close();
			}
			warmedBrowser = browser;
			active = null;
			closed = true;
		} catch (RuntimeException | LinkageError exception) {
			ValtetecClient.LOGGER.warn("No se pudo conservar la vista de la mochila", exception);
			close();
		}
	}

	@Environment(EnvType.CLIENT)
	public record Geometry(
		int sequence,
		int columns,
		int visibleRows,
		SlotPosition[] positions,
		Rect[] categories,
		Rect sortButton,
		Rect[] sortOptions,
		Rect bagArea,
		Rect scrollbar,
		boolean pageScrollable
	) {
		/**
		 * Returns null outside 0–89, and also for indices the page did not report.
		 */
		public SlotPosition slot(int index) {
			return index >= 0 && index < positions.length ? positions[index] : null;
		}

		/**
		 * Treats the slot as a 16×16 square and tests it for overlap with each sort option. For
		 * example, a slot at (10,10) against an option at (20,0,30,30): 10<50, 26>20, 10<30 and
		 * 26>0, so the slot is covered.
		 */
		public boolean sortMenuCovers(SlotPosition position) {
			if (position == null) {
				return false;
			}
			for (Rect option : sortOptions) {
				if (option != null && position.x() < option.x() + option.width()
					&& position.x() + 16 > option.x()
					&& position.y() < option.y() + option.height()
					&& position.y() + 16 > option.y()) {
					return true;
				}
			}
			return false;
		}
	}
}
