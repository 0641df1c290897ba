/*
 * Tracks a Fever value (0–100) in the skill instance's tag. Dealing and taking damage raise it,
 * and four press modes spend it. A once-per-second server tick does three things: it regenerates
 * the holder during Unkillable Fever, decays Fever after combat, shows Fever on the action bar,
 * and rolls for a jackpot every 10 seconds while the domain's end-tick tag lies in the future.
 * Jackpot and domain state are game-time deadlines stored in the same tag, which the open/close
 * domain helpers write and clear. Private Train doors are armor stands marked in persistent data
 * and held in a static set, and that set is pruned on expiry or when the owner logs off.
 */
package com.jz.jeremistensura.skill;

import com.jz.jeremistensura.domain.DomainManager;
import com.jz.jeremistensura.event.JeremisTensuraEvents;
import com.jz.jeremistensura.registry.ModGameRules;
import com.jz.jeremistensura.registry.ModSkills;
import com.jz.jeremistensura.registry.ModSounds;

import io.github.manasmods.manascore.network.api.util.Changeable;
import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.manascore.skill.api.SkillAPI;
import io.github.manasmods.manascore.skill.impl.SkillStorage;
import io.github.manasmods.tensura.ability.skill.Skill;

import java.util.HashSet;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.decoration.ArmorStand;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;

/**
 * Restless Gambler: Fever (0-100) from reckless combat is spent on Fever Roll, Shutter Guard, Private Train Preview
 * and Idle Death Gamble, whose domain rolls for a Jackpot: Unkillable Fever.
 */
public class RestlessGamblerSkill extends Skill {
    public static final int MODE_FEVER_ROLL = 0;
    public static final int MODE_SHUTTER_GUARD = 1;
    public static final int MODE_PRIVATE_TRAIN = 2;
    public static final int MODE_IDLE_DEATH_GAMBLE = 3;
    /**
     * Both values live in the instance tag. The Unkillable deadline is an absolute game-time tick
     * and is compared against getGameTime.
     */
    protected static final String TAG_FEVER = "GamblerFever";
    protected static final String TAG_UNKILLABLE_UNTIL = "GamblerUnkillableUntil";
    private static final String TAG_JACKPOTS = "GamblerJackpots";
    private static final String TAG_FATAL_IN_DOMAIN = "GamblerFatalInDomain";
    private static final String TAG_BOSS_DURING_FEVER = "GamblerBossDuringFever";
    /**
     * The domain end tick and its ultimate flag are set by openUnifiedDomain. onTick and
     * onTakenDamage read the end tick, and roll uses the flag to double its base chance.
     */
    private static final String TAG_DOMAIN_UNTIL = "GamblerDomainUntil";
    private static final String TAG_DOMAIN_ULTIMATE = "GamblerDomainUltimate";
    /**
     * This records the game time of the last Fever gain. Decay in onTick starts only after more
     * than 200 ticks pass without one.
     */
    private static final String TAG_LAST_COMBAT = "GamblerLastCombat";
    /**
     * These are persistent-data keys on door armor stands: the owning player's UUID and the tick
     * at which the door expires.
     */
    private static final String VISUAL_OWNER = "JeremisGamblerVisualOwner";
    private static final String VISUAL_UNTIL = "JeremisGamblerVisualUntil";
    /**
     * This static set is shared by all players and levels and holds live entity references.
     * cleanupTemporaryVisuals and handleDomainDoorInteract remove entries from it.
     */
    private static final Set<Entity> VISUALS = new HashSet<>();

    public RestlessGamblerSkill() {
        this(SkillType.UNIQUE);
    }

    protected RestlessGamblerSkill(SkillType type) {
        super(type);
    }

    @Override
    public ResourceLocation getSkillIcon() {
        return ResourceLocation.fromNamespaceAndPath("jeremis_tensura", "textures/skill/unique/restless_gambler.png");
    }

    @Override
    public double getDefaultAcquiringMagiculeCost() {
        return 150_000.0D;
    }

    @Override
    public double getMagiculeCost(LivingEntity entity, ManasSkillInstance instance, int mode) {
        return 0.0D;
    }

    @Override
    public int getMaxMastery() {
        return 1_000;
    }

    @Override
    public boolean canBeToggled(ManasSkillInstance instance, LivingEntity entity) {
        return false;
    }

    @Override
    public boolean canTick(ManasSkillInstance instance, LivingEntity entity) {
        return true;
    }

    @Override
    public int getModes(ManasSkillInstance instance) {
        return 4;
    }

    @Override
    public boolean canIgnoreCoolDown(ManasSkillInstance instance, LivingEntity entity, int mode) {
        // While the gambler domain is active, the framework's cooldown does not block this mode,
        // so a press can reach idleDeathGamble and end the domain.
        return mode == MODE_IDLE_DEATH_GAMBLE && DomainManager.isDomainActive(entity, DomainManager.DomainType.RESTLESS_GAMBLER);
    }

    @Override
    public int nextMode(LivingEntity entity, ManasSkillInstance instance, int currentMode, boolean reverse) {
        return NewSkillSupport.cycle(entity, instance, currentMode, reverse, getModes(instance));
    }

    @Override
    public String getModeId(ManasSkillInstance instance, int mode) {
        return switch (mode) {
            case MODE_SHUTTER_GUARD -> "restless_gambler.shutter_guard";
            case MODE_PRIVATE_TRAIN -> "restless_gambler.private_train_preview";
            case MODE_IDLE_DEATH_GAMBLE -> "restless_gambler.idle_death_gamble";
            default -> "restless_gambler.fever_roll";
        };
    }

    /**
     * These accessors are null-safe and give 0 or false when the player has no instance.
     */
    public static int getJackpotCount(ManasSkillInstance instance) {
        return instance == null ? 0 : instance.getOrCreateTag().getInt(TAG_JACKPOTS);
    }

    public static boolean survivedFatalInDomain(ManasSkillInstance instance) {
        return instance != null && instance.getOrCreateTag().getBoolean(TAG_FATAL_IN_DOMAIN);
    }

    public static boolean killedBossDuringFever(ManasSkillInstance instance) {
        return instance != null && instance.getOrCreateTag().getBoolean(TAG_BOSS_DURING_FEVER);
    }

    /**
     * Unlike the accessors above, this one assumes a non-null instance.
     */
    public static int getFever(ManasSkillInstance instance) {
        return instance.getOrCreateTag().getInt(TAG_FEVER);
    }

    protected static void addFever(ManasSkillInstance instance, LivingEntity entity, int amount) {
        CompoundTag tag = instance.getOrCreateTag();
        // The new value is clamped to 0..100. For example, 95 + 10 stores 100, and 10 − 25 stores
        // 0. Only gains refresh the last-combat tick, so spending Fever never delays decay.
        tag.putInt(TAG_FEVER, Math.max(0, Math.min(100, tag.getInt(TAG_FEVER) + amount)));
        if (amount > 0) tag.putLong(TAG_LAST_COMBAT, entity.level().getGameTime());
        instance.markDirty();
    }

    protected static boolean spendFever(ManasSkillInstance instance, LivingEntity entity, int amount) {
        // When Fever is short, nothing changes and the player is told the shortfall. For example,
        // with 20 Fever and a cost of 25 the message reads 20/25.
        if (getFever(instance) < amount) {
            NewSkillSupport.send(entity, "Not enough Fever (" + getFever(instance) + "/" + amount + ").", ChatFormatting.RED);
            return false;
        }
        addFever(instance, entity, -amount);
        return true;
    }

    protected static boolean inUnkillableFever(ManasSkillInstance instance, LivingEntity entity) {
        // The comparison is strict, so the fever ends on the tick equal to the deadline.
        return instance.getOrCreateTag().getLong(TAG_UNKILLABLE_UNTIL) > entity.level().getGameTime();
    }

    /**
     * The Jackpot Fever Lord of Fortune instance is preferred when present. That way the static
     * helpers below act on whichever of the two skills the player holds.
     */
    private static Optional<ManasSkillInstance> gambler(Player player) {
        SkillStorage storage = SkillAPI.getSkillsFrom(player);
        Optional<ManasSkillInstance> fever = storage.getSkill(ModSkills.JACKPOT_FEVER_LORD_OF_FORTUNE.get());
        return fever.isPresent() ? fever : storage.getSkill(ModSkills.RESTLESS_GAMBLER.get());
    }

    /** Jackpot: Unkillable Fever for 251 seconds, with Hakari's song when the gamerules allow it. */
    protected static void jackpot(ManasSkillInstance instance, ServerPlayer player) {
        CompoundTag tag = instance.getOrCreateTag();
        // 251 seconds × 20 ticks = 5020 ticks, which matches the 4 minutes 11 seconds in the
        // message.
        tag.putLong(TAG_UNKILLABLE_UNTIL, player.level().getGameTime() + 251L * 20L);
        tag.putInt(TAG_JACKPOTS, tag.getInt(TAG_JACKPOTS) + 1);
        // Fever is written directly rather than through addFever, so the last-combat tick is left
        // unchanged.
        tag.putInt(TAG_FEVER, 100);
        instance.markDirty();
        player.sendSystemMessage(Component.literal("JACKPOT! Unkillable Fever for 4 minutes and 11 seconds.")
                .withStyle(ChatFormatting.GOLD));
        if (player.level().getGameRules().getBoolean(ModGameRules.HAKARI_SONG)) {
            // A second gamerule chooses which of two sounds plays. The null player argument sends
            // the sound to every nearby listener, the jackpot player included.
            var song = player.level().getGameRules().getBoolean(ModGameRules.SECRET_HAKARI)
                    ? ModSounds.TSSOT_SONG.get() : ModSounds.HAKARI_SONG.get();
            player.level().playSound(null, player.blockPosition(), song, SoundSource.RECORDS, 1.0F, 1.0F);
        }
        instance.addMasteryPoint(player);
        // Custom evolution is checked only once the skill is mastered, after this jackpot's
        // mastery point has been added.
        if (instance.isMastered(player)) JeremisTensuraEvents.checkCustomEvolutionNow(player);
    }

    @Override
    public void onTick(ManasSkillInstance instance, LivingEntity entity) {
        // The tick runs only on the server and only once every 20 of the entity's own ticks.
        if (entity.level().isClientSide() || entity.tickCount % 20 != 0) return;
        CompoundTag tag = instance.getOrCreateTag();
        long now = entity.level().getGameTime();
        if (inUnkillableFever(instance, entity)) {
            // The effect is Regeneration V for 40 ticks with particles hidden. Reapplying it every
            // 20 ticks keeps it running without a gap.
            entity.addEffect(new MobEffectInstance(MobEffects.REGENERATION, 40, 4, false, false));
        } else if (now - tag.getLong(TAG_LAST_COMBAT) > 200L && tag.getInt(TAG_FEVER) > 0 && entity.tickCount % 100 == 0) {
            addFever(instance, entity, -1);
        }
        if (entity instanceof ServerPlayer player) {
            player.displayClientMessage(Component.literal("Fever " + getFever(instance) + "/100").withStyle(ChatFormatting.GOLD), true);
            // The roll happens only inside the domain and only when no Unkillable Fever is already
            // running. It fires when tickCount is a multiple of 200, so at most once every 10
            // seconds.
            if (now < tag.getLong(TAG_DOMAIN_UNTIL) && !inUnkillableFever(instance, player) && entity.tickCount % 200 == 0) {
                roll(instance, player, tag.getBoolean(TAG_DOMAIN_ULTIMATE));
            }
        }
    }

    private static void roll(ManasSkillInstance instance, ServerPlayer player, boolean ultimate) {
        // The base chance is 0.25, or 0.5 in an ultimate domain, plus Fever/400. For example, 60
        // Fever in a normal domain gives 0.25 + 0.15 = 0.40, and 100 Fever in an ultimate domain
        // gives 0.75.
        double chance = (ultimate ? 0.5D : 0.25D) + getFever(instance) / 400.0D;
        if (player.getRandom().nextDouble() < chance) {
            jackpot(instance, player);
        } else {
            NewSkillSupport.send(player, "The reels stop... no Jackpot this time.", ChatFormatting.YELLOW);
        }
    }

    @Override
    public boolean onDamageEntity(ManasSkillInstance instance, LivingEntity user, LivingEntity target,
                                  DamageSource source, Changeable<Float> amount) {
        // Only hits whose direct entity is the user count, so a projectile the user fired grants
        // no Fever.
        if (user.level().isClientSide() || source.getDirectEntity() != user) return true;
        boolean injured = user.getHealth() < user.getMaxHealth() * 0.5F;
        // A hit that would finish the target while the user is below half health gives +10; any
        // other hit gives +3. For example, a user at 8/20 health dealing 6 to a target with 5
        // health gains 10.
        addFever(instance, user, amount.get() >= target.getHealth() && injured ? 10 : 3);
        return true;
    }

    @Override
    public boolean onTakenDamage(ManasSkillInstance instance, LivingEntity entity, DamageSource source,
                                 Changeable<Float> amount) {
        if (entity.level().isClientSide()) return true;
        // Every hit taken gives +2 before the lethality checks below.
        addFever(instance, entity, 2);
        boolean lethal = amount.get() >= entity.getHealth();
        if (!lethal) {
            // A survivable hit that leaves the holder below 20% of max health adds 15 more. For
            // example, with max health 20, a 7-damage hit at 10 health leaves 3, which is below 4,
            // so the total gain is 17.
            if (entity.getHealth() - amount.get() < entity.getMaxHealth() * 0.2F) addFever(instance, entity, 15);
            return true;
        }
        // A lethal hit outside Unkillable Fever passes through untouched.
        if (!inUnkillableFever(instance, entity)) return true;
        // The lethal damage is zeroed and health refilled; this is the only path in the method
        // that returns false.
        amount.set(0.0F);
        entity.setHealth(entity.getMaxHealth());
        // Surviving a lethal hit while the domain's end tick is still ahead sets the
        // fatal-in-domain flag.
        if (entity.level().getGameTime() < instance.getOrCreateTag().getLong(TAG_DOMAIN_UNTIL)) {
            instance.getOrCreateTag().putBoolean(TAG_FATAL_IN_DOMAIN, true);
            instance.markDirty();
            if (entity instanceof ServerPlayer player && instance.isMastered(player)) {
                JeremisTensuraEvents.checkCustomEvolutionNow(player);
            }
        }
        NewSkillSupport.send(entity, "Unkillable Fever: you refuse to die.", ChatFormatting.GOLD);
        return false;
    }

    @Override
    public void onPressed(ManasSkillInstance instance, LivingEntity entity, int heldTicks, int mode) {
        if (!(entity instanceof ServerPlayer player) || NewSkillSupport.justSwitched(entity, instance)) return;
        // This mode is handled before the shared cooldown check, because a press while the domain
        // is up has to end it.
        if (mode == MODE_IDLE_DEATH_GAMBLE) {
            idleDeathGamble(instance, player);
            return;
        }
        if (instance.onCoolDown(mode)) return;
        switch (mode) {
            case MODE_FEVER_ROLL -> {
                // Fever Roll costs 25 Fever. One roll in 20 (5%) is a jackpot; otherwise one of
                // three buffs is picked evenly and applied at amplifier 1 for 400 ticks.
                if (!spendFever(instance, player, 25)) return;
                if (player.getRandom().nextInt(20) == 0) {
                    jackpot(instance, player);
                } else {
                    var buff = switch (player.getRandom().nextInt(3)) {
                        case 0 -> MobEffects.DAMAGE_BOOST;
                        case 1 -> MobEffects.MOVEMENT_SPEED;
                        default -> MobEffects.REGENERATION;
                    };
                    player.addEffect(new MobEffectInstance(buff, 400, 1));
                    NewSkillSupport.send(player, "Fever Roll pays out a small win.", ChatFormatting.YELLOW);
                }
                // The cooldown applies whether the roll won a jackpot or only a small payout.
                instance.setCoolDown(5, mode);
            }
            case MODE_SHUTTER_GUARD -> {
                if (!spendFever(instance, player, 15)) return;
                // Shutter Guard grants Resistance IV for 60 ticks.
                player.addEffect(new MobEffectInstance(MobEffects.DAMAGE_RESISTANCE, 60, 3));
                NewSkillSupport.send(player, "The shutters slam down.", ChatFormatting.YELLOW);
                instance.setCoolDown(10, mode);
            }
            case MODE_PRIVATE_TRAIN -> {
                if (!spendFever(instance, player, 20)) return;
                // The door is placed along the horizontal part of the look vector, scaled by 3.
                // That vector is not normalized, so looking down pulls the door closer, and
                // looking straight up puts it at the player's own position.
                Vec3 at = player.position().add(player.getLookAngle().multiply(3.0D, 0.0D, 3.0D));
                ArmorStand door = new ArmorStand(player.serverLevel(), at.x, at.y, at.z);
                door.setNoGravity(true);
                door.setInvulnerable(true);
                door.setCustomName(Component.literal("Private Train Door"));
                // The owner and expiry tick (now + 200) let handleDomainDoorInteract and
                // cleanupTemporaryVisuals recognise the door. It is tracked only if the level
                // accepted the spawn.
                door.getPersistentData().putUUID(VISUAL_OWNER, player.getUUID());
                door.getPersistentData().putLong(VISUAL_UNTIL, player.level().getGameTime() + 200L);
                if (player.serverLevel().addFreshEntity(door)) VISUALS.add(door);
                NewSkillSupport.send(player, "A train door appears. Open it before it leaves.", ChatFormatting.YELLOW);
                instance.setCoolDown(15, mode);
            }
            // Mode 3 returned earlier, so this branch only catches out-of-range modes, and it
            // skips the mastery gain.
            default -> {
                return;
            }
        }
        // Mastery is reached only after a mode succeeded; a failed Fever spend returned earlier.
        instance.addMasteryPoint(player);
        instance.markDirty();
    }

    protected void idleDeathGamble(ManasSkillInstance instance, ServerPlayer player) {
        // A press while the domain is active ends it instead of starting a new one.
        if (DomainManager.isDomainActive(player, DomainManager.DomainType.RESTLESS_GAMBLER)) {
            DomainManager.endExternalDomain(player, DomainManager.DomainType.RESTLESS_GAMBLER);
            return;
        }
        // A cooldown blocks the press silently, while a Fever shortfall sends a message.
        if (instance.onCoolDown(MODE_IDLE_DEATH_GAMBLE) || getFever(instance) < 50) {
            if (getFever(instance) < 50) NewSkillSupport.send(player, "Idle Death Gamble needs 50 Fever.", ChatFormatting.RED);
            return;
        }
        // Fever and mastery are charged only if the domain actually begins.
        if (DomainManager.beginExternalDomain(player, DomainManager.DomainType.RESTLESS_GAMBLER)) {
            addFever(instance, player, -50);
            instance.addMasteryPoint(player);
        }
    }

    /**
     * The boss flag is set only while Unkillable Fever runs. The call does nothing when the player
     * holds neither gambler skill.
     */
    public static void recordBossKillDuringFever(Player player) {
        gambler(player).filter(instance -> inUnkillableFever(instance, player)).ifPresent(instance -> {
            instance.getOrCreateTag().putBoolean(TAG_BOSS_DURING_FEVER, true);
            instance.markDirty();
            if (player instanceof ServerPlayer serverPlayer) JeremisTensuraEvents.checkCustomEvolutionNow(serverPlayer);
        });
    }

    public static boolean handleDomainDoorInteract(ServerPlayer player, Entity entity) {
        CompoundTag data = entity.getPersistentData();
        // Only the door's owner can trigger it; for any other entity or player the method returns
        // false and changes nothing.
        if (!data.hasUUID(VISUAL_OWNER) || !data.getUUID(VISUAL_OWNER).equals(player.getUUID())) return false;
        entity.discard();
        VISUALS.remove(entity);
        Optional<ManasSkillInstance> instance = gambler(player);
        // Damage is 10 + Fever/5, read before the +10 below. For example, 50 Fever gives 20
        // damage, and with no skill instance the damage is 10.
        float damage = 10.0F + (instance.map(RestlessGamblerSkill::getFever).orElse(0)) / 5.0F;
        for (LivingEntity enemy : NewSkillSupport.enemies(player, 8.0D)) {
            enemy.hurt(player.damageSources().mobAttack(player), damage);
            // Enemies are pushed straight away from the player at speed 1.5. Setting hurtMarked
            // makes the new velocity reach clients.
            enemy.setDeltaMovement(enemy.position().subtract(player.position()).normalize().scale(1.5D));
            enemy.hurtMarked = true;
        }
        instance.ifPresent(gambler -> addFever(gambler, player, 10));
        NewSkillSupport.send(player, "The Private Train rushes through!", ChatFormatting.GOLD);
        return true;
    }

    /**
     * The set lives only in memory, so doors loaded back from disk are re-registered here by their
     * owner key.
     */
    public static void trackLoadedTemporaryVisual(Entity entity) {
        if (entity.getPersistentData().hasUUID(VISUAL_OWNER)) VISUALS.add(entity);
    }

    public static void cleanupTemporaryVisuals(ServerLevel level) {
        long now = level.getGameTime();
        VISUALS.removeIf(visual -> {
            // Entries in other levels are left for that level's pass and are dropped here only
            // once removed.
            if (visual.level() != level) return visual.isRemoved();
            UUID owner = visual.getPersistentData().getUUID(VISUAL_OWNER);
            // A door expires once it is removed, its expiry tick is reached, or its owner is no
            // longer online; expired doors are discarded and leave the set.
            boolean expired = visual.isRemoved() || now >= visual.getPersistentData().getLong(VISUAL_UNTIL)
                    || level.getServer().getPlayerList().getPlayer(owner) == null;
            if (expired) visual.discard();
            return expired;
        });
    }

    public static void prepareUnifiedDomain(ServerPlayer player) {
        // Preparing a domain only clears domain tags left from an earlier one.
        closeUnifiedDomain(player);
    }

    public static void openUnifiedDomain(ServerPlayer player, double radius, long endsAt, boolean ultimate) {
        gambler(player).ifPresent(instance -> {
            CompoundTag tag = instance.getOrCreateTag();
            // The end tick and ultimate flag stored here drive the 200-tick rolls in onTick. The
            // first roll happens immediately below.
            tag.putLong(TAG_DOMAIN_UNTIL, endsAt);
            tag.putBoolean(TAG_DOMAIN_ULTIMATE, ultimate);
            instance.markDirty();
            player.sendSystemMessage(Component.literal("Idle Death Gamble: the reels spin across " + (int) radius + " blocks.")
                    .withStyle(ChatFormatting.GOLD));
            roll(instance, player, ultimate);
        });
    }

    public static void closeUnifiedDomain(ServerPlayer player) {
        gambler(player).ifPresent(instance -> {
            instance.getOrCreateTag().remove(TAG_DOMAIN_UNTIL);
            instance.getOrCreateTag().remove(TAG_DOMAIN_ULTIMATE);
            instance.markDirty();
        });
    }
}
