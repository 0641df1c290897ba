/*
 * Holds all persistent data of one player organization as mostly public, mutable fields, with
 * role-based permission checks layered on its members. Members point to roles by lowercase id
 * string. hasPermission and rank resolve that string through the roles map, with founder and
 * leader handled as special cases. save writes every field into one CompoundTag, using shared
 * helpers for lists of compounds and lists of strings, and load rebuilds an instance from that
 * tag. The nested enums normalise user input through parseEnum, and the nested records and classes
 * each carry their own save and load.
 */
package com.jz.jeremistensura.nebula;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.EnumMap;
import java.util.EnumSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.Function;

import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.Level;

/** A persistent player organization: identity, members, roles, treasury, Stories, tasks, headquarters and relations. */
public final class Nebula {
    /**
     * This is the highest number of activity entries kept, and log drops the oldest beyond it.
     */
    private static final int ACTIVITY_CAP = 500;

    public UUID id;
    public String name;
    public String shortTag;
    public String description = "";
    public String emblem = "";
    public String primaryColor = "#7B2FBE";
    public String secondaryColor = "#E0C3FC";
    public String announcement = "";
    public UUID founder;
    public UUID leader;
    /**
     * The level is treated as 1 to 5. load clamps it, and memberLimit clamps it again.
     */
    public int level = 1;
    public long prestige;
    public long prestigeToday;
    public long prestigeDay;
    public Alignment alignment = Alignment.CONSTELLATIONS;
    public RecruitmentMode recruitmentMode = RecruitmentMode.APPLICATION;
    public String cosmeticLocation = "core";
    public String sharedExtraSkill = "";
    public long authorityReadyAt;
    /**
     * Members are keyed by player UUID in join order, and save writes them in that order.
     */
    public final Map<UUID, Member> members = new LinkedHashMap<>();
    /**
     * Role ids are the map keys. addRole lowercases them, and role() lowercases lookups.
     */
    public final Map<String, Role> roles = new LinkedHashMap<>();
    public final List<Activity> activity = new ArrayList<>();
    public final Set<UUID> invites = new LinkedHashSet<>();
    public long coins;
    public long storyAuthority;
    public final Set<String> unlockedStories = new LinkedHashSet<>();
    public final Set<String> equippedStories = new LinkedHashSet<>();
    public final Map<String, Integer> storyProgress = new LinkedHashMap<>();
    public final Map<String, Set<UUID>> storyContributors = new LinkedHashMap<>();
    public int completedScenarios;
    public int warVictories;
    /**
     * The EnumMap allows at most one headquarters per dimension.
     */
    public final Map<Dimension, Headquarters> headquarters = new EnumMap<>(Dimension.class);
    public final Set<UUID> headquartersGuests = new LinkedHashSet<>();
    /**
     * Nebulas with no entry count as NEUTRAL through diplomacy().
     */
    public final Map<UUID, DiplomacyState> diplomacy = new LinkedHashMap<>();
    public final Set<UUID> incomingAllianceRequests = new LinkedHashSet<>();
    /**
     * This maps each applicant's UUID to the note sent with the application.
     */
    public final Map<UUID, String> applications = new LinkedHashMap<>();
    public final Set<String> lockedTreasuryCategories = new LinkedHashSet<>();
    public double treasuryEp;
    public double treasuryMp;
    public double treasuryProbability;
    public long treasuryDailyWithdrawalLimit;
    public long treasuryCoinReserve;
    public long withdrawnToday;
    public long withdrawalDay;
    /**
     * These are raw compound lists. save writes copies, while load keeps the lists taken from the
     * tag.
     */
    public ListTag treasuryItems = new ListTag();
    public ListTag treasuryFragments = new ListTag();
    public final Map<String, TaskProgress> taskProgress = new LinkedHashMap<>();

    /**
     * The founder also starts as leader, and the default roles are installed at once, even when
     * load later replaces them.
     */
    public Nebula(UUID id, String name, String shortTag, UUID founder) {
        this.id = id;
        this.name = name;
        this.shortTag = shortTag;
        this.founder = founder;
        this.leader = founder;
        defaultRoles();
    }

    public UUID id() { return id; }
    public String name() { return name; }
    public String shortTag() { return shortTag; }
    public String description() { return description; }
    public String emblem() { return emblem; }
    public String announcement() { return announcement; }
    public long storyAuthority() { return storyAuthority; }
    public int level() { return level; }
    public long prestige() { return prestige; }
    public Alignment alignment() { return alignment; }
    public RecruitmentMode recruitmentMode() { return recruitmentMode; }
    public String cosmeticLocation() { return cosmeticLocation; }
    public UUID founder() { return founder; }
    public UUID leader() { return leader; }
    public String sharedExtraSkill() { return sharedExtraSkill; }

    public int memberLimit() {
        // The level picks from the table, so level 3 allows 10 members. Levels at or below 1 give
        // 5, and levels at or above 5 give 25.
        return new int[]{5, 7, 10, 15, 25}[Math.max(1, Math.min(5, level)) - 1];
    }

    public List<Role> roles() {
        List<Role> ordered = new ArrayList<>(roles.values());
        // Roles come out highest priority first. List.sort is stable, so equal priorities keep
        // their insertion order.
        ordered.sort(Comparator.comparingInt(Role::priority).reversed());
        return ordered;
    }

    public Role role(String id) {
        return id == null ? null : roles.get(id.toLowerCase(Locale.ROOT));
    }

    public Member member(UUID player) {
        return player == null ? null : members.get(player);
    }

    public boolean hasPermission(UUID player, Permission permission) {
        Member member = member(player);
        if (member == null) return false;
        // Founder and leader skip the role check, but only while they are still in members.
        if (player.equals(founder) || player.equals(leader)) return true;
        Role role = role(member.role);
        // A member whose role id matches no role has no permissions.
        return role != null && role.permissions.contains(permission);
    }

    /** The priority of the member's role; founder and leader outrank every role. */
    public int rank(UUID player) {
        if (player == null) return -1;
        // A null player ranks -1 and a non-member ranks 0. The founder gets 1,000 and the leader
        // 999, which is above the default roles' highest priority of 100.
        if (player.equals(founder)) return 1_000;
        if (player.equals(leader)) return 999;
        Member member = member(player);
        Role role = member == null ? null : role(member.role);
        return role == null ? 0 : role.priority;
    }

    public DiplomacyState diplomacy(UUID other) {
        return diplomacy.getOrDefault(other, DiplomacyState.NEUTRAL);
    }

    public Headquarters headquarters(Dimension dimension) {
        return dimension == null ? null : headquarters.get(dimension);
    }

    public void log(long millis, UUID actor, String action, String detail) {
        activity.add(new Activity(millis, actor, action, detail == null ? "" : detail));
        while (activity.size() > ACTIVITY_CAP) activity.removeFirst();
    }

    public static String pretty(String raw) {
        StringBuilder out = new StringBuilder();
        // The raw text is split on runs of underscores or whitespace, and each word is
        // capitalised, so "DEMON_LORDS" becomes "Demon Lords". Empty pieces from a leading
        // separator are skipped. raw must not be null.
        for (String word : raw.toLowerCase(Locale.ROOT).split("[_\\s]+")) {
            if (word.isEmpty()) continue;
            if (!out.isEmpty()) out.append(' ');
            out.append(Character.toUpperCase(word.charAt(0))).append(word.substring(1));
        }
        return out.toString();
    }

    private void defaultRoles() {
        // Founder and leader get every permission, executive gets all except four, member gets
        // invite and authority use, and recruit gets none.
        roles.clear();
        addRole("founder", "Founder", 100, EnumSet.allOf(Permission.class));
        addRole("leader", "Leader", 90, EnumSet.allOf(Permission.class));
        addRole("executive", "Executive", 50, EnumSet.complementOf(EnumSet.of(Permission.MANAGE_ROLES,
                Permission.DECLARE_WAR, Permission.EDIT_IDENTITY, Permission.MANAGE_TREASURY)));
        addRole("member", "Member", 20, EnumSet.of(Permission.INVITE, Permission.USE_AUTHORITY));
        addRole("recruit", "Recruit", 10, EnumSet.noneOf(Permission.class));
    }

    public Role addRole(String id, String display, int priority, Set<Permission> permissions) {
        // The permissions are copied into a new EnumSet, so the caller's set is not shared. Adding
        // an existing id replaces that role.
        Role role = new Role(id.toLowerCase(Locale.ROOT), display, priority, EnumSet.noneOf(Permission.class));
        role.permissions.addAll(permissions);
        roles.put(role.id, role);
        return role;
    }

    /**
     * Collections are saved as string lists or compound lists, and maps are saved as compounds
     * keyed by their string form. load reads back the same key names.
     */
    public CompoundTag save() {
        CompoundTag tag = new CompoundTag();
        tag.putUUID("Id", id);
        tag.putString("Name", name);
        tag.putString("Tag", shortTag);
        tag.putString("Description", description);
        tag.putString("Emblem", emblem);
        tag.putString("Primary", primaryColor);
        tag.putString("Secondary", secondaryColor);
        tag.putString("Announcement", announcement);
        tag.putUUID("Founder", founder);
        tag.putUUID("Leader", leader);
        tag.putInt("Level", level);
        tag.putLong("Prestige", prestige);
        tag.putLong("PrestigeToday", prestigeToday);
        tag.putLong("PrestigeDay", prestigeDay);
        tag.putString("Alignment", alignment.name());
        tag.putString("Recruitment", recruitmentMode.name());
        tag.putString("Cosmetic", cosmeticLocation);
        tag.putString("SharedSkill", sharedExtraSkill);
        tag.putLong("AuthorityReady", authorityReadyAt);
        tag.putLong("Coins", coins);
        tag.putLong("StoryAuthority", storyAuthority);
        tag.putInt("CompletedScenarios", completedScenarios);
        tag.putInt("WarVictories", warVictories);
        tag.putDouble("TreasuryEp", treasuryEp);
        tag.putDouble("TreasuryMp", treasuryMp);
        tag.putDouble("TreasuryProbability", treasuryProbability);
        tag.putLong("DailyLimit", treasuryDailyWithdrawalLimit);
        tag.putLong("CoinReserve", treasuryCoinReserve);
        tag.putLong("WithdrawnToday", withdrawnToday);
        tag.putLong("WithdrawalDay", withdrawalDay);
        // Copies are written so that later changes to the live treasury lists do not reach the
        // returned tag.
        tag.put("Items", treasuryItems.copy());
        tag.put("Fragments", treasuryFragments.copy());
        tag.put("Members", list(members.values(), Member::save));
        tag.put("Roles", list(roles.values(), Role::save));
        tag.put("Activity", list(activity, Activity::save));
        tag.put("Headquarters", list(headquarters.values(), Headquarters::save));
        tag.put("Invites", strings(invites));
        tag.put("Unlocked", strings(unlockedStories));
        tag.put("Equipped", strings(equippedStories));
        tag.put("Guests", strings(headquartersGuests));
        tag.put("AllianceRequests", strings(incomingAllianceRequests));
        tag.put("LockedCategories", strings(lockedTreasuryCategories));
        CompoundTag progress = new CompoundTag();
        storyProgress.forEach(progress::putInt);
        tag.put("StoryProgress", progress);
        CompoundTag contributors = new CompoundTag();
        storyContributors.forEach((story, ids) -> contributors.put(story, strings(ids)));
        tag.put("StoryContributors", contributors);
        CompoundTag relations = new CompoundTag();
        diplomacy.forEach((other, state) -> relations.putString(other.toString(), state.name()));
        tag.put("Diplomacy", relations);
        CompoundTag pending = new CompoundTag();
        applications.forEach((applicant, note) -> pending.putString(applicant.toString(), note));
        tag.put("Applications", pending);
        CompoundTag tasks = new CompoundTag();
        taskProgress.forEach((task, value) -> tasks.put(task, value.save()));
        tag.put("Tasks", tasks);
        return tag;
    }

    public static Nebula load(CompoundTag tag) {
        // The constructor sets the leader to the founder, and the next line overwrites it with the
        // saved leader.
        Nebula nebula = new Nebula(tag.getUUID("Id"), tag.getString("Name"), tag.getString("Tag"), tag.getUUID("Founder"));
        nebula.leader = tag.getUUID("Leader");
        nebula.description = tag.getString("Description");
        nebula.emblem = tag.getString("Emblem");
        nebula.primaryColor = tag.getString("Primary");
        nebula.secondaryColor = tag.getString("Secondary");
        nebula.announcement = tag.getString("Announcement");
        // An out-of-range saved level is pulled back into 1 to 5. For example, 0 loads as 1.
        nebula.level = Math.max(1, Math.min(5, tag.getInt("Level")));
        nebula.prestige = tag.getLong("Prestige");
        nebula.prestigeToday = tag.getLong("PrestigeToday");
        nebula.prestigeDay = tag.getLong("PrestigeDay");
        // Unknown names fall back to CONSTELLATIONS and APPLICATION, through each enum's parse.
        nebula.alignment = Alignment.parse(tag.getString("Alignment"));
        nebula.recruitmentMode = RecruitmentMode.parse(tag.getString("Recruitment"));
        nebula.cosmeticLocation = tag.getString("Cosmetic");
        nebula.sharedExtraSkill = tag.getString("SharedSkill");
        nebula.authorityReadyAt = tag.getLong("AuthorityReady");
        nebula.coins = tag.getLong("Coins");
        nebula.storyAuthority = tag.getLong("StoryAuthority");
        nebula.completedScenarios = tag.getInt("CompletedScenarios");
        nebula.warVictories = tag.getInt("WarVictories");
        nebula.treasuryEp = tag.getDouble("TreasuryEp");
        nebula.treasuryMp = tag.getDouble("TreasuryMp");
        nebula.treasuryProbability = tag.getDouble("TreasuryProbability");
        nebula.treasuryDailyWithdrawalLimit = tag.getLong("DailyLimit");
        nebula.treasuryCoinReserve = tag.getLong("CoinReserve");
        nebula.withdrawnToday = tag.getLong("WithdrawnToday");
        nebula.withdrawalDay = tag.getLong("WithdrawalDay");
        // getList returns an empty list when the key is missing or holds a different element type.
        nebula.treasuryItems = tag.getList("Items", Tag.TAG_COMPOUND);
        nebula.treasuryFragments = tag.getList("Fragments", Tag.TAG_COMPOUND);
        compounds(tag, "Members").forEach(entry -> {
            Member member = Member.load(entry);
            nebula.members.put(member.playerId, member);
        });
        List<CompoundTag> roles = compounds(tag, "Roles");
        // The default roles survive only when the saved role list is empty. Otherwise they are
        // replaced entirely by the saved ones.
        if (!roles.isEmpty()) nebula.roles.clear();
        roles.forEach(entry -> {
            Role role = Role.load(entry);
            nebula.roles.put(role.id, role);
        });
        compounds(tag, "Activity").forEach(entry -> nebula.activity.add(Activity.load(entry)));
        compounds(tag, "Headquarters").forEach(entry -> {
            Headquarters hq = Headquarters.load(entry);
            // Headquarters entries with an unknown dimension or a short position are skipped.
            if (hq != null) nebula.headquarters.put(hq.dimension(), hq);
        });
        readUuids(tag, "Invites", nebula.invites);
        readStrings(tag, "Unlocked", nebula.unlockedStories);
        readStrings(tag, "Equipped", nebula.equippedStories);
        readUuids(tag, "Guests", nebula.headquartersGuests);
        readUuids(tag, "AllianceRequests", nebula.incomingAllianceRequests);
        readStrings(tag, "LockedCategories", nebula.lockedTreasuryCategories);
        CompoundTag progress = tag.getCompound("StoryProgress");
        progress.getAllKeys().forEach(key -> nebula.storyProgress.put(key, progress.getInt(key)));
        CompoundTag contributors = tag.getCompound("StoryContributors");
        // Every saved story key gets its own contributor set, even when that list is empty.
        contributors.getAllKeys().forEach(key -> readUuids(contributors, key,
                nebula.storyContributors.computeIfAbsent(key, ignored -> new LinkedHashSet<>())));
        CompoundTag relations = tag.getCompound("Diplomacy");
        // UUID.fromString and DiplomacyState.valueOf throw on a malformed key or an unknown state
        // name, unlike the fallback parsing used for the other enums.
        relations.getAllKeys().forEach(key -> nebula.diplomacy.put(UUID.fromString(key),
                DiplomacyState.valueOf(relations.getString(key))));
        CompoundTag pending = tag.getCompound("Applications");
        pending.getAllKeys().forEach(key -> nebula.applications.put(UUID.fromString(key), pending.getString(key)));
        CompoundTag tasks = tag.getCompound("Tasks");
        tasks.getAllKeys().forEach(key -> nebula.taskProgress.put(key, TaskProgress.load(tasks.getCompound(key))));
        return nebula;
    }

    static <T> ListTag list(Collection<T> values, Function<T, CompoundTag> writer) {
        ListTag list = new ListTag();
        values.forEach(value -> list.add(writer.apply(value)));
        return list;
    }

    static List<CompoundTag> compounds(CompoundTag tag, String key) {
        // A missing key gives an empty list, so load treats it as nothing saved.
        ListTag list = tag.getList(key, Tag.TAG_COMPOUND);
        List<CompoundTag> out = new ArrayList<>();
        for (int i = 0; i < list.size(); i++) out.add(list.getCompound(i));
        return out;
    }

    static ListTag strings(Collection<?> values) {
        ListTag list = new ListTag();
        // Each value is written as its toString form, which is the canonical string for UUIDs and
        // the constant name for enums.
        values.forEach(value -> list.add(StringTag.valueOf(value.toString())));
        return list;
    }

    static void readStrings(CompoundTag tag, String key, Collection<String> into) {
        ListTag list = tag.getList(key, Tag.TAG_STRING);
        for (int i = 0; i < list.size(); i++) into.add(list.getString(i));
    }

    static void readUuids(CompoundTag tag, String key, Collection<UUID> into) {
        List<String> raw = new ArrayList<>();
        readStrings(tag, key, raw);
        // A malformed UUID string throws here, and no entry is skipped.
        raw.forEach(value -> into.add(UUID.fromString(value)));
    }

    static <E extends Enum<E>> E parseEnum(Class<E> type, String raw, E fallback) {
        if (raw == null) return fallback;
        // Input is trimmed, upper-cased, and has '-' and spaces turned into '_', so " demon-lords
        // " matches DEMON_LORDS. Anything else returns the fallback.
        String key = raw.trim().toUpperCase(Locale.ROOT).replace('-', '_').replace(' ', '_');
        for (E value : type.getEnumConstants()) if (value.name().equals(key)) return value;
        return fallback;
    }

    public enum Permission {
        INVITE, ACCEPT_APPLICATIONS, KICK, MANAGE_ROLES, MODERATE_CHAT, OFFICER_CHAT, ANNOUNCE, EDIT_IDENTITY,
        WITHDRAW_TREASURY, MANAGE_TREASURY, DIPLOMACY, DECLARE_WAR, USE_AUTHORITY, MANAGE_STORIES,
        MANAGE_HEADQUARTERS, BUY_PORTALS, START_SCENARIOS;

        public static Permission parse(String raw) {
            // Unknown names give null, and Role.load filters those out.
            return parseEnum(Permission.class, raw, null);
        }
    }

    public enum ChatMode {
        PUBLIC, NEBULA, ALLIANCE, OFFICER;

        public static ChatMode parse(String raw) {
            return parseEnum(ChatMode.class, raw, null);
        }
    }

    public enum RecruitmentMode {
        CLOSED, APPLICATION, OPEN, HIDDEN;

        public String display() {
            return pretty(name());
        }

        public static RecruitmentMode parse(String raw) {
            return parseEnum(RecruitmentMode.class, raw, APPLICATION);
        }
    }

    public enum Alignment {
        CONSTELLATIONS, DEMON_LORDS;

        public String display() {
            return pretty(name());
        }

        public static Alignment parse(String raw) {
            return parseEnum(Alignment.class, raw, CONSTELLATIONS);
        }
    }

    public enum DiplomacyState { NEUTRAL, ALLIANCE_PENDING, ALLIED, RIVAL, WAR_PREPARATION, WAR, RECOVERY }

    public enum Dimension {
        EARTH, NETHER, END;

        /**
         * Each constant's dimension key is jeremis_tensura:nebula_ followed by its lowercase name,
         * for example nebula_end.
         */
        private final ResourceKey<Level> key = ResourceKey.create(Registries.DIMENSION,
                ResourceLocation.fromNamespaceAndPath("jeremis_tensura", "nebula_" + id()));

        public String id() {
            return name().toLowerCase(Locale.ROOT);
        }

        public String display() {
            return "Nebula-" + pretty(name());
        }

        public ResourceKey<Level> key() {
            return key;
        }

        public static Dimension fromKey(ResourceKey<Level> key) {
            // Any key other than the three nebula dimensions gives null.
            for (Dimension dimension : values()) if (dimension.key.equals(key)) return dimension;
            return null;
        }

        public static Dimension parse(String raw) {
            if (raw == null) return null;
            // "Nebula-End", "nebula_end" and "end" all resolve to END.
            String key = raw.trim().toLowerCase(Locale.ROOT).replace("nebula-", "").replace("nebula_", "");
            for (Dimension dimension : values()) if (dimension.id().equals(key)) return dimension;
            return null;
        }
    }

    public record Headquarters(Dimension dimension, int plot, int x, int y, int z) {
        CompoundTag save() {
            CompoundTag tag = new CompoundTag();
            tag.putString("Dimension", dimension.id());
            tag.putInt("Plot", plot);
            // The position is packed as a three-element int array, which load requires.
            tag.putIntArray("Pos", new int[]{x, y, z});
            return tag;
        }

        static Headquarters load(CompoundTag tag) {
            Dimension dimension = Dimension.parse(tag.getString("Dimension"));
            int[] pos = tag.getIntArray("Pos");
            // A missing or unknown dimension, or fewer than three coordinates, gives null instead
            // of a record.
            return dimension == null || pos.length < 3 ? null
                    : new Headquarters(dimension, tag.getInt("Plot"), pos[0], pos[1], pos[2]);
        }
    }

    public record Activity(long time, UUID actor, String action, String detail) {
        CompoundTag save() {
            CompoundTag tag = new CompoundTag();
            tag.putLong("Time", time);
            // The actor is optional, and load turns a missing one back into null.
            if (actor != null) tag.putUUID("Actor", actor);
            tag.putString("Action", action);
            tag.putString("Detail", detail);
            return tag;
        }

        static Activity load(CompoundTag tag) {
            return new Activity(tag.getLong("Time"), tag.hasUUID("Actor") ? tag.getUUID("Actor") : null,
                    tag.getString("Action"), tag.getString("Detail"));
        }
    }

    public static final class TaskProgress {
        public double progress;
        public long period;
        public boolean completed;

        CompoundTag save() {
            CompoundTag tag = new CompoundTag();
            tag.putDouble("Progress", progress);
            tag.putLong("Period", period);
            tag.putBoolean("Completed", completed);
            return tag;
        }

        static TaskProgress load(CompoundTag tag) {
            TaskProgress value = new TaskProgress();
            value.progress = tag.getDouble("Progress");
            value.period = tag.getLong("Period");
            value.completed = tag.getBoolean("Completed");
            return value;
        }
    }

    public static final class Role {
        private final String id;
        public String display;
        public int priority;
        /**
         * permissions() returns this set itself, so changes made through it change the role.
         */
        private final Set<Permission> permissions;

        Role(String id, String display, int priority, Set<Permission> permissions) {
            this.id = id;
            this.display = display;
            this.priority = priority;
            this.permissions = permissions;
        }

        public String id() { return id; }
        public String display() { return display; }
        public int priority() { return priority; }
        public Set<Permission> permissions() { return permissions; }

        CompoundTag save() {
            CompoundTag tag = new CompoundTag();
            tag.putString("Id", id);
            tag.putString("Display", display);
            tag.putInt("Priority", priority);
            tag.put("Permissions", strings(permissions));
            return tag;
        }

        static Role load(CompoundTag tag) {
            Set<Permission> permissions = EnumSet.noneOf(Permission.class);
            List<String> raw = new ArrayList<>();
            readStrings(tag, "Permissions", raw);
            // Unknown permission names are dropped instead of failing the whole role.
            raw.stream().map(Permission::parse).filter(value -> value != null).forEach(permissions::add);
            return new Role(tag.getString("Id"), tag.getString("Display"), tag.getInt("Priority"), permissions);
        }
    }

    public static final class Member {
        private final UUID playerId;
        public String lastKnownName;
        public String role;
        private final long joinedAt;
        public double contribution;
        public int scenarios;
        public int stories;
        public int warVictories;
        public long mutedUntilMillis;
        public boolean tagVisible = true;
        public ChatMode chatMode = ChatMode.PUBLIC;
        public int scenarioRewardPercent;
        public long coinsDonated;
        public long weeklyContribution;
        public long lastWeeklyContribution;
        public long lastLoginDay;

        public Member(UUID playerId, String lastKnownName, String role, long joinedAt) {
            this.playerId = playerId;
            this.lastKnownName = lastKnownName;
            this.role = role;
            this.joinedAt = joinedAt;
        }

        public UUID playerId() { return playerId; }
        public String lastKnownName() { return lastKnownName; }
        public String role() { return role; }
        public long joinedAt() { return joinedAt; }

        public double contributionScore() {
            // Each counter is weighted. For example, contribution 10, 2 scenarios, 1 story, 0 war
            // victories and 550 coins donated give 10 + 200 + 50 + 0 + 5.5 = 265.5.
            return contribution + scenarios * 100.0D + stories * 50.0D + warVictories * 250.0D + coinsDonated / 100.0D;
        }

        CompoundTag save() {
            CompoundTag tag = new CompoundTag();
            tag.putUUID("Player", playerId);
            tag.putString("Name", lastKnownName);
            tag.putString("Role", role);
            tag.putLong("Joined", joinedAt);
            tag.putDouble("Contribution", contribution);
            // The order of the array entries is fixed, and load reads the same positions.
            tag.putIntArray("Counts", new int[]{scenarios, stories, warVictories, scenarioRewardPercent});
            tag.putLongArray("Longs", new long[]{mutedUntilMillis, coinsDonated, weeklyContribution,
                    lastWeeklyContribution, lastLoginDay});
            tag.putBoolean("TagVisible", tagVisible);
            tag.putString("Chat", chatMode.name());
            return tag;
        }

        static Member load(CompoundTag tag) {
            Member member = new Member(tag.getUUID("Player"), tag.getString("Name"), tag.getString("Role"),
                    tag.getLong("Joined"));
            member.contribution = tag.getDouble("Contribution");
            int[] counts = tag.getIntArray("Counts");
            long[] longs = tag.getLongArray("Longs");
            // Shorter arrays leave all of those counters at zero.
            if (counts.length >= 4) {
                member.scenarios = counts[0];
                member.stories = counts[1];
                member.warVictories = counts[2];
                member.scenarioRewardPercent = counts[3];
            }
            if (longs.length >= 5) {
                member.mutedUntilMillis = longs[0];
                member.coinsDonated = longs[1];
                member.weeklyContribution = longs[2];
                member.lastWeeklyContribution = longs[3];
                member.lastLoginDay = longs[4];
            }
            // A tag without this key reads as false, not as the field's default of true.
            member.tagVisible = tag.getBoolean("TagVisible");
            ChatMode chat = ChatMode.parse(tag.getString("Chat"));
            // An unknown or missing chat mode falls back to PUBLIC.
            member.chatMode = chat == null ? ChatMode.PUBLIC : chat;
            return member;
        }
    }
}
