/*
 * Spawns guide particles along the tracked mission's route, a short distance ahead of the player.
 * tick runs only on every fourth value of method_75260 and only when a usable same-world route
 * exists. It copies the route and samples three points at growing lookahead distances with
 * sampleAhead. sampleAhead first projects the player onto the nearest segment with
 * closestProjection, then walks forward along the segments by the requested length. Each orb bobs
 * and circles slightly around its sample, and some gates add a second particle.
 */
package es.valtetec.client;

import java.util.List;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_2398;
import net.minecraft.class_243;
import net.minecraft.class_310;

/**
 * Efectos visuales que guían al jugador por la ruta de la misión seguida.
 *
 * <p>Dibuja orbes de partículas que avanzan sobre el recorrido por delante del
 * jugador, partiendo del punto de la ruta más cercano a su posición.
 */
@Environment(EnvType.CLIENT)
public final class ValtetecTrailEffects {
    /**
     * Base lookaheads in blocks. phaseOffset adds 0 to 2.5, so each orb slides forward and snaps
     * back. maximumGuideDistance assumes the last entry is the largest.
     */
    private static final double[] ORB_LOOKAHEADS = {3.5, 7.5, 11.5};
    private static final double ORB_HEIGHT = 0.72;
    private static final int PARTICLE_INTERVAL_TICKS = 4;

    private ValtetecTrailEffects() {
    }

    public static void tick(class_310 client) {
        ValtetecClient.TrackedQuest mission = ValtetecClient.getCurrentTrackedQuest();
        // The route needs at least two points to form a segment. The modulo gate throttles
        // spawning to one tick in four.
        if (client.field_1724 == null || client.field_1687 == null
                || mission == null || !mission.sameWorld
                || !ValtetecClient.isValtetecModeActive()
                || mission.route == null || mission.route.size() < 2
                || client.field_1687.method_75260() % PARTICLE_INTERVAL_TICKS != 0) {
            return;
        }

        // List.copyOf fixes the points for this call and throws if any point is null.
        List<ValtetecClient.RoutePoint> route = List.copyOf(mission.route);
        // Divided by 20 to give seconds.
        double time = client.field_1687.method_75260() / 20.0D;
        // For example, time = 2 s gives 2.9 % 2.5 = 0.4. The cycle repeats every 2.5 / 1.45 ≈ 1.72
        // s.
        double phaseOffset = positiveModulo(time * 1.45D, 2.5D);

        for (int orb = 0; orb < ORB_LOOKAHEADS.length; orb++) {
            double distanceAhead = ORB_LOOKAHEADS[orb] + phaseOffset;
            // A null anchor only comes from invalid input; that orb is skipped for this tick.
            ValtetecClient.RoutePoint anchor = sampleAhead(route, client.field_1724.method_73189(), distanceAhead);
            if (anchor == null) {
                continue;
            }

            double localPhase = time * 3.2D + orb * 1.15D;
            // Each orb's phase is offset by 1.15 rad, so the orbs bob out of step. The bob is
            // ±0.16 and the circle radius is 0.11 at 0.72 of that rate.
            double hover = Math.sin(localPhase) * 0.16D;
            double orbit = 0.11D;
            double x = anchor.x() + Math.cos(localPhase * 0.72D) * orbit;
            double y = anchor.y() + ORB_HEIGHT + hover;
            double z = anchor.z() + Math.sin(localPhase * 0.72D) * orbit;

            client.field_1687.method_8406(class_2398.field_11207, x, y, z, 0.0D, 0.006D, 0.0D);
            // Adding twice the orb staggers the extra particle across the gates. With the 4-tick
            // gate above, this fires for orb 0 or orb 2 on alternating gates and never for orb 1.
            if ((client.field_1687.method_75260() + orb * 2L) % 8L == 0L) {
                client.field_1687.method_8406(orb == 0 ? class_2398.field_29644 : class_2398.field_29642, x, y, z,
                        Math.cos(localPhase) * 0.012D, 0.014D, Math.sin(localPhase) * 0.012D);
            }
        }
    }

    static int guideOrbCount() {
        return ORB_LOOKAHEADS.length;
    }

    /**
     * Returns 11.5 + 2.5 = 14.0. This is the upper bound of any distance tick requests, because
     * phaseOffset stays below 2.5.
     */
    static double maximumGuideDistance() {
        return ORB_LOOKAHEADS[ORB_LOOKAHEADS.length - 1] + 2.5D;
    }

    static ValtetecClient.RoutePoint sampleAhead(List<ValtetecClient.RoutePoint> route,
                                                 class_243 player,
                                                 double requestedDistance) {
        if (route == null || route.size() < 2 || player == null) {
            return null;
        }

        Projection projection = closestProjection(route, player);
        // Negative distances are clamped to 0, which returns the projected point itself.
        double remaining = Math.max(0.0D, requestedDistance);
        ValtetecClient.RoutePoint from = projection.point();
        // The first segment runs from the projected point, not the segment start, so distance is
        // measured from the player's spot on the route.
        for (int index = projection.segment(); index < route.size() - 1; index++) {
            ValtetecClient.RoutePoint to = route.get(index + 1);
            double length = distance(from, to);
            // Segments of near-zero length never return and consume nothing. For example, from
            // (0,0,0) to (4,0,0) and then to (4,0,6), a request of 7 leaves 3 over a length of 6
            // and yields (4,0,3).
            if (length >= remaining && length > 0.0001D) {
                return interpolate(from, to, remaining / length);
            }
            remaining -= length;
            from = to;
        }
        // Requests past the route's end clamp to its last point.
        return route.getLast();
    }

    private static Projection closestProjection(List<ValtetecClient.RoutePoint> route, class_243 player) {
        int bestSegment = 0;
        double bestDistanceSq = Double.POSITIVE_INFINITY;
        // The strict < below keeps the earliest segment on ties.
        ValtetecClient.RoutePoint bestPoint = route.getFirst();

        for (int index = 0; index < route.size() - 1; index++) {
            ValtetecClient.RoutePoint from = route.get(index);
            ValtetecClient.RoutePoint to = route.get(index + 1);
            double dx = to.x() - from.x();
            double dy = to.y() - from.y();
            double dz = to.z() - from.z();
            double lengthSq = dx * dx + dy * dy + dz * dz;
            // Projects the player onto the segment line as a fraction of its length. A degenerate
            // segment uses its start point.
            double progress = lengthSq < 0.0001D ? 0.0D
                    : ((player.field_1352 - from.x()) * dx + (player.field_1351 - from.y()) * dy
                    + (player.field_1350 - from.z()) * dz) / lengthSq;
            // Clamping keeps the candidate on the segment itself, not on its extension.
            progress = Math.max(0.0D, Math.min(1.0D, progress));

            ValtetecClient.RoutePoint point = interpolate(from, to, progress);
            double distanceSq = player.method_1028(point.x(), point.y(), point.z());
            if (distanceSq < bestDistanceSq) {
                bestDistanceSq = distanceSq;
                bestSegment = index;
                bestPoint = point;
            }
        }
        return new Projection(bestSegment, bestPoint);
    }

    private static ValtetecClient.RoutePoint interpolate(ValtetecClient.RoutePoint from,
                                                         ValtetecClient.RoutePoint to,
                                                         double progress) {
        return new ValtetecClient.RoutePoint(
                from.x() + (to.x() - from.x()) * progress,
                from.y() + (to.y() - from.y()) * progress,
                from.z() + (to.z() - from.z()) * progress);
    }

    private static double distance(ValtetecClient.RoutePoint from, ValtetecClient.RoutePoint to) {
        double dx = from.x() - to.x();
        double dy = from.y() - to.y();
        double dz = from.z() - to.z();
        return Math.sqrt(dx * dx + dy * dy + dz * dz);
    }

    private static double positiveModulo(double value, double modulus) {
        double result = value % modulus;
        // Java's % keeps the sign of the dividend, so -0.5 % 2.5 = -0.5, which is shifted to 2.0.
        return result < 0.0D ? result + modulus : result;
    }

    @Environment(EnvType.CLIENT)
    private record Projection(int segment, ValtetecClient.RoutePoint point) {
    }
}
