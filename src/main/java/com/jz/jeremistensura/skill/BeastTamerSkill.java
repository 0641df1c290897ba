/*
 * Implements a Tensura skill with four press modes: taming, soul fusion, beast storage and a
 * sensitivity toggle, all acting only on the server for a ServerPlayer. Ownership is the owner's
 * UUID stored under OWNER in a beast's persistent data; ownedBy reads it and every mode and tick
 * routine depends on it. Sensitivity state and the fused beast's UUID live in the skill instance
 * tag, while stored beasts, the fusion bonus EP and a sensitivity mirror live in the player's
 * persistent data. The per-tick pass calms nearby beasts, charges MP for sensitivity and amplifies
 * owned beasts' EP growth by growthMultiplier. Subclasses vary growthMultiplier and storageLimit
 * through the protected constructor.
 */
package com.jz.jeremistensura.skill;

import com.jz.jeremistensura.npc.ManifestationManager;
import com.jz.jeremistensura.starstream.NpcDokkaebiEntity;

import io.github.manasmods.manascore.network.api.util.Changeable;
import io.github.manasmods.manascore.race.api.RaceAPI;
import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.tensura.ability.skill.Skill;
import io.github.manasmods.tensura.race.human.HumanRace;
import io.github.manasmods.tensura.storage.TensuraStorages;
import io.github.manasmods.tensura.storage.ep.IExistence;
import io.github.manasmods.tensura.util.EnergyHelper;

import java.util.Locale;

import net.minecraft.ChatFormatting;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.animal.Animal;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.entity.npc.AbstractVillager;
import net.minecraft.world.entity.player.Player;

public class BeastTamerSkill extends Skill {
    /**
     * Mode indices 0 to 3 are shared by onPressed, getModeId and nextMode, which wraps modulo 4.
     */
    public static final int MODE_TAME = 0;
    public static final int MODE_FUSION = 1;
    public static final int MODE_STORAGE = 2;
    public static final int MODE_SENSITIVITY = 3;

    /**
     * Key in a beast's persistent data holding its owner's UUID; OWNER_TAG exposes the same string
     * publicly.
     */
    protected static final String OWNER = "JeremisBeastOwner";
    public static final String OWNER_TAG = OWNER;
    /**
     * List of player UUID strings on a beast, limiting each player to a single taming attempt per
     * beast.
     */
    protected static final String ATTEMPTS = "JeremisBeastTameAttempts";
    protected static final String STORED = "JeremisBeastStorage";
    /**
     * Used as a key both in the skill instance tag, where the toggle lives, and in the player's
     * persistent data, where onTick mirrors it.
     */
    protected static final String SENSITIVITY = "JeremisBeastSensitivity";
    protected static final String FUSED = "JeremisFusedBeast";

    /**
     * Only the part of growthMultiplier above 1 is added to EP gains, and a value of 3 or more
     * also doubles owned beasts' max health once. storageLimit caps the stored list.
     */
    protected final double growthMultiplier;
    protected final int storageLimit;

    /**
     * Default: unique skill, 1.5 growth multiplier, 6 storage slots.
     */
    public BeastTamerSkill() {
        this(SkillType.UNIQUE, 1.5, 6);
    }

    protected BeastTamerSkill(SkillType type, double growthMultiplier, int storageLimit) {
        super(type);
        this.growthMultiplier = growthMultiplier;
        this.storageLimit = storageLimit;
    }

    @Override
    public ResourceLocation getSkillIcon() {
        return ResourceLocation.fromNamespaceAndPath("jeremis_tensura", "textures/skill/unique/beast_tamer.png");
    }

    @Override
    public double getDefaultAcquiringMagiculeCost() {
        return 500000.0D;
    }

    @Override
    public int getMaxMastery() {
        return 1000;
    }

    @Override
    public int getModes(ManasSkillInstance instance) {
        return 4;
    }

    @Override
    public boolean canBeToggled(ManasSkillInstance instance, LivingEntity entity) {
        return false;
    }

    @Override
    public int nextMode(LivingEntity entity, ManasSkillInstance instance, int currentMode, boolean reverse) {
        // floorMod makes reverse from mode 0 wrap to 3 instead of −1.
        return Math.floorMod(currentMode + (reverse ? -1 : 1), 4);
    }

    @Override
    public String getModeId(ManasSkillInstance instance, int mode) {
        return switch (mode) {
            case MODE_TAME -> "beast_tamer.taming";
            case MODE_FUSION -> "beast_tamer.beast_fusion";
            case MODE_STORAGE -> "beast_tamer.beast_storage";
            case MODE_SENSITIVITY -> "beast_tamer.beast_kings_sensitivity";
            default -> super.getModeId(instance, mode);
        };
    }

    @Override
    public void onPressed(ManasSkillInstance instance, LivingEntity entity, int heldTicks, int mode) {
        if (!(entity instanceof ServerPlayer player) || entity.level().isClientSide()) {
            return;
        }
        switch (mode) {
            case MODE_TAME -> tame(instance, player);
            case MODE_FUSION -> fuse(instance, player);
            case MODE_STORAGE -> storage(instance, player);
            case MODE_SENSITIVITY -> toggleSensitivity(instance, player);
            default -> {
            }
        }
    }

    @Override
    public boolean canTick(ManasSkillInstance instance, LivingEntity entity) {
        return true;
    }

    @Override
    public void onTick(ManasSkillInstance instance, LivingEntity entity) {
        if (!(entity instanceof ServerPlayer player) || entity.level().isClientSide()) {
            return;
        }
        // Both periodic checks key off the player's tickCount, so they fire on fixed multiples of
        // 20 and 40.
        if (player.tickCount % 20 == 0) {
            neutralizeNearby(player);
        }
        if (player.tickCount % 40 == 0 && instance.getOrCreateTag().getBoolean(SENSITIVITY)) {
            // Sensitivity costs 0.5% of max magicules per 40 ticks; a 100000 maximum costs 500. A
            // failed charge switches it off.
            double cost = EnergyHelper.getMaxMagicule(player) * 0.005D;
            if (!NewSkillSupport.consumeMagicules(player, cost)) {
                instance.getOrCreateTag().putBoolean(SENSITIVITY, false);
                instance.markDirty();
                NewSkillSupport.send(player, "Beast King's Sensitivity: OFF (not enough MP)", ChatFormatting.RED);
            }
        }
        // The mirror is rewritten every tick, so it never lags the instance toggle by more than a
        // tick.
        if (instance.getOrCreateTag().getBoolean(SENSITIVITY)) {
            player.getPersistentData().putBoolean(SENSITIVITY, true);
        } else {
            player.getPersistentData().remove(SENSITIVITY);
        }
        // Called every tick, but tickOwnedBeasts itself returns early except on every 20th.
        tickOwnedBeasts(player);
    }

    protected void tame(ManasSkillInstance instance, ServerPlayer player) {
        LivingEntity target = NewSkillSupport.target(player, 12.0D);
        if (!isBeast(target)) {
            NewSkillSupport.send(player, "No eligible wild beast is in sight.", ChatFormatting.RED);
            return;
        }
        CompoundTag data = target.getPersistentData();
        // Beasts owned by someone else are refused. The player's own beasts fall through and are
        // then stopped by the attempt check.
        if (data.hasUUID(OWNER) && !ownedBy(target, player)) {
            NewSkillSupport.send(player, "This beast already serves another master.", ChatFormatting.RED);
            return;
        }
        String key = player.getUUID().toString();
        ListTag attempts = data.getList(ATTEMPTS, Tag.TAG_STRING);
        for (int i = 0; i < attempts.size(); i++) {
            if (key.equals(attempts.getString(i))) {
                NewSkillSupport.send(player, "You already attempted to tame this beast.", ChatFormatting.RED);
                return;
            }
        }
        // The attempt is recorded before the roll, so a failure also uses up the only try.
        attempts.add(StringTag.valueOf(key));
        data.put(ATTEMPTS, attempts);

        double userEp = EnergyHelper.getMaxEP(player);
        // Target EP is floored at 1. Taming is certain when the user's max EP is at least half the
        // target's, else 10%. A user at 400 against a target at 1000 falls short of 500 and gets
        // 10%. nextDouble stays below 1, so a chance of 1.0 never fails.
        double targetEp = Math.max(1.0D, EnergyHelper.getMaxEP(target));
        double chance = userEp >= targetEp * 0.5D ? 1.0D : 0.10D;
        if (player.getRandom().nextDouble() > chance) {
            if (target instanceof Mob mob) {
                mob.setTarget(player);
            }
            NewSkillSupport.send(player, "Taming failed. The beast has become permanently hostile to you.", ChatFormatting.RED);
            return;
        }
        // The EP recorded here is the baseline tickOwnedBeasts compares against;
        // setPersistenceRequired keeps a tamed mob from despawning.
        data.putUUID(OWNER, player.getUUID());
        data.putBoolean("JeremisTamedBeast", true);
        data.putDouble("JeremisLastBeastEP", TensuraStorages.getExistenceFrom(target).getEP());
        if (target instanceof Mob mob) {
            mob.setTarget(null);
            mob.setPersistenceRequired();
        }
        // Giving a custom name also makes isBoss report true for this beast.
        target.setCustomName(Component.literal(player.getName().getString() + "'s " + target.getName().getString()));
        instance.addMasteryPoint(player);
        NewSkillSupport.send(player, "The beast accepted your command.", ChatFormatting.GREEN);
    }

    /**
     * With a fusion active, any press turns it off, whatever is being looked at.
     */
    protected void fuse(ManasSkillInstance instance, ServerPlayer player) {
        CompoundTag tag = instance.getOrCreateTag();
        if (tag.hasUUID(FUSED)) {
            tag.remove(FUSED);
            player.getPersistentData().remove("JeremisBeastFusionBonusEP");
            instance.markDirty();
            NewSkillSupport.send(player, "Beast Fusion: OFF", ChatFormatting.GRAY);
            return;
        }
        LivingEntity target = NewSkillSupport.target(player, 12.0D);
        if (!ownedBy(target, player)) {
            NewSkillSupport.send(player, "Look at one of your active beasts.", ChatFormatting.RED);
            return;
        }
        tag.putUUID(FUSED, target.getUUID());
        // Bonus EP is half the beast's max EP; a 20000 EP beast gives 10000. The effects last
        // 12000 ticks, Strength at amplifier 1 and Resistance at amplifier 0.
        player.getPersistentData().putDouble("JeremisBeastFusionBonusEP", EnergyHelper.getMaxEP(target) * 0.50D);
        instance.markDirty();
        player.addEffect(new MobEffectInstance(MobEffects.DAMAGE_BOOST, 12000, 1));
        player.addEffect(new MobEffectInstance(MobEffects.DAMAGE_RESISTANCE, 12000, 0));
        NewSkillSupport.send(player, "Your soul fused with " + target.getName().getString() + ".", ChatFormatting.LIGHT_PURPLE);
    }

    /**
     * Looking at an owned beast stores it; otherwise the newest stored beast is released, so
     * storage works last in, first out.
     */
    protected void storage(ManasSkillInstance instance, ServerPlayer player) {
        LivingEntity target = NewSkillSupport.target(player, 12.0D);
        ListTag stored = player.getPersistentData().getList(STORED, Tag.TAG_COMPOUND);
        if (ownedBy(target, player)) {
            // The list is full when its size reaches storageLimit; the beast stays in the world.
            if (stored.size() >= storageLimit) {
                NewSkillSupport.send(player, "Beast Storage is full.", ChatFormatting.RED);
                return;
            }
            // Each entry holds the registry key and the full entity NBT. The beast is discarded
            // only after that NBT is written to the player's data.
            CompoundTag entry = new CompoundTag();
            entry.putString("Type", EntityType.getKey(target.getType()).toString());
            CompoundTag entityTag = new CompoundTag();
            target.saveWithoutId(entityTag);
            entry.put("Entity", entityTag);
            stored.add(entry);
            player.getPersistentData().put(STORED, stored);
            target.discard();
            NewSkillSupport.send(player, "Beast stored. " + stored.size() + "/" + storageLimit, ChatFormatting.AQUA);
            return;
        }
        if (stored.isEmpty()) {
            NewSkillSupport.send(player, "No beast is stored.", ChatFormatting.RED);
            return;
        }
        // An entry is removed whenever its type string parses on a server level, even if no entity
        // could be created from it.
        CompoundTag entry = stored.getCompound(stored.size() - 1);
        ResourceLocation id = ResourceLocation.tryParse(entry.getString("Type"));
        if (id != null && player.level() instanceof ServerLevel level) {
            EntityType.byString(id.toString()).ifPresent(type -> {
                Entity created = type.create(level);
                if (created instanceof LivingEntity living) {
                    // Loading before moveTo lets the saved position be replaced by a spot 2 blocks
                    // toward positive X from the player. Ownership is stamped again after the
                    // load.
                    living.load(entry.getCompound("Entity"));
                    living.moveTo(player.getX() + 2.0D, player.getY(), player.getZ(), player.getYRot(), 0.0F);
                    living.getPersistentData().putUUID(OWNER, player.getUUID());
                    if (living instanceof Mob mob) {
                        mob.setTarget(null);
                    }
                    level.addFreshEntity(living);
                }
            });
            stored.remove(stored.size() - 1);
            player.getPersistentData().put(STORED, stored);
            NewSkillSupport.send(player, "Released the newest stored beast.", ChatFormatting.AQUA);
        }
    }

    protected void toggleSensitivity(ManasSkillInstance instance, ServerPlayer player) {
        CompoundTag tag = instance.getOrCreateTag();
        boolean next = !tag.getBoolean(SENSITIVITY);
        tag.putBoolean(SENSITIVITY, next);
        instance.markDirty();
        NewSkillSupport.send(player, "Beast King's Sensitivity: " + (next ? "ON" : "OFF"),
                next ? ChatFormatting.GOLD : ChatFormatting.GRAY);
    }

    protected void neutralizeNearby(ServerPlayer player) {
        // Scans a box grown by 32 blocks for beasts targeting this player. Owned beasts always
        // drop the target; others drop it unless flagged under "JeremisProvokedBy" plus this
        // player's UUID.
        for (Mob mob : player.level().getEntitiesOfClass(Mob.class, player.getBoundingBox().inflate(32.0D),
                m -> isBeast(m))) {
            if (mob.getTarget() == player && (ownedBy(mob, player)
                    || !mob.getPersistentData().getBoolean("JeremisProvokedBy" + player.getUUID()))) {
                mob.setTarget(null);
            }
        }
    }

    protected void tickOwnedBeasts(ServerPlayer player) {
        if (player.tickCount % 20 != 0) {
            return;
        }
        // Box grown by 64 blocks, holding only beasts owned by this player.
        for (LivingEntity beast : player.level().getEntitiesOfClass(LivingEntity.class, player.getBoundingBox().inflate(64.0D),
                e -> ownedBy(e, player))) {
            CompoundTag data = beast.getPersistentData();
            double current = TensuraStorages.getExistenceFrom(beast).getEP();
            double previous = data.getDouble("JeremisLastBeastEP");
            // Only gains since the last sample are amplified; a missing baseline of 0 just seeds
            // it, and a drop just lowers it. With multiplier 1.5, previous 1000 and current 1200,
            // the bonus is 100, EP becomes 1300 and that becomes the new baseline.
            if (previous > 0.0D && current > previous) {
                double bonus = (current - previous) * Math.max(0.0D, growthMultiplier - 1.0D);
                IExistence existence = TensuraStorages.getExistenceFrom(beast);
                existence.setEP(current + bonus);
                existence.markDirty();
                current += bonus;
            }
            data.putDouble("JeremisLastBeastEP", current);
            // The flag limits doubling to once per beast. The health fraction is kept, so 15 of 20
            // becomes 30 of 40, and health is never set below 1.
            if (growthMultiplier >= 3.0D && !data.getBoolean("JeremisFloodHealthDoubled")) {
                AttributeInstance maxHealth = beast.getAttribute(Attributes.MAX_HEALTH);
                if (maxHealth != null) {
                    double ratio = beast.getHealth() / Math.max(1.0D, beast.getMaxHealth());
                    maxHealth.setBaseValue(maxHealth.getBaseValue() * 2.0D);
                    beast.setHealth((float) Math.max(1.0D, beast.getMaxHealth() * ratio));
                    data.putBoolean("JeremisFloodHealthDoubled", true);
                }
            }
            // Owned beasts never keep their owner as a target.
            if (beast instanceof Mob mob && mob.getTarget() == player) {
                mob.setTarget(null);
            }
        }
    }

    @Override
    public boolean onTakenDamage(ManasSkillInstance instance, LivingEntity entity,
                                 DamageSource source, Changeable<Float> amount) {
        // With sensitivity on, damage is halved, or cut by a quarter when the source's message id
        // contains "magic", "indirect" or "fireball". So 10 physical becomes 5 and 10 magic
        // becomes 7.5. It always returns true.
        if (!instance.getOrCreateTag().getBoolean(SENSITIVITY)) {
            return true;
        }
        String kind = source.getMsgId().toLowerCase(Locale.ROOT);
        boolean magical = kind.contains("magic") || kind.contains("indirect") || kind.contains("fireball");
        amount.set(amount.get() * (magical ? 0.75F : 0.5F));
        return true;
    }

    public static boolean hasMillionEpBeast(ServerPlayer player) {
        // Checks owned beasts within a box grown by 128 blocks for a max EP of at least 1,000,000.
        for (LivingEntity beast : player.level().getEntitiesOfClass(LivingEntity.class, player.getBoundingBox().inflate(128.0D),
                e -> ownedBy(e, player))) {
            if (EnergyHelper.getMaxEP(beast) >= 1_000_000.0D) {
                return true;
            }
        }
        return false;
    }

    public static boolean isBeast(LivingEntity entity) {
        // Players, villagers, NpcDokkaebiEntity and manifestations are never beasts.
        if (entity == null || entity instanceof Player || entity instanceof AbstractVillager
                || entity instanceof NpcDokkaebiEntity || ManifestationManager.isManifestation(entity)) {
            return false;
        }
        // A race lookup that throws is ignored and the entity stays eligible; only a race that
        // resolves to HumanRace excludes it.
        try {
            if (RaceAPI.getRaceFrom(entity).getRace()
                    .map(race -> race.getRace() instanceof HumanRace).orElse(false)) {
                return false;
            }
        } catch (RuntimeException ignored) {
            // Non-race entities are still valid beasts.
        }
        if (isInsect(entity)) {
            return false;
        }
        // Registry paths containing any of these fragments are excluded by substring match.
        String path = EntityType.getKey(entity.getType()).getPath();
        if (path.contains("constellation") || path.contains("theatre") || path.contains("demon_lord")
                || path.contains("kyrgios")) {
            return false;
        }
        // Any Mob passes this test, so living entities that are not Mobs are rejected.
        return entity instanceof Animal || entity instanceof Monster || entity instanceof Mob;
    }

    private static boolean isInsect(LivingEntity entity) {
        // Substring match on the lowercased registry path, so a path such as "cave_spider" counts
        // as an insect.
        String path = EntityType.getKey(entity.getType()).getPath().toLowerCase(Locale.ROOT);
        return path.contains("spider") || path.contains("silverfish") || path.contains("endermite")
                || path.contains("bee") || path.contains("wasp") || path.contains("hornet")
                || path.contains("ant") || path.contains("beetle") || path.contains("butterfly")
                || path.contains("moth") || path.contains("mosquito") || path.contains("fly")
                || path.contains("insect") || path.contains("arthropod");
    }

    public static boolean ownedBy(LivingEntity entity, Player player) {
        // Safe for a null entity, but player must be non-null; an entity with no owner UUID
        // returns false.
        return entity != null && entity.getPersistentData().hasUUID(OWNER)
                && entity.getPersistentData().getUUID(OWNER).equals(player.getUUID());
    }

    protected static boolean isBoss(LivingEntity entity) {
        // Any one of these counts: max health of at least 200, a "Boss" flag in persistent data,
        // or a custom name.
        return entity.getMaxHealth() >= 200.0F || entity.getPersistentData().getBoolean("Boss")
                || entity.hasCustomName();
    }
}
