/*
 * Holds the combat state of the Judgement skills in static server-side maps and advances it in
 * tick, which expects to run once per server tick. Damage events enter through
 * handleIncomingDamage: direct hits by an owner add KARMA, and a hit on an owning player may be
 * cancelled and stored as a pending QTE. handleQteAnswer, or the deadline check in tick, then
 * either grants the dodge rewards or replays the stored hit through reapply. Delayed actions and
 * Final Corridors are also run from tick. leave, onDeath and onLogout drop an entity's entries and
 * restore any corridor it was part of.
 */
package com.jz.jeremistensura.skill;

import com.jz.jeremistensura.network.HubNetwork;
import com.jz.jeremistensura.registry.ModGameRules;
import com.jz.jeremistensura.registry.ModSkills;
import com.jz.jeremistensura.registry.ModSounds;

import io.github.manasmods.manascore.skill.api.SkillAPI;
import io.github.manasmods.tensura.registry.attribute.TensuraAttributes;
import io.github.manasmods.tensura.storage.TensuraStorages;
import io.github.manasmods.tensura.storage.ep.IExistence;
import io.github.manasmods.tensura.util.EnergyHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.Clearable;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.neoforge.event.entity.living.LivingHealEvent;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;

/**
 * Shared state of Judgement and Last Judgement: the W/A/S/D Dodge QTE (33% of direct hostile hits; the stored hit
 * lands on a miss), KARMA (10 s, refreshed by direct hits, bursts every 2 s for 0.5% max HP and SHP per level),
 * Blue Soul, delayed techniques and the Final Corridor. Server memory only, except the lethal-dodge counter.
 */
public final class JudgementManager {
    /** GLFW key codes of W, A, S, D, as JudgementClient reads and answers them. */
    private static final int[] KEYS = {87, 65, 83, 68};
    /**
     * Key inside the PlayerPersisted compound; it counts dodged hits whose raw amount was at least
     * the player's health, and the code here only ever increments it.
     */
    private static final String LETHAL_DODGES = "JeremisJudgementLethalDodges";
    /**
     * Package-visible so JudgementSkill can share it: the game time at which the next Dodge charge
     * returns, absent when no restore is pending.
     */
    static final String DODGE_RESTORE_AT = "JeremisJudgementDodgeRestoreAt";

    /**
     * serial ties a client answer to this one prompt; deadline already includes the grace ticks;
     * source and amount are the cancelled hit, replayed on a miss.
     */
    private record Qte(int serial, int key, long deadline, DamageSource source, float amount, boolean lethal) {
    }

    /**
     * max is fixed when the entry is first created (10 if that first source owns Last Judgement,
     * else 5) and is not raised by later sources; nextBurst stays 0 only until the first addKarma.
     */
    private static final class Karma {
        final LivingEntity entity;
        final int max;
        int level;
        long expires;
        long nextBurst;

        Karma(LivingEntity entity, int max) {
            this.entity = entity;
            this.max = max;
        }
    }

    private record BlueSoul(LivingEntity target, UUID owner, long until) {
    }

    private record Scheduled(long at, Runnable action) {
    }

    /**
     * center is the owner's block position at the start; replaced holds the original state of
     * every block in the 7x6x7 box, and blockEntities the saved data of those that had block
     * entities, both used to restore the area in endCorridor.
     */
    private static final class Corridor {
        final ServerPlayer owner;
        final LivingEntity target;
        final ServerLevel level;
        final BlockPos center;
        final long start;
        final Map<BlockPos, BlockState> replaced = new HashMap<>();
        final Map<BlockPos, CompoundTag> blockEntities = new HashMap<>();

        Corridor(ServerPlayer owner, LivingEntity target, long start) {
            this.owner = owner;
            this.target = target;
            this.level = owner.serverLevel();
            this.center = owner.blockPosition();
            this.start = start;
        }
    }

    /**
     * At most one pending prompt per player; handleIncomingDamage starts no new QTE while one
     * exists.
     */
    private static final Map<UUID, Qte> QTES = new HashMap<>();
    /**
     * Game time until which every incoming hit on the player is cancelled, set right after a
     * successful dodge.
     */
    private static final Map<UUID, Long> INVULNERABLE_UNTIL = new HashMap<>();
    /**
     * Players currently taking a replayed hit; handleIncomingDamage ignores them so the replay
     * cannot start another QTE or add KARMA.
     */
    private static final Set<UUID> REAPPLYING = new HashSet<>();
    private static final Map<UUID, Karma> KARMA = new HashMap<>();
    private static final Map<UUID, BlueSoul> BLUE_SOULS = new HashMap<>();
    /**
     * Every owner that ever Blue Souled a target; unlike BLUE_SOULS it is not emptied on expiry,
     * only by onDeath, onLogout or init, and it gates the Final Corridor.
     */
    private static final Map<UUID, Set<UUID>> BLUE_SOULED_BY = new HashMap<>();
    private static final List<Scheduled> SCHEDULED = new ArrayList<>();
    private static final List<Corridor> CORRIDORS = new ArrayList<>();
    /**
     * Only increases; init does not reset it, so a stale answer cannot match a newer prompt.
     */
    private static int nextSerial;

    private JudgementManager() {
    }

    /**
     * INVULNERABLE_UNTIL and REAPPLYING are left as they are here.
     */
    public static void init() {
        QTES.clear();
        KARMA.clear();
        BLUE_SOULS.clear();
        BLUE_SOULED_BY.clear();
        SCHEDULED.clear();
        CORRIDORS.clear();
    }

    public static boolean ownsJudgement(LivingEntity entity) {
        var skills = SkillAPI.getSkillsFrom(entity);
        return skills.getSkill(ModSkills.JUDGEMENT.get()).isPresent() || ownsLastJudgement(entity);
    }

    private static boolean ownsLastJudgement(LivingEntity entity) {
        return SkillAPI.getSkillsFrom(entity).getSkill(ModSkills.LAST_JUDGEMENT_LORD_OF_CONSEQUENCE.get()).isPresent();
    }

    private static long now(LivingEntity entity) {
        return entity.level().getGameTime();
    }

    /**
     * The action runs on the first tick whose time is at or past now plus delayTicks, so a delay
     * of 0 runs on the next tick.
     */
    public static void schedule(LivingEntity owner, int delayTicks, Runnable action) {
        SCHEDULED.add(new Scheduled(now(owner) + delayTicks, action));
    }

    /**
     * Example: the first hit creates level 1 with a burst 40 ticks later; each further hit adds
     * one up to max and pushes expiry 200 ticks out, while nextBurst is left alone, so bursts keep
     * a steady 40-tick beat. Self-hits and dead targets are ignored.
     */
    public static void addKarma(LivingEntity target, LivingEntity source) {
        if (target == source || !target.isAlive()) return;
        Karma karma = KARMA.computeIfAbsent(target.getUUID(), id -> new Karma(target, ownsLastJudgement(source) ? 10 : 5));
        karma.level = Math.min(karma.max, karma.level + 1);
        karma.expires = now(target) + 200L;
        if (karma.nextBurst == 0L) karma.nextBurst = now(target) + 40L;
    }

    public static int karma(LivingEntity target) {
        Karma karma = KARMA.get(target.getUUID());
        return karma == null ? 0 : karma.level;
    }

    /** A failed Final Corridor: KARMA jumps to its maximum and withers the target. */
    public static void overloadKarma(LivingEntity target, LivingEntity source) {
        // Called first so an entry exists; if addKarma ignored the target, karma stays null and
        // only the wither applies.
        addKarma(target, source);
        Karma karma = KARMA.get(target.getUUID());
        if (karma != null) karma.level = karma.max;
        target.addEffect(new MobEffectInstance(MobEffects.WITHER, 200, 1));
    }

    public static void blueSoul(LivingEntity target, LivingEntity owner, int ticks) {
        // Reapplying replaces the expiry outright, which can shorten an active Blue Soul.
        BLUE_SOULS.put(target.getUUID(), new BlueSoul(target, owner.getUUID(), now(target) + ticks));
        BLUE_SOULED_BY.computeIfAbsent(target.getUUID(), id -> new HashSet<>()).add(owner.getUUID());
    }

    public static boolean hadBlueSoulFrom(LivingEntity target, LivingEntity owner) {
        return BLUE_SOULED_BY.getOrDefault(target.getUUID(), Set.of()).contains(owner.getUUID());
    }

    public static int lethalPerfectDodges(ServerPlayer player) {
        // Reads 0 when the key was never written.
        return persisted(player).getInt(LETHAL_DODGES);
    }

    static CompoundTag persisted(ServerPlayer player) {
        // Creates the sub-compound on first use and returns the stored one, so callers' writes
        // land in the player's persistent data.
        CompoundTag root = player.getPersistentData();
        if (!root.contains("PlayerPersisted")) root.put("PlayerPersisted", new CompoundTag());
        return root.getCompound("PlayerPersisted");
    }

    public static void handleIncomingDamage(LivingIncomingDamageEvent event) {
        LivingEntity victim = event.getEntity();
        // Replayed hits pass through untouched.
        if (victim.level().isClientSide() || REAPPLYING.contains(victim.getUUID())) return;
        DamageSource source = event.getSource();
        // Only hits whose direct entity is the attacker itself add KARMA, and this runs before the
        // checks below, so it applies even when the hit is then cancelled.
        if (source.getEntity() instanceof LivingEntity attacker && attacker != victim
                && source.getDirectEntity() == attacker && ownsJudgement(attacker)) {
            addKarma(victim, attacker);
        }
        if (!(victim instanceof ServerPlayer player) || !ownsJudgement(player)) return;
        long now = now(player);
        // During the window after a dodge every hit is cancelled, including ones with no living
        // attacker.
        if (INVULNERABLE_UNTIL.getOrDefault(player.getUUID(), 0L) > now) {
            event.setCanceled(true);
            return;
        }
        // A QTE needs a living attacker other than the player, no pending prompt, and a random
        // roll below 0.33.
        if (!(source.getEntity() instanceof LivingEntity attacker) || attacker == player
                || QTES.containsKey(player.getUUID()) || player.getRandom().nextFloat() >= 0.33F) return;
        event.setCanceled(true);
        int key = KEYS[player.getRandom().nextInt(KEYS.length)];
        // Example: at time 1000 with the 20-tick window the deadline is 1024; an answer at 1024
        // still counts, one at 1025 fails.
        int duration = ownsLastJudgement(player) ? 16 : 20;
        int serial = ++nextSerial;
        QTES.put(player.getUUID(), new Qte(serial, key, now + duration + 4L, source, event.getAmount(),
                event.getAmount() >= player.getHealth()));
        HubNetwork.sendJudgementQte(player, serial, key, duration);
    }

    public static void handleQteAnswer(ServerPlayer player, int serial, int pressedKey) {
        Qte qte = QTES.get(player.getUUID());
        // Answers with an old or repeated serial are ignored.
        if (qte == null || qte.serial() != serial) return;
        // Removed before any replay, so reapply never sees this prompt as still pending.
        QTES.remove(player.getUUID());
        if (pressedKey != qte.key() || now(player) > qte.deadline()) {
            reapply(player, qte);
            return;
        }
        long now = now(player);
        INVULNERABLE_UNTIL.put(player.getUUID(), now + 7L);
        player.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SPEED, 40, 1));
        IExistence existence = TensuraStorages.getExistenceFrom(player);
        double max = EnergyHelper.getMaxMagicule(player);
        // Restores 2% of max magicule, capped at max; with a max of 10000 that is 200.
        existence.setMagicule(Math.min(max, existence.getMagicule() + max * 0.02D));
        existence.markDirty();
        CompoundTag data = persisted(player);
        if (qte.lethal()) data.putInt(LETHAL_DODGES, data.getInt(LETHAL_DODGES) + 1);
        // Overwrites any pending charge restore with one 100 ticks from now.
        data.putLong(DODGE_RESTORE_AT, now + 100L);
        player.displayClientMessage(Component.literal("Perfect dodge!").withStyle(ChatFormatting.AQUA), true);
    }

    private static void reapply(ServerPlayer player, Qte qte) {
        REAPPLYING.add(player.getUUID());
        try {
            player.hurt(qte.source(), qte.amount());
        } finally {
            REAPPLYING.remove(player.getUUID());
        }
    }

    public static void handleHealing(LivingHealEvent event) {
        // Applies while any KARMA entry exists, including an expired one until tickKarma removes
        // it.
        if (KARMA.containsKey(event.getEntity().getUUID())) event.setAmount(event.getAmount() * 0.5F);
    }

    public static void tick(MinecraftServer server) {
        long now = server.overworld().getGameTime();
        // Iterates a key copy because entries are removed inside the loop; an offline player's
        // prompt is dropped without a replay.
        for (UUID id : List.copyOf(QTES.keySet())) {
            Qte qte = QTES.get(id);
            ServerPlayer player = server.getPlayerList().getPlayer(id);
            if (player == null) QTES.remove(id);
            else if (now > qte.deadline()) {
                QTES.remove(id);
                reapply(player, qte);
            }
        }
        INVULNERABLE_UNTIL.values().removeIf(until -> until <= now);
        tickKarma(now);
        tickBlueSouls(now);
        List<Scheduled> due = new ArrayList<>();
        // Due tasks are collected first and run afterwards, so an action that calls schedule does
        // not touch SCHEDULED mid-iteration; such new tasks wait for a later tick.
        SCHEDULED.removeIf(task -> task.at() <= now && due.add(task));
        due.forEach(task -> task.action().run());
        // A copy, because tickCorridor may end and remove the corridor.
        for (Corridor corridor : List.copyOf(CORRIDORS)) tickCorridor(corridor, now);
    }

    private static void tickKarma(long now) {
        Iterator<Karma> it = KARMA.values().iterator();
        while (it.hasNext()) {
            Karma karma = it.next();
            LivingEntity target = karma.entity;
            // Dead, removed or expired entries are dropped before any burst.
            if (!target.isAlive() || target.isRemoved() || karma.expires <= now) {
                it.remove();
                continue;
            }
            if (karma.nextBurst > now) continue;
            karma.nextBurst = now + 40L;
            // Example: level 5 gives 0.025, so a 20 max-HP target takes 0.5 damage and loses 2.5%
            // of its max SHP, floored at 0.
            double fraction = 0.005D * karma.level;
            target.hurt(target.damageSources().magic(), (float) (target.getMaxHealth() * fraction));
            IExistence existence = TensuraStorages.getExistenceFrom(target);
            double shp = target.getAttributeValue(TensuraAttributes.MAX_SPIRITUAL_HEALTH) * fraction;
            existence.setSpiritualHealth(Math.max(0.0D, existence.getSpiritualHealth() - shp));
            existence.markDirty();
        }
    }

    private static void tickBlueSouls(long now) {
        Iterator<BlueSoul> it = BLUE_SOULS.values().iterator();
        while (it.hasNext()) {
            BlueSoul soul = it.next();
            LivingEntity target = soul.target();
            if (!target.isAlive() || soul.until() <= now) {
                it.remove();
                continue;
            }
            // Punishes only on game ticks that are multiples of 10; the checks run sprinting, then
            // airborne, then horizontal movement, and the first match decides the damage.
            if (now % 10L != 0L) continue;
            float punishment = target.isSprinting() ? 3.0F : !target.onGround() ? 2.0F
                    : target.getDeltaMovement().horizontalDistanceSqr() > 0.003D ? 1.0F : 0.0F;
            if (punishment > 0.0F) target.hurt(target.damageSources().magic(), punishment);
        }
    }

    /** Seals owner and target in a 5x5 bone room; the cinematic ends in the execution gamerule's verdict. */
    public static boolean startFinalCorridor(ServerPlayer owner, LivingEntity target) {
        // Refuses if either side is already in a corridor.
        if (isInCorridor(owner) || isInCorridor(target)) return false;
        Corridor corridor = new Corridor(owner, target, now(owner));
        for (int x = -3; x <= 3; x++) {
            for (int y = -1; y <= 4; y++) {
                for (int z = -3; z <= 3; z++) {
                    // The outer ring and the floor and roof layers become bone; the inner 5x4x5
                    // becomes air.
                    boolean shell = Math.abs(x) == 3 || Math.abs(z) == 3 || y == -1 || y == 4;
                    BlockPos pos = corridor.center.offset(x, y, z);
                    corridor.replaced.put(pos, corridor.level.getBlockState(pos));
                    BlockEntity blockEntity = corridor.level.getBlockEntity(pos);
                    if (blockEntity != null) {
                        corridor.blockEntities.put(pos, blockEntity.saveWithFullMetadata(corridor.level.registryAccess()));
                        // Contents are saved first and then cleared, so replacing the block does
                        // not spill them.
                        Clearable.tryClear(blockEntity);
                    }
                    corridor.level.setBlock(pos, shell ? Blocks.BONE_BLOCK.defaultBlockState() : Blocks.AIR.defaultBlockState(), 3);
                }
            }
        }
        CORRIDORS.add(corridor);
        // Seated after registration so tickCorridor and isInCorridor already see the corridor.
        seat(corridor);
        corridor.level.playSound(null, corridor.center, ModSounds.FINAL_CORRIDOR_SONG.get(), SoundSource.RECORDS, 1.0F, 1.0F);
        cutscene(corridor, 40, "* it's a beautiful day outside.");
        return true;
    }

    private static void seat(Corridor corridor) {
        BlockPos c = corridor.center;
        // Both are placed on the center row, the owner at the middle of block x-2 and the target
        // at the middle of block x+2, four blocks apart.
        corridor.owner.teleportTo(c.getX() - 1.5D, c.getY(), c.getZ() + 0.5D);
        corridor.target.teleportTo(c.getX() + 2.5D, c.getY(), c.getZ() + 0.5D);
    }

    private static void cutscene(Corridor corridor, int ticks, String text) {
        // The second argument is the stage number elapsed/40: 0 at start, 1 at 40, 2 at 80, 3 at
        // 140.
        HubNetwork.sendJudgementCutscene(corridor.owner, (int) (now(corridor.owner) - corridor.start) / 40, ticks, text);
        if (corridor.target instanceof ServerPlayer player) {
            HubNetwork.sendJudgementCutscene(player, (int) (now(player) - corridor.start) / 40, ticks, text);
            player.sendSystemMessage(Component.literal(text).withStyle(ChatFormatting.WHITE));
        }
        corridor.owner.sendSystemMessage(Component.literal(text).withStyle(ChatFormatting.WHITE));
    }

    private static void tickCorridor(Corridor corridor, long now) {
        long elapsed = now - corridor.start;
        // A dead owner or target ends the corridor at once with no verdict.
        if (!corridor.owner.isAlive() || !corridor.target.isAlive()) {
            endCorridor(corridor);
            return;
        }
        // Pulls the target back when more than 1.5 blocks from its seat; the owner is never
        // re-seated.
        if (corridor.target.distanceToSqr(corridor.center.getX() + 2.5D, corridor.center.getY(), corridor.center.getZ() + 0.5D) > 2.25D) {
            seat(corridor);
        }
        // The stage checks use exact elapsed values, so each line fires only on the tick that
        // matches exactly.
        if (elapsed == 40L) cutscene(corridor, 40, "* on days like these, kids like you...");
        if (elapsed == 80L) cutscene(corridor, 60, "* should be burning in hell.");
        // Hits at elapsed 90, 100, 110, 120 and 130: five hits of 2 damage, each adding KARMA.
        if (elapsed > 80L && elapsed < 140L && elapsed % 10L == 0L) {
            corridor.target.hurt(corridor.owner.damageSources().indirectMagic(corridor.owner, corridor.owner), 2.0F);
            addKarma(corridor.target, corridor.owner);
        }
        if (elapsed == 140L) cutscene(corridor, 20, "...");
        if (elapsed >= 160L) {
            if (corridor.level.getGameRules().getBoolean(ModGameRules.EXECUTION)) {
                corridor.target.hurt(corridor.owner.damageSources().genericKill(), Float.MAX_VALUE);
            } else {
                // With executions off the target is left at 1 health.
                corridor.target.setHealth(1.0F);
                corridor.owner.sendSystemMessage(Component.literal("* ...but the execution is forbidden here.")
                        .withStyle(ChatFormatting.GRAY));
            }
            endCorridor(corridor);
        }
    }

    private static void endCorridor(Corridor corridor) {
        // remove returns false for a corridor already ended, so ending twice does nothing.
        if (!CORRIDORS.remove(corridor)) return;
        corridor.replaced.forEach((pos, state) -> {
            corridor.level.setBlock(pos, state, 3);
            CompoundTag tag = corridor.blockEntities.get(pos);
            // Saved data is loaded into the block entity the restored block creates at the same
            // position.
            BlockEntity blockEntity = tag == null ? null : corridor.level.getBlockEntity(pos);
            if (blockEntity != null) {
                blockEntity.loadWithComponents(tag, corridor.level.registryAccess());
                blockEntity.setChanged();
            }
        });
    }

    private static boolean isInCorridor(LivingEntity entity) {
        return CORRIDORS.stream().anyMatch(c -> c.owner == entity || c.target == entity);
    }

    public static boolean protectsBlock(ServerLevel level, BlockPos pos) {
        // Covers every position in the box, the air inside included, while the corridor is active.
        return CORRIDORS.stream().anyMatch(c -> c.level == level && c.replaced.containsKey(pos));
    }

    private static void leave(LivingEntity entity) {
        // A pending prompt is dropped without its hit being replayed.
        QTES.remove(entity.getUUID());
        for (Corridor corridor : List.copyOf(CORRIDORS)) {
            if (corridor.owner == entity || corridor.target == entity) endCorridor(corridor);
        }
    }

    public static void onPreventedDeath(LivingEntity entity) {
        // Unlike onDeath this keeps KARMA and Blue Soul state.
        leave(entity);
    }

    public static void onDeath(LivingEntity entity) {
        leave(entity);
        KARMA.remove(entity.getUUID());
        BLUE_SOULS.remove(entity.getUUID());
        BLUE_SOULED_BY.remove(entity.getUUID());
    }

    public static void onLogout(ServerPlayer player) {
        onDeath(player);
        // Also clears the invulnerability window, which onDeath keeps.
        INVULNERABLE_UNTIL.remove(player.getUUID());
    }
}
