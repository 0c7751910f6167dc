/*
 * Holds one player's auction counters and money totals and updates them as auctions are created,
 * bid on, won and paid out. Profit and averages are derived from these totals. Money is kept as
 * BigDecimal and is rounded to two places only when it is read out or serialized. The add methods
 * also refresh the cached player name from the server. deserialize rebuilds an instance from the
 * comma-separated line that serialize writes, going through the setters.
 */
package me.alrenex.stats;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;

public class PlayerStats {
    private final UUID playerId;
    private String playerName;
    private int auctionsCreated;
    private int auctionsWon;
    private int bidsPlaced;
    private BigDecimal totalRevenue;
    private BigDecimal totalSpent;
    /**
     * Epoch milliseconds. The constructor stamps the current time, so this marks when the object
     * was made unless deserialize overwrites it with the stored value.
     */
    private long firstJoinTime;
    private long lastAuctionTime;
    
    public PlayerStats(UUID playerId, String playerName) {
        if (playerId == null) {
            throw new IllegalArgumentException("Player ID cannot be null");
        }
        this.playerId = playerId;
        // A null name becomes "Unknown", so playerName is never null and serialize always has a
        // value to write.
        this.playerName = playerName != null ? playerName : "Unknown";
        this.totalRevenue = BigDecimal.ZERO;
        this.totalSpent = BigDecimal.ZERO;
        this.firstJoinTime = System.currentTimeMillis();
    }
    
    public void addAuctionCreated(double startingPrice) {
        // The starting price is no revenue: only a sale adds to it, through addRevenue.
        this.auctionsCreated++;
        this.lastAuctionTime = System.currentTimeMillis();
        updatePlayerName();
    }

    public void addAuctionWon(double finalPrice) {
        this.auctionsWon++;
        this.totalSpent = totalSpent.add(BigDecimal.valueOf(finalPrice));
        updatePlayerName();
    }

    public void addBidPlaced(double bidAmount) {
        this.bidsPlaced++;
        // Bid amounts go into the same totalSpent as final prices from addAuctionWon, so getProfit
        // and getAverageWinPrice both include them.
        this.totalSpent = totalSpent.add(BigDecimal.valueOf(bidAmount));
        updatePlayerName();
    }

    public void addRevenue(double amount) {
        if (amount < 0) {
            throw new IllegalArgumentException("Revenue cannot be negative");
        }
        this.totalRevenue = totalRevenue.add(BigDecimal.valueOf(amount));
    }

    public double getProfit() {
        // The result is rounded only at the end: revenue 150.5 and spent 100.255 give 50.245,
        // which HALF_UP turns into 50.25.
        return totalRevenue.subtract(totalSpent)
                .setScale(2, RoundingMode.HALF_UP)
                .doubleValue();
    }

    public double getAverageWinPrice() {
        // Zero wins returns 0.0 instead of dividing by zero; otherwise spent 100 over 3 wins gives
        // 33.33.
        return auctionsWon > 0 ? 
            totalSpent.divide(BigDecimal.valueOf(auctionsWon), 2, RoundingMode.HALF_UP).doubleValue() : 0.0;
    }

    public double getAverageRevenue() {
        // Divides all revenue by auctions created, not by sales; with none created it returns 0.0.
        return auctionsCreated > 0 ? 
            totalRevenue.divide(BigDecimal.valueOf(auctionsCreated), 2, RoundingMode.HALF_UP).doubleValue() : 0.0;
    }
    
    public long getDaysSinceFirstJoin() {
        // Integer division truncates to whole days: 200,000,000 ms over 86,400,000 ms per day
        // gives 2.
        return (System.currentTimeMillis() - firstJoinTime) / (1000 * 60 * 60 * 24);
    }
    
    /**
     * Takes the server's current name for this UUID when it is non-null and differs. Any exception
     * from the lookup is swallowed, so the counter change made just before it still stands.
     */
    private void updatePlayerName() {
        try {
            OfflinePlayer player = Bukkit.getOfflinePlayer(playerId);
            if (player.getName() != null && !player.getName().equals(playerName)) {
                this.playerName = player.getName();
            }
        } catch (Exception ignored) {
        }
    }

    public UUID getPlayerId() {
        return playerId;
    }

    public String getPlayerName() {
        return playerName;
    }
    
    public void setPlayerName(String playerName) {
        this.playerName = playerName != null ? playerName : "Unknown";
    }

    public int getAuctionsCreated() {
        return auctionsCreated;
    }
    
    public void setAuctionsCreated(int auctionsCreated) {
        // Like the other numeric setters, this clamps negative input to 0, so a stored negative
        // never reaches a counter, total or timestamp.
        this.auctionsCreated = Math.max(0, auctionsCreated);
    }

    public int getAuctionsWon() {
        return auctionsWon;
    }
    
    public void setAuctionsWon(int auctionsWon) {
        this.auctionsWon = Math.max(0, auctionsWon);
    }

    public int getBidsPlaced() {
        return bidsPlaced;
    }
    
    public void setBidsPlaced(int bidsPlaced) {
        this.bidsPlaced = Math.max(0, bidsPlaced);
    }

    public double getTotalRevenue() {
        return totalRevenue.doubleValue();
    }
    
    public void setTotalRevenue(double totalRevenue) {
        this.totalRevenue = BigDecimal.valueOf(Math.max(0, totalRevenue));
    }

    public double getTotalSpent() {
        return totalSpent.doubleValue();
    }
    
    public void setTotalSpent(double totalSpent) {
        this.totalSpent = BigDecimal.valueOf(Math.max(0, totalSpent));
    }
    
    public long getFirstJoinTime() {
        return firstJoinTime;
    }
    
    public void setFirstJoinTime(long firstJoinTime) {
        this.firstJoinTime = Math.max(0, firstJoinTime);
    }
    
    public long getLastAuctionTime() {
        return lastAuctionTime;
    }
    
    public void setLastAuctionTime(long lastAuctionTime) {
        this.lastAuctionTime = Math.max(0, lastAuctionTime);
    }

    /**
     * Shows only the name, auctions created, revenue and spending, with the amounts to two
     * decimals; the § pairs are Minecraft colour and bold codes.
     */
    public String getFormattedStats() {
        return String.format(
                "§6§lСтатистика игрока %s:\n" +
                "§eСоздано аукционов: §f%d\n" +
                "§eЗаработано: §a%.2f\n" +
                "§eПотрачено: §c%.2f",
            playerName, auctionsCreated, totalRevenue.doubleValue(), totalSpent.doubleValue()
        );
    }

    /**
     * Writes nine fields in the order deserialize reads them, with amounts rounded to two
     * decimals, e.g. "<uuid>,Name,3,1,4,12.50,7.00,<first>,<last>".
     */
    public String serialize() {
        return String.join(",",
                playerId.toString(),
                playerName,
                String.valueOf(auctionsCreated),
                String.valueOf(auctionsWon),
                String.valueOf(bidsPlaced),
                totalRevenue.setScale(2, RoundingMode.HALF_UP).toString(),
                totalSpent.setScale(2, RoundingMode.HALF_UP).toString(),
                String.valueOf(firstJoinTime),
                String.valueOf(lastAuctionTime)
        );
    }
    
    /**
     * Returns null rather than throwing for null or empty input, a wrong field count, or any parse
     * failure.
     */
    public static PlayerStats deserialize(String data) {
        if (data == null || data.isEmpty()) {
            return null;
        }
        
        String[] parts = data.split(",");
        // A name containing a comma splits into extra fields and also fails this check.
        if (parts.length != 9) {
            return null;
        }
        
        try {
            PlayerStats stats = new PlayerStats(
                UUID.fromString(parts[0]),
                parts[1]
            );
            stats.setAuctionsCreated(Integer.parseInt(parts[2]));
            stats.setAuctionsWon(Integer.parseInt(parts[3]));
            stats.setBidsPlaced(Integer.parseInt(parts[4]));
            stats.setTotalRevenue(Double.parseDouble(parts[5]));
            stats.setTotalSpent(Double.parseDouble(parts[6]));
            stats.setFirstJoinTime(Long.parseLong(parts[7]));
            stats.setLastAuctionTime(Long.parseLong(parts[8]));
            
            return stats;
        } catch (Exception e) {
            return null;
        }
    }
}
