/*
 * Resolves material names so the same calls work on servers whose Material enum uses either legacy
 * or modern names. A static table maps a few legacy names to whichever candidate exists on the
 * running server. getMaterial checks each given name against that table first and then against the
 * enum directly, and returns AIR when nothing resolves.
 */
package me.alrenex.compatibility;

import java.util.HashMap;
import java.util.Map;

import org.bukkit.Material;

public class MaterialCompat {

    /**
     * Filled once at class load. Keys are legacy names and values are already resolved for this
     * server; a value is AIR when no candidate exists.
     */
    private static final Map<String, Material> materialAliases = new HashMap<>();

    static {
        // Стекло
        materialAliases.put("STAINED_GLASS_PANE",
                getModernMaterial("BLACK_STAINED_GLASS_PANE", "STAINED_GLASS_PANE"));

        // Таблички
        materialAliases.put("SIGN",
                getModernMaterial("OAK_SIGN", "SIGN"));

        // Двери
        materialAliases.put("WOOD_DOOR",
                getModernMaterial("OAK_DOOR", "WOODEN_DOOR", "WOOD_DOOR"));

        // Лестницы
        materialAliases.put("WOOD_STAIRS",
                getModernMaterial("OAK_STAIRS", "WOOD_STAIRS"));

        // Верстак
        materialAliases.put("WORKBENCH",
                getModernMaterial("CRAFTING_TABLE", "WORKBENCH"));

        // Другие
        materialAliases.put("EXP_BOTTLE",
                getModernMaterial("EXPERIENCE_BOTTLE", "EXP_BOTTLE"));

        materialAliases.put("MOB_SPAWNER",
                getModernMaterial("SPAWNER", "MOB_SPAWNER"));

        materialAliases.put("SKULL_ITEM",
                getModernMaterial("PLAYER_HEAD", "SKULL_ITEM"));

        materialAliases.put("INK_SACK",
                getModernMaterial("INK_SAC", "INK_SACK"));

        materialAliases.put("GOLD_RECORD",
                getModernMaterial("MUSIC_DISC_13", "GOLD_RECORD"));
    }

    /**
     * Tries the names in order and returns the first hit. For example, getMaterial("WORKBENCH")
     * gives CRAFTING_TABLE where that constant exists. An alias whose value is AIR still returns
     * AIR and ends the search.
     */
    public static Material getMaterial(String... names) {
        for (String name : names) {
            try {
                if (materialAliases.containsKey(name)) {
                    Material mat = materialAliases.get(name);
                    if (mat != null) {
                        return mat;
                    }
                }

                Material material = Material.valueOf(name);
                if (material != null) {
                    return material;
                }
            } catch (IllegalArgumentException ignored) {
                // Пробуем следующее имя
            }
        }

        return Material.AIR;
    }

    /**
     * Returns the first name that Material.valueOf accepts. Modern names are listed first, so they
     * win on servers that have both.
     */
    private static Material getModernMaterial(String... names) {
        for (String name : names) {
            try {
                return Material.valueOf(name);
            } catch (IllegalArgumentException ignored) {
            }
        }
        return Material.AIR;
    }
}
