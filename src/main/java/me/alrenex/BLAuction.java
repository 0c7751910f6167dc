/*
 * Starts the auction plugin when the server enables it and shuts it down on stop, and serves as
 * the shared access point through which Auction and other components reach the economy,
 * PlayerPoints, database, managers and messages. onEnable loads the config, connects Vault and
 * PlayerPoints, opens the database, then builds the message manager, data managers, menus,
 * listeners and commands in that order. Both payment backends and the database are optional: when
 * one is unavailable its field stays null, and Auction checks for null before paying. onDisable
 * saves all auction data before closing the database.
 */
package me.alrenex;

import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import me.alrenex.commands.AuctionCommand;
import me.alrenex.commands.TraderCommand;
import me.alrenex.database.AuctionDatabase;
import me.alrenex.expansion.AuctionPlaceholders;
import me.alrenex.managers.AuctionGUI;
import me.alrenex.managers.AuctionListener;
import me.alrenex.managers.AuctionManager;
import me.alrenex.managers.MessageManager;
import me.alrenex.managers.PlayerDataManager;
import me.alrenex.managers.TraderGUI;
import me.alrenex.managers.TraderManager;
import me.alrenex.utils.ItemNameUtils;

import net.milkbowl.vault.economy.Economy;

import org.bukkit.Bukkit;
import org.bukkit.plugin.RegisteredServiceProvider;
import org.bukkit.plugin.java.JavaPlugin;

public class BLAuction extends JavaPlugin {
    private Economy economy;
    /**
     * Held as a plain Object and used only through reflection, so no PlayerPoints types are needed
     * at compile time.
     */
    private Object playerPointsAPI;
    private AuctionDatabase database;
    private AuctionManager auctionManager;
    private PlayerDataManager playerDataManager;
    private AuctionGUI auctionGUI;
    private TraderManager traderManager;
    private TraderGUI traderGUI;
    private MessageManager messageManager;
    /**
     * The auction type each player's menu shows, "normal" until switched. Auction compares its
     * type against "donor"; any other value uses Vault money.
     */
    private final Map<UUID, String> currentAuctionType = new ConcurrentHashMap<>();

    @Override
    public void onEnable() {
        // The version comes from the plugin description file.
        getLogger().info("Плагин BLAuction-v" + getDescription().getVersion() + 
                        " успешно запущен. Приятного пользования!");
        
        // Registered only when PlaceholderAPI is already enabled, and before the config and the
        // managers are created.
        if (Bukkit.getPluginManager().isPluginEnabled("PlaceholderAPI")) {
            new AuctionPlaceholders(this).register();
            getLogger().info("PlaceholderAPI расширение успешно зарегистрировано!");
        }
        
        // Writes the bundled config only if none exists, then reloads so getConfig reflects the
        // file on disk.
        saveDefaultConfig();
        reloadConfig();
        
        // JVM-wide system properties giving the JDK's built-in URL connections 5000 ms connect and
        // read timeouts; they apply to all code in the same JVM, not just this plugin.
        System.setProperty("sun.net.client.defaultConnectTimeout", "5000");
        System.setProperty("sun.net.client.defaultReadTimeout", "5000");
        
        // Return values are ignored; a failure simply leaves economy or playerPointsAPI null.
        setupEconomy();
        setupPlayerPoints();
        
        try {
            // A failed connection sets database to null so the plugin keeps running without
            // persistence and onDisable skips closing it.
            database = new AuctionDatabase(this);
            database.connect();
            getLogger().info("База данных успешно подключена");
        } catch (Exception e) {
            getLogger().warning("Ошибка подключения к БД: " + e.getMessage());
            getLogger().warning("Плагин будет работать без сохранения данных");
            database = null;
        }
        
        // Created before ItemNameUtils, which loads custom item names from it.
        messageManager = new MessageManager(this);
        ItemNameUtils.loadCustomNamesFromConfig(messageManager);
        
        // Each manager receives this plugin and reaches the others through its getters, as Auction
        // does with getPlayerDataManager and getAuctionManager.
        playerDataManager = new PlayerDataManager(this);
        auctionManager = new AuctionManager(this);
        auctionGUI = new AuctionGUI(this);
        
        traderManager = new TraderManager(this);
        traderGUI = new TraderGUI(this);
        
        getServer().getPluginManager().registerEvents(new AuctionListener(this), this);
        getServer().getPluginManager().registerEvents(traderGUI, this);
        
        // requireNonNull throws and aborts enabling if auc or trader is not declared as a command.
        Objects.requireNonNull(getCommand("auc")).setExecutor(new AuctionCommand(this));
        Objects.requireNonNull(getCommand("trader")).setExecutor(new TraderCommand(this));
        
        getLogger().info("BLAuction успешно загружен!");
    }

    @Override
    public void onDisable() {
        // Saving runs before the database closes; the null checks cover an onEnable that stopped
        // early.
        try {
            if (auctionManager != null) {
                auctionManager.saveAllData();
            }
            if (database != null) {
                database.close();
            }
        } catch (Exception e) {
            getLogger().warning("Ошибка при выключении: " + e.getMessage());
        }
        getLogger().info("BLAuction успешно выключен");
    }

    public int getAuctionDuration() {
        // Value in seconds, used as each new Auction's starting time.
        return getConfig().getInt("settings.auction-duration", 86400);
    }

    /**
     * Needs Vault installed and some plugin to have registered an Economy service; any missing
     * step logs a warning and leaves economy null.
     */
    private boolean setupEconomy() {
        if (getServer().getPluginManager().getPlugin("Vault") == null) {
            getLogger().warning("Vault не установлен! Плагин будет работать без экономики.");
            return false;
        }

        RegisteredServiceProvider<Economy> rsp = getServer().getServicesManager().getRegistration(Economy.class);
        if (rsp == null) {
            getLogger().warning("Экономический плагин не найден!");
            return false;
        }

        economy = rsp.getProvider();
        if (economy == null) {
            getLogger().warning("Не удалось получить экономический провайдер!");
            return false;
        }

        getLogger().info("Экономика успешно подключена: " + economy.getName());
        return true;
    }

    private boolean setupPlayerPoints() {
        if (getServer().getPluginManager().getPlugin("PlayerPoints") == null) {
            getLogger().warning("PlayerPoints не найден! Донат аукцион будет недоступен.");
            return false;
        }

        // Resolved via reflection so the plugin loads without PlayerPoints on the classpath
        try {
            // Reaches the API through the static PlayerPoints.getInstance().getAPI() chain; any
            // failure leaves playerPointsAPI null, which disables donor purchases.
            Class<?> playerPointsClass = Class.forName("org.black_ixx.playerpoints.PlayerPoints");
            Object playerPointsInstance = playerPointsClass.getMethod("getInstance").invoke(null);
            playerPointsAPI = playerPointsInstance.getClass().getMethod("getAPI").invoke(playerPointsInstance);
            getLogger().info("PlayerPoints успешно подключен!");
            return true;
        } catch (Exception e) {
            getLogger().warning("Ошибка при подключении PlayerPoints: " + e.getMessage());
            return false;
        }
    }

    public Economy getEconomy() {
        return economy;
    }
    
    public Object getPlayerPointsAPI() {
        return playerPointsAPI;
    }

    /**
     * Players who have never switched get "normal".
     */
    public String getCurrentAuctionType(UUID playerId) { return currentAuctionType.getOrDefault(playerId, "normal"); }
    public void setCurrentAuctionType(UUID playerId, String type) { this.currentAuctionType.put(playerId, type); }

    public AuctionDatabase getDatabase() {
        return database;
    }

    public AuctionManager getAuctionManager() {
        return auctionManager;
    }

    public PlayerDataManager getPlayerDataManager() {
        return playerDataManager;
    }

    public AuctionGUI getAuctionGUI() {
        return auctionGUI;
    }

    public TraderManager getTraderManager() {
        return traderManager;
    }

    public TraderGUI getTraderGUI() {
        return traderGUI;
    }

    public MessageManager getMessageManager() {
        return messageManager;
    }
}
