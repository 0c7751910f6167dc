// Stand-in for the server API's Plugin: a named plug-in that the server enabled.
package org.bukkit.plugin;

public interface Plugin {
    String getName();

    boolean isEnabled();
}
