// Stand-in for Minecraft's LightningBolt, written for Jeremi's Tensura's calls; not the real library.
package net.minecraft.world.entity;

import net.minecraft.world.level.Level;

/** A lightning bolt: lives a few ticks and is then discarded; it strikes nothing here. */
public class LightningBolt extends Entity {
    private boolean visualOnly;

    public LightningBolt(EntityType<? extends LightningBolt> type, Level level) {
        super(type, level);
    }

    public void setVisualOnly(boolean visualOnly) {
        this.visualOnly = visualOnly;
    }

    public boolean isVisualOnly() {
        return this.visualOnly;
    }

    @Override
    public void tick() {
        super.tick();
        if (this.tickCount >= 3) this.discard();
    }
}
