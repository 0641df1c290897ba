/*
 * Runs player-deployed cube barriers on the server in three sizes, and each size has its own
 * effect and its own MP upkeep. ACTIVE holds the runtime state of every barrier, keyed by barrier
 * id. Each barrier is mirrored by a BarrierEntity visual whose persistent data stores id, owner,
 * mode, center, allowlist and offline flag, so trackLoadedVisual can rebuild the state when that
 * entity loads again. activate creates barriers, and tick charges upkeep, applies effects and
 * collapses barriers. onLogin and onLogout switch an owner's barriers between an online state
 * (invulnerable visual, MP upkeep) and an offline state (finite visual health, no upkeep). The
 * skill event handlers and the chat and command checks read the same map, and bindServer empties
 * it whenever the server instance changes.
 */
package com.jz.jeremistensura.skill;

import com.jz.jeremistensura.domain.DomainManager;
import com.jz.jeremistensura.nebula.Nebula;
import com.jz.jeremistensura.nebula.NebulaManager;
import com.jz.jeremistensura.registry.ModEntities;
import com.jz.jeremistensura.registry.ModSkills;

import dev.architectury.event.EventResult;

import io.github.manasmods.manascore.network.api.util.Changeable;
import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.manascore.skill.api.SkillAPI;
import io.github.manasmods.manascore.skill.api.SkillEvents;
import io.github.manasmods.manascore.skill.api.Skills;
import io.github.manasmods.tensura.entity.magic.barrier.BarrierEntity;
import io.github.manasmods.tensura.entity.magic.barrier.BarrierPart;
import io.github.manasmods.tensura.storage.TensuraStorages;
import io.github.manasmods.tensura.storage.ep.IExistence;

import java.util.Collection;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.TamableAnimal;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

public final class InsideBarrierManager {
    /**
     * Per-owner cap checked in activate; the count covers every barrier the owner has in ACTIVE,
     * in any dimension, online or offline.
     */
    private static final int MAX_BARRIERS = 3;
    /**
     * Health given to the visual once per offline period; offlineDurabilityArmed keeps later calls
     * from resetting it.
     */
    private static final float OFFLINE_DURABILITY = 25000f;
    /**
     * Key in the owner player's persistent data holding allowlisted UUID strings; readAllowlist
     * falls back to it when the saved barrier key is absent.
     */
    private static final String ALLOWLIST = "JeremisInsideBarrierAllowlist";
    /**
     * These keys are written into the visual's persistent data by writeVisualData and read back by
     * trackLoadedVisual; renaming one stops saved visuals from being recognised on load.
     */
    private static final String BARRIER_ID = "JeremisInsideBarrierId";
    private static final String BARRIER_OWNER = "JeremisInsideBarrierOwner";
    private static final String BARRIER_MODE = "JeremisInsideBarrierMode";
    private static final String BARRIER_CENTER_X = "JeremisInsideBarrierCenterX";
    private static final String BARRIER_CENTER_Y = "JeremisInsideBarrierCenterY";
    private static final String BARRIER_CENTER_Z = "JeremisInsideBarrierCenterZ";
    private static final String BARRIER_ALLOWLIST = "JeremisInsideBarrierSavedAllowlist";
    private static final String BARRIER_OFFLINE = "JeremisInsideBarrierOffline";

    /**
     * radius is the half edge of an axis-aligned cube (see inside), and upkeep is the MP charged
     * per 20-tick charge in tick, doubled while a stronger entity is inside.
     */
    public enum Mode {
        TEN(10, 100_000), TWENTY_FIVE(25, 25_000), ONE_HUNDRED(100, 5_000);
        final double radius;
        final double upkeep;

        Mode(double radius, double upkeep) {
            this.radius = radius;
            this.upkeep = upkeep;
        }

        /**
         * Any mode index other than 1 or 2, negatives included, falls back to TEN.
         */
        static Mode fromSkillMode(int mode) {
            return switch (mode) {
                case 1 -> TWENTY_FIVE;
                case 2 -> ONE_HUNDRED;
                default -> TEN;
            };
        }
    }

    /**
     * Runtime record of one barrier. id, owner, dimension, center and mode never change, while
     * visual (the UUID of the current BarrierEntity, or null) and the flags change with the
     * owner's online state.
     */
    private static final class ActiveBarrier {
        final UUID id;
        final UUID owner;
        final ResourceKey<Level> dimension;
        final Vec3 center;
        final Mode mode;
        final Set<UUID> allowlist;
        UUID visual;
        boolean ownerOffline;
        boolean offlineDurabilityArmed;
        /**
         * Level game time at or after which the next TEN cooldown pulse fires; starting at zero
         * makes the first tick pulse at once.
         */
        long nextCooldownPulse;

        ActiveBarrier(UUID id, UUID owner, ResourceKey<Level> dimension, Vec3 center, Mode mode,
                Collection<UUID> allowlist) {
            this.id = id;
            this.owner = owner;
            this.dimension = dimension;
            this.center = center;
            this.mode = mode;
            // Copied into a fresh HashSet, so the clear and add calls made later on this barrier
            // never touch the caller's collection.
            this.allowlist = new HashSet<>(allowlist);
        }
    }

    /**
     * Insertion order makes containing and containingForeignTen return the earliest-created match
     * when barriers overlap. Removal while iterating is done only through the iterator, which
     * avoids ConcurrentModificationException.
     */
    private static final Map<UUID, ActiveBarrier> ACTIVE = new LinkedHashMap<>();
    /**
     * Compared by identity in bindServer to tell when a different server instance is running.
     */
    private static MinecraftServer activeServer;
    private static boolean initialized;

    private InsideBarrierManager() {
    }

    public static void init() {
        // Guards against registering the two skill handlers twice.
        if (initialized) return;
        initialized = true;
        SkillEvents.ACTIVATE_SKILL.register(InsideBarrierManager::onSkillActivation);
        SkillEvents.TOGGLE_SKILL.register(InsideBarrierManager::onSkillToggle);
    }

    /**
     * Returns true only when a barrier was deployed or an allowlist entry was toggled; the sneak
     * path always returns false, even when it dispels a barrier.
     */
    public static boolean activate(ServerPlayer player, int skillMode) {
        if (player == null || player.level().isClientSide()) return false;
        // Binding before any read of ACTIVE drops barriers left over from an earlier server
        // instance.
        bindServer(player.serverLevel().getServer());
        // Sneaking turns activation into a dispel and never deploys.
        if (player.isShiftKeyDown()) {
            if (!dispelLookedAtOrContaining(player)) {
                action(player, "No owned Inside Barrier selected.", ChatFormatting.GRAY);
            }
            return false;
        }
        Mode mode = Mode.fromSkillMode(skillMode);
        // In the 100-block mode a living target other than the caster, within 32 blocks, toggles
        // the allowlist instead of deploying; with no such target the call deploys as usual.
        if (mode == Mode.ONE_HUNDRED) {
            LivingEntity target = NewSkillSupport.target(player, 32.0);
            if (target != null && target != player) {
                toggleAllowlist(player, target);
                return true;
            }
        }
        // Counts the caster's barriers in every dimension, including any left running while they
        // were offline.
        long owned = ACTIVE.values().stream().filter(barrier -> barrier.owner.equals(player.getUUID())).count();
        if (owned >= MAX_BARRIERS) {
            action(player, "You may maintain only three Inside Barriers.", ChatFormatting.RED);
            return false;
        }
        // The center is the player's feet position, so the cube reaches one radius below the feet
        // as well as above.
        Vec3 center = player.position();
        ActiveBarrier barrier = new ActiveBarrier(
                UUID.randomUUID(), player.getUUID(), player.level().dimension(), center, mode,
                readAllowlist(player.getPersistentData()));
        // The barrier is registered before the visual spawns. If create fails, the barrier simply
        // has no visual, and ensureVisual in tick retries.
        ACTIVE.put(barrier.id, barrier);
        spawnVisual(player.serverLevel(), player, barrier);
        // The casts trim the text; for ONE_HUNDRED it reads "100 block radius (5000 MP/s)".
        action(player, "Inside Barrier deployed: " + (int) mode.radius + " block radius (" + (long) mode.upkeep + " MP/s).",
                ChatFormatting.DARK_AQUA);
        return true;
    }

    /**
     * For each barrier, in order: it is dropped when its level is missing or its online owner is
     * dead; its visual is kept online or offline; its mode effect runs; particles are sent every 5
     * ticks; and MP upkeep is charged every 20 ticks while the owner is online.
     */
    public static void tick(MinecraftServer server) {
        if (server == null) return;
        bindServer(server);
        // Scheduling uses the overworld clock, while applyCooldownPulse reads the barrier's own
        // level clock.
        long now = server.overworld().getGameTime();
        Iterator<ActiveBarrier> iterator = ACTIVE.values().iterator();
        while (iterator.hasNext()) {
            ActiveBarrier barrier = iterator.next();
            ServerPlayer owner = server.getPlayerList().getPlayer(barrier.owner);
            ServerLevel level = server.getLevel(barrier.dimension);
            // An owner who is absent (null) keeps the barrier alive in its offline state; only a
            // dead owner who is online collapses it here.
            if (level == null || (owner != null && !owner.isAlive())) {
                discardVisual(server, barrier);
                iterator.remove();
                continue;
            }

            // This only sets the flag; it is cleared by onLogin or configureOnlineVisual.
            if (owner == null) barrier.ownerOffline = true;
            BarrierEntity visual = loadedVisual(level, barrier);
            // Offline branch. A loaded visual is armed and re-pinned, and the barrier ends once
            // that visual has no health or has been removed. If there is no visual but the chunk
            // at the center is loaded, the visual is gone and the barrier ends. If that chunk is
            // unloaded, the barrier waits for trackLoadedVisual.
            if (barrier.ownerOffline) {
                if (visual != null) {
                    armOfflineDurability(visual, barrier);
                    maintainVisualGeometry(visual, barrier);
                    // Only the map entry is removed here; discardVisual is not called for this
                    // visual.
                    if (visual.getHealth() <= 0f || visual.isRemoved()) {
                        iterator.remove();
                        continue;
                    }
                } else if (level.hasChunkAt(BlockPos.containing(barrier.center))) {
                    iterator.remove();
                    continue;
                }
            } else if (owner != null) {
                // Respawns a missing visual when the center chunk is loaded and reapplies the
                // online settings on each call.
                visual = ensureVisual(level, owner, barrier);
            }

            // Mode effects run whether or not the owner is online.
            if (barrier.mode == Mode.TEN) applyCooldownPulse(level, barrier);
            if (barrier.mode == Mode.ONE_HUNDRED) enforceHundredBlockBoundary(server, level, barrier);

            if (now % 5L == 0L) spawnBoundaryParticles(level, barrier);
            if (!barrier.ownerOffline && owner != null && now % 20L == 0L) {
                // Example: a TWENTY_FIVE barrier holding a living entity with higher EP than the
                // owner costs 50,000 per charge instead of 25,000.
                double cost = barrier.mode.upkeep * (containsHigherEp(level, owner, barrier) ? 2.0 : 1.0);
                IExistence existence = TensuraStorages.getExistenceFrom(owner);
                // The 0.001 slack lets a pool of 24,999.9995 still pay 25,000; the Math.max below
                // then floors the result at zero.
                if (existence.getMagicule() + 0.001 < cost) {
                    discardVisual(server, barrier);
                    iterator.remove();
                    action(owner, "Inside Barrier collapsed: not enough MP.", ChatFormatting.RED);
                } else {
                    existence.setMagicule(Math.max(0.0, existence.getMagicule() - cost));
                    existence.markDirty();
                }
            }
        }
    }

    /**
     * Removes every barrier this player owns in all dimensions and discards each visual that is
     * currently loaded.
     */
    public static void dispelAll(ServerPlayer owner) {
        if (owner == null) return;
        Iterator<ActiveBarrier> iterator = ACTIVE.values().iterator();
        while (iterator.hasNext()) {
            ActiveBarrier barrier = iterator.next();
            if (!barrier.owner.equals(owner.getUUID())) continue;
            discardVisual(owner.serverLevel().getServer(), barrier);
            iterator.remove();
        }
    }

    /**
     * Refreshes each owned barrier's allowlist from the player's saved list, so the offline
     * barrier keeps the latest entries. Loaded visuals are armed now, which also writes the
     * allowlist and offline flag into their data; visuals in unloaded chunks are armed later by
     * tick or trackLoadedVisual.
     */
    public static void onLogout(ServerPlayer owner) {
        if (owner == null) return;
        for (ActiveBarrier barrier : ACTIVE.values()) {
            if (!barrier.owner.equals(owner.getUUID())) continue;
            barrier.allowlist.clear();
            barrier.allowlist.addAll(readAllowlist(owner.getPersistentData()));
            barrier.ownerOffline = true;
            ServerLevel level = owner.getServer() == null ? null : owner.getServer().getLevel(barrier.dimension);
            if (level != null) {
                BarrierEntity visual = loadedVisual(level, barrier);
                if (visual != null) armOfflineDurability(visual, barrier);
            }
        }
    }

    /**
     * Clearing offlineDurabilityArmed means the next logout sets the 25,000 health afresh. Loaded
     * visuals become invulnerable again with maximum health.
     */
    public static void onLogin(ServerPlayer owner) {
        if (owner == null || owner.getServer() == null) return;
        // If the server instance changed, ACTIVE is emptied here, so the loop below finds nothing.
        bindServer(owner.getServer());
        for (ActiveBarrier barrier : ACTIVE.values()) {
            if (!barrier.owner.equals(owner.getUUID())) continue;
            barrier.ownerOffline = false;
            barrier.offlineDurabilityArmed = false;
            barrier.allowlist.clear();
            barrier.allowlist.addAll(readAllowlist(owner.getPersistentData()));
            ServerLevel level = owner.getServer().getLevel(barrier.dimension);
            if (level != null) {
                BarrierEntity visual = loadedVisual(level, barrier);
                if (visual != null) configureOnlineVisual(visual, owner, barrier);
            }
        }
    }

    /**
     * Called with any loaded entity; it acts only on INSIDE_BARRIER-type BarrierEntity instances
     * in a server level, and rebuilds or refreshes their ActiveBarrier from the saved data.
     */
    public static void trackLoadedVisual(Entity entity) {
        if (!(entity instanceof BarrierEntity visual)
                || entity.getType() != ModEntities.INSIDE_BARRIER.get()
                || !(entity.level() instanceof ServerLevel level)) return;
        CompoundTag data = visual.getPersistentData();
        // Visuals lacking either saved UUID are left in the world untouched and untracked.
        if (!data.hasUUID(BARRIER_ID) || !data.hasUUID(BARRIER_OWNER)) return;
        MinecraftServer server = level.getServer();
        bindServer(server);
        UUID id = data.getUUID(BARRIER_ID);
        Mode mode;
        // Mode is saved by enum name, and a name that matches no constant discards the visual.
        try {
            mode = Mode.valueOf(data.getString(BARRIER_MODE));
        } catch (IllegalArgumentException invalid) {
            visual.discard();
            return;
        }
        // Without a saved center, the center is rebuilt by adding one radius to the entity
        // position, which undoes visualOrigin.
        Vec3 center = data.contains(BARRIER_CENTER_X)
                ? new Vec3(data.getDouble(BARRIER_CENTER_X), data.getDouble(BARRIER_CENTER_Y), data.getDouble(BARRIER_CENTER_Z))
                : visual.position().add(0.0, mode.radius, 0.0);
        // An id that is already tracked keeps its existing state (center, mode, allowlist); only
        // the visual pointer and the flags below are refreshed.
        ActiveBarrier barrier = ACTIVE.computeIfAbsent(id, ignored -> new ActiveBarrier(
                id, data.getUUID(BARRIER_OWNER), level.dimension(), center, mode, readAllowlist(data)));
        barrier.visual = visual.getUUID();
        barrier.ownerOffline = server.getPlayerList().getPlayer(barrier.owner) == null;
        // Restores the armed flag only for an offline owner whose visual was saved as offline, so
        // armOfflineDurability below leaves the entity's current health alone instead of resetting
        // it to 25,000.
        barrier.offlineDurabilityArmed = barrier.ownerOffline && data.getBoolean(BARRIER_OFFLINE);
        visual.parts = new BarrierPart[0];
        visual.noPhysics = true;
        maintainVisualGeometry(visual, barrier);
        if (barrier.ownerOffline) armOfflineDurability(visual, barrier);
    }

    /**
     * Forgets all runtime state. Visuals stay in the world and are picked up again by
     * trackLoadedVisual when they load.
     */
    public static void shutdown(MinecraftServer server) {
        ACTIVE.clear();
        activeServer = null;
    }

    /**
     * Blocks teleporting for any entity inside any 25-block barrier, the owner included, and for
     * any entity inside a 100-block barrier that isAllowed rejects.
     */
    public static boolean blocksTeleport(Entity entity) {
        if (entity == null) return false;
        if (containing(entity, Mode.TWENTY_FIVE) != null) return true;
        MinecraftServer server = entity.getServer();
        if (server == null) return false;
        for (ActiveBarrier barrier : ACTIVE.values()) {
            if (barrier.mode == Mode.ONE_HUNDRED
                    && barrier.dimension.equals(entity.level().dimension())
                    && inside(barrier, centerOf(entity))
                    && !isAllowed(server, barrier, entity)) return true;
        }
        return false;
    }

    /**
     * Quick check that lets the chat paths skip all work when no 25-block barrier exists.
     */
    public static boolean hasChatBarriers() {
        return ACTIVE.values().stream().anyMatch(barrier -> barrier.mode == Mode.TWENTY_FIVE);
    }

    /**
     * Returns true when it has delivered the message itself, and false to let normal chat proceed.
     * Normal chat proceeds when neither the sender nor any online player is inside a 25-block
     * barrier.
     */
    public static boolean routeChat(ServerPlayer sender, Component message) {
        if (sender == null || message == null || !hasChatBarriers()) return false;
        if (sender.getServer() == null) return false;
        boolean senderInside = containing(sender, Mode.TWENTY_FIVE) != null;
        boolean protectedRecipientExists = sender.getServer().getPlayerList().getPlayers().stream()
                .anyMatch(player -> containing(player, Mode.TWENTY_FIVE) != null);
        if (!senderInside && !protectedRecipientExists) return false;
        // Builds the line with the standard player chat translation key, so it looks like ordinary
        // chat but is sent as a system message.
        Component line = Component.translatable("chat.type.text", sender.getDisplayName(), message);
        for (ServerPlayer recipient : sender.getServer().getPlayerList().getPlayers()) {
            // Example: with the sender inside barrier A, a recipient inside A gets the line, but a
            // recipient outside every chat barrier does not.
            if (canShareChat(sender, recipient)) recipient.sendSystemMessage(line);
        }
        return true;
    }

    /**
     * Returns true to block the command. Only the listed chat commands are considered, after
     * stripping a leading slash and any namespace prefix, so "/minecraft:tell Bob hi" is checked
     * as tell.
     */
    public static boolean blocksChatCommand(ServerPlayer sender, String raw) {
        if (sender == null || raw == null || !hasChatBarriers()) return false;
        String command = raw.stripLeading();
        if (command.startsWith("/")) command = command.substring(1);
        // At most three pieces: the command name, a possible target name and the rest.
        String[] pieces = command.split("\\s+", 3);
        if (pieces.length == 0) return false;
        String root = pieces[0].toLowerCase(java.util.Locale.ROOT);
        int namespace = root.indexOf(':');
        if (namespace >= 0) root = root.substring(namespace + 1);
        if (!root.equals("msg") && !root.equals("tell") && !root.equals("w")
                && !root.equals("whisper") && !root.equals("r") && !root.equals("reply")
                && !root.equals("me") && !root.equals("say") && !root.equals("teammsg")
                && !root.equals("tm")) return false;
        // Direct messages are blocked only when the named player is online and the two cannot
        // share chat; an unknown name is left to the command itself.
        if (root.equals("msg") || root.equals("tell") || root.equals("w") || root.equals("whisper")) {
            if (pieces.length < 2 || sender.getServer() == null) return false;
            ServerPlayer target = sender.getServer().getPlayerList().getPlayerByName(pieces[1]);
            return target != null && !canShareChat(sender, target);
        }
        // Other commands are blocked for a sender inside a 25-block barrier, and say and me are
        // blocked for everyone while any such barrier exists.
        return containing(sender, Mode.TWENTY_FIVE) != null || root.equals("say") || root.equals("me");
    }

    /**
     * Handler for ACTIVATE_SKILL; interruptFalse cancels the activation and pass lets it run.
     */
    private static EventResult onSkillActivation(Changeable<ManasSkillInstance> selected, LivingEntity actor,
                                                 int heldTicks, int mode) {
        if (actor == null || actor.level().isClientSide() || selected == null || selected.isEmpty()) {
            return EventResult.pass();
        }
        ManasSkillInstance instance = selected.get();
        // Only a TEN barrier owned by someone else counts, so owners use their own skills freely
        // inside it.
        ActiveBarrier ten = containingForeignTen(actor);
        // Sneaking with the Inside Barrier skill is exempt, so activate can still run its dispel
        // path inside a foreign barrier.
        boolean emergencyDispel = isInsideBarrierSkill(instance) && actor.isShiftKeyDown();
        if (ten != null && !emergencyDispel) {
            // Raises the blocked skill's cooldown to at least 100 ticks for the requested mode.
            setBarrierCooldown(actor, instance, mode);
            // heldTicks of zero limits the notice to the first tick of a press.
            if (actor instanceof ServerPlayer player && heldTicks == 0) {
                action(player, "This barrier refreshes a five-second skill cooldown every four seconds.",
                        ChatFormatting.DARK_AQUA);
            }
            return EventResult.interruptFalse();
        }
        // Spatial skills are cancelled for anyone inside a 25-block barrier, owner included.
        if (containing(actor, Mode.TWENTY_FIVE) != null
                && DomainManager.isSpatialSkill(instance, mode)) {
            if (actor instanceof ServerPlayer player && heldTicks == 0) {
                action(player, "Teleportation cannot cross the 25-block Inside Barrier.", ChatFormatting.DARK_AQUA);
            }
            return EventResult.interruptFalse();
        }
        return EventResult.pass();
    }

    /**
     * Handler for TOGGLE_SKILL with the same rules as activation, using mode 0 for both the
     * cooldown and the spatial check.
     */
    private static EventResult onSkillToggle(Changeable<ManasSkillInstance> selected, LivingEntity actor) {
        if (actor == null || actor.level().isClientSide() || selected == null || selected.isEmpty()) {
            return EventResult.pass();
        }
        ManasSkillInstance instance = selected.get();
        if (containingForeignTen(actor) != null
                && (!isInsideBarrierSkill(instance) || !actor.isShiftKeyDown())) {
            setBarrierCooldown(actor, instance, 0);
            return EventResult.interruptFalse();
        }
        if (containing(actor, Mode.TWENTY_FIVE) != null
                && DomainManager.isSpatialSkill(instance, 0)) {
            return EventResult.interruptFalse();
        }
        return EventResult.pass();
    }

    /**
     * Every 80 ticks it raises every mode cooldown of each living entity inside, except the owner,
     * to at least 100 ticks; a cooldown of 30 becomes 100, while 250 is left as it is.
     */
    private static void applyCooldownPulse(ServerLevel level, ActiveBarrier barrier) {
        long now = level.getGameTime();
        if (now < barrier.nextCooldownPulse) return;
        barrier.nextCooldownPulse = now + 80L;
        for (LivingEntity living : livingInside(level, barrier)) {
            if (barrier.owner.equals(living.getUUID())) continue;
            Skills skills = SkillAPI.getSkillsFrom(living);
            boolean changed = false;
            for (ManasSkillInstance instance : skills.getLearnedSkills()) {
                // Treats a skill that reports zero modes as having mode 0.
                int modes = Math.max(1, instance.getModes());
                for (int mode = 0; mode < modes; mode++) {
                    if (instance.getCoolDown(mode) < 100) {
                        instance.setCoolDown(100, mode);
                        changed = true;
                    }
                }
            }
            // Marks storage dirty only when a cooldown was actually raised.
            if (changed) skills.markDirty();
        }
    }

    /**
     * Clamps mode into 0..modes-1; for example mode 5 on a three-mode skill becomes 2, and a skill
     * reporting zero modes uses 0.
     */
    private static void setBarrierCooldown(LivingEntity actor, ManasSkillInstance instance, int mode) {
        if (instance == null) return;
        int safeMode = Math.max(0, Math.min(mode, Math.max(0, instance.getModes() - 1)));
        // Never shortens an existing longer cooldown.
        instance.setCoolDown(Math.max(100, instance.getCoolDown(safeMode)), safeMode);
        SkillAPI.getSkillsFrom(actor).markDirty();
    }

    /**
     * Requires EP strictly above the owner's; an equal value does not double the upkeep.
     */
    private static boolean containsHigherEp(ServerLevel level, ServerPlayer owner, ActiveBarrier barrier) {
        double ownerEp = TensuraStorages.getExistenceFrom(owner).getEP();
        for (LivingEntity target : livingInside(level, barrier)) {
            if (target == owner) continue;
            if (TensuraStorages.getExistenceFrom(target).getEP() > ownerEp) return true;
        }
        return false;
    }

    /**
     * The box query returns any entity whose hitbox overlaps the cube, so the filter narrows that
     * to entities whose body center is inside.
     */
    private static List<LivingEntity> livingInside(ServerLevel level, ActiveBarrier barrier) {
        AABB area = new AABB(barrier.center, barrier.center).inflate(barrier.mode.radius);
        return level.getEntitiesOfClass(LivingEntity.class, area,
                living -> living.isAlive() && inside(barrier, centerOf(living)));
    }

    private static void enforceHundredBlockBoundary(MinecraftServer server, ServerLevel level, ActiveBarrier barrier) {
        // The four-block margin also catches entities just outside the walls whose movement may
        // cross them.
        AABB area = new AABB(barrier.center, barrier.center).inflate(barrier.mode.radius + 4.0);
        for (Entity entity : level.getEntities(null, area)) {
            if (entity instanceof BarrierEntity || entity.isRemoved()) continue;
            // Previous center is the last-tick position raised by half the hitbox height, to match
            // centerOf.
            Vec3 previous = new Vec3(entity.xo, entity.yo + entity.getBbHeight() * 0.5, entity.zo);
            Vec3 current = centerOf(entity);
            boolean previousInside = inside(barrier, previous);
            boolean currentInside = inside(barrier, current);
            boolean intersects = segmentIntersectsBarrier(previous, current, barrier);
            // A crossing is a change in inside status, or a move that starts outside and whose
            // segment touches the cube, which catches entities that pass through in one tick.
            boolean crossed = previousInside != currentInside || (!previousInside && intersects);
            if (!crossed) continue;

            // Projectiles coming from outside are discarded before the allow check, whoever fired
            // them.
            if (entity instanceof Projectile && !previousInside) {
                entity.discard();
                continue;
            }
            if (isAllowed(server, barrier, entity)) continue;

            // Sends the entity back to its last-tick position and pushes it at 0.35 blocks per
            // tick toward the center if it was inside, or away from the center if it was outside.
            entity.teleportTo(entity.xo, entity.yo, entity.zo);
            Vec3 safeDirection = previousInside
                    ? barrier.center.subtract(previous)
                    : previous.subtract(barrier.center);
            // Skips the push when the previous point is almost at the center, where normalising is
            // undefined.
            if (safeDirection.lengthSqr() > 0.0001) {
                entity.setDeltaMovement(safeDirection.normalize().scale(0.35));
            }
        }
    }

    /**
     * Passes the owner, allowlisted UUIDs, animals tamed by the owner and the owner's
     * subordinates. Only players reach the Nebula check, which needs both players in the same
     * Nebula.
     */
    private static boolean isAllowed(MinecraftServer server, ActiveBarrier barrier, Entity entity) {
        if (barrier.owner.equals(entity.getUUID()) || barrier.allowlist.contains(entity.getUUID())) return true;
        if (entity instanceof TamableAnimal tamable && barrier.owner.equals(tamable.getOwnerUUID())) return true;
        if (entity instanceof LivingEntity living && AbyssalAuthorityManager.isSubordinate(barrier.owner, living)) return true;
        if (!(entity instanceof ServerPlayer player)) return false;
        Nebula ownerNebula = NebulaManager.membership(server, barrier.owner);
        Nebula targetNebula = NebulaManager.membership(server, player.getUUID());
        return ownerNebula != null && targetNebula != null && ownerNebula.id().equals(targetNebula.id());
    }

    /**
     * Rebuilds the owner's saved list without the target. If the target was absent it is appended,
     * and any duplicates of a present target are all dropped. The change is mirrored into every
     * owned barrier and into the data of its loaded visual.
     */
    private static void toggleAllowlist(ServerPlayer owner, LivingEntity target) {
        ListTag old = owner.getPersistentData().getList(ALLOWLIST, Tag.TAG_STRING);
        ListTag updated = new ListTag();
        String id = target.getUUID().toString();
        boolean removed = false;
        for (int i = 0; i < old.size(); i++) {
            String value = old.getString(i);
            if (value.equals(id)) {
                removed = true;
            } else {
                updated.add(StringTag.valueOf(value));
            }
        }
        if (!removed) {
            updated.add(StringTag.valueOf(id));
        }
        owner.getPersistentData().put(ALLOWLIST, updated);

        for (ActiveBarrier barrier : ACTIVE.values()) {
            if (!barrier.owner.equals(owner.getUUID())) continue;
            if (removed) barrier.allowlist.remove(target.getUUID());
            else barrier.allowlist.add(target.getUUID());
            BarrierEntity visual = owner.getServer() == null ? null
                    : loadedVisual(owner.getServer().getLevel(barrier.dimension), barrier);
            if (visual != null) writeAllowlist(visual.getPersistentData(), barrier.allowlist);
        }
        action(owner, target.getName().getString() + (removed
                ? " removed from the 100-block barrier allowlist."
                : " added to the 100-block barrier allowlist."),
                removed ? ChatFormatting.GRAY : ChatFormatting.AQUA);
    }

    /**
     * First picks the owned barrier, in the owner's dimension, whose cube the 192-block look ray
     * touches, taking the one whose center is nearest the eye. Otherwise it picks the smallest
     * owned barrier containing the player's center, so the innermost of nested barriers goes
     * first.
     */
    private static boolean dispelLookedAtOrContaining(ServerPlayer owner) {
        Vec3 eye = owner.getEyePosition();
        Vec3 end = eye.add(owner.getLookAngle().normalize().scale(192.0));
        ActiveBarrier looked = ACTIVE.values().stream()
                .filter(barrier -> barrier.owner.equals(owner.getUUID())
                        && barrier.dimension.equals(owner.level().dimension()))
                .filter(barrier -> segmentIntersectsBarrier(eye, end, barrier))
                .min(Comparator.comparingDouble(barrier -> eye.distanceToSqr(barrier.center)))
                .orElse(null);
        if (looked == null) {
            looked = ACTIVE.values().stream()
                    .filter(barrier -> barrier.owner.equals(owner.getUUID()) && inside(barrier, centerOf(owner)))
                    .min(Comparator.comparingDouble(barrier -> barrier.mode.radius))
                    .orElse(null);
        }
        if (looked == null) return false;
        remove(owner.serverLevel().getServer(), looked);
        action(owner, "Inside Barrier dispelled.", ChatFormatting.DARK_AQUA);
        return true;
    }

    private static void remove(MinecraftServer server, ActiveBarrier barrier) {
        discardVisual(server, barrier);
        ACTIVE.remove(barrier.id);
    }

    /**
     * Players outside every chat barrier share chat with each other; otherwise they must share at
     * least one barrier. A sender in barriers A and B reaches a recipient in B only. retainAll
     * changes only the fresh set built by chatBarrierIds.
     */
    private static boolean canShareChat(ServerPlayer sender, ServerPlayer recipient) {
        Set<UUID> senderBarriers = chatBarrierIds(sender);
        Set<UUID> recipientBarriers = chatBarrierIds(recipient);
        if (senderBarriers.isEmpty() && recipientBarriers.isEmpty()) return true;
        senderBarriers.retainAll(recipientBarriers);
        return !senderBarriers.isEmpty();
    }

    private static Set<UUID> chatBarrierIds(Entity entity) {
        Set<UUID> result = new HashSet<>();
        for (ActiveBarrier barrier : ACTIVE.values()) {
            if (barrier.mode == Mode.TWENTY_FIVE
                    && barrier.dimension.equals(entity.level().dimension())
                    && inside(barrier, centerOf(entity))) result.add(barrier.id);
        }
        return result;
    }

    /**
     * Returns the first match in insertion order, or null.
     */
    private static ActiveBarrier containing(Entity entity, Mode mode) {
        if (entity == null) return null;
        for (ActiveBarrier barrier : ACTIVE.values()) {
            if (barrier.mode == mode
                    && barrier.dimension.equals(entity.level().dimension())
                    && inside(barrier, centerOf(entity))) return barrier;
        }
        return null;
    }

    private static ActiveBarrier containingForeignTen(Entity entity) {
        if (entity == null) return null;
        for (ActiveBarrier barrier : ACTIVE.values()) {
            if (barrier.mode == Mode.TEN
                    && !barrier.owner.equals(entity.getUUID())
                    && barrier.dimension.equals(entity.level().dimension())
                    && inside(barrier, centerOf(entity))) return barrier;
        }
        return null;
    }

    /**
     * Axis-aligned cube test with inclusive faces: with radius 10 around (0,64,0), the point
     * (10,74,-10) is inside and (10.1,64,0) is not.
     */
    private static boolean inside(ActiveBarrier barrier, Vec3 point) {
        double radius = barrier.mode.radius;
        return Math.abs(point.x - barrier.center.x) <= radius
                && Math.abs(point.y - barrier.center.y) <= radius
                && Math.abs(point.z - barrier.center.z) <= radius;
    }

    /**
     * Uses the mid-height of the hitbox, so tall and short entities are judged at their body
     * center rather than at their feet.
     */
    private static Vec3 centerOf(Entity entity) {
        return entity.position().add(0.0, entity.getBbHeight() * 0.5, 0.0);
    }

    /**
     * AABB.clip reports where the segment enters the box from outside, so endpoints already inside
     * are checked separately first.
     */
    private static boolean segmentIntersectsBarrier(Vec3 start, Vec3 end, ActiveBarrier barrier) {
        return inside(barrier, start)
                || inside(barrier, end)
                || bounds(barrier).clip(start, end).isPresent();
    }

    private static AABB bounds(ActiveBarrier barrier) {
        return new AABB(barrier.center, barrier.center).inflate(barrier.mode.radius);
    }

    /**
     * Matches the instance by registry name against the registered Inside Barrier skill.
     */
    private static boolean isInsideBarrierSkill(ManasSkillInstance instance) {
        ResourceLocation id = instance == null ? null : instance.getSkillId();
        return id != null && ModSkills.INSIDE_BARRIER.get().getRegistryName().equals(id);
    }

    /**
     * Spawns a visual only when the chunk at the center is loaded; otherwise it returns null and
     * tick tries again. An existing visual is reconfigured on every call.
     */
    private static BarrierEntity ensureVisual(ServerLevel level, ServerPlayer owner, ActiveBarrier barrier) {
        BarrierEntity visual = loadedVisual(level, barrier);
        if (visual == null) {
            if (!level.hasChunkAt(BlockPos.containing(barrier.center))) return null;
            visual = spawnVisual(level, owner, barrier);
        }
        if (visual != null) configureOnlineVisual(visual, owner, barrier);
        return visual;
    }

    /**
     * Builds a visual with no parts, no physics and zero damage, places it one radius below the
     * center and stores the barrier data on it. It is invulnerable only while the owner is online.
     */
    private static BarrierEntity spawnVisual(ServerLevel level, ServerPlayer owner, ActiveBarrier barrier) {
        BarrierEntity visual = ModEntities.INSIDE_BARRIER.get().create(level);
        if (visual == null) return null;
        visual.parts = new BarrierPart[0];
        visual.noPhysics = true;
        visual.setOwner(owner);
        visual.setNoGravity(true);
        visual.setDamage(0.0f);
        visual.setSecondaryDamage(0.0f);
        visual.setTickEachHit(Integer.MAX_VALUE);
        visual.setHealth(Float.MAX_VALUE);
        visual.setLife(Integer.MAX_VALUE);
        visual.setSize((float) barrier.mode.radius);
        visual.setVisualSize((float) barrier.mode.radius);
        visual.setHeight(0.0f);
        visual.setPos(visualOrigin(barrier));
        writeVisualData(visual, barrier);
        visual.setInvulnerable(!barrier.ownerOffline);
        level.addFreshEntity(visual);
        // The UUID is read after addFreshEntity; tick and the other lookups use it to find this
        // entity.
        barrier.visual = visual.getUUID();
        return visual;
    }

    /**
     * Null when the id is unset, the entity is not loaded in that level, or it has been removed.
     */
    private static BarrierEntity loadedVisual(ServerLevel level, ActiveBarrier barrier) {
        if (level == null || barrier == null || barrier.visual == null) return null;
        Entity entity = level.getEntity(barrier.visual);
        return entity instanceof BarrierEntity visual && !visual.isRemoved() ? visual : null;
    }

    /**
     * Clearing the flags here means a later logout re-arms the 25,000 health.
     */
    private static void configureOnlineVisual(BarrierEntity visual, ServerPlayer owner, ActiveBarrier barrier) {
        barrier.ownerOffline = false;
        barrier.offlineDurabilityArmed = false;
        visual.setOwner(owner);
        visual.setInvulnerable(true);
        visual.setHealth(Float.MAX_VALUE);
        maintainVisualGeometry(visual, barrier);
        writeVisualData(visual, barrier);
    }

    /**
     * Health is set only on the first call of an offline period, while invulnerability is dropped
     * and the offline flag and allowlist are saved on every call.
     */
    private static void armOfflineDurability(BarrierEntity visual, ActiveBarrier barrier) {
        if (!barrier.offlineDurabilityArmed) {
            visual.setHealth(OFFLINE_DURABILITY);
            barrier.offlineDurabilityArmed = true;
        }
        visual.setInvulnerable(false);
        visual.getPersistentData().putBoolean(BARRIER_OFFLINE, true);
        writeAllowlist(visual.getPersistentData(), barrier.allowlist);
    }

    /**
     * Called every tick for online and offline barriers; it resets age and life, re-pins position
     * and zeroes motion so the visual stays fixed. Size is rewritten only if it differs by more
     * than 0.001.
     */
    private static void maintainVisualGeometry(BarrierEntity visual, ActiveBarrier barrier) {
        visual.parts = new BarrierPart[0];
        visual.noPhysics = true;
        visual.setNoGravity(true);
        visual.setAge(0);
        visual.setLife(Integer.MAX_VALUE);
        if (Math.abs(visual.getSize() - (float) barrier.mode.radius) > 0.001f) {
            visual.setSize((float) barrier.mode.radius);
        }
        visual.setVisualSize((float) barrier.mode.radius);
        visual.setHeight(0.0f);
        visual.setPos(visualOrigin(barrier));
        visual.setDeltaMovement(Vec3.ZERO);
    }

    /**
     * trackLoadedVisual reverses this offset when a saved center is missing; for radius 25 and a
     * center at y 70 the entity sits at y 45.
     */
    private static Vec3 visualOrigin(ActiveBarrier barrier) {
        // The visual entity sits one radius below the barrier center.
        return barrier.center.add(0.0, -barrier.mode.radius, 0.0);
    }

    private static void writeVisualData(BarrierEntity visual, ActiveBarrier barrier) {
        CompoundTag data = visual.getPersistentData();
        data.putUUID(BARRIER_ID, barrier.id);
        data.putUUID(BARRIER_OWNER, barrier.owner);
        data.putString(BARRIER_MODE, barrier.mode.name());
        data.putDouble(BARRIER_CENTER_X, barrier.center.x);
        data.putDouble(BARRIER_CENTER_Y, barrier.center.y);
        data.putDouble(BARRIER_CENTER_Z, barrier.center.z);
        // trackLoadedVisual reads this flag back to decide whether the offline health was already
        // armed.
        data.putBoolean(BARRIER_OFFLINE, barrier.ownerOffline);
        writeAllowlist(data, barrier.allowlist);
    }

    /**
     * Prefers the list saved on a visual and falls back to the player key. Null data gives an
     * empty set, and entries that are not valid UUIDs are skipped.
     */
    private static Set<UUID> readAllowlist(CompoundTag data) {
        Set<UUID> result = new HashSet<>();
        if (data == null) {
            return result;
        }
        ListTag list = data.getList(data.contains(BARRIER_ALLOWLIST) ? BARRIER_ALLOWLIST : ALLOWLIST,
                Tag.TAG_STRING);
        for (int i = 0; i < list.size(); i++) {
            try {
                result.add(UUID.fromString(list.getString(i)));
            } catch (IllegalArgumentException ignored) {
            }
        }
        return result;
    }

    /**
     * Replaces the whole saved list each time, so removed UUIDs do not linger.
     */
    private static void writeAllowlist(CompoundTag data, Collection<UUID> allowlist) {
        ListTag list = new ListTag();
        for (UUID id : allowlist) list.add(StringTag.valueOf(id.toString()));
        data.put(BARRIER_ALLOWLIST, list);
    }

    /**
     * Seeing a different server instance, such as a new world session, drops all barriers tracked
     * for the previous one.
     */
    private static void bindServer(MinecraftServer server) {
        if (activeServer == server) return;
        ACTIVE.clear();
        activeServer = server;
    }

    /**
     * Discards the entity only if it is loaded, and clears the stored id in every case.
     */
    private static void discardVisual(MinecraftServer server, ActiveBarrier barrier) {
        if (server == null || barrier.visual == null) return;
        ServerLevel level = server.getLevel(barrier.dimension);
        if (level != null && level.getEntity(barrier.visual) instanceof BarrierEntity entity) {
            entity.discard();
        }
        barrier.visual = null;
    }

    /**
     * Each call sends 32 particles, or 48 for ONE_HUNDRED. Each one is at a random point on one of
     * the cube's six faces, chosen uniformly, and every third is a splash rather than a bubble.
     */
    private static void spawnBoundaryParticles(ServerLevel level, ActiveBarrier barrier) {
        int count = barrier.mode == Mode.ONE_HUNDRED ? 48 : 32;
        for (int i = 0; i < count; i++) {
            double radius = barrier.mode.radius;
            double first = (level.random.nextDouble() * 2.0 - 1.0) * radius;
            double second = (level.random.nextDouble() * 2.0 - 1.0) * radius;
            Vec3 point = switch (level.random.nextInt(6)) {
                case 0 -> barrier.center.add(radius, first, second);
                case 1 -> barrier.center.add(-radius, first, second);
                case 2 -> barrier.center.add(first, radius, second);
                case 3 -> barrier.center.add(first, -radius, second);
                case 4 -> barrier.center.add(first, second, radius);
                default -> barrier.center.add(first, second, -radius);
            };
            level.sendParticles(i % 3 == 0 ? ParticleTypes.SPLASH : ParticleTypes.BUBBLE,
                    point.x, point.y, point.z, 1, 0.05, 0.05, 0.05, 0.0);
        }
    }

    /**
     * Shown on the player's action bar rather than in the chat log.
     */
    private static void action(ServerPlayer player, String text, ChatFormatting color) {
        player.displayClientMessage(Component.literal(text).withStyle(color), true);
    }
}
