/*
 * A Tensura race with two variants, Constellation and Demon King, that evolves from the Player
 * race and has no further evolutions. Its single evolution requirement is all-or-nothing: it
 * depends on a game rule and on a check in CosmicAwakeningManager for the variant. For server
 * players, setting the race and then every 20 ticks hands stat work to PlayerRaceStats and
 * TranscendenceManager. Aura and magicule ranges are fixed by one config shared by both variants.
 */
package com.jz.jeremistensura.race;

import com.jz.jeremistensura.registry.ModGameRules;
import com.jz.jeremistensura.registry.ModRaces;
import com.jz.jeremistensura.starstream.CosmicAwakeningManager;
import com.mojang.datafixers.util.Pair;

import io.github.manasmods.manascore.race.api.ManasRace;
import io.github.manasmods.manascore.race.api.ManasRaceInstance;
import io.github.manasmods.tensura.config.race.RaceConfig;
import io.github.manasmods.tensura.race.template.DefaultRace;
import io.github.manasmods.tensura.race.template.EvolutionRequirement;
import io.github.manasmods.tensura.util.EnergyHelper;

import java.util.List;
import java.util.Map;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;

public final class CosmicPlayerRace extends DefaultRace {
    /**
     * The kind picks the display name, icon colour, icon path, requirement text and which
     * awakening check applies.
     */
    public enum Kind { CONSTELLATION, DEMON_KING }

    /**
     * A single static Config is shared by every instance of both kinds, so both variants get
     * identical stat values.
     */
    private static final RaceConfig.Default CONFIG = new Config();
    private final Kind kind;

    public CosmicPlayerRace(Kind kind) {
        super(ManasRace.Difficulty.INTERMEDIATE);
        this.kind = kind;
    }

    public Kind kind() { return kind; }
    @Override public RaceConfig.Default getDefaultConfig() { return CONFIG; }
    /**
     * These bounds repeat Config's min and max aura and magicule, so changing one without the
     * other makes them disagree.
     */
    @Override public Pair<Double, Double> getBaseAuraRange() { return Pair.of(600D, 1500D); }
    @Override public Pair<Double, Double> getBaseMagiculeRange() { return Pair.of(40D, 200D); }
    @Override public MutableComponent getName() { return Component.literal(kind == Kind.CONSTELLATION ? "Constellation" : "Demon King").withStyle(kind == Kind.CONSTELLATION ? ChatFormatting.AQUA : ChatFormatting.DARK_RED); }
    @Override public ResourceLocation getRaceIcon() { return ResourceLocation.fromNamespaceAndPath("jeremis_tensura", kind == Kind.CONSTELLATION ? "icons/races/constellation" : "icons/races/demon_king"); }
    @Override public MutableComponent getRaceDescription() { return Component.literal("An awakened Player-race lineage that retains every allocated Level and earns another Level per 50,000 EP beyond 5,000,000."); }

    /**
     * An empty list makes this the end of the evolution line.
     */
    @Override
    public List<ManasRace> getNextEvolutions(ManasRaceInstance instance, LivingEntity entity) { return List.of(); }

    @Override
    public List<ManasRace> getPreviousEvolutions(ManasRaceInstance instance, LivingEntity entity) {
        return List.of(ModRaces.PLAYER.get());
    }

    @Override
    public Map<EvolutionRequirement, Float> getEvolutionRequirements(ManasRaceInstance instance, LivingEntity entity) {
        // ready is false for any entity that is not a server player or when the awakening rule is
        // off. The value is captured when the map is built, so it reports the state at that call.
        boolean ready = entity instanceof ServerPlayer sp && sp.level().getGameRules().getBoolean(ModGameRules.AWAKENINGS_ENABLED)
                && (kind == Kind.CONSTELLATION ? CosmicAwakeningManager.isConstellation(sp) : CosmicAwakeningManager.isDemonKing(sp));
        String condition = kind == Kind.CONSTELLATION ? "Become a Constellation" : "Become a Demon King";
        // There is only one requirement, weighted 100.
        return Map.of(new AlignmentRequirement(condition, ready), 100F);
    }

    private static final class AlignmentRequirement extends EvolutionRequirement {
        private final Component component;
        private final boolean ready;

        private AlignmentRequirement(String condition, boolean ready) {
            this.component = Component.literal(condition);
            this.ready = ready;
        }

        @Override
        public float getProgress(ManasRaceInstance instance, LivingEntity entity) { return ready ? 1F : 0F; }

        @Override
        public Component getRequirementComponent(ManasRaceInstance instance, LivingEntity entity) { return component; }
    }

    @Override
    public void onRaceSet(ManasRaceInstance instance, LivingEntity entity) {
        super.onRaceSet(instance, entity);
        // Non-players, and worlds with the player-race rule off, get only the default behaviour
        // from super.
        if (!(entity instanceof ServerPlayer player) || !player.level().getGameRules().getBoolean(ModGameRules.PLAYER_RACE_ENABLED)) return;
        // ensureStartingStats reports whether starting stats were rolled just now. Only in that
        // case are max magicule and aura set to the base values, so stats that already existed do
        // not have their pools reset here.
        boolean newlyRolled = PlayerRaceStats.ensureStartingStats(player);
        if (newlyRolled) {
            EnergyHelper.setMaxMagicule(player, PlayerRaceStats.baseMp(player));
            EnergyHelper.setMaxAura(player, PlayerRaceStats.baseAp(player));
        }
        // Apply and an immediate tick run here so the player does not wait for the next 20-tick
        // cycle in onTick.
        PlayerRaceStats.apply(player);
        PlayerRaceStats.tick(player);
        TranscendenceManager.tick(player);
        // Healing comes after the stat updates, so getMaxHealth already reflects the new maximum.
        if (newlyRolled) player.setHealth(player.getMaxHealth());
    }

    @Override
    public boolean canTick(ManasRaceInstance instance, LivingEntity entity) { return entity instanceof ServerPlayer; }

    @Override
    public void onTick(ManasRaceInstance instance, LivingEntity entity) {
        if (entity instanceof ServerPlayer player) {
            PlayerRaceStats.updateSprint(player);
            // Sprint updates every tick, while the stat and transcendence ticks run once per 20.
            // For example, tickCount 40 runs them and 41 does not.
            if (player.tickCount % 20 == 0) { PlayerRaceStats.tick(player); TranscendenceManager.tick(player); }
        }
    }

    /**
     * The aura and magicule bounds must match getBaseAuraRange and getBaseMagiculeRange above.
     */
    private static final class Config extends RaceConfig.Default {
        @Override public double getMinAura() { return 600D; }
        @Override public double getMaxAura() { return 1500D; }
        @Override public double getMinMagicule() { return 40D; }
        @Override public double getMaxMagicule() { return 200D; }
        @Override public double getSize() { return 0D; }
        @Override public double getMaxHealth() { return 22.5D; }
        @Override public double getMaxSpiritualHealth() { return 75D; }
        @Override public double getAttack() { return 1D; }
        @Override public double getAttackSpeed() { return 4D; }
        @Override public double getKnockbackResistance() { return 0D; }
        @Override public double getMovementSpeed() { return 0.1D; }
        @Override public double getSwimSpeed() { return 0D; }
    }
}
