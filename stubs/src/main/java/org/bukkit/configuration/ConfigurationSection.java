// Stand-in for the server API's ConfigurationSection: only the key listing BLAuction calls.
package org.bukkit.configuration;

import java.util.Set;

public interface ConfigurationSection {
    Set<String> getKeys(boolean deep);
}
