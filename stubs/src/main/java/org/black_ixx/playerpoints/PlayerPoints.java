// Stand-in for the PlayerPoints plug-in: enabled on the stand-in server, reached through getInstance().
package org.black_ixx.playerpoints;

import org.bukkit.plugin.Plugin;

public class PlayerPoints implements Plugin {
    private static PlayerPoints instance;
    private final PlayerPointsAPI api = new PlayerPointsAPI();

    public PlayerPoints() {
        instance = this;
    }

    public static PlayerPoints getInstance() {
        return instance;
    }

    public PlayerPointsAPI getAPI() {
        return api;
    }

    @Override
    public String getName() {
        return "PlayerPoints";
    }

    @Override
    public boolean isEnabled() {
        return true;
    }
}
