package com.jz.jeremistensura.returner;

import com.jz.jeremistensura.config.FeatureConfig;
import com.jz.jeremistensura.config.ReturnerConfig;
import com.jz.jeremistensura.registry.ModSkills;
import com.jz.jeremistensura.skill.DisasterOfQuestionsSkill;

import io.github.manasmods.manascore.skill.api.ManasSkill;
import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.manascore.skill.api.SkillAPI;
import io.github.manasmods.manascore.skill.impl.SkillStorage;
import io.github.manasmods.tensura.registry.attribute.TensuraAttributes;
import io.github.manasmods.tensura.registry.effect.TensuraMobEffects;
import io.github.manasmods.tensura.storage.TensuraStorages;
import io.github.manasmods.tensura.storage.ep.IExistence;
import io.github.manasmods.tensura.util.EnergyHelper;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.ClickEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.level.Level;

public final class ReturnerManager {
    public static final ResourceKey<Level> RETURNER_WORLD = ResourceKey.create(
            Registries.DIMENSION, ResourceLocation.fromNamespaceAndPath("jeremis_tensura", "returner_world"));

    private static void applyModifier(
            LivingEntity entity,
            Holder<Attribute> attribute,
            ResourceLocation id,
            double amount
    ) {
        AttributeInstance instance = entity.getAttribute(attribute);
        if (instance == null) {
            return;
        }

        AttributeModifier existing = instance.getModifier(id);
        if (existing != null && Math.abs(existing.amount() - amount) < 0.0001D) {
            return;
        }

        if (existing != null) {
            instance.removeModifier(id);
        }

        instance.addOrReplacePermanentModifier(new AttributeModifier(
                id,
                amount,
                AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL
        ));
    }

    private static void removeModifier(LivingEntity entity, Holder<Attribute> attribute, ResourceLocation id) {
        AttributeInstance instance = entity.getAttribute(attribute);
        if (instance != null && instance.getModifier(id) != null) {
            instance.removeModifier(id);
        }
    }

    private static void resetExistence(ServerPlayer player) {
        resetExistence(player, 1000.0D);
    }

    private static void resetExistence(ServerPlayer player, double resetEp) {
        double ep = Math.max(0.0D, resetEp);
        try {
            EnergyHelper.setBaseMaxEP(player, ep);
        } catch (RuntimeException ignored) {
        }

        IExistence existence = TensuraStorages.getExistenceFrom(player);
        existence.setEP(ep);
        existence.setGainedEP(0.0D);
        existence.setMagicule(0.0D);
        existence.setAura(0.0D);
        existence.setSpiritualHealth(player.getAttributeValue(TensuraAttributes.MAX_SPIRITUAL_HEALTH));
        existence.markDirty();

        player.removeEffect(TensuraMobEffects.getReference(TensuraMobEffects.MAGICULE_POISON));
        player.removeEffect(TensuraMobEffects.getReference(TensuraMobEffects.INSANITY));
    }

    private static void removeAllAbilitiesExceptReturner(ServerPlayer player) {
        SkillStorage storage = SkillAPI.getSkillsFrom(player);
        List<ResourceLocation> remove = new ArrayList<>();
        for (ManasSkillInstance learned : storage.getLearnedSkills()) {
            ResourceLocation id = learned.getSkillId();
            if (id != null && !id.equals(ModSkills.RETURNER.get().getRegistryName())) {
                remove.add(id);
            }
        }
        for (ResourceLocation id : remove) {
            storage.forgetSkill(id, Component.literal("Returner campaign reset"));
        }
        storage.markDirty();
    }

    private static void removeAllAbilitiesExceptReturnerAndGift(ServerPlayer player, ReturnerData data) {
        SkillStorage storage = SkillAPI.getSkillsFrom(player);
        String gift = data.tag().getString("DivineGift");
        List<ResourceLocation> remove = new ArrayList<>();
        for (ManasSkillInstance learned : storage.getLearnedSkills()) {
            ResourceLocation id = learned.getSkillId();
            if (id != null
                    && !id.equals(ModSkills.RETURNER.get().getRegistryName())
                    && !id.toString().equals(gift)
                    && !data.tag().getBoolean("AllowLearned_" + id)
                    && !learned.getOrCreateTag().getBoolean("JeremisReturnerBookLearned")) {
                remove.add(id);
            }
        }
        for (ResourceLocation id : remove) {
            storage.forgetSkill(id, Component.literal("Returner protection"));
        }
        storage.markDirty();
    }

    private static void abandonReturner(ServerPlayer player, ReturnerData data, boolean removeSkill, String message) {
        if (player == null || data == null) {
            return;
        }

        long now = player.level().getGameTime();
        player.getPersistentData().putLong("JeremisReturnerResetReleaseGuardUntil", now + 40L);

        if (isReturnerWorld(player.level())) {
            teleportToOriginal(player, data);
        }

        clearRuntimeCaches(player.getUUID());
        removeBlessingModifiers(player);
        player.removeEffect(MobEffects.MOVEMENT_SLOWDOWN);
        player.removeEffect(MobEffects.DAMAGE_RESISTANCE);
        player.removeEffect(MobEffects.REGENERATION);

        for (String key : new ArrayList<>(data.tag().getAllKeys())) {
            data.tag().remove(key);
        }
        data.phase(ReturnerData.Phase.NONE);
        data.save();

        if (removeSkill) {
            SkillStorage storage = SkillAPI.getSkillsFrom(player);
            if (storage.getSkill(ModSkills.RETURNER.get()).isPresent()) {
                storage.forgetSkill(
                        ModSkills.RETURNER.get().getRegistryName(),
                        Component.literal("Character reset released Returner")
                );
                storage.markDirty();
            }
        }
        if (message != null && !message.isBlank()) {
            player.sendSystemMessage(Component.literal(message).withStyle(ChatFormatting.LIGHT_PURPLE));
        }
    }

    private static double demonLordDefeatEp(ReturnerData data) {
        double recorded = data.tag().getDouble("DemonLordDefeatEP");
        if (!Double.isFinite(recorded) || recorded <= 0.0D) {
            recorded = data.peakEp();
        }
        return Math.max(0.0D, recorded);
    }

    private static void clampEpToDemonLordDefeat(ServerPlayer player, ReturnerData data) {
        double cap = demonLordDefeatEp(data);
        if (cap <= 0.0D) {
            return;
        }
        try {
            double maximum = Math.min(Math.max(0.0D, EnergyHelper.getMaxEP(player)), cap);
            EnergyHelper.setBaseMaxEP(player, maximum);
            IExistence existence = TensuraStorages.getExistenceFrom(player);
            existence.setEP(Math.min(cap, existence.getEP()));
            existence.markDirty();
        } catch (RuntimeException ignored) {
        }
    }

    private static void ensureRedFireCannonLearned(ServerPlayer player) {
        if (!FeatureConfig.skillEnabled(ModSkills.RED_FIRE_CANNON.get())) {
            return;
        }
        SkillStorage storage = SkillAPI.getSkillsFrom(player);
        if (storage.getSkill(ModSkills.RED_FIRE_CANNON.get()).isEmpty()) {
            learnSkillFree(player, storage, ModSkills.RED_FIRE_CANNON.get(), Component.literal("Returner post-return grant"));
            storage.markDirty();
            player.sendSystemMessage(Component.literal("Red Fire Cannon awakened after your Return.").withStyle(ChatFormatting.RED));
        }
    }

    private static void ensureDisasterOfQuestionsLearned(ServerPlayer player, int initialSeals) {
        if (!FeatureConfig.skillEnabled(ModSkills.DISASTER_OF_QUESTIONS.get())) {
            return;
        }
        SkillStorage storage = SkillAPI.getSkillsFrom(player);
        if (storage.getSkill(ModSkills.DISASTER_OF_QUESTIONS.get()).isEmpty()) {
            learnSkillFree(player, storage, ModSkills.DISASTER_OF_QUESTIONS.get(), Component.literal("Twenty Returnee Seals broken"));
            storage.markDirty();
        }
        storage.getSkill(ModSkills.DISASTER_OF_QUESTIONS.get())
                .ifPresent(instance -> DisasterOfQuestionsSkill.initializeBrokenSeals(instance, player, initialSeals));
    }

    private static void ensureReturnerLearned(ServerPlayer player) {
        SkillStorage storage = SkillAPI.getSkillsFrom(player);
        if (storage.getSkill(ModSkills.RETURNER.get()).isEmpty()) {
            learnSkillFree(player, storage, ModSkills.RETURNER.get(), Component.literal("Returner campaign grant"));
            storage.markDirty();
        }
    }

    /**
     * Grants an ability without charging its learning cost.
     */
    private static boolean learnSkillFree(LivingEntity owner, SkillStorage storage, ManasSkill skill, MutableComponent reason) {
        if (owner == null || storage == null || skill == null) {
            return false;
        }
        return learnSkillFree(owner, storage, skill.createDefaultInstance(), reason);
    }

    private static boolean learnSkillFree(LivingEntity owner, SkillStorage storage, ManasSkillInstance instance, MutableComponent reason) {
        if (owner == null || storage == null || instance == null || reason == null) {
            return false;
        }
        // A temporary "NoMagiculeCost" tag and the instabuild flag waive the cost while learning.
        if (!Double.isFinite(instance.getMastery()) || instance.getMastery() < 0.0D) {
            return false;
        }
        instance.getOrCreateTag().putBoolean("NoMagiculeCost", true);
        boolean previousInfiniteMaterials = false;
        boolean playerBypass = owner instanceof ServerPlayer;
        if (owner instanceof ServerPlayer player) {
            previousInfiniteMaterials = player.getAbilities().instabuild;
            player.getAbilities().instabuild = true;
        }
        boolean learned;
        try {
            learned = storage.learnSkill(instance, reason);
        } finally {
            if (playerBypass && owner instanceof ServerPlayer player) {
                player.getAbilities().instabuild = previousInfiniteMaterials;
            }
        }
        CompoundTag remaining = instance.getTag();
        if (remaining != null && remaining.contains("NoMagiculeCost")) {
            remaining.remove("NoMagiculeCost");
            if (remaining.isEmpty()) {
                instance.setTag(null);
            } else {
                instance.markDirty();
            }
        }
        return learned;
    }

    private static Optional<ManasSkillInstance> getReturner(ServerPlayer player) {
        return SkillAPI.getSkillsFrom(player).getSkill(ModSkills.RETURNER.get());
    }

    private static boolean consumeMagicules(ServerPlayer player, double amount) {
        ReturnerData returner = ReturnerData.get(player);
        if (returner.activeCampaign() && isInOwnCell(player, returner)) {
            return true;
        }
        if (amount <= 0.0D || player.getAbilities().instabuild) {
            return true;
        }
        IExistence existence = TensuraStorages.getExistenceFrom(player);
        if (existence.getMagicule() < amount) {
            return fail(player, "Returner requires " + format(amount) + " MP.");
        }
        existence.setMagicule(existence.getMagicule() - amount);
        existence.markDirty();
        return true;
    }

    private static void teleportToOriginal(ServerPlayer player, ReturnerData data) {
        ResourceLocation id = ResourceLocation.tryParse(data.tag().getString("OriginalDimension"));
        ServerLevel level = id == null
                ? null
                : player.getServer().getLevel(ResourceKey.create(Registries.DIMENSION, id));
        if (level == null || isReturnerWorld(level)) {
            level = player.getServer().overworld();
        }

        double x = data.tag().contains("OriginalX")
                ? data.tag().getDouble("OriginalX")
                : level.getSharedSpawnPos().getX() + 0.5D;
        double y = data.tag().contains("OriginalY")
                ? data.tag().getDouble("OriginalY")
                : level.getSharedSpawnPos().getY() + 1.0D;
        double z = data.tag().contains("OriginalZ")
                ? data.tag().getDouble("OriginalZ")
                : level.getSharedSpawnPos().getZ() + 0.5D;
        player.teleportTo(level, x, y, z, Set.of(),
                data.tag().getFloat("OriginalYaw"), data.tag().getFloat("OriginalPitch"));
    }

    public static boolean isProtectedBoundaryBlock(ServerPlayer player, BlockPos pos) {
        if (player == null || pos == null || !ReturnerConfig.physicalBoundaryEnabled() || !isReturnerWorld(player.level())) {
            return false;
        }
        ReturnerData data = ReturnerData.get(player);
        if (!data.activeCampaign()) {
            return false;
        }

        int radius = ReturnerConfig.cellRadius();
        int dx = Math.abs(pos.getX() - data.cellX());
        int dz = Math.abs(pos.getZ() - data.cellZ());
        boolean verticalEdge = Math.abs(dx - radius) <= 1 && dz <= radius + 1;
        boolean horizontalEdge = Math.abs(dz - radius) <= 1 && dx <= radius + 1;
        return verticalEdge || horizontalEdge;
    }

    public static int locateDemonLord(ServerPlayer player) {
        ReturnerData data = ReturnerData.get(player);
        if (!data.activeCampaign()) {
            player.sendSystemMessage(Component.literal("You do not have an active Returner Otherworld to locate.")
                    .withStyle(ChatFormatting.RED));
            return 0;
        }

        int x = data.cellX();
        int y = 65;
        int z = data.cellZ();
        long distance = Math.round(Math.sqrt(
                Math.pow(player.getX() - x, 2.0D) + Math.pow(player.getZ() - z, 2.0D)));
        Component coordinates = Component.literal("[" + x + ", " + y + ", " + z + "]")
                .withStyle(style -> style
                        .withColor(ChatFormatting.GREEN)
                        .withClickEvent(new ClickEvent(
                                ClickEvent.Action.SUGGEST_COMMAND,
                                "/tp @s " + x + " " + y + " " + z)));
        player.sendSystemMessage(Component.literal("The Demon Lord's citadel is at ")
                .append(coordinates)
                .append(Component.literal(" (" + distance + " blocks away).")));
        return 1;
    }

    public static boolean isReturnerWorld(Level level) {
        return level != null && level.dimension().equals(RETURNER_WORLD);
    }

    public static boolean sponsorBenefitsSuspended(ServerPlayer player) {
        return player != null && ReturnerData.get(player).tag().getBoolean("SponsorSuspended");
    }

    private static boolean hasWorldAccess(ServerPlayer player, ReturnerData ownData) {
        if (ReturnerConfig.otherPlayersAllowed()) {
            return true;
        }
        if (ownData.activeCampaign() && isInOwnCell(player, ownData)) {
            return true;
        }

        CompoundTag root = player.getPersistentData();
        if (!root.hasUUID("JeremisReturnerAdminCellOwner")) {
            return false;
        }

        int radius = ReturnerConfig.cellRadius();
        return Math.abs(player.getX() - root.getInt("JeremisReturnerAdminCellX")) <= radius
                && Math.abs(player.getZ() - root.getInt("JeremisReturnerAdminCellZ")) <= radius;
    }

    private static boolean isInOwnCell(ServerPlayer player, ReturnerData data) {
        if (!isReturnerWorld(player.level())) {
            return false;
        }
        int radius = ReturnerConfig.cellRadius();
        return Math.abs(player.getX() - data.cellX()) <= radius
                && Math.abs(player.getZ() - data.cellZ()) <= radius;
    }

    private static boolean owns(Entity entity, UUID owner) {
        CompoundTag tag = entity.getPersistentData();
        return tag.hasUUID("JeremisReturnerOwner") && owner.equals(tag.getUUID("JeremisReturnerOwner"));
    }

    private static double safeEp(LivingEntity entity) {
        try {
            return Math.max(0.0D, TensuraStorages.getExistenceFrom(entity).getEP());
        } catch (RuntimeException ignored) {
            return 0.0D;
        }
    }

    private static double random(ServerPlayer player, double minimum, double maximum) {
        return minimum + player.getRandom().nextDouble() * (maximum - minimum);
    }

    private static void setAttribute(LivingEntity entity, Holder<Attribute> attribute, double value) {
        AttributeInstance instance = entity.getAttribute(attribute);
        if (instance != null) {
            instance.setBaseValue(value);
        }
    }

    private static boolean isIllegalVaultAbility(ResourceLocation id) {
        if (id == null) {
            return true;
        }

        String path = id.getPath().toLowerCase(Locale.ROOT);
        return path.equals("returner")
                || path.equals("regressor")
                || path.equals("the_oldest_dream")
                || path.equals("return_by_death")
                || path.equals("dawn_of_creation")
                || path.equals("one_for_all")
                || path.startsWith("stigma_")
                || path.contains("god_")
                || path.contains("administrator")
                || path.contains("world_exclusive")
                || path.contains("sponsor_exclusive")
                || path.contains("singular");
    }

    private static String sealedCategory(ManasSkillInstance saved) {
        ResourceLocation id = saved.getSkillId();
        if (id == null) {
            return "Stored ability";
        }
        String path = id.getPath().toLowerCase(Locale.ROOT);
        if (path.contains("magic") || path.contains("spell") || path.contains("flame")) {
            return "Sealed Magic";
        }
        if (path.contains("battlewill") || path.contains("haki") || path.contains("aura")
                || path.contains("intent") || path.contains("coating")) {
            return "Sealed Battlewill";
        }
        if (path.contains("resistance") || path.contains("nullification")) {
            return "Sealed Resistance";
        }
        return "Sealed Skill";
    }

    private static String check(boolean value) {
        return value ? "Complete" : "Incomplete";
    }

    private static String pretty(String value) {
        String lower = value.toLowerCase(Locale.ROOT).replace('_', ' ');
        return lower.isEmpty() ? lower : Character.toUpperCase(lower.charAt(0)) + lower.substring(1);
    }

    private static String format(double value) {
        if (value >= 1_000_000.0D) {
            return String.format(Locale.ROOT, "%.2fM", value / 1_000_000.0D);
        }
        if (value >= 1_000.0D) {
            return String.format(Locale.ROOT, "%.1fk", value / 1_000.0D);
        }
        return String.format(Locale.ROOT, "%.0f", value);
    }

    private static ResourceLocation id(String path) {
        return ResourceLocation.fromNamespaceAndPath("jeremis_tensura", path);
    }

    private static boolean fail(ServerPlayer player, String message) {
        player.sendSystemMessage(Component.literal(message).withStyle(ChatFormatting.RED));
        return false;
    }
}
