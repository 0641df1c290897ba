/*
 * A mutable record of one war between an attacking and a defending Nebula. It tracks allies,
 * scores, lives, phase deadlines, objective placement and per-player contribution, and saves to
 * and loads from NBT. `side` resolves any Nebula id to the attacking side, the defending side or
 * neither; `involves` is built on it, and `open` reads only the state. `load` rebuilds the war
 * from a saved compound and keeps defaults wherever a field or array is missing or too short.
 */
package com.jz.jeremistensura.nebula;

import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;

/** A scheduled, objective-based war between two Nebulas sharing a base dimension. */
public final class NebulaWar {
    /**
     * The war's id and the two principal Nebulas are fixed at construction; everything else is
     * public and changed directly.
     */
    private final UUID id;
    private final UUID attacker;
    private final UUID defender;
    public State state = State.PREPARING;
    public Objective objective;
    public double attackerScore;
    public double defenderScore;
    public Nebula.Dimension dimension;
    public long surrenderPayment;
    public boolean surrenderTermsAccepted;
    public long preparationEnds;
    public long battleEnds;
    public long recoveryEnds;
    /**
     * Each side starts with 20 lives; these defaults also remain when a saved Lives array is
     * short.
     */
    public int attackerLives = 20;
    public int defenderLives = 20;
    public BlockPos objectivePos;
    public boolean objectiveBlockPlaced;
    public UUID winner;
    public final Set<UUID> attackerAllies = new LinkedHashSet<>();
    public final Set<UUID> defenderAllies = new LinkedHashSet<>();
    public final Map<UUID, Double> contribution = new LinkedHashMap<>();
    public final Map<UUID, Long> objectiveCooldowns = new LinkedHashMap<>();

    public NebulaWar(UUID id, UUID attacker, UUID defender, Objective objective, Nebula.Dimension dimension) {
        this.id = id;
        this.attacker = attacker;
        this.defender = defender;
        this.objective = objective;
        this.dimension = dimension;
    }

    public UUID id() { return id; }
    public UUID attacker() { return attacker; }
    public UUID defender() { return defender; }
    public State state() { return state; }
    public Objective objective() { return objective; }
    public double attackerScore() { return attackerScore; }
    public double defenderScore() { return defenderScore; }
    public Nebula.Dimension dimension() { return dimension; }
    public long surrenderPayment() { return surrenderPayment; }
    public boolean surrenderTermsAccepted() { return surrenderTermsAccepted; }

    /**
     * Only PREPARING and ACTIVE count as open; RECOVERY, ENDED and CANCELLED do not.
     */
    public boolean open() {
        return state == State.PREPARING || state == State.ACTIVE;
    }

    public boolean involves(UUID nebulaId) {
        return side(nebulaId) != 0;
    }

    /** 1 for the attacking side, 2 for the defending side, 0 when not involved. */
    public int side(UUID nebulaId) {
        // A null id is never involved.
        if (nebulaId == null) return 0;
        // The attacking side is checked first, so an id listed on both sides counts as an
        // attacker.
        if (nebulaId.equals(attacker) || attackerAllies.contains(nebulaId)) return 1;
        return nebulaId.equals(defender) || defenderAllies.contains(nebulaId) ? 2 : 0;
    }

    public CompoundTag save() {
        CompoundTag tag = new CompoundTag();
        tag.putUUID("Id", id);
        tag.putUUID("Attacker", attacker);
        tag.putUUID("Defender", defender);
        tag.putString("State", state.name());
        tag.putString("Objective", objective.name());
        tag.putString("Dimension", dimension.id());
        tag.putDouble("AttackerScore", attackerScore);
        tag.putDouble("DefenderScore", defenderScore);
        // Positional: payment, preparation end, battle end, recovery end. `load` reads by the same
        // indexes.
        tag.putLongArray("Times", new long[]{surrenderPayment, preparationEnds, battleEnds, recoveryEnds});
        tag.putIntArray("Lives", new int[]{attackerLives, defenderLives});
        tag.putBoolean("TermsAccepted", surrenderTermsAccepted);
        // The position is packed into one long with `BlockPos.asLong` and is omitted when null;
        // `load` unpacks it with `BlockPos.of`.
        if (objectivePos != null) tag.putLong("ObjectivePos", objectivePos.asLong());
        tag.putBoolean("ObjectivePlaced", objectiveBlockPlaced);
        if (winner != null) tag.putUUID("Winner", winner);
        tag.put("AttackerAllies", Nebula.strings(attackerAllies));
        tag.put("DefenderAllies", Nebula.strings(defenderAllies));
        CompoundTag scores = new CompoundTag();
        contribution.forEach((player, value) -> scores.putDouble(player.toString(), value));
        tag.put("Contribution", scores);
        return tag;
    }

    public static NebulaWar load(CompoundTag tag) {
        // An unknown objective name falls back to CONTROL_POINTS.
        NebulaWar war = new NebulaWar(tag.getUUID("Id"), tag.getUUID("Attacker"), tag.getUUID("Defender"),
                Nebula.parseEnum(Objective.class, tag.getString("Objective"), Objective.CONTROL_POINTS),
                Nebula.Dimension.parse(tag.getString("Dimension")));
        // An unknown or missing state loads as CANCELLED.
        war.state = Nebula.parseEnum(State.class, tag.getString("State"), State.CANCELLED);
        war.attackerScore = tag.getDouble("AttackerScore");
        war.defenderScore = tag.getDouble("DefenderScore");
        long[] times = tag.getLongArray("Times");
        // All four values are taken together or none; a short array leaves them at 0.
        if (times.length >= 4) {
            war.surrenderPayment = times[0];
            war.preparationEnds = times[1];
            war.battleEnds = times[2];
            war.recoveryEnds = times[3];
        }
        int[] lives = tag.getIntArray("Lives");
        if (lives.length >= 2) {
            war.attackerLives = lives[0];
            war.defenderLives = lives[1];
        }
        war.surrenderTermsAccepted = tag.getBoolean("TermsAccepted");
        war.objectivePos = tag.contains("ObjectivePos") ? BlockPos.of(tag.getLong("ObjectivePos")) : null;
        war.objectiveBlockPlaced = tag.getBoolean("ObjectivePlaced");
        war.winner = tag.hasUUID("Winner") ? tag.getUUID("Winner") : null;
        Nebula.readUuids(tag, "AttackerAllies", war.attackerAllies);
        Nebula.readUuids(tag, "DefenderAllies", war.defenderAllies);
        CompoundTag scores = tag.getCompound("Contribution");
        // Keys are player UUID strings written by `save`.
        scores.getAllKeys().forEach(key -> war.contribution.put(UUID.fromString(key), scores.getDouble(key)));
        return war;
    }

    public enum State { PREPARING, ACTIVE, RECOVERY, ENDED, CANCELLED }

    public enum Objective {
        CONTROL_POINTS, COMMANDERS, STORY_BEACONS, TEMPORARY_STRUCTURES, ESCORT_CORES, HEADQUARTERS_ENTRANCES,
        WAR_CONSTRUCT;

        public String display() {
            return Nebula.pretty(name());
        }
    }
}
