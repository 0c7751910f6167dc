/*
 * Loads messages.yml from the plugin's data folder, first copying the bundled file there if it is
 * missing. It sets the bundled copy as defaults, so keys absent from the file fall back to the
 * jar's text. getMessage looks up a path, swaps {name} placeholders for values, turns & colour
 * codes into chat colours and caches the result. Each category getter only adds a section name in
 * front of the key and calls getMessage. loadMessages, called directly or through reloadMessages,
 * rereads the file and empties the cache.
 */
package me.alrenex.managers;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import me.alrenex.BLAuction;

import org.bukkit.ChatColor;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;

public class MessageManager {
    private final BLAuction plugin;
    /**
     * Replaced on each load, so lookups read whichever config was loaded last.
     */
    private FileConfiguration messagesConfig;
    private File messagesFile;
    /**
     * Holds finished messages keyed by path plus placeholders. Only loadMessages empties it.
     */
    private final Map<String, String> messageCache = new HashMap<>();

    public MessageManager(BLAuction plugin) {
        this.plugin = plugin;
        loadMessages();
    }

    public void loadMessages() {
        // The file handle is made on the first load and reused on reloads.
        if (messagesFile == null) {
            messagesFile = new File(plugin.getDataFolder(), "messages.yml");
        }

        if (!messagesFile.exists()) {
            // With replace set to false, the bundled file is copied only when none is on disk, so
            // a server's edits stay in place.
            plugin.saveResource("messages.yml", false);
        }

        messagesConfig = YamlConfiguration.loadConfiguration(messagesFile);

        // Load defaults from jar
        InputStream defConfigStream = plugin.getResource("messages.yml");
        // getResource gives null when the jar has no such file, and then there are no defaults.
        if (defConfigStream != null) {
            YamlConfiguration defConfig = YamlConfiguration.loadConfiguration(
                new InputStreamReader(defConfigStream, StandardCharsets.UTF_8)
            );
            // Defaults let getString find keys that the file on disk lacks, returning the jar's
            // value instead.
            messagesConfig.setDefaults(defConfig);
        }

        // The cache is cleared after the new config is in place, so no message built from the old
        // text survives a reload.
        messageCache.clear();
    }

    public String getMessage(String path) {
        // Calls without placeholders all share the cache key made of the path plus "_{}".
        return getMessage(path, new HashMap<>());
    }

    public String getMessage(String path, Map<String, String> placeholders) {
        // The key is the path plus the map's text, which holds its keys and values. Equal maps
        // therefore reuse one built message. Entries are only cleared by loadMessages, so the
        // cache grows with each distinct set of values.
        String cacheKey = path + "_" + placeholders;
        if (messageCache.containsKey(cacheKey)) {
            return messageCache.get(cacheKey);
        }

        // When the path is in neither the file nor the defaults, the text names the missing path.
        // For example, a missing "auction.created" shows as "Message not found: auction.created"
        // in colour.
        String message = messagesConfig.getString(path, "&cMessage not found: " + path);

        // Replace placeholders
        for (Map.Entry<String, String> entry : placeholders.entrySet()) {
            // Every occurrence of each {key} is replaced as plain text. With item=STONE and
            // amount=3, "{item} x{amount}" becomes "STONE x3". Placeholders with no entry stay as
            // written. Substitution runs before colour translation, so & codes inside values are
            // coloured as well.
            message = message.replace("{" + entry.getKey() + "}", entry.getValue());
        }

        // Translate color codes
        message = ChatColor.translateAlternateColorCodes('&', message);

        messageCache.put(cacheKey, message);
        return message;
    }

    public String getMessage(String path, String... placeholders) {
        Map<String, String> map = new HashMap<>();
        // Arguments are read as key and value pairs. An odd last key has no value and is dropped,
        // so ("item", "STONE", "amount") gives just item=STONE.
        for (int i = 0; i < placeholders.length; i += 2) {
            if (i + 1 < placeholders.length) {
                map.put(placeholders[i], placeholders[i + 1]);
            }
        }
        return getMessage(path, map);
    }

    // Методы для получения сообщений по категориям
    public String getAuctionMessage(String key) {
        // Each category getter puts its section name in front of the key, so
        // getAuctionMessage("created") reads auction.created.
        return getMessage("auction." + key);
    }

    public String getAuctionMessage(String key, Map<String, String> placeholders) {
        return getMessage("auction." + key, placeholders);
    }

    public String getStorageMessage(String key) {
        return getMessage("storage." + key);
    }

    public String getStorageMessage(String key, Map<String, String> placeholders) {
        return getMessage("storage." + key, placeholders);
    }

    public String getGuiMessage(String key) {
        return getMessage("gui." + key);
    }

    public String getGuiMessage(String key, Map<String, String> placeholders) {
        return getMessage("gui." + key, placeholders);
    }

    public String getCategoriesMessage(String key) {
        return getMessage("categories." + key);
    }

    public String getCategoriesMessage(String key, Map<String, String> placeholders) {
        return getMessage("categories." + key, placeholders);
    }

    public String getAuctionItemMessage(String key) {
        return getMessage("auction-item." + key);
    }

    public String getAuctionItemMessage(String key, Map<String, String> placeholders) {
        return getMessage("auction-item." + key, placeholders);
    }

    public String getStorageItemMessage(String key) {
        return getMessage("storage-item." + key);
    }

    public String getStorageItemMessage(String key, Map<String, String> placeholders) {
        return getMessage("storage-item." + key, placeholders);
    }

    public String getCommandsMessage(String key) {
        return getMessage("commands." + key);
    }

    public String getCommandsMessage(String key, Map<String, String> placeholders) {
        return getMessage("commands." + key, placeholders);
    }

    public String getErrorsMessage(String key) {
        return getMessage("errors." + key);
    }

    public String getErrorsMessage(String key, Map<String, String> placeholders) {
        return getMessage("errors." + key, placeholders);
    }

    public String getNotificationsMessage(String key) {
        return getMessage("notifications." + key);
    }

    public String getNotificationsMessage(String key, Map<String, String> placeholders) {
        return getMessage("notifications." + key, placeholders);
    }

    public String getStatsMessage(String key) {
        return getMessage("stats." + key);
    }

    public String getStatsMessage(String key, Map<String, String> placeholders) {
        return getMessage("stats." + key, placeholders);
    }

    public String getProfileMessage(String key) {
        return getMessage("profile." + key);
    }

    public String getProfileMessage(String key, Map<String, String> placeholders) {
        return getMessage("profile." + key, placeholders);
    }

    public String getCategoryMessage(String key) {
        return getMessage("category." + key);
    }

    public String getCategoryMessage(String key, Map<String, String> placeholders) {
        return getMessage("category." + key, placeholders);
    }

    public String getTimeMessage(String key) {
        return getMessage("time." + key);
    }

    public String getTimeMessage(String key, Map<String, String> placeholders) {
        return getMessage("time." + key, placeholders);
    }

    public String getPriceMessage(String key) {
        return getMessage("price." + key);
    }

    public String getPriceMessage(String key, Map<String, String> placeholders) {
        return getMessage("price." + key, placeholders);
    }

    public String getAmountMessage(String key) {
        return getMessage("amount." + key);
    }

    public String getAmountMessage(String key, Map<String, String> placeholders) {
        return getMessage("amount." + key, placeholders);
    }

    public String getItemMessage(String key) {
        return getMessage("item." + key);
    }

    public String getItemMessage(String key, Map<String, String> placeholders) {
        return getMessage("item." + key, placeholders);
    }

    public String getSuccessMessage(String key) {
        return getMessage("success." + key);
    }

    public String getSuccessMessage(String key, Map<String, String> placeholders) {
        return getMessage("success." + key, placeholders);
    }

    public String getWarningMessage(String key) {
        return getMessage("warning." + key);
    }

    public String getWarningMessage(String key, Map<String, String> placeholders) {
        return getMessage("warning." + key, placeholders);
    }

    public String getErrorMessage(String key) {
        return getMessage("error." + key);
    }

    public String getErrorMessage(String key, Map<String, String> placeholders) {
        return getMessage("error." + key, placeholders);
    }

    public String getGeneralMessage(String key) {
        return getMessage("general." + key);
    }

    public String getGeneralMessage(String key, Map<String, String> placeholders) {
        return getMessage("general." + key, placeholders);
    }

    public String getTraderMessage(String key) {
        return getMessage("trader." + key);
    }

    public String getTraderMessage(String key, Map<String, String> placeholders) {
        return getMessage("trader." + key, placeholders);
    }

    public String getItemCustomName(String materialName) {
        // Returns the name under item-custom-names for that material name, or null when neither
        // the file nor the defaults hold one. It skips the cache, placeholders and colour
        // translation.
        return messagesConfig.getString("item-custom-names." + materialName);
    }

    public void reloadMessages() {
        // Does the same as loadMessages.
        loadMessages();
    }

    public void saveMessages() {
        try {
            // Writes the current config over messages.yml. A failed write is logged and not
            // thrown.
            messagesConfig.save(messagesFile);
        } catch (IOException e) {
            plugin.getLogger().severe("Не удалось сохранить файл сообщений: " + e.getMessage());
        }
    }
}
