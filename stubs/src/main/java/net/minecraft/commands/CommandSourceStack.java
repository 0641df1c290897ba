// Stand-in for Minecraft's CommandSourceStack, written for Jeremi's Tensura's calls; not the real library.
package net.minecraft.commands;

import com.mojang.brigadier.exceptions.CommandSyntaxException;
import java.util.function.Supplier;
import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

/** Who runs a command, where, and with what permission level; replies go to the player or, without one, to the console. */
public class CommandSourceStack implements SharedSuggestionProvider {
    private final Entity entity;
    private final Vec3 position;
    private final ServerLevel level;
    private final int permissionLevel;
    private final String textName;
    private final Component displayName;
    private final MinecraftServer server;
    private final boolean silent;

    public CommandSourceStack(Entity entity, Vec3 position, ServerLevel level, int permissionLevel, String textName,
                              Component displayName, MinecraftServer server) {
        this(entity, position, level, permissionLevel, textName, displayName, server, false);
    }

    private CommandSourceStack(Entity entity, Vec3 position, ServerLevel level, int permissionLevel, String textName,
                               Component displayName, MinecraftServer server, boolean silent) {
        this.entity = entity;
        this.position = position;
        this.level = level;
        this.permissionLevel = permissionLevel;
        this.textName = textName;
        this.displayName = displayName;
        this.server = server;
        this.silent = silent;
    }

    public CommandSourceStack withPermission(int level) {
        return new CommandSourceStack(entity, position, this.level, level, textName, displayName, server, silent);
    }

    public CommandSourceStack withSuppressedOutput() {
        return new CommandSourceStack(entity, position, level, permissionLevel, textName, displayName, server, true);
    }

    public boolean hasPermission(int level) {
        return permissionLevel >= level;
    }

    public Entity getEntity() {
        return entity;
    }

    public ServerPlayer getPlayer() {
        return entity instanceof ServerPlayer player ? player : null;
    }

    public ServerPlayer getPlayerOrException() throws CommandSyntaxException {
        if (entity instanceof ServerPlayer player) return player;
        throw new CommandSyntaxException("A player is required to run this command here");
    }

    public Vec3 getPosition() {
        return position;
    }

    public ServerLevel getLevel() {
        return level;
    }

    public MinecraftServer getServer() {
        return server;
    }

    public String getTextName() {
        return textName;
    }

    public Component getDisplayName() {
        return displayName;
    }

    public void sendSystemMessage(Component message) {
        if (silent) return;
        if (entity instanceof ServerPlayer player) player.sendSystemMessage(message);
        else if (entity == null) System.out.println(message.getString());
    }

    /**
     * allowLogging is ignored here; in Minecraft a true value also sends the message to other
     * operators and the server log, subject to the matching game rules.
     */
    public void sendSuccess(Supplier<Component> message, boolean allowLogging) {
        sendSystemMessage(message.get());
    }

    public void sendFailure(Component message) {
        sendSystemMessage(Component.empty().append(message).withStyle(ChatFormatting.RED));
    }
}
