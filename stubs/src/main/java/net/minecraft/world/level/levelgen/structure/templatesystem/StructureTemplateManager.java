// Stand-in for Minecraft's StructureTemplateManager, written for Jeremi's Tensura's calls; not the real library.
package net.minecraft.world.level.levelgen.structure.templatesystem;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.zip.GZIPInputStream;

import net.minecraft.nbt.NbtIo;
import net.minecraft.resources.ResourceLocation;

/** Reads structure templates from the classpath: {@code data/<namespace>/structure/<path>.nbt} (gzip NBT). */
public class StructureTemplateManager {
    private final Map<ResourceLocation, Optional<StructureTemplate>> cache = new HashMap<>();

    public Optional<StructureTemplate> get(ResourceLocation id) {
        return cache.computeIfAbsent(id, StructureTemplateManager::load);
    }

    /**
     * Reads only from the classpath, unlike Minecraft, which also searches the loaded data packs
     * and the world's generated structures folder.
     */
    private static Optional<StructureTemplate> load(ResourceLocation id) {
        String path = "data/" + id.getNamespace() + "/structure/" + id.getPath() + ".nbt";
        try (InputStream in = Thread.currentThread().getContextClassLoader().getResourceAsStream(path)) {
            if (in == null) return Optional.empty();
            return Optional.of(new StructureTemplate(NbtIo.read(new DataInputStream(new GZIPInputStream(in)))));
        } catch (IOException | RuntimeException e) {
            System.err.println("[Server] Could not read structure " + path + ": " + e);
            return Optional.empty();
        }
    }
}
