// Stand-in for Tensura's IExistence, written for Jeremi's Tensura's calls; not the real library.
package io.github.manasmods.tensura.storage.ep;

import io.github.manasmods.tensura.storage.Alignment;

import java.util.UUID;

import net.minecraft.world.entity.MobSpawnType;

/** An entity's existence: EP, current Magicules, Aura and spiritual health, awakening flags and alignment. */
public interface IExistence {
    double getEP();

    void setEP(double ep);

    double getGainedEP();

    void setGainedEP(double gained);

    double getMagicule();

    void setMagicule(double magicule);

    double getAura();

    void setAura(double aura);

    double getSpiritualHealth();

    void setSpiritualHealth(double health);

    boolean isSkippingEPDrop();

    void setSkippingEPDrop(boolean skipping);

    MobSpawnType getSpawnType();

    void setSpawnType(MobSpawnType type);

    boolean isTrueHero();

    void setTrueHero(boolean value);

    boolean isTrueDemonLord();

    void setTrueDemonLord(boolean value);

    boolean isHeroEgg();

    void setHeroEgg(boolean value);

    boolean isDemonLordSeed();

    void setDemonLordSeed(boolean value);

    int getHumanKill();

    void setHumanKill(int kills);

    Alignment getAlignment();

    void setAlignment(Alignment alignment);

    Alignment getOriginalAlignment();

    void setOriginalAlignment(Alignment alignment);

    boolean isSpiritualForm();

    void setSpiritualForm(boolean value);

    UUID getPermanentOwner();

    void setPermanentOwner(UUID owner);

    String getName();

    void setName(String name);

    void markDirty();
}
