// Stand-in for ManasCore's SkillAPI, written for Jeremi's Tensura's calls; not the real library.
package io.github.manasmods.manascore.skill.api;

import io.github.manasmods.manascore.api.ManasCoreHost;
import io.github.manasmods.manascore.api.ManasRegistry;
import io.github.manasmods.manascore.skill.impl.SkillStorage;
import io.github.manasmods.tensura.registry.battlewill.Battlewills;
import io.github.manasmods.tensura.registry.magic.Magics;
import io.github.manasmods.tensura.registry.skill.ExtraSkills;
import io.github.manasmods.tensura.registry.skill.IntrinsicSkills;
import io.github.manasmods.tensura.registry.skill.ResistanceSkills;
import io.github.manasmods.tensura.registry.skill.UniqueSkills;

import net.minecraft.ChatFormatting;
import net.minecraft.core.Registry;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;

/**
 * The skill registry, each entity's skills, and the host's entry points for what Tensura's keys and commands do:
 * learn, forget, press (tap), hold, release and toggle a skill by id.
 */
public final class SkillAPI {
    private static final ResourceKey<Registry<ManasSkill>> KEY =
            ResourceKey.createRegistryKey(ResourceLocation.fromNamespaceAndPath("manascore", "skills"));
    private static final ManasRegistry<ManasSkill> REGISTRY = new ManasRegistry<>(KEY);

    static {
        ManasCoreHost.init();
        UniqueSkills.init();
        ExtraSkills.init();
        IntrinsicSkills.init();
        ResistanceSkills.init();
        Magics.init();
        Battlewills.init();
    }

    private SkillAPI() {
    }

    public static ResourceKey<Registry<ManasSkill>> getSkillRegistryKey() {
        return KEY;
    }

    public static ManasRegistry<ManasSkill> getSkillRegistry() {
        return REGISTRY;
    }

    public static SkillStorage getSkillsFrom(LivingEntity entity) {
        return SkillStorage.of(entity);
    }

    /** As Tensura's skill command: learn the skill with this id. */
    public static boolean hostLearn(ServerPlayer player, ResourceLocation id) {
        ManasSkill skill = REGISTRY.get(id);
        if (skill == null) return tell(player, "Unknown skill: " + id, ChatFormatting.RED);
        if (!getSkillsFrom(player).learnSkill(skill.createDefaultInstance(), Component.literal("Command"))) {
            return tell(player, "Could not learn " + skill.getName().getString() + ".", ChatFormatting.RED);
        }
        tell(player, "Learned " + skill.getName().getString() + ".", ChatFormatting.GREEN);
        return true;
    }

    /** As Tensura's skill command: forget the skill with this id. */
    public static boolean hostForget(ServerPlayer player, ResourceLocation id) {
        if (!getSkillsFrom(player).forgetSkill(id, Component.literal("Command"))) {
            return tell(player, "Could not forget " + id + ".", ChatFormatting.RED);
        }
        tell(player, "Forgot " + id + ".", ChatFormatting.YELLOW);
        return true;
    }

    /** A tap of the skill key: press then release at once. */
    public static boolean hostPress(ServerPlayer player, ResourceLocation id, int mode) {
        if (!getSkillsFrom(player).press(id, mode)) return false;
        getSkillsFrom(player).release(id);
        return true;
    }

    /** Key down: press, then onHeld each tick until {@link #hostRelease}. */
    public static boolean hostHold(ServerPlayer player, ResourceLocation id, int mode) {
        return getSkillsFrom(player).press(id, mode);
    }

    /** Key up on the held skill. */
    public static boolean hostRelease(ServerPlayer player, ResourceLocation id) {
        return getSkillsFrom(player).release(id) || tell(player, "You are not holding " + id + ".", ChatFormatting.RED);
    }

    /** The toggle key. */
    public static boolean hostToggle(ServerPlayer player, ResourceLocation id) {
        return getSkillsFrom(player).toggle(id);
    }

    private static boolean tell(ServerPlayer player, String message, ChatFormatting color) {
        player.sendSystemMessage(Component.literal(message).withStyle(color));
        return false;
    }
}
