// Stand-in for Minecraft's ServerPlayer, written for Jeremi's Tensura's calls; not the real library.
package net.minecraft.server.level;

import com.mojang.authlib.GameProfile;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.stats.ServerStatsCounter;
import net.minecraft.stats.Stats;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.level.GameRules;
import net.minecraft.world.level.GameType;

import java.nio.charset.StandardCharsets;
import java.util.OptionalInt;
import java.util.Set;
import java.util.UUID;
import java.util.function.BiConsumer;

/**
 * The server's player. What the player would see is printed to standard output: system messages as plain lines,
 * action-bar messages as {@code [action bar] text}, titles through {@link #connection}.
 */
public class ServerPlayer extends Player {
    /** Called after a menu opens with the player and the menu's title, so that the console can show it; null when nobody listens. */
    public static BiConsumer<ServerPlayer, Component> menuListener;
    /** The console's own player, whose output is printed without a {@code [name] } prefix. */
    private static final String CONSOLE_PLAYER = "Player";
    public final MinecraftServer server;
    public final ServerPlayerGameMode gameMode = new ServerPlayerGameMode(this);
    public ServerGamePacketListenerImpl connection = new ServerGamePacketListenerImpl(this);
    private final ServerStatsCounter stats = new ServerStatsCounter();
    private int containerCounter;
    private Entity camera = this;

    public ServerPlayer(MinecraftServer server, ServerLevel level, String name) {
        super(level, new GameProfile(UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8)), name));
        this.server = server;
    }

    @Override
    public MinecraftServer getServer() {
        return this.server;
    }

    public ServerLevel serverLevel() {
        return (ServerLevel) this.level();
    }

    @Override
    public void sendSystemMessage(Component message) {
        this.sendSystemMessage(message, false);
    }

    public void sendSystemMessage(Component message, boolean overlay) {
        System.out.println(this.outputPrefix() + (overlay ? "[action bar] " : "") + message.getString().replace("\n", "\n" + this.outputPrefix()));
    }

    /** {@code [name] } for players other than the console's own, so that their lines can be told apart. */
    public String outputPrefix() {
        String name = this.getGameProfile().getName();
        return name.equals(CONSOLE_PLAYER) ? "" : "[" + name + "] ";
    }

    @Override
    public void displayClientMessage(Component message, boolean actionBar) {
        this.sendSystemMessage(message, actionBar);
    }

    public boolean hasPermissions(int level) {
        return this.server.getProfilePermissions(this.getGameProfile()) >= level;
    }

    public CommandSourceStack createCommandSourceStack() {
        return new CommandSourceStack(this, this.position(), this.serverLevel(), this.server.getProfilePermissions(this.getGameProfile()),
                this.getName().getString(), this.getDisplayName(), this.server);
    }

    public void teleportTo(ServerLevel level, double x, double y, double z, float yRot, float xRot) {
        this.teleportTo(level, x, y, z, Set.of(), yRot, xRot);
    }

    public boolean setGameMode(GameType gameType) {
        return this.gameMode.changeGameModeForPlayer(gameType);
    }

    @Override
    public boolean isSpectator() {
        return this.gameMode.getGameModeForPlayer() == GameType.SPECTATOR;
    }

    @Override
    public boolean isCreative() {
        return this.gameMode.getGameModeForPlayer() == GameType.CREATIVE;
    }

    public Entity getCamera() {
        return this.camera;
    }

    public void setCamera(Entity camera) {
        this.camera = camera == null ? this : camera;
    }

    public ServerStatsCounter getStats() {
        return this.stats;
    }

    @Override
    public OptionalInt openMenu(MenuProvider provider) {
        if (provider == null) return OptionalInt.empty();
        if (this.containerMenu != this.inventoryMenu) this.closeContainer();
        this.containerCounter = this.containerCounter % 100 + 1;
        AbstractContainerMenu menu = provider.createMenu(this.containerCounter, this.getInventory(), this);
        if (menu == null) return OptionalInt.empty();
        this.containerMenu = menu;
        // Minecraft sends the menu to the client here. This stub only hands the title to
        // menuListener, if one is set.
        if (menuListener != null) menuListener.accept(this, provider.getDisplayName());
        return OptionalInt.of(this.containerCounter);
    }

    @Override
    public void closeContainer() {
        this.containerMenu.removed(this);
        super.closeContainer();
    }

    @Override
    public void tick() {
        super.tick();
        this.stats.increment(Stats.CUSTOM, Stats.PLAY_TIME, 1);
        if (this.isSleeping()) this.stats.setValue(Stats.CUSTOM, Stats.TIME_SINCE_REST, 0);
        else this.stats.increment(Stats.CUSTOM, Stats.TIME_SINCE_REST, 1);
        if (this.camera != this && (this.camera.isRemoved() || this.camera.level() != this.level())) this.camera = this;
    }

    @Override
    public void die(DamageSource source) {
        boolean wasDead = this.dead;
        super.die(source);
        // Broadcasts the death message whenever the player has just died, whereas Minecraft first
        // checks the showDeathMessages game rule.
        if (this.dead && !wasDead) this.server.getPlayerList().broadcastSystemMessage(source.getLocalizedDeathMessage(this), false);
    }

    /** Copies what survives a respawn (everything when keepEverything, else inventory and experience under keepInventory). */
    public void restoreFrom(ServerPlayer old, boolean keepEverything) {
        this.setGameMode(old.gameMode.getGameModeForPlayer());
        if (keepEverything || this.server.getGameRules().getBoolean(GameRules.RULE_KEEPINVENTORY)) {
            for (int i = 0; i < old.getInventory().getContainerSize(); i++) this.getInventory().setItem(i, old.getInventory().getItem(i));
            this.getInventory().selected = old.getInventory().selected;
            this.experienceLevel = old.experienceLevel;
            this.totalExperience = old.totalExperience;
            this.experienceProgress = old.experienceProgress;
        }
        if (keepEverything) {
            this.setHealth(old.getHealth());
            this.getFoodData().setFoodLevel(old.getFoodData().getFoodLevel());
            this.getFoodData().setSaturation(old.getFoodData().getSaturationLevel());
            old.getActiveEffects().forEach(effect -> this.forceAddEffect(new MobEffectInstance(effect), null));
        }
        CompoundTag persisted = old.getPersistentData().getCompound(PERSISTED_NBT_TAG);
        if (!persisted.isEmpty()) this.getPersistentData().put(PERSISTED_NBT_TAG, persisted.copy());
        this.stats.load(old.stats.save());
    }

    @Override
    public void addAdditionalSaveData(CompoundTag tag) {
        super.addAdditionalSaveData(tag);
        tag.putString("playerGameType", this.gameMode.getGameModeForPlayer().getName());
        tag.put("Stats", this.stats.save());
    }

    @Override
    public void readAdditionalSaveData(CompoundTag tag) {
        super.readAdditionalSaveData(tag);
        if (tag.contains("playerGameType")) {
            GameType saved = GameType.byName(tag.getString("playerGameType"), GameType.SURVIVAL);
            this.setGameMode(saved);
        }
        this.getAbilities().loadSaveData(tag);
        this.stats.load(tag.getCompound("Stats"));
    }
}
