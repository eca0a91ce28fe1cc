// Stand-in of the server API's JavaPlugin, for building and running WBSVoteRewards here. The server
// hands each plug-in its description (plugin.yml) and class loader through init.
package org.bukkit.plugin.java;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.bukkit.Server;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.configuration.ConfigurationSection;

public abstract class JavaPlugin {
    private Server server;
    private ConfigurationSection description;
    private ConfigurationSection config;
    private URLClassLoader loader;
    private final Logger logger = Logger.getAnonymousLogger();

    public final void init(Server server, ConfigurationSection description, URLClassLoader loader) {
        this.server = server;
        this.description = description;
        this.loader = loader;
        logger.setUseParentHandlers(false);
        logger.addHandler(new Handler() {
            @Override public void publish(LogRecord record) {
                System.out.println("[" + record.getLevel() + "] [" + getName() + "] " + record.getMessage());
            }
            @Override public void flush() {}
            @Override public void close() {}
        });
    }

    public void onEnable() {}
    public void onDisable() {}
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) { return false; }

    public final Server getServer() { return server; }
    public final ConfigurationSection getDescription() { return description; }
    public final String getName() { return description.getString("name", ""); }
    public final Logger getLogger() { return logger; }

    /** plugins/NAME/ in the server folder. */
    public final File getDataFolder() { return server.getFolder().resolve("plugins").resolve(getName()).toFile(); }

    /** Copies config.yml out of the plug-in jar when the data folder has none. */
    public void saveDefaultConfig() {
        Path file = getDataFolder().toPath().resolve("config.yml");
        if (Files.exists(file)) return;
        try (InputStream source = loader.findResource("config.yml").openStream()) {
            Files.createDirectories(file.getParent());
            Files.copy(source, file);
        } catch (IOException error) {
            throw new UncheckedIOException(error);
        }
    }

    /** Loads config.yml from the data folder on the first call. */
    public ConfigurationSection getConfig() {
        if (config == null) config = ConfigurationSection.load(getDataFolder().toPath().resolve("config.yml"));
        return config;
    }
}
