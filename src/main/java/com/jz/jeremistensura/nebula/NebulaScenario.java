/*
 * Holds one collective scenario's setup, roster and per-player scores, and writes it to or
 * rebuilds it from an NBT compound. The constructor works out the start time and the progress
 * target from the type and difficulty. `load` runs the same constructor and then overwrites state,
 * times, progress and target with the stored values. Participants, contributions and team numbers
 * are three separate collections keyed by player UUID. `team` and `contribution` create an entry
 * the first time they are looked up, while `removeParticipant` clears the player from all three
 * collections.
 */
package com.jz.jeremistensura.nebula;

import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;

/** One collective Nebula scenario: configuration, participants, teams, contribution and state. */
public final class NebulaScenario {
    /**
     * Recruiting window added to the creation time to get the start time; at the standard 20 ticks
     * per second this is one minute.
     */
    private static final long RECRUITING_TICKS = 1_200L;

    private final UUID id;
    private final UUID nebulaId;
    public UUID host;
    public Type type;
    public Difficulty difficulty;
    public State state = State.RECRUITING;
    public RewardMode rewardMode;
    public TeamStructure teamStructure = TeamStructure.COOPERATIVE;
    public UUID selectedRecipient;
    public final Set<UUID> participants = new LinkedHashSet<>();
    private final Map<UUID, Contribution> contributions = new LinkedHashMap<>();
    private final Map<UUID, Integer> teams = new LinkedHashMap<>();
    public int minimumMembers;
    public int maximumMembers;
    public long entryCost;
    public double progress;
    public double target;
    public long startsGameTime;
    public long endsGameTime;
    public long createdGameTime;
    public boolean npcIncarnationsAllowed;
    public String modifiers;

    public NebulaScenario(UUID id, UUID nebulaId, UUID host, Type type, Difficulty difficulty, int minimumMembers,
                          int maximumMembers, long entryCost, RewardMode rewardMode, boolean npcIncarnationsAllowed,
                          String rules, long createdGameTime) {
        this.id = id;
        this.nebulaId = nebulaId;
        this.host = host;
        this.type = type;
        this.difficulty = difficulty;
        this.minimumMembers = minimumMembers;
        this.maximumMembers = maximumMembers;
        // A negative entry cost is stored as 0.
        this.entryCost = Math.max(0L, entryCost);
        this.rewardMode = rewardMode;
        this.npcIncarnationsAllowed = npcIncarnationsAllowed;
        // Null, blank or "none" in any letter case become an empty string; any other text is
        // trimmed and kept as the modifiers.
        this.modifiers = rules == null || rules.isBlank() || rules.equalsIgnoreCase("none") ? "" : rules.trim();
        this.createdGameTime = createdGameTime;
        // Example: created at game time 5,000, the scenario starts at 6,200.
        this.startsGameTime = createdGameTime + RECRUITING_TICKS;
        // The switch covers every Type, so a new Type needs a case here. Examples: DEFENSE at
        // LEGENDARY is 6,000 / 20 = 300, CONQUEST at MYTHICAL is 60 * 5 = 300, and STORY at
        // HISTORICAL is 1.
        this.target = switch (type) {
            case DEFENSE, SURVIVAL -> difficulty.durationTicks / 20.0D;
            case CONQUEST -> 60.0D * difficulty.power;
            case ESCORT -> 400.0D * difficulty.power;
            case HUNT -> 15.0D * difficulty.power;
            case STORY -> difficulty.power;
            case RIVALRY, INTERNAL_TRIAL -> 100.0D * difficulty.power;
        };
    }

    public UUID id() { return id; }
    public UUID nebulaId() { return nebulaId; }
    public Type type() { return type; }
    public Difficulty difficulty() { return difficulty; }
    public State state() { return state; }
    public RewardMode rewardMode() { return rewardMode; }
    public TeamStructure teamStructure() { return teamStructure; }
    public double progress() { return progress; }
    public double target() { return target; }
    /**
     * Returns the backing set itself, so edits through it change the roster that `save` writes.
     */
    public Set<UUID> participants() { return participants; }
    public Map<UUID, Contribution> contributions() { return contributions; }

    /**
     * A number is assigned on a player's first lookup and kept until `reassignTeams` or
     * `removeParticipant` runs, even if `teamStructure` changes. BALANCED_SQUADS alternates by how
     * many players are already assigned (0, 1, 0, 1…). FREE_FOR_ALL gives each new player the
     * current count (0, 1, 2…).
     */
    public int team(UUID player) {
        return teams.computeIfAbsent(player, ignored -> switch (teamStructure) {
            case COOPERATIVE -> 0;
            case BALANCED_SQUADS -> teams.size() % 2;
            case FREE_FOR_ALL -> teams.size();
        });
    }

    /**
     * The first lookup creates an all-zero Contribution, so callers can add to it directly.
     */
    public Contribution contribution(UUID player) {
        return contributions.computeIfAbsent(player, ignored -> new Contribution());
    }

    /**
     * Rebuilds numbering in the participants' insertion order, so the same roster under the same
     * structure always gets the same teams.
     */
    public void reassignTeams() {
        teams.clear();
        participants.forEach(this::team);
    }

    /**
     * All three collections are keyed by the same UUID; dropping the player from only one would
     * leave stale scores or team numbers to be saved.
     */
    public void removeParticipant(UUID player) {
        participants.remove(player);
        contributions.remove(player);
        teams.remove(player);
    }

    public CompoundTag save() {
        CompoundTag tag = new CompoundTag();
        tag.putUUID("Id", id);
        tag.putUUID("Nebula", nebulaId);
        tag.putUUID("Host", host);
        tag.putString("Type", type.name());
        tag.putString("Difficulty", difficulty.name());
        tag.putString("State", state.name());
        tag.putString("Reward", rewardMode.name());
        tag.putString("Teams", teamStructure.name());
        // Written only when set; `load` checks `hasUUID` and otherwise leaves the field null.
        if (selectedRecipient != null) tag.putUUID("Recipient", selectedRecipient);
        // Positional array: index 0 is the minimum and index 1 the maximum, matching what `load`
        // reads.
        tag.putIntArray("Members", new int[]{minimumMembers, maximumMembers});
        // Order matters to `load`: entry cost, start, end, creation.
        tag.putLongArray("Times", new long[]{entryCost, startsGameTime, endsGameTime, createdGameTime});
        tag.putDouble("Progress", progress);
        tag.putDouble("Target", target);
        tag.putBoolean("Npcs", npcIncarnationsAllowed);
        tag.putString("Modifiers", modifiers);
        tag.put("Participants", Nebula.strings(participants));
        CompoundTag scores = new CompoundTag();
        // Each key is the player UUID as a string, which `load` parses back with
        // `UUID.fromString`.
        contributions.forEach((player, value) -> scores.put(player.toString(), value.save()));
        tag.put("Contributions", scores);
        CompoundTag assigned = new CompoundTag();
        teams.forEach((player, team) -> assigned.putInt(player.toString(), team));
        tag.put("TeamAssignments", assigned);
        return tag;
    }

    public static NebulaScenario load(CompoundTag tag) {
        int[] members = tag.getIntArray("Members");
        long[] times = tag.getLongArray("Times");
        // Missing member bounds default to 1, and a missing entry cost or creation time defaults
        // to 0. The constructor's derived start time and target are replaced just below.
        NebulaScenario scenario = new NebulaScenario(tag.getUUID("Id"), tag.getUUID("Nebula"), tag.getUUID("Host"),
                Type.parse(tag.getString("Type")), Difficulty.parse(tag.getString("Difficulty")),
                members.length > 0 ? members[0] : 1, members.length > 1 ? members[1] : 1, times.length > 0 ? times[0] : 0L,
                RewardMode.parse(tag.getString("Reward")), tag.getBoolean("Npcs"), tag.getString("Modifiers"),
                times.length > 3 ? times[3] : 0L);
        // An unrecognised or missing state loads as CANCELLED.
        scenario.state = Nebula.parseEnum(State.class, tag.getString("State"), State.CANCELLED);
        scenario.teamStructure = TeamStructure.parse(tag.getString("Teams"));
        scenario.selectedRecipient = tag.hasUUID("Recipient") ? tag.getUUID("Recipient") : null;
        // Start and end are taken only when the array has at least three entries; otherwise start
        // stays at creation + 1,200 and end stays 0.
        if (times.length > 2) {
            scenario.startsGameTime = times[1];
            scenario.endsGameTime = times[2];
        }
        scenario.progress = tag.getDouble("Progress");
        // The stored target wins over the one the constructor just derived from type and
        // difficulty.
        scenario.target = tag.getDouble("Target");
        Nebula.readUuids(tag, "Participants", scenario.participants);
        CompoundTag scores = tag.getCompound("Contributions");
        scores.getAllKeys().forEach(key -> scenario.contributions.put(UUID.fromString(key),
                Contribution.load(scores.getCompound(key))));
        CompoundTag assigned = tag.getCompound("TeamAssignments");
        assigned.getAllKeys().forEach(key -> scenario.teams.put(UUID.fromString(key), assigned.getInt(key)));
        return scenario;
    }

    /**
     * Per-player tallies for one scenario; tick fields count game ticks, the doubles hold amounts,
     * and the ints hold event counts.
     */
    public static final class Contribution {
        public long survivalTicks;
        public long buffTicks;
        public long structureDefenseTicks;
        public double damage;
        public double healing;
        public double prevented;
        public int revives;
        public int kills;
        public int objectives;
        public int control;

        /**
         * Weighted sum, with tick fields turned into seconds first. Example: 100 damage, 20
         * healing, 1 revive and 400 survival ticks score 100 + 30 + 50 + 20 * 0.5 = 190.
         */
        public double score() {
            return damage + healing * 1.5D + prevented * 1.25D + revives * 50.0D + kills * 10.0D
                    + objectives * 40.0D + control * 5.0D + survivalTicks / 20.0D * 0.5D
                    + buffTicks / 20.0D * 0.25D + structureDefenseTicks / 20.0D * 0.5D;
        }

        CompoundTag save() {
            CompoundTag tag = new CompoundTag();
            tag.putLongArray("Ticks", new long[]{survivalTicks, buffTicks, structureDefenseTicks});
            tag.putDouble("Damage", damage);
            tag.putDouble("Healing", healing);
            tag.putDouble("Prevented", prevented);
            tag.putIntArray("Counts", new int[]{revives, kills, objectives, control});
            return tag;
        }

        static Contribution load(CompoundTag tag) {
            Contribution value = new Contribution();
            long[] ticks = tag.getLongArray("Ticks");
            int[] counts = tag.getIntArray("Counts");
            // Each array is applied only when it holds all its entries; a short or missing array
            // leaves those fields at zero.
            if (ticks.length >= 3) {
                value.survivalTicks = ticks[0];
                value.buffTicks = ticks[1];
                value.structureDefenseTicks = ticks[2];
            }
            if (counts.length >= 4) {
                value.revives = counts[0];
                value.kills = counts[1];
                value.objectives = counts[2];
                value.control = counts[3];
            }
            value.damage = tag.getDouble("Damage");
            value.healing = tag.getDouble("Healing");
            value.prevented = tag.getDouble("Prevented");
            return value;
        }
    }

    public enum Type {
        DEFENSE, CONQUEST, ESCORT, SURVIVAL, HUNT, STORY, RIVALRY, INTERNAL_TRIAL;

        public String display() {
            return Nebula.pretty(name());
        }

        public static Type parse(String raw) {
            // An unknown or missing name falls back to DEFENSE.
            return Nebula.parseEnum(Type.class, raw, DEFENSE);
        }
    }

    public enum Difficulty {
        /**
         * Each constant holds a coin pool, a power that multiplies most scenario targets, and a
         * duration whose seconds (ticks / 20) are the target for DEFENSE and SURVIVAL.
         */
        HISTORICAL(20_000L, 1, 3_600L),
        LEGENDARY(60_000L, 2, 6_000L),
        QUASI_MYTHICAL(150_000L, 3, 9_600L),
        MYTHICAL(400_000L, 5, 12_000L);

        public final long coinPool;
        public final int power;
        public final long durationTicks;

        Difficulty(long coinPool, int power, long durationTicks) {
            this.coinPool = coinPool;
            this.power = power;
            this.durationTicks = durationTicks;
        }

        public String display() {
            // QUASI_MYTHICAL gets a hand-written hyphenated label; every other constant uses
            // `Nebula.pretty`.
            return name().equals("QUASI_MYTHICAL") ? "Quasi-Mythical" : Nebula.pretty(name());
        }

        public static Difficulty parse(String raw) {
            return Nebula.parseEnum(Difficulty.class, raw, HISTORICAL);
        }
    }

    public enum State { RECRUITING, ACTIVE, COMPLETED, FAILED, CANCELLED }

    public enum RewardMode {
        EQUAL, CONTRIBUTION, LEADER_SELECTED, TREASURY_FIRST, PERSONAL_PLUS_NEBULA;

        public static RewardMode parse(String raw) {
            // An unknown or missing name falls back to CONTRIBUTION.
            return Nebula.parseEnum(RewardMode.class, raw, CONTRIBUTION);
        }
    }

    public enum TeamStructure {
        COOPERATIVE, BALANCED_SQUADS, FREE_FOR_ALL;

        public static TeamStructure parse(String raw) {
            // An unknown or missing name falls back to COOPERATIVE.
            return Nebula.parseEnum(TeamStructure.class, raw, COOPERATIVE);
        }
    }
}
