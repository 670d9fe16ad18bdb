/*
 * Times one trial screen per Session and, when the session closes, appends a JSON summary line to
 * .valtetec/ui-trial/measurements.jsonl under field_1697. A session is created with a request
 * timestamp and is marked presented on each submission. It is also fed frame ticks and optional
 * web frame statistics, and holds at most one pending action, whose latency runs until the next
 * presented call. Frame intervals are grouped into Segments keyed by scene, ash flag and four
 * window dimensions, with caps on segments, samples and actions to bound memory. The static
 * lastReport path is what the informe command reports.
 */
package es.valtetec.client;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_1041;
import net.minecraft.class_310;

@Environment(EnvType.CLIENT)
final class UiTrialMeasurements {
    /**
     * Null until the first close reaches the write step.
     */
    private static Path lastReport;
    private static long counter;

    private UiTrialMeasurements() {
    }

    static Session start(String mode, long request) {
        return new Session(mode, request);
    }

    static Path reportPath() {
        return lastReport;
    }

    @Environment(EnvType.CLIENT)
    static final class Session {
        private final String mode;
        private final long requested;
        private final List<Segment> segments = new ArrayList<>();
        private final List<JsonObject> actions = new ArrayList<>();
        /**
         * Zero means nothing has been presented yet; frame, action and webFrames ignore input
         * until presented sets it.
         */
        private long firstPresented;
        /**
         * Start time of the outstanding action in nanoseconds, or zero when none is pending.
         */
        private long pendingAction;
        private String pendingName;
        private boolean closed;
        private String invalidReason;
        /**
         * Captured at construction, so the record keeps the opening scene and ash state even after
         * later segments change them.
         */
        private final String openingScene = UiTrialState.sceneKey();
        private final boolean openingAsh = UiTrialState.ashEnabled();
        /**
         * Incremented at construction, so the first session in a run gets id 1.
         */
        private final long id = ++counter;

        Session(String mode, long request) {
            this.mode = mode;
            this.requested = request;
        }

        /**
         * Records the gap since this segment's previous frame in milliseconds, e.g. 16,666,667 ns
         * becomes 16.67 ms. The first frame of a new segment, or the first after suspendFrames,
         * only sets the baseline. Each segment keeps at most 3600 intervals.
         */
        void frame() {
            if (closed || firstPresented == 0 || invalidReason != null) {
                return;
            }
            long now = System.nanoTime();
            Segment segment = segment();
            if (segment == null) {
                return;
            }
            if (segment.lastFrame != 0 && segment.frames.size() < 3600) {
                segment.frames.add((now - segment.lastFrame) / 1.0e6);
            }
            segment.lastFrame = now;
        }

        /**
         * Zeroing lastFrame makes the next frame a baseline, so the paused gap is never counted as
         * a frame interval.
         */
        void suspendFrames() {
            if (!segments.isEmpty()) {
                segments.getLast().lastFrame = 0;
            }
        }

        /**
         * After this, frame, presented and webFrames return at once, and close writes valid as
         * false along with the reason.
         */
        void invalidate(String reason) {
            invalidReason = reason;
            suspendFrames();
        }

        boolean canAcceptAction() {
            return pendingAction == 0 && !closed && firstPresented != 0 && invalidReason == null;
        }

        /**
         * Ignored while another action is pending, so overlapping inputs keep the first start
         * time; callers can check canAcceptAction first.
         */
        void action(String name) {
            if (pendingAction != 0 || closed || firstPresented == 0) {
                return;
            }
            pendingName = name;
            pendingAction = System.nanoTime();
        }

        void presented() {
            if (closed || invalidReason != null) {
                return;
            }
            long now = System.nanoTime();
            if (firstPresented == 0) {
                firstPresented = now;
            }
            // Latency spans from action to this call, with scene and ash read now rather than when
            // the action started.
            if (pendingAction != 0) {
                JsonObject action = new JsonObject();
                action.addProperty("action", pendingName);
                action.addProperty("scene", UiTrialState.sceneKey());
                action.addProperty("ash", UiTrialState.ashEnabled());
                action.addProperty("input_handler_to_submission_ms",
                        (now - pendingAction) / 1.0e6);
                // Past 256 entries the action is dropped, but pendingAction is still cleared so
                // new actions can start.
                if (actions.size() < 256) {
                    actions.add(action);
                }
                pendingAction = 0;
            }
        }

        void webFrames(double median, double p95, int samples) {
            // Rejects non-finite values, a negative median, a p95 below the median or zero
            // samples, leaving the segment's previous web values in place.
            if (closed || invalidReason != null || firstPresented == 0 || !Double.isFinite(median)
                    || !Double.isFinite(p95) || median < 0 || p95 < median || samples <= 0) {
                return;
            }
            Segment segment = segment();
            if (segment != null) {
                segment.webMedian = median;
                segment.webP95 = p95;
                // Clamped to the same 3600 cap used for client frame intervals.
                segment.webSamples = Math.min(samples, 3600);
            }
        }

        // Starts a new segment whenever the scene, ash state or window size changes.
        private Segment segment() {
            class_1041 window = class_310.method_1551().method_22683();
            String scene = UiTrialState.sceneKey();
            boolean ash = UiTrialState.ashEnabled();
            int width = window.method_4489();
            int height = window.method_4506();
            int guiWidth = window.method_4486();
            int guiHeight = window.method_4502();
            // Reuses only the last segment and only if all six keys match, so returning to an
            // earlier state starts a fresh segment instead of reviving the old one.
            Segment last = segments.isEmpty() ? null : segments.getLast();
            if (last != null && last.scene.equals(scene) && last.ash == ash && last.width == width
                    && last.height == height && last.guiWidth == guiWidth && last.guiHeight == guiHeight) {
                return last;
            }
            // Past 128 segments this returns null, and frame and webFrames then drop data for any
            // change that would need a new segment.
            if (segments.size() >= 128) {
                return null;
            }
            Segment next = new Segment(scene, ash, width, height, guiWidth, guiHeight);
            segments.add(next);
            return next;
        }

        void close() {
            // Only the first call builds and writes the record.
            if (closed) {
                return;
            }
            closed = true;
            JsonObject record = new JsonObject();
            record.addProperty("schema", 2);
            record.addProperty("session", id);
            record.addProperty("utc", Instant.now().toString());
            record.addProperty("mode", mode);
            record.addProperty("opening_scene", openingScene);
            record.addProperty("opening_ash", openingAsh);
            record.addProperty("valid", invalidReason == null);
            if (invalidReason != null) {
                record.addProperty("invalid_reason", invalidReason);
            }
            record.addProperty("presented", firstPresented != 0);
            if (firstPresented != 0) {
                // E.g. requested at 1,000,000,000 ns and first presented at 1,050,000,000 ns gives
                // 50.0 ms.
                record.addProperty("open_to_first_submission_ms", (firstPresented - requested) / 1.0e6);
            }
            JsonArray renderedSegments = new JsonArray();
            for (Segment segment : segments) {
                renderedSegments.add(segment.json());
            }
            record.add("segments", renderedSegments);
            JsonArray array = new JsonArray();
            actions.forEach(array::add);
            record.add("actions", array);
            record.addProperty("unfinished_action", pendingAction != 0);
            record.addProperty("client_version", ValtetecClient.MOD_VERSION);
            record.addProperty("method", "individual source layers; local demonstration; "
                    + "submitted-frame cadence only; web DOM readiness + current texture submission, "
                    + "no GPU paint correlation; not server or photon latency");
            try {
                // Each close appends one line, creating the directory and file as needed, so the
                // file collects one JSON object per line across sessions.
                Path directory = class_310.method_1551().field_1697.toPath()
                        .resolve(".valtetec/ui-trial");
                Files.createDirectories(directory);
                lastReport = directory.resolve("measurements.jsonl");
                Files.writeString(lastReport, record + System.lineSeparator(),
                        StandardOpenOption.CREATE, StandardOpenOption.APPEND);
            } catch (Exception error) {
                ValtetecClient.LOGGER.warn("No se pudo guardar la medición de la interfaz", error);
            }
            ValtetecClient.LOGGER.info("UI_TRIAL {}", record);
        }
    }

    @Environment(EnvType.CLIENT)
    private static final class Segment {
        final String scene;
        final boolean ash;
        final int width;
        final int height;
        final int guiWidth;
        final int guiHeight;
        final List<Double> frames = new ArrayList<>();
        long lastFrame;
        /**
         * Null until a valid webFrames call for this segment; it decides whether the web fields
         * appear in json.
         */
        Double webMedian;
        Double webP95;
        int webSamples;

        Segment(String scene, boolean ash, int width, int height, int guiWidth, int guiHeight) {
            this.scene = scene;
            this.ash = ash;
            this.width = width;
            this.height = height;
            this.guiWidth = guiWidth;
            this.guiHeight = guiHeight;
        }

        JsonObject json() {
            JsonObject value = new JsonObject();
            value.addProperty("scene", scene);
            value.addProperty("ash", ash);
            value.addProperty("surface_width", width);
            value.addProperty("surface_height", height);
            value.addProperty("gui_width", guiWidth);
            value.addProperty("gui_height", guiHeight);
            value.addProperty("frames", frames.size());
            // Client frame statistics are written only when at least one interval was recorded,
            // which keeps percentile from seeing an empty list.
            if (!frames.isEmpty()) {
                value.addProperty("client_frame_median_ms", percentile(frames, 0.50));
                value.addProperty("client_frame_p95_ms", percentile(frames, 0.95));
            }
            if (webMedian != null) {
                value.addProperty("web_raf_median_ms", webMedian);
                value.addProperty("web_raf_p95_ms", webP95);
                value.addProperty("web_raf_samples", webSamples);
            }
            return value;
        }
    }

    /**
     * Nearest-rank percentile on a sorted copy: the index is ceil(q*n)-1 clamped to the array.
     * With 10 values, q 0.5 picks the 5th smallest and q 0.95 picks the 10th. Callers pass a
     * non-empty list.
     */
    private static double percentile(List<Double> values, double q) {
        double[] sorted = values.stream().mapToDouble(Double::doubleValue).toArray();
        Arrays.sort(sorted);
        return sorted[Math.min(sorted.length - 1, Math.max(0, (int) Math.ceil(q * sorted.length) - 1))];
    }
}
