// Stand-in for the game server: loads plug-in jars as a server does (plugin.yml, own class loader,
// data folder plugins/NAME/), hosts stand-ins of Vault (with an economy), PlayerPoints and
// PlaceholderAPI, and runs the console lines of shared/JOBS.md. It sits in a versioned package, as
// the real server implementation does.
package org.bukkit.craftbukkit.v1_20_R1;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.jar.JarFile;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import me.clip.placeholderapi.PlaceholderAPI;

import net.milkbowl.vault.economy.Economy;

import org.black_ixx.playerpoints.PlayerPoints;
import org.black_ixx.playerpoints.PlayerPointsAPI;
import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.OfflinePlayer;
import org.bukkit.Server;
import org.bukkit.World;
import org.bukkit.command.CommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginDescriptionFile;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.ServicesManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitScheduler;

/**
 * Hosts plug-ins and runs console lines. The constructor registers this server with Bukkit and
 * adds a Vault host, whose economy is registered as the Economy service, plus PlayerPoints and
 * PlaceholderAPI hosts. loadPlugins then loads and enables the jars in plugins/. Each handle call
 * runs one line and logs a RuntimeException instead of throwing it. Except for stop, it then runs
 * the scheduler's pending tasks; stop disables the plug-ins and closes their class loaders.
 */
public class CraftServer implements Server {
    private static final List<String> CLICKS = List.of("left", "right", "shift-left", "shift-right");

    private final File folder;
    private final PrintStream out;
    private final Logger logger;
    private final PluginManager pluginManager = new PluginManager();
    private final ServicesManager servicesManager = new ServicesManager();
    private final BukkitScheduler scheduler;
    private final BalanceEconomy economy = new BalanceEconomy();
    private final Map<UUID, CraftPlayer> online = new LinkedHashMap<>();
    private final Map<UUID, String> knownNames = new HashMap<>();
    private final List<URLClassLoader> loaders = new ArrayList<>();
    private final World world;
    private final CommandSender console;

    /** A server whose plugins/ folder lies in folder; it prints to out. */
    public CraftServer(File folder, PrintStream out) {
        this.folder = folder;
        this.out = out;
        this.logger = createLogger();
        this.scheduler = new BukkitScheduler(logger);
        // Dropping an item into this world only logs it, and no item entity appears.
        this.world = (location, item) -> logger.info("Dropped " + describe(item) + " at " + location);
        this.console = new CommandSender() {
            @Override
            public void sendMessage(String message) {
                print("[CONSOLE] " + message);
            }

            @Override
            public String getName() {
                return "CONSOLE";
            }
        };
        Bukkit.setServer(this);
        Plugin vault = new HostPlugin("Vault");
        pluginManager.addPlugin(vault);
        servicesManager.register(Economy.class, economy, vault);
        pluginManager.addPlugin(new PlayerPoints());
        pluginManager.addPlugin(new HostPlugin("PlaceholderAPI"));
    }

    public void loadPlugins() {
        File[] jars = new File(folder, "plugins").listFiles((dir, name) -> name.endsWith(".jar"));
        // Jars load in sorted file order, and each is enabled right after it loads, with no depend
        // or softdepend ordering; a server first loads every plug-in in dependency order, then
        // enables them.
        Arrays.sort(jars != null ? jars : new File[0]);
        for (File jar : jars != null ? jars : new File[0]) {
            try {
                loadPlugin(jar);
            } catch (Exception | LinkageError e) {
                logger.severe("Could not load " + jar.getName() + ": " + e);
            }
        }
    }

    private void loadPlugin(File jar) throws Exception {
        PluginDescriptionFile description;
        try (JarFile file = new JarFile(jar)) {
            if (file.getJarEntry("plugin.yml") == null) {
                throw new IllegalArgumentException("no plugin.yml");
            }
            try (InputStream in = file.getInputStream(file.getJarEntry("plugin.yml"))) {
                description = new PluginDescriptionFile(in);
            }
        }
        URLClassLoader loader = new URLClassLoader(new URL[] {jar.toURI().toURL()}, getClass().getClassLoader());
        loaders.add(loader);
        JavaPlugin plugin = loader.loadClass(description.getMain()).asSubclass(JavaPlugin.class)
                .getDeclaredConstructor().newInstance();
        plugin.init(this, description, new File(new File(folder, "plugins"), description.getName()), loader, createLogger());
        pluginManager.addPlugin(plugin);
        logger.info("Enabling " + description.getName() + " v" + description.getVersion());
        try {
            plugin.setEnabled(true);
        } catch (RuntimeException | LinkageError e) {
            logger.severe("Error enabling " + description.getName() + ": " + e);
            plugin.setEnabled(false);
        }
    }

    /** Disables the plug-ins and cancels their tasks. */
    public void stop() {
        // Plug-ins are disabled here in the order they were added, while a server disables them in
        // reverse load order.
        for (Plugin plugin : pluginManager.getPlugins()) {
            if (plugin instanceof JavaPlugin && plugin.isEnabled()) {
                logger.info("Disabling " + plugin.getName());
                ((JavaPlugin) plugin).setEnabled(false);
                scheduler.cancelTasks(plugin);
            }
        }
        for (URLClassLoader loader : loaders) {
            try {
                loader.close();
            } catch (IOException ignored) {
            }
        }
    }

    /** Runs one console line, then the one-shot tasks it queued; false after "stop". */
    public boolean handle(String line) {
        String[] words = line.trim().split(" +");
        try {
            switch (words[0]) {
                case "":
                case "#":
                    break;
                case "join":
                    join(words[1]);
                    break;
                case "quit":
                    player(words[1]).closeInventory();
                    online.remove(player(words[1]).getUniqueId());
                    logger.info(words[1] + " left the game");
                    break;
                case "cmd":
                    String[] command = line.trim().split(" +", 3);
                    dispatch(command[1].equals("console") ? console : player(command[1]), command.length > 2 ? command[2] : "");
                    break;
                case "give":
                    ItemStack item = new ItemStack(Material.valueOf(words[2].toUpperCase()), words.length > 3 ? Integer.parseInt(words[3]) : 1);
                    player(words[1]).getInventory().addItem(item).values().forEach(rest -> out.println("Did not fit: " + describe(rest)));
                    break;
                case "click":
                    click(player(words[1]), Integer.parseInt(words[2]), words.length > 3 ? words[3] : "left");
                    break;
                case "close":
                    player(words[1]).closeInventory();
                    break;
                case "show":
                    show(player(words[1]));
                    break;
                case "money":
                    OfflinePlayer target = offlinePlayer(words[1]);
                    if (words.length > 2) {
                        economy.setBalance(target, Double.parseDouble(words[2]));
                    }
                    out.println(words[1] + " money: " + economy.format(economy.getBalance(target)));
                    break;
                case "points":
                    PlayerPointsAPI points = PlayerPoints.getInstance().getAPI();
                    if (words.length > 2) {
                        points.take(words[1], points.look(words[1]));
                        points.give(words[1], Integer.parseInt(words[2]));
                    }
                    out.println(words[1] + " points: " + points.look(words[1]));
                    break;
                case "papi":
                    String[] papi = line.trim().split(" +", 3);
                    out.println(strip(PlaceholderAPI.setPlaceholders(offlinePlayer(papi[1]), papi.length > 2 ? papi[2] : "")));
                    break;
                case "tick":
                    for (int i = words.length > 1 ? Integer.parseInt(words[1]) : 1; i > 0; i--) {
                        scheduler.tick();
                    }
                    break;
                case "stop":
                    stop();
                    return false;
                default:
                    out.println("Unknown console line: " + line);
            }
        } catch (RuntimeException e) {
            logger.warning("Console line '" + line + "' failed: " + e + (e.getCause() != null ? " caused by " + e.getCause() : ""));
        }
        scheduler.runPendingTasks();
        return true;
    }

    public Player join(String name) {
        UUID id = UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
        if (online.containsKey(id)) {
            throw new IllegalArgumentException(name + " is already online");
        }
        CraftPlayer player = new CraftPlayer(this, id, name);
        online.put(id, player);
        knownNames.put(id, name);
        logger.info(name + " joined the game");
        pluginManager.callEvent(new PlayerJoinEvent(player));
        return player;
    }

    private CraftPlayer player(String name) {
        return online.values().stream().filter(player -> player.getName().equals(name)).findFirst()
                .orElseThrow(() -> new IllegalArgumentException("No player online: " + name));
    }

    private OfflinePlayer offlinePlayer(String name) {
        UUID id = UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
        return online.containsKey(id) ? online.get(id) : new CraftOfflinePlayer(id, name);
    }

    private void dispatch(CommandSender sender, String commandLine) {
        String[] words = commandLine.replaceFirst("^/", "").split(" +");
        String label = words[0].toLowerCase();
        for (Plugin plugin : pluginManager.getPlugins()) {
            PluginCommand command = plugin instanceof JavaPlugin && plugin.isEnabled() ? ((JavaPlugin) plugin).getCommand(label) : null;
            if (command != null) {
                command.execute(sender, label, Arrays.copyOfRange(words, 1, words.length));
                return;
            }
        }
        sender.sendMessage("Unknown command. Type \"/help\" for help.");
    }

    private void click(CraftPlayer player, int rawSlot, String type) {
        InventoryView view = player.getOpenInventory();
        if (rawSlot < 0 || rawSlot >= view.getTopInventory().getSize() + player.getInventory().getSize() || !CLICKS.contains(type)) {
            throw new IllegalArgumentException("No slot " + rawSlot + " or click " + type + " in " + strip(view.getTitle()));
        }
        pluginManager.callEvent(new InventoryClickEvent(view, rawSlot, type.endsWith("left"), type.startsWith("shift")));
    }

    private void show(CraftPlayer player) {
        InventoryView view = player.getOpenInventory();
        Inventory top = view.getTopInventory();
        out.println("View of " + player.getName() + ": " + strip(view.getTitle()) + " (" + top.getSize() + " slots)");
        for (int slot = 0; slot < top.getSize(); slot++) {
            if (top.getItem(slot) != null) {
                out.println("  " + slot + ": " + describe(top.getItem(slot)));
            }
        }
        out.println("Inventory of " + player.getName() + " (raw slots):");
        for (int slot = 0; slot < player.getInventory().getSize(); slot++) {
            if (player.getInventory().getItem(slot) != null) {
                out.println("  " + (top.getSize() + slot) + ": " + describe(player.getInventory().getItem(slot)));
            }
        }
    }

    private static String describe(ItemStack item) {
        StringBuilder text = new StringBuilder(item.getType() + " x" + item.getAmount());
        if (item.hasItemMeta()) {
            ItemMeta meta = item.getItemMeta();
            if (meta.hasDisplayName()) {
                text.append(" \"").append(meta.getDisplayName()).append('"');
            }
            if (meta.hasLore()) {
                text.append(" [").append(String.join(" | ", meta.getLore())).append(']');
            }
            meta.getEnchants().forEach((enchantment, level) -> text.append(" {").append(enchantment.getName()).append(' ').append(level).append('}'));
        }
        return strip(text.toString());
    }

    /** Colour and format codes are left out of what the console shows. */
    private static String strip(String text) {
        return text.replaceAll("\u00A7.", "");
    }

    void print(String text) {
        out.println(strip(text));
    }

    World getWorld() {
        return world;
    }

    private Logger createLogger() {
        Logger log = Logger.getAnonymousLogger();
        log.setUseParentHandlers(false);
        log.addHandler(new Handler() {
            @Override
            public void publish(LogRecord record) {
                out.println("[" + record.getLevel().getName() + "] " + strip(record.getMessage()));
            }

            @Override
            public void flush() {
                out.flush();
            }

            @Override
            public void close() {
            }
        });
        return log;
    }

    @Override
    public PluginManager getPluginManager() {
        return pluginManager;
    }

    @Override
    public ServicesManager getServicesManager() {
        return servicesManager;
    }

    @Override
    public BukkitScheduler getScheduler() {
        return scheduler;
    }

    @Override
    public Inventory createInventory(InventoryHolder owner, int size, String title) {
        // Sizes above 54, such as 63, pass this check here; the server also refuses any size over
        // 54.
        if (size <= 0 || size % 9 != 0) {
            throw new IllegalArgumentException("Size must be a multiple of 9 between 9 and 54, given " + size);
        }
        return new Inventory(size, title);
    }

    @Override
    public Player getPlayer(UUID id) {
        return online.get(id);
    }

    /** The online player, else one known by UUID whose name is null if it never joined. */
    @Override
    public OfflinePlayer getOfflinePlayer(UUID id) {
        return online.containsKey(id) ? online.get(id) : new CraftOfflinePlayer(id, knownNames.get(id));
    }

    @Override
    public Collection<? extends Player> getOnlinePlayers() {
        // The copy is taken at the call and does not follow later joins or quits, unlike the
        // server's live, unmodifiable view.
        return new ArrayList<>(online.values());
    }

    /** An offline player: a UUID and the name last seen. */
    private record CraftOfflinePlayer(UUID getUniqueId, String getName) implements OfflinePlayer {
    }

    /** A host plug-in that is only present and enabled. */
    private record HostPlugin(String getName) implements Plugin {
        @Override
        public boolean isEnabled() {
            return true;
        }
    }
}
