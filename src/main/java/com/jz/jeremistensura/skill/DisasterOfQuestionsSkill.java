/*
 * Ultimate skill whose mastery mirrors a broken-seal count kept in the instance tag, rising from
 * an initial value up to 20. Pressing it questions the targeted being. Tagged non-player beings
 * answer at once; a questioned player is recorded in the static PENDING map and must send a
 * non-blank chat answer before the 1,200-tick deadline checked by handlePlayerAnswer. Each
 * accepted answer goes through answered, which records the answerer so it never counts twice, adds
 * a seal and refunds 5% of the asker's maximum Magicules. The twentieth seal grants full energy
 * and four effects.
 */
package com.jz.jeremistensura.skill;

import com.jz.jeremistensura.registry.ModSkills;
import com.jz.jeremistensura.returner.ReturnerManager;

import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.manascore.skill.api.SkillAPI;
import io.github.manasmods.tensura.ability.skill.Skill;
import io.github.manasmods.tensura.registry.effect.TensuraMobEffects;
import io.github.manasmods.tensura.storage.TensuraStorages;
import io.github.manasmods.tensura.storage.ep.IExistence;
import io.github.manasmods.tensura.util.EnergyHelper;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;

/**
 * Disaster of Questions: the Returner's last phase keeps asking. It awakens with ten of its own twenty seals released;
 * every valid answer (automatic for tagged beings, typed in chat by a questioned player within 60 s) breaks one.
 * At twenty the Disaster is complete.
 */
public final class DisasterOfQuestionsSkill extends Skill {
    /**
     * Number of broken seals, also copied into mastery.
     */
    private static final String TAG_SEALS = "DisasterBrokenSeals";
    /**
     * Compound keyed by answerer UUID string; the key's presence alone marks that existence as
     * spent.
     */
    private static final String TAG_ANSWERED = "DisasterAnswered";
    private static final String[] QUESTIONS = {
            "What would you give up to save a world that forgot you?",
            "Is a disaster still a hero if it chose to return?",
            "What question have you never dared to answer?"
    };
    /**
     * expires is a game-time tick. There is one entry per questioned player, so a newer question
     * replaces an older one.
     */
    private record Pending(UUID asker, String question, long expires) {
    }

    /**
     * Held only in memory and keyed by the questioned player's UUID.
     */
    private static final Map<UUID, Pending> PENDING = new HashMap<>();

    public DisasterOfQuestionsSkill() {
        super(SkillType.ULTIMATE);
    }

    @Override
    public ResourceLocation getSkillIcon() {
        return ResourceLocation.fromNamespaceAndPath("jeremis_tensura", "textures/skill/ultimate/disaster_of_questions.png");
    }

    @Override
    public double getDefaultAcquiringMagiculeCost() {
        return 0.0D;
    }

    @Override
    public double getMagiculeCost(LivingEntity entity, ManasSkillInstance instance, int mode) {
        return 0.0D;
    }

    @Override
    public int getMaxMastery() {
        return 20;
    }

    @Override
    public boolean canBeToggled(ManasSkillInstance instance, LivingEntity entity) {
        return false;
    }

    @Override
    public String getModeId(ManasSkillInstance instance, int mode) {
        return "disaster_of_questions.question";
    }

    public static void initializeBrokenSeals(ManasSkillInstance instance, ServerPlayer player, int initialSeals) {
        CompoundTag tag = instance.getOrCreateTag();
        // Runs once per instance: an existing seal count is never overwritten, so later calls do
        // nothing.
        if (tag.contains(TAG_SEALS)) return;
        tag.putInt(TAG_SEALS, initialSeals);
        // Mastery starts at the same value, for example 10 of the maximum 20.
        instance.setMastery(initialSeals);
        instance.markDirty();
        player.sendSystemMessage(Component.literal("Disaster of Questions awakened with " + initialSeals
                + " of its twenty seals already released.").withStyle(ChatFormatting.DARK_PURPLE));
    }

    @Override
    public void onPressed(ManasSkillInstance instance, LivingEntity entity, int heldTicks, int mode) {
        // Cooldown slot 0 gates every press.
        if (!(entity instanceof ServerPlayer player) || instance.onCoolDown(0)) return;
        CompoundTag tag = instance.getOrCreateTag();
        if (tag.getInt(TAG_SEALS) >= 20) {
            NewSkillSupport.send(player, "Every seal is already broken.", ChatFormatting.GRAY);
            return;
        }
        // The target is taken from NewSkillSupport.target with a reach of 8.
        LivingEntity target = NewSkillSupport.target(player, 8.0D);
        // The checks run in order, and the first failure supplies the message: no target, a
        // non-player outside CAN_ANSWER_QUESTIONS, an entity carrying a JeremisReturnerOwner UUID,
        // Silence, then an earlier answer from the same UUID.
        String refusal = target == null ? "No one is there to answer."
                : !(target instanceof ServerPlayer) && !target.getType().is(ReturnerManager.CAN_ANSWER_QUESTIONS)
                ? "That entity cannot answer your questions."
                : target.getPersistentData().hasUUID("JeremisReturnerOwner") ? "Owned and summoned entities never count."
                : target.hasEffect(TensuraMobEffects.getReference(TensuraMobEffects.SILENCE)) ? "Silence prevents an answer."
                : tag.getCompound(TAG_ANSWERED).contains(target.getUUID().toString()) ? "This existence has already answered."
                : null;
        if (refusal != null) {
            NewSkillSupport.send(player, refusal, ChatFormatting.RED);
            return;
        }
        // The 25,000 MP charge comes after every refusal check, so refusals cost nothing.
        if (!NewSkillSupport.consumeMagicules(player, 25_000.0D)) {
            NewSkillSupport.send(player, "Not enough Magicules. A question costs 25,000 MP.", ChatFormatting.RED);
            return;
        }
        String question = QUESTIONS[player.getRandom().nextInt(QUESTIONS.length)];
        // The cooldown starts when the question is asked, whether or not a player ever answers;
        // mastery halves it from 120 to 60.
        instance.setCoolDown(instance.isMastered(player) ? 60 : 120, 0);
        player.sendSystemMessage(Component.literal("You ask " + target.getName().getString() + ": " + question)
                .withStyle(ChatFormatting.AQUA));
        if (target instanceof ServerPlayer asked) {
            // 1,200 ticks is the promised 60 seconds at 20 ticks per second.
            PENDING.put(asked.getUUID(), new Pending(player.getUUID(), question, player.level().getGameTime() + 1_200L));
            asked.sendSystemMessage(Component.literal("The Disaster of Questions asks you: " + question
                    + " (answer in chat within 60 seconds)").withStyle(ChatFormatting.DARK_PURPLE));
        } else {
            // A non-player answerer breaks a seal immediately.
            answered(instance, player, target.getUUID(), target.getName().getString() + " answers.");
        }
    }

    private static void answered(ManasSkillInstance instance, ServerPlayer asker, UUID answerer, String line) {
        CompoundTag tag = instance.getOrCreateTag();
        // getCompound yields a detached empty compound when the key is missing, so the compound is
        // put back below to keep the new entry.
        CompoundTag answered = tag.getCompound(TAG_ANSWERED);
        answered.putBoolean(answerer.toString(), true);
        tag.put(TAG_ANSWERED, answered);
        // Clamped at 20: for example 19 becomes 20 and triggers completion, while 20 stays 20.
        int seals = Math.min(20, tag.getInt(TAG_SEALS) + 1);
        tag.putInt(TAG_SEALS, seals);
        instance.setMastery(seals);
        instance.markDirty();
        IExistence existence = TensuraStorages.getExistenceFrom(asker);
        // The refund is 5% of the maximum, capped at the maximum. With a maximum of 1,000,000 and
        // 980,000 held, adding 50,000 would reach 1,030,000, so the value is cut to 1,000,000.
        existence.setMagicule(Math.min(EnergyHelper.getMaxMagicule(asker), existence.getMagicule() + EnergyHelper.getMaxMagicule(asker) * 0.05D));
        existence.markDirty();
        asker.sendSystemMessage(Component.literal(line + " A seal breaks (" + seals + "/20).").withStyle(ChatFormatting.GOLD));
        // The completion rewards below follow whenever the count after this answer is 20.
        if (seals < 20) return;
        existence.setMagicule(EnergyHelper.getMaxMagicule(asker));
        existence.setAura(EnergyHelper.getMaxAura(asker));
        existence.markDirty();
        for (var effect : List.of(MobEffects.DAMAGE_BOOST, MobEffects.MOVEMENT_SPEED, MobEffects.DAMAGE_RESISTANCE,
                MobEffects.REGENERATION)) {
            // Each effect lasts 1,200 ticks at amplifier 1, that is level II.
            asker.addEffect(new MobEffectInstance(effect, 1_200, 1));
        }
        asker.sendSystemMessage(Component.literal("Every seal is broken. The Disaster of Questions is complete.")
                .withStyle(ChatFormatting.DARK_PURPLE));
    }

    public static void handlePlayerAnswer(ServerPlayer player, Component message) {
        Pending pending = PENDING.get(player.getUUID());
        // Players with no open question are left alone. Any message from a player with an open
        // question consumes it at once, so a late, blank or unmatched reply still closes it
        // without a seal.
        if (pending == null || player.getServer() == null) return;
        PENDING.remove(player.getUUID());
        ServerPlayer asker = player.getServer().getPlayerList().getPlayer(pending.asker());
        // No seal is granted if the asker is offline, the deadline has passed or the message is
        // blank; beyond that, the content is not judged.
        if (asker == null || player.level().getGameTime() > pending.expires() || message.getString().isBlank()) return;
        // An asker who no longer owns the skill gains nothing.
        SkillAPI.getSkillsFrom(asker).getSkill(ModSkills.DISASTER_OF_QUESTIONS.get()).ifPresent(instance ->
                answered(instance, asker, player.getUUID(), player.getName().getString() + " answers: " + message.getString()));
    }

    /** Death in this phase is a soft reset: seals and answers stay; only open questions lapse. */
    public static void resetOnDeath(ServerPlayer player) {
        // Clears both the question this player must answer and every question this player asked.
        PENDING.remove(player.getUUID());
        PENDING.values().removeIf(pending -> pending.asker().equals(player.getUUID()));
    }
}
