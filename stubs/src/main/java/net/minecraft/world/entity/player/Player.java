// Stand-in for Minecraft's Player, written for Jeremi's Tensura's calls; not the real library.
package net.minecraft.world.entity.player;

import com.mojang.authlib.GameProfile;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.food.FoodData;
import net.minecraft.world.food.FoodProperties;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.InventoryMenu;
import net.minecraft.world.inventory.PlayerEnderChestContainer;
import net.minecraft.world.item.ItemCooldowns;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.GameRules;
import net.minecraft.world.level.Level;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.player.AttackEntityEvent;

import java.util.ArrayList;
import java.util.List;
import java.util.OptionalInt;
import java.util.function.Consumer;

/** A player: profile, inventory, abilities, food, cooldowns, experience, menus and melee attacks. */
public abstract class Player extends LivingEntity {
    public static final String PERSISTED_NBT_TAG = "PlayerPersisted";
    private final GameProfile gameProfile;
    private final Inventory inventory = new Inventory(this);
    private final Abilities abilities = new Abilities();
    protected final FoodData foodData = new FoodData();
    private final ItemCooldowns cooldowns = new ItemCooldowns();
    private final PlayerEnderChestContainer enderChestInventory = new PlayerEnderChestContainer();
    public final InventoryMenu inventoryMenu;
    public AbstractContainerMenu containerMenu;
    public int experienceLevel;
    public int totalExperience;
    public float experienceProgress;
    protected int attackStrengthTicker;

    protected Player(Level level, GameProfile gameProfile) {
        super(EntityType.PLAYER, level);
        this.gameProfile = gameProfile;
        this.uuid = gameProfile.getId();
        this.inventoryMenu = new InventoryMenu(this.inventory, true, this);
        this.containerMenu = this.inventoryMenu;
    }

    public static AttributeSupplier.Builder createAttributes() {
        return LivingEntity.createLivingAttributes().add(Attributes.ATTACK_DAMAGE, 1.0D).add(Attributes.MOVEMENT_SPEED, 0.1D)
                .add(Attributes.ATTACK_SPEED).add(Attributes.LUCK);
    }

    public GameProfile getGameProfile() {
        return this.gameProfile;
    }

    @Override
    public Component getName() {
        return Component.literal(this.gameProfile.getName());
    }

    @Override
    public Component getDisplayName() {
        return this.getName();
    }

    @Override
    public String getScoreboardName() {
        return this.gameProfile.getName();
    }

    public Inventory getInventory() {
        return this.inventory;
    }

    public PlayerEnderChestContainer getEnderChestInventory() {
        return this.enderChestInventory;
    }

    public Abilities getAbilities() {
        return this.abilities;
    }

    public void onUpdateAbilities() {
    }

    public FoodData getFoodData() {
        return this.foodData;
    }

    @Override
    public ItemStack eat(Level level, ItemStack stack, FoodProperties food) {
        this.foodData.eat(food);
        return super.eat(level, stack, food);
    }

    public ItemCooldowns getCooldowns() {
        return this.cooldowns;
    }

    public boolean isCreative() {
        // Fixed false here; in Minecraft the server and client players answer from their game
        // mode.
        return false;
    }

    public void giveExperienceLevels(int levels) {
        // Reaching level 0 clears progress here; Minecraft clears progress and total only below 0,
        // and plays a sound every fifth level.
        this.experienceLevel = Math.max(0, this.experienceLevel + levels);
        if (this.experienceLevel == 0) this.experienceProgress = 0.0F;
    }

    public int getXpNeededForNextLevel() {
        if (this.experienceLevel >= 30) return 112 + (this.experienceLevel - 30) * 9;
        return this.experienceLevel >= 15 ? 37 + (this.experienceLevel - 15) * 5 : 7 + this.experienceLevel * 2;
    }

    public void giveExperiencePoints(int points) {
        // No score is added here, unlike Minecraft, which also adds the points to the player's
        // score.
        this.experienceProgress += (float) points / this.getXpNeededForNextLevel();
        this.totalExperience = (int) Math.max(0L, Math.min(Integer.MAX_VALUE, (long) this.totalExperience + points));
        while (this.experienceProgress < 0.0F) {
            float lost = this.experienceProgress * this.getXpNeededForNextLevel();
            if (this.experienceLevel <= 0) {
                this.experienceProgress = 0.0F;
                break;
            }
            this.giveExperienceLevels(-1);
            this.experienceProgress = 1.0F + lost / this.getXpNeededForNextLevel();
        }
        while (this.experienceProgress >= 1.0F) {
            this.experienceProgress = (this.experienceProgress - 1.0F) * this.getXpNeededForNextLevel();
            this.giveExperienceLevels(1);
            this.experienceProgress /= this.getXpNeededForNextLevel();
        }
    }

    public void displayClientMessage(Component message, boolean actionBar) {
    }

    public void playNotifySound(SoundEvent sound, SoundSource source, float volume, float pitch) {
    }

    @Override
    public ItemStack getItemBySlot(EquipmentSlot slot) {
        return switch (slot) {
            case MAINHAND -> this.inventory.getSelected();
            case OFFHAND -> this.inventory.offhand.get(0);
            // EquipmentSlot.BODY also lands here; Minecraft answers EMPTY for any slot that is not
            // humanoid armour.
            default -> this.inventory.armor.get(slot.getIndex());
        };
    }

    @Override
    public void setItemSlot(EquipmentSlot slot, ItemStack stack) {
        switch (slot) {
            case MAINHAND -> this.inventory.items.set(this.inventory.selected, stack);
            case OFFHAND -> this.inventory.offhand.set(0, stack);
            default -> this.inventory.armor.set(slot.getIndex(), stack);
        }
    }

    /** Throws the stack on the ground in front of the player; null for an empty stack. */
    public ItemEntity drop(ItemStack stack, boolean throwRandomly) {
        if (stack.isEmpty()) return null;
        ItemEntity item = new ItemEntity(this.level(), this.getX(), this.getEyeY() - 0.3D, this.getZ(), stack);
        item.setPickUpDelay(40);
        // throwRandomly is ignored here; Minecraft throws in a random direction when it is true.
        item.setDeltaMovement(this.getLookAngle().scale(0.3D));
        this.level().addFreshEntity(item);
        return item;
    }

    public OptionalInt openMenu(MenuProvider provider) {
        return OptionalInt.empty();
    }

    public OptionalInt openMenu(MenuProvider provider, Consumer<RegistryFriendlyByteBuf> extraData) {
        return this.openMenu(provider);
    }

    public void closeContainer() {
        this.containerMenu = this.inventoryMenu;
    }

    public float getCurrentItemAttackStrengthDelay() {
        return (float) (20.0D / this.getAttributeValue(Attributes.ATTACK_SPEED));
    }

    public float getAttackStrengthScale(float partialTick) {
        return Math.max(0.0F, Math.min(1.0F, (this.attackStrengthTicker + partialTick) / this.getCurrentItemAttackStrengthDelay()));
    }

    public void resetAttackStrengthTicker() {
        this.attackStrengthTicker = 0;
    }

    /** A melee hit: AttackEntityEvent, then attack damage scaled by the attack cooldown. */
    public void attack(Entity target) {
        if (NeoForge.EVENT_BUS.post(new AttackEntityEvent(this, target)).isCanceled()) return;
        float scale = this.getAttackStrengthScale(0.5F);
        // The held item's damage is added directly here; in Minecraft it reaches ATTACK_DAMAGE as
        // an attribute modifier, and crits, sweeps, knockback and enchantments also apply.
        float damage = (float) (this.getAttributeValue(Attributes.ATTACK_DAMAGE)
                + this.getMainHandItem().getItem().getDefaultAttributeModifiers().attackDamage()) * (0.2F + scale * scale * 0.8F);
        this.resetAttackStrengthTicker();
        if (damage > 0.0F && target.hurt(this.damageSources().playerAttack(this), damage)) this.setLastHurtMob(target);
    }

    @Override
    public boolean isInvulnerableTo(DamageSource source) {
        // Minecraft also grants immunity to drowning, fall, fire and freeze damage when their game
        // rules are off; this stub does not.
        return super.isInvulnerableTo(source) || this.abilities.invulnerable && !source.is(DamageTypeTags.BYPASSES_INVULNERABILITY);
    }

    @Override
    public void tick() {
        this.attackStrengthTicker++;
        this.cooldowns.tick();
        // Minecraft ticks the inventory on both sides and ticks food data on the server; here food
        // is never ticked.
        if (!this.level().isClientSide()) this.inventory.tick();
        super.tick();
    }

    @Override
    protected void tickDeath() {
        this.deathTime++;
    }

    /** The whole inventory (none under keepInventory). */
    @Override
    protected List<ItemEntity> dropEquipment() {
        List<ItemEntity> drops = new ArrayList<>();
        if (!this.level().getGameRules().getBoolean(GameRules.RULE_KEEPINVENTORY)) {
            for (int i = 0; i < this.inventory.getContainerSize(); i++) {
                ItemStack stack = this.inventory.getItem(i);
                if (!stack.isEmpty()) drops.add(new ItemEntity(this.level(), this.getX(), this.getY(), this.getZ(), stack));
            }
            this.inventory.clearContent();
        }
        return drops;
    }

    /** 7 points a level, at most 100; none under keepInventory or for a spectator. */
    @Override
    protected int getExperienceReward() {
        if (this.level().getGameRules().getBoolean(GameRules.RULE_KEEPINVENTORY) || this.isSpectator()) return 0;
        return Math.min(this.experienceLevel * 7, 100);
    }

    @Override
    protected boolean isAlwaysExperienceDropper() {
        return true;
    }

    @Override
    public void addAdditionalSaveData(CompoundTag tag) {
        super.addAdditionalSaveData(tag);
        // The ender chest is not saved or loaded here; Minecraft writes it as EnderItems.
        tag.put("Inventory", this.inventory.save(new ListTag()));
        tag.putInt("SelectedItemSlot", this.inventory.selected);
        tag.putInt("XpLevel", this.experienceLevel);
        tag.putInt("XpTotal", this.totalExperience);
        tag.putFloat("XpP", this.experienceProgress);
        this.abilities.addSaveData(tag);
        this.foodData.addAdditionalSaveData(tag);
    }

    @Override
    public void readAdditionalSaveData(CompoundTag tag) {
        super.readAdditionalSaveData(tag);
        this.inventory.load(tag.getList("Inventory", Tag.TAG_COMPOUND));
        this.inventory.selected = tag.getInt("SelectedItemSlot");
        this.experienceLevel = tag.getInt("XpLevel");
        this.totalExperience = tag.getInt("XpTotal");
        this.experienceProgress = tag.getFloat("XpP");
        this.abilities.loadSaveData(tag);
        this.foodData.readAdditionalSaveData(tag);
    }
}
