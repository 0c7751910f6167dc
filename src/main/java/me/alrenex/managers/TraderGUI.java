/*
 * Handles clicks in the trader window, which it recognises by its title, and cancels each one so
 * items there cannot be moved. A shift-right click cycles the player's sell quantity through 1,
 * 10, 32 and 64. A left click sells up to that many of the clicked material from the player's
 * inventory through TraderManager, then refreshes the window. Each player's quantity is kept until
 * they close the window.
 */
package me.alrenex.managers;

import java.util.HashMap;
import java.util.Map;

import me.alrenex.BLAuction;

import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryCloseEvent;
import org.bukkit.inventory.ItemStack;

public class TraderGUI implements Listener {
    private final BLAuction plugin;
    private final TraderManager traderManager;
    /**
     * A player with no entry sells 1 at a time.
     */
    private final Map<Player, Integer> sellModes = new HashMap<>(); // 1, 10, 32, 64

    public TraderGUI(BLAuction plugin) {
        this.plugin = plugin;
        this.traderManager = plugin.getTraderManager();
    }

    @EventHandler
    public void onInventoryClick(InventoryClickEvent event) {
        if (!(event.getWhoClicked() instanceof Player)) return;

        Player player = (Player) event.getWhoClicked();
        String title = event.getView().getTitle();

        // The window matches when its title contains any of the three words anywhere.
        if (!title.contains("Скупщик") && !title.contains("Trader") && !title.contains("Дорогой")) {
            return;
        }

        // The click is cancelled before the item checks, so clicks on decorative slots are blocked
        // too.
        event.setCancelled(true);

        ItemStack clickedItem = event.getCurrentItem();
        // Empty slots and the book, glass pane, arrow and diamond items below do nothing. For any
        // other item, a shift-right click changes the mode, and a left click sells, shifted or
        // not.
        if (clickedItem == null || clickedItem.getType() == Material.AIR) return;

        // Обрабатываем клики по элементам
        if (clickedItem.getType() == Material.BOOK) {
            // Информация - ничего не делаем
            return;
        } else if (clickedItem.getType() == Material.BLACK_STAINED_GLASS_PANE ||
                   clickedItem.getType() == Material.YELLOW_STAINED_GLASS_PANE ||
                   clickedItem.getType() == Material.LIGHT_BLUE_STAINED_GLASS_PANE) {
            // Стеклянные панели - ничего не делаем
            return;
        } else if (clickedItem.getType() == Material.ARROW ||
                   clickedItem.getType() == Material.DIAMOND) {
            // Стрелка и алмаз - ничего не делаем
            return;
        }

        // Обрабатываем клики
        if (event.isShiftClick() && event.isRightClick()) {
            // Shift + ПКМ - изменить режим продажи
            handleSellModeChange(player);
        } else if (event.isLeftClick()) {
            // ЛКМ - продать предмет
            handleItemSell(player, clickedItem);
        }
    }

    @EventHandler
    public void onInventoryClose(InventoryCloseEvent event) {
        if (event.getPlayer() instanceof Player) {
            Player player = (Player) event.getPlayer();
            sellModes.remove(player); // Очищаем режим продажи при закрытии
        }
    }

    private void handleSellModeChange(Player player) {
        int currentMode = sellModes.getOrDefault(player, 1);
        int[] modes = {1, 10, 32, 64};

        // A mode not in the list leaves the index at 0, so it resets to 1. Otherwise the next mode
        // is chosen with wrap-around, so 64 goes back to 1.
        int nextModeIndex = 0;
        for (int i = 0; i < modes.length; i++) {
            if (modes[i] == currentMode) {
                nextModeIndex = (i + 1) % modes.length;
                break;
            }
        }

        int newMode = modes[nextModeIndex];
        sellModes.put(player, newMode);

        // The {mode} placeholder is replaced here, on the finished message.
        player.sendMessage(plugin.getMessageManager().getTraderMessage("sell-mode-changed")
            .replace("{mode}", String.valueOf(newMode)));
    }

    private void handleItemSell(Player player, ItemStack traderItem) {
        Material targetMaterial = traderItem.getType();
        int sellAmount = sellModes.getOrDefault(player, 1);

        // Считаем общее количество нужного предмета в инвентаре игрока
        ItemStack[] inventory = player.getInventory().getContents();
        int totalFound = 0;

        // Matching is by material only, across every slot that getContents returns.
        for (ItemStack item : inventory) {
            if (item != null && item.getType() == targetMaterial) {
                totalFound += item.getAmount();
            }
        }

        if (totalFound == 0) {
            Map<String, String> placeholders = new HashMap<>();
            placeholders.put("item", getItemDisplayName(targetMaterial));
            player.sendMessage(plugin.getMessageManager().getTraderMessage("no-items-in-inventory", placeholders));
            return;
        }

        // Определяем сколько реально можно продать
        int actualSellAmount = Math.min(sellAmount, totalFound);

        // Создаем предмет для продажи
        ItemStack sellItem = new ItemStack(targetMaterial, actualSellAmount);

        // A plain stack of just the material and the chosen amount is handed to
        // traderManager.handleItemSell.
        traderManager.handleItemSell(player, sellItem);

        // Обновляем GUI после продажи
        traderManager.updateTraderGUI(player);
    }



    private String getItemDisplayName(Material material) {
        // A display name from trader.items.<MATERIAL>.display-name has & replaced by the § colour
        // marker. Without one, DIAMOND_SWORD shows as "diamond sword".
        String customName = plugin.getConfig().getString("trader.items." + material.name() + ".display-name");
        if (customName != null) {
            return customName.replace("&", "§");
        }
        return material.name().toLowerCase().replace("_", " ");
    }
}
