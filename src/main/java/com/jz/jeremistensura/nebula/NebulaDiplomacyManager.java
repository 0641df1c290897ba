/*
 * Manages relations between two Nebulas: alliance proposals and acceptance, rivalry declarations
 * and returns to neutrality, each started by a member who holds the Diplomacy permission. Every
 * public command runs the same pipeline. authorized finds the actor's Nebula and checks the
 * permission, resolve looks up the target by name, the command checks the current state, set
 * writes the new state into both Nebulas, and done logs the change on both sides, saves and
 * notifies both memberships. Pending alliance offers are kept in the receiver's
 * incomingAllianceRequests, so propose and accept must run from opposite sides. Commands return 1
 * on success and 0 on any refusal.
 */
package com.jz.jeremistensura.nebula;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;

/** Symmetric, logged relations between Nebulas: alliance proposals and acceptance, rivalry and neutrality. */
public final class NebulaDiplomacyManager {
    private NebulaDiplomacyManager() {
    }

    /**
     * Proposing is allowed only from NEUTRAL or RIVAL. Both sides become ALLIANCE_PENDING, and the
     * proposer's id is queued in the target's incoming requests.
     */
    public static int proposeAlliance(ServerPlayer actor, String target) {
        Nebula own = authorized(actor);
        Nebula other = resolve(actor, own, target);
        if (other == null) return 0;
        // If the target has already proposed to us, proposing back counts as accepting, so two
        // crossed proposals end in ALLIED and never in a double pending state.
        if (own.incomingAllianceRequests.contains(other.id())) return acceptAlliance(actor, other.name());
        Nebula.DiplomacyState state = own.diplomacy(other.id());
        if (state != Nebula.DiplomacyState.NEUTRAL && state != Nebula.DiplomacyState.RIVAL) {
            return NebulaManager.fail(actor, "An alliance can only be proposed from neutrality or rivalry.");
        }
        set(own, other, Nebula.DiplomacyState.ALLIANCE_PENDING);
        // The request goes into the target's set, not ours, because acceptAlliance looks in the
        // accepting Nebula's own set. set leaves pending requests alone for ALLIANCE_PENDING, so
        // this entry survives.
        other.incomingAllianceRequests.add(own.id());
        return done(actor, own, other, "alliance_proposed", "Alliance proposed to " + other.name() + ".");
    }

    /**
     * Accepting needs no state check. The only condition is that the other Nebula's id is in our
     * incoming requests, and removing that id doubles as the check.
     */
    public static int acceptAlliance(ServerPlayer actor, String target) {
        Nebula own = authorized(actor);
        Nebula other = resolve(actor, own, target);
        if (other == null) return 0;
        if (!own.incomingAllianceRequests.remove(other.id())) {
            return NebulaManager.fail(actor, other.name() + " has not proposed an alliance.");
        }
        set(own, other, Nebula.DiplomacyState.ALLIED);
        return done(actor, own, other, "alliance_accepted", "Your Nebula is now allied with " + other.name() + ".");
    }

    /**
     * Rivalry can only be declared from NEUTRAL, so a rival declaration can't replace an alliance,
     * a pending alliance or a war state. Each successful declaration counts once toward the
     * RIVALRIES story trigger.
     */
    public static int rival(ServerPlayer actor, String target) {
        Nebula own = authorized(actor);
        Nebula other = resolve(actor, own, target);
        if (other == null) return 0;
        if (own.diplomacy(other.id()) != Nebula.DiplomacyState.NEUTRAL) {
            return NebulaManager.fail(actor, "Only a neutral Nebula can be declared a rival.");
        }
        set(own, other, Nebula.DiplomacyState.RIVAL);
        NebulaManager.recordStoryTrigger(actor.getServer(), own, NebulaStories.Trigger.RIVALRIES, 1);
        return done(actor, own, other, "rival_declared", other.name() + " is now your rival.");
    }

    public static int neutral(ServerPlayer actor, String target) {
        Nebula own = authorized(actor);
        Nebula other = resolve(actor, own, target);
        if (other == null) return 0;
        Nebula.DiplomacyState state = own.diplomacy(other.id());
        // Neutral can be restored from every state except the three war-related ones. That
        // includes ALLIED and ALLIANCE_PENDING, so this command also serves to break an alliance
        // or withdraw a proposal.
        if (state == Nebula.DiplomacyState.WAR_PREPARATION || state == Nebula.DiplomacyState.WAR
                || state == Nebula.DiplomacyState.RECOVERY) {
            return NebulaManager.fail(actor, "Relations can't return to neutral during war or recovery.");
        }
        set(own, other, Nebula.DiplomacyState.NEUTRAL);
        return done(actor, own, other, "relation_neutral", "Relations with " + other.name() + " are neutral.");
    }

    /** Sets the relation in both Nebulas and clears pending requests between them. */
    static void set(Nebula own, Nebula other, Nebula.DiplomacyState state) {
        // Neutrality is stored as the absence of an entry, so a NEUTRAL change deletes both
        // directions instead of writing a value. Every other state is written into both maps,
        // which keeps the relation symmetric.
        if (state == Nebula.DiplomacyState.NEUTRAL) {
            own.diplomacy.remove(other.id());
            other.diplomacy.remove(own.id());
        } else {
            own.diplomacy.put(other.id(), state);
            other.diplomacy.put(own.id(), state);
        }
        // Any result other than a pending alliance clears requests in both directions. Accepting,
        // declaring rivalry or going neutral therefore never leaves a stale offer that a later
        // proposeAlliance could auto-accept.
        if (state != Nebula.DiplomacyState.ALLIANCE_PENDING) {
            own.incomingAllianceRequests.remove(other.id());
            other.incomingAllianceRequests.remove(own.id());
        }
    }

    /**
     * Yields null both when the player has no Nebula and when their role lacks DIPLOMACY. resolve
     * reports either case with the same message.
     */
    private static Nebula authorized(ServerPlayer actor) {
        Nebula own = NebulaManager.membership(actor);
        return own != null && own.hasPermission(actor.getUUID(), Nebula.Permission.DIPLOMACY) ? own : null;
    }

    /**
     * Fails when the name is unknown or names the actor's own Nebula, so no Nebula can hold a
     * relation with itself.
     */
    private static Nebula resolve(ServerPlayer actor, Nebula own, String target) {
        if (own == null) {
            NebulaManager.fail(actor, "Your Nebula position cannot manage diplomacy.");
            return null;
        }
        Nebula other = NebulaManager.data(actor.getServer()).byName(target);
        if (other == null || other.id().equals(own.id())) {
            NebulaManager.fail(actor, "Unknown Nebula: " + target);
            return null;
        }
        return other;
    }

    /**
     * Both logs share one timestamp, and each side records the other's name. The second broadcast
     * reads the relation back from own after set has run, so the target's members see the
     * resulting state, for example Allied after an acceptance.
     */
    private static int done(ServerPlayer actor, Nebula own, Nebula other, String action, String message) {
        long now = System.currentTimeMillis();
        own.log(now, actor.getUUID(), action, other.name());
        other.log(now, actor.getUUID(), action, own.name());
        NebulaManager.data(actor.getServer()).setDirty();
        NebulaManager.broadcast(own, actor.getServer(), Component.literal(message).withStyle(ChatFormatting.AQUA));
        NebulaManager.broadcast(other, actor.getServer(), Component.literal("Diplomacy update from " + own.name() + ": "
                + Nebula.pretty(own.diplomacy(other.id()).name()) + ".").withStyle(ChatFormatting.AQUA));
        return 1;
    }
}
