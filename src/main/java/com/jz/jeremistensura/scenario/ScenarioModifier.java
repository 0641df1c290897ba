/*
 * Picks up to two distinct hidden modifier ids for a scenario and stores them as one
 * semicolon-joined string. Each tick call then turns that string into status effects on a
 * participant. assignHiddenModifiers must run first, because tick does nothing while the string is
 * null or blank or while the scenario is not ACTIVE.
 */
package com.jz.jeremistensura.scenario;

import com.jz.jeremistensura.story.StoryEffectManager;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.minecraft.ChatFormatting;
import net.minecraft.core.Holder;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.RandomSource;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;

/** Hidden scenario modifiers: secret conditions rolled per run that weigh on every participant. */
public final class ScenarioModifier {
    private static final List<String> IDS = List.of("heavy_air", "withering_light", "dark_veil", "marked_prey", "vertigo");

    private ScenarioModifier() {
    }

    public static void assignHiddenModifiers(Scenario scenario, RandomSource random) {
        // HISTORICAL or higher draws 2 modifiers, B or higher draws 1, and anything lower draws 0
        // or 1 at random.
        int count = scenario.difficulty.level >= Scenario.Difficulty.HISTORICAL.level ? 2
                : scenario.difficulty.level >= Scenario.Difficulty.B.level ? 1 : random.nextInt(2);
        List<String> pool = new ArrayList<>(IDS);
        List<String> chosen = new ArrayList<>();
        // Removing each pick from the pool keeps the ids distinct; zero picks leave an empty
        // string.
        for (int i = 0; i < count && !pool.isEmpty(); i++) chosen.add(pool.remove(random.nextInt(pool.size())));
        scenario.modifiers = String.join(";", chosen);
    }

    public static void tick(ServerPlayer player, Scenario scenario, long now) {
        // Beyond the null and status checks, this works only on ticks divisible by 40.
        if (player == null || scenario == null || scenario.status != Scenario.Status.ACTIVE
                || scenario.modifiers == null || scenario.modifiers.isBlank() || now % 40L != 0L) return;
        for (String id : scenario.modifiers.split(";")) {
            Holder<MobEffect> effect = switch (id) {
                case "heavy_air" -> MobEffects.MOVEMENT_SLOWDOWN;
                case "withering_light" -> MobEffects.WEAKNESS;
                case "dark_veil" -> MobEffects.DARKNESS;
                case "marked_prey" -> MobEffects.GLOWING;
                case "vertigo" -> MobEffects.DIG_SLOWDOWN;
                default -> null;
            };
            // The 60-tick effects outlast the 40-tick interval, so they are refreshed before
            // running out; the flags make them ambient with hidden particles. Unknown ids add
            // nothing.
            if (effect != null) player.addEffect(new MobEffectInstance(effect, 60, 0, true, false));
        }
        // 1200 is a multiple of 40, so this check is reached on passing ticks. As an example,
        // "heavy_air;dark_veil" is shown as "heavy air, dark veil".
        if (now % 1200L == 0L && StoryEffectManager.revealsHiddenScenarioInfo(player)) {
            player.displayClientMessage(Component.literal("Hidden modifiers: "
                    + scenario.modifiers.replace('_', ' ').replace(";", ", ").toLowerCase(Locale.ROOT))
                    .withStyle(ChatFormatting.DARK_PURPLE), true);
        }
    }
}
