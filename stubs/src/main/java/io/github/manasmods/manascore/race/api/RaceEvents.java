// Stand-in for ManasCore's RaceEvents, written for Jeremi's Tensura's calls; not the real library.
package io.github.manasmods.manascore.race.api;

import dev.architectury.event.EventResult;
import io.github.manasmods.manascore.api.ManasEvent;
import io.github.manasmods.manascore.network.api.util.Changeable;

import net.minecraft.network.chat.MutableComponent;
import net.minecraft.world.entity.LivingEntity;

/** Race events posted by the stand-in race storage; interruptFalse cancels. */
public final class RaceEvents {
    public static final ManasEvent<SetRace> SET_RACE = new ManasEvent<>();

    private RaceEvents() {
    }

    @FunctionalInterface
    public interface SetRace {
        EventResult set(ManasRaceInstance previous, LivingEntity entity, Changeable<ManasRaceInstance> next, boolean temporary,
                        Changeable<Boolean> reset, Changeable<MutableComponent> reason);
    }
}
