/*
 * Static helpers shared by the skills. Mode cycling stores the game tick of the switch in the
 * skill instance's tag, and justSwitched reads it back to ignore the same key press. Payments draw
 * magicules or aura from Tensura's existence storage. The other helpers find a looked-at target or
 * nearby non-allied entities, compute a blink endpoint that does not collide, draw server-side
 * particle lines, show action-bar messages and keep one named attribute multiplier per path.
 */
package com.jz.jeremistensura.skill;

import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.tensura.storage.TensuraStorages;
import io.github.manasmods.tensura.storage.ep.IExistence;
import io.github.manasmods.tensura.util.ObjectSelectionHelper;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.core.Holder;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.Vec3;

/** Shared helpers of the mod's skills: MP/Aura payment, targeting, particle lines, messages and mode switching. */
public final class NewSkillSupport {
    /**
     * Tag key in the skill instance's data that holds the game tick of the last mode switch. cycle
     * writes it and justSwitched reads it.
     */
    private static final String MODE_SWITCH_TICK = "JeremisModeSwitchTick";

    private NewSkillSupport() {
    }

    /** Next mode; records the switch so that the press which switched is ignored (StabSkill's debounce). */
    public static int cycle(LivingEntity entity, ManasSkillInstance instance, int current, boolean reverse, int modes) {
        // Marking the instance dirty saves the new tick and syncs it.
        instance.getOrCreateTag().putLong(MODE_SWITCH_TICK, entity.level().getGameTime());
        instance.markDirty();
        // floorMod wraps in both directions. For example, current 0 with reverse and 3 modes gives
        // floorMod(-1, 3) = 2. Math.max keeps a modes value of 0 or less from dividing by zero,
        // and every result is then 0.
        return Math.floorMod(current + (reverse ? -1 : 1), Math.max(1, modes));
    }

    public static boolean justSwitched(LivingEntity entity, ManasSkillInstance instance) {
        // A switch counts as recent for up to 2 ticks. An instance that has never switched reads
        // 0, so the difference stays large and the result is false.
        return entity.level().getGameTime() - instance.getOrCreateTag().getLong(MODE_SWITCH_TICK) <= 2L;
    }

    public static boolean consumeMagicules(LivingEntity entity, double amount) {
        IExistence existence = TensuraStorages.getExistenceFrom(entity);
        // The 0.001 tolerance absorbs floating-point drift. With 9.9995 stored and 10 asked,
        // 10.0005 is not below 10, so the payment goes through and the pool is clamped to 0
        // instead of going to -0.0005.
        if (existence.getMagicule() + 0.001D < amount) return false;
        // Math.max keeps the stored pool from going negative when the tolerance let a slightly
        // short balance pay.
        existence.setMagicule(Math.max(0.0D, existence.getMagicule() - amount));
        existence.markDirty();
        return true;
    }

    public static boolean consumeAura(LivingEntity entity, double amount) {
        IExistence existence = TensuraStorages.getExistenceFrom(entity);
        // Same 0.001 tolerance and clamp as consumeMagicules, applied to the aura pool.
        if (existence.getAura() + 0.001D < amount) return false;
        existence.setAura(Math.max(0.0D, existence.getAura() - amount));
        existence.markDirty();
        return true;
    }

    public static LivingEntity target(LivingEntity user, double range) {
        return ObjectSelectionHelper.getTargetingEntity(user, range, false);
    }

    public static List<LivingEntity> enemies(LivingEntity user, double radius) {
        // The inflated box is a cube, so the squared-distance test trims its corners to a sphere
        // of the given radius. The user, dead entities and allies of the user are excluded.
        return user.level().getEntitiesOfClass(LivingEntity.class, user.getBoundingBox().inflate(radius),
                entity -> entity != user && entity.isAlive() && !entity.isAlliedTo(user)
                        && entity.distanceToSqr(user) <= radius * radius);
    }

    /** Where a blink of up to range blocks along a unit direction ends: short of the first wall, where the user's box fits. */
    public static Vec3 blinkEnd(LivingEntity user, Vec3 direction, double range) {
        Vec3 eye = user.getEyePosition();
        // Collision clip from the eyes along the direction. Its hit point, or the far end when
        // nothing is hit, sets how far the search may reach.
        double reach = user.level().clip(new ClipContext(eye, eye.add(direction.scale(range)), ClipContext.Block.COLLIDER,
                ClipContext.Fluid.NONE, user)).getLocation().distanceTo(eye);
        // Walks back from the reach in half-block steps until the user's bounding box, shifted by
        // that much, fits. For a reach of 3.2 it tries 3.2, 2.7, 2.2, 1.7, 1.2, 0.7 and 0.2.
        for (double d = reach; d > 0.0D; d -= 0.5D) {
            // The box and the returned point are both offsets from the feet position, while the
            // reach was measured from the eyes.
            if (user.level().noCollision(user, user.getBoundingBox().move(direction.scale(d)))) return user.position().add(direction.scale(d));
        }
        // Reached when no tested offset fits, or when the reach is 0, so the user stays in place.
        return user.position();
    }

    public static void lineParticles(LivingEntity user, double range, ParticleOptions particle) {
        // Only a ServerLevel can broadcast particles, so client-side calls do nothing.
        if (!(user.level() instanceof ServerLevel level)) return;
        Vec3 eye = user.getEyePosition();
        Vec3 look = user.getLookAngle();
        // Starts one block out so the particles do not block the user's own view. A range of 3
        // gives points at 1, 1.5, 2, 2.5 and 3, which is five particles.
        for (double step = 1.0D; step <= range; step += 0.5D) {
            Vec3 point = eye.add(look.scale(step));
            level.sendParticles(particle, point.x, point.y, point.z, 1, 0.0D, 0.0D, 0.0D, 0.0D);
        }
    }

    public static void send(LivingEntity entity, String message, ChatFormatting color) {
        if (entity instanceof ServerPlayer player) {
            // Passing true shows the message in the action bar above the hotbar instead of in
            // chat. Entities that are not players get nothing.
            player.displayClientMessage(Component.literal(message).withStyle(color), true);
        }
    }

    /** Replaces (or with 0 removes) the mod's multiplier {@code jeremis_tensura:<path>} on an attribute. */
    public static void modifier(LivingEntity entity, Holder<Attribute> attribute, String path, double amount) {
        AttributeInstance instance = entity.getAttribute(attribute);
        if (instance == null) return;
        ResourceLocation id = ResourceLocation.fromNamespaceAndPath("jeremis_tensura", path);
        // Removing the old modifier first means repeated calls replace the value instead of
        // stacking modifiers with the same id.
        instance.removeModifier(id);
        if (amount != 0.0D) {
            // ADD_MULTIPLIED_TOTAL scales the final attribute value, so 0.2 gives ×1.2. A
            // transient modifier is not saved with the entity.
            instance.addTransientModifier(new AttributeModifier(id, amount, AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL));
        }
    }
}
