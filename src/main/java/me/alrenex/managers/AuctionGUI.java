/*
 * Builds and drives a chest-style auction interface: a paged 54-slot listing of auctions, a
 * 7-entry category picker, a per-player storage view and a 27-slot profile view. Each open method
 * prepares the inventory inside an asynchronous scheduler task and hands item placement and the
 * final openInventory call to main-thread tasks. The matching handle methods receive inventory
 * click events, cancel clicks on the slots they own and reopen a menu afterwards, so every change
 * is shown by rebuilding the whole view. Slot numbers are a shared contract between the builders
 * and the click handlers, and the auction page number travels between them only inside the
 * inventory title.
 */
package me.alrenex.managers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import me.alrenex.Auction;
import me.alrenex.BLAuction;
import me.alrenex.stats.PlayerStats;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.Material;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;

/**
 * Holds no per-player state of its own; filters, auction type and storage live in the plugin's
 * managers, which every call queries afresh, so two open menus always reflect the latest manager
 * data when rebuilt.
 */
public class AuctionGUI {
    private final BLAuction plugin;
    private final AuctionManager auctionManager;
    private final PlayerDataManager playerDataManager;
    /**
     * Static and concurrent because it is written from asynchronous tasks and shared by all
     * instances; each entry is built once per player UUID and keeps the display name captured at
     * that first build.
     */
    private static final Map<UUID, ItemStack> PLAYER_HEAD_CACHE = new ConcurrentHashMap<>();

    /**
     * Both managers are read from the plugin once here, so the plugin must have created them
     * before this object is constructed.
     */
    public AuctionGUI(BLAuction plugin) {
        this.plugin = plugin;
        this.auctionManager = plugin.getAuctionManager();
        this.playerDataManager = plugin.getPlayerDataManager();
    }

    public String getMessage(String key) {
        return plugin.getMessageManager().getMessage(key);
    }

    /**
     * Reads the title from config with a built-in default and converts '&' colour codes, so a
     * configured value like "&6Shop" becomes a gold title; the same pattern applies to the storage
     * and profile titles below.
     */
    public String getAuctionTitle() {
        return ChatColor.translateAlternateColorCodes('&',
                plugin.getConfig().getString("gui-settings.auction-title", "§6Аукцион"));
    }

    public String getStorageTitle() {
        return ChatColor.translateAlternateColorCodes('&',
                plugin.getConfig().getString("gui-settings.storage-title", "§6Склад аукциона"));
    }

    public String getProfileTitle() {
        return ChatColor.translateAlternateColorCodes('&',
                plugin.getConfig().getString("gui-settings.profile-title", "§aВаш профиль"));
    }

    // === Асинхронное создание GUI ===
    public void openAuctionMenu(Player player, int page) {
        // Выполняем подготовку данных в асинхронном режиме
        Bukkit.getScheduler().runTaskAsynchronously(plugin, () -> {
            // The title carries the page as 1-based "current/total"; extractCurrentPage later
            // parses it back, so changing this format also changes how clicks find the current
            // page.
            Inventory menu = Bukkit.createInventory(null, 54,
                    getAuctionTitle() + " §7(Страница " + (page + 1) + "/" + auctionManager.getTotalPages(player.getUniqueId()) + ")");

            // Получаем аукционы в асинхронном потоке
            List<Auction> auctions = auctionManager.getFilteredAuctions(player.getUniqueId(), page);

            // Создаем предметы лотов
            for (int i = 0; i < Math.min(auctions.size(), 45); i++) {
                ItemStack auctionItem = auctions.get(i).createAuctionItem();
                // Copied into a separate variable because the lambda may only capture effectively
                // final values and the loop counter changes.
                int finalI = i;
                // Используем Bukkit API в основном потоке
                Bukkit.getScheduler().runTask(plugin, () -> {
                    menu.setItem(finalI, auctionItem);
                });
            }

            // Возвращаемся в основной поток для добавления элементов интерфейса
            Bukkit.getScheduler().runTask(plugin, () -> {
                // Добавляем кнопки интерфейса
                addInterfaceButtons(menu, player, page);

                // Открываем GUI для игрока
                player.openInventory(menu);
            });
        });
    }

    /**
     * Bottom-row layout: 47 categories, 49 storage, 51 auction type switch, 50 next, 52 previous
     * and 53 filter reset; handleInterfaceClick dispatches on exactly these slot numbers.
     */
    private void addInterfaceButtons(Inventory menu, Player player, int page) {
        // Кнопки интерфейса
        menu.setItem(47, createCategoriesButton(player));
        menu.setItem(49, createStorageButton(player));
        menu.setItem(51, createAuctionSwitchButton(player));

        // The reset button appears only while a category filter is set, so slot 53 stays empty for
        // unfiltered listings.
        if (auctionManager.getCurrentFilter(player.getUniqueId()) != null) {
            menu.setItem(53, createBackButton());
        }

        if (page > 0) {
            menu.setItem(52, createNavigationButton("prev"));
        }
        // Pages are 0-based here, so with 3 total pages the next arrow shows on pages 0 and 1 but
        // not on page 2.
        if (page < auctionManager.getTotalPages(player.getUniqueId()) - 1) {
            menu.setItem(50, createNavigationButton("next"));
        }
    }

    private ItemStack createStorageButton(Player player) {
        ItemStack button = new ItemStack(Material.CHEST);
        ItemMeta meta = button.getItemMeta();
        meta.setDisplayName(plugin.getMessageManager().getGuiMessage("storage-button"));

        List<String> lore = new ArrayList<>();
        lore.add(plugin.getMessageManager().getGuiMessage("storage-lore"));

        Map<String, String> placeholders = new HashMap<>();
        // The count is the size of the player's storage list, including any null or empty entries
        // it may hold.
        placeholders.put("count", String.valueOf(playerDataManager.getPlayerStorage(player.getUniqueId()).size()));
        lore.add(plugin.getMessageManager().getGuiMessage("storage-items-count", placeholders));

        meta.setLore(lore);
        button.setItemMeta(meta);
        return button;
    }

    private ItemStack createCategoriesButton(Player player) {
        ItemStack button = new ItemStack(Material.HOPPER);
        ItemMeta meta = button.getItemMeta();

        // Получаем текущий фильтр категорий
        String currentFilter = auctionManager.getCurrentFilter(player.getUniqueId());

        // With a filter active the hopper is replaced by that category's icon, so meta must be
        // fetched again from the new stack; the enchantment call passes true to bypass level
        // limits and serves as a glow marker.
        if (currentFilter != null) {
            // Если выбрана категория, показываем её иконку
            button = getCategoryIcon(currentFilter);
            meta = button.getItemMeta();
            meta.setDisplayName("§6Категории");
            meta.addEnchant(Enchantment.DURABILITY, 1, true);
        } else {
            // Если категория не выбрана, показываем базовую кнопку
            meta.setDisplayName(plugin.getMessageManager().getGuiMessage("categories-button"));
        }

        List<String> lore = new ArrayList<>();
        lore.add(plugin.getMessageManager().getGuiMessage("categories-lore"));

        // Добавляем информацию о текущей категории если выбрана
        if (currentFilter != null) {
            Map<String, String> categories = auctionManager.getAvailableCategories();
            // A filter key missing from the available categories yields null here, in which case
            // only the generic lore line is shown.
            String categoryName = categories.get(currentFilter);
            if (categoryName != null) {
                Map<String, String> placeholders = new HashMap<>();
                placeholders.put("category", categoryName);
                lore.add(plugin.getMessageManager().getGuiMessage("categories-selected", placeholders));
                lore.add(plugin.getMessageManager().getGuiMessage("categories-selected-mark"));
            }
        }

        meta.setLore(lore);
        button.setItemMeta(meta);
        return button;
    }

    private ItemStack createNavigationButton(String type) {
        ItemStack button = new ItemStack(Material.ARROW);
        ItemMeta meta = button.getItemMeta();
        // Any type other than "prev" produces the next-page label.
        meta.setDisplayName(type.equals("prev") ?
                plugin.getMessageManager().getGuiMessage("prev-page") :
                plugin.getMessageManager().getGuiMessage("next-page"));
        button.setItemMeta(meta);
        return button;
    }

    private ItemStack createAuctionSwitchButton(Player player) {
        // Only the exact value "donor" selects the gold ingot and donor lore; any other value,
        // including null, is shown as the normal auction.
        String currentType = plugin.getCurrentAuctionType(player.getUniqueId());
        ItemStack button;

        if ("donor".equals(currentType)) {
            button = new ItemStack(Material.GOLD_INGOT);
        } else {
            button = new ItemStack(Material.EMERALD);
        }

        ItemMeta meta = button.getItemMeta();
        meta.setDisplayName(plugin.getMessageManager().getGuiMessage("auction-switch-button"));

        List<String> lore = new ArrayList<>();
        lore.add(plugin.getMessageManager().getGuiMessage("auction-switch-lore"));
        lore.add("");

        if ("donor".equals(currentType)) {
            lore.add(plugin.getMessageManager().getGuiMessage("donor-auction"));
        } else {
            lore.add(plugin.getMessageManager().getGuiMessage("normal-auction"));
        }

        meta.setLore(lore);
        button.setItemMeta(meta);
        return button;
    }

    // === Профиль ===
    public void openProfileMenu(Player player) {
        // Асинхронно готовим данные
        Bukkit.getScheduler().runTaskAsynchronously(plugin, () -> {
            Inventory profile = Bukkit.createInventory(null, 27, getProfileTitle());
            // The cached head is cloned before lore is written, so per-view statistics never end
            // up in the shared cache entry.
            ItemStack head = PLAYER_HEAD_CACHE.computeIfAbsent(player.getUniqueId(), k -> {
                ItemStack item = new ItemStack(Material.PLAYER_HEAD);
                ItemMeta meta = item.getItemMeta();
                meta.setDisplayName("§e" + player.getName());
                item.setItemMeta(meta);
                return item;
            });

            // Голова игрока в центре, кнопка возврата в углу
            profile.setItem(13, updateProfileLore(head.clone(), player));
            profile.setItem(26, createBackButton());

            // Open GUI in main thread
            Bukkit.getScheduler().runTask(plugin, () -> {
                player.openInventory(profile);
            });
        });
    }

    /**
     * All three lore lines are resolved against the same placeholder map, so each message can use
     * any of count, amount and active.
     */
    private ItemStack updateProfileLore(ItemStack head, Player player) {
        PlayerStats stats = playerDataManager.getPlayerStats(player.getUniqueId());
        ItemMeta meta = head.getItemMeta();

        Map<String, String> placeholders = new HashMap<>();
        placeholders.put("count", String.valueOf(stats.getAuctionsCreated()));
        // Profit is formatted with two decimals, so 12.5 becomes "12.50".
        placeholders.put("amount", String.format("%.2f", stats.getProfit()));
        // Active lots are counted live by matching the seller UUID across all active auctions, not
        // taken from stored statistics.
        placeholders.put("active", String.valueOf(
                auctionManager.getActiveAuctions().stream()
                        .filter(a -> a.getSellerId().equals(player.getUniqueId()))
                        .count()
        ));

        List<String> lore = Arrays.asList(
                plugin.getMessageManager().getProfileMessage("auctions-created", placeholders),
                plugin.getMessageManager().getProfileMessage("profit", placeholders),
                plugin.getMessageManager().getProfileMessage("active-lots", placeholders)
        );
        meta.setLore(lore);
        head.setItemMeta(meta);
        return head;
    }

    // === Обработчики кликов ===
    public void handleAuctionMenuClick(InventoryClickEvent event) {
        // The cast assumes the clicking entity is a player.
        Player player = (Player) event.getWhoClicked();
        int slot = event.getRawSlot();

        // Raw slots 0 to 53 belong to the 54-slot menu; raw slots of 54 and above are the player's
        // own inventory and pass through uncancelled and unhandled.
        if (slot >= 45 && slot <= 53) {
            event.setCancelled(true);
            // The page is recovered from the open view's title because this class stores no page
            // per player.
            handleInterfaceClick(player, slot, extractCurrentPage(event.getView().getTitle()));
            return;
        }

        if (slot >= 0 && slot < 45) {
            event.setCancelled(true);
            handleAuctionClick(player, slot, event.getCurrentItem(), event.isLeftClick(), event.isRightClick());
        }
    }

    /**
     * Switching auction type and resetting the filter both reopen the same page number rather than
     * returning to page 0.
     */
    private void handleInterfaceClick(Player player, int slot, int currentPage) {
        if (slot == 47) { // Категории
            openCategoriesMenu(player);
        } else if (slot == 49) { // Склад
            openStorageMenu(player);
        } else if (slot == 51) { // Смена типа аукциона
            String currentType = plugin.getCurrentAuctionType(player.getUniqueId());
            if ("donor".equals(currentType)) {
                plugin.setCurrentAuctionType(player.getUniqueId(), "normal");
            } else {
                plugin.setCurrentAuctionType(player.getUniqueId(), "donor");
            }
            openAuctionMenu(player, currentPage);
        } else if (slot == 52) { // Назад страница
            // Both arrows re-check the page bounds, so a click on an empty arrow slot does
            // nothing.
            if (currentPage > 0) openAuctionMenu(player, currentPage - 1);
        } else if (slot == 53) { // Сброс фильтра
            auctionManager.setFilter(player.getUniqueId(), null);
            openAuctionMenu(player, currentPage);
        } else if (slot == 50) { // Вперед страница
            if (currentPage < auctionManager.getTotalPages(player.getUniqueId()) - 1) {
                openAuctionMenu(player, currentPage + 1);
            }
        }
    }

    // === Меню категорий ===
    public void openCategoriesMenu(Player player) {
        // Асинхронно готовим данные
        Bukkit.getScheduler().runTaskAsynchronously(plugin, () -> {
            // This title is fixed rather than read from config, unlike the other menus.
            Inventory categoriesMenu = Bukkit.createInventory(null, 54, "§6Выберите категорию");

            // Добавляем кнопки категорий с учетом текущего фильтра
            addCategoryButtonsToMenu(categoriesMenu, player);

            // Кнопка возврата
            categoriesMenu.setItem(53, createBackButton());

            // Open GUI in main thread
            Bukkit.getScheduler().runTask(plugin, () -> {
                player.openInventory(categoriesMenu);
            });
        });
    }

    /**
     * Buttons follow the map's iteration order, and handleCategoryClick walks the same map to turn
     * a slot back into a key, so the map must iterate in the same order on both calls.
     */
    private void addCategoryButtonsToMenu(Inventory menu, Player player) {
        Map<String, String> categories = auctionManager.getAvailableCategories();
        String currentFilter = auctionManager.getCurrentFilter(player.getUniqueId());

        int categoryIndex = 0;
        for (Map.Entry<String, String> entry : categories.entrySet()) {
            // At most 7 categories fit, occupying slots 45 to 51; any further entries are not
            // shown and cannot be selected.
            if (categoryIndex >= 7) break; // Максимум 7 категорий в ряду

            String categoryKey = entry.getKey();
            String categoryName = entry.getValue();

            // Создаем кнопку категории
            ItemStack button = createCategoryButton(categoryKey, categoryName, categoryKey.equals(currentFilter));
            // For example, the third entry (index 2) lands in slot 47.
            menu.setItem(45 + categoryIndex, button); // Нижний ряд, начиная со слота 45

            categoryIndex++;
        }
    }

    /**
     * A selected category gets the glow enchantment, a "selected" name and a deselect hint; an
     * unselected one gets a select hint only.
     */
    private ItemStack createCategoryButton(String categoryKey, String categoryName, boolean isSelected) {
        ItemStack button = getCategoryIcon(categoryKey);
        ItemMeta meta = button.getItemMeta();

        Map<String, String> placeholders = new HashMap<>();
        placeholders.put("name", categoryName);

        if (isSelected) {
            meta.setDisplayName(plugin.getMessageManager().getCategoriesMessage("selected", placeholders));
            meta.addEnchant(Enchantment.DURABILITY, 1, true);
        } else {
            meta.setDisplayName(plugin.getMessageManager().getCategoriesMessage("not-selected", placeholders));
        }

        List<String> lore = new ArrayList<>();
        if (isSelected) {
            lore.add(plugin.getMessageManager().getCategoriesMessage("deselect"));
            lore.add(plugin.getMessageManager().getGuiMessage("categories-selected-mark"));
        } else {
            lore.add(plugin.getMessageManager().getCategoriesMessage("select"));
        }

        meta.setLore(lore);
        button.setItemMeta(meta);
        return button;
    }

    /**
     * Keys outside the six known ones fall back to paper.
     */
    private ItemStack getCategoryIcon(String categoryKey) {
        switch (categoryKey) {
            case "tools": return new ItemStack(Material.DIAMOND_PICKAXE);
            case "weapons": return new ItemStack(Material.DIAMOND_SWORD);
            case "armor": return new ItemStack(Material.DIAMOND_CHESTPLATE);
            case "blocks": return new ItemStack(Material.STONE);
            case "food": return new ItemStack(Material.BREAD);
            case "gems": return new ItemStack(Material.DIAMOND);
            default: return new ItemStack(Material.PAPER);
        }
    }

    /**
     * Slot 53 goes back to auction page 0; slots 45 to 51 map to category indexes 0 to 6, and
     * every other slot is left uncancelled.
     */
    public void handleCategoriesClick(InventoryClickEvent event) {
        Player player = (Player) event.getWhoClicked();
        int slot = event.getRawSlot();

        if (slot == 53) {
            event.setCancelled(true);
            openAuctionMenu(player, 0);
            return;
        }

        if (slot >= 45 && slot <= 51) {
            event.setCancelled(true);
            handleCategoryClick(player, slot - 45);
        }
    }

    /**
     * Clicking the active category clears the filter, any other category replaces it; an index
     * past the last category matches nothing, so nothing changes and the menu is not reopened.
     */
    private void handleCategoryClick(Player player, int categoryIndex) {
        Map<String, String> categories = auctionManager.getAvailableCategories();
        String currentFilter = auctionManager.getCurrentFilter(player.getUniqueId());

        int index = 0;
        for (Map.Entry<String, String> entry : categories.entrySet()) {
            if (index == categoryIndex) {
                String categoryKey = entry.getKey();

                if (categoryKey.equals(currentFilter)) {
                    auctionManager.setFilter(player.getUniqueId(), null);
                } else {
                    auctionManager.setFilter(player.getUniqueId(), categoryKey);
                }

                // Refresh the categories menu to show changes
                openCategoriesMenu(player);
                return;
            }
            index++;
        }
    }

    /**
     * For a title ending in "(Страница 3/5)" the text between "Страница " and "/" is "3", giving
     * page 2; titles without the marker give 0, and any parse failure is logged and also gives 0.
     */
    private int extractCurrentPage(String title) {
        try {
            if (!title.contains("(Страница")) return 0;
            String pageStr = title.split("Страница ")[1].split("/")[0];
            return Integer.parseInt(pageStr) - 1;
        } catch (Exception e) {
            plugin.getLogger().warning("Ошибка определения страницы: " + e.getMessage());
            return 0;
        }
    }

    public void openStorageMenu(Player player) {
        // Асинхронно готовим данные
        Bukkit.getScheduler().runTaskAsynchronously(plugin, () -> {
            Inventory storage = Bukkit.createInventory(null, 54, getStorageTitle());
            // The display slot equals the list index, which handleStorageItemClick relies on when
            // it reads the clicked entry back from this list.
            List<ItemStack> items = playerDataManager.getPlayerStorage(player.getUniqueId());

            // Only the first 45 stored items are shown; later entries cannot be reached from this
            // view.
            for (int i = 0; i < Math.min(items.size(), 45); i++) {
                ItemStack displayItem = createStorageItem(items.get(i));
                int finalI = i;
                // Place item in main thread
                Bukkit.getScheduler().runTask(plugin, () -> {
                    storage.setItem(finalI, displayItem);
                });
            }

            // Open GUI in main thread
            Bukkit.getScheduler().runTask(plugin, () -> {
                // The back button goes in slot 53, which handleStorageClick treats as a return to
                // auction page 0.
                storage.setItem(53, createBackButton());
                player.openInventory(storage);
            });
        });
    }

    /**
     * Null or air entries are displayed as a barrier; real items are cloned so the four lore lines
     * prepended at positions 0 to 3 shift any existing lore down without touching the stored
     * stack.
     */
    private ItemStack createStorageItem(ItemStack item) {
        if (item == null || item.getType() == Material.AIR) return new ItemStack(Material.BARRIER);

        ItemStack displayItem = item.clone();
        ItemMeta meta = displayItem.getItemMeta();
        List<String> lore = meta.hasLore() ? meta.getLore() : new ArrayList<>();

        lore.add(0, plugin.getMessageManager().getStorageItemMessage("stored"));
        lore.add(1, "");
        lore.add(2, plugin.getMessageManager().getStorageItemMessage("re-auction"));
        lore.add(3, plugin.getMessageManager().getStorageItemMessage("take"));

        meta.setLore(lore);
        displayItem.setItemMeta(meta);
        return displayItem;
    }

    private ItemStack createBackButton() {
        ItemStack button = new ItemStack(Material.ARROW);
        ItemMeta meta = button.getItemMeta();
        meta.setDisplayName(plugin.getMessageManager().getGuiMessage("back-button"));
        button.setItemMeta(meta);
        return button;
    }

    /**
     * Item clicks are handled before the event is cancelled; slots outside 0 to 44 and 53 are left
     * alone.
     */
    public void handleStorageClick(InventoryClickEvent event) {
        Player player = (Player) event.getWhoClicked();
        int slot = event.getRawSlot();

        if (slot == 53) {
            event.setCancelled(true);
            openAuctionMenu(player, 0);
            return;
        }

        if (slot >= 0 && slot < 45) {
            handleStorageItemClick(player, slot, event.isLeftClick(), event.isRightClick());
            event.setCancelled(true);
        }
    }

    /**
     * Left click re-lists the item using the price and type read from its lore and removes it from
     * storage only when startAuction reports success, then always refreshes; right click moves it
     * into the player's inventory.
     */
    private void handleStorageItemClick(Player player, int slot, boolean leftClick, boolean rightClick) {
        List<ItemStack> storage = playerDataManager.getPlayerStorage(player.getUniqueId());
        if (slot >= storage.size()) return;

        ItemStack item = storage.get(slot);
        if (item == null) return;

        if (leftClick) {
            double price = extractPriceFromItem(item);
            String auctionType = extractAuctionTypeFromItem(item);
            if (auctionManager.startAuction(player, item, price, auctionType)) {
                playerDataManager.removeFromStorage(player.getUniqueId(), slot);
            }
            openStorageMenu(player);
        } else if (rightClick) {
            // addItem returns the stacks that did not fit, keyed by argument position; only one
            // stack is passed, so a leftover can only appear under key 0.
            HashMap<Integer, ItemStack> leftover = player.getInventory().addItem(item);
            if (leftover.isEmpty()) {
                playerDataManager.removeFromStorage(player.getUniqueId(), slot);
                openStorageMenu(player);
            } else {
                // Only what did not fit stays in storage.
                item.setAmount(leftover.get(0).getAmount());
                playerDataManager.savePlayerStorage(player.getUniqueId(), storage);
                player.sendMessage(plugin.getMessageManager().getStorageMessage("inventory-full"));
            }
        }
    }

    /**
     * Uses the first lore line containing the marker; after dropping the coloured prefix every
     * character except digits and dots is removed, so "§7AuctionPrice: 150.5" gives 150.5, while
     * "1.2.3", a missing line or missing meta give 0.0.
     */
    private double extractPriceFromItem(ItemStack item) {
        if (item == null || !item.hasItemMeta()) return 0.0;

        List<String> lore = item.getItemMeta().getLore();
        if (lore == null) return 0.0;

        for (String line : lore) {
            if (line.contains("AuctionPrice:")) {
                try {
                    return Double.parseDouble(line.replace("§7AuctionPrice:", "").replaceAll("[^0-9.]", ""));
                } catch (NumberFormatException e) {
                    return 0.0;
                }
            }
        }
        return 0.0;
    }

    /**
     * Uses the first lore line containing the marker and strips only the exact coloured prefix
     * plus surrounding spaces, so "§7AuctionType: donor" gives "donor"; without meta, lore or the
     * line the result is "normal".
     */
    private String extractAuctionTypeFromItem(ItemStack item) {
        if (item == null || !item.hasItemMeta()) return "normal";

        List<String> lore = item.getItemMeta().getLore();
        if (lore == null) return "normal";

        for (String line : lore) {
            if (line.contains("AuctionType:")) {
                return line.replace("§7AuctionType:", "").trim();
            }
        }
        return "normal";
    }

    /**
     * Only slot 26, the back button, is cancelled and handled; every other click in the profile
     * passes through.
     */
    public void handleProfileClick(InventoryClickEvent event) {
        if (event.getRawSlot() == 26) {
            event.setCancelled(true);
            openAuctionMenu((Player) event.getWhoClicked(), 0);
        }
    }

    /**
     * The auction list is reloaded for the page parsed from the open title and indexed by slot, so
     * the clicked slot maps to an auction only if the list still has the same order as when the
     * menu was built.
     */
    private void handleAuctionClick(Player player, int slot, ItemStack clickedItem, boolean leftClick, boolean rightClick) {
        if (clickedItem == null) return;

        // Получаем текущий список аукционов
        List<Auction> auctions = auctionManager.getFilteredAuctions(player.getUniqueId(),
                extractCurrentPage(player.getOpenInventory().getTitle())
        );

        if (slot >= auctions.size()) return;

        Auction auction = auctions.get(slot);

        // Left click buys; right click cancels only when the clicker is the seller, and clicks by
        // anyone else just refresh the menu.
        if (leftClick) {
            // Покупка предмета
            auction.buyItem(player);
        } else if (rightClick) {
            // Отмена аукциона (только для продавца)
            if (auction.getSellerId().equals(player.getUniqueId())) {
                // Вернуть предмет в склад игрока
                ItemStack item = auction.getItemStack().clone();
                // The returned stack takes its amount from the auction record rather than from the
                // cloned stack.
                item.setAmount(auction.getAmount());
                // The auction's price and type are passed along so a later re-listing from storage
                // can reuse them.
                plugin.getPlayerDataManager().addToStorage(
                        player.getUniqueId(),
                        item,
                        auction.getPrice(),
                        null,
                        auction.getAuctionType()
                );

                Map<String, String> placeholders = new HashMap<>();
                // The item placeholder is the material's enum name, for example DIAMOND_SWORD, not
                // the item's display name.
                placeholders.put("item", auction.getItemStack().getType().toString());
                placeholders.put("amount", String.valueOf(auction.getAmount()));
                player.sendMessage(plugin.getMessageManager().getAuctionMessage("cancelled-to-storage", placeholders));

                // Удалить аукцион
                auctionManager.removeAuction(player.getUniqueId(), auction.getId());
            }
        }

        // Обновить меню
        openAuctionMenu(player, extractCurrentPage(player.getOpenInventory().getTitle()));
    }
}
