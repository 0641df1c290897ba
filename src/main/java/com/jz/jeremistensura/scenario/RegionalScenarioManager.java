package com.jz.jeremistensura.scenario;

import com.jz.jeremistensura.config.FeatureConfig;
import com.jz.jeremistensura.config.HostingConfig;
import com.jz.jeremistensura.gui.ScenarioTensuraMenus;
import com.jz.jeremistensura.gui.TensuraListMenu;
import com.jz.jeremistensura.incarnation.NpcIncarnationData;
import com.jz.jeremistensura.incarnation.NpcIncarnationEntity;
import com.jz.jeremistensura.incarnation.NpcIncarnationManager;
import com.jz.jeremistensura.registry.ModGameRules;
import com.jz.jeremistensura.starstream.PaidServiceManager;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.WeakHashMap;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

public final class RegionalScenarioManager {
    /**
     * Scenarios are kept per server in a weak map, so a server that is gone no longer pins its
     * scenarios. The outer map is synchronized, but each inner map is a plain LinkedHashMap.
     */
    private static final Map<MinecraftServer, Map<UUID, RegionalScenario>> ACTIVE = java.util.Collections.synchronizedMap(new WeakHashMap<>());
    private static final Map<MinecraftServer, Long> LAST_TICK = java.util.Collections.synchronizedMap(new WeakHashMap<>());
    /**
     * 600 ticks, which is 30 seconds at 20 ticks per second.
     */
    private static final long DEFAULT_NO_ACCEPT_DISCARD_TICKS = 20L * 30L;

    private RegionalScenarioManager() {
    }

    public static UUID create(ServerPlayer source, WorldScenarioManager.Grade grade, String title) {
        if (!FeatureConfig.regionalScenariosEnabled() || !ScenarioRules.enabled(source) || source == null || !(source.level() instanceof ServerLevel level)) {
            return null;
        }
        return createAt(source, level, source.blockPosition(), grade, title);
    }

    public static UUID createAt(ServerPlayer source, ServerLevel level, BlockPos center, WorldScenarioManager.Grade grade, String title) {
        if (!FeatureConfig.regionalScenariosEnabled() || !ScenarioRules.enabled(source) || source == null || level == null || center == null || grade == null) {
            if (source != null && !FeatureConfig.regionalScenariosEnabled()) {
                source.sendSystemMessage(Component.literal("Regional scenarios are disabled by server config.").withStyle(ChatFormatting.RED));
            } else if (source != null && !ScenarioRules.enabled(source)) {
                ScenarioRules.requireEnabled(source);
            }
            return null;
        }
        MinecraftServer server = source.getServer();
        long now = level.getGameTime();
        // The lifetime comes from a game rule and is never shorter than 20 ticks, even when the
        // rule is 0 or negative.
        long discardIn = Math.max(20L, server.getGameRules().getInt(ModGameRules.REGIONAL_SCENARIO_DISCARD_TICKS));
        RegionalScenario scenario = new RegionalScenario(grade, title, level, center, now, discardIn);
        // The scenario is registered before its chunk is force-loaded and an NPC is spawned for
        // it. A spawned NPC counts as joined straight away.
        scenarios(server).put(scenario.id, scenario);
        forceLoad(level, scenario, true);
        NpcIncarnationManager.maybeSpawnForRegionalScenario(level, scenario.id, grade, scenario.center).ifPresent(npc -> scenario.joinedNpcs.add(npc.getUUID()));
        return scenario.id;
    }

    public static int adminStart(ServerPlayer source, String gradeText, String challengeText) {
        if (!PaidServiceManager.requireActive(source, "Regional Scenarios")) {
            return 0;
        }
        return adminStartAt(source, source.serverLevel(), source.blockPosition(), gradeText, challengeText);
    }

    public static int adminStartAt(ServerPlayer source, ServerLevel level, BlockPos center, String gradeText, String challengeText) {
        if (!PaidServiceManager.requireActive(source, "Regional Scenarios")) {
            return 0;
        }
        Optional<WorldScenarioManager.Grade> grade = WorldScenarioManager.Grade.parse(gradeText);
        if (grade.isEmpty()) {
            source.sendSystemMessage(Component.literal("Choose f, d, c, b, a, s, historical, narrative or mythical.").withStyle(ChatFormatting.RED));
            return 0;
        }
        String title = resolveRegionalTitle(source, gradeText, challengeText);
        UUID id = createAt(source, level, center, grade.get(), title);
        if (id == null) {
            return 0;
        }
        source.sendSystemMessage(Component.literal("Created regional scenario " + id + " at " + center.getX() + " " + center.getY() + " " + center.getZ() + " using selection '" + normalizeSelection(challengeText) + "'.").withStyle(ChatFormatting.GREEN));
        return 1;
    }

    private static String resolveRegionalTitle(ServerPlayer source, String gradeText, String selection) {
        String normalized = normalizeSelection(selection);
        return HostingConfig.customScenario(normalized)
            .map(HostingConfig.CustomScenarioDefinition::title)
            .orElseGet(() -> WorldScenarioManager.describeChallenge(source.getServer(), gradeText, normalized));
    }

    private static String normalizeSelection(String selection) {
        return selection == null || selection.isBlank() ? "random" : selection.trim();
    }

    public static int accept(ServerPlayer player, String idText) {
        if (!ScenarioRules.requireEnabled(player)) {
            return 0;
        }
        RegionalScenario scenario = find(player.getServer(), idText);
        // Accepting requires being within the scenario radius. Declining and opening the card
        // allow at least 512 blocks.
        if (scenario == null || !near(player, scenario, radius(player.getServer()))) {
            return 0;
        }
        // Accepting clears any earlier offer or decline and cancels the declined-by-target discard
        // countdown.
        scenario.offeredPlayers.remove(player.getUUID());
        scenario.declinedPlayers.remove(player.getUUID());
        scenario.joinedPlayers.add(player.getUUID());
        scenario.declinedByTarget = false;
        return 1;
    }

    public static int decline(ServerPlayer player, String idText) {
        RegionalScenario scenario = find(player.getServer(), idText);
        if (scenario == null || !near(player, scenario, Math.max(radius(player.getServer()), 512))) {
            return 0;
        }
        scenario.declinedByTarget = true;
        // Each decline restarts the 600-tick countdown. The scenario is discarded when it runs out
        // with no joined players.
        scenario.noAcceptDiscardAt = player.level().getGameTime() + DEFAULT_NO_ACCEPT_DISCARD_TICKS;
        scenario.offeredPlayers.remove(player.getUUID());
        scenario.declinedPlayers.add(player.getUUID());
        scenario.joinedPlayers.remove(player.getUUID());
        return 1;
    }

    public static int decline(ServerPlayer player) {
        // This finds the nearest scenario within the plain radius, not the 512-block minimum used
        // by the card.
        RegionalScenario scenario = nearestOffer(player, radius(player.getServer()));
        return scenario == null ? 0 : decline(player, scenario.id.toString());
    }

    public static int openScenarioCard(ServerPlayer player) {
        RegionalScenario scenario = nearestOffer(player, Math.max(radius(player.getServer()), 512));
        if (scenario == null) {
            return 0;
        }
        // A player who was offered the scenario but has not answered still counts as fresh and
        // gets the accept and decline buttons.
        boolean fresh = !scenario.joinedPlayers.contains(player.getUUID()) && !scenario.declinedPlayers.contains(player.getUUID());
        openScenarioCard(player, scenario, fresh);
        return 1;
    }

    public static boolean hasNearbyScenario(ServerPlayer player) {
        return player != null && player.getServer() != null && nearestOffer(player, Math.max(radius(player.getServer()), 512)) != null;
    }

    public static boolean isActiveParticipant(ServerPlayer player) {
        if (player == null || player.getServer() == null || !FeatureConfig.regionalScenariosEnabled() || !ScenarioRules.enabled(player)) {
            return false;
        }
        for (RegionalScenario scenario : scenarios(player.getServer()).values()) {
            if (scenario.joinedPlayers.contains(player.getUUID()) && near(player, scenario, radius(player.getServer()))) {
                return true;
            }
        }
        return false;
    }

    private static void openScenarioCard(ServerPlayer player, RegionalScenario scenario, boolean fresh) {
        long now = player.level().getGameTime();
        long remaining = Math.max(0L, scenario.discardAt - now);
        java.util.List<TensuraListMenu.Entry> entries = new java.util.ArrayList<>();
        entries.add(scenarioInfo("Category", "Regional"));
        entries.add(scenarioInfo("Grade", scenario.grade.display()));
        entries.add(scenarioInfo("Time", formatTicks(remaining)));
        entries.add(scenarioInfo("Area", radius(player.getServer()) + " block radius"));
        entries.add(scenarioInfo("Players", Integer.toString(scenario.joinedPlayers.size())));
        entries.add(scenarioInfo("NPC Incarnations", Integer.toString(scenario.joinedNpcs.size())));
        if (fresh) {
            entries.add(new TensuraListMenu.Entry("ACCEPT", "", "regional_accept|" + scenario.id, "minecraft:lime_dye"));
            entries.add(new TensuraListMenu.Entry("DECLINE", "", "regional_decline|" + scenario.id, "minecraft:red_dye"));
        } else {
            entries.add(new TensuraListMenu.Entry("RETURN", "", "hub|scenario_menu", "minecraft:arrow"));
        }
        TensuraListMenu.open(player, TensuraListMenu.Kind.SCENARIO_POPUP, scenario.title + " - " + scenario.grade.display(), "", "regional_scenario|" + scenario.id, entries);
    }

    private static TensuraListMenu.Entry scenarioInfo(String title, String detail) {
        return new TensuraListMenu.Entry(title, detail, "noop", "minecraft:paper");
    }

    private static String formatTicks(long ticks) {
        // Ticks are rounded up to whole seconds. For example, 21 ticks shows "2s" and 1250 ticks
        // shows "1m 3s".
        long seconds = Math.max(0L, (ticks + 19L) / 20L);
        if (seconds >= 60L) {
            return (seconds / 60L) + "m " + (seconds % 60L) + "s";
        }
        return seconds + "s";
    }

    public static int status(ServerPlayer player) {
        return openScenarioCard(player);
    }

    public static void tick(MinecraftServer server) {
        if (server == null) {
            return;
        }
        // While the paid service is inactive, nothing runs and scenarios are kept, not discarded.
        if (!PaidServiceManager.isActive(server)) {
            return;
        }
        // When scenarios are disabled, every live one is discarded on each call.
        if (!FeatureConfig.regionalScenariosEnabled() || !ScenarioRules.enabled(server)) {
            for (UUID id : new ArrayList<>(scenarios(server).keySet())) {
                discard(server, id, "A Regional Scenario ended because scenarios were disabled.");
            }
            return;
        }
        long now = server.overworld().getGameTime();
        // put returns the previous tick, so a second call in the same game tick does nothing. The
        // comparison also handles the null returned on the first call.
        if (Long.valueOf(now).equals(LAST_TICK.put(server, now))) {
            return;
        }
        Map<UUID, RegionalScenario> map = scenarios(server);
        if (map.isEmpty()) {
            return;
        }
        List<UUID> remove = new ArrayList<>();
        // This loop works on a copy of the values and only collects ids. Removal happens after the
        // loop, because discard changes the map.
        for (RegionalScenario scenario : new ArrayList<>(map.values())) {
            ServerLevel level = server.getLevel(scenario.dimension);
            if (level == null) {
                remove.add(scenario.id);
                continue;
            }
            // A scenario ends when its lifetime is up. It also ends early when it was declined,
            // nobody has joined, and the countdown set by the last decline has passed.
            if (now >= scenario.discardAt || (scenario.declinedByTarget && scenario.joinedPlayers.isEmpty() && now >= scenario.noAcceptDiscardAt)) {
                remove.add(scenario.id);
                continue;
            }
            // Scenarios are staggered by id hash so each one scans every 10 ticks on a different
            // tick. floorMod keeps negative hashes in range 0 to 9.
            if (Math.floorMod(now + scenario.id.hashCode(), 10L) == 0L) {
                autoJoinPlayers(server, level, scenario);
                autoJoinNpcs(level, scenario);
            }
            // The action-bar status is refreshed once per second.
            if (now % 20L == 0L) {
                String time = formatTicks(Math.max(0L, scenario.discardAt - now));
                String progress = scenario.joinedPlayers.size() + " players • " + scenario.joinedNpcs.size() + " NPCs";
                for (UUID playerId : scenario.joinedPlayers) {
                    ServerPlayer player = server.getPlayerList().getPlayer(playerId);
                    if (player != null) {
                        player.displayClientMessage(Component.literal(scenario.title + " • " + time + " • " + progress).withStyle(ChatFormatting.AQUA), true);
                    }
                }
            }
        }
        for (UUID id : remove) {
            discard(server, id, "Regional scenario expired or was declined.");
        }
    }

    private static void autoJoinPlayers(MinecraftServer server, ServerLevel level, RegionalScenario scenario) {
        double range = radius(server);
        Vec3 center = new Vec3(scenario.center.getX() + 0.5D, scenario.center.getY() + 0.5D, scenario.center.getZ() + 0.5D);
        AABB box = new AABB(center, center).inflate(range);
        // The search box is a cube, while near() checks a sphere, so a player in a corner of the
        // box can be offered a scenario they cannot then accept. Creative, spectator, dead and
        // declined players are skipped.
        for (ServerPlayer player : level.getEntitiesOfClass(ServerPlayer.class, box, candidate -> !candidate.isCreative() && !candidate.isSpectator() && candidate.isAlive() && !scenario.declinedPlayers.contains(candidate.getUUID()))) {
            if (scenario.joinedPlayers.contains(player.getUUID()) || scenario.offeredPlayers.contains(player.getUUID())) {
                continue;
            }
            // add returns false if the player is already offered, so the card is queued only once
            // per player.
            if (scenario.offeredPlayers.add(player.getUUID())) {
                ScenarioTensuraMenus.queueOpen(player, target -> {
                    // The card is looked up again by id when the queued open runs. If the scenario
                    // was discarded in the meantime, no card is shown.
                    RegionalScenario active = find(target.getServer(), scenario.id.toString());
                    if (active != null && active.id.equals(scenario.id)) {
                        openScenarioCard(target, active, true);
                    }
                });
            }
        }
    }

    private static void autoJoinNpcs(ServerLevel level, RegionalScenario scenario) {
        if (!NpcIncarnationData.canJoinScenario(scenario.grade)) {
            return;
        }
        double range = radius(level.getServer());
        Vec3 center = new Vec3(scenario.center.getX() + 0.5D, scenario.center.getY() + 0.5D, scenario.center.getZ() + 0.5D);
        AABB box = new AABB(center, center).inflate(range);
        for (NpcIncarnationEntity npc : level.getEntitiesOfClass(NpcIncarnationEntity.class, box, Entity::isAlive)) {
            Optional<UUID> existing = npc.scenarioId();
            // An NPC already bound to a different scenario is left alone. Unbound NPCs are bound
            // to this one.
            if (existing.isEmpty()) {
                npc.bindToScenario(scenario.grade, NpcIncarnationData.ScenarioScope.REGIONAL, scenario.id);
                scenario.joinedNpcs.add(npc.getUUID());
            } else if (existing.get().equals(scenario.id)) {
                scenario.joinedNpcs.add(npc.getUUID());
            }
        }
    }

    public static void discard(MinecraftServer server, UUID id, String message) {
        // The scenario is removed first, so later discards of the same id do nothing. The chunk is
        // released only if its level still exists.
        RegionalScenario scenario = scenarios(server).remove(id);
        if (scenario == null) {
            return;
        }
        ServerLevel level = server.getLevel(scenario.dimension);
        if (level != null) {
            forceLoad(level, scenario, false);
        }
        NpcIncarnationManager.cleanupScenario(server, id, false);
        // An empty message discards silently, and shutdown relies on this.
        if (message != null && !message.isBlank()) {
            server.getPlayerList().broadcastSystemMessage(Component.literal(message).withStyle(ChatFormatting.GRAY), false);
        }
    }

    public static boolean isActiveScenario(MinecraftServer server, UUID id) {
        if (server == null || id == null) {
            return false;
        }
        // This uses get rather than scenarios() so that a query does not create an entry for the
        // server.
        Map<UUID, RegionalScenario> map = ACTIVE.get(server);
        return map != null && map.containsKey(id);
    }

    public static void shutdown(MinecraftServer server) {
        if (server == null) {
            return;
        }
        Map<UUID, RegionalScenario> map = ACTIVE.get(server);
        if (map != null) {
            for (UUID id : new ArrayList<>(map.keySet())) {
                discard(server, id, "");
            }
        }
        // Clearing both maps lets a restarted server begin with no scenarios and no recorded last
        // tick.
        ACTIVE.remove(server);
        LAST_TICK.remove(server);
    }

    // Matches by id prefix; an ambiguous prefix yields no result.
    private static RegionalScenario find(MinecraftServer server, String idText) {
        if (server == null || idText == null || idText.isBlank()) {
            return null;
        }
        String request = idText.toLowerCase(Locale.ROOT);
        RegionalScenario match = null;
        for (RegionalScenario candidate : scenarios(server).values()) {
            if (!candidate.id.toString().toLowerCase(Locale.ROOT).startsWith(request)) {
                continue;
            }
            if (match != null) {
                return null;
            }
            match = candidate;
        }
        return match;
    }

    private static boolean near(ServerPlayer player, RegionalScenario scenario, double radius) {
        if (player == null || scenario == null || !player.level().dimension().equals(scenario.dimension)) {
            return false;
        }
        // This is a 3D distance between block positions, compared in squared form to avoid a
        // square root.
        return distanceSqr(scenario.center, player.blockPosition()) <= radius * radius;
    }

    private static RegionalScenario nearestOffer(ServerPlayer player, double radius) {
        if (player == null || !(player.level() instanceof ServerLevel level)) {
            return null;
        }
        // This returns the closest scenario in the player's dimension within the radius, or null
        // if there is none.
        return scenarios(player.getServer()).values().stream()
            .filter(scenario -> scenario.dimension.equals(level.dimension()))
            .filter(scenario -> distanceSqr(scenario.center, player.blockPosition()) <= radius * radius)
            .min(java.util.Comparator.comparingDouble(scenario -> distanceSqr(scenario.center, player.blockPosition())))
            .orElse(null);
    }

    private static double distanceSqr(BlockPos first, BlockPos second) {
        double dx = first.getX() - second.getX();
        double dy = first.getY() - second.getY();
        double dz = first.getZ() - second.getZ();
        return dx * dx + dy * dy + dz * dz;
    }

    private static Map<UUID, RegionalScenario> scenarios(MinecraftServer server) {
        return ACTIVE.computeIfAbsent(server, ignored -> new LinkedHashMap<>());
    }

    private static int radius(MinecraftServer server) {
        // The radius game rule is never taken below 8 blocks.
        return Math.max(8, server.getGameRules().getInt(ModGameRules.REGIONAL_SCENARIO_RADIUS));
    }

    private static void forceLoad(ServerLevel level, RegionalScenario scenario, boolean enabled) {
        try {
            // Only the chunk holding the center is forced. If the call throws, the error is
            // ignored and forceLoaded keeps its old value.
            level.setChunkForced(scenario.chunk.x, scenario.chunk.z, enabled);
            scenario.forceLoaded = enabled;
        } catch (RuntimeException ignored) {
        }
    }

    private static final class RegionalScenario {
        final UUID id = UUID.randomUUID();
        final WorldScenarioManager.Grade grade;
        final String title;
        final ResourceKey<Level> dimension;
        final BlockPos center;
        final ChunkPos chunk;
        final long createdAt;
        final long discardAt;
        long noAcceptDiscardAt;
        final Set<UUID> joinedPlayers = new LinkedHashSet<>();
        final Set<UUID> offeredPlayers = new LinkedHashSet<>();
        final Set<UUID> declinedPlayers = new LinkedHashSet<>();
        final Set<UUID> joinedNpcs = new LinkedHashSet<>();
        boolean declinedByTarget;
        boolean forceLoaded;

        RegionalScenario(WorldScenarioManager.Grade grade, String title, ServerLevel level, BlockPos center, long createdAt, long discardIn) {
            this.grade = grade;
            // A null or blank title becomes "Regional Scenario".
            this.title = title == null || title.isBlank() ? "Regional Scenario" : title;
            this.dimension = level.dimension();
            this.center = center.immutable();
            this.chunk = new ChunkPos(center);
            this.createdAt = createdAt;
            // The 20-tick minimum is applied again here, so direct construction also gets at least
            // one second of life.
            this.discardAt = createdAt + Math.max(20L, discardIn);
            // This countdown only matters once declinedByTarget is set, and decline always resets
            // it before that.
            this.noAcceptDiscardAt = createdAt + DEFAULT_NO_ACCEPT_DISCARD_TICKS;
        }
    }
}
