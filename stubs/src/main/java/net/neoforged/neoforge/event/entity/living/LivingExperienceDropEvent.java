// Stand-in for NeoForge's LivingExperienceDropEvent, written for Jeremi's Tensura's calls; not the real library.
package net.neoforged.neoforge.event.entity.living;

import net.minecraft.world.entity.LivingEntity;
import net.neoforged.bus.api.ICancellableEvent;

/** Posted before a dying entity drops experience; a cancelled event drops none. */
public class LivingExperienceDropEvent extends LivingEvent implements ICancellableEvent {
    /**
     * Fixed here; NeoForge lets listeners change it.
     */
    private final int droppedExperience;

    public LivingExperienceDropEvent(LivingEntity entity, int droppedExperience) {
        super(entity);
        this.droppedExperience = droppedExperience;
    }

    public int getDroppedExperience() {
        return droppedExperience;
    }
}
