/*
 * Parses a screen title shaped "[DMP|F or E|capacity|0 or 1]" into a family flag (F), a capacity
 * of 1 to 54 and a pending-custody flag (1). Any other shape gives an empty result.
 */
package es.valtetec.client;

import java.util.Optional;

public record PorterScreenContext(boolean family, int capacity, boolean pendingCustody) {
    private static final String PREFIX = "[DMP|";

    public static Optional<PorterScreenContext> parse(String title) {
        if (title == null || !title.startsWith(PREFIX) || !title.endsWith("]")) return Optional.empty();
        // The -1 limit keeps trailing empty parts, so "[DMP|F|9|]" yields three parts and then
        // fails the flag check. Example: "[DMP|E|27|1]" gives family false, capacity 27,
        // pendingCustody true.
        String[] parts = title.substring(PREFIX.length(), title.length() - 1).split("\\|", -1);
        if (parts.length != 3 || (!parts[0].equals("F") && !parts[0].equals("E"))) return Optional.empty();
        try {
            int capacity = Integer.parseInt(parts[1]);
            if (capacity < 1 || capacity > 54 || !(parts[2].equals("0") || parts[2].equals("1"))) return Optional.empty();
            return Optional.of(new PorterScreenContext(parts[0].equals("F"), capacity, parts[2].equals("1")));
        } catch (NumberFormatException ignored) {
            return Optional.empty();
        }
    }
}
