/*
 * Registers the mod's sound events under the jeremis_tensura namespace through a NeoForge deferred
 * register. It covers ability cues, time-stop start and end pairs, boss music, the emperor's
 * effects and songs. Each public holder is created while the class initialises, and init attaches
 * the register to the mod event bus so the entries are created during registration.
 */
package com.jz.jeremistensura.registry;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvent;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

public final class ModSounds {
    private ModSounds() {
    }

    /**
     * Declared before the holder fields on purpose: static initialisers run in textual order, so
     * the register calls below would hit a null SOUNDS if this field moved after them.
     */
    private static final DeferredRegister<SoundEvent> SOUNDS =
            DeferredRegister.create(Registries.SOUND_EVENT, "jeremis_tensura");

    /**
     * Each holder's name becomes the path of the sound's resource location, so "adaptation_spin"
     * resolves to jeremis_tensura:adaptation_spin. Holders can only be resolved after the registry
     * has been populated.
     */
    public static final DeferredHolder<SoundEvent, SoundEvent> ADAPTATION_SPIN = register("adaptation_spin");
    public static final DeferredHolder<SoundEvent, SoundEvent> HEART_STOPPER_SUCCESS = register("heart_stopper_success");
    public static final DeferredHolder<SoundEvent, SoundEvent> THE_WORLD_TIME_STOP_START = register("the_world_time_stop_start");
    public static final DeferredHolder<SoundEvent, SoundEvent> THE_WORLD_TIME_STOP_END = register("the_world_time_stop_end");
    public static final DeferredHolder<SoundEvent, SoundEvent> CHRONOS_TIME_STOP_START = register("chronos_time_stop_start");
    public static final DeferredHolder<SoundEvent, SoundEvent> CHRONOS_TIME_STOP_END = register("chronos_time_stop_end");
    public static final DeferredHolder<SoundEvent, SoundEvent> THE_WORLD_OVER_HEAVEN_TIME_STOP_START = register("the_world_over_heaven_time_stop_start");
    public static final DeferredHolder<SoundEvent, SoundEvent> THE_WORLD_OVER_HEAVEN_TIME_STOP_END = register("the_world_over_heaven_time_stop_end");

    /**
     * Dots in these names stay part of the path, giving ids such as
     * jeremis_tensura:boss_music.scribe_of_heaven. Grouping is by prefix only, not by folder.
     */
    public static final DeferredHolder<SoundEvent, SoundEvent> FATHER_OF_THE_RICH_NIGHT_BOSS_MUSIC =
            register("boss_music.father_of_the_rich_night");
    public static final DeferredHolder<SoundEvent, SoundEvent> SCRIBE_OF_HEAVEN_BOSS_MUSIC =
            register("boss_music.scribe_of_heaven");
    public static final DeferredHolder<SoundEvent, SoundEvent> LIGHTNING_THRONE_BOSS_MUSIC =
            register("boss_music.lightning_throne");
    public static final DeferredHolder<SoundEvent, SoundEvent> MOST_ANCIENT_LIBERATOR_BOSS_MUSIC =
            register("boss_music.most_ancient_liberator");
    public static final DeferredHolder<SoundEvent, SoundEvent> WITCH_WHO_CONSUMED_HALF_THE_WORLD_BOSS_MUSIC =
            register("boss_music.witch_who_consumed_half_the_world");
    public static final DeferredHolder<SoundEvent, SoundEvent> SECRETIVE_PLOTTER_BOSS_MUSIC =
            register("boss_music.secretive_plotter");
    public static final DeferredHolder<SoundEvent, SoundEvent> EMPEROR_OF_HEROES_BOSS_MUSIC =
            register("boss_music.emperor_of_heroes");
    public static final DeferredHolder<SoundEvent, SoundEvent> EMPEROR_ARRIVAL =
            register("emperor.arrival");
    public static final DeferredHolder<SoundEvent, SoundEvent> EMPEROR_LIGHT_IMPACT_1 =
            register("emperor.light_impact_1");
    public static final DeferredHolder<SoundEvent, SoundEvent> EMPEROR_LIGHT_IMPACT_2 =
            register("emperor.light_impact_2");
    public static final DeferredHolder<SoundEvent, SoundEvent> EMPEROR_LIGHT_IMPACT_3 =
            register("emperor.light_impact_3");
    public static final DeferredHolder<SoundEvent, SoundEvent> EMPEROR_OVERDRIVE_ACTIVE =
            register("emperor.overdrive_active");
    public static final DeferredHolder<SoundEvent, SoundEvent> EMPEROR_OVERDRIVE_TOGGLE_1 =
            register("emperor.overdrive_toggle_1");
    public static final DeferredHolder<SoundEvent, SoundEvent> EMPEROR_OVERDRIVE_TOGGLE_2 =
            register("emperor.overdrive_toggle_2");
    public static final DeferredHolder<SoundEvent, SoundEvent> EMPEROR_OVERDRIVE_TOGGLE_3 =
            register("emperor.overdrive_toggle_3");

    public static final DeferredHolder<SoundEvent, SoundEvent> HAKARI_SONG =
            register("hakari_song");
    public static final DeferredHolder<SoundEvent, SoundEvent> TSSOT_SONG =
            register("tssot_song");
    public static final DeferredHolder<SoundEvent, SoundEvent> FINAL_CORRIDOR_SONG =
            register("final_corridor_song");

    /**
     * The supplier is stored and only run when the registry fires. createVariableRangeEvent makes
     * the audible range scale with the volume a sound is played at, rather than a fixed distance.
     * The name is reused for both the register key and the event id, so the two always match.
     */
    private static DeferredHolder<SoundEvent, SoundEvent> register(String name) {
        return SOUNDS.register(name, () -> SoundEvent.createVariableRangeEvent(
                ResourceLocation.fromNamespaceAndPath("jeremis_tensura", name)
        ));
    }

    /**
     * Must be called during mod construction with the mod event bus; calling it also forces class
     * initialisation, so every holder above is already queued by the time it attaches.
     */
    public static void init(IEventBus eventBus) {
        SOUNDS.register(eventBus);
    }
}
