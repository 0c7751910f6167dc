// Stand-in for the server API's OfflinePlayer: a player known by UUID, online or not.
package org.bukkit;

import java.util.UUID;

public interface OfflinePlayer {
    UUID getUniqueId();

    /** Null when the server has never seen this player. */
    String getName();
}
