// Stand-in for the server API's PluginDescriptionFile: name, main class, version and commands of plugin.yml.
package org.bukkit.plugin;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.Set;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.YamlConfiguration;

public class PluginDescriptionFile {
    private final String name;
    private final String main;
    private final String version;
    private final Set<String> commands;

    public PluginDescriptionFile(InputStream stream) {
        YamlConfiguration yml = YamlConfiguration.loadConfiguration(new InputStreamReader(stream, StandardCharsets.UTF_8));
        this.name = yml.getString("name");
        this.main = yml.getString("main");
        this.version = yml.getString("version");
        ConfigurationSection section = yml.getConfigurationSection("commands");
        this.commands = section != null ? section.getKeys(false) : Collections.emptySet();
        // A missing version passes here, and the error is an IllegalArgumentException; the server
        // also requires version and throws InvalidDescriptionException.
        if (name == null || main == null) {
            throw new IllegalArgumentException("plugin.yml needs name and main");
        }
    }

    public String getName() {
        return name;
    }

    public String getMain() {
        return main;
    }

    public String getVersion() {
        return version;
    }

    public Set<String> getCommands() {
        return commands;
    }
}
