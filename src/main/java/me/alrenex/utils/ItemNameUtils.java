/*
 * Works out the name shown for an item by trying sources in a fixed order. It tries the item's own
 * display name, then a static table of names read from the message config, then the name Bukkit's
 * item meta reports. Next come translation keys looked up reflectively through CraftBukkit and
 * net.minecraft server classes, then the server-side item's name, and last a prettified enum name.
 * Each reflective step catches its exceptions and returns null, so a missing class or method hands
 * over to the next source. CUSTOM_NAMES is shared static state, refilled by
 * loadCustomNamesFromConfig and edited by addCustomName and removeCustomName.
 */
package me.alrenex.utils;

import java.util.HashMap;
import java.util.Map;

import me.alrenex.managers.MessageManager;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;

public class ItemNameUtils {


    /**
     * Keyed by Material.name(), e.g. "DIAMOND_SWORD", since that is the key getLocalizedItemName
     * looks up.
     */
    private static final Map<String, String> CUSTOM_NAMES = new HashMap<>();

    public static String getLocalizedItemName(Material material) {
        // A fresh stack has no display name, so the lookup starts from the custom-name table.
        return getLocalizedItemName(new ItemStack(material));
    }
    
    public static String getLocalizedItemName(ItemStack itemStack) {
        ItemMeta meta = itemStack.getItemMeta();
        
        if (meta != null && meta.hasDisplayName()) {
            return meta.getDisplayName();
        }
        
        // Next comes the name from messages.yml item-custom-names.
        String customName = CUSTOM_NAMES.get(itemStack.getType().name());
        if (customName != null) {
            return customName;
        }
        
        // Empty strings count as misses here and below, just like null.
        String localizedName = getBukkitLocalizedName(itemStack);
        if (localizedName != null && !localizedName.isEmpty()) {
            return localizedName;
        }
        
        String nmsName = getNMSLocalizedName(itemStack);
        if (nmsName != null && !nmsName.isEmpty()) {
            return nmsName;
        }
        
        // The last step builds a name from the enum constant, so some string comes back once the
        // earlier sources all miss.
        return formatMaterialName(itemStack.getType().name());
    }
    
    private static String getBukkitLocalizedName(ItemStack itemStack) {
        try {
            ItemStack tempItem = itemStack.clone();
            ItemMeta meta = tempItem.getItemMeta();
            
            if (meta != null) {
                String localizedName = meta.getLocalizedName();
                // Values equal to the key path ("diamond_sword") or the enum name
                // ("DIAMOND_SWORD") are raw ids, not names, so they are skipped.
                if (localizedName != null && !localizedName.isEmpty() && 
                    !localizedName.equals(itemStack.getType().getKey().getKey()) &&
                    !localizedName.equals(itemStack.getType().name())) {
                    return localizedName;
                }

                String displayName = meta.getDisplayName();
                if (displayName != null && !displayName.isEmpty() && 
                    !displayName.equals(itemStack.getType().getKey().getKey()) &&
                    !displayName.equals(itemStack.getType().name())) {
                    return displayName;
                }
            }
            

            // Reached when the meta is null or both values were rejected.
            return getI18nLocalizedName(itemStack);
        } catch (Exception e) {
            return null;
        }
    }
    
    private static String getI18nLocalizedName(ItemStack itemStack) {
        try {
            // For DIAMOND_SWORD the key is "item.minecraft.diamond_sword". The three strategies
            // below are tried in turn, and the first non-null result wins.
            String key = "item." + itemStack.getType().getKey().getNamespace() + "." + itemStack.getType().getKey().getKey();
            
            String result = getLocalizedStringViaCraftChatMessage(key);
            if (result != null) {
                return result;
            }

            result = getLocalizedStringViaServer(key);
            if (result != null) {
                return result;
            }

            result = getLocalizedStringViaNMS(key);
            if (result != null) {
                return result;
            }
            
            return null;
        } catch (Exception e) {
            return null;
        }
    }

    private static String getLocalizedStringViaCraftChatMessage(String key) {
        try {
            // Package revisions are tried in the listed order. When a revision's class is absent,
            // Class.forName throws and the catch skips that entry; if none succeeds the loop ends
            // in null.
            String[] versions = {"v1_20_R1", "v1_19_R3", "v1_19_R2", "v1_19_R1", "v1_18_R2", "v1_18_R1"};
            
            for (String version : versions) {
                try {
                    Class<?> craftChatMessageClass = Class.forName("org.bukkit.craftbukkit." + version + ".util.CraftChatMessage");
                    if (craftChatMessageClass != null) {
                        // fromString is static, hence the null receiver.
                        Object result = craftChatMessageClass.getMethod("fromString", String.class).invoke(null, key);
                        // fromString gives an array of components, whose toString is no name.
                        if (result != null && !result.getClass().isArray()) {
                            return result.toString();
                        }
                    }
                } catch (Exception ignored) {
                    // Продолжаем попытки с другими версиями
                }
            }
            
            return null;
        } catch (Exception e) {
            return null;
        }
    }

    private static String getLocalizedStringViaServer(String key) {
        try {
            String[] versions = {"v1_20_R1", "v1_19_R3", "v1_19_R2", "v1_19_R1", "v1_18_R2", "v1_18_R1"};
            
            for (String version : versions) {
                try {
                    Class<?> craftServerClass = Class.forName("org.bukkit.craftbukkit." + version + ".CraftServer");
                    if (craftServerClass != null) {
                        Object server = Bukkit.getServer();
                        // isInstance makes sure the running server is this revision's CraftServer
                        // before its getServer is called reflectively.
                        if (server != null && craftServerClass.isInstance(server)) {
                            Object nmsServer = craftServerClass.getMethod("getServer").invoke(server);
                            if (nmsServer != null) {
                                Object result = getLocalizedStringFromNMS(nmsServer, key);
                                if (result != null) {
                                    return result.toString();
                                }
                            }
                        }
                    }
                } catch (Exception ignored) {
                    // Продолжаем попытки с другими версиями
                }
            }
            
            return null;
        } catch (Exception e) {
            return null;
        }
    }

    private static String getLocalizedStringViaNMS(String key) {
        try {
            Class<?> nmsServerClass = Class.forName("net.minecraft.server.MinecraftServer");
            if (nmsServerClass == null) return null;
            
            // Calls the static getServer on the unversioned class; if the class or method is
            // absent, the outer catch returns null.
            Object server = nmsServerClass.getMethod("getServer").invoke(null);
            if (server == null) return null;
            
            Object result = getLocalizedStringFromNMS(server, key);
            return (result != null) ? result.toString() : null;
        } catch (Exception e) {
            return null;
        }
    }

    private static Object getLocalizedStringFromNMS(Object nmsServer, String key) {
        try {
            // Each path is a chain of no-arg calls ending in a lookup that takes the key
            String[] paths = {
                "getDataManager().getLanguageManager().getLanguage().getOrDefault",
                "getDataManager().getLanguageManager().getLanguage().get",
                "getLanguageManager().getLanguage().getOrDefault",
                "getLanguageManager().getLanguage().get"
            };
            
            for (String path : paths) {
                try {
                    // For example, "getLanguageManager().getLanguage().get" splits into
                    // getLanguageManager(), getLanguage() and get, each called on the previous
                    // step's result.
                    String[] parts = path.split("\\.");
                    Object current = nmsServer;
                    
                    for (String part : parts) {
                        if (part.endsWith("()")) {
                            String methodName = part.substring(0, part.length() - 2);
                            // getMethod on the runtime class finds public methods only, so a
                            // non-public accessor throws and the loop moves on to the next path.
                            current = current.getClass().getMethod(methodName).invoke(current);
                        } else {
                            current = current.getClass().getMethod(part, String.class).invoke(current, key);
                        }
                        
                        // A null step ends the chain early; the check below then rejects it.
                        if (current == null) break;
                    }
                    
                    // A lookup that echoes the key back counts as a miss, so the next path is
                    // tried.
                    if (current != null && !current.toString().equals(key)) {
                        return current;
                    }
                } catch (Exception ignored) {
                    // Продолжаем попытки с другими путями
                }
            }
            
            return null;
        } catch (Exception e) {
            return null;
        }
    }

    private static String getNMSLocalizedName(ItemStack itemStack) {
        try {
            // Walks from stack to handle to item to name by reflection on each object's runtime
            // class. A missing method makes the catch return null, and a null step returns null
            // too.
            Object nmsItemStack = itemStack.getClass().getMethod("getHandle").invoke(itemStack);
            if (nmsItemStack == null) return null;
            
            Object nmsItem = nmsItemStack.getClass().getMethod("getItem").invoke(nmsItemStack);
            if (nmsItem == null) return null;

            Object nmsName = nmsItem.getClass().getMethod("getName").invoke(nmsItem);
            if (nmsName == null) return null;
            

            // The name object's toString is returned as it is, without checking it against the raw
            // ids.
            return nmsName.toString();
            
        } catch (Exception e) {
            return null;
        }
    }

    private static String formatMaterialName(String materialName) {
        // Example: "DIAMOND_SWORD" becomes "diamond_sword", splits into diamond and sword, and is
        // joined as "Diamond Sword". Empty pieces from doubled or edge underscores are skipped.
        String[] words = materialName.toLowerCase().split("_");
        StringBuilder result = new StringBuilder();
        
        for (String word : words) {
            if (!word.isEmpty()) {
                if (result.length() > 0) {
                    result.append(" ");
                }
                result.append(Character.toUpperCase(word.charAt(0)));
                if (word.length() > 1) {
                    result.append(word.substring(1));
                }
            }
        }
        
        return result.toString();
    }

    /**
     * Replaces any existing entry. Use the Material.name() spelling, as that is the only key the
     * lookup tries.
     */
    public static void addCustomName(String materialName, String customName) {
        CUSTOM_NAMES.put(materialName, customName);
    }
    

    public static void removeCustomName(String materialName) {
        CUSTOM_NAMES.remove(materialName);
    }

    public static void loadCustomNamesFromConfig(MessageManager messageManager) {
        // Clearing first means names added with addCustomName are dropped on every reload.
        CUSTOM_NAMES.clear();
        


        // Only these materials are read from the config; others get no table entry from this
        // method.
        String[] materialNames = {

            "COOKED_BEEF", "BREAD", "APPLE", "GOLDEN_APPLE", "ENCHANTED_GOLDEN_APPLE",
            "COOKED_CHICKEN", "COOKED_PORKCHOP", "COOKED_MUTTON", "COOKED_RABBIT",
            "COOKED_SALMON", "COOKED_COD", "BAKED_POTATO", "CARROT", "GOLDEN_CARROT",

            "BEETROOT", "BEETROOT_SOUP", "MUSHROOM_STEW", "RABBIT_STEW", "SUSPICIOUS_STEW",

            "PUMPKIN_PIE", "CAKE", "COOKIE", "SWEET_BERRIES", "GLOW_BERRIES",
            "CHORUS_FRUIT", "DRIED_KELP", "HONEY_BOTTLE",

            "MILK_BUCKET", "WATER_BUCKET", "LAVA_BUCKET", "BUCKET",

            "IRON_SWORD", "DIAMOND_SWORD", "NETHERITE_SWORD", "GOLDEN_SWORD", "WOODEN_SWORD", "STONE_SWORD",
            "IRON_PICKAXE", "DIAMOND_PICKAXE", "NETHERITE_PICKAXE", "GOLDEN_PICKAXE", "WOODEN_PICKAXE", "STONE_PICKAXE",
            "IRON_AXE", "DIAMOND_AXE", "NETHERITE_AXE", "GOLDEN_AXE", "WOODEN_AXE", "STONE_AXE",
            "IRON_SHOVEL", "DIAMOND_SHOVEL", "NETHERITE_SHOVEL", "GOLDEN_SHOVEL", "WOODEN_SHOVEL", "STONE_SHOVEL",
            "IRON_HOE", "DIAMOND_HOE", "NETHERITE_HOE", "GOLDEN_HOE", "WOODEN_HOE", "STONE_HOE"
        };
        
        for (String materialName : materialNames) {
            String customName = messageManager.getItemCustomName(materialName);
            // A null or empty config value leaves the material out, so its lookup falls through to
            // the Bukkit and reflective sources.
            if (customName != null && !customName.isEmpty()) {
                CUSTOM_NAMES.put(materialName, customName);
            }
        }
    }
}
