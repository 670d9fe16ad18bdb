/*
 * Traces MenuPressLatch through held and clicked updates. It shows one accepted press per physical
 * press, suppression that lasts until a release, and reset re-arming the latch with no release.
 */
package es.valtetec.client;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class MenuPressLatchTest {
    @Test
    void acceptsEachPhysicalPressOnce() {
        MenuPressLatch latch = new MenuPressLatch();
        assertTrue(latch.update(true, true), "first press");
        assertFalse(latch.update(true, false), "still held");
        assertFalse(latch.update(true, true), "auto-repeat or the same press seen again");
        assertFalse(latch.update(false, false), "release");
        // This click arrives with the key already up, yet it counts as a new press because the
        // update before it re-armed the latch.
        assertTrue(latch.update(false, true), "a tap within one tick after a release");
        assertFalse(latch.update(false, true), "a click with no release seen in between");
    }

    @Test
    void suppressedPressWaitsForRelease() {
        MenuPressLatch latch = new MenuPressLatch();
        latch.suppressUntilRelease();
        assertFalse(latch.update(true, true));
        assertFalse(latch.update(false, false));
        // The suppressed press stays ignored; only after the release does an update with the key
        // held, and no click, count.
        assertTrue(latch.update(true, false));
    }

    @Test
    void resetArmsTheNextPress() {
        MenuPressLatch latch = new MenuPressLatch();
        assertTrue(latch.update(true, true));
        latch.reset();
        assertTrue(latch.update(true, true));
    }
}
