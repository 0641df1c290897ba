// Stand-in for Minecraft's ServerBossEvent, written for Jeremi's Tensura's calls; not the real library.
package net.minecraft.server.level;

import net.minecraft.network.chat.Component;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.BossEvent;

import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

/** A boss bar shown to a set of players; a player who is added sees its name printed as {@code [boss bar] name}. */
public class ServerBossEvent extends BossEvent {
    private final Set<ServerPlayer> players = new LinkedHashSet<>();
    private boolean visible = true;

    public ServerBossEvent(Component name, BossBarColor color, BossBarOverlay overlay) {
        super(Mth.createInsecureUUID(RandomSource.create()), name, color, overlay);
    }

    public void addPlayer(ServerPlayer player) {
        if (this.players.add(player) && this.visible) System.out.println(player.outputPrefix() + "[boss bar] " + this.name.getString());
    }

    public void removePlayer(ServerPlayer player) {
        this.players.remove(player);
    }

    public void removeAllPlayers() {
        this.players.clear();
    }

    /** The players who see the bar: a read-only view of the set that addPlayer and removePlayer change, as Minecraft's. */
    public Collection<ServerPlayer> getPlayers() {
        return Collections.unmodifiableSet(this.players);
    }

    public boolean isVisible() {
        return this.visible;
    }

    /**
     * Players already added see no change here; Minecraft's shows or hides the bar for them.
     */
    public void setVisible(boolean visible) {
        this.visible = visible;
    }
}
