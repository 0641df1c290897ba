/*
 * Runs the Return by Death skill on the server. Ownership is kept to one player per world through
 * Tensura's truly-unique storage in the overworld. Event hooks block other players from unlocking
 * it, block plundering and censor chat that reveals it, and tickPlayer keeps ownership consistent.
 * While the skill is held, tickPlayer samples a safe position every second and drops samples older
 * than 400 ticks. A fatal hit or a forced return then teleports the player to the oldest sample,
 * restores their pools, starts a 60-tick protection and a 4000-tick cooldown, and records the
 * killer. Cooldown, block and killer data live in the persisted sub-tag so they carry over to the
 * respawned player, while history and protection sit in ordinary persistent data.
 */
package com.jz.jeremistensura.skill;

import com.jz.jeremistensura.config.FeatureConfig;
import com.jz.jeremistensura.registry.ModSkills;
import com.jz.jeremistensura.starstream.PaidServiceManager;

import dev.architectury.event.EventResult;

import io.github.manasmods.manascore.network.api.util.Changeable;
import io.github.manasmods.manascore.skill.api.ManasSkill;
import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.manascore.skill.api.SkillAPI;
import io.github.manasmods.manascore.skill.api.SkillEvents;
import io.github.manasmods.manascore.skill.impl.SkillStorage;
import io.github.manasmods.tensura.ability.skill.Skill;
import io.github.manasmods.tensura.event.TensuraSkillEvents;
import io.github.manasmods.tensura.registry.attribute.TensuraAttributes;
import io.github.manasmods.tensura.registry.effect.TensuraMobEffects;
import io.github.manasmods.tensura.storage.TensuraStorages;
import io.github.manasmods.tensura.storage.ep.IExistence;
import io.github.manasmods.tensura.storage.unique.ITrulyUnique;
import io.github.manasmods.tensura.util.EnergyHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.regex.Pattern;

import net.minecraft.ChatFormatting;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.monster.Enemy;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.ServerChatEvent;

/**
 * Return by Death: one owner per world (Tensura's truly-unique storage under {@link #ID}); a fatal blow returns the
 * owner to a safe position about 20 seconds old. History, cooldown and recorded killers live in player data.
 */
public final class ReturnByDeathManager {
    /**
     * Skill id, also used as the key of the truly-unique ownership entry.
     */
    public static final ResourceLocation ID = ResourceLocation.fromNamespaceAndPath("jeremis_tensura", "return_by_death");
    private static final String HISTORY = "JeremisRbdHistory";
    private static final String COOLDOWN = "JeremisRbdCooldownUntil";
    private static final String PROTECTED = "JeremisRbdProtectedUntil";
    private static final String BLOCKED = "JeremisRbdBlockedUntil";
    private static final String KILLERS = "JeremisRbdKillers";
    private static final String SCENT_UNTIL = "JeremisRbdScentUntil";
    private static final String SCENT_MARK = "JeremisWitchScent";
    private static final String REPLACED = "JeremisRbdReplacementGranted";
    /**
     * 4000 ticks is 200 seconds at 20 ticks per second.
     */
    private static final int COOLDOWN_TICKS = 4000;
    /**
     * History entries older than this are pruned, so the oldest kept point is at most about 20
     * seconds old.
     */
    private static final int HISTORY_TICKS = 400;
    private static final Pattern SECRET = Pattern.compile(
            "return\\s*(by|_)?\\s*death|returnbydeath|(died|dead) and (came back|returned)|save\\s*point|time\\s*loop");
    /**
     * Maps an entity UUID to the game tick at which its grasp ends. Held in memory only, so it is
     * empty after a restart.
     */
    private static final Map<UUID, Long> GRASPED = new HashMap<>();
    /**
     * Owners released by an administrator while offline. reconcileOwner removes their skill when
     * they next tick. Memory only.
     */
    private static final Set<UUID> RELEASED = new HashSet<>();
    /**
     * Guards init so that calling it twice does not register the listeners twice.
     */
    private static boolean initialized;

    private ReturnByDeathManager() {
    }

    public static void init() {
        if (initialized) return;
        initialized = true;
        SkillEvents.UNLOCK_SKILL.register(ReturnByDeathManager::onUnlockSkill);
        SkillEvents.REMOVE_SKILL.register(ReturnByDeathManager::onRemoveSkill);
        TensuraSkillEvents.SKILL_PLUNDER.register(ReturnByDeathManager::onSkillPlunder);
        NeoForge.EVENT_BUS.addListener(ReturnByDeathManager::onChat);
    }

    private static EventResult onUnlockSkill(ManasSkillInstance instance, LivingEntity entity,
                                             Changeable<MutableComponent> reason) {
        // Only unlocks of this skill on the server are handled; everything else passes.
        if (instance == null || !ID.equals(instance.getSkillId()) || entity == null || entity.level().isClientSide()) {
            return EventResult.pass();
        }
        // Entities that are not players can never learn the skill.
        if (!(entity instanceof ServerPlayer player)) return EventResult.interruptFalse();
        if (isAuthorityAvailableFor(player)) return EventResult.pass();
        player.sendSystemMessage(Component.literal("Return by Death already belongs to someone in this world.")
                .withStyle(ChatFormatting.DARK_PURPLE));
        // Non-operators get one replacement unique skill per player. The flag is set before
        // granting, so an empty pool also uses up the chance.
        if (!player.hasPermissions(2) && !player.getPersistentData().getBoolean(REPLACED)) {
            player.getPersistentData().putBoolean(REPLACED, true);
            // Deferred to the server thread queue so the grant runs after the current unlock event
            // has finished.
            player.getServer().execute(() -> grantReplacementUnique(player));
        }
        return EventResult.interruptFalse();
    }

    private static EventResult onRemoveSkill(ManasSkillInstance removed, LivingEntity entity,
                                             Changeable<MutableComponent> reason) {
        if (removed != null && ID.equals(removed.getSkillId()) && entity instanceof ServerPlayer player) {
            // Gives up world ownership when the owner loses the skill. release checks that this
            // player really is the owner.
            release(player);
        }
        return EventResult.pass();
    }

    private static EventResult onSkillPlunder(Entity victim, Entity plunderer, boolean canSteal,
                                              Changeable<ManasSkill> selected) {
        // Vetoes any plunder whose selected skill is this one; other plunders pass.
        return selected != null && !selected.isEmpty() && selected.get() != null
                && ID.equals(selected.get().getRegistryName()) ? EventResult.interruptFalse() : EventResult.pass();
    }

    private static void onChat(ServerChatEvent event) {
        // Applies only while PaidServiceManager reports the player active. reveals also requires
        // the player to hold the skill.
        if (PaidServiceManager.isActive(event.getPlayer()) && reveals(event.getPlayer(), event.getMessage().getString())) {
            event.setCanceled(true);
        }
    }

    private static void grantReplacementUnique(ServerPlayer player) {
        SkillStorage storage = SkillAPI.getSkillsFrom(player);
        List<ManasSkill> pool = new ArrayList<>();
        for (ResourceLocation id : SkillAPI.getSkillRegistry().getIds()) {
            ManasSkill skill = SkillAPI.getSkillRegistry().get(id);
            // The pool holds Tensura UNIQUE skills that are not protected by TheOldestDreamSkill,
            // are enabled in FeatureConfig and are not already held.
            if (skill instanceof Skill tensura && tensura.getType() == Skill.SkillType.UNIQUE
                    && !TheOldestDreamSkill.isProtectedSkill(id) && FeatureConfig.skillEnabled(id)
                    && storage.getSkill(skill).isEmpty()) {
                pool.add(skill);
            }
        }
        // With nothing eligible the player gets no replacement, and no message is sent.
        if (pool.isEmpty()) return;
        ManasSkill chosen = pool.get(player.getRandom().nextInt(pool.size()));
        // storage.markDirty and the message run only when learnSkill accepts the skill.
        if (storage.learnSkill(chosen.createDefaultInstance(), Component.literal("Return by Death duplicate replacement"))) {
            storage.markDirty();
            player.sendSystemMessage(Component.literal("Replacement Unique Skill: " + chosen.getName().getString())
                    .withStyle(ChatFormatting.LIGHT_PURPLE));
        }
    }

    static ITrulyUnique unique(MinecraftServer server) {
        try {
            // Returns null when there is no server or the storage lookup throws. Callers then act
            // as if ownership were not enforced.
            return server == null ? null : TensuraStorages.getUniqueStorageFrom(server.overworld());
        } catch (RuntimeException e) {
            return null;
        }
    }

    static ServerLevel level(MinecraftServer server, String dimension) {
        ResourceLocation id = ResourceLocation.tryParse(dimension);
        // Returns null for text that is not a valid id or for a dimension that is not loaded.
        return id == null ? null : server.getLevel(ResourceKey.create(Registries.DIMENSION, id));
    }

    /** Records {@code player} as the world owner; false when someone else owns it. */
    static boolean claim(ServerPlayer player) {
        ITrulyUnique unique = unique(player.getServer());
        // Without ownership storage, every claim succeeds.
        if (unique == null) return true;
        UUID owner = unique.getOwner(ID);
        // The current owner reclaiming gets true; anyone else gets false.
        if (owner != null) return owner.equals(player.getUUID());
        unique.addSkill(ID, player.getUUID());
        return true;
    }

    static void release(ServerPlayer player) {
        ITrulyUnique unique = unique(player.getServer());
        // Clears the entry only if this player is the owner, so a player who is not the owner
        // cannot free someone else's claim.
        if (unique != null && player.getUUID().equals(unique.getOwner(ID))) unique.removeSkill(ID);
    }

    public static boolean isAuthorityAvailableFor(ServerPlayer player) {
        ITrulyUnique unique = unique(player.getServer());
        UUID owner = unique == null ? null : unique.getOwner(ID);
        return owner == null || owner.equals(player.getUUID());
    }

    public static int adminRelease(CommandSourceStack source) {
        ITrulyUnique unique = unique(source.getServer());
        UUID owner = unique == null ? null : unique.getOwner(ID);
        if (owner == null) {
            source.sendFailure(Component.literal("Return by Death has no owner in this world."));
            return 0;
        }
        // The entry is cleared first. The skill itself is then removed now for an online holder,
        // or later through RELEASED for one who is offline.
        unique.removeSkill(ID);
        ServerPlayer holder = source.getServer().getPlayerList().getPlayer(owner);
        if (holder != null) {
            SkillAPI.getSkillsFrom(holder).forgetSkill(ID, Component.literal("Return by Death released by an administrator"));
        } else {
            RELEASED.add(owner);
        }
        source.sendSuccess(() -> Component.literal("Released Return by Death from " + owner + ".")
                .withStyle(ChatFormatting.GOLD), true);
        // The returned value is the command's result count: 1 on success, 0 when there was no
        // owner.
        return 1;
    }

    public static boolean censorCommand(ServerPlayer player, String raw) {
        if (raw == null) return false;
        String command = raw.stripLeading();
        // The root is the first word with any namespace removed. For "/minecraft:tell Bob hi" that
        // gives "tell". Without a colon, indexOf returns -1 and the whole word is kept.
        if (command.startsWith("/")) command = command.substring(1);
        String root = command.split(" ", 2)[0].toLowerCase(Locale.ROOT);
        root = root.substring(root.indexOf(':') + 1);
        // Only messaging commands are checked, and the full command text, including its arguments,
        // is matched against the pattern.
        return List.of("msg", "tell", "w", "whisper", "r", "reply", "me", "say", "teammsg", "tm").contains(root)
                && reveals(player, command);
    }

    private static boolean reveals(ServerPlayer player, String text) {
        // Matching is case-insensitive because the text is lowercased first. Players who do not
        // hold the skill are never censored.
        if (instance(player).isEmpty() || !SECRET.matcher(text.toLowerCase(Locale.ROOT)).find()) return false;
        player.sendSystemMessage(Component.literal("A black hand closes around your heart. The secret stays unspoken.")
                .withStyle(ChatFormatting.DARK_PURPLE));
        // Darkness for 60 ticks is 3 seconds.
        player.addEffect(new MobEffectInstance(MobEffects.DARKNESS, 60, 0));
        return true;
    }

    public static boolean handleIncomingDamage(LivingEntity entity, DamageSource source, float amount) {
        if (!(entity instanceof ServerPlayer player) || instance(player).isEmpty()) return false;
        long now = now(player);
        // During the 60-tick window after a return, every hit reports true without touching the
        // cooldown.
        if (now < player.getPersistentData().getLong(PROTECTED)) return true;
        // A hit counts as fatal when it reaches health plus absorption. With 6 health and 4
        // absorption, a hit of 10 triggers a return and a hit of 9.9 does not. On cooldown or
        // while blocked, the hit goes through.
        if (amount < player.getHealth() + player.getAbsorptionAmount() || !ready(player, now)) return false;
        performReturn(player, source.getEntity(), false);
        return true;
    }

    public static boolean handleDeath(LivingEntity entity, DamageSource source) {
        // Covers a death that handleIncomingDamage did not catch. It still needs the cooldown and
        // block to have run out.
        if (!(entity instanceof ServerPlayer player) || instance(player).isEmpty() || !ready(player, now(player))) {
            return false;
        }
        performReturn(player, source.getEntity(), false);
        return true;
    }

    /** Forced Return: a voluntary return that shares the persistent cooldown. */
    static boolean forcedReturn(ServerPlayer player) {
        long now = now(player);
        if (!ready(player, now)) {
            // Remaining ticks are divided by 20 with integer division, so 130 ticks left shows as
            // 6s.
            long left = Math.max(0L, persisted(player).getLong(COOLDOWN) - now) / 20L;
            NewSkillSupport.send(player, "Return by Death is not ready (" + left + "s).", ChatFormatting.GRAY);
            return false;
        }
        performReturn(player, null, true);
        return true;
    }

    /** The part of player data that NeoForge copies to the respawned player, so that a real death keeps the cooldown. */
    private static CompoundTag persisted(ServerPlayer player) {
        CompoundTag pd = player.getPersistentData();
        // Creates the sub-tag on first use so that the later writes land inside it.
        if (!pd.contains(Player.PERSISTED_NBT_TAG, Tag.TAG_COMPOUND)) pd.put(Player.PERSISTED_NBT_TAG, new CompoundTag());
        return pd.getCompound(Player.PERSISTED_NBT_TAG);
    }

    private static boolean ready(ServerPlayer player, long now) {
        CompoundTag pd = persisted(player);
        // Both the cooldown and any resurrection block must have passed. Missing keys read 0, so a
        // fresh player is ready.
        return now >= pd.getLong(COOLDOWN) && now >= pd.getLong(BLOCKED);
    }

    private static void performReturn(ServerPlayer player, Entity killer, boolean forced) {
        CompoundTag pd = player.getPersistentData();
        long now = now(player);
        ListTag history = pd.getList(HISTORY, Tag.TAG_COMPOUND);
        // Index 0 is the oldest kept sample, about 20 seconds back.
        CompoundTag point = history.isEmpty() ? null : history.getCompound(0);
        ServerLevel level = point == null ? null : level(player.getServer(), point.getString("D"));
        // With no sample, or an unknown dimension, the player is not moved but is still restored.
        // The player's rotation is kept.
        if (level != null) {
            player.teleportTo(level, point.getDouble("X"), point.getDouble("Y"), point.getDouble("Z"),
                    player.getYRot(), player.getXRot());
        }
        player.setHealth(player.getMaxHealth());
        IExistence existence = TensuraStorages.getExistenceFrom(player);
        existence.setSpiritualHealth(player.getAttributeValue(TensuraAttributes.MAX_SPIRITUAL_HEALTH));
        existence.setMagicule(EnergyHelper.getMaxMagicule(player));
        existence.setAura(EnergyHelper.getMaxAura(player));
        existence.markDirty();
        // Iterates over a copy because removeEffect changes the active-effect collection.
        // Beneficial effects stay.
        for (MobEffectInstance effect : new ArrayList<>(player.getActiveEffects())) {
            if (!effect.getEffect().value().isBeneficial()) player.removeEffect(effect.getEffect());
        }
        player.clearFire();
        // Resetting fall distance and velocity keeps a fall that was in progress from hurting the
        // player after the teleport.
        player.fallDistance = 0.0F;
        player.setDeltaMovement(Vec3.ZERO);
        pd.putLong(PROTECTED, now + 60L);
        // History is emptied so a quick second return cannot reuse the same old point.
        pd.put(HISTORY, new ListTag());
        CompoundTag kept = persisted(player);
        kept.putLong(COOLDOWN, now + COOLDOWN_TICKS);
        if (killer != null && killer != player) {
            ListTag killers = kept.getList(KILLERS, Tag.TAG_STRING);
            killers.add(StringTag.valueOf(killer.getUUID().toString()));
            while (killers.size() > 20) killers.remove(0);
            kept.put(KILLERS, killers);
        }
        // Nearby hostile mobs within 16 blocks are paralysed for 3 seconds and lose their target,
        // which gives the player room after returning.
        for (Mob mob : player.serverLevel().getEntitiesOfClass(Mob.class, player.getBoundingBox().inflate(16.0D),
                mob -> mob instanceof Enemy)) {
            mob.addEffect(new MobEffectInstance(TensuraMobEffects.PARALYSIS, 60, 0));
            mob.setTarget(null);
        }
        player.sendSystemMessage(Component.literal(forced ? "You force your return." : "You died... and returned.")
                .withStyle(ChatFormatting.DARK_PURPLE));
        // Each return, forced or not, adds 1 mastery.
        instance(player).ifPresent(instance -> ReturnByDeathSkill.addMastery(instance, player, 1));
    }

    public static boolean isGrasped(LivingEntity entity) {
        Long until = GRASPED.get(entity.getUUID());
        // The grasp has ended once the game time reaches the stored tick. Unknown UUIDs are not
        // grasped.
        return until != null && until > entity.level().getGameTime();
    }

    static void grasp(LivingEntity target, int ticks) {
        GRASPED.put(target.getUUID(), target.level().getGameTime() + ticks);
        // Amplifier 9 is Slowness level 10.
        target.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SLOWDOWN, ticks, 9));
        target.setDeltaMovement(Vec3.ZERO);
    }

    static void startWitchScent(ServerPlayer player, int ticks) {
        // Scent lasts until this overworld tick; tickPlayer applies it.
        player.getPersistentData().putLong(SCENT_UNTIL, now(player) + ticks);
    }

    public static void recordKill(ServerPlayer killer, LivingEntity victim) {
        Optional<ManasSkillInstance> instance = instance(killer);
        if (instance.isEmpty()) return;
        CompoundTag pd = persisted(killer);
        ListTag killers = pd.getList(KILLERS, Tag.TAG_STRING);
        // Removes every entry for the victim, so a killer recorded more than once is cleared in
        // one kill.
        boolean recorded = killers.removeIf(tag -> tag.getAsString().equals(victim.getUUID().toString()));
        pd.put(KILLERS, killers);
        CompoundTag mark = victim.getPersistentData();
        // The victim counts as scented when the mark was placed by this same player's witch scent.
        boolean scented = mark.hasUUID(SCENT_MARK) && mark.getUUID(SCENT_MARK).equals(killer.getUUID());
        if (recorded) killer.sendSystemMessage(Component.literal("You defeated one who once killed you.")
                .withStyle(ChatFormatting.DARK_PURPLE));
        // Killing a recorded killer gives 5 mastery. Killing a scented mob that is not a recorded
        // killer gives 1.
        if (recorded || scented) ReturnByDeathSkill.addMastery(instance.get(), killer, recorded ? 5 : 1);
    }

    public static void tickPlayer(ServerPlayer player) {
        long now = now(player);
        // Runs for every ticking player, whether or not they hold the skill, so expired grasps are
        // pruned.
        GRASPED.values().removeIf(until -> until <= player.level().getGameTime());
        Optional<ManasSkillInstance> instance = instance(player);
        // Ownership is checked every 100 ticks, including for players who no longer hold the
        // skill, so a stale owner entry gets freed.
        if (player.tickCount % 100 == 0) reconcileOwner(player, instance.isPresent());
        // History and scent are handled once per second and only while the skill is held.
        if (instance.isEmpty() || player.tickCount % 20 != 0) return;
        CompoundTag pd = player.getPersistentData();
        ListTag history = pd.getList(HISTORY, Tag.TAG_COMPOUND);
        while (!history.isEmpty() && now - history.getCompound(0).getLong("T") > HISTORY_TICKS) history.remove(0);
        // Only grounded positions that are not in lava and not burning are recorded, so a return
        // does not land the player back in danger.
        if (player.onGround() && !player.isInLava() && !player.isOnFire() && player.isAlive()) {
            CompoundTag point = new CompoundTag();
            point.putString("D", player.level().dimension().location().toString());
            point.putDouble("X", player.getX());
            point.putDouble("Y", player.getY());
            point.putDouble("Z", player.getZ());
            point.putLong("T", now);
            history.add(point);
        }
        pd.put(HISTORY, history);
        if (now < pd.getLong(SCENT_UNTIL)) {
            // Hostile mobs within 32 blocks are made to target the player and are marked, which
            // lets recordKill recognise them.
            for (Mob mob : player.serverLevel().getEntitiesOfClass(Mob.class, player.getBoundingBox().inflate(32.0D),
                    mob -> mob instanceof Enemy)) {
                mob.setTarget(player);
                mob.getPersistentData().putUUID(SCENT_MARK, player.getUUID());
            }
        }
    }

    private static void reconcileOwner(ServerPlayer player, boolean holds) {
        ITrulyUnique unique = unique(player.getServer());
        if (unique == null) return;
        // A pending administrator release is consumed on the first check. If the player still
        // holds the skill it is removed, and nothing else is reconciled that pass.
        if (RELEASED.remove(player.getUUID()) && holds) {
            SkillAPI.getSkillsFrom(player).forgetSkill(ID, Component.literal("Return by Death released by an administrator"));
            return;
        }
        UUID owner = unique.getOwner(ID);
        // There are three cases. A holder with no owner recorded claims the entry. A holder when
        // someone else owns it loses the skill. An owner who no longer holds it frees the entry.
        if (holds && owner == null) {
            unique.addSkill(ID, player.getUUID());
        } else if (holds && !owner.equals(player.getUUID())) {
            SkillAPI.getSkillsFrom(player).forgetSkill(ID, Component.literal("Return by Death belongs to another"));
        } else if (!holds && player.getUUID().equals(owner)) {
            unique.removeSkill(ID);
        }
    }

    public static void blockResurrection(ServerPlayer player, int ticks) {
        // Takes the later of the current block and the new one, so a shorter block never shortens
        // a longer one.
        persisted(player).putLong(BLOCKED, Math.max(persisted(player).getLong(BLOCKED), now(player) + ticks));
    }

    private static Optional<ManasSkillInstance> instance(ServerPlayer player) {
        return SkillAPI.getSkillsFrom(player).getSkill(ModSkills.RETURN_BY_DEATH.get());
    }

    private static long now(ServerPlayer player) {
        // Overworld time is used so stored ticks compare the same way in every dimension. The
        // player's own level is the fallback when there is no server.
        return player.getServer() == null ? player.level().getGameTime() : player.getServer().overworld().getGameTime();
    }
}
