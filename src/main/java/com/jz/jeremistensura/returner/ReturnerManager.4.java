package com.jz.jeremistensura.returner;
import com.jz.jeremistensura.config.ReturnerConfig;
import com.jz.jeremistensura.gui.TensuraListMenu;
import com.jz.jeremistensura.registry.ModItems;
import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.manascore.skill.api.SkillAPI;
import io.github.manasmods.tensura.registry.attribute.TensuraAttributes;
import io.github.manasmods.tensura.storage.TensuraStorages;
import io.github.manasmods.tensura.storage.ep.IExistence;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.TagKey;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.item.component.Unbreakable;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.ShulkerBoxBlock;

public final class ReturnerManager {
    public static final ResourceKey<Level> RETURNER_WORLD = ResourceKey.create(Registries.DIMENSION,
            ResourceLocation.fromNamespaceAndPath("jeremis_tensura", "returner_world"));

    public static boolean adminSpawnDemonLord(ServerPlayer target) {
        ReturnerData data = ReturnerData.get(target);
        ServerLevel level = target.getServer().getLevel(RETURNER_WORLD);
        if (level == null || !data.activeCampaign()) return false;
        data.tag().putBoolean("CitadelOpen", true);
        ensureFinalArenaLoaded(level, data.cellX(), data.cellZ());
        DemonLordEntity existing = reconcileLoadedDemonLords(level, target, data);
        if (existing != null) return true;
        data.tag().remove("JeremisReturnerDemonLordUUID");
        data.tag().putBoolean("JeremisReturnerDemonLordSpawned", false);
        data.tag().remove("JeremisReturnerDemonLordPendingUntil");
        data.tag().remove("JeremisReturnerDemonLordNextReconcile");
        data.save();
        return spawnDemonLord(level, target, data) != null;
    }

    public static boolean adminCompleteObjective(ServerPlayer target, String objective) {
        ReturnerData data = ReturnerData.get(target);
        switch (objective.toLowerCase(Locale.ROOT)) {
            case "establish", "established" -> data.tag().putBoolean("Established", true);
            case "ep", "reach_100k" -> {
                data.recordPeak(100_000.0);
                TensuraStorages.getExistenceFrom(target).setEP(100_000.0);
            }
            case "greater", "greater_demon" -> data.tag().putInt("Kills_GREATER", Math.max(1, data.killed("GREATER")));
            case "library" -> data.tag().putBoolean("LibraryDiscovered", true);
            case "ash" -> data.generalDefeated("Ash", true);
            case "silence" -> data.generalDefeated("Silence", true);
            case "chains" -> data.generalDefeated("Chains", true);
            case "citadel" -> {
                data.generalDefeated("Ash", true);
                data.generalDefeated("Silence", true);
                data.generalDefeated("Chains", true);
                openCitadel(target, data);
            }
            case "boss" -> data.bossDefeated(true);
            case "return" -> data.tag().putBoolean("MainScenarioComplete", true);
            default -> {
                return false;
            }
        }
        data.save();
        if (!"citadel".equalsIgnoreCase(objective) && !"boss".equalsIgnoreCase(objective) && !"return".equalsIgnoreCase(objective)) tryOpenCitadel(target, data);
        return true;
    }

    public static boolean adminCompleteAllObjectives(ServerPlayer target) {
        ReturnerData data = ReturnerData.get(target);
        if (!data.activeCampaign()) return false;
        data.tag().putBoolean("Established", true);
        data.recordPeak(Math.max(100_000.0, data.peakEp()));
        data.tag().putInt("Kills_GREATER", Math.max(1, data.killed("GREATER")));
        data.tag().putBoolean("LibraryDiscovered", true);
        data.generalDefeated("Ash", true);
        data.generalDefeated("Silence", true);
        data.generalDefeated("Chains", true);
        data.save();
        openCitadel(target, data);
        return true;
    }

    public static int adminRepairVault(ServerPlayer target) {
        ReturnerData data = ReturnerData.get(target);
        ListTag original = data.vaultAbilities(), repaired = new ListTag();
        Set<ResourceLocation> seen = new HashSet<>();
        for (int i = 0; i < original.size(); i++) {
            try {
                ManasSkillInstance saved = ManasSkillInstance.fromNBT(original.getCompound(i));
                ResourceLocation id = saved.getSkillId();
                if (id != null && !isIllegalVaultAbility(id) && SkillAPI.getSkillRegistry().get(id) != null && seen.add(id)) repaired.add(saved.toNBT());
            } catch (RuntimeException ignored) {
            }
        }
        data.vaultAbilities(repaired);
        data.save();
        return repaired.size();
    }

    private static void openVault(ServerPlayer player) {
        ReturnerData data = ReturnerData.get(player);
        List<TensuraListMenu.Entry> entries = new ArrayList<>();
        entries.add(info("Recorded Peak EP", format(data.peakEp())));
        entries.add(info("Vault Abilities", Integer.toString(data.vaultAbilities().size())));
        entries.add(info("Divine Gift", data.tag().getString("DivineGift").isBlank() ? "None" : data.tag().getString("DivineGift")));
        entries.add(info("Holy Weapon", data.hasHolyWeapon() ? "Designated and soulbound" : "None"));
        entries.add(info("Boss Completion", data.bossDefeated() ? "Demon Lord defeated" : "Incomplete"));
        entries.add(info("Title", data.tag().getString("VaultTitle").isBlank() ? "None" : data.tag().getString("VaultTitle")));
        boolean reveal = getReturner(player).map(instance -> instance.isMastered(player)).orElse(false);
        ListTag abilities = data.vaultAbilities();
        for (int i = 0; i < abilities.size(); i++) {
            try {
                ManasSkillInstance saved = ManasSkillInstance.fromNBT(abilities.getCompound(i));
                if (reveal) entries.add(info(saved.getDisplayName().getString(), "Mastery " + format(saved.getMastery())));
                else entries.add(info("Sealed Ability: ???", sealedCategory(saved)));
            } catch (RuntimeException ignored) {
            }
        }
        TensuraListMenu.open(player, TensuraListMenu.Kind.RETURNER, "Returner Vault", "Permanent record; contents are restored by answered questions and broken seals.", "vault", entries);
    }

    private static void openHolyWeaponStatus(ServerPlayer player) {
        ReturnerData data = ReturnerData.get(player);
        List<TensuraListMenu.Entry> entries = new ArrayList<>();
        entries.add(info("Designation", data.hasHolyWeapon() ? "Complete" : "Sneak-activate while holding a weapon"));
        entries.add(info("Campaign Damage", format(ReturnerConfig.holyWeaponDamageMultiplier()) + "x damage plus holy and flame engravings"));
        entries.add(info("Summoning", "Unlocks after " + ReturnerConfig.requiredBrokenSealsForWeapon() + " seals; improves at full unseal"));
        if (!data.hasHolyWeapon()) entries.add(new TensuraListMenu.Entry("Designate Held Weapon", "Costs " + format(ReturnerConfig.holyWeaponCost()) + " MP and may only be done once.", "returner|designate", "minecraft:netherite_sword"));
        TensuraListMenu.open(player, TensuraListMenu.Kind.RETURNER, "Holy Weapon", "One soulbound weapon per Returner journey.", "weapon", entries);
    }

    private static TensuraListMenu.Entry info(String label, String detail) {
        return new TensuraListMenu.Entry(label, detail, "noop", "");
    }

    public static void openPersistentSubspace(ServerPlayer player) {
        openSubspace(player, null, true);
    }

    private static void openSubspace(ServerPlayer player, ManasSkillInstance instance, boolean alreadyPaid) {
        ReturnerData data = ReturnerData.get(player);
        if (!data.activeCampaign() && !data.returned()) {
            fail(player, "Subspace is unavailable outside Returner progression.");
            return;
        }
        if (!alreadyPaid) {
            if (instance == null) {
                fail(player, "Returner's Subspace requires its owning skill instance.");
                return;
            }
            if (instance.onCoolDown(1)) {
                fail(player, "Subspace is still stabilizing.");
                return;
            }
            if (!consumeMagicules(player, ReturnerConfig.subspaceCost())) return;
            instance.setCoolDown(ReturnerConfig.subspaceCooldown(), 1);
            instance.markDirty();
        }
        boolean mastered = instance != null && instance.isMastered(player);
        int capacity = mastered ? ReturnerConfig.masteredSubspaceSlots() : ReturnerConfig.subspaceSlots();
        ListTag stored = data.subspace();
        List<TensuraListMenu.Entry> entries = new ArrayList<>();
        entries.add(new TensuraListMenu.Entry("Deposit Held Stack", "Stores the main-hand stack in the first free slot.", "returner|subspace|deposit", "minecraft:hopper"));
        List<CompoundTag> ordered = new ArrayList<>();
        for (int i = 0; i < stored.size(); i++) ordered.add(stored.getCompound(i));
        ordered.sort(Comparator.comparingInt(value -> value.getInt("Slot")));
        for (CompoundTag entry : ordered) {
            ItemStack stack = readStack(player, entry.getCompound("Stack"));
            if (stack.isEmpty()) continue;
            ResourceLocation icon = BuiltInRegistries.ITEM.getKey(stack.getItem());
            entries.add(new TensuraListMenu.Entry("Slot " + (entry.getInt("Slot") + 1) + ": " + stack.getHoverName().getString(), "x" + stack.getCount() + " • click to withdraw", "returner|subspace|withdraw|" + entry.getInt("Slot"), icon == null ? "" : icon.toString()));
        }
        TensuraListMenu.open(player, TensuraListMenu.Kind.RETURNER, "Returner Subspace", stored.size() + "/" + capacity + " slots • survives death, Return and seal resets", "subspace", entries);
    }

    private static boolean handleSubspaceAction(ServerPlayer player, String[] p) {
        ManasSkillInstance instance = getReturner(player).orElse(null);
        if (p.length < 3 || p[2].equals("open")) {
            openSubspace(player, instance, false);
            return true;
        }
        if (p[2].equals("deposit")) {
            boolean result = depositSubspace(player, instance);
            if (result) openSubspace(player, instance, true);
            return result;
        }
        if (p[2].equals("withdraw") && p.length >= 4) {
            try {
                boolean result = withdrawSubspace(player, Integer.parseInt(p[3]));
                if (result) openSubspace(player, instance, true);
                return result;
            } catch (NumberFormatException ignored) {
            }
        }
        return false;
    }

    private static boolean depositSubspace(ServerPlayer player, ManasSkillInstance instance) {
        ReturnerData data = ReturnerData.get(player);
        ItemStack held = player.getMainHandItem();
        if (held.isEmpty()) return fail(player, "Hold a stack in your main hand first.");
        if (!allowedInSubspace(held)) return fail(player, "That item is forbidden in Returner's subspace.");
        int capacity = instance != null && instance.isMastered(player) ? ReturnerConfig.masteredSubspaceSlots() : ReturnerConfig.subspaceSlots();
        ListTag stored = data.subspace();
        Set<Integer> used = new HashSet<>();
        for (int i = 0; i < stored.size(); i++) used.add(stored.getCompound(i).getInt("Slot"));
        int slot = -1;
        for (int i = 0; i < capacity; i++) if (!used.contains(i)) {
            slot = i;
            break;
        }
        if (slot < 0) return fail(player, "Subspace is full.");
        CompoundTag entry = new CompoundTag();
        entry.putInt("Slot", slot);
        try {
            Tag serialized = held.copy().save(player.registryAccess());
            if (!(serialized instanceof CompoundTag stackTag)) return fail(player, "That stack could not be serialized.");
            entry.put("Stack", stackTag.copy());
        } catch (RuntimeException exception) {
            return fail(player, "That stack could not be serialized.");
        }
        stored.add(entry);
        data.subspace(stored);
        data.save();
        player.setItemInHand(InteractionHand.MAIN_HAND, ItemStack.EMPTY);
        return true;
    }

    private static boolean withdrawSubspace(ServerPlayer player, int slot) {
        ReturnerData data = ReturnerData.get(player);
        ListTag stored = data.subspace();
        for (int i = 0; i < stored.size(); i++) {
            CompoundTag entry = stored.getCompound(i);
            if (entry.getInt("Slot") != slot) continue;
            ItemStack stack = readStack(player, entry.getCompound("Stack"));
            if (stack.isEmpty()) return fail(player, "That subspace entry is invalid.");
            stored.remove(i);
            data.subspace(stored);
            data.save();
            if (!player.getInventory().add(stack)) player.drop(stack, false);
            return true;
        }
        return fail(player, "That subspace slot is empty.");
    }

    private static boolean allowedInSubspace(ItemStack stack) {
        if (stack.isEmpty() || stack.getItem() == ModItems.GUIDEBOOK.get() || stack.is(NO_RETURNER_STORAGE)) return false;
        if (stack.getItem() instanceof BlockItem blockItem && blockItem.getBlock() instanceof ShulkerBoxBlock) return false;
        CompoundTag tag = stack.getOrDefault(DataComponents.CUSTOM_DATA, CustomData.EMPTY).copyTag();
        return !tag.getBoolean("JeremisTemporary") && !tag.getBoolean("JeremisScenarioItem") && !tag.getBoolean("JeremisAdministrator") && !tag.getBoolean("JeremisReturnerSummoned");
    }

    public static final TagKey<Item> NO_RETURNER_STORAGE = TagKey.create(Registries.ITEM, ResourceLocation.fromNamespaceAndPath("jeremis_tensura", "no_returner_storage"));

    private static ItemStack readStack(ServerPlayer player, CompoundTag tag) {
        try {
            return ItemStack.parseOptional(player.registryAccess(), tag.copy());
        } catch (RuntimeException ignored) {
            return ItemStack.EMPTY;
        }
    }

    private static boolean designateHolyWeapon(ServerPlayer player) {
        ReturnerData data = ReturnerData.get(player);
        if (!data.activeCampaign()) return fail(player, "A Holy Weapon may only be designated during the Otherworld campaign.");
        if (data.weaponDesignated() || data.hasHolyWeapon()) return fail(player, "This journey already has a designated Holy Weapon.");
        ItemStack stack = player.getMainHandItem();
        if (stack.isEmpty() || stack.getMaxDamage() <= 0) return fail(player, "Hold a damageable weapon or tool in your main hand.");
        if (!consumeMagicules(player, ReturnerConfig.holyWeaponCost())) return false;
        UUID weaponId = UUID.randomUUID();
        data.tag().putUUID("JeremisReturnerHolyWeaponUUID", weaponId);
        markHolyWeapon(stack, player.getUUID(), weaponId, false);
        stack.setDamageValue(0);
        try {
            Tag serialized = stack.copyWithCount(1).save(player.registryAccess());
            if (!(serialized instanceof CompoundTag compound)) return fail(player, "That weapon could not be bound.");
            data.holyWeapon(compound.copy());
        } catch (RuntimeException exception) {
            return fail(player, "That weapon could not be bound.");
        }
        data.weaponDesignated(true);
        data.save();
        getReturner(player).ifPresent(instance -> instance.addMasteryPoint(player, 25.0));
        player.sendSystemMessage(Component.literal(stack.getHoverName().getString() + " became your Holy Weapon. It is soulbound and carries holy and black-flame engravings.").withStyle(ChatFormatting.GOLD));
        return true;
    }

    private static void markHolyWeapon(ItemStack stack, java.util.UUID owner, java.util.UUID weaponId, boolean summoned) {
        CompoundTag tag = stack.getOrDefault(DataComponents.CUSTOM_DATA, CustomData.EMPTY).copyTag();
        tag.putUUID("JeremisReturnerHolyWeaponOwner", owner);
        tag.putUUID("JeremisReturnerHolyWeaponUUID", weaponId);
        tag.putBoolean("JeremisReturnerHolyWeapon", true);
        tag.putBoolean("JeremisReturnerSummoned", summoned);
        stack.set(DataComponents.CUSTOM_DATA, CustomData.of(tag));
        stack.set(DataComponents.UNBREAKABLE, new Unbreakable(true));
    }

    private static boolean summonHolyWeapon(ManasSkillInstance instance, ServerPlayer player) {
        ReturnerData data = ReturnerData.get(player);
        if (!data.returned() || data.brokenSeals() < ReturnerConfig.requiredBrokenSealsForWeapon()) return fail(player, "Summon Holy Weapon unlocks after " + ReturnerConfig.requiredBrokenSealsForWeapon() + " seals are broken.");
        if (!data.hasHolyWeapon()) return fail(player, "No Holy Weapon was recorded in the vault.");
        long now = player.level().getGameTime();
        if (instance.onCoolDown(4)) return fail(player, "Holy Weapon summoning is on cooldown.");
        if (!consumeMagicules(player, ReturnerConfig.summonWeaponCost())) return false;
        ItemStack weapon = readStack(player, data.holyWeapon());
        if (weapon.isEmpty()) return fail(player, "The vaulted Holy Weapon could not be restored.");
        java.util.UUID weaponId = data.tag().hasUUID("JeremisReturnerHolyWeaponUUID") ? data.tag().getUUID("JeremisReturnerHolyWeaponUUID") : java.util.UUID.randomUUID();
        data.tag().putUUID("JeremisReturnerHolyWeaponUUID", weaponId);
        markHolyWeapon(weapon, player.getUUID(), weaponId, true);
        weapon.setDamageValue(0);
        if (player.getMainHandItem().isEmpty()) player.setItemInHand(InteractionHand.MAIN_HAND, weapon);
        else if (!player.getInventory().add(weapon)) player.drop(weapon, false);
        boolean full = data.brokenSeals() >= ReturnerConfig.startingSeals();
        int duration = full ? ReturnerConfig.fullSealWeaponDuration() : ReturnerConfig.summonWeaponDuration();
        int cooldown = full ? ReturnerConfig.fullSealWeaponCooldown() : ReturnerConfig.summonWeaponCooldown();
        data.tag().putLong("SummonedWeaponUntil", now + duration * 20L);
        instance.setCoolDown(cooldown, 4);
        instance.markDirty();
        if (full) try {
            IExistence existence = TensuraStorages.getExistenceFrom(player);
            double maximum = player.getAttributeValue(TensuraAttributes.MAX_AURA);
            existence.setAura(Math.min(maximum, existence.getAura() + maximum * 0.10));
            existence.markDirty();
        } catch (RuntimeException ignored) {
        }
        data.save();
        instance.addMasteryPoint(player, 5.0);
        return true;
    }

    private static void tickSummonedWeapon(ServerPlayer player, ReturnerData data) {
        long until = data.tag().getLong("SummonedWeaponUntil");
        if (until <= 0L || player.level().getGameTime() < until) return;
        for (int i = 0; i < player.getInventory().getContainerSize(); i++) {
            ItemStack stack = player.getInventory().getItem(i);
            CompoundTag tag = stack.getOrDefault(DataComponents.CUSTOM_DATA, CustomData.EMPTY).copyTag();
            if (tag.getBoolean("JeremisReturnerSummoned")) player.getInventory().setItem(i, ItemStack.EMPTY);
        }
        data.tag().remove("SummonedWeaponUntil");
        data.save();
        player.displayClientMessage(Component.literal("The summoned Holy Weapon returned to the vault.").withStyle(ChatFormatting.GOLD), true);
    }

}
