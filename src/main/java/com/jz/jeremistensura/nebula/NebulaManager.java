/*
 * Server-side logic for Nebulas, the player groups built on NebulaSavedData: founding and
 * membership, roles and permissions, private chat channels, a shared treasury of items, fragments,
 * Coins and energies, headquarters plots in the Nebula dimensions, timed collective Authorities,
 * and hooks called from game events. Command methods all follow the same pattern. They resolve the
 * caller's Nebula through membership or permitted, validate, mutate the Nebula, log the action,
 * call setDirty so the saved data is written, and return 1 for success or 0 through fail.
 * Per-player values that must outlive membership, such as the scenario count, deserter deadline,
 * granted skill and return point, live in a copied NBT compound read with root and written back
 * with saveRoot. Assemble requests and Authority buffs are held only in this class's static maps,
 * and tick purges them once expired.
 */
package com.jz.jeremistensura.nebula;

import com.jz.jeremistensura.config.FeatureConfig;
import com.jz.jeremistensura.config.NebulaConfig;
import com.jz.jeremistensura.constellation.ConstellationData;
import com.jz.jeremistensura.item.StoryFragmentItem;
import com.jz.jeremistensura.registry.ModBlocks;
import com.jz.jeremistensura.story.PlayerStoryData;
import com.jz.jeremistensura.story.StoryDefinition;
import com.jz.jeremistensura.story.StoryGrade;
import com.jz.jeremistensura.story.StoryRegistry;
import com.jz.jeremistensura.util.SponsorAbilityGrantHelper;

import io.github.manasmods.manascore.skill.api.SkillAPI;
import io.github.manasmods.tensura.ability.skill.Skill;
import io.github.manasmods.tensura.storage.TensuraStorages;
import io.github.manasmods.tensura.storage.ep.IExistence;
import io.github.manasmods.tensura.util.EnergyHelper;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.function.ToDoubleFunction;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.SwordItem;
import net.minecraft.world.item.TieredItem;
import net.minecraft.world.item.UseAnim;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.Vec3;
import org.joml.Vector3f;

/** Everything Nebula-related: membership, roles, treasury, headquarters, Authorities, chat and event hooks. */
public final class NebulaManager {
    private static final String PLAYER_PERSISTED = "PlayerPersisted";
    private static final String ROOT = "JeremisNebula";
    /**
     * Prestige needed to pass each level, indexed by the current level. The level-0 entry is zero,
     * so the first addPrestige call lifts a new Nebula to level 1, and level 4 needs 400,000 to
     * reach the cap of 5.
     */
    private static final long[] LEVEL_PRESTIGE = {0L, 10_000L, 50_000L, 150_000L, 400_000L};
    /**
     * Limits prestige from capped sources per UTC day, counted in prestigeToday and reset when the
     * epoch-day number changes.
     */
    private static final long DAILY_PRESTIGE_CAP = 25_000L;
    private static final long AUTHORITY_COOLDOWN_MILLIS = 3_600_000L;
    private static final long AUTHORITY_COST = 100L;
    private static final double FOUNDING_PROBABILITY = 50_000.0D;
    private static final int FOUNDING_SCENARIOS = 30;
    private static final int FOUNDING_FRAGMENTS = 25;
    private static final int TREASURY_SLOTS = 54;
    private static final List<String> AUTHORITIES = List.of("assemble", "shared_resolve", "emergency_treasury",
            "story_resonance", "call", "last_stand");
    /**
     * Pending Assemble teleports, keyed by the invited player. Each entry holds one request, so a
     * newer Assemble replaces an older one.
     */
    private static final Map<UUID, Assemble> ASSEMBLES = new HashMap<>();
    /**
     * Active Authority buffs by player. useAuthority uses putIfAbsent, so a player keeps their
     * current buff until tick purges it after expiry or a respawn removes it.
     */
    private static final Map<UUID, Buff> BUFFS = new HashMap<>();

    private record Assemble(ResourceKey<Level> dimension, Vec3 pos, long expires) {
    }

    private record Buff(String kind, long expires) {
    }

    private NebulaManager() {
    }

    // ---- basics

    public static int fail(ServerPlayer player, String message) {
        // Shown on the action bar, not in chat, and it does nothing for a null player. relocate
        // relies on that when it is called without an actor.
        if (player != null) player.displayClientMessage(Component.literal(message).withStyle(ChatFormatting.RED), true);
        return 0;
    }

    private static int ok(ServerPlayer player, String message) {
        player.sendSystemMessage(Component.literal(message).withStyle(ChatFormatting.AQUA));
        return 1;
    }

    public static boolean enabled() {
        return FeatureConfig.nebulasEnabled();
    }

    public static NebulaSavedData data(MinecraftServer server) {
        return NebulaSavedData.get(server);
    }

    public static Nebula membership(ServerPlayer player) {
        return player == null || player.getServer() == null ? null : membership(player.getServer(), player.getUUID());
    }

    public static Nebula membership(MinecraftServer server, UUID player) {
        return server == null || player == null ? null : data(server).of(player);
    }

    public static Collection<Nebula> all(MinecraftServer server) {
        return data(server).nebulas();
    }

    public static List<Nebula> rankings(MinecraftServer server, String metric) {
        // Unknown and null metrics fall back to prestige. The metric name is lowercased, so "Wars"
        // and "wars" rank the same way.
        ToDoubleFunction<Nebula> key = switch (metric == null ? "" : metric.toLowerCase(Locale.ROOT)) {
            case "scenarios" -> nebula -> nebula.completedScenarios;
            case "wars" -> nebula -> nebula.warVictories;
            case "stories" -> nebula -> nebula.unlockedStories.size();
            case "members" -> nebula -> nebula.members.size();
            case "treasury" -> nebula -> nebula.coins;
            default -> nebula -> nebula.prestige;
        };
        List<Nebula> ordered = new ArrayList<>(all(server));
        // Highest value first. Ties are broken by ascending Nebula name, so equal scores always
        // appear in a stable order.
        ordered.sort(Comparator.comparingDouble(key).reversed().thenComparing(Nebula::name));
        return ordered;
    }

    public static String format(long value) {
        return String.format(Locale.ROOT, "%,d", value);
    }

    public static String format(double value) {
        // Values within 0.005 of a whole number print as integers, for example 2.999 as "3".
        // Others keep two decimals with grouping, for example 1234.5 as "1,234.50".
        return Math.abs(value - Math.rint(value)) < 0.005D ? format(Math.round(value))
                : String.format(Locale.ROOT, "%,.2f", value);
    }

    public static long safeAdd(long a, long b) {
        long sum = a + b;
        // Overflow happened exactly when the sum's sign differs from the signs of both operands.
        // The result then clamps toward the side it overflowed from: Long.MAX_VALUE + 1 gives
        // Long.MAX_VALUE, not a negative number.
        return ((a ^ sum) & (b ^ sum)) < 0L ? (a < 0L ? Long.MIN_VALUE : Long.MAX_VALUE) : sum;
    }

    public static boolean isNebulaDimension(Level level) {
        return level != null && Nebula.Dimension.fromKey(level.dimension()) != null;
    }

    public static void broadcast(Nebula nebula, MinecraftServer server, Component message) {
        if (nebula == null || server == null) return;
        // Iterates over a copy of the member ids, so members added or removed while messages go
        // out can't disturb the loop. Offline members are skipped.
        for (UUID id : List.copyOf(nebula.members.keySet())) {
            ServerPlayer player = server.getPlayerList().getPlayer(id);
            if (player != null) player.sendSystemMessage(message);
        }
    }

    public static void addPrestige(MinecraftServer server, Nebula nebula, long amount, boolean capped, String reason) {
        if (nebula == null || amount <= 0L) return;
        // The story prestige bonus is applied before the daily cap, so a bonus can't push a day's
        // total past the cap. For example, 250 at a 0.2 bonus becomes 300.
        long gained = Math.round(amount * (1.0D + NebulaStories.bonus(nebula, NebulaStories.Bonus.PRESTIGE)));
        if (capped) {
            long day = System.currentTimeMillis() / 86_400_000L;
            if (nebula.prestigeDay != day) {
                nebula.prestigeDay = day;
                nebula.prestigeToday = 0L;
            }
            // Clamps to what remains of today's allowance and never below zero. With 24,900
            // already earned, a 300 gain is cut to 100, and further capped gains that day become
            // 0.
            gained = Math.max(0L, Math.min(gained, DAILY_PRESTIGE_CAP - nebula.prestigeToday));
            nebula.prestigeToday += gained;
        }
        nebula.prestige = safeAdd(nebula.prestige, gained);
        // A single large gain can cross several thresholds. Each pass raises the level by one and
        // announces it: at level 1 with 60,000 prestige the loop reaches level 3 and stops,
        // because level 3 needs 150,000.
        while (nebula.level < 5 && nebula.prestige >= LEVEL_PRESTIGE[nebula.level]) {
            nebula.level++;
            nebula.log(System.currentTimeMillis(), null, "level_up", "Level " + nebula.level + " (" + reason + ")");
            broadcast(nebula, server, Component.literal(nebula.name() + " reached Nebula Level " + nebula.level + "!")
                    .withStyle(ChatFormatting.GOLD));
        }
        // The trigger receives the running total, not the gain, clamped to int range. The
        // LEVEL_FIVE trigger fires again on every later gain once the Nebula is at level 5.
        recordStoryTrigger(server, nebula, NebulaStories.Trigger.PRESTIGE, (int) Math.min(Integer.MAX_VALUE, nebula.prestige));
        if (nebula.level >= 5) recordStoryTrigger(server, nebula, NebulaStories.Trigger.LEVEL_FIVE, 5);
        if (server != null) data(server).setDirty();
    }

    public static void recordTaskEvent(MinecraftServer server, Nebula nebula, NebulaTasks.Event event, double amount) {
        NebulaTasks.record(server, nebula, event, amount);
    }

    public static void recordStoryTrigger(MinecraftServer server, Nebula nebula, NebulaStories.Trigger trigger, int amount) {
        NebulaStories.record(server, nebula, trigger, amount);
    }

    public static void recordPersonalScenarioCompletion(ServerPlayer player) {
        CompoundTag root = root(player);
        // Counts every successful scenario, with or without a Nebula. create reads this counter
        // for its founding requirement of 30 scenarios.
        root.putInt("Scenarios", root.getInt("Scenarios") + 1);
        saveRoot(player, root);
    }

    // ---- founding and membership

    public static int create(ServerPlayer player, String name, String shortTag, String description, String emblem,
                             String primary, String secondary, String mode, String alignment, String dimension) {
        // Checks run in a fixed order. Cheap identity and option checks come first, and the costly
        // requirements (scenarios, a Mythical Story, Probability, fragments) come last. Nothing is
        // deducted until every check has passed.
        if (!enabled()) return fail(player, "Nebulas are disabled in the feature configuration.");
        if (membership(player) != null) return fail(player, "You already belong to a Nebula.");
        // The dimension is parsed before the identity problem is reported, but a name or tag
        // problem still takes priority over a bad dimension in the reply.
        String problem = identityProblem(player.getServer(), null, name, shortTag);
        Nebula.Dimension home = Nebula.Dimension.parse(dimension);
        if (problem != null) return fail(player, problem);
        if (home == null) return fail(player, "Choose earth, nether or end for the first headquarters.");
        if (!color(primary) || !color(secondary)) return fail(player, "Colors must be #RRGGBB hex codes.");
        int scenarios = root(player).getInt("Scenarios");
        if (scenarios < FOUNDING_SCENARIOS) {
            return fail(player, "Founding requires " + FOUNDING_SCENARIOS + " completed scenarios (" + scenarios + ").");
        }
        PlayerStoryData stories = PlayerStoryData.get(player);
        if (stories.completedStories().stream().noneMatch(id -> StoryRegistry.get(id)
                .map(story -> story.grade() == StoryGrade.MYTHICAL).orElse(false))) {
            return fail(player, "Founding requires one completed Mythical Story.");
        }
        if (ConstellationData.probability(player) < FOUNDING_PROBABILITY) {
            return fail(player, "Founding costs 50,000 Probability.");
        }
        // Picks the first story that has a Legendary record and at least 25 fragments in total, as
        // counted by fragmentCount. Only the grade filter uses Legendary; the removal loop below
        // matches by story alone.
        ResourceLocation set = stories.fragmentRecords().stream()
                .filter(record -> record.grade() == StoryGrade.LEGENDARY)
                .map(PlayerStoryData.FragmentRecord::story).distinct()
                .filter(story -> stories.fragmentCount(story) >= FOUNDING_FRAGMENTS).findFirst().orElse(null);
        if (set == null) return fail(player, "Founding requires 25 matching Legendary Story Fragments.");
        int remaining = FOUNDING_FRAGMENTS;
        // Takes fragments record by record until 25 are gone, for example 18 from one owner's
        // record and 7 from the next. remaining only drops when removeStoryFragments reports
        // success.
        for (PlayerStoryData.FragmentRecord record : stories.fragmentRecords()) {
            if (!record.story().equals(set) || remaining <= 0) continue;
            int taken = Math.min(remaining, record.count());
            if (stories.removeStoryFragments(set, record.originalOwner(), taken, false)) remaining -= taken;
        }
        stories.save();
        // The Probability is charged only after the fragments have been removed and saved, right
        // before the Nebula is created.
        ConstellationData.addProbability(player, -FOUNDING_PROBABILITY);
        Nebula nebula = found(player.getServer(), name.trim(), shortTag.trim(), player, home);
        nebula.description = description == null ? "" : description.trim();
        nebula.emblem = emblem == null ? "" : emblem.trim();
        nebula.primaryColor = primary;
        nebula.secondaryColor = secondary;
        nebula.recruitmentMode = Nebula.RecruitmentMode.parse(mode);
        nebula.alignment = Nebula.Alignment.parse(alignment);
        return ok(player, "Founded the Nebula " + nebula.name() + " [" + nebula.shortTag() + "] with headquarters in "
                + home.display() + ".");
    }

    /** Creates a Nebula with its founder and first headquarters (costs and checks are the caller's). */
    public static Nebula found(MinecraftServer server, String name, String shortTag, ServerPlayer founder, Nebula.Dimension home) {
        // The founder's id is stored as both founder and member, with the role "founder". The
        // Nebula is added to the saved data before createHeadquarters runs, so plotTaken sees its
        // plot in later searches.
        Nebula nebula = new Nebula(UUID.randomUUID(), name, shortTag, founder.getUUID());
        nebula.members.put(founder.getUUID(), new Nebula.Member(founder.getUUID(), founder.getGameProfile().getName(),
                "founder", System.currentTimeMillis()));
        data(server).add(nebula);
        createHeadquarters(server, nebula, home);
        nebula.log(System.currentTimeMillis(), founder.getUUID(), "founded", name + " [" + shortTag + "]");
        recordStoryTrigger(server, nebula, NebulaStories.Trigger.FOUNDING, 1);
        recordStoryTrigger(server, nebula, NebulaStories.Trigger.MEMBERS, 1);
        return nebula;
    }

    /** Null when the name and tag are valid and free (ignoring the given Nebula), otherwise why not. */
    public static String identityProblem(MinecraftServer server, Nebula self, String name, String shortTag) {
        // A null name or tag skips that part of the check. setIdentity uses this to validate one
        // field at a time. The "|" character is rejected in names.
        if (name != null && (name.isBlank() || name.trim().length() > 32 || name.contains("|"))) {
            return "Nebula names must be 1-32 characters.";
        }
        if (shortTag != null && !shortTag.trim().matches("[A-Za-z0-9]{2,8}")) return "Tags must be 2-8 letters or digits.";
        // Taken names and tags are compared case-insensitively after trimming, against every other
        // Nebula. The reference check on self lets a rename keep its own current name or tag.
        for (Nebula other : all(server)) {
            if (other == self) continue;
            if (name != null && other.name().equalsIgnoreCase(name.trim())) return "That Nebula name is taken.";
            if (shortTag != null && other.shortTag().equalsIgnoreCase(shortTag.trim())) return "That tag is taken.";
        }
        return null;
    }

    public static boolean color(String raw) {
        return raw != null && raw.matches("#[0-9A-Fa-f]{6}");
    }

    public static int apply(ServerPlayer player, String nebulaName) {
        if (!enabled()) return fail(player, "Nebulas are disabled in the feature configuration.");
        if (membership(player) != null) return fail(player, "You already belong to a Nebula.");
        Nebula nebula = data(player.getServer()).byName(nebulaName);
        // An invitation overrides everything: a HIDDEN Nebula is reported as unknown to uninvited
        // players, while an invited player joins directly whatever the recruitment mode.
        boolean invited = nebula != null && nebula.invites.contains(player.getUUID());
        if (nebula == null || nebula.recruitmentMode() == Nebula.RecruitmentMode.HIDDEN && !invited) {
            return fail(player, "Unknown Nebula: " + nebulaName);
        }
        // Set by leave when the player left during a war involving their Nebula or an ally. The
        // deadline blocks joining through both invitations and applications until it passes.
        if (root(player).getLong("DeserterUntil") > System.currentTimeMillis()) {
            return fail(player, "Deserters can't join another Nebula yet.");
        }
        if (invited || nebula.recruitmentMode() == Nebula.RecruitmentMode.OPEN) return join(player.getServer(), nebula, player);
        if (nebula.recruitmentMode() == Nebula.RecruitmentMode.CLOSED) return fail(player, nebula.name() + " is not recruiting.");
        // Recruitment modes other than OPEN and CLOSED queue an application. The stored note is
        // the text rejectApplication later logs, and acceptApplication requires this entry.
        nebula.applications.put(player.getUUID(), player.getGameProfile().getName() + " applied to join");
        nebula.log(System.currentTimeMillis(), player.getUUID(), "application", player.getGameProfile().getName());
        data(player.getServer()).setDirty();
        broadcast(nebula, player.getServer(), Component.literal(player.getGameProfile().getName()
                + " applied to join " + nebula.name() + ".").withStyle(ChatFormatting.YELLOW));
        return ok(player, "Application sent to " + nebula.name() + ".");
    }

    public static int join(MinecraftServer server, Nebula nebula, ServerPlayer player) {
        // The size check runs before the put, so a Nebula at its limit turns away even an invited
        // player.
        if (nebula.members.size() >= nebula.memberLimit()) return fail(player, nebula.name() + " is full.");
        nebula.members.put(player.getUUID(), new Nebula.Member(player.getUUID(), player.getGameProfile().getName(),
                "recruit", System.currentTimeMillis()));
        // Clearing the invite and the application here means that any path into the Nebula leaves
        // no stale entries to re-join with.
        nebula.invites.remove(player.getUUID());
        nebula.applications.remove(player.getUUID());
        nebula.log(System.currentTimeMillis(), player.getUUID(), "joined", player.getGameProfile().getName());
        data(server).setDirty();
        // The MEMBERS trigger receives the current member count, not 1, unlike the founding call.
        recordStoryTrigger(server, nebula, NebulaStories.Trigger.MEMBERS, nebula.members.size());
        grantSharedSkill(player, nebula);
        broadcast(nebula, server, Component.literal(player.getGameProfile().getName() + " joined " + nebula.name() + ".")
                .withStyle(ChatFormatting.GREEN));
        return 1;
    }

    public static int invite(ServerPlayer actor, ServerPlayer target) {
        Nebula nebula = permitted(actor, Nebula.Permission.INVITE);
        if (nebula == null) return 0;
        if (membership(target) != null) return fail(actor, "That player already belongs to a Nebula.");
        nebula.invites.add(target.getUUID());
        nebula.log(System.currentTimeMillis(), actor.getUUID(), "invited", target.getGameProfile().getName());
        data(actor.getServer()).setDirty();
        target.sendSystemMessage(Component.literal(actor.getGameProfile().getName() + " invited you to " + nebula.name()
                + ". Join with /nebula apply " + nebula.shortTag()).withStyle(ChatFormatting.LIGHT_PURPLE));
        return ok(actor, "Invited " + target.getGameProfile().getName() + ".");
    }

    public static int acceptApplication(ServerPlayer actor, ServerPlayer target) {
        Nebula nebula = permitted(actor, Nebula.Permission.ACCEPT_APPLICATIONS);
        if (nebula == null) return 0;
        // An application left behind by a player who has since joined elsewhere is discarded here,
        // not accepted.
        if (!nebula.applications.containsKey(target.getUUID())) return fail(actor, "That player has not applied.");
        if (membership(target) != null) {
            nebula.applications.remove(target.getUUID());
            return fail(actor, "That player already joined another Nebula.");
        }
        return join(actor.getServer(), nebula, target);
    }

    public static int rejectApplication(ServerPlayer actor, UUID applicant, boolean archive) {
        Nebula nebula = permitted(actor, Nebula.Permission.ACCEPT_APPLICATIONS);
        if (nebula == null) return 0;
        // remove yields the stored note or null, so one call both checks that the application
        // exists and deletes it.
        String note = applicant == null ? null : nebula.applications.remove(applicant);
        if (note == null) return fail(actor, "No such application.");
        nebula.log(System.currentTimeMillis(), actor.getUUID(), archive ? "application_archived" : "application_rejected", note);
        data(actor.getServer()).setDirty();
        return ok(actor, archive ? "Application archived." : "Application rejected.");
    }

    public static int leave(ServerPlayer player) {
        Nebula nebula = membership(player);
        if (nebula == null) return fail(player, "You do not belong to a Nebula.");
        // Neither the founder nor the current leader can leave. The founder needs an
        // administrator, and the leader must hand over leadership first.
        if (player.getUUID().equals(nebula.founder())) {
            return fail(player, "The Founder can't leave; the Nebula must be dissolved by an administrator.");
        }
        if (player.getUUID().equals(nebula.leader())) return fail(player, "Transfer leadership before leaving.");
        // The deserter penalty applies when a war involves this Nebula or an ally; a war between
        // unrelated Nebulas doesn't count. The player still leaves, but apply refuses them for the
        // next 24 hours.
        NebulaWar war = NebulaWarManager.activeForNebulaOrAlly(player.getServer(), nebula);
        if (war != null) {
            CompoundTag root = root(player);
            root.putLong("DeserterUntil", System.currentTimeMillis() + 86_400_000L);
            saveRoot(player, root);
        }
        removeMember(player.getServer(), nebula, player.getUUID(), "left");
        return ok(player, "You left " + nebula.name() + (war != null ? ". Deserters can't join another Nebula for a day." : "."));
    }

    public static void removeMember(MinecraftServer server, Nebula nebula, UUID player, String reason) {
        Nebula.Member member = nebula.members.remove(player);
        // Also drops the player from the Nebula's active scenario. An offline player's shared
        // skill is revoked by onLogin, which calls revokeSharedSkill when they no longer have a
        // Nebula.
        data(server).activeScenario(nebula.id()).ifPresent(scenario -> scenario.removeParticipant(player));
        ServerPlayer online = server.getPlayerList().getPlayer(player);
        if (online != null) revokeSharedSkill(online);
        nebula.log(System.currentTimeMillis(), player, reason, member == null ? "" : member.lastKnownName());
        data(server).setDirty();
        // The reason is an action id such as "was_removed" and is shown with underscores as
        // spaces, for example "Steve was removed.".
        broadcast(nebula, server, Component.literal((member == null ? "A member" : member.lastKnownName()) + " "
                + reason.replace('_', ' ') + ".").withStyle(ChatFormatting.GRAY));
    }

    public static int kick(ServerPlayer actor, UUID target, String name) {
        Nebula nebula = permitted(actor, Nebula.Permission.KICK);
        if (nebula == null) return 0;
        // The founder and leader can never be kicked, and the actor's rank must be strictly higher
        // than the target's. Equal ranks can't remove each other.
        if (nebula.member(target) == null || target.equals(nebula.founder()) || target.equals(nebula.leader())
                || nebula.rank(actor.getUUID()) <= nebula.rank(target)) {
            return fail(actor, "You can't remove " + name + ".");
        }
        removeMember(actor.getServer(), nebula, target, "was_removed");
        ServerPlayer online = actor.getServer().getPlayerList().getPlayer(target);
        if (online != null) fail(online, "You were removed from " + nebula.name() + ".");
        return ok(actor, "Removed " + name + ".");
    }

    public static int transferLeadership(ServerPlayer actor, UUID target, String name) {
        Nebula nebula = membership(actor);
        if (nebula == null || !actor.getUUID().equals(nebula.leader())) return fail(actor, "Only the Leader can transfer leadership.");
        if (nebula.member(target) == null || target.equals(actor.getUUID())) return fail(actor, name + " is not another member.");
        setLeader(nebula, target);
        nebula.log(System.currentTimeMillis(), actor.getUUID(), "leadership_transferred", name);
        data(actor.getServer()).setDirty();
        broadcast(nebula, actor.getServer(), Component.literal(name + " is the new Leader of " + nebula.name() + ".")
                .withStyle(ChatFormatting.GOLD));
        return 1;
    }

    public static void setLeader(Nebula nebula, UUID target) {
        Nebula.Member previous = nebula.member(nebula.leader());
        // The outgoing leader becomes an executive unless they are the founder, who keeps the
        // founder role. Likewise, the founder taking leadership back keeps the role "founder", not
        // "leader".
        if (previous != null && !nebula.leader().equals(nebula.founder())) previous.role = "executive";
        nebula.leader = target;
        if (!target.equals(nebula.founder())) nebula.member(target).role = "leader";
    }

    // ---- roles and chat

    public static int assignRole(ServerPlayer actor, UUID target, String name, String roleId) {
        Nebula nebula = permitted(actor, Nebula.Permission.MANAGE_ROLES);
        if (nebula == null) return 0;
        Nebula.Role role = nebula.role(roleId);
        Nebula.Member member = nebula.member(target);
        // The founder and leader roles are reserved for setLeader, and the founder or leader can't
        // be demoted through this path.
        if (role == null || member == null || role.id().equals("founder") || role.id().equals("leader")) {
            return fail(actor, "That role can't be assigned; use transfer for leadership.");
        }
        if (target.equals(nebula.founder()) || target.equals(nebula.leader())
                || nebula.rank(actor.getUUID()) <= Math.max(role.priority(), nebula.rank(target))) {
            return fail(actor, "You can only assign roles below your own position.");
        }
        member.role = role.id();
        nebula.log(System.currentTimeMillis(), actor.getUUID(), "role_assigned", name + " -> " + role.display());
        data(actor.getServer()).setDirty();
        return ok(actor, name + " is now " + role.display() + ".");
    }

    public static int createRole(ServerPlayer actor, String id, String display) {
        Nebula nebula = permitted(actor, Nebula.Permission.MANAGE_ROLES);
        if (nebula == null) return 0;
        // Ids must be unique and the Nebula may hold at most 12 roles in total, built-in ones
        // included. New roles start at priority 15 with no permissions.
        if (!id.matches("[a-z0-9_]{2,16}") || nebula.role(id) != null || nebula.roles.size() >= 12) {
            return fail(actor, "Role ids are 2-16 lowercase letters, digits or _, unique, at most 12 roles.");
        }
        nebula.addRole(id, display.trim(), 15, Set.of());
        nebula.log(System.currentTimeMillis(), actor.getUUID(), "role_created", display);
        data(actor.getServer()).setDirty();
        return ok(actor, "Created the role " + display + ".");
    }

    public static int setRolePermission(ServerPlayer actor, String roleId, String permission, boolean enabled) {
        Nebula nebula = permitted(actor, Nebula.Permission.MANAGE_ROLES);
        if (nebula == null) return 0;
        Nebula.Role role = nebula.role(roleId);
        Nebula.Permission value = Nebula.Permission.parse(permission);
        if (role == null || value == null || role.id().equals("founder") || role.id().equals("leader")
                || nebula.rank(actor.getUUID()) <= role.priority()) {
            return fail(actor, "You can't edit that role or permission.");
        }
        if (enabled) role.permissions().add(value);
        else role.permissions().remove(value);
        nebula.log(System.currentTimeMillis(), actor.getUUID(), "role_permission",
                role.display() + " " + value.name() + " " + (enabled ? "on" : "off"));
        data(actor.getServer()).setDirty();
        return ok(actor, role.display() + ": " + Nebula.pretty(value.name()) + " " + (enabled ? "granted." : "revoked."));
    }

    public static int adjustRolePriority(ServerPlayer actor, String roleId, int delta) {
        Nebula nebula = permitted(actor, Nebula.Permission.MANAGE_ROLES);
        if (nebula == null) return 0;
        Nebula.Role role = nebula.role(roleId);
        int next = role == null ? 0 : role.priority() + delta;
        // The new priority must stay within 1-89, and the actor must outrank both the old and the
        // new value. With a role at 40 and a delta of +10, the actor needs a rank above 50.
        if (role == null || role.id().equals("founder") || role.id().equals("leader") || next < 1 || next > 89
                || nebula.rank(actor.getUUID()) <= Math.max(next, role.priority())) {
            return fail(actor, "That priority change is outside your permitted hierarchy.");
        }
        role.priority = next;
        nebula.log(System.currentTimeMillis(), actor.getUUID(), "role_priority", role.display() + " -> " + next);
        data(actor.getServer()).setDirty();
        return ok(actor, role.display() + " priority: " + next + ".");
    }

    public static int moderateChat(ServerPlayer actor, UUID target, String name, int minutes) {
        Nebula nebula = permitted(actor, Nebula.Permission.MODERATE_CHAT);
        if (nebula == null) return 0;
        Nebula.Member member = nebula.member(target);
        if (member == null || nebula.rank(actor.getUUID()) <= nebula.rank(target)) {
            return fail(actor, "You can only moderate lower-ranked members.");
        }
        // Zero or negative minutes unmute. minutes is widened to long by the 60_000L factor before
        // multiplying, so long mutes don't wrap.
        member.mutedUntilMillis = minutes <= 0 ? 0L : System.currentTimeMillis() + minutes * 60_000L;
        nebula.log(System.currentTimeMillis(), actor.getUUID(), minutes <= 0 ? "unmuted" : "muted", name);
        data(actor.getServer()).setDirty();
        return ok(actor, minutes <= 0 ? name + " may chat again." : name + " is muted for " + minutes + " minutes.");
    }

    public static int toggleTag(ServerPlayer player) {
        Nebula nebula = membership(player);
        if (nebula == null) return fail(player, "You do not belong to a Nebula.");
        Nebula.Member member = nebula.member(player.getUUID());
        member.tagVisible = !member.tagVisible;
        data(player.getServer()).setDirty();
        return ok(player, "Nebula tag " + (member.tagVisible ? "shown." : "hidden."));
    }

    public static int cycleChat(ServerPlayer player, String mode) {
        Nebula nebula = membership(player);
        Nebula.ChatMode chat = Nebula.ChatMode.parse(mode);
        if (nebula == null || chat == null) return fail(player, "Chat modes: public, nebula, alliance, officer.");
        if (chat == Nebula.ChatMode.OFFICER && !nebula.hasPermission(player.getUUID(), Nebula.Permission.OFFICER_CHAT)) {
            return fail(player, "Officer chat requires the Officer Chat permission.");
        }
        // Alliance chat only needs at least one relation in the ALLIED state. It doesn't check
        // which Nebula will receive the messages.
        if (chat == Nebula.ChatMode.ALLIANCE && !nebula.diplomacy.containsValue(Nebula.DiplomacyState.ALLIED)) {
            return fail(player, "Alliance chat requires an allied Nebula.");
        }
        nebula.member(player.getUUID()).chatMode = chat;
        data(player.getServer()).setDirty();
        return ok(player, "Chat channel: " + Nebula.pretty(chat.name()) + ".");
    }

    /**
     * Returns true when the message was consumed by a private channel, so the caller must suppress
     * normal public chat. A PUBLIC mode or no membership returns false.
     */
    public static boolean handlePrivateChat(ServerPlayer player, Component message) {
        Nebula nebula = membership(player);
        Nebula.Member member = nebula == null ? null : nebula.member(player.getUUID());
        if (member == null || member.chatMode == Nebula.ChatMode.PUBLIC) return false;
        sendChannel(player, nebula, member.chatMode, message.getString());
        return true;
    }

    public static int sendChannel(ServerPlayer player, Nebula nebula, Nebula.ChatMode mode, String text) {
        Nebula.Member member = nebula.member(player.getUUID());
        // A mute blocks every private channel, alliance and officer included.
        if (member.mutedUntilMillis > System.currentTimeMillis()) return fail(player, "You are muted in Nebula chat.");
        Component line = Component.literal("[" + Nebula.pretty(mode.name()) + "] [" + nebula.shortTag() + "] "
                + player.getGameProfile().getName() + ": " + text).withStyle(switch (mode) {
                    case ALLIANCE -> ChatFormatting.BLUE;
                    case OFFICER -> ChatFormatting.GOLD;
                    default -> ChatFormatting.LIGHT_PURPLE;
                });
        for (ServerPlayer online : player.getServer().getPlayerList().getPlayers()) {
            Nebula other = membership(online);
            // Players in no Nebula never receive. Alliance lines reach this Nebula plus members of
            // Nebulas it is ALLIED with, officer lines reach only this Nebula's members holding
            // OFFICER_CHAT, and the default Nebula channel reaches only this Nebula. The sender is
            // included by the same rules.
            boolean receives = other != null && switch (mode) {
                case ALLIANCE -> other == nebula || nebula.diplomacy(other.id()) == Nebula.DiplomacyState.ALLIED;
                case OFFICER -> other == nebula && nebula.hasPermission(online.getUUID(), Nebula.Permission.OFFICER_CHAT);
                default -> other == nebula;
            };
            if (receives) online.sendSystemMessage(line);
        }
        return 1;
    }

    public static Component decoratePublicChat(ServerPlayer player, Component message) {
        Nebula nebula = membership(player);
        Nebula.Member member = nebula == null ? null : nebula.member(player.getUUID());
        if (member == null || !member.tagVisible) return message;
        return Component.literal("[" + nebula.shortTag() + "] ").withStyle(ChatFormatting.LIGHT_PURPLE).append(message);
    }

    public static int announce(ServerPlayer actor, String message) {
        Nebula nebula = permitted(actor, Nebula.Permission.ANNOUNCE);
        if (nebula == null) return 0;
        // The word "clear", in any case, erases the announcement. A blank announcement is still
        // logged but not broadcast, and onLogin only shows non-blank ones.
        nebula.announcement = message.equalsIgnoreCase("clear") ? "" : message.trim();
        nebula.log(System.currentTimeMillis(), actor.getUUID(), "announcement", nebula.announcement);
        data(actor.getServer()).setDirty();
        if (!nebula.announcement.isBlank()) broadcast(nebula, actor.getServer(), Component.literal("[" + nebula.shortTag()
                + " Announcement] " + nebula.announcement).withStyle(ChatFormatting.GOLD));
        return 1;
    }

    // ---- settings and Stories

    public static int setIdentity(ServerPlayer actor, String field, String value) {
        Nebula nebula = permitted(actor, Nebula.Permission.EDIT_IDENTITY);
        if (nebula == null) return 0;
        String text = value.trim();
        // The first switch only validates, and any unknown field is rejected here. That is why the
        // second switch can treat its default as the alignment field.
        String problem = switch (field.toLowerCase(Locale.ROOT)) {
            case "name" -> identityProblem(actor.getServer(), nebula, text, null);
            case "tag" -> identityProblem(actor.getServer(), nebula, null, text);
            case "description" -> text.length() > 160 ? "Descriptions are at most 160 characters." : null;
            // Only checks that the text parses as a resource location; the emblem is not checked
            // against a registered item.
            case "emblem" -> ResourceLocation.tryParse(text) == null ? "The emblem must be an item id." : null;
            case "primary", "secondary" -> color(text) ? null : "Colors must be #RRGGBB hex codes.";
            case "alignment" -> null;
            default -> "Fields: name, tag, description, emblem, primary, secondary, alignment.";
        };
        if (problem != null) return fail(actor, problem);
        switch (field.toLowerCase(Locale.ROOT)) {
            case "name" -> nebula.name = text;
            case "tag" -> nebula.shortTag = text;
            case "description" -> nebula.description = text;
            case "emblem" -> nebula.emblem = text;
            case "primary" -> nebula.primaryColor = text;
            case "secondary" -> nebula.secondaryColor = text;
            default -> nebula.alignment = Nebula.Alignment.parse(text);
        }
        nebula.log(System.currentTimeMillis(), actor.getUUID(), "identity_" + field.toLowerCase(Locale.ROOT), text);
        data(actor.getServer()).setDirty();
        return ok(actor, "Updated the Nebula " + field + ".");
    }

    public static int setRecruitment(ServerPlayer actor, String mode) {
        Nebula nebula = permitted(actor, Nebula.Permission.EDIT_IDENTITY);
        if (nebula == null) return 0;
        if (nebula.level() < 2) return fail(actor, "Recruitment tools unlock at Level 2.");
        nebula.recruitmentMode = Nebula.RecruitmentMode.parse(mode);
        nebula.log(System.currentTimeMillis(), actor.getUUID(), "recruitment", nebula.recruitmentMode.name());
        data(actor.getServer()).setDirty();
        return ok(actor, "Recruitment: " + nebula.recruitmentMode.display() + ".");
    }

    public static int setCosmeticLocation(ServerPlayer actor, String location) {
        Nebula nebula = permitted(actor, Nebula.Permission.EDIT_IDENTITY);
        if (nebula == null) return 0;
        if (nebula.level() < 5) return fail(actor, "Cosmetic particles unlock at Level 5.");
        if (!List.of("head", "core", "feet").contains(location)) return fail(actor, "Locations: head, core, feet.");
        nebula.cosmeticLocation = location;
        data(actor.getServer()).setDirty();
        return ok(actor, "Cosmetic location: " + location + ".");
    }

    public static int equipStory(ServerPlayer actor, String id) {
        Nebula nebula = permitted(actor, Nebula.Permission.MANAGE_STORIES);
        if (nebula == null) return 0;
        NebulaStories.Template story = NebulaStories.byId(id);
        if (story == null || !nebula.unlockedStories.contains(story.id())) return fail(actor, "That Nebula Story is not unlocked.");
        // Toggles the story: if the story was equipped, remove succeeds and the story is
        // unequipped. Otherwise it is added, subject to the three-story limit. The equipped flag
        // is then read back to tell which of the two happened.
        if (!nebula.equippedStories.remove(story.id())) {
            if (nebula.equippedStories.size() >= 3) return fail(actor, "At most three Nebula Stories can be equipped.");
            nebula.equippedStories.add(story.id());
        }
        boolean equipped = nebula.equippedStories.contains(story.id());
        nebula.log(System.currentTimeMillis(), actor.getUUID(), equipped ? "story_equipped" : "story_unequipped", story.name());
        data(actor.getServer()).setDirty();
        return ok(actor, story.name() + (equipped ? " equipped." : " unequipped."));
    }

    public static int pickSharedSkill(ServerPlayer actor, String skillId) {
        Nebula nebula = membership(actor);
        if (nebula == null || !actor.getUUID().equals(nebula.leader()) && !actor.getUUID().equals(nebula.founder())) {
            return fail(actor, "Only the Founder or Leader chooses the shared Extra Skill.");
        }
        if (nebula.level() < 4) return fail(actor, "The shared Extra Skill unlocks at Level 4.");
        // Once chosen, the skill can't be replaced, because any non-blank value blocks a new
        // choice.
        if (!nebula.sharedExtraSkill().isBlank()) return fail(actor, "The shared Extra Skill is permanently locked.");
        Optional<ResourceLocation> id = SponsorAbilityGrantHelper.resolve(skillId);
        if (id.isEmpty() || !(SkillAPI.getSkillRegistry().get(id.get()) instanceof Skill skill)
                || skill.getType() != Skill.SkillType.EXTRA) {
            return fail(actor, "Choose a registered Extra Skill.");
        }
        nebula.sharedExtraSkill = id.get().toString();
        nebula.log(System.currentTimeMillis(), actor.getUUID(), "shared_skill", nebula.sharedExtraSkill);
        data(actor.getServer()).setDirty();
        // Only online members receive the skill now. Offline members get it through onLogin, and
        // later recruits through join, both via grantSharedSkill.
        for (UUID member : nebula.members.keySet()) {
            ServerPlayer online = actor.getServer().getPlayerList().getPlayer(member);
            if (online != null) grantSharedSkill(online, nebula);
        }
        return ok(actor, "Shared Extra Skill chosen: " + nebula.sharedExtraSkill + ".");
    }

    private static void grantSharedSkill(ServerPlayer player, Nebula nebula) {
        ResourceLocation id = ResourceLocation.tryParse(nebula.sharedExtraSkill());
        CompoundTag root = root(player);
        // A player who already has a GrantedSkill entry is skipped, so each player holds at most
        // one granted skill and repeated logins don't grant it again. The entry is written only
        // when the grant reports success, so a failed grant is retried on the next login.
        if (id == null || nebula.sharedExtraSkill().isBlank() || !root.getString("GrantedSkill").isEmpty()) return;
        if (SponsorAbilityGrantHelper.grantPermanent(player, id)) {
            root.putString("GrantedSkill", id.toString());
            saveRoot(player, root);
        }
    }

    private static void revokeSharedSkill(ServerPlayer player) {
        CompoundTag root = root(player);
        ResourceLocation id = ResourceLocation.tryParse(root.getString("GrantedSkill"));
        // Only the skill recorded in GrantedSkill is forgotten, then the record is dropped, so a
        // later join can grant the shared skill again.
        if (root.getString("GrantedSkill").isEmpty() || id == null) return;
        SkillAPI.getSkillsFrom(player).forgetSkill(id, Component.literal("Left the Nebula"));
        root.remove("GrantedSkill");
        saveRoot(player, root);
    }

    // ---- treasury

    public static int depositHeldItem(ServerPlayer player) {
        Nebula nebula = membership(player);
        ItemStack held = player.getMainHandItem();
        // The deposit is the whole main-hand stack, which is then emptied from the hand after its
        // NBT is stored.
        if (nebula == null || held.isEmpty()) return fail(player, "Hold the item stack to deposit.");
        String category = category(held);
        if (nebula.lockedTreasuryCategories.contains(category)) return fail(player, "The " + category + " category is locked.");
        // Only deposited item stacks count against the 54-slot limit; fragments are kept in a
        // separate list with no limit here.
        if (nebula.treasuryItems.size() >= TREASURY_SLOTS) return fail(player, "The treasury is full.");
        CompoundTag entry = new CompoundTag();
        entry.put("Stack", held.save(player.registryAccess()));
        entry.putString("Category", category);
        entry.putUUID("Depositor", player.getUUID());
        nebula.treasuryItems.add(entry);
        // The label is built before the hand is emptied, so the log and reply show the deposited
        // name and count.
        String label = held.getHoverName().getString() + " x" + held.getCount();
        player.setItemInHand(InteractionHand.MAIN_HAND, ItemStack.EMPTY);
        nebula.log(System.currentTimeMillis(), player.getUUID(), "item_deposited", label);
        recordTaskEvent(player.getServer(), nebula, NebulaTasks.Event.ITEMS_DONATED, 1.0D);
        data(player.getServer()).setDirty();
        return ok(player, "Deposited " + label + ".");
    }

    public static int withdrawItem(ServerPlayer player, int index) {
        Nebula nebula = permitted(player, Nebula.Permission.WITHDRAW_TREASURY);
        if (nebula == null) return 0;
        if (index < 0 || index >= nebula.treasuryItems.size()) return fail(player, "No stored stack at that index.");
        CompoundTag entry = nebula.treasuryItems.getCompound(index);
        // The category saved at deposit time decides the lock, and only the founder may take items
        // from a locked category.
        if (nebula.lockedTreasuryCategories.contains(entry.getString("Category")) && !player.getUUID().equals(nebula.founder())) {
            return fail(player, "Only the Founder may withdraw from a locked category.");
        }
        // Entries are addressed by list index, and removing one shifts every later index down by
        // one.
        ItemStack stack = ItemStack.parseOptional(player.registryAccess(), entry.getCompound("Stack"));
        nebula.treasuryItems.remove(index);
        String label = stack.getHoverName().getString() + " x" + stack.getCount();
        give(player, stack);
        nebula.log(System.currentTimeMillis(), player.getUUID(), "item_withdrawn", label);
        data(player.getServer()).setDirty();
        return ok(player, "Withdrew " + label + ".");
    }

    public static int depositHeldFragment(ServerPlayer player) {
        Nebula nebula = membership(player);
        ItemStack held = player.getMainHandItem();
        Optional<PlayerStoryData.FragmentRecord> fragment = nebula == null ? Optional.empty() : StoryFragmentItem.read(held);
        if (fragment.isEmpty()) return fail(player, "Hold a Story Fragment to deposit.");
        // The "story" lock is the same flag that category() assigns to fragments deposited as
        // plain items.
        if (nebula.lockedTreasuryCategories.contains("story")) return fail(player, "The story category is locked.");
        CompoundTag entry = new CompoundTag();
        entry.putString("Story", fragment.get().story().toString());
        entry.putString("Grade", fragment.get().grade().name());
        entry.putUUID("Owner", fragment.get().originalOwner());
        nebula.treasuryFragments.add(entry);
        // One fragment is deposited per call, even from a larger held stack.
        held.shrink(1);
        // Story Authority gained is 10 × (grade power + 1); a grade with power 3 adds 40.
        // withdrawFragment subtracts the same formula using the stored grade.
        long authority = 10L * (fragment.get().grade().power() + 1);
        nebula.storyAuthority = safeAdd(nebula.storyAuthority, authority);
        nebula.log(System.currentTimeMillis(), player.getUUID(), "fragment_deposited", fragment.get().story().toString());
        recordTaskEvent(player.getServer(), nebula, NebulaTasks.Event.FRAGMENTS, 1.0D);
        data(player.getServer()).setDirty();
        return ok(player, "Deposited a Story Fragment (+" + authority + " Story Authority).");
    }

    public static int withdrawFragment(ServerPlayer player, int index) {
        Nebula nebula = permitted(player, Nebula.Permission.WITHDRAW_TREASURY);
        if (nebula == null) return 0;
        if (index < 0 || index >= nebula.treasuryFragments.size()) return fail(player, "No stored fragment at that index.");
        if (nebula.lockedTreasuryCategories.contains("story") && !player.getUUID().equals(nebula.founder())) {
            return fail(player, "Only the Founder may withdraw from a locked category.");
        }
        CompoundTag entry = nebula.treasuryFragments.getCompound(index);
        ResourceLocation story = ResourceLocation.tryParse(entry.getString("Story"));
        if (story == null) return fail(player, "That fragment record is damaged.");
        // Records without an Owner give the recreated fragment to the withdrawing player as its
        // owner. An unreadable grade falls back to HISTORICAL for both the item and the Authority
        // refund.
        UUID owner = entry.hasUUID("Owner") ? entry.getUUID("Owner") : player.getUUID();
        StoryGrade grade = StoryGrade.parse(entry.getString("Grade")).orElse(StoryGrade.HISTORICAL);
        nebula.treasuryFragments.remove(index);
        nebula.storyAuthority = safeAdd(nebula.storyAuthority, -10L * (grade.power() + 1));
        give(player, StoryFragmentItem.create(story, StoryRegistry.get(story).map(StoryDefinition::name).orElse(story.toString()),
                owner, "", grade, List.of()));
        nebula.log(System.currentTimeMillis(), player.getUUID(), "fragment_withdrawn", story.toString());
        data(player.getServer()).setDirty();
        return ok(player, "Withdrew a Story Fragment.");
    }

    public static int contributeCoins(ServerPlayer player, long amount) {
        Nebula nebula = membership(player);
        if (nebula == null) return fail(player, "You do not belong to a Nebula.");
        // A positive amount is required, and CoinManager.take must succeed before anything is
        // credited, so a failed payment changes nothing.
        if (amount <= 0L || !CoinManager.take(player, amount)) return fail(player, "You do not have " + amount + " Coins.");
        donate(player, nebula, amount);
        return ok(player, "Contributed " + format(amount) + " Coins. Treasury: " + format(nebula.coins) + ".");
    }

    private static void donate(ServerPlayer player, Nebula nebula, long amount) {
        // Adds to the treasury and the member's donation total with clamping. Also counts toward
        // the COINS_DONATED task and the DONATIONS trigger, whose argument is clamped to int.
        nebula.coins = safeAdd(nebula.coins, amount);
        Nebula.Member member = nebula.member(player.getUUID());
        member.coinsDonated = safeAdd(member.coinsDonated, amount);
        nebula.log(System.currentTimeMillis(), player.getUUID(), "coins_contributed", format(amount));
        recordTaskEvent(player.getServer(), nebula, NebulaTasks.Event.COINS_DONATED, amount);
        recordStoryTrigger(player.getServer(), nebula, NebulaStories.Trigger.DONATIONS, (int) Math.min(Integer.MAX_VALUE, amount));
        data(player.getServer()).setDirty();
    }

    public static int withdrawCoins(ServerPlayer player, long amount) {
        Nebula nebula = permitted(player, Nebula.Permission.WITHDRAW_TREASURY);
        if (nebula == null) return 0;
        boolean founder = player.getUUID().equals(nebula.founder());
        // The daily withdrawal counter resets on the first withdrawal of a new UTC day, before any
        // check reads it.
        long day = System.currentTimeMillis() / 86_400_000L;
        if (nebula.withdrawalDay != day) {
            nebula.withdrawalDay = day;
            nebula.withdrawnToday = 0L;
        }
        NebulaWar war = NebulaWarManager.activeForNebulaOrAlly(player.getServer(), nebula);
        if (amount <= 0L || amount > nebula.coins) return fail(player, "The treasury holds " + format(nebula.coins) + " Coins.");
        // The founder is exempt from both the protected reserve and the daily limit. With 1,000
        // Coins, a reserve of 800 and a request for 300, the 700 left would break the reserve and
        // the withdrawal fails.
        if (!founder && nebula.coins - amount < nebula.treasuryCoinReserve) return fail(player, "That would break the protected reserve.");
        // A daily limit of 0 means no limit.
        if (!founder && nebula.treasuryDailyWithdrawalLimit > 0L
                && nebula.withdrawnToday + amount > nebula.treasuryDailyWithdrawalLimit) {
            return fail(player, "That exceeds today's withdrawal limit.");
        }
        // The freeze during war preparation applies to everyone, the founder included.
        if (war != null && war.state() == NebulaWar.State.PREPARING) return fail(player, "Withdrawals are frozen during war preparation.");
        nebula.coins -= amount;
        nebula.withdrawnToday += amount;
        CoinManager.add(player, amount);
        nebula.log(System.currentTimeMillis(), player.getUUID(), "coins_withdrawn", format(amount));
        data(player.getServer()).setDirty();
        return ok(player, "Withdrew " + format(amount) + " Coins.");
    }

    /** Moves EP, MP or Probability from the player into the treasury (deposit) or back out (withdraw). */
    public static int transferCurrency(ServerPlayer player, String kind, double amount, boolean deposit) {
        Nebula nebula = deposit ? membership(player) : permitted(player, Nebula.Permission.WITHDRAW_TREASURY);
        // permitted already reports its own refusal, so only the deposit branch needs a message
        // here.
        if (nebula == null) return deposit ? fail(player, "You do not belong to a Nebula.") : 0;
        if (amount <= 0.0D) return fail(player, "The amount must be positive.");
        String key = kind.toLowerCase(Locale.ROOT);
        // held is the amount available to move: the player's own balance when depositing, the
        // treasury's balance when withdrawing. -1 marks an unknown currency name.
        double held = switch (key) {
            case "ep" -> deposit ? EnergyHelper.getBaseMaxEP(player) : nebula.treasuryEp;
            case "mp" -> deposit ? TensuraStorages.getExistenceFrom(player).getMagicule() : nebula.treasuryMp;
            case "probability" -> deposit ? ConstellationData.probability(player) : nebula.treasuryProbability;
            default -> -1.0D;
        };
        if (held < 0.0D) return fail(player, "Currencies: ep, mp, probability.");
        if (held < amount) return fail(player, "Not enough " + key + " (" + format(held) + ").");
        // One signed amount drives both directions. Depositing 100 EP lowers the player's base
        // maximum EP by 100 and raises treasuryEp by 100, and withdrawing uses -100 so each side
        // moves the other way.
        double signed = deposit ? amount : -amount;
        switch (key) {
            case "ep" -> {
                EnergyHelper.setBaseMaxEP(player, EnergyHelper.getBaseMaxEP(player) - signed);
                nebula.treasuryEp += signed;
            }
            case "mp" -> {
                IExistence existence = TensuraStorages.getExistenceFrom(player);
                existence.setMagicule(existence.getMagicule() - signed);
                nebula.treasuryMp += signed;
            }
            default -> {
                ConstellationData.addProbability(player, -signed);
                nebula.treasuryProbability += signed;
            }
        }
        nebula.log(System.currentTimeMillis(), player.getUUID(), deposit ? "currency_deposited" : "currency_withdrawn",
                format(amount) + " " + key);
        data(player.getServer()).setDirty();
        return ok(player, (deposit ? "Deposited " : "Withdrew ") + format(amount) + " " + key.toUpperCase(Locale.ROOT) + ".");
    }

    public static int setTreasuryCategoryLock(ServerPlayer player, String category, boolean locked) {
        Nebula nebula = membership(player);
        if (nebula == null || !player.getUUID().equals(nebula.founder())) return fail(player, "Only the Founder locks categories.");
        // These six names are exactly the values category() can return.
        if (!List.of("building", "combat", "food", "story", "utility", "other").contains(category)) {
            return fail(player, "Categories: building, combat, food, story, utility, other.");
        }
        if (locked) nebula.lockedTreasuryCategories.add(category);
        else nebula.lockedTreasuryCategories.remove(category);
        nebula.log(System.currentTimeMillis(), player.getUUID(), locked ? "category_locked" : "category_unlocked", category);
        data(player.getServer()).setDirty();
        return ok(player, Nebula.pretty(category) + (locked ? " locked." : " unlocked."));
    }

    public static int treasurySetting(ServerPlayer player, String setting, long amount) {
        Nebula nebula = membership(player);
        boolean reserve = setting.equalsIgnoreCase("coin_reserve");
        // Setting the coin reserve is reserved for the founder. The daily limit needs
        // MANAGE_TREASURY. Negative amounts are stored as 0.
        if (nebula == null || (reserve ? !player.getUUID().equals(nebula.founder())
                : !nebula.hasPermission(player.getUUID(), Nebula.Permission.MANAGE_TREASURY))) {
            return fail(player, reserve ? "Only the Founder protects a reserve." : "You can't manage the treasury.");
        }
        if (reserve) nebula.treasuryCoinReserve = Math.max(0L, amount);
        else if (setting.equalsIgnoreCase("daily_limit")) nebula.treasuryDailyWithdrawalLimit = Math.max(0L, amount);
        else return fail(player, "Settings: daily_limit, coin_reserve.");
        nebula.log(System.currentTimeMillis(), player.getUUID(), "treasury_" + setting.toLowerCase(Locale.ROOT), format(amount));
        data(player.getServer()).setDirty();
        return ok(player, "Treasury " + setting + " set to " + format(amount) + ".");
    }

    /** Automatic contributions: a share of personal scenario Coins, or a weekly Coin amount. */
    public static int setAutoContribution(ServerPlayer player, String kind, long amount) {
        Nebula nebula = membership(player);
        if (nebula == null) return fail(player, "You do not belong to a Nebula.");
        Nebula.Member member = nebula.member(player.getUUID());
        // Any kind other than "scenario" sets the weekly amount. The scenario share is clamped to
        // 0-100 percent, and onScenarioCompleted applies it.
        if (kind.equalsIgnoreCase("scenario")) member.scenarioRewardPercent = (int) Math.max(0L, Math.min(100L, amount));
        else member.weeklyContribution = Math.max(0L, amount);
        data(player.getServer()).setDirty();
        return ok(player, kind.equalsIgnoreCase("scenario") ? "Auto-contributing " + member.scenarioRewardPercent
                + "% of scenario Coins." : "Auto-contributing " + format(member.weeklyContribution) + " Coins weekly.");
    }

    private static String category(ItemStack stack) {
        // Order matters: swords are tiered items, so the SwordItem test must come first to put
        // them under combat rather than utility.
        if (stack.getItem() instanceof StoryFragmentItem) return "story";
        if (stack.getItem() instanceof SwordItem) return "combat";
        if (stack.getItem() instanceof TieredItem) return "utility";
        if (stack.getItem() instanceof BlockItem) return "building";
        return stack.getItem().getUseAnimation(stack) == UseAnim.EAT ? "food" : "other";
    }

    private static void give(ServerPlayer player, ItemStack stack) {
        // Items that don't fit in the inventory are dropped at the player.
        if (!player.getInventory().add(stack)) player.drop(stack, false);
    }

    // ---- headquarters

    public static Nebula.Headquarters createHeadquarters(MinecraftServer server, Nebula nebula, Nebula.Dimension dimension) {
        // Picks the lowest plot index that no Nebula uses in this dimension. Plots lie along the x
        // axis at PLOT_SPACING apart with z fixed at 0, so plot 2 is centered at x = 2 ×
        // PLOT_SPACING.
        int plot = 0;
        while (plotTaken(server, dimension, plot)) plot++;
        int x = plot * NebulaProtectionManager.PLOT_SPACING;
        ServerLevel level = server.getLevel(dimension.key());
        // The surface height at the plot center decides y, kept above the world's minimum build
        // height. If the dimension isn't loaded, y defaults to 64 and no blocks are placed.
        int y = level == null ? 64 : Math.max(level.getMinBuildHeight() + 1,
                level.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, x, 0));
        Nebula.Headquarters hq = new Nebula.Headquarters(dimension, plot, x, y, 0);
        if (level != null) {
            // A 7×7 stone floor is placed under the center, but only where the space is empty, so
            // existing terrain is kept. The beacon and the exit block above it mark the center.
            for (int dx = -3; dx <= 3; dx++) for (int dz = -3; dz <= 3; dz++) {
                BlockPos floor = new BlockPos(x + dx, y - 1, dz);
                if (level.isEmptyBlock(floor)) level.setBlock(floor, Blocks.STONE.defaultBlockState(), Block.UPDATE_ALL);
            }
            level.setBlock(new BlockPos(x, y, 0), Blocks.BEACON.defaultBlockState(), Block.UPDATE_ALL);
            level.setBlock(new BlockPos(x, y + 1, 0), ModBlocks.NEBULA_EXIT.get().defaultBlockState(), Block.UPDATE_ALL);
        }
        nebula.headquarters.put(dimension, hq);
        // The HQ_UPGRADES trigger receives the number of headquarters now held.
        recordStoryTrigger(server, nebula, NebulaStories.Trigger.HQ_UPGRADES, nebula.headquarters.size());
        data(server).setDirty();
        return hq;
    }

    private static boolean plotTaken(MinecraftServer server, Nebula.Dimension dimension, int plot) {
        return all(server).stream().anyMatch(nebula -> nebula.headquarters(dimension) != null
                && nebula.headquarters(dimension).plot() == plot);
    }

    /** Releases a headquarters: its center blocks are removed and the plot becomes free. */
    public static void removeHeadquarters(MinecraftServer server, Nebula nebula, Nebula.Dimension dimension) {
        // Only the beacon and exit blocks are cleared; the stone floor stays. Removing the map
        // entry frees the plot index for plotTaken.
        Nebula.Headquarters hq = nebula.headquarters.remove(dimension);
        ServerLevel level = hq == null ? null : server.getLevel(dimension.key());
        if (level != null) {
            level.setBlock(new BlockPos(hq.x(), hq.y() + 1, hq.z()), Blocks.AIR.defaultBlockState(), Block.UPDATE_ALL);
            level.setBlock(new BlockPos(hq.x(), hq.y(), hq.z()), Blocks.AIR.defaultBlockState(), Block.UPDATE_ALL);
        }
        data(server).setDirty();
    }

    public static int home(ServerPlayer player, String dimensionId) {
        Nebula nebula = membership(player);
        if (nebula == null) return fail(player, "You do not belong to a Nebula.");
        Nebula.Dimension dimension = Nebula.Dimension.parse(dimensionId);
        // Without a dimension, the first headquarters in the map is used.
        Nebula.Headquarters hq = dimension == null ? nebula.headquarters.values().stream().findFirst().orElse(null)
                : nebula.headquarters(dimension);
        ServerLevel level = hq == null ? null : player.getServer().getLevel(hq.dimension().key());
        if (level == null) return fail(player, "Your Nebula has no headquarters there.");
        // The return point is saved only when arriving from outside the Nebula dimensions. Moving
        // between headquarters therefore keeps the original place to exit to.
        if (!isNebulaDimension(player.level())) rememberHeadquartersReturn(player);
        // Arrival is 2.5 blocks along x from the beacon, which puts the player on the stone floor
        // rather than on the center blocks.
        player.teleportTo(level, hq.x() + 2.5D, hq.y(), hq.z() + 0.5D, player.getYRot(), player.getXRot());
        recordTaskEvent(player.getServer(), nebula, NebulaTasks.Event.TRAVEL, 1.0D);
        return ok(player, "Welcome to " + nebula.name() + "'s " + hq.dimension().display() + " headquarters.");
    }

    public static int exitHeadquarters(ServerPlayer player) {
        if (!isNebulaDimension(player.level())) return fail(player, "You are not inside a Nebula dimension.");
        CompoundTag back = root(player).getCompound("Return");
        ResourceLocation id = ResourceLocation.tryParse(back.getString("Dimension"));
        // If no return point was saved, the dimension isn't loaded, or the saved point is itself a
        // Nebula dimension, the player is sent to the overworld spawn.
        ServerLevel level = id == null || back.isEmpty() ? null
                : player.getServer().getLevel(ResourceKey.create(Registries.DIMENSION, id));
        if (level == null || isNebulaDimension(level)) {
            level = player.getServer().overworld();
            BlockPos spawn = level.getSharedSpawnPos();
            player.teleportTo(level, spawn.getX() + 0.5D, spawn.getY(), spawn.getZ() + 0.5D, player.getYRot(), player.getXRot());
        } else {
            player.teleportTo(level, back.getDouble("X"), back.getDouble("Y"), back.getDouble("Z"),
                    back.getFloat("YRot"), back.getFloat("XRot"));
        }
        clearHeadquartersReturn(player);
        return ok(player, "Returned from the Nebula headquarters.");
    }

    public static void rememberHeadquartersReturn(ServerPlayer player) {
        CompoundTag back = new CompoundTag();
        back.putString("Dimension", player.level().dimension().location().toString());
        back.putDouble("X", player.getX());
        back.putDouble("Y", player.getY());
        back.putDouble("Z", player.getZ());
        back.putFloat("YRot", player.getYRot());
        back.putFloat("XRot", player.getXRot());
        CompoundTag root = root(player);
        root.put("Return", back);
        saveRoot(player, root);
    }

    public static void clearHeadquartersReturn(ServerPlayer player) {
        CompoundTag root = root(player);
        root.remove("Return");
        saveRoot(player, root);
    }

    public static int addSecondHeadquarters(ServerPlayer player, String dimensionId) {
        Nebula nebula = permitted(player, Nebula.Permission.MANAGE_HEADQUARTERS);
        if (nebula == null) return 0;
        Nebula.Dimension dimension = Nebula.Dimension.parse(dimensionId);
        // A second base needs level 4, and a Nebula holds at most two headquarters, in different
        // dimensions.
        if (nebula.level() < 4 || nebula.headquarters.size() >= 2) return fail(player, "A second base unlocks at Level 4 (two at most).");
        if (dimension == null || nebula.headquarters(dimension) != null) return fail(player, "Choose another Nebula dimension.");
        createHeadquarters(player.getServer(), nebula, dimension);
        nebula.log(System.currentTimeMillis(), player.getUUID(), "second_headquarters", dimension.display());
        return ok(player, "Established a base in " + dimension.display() + ".");
    }

    public static int relocateHeadquarters(ServerPlayer player, String from, String to) {
        Nebula nebula = permitted(player, Nebula.Permission.MANAGE_HEADQUARTERS);
        if (nebula == null) return 0;
        if (!NebulaConfig.allowRelocation()) return fail(player, "Relocation is disabled by the server.");
        if (NebulaWarManager.activeForNebulaOrAlly(player.getServer(), nebula) != null) return fail(player, "Bases can't move during a war.");
        return relocate(player.getServer(), nebula, Nebula.Dimension.parse(from), Nebula.Dimension.parse(to), player) > 0
                ? ok(player, "Headquarters relocated.") : 0;
    }

    public static int relocate(MinecraftServer server, Nebula nebula, Nebula.Dimension from, Nebula.Dimension to, ServerPlayer actor) {
        // The source must have a base and the destination must not. A null actor makes fail send
        // nothing, so automated callers just get 0.
        if (from == null || to == null || nebula.headquarters(from) == null || nebula.headquarters(to) != null) {
            return fail(actor, "Relocate an existing base into a dimension without one.");
        }
        // A snapshot is taken before any change. The old base is removed before the new one is
        // created, so the old plot is free again, while the new base takes the lowest free plot in
        // the target dimension.
        data(server).snapshot("relocate " + nebula.name());
        removeHeadquarters(server, nebula, from);
        createHeadquarters(server, nebula, to);
        nebula.log(System.currentTimeMillis(), actor == null ? null : actor.getUUID(), "relocated",
                from.display() + " -> " + to.display());
        return 1;
    }

    public static int setGuestAccess(ServerPlayer actor, UUID guest, String name, boolean allowed) {
        Nebula nebula = permitted(actor, Nebula.Permission.MANAGE_HEADQUARTERS);
        if (nebula == null) return 0;
        if (guest == null) return fail(actor, "Unknown player: " + name);
        if (allowed) nebula.headquartersGuests.add(guest);
        else nebula.headquartersGuests.remove(guest);
        nebula.log(System.currentTimeMillis(), actor.getUUID(), allowed ? "guest_added" : "guest_removed", name);
        data(actor.getServer()).setDirty();
        return ok(actor, name + (allowed ? " may visit the headquarters." : " may no longer visit."));
    }

    // ---- Authorities

    public static int useAuthority(ServerPlayer player, String name) {
        Nebula nebula = permitted(player, Nebula.Permission.USE_AUTHORITY);
        if (nebula == null) return 0;
        String authority = name.toLowerCase(Locale.ROOT);
        long now = System.currentTimeMillis();
        // Checks run in order: name, level 3, cooldown, cost. The cooldown is reported in whole
        // minutes rounded up, so 30 seconds left shows "1 minute(s)".
        if (!AUTHORITIES.contains(authority)) return fail(player, "Authorities: " + String.join(", ", AUTHORITIES) + ".");
        if (nebula.level() < 3) return fail(player, "Collective Authorities unlock at Level 3.");
        if (nebula.authorityReadyAt > now) {
            return fail(player, "Authorities recover in " + ((nebula.authorityReadyAt - now) / 60_000L + 1) + " minute(s).");
        }
        if (nebula.storyAuthority < AUTHORITY_COST) return fail(player, "Authorities cost " + AUTHORITY_COST + " Story Authority.");
        // The cost and the one-hour cooldown are charged before the effect runs, and the invoker
        // is always among the online members collected below.
        nebula.storyAuthority -= AUTHORITY_COST;
        nebula.authorityReadyAt = now + AUTHORITY_COOLDOWN_MILLIS;
        List<ServerPlayer> members = new ArrayList<>();
        for (UUID id : nebula.members.keySet()) {
            ServerPlayer online = player.getServer().getPlayerList().getPlayer(id);
            if (online != null) members.add(online);
        }
        switch (authority) {
            // assemble stores a 60-second teleport request to the invoker's current position for
            // every other online member. call only sends the coordinates and creates nothing to
            // accept.
            case "assemble", "call" -> {
                for (ServerPlayer member : members) {
                    if (member == player) continue;
                    if (authority.equals("assemble")) ASSEMBLES.put(member.getUUID(), new Assemble(player.level().dimension(),
                            player.position(), now + 60_000L));
                    member.sendSystemMessage(Component.literal(player.getGameProfile().getName()
                            + (authority.equals("assemble") ? " calls an Assemble. Accept within 60 s with /nebula assemble accept."
                            : " calls the Nebula to " + player.blockPosition().toShortString() + " in "
                            + player.level().dimension().location() + ".")).withStyle(ChatFormatting.LIGHT_PURPLE));
                }
            }
            case "emergency_treasury" -> {
                // The pool is a tenth of the treasury, at most 10,000, split evenly by integer
                // division. With 50,000 Coins and 3 members online, 5,000 leaves the treasury and
                // each member gets 1,666, so the remaining 2 Coins aren't paid out.
                long pool = Math.min(10_000L, nebula.coins / 10L);
                nebula.coins -= pool;
                members.forEach(member -> CoinManager.add(member, pool / members.size()));
            }
            // shared_resolve, story_resonance and last_stand become buffs. last_stand lasts 30
            // seconds and the others 60 seconds. putIfAbsent leaves any buff a member already has
            // in place.
            default -> members.forEach(member -> BUFFS.putIfAbsent(member.getUUID(),
                    new Buff(authority, now + (authority.equals("last_stand") ? 30_000L : 60_000L))));
        }
        nebula.log(now, player.getUUID(), "authority", authority);
        recordTaskEvent(player.getServer(), nebula, NebulaTasks.Event.AUTHORITY, 1.0D);
        data(player.getServer()).setDirty();
        broadcast(nebula, player.getServer(), Component.literal("Authority invoked: " + Nebula.pretty(authority) + ".")
                .withStyle(ChatFormatting.GOLD));
        return 1;
    }

    public static int acceptAssemble(ServerPlayer player) {
        // The request is consumed by the first attempt, even an expired one, so it can't be
        // accepted twice.
        Assemble request = ASSEMBLES.remove(player.getUUID());
        ServerLevel level = request == null || request.expires() < System.currentTimeMillis() ? null
                : player.getServer().getLevel(request.dimension());
        if (level == null) return fail(player, "No Assemble request is waiting.");
        // As in home, the return point is saved only when stepping from a normal dimension into a
        // Nebula dimension.
        if (!isNebulaDimension(player.level()) && isNebulaDimension(level)) rememberHeadquartersReturn(player);
        player.teleportTo(level, request.pos().x, request.pos().y, request.pos().z, player.getYRot(), player.getXRot());
        return ok(player, "Assembled.");
    }

    /**
     * The buff counts only while its kind matches and it hasn't expired. Expired entries may
     * linger up to a second until tick removes them.
     */
    private static boolean buff(Entity entity, String kind) {
        Buff buff = entity == null ? null : BUFFS.get(entity.getUUID());
        return buff != null && buff.kind().equals(kind) && buff.expires() > System.currentTimeMillis();
    }

    // ---- event hooks

    public static void onLogin(ServerPlayer player) {
        // A player without a Nebula loses any skill left over from one, which covers members
        // removed while offline.
        Nebula nebula = membership(player);
        if (nebula == null) {
            revokeSharedSkill(player);
            return;
        }
        Nebula.Member member = nebula.member(player.getUUID());
        member.lastKnownName = player.getGameProfile().getName();
        long day = System.currentTimeMillis() / 86_400_000L;
        if (member.lastLoginDay != day) {
            member.lastLoginDay = day;
            recordTaskEvent(player.getServer(), nebula, NebulaTasks.Event.MEMBER_LOGIN, 1.0D);
        }
        // The weekly payment is due once per seven-day bucket of epoch days and only when the
        // wallet can pay it. If take fails, the week stays unpaid and is tried again at the next
        // login.
        if (member.weeklyContribution > 0L && member.lastWeeklyContribution != day / 7L
                && CoinManager.take(player, member.weeklyContribution)) {
            member.lastWeeklyContribution = day / 7L;
            donate(player, nebula, member.weeklyContribution);
        }
        grantSharedSkill(player, nebula);
        data(player.getServer()).setDirty();
        if (!nebula.announcement().isBlank()) {
            player.sendSystemMessage(Component.literal("[" + nebula.shortTag() + " Announcement] " + nebula.announcement())
                    .withStyle(ChatFormatting.GOLD));
        }
    }

    public static void onRespawn(ServerPlayer player) {
        BUFFS.remove(player.getUUID());
    }

    public static void copyPlayerData(ServerPlayer original, ServerPlayer clone) {
        CompoundTag root = root(original);
        // Copies the Nebula compound to the new player object, so values such as the scenario
        // count, deserter deadline and return point survive the copy. An empty compound is not
        // copied.
        if (!root.isEmpty()) saveRoot(clone, root);
    }

    public static void tick(MinecraftServer server) {
        // Runs once every 20 server ticks, about once a second. Expired requests and buffs are
        // purged, then scenarios and wars tick on the same cadence.
        if (server.getTickCount() % 20 != 0 || !enabled()) return;
        long now = System.currentTimeMillis();
        ASSEMBLES.values().removeIf(request -> request.expires() < now);
        BUFFS.values().removeIf(buff -> buff.expires() < now);
        NebulaScenarioManager.tick(server);
        NebulaWarManager.tick(server);
    }

    public static void tickPlayer(ServerPlayer player) {
        if (player.tickCount % 20 != 0 || !enabled() || player.getServer() == null) return;
        Nebula nebula = membership(player);
        // Players with permission level 2 or higher are never confined. Outside any plot a player
        // may stay only while their own or an allied war is ACTIVE; inside a plot they must be a
        // member or a listed guest of its Nebula.
        if (isNebulaDimension(player.level()) && !player.hasPermissions(2)) {
            NebulaProtectionManager.ProtectedPlot plot = NebulaProtectionManager.plotAt(player.level(), player.blockPosition());
            NebulaWar war = NebulaWarManager.activeForNebulaOrAlly(player.getServer(), nebula);
            boolean allowed = plot == null ? war != null && war.state() == NebulaWar.State.ACTIVE
                    : plot.nebula().member(player.getUUID()) != null || plot.nebula().headquartersGuests.contains(player.getUUID());
            if (!allowed) {
                fail(player, "The headquarters wall pushes you back.");
                Nebula.Dimension here = Nebula.Dimension.fromKey(player.level().dimension());
                // A rejected player is sent to their own Nebula's headquarters in this dimension
                // if it exists, otherwise out through exitHeadquarters. tickPlayer stops there for
                // this pass.
                if (nebula != null && nebula.headquarters(here) != null) home(player, here.id());
                else exitHeadquarters(player);
                return;
            }
            if (nebula != null && plot != null && plot.nebula() == nebula) {
                // Adds 20 per check, one for each tick since the last one, so HQ_TIME roughly
                // counts ticks spent in the player's own base.
                recordTaskEvent(player.getServer(), nebula, NebulaTasks.Event.HQ_TIME, 20.0D);
            }
        }
        if (nebula != null && nebula.level() >= 5) {
            // Invalid stored colors fall back to a fixed default. The hex digits split into red,
            // green and blue bytes scaled to 0-1, so #FF8000 becomes 1.0, about 0.5 and 0.0.
            int rgb = Integer.parseInt((color(nebula.primaryColor) ? nebula.primaryColor : "#7B2FBE").substring(1), 16);
            double y = player.getY() + switch (nebula.cosmeticLocation()) {
                case "head" -> player.getBbHeight() + 0.3D;
                case "feet" -> 0.1D;
                default -> player.getBbHeight() * 0.5D;
            };
            player.serverLevel().sendParticles(new DustParticleOptions(new Vector3f((rgb >> 16 & 255) / 255.0F,
                    (rgb >> 8 & 255) / 255.0F, (rgb & 255) / 255.0F), 1.0F), player.getX(), y, player.getZ(), 3, 0.25D, 0.1D, 0.25D, 0.0D);
        }
    }

    public static float modifyIncomingDamage(LivingEntity target, Entity attacker, float amount) {
        if (target == null || target.level().getServer() == null) return amount;
        double result = amount;
        if (target instanceof ServerPlayer player) {
            Nebula nebula = membership(player);
            // The story defense bonus is capped at 50% reduction. Multipliers stack: 10 damage
            // with a 0.1 defense bonus and Shared Resolve becomes 10 × 0.9 × 0.8 = 7.2.
            result *= 1.0D - Math.min(0.5D, NebulaStories.bonus(nebula, NebulaStories.Bonus.DEFENSE));
            if (buff(player, "shared_resolve")) result *= 0.8D;
            // Last Stand halves damage only while the player is below 30% of their maximum health.
            if (buff(player, "last_stand") && player.getHealth() < player.getMaxHealth() * 0.3F) result *= 0.5D;
        }
        // The attacker's bonuses multiply onto the already reduced value, so a damage bonus and
        // Story Resonance (×1.15) apply after the target's reductions.
        if (attacker instanceof ServerPlayer player) {
            result *= 1.0D + NebulaStories.bonus(membership(player), NebulaStories.Bonus.DAMAGE);
            if (buff(player, "story_resonance")) result *= 1.15D;
        }
        return (float) result;
    }

    public static void recordDamage(ServerPlayer player, LivingEntity target, float amount) {
        NebulaScenarioManager.recordDamage(player, target, amount);
        recordTaskEvent(player.getServer(), membership(player), NebulaTasks.Event.DAMAGE, amount);
    }

    public static void recordHealing(ServerPlayer player, float amount) {
        NebulaScenarioManager.recordHealing(player, amount);
        recordTaskEvent(player.getServer(), membership(player), NebulaTasks.Event.HEALING, amount);
    }

    public static void recordFatalSurvival(ServerPlayer player) {
        NebulaScenarioManager.recordPrevented(player, 20.0D);
        recordTaskEvent(player.getServer(), membership(player), NebulaTasks.Event.PREVENTION, 1.0D);
    }

    public static void onPlayerDeath(ServerPlayer player) {
        NebulaWarManager.onDeath(player);
    }

    public static void onEligibleKill(ServerPlayer player, LivingEntity victim, boolean boss) {
        Nebula nebula = membership(player);
        if (nebula == null) return;
        // A boss counts 10 toward member contribution, other kills count 1. Only bosses add
        // prestige, under the daily cap.
        nebula.member(player.getUUID()).contribution += boss ? 10.0D : 1.0D;
        recordTaskEvent(player.getServer(), nebula, boss ? NebulaTasks.Event.BOSS : NebulaTasks.Event.KILL, 1.0D);
        if (boss) {
            recordStoryTrigger(player.getServer(), nebula, NebulaStories.Trigger.BOSSES, 1);
            addPrestige(player.getServer(), nebula, 250L, true, "Boss kill");
        }
        data(player.getServer()).setDirty();
    }

    /** A completed personal, Sponsor or World scenario: Coins into the wallet (with the member's auto share). */
    public static void onScenarioCompleted(ServerPlayer player, String grade, boolean success) {
        if (player == null || !success) return;
        recordPersonalScenarioCompletion(player);
        Nebula nebula = membership(player);
        // Coins are the grade's reward raised by the story coin bonus. The member's auto share
        // goes to the treasury and the rest to their wallet: 1,000 Coins at 25% sends 250 through
        // donate and pays 750.
        long coins = Math.round(CoinManager.scenarioReward(grade) * (1.0D + NebulaStories.bonus(nebula, NebulaStories.Bonus.COINS)));
        Nebula.Member member = nebula == null ? null : nebula.member(player.getUUID());
        // Integer division rounds the share down, so the player keeps any fraction.
        long share = member == null ? 0L : coins * member.scenarioRewardPercent / 100L;
        if (share > 0L) donate(player, nebula, share);
        if (coins - share > 0L) CoinManager.add(player, coins - share);
        if (member != null) {
            member.scenarios++;
            recordTaskEvent(player.getServer(), nebula, NebulaTasks.Event.SCENARIO, 1.0D);
            addPrestige(player.getServer(), nebula, 100L, true, "Member scenario");
        }
        if (coins > 0L) player.sendSystemMessage(Component.literal("+" + format(coins) + " Coins"
                + (share > 0L ? " (" + format(share) + " to your Nebula)" : "") + ".").withStyle(ChatFormatting.GOLD));
    }

    public static void onStoryCompleted(ServerPlayer player, StoryDefinition story) {
        Nebula nebula = membership(player);
        if (nebula == null) return;
        nebula.member(player.getUUID()).stories++;
        recordStoryTrigger(player.getServer(), nebula, NebulaStories.Trigger.PLAYER_STORIES, 1);
        recordTaskEvent(player.getServer(), nebula, NebulaTasks.Event.STORY, 1.0D);
        // Prestige is 250 × (grade power + 1). A null story counts as 250.
        addPrestige(player.getServer(), nebula, 250L * (story == null ? 1 : story.grade().power() + 1), true, "Member Story");
    }

    public static void onRegression(ServerPlayer player) {
        clearTransient(player);
    }

    public static void onCharacterReset(ServerPlayer player) {
        clearTransient(player);
    }

    private static void clearTransient(ServerPlayer player) {
        BUFFS.remove(player.getUUID());
        ASSEMBLES.remove(player.getUUID());
        NebulaScenarioManager.removeCombatParticipation(player);
    }

    public static double epGainBonus(ServerPlayer player) {
        Nebula nebula = membership(player);
        // Level 2 and above give a flat 5% bonus, to which the story EP bonus is added. A player
        // without a Nebula gets 0.
        return nebula == null ? 0.0D : (nebula.level() >= 2 ? 0.05D : 0.0D) + NebulaStories.bonus(nebula, NebulaStories.Bonus.EP);
    }

    // ---- helpers

    private static Nebula permitted(ServerPlayer player, Nebula.Permission permission) {
        // Yields null with a message in both failure cases; when the player has no Nebula,
        // membership already returned null.
        Nebula nebula = membership(player);
        if (nebula == null) fail(player, "You do not belong to a Nebula.");
        else if (!nebula.hasPermission(player.getUUID(), permission)) {
            fail(player, "Your Nebula position lacks the " + Nebula.pretty(permission.name()) + " permission.");
            return null;
        }
        return nebula;
    }

    private static CompoundTag root(ServerPlayer player) {
        // Returns a copy, so changes stay private until saveRoot writes the whole compound back. A
        // missing compound yields an empty copy.
        return player.getPersistentData().getCompound(PLAYER_PERSISTED).getCompound(ROOT).copy();
    }

    private static void saveRoot(ServerPlayer player, CompoundTag root) {
        CompoundTag persisted = player.getPersistentData().getCompound(PLAYER_PERSISTED);
        // The outer compound is put back explicitly because getCompound yields a new, detached tag
        // when the key is missing, and without the put the first save would be lost.
        persisted.put(ROOT, root);
        player.getPersistentData().put(PLAYER_PERSISTED, persisted);
    }
}
