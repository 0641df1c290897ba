/*
 * Tracks a Character Comprehension value per target in a compound under the instance tag, keyed by
 * target UUID, plus a separate non-negative Probability value. Comprehension grows from nearby
 * living entities every 200 ticks, from damage exchanges limited through a static map to one per
 * pair per 40 ticks, and from kills through recordKill. A press on a looked-at target shows the
 * Character Wiki when sneaking, limited by a tag timestamp; otherwise it runs Bookmark. Bookmark
 * copies a random eligible skill once comprehension reaches BOOKMARK_CC, and learnCopy then sets
 * the cooldown and adds mastery. The wiki dispatches story events when it reveals information.
 */
package com.jz.jeremistensura.skill;

import com.jz.jeremistensura.config.FeatureConfig;
import com.jz.jeremistensura.npc.ManifestationManager;
import com.jz.jeremistensura.npc.NpcConstellation;
import com.jz.jeremistensura.registry.ModSkills;
import com.jz.jeremistensura.story.StoryEventContext;
import com.jz.jeremistensura.story.StoryEventDispatcher;
import com.jz.jeremistensura.story.StoryEventType;

import io.github.manasmods.manascore.network.api.util.Changeable;
import io.github.manasmods.manascore.skill.api.ManasSkill;
import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.manascore.skill.api.SkillAPI;
import io.github.manasmods.manascore.skill.impl.SkillStorage;
import io.github.manasmods.tensura.ability.skill.Skill;
import io.github.manasmods.tensura.storage.TensuraStorages;
import io.github.manasmods.tensura.storage.ep.IExistence;
import io.github.manasmods.tensura.util.EnergyHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import net.minecraft.ChatFormatting;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;

/**
 * Reader: Character Comprehension (CC) per target, Probability, the Character Wiki (sneak-use) and Bookmark, which
 * copies a skill from the looked-at target once CC is high enough.
 */
public class ReaderSkill extends Skill {
    public static final int MODE_BOOKMARK = 0;
    /**
     * Threshold that bookmark compares against getComprehension before copying an ordinary skill.
     */
    public static final double BOOKMARK_CC = 100.0D;
    protected static final String TAG_CC = "ReaderComprehension";
    protected static final String TAG_PROBABILITY = "ReaderProbability";
    private static final String TAG_WIKI_UNTIL = "ReaderWikiUntil";
    private static final String TAG_KYRGIOS_COPIES = "ReaderKyrgiosCopies";
    /**
     * Maps "ownerUUID|otherUUID" to the last credited game time. It is static, so it is shared by
     * every Reader owner, and onTick prunes it.
     */
    private static final Map<String, Long> EXCHANGES = new HashMap<>();

    public ReaderSkill() {
        this(SkillType.UNIQUE);
    }

    protected ReaderSkill(SkillType type) {
        super(type);
    }

    @Override
    public ResourceLocation getSkillIcon() {
        return ResourceLocation.fromNamespaceAndPath("jeremis_tensura", "textures/skill/unique/reader.png");
    }

    @Override
    public double getDefaultAcquiringMagiculeCost() {
        return 100_000.0D;
    }

    @Override
    public double getMagiculeCost(LivingEntity entity, ManasSkillInstance instance, int mode) {
        return 0.0D;
    }

    @Override
    public int getMaxMastery() {
        return 1_000;
    }

    @Override
    public boolean canBeToggled(ManasSkillInstance instance, LivingEntity entity) {
        return false;
    }

    @Override
    public int getModes(ManasSkillInstance instance) {
        return 1;
    }

    @Override
    public String getModeId(ManasSkillInstance instance, int mode) {
        return "reader.bookmark";
    }

    @Override
    public boolean canTick(ManasSkillInstance instance, LivingEntity entity) {
        return true;
    }

    @Override
    public void onTick(ManasSkillInstance instance, LivingEntity entity) {
        // Runs only on every 200th tick of the owner, on the server.
        if (entity.level().isClientSide() || entity.tickCount % 200 != 0) return;
        long now = entity.level().getGameTime();
        // Drops entries older than 40 ticks, since recordExchange would no longer block those
        // pairs.
        EXCHANGES.values().removeIf(last -> now - last > 40L);
        for (Entity near : entity.level().getEntities(entity, entity.getBoundingBox().inflate(8.0D))) {
            // The inflated box is a cube; the distance check trims it to 8 blocks. Each nearby
            // entity gains 1 per pass, so standing near one mob for 1,200 ticks gives 6.
            if (near instanceof LivingEntity living && living.isAlive() && near.distanceTo(entity) <= 8.0D) {
                addComprehension(instance, living, 1.0D);
            }
        }
    }

    @Override
    public boolean onDamageEntity(ManasSkillInstance instance, LivingEntity user, LivingEntity target,
                                  DamageSource source, Changeable<Float> amount) {
        recordExchange(instance, user, target);
        return true;
    }

    @Override
    public boolean onTakenDamage(ManasSkillInstance instance, LivingEntity entity, DamageSource source,
                                 Changeable<Float> amount) {
        // getEntity is the responsible entity, so a ranged attacker is credited too; self-damage
        // is ignored.
        if (source.getEntity() instanceof LivingEntity attacker && attacker != entity) {
            recordExchange(instance, entity, attacker);
        }
        return true;
    }

    private static void recordExchange(ManasSkillInstance instance, LivingEntity user, LivingEntity other) {
        if (user.level().isClientSide()) return;
        // The owner is always the first UUID, so hitting a foe and being hit by it share one key
        // and one throttle.
        String key = user.getUUID() + "|" + other.getUUID();
        long now = user.level().getGameTime();
        Long last = EXCHANGES.get(key);
        // The timestamp is not refreshed on a blocked exchange; hits at ticks 0, 20 and 40 earn +2
        // at 0 and at 40 only.
        if (last != null && now - last < 40L) return;
        EXCHANGES.put(key, now);
        addComprehension(instance, other, 2.0D);
    }

    @Override
    public void onPressed(ManasSkillInstance instance, LivingEntity entity, int heldTicks, int mode) {
        if (entity.level().isClientSide() || !(entity instanceof ServerPlayer player) || mode != MODE_BOOKMARK) return;
        LivingEntity target = NewSkillSupport.target(player, 16.0D);
        if (target == null) {
            NewSkillSupport.send(player, "Look directly at a living target.", ChatFormatting.GRAY);
        } else if (player.isShiftKeyDown()) {
            characterWiki(instance, player, target);
        } else if (!instance.onCoolDown(MODE_BOOKMARK)) {
            bookmark(instance, player, target);
        }
    }

    protected void characterWiki(ManasSkillInstance instance, ServerPlayer player, LivingEntity target) {
        CompoundTag tag = instance.getOrCreateTag();
        long now = player.level().getGameTime();
        // The 100-tick limit is stored before the appraisal-block check, so a blocked read also
        // uses it up.
        if (now < tag.getLong(TAG_WIKI_UNTIL)) return;
        tag.putLong(TAG_WIKI_UNTIL, now + 100L);
        instance.markDirty();
        if (ReturnByDeathSkill.blocksAppraisal(target)) {
            NewSkillSupport.send(player, "[Character Wiki] The pages about " + target.getName().getString()
                    + " are blank. Something unspeakable hides them.", ChatFormatting.DARK_GRAY);
            return;
        }
        double cc = getComprehension(instance, target);
        IExistence existence = TensuraStorages.getExistenceFrom(target);
        // Comprehension is shown truncated to an integer.
        NewSkillSupport.send(player, "[Character Wiki] " + target.getName().getString() + " (CC " + (int) cc + ")", ChatFormatting.AQUA);
        NewSkillSupport.send(player, String.format("HP %.0f/%.0f  EP %.0f  MP %.0f  Aura %.0f", target.getHealth(),
                target.getMaxHealth(), EnergyHelper.getMaxEP(target), existence.getMagicule(), existence.getAura()), ChatFormatting.GRAY);
        NpcConstellation.Grade grade = ManifestationManager.constellationGrade(target);
        StoryEventDispatcher.dispatch(StoryEventContext.builder(StoryEventType.APPRAISAL_USED, player)
                .target(target).value(cc).flag("mythical_entity", grade == NpcConstellation.Grade.MYTH).build());
        // The skill list appears only at 50 comprehension or more; the appraisal event above fires
        // regardless.
        if (cc < 50.0D) return;
        List<String> names = new ArrayList<>();
        boolean godClass = false;
        for (ManasSkillInstance skill : SkillAPI.getSkillsFrom(target).getLearnedSkills()) {
            if (skill.getSkillId() == null) continue;
            names.add(skill.getDisplayName().getString());
            // Flags god class if any skill path equals "the_oldest_dream" or contains "god_".
            godClass |= skill.getSkillId().getPath().equals("the_oldest_dream") || skill.getSkillId().getPath().contains("god_");
        }
        NewSkillSupport.send(player, "Skills: " + (names.isEmpty() ? "none" : String.join(", ", names)), ChatFormatting.GRAY);
        StoryEventDispatcher.dispatch(StoryEventContext.builder(StoryEventType.HIDDEN_STAT_REVEALED, player)
                .target(target).value(names.size()).flag("god_class_skill", godClass).build());
    }

    private void bookmark(ManasSkillInstance instance, ServerPlayer player, LivingEntity target) {
        SkillStorage own = SkillAPI.getSkillsFrom(player);
        // This path needs all three conditions and skips the comprehension threshold.
        boolean kyrgios = target.getPersistentData().hasUUID("JeremisKyrgiosStudent")
                && SkillAPI.getSkillsFrom(target).getSkill(ModSkills.ELECTRIFICATION.get()).isPresent()
                && own.getSkill(ModSkills.ELECTRIFICATION.get()).isEmpty();
        if (kyrgios) {
            CompoundTag tag = instance.getOrCreateTag();
            // The count is stored before learnCopy runs; from the 25th copy on, the copy is fully
            // mastered instead of given a removal time.
            int copies = tag.getInt(TAG_KYRGIOS_COPIES) + 1;
            tag.putInt(TAG_KYRGIOS_COPIES, copies);
            ManasSkillInstance copy = ModSkills.ELECTRIFICATION.get().createDefaultInstance();
            if (copies >= 25) copy.setMastery(copy.getMaxMastery());
            else copy.setRemoveTime(SkillCopyRuleManager.TEMPORARY_COPY_TICKS);
            learnCopy(instance, player, copy);
            return;
        }
        if (getComprehension(instance, target) < BOOKMARK_CC) {
            NewSkillSupport.send(player, "Bookmark needs " + (int) BOOKMARK_CC + " Character Comprehension of "
                    + target.getName().getString() + ".", ChatFormatting.GRAY);
            return;
        }
        List<ManasSkill> eligible = new ArrayList<>();
        for (ManasSkillInstance skill : SkillAPI.getSkillsFrom(target).getLearnedSkills()) {
            ResourceLocation id = skill.getSkillId();
            // Eligible skills have an id, are not temporary, pass copyable and are not already
            // owned by the player.
            if (id != null && !skill.isTemporarySkill() && copyable(id) && own.getSkill(skill.getSkill()).isEmpty()) {
                eligible.add(skill.getSkill());
            }
        }
        if (eligible.isEmpty()) {
            NewSkillSupport.send(player, "There is nothing in this character you could bookmark.", ChatFormatting.GRAY);
            return;
        }
        // One eligible skill is chosen uniformly at random.
        ManasSkillInstance copy = eligible.get(player.getRandom().nextInt(eligible.size())).createDefaultInstance();
        SkillCopyRuleManager.applyToCopiedSkill(player, copy);
        learnCopy(instance, player, copy);
    }

    protected static boolean copyable(ResourceLocation id) {
        return !TheOldestDreamSkill.isProtectedSkill(id) && FeatureConfig.skillEnabled(id);
    }

    protected static boolean learnCopy(ManasSkillInstance instance, ServerPlayer player, ManasSkillInstance copy) {
        // Called before learnSkill, whether or not learning then succeeds.
        RegressorSkill.allowSponsorBookmark(player, copy.getSkillId());
        SkillStorage storage = SkillAPI.getSkillsFrom(player);
        // If learning is refused it returns false, with no cooldown, mastery or message.
        if (!storage.learnSkill(copy, Component.literal("Reader Bookmark"))) return false;
        storage.markDirty();
        instance.setCoolDown(60, MODE_BOOKMARK);
        instance.addMasteryPoint(player);
        instance.markDirty();
        NewSkillSupport.send(player, "Bookmark: " + copy.getDisplayName().getString() + ".", ChatFormatting.AQUA);
        return true;
    }

    public static Optional<ManasSkillInstance> getReaderLike(Player player) {
        SkillStorage storage = SkillAPI.getSkillsFrom(player);
        Optional<ManasSkillInstance> reader = storage.getSkill(ModSkills.READER.get());
        // Prefers Reader and falls back to The Oldest Dream; the result is empty when the player
        // has neither.
        return reader.isPresent() ? reader : storage.getSkill(ModSkills.THE_OLDEST_DREAM.get());
    }

    public static void recordKill(ManasSkillInstance instance, LivingEntity victim) {
        // Named entities and players give 40, everything else 25.
        addComprehension(instance, victim, victim.hasCustomName() || victim instanceof Player ? 40.0D : 25.0D);
    }

    public static double getComprehension(ManasSkillInstance instance, Entity target) {
        // A missing entry reads as 0.
        return instance.getOrCreateTag().getCompound(TAG_CC).getCompound(target.getUUID().toString()).getDouble("CC");
    }

    public static void setComprehension(ManasSkillInstance instance, Entity target, double amount) {
        CompoundTag all = instance.getOrCreateTag().getCompound(TAG_CC);
        // A fresh entry replaces the old one and records the current name; non-finite amounts
        // store 0 and negatives are clamped to 0.
        CompoundTag entry = new CompoundTag();
        entry.putString("Name", target.getName().getString());
        entry.putDouble("CC", Double.isFinite(amount) ? Math.max(0.0D, amount) : 0.0D);
        all.put(target.getUUID().toString(), entry);
        // Written back because getCompound returns a new empty tag when the key is missing, so
        // edits to it would otherwise be lost.
        instance.getOrCreateTag().put(TAG_CC, all);
        instance.markDirty();
    }

    public static double addComprehension(ManasSkillInstance instance, Entity target, double amount) {
        setComprehension(instance, target, getComprehension(instance, target) + amount);
        // Re-reads the stored, clamped value; for example, 10 plus −15 returns 0.
        return getComprehension(instance, target);
    }

    public static double getProbability(ManasSkillInstance instance) {
        double value = instance.getOrCreateTag().getDouble(TAG_PROBABILITY);
        // Clamped on read as well, so a bad stored value reads as 0.
        return Double.isFinite(value) ? Math.max(0.0D, value) : 0.0D;
    }

    public static void setProbability(ManasSkillInstance instance, double value) {
        instance.getOrCreateTag().putDouble(TAG_PROBABILITY, Double.isFinite(value) ? Math.max(0.0D, value) : 0.0D);
        instance.markDirty();
    }

    public static void addProbability(ManasSkillInstance instance, double amount) {
        setProbability(instance, getProbability(instance) + amount);
    }
}
