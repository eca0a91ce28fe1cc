/*
 * Turns the rewards section of the config into an immutable plan of items, experience and console
 * commands, then checks whether it fits a player's inventory and applies it. from rejects wrong
 * types and out-of-range values with IllegalArgumentException. grant throws IllegalStateException
 * as soon as an add or a command fails, after earlier parts were already given, so fits is meant
 * to be checked first.
 */
package ru.gartevan.rewards;

import java.util.EnumMap;
import java.util.List;
import java.util.Map;

import org.bukkit.Material;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;

final class RewardPlan {
    private final Map<Material, Integer> items;
    private final int xp;
    private final List<String> commands;

    private RewardPlan(Map<Material, Integer> items, int xp, List<String> commands) {
        this.items = items; this.xp = xp; this.commands = commands;
    }

    Map<Material, Integer> items() { return items; }
    int xp() { return xp; }
    List<String> commands() { return commands; }

    static RewardPlan from(ConfigurationSection config) {
        // Types are checked first, so the getList and getInt calls below find the values they
        // expect.
        if (!config.isList("rewards.items") || !config.isList("rewards.commands") || !config.isInt("rewards.xp")) {
            throw new IllegalArgumentException("Check the types of rewards.items, rewards.commands and rewards.xp.");
        }
        var items = new EnumMap<Material, Integer>(Material.class);
        for (var rawItem : config.getList("rewards.items")) {
            // A non-map entry becomes an empty map and then fails the material check.
            var entry = rawItem instanceof Map<?, ?> map ? map : Map.<Object, Object>of();
            var material = entry.get("material");
            var amount = entry.get("amount");
            int value = amount instanceof Integer number ? number : 0;
            // 2304 is 36 slots of 64.
            if (!(material instanceof String name) || value < 1 || value > 64 * 36) {
                throw new IllegalArgumentException("Each rewards.items entry needs a material and an integer amount (1–2304).");
            }
            var type = Material.matchMaterial(name);
            if (type == null || !type.isItem() || type.isAir()) throw new IllegalArgumentException("Unknown item material in rewards.items.");
            // Repeated materials are summed; addExact throws ArithmeticException on overflow.
            items.merge(type, value,  Math::addExact);
        }
        int slots = 0;
        // Example: 100 of a material stacking to 64 takes 2 slots, and 20 of one stacking to 16
        // also takes 2, so 4 in total.
        for (var stack : items.entrySet()) slots = Math.addExact(slots, slotsFor(stack.getValue(), stack.getKey().getMaxStackSize()));
        if (slots > 36) throw new IllegalArgumentException("rewards.items must fit in 36 empty inventory slots.");
        int xp = config.getInt("rewards.xp");
        if (xp < 0 || xp > 1_000_000) throw new IllegalArgumentException("rewards.xp must be from 0 to 1000000.");
        for (var raw : config.getList("rewards.commands")) {
            var value = raw instanceof String text ? text : "";
            // Commands must be non-blank, at most 1024 characters, have no leading slash and
            // contain no control characters such as newlines.
            if (value.isBlank() || value.length() > 1024 || value.startsWith("/") || value.chars().anyMatch(Character::isISOControl)) {
                throw new IllegalArgumentException("Use single-line commands without an opening slash in rewards.commands.");
            }
        }
        // Safe to read as strings now that every entry was checked to be one.
        var commands = config.getStringList("rewards.commands");
        // && binds tighter than ||, so this rejects more than 20 commands, or a plan with no
        // items, no xp and no commands.
        if (commands.size() > 20 || items.isEmpty() && xp == 0 && commands.isEmpty()) throw new IllegalArgumentException("Configure a reward. A reward can run up to 20 commands.");
        return new RewardPlan(Map.copyOf(items), xp, List.copyOf(commands));
    }

    /**
     * Ceiling division: (100 + 63) / 64 = 2.
     */
    private static int slotsFor(int amount, int maxSize) { return (amount + maxSize - 1) / maxSize; }

    // Counts free slots and room left in existing plain stacks of the rewarded materials.
    boolean fits(PlayerInventory inventory) {
        if (items.isEmpty()) return true;
        int freeSlots = 0;
        var missing = new EnumMap<Material, Integer>(Material.class);
        missing.putAll(items);
        for (var stored : inventory.getStorageContents()) {
            if (stored == null || stored.getType().isAir()) { freeSlots++; continue; }
            // Only stacks equal to a fresh item of that type count, so existing stacks with names
            // or other data give no room.
            if (missing.containsKey(stored.getType()) && stored.isSimilar(new ItemStack(stored.getType()))) {
                int maxSize = Math.min(stored.getMaxStackSize(), inventory.getMaxStackSize());
                // Room in a partial stack is subtracted. Example: 100 needed and one stack of 40
                // with max 64 leaves 76 needed.
                missing.merge(stored.getType(), -Math.max(0, maxSize - stored.getAmount()), Integer::sum);
            }
        }
        for (var item : missing.entrySet()) {
            int maxSize = Math.min(item.getKey().getMaxStackSize(), inventory.getMaxStackSize());
            // Negative remainders count as zero; 76 needed at 64 per stack takes 2 free slots.
            freeSlots -= slotsFor(Math.max(0, item.getValue()), maxSize);
        }
        return freeSlots >= 0;
    }

    void grant(Player player) {
        for (var reward : items.entrySet()) {
            for (int left = reward.getValue(); left > 0;) {
                // Each add is at most one full stack of the material.
                int amount = Math.min(left, reward.getKey().getMaxStackSize());
                // addItem returns what it could not place; anything returned is treated as
                // failure.
                var missing = player.getInventory().addItem(new ItemStack(reward.getKey(), amount));
                if (!missing.isEmpty()) throw new IllegalStateException("Inventory rejected an item");
                left -= amount;
            }
        }
        if (xp > 0) player.giveExp(xp);
        for (var raw : commands) {
            // {player} and {uuid} are replaced in every command before it runs.
            var command = raw.replace("{player}", player.getName()).replace("{uuid}", player.getUniqueId().toString());
            var server = player.getServer();
            // When a command is refused, the remaining commands do not run.
            if (!server.dispatchCommand(server.getConsoleSender(), command)) throw new IllegalStateException("A console command was not dispatched");
        }
        // Player data is saved only when items or experience were given.
        if (!items.isEmpty() || xp > 0) player.saveData();
    }
}
