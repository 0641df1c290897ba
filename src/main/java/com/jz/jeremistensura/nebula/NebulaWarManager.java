package com.jz.jeremistensura.nebula;

import com.jz.jeremistensura.config.NebulaConfig;

import java.util.List;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;

/** Declaration, preparation, battle, scoring, surrender and recovery of Nebula wars. */
public final class NebulaWarManager {
    public static final long DECLARATION_COST = 10_000L;
    /**
     * These are game ticks at 20 per second: 36,000 is a 30-minute battle, 72,000 a one-hour
     * recovery, and 600 a 30-second objective cooldown.
     */
    private static final long BATTLE_TICKS = 36_000L;
    private static final long RECOVERY_TICKS = 72_000L;
    private static final long OBJECTIVE_COOLDOWN = 600L;
    /**
     * The first side to reach this wins at once: ten objective scores at 10 each, or twenty kills
     * at 5.
     */
    private static final double VICTORY_SCORE = 100.0D;

    private NebulaWarManager() {
    }

    /**
     * Every check runs before the Coins are taken, so a refused declaration costs nothing.
     */
    public static int declare(ServerPlayer actor, String target, int preparationHours) {
        Nebula own = NebulaManager.membership(actor);
        if (own == null || !own.hasPermission(actor.getUUID(), Nebula.Permission.DECLARE_WAR)) {
            return NebulaManager.fail(actor, "Your Nebula position cannot declare war.");
        }
        NebulaSavedData data = NebulaManager.data(actor.getServer());
        Nebula other = data.byName(target);
        if (other == null || other.id().equals(own.id())) return NebulaManager.fail(actor, "Unknown Nebula: " + target);
        String problem = eligibility(actor.getServer(), own, other);
        if (problem != null) return NebulaManager.fail(actor, problem);
        if (own.coins < DECLARATION_COST) {
            return NebulaManager.fail(actor, "Declaring war costs " + DECLARATION_COST + " treasury Coins.");
        }
        own.coins -= DECLARATION_COST;
        // Hours become ticks at 72,000 per hour in long arithmetic, so 2 hours is 144,000. Zero or
        // negative hours starts the battle immediately.
        NebulaWar war = start(actor.getServer(), own, other, preparationHours * 72_000L);
        own.log(System.currentTimeMillis(), actor.getUUID(), "war_declared", other.name());
        other.log(System.currentTimeMillis(), actor.getUUID(), "war_declared_on_us", own.name());
        Component message = Component.literal(own.name() + " declared war on " + other.name() + " in "
                + war.dimension().display() + " • objective: " + war.objective().display() + " • preparation "
                + preparationHours + "h").withStyle(ChatFormatting.RED);
        NebulaManager.broadcast(own, actor.getServer(), message);
        NebulaManager.broadcast(other, actor.getServer(), message);
        return 1;
    }

    /** Null when the two Nebulas may fight, otherwise why not. */
    static String eligibility(MinecraftServer server, Nebula own, Nebula other) {
        int minimum = NebulaConfig.minimumWarLevel();
        if (own.level() < minimum || other.level() < minimum) return "Both Nebulas must be Level " + minimum + " to wage war.";
        if (own.diplomacy(other.id()) == Nebula.DiplomacyState.ALLIED) return "Allied Nebulas can't go to war.";
        if (sharedBaseDimension(own, other) == null) return "Both Nebulas need a base in the same Nebula dimension.";
        // Ally participation counts too, so a Nebula takes part in at most one open war at a time.
        if (activeForNebulaOrAlly(server, own) != null || activeForNebulaOrAlly(server, other) != null) {
            return "One of the Nebulas is already at war.";
        }
        return null;
    }

    /** Opens a war; with no preparation time it begins at once. */
    public static NebulaWar start(MinecraftServer server, Nebula attacker, Nebula defender, long preparationTicks) {
        NebulaWar.Objective[] objectives = NebulaWar.Objective.values();
        NebulaWar war = new NebulaWar(UUID.randomUUID(), attacker.id(), defender.id(),
                objectives[server.overworld().getRandom().nextInt(objectives.length)], sharedBaseDimension(attacker, defender));
        // Assumes both Nebulas have a base in the shared dimension, which eligibility checks for
        // declare.
        Nebula.Headquarters a = attacker.headquarters(war.dimension());
        Nebula.Headquarters b = defender.headquarters(war.dimension());
        // The objective is the truncated midpoint of both headquarters at the higher of their Y
        // levels. Headquarters at x=0 and x=1,201 give x=600.
        war.objectivePos = new BlockPos((a.x() + b.x()) / 2, Math.max(a.y(), b.y()), (a.z() + b.z()) / 2);
        war.preparationEnds = server.overworld().getGameTime() + Math.max(0L, preparationTicks);
        NebulaDiplomacyManager.set(attacker, defender, Nebula.DiplomacyState.WAR_PREPARATION);
        NebulaManager.data(server).addWar(war);
        // Activation runs after addWar, so the war is registered before diplomacy moves from
        // WAR_PREPARATION to WAR.
        if (preparationTicks <= 0L) activate(server, war);
        return war;
    }

    public static int joinAsAlly(ServerPlayer actor, String nebulaId) {
        Nebula own = NebulaManager.membership(actor);
        if (own == null || !own.hasPermission(actor.getUUID(), Nebula.Permission.DECLARE_WAR)) {
            return NebulaManager.fail(actor, "Your Nebula position cannot commit to a war.");
        }
        Nebula principal = NebulaManager.data(actor.getServer()).byName(nebulaId);
        NebulaWar war = principal == null ? null : activeForNebulaOrAlly(actor.getServer(), principal);
        // An ally may join only a PREPARING war of a Nebula it holds as ALLIED, and only while it
        // is not in an open war itself.
        if (war == null || war.state() != NebulaWar.State.PREPARING
                || own.diplomacy(principal.id()) != Nebula.DiplomacyState.ALLIED
                || activeForNebulaOrAlly(actor.getServer(), own) != null) {
            return NebulaManager.fail(actor, "Allies may only opt in to a preparing war of an allied Nebula.");
        }
        if (own.headquarters(war.dimension()) == null) {
            return NebulaManager.fail(actor, "Allies need a base in " + war.dimension().display() + ".");
        }
        (war.side(principal.id()) == 1 ? war.attackerAllies : war.defenderAllies).add(own.id());
        own.log(System.currentTimeMillis(), actor.getUUID(), "war_ally", principal.name());
        NebulaManager.data(actor.getServer()).setDirty();
        NebulaManager.broadcast(principal, actor.getServer(), Component.literal(own.name() + " joined the war as your ally.")
                .withStyle(ChatFormatting.BLUE));
        return 1;
    }

    public static int join(ServerPlayer player) {
        Nebula own = NebulaManager.membership(player);
        NebulaWar war = own == null ? null : activeForNebulaOrAlly(player.getServer(), own);
        if (war == null || war.state() != NebulaWar.State.ACTIVE) return NebulaManager.fail(player, "Your Nebula has no active war.");
        ServerLevel level = player.getServer().getLevel(war.dimension().key());
        if (level == null) return NebulaManager.fail(player, "The war dimension is unavailable.");
        // The return point is stored only when arriving from outside the Nebula dimensions, so
        // rejoining from the battlefield keeps the original return.
        if (!NebulaManager.isNebulaDimension(player.level())) NebulaManager.rememberHeadquartersReturn(player);
        // The two sides stage 24 blocks apart along X, 12 on either side of the objective. The
        // +0.5 centres the player on the block and the +1 stands them above it.
        int offset = war.side(own.id()) == 1 ? -12 : 12;
        player.teleportTo(level, war.objectivePos.getX() + offset + 0.5D, war.objectivePos.getY() + 1.0D,
                war.objectivePos.getZ() + 0.5D, player.getYRot(), player.getXRot());
        player.sendSystemMessage(Component.literal("Entered war staging. Objective: " + war.objective().display()
                + " at " + war.objectivePos.toShortString() + ".").withStyle(ChatFormatting.RED));
        return 1;
    }

    public static int objective(ServerPlayer player) {
        Nebula own = NebulaManager.membership(player);
        NebulaWar war = own == null ? null : activeForNebulaOrAlly(player.getServer(), own);
        if (war == null || war.state() != NebulaWar.State.ACTIVE) return NebulaManager.fail(player, "Your Nebula has no active war.");
        // The player must be in the war dimension within 16 blocks, checked as squared distance
        // against 256.
        if (Nebula.Dimension.fromKey(player.level().dimension()) != war.dimension()
                || player.blockPosition().distSqr(war.objectivePos) > 16.0D * 16.0D) {
            return NebulaManager.fail(player, "Move within 16 blocks of the war objective first.");
        }
        long now = player.getServer().overworld().getGameTime();
        if (war.objectiveCooldowns.getOrDefault(player.getUUID(), 0L) > now) {
            return NebulaManager.fail(player, "This objective is still held; try again shortly.");
        }
        // The cooldown is stored before scoring, because scoring can end the war.
        war.objectiveCooldowns.put(player.getUUID(), now + OBJECTIVE_COOLDOWN);
        score(player.getServer(), war, own, player, 10.0D);
        player.sendSystemMessage(Component.literal("Objective scored (+10). Score " + Math.round(war.attackerScore())
                + " - " + Math.round(war.defenderScore()) + ".").withStyle(ChatFormatting.GOLD));
        return 1;
    }

    public static int surrender(ServerPlayer actor) {
        Nebula own = NebulaManager.membership(actor);
        NebulaWar war = own == null ? null : activeForNebulaOrAlly(actor.getServer(), own);
        // Allies cannot surrender, only a principal's officers can. The war only needs to be open;
        // its state is not checked further.
        if (war == null || !(own.id().equals(war.attacker()) || own.id().equals(war.defender()))
                || !own.hasPermission(actor.getUUID(), Nebula.Permission.DECLARE_WAR)) {
            return NebulaManager.fail(actor, "Only authorized officers of a principal Nebula may surrender.");
        }
        NebulaSavedData data = NebulaManager.data(actor.getServer());
        Nebula winner = data.byId(own.id().equals(war.attacker()) ? war.defender() : war.attacker());
        // Payment applies only when the defender surrenders after accepting terms, and it is
        // capped at the treasury: terms of 5,000 with 3,000 Coins pay 3,000.
        if (war.surrenderTermsAccepted() && own.id().equals(war.defender()) && winner != null) {
            long paid = Math.min(own.coins, war.surrenderPayment());
            own.coins -= paid;
            winner.coins = NebulaManager.safeAdd(winner.coins, paid);
            own.log(System.currentTimeMillis(), actor.getUUID(), "surrender_payment", paid + " Coins");
        }
        own.log(System.currentTimeMillis(), actor.getUUID(), "war_surrendered", winner == null ? "" : winner.name());
        // If the other principal no longer exists, the surrender ends as a draw.
        finish(actor.getServer(), war, winner == null ? null : winner.id());
        return 1;
    }

    /** The attacker proposes a Coin surrender payment while preparing. */
    public static int proposeTerms(ServerPlayer actor, long coins) {
        NebulaWar war = principalWar(actor, true);
        if (war == null) return 0;
        // Negative amounts become 0. Any new proposal clears an earlier acceptance, so the
        // defender must accept again.
        war.surrenderPayment = Math.max(0L, coins);
        war.surrenderTermsAccepted = false;
        NebulaManager.data(actor.getServer()).setDirty();
        Nebula defender = NebulaManager.data(actor.getServer()).byId(war.defender());
        NebulaManager.broadcast(defender, actor.getServer(), Component.literal("Proposed surrender terms: " + coins
                + " Coins. Accept the exact amount with war accept " + coins + ".").withStyle(ChatFormatting.GOLD));
        return 1;
    }

    /** The defender accepts the exact proposed terms. */
    public static int acceptTerms(ServerPlayer actor, long coins) {
        NebulaWar war = principalWar(actor, false);
        if (war == null) return 0;
        // Requiring the exact amount keeps an acceptance from applying to terms that changed after
        // they were read.
        if (war.surrenderPayment() != coins) {
            return NebulaManager.fail(actor, "The proposed terms are " + war.surrenderPayment() + " Coins, not " + coins + ".");
        }
        war.surrenderTermsAccepted = true;
        NebulaManager.data(actor.getServer()).setDirty();
        actor.sendSystemMessage(Component.literal("Surrender terms accepted: " + coins + " Coins.").withStyle(ChatFormatting.GOLD));
        return 1;
    }

    /**
     * Sends the failure message itself, so callers just return 0 on null.
     */
    private static NebulaWar principalWar(ServerPlayer actor, boolean attacker) {
        Nebula own = NebulaManager.membership(actor);
        NebulaWar war = own == null ? null : activeForNebulaOrAlly(actor.getServer(), own);
        if (war == null || war.state() != NebulaWar.State.PREPARING
                || !own.id().equals(attacker ? war.attacker() : war.defender())
                || !own.hasPermission(actor.getUUID(), Nebula.Permission.DECLARE_WAR)) {
            NebulaManager.fail(actor, attacker ? "Only the attacker's officers may propose terms while preparing."
                    : "Only the defender's officers may accept terms while preparing.");
            return null;
        }
        return war;
    }

    /**
     * Picks the first dimension in declaration order where both have a base, so the war location
     * is deterministic.
     */
    public static Nebula.Dimension sharedBaseDimension(Nebula a, Nebula b) {
        for (Nebula.Dimension dimension : Nebula.Dimension.values()) {
            if (a.headquarters(dimension) != null && b.headquarters(dimension) != null) return dimension;
        }
        return null;
    }

    public static NebulaWar activeForNebulaOrAlly(MinecraftServer server, Nebula nebula) {
        if (nebula == null) return null;
        // Returns the first open war that names the Nebula as principal or ally.
        for (NebulaWar war : NebulaManager.data(server).wars()) if (war.open() && war.involves(nebula.id())) return war;
        return null;
    }

    public static boolean protectDeathDrops(ServerPlayer player) {
        NebulaWar war = activeForNebulaOrAlly(player.getServer(), NebulaManager.membership(player));
        return war != null && war.state() == NebulaWar.State.ACTIVE
                && Nebula.Dimension.fromKey(player.level().dimension()) == war.dimension();
    }

    public static void recordKill(ServerPlayer killer, LivingEntity victim) {
        if (!(victim instanceof ServerPlayer dead)) return;
        Nebula own = NebulaManager.membership(killer);
        NebulaWar war = activeForNebulaOrAlly(killer.getServer(), own);
        Nebula enemy = NebulaManager.membership(dead);
        if (war == null || war.state() != NebulaWar.State.ACTIVE || enemy == null
                || war.side(enemy.id()) == 0 || war.side(enemy.id()) == war.side(own.id())) return;
        score(killer.getServer(), war, own, killer, 5.0D);
    }

    static void onDeath(ServerPlayer player) {
        Nebula own = NebulaManager.membership(player);
        NebulaWar war = activeForNebulaOrAlly(player.getServer(), own);
        // Lives fall only for deaths inside the war dimension during battle.
        if (war == null || war.state() != NebulaWar.State.ACTIVE
                || Nebula.Dimension.fromKey(player.level().dimension()) != war.dimension()) return;
        boolean attacking = war.side(own.id()) == 1;
        int lives = attacking ? --war.attackerLives : --war.defenderLives;
        NebulaManager.data(player.getServer()).setDirty();
        // When a side's lives reach zero or below, the other principal wins.
        if (lives <= 0) finish(player.getServer(), war, attacking ? war.defender() : war.attacker());
    }

    private static void score(MinecraftServer server, NebulaWar war, Nebula side, ServerPlayer player, double points) {
        // Allies' points count toward their side's total. Any side other than 1 scores for the
        // defender.
        if (war.side(side.id()) == 1) war.attackerScore += points;
        else war.defenderScore += points;
        war.contribution.merge(player.getUUID(), points, Double::sum);
        Nebula.Member member = side.member(player.getUUID());
        if (member != null) member.contribution += points;
        NebulaManager.recordTaskEvent(server, side, NebulaTasks.Event.WAR_POINTS, points);
        NebulaManager.data(server).setDirty();
        // Points are added before this check. Once the war is closed, finish does nothing, so
        // later scores cannot end it again.
        if (war.attackerScore() >= VICTORY_SCORE) finish(server, war, war.attacker());
        else if (war.defenderScore() >= VICTORY_SCORE) finish(server, war, war.defender());
    }

    static void tick(MinecraftServer server) {
        NebulaSavedData data = NebulaManager.data(server);
        long now = server.overworld().getGameTime();
        // Iterates a copy, so the pass does not depend on changes made to the war list during it.
        for (NebulaWar war : List.copyOf(data.wars())) {
            Nebula attacker = data.byId(war.attacker());
            Nebula defender = data.byId(war.defender());
            // Losing a required base cancels an open war before any timer is checked. The else-if
            // chain allows at most one state change per war per tick.
            if (war.open() && (attacker == null || defender == null || attacker.headquarters(war.dimension()) == null
                    || defender.headquarters(war.dimension()) == null)) {
                cancel(server, war, "A required base in " + war.dimension().display() + " was lost.");
            } else if (war.state() == NebulaWar.State.PREPARING && now >= war.preparationEnds) {
                activate(server, war);
            } else if (war.state() == NebulaWar.State.ACTIVE && now >= war.battleEnds) {
                // At timeout, equal scores are a draw.
                finish(server, war, war.attackerScore() == war.defenderScore() ? null
                        : war.attackerScore() > war.defenderScore() ? war.attacker() : war.defender());
            } else if (war.state() == NebulaWar.State.RECOVERY && now >= war.recoveryEnds) {
                war.state = NebulaWar.State.ENDED;
                // An ended war leaves the pair as RIVAL.
                if (attacker != null && defender != null) NebulaDiplomacyManager.set(attacker, defender, Nebula.DiplomacyState.RIVAL);
                data.setDirty();
            }
        }
    }

    private static void activate(MinecraftServer server, NebulaWar war) {
        NebulaSavedData data = NebulaManager.data(server);
        Nebula attacker = data.byId(war.attacker());
        Nebula defender = data.byId(war.defender());
        war.state = NebulaWar.State.ACTIVE;
        // The battle timer starts at activation, not at the scheduled end of preparation, so a
        // late tick does not shorten the battle.
        war.battleEnds = server.overworld().getGameTime() + BATTLE_TICKS;
        ServerLevel level = server.getLevel(war.dimension().key());
        // The beacon is placed only on an empty block, and the flag records whether this war
        // placed it, so removal never takes away a block that was already there.
        if (level != null && level.isEmptyBlock(war.objectivePos)) {
            war.objectiveBlockPlaced = level.setBlock(war.objectivePos, Blocks.BEACON.defaultBlockState(), Block.UPDATE_ALL);
        }
        NebulaDiplomacyManager.set(attacker, defender, Nebula.DiplomacyState.WAR);
        data.setDirty();
        Component message = Component.literal("The war between " + attacker.name() + " and " + defender.name()
                + " has begun! Use war join, then score the objective.").withStyle(ChatFormatting.DARK_RED);
        NebulaManager.broadcast(attacker, server, message);
        NebulaManager.broadcast(defender, server, message);
    }

    /** Ends a war with a winner (or a draw when null) and starts recovery. */
    static void finish(MinecraftServer server, NebulaWar war, UUID winnerId) {
        // This guard makes finishing idempotent: a later death, score or timeout on a closed war
        // does nothing.
        if (!war.open()) return;
        NebulaSavedData data = NebulaManager.data(server);
        war.state = NebulaWar.State.RECOVERY;
        war.winner = winnerId;
        war.recoveryEnds = server.overworld().getGameTime() + RECOVERY_TICKS;
        removeObjective(server, war);
        Nebula attacker = data.byId(war.attacker());
        Nebula defender = data.byId(war.defender());
        Nebula winner = data.byId(winnerId);
        Nebula loser = winner == null ? null : winner == attacker ? defender : attacker;
        if (attacker != null && defender != null) NebulaDiplomacyManager.set(attacker, defender, Nebula.DiplomacyState.RECOVERY);
        if (winner != null) {
            winner.warVictories++;
            // Every player who scored in this war is credited, but only if they are a member of
            // the winning Nebula.
            war.contribution.keySet().forEach(id -> {
                Nebula.Member member = winner.member(id);
                if (member != null) member.warVictories++;
            });
            winner.log(System.currentTimeMillis(), null, "war_won", loser == null ? "" : loser.name());
            NebulaManager.addPrestige(server, winner, 5_000L, false, "War victory");
            NebulaManager.recordStoryTrigger(server, winner, NebulaStories.Trigger.WAR_VICTORIES, 1);
        }
        if (loser != null) NebulaManager.recordStoryTrigger(server, loser, NebulaStories.Trigger.SURVIVED_DEFEATS, 1);
        data.setDirty();
        Component message = Component.literal(winner == null ? "The war ended in a draw." : winner.name() + " won the war!")
                .withStyle(ChatFormatting.GOLD);
        NebulaManager.broadcast(attacker, server, message);
        NebulaManager.broadcast(defender, server, message);
    }

    public static void cancel(MinecraftServer server, NebulaWar war, String reason) {
        NebulaSavedData data = NebulaManager.data(server);
        // Cancelling skips recovery and sets no winner. The pair goes straight to RIVAL.
        war.state = NebulaWar.State.CANCELLED;
        removeObjective(server, war);
        Nebula attacker = data.byId(war.attacker());
        Nebula defender = data.byId(war.defender());
        if (attacker != null && defender != null) NebulaDiplomacyManager.set(attacker, defender, Nebula.DiplomacyState.RIVAL);
        data.setDirty();
        Component message = Component.literal("War cancelled safely: " + reason).withStyle(ChatFormatting.GRAY);
        NebulaManager.broadcast(attacker, server, message);
        NebulaManager.broadcast(defender, server, message);
    }

    private static void removeObjective(MinecraftServer server, NebulaWar war) {
        ServerLevel level = server.getLevel(war.dimension().key());
        // Clears only a beacon this war placed that is still standing. The flag is reset either
        // way.
        if (war.objectiveBlockPlaced && level != null && level.getBlockState(war.objectivePos).is(Blocks.BEACON)) {
            level.setBlock(war.objectivePos, Blocks.AIR.defaultBlockState(), Block.UPDATE_ALL);
        }
        war.objectiveBlockPlaced = false;
    }
}
