/*
 * Manages the server-side life of the One for All skill: who may hold a copy, how skills stored by
 * earlier holders are handed back to the current holder, and how the lineage is passed on or
 * wiped. World-wide ownership and lineage records come from OneForAllSavedData. Each player's own
 * progress is kept in that player's persistent NBT under the PD_ keys: the pending unlock order,
 * the next index, the EP threshold, and the skills granted and unlocked. Listeners registered in
 * init refuse extra or plundered copies and erase the legacy when the skill is removed. tickPlayer
 * rechecks storage against the saved data every 20 ticks and unlocks further skills as max EP
 * grows. The static TRANSFER_REMOVALS set marks removals this class performs itself, so the remove
 * hooks skip the legacy wipe for them.
 */
package com.jz.jeremistensura.skill;

import com.jz.jeremistensura.config.FeatureConfig;
import com.jz.jeremistensura.config.OneForAllConfig;
import com.jz.jeremistensura.gui.TensuraListMenu;
import com.jz.jeremistensura.registry.ModGameRules;
import com.jz.jeremistensura.registry.ModSkills;

import dev.architectury.event.EventResult;

import io.github.manasmods.manascore.network.api.util.Changeable;
import io.github.manasmods.manascore.skill.api.ManasSkill;
import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.manascore.skill.api.SkillAPI;
import io.github.manasmods.manascore.skill.api.SkillEvents;
import io.github.manasmods.manascore.skill.impl.SkillStorage;
import io.github.manasmods.tensura.ability.skill.Skill;
import io.github.manasmods.tensura.event.TensuraSkillEvents;
import io.github.manasmods.tensura.util.EnergyHelper;
import io.github.manasmods.tensura.util.ObjectSelectionHelper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Random;
import java.util.Set;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;

/**
 * Static-only holder; the private constructor blocks instantiation.
 */
public final class OneForAllManager {
    public static final ResourceLocation ID = ResourceLocation.fromNamespaceAndPath(
            "jeremis_tensura", "one_for_all");
    /**
     * Keys in the player's persistent data; clearProgress removes every one of these except
     * PD_LAST_TICK and PD_REJECTED_ROLL_REPLACEMENT, and it removes PD_GENERATION only when asked.
     */
    private static final String PD_GENERATION = "JeremisOneForAllGeneration";
    private static final String PD_GRANTED = "JeremisOneForAllGrantedSkills";
    private static final String PD_UNLOCKED = "JeremisOneForAllUnlockedSkills";
    private static final String PD_ORDER = "JeremisOneForAllUnlockOrder";
    private static final String PD_NEXT_INDEX = "JeremisOneForAllNextIndex";
    private static final String PD_NEXT_EP = "JeremisOneForAllNextEP";
    private static final String PD_COMPLETE_SHOWN = "JeremisOneForAllCompleteShown";
    /**
     * Game time of the last tick processed, so tickPlayer does its work at most once per game tick
     * even if it is called more than once.
     */
    private static final String PD_LAST_TICK = "JeremisOneForAllLastTick";
    /**
     * Set once when a non-operator is refused a copy, so the random Unique consolation is given at
     * most once per character until a reset removes the flag.
     */
    private static final String PD_REJECTED_ROLL_REPLACEMENT = "JeremisOneForAllRejectedRollReplacement";

    /**
     * Matched against the lowercased path only, so any namespace using one of these paths is
     * excluded from stockpiling and from random Unique rolls.
     */
    private static final Set<String> BLACKLISTED_PATHS = Set.of(
            "chosen_one", "degenerate", "gluttony", "gourmet", "predator",
            "pride", "spearhead", "starved", "unyielding", "usurper");
    private static final ResourceLocation MYSTICISM_RESTRICTED =
            ResourceLocation.fromNamespaceAndPath("mysticism", "restricted");
    /**
     * UUIDs of players whose One for All removal is being done by this class; onRemoveSkill and
     * onForget check it and skip destroying the legacy. Each entry is added just before
     * forgetSkill and removed in a finally block.
     */
    private static final Set<UUID> TRANSFER_REMOVALS = new HashSet<>();

    /**
     * Guards init so the event listeners are registered only once.
     */
    private static boolean initialized;

    private OneForAllManager() {
    }

    public static void init() {
        if (initialized) return;
        initialized = true;

        SkillEvents.UNLOCK_SKILL.register(OneForAllManager::onUnlockSkill);
        SkillEvents.REMOVE_SKILL.register(OneForAllManager::onRemoveSkill);
        TensuraSkillEvents.SKILL_PLUNDER.register(OneForAllManager::onSkillPlunder);
    }

    /**
     * Gate for learning One for All, which runs only on the server. It passes for the current
     * owner and for a new player while active copies are under the game-rule limit; otherwise the
     * unlock is cancelled with a message.
     */
    private static EventResult onUnlockSkill(ManasSkillInstance instance, LivingEntity entity,
                                             Changeable<MutableComponent> reason) {
        if (instance == null || entity == null || !ID.equals(instance.getSkillId())
                || entity.level().isClientSide()) return EventResult.pass();
        // Non-players, and players without a server, can never hold a copy.
        if (!(entity instanceof ServerPlayer player) || player.getServer() == null) return EventResult.interruptFalse();
        OneForAllSavedData data = OneForAllSavedData.get(player.getServer());
        if (data.isCurrentOwner(player.getUUID())) return EventResult.pass();
        int limit = oneForAllCopyLimit(player);
        // Example: with a limit of 2 and 2 active copies, a new player is refused. A player who
        // has ever owned a copy is refused even when slots are free.
        if (data.activeCount() < limit && !data.hasEverOwned(player.getUUID())) return EventResult.pass();

        player.sendSystemMessage(Component.literal(data.hasEverOwned(player.getUUID())
                        ? "One for All remembers this character. A Character Reset must clear the old affiliation first."
                        : "This world already has its maximum of " + limit
                        + " One for All cop" + (limit == 1 ? "y" : "ies") + ".")
                .withStyle(ChatFormatting.GOLD));
        CompoundTag pd = player.getPersistentData();
        // Operators (permission level 2) get no consolation, and the flag makes it one-time. The
        // grant is queued with execute, so it runs after this event returns instead of inside the
        // refused unlock.
        if (!player.hasPermissions(2) && !pd.getBoolean(PD_REJECTED_ROLL_REPLACEMENT)) {
            pd.putBoolean(PD_REJECTED_ROLL_REPLACEMENT, true);
            player.getServer().execute(() -> grantRandomUnique(player, "One for All rejected-roll replacement"));
        }
        return EventResult.interruptFalse();
    }

    private static EventResult onRemoveSkill(ManasSkillInstance removed, LivingEntity entity,
                                             Changeable<MutableComponent> reason) {
        if (removed == null || entity == null || !ID.equals(removed.getSkillId())
                || entity.level().isClientSide()) return EventResult.pass();
        // Removals this class triggers itself are listed in TRANSFER_REMOVALS and must not wipe
        // the legacy; any other removal of One for All does.
        if (entity instanceof ServerPlayer player && !TRANSFER_REMOVALS.contains(player.getUUID())) {
            destroyLegacyFromRemoval(player, "One for All was forcibly removed; its stored legacy was erased.");
        }
        return EventResult.pass();
    }

    private static EventResult onSkillPlunder(Entity victim, Entity plunderer, boolean canSteal,
                                              Changeable<ManasSkill> selected) {
        // Only a plunder whose selected skill is One for All is cancelled; every other plunder
        // passes untouched.
        if (selected == null || selected.isEmpty() || selected.get() == null
                || !ID.equals(selected.get().getRegistryName())) return EventResult.pass();
        // One for All can never be plundered.
        return EventResult.interruptFalse();
    }

    /**
     * A player who is not yet the recorded owner must claim a slot in the saved data under the
     * current copy limit. If the claim fails, the copy is removed on a later server task. An owner
     * then has their generation set up.
     */
    public static void onLearn(ManasSkillInstance instance, LivingEntity entity) {
        if (!(entity instanceof ServerPlayer player) || player.getServer() == null
                || entity.level().isClientSide()) return;
        OneForAllSavedData data = OneForAllSavedData.get(player.getServer());
        if (!data.isCurrentOwner(player.getUUID())) {
            if (!data.claim(player.getUUID(), player.getGameProfile().getName(), oneForAllCopyLimit(player))) {
                removeIllegalCopy(player);
                return;
            }
        }
        initializeGeneration(player, data);
    }

    public static void onForget(ManasSkillInstance instance, LivingEntity entity) {
        if (!(entity instanceof ServerPlayer player) || player.getServer() == null
                || entity.level().isClientSide() || TRANSFER_REMOVALS.contains(player.getUUID())) return;
        destroyLegacyFromRemoval(player, "One for All was forcibly removed; its stored legacy was erased.");
    }

    /**
     * Clears the character's affiliation in the saved data, takes away the skills One for All
     * granted, and wipes all progress including the generation. It also re-allows the
     * rejected-roll consolation. Online current holders named in the reset result are then
     * reconciled against their changed lineage.
     */
    public static void onCharacterReset(ServerPlayer player) {
        if (player == null || player.getServer() == null) return;
        OneForAllSavedData data = OneForAllSavedData.get(player.getServer());
        OneForAllSavedData.ResetAffiliationResult result = data.resetAffiliation(player.getUUID());
        removeGrantedSkills(player, "One for All affiliation reset with the character");
        clearProgress(player, true);
        player.getPersistentData().remove(PD_REJECTED_ROLL_REPLACEMENT);
        reconcileAffectedHolders(player, data, result, "A former One for All holder reset their contribution");
    }

    /**
     * Periodic check for each player. Order matters: ownership and skill presence are checked
     * before anything is granted, and reconciliation runs before EP progress, so progress works on
     * an order already pruned of invalid ids.
     */
    public static void tickPlayer(ServerPlayer player) {
        if (player == null || player.getServer() == null || player.level().isClientSide()) return;
        long now = player.level().getGameTime();
        CompoundTag pd = player.getPersistentData();
        if (pd.getLong(PD_LAST_TICK) == now) return;
        // The stamp is written before the 20-tick check, so a second call in the same game tick
        // returns at the line above.
        pd.putLong(PD_LAST_TICK, now);
        if (player.tickCount % 20 != 0) return;

        OneForAllSavedData data = OneForAllSavedData.get(player.getServer());
        boolean learned = SkillAPI.getSkillsFrom(player)
                .getSkill(ModSkills.ONE_FOR_ALL.get()).isPresent();
        // Recorded as owner but without the skill means it was lost by a path the remove hooks did
        // not catch, so the legacy is destroyed.
        if (data.isCurrentOwner(player.getUUID()) && !learned) {
            destroyLegacyFromRemoval(player, "One for All disappeared from its holder; the inherited stockpile was erased.");
            return;
        }
        if (!learned) return;
        // Holding the skill without being the recorded owner counts as an illegal copy.
        if (!data.isCurrentOwner(player.getUUID())) {
            removeIllegalCopy(player);
            return;
        }

        migrateLegacyFounderBonus(player, data);
        reconcileGrantedSkills(player, data, "A One for All contribution was reset");
        initializeGeneration(player, data);
        progressByEp(player, data);
    }

    /**
     * Sets up the unlock sequence once per generation number. Founder-bonus handling runs on every
     * call; the rest runs only when PD_GENERATION differs, so repeated calls from tickPlayer cost
     * little. Stored skill ids are shuffled into PD_ORDER, the first threshold is 1.2 times
     * current max EP, and the first entry unlocks at once. Example: max EP 5000 gives a first
     * threshold of 6000.
     */
    private static void initializeGeneration(ServerPlayer player, OneForAllSavedData data) {
        int generation = data.generationNumber(player.getUUID());
        // Zero or less means no generation is recorded for this player, so nothing is set up.
        if (generation <= 0) return;
        migrateLegacyFounderBonus(player, data);
        grantFoundingBonus(player, data);
        CompoundTag pd = player.getPersistentData();

        if (pd.getInt(PD_GENERATION) == generation) return;
        // Keeps the generation key, which is overwritten on the next line.
        clearProgress(player, false);
        pd.putInt(PD_GENERATION, generation);

        List<String> stored = new ArrayList<>(data.storedSkillIds(player.getUUID()));
        // With nothing stored, the order, index and threshold stay cleared, and progressByEp only
        // checks for completion.
        if (stored.isEmpty()) return;
        // A fresh Random seeded from the player's random gives each generation its own unlock
        // order.
        Collections.shuffle(stored, new Random(player.getRandom().nextLong()));
        writeStrings(pd, PD_ORDER, stored);
        pd.putInt(PD_NEXT_INDEX, 0);
        // Max EP below 1 is raised to 1, so the threshold is at least 1.2.
        pd.putDouble(PD_NEXT_EP, Math.max(1.0D, EnergyHelper.getMaxEP(player)) * 1.20D);
        unlockNext(player, data, false);
        maybeShowComplete(player, data);
    }

    /**
     * Unlocks pending skills from PD_ORDER while max EP reaches the threshold, multiplying the
     * threshold by 1.2 per unlock. Example: with threshold 6000 and max EP 7500, one skill unlocks
     * and the threshold becomes 7200. That is still under 7500, so a second skill unlocks and the
     * threshold becomes 8640. Index and threshold are saved after each step, so a later failure
     * keeps earlier progress.
     */
    private static void progressByEp(ServerPlayer player, OneForAllSavedData data) {
        CompoundTag pd = player.getPersistentData();
        List<String> order = readStrings(pd, PD_ORDER);
        int index = Math.max(0, pd.getInt(PD_NEXT_INDEX));
        if (order.isEmpty() || index >= order.size()) {
            maybeShowComplete(player, data);
            return;
        }

        double ep = Math.max(0.0D, EnergyHelper.getMaxEP(player));
        double threshold = pd.getDouble(PD_NEXT_EP);
        // A missing, non-positive or NaN threshold is rebuilt from current EP by the same rule
        // initializeGeneration uses.
        if (!(threshold > 0.0D)) threshold = Math.max(1.0D, ep) * 1.20D;

        int guard = 0;
        // The small epsilon lets EP equal to the threshold pass despite rounding, and the guard
        // caps a single call at 128 unlocks.
        while (index < order.size() && ep + 0.000001D >= threshold && guard++ < 128) {
            // A failed learn stops the loop without advancing, so the same skill is retried on a
            // later tick.
            if (!unlockSkill(player, data, order.get(index), true)) break;
            index++;
            pd.putInt(PD_NEXT_INDEX, index);
            threshold *= 1.20D;
            pd.putDouble(PD_NEXT_EP, threshold);
        }
        maybeShowComplete(player, data);
    }

    /**
     * Unlocks the entry at the current index and advances the index only on success.
     */
    private static void unlockNext(ServerPlayer player, OneForAllSavedData data, boolean epTriggered) {
        CompoundTag pd = player.getPersistentData();
        List<String> order = readStrings(pd, PD_ORDER);
        int index = Math.max(0, pd.getInt(PD_NEXT_INDEX));
        if (index >= order.size()) return;
        if (unlockSkill(player, data, order.get(index), epTriggered)) {
            pd.putInt(PD_NEXT_INDEX, index + 1);
        }
    }

    /**
     * Returns true when the caller should move past this entry, so unparseable ids and skills
     * missing from the registry are treated as done. A skill the player already owns is not
     * re-learned or added to PD_GRANTED, only marked unlocked, so later removal won't take a skill
     * the player had on their own. Returns false only when learning fails.
     */
    private static boolean unlockSkill(ServerPlayer player, OneForAllSavedData data, String skillId,
                                       boolean epTriggered) {
        ResourceLocation id = ResourceLocation.tryParse(skillId);
        if (id == null) return true;
        OneForAllSavedData.Generation generation = generationForSkill(data, player.getUUID(), skillId);
        ManasSkill skill = SkillAPI.getSkillRegistry().get(id);
        if (skill == null) return true;

        SkillStorage storage = SkillAPI.getSkillsFrom(player);
        boolean alreadyOwned = storage.getSkill(id).isPresent();
        if (!alreadyOwned) {
            boolean learned = storage.learnSkill(skill.createDefaultInstance(),
                    Component.literal("One for All inheritance"));
            if (!learned) {
                player.sendSystemMessage(Component.literal("Couldn't unlock stored skill: " + skill.getName().getString())
                        .withStyle(ChatFormatting.RED));
                return false;
            }
            // Only skills learned here are recorded as granted; removeGrantedSkills and
            // reconcileGrantedSkills forget from this list.
            addString(player.getPersistentData(), PD_GRANTED, skillId);
            storage.markDirty();
        }

        addString(player.getPersistentData(), PD_UNLOCKED, skillId);
        // The generation is found by skill id; if none matches, only the awakening message is
        // sent.
        if (generation != null) {
            player.sendSystemMessage(Component.literal("The will of " + generation.ownerName()
                    + " resonates with you.").withStyle(ChatFormatting.GOLD));
        }
        player.sendSystemMessage(Component.literal(skill.getName().getString() + " has awakened.")
                .withStyle(ChatFormatting.AQUA));
        return true;
    }

    /**
     * Opens the menu for choosing this generation's contribution. If one is already set, the menu
     * has no entries and shows the contribution's name. Otherwise each learned skill that passes
     * canStockpile becomes an entry whose action is "stockpile|<id>", which handleGuiAction
     * parses.
     */
    public static void openStockpile(ServerPlayer player) {
        if (!validateCurrentOwner(player)) return;
        OneForAllSavedData data = OneForAllSavedData.get(player.getServer());
        String existing = data.contributionFor(player.getUUID());
        if (!existing.isBlank()) {
            ResourceLocation id = ResourceLocation.tryParse(existing);
            ManasSkill skill = id == null ? null : SkillAPI.getSkillRegistry().get(id);
            // Falls back to the raw id when it doesn't resolve to a registered skill.
            String name = skill == null ? existing : skill.getName().getString();
            TensuraListMenu.open(player, TensuraListMenu.Kind.ONE_FOR_ALL,
                    "ONE FOR ALL — STOCKPILE",
                    "Your generation already added " + name + ".",
                    "ofa_stockpile", List.of());
            return;
        }

        List<TensuraListMenu.Entry> entries = new ArrayList<>();
        for (ManasSkillInstance learned : SkillAPI.getSkillsFrom(player).getLearnedSkills()) {
            if (!canStockpile(player, data, learned)) continue;
            ResourceLocation id = learned.getSkillId();
            entries.add(new TensuraListMenu.Entry(
                    learned.getDisplayName().getString(),
                    "Mastered — entrust this Skill to every future generation",
                    "stockpile|" + id));
        }
        // Sorted by label, ignoring case.
        entries.sort(Comparator.comparing(TensuraListMenu.Entry::label, String.CASE_INSENSITIVE_ORDER));
        TensuraListMenu.open(player, TensuraListMenu.Kind.ONE_FOR_ALL,
                "ONE FOR ALL — STOCKPILE",
                entries.isEmpty() ? "No eligible mastered Skills are available."
                        : "Choose one mastered Skill. This choice is permanent for your generation.",
                "ofa_stockpile", entries);
    }

    /**
     * Lists each generation of the player's lineage in order. A stored skill name shows only if it
     * is unlocked for this player or is the player's own contribution, and "???" otherwise; every
     * entry carries the "noop" action.
     */
    public static void openLegacy(ServerPlayer player) {
        if (!validateCurrentOwner(player)) return;
        OneForAllSavedData data = OneForAllSavedData.get(player.getServer());
        Set<String> unlocked = new LinkedHashSet<>(readStrings(player.getPersistentData(), PD_UNLOCKED));
        List<TensuraListMenu.Entry> entries = new ArrayList<>();
        List<OneForAllSavedData.Generation> generations = data.generations(player.getUUID());
        for (int i = 0; i < generations.size(); i++) {
            OneForAllSavedData.Generation generation = generations.get(i);
            String stored = generation.skillId();
            boolean visible = !stored.isBlank() && (unlocked.contains(stored)
                    || generation.ownerId().equals(player.getUUID()));
            String skillName = "???";
            if (visible) {
                ResourceLocation id = ResourceLocation.tryParse(stored);
                ManasSkill skill = id == null ? null : SkillAPI.getSkillRegistry().get(id);
                skillName = skill == null ? stored : skill.getName().getString();
            }
            // Generations are numbered from 1, so index 0 reads "of the 1st generation".
            String ownerText = generation.ownerName() + " of the " + ordinal(i + 1) + " generation";
            entries.add(new TensuraListMenu.Entry(skillName, ownerText, "noop"));
        }
        TensuraListMenu.open(player, TensuraListMenu.Kind.ONE_FOR_ALL,
                "ONE FOR ALL",
                "The wills carried by every generation. Locked Skills remain ??? until they awaken.",
                "ofa_legacy", entries);
    }

    public static boolean handleGuiAction(ServerPlayer player, String action) {
        if (player == null || action == null) return false;
        // The -1 limit keeps trailing empty fields; only the first two fields are used, and any
        // other action returns false.
        String[] split = action.split("\\|", -1);
        if (split.length < 2 || !"stockpile".equals(split[0])) return false;
        ResourceLocation id = ResourceLocation.tryParse(split[1]);
        if (id == null) return false;
        return stockpile(player, id);
    }

    /**
     * Ownership and eligibility are checked again here because the menu choice comes back later as
     * a string. The contribution is saved first, and only on success is the skill dropped from
     * PD_GRANTED, so removals of inherited skills won't take the skill just entrusted. It is also
     * marked unlocked, so it shows in the legacy list and counts toward completion.
     */
    private static boolean stockpile(ServerPlayer player, ResourceLocation id) {
        if (!validateCurrentOwner(player)) return false;
        OneForAllSavedData data = OneForAllSavedData.get(player.getServer());
        if (!data.contributionFor(player.getUUID()).isBlank()) {
            player.sendSystemMessage(Component.literal("You already added a skill this generation.")
                    .withStyle(ChatFormatting.RED));
            return false;
        }

        ManasSkillInstance learned = SkillAPI.getSkillsFrom(player).getSkill(id).orElse(null);
        if (!canStockpile(player, data, learned)) {
            player.sendSystemMessage(Component.literal("You can't stockpile that skill.")
                    .withStyle(ChatFormatting.RED));
            return false;
        }
        if (!data.setContribution(player.getUUID(), id.toString())) return false;
        removeString(player.getPersistentData(), PD_GRANTED, id.toString());
        addString(player.getPersistentData(), PD_UNLOCKED, id.toString());
        // Stockpiling gives One for All a mastery point.
        SkillAPI.getSkillsFrom(player).getSkill(ModSkills.ONE_FOR_ALL.get())
                .ifPresent(instance -> instance.addMasteryPoint(player));
        player.sendSystemMessage(Component.literal(learned.getDisplayName().getString()
                + " added to One for All.").withStyle(ChatFormatting.GOLD));
        maybeShowComplete(player, data);
        openLegacy(player);
        return true;
    }

    /**
     * A null instance, meaning the skill isn't learned, is rejected. Otherwise the skill must not
     * be One for All or already in the lineage. It must not be blacklisted, temporary, a
     * sub-instance or protected by TheOldestDreamSkill, and it must be mastered.
     */
    private static boolean canStockpile(ServerPlayer player, OneForAllSavedData data,
                                        ManasSkillInstance instance) {
        if (instance == null || instance.getSkill() == null || instance.getSkillId() == null) return false;
        ResourceLocation id = instance.getSkillId();
        return !ID.equals(id)
                && !data.containsStoredSkill(player.getUUID(), id.toString())
                && !isBlacklisted(id)
                && !instance.isTemporarySkill()
                && !instance.isSubInstance()
                && instance.isMastered(player)
                && !TheOldestDreamSkill.isProtectedSkill(id);
    }

    /**
     * Hands One for All to the player the holder is targeting, found by ObjectSelectionHelper with
     * a reach of 10. The saved-data transfer runs before the target learns the skill and is rolled
     * back if learning fails. Only after the target holds it are the giver's inherited skills
     * removed and the giver's copy forgotten under TRANSFER_REMOVALS, so the remove hooks don't
     * destroy the legacy the target now carries.
     */
    public static boolean passTorch(ServerPlayer player) {
        if (!validateCurrentOwner(player)) return false;
        LivingEntity targetEntity = ObjectSelectionHelper.getTargetingEntity(player, 10.0D, false);
        if (!(targetEntity instanceof ServerPlayer target) || target == player) {
            player.sendSystemMessage(Component.literal("Look directly at another player to pass the torch.")
                    .withStyle(ChatFormatting.RED));
            return false;
        }

        OneForAllSavedData data = OneForAllSavedData.get(player.getServer());
        // Anyone who has ever owned a copy is refused until a Character Reset, the same rule
        // onUnlockSkill applies.
        if (data.hasEverOwned(target.getUUID())) {
            player.sendSystemMessage(Component.literal(target.getGameProfile().getName()
                    + " has already carried One for All and needs a Character Reset before receiving it again.")
                    .withStyle(ChatFormatting.RED));
            return false;
        }
        SkillStorage targetStorage = SkillAPI.getSkillsFrom(target);
        if (targetStorage.getSkill(ModSkills.ONE_FOR_ALL.get()).isPresent()) {
            player.sendSystemMessage(Component.literal("That player already has One for All.")
                    .withStyle(ChatFormatting.RED));
            return false;
        }
        if (!data.transfer(player.getUUID(), target.getUUID(), target.getGameProfile().getName())) return false;

        ManasSkillInstance transferred = ModSkills.ONE_FOR_ALL.get().createDefaultInstance();
        boolean learned = targetStorage.learnSkill(transferred, Component.literal("One for All — Pass Torch"));
        if (!learned) {
            data.rollbackTransfer(player.getUUID(), target.getUUID());
            player.sendSystemMessage(Component.literal("Couldn't pass One for All.").withStyle(ChatFormatting.RED));
            return false;
        }
        targetStorage.markDirty();
        // Inherited skills are taken from the giver before the giver's copy is forgotten.
        removeGrantedSkills(player, "One for All was passed on");
        TRANSFER_REMOVALS.add(player.getUUID());
        // The finally block makes sure the UUID leaves the set even if forgetSkill throws.
        try {
            SkillAPI.getSkillsFrom(player).forgetSkill(ID, Component.literal("One for All — Pass Torch"));
            SkillAPI.getSkillsFrom(player).markDirty();
        } finally {
            TRANSFER_REMOVALS.remove(player.getUUID());
        }
        // Wipes the giver's progress, including the generation key.
        clearProgress(player, true);
        player.sendSystemMessage(Component.literal("Passed One for All to "
                + target.getGameProfile().getName() + ".").withStyle(ChatFormatting.GOLD));
        target.sendSystemMessage(Component.literal(player.getGameProfile().getName()
                + " passed One for All to you.").withStyle(ChatFormatting.GOLD));
        return true;
    }

    /**
     * For a non-owner only local progress is cleared. For the current owner the saved lineage is
     * destroyed, inherited skills are forgotten, and the player is told why.
     */
    private static void destroyLegacyFromRemoval(ServerPlayer player, String message) {
        if (player == null || player.getServer() == null) return;
        OneForAllSavedData data = OneForAllSavedData.get(player.getServer());
        if (!data.isCurrentOwner(player.getUUID())) {
            clearProgress(player, true);
            return;
        }
        data.destroyLegacy(player.getUUID());
        removeGrantedSkills(player, "One for All legacy destroyed");
        clearProgress(player, true);
        player.sendSystemMessage(Component.literal(message).withStyle(ChatFormatting.DARK_RED));
    }

    /**
     * Forgets each skill listed in PD_GRANTED that the player still has, never One for All itself,
     * then drops the list. Skills the player held before inheriting are not in the list, so they
     * stay.
     */
    private static void removeGrantedSkills(ServerPlayer player, String reason) {
        SkillStorage storage = SkillAPI.getSkillsFrom(player);
        List<String> granted = new ArrayList<>(readStrings(player.getPersistentData(), PD_GRANTED));
        for (String raw : granted) {
            ResourceLocation id = ResourceLocation.tryParse(raw);
            if (id != null && !ID.equals(id) && storage.getSkill(id).isPresent()) {
                storage.forgetSkill(id, Component.literal(reason));
            }
        }
        storage.markDirty();
        player.getPersistentData().remove(PD_GRANTED);
    }

    /**
     * Prunes a current holder's progress down to the skill ids the saved lineage still stores.
     * Invalid granted skills are forgotten, the unlocked and order lists are filtered, and the
     * next index is recomputed to count only surviving entries that came before it. Example: order
     * [A,B,C] with index 2 and B invalid becomes [A,C] with index 1, so C is still next.
     */
    private static void reconcileGrantedSkills(ServerPlayer player, OneForAllSavedData data, String reason) {
        if (player == null || data == null || !data.isCurrentOwner(player.getUUID())) return;
        CompoundTag pd = player.getPersistentData();
        Set<String> valid = new LinkedHashSet<>(data.storedSkillIds(player.getUUID()));

        List<String> granted = readStrings(pd, PD_GRANTED);
        SkillStorage storage = SkillAPI.getSkillsFrom(player);
        boolean storageChanged = false;
        for (String raw : new ArrayList<>(granted)) {
            if (valid.contains(raw)) continue;
            ResourceLocation id = ResourceLocation.tryParse(raw);
            if (id != null && !ID.equals(id) && storage.getSkill(id).isPresent()) {
                storage.forgetSkill(id, Component.literal(reason));
                storageChanged = true;
            }
            // Dropped from the granted list even when the player no longer has the skill, so stale
            // ids don't remain.
            granted.remove(raw);
        }
        writeStrings(pd, PD_GRANTED, granted);

        List<String> unlocked = readStrings(pd, PD_UNLOCKED);
        unlocked.removeIf(raw -> !valid.contains(raw));
        writeStrings(pd, PD_UNLOCKED, unlocked);

        List<String> oldOrder = readStrings(pd, PD_ORDER);
        // Clamped to the list size, so a corrupt index can't go past the end.
        int oldIndex = Math.min(Math.max(0, pd.getInt(PD_NEXT_INDEX)), oldOrder.size());
        List<String> newOrder = new ArrayList<>();
        int newIndex = 0;
        for (int i = 0; i < oldOrder.size(); i++) {
            String raw = oldOrder.get(i);
            if (!valid.contains(raw)) continue;
            newOrder.add(raw);
            if (i < oldIndex) newIndex++;
        }
        writeStrings(pd, PD_ORDER, newOrder);
        pd.putInt(PD_NEXT_INDEX, Math.min(newIndex, newOrder.size()));
        if (storageChanged) storage.markDirty();
    }

    /**
     * Only affected holders who are online are reconciled here; the reconcile step in tickPlayer
     * handles the others when they next tick as owners.
     */
    private static void reconcileAffectedHolders(ServerPlayer source, OneForAllSavedData data,
                                                 OneForAllSavedData.ResetAffiliationResult result,
                                                 String reason) {
        if (source == null || source.getServer() == null || result == null) return;
        for (UUID owner : result.affectedCurrentOwners()) {
            ServerPlayer holder = source.getServer().getPlayerList().getPlayer(owner);
            if (holder != null) reconcileGrantedSkills(holder, data, reason);
        }
    }

    private static void clearProgress(ServerPlayer player, boolean removeGeneration) {
        CompoundTag pd = player.getPersistentData();
        pd.remove(PD_GRANTED);
        pd.remove(PD_UNLOCKED);
        pd.remove(PD_ORDER);
        pd.remove(PD_NEXT_INDEX);
        pd.remove(PD_NEXT_EP);
        pd.remove(PD_COMPLETE_SHOWN);
        // False keeps the generation key; initializeGeneration uses that and writes the new value
        // straight after.
        if (removeGeneration) pd.remove(PD_GENERATION);
    }

    /**
     * Requires both the saved-data ownership and the skill in storage, and messages the player on
     * failure. On success it also runs the founder-bonus migration.
     */
    private static boolean validateCurrentOwner(ServerPlayer player) {
        if (player == null || player.getServer() == null) return false;
        OneForAllSavedData data = OneForAllSavedData.get(player.getServer());
        if (data.isCurrentOwner(player.getUUID()) && SkillAPI.getSkillsFrom(player)
                .getSkill(ModSkills.ONE_FOR_ALL.get()).isPresent()) {
            migrateLegacyFounderBonus(player, data);
            return true;
        }
        player.sendSystemMessage(Component.literal("You are not One for All's current holder.")
                .withStyle(ChatFormatting.RED));
        return false;
    }

    /**
     * Deferred with execute, so the removal happens after the current learn or tick call, and the
     * skill is checked again when the task runs. It is marked in TRANSFER_REMOVALS, so the remove
     * hooks don't treat this as a forced removal.
     */
    private static void removeIllegalCopy(ServerPlayer player) {
        if (player == null || player.getServer() == null) return;
        player.getServer().execute(() -> {
            SkillStorage storage = SkillAPI.getSkillsFrom(player);
            if (storage.getSkill(ModSkills.ONE_FOR_ALL.get()).isEmpty()) return;
            TRANSFER_REMOVALS.add(player.getUUID());
            try {
                storage.forgetSkill(ID, Component.literal("One for All copy limit reached"));
            } finally {
                TRANSFER_REMOVALS.remove(player.getUUID());
            }
            storage.markDirty();
        });
    }

    /**
     * Returns 1 if the target had the skill or the saved data reported a change, otherwise 0 with
     * a notice. The cleanup runs in both cases.
     */
    public static int adminResetStatus(ServerPlayer source, ServerPlayer target) {
        if (source == null || target == null || source.getServer() == null) return 0;
        OneForAllSavedData data = OneForAllSavedData.get(source.getServer());
        SkillStorage storage = SkillAPI.getSkillsFrom(target);
        boolean hadSkill = storage.getSkill(ModSkills.ONE_FOR_ALL.get()).isPresent();
        OneForAllSavedData.ResetAffiliationResult result = data.resetAffiliation(target.getUUID());
        boolean changed = result.changed();
        removeGrantedSkills(target, "One for All status reset by an administrator");
        if (hadSkill) {
            TRANSFER_REMOVALS.add(target.getUUID());
            try {
                storage.forgetSkill(ID, Component.literal("One for All status reset by an administrator"));
            } finally {
                TRANSFER_REMOVALS.remove(target.getUUID());
            }
            storage.markDirty();
        }
        clearProgress(target, true);
        target.getPersistentData().remove(PD_REJECTED_ROLL_REPLACEMENT);
        reconcileAffectedHolders(source, data, result, "A former One for All holder's contribution was reset");
        if (!changed && !hadSkill) {
            source.sendSystemMessage(Component.literal(target.getGameProfile().getName()
                    + " had no One for All ownership status to reset.").withStyle(ChatFormatting.YELLOW));
            return 0;
        }
        source.sendSystemMessage(Component.literal("Reset " + target.getGameProfile().getName()
                + "'s One for All ownership status and freed its copy slot.").withStyle(ChatFormatting.GREEN));
        return 1;
    }

    /**
     * Only works on a current holder who still has the skill. Local progress is wiped before
     * resetLegacy, then initializeGeneration rebuilds it from the reset lineage. If resetLegacy
     * refuses, 0 is returned and progress stays cleared.
     */
    public static int adminResetLegacy(ServerPlayer source, ServerPlayer target) {
        if (source == null || target == null || source.getServer() == null) return 0;
        OneForAllSavedData data = OneForAllSavedData.get(source.getServer());
        if (!data.isCurrentOwner(target.getUUID())
                || SkillAPI.getSkillsFrom(target).getSkill(ModSkills.ONE_FOR_ALL.get()).isEmpty()) {
            source.sendSystemMessage(Component.literal(target.getGameProfile().getName()
                    + " is not the current holder of a One for All lineage.").withStyle(ChatFormatting.RED));
            return 0;
        }
        removeGrantedSkills(target, "One for All legacy reset by an administrator");
        clearProgress(target, true);
        if (!data.resetLegacy(target.getUUID(), target.getGameProfile().getName())) return 0;
        initializeGeneration(target, data);
        source.sendSystemMessage(Component.literal("Reset the One for All legacy held by "
                + target.getGameProfile().getName() + ".").withStyle(ChatFormatting.GREEN));
        return 1;
    }

    /**
     * The game rule is clamped to at least 1, and 1 is used when the level is unavailable.
     */
    private static int oneForAllCopyLimit(ServerPlayer player) {
        if (player == null || player.level() == null) return 1;
        return Math.max(1, player.level().getGameRules().getInt(ModGameRules.ONE_FOR_ALL_COPY_LIMIT));
    }


    /**
     * Runs only for the founding owner and only once. The roll is recorded with
     * resolveFoundingBonus before learning, so a failed or empty roll still counts as resolved. An
     * empty id is stored when no Unique is available.
     */
    private static void grantFoundingBonus(ServerPlayer player, OneForAllSavedData data) {
        if (player == null || data == null || !data.isFoundingOwner(player.getUUID())) return;
        if (data.isFoundingBonusResolved(player.getUUID())) return;
        ManasSkill selected = selectRandomUnique(player);
        String selectedId = selected == null || selected.getRegistryName() == null
                ? "" : selected.getRegistryName().toString();
        if (!data.resolveFoundingBonus(player.getUUID(), selectedId)) return;
        if (selectedId.isBlank()) return;
        if (selected != null && learnUnique(player, selected, "One for All clean-copy founder bonus")) {
            player.sendSystemMessage(Component.literal("This clean One for All lineage awakened an additional Unique Skill: ")
                    .append(selected.getName()).withStyle(ChatFormatting.GOLD));
        }
    }

    /**
     * For a founder whose bonus is resolved but has no recorded skill, the first granted id
     * outside the lineage is offered as the bonus. If the saved data accepts it, that id is
     * dropped from PD_GRANTED so lineage removals won't forget it. The method stops after the
     * first candidate whether or not it was accepted.
     */
    private static void migrateLegacyFounderBonus(ServerPlayer player, OneForAllSavedData data) {
        if (player == null || data == null || !data.isFoundingOwner(player.getUUID())
                || !data.isFoundingBonusResolved(player.getUUID())
                || !data.foundingBonusSkill(player.getUUID()).isBlank()) return;
        Set<String> stored = new LinkedHashSet<>(data.storedSkillIds(player.getUUID()));
        for (String granted : readStrings(player.getPersistentData(), PD_GRANTED)) {
            if (stored.contains(granted)) continue;
            if (data.migrateFoundingBonus(player.getUUID(), granted)) {
                removeString(player.getPersistentData(), PD_GRANTED, granted);
            }
            return;
        }
    }

    /**
     * Used for the rejected-roll consolation; returns false when no Unique is left or learning
     * fails.
     */
    private static boolean grantRandomUnique(ServerPlayer player, String reason) {
        ManasSkill selected = selectRandomUnique(player);
        return selected != null && learnUnique(player, selected, reason);
    }

    /**
     * Picks uniformly among registered Unique-type skills that are enabled, not blacklisted or
     * protected, not One for All and not already held; returns null when none qualify.
     */
    private static ManasSkill selectRandomUnique(ServerPlayer player) {
        if (player == null) return null;
        SkillStorage storage = SkillAPI.getSkillsFrom(player);
        List<ManasSkill> choices = new ArrayList<>();
        for (ResourceLocation id : SkillAPI.getSkillRegistry().getIds()) {
            if (id == null || ID.equals(id) || isBlacklisted(id) || TheOldestDreamSkill.isProtectedSkill(id)
                    || !FeatureConfig.skillEnabled(id)) continue;
            ManasSkill skill = SkillAPI.getSkillRegistry().get(id);
            if (skill instanceof Skill tensuraSkill
                    && tensuraSkill.getType() == Skill.SkillType.UNIQUE
                    && !storage.getSkill(id).isPresent()) {
                choices.add(skill);
            }
        }
        return choices.isEmpty() ? null : choices.get(player.getRandom().nextInt(choices.size()));
    }

    private static boolean learnUnique(ServerPlayer player, ManasSkill selected, String reason) {
        if (player == null || selected == null) return false;
        SkillStorage storage = SkillAPI.getSkillsFrom(player);
        if (!storage.learnSkill(selected.createDefaultInstance(), Component.literal(reason))) return false;
        storage.markDirty();
        return true;
    }


    /**
     * Null counts as blacklisted. Besides the fixed path set and the mysticism:restricted id, the
     * config blacklist is also consulted.
     */
    public static boolean isBlacklisted(ResourceLocation id) {
        if (id == null) return true;
        if (MYSTICISM_RESTRICTED.equals(id)) return true;
        return BLACKLISTED_PATHS.contains(id.getPath().toLowerCase(Locale.ROOT))
                || OneForAllConfig.isBlacklisted(id);
    }

    /**
     * Only One for All's own id is protected.
     */
    public static boolean isProtected(ResourceLocation id) {
        return ID.equals(id);
    }

    /**
     * Returns the first generation that stores this id, or null.
     */
    private static OneForAllSavedData.Generation generationForSkill(OneForAllSavedData data, UUID owner,
                                                                    String skillId) {
        for (OneForAllSavedData.Generation generation : data.generations(owner)) {
            if (skillId.equals(generation.skillId())) return generation;
        }
        return null;
    }

    /**
     * Once every stored id is in PD_UNLOCKED, the completion messages are shown a single time.
     * clearProgress clears the flag, so a new generation can show them again. An empty lineage
     * shows nothing.
     */
    private static void maybeShowComplete(ServerPlayer player, OneForAllSavedData data) {
        List<String> stored = data.storedSkillIds(player.getUUID());
        if (stored.isEmpty()) return;
        Set<String> unlocked = new LinkedHashSet<>(readStrings(player.getPersistentData(), PD_UNLOCKED));
        if (!unlocked.containsAll(stored)) return;
        CompoundTag pd = player.getPersistentData();
        if (pd.getBoolean(PD_COMPLETE_SHOWN)) return;
        pd.putBoolean(PD_COMPLETE_SHOWN, true);
        player.sendSystemMessage(Component.literal("You hold the will of all the previous generations.")
                .withStyle(ChatFormatting.GOLD));
        player.sendSystemMessage(Component.literal("Maybe it is time to pass the mantle.")
                .withStyle(ChatFormatting.YELLOW));
    }

    /**
     * Reads a string list, dropping blanks and duplicates in first-seen order; a missing key or a
     * list of another tag type gives an empty list.
     */
    private static List<String> readStrings(CompoundTag tag, String key) {
        ListTag list = tag.getList(key, Tag.TAG_STRING);
        List<String> out = new ArrayList<>(list.size());
        for (int i = 0; i < list.size(); i++) {
            String value = list.getString(i);
            if (!value.isBlank() && !out.contains(value)) out.add(value);
        }
        return out;
    }

    /**
     * Overwrites the key with a deduplicated list without blanks or nulls; a null list writes an
     * empty one.
     */
    private static void writeStrings(CompoundTag tag, String key, List<String> values) {
        ListTag list = new ListTag();
        if (values != null) {
            LinkedHashSet<String> unique = new LinkedHashSet<>(values);
            for (String value : unique) {
                if (value != null && !value.isBlank()) list.add(StringTag.valueOf(value));
            }
        }
        tag.put(key, list);
    }

    /**
     * Appends the value if absent; blank values are ignored.
     */
    private static void addString(CompoundTag tag, String key, String value) {
        if (value == null || value.isBlank()) return;
        List<String> values = readStrings(tag, key);
        if (!values.contains(value)) values.add(value);
        writeStrings(tag, key, values);
    }

    /**
     * Rewrites the list only when the value was present.
     */
    private static void removeString(CompoundTag tag, String key, String value) {
        List<String> values = readStrings(tag, key);
        if (values.remove(value)) writeStrings(tag, key, values);
    }

    /**
     * English ordinal suffix, where values ending in 11, 12 or 13 take "th". Example: 22 gives
     * "22nd" and 112 gives "112th".
     */
    private static String ordinal(int value) {
        int mod100 = value % 100;
        if (mod100 >= 11 && mod100 <= 13) return value + "th";
        return switch (value % 10) {
            case 1 -> value + "st";
            case 2 -> value + "nd";
            case 3 -> value + "rd";
            default -> value + "th";
        };
    }
}
