// Stand-in for Minecraft's ServerPlayerGameMode, written for Jeremi's Tensura's calls; not the real library.
package net.minecraft.server.level;

import net.minecraft.world.level.GameType;

/** A player's game mode; changing it sets the abilities that go with it. */
public class ServerPlayerGameMode {
    protected final ServerPlayer player;
    private GameType gameModeForPlayer = GameType.SURVIVAL;
    private GameType previousGameModeForPlayer;

    public ServerPlayerGameMode(ServerPlayer player) {
        this.player = player;
    }

    public GameType getGameModeForPlayer() {
        return this.gameModeForPlayer;
    }

    public GameType getPreviousGameModeForPlayer() {
        return this.previousGameModeForPlayer;
    }

    public boolean isSurvival() {
        return this.gameModeForPlayer.isSurvival();
    }

    public boolean isCreative() {
        return this.gameModeForPlayer.isCreative();
    }

    /**
     * Only sets the ability fields, unlike Minecraft, which also sends the new abilities and
     * player info to clients.
     */
    public boolean changeGameModeForPlayer(GameType gameType) {
        if (gameType == this.gameModeForPlayer) return false;
        this.previousGameModeForPlayer = this.gameModeForPlayer;
        this.gameModeForPlayer = gameType;
        boolean creative = gameType == GameType.CREATIVE;
        boolean spectator = gameType == GameType.SPECTATOR;
        var abilities = this.player.getAbilities();
        abilities.instabuild = creative;
        abilities.invulnerable = creative || spectator;
        abilities.mayfly = creative || spectator;
        abilities.flying = spectator || creative && abilities.flying;
        abilities.mayBuild = !spectator && gameType != GameType.ADVENTURE;
        return true;
    }
}
