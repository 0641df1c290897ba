// Stand-in for Tensura's TensuraEntityEvents, written for Jeremi's Tensura's calls; not the real library.
package io.github.manasmods.tensura.event;

import dev.architectury.event.EventResult;
import io.github.manasmods.manascore.api.ManasEvent;
import io.github.manasmods.manascore.network.api.util.Changeable;

import net.minecraft.resources.ResourceKey;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

public final class TensuraEntityEvents {
    public static final ManasEvent<Awakening> AWAKENING_EVENT = new ManasEvent<>();
    public static final ManasEvent<AttributeBaseChange> ATTRIBUTE_BASE_CHANGE_EVENT = new ManasEvent<>();
    public static final ManasEvent<SpiritualHurt> SPIRITUAL_HURT_EVENT = new ManasEvent<>();
    public static final ManasEvent<ForceMovement> FORCE_MOVEMENT_EVENT = new ManasEvent<>();
    public static final ManasEvent<InstantTransmission> INSTANT_TRANSMISSION_EVENT = new ManasEvent<>();
    public static final ManasEvent<DimensionTravel> DIMENSION_TRAVEL_EVENT = new ManasEvent<>();

    private TensuraEntityEvents() {
    }

    @FunctionalInterface
    public interface Awakening {
        EventResult awaken(LivingEntity entity, Changeable<Boolean> hero);
    }

    @FunctionalInterface
    public interface AttributeBaseChange {
        EventResult change(LivingEntity entity, AttributeInstance attribute, double oldValue, double newValue);
    }

    @FunctionalInterface
    public interface SpiritualHurt {
        EventResult hurt(LivingEntity entity, Entity attacker, float baseAmount, Changeable<Float> magicResistance,
                         Changeable<Float> amount, Changeable<DamageSource> resistanceBypassed);
    }

    @FunctionalInterface
    public interface ForceMovement {
        EventResult move(Entity target, Entity forcer, boolean resistible, Changeable<Vec3> movement);
    }

    @FunctionalInterface
    public interface InstantTransmission {
        EventResult teleport(Entity teleporter, Entity attacker, Changeable<Vec3> exit, boolean teleportDirectly);
    }

    @FunctionalInterface
    public interface DimensionTravel {
        EventResult travel(Entity teleporter, Entity attacker, ResourceKey<Level> dimension);
    }
}
