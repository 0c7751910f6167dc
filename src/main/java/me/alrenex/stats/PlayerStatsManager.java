/*
 * Keeps one PlayerStats per UUID in an in-memory HashMap. Lookups create a missing entry, joins
 * refresh the stored name, and the save methods put instances back into the same map.
 */
package me.alrenex.stats;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import me.alrenex.BLAuction;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;

public class PlayerStatsManager {

    private final BLAuction plugin;
    private final Map<UUID, PlayerStats> statsMap = new HashMap<>();

    public PlayerStatsManager(BLAuction plugin) {
        this.plugin = plugin;
    }

    public PlayerStats getPlayerStats(UUID playerId) {
        // A new entry takes the online player's name, or "Unknown" when the player is offline.
        return statsMap.computeIfAbsent(playerId, id -> {
            Player player = Bukkit.getPlayer(id);
            return new PlayerStats(id, player != null ? player.getName() : "Unknown");
        });
    }

    public void savePlayerStats(PlayerStats stats) {
        if (stats != null) {
            statsMap.put(stats.getPlayerId(), stats);
        }
    }

    public void onPlayerJoin(Player player) {
        PlayerStats stats = getPlayerStats(player.getUniqueId());
        stats.setPlayerName(player.getName());
    }

    public void saveAllStats() {
        statsMap.values().forEach(this::savePlayerStats);
    }
}
