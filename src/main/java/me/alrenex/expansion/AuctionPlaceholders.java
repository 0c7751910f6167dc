/*
 * Answers PlaceholderAPI requests under the blauction prefix. The created count and the profit
 * come from the requested player's stats, looked up by UUID. The active count comes from scanning
 * the live listings for that seller. A null player or an unknown name returns null, which leaves
 * the text as typed, as the placeholder test shows with %blauction_other%.
 */
package me.alrenex.expansion;

import me.alrenex.BLAuction;
import me.alrenex.stats.PlayerStats;

import me.clip.placeholderapi.expansion.PlaceholderExpansion;

import org.bukkit.OfflinePlayer;

/**
 * %blauction_created%, %blauction_profit% and %blauction_active%: the figures of the profile screen.
 */
public class AuctionPlaceholders extends PlaceholderExpansion {
    private final BLAuction plugin;

    public AuctionPlaceholders(BLAuction plugin) {
        this.plugin = plugin;
    }

    @Override
    public String getIdentifier() {
        return "blauction";
    }

    @Override
    public String getAuthor() {
        return "alrenex";
    }

    @Override
    public String getVersion() {
        return plugin.getDescription().getVersion();
    }

    @Override
    public String onRequest(OfflinePlayer player, String params) {
        if (player == null) {
            return null;
        }

        PlayerStats stats = plugin.getPlayerDataManager().getPlayerStats(player.getUniqueId());
        switch (params) {
            case "created":
                return String.valueOf(stats.getAuctionsCreated());
            case "profit":
                // Uses two decimals in the default locale. For example, a sale for 100 prints
                // 100.00, and a purchase for 100 prints -100.00.
                return String.format("%.2f", stats.getProfit());
            case "active":
                return String.valueOf(plugin.getAuctionManager().getActiveAuctions().stream()
                        .filter(a -> a.getSellerId().equals(player.getUniqueId()))
                        .count());
            default:
                return null;
        }
    }
}
