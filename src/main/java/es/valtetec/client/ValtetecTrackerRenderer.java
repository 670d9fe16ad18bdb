/*
 * Draws a tracking guide into the world each frame, before entities: a ribbon along the tracked
 * quest's route starting beside the player, two turning rings at the target, and a beam there.
 * render snapshots the route, or uses a straight player-to-target line when the route has under
 * two points, then finds the segment nearest the player and queues callbacks that emit quads.
 * buildRenderPoints resamples up to 24 units of route into camera-relative points that carry
 * along-route distances. renderRoute layers three ribbons on them, fading with distance and
 * crossed by moving pulses, while sideOffset mitres the corners so neighbouring quads meet.
 */
package es.valtetec.client;

import java.util.ArrayList;
import java.util.List;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.fabricmc.fabric.api.client.rendering.v1.world.WorldRenderContext;
import net.fabricmc.fabric.api.client.rendering.v1.world.WorldRenderEvents;
import net.minecraft.class_12249;
import net.minecraft.class_243;
import net.minecraft.class_310;
import net.minecraft.class_4587;
import net.minecraft.class_4588;
import net.minecraft.class_822;

@Environment(EnvType.CLIENT)
public final class ValtetecTrackerRenderer {
	/**
	 * In world units: at most 24 units of route are drawn, cut into pieces no longer than 0.55,
	 * and the target marks appear only within 768 units.
	 */
	private static final double MAX_VISIBLE_ROUTE_LENGTH = 24.0D;
	private static final double MAX_BEAM_DISTANCE = 768.0D;
	private static final double ROUTE_SAMPLE_LENGTH = 0.55D;
	/**
	 * Pulses repeat every 8 units along the ribbon, each 0.75 long, and move 1.8 units per second
	 * away from the player.
	 */
	private static final double PULSE_SPACING = 8.0D;
	private static final double PULSE_LENGTH = 0.75D;
	private static final double PULSE_SPEED = 1.8D;
	private static final int BEAM_COLOR = -11414;

	private ValtetecTrackerRenderer() {
	}

	public static void register() {
		WorldRenderEvents.BEFORE_ENTITIES.register(ValtetecTrackerRenderer::render);
	}

	/**
	 * Draws only when there is a player, a world, a tracked quest in the same world, and Valtetec
	 * mode is active.
	 */
	private static void render(WorldRenderContext context) {
		class_310 client = class_310.method_1551();
		ValtetecClient.TrackedQuest tracked = ValtetecClient.getCurrentTrackedQuest();
		class_4587 matrices = context.matrices();
		if (client.field_1724 == null || client.field_1687 == null || tracked == null || !tracked.sameWorld
				|| matrices == null || !ValtetecClient.isValtetecModeActive()) {
			return;
		}

		class_243 camera = context.worldState().field_63082.field_63078;
		double elapsedSeconds = System.nanoTime() / 1_000_000_000.0D;
		// List.copyOf fixes this frame's route in an unmodifiable copy, so the queued callbacks
		// draw it as read here even if tracked.route changes meanwhile.
		List<ValtetecClient.RoutePoint> routeSnapshot = tracked.route == null
				? List.of()
				: List.copyOf(tracked.route);
		List<ValtetecClient.RoutePoint> route = routeSnapshot.size() >= 2
				? routeSnapshot
				: directFallbackRoute(client.field_1724.method_73189(), tracked);

		// Checked again because the fallback is empty when the player position is null.
		if (route.size() >= 2) {
			class_243 playerPosition = client.field_1724.method_73189();
			int firstSegment = findClosestRouteSegment(route, playerPosition);
			context.commandQueue().method_73483(matrices, class_12249.method_76023(), (pose, vertices) -> renderRoute(
					pose,
					vertices,
					route,
					firstSegment,
					playerPosition,
					camera,
					elapsedSeconds));
		}

		// Squared distances avoid a square root: 768 squared is 589,824, so a target 800 units
		// away (640,000) gets neither rings nor beam.
		double targetDistanceSquared = client.field_1724.method_5649(tracked.x, tracked.y, tracked.z);
		if (targetDistanceSquared <= MAX_BEAM_DISTANCE * MAX_BEAM_DISTANCE) {
			context.commandQueue().method_73483(matrices, class_12249.method_76023(), (pose, vertices) -> renderTargetRings(
					pose,
					vertices,
					tracked.x - camera.field_1352,
					tracked.y + 0.08D - camera.field_1351,
					tracked.z - camera.field_1350,
					elapsedSeconds));
			matrices.method_22903();
			matrices.method_22904(tracked.x - camera.field_1352 - 0.5D, tracked.y - camera.field_1351,
					tracked.z - camera.field_1350 - 0.5D);
			// The time argument grows by 20 per second and wraps at 40, so it repeats every 2
			// seconds.
			class_822.method_3545(
					matrices,
					context.commandQueue(),
					class_822.field_4338,
					1.0F,
					(float) ((elapsedSeconds * 20.0D) % 40.0D),
					0,
					160,
					BEAM_COLOR,
					0.07F,
					0.22F);
			matrices.method_22909();
		}
	}

	/**
	 * Returns a two-point straight route from player to target, or an empty list if either is
	 * null.
	 */
	static List<ValtetecClient.RoutePoint> directFallbackRoute(class_243 playerPosition,
			ValtetecClient.TrackedQuest target) {
		if (playerPosition == null || target == null) {
			return List.of();
		}
		return List.of(
				new ValtetecClient.RoutePoint(playerPosition.field_1352, playerPosition.field_1351,
						playerPosition.field_1350),
				new ValtetecClient.RoutePoint(target.x, target.y, target.z));
	}

	/**
	 * The strict < keeps the earliest segment on ties. With two or more points the result is a
	 * valid segment index; otherwise the loop never runs and 0 comes back.
	 */
	private static int findClosestRouteSegment(List<ValtetecClient.RoutePoint> route, class_243 player) {
		int closest = 0;
		double closestDistanceSquared = Double.POSITIVE_INFINITY;
		for (int index = 0; index < route.size() - 1; index++) {
			ValtetecClient.RoutePoint start = route.get(index);
			ValtetecClient.RoutePoint end = route.get(index + 1);
			double distanceSquared = distanceToSegmentSquared(player, start, end);
			if (distanceSquared < closestDistanceSquared) {
				closestDistanceSquared = distanceSquared;
				closest = index;
			}
		}
		return closest;
	}

	/**
	 * Projects onto the segment and clamps t to [0,1] so the nearest point stays between its ends.
	 * Example: start (0,0,0), end (10,0,0) and point (12,3,0) give t 1.2, clamped to 1, nearest
	 * (10,0,0), result 4 + 9 = 13.
	 */
	private static double distanceToSegmentSquared(class_243 point, ValtetecClient.RoutePoint start,
			ValtetecClient.RoutePoint end) {
		double vx = end.x() - start.x();
		double vy = end.y() - start.y();
		double vz = end.z() - start.z();
		double lengthSquared = vx * vx + vy * vy + vz * vz;
		// A segment under 0.01 long would divide by nearly zero, so its start stands in for it.
		if (lengthSquared < 0.0001D) {
			return squaredDistance(point.field_1352, point.field_1351, point.field_1350, start.x(), start.y(),
					start.z());
		}
		double t = ((point.field_1352 - start.x()) * vx + (point.field_1351 - start.y()) * vy
				+ (point.field_1350 - start.z()) * vz) / lengthSquared;
		t = Math.max(0.0D, Math.min(1.0D, t));
		return squaredDistance(point.field_1352, point.field_1351, point.field_1350,
				start.x() + vx * t,
				start.y() + vy * t,
				start.z() + vz * t);
	}

	private static double squaredDistance(double ax, double ay, double az, double bx, double by, double bz) {
		double dx = ax - bx;
		double dy = ay - by;
		double dz = az - bz;
		return dx * dx + dy * dy + dz * dz;
	}

	/**
	 * Each piece gets a wide faint band (half-width 0.16), a narrow bright core raised 0.012 and,
	 * inside a pulse, a band raised 0.024, so the layers never share one plane.
	 */
	private static void renderRoute(class_4587.class_4665 pose, class_4588 vertices,
			List<ValtetecClient.RoutePoint> route, int firstSegment, class_243 player, class_243 camera,
			double elapsedSeconds) {
		List<RenderPoint> points = buildRenderPoints(route, firstSegment, player, camera);
		if (points.size() < 2) return;
		double pulseOffset = elapsedSeconds * PULSE_SPEED;
		for (int index = 0; index < points.size() - 1; index++) {
			RenderPoint start = points.get(index);
			RenderPoint end = points.get(index + 1);
			double routePosition = (start.distance() + end.distance()) * 0.5D;
			// Fade depends on the midpoint distance along the ribbon: 1 at its start, 1 - 0.82 =
			// 0.18 at 24 units, and about 1 - 0.39 × 0.82 ≈ 0.68 at 12 units.
			double fade = 1.0D - Math.pow(Math.min(1.0D, routePosition / MAX_VISIBLE_ROUTE_LENGTH), 1.35D) * 0.82D;
			addJoinedRibbonQuad(pose, vertices, points, index, 0.160D, 35, 201, 180, (int) (30.0D * fade), 0.0D);
			addJoinedRibbonQuad(pose, vertices, points, index, 0.032D, 116, 246, 220, (int) (88.0D * fade), 0.012D);
			// A piece is lit when its phase is within 0.75 of a pulse start; the sine lifts alpha
			// from 125 to 195 at the pulse middle and back, before fade is applied.
			double pulsePosition = positiveModulo(routePosition - pulseOffset, PULSE_SPACING);
			if (pulsePosition <= PULSE_LENGTH) {
				double pulseStrength = Math.sin(Math.PI * pulsePosition / PULSE_LENGTH);
				int alpha = (int) ((125.0D + pulseStrength * 70.0D) * fade);
				addJoinedRibbonQuad(pose, vertices, points, index, 0.072D, 255, 216, 105, alpha, 0.024D);
			}
		}
	}

	/**
	 * Starts at the player's projection onto the nearest segment and samples forward until 24
	 * units are covered. Each point is camera-relative, raised 0.045 above the route, and carries
	 * its distance along the drawn ribbon, which is 0 beside the player.
	 */
	private static List<RenderPoint> buildRenderPoints(List<ValtetecClient.RoutePoint> route, int firstSegment,
			class_243 player, class_243 camera) {
		List<RenderPoint> points = new ArrayList<>();
		double renderedLength = 0.0D;
		for (int index = firstSegment; index < route.size() - 1 && renderedLength < MAX_VISIBLE_ROUTE_LENGTH; index++) {
			ValtetecClient.RoutePoint start = route.get(index);
			ValtetecClient.RoutePoint end = route.get(index + 1);
			double dx = end.x() - start.x();
			double dy = end.y() - start.y();
			double dz = end.z() - start.z();
			double segmentLengthSquared = dx * dx + dy * dy + dz * dz;
			double segmentLength = Math.sqrt(segmentLengthSquared);
			// Near-zero or nearly vertical segments are skipped, since side offsets are computed
			// only in the horizontal plane.
			if (segmentLength < 0.01D || Math.hypot(dx, dz) < 0.01D) continue;

			double startAlong = 0.0D;
			if (index == firstSegment) {
				double projection = ((player.field_1352 - start.x()) * dx + (player.field_1351 - start.y()) * dy
						+ (player.field_1350 - start.z()) * dz) / segmentLengthSquared;
				startAlong = Math.max(0.0D, Math.min(1.0D, projection)) * segmentLength;
			}

			// Clipped to what is left of the 24-unit budget. Example: a 2-unit piece gives ceil(2
			// / 0.55) = 4 samples, so five points 0.5 apart.
			double usable = Math.min(segmentLength - startAlong, MAX_VISIBLE_ROUTE_LENGTH - renderedLength);
			if (usable < 0.01D) continue;
			int samples = Math.max(1, (int) Math.ceil(usable / ROUTE_SAMPLE_LENGTH));
			for (int sample = 0; sample <= samples; sample++) {
				double local = startAlong + usable * sample / samples;
				double t = local / segmentLength;
				RenderPoint point = new RenderPoint(
						start.x() + dx * t - camera.field_1352,
						start.y() + dy * t + 0.045D - camera.field_1351,
						start.z() + dz * t - camera.field_1350,
						renderedLength + local - startAlong);
				// A segment's last sample repeats the next segment's first, so points within 0.01
				// of the previous one are dropped.
				if (points.isEmpty() || points.get(points.size() - 1).distanceSquared(point) > 0.0001D) {
					points.add(point);
				}
			}
			renderedLength += usable;
		}
		return points;
	}

	/**
	 * sideOffset gives each shared point the same offset whichever quad asks, so neighbouring
	 * quads meet edge to edge; the corners are ordered to run round the quad.
	 */
	private static void addJoinedRibbonQuad(class_4587.class_4665 pose, class_4588 vertices,
			List<RenderPoint> points, int index, double halfWidth, int red, int green, int blue, int alpha,
			double verticalOffset) {
		RenderPoint start = points.get(index);
		RenderPoint end = points.get(index + 1);
		SideOffset startSide = sideOffset(points, index, halfWidth);
		SideOffset endSide = sideOffset(points, index + 1, halfWidth);
		addQuad(pose, vertices,
				start.x() + startSide.x(), start.y() + verticalOffset, start.z() + startSide.z(),
				start.x() - startSide.x(), start.y() + verticalOffset, start.z() - startSide.z(),
				end.x() - endSide.x(), end.y() + verticalOffset, end.z() - endSide.z(),
				end.x() + endSide.x(), end.y() + verticalOffset, end.z() + endSide.z(),
				red, green, blue, alpha);
	}

	/**
	 * End points use their single segment's perpendicular. Inner points take a joint direction
	 * that bisects the two unit perpendiculars, and the width is divided by the cosine to the next
	 * perpendicular so the ribbon keeps its width through turns. The 0.58 cosine floor and the
	 * 1.55 × halfWidth cap limit spikes. Example: a right-angle turn gives a cosine of about 0.707
	 * and a scale of about 1.41 × halfWidth.
	 */
	private static SideOffset sideOffset(List<RenderPoint> points, int index, double halfWidth) {
		RenderPoint current = points.get(index);
		if (index == 0) {
			return segmentSide(current, points.get(1), halfWidth);
		}
		if (index == points.size() - 1) {
			return segmentSide(points.get(index - 1), current, halfWidth);
		}

		SideOffset previous = segmentSide(points.get(index - 1), current, 1.0D);
		SideOffset next = segmentSide(current, points.get(index + 1), 1.0D);
		double jointX = previous.x() + next.x();
		double jointZ = previous.z() + next.z();
		double jointLength = Math.hypot(jointX, jointZ);
		// Perpendiculars that cancel mean the route doubles back, so the next segment's side is
		// used.
		if (jointLength < 0.01D) {
			return new SideOffset(next.x() * halfWidth, next.z() * halfWidth);
		}
		jointX /= jointLength;
		jointZ /= jointLength;
		double alignment = Math.max(0.58D, jointX * next.x() + jointZ * next.z());
		double scale = Math.min(halfWidth * 1.55D, halfWidth / alignment);
		return new SideOffset(jointX * scale, jointZ * scale);
	}

	/**
	 * Returns the horizontal perpendicular (-dz, dx) scaled to width; a piece with no horizontal
	 * length points it along z.
	 */
	private static SideOffset segmentSide(RenderPoint start, RenderPoint end, double width) {
		double dx = end.x() - start.x();
		double dz = end.z() - start.z();
		double length = Math.hypot(dx, dz);
		if (length < 0.001D) return new SideOffset(0.0D, width);
		return new SideOffset(-dz / length * width, dx / length * width);
	}

	/**
	 * pulse swings between 0 and 1 over about 2.1 seconds. The inner ring turns at 0.45 rad/s; the
	 * larger outer ring turns the other way at 0.30 rad/s and sits 0.014 higher.
	 */
	private static void renderTargetRings(class_4587.class_4665 pose, class_4588 vertices, double centerX,
			double centerY, double centerZ, double elapsedSeconds) {
		double pulse = (Math.sin(elapsedSeconds * 3.0D) + 1.0D) * 0.5D;
		renderRing(pose, vertices, centerX, centerY, centerZ, 0.62D + pulse * 0.08D, 0.76D + pulse * 0.08D,
				elapsedSeconds * 0.45D, 255, 211, 94, 112);
		renderRing(pose, vertices, centerX, centerY + 0.014D, centerZ, 1.02D + pulse * 0.12D, 1.09D + pulse * 0.12D,
				-elapsedSeconds * 0.30D, 57, 236, 202, 62);
	}

	private static void renderRing(class_4587.class_4665 pose, class_4588 vertices, double centerX, double centerY,
			double centerZ, double innerRadius, double outerRadius, double rotation, int red, int green, int blue,
			int alpha) {
		// Builds 24 flat quads of 15 degrees each, spanning inner to outer radius at one height.
		int sections = 24;
		for (int index = 0; index < sections; index++) {
			double angle0 = rotation + (Math.PI * 2.0D) * index / sections;
			double angle1 = rotation + (Math.PI * 2.0D) * (index + 1) / sections;
			double innerX0 = centerX + Math.cos(angle0) * innerRadius;
			double innerZ0 = centerZ + Math.sin(angle0) * innerRadius;
			double outerX0 = centerX + Math.cos(angle0) * outerRadius;
			double outerZ0 = centerZ + Math.sin(angle0) * outerRadius;
			double innerX1 = centerX + Math.cos(angle1) * innerRadius;
			double innerZ1 = centerZ + Math.sin(angle1) * innerRadius;
			double outerX1 = centerX + Math.cos(angle1) * outerRadius;
			double outerZ1 = centerZ + Math.sin(angle1) * outerRadius;
			addQuad(pose, vertices, innerX0, centerY, innerZ0, outerX0, centerY, outerZ0,
					outerX1, centerY, outerZ1, innerX1, centerY, innerZ1,
					red, green, blue, alpha);
		}
	}

	private static void addQuad(class_4587.class_4665 pose, class_4588 vertices, double x0, double y0, double z0,
			double x1, double y1, double z1, double x2, double y2, double z2, double x3, double y3, double z3,
			int red, int green, int blue, int alpha) {
		addVertex(pose, vertices, x0, y0, z0, red, green, blue, alpha);
		addVertex(pose, vertices, x1, y1, z1, red, green, blue, alpha);
		addVertex(pose, vertices, x2, y2, z2, red, green, blue, alpha);
		addVertex(pose, vertices, x3, y3, z3, red, green, blue, alpha);
	}

	private static void addVertex(class_4587.class_4665 pose, class_4588 vertices, double x, double y, double z,
			int red, int green, int blue, int alpha) {
		vertices.method_56824(pose, (float) x, (float) y, (float) z).method_1336(red, green, blue, alpha);
	}

	/**
	 * Java's % keeps the sign of the dividend: -3 % 8 is -3, which this turns into 5.
	 */
	private static double positiveModulo(double value, double modulus) {
		double result = value % modulus;
		return result < 0.0D ? result + modulus : result;
	}

	/**
	 * distance is the length along the drawn ribbon, not a straight-line distance.
	 */
	@Environment(EnvType.CLIENT)
	private record RenderPoint(double x, double y, double z, double distance) {
		private double distanceSquared(RenderPoint other) {
			double dx = x - other.x;
			double dy = y - other.y;
			double dz = z - other.z;
			return dx * dx + dy * dy + dz * dz;
		}
	}

	/**
	 * Holds the sideways edge offset in x and z only; y is never shifted.
	 */
	@Environment(EnvType.CLIENT)
	private record SideOffset(double x, double z) {
	}
}
