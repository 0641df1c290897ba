/*
 * Runs a server-side courtroom skill: a caster opens a domain on a targeted defendant, then for
 * each charge the defending side and the caster play a hidden plea-versus-prediction round
 * followed by an evidence-reading round, and the summed points select penalties such as skill
 * confiscation, a death sentence carried out by strikes, and caster healing. Static maps keyed by
 * UUID hold the live state: PENDING bridges openCourt and the domain-formed callback,
 * BY_PARTICIPANT points every captured entity at its Trial, and SENTENCED and EXECUTING track
 * death sentences. tick drives each trial through its phases on overworld-time deadlines while
 * handleGui feeds menu answers in, and tick also maintains per-player effects, crime tracking and
 * the summoned judicial weapon. Crimes, locks, sentences and weapon state persist in entity data
 * under string keys, so they outlast a trial, while the maps are reset whenever setServer sees a
 * different server.
 */
package com.jz.jeremistensura.skill;

import com.jz.jeremistensura.domain.DomainManager;
import com.jz.jeremistensura.gui.TensuraListMenu;
import com.jz.jeremistensura.item.JudicialWeaponItem;
import com.jz.jeremistensura.registry.ModEffects;
import com.jz.jeremistensura.registry.ModItems;
import com.jz.jeremistensura.registry.ModSkills;

import dev.architectury.event.EventResult;

import io.github.manasmods.manascore.network.api.util.Changeable;
import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.manascore.skill.api.SkillAPI;
import io.github.manasmods.manascore.skill.api.SkillEvents;
import io.github.manasmods.manascore.skill.impl.SkillStorage;
import io.github.manasmods.tensura.storage.TensuraStorages;
import io.github.manasmods.tensura.storage.ep.IExistence;
import io.github.manasmods.tensura.util.ObjectSelectionHelper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.stats.Stats;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.BrewingStandMenu;
import net.minecraft.world.inventory.EnchantmentMenu;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.item.component.Unbreakable;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

/**
 * All members are static and the constructor is private, so the class is used only through its
 * static methods and keeps one set of maps for the current server.
 */
public final class DeadlySentencingManager {
    /**
     * Keys under which state is kept in an entity's data (see data); LOCK_UNTIL, RETRIED_UNTIL and
     * each entry in CRIMES hold game-tick deadlines that are compared against the current game
     * time rather than counted down.
     */
    private static final String LOCK_UNTIL = "JeremisJudicialConfiscationUntil";
    private static final String RETRIED_UNTIL = "JeremisRecentlyRetriedUntil";
    private static final String CRIMES = "JeremisJudgementCrimes";
    private static final String DEATH_SENTENCE = "JeremisDeathSentence";
    private static final String ACTIVE_SENTENCES = "JeremisActiveDeathSentences";
    private static final String WEAPON_STATE = "JeremisJudicialWeaponState";
    private static final String WEAPON_OWNER = "JeremisJudicialWeaponOwner";
    private static final String WEAPON_MARKER = "JeremisJudicialWeapon";
    private static final String PERSISTED = "PlayerPersisted";
    private static final String GUILTY_VERDICTS = "JeremisJudicialGuiltyVerdicts";
    private static final String DEATH_PENALTY_TRIALS = "JeremisJudicialDeathPenaltyTrials";
    private static final String FULFILLED_EXECUTIONS = "JeremisJudicialFulfilledExecutions";
    private static final String DEADLY_CLASH_WINS = "JeremisJudicialDeadlyClashWins";
    private static final String LAST_DIMENSION = "JeremisJudicialLastDimension";
    private static final String LAST_EXPERIENCE_LEVEL = "JeremisJudicialLastExperienceLevel";
    private static final String LAST_POTION_COUNT = "JeremisJudicialLastPotionCount";
    /**
     * Ticks a recorded crime stays chargeable: 72,000 ticks is one hour at 20 ticks per second, or
     * three 24,000-tick days.
     */
    private static final long CRIME_LIFETIME = 72_000L;
    /**
     * Ticks the Executioner's Sword spends on item cooldown after each counted execution strike,
     * so counted strikes come at most once a second.
     */
    private static final int DEAD_END_RAINBOW_COOLDOWN = 20;
    /**
     * Delay used for the mind-game, evidence and intermission deadlines; 60 ticks is the three
     * seconds announced to the court.
     */
    private static final long CHOICE_GUI_PAUSE_TICKS = 60;

    /**
     * Each constant is a chargeable offence; guilty decides, per constant, whether it comes from
     * live inventory or stats or from a timestamp stored by recordCrime, and charge is the text
     * read out in court.
     */
    public enum Crime {
        ATTACKED_PLAYER("Assaulting another player"),
        KILLED_PLAYER("Murdering another player"),
        ATTACKED_VILLAGER("Assaulting a Villager"),
        KILLED_VILLAGER("Murdering a Villager"),
        ATTACKED_GOLEM("Assaulting an Iron Golem"),
        KILLED_GOLEM("Murdering an Iron Golem"),
        ATTACKED_PASSIVE("Assaulting a peaceful creature"),
        KILLED_PASSIVE("Murdering a peaceful creature"),
        EXPLOSIVES("Illegal possession of explosives without a license"),
        THEFT("Theft and trespassing on protected village property"),
        VANDALISM("Vandalism and destruction of private property"),
        TAX_EVASION("Tax evasion through intentional death"),
        DIMENSION_TRAVEL("Crimes against Christ through unlawful dimensional travel"),
        WEAPON("Unlawful possession of a weapon"),
        WITCHCRAFT("Practicing witchcraft"),
        POTIONS("Illegal Drug Manufacturing"),
        BREWED_POTION("Possession of controlled substances"),
        INSOMNIA("Crimes against the laws of your parents"),
        MONOPOLY("Unlawful monopolization of goods");

        final String charge;

        Crime(String charge) { this.charge = charge; }
    }

    /**
     * Persisted by name under WEAPON_STATE; NONE means no weapon should be manifested, and
     * EXECUTIONERS_SWORD is forced whenever the caster holds an active sentence.
     */
    public enum JudicialWeaponState {
        NONE,
        GAVEL,
        LONG_GAVEL,
        EXECUTIONERS_SWORD
    }

    /**
     * Per-charge flow driven by tick: MIND_GAME collects pleas and the prediction, EVIDENCE_PAUSE
     * waits before the question, EVIDENCE awaits the caster's answer, INTERMISSION waits before
     * the next charge, and APPEAL is the defendant's window after the verdict.
     */
    private enum Phase { MIND_GAME, EVIDENCE_PAUSE, EVIDENCE, INTERMISSION, APPEAL }

    private enum Plea { CONFESS, DENY, SILENCE }

    /**
     * Hidden truth of a piece of evidence; the caster earns the evidence point by naming the same
     * conclusion.
     */
    private enum EvidenceConclusion { PROVES, INCONCLUSIVE, DOES_NOT_PROVE }

    /**
     * Stored per caster between requesting a domain and its formation, holding the chosen
     * defendant's UUID.
     */
    private record Pending(UUID target, boolean ultimate) {}
    /**
     * Where and how a captured entity stood before the trial, used by endTrial to put it back,
     * including its gravity flag because bind turns gravity off.
     */
    private record ReturnPoint(ResourceKey<Level> dimension, Vec3 position, float yRot, float xRot, boolean noGravity) {}
    private record Evidence(String text, EvidenceConclusion conclusion) {}

    private record EvidenceChoice(EvidenceConclusion conclusion, String text) {}

    /**
     * correctChoice is the index within choices whose conclusion matches the evidence, as computed
     * by buildEvidenceChallenge.
     */
    private record EvidenceChallenge(String question, List<EvidenceChoice> choices, int correctChoice) {}

    /**
     * Mutable state for one court session; the same instance is mapped from every participant's
     * UUID, so a change made through any participant is seen by every handler.
     */
    private static final class Trial {
        final UUID caster;
        final UUID defendant;
        final boolean ultimate;
        final boolean retrial;
        final List<Crime> charges;
        final Vec3 casterPos;
        final Vec3 defendantPos;
        /**
         * One hidden conclusion per charge, read at the same index as charges.
         */
        final List<EvidenceConclusion> evidenceOrder;
        final Map<UUID, ReturnPoint> returnPoints;
        /**
         * Everyone captured except the caster; their votes decide the defending plea.
         */
        final Set<UUID> voters;
        final Map<UUID, Plea> votes = new LinkedHashMap<>();
        /**
         * index is the charge under way, points the raw sentence points before any retrial
         * doubling, completed the number of charges fully scored.
         */
        int index;
        int points;
        int completed;
        Phase phase = Phase.MIND_GAME;
        Plea plea;
        Plea prediction;
        Evidence evidence;
        EvidenceChallenge challenge;
        boolean retrialForbidden;
        /**
         * Overworld game tick at which tick acts on the current phase; every phase change sets a
         * new one.
         */
        long deadline;

        Trial(UUID caster, UUID defendant, boolean ultimate, boolean retrial, List<Crime> charges,
                List<EvidenceConclusion> evidenceOrder, Vec3 casterPos, Vec3 defendantPos,
                Map<UUID, ReturnPoint> returnPoints, Set<UUID> voters, long now) {
            this.caster = caster;
            this.defendant = defendant;
            this.ultimate = ultimate;
            this.retrial = retrial;
            this.charges = charges;
            this.casterPos = casterPos;
            this.defendantPos = defendantPos;
            this.evidenceOrder = evidenceOrder;
            this.returnPoints = returnPoints;
            this.voters = voters;
            // This first deadline is normally replaced by reveal's shorter one right after start
            // or startRetrial registers the trial.
            this.deadline = now + 100;
        }
    }

    /**
     * Each participant UUID, including caster and defendant, maps to its shared Trial; presence
     * here is also what isInCourt and the skill block test.
     */
    private static final Map<UUID, Trial> BY_PARTICIPANT = new HashMap<>();
    /**
     * Caster UUID to the defendant chosen before the domain forms; consumed by onDomainFormed.
     */
    private static final Map<UUID, Pending> PENDING = new HashMap<>();
    /**
     * UUIDs of entities carrying a death sentence, so tick can keep non-players' sentences
     * running; online players are handled through the player list instead.
     */
    private static final Set<UUID> SENTENCED = new HashSet<>();
    /**
     * Targets whose death was triggered by a completed execution strike and not yet confirmed by
     * confirmExecutionDeath.
     */
    private static final Set<UUID> EXECUTING = new HashSet<>();
    private static boolean initialized;
    /**
     * The server whose entities the static maps describe; every Trial resolves entities through
     * it.
     */
    private static MinecraftServer activeServer;

    private DeadlySentencingManager() {}

    /**
     * Repeated calls are no-ops, so the activation listener is registered only once and never runs
     * twice per activation.
     */
    public static void init() {
        if (initialized) return;
        initialized = true;
        SkillEvents.ACTIVATE_SKILL.register(DeadlySentencingManager::blockConfiscatedSkills);
    }

    /**
     * Spends 5,000 magicules and places the caster's weapon in the main hand: the Executioner's
     * Sword while any sentence is active, otherwise the Gavel. Mastery and the short cooldown are
     * applied only when the summon succeeds.
     */
    public static boolean summonWeapon(ServerPlayer player, ManasSkillInstance instance, int mode) {
        if (player == null || instance == null || instance.onCoolDown(mode)) return false;
        IExistence existence = TensuraStorages.getExistenceFrom(player);
        // The 0.001 margin lets a balance that floating-point arithmetic left just under 5,000
        // still pay.
        if (existence.getMagicule() + 0.001 < 5_000.0) {
            player.displayClientMessage(Component.literal("Not enough Magicules. Summon Gavel costs 5,000 MP.")
                    .withStyle(ChatFormatting.RED), true);
            return false;
        }
        existence.setMagicule(existence.getMagicule() - 5_000.0); existence.markDirty();
        JudicialWeaponState state = hasActiveSentence(player)
                ? JudicialWeaponState.EXECUTIONERS_SWORD
                : JudicialWeaponState.GAVEL;
        setWeaponState(player, state);
        rebuildWeapon(player, state, true);
        instance.setCoolDown(1, mode);
        instance.addMasteryPoint(player, 1.0);
        instance.markDirty();
        return true;
    }

    /**
     * Spends 20,000 magicules to count how many Crime values guilty accepts for the looked-at
     * entity within 24 blocks, and shows only that number to the caster; it neither starts a trial
     * nor names the crimes.
     */
    public static boolean useJudgement(ServerPlayer player, ManasSkillInstance instance, int mode) {
        if (player == null || instance == null || instance.onCoolDown(mode)) return false;
        LivingEntity target = ObjectSelectionHelper.getTargetingEntity(player, 24, false);
        if (target == null || target == player) {
            player.displayClientMessage(Component.literal("Look directly at a player or NPC within 24 blocks.")
                    .withStyle(ChatFormatting.RED), true);
            return false;
        }
        IExistence existence = TensuraStorages.getExistenceFrom(player);
        if (existence.getMagicule() + 0.001 < 20_000.0) {
            player.displayClientMessage(Component.literal("Not enough Magicules. Judgement costs 20,000 MP.")
                    .withStyle(ChatFormatting.RED), true);
            return false;
        }
        existence.setMagicule(existence.getMagicule() - 20_000.0); existence.markDirty();
        int count = 0;
        // Example: a player holding a sword with TNT in their inventory, no recorded crimes, low
        // stack counts and recent rest shows 2, for WEAPON and EXPLOSIVES.
        for (Crime crime : Crime.values()) if (guilty(target, crime)) count++;
        player.displayClientMessage(Component.literal(Integer.toString(count)).withStyle(ChatFormatting.GOLD), true);
        instance.setCoolDown(1, mode);
        instance.addMasteryPoint(player, 1.0);
        instance.markDirty();
        return true;
    }

    /**
     * Swaps the held weapon between forms: a Gavel becomes a Long Gavel and any other kind becomes
     * a Gavel, replacing the stack in the given hand directly. It does nothing while a sentence is
     * active, so the stored state stays EXECUTIONERS_SWORD for as long as one is.
     */
    public static void transformGavel(ServerPlayer player, InteractionHand hand, JudicialWeaponItem.Kind current) {
        if (player == null || hasActiveSentence(player)) return;
        JudicialWeaponState next = current == JudicialWeaponItem.Kind.GAVEL
                ? JudicialWeaponState.LONG_GAVEL
                : JudicialWeaponState.GAVEL;
        setWeaponState(player, next);
        ItemStack replacement = createWeapon(player, next);
        player.setItemInHand(hand, replacement);
        player.playNotifySound(SoundEvents.ARMOR_EQUIP_NETHERITE.value(), SoundSource.PLAYERS, 0.65F,
                next == JudicialWeaponState.LONG_GAVEL ? 0.7F : 1.0F);
    }

    /**
     * Reports whether the caster still has an unexpired or infinite entry in ACTIVE_SENTENCES,
     * pruning expired entries as a side effect and writing the pruned list back. It walks
     * backwards so removing entry i does not shift entries not yet checked.
     */
    public static boolean hasActiveSentence(ServerPlayer caster) {
        if (caster == null) return false;
        long now = caster.level().getGameTime();
        ListTag records = data(caster).getList(ACTIVE_SENTENCES, Tag.TAG_COMPOUND);
        boolean active = false;
        for (int i = records.size() - 1; i >= 0; i--) {
            CompoundTag entry = records.getCompound(i);
            if (entry.getBoolean("Infinite") || entry.getLong("Expires") > now) active = true;
            else records.remove(i);
        }
        data(caster).put(ACTIVE_SENTENCES, records);
        return active;
    }

    /**
     * Accepts a stack only if it is a judicial weapon of the requested kind, carries the manifest
     * marker and this player's UUID as owner, the player still owns either judicial skill, and the
     * kind matches the authoritative form: the sword during a sentence, otherwise the stored
     * state. Only a marker or owner failure tells the player why.
     */
    public static boolean isAuthorizedWeapon(ServerPlayer player, ItemStack stack,
            JudicialWeaponItem.Kind kind) {
        if (player == null || stack == null || stack.isEmpty()
                || !(stack.getItem() instanceof JudicialWeaponItem weapon)
                || weapon.kind() != kind) return false;
        CompoundTag custom = stack.getOrDefault(DataComponents.CUSTOM_DATA, CustomData.EMPTY).copyTag();
        if (!custom.getBoolean(WEAPON_MARKER) || !custom.hasUUID(WEAPON_OWNER)
                || !player.getUUID().equals(custom.getUUID(WEAPON_OWNER))) {
            player.displayClientMessage(Component.literal("Judgeman's weapon rejects everyone except its owner.")
                    .withStyle(ChatFormatting.RED), true);
            return false;
        }
        if (!ownsJudicialSkill(player)) return false;
        JudicialWeaponState authoritative = hasActiveSentence(player)
                ? JudicialWeaponState.EXECUTIONERS_SWORD
                : weaponState(player);
        return authoritative == stateFor(kind);
    }

    public static boolean isJudicialWeapon(ItemStack stack) {
        return stack != null && !stack.isEmpty() && stack.getItem() instanceof JudicialWeaponItem;
    }

    /**
     * Separates stacks made by createWeapon, which carry the marker, from other judicial weapon
     * items; only marked stacks are cleared by removeJudicialWeapons.
     */
    public static boolean isManifestedWeapon(ItemStack stack) {
        if (!isJudicialWeapon(stack)) return false;
        CompoundTag custom = stack.getOrDefault(DataComponents.CUSTOM_DATA, CustomData.EMPTY).copyTag();
        return custom.getBoolean(WEAPON_MARKER);
    }

    /**
     * Counts one execution strike when the caster hits their own sentenced target with an
     * authorized, off-cooldown Executioner's Sword. It returns true only when the strike that
     * reaches RequiredHits actually kills the target; every earlier strike and every rejected one
     * returns false. Example: with RequiredHits 3 the first and second counted strikes return
     * false and the third returns true.
     */
    public static boolean handleExecutionStrike(ServerPlayer attacker, LivingEntity target) {
        // A target with at least 40 ticks of invulnerability left is not struck.
        if (attacker == null || target == null || target.invulnerableTime >= 40) return false;
        ItemStack held = attacker.getMainHandItem();
        if (!(held.getItem() instanceof JudicialWeaponItem weapon)
                || weapon.kind() != JudicialWeaponItem.Kind.EXECUTIONERS_SWORD
                || !isAuthorizedWeapon(attacker, held, weapon.kind())
                || attacker.getCooldowns().isOnCooldown(held.getItem())) return false;
        CompoundTag sentence = data(target).getCompound(DEATH_SENTENCE);
        if (sentence.isEmpty() || sentence.getBoolean("Fulfilled") || !sentence.hasUUID("Caster")
                || !attacker.getUUID().equals(sentence.getUUID("Caster"))) return false;
        long now = attacker.level().getGameTime();
        // An expired finite sentence is removed here rather than waiting for tickSentence.
        if (!sentence.getBoolean("Infinite") && sentence.getLong("Expires") <= now) {
            clearSentence(target, sentence);
            return false;
        }
        // The cooldown is applied before counting, so each counted strike starts its own 20-tick
        // wait.
        attacker.getCooldowns().addCooldown(held.getItem(), DEAD_END_RAINBOW_COOLDOWN);
        int hits = sentence.getInt("Hits") + 1;
        sentence.putInt("Hits", hits);
        // The new hit count is written back at once, so it persists even while the sentence is
        // incomplete.
        data(target).put(DEATH_SENTENCE, sentence);
        attacker.displayClientMessage(Component.literal("[JUDGEMAN] Execution strike " + hits + "/"
                + sentence.getInt("RequiredHits") + ".").withStyle(ChatFormatting.GOLD), true);
        if (hits < sentence.getInt("RequiredHits")) return false;
        // Marking the sentence fulfilled and adding the target to EXECUTING before die means
        // isMatchingSentence already returns false and isExecuting true while the death is
        // processed, and confirmExecutionDeath will accept it.
        sentence.putBoolean("Fulfilled", true);
        data(target).put(DEATH_SENTENCE, sentence);
        EXECUTING.add(target.getUUID());
        target.invulnerableTime = 0;
        target.setHealth(0.0F);
        target.die(attacker.damageSources().playerAttack(attacker));
        // If the death did not take, the target leaves EXECUTING and Fulfilled is reset, so the
        // sentence can still be carried out.
        if (target.isDeadOrDying()) {
            confirmExecutionDeath(target);
            return true;
        }
        EXECUTING.remove(target.getUUID());
        sentence.putBoolean("Fulfilled", false);
        data(target).put(DEATH_SENTENCE, sentence);
        return false;
    }

    /**
     * True while the attacker is the recorded caster of the target's unfulfilled sentence; expiry
     * is not checked here.
     */
    public static boolean isMatchingSentence(ServerPlayer attacker, LivingEntity target) {
        if (attacker == null || target == null) return false;
        CompoundTag sentence = data(target).getCompound(DEATH_SENTENCE);
        return !sentence.isEmpty() && !sentence.getBoolean("Fulfilled")
                && sentence.hasUUID("Caster") && attacker.getUUID().equals(sentence.getUUID("Caster"));
    }

    public static boolean isExecuting(LivingEntity entity) {
        return entity != null && EXECUTING.contains(entity.getUUID());
    }

    /**
     * Finalises an execution only for a target placed in EXECUTING by handleExecutionStrike, so a
     * second call or an unrelated death does nothing. The sentence is removed from the target
     * whether or not the caster is online; the caster's active-sentence entry, execution counter
     * and weapon form are updated only if the caster is found on the server.
     */
    public static void confirmExecutionDeath(LivingEntity target) {
        if (target == null || !EXECUTING.remove(target.getUUID())) return;
        CompoundTag sentence = data(target).getCompound(DEATH_SENTENCE);
        UUID casterId = sentence.hasUUID("Caster") ? sentence.getUUID("Caster") : null;
        data(target).remove(DEATH_SENTENCE);
        SENTENCED.remove(target.getUUID());
        MinecraftServer server = target.getServer();
        ServerPlayer caster = server == null || casterId == null
                ? null : server.getPlayerList().getPlayer(casterId);
        if (caster != null) {
            removeActiveSentence(caster, target.getUUID());
            incrementProgress(caster, FULFILLED_EXECUTIONS);
            caster.sendSystemMessage(Component
                    .literal("[JUDGEMAN] The sentence has been carried out.")
                    .withStyle(ChatFormatting.GOLD, ChatFormatting.BOLD));
            reconcileWeapon(caster);
        }
    }

    /**
     * Skill-activation listener: it lets the Divine Law adjourn activation through, then cancels
     * any activation by an actor whose confiscation deadline has not passed or who is in a court.
     */
    private static EventResult blockConfiscatedSkills(Changeable<ManasSkillInstance> selected,
            LivingEntity actor, int held, int mode) {
        if (isDivineAdjournActivation(selected, actor, mode)) return EventResult.pass();
        // Confiscation is checked only on the server; the court check below still applies on
        // either side.
        if (actor != null && !actor.level().isClientSide()
                && data(actor).getLong(LOCK_UNTIL) > actor.level().getGameTime()) {
            if (actor instanceof ServerPlayer player) player.displayClientMessage(
                    Component.literal("[JUDGEMAN] Your active Skills are confiscated.")
                            .withStyle(ChatFormatting.RED), true);
            return EventResult.interruptFalse();
        }
        if (actor != null && isInCourt(actor)) {
            if (actor instanceof ServerPlayer player) player.displayClientMessage(
                    Component.literal("[JUDGEMAN] Skills are prohibited within this courtroom.")
                            .withStyle(ChatFormatting.RED), true);
            return EventResult.interruptFalse();
        }
        return EventResult.pass();
    }

    /**
     * True only for the caster of a running Divine Law trial outside the appeal window activating
     * Divine Law in its supreme mode; openCourt treats that activation as an adjournment, so it
     * must not be blocked as a courtroom skill.
     */
    private static boolean isDivineAdjournActivation(Changeable<ManasSkillInstance> selected,
            LivingEntity actor, int mode) {
        if (!(actor instanceof ServerPlayer player) || selected == null || selected.isEmpty()
                || mode != DivineLawSkill.MODE_SUPREME_DEADLY_SENTENCING) return false;
        Trial trial = BY_PARTICIPANT.get(player.getUUID());
        return trial != null && trial.ultimate && trial.phase != Phase.APPEAL
                && trial.caster.equals(player.getUUID())
                && selected.get().getSkill() == ModSkills.DIVINE_LAW.get();
    }

    /**
     * Starts the domain for a new court, or adjourns the caster's running Divine Law trial when
     * that domain is already up. The trial itself is not created here: the defendant goes into
     * PENDING and onDomainFormed begins the trial once DomainManager reports the domain formed.
     */
    public static void openCourt(ServerPlayer caster, boolean ultimate, ManasSkillInstance skill) {
        if (caster == null || caster.getServer() == null) return;
        // Registering the server here resets the static maps if it differs from the last one seen.
        setServer(caster.getServer());
        DomainManager.DomainType domainType = ultimate ? DomainManager.DomainType.DIVINE_LAW
                : DomainManager.DomainType.DEADLY_SENTENCING;
        // With the domain already active, only a Divine Law caster outside the appeal phase gets
        // the adjournment; every other repeat activation is ignored.
        if (DomainManager.isDomainActive(caster, domainType)) {
            Trial trial = BY_PARTICIPANT.get(caster.getUUID());
            if (ultimate && trial != null && trial.ultimate
                    && trial.phase != Phase.APPEAL && trial.caster.equals(caster.getUUID())) {
                caster.closeContainer();
                broadcast(trial, "[JUDGEMAN] The caster adjourned Divine Law with "
                        + verdictPoints(trial) + "P collected.");
                finish(trial, true);
            }
            return;
        }
        // A caster already taking part in any trial, in any role, cannot open another.
        if (BY_PARTICIPANT.containsKey(caster.getUUID())) return;
        LivingEntity target = ObjectSelectionHelper.getTargetingEntity(caster, 24, false);
        // The defendant must be another entity not already captured by a trial.
        if (target == null || target == caster || BY_PARTICIPANT.containsKey(target.getUUID())) {
            caster.displayClientMessage(Component.literal("Look directly at a defendant within 24 blocks.")
                    .withStyle(ChatFormatting.RED), true);
            return;
        }
        // Pending is stored before the domain request so the formed callback can find it, and
        // removed again if the domain cannot begin.
        PENDING.put(caster.getUUID(), new Pending(target.getUUID(), ultimate));
        if (!DomainManager.beginExternalDomain(caster, domainType))
            PENDING.remove(caster.getUUID());
    }

    /**
     * Consumes the pending target; if it is no longer loaded in any level, the new domain
     * collapses instead of holding an empty court. The ultimate flag passed here, not the one
     * stored in Pending, decides the trial type.
     */
    public static void onDomainFormed(ServerPlayer caster, boolean ultimate) {
        Pending pending = PENDING.remove(caster.getUUID());
        if (pending == null || caster.getServer() == null) return;
        LivingEntity target = living(caster.getServer(), pending.target());
        if (target == null) { collapse(caster); return; }
        start(caster, target, ultimate, false, null);
    }

    /**
     * Ends any trial the caster is part of and returns everyone to their saved spots; dropping
     * PENDING stops a later formed callback from starting a court.
     */
    public static void onDomainEnded(ServerPlayer caster) {
        if (caster == null) return;
        PENDING.remove(caster.getUUID());
        Trial trial = BY_PARTICIPANT.get(caster.getUUID());
        if (trial != null) endTrial(trial, true);
    }

    public static UUID activeDefendant(ServerPlayer caster) {
        Trial trial = caster == null ? null : BY_PARTICIPANT.get(caster.getUUID());
        return trial == null ? null : trial.defendant;
    }

    /**
     * Stores a pending court without requesting a domain, so a later onDomainFormed for this
     * caster starts the trial against the given defendant.
     */
    public static void queueCourtAfterClash(ServerPlayer caster, UUID defendant, boolean ultimate) {
        if (caster != null && defendant != null) {
            PENDING.put(caster.getUUID(), new Pending(defendant, ultimate));
        }
    }

    public static void cancelPendingCourt(UUID caster) {
        if (caster != null) PENDING.remove(caster);
    }

    /**
     * Builds and seats a new trial with 5 charges for Divine Law or 3 otherwise, then the
     * participant list, return points and voters. With no chargeable crime the court collapses
     * without a trial. The trial is registered before the teleports and reveal, so tick and
     * handleGui can already find it.
     */
    private static void start(ServerPlayer caster, LivingEntity defendant, boolean ultimate,
            boolean retrial, List<Crime> avoid) {
        // Deadlines throughout use overworld game time, whichever level the court stands in.
        long now = caster.getServer().overworld().getGameTime();
        int count = ultimate ? 5 : 3;
        List<Crime> charges = selectCharges(defendant, count, avoid);
        if (charges.isEmpty()) {
            announceNoCrimes(caster, defendant);
            collapse(caster);
            return;
        }
        // The caster and defendant are added if DomainManager's list lacks them, so both always
        // get return points and the defendant always votes.
        List<LivingEntity> captured =
                new ArrayList<>(DomainManager.judicialParticipants(caster));
        if (captured.stream().noneMatch(member -> member.getUUID().equals(caster.getUUID()))) {
            captured.add(caster);
        }
        if (captured.stream().noneMatch(member -> member.getUUID().equals(defendant.getUUID()))) {
            captured.add(defendant);
        }
        Map<UUID, ReturnPoint> returnPoints = new LinkedHashMap<>();
        Set<UUID> voters = new LinkedHashSet<>();
        for (LivingEntity entity : captured) {
            returnPoints.put(entity.getUUID(), new ReturnPoint(entity.level().dimension(),
                    entity.position(), entity.getYRot(), entity.getXRot(), entity.isNoGravity()));
            // Everyone but the caster votes, including the defendant and any other captured
            // entities.
            if (!entity.getUUID().equals(caster.getUUID())) voters.add(entity.getUUID());
        }
        Vec3 casterSeat = DomainManager.judicialCasterSeat(caster);
        Vec3 defendantSeat = DomainManager.judicialDefendantSeat(caster);
        Trial trial = new Trial(caster.getUUID(), defendant.getUUID(), ultimate, retrial,
                charges, evidenceOrder(caster.getServer(), charges.size()), casterSeat,
                defendantSeat, returnPoints, voters, now);
        registerTrial(trial);
        defendant.teleportTo(trial.defendantPos.x, trial.defendantPos.y, trial.defendantPos.z);
        caster.teleportTo(trial.casterPos.x, trial.casterPos.y, trial.casterPos.z);
        reveal(trial);
    }

    /**
     * Opens the charge at trial.index: builds its evidence from the planned conclusion, resets the
     * per-charge fields, announces the charge, shows the evidence privately to the caster and
     * opens the menus. tick also calls it to leave INTERMISSION. A missing caster or defendant
     * ends the trial with participants restored.
     */
    private static void reveal(Trial trial) {
        MinecraftServer server = server(trial);
        if (server == null) return;
        ServerPlayer caster = server.getPlayerList().getPlayer(trial.caster);
        LivingEntity defendant = living(server, trial.defendant);
        if (caster == null || defendant == null) {
            endTrial(trial, true);
            if (caster != null) collapse(caster);
            return;
        }
        Crime crime = trial.charges.get(trial.index);
        trial.evidence = evidence(
                defendant, crime, trial.evidenceOrder.get(trial.index));
        // Clearing plea, prediction, challenge and votes keeps answers from the previous charge
        // out of this one.
        trial.phase = Phase.MIND_GAME; trial.plea = null; trial.prediction = null;
        trial.challenge = null;
        trial.votes.clear(); trial.deadline = server.overworld().getGameTime() + CHOICE_GUI_PAUSE_TICKS;
        broadcast(trial, "[JUDGEMAN] CHARGE " + (trial.index + 1) + ": " + crime.charge + ".");
        caster.sendSystemMessage(Component.literal("[PRIVATE EVIDENCE] " + trial.evidence.text())
                .withStyle(ChatFormatting.GOLD));
        openMindGame(trial);
    }

    /**
     * Picks count charges from the crimes guilty accepts, putting crimes not in avoid (the
     * previous trial's charges during a retrial) first, each group in random order. When fewer
     * crimes are eligible than count, the list is reshuffled and reused, so a charge can repeat.
     * Example: eligible THEFT and WEAPON with count 3 gives each once, then one of them again. An
     * empty result means no crimes.
     */
    private static List<Crime> selectCharges(LivingEntity defendant, int count,
            List<Crime> avoid) {
        ArrayList<Crime> eligible = new ArrayList<>();
        for (Crime crime : Crime.values()) if (guilty(defendant, crime)) eligible.add(crime);
        if (eligible.isEmpty()) return List.of();

        ArrayList<Crime> fresh = new ArrayList<>();
        ArrayList<Crime> repeated = new ArrayList<>();
        for (Crime crime : eligible) {
            if (avoid != null && avoid.contains(crime)) repeated.add(crime); else fresh.add(crime);
        }
        Collections.shuffle(fresh);
        Collections.shuffle(repeated);
        ArrayList<Crime> order = new ArrayList<>(fresh);
        order.addAll(repeated);
        if (order.isEmpty()) order.addAll(eligible);

        ArrayList<Crime> selected = new ArrayList<>(count);
        int cursor = 0;
        while (selected.size() < count) {
            if (cursor >= order.size()) { Collections.shuffle(order); cursor = 0; }
            selected.add(order.get(cursor++));
        }
        return selected;
    }

    private static void announceNoCrimes(ServerPlayer caster, LivingEntity defendant) {
        Component message = Component
                .literal("[JUDGEMAN] No valid recorded or current crimes exist. The Domain collapses.")
                .withStyle(ChatFormatting.GOLD, ChatFormatting.BOLD);
        caster.sendSystemMessage(message);
        if (defendant instanceof ServerPlayer player && player != caster) {
            player.sendSystemMessage(message);
        }
    }

    /**
     * Plans the hidden conclusion for each charge: up to one of each conclusion first, the rest
     * random, then a Fisher-Yates shuffle using the overworld random. Example: 3 charges get each
     * conclusion exactly once in random order; 5 charges get all three plus two random extras. The
     * returned list is unmodifiable.
     */
    private static List<EvidenceConclusion> evidenceOrder(MinecraftServer server, int count) {
        ArrayList<EvidenceConclusion> order = new ArrayList<>(Math.max(0, count));
        EvidenceConclusion[] conclusions = EvidenceConclusion.values();
        for (EvidenceConclusion conclusion : conclusions) {
            if (order.size() >= count) break;
            order.add(conclusion);
        }
        while (order.size() < count) {
            order.add(conclusions[server.overworld().getRandom().nextInt(conclusions.length)]);
        }
        for (int i = order.size() - 1; i > 0; i--) {
            Collections.swap(order, i, server.overworld().getRandom().nextInt(i + 1));
        }
        return List.copyOf(order);
    }

    /**
     * Only the PROVES text can depend on the defendant; the other two depend on the crime alone.
     */
    private static Evidence evidence(LivingEntity defendant, Crime crime,
            EvidenceConclusion conclusion) {
        String text = switch (conclusion) {
            case PROVES -> directEvidence(defendant, crime);
            case INCONCLUSIVE -> inconclusiveEvidence(crime);
            case DOES_NOT_PROVE -> nonProvingEvidence(crime);
        };
        return new Evidence(text, conclusion);
    }

    /**
     * Each crime has one fixed line; only EXPLOSIVES varies, naming TNT when a player defendant
     * carries it.
     */
    private static String directEvidence(LivingEntity defendant, Crime crime) {
        Player player = defendant instanceof Player asPlayer ? asPlayer : null;
        return switch (crime) {
            case ATTACKED_PLAYER ->
                "Combat records identify the defendant as the source of damage dealt to another player.";
            case KILLED_PLAYER -> "The death record identifies the defendant as the player victim's killer.";
            case ATTACKED_VILLAGER ->
                "Village protection records identify the defendant as the source of damage to a Villager.";
            case KILLED_VILLAGER -> "Village death records identify the defendant as the Villager's killer.";
            case ATTACKED_GOLEM ->
                "Village defense records identify the defendant as the source of damage to an Iron Golem.";
            case KILLED_GOLEM -> "Village defense records identify the defendant as the Iron Golem's killer.";
            case ATTACKED_PASSIVE ->
                "Wildlife records identify the defendant as the source of damage to a peaceful creature.";
            case KILLED_PASSIVE ->
                "Wildlife death records identify the defendant as the peaceful creature's killer.";
            case EXPLOSIVES ->
                player != null && has(player, Items.TNT)
                        ? "TNT was found in the defendant's inventory at the time of inspection."
                        : "Prohibited explosive material was found in the defendant's inventory at the time of inspection.";
            case THEFT ->
                "Protected-property records identify the defendant taking goods from village property.";
            case VANDALISM ->
                "Protected-property records identify the exact blocks destroyed by the defendant.";
            case TAX_EVASION ->
                "The civic ledger records an intentional death used by the defendant to evade an assessed tax.";
            case DIMENSION_TRAVEL ->
                "Dimensional travel records identify the defendant beyond the Overworld.";
            case WEAPON ->
                "A prohibited weapon was detected in the defendant's inventory at the time of inspection.";
            case WITCHCRAFT ->
                "Enchanting records identify the defendant spending experience at an Enchanting Table.";
            case POTIONS ->
                "Brewing records identify the defendant creating a controlled potion.";
            case BREWED_POTION ->
                "Prepared controlled potions were found in the defendant's inventory at the time of inspection.";
            case INSOMNIA ->
                "Rest records establish that the defendant remained awake for at least three Minecraft days.";
            case MONOPOLY ->
                "Inventory records show the defendant holding more than two full stacks of one kind of goods.";
        };
    }

    /**
     * Attack and kill charges against the same kind of victim share one text here and in
     * nonProvingEvidence.
     */
    private static String inconclusiveEvidence(Crime crime) {
        return switch (crime) {
            case ATTACKED_PLAYER, KILLED_PLAYER ->
                "A weapon capable of causing the reported harm was found among the defendant's possessions, but no record connects it to the incident.";
            case ATTACKED_VILLAGER, KILLED_VILLAGER ->
                "The defendant was recorded near the village during the incident, but the record does not identify who harmed the Villager.";
            case ATTACKED_GOLEM, KILLED_GOLEM ->
                "The defendant carried a tool capable of damaging an Iron Golem, but no defense record identifies the attacker.";
            case ATTACKED_PASSIVE, KILLED_PASSIVE ->
                "The defendant was near the affected creature and carried a weapon, but no wildlife record links the weapon to the injury.";
            case EXPLOSIVES ->
                "Gunpowder and sand were found near the defendant, but no completed explosive or ownership record was found.";
            case THEFT ->
                "The defendant entered the protected village near the time goods disappeared, but no record shows them taking anything.";
            case VANDALISM ->
                "The defendant possessed a suitable tool near the damaged property, but the block record does not identify who used it.";
            case TAX_EVASION ->
                "The defendant died while a tax remained unpaid, but the ledger does not establish that the death was intentional.";
            case DIMENSION_TRAVEL ->
                "Netherrack was found in the defendant's inventory, but it could have been obtained from another person.";
            case WEAPON ->
                "A weapon was found near the defendant, but no inventory or ownership record connects it to them.";
            case WITCHCRAFT ->
                "An enchanted item was found in the defendant's inventory, but it may have been obtained already enchanted.";
            case POTIONS ->
                "Brewing ingredients were found among the defendant's possessions, but no brewing transaction identifies them as the brewer.";
            case BREWED_POTION ->
                "Potion ingredients and empty bottles were found, but no controlled potion was found in the defendant's possession.";
            case INSOMNIA ->
                "Witnesses describe the defendant as exhausted, but no complete rest record covers the required three days.";
            case MONOPOLY ->
                "Trade records show unusually large purchases by the defendant, but do not establish a prohibited stockpile.";
        };
    }

    /**
     * These texts describe evidence with no link to the defendant, the case the caster should
     * answer with DOES_NOT_PROVE.
     */
    private static String nonProvingEvidence(Crime crime) {
        return switch (crime) {
            case ATTACKED_PLAYER, KILLED_PLAYER ->
                "The incident report confirms that a player was harmed, but contains no record, witness, or item linked to the defendant.";
            case ATTACKED_VILLAGER, KILLED_VILLAGER ->
                "The village report confirms harm to a Villager, but contains nothing that identifies or places the defendant.";
            case ATTACKED_GOLEM, KILLED_GOLEM ->
                "A damaged Iron Golem was recorded, but the submitted record contains no information about the defendant.";
            case ATTACKED_PASSIVE, KILLED_PASSIVE ->
                "A creature was harmed, but the submitted wildlife report does not mention or identify the defendant.";
            case EXPLOSIVES ->
                "An explosion was reported elsewhere, but no explosive material, ownership record, or location record links it to the defendant.";
            case THEFT ->
                "Goods were reported missing, but no witness, container record, or recovered item links the defendant to the loss.";
            case VANDALISM ->
                "Damaged property was recorded, but no block record, tool, or witness links the damage to the defendant.";
            case TAX_EVASION ->
                "The ledger shows a clerical discrepancy, but no assessed debt or intentional act is attributed to the defendant.";
            case DIMENSION_TRAVEL ->
                "A portal was activated, but its travel record contains no identity or item connected to the defendant.";
            case WEAPON ->
                "A prohibited weapon was reported in the area, but no possession or ownership record links it to the defendant.";
            case WITCHCRAFT ->
                "An Enchanting Table was used, but the transaction record identifies neither the defendant nor any item they possess.";
            case POTIONS ->
                "A potion was brewed somewhere in the region, but no ingredient, station, or transaction is connected to the defendant.";
            case BREWED_POTION ->
                "A controlled potion was recovered from another location, with no possession record linking it to the defendant.";
            case INSOMNIA ->
                "The defendant was seen awake once at night, which does not establish three Minecraft days without rest.";
            case MONOPOLY ->
                "A large stockpile exists in the market, but no inventory or ownership record attributes it to the defendant.";
        };
    }

    /**
     * Plea menu for one voting player; its vote-prefixed actions are parsed by handleGui. The
     * caster never receives this menu.
     */
    private static void openPlea(ServerPlayer player, Trial trial) {
        List<TensuraListMenu.Entry> buttons = new ArrayList<>();
        addCourtInfo(buttons, "DEFENDING CHOICE — CHARGE " + (trial.index + 1));
        addCourtInfo(buttons, "Charge: " + trial.charges.get(trial.index).charge);
        addCourtInfo(buttons, "Current sentence points: " + trial.points);
        buttons.add(entry("CONFESS — I committed the alleged act", "Confess to this charge.", "vote|confess"));
        buttons.add(entry("SILENCE — Make no statement", "Remain silent for this charge.", "vote|silence"));
        buttons.add(entry("DENY — I did not commit the alleged act", "Deny this charge.", "vote|deny"));
        TensuraListMenu.open(player, TensuraListMenu.Kind.COURT,
                "JUDGEMAN — CHARGE " + (trial.index + 1),
                "The court waits until both sides have answered.", buttons);
    }

    /**
     * Caster's prediction menu; the adjourn button is added only for Divine Law.
     */
    private static void openPrediction(ServerPlayer caster, Trial trial) {
        List<TensuraListMenu.Entry> buttons = new ArrayList<>();
        addCourtInfo(buttons, "CASTER CHOICE — CHARGE " + (trial.index + 1));
        addCourtInfo(buttons, "Charge: " + trial.charges.get(trial.index).charge);
        addCourtInfo(buttons, "Predict the defending side's hidden plea.");
        buttons.add(entry("EXPECT CONFESSION — they will confess", "Predict CONFESS.", "predict|confess"));
        buttons.add(entry("EXPECT SILENCE — they will say nothing", "Predict SILENCE.", "predict|silence"));
        buttons.add(entry("EXPECT DENIAL — they will deny the charge", "Predict DENY.", "predict|deny"));
        addAdjournControl(buttons, trial);
        TensuraListMenu.open(caster, TensuraListMenu.Kind.COURT, "JUDGEMAN — EXPECTED PLEA",
                "The court waits until both sides have answered.", buttons);
    }

    /**
     * Opens prediction and plea menus for whoever is online, skipping non-player voters, whose
     * pleas are chosen at random later. The closing resolve attempt finds no prediction yet, since
     * reveal has just cleared it.
     */
    private static void openMindGame(Trial trial) {
        MinecraftServer server = server(trial);
        if (server == null) return;
        ServerPlayer caster = server.getPlayerList().getPlayer(trial.caster);
        if (caster != null) openPrediction(caster, trial);
        for (UUID voterId : trial.voters) {
            LivingEntity voter = living(server, voterId);
            if (voter instanceof ServerPlayer player) openPlea(player, trial);
        }
        maybeResolveMindGame(trial);
    }

    /**
     * Lists the three conclusions as A, B and C in the challenge's shuffled order; each action
     * carries the index that handleGui compares with correctChoice.
     */
    private static void openEvidenceChallenge(ServerPlayer caster, Trial trial) {
        List<TensuraListMenu.Entry> buttons = new ArrayList<>();
        addCourtInfo(buttons, "EVIDENCE CHALLENGE — CHARGE " + (trial.index + 1));
        addCourtInfo(buttons, "Charge: " + trial.charges.get(trial.index).charge);
        addCourtInfo(buttons, "Evidence: " + trial.evidence.text());
        addCourtInfo(buttons, "Question: " + trial.challenge.question());
        for (int i = 0; i < trial.challenge.choices().size(); i++) {
            String letter = Character.toString((char) ('A' + i));
            EvidenceChoice choice = trial.challenge.choices().get(i);
            buttons.add(entry(letter + " — " + evidenceChoiceSummary(choice), choice.text(), "evidence|" + i));
        }
        addAdjournControl(buttons, trial);
        TensuraListMenu.open(caster, TensuraListMenu.Kind.COURT, "JUDGEMAN — EVIDENCE CHALLENGE",
                "Read the evidence and every option before choosing.", buttons);
    }

    private static TensuraListMenu.Entry entry(String label, String description, String action) {
        return new TensuraListMenu.Entry(label, description, action, "minecraft:paper");
    }

    /**
     * Offered only in Divine Law trials before the appeal window, showing the points the verdict
     * would use right now.
     */
    private static void addAdjournControl(List<TensuraListMenu.Entry> buttons, Trial trial) {
        if (trial.ultimate && trial.phase != Phase.APPEAL) {
            buttons.add(new TensuraListMenu.Entry("ADJOURN DIVINE LAW — END WITH "
                    + verdictPoints(trial) + "P",
                    "End the remaining charges now and issue the verdict using the Sentence Points already collected.",
                    "adjourn|now", "minecraft:barrier"));
        }
    }

    /**
     * Points as the verdict will count them: doubled in a retrial, the same rule finish applies.
     */
    private static int verdictPoints(Trial trial) {
        return trial.retrial ? trial.points * 2 : trial.points;
    }

    /**
     * Each wrapped line becomes a button with the noop action, which handleGui rejects because it
     * has no bar-separated value.
     */
    private static void addCourtInfo(List<TensuraListMenu.Entry> buttons, String text) {
        for (String line : wrapCourtText(text, 54)) buttons.add(entry(line, "", "noop"));
    }

    /**
     * Greedy word wrap: a word starts a new line when a space plus the word would pass the limit,
     * and a word longer than the limit stays whole on its own line. Example with limit 10: "the
     * quick brownish fox" gives "the quick", "brownish" and "fox". Null or blank text gives no
     * lines.
     */
    private static List<String> wrapCourtText(String text, int maximumCharacters) {
        if (text == null || text.isBlank()) return List.of();
        ArrayList<String> lines = new ArrayList<>();
        StringBuilder line = new StringBuilder();
        for (String word : text.trim().split("\\s+")) {
            if (!line.isEmpty() && line.length() + 1 + word.length() > maximumCharacters) {
                lines.add(line.toString());
                line.setLength(0);
            }
            if (!line.isEmpty()) line.append(' ');
            line.append(word);
        }
        if (!line.isEmpty()) lines.add(line.toString());
        return lines;
    }

    private static String evidenceChoiceSummary(EvidenceChoice choice) {
        return switch (choice.conclusion()) {
            case PROVES -> "PROVES THE CASE — establishes the charged act";
            case INCONCLUSIVE -> "INCONCLUSIVE — relevant, but insufficient";
            case DOES_NOT_PROVE -> "DOES NOT PROVE THE CASE — no valid link to the charge";
        };
    }

    /**
     * Routes a menu action of the form prefix|value from a player in a trial. Each branch checks
     * who may send it and in which phase, so an action from a stale menu or the wrong player
     * returns false. A repeated vote or prediction returns true without changing the first answer.
     */
    public static boolean handleGui(ServerPlayer player, String action) {
        Trial trial = BY_PARTICIPANT.get(player.getUUID());
        if (trial == null) return false;
        // The -1 limit keeps trailing empty fields, so "vote|" splits into two parts and its empty
        // value counts as silence in parsePlea.
        String[] parts = action.split("\\|", -1);
        if (parts.length < 2) return false;
        if ("adjourn".equals(parts[0]) && "now".equals(parts[1]) && trial.ultimate
                && trial.phase != Phase.APPEAL && player.getUUID().equals(trial.caster)) {
            player.closeContainer();
            broadcast(trial, "[JUDGEMAN] The caster adjourned Divine Law with "
                    + verdictPoints(trial) + "P collected.");
            finish(trial, true);
            return true;
        }
        if ("vote".equals(parts[0]) && trial.voters.contains(player.getUUID())
                && trial.phase == Phase.MIND_GAME) {
            if (trial.votes.containsKey(player.getUUID())) return true;
            Plea vote = parsePlea(parts[1]); trial.votes.put(player.getUUID(), vote);
            player.closeContainer();
            player.displayClientMessage(Component.literal("[JUDGEMAN] Vote recorded: " + pleaName(vote) + ".")
                    .withStyle(ChatFormatting.GOLD), true);
            maybeResolveMindGame(trial);
            return true;
        }
        if ("predict".equals(parts[0]) && player.getUUID().equals(trial.caster)
                && trial.phase == Phase.MIND_GAME) {
            if (trial.prediction != null) return true;
            trial.prediction = parsePlea(parts[1]);
            player.closeContainer();
            player.displayClientMessage(Component.literal("[JUDGEMAN] Prediction locked: "
                    + pleaName(trial.prediction) + ".").withStyle(ChatFormatting.GOLD), true);
            maybeResolveMindGame(trial);
            return true;
        }
        if ("evidence".equals(parts[0]) && player.getUUID().equals(trial.caster)
                && trial.phase == Phase.EVIDENCE) {
            int choice;
            // A non-numeric or out-of-range index is rejected and the question stays open.
            try { choice = Integer.parseInt(parts[1]); } catch (NumberFormatException ignored) { return false; }
            if (choice < 0 || choice >= trial.challenge.choices().size()) return false;
            player.closeContainer();
            boolean correct = choice == trial.challenge.correctChoice();
            completeCharge(trial, correct, correct ? "The evidence was interpreted correctly." : "The evidence was interpreted incorrectly.");
            return true;
        }
        // Only the defendant may appeal, and only while the phase is APPEAL.
        if ("retrial".equals(parts[0]) && player.getUUID().equals(trial.defendant) && trial.phase == Phase.APPEAL) {
            player.closeContainer();
            requestRetrial(trial);
            return true;
        }
        return false;
    }

    /**
     * True when every currently loaded voter has voted and at least one voter is loaded; voters
     * absent from every level are skipped rather than waited for.
     */
    private static boolean allDefendingChoicesIn(Trial trial) {
        MinecraftServer server = server(trial);
        if (server == null) return false;
        boolean foundVoter = false;
        for (UUID voterId : trial.voters) {
            LivingEntity voter = living(server, voterId);
            if (voter == null) continue;
            foundVoter = true;
            if (!trial.votes.containsKey(voterId)) return false;
        }
        return foundVoter;
    }

    /**
     * Resolution needs the caster's prediction and every online player voter's plea; only then are
     * non-player voters given random pleas, so theirs are decided last.
     */
    private static void maybeResolveMindGame(Trial trial) {
        if (trial.phase != Phase.MIND_GAME || trial.prediction == null
                || !allHumanDefendingChoicesIn(trial)) return;
        fillAutomaticDefendingChoices(trial);
        if (!allDefendingChoicesIn(trial)) return;
        resolveMindGame(trial);
    }

    private static boolean allHumanDefendingChoicesIn(Trial trial) {
        MinecraftServer server = server(trial);
        if (server == null) return false;
        for (UUID voterId : trial.voters) {
            LivingEntity voter = living(server, voterId);
            if (voter instanceof ServerPlayer && !trial.votes.containsKey(voterId)) return false;
        }
        return true;
    }

    /**
     * Gives a random plea to each loaded non-player voter that has none yet.
     */
    private static void fillAutomaticDefendingChoices(Trial trial) {
        MinecraftServer server = server(trial);
        if (server == null) return;
        for (UUID voterId : trial.voters) {
            LivingEntity voter = living(server, voterId);
            if (voter == null || voter instanceof ServerPlayer
                    || trial.votes.containsKey(voterId)) continue;
            trial.votes.put(voterId, randomPlea(server));
        }
    }

    /**
     * Decides the defending plea by majority, breaking ties at random among the leading pleas,
     * then reveals it against the prediction and schedules the evidence challenge three seconds
     * later. Example: votes DENY, DENY, CONFESS give DENY; one CONFESS and one SILENCE give either
     * at random.
     */
    private static void resolveMindGame(Trial trial) {
        if (trial.phase != Phase.MIND_GAME) return;
        MinecraftServer server = server(trial);
        if (server == null) return;
        if (trial.prediction == null || !allDefendingChoicesIn(trial)) return;
        if (trial.votes.isEmpty()) trial.plea = randomPlea(server);
        else {
            EnumMap<Plea, Integer> totals = new EnumMap<>(Plea.class);
            for (Plea vote : trial.votes.values()) totals.merge(vote, 1, Integer::sum);
            int highest = totals.values().stream().mapToInt(Integer::intValue).max().orElse(0);
            ArrayList<Plea> tied = new ArrayList<>();
            for (Plea plea : Plea.values()) {
                if (totals.getOrDefault(plea, 0) == highest) tied.add(plea);
            }
            trial.plea = tied.get(server.overworld().getRandom().nextInt(tied.size()));
        }
        // The vote outcome is announced only with at least two voters; with one voter the reveal
        // line already says the same.
        if (trial.voters.size() >= 2) {
            broadcast(trial, "[JUDGEMAN] The defending side selected " + pleaName(trial.plea)
                    + (hasVoteTie(trial) ? " after a tied vote was decided at random."
                    : " by majority vote."));
        }
        closeCourtMenus(trial);
        broadcast(trial, "[JUDGEMAN] REVEAL — The caster expected " + pleaName(trial.prediction)
                + "; the defending side chose " + pleaName(trial.plea) + ".");
        // Confessing when the caster predicted silence bars retrial; the flag stays set for the
        // rest of this trial.
        if (trial.prediction == Plea.SILENCE && trial.plea == Plea.CONFESS) {
            trial.retrialForbidden = true;
            broadcast(trial, "[JUDGEMAN] ADMISSION OF GUILT. The defendant confessed where no testimony was expected. The confession is binding; Retrial is forbidden.");
        }
        // The challenge is built now, during the pause, and beginEvidenceChallenge refuses to
        // start without one.
        trial.challenge = buildEvidenceChallenge(trial.plea, trial.evidence);
        trial.phase = Phase.EVIDENCE_PAUSE;
        trial.deadline = server.overworld().getGameTime() + CHOICE_GUI_PAUSE_TICKS;
        broadcast(trial, "[JUDGEMAN] The evidence challenge opens in three seconds.");
    }

    /**
     * Runs when the EVIDENCE_PAUSE deadline passes: it moves to EVIDENCE and sets a new deadline
     * even if the caster is offline, then lists the choices in chat and opens the menu.
     */
    private static void beginEvidenceChallenge(Trial trial) {
        MinecraftServer server = server(trial);
        if (server == null || trial.phase != Phase.EVIDENCE_PAUSE || trial.challenge == null) return;
        trial.phase = Phase.EVIDENCE;
        trial.deadline = server.overworld().getGameTime() + CHOICE_GUI_PAUSE_TICKS;
        ServerPlayer caster = server.getPlayerList().getPlayer(trial.caster);
        if (caster == null) return;
        caster.sendSystemMessage(Component.literal("[JUDGEMAN] EVIDENCE CHALLENGE — " + trial.challenge.question())
                .withStyle(ChatFormatting.GOLD, ChatFormatting.BOLD));
        for (int i = 0; i < trial.challenge.choices().size(); i++) {
            caster.sendSystemMessage(Component.literal((char) ('A' + i) + ". "
                    + trial.challenge.choices().get(i).text()).withStyle(ChatFormatting.YELLOW));
        }
        openEvidenceChallenge(caster, trial);
    }

    /**
     * Deadline handler for MIND_GAME: reopens menus only for those still owing an answer whose
     * court menu is closed, pushes the deadline forward, and retries resolution, which lets the
     * round end after a player voter has left the server.
     */
    private static void reopenMissingMindGameChoices(Trial trial) {
        MinecraftServer server = server(trial);
        if (server == null || trial.phase != Phase.MIND_GAME) return;
        ServerPlayer caster = server.getPlayerList().getPlayer(trial.caster);
        if (caster != null && trial.prediction == null && !hasCourtMenuOpen(caster)) {
            openPrediction(caster, trial);
        }
        for (UUID voterId : trial.voters) {
            LivingEntity voter = living(server, voterId);
            if (voter instanceof ServerPlayer player && !trial.votes.containsKey(voterId)
                    && !hasCourtMenuOpen(player)) {
                openPlea(player, trial);
            }
        }
        trial.deadline = server.overworld().getGameTime() + CHOICE_GUI_PAUSE_TICKS;
        maybeResolveMindGame(trial);
    }

    /**
     * Deadline handler for EVIDENCE: the question waits for the caster with no time limit,
     * reopening the menu every three seconds if it was closed.
     */
    private static void reopenEvidenceChoice(Trial trial) {
        MinecraftServer server = server(trial);
        if (server == null || trial.phase != Phase.EVIDENCE) return;
        ServerPlayer caster = server.getPlayerList().getPlayer(trial.caster);
        if (caster != null && !hasCourtMenuOpen(caster)) openEvidenceChallenge(caster, trial);
        trial.deadline = server.overworld().getGameTime() + CHOICE_GUI_PAUSE_TICKS;
    }

    private static boolean hasCourtMenuOpen(ServerPlayer player) {
        return player != null && player.containerMenu instanceof TensuraListMenu menu
                && menu.kind() == TensuraListMenu.Kind.COURT;
    }

    /**
     * Wording follows the plea, but the correct answer depends only on the evidence's hidden
     * conclusion. The three choices are shuffled and correctChoice is the position of the matching
     * one; as each conclusion appears exactly once, it is always found.
     */
    private static EvidenceChallenge buildEvidenceChallenge(Plea plea, Evidence evidence) {
        String question = switch (plea) {
            case CONFESS -> "Does the evidence actually corroborate the confession?";
            case DENY -> "Does this evidence actually contradict the denial?";
            case SILENCE -> "What can reasonably be concluded from the evidence?";
        };
        EvidenceChoice proves = new EvidenceChoice(EvidenceConclusion.PROVES, switch (plea) {
            case CONFESS ->
                "The evidence independently establishes the charged act and corroborates the confession.";
            case DENY ->
                "The evidence establishes the charged act and therefore directly contradicts the denial.";
            case SILENCE ->
                "The evidence independently establishes the charged act without relying on testimony.";
        });
        EvidenceChoice inconclusive = new EvidenceChoice(EvidenceConclusion.INCONCLUSIVE, switch (plea) {
            case CONFESS ->
                "The evidence is related to the charge, but is insufficient to independently corroborate the confession.";
            case DENY ->
                "The evidence is relevant, but is insufficient to either contradict or confirm the denial.";
            case SILENCE ->
                "The evidence is relevant to the charge, but is insufficient to establish the charged act.";
        });
        EvidenceChoice doesNotProve = new EvidenceChoice(EvidenceConclusion.DOES_NOT_PROVE, switch (plea) {
            case CONFESS ->
                "The evidence provides no independent support for the confession or the charged act.";
            case DENY ->
                "The evidence provides no valid link to the charged act and therefore does not disprove the denial.";
            case SILENCE ->
                "The evidence provides no valid basis for concluding that the charged act occurred.";
        });
        ArrayList<EvidenceChoice> choices = new ArrayList<>(List.of(proves, inconclusive, doesNotProve));
        Collections.shuffle(choices);
        int correctChoice = -1;
        for (int i = 0; i < choices.size(); i++) {
            if (choices.get(i).conclusion() == evidence.conclusion()) {
                correctChoice = i;
                break;
            }
        }
        return new EvidenceChallenge(question, List.copyOf(choices), correctChoice);
    }

    /**
     * Closes menus for every captured player, using the return points as the participant list.
     */
    private static void closeCourtMenus(Trial trial) {
        MinecraftServer server = server(trial);
        if (server == null) return;
        for (UUID id : trial.returnPoints.keySet()) {
            LivingEntity entity = living(server, id);
            if (entity instanceof ServerPlayer player) player.closeContainer();
        }
    }

    /**
     * Follows the same tie rule as resolveMindGame; having no votes at all counts as a tie,
     * matching the random plea chosen in that case.
     */
    private static boolean hasVoteTie(Trial trial) {
        if (trial.votes.isEmpty()) return true;
        EnumMap<Plea, Integer> totals = new EnumMap<>(Plea.class);
        for (Plea vote : trial.votes.values()) totals.merge(vote, 1, Integer::sum);
        int highest = totals.values().stream().mapToInt(Integer::intValue).max().orElse(0);
        int leaders = 0;
        for (Plea plea : Plea.values()) {
            if (totals.getOrDefault(plea, 0) == highest) leaders++;
        }
        return leaders > 1;
    }

    private static Plea randomPlea(MinecraftServer server) {
        Plea[] choices = Plea.values();
        return choices[server.overworld().getRandom().nextInt(choices.length)];
    }

    private static String pleaName(Plea plea) {
        return switch (plea) {
            case CONFESS -> "CONFESS";
            case DENY -> "DENY";
            case SILENCE -> "REMAIN SILENT";
        };
    }

    /**
     * Any value other than confess or deny, including malformed ones, counts as silence.
     */
    private static Plea parsePlea(String value) {
        return switch (value) { case "confess" -> Plea.CONFESS; case "deny" -> Plea.DENY; default -> Plea.SILENCE; };
    }

    /**
     * Scores one charge with one point for a correct prediction and one for a correct evidence
     * reading, so 0 to 2 points. Example: predicting DENY against a DENY plea and misreading the
     * evidence scores 1P. It then finishes the trial after the last charge, or enters
     * INTERMISSION, whose deadline makes tick reveal the next charge.
     */
    private static void completeCharge(Trial trial, boolean evidencePoint, String reason) {
        int predictionPoint = trial.prediction == trial.plea ? 1 : 0;
        int chargePoints = predictionPoint + (evidencePoint ? 1 : 0);
        if (chargePoints > 0) {
            trial.points += chargePoints;
            MinecraftServer stageServer = server(trial);
            ServerPlayer stageCaster = stageServer == null ? null
                    : stageServer.getPlayerList().getPlayer(trial.caster);
            if (stageCaster != null) {
                // The courtroom structure grows with raw points, capped at stage 3, or 5 in Divine
                // Law.
                int finalStage = Math.min(trial.points, trial.ultimate ? 5 : 3);
                DomainManager.setJudicialStructureStage(stageCaster, finalStage);
            }
        }
        trial.completed++;
        // Only ordinary Deadly Sentencing trials add to the guilty-verdict total, one for each
        // charge that scored.
        if (chargePoints > 0 && !trial.ultimate) {
            MinecraftServer progressServer = server(trial);
            ServerPlayer progressCaster = progressServer == null ? null
                    : progressServer.getPlayerList().getPlayer(trial.caster);
            if (progressCaster != null) incrementProgress(progressCaster, GUILTY_VERDICTS);
        }
        broadcast(trial, "[JUDGEMAN] CHARGE " + (trial.index + 1) + " RESULT: " + chargePoints + "P (Prediction "
                + predictionPoint + "P, Evidence " + (evidencePoint ? 1 : 0) + "P). " + reason);
        MinecraftServer server = server(trial);
        // Without a server the index is not advanced and the trial stays where it is.
        if (server == null) return;
        trial.index++;
        if (trial.index >= trial.charges.size()) finish(trial, false);
        else {
            trial.phase = Phase.INTERMISSION;
            trial.deadline = server.overworld().getGameTime() + CHOICE_GUI_PAUSE_TICKS;
            broadcast(trial, "[JUDGEMAN] The next charge opens in three seconds.");
        }
    }

    /**
     * Issues the verdict from the points, doubled in a retrial, applies the sentence, and either
     * opens a ten-second appeal for an eligible player defendant or collapses the domain. A
     * missing caster or defendant ends the trial with participants restored and applies no
     * sentence.
     */
    private static void finish(Trial trial, boolean adjourned) {
        MinecraftServer server = server(trial);
        if (server == null) { endTrial(trial, false); return; }
        ServerPlayer caster = server.getPlayerList().getPlayer(trial.caster);
        LivingEntity defendant = living(server, trial.defendant);
        if (caster == null || defendant == null) {
            endTrial(trial, true); if (caster != null) collapse(caster); return;
        }
        int finalPoints = trial.retrial ? trial.points * 2 : trial.points;
        applySentence(caster, defendant, trial.ultimate, finalPoints);
        broadcast(trial, "[JUDGEMAN] FINAL VERDICT: " + (finalPoints == 0
                ? "NOT GUILTY" : finalPoints + " SENTENCE POINTS"));
        if (trial.ultimate && adjourned) {
            // Adjourning Divine Law sets its cooldown to 10 plus 10 per completed charge, counting
            // at least one and capped at 50. Example: adjourning after 2 completed charges gives
            // 30; after none, 20.
            setCourtCooldown(caster, Math.min(50, 10 + Math.max(1, trial.completed) * 10));
        }
        // An appeal needs a positive verdict, no binding confession, a player defendant and no
        // RETRIED_UNTIL window still running; a non-player defendant is never offered one.
        if (finalPoints > 0 && !trial.retrialForbidden && defendant instanceof ServerPlayer player
                && data(player).getLong(RETRIED_UNTIL) <= server.overworld().getGameTime()) {
            trial.phase = Phase.APPEAL;
            // 200 ticks is the ten seconds promised in the menu; when they pass, tick collapses
            // the domain and the sentence stands.
            trial.deadline = server.overworld().getGameTime() + 200;
            TensuraListMenu.open(player, TensuraListMenu.Kind.COURT, "JUDGEMAN — VERDICT",
                    "You have ten seconds to appeal.",
                    List.of(entry("REQUEST RETRIAL", "The new verdict replaces this sentence.", "retrial|request")));
            return;
        }
        if (finalPoints > 0 && trial.retrialForbidden) {
            broadcast(trial, "[JUDGEMAN] Retrial is denied because the binding confession remains on the record.");
        }
        collapse(caster);
    }

    /**
     * Replaces the verdict: undoes the old death sentence, lock and caster healing, blocks further
     * appeals for 6,000 ticks through RETRIED_UNTIL, and starts a new trial avoiding the old
     * charges where possible. The structure stage is reset to 0 so the new trial's points rebuild
     * it.
     */
    private static void requestRetrial(Trial old) {
        MinecraftServer server = server(old); if (server == null) return;
        ServerPlayer caster = server.getPlayerList().getPlayer(old.caster);
        LivingEntity defendant = living(server, old.defendant);
        if (caster == null || defendant == null) { endTrial(old, true); return; }
        CompoundTag oldSentence = data(defendant).getCompound(DEATH_SENTENCE);
        if (!oldSentence.isEmpty()) clearSentence(defendant, oldSentence);
        data(defendant).remove(LOCK_UNTIL); defendant.removeEffect(ModEffects.JUDICIAL_CONFISCATION);
        data(caster).remove("JeremisJudicialHealingRate"); data(caster).remove("JeremisJudicialHealingUntil");
        caster.removeEffect(ModEffects.JUDICIAL_REGENERATION);
        data(defendant).putLong(RETRIED_UNTIL, server.overworld().getGameTime() + 6000);
        List<Crime> avoid = List.copyOf(old.charges);
        // The old trial is unregistered without restoring anyone, because the retrial keeps the
        // same seats and return points.
        unregisterTrial(old);
        DomainManager.setJudicialStructureStage(caster, 0);
        startRetrial(caster, defendant, old, avoid);
    }

    /**
     * Like start, but reuses the previous trial's seats, return points and voters and marks the
     * new trial as a retrial so its points are doubled.
     */
    private static void startRetrial(ServerPlayer caster, LivingEntity defendant,
            Trial previous, List<Crime> avoid) {
        long now = caster.getServer().overworld().getGameTime();
        int count = previous.ultimate ? 5 : 3;
        List<Crime> charges = selectCharges(defendant, count, avoid);
        if (charges.isEmpty()) {
            announceNoCrimes(caster, defendant);
            endTrial(previous, true);
            collapse(caster);
            return;
        }
        Trial retrial = new Trial(previous.caster, previous.defendant, previous.ultimate, true,
                charges, evidenceOrder(caster.getServer(), charges.size()), previous.casterPos,
                previous.defendantPos, previous.returnPoints, previous.voters, now);
        registerTrial(retrial);
        defendant.teleportTo(retrial.defendantPos.x, retrial.defendantPos.y, retrial.defendantPos.z);
        caster.teleportTo(retrial.casterPos.x, retrial.casterPos.y, retrial.casterPos.z);
        broadcast(retrial, "[JUDGEMAN] RETRIAL. A fresh court has been convened.");
        reveal(retrial);
    }

    /**
     * Turns final points into penalties through two fixed tables, one per trial type; times in the
     * tables are seconds, multiplied by 20 into ticks. A negative death value means a sentence
     * that never expires, and any total missing from a table applies nothing. With at most 2
     * points per charge an ordinary trial reaches 6 and Divine Law 10, and a retrial doubles to an
     * even total, hence the even higher cases.
     */
    private static void applySentence(ServerPlayer caster, LivingEntity target, boolean ultimate, int points) {
        long now = caster.getServer().overworld().getGameTime();
        int lock=0, death=0, hits=0; double heal=0; int healTime=0;
        if (!ultimate) switch (points) {
            case 1->lock=10; case 2->lock=20; case 3->{death=30;hits=5;} case 4->{death=45;hits=5;}
            case 5->{lock=20;death=30;hits=5;} case 6->{lock=30;death=45;hits=5;}
            case 8->{lock=30;death=45;hits=3;} case 10->{lock=30;death=60;hits=3;}
            case 12->{lock=45;death=60;hits=3;} default->{}
        } else switch (points) {
            case 1->lock=15; case 2->lock=30; case 3->lock=60; case 4->{death=30;hits=5;}
            case 5->{death=60;hits=5;} case 6->{death=90;hits=5;} case 7->{lock=45;death=60;hits=5;}
            case 8->{lock=60;death=90;hits=5;} case 9->{lock=60;death=60;hits=4;} case 10->{lock=60;death=90;hits=4;}
            case 12->{lock=60;death=90;hits=4;heal=0.025;healTime=10;}
            case 14->{lock=60;death=90;hits=4;heal=0.025;healTime=15;}
            case 16->{lock=60;death=90;hits=3;heal=0.025;healTime=15;}
            // Example: 18 points in Divine Law confiscate skills for 60 s, impose an unending
            // sentence needing 3 strikes, and heal the caster 2.5% of max health each second for
            // 15 s.
            case 18->{lock=60;death=-1;hits=3;heal=0.025;healTime=15;}
            case 20->{lock=60;death=-1;hits=1;heal=0.025;healTime=15;}
            default->{}
        }
        // Writing the lock deadline is all confiscation needs; blockConfiscatedSkills and tick
        // read it.
        if (lock>0) data(target).putLong(LOCK_UNTIL, now + lock*20L);
        if (death != 0) {
            if (!ultimate) incrementProgress(caster, DEATH_PENALTY_TRIALS);
            // Infinite sentences store Expires as 0 and are recognised by the Infinite flag
            // instead.
            long expires = death < 0 ? 0 : now + death*20L;
            CompoundTag sentence = new CompoundTag(); sentence.putUUID("Caster", caster.getUUID());
            sentence.putUUID("Target", target.getUUID()); sentence.putInt("RequiredHits", hits);
            sentence.putInt("Hits", 0); sentence.putBoolean("Infinite", death < 0);
            sentence.putBoolean("Fulfilled", false);
            sentence.putLong("Expires", expires); data(target).put(DEATH_SENTENCE, sentence); SENTENCED.add(target.getUUID());
            // Registering the sentence with the caster also switches their weapon to the
            // Executioner's Sword.
            addActiveSentence(caster, target, expires, death < 0);
        }
        if (heal>0) { data(caster).putDouble("JeremisJudicialHealingRate", heal); data(caster).putLong("JeremisJudicialHealingUntil", now + healTime*20L); }
    }

    /**
     * Only the Divine Law instance's supreme mode is cooled down; without that skill nothing
     * happens.
     */
    private static void setCourtCooldown(ServerPlayer player, int seconds) {
        SkillAPI.getSkillsFrom(player).getSkill(ModSkills.DIVINE_LAW.get()).ifPresent(instance -> {
            instance.setCoolDown(seconds, DivineLawSkill.MODE_SUPREME_DEADLY_SENTENCING);
            instance.markDirty();
        });
    }

    /**
     * Per-tick driver. Trials are first copied into a set, which also merges the several map
     * entries sharing one Trial, because handlers called here unregister trials. Each trial pins
     * caster and defendant to their seats and acts on its phase once the deadline passes; then
     * every online player gets crime tracking, effects, weapon upkeep and sentence upkeep, and
     * sentenced non-players get sentence upkeep.
     */
    public static void tick(MinecraftServer server) {
        long now = server.overworld().getGameTime();
        Set<Trial> trials = Set.copyOf(BY_PARTICIPANT.values());
        for (Trial trial : trials) {
            ServerPlayer caster = server.getPlayerList().getPlayer(trial.caster);
            LivingEntity defendant = living(server, trial.defendant);
            // A missing caster ends the trial outright; a missing defendant goes through finish,
            // which then restores everyone because the defendant cannot be found.
            if (caster == null) { endTrial(trial, true); continue; }
            if (defendant == null) { finish(trial, true); continue; }
            bind(caster, trial.casterPos); bind(defendant, trial.defendantPos);
            if (now >= trial.deadline) {
                // APPEAL reaching its deadline means no retrial was requested, so the domain
                // collapses with the sentence in force.
                if (trial.phase == Phase.MIND_GAME) reopenMissingMindGameChoices(trial);
                else if (trial.phase == Phase.EVIDENCE_PAUSE) beginEvidenceChallenge(trial);
                else if (trial.phase == Phase.EVIDENCE) reopenEvidenceChoice(trial);
                else if (trial.phase == Phase.INTERMISSION) reveal(trial);
                else if (trial.phase == Phase.APPEAL) collapse(caster);
            }
        }
        for (ServerPlayer player : server.getPlayerList().getPlayers()) {
            trackCourtCrimes(player);
            clearLegacyToggleState(player);
            long until = data(player).getLong("JeremisJudicialHealingUntil");
            if (until > now) {
                // Healing lands once every 20 ticks, as the stored fraction of max health.
                if (now % 20 == 0) player.heal((float) (player.getMaxHealth()
                        * data(player).getDouble("JeremisJudicialHealingRate")));
                // These 40-tick effects are renewed every tick while their deadline holds, so each
                // fades about two seconds after it passes.
                player.addEffect(new MobEffectInstance(ModEffects.JUDICIAL_REGENERATION, 40, 0, false, true, true));
            }
            long lock = data(player).getLong(LOCK_UNTIL);
            if (lock > now) player.addEffect(new MobEffectInstance(ModEffects.JUDICIAL_CONFISCATION, 40, 0, false, true, true));
            long retried = data(player).getLong(RETRIED_UNTIL);
            if (retried > now) player.addEffect(new MobEffectInstance(ModEffects.RECENTLY_RETRIED, 40, 0, false, true, true));
            reconcileWeapon(player);
            tickSentence(player, now);
        }
        // Copied because tickSentence can remove entries; players are skipped here because the
        // loop above already handled them.
        for (UUID id : new HashSet<>(SENTENCED)) {
            LivingEntity target = living(server, id);
            if (target == null || target instanceof ServerPlayer) continue;
            tickSentence(target, now);
        }
    }

    /**
     * Keeps SENTENCED in line with the stored sentence, clears an expired finite one, and
     * otherwise renews the Death Penalty effect for 60 ticks.
     */
    private static void tickSentence(LivingEntity target, long now) {
        CompoundTag sentence = data(target).getCompound(DEATH_SENTENCE);
        if (sentence.isEmpty()) {
            SENTENCED.remove(target.getUUID()); return;
        }
        SENTENCED.add(target.getUUID());
        if (!sentence.getBoolean("Infinite") && sentence.getLong("Expires") <= now) {
            clearSentence(target, sentence); return;
        }
        target.addEffect(new MobEffectInstance(ModEffects.DEATH_PENALTY, 60, 0, false, true, true));
    }

    /**
     * Re-adds a loaded entity carrying a saved sentence to SENTENCED, which is held only in
     * memory, so tick resumes its upkeep.
     */
    public static void trackLoadedSentence(LivingEntity entity) {
        if (entity == null || entity.getServer() == null) return;
        setServer(entity.getServer());
        if (!data(entity).getCompound(DEATH_SENTENCE).isEmpty()) SENTENCED.add(entity.getUUID());
    }

    /**
     * Teleports the entity back when it is more than 0.2 blocks (0.04 squared) from its seat;
     * every call also zeroes motion and disables gravity, which endTrial later restores from the
     * saved flag.
     */
    private static void bind(LivingEntity entity, Vec3 point) {
        if (entity.position().distanceToSqr(point) > 0.04) entity.teleportTo(point.x, point.y, point.z);
        entity.setDeltaMovement(Vec3.ZERO); entity.setNoGravity(true);
    }

    /**
     * Damage is blocked when either side is in a trial or inside a judicial domain.
     */
    public static boolean blockDamage(LivingEntity victim, LivingEntity attacker) {
        return isInCourt(victim) || isInCourt(attacker);
    }

    public static boolean isInCourt(LivingEntity entity) {
        return entity != null && (BY_PARTICIPANT.containsKey(entity.getUUID()) || DomainManager.isInsideJudicialDomain(entity));
    }

    public static boolean protectsBlock(ServerLevel level, BlockPos pos) {
        return DomainManager.protectsJudicialBlock(level, pos);
    }

    private static boolean ownsJudicialSkill(ServerPlayer player) {
        SkillStorage skills = SkillAPI.getSkillsFrom(player);
        return skills.getSkill(ModSkills.DEADLY_SENTENCING.get()).isPresent()
                || skills.getSkill(ModSkills.DIVINE_LAW.get()).isPresent();
    }

    /**
     * A missing or unrecognised stored name reads as NONE.
     */
    private static JudicialWeaponState weaponState(ServerPlayer player) {
        try {
            return JudicialWeaponState.valueOf(data(player).getString(WEAPON_STATE));
        } catch (IllegalArgumentException ignored) {
            return JudicialWeaponState.NONE;
        }
    }

    private static JudicialWeaponState stateFor(JudicialWeaponItem.Kind kind) {
        return switch (kind) {
            case GAVEL -> JudicialWeaponState.GAVEL;
            case LONG_GAVEL -> JudicialWeaponState.LONG_GAVEL;
            case EXECUTIONERS_SWORD -> JudicialWeaponState.EXECUTIONERS_SWORD;
        };
    }

    private static void setWeaponState(ServerPlayer player, JudicialWeaponState state) {
        JudicialWeaponState next = state == null ? JudicialWeaponState.NONE : state;
        data(player).putString(WEAPON_STATE, next.name());
    }

    /**
     * Marks the stack with the manifest flag and owner UUID that isAuthorizedWeapon checks and
     * makes it unbreakable and undamaged; NONE yields an empty stack.
     */
    private static ItemStack createWeapon(ServerPlayer player, JudicialWeaponState state) {
        Item item = switch (state) {
            case GAVEL -> ModItems.GAVEL.get();
            case LONG_GAVEL -> ModItems.LONG_GAVEL.get();
            case EXECUTIONERS_SWORD -> ModItems.EXECUTIONERS_SWORD.get();
            case NONE -> Items.AIR;
        };
        if (item == Items.AIR) return ItemStack.EMPTY;
        ItemStack stack = new ItemStack(item);
        CompoundTag custom = stack.getOrDefault(DataComponents.CUSTOM_DATA, CustomData.EMPTY).copyTag();
        custom.putBoolean(WEAPON_MARKER, true);
        custom.putUUID(WEAPON_OWNER, player.getUUID());
        stack.set(DataComponents.CUSTOM_DATA, CustomData.of(custom));
        stack.set(DataComponents.UNBREAKABLE, new Unbreakable(true));
        stack.setDamageValue(0);
        return stack;
    }

    /**
     * Clears every manifested weapon from the inventory's slots, then checks the offhand on its
     * own.
     */
    private static void removeJudicialWeapons(ServerPlayer player) {
        for (int i = 0; i < player.getInventory().getContainerSize(); i++) {
            if (isManifestedWeapon(player.getInventory().getItem(i))) {
                player.getInventory().setItem(i, ItemStack.EMPTY);
            }
        }
        if (isManifestedWeapon(player.getOffhandItem()))
            player.setItemInHand(InteractionHand.OFF_HAND, ItemStack.EMPTY);
    }

    /**
     * Replaces all manifested weapons with one of the given form. With preferMainHand the
     * main-hand item is copied first unless it is itself a manifested weapon, and is then put into
     * the inventory, or dropped if full. Otherwise the weapon is only added to the inventory, with
     * a message when there is no room.
     */
    private static void rebuildWeapon(ServerPlayer player, JudicialWeaponState state,
            boolean preferMainHand) {
        ItemStack displaced = preferMainHand && !isManifestedWeapon(player.getMainHandItem())
                ? player.getMainHandItem().copy() : ItemStack.EMPTY;
        removeJudicialWeapons(player);
        if (state == JudicialWeaponState.NONE) return;
        ItemStack weapon = createWeapon(player, state);
        if (preferMainHand) {
            player.setItemInHand(InteractionHand.MAIN_HAND, weapon);
            if (!displaced.isEmpty() && !player.getInventory().add(displaced))
                player.drop(displaced, false);
        } else if (!player.getInventory().add(weapon)) {
            player.displayClientMessage(Component.literal("Make one inventory slot available for Judgeman's weapon.")
                    .withStyle(ChatFormatting.GOLD), true);
        }
    }

    /**
     * Called every tick for each player as well as after sentence changes, so it rebuilds the
     * weapon only when the form actually changes. Losing both judicial skills resets the state to
     * NONE without touching items already held.
     */
    public static void reconcileWeapon(ServerPlayer player) {
        if (player == null) return;
        if (!ownsJudicialSkill(player)) {
            setWeaponState(player, JudicialWeaponState.NONE);
            return;
        }
        JudicialWeaponState state = weaponState(player);
        boolean formChanged = false;
        if (hasActiveSentence(player)) {
            formChanged = state != JudicialWeaponState.EXECUTIONERS_SWORD;
            state = JudicialWeaponState.EXECUTIONERS_SWORD;
        } else if (state == JudicialWeaponState.EXECUTIONERS_SWORD) {
            // With no active sentence left, the sword reverts to the short Gavel
            // rather than the Long Gavel.
            state = JudicialWeaponState.GAVEL;
            formChanged = true;
        }
        setWeaponState(player, state);
        if (state != JudicialWeaponState.NONE && formChanged) {
            rebuildWeapon(player, state, true);
        }
    }

    /**
     * Keeps one entry per target, replacing an older sentence on the same target, then switches
     * the caster to the sword in the main hand.
     */
    private static void addActiveSentence(ServerPlayer caster, LivingEntity target,
            long expires, boolean infinite) {
        ListTag records = data(caster).getList(ACTIVE_SENTENCES, Tag.TAG_COMPOUND);
        for (int i = records.size() - 1; i >= 0; i--) {
            if (records.getCompound(i).hasUUID("Target")
                    && target.getUUID().equals(records.getCompound(i).getUUID("Target"))) {
                records.remove(i);
            }
        }
        CompoundTag entry = new CompoundTag();
        entry.putUUID("Target", target.getUUID());
        entry.putLong("Expires", expires);
        entry.putBoolean("Infinite", infinite);
        records.add(entry);
        data(caster).put(ACTIVE_SENTENCES, records);
        setWeaponState(caster, JudicialWeaponState.EXECUTIONERS_SWORD);
        rebuildWeapon(caster, JudicialWeaponState.EXECUTIONERS_SWORD, true);
    }

    private static void removeActiveSentence(ServerPlayer caster, UUID target) {
        ListTag records = data(caster).getList(ACTIVE_SENTENCES, Tag.TAG_COMPOUND);
        for (int i = records.size() - 1; i >= 0; i--) {
            if (records.getCompound(i).hasUUID("Target")
                    && target.equals(records.getCompound(i).getUUID("Target"))) records.remove(i);
        }
        data(caster).put(ACTIVE_SENTENCES, records);
    }

    /**
     * Removes a sentence without an execution, as on expiry or retrial, and if its caster is
     * online drops the caster's matching entry so the sword can revert.
     */
    private static void clearSentence(LivingEntity target, CompoundTag sentence) {
        UUID casterId = sentence.hasUUID("Caster") ? sentence.getUUID("Caster") : null;
        data(target).remove(DEATH_SENTENCE); SENTENCED.remove(target.getUUID());
        MinecraftServer server = target.getServer();
        ServerPlayer caster = server == null || casterId == null
                ? null : server.getPlayerList().getPlayer(casterId);
        if (caster != null) {
            removeActiveSentence(caster, target.getUUID());
            reconcileWeapon(caster);
        }
    }

    /**
     * Players keep this class's data in a nested PlayerPersisted compound created on first use;
     * other entities use the persistent-data root directly.
     */
    private static CompoundTag data(LivingEntity entity) {
        CompoundTag root = entity.getPersistentData();
        if (!(entity instanceof Player)) return root;
        if (!root.contains(PERSISTED, Tag.TAG_COMPOUND)) root.put(PERSISTED, new CompoundTag());
        return root.getCompound(PERSISTED);
    }

    public static int guiltyVerdicts(ServerPlayer player) {
        return progress(player, GUILTY_VERDICTS);
    }

    public static int deathPenaltyTrials(ServerPlayer player) {
        return progress(player, DEATH_PENALTY_TRIALS);
    }

    public static int fulfilledExecutions(ServerPlayer player) {
        return progress(player, FULFILLED_EXECUTIONS);
    }

    public static int deadlyClashWins(ServerPlayer player) {
        return progress(player, DEADLY_CLASH_WINS);
    }

    public static void recordDomainClashWin(ServerPlayer player, DomainManager.DomainType type) {
        if (player != null && type == DomainManager.DomainType.DEADLY_SENTENCING) {
            incrementProgress(player, DEADLY_CLASH_WINS);
        }
    }

    /**
     * Progress counters live on the Deadly Sentencing skill's tag; without that skill they read 0
     * and increments are skipped, even for Divine Law holders.
     */
    private static int progress(ServerPlayer player, String key) {
        if (player == null) return 0;
        ManasSkillInstance instance = SkillAPI.getSkillsFrom(player)
                .getSkill(ModSkills.DEADLY_SENTENCING.get()).orElse(null);
        return instance == null || instance.getTag() == null ? 0 : instance.getTag().getInt(key);
    }

    private static void incrementProgress(ServerPlayer player, String key) {
        ManasSkillInstance instance = player == null ? null
                : SkillAPI.getSkillsFrom(player).getSkill(ModSkills.DEADLY_SENTENCING.get()).orElse(null);
        if (instance == null) return;
        CompoundTag tag = instance.getOrCreateTag();
        int current = tag.getInt(key);
        // Saturates at Integer.MAX_VALUE instead of wrapping to a negative count.
        if (current < Integer.MAX_VALUE) tag.putInt(key, current + 1);
        instance.markDirty();
    }

    /**
     * Runs every tick and forces both judicial skills out of the toggled state, marking storage
     * dirty only when something changed.
     */
    private static void clearLegacyToggleState(ServerPlayer player) {
        SkillStorage skills = SkillAPI.getSkillsFrom(player);
        boolean changed = false;
        ManasSkillInstance deadly = skills.getSkill(ModSkills.DEADLY_SENTENCING.get()).orElse(null);
        if (deadly != null && deadly.isToggled()) {
            deadly.setToggled(false);
            deadly.markDirty();
            changed = true;
        }
        ManasSkillInstance divine = skills.getSkill(ModSkills.DIVINE_LAW.get()).orElse(null);
        if (divine != null && divine.isToggled()) {
            divine.setToggled(false);
            divine.markDirty();
            changed = true;
        }
        if (changed) skills.markDirty();
    }

    /**
     * Infers three crimes by comparing this tick with values saved on the last one: a dimension
     * change, a drop in experience level while an enchanting menu is open, and a rise in inventory
     * potions while a brewing menu is open. The first tick only stores baselines, because each
     * comparison needs a previous value.
     */
    private static void trackCourtCrimes(ServerPlayer player) {
        CompoundTag tag = data(player);
        String dimension = player.level().dimension().location().toString();
        String previousDimension = tag.getString(LAST_DIMENSION);
        if (!previousDimension.isEmpty() && !previousDimension.equals(dimension)) {
            recordCrime(player, Crime.DIMENSION_TRAVEL);
        }
        tag.putString(LAST_DIMENSION, dimension);

        int experienceLevel = player.experienceLevel;
        if (tag.contains(LAST_EXPERIENCE_LEVEL, Tag.TAG_INT)
                && player.containerMenu instanceof EnchantmentMenu
                && experienceLevel < tag.getInt(LAST_EXPERIENCE_LEVEL)) {
            recordCrime(player, Crime.WITCHCRAFT);
        }
        tag.putInt(LAST_EXPERIENCE_LEVEL, experienceLevel);

        int potionCount = potionCount(player);
        if (tag.contains(LAST_POTION_COUNT, Tag.TAG_INT)
                && player.containerMenu instanceof BrewingStandMenu
                && potionCount > tag.getInt(LAST_POTION_COUNT)) {
            recordCrime(player, Crime.POTIONS);
        }
        tag.putInt(LAST_POTION_COUNT, potionCount);
    }

    /**
     * Counts items, not stacks, of the three potion kinds in the main inventory list only.
     */
    private static int potionCount(Player player) {
        int count = 0;
        for (ItemStack stack : player.getInventory().items) {
            if (stack.is(Items.POTION) || stack.is(Items.SPLASH_POTION)
                    || stack.is(Items.LINGERING_POTION)) count += stack.getCount();
        }
        return count;
    }

    /**
     * Only the first matching victim class is recorded: player, then Villager, then Iron Golem,
     * then any creature-category mob; other victims record nothing.
     */
    public static void recordAttackCrime(LivingEntity attacker, LivingEntity victim) {
        if (attacker == null || victim == null || attacker == victim) return;
        if (victim instanceof ServerPlayer) recordCrime(attacker, Crime.ATTACKED_PLAYER);
        else if (victim.getType() == EntityType.VILLAGER) recordCrime(attacker, Crime.ATTACKED_VILLAGER);
        else if (victim.getType() == EntityType.IRON_GOLEM) recordCrime(attacker, Crime.ATTACKED_GOLEM);
        else if (victim.getType().getCategory() == MobCategory.CREATURE) recordCrime(attacker, Crime.ATTACKED_PASSIVE);
    }

    public static void recordKillCrime(LivingEntity killer, LivingEntity victim) {
        if (killer == null || victim == null || killer == victim) return;
        if (victim instanceof ServerPlayer) recordCrime(killer, Crime.KILLED_PLAYER);
        else if (victim.getType() == EntityType.VILLAGER) recordCrime(killer, Crime.KILLED_VILLAGER);
        else if (victim.getType() == EntityType.IRON_GOLEM) recordCrime(killer, Crime.KILLED_GOLEM);
        else if (victim.getType().getCategory() == MobCategory.CREATURE) recordCrime(killer, Crime.KILLED_PASSIVE);
    }

    /**
     * Stores an expiry 72,000 ticks ahead under the crime's name; a repeat offence overwrites it
     * and so extends the window.
     */
    public static void recordCrime(LivingEntity entity, Crime crime) {
        if (entity == null || crime == null) return;
        CompoundTag crimes = data(entity).getCompound(CRIMES);
        crimes.putLong(crime.name(), entity.level().getGameTime() + CRIME_LIFETIME);
        data(entity).put(CRIMES, crimes);
    }

    /**
     * WEAPON and BREWED_POTION are first checked on both hands for any entity. For players, five
     * crimes come from current inventory or stats and ignore stored records; every other crime,
     * and every crime for non-players, uses recordCrime's timestamps.
     */
    private static boolean guilty(LivingEntity entity, Crime crime) {
        if (crime == Crime.WEAPON && (weapon(entity.getMainHandItem()) || weapon(entity.getOffhandItem()))) return true;
        if (crime == Crime.BREWED_POTION && (potion(entity.getMainHandItem()) || potion(entity.getOffhandItem()))) return true;
        if (entity instanceof Player player) return switch (crime) {
            case EXPLOSIVES -> has(player, Items.TNT) || has(player, Items.GUNPOWDER);
            case WEAPON -> player.getInventory().items.stream().anyMatch(DeadlySentencingManager::weapon);
            case BREWED_POTION -> potionCount(player) > 0;
            // 72,000 ticks without rest is three 24,000-tick days, as the insomnia evidence
            // states.
            case INSOMNIA -> player instanceof ServerPlayer serverPlayer
                    && serverPlayer.getStats().getValue(Stats.CUSTOM, Stats.TIME_SINCE_REST) >= 72_000;
            case MONOPOLY -> monopoly(player);
            default -> recordedCrime(entity, crime);
        }; return recordedCrime(entity, crime);
    }

    private static boolean recordedCrime(LivingEntity entity, Crime crime) {
        return data(entity).getCompound(CRIMES).getLong(crime.name()) > entity.level().getGameTime();
    }

    private static boolean has(Player player, Item item) { return player.getInventory().contains(new ItemStack(item)); }
    private static boolean potion(ItemStack stack) {
        return stack.is(Items.POTION) || stack.is(Items.SPLASH_POTION) || stack.is(Items.LINGERING_POTION);
    }

    /**
     * Decides by the item's registry path: ending in _sword, _axe or _bow, or containing crossbow,
     * trident or mace. Example: iron_axe matches, iron_pickaxe does not.
     */
    private static boolean weapon(ItemStack stack) {
        String id = BuiltInRegistries.ITEM.getKey(stack.getItem()).getPath();
        return id.endsWith("_sword") || id.endsWith("_axe") || id.endsWith("_bow") || id.contains("crossbow")
                || id.contains("trident") || id.contains("mace");
    }
    /**
     * Sums counts per item id across stackable stacks and returns as soon as one total exceeds
     * twice the max stack size. Example: 129 cobblestone with a 64 limit exceeds 128.
     */
    private static boolean monopoly(Player player) {
        Map<String, Integer> counts = new HashMap<>();
        for (ItemStack stack : player.getInventory().items) {
            if (!stack.isEmpty() && stack.getMaxStackSize() > 1
                    && counts.merge(BuiltInRegistries.ITEM.getKey(stack.getItem()).toString(),
                    stack.getCount(), Integer::sum) > stack.getMaxStackSize() * 2) return true;
        } return false;
    }

    /**
     * Maps every captured UUID, plus caster and defendant, to the trial so any of them finds it.
     */
    private static void registerTrial(Trial trial) {
        for (UUID id : trial.returnPoints.keySet()) BY_PARTICIPANT.put(id, trial);
        BY_PARTICIPANT.put(trial.caster, trial); BY_PARTICIPANT.put(trial.defendant, trial);
    }

    /**
     * Removes by identity, so another trial's entries are untouched.
     */
    private static void unregisterTrial(Trial trial) { BY_PARTICIPANT.entrySet().removeIf(entry -> entry.getValue() == trial); }

    /**
     * Unregisters first; when restoring, players return across dimensions with their rotation,
     * while other entities move only if still in the saved dimension.
     */
    private static void endTrial(Trial trial, boolean restoreParticipants) {
        unregisterTrial(trial); if (!restoreParticipants) return;
        MinecraftServer server = server(trial);
        if (server == null) return;
        for (Map.Entry<UUID, ReturnPoint> entry : trial.returnPoints.entrySet()) {
            LivingEntity entity = living(server, entry.getKey());
            if (entity == null) continue;
            ReturnPoint point = entry.getValue();
            ServerLevel returnLevel = server.getLevel(point.dimension());
            if (returnLevel == null) continue;
            entity.setNoGravity(point.noGravity()); entity.setDeltaMovement(Vec3.ZERO);
            if (entity instanceof ServerPlayer player) {
                player.closeContainer();
                player.teleportTo(returnLevel, point.position().x, point.position().y,
                        point.position().z, Set.of(), point.yRot(), point.xRot());
            }
            else if (entity.level().dimension().equals(point.dimension())) {
                entity.teleportTo(point.position().x, point.position().y, point.position().z);
                entity.setYRot(point.yRot()); entity.setXRot(point.xRot());
            }
        }
    }

    /**
     * Ends Divine Law if it is the active domain, otherwise Deadly Sentencing.
     */
    private static void collapse(ServerPlayer caster) {
        if (caster == null) return;
        DomainManager.endExternalDomain(caster,
                DomainManager.isDomainActive(caster, DomainManager.DomainType.DIVINE_LAW)
                ? DomainManager.DomainType.DIVINE_LAW : DomainManager.DomainType.DEADLY_SENTENCING);
    }

    /**
     * Every trial shares the one server held in activeServer; the argument is not consulted.
     */
    private static MinecraftServer server(Trial trial) {
        return activeServer;
    }

    /**
     * Switching from one server to another clears all trials, pending courts and sentence
     * tracking, so no state carries across.
     */
    public static void setServer(MinecraftServer server) {
        if (activeServer != null && activeServer != server) {
            BY_PARTICIPANT.clear(); PENDING.clear(); SENTENCED.clear(); EXECUTING.clear();
        }
        activeServer = server;
    }

    /**
     * Searches every level, so participants in other dimensions are still found; returns null when
     * no level holds a living entity with that id.
     */
    private static LivingEntity living(MinecraftServer server, UUID id) {
        if (server == null) return null;
        for (ServerLevel level : server.getAllLevels()) {
            Entity entity = level.getEntity(id);
            if (entity instanceof LivingEntity living) return living;
        } return null;
    }

    /**
     * Sends to every player among the return points, plus the caster if not among them, and plays
     * an anvil sound for the caster only.
     */
    private static void broadcast(Trial trial, String text) {
        MinecraftServer server = server(trial); if (server == null) return;
        Component message = Component.literal(text).withStyle(ChatFormatting.GOLD);
        for (UUID id : trial.returnPoints.keySet()) {
            LivingEntity participant = living(server, id);
            if (participant instanceof ServerPlayer player) player.sendSystemMessage(message);
        } ServerPlayer caster = server.getPlayerList().getPlayer(trial.caster);
        if (caster != null && !trial.returnPoints.containsKey(caster.getUUID())) caster.sendSystemMessage(message);
        if (caster != null) caster.playNotifySound(SoundEvents.ANVIL_LAND, SoundSource.PLAYERS, 0.6F, 0.8F);
    }
}
