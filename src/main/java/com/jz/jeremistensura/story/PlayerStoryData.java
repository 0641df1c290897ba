/*
 * Stores a player's story progress as NBT inside the player's persistent data, under a compound
 * nested in PLAYER_PERSISTED. get() copies the stored compound into a working tag, and every
 * accessor reads or edits only that copy; nothing reaches the player until save() writes it back.
 * Sets of ids are kept as string lists: they are read into a fresh LinkedHashSet, changed, and
 * rewritten whole. Records keyed by story, objective, owner or kind are lists of compounds found
 * by a linear string match. The static copyAll and resetAll work on the stored data directly, not
 * on any instance.
 */
package com.jz.jeremistensura.story;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;

public final class PlayerStoryData {
    /**
     * Stamped as "DataVersion" by migrate() and again by every save().
     */
    public static final int CURRENT_STORY_DATA_VERSION = 1;
    public static final String PLAYER_PERSISTED = "PlayerPersisted";
    public static final String ROOT_KEY = "JeremisTensuraStories";

    /**
     * Key names inside the working tag; changing one orphans data already saved under the old
     * name.
     */
    private static final String COMPLETED = "CompletedFables";
    private static final String DISCOVERED = "DiscoveredFables";
    private static final String PROGRESS = "FableProgress";
    private static final String UNIQUE = "UniqueProgress";
    private static final String FRAGMENTS = "Fragments";
    private static final String CATEGORY_FRAGMENTS = "FragmentCategories";
    private static final String AVAILABLE_GIANTS = "AvailableGreatStories";
    private static final String GIANTS = "GreatStories";
    private static final String EQUIPPED_MINOR = "EquippedMinor";
    private static final String EQUIPPED_MAJOR = "EquippedMajor";
    private static final String EQUIPPED_GREAT = "EquippedGreat";
    private static final String NEMESIS_KILLS = "NemesisKills";
    private static final String EQUIPPED_ENTITY_NEMESIS = "EquippedEntityNemesis";
    private static final String EQUIPPED_RACE_NEMESIS = "EquippedRaceNemesis";
    private static final String TITLES = "Titles";
    private static final String DISPLAYED_TITLE = "DisplayedTitle";
    private static final String AUTHORITY = "Authority";
    private static final String CONTRIBUTORS = "GiantContributors";
    private static final String CONFLICT_HISTORY = "ConflictHistory";
    private static final String COUNTERS = "Counters";
    private static final String COOLDOWNS = "Cooldowns";
    private static final String LOST_COPIED_SKILL = "LostCopiedSkill";

    /**
     * Kept only so that save() knows which player's persistent data to write back into.
     */
    private final ServerPlayer player;
    /**
     * A detached copy of the stored story compound, owned by this instance; edits stay here until
     * save().
     */
    private final CompoundTag tag;

    private PlayerStoryData(ServerPlayer player, CompoundTag tag) {
        this.player = player;
        this.tag = tag;
        migrate();
    }

    /**
     * Builds a fresh working copy on each call, so two instances for one player do not see each
     * other's edits, and the last save() wins. A player with no stored stories gets an empty
     * compound, which migrate() then stamps with the current version.
     */
    public static PlayerStoryData get(ServerPlayer player) {
        CompoundTag persisted = persisted(player);
        CompoundTag stories = persisted.contains(ROOT_KEY, Tag.TAG_COMPOUND)
            ? persisted.getCompound(ROOT_KEY).copy()
            : new CompoundTag();
        return new PlayerStoryData(player, stories);
    }

    /**
     * Always returns a copy or a new compound, so callers must put the result back under
     * PLAYER_PERSISTED for any change to stick, as save(), copyAll and resetAll do.
     */
    public static CompoundTag persisted(ServerPlayer player) {
        CompoundTag root = player.getPersistentData();
        return root.contains(PLAYER_PERSISTED, Tag.TAG_COMPOUND) ? root.getCompound(PLAYER_PERSISTED).copy() : new CompoundTag();
    }

    /**
     * Only raises the version number; the stored layout itself is not reshaped.
     */
    private void migrate() {
        int version = tag.getInt("DataVersion");
        if (version < CURRENT_STORY_DATA_VERSION) {
            tag.putInt("DataVersion", CURRENT_STORY_DATA_VERSION);
        }
    }

    /**
     * Re-reads the persisted compound first so that other keys stored beside ROOT_KEY are kept,
     * then replaces only the story entry with a copy of the working tag.
     */
    public void save() {
        tag.putInt("DataVersion", CURRENT_STORY_DATA_VERSION);
        CompoundTag persisted = persisted(player);
        persisted.put(ROOT_KEY, tag.copy());
        player.getPersistentData().put(PLAYER_PERSISTED, persisted);
    }

    /**
     * A copy, so editing the result cannot change this instance.
     */
    public CompoundTag copyTag() {
        return tag.copy();
    }

    public String dump() {
        return tag.toString();
    }

    /**
     * Copies from the original player's stored data, so edits still sitting in an unsaved instance
     * are not carried over. When the original has no story compound, the clone is left untouched,
     * and any stories it already has are kept.
     */
    public static void copyAll(ServerPlayer original, ServerPlayer clone) {
        CompoundTag oldPersisted = persisted(original);
        if (!oldPersisted.contains(ROOT_KEY, Tag.TAG_COMPOUND)) {
            return;
        }
        CompoundTag newPersisted = persisted(clone);
        newPersisted.put(ROOT_KEY, oldPersisted.getCompound(ROOT_KEY).copy());
        clone.getPersistentData().put(PLAYER_PERSISTED, newPersisted);
    }

    /**
     * Removes only the stored story compound; an instance obtained earlier keeps its own copy, and
     * calling save() on it would write the old data back.
     */
    public static void resetAll(ServerPlayer player) {
        CompoundTag persisted = persisted(player);
        persisted.remove(ROOT_KEY);
        player.getPersistentData().put(PLAYER_PERSISTED, persisted);
    }

    /**
     * Each of these getters returns a new set on every call, so adding to it changes nothing until
     * writeIds stores it.
     */
    public Set<ResourceLocation> completedStories() {
        return readIds(COMPLETED);
    }

    public Set<ResourceLocation> discoveredStories() {
        return readIds(DISCOVERED);
    }

    public Set<ResourceLocation> availableGiantStories() {
        return readIds(AVAILABLE_GIANTS);
    }

    public Set<ResourceLocation> awakenedGiantStories() {
        return readIds(GIANTS);
    }

    public Set<ResourceLocation> unlockedTitles() {
        return readIds(TITLES);
    }

    public boolean isCompleted(ResourceLocation id) {
        return completedStories().contains(id);
    }

    /**
     * A completed story counts as discovered even when it is missing from the discovered list.
     */
    public boolean isDiscovered(ResourceLocation id) {
        return discoveredStories().contains(id) || isCompleted(id);
    }

    public boolean isGiantAvailable(ResourceLocation id) {
        return availableGiantStories().contains(id);
    }

    public boolean isGiantAwakened(ResourceLocation id) {
        return awakenedGiantStories().contains(id);
    }

    public boolean hasTitle(ResourceLocation id) {
        return unlockedTitles().contains(id);
    }

    /**
     * Returns false and writes nothing when the id is already in the list.
     */
    public boolean discover(ResourceLocation id) {
        Set<ResourceLocation> values = discoveredStories();
        if (!values.add(id)) {
            return false;
        }
        writeIds(DISCOVERED, values);
        return true;
    }

    /**
     * Does nothing and returns false when the story is already completed. Otherwise it also marks
     * the story discovered, flags its progress entry as Completed and Claimed with the given time,
     * and records it as MostRecentStory among the counters.
     */
    public boolean complete(ResourceLocation id, long completionTime) {
        Set<ResourceLocation> values = completedStories();
        if (!values.add(id)) {
            return false;
        }
        writeIds(COMPLETED, values);
        discover(id);
        CompoundTag progress = progressEntry(id, true);
        progress.putBoolean("Completed", true);
        progress.putBoolean("Claimed", true);
        progress.putLong("CompletionTime", completionTime);
        putProgressEntry(progress);
        counters().putString("MostRecentStory", id.toString());
        return true;
    }

    /**
     * The cleanup of the discovered list, progress, unique values and equipment slots runs even
     * when the story was not completed; the return value only tells whether it was in the
     * completed list.
     */
    public boolean revoke(ResourceLocation id) {
        Set<ResourceLocation> values = completedStories();
        boolean changed = values.remove(id);
        writeIds(COMPLETED, values);
        removeFromList(DISCOVERED, id);
        removeProgress(id);
        removeEquipped(id);
        return changed;
    }

    /**
     * Gives 0 when the story has no progress entry, because a missing long reads as 0.
     */
    public long completionTime(ResourceLocation id) {
        return progressEntry(id, false).getLong("CompletionTime");
    }

    /**
     * Negative stored values read as 0.
     */
    public int objectiveProgress(ResourceLocation story, String objective) {
        return Math.max(0, progressEntry(story, false).getCompound("Objectives").getInt(objective));
    }

    /**
     * progressEntry hands back a copy and getCompound may return an unattached new compound, so
     * Objectives is put back and the whole entry is stored through putProgressEntry. Negative
     * amounts are saved as 0.
     */
    public int setObjectiveProgress(ResourceLocation story, String objective, int amount) {
        CompoundTag progress = progressEntry(story, true);
        CompoundTag objectives = progress.getCompound("Objectives");
        objectives.putInt(objective, Math.max(0, amount));
        progress.put("Objectives", objectives);
        putProgressEntry(progress);
        return Math.max(0, amount);
    }

    /**
     * Clamps current + amount to the range 0..max(1, maximum), and ignores negative amounts. For
     * example, with current 3, amount 5 and maximum 6, min(6, 8) gives 6; a maximum of 0 or less
     * still allows a value of 1.
     */
    public int addObjectiveProgress(ResourceLocation story, String objective, int amount, int maximum) {
        int current = objectiveProgress(story, objective);
        int next = Math.max(0, Math.min(Math.max(1, maximum), current + Math.max(0, amount)));
        setObjectiveProgress(story, objective, next);
        return next;
    }

    public StoryProgress progress(StoryDefinition definition) {
        return StoryProgress.from(this, definition);
    }

    /**
     * Takes the witness from the event's contributor, or else from a player target. Each field is
     * written only when its source is non-null, so values recorded earlier stay in place when a
     * later event lacks them.
     */
    public void recordProgressContext(ResourceLocation story, StoryEventContext event) {
        if (story == null || event == null) {
            return;
        }
        CompoundTag progress = progressEntry(story, true);
        UUID witness = event.contributor();
        if (witness == null && event.target() instanceof ServerPlayer playerTarget) {
            witness = playerTarget.getUUID();
        }
        if (witness != null) {
            progress.putUUID("WitnessedPlayer", witness);
        }
        if (event.target() != null && event.resourceId() != null) {
            progress.putString("RelatedEntity", event.resourceId().toString());
        }
        if (event.relatedId() != null) {
            progress.putString("RelatedScenario", event.relatedId().toString());
        }
        putProgressEntry(progress);
    }

    public UUID witnessedPlayer(ResourceLocation story) {
        CompoundTag progress = progressEntry(story, false);
        return progress.hasUUID("WitnessedPlayer") ? progress.getUUID("WitnessedPlayer") : null;
    }

    public ResourceLocation relatedEntity(ResourceLocation story) {
        // Returns whatever ResourceLocation.tryParse gives for the stored text, which is read as
        // empty when the key is absent.
        return ResourceLocation.tryParse(progressEntry(story, false).getString("RelatedEntity"));
    }

    public ResourceLocation relatedScenario(ResourceLocation story) {
        return ResourceLocation.tryParse(progressEntry(story, false).getString("RelatedScenario"));
    }

    /**
     * Records a distinct value for one story/objective pair and returns true only when the value
     * is new. Null or blank values are rejected before any entry is created.
     */
    public boolean addUnique(ResourceLocation story, String objective, String value) {
        if (value == null || value.isBlank()) {
            return false;
        }
        // getList returns the stored list when it exists and a new, unattached one when it does
        // not, so the tag.put below is what stores a new list.
        ListTag list = tag.getList(UNIQUE, Tag.TAG_COMPOUND);
        CompoundTag found = null;
        for (int i = 0; i < list.size(); i++) {
            CompoundTag candidate = list.getCompound(i);
            if (story.toString().equals(candidate.getString("Story"))
                && objective.equals(candidate.getString("Objective"))) {
                found = candidate;
                break;
            }
        }
        if (found == null) {
            found = new CompoundTag();
            found.putString("Story", story.toString());
            found.putString("Objective", objective);
            found.put("Values", new ListTag());
            list.add(found);
        }
        // Dedupes through a LinkedHashSet and then rewrites the list, which keeps the values in
        // first-seen order.
        Set<String> values = readStrings(found.getList("Values", Tag.TAG_STRING));
        if (!values.add(value)) {
            return false;
        }
        found.put("Values", stringList(values));
        tag.put(UNIQUE, list);
        return true;
    }

    /**
     * Gives 0 when no entry matches the story and objective.
     */
    public int uniqueCount(ResourceLocation story, String objective) {
        ListTag list = tag.getList(UNIQUE, Tag.TAG_COMPOUND);
        for (int i = 0; i < list.size(); i++) {
            CompoundTag entry = list.getCompound(i);
            if (story.toString().equals(entry.getString("Story")) && objective.equals(entry.getString("Objective"))) {
                return entry.getList("Values", Tag.TAG_STRING).size();
            }
        }
        return 0;
    }

    /**
     * Adds up the counts of all owners for the story in a long and caps the sum at
     * Integer.MAX_VALUE; for example, counts of 2,000,000,000 and 500,000,000 give 2,147,483,647.
     * Negative counts add nothing.
     */
    public int fragmentCount(ResourceLocation story) {
        if (story == null) return 0;
        long total = 0;
        ListTag list = tag.getList(FRAGMENTS, Tag.TAG_COMPOUND);
        for (int i = 0; i < list.size(); i++) {
            CompoundTag entry = list.getCompound(i);
            if (story.toString().equals(entry.getString("Story"))) {
                total = Math.min(Integer.MAX_VALUE, total + Math.max(0, entry.getInt("Count")));
            }
        }
        return (int) total;
    }

    public int fragmentCount(ResourceLocation story, UUID originalOwner) {
        CompoundTag entry = fragmentEntry(story, originalOwner, false);
        return entry == null ? 0 : Math.max(0, entry.getInt("Count"));
    }

    /**
     * Entries are keyed by story plus original owner. Grade and categories are written only when
     * the entry is first created, so later calls with another grade or other categories leave them
     * as they were. The count is capped at Integer.MAX_VALUE. With grantCategories set, each
     * listed category is also credited the full amount.
     */
    public void addStoryFragments(ResourceLocation story, UUID originalOwner, StoryGrade grade, Collection<StoryCategory> categories, int amount, boolean grantCategories) {
        if (story == null || originalOwner == null || amount <= 0) return;
        ListTag list = tag.getList(FRAGMENTS, Tag.TAG_COMPOUND);
        CompoundTag entry = fragmentEntry(list, story, originalOwner);
        if (entry == null) {
            entry = new CompoundTag();
            entry.putString("Story", story.toString());
            entry.putUUID("OriginalOwner", originalOwner);
            entry.putString("Grade", grade == null ? StoryGrade.HISTORICAL.name() : grade.name());
            entry.putString("Categories", joinCategories(categories));
            list.add(entry);
        }
        // The long arithmetic keeps the sum from wrapping; for example, a count of 2,147,483,600
        // plus 100 is stored as 2,147,483,647.
        long current = Math.max(0, entry.getInt("Count"));
        entry.putInt("Count", (int) Math.min(Integer.MAX_VALUE, current + amount));
        tag.put(FRAGMENTS, list);
        if (grantCategories && categories != null) {
            for (StoryCategory category : categories) addCategoryFragments(category, amount);
        }
    }

    /**
     * Works on the first entry that matches story and owner, and leaves it unchanged when it holds
     * fewer than the amount. An amount of zero or less returns true at once, and a missing entry
     * returns false.
     */
    public boolean removeStoryFragments(ResourceLocation story, UUID originalOwner, int amount, boolean refundCategories) {
        if (amount <= 0) return true;
        ListTag list = tag.getList(FRAGMENTS, Tag.TAG_COMPOUND);
        for (int i = 0; i < list.size(); i++) {
            CompoundTag entry = list.getCompound(i);
            if (!story.toString().equals(entry.getString("Story"))) continue;
            if (!entry.hasUUID("OriginalOwner") || !originalOwner.equals(entry.getUUID("OriginalOwner"))) continue;
            int current = Math.max(0, entry.getInt("Count"));
            if (current < amount) return false;
            entry.putInt("Count", current - amount);
            // The removed entry is still held in the local variable, so its categories can be read
            // for the refund below.
            if (entry.getInt("Count") <= 0) list.remove(i);
            tag.put(FRAGMENTS, list);
            if (refundCategories) {
                for (StoryCategory category : parseCategories(entry.getString("Categories"))) {
                    addCategoryFragments(category, -amount);
                }
            }
            // Unequips the story only once no owner holds any fragments of it.
            if (fragmentCount(story) <= 0) removeEquipped(story);
            return true;
        }
        return false;
    }

    public int categoryFragments(StoryCategory category) {
        return Math.max(0, tag.getCompound(CATEGORY_FRAGMENTS).getInt(category.id()));
    }

    /**
     * Clamps the result to 0..Integer.MAX_VALUE, so a negative amount cannot drive the total below
     * zero; for example, 3 plus -5 is stored as 0.
     */
    public void addCategoryFragments(StoryCategory category, int amount) {
        CompoundTag categories = tag.getCompound(CATEGORY_FRAGMENTS);
        long current = Math.max(0, categories.getInt(category.id()));
        long updated = Math.max(0, Math.min(Integer.MAX_VALUE, current + amount));
        categories.putInt(category.id(), (int) updated);
        tag.put(CATEGORY_FRAGMENTS, categories);
    }

    public void setCategoryFragments(StoryCategory category, int amount) {
        CompoundTag categories = tag.getCompound(CATEGORY_FRAGMENTS);
        categories.putInt(category.id(), Math.max(0, amount));
        tag.put(CATEGORY_FRAGMENTS, categories);
    }

    /**
     * Checks the balance first, so a failed consume changes nothing.
     */
    public boolean consumeCategoryFragments(StoryCategory category, int amount) {
        if (amount <= 0) return true;
        if (categoryFragments(category) < amount) return false;
        addCategoryFragments(category, -amount);
        return true;
    }

    /**
     * Skips entries whose story does not parse or that lack an owner, and falls back to HISTORICAL
     * when the grade is missing or unknown.
     */
    public List<FragmentRecord> fragmentRecords() {
        List<FragmentRecord> result = new ArrayList<>();
        ListTag list = tag.getList(FRAGMENTS, Tag.TAG_COMPOUND);
        for (int i = 0; i < list.size(); i++) {
            CompoundTag entry = list.getCompound(i);
            ResourceLocation story = ResourceLocation.tryParse(entry.getString("Story"));
            if (story == null || !entry.hasUUID("OriginalOwner")) continue;
            StoryGrade grade = StoryGrade.parse(entry.getString("Grade")).orElse(StoryGrade.HISTORICAL);
            result.add(new FragmentRecord(story, entry.getUUID("OriginalOwner"), grade, parseCategories(entry.getString("Categories")), Math.max(0, entry.getInt("Count"))));
        }
        return result;
    }

    public boolean makeGiantAvailable(ResourceLocation id) {
        Set<ResourceLocation> values = availableGiantStories();
        if (!values.add(id)) return false;
        writeIds(AVAILABLE_GIANTS, values);
        return true;
    }

    /**
     * Awakening also makes the giant available, and it makes sure an authority entry exists: an
     * absent one is created with 0 points, while existing points are kept.
     */
    public boolean awakenGiant(ResourceLocation id) {
        Set<ResourceLocation> values = awakenedGiantStories();
        if (!values.add(id)) return false;
        writeIds(GIANTS, values);
        makeGiantAvailable(id);
        setAuthorityPoints(id, Math.max(0, authorityPoints(id)));
        return true;
    }

    public int authorityPoints(ResourceLocation id) {
        ListTag list = tag.getList(AUTHORITY, Tag.TAG_COMPOUND);
        for (int i = 0; i < list.size(); i++) {
            CompoundTag entry = list.getCompound(i);
            if (id.toString().equals(entry.getString("Story"))) return Math.max(0, entry.getInt("Points"));
        }
        return 0;
    }

    /**
     * Updates the first entry for the story or appends a new one; negative points are stored as 0.
     */
    public void setAuthorityPoints(ResourceLocation id, int points) {
        ListTag list = tag.getList(AUTHORITY, Tag.TAG_COMPOUND);
        for (int i = 0; i < list.size(); i++) {
            CompoundTag entry = list.getCompound(i);
            if (id.toString().equals(entry.getString("Story"))) {
                entry.putInt("Points", Math.max(0, points));
                tag.put(AUTHORITY, list);
                return;
            }
        }
        CompoundTag entry = new CompoundTag();
        entry.putString("Story", id.toString());
        entry.putInt("Points", Math.max(0, points));
        list.add(entry);
        tag.put(AUTHORITY, list);
    }

    /**
     * Thresholds are inclusive: 200 or more is MYTHICAL, 150 or more is QUASI_MYTHICAL, 100 or
     * more is LEGENDARY, and anything lower is HISTORICAL. For example, 160 points gives
     * QUASI_MYTHICAL.
     */
    public StoryGrade authorityGrade(ResourceLocation id) {
        int points = authorityPoints(id);
        return points >= 200 ? StoryGrade.MYTHICAL : points >= 150 ? StoryGrade.QUASI_MYTHICAL : points >= 100 ? StoryGrade.LEGENDARY : StoryGrade.HISTORICAL;
    }

    /**
     * Players are stored as UUID strings, and the method returns false for null arguments or a
     * player already listed.
     */
    public boolean addContributor(ResourceLocation giant, UUID playerId) {
        if (giant == null || playerId == null) return false;
        ListTag list = tag.getList(CONTRIBUTORS, Tag.TAG_COMPOUND);
        CompoundTag found = null;
        for (int i = 0; i < list.size(); i++) {
            if (giant.toString().equals(list.getCompound(i).getString("Story"))) {
                found = list.getCompound(i);
                break;
            }
        }
        if (found == null) {
            found = new CompoundTag();
            found.putString("Story", giant.toString());
            found.put("Players", new ListTag());
            list.add(found);
        }
        Set<String> values = readStrings(found.getList("Players", Tag.TAG_STRING));
        if (!values.add(playerId.toString())) return false;
        found.put("Players", stringList(values));
        tag.put(CONTRIBUTORS, list);
        return true;
    }

    public int contributorCount(ResourceLocation giant) {
        ListTag list = tag.getList(CONTRIBUTORS, Tag.TAG_COMPOUND);
        for (int i = 0; i < list.size(); i++) {
            CompoundTag entry = list.getCompound(i);
            if (giant.toString().equals(entry.getString("Story"))) return entry.getList("Players", Tag.TAG_STRING).size();
        }
        return 0;
    }

    /**
     * Read through a set, so duplicate or unparseable stored ids are dropped before the list is
     * built.
     */
    public List<ResourceLocation> equippedMinor() {
        return new ArrayList<>(readIds(EQUIPPED_MINOR));
    }

    public List<ResourceLocation> equippedMajor() {
        return new ArrayList<>(readIds(EQUIPPED_MAJOR));
    }

    public ResourceLocation equippedGiant() {
        return readId(EQUIPPED_GREAT);
    }

    public void setEquippedMinor(Collection<ResourceLocation> ids) {
        writeIds(EQUIPPED_MINOR, ids);
    }

    public void setEquippedMajor(Collection<ResourceLocation> ids) {
        writeIds(EQUIPPED_MAJOR, ids);
    }

    /**
     * Passing null empties the slot.
     */
    public void setEquippedGiant(ResourceLocation id) {
        if (id == null) tag.remove(EQUIPPED_GREAT);
        else tag.putString(EQUIPPED_GREAT, id.toString());
    }

    /**
     * Lists are rewritten only when they actually held the id, and the giant slot is cleared only
     * when it holds this id.
     */
    public void removeEquipped(ResourceLocation id) {
        Set<ResourceLocation> minor = readIds(EQUIPPED_MINOR);
        Set<ResourceLocation> major = readIds(EQUIPPED_MAJOR);
        if (minor.remove(id)) writeIds(EQUIPPED_MINOR, minor);
        if (major.remove(id)) writeIds(EQUIPPED_MAJOR, major);
        if (id != null && id.equals(equippedGiant())) tag.remove(EQUIPPED_GREAT);
    }

    /**
     * Also empties both nemesis slots, which removeEquipped does not touch.
     */
    public void clearEquipment() {
        tag.remove(EQUIPPED_MINOR);
        tag.remove(EQUIPPED_MAJOR);
        tag.remove(EQUIPPED_GREAT);
        tag.remove(EQUIPPED_ENTITY_NEMESIS);
        tag.remove(EQUIPPED_RACE_NEMESIS);
    }

    public int nemesisKills(NemesisStoryManager.Kind kind, ResourceLocation target) {
        if (kind == null || target == null) return 0;
        ListTag list = tag.getList(NEMESIS_KILLS, Tag.TAG_COMPOUND);
        for (int i = 0; i < list.size(); i++) {
            CompoundTag entry = list.getCompound(i);
            if (kind.id().equals(entry.getString("Kind"))
                && target.toString().equals(entry.getString("Target"))) {
                return Math.max(0, entry.getInt("Kills"));
            }
        }
        return 0;
    }

    /**
     * Increments the kill count for a kind and target and returns the new count. The count stops
     * at Integer.MAX_VALUE instead of wrapping, and a negative stored count restarts from 0, so
     * the next value is 1. A pair seen for the first time gets a new entry with 1.
     */
    public int addNemesisKill(NemesisStoryManager.Kind kind, ResourceLocation target) {
        if (kind == null || target == null) return 0;
        ListTag list = tag.getList(NEMESIS_KILLS, Tag.TAG_COMPOUND);
        for (int i = 0; i < list.size(); i++) {
            CompoundTag entry = list.getCompound(i);
            if (kind.id().equals(entry.getString("Kind"))
                && target.toString().equals(entry.getString("Target"))) {
                int next = entry.getInt("Kills") == Integer.MAX_VALUE
                    ? Integer.MAX_VALUE
                    : Math.max(0, entry.getInt("Kills")) + 1;
                entry.putInt("Kills", next);
                list.set(i, entry);
                tag.put(NEMESIS_KILLS, list);
                return next;
            }
        }
        CompoundTag entry = new CompoundTag();
        entry.putString("Kind", kind.id());
        entry.putString("Target", target.toString());
        entry.putInt("Kills", 1);
        list.add(entry);
        tag.put(NEMESIS_KILLS, list);
        return 1;
    }

    /**
     * Lists only targets with a positive kill count, in stored order, and skips targets that do
     * not parse.
     */
    public Set<ResourceLocation> nemesisTargets(NemesisStoryManager.Kind kind) {
        Set<ResourceLocation> result = new LinkedHashSet<>();
        if (kind == null) return result;
        ListTag list = tag.getList(NEMESIS_KILLS, Tag.TAG_COMPOUND);
        for (int i = 0; i < list.size(); i++) {
            CompoundTag entry = list.getCompound(i);
            if (kind.id().equals(entry.getString("Kind")) && entry.getInt("Kills") > 0) {
                ResourceLocation id = ResourceLocation.tryParse(entry.getString("Target"));
                if (id != null) result.add(id);
            }
        }
        return result;
    }

    public ResourceLocation equippedNemesis(NemesisStoryManager.Kind kind) {
        if (kind == null) return null;
        // Any kind other than ENTITY uses the race slot.
        return readId(kind == NemesisStoryManager.Kind.ENTITY ? EQUIPPED_ENTITY_NEMESIS : EQUIPPED_RACE_NEMESIS);
    }

    public void setEquippedNemesis(NemesisStoryManager.Kind kind, ResourceLocation target) {
        if (kind == null) return;
        String key = kind == NemesisStoryManager.Kind.ENTITY ? EQUIPPED_ENTITY_NEMESIS : EQUIPPED_RACE_NEMESIS;
        if (target == null) tag.remove(key);
        else tag.putString(key, target.toString());
    }

    /**
     * Returns false when the title is already unlocked.
     */
    public boolean unlockTitle(ResourceLocation id) {
        Set<ResourceLocation> titles = unlockedTitles();
        if (!titles.add(id)) return false;
        writeIds(TITLES, titles);
        return true;
    }

    public ResourceLocation displayedTitle() {
        return readId(DISPLAYED_TITLE);
    }

    public void setDisplayedTitle(ResourceLocation title) {
        if (title == null) tag.remove(DISPLAYED_TITLE);
        else tag.putString(DISPLAYED_TITLE, title.toString());
    }

    /**
     * Read from the counters compound, where complete() writes it.
     */
    public String mostRecentStory() {
        return counters().getString("MostRecentStory");
    }

    public boolean hasCounter(String key) {
        return key != null && counters().contains(key);
    }

    /**
     * Negative stored values read as 0, and setCounter stores negative values as 0, so addCounter
     * with a negative amount stops at 0; for example, a counter of 2 plus -5 is stored as 0.
     */
    public int counter(String key) {
        return Math.max(0, counters().getInt(key));
    }

    public void setCounter(String key, int value) {
        counters().putInt(key, Math.max(0, value));
    }

    public void addCounter(String key, int amount) {
        setCounter(key, counter(key) + amount);
    }

    public double doubleCounter(String key) {
        return Math.max(0D, counters().getDouble(key));
    }

    public void setDoubleCounter(String key, double value) {
        counters().putDouble(key, Math.max(0D, value));
    }

    public long longCounter(String key) {
        return Math.max(0L, counters().getLong(key));
    }

    public void setLongCounter(String key, long value) {
        counters().putLong(key, Math.max(0L, value));
    }

    public String stringCounter(String key) {
        return counters().getString(key);
    }

    /**
     * Null is stored as an empty string, because an NBT string tag cannot hold null.
     */
    public void setStringCounter(String key, String value) {
        counters().putString(key, value == null ? "" : value);
    }

    /**
     * Holds a time to wait until, and reads as 0 when no cooldown is set.
     */
    public long cooldown(String key) {
        return tag.getCompound(COOLDOWNS).getLong(key);
    }

    public void setCooldown(String key, long until) {
        CompoundTag cooldowns = tag.getCompound(COOLDOWNS);
        cooldowns.putLong(key, Math.max(0, until));
        tag.put(COOLDOWNS, cooldowns);
    }

    /**
     * Null or empty input is ignored, so an earlier remembered skill is not erased by it. A copy
     * is stored so that the caller's tag stays separate.
     */
    public void rememberLostCopiedSkill(CompoundTag serializedSkill) {
        if (serializedSkill == null || serializedSkill.isEmpty()) return;
        tag.put(LOST_COPIED_SKILL, serializedSkill.copy());
    }

    public CompoundTag lostCopiedSkill() {
        return tag.contains(LOST_COPIED_SKILL, Tag.TAG_COMPOUND) ? tag.getCompound(LOST_COPIED_SKILL).copy() : new CompoundTag();
    }

    public void clearLostCopiedSkill() {
        tag.remove(LOST_COPIED_SKILL);
    }

    /**
     * A null result counts as a draw: Won is then false and Result is "draw". The entry is
     * appended, and the oldest entries are dropped until at most 32 remain. The matching
     * ConflictDraws, ConflictWins or ConflictLosses counter goes up by one.
     */
    public void recordConflict(
        ResourceLocation story,
        ResourceLocation opponent,
        UUID rival,
        Boolean won,
        int score,
        int rivalScore,
        long time
    ) {
        ListTag history = tag.getList(CONFLICT_HISTORY, Tag.TAG_COMPOUND);
        CompoundTag entry = new CompoundTag();
        if (story != null) entry.putString("Story", story.toString());
        if (opponent != null) entry.putString("OpponentStory", opponent.toString());
        if (rival != null) entry.putUUID("Rival", rival);
        entry.putBoolean("Won", Boolean.TRUE.equals(won));
        entry.putString("Result", won == null ? "draw" : won ? "win" : "loss");
        entry.putInt("Score", score);
        entry.putInt("OpponentScore", rivalScore);
        entry.putLong("Time", time);
        history.add(entry);
        while (history.size() > 32) history.remove(0);
        tag.put(CONFLICT_HISTORY, history);
        addCounter(won == null ? "ConflictDraws" : won ? "ConflictWins" : "ConflictLosses", 1);
    }

    /**
     * A copy, so editing it does not change the stored history.
     */
    public ListTag conflictHistory() {
        return tag.getList(CONFLICT_HISTORY, Tag.TAG_COMPOUND).copy();
    }

    /**
     * Equipment and cooldowns are always cleared. Without keepIncomplete, progress entries survive
     * only for completed stories and only when keepCompleted is also set, and all unique values
     * are dropped. Without keepCompleted, the completed, discovered, title and giant lists are
     * removed. Fragments, authority, contributors, nemesis kills and counters are left alone.
     */
    public void resetForCharacterReset(boolean keepCompleted, boolean keepIncomplete) {
        clearEquipment();
        if (!keepIncomplete) {
            ListTag old = tag.getList(PROGRESS, Tag.TAG_COMPOUND);
            ListTag kept = new ListTag();
            Set<ResourceLocation> completed = completedStories();
            for (int i = 0; i < old.size(); i++) {
                CompoundTag entry = old.getCompound(i);
                ResourceLocation id = ResourceLocation.tryParse(entry.getString("Id"));
                if (id != null && keepCompleted && completed.contains(id)) kept.add(entry.copy());
            }
            tag.put(PROGRESS, kept);
            tag.remove(UNIQUE);
        }
        if (!keepCompleted) {
            tag.remove(COMPLETED);
            tag.remove(DISCOVERED);
            tag.remove(TITLES);
            tag.remove(GIANTS);
            tag.remove(AVAILABLE_GIANTS);
        }
        tag.remove(COOLDOWNS);
    }

    public void clearTransientState() {
        tag.remove(COOLDOWNS);
    }

    /**
     * Puts the compound back into the tag on every call, so writes through the returned compound
     * stick even when COUNTERS did not exist yet. Reading a counter therefore also adds an empty
     * COUNTERS compound.
     */
    private CompoundTag counters() {
        CompoundTag counters = tag.getCompound(COUNTERS);
        tag.put(COUNTERS, counters);
        return counters;
    }

    /**
     * Returns a copy of the first entry with a matching Id, so callers must hand it to
     * putProgressEntry to keep their changes. When nothing matches, create seeds an Id and an
     * empty Objectives compound; otherwise the compound is empty, and putProgressEntry would drop
     * it for lack of an Id.
     */
    private CompoundTag progressEntry(ResourceLocation id, boolean create) {
        ListTag list = tag.getList(PROGRESS, Tag.TAG_COMPOUND);
        for (int i = 0; i < list.size(); i++) {
            CompoundTag entry = list.getCompound(i);
            if (id.toString().equals(entry.getString("Id"))) return entry.copy();
        }
        CompoundTag entry = new CompoundTag();
        if (create) {
            entry.putString("Id", id.toString());
            entry.put("Objectives", new CompoundTag());
        }
        return entry;
    }

    /**
     * Replaces the first entry with the same Id or appends a new one, storing a copy either way,
     * so later edits by the caller do not leak in.
     */
    private void putProgressEntry(CompoundTag progress) {
        String id = progress.getString("Id");
        if (id.isBlank()) return;
        ListTag list = tag.getList(PROGRESS, Tag.TAG_COMPOUND);
        for (int i = 0; i < list.size(); i++) {
            if (id.equals(list.getCompound(i).getString("Id"))) {
                list.set(i, progress.copy());
                tag.put(PROGRESS, list);
                return;
            }
        }
        list.add(progress.copy());
        tag.put(PROGRESS, list);
    }

    /**
     * Walks backwards so that removing an element does not shift the next one past the loop. All
     * entries matching the story are removed from both the progress list and the unique list.
     */
    private void removeProgress(ResourceLocation id) {
        ListTag list = tag.getList(PROGRESS, Tag.TAG_COMPOUND);
        for (int i = list.size() - 1; i >= 0; i--) {
            if (id.toString().equals(list.getCompound(i).getString("Id"))) list.remove(i);
        }
        tag.put(PROGRESS, list);
        ListTag unique = tag.getList(UNIQUE, Tag.TAG_COMPOUND);
        for (int i = unique.size() - 1; i >= 0; i--) {
            if (id.toString().equals(unique.getCompound(i).getString("Story"))) unique.remove(i);
        }
        tag.put(UNIQUE, unique);
    }

    /**
     * Lookup by story and owner; with create set, it appends a bare entry that has no Grade,
     * Categories or Count.
     */
    private CompoundTag fragmentEntry(ResourceLocation story, UUID owner, boolean create) {
        ListTag list = tag.getList(FRAGMENTS, Tag.TAG_COMPOUND);
        CompoundTag entry = fragmentEntry(list, story, owner);
        if (entry == null && create) {
            entry = new CompoundTag();
            entry.putString("Story", story.toString());
            entry.putUUID("OriginalOwner", owner);
            list.add(entry);
            tag.put(FRAGMENTS, list);
        }
        return entry;
    }

    /**
     * Entries without an OriginalOwner never match.
     */
    private static CompoundTag fragmentEntry(ListTag list, ResourceLocation story, UUID owner) {
        for (int i = 0; i < list.size(); i++) {
            CompoundTag entry = list.getCompound(i);
            if (story.toString().equals(entry.getString("Story"))
                && entry.hasUUID("OriginalOwner")
                && owner.equals(entry.getUUID("OriginalOwner"))) return entry;
        }
        return null;
    }

    /**
     * An absent key reads as an empty string, and that case gives null.
     */
    private ResourceLocation readId(String key) {
        String id = tag.getString(key);
        return id.isEmpty() ? null : ResourceLocation.tryParse(id);
    }

    /**
     * Unparseable entries are skipped, and the LinkedHashSet removes duplicates while keeping
     * stored order.
     */
    private Set<ResourceLocation> readIds(String key) {
        Set<ResourceLocation> result = new LinkedHashSet<>();
        ListTag list = tag.getList(key, Tag.TAG_STRING);
        for (int i = 0; i < list.size(); i++) {
            ResourceLocation id = ResourceLocation.tryParse(list.getString(i));
            if (id != null) {
                result.add(id);
            }
        }
        return result;
    }

    /**
     * Replaces the whole list under the key; a null collection writes an empty list, and null
     * elements are skipped.
     */
    private void writeIds(String key, Collection<ResourceLocation> values) {
        ListTag list = new ListTag();
        if (values != null) {
            for (ResourceLocation value : values) {
                if (value != null) {
                    list.add(StringTag.valueOf(value.toString()));
                }
            }
        }
        tag.put(key, list);
    }

    private void removeFromList(String key, ResourceLocation id) {
        Set<ResourceLocation> values = readIds(key);
        values.remove(id);
        writeIds(key, values);
    }

    private static Set<String> readStrings(ListTag list) {
        Set<String> result = new LinkedHashSet<>();
        for (int i = 0; i < list.size(); i++) result.add(list.getString(i));
        return result;
    }

    /**
     * Null or blank values are dropped while writing.
     */
    private static ListTag stringList(Collection<String> values) {
        ListTag list = new ListTag();
        for (String value : values) if (value != null && !value.isBlank()) list.add(StringTag.valueOf(value));
        return list;
    }

    /**
     * Sorts the ids and joins them with ";", so the same set always gives the same text; for
     * example, categories with ids "b" and "a" give "a;b". Null or empty input gives "".
     */
    private static String joinCategories(Collection<StoryCategory> categories) {
        if (categories == null) return "";
        return categories.stream().map(StoryCategory::id).sorted().reduce((a, b) -> a + ";" + b).orElse("");
    }

    /**
     * Unknown ids are dropped, so the result may hold fewer categories than were stored.
     */
    private static Set<StoryCategory> parseCategories(String raw) {
        Set<StoryCategory> result = new LinkedHashSet<>();
        if (raw == null || raw.isBlank()) return result;
        for (String entry : raw.split(";")) StoryCategory.parse(entry).ifPresent(result::add);
        return result;
    }

    /**
     * A read-only snapshot of one fragment entry, built by fragmentRecords with defaults already
     * applied.
     */
    public record FragmentRecord(ResourceLocation story, UUID originalOwner, StoryGrade grade, Set<StoryCategory> categories, int count) {
    }
}
