package com.jz.jeremistensura.nebula;

import com.jz.jeremistensura.config.NebulaConfig;

import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.monster.Enemy;
import net.minecraft.world.level.Level;

/** Full-height headquarters plots in the Nebula dimensions: building, interaction, explosion and spawn protection. */
public final class NebulaProtectionManager {
    /** Headquarters sit on a 1,200-block grid; each reserves a 300-block field, leaving a neutral gap between them. */
    public static final int PLOT_SPACING = 1_200;
    public static final int FIELD_RADIUS = 300;

    private NebulaProtectionManager() {
    }

    /**
     * The radius comes from the config for the Nebula's current level, read when the plot is
     * looked up.
     */
    public record ProtectedPlot(Nebula nebula, Nebula.Headquarters headquarters, int radius) {
    }

    /**
     * Returns the first Nebula whose square field contains pos, so where fields overlap, iteration
     * order decides. Returns null outside Nebula dimensions, on a non-server level, or for a null
     * position.
     */
    public static ProtectedPlot plotAt(Level level, BlockPos pos) {
        Nebula.Dimension dimension = level == null ? null : Nebula.Dimension.fromKey(level.dimension());
        if (dimension == null || !(level instanceof ServerLevel serverLevel) || pos == null) return null;
        for (Nebula nebula : NebulaManager.all(serverLevel.getServer())) {
            Nebula.Headquarters hq = nebula.headquarters(dimension);
            int radius = NebulaConfig.headquartersRadius(nebula.level());
            // The square has inclusive bounds and ignores Y: radius 300 around x=0 covers x from
            // -300 to 300, or 601 columns.
            if (hq != null && Math.abs(pos.getX() - hq.x()) <= radius && Math.abs(pos.getZ() - hq.z()) <= radius) {
                return new ProtectedPlot(nebula, hq, radius);
            }
        }
        return null;
    }

    public static boolean canModify(ServerPlayer player, BlockPos pos) {
        ProtectedPlot plot = plotAt(player.level(), pos);
        return plot == null || plot.nebula().member(player.getUUID()) != null || admin(player);
    }

    public static boolean canInteract(ServerPlayer player, BlockPos pos) {
        ProtectedPlot plot = plotAt(player.level(), pos);
        return plot == null || plot.nebula().member(player.getUUID()) != null
                || plot.nebula().headquartersGuests.contains(player.getUUID()) || admin(player);
    }

    public static boolean canExplosionDestroy(Level level, BlockPos pos) {
        // Explosions are blocked inside every field, including the owners' own.
        return plotAt(level, pos) == null;
    }

    public static boolean blockHostileSpawn(Entity entity) {
        return entity instanceof Enemy && plotAt(entity.level(), entity.blockPosition()) != null;
    }

    public static boolean canAbilityModify(ServerLevel level, BlockPos pos, UUID caster) {
        ProtectedPlot plot = plotAt(level, pos);
        // Abilities get no guest or admin bypass. Only members of the owning Nebula may modify.
        return plot == null || plot.nebula().member(caster) != null;
    }

    private static boolean admin(ServerPlayer player) {
        // Needs both creative mode and permission level 2.
        return player.isCreative() && player.hasPermissions(2);
    }
}
