// Stand-in for Tensura's ReincarnationMenu, written for Jeremi's Tensura's calls; not the real library.
package io.github.manasmods.tensura.menu;

public class ReincarnationMenu {
    public static final PlayerConfig PLAYER_CONFIG = new PlayerConfig();

    public static class PlayerConfig {
        public ResetScroll ResetScroll = new ResetScroll();
    }

    public static class ResetScroll {
        public boolean raceCounter = true;
    }
}
