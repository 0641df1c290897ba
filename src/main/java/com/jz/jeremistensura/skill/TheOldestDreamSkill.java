/*
 * Implements an Ultimate Reader skill that only one player per world may legitimately hold. The
 * grant is gated by a one-shot authorization flag in player persistent data and an owner entry in
 * truly-unique storage. onLearnSkill validates the grant and inherits the Reader's stored data and
 * probability. onPressed sets timed windows in the instance tag or opens menus, and onTick, once
 * per second, applies the Beyond Observation and Narrator Immunity effects and drains probability
 * while a Dream Rewrite runs. Creator menu clicks return through handleGuiAction, which copies a
 * skill or starts a rewrite; endRewrite and forgetRewritten remove the written skill when its
 * window ends or the Dream is forgotten.
 */
package com.jz.jeremistensura.skill;

import com.jz.jeremistensura.gui.StoryArchiveMenus;
import com.jz.jeremistensura.gui.TensuraListMenu;
import com.jz.jeremistensura.registry.ModSkills;

import io.github.manasmods.manascore.skill.api.ManasSkill;
import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.manascore.skill.api.SkillAPI;
import io.github.manasmods.manascore.skill.impl.SkillStorage;
import io.github.manasmods.tensura.registry.effect.TensuraMobEffects;
import io.github.manasmods.tensura.storage.unique.ITrulyUnique;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Optional;

import net.minecraft.ChatFormatting;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.player.Player;

/**
 * The Oldest Dream: the God-class Reader. One legitimate holder per world (truly-unique storage under {@link #ID});
 * adds Story Archive, Beyond Observation, Narrator Immunity, Stop Reading, Creator Bookmark and Dream Rewrite.
 */
public class TheOldestDreamSkill extends ReaderSkill {
    /**
     * Serves both as the skill's registry id and as the key under which truly-unique storage
     * records the single owner.
     */
    public static final ResourceLocation ID = ResourceLocation.fromNamespaceAndPath("jeremis_tensura", "the_oldest_dream");
    public static final int MODE_STORY_ARCHIVE = 1;
    public static final int MODE_BEYOND_OBSERVATION = 2;
    public static final int MODE_NARRATOR_IMMUNITY = 3;
    public static final int MODE_STOP_READING = 4;
    public static final int MODE_CREATOR_BOOKMARK = 5;
    public static final int MODE_DREAM_REWRITE = 6;
    /**
     * One-shot flag that must be set before learning; onLearnSkill removes it whether the grant is
     * accepted or refused.
     */
    private static final String PD_AUTHORIZED = "JeremisOldestDreamAuthorized";
    /**
     * Set only by an accepted grant and cleared by relinquish; isWorldProtestProtecting requires
     * it.
     */
    private static final String PD_LEGITIMATE = "JeremisOldestDreamLegitimateHolder";
    private static final String TAG_BEYOND_UNTIL = "DreamBeyondUntil";
    private static final String TAG_NARRATOR_UNTIL = "DreamNarratorUntil";
    /**
     * Game time when the latest timed window opened; repairExternalTimingEdits caps every end time
     * at this value plus WINDOW_TICKS.
     */
    private static final String TAG_WINDOW_START = "DreamWindowStart";
    private static final String TAG_REWRITE_UNTIL = "DreamRewriteUntil";
    private static final String TAG_REWRITE_SKILL = "DreamRewriteSkill";
    /**
     * 1200 ticks is 60 seconds at 20 ticks per second, the length of every timed window here.
     */
    private static final int WINDOW_TICKS = 1200;
    /**
     * Both the probability spent each second of an active rewrite and the minimum needed to start
     * or continue one.
     */
    private static final double REWRITE_PROBABILITY_PER_SECOND = 10.0D;

    public TheOldestDreamSkill() {
        super(SkillType.ULTIMATE);
    }

    @Override
    public ResourceLocation getSkillIcon() {
        return ResourceLocation.fromNamespaceAndPath("jeremis_tensura", "textures/skill/ultimate/the_oldest_dream.png");
    }

    @Override
    public double getDefaultAcquiringMagiculeCost() {
        return 0.0D;
    }

    @Override
    public int getMaxMastery() {
        return 5_000;
    }

    @Override
    public int getModes(ManasSkillInstance instance) {
        // The six constants above use modes 1 to 6; any other mode, including 0, gets the bookmark
        // id from getModeId's default branch.
        return 7;
    }

    @Override
    public int nextMode(LivingEntity entity, ManasSkillInstance instance, int currentMode, boolean reverse) {
        return NewSkillSupport.cycle(entity, instance, currentMode, reverse, getModes(instance));
    }

    @Override
    public String getModeId(ManasSkillInstance instance, int mode) {
        return switch (mode) {
            case MODE_STORY_ARCHIVE -> "the_oldest_dream.story_archive";
            case MODE_BEYOND_OBSERVATION -> "the_oldest_dream.beyond_observation";
            case MODE_NARRATOR_IMMUNITY -> "the_oldest_dream.narrator_immunity";
            case MODE_STOP_READING -> "the_oldest_dream.stop_reading";
            case MODE_CREATOR_BOOKMARK -> "the_oldest_dream.creator_bookmark";
            case MODE_DREAM_REWRITE -> "the_oldest_dream.dream_rewrite";
            default -> "the_oldest_dream.bookmark";
        };
    }

    public static ITrulyUnique getUniqueStorageSafely(Player player) {
        // Returns null for a null player; every caller here checks for null before using the
        // storage.
        return player == null ? null : ReturnByDeathManager.unique(player.getServer());
    }

    public static boolean isProtectedSkill(ResourceLocation id) {
        // A null id counts as protected. Otherwise the lowercased path is matched exactly against
        // the listed names or by prefix or substring, so stigma_thousand_spirits_poison, or any
        // path containing god_, is protected whatever its namespace.
        if (id == null) return true;
        String path = id.getPath().toLowerCase(Locale.ROOT);
        return List.of("the_oldest_dream", "regressor", "return_by_death", "returner", "dawn_of_creation",
                "one_for_all", "story_collection").contains(path)
                || path.startsWith("stigma_") || path.contains("god_") || path.contains("administrator")
                || path.contains("world_exclusive") || path.contains("sponsor_exclusive") || path.contains("singular")
                || path.contains("lord_of_exchange");
    }

    public static void relinquish(ServerPlayer player, Component reason) {
        ITrulyUnique unique = getUniqueStorageSafely(player);
        // The ownership record is cleared only when this player is the recorded owner, so another
        // holder's claim stays intact; the persistent flag and the learned skill are removed
        // regardless.
        if (unique != null && player.getUUID().equals(unique.getOwner(ID))) unique.removeSkill(ID);
        player.getPersistentData().remove(PD_LEGITIMATE);
        SkillStorage storage = SkillAPI.getSkillsFrom(player);
        storage.forgetSkill(ID, reason);
        storage.markDirty();
        player.sendSystemMessage(Component.literal("You relinquished The Oldest Dream.").withStyle(ChatFormatting.DARK_PURPLE));
    }

    public static void repairExternalTimingEdits(ManasSkillInstance instance) {
        CompoundTag tag = instance.getOrCreateTag();
        // A missing window start reads as 0, so every end time above 1200 is then cut to 1200.
        // Example: a start of 1000 and a narrator end of 5000 becomes 2200.
        long start = tag.getLong(TAG_WINDOW_START);
        for (String key : List.of(TAG_REWRITE_UNTIL, TAG_BEYOND_UNTIL, TAG_NARRATOR_UNTIL)) {
            if (tag.getLong(key) > start + WINDOW_TICKS) tag.putLong(key, start + WINDOW_TICKS);
        }
        setProbability(instance, getProbability(instance));
    }

    public static boolean isWorldProtestProtecting(ServerLevel level, LivingEntity entity) {
        // Protection needs all three: a server player with the legitimate flag, being the recorded
        // owner in truly-unique storage, and still holding the skill.
        if (!(entity instanceof ServerPlayer player) || !player.getPersistentData().getBoolean(PD_LEGITIMATE)) return false;
        ITrulyUnique unique = getUniqueStorageSafely(player);
        return unique != null && player.getUUID().equals(unique.getOwner(ID))
                && SkillAPI.getSkillsFrom(player).getSkill(ModSkills.THE_OLDEST_DREAM.get()).isPresent();
    }

    @Override
    public void onLearnSkill(ManasSkillInstance instance, LivingEntity entity) {
        super.onLearnSkill(instance, entity);
        // Ownership and flags are handled on the server only.
        if (entity.level().isClientSide() || !(entity instanceof ServerPlayer player)) return;
        CompoundTag pd = player.getPersistentData();
        ITrulyUnique unique = getUniqueStorageSafely(player);
        // Another player counts as owner only when storage exists, has an owner for ID, and that
        // owner's UUID differs from this player's.
        boolean foreignOwner = unique != null && unique.getOwner(ID) != null && !player.getUUID().equals(unique.getOwner(ID));
        if (!pd.getBoolean(PD_AUTHORIZED) || foreignOwner) {
            // The authorization flag is consumed here too, so a refused attempt cannot be retried
            // with it.
            pd.remove(PD_AUTHORIZED);
            player.sendSystemMessage(Component.literal("The Oldest Dream cannot be granted this way.").withStyle(ChatFormatting.DARK_RED));
            // The forget is queued on the server executor instead of running inside this learn
            // callback.
            player.getServer().execute(() -> SkillAPI.getSkillsFrom(player).forgetSkill(ID, Component.literal("Invalid Oldest Dream grant")));
            return;
        }
        pd.remove(PD_AUTHORIZED);
        pd.putBoolean(PD_LEGITIMATE, true);
        // Claims ownership only when nobody owns it yet; an existing record for this player is
        // left as is.
        if (unique != null && unique.getOwner(ID) == null) unique.addSkill(ID, player.getUUID());
        // Copies the Reader's TAG_CC compound and adds the Reader's probability to this
        // instance's; e.g. 0 here plus 30 on the Reader gives 30.
        SkillAPI.getSkillsFrom(player).getSkill(ModSkills.READER.get()).ifPresent(reader -> {
            CompoundTag from = reader.getOrCreateTag();
            if (from.contains(TAG_CC)) instance.getOrCreateTag().put(TAG_CC, from.getCompound(TAG_CC).copy());
            setProbability(instance, getProbability(instance) + getProbability(reader));
        });
        instance.markDirty();
    }

    @Override
    public void onForgetSkill(ManasSkillInstance instance, LivingEntity entity) {
        // Forgets any written rewrite skill first, so it does not outlive the Dream.
        endRewrite(instance, entity);
        super.onForgetSkill(instance, entity);
    }

    @Override
    public void onTick(ManasSkillInstance instance, LivingEntity entity) {
        super.onTick(instance, entity);
        // Runs on the server once every 20 ticks, so each step below happens once per second.
        if (entity.level().isClientSide() || entity.tickCount % 20 != 0) return;
        CompoundTag tag = instance.getOrCreateTag();
        long now = entity.level().getGameTime();
        if (now < tag.getLong(TAG_BEYOND_UNTIL)) {
            // Invisibility lasts 40 ticks and is renewed every 20, so it does not lapse while the
            // window is open.
            entity.addEffect(new MobEffectInstance(MobEffects.INVISIBILITY, 40, 0, false, false));
            // Only mobs within 32 blocks that currently target the holder have their target
            // cleared.
            for (Mob mob : entity.level().getEntitiesOfClass(Mob.class, entity.getBoundingBox().inflate(32.0D),
                    mob -> mob.getTarget() == entity)) {
                mob.setTarget(null);
            }
        }
        if (now < tag.getLong(TAG_NARRATOR_UNTIL)) {
            // Iterates a copy because removeEffect changes the active effects. isBeneficial is
            // false for neutral effects as well, so those are removed along with harmful ones.
            for (MobEffectInstance effect : new ArrayList<>(entity.getActiveEffects())) {
                if (!effect.getEffect().value().isBeneficial()) entity.removeEffect(effect.getEffect());
            }
        }
        if (tag.contains(TAG_REWRITE_SKILL)) {
            // Ends the rewrite when its window runs out or probability falls below the per-second
            // cost; otherwise 10 is paid. Example: 35 goes to 25, 15, 5, and the next second ends
            // it.
            if (now >= tag.getLong(TAG_REWRITE_UNTIL) || getProbability(instance) < REWRITE_PROBABILITY_PER_SECOND) {
                endRewrite(instance, entity);
            } else {
                addProbability(instance, -REWRITE_PROBABILITY_PER_SECOND);
            }
        }
    }

    @Override
    public void onPressed(ManasSkillInstance instance, LivingEntity entity, int heldTicks, int mode) {
        if (!(entity instanceof ServerPlayer player) || NewSkillSupport.justSwitched(entity, instance)) return;
        // The bookmark mode is handed to ReaderSkill unchanged and skips the cooldown and mastery
        // steps below.
        if (mode == MODE_BOOKMARK) {
            super.onPressed(instance, entity, heldTicks, mode);
            return;
        }
        if (instance.onCoolDown(mode)) return;
        long now = player.level().getGameTime();
        CompoundTag tag = instance.getOrCreateTag();
        switch (mode) {
            case MODE_STORY_ARCHIVE -> StoryArchiveMenus.open(player, "overview");
            case MODE_BEYOND_OBSERVATION -> {
                // The shared window start is kept at the newest open time;
                // repairExternalTimingEdits measures every end time from it.
                tag.putLong(TAG_WINDOW_START, Math.max(tag.getLong(TAG_WINDOW_START), now));
                tag.putLong(TAG_BEYOND_UNTIL, now + WINDOW_TICKS);
                instance.setCoolDown(120, mode);
                NewSkillSupport.send(player, "You step beyond observation.", ChatFormatting.LIGHT_PURPLE);
            }
            case MODE_NARRATOR_IMMUNITY -> {
                tag.putLong(TAG_WINDOW_START, Math.max(tag.getLong(TAG_WINDOW_START), now));
                tag.putLong(TAG_NARRATOR_UNTIL, now + WINDOW_TICKS);
                instance.setCoolDown(120, mode);
                NewSkillSupport.send(player, "No narrator can write your fate for a minute.", ChatFormatting.LIGHT_PURPLE);
            }
            case MODE_STOP_READING -> {
                // With no target within 24 blocks this returns before markDirty and mastery, so a
                // miss sets no cooldown and gives no mastery.
                LivingEntity target = NewSkillSupport.target(player, 24.0D);
                if (target == null) return;
                // Silence lasts 200 ticks (10 s) and paralysis 100 ticks (5 s).
                target.addEffect(new MobEffectInstance(TensuraMobEffects.SILENCE, 200, 0));
                target.addEffect(new MobEffectInstance(TensuraMobEffects.PARALYSIS, 100, 0));
                NewSkillSupport.send(player, "You stop reading " + target.getName().getString() + ".", ChatFormatting.LIGHT_PURPLE);
                instance.setCoolDown(60, mode);
            }
            // The Creator menus set no cooldown here; handleGuiAction and rewrite apply cooldowns
            // when an entry is picked.
            case MODE_CREATOR_BOOKMARK -> openCreatorMenu(player, "bookmark", "Creator Bookmark");
            case MODE_DREAM_REWRITE -> openCreatorMenu(player, "rewrite", "Dream Rewrite");
            // Unknown modes return early and earn no mastery.
            default -> {
                return;
            }
        }
        // Every mode that reaches here earns a mastery point, including one that only opens a
        // menu.
        instance.markDirty();
        instance.addMasteryPoint(player);
    }

    private static void openCreatorMenu(ServerPlayer player, String kind, String title) {
        SkillStorage storage = SkillAPI.getSkillsFrom(player);
        List<TensuraListMenu.Entry> entries = new ArrayList<>();
        List<ResourceLocation> ids = new ArrayList<>(SkillAPI.getSkillRegistry().getIds());
        // Sorting by the full id string keeps the list order the same between openings.
        ids.sort(Comparator.comparing(ResourceLocation::toString));
        for (ResourceLocation id : ids) {
            ManasSkill skill = SkillAPI.getSkillRegistry().get(id);
            // Lists only registered skills that copyable accepts and that the player lacks; each
            // action uses the oldest|kind|id form that handleGuiAction parses.
            if (skill != null && copyable(id) && storage.getSkill(skill).isEmpty()) {
                entries.add(new TensuraListMenu.Entry(skill.getName().getString(), id.toString(), "oldest|" + kind + "|" + id));
            }
        }
        TensuraListMenu.open(player, TensuraListMenu.Kind.ADMIN, title, "Write a skill into your story.", "creator", entries);
    }

    /** Clicks of the Creator menu: {@code oldest|bookmark|<id>} and {@code oldest|rewrite|<id>}. */
    public static boolean handleGuiAction(ServerPlayer player, String action) {
        // A limit of 3 keeps the id in one piece. Returns false only for non-oldest actions, so
        // other handlers can take them; oldest actions always return true, even when ignored.
        String[] parts = action.split("\\|", 3);
        if (parts.length < 3 || !parts[0].equals("oldest")) return false;
        Optional<ManasSkillInstance> dream = SkillAPI.getSkillsFrom(player).getSkill(ModSkills.THE_OLDEST_DREAM.get());
        ResourceLocation id = ResourceLocation.tryParse(parts[2]);
        ManasSkill skill = id == null ? null : SkillAPI.getSkillRegistry().get(id);
        // The click is dropped when the player no longer has the Dream or the id is unknown or not
        // copyable.
        if (dream.isEmpty() || skill == null || !copyable(id)) return true;
        ManasSkillInstance instance = dream.get();
        // The menu closes before acting, also for an unrecognised kind.
        player.closeContainer();
        if (parts[1].equals("bookmark")) {
            if (instance.onCoolDown(MODE_CREATOR_BOOKMARK)) return true;
            ManasSkillInstance copy = skill.createDefaultInstance();
            SkillCopyRuleManager.applyToCopiedSkill(player, copy);
            // The cooldown starts only if learnCopy reports success.
            if (learnCopy(instance, player, copy)) instance.setCoolDown(120, MODE_CREATOR_BOOKMARK);
        } else if (parts[1].equals("rewrite")) {
            rewrite(instance, player, skill);
        }
        return true;
    }

    private static void rewrite(ManasSkillInstance instance, ServerPlayer player, ManasSkill skill) {
        CompoundTag tag = instance.getOrCreateTag();
        long now = player.level().getGameTime();
        // open means a rewrite skill is recorded and its window has not run out.
        boolean open = tag.contains(TAG_REWRITE_SKILL) && now < tag.getLong(TAG_REWRITE_UNTIL);
        // While a rewrite is open the cooldown is skipped, so the written skill can be swapped
        // within the same window.
        if (!open && instance.onCoolDown(MODE_DREAM_REWRITE)) return;
        // At least 10 probability is needed, but none is spent here; onTick drains it.
        if (getProbability(instance) < REWRITE_PROBABILITY_PER_SECOND) {
            NewSkillSupport.send(player, "Dream Rewrite needs Probability.", ChatFormatting.RED);
            return;
        }
        if (open) {
            // A swap forgets the previous skill and keeps the original end time, so swapping does
            // not extend the window.
            forgetRewritten(tag, player);
        } else {
            // A new window sets start, end and the 300 cooldown before learning, so they stay set
            // even when learnSkill returns false.
            tag.putLong(TAG_WINDOW_START, now);
            tag.putLong(TAG_REWRITE_UNTIL, now + WINDOW_TICKS);
            instance.setCoolDown(300, MODE_DREAM_REWRITE);
        }
        SkillStorage storage = SkillAPI.getSkillsFrom(player);
        ManasSkillInstance written = skill.createDefaultInstance();
        // The written instance also carries a removal time equal to the window length.
        written.setRemoveTime(WINDOW_TICKS);
        if (storage.learnSkill(written, Component.literal("Dream Rewrite"))) {
            storage.markDirty();
            // The id is stored only after a successful learn; without it onTick and endRewrite
            // have nothing to remove.
            tag.putString(TAG_REWRITE_SKILL, skill.getRegistryName().toString());
            NewSkillSupport.send(player, "Dream Rewrite: " + skill.getName().getString() + " is written into you.", ChatFormatting.LIGHT_PURPLE);
        }
        instance.markDirty();
    }

    private static void endRewrite(ManasSkillInstance instance, LivingEntity entity) {
        CompoundTag tag = instance.getOrCreateTag();
        // Does nothing when no rewrite skill is recorded.
        if (!tag.contains(TAG_REWRITE_SKILL)) return;
        forgetRewritten(tag, entity);
        tag.remove(TAG_REWRITE_UNTIL);
        instance.markDirty();
        NewSkillSupport.send(entity, "The Dream Rewrite ends.", ChatFormatting.GRAY);
    }

    private static void forgetRewritten(CompoundTag tag, LivingEntity entity) {
        ResourceLocation id = ResourceLocation.tryParse(tag.getString(TAG_REWRITE_SKILL));
        // The tag is removed before the null check, so an unparsable id is still cleared.
        tag.remove(TAG_REWRITE_SKILL);
        if (id == null) return;
        SkillStorage storage = SkillAPI.getSkillsFrom(entity);
        storage.forgetSkill(id, Component.literal("Dream Rewrite ended"));
        storage.markDirty();
    }
}
