// Stand-in for ManasCore's RaceAPI, written for Jeremi's Tensura's calls; not the real library.
package io.github.manasmods.manascore.race.api;

import io.github.manasmods.manascore.api.ManasCoreHost;
import io.github.manasmods.manascore.api.ManasRegistry;
import io.github.manasmods.manascore.race.impl.RaceStorage;
import io.github.manasmods.tensura.registry.race.TensuraRaces;

import net.minecraft.ChatFormatting;
import net.minecraft.core.Registry;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;

/** The race registry, each entity's race, and the host's entry point for Tensura's set-race command. */
public final class RaceAPI {
    private static final ResourceKey<Registry<ManasRace>> KEY =
            ResourceKey.createRegistryKey(ResourceLocation.fromNamespaceAndPath("manascore", "races"));
    private static final ManasRegistry<ManasRace> REGISTRY = new ManasRegistry<>(KEY);

    static {
        ManasCoreHost.init();
        TensuraRaces.init();
    }

    private RaceAPI() {
    }

    public static ResourceKey<Registry<ManasRace>> getRaceRegistryKey() {
        return KEY;
    }

    public static ManasRegistry<ManasRace> getRaceRegistry() {
        return REGISTRY;
    }

    public static RaceStorage getRaceFrom(LivingEntity entity) {
        return RaceStorage.of(entity);
    }

    /** As Tensura's race command: set the race with this id. */
    public static boolean hostSetRace(ServerPlayer player, ResourceLocation id) {
        ManasRace race = REGISTRY.get(id);
        if (race == null) {
            player.sendSystemMessage(Component.literal("Unknown race: " + id).withStyle(ChatFormatting.RED));
            return false;
        }
        if (!getRaceFrom(player).setRace(race, false, Component.literal("Command"))) {
            player.sendSystemMessage(Component.literal("Could not set race " + race.getName().getString() + ".").withStyle(ChatFormatting.RED));
            return false;
        }
        player.sendSystemMessage(Component.literal("Race set to " + race.getName().getString() + ".").withStyle(ChatFormatting.GREEN));
        return true;
    }
}
