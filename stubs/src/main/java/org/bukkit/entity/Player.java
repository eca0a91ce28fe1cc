// Stand-in of the server API's Player, for building and running WBSVoteRewards here: a name, a random
// version-4 UUID, an inventory and experience; it never dies.
package org.bukkit.entity;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.UUID;

import org.bukkit.Server;
import org.bukkit.command.CommandSender;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;

public class Player extends CommandSender {
    private final UUID id = UUID.randomUUID();
    private final Server server;
    private final PlayerInventory inventory = new PlayerInventory();
    private int totalExperience;

    public Player(Server server, String name) {
        super(name);
        this.server = server;
    }

    public UUID getUniqueId() { return id; }
    public PlayerInventory getInventory() { return inventory; }
    public Server getServer() { return server; }
    public int getTotalExperience() { return totalExperience; }
    public void giveExp(int amount) { totalExperience += amount; }
    public boolean isOnline() { return server.getOnlinePlayers().contains(this); }
    /**
     * Always false in this stub, whereas the game API reports true once the player's health is
     * gone.
     */
    public boolean isDead() { return false; }

    @Override
    public void sendMessage(String message) { System.out.println("[to " + getName() + "] " + message); }

    /** Writes the player's experience and stacks to playerdata/UUID.txt in the server folder. */
    public void saveData() {
        // Writes plain text here, unlike the game, which saves the player to a .dat file in the
        // world's playerdata folder.
        var data = new StringBuilder("experience " + totalExperience + "\n");
        for (ItemStack stack : inventory.getStorageContents()) {
            if (stack != null) data.append(stack.getType()).append(' ').append(stack.getAmount()).append('\n');
        }
        try {
            Path file = server.getFolder().resolve("playerdata").resolve(id + ".txt");
            Files.createDirectories(file.getParent());
            Files.writeString(file, data);
        } catch (IOException error) {
            throw new UncheckedIOException(error);
        }
    }
}
