/*
 * Keeps one SQLite connection, opened by connect, which every other method uses, so connect must
 * run first and close last. Four tables hold listings, a text blob of stats per player, stored
 * stacks per player keyed by slot, and cooldown expiry times in epoch milliseconds. Item stacks go
 * in and out as YAML text under the key item, through serializeItem and deserializeItem. Writers
 * replace rows by primary key and readers build fresh objects from rows. Apart from connect, each
 * method catches its SQL errors, logs a warning and returns an empty, null, false or no-op result.
 */
package me.alrenex.database;

import java.io.File;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import me.alrenex.Auction;
import me.alrenex.BLAuction;
import me.alrenex.stats.PlayerStats;

import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.inventory.ItemStack;

/**
 * Keeps listings, stats, storage and cooldowns in an SQLite file in the plugin's data folder. Item
 * stacks are stored as YAML text. A failed call is logged and does not stop the server.
 */
public class AuctionDatabase {
    private final BLAuction plugin;
    /**
     * The connection shared by all methods is null until connect runs, and close checks for that
     * null.
     */
    private Connection connection;

    public AuctionDatabase(BLAuction plugin) {
        this.plugin = plugin;
    }

    /**
     * Opens auction.db and creates the tables that are absent. Throws when that fails.
     */
    public void connect() throws SQLException {
        // mkdirs creates the data folder on first start. Its false result for an existing folder
        // is ignored on purpose.
        plugin.getDataFolder().mkdirs();
        File file = new File(plugin.getDataFolder(), "auction.db");
        // The SQLite JDBC URL takes the absolute file path, and SQLite creates the file if it is
        // absent.
        connection = DriverManager.getConnection("jdbc:sqlite:" + file.getAbsolutePath());
        // IF NOT EXISTS lets connect run on every start without touching rows already stored.
        try (Statement statement = connection.createStatement()) {
            // The item column holds YAML text from serializeItem, and time_remaining holds the
            // count from getTimeRemaining. The column order here is the order that saveAuction's
            // positional values rely on.
            statement.executeUpdate("CREATE TABLE IF NOT EXISTS auctions (id TEXT PRIMARY KEY, seller_id TEXT NOT NULL, "
                    + "seller_name TEXT, item TEXT NOT NULL, price REAL NOT NULL, amount INTEGER NOT NULL, "
                    + "auction_type TEXT NOT NULL, time_remaining INTEGER NOT NULL)");
            statement.executeUpdate("CREATE TABLE IF NOT EXISTS player_stats (player_id TEXT PRIMARY KEY, data TEXT NOT NULL)");
            // The composite key gives each player one row per slot. savePlayerStorage rewrites all
            // of a player's rows at once.
            statement.executeUpdate("CREATE TABLE IF NOT EXISTS player_storage (player_id TEXT NOT NULL, slot INTEGER NOT NULL, "
                    + "item TEXT NOT NULL, PRIMARY KEY (player_id, slot))");
            // expires_at is an absolute time in milliseconds since the epoch, compared with
            // System.currentTimeMillis.
            statement.executeUpdate("CREATE TABLE IF NOT EXISTS cooldowns (player_id TEXT PRIMARY KEY, expires_at INTEGER NOT NULL)");
        }
    }

    /**
     * Does nothing when connect never set the connection. A failure to close is only logged.
     */
    public void close() {
        try {
            if (connection != null) {
                connection.close();
            }
        } catch (SQLException e) {
            plugin.getLogger().warning("Ошибка закрытия базы данных: " + e.getMessage());
        }
    }

    /**
     * Writes the listing with its remaining time, replacing an earlier row of the same id.
     */
    public void saveAuction(Auction auction) {
        // The eight positional values must match the column order in connect: id, seller_id,
        // seller_name, item, price, amount, auction_type, time_remaining. Saving the same auction
        // again overwrites its row, which is how a later save updates the remaining time.
        try (PreparedStatement statement = connection.prepareStatement(
                "INSERT OR REPLACE INTO auctions VALUES (?, ?, ?, ?, ?, ?, ?, ?)")) {
            statement.setString(1, auction.getId().toString());
            statement.setString(2, auction.getSellerId().toString());
            statement.setString(3, auction.getSellerName());
            statement.setString(4, serializeItem(auction.getItemStack()));
            statement.setDouble(5, auction.getPrice());
            statement.setInt(6, auction.getAmount());
            statement.setString(7, auction.getAuctionType());
            statement.setInt(8, auction.getTimeRemaining());
            statement.executeUpdate();
        } catch (Exception e) {
            plugin.getLogger().warning("Ошибка сохранения аукциона: " + e.getMessage());
        }
    }

    /**
     * Deleting an id that has no row changes nothing and logs nothing.
     */
    public void removeAuction(UUID auctionId) {
        try (PreparedStatement statement = connection.prepareStatement("DELETE FROM auctions WHERE id = ?")) {
            statement.setString(1, auctionId.toString());
            statement.executeUpdate();
        } catch (SQLException e) {
            plugin.getLogger().warning("Ошибка удаления аукциона: " + e.getMessage());
        }
    }

    public void saveActiveAuctions(List<Auction> auctions) {
        // Each listing is written by its own statement under auto-commit. A failure on one is
        // logged by saveAuction, and the rest are still saved.
        auctions.forEach(this::saveAuction);
    }

    /**
     * Rebuilds each stored listing; it goes on counting from its stored remaining time.
     */
    public List<Auction> loadActiveAuctions() {
        List<Auction> auctions = new ArrayList<>();
        try (Statement statement = connection.createStatement();
             ResultSet rows = statement.executeQuery("SELECT * FROM auctions")) {
            while (rows.next()) {
                // The economy and plugin are not stored. They are taken from the running plugin at
                // load time.
                Auction auction = new Auction(
                        UUID.fromString(rows.getString("id")),
                        UUID.fromString(rows.getString("seller_id")),
                        rows.getString("seller_name"),
                        deserializeItem(rows.getString("item")),
                        rows.getDouble("price"),
                        rows.getInt("amount"),
                        plugin.getEconomy(),
                        plugin,
                        rows.getString("auction_type")
                );
                // Applied after construction, so the listing continues from the stored count
                // instead of starting again.
                auction.setTimeRemaining(rows.getInt("time_remaining"));
                auctions.add(auction);
            }
        } catch (Exception e) {
            plugin.getLogger().warning("Ошибка загрузки аукционов: " + e.getMessage());
        }
        return auctions;
    }

    public void savePlayerStats(PlayerStats stats) {
        try (PreparedStatement statement = connection.prepareStatement(
                "INSERT OR REPLACE INTO player_stats VALUES (?, ?)")) {
            statement.setString(1, stats.getPlayerId().toString());
            // The whole PlayerStats object becomes one text value from serialize, one row per
            // player, replacing the previous row.
            statement.setString(2, stats.serialize());
            statement.executeUpdate();
        } catch (SQLException e) {
            plugin.getLogger().warning("Ошибка сохранения статистики: " + e.getMessage());
        }
    }

    /**
     * Null when the player has no stored stats or they do not read back.
     */
    public PlayerStats loadPlayerStats(UUID playerId) {
        try (PreparedStatement statement = connection.prepareStatement("SELECT data FROM player_stats WHERE player_id = ?")) {
            statement.setString(1, playerId.toString());
            try (ResultSet rows = statement.executeQuery()) {
                // player_id is the primary key, so at most one row can match and only the first is
                // read.
                return rows.next() ? PlayerStats.deserialize(rows.getString("data")) : null;
            }
        } catch (SQLException e) {
            plugin.getLogger().warning("Ошибка загрузки статистики: " + e.getMessage());
            return null;
        }
    }

    /**
     * Replaces the player's stored list with the given one, in its order.
     */
    public void savePlayerStorage(UUID playerId, List<ItemStack> storage) {
        try {
            // The delete and inserts share one transaction, so a failure part-way leaves the
            // previous storage in place rather than a half-written list.
            connection.setAutoCommit(false);
            try (PreparedStatement delete = connection.prepareStatement("DELETE FROM player_storage WHERE player_id = ?");
                 PreparedStatement insert = connection.prepareStatement("INSERT INTO player_storage VALUES (?, ?, ?)")) {
                delete.setString(1, playerId.toString());
                delete.executeUpdate();
                // Slots are renumbered from 0 by list position, so gaps from earlier saves
                // disappear. For example, a list of three stacks is stored as slots 0, 1 and 2.
                for (int slot = 0; slot < storage.size(); slot++) {
                    insert.setString(1, playerId.toString());
                    insert.setInt(2, slot);
                    insert.setString(3, serializeItem(storage.get(slot)));
                    insert.executeUpdate();
                }
                connection.commit();
            } catch (Exception e) {
                // The rollback also undoes the delete. Rethrowing passes the error to the outer
                // catch, which logs it.
                connection.rollback();
                throw e;
            } finally {
                // Auto-commit is restored even after a failure, because the other methods rely on
                // each statement committing on its own.
                connection.setAutoCommit(true);
            }
        } catch (Exception e) {
            plugin.getLogger().warning("Ошибка сохранения хранилища: " + e.getMessage());
        }
    }

    /**
     * The stored list in order, empty when there is none. The list can be added to.
     */
    public List<ItemStack> loadPlayerStorage(UUID playerId) {
        List<ItemStack> items = new ArrayList<>();
        try (PreparedStatement statement = connection.prepareStatement(
                "SELECT item FROM player_storage WHERE player_id = ? ORDER BY slot")) {
            statement.setString(1, playerId.toString());
            try (ResultSet rows = statement.executeQuery()) {
                while (rows.next()) {
                    items.add(deserializeItem(rows.getString("item")));
                }
            }
        } catch (Exception e) {
            plugin.getLogger().warning("Ошибка загрузки хранилища: " + e.getMessage());
        }
        return items;
    }

    public void setCooldown(UUID playerId, int seconds) {
        try (PreparedStatement statement = connection.prepareStatement("INSERT OR REPLACE INTO cooldowns VALUES (?, ?)")) {
            statement.setString(1, playerId.toString());
            // The multiplier is a long, so seconds times 1000 is computed in long arithmetic and
            // cannot overflow int. For example, 60 seconds set at time T stores T + 60000.
            statement.setLong(2, System.currentTimeMillis() + seconds * 1000L);
            statement.executeUpdate();
        } catch (SQLException e) {
            plugin.getLogger().warning("Ошибка сохранения кулдауна: " + e.getMessage());
        }
    }

    /**
     * True until the seconds given to setCooldown have passed.
     */
    public boolean isOnCooldown(UUID playerId) {
        try (PreparedStatement statement = connection.prepareStatement("SELECT expires_at FROM cooldowns WHERE player_id = ?")) {
            statement.setString(1, playerId.toString());
            try (ResultSet rows = statement.executeQuery()) {
                // A player with no row is not on cooldown. Expired rows stay in the table, and
                // only this comparison ends the cooldown.
                return rows.next() && rows.getLong("expires_at") > System.currentTimeMillis();
            }
        } catch (SQLException e) {
            plugin.getLogger().warning("Ошибка проверки кулдауна: " + e.getMessage());
            // On a database error the player is treated as not on cooldown.
            return false;
        }
    }

    private static String serializeItem(ItemStack item) {
        YamlConfiguration yaml = new YamlConfiguration();
        // The stack is stored under the key item so that deserializeItem reads it back by the same
        // key. Bukkit writes an ItemStack through its ConfigurationSerializable form.
        yaml.set("item", item);
        return yaml.saveToString();
    }

    /**
     * loadFromString throws on malformed YAML, which is why this method declares Exception.
     * getItemStack returns null when the key is missing or does not hold a stack.
     */
    private static ItemStack deserializeItem(String data) throws Exception {
        YamlConfiguration yaml = new YamlConfiguration();
        yaml.loadFromString(data);
        return yaml.getItemStack("item");
    }
}
