// Stand-in for Tensura's TensuraStorages, written for Jeremi's Tensura's calls; not the real library.
package io.github.manasmods.tensura.storage;

import io.github.manasmods.manascore.api.EntityStorage;
import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.manascore.skill.api.SkillAPI;
import io.github.manasmods.tensura.ability.magic.Element;
import io.github.manasmods.tensura.registry.attribute.TensuraAttributes;
import io.github.manasmods.tensura.storage.ability.AbilitySlot;
import io.github.manasmods.tensura.storage.ability.IAbility;
import io.github.manasmods.tensura.storage.ep.IExistence;
import io.github.manasmods.tensura.storage.unique.ITrulyUnique;
import io.github.manasmods.tensura.util.EnergyHelper;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.Holder;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.saveddata.SavedData;

/** Tensura's per-entity stores (existence, player data, spirits, ability presets) and the server's truly-unique owners. */
public final class TensuraStorages {
    private static final Map<UUID, Existence> EXISTENCES = new HashMap<>();
    private static final Map<UUID, PlayerData> PLAYER_DATA = new HashMap<>();
    private static final Map<UUID, Spirits> SPIRITS = new HashMap<>();
    private static final double REGENERATION_PER_SECOND = 0.01;

    private TensuraStorages() {
    }

    public static IExistence getExistenceFrom(LivingEntity entity) {
        return Existence.get(entity);
    }

    public static PlayerData getPlayerDataFrom(Player player) {
        return PlayerData.get(player);
    }

    public static Spirits getSpiritFrom(LivingEntity entity) {
        return Spirits.get(entity);
    }

    /** The stand-in has one preset: every learned skill, in learning order. */
    public static IAbility getAbilityFrom(Player player) {
        return new IAbility() {
            @Override
            public int getActivePreset() {
                return 0;
            }

            @Override
            public List<AbilitySlot> getAbilitySlots(int preset) {
                return SkillAPI.getSkillsFrom(player).getLearnedSkills().stream()
                        .map(ManasSkillInstance::getSkill).map(AbilitySlot::new).toList();
            }
        };
    }

    public static ITrulyUnique getUniqueStorageFrom(Level level) {
        if (!(level instanceof ServerLevel serverLevel)) return null;
        return serverLevel.getServer().overworld().getDataStorage()
                .computeIfAbsent(new SavedData.Factory<>(TrulyUnique::new, TrulyUnique::load), "tensura_truly_unique");
    }

    /** Once a second: Magicules, Aura and spiritual health regenerate by a share of their maximum. */
    public static void tick(LivingEntity entity) {
        if (entity.tickCount % 20 != 0 || !EXISTENCES.containsKey(entity.getUUID())) return;
        IExistence existence = getExistenceFrom(entity);
        double magicule = Math.min(EnergyHelper.getMaxMagicule(entity), existence.getMagicule()
                + EnergyHelper.getMaxMagicule(entity) * REGENERATION_PER_SECOND * value(entity, TensuraAttributes.MAGICULE_REGENERATION_MULTIPLIER));
        double aura = Math.min(EnergyHelper.getMaxAura(entity), existence.getAura()
                + EnergyHelper.getMaxAura(entity) * REGENERATION_PER_SECOND * value(entity, TensuraAttributes.AURA_REGENERATION_MULTIPLIER));
        double maxShp = value(entity, TensuraAttributes.MAX_SPIRITUAL_HEALTH);
        double shp = Math.min(maxShp, existence.getSpiritualHealth() + maxShp * REGENERATION_PER_SECOND * value(entity, TensuraAttributes.SPIRITUAL_HEALTH_REGENERATION));
        if (magicule > existence.getMagicule() || aura > existence.getAura() || shp > existence.getSpiritualHealth()) {
            existence.setMagicule(Math.max(magicule, existence.getMagicule()));
            existence.setAura(Math.max(aura, existence.getAura()));
            existence.setSpiritualHealth(Math.max(shp, existence.getSpiritualHealth()));
            existence.markDirty();
        }
    }

    /** A kill: the killer gains EP from the victim and counts human kills. */
    public static void onKill(LivingEntity victim, DamageSource source) {
        if (!(source.getEntity() instanceof LivingEntity killer) || killer == victim) return;
        IExistence killerExistence = getExistenceFrom(killer);
        if (victim instanceof Player) killerExistence.setHumanKill(killerExistence.getHumanKill() + 1);
        if (!getExistenceFrom(victim).isSkippingEPDrop()) {
            double gain = EnergyHelper.getEPGain(victim, killer);
            if (gain > 0) EnergyHelper.increaseMaxEP(killer, gain);
        }
        killerExistence.markDirty();
    }

    private static double value(LivingEntity entity, Holder<Attribute> attribute) {
        AttributeInstance instance = entity.getAttribute(attribute);
        return instance == null ? 0.0 : instance.getValue();
    }

    /** The stored existence of one living entity. */
    private static final class Existence extends EntityStorage<LivingEntity> implements IExistence {
        private double ep;
        private double gainedEP;
        private double magicule;
        private double aura;
        private double spiritualHealth;
        private boolean skippingEPDrop;
        private MobSpawnType spawnType;
        private boolean trueHero;
        private boolean trueDemonLord;
        private boolean heroEgg;
        private boolean demonLordSeed;
        private int humanKill;
        private Alignment alignment = Alignment.DEFAULT;
        private Alignment originalAlignment = Alignment.DEFAULT;
        private boolean spiritualForm;
        private UUID permanentOwner;
        private String name;

        private static Existence get(LivingEntity entity) {
            return of(EXISTENCES, entity, Existence::new);
        }

        @Override
        protected String key() {
            return "TensuraExistence";
        }

        @Override
        protected void init() {
            magicule = EnergyHelper.getMaxMagicule(owner);
            aura = EnergyHelper.getMaxAura(owner);
            ep = magicule + aura;
            spiritualHealth = value(owner, TensuraAttributes.MAX_SPIRITUAL_HEALTH);
        }

        @Override
        protected void load(CompoundTag tag) {
            ep = tag.getDouble("EP");
            gainedEP = tag.getDouble("GainedEP");
            magicule = tag.getDouble("Magicule");
            aura = tag.getDouble("Aura");
            spiritualHealth = tag.getDouble("SpiritualHealth");
            skippingEPDrop = tag.getBoolean("SkippingEPDrop");
            spawnType = tag.contains("SpawnType") ? MobSpawnType.valueOf(tag.getString("SpawnType")) : null;
            trueHero = tag.getBoolean("TrueHero");
            trueDemonLord = tag.getBoolean("TrueDemonLord");
            heroEgg = tag.getBoolean("HeroEgg");
            demonLordSeed = tag.getBoolean("DemonLordSeed");
            humanKill = tag.getInt("HumanKill");
            alignment = Alignment.valueOf(tag.contains("Alignment") ? tag.getString("Alignment") : "DEFAULT");
            originalAlignment = Alignment.valueOf(tag.contains("OriginalAlignment") ? tag.getString("OriginalAlignment") : "DEFAULT");
            spiritualForm = tag.getBoolean("SpiritualForm");
            permanentOwner = tag.hasUUID("PermanentOwner") ? tag.getUUID("PermanentOwner") : null;
            name = tag.contains("Name") ? tag.getString("Name") : null;
        }

        @Override
        protected void save(CompoundTag tag) {
            tag.putDouble("EP", ep);
            tag.putDouble("GainedEP", gainedEP);
            tag.putDouble("Magicule", magicule);
            tag.putDouble("Aura", aura);
            tag.putDouble("SpiritualHealth", spiritualHealth);
            tag.putBoolean("SkippingEPDrop", skippingEPDrop);
            if (spawnType != null) tag.putString("SpawnType", spawnType.name());
            tag.putBoolean("TrueHero", trueHero);
            tag.putBoolean("TrueDemonLord", trueDemonLord);
            tag.putBoolean("HeroEgg", heroEgg);
            tag.putBoolean("DemonLordSeed", demonLordSeed);
            tag.putInt("HumanKill", humanKill);
            tag.putString("Alignment", alignment.name());
            tag.putString("OriginalAlignment", originalAlignment.name());
            tag.putBoolean("SpiritualForm", spiritualForm);
            if (permanentOwner != null) tag.putUUID("PermanentOwner", permanentOwner);
            if (name != null) tag.putString("Name", name);
        }

        @Override public double getEP() { return ep; }
        @Override public void setEP(double ep) { this.ep = ep; }
        @Override public double getGainedEP() { return gainedEP; }
        @Override public void setGainedEP(double gained) { this.gainedEP = gained; }
        @Override public double getMagicule() { return magicule; }
        @Override public void setMagicule(double magicule) { this.magicule = magicule; }
        @Override public double getAura() { return aura; }
        @Override public void setAura(double aura) { this.aura = aura; }
        @Override public double getSpiritualHealth() { return spiritualHealth; }
        @Override public void setSpiritualHealth(double health) { this.spiritualHealth = health; }
        @Override public boolean isSkippingEPDrop() { return skippingEPDrop; }
        @Override public void setSkippingEPDrop(boolean skipping) { this.skippingEPDrop = skipping; }
        @Override public MobSpawnType getSpawnType() { return spawnType; }
        @Override public void setSpawnType(MobSpawnType type) { this.spawnType = type; }
        @Override public boolean isTrueHero() { return trueHero; }
        @Override public void setTrueHero(boolean value) { this.trueHero = value; }
        @Override public boolean isTrueDemonLord() { return trueDemonLord; }
        @Override public void setTrueDemonLord(boolean value) { this.trueDemonLord = value; }
        @Override public boolean isHeroEgg() { return heroEgg; }
        @Override public void setHeroEgg(boolean value) { this.heroEgg = value; }
        @Override public boolean isDemonLordSeed() { return demonLordSeed; }
        @Override public void setDemonLordSeed(boolean value) { this.demonLordSeed = value; }
        @Override public int getHumanKill() { return humanKill; }
        @Override public void setHumanKill(int kills) { this.humanKill = kills; }
        @Override public Alignment getAlignment() { return alignment; }
        @Override public void setAlignment(Alignment alignment) { this.alignment = alignment; }
        @Override public Alignment getOriginalAlignment() { return originalAlignment; }
        @Override public void setOriginalAlignment(Alignment alignment) { this.originalAlignment = alignment; }
        @Override public boolean isSpiritualForm() { return spiritualForm; }
        @Override public void setSpiritualForm(boolean value) { this.spiritualForm = value; }
        @Override public UUID getPermanentOwner() { return permanentOwner; }
        @Override public void setPermanentOwner(UUID owner) { this.permanentOwner = owner; }
        @Override public String getName() { return name; }
        @Override public void setName(String name) { this.name = name; }
    }

    /** Tensura's player data: how many times the player reset their character. */
    public static final class PlayerData extends EntityStorage<Player> {
        private int resetCounter;

        private static PlayerData get(Player player) {
            return of(PLAYER_DATA, player, PlayerData::new);
        }

        @Override
        protected String key() {
            return "TensuraPlayerData";
        }

        @Override
        protected void load(CompoundTag tag) {
            resetCounter = tag.getInt("ResetCounter");
        }

        @Override
        protected void save(CompoundTag tag) {
            tag.putInt("ResetCounter", resetCounter);
        }

        public int getResetCounter() {
            return resetCounter;
        }

        public void setResetCounter(int resetCounter) {
            this.resetCounter = resetCounter;
            markDirty();
        }
    }

    /** The spirit level an entity holds for each element. */
    public static final class Spirits extends EntityStorage<LivingEntity> {
        private final Map<Element, Integer> levels = new HashMap<>();

        private static Spirits get(LivingEntity entity) {
            return of(SPIRITS, entity, Spirits::new);
        }

        @Override
        protected String key() {
            return "TensuraSpirits";
        }

        @Override
        protected void load(CompoundTag tag) {
            for (Element element : Element.values()) levels.put(element, tag.getInt(element.name()));
        }

        @Override
        protected void save(CompoundTag tag) {
            levels.forEach((element, level) -> tag.putInt(element.name(), level));
        }

        public int getSpiritLevelId(Element element) {
            return levels.getOrDefault(element, 0);
        }

        public void setSpiritLevel(Element element, int level) {
            levels.put(element, level);
            markDirty();
        }
    }

    /** Owners of truly unique skills, saved with the overworld. */
    private static final class TrulyUnique extends SavedData implements ITrulyUnique {
        private final Map<ResourceLocation, UUID> owners = new HashMap<>();

        private static TrulyUnique load(CompoundTag tag, HolderLookup.Provider registries) {
            TrulyUnique data = new TrulyUnique();
            for (String key : tag.getAllKeys()) {
                ResourceLocation id = ResourceLocation.tryParse(key);
                if (id != null) data.owners.put(id, tag.getUUID(key));
            }
            return data;
        }

        @Override
        public CompoundTag save(CompoundTag tag, HolderLookup.Provider registries) {
            owners.forEach((id, owner) -> tag.putUUID(id.toString(), owner));
            return tag;
        }

        @Override
        public boolean hasSkill(ResourceLocation skill) {
            return owners.containsKey(skill);
        }

        @Override
        public UUID getOwner(ResourceLocation skill) {
            return owners.get(skill);
        }

        @Override
        public void addSkill(ResourceLocation skill, UUID owner) {
            owners.put(skill, owner);
            setDirty();
        }

        @Override
        public void removeSkill(ResourceLocation skill) {
            owners.remove(skill);
            setDirty();
        }
    }
}
