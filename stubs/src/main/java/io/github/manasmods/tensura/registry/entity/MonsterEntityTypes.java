// Stand-in for Tensura's MonsterEntityTypes, written for Jeremi's Tensura's calls; not the real library.
package io.github.manasmods.tensura.registry.entity;

import io.github.manasmods.tensura.entity.monster.ArchDaemonEntity;
import io.github.manasmods.tensura.entity.monster.GreaterDaemonEntity;
import io.github.manasmods.tensura.entity.monster.LesserDaemonEntity;
import io.github.manasmods.tensura.entity.monster.TensuraMonsterEntity;

import java.util.function.Supplier;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.entity.ai.attributes.DefaultAttributes;
import net.minecraft.world.entity.monster.Monster;

/** Tensura's monster types, registered in the entity type registry with monster attributes. */
public final class MonsterEntityTypes {
    public static final Supplier<EntityType<LesserDaemonEntity>> LESSER_DAEMON = register("lesser_daemon", LesserDaemonEntity::new, 0.6F, 1.9F);
    public static final Supplier<EntityType<GreaterDaemonEntity>> GREATER_DAEMON = register("greater_daemon", GreaterDaemonEntity::new, 0.8F, 2.4F);
    public static final Supplier<EntityType<ArchDaemonEntity>> ARCH_DAEMON = register("arch_daemon", ArchDaemonEntity::new, 0.9F, 2.8F);
    public static final Supplier<EntityType<TensuraMonsterEntity>> ARMY_WASP = register("army_wasp", TensuraMonsterEntity::new, 1.0F, 1.0F);
    public static final Supplier<EntityType<TensuraMonsterEntity>> ARMORSAURUS = register("armorsaurus", TensuraMonsterEntity::new, 2.0F, 2.0F);
    public static final Supplier<EntityType<TensuraMonsterEntity>> TEMPEST_SERPENT = register("tempest_serpent", TensuraMonsterEntity::new, 2.0F, 1.5F);
    public static final Supplier<EntityType<TensuraMonsterEntity>> DIREWOLF = register("direwolf", TensuraMonsterEntity::new, 1.2F, 1.4F);
    public static final Supplier<EntityType<TensuraMonsterEntity>> AKASH = register("akash", TensuraMonsterEntity::new, 0.8F, 2.2F);
    public static final Supplier<EntityType<TensuraMonsterEntity>> IFRIT = register("ifrit", TensuraMonsterEntity::new, 0.8F, 2.2F);
    public static final Supplier<EntityType<TensuraMonsterEntity>> SYLPHIDE = register("sylphide", TensuraMonsterEntity::new, 0.8F, 2.2F);
    public static final Supplier<EntityType<TensuraMonsterEntity>> UNDINE = register("undine", TensuraMonsterEntity::new, 0.8F, 2.2F);
    public static final Supplier<EntityType<TensuraMonsterEntity>> WAR_GNOME = register("war_gnome", TensuraMonsterEntity::new, 1.2F, 2.6F);
    public static final Supplier<EntityType<TensuraMonsterEntity>> ELEMENTAL_COLOSSUS = register("elemental_colossus", TensuraMonsterEntity::new, 2.5F, 5.0F);
    public static final Supplier<EntityType<TensuraMonsterEntity>> ORC_LORD = register("orc_lord", TensuraMonsterEntity::new, 1.4F, 3.0F);
    public static final Supplier<EntityType<TensuraMonsterEntity>> ORC_DISASTER = register("orc_disaster", TensuraMonsterEntity::new, 1.6F, 3.4F);
    public static final Supplier<EntityType<TensuraMonsterEntity>> CHARYBDIS = register("charybdis", TensuraMonsterEntity::new, 6.0F, 4.0F);
    public static final Supplier<EntityType<TensuraMonsterEntity>> HELL_MOTH = register("hell_moth", TensuraMonsterEntity::new, 1.2F, 1.0F);
    public static final Supplier<EntityType<TensuraMonsterEntity>> PHANTASPORE = register("phantaspore", TensuraMonsterEntity::new, 0.8F, 1.2F);
    public static final Supplier<EntityType<TensuraMonsterEntity>> BEAST_GNOME = register("beast_gnome", TensuraMonsterEntity::new, 1.0F, 1.6F);
    public static final Supplier<EntityType<TensuraMonsterEntity>> EVIL_CENTIPEDE = register("evil_centipede", TensuraMonsterEntity::new, 1.6F, 0.8F);

    private MonsterEntityTypes() {
    }

    public static void init() {
    }

    static <T extends Monster> Supplier<EntityType<T>> register(String path, EntityType.EntityFactory<T> factory, float width, float height) {
        EntityType<T> type = Registry.register(BuiltInRegistries.ENTITY_TYPE, ResourceLocation.fromNamespaceAndPath("tensura", path),
                EntityType.Builder.of(factory, MobCategory.MONSTER).sized(width, height).build("tensura:" + path));
        DefaultAttributes.put(type, Monster.createMonsterAttributes().build());
        return () -> type;
    }
}
