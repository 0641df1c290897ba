/*
 * Decides whether an entity is exempt from plunder. It covers two groups: protected NPCs
 * (incarnations, entities flagged as incarnations, constellation manifestations and managed
 * manifestations) and mobs tied to a scenario, either as a registered boss, as an incarnation with
 * a scenario id, or through persistent-data markers. isAnyPlunderProtected combines both checks.
 */
package com.jz.jeremistensura.util;

import com.jz.jeremistensura.incarnation.NpcIncarnationEntity;
import com.jz.jeremistensura.npc.ConstellationManifestationEntity;
import com.jz.jeremistensura.npc.ManifestationManager;
import com.jz.jeremistensura.scenario.ScenarioManager;
import com.jz.jeremistensura.scenario.WorldScenarioManager;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.entity.Entity;

public final class PlunderProtectionHelper {

    private PlunderProtectionHelper() {
    }

    public static boolean isProtectedNpc(Entity entity) {
        if (entity instanceof NpcIncarnationEntity) {
            return true;
        }
        // The null check guards getPersistentData; the instanceof tests above are already false
        // for null.
        if (entity != null && entity.getPersistentData().getBoolean("JeremisNpcIncarnation")) {
            return true;
        }
        if (entity instanceof ConstellationManifestationEntity) {
            return true;
        }
        return ManifestationManager.isManifestation(entity);
    }

    /**
     * Returns false for null. The data markers are checked in different ways: the boundary-mob key
     * only needs to exist, the green-zone scenario key must hold a UUID, and the two remaining
     * flags must be true.
     */
    public static boolean isScenarioMob(Entity entity) {
        if (entity == null) {
            return false;
        }
        if (ScenarioManager.isScenarioBoss(entity) || WorldScenarioManager.isScenarioBoss(entity)) {
            return true;
        }
        if (entity instanceof NpcIncarnationEntity npc && npc.scenarioId().isPresent()) {
            return true;
        }
        CompoundTag data = entity.getPersistentData();
        return data.contains("JeremisScenarioBoundaryMob")
                || data.hasUUID("JeremisGreenZoneScenario")
                || data.getBoolean("JeremisEmergencyDefense")
                || data.getBoolean("JeremisGreenZoneMonster");
    }

    public static boolean isAnyPlunderProtected(Entity entity) {
        return isProtectedNpc(entity) || isScenarioMob(entity);
    }
}
