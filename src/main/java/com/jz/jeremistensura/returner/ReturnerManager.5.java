package com.jz.jeremistensura.returner;
import com.jz.jeremistensura.config.ReturnerConfig;
import com.jz.jeremistensura.item.ReturnerInstructionItem;
import com.jz.jeremistensura.registry.ModItems;
import com.jz.jeremistensura.registry.ModSkills;

import io.github.manasmods.manascore.skill.api.ManasSkill;
import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.manascore.skill.api.SkillAPI;
import io.github.manasmods.manascore.skill.impl.SkillStorage;
import io.github.manasmods.tensura.registry.effect.TensuraMobEffects;
import io.github.manasmods.tensura.storage.TensuraStorages;
import io.github.manasmods.tensura.storage.ep.IExistence;
import io.github.manasmods.tensura.util.EnergyHelper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Optional;
import java.util.Random;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.TagKey;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

public final class ReturnerManager {
    public static final TagKey<EntityType<?>> CAN_ANSWER_QUESTIONS =
            TagKey.create(Registries.ENTITY_TYPE, ResourceLocation.fromNamespaceAndPath("jeremis_tensura",
                    "can_answer_returner_questions"));

    public static float modifyHolyWeaponDamage(ServerPlayer attacker, LivingEntity target, float amount) {
        ItemStack stack = attacker.getMainHandItem();
        CompoundTag itemTag = stack.getOrDefault(DataComponents.CUSTOM_DATA, CustomData.EMPTY).copyTag();
        if (!itemTag.getBoolean("JeremisReturnerHolyWeapon")
                || !itemTag.hasUUID("JeremisReturnerHolyWeaponOwner")
                || !attacker.getUUID().equals(itemTag.getUUID("JeremisReturnerHolyWeaponOwner"))) {
            return amount;
        }
        ReturnerData data = ReturnerData.get(attacker);
        boolean summoned = data.tag().getLong("SummonedWeaponUntil") >= attacker.level().getGameTime();
        if (!data.activeCampaign() && !summoned) {
            return amount;
        }
        // The owner's Holy Weapon burns the target and deals additional spiritual damage.
        target.igniteForSeconds(4.0F);
        try {
            IExistence targetEp = TensuraStorages.getExistenceFrom(target);
            double spiritualFraction = data.brokenSeals() >= ReturnerConfig.startingSeals() ? 0.25 : 0.1;
            double spiritualDamage = amount * spiritualFraction;
            targetEp.setSpiritualHealth(Math.max(0.0, targetEp.getSpiritualHealth() - spiritualDamage));
            targetEp.markDirty();
            attacker.heal(Math.max(0.5F, amount * 0.02F));
        } catch (RuntimeException failure) {
            // Targets without an existence storage skip the spiritual damage and healing.
        }
        getReturner(attacker).ifPresent(returner -> returner.addMasteryPoint(attacker, 0.5));
        return amount * (float) Math.max(1.0, ReturnerConfig.holyWeaponDamageMultiplier());
    }

    /**
     * Identifies a God's Holy Weapon bound to the supplied owner.
     */
    public static boolean isSoulboundHolyWeapon(ItemStack stack, UUID owner) {
        if (stack == null || stack.isEmpty() || owner == null) { return false; }
        CompoundTag tag = stack.getOrDefault(DataComponents.CUSTOM_DATA, CustomData.EMPTY).copyTag();
        return tag.getBoolean("JeremisReturnerHolyWeapon")
                && tag.hasUUID("JeremisReturnerHolyWeaponOwner")
                && owner.equals(tag.getUUID("JeremisReturnerHolyWeaponOwner"));
    }

    /**
     * Returns whether the player may use the held item; a Holy Weapon rejects everyone except its owner.
     */
    public static boolean mayUseHeldHolyWeapon(ServerPlayer player) {
        ItemStack stack = player.getMainHandItem();
        CompoundTag tag = stack.getOrDefault(DataComponents.CUSTOM_DATA, CustomData.EMPTY).copyTag();
        if (!tag.getBoolean("JeremisReturnerHolyWeapon") || !tag.hasUUID("JeremisReturnerHolyWeaponOwner")) {
            return true;
        }
        if (player.getUUID().equals(tag.getUUID("JeremisReturnerHolyWeaponOwner"))) { return true; }
        player.displayClientMessage(Component.literal("God's Holy Weapon rejects everyone except its Returner.")
                .withStyle(ChatFormatting.RED), true);
        return false;
    }

    private static void ensureCampaignHolyWeapon(ServerPlayer player, ReturnerData data) {
        if (!data.activeCampaign() || !data.hasHolyWeapon()) { return; }
        UUID weaponId = data.tag().hasUUID("JeremisReturnerHolyWeaponUUID")
                ? data.tag().getUUID("JeremisReturnerHolyWeaponUUID") : UUID.randomUUID();
        if (!data.tag().hasUUID("JeremisReturnerHolyWeaponUUID")) {
            data.tag().putUUID("JeremisReturnerHolyWeaponUUID", weaponId);
            data.save();
        }
        for (int index = 0; index < player.getInventory().getContainerSize(); index++) {
            ItemStack candidate = player.getInventory().getItem(index);
            CompoundTag tag = candidate.getOrDefault(DataComponents.CUSTOM_DATA, CustomData.EMPTY).copyTag();
            if (tag.hasUUID("JeremisReturnerHolyWeaponUUID") && weaponId.equals(tag.getUUID("JeremisReturnerHolyWeaponUUID"))) {
                return;
            }
        }
        ItemStack restored = readStack(player, data.holyWeapon());
        if (restored.isEmpty()) { return; }
        markHolyWeapon(restored, player.getUUID(), weaponId, false);
        restored.setDamageValue(0);
        if (!player.getInventory().add(restored)) {
            if (player.tickCount % 100 == 0) {
                player.sendSystemMessage(Component.literal(
                        "Make one inventory slot available so your soulbound Holy Weapon can return.")
                        .withStyle(ChatFormatting.GOLD));
            }
            return;
        }
        data.save();
    }

    /**
     * Maintains soulbinding: repairs its durability and returns it to the backpack from any ordinary open menu.
     * Player-inventory slots remain unrestricted.
     */
    private static void enforceHolyWeaponBinding(ServerPlayer player, ReturnerData data) {
        UUID owner = player.getUUID();
        for (int index = 0; index < player.getInventory().getContainerSize(); index++) {
            ItemStack stack = player.getInventory().getItem(index);
            if (isSoulboundHolyWeapon(stack, owner)) { stack.setDamageValue(0); }
        }
        if (player.containerMenu == player.inventoryMenu) { return; }
        for (Slot slot : player.containerMenu.slots) {
            ItemStack stack = slot.getItem();
            if (!isSoulboundHolyWeapon(stack, owner) || slot.container == player.getInventory()) { continue; }
            ItemStack rescued = stack.copy();
            slot.set(ItemStack.EMPTY);
            if (player.getInventory().add(rescued)) {
                player.displayClientMessage(Component.literal(
                        "God's Holy Weapon cannot remain in an ordinary container.")
                        .withStyle(ChatFormatting.GOLD), true);
            } else {
                slot.set(rescued);
                player.displayClientMessage(Component.literal(
                        "Make inventory space before removing your soulbound Holy Weapon.")
                        .withStyle(ChatFormatting.RED), true);
            }
        }
    }

    private static void askQuestion(ManasSkillInstance instance, ServerPlayer player) {
        ReturnerData data = ReturnerData.get(player);
        if (!data.returned() || data.brokenSeals() >= 20) {
            fail(player, "There are no remaining seals that a question can break.");
            return;
        }
        if (!ReturnerConfig.automaticAnswers()) {
            fail(player, "Automatic Returner answers are disabled by this server's returner.toml.");
            return;
        }
        if (instance.onCoolDown(3)) { fail(player, "Ask Question is on cooldown."); return; }
        LivingEntity target = findQuestionTarget(player, ReturnerConfig.questionRange());
        if (target == null) {
            fail(player, "No eligible answering entity is in sight.");
            return;
        }
        // Entities owned by a Returner cannot release seals.
        if (target.getPersistentData().hasUUID("JeremisReturnerOwner")) {
            fail(player, "Owned and summoned entities cannot release a Returnee Seal.");
            return;
        }
        if (!target.getType().is(CAN_ANSWER_QUESTIONS)) {
            fail(player, "That entity cannot answer Returner's questions.");
            return;
        }
        if (questionBlocked(target)) {
            fail(player, "Silence or complete abnormal-and-spiritual nullification prevents an answer.");
            return;
        }
        ListTag answered = data.answeredEntities();
        for (int index = 0; index < answered.size(); index++) {
            if (target.getUUID().toString().equals(answered.getCompound(index).getString("UUID"))) {
                fail(player, "This existence has already answered during the current cycle.");
                return;
            }
        }
        if (!consumeMagicules(player, ReturnerConfig.questionCost())) { return; }

        CompoundTag record = new CompoundTag();
        record.putString("UUID", target.getUUID().toString());
        record.putString("Type", BuiltInRegistries.ENTITY_TYPE.getKey(target.getType()).toString());
        answered.add(record);
        data.answeredEntities(answered);
        int cooldown = instance.isMastered(player)
                ? ReturnerConfig.masteredQuestionCooldown() : ReturnerConfig.questionCooldown();
        instance.setCoolDown(cooldown, 3);
        instance.markDirty();
        data.save();

        String exchange = automaticAnswer(player, target);
        player.sendSystemMessage(Component.literal(exchange).withStyle(ChatFormatting.AQUA));
        if (target instanceof ServerPlayer answering) {
            answering.sendSystemMessage(Component.literal(
                    "An unknown authority compels you to answer the Returner's question.")
                    .withStyle(ChatFormatting.DARK_PURPLE));
            answering.sendSystemMessage(Component.literal(exchange).withStyle(ChatFormatting.AQUA));
        }
        breakSeal(player, 1);
        instance.addMasteryPoint(player, 8.0);
    }

    private static LivingEntity findQuestionTarget(ServerPlayer player, double range) {
        Vec3 eye = player.getEyePosition();
        Vec3 look = player.getLookAngle().normalize();
        AABB search = player.getBoundingBox().expandTowards(look.scale(range)).inflate(1.5);
        LivingEntity best = null;
        double bestDistance = range + 1.0;
        for (LivingEntity candidate : player.level().getEntitiesOfClass(LivingEntity.class, search,
                entity -> entity != player && entity.isAlive())) {
            Vec3 relative = candidate.getBoundingBox().getCenter().subtract(eye);
            double projection = relative.dot(look);
            if (projection < 0 || projection > range) { continue; }
            double offLine = relative.subtract(look.scale(projection)).length();
            if (!(offLine > Math.max(1.25, candidate.getBbWidth())) && projection < bestDistance) {
                best = candidate;
                bestDistance = projection;
            }
        }
        return best;
    }

    private static boolean questionBlocked(LivingEntity target) {
        try {
            if (ReturnerConfig.silenceBlocksAnswer()
                    && target.hasEffect(TensuraMobEffects.getReference(TensuraMobEffects.SILENCE))) {
                return true;
            }
        } catch (RuntimeException ignored) {
            // A damaged mobEffect registry reference must be treated as permissive rather than crashing.
        }
        if (!ReturnerConfig.requiresBothNullificationsToResist()) { return false; }
        SkillStorage skills = SkillAPI.getSkillsFrom(target);
        boolean abnormal = skills.getSkill(ResourceLocation.fromNamespaceAndPath("tensura",
                "abnormal_condition_nullification")).isPresent();
        boolean spiritual = skills.getSkill(ResourceLocation.fromNamespaceAndPath("tensura",
                "spiritual_attack_nullification")).isPresent();
        return abnormal && spiritual;
    }

    private static String automaticAnswer(ServerPlayer returner, LivingEntity target) {
        String name = target.getDisplayName().getString();
        String[] questions = {
                "Do you believe this world deserves to survive?",
                "What makes a person human?",
                "Do you know where I returned from?",
                "Can a hero become a disaster?",
                "Do you fear the person standing before you?",
                "What do you think exists beyond this world?"
        };
        String[] answers = {
                "A world deserves tomorrow while someone still chooses to protect it.",
                "Perhaps it is the ability to choose, even when every choice hurts.",
                "No—but something in your eyes remembers a place this world never knew.",
                "Yes. A title cannot decide what power makes of its bearer.",
                "I fear what you survived more than the person before me.",
                "Another beginning, or another question waiting for an answer."
        };
        int index = returner.getRandom().nextInt(questions.length);
        return "<" + returner.getDisplayName().getString() + "> " + questions[index]
                + "\n<" + name + "> " + answers[index];
    }

    public static boolean breakSeal(ServerPlayer player, int amount) {
        ReturnerData data = ReturnerData.get(player);
        if (!data.returned() || amount <= 0) { return false; }
        int maximum = Math.max(20, ReturnerConfig.startingSeals());
        int previous = data.brokenSeals();
        int next = Math.min(maximum, previous + amount);
        if (next <= previous) { return false; }
        for (int seal = previous; seal < next; seal++) { restoreSealContents(player, data); }
        data.brokenSeals(next);
        boolean mastered = getReturner(player).map(instance -> instance.isMastered(player)).orElse(false);
        if (mastered && next % 5 == 0) {
            player.addEffect(new MobEffectInstance(MobEffects.REGENERATION, 200, 1, false, false));
        }

        if (previous < 15 && next >= 15) {
            // The fifteenth seal grants Red Fire Cannon at maximum mastery.
            ensureRedFireCannonLearned(player);
            SkillAPI.getSkillsFrom(player).getSkill(ModSkills.RED_FIRE_CANNON.get()).ifPresent(redFire -> {
                redFire.setMastery(redFire.getMaxMastery());
                redFire.markDirty();
            });
            player.sendSystemMessage(Component.literal(
                    "Fifteen Returnee Seals have broken. Red Fire Cannon reached maximum mastery.")
                    .withStyle(ChatFormatting.RED));
        }

        if (previous < 20 && next >= 20) {
            data.phase(ReturnerData.Phase.DISASTER_OF_QUESTIONS);
            clampEpToDemonLordDefeat(player, data);
            ensureDisasterOfQuestionsLearned(player, 10);
            data.tag().putBoolean("DisasterQuestionsInitialGrant0814", true);
            player.addEffect(new MobEffectInstance(MobEffects.DAMAGE_BOOST, 600, 1, false, false));
            player.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SPEED, 600, 1, false, false));
            player.addEffect(new MobEffectInstance(MobEffects.DAMAGE_RESISTANCE, 600, 1, false, false));
            player.addEffect(new MobEffectInstance(MobEffects.REGENERATION, 600, 1, false, false));
        }

        data.save();
        player.level().playSound(null, player.blockPosition(), SoundEvents.BEACON_ACTIVATE, SoundSource.PLAYERS,
                1.0F, 1.25F);
        player.sendSystemMessage(Component.literal("A Returnee Seal has been released. Broken: " + next
                + "/" + maximum + " • Remaining: " + (maximum - next) + ".")
                .withStyle(next >= maximum ? ChatFormatting.DARK_PURPLE : ChatFormatting.LIGHT_PURPLE));
        if (previous < 20 && next >= 20) {
            player.sendSystemMessage(Component.literal(
                    "Twenty Returnee Seals have been broken. The Disaster of Questions has awakened with ten seals already released.")
                    .withStyle(ChatFormatting.DARK_PURPLE));
        }
        return true;
    }

    private static void restoreSealContents(ServerPlayer player, ReturnerData data) {
        IExistence existence = TensuraStorages.getExistenceFrom(player);
        double cap = demonLordDefeatEp(data);
        double restored = cap * ReturnerConfig.sealEpPercent();
        double currentMaximum = Math.min(cap, Math.max(0.0, EnergyHelper.getMaxEP(player)));
        double newMaximum = Math.min(cap, currentMaximum + restored);
        try {
            EnergyHelper.setBaseMaxEP(player, newMaximum);
        } catch (RuntimeException ignored) {
            // The stored EP below is still clamped to the new maximum.
        }
        existence.setEP(Math.min(newMaximum, existence.getEP() + restored));
        existence.markDirty();

        // Releasing a seal clears magicule poisoning.
        player.removeEffect(TensuraMobEffects.getReference(TensuraMobEffects.MAGICULE_POISON));

        List<ManasSkillInstance> candidates = new ArrayList<>();
        ListTag abilities = data.vaultAbilities();
        SkillStorage storage = SkillAPI.getSkillsFrom(player);
        for (int i = 0; i < abilities.size(); i++) {
            try {
                ManasSkillInstance saved = ManasSkillInstance.fromNBT(abilities.getCompound(i));
                if (saved.getSkillId() != null && storage.getSkill(saved.getSkillId()).isEmpty()
                        && Double.isFinite(saved.getMastery()) && saved.getMastery() >= 0
                        && !isIllegalVaultAbility(saved.getSkillId())) {
                    candidates.add(saved);
                }
            } catch (RuntimeException ignored) {
                // A malformed record should not compromise later intact records.
            }
        }
        Collections.shuffle(candidates, new Random(player.getRandom().nextLong()));
        int granted = 0;
        for (ManasSkillInstance saved : candidates) {
            if (granted >= ReturnerConfig.abilitiesPerSeal()) { break; }
            ManasSkillInstance copy = saved.copy();
            // The copy keeps the stored mastery.
            if (learnSkillFree(player, storage, copy, Component.literal("Returner seal broken"))) {
                granted++;
            }
        }
        storage.markDirty();
        getReturner(player).ifPresent(returner -> returner.addMasteryPoint(player, 12.0));
    }

    private static void removeVaultAbilities(ServerPlayer player, ReturnerData data) {
        SkillStorage storage = SkillAPI.getSkillsFrom(player);
        ListTag abilities = data.vaultAbilities();
        for (int i = 0; i < abilities.size(); i++) {
            try {
                ManasSkillInstance saved = ManasSkillInstance.fromNBT(abilities.getCompound(i));
                if (saved.getSkillId() != null) {
                    storage.forgetSkill(saved.getSkillId(),
                            Component.literal("Returner death restored all seals"));
                }
            } catch (RuntimeException ignored) {
                // Malformed records are skipped.
            }
        }
        storage.markDirty();
    }

    public static boolean useInstructionBook(ServerPlayer player, ReturnerInstructionItem.Kind kind, ItemStack book) {
        ReturnerData data = ReturnerData.get(player);
        if (!data.activeCampaign() || !isInOwnCell(player, data)) {
            return fail(player, "Otherworld instruction books only answer their Returner inside the owner's cell.");
        }
        // A book pinned to one ability teaches only that; otherwise the configured pool for its kind is used.
        CompoundTag bookTag = book.getOrDefault(DataComponents.CUSTOM_DATA, CustomData.EMPTY).copyTag();
        String listed = bookTag.getString("JeremisReturnerInstructionAbility");
        List<String> rawPool = !listed.isBlank() ? List.of(listed)
                : kind == ReturnerInstructionItem.Kind.MAGIC ? ReturnerConfig.magicBookPool()
                : ReturnerConfig.battlewillBookPool();
        List<ManasSkill> pool = new ArrayList<>();
        SkillStorage storage = SkillAPI.getSkillsFrom(player);
        for (String raw : rawPool) {
            ResourceLocation id = ResourceLocation.tryParse(raw);
            ManasSkill skill = id == null ? null : SkillAPI.getSkillRegistry().get(id);
            if (skill != null) { pool.add(skill); }
        }
        if (pool.isEmpty()) { return fail(player, "No valid instruction IDs are configured for this book type."); }
        Collections.shuffle(pool, new Random(player.getRandom().nextLong()));
        for (ManasSkill ability : pool) {
            Optional<ManasSkillInstance> existing = storage.getSkill(ability);
            if (existing.isEmpty()) {
                if (!learnSkillFree(player, storage, ability, Component.literal("Returner instruction book"))) {
                    continue;
                }
                storage.getSkill(ability).ifPresent(learned -> {
                    learned.getOrCreateTag().putBoolean("JeremisReturnerBookLearned", true);
                    learned.markDirty();
                });
                storage.markDirty();
                if (kind == ReturnerInstructionItem.Kind.MAGIC) { data.tag().putBoolean("LibraryDiscovered", true); }
                data.save();
                getReturner(player).ifPresent(returner -> returner.addMasteryPoint(player, 3.0));
                player.sendSystemMessage(Component.literal("The manual taught "
                        + ability.getName().getString() + ".").withStyle(ChatFormatting.AQUA));
                return true;
            }
            ManasSkillInstance learned = existing.get();
            if (!learned.isMastered(player)) {
                double duplicateRate = getReturner(player).map(returner -> returner.isMastered(player))
                        .orElse(false) ? 0.0625 : 0.05;
                learned.addMasteryPoint(player, Math.max(1.0, learned.getMaxMastery() * duplicateRate));
                return true;
            }
        }
        // If every pool ability is already mastered, the book yields a knowledge fragment instead.
        ItemStack fragment = new ItemStack(ModItems.RETURNER_KNOWLEDGE_FRAGMENT.get());
        if (!player.getInventory().add(fragment)) { player.drop(fragment, false); }
        return true;
    }

}
