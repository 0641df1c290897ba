// Stand-in for Minecraft's ServerStatsCounter, written for Jeremi's Tensura's calls; not the real library.
package net.minecraft.stats;

import net.minecraft.nbt.CompoundTag;

import java.util.HashMap;
import java.util.Map;

/** A player's statistics by type and key. */
public class ServerStatsCounter {
    private final Map<String, Integer> values = new HashMap<>();

    private static String key(StatType<?> type, Object stat) {
        return type + "/" + stat;
    }

    public <T> int getValue(StatType<T> type, T stat) {
        return this.values.getOrDefault(key(type, stat), 0);
    }

    public <T> void setValue(StatType<T> type, T stat, int value) {
        this.values.put(key(type, stat), value);
    }

    public <T> void increment(StatType<T> type, T stat, int amount) {
        this.setValue(type, stat, this.getValue(type, stat) + amount);
    }

    /**
     * Saves one flat NBT tag keyed "type/stat", unlike Minecraft, which writes the stats as a JSON
     * file.
     */
    public CompoundTag save() {
        CompoundTag tag = new CompoundTag();
        this.values.forEach(tag::putInt);
        return tag;
    }

    public void load(CompoundTag tag) {
        this.values.clear();
        for (String key : tag.getAllKeys()) this.values.put(key, tag.getInt(key));
    }
}
