/*
 * Holds each player's stats and storage list in concurrent in-memory maps. Entries are loaded from
 * the plugin's database when first needed, and changes are written straight back when a database
 * exists. Storage is where items come back to a player; each item is stamped with its price and
 * auction type in the lore, and matching stacks merge. Cooldowns live only in the database, so
 * without one no player is on cooldown.
 */
package me.alrenex.managers;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import me.alrenex.BLAuction;
import me.alrenex.stats.PlayerStats;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;

public class PlayerDataManager {
    private final BLAuction plugin;
    /**
     * Caches stats per player, filled on first use by getPlayerStats.
     */
    private final Map<UUID, PlayerStats> playerStats;
    /**
     * Caches a storage list per player. addToStorage and removeFromStorage change these lists in
     * place and then save the whole list.
     */
    private final Map<UUID, List<ItemStack>> playerStorage;
    
    public PlayerDataManager(BLAuction plugin) {
        this.plugin = plugin;
        this.playerStats = new ConcurrentHashMap<>();
        this.playerStorage = new ConcurrentHashMap<>();
    }
    
    /**
     * A name is saved only when it changed. Loading storage replaces the cached list with the
     * stored one; with no database the cached list is kept.
     */
    public void onPlayerJoin(Player player) {
        UUID playerId = player.getUniqueId();
        PlayerStats stats = getPlayerStats(playerId);
        
        // Обновляем имя игрока, если оно изменилось
        if (!stats.getPlayerName().equals(player.getName())) {
            stats.setPlayerName(player.getName());
            savePlayerStats(stats);
        }
        
        // Загружаем хранилище игрока
        loadPlayerStorage(playerId);
    }
    
    public PlayerStats getPlayerStats(UUID playerId) {
        // On a cache miss, stats are loaded from the database. If none are found, new stats are
        // created with the online name, or "Unknown" for an offline player, and saved at once so
        // the database has a row.
        return playerStats.computeIfAbsent(playerId, k -> {
            PlayerStats stats = null;
            if (plugin.getDatabase() != null) {
                stats = plugin.getDatabase().loadPlayerStats(playerId);
            }
            if (stats == null) {
                // Создаем нового игрока в базе данных
                Player player = Bukkit.getPlayer(playerId);
                stats = new PlayerStats(playerId, player != null ? player.getName() : "Unknown");
                if (plugin.getDatabase() != null) {
                    plugin.getDatabase().savePlayerStats(stats);
                }
            }
            return stats;
        });
    }
    
    public void savePlayerStats(PlayerStats stats) {
        if (stats != null) {
            // The object is put back in the cache, replacing any other for that id, before it is
            // written.
            playerStats.put(stats.getPlayerId(), stats);
            if (plugin.getDatabase() != null) {
                plugin.getDatabase().savePlayerStats(stats);
            }
        }
    }
    
    /**
     * Without a prior load this loads the stored list, or caches an empty one with no database.
     */
    public List<ItemStack> getPlayerStorage(UUID playerId) {
        return playerStorage.computeIfAbsent(playerId, k -> plugin.getDatabase() != null
                ? plugin.getDatabase().loadPlayerStorage(playerId) : new ArrayList<>());
    }

    public void loadPlayerStorage(UUID playerId) {
        // The cached list, or an empty one, is kept only when there is no database. Otherwise the
        // stored list replaces it.
        List<ItemStack> items = playerStorage.getOrDefault(playerId, new ArrayList<>());
        if (plugin.getDatabase() != null) {
            items = plugin.getDatabase().loadPlayerStorage(playerId);
        }
        playerStorage.put(playerId, items);
    }

    public boolean isOnCooldown(UUID playerId) {
        if (plugin.getDatabase() != null) {
            return plugin.getDatabase().isOnCooldown(playerId);
        }
        return false;
    }

    public void setCooldown(UUID playerId, int seconds) {
        if (plugin.getDatabase() != null) {
            // Without a database nothing is recorded.
            plugin.getDatabase().setCooldown(playerId, seconds);
        }
    }

    public void savePlayerStorage(UUID playerId, List<ItemStack> storage) {
        if (plugin.getDatabase() != null) {
            plugin.getDatabase().savePlayerStorage(playerId, storage);
        }
    }

    public void addToStorage(UUID playerId, ItemStack item, double price, String category) {
        addToStorage(playerId, item, price, category, "normal");
    }

    public void addToStorage(UUID playerId, ItemStack item, double price, String category, String auctionType) {
        // Добавляем информацию о цене и типе аукциона к предмету
        ItemStack itemWithPrice = item.clone();
        ItemMeta meta = itemWithPrice.getItemMeta();
        // Items without meta are stored with no price or type lines. The two lore lines appended
        // here make isSimilar treat items with a different price or auction type as different
        // items.
        if (meta != null) {
            List<String> lore = meta.hasLore() ? meta.getLore() : new ArrayList<>();
            lore.add("§7AuctionPrice:" + price);
            lore.add("§7AuctionType:" + auctionType);
            meta.setLore(lore);
            itemWithPrice.setItemMeta(meta);
        }
        
        List<ItemStack> storage = getPlayerStorage(playerId);
        
        // Проверяем, есть ли такой же предмет в хранилище
        for (ItemStack storedItem : storage) {
            // A match grows the stored stack by the incoming amount. With 16 stone at 10.0 stored,
            // another 8 at 10.0 gives one stack of 24, while 8 at 12.0 becomes a new entry.
            if (storedItem.isSimilar(itemWithPrice)) {
                // Увеличиваем количество существующего предмета
                storedItem.setAmount(storedItem.getAmount() + item.getAmount());
                savePlayerStorage(playerId, storage);
                return;
            }
        }
        
        // Если такой предмет не найден, добавляем новый
        storage.add(itemWithPrice);
        savePlayerStorage(playerId, storage);
    }
    
    public void removeFromStorage(UUID playerId, int index) {
        List<ItemStack> storage = getPlayerStorage(playerId);
        // Out-of-range indexes are ignored and nothing is saved.
        if (index >= 0 && index < storage.size()) {
            storage.remove(index);
            savePlayerStorage(playerId, storage);
        }
    }
    
    public void saveAllStats() {
        // Each cached entry is put back and written through savePlayerStats.
        playerStats.values().forEach(this::savePlayerStats);
    }
}
