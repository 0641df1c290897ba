/*
 * Declares eight entity types in a deferred register under the jeremis_tensura namespace; each
 * builder lambda receives the entry's full id and passes its string form to build. Five use the
 * CREATURE or MONSTER categories and three use MISC. All three MISC types are fire immune, and the
 * tentacle and aura field are also noSave, so they are not written to disk with the chunk. init
 * attaches the register to the mod bus and adds an attribute listener, which runs after
 * registration and supplies attribute sets for the five creature and monster types only.
 */
package com.jz.jeremistensura.registry;

import com.jz.jeremistensura.avatar.AvatarEntity;
import com.jz.jeremistensura.incarnation.NpcIncarnationEntity;
import com.jz.jeremistensura.npc.ConstellationManifestationEntity;
import com.jz.jeremistensura.returner.DemonLordEntity;
import com.jz.jeremistensura.skill.AbyssalTentacleEntity;
import com.jz.jeremistensura.skill.CosmicAuraField;
import com.jz.jeremistensura.starstream.NpcDokkaebiEntity;

import io.github.manasmods.tensura.entity.human.CloneEntity;
import io.github.manasmods.tensura.entity.magic.barrier.BarrierEntity;

import net.minecraft.core.registries.Registries;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.entity.animal.IronGolem;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.event.entity.EntityAttributeCreationEvent;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

/** Registration for the entities the mod adds. Actual behaviour lives in the entity classes. */
public final class ModEntities {
    /**
     * Not instantiable; the class only exposes static holders and init.
     */
    private ModEntities() {
    }

    /**
     * Declared ahead of the holders because static initializers run top to bottom and each holder
     * calls ENTITIES.register; a null register at that point would throw during class loading.
     */
    private static final DeferredRegister<EntityType<?>> ENTITIES =
            DeferredRegister.create(Registries.ENTITY_TYPE, "jeremis_tensura");

    /**
     * See {@link com.jz.jeremistensura.npc.ConstellationManifestationEntity}.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<ConstellationManifestationEntity>>
            CONSTELLATION_MANIFESTATION =
            ENTITIES.register("constellation_manifestation",
                    registryName -> EntityType.Builder.of(ConstellationManifestationEntity::new, MobCategory.CREATURE)
                            .sized(0.6F, 1.95F)
                            .eyeHeight(1.74F)
                            .clientTrackingRange(12)
                            .updateInterval(2)
                            .build(registryName.toString()));

    /** See {@link com.jz.jeremistensura.incarnation.NpcIncarnationEntity}. */
    public static final DeferredHolder<EntityType<?>, EntityType<NpcIncarnationEntity>> NPC_INCARNATION =
            ENTITIES.register("npc_incarnation",
                    registryName -> EntityType.Builder.of(NpcIncarnationEntity::new, MobCategory.CREATURE)
                            .sized(0.6F, 1.95F).eyeHeight(1.74F).clientTrackingRange(12).updateInterval(2)
                            .build(registryName.toString()));

    /** See {@link com.jz.jeremistensura.starstream.NpcDokkaebiEntity}. */
    public static final DeferredHolder<EntityType<?>, EntityType<NpcDokkaebiEntity>> NPC_DOKKAEBI =
            ENTITIES.register("npc_dokkaebi",
                    registryName -> EntityType.Builder.of(NpcDokkaebiEntity::new, MobCategory.CREATURE)
                            .sized(0.85F, 1.25F).eyeHeight(0.95F).clientTrackingRange(16).updateInterval(1)
                            .fireImmune()
                            .build(registryName.toString()));

    /**
     * The Demon Lord; see {@link com.jz.jeremistensura.returner.DemonLordEntity}.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<DemonLordEntity>> DEMON_LORD =
            ENTITIES.register("demon_lord",
                    registryName -> EntityType.Builder.of(DemonLordEntity::new, MobCategory.MONSTER)
                            .sized(1.25F, 4.0F).eyeHeight(3.6F).clientTrackingRange(16).updateInterval(2)
                            .fireImmune()
                            .build(registryName.toString()));

    /**
     * See {@link com.jz.jeremistensura.avatar.AvatarEntity}.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<AvatarEntity>> AVATAR =
            ENTITIES.register("avatar",
                    registryName -> EntityType.Builder.of(AvatarEntity::new, MobCategory.CREATURE)
                            .sized(0.6F, 1.8F).eyeHeight(1.62F).clientTrackingRange(12).updateInterval(2)
                            .build(registryName.toString()));

    /**
     * Tensura's {@code BarrierEntity} reused under this mod's own entity type.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<BarrierEntity>> INSIDE_BARRIER =
            ENTITIES.register("inside_barrier",
                    registryName -> EntityType.Builder.of(BarrierEntity::new, MobCategory.MISC)
                            .sized(0.25F, 0.25F)
                            .clientTrackingRange(192).updateInterval(1).fireImmune()
                            .build(registryName.toString()));

    /**
     * See {@link com.jz.jeremistensura.skill.AbyssalTentacleEntity}.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<AbyssalTentacleEntity>> ABYSSAL_TENTACLE =
            ENTITIES.register("abyssal_tentacle",
                    registryName -> EntityType.Builder.of(AbyssalTentacleEntity::new, MobCategory.MISC)
                            .sized(1.0F, 4.0F).clientTrackingRange(12).updateInterval(1).noSave().fireImmune()
                            .build(registryName.toString()));

    /**
     * See {@link com.jz.jeremistensura.skill.CosmicAuraField}.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<CosmicAuraField>> COSMIC_AURA_FIELD =
            ENTITIES.register("cosmic_aura_field",
                    registryName -> EntityType.Builder.of(CosmicAuraField::new, MobCategory.MISC)
                            .sized(0.25F, 0.25F).clientTrackingRange(96).updateInterval(1).noSave().fireImmune()
                            .build(registryName.toString()));

    /**
     * Called with the mod event bus during setup. It wires two separate steps, type registration
     * and attribute creation, and both run later when the bus fires their events.
     */
    public static void init(IEventBus modEventBus) {
        // Queues the eight builders; they run only when the entity-type registry event fires.
        ENTITIES.register(modEventBus);
        // Attached to the mod bus because EntityAttributeCreationEvent is posted there. It fires
        // after entity types are registered, so the get() calls inside the listener resolve.
        modEventBus.addListener(ModEntities::registerAttributes);
    }

    /**
     * Lists only the five CREATURE and MONSTER holders; INSIDE_BARRIER, ABYSSAL_TENTACLE and
     * COSMIC_AURA_FIELD receive no attribute set from this method.
     */
    private static void registerAttributes(EntityAttributeCreationEvent event) {
        // Reuse IronGolem attributes as a baseline.
        event.put(CONSTELLATION_MANIFESTATION.get(), IronGolem.createAttributes().build());
        // NPC_INCARNATION, NPC_DOKKAEBI and DEMON_LORD take their stats from a static
        // createAttributes() on their own classes, so changing those values means editing that
        // class, not this registry.
        event.put(NPC_INCARNATION.get(), NpcIncarnationEntity.createAttributes().build());
        event.put(NPC_DOKKAEBI.get(), NpcDokkaebiEntity.createAttributes().build());
        event.put(DEMON_LORD.get(), DemonLordEntity.createAttributes().build());
        // AVATAR borrows Tensura's CloneEntity attribute builder through setAttributes(), so its
        // stats follow that library's clone values rather than anything defined in this mod.
        event.put(AVATAR.get(), CloneEntity.setAttributes().build());
    }
}
