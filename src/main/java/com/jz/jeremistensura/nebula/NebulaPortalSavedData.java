/*
 * Keeps a server-wide registry of portal pairs in the overworld's saved data. Each Link holds its
 * owning Nebula, its purchaser and up to two endpoints, one headquarters and one outside. create
 * adds a pair with no endpoints, then register fills each side; it refuses a position already used
 * by any link and a side that is already filled. Position lookups scan every link, so at,
 * clearEndpoint and Link.other all work from a block's dimension and position. Links are immutable
 * records, so each change puts a copy made by with back into the map and marks the data dirty for
 * save.
 */
package com.jz.jeremistensura.nebula;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.saveddata.SavedData;

/** Purchased Nebula Portal pairs and their two placed endpoints. */
public final class NebulaPortalSavedData extends SavedData {
    private static final String FILE = "jeremis_tensura_nebula_portals";
    private static final Factory<NebulaPortalSavedData> FACTORY =
            new Factory<>(NebulaPortalSavedData::new, NebulaPortalSavedData::load);
    /**
     * Keyed by pair id with insertion order kept, so scans and saves follow creation order.
     */
    private final Map<UUID, Link> links = new LinkedHashMap<>();

    public static NebulaPortalSavedData get(MinecraftServer server) {
        // Loads the file through load on first access, or builds an empty instance, and caches it
        // in the overworld's storage so callers share one instance.
        return server.overworld().getDataStorage().computeIfAbsent(FACTORY, FILE);
    }

    public void create(UUID pairId, UUID nebulaId, UUID purchaserId) {
        // Both endpoints start null, and an existing pair with the same id is overwritten.
        links.put(pairId, new Link(pairId, nebulaId, purchaserId, null, null));
        setDirty();
    }

    public Link link(UUID pairId) {
        return pairId == null ? null : links.get(pairId);
    }

    public boolean register(UUID pairId, Endpoint endpoint) {
        Link link = link(pairId);
        // Rejects an unknown pair, a position already taken by any link's endpoint (this pair's
        // other side included), or a side that is already filled; for example a second
        // headquarters for the same pair returns false until the first is cleared.
        if (link == null || at(endpoint.dimension(), endpoint.pos()) != null
                || (endpoint.headquarters() ? link.headquarters() : link.outside()) != null) return false;
        // The endpoint's headquarters flag picks the slot, and the other slot is copied unchanged.
        links.put(pairId, endpoint.headquarters() ? link.with(endpoint, link.outside()) : link.with(link.headquarters(), endpoint));
        setDirty();
        return true;
    }

    public Link at(ResourceKey<Level> dimension, BlockPos pos) {
        for (Link link : links.values()) {
            // Returns the first match in creation order; register refuses taken positions, which
            // keeps a position tied to one link.
            if (link.matches(link.headquarters(), dimension, pos) || link.matches(link.outside(), dimension, pos)) return link;
        }
        return null;
    }

    public void clearEndpoint(ResourceKey<Level> dimension, BlockPos pos) {
        Link link = at(dimension, pos);
        if (link == null) return;
        // Clears only the side at this position: the headquarters if it matches, otherwise the
        // outside, which at has already shown must match. The pair stays and can be registered
        // again.
        links.put(link.pairId(), link.matches(link.headquarters(), dimension, pos)
                ? link.with(null, link.outside()) : link.with(link.headquarters(), null));
        setDirty();
    }

    public void clearEndpoints(UUID pairId) {
        Link link = link(pairId);
        if (link == null) return;
        // The pair survives with both sides empty, unlike remove.
        links.put(pairId, link.with(null, null));
        setDirty();
    }

    public Collection<Link> linksForNebula(UUID nebulaId) {
        // Returns an unmodifiable copy, so callers may change links while iterating it.
        return List.copyOf(links.values().stream().filter(link -> link.nebulaId().equals(nebulaId)).toList());
    }

    public void remove(UUID pairId) {
        if (links.remove(pairId) != null) setDirty();
    }

    private static NebulaPortalSavedData load(CompoundTag tag, HolderLookup.Provider registries) {
        NebulaPortalSavedData data = new NebulaPortalSavedData();
        Nebula.compounds(tag, "Links").forEach(entry -> {
            // Sides that were never placed come back null, because save omits them and
            // Endpoint.load returns null for a compound without Pos.
            Link link = new Link(entry.getUUID("Pair"), entry.getUUID("Nebula"), entry.getUUID("Purchaser"),
                    Endpoint.load(entry.getCompound("Headquarters")), Endpoint.load(entry.getCompound("Outside")));
            data.links.put(link.pairId(), link);
        });
        return data;
    }

    @Override
    public CompoundTag save(CompoundTag tag, HolderLookup.Provider registries) {
        tag.put("Links", Nebula.list(links.values(), link -> {
            CompoundTag entry = new CompoundTag();
            entry.putUUID("Pair", link.pairId());
            entry.putUUID("Nebula", link.nebulaId());
            entry.putUUID("Purchaser", link.purchaserId());
            if (link.headquarters() != null) entry.put("Headquarters", link.headquarters().save());
            if (link.outside() != null) entry.put("Outside", link.outside().save());
            return entry;
        }));
        return tag;
    }

    public record Link(UUID pairId, UUID nebulaId, UUID purchaserId, Endpoint headquarters, Endpoint outside) {
        public Endpoint other(ResourceKey<Level> dimension, BlockPos pos) {
            // Given one endpoint's location, returns the opposite side, which is null if not yet
            // placed; it also returns null when neither side is here.
            return matches(headquarters, dimension, pos) ? outside : matches(outside, dimension, pos) ? headquarters : null;
        }

        boolean matches(Endpoint endpoint, ResourceKey<Level> dimension, BlockPos pos) {
            // A null endpoint never matches; otherwise both dimension and exact block position
            // must be equal.
            return endpoint != null && endpoint.dimension().equals(dimension) && endpoint.pos().equals(pos);
        }

        Link with(Endpoint newHeadquarters, Endpoint newOutside) {
            return new Link(pairId, nebulaId, purchaserId, newHeadquarters, newOutside);
        }
    }

    public record Endpoint(ResourceKey<Level> dimension, BlockPos pos, boolean headquarters) {
        CompoundTag save() {
            CompoundTag tag = new CompoundTag();
            tag.putString("Dimension", dimension.location().toString());
            // The position is packed into one long and restored with BlockPos.of in load.
            tag.putLong("Pos", pos.asLong());
            tag.putBoolean("Headquarters", headquarters);
            return tag;
        }

        static Endpoint load(CompoundTag tag) {
            ResourceLocation id = ResourceLocation.tryParse(tag.getString("Dimension"));
            // Yields null instead of failing when the dimension id doesn't parse or Pos is absent,
            // so a malformed entry becomes an unplaced side.
            return id == null || !tag.contains("Pos") ? null : new Endpoint(ResourceKey.create(Registries.DIMENSION, id),
                    BlockPos.of(tag.getLong("Pos")), tag.getBoolean("Headquarters"));
        }
    }
}
