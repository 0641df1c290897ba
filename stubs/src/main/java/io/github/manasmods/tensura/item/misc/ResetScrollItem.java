// Stand-in for Tensura's ResetScrollItem, written for Jeremi's Tensura's calls; not the real library.
package io.github.manasmods.tensura.item.misc;

import io.github.manasmods.manascore.config.ConfigRegistry;
import io.github.manasmods.manascore.race.api.ManasRace;
import io.github.manasmods.manascore.race.api.ManasRaceInstance;
import io.github.manasmods.manascore.race.api.RaceAPI;
import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.manascore.skill.api.SkillAPI;
import io.github.manasmods.tensura.config.ReincarnationConfig;
import io.github.manasmods.tensura.menu.ReincarnationMenu;
import io.github.manasmods.tensura.storage.TensuraStorages;

import java.util.List;

import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

/**
 * A reset scroll, used up on use. Character: every skill forgotten, the first starting race set with reset and the reset
 * counter raised. Race: the first reincarnation race set with reset, counted when the old race was final (no evolution
 * left) and the race counter is on. Skill: every skill forgotten. The race is the config's first, as no choice screen is drawn.
 */
public class ResetScrollItem extends Item {
    public enum Type { CHARACTER, RACE, SKILL }

    private static final Component REASON = Component.literal("Reset Scroll");
    private final Type type;

    public ResetScrollItem(Type type, Properties properties) {
        super(properties);
        this.type = type;
    }

    @Override
    public InteractionResultHolder<ItemStack> use(Level level, Player player, InteractionHand hand) {
        ItemStack stack = player.getItemInHand(hand);
        if (!(player instanceof ServerPlayer serverPlayer)) return InteractionResultHolder.pass(stack);
        ReincarnationConfig.Races races = ConfigRegistry.getConfig(ReincarnationConfig.class).races;
        switch (type) {
            case CHARACTER -> resetEverything(serverPlayer);
            case RACE -> {
                boolean counted = ReincarnationMenu.PLAYER_CONFIG.ResetScroll.raceCounter && isFullReset(serverPlayer);
                setRace(serverPlayer, races.reincarnationRaces);
                if (counted) raiseCounter(serverPlayer);
            }
            case SKILL -> forgetSkills(serverPlayer);
        }
        if (!player.isCreative()) stack.shrink(1);
        return InteractionResultHolder.consume(stack);
    }

    public static void resetEverything(ServerPlayer player) {
        forgetSkills(player);
        raiseCounter(player);
        setRace(player, ConfigRegistry.getConfig(ReincarnationConfig.class).races.startingRaces);
    }

    public static boolean isFullReset(ServerPlayer player) {
        ManasRaceInstance race = RaceAPI.getRaceFrom(player).getRace().orElse(null);
        return race != null && race.getRace().getNextEvolutions(race, player).isEmpty();
    }

    private static void forgetSkills(ServerPlayer player) {
        for (ManasSkillInstance instance : List.copyOf(SkillAPI.getSkillsFrom(player).getLearnedSkills())) {
            SkillAPI.getSkillsFrom(player).forgetSkill(instance.getSkillId(), REASON);
        }
    }

    private static void raiseCounter(ServerPlayer player) {
        TensuraStorages.PlayerData data = TensuraStorages.getPlayerDataFrom(player);
        data.setResetCounter(data.getResetCounter() + 1);
    }

    private static void setRace(ServerPlayer player, List<String> pool) {
        for (String raw : pool) {
            ResourceLocation id = ResourceLocation.tryParse(raw);
            ManasRace race = id == null ? null : RaceAPI.getRaceRegistry().get(id);
            if (race != null) {
                RaceAPI.getRaceFrom(player).setRace(race, true, REASON);
                return;
            }
        }
    }
}
