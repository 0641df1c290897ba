/*
 * Runs the life of Avatar bodies: a capped number of persistent bodies spawned with a share of the
 * owner's EP, designation through two menus (appearance, then an optional sealed skill), attack
 * orders, dismissal, timed Harem bodies and cleanup after the owner's real death. A SavedData
 * record holds per-owner epochs, the body list, sealed skills keyed by avatar and skills waiting
 * to be handed back. An in-memory map of loaded bodies serves orders and death cleanup. Bodies are
 * tagged with the owner's epoch, and an owner death raises it, so bodies still unloaded then are
 * discarded by trackLoaded when they load. Sealed skills always go back through the pending list,
 * delivered at once when the owner is online and alive.
 */
package com.jz.jeremistensura.avatar;

import com.jz.jeremistensura.command.RegressorCommand;
import com.jz.jeremistensura.config.FeatureConfig;
import com.jz.jeremistensura.constellation.ConstellationData;
import com.jz.jeremistensura.gui.TensuraListMenu;
import com.jz.jeremistensura.registry.ModEntities;
import com.jz.jeremistensura.skill.NewSkillSupport;

import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.manascore.skill.api.SkillAPI;
import io.github.manasmods.manascore.skill.impl.SkillStorage;
import io.github.manasmods.tensura.storage.TensuraStorages;
import io.github.manasmods.tensura.storage.ep.IExistence;
import io.github.manasmods.tensura.util.EnergyHelper;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.ChatFormatting;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.saveddata.SavedData;

/**
 * Avatar bodies of a player: creation, designation of a consciousness (appearance, then a sealed skill kept
 * outside the body in SavedData), orders, dismissal, Harem, and invalidation of every body on a real owner death.
 */
public final class AvatarManager {
    /**
     * Skill paths in the jeremis_tensura namespace that may never be sealed into a body.
     */
    private static final Set<String> PROTECTED = Set.of("avatar", "return_by_death", "returner", "regressor",
            "the_oldest_dream", "dawn_of_creation");
    /**
     * Player data key for the game time at which Harem can be used again.
     */
    private static final String PD_HAREM_READY = "JeremisAvatarHaremReady";
    /**
     * Live bodies by entity UUID; entries are pruned lazily by loaded() and removed by release.
     */
    private static final Map<UUID, AvatarEntity> LOADED = new ConcurrentHashMap<>();

    private AvatarManager() {
    }

    public static boolean createAvatar(ServerPlayer owner) {
        Data data = Data.get(owner.getServer());
        int cap = FeatureConfig.avatarPersistentBodyCap();
        // The cap counts only recorded persistent bodies, so Harem bodies and rogue ones do not
        // count.
        if (data.bodies(owner.getUUID()) >= cap) return fail(owner, "You already keep " + cap + " Avatar bodies.");
        // Spawns two blocks ahead along the look direction's horizontal part, holding 10% of the
        // owner's EP.
        AvatarEntity avatar = spawn(owner, owner.getLookAngle().x * 2.0, owner.getLookAngle().z * 2.0, 0.1);
        if (avatar == null) return fail(owner, "An Avatar body cannot form here.");
        // Each equipment slot gets a copy, so the owner keeps the originals.
        for (EquipmentSlot slot : EquipmentSlot.values()) avatar.setItemSlot(slot, owner.getItemBySlot(slot).copy());
        data.bodies.putUUID(avatar.getStringUUID(), owner.getUUID());
        data.setDirty();
        NewSkillSupport.send(owner, "An unconscious Avatar body takes shape.", ChatFormatting.LIGHT_PURPLE);
        return true;
    }

    public static boolean designateConsciousness(ServerPlayer owner) {
        if (!(NewSkillSupport.target(owner, 16.0) instanceof AvatarEntity avatar) || !owner.getUUID().equals(avatar.getOwnerUUID())
                || avatar.state() != AvatarEntity.UNCONSCIOUS) {
            return fail(owner, "Look at one of your unconscious Avatar bodies.");
        }
        // One appearance entry per online player; the action string is
        // avatar|appearance|bodyUUID|playerName.
        List<TensuraListMenu.Entry> entries = new ArrayList<>();
        for (ServerPlayer player : owner.getServer().getPlayerList().getPlayers()) {
            String name = player.getGameProfile().getName();
            entries.add(new TensuraListMenu.Entry(name, "Appearance", "avatar|appearance|" + avatar.getStringUUID() + "|" + name,
                    "minecraft:player_head"));
        }
        TensuraListMenu.open(owner, TensuraListMenu.Kind.AVATAR, "Designate Consciousness", "Choose an appearance", "appearance", entries);
        return true;
    }

    public static boolean handleGui(ServerPlayer owner, String action) {
        // Splitting into at most four parts keeps everything after the third bar in the last
        // field.
        String[] parts = action.split("\\|", 4);
        // Non-avatar actions return false without handling.
        if (parts.length < 4 || !parts[0].equals("avatar")) return false;
        AvatarEntity avatar = find(owner.getServer(), parts[2]);
        // The menu can be answered after the body died, was claimed or woke, so ownership and
        // state are checked again.
        if (avatar == null || !owner.getUUID().equals(avatar.getOwnerUUID()) || avatar.state() != AvatarEntity.UNCONSCIOUS) {
            fail(owner, "That Avatar body is no longer available.");
            owner.closeContainer();
            return true;
        }
        if (parts[1].equals("appearance")) {
            avatar.setAppearanceName(parts[3]);
            List<TensuraListMenu.Entry> entries = new ArrayList<>();
            // The sealing menu always offers a seal-nothing entry before the owner's sealable
            // skills.
            entries.add(new TensuraListMenu.Entry("Seal nothing", "", "avatar|seal|" + parts[2] + "|none", "minecraft:barrier"));
            for (ManasSkillInstance instance : SkillAPI.getSkillsFrom(owner).getLearnedSkills()) {
                if (sealable(instance.getSkillId())) {
                    entries.add(new TensuraListMenu.Entry(instance.getDisplayName().getString(), instance.getSkillId().toString(),
                            "avatar|seal|" + parts[2] + "|" + instance.getSkillId(), "minecraft:enchanted_book"));
                }
            }
            TensuraListMenu.open(owner, TensuraListMenu.Kind.AVATAR, "Designate Consciousness", "Choose a skill to seal", "seal", entries);
            return true;
        }
        if (!parts[1].equals("seal")) return false;
        ResourceLocation id = ResourceLocation.tryParse(parts[3]);
        // The literal none skips the sealability check; any other value must parse and be
        // sealable.
        if (!parts[3].equals("none") && (id == null || !sealable(id))) return fail(owner, "That skill cannot be sealed.");
        SkillStorage skills = SkillAPI.getSkillsFrom(owner);
        // Sealed stays null when the owner holds no skill under the parsed id, and then nothing is
        // moved.
        ManasSkillInstance sealed = id == null ? null : skills.getSkill(id).orElse(null);
        Data data = Data.get(owner.getServer());
        if (sealed != null) {
            // The entry records the owner so returnSealed knows where to send the skill.
            CompoundTag entry = new CompoundTag();
            entry.putUUID("Owner", owner.getUUID());
            entry.put("Skill", sealed.toNBT());
            data.sealed.put(avatar.getStringUUID(), entry);
            data.setDirty();
            // The skill leaves the owner and the body learns a copy, while the saved entry keeps
            // the original form.
            skills.forgetSkill(id);
            skills.markDirty();
            SkillAPI.getSkillsFrom(avatar).learnSkill(sealed.copy());
        }
        owner.closeContainer();
        avatar.setCustomName(Component.literal(avatar.appearanceName()));
        // The sentience roll comes after sealing, so a rogue body's skill is sent back straight
        // away and the body leaves the owner's records.
        if (avatar.getRandom().nextDouble() < FeatureConfig.avatarSentienceChance()) {
            avatar.setState(AvatarEntity.ROGUE);
            avatar.setOwnerUUID(null);
            data.bodies.remove(avatar.getStringUUID());
            returnSealed(owner.getServer(), avatar.getUUID());
            return fail(owner, "Your Avatar awoke with a will of its own and fled!");
        }
        avatar.setState(AvatarEntity.LOYAL);
        NewSkillSupport.send(owner, avatar.appearanceName() + " awakens as your loyal Avatar"
                + (sealed == null ? "." : ", holding " + sealed.getDisplayName().getString() + "."), ChatFormatting.LIGHT_PURPLE);
        return true;
    }

    public static boolean order(ServerPlayer owner) {
        LivingEntity target = NewSkillSupport.target(owner, 32.0);
        // Looking at nothing, or at one of the owner's own bodies, is refused.
        if (target == null || target instanceof AvatarEntity avatar && owner.getUUID().equals(avatar.getOwnerUUID())) {
            return fail(owner, "Look at the creature your Avatars should attack.");
        }
        int ordered = 0;
        for (AvatarEntity avatar : loaded(owner)) {
            // Only loyal bodies in the owner's level within 32 blocks get the target.
            if (avatar.state() == AvatarEntity.LOYAL && avatar.level() == owner.level() && avatar.distanceToSqr(owner) <= 32.0 * 32.0) {
                avatar.setTarget(target);
                ordered++;
            }
        }
        if (ordered == 0) return fail(owner, "No conscious Avatar is near enough to obey.");
        NewSkillSupport.send(owner, ordered + " Avatar(s) attack " + target.getName().getString() + ".", ChatFormatting.LIGHT_PURPLE);
        return true;
    }

    public static boolean dismiss(ServerPlayer owner) {
        if (!(NewSkillSupport.target(owner, 16.0) instanceof AvatarEntity avatar) || !owner.getUUID().equals(avatar.getOwnerUUID())) {
            return fail(owner, "Look at one of your Avatars to dismiss it.");
        }
        // Release comes before discard so the record is dropped and any sealed skill returned.
        release(owner.getServer(), avatar);
        avatar.discard();
        NewSkillSupport.send(owner, "Your Avatar dissolves.", ChatFormatting.LIGHT_PURPLE);
        return true;
    }

    public static boolean harem(ServerPlayer owner) {
        long now = owner.level().getGameTime();
        CompoundTag persisted = ConstellationData.data(owner);
        long ready = persisted.getLong(PD_HAREM_READY);
        // Remaining cooldown is shown in whole seconds: 610 ticks left reads as 30s.
        if (now < ready) return fail(owner, "Harem is ready in " + (ready - now) / 20L + "s.");
        LivingEntity target = NewSkillSupport.target(owner, 32.0);
        // Falls back to the last mob that hurt the owner; the target may still be null.
        if (target == null) target = owner.getLastHurtByMob();
        int count = FeatureConfig.avatarHaremCount();
        for (int i = 0; i < count; i++) {
            // Bodies are spread evenly on a circle of radius 2: with count 4 the angles are 0, 90,
            // 180 and 270 degrees.
            double angle = Math.PI * 2.0 * i / count;
            // The 10% EP share is split across the group: 5 bodies each get 2% of the owner's EP.
            AvatarEntity avatar = spawn(owner, 2.0 * Math.cos(angle), 2.0 * Math.sin(angle), 0.1 / count);
            // Bodies that fail to spawn are skipped, yet the message still reports the configured
            // count.
            if (avatar == null) continue;
            avatar.setHarem(true);
            avatar.setState(AvatarEntity.LOYAL);
            // Harem bodies are not recorded as persistent bodies and expire after the configured
            // seconds at 20 ticks each.
            avatar.expiresAt = now + FeatureConfig.avatarHaremDurationSeconds() * 20L;
            avatar.setTarget(target);
        }
        // The cooldown starts even if no body spawned.
        persisted.putLong(PD_HAREM_READY, now + FeatureConfig.avatarHaremCooldownSeconds() * 20L);
        ConstellationData.save(owner, persisted);
        NewSkillSupport.send(owner, "Harem: " + count + " bodies answer your call.", ChatFormatting.LIGHT_PURPLE);
        return true;
    }

    public static void onAvatarDeath(AvatarEntity avatar, DamageSource source) {
        // Every slot is emptied first, so the gear copied from the owner is not left on the dead
        // body.
        for (EquipmentSlot slot : EquipmentSlot.values()) avatar.setItemSlot(slot, ItemStack.EMPTY);
        MinecraftServer server = avatar.getServer();
        if (server == null) return;
        release(server, avatar);
        // Only designated, non-Harem bodies announce their death to the server.
        if (avatar.state() != AvatarEntity.UNCONSCIOUS && !avatar.appearanceName().isBlank() && !avatar.isHarem()) {
            server.getPlayerList().broadcastSystemMessage(Component.literal(avatar.appearanceName()
                    + (source.getEntity() == null ? " died" : " was slain by " + source.getEntity().getName().getString())), false);
        }
    }

    /** A real owner death invalidates every body, loaded or not, and returns every sealed skill. */
    public static void onOwnerActualDeath(ServerPlayer owner) {
        Data data = Data.get(owner.getServer());
        String key = owner.getStringUUID();
        // Raising the epoch marks every body spawned before now as stale, including unloaded ones,
        // which trackLoaded discards once they load.
        data.epochs.putInt(key, data.epochs.getInt(key) + 1);
        // Keys are copied first because entries are removed while looping.
        for (String avatar : List.copyOf(data.bodies.getAllKeys())) {
            if (owner.getUUID().equals(data.bodies.getUUID(avatar))) data.bodies.remove(avatar);
        }
        for (String avatar : List.copyOf(data.sealed.getAllKeys())) {
            // Each sealed skill owned by this player goes through returnSealed, which also removes
            // its entry.
            if (owner.getUUID().equals(data.sealed.getCompound(avatar).getUUID("Owner"))) returnSealed(owner.getServer(), UUID.fromString(avatar));
        }
        for (AvatarEntity avatar : loaded(owner)) avatar.discard();
        data.setDirty();
    }

    /**
     * Registers a loaded body, or discards it when it has an owner, is not rogue, and either
     * carries an old epoch or is a Harem body past its expiry.
     */
    public static void trackLoaded(AvatarEntity avatar) {
        MinecraftServer server = avatar.getServer();
        if (server == null) return;
        UUID owner = avatar.getOwnerUUID();
        if (owner != null && avatar.state() != AvatarEntity.ROGUE
                && (avatar.epoch != Data.get(server).epochs.getInt(owner.toString()) || avatar.isHarem() && avatar.expiresAt <= avatar.level().getGameTime())) {
            release(server, avatar);
            avatar.discard();
            return;
        }
        LOADED.put(avatar.getUUID(), avatar);
    }

    public static void onOwnerLoginOrRespawn(ServerPlayer owner) {
        Data data = Data.get(owner.getServer());
        // A missing key yields an empty list, and nothing is done.
        ListTag pending = data.pending.getList(owner.getStringUUID(), Tag.TAG_COMPOUND);
        if (pending.isEmpty()) return;
        SkillStorage skills = SkillAPI.getSkillsFrom(owner);
        for (int i = 0; i < pending.size(); i++) {
            ManasSkillInstance instance = ManasSkillInstance.fromNBT(pending.getCompound(i));
            // A skill the owner already holds is not learned again, and since the whole list is
            // cleared below, that entry is dropped.
            if (instance != null && skills.getSkill(instance.getSkillId()).isEmpty() && skills.learnSkill(instance)) {
                NewSkillSupport.send(owner, instance.getDisplayName().getString() + " returned from your Avatar.", ChatFormatting.LIGHT_PURPLE);
            }
        }
        skills.markDirty();
        data.pending.remove(owner.getStringUUID());
        data.setDirty();
    }

    /**
     * Builds a body near the owner with the owner's current epoch, gives it epShare times the
     * owner's EP as both max and current EP, and copies the owner's resistance and nullification
     * abilities. Returns null when the entity cannot be created or added.
     */
    private static AvatarEntity spawn(ServerPlayer owner, double dx, double dz, double epShare) {
        AvatarEntity avatar = ModEntities.AVATAR.get().create(owner.serverLevel());
        if (avatar == null) return null;
        avatar.setOwnerUUID(owner.getUUID());
        // The epoch must be set before the body joins the world so trackLoaded sees it as current.
        avatar.epoch = Data.get(owner.getServer()).epochs.getInt(owner.getStringUUID());
        avatar.moveTo(owner.getX() + dx, owner.getY(), owner.getZ() + dz, owner.getYRot(), 0.0F);
        if (!owner.serverLevel().addFreshEntity(avatar)) return null;
        // EP is set after the entity is added; a share of 0.1 with owner EP 5000 gives 500.
        double ep = TensuraStorages.getExistenceFrom(owner).getEP() * epShare;
        EnergyHelper.setBaseMaxEP(avatar, ep);
        IExistence existence = TensuraStorages.getExistenceFrom(avatar);
        existence.setEP(ep);
        existence.markDirty();
        for (ManasSkillInstance instance : SkillAPI.getSkillsFrom(owner).getLearnedSkills()) {
            ResourceLocation id = instance.getSkillId();
            if (RegressorCommand.isResistanceAbility(id) || RegressorCommand.isNullificationAbility(id)) {
                SkillAPI.getSkillsFrom(avatar).learnSkill(instance.getSkill());
            }
        }
        LOADED.put(avatar.getUUID(), avatar);
        return avatar;
    }

    /**
     * Any other namespace is sealable; jeremis_tensura:stigma_x and the protected paths are not.
     */
    private static boolean sealable(ResourceLocation id) {
        return id != null && !(id.getNamespace().equals("jeremis_tensura")
                && (PROTECTED.contains(id.getPath()) || id.getPath().startsWith("stigma_")));
    }

    /**
     * Drops the body from the records and the loaded map and returns its sealed skill; safe to
     * repeat because each step ignores what is already gone.
     */
    private static void release(MinecraftServer server, AvatarEntity avatar) {
        Data data = Data.get(server);
        data.bodies.remove(avatar.getStringUUID());
        data.setDirty();
        returnSealed(server, avatar.getUUID());
        LOADED.remove(avatar.getUUID());
    }

    /** The sealed skill goes back to its owner now, or at the owner's next login. */
    private static void returnSealed(MinecraftServer server, UUID avatar) {
        Data data = Data.get(server);
        CompoundTag entry = data.sealed.getCompound(avatar.toString());
        // An empty compound means nothing was sealed in this body.
        if (entry.isEmpty()) return;
        data.sealed.remove(avatar.toString());
        String owner = entry.getUUID("Owner").toString();
        ListTag pending = data.pending.getList(owner, Tag.TAG_COMPOUND);
        pending.add(entry.getCompound("Skill"));
        // Writing the list back stores it even when getList returned a new one for a missing key.
        data.pending.put(owner, pending);
        data.setDirty();
        ServerPlayer online = server.getPlayerList().getPlayer(entry.getUUID("Owner"));
        // An online, living owner gets the skill right away; otherwise it waits for login or
        // respawn.
        if (online != null && online.isAlive()) onOwnerLoginOrRespawn(online);
    }

    private static List<AvatarEntity> loaded(ServerPlayer owner) {
        // Removed or dead bodies are pruned here before filtering by owner.
        LOADED.values().removeIf(avatar -> avatar.isRemoved() || !avatar.isAlive());
        return LOADED.values().stream().filter(avatar -> owner.getUUID().equals(avatar.getOwnerUUID())).toList();
    }

    private static AvatarEntity find(MinecraftServer server, String id) {
        // A malformed UUID string yields null rather than an exception.
        try {
            UUID uuid = UUID.fromString(id);
            for (ServerLevel level : server.getAllLevels()) {
                if (level.getEntity(uuid) instanceof AvatarEntity avatar) return avatar;
            }
        } catch (IllegalArgumentException ignored) {
        }
        return null;
    }

    /**
     * Returns false so callers can return the result of a failed check directly.
     */
    private static boolean fail(ServerPlayer player, String message) {
        NewSkillSupport.send(player, message, ChatFormatting.RED);
        return false;
    }

    /** Per-owner epochs, persistent bodies, sealed skills by avatar and skills waiting for their owner. */
    private static final class Data extends SavedData {
        /**
         * Kept in the overworld's data storage, so one record serves every level.
         */
        private static final Factory<Data> FACTORY = new Factory<>(Data::new, Data::load);
        /**
         * Owner UUID string to a death counter that starts at 0.
         */
        private CompoundTag epochs = new CompoundTag();
        /**
         * Avatar UUID string to owner UUID for persistent bodies, counted for the cap.
         */
        private CompoundTag bodies = new CompoundTag();
        /**
         * Avatar UUID string to a compound holding Owner and the sealed Skill NBT.
         */
        private CompoundTag sealed = new CompoundTag();
        /**
         * Owner UUID string to a list of skill NBT waiting to be returned.
         */
        private CompoundTag pending = new CompoundTag();

        static Data get(MinecraftServer server) {
            return server.overworld().getDataStorage().computeIfAbsent(FACTORY, "jeremis_tensura_avatars");
        }

        int bodies(UUID owner) {
            int count = 0;
            for (String key : bodies.getAllKeys()) if (owner.equals(bodies.getUUID(key))) count++;
            return count;
        }

        private static Data load(CompoundTag tag, HolderLookup.Provider registries) {
            Data data = new Data();
            // Absent tags load as empty compounds, so an old or new save starts with empty maps.
            data.epochs = tag.getCompound("Epochs");
            data.bodies = tag.getCompound("Bodies");
            data.sealed = tag.getCompound("Sealed");
            data.pending = tag.getCompound("Pending");
            return data;
        }

        @Override
        public CompoundTag save(CompoundTag tag, HolderLookup.Provider registries) {
            tag.put("Epochs", epochs);
            tag.put("Bodies", bodies);
            tag.put("Sealed", sealed);
            tag.put("Pending", pending);
            return tag;
        }
    }
}
