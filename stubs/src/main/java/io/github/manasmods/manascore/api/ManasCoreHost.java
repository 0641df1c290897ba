// Stand-in for ManasCore's and Tensura's own event handlers, written for Jeremi's Tensura's calls; not the real library.
package io.github.manasmods.manascore.api;

import io.github.manasmods.manascore.attribute.api.ManasCoreAttributes;
import io.github.manasmods.manascore.network.api.util.Changeable;
import io.github.manasmods.manascore.race.impl.RaceStorage;
import io.github.manasmods.manascore.skill.impl.SkillStorage;
import io.github.manasmods.tensura.data.TensuraTags;
import io.github.manasmods.tensura.event.TensuraEntityEvents;
import io.github.manasmods.tensura.entity.magic.barrier.WaterJailEntity;
import io.github.manasmods.tensura.registry.attribute.TensuraAttributes;
import io.github.manasmods.tensura.registry.effect.TensuraMobEffects;
import io.github.manasmods.tensura.registry.entity.HumanEntityTypes;
import io.github.manasmods.tensura.registry.entity.MonsterEntityTypes;
import io.github.manasmods.tensura.registry.item.TensuraConsumableItems;
import io.github.manasmods.tensura.registry.item.TensuraMobDropItems;
import io.github.manasmods.tensura.registry.item.TensuraToolItems;
import io.github.manasmods.tensura.storage.TensuraStorages;
import io.github.manasmods.tensura.storage.ep.IExistence;

import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.LivingEntity;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;
import net.neoforged.neoforge.event.tick.EntityTickEvent;

/** Registers Tensura's attributes, effects, items and entity types, and subscribes the skill, race and energy storages and Tensura's spiritual damage to the host's entity tick, damage and death events. */
public final class ManasCoreHost {
    private static boolean initialized;

    private ManasCoreHost() {
    }

    public static synchronized void init() {
        if (initialized) return;
        initialized = true;
        TensuraAttributes.init();
        ManasCoreAttributes.init();
        TensuraMobEffects.init();
        TensuraMobDropItems.init();
        TensuraToolItems.init();
        TensuraConsumableItems.init();
        MonsterEntityTypes.init();
        HumanEntityTypes.init();
        WaterJailEntity.init();
        NeoForge.EVENT_BUS.addListener(EventPriority.NORMAL, false, EntityTickEvent.Post.class, ManasCoreHost::onTick);
        NeoForge.EVENT_BUS.addListener(EventPriority.HIGH, false, LivingIncomingDamageEvent.class, ManasCoreHost::onDamage);
        NeoForge.EVENT_BUS.addListener(EventPriority.HIGH, false, LivingIncomingDamageEvent.class, ManasCoreHost::onSpiritualHurt);
        NeoForge.EVENT_BUS.addListener(EventPriority.LOWEST, false, LivingIncomingDamageEvent.class, ManasCoreHost::onTakenDamage);
        NeoForge.EVENT_BUS.addListener(EventPriority.HIGH, false, LivingDeathEvent.class, ManasCoreHost::onDeath);
        NeoForge.EVENT_BUS.addListener(EventPriority.LOWEST, false, LivingDeathEvent.class, event -> TensuraStorages.onKill(event.getEntity(), event.getSource()));
    }

    private static void onTick(EntityTickEvent.Post event) {
        if (!(event.getEntity() instanceof LivingEntity entity) || entity.level().isClientSide() || !entity.isAlive()) return;
        SkillStorage.existing(entity).ifPresent(SkillStorage::tick);
        RaceStorage.existing(entity).ifPresent(RaceStorage::tick);
        TensuraStorages.tick(entity);
    }

    private static void onDamage(LivingIncomingDamageEvent event) {
        LivingEntity entity = event.getEntity();
        Changeable<Float> amount = Changeable.of(event.getAmount());
        if (!SkillStorage.onIncomingDamage(entity, event.getSource(), amount)
                || !RaceStorage.onHurt(entity, event.getSource(), amount)) {
            event.setCanceled(true);
            return;
        }
        event.setAmount(amount.isEmpty() ? 0.0F : Math.max(0.0F, amount.get()));
    }

    private static void onTakenDamage(LivingIncomingDamageEvent event) {
        Changeable<Float> amount = Changeable.of(event.getAmount());
        if (!SkillStorage.onTakenDamage(event.getEntity(), event.getSource(), amount)) event.setCanceled(true);
        else event.setAmount(amount.isEmpty() ? 0.0F : Math.max(0.0F, amount.get()));
    }

    /** A spiritual hit posts SPIRITUAL_HURT_EVENT (an interrupted one stops the hit), then takes its amount from spiritual health. */
    private static void onSpiritualHurt(LivingIncomingDamageEvent event) {
        DamageSource source = event.getSource();
        if (!source.is(TensuraTags.DamageTypes.IS_SPIRITUAL)) return;
        LivingEntity entity = event.getEntity();
        Changeable<Float> resistance = Changeable.of(0.0F);
        Changeable<Float> amount = Changeable.of(event.getAmount());
        if (!TensuraEntityEvents.SPIRITUAL_HURT_EVENT.post(listener -> listener.hurt(entity, source.getEntity(), event.getAmount(),
                resistance, amount, Changeable.of(source)))) {
            event.setCanceled(true);
            return;
        }
        IExistence existence = TensuraStorages.getExistenceFrom(entity);
        existence.setSpiritualHealth(Math.max(0.0, existence.getSpiritualHealth() - amount.get() * (1.0F - resistance.get())));
        existence.markDirty();
    }

    private static void onDeath(LivingDeathEvent event) {
        if (!SkillStorage.onDeath(event.getEntity(), event.getSource())) event.setCanceled(true);
    }
}
