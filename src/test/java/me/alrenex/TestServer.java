/*
 * Packs the directory the compiled plug-in classes were loaded from into plugins/BLAuction.jar,
 * optionally writes an edited config.yml, then starts a CraftServer on the folder and loads its
 * plugins. run sends console lines and returns only the output printed during that call, by noting
 * the buffer size before and slicing after. restart stops the server and starts a new one on the
 * same folder, so whatever the plug-in saved on stop is loaded again.
 */
package me.alrenex;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.craftbukkit.v1_20_R1.CraftServer;

/**
 * The stand-in server on a folder whose plugins/ holds the plug-in jar built from the compiled
 * classes, driven by the same console lines as the README's start.
 */
final class TestServer implements AutoCloseable {
    private final Path folder;
    /**
     * One buffer lives across restarts, so each run has to slice out its own part from a mark.
     */
    private final ByteArrayOutputStream output = new ByteArrayOutputStream();
    private CraftServer server;

    /** Starts with the shipped config.yml, changed at the given dotted paths. */
    TestServer(Path folder, Map<String, Object> config) throws Exception {
        this.folder = folder;
        // The code source location is the classes directory, so walking it also finds resources
        // such as config.yml.
        Path classes = Path.of(BLAuction.class.getProtectionDomain().getCodeSource().getLocation().toURI());
        Files.createDirectories(folder.resolve("plugins/BLAuction"));
        try (OutputStream file = Files.newOutputStream(folder.resolve("plugins/BLAuction.jar"));
             JarOutputStream jar = new JarOutputStream(file);
             Stream<Path> files = Files.walk(classes)) {
            for (Path path : files.filter(Files::isRegularFile).collect(Collectors.toList())) {
                // Jar entry names need forward slashes whatever the platform's separator is.
                jar.putNextEntry(new JarEntry(classes.relativize(path).toString().replace(File.separatorChar, '/')));
                jar.write(Files.readAllBytes(path));
            }
        }
        // With no changes, no config.yml is written, so the plug-in finds none in its folder.
        if (!config.isEmpty()) {
            YamlConfiguration yaml = YamlConfiguration.loadConfiguration(classes.resolve("config.yml").toFile());
            config.forEach(yaml::set);
            yaml.save(folder.resolve("plugins/BLAuction/config.yml").toFile());
        }
        start();
    }

    void start() {
        // Autoflush sends each printed line to the buffer at once, so run's slice is complete when
        // handle returns.
        server = new CraftServer(folder.toFile(), new PrintStream(output, true, StandardCharsets.UTF_8));
        server.loadPlugins();
    }

    /** Runs the lines and returns what the server printed meanwhile. */
    String run(String... lines) {
        // The size before the lines marks where this call's output begins.
        int mark = output.size();
        for (String line : lines) {
            server.handle(line);
        }
        return new String(output.toByteArray(), mark, output.size() - mark, StandardCharsets.UTF_8);
    }

    void restart() {
        server.handle("stop");
        start();
    }

    @Override
    public void close() {
        server.handle("stop");
    }
}
