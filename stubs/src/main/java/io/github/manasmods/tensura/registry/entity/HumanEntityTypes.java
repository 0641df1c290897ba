// Stand-in for Tensura's human entity types, written for Jeremi's Tensura's calls; not the real library.
package io.github.manasmods.tensura.registry.entity;

import io.github.manasmods.tensura.entity.monster.TensuraMonsterEntity;

import java.util.List;

/** Tensura's named humans that the mod's scenarios spawn by id (Hinata, Luminous, the otherworlders), as plain fighters. */
public final class HumanEntityTypes {
    private HumanEntityTypes() {
    }

    public static void init() {
        for (String path : List.of("hinata_sakaguchi", "luminous_valentine", "luminous", "kirara_mizutani", "kyoya_tachibana",
                "mai_furuki", "mark_lauren", "shinji_tanimura", "shin_ryusei", "shogo_taguchi")) {
            MonsterEntityTypes.register(path, TensuraMonsterEntity::new, 0.6F, 1.8F);
        }
    }
}
