// Stand-in for Tensura's UsurperSkill, written for Jeremi's Tensura's calls; not the real library.
package io.github.manasmods.tensura.ability.skill.unique;

import io.github.manasmods.manascore.network.api.util.Changeable;
import io.github.manasmods.manascore.skill.api.ManasSkill;
import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.manascore.skill.api.SkillAPI;
import io.github.manasmods.manascore.skill.impl.SkillStorage;
import io.github.manasmods.tensura.ability.skill.Skill;
import io.github.manasmods.tensura.event.TensuraSkillEvents;
import io.github.manasmods.tensura.util.ObjectSelectionHelper;

import java.util.List;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;

/** Usurper: pressed at a target, plunders one of its skills (SKILL_PLUNDER listeners may stop or change the pick). */
public class UsurperSkill extends Skill {
    private static final int COOLDOWN_SECONDS = 60;

    public UsurperSkill() {
        super(SkillType.UNIQUE);
    }

    @Override
    public void onPressed(ManasSkillInstance instance, LivingEntity entity, int heldTicks, int mode) {
        if (entity.level().isClientSide() || instance.onCoolDown(mode)) return;
        LivingEntity target = ObjectSelectionHelper.getTargetingEntity(entity, 8.0, false);
        if (target == null) return;
        SkillStorage own = SkillAPI.getSkillsFrom(entity);
        SkillStorage theirs = SkillAPI.getSkillsFrom(target);
        List<ManasSkill> choices = theirs.getLearnedSkills().stream().map(ManasSkillInstance::getSkill)
                .filter(skill -> own.getSkill(skill).isEmpty()).toList();
        if (choices.isEmpty()) return;
        Changeable<ManasSkill> selected = Changeable.of(choices.get(entity.getRandom().nextInt(choices.size())));
        instance.setCoolDown(COOLDOWN_SECONDS, mode);
        if (!TensuraSkillEvents.SKILL_PLUNDER.post(l -> l.plunder(target, entity, true, selected)) || selected.isEmpty()) return;
        ManasSkillInstance stolen = theirs.getSkill(selected.get()).map(ManasSkillInstance::copy).orElse(selected.get().createDefaultInstance());
        if (own.learnSkill(stolen, Component.literal("Usurper plunder"))) {
            theirs.forgetSkill(selected.get(), Component.literal("Plundered by Usurper"));
            instance.addMasteryPoint(entity);
            if (entity instanceof ServerPlayer player) {
                player.sendSystemMessage(Component.literal("Usurped " + selected.get().getName().getString() + "."));
            }
        }
    }
}
