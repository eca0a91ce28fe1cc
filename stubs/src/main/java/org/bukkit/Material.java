// Stand-in of the server API's Material, for building and running WBSVoteRewards here: a handful of
// materials, not the game's list.
package org.bukkit;

import java.util.Locale;

public enum Material {
    AIR(true, 64), WATER(false, 64), DIAMOND(true, 64), BREAD(true, 64), ENDER_PEARL(true, 16), DIAMOND_SWORD(true, 1);

    private final boolean item;
    private final int maxStackSize;

    Material(boolean item, int maxStackSize) { this.item = item; this.maxStackSize = maxStackSize; }

    /** Accepts any case, an optional "minecraft:" prefix and spaces for underscores; null when unknown. */
    public static Material matchMaterial(String name) {
        String key = name.strip().toUpperCase(Locale.ROOT).replaceFirst("^MINECRAFT:", "").replace(' ', '_');
        for (Material material : values()) if (material.name().equals(key)) return material;
        return null;
    }

    public boolean isItem() { return item; }
    public boolean isAir() { return this == AIR; }
    public int getMaxStackSize() { return maxStackSize; }
}
