/*
 * Carries a titled list of entries from the server to the client, and clicks back as button ids.
 * open copies the entries with null fields turned into empty strings, then writes kind, title,
 * subtitle, context and each entry to the buffer; the client constructor reads them in the same
 * order. clickMenuButton turns a button id into an entry and passes its action to dispatch. There,
 * the text before the first '|' chooses a handler, and if no prefix matches, the menu kind does.
 * The menu has no slots.
 */
package com.jz.jeremistensura.gui;

import java.util.ArrayList;
import java.util.List;

import com.jz.jeremistensura.avatar.AvatarManager;
import com.jz.jeremistensura.nebula.NebulaMenus;
import com.jz.jeremistensura.registry.ModMenus;
import com.jz.jeremistensura.returner.ReturnerManager;
import com.jz.jeremistensura.rule.RuleManager;
import com.jz.jeremistensura.scenario.ScenarioShop;
import com.jz.jeremistensura.skill.AdaptorSkill;
import com.jz.jeremistensura.skill.DawnOfCreationManager;
import com.jz.jeremistensura.skill.DeadlySentencingManager;
import com.jz.jeremistensura.skill.DivineBlessingMenus;
import com.jz.jeremistensura.skill.OneForAllManager;
import com.jz.jeremistensura.skill.TheOldestDreamSkill;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.SimpleMenuProvider;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.item.ItemStack;

/**
 * The server-driven list GUI: a slotless menu of labelled entries whose clicked action is routed on the server
 * to the menu class that owns it.
 */
public class TensuraListMenu extends AbstractContainerMenu {
    /**
     * Sent over the network as its ordinal, so the client and the server must use the same
     * constant order.
     */
    public enum Kind {
        SHOP, ADAPTOR, REGRESSOR, RULE, SCENARIO, ADMIN, STORY, RETURNER, BLESSING, NEBULA, HUB, ADMIN_HUB,
        SCENARIO_POPUP, AVATAR, ONE_FOR_ALL, COURT
    }

    /** One row; {@code icon} is an item id or "", and a blank or "noop" action is inert. */
    public record Entry(String label, String detail, String action, String icon) {
        public Entry(String label, String detail, String action) {
            this(label, detail, action, "");
        }
    }

    private final Kind kind;
    private final String title;
    private final String subtitle;
    private final String context;
    private final List<Entry> entries;

    public TensuraListMenu(int containerId, Inventory inventory, RegistryFriendlyByteBuf buf) {
        // Reads the fields in exactly the order open writes them: kind ordinal, title, subtitle,
        // context, then the entry count and entries.
        this(containerId, inventory, Kind.values()[buf.readVarInt()], buf.readUtf(), buf.readUtf(), buf.readUtf(),
                readEntries(buf));
    }

    public TensuraListMenu(int containerId, Inventory inventory, Kind kind, String title, String subtitle,
                           String context, List<Entry> entries) {
        super(ModMenus.TENSURA_LIST_MENU.get(), containerId);
        this.kind = kind;
        this.title = title == null ? "" : title;
        this.subtitle = subtitle == null ? "" : subtitle;
        this.context = context == null ? "" : context;
        // List.copyOf gives an unmodifiable list, so callers of entries() cannot change the rows.
        this.entries = List.copyOf(entries);
    }

    public static void open(ServerPlayer player, Kind kind, String title, String subtitle, List<Entry> entries) {
        open(player, kind, title, subtitle, "", entries);
    }

    public static void open(ServerPlayer player, Kind kind, String title, String subtitle, String context,
                            List<Entry> entries) {
        // Replaces null with "" in every field so each one can be written with writeUtf.
        List<Entry> rows = new ArrayList<>();
        for (Entry entry : entries) {
            rows.add(new Entry(text(entry.label()), text(entry.detail()), text(entry.action()), text(entry.icon())));
        }
        player.openMenu(new SimpleMenuProvider(
                (id, inventory, ignored) -> new TensuraListMenu(id, inventory, kind, title, subtitle, context, rows),
                Component.literal(text(title))), buf -> {
            buf.writeVarInt(kind.ordinal());
            buf.writeUtf(text(title));
            buf.writeUtf(text(subtitle));
            buf.writeUtf(text(context));
            buf.writeVarInt(rows.size());
            for (Entry entry : rows) {
                buf.writeUtf(entry.label());
                buf.writeUtf(entry.detail());
                buf.writeUtf(entry.action());
                buf.writeUtf(entry.icon());
            }
        });
    }

    public Kind kind() {
        return kind;
    }

    public String titleText() {
        return title;
    }

    public String subtitleText() {
        return subtitle;
    }

    public String context() {
        return context;
    }

    public List<Entry> entries() {
        return entries;
    }

    @Override
    public boolean clickMenuButton(Player player, int id) {
        if (!(player instanceof ServerPlayer serverPlayer)) {
            return false;
        }
        int index = id;
        boolean reverse = false;
        // In RULE menus, ids past the end of the list mean the same entry clicked in reverse. With
        // 5 entries, id 7 selects index 2 with reverse set.
        if (kind == Kind.RULE && index >= entries.size()) {
            index -= entries.size();
            reverse = true;
        }
        if (index < 0 || index >= entries.size()) {
            return false;
        }
        String action = entries.get(index).action();
        // Inert rows report false and are never dispatched.
        if (action.isBlank() || action.equals("noop")) {
            return false;
        }
        // The result of dispatch is ignored; any valid, non-inert entry reports true.
        dispatch(serverPlayer, action, reverse);
        return true;
    }

    private boolean dispatch(ServerPlayer player, String action, boolean reverse) {
        int bar = action.indexOf('|');
        // The prefix before the first '|' picks the owner, so "hub|root" gives "hub"; an action
        // with no '|' is matched whole. A listed prefix returns its handler's answer directly,
        // with no fallback by kind.
        switch (bar < 0 ? action : action.substring(0, bar)) {
            case "hub", "star", "cosmic" -> {
                return HubMenus.handlePlayer(player, action);
            }
            case "admin" -> {
                return HubMenus.handleAdmin(player, action);
            }
            case "story" -> {
                return StoryArchiveMenus.handle(player, action);
            }
            case "returner" -> {
                return ReturnerManager.handleGuiAction(player, action);
            }
            case "blessing" -> {
                return DivineBlessingMenus.handle(player, action);
            }
            case "stockpile" -> {
                return OneForAllManager.handleGuiAction(player, action);
            }
            case "regressor" -> {
                return RegressorTensuraMenus.handle(player, action);
            }
            case "oldest" -> {
                return TheOldestDreamSkill.handleGuiAction(player, action);
            }
            case "dawn" -> {
                return DawnOfCreationManager.handleGui(player, action);
            }
            default -> {
            }
        }
        // Prefixes not listed above go to the handler for this menu's kind. SCENARIO_POPUP tries
        // the popup handler before the general scenario handler.
        boolean handled = switch (kind) {
            case COURT -> DeadlySentencingManager.handleGui(player, action);
            case NEBULA -> NebulaMenus.handle(player, action);
            case SCENARIO -> ScenarioTensuraMenus.handle(player, action);
            case SCENARIO_POPUP -> ScenarioTensuraMenus.handlePopup(player, action)
                    || ScenarioTensuraMenus.handle(player, action);
            case SHOP -> ScenarioShop.handle(player, action);
            case REGRESSOR -> RegressorTensuraMenus.handle(player, action);
            case RULE -> RuleManager.handleGui(player, action, reverse);
            case ADAPTOR -> AdaptorSkill.handleGui(player, action);
            case AVATAR -> AvatarManager.handleGui(player, action);
            case ADMIN -> DawnOfCreationManager.handleGui(player, action);
            default -> false;
        };
        // Any action still unhandled gets one last try as a scenario popup action.
        return handled || ScenarioTensuraMenus.handlePopup(player, action);
    }

    @Override
    public ItemStack quickMoveStack(Player player, int index) {
        // The menu has no slots, so a shift-click never moves anything.
        return ItemStack.EMPTY;
    }

    @Override
    public boolean stillValid(Player player) {
        return true;
    }

    private static List<Entry> readEntries(RegistryFriendlyByteBuf buf) {
        // The entry count comes first, written by open right after the context string.
        int size = buf.readVarInt();
        List<Entry> entries = new ArrayList<>(size);
        for (int i = 0; i < size; i++) {
            entries.add(new Entry(buf.readUtf(), buf.readUtf(), buf.readUtf(), buf.readUtf()));
        }
        return entries;
    }

    private static String text(String value) {
        return value == null ? "" : value;
    }
}
