package es.valtetec.client;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;

/**
 * Turns the held state and queued clicks of a key into one accepted press per physical press.
 * A key held for several ticks, its auto-repeat, or the same press seen both as a screen event and
 * as a queued binding click are all accepted once; the key must be seen released before the next
 * press counts. Used only from the client thread, so it keeps no synchronisation.
 */
@Environment(EnvType.CLIENT)
public final class MenuPressLatch {
    /**
     * True while a new press may be accepted. It starts armed so the very first press counts.
     */
    private boolean armed = true;

    /**
     * Returns true only for the first update of a press. A press is any update where the key is
     * held or a click was queued; a release is an update with neither.
     */
    public boolean update(boolean held, boolean clicked) {
        // The key being up with no queued click is the only state that re-arms, so a tap that is
        // both pressed and released between two updates still counts, through its click.
        if (!held && !clicked) {
            // Seeing the key released is the only thing that re-arms the latch.
            armed = true;
            return false;
        }
        if (!armed) {
            // A click queued while disarmed, with no release seen in between, cannot be told
            // apart from the press already accepted, so it is ignored rather than toggling twice.
            return false;
        }
        // Disarming before returning sends a held key, its auto-repeat and a repeated click of the
        // same press into the branch above.
        armed = false;
        return true;
    }

    /**
     * Forgets the current press, for callers that know the key is up (a disconnect, or a key
     * release reported by a screen).
     */
    public void reset() {
        armed = true;
    }

    /**
     * Ignores the key until it has been seen released, e.g. after it was rebound while held, so
     * the press that set the binding cannot also toggle the menu.
     */
    public void suppressUntilRelease() {
        // Unlike reset, this takes effect even when no press was accepted, so a key already held
        // when this is called never counts.
        armed = false;
    }
}
