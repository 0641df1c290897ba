/*
 * Implements the Dokkaebi racial authorities as one skill class parameterised by Kind, and keeps
 * the barrier cells those authorities build. onPressed works out which Kind to run, fetches that
 * Kind's own skill instance and hands it to perform, whose return value becomes that instance's
 * cooldown. A sneaking Star Stream Sense user is redirected by Dokkaebi stage and by whether a
 * target is in view. Detention and the Cap both call build, which turns shell positions into
 * barrier blocks and records the old states in a Cell kept in a static map by owner UUID.
 * tickOwnedCages, removeAllOwnedCages and isDetained are public entry points: they expire cells
 * and pull detainees back, restore every cell an owner has, and report whether a player sits in an
 * unexpired cell.
 */
package com.jz.jeremistensura.skill;

import com.jz.jeremistensura.constellation.ConstellationData;
import com.jz.jeremistensura.incarnation.NpcIncarnationEntity;
import com.jz.jeremistensura.npc.ManifestationManager;
import com.jz.jeremistensura.npc.NpcSponsorManager;
import com.jz.jeremistensura.race.DokkaebiRace;
import com.jz.jeremistensura.registry.ModBlocks;
import com.jz.jeremistensura.registry.ModSkills;
import com.jz.jeremistensura.starstream.PaidServiceManager;

import io.github.manasmods.manascore.skill.api.ManasSkill;
import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.manascore.skill.api.SkillAPI;
import io.github.manasmods.tensura.ability.skill.Skill;
import io.github.manasmods.tensura.damage.TensuraDamageTypes;
import io.github.manasmods.tensura.damage.TensuraDamageSource;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.block.state.BlockState;

/**
 * The Dokkaebi race's intrinsic authorities (Guidebook I.4.4-I.4.6), one Skill per Kind. Star Stream Sense also carries
 * the racial dispatch: sneak-use with no target opens the Cap; on a target it uses the stage's enforcement (sprinting
 * at Great/King: detention). Cells are Dokkaebi Barrier shells whose replaced blocks return on expiry and logout.
 */
public final class DokkaebiIntrinsicSkill extends Skill {
    /**
     * Each constant maps to its own registered skill through skill(Kind), and its lowercase name
     * builds the icon path and mode id through path(Kind).
     */
    public enum Kind {
        STAR_STREAM_SENSE, DOKKAEBI_CAP, PROBABILITY_ENFORCEMENT, ENFORCERS_PUNISHMENT, PROBABILITY_JUDGMENT,
        BUREAU_DETENTION, ROYAL_ENFORCEMENT, EXECUTIVE_BUREAU_DETENTION
    }

    /**
     * One barrier shell: detainee is null for a Cap, and until is the game time at which
     * tickOwnedCages restores it. A Cap uses Long.MAX_VALUE, so only dismissal or
     * removeAllOwnedCages clears it.
     */
    private static final class Cell {
        final ServerLevel level;
        final BlockPos center;
        final UUID detainee;
        final long until;
        /**
         * Original state of every position build turned into barrier, written back by restore;
         * positions build skipped are absent, so restore never touches them.
         */
        final Map<BlockPos, BlockState> replaced = new HashMap<>();

        Cell(ServerLevel level, BlockPos center, UUID detainee, long until) {
            this.level = level;
            this.center = center;
            this.detainee = detainee;
            this.until = until;
        }
    }

    /**
     * Cells by owner UUID, shared by every instance of this class; restore drops an owner's entry
     * once their list empties.
     */
    private static final Map<UUID, List<Cell>> CELLS = new HashMap<>();
    private final Kind kind;

    public DokkaebiIntrinsicSkill(Kind kind) {
        super(SkillType.INTRINSIC);
        this.kind = kind;
    }

    public Kind kind() {
        return kind;
    }

    /**
     * STAR_STREAM_SENSE gives dokkaebi_star_stream_sense; DOKKAEBI_CAP is special-cased because
     * the general rule would give dokkaebi_dokkaebi_cap.
     */
    private static String path(Kind kind) {
        return kind == Kind.DOKKAEBI_CAP ? "dokkaebi_cap" : "dokkaebi_" + kind.name().toLowerCase(Locale.ROOT);
    }

    @Override
    public ResourceLocation getSkillIcon() {
        return ResourceLocation.fromNamespaceAndPath("jeremis_tensura", "textures/skill/intrinsic/" + path(kind) + ".png");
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
    public boolean canBeToggled(ManasSkillInstance instance, LivingEntity entity) {
        return false;
    }

    @Override
    public String getModeId(ManasSkillInstance instance, int mode) {
        return path(kind) + ".use";
    }

    private static ManasSkill skill(Kind kind) {
        return switch (kind) {
            case STAR_STREAM_SENSE -> ModSkills.DOKKAEBI_STAR_STREAM_SENSE.get();
            case DOKKAEBI_CAP -> ModSkills.DOKKAEBI_CAP.get();
            case PROBABILITY_ENFORCEMENT -> ModSkills.DOKKAEBI_PROBABILITY_ENFORCEMENT.get();
            case ENFORCERS_PUNISHMENT -> ModSkills.DOKKAEBI_ENFORCERS_PUNISHMENT.get();
            case PROBABILITY_JUDGMENT -> ModSkills.DOKKAEBI_PROBABILITY_JUDGMENT.get();
            case BUREAU_DETENTION -> ModSkills.DOKKAEBI_BUREAU_DETENTION.get();
            case ROYAL_ENFORCEMENT -> ModSkills.DOKKAEBI_ROYAL_ENFORCEMENT.get();
            case EXECUTIVE_BUREAU_DETENTION -> ModSkills.DOKKAEBI_EXECUTIVE_BUREAU_DETENTION.get();
        };
    }

    @Override
    public void onPressed(ManasSkillInstance instance, LivingEntity entity, int heldTicks, int mode) {
        if (!(entity instanceof ServerPlayer player)) return;
        if (!PaidServiceManager.isActive(player)) {
            NewSkillSupport.send(player, "Dokkaebi authority lies dormant until the Paid Service begins.", ChatFormatting.GRAY);
            return;
        }
        // action starts as this skill's own Kind, and only a sneaking Star Stream Sense user
        // redirects it.
        Kind action = kind;
        LivingEntity target = NewSkillSupport.target(player, 24.0D);
        if (kind == Kind.STAR_STREAM_SENSE && player.isShiftKeyDown()) {
            DokkaebiRace.Stage stage = DokkaebiRace.currentStage(player);
            // A player with no Dokkaebi stage gets nothing from the sneak dispatch.
            if (stage == null) return;
            // With no target in view the Cap is opened or dismissed; otherwise the stage picks the
            // enforcement, and at GREAT or KING sprinting swaps in the detention authority. Any
            // other stage falls back to a plain sense.
            action = target == null ? Kind.DOKKAEBI_CAP : switch (stage) {
                case SEMI_ADVANCED -> Kind.PROBABILITY_ENFORCEMENT;
                case ADVANCED -> Kind.ENFORCERS_PUNISHMENT;
                case GREAT -> player.isSprinting() ? Kind.BUREAU_DETENTION : Kind.PROBABILITY_JUDGMENT;
                case KING -> player.isSprinting() ? Kind.EXECUTIVE_BUREAU_DETENTION : Kind.ROYAL_ENFORCEMENT;
                default -> Kind.STAR_STREAM_SENSE;
            };
        }
        // A redirected action runs on the player's own instance of that Kind, so its cooldown is
        // kept there; if the player lacks that skill the press does nothing.
        ManasSkillInstance used = action == kind ? instance
                : SkillAPI.getSkillsFrom(player).getSkill(skill(action)).orElse(null);
        // The Cap skips this cooldown gate so an open Cap can be dismissed while cooling down;
        // cap() applies the gate itself, and only when opening.
        if (used == null || action != Kind.DOKKAEBI_CAP && used.onCoolDown(0)) return;
        int cooldown = perform(action, used, player, target);
        // A negative result means nothing happened, so no cooldown is set.
        if (cooldown < 0) return;
        used.setCoolDown(cooldown, 0);
        used.markDirty();
    }

    /**
     * Returns the cooldown for the used instance, or -1 when nothing happened: no target for a
     * targeted authority, or a Cap that may not open.
     */
    private int perform(Kind action, ManasSkillInstance instance, ServerPlayer player, LivingEntity target) {
        if (action == Kind.STAR_STREAM_SENSE) return sense(player);
        if (action == Kind.DOKKAEBI_CAP) return cap(player);
        if (target == null) {
            NewSkillSupport.send(player, "Look at the violator.", ChatFormatting.RED);
            return -1;
        }
        long now = player.level().getGameTime();
        switch (action) {
            case PROBABILITY_ENFORCEMENT -> {
                debuff(target, 200, 1, MobEffects.MOVEMENT_SLOWDOWN, MobEffects.DIG_SLOWDOWN, MobEffects.WEAKNESS);
                target.hurt(source(instance, player), 10.0F);
                return 120;
            }
            case ENFORCERS_PUNISHMENT -> {
                DamageSource source = source(instance, player);
                // The hit is made spiritual only when the source is a Tensura source; any other
                // source deals plain damage.
                if (source instanceof TensuraDamageSource spiritual) spiritual.tensura$setSpiritual();
                // Scales with the target: 200 max health gives 20 + 10 = 30 damage.
                target.hurt(source, 20.0F + target.getMaxHealth() * 0.05F);
                debuff(target, 300, 1, MobEffects.WEAKNESS);
                return 120;
            }
            case PROBABILITY_JUDGMENT -> {
                // Spends 10% of the caster's Probability and scales damage by its log: 10,000
                // Probability spends 1,000, leaves 9,000, and deals 20 + log10(1,001) × 10 ≈ 50.
                double spent = ConstellationData.probability(player) * 0.10D;
                ConstellationData.setProbability(player, ConstellationData.probability(player) - spent);
                target.hurt(source(instance, player), 20.0F + (float) Math.log10(spent + 1.0D) * 10.0F);
                debuff(target, 300, 2, MobEffects.MOVEMENT_SLOWDOWN, MobEffects.WEAKNESS);
                NewSkillSupport.send(player, "Probability Judgment spent " + (long) spent + " Probability.", ChatFormatting.GOLD);
                return 120;
            }
            case ROYAL_ENFORCEMENT -> {
                debuff(target, 1_200, 1, MobEffects.GLOWING, MobEffects.WEAKNESS, MobEffects.MOVEMENT_SLOWDOWN);
                NewSkillSupport.send(player, target.getName().getString() + " is marked as a Star Stream violator.", ChatFormatting.GOLD);
                return 60;
            }
            // Covers both detention Kinds: Bureau builds a radius-1 cell lasting 30 s (600 ticks)
            // with amplifier-2 debuffs, Executive a radius-2 cell for 60 s with amplifier 4 and a
            // 180 cooldown. The target is moved to its block centre so it starts inside the
            // interior.
            default -> {
                boolean executive = action == Kind.EXECUTIVE_BUREAU_DETENTION;
                int seconds = executive ? 60 : 30;
                BlockPos at = target.blockPosition();
                build(player, at, executive ? 2 : 1, target.getUUID(), now + seconds * 20L);
                target.teleportTo(at.getX() + 0.5D, at.getY(), at.getZ() + 0.5D);
                debuff(target, seconds * 20, executive ? 4 : 2, MobEffects.MOVEMENT_SLOWDOWN, MobEffects.WEAKNESS, MobEffects.DIG_SLOWDOWN);
                NewSkillSupport.send(player, target.getName().getString() + " is detained for " + seconds + " seconds.", ChatFormatting.GOLD);
                return executive ? 180 : 120;
            }
        }
    }

    private DamageSource source(ManasSkillInstance instance, ServerPlayer player) {
        return createSource(instance, player, TensuraDamageTypes.MAGIC_GENERIC, 0);
    }

    @SafeVarargs
    private static void debuff(LivingEntity target, int ticks, int amplifier,
                               Holder<MobEffect>... effects) {
        for (var effect : effects) target.addEffect(new MobEffectInstance(effect, ticks, amplifier));
    }

    /**
     * Gives every other living being within 32 blocks 200 ticks of Glowing with no particles or
     * icon, and counts it once: as a manifestation first, else as an incarnation entity or
     * sponsored player, else as ordinary. Returns a cooldown of 5.
     */
    private static int sense(ServerPlayer player) {
        int ordinary = 0, incarnations = 0, manifestations = 0;
        for (LivingEntity living : player.level().getEntitiesOfClass(LivingEntity.class, player.getBoundingBox().inflate(32.0D),
                living -> living != player && living.isAlive())) {
            living.addEffect(new MobEffectInstance(MobEffects.GLOWING, 200, 0, false, false));
            if (ManifestationManager.isManifestation(living)) manifestations++;
            else if (living instanceof NpcIncarnationEntity || living instanceof ServerPlayer other && NpcSponsorManager.hasSponsor(other)) incarnations++;
            else ordinary++;
        }
        player.sendSystemMessage(Component.literal("Star Stream Sense: " + ordinary + " ordinary beings, " + incarnations
                + " sponsored Incarnations, " + manifestations + " manifestations.").withStyle(ChatFormatting.AQUA));
        return 5;
    }

    /**
     * Toggles the Cap: an owned cell with no detainee is restored and a 60 cooldown follows;
     * otherwise a radius-2 cell with no expiry is built around the owner, only if the Cap skill is
     * present and off cooldown (a missing skill counts as on cooldown). Opening returns 0, so the
     * cooldown only starts on dismissal.
     */
    private static int cap(ServerPlayer player) {
        List<Cell> owned = CELLS.getOrDefault(player.getUUID(), List.of());
        // Iterates a copy because restore removes the cell from the live list.
        for (Cell cell : List.copyOf(owned)) {
            if (cell.detainee == null) {
                restore(player.getUUID(), cell);
                NewSkillSupport.send(player, "Dokkaebi Cap dismissed.", ChatFormatting.GRAY);
                return 60;
            }
        }
        if (SkillAPI.getSkillsFrom(player).getSkill(ModSkills.DOKKAEBI_CAP.get()).map(cap -> cap.onCoolDown(0)).orElse(true)) return -1;
        build(player, player.blockPosition(), 2, null, Long.MAX_VALUE);
        NewSkillSupport.send(player, "Dokkaebi Cap opened.", ChatFormatting.LIGHT_PURPLE);
        return 0;
    }

    /**
     * Places only the hollow shell: x and z run from -(radius+1) to radius+1 and y from -1 to
     * radius+2, and a position is shell when it lies on an outer side wall, the floor (y = -1) or
     * the ceiling (y = radius+2). Radius 1 gives a 5×5 footprint around a 3×3 interior three
     * blocks tall.
     */
    private static void build(ServerPlayer owner, BlockPos center, int radius, UUID detainee, long until) {
        Cell cell = new Cell(owner.serverLevel(), center, detainee, until);
        BlockState barrier = ModBlocks.DOKKAEBI_BARRIER.get().defaultBlockState();
        for (int x = -radius - 1; x <= radius + 1; x++) {
            for (int y = -1; y <= radius + 2; y++) {
                for (int z = -radius - 1; z <= radius + 1; z++) {
                    boolean shell = Math.abs(x) == radius + 1 || Math.abs(z) == radius + 1 || y == -1 || y == radius + 2;
                    BlockPos pos = center.offset(x, y, z);
                    // Positions already holding barrier or a block entity are left as they are and
                    // not recorded, so an overlapping cell never records barrier as an original
                    // state.
                    if (!shell || cell.level.getBlockState(pos).is(barrier.getBlock()) || cell.level.getBlockEntity(pos) != null) continue;
                    cell.replaced.put(pos, cell.level.getBlockState(pos));
                    // Flag 3 makes the change notify neighbours and reach clients.
                    cell.level.setBlock(pos, barrier, 3);
                }
            }
        }
        CELLS.computeIfAbsent(owner.getUUID(), id -> new ArrayList<>()).add(cell);
    }

    /**
     * Writes back every recorded state, then unlinks the cell; the owner's map entry goes with
     * their last cell.
     */
    private static void restore(UUID owner, Cell cell) {
        cell.replaced.forEach((pos, state) -> cell.level.setBlock(pos, state, 3));
        List<Cell> owned = CELLS.get(owner);
        if (owned != null && owned.remove(cell) && owned.isEmpty()) CELLS.remove(owner);
    }

    /**
     * Restores each cell whose until has passed, and teleports a detainee who is more than 2
     * blocks from the centre (squared distance above 4) back to it. A detainee not found in the
     * cell's level is left alone.
     */
    public static void tickOwnedCages(ServerPlayer player) {
        long now = player.level().getGameTime();
        for (Cell cell : List.copyOf(CELLS.getOrDefault(player.getUUID(), List.of()))) {
            if (cell.until <= now) {
                restore(player.getUUID(), cell);
                continue;
            }
            if (cell.detainee != null && cell.level.getEntity(cell.detainee) instanceof LivingEntity detainee
                    && detainee.blockPosition().distSqr(cell.center) > 4.0D) {
                detainee.teleportTo(cell.center.getX() + 0.5D, cell.center.getY(), cell.center.getZ() + 0.5D);
            }
        }
    }

    public static void removeAllOwnedCages(ServerPlayer player) {
        for (Cell cell : List.copyOf(CELLS.getOrDefault(player.getUUID(), List.of()))) restore(player.getUUID(), cell);
    }

    /**
     * Searches the cells of every owner, so any detention counts whoever built it; expiry uses the
     * queried player's level time, and a Cap never matches because its detainee is null.
     */
    public static boolean isDetained(Player player) {
        long now = player.level().getGameTime();
        return CELLS.values().stream().flatMap(List::stream)
                .anyMatch(cell -> player.getUUID().equals(cell.detainee) && cell.until > now);
    }
}
