// Stand-in for Minecraft's EntitySelector, written for Jeremi's Tensura's calls; not the real library.
package net.minecraft.commands.arguments.selector;

import com.mojang.brigadier.exceptions.CommandSyntaxException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.function.Predicate;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;

/**
 * A parsed target: a player name or UUID, or @s (the source), @p (the nearest player), @r (a random player),
 * @a (every player) or @e (every living entity), filtered by its options and resolved when the command runs.
 */
public class EntitySelector {
    private final char kind;
    private final String name;
    private final int maxResults;
    private final boolean includesEntities;
    private final Predicate<Entity> predicate;

    public EntitySelector(char kind, String name, int maxResults, boolean includesEntities, Predicate<Entity> predicate) {
        this.kind = kind;
        this.name = name;
        this.maxResults = maxResults;
        this.includesEntities = includesEntities;
        this.predicate = predicate;
    }

    public int getMaxResults() {
        return maxResults;
    }

    public boolean includesEntities() {
        return includesEntities;
    }

    public boolean isSelfSelector() {
        return kind == 's';
    }

    /**
     * There is no permission check here. In Minecraft, resolving an @-selector needs permission
     * level 2 and throws for a source without it.
     */
    public List<? extends Entity> findEntities(CommandSourceStack source) throws CommandSyntaxException {
        List<Entity> found = new ArrayList<>();
        List<ServerPlayer> players = source.getServer().getPlayerList().getPlayers();
        switch (kind) {
            case 's' -> {
                if (source.getEntity() != null) found.add(source.getEntity());
            }
            // Here @a keeps only living players. In Minecraft, @a also selects dead players.
            case 'p', 'r', 'a' -> players.stream().filter(Entity::isAlive).forEach(found::add);
            case 'e' -> {
                for (ServerLevel level : source.getServer().getAllLevels()) {
                    for (Entity entity : level.getAllEntities()) if (entity.isAlive()) found.add(entity);
                }
            }
            default -> {
                ServerPlayer player = source.getServer().getPlayerList().getPlayerByName(name);
                if (player != null) found.add(player);
                else if (includesEntities) {
                    for (ServerLevel level : source.getServer().getAllLevels()) {
                        for (Entity entity : level.getAllEntities()) if (entity.getUUID().toString().equalsIgnoreCase(name)) found.add(entity);
                    }
                }
            }
        }
        found.removeIf(predicate.negate());
        if (kind == 'p') found.sort(Comparator.comparingDouble(e -> e.distanceToSqr(source.getPosition())));
        if (kind == 'r') Collections.shuffle(found);
        return found.size() > maxResults ? found.subList(0, maxResults) : found;
    }

    public Entity findSingleEntity(CommandSourceStack source) throws CommandSyntaxException {
        List<? extends Entity> found = findEntities(source);
        if (found.isEmpty()) throw new CommandSyntaxException("No entity was found");
        if (found.size() > 1) throw new CommandSyntaxException("Only one entity is allowed, but the provided selector allows more than one");
        return found.getFirst();
    }

    public List<ServerPlayer> findPlayers(CommandSourceStack source) throws CommandSyntaxException {
        List<ServerPlayer> players = new ArrayList<>();
        for (Entity entity : findEntities(source)) if (entity instanceof ServerPlayer player) players.add(player);
        return players;
    }

    public ServerPlayer findSinglePlayer(CommandSourceStack source) throws CommandSyntaxException {
        List<ServerPlayer> found = findPlayers(source);
        if (found.size() != 1) throw new CommandSyntaxException("No player was found");
        return found.getFirst();
    }

    @Override
    public String toString() {
        return kind == 0 ? name : "@" + kind;
    }
}
