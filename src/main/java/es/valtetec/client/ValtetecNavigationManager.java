/*
 * Keeps a client-side walking route from the player to the tracked quest target, driven once per
 * tick by tick(). Each tick decides whether to start a new ClientRoutePathfinder search, advances
 * any running search within a fixed time budget, and then writes the route, the next step and the
 * remaining distance into the tracked quest. The search, the current route and the position the
 * last request was made from are static fields shared across ticks, so one route is tracked at a
 * time. Found grid paths are shifted onto block centres and their corners rounded with quadratic
 * curves. MinecraftGrid supplies the walkability and cost rules the search runs on.
 */
package es.valtetec.client;

import java.util.ArrayList;
import java.util.List;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_2338;
import net.minecraft.class_2680;
import net.minecraft.class_310;
import net.minecraft.class_638;
import net.minecraft.class_7923;

/**
 * Holds only static state; the private constructor keeps it from being instantiated.
 */
@Environment(EnvType.CLIENT)
public final class ValtetecNavigationManager {
    // Per-tick time budget for advancing the route search.
    private static final long TICK_BUDGET_NANOS = 1_500_000L;
    /**
     * Nodes per advance call; advanceSearch repeats batches until the budget runs out, so one
     * batch is how far a tick can overrun its deadline.
     */
    private static final int SEARCH_BATCH_NODES = 96;
    /**
     * Passed to ClientRoutePathfinder.begin as its visited-node limit.
     */
    private static final int MAXIMUM_VISITED_NODES = 60_000;
    /**
     * Compared against squared distances so no square root is needed; this means 3 blocks of
     * movement.
     */
    private static final double RECALCULATE_DISTANCE_SQUARED = 3.0 * 3.0;
    private static final int RECALCULATE_AFTER_TICKS = 60;
    /**
     * The chunk probe in beginSearch stops pulling the local target back once it is at most this
     * far from the player.
     */
    private static final double MINIMUM_LOCAL_TARGET_DISTANCE = 12.0;
    private static final double CHUNK_PROBE_STEP = 8.0;
    /**
     * Horizontal margin added on every side of the start/target box to form the search bounds.
     */
    private static final int CORRIDOR_RADIUS = 44;
    /**
     * Extra cost for covered cells, waived within TARGET_INTERIOR_ALLOWANCE blocks of a covered
     * exact target.
     */
    private static final double INTERIOR_MOVEMENT_PENALTY = 14.0;
    private static final double TARGET_INTERIOR_ALLOWANCE = 10.0;
    private static final int CENTERLINE_PROBE_RADIUS = 5;
    /**
     * Cost per block of clearance difference between opposite sides; west 1 and east 4 adds 3 *
     * 0.24 = 0.72.
     */
    private static final double CENTERLINE_IMBALANCE_PENALTY = 0.24;
    private static final double MAXIMUM_CORNER_RADIUS = 0.85;
    /**
     * Four samples give three curve points between each corner's approach and departure points.
     */
    private static final int CORNER_SAMPLES = 4;

    /**
     * Stores the coordinates as raw double bits so equals compares exact bit patterns; any change
     * in the target position, however small, counts as a new target.
     */
    @Environment(EnvType.CLIENT)
    private record TargetKey(Object level, String id, long x, long y, long z) { }

    /**
     * Level the current search or route was requested in, compared by reference in tick.
     */
    private static Object levelIdentity;
    private static TargetKey targetKey;
    /**
     * Null whenever no search is running.
     */
    private static ClientRoutePathfinder.Search search;
    /**
     * Never null; replaced with immutable lists only.
     */
    private static List<ValtetecClient.RoutePoint> route = List.of();
    /**
     * Player position at the last beginSearch, used to measure how far the player has moved since.
     */
    private static double requestedFromX;
    private static double requestedFromY;
    private static double requestedFromZ;
    private static int ticksSinceRequest;

    private ValtetecNavigationManager() { }

    /**
     * Runs every client tick: restarts, continues or skips the search, then publishes the route to
     * the tracked quest.
     */
    public static void tick(class_310 client) {
        ValtetecClient.TrackedQuest tracked = ValtetecClient.getCurrentTrackedQuest();
        if (client.field_1724 == null
                || client.field_1687 == null
                || tracked == null
                || !tracked.sameWorld
                || !ValtetecClient.isValtetecModeActive()) {
            clearRoute(tracked);
            // Route output is cleared whenever navigation is inactive, but the search state is
            // dropped only when the level, quest or world no longer matches; with only the mode
            // off, the old route and search are kept but not advanced.
            if (client.field_1687 == null || tracked == null || !tracked.sameWorld) reset();
            return;
        }

        TargetKey currentKey = new TargetKey(
                client.field_1687,
                tracked.id,
                Double.doubleToLongBits(tracked.x),
                Double.doubleToLongBits(tracked.y),
                Double.doubleToLongBits(tracked.z)
        );

        // The level is compared by identity, so reloading into a new level instance restarts the
        // search.
        boolean changedTarget = !currentKey.equals(targetKey) || client.field_1687 != levelIdentity;
        double movedSquared = distanceSquared(
                client.field_1724.method_23317(), client.field_1724.method_23318(), client.field_1724.method_23321(),
                requestedFromX, requestedFromY, requestedFromZ
        );

        // Counted every tick, including ticks spent searching, and reset only in beginSearch and
        // reset.
        ticksSinceRequest++;
        boolean routeExpired = ticksSinceRequest >= RECALCULATE_AFTER_TICKS;
        // A target change restarts even a running search; otherwise a new search starts only when
        // none is running and there is no route, the player has moved at least 3 blocks (9.0 >=
        // 9.0 triggers), or 60 ticks have passed. On a plain refresh the old route stays visible
        // until the new one is found.
        if (changedTarget
                || (search == null && (route.isEmpty() || movedSquared >= RECALCULATE_DISTANCE_SQUARED || routeExpired))) {
            // The previous target's route is not shown or followed while the new one is searched.
            if (changedTarget) route = List.of();
            beginSearch(client.field_1687, client, tracked, currentKey);
        }

        // Called every tick; it returns at once when no search is running.
        advanceSearch();
        updateTrackedRoute(client, tracked);
    }

    /**
     * Drops all search state so the next active tick begins from scratch.
     */
    public static void reset() {
        levelIdentity = null;
        targetKey = null;
        search = null;
        route = List.of();
        ticksSinceRequest = 0;
    }

    /**
     * Picks a search target that lies along the straight line to the quest, builds bounded search
     * limits around it and stores the new request state.
     */
    private static void beginSearch(class_638 level,
                                    class_310 client,
                                    ValtetecClient.TrackedQuest tracked,
                                    TargetKey currentKey) {
        double playerX = client.field_1724.method_23317();
        double playerY = client.field_1724.method_23318();
        double playerZ = client.field_1724.method_23321();

        double directDeltaX = tracked.x - playerX;
        double directDeltaZ = tracked.z - playerZ;
        double directDistance = Math.hypot(directDeltaX, directDeltaZ);

        int startX = floor(playerX);
        int startY = floor(playerY);
        int startZ = floor(playerZ);

        // Starting from the full distance makes the ratio 1, so the first probe is the quest
        // position itself, floored.
        double localDistance = directDistance;
        // Guards the division when the player stands on the target horizontally.
        double localRatio = directDistance < 0.001 ? 1.0 : localDistance / directDistance;
        int targetX = floor(playerX + directDeltaX * localRatio);
        int targetZ = floor(playerZ + directDeltaZ * localRatio);

        // Pull the local target back toward the player until it lies in a loaded chunk.
        while (localDistance > MINIMUM_LOCAL_TARGET_DISTANCE
                && !level.method_22340(new class_2338(targetX, startY, targetZ))) {
            localDistance -= CHUNK_PROBE_STEP;
            localRatio = directDistance < 0.001 ? 1.0 : localDistance / directDistance;
            targetX = floor(playerX + directDeltaX * localRatio);
            targetZ = floor(playerZ + directDeltaZ * localRatio);
        }

        // True only when the probe was never pulled back, including every target within 12 blocks
        // since the loop then never runs.
        boolean reachesExactTarget = directDistance <= localDistance + 0.001;
        // A pulled-back target uses the player's height, because the quest's height belongs to a
        // point the route does not reach.
        int targetY = reachesExactTarget ? floor(tracked.y) : startY;
        // Vertical limits reach 18 blocks beyond start and target heights, clamped inside the
        // level limits; start 64 and target 70 give 46 to 88.
        int minimumY = Math.max(level.method_31607() + 1, Math.min(startY, targetY) - 18);
        int maximumY = Math.min(level.method_31600() - 2, Math.max(startY, targetY) + 18);
        ClientRoutePathfinder.Bounds bounds = new ClientRoutePathfinder.Bounds(
                Math.min(startX, targetX) - CORRIDOR_RADIUS,
                Math.max(startX, targetX) + CORRIDOR_RADIUS,
                minimumY,
                maximumY,
                Math.min(startZ, targetZ) - CORRIDOR_RADIUS,
                Math.max(startZ, targetZ) + CORRIDOR_RADIUS
        );

        // Request state is recorded here so that tick measures movement and expiry from this
        // moment.
        levelIdentity = level;
        targetKey = currentKey;
        requestedFromX = playerX;
        requestedFromY = playerY;
        requestedFromZ = playerZ;
        ticksSinceRequest = 0;

        search = ClientRoutePathfinder.begin(
                new MinecraftGrid(level, targetX, targetY, targetZ, reachesExactTarget),
                new ClientRoutePathfinder.Point(startX, startY, startZ),
                new ClientRoutePathfinder.Point(targetX, targetY, targetZ),
                bounds,
                MAXIMUM_VISITED_NODES
        );
    }

    /**
     * Spends up to 1.5 ms per tick on the search and turns a finished result into the stored
     * route.
     */
    private static void advanceSearch() {
        if (search == null) return;
        long deadline = System.nanoTime() + TICK_BUDGET_NANOS;
        ClientRoutePathfinder.Status status = search.status();

        // A do-while runs at least one batch per tick, even when the deadline has already passed.
        do {
            status = search.advance(SEARCH_BATCH_NODES);
        } while (status == ClientRoutePathfinder.Status.SEARCHING && System.nanoTime() < deadline);

        if (status == ClientRoutePathfinder.Status.FOUND) {
            List<ValtetecClient.RoutePoint> calculated = new ArrayList<>();
            for (ClientRoutePathfinder.Point point : search.result()) {
                // Adding 0.5 centres each point in its block on x and z; y is raised by 0.16 above
                // the block coordinate.
                calculated.add(new ValtetecClient.RoutePoint(point.x() + 0.5, point.y() + 0.16, point.z() + 0.5));
            }
            route = smoothCorners(calculated);
            // Clearing search lets tick start the next refresh once movement or time calls for it.
            search = null;
        } else if (status == ClientRoutePathfinder.Status.FAILED) {
            // With the route now empty and no search, tick starts a new search on the very next
            // tick.
            route = List.of();
            search = null;
        }
    }

    /**
     * Publishes the route and, from the player's nearest segment, the next point to head for and
     * the remaining path length.
     */
    private static void updateTrackedRoute(class_310 client, ValtetecClient.TrackedQuest tracked) {
        tracked.route = route;
        // With no usable polyline the next step is the quest itself and the distance is the
        // straight horizontal gap.
        if (route.size() < 2) {
            tracked.hasRouteStep = false;
            tracked.nextX = tracked.x;
            tracked.nextY = tracked.y;
            tracked.nextZ = tracked.z;
            tracked.routeDistance = Math.hypot(tracked.x - client.field_1724.method_23317(),
                    tracked.z - client.field_1724.method_23321());
            return;
        }

        int segment = closestSegment(route, client.field_1724.method_23317(), client.field_1724.method_23318(),
                client.field_1724.method_23321());
        // The next point is the end of the closest segment, so the player is always pointed ahead
        // along the route.
        int nextIndex = Math.min(segment + 1, route.size() - 1);
        ValtetecClient.RoutePoint next = route.get(nextIndex);
        tracked.hasRouteStep = true;
        tracked.nextX = next.x();
        tracked.nextY = next.y();
        tracked.nextZ = next.z();

        // Remaining length is player to next point, plus the polyline from there to its end, plus
        // the horizontal gap from the route's end to the quest, which is nonzero when the target
        // was pulled back into loaded chunks.
        double remaining = distance(
                client.field_1724.method_23317(), client.field_1724.method_23318(), client.field_1724.method_23321(),
                next.x(), next.y(), next.z()
        );
        for (int index = nextIndex; index < route.size() - 1; index++) {
            ValtetecClient.RoutePoint first = route.get(index);
            ValtetecClient.RoutePoint second = route.get(index + 1);
            remaining += distance(first.x(), first.y(), first.z(), second.x(), second.y(), second.z());
        }
        ValtetecClient.RoutePoint localEnd = route.getLast();
        remaining += Math.hypot(tracked.x - localEnd.x(), tracked.z - localEnd.z());
        tracked.routeDistance = remaining;
    }

    /**
     * Replaces each interior corner with an approach point, three quadratic curve samples and a
     * departure point, keeping the first and last points.
     */
    static List<ValtetecClient.RoutePoint> smoothCorners(List<ValtetecClient.RoutePoint> points) {
        // Two points have no corner to round.
        if (points.size() < 3) return List.copyOf(points);

        List<ValtetecClient.RoutePoint> smooth = new ArrayList<>();
        smooth.add(points.getFirst());
        for (int index = 1; index < points.size() - 1; index++) {
            ValtetecClient.RoutePoint previous = points.get(index - 1);
            ValtetecClient.RoutePoint corner = points.get(index);
            ValtetecClient.RoutePoint next = points.get(index + 1);
            double previousLength = distance(previous.x(), previous.y(), previous.z(), corner.x(), corner.y(), corner.z());
            double nextLength = distance(corner.x(), corner.y(), corner.z(), next.x(), next.y(), next.z());
            // Corners next to near-zero segments are kept sharp, since the radius divisions below
            // would be unstable.
            if (previousLength < 0.05 || nextLength < 0.05) {
                smooth.add(corner);
                continue;
            }

            // Lengths 1 and 5 give 0.24, while 4 and 6 give 0.96, capped to 0.85. Using at most
            // 24% of each segment keeps the curves of neighbouring corners from overlapping.
            double radius = Math.min(MAXIMUM_CORNER_RADIUS, Math.min(previousLength, nextLength) * 0.24);
            // The approach lies radius back along the incoming segment and the departure radius
            // forward along the outgoing one; the corner is the curve's control point.
            ValtetecClient.RoutePoint approach = interpolate(corner, previous, radius / previousLength);
            ValtetecClient.RoutePoint departure = interpolate(corner, next, radius / nextLength);
            smooth.add(approach);
            for (int sample = 1; sample < CORNER_SAMPLES; sample++) {
                double progress = sample / (double) CORNER_SAMPLES;
                smooth.add(quadratic(approach, corner, departure, progress));
            }
            smooth.add(departure);
        }
        smooth.add(points.getLast());
        return List.copyOf(smooth);
    }

    /**
     * Linear interpolation: progress 0 gives from and 1 gives to.
     */
    private static ValtetecClient.RoutePoint interpolate(ValtetecClient.RoutePoint from,
                                                         ValtetecClient.RoutePoint to,
                                                         double progress) {
        return new ValtetecClient.RoutePoint(
                from.x() + (to.x() - from.x()) * progress,
                from.y() + (to.y() - from.y()) * progress,
                from.z() + (to.z() - from.z()) * progress
        );
    }

    /**
     * Quadratic Bezier in Bernstein form; progress 0.5 gives 0.25 start + 0.5 control + 0.25 end.
     */
    private static ValtetecClient.RoutePoint quadratic(ValtetecClient.RoutePoint start,
                                                       ValtetecClient.RoutePoint control,
                                                       ValtetecClient.RoutePoint end,
                                                       double progress) {
        double inverse = 1.0 - progress;
        return new ValtetecClient.RoutePoint(
                inverse * inverse * start.x() + 2.0 * inverse * progress * control.x() + progress * progress * end.x(),
                inverse * inverse * start.y() + 2.0 * inverse * progress * control.y() + progress * progress * end.y(),
                inverse * inverse * start.z() + 2.0 * inverse * progress * control.z() + progress * progress * end.z()
        );
    }

    /**
     * Projects the position onto each segment, clamps it to the segment's ends and returns the
     * start index of the nearest one; ties keep the earlier segment because the comparison is
     * strict.
     */
    private static int closestSegment(List<ValtetecClient.RoutePoint> points,
                                      double x,
                                      double y,
                                      double z) {
        int bestSegment = 0;
        double bestDistance = Double.POSITIVE_INFINITY;
        for (int index = 0; index < points.size() - 1; index++) {
            ValtetecClient.RoutePoint start = points.get(index);
            ValtetecClient.RoutePoint end = points.get(index + 1);
            double segmentX = end.x() - start.x();
            double segmentY = end.y() - start.y();
            double segmentZ = end.z() - start.z();
            double lengthSquared = segmentX * segmentX + segmentY * segmentY + segmentZ * segmentZ;
            // Near-zero-length segments are measured from their start point to avoid dividing by
            // almost zero.
            double progress = lengthSquared < 0.0001 ? 0.0 :
                    ((x - start.x()) * segmentX + (y - start.y()) * segmentY + (z - start.z()) * segmentZ) / lengthSquared;
            progress = Math.max(0.0, Math.min(1.0, progress));
            double distance = distanceSquared(
                    x, y, z,
                    start.x() + segmentX * progress,
                    start.y() + segmentY * progress,
                    start.z() + segmentZ * progress
            );
            if (distance < bestDistance) {
                bestDistance = distance;
                bestSegment = index;
            }
        }
        return bestSegment;
    }

    /**
     * Unlike the no-route case in updateTrackedRoute, this reports a distance of zero.
     */
    private static void clearRoute(ValtetecClient.TrackedQuest tracked) {
        if (tracked == null) return;
        tracked.route = List.of();
        tracked.hasRouteStep = false;
        tracked.nextX = tracked.x;
        tracked.nextY = tracked.y;
        tracked.nextZ = tracked.z;
        tracked.routeDistance = 0.0;
    }

    /**
     * Math.floor rounds negatives down, so -0.5 maps to block -1 where a plain cast would give 0.
     */
    private static int floor(double value) {
        return (int) Math.floor(value);
    }

    private static double distance(double firstX,
                                   double firstY,
                                   double firstZ,
                                   double secondX,
                                   double secondY,
                                   double secondZ) {
        return Math.sqrt(distanceSquared(firstX, firstY, firstZ, secondX, secondY, secondZ));
    }

    private static double distanceSquared(double firstX,
                                          double firstY,
                                          double firstZ,
                                          double secondX,
                                          double secondY,
                                          double secondZ) {
        double dx = firstX - secondX;
        double dy = firstY - secondY;
        double dz = firstZ - secondZ;
        return dx * dx + dy * dy + dz * dz;
    }

    /**
     * Scores how far a cell sits from the middle of the open space around it on each horizontal
     * axis; balanced or fully open axes add nothing.
     */
    static double centerlinePenalty(ClientRoutePathfinder.GridAccess blocks, int x, int y, int z) {
        int west = horizontalClearance(blocks, x, y, z, -1, 0);
        int east = horizontalClearance(blocks, x, y, z, 1, 0);
        int north = horizontalClearance(blocks, x, y, z, 0, -1);
        int south = horizontalClearance(blocks, x, y, z, 0, 1);
        return axisCenterlinePenalty(west, east) + axisCenterlinePenalty(north, south);
    }

    private static int horizontalClearance(ClientRoutePathfinder.GridAccess blocks,
                                           int x,
                                           int y,
                                           int z,
                                           int deltaX,
                                           int deltaZ) {
        // Counts up to 5 steps outward, stopping at the first column where the body cannot pass at
        // y - 1, y or y + 1, so a one-block step up or down still counts as open.
        int clearance = 0;
        for (int step = 1; step <= CENTERLINE_PROBE_RADIUS; step++) {
            int probeX = x + deltaX * step;
            int probeZ = z + deltaZ * step;
            if (!blocks.bodyPassable(probeX, y, probeZ)
                    && !blocks.bodyPassable(probeX, y + 1, probeZ)
                    && !blocks.bodyPassable(probeX, y - 1, probeZ)) break;
            clearance++;
        }
        return clearance;
    }

    private static double axisCenterlinePenalty(int negative, int positive) {
        // Open for all 5 blocks on both sides means open ground, so no penalty applies.
        if (negative == CENTERLINE_PROBE_RADIUS && positive == CENTERLINE_PROBE_RADIUS) return 0.0;
        return Math.abs(negative - positive) * CENTERLINE_IMBALANCE_PENALTY;
    }

    /**
     * Answers the pathfinder's block queries against the live level, looking blocks up on each
     * query.
     */
    @Environment(EnvType.CLIENT)
    private static final class MinecraftGrid implements ClientRoutePathfinder.GridAccess {
        private final class_638 level;
        private final int targetX;
        private final int targetZ;
        private final boolean allowTargetInterior;

        private MinecraftGrid(class_638 level,
                              int targetX,
                              int targetY,
                              int targetZ,
                              boolean reachesExactTarget) {
            this.level = level;
            this.targetX = targetX;
            this.targetZ = targetZ;
            // Covered cells near the target are waived only when the search aims at the real quest
            // position and that position is itself covered.
            this.allowTargetInterior = reachesExactTarget && covered(targetX, targetY, targetZ);
        }

        @Override
        public boolean walkable(int x, int y, int z) {
            // Rejects the lowest level row and rows where the two-block body would reach the top
            // limit.
            if (y <= level.method_31607() || y + 1 >= level.method_31600()) return false;
            return bodyPassable(x, y, z) && support(x, y - 1, z);
        }

        @Override
        public boolean bodyPassable(int x, int y, int z) {
            return passable(x, y, z) && passable(x, y + 1, z);
        }

        /**
         * A covered cell 15 blocks from the target costs 14 plus its centerline penalty; within 10
         * blocks of an allowed covered target it costs only the centerline penalty.
         */
        @Override
        public double movementPenalty(int x, int y, int z) {
            double penalty = centerlinePenalty(this, x, y, z);
            if (!covered(x, y, z)) return penalty;
            double targetDistance = Math.hypot(x - targetX, z - targetZ);
            if (allowTargetInterior && targetDistance <= TARGET_INTERIOR_ALLOWANCE) return penalty;
            return penalty + INTERIOR_MOVEMENT_PENALTY;
        }

        /**
         * Positions rejected by method_22340 count as covered, so the search is also pushed away
         * from them.
         */
        private boolean covered(int x, int y, int z) {
            class_2338 feet = new class_2338(x, y, z);
            if (!level.method_22340(feet)) return true;
            return !level.method_8311(feet.method_10086(1));
        }

        /**
         * Positions rejected by method_22340 are never passable, which keeps the route inside that
         * check.
         */
        private boolean passable(int x, int y, int z) {
            class_2338 position = new class_2338(x, y, z);
            if (!level.method_22340(position)) return false;
            class_2680 state = level.method_8320(position);
            return state.method_26227().method_15769()
                    && !dangerous(state)
                    && state.method_26220(level, position).method_1110();
        }

        private boolean support(int x, int y, int z) {
            class_2338 position = new class_2338(x, y, z);
            if (!level.method_22340(position)) return false;
            class_2680 state = level.method_8320(position);
            if (!state.method_26227().method_15769() || dangerous(state)) return false;
            // Support needs the shape test that passable needs to pass to fail instead, so one
            // block can never be both a body space and a floor.
            if (state.method_26220(level, position).method_1110()) return false;

            // Fences, walls and fence gates do not count as support.
            String path = class_7923.field_41175.method_10221(state.method_26204()).method_12832();
            return !path.endsWith("_fence") && !path.endsWith("_wall") && !path.endsWith("_fence_gate");
        }

        /**
         * Matching uses id paths: endsWith catches "soul_campfire" as well as "campfire", but ids
         * ending in "_coral_block" or "_coral_fan" are not matched.
         */
        private boolean dangerous(class_2680 state) {
            String path = class_7923.field_41175.method_10221(state.method_26204()).method_12832();
            return path.equals("lava")
                    || path.equals("fire")
                    || path.equals("soul_fire")
                    || path.equals("cactus")
                    || path.equals("magma_block")
                    || path.endsWith("campfire")
                    || path.equals("powder_snow")
                    || path.equals("cobweb")
                    || path.equals("sweet_berry_bush")
                    || path.endsWith("_coral");
        }
    }
}
