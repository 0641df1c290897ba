/*
 * Runs a race that checks the player-race gamerule on every set, tick and evolution query. While
 * the rule is on, onRaceSet rolls personal stats through PlayerRaceStats and onTick keeps sprint
 * and stats current. While the rule is off, the hooks clear the race's modifiers and queue one
 * swap to a race whose id path is "human". The nested Config supplies the fixed base attributes
 * that getDefaultConfig returns.
 */
package com.jz.jeremistensura.race;

import com.jz.jeremistensura.registry.ModGameRules;
import com.jz.jeremistensura.registry.ModRaces;
import com.jz.jeremistensura.starstream.CosmicAwakeningManager;
import com.mojang.datafixers.util.Pair;

import io.github.manasmods.manascore.race.api.ManasRace;
import io.github.manasmods.manascore.race.api.ManasRaceInstance;
import io.github.manasmods.manascore.race.api.RaceAPI;
import io.github.manasmods.tensura.config.race.RaceConfig;
import io.github.manasmods.tensura.race.template.DefaultRace;
import io.github.manasmods.tensura.util.EnergyHelper;

import java.util.List;

import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;

/**
 * Player — the root race of the Transcendence, Constellation and Demon King lines.
 *
 * {@link #getNextEvolutions} offers the three lines only while the player-race
 * gamerule is enabled, and {@link #getDefaultEvolution} picks Demon King or
 * Constellation when the player holds the matching awakening, otherwise the
 * first Transcendence stage. With the gamerule disabled, the race swaps the
 * player back to Human.
 */
public final class PlayerRace extends DefaultRace {

    /**
     * One shared instance, so getDefaultConfig hands every caller the same config object.
     */
    private static final RaceConfig.Default CONFIG = new Config();

    public PlayerRace() {
        super(ManasRace.Difficulty.INTERMEDIATE);
    }

    @Override
    public RaceConfig.Default getDefaultConfig() {
        return CONFIG;
    }

    @Override
    public Pair<Double, Double> getBaseAuraRange() {
        // The first value is the lower bound and the second the upper bound, the same order as
        // Config's min and max getters.
        return Pair.of(600.0, 1500.0);
    }

    @Override
    public Pair<Double, Double> getBaseMagiculeRange() {
        return Pair.of(40.0, 200.0);
    }

    @Override
    public MutableComponent getName() {
        return Component.literal("Player");
    }

    @Override
    public ResourceLocation getRaceIcon() {
        return ResourceLocation.fromNamespaceAndPath("jeremis_tensura", "icons/races/player");
    }

    @Override
    public MutableComponent getRaceDescription() {
        return Component.literal("A two-block-tall, Level-built race that may pursue seven stages of Transcendence or enter the Constellation/Demon King lineage after the matching awakening.");
    }

    @Override
    public List<ManasRace> getNextEvolutions(ManasRaceInstance instance, LivingEntity entity) {
        // A null entity gets no evolutions, because the gamerule can only be read through an
        // entity's level.
        if (entity == null
                || !entity.level().getGameRules().getBoolean(ModGameRules.PLAYER_RACE_ENABLED)) {
            return List.of();
        }
        return List.of(ModRaces.FIRST_STAGE_TRANSCENDENT.get(), ModRaces.CONSTELLATION.get(), ModRaces.DEMON_KING.get());
    }

    @Override
    public ManasRace getDefaultEvolution(ManasRaceInstance instance, LivingEntity entity) {
        // Demon King is checked before Constellation, so a player with both awakenings defaults to
        // Demon King; any entity that is not a server player always gets the first Transcendence
        // stage.
        if (entity instanceof ServerPlayer player) {
            if (CosmicAwakeningManager.isDemonKing(player)) return ModRaces.DEMON_KING.get();
            if (CosmicAwakeningManager.isConstellation(player)) return ModRaces.CONSTELLATION.get();
        }
        return ModRaces.FIRST_STAGE_TRANSCENDENT.get();
    }

    /** The Player race is the root of its lines — nothing to evolve back into. */
    @Override
    public List<ManasRace> getPreviousEvolutions(ManasRaceInstance instance, LivingEntity entity) {
        return List.of();
    }

    /**
     * Rolls the player's personal starting stats once, resets the max Aura/Magicule
     * to the rolled bases when freshly rolled, then applies and refreshes the race's
     * attribute modifiers.
     */
    @Override
    public void onRaceSet(ManasRaceInstance instance, LivingEntity entity) {
        // The parent hook runs before the gamerule check, so it still runs when the race is about
        // to be rejected.
        super.onRaceSet(instance, entity);
        if (entity instanceof ServerPlayer player) {
            if (!player.level().getGameRules().getBoolean(ModGameRules.PLAYER_RACE_ENABLED)) {
                rejectDisabledRace(player);
                return;
            }
            boolean newlyRolled = PlayerRaceStats.ensureStartingStats(player);
            if (newlyRolled) {
                // Only a fresh roll overwrites the max energy stores.
                EnergyHelper.setMaxMagicule(player, PlayerRaceStats.baseMp(player));
                EnergyHelper.setMaxAura(player, PlayerRaceStats.baseAp(player));
            }
            // Modifiers are applied before the stat refresh, so tick works on the newly applied
            // values.
            PlayerRaceStats.apply(player);
            PlayerRaceStats.tick(player);
            // Healing comes after apply so it fills the new max health, and only a fresh roll
            // heals; setting the race again leaves health as it is.
            if (newlyRolled) player.setHealth(player.getMaxHealth());
        }
    }

    @Override
    public boolean canTick(ManasRaceInstance instance, LivingEntity entity) {
        // Only server players tick, so onTick never runs for other entities.
        return entity instanceof ServerPlayer;
    }

    /** Updates sprinting every tick and refreshes the race stats once per second. */
    @Override
    public void onTick(ManasRaceInstance instance, LivingEntity entity) {
        if (entity instanceof ServerPlayer player) {
            if (!player.level().getGameRules().getBoolean(ModGameRules.PLAYER_RACE_ENABLED)) {
                rejectDisabledRace(player);
                return;
            }
            PlayerRaceStats.updateSprint(player);
            // With a 20-tick period, tickCount 40 refreshes stats and tickCount 41 does not, while
            // sprint updates on both.
            if (player.tickCount % 20 == 0) {
                PlayerRaceStats.tick(player);
            }
        }
    }

    /**
     * Modifiers are cleared on every call, but the persistent flag lets only one swap task be
     * queued at a time; the flag is dropped in finally, so if the race is still Player afterwards
     * the next tick queues another try.
     */
    private static void rejectDisabledRace(ServerPlayer player) {
        PlayerRaceStats.clearModifiers(player);
        if (player.getServer() == null
                || player.getPersistentData().getBoolean("JeremisPlayerRaceDisableSwap")) return;
        player.getPersistentData().putBoolean("JeremisPlayerRaceDisableSwap", true);
        // The swap runs later as a task on the server thread instead of inside this race hook.
        player.getServer().execute(() -> {
            try {
                // tensura:human is tried first; otherwise the first registry id whose path is
                // "human" wins, in the registry's iteration order.
                ManasRace human = RaceAPI.getRaceRegistry().get(ResourceLocation.fromNamespaceAndPath("tensura", "human"));
                if (human == null) {
                    for (ResourceLocation id : RaceAPI.getRaceRegistry().getIds()) {
                        if (id != null && "human".equals(id.getPath())) {
                            human = RaceAPI.getRaceRegistry().get(id);
                            if (human != null) break;
                        }
                    }
                }
                // If no human race is found, the race stays as it is and no message is sent, and
                // the cleared flag lets a later tick try again.
                if (human != null) {
                    RaceAPI.getRaceFrom(player).setRace(human, false,
                            Component.literal("Player Race is disabled by the server gamerule."));
                    RaceAPI.getRaceFrom(player).markDirty();
                    player.sendSystemMessage(Component.literal("Player Race is disabled on this server."));
                }
            } catch (Throwable ignored) {
                // The race modifiers were already cleared above; the swap is best effort.
            } finally {
                player.getPersistentData().remove("JeremisPlayerRaceDisableSwap");
            }
        });
    }

    // ------------------------------------------------------------------ //
    //  Config (Aura/Magicule values mirror the range getters above)
    // ------------------------------------------------------------------ //

    private static final class Config extends RaceConfig.Default {
        @Override public double getMinAura() { return 600.0; }
        @Override public double getMaxAura() { return 1500.0; }
        @Override public double getMinMagicule() { return 40.0; }
        @Override public double getMaxMagicule() { return 200.0; }

        @Override public double getSize() { return 0.0; }

        @Override public double getMaxHealth() { return 22.5; }
        @Override public double getMaxSpiritualHealth() { return 75.0; }
        @Override public double getAttack() { return 1.0; }
        @Override public double getAttackSpeed() { return 4.0; }
        @Override public double getKnockbackResistance() { return 0.0; }
        @Override public double getMovementSpeed() { return 0.10; }
        @Override public double getSwimSpeed() { return 0.0; }
    }
}
