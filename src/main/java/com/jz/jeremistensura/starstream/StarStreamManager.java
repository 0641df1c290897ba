/*
 * Runs server-side Star Stream channels. Dokkaebi players broadcast, other players join them as
 * Incarnations under contract terms, and awakened players watch as spectators, paying Coins or
 * Probability to message, sponsor or intervene on members. All player state lives in a copied
 * sub-compound of each player's persistent data: persisted reads it and save writes it back, so
 * any change that is not saved is lost. Membership is recorded on both sides, as a UUID list on
 * the owner and a channel owner on the member, and most checks require the two to agree. The
 * server tick drives watcher tethering, descent returns, deferred revocations and breaches, and
 * item-loan recovery.
 */
package com.jz.jeremistensura.starstream;

import com.jz.jeremistensura.command.RegressorCommand;
import com.jz.jeremistensura.config.StarStreamConfig;
import com.jz.jeremistensura.constellation.ConstellationData;
import com.jz.jeremistensura.incarnation.NpcIncarnationEntity;
import com.jz.jeremistensura.nebula.CoinManager;
import com.jz.jeremistensura.race.DokkaebiRace;
import com.jz.jeremistensura.scenario.ScenarioManager;
import com.jz.jeremistensura.scenario.ScenarioShop;
import com.jz.jeremistensura.scenario.WorldScenarioManager;
import com.jz.jeremistensura.util.SponsorAbilityGrantHelper;

import io.github.manasmods.manascore.skill.api.ManasSkill;
import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.manascore.skill.api.SkillAPI;
import io.github.manasmods.manascore.skill.impl.SkillStorage;
import io.github.manasmods.tensura.ability.TensuraSkill;
import io.github.manasmods.tensura.registry.attribute.TensuraAttributes;
import io.github.manasmods.tensura.storage.TensuraStorages;
import io.github.manasmods.tensura.storage.ability.AbilitySlot;
import io.github.manasmods.tensura.storage.ability.IAbility;
import io.github.manasmods.tensura.storage.ep.IExistence;
import io.github.manasmods.tensura.util.EnergyHelper;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.GameType;
import net.minecraft.world.phys.AABB;

/**
 * Static-only holder. Every method takes the players or entities involved and reads or writes
 * their stored tags, so no state lives in the class itself.
 */
public final class StarStreamManager {
    /**
     * Name of the sub-compound inside each player's persistent data that holds every player key
     * below. The NPC keys are written straight onto the NPC's own persistent data instead.
     */
    private static final String PLAYER_PERSISTED = "PlayerPersisted";

    /**
     * Owner-side channel state: the live flag, semicolon-joined UUID lists of subscribers, player
     * members and NPC members, and the running total of Coins sponsored into the channel.
     */
    private static final String STREAMING = "JeremisStarStreamBroadcasting";
    private static final String SUBSCRIBERS = "JeremisStarStreamSubscribers";
    private static final String INCARNATIONS = "JeremisStarStreamIncarnations";
    private static final String NPC_INCARNATIONS = "JeremisStarStreamNpcIncarnations";
    private static final String SPONSORED_COINS = "JeremisStarStreamSponsoredCoins";

    /**
     * Draft contract terms edited through the builder toggles. builder reads them for formal
     * invites, and on a member they also become the terms of a contract request.
     */
    private static final String BUILDER_SHARE = "JeremisStarStreamBuilderShare";
    private static final String BUILDER_SPONSOR = "JeremisStarStreamBuilderSponsor";
    private static final String BUILDER_KILL = "JeremisStarStreamBuilderKill";
    private static final String BUILDER_BAG = "JeremisStarStreamBuilderBag";

    /**
     * Terms of the contract a member has signed, plus per-player message and chat preferences.
     * PERMANENT_BAG stays set after the contract ends.
     */
    private static final String CHANNEL_OWNER = "JeremisStarStreamChannelOwner";
    private static final String CONTRACT_FORMAL = "JeremisStarStreamFormalContract";
    private static final String CONTRACT_SHARE = "JeremisStarStreamDokkaebiShare";
    private static final String CONTRACT_SPONSOR = "JeremisStarStreamMayReceiveSponsor";
    private static final String CONTRACT_KILL = "JeremisStarStreamMayKillPlayers";
    private static final String CONTRACT_BAG = "JeremisStarStreamMayUseDokkaebiBag";
    private static final String PERMANENT_BAG = "JeremisStarStreamPermanentBag";
    private static final String INDIRECT_MESSAGES = "JeremisStarStreamIndirectMessages";
    private static final String COIN_MESSAGES = "JeremisStarStreamCoinMessages";
    private static final String CHANNEL_CHAT = "JeremisStarStreamChannelChat";

    /**
     * An invitation waiting on the target and a member's contract request waiting on the owner.
     * Each group is cleared as a whole by removePending or removeContractRequest.
     */
    private static final String PENDING_OWNER = "JeremisStarStreamPendingOwner";
    private static final String PENDING_FORMAL = "JeremisStarStreamPendingFormal";
    private static final String PENDING_SHARE = "JeremisStarStreamPendingShare";
    private static final String PENDING_SPONSOR = "JeremisStarStreamPendingSponsor";
    private static final String PENDING_KILL = "JeremisStarStreamPendingKill";
    private static final String PENDING_BAG = "JeremisStarStreamPendingBag";
    private static final String CONTRACT_REQUEST = "JeremisStarStreamContractRequest";
    private static final String REQUEST_SHARE = "JeremisStarStreamRequestShare";
    private static final String REQUEST_SPONSOR = "JeremisStarStreamRequestSponsor";
    private static final String REQUEST_KILL = "JeremisStarStreamRequestKill";
    private static final String REQUEST_BAG = "JeremisStarStreamRequestBag";
    /**
     * Owner UUID whose member list still needs this player removed, because that owner was offline
     * when the player left or breached.
     */
    private static final String BREACH_OWNER_CLEANUP = "JeremisStarStreamBreachOwnerCleanup";

    /**
     * Same contract fields as the player set, but stored on an NPC Incarnation, plus the Coins the
     * NPC has received as its share.
     */
    private static final String NPC_CHANNEL_OWNER = "JeremisStarStreamNpcChannelOwner";
    private static final String NPC_CONTRACT_FORMAL = "JeremisStarStreamNpcFormalContract";
    private static final String NPC_CONTRACT_SHARE = "JeremisStarStreamNpcDokkaebiShare";
    private static final String NPC_CONTRACT_SPONSOR = "JeremisStarStreamNpcMayReceiveSponsor";
    private static final String NPC_CONTRACT_KILL = "JeremisStarStreamNpcMayKillPlayers";
    private static final String NPC_CONTRACT_BAG = "JeremisStarStreamNpcMayUseDokkaebiBag";
    private static final String NPC_SPONSORED_COINS = "JeremisStarStreamNpcSponsoredCoins";

    /**
     * Watcher state: the watched owner; the position, rotation and game mode to restore on exit;
     * the last tether warning tick; the camera target; and the descent flag and target.
     */
    private static final String WATCHING_OWNER = "JeremisStarStreamWatchingOwner";
    private static final String WATCH_RETURN_DIMENSION = "JeremisStarStreamReturnDimension";
    private static final String WATCH_RETURN_X = "JeremisStarStreamReturnX";
    private static final String WATCH_RETURN_Y = "JeremisStarStreamReturnY";
    private static final String WATCH_RETURN_Z = "JeremisStarStreamReturnZ";
    private static final String WATCH_RETURN_YAW = "JeremisStarStreamReturnYaw";
    private static final String WATCH_RETURN_PITCH = "JeremisStarStreamReturnPitch";
    private static final String WATCH_RETURN_MODE = "JeremisStarStreamReturnGameMode";
    private static final String WATCH_WARNING_TICK = "JeremisStarStreamWarningTick";
    private static final String WATCH_CAMERA_TARGET = "JeremisStarStreamCameraTarget";
    private static final String DESCENDED = "JeremisStarStreamDescended";
    private static final String DESCENT_TARGET = "JeremisStarStreamDescentTarget";

    private static final String FATAL_BLESSING = "JeremisStarStreamFatalBlessing";
    /**
     * Stored in a skill instance's own tag, not in player data, so that onActualDeath can find
     * loaned skills.
     */
    private static final String LOANED_SKILL = "JeremisStarStreamCopiedSkill";
    /**
     * LOANS holds compounds with Lender, Until (a game tick) and Stack. PENDING_RETURNS holds
     * serialized stacks that are handed to the player on the next tick or login.
     */
    private static final String LOANS = "JeremisStarStreamItemLoans";
    private static final String PENDING_RETURNS = "JeremisStarStreamPendingItemReturns";

    private StarStreamManager() {
    }

    /**
     * Terms of one Incarnation contract. Informal contracts are built with formal false, the
     * configured informal share, sponsors and player kills allowed, and no bag. The kill and
     * sponsor rules are only enforced for formal contracts.
     */
    public record ContractTerms(boolean formal,
                                int dokkaebiSharePercent,
                                boolean mayReceiveSponsor,
                                boolean mayKillPlayers,
                                boolean mayUseDokkaebiBag) {

        /**
         * Clamps the Dokkaebi share into 0..100 whatever was stored, so 130 becomes 100 and -5
         * becomes 0.
         */
        public ContractTerms {
            dokkaebiSharePercent = Math.max(0, Math.min(100, dokkaebiSharePercent));
        }

        /**
         * The member's share is the remainder, so a Dokkaebi share of 30 leaves the Incarnation 70
         * percent.
         */
        public int incarnationSharePercent() {
            return 100 - dokkaebiSharePercent;
        }
    }

    /**
     * One leaderboard row. Watchers count both player and NPC viewers.
     */
    public record ChannelSnapshot(ServerPlayer owner,
                                  int subscribers,
                                  int watchers,
                                  long sponsoredCoins) {
    }

    /**
     * Eligibility is rechecked on every call. A streamer who loses paid service stops counting as
     * live without the stored flag being cleared. Stages are compared by enum order, so any stage
     * declared after LOW also qualifies.
     */
    public static boolean isEligibleStreamer(ServerPlayer player) {
        DokkaebiRace.Stage stage = DokkaebiRace.currentStage(player);
        return player != null
                && PaidServiceManager.isActive(player)
                && stage != null
                && stage.ordinal() >= DokkaebiRace.Stage.LOW.ordinal();
    }

    /**
     * Maximum simultaneous viewers by Dokkaebi stage, counting players and NPCs together; KING is
     * effectively unlimited. No stage or the EGG stage gives 0, which makes every startWatching
     * attempt fail its limit check.
     */
    public static int watcherLimit(ServerPlayer player) {
        DokkaebiRace.Stage stage = DokkaebiRace.currentStage(player);
        if (stage == null || stage == DokkaebiRace.Stage.EGG) {
            return 0;
        }
        return switch (stage) {
            case LOW -> 5;
            case INTERMEDIATE -> 10;
            case SEMI_ADVANCED -> 15;
            case ADVANCED -> 20;
            case GREAT -> 25;
            case KING -> Integer.MAX_VALUE;
            default -> 0;
        };
    }

    /**
     * Live means both the stored flag and current eligibility. tick relies on this to eject
     * viewers of a channel whose owner is no longer eligible.
     */
    public static boolean isStreaming(ServerPlayer owner) {
        return owner != null
                && isEligibleStreamer(owner)
                && persisted(owner).getBoolean(STREAMING);
    }

    /**
     * Acts as a toggle: an already-live channel is stopped and the call still reports success.
     * Starting fills any missing builder defaults before saving, so later builder reads find
     * stored values. It then logs activity and a feed entry in the world data.
     */
    public static int toggleStreaming(ServerPlayer owner) {
        if (!isEligibleStreamer(owner)) {
            return fail(owner, "Streaming requires a Low-grade Dokkaebi or higher after Paid Service begins.");
        }
        if (isStreaming(owner)) {
            stopStreaming(owner, true);
            return 1;
        }

        CompoundTag data = persisted(owner);
        data.putBoolean(STREAMING, true);
        initializeBuilder(data);
        save(owner, data);
        if (owner.getServer() != null) {
            StarStreamWorldData.get(owner.getServer()).addActivity(
                    owner.getUUID(), 3.0, owner.level().getGameTime());
            StarStreamWorldData.get(owner.getServer()).addFeed(
                    owner.getUUID(), "The channel went live.");
        }
        owner.displayClientMessage(Component.literal("Star Stream broadcast started.")
                .withStyle(ChatFormatting.AQUA), true);
        return 1;
    }

    /**
     * Clears the flag before ejecting viewers, and does nothing harmful on a channel that was not
     * live. Every online viewer of this owner is sent back to the position saved when they started
     * watching. The message appears only when notify is set and the broadcast was actually
     * running.
     */
    public static void stopStreaming(ServerPlayer owner, boolean notify) {
        if (owner == null) {
            return;
        }
        CompoundTag data = persisted(owner);
        boolean active = data.getBoolean(STREAMING);
        data.remove(STREAMING);
        save(owner, data);

        if (owner.getServer() != null) {
            for (ServerPlayer viewer : owner.getServer().getPlayerList().getPlayers()) {
                if (owner.getUUID().equals(watchingOwner(viewer))) {
                    stopWatching(viewer, false);
                }
            }
        }

        if (notify && active) {
            owner.displayClientMessage(Component.literal("Star Stream broadcast stopped.")
                    .withStyle(ChatFormatting.GRAY), true);
        }
    }

    /**
     * Only live, online owners appear. Rows are sorted by subscribers descending, then watchers
     * descending, then owner name ignoring case. For example, 5 subscribers outrank 3 whatever the
     * watcher counts, and equal counts fall back to alphabetical names. The returned list is
     * immutable.
     */
    public static List<ChannelSnapshot> leaderboard(MinecraftServer server) {
        if (server == null) {
            return List.of();
        }
        List<ChannelSnapshot> out = new ArrayList<>();
        for (ServerPlayer owner : server.getPlayerList().getPlayers()) {
            if (!isStreaming(owner)) {
                continue;
            }
            out.add(new ChannelSnapshot(owner,
                    subscribers(owner).size(),
                    activeWatchers(owner),
                    sponsoredCoins(owner)));
        }
        out.sort(Comparator.comparingInt(ChannelSnapshot::subscribers).reversed()
                .thenComparing(Comparator.comparingInt(ChannelSnapshot::watchers).reversed())
                .thenComparing(value -> value.owner().getGameProfile().getName(),
                        String.CASE_INSENSITIVE_ORDER));
        return List.copyOf(out);
    }

    /**
     * Each UUID list is read fresh from the owner's stored string, so the returned set is a
     * private copy. Changes must be written back with join and save.
     */
    public static Set<UUID> subscribers(ServerPlayer owner) {
        return readUuids(persisted(owner).getString(SUBSCRIBERS));
    }

    public static Set<UUID> incarnations(ServerPlayer owner) {
        return readUuids(persisted(owner).getString(INCARNATIONS));
    }

    public static Set<UUID> npcIncarnations(ServerPlayer owner) {
        return readUuids(persisted(owner).getString(NPC_INCARNATIONS));
    }

    /**
     * Negative stored totals read as 0.
     */
    public static long sponsoredCoins(ServerPlayer owner) {
        return Math.max(0L, persisted(owner).getLong(SPONSORED_COINS));
    }

    /**
     * NPC viewers are added only when the owner is on a server; a null owner gives 0.
     */
    public static int activeWatchers(ServerPlayer owner) {
        int players = activePlayerWatchers(owner);
        return owner == null || owner.getServer() == null
                ? players
                : players + NpcStarStreamManager.activeViewerCount(owner);
    }

    /**
     * Counts online players whose stored watching owner is this owner, scanning the full player
     * list on each call.
     */
    public static int activePlayerWatchers(ServerPlayer owner) {
        if (owner == null || owner.getServer() == null) {
            return 0;
        }
        int count = 0;
        for (ServerPlayer player : owner.getServer().getPlayerList().getPlayers()) {
            if (owner.getUUID().equals(watchingOwner(player))) {
                count++;
            }
        }
        return count;
    }

    public static boolean isSubscribed(ServerPlayer viewer, ServerPlayer owner) {
        return viewer != null && owner != null && subscribers(owner).contains(viewer.getUUID());
    }

    /**
     * Set.add returns false when the viewer is already present, which turns the call into an
     * unsubscribe. The updated set is stored on the owner, not on the viewer.
     */
    public static int toggleSubscription(ServerPlayer viewer, ServerPlayer owner) {
        if (viewer == null || owner == null || !isStreaming(owner)) {
            return fail(viewer, "That channel is not live.");
        }
        Set<UUID> values = subscribers(owner);
        boolean added = values.add(viewer.getUUID());
        if (!added) {
            values.remove(viewer.getUUID());
        }
        CompoundTag data = persisted(owner);
        data.putString(SUBSCRIBERS, join(values));
        save(owner, data);
        viewer.displayClientMessage(Component.literal(added
                        ? "Subscribed to this channel."
                        : "Unsubscribed from this channel.")
                .withStyle(added ? ChatFormatting.GREEN : ChatFormatting.GRAY), true);
        return 1;
    }

    /**
     * Checks run in this order: not self, viewer awakened, owner live. Any existing watch is ended
     * first, so the viewer returns to the old return point before the new one is recorded. A
     * viewer switching within the same channel then no longer counts against its limit. With 5
     * viewers on a Low channel, a sixth is refused.
     */
    public static int startWatching(ServerPlayer viewer, ServerPlayer owner) {
        if (viewer == null || owner == null || viewer == owner) {
            return fail(viewer, "You cannot watch your own channel this way.");
        }
        if (!CosmicAwakeningManager.isAwakened(viewer)) {
            return fail(viewer, "Only awakened Constellations and Demon Kings may enter Star Streams.");
        }
        if (!isStreaming(owner)) {
            return fail(viewer, "That Dokkaebi is no longer streaming.");
        }
        UUID current = watchingOwner(viewer);
        if (current != null) {
            stopWatching(viewer, false);
        }
        if (activeWatchers(owner) >= watcherLimit(owner)) {
            return fail(viewer, "That channel has reached its watcher limit.");
        }

        // Return location, rotation and game mode are saved before the switch to spectator, so
        // stopWatching can restore them. Any stale descent state is dropped.
        CompoundTag data = persisted(viewer);
        data.putUUID(WATCHING_OWNER, owner.getUUID());
        data.putString(WATCH_RETURN_DIMENSION, viewer.level().dimension().location().toString());
        data.putDouble(WATCH_RETURN_X, viewer.getX());
        data.putDouble(WATCH_RETURN_Y, viewer.getY());
        data.putDouble(WATCH_RETURN_Z, viewer.getZ());
        data.putFloat(WATCH_RETURN_YAW, viewer.getYRot());
        data.putFloat(WATCH_RETURN_PITCH, viewer.getXRot());
        data.putString(WATCH_RETURN_MODE, viewer.gameMode.getGameModeForPlayer().getName());
        data.remove(DESCENDED);
        data.remove(DESCENT_TARGET);
        save(viewer, data);

        // Resets any camera override, then places the viewer in spectator mode two blocks above
        // the owner.
        viewer.setCamera(viewer);
        viewer.setGameMode(GameType.SPECTATOR);
        viewer.teleportTo(owner.serverLevel(), owner.getX(), owner.getY() + 2.0,
                owner.getZ(), Set.of(), owner.getYRot(), owner.getXRot());
        viewer.displayClientMessage(Component.literal("Watching "
                        + owner.getGameProfile().getName() + "'s channel.")
                .withStyle(ChatFormatting.LIGHT_PURPLE), true);
        return 1;
    }

    /**
     * Returns 0 silently when the player is not watching, unless notify asks for an error message.
     * The game mode is restored from its stored name, falling back to SURVIVAL when the name is
     * missing or unknown. The teleport back happens only when the saved dimension parses and that
     * level exists; otherwise the viewer stays where they are. All watcher keys are then removed.
     */
    public static int stopWatching(ServerPlayer viewer, boolean notify) {
        if (viewer == null || watchingOwner(viewer) == null) {
            return notify ? fail(viewer, "You are not watching a Star Stream.") : 0;
        }
        CompoundTag data = persisted(viewer);
        String dimension = data.getString(WATCH_RETURN_DIMENSION);
        ResourceLocation id = ResourceLocation.tryParse(dimension);
        ServerLevel level = id == null || viewer.getServer() == null
                ? null
                : viewer.getServer().getLevel(ResourceKey.create(Registries.DIMENSION, id));

        viewer.setCamera(viewer);
        viewer.setGameMode(GameType.byName(data.getString(WATCH_RETURN_MODE), GameType.SURVIVAL));
        if (level != null) {
            viewer.teleportTo(level, data.getDouble(WATCH_RETURN_X),
                    data.getDouble(WATCH_RETURN_Y), data.getDouble(WATCH_RETURN_Z),
                    Set.of(), data.getFloat(WATCH_RETURN_YAW), data.getFloat(WATCH_RETURN_PITCH));
        }
        clearWatcher(data);
        save(viewer, data);
        if (notify) {
            viewer.displayClientMessage(Component.literal("Returned from the Star Stream.")
                    .withStyle(ChatFormatting.GRAY), true);
        }
        return 1;
    }

    /**
     * A null viewer reads an empty tag and so gets null.
     */
    public static UUID watchingOwner(ServerPlayer viewer) {
        CompoundTag data = persisted(viewer);
        return data.hasUUID(WATCHING_OWNER) ? data.getUUID(WATCHING_OWNER) : null;
    }

    /**
     * Returns the watched owner only while that owner is online. Otherwise it returns null, even
     * though the viewer still has a stored watch.
     */
    public static ServerPlayer watchedStreamer(ServerPlayer viewer) {
        UUID id = watchingOwner(viewer);
        return id == null || viewer == null || viewer.getServer() == null
                ? null
                : viewer.getServer().getPlayerList().getPlayer(id);
    }

    public static boolean isDescended(ServerPlayer viewer) {
        return viewer != null && persisted(viewer).getBoolean(DESCENDED);
    }

    public static boolean blocksWatcherCommand(ServerPlayer player, String raw) {
        if (watchingOwner(player) == null || isDescended(player) || raw == null) {
            return false;
        }
        String command = raw.stripLeading();
        if (command.startsWith("/")) {
            command = command.substring(1);
        }
        int space = command.indexOf(' ');
        String root = (space < 0 ? command : command.substring(0, space))
                .toLowerCase(Locale.ROOT);
        int colon = root.indexOf(':');
        if (colon >= 0) {
            root = root.substring(colon + 1);
        }
        // spectate with no argument clears the stored camera target and is allowed. With an
        // argument, the whole remainder is looked up as a player name. The command is allowed only
        // when that player is a member of the watched channel, and their UUID is remembered for
        // the tick.
        if (root.equals("spectate")) {
            String argument = space < 0 ? "" : command.substring(space + 1).trim();
            if (argument.isEmpty()) {
                CompoundTag data = persisted(player);
                data.remove(WATCH_CAMERA_TARGET);
                save(player, data);
                return false;
            }
            ServerPlayer target = player.getServer() == null
                    ? null
                    : player.getServer().getPlayerList().getPlayerByName(argument);
            if (target != null && isChannelEntity(player, target)) {
                rememberCameraTarget(player, target.getUUID());
                return false;
            }
            return true;
        }
        return root.equals("tp") || root.equals("teleport")
                || root.equals("tpa") || root.equals("warp")
                || root.equals("home");
    }

    /**
     * Points the viewer's camera at a member of the watched channel, moving the
     * viewer into the member's level first when needed.
     */
    public static int observeChannelEntity(ServerPlayer viewer, UUID targetId) {
        // A null viewer yields a null server, so findEntity returns null and isChannelEntity
        // rejects it before any viewer method runs. The target is stored first so the tick keeps
        // the camera on it. The viewer is moved to the target's level, one block above the target,
        // when the levels differ.
        Entity target = findEntity(viewer == null ? null : viewer.getServer(), targetId);
        if (!isChannelEntity(viewer, target)) {
            return fail(viewer, "That target is not inside the watched Dokkaebi channel.");
        }
        rememberCameraTarget(viewer, targetId);
        if (viewer.level() != target.level()) {
            viewer.teleportTo((ServerLevel) target.level(), target.getX(),
                    target.getY() + 1.0, target.getZ(), Set.of(),
                    target.getYRot(), target.getXRot());
        }
        viewer.setCamera(target);
        return 1;
    }

    /**
     * A null id removes the stored camera target, so the tick falls back to the viewer's own
     * camera.
     */
    private static void rememberCameraTarget(ServerPlayer viewer, UUID targetId) {
        CompoundTag data = persisted(viewer);
        if (targetId == null) {
            data.remove(WATCH_CAMERA_TARGET);
        } else {
            data.putUUID(WATCH_CAMERA_TARGET, targetId);
        }
        save(viewer, data);
    }

    /**
     * Membership must hold on both sides: the target's stored owner must be the watched owner, and
     * the owner's list must contain the target. The owner must be online, because its list is read
     * from its player data. Any entity other than a player or an NPC Incarnation is rejected.
     */
    public static boolean isChannelEntity(ServerPlayer viewer, Entity target) {
        UUID ownerId = watchingOwner(viewer);
        if (ownerId == null || target == null) {
            return false;
        }
        if (target instanceof ServerPlayer member) {
            ServerPlayer owner = watchedStreamer(viewer);
            return owner != null
                    && ownerId.equals(channelOwner(member))
                    && incarnations(owner).contains(member.getUUID());
        }
        if (target instanceof NpcIncarnationEntity npc) {
            ServerPlayer owner = watchedStreamer(viewer);
            return owner != null
                    && ownerId.equals(npcChannelOwner(npc))
                    && npcIncarnations(owner).contains(npc.getUUID());
        }
        return false;
    }

    /**
     * Online players are checked first, then each level in turn. Only entities the levels
     * currently hold are found; anything else yields null.
     */
    private static Entity findEntity(MinecraftServer server, UUID id) {
        if (server == null || id == null) {
            return null;
        }
        ServerPlayer player = server.getPlayerList().getPlayer(id);
        if (player != null) {
            return player;
        }
        for (ServerLevel level : server.getAllLevels()) {
            Entity entity = level.getEntity(id);
            if (entity != null) {
                return entity;
            }
        }
        return null;
    }

    /**
     * For each online player, first applies deferred revocations and breaches, hands over pending
     * item returns and recovers expired loans, then handles the player's watch. A watch ends when
     * the owner is offline or no longer live, or when the viewer has lost awakening.
     */
    public static void tick(MinecraftServer server) {
        if (server == null) {
            return;
        }
        for (ServerPlayer player : server.getPlayerList().getPlayers()) {
            reconcileMembershipRevocation(player);
            reconcileDeferredBreach(player);
            deliverPendingReturns(player);
            tickLoans(player);

            UUID ownerId = watchingOwner(player);
            if (ownerId == null) {
                continue;
            }
            ServerPlayer owner = server.getPlayerList().getPlayer(ownerId);
            if (owner == null || !isStreaming(owner) || !CosmicAwakeningManager.isAwakened(player)) {
                stopWatching(player, false);
                continue;
            }

            // A descended viewer is pulled back to spectating when the descent target goes offline
            // or is no longer in any active scenario.
            if (isDescended(player)) {
                UUID targetId = persisted(player).hasUUID(DESCENT_TARGET)
                        ? persisted(player).getUUID(DESCENT_TARGET)
                        : null;
                ServerPlayer target = targetId == null
                        ? null
                        : server.getPlayerList().getPlayer(targetId);
                if (target == null || !hasActiveScenario(target)) {
                    returnToWatcher(player, owner);
                }
            } else {
                // Spectator mode is enforced every tick. The camera follows the stored target only
                // while it still resolves to a channel member; otherwise the stored target is
                // dropped and the camera is reset to the viewer.
                if (!player.isSpectator()) {
                    player.setGameMode(GameType.SPECTATOR);
                }
                CompoundTag viewerData = persisted(player);
                Entity camera = viewerData.hasUUID(WATCH_CAMERA_TARGET)
                        ? findEntity(server, viewerData.getUUID(WATCH_CAMERA_TARGET))
                        : null;
                if (camera == null || !isChannelEntity(player, camera)) {
                    if (viewerData.hasUUID(WATCH_CAMERA_TARGET)) {
                        viewerData.remove(WATCH_CAMERA_TARGET);
                        save(player, viewerData);
                    }
                    player.setCamera(player);
                } else {
                    player.setCamera(camera);
                }
                // The tether compares squared distance with the squared radius. With a radius of
                // 32, a viewer 40 blocks away (1600 > 1024) is teleported back above the owner, as
                // is any viewer in another level. The warning appears at most once every 40 game
                // ticks, using the stored tick.
                double radius = StarStreamConfig.watcherRadius();
                if (player.level() != owner.level() || player.distanceToSqr(owner) > radius * radius) {
                    player.teleportTo(owner.serverLevel(), owner.getX(), owner.getY() + 2.0,
                            owner.getZ(), Set.of(), owner.getYRot(), owner.getXRot());
                    CompoundTag data = persisted(player);
                    long now = owner.level().getGameTime();
                    if (now - data.getLong(WATCH_WARNING_TICK) >= 40L) {
                        player.displayClientMessage(Component.literal(
                                        "The Star Stream pulled you back within "
                                                + Math.round(radius) + " blocks of the Dokkaebi.")
                                .withStyle(ChatFormatting.RED), true);
                        data.putLong(WATCH_WARNING_TICK, now);
                        save(player, data);
                    }
                }
            }
        }
    }

    /**
     * Only a player with a Dokkaebi stage can own a channel, so only they have a broadcast to
     * stop. Stopping it here also ejects their viewers.
     */
    public static void onLogout(ServerPlayer player) {
        if (player == null) {
            return;
        }
        if (DokkaebiRace.currentStage(player) != null) {
            stopStreaming(player, false);
        }
        if (watchingOwner(player) != null) {
            // Return the player to their saved position before they go offline.
            stopWatching(player, false);
        }
    }

    /**
     * Revocations recorded while the player was away are applied first. The live flag is always
     * cleared, so a broadcast never survives a relog and must be toggled on again. Any stored
     * watch is ended, restoring the saved position and game mode.
     */
    public static void onLogin(ServerPlayer player) {
        if (player == null) {
            return;
        }
        reconcileMembershipRevocation(player);
        CompoundTag data = persisted(player);
        data.remove(STREAMING);
        save(player, data);
        if (watchingOwner(player) != null) {
            stopWatching(player, false);
        }
        deliverPendingReturns(player);
    }

    /**
     * A dead viewer respawns as a normal player, so a still-valid watch is resumed: descent state
     * is dropped and the player is put back in spectator above the owner. Without a live owner or
     * awakening, the watch is ended instead.
     */
    public static void onRespawn(ServerPlayer player) {
        if (player == null || watchingOwner(player) == null) {
            return;
        }
        ServerPlayer owner = watchedStreamer(player);
        if (owner == null || !isStreaming(owner) || !CosmicAwakeningManager.isAwakened(player)) {
            stopWatching(player, false);
            return;
        }
        CompoundTag data = persisted(player);
        data.remove(DESCENDED);
        data.remove(DESCENT_TARGET);
        save(player, data);
        player.setCamera(player);
        player.setGameMode(GameType.SPECTATOR);
        player.teleportTo(owner.serverLevel(), owner.getX(), owner.getY() + 2.0,
                owner.getZ(), Set.of(), owner.getYRot(), owner.getXRot());
    }

    /**
     * Returns draft terms, always marked formal. Defaults are filled on the copy only and are not
     * saved here, so until a toggle saves them, every read recomputes them from the current
     * config.
     */
    public static ContractTerms builder(ServerPlayer owner) {
        CompoundTag data = persisted(owner);
        initializeBuilder(data);
        return new ContractTerms(true,
                data.getInt(BUILDER_SHARE),
                data.getBoolean(BUILDER_SPONSOR),
                data.getBoolean(BUILDER_KILL),
                data.getBoolean(BUILDER_BAG));
    }

    /**
     * Advances the share by 10 and wraps with floorMod 110. Stored multiples of ten therefore
     * cycle 0, 10, ..., 100 and back to 0 (100 + 10 = 110, which floorMod turns into 0).
     */
    public static int cycleBuilderShare(ServerPlayer owner) {
        CompoundTag data = persisted(owner);
        initializeBuilder(data);
        data.putInt(BUILDER_SHARE,
                Math.floorMod(data.getInt(BUILDER_SHARE) + 10, 110));
        save(owner, data);
        return 1;
    }

    public static int toggleBuilderSponsor(ServerPlayer owner) {
        return toggleBuilder(owner, BUILDER_SPONSOR);
    }

    public static int toggleBuilderKill(ServerPlayer owner) {
        return toggleBuilder(owner, BUILDER_KILL);
    }

    public static int toggleBuilderBag(ServerPlayer owner) {
        return toggleBuilder(owner, BUILDER_BAG);
    }

    /**
     * Shared flip for the three boolean builder options. Initializing first means a never-set flag
     * flips from its default: sponsor and kill go from true to false, bag from false to true.
     */
    private static int toggleBuilder(ServerPlayer owner, String key) {
        CompoundTag data = persisted(owner);
        initializeBuilder(data);
        data.putBoolean(key, !data.getBoolean(key));
        save(owner, data);
        return 1;
    }

    /**
     * Writes a pending invitation onto the target, replacing any earlier one. A target already in
     * a channel is refused unless this is a formal invite from the same owner, which lets an owner
     * upgrade a current member to a formal contract. Formal terms come from the owner's builder;
     * informal ones use fixed defaults with the configured share.
     */
    public static int sendInvite(ServerPlayer owner, ServerPlayer target, boolean formal) {
        if (!isStreaming(owner)) {
            return fail(owner, "Start your stream before inviting Incarnations.");
        }
        if (!validNearbyIncarnation(owner, target)) {
            return fail(owner, "That non-Dokkaebi player must be within "
                    + Math.round(StarStreamConfig.invitationRadius()) + " blocks.");
        }
        UUID currentOwner = channelOwner(target);
        if (currentOwner != null && (!formal || !owner.getUUID().equals(currentOwner))) {
            return fail(owner, "That player already belongs to a Star Stream channel.");
        }
        ContractTerms terms = formal
                ? builder(owner)
                : new ContractTerms(false,
                StarStreamConfig.informalDokkaebiShare(), true, true, false);

        CompoundTag data = persisted(target);
        data.putUUID(PENDING_OWNER, owner.getUUID());
        data.putBoolean(PENDING_FORMAL, terms.formal());
        data.putInt(PENDING_SHARE, terms.dokkaebiSharePercent());
        data.putBoolean(PENDING_SPONSOR, terms.mayReceiveSponsor());
        data.putBoolean(PENDING_KILL, terms.mayKillPlayers());
        data.putBoolean(PENDING_BAG, terms.mayUseDokkaebiBag());
        save(target, data);
        target.sendSystemMessage(Component.literal(owner.getGameProfile().getName()
                        + " invited you to "
                        + (formal ? "sign a Behind-the-Scenes Contract." : "join their Star Stream.")
                ).withStyle(ChatFormatting.AQUA));
        return 1;
    }

    /**
     * Only the owner UUID is checked; the other pending fields are read through pendingTerms.
     */
    public static boolean hasPendingInvite(ServerPlayer target) {
        return persisted(target).hasUUID(PENDING_OWNER);
    }

    /**
     * Null when no invitation is stored or when the inviting owner is offline.
     */
    public static ServerPlayer pendingOwner(ServerPlayer target) {
        CompoundTag data = persisted(target);
        return data.hasUUID(PENDING_OWNER) && target.getServer() != null
                ? target.getServer().getPlayerList().getPlayer(data.getUUID(PENDING_OWNER))
                : null;
    }

    /**
     * Reads the stored pending fields. Missing ones read as false or 0, and ContractTerms clamps
     * the share.
     */
    public static ContractTerms pendingTerms(ServerPlayer target) {
        CompoundTag data = persisted(target);
        return new ContractTerms(data.getBoolean(PENDING_FORMAL),
                data.getInt(PENDING_SHARE),
                data.getBoolean(PENDING_SPONSOR),
                data.getBoolean(PENDING_KILL),
                data.getBoolean(PENDING_BAG));
    }

    /**
     * The invitation is dropped as expired if the inviter is offline or not live. A target already
     * in a different channel is refused without clearing the invitation.
     */
    public static int acceptInvite(ServerPlayer target) {
        ServerPlayer owner = pendingOwner(target);
        if (owner == null || !isStreaming(owner)) {
            clearPending(target);
            return fail(target, "That Star Stream invitation expired.");
        }
        UUID currentOwner = channelOwner(target);
        if (currentOwner != null && !owner.getUUID().equals(currentOwner)) {
            return fail(target, "You already belong to a different Star Stream channel.");
        }

        // Acceptance applies the terms, clears both the invitation and any contract request, and
        // saves the target. It then clears any stale revocation so the next tick does not undo the
        // join. The owner's member list gains the target, and the set ignores the duplicate when
        // an existing member re-signs.
        ContractTerms terms = pendingTerms(target);
        CompoundTag targetData = persisted(target);
        applyContract(targetData, owner.getUUID(), terms);
        removePending(targetData);
        removeContractRequest(targetData);
        save(target, targetData);
        StarStreamWorldData.get(owner.getServer())
                .clearPlayerRevocation(target.getUUID());

        Set<UUID> values = incarnations(owner);
        values.add(target.getUUID());
        CompoundTag ownerData = persisted(owner);
        ownerData.putString(INCARNATIONS, join(values));
        save(owner, ownerData);

        target.sendSystemMessage(Component.literal((currentOwner == null
                        ? "You joined "
                        : "Your contract with ")
                        + owner.getGameProfile().getName()
                        + (currentOwner == null
                        ? "'s Star Stream."
                        : " was updated.")
                ).withStyle(ChatFormatting.GREEN));
        owner.sendSystemMessage(Component.literal(target.getGameProfile().getName()
                        + (currentOwner == null
                        ? " joined your channel."
                        : " accepted the Behind-the-Scenes Contract."))
                .withStyle(ChatFormatting.GREEN));
        return 1;
    }

    /**
     * Clears the invitation even when the inviter is offline; only an online inviter is told.
     */
    public static int declineInvite(ServerPlayer target) {
        if (!hasPendingInvite(target)) {
            return fail(target, "You have no pending Star Stream invitation.");
        }
        ServerPlayer owner = pendingOwner(target);
        clearPending(target);
        if (owner != null) {
            owner.sendSystemMessage(Component.literal(target.getGameProfile().getName()
                            + " declined your Star Stream invitation.")
                    .withStyle(ChatFormatting.GRAY));
        }
        return 1;
    }

    /**
     * The contract is cleared first, so when the owner is an online player, removeIncarnation
     * finds no matching owner on this member and takes its revocation-recording path. An NPC
     * Dokkaebi owner drops the member directly. If neither is found, the owner UUID is left as a
     * cleanup marker. reconcileDeferredBreach uses it to remove this player from the owner's list
     * once that owner is online.
     */
    public static int leaveChannel(ServerPlayer target) {
        UUID ownerId = channelOwner(target);
        if (ownerId == null) {
            return fail(target, "You do not belong to a Star Stream channel.");
        }
        ServerPlayer owner = target.getServer() == null
                ? null
                : target.getServer().getPlayerList().getPlayer(ownerId);
        NpcDokkaebiEntity npcOwner = target.getServer() == null
                ? null
                : NpcDokkaebiManager.find(target.getServer(), ownerId);
        clearChannelContract(target);
        if (owner != null) {
            removeIncarnation(owner, target.getUUID());
        } else if (npcOwner != null) {
            npcOwner.removeMember(target.getUUID());
        } else {
            CompoundTag data = persisted(target);
            data.putUUID(BREACH_OWNER_CLEANUP, ownerId);
            save(target, data);
        }
        target.sendSystemMessage(Component.literal("You left the Star Stream channel.")
                .withStyle(ChatFormatting.GRAY));
        return 1;
    }

    /** Joins a player to the channel of an NPC Dokkaebi. */
    public static int joinNpcDokkaebiChannel(ServerPlayer member,
                                             NpcDokkaebiEntity owner,
                                             ContractTerms terms) {
        // Returns 0 silently on missing arguments or when there is no server. Joining an NPC
        // channel needs no invitation: both the player's contract fields and the NPC's member list
        // are written. Re-joining the same NPC rewrites the terms.
        if (member == null || owner == null || terms == null
                || member.getServer() == null) {
            return 0;
        }
        UUID current = channelOwner(member);
        if (current != null && !current.equals(owner.getUUID())) {
            return fail(member, "You already belong to another Dokkaebi channel.");
        }
        CompoundTag data = persisted(member);
        applyContract(data, owner.getUUID(), terms);
        removePending(data);
        removeContractRequest(data);
        save(member, data);
        owner.addMember(member.getUUID());
        return 1;
    }

    /**
     * Returns 0 when the target is not in the owner's list. If the target is online and still
     * points at this owner, their contract, cleanup marker and any revocation are cleared at once.
     * Otherwise a revocation is recorded, which reconcileMembershipRevocation applies the next
     * time the player ticks or logs in. clearChannelContract saves the member's data before it is
     * re-read, so removing the marker does not overwrite the cleared contract.
     */
    public static int removeIncarnation(ServerPlayer owner, UUID targetId) {
        if (owner == null || targetId == null) {
            return 0;
        }
        Set<UUID> values = incarnations(owner);
        if (!values.remove(targetId)) {
            return 0;
        }
        CompoundTag ownerData = persisted(owner);
        ownerData.putString(INCARNATIONS, join(values));
        save(owner, ownerData);

        if (owner.getServer() != null) {
            ServerPlayer target = owner.getServer().getPlayerList().getPlayer(targetId);
            if (target != null && owner.getUUID().equals(channelOwner(target))) {
                clearChannelContract(target);
                CompoundTag targetData = persisted(target);
                targetData.remove(BREACH_OWNER_CLEANUP);
                save(target, targetData);
                StarStreamWorldData.get(owner.getServer()).clearPlayerRevocation(targetId);
            } else {
                // Record the revocation so it is applied when the player is next seen.
                StarStreamWorldData.get(owner.getServer())
                        .revokePlayerMembership(owner.getUUID(), targetId);
            }
        }
        return 1;
    }

    /**
     * The requested terms are the member's own builder settings, so a member shapes a request with
     * the same toggles an owner uses. The owner must be online to be notified. The request stays
     * on the member until it is accepted, rejected or cleared.
     */
    public static int requestBehindScenesContract(ServerPlayer member) {
        UUID ownerId = channelOwner(member);
        if (ownerId == null || member.getServer() == null) {
            return fail(member, "Join a Star Stream before requesting a contract.");
        }
        ServerPlayer owner = member.getServer().getPlayerList().getPlayer(ownerId);
        if (owner == null) {
            return fail(member, "The channel's Dokkaebi must be online to receive this request.");
        }
        ContractTerms terms = builder(member);
        CompoundTag data = persisted(member);
        data.putBoolean(CONTRACT_REQUEST, true);
        data.putInt(REQUEST_SHARE, terms.dokkaebiSharePercent());
        data.putBoolean(REQUEST_SPONSOR, terms.mayReceiveSponsor());
        data.putBoolean(REQUEST_KILL, terms.mayKillPlayers());
        data.putBoolean(REQUEST_BAG, terms.mayUseDokkaebiBag());
        save(member, data);
        member.displayClientMessage(Component.literal("Behind-the-Scenes Contract request sent.")
                .withStyle(ChatFormatting.AQUA), true);
        owner.sendSystemMessage(Component.literal(member.getGameProfile().getName()
                        + " requested a Behind-the-Scenes Contract. Open Incarnation Management to review it.")
                .withStyle(ChatFormatting.AQUA));
        return 1;
    }

    public static boolean hasContractRequest(ServerPlayer member) {
        return member != null && persisted(member).getBoolean(CONTRACT_REQUEST);
    }

    /**
     * Null when no request flag is set; requested terms are always formal.
     */
    public static ContractTerms requestedTerms(ServerPlayer member) {
        CompoundTag data = persisted(member);
        if (!data.getBoolean(CONTRACT_REQUEST)) {
            return null;
        }
        return new ContractTerms(true,
                data.getInt(REQUEST_SHARE),
                data.getBoolean(REQUEST_SPONSOR),
                data.getBoolean(REQUEST_KILL),
                data.getBoolean(REQUEST_BAG));
    }

    /**
     * onlineMember ensures the member is online and still in this owner's channel, so an owner
     * cannot accept a request from another channel's member. Accepting overwrites the member's
     * contract with the requested terms. The owner's member list is left unchanged, since the
     * member is already in it.
     */
    public static int acceptContractRequest(ServerPlayer owner, UUID memberId) {
        ServerPlayer member = onlineMember(owner, memberId);
        if (member == null || !hasContractRequest(member)) {
            return fail(owner, "That contract request is no longer available.");
        }
        ContractTerms terms = requestedTerms(member);
        CompoundTag data = persisted(member);
        applyContract(data, owner.getUUID(), terms);
        removeContractRequest(data);
        save(member, data);
        member.sendSystemMessage(Component.literal(owner.getGameProfile().getName()
                        + " accepted your Behind-the-Scenes Contract.")
                .withStyle(ChatFormatting.GREEN));
        return 1;
    }

    /**
     * Only the request is removed; the member's current contract stays.
     */
    public static int rejectContractRequest(ServerPlayer owner, UUID memberId) {
        ServerPlayer member = onlineMember(owner, memberId);
        if (member == null || !hasContractRequest(member)) {
            return fail(owner, "That contract request is no longer available.");
        }
        CompoundTag data = persisted(member);
        removeContractRequest(data);
        save(member, data);
        member.displayClientMessage(Component.literal(
                        "Your Behind-the-Scenes Contract request was declined.")
                .withStyle(ChatFormatting.GRAY), true);
        return 1;
    }

    /**
     * Stored owner UUID of the channel this player belongs to, or null. It may name a player or an
     * NPC Dokkaebi.
     */
    public static UUID channelOwner(ServerPlayer incarnation) {
        CompoundTag data = persisted(incarnation);
        return data.hasUUID(CHANNEL_OWNER) ? data.getUUID(CHANNEL_OWNER) : null;
    }

    /**
     * Null for players outside any channel; informal members return formal false.
     */
    public static ContractTerms contractTerms(ServerPlayer incarnation) {
        CompoundTag data = persisted(incarnation);
        if (!data.hasUUID(CHANNEL_OWNER)) {
            return null;
        }
        return new ContractTerms(data.getBoolean(CONTRACT_FORMAL),
                data.getInt(CONTRACT_SHARE),
                data.getBoolean(CONTRACT_SPONSOR),
                data.getBoolean(CONTRACT_KILL),
                data.getBoolean(CONTRACT_BAG));
    }

    public static boolean allowsSponsor(ServerPlayer player) {
        return true;
    }

    public static boolean mayAttackPlayer(ServerPlayer attacker, LivingEntity target) {
        return true;
    }

    /**
     * Dokkaebi and awakened players always have access. Otherwise, a formal contract that allows
     * the bag is turned into the stored permanent flag on the first check. Access therefore
     * remains after that contract later ends.
     */
    public static boolean canAccessBag(ServerPlayer player) {
        if (player == null) {
            return false;
        }
        if (DokkaebiRace.currentStage(player) != null
                || CosmicAwakeningManager.isAwakened(player)) {
            return true;
        }
        CompoundTag data = persisted(player);
        if (data.getBoolean(PERMANENT_BAG)) {
            return true;
        }
        ContractTerms terms = contractTerms(player);
        if (terms != null && terms.formal() && terms.mayUseDokkaebiBag()) {
            data.putBoolean(PERMANENT_BAG, true);
            save(player, data);
            return true;
        }
        return false;
    }

    /**
     * Returns the configured early shop multiplier for players who hold bag access, either through
     * the permanent flag or a formal bag contract. Dokkaebi, awakened and null players pay the
     * normal 1.0.
     */
    public static double shopPriceMultiplier(ServerPlayer player) {
        if (player == null || DokkaebiRace.currentStage(player) != null
                || CosmicAwakeningManager.isAwakened(player)) {
            return 1.0;
        }
        ContractTerms terms = contractTerms(player);
        return persisted(player).getBoolean(PERMANENT_BAG)
                || (terms != null && terms.formal() && terms.mayUseDokkaebiBag())
                ? StarStreamConfig.earlyShopMultiplier()
                : 1.0;
    }

    /**
     * Requires channel membership, and is refused when access already exists, including for
     * Dokkaebi and awakened players. CoinManager.take is the last step that can fail, so nothing
     * is written unless the 50,000 Coins were taken.
     */
    public static int purchasePermanentBag(ServerPlayer player) {
        if (player == null || channelOwner(player) == null) {
            return fail(player, "Join a Dokkaebi channel before buying Bag access.");
        }
        if (canAccessBag(player)) {
            return fail(player, "Your Dokkaebi Bag access is already permanent.");
        }
        if (!CoinManager.take(player, 50_000L)) {
            return fail(player, "Permanent Dokkaebi Bag access costs 50,000 Coins.");
        }
        CompoundTag data = persisted(player);
        data.putBoolean(PERMANENT_BAG, true);
        save(player, data);
        player.sendSystemMessage(Component.literal(
                        "Permanent Dokkaebi Bag access unlocked.")
                .withStyle(ChatFormatting.GOLD));
        return 1;
    }

    /**
     * On by default: a missing byte tag reads as enabled, and only a stored false turns it off.
     */
    public static boolean indirectMessagesEnabled(ServerPlayer player) {
        if (player == null) {
            return false;
        }
        CompoundTag data = persisted(player);
        return !data.contains(INDIRECT_MESSAGES, Tag.TAG_BYTE)
                || data.getBoolean(INDIRECT_MESSAGES);
    }

    public static boolean coinMessagesEnabled(ServerPlayer player) {
        return player != null && (!persisted(player).contains(COIN_MESSAGES, Tag.TAG_BYTE)
                || persisted(player).getBoolean(COIN_MESSAGES));
    }

    /**
     * Off by default, unlike the two message settings.
     */
    public static boolean channelChatEnabled(ServerPlayer player) {
        return player != null && persisted(player).getBoolean(CHANNEL_CHAT);
    }

    public static int toggleIndirectMessages(ServerPlayer player) {
        return toggleDefaultOn(player, INDIRECT_MESSAGES);
    }

    public static int toggleCoinMessages(ServerPlayer player) {
        return toggleDefaultOn(player, COIN_MESSAGES);
    }

    /**
     * Allowed for members, viewers and any Dokkaebi; only routeChannelChat reads this flag.
     */
    public static int toggleChannelChat(ServerPlayer player) {
        if (player == null || (channelOwner(player) == null
                && watchingOwner(player) == null
                && DokkaebiRace.currentStage(player) == null)) {
            return fail(player, "Channel Chat requires a Dokkaebi channel.");
        }
        CompoundTag data = persisted(player);
        data.putBoolean(CHANNEL_CHAT, !data.getBoolean(CHANNEL_CHAT));
        save(player, data);
        return 1;
    }

    /**
     * A missing key counts as enabled, so the first toggle writes false and the next writes true.
     */
    private static int toggleDefaultOn(ServerPlayer player, String key) {
        if (player == null) {
            return 0;
        }
        CompoundTag data = persisted(player);
        boolean enabled = !data.contains(key, Tag.TAG_BYTE)
                || data.getBoolean(key);
        data.putBoolean(key, !enabled);
        save(player, data);
        return 1;
    }

    /** Returns true when the message was delivered as channel chat. */
    public static boolean routeChannelChat(ServerPlayer sender, Component message) {
        // The channel is chosen in this order: the sender's own membership, then the channel being
        // watched, then the sender's own channel if they are a Dokkaebi. The line goes to the
        // owner, every online member whose stored owner matches, and every viewer of that channel.
        // The sender always matches one of these, so they see their own line. Returning false
        // leaves the message to normal chat.
        if (!channelChatEnabled(sender) || sender.getServer() == null) {
            return false;
        }
        UUID ownerId = channelOwner(sender);
        if (ownerId == null) {
            ownerId = watchingOwner(sender);
        }
        if (ownerId == null && DokkaebiRace.currentStage(sender) != null) {
            ownerId = sender.getUUID();
        }
        if (ownerId == null) {
            return false;
        }
        Component line = Component
                .literal("[Channel] <" + sender.getGameProfile().getName() + "> ")
                .withStyle(ChatFormatting.AQUA)
                .append(message.copy());
        for (ServerPlayer recipient : sender.getServer().getPlayerList().getPlayers()) {
            if (recipient.getUUID().equals(ownerId)
                    || ownerId.equals(channelOwner(recipient))
                    || ownerId.equals(watchingOwner(recipient))) {
                recipient.sendSystemMessage(line);
            }
        }
        return true;
    }

    /**
     * Only formal contracts that forbid player kills are breached; informal members and members
     * allowed to kill are unaffected.
     */
    public static void recordPlayerKill(ServerPlayer killer) {
        ContractTerms terms = contractTerms(killer);
        if (terms == null || !terms.formal() || terms.mayKillPlayers()) {
            return;
        }
        breachContract(killer, "killed another player");
    }

    /**
     * Only formal contracts that forbid sponsors are breached by accepting one.
     */
    public static void recordSponsorBreach(ServerPlayer incarnation) {
        ContractTerms terms = contractTerms(incarnation);
        if (terms == null || !terms.formal() || terms.mayReceiveSponsor()) {
            return;
        }
        breachContract(incarnation, "accepted a Constellation Sponsor");
    }

    /**
     * The search box is the owner's block inflated by the invitation radius on every axis, so it
     * is a cube rather than a sphere. Pending revocations are applied to each NPC found before the
     * list is sorted by name, so stale memberships are cleared before callers read them.
     */
    public static List<NpcIncarnationEntity> nearbyNpcIncarnations(ServerPlayer owner) {
        if (owner == null) {
            return List.of();
        }
        double radius = StarStreamConfig.invitationRadius();
        List<NpcIncarnationEntity> values = new ArrayList<>(owner.serverLevel().getEntitiesOfClass(
                NpcIncarnationEntity.class,
                new AABB(owner.blockPosition()).inflate(radius),
                LivingEntity::isAlive));
        values.forEach(value -> reconcileNpcRevocation(owner.getServer(), value));
        values.sort(Comparator.comparing(NpcIncarnationEntity::incarnationName,
                String.CASE_INSENSITIVE_ORDER));
        return List.copyOf(values);
    }

    /**
     * Searches each level for the UUID, and applies any pending revocation to the NPC found before
     * returning it.
     */
    public static NpcIncarnationEntity findNpcIncarnation(MinecraftServer server, UUID id) {
        if (server == null || id == null) {
            return null;
        }
        for (ServerLevel level : server.getAllLevels()) {
            if (level.getEntity(id) instanceof NpcIncarnationEntity npc) {
                reconcileNpcRevocation(server, npc);
                return npc;
            }
        }
        return null;
    }

    public static UUID npcChannelOwner(NpcIncarnationEntity npc) {
        if (npc == null) {
            return null;
        }
        CompoundTag data = npc.getPersistentData();
        return data.hasUUID(NPC_CHANNEL_OWNER) ? data.getUUID(NPC_CHANNEL_OWNER) : null;
    }

    public static ContractTerms npcContractTerms(NpcIncarnationEntity npc) {
        if (npcChannelOwner(npc) == null) {
            return null;
        }
        CompoundTag data = npc.getPersistentData();
        return new ContractTerms(data.getBoolean(NPC_CONTRACT_FORMAL),
                data.getInt(NPC_CONTRACT_SHARE),
                data.getBoolean(NPC_CONTRACT_SPONSOR),
                data.getBoolean(NPC_CONTRACT_KILL),
                data.getBoolean(NPC_CONTRACT_BAG));
    }

    /**
     * The NPC's accumulated share of sponsorships; negative values read as 0.
     */
    public static long npcSponsoredCoins(NpcIncarnationEntity npc) {
        return npc == null ? 0L : Math.max(0L, npc.getPersistentData().getLong(NPC_SPONSORED_COINS));
    }

    /**
     * NPCs join immediately, without an accept step. The same live-stream and radius rules as
     * player invites apply, with the distance compared squared.
     */
    public static int addNpcIncarnation(ServerPlayer owner,
                                        NpcIncarnationEntity npc,
                                        boolean formal) {
        if (!isStreaming(owner)) {
            return fail(owner, "Start your stream before inviting NPC Incarnations.");
        }
        if (npc == null || !npc.isAlive() || npc.level() != owner.level()
                || owner.distanceToSqr(npc) > Math.pow(
                StarStreamConfig.invitationRadius(), 2.0)) {
            return fail(owner, "That NPC Incarnation must be alive and within "
                    + Math.round(StarStreamConfig.invitationRadius()) + " blocks."
            );
        }
        // Revocations are applied before the ownership check, so an NPC removed by its previous
        // owner can be taken. The NPC's revocation entry is cleared once the new contract is
        // written.
        reconcileNpcRevocation(owner.getServer(), npc);
        UUID existing = npcChannelOwner(npc);
        if (existing != null && !owner.getUUID().equals(existing)) {
            return fail(owner, "That NPC belongs to another channel.");
        }
        ContractTerms terms = formal ? builder(owner)
                : new ContractTerms(false,
                StarStreamConfig.informalDokkaebiShare(), true, true, false);
        applyNpcContract(npc, owner.getUUID(), terms);
        StarStreamWorldData.get(owner.getServer()).clearNpcRevocation(npc.getUUID());

        Set<UUID> members = npcIncarnations(owner);
        members.add(npc.getUUID());
        CompoundTag ownerData = persisted(owner);
        ownerData.putString(NPC_INCARNATIONS, join(members));
        save(owner, ownerData);
        owner.displayClientMessage(Component.literal(npc.incarnationName()
                        + (formal ? " accepted the Behind-the-Scenes Contract." : " joined the channel."))
                .withStyle(ChatFormatting.GREEN), true);
        return 1;
    }

    /**
     * If the NPC is loaded and still owned by this owner, its contract is cleared at once. If it
     * is not loaded, a revocation is recorded for reconcileNpcRevocation to apply when the NPC is
     * next looked up. A loaded NPC owned by someone else only loses its place in this owner's
     * list.
     */
    public static int removeNpcIncarnation(ServerPlayer owner, UUID npcId) {
        if (owner == null || npcId == null) {
            return 0;
        }
        Set<UUID> values = npcIncarnations(owner);
        if (!values.remove(npcId)) {
            return 0;
        }
        CompoundTag ownerData = persisted(owner);
        ownerData.putString(NPC_INCARNATIONS, join(values));
        save(owner, ownerData);
        NpcIncarnationEntity npc = findNpcIncarnation(owner.getServer(), npcId);
        if (npc != null && owner.getUUID().equals(npcChannelOwner(npc))) {
            clearNpcContract(npc);
            StarStreamWorldData.get(owner.getServer()).clearNpcRevocation(npcId);
        } else if (npc == null && owner.getServer() != null) {
            // The NPC is not loaded; record the revocation for when it is found again.
            StarStreamWorldData.get(owner.getServer())
                    .revokeNpcMembership(owner.getUUID(), npcId);
        }
        return 1;
    }

    /** Sponsors an Incarnation of the channel the Constellation is watching. */
    public static int donate(ServerPlayer constellation,
                             ServerPlayer target,
                             long amount,
                             String message) {
        // Coins move only after validWatchedTarget confirms the target is a member of the channel
        // the constellation is watching. Zero or negative amounts are rejected before any Coins
        // are taken.
        ServerPlayer owner = validWatchedTarget(constellation, target);
        if (owner == null) {
            return fail(constellation, "That player is not an Incarnation in the channel you are watching.");
        }
        if (amount <= 0L || !CoinManager.take(constellation, amount)) {
            return fail(constellation, "You do not have enough Coins.");
        }

        ContractTerms terms = contractTerms(target);
        int share = terms == null
                ? StarStreamConfig.informalDokkaebiShare()
                : terms.dokkaebiSharePercent();
        // Split example: 1,000 Coins at a 30 percent Dokkaebi share gives the owner round(300.0) =
        // 300 and the target 700. Members without a contract use the informal share. The channel's
        // sponsored total grows by the full amount and saturates at Long.MAX_VALUE.
        long dokkaebiCoins = Math.min(amount, Math.max(0L,
                Math.round(amount * share / 100.0)));
        CoinManager.add(owner, dokkaebiCoins);
        CoinManager.add(target, amount - dokkaebiCoins);

        CompoundTag data = persisted(owner);
        data.putLong(SPONSORED_COINS, saturatingAdd(data.getLong(SPONSORED_COINS), amount));
        save(owner, data);
        // The sender's name comes from the constellation's modifier. The note is flattened to one
        // line, trimmed and cut to 180 characters.
        String sender = CosmicAwakeningManager.modifier(constellation);
        if (coinMessagesEnabled(target)) {
            target.sendSystemMessage(Component.literal(sender
                            + " has sponsored you "
                            + amount
                            + " Coins"
                            + (message == null || message.isBlank() ? "." : ": " + safeMessage(message)))
                    .withStyle(ChatFormatting.GOLD));
        }
        return 1;
    }

    /** Sponsors a player member of the channel on behalf of an NPC viewer. */
    public static void donateFromNpc(ServerPlayer owner,
                                     ServerPlayer target,
                                     long amount,
                                     String viewerName) {
        // Here, Coins are added to both parties without being taken from anyone. Each donation is
        // capped at 50,000: for example, 80,000 at a 25 percent share becomes 50,000, of which the
        // owner gets 12,500 and the target 37,500. Only the target's stored owner is checked, not
        // the owner's member list.
        if (owner == null || amount <= 0L || target == null
                || !owner.getUUID().equals(channelOwner(target))) {
            return;
        }
        long capped = Math.min(50_000L, amount);
        ContractTerms terms = contractTerms(target);
        int share = terms == null
                ? StarStreamConfig.informalDokkaebiShare()
                : terms.dokkaebiSharePercent();
        long dokkaebiCoins = Math.min(capped, Math.max(0L,
                Math.round(capped * share / 100.0)));
        CoinManager.add(owner, dokkaebiCoins);
        CoinManager.add(target, capped - dokkaebiCoins);

        CompoundTag data = persisted(owner);
        data.putLong(SPONSORED_COINS, saturatingAdd(data.getLong(SPONSORED_COINS), capped));
        save(owner, data);
        if (coinMessagesEnabled(target)) {
            target.sendSystemMessage(Component.literal(safeMessage(viewerName)
                            + " has sponsored you "
                            + capped
                            + " Coins.")
                    .withStyle(ChatFormatting.GOLD));
        }
    }

    /** Sponsors one of the Dokkaebi's NPC Incarnations with viewer-donated Coins. */
    public static void donateFromNpc(ServerPlayer owner,
                                     NpcIncarnationEntity target,
                                     long amount,
                                     String viewerName) {
        // Same cap and split as the player version, but the Incarnation's share accumulates in the
        // NPC's own data. The NPC is marked persistent so it does not despawn with those Coins.
        // The owner, not the NPC, is told of the sponsorship.
        if (owner == null || amount <= 0L || target == null
                || !owner.getUUID().equals(npcChannelOwner(target))) {
            return;
        }
        long capped = Math.min(50_000L, amount);
        ContractTerms terms = npcContractTerms(target);
        int share = terms == null
                ? StarStreamConfig.informalDokkaebiShare()
                : terms.dokkaebiSharePercent();
        long dokkaebiCoins = Math.min(capped, Math.max(0L,
                Math.round(capped * share / 100.0)));
        CoinManager.add(owner, dokkaebiCoins);
        CompoundTag npcData = target.getPersistentData();
        npcData.putLong(NPC_SPONSORED_COINS,
                saturatingAdd(npcData.getLong(NPC_SPONSORED_COINS), capped - dokkaebiCoins));
        target.setPersistenceRequired();

        CompoundTag ownerData = persisted(owner);
        ownerData.putLong(SPONSORED_COINS,
                saturatingAdd(ownerData.getLong(SPONSORED_COINS), capped));
        save(owner, ownerData);
        owner.displayClientMessage(Component.literal(safeMessage(viewerName)
                        + " sponsored " + target.incarnationName() + " with "
                        + capped + " Coins.")
                .withStyle(ChatFormatting.GOLD), true);
    }

    /** Broadcasts an NPC viewer's message to the whole channel. */
    public static void sendNpcChannelMessage(ServerPlayer owner,
                                             String viewerName,
                                             String message) {
        // Each player receives the line at most once: the delivered set records the owner, then
        // each member or viewer, before sending. Someone who is both a member and a viewer gets
        // one copy. Players who turned indirect messages off still count as delivered.
        if (owner == null || !isStreaming(owner) || owner.getServer() == null) {
            return;
        }
        Component line = Component.literal(safeMessage(viewerName) + ": " + safeMessage(message))
                .withStyle(ChatFormatting.LIGHT_PURPLE);
        Set<UUID> delivered = new LinkedHashSet<>();
        if (indirectMessagesEnabled(owner)) {
            owner.sendSystemMessage(line);
        }
        delivered.add(owner.getUUID());
        for (UUID id : incarnations(owner)) {
            ServerPlayer member = owner.getServer().getPlayerList().getPlayer(id);
            if (member != null && delivered.add(member.getUUID())
                    && indirectMessagesEnabled(member)) {
                member.sendSystemMessage(line);
            }
        }
        for (ServerPlayer watcher : owner.getServer().getPlayerList().getPlayers()) {
            if (owner.getUUID().equals(watchingOwner(watcher))
                    && delivered.add(watcher.getUUID())
                    && indirectMessagesEnabled(watcher)) {
                watcher.sendSystemMessage(line);
            }
        }
    }

    /** Sends a message to a watched Incarnation or to the whole channel. */
    public static int sendPaidMessage(ServerPlayer constellation,
                                      ServerPlayer target,
                                      boolean channelWide,
                                      boolean anonymous,
                                      String message) {
        // Channel-wide messages need only a live watched channel; targeted messages need a valid
        // channel member. The cost is taken before delivery and is not returned when the recipient
        // has indirect messages turned off. Named messages use the constellation's modifier, and
        // anonymous ones cost the separate configured price.
        ServerPlayer owner = channelWide
                ? watchedStreamer(constellation)
                : validWatchedTarget(constellation, target);
        if (owner == null || !isStreaming(owner)) {
            return fail(constellation, "You are not watching that live channel.");
        }
        long cost = anonymous
                ? StarStreamConfig.anonymousMessageCoins()
                : StarStreamConfig.namedMessageCoins();
        if (!CoinManager.take(constellation, cost)) {
            return fail(constellation, "This message costs " + cost + " Coins.");
        }

        String name = anonymous
                ? "An anonymous Constellation"
                : CosmicAwakeningManager.modifier(constellation);
        Component line = Component.literal(name + ": " + safeMessage(message))
                .withStyle(ChatFormatting.LIGHT_PURPLE);
        // Same de-duplicated fan-out as sendNpcChannelMessage; the member and viewer loops are
        // skipped if the owner has no server.
        if (channelWide) {
            Set<UUID> delivered = new LinkedHashSet<>();
            if (indirectMessagesEnabled(owner)) {
                owner.sendSystemMessage(line);
            }
            delivered.add(owner.getUUID());
            if (owner.getServer() != null) {
                for (UUID id : incarnations(owner)) {
                    ServerPlayer member = owner.getServer().getPlayerList().getPlayer(id);
                    if (member != null && delivered.add(member.getUUID())
                            && indirectMessagesEnabled(member)) {
                        member.sendSystemMessage(line);
                    }
                }
                for (ServerPlayer watcher : owner.getServer().getPlayerList().getPlayers()) {
                    if (owner.getUUID().equals(watchingOwner(watcher))
                            && delivered.add(watcher.getUUID())
                            && indirectMessagesEnabled(watcher)) {
                        watcher.sendSystemMessage(line);
                    }
                }
            }
        } else if (target != null && indirectMessagesEnabled(target)) {
            target.sendSystemMessage(line);
        }
        return 1;
    }

    /**
     * The cost is the target's max EP times a configured fraction, so 200,000 EP at a fraction of
     * 0.01 costs 2,000 Probability. Probability is spent before the candidate list is built, so an
     * empty list refunds the same amount through failRefund. Preset mode draws only from skills in
     * the target's active preset slots; otherwise it draws from all learned skills.
     */
    public static int cooldownRandomSkill(ServerPlayer constellation,
                                          ServerPlayer target,
                                          boolean presetOnly) {
        ServerPlayer owner = validWatchedTarget(constellation, target);
        if (owner == null) {
            return fail(constellation, "That Incarnation is outside your watched channel.");
        }
        double fraction = presetOnly
                ? StarStreamConfig.presetSkillCooldownEp()
                : StarStreamConfig.randomSkillCooldownEp();
        if (!spendProbability(constellation, targetEp(target) * fraction)) {
            return fail(constellation, "You lack the required Probability.");
        }

        List<ManasSkillInstance> choices = new ArrayList<>();
        if (presetOnly) {
            IAbility abilities = TensuraStorages.getAbilityFrom(target);
            for (AbilitySlot slot : abilities.getAbilitySlots(abilities.getActivePreset())) {
                if (slot == null || slot.isEmpty() || slot.getSkill() == null) {
                    continue;
                }
                SkillAPI.getSkillsFrom(target).getSkill(slot.getSkill()).ifPresent(choices::add);
            }
        } else {
            choices.addAll(SkillAPI.getSkillsFrom(target).getLearnedSkills());
        }
        if (choices.isEmpty()) {
            return failRefund(constellation, targetEp(target) * fraction,
                    "That Incarnation has no eligible Skill.");
        }
        ManasSkillInstance selected = choices.get(
                target.getRandom().nextInt(choices.size()));
        // Cooldown seconds are converted to game ticks by multiplying by 20.
        selected.setCoolDowns(StarStreamConfig.interventionCooldownSeconds() * 20);
        selected.markDirty();
        return 1;
    }

    /**
     * Ownership of the skill is checked before any Probability is spent, so this path needs no
     * refund.
     */
    public static int cooldownSelectedSkill(ServerPlayer constellation,
                                            ServerPlayer target,
                                            ResourceLocation skillId) {
        if (validWatchedTarget(constellation, target) == null || skillId == null) {
            return fail(constellation, "Invalid channel target or Skill.");
        }
        Optional<ManasSkillInstance> instance = SkillAPI.getSkillsFrom(target).getSkill(skillId);
        if (instance.isEmpty()) {
            return fail(constellation, "That Incarnation does not own the selected Skill.");
        }
        double cost = targetEp(target) * StarStreamConfig.selectedSkillCooldownEp();
        if (!spendProbability(constellation, cost)) {
            return fail(constellation, "You lack the required Probability.");
        }
        instance.get().setCoolDowns(StarStreamConfig.interventionCooldownSeconds() * 20);
        instance.get().markDirty();
        return 1;
    }

    /**
     * The cost equals the skill's acquiring magicule cost, floored at 0; skills that are not
     * Tensura skills cost nothing. Probability is refunded if the temporary grant fails. The
     * granted instance is tagged as a loan so onActualDeath can strip it.
     */
    public static int bestowSkill(ServerPlayer constellation,
                                  ServerPlayer target,
                                  ResourceLocation skillId) {
        if (validWatchedTarget(constellation, target) == null || skillId == null) {
            return fail(constellation, "Invalid channel target or Skill.");
        }
        Optional<ManasSkillInstance> source = SkillAPI.getSkillsFrom(constellation).getSkill(skillId);
        if (source.isEmpty()) {
            return fail(constellation, "You do not own that Skill.");
        }
        ManasSkill skill = source.get().getSkill();
        double cost = skill instanceof TensuraSkill tensura
                ? Math.max(0.0, tensura.getAcquiringMagiculeCost(source.get()))
                : 0.0;
        if (!spendProbability(constellation, cost)) {
            return fail(constellation, "You lack " + Math.round(cost) + " Probability.");
        }

        if (!SponsorAbilityGrantHelper.grantTemporary(target, skillId,
                StarStreamConfig.skillLoanSeconds() * 20)) {
            ConstellationData.addProbabilityRaw(constellation, cost);
            return fail(constellation, "That copied Skill could not be bestowed.");
        }
        SkillAPI.getSkillsFrom(target).getSkill(skillId).ifPresent(instance -> {
            instance.getOrCreateTag().putBoolean(LOANED_SKILL, true);
            // The loaned copy is removed once the configured loan time runs out.
            instance.setRemoveTime(StarStreamConfig.skillLoanSeconds() * 20);
            instance.markDirty();
        });
        SkillAPI.getSkillsFrom(target).markDirty();
        return 1;
    }

    /**
     * Loaned skills are collected first and forgotten afterwards, so the learned-skill collection
     * is not changed while it is being iterated. Storage is marked dirty only when something was
     * removed.
     */
    public static void onActualDeath(ServerPlayer player) {
        if (player == null) {
            return;
        }
        SkillStorage storage = SkillAPI.getSkillsFrom(player);
        List<ResourceLocation> remove = new ArrayList<>();
        for (ManasSkillInstance instance : storage.getLearnedSkills()) {
            if (instance.getSkillId() != null
                    && instance.getOrCreateTag().getBoolean(LOANED_SKILL)) {
                remove.add(instance.getSkillId());
            }
        }
        for (ResourceLocation id : remove) {
            storage.forgetSkill(id, Component.literal("Star Stream Skill loan ended on death"));
        }
        if (!remove.isEmpty()) {
            storage.markDirty();
        }
    }

    /**
     * The blessing is a single flag, so granting it again while one is unused spends Probability
     * without stacking.
     */
    public static int grantFatalBlessing(ServerPlayer constellation, ServerPlayer target) {
        if (validWatchedTarget(constellation, target) == null) {
            return fail(constellation, "Invalid channel target.");
        }
        double cost = targetEp(target) * StarStreamConfig.fatalBlessingEp();
        if (!spendProbability(constellation, cost)) {
            return fail(constellation, "You lack the required Probability.");
        }
        CompoundTag data = persisted(target);
        data.putBoolean(FATAL_BLESSING, true);
        save(target, data);
        target.sendSystemMessage(Component.literal(
                        "A Constellation's blessing will preserve you from one fatal attack.")
                .withStyle(ChatFormatting.GOLD));
        return 1;
    }

    /**
     * Triggers only for damage at least equal to current health. The flag is removed before
     * healing, so each blessing is used once. With max health 20, 20 × 0.01 = 0.2, so the target
     * is left at 1; with max health 500, it is left at 5.
     */
    public static boolean consumeFatalBlessing(ServerPlayer target, float incomingDamage) {
        if (target == null || incomingDamage < target.getHealth()) {
            return false;
        }
        CompoundTag data = persisted(target);
        if (!data.getBoolean(FATAL_BLESSING)) {
            return false;
        }
        data.remove(FATAL_BLESSING);
        save(target, data);
        // Leave the target at 1% of max health, but never below 1.
        target.setHealth(Math.max(1.0F, target.getMaxHealth() * 0.01F));
        target.sendSystemMessage(Component.literal(
                        "A Star Stream blessing rejected the fatal attack.")
                .withStyle(ChatFormatting.GOLD));
        return true;
    }

    /**
     * Refills magicules to the target's current maximum.
     */
    public static int restoreMp(ServerPlayer constellation, ServerPlayer target) {
        if (validWatchedTarget(constellation, target) == null) {
            return fail(constellation, "Invalid channel target.");
        }
        double cost = targetEp(target) * StarStreamConfig.restoreMpEp();
        if (!spendProbability(constellation, cost)) {
            return fail(constellation, "You lack the required Probability.");
        }
        IExistence existence = TensuraStorages.getExistenceFrom(target);
        existence.setMagicule(EnergyHelper.getMaxMagicule(target));
        existence.markDirty();
        return 1;
    }

    /**
     * Restores both ordinary health and spiritual health to their maximums; a negative attribute
     * value is clamped to 0.
     */
    public static int restoreHealth(ServerPlayer constellation, ServerPlayer target) {
        if (validWatchedTarget(constellation, target) == null) {
            return fail(constellation, "Invalid channel target.");
        }
        double cost = targetEp(target) * StarStreamConfig.restoreHealthEp();
        if (!spendProbability(constellation, cost)) {
            return fail(constellation, "You lack the required Probability.");
        }
        target.setHealth(target.getMaxHealth());
        IExistence existence = TensuraStorages.getExistenceFrom(target);
        existence.setSpiritualHealth(Math.max(0.0,
                target.getAttributeValue(TensuraAttributes.MAX_SPIRITUAL_HEALTH)));
        existence.markDirty();
        return 1;
    }

    /**
     * Writes a heal-block deadline, as a game tick, on the entity's root persistent data rather
     * than the sub-compound used elsewhere, so readers must look there. The restriction lasts the
     * intervention cooldown converted to ticks.
     */
    public static int restrictHealing(ServerPlayer constellation, ServerPlayer target) {
        if (validWatchedTarget(constellation, target) == null) {
            return fail(constellation, "Invalid channel target.");
        }
        double cost = targetEp(target) * StarStreamConfig.restrictionEp();
        if (!spendProbability(constellation, cost)) {
            return fail(constellation, "You lack the required Probability.");
        }
        target.getPersistentData().putLong("JeremisNoHealUntil",
                target.level().getGameTime() + StarStreamConfig.interventionCooldownSeconds() * 20L);
        return 1;
    }

    /**
     * Leaves a quarter of current magicules, so 8,000 becomes 2,000. Uses the same cost fraction
     * as restrictHealing.
     */
    public static int quarterMp(ServerPlayer constellation, ServerPlayer target) {
        if (validWatchedTarget(constellation, target) == null) {
            return fail(constellation, "Invalid channel target.");
        }
        double cost = targetEp(target) * StarStreamConfig.restrictionEp();
        if (!spendProbability(constellation, cost)) {
            return fail(constellation, "You lack the required Probability.");
        }
        IExistence existence = TensuraStorages.getExistenceFrom(target);
        existence.setMagicule(Math.max(0.0, existence.getMagicule() * 0.25));
        existence.markDirty();
        return 1;
    }

    /**
     * World-scenario participants shift the shared world difficulty; everyone else shifts their
     * own scenario by one level. Levels outside 0..9 are refused. The price depends on the
     * destination level: its Coin reward times a multiplier (at least 1 Coin), and a tenth of its
     * reward pool (at least 1) times a multiplier, so a pool of 250 gives a base of 25
     * Probability.
     */
    public static int alterScenario(ServerPlayer constellation,
                                    ServerPlayer target,
                                    boolean harder) {
        if (validWatchedTarget(constellation, target) == null) {
            return fail(constellation, "Invalid channel target.");
        }
        int level = currentScenarioLevel(target);
        if (level < 0) {
            return fail(constellation, "That Incarnation is not in an active scenario.");
        }
        boolean world = WorldScenarioManager.isActiveParticipant(target);
        int next = world
                ? WorldScenarioManager.interventionDifficultyLevel(target.getServer(), harder)
                : level + (harder ? 1 : -1);
        if (next < 0 || next > 9) {
            return fail(constellation, "That scenario cannot be shifted farther in that direction.");
        }
        String nextName = difficultyName(next);
        long baseCoins = CoinManager.scenarioReward(nextName);
        double baseProbability = Math.max(1.0,
                WorldScenarioManager.configuredRewardPool(next) / 10.0);
        long coins = Math.max(1L, Math.round(baseCoins * (harder
                ? StarStreamConfig.upgradeCoinMultiplier()
                : StarStreamConfig.downgradeCoinMultiplier())));
        double probability = baseProbability * (harder
                ? StarStreamConfig.upgradeProbabilityMultiplier()
                : StarStreamConfig.downgradeProbabilityMultiplier());
        // Both balances are checked up front, but nothing is charged unless the scenario accepts
        // the change.
        if (CoinManager.balance(constellation) < coins
                || ConstellationData.probability(constellation) < probability) {
            return fail(constellation, "Changing that scenario costs " + coins
                    + " Coins and " + Math.round(probability) + " Probability.");
        }
        boolean changed = world
                ? WorldScenarioManager.interveneDifficulty(target.getServer(), harder)
                : ScenarioManager.interveneDifficulty(target, harder);
        if (!changed) {
            return fail(constellation, "The scenario could not accept that difficulty change.");
        }
        CoinManager.take(constellation, coins);
        spendProbability(constellation, probability);
        return 1;
    }

    /**
     * A loan is priced from the sell price and a permanent gift from the buy price, each times the
     * stack count and a configured multiplier, with a floor of 1. Probability is paid before the
     * stack leaves the main hand. The target receives a copy, dropped at their feet when their
     * inventory is full. A loan records an expiry at the current game tick plus the loan seconds
     * times 20.
     */
    public static int transferHeldItem(ServerPlayer constellation,
                                       ServerPlayer target,
                                       boolean loan) {
        if (validWatchedTarget(constellation, target) == null) {
            return fail(constellation, "Invalid channel target.");
        }
        ItemStack held = constellation.getMainHandItem();
        if (held.isEmpty()) {
            return fail(constellation, "Hold the exact stack you want to send.");
        }
        double unit = loan
                ? ScenarioShop.starStreamSellPrice(held)
                : ScenarioShop.starStreamBuyPrice(held);
        double cost = Math.max(1.0, unit * held.getCount()
                * (loan
                ? StarStreamConfig.loanItemSellMultiplier()
                : StarStreamConfig.permanentItemBuyMultiplier()));
        if (!spendProbability(constellation, cost)) {
            return fail(constellation, "That transfer costs " + Math.round(cost) + " Probability.");
        }

        ItemStack sent = held.copy();
        constellation.setItemInHand(InteractionHand.MAIN_HAND, ItemStack.EMPTY);
        if (!target.getInventory().add(sent.copy())) {
            target.drop(sent.copy(), false);
        }
        if (loan) {
            recordLoan(target, constellation.getUUID(), sent,
                    target.level().getGameTime()
                            + StarStreamConfig.itemLoanSeconds() * 20L);
        }
        return 1;
    }

    /**
     * The EP cost scales with the constellation's strength relative to the scenario. Example:
     * 1,000,000 max EP in a level 2 scenario (recommended 150,000) gives a ratio of about 6.7,
     * capped at 4. The base is own EP times the configured fraction times that factor, raised to
     * at least the configured minimum and minimum fraction, and never above half the own EP, here
     * 500,000.
     */
    public static int descend(ServerPlayer constellation, ServerPlayer target) {
        ServerPlayer owner = validWatchedTarget(constellation, target);
        if (owner == null || !hasActiveScenario(target)) {
            return fail(constellation, "That Incarnation is not in an active scenario.");
        }
        double ownEp = Math.max(1.0, EnergyHelper.getMaxEP(constellation));
        int level = Math.max(0, currentScenarioLevel(target));
        double recommended = recommendedScenarioEp(level);
        double factor = Math.max(StarStreamConfig.descentMinimumDifficultyFactor(),
                Math.min(4.0, ownEp / recommended));
        double base = ownEp * StarStreamConfig.descentBaseEpFraction() * factor;
        double cost = Math.min(ownEp * 0.5, Math.max(Math.max(
                                StarStreamConfig.descentMinimumEp(),
                                ownEp * StarStreamConfig.descentMinimumEpFraction()),
                        base));
        if (!RegressorCommand.deductSponsorEp(constellation, cost)) {
            return fail(constellation, "Descending costs " + Math.round(cost) + " current EP.");
        }

        // Descent turns the viewer into a survival player beside the target; the tick sends them
        // back when the target leaves its scenario. While descended, blocksWatcherCommand no
        // longer applies. All of the descender's skills are put on the configured cooldown.
        CompoundTag data = persisted(constellation);
        data.putBoolean(DESCENDED, true);
        data.putUUID(DESCENT_TARGET, target.getUUID());
        save(constellation, data);
        constellation.setCamera(constellation);
        constellation.setGameMode(GameType.SURVIVAL);
        constellation.teleportTo(target.serverLevel(), target.getX() + 1.0,
                target.getY(), target.getZ() + 1.0, Set.of(), target.getYRot(), target.getXRot());
        for (ManasSkillInstance skill : SkillAPI.getSkillsFrom(constellation).getLearnedSkills()) {
            skill.setCoolDowns(StarStreamConfig.descentSkillCooldownSeconds() * 20);
            skill.markDirty();
        }
        return 1;
    }

    /**
     * Ends a descent and returns the player to spectating above the owner. The watch itself and
     * its saved return point stay.
     */
    private static void returnToWatcher(ServerPlayer constellation, ServerPlayer owner) {
        CompoundTag data = persisted(constellation);
        data.remove(DESCENDED);
        data.remove(DESCENT_TARGET);
        save(constellation, data);
        constellation.setGameMode(GameType.SPECTATOR);
        constellation.teleportTo(owner.serverLevel(), owner.getX(), owner.getY() + 2.0,
                owner.getZ(), Set.of(), owner.getYRot(), owner.getXRot());
    }

    private static boolean hasActiveScenario(ServerPlayer target) {
        return ScenarioManager.hasActiveScenario(target)
                || WorldScenarioManager.isActiveParticipant(target);
    }

    /**
     * World-scenario participation takes priority over a personal scenario. Callers treat a
     * negative result as no active scenario.
     */
    private static int currentScenarioLevel(ServerPlayer target) {
        if (WorldScenarioManager.isActiveParticipant(target)) {
            return WorldScenarioManager.currentDifficultyLevel(target.getServer());
        }
        return ScenarioManager.activeDifficultyLevel(target);
    }

    /**
     * Maps difficulty levels 0..9 to the reward names passed to CoinManager.scenarioReward; level
     * 9 and anything else map to mythical.
     */
    private static String difficultyName(int level) {
        return switch (level) {
            case 0 -> "f";
            case 1 -> "e";
            case 2 -> "d";
            case 3 -> "c";
            case 4 -> "b";
            case 5 -> "a";
            case 6 -> "s";
            case 7 -> "historical";
            case 8 -> "narrative";
            default -> "mythical";
        };
    }

    /**
     * Recommended EP per level, used in descent pricing; for example, a level 4 scenario expects
     * 750,000 EP.
     */
    private static double recommendedScenarioEp(int level) {
        return switch (level) {
            case 0 -> 25_000.0;
            case 1 -> 75_000.0;
            case 2 -> 150_000.0;
            case 3 -> 300_000.0;
            case 4 -> 750_000.0;
            case 5 -> 1_500_000.0;
            case 6 -> 3_000_000.0;
            case 7 -> 7_500_000.0;
            case 8 -> 25_000_000.0;
            default -> 75_000_000.0;
        };
    }

    /**
     * Returns the watched owner when every condition holds, so callers get the owner without a
     * second lookup. The target must be a two-sided member of a live channel that the awakened
     * constellation is watching; any failure gives null.
     */
    private static ServerPlayer validWatchedTarget(ServerPlayer constellation,
                                                   ServerPlayer target) {
        if (constellation == null || target == null || constellation.getServer() == null) {
            return null;
        }
        ServerPlayer owner = watchedStreamer(constellation);
        return owner != null
                && isStreaming(owner)
                && CosmicAwakeningManager.isAwakened(constellation)
                && owner.getUUID().equals(channelOwner(target))
                && incarnations(owner).contains(target.getUUID())
                ? owner
                : null;
    }

    /**
     * Rejects NaN, infinite and negative amounts. A tolerance of 0.000001 lets a balance that
     * falls short only by rounding still pay, so a balance of 99.9999995 can pay 100.
     */
    private static boolean spendProbability(ServerPlayer player, double amount) {
        if (!Double.isFinite(amount) || amount < 0.0) {
            return false;
        }
        double before = ConstellationData.probability(player);
        if (before + 0.000001 < amount) {
            return false;
        }
        ConstellationData.addProbabilityRaw(player, -amount);
        return true;
    }

    /**
     * Gives back Probability that was already spent, then reports the failure.
     */
    private static int failRefund(ServerPlayer player, double amount, String message) {
        ConstellationData.addProbabilityRaw(player, amount);
        return fail(player, message);
    }

    private static double targetEp(ServerPlayer target) {
        return Math.max(0.0, EnergyHelper.getMaxEP(target));
    }

    /**
     * Targets must be other non-Dokkaebi players in the same level, within the invitation radius,
     * compared by squared distance.
     */
    private static boolean validNearbyIncarnation(ServerPlayer owner, ServerPlayer target) {
        if (owner == null || target == null || owner == target
                || DokkaebiRace.currentStage(target) != null) {
            return false;
        }
        double radius = StarStreamConfig.invitationRadius();
        return owner.level() == target.level()
                && owner.distanceToSqr(target) <= radius * radius;
    }

    /**
     * Fills only missing keys. The share check accepts any numeric tag type, so a share stored as
     * another number type is kept rather than reset.
     */
    private static void initializeBuilder(CompoundTag data) {
        if (!data.contains(BUILDER_SHARE, Tag.TAG_ANY_NUMERIC)) {
            data.putInt(BUILDER_SHARE, StarStreamConfig.informalDokkaebiShare());
        }
        if (!data.contains(BUILDER_SPONSOR, Tag.TAG_BYTE)) {
            data.putBoolean(BUILDER_SPONSOR, true);
        }
        if (!data.contains(BUILDER_KILL, Tag.TAG_BYTE)) {
            data.putBoolean(BUILDER_KILL, true);
        }
        if (!data.contains(BUILDER_BAG, Tag.TAG_BYTE)) {
            data.putBoolean(BUILDER_BAG, false);
        }
    }

    /**
     * Overwrites every contract field. A formal contract that allows the bag also sets the
     * permanent flag, which clearChannelContract does not remove.
     */
    private static void applyContract(CompoundTag data,
                                      UUID owner,
                                      ContractTerms terms) {
        data.putUUID(CHANNEL_OWNER, owner);
        data.putBoolean(CONTRACT_FORMAL, terms.formal());
        data.putInt(CONTRACT_SHARE, terms.dokkaebiSharePercent());
        data.putBoolean(CONTRACT_SPONSOR, terms.mayReceiveSponsor());
        data.putBoolean(CONTRACT_KILL, terms.mayKillPlayers());
        data.putBoolean(CONTRACT_BAG, terms.mayUseDokkaebiBag());
        if (terms.formal() && terms.mayUseDokkaebiBag()) {
            data.putBoolean(PERMANENT_BAG, true);
        }
    }

    private static void applyNpcContract(NpcIncarnationEntity npc,
                                         UUID owner,
                                         ContractTerms terms) {
        CompoundTag data = npc.getPersistentData();
        data.putUUID(NPC_CHANNEL_OWNER, owner);
        data.putBoolean(NPC_CONTRACT_FORMAL, terms.formal());
        data.putInt(NPC_CONTRACT_SHARE, terms.dokkaebiSharePercent());
        data.putBoolean(NPC_CONTRACT_SPONSOR, terms.mayReceiveSponsor());
        data.putBoolean(NPC_CONTRACT_KILL, terms.mayKillPlayers());
        data.putBoolean(NPC_CONTRACT_BAG, terms.mayUseDokkaebiBag());
        npc.setPersistenceRequired();
    }

    /**
     * Leaves the NPC's accumulated sponsored Coins in place.
     */
    private static void clearNpcContract(NpcIncarnationEntity npc) {
        CompoundTag data = npc.getPersistentData();
        data.remove(NPC_CHANNEL_OWNER);
        data.remove(NPC_CONTRACT_FORMAL);
        data.remove(NPC_CONTRACT_SHARE);
        data.remove(NPC_CONTRACT_SPONSOR);
        data.remove(NPC_CONTRACT_KILL);
        data.remove(NPC_CONTRACT_BAG);
    }

    /**
     * Null unless the member is online and their stored owner is this owner.
     */
    private static ServerPlayer onlineMember(ServerPlayer owner, UUID memberId) {
        if (owner == null || memberId == null || owner.getServer() == null) {
            return null;
        }
        ServerPlayer member = owner.getServer().getPlayerList().getPlayer(memberId);
        return member != null && owner.getUUID().equals(channelOwner(member))
                ? member
                : null;
    }

    /**
     * With the owner online, removeIncarnation clears the member's contract at once. Otherwise the
     * cleanup marker is saved before clearChannelContract re-reads the tag, so both changes
     * survive, and reconcileDeferredBreach later removes the member from the owner's list. Either
     * way the member is told and may join again.
     */
    private static void breachContract(ServerPlayer member, String reason) {
        UUID ownerId = channelOwner(member);
        if (ownerId == null) {
            return;
        }
        ServerPlayer owner = member.getServer() == null
                ? null
                : member.getServer().getPlayerList().getPlayer(ownerId);
        if (owner != null) {
            removeIncarnation(owner, member.getUUID());
            owner.sendSystemMessage(Component.literal(member.getGameProfile().getName()
                            + " " + reason + "; their Behind-the-Scenes Contract was terminated "
                            + "and they were removed from the channel.")
                    .withStyle(ChatFormatting.RED));
        } else {
            CompoundTag data = persisted(member);
            data.putUUID(BREACH_OWNER_CLEANUP, ownerId);
            save(member, data);
            clearChannelContract(member);
        }
        member.sendSystemMessage(Component.literal("You " + reason + ", breaching your "
                        + "Behind-the-Scenes Contract. You were removed from the channel, "
                        + "but may join again.")
                .withStyle(ChatFormatting.RED));
    }

    /**
     * Waits until the recorded owner is online. The tag is read again after removeIncarnation
     * because that call may already have saved changes to this member, and saving the older copy
     * would undo them.
     */
    private static void reconcileDeferredBreach(ServerPlayer member) {
        CompoundTag data = persisted(member);
        if (!data.hasUUID(BREACH_OWNER_CLEANUP) || member.getServer() == null) {
            return;
        }
        ServerPlayer owner = member.getServer().getPlayerList()
                .getPlayer(data.getUUID(BREACH_OWNER_CLEANUP));
        if (owner == null) {
            return;
        }
        removeIncarnation(owner, member.getUUID());
        data = persisted(member);
        data.remove(BREACH_OWNER_CLEANUP);
        save(member, data);
    }

    /**
     * Consuming a revocation from the world data is one-shot, so the contract is cleared and the
     * message shown once.
     */
    private static void reconcileMembershipRevocation(ServerPlayer member) {
        if (member == null || member.getServer() == null) {
            return;
        }
        UUID owner = channelOwner(member);
        if (owner != null && StarStreamWorldData.get(member.getServer())
                .consumePlayerRevocation(owner, member.getUUID())) {
            clearChannelContract(member);
            member.displayClientMessage(Component.literal(
                            "Your previous Dokkaebi removed you from their channel.")
                    .withStyle(ChatFormatting.GRAY), true);
        }
    }

    private static void reconcileNpcRevocation(MinecraftServer server,
                                               NpcIncarnationEntity npc) {
        if (server == null || npc == null) {
            return;
        }
        UUID owner = npcChannelOwner(npc);
        if (owner != null && StarStreamWorldData.get(server)
                .consumeNpcRevocation(owner, npc.getUUID())) {
            clearNpcContract(npc);
        }
    }

    private static void clearPending(ServerPlayer target) {
        CompoundTag data = persisted(target);
        removePending(data);
        save(target, data);
    }

    private static void removePending(CompoundTag data) {
        data.remove(PENDING_OWNER);
        data.remove(PENDING_FORMAL);
        data.remove(PENDING_SHARE);
        data.remove(PENDING_SPONSOR);
        data.remove(PENDING_KILL);
        data.remove(PENDING_BAG);
    }

    private static void removeContractRequest(CompoundTag data) {
        data.remove(CONTRACT_REQUEST);
        data.remove(REQUEST_SHARE);
        data.remove(REQUEST_SPONSOR);
        data.remove(REQUEST_KILL);
        data.remove(REQUEST_BAG);
    }

    /**
     * Also drops any contract request, since it belonged to the old channel. Bag permanence and
     * message settings stay.
     */
    private static void clearChannelContract(ServerPlayer target) {
        CompoundTag data = persisted(target);
        data.remove(CHANNEL_OWNER);
        data.remove(CONTRACT_FORMAL);
        data.remove(CONTRACT_SHARE);
        data.remove(CONTRACT_SPONSOR);
        data.remove(CONTRACT_KILL);
        data.remove(CONTRACT_BAG);
        removeContractRequest(data);
        save(target, data);
    }

    /**
     * Removes every watch and descent key, which makes watchingOwner null and stops the player
     * counting as a viewer.
     */
    private static void clearWatcher(CompoundTag data) {
        data.remove(WATCHING_OWNER);
        data.remove(WATCH_RETURN_DIMENSION);
        data.remove(WATCH_RETURN_X);
        data.remove(WATCH_RETURN_Y);
        data.remove(WATCH_RETURN_Z);
        data.remove(WATCH_RETURN_YAW);
        data.remove(WATCH_RETURN_PITCH);
        data.remove(WATCH_RETURN_MODE);
        data.remove(WATCH_WARNING_TICK);
        data.remove(WATCH_CAMERA_TARGET);
        data.remove(DESCENDED);
        data.remove(DESCENT_TARGET);
    }

    /**
     * Appends to the existing loan list, so several loans of the same stack are tracked
     * separately. The stack is stored only when it serializes to a compound.
     */
    private static void recordLoan(ServerPlayer target,
                                   UUID lender,
                                   ItemStack stack,
                                   long until) {
        CompoundTag data = persisted(target);
        ListTag loans = data.getList(LOANS, Tag.TAG_COMPOUND);
        CompoundTag loan = new CompoundTag();
        loan.putUUID("Lender", lender);
        loan.putLong("Until", until);
        Tag serialized = stack.save(target.registryAccess());
        if (serialized instanceof CompoundTag compound) {
            loan.put("Stack", compound.copy());
        }
        loans.add(loan);
        data.put(LOANS, loans);
        save(target, data);
    }

    /**
     * Walks the list from the end, so removing an entry does not shift entries still to be
     * visited. An expired loan waits until its lender is online.
     */
    private static void tickLoans(ServerPlayer borrower) {
        CompoundTag data = persisted(borrower);
        ListTag loans = data.getList(LOANS, Tag.TAG_COMPOUND);
        if (loans.isEmpty()) {
            return;
        }
        boolean changed = false;
        long now = borrower.level().getGameTime();
        for (int i = loans.size() - 1; i >= 0; i--) {
            CompoundTag loan = loans.getCompound(i);
            if (now < loan.getLong("Until")) {
                continue;
            }
            UUID lenderId = loan.hasUUID("Lender") ? loan.getUUID("Lender") : null;
            if (lenderId == null || borrower.getServer() == null
                    || borrower.getServer().getPlayerList().getPlayer(lenderId) == null) {
                continue;
            }
            ItemStack expected = ItemStack.parseOptional(borrower.registryAccess(), loan.getCompound("Stack").copy());
            // Recovered items go to the lender. If only part is found, the loan is rewritten with
            // the missing count: a 16-item loan with 10 found returns 10 and keeps a loan for 6. A
            // loan with nothing found stays unchanged and is retried on the next tick.
            ItemStack recovered = recoverLoanedStack(borrower, expected);
            if (!recovered.isEmpty() && lenderId != null) {
                queueOrDeliverReturn(borrower.getServer(), lenderId, recovered);
            }
            if (!recovered.isEmpty()) {
                int missing = Math.max(0, expected.getCount() - recovered.getCount());
                if (missing == 0) {
                    loans.remove(i);
                } else {
                    ItemStack remainder = expected.copyWithCount(missing);
                    Tag serialized = remainder.save(borrower.registryAccess());
                    if (serialized instanceof CompoundTag compound) {
                        loan.put("Stack", compound.copy());
                    }
                    loans.set(i, loan);
                }
                changed = true;
            }
        }
        if (changed) {
            data.put(LOANS, loans);
            save(borrower, data);
        }
    }

    /**
     * Takes matching stacks, with the same item and components, from slot 0 upward until the
     * expected count is met, shrinking them in place. Returns a copy of the expected stack with
     * the count actually taken, or empty when none was found.
     */
    private static ItemStack recoverLoanedStack(ServerPlayer borrower,
                                                ItemStack expected) {
        if (expected.isEmpty()) {
            return ItemStack.EMPTY;
        }
        int remaining = expected.getCount();
        for (int slot = 0; slot < borrower.getInventory().getContainerSize() && remaining > 0; slot++) {
            ItemStack found = borrower.getInventory().getItem(slot);
            if (!ItemStack.isSameItemSameComponents(found, expected)) {
                continue;
            }
            int take = Math.min(remaining, found.getCount());
            found.shrink(take);
            remaining -= take;
        }
        int recovered = expected.getCount() - remaining;
        return recovered <= 0 ? ItemStack.EMPTY : expected.copyWithCount(recovered);
    }

    /**
     * Gives the stack to an online lender, dropping it at the lender's feet when their inventory
     * is full.
     */
    private static void queueOrDeliverReturn(MinecraftServer server,
                                             UUID lenderId,
                                             ItemStack stack) {
        if (server == null || stack.isEmpty()) {
            return;
        }
        ServerPlayer lender = server.getPlayerList().getPlayer(lenderId);
        if (lender != null) {
            if (!lender.getInventory().add(stack.copy())) {
                lender.drop(stack.copy(), false);
            }
        }
    }

    /**
     * Gives every stored stack, dropping it when the inventory is full, then removes the whole
     * list. Unparsable entries read as empty and are skipped.
     */
    private static void deliverPendingReturns(ServerPlayer player) {
        CompoundTag data = persisted(player);
        ListTag values = data.getList(PENDING_RETURNS, Tag.TAG_COMPOUND);
        if (values.isEmpty()) {
            return;
        }
        for (int i = 0; i < values.size(); i++) {
            ItemStack stack = ItemStack.parseOptional(player.registryAccess(), values.getCompound(i));
            if (stack.isEmpty()) {
                continue;
            }
            if (!player.getInventory().add(stack.copy())) {
                player.drop(stack.copy(), false);
            }
        }
        data.remove(PENDING_RETURNS);
        save(player, data);
    }

    /**
     * Returns a copy of the sub-compound, or a new empty tag when it is absent or the player is
     * null, so edits have no effect until save writes the whole compound back. Two copies held at
     * once can overwrite each other's changes, which is why some callers re-read after calling
     * another method.
     */
    private static CompoundTag persisted(ServerPlayer player) {
        if (player == null) {
            return new CompoundTag();
        }
        CompoundTag root = player.getPersistentData();
        return root.contains(PLAYER_PERSISTED, Tag.TAG_COMPOUND)
                ? root.getCompound(PLAYER_PERSISTED).copy()
                : new CompoundTag();
    }

    /**
     * Replaces the entire sub-compound; a null player is ignored.
     */
    private static void save(ServerPlayer player, CompoundTag data) {
        if (player != null) {
            player.getPersistentData().put(PLAYER_PERSISTED, data);
        }
    }

    /**
     * Parses a semicolon-joined UUID list, skipping blank and malformed entries. The LinkedHashSet
     * drops duplicates and keeps the stored order, so a string with an empty segment and a
     * repeated UUID yields each UUID once.
     */
    private static Set<UUID> readUuids(String raw) {
        Set<UUID> out = new LinkedHashSet<>();
        if (raw == null || raw.isBlank()) {
            return out;
        }
        for (String value : raw.split(";")) {
            try {
                if (!value.isBlank()) {
                    out.add(UUID.fromString(value));
                }
            } catch (IllegalArgumentException ignored) {
                // Malformed entries are skipped.
            }
        }
        return out;
    }

    /**
     * Inverse of readUuids: entries separated by semicolons with no trailing separator; an empty
     * collection gives an empty string.
     */
    private static String join(Collection<UUID> values) {
        StringBuilder out = new StringBuilder();
        for (UUID value : values) {
            if (!out.isEmpty()) {
                out.append(';');
            }
            out.append(value);
        }
        return out.toString();
    }

    /**
     * Treats a negative current total as 0 and ignores non-positive additions. The test current >
     * Long.MAX_VALUE - add detects overflow before it happens, so Long.MAX_VALUE - 5 plus 10
     * returns Long.MAX_VALUE.
     */
    private static long saturatingAdd(long current, long add) {
        if (current < 0L) {
            current = 0L;
        }
        if (add <= 0L) {
            return current;
        }
        return current > Long.MAX_VALUE - add ? Long.MAX_VALUE : current + add;
    }

    /**
     * Turns line breaks into spaces, trims, and keeps at most the first 180 characters; null
     * becomes an empty string.
     */
    private static String safeMessage(String message) {
        if (message == null) {
            return "";
        }
        String safe = message.replace('\n', ' ').replace('\r', ' ').trim();
        return safe.length() <= 180 ? safe : safe.substring(0, 180);
    }

    /**
     * Shows the message in red on the action bar and returns 0, the failure result of the
     * command-style methods, which return 1 on success.
     */
    private static int fail(ServerPlayer player, String message) {
        if (player != null) {
            player.displayClientMessage(Component.literal(message)
                    .withStyle(ChatFormatting.RED), true);
        }
        return 0;
    }
}
