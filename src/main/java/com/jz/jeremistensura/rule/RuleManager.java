/*
 * Keeps each caster's active rules in an in-memory map that is loaded lazily from the Rulebook or
 * The Law skill tag and written back after each change. apply binds a rule to the looked-at
 * entity. tickPlayer expires rules, drops dead targets and polls conditions, while onAttack,
 * onSkill and onLivingDeath cover conditions that are event-driven and count kills. A punishment
 * opens a 20-tick grace window and bumps counters stored in the same tag, which the static getters
 * read back. Menu clicks arrive as pipe-separated action strings routed by handleGui.
 */
package com.jz.jeremistensura.rule;

import com.jz.jeremistensura.gui.TensuraListMenu;
import com.jz.jeremistensura.registry.ModSkills;
import com.jz.jeremistensura.rule.RuleDrafts.Condition;
import com.jz.jeremistensura.rule.RuleDrafts.Punishment;
import com.jz.jeremistensura.skill.RulebookSkill;
import com.jz.jeremistensura.skill.TheLawLordOfCommandmentsSkill;

import dev.architectury.event.EventResult;
import io.github.manasmods.manascore.network.api.util.Changeable;
import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.manascore.skill.api.SkillAPI;
import io.github.manasmods.manascore.skill.api.SkillEvents;
import io.github.manasmods.tensura.storage.TensuraStorages;
import io.github.manasmods.tensura.storage.ep.IExistence;
import io.github.manasmods.tensura.util.ObjectSelectionHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;

/**
 * The engine of Rulebook and The Law: active rules per caster (kept in the skill's tag), their conditions,
 * punishments and the evolution counters.
 */
public final class RuleManager {
    /**
     * Key in the target's persistent data holding the game time until which onSkill refuses its
     * skill activations.
     */
    private static final String SILENCE = "JeremisRuleSilenceUntil";
    private static final String RULES_KEY = "ActiveRules";
    /**
     * Caster UUID to active rules; an entry stays until clearRuntimeCache, and rules() reloads it
     * from the skill tag afterwards.
     */
    private static final Map<UUID, List<Rule>> RULES = new HashMap<>();
    /**
     * Game time of each player's latest direct attack, compared against a rule's applied time to
     * award CleanBattle.
     */
    private static final Map<UUID, Long> DIRECT_ATTACK = new HashMap<>();
    /**
     * Guards init so the skill listener is registered only once.
     */
    private static boolean initialized;

    private static final class Rule {
        UUID id = UUID.randomUUID();
        UUID target;
        String targetName = "";
        Condition condition;
        Punishment punishment;
        long applied;
        long expires;
        boolean law;
        Vec3 anchor;
        /**
         * A lastHealth of -1 means no sample has been taken yet, so the first check never counts
         * as healing. A damagedSince of -1 means the MEND_YOUR_WOUNDS timer is idle.
         */
        float lastHealth = -1.0F;
        long damagedSince = -1L;
        long graceUntil;
        /**
         * Half of Long.MIN_VALUE keeps now − lastPunished from overflowing, so an unpunished rule
         * always reads as more than 100 ticks ago.
         */
        long lastPunished = Long.MIN_VALUE / 2;

        /**
         * Only identity, condition, punishment, times and the law flag are saved. Anchor, health
         * samples and grace start fresh after a reload, with graceUntil at 0, which means no
         * grace.
         */
        CompoundTag save() {
            CompoundTag tag = new CompoundTag();
            tag.putUUID("Id", id);
            tag.putUUID("Target", target);
            tag.putString("TargetName", targetName);
            tag.putString("Condition", condition.name());
            tag.putString("Punishment", punishment.name());
            tag.putLong("Applied", applied);
            tag.putLong("Expires", expires);
            tag.putBoolean("Law", law);
            return tag;
        }

        static Rule load(CompoundTag tag) {
            Rule rule = new Rule();
            // If any of these four reads throws, for example on an unknown enum name, the entry is
            // dropped by returning null.
            try {
                rule.id = tag.getUUID("Id");
                rule.target = tag.getUUID("Target");
                rule.condition = Condition.valueOf(tag.getString("Condition"));
                rule.punishment = Punishment.valueOf(tag.getString("Punishment"));
            } catch (RuntimeException ignored) {
                return null;
            }
            rule.targetName = tag.getString("TargetName");
            rule.applied = tag.getLong("Applied");
            rule.expires = tag.getLong("Expires");
            rule.law = tag.getBoolean("Law");
            return rule;
        }
    }

    private RuleManager() {
    }

    public static void init() {
        if (initialized) return;
        initialized = true;
        SkillEvents.ACTIVATE_SKILL.register(RuleManager::onSkill);
    }

    /**
     * Returns true only when a rule was actually applied; writing and listing just open menus. The
     * simple commandment needs law and always binds MEND_YOUR_WOUNDS to DAMAGE for 60 seconds.
     */
    public static boolean activate(ServerPlayer caster, ManasSkillInstance instance, int mode, boolean law) {
        switch (mode) {
            case RulebookSkill.MODE_WRITE -> {
                openEditor(caster, law);
                return false;
            }
            case RulebookSkill.MODE_APPLY -> {
                RuleDrafts.Draft draft = RuleDrafts.get(caster);
                return apply(caster, instance, law, draft.condition, draft.punishment, draft.durationSeconds());
            }
            case RulebookSkill.MODE_LIST -> {
                openList(caster);
                return false;
            }
            case TheLawLordOfCommandmentsSkill.MODE_SIMPLE_COMMANDMENT -> {
                return law && apply(caster, instance, true, Condition.MEND_YOUR_WOUNDS, Punishment.DAMAGE, 60);
            }
            default -> {
                return false;
            }
        }
    }

    public static boolean handleGui(ServerPlayer player, String action, boolean reverse) {
        // Actions look like "rule|condition" or "rule|revoke|<8-char id prefix>"; the -1 limit
        // keeps trailing empty fields.
        String[] p = action.split("\\|", -1);
        if (p.length < 2 || !p[0].equals("rule")) return false;
        switch (p[1]) {
            case "condition", "punishment", "duration" -> {
                RuleDrafts.cycle(player, p[1], reverse ? -1 : 1);
                // The editor is reopened to show the changed value, with its law layout taken from
                // whether the player owns The Law.
                openEditor(player, hasLaw(player));
            }
            case "done" -> {
                RuleDrafts.Draft draft = RuleDrafts.get(player);
                player.closeContainer();
                player.sendSystemMessage(Component.literal("Rule written: " + draft.condition.display + " → "
                        + draft.punishment.display + " (" + draft.durationSeconds() + "s). Use Apply Rule on a target.")
                        .withStyle(ChatFormatting.GOLD));
            }
            case "revoke" -> {
                if (p.length < 3) return false;
                // Removes every rule whose id starts with the prefix that openList put in the
                // action. It persists even when nothing matched.
                boolean removed = rules(player).removeIf(rule -> rule.id.toString().startsWith(p[2]));
                persist(player);
                if (removed) player.sendSystemMessage(Component.literal("Rule revoked.").withStyle(ChatFormatting.YELLOW));
                openList(player);
            }
            default -> {
                return false;
            }
        }
        return true;
    }

    public static void tickPlayer(ServerPlayer caster) {
        List<Rule> rules = rules(caster);
        if (rules.isEmpty()) return;
        long now = caster.level().getGameTime();
        // Expired rules go first, so they are neither checked nor punished on this tick.
        boolean changed = rules.removeIf(rule -> now >= rule.expires);
        for (Rule rule : new ArrayList<>(rules)) {
            // A target not loaded in the caster's current level is skipped, and its rule stays
            // until it expires.
            if (!(caster.serverLevel().getEntity(rule.target) instanceof LivingEntity target)) continue;
            if (!target.isAlive()) {
                rules.remove(rule);
                changed = true;
                continue;
            }
            // violated runs before the grace check on every tick, so health samples and the anchor
            // stay current during grace; only the punishment waits.
            if (violated(rule, target, now) && now >= rule.graceUntil) punish(caster, rule, target, now);
        }
        if (changed) persist(caster);
    }

    /**
     * Player targets of NO_ATTACK are handled here, because violated only polls non-player
     * targets. Returns true when any law rule was enforced.
     */
    public static boolean onAttack(ServerPlayer player, Entity target) {
        long now = player.level().getGameTime();
        DIRECT_ATTACK.put(player.getUUID(), now);
        boolean cancel = false;
        for (Map.Entry<UUID, List<Rule>> entry : RULES.entrySet()) {
            // Rules of offline casters are not enforced.
            ServerPlayer caster = player.getServer().getPlayerList().getPlayer(entry.getKey());
            if (caster == null) continue;
            for (Rule rule : new ArrayList<>(entry.getValue())) {
                if (rule.condition != Condition.NO_ATTACK || !rule.target.equals(player.getUUID()) || now < rule.graceUntil) continue;
                punish(caster, rule, player, now);
                cancel |= rule.law;
            }
        }
        return cancel;
    }

    /**
     * Removes every rule bound to the dead entity. A kill counts only if that rule punished within
     * the last 100 ticks, and CleanBattle is set when the caster's last direct attack came before
     * the rule was applied, or never happened.
     */
    public static void onLivingDeath(LivingEntity entity) {
        if (entity == null || entity.getServer() == null) return;
        long now = entity.level().getGameTime();
        for (Map.Entry<UUID, List<Rule>> entry : RULES.entrySet()) {
            ServerPlayer caster = entity.getServer().getPlayerList().getPlayer(entry.getKey());
            boolean changed = false;
            for (Rule rule : new ArrayList<>(entry.getValue())) {
                if (!rule.target.equals(entity.getUUID())) continue;
                entry.getValue().remove(rule);
                changed = true;
                // With the caster offline, the rule leaves the in-memory list only and nothing is
                // persisted.
                if (caster == null || now - rule.lastPunished > 100L) continue;
                CompoundTag tag = counters(caster);
                if (tag == null) continue;
                tag.putInt("RuleKills", tag.getInt("RuleKills") + 1);
                if (DIRECT_ATTACK.getOrDefault(caster.getUUID(), Long.MIN_VALUE) < rule.applied) tag.putBoolean("CleanBattle", true);
            }
            if (changed && caster != null) persist(caster);
        }
    }

    /**
     * Drops only runtime state; the next rules() call reloads from the skill tag.
     */
    public static void clearRuntimeCache(ServerPlayer player) {
        if (player == null) return;
        RULES.remove(player.getUUID());
        DIRECT_ATTACK.remove(player.getUUID());
    }

    /**
     * These counters live in the skill tag and read as 0 or false for a null instance or a missing
     * key.
     */
    public static int rulesApplied(ManasSkillInstance instance) {
        return instance == null ? 0 : instance.getOrCreateTag().getInt("RulesApplied");
    }

    public static int violationsPunished(ManasSkillInstance instance) {
        return instance == null ? 0 : instance.getOrCreateTag().getInt("ViolationsPunished");
    }

    public static int ruleKills(ManasSkillInstance instance) {
        return instance == null ? 0 : instance.getOrCreateTag().getInt("RuleKills");
    }

    public static int maxSimultaneous(ManasSkillInstance instance) {
        return instance == null ? 0 : instance.getOrCreateTag().getInt("MaxSimultaneous");
    }

    public static boolean cleanBattle(ManasSkillInstance instance) {
        return instance != null && instance.getOrCreateTag().getBoolean("CleanBattle");
    }

    private static boolean apply(ServerPlayer caster, ManasSkillInstance instance, boolean law,
                                 Condition condition, Punishment punishment, int seconds) {
        // Law reaches 32 blocks and holds up to 10 rules; the Rulebook reaches 16 and holds 5.
        LivingEntity target = ObjectSelectionHelper.getTargetingEntity(caster, law ? 32.0 : 16.0, false);
        List<Rule> rules = rules(caster);
        if (target == null) return fail(caster, "Look at the target of the rule.");
        if (rules.size() >= (law ? 10 : 5)) return fail(caster, "You cannot keep more active rules. Revoke one first.");
        long now = caster.level().getGameTime();
        Rule rule = new Rule();
        rule.target = target.getUUID();
        rule.targetName = target.getName().getString();
        rule.condition = condition;
        rule.punishment = punishment;
        rule.applied = now;
        // Example: 60 seconds gives an expiry 60 * 20 = 1,200 ticks after now.
        rule.expires = now + seconds * 20L;
        rule.law = law;
        // The target gets 20 ticks before the first possible punishment.
        rule.graceUntil = now + 20L;
        rules.add(rule);
        persist(caster);
        CompoundTag tag = instance.getOrCreateTag();
        tag.putInt("RulesApplied", tag.getInt("RulesApplied") + 1);
        // Keeps the highest number of rules ever held at once.
        tag.putInt("MaxSimultaneous", Math.max(tag.getInt("MaxSimultaneous"), rules.size()));
        instance.markDirty();
        caster.sendSystemMessage(Component.literal((law ? "Commandment" : "Rule") + " applied to " + rule.targetName + ": "
                + condition.display + " → " + punishment.display + " (" + seconds + "s).").withStyle(ChatFormatting.GOLD));
        if (target instanceof ServerPlayer bound) bound.sendSystemMessage(Component.literal("[Rule] " + caster.getGameProfile().getName()
                + " bound you: " + condition.display + ". Breaking it brings " + punishment.display + ".").withStyle(ChatFormatting.DARK_RED));
        return true;
    }

    /**
     * lastHealth is updated before the switch, so each call compares against the previous check; a
     * rise of more than 0.01 counts as healing.
     */
    private static boolean violated(Rule rule, LivingEntity target, long now) {
        float health = target.getHealth();
        boolean healed = rule.lastHealth >= 0.0F && health > rule.lastHealth + 0.01F;
        rule.lastHealth = health;
        return switch (rule.condition) {
            case NO_MOVEMENT -> {
                // The anchor is set on the first check and reset by each punishment. Moving more
                // than 1 block from it, squared distance above 1, is a violation.
                if (rule.anchor == null) rule.anchor = target.position();
                yield target.position().distanceToSqr(rule.anchor) > 1.0;
            }
            // A non-player target violates this while the last mob it hurt is still in its hurt
            // animation.
            case NO_ATTACK -> !(target instanceof Player) && target.getLastHurtMob() != null && target.getLastHurtMob().hurtTime > 0;
            case NO_HEALING -> healed;
            case NO_FLIGHT -> target.isFallFlying() || target instanceof Player player && player.getAbilities().flying;
            case MEND_YOUR_WOUNDS -> {
                // At full health the timer stops. A heal or a fresh wound restarts it, and 200
                // ticks below maximum without healing is a violation that restarts the timer.
                // Example: a wound at tick 500 with no healing violates at 700, and again at 900.
                if (health >= target.getMaxHealth()) rule.damagedSince = -1L;
                else if (healed || rule.damagedSince < 0L) rule.damagedSince = now;
                else if (now - rule.damagedSince >= 200L) {
                    rule.damagedSince = now;
                    yield true;
                }
                yield false;
            }
            // Never reported by polling; onSkill handles NO_SKILLS when a skill is activated.
            case NO_SKILLS -> false;
        };
    }

    private static void punish(ServerPlayer caster, Rule rule, LivingEntity target, long now) {
        // Law rules scale every punishment by 1.75. DAMAGE deals at least 4: a 20 HP target takes
        // 3 under the Rulebook, raised to 4, and 5.25 under The Law.
        double authority = rule.law ? 1.75 : 1.0;
        rule.lastPunished = now;
        rule.graceUntil = now + 20L;
        rule.anchor = target.position();
        switch (rule.punishment) {
            case DAMAGE -> target.hurt(caster.damageSources().indirectMagic(caster, caster),
                    (float) Math.max(4.0, target.getMaxHealth() * 0.15 * authority));
            case BIND -> {
                // Lasts 100 ticks, or 175 under The Law, with Slowness amplifier 4 and Weakness
                // amplifier 1.
                int ticks = (int) (100 * authority);
                target.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SLOWDOWN, ticks, 4));
                target.addEffect(new MobEffectInstance(MobEffects.WEAKNESS, ticks, 1));
            }
            // Silences for 200 ticks, or 350 under The Law.
            case SILENCE -> target.getPersistentData().putLong(SILENCE, now + (long) (200 * authority));
            case DRAIN -> {
                IExistence existence = TensuraStorages.getExistenceFrom(target);
                // Removes 10% of magicules, or 17.5% under The Law, never going below 0.
                existence.setMagicule(Math.max(0.0, existence.getMagicule() * (1.0 - 0.1 * authority)));
                existence.markDirty();
            }
        }
        CompoundTag tag = counters(caster);
        if (tag != null) tag.putInt("ViolationsPunished", tag.getInt("ViolationsPunished") + 1);
        if (target instanceof ServerPlayer bound) bound.sendSystemMessage(Component.literal("[Rule] You broke \""
                + rule.condition.display + "\": " + rule.punishment.display + ".").withStyle(ChatFormatting.DARK_RED));
        caster.displayClientMessage(Component.literal("Rule enforced on " + rule.targetName + ".").withStyle(ChatFormatting.GOLD), true);
    }

    private static EventResult onSkill(Changeable<ManasSkillInstance> selected, LivingEntity actor, int held, int mode) {
        // Client-side actors, and actors with no server, pass through untouched.
        if (actor == null || actor.level().isClientSide() || actor.getServer() == null) return EventResult.pass();
        long now = actor.level().getGameTime();
        // A silenced actor's skill activation is cancelled outright, before any NO_SKILLS rule is
        // checked.
        if (actor.getPersistentData().getLong(SILENCE) > now) {
            if (actor instanceof ServerPlayer player) player.displayClientMessage(Component.literal("[Rule] You are silenced.")
                    .withStyle(ChatFormatting.RED), true);
            return EventResult.interruptFalse();
        }
        for (Map.Entry<UUID, List<Rule>> entry : RULES.entrySet()) {
            ServerPlayer caster = actor.getServer().getPlayerList().getPlayer(entry.getKey());
            if (caster == null) continue;
            for (Rule rule : new ArrayList<>(entry.getValue())) {
                // NO_SKILLS is punished here, but the activation still goes ahead.
                if (rule.condition == Condition.NO_SKILLS && rule.target.equals(actor.getUUID()) && now >= rule.graceUntil) {
                    punish(caster, rule, actor, now);
                }
            }
        }
        return EventResult.pass();
    }

    private static void openEditor(ServerPlayer caster, boolean law) {
        RuleDrafts.Draft draft = RuleDrafts.get(caster);
        List<TensuraListMenu.Entry> entries = new ArrayList<>();
        entries.add(new TensuraListMenu.Entry("Condition: " + draft.condition.display, "What the target must not break.", "rule|condition"));
        entries.add(new TensuraListMenu.Entry("Punishment: " + draft.punishment.display, "What breaking it brings.", "rule|punishment"));
        entries.add(new TensuraListMenu.Entry("Duration: " + draft.durationSeconds() + "s", "How long the rule binds.", "rule|duration"));
        // An info row whose noop action handleGui treats as unknown.
        entries.add(new TensuraListMenu.Entry("Active rules: " + rules(caster).size() + " / " + (law ? 10 : 5),
                "Range " + (law ? 32 : 16) + " blocks", "noop"));
        entries.add(new TensuraListMenu.Entry("DONE", "Keep this rule; apply it with Apply Rule.", "rule|done"));
        TensuraListMenu.open(caster, TensuraListMenu.Kind.RULE, law ? "The Law — Write Commandment" : "Rulebook — Write Rule", "", entries);
    }

    private static void openList(ServerPlayer caster) {
        long now = caster.level().getGameTime();
        List<TensuraListMenu.Entry> entries = new ArrayList<>();
        for (Rule rule : rules(caster)) {
            entries.add(new TensuraListMenu.Entry(rule.targetName + ": " + rule.condition.display + " → " + rule.punishment.display,
                    Math.max(0L, (rule.expires - now) / 20L) + "s left • click to revoke", "rule|revoke|" + rule.id.toString().substring(0, 8)));
        }
        if (entries.isEmpty()) entries.add(new TensuraListMenu.Entry("No active rules", "", "noop"));
        TensuraListMenu.open(caster, TensuraListMenu.Kind.RULE, "Active Rules", "", entries);
    }

    /**
     * Loads once per caster; without a book an empty list is cached and is not reloaded until
     * clearRuntimeCache.
     */
    private static List<Rule> rules(ServerPlayer caster) {
        return RULES.computeIfAbsent(caster.getUUID(), ignored -> {
            List<Rule> loaded = new ArrayList<>();
            ManasSkillInstance book = book(caster);
            if (book == null) return loaded;
            ListTag list = book.getOrCreateTag().getList(RULES_KEY, Tag.TAG_COMPOUND);
            for (int i = 0; i < list.size(); i++) {
                Rule rule = Rule.load(list.getCompound(i));
                if (rule != null) loaded.add(rule);
            }
            return loaded;
        });
    }

    /**
     * Rewrites the whole stored list from memory on each call.
     */
    private static void persist(ServerPlayer caster) {
        ManasSkillInstance book = book(caster);
        if (book == null) return;
        ListTag list = new ListTag();
        for (Rule rule : rules(caster)) list.add(rule.save());
        book.getOrCreateTag().put(RULES_KEY, list);
        book.markDirty();
    }

    private static CompoundTag counters(ServerPlayer caster) {
        ManasSkillInstance book = book(caster);
        if (book == null) return null;
        // The book is marked dirty before the tag is returned, so the caller's later counter
        // writes are saved.
        book.markDirty();
        return book.getOrCreateTag();
    }

    private static ManasSkillInstance book(ServerPlayer caster) {
        var skills = SkillAPI.getSkillsFrom(caster);
        // Prefers the Rulebook and falls back to The Law, so a caster holding both stores
        // everything in the Rulebook.
        return skills.getSkill(ModSkills.RULEBOOK.get())
                .or(() -> skills.getSkill(ModSkills.THE_LAW_LORD_OF_COMMANDMENTS.get())).orElse(null);
    }

    private static boolean hasLaw(ServerPlayer player) {
        return SkillAPI.getSkillsFrom(player).getSkill(ModSkills.THE_LAW_LORD_OF_COMMANDMENTS.get()).isPresent();
    }

    private static boolean fail(ServerPlayer player, String message) {
        // Failures are shown on the action bar rather than in chat.
        player.displayClientMessage(Component.literal(message).withStyle(ChatFormatting.RED), true);
        return false;
    }
}
