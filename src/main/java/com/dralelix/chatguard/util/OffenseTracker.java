/*
 * Counts offences per player inside a window that opens at the first counted offence; after more
 * than windowMillis, the next offence restarts the count at 1. Both maps share the object's lock,
 * and callers pass the time in windowMillis units.
 */
package com.dralelix.chatguard.util;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public final class OffenseTracker {

    private final Map<UUID, Long> firstOffenseTime = new HashMap<>();
    private final Map<UUID, Integer> offenseCount = new HashMap<>();
    private final long windowMillis;

    public OffenseTracker(long windowMillis) {
        this.windowMillis = windowMillis;
    }

    public synchronized int registerOffense(UUID playerId, long now) {
        Long first = firstOffenseTime.get(playerId);
        // A gap of exactly windowMillis still counts; with a window of 60000 and a first offence
        // at 0, an offence at 60000 returns 2, and one at 60001 returns 1.
        if (first == null || now - first > windowMillis) {
            firstOffenseTime.put(playerId, now);
            offenseCount.put(playerId, 1);
            return 1;
        }
        int count = offenseCount.getOrDefault(playerId, 0) + 1;
        offenseCount.put(playerId, count);
        return count;
    }

    public synchronized int getOffenseCount(UUID playerId, long now) {
        Long first = firstOffenseTime.get(playerId);
        // An expired entry reports 0 but stays stored until the next offence or a clear.
        if (first == null || now - first > windowMillis) return 0;
        return offenseCount.getOrDefault(playerId, 0);
    }

    public synchronized void clear(UUID playerId) {
        firstOffenseTime.remove(playerId);
        offenseCount.remove(playerId);
    }

    public synchronized void clearAll() {
        firstOffenseTime.clear();
        offenseCount.clear();
    }
}
