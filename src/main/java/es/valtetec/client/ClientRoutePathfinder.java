/*
 * Runs an incremental A* search over a three-dimensional block grid, moving only in x and z steps
 * while each step picks its own height. begin builds a Search that first snaps the requested start
 * and target to nearby walkable cells inside the bounds. After that, the caller calls advance
 * repeatedly, with a node budget each time, until the status leaves SEARCHING. Only after FOUND
 * does result hold the route, which is rebuilt from parent links and cut down to its turning
 * points. All search state lives in one Search and grows across calls.
 */
package es.valtetec.client;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.PriorityQueue;
import java.util.Set;

public final class ClientRoutePathfinder {
    /**
     * walkable marks cells a route may stand on, and bodyPassable is checked only for the two
     * corner cells of a diagonal step. movementPenalty adds extra cost when a step enters a cell;
     * negative values are treated as zero.
     */
    public interface GridAccess {
        boolean walkable(int x, int y, int z);
        boolean bodyPassable(int x, int y, int z);
        default double movementPenalty(int x, int y, int z) { return 0.0; }
    }

    public record Point(int x, int y, int z) {
    }

    /**
     * All six limits are inclusive. Candidate start and end cells and every neighbor outside them
     * are ignored.
     */
    public record Bounds(int minimumX, int maximumX, int minimumY, int maximumY, int minimumZ, int maximumZ) {
        boolean contains(Point point) {
            return point.x >= this.minimumX
                    && point.x <= this.maximumX
                    && point.y >= this.minimumY
                    && point.y <= this.maximumY
                    && point.z >= this.minimumZ
                    && point.z <= this.maximumZ;
        }
    }

    public enum Status { SEARCHING, FOUND, FAILED }

    /**
     * These are x and z offsets: four straight moves, then four diagonals. Height is not part of
     * the offset, since neighbor chooses it.
     */
    private static final int[][] DIRECTIONS = {
            { 1, 0 }, { -1, 0 }, { 0, 1 }, { 0, -1 },
            { 1, 1 }, { 1, -1 }, { -1, 1 }, { -1, -1 }
    };

    private ClientRoutePathfinder() {
    }

    public static Search begin(GridAccess blocks, Point requestedStart, Point requestedTarget, Bounds bounds, int maximumVisited) {
        return new Search(blocks, requestedStart, requestedTarget, bounds, maximumVisited);
    }

    public static final class Search {
        private final GridAccess blocks;
        private final Bounds bounds;
        private final int maximumVisited;
        /**
         * The queue is ordered by estimatedTotal and may hold several entries for one point,
         * because a cheaper path pushes a new entry without removing the old one.
         */
        private final PriorityQueue<SearchNode> open = new PriorityQueue<>(Comparator.comparingDouble(SearchNode::estimatedTotal));
        private final Map<Point, Double> scores = new HashMap<>();
        /**
         * Caches each cell's clamped penalty, so GridAccess is asked only once per point no matter
         * how often it is reached.
         */
        private final Map<Point, Double> movementPenalties = new HashMap<>();
        private final Map<Point, Point> cameFrom = new HashMap<>();
        private final Set<Point> closed = new HashSet<>();
        private final Point target;
        private Status status;
        private List<Point> result = List.of();

        private Search(GridAccess blocks, Point requestedStart, Point requestedTarget, Bounds bounds, int maximumVisited) {
            this.blocks = blocks;
            this.bounds = bounds;
            // The visit cap has a floor of 1000, so a request of 200 still allows 1000 closed
            // nodes.
            this.maximumVisited = Math.max(1000, maximumVisited);
            // The start is searched within 3 blocks sideways and 4 vertically; the target gets a
            // wider window of 7 and 8.
            Optional<Point> start = nearestWalkable(blocks, requestedStart, bounds, 3, 4);
            Optional<Point> end = nearestWalkable(blocks, requestedTarget, bounds, 7, 8);
            if (start.isEmpty() || end.isEmpty()) {
                // When either snap fails, the search ends at once, result stays empty and advance
                // never does any work.
                this.target = requestedTarget;
                this.status = Status.FAILED;
                return;
            }
            this.target = end.get();
            this.scores.put(start.get(), 0.0);
            this.open.add(new SearchNode(start.get(), 0.0, heuristic(start.get(), this.target)));
            this.status = Status.SEARCHING;
        }

        /**
         * Each call closes at most maximumNodes nodes, and at least one. Duplicate or stale
         * entries that are skipped do not count toward that budget. If the budget runs out while
         * the queue still has entries, the status stays SEARCHING so a later call can continue. A
         * finished search returns its final status without further work.
         */
        public Status advance(int maximumNodes) {
            if (this.status != Status.SEARCHING) {
                return this.status;
            }
            int processed = 0;
            while (!this.open.isEmpty() && processed < Math.max(1, maximumNodes) && this.closed.size() < this.maximumVisited) {
                SearchNode currentNode = this.open.poll();
                Point current = currentNode.point();
                if (this.closed.contains(current)) {
                    continue;
                }
                double knownScore = this.scores.getOrDefault(current, Double.POSITIVE_INFINITY);
                // Skip stale queue entries superseded by a cheaper path
                if (currentNode.score() > knownScore + 0.0001) {
                    continue;
                }
                // The target is tested when it is taken off the queue, not when it is pushed. A
                // cheaper path found later can therefore still replace an earlier one.
                if (current.equals(this.target)) {
                    this.result = compress(reconstruct(this.cameFrom, current));
                    this.status = Status.FOUND;
                    return this.status;
                }
                this.closed.add(current);
                processed++;

                for (int[] direction : DIRECTIONS) {
                    int dx = direction[0];
                    int dz = direction[1];
                    // A diagonal is allowed only if both side cells at the current height are
                    // passable, which stops the route cutting across a blocked corner.
                    if (dx != 0 && dz != 0 && !diagonalClear(this.blocks, current, dx, dz)) {
                        continue;
                    }
                    Optional<Point> neighborOptional = neighbor(this.blocks, current, dx, dz);
                    if (neighborOptional.isEmpty()) {
                        continue;
                    }
                    Point neighbor = neighborOptional.get();
                    if (!this.bounds.contains(neighbor) || this.closed.contains(neighbor)) {
                        continue;
                    }
                    double horizontal = dx != 0 && dz != 0 ? Math.sqrt(2.0) : 1.0;
                    int vertical = neighbor.y - current.y;
                    // Climbing costs more than dropping. For example, a diagonal step up one block
                    // costs 1.414 + 0.65 = 2.064, while a straight drop of three costs 1 + 0.54 =
                    // 1.54, plus any penalty.
                    double movementCost = horizontal + (vertical > 0 ? vertical * 0.65 : Math.abs(vertical) * 0.18);
                    movementCost += this.movementPenalties.computeIfAbsent(neighbor, point ->
                            Math.max(0.0, this.blocks.movementPenalty(point.x, point.y, point.z)));
                    double tentative = knownScore + movementCost;
                    // The small tolerance means a path that is only equally cheap does not replace
                    // the parent already recorded.
                    if (tentative + 0.0001 >= this.scores.getOrDefault(neighbor, Double.POSITIVE_INFINITY)) {
                        continue;
                    }
                    this.cameFrom.put(neighbor, current);
                    this.scores.put(neighbor, tentative);
                    this.open.add(new SearchNode(neighbor, tentative, tentative + heuristic(neighbor, this.target)));
                }
            }
            // The search fails when it runs out of candidates or reaches the visit cap, whichever
            // comes first.
            if (this.open.isEmpty() || this.closed.size() >= this.maximumVisited) {
                this.status = Status.FAILED;
            }
            return this.status;
        }

        public Status status() { return this.status; }
        public List<Point> result() { return this.result; }
        public int visitedNodes() { return this.closed.size(); }
    }

    private record SearchNode(Point point, double score, double estimatedTotal) { }

    /**
     * Returns the first walkable height in this order: same level, one up, then one to three down.
     * A cell at the same level is therefore preferred even when a step up also works.
     */
    private static Optional<Point> neighbor(GridAccess blocks, Point current, int dx, int dz) {
        int x = current.x + dx;
        int z = current.z + dz;
        // Same level first, then one step up, then drops of up to three blocks
        int[] candidates = { current.y, current.y + 1, current.y - 1, current.y - 2, current.y - 3 };
        for (int y : candidates) {
            if (blocks.walkable(x, y, z)) {
                return Optional.of(new Point(x, y, z));
            }
        }
        return Optional.empty();
    }

    private static boolean diagonalClear(GridAccess blocks, Point current, int dx, int dz) {
        return blocks.bodyPassable(current.x + dx, current.y, current.z)
                && blocks.bodyPassable(current.x, current.y, current.z + dz);
    }

    /**
     * Scans a box around the center and scores each cell with vertical offsets at half weight. For
     * example, a cell two blocks above scores 2.0 and beats one two blocks to the side, which
     * scores 4.0. On a tie the cell found first is kept.
     */
    private static Optional<Point> nearestWalkable(GridAccess blocks, Point center, Bounds bounds, int horizontalRadius, int verticalRadius) {
        Point best = null;
        double bestDistance = Double.POSITIVE_INFINITY;
        for (int dx = -horizontalRadius; dx <= horizontalRadius; dx++) {
            for (int dz = -horizontalRadius; dz <= horizontalRadius; dz++) {
                for (int dy = verticalRadius; dy >= -verticalRadius; dy--) {
                    Point candidate = new Point(center.x + dx, center.y + dy, center.z + dz);
                    if (!bounds.contains(candidate) || !blocks.walkable(candidate.x, candidate.y, candidate.z)) {
                        continue;
                    }
                    double distance = (dx * dx) + (dz * dz) + (dy * dy * 0.5);
                    if (distance < bestDistance) {
                        bestDistance = distance;
                        best = candidate;
                    }
                }
            }
        }
        return Optional.ofNullable(best);
    }

    /**
     * Walks the parent links back from the goal until it reaches the start, which has no entry,
     * and then reverses the list.
     */
    private static List<Point> reconstruct(Map<Point, Point> cameFrom, Point current) {
        List<Point> reversed = new ArrayList<>();
        reversed.add(current);
        while (cameFrom.containsKey(current)) {
            current = cameFrom.get(current);
            reversed.add(current);
        }
        Collections.reverse(reversed);
        return reversed;
    }

    // Keeps the endpoints and every point where the step direction changes
    private static List<Point> compress(List<Point> route) {
        // Routes of zero, one or two points have no interior points to drop.
        if (route.size() < 3) {
            return List.copyOf(route);
        }
        List<Point> compressed = new ArrayList<>();
        compressed.add(route.getFirst());
        for (int index = 1; index < route.size() - 1; index++) {
            Point previous = route.get(index - 1);
            Point current = route.get(index);
            Point next = route.get(index + 1);
            int firstX = Integer.signum(current.x - previous.x);
            int firstY = Integer.signum(current.y - previous.y);
            int firstZ = Integer.signum(current.z - previous.z);
            int secondX = Integer.signum(next.x - current.x);
            int secondY = Integer.signum(next.y - current.y);
            int secondZ = Integer.signum(next.z - current.z);
            // For the route (0,0,0), (1,0,0), (2,0,0), (3,0,1), the point (1,0,0) is dropped
            // because the direction stays the same. The point (2,0,0) is kept because the
            // direction changes from (1,0,0) to (1,0,1).
            if (firstX != secondX || firstY != secondY || firstZ != secondZ) {
                compressed.add(current);
            }
        }
        compressed.add(route.getLast());
        return List.copyOf(compressed);
    }

    /**
     * Estimates straight-line horizontal distance plus the height gap at the cheapest vertical
     * rate, the drop rate. For example, from (0,0,0) to (3,2,4) the estimate is 5 + 0.36 = 5.36.
     */
    private static double heuristic(Point from, Point to) {
        double dx = from.x - to.x;
        double dz = from.z - to.z;
        return Math.hypot(dx, dz) + Math.abs(from.y - to.y) * 0.18;
    }
}
