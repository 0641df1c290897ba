/*
 * Runs a boss fight locked to one player. configure ties the boss to that player and scales its
 * health, spirit, attack and Tensura energy from the player's peak EP. hurt ignores everyone but
 * the owner, soaks hits in a barrier and counts damage against the Final Calamity. tick keeps the
 * owner targeted, runs timed pressure on tickCount cycles and fires three one-shot health phases,
 * writing several effects into the owner's persistent data as JeremisReturner timestamps. All
 * fight state is saved, so phases and a charging Calamity resume after a reload.
 */
package com.jz.jeremistensura.returner;

import io.github.manasmods.tensura.registry.attribute.TensuraAttributes;
import io.github.manasmods.tensura.storage.TensuraStorages;
import io.github.manasmods.tensura.storage.ep.IExistence;
import io.github.manasmods.tensura.util.EnergyHelper;
import net.minecraft.ChatFormatting;
import net.minecraft.core.Holder;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.level.Level;

import java.util.UUID;

/**
 * The Demon Lord of the Ashen World: the Returner campaign's final boss. Only its owner can damage or claim it.
 */
public class DemonLordEntity extends Monster {
    /**
     * The EP at which the base stats apply unscaled; configure multiplies by ep / REFERENCE_EP.
     */
    private static final double REFERENCE_EP = 6_250_000.0D;
    /**
     * 300 ticks is 15 seconds, the window named in the warning message.
     */
    private static final long CALAMITY_CHARGE_TICKS = 300L;

    /**
     * The only player whose damage counts. Until configure or a load sets it, tick does nothing
     * beyond the base tick.
     */
    private UUID owner;
    private double peakEp;
    private boolean phase65;
    private boolean phase30;
    private boolean phase10;
    /**
     * -1 means no Calamity is charging; otherwise it holds the game time at which charging began.
     */
    private long calamityStart = -1L;
    private float calamityDamage;
    /**
     * Damage still to be absorbed before health is touched.
     */
    private float barrier;
    /**
     * Toggles between 0 and 1 every 200 ticks, picking one of the two decree messages.
     */
    private int decree;

    public DemonLordEntity(EntityType<? extends DemonLordEntity> type, Level level) {
        super(type, level);
    }

    public static AttributeSupplier.Builder createAttributes() {
        return Monster.createMonsterAttributes()
                .add(Attributes.MAX_HEALTH, 30_000.0D)
                .add(Attributes.ARMOR, 45.0D)
                .add(Attributes.ATTACK_DAMAGE, 300.0D)
                .add(Attributes.FOLLOW_RANGE, 64.0D)
                .add(Attributes.KNOCKBACK_RESISTANCE, 1.0D)
                .add(Attributes.MOVEMENT_SPEED, 0.3D)
                .add(TensuraAttributes.MAX_SPIRITUAL_HEALTH, 60_000.0D);
    }

    /**
     * EP is peakEp times 1.25, clamped to 3000000..7500000. For example, peakEp 4000000 gives EP
     * 5000000 and scale 0.8, so max health 24000, spiritual health 48000, attack 240, magicule
     * 6400000 and aura 3200000. Health is then set to the new maximum, so the boss starts full.
     */
    public void configure(ServerPlayer owner, double peakEp) {
        this.owner = owner.getUUID();
        this.peakEp = peakEp;
        // The owner is also written into persistent data, under keys separate from the "Owner"
        // that addAdditionalSaveData writes.
        CompoundTag marker = getPersistentData();
        marker.putUUID("JeremisReturnerOwner", this.owner);
        marker.putBoolean("JeremisReturnerLegitimate", true);
        setPersistenceRequired();
        setCustomName(Component.literal("Demon Lord of the Ashen World").withStyle(ChatFormatting.DARK_RED));
        double ep = Math.max(3_000_000.0D, Math.min(7_500_000.0D, peakEp * 1.25D));
        double scale = ep / REFERENCE_EP;
        setBase(Attributes.MAX_HEALTH, 30_000.0D * scale);
        setBase(TensuraAttributes.MAX_SPIRITUAL_HEALTH, 60_000.0D * scale);
        setBase(Attributes.ATTACK_DAMAGE, 300.0D * scale);
        setBase(Attributes.ARMOR, 45.0D);
        setHealth(getMaxHealth());
        // A RuntimeException from the Tensura energy calls is swallowed and skips the rest of this
        // block. The attribute values set above stay in place.
        try {
            EnergyHelper.setBaseMaxEP(this, ep);
            EnergyHelper.setMaxMagicule(this, 8_000_000.0D * scale);
            EnergyHelper.setMaxAura(this, 4_000_000.0D * scale);
            IExistence existence = TensuraStorages.getExistenceFrom(this);
            existence.setEP(ep);
            existence.setMagicule(8_000_000.0D * scale);
            existence.setAura(4_000_000.0D * scale);
            existence.setSpiritualHealth(60_000.0D * scale);
            existence.markDirty();
        } catch (RuntimeException ignored) {
        }
    }

    /**
     * Attributes the entity lacks are skipped.
     */
    private void setBase(Holder<Attribute> attribute, double value) {
        AttributeInstance instance = getAttribute(attribute);
        if (instance != null) {
            instance.setBaseValue(value);
        }
    }

    public UUID owner() {
        return owner;
    }

    public boolean ownedBy(ServerPlayer player) {
        return player != null && player.getUUID().equals(owner);
    }

    @Override
    public boolean hurt(DamageSource source, float amount) {
        // Damage types tagged to bypass invulnerability, such as /kill and falling out of the
        // world, skip the owner check, the barrier and the Calamity count.
        if (source.is(DamageTypeTags.BYPASSES_INVULNERABILITY)) {
            return super.hurt(source, amount);
        }
        Entity attacker = source.getEntity();
        if (!(attacker instanceof ServerPlayer player) || !ownedBy(player)) {
            return false;
        }
        // Barrier first. For example, barrier 5000 and a hit of 8000 leave barrier 0 and pass 3000
        // on. A hit the barrier fully absorbs returns false.
        if (barrier > 0.0F) {
            float absorbed = Math.min(barrier, amount);
            barrier -= absorbed;
            amount -= absorbed;
            if (amount <= 0.0F) {
                return false;
            }
        }
        // Damage left after the barrier adds to the Calamity count, before armor and any other
        // reduction in super.hurt. Reaching 10% of max health, for example 2400 at a maximum of
        // 24000, cancels the charge.
        if (calamityStart >= 0L) {
            calamityDamage += amount;
            if (calamityDamage >= getMaxHealth() * 0.1F) {
                calamityStart = -1L;
                player.sendSystemMessage(Component.literal("The Final Calamity was broken!").withStyle(ChatFormatting.GOLD));
            }
        }
        return super.hurt(source, amount);
    }

    @Override
    public void tick() {
        // Everything below runs only on the server.
        super.tick();
        if (!(level() instanceof ServerLevel level) || owner == null) {
            return;
        }
        // When the owner is offline, in another dimension or dead, the boss drops its target and
        // skips all fight logic, phase checks included, for this tick.
        ServerPlayer player = level.getServer().getPlayerList().getPlayer(owner);
        if (player == null || player.level() != level || !player.isAlive()) {
            setTarget(null);
            return;
        }
        setTarget(player);
        long now = level.getGameTime();
        // Every 40 ticks (2 s) empowerBossDemons runs; every 600 ticks (30 s) reinforcements are
        // spawned with arguments 6 and 2.
        if (tickCount % 40 == 0) {
            ReturnerManager.empowerBossDemons(this, player);
        }
        if (tickCount % 600 == 0) {
            ReturnerManager.spawnBossReinforcements(this, player, 6, 2);
        }
        CompoundTag root = player.getPersistentData();
        // Every 200 ticks the decree flips and gets an expiry 200 ticks ahead, so each decree
        // lasts until the next replaces it.
        if (tickCount % 200 == 0) {
            decree = (decree + 1) % 2;
            root.putInt("JeremisReturnerDecree", decree);
            root.putLong("JeremisReturnerDecreeUntil", now + 200L);
            player.sendSystemMessage(Component.literal(decree == 0
                    ? "Decree: your wounds close at half speed."
                    : "Decree: space is sealed around you.").withStyle(ChatFormatting.DARK_RED));
        }
        // Sever fires at 150, 450, 750 and so on, ticks that are never multiples of 200 or 600, so
        // it never shares a tick with a decree or a reinforcement wave. It deals 20% of the
        // owner's max health, 4 of 20 for example, and writes a healing-reduced expiry 200 ticks
        // ahead.
        if (tickCount % 300 == 150) {
            player.hurt(level.damageSources().mobAttack(this), player.getMaxHealth() * 0.2F);
            root.putLong("JeremisReturnerHealingReducedUntil", now + 200L);
            player.sendSystemMessage(Component.literal("Sever!").withStyle(ChatFormatting.RED));
        }
        // Beyond 24 blocks, a barrier of 25% of max health rises, but only once the old one is
        // used up, so it refreshes and never stacks.
        if (distanceTo(player) > 24.0F && barrier <= 0.0F) {
            barrier = getMaxHealth() * 0.25F;
        }
        // Each phase flag latches, so a threshold fires once even if health climbs back. One large
        // hit can fire several phases in the same tick, checked in the order 65%, 30%, 10%.
        float ratio = getHealth() / getMaxHealth();
        if (!phase65 && ratio <= 0.65F) {
            phase65 = true;
            try {
                // Spiritual health is refilled to its maximum attribute value. The owner also gets
                // an MpSuppressedUntil timestamp 1200 ticks (60 s) ahead.
                IExistence existence = TensuraStorages.getExistenceFrom(this);
                existence.setSpiritualHealth(getAttributeValue(TensuraAttributes.MAX_SPIRITUAL_HEALTH));
                existence.markDirty();
            } catch (RuntimeException ignored) {
            }
            ReturnerManager.spawnBossArchShade(this, player);
            root.putLong("JeremisReturnerMpSuppressedUntil", now + 1200L);
            player.sendSystemMessage(Component.literal("The Demon Lord's spirit is restored.").withStyle(ChatFormatting.DARK_PURPLE));
        }
        if (!phase30 && ratio <= 0.30F) {
            phase30 = true;
            ReturnerManager.destroyNormalBossDemons(this, player);
            // Speed amplifier 1 (Speed II) for Integer.MAX_VALUE ticks, with the ambient flag and
            // particles off.
            addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SPEED, Integer.MAX_VALUE, 1, false, false));
            player.sendSystemMessage(Component.literal("The Demon Lord devours his servants and accelerates.").withStyle(ChatFormatting.DARK_RED));
        }
        if (!phase10 && ratio <= 0.10F) {
            phase10 = true;
            // Starts the charge window and resets the count, so only damage from here on can break
            // it.
            calamityStart = now;
            calamityDamage = 0.0F;
            player.sendSystemMessage(Component.literal("The Final Calamity is charging! Deal 10% of its health within 15 seconds.")
                    .withStyle(ChatFormatting.DARK_RED, ChatFormatting.BOLD));
        }
        // Not broken in time: the charge is cleared first so it fires once. The owner then drops
        // to 10% health (at least 1), spiritual health falls to 10% (at least 1), and magicule and
        // aura go to zero. For example, 18 health becomes 1.8.
        if (calamityStart >= 0L && now - calamityStart >= CALAMITY_CHARGE_TICKS) {
            calamityStart = -1L;
            player.setHealth(Math.max(1.0F, player.getHealth() * 0.1F));
            try {
                IExistence existence = TensuraStorages.getExistenceFrom(player);
                existence.setSpiritualHealth(Math.max(1.0D, existence.getSpiritualHealth() * 0.1D));
                existence.setMagicule(0.0D);
                existence.setAura(0.0D);
                existence.markDirty();
            } catch (RuntimeException ignored) {
            }
            ReturnerManager.witherHeroSummons(this, player);
            // The returned string "none" picks the short message; any other value is named as the
            // copied ability.
            String copied = ReturnerManager.copyEligibleBossAbility(this, player);
            player.sendSystemMessage(Component.literal("End of the Hero" + ("none".equals(copied) ? "." : ": the Demon Lord copied " + copied + "."))
                    .withStyle(ChatFormatting.DARK_RED));
        }
    }

    @Override
    public void addAdditionalSaveData(CompoundTag tag) {
        super.addAdditionalSaveData(tag);
        // Owner is written only when set; loading restores null when it is absent.
        if (owner != null) {
            tag.putUUID("Owner", owner);
        }
        tag.putDouble("PeakEP", peakEp);
        tag.putBoolean("Phase65", phase65);
        tag.putBoolean("Phase30", phase30);
        tag.putBoolean("Phase10", phase10);
        tag.putLong("CalamityStart", calamityStart);
        tag.putFloat("CalamityDamage", calamityDamage);
        tag.putFloat("Barrier", barrier);
        tag.putInt("Decree", decree);
    }

    @Override
    public void readAdditionalSaveData(CompoundTag tag) {
        super.readAdditionalSaveData(tag);
        owner = tag.hasUUID("Owner") ? tag.getUUID("Owner") : null;
        peakEp = tag.getDouble("PeakEP");
        phase65 = tag.getBoolean("Phase65");
        phase30 = tag.getBoolean("Phase30");
        phase10 = tag.getBoolean("Phase10");
        // A missing CalamityStart defaults to -1 instead of getLong's 0. A 0 would look like a
        // charge started at game time 0 and would fire at once on the next server tick.
        calamityStart = tag.contains("CalamityStart") ? tag.getLong("CalamityStart") : -1L;
        calamityDamage = tag.getFloat("CalamityDamage");
        barrier = tag.getFloat("Barrier");
        decree = tag.getInt("Decree");
    }
}
