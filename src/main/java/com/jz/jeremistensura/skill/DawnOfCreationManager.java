/*
 * Runs the Dawn of Creation authority for server players. Two boolean flags stored under
 * PlayerPersisted in each player's persistent data decide whether the creator menu, GUI actions,
 * damage check and command filter apply; a holder is active only while authorized and not
 * relinquished. The Skill's learn and forget hooks and a resync every 20 ticks in tickPlayer keep
 * the authorized flag in line with ownership. Opening the menu issues a per-player confirmation
 * code, held only in memory, which confirmDescend must receive back before it sets the
 * relinquished flag and removes the Skill. Created entities carry a persistent flag that
 * shouldSuppressDrops reads.
 */
package com.jz.jeremistensura.skill;

import com.jz.jeremistensura.gui.TensuraListMenu;
import com.jz.jeremistensura.registry.ModSkills;

import io.github.manasmods.manascore.race.api.ManasRace;
import io.github.manasmods.manascore.race.api.RaceAPI;
import io.github.manasmods.manascore.skill.api.SkillAPI;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.phys.Vec3;

/**
 * Dawn of Creation: the authority of its owner (flags in PlayerPersisted, kept through Worldline Reset), the world
 * creator menu (creatures and races), its invulnerability, hidden /tensura commands, and the one-way Descend.
 */
public final class DawnOfCreationManager {
    private static final String PERSISTED = "PlayerPersisted";
    private static final String AUTHORIZED = "JeremisDawnAuthorized";
    private static final String RELINQUISHED = "JeremisDawnRelinquished";
    private static final String CREATED = "JeremisDawnCreated";
    /**
     * Confirmation codes keyed by player UUID, held only in memory and dropped on logout, on loss
     * of authority and after a successful Descend.
     */
    private static final Map<UUID, String> DESCEND_TOKENS = new HashMap<>();

    private DawnOfCreationManager() {
    }

    public static void init() {
        // Forgets every outstanding code, so any code issued before must be reissued by opening
        // the menu again.
        DESCEND_TOKENS.clear();
    }

    public static boolean isAuthorized(ServerPlayer player) {
        return data(player).getBoolean(AUTHORIZED);
    }

    public static boolean isRelinquished(ServerPlayer player) {
        return data(player).getBoolean(RELINQUISHED);
    }

    static void setAuthorized(ServerPlayer player, boolean authorized) {
        data(player).putBoolean(AUTHORIZED, authorized);
        // A code only has meaning for an authorized holder, so losing authority also withdraws it.
        if (!authorized) DESCEND_TOKENS.remove(player.getUUID());
    }

    private static boolean active(ServerPlayer player) {
        // Relinquishing overrides authorization: a player who descended stays inactive even while
        // the authorized flag is true.
        return isAuthorized(player) && !isRelinquished(player);
    }

    public static void openWorldCreator(ServerPlayer player) {
        if (!active(player)) return;
        // The code is fixed per UUID and reused until removed. floorMod keeps the result in
        // 0..8999 even when the hash arithmetic overflows or goes negative, so the code is always
        // four digits, 1000 to 9999; for example a value of -5 gives floorMod 8995 and the code
        // 9995.
        String token = DESCEND_TOKENS.computeIfAbsent(player.getUUID(),
                id -> Integer.toString(1000 + Math.floorMod(id.hashCode() * 31 + 17, 9000)));
        List<TensuraListMenu.Entry> entries = new ArrayList<>();
        entries.add(new TensuraListMenu.Entry("Races", "Choose the race your own body is remade into.",
                "dawn|races", "minecraft:totem_of_undying"));
        // This entry only displays the command with its code; its action is noop, so clicking it
        // does nothing.
        entries.add(new TensuraListMenu.Entry("Descend (one-way)", "Relinquish the Dawn forever: /jeremistensura dawn descend "
                + token, "noop", "minecraft:barrier"));
        for (ResourceLocation id : BuiltInRegistries.ENTITY_TYPE.keySet()) {
            EntityType<?> type = BuiltInRegistries.ENTITY_TYPE.get(id);
            // MISC-category types are left out; every other registered entity type gets an entry
            // whose action carries its registry id.
            if (type.getCategory() == MobCategory.MISC) continue;
            entries.add(new TensuraListMenu.Entry(type.getDescription().getString(), "Create it where you look. Created beings drop nothing.",
                    "dawn|create|" + id, "minecraft:spawner"));
        }
        TensuraListMenu.open(player, TensuraListMenu.Kind.ADMIN, "Dawn of Creation", "World creation", "creator", entries);
    }

    /** Actions of the creator and races lists ({@code dawn|races}, {@code dawn|create|id}, {@code dawn|race|id}). */
    public static boolean handleGui(ServerPlayer player, String action) {
        // Returning false lets other handlers see actions without this prefix; from here on the
        // action counts as handled even when nothing happens.
        if (!action.startsWith("dawn|")) return false;
        // An inactive player's click is swallowed rather than passed on.
        if (!active(player)) return true;
        // The limit of 3 keeps everything after the second bar in parts[2]. The prefix check
        // guarantees a bar, so parts[1] always exists; for example dawn|create|minecraft:zombie
        // splits into dawn, create and minecraft:zombie.
        String[] parts = action.split("\\|", 3);
        if (parts[1].equals("races")) {
            List<TensuraListMenu.Entry> entries = new ArrayList<>();
            for (ResourceLocation id : RaceAPI.getRaceRegistry().getIds()) {
                entries.add(new TensuraListMenu.Entry(id.getPath().replace('_', ' '), id.toString(), "dawn|race|" + id, "minecraft:player_head"));
            }
            TensuraListMenu.open(player, TensuraListMenu.Kind.ADMIN, "Dawn of Creation", "Races", "races", entries);
            return true;
        }
        // A missing or unparsable id ends the action silently.
        ResourceLocation id = parts.length < 3 ? null : ResourceLocation.tryParse(parts[2]);
        if (id == null) return true;
        if (parts[1].equals("race")) {
            ManasRace race = RaceAPI.getRaceRegistry().get(id);
            // Unknown race ids are ignored.
            if (race != null) RaceAPI.getRaceFrom(player).setRace(race, false, Component.literal("Dawn of Creation remade your body"));
        } else if (parts[1].equals("create")) {
            create(player, id);
        }
        return true;
    }

    private static void create(ServerPlayer player, ResourceLocation id) {
        // Unknown ids and types whose create returns null both end up null and are rejected below,
        // as are non-living entities, which are never added to the level.
        Entity entity = BuiltInRegistries.ENTITY_TYPE.getOptional(id).map(type -> type.create(player.level())).orElse(null);
        if (!(entity instanceof LivingEntity living)) return;
        // The spot is four blocks ahead horizontally at the player's own height. The look vector
        // is not renormalized after its y is dropped, so looking straight ahead places the
        // creature 4 blocks away, while looking 60 degrees up places it about 2 blocks away.
        Vec3 at = player.position().add(player.getLookAngle().multiply(4.0D, 0.0D, 4.0D));
        // The yaw is turned 180 degrees so the creature faces its creator.
        living.moveTo(at.x, player.getY(), at.z, player.getYRot() + 180.0F, 0.0F);
        // shouldSuppressDrops reads this flag later; it is written before the entity enters the
        // level.
        living.getPersistentData().putBoolean(CREATED, true);
        player.level().addFreshEntity(living);
        player.displayClientMessage(Component.literal("Created " + living.getName().getString() + ".")
                .withStyle(ChatFormatting.GOLD), true);
    }

    /**
     * Returns 1 on success and 0 on any refusal. It requires an active holder and exactly the code
     * last issued by openWorldCreator; a mismatch leaves the code in place, so the player can
     * retry.
     */
    public static int confirmDescend(ServerPlayer player, String confirmation) {
        String token = DESCEND_TOKENS.get(player.getUUID());
        if (!active(player) || token == null || !token.equals(confirmation)) {
            player.sendSystemMessage(Component.literal("Open Dawn of Creation and use the confirmation code it shows.")
                    .withStyle(ChatFormatting.RED));
            return 0;
        }
        // The code is single-use. The relinquished flag is written before the Skill is forgotten,
        // and no method in this class clears it again.
        DESCEND_TOKENS.remove(player.getUUID());
        data(player).putBoolean(RELINQUISHED, true);
        SkillAPI.getSkillsFrom(player).forgetSkill(ModSkills.DAWN_OF_CREATION.get());
        SkillAPI.getSkillsFrom(player).markDirty();
        player.sendSystemMessage(Component.literal("You descended. The Dawn of Creation is relinquished forever.")
                .withStyle(ChatFormatting.GOLD));
        return 1;
    }

    /** Hides the authority from other players' /tensura commands. */
    public static boolean censorTensuraCommand(ServerPlayer player, String raw) {
        // Accepts the command with or without its leading slash. Only the tensura prefix match
        // ignores case; the name check below is a case-sensitive substring match.
        String command = raw.startsWith("/") ? raw.substring(1) : raw;
        if (!command.toLowerCase(Locale.ROOT).startsWith("tensura") || player.getServer() == null) return false;
        for (ServerPlayer other : player.getServer().getPlayerList().getPlayers()) {
            // The caller is exempt, so a holder can still name themselves. Any other active
            // holder's name appearing anywhere in the command blocks it, and the method then
            // returns true.
            if (other != player && active(other) && command.contains(other.getGameProfile().getName())) {
                player.displayClientMessage(Component.literal("That being is beyond the reach of commands.")
                        .withStyle(ChatFormatting.GOLD), true);
                return true;
            }
        }
        return false;
    }

    public static boolean handleIncomingDamage(LivingEntity entity, DamageSource source, float amount) {
        // Source and amount are not consulted: the result is true for every hit on an active
        // holder and false for all other entities.
        return entity instanceof ServerPlayer player && active(player);
    }

    public static boolean shouldSuppressDrops(LivingEntity entity) {
        return entity.getPersistentData().getBoolean(CREATED);
    }

    public static void tickPlayer(ServerPlayer player) {
        // Runs the same ownership resync as login and respawn, once every 20 ticks.
        if (player.tickCount % 20 == 0) onLoginOrRespawn(player);
    }

    /** Keeps the authority flag in step with owning the Skill (it may be removed without its forget hook). */
    public static void onLoginOrRespawn(ServerPlayer player) {
        boolean owns = SkillAPI.getSkillsFrom(player).getSkill(ModSkills.DAWN_OF_CREATION.get()).isPresent();
        // Writes only on a mismatch; clearing the flag here also drops any pending code through
        // setAuthorized.
        if (owns != isAuthorized(player)) setAuthorized(player, owns);
    }

    public static void onLogout(ServerPlayer player) {
        // The next menu open reissues the same value, because the code is derived from the UUID.
        DESCEND_TOKENS.remove(player.getUUID());
    }

    private static CompoundTag data(ServerPlayer player) {
        CompoundTag root = player.getPersistentData();
        // Creates the child compound on first use, so getCompound returns the stored child and
        // writes through it land in the player's data.
        if (!root.contains(PERSISTED)) root.put(PERSISTED, new CompoundTag());
        return root.getCompound(PERSISTED);
    }
}
