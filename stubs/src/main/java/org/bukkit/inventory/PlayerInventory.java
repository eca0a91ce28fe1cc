// Stand-in of the server API's PlayerInventory, for building and running WBSVoteRewards here: the 36
// storage slots only.
package org.bukkit.inventory;

import java.util.HashMap;

public class PlayerInventory {
    private final ItemStack[] storage = new ItemStack[36];

    public ItemStack[] getStorageContents() { return storage.clone(); }

    public int getMaxStackSize() { return 64; }

    /** Fills similar stacks first, then empty slots; returns what did not fit, by argument index. */
    public HashMap<Integer, ItemStack> addItem(ItemStack... items) {
        var left = new HashMap<Integer, ItemStack>();
        for (int index = 0; index < items.length; index++) {
            ItemStack item = items[index];
            int amount = item.getAmount();
            int maxSize = Math.min(item.getMaxStackSize(), getMaxStackSize());
            for (int pass = 0; pass < 2; pass++) {
                for (int slot = 0; slot < storage.length && amount > 0; slot++) {
                    if (pass == 0 ? !item.isSimilar(storage[slot]) : storage[slot] != null) continue;
                    if (storage[slot] == null) storage[slot] = new ItemStack(item.getType(), 0);
                    int moved = Math.max(0, Math.min(amount, maxSize - storage[slot].getAmount()));
                    storage[slot].setAmount(storage[slot].getAmount() + moved);
                    amount -= moved;
                }
            }
            if (amount > 0) left.put(index, new ItemStack(item.getType(), amount));
        }
        return left;
    }
}
