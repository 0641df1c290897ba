/*
 * Manages portal pairs owned by a Nebula: buying a pair for Coins, checking and recording where
 * each block is placed, teleporting between the two ends, recovering placed blocks, and removing
 * all of a Nebula's portals. Pair state lives in NebulaPortalSavedData under a random pair UUID
 * that is also written onto the item stack, which is how placed blocks are matched to their link.
 * Each link holds at most one headquarters endpoint, placed in a plot of the owning Nebula, and
 * one outside endpoint. A per-player cooldown in persistent data throttles travel.
 */
package com.jz.jeremistensura.nebula;

import com.jz.jeremistensura.config.NebulaConfig;
import com.jz.jeremistensura.item.NebulaPortalBlockItem;
import com.jz.jeremistensura.registry.ModBlocks;
import com.jz.jeremistensura.registry.ModItems;

import java.util.List;
import java.util.Set;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;

/** Server-authoritative issuance, placement validation, recovery, and teleportation for Nebula Portal pairs. */
public final class NebulaPortalManager {
    /**
     * Persistent-data key holding the overworld game time before which travel is refused.
     */
    private static final String COOLDOWN = "JeremisNebulaPortalCooldown";

    private NebulaPortalManager() {}

    /**
     * The checks run in this order: membership, permission, then payment. Coins are taken before
     * any link or item is created, so a failed payment creates nothing. Returns 1 on success,
     * otherwise whatever NebulaManager.fail returns.
     */
    public static int purchase(ServerPlayer buyer) {
        Nebula nebula = NebulaManager.membership(buyer);
        if (nebula == null) return NebulaManager.fail(buyer, "You do not belong to a Nebula.");
        if (!nebula.hasPermission(buyer.getUUID(), Nebula.Permission.BUY_PORTALS)) {
            return NebulaManager.fail(buyer, "Your Nebula position cannot purchase portal pairs.");
        }
        int price = NebulaConfig.nebulaPortalPrice();
        if (!CoinManager.take(buyer, price)) {
            return NebulaManager.fail(buyer, "A Nebula Portal pair costs " + price + " Coins.");
        }

        // The same random id goes into the saved link and onto the item, tying the two together.
        UUID pairId = UUID.randomUUID();
        NebulaPortalSavedData.get(buyer.getServer()).create(pairId, nebula.id(), buyer.getUUID());
        ItemStack pair = NebulaPortalBlockItem.create(
                (BlockItem) ModItems.NEBULA_PORTAL.get(), pairId, nebula.id(), buyer.getUUID());
        // When the inventory cannot take the stack, it is dropped at the player instead.
        if (!buyer.getInventory().add(pair)) buyer.drop(pair, false);
        nebula.log(System.currentTimeMillis(), buyer.getUUID(), "portal_pair_purchased",
                pairId + " for " + price + " Coins");
        NebulaManager.data(buyer.getServer()).setDirty();
        buyer.sendSystemMessage(Component.literal(
                "Purchased two linked Nebula Portal blocks. Place one inside your HQ and one outside every Nebula dimension.")
                .withStyle(ChatFormatting.LIGHT_PURPLE));
        return 1;
    }

    /**
     * Checks in order that the item's pair exists and belongs to the Nebula recorded on the item,
     * then that the player is in that Nebula. It then checks that the endpoint slot for this side
     * is still free: the headquarters slot inside a Nebula dimension, the outside slot elsewhere.
     * Each refusal shows a red action-bar message and returns false.
     */
    public static boolean canPlace(ServerPlayer player, BlockPos pos, ItemStack stack) {
        UUID pairId = NebulaPortalBlockItem.pairId(stack);
        UUID itemNebulaId = NebulaPortalBlockItem.nebulaId(stack);
        NebulaPortalSavedData.Link link = NebulaPortalSavedData.get(player.getServer()).link(pairId);
        if (link == null || itemNebulaId == null || !itemNebulaId.equals(link.nebulaId())) {
            return deny(player, "This Portal block is not part of a valid purchased pair.");
        }
        Nebula membership = NebulaManager.membership(player);
        if (membership == null || !membership.id().equals(link.nebulaId())) {
            return deny(player, "Only members of the owning Nebula may place this Portal pair.");
        }

        boolean headquarters = NebulaManager.isNebulaDimension(player.level());
        // Inside a Nebula dimension, the position must lie in a protected plot owned by the pair's
        // Nebula.
        if (headquarters) {
            NebulaProtectionManager.ProtectedPlot plot = NebulaProtectionManager.plotAt(player.level(), pos);
            if (plot == null || !plot.nebula().id().equals(link.nebulaId())) {
                return deny(player, "The HQ endpoint must be placed inside your own Nebula headquarters.");
            }
            if (link.headquarters() != null) return deny(player, "This pair already has its HQ endpoint.");
        } else if (link.outside() != null) {
            return deny(player, "This pair already has its outside endpoint.");
        }
        return true;
    }

    /**
     * Runs after the block is placed. If the saved data refuses the endpoint, the block is removed
     * and one portal item is returned. The item carries the pair data while the link still exists,
     * and is a bare item otherwise.
     */
    public static void registerPlacedEndpoint(ServerPlayer player, BlockPos pos, UUID pairId) {
        if (player == null || pairId == null || !(player.level() instanceof ServerLevel level)) return;
        boolean headquarters = NebulaManager.isNebulaDimension(level);
        NebulaPortalSavedData data = NebulaPortalSavedData.get(player.getServer());
        if (!data.register(pairId, new NebulaPortalSavedData.Endpoint(
                level.dimension(), pos.immutable(), headquarters))) {
            level.setBlock(pos, Blocks.AIR.defaultBlockState(), Block.UPDATE_ALL);
            NebulaPortalSavedData.Link link = data.link(pairId);
            ItemStack replacement = link == null
                    ? new ItemStack(ModItems.NEBULA_PORTAL.get())
                    : NebulaPortalBlockItem.create((BlockItem) ModItems.NEBULA_PORTAL.get(),
                    link.pairId(), link.nebulaId(), link.purchaserId());
            // Exactly one block was placed, so exactly one is returned.
            replacement.setCount(1);
            if (!player.getInventory().add(replacement)) player.drop(replacement, false);
            deny(player, "That endpoint could not be registered; the Portal block was returned.");
            return;
        }
        player.sendSystemMessage(Component.literal(headquarters
                ? "HQ portal endpoint placed. Place its twin outside every Nebula dimension."
                : "Outside portal endpoint placed. Place its twin inside your Nebula HQ.")
                .withStyle(ChatFormatting.AQUA));
    }

    /**
     * Order matters here: link lookup, access, and source checks come before the cooldown, and
     * target checks come after it. A player still on cooldown gets 0 with no message.
     */
    public static int travel(ServerPlayer player, BlockPos sourcePos) {
        if (!(player.level() instanceof ServerLevel sourceLevel)) return 0;
        NebulaPortalSavedData data = NebulaPortalSavedData.get(player.getServer());
        NebulaPortalSavedData.Link link = data.at(sourceLevel.dimension(), sourcePos);
        if (link == null) return NebulaManager.fail(player, "This Portal endpoint is unlinked.");
        if (!mayUse(player, link)) return NebulaManager.fail(player, "You do not have access to this Nebula Portal.");
        NebulaPortalSavedData.Endpoint source = sourceEndpoint(link, sourceLevel, sourcePos);
        // A headquarters source whose plot no longer belongs to the owning Nebula blocks travel;
        // outside sources are not checked this way.
        if (source != null && source.headquarters()
                && !validHeadquartersEndpoint(player.getServer(), link, source)) {
            return NebulaManager.fail(player,
                    "This endpoint is no longer inside the owning Nebula's headquarters. "
                            + "An authorized officer may sneak-use it to recover the pair.");
        }
        // Overworld game time is used so the cooldown compares the same way in every dimension.
        long now = player.getServer().overworld().getGameTime();
        // Example: travelling at time 1000 stores 1040, so use at 1039 is refused and use at 1040
        // is allowed, because the test is strictly greater.
        if (player.getPersistentData().getLong(COOLDOWN) > now) return 0;

        NebulaPortalSavedData.Endpoint target = link.other(sourceLevel.dimension(), sourcePos);
        if (target == null) return NebulaManager.fail(player, "Place the second Portal block before using this gateway.");
        ServerLevel targetLevel = player.getServer().getLevel(target.dimension());
        if (targetLevel == null) return NebulaManager.fail(player, "The linked dimension is unavailable.");
        if (target.headquarters() && !validHeadquartersEndpoint(player.getServer(), link, target)) {
            return NebulaManager.fail(player,
                    "The linked HQ endpoint is no longer inside an active headquarters. "
                            + "Recover and place the pair again.");
        }
        // When the target block is gone, its stored endpoint is cleared before failing.
        if (!targetLevel.getBlockState(target.pos()).is(ModBlocks.NEBULA_PORTAL.get())) {
            data.clearEndpoint(target.dimension(), target.pos());
            return NebulaManager.fail(player, "The linked Portal block is missing.");
        }

        // Only a trip from outside the Nebula dimensions into headquarters records a return point;
        // leaving to an outside endpoint clears it below.
        if (target.headquarters() && !NebulaManager.isNebulaDimension(sourceLevel)) {
            NebulaManager.rememberHeadquartersReturn(player);
        }
        BlockPos destination = safeDestination(targetLevel, target.pos());
        // The cooldown is set only once every check has passed, so failed attempts never start it;
        // 40 ticks at the normal 20 per second is two seconds.
        player.getPersistentData().putLong(COOLDOWN, now + 40L);
        // Adding 0.5 to x and z puts the player at the centre of the destination block.
        player.teleportTo(targetLevel, destination.getX() + 0.5D, destination.getY(), destination.getZ() + 0.5D,
                Set.of(), player.getYRot(), player.getXRot());
        // Clears fall distance carried from before the teleport so it is not applied at the
        // destination.
        player.fallDistance = 0.0F;
        if (!target.headquarters()) NebulaManager.clearHeadquartersReturn(player);
        return 1;
    }

    /**
     * Requires the BUY_PORTALS permission. It removes every placed endpoint block and clears the
     * link's endpoints while keeping the link, so the same pair id can be placed again. The
     * returned stack holds one item per placed endpoint, at least one. For example, only a
     * headquarters endpoint gives 1 item, and both endpoints give 2.
     */
    public static int dismantle(ServerPlayer player, BlockPos sourcePos) {
        if (!(player.level() instanceof ServerLevel level)) return 0;
        NebulaPortalSavedData data = NebulaPortalSavedData.get(player.getServer());
        NebulaPortalSavedData.Link link = data.at(level.dimension(), sourcePos);
        Nebula nebula = link == null ? null
                : NebulaManager.data(player.getServer()).byId(link.nebulaId());
        if (link == null || nebula == null) return NebulaManager.fail(player, "This Portal endpoint is unlinked.");
        if (!nebula.hasPermission(player.getUUID(), Nebula.Permission.BUY_PORTALS)) {
            return NebulaManager.fail(player, "Your Nebula position cannot recover portal pairs.");
        }

        int recoveredEndpoints = (link.headquarters() == null ? 0 : 1)
                + (link.outside() == null ? 0 : 1);
        removeEndpoint(player.getServer(), link.headquarters());
        removeEndpoint(player.getServer(), link.outside());
        data.clearEndpoints(link.pairId());
        ItemStack pair = NebulaPortalBlockItem.create((BlockItem) ModItems.NEBULA_PORTAL.get(),
                link.pairId(), link.nebulaId(), link.purchaserId());
        pair.setCount(Math.max(1, recoveredEndpoints));
        if (!player.getInventory().add(pair)) player.drop(pair, false);

        nebula.log(System.currentTimeMillis(), player.getUUID(), "portal_pair_recovered",
                link.pairId().toString());
        NebulaManager.data(player.getServer()).setDirty();
        player.sendSystemMessage(Component.literal("Recovered " + Math.max(1, recoveredEndpoints)
                + " placed Portal endpoint" + (recoveredEndpoints == 1 ? "." : "s."))
                .withStyle(ChatFormatting.AQUA));
        return 1;
    }

    /**
     * Players with permission level 2 or higher always pass. Otherwise the player must be a member
     * or a headquarters guest of the owning Nebula.
     */
    private static boolean mayUse(ServerPlayer player, NebulaPortalSavedData.Link link) {
        if (player.hasPermissions(2)) return true;
        Nebula nebula = NebulaManager.data(player.getServer()).byId(link.nebulaId());
        return nebula != null && (nebula.member(player.getUUID()) != null
                || nebula.headquartersGuests.contains(player.getUUID()));
    }

    /**
     * Unlike dismantle, this deletes each link record entirely after removing its blocks, and no
     * items are given back.
     */
    public static void removeNebulaPortals(MinecraftServer server, UUID nebulaId) {
        if (server == null || nebulaId == null) return;
        NebulaPortalSavedData data = NebulaPortalSavedData.get(server);
        for (NebulaPortalSavedData.Link link : data.linksForNebula(nebulaId)) {
            removeEndpoint(server, link.headquarters());
            removeEndpoint(server, link.outside());
            data.remove(link.pairId());
        }
    }

    /**
     * Returns the headquarters endpoint only on an exact dimension and position match; any other
     * position falls back to the outside endpoint without checking it.
     */
    private static NebulaPortalSavedData.Endpoint sourceEndpoint(
            NebulaPortalSavedData.Link link, ServerLevel level, BlockPos pos) {
        if (link.headquarters() != null
                && link.headquarters().dimension().equals(level.dimension())
                && link.headquarters().pos().equals(pos)) {
            return link.headquarters();
        }
        return link.outside();
    }

    /**
     * A missing level or a plot owned by another Nebula counts as invalid.
     */
    private static boolean validHeadquartersEndpoint(
            MinecraftServer server, NebulaPortalSavedData.Link link,
            NebulaPortalSavedData.Endpoint endpoint) {
        ServerLevel level = server.getLevel(endpoint.dimension());
        NebulaProtectionManager.ProtectedPlot plot = level == null ? null
                : NebulaProtectionManager.plotAt(level, endpoint.pos());
        return plot != null && plot.nebula().id().equals(link.nebulaId());
    }

    /**
     * The block is removed only if it is still a portal block, so anything else now at that
     * position is left alone.
     */
    private static void removeEndpoint(MinecraftServer server, NebulaPortalSavedData.Endpoint endpoint) {
        if (endpoint == null) return;
        ServerLevel endpointLevel = server.getLevel(endpoint.dimension());
        if (endpointLevel != null && endpointLevel.getBlockState(endpoint.pos()).is(ModBlocks.NEBULA_PORTAL.get())) {
            endpointLevel.setBlock(endpoint.pos(), Blocks.AIR.defaultBlockState(), Block.UPDATE_ALL);
        }
    }

    /**
     * Tries above, two above, then the four horizontal neighbours. It takes the first spot where
     * both the block and the one above it have no collision, leaving room for a two-block-tall
     * player. If none is clear, it falls back to two above even when blocked.
     */
    private static BlockPos safeDestination(ServerLevel level, BlockPos portal) {
        List<BlockPos> candidates = List.of(
                portal.above(), portal.above(2), portal.north(), portal.south(),
                portal.east(), portal.west());
        for (BlockPos candidate : candidates) {
            if (clear(level, candidate) && clear(level, candidate.above())) return candidate;
        }
        return portal.above(2);
    }

    private static boolean clear(ServerLevel level, BlockPos pos) {
        return level.getBlockState(pos).getCollisionShape(level, pos).isEmpty();
    }

    /**
     * Shows a red action-bar message and returns false, so callers can return its result directly.
     */
    private static boolean deny(ServerPlayer player, String message) {
        player.displayClientMessage(Component.literal(message).withStyle(ChatFormatting.RED), true);
        return false;
    }
}
