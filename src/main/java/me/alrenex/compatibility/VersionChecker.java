/*
 * Reads the server version once at class load, from the last segment of the server class package.
 * It compares that version against underscore-separated version strings.
 */
package me.alrenex.compatibility;

import org.bukkit.Bukkit;

public class VersionChecker {

    private static String serverVersion;

    static {
        String packageName = Bukkit.getServer().getClass().getPackage().getName();
        // For a package such as org.bukkit.craftbukkit.v1_16_R3, the stored value is v1_16_R3.
        serverVersion = packageName.substring(packageName.lastIndexOf('.') + 1);
    }

    public static String getServerVersion() {
        return serverVersion;
    }

    public static boolean isVersion(String version) {
        return serverVersion.contains(version);
    }

    /**
     * Compares the second underscore part as the major number, then the third part with letters
     * stripped, but only if the target has one. Against v1_16_R3, "1_13" gives true because 16 >
     * 13, and "1_16_R4" gives false because 3 < 4.
     */
    public static boolean isVersionOrNewer(String version) {
        // A package with no version segment, as on servers since 1.20.5, is newer than any name.
        if (!serverVersion.contains("_")) return true;
        String[] currentParts = serverVersion.split("_");
        String[] targetParts = version.split("_");

        try {
            int currentMajor = Integer.parseInt(currentParts[1]);
            int targetMajor = Integer.parseInt(targetParts[1]);

            if (currentMajor > targetMajor) return true;
            if (currentMajor < targetMajor) return false;

            if (targetParts.length > 2) {
                int currentMinor = Integer.parseInt(currentParts[2].replaceAll("[^0-9]", ""));
                int targetMinor = Integer.parseInt(targetParts[2].replaceAll("[^0-9]", ""));
                return currentMinor >= targetMinor;
            }

            return true;
        } catch (Exception e) {
            // A missing part or non-number in the target counts as not newer.
            return false;
        }
    }

    public static boolean isVersionBetween(String minVersion, String maxVersion) {
        // The minimum is inclusive and the maximum exclusive. On v1_16_R3, a range from "1_13" to
        // "1_17" gives true.
        return isVersionOrNewer(minVersion) && !isVersionOrNewer(maxVersion);
    }
}
