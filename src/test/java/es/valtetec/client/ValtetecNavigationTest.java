package es.valtetec.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.function.BiPredicate;

import host.game.GameHost;
import net.minecraft.class_310;
import net.minecraft.class_412;
import net.minecraft.class_638;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/** The route to the tracked target: the pathfinder alone, then the manager in the stand-in server's worlds. */
class ValtetecNavigationTest {
    private final class_310 client = class_310.method_1551();

    @AfterEach
    void leave() {
        class_412.disconnect(client);
    }

    /** A flat grid at y 1 where the predicate marks solid columns. */
    private static ClientRoutePathfinder.Search search(BiPredicate<Integer, Integer> solid, int targetX) {
        ClientRoutePathfinder.GridAccess grid = new ClientRoutePathfinder.GridAccess() {
            @Override
            public boolean walkable(int x, int y, int z) {
                return y == 1 && !solid.test(x, z);
            }

            @Override
            public boolean bodyPassable(int x, int y, int z) {
                return !solid.test(x, z);
            }
        };
        ClientRoutePathfinder.Search search = ClientRoutePathfinder.begin(grid, new ClientRoutePathfinder.Point(0, 1, 0),
                new ClientRoutePathfinder.Point(targetX, 1, 0), new ClientRoutePathfinder.Bounds(-20, 30, 0, 3, -20, 20),
                60_000);
        while (search.advance(96) == ClientRoutePathfinder.Status.SEARCHING) {
            // the manager spreads this over ticks
        }
        return search;
    }

    @Test
    void pathfinderGoesAroundAWallAndFailsWhenTheTargetIsWalledIn() {
        ClientRoutePathfinder.Search around = search((x, z) -> x == 5 && Math.abs(z) <= 5, 10);
        assertEquals(ClientRoutePathfinder.Status.FOUND, around.status());
        List<ClientRoutePathfinder.Point> route = around.result();
        assertEquals(List.of(new ClientRoutePathfinder.Point(0, 1, 0), new ClientRoutePathfinder.Point(10, 1, 0)),
                List.of(route.getFirst(), route.getLast()));
        assertTrue(route.stream().anyMatch(point -> Math.abs(point.z()) >= 6), "past the wall's end");

        // A ring of wall three blocks around the target: the open cells run out.
        ClientRoutePathfinder.Search walledIn = search((x, z) -> Math.max(Math.abs(x - 20), Math.abs(z)) == 3, 20);
        assertEquals(ClientRoutePathfinder.Status.FAILED, walledIn.status());
        assertTrue(walledIn.result().isEmpty());
    }

    private void join() {
        GameHost.start();
        DiverCraftServerConnector.connect(client);
        GameHost.ticks(2);
    }

    private ValtetecClient.TrackedQuest routed() {
        for (int tick = 0; tick < 40 && !ValtetecClient.getCurrentTrackedQuest().hasRouteStep; tick++) {
            GameHost.tick();
        }
        ValtetecClient.TrackedQuest tracked = ValtetecClient.getCurrentTrackedQuest();
        assertTrue(tracked.hasRouteStep, "a route within 40 ticks");
        return tracked;
    }

    @Test
    void trackedQuestBehindTheGuildWallGetsARouteAroundItThatShortensAsThePlayerWalks() {
        join();
        ValtetecClient.TrackedQuest tracked = routed();

        double straight = Math.hypot(tracked.x - client.field_1724.x, tracked.z - client.field_1724.z);
        assertTrue(tracked.routeDistance > straight + 4, tracked.routeDistance + " against " + straight);
        // The wall stands at x 8 from z -14 to 4: the route passes its end, never through it.
        assertTrue(tracked.route.stream().noneMatch(p -> p.x() >= 8 && p.x() < 9 && p.z() >= -14 && p.z() < 5));
        assertTrue(tracked.route.stream().anyMatch(p -> p.z() >= 5));
        GameHost.frame();
        assertEquals(2, client.field_1773.lastSubmissions.size(), "route, then rings");
        assertTrue(client.field_1773.lastSubmissions.getFirst() > 0);
        assertEquals(1, client.field_1773.lastBeams);

        // Facing the next step, W walks 0.2 blocks a tick.
        double before = tracked.routeDistance;
        client.field_1724.yaw = (float) Math.toDegrees(Math.atan2(-(tracked.nextX - client.field_1724.x),
                tracked.nextZ - client.field_1724.z));
        GameHost.keyDown(87);
        GameHost.ticks(10);
        GameHost.keyUp(87);
        assertEquals(before - 2.0, ValtetecClient.getCurrentTrackedQuest().routeDistance, 0.3);

        ValtetecClient.toggleTracking("historia_gremio");
        GameHost.tick();
        GameHost.frame();
        assertNull(ValtetecClient.getCurrentTrackedQuest());
        assertEquals(List.of(), client.field_1773.lastSubmissions, "untracked: nothing drawn");
    }

    @Test
    void aTargetInAnotherWorldHasNoRouteUntilTheLevelChangeThatAlsoResetsAndResyncs() {
        join();
        ValtetecClient.toggleTracking("mazmorra_piso5");
        GameHost.ticks(5);
        ValtetecClient.TrackedQuest elsewhere = ValtetecClient.getCurrentTrackedQuest();
        assertEquals("mazmorra_piso5", elsewhere.id);
        assertFalse(elsewhere.sameWorld);
        assertTrue(elsewhere.route.isEmpty());
        GameHost.frame();
        assertEquals(List.of(0, 0), List.of(client.field_1773.lastSubmissions.size(), client.field_1773.lastBeams));

        // The server moves the player on the next tick; the client drops target and catalogue and asks again.
        class_638 orario = client.field_1687;
        GameHost.command("mundo mazmorra");
        GameHost.tick();
        assertNotSame(orario, client.field_1687);
        assertNull(ValtetecClient.getCurrentTrackedQuest());
        assertTrue(ValtetecClient.getTrackerTargets().isEmpty());
        GameHost.tick();
        assertTrue(ValtetecClient.getCurrentTrackedQuest().sameWorld);
        assertTrue(ValtetecClient.getTrackerTargets().stream()
                .allMatch(target -> target.sameWorld() == target.id().equals("lugar_piso5")));
        assertTrue(routed().routeDistance > 17.5, "around the cobblestone wall, 17 in a straight line");
    }
}
