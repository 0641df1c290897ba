// Stand-in for Minecraft's ItemStack, written for Jeremi's Tensura's calls; not the real library.
package net.minecraft.world.item;

import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.core.Holder;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.component.DataComponentType;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.item.component.Unbreakable;
import net.minecraft.world.item.enchantment.Enchantment;
import net.minecraft.world.level.ItemLike;

/** An item, a count and a map of data components; saved to NBT with the components the mod uses. */
public final class ItemStack {
    public static final ItemStack EMPTY = new ItemStack((Item) null, 0);

    private final Item item;
    private int count;
    private final Map<DataComponentType<?>, Object> components = new LinkedHashMap<>();
    private final Map<Holder<Enchantment>, Integer> enchantments = new LinkedHashMap<>();

    public ItemStack(ItemLike item) {
        this(item, 1);
    }

    public ItemStack(ItemLike item, int count) {
        this.item = item == null ? null : item.asItem();
        this.count = count;
    }

    public ItemStack(Holder<Item> item) {
        this(item.value(), 1);
    }

    public boolean isEmpty() {
        return this == EMPTY || item == null || item == Items.AIR || count <= 0;
    }

    public Item getItem() {
        return isEmpty() ? Items.AIR : item;
    }

    public int getCount() {
        return isEmpty() ? 0 : count;
    }

    public void setCount(int count) {
        if (this != EMPTY) this.count = count;
    }

    public void grow(int amount) {
        setCount(count + amount);
    }

    public void shrink(int amount) {
        grow(-amount);
    }

    public ItemStack split(int amount) {
        int taken = Math.min(amount, getCount());
        ItemStack part = copyWithCount(taken);
        shrink(taken);
        return part;
    }

    public ItemStack copy() {
        return copyWithCount(getCount());
    }

    public ItemStack copyWithCount(int count) {
        if (isEmpty()) return EMPTY;
        ItemStack copy = new ItemStack(item, count);
        components.forEach((type, value) -> copy.components.put(type,
                value instanceof CustomData data ? CustomData.of(data.copyTag()) : value));
        copy.enchantments.putAll(enchantments);
        return copy;
    }

    public boolean is(Item other) {
        return getItem() == other;
    }

    public boolean is(TagKey<Item> tag) {
        return tag.contains(BuiltInRegistries.ITEM.getKey(getItem()));
    }

    public boolean is(Holder<Item> holder) {
        return getItem() == holder.value();
    }

    @SuppressWarnings("unchecked")
    public <T> T get(DataComponentType<? extends T> type) {
        Object value = components.get(type);
        if (value == null && type == DataComponents.MAX_STACK_SIZE && !isEmpty()) return (T) (Integer) item.maxStackSize();
        if (value == null && type == DataComponents.MAX_DAMAGE && !isEmpty() && item.maxDamage() > 0) return (T) (Integer) item.maxDamage();
        return (T) value;
    }

    public <T> T getOrDefault(DataComponentType<? extends T> type, T fallback) {
        T value = get(type);
        return value == null ? fallback : value;
    }

    public boolean has(DataComponentType<?> type) {
        return get(type) != null;
    }

    @SuppressWarnings("unchecked")
    public <T> T set(DataComponentType<? super T> type, T value) {
        if (this == EMPTY) return null;
        return (T) (value == null ? components.remove(type) : components.put(type, value));
    }

    @SuppressWarnings("unchecked")
    public <T> T remove(DataComponentType<? extends T> type) {
        // Removing a component the item supplies by default, such as max stack size or max damage,
        // leaves get still returning the item's value, unlike Minecraft, where the removal is
        // recorded and hides the default.
        return (T) components.remove(type);
    }

    public Component getHoverName() {
        Component custom = get(DataComponents.CUSTOM_NAME);
        return custom != null ? custom : getItem().getName(this);
    }

    public Component getDisplayName() {
        // Plain bracketed text here, while Minecraft's display name also carries the rarity colour
        // and a hover event showing the item.
        return Component.literal("[" + getHoverName().getString() + "]");
    }

    public int getMaxStackSize() {
        Integer max = get(DataComponents.MAX_STACK_SIZE);
        return max == null ? 1 : max;
    }

    public boolean isStackable() {
        return getMaxStackSize() > 1 && !isDamageableItem();
    }

    public int getMaxDamage() {
        Integer max = get(DataComponents.MAX_DAMAGE);
        return max == null ? 0 : max;
    }

    public boolean isDamageableItem() {
        return getMaxDamage() > 0 && !has(DataComponents.UNBREAKABLE);
    }

    public int getDamageValue() {
        Integer damage = get(DataComponents.DAMAGE);
        return damage == null ? 0 : damage;
    }

    public void setDamageValue(int damage) {
        set(DataComponents.DAMAGE, Math.max(0, Math.min(damage, getMaxDamage())));
    }

    public boolean isDamaged() {
        return isDamageableItem() && getDamageValue() > 0;
    }

    public void enchant(Holder<Enchantment> enchantment, int level) {
        if (!isEmpty()) enchantments.merge(enchantment, level, Math::max);
    }

    public int getEnchantmentLevel(Holder<Enchantment> enchantment) {
        return enchantments.getOrDefault(enchantment, 0);
    }

    public boolean isEnchanted() {
        return !enchantments.isEmpty();
    }

    /**
     * Hands out the stack's own map, which callers can change, while Minecraft returns an
     * ItemEnchantments component.
     */
    public Map<Holder<Enchantment>, Integer> getEnchantments() {
        return enchantments;
    }

    public static boolean isSameItem(ItemStack a, ItemStack b) {
        return a.getItem() == b.getItem();
    }

    public static boolean isSameItemSameComponents(ItemStack a, ItemStack b) {
        return isSameItem(a, b) && a.components.equals(b.components) && a.enchantments.equals(b.enchantments);
    }

    public static boolean matches(ItemStack a, ItemStack b) {
        return a.getCount() == b.getCount() && isSameItemSameComponents(a, b);
    }

    public Tag save(HolderLookup.Provider registries) {
        return save(registries, new CompoundTag());
    }

    public Tag save(HolderLookup.Provider registries, Tag prefix) {
        CompoundTag tag = prefix instanceof CompoundTag compound ? compound : new CompoundTag();
        if (isEmpty()) throw new IllegalStateException("Cannot encode empty ItemStack");
        tag.putString("id", BuiltInRegistries.ITEM.getKey(item).toString());
        tag.putInt("count", count);
        // Only custom data, custom name (as plain text), damage and unbreakable are written, so
        // enchantments and every other component are lost on save, whereas Minecraft encodes the
        // whole component patch and keeps the name as a full text component.
        CompoundTag saved = new CompoundTag();
        CustomData custom = get(DataComponents.CUSTOM_DATA);
        if (custom != null) saved.put("minecraft:custom_data", custom.copyTag());
        Component name = get(DataComponents.CUSTOM_NAME);
        if (name != null) saved.putString("minecraft:custom_name", name.getString());
        if (components.containsKey(DataComponents.DAMAGE)) saved.putInt("minecraft:damage", getDamageValue());
        if (has(DataComponents.UNBREAKABLE)) saved.putBoolean("minecraft:unbreakable", true);
        if (!saved.isEmpty()) tag.put("components", saved);
        return tag;
    }

    public CompoundTag saveOptional(HolderLookup.Provider registries) {
        return isEmpty() ? new CompoundTag() : (CompoundTag) save(registries);
    }

    public static ItemStack parseOptional(HolderLookup.Provider registries, CompoundTag tag) {
        return parse(registries, tag).orElse(EMPTY);
    }

    public static java.util.Optional<ItemStack> parse(HolderLookup.Provider registries, Tag raw) {
        if (!(raw instanceof CompoundTag tag) || !tag.contains("id")) return java.util.Optional.empty();
        ResourceLocation id = ResourceLocation.tryParse(tag.getString("id"));
        Item item = id == null ? null : BuiltInRegistries.ITEM.get(id);
        if (item == null || item == Items.AIR) return java.util.Optional.empty();
        ItemStack stack = new ItemStack(item, tag.contains("count") ? tag.getInt("count") : 1);
        CompoundTag saved = tag.getCompound("components");
        if (saved.contains("minecraft:custom_data")) stack.set(DataComponents.CUSTOM_DATA, CustomData.of(saved.getCompound("minecraft:custom_data")));
        if (saved.contains("minecraft:custom_name")) stack.set(DataComponents.CUSTOM_NAME, Component.literal(saved.getString("minecraft:custom_name")));
        if (saved.contains("minecraft:damage")) stack.set(DataComponents.DAMAGE, saved.getInt("minecraft:damage"));
        if (saved.getBoolean("minecraft:unbreakable")) stack.set(DataComponents.UNBREAKABLE, new Unbreakable(true));
        return java.util.Optional.of(stack);
    }

    @Override
    public String toString() {
        return getCount() + " " + BuiltInRegistries.ITEM.getKey(getItem());
    }
}
