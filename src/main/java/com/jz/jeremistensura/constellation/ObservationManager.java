/*
 * Lets a sponsor watch one of its incarnations as a spectator and then puts it back where it was.
 * start saves the sponsor's dimension, position, rotation and game mode, plus the target's UUID,
 * under one key in the sponsor's ConstellationData; that key's presence is what isActive reports.
 * tick, which must be called regularly, ends the observation when the target leaves, changes level
 * or stops being the sponsor's incarnation, and otherwise keeps the camera on the target.
 * returnNow removes the key and restores the saved state. ProjectionManager reuses saveReturn,
 * restoreReturn and fail, and the two modes refuse to start while the other is active.
 */
package com.jz.jeremistensura.constellation;

import com.jz.jeremistensura.command.RegressorCommand;

import java.util.Set;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.GameType;

/** A sponsor watches one of its incarnations as a spectator and returns to the exact saved state. */
public final class ObservationManager {
    private static final String PD_OBSERVATION = "JeremisConstellationObservation";

    private ObservationManager() {
    }

    public static void start(ServerPlayer sponsor, ServerPlayer target) {
        if (!RegressorCommand.isSponsorOf(sponsor, target)) {
            fail(sponsor, "That player is not your Incarnation.");
        } else if (isActive(sponsor) || ProjectionManager.isActive(sponsor)) {
            fail(sponsor, "Return from your current observation or projection first.");
        } else {
            // saveReturn runs before the switch to spectator, so the stored Mode is the player's
            // real mode, which returnNow restores later.
            CompoundTag state = saveReturn(sponsor);
            state.putUUID("Target", target.getUUID());
            CompoundTag data = ConstellationData.data(sponsor);
            data.put(PD_OBSERVATION, state);
            ConstellationData.save(sponsor, data);
            sponsor.setGameMode(GameType.SPECTATOR);
            // The sponsor is placed 2 blocks above the target with the target's rotation.
            sponsor.teleportTo(target.serverLevel(), target.getX(), target.getY() + 2.0, target.getZ(), Set.of(),
                    target.getYRot(), target.getXRot());
            sponsor.setCamera(target);
            sponsor.sendSystemMessage(Component.literal("Observing " + target.getGameProfile().getName() + ".")
                    .withStyle(ChatFormatting.LIGHT_PURPLE));
        }
    }

    public static boolean isActive(ServerPlayer player) {
        return ConstellationData.data(player).contains(PD_OBSERVATION);
    }

    public static void returnNow(ServerPlayer sponsor) {
        CompoundTag data = ConstellationData.data(sponsor);
        if (!data.contains(PD_OBSERVATION)) {
            fail(sponsor, "You are not observing an Incarnation.");
            return;
        }
        CompoundTag state = data.getCompound(PD_OBSERVATION);
        // The key is removed and saved before the restore, so isActive is already false and tick
        // stops acting on this sponsor.
        data.remove(PD_OBSERVATION);
        ConstellationData.save(sponsor, data);
        // The view goes back to the sponsor before the teleport back.
        sponsor.setCamera(sponsor);
        restoreReturn(sponsor, state);
        sponsor.sendSystemMessage(Component.literal("You returned from observation.").withStyle(ChatFormatting.YELLOW));
    }

    public static void tick(ServerPlayer sponsor) {
        if (!isActive(sponsor)) return;
        UUID id = ConstellationData.data(sponsor).getCompound(PD_OBSERVATION).getUUID("Target");
        ServerPlayer target = sponsor.getServer().getPlayerList().getPlayer(id);
        // Any of offline target, lost sponsorship or a different level ends the observation.
        if (target == null || !RegressorCommand.isSponsorOf(sponsor, target) || target.level() != sponsor.level()) {
            returnNow(sponsor);
        } else if (sponsor.getCamera() != target) {
            // The camera is attached again whenever it no longer points at the target.
            sponsor.setCamera(target);
        }
    }

    /**
     * The tag holds only what restoreReturn reads: dimension id, coordinates, yaw, pitch and game
     * mode name.
     */
    static CompoundTag saveReturn(ServerPlayer player) {
        CompoundTag state = new CompoundTag();
        state.putString("Dimension", player.level().dimension().location().toString());
        state.putDouble("X", player.getX());
        state.putDouble("Y", player.getY());
        state.putDouble("Z", player.getZ());
        state.putFloat("Yaw", player.getYRot());
        state.putFloat("Pitch", player.getXRot());
        state.putString("Mode", player.gameMode.getGameModeForPlayer().getName());
        return state;
    }

    static void restoreReturn(ServerPlayer player, CompoundTag state) {
        ResourceLocation id = ResourceLocation.tryParse(state.getString("Dimension"));
        // An unparsable or unknown dimension leaves level null, and the teleport below then falls
        // back to the overworld.
        ServerLevel level = id == null ? null : player.getServer().getLevel(ResourceKey.create(Registries.DIMENSION, id));
        // A mode name that is not recognised restores survival mode.
        player.setGameMode(GameType.byName(state.getString("Mode"), GameType.SURVIVAL));
        player.teleportTo(level == null ? player.getServer().overworld() : level, state.getDouble("X"), state.getDouble("Y"),
                state.getDouble("Z"), Set.of(), state.getFloat("Yaw"), state.getFloat("Pitch"));
    }

    /**
     * Error messages are shown in red chat.
     */
    static void fail(ServerPlayer player, String message) {
        player.sendSystemMessage(Component.literal(message).withStyle(ChatFormatting.RED));
    }
}
