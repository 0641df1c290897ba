// Stand-in for Minecraft's DimensionDataStorage, written for Jeremi's Tensura's calls; not the real library.
package net.minecraft.world.level.storage;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtIo;
import net.minecraft.world.level.saveddata.SavedData;

/** A level's SavedData by name, each kept as {@code <name>.dat} (gzip NBT) in its data folder. */
public class DimensionDataStorage {
    private final Map<String, SavedData> cache = new LinkedHashMap<>();
    private final Path folder;
    private final HolderLookup.Provider registries;

    public DimensionDataStorage(Path folder, HolderLookup.Provider registries) {
        this.folder = folder;
        this.registries = registries;
    }

    @SuppressWarnings("unchecked")
    public synchronized <T extends SavedData> T get(SavedData.Factory<T> factory, String name) {
        SavedData data = cache.get(name);
        if (data == null && !cache.containsKey(name)) {
            data = read(factory, name);
            cache.put(name, data);
        }
        return (T) data;
    }

    public synchronized <T extends SavedData> T computeIfAbsent(SavedData.Factory<T> factory, String name) {
        T data = get(factory, name);
        if (data == null) {
            data = factory.constructor().get();
            set(name, data);
        }
        return data;
    }

    public synchronized void set(String name, SavedData data) {
        cache.put(name, data);
    }

    private <T extends SavedData> T read(SavedData.Factory<T> factory, String name) {
        Path file = folder.resolve(name + ".dat");
        if (!Files.exists(file)) return null;
        try {
            // The data compound goes to the deserializer without a DataFixer pass, unlike
            // Minecraft, which first upgrades the saved tag by its DataVersion.
            return factory.deserializer().apply(NbtIo.readCompressed(file).getCompound("data"), registries);
        } catch (IOException | RuntimeException e) {
            System.err.println("[Server] Could not load saved data " + file + ": " + e);
            return null;
        }
    }

    /** Writes every dirty entry to its file. */
    public synchronized void save() {
        cache.forEach((name, data) -> {
            if (data == null || !data.isDirty()) return;
            CompoundTag root = new CompoundTag();
            // Only the data compound is written, with no DataVersion tag beside it, unlike the
            // files Minecraft saves.
            root.put("data", data.save(new CompoundTag(), registries));
            try {
                NbtIo.writeCompressed(root, folder.resolve(name + ".dat"));
                data.setDirty(false);
            } catch (IOException e) {
                System.err.println("[Server] Could not save data " + name + ": " + e);
            }
        });
    }
}
