/*
 * Holds one listing of an item for sale and carries out its purchase, expiry and menu display. A
 * listing starts with the configured duration as its remaining time and counts as active while
 * that time is above zero. buyItem checks this, charges the buyer in PlayerPoints for the "donor"
 * type or in Vault money otherwise, credits the seller, records stats for both, hands over the
 * item and then asks the auction manager to drop the listing. expireAuction instead returns the
 * item to the seller's storage before removing the listing. The stored item is cloned on the way
 * in and by both public getters, so callers cannot alter the listing's copy.
 */
package me.alrenex;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.milkbowl.vault.economy.Economy;
import net.milkbowl.vault.economy.EconomyResponse;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;

public class Auction {
    private final UUID id;
    private final UUID sellerId;
    private final String sellerName;
    /**
     * Live player handle, set when the listing is built from an online Player or later through
     * setSeller; it stays null for listings built from a UUID and name, which hides the cancel
     * line in the menu lore.
     */
    private Player seller;
    private final ItemStack itemStack;
    private final double price;
    private final int amount;
    /**
     * Seconds left; setTimeRemaining clamps it at zero, and zero makes isActive false.
     */
    private int timeRemaining;
    private final Economy economy;
    private final BLAuction plugin;
    private final String auctionType;
    /**
     * Creation time in Unix seconds, not milliseconds.
     */
    private long createdAt;
    
    /**
     * Filled in by buyItem before payment is attempted, so a purchase that stops on funds still
     * leaves these set; setBuyer can also set them directly.
     */
    private UUID buyerId;
    private String buyerName;
    private double finalPrice;

    public Auction(UUID id, Player seller, ItemStack item, double price, int amount, 
                  Economy economy, BLAuction plugin) {
        // Delegates to the UUID-based constructor with type "normal", then keeps the Player so
        // createAuctionItem can show the cancel action.
        this(id, seller.getUniqueId(), seller.getName(), item, price, amount, economy, plugin, "normal");
        this.seller = seller;
    }

    public Auction(UUID id, Player seller, ItemStack item, double price, int amount, 
                  Economy economy, BLAuction plugin, String auctionType) {
        this(id, seller.getUniqueId(), seller.getName(), item, price, amount, economy, plugin, auctionType);
        this.seller = seller;
    }

    public Auction(UUID id, UUID sellerId, String sellerName, ItemStack item, double price, int amount, 
                  Economy economy, BLAuction plugin) {
        this(id, sellerId, sellerName, item, price, amount, economy, plugin, "normal");
    }

    public Auction(UUID id, UUID sellerId, String sellerName, ItemStack item, double price, int amount, 
                  Economy economy, BLAuction plugin, String auctionType) {
        this.id = id;
        this.sellerId = sellerId;
        this.sellerName = sellerName;
        // Cloned so later changes to the caller's stack do not alter the listing.
        this.itemStack = item.clone();
        this.price = price;
        this.amount = amount;
        this.economy = economy;
        this.plugin = plugin;
        this.auctionType = auctionType;
        // Reads settings.auction-duration from the config, 86400 seconds (24:00:00) when absent,
        // so plugin must be non-null here.
        this.timeRemaining = plugin.getAuctionDuration();
        this.createdAt = System.currentTimeMillis() / 1000L;
    }

    public ItemStack getItem() {
        return itemStack.clone();
    }

    /**
     * Returns silently for an inactive listing, and with a message when sellers buy their own
     * item, no economy is available, or the balance is too low; stats, delivery and removal happen
     * only after payment succeeds, so every early return leaves the listing in place.
     */
    public void buyItem(Player buyer) {
        if (!isActive()) return;
        
        if (buyer.getUniqueId().equals(sellerId)) {
            buyer.sendMessage(plugin.getMessageManager().getAuctionMessage("cannot-buy-own"));
            return;
        }
        
        this.buyerId = buyer.getUniqueId();
        this.buyerName = buyer.getName();
        this.finalPrice = price;
        
        if ("donor".equals(auctionType)) {
            Object playerPointsAPI = plugin.getPlayerPointsAPI();
            if (playerPointsAPI == null) {
                buyer.sendMessage(plugin.getMessageManager().getGeneralMessage("economy-disabled"));
                return;
            }
            
            // PlayerPoints is accessed via reflection so it stays an optional dependency
            try {
                // Balance is looked up by player name; price is compared as a double but charged
                // as (int) price, so a price of 10.9 is checked against 10.9 and 10 points are
                // taken and given.
                int currentBalance = (int) playerPointsAPI.getClass().getMethod("look", String.class).invoke(playerPointsAPI, buyer.getName());
                if (currentBalance >= price) {
                    Object taken = playerPointsAPI.getClass().getMethod("take", String.class, int.class).invoke(playerPointsAPI, buyer.getName(), (int)price);
                    // A take that returns false is treated as insufficient funds; any other result
                    // counts as success.
                    if (Boolean.FALSE.equals(taken)) {
                        buyer.sendMessage(plugin.getMessageManager().getAuctionMessage("not-enough-money"));
                        return;
                    }
                    try {
                        // The seller is paid by name through the offline player record, so they
                        // can be credited while not online.
                        playerPointsAPI.getClass().getMethod("give", String.class, int.class).invoke(playerPointsAPI, Bukkit.getOfflinePlayer(sellerId).getName(), (int)price);
                    } catch (Exception e) {
                        // The seller could not be paid, so the buyer gets the taken points back.
                        playerPointsAPI.getClass().getMethod("give", String.class, int.class).invoke(playerPointsAPI, buyer.getName(), (int)price);
                        // Rethrown so the outer catch logs it and reports the economy as disabled.
                        throw e;
                    }
                } else {
                    buyer.sendMessage(plugin.getMessageManager().getAuctionMessage("not-enough-money"));
                    return;
                }
            } catch (Exception e) {
                // Any reflection failure, such as a missing method or a non-int balance, lands
                // here and ends the purchase before the item is delivered.
                plugin.getLogger().warning("Ошибка PlayerPoints: " + e);
                buyer.sendMessage(plugin.getMessageManager().getGeneralMessage("economy-disabled"));
                return;
            }
        } else {
            if (economy == null) {
                buyer.sendMessage(plugin.getMessageManager().getGeneralMessage("economy-disabled"));
                return;
            }
            
            // Checked before withdrawing, and the withdrawal result is checked again because a
            // provider can still refuse it.
            if (!economy.has(buyer, finalPrice)) {
                buyer.sendMessage(plugin.getMessageManager().getAuctionMessage("not-enough-money"));
                return;
            }
            
            EconomyResponse withdrawal = economy.withdrawPlayer(buyer, finalPrice);
            if (withdrawal == null || !withdrawal.transactionSuccess()) {
                buyer.sendMessage(plugin.getMessageManager().getAuctionMessage("not-enough-money"));
                return;
            }
            // Deposited to the offline player so the seller is credited whether or not they are
            // online.
            economy.depositPlayer(Bukkit.getOfflinePlayer(sellerId), finalPrice);
        }
        
        // finalPrice equals the listing price, so both stats move by the same amount.
        plugin.getPlayerDataManager().getPlayerStats(buyer.getUniqueId()).addAuctionWon(finalPrice);
        plugin.getPlayerDataManager().getPlayerStats(sellerId).addRevenue(finalPrice);
        
        ItemStack itemToGive = itemStack.clone();
        // The stored stack's own count is replaced by amount, so amount decides how many the buyer
        // receives.
        itemToGive.setAmount(amount);
        
        // addItem returns the stacks that did not fit; these are dropped at the buyer's location
        // rather than lost.
        HashMap<Integer, ItemStack> leftover = buyer.getInventory().addItem(itemToGive);
        
        if (!leftover.isEmpty()) {
            for (ItemStack item : leftover.values()) {
                buyer.getWorld().dropItem(buyer.getLocation(), item);
            }
        }
        
        // Removal comes last, after payment and delivery.
        plugin.getAuctionManager().removeAuction(sellerId, id);
    }

    /**
     * Puts a copy of the item into the seller's storage with its price and a null last argument,
     * removes the listing, then messages the seller only if online; an offline seller still finds
     * the item in storage.
     */
    private void expireAuction() {
        plugin.getPlayerDataManager().addToStorage(sellerId, itemStack.clone(), price, null);
        plugin.getAuctionManager().removeAuction(sellerId, id);
        
        Player sellerPlayer = Bukkit.getPlayer(sellerId);
        if (sellerPlayer != null) {
            Map<String, String> placeholders = new HashMap<>();
            // The placeholder uses the raw material name, not the item's display name.
            placeholders.put("item", itemStack.getType().toString());
            placeholders.put("amount", String.valueOf(amount));
            sellerPlayer.sendMessage(plugin.getMessageManager().getAuctionMessage("expired", placeholders));
        }
    }

    /**
     * Builds a copy of the item for the menu with lore for seller, price, amount and remaining
     * time, a blank separator and the buy action; an item with no meta is returned as a plain copy
     * without lore.
     */
    public ItemStack createAuctionItem() {
        ItemStack displayItem = itemStack.clone();
        ItemMeta meta = displayItem.getItemMeta();
        
        if (meta != null) {
            Map<String, String> placeholders = new HashMap<>();
            placeholders.put("seller", sellerName);
            // Uses the Vault currency format when an economy exists, otherwise two decimals, so
            // 1500.0 shows as 1500.00.
            placeholders.put("price", economy != null ? economy.format(price) : String.format("%.2f", price));
            placeholders.put("amount", String.valueOf(amount));
            placeholders.put("time", formatTime(timeRemaining));
            
            List<String> lore = new ArrayList<>();
            
            lore.add(plugin.getMessageManager().getAuctionItemMessage("seller", placeholders));
            lore.add(plugin.getMessageManager().getAuctionItemMessage("price", placeholders));
            lore.add(plugin.getMessageManager().getAuctionItemMessage("amount", placeholders));
            lore.add(plugin.getMessageManager().getAuctionItemMessage("time-left", placeholders));
            lore.add("");
            lore.add(plugin.getMessageManager().getAuctionItemMessage("buy-action"));
            
            // The cancel line appears only while a live seller handle matching sellerId is held.
            if (seller != null && seller.getUniqueId().equals(sellerId)) {
                lore.add(plugin.getMessageManager().getAuctionItemMessage("cancel-action"));
            }
            
            meta.setLore(lore);
            displayItem.setItemMeta(meta);
        }
        
        return displayItem;
    }

    /**
     * Splits seconds into zero-padded hours, minutes and seconds; 90061 gives 25:01:01, as hours
     * are not wrapped into days.
     */
    private String formatTime(int seconds) {
        int hours = seconds / 3600;
        int minutes = (seconds % 3600) / 60;
        int secs = seconds % 60;
        return String.format("%02d:%02d:%02d", hours, minutes, secs);
    }

    /**
     * Ignores null and any player whose UUID differs from the seller's, so the handle always
     * belongs to the seller.
     */
    public void setSeller(Player player) {
        if (player != null && player.getUniqueId().equals(sellerId)) {
            this.seller = player;
        }
    }

    public void setBuyer(UUID buyerId, String buyerName) {
        this.buyerId = buyerId;
        this.buyerName = buyerName;
    }

    public UUID getId() { return id; }
    public UUID getSellerId() { return sellerId; }
    public String getSellerName() { return sellerName; }
    public Player getSeller() { return seller; }
    public ItemStack getItemStack() { return itemStack.clone(); }
    public double getPrice() { return price; }
    public int getAmount() { return amount; }
    public int getTimeRemaining() { return timeRemaining; }
    
    public void setTimeRemaining(int timeRemaining) { 
        // Negative values become 0, which marks the listing inactive.
        this.timeRemaining = Math.max(0, timeRemaining); 
    }
    
    public long getCreatedAt() { return createdAt; }
    public boolean isActive() { return timeRemaining > 0; }
    
    public UUID getBuyerId() { return buyerId; }
    public String getBuyerName() { return buyerName; }
    public String getAuctionType() { return auctionType; }
}
