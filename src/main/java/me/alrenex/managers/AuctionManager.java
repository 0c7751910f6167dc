/*
 * Keeps every active auction in memory, grouped by seller id, loads them from the database on
 * construction and counts them down about once a second with a scheduler task. Players browse them
 * through their own category filter and auction type, paged by getFilteredAuctions and
 * getTotalPages. startAuction lists a new item after a cooldown check. Expiry moves the item into
 * the seller's storage through PlayerDataManager and drops the auction from memory and the
 * database. Category material sets are read from config once, at construction.
 */
package me.alrenex.managers;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

import me.alrenex.Auction;
import me.alrenex.BLAuction;
import me.alrenex.database.AuctionDatabase;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;

public class AuctionManager {
    private final BLAuction plugin;
    private final AuctionDatabase database;
    /**
     * Maps a seller id to that seller's auctions. A seller's entry is removed once it has no
     * auctions left.
     */
    private final ConcurrentHashMap<UUID, PlayerAuctions> activeAuctions;
    private final PlayerDataManager playerDataManager;
    /**
     * Maps a category key from config to its materials. loadCategories fills it once, so later
     * config changes do not reach it.
     */
    private final Map<String, Set<Material>> categories;
    /**
     * Maps a player id to the category key chosen as their filter. No entry means no filter.
     */
    private final Map<UUID, String> currentFilter;

    public AuctionManager(BLAuction plugin) {
        this.plugin = plugin;
        // database and playerDataManager are read from the plugin here, so both must be set up on
        // the plugin before this manager is built. A null database turns each load and save below
        // into a no-op.
        this.database = plugin.getDatabase();
        this.activeAuctions = new ConcurrentHashMap<>();
        this.categories = new HashMap<>();
        this.currentFilter = new ConcurrentHashMap<>();
        this.playerDataManager = plugin.getPlayerDataManager();
        // Categories are loaded before auctions, and the countdown task starts only after the
        // stored auctions are in memory.
        loadCategories();
        loadActiveAuctions();
        startAuctionTimer();
    }

    private void loadCategories() {
        // Загружаем категории из конфигурации
        if (plugin.getConfig().contains("categories")) {
            // Only direct children of categories are read, and each key becomes one category.
            for (String categoryKey : plugin.getConfig().getConfigurationSection("categories").getKeys(false)) {
                Set<Material> materials = new HashSet<>();
                List<String> itemNames = plugin.getConfig().getStringList("categories." + categoryKey + ".items");
                for (String itemName : itemNames) {
                    try {
                        // Names are upper-cased before lookup, so "diamond" in config resolves to
                        // DIAMOND. An unknown name is logged and skipped. A category whose names
                        // all fail keeps an empty set, so filtering by it matches nothing.
                        materials.add(Material.valueOf(itemName.toUpperCase()));
                    } catch (IllegalArgumentException e) {
                        plugin.getLogger().warning("Неизвестный материал в категории " + categoryKey + ": " + itemName);
                    }
                }
                categories.put(categoryKey, materials);
            }
        }
    }

    /**
     * Each player has a filter of their own; null clears it.
     */
    public void setFilter(UUID playerId, String filter) {
        if (filter == null) {
            currentFilter.remove(playerId);
        } else {
            currentFilter.put(playerId, filter);
        }
    }

    public String getCurrentFilter(UUID playerId) {
        return currentFilter.get(playerId);
    }

    public Map<String, String> getAvailableCategories() {
        // A LinkedHashMap keeps the keys in config order, so menus built from it list categories
        // as the file does. Names are read from config on every call, unlike the material sets,
        // and fall back to the key when no name is given.
        Map<String, String> result = new LinkedHashMap<>();
        
        // Загружаем категории из конфигурации
        if (plugin.getConfig().contains("categories")) {
            for (String categoryKey : plugin.getConfig().getConfigurationSection("categories").getKeys(false)) {
                String displayName = plugin.getConfig().getString("categories." + categoryKey + ".name", categoryKey);
                result.put(categoryKey, ChatColor.translateAlternateColorCodes('&', displayName));
            }
        }
        
        return result;
    }

    private void loadActiveAuctions() {
        if (database != null) {
            List<Auction> auctions = database.loadActiveAuctions();
            if (auctions != null) {
                // Each stored auction goes through addAuction, so it is grouped under its seller
                // the same way a new one is.
                auctions.forEach(this::addAuction);
            }
        }
    }

    public void addAuction(Auction auction) {
        // The seller's group is created on first use. An auction whose id is already present
        // replaces the old one.
        activeAuctions.computeIfAbsent(auction.getSellerId(), k -> new PlayerAuctions())
                .addAuction(auction);
    }

    public List<Auction> getActiveAuctions() {
        // Builds a fresh list from snapshots of each seller's auctions, so callers can iterate it
        // while auctions are added or removed.
        return activeAuctions.values().stream()
                .flatMap(pa -> pa.getAllAuctions().stream())
                .collect(Collectors.toList());
    }

    /**
     * The page is zero based. Auctions are kept only if they match the player's current auction
     * type, then the player's category filter is applied if it names a known category. An unknown
     * filter name is ignored. No sort is applied, so order follows the maps' iteration. With 100 matches
     * and 45 per page, page 2 gives start 90 and end 100, which is 10 items. A page past the end
     * gives an empty list because start is clamped to the size. The page must not be negative.
     */
    public List<Auction> getFilteredAuctions(UUID playerId, int page) {
        List<Auction> filtered = getActiveAuctions();
        String currentFilter = getCurrentFilter(playerId);
        
        // Фильтруем по типу аукциона
        String currentAuctionType = plugin.getCurrentAuctionType(playerId);
        // Only auctions whose type equals the player's current type, as the plugin reports it, are
        // kept.
        filtered = filtered.stream()
            .filter(auction -> currentAuctionType.equals(auction.getAuctionType()))
            .collect(Collectors.toList());
        
        // Применяем фильтр категорий
        if (currentFilter != null && categories.containsKey(currentFilter)) {
            Set<Material> categoryMaterials = categories.get(currentFilter);
            filtered = filtered.stream()
                    .filter(auction -> categoryMaterials.contains(auction.getItemStack().getType()))
                    .collect(Collectors.toList());
        }

        // Page size comes from settings.items-per-page and defaults to 45.
        int itemsPerPage = plugin.getConfig().getInt("settings.items-per-page", 45);
        int start = Math.min(page * itemsPerPage, filtered.size());
        int end = Math.min(start + itemsPerPage, filtered.size());

        // start and end are both clamped to the size and start never exceeds end, so subList does
        // not throw for a large page.
        return filtered.subList(start, end);
    }

    /**
     * Counts the auctions that getFilteredAuctions pages: those of the player's type, then their
     * category filter. With 46 auctions and 45 per page this is 2 pages, and 0 auctions gives 0
     * pages.
     */
    public int getTotalPages(UUID playerId) {
        // These two filter steps must stay the same as in getFilteredAuctions, or the page count
        // will not match the pages it serves.
        List<Auction> filtered = getActiveAuctions();
        String currentFilter = getCurrentFilter(playerId);
        String currentAuctionType = plugin.getCurrentAuctionType(playerId);
        filtered = filtered.stream()
            .filter(auction -> currentAuctionType.equals(auction.getAuctionType()))
            .collect(Collectors.toList());
        if (currentFilter != null && categories.containsKey(currentFilter)) {
            Set<Material> categoryMaterials = categories.get(currentFilter);
            filtered = filtered.stream()
                    .filter(auction -> categoryMaterials.contains(auction.getItemStack().getType()))
                    .collect(Collectors.toList());
        }

        int itemsPerPage = plugin.getConfig().getInt("settings.items-per-page", 45);
        // The size is divided as a double and rounded up, so a partial last page counts as a page.
        return (int) Math.ceil((double) filtered.size() / itemsPerPage);
    }

    public boolean startAuction(Player seller, ItemStack item, double price) {
        // Listings made through this overload get the type "normal".
        return startAuction(seller, item, price, "normal");
    }

    /**
     * The cooldown is checked first, so a seller on cooldown only gets a message and nothing is
     * created, counted or saved; false then tells the caller to keep the stack. The listed amount
     * is taken from the stack as given.
     */
    public boolean startAuction(Player seller, ItemStack item, double price, String auctionType) {
        if (playerDataManager.isOnCooldown(seller.getUniqueId())) {
            seller.sendMessage(plugin.getMessageManager().getAuctionMessage("cooldown"));
            return false;
        }

        // Each auction gets a random id. The amount listed is the stack's amount at this moment.
        Auction auction = new Auction(
                UUID.randomUUID(),
                seller,
                item,
                price,
                item.getAmount(),
                plugin.getEconomy(),
                plugin,
                auctionType
        );

        addAuction(auction);
        // Stats record the creation with its price. Then the cooldown starts, taken from
        // settings.cooldown-seconds or 5 seconds by default.
        playerDataManager.getPlayerStats(seller.getUniqueId()).addAuctionCreated(price);
        playerDataManager.setCooldown(seller.getUniqueId(), plugin.getConfig().getInt("settings.cooldown-seconds", 5));

        if (database != null) {
            database.saveAuction(auction);
        }

        // Отправляем сообщение о создании аукциона
        Map<String, String> placeholders = new HashMap<>();
        placeholders.put("item", item.getType().toString());
        placeholders.put("amount", String.valueOf(item.getAmount()));
        // The price is shown with two decimals, so 12.5 becomes 12.50 in the message.
        placeholders.put("price", String.format("%.2f", price));
        seller.sendMessage(plugin.getMessageManager().getAuctionMessage("created", placeholders));
        return true;
    }

    public void removeAuction(UUID sellerId, UUID auctionId) {
        // Memory is updated first. When this was the seller's last auction, the seller's group is
        // dropped, so activeAuctions holds no empty groups.
        PlayerAuctions pa = activeAuctions.get(sellerId);
        if (pa != null) {
            pa.removeAuction(auctionId);
            if (pa.getAllAuctions().isEmpty()) {
                activeAuctions.remove(sellerId);
            }
        }
        // The database row is removed even when no auction was found in memory.
        if (database != null) {
            database.removeAuction(auctionId);
        }
    }

    public void saveAllData() {
        if (database != null) {
            // Writes a snapshot of all active auctions, then every cached player's stats.
            database.saveActiveAuctions(getActiveAuctions());
        }
        playerDataManager.saveAllStats();
    }

    private void startAuctionTimer() {
        // The task first runs after 20 ticks and then every 20 ticks, about once a second, on the
        // server thread. So timeRemaining counts down in seconds.
        Bukkit.getScheduler().runTaskTimer(plugin, () -> {
            // Expired auctions are gathered in one pass and handled only after every auction has
            // been decremented. An auction at 1 reaches 0 on this run and is handled now, and one
            // already at or below 0 is caught too.
            List<Auction> expiredAuctions = new ArrayList<>();
            
            // Найти истекшие аукционы
            for (Auction auction : getActiveAuctions()) {
                auction.setTimeRemaining(auction.getTimeRemaining() - 1);
                if (auction.getTimeRemaining() <= 0) {
                    expiredAuctions.add(auction);
                }
            }
            
            // Обработать истекшие аукционы
            for (Auction auction : expiredAuctions) {
                handleExpiredAuction(auction);
            }
        }, 20L, 20L);
    }

    private void handleExpiredAuction(Auction auction) {
        // Добавляем предмет в хранилище
        ItemStack item = auction.getItemStack().clone();
        item.setAmount(auction.getAmount());
        
        // The stored copy takes the auction's amount rather than the stack's. It is filed under
        // the seller with no category, keeping the auction's price and type.
        playerDataManager.addToStorage(auction.getSellerId(), item, auction.getPrice(), null, auction.getAuctionType());
        
        // Удаляем аукцион из активных
        removeAuction(auction.getSellerId(), auction.getId());
        
        // Уведомляем продавца
        Player seller = Bukkit.getPlayer(auction.getSellerId());
        // Bukkit.getPlayer gives null for an offline seller, who then gets no message, though the
        // item is already in storage.
        if (seller != null) {
            Map<String, String> placeholders = new HashMap<>();
            placeholders.put("item", auction.getItemStack().getType().toString());
            placeholders.put("amount", String.valueOf(auction.getAmount()));
            seller.sendMessage(plugin.getMessageManager().getAuctionMessage("expired", placeholders));
        }
    }

    private static class PlayerAuctions {
        /**
         * Holds one seller's auctions, keyed by auction id.
         */
        private final Map<UUID, Auction> auctions;

        public PlayerAuctions() {
            this.auctions = new HashMap<>();
        }

        public void addAuction(Auction auction) {
            auctions.put(auction.getId(), auction);
        }

        public void removeAuction(UUID auctionId) {
            auctions.remove(auctionId);
        }

        public List<Auction> getAllAuctions() {
            // Returns a new list, so changes to it do not touch this map.
            return new ArrayList<>(auctions.values());
        }
    }
}
