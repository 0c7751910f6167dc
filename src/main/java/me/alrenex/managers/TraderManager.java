/*
 * Runs an in-game buyer that pays players from the server economy for configured materials. Prices
 * fall as sales pile up in the current rotation and as listings of the same material pile up on
 * the auction, and rise a little once sales stop. The constructor reads settings, loads the
 * material table, picks a random shown set of up to ten and starts scheduled tasks. Each rotation
 * reshuffles that set and resets the sales maps, and a per-minute task swaps in a premium set once
 * per rotation for a fixed time. openTraderGUI and handleItemSell read the same shared maps and
 * flags.
 */
package me.alrenex.managers;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

import me.alrenex.Auction;
import me.alrenex.BLAuction;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;

public class TraderManager {
    
    private final BLAuction plugin;
    private final AuctionManager auctionManager;
    
    // Конфигурация скупщика
    private final Map<Material, TraderItem> traderItems = new ConcurrentHashMap<>();
    /**
     * Units sold per material since the last rotation; it lowers the price and appears in the lore
     * and the info book.
     */
    private final Map<Material, Integer> dailySales = new ConcurrentHashMap<>();
    /**
     * Time of the last sale per material. Prices recover from this point, and the map is cleared
     * on every rotation.
     */
    private final Map<Material, Long> lastSaleTime = new ConcurrentHashMap<>();
    /**
     * Start of each player's sale cooldown. updatePlayerSales sets it and canPlayerSell reads it.
     */
    private final Map<UUID, Long> playerLastSaleTime = new ConcurrentHashMap<>(); // Время последней продажи каждого игрока
    /**
     * Set at construction and again after each rotation. It drives the rotation countdown and the
     * once-per-rotation premium check.
     */
    private long lastRotationTime = System.currentTimeMillis();
    /**
     * Only generateFixedDisplayItems replaces this list, so the shown set stays fixed between
     * rotations and survives a premium window unchanged.
     */
    private List<TraderItem> currentDisplayItems = new ArrayList<>(); // Кэш отображаемых предметов
    
    // Дорогой скупщик
    private boolean isPremiumTraderActive = false;
    /**
     * Filled by generatePremiumItems on each premium start. It can be empty if no base price
     * reaches premiumTraderMinPriceThreshold.
     */
    private List<TraderItem> premiumItems = new ArrayList<>();
    /**
     * Stays at its old value after the premium window ends. shouldStartPremiumTrader subtracts the
     * duration from it to find when the last window began.
     */
    private long premiumTraderEndTime = 0;
    
    // Настройки
    private final double priceReductionFactor;
    /**
     * Multiplied by 0.3 per whole hour without sales. With the default 0.01 that is 0.003 per
     * hour, so the 0.2 cap is reached after 67 hours.
     */
    private final double recoveryFactor;
    /**
     * Scales log(1 + excess) by 0.3. With the default 0.15, an excess of 9 costs about 10.4% of
     * the base price.
     */
    private final double auctionInfluence;
    /**
     * Used both for the scheduler period (72000 ticks per hour) and for the millisecond countdown
     * shown in the GUI.
     */
    private final int rotationIntervalHours;
    /**
     * Auction units of one material up to this count have no effect on price.
     */
    private final int excessThreshold;
    private final int checkIntervalMinutes;
    private final int premiumTraderDurationMinutes;
    private final int premiumTraderStartDelayHours;
    private final double premiumTraderMinPriceThreshold;
    
    /**
     * Each schedule call registers a repeating task on the server scheduler. Constructing a second
     * instance would run a second set of timers beside the first.
     */
    public TraderManager(BLAuction plugin) {
        this.plugin = plugin;
        this.auctionManager = plugin.getAuctionManager();
        
        // Загружаем настройки
        this.priceReductionFactor = plugin.getConfig().getDouble("trader.pricing.price-reduction-factor", 0.02);
        this.recoveryFactor = plugin.getConfig().getDouble("trader.pricing.recovery-factor", 0.01);
        this.auctionInfluence = plugin.getConfig().getDouble("trader.pricing.auction-influence", 0.15);
        this.rotationIntervalHours = plugin.getConfig().getInt("trader.rotation.interval-hours", 24);
        this.excessThreshold = plugin.getConfig().getInt("trader.auction-monitoring.excess-threshold", 5);
        this.checkIntervalMinutes = plugin.getConfig().getInt("trader.auction-monitoring.check-interval-minutes", 30);
        this.premiumTraderDurationMinutes = plugin.getConfig().getInt("trader.premium-trader.duration-minutes", 30);
        this.premiumTraderStartDelayHours = plugin.getConfig().getInt("trader.premium-trader.start-delay-hours", 12);
        this.premiumTraderMinPriceThreshold = plugin.getConfig().getDouble("trader.premium-trader.min-price-threshold", 50.0);
        
        // Must run before generateFixedDisplayItems, which samples traderItems. With the map still
        // empty, the shown set would be empty until the first rotation.
        loadTraderItems();
        generateFixedDisplayItems(); // Генерируем фиксированные предметы для отображения
        startRotationTimer();
        startAuctionMonitoring();
        startPremiumTraderTimer();
    }
    
    /**
     * Builds a fresh 36-slot chest view on every call. The premium flag picks the title, the item
     * list and the frame colour.
     */
    public void openTraderGUI(Player player) {
        String title = isPremiumTraderActive ? 
            ChatColor.translateAlternateColorCodes('&', "&5&lДорогой Скупщик") :
            ChatColor.translateAlternateColorCodes('&', plugin.getConfig().getString("trader.gui.title", "&6&lСкупщик"));
        
        Inventory gui = Bukkit.createInventory(null, 36, title);
        
        // Добавляем предметы для продажи
        List<TraderItem> displayItems = isPremiumTraderActive ? premiumItems : currentDisplayItems;
        // The slots sit in rows two and three between the side frame columns, so addDecorations
        // never covers them. Only the first ten listed items fit.
        int[] itemSlots = {10, 11, 12, 13, 14, 19, 20, 21, 22, 23}; // Слоты для предметов
        
        for (int i = 0; i < displayItems.size() && i < itemSlots.length; i++) {
            ItemStack displayItem = createDisplayItem(displayItems.get(i));
            gui.setItem(itemSlots[i], displayItem);
        }
        
        // Добавляем декоративные элементы
        addDecorations(gui);
        
        // Добавляем информационную книгу
        addInfoBook(gui);
        
        player.openInventory(gui);
    }
    
    /**
     * Обновляет GUI скупщика у игрока, если он у него открыт
     */
    public void updateTraderGUI(Player player) {
        // Recognises the view only by its title text. It matches the premium title and the default
        // config title, and also any other open view whose title holds one of these words.
        if (player.getOpenInventory() != null && 
            (player.getOpenInventory().getTitle().contains("Скупщик") || 
             player.getOpenInventory().getTitle().contains("Trader") ||
             player.getOpenInventory().getTitle().contains("Дорогой"))) {
            // Обновляем содержимое GUI (цены, время ротации)
            Inventory currentGUI = player.getOpenInventory().getTopInventory();
            // Refreshes in place with fresh prices, sales counts and countdowns, so the player's
            // view is not reopened.
            updateGUIItems(currentGUI);
        }
    }
    
    /**
     * Обновляет только предметы в существующем GUI без полной перезагрузки
     */
    private void updateGUIItems(Inventory gui) {
        List<TraderItem> displayItems = isPremiumTraderActive ? premiumItems : currentDisplayItems;
        int[] itemSlots = {10, 11, 12, 13, 14, 19, 20, 21, 22, 23}; // Слоты для предметов
        
        // Rewrites only the slots that have a list entry. Slots past the list's length keep
        // whatever they showed before.
        for (int i = 0; i < displayItems.size() && i < itemSlots.length; i++) {
            ItemStack displayItem = createDisplayItem(displayItems.get(i));
            gui.setItem(itemSlots[i], displayItem);
        }
        
        // Обновляем информационную книгу
        addInfoBook(gui);
    }
    
    /**
     * Генерирует фиксированные предметы для отображения (вызывается при ротации)
     */
    private void generateFixedDisplayItems() {
        // Copies the values so shuffling leaves the map untouched. With fewer than ten configured
        // materials, all of them are shown in random order.
        List<TraderItem> availableItems = new ArrayList<>(traderItems.values());
        Collections.shuffle(availableItems);
        
        // Берем 10 случайных предметов и фиксируем их
        this.currentDisplayItems = availableItems.stream()
            .limit(10)
            .collect(Collectors.toList());
    }
    
    /**
     * Генерирует предметы для дорогого скупщика
     */
    private void generatePremiumItems() {
        List<TraderItem> premiumMaterials = new ArrayList<>();
        
        // Собираем все предметы дороже порогового значения
        for (TraderItem item : traderItems.values()) {
            // Compares the base price, not the current price. With the default threshold 50.0, an
            // item with base price 50.0 qualifies and one at 49.99 does not.
            if (item.getBasePrice() >= premiumTraderMinPriceThreshold) {
                premiumMaterials.add(item);
            }
        }
        
        // Перемешиваем предметы
        Collections.shuffle(premiumMaterials);
        
        // Берем 10 случайных предметов для дорогого скупщика
        this.premiumItems = premiumMaterials.stream()
            .limit(10)
            .collect(Collectors.toList());
    }
    
    /**
     * Each call reads the current price, today's sales and the rotation countdown at that moment.
     * Its lore therefore shows live values every time the view opens or refreshes.
     */
    private ItemStack createDisplayItem(TraderItem traderItem) {
        ItemStack item = new ItemStack(traderItem.getMaterial());
        ItemMeta meta = item.getItemMeta();
        
        if (meta != null) {
            // Отображаем название предмета
            String displayName = ChatColor.translateAlternateColorCodes('&', 
                plugin.getConfig().getString("trader.gui.item-display-name", "&e{name}"));
            displayName = displayName.replace("{name}", getItemDisplayName(traderItem.getMaterial()));
            meta.setDisplayName(displayName);
            
            List<String> lore = new ArrayList<>();
            
            // Текущая цена
            double currentPrice = calculateCurrentPrice(traderItem);
            String priceText = plugin.getConfig().getString("trader.gui.item-price", "&7Цена: &a{price}");
            // Two decimals, so a price of 87.3412 shows as 87.34. The deposit in handleItemSell
            // uses the unrounded value.
            priceText = priceText.replace("{price}", String.format("%.2f", currentPrice));
            lore.add(ChatColor.translateAlternateColorCodes('&', priceText));
            
            // Количество проданного сегодня
            int salesToday = dailySales.getOrDefault(traderItem.getMaterial(), 0);
            String salesText = plugin.getConfig().getString("trader.gui.sales-today", "&7Продано сегодня: &e{count}");
            salesText = salesText.replace("{count}", String.valueOf(salesToday));
            lore.add(ChatColor.translateAlternateColorCodes('&', salesText));
            
            // Время до обновления ротации
            long timeUntilRotation = getTimeUntilRotation();
            String rotationText = plugin.getConfig().getString("trader.gui.rotation-time", "&7Ротация через: &e{time}");
            rotationText = rotationText.replace("{time}", formatTime(timeUntilRotation));
            lore.add(ChatColor.translateAlternateColorCodes('&', rotationText));
            
            lore.add("");
            lore.add(ChatColor.translateAlternateColorCodes('&', plugin.getConfig().getString("trader.gui.sell-action", "&eЛКМ - продать предмет")));
            lore.add(ChatColor.translateAlternateColorCodes('&', plugin.getConfig().getString("trader.gui.sell-mode-action", "&eShift+ПКМ - изменить режим продажи")));
            
            meta.setLore(lore);
            item.setItemMeta(meta);
        }
        
        return item;
    }
    
    
    private void addInfoBook(Inventory gui) {
        ItemStack infoBook = new ItemStack(Material.BOOK);
        ItemMeta meta = infoBook.getItemMeta();
        if (meta != null) {
            String title = isPremiumTraderActive ? 
                ChatColor.translateAlternateColorCodes('&', "&5&lДорогой Скупщик") :
                ChatColor.translateAlternateColorCodes('&', "&6&lСкупщик");
            meta.setDisplayName(title);
            List<String> lore = new ArrayList<>();
            
            // Общая статистика
            int totalSales = dailySales.values().stream().mapToInt(Integer::intValue).sum();
            lore.add(ChatColor.translateAlternateColorCodes('&', "&7Всего продано сегодня: &e" + totalSales));
            
            if (isPremiumTraderActive) {
                // Can be slightly negative between the end time and the next per-minute check.
                // formatTime then prints a negative seconds value.
                long timeLeft = premiumTraderEndTime - System.currentTimeMillis();
                lore.add(ChatColor.translateAlternateColorCodes('&', "&5Дорогой скупщик активен!"));
                lore.add(ChatColor.translateAlternateColorCodes('&', "&7Время до окончания: &e" + formatTime(timeLeft)));
            } else {
                long timeUntilRotation = getTimeUntilRotation();
                lore.add(ChatColor.translateAlternateColorCodes('&', "&7Время до обновления: &e" + formatTime(timeUntilRotation)));
            }
            
            lore.add("");
            lore.add(ChatColor.translateAlternateColorCodes('&', "&7Цены меняются в зависимости от"));
            lore.add(ChatColor.translateAlternateColorCodes('&', "&7продаж и состояния аукциона."));
            lore.add(ChatColor.translateAlternateColorCodes('&', "&7Товары обновляются каждые 24 часа."));
            
            lore.add("");
            lore.add(ChatColor.translateAlternateColorCodes('&', "&eЛКМ - продать предмет"));
            lore.add(ChatColor.translateAlternateColorCodes('&', "&eShift+ПКМ - изменить режим продажи"));
            
            meta.setLore(lore);
            infoBook.setItemMeta(meta);
        }
        gui.setItem(4, infoBook);
    }
    
    /**
     * Frames the outer ring: rows one and four in full, plus the left and right columns of rows
     * two and three. The corner, arrow and diamond pieces then overwrite some of those frame
     * slots.
     */
    private void addDecorations(Inventory gui) {
        // Рамки
        ItemStack glass = new ItemStack(Material.BLACK_STAINED_GLASS_PANE);
        ItemMeta glassMeta = glass.getItemMeta();
        glassMeta.setDisplayName(" ");
        glass.setItemMeta(glassMeta);
        
        // Золотые рамки для дорогого скупщика
        ItemStack goldGlass = new ItemStack(Material.YELLOW_STAINED_GLASS_PANE);
        ItemMeta goldMeta = goldGlass.getItemMeta();
        goldMeta.setDisplayName(" ");
        goldGlass.setItemMeta(goldMeta);
        
        ItemStack decorationGlass = isPremiumTraderActive ? goldGlass : glass;
        
        // Slot i is on the top row and i + 27 is on the bottom row of the four-row view.
        for (int i = 0; i < 9; i++) {
            gui.setItem(i, decorationGlass.clone());
            gui.setItem(i + 27, decorationGlass.clone());
        }
        
        // Runs for i = 9 and 18. It covers the left column and, with i + 8, the right column
        // (slots 17 and 26), and the corner panes below replace exactly these four.
        for (int i = 9; i < 27; i += 9) {
            gui.setItem(i, decorationGlass.clone());
            gui.setItem(i + 8, decorationGlass.clone());
        }
        
        // Добавляем угловые декорации
        ItemStack corner = new ItemStack(Material.LIGHT_BLUE_STAINED_GLASS_PANE);
        ItemMeta cornerMeta = corner.getItemMeta();
        cornerMeta.setDisplayName(" ");
        corner.setItemMeta(cornerMeta);
        
        gui.setItem(9, corner.clone());
        gui.setItem(17, corner.clone());
        gui.setItem(18, corner.clone());
        gui.setItem(26, corner.clone());
        
        // Добавляем декоративные предметы
        ItemStack arrow = new ItemStack(Material.ARROW);
        ItemMeta arrowMeta = arrow.getItemMeta();
        arrowMeta.setDisplayName(ChatColor.translateAlternateColorCodes('&', "&7Товары для продажи"));
        arrow.setItemMeta(arrowMeta);
        gui.setItem(1, arrow.clone());
        gui.setItem(7, arrow.clone());
        
        // Добавляем декоративные алмазы в углы
        ItemStack diamond = new ItemStack(Material.DIAMOND);
        ItemMeta diamondMeta = diamond.getItemMeta();
        diamondMeta.setDisplayName(" ");
        diamond.setItemMeta(diamondMeta);
        gui.setItem(0, diamond.clone());
        gui.setItem(8, diamond.clone());
        gui.setItem(27, diamond.clone());
        gui.setItem(35, diamond.clone());
    }
    
    /**
     * The stack passed in sets both the material and the amount. The sale goes through only if the
     * material is configured and the player's cooldown has passed.
     */
    public void handleItemSell(Player player, ItemStack item) {
        Material material = item.getType();
        TraderItem traderItem = traderItems.get(material);
        
        if (traderItem == null) {
            player.sendMessage(plugin.getMessageManager().getTraderMessage("item-not-accepted"));
            return;
        }
        
        // Проверяем лимит продаж
        if (!canPlayerSell(player, material, item.getAmount())) {
            player.sendMessage(plugin.getMessageManager().getTraderMessage("sell-limit-reached"));
            return;
        }
        
        // Рассчитываем цену
        double price = calculateCurrentPrice(traderItem);
        int amount = item.getAmount();
        double totalPrice = price * amount;
        
        // Проверяем, достаточно ли предметов
        if (!player.getInventory().containsAtLeast(item, amount)) {
            player.sendMessage(plugin.getMessageManager().getTraderMessage("not-enough-items"));
            return;
        }
        
        // Убираем предметы
        player.getInventory().removeItem(item);
        
        // Даем деньги
        if (plugin.getEconomy() != null) {
            plugin.getEconomy().depositPlayer(player, totalPrice);
        }
        
        // Обновляем статистику
        dailySales.put(material, dailySales.getOrDefault(material, 0) + amount);
        lastSaleTime.put(material, System.currentTimeMillis());
        
        // Обновляем лимиты игрока
        updatePlayerSales(player, material, amount);
        
        // Отправляем сообщение
        Map<String, String> placeholders = new HashMap<>();
        placeholders.put("item", getItemDisplayName(material));
        placeholders.put("amount", String.valueOf(amount));
        placeholders.put("price", String.format("%.2f", totalPrice));
        
        player.sendMessage(plugin.getMessageManager().getTraderMessage("item-sold", placeholders));
        
        // Обновляем GUI скупщика, если он открыт
        Bukkit.getScheduler().runTaskLater(plugin, () -> updateTraderGUI(player), 5L);
    }
    
    /**
     * All three effects are fractions of the base price. Example: base 100, 9 sold today, no hours
     * since the last sale, auction excess 9. Sales give log(10)·0.02·0.5 ≈ 0.0230, and the auction
     * gives log(10)·0.15·0.3 ≈ 0.1036. That yields 100·(1 − 0.0230 − 0.1036) ≈ 87.34 before
     * clamping.
     */
    private double calculateCurrentPrice(TraderItem traderItem) {
        Material material = traderItem.getMaterial();
        double basePrice = traderItem.getBasePrice();
        
        // Базовое снижение от продаж сегодня (нелинейное)
        int salesToday = dailySales.getOrDefault(material, 0);
        // log(1 + n) is 0 at n = 0 and grows more slowly with each extra sale. Doubling sales does
        // not double the drop.
        double salesImpact = Math.log(1 + salesToday) * priceReductionFactor * 0.5; // Уменьшаем влияние
        
        // Восстановление цены со временем
        long lastSale = lastSaleTime.getOrDefault(material, System.currentTimeMillis());
        // Whole hours by integer division, so 59 minutes without sales still counts as 0.
        long hoursWithoutSales = (System.currentTimeMillis() - lastSale) / (60 * 60 * 1000);
        double recoveryImpact = Math.min(hoursWithoutSales * recoveryFactor * 0.3, 0.2); // Максимум 20% восстановления
        
        // Влияние на аукционе (нелинейное)
        int excessOnAuction = getExcessOnAuction(material);
        double auctionImpact = Math.log(1 + excessOnAuction) * auctionInfluence * 0.3; // Уменьшаем влияние
        
        // Итоговая цена
        double price = basePrice * (1 - salesImpact + recoveryImpact - auctionImpact);
        
        // Ограничиваем минимальной и максимальной ценой
        price = Math.max(price, traderItem.getMinPrice());
        price = Math.min(price, traderItem.getMaxPrice());
        
        return price;
    }
    
    /**
     * The result depends only on the time since the player's last completed sale. Material and
     * amount do not affect it.
     */
    private boolean canPlayerSell(Player player, Material material, int amount) {
        // Кулдаун между продажами игрока
        UUID playerId = player.getUniqueId();
        long currentTime = System.currentTimeMillis();
        int cooldownSeconds = plugin.getConfig().getInt("trader.player-limits.cooldown-seconds", 2);
        
        // Проверяем кулдаун
        long lastSale = playerLastSaleTime.getOrDefault(playerId, 0L);
        // With the default 2 seconds, a sale 1500 ms after the previous one is refused. A player
        // with no prior sale reads 0, so the first sale always passes.
        if (currentTime - lastSale < cooldownSeconds * 1000) {
            return false;
        }
        
        return true;
    }
    
    private void updatePlayerSales(Player player, Material material, int amount) {
        UUID playerId = player.getUniqueId();
        long currentTime = System.currentTimeMillis();
        
        // Обновляем время последней продажи
        playerLastSaleTime.put(playerId, currentTime);
    }
    
    /**
     * Adds up the amounts of every active auction whose item has this material, then subtracts the
     * threshold. Example: threshold 5 and three lots of 4 give 12 − 5 = 7. Totals at or below the
     * threshold give 0.
     */
    private int getExcessOnAuction(Material material) {
        List<Auction> activeAuctions = auctionManager.getActiveAuctions();
        int count = 0;
        
        for (Auction auction : activeAuctions) {
            if (auction.getItemStack().getType() == material) {
                count += auction.getAmount();
            }
        }
        
        return Math.max(0, count - excessThreshold);
    }
    
    /**
     * With the default 24 hours the interval is 86,400,000 ms. The result stays at 0 once the
     * interval has passed and before the timer resets lastRotationTime.
     */
    private long getTimeUntilRotation() {
        long rotationInterval = rotationIntervalHours * 60 * 60 * 1000;
        long timeSinceLastRotation = System.currentTimeMillis() - lastRotationTime;
        return Math.max(0, rotationInterval - timeSinceLastRotation);
    }
    
    private String getItemDisplayName(Material material) {
        // Пытаемся получить кастомное название из конфига
        String customName = plugin.getConfig().getString("trader.items." + material.name() + ".display-name");
        if (customName != null) {
            return ChatColor.translateAlternateColorCodes('&', customName);
        }
        
        // Если нет кастомного названия, используем стандартное
        return material.name().toLowerCase().replace("_", " ");
    }
    
    /**
     * Shows only the two largest units and truncates the rest. Example: 3,725,000 ms is 3725 s, 62
     * min and 1 h, giving "1ч 2м". 45,000 ms gives "45с".
     */
    private String formatTime(long milliseconds) {
        long seconds = milliseconds / 1000;
        long minutes = seconds / 60;
        long hours = minutes / 60;
        
        if (hours > 0) {
            return String.format("%dч %dм", hours, minutes % 60);
        } else if (minutes > 0) {
            return String.format("%dм %dс", minutes, seconds % 60);
        } else {
            return String.format("%dс", seconds);
        }
    }
    
    private void loadTraderItems() {
        // Загружаем конфигурацию товаров скупщика
        if (plugin.getConfig().contains("trader.items")) {
            // Only direct child keys are read. Each key is upper-cased before the enum lookup, so
            // "diamond" and "DIAMOND" both load DIAMOND.
            for (String materialName : plugin.getConfig().getConfigurationSection("trader.items").getKeys(false)) {
                try {
                    // Material.valueOf throws IllegalArgumentException for an unknown name. The
                    // catch logs a warning and skips only that entry.
                    Material material = Material.valueOf(materialName.toUpperCase());
                    // Missing fields take the defaults: base 10.0, min 1.0, max 100.0.
                    double basePrice = plugin.getConfig().getDouble("trader.items." + materialName + ".base-price", 10.0);
                    double minPrice = plugin.getConfig().getDouble("trader.items." + materialName + ".min-price", 1.0);
                    double maxPrice = plugin.getConfig().getDouble("trader.items." + materialName + ".max-price", 100.0);
                    
                    traderItems.put(material, new TraderItem(material, basePrice, minPrice, maxPrice));
                } catch (IllegalArgumentException e) {
                    plugin.getLogger().warning("Неизвестный материал в конфигурации скупщика: " + materialName);
                }
            }
        }
    }
    
    private void startRotationTimer() {
        // Таймер для обновления товаров каждые X часов
        Bukkit.getScheduler().runTaskTimer(plugin, () -> {
            rotateItems();
            lastRotationTime = System.currentTimeMillis();
            dailySales.clear();
            lastSaleTime.clear();
            
            plugin.getLogger().info("Товары скупщика обновлены");
        }, 72000L * rotationIntervalHours, 72000L * rotationIntervalHours); // Каждые X часов
    }
    
    private void startAuctionMonitoring() {
        // Таймер для мониторинга аукциона
        Bukkit.getScheduler().runTaskTimer(plugin, () -> {
            // Мониторинг будет происходить автоматически при расчете цен
        }, 1200L * checkIntervalMinutes, 1200L * checkIntervalMinutes); // Каждые X минут
    }
    
    private void rotateItems() {
        // Перезагружаем товары из конфигурации
        traderItems.clear();
        loadTraderItems();
        
        // Генерируем новые фиксированные предметы для отображения
        generateFixedDisplayItems();
        
        plugin.getLogger().info("Товары скупщика обновлены для всех игроков");
    }
    
    /**
     * Immutable price record for one material. calculateCurrentPrice clamps to minPrice and
     * maxPrice, and generatePremiumItems uses basePrice to pick premium candidates.
     */
    public static class TraderItem {
        private final Material material;
        private final double basePrice;
        private final double minPrice;
        private final double maxPrice;
        
        public TraderItem(Material material, double basePrice, double minPrice, double maxPrice) {
            this.material = material;
            this.basePrice = basePrice;
            this.minPrice = minPrice;
            this.maxPrice = maxPrice;
        }
        
        public Material getMaterial() { return material; }
        public double getBasePrice() { return basePrice; }
        public double getMinPrice() { return minPrice; }
        public double getMaxPrice() { return maxPrice; }
    }
    
    /**
     * Запускает таймер дорогого скупщика
     */
    private void startPremiumTraderTimer() {
        // Checks every 1200 ticks (one minute). A window can therefore start or end up to about a
        // minute after its exact time.
        Bukkit.getScheduler().runTaskTimer(plugin, () -> {
            long currentTime = System.currentTimeMillis();
            
            if (!isPremiumTraderActive) {
                // Проверяем, нужно ли запустить дорогого скупщика
                if (shouldStartPremiumTrader()) {
                    startPremiumTrader();
                }
            } else {
                // Проверяем, не истекло ли время активности
                if (currentTime >= premiumTraderEndTime) {
                    endPremiumTrader();
                }
            }
        }, 1200L, 1200L); // Каждые 60 секунд (1 минута)
    }
    
    /**
     * Проверяет, нужно ли запустить дорогого скупщика
     */
    private boolean shouldStartPremiumTrader() {
        long timeSinceLastRotation = System.currentTimeMillis() - lastRotationTime;
        long delayMillis = premiumTraderStartDelayHours * 60 * 60 * 1000;
        
        // Проверяем, прошло ли нужное количество времени с последней ротации
        return timeSinceLastRotation >= delayMillis && premiumTraderEndTime - premiumTraderDurationMinutes * 60 * 1000L < lastRotationTime; // Один раз за ротацию
    }
    
    /**
     * Запускает дорогого скупщика
     */
    private void startPremiumTrader() {
        isPremiumTraderActive = true;
        // Written before generatePremiumItems and the broadcast. A sale during this tick already
        // sees the flag and the new end time.
        premiumTraderEndTime = System.currentTimeMillis() + (premiumTraderDurationMinutes * 60 * 1000);
        
        // Генерируем предметы для дорогого скупщика
        generatePremiumItems();
        
        // Уведомляем всех игроков
        String message = ChatColor.translateAlternateColorCodes('&', 
            "&5&l[СКУПЩИК] &dДорогой скупщик активирован на 30 минут! &5Откройте скупщика для просмотра эксклюзивных товаров!");
        
        for (Player player : Bukkit.getOnlinePlayers()) {
            player.sendMessage(message);
        }
        
        plugin.getLogger().info("Дорогой скупщик активирован на 30 минут");
    }
    
    /**
     * Завершает работу дорогого скупщика
     */
    private void endPremiumTrader() {
        // Only the flag changes. The GUI code goes back to currentDisplayItems, which keeps the
        // rotation's set. premiumTraderEndTime is kept for the once-per-rotation check.
        isPremiumTraderActive = false;
        
        // Возвращаемся к обычным предметам: набор текущей ротации не менялся
        
        // Уведомляем всех игроков
        String message = ChatColor.translateAlternateColorCodes('&', 
            "&5&l[СКУПЩИК] &dДорогой скупщик завершен. Товары вернулись к обычным.");
        
        for (Player player : Bukkit.getOnlinePlayers()) {
            player.sendMessage(message);
        }
        
        plugin.getLogger().info("Дорогой скупщик завершен");
    }
    
    /**
     * Проверяет, активен ли дорогой скупщик
     */
    public boolean isPremiumTraderActive() {
        return isPremiumTraderActive;
    }
    
    /**
     * Получает время окончания дорогого скупщика
     */
    public long getPremiumTraderEndTime() {
        return premiumTraderEndTime;
    }
}
