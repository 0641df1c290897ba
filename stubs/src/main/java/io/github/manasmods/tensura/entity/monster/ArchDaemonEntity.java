// Stand-in for Tensura's ArchDaemonEntity, written for Jeremi's Tensura's calls; not the real library.
package io.github.manasmods.tensura.entity.monster;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

public class ArchDaemonEntity extends TensuraMonsterEntity {
    public ArchDaemonEntity(EntityType<? extends ArchDaemonEntity> type, Level level) {
        super(type, level);
    }
}
