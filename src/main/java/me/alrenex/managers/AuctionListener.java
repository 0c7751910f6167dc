package me.alrenex.managers;

import me.alrenex.BLAuction;

import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.player.PlayerJoinEvent;

/**
 * Hands clicks in the auction menus to AuctionGUI by the open view's title, and prepares a joining
 * player's data.
 */
public class AuctionListener implements Listener {
    private final BLAuction plugin;

    public AuctionListener(BLAuction plugin) {
        this.plugin = plugin;
    }

    @EventHandler
    public void onInventoryClick(InventoryClickEvent event) {
        AuctionGUI gui = plugin.getAuctionGUI();
        String title = event.getView().getTitle();

        // The auction title is followed by the page counter, so it is matched by its start.
        if (title.startsWith(gui.getAuctionTitle())) {
            gui.handleAuctionMenuClick(event);
        } else if (title.equals("§6Выберите категорию")) {
            gui.handleCategoriesClick(event);
        } else if (title.equals(gui.getStorageTitle())) {
            gui.handleStorageClick(event);
        } else if (title.equals(gui.getProfileTitle())) {
            gui.handleProfileClick(event);
        }
    }

    /**
     * Listings loaded from the database have no live seller, so the seller's own ones get it back
     * here and show the cancel line again.
     */
    @EventHandler
    public void onPlayerJoin(PlayerJoinEvent event) {
        Player player = event.getPlayer();
        plugin.getPlayerDataManager().onPlayerJoin(player);
        plugin.getAuctionManager().getActiveAuctions().forEach(auction -> auction.setSeller(player));
    }
}
