/*
 * Holds the full mutable state of one scenario and turns it into an NBT CompoundTag and back. save
 * writes each field under a fixed key. It leaves out null UUIDs and empty item-stack compounds,
 * and it writes "" for some nullable strings. load starts from a new instance and reads every key
 * back. It clamps numbers into ranges and maps enum names to constants with fallbacks, so a
 * missing or malformed tag still gives usable values. The other helpers only read the fields. Each
 * holder of an instance shares its public fields directly.
 */
package com.jz.jeremistensura.scenario;

import java.util.Locale;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;

/**
 * Assigning to a field is never checked; only load clamps or defaults values, so code that writes
 * fields directly must keep them within the ranges load enforces.
 */
public final class Scenario {
    /**
     * A new instance gets a random id, and load overwrites it only when the tag has an "Id" UUID.
     */
    public UUID id = UUID.randomUUID();
    /**
     * Null is allowed here and for the other UUID fields; save then omits the key, and load leaves
     * the field null when the key is absent.
     */
    public UUID sponsor;
    public UUID incarnation;
    public String sponsorSnapshot = "A constellation";
    public String rankSnapshot = "Historical-grade";
    public Type type = Type.ELIMINATION;
    public String objective = "monsters";
    public String target = "";
    public double amount = 10;
    public double progress;
    /**
     * The 12000 default applies only to new instances, because load reads a missing "TimeLimit"
     * key as 0.
     */
    public long timeLimitTicks = 12000L;
    public long createdGameTime;
    public long acceptedGameTime;
    public long deadlineGameTime;
    public Difficulty difficulty = Difficulty.F;
    public boolean hidden;
    public boolean repeatable;
    public boolean party;
    /**
     * load raises stage and totalStages to at least 1 but never checks stage against totalStages.
     */
    public int stage = 1;
    public int totalStages = 1;
    public Status status = Status.OFFERED;
    public Scope scope = Scope.PERSONAL;
    public String regionDimension = "";
    public double regionX;
    public double regionY;
    public double regionZ;
    /**
     * A missing "RegionRadius" key also loads as 50, because load tests for the key before reading
     * it.
     */
    public double regionRadius = 50.0;
    public long regionDiscardGameTime;
    public boolean forceLoadedRegion;
    public String modifiers = "";
    public RewardType rewardType = RewardType.EP;
    /**
     * The 10000 default holds only before a load; a tag without "RewardAmount" loads as 0.
     */
    public double rewardAmount = 10_000;
    public String rewardId = "";
    /**
     * An empty compound here means no stored stack, so save skips the key and load keeps this
     * empty default.
     */
    public CompoundTag rewardItemStack = new CompoundTag();
    public int rewardDurationTicks = 12000;
    public DurationType rewardDurationType = DurationType.MINUTES_10;
    public double escrowEp;
    public double escrowMp;
    public int escrowXp;
    public String escrowItem = "";
    public int escrowItemCount;
    public CompoundTag escrowItemStack = new CompoundTag();
    public double escrowAbilityCost;
    public double escrowProbability;
    public long escrowCoins;
    public boolean escrowItemPurchased;
    public boolean rewardDelivered;
    public PenaltyType penaltyType = PenaltyType.NONE;
    public double penaltyAmount;
    public String penaltyId = "";
    public double baselineEp;
    public double baselineMastery;
    public int baselineSkillCount;
    public int baselineSouls;
    public double startX;
    public double startY;
    public double startZ;
    public String startDimension = "";
    public float startHealth;
    public boolean healed;
    public boolean usedUltimate;
    public boolean usedForbiddenSkill;
    public CollectionDisposition collectionDisposition = CollectionDisposition.KEEP;
    public UUID trackedEntity;
    public String trackedEntities = "";
    public String baselineSkills = "";
    public boolean chosenRewardBonus;
    public boolean surviveAfterDeath;
    /**
     * load keeps both life counts at 1 or more, so a stored 0 comes back as 1.
     */
    public int maximumLives = 1;
    public int remainingLives = 1;
    public String lockedAbilities = "";
    public String lockedCategories = "";
    public BoundaryMode boundaryMode = BoundaryMode.NONE;
    public String boundaryDimension = "";
    public double boundaryMinX;
    public double boundaryMinY;
    public double boundaryMinZ;
    public double boundaryMaxX;
    public double boundaryMaxY;
    public double boundaryMaxZ;
    public String boundaryMob = "";
    public int boundaryMobCount;
    public String boundaryMobEntities = "";
    public UUID duelPartner;
    public boolean duelAccepted;
    public boolean hostingCustom;
    public boolean hostingGlobal;
    public boolean hostingDokkaebi;
    public boolean channelScenario;
    public UUID channelRun;
    public int channelParticipantCount;
    public long channelCoinReward;
    public double channelBossDamage;
    public String customName = "";
    public String customTitle = "";
    public int customRewardFavor;
    public boolean allowPrivilegedCustomCommands;
    public String customRewardCommands = "";
    public int customFailureFavor;
    public String customFailureCommands = "";

    /**
     * Returns a new tag each call. Every enum field and id must be non-null, since name() and
     * putUUID are called on them unconditionally.
     */
    public CompoundTag save() {
        CompoundTag tag = new CompoundTag();
        tag.putUUID("Id", id);
        // Null UUIDs are skipped rather than written, and load uses hasUUID to detect them, so the
        // round trip restores null.
        if (sponsor != null) tag.putUUID("Sponsor", sponsor);
        if (incarnation != null) tag.putUUID("Incarnation", incarnation);
        tag.putString("SponsorSnapshot", sponsorSnapshot);
        tag.putString("RankSnapshot", rankSnapshot);
        // Enums are stored by constant name, so renaming a constant makes older tags load the
        // fallback value given to parse.
        tag.putString("Type", type.name());
        tag.putString("Objective", objective);
        tag.putString("Target", target);
        tag.putDouble("Amount", amount);
        tag.putDouble("Progress", progress);
        tag.putLong("TimeLimit", timeLimitTicks);
        tag.putLong("Created", createdGameTime);
        tag.putLong("Accepted", acceptedGameTime);
        tag.putLong("Deadline", deadlineGameTime);
        tag.putString("Difficulty", difficulty.name());
        tag.putBoolean("Hidden", hidden);
        tag.putBoolean("Repeatable", repeatable);
        tag.putBoolean("Party", party);
        tag.putInt("Stage", stage);
        tag.putInt("TotalStages", totalStages);
        tag.putString("Status", status.name());
        tag.putString("Scope", scope.name());
        // Only some strings get this null-to-"" guard; the unguarded ones are written as they
        // stand.
        tag.putString("RegionDimension", regionDimension == null ? "" : regionDimension);
        tag.putDouble("RegionX", regionX);
        tag.putDouble("RegionY", regionY);
        tag.putDouble("RegionZ", regionZ);
        tag.putDouble("RegionRadius", regionRadius);
        tag.putLong("RegionDiscard", regionDiscardGameTime);
        tag.putBoolean("ForceLoadedRegion", forceLoadedRegion);
        tag.putString("Modifiers", modifiers == null ? "" : modifiers);
        tag.putString("RewardType", rewardType.name());
        tag.putDouble("RewardAmount", rewardAmount);
        tag.putString("RewardId", rewardId);
        // Copying keeps the saved tag from sharing the field's compound, so later edits to either
        // do not leak into the other.
        if (!rewardItemStack.isEmpty()) tag.put("RewardItemStack", rewardItemStack.copy());
        tag.putInt("RewardDuration", rewardDurationTicks);
        tag.putString("RewardDurationType", rewardDurationType.name());
        tag.putDouble("EscrowEP", escrowEp);
        tag.putDouble("EscrowMP", escrowMp);
        tag.putInt("EscrowXP", escrowXp);
        tag.putString("EscrowItem", escrowItem);
        tag.putInt("EscrowItemCount", escrowItemCount);
        if (!escrowItemStack.isEmpty()) tag.put("EscrowItemStack", escrowItemStack.copy());
        tag.putDouble("EscrowAbilityCost", escrowAbilityCost);
        tag.putDouble("EscrowProbability", escrowProbability);
        tag.putLong("EscrowCoins", escrowCoins);
        tag.putBoolean("EscrowItemPurchased", escrowItemPurchased);
        tag.putBoolean("RewardDelivered", rewardDelivered);
        tag.putString("PenaltyType", penaltyType.name());
        tag.putDouble("PenaltyAmount", penaltyAmount);
        tag.putString("PenaltyId", penaltyId);
        tag.putDouble("BaselineEP", baselineEp);
        tag.putDouble("BaselineMastery", baselineMastery);
        tag.putInt("BaselineSkillCount", baselineSkillCount);
        tag.putInt("BaselineSouls", baselineSouls);
        tag.putDouble("StartX", startX);
        tag.putDouble("StartY", startY);
        tag.putDouble("StartZ", startZ);
        tag.putString("StartDimension", startDimension);
        tag.putFloat("StartHealth", startHealth);
        tag.putBoolean("Healed", healed);
        tag.putBoolean("UsedUltimate", usedUltimate);
        tag.putBoolean("UsedForbiddenSkill", usedForbiddenSkill);
        tag.putString("CollectionDisposition", collectionDisposition.name());
        if (trackedEntity != null) tag.putUUID("TrackedEntity", trackedEntity);
        tag.putString("TrackedEntities", trackedEntities == null ? "" : trackedEntities);
        tag.putString("BaselineSkills", baselineSkills);
        tag.putBoolean("ChosenRewardBonus", chosenRewardBonus);
        tag.putBoolean("SurviveAfterDeath", surviveAfterDeath);
        tag.putInt("MaximumLives", maximumLives);
        tag.putInt("RemainingLives", remainingLives);
        tag.putString("LockedAbilities", lockedAbilities == null ? "" : lockedAbilities);
        tag.putString("LockedCategories", lockedCategories == null ? "" : lockedCategories);
        tag.putString("BoundaryMode", boundaryMode.name());
        tag.putString("BoundaryDimension", boundaryDimension == null ? "" : boundaryDimension);
        tag.putDouble("BoundaryMinX", boundaryMinX);
        tag.putDouble("BoundaryMinY", boundaryMinY);
        tag.putDouble("BoundaryMinZ", boundaryMinZ);
        tag.putDouble("BoundaryMaxX", boundaryMaxX);
        tag.putDouble("BoundaryMaxY", boundaryMaxY);
        tag.putDouble("BoundaryMaxZ", boundaryMaxZ);
        tag.putString("BoundaryMob", boundaryMob == null ? "" : boundaryMob);
        tag.putInt("BoundaryMobCount", boundaryMobCount);
        tag.putString("BoundaryMobEntities", boundaryMobEntities == null ? "" : boundaryMobEntities);
        if (duelPartner != null) tag.putUUID("DuelPartner", duelPartner);
        tag.putBoolean("DuelAccepted", duelAccepted);
        tag.putBoolean("HostingCustom", hostingCustom);
        tag.putBoolean("HostingGlobal", hostingGlobal);
        tag.putBoolean("HostingDokkaebi", hostingDokkaebi);
        tag.putBoolean("ChannelScenario", channelScenario);
        if (channelRun != null) tag.putUUID("ChannelRun", channelRun);
        tag.putInt("ChannelParticipants", channelParticipantCount);
        tag.putLong("ChannelCoinReward", channelCoinReward);
        tag.putDouble("ChannelBossDamage", channelBossDamage);
        tag.putString("CustomName", customName == null ? "" : customName);
        tag.putString("CustomTitle", customTitle == null ? "" : customTitle);
        tag.putInt("CustomRewardFavor", customRewardFavor);
        tag.putBoolean("AllowPrivilegedCustomCommands", allowPrivilegedCustomCommands);
        tag.putString("CustomRewardCommands", customRewardCommands == null ? "" : customRewardCommands);
        tag.putInt("CustomFailureFavor", customFailureFavor);
        tag.putString("CustomFailureCommands", customFailureCommands == null ? "" : customFailureCommands);
        return tag;
    }

    /**
     * Each key is read independently. Missing keys take the library's zero or empty value unless a
     * contains check or a fallback says otherwise, so a partial tag still produces a complete
     * instance.
     */
    public static Scenario load(CompoundTag tag) {
        Scenario scenario = new Scenario();
        // Without an "Id" UUID the scenario keeps the random id made in the constructor, so
        // reloading such a tag twice yields two different ids.
        if (tag.hasUUID("Id")) scenario.id = tag.getUUID("Id");
        if (tag.hasUUID("Sponsor")) scenario.sponsor = tag.getUUID("Sponsor");
        if (tag.hasUUID("Incarnation")) scenario.incarnation = tag.getUUID("Incarnation");
        // getString returns "" for a missing key, so the "A constellation" and "Historical-grade"
        // initial values do not survive a load from a tag lacking these keys.
        scenario.sponsorSnapshot = tag.getString("SponsorSnapshot");
        scenario.rankSnapshot = tag.getString("RankSnapshot");
        scenario.type = Scenario.parse(Type.class, tag.getString("Type"), Type.ELIMINATION);
        scenario.objective = tag.getString("Objective");
        scenario.target = tag.getString("Target");
        // A stored NaN becomes the 10.0 fallback, and a stored 0, or a missing key read as 0, is
        // raised to the 1.0 minimum; 5e9 is capped to 1e9.
        scenario.amount = Scenario.finiteClamp(tag.getDouble("Amount"), 10.0, 1.0, 1.0E9);
        scenario.progress = Scenario.finiteClamp(tag.getDouble("Progress"), 0.0, 0.0, 1.0E12);
        // Negative stored limits become 0, and values above the hex constant are capped to it.
        scenario.timeLimitTicks = Math.max(0L, Math.min(0x1FFFFFFFFFFFFFFFL, tag.getLong("TimeLimit")));
        scenario.createdGameTime = tag.getLong("Created");
        scenario.acceptedGameTime = tag.getLong("Accepted");
        scenario.deadlineGameTime = tag.getLong("Deadline");
        scenario.difficulty = Scenario.parse(Difficulty.class, tag.getString("Difficulty"), Difficulty.F);
        scenario.hidden = tag.getBoolean("Hidden");
        scenario.repeatable = tag.getBoolean("Repeatable");
        scenario.party = tag.getBoolean("Party");
        // Math.max turns a missing or non-positive stage into 1.
        scenario.stage = Math.max(1, tag.getInt("Stage"));
        scenario.totalStages = Math.max(1, tag.getInt("TotalStages"));
        scenario.status = Scenario.parse(Status.class, tag.getString("Status"), Status.OFFERED);
        scenario.scope = Scenario.parse(Scope.class, tag.getString("Scope"), Scope.PERSONAL);
        scenario.regionDimension = tag.getString("RegionDimension");
        scenario.regionX = Scenario.finiteClamp(tag.getDouble("RegionX"), 0.0, -3.0E7, 3.0E7);
        scenario.regionY = Scenario.finiteClamp(tag.getDouble("RegionY"), 0.0, -2048.0, 2048.0);
        scenario.regionZ = Scenario.finiteClamp(tag.getDouble("RegionZ"), 0.0, -3.0E7, 3.0E7);
        // The contains check lets an absent key mean 50 instead of 0; a stored 0 becomes 1 and
        // 20000 becomes 10000.
        scenario.regionRadius = Scenario.finiteClamp(tag.contains("RegionRadius") ? tag.getDouble("RegionRadius") : 50.0,
                50.0, 1.0, 10000.0);
        scenario.regionDiscardGameTime = tag.getLong("RegionDiscard");
        scenario.forceLoadedRegion = tag.getBoolean("ForceLoadedRegion");
        scenario.modifiers = tag.getString("Modifiers");
        scenario.rewardType = Scenario.parse(RewardType.class, tag.getString("RewardType"), RewardType.EP);
        scenario.rewardAmount = Scenario.finiteClamp(tag.getDouble("RewardAmount"), 0.0, 0.0, 1.0E12);
        scenario.rewardId = tag.getString("RewardId");
        // NBT type id 10 is a compound, so a key holding any other tag type is ignored and the
        // empty default stays.
        if (tag.contains("RewardItemStack", 10)) scenario.rewardItemStack = tag.getCompound("RewardItemStack").copy();
        // Unlike most numbers, the duration and escrow counts are loaded unclamped, so a negative
        // stored value comes back negative.
        scenario.rewardDurationTicks = tag.getInt("RewardDuration");
        scenario.rewardDurationType = Scenario.parse(DurationType.class, tag.getString("RewardDurationType"), DurationType.MINUTES_10);
        scenario.escrowEp = Scenario.finiteClamp(tag.getDouble("EscrowEP"), 0.0, 0.0, 1.0E15);
        scenario.escrowMp = Scenario.finiteClamp(tag.getDouble("EscrowMP"), 0.0, 0.0, 1.0E15);
        scenario.escrowXp = tag.getInt("EscrowXP");
        scenario.escrowItem = tag.getString("EscrowItem");
        scenario.escrowItemCount = tag.getInt("EscrowItemCount");
        if (tag.contains("EscrowItemStack", 10)) scenario.escrowItemStack = tag.getCompound("EscrowItemStack").copy();
        scenario.escrowAbilityCost = Scenario.finiteClamp(tag.getDouble("EscrowAbilityCost"), 0.0, 0.0, 1.0E15);
        scenario.escrowProbability = Scenario.finiteClamp(tag.getDouble("EscrowProbability"), 0.0, 0.0, 1.0E15);
        // Only the lower bound is enforced for coins; any non-negative long is accepted.
        scenario.escrowCoins = Math.max(0L, tag.getLong("EscrowCoins"));
        scenario.escrowItemPurchased = tag.getBoolean("EscrowItemPurchased");
        scenario.rewardDelivered = tag.getBoolean("RewardDelivered");
        scenario.penaltyType = Scenario.parse(PenaltyType.class, tag.getString("PenaltyType"), PenaltyType.NONE);
        scenario.penaltyAmount = Scenario.finiteClamp(tag.getDouble("PenaltyAmount"), 0.0, 0.0, 1.0E12);
        scenario.penaltyId = tag.getString("PenaltyId");
        // Baselines are bounded only below 0 and by Double.MAX_VALUE, so non-finite values fall
        // back to 0 while large finite ones pass through.
        scenario.baselineEp = Scenario.finiteClamp(tag.getDouble("BaselineEP"), 0.0, 0.0, Double.MAX_VALUE);
        scenario.baselineMastery = Scenario.finiteClamp(tag.getDouble("BaselineMastery"), 0.0, 0.0, Double.MAX_VALUE);
        scenario.baselineSkillCount = tag.getInt("BaselineSkillCount");
        scenario.baselineSouls = tag.getInt("BaselineSouls");
        scenario.startX = Scenario.finiteClamp(tag.getDouble("StartX"), 0.0, -3.0E7, 3.0E7);
        scenario.startY = Scenario.finiteClamp(tag.getDouble("StartY"), 0.0, -2048.0, 2048.0);
        scenario.startZ = Scenario.finiteClamp(tag.getDouble("StartZ"), 0.0, -3.0E7, 3.0E7);
        scenario.startDimension = tag.getString("StartDimension");
        // The float is widened to double for clamping and then narrowed back; the Float.MAX_VALUE
        // bound keeps the cast finite.
        scenario.startHealth = (float)Scenario.finiteClamp(tag.getFloat("StartHealth"), 0.0, 0.0, Float.MAX_VALUE);
        scenario.healed = tag.getBoolean("Healed");
        scenario.usedUltimate = tag.getBoolean("UsedUltimate");
        scenario.usedForbiddenSkill = tag.getBoolean("UsedForbiddenSkill");
        scenario.collectionDisposition = Scenario.parse(CollectionDisposition.class, tag.getString("CollectionDisposition"), CollectionDisposition.KEEP);
        if (tag.hasUUID("TrackedEntity")) scenario.trackedEntity = tag.getUUID("TrackedEntity");
        scenario.trackedEntities = tag.getString("TrackedEntities");
        scenario.baselineSkills = tag.getString("BaselineSkills");
        scenario.chosenRewardBonus = tag.getBoolean("ChosenRewardBonus");
        scenario.surviveAfterDeath = tag.getBoolean("SurviveAfterDeath");
        // MaximumLives must be read first, because a missing "RemainingLives" copies it; a tag
        // with MaximumLives 3 and no RemainingLives loads with 3 remaining.
        scenario.maximumLives = Math.max(1, tag.contains("MaximumLives") ? tag.getInt("MaximumLives") : 1);
        scenario.remainingLives = Math.max(1, tag.contains("RemainingLives") ? tag.getInt("RemainingLives") : scenario.maximumLives);
        scenario.lockedAbilities = tag.getString("LockedAbilities");
        scenario.lockedCategories = tag.getString("LockedCategories");
        scenario.boundaryMode = Scenario.parse(BoundaryMode.class, tag.getString("BoundaryMode"), BoundaryMode.NONE);
        scenario.boundaryDimension = tag.getString("BoundaryDimension");
        scenario.boundaryMinX = Scenario.finiteClamp(tag.getDouble("BoundaryMinX"), 0.0, -3.0E7, 3.0E7);
        scenario.boundaryMinY = Scenario.finiteClamp(tag.getDouble("BoundaryMinY"), 0.0, -2048.0, 2048.0);
        scenario.boundaryMinZ = Scenario.finiteClamp(tag.getDouble("BoundaryMinZ"), 0.0, -3.0E7, 3.0E7);
        scenario.boundaryMaxX = Scenario.finiteClamp(tag.getDouble("BoundaryMaxX"), 0.0, -3.0E7, 3.0E7);
        scenario.boundaryMaxY = Scenario.finiteClamp(tag.getDouble("BoundaryMaxY"), 0.0, -2048.0, 2048.0);
        scenario.boundaryMaxZ = Scenario.finiteClamp(tag.getDouble("BoundaryMaxZ"), 0.0, -3.0E7, 3.0E7);
        scenario.boundaryMob = tag.getString("BoundaryMob");
        // Negative counts become 0; the same applies to the channel participant count and coin
        // reward below.
        scenario.boundaryMobCount = Math.max(0, tag.getInt("BoundaryMobCount"));
        scenario.boundaryMobEntities = tag.getString("BoundaryMobEntities");
        if (tag.hasUUID("DuelPartner")) scenario.duelPartner = tag.getUUID("DuelPartner");
        scenario.duelAccepted = tag.getBoolean("DuelAccepted");
        scenario.hostingCustom = tag.getBoolean("HostingCustom");
        scenario.hostingGlobal = tag.getBoolean("HostingGlobal");
        scenario.hostingDokkaebi = tag.getBoolean("HostingDokkaebi");
        scenario.channelScenario = tag.getBoolean("ChannelScenario");
        if (tag.hasUUID("ChannelRun")) scenario.channelRun = tag.getUUID("ChannelRun");
        scenario.channelParticipantCount = Math.max(0, tag.getInt("ChannelParticipants"));
        scenario.channelCoinReward = Math.max(0L, tag.getLong("ChannelCoinReward"));
        scenario.channelBossDamage = Scenario.finiteClamp(tag.getDouble("ChannelBossDamage"), 0.0, 0.0, Double.MAX_VALUE);
        scenario.customName = tag.getString("CustomName");
        scenario.customTitle = tag.getString("CustomTitle");
        scenario.customRewardFavor = tag.getInt("CustomRewardFavor");
        scenario.allowPrivilegedCustomCommands = tag.getBoolean("AllowPrivilegedCustomCommands");
        scenario.customRewardCommands = tag.getString("CustomRewardCommands");
        scenario.customFailureFavor = tag.getInt("CustomFailureFavor");
        scenario.customFailureCommands = tag.getString("CustomFailureCommands");
        return scenario;
    }

    /**
     * Takes the first eight characters of the canonical UUID string, so distinct scenarios can
     * share a short id.
     */
    public String shortId() {
        return this.id.toString().substring(0, 8);
    }

    // Values above 1 are read as percentages; unparsable targets fall back to 20%.
    public double targetPercent() {
        // The default empty target throws NumberFormatException here and so yields 0.2.
        try {
            double value = Double.parseDouble(this.target);
            // Strings such as "NaN" or "Infinity" parse without error, so they are caught here and
            // also give 0.2.
            if (!Double.isFinite(value)) {
                return 0.2;
            }
            // "25" gives 0.25 and "0.5" stays 0.5, but "1" stays 1.0 rather than 0.01, and
            // negative values are returned unchanged.
            return value > 1.0 ? value / 100.0 : value;
        }
        catch (NumberFormatException ignored) {
            return 0.2;
        }
    }

    /**
     * tryParse returns null instead of throwing for an invalid id, so callers must handle a null
     * result.
     */
    public ResourceLocation rewardResource() {
        return ResourceLocation.tryParse(this.rewardId);
    }

    /**
     * OFFERED and ACTIVE are the only non-terminal statuses; a new Status constant counts as
     * non-terminal until it is added here.
     */
    public boolean terminal() {
        return this.status == Status.COMPLETED || this.status == Status.FAILED || this.status == Status.DECLINED || this.status == Status.CANCELLED;
    }

    /**
     * The fallback is clamped too, so finiteClamp(NaN, 50, 1, 10000) gives 50, and finiteClamp(0,
     * 50, 1, 10000) gives 1, not the fallback.
     */
    private static double finiteClamp(double value, double fallback, double minimum, double maximum) {
        if (!Double.isFinite(value)) {
            value = fallback;
        }
        return Math.max(minimum, Math.min(maximum, value));
    }

    /**
     * Returns the fallback for null, blank or unknown names, so a corrupt enum string never aborts
     * a load.
     */
    private static <E extends Enum<E>> E parse(Class<E> type, String value, E fallback) {
        if (value == null || value.isBlank()) {
            return fallback;
        }
        try {
            // Upper-casing with Locale.ROOT accepts lower-case stored names such as "active" and
            // keeps the mapping independent of the server's default locale.
            return Enum.valueOf(type, value.toUpperCase(Locale.ROOT));
        }
        catch (IllegalArgumentException ignored) {
            return fallback;
        }
    }

    /**
     * Constants are declared in ascending level order, so level equals the ordinal for every
     * constant.
     */
    public static enum Difficulty {
        F(0),
        E(1),
        D(2),
        C(3),
        B(4),
        A(5),
        S(6),
        HISTORICAL(7),
        NARRATIVE(8),
        MYTHICAL(9);

        /**
         * The numeric level lets callers compare grades without relying on constant names.
         */
        public final int level;

        private Difficulty(int level) {
            this.level = level;
        }

        /**
         * The last three constants have spelled-out titles; every other constant is its name plus
         * "-Grade Scenario", so S shows as "S-Grade Scenario".
         */
        public String display() {
            return switch (this) {
                case HISTORICAL -> "Historical Scenario";
                case NARRATIVE -> "Narrative Scenario";
                case MYTHICAL -> "Mythical Scenario";
                default -> this.name() + "-Grade Scenario";
            };
        }
    }

    /**
     * Read back with OFFERED as the fallback, so an unreadable status revives a scenario as
     * offered rather than leaving it terminal.
     */
    public static enum Status {
        OFFERED,
        ACTIVE,
        COMPLETED,
        FAILED,
        DECLINED,
        CANCELLED;

    }

    public static enum Scope {
        PERSONAL,
        GLOBAL,
        REGIONAL;

    }

    public static enum BoundaryMode {
        NONE,
        HARD,
        SOFT;

    }

    /**
     * An unknown or missing stored type loads as ELIMINATION.
     */
    public static enum Type {
        ELIMINATION,
        SURVIVAL,
        GROWTH,
        EXPLORATION,
        COLLECTION,
        SKILL_TRIAL,
        PROTECTION,
        DUEL,
        ASSASSINATION;

    }

    /**
     * An unknown or missing stored reward type loads as EP.
     */
    public static enum RewardType {
        EP,
        MP,
        ITEM,
        EXPERIENCE,
        BUFF,
        COOLDOWN_RESET,
        HEAL,
        BARRIER,
        TEMP_RESISTANCE,
        TEMP_ABILITY,
        PERMANENT_ABILITY;

    }

    /**
     * An unknown or missing stored penalty loads as NONE, so an unreadable penalty type is never
     * applied.
     */
    public static enum PenaltyType {
        NONE,
        EP_LOSS,
        MP_LOSS,
        COOLDOWN,
        DEBUFF,
        DAMAGE,
        DISABLE_ABILITY;

    }

    /**
     * An unknown or missing stored duration type loads as MINUTES_10, independent of the stored
     * tick count.
     */
    public static enum DurationType {
        MINUTES_10,
        MINUTES_30,
        HOUR_1,
        UNTIL_DEATH,
        UNTIL_COMPLETION,
        UNTIL_SCENARIO_END;

    }

    /**
     * An unknown or missing stored disposition loads as KEEP.
     */
    public static enum CollectionDisposition {
        KEEP,
        CONSUME,
        SPONSOR_STORAGE;

    }
}
