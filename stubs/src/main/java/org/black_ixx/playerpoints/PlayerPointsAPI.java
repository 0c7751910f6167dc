// Stand-in for PlayerPoints' API: whole points kept per player name.
package org.black_ixx.playerpoints;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class PlayerPointsAPI {
    private final Map<String, Integer> points = new ConcurrentHashMap<>();

    public int look(String playerName) {
        return playerName == null ? 0 : points.getOrDefault(playerName, 0);
    }

    public boolean give(String playerName, int amount) {
        if (playerName == null || amount < 0) {
            return false;
        }
        points.merge(playerName, amount, Integer::sum);
        return true;
    }

    /** Fails, and takes nothing, past the balance. */
    public boolean take(String playerName, int amount) {
        if (playerName == null || amount < 0 || look(playerName) < amount) {
            return false;
        }
        points.merge(playerName, -amount, Integer::sum);
        return true;
    }
}
