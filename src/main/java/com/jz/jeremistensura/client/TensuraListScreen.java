/*
 * Renders a list of entries supplied by TensuraListMenu and picks its panel size, sidebar tabs and
 * extra input forms from the menu's kind and context string. Clicks on list rows, sidebar tabs,
 * the anchored footer entry and court buttons all go to the server as container button clicks that
 * carry the entry's index, so the server decides what each entry does. Form variants collect text
 * in EditBoxes and send it through HubNetwork or a chat command instead. init, renderLabels,
 * mouseClicked and mouseScrolled share the layout helpers listTop, visibleRows, rowHeight and
 * visibleEntryIndices, so hit-testing always matches what was drawn, and the scroll field holds
 * the first visible position in the filtered list.
 */
package com.jz.jeremistensura.client;

import com.jz.jeremistensura.gui.TensuraListMenu;
import com.jz.jeremistensura.network.HubNetwork;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.network.chat.TextColor;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

public class TensuraListScreen extends AbstractContainerScreen<TensuraListMenu> {
    /**
     * Default panel size in pixels for most kinds. The constructor and
     * applyResponsiveScenarioLayout use 360 wide for scenario popups and 300 tall for scenario
     * editors instead.
     */
    private static final int WIDTH = 376;
    private static final int HEIGHT = 330;
    /**
     * Sidebar width shared by the shop and story sidebars and by their click handlers. contentX()
     * leaves 7 + 84 + 5 = 96 pixels for it.
     */
    private static final int SIDEBAR_W = 84;
    /**
     * Row pitch for most lists. rowHeight() drops it to 19 for compact hub menus, and every row is
     * drawn 19 tall whatever the pitch.
     */
    private static final int ROW_H = 22;
    /**
     * Upper bound on the number of list rows shown in a scenario popup, even when the panel has
     * room for more.
     */
    private static final int SCENARIO_ROWS = 10;

    /**
     * Position in the filtered index list of the first drawn row. It is clamped to the valid range
     * where it is used, and it is reset to 0 whenever the search text changes.
     */
    private int scroll;
    private EditBox searchBox;
    private EditBox nebulaName;
    private EditBox nebulaTag;
    private EditBox nebulaDescription;
    private EditBox nebulaEmblem;
    private EditBox nebulaPrimary;
    private EditBox nebulaSecondary;
    private Button nebulaPrimaryButton;
    private Button nebulaSecondaryButton;
    /**
     * Selects which colour field a spectrum click writes into: 0 writes the primary field and 1
     * writes the secondary field.
     */
    private int nebulaColorTarget;
    /**
     * Indices into the label arrays built in initNebulaCreationForm and into the matching
     * lowercase id arrays in submitNebulaCreation, so both sets of arrays must keep the same
     * order.
     */
    private int nebulaMode;
    private int nebulaAlignment;
    private int nebulaDimension;

    private Button nebulaModeButton;
    private Button nebulaAlignmentButton;
    private Button nebulaDimensionButton;
    private EditBox scenarioAmount;
    private EditBox scenarioSeconds;
    private EditBox scenarioReward;
    private EditBox scenarioPenalty;
    private EditBox scenarioLives;
    private EditBox commandArgument;
    private EditBox playerShopAmount;
    private EditBox playerShopItemId;
    private Button playerShopCurrencyButton;
    /**
     * Price currency for a player shop listing: 0 is coins, 1 is EP and 2 is an item. It cycles
     * when its button is pressed and decides the command's currency word.
     */
    private int playerShopCurrency;
    /**
     * Set by applyResponsiveScenarioLayout when the scenario panel had to shrink. It switches the
     * editor to short labels and proportional field widths.
     */
    private boolean compactScenarioLayout;

    public TensuraListScreen(TensuraListMenu menu, Inventory inventory, Component title) {
        super(menu, inventory, title);
        // The court width comes from COURT_W, which is declared further down. Court height grows
        // by one COURT_ROW_H per entry with a minimum of 20, so 5 entries give 120 pixels.
        this.imageWidth = menu.kind() == TensuraListMenu.Kind.COURT ? COURT_W
                : menu.kind() == TensuraListMenu.Kind.SCENARIO_POPUP ? 360 : WIDTH;
        this.imageHeight = menu.kind() == TensuraListMenu.Kind.COURT ? Math.max(20, menu.entries().size() * COURT_ROW_H)
                : menu.kind() == TensuraListMenu.Kind.SCENARIO_POPUP ? HEIGHT
                : menu.context().startsWith("scenario_editor|") ? 300
                : HEIGHT;
        // Pushes the inventory label far below the panel so the inherited label drawing never
        // shows inside it.
        this.inventoryLabelY = 10000;
    }

    @Override
    protected void init() {
        // Must run before super.init(), because the base class centres the panel by computing
        // leftPos and topPos from imageWidth and imageHeight. init runs again on every resize, so
        // the compact decision is re-evaluated each time.
        applyResponsiveScenarioLayout();
        super.init();
        // Court and nebula-creation screens return early, so they never get a search box or any
        // other form.
        if (isCourt()) {
            initCourtButtons();
            return;
        }
        if (isNebulaCreate()) {
            initNebulaCreationForm();
            return;
        }
        // The player-sell form does not return, so the generic list below its fields is still set
        // up and drawn.
        if (isPlayerShopSell()) {
            initPlayerShopSellForm();
        }
        if (isScenarioEditor()) initScenarioNumberForm();
        if (isCommandArgumentForm()) initCommandArgumentForm();
        if (showSearch()) {
            // The search box sits at the top of the content column, which starts 96 pixels in on
            // shop and story screens and 10 pixels in elsewhere.
            searchBox = new EditBox(font, leftPos + contentX() + 6, topPos + 42,
                    contentWidth() - 12, 16, Component.literal("Search"));
            searchBox.setHint(Component.literal("Search name, namespace or exact ID...")
                    .withStyle(ChatFormatting.DARK_GRAY));
            searchBox.setMaxLength(96);
            // Resetting to the first row on every edit means a narrower result set starts at its
            // first match instead of at an old offset.
            searchBox.setResponder(value -> scroll = 0);
            addRenderableWidget(searchBox);
            // Keyboard input goes straight to the search box when the screen opens.
            setInitialFocus(searchBox);
        }
    }

    private boolean isShop() { return menu.kind() == TensuraListMenu.Kind.SHOP; }
    private boolean isStory() { return menu.kind() == TensuraListMenu.Kind.STORY; }
    private boolean isCourt() { return menu.kind() == TensuraListMenu.Kind.COURT; }
    private boolean isScenarioPopup() { return menu.kind() == TensuraListMenu.Kind.SCENARIO_POPUP; }
    /**
     * Both scenario kinds share the responsive sizing in applyResponsiveScenarioLayout.
     */
    private boolean isScenarioScreen() { return menu.kind() == TensuraListMenu.Kind.SCENARIO || isScenarioPopup(); }
    private boolean isNebulaCreate() { return menu.kind() == TensuraListMenu.Kind.NEBULA && "create".equals(menu.context()); }
    /**
     * Editor contexts carry the data after "scenario_editor|". initScenarioNumberForm reads that
     * data and submitScenarioNumbers reads it again.
     */
    private boolean isScenarioEditor() {
        return menu.kind() == TensuraListMenu.Kind.SCENARIO && menu.context().startsWith("scenario_editor|");
    }

    private boolean isPlayerShopSell() {
        return isShop() && "player_sell".equals(menu.context());
    }
    /**
     * Single-field text prompts. The context prefix chooses the placeholder and label text in
     * initCommandArgumentForm and renderLabels.
     */
    private boolean isCommandArgumentForm() {
        return (menu.kind() == TensuraListMenu.Kind.HUB
                || menu.kind() == TensuraListMenu.Kind.ADMIN_HUB)
                && (menu.context().startsWith("command_arg|")
                || menu.context().startsWith("star_text|")
                || menu.context().startsWith("star_donation|")
                || menu.context().equals("cosmic_modifier"));
    }
    /**
     * Search appears only in the long browsable lists listed here, and visibleEntryIndices applies
     * it as a case-insensitive substring filter.
     */
    private boolean showSearch() {
        return isStory()
                || (isShop() && "mp".equals(menu.context()))
                || ((menu.kind() == TensuraListMenu.Kind.HUB
                || menu.kind() == TensuraListMenu.Kind.ADMIN_HUB)
                && menu.context().startsWith("command_browser|"))
                || menu.kind() == TensuraListMenu.Kind.AVATAR
                || (menu.kind() == TensuraListMenu.Kind.ONE_FOR_ALL
                && "ofa_stockpile".equals(menu.context()))
                || (menu.kind() == TensuraListMenu.Kind.ADMIN
                && ("creator".equals(menu.context()) || "races".equals(menu.context())));
    }
    /**
     * Shop and story screens move the content column right to make room for the sidebar, and every
     * other kind keeps a 10 pixel margin.
     */
    private int contentX() { return isShop() || isStory() ? 96 : 10; }
    /**
     * Also keeps a 10 pixel right margin, so a 376-wide shop panel gets 376 - 96 - 10 = 270 pixels
     * of content.
     */
    private int contentWidth() { return imageWidth - contentX() - 10; }
    /**
     * Panel-relative y of the first list row. Each form above the list pushes it down to clear
     * that form's fields and button.
     */
    private int listTop() {
        if (isScenarioPopup()) return 66;
        if (isScenarioEditor()) return 105;
        if (isCommandArgumentForm()) return 96;
        if (isPlayerShopSell()) return 158;
        if (showSearch()) return 64;
        return menu.kind() == TensuraListMenu.Kind.HUB || menu.kind() == TensuraListMenu.Kind.ADMIN_HUB ? 40 : 48;
    }

    private int visibleRows() {
        if (isScenarioPopup()) {
            // When a back or return entry is anchored, the list stops 36 pixels above the bottom,
            // leaving room for the footer row drawn at imageHeight - 29.
            int bottom = anchoredNavigationIndex() >= 0 ? imageHeight - 36 : imageHeight - 18;
            // For a 330-tall popup with a footer, (294 - 66) / 22 gives 10 rows, and that result
            // is then capped at SCENARIO_ROWS.
            return Math.max(1, Math.min(SCENARIO_ROWS, (bottom - listTop()) / rowHeight()));
        }
        int bottom = anchoredNavigationIndex() >= 0 ? imageHeight - 36 : imageHeight - 11;
        // At least one row is always reported, even when the panel is too short. For a root hub
        // with no footer, (319 - 40) / 19 gives 14 rows.
        return Math.max(1, (bottom - listTop()) / rowHeight());
    }

    private void applyResponsiveScenarioLayout() {
        if (!isScenarioScreen()) return;
        int normalWidth = isScenarioPopup() ? 360 : WIDTH;
        int normalHeight = isScenarioPopup() ? HEIGHT : isScenarioEditor() ? 300 : HEIGHT;
        // The normal size is restored on every call, so a compact size from an earlier, smaller
        // window does not stick after a resize.
        imageWidth = normalWidth;
        imageHeight = normalHeight;
        compactScenarioLayout = false;
        if (minecraft == null) return;
        int configuredScale = minecraft.options.guiScale().get();
        // A configured scale of 0 means the automatic GUI scale. Fixed scales 1 and 2 always keep
        // the full-size panel.
        if (configuredScale != 0 && configuredScale < 3) return;
        // Shrinking happens only when the normal panel would not fit inside the window with a 6
        // pixel margin on each side.
        if (normalWidth <= width - 12 && normalHeight <= height - 12) return;

        // Each side is clamped between a floor and the normal size. A 300 by 200 scaled window
        // gives min(376, max(220, 288)) = 288 wide and min(300, max(180, 188)) = 188 tall.
        imageWidth = Math.min(normalWidth, Math.max(220, width - 12));
        imageHeight = Math.min(normalHeight, Math.max(180, height - 12));
        // The flag is set only if a dimension actually changed, so the labels and field layout
        // switch only when needed.
        compactScenarioLayout = imageWidth != normalWidth || imageHeight != normalHeight;
    }

    private int rowHeight() {
        boolean compactHub = (menu.kind() == TensuraListMenu.Kind.HUB
                && ("root".equals(menu.context()) || "player_race".equals(menu.context())))
                || (menu.kind() == TensuraListMenu.Kind.ADMIN_HUB
                && "root".equals(menu.context()));
        // A 19 pixel pitch packs more rows into the root hubs and the player race menu. Rows are
        // drawn 19 tall, so these rows have no gap between them.
        return compactHub ? 19 : ROW_H;
    }

    @Override
    protected void renderBg(GuiGraphics g, float t, int mx, int my) {
        // Court screens draw no panel and only show their buttons.
        if (isCourt()) return;
        if (isScenarioPopup()) {
            g.fill(leftPos, topPos, leftPos + imageWidth, topPos + imageHeight, 0xF222B7E8);
            g.fill(leftPos + 5, topPos + 5, leftPos + imageWidth - 5, topPos + imageHeight - 5, 0xF13EC4ED);
            g.fill(leftPos + 10, topPos + 10, leftPos + imageWidth - 10, topPos + imageHeight - 10, 0xEE2BAFE0);
            // Four inset lines at the top and the bottom, each one step further in, give the popup
            // frame a bevelled edge.
            for (int i = 0; i < 4; i++) {
                g.hLine(leftPos + 8 + i, leftPos + imageWidth - 9 - i, topPos + 8 + i, 0xFFE9FCFF);
                g.hLine(leftPos + 8 + i, leftPos + imageWidth - 9 - i, topPos + imageHeight - 9 - i, 0xFFB9F4FF);
            }
            // A divider under the title and subtitle area, followed by the tinted well that holds
            // the popup's list.
            g.fill(leftPos + 18, topPos + 50, leftPos + imageWidth - 18, topPos + 53, 0xDFFFFFFF);
            g.fill(leftPos + 15, topPos + 58, leftPos + imageWidth - 15, topPos + imageHeight - 18, 0x40106587);
            return;
        }
        g.fill(leftPos, topPos, leftPos + imageWidth, topPos + imageHeight, 0xF20A101A);
        g.fill(leftPos + 2, topPos + 2, leftPos + imageWidth - 2, topPos + imageHeight - 2, 0xF0162230);
        g.hLine(leftPos + 2, leftPos + imageWidth - 3, topPos + 2, 0xFF5CC8FF);
        g.hLine(leftPos + 2, leftPos + imageWidth - 3, topPos + imageHeight - 3, 0xFF253A4C);
        g.vLine(leftPos + 2, topPos + 2, topPos + imageHeight - 3, 0xFF31566F);
        g.vLine(leftPos + imageWidth - 3, topPos + 2, topPos + imageHeight - 3, 0xFF31566F);

        // A header strip behind the title, underlined with the kind's accent colour.
        g.fill(leftPos + 7, topPos + 7, leftPos + imageWidth - 7, topPos + 34, 0xE008111D);
        g.hLine(leftPos + 8, leftPos + imageWidth - 8, topPos + 34, accent());
        if (isShop()) drawShopSidebar(g, mx, my);
        if (isStory()) drawStorySidebar(g, mx, my);
        int cx = leftPos + contentX();
        // The content well starts below the header and spans only the content column, so the
        // sidebar stays visible beside it.
        g.fill(cx, topPos + 39, cx + contentWidth(), topPos + imageHeight - 9, 0xB5070D15);
        g.hLine(cx, cx + contentWidth(), topPos + 39, 0xFF29485C);
    }

    private void drawShopSidebar(GuiGraphics g, int mx, int my) {
        int x = leftPos + 7;
        int y = topPos + 40;
        g.fill(x, y, x + SIDEBAR_W, topPos + imageHeight - 9, 0xC4070C14);
        g.drawString(font, "SHOP", x + 8, y + 7, 0xFF70D7FF, false);
        String[][] tabs = {
                {"root", "Overview"},
                {"mp", "Coin Items"},
                {"ep", "Coin Training"},
                {"probability", "Probability"},
                {"player", "Player Shop"}
        };
        // Tabs start 24 pixels below the sidebar top on a 27 pixel pitch and are filled 22 tall.
        // clickShopTab uses the same numbers, so they must change together.
        int ty = y + 24;
        for (String[] tab : tabs) {
            // Any context beginning with "player", such as "player_sell", keeps the Player Shop
            // tab highlighted.
            boolean selected = tab[0].equals(menu.context())
                    || (tab[0].equals("player") && menu.context().startsWith("player"));
            boolean hover = mx >= x + 4 && mx <= x + SIDEBAR_W - 4 && my >= ty && my <= ty + 24;
            int bg = selected ? 0xD0184C68 : hover ? 0xB01C3040 : 0x90101822;
            g.fill(x + 4, ty, x + SIDEBAR_W - 4, ty + 22, bg);
            g.vLine(x + 4, ty, ty + 22, selected ? 0xFF6FE1FF : 0xFF304A5B);
            g.drawString(font, tab[1], x + 10, ty + 7, selected ? 0xFFFFFFFF : 0xFFB8C5CD, false);
            ty += 27;
        }
    }

    private void drawStorySidebar(GuiGraphics g, int mx, int my) {
        int x = leftPos + 7;
        int y = topPos + 40;
        g.fill(x, y, x + SIDEBAR_W, topPos + imageHeight - 9, 0xC4090714);
        g.drawString(font, "STORIES", x + 8, y + 5, 0xFFD9A7FF, false);
        String[][] tabs = {
                {"overview", "Overview"},
                {"historical", "Historical"},
                {"legendary", "Legendary"},
                {"quasi_mythical", "Quasi-Myth"},
                {"mythical", "Mythical"},
                {"giant", "Giant"},
                {"fragments", "Fragments"},
                {"titles", "Titles"},
                {"conflicts", "Conflicts"}
        };
        // Only the part before the first ";" names the tab, so extra context after it does not
        // affect which tab is highlighted.
        String selectedContext = menu.context().split(";", -1)[0];
        // The equipped sub-views highlight their parent tabs.
        if (selectedContext.equals("equipped")) selectedContext = "overview";
        if (selectedContext.equals("giant_equipped")) selectedContext = "giant";
        // Story tabs use a 17 pixel pitch and a 15 pixel fill, matching clickStoryTab.
        int ty = y + 18;
        for (String[] tab : tabs) {
            boolean selected = tab[0].equals(selectedContext);
            boolean hover = mx >= x + 4 && mx <= x + SIDEBAR_W - 4 && my >= ty && my <= ty + 16;
            g.fill(x + 4, ty, x + SIDEBAR_W - 4, ty + 15, selected ? 0xD04B2469 : hover ? 0xB0332744 : 0x90161122);
            g.vLine(x + 4, ty, ty + 15, selected ? 0xFFE1A2FF : 0xFF5B4168);
            g.drawString(font, tab[1], x + 9, ty + 4, selected ? 0xFFFFFFFF : 0xFFCAB9D4, false);
            ty += 17;
        }
    }

    @Override
    public void render(GuiGraphics g, int mx, int my, float t) {
        // Called before anything is drawn each frame.
        GuiCursorKeeper.restoreIfPending(minecraft, this);
        // Court screens skip renderBackground, so only their buttons are drawn over what is behind
        // them.
        if (!isCourt()) {
            renderBackground(g, mx, my, t);
        }
        super.render(g, mx, my, t);
        this.renderTooltip(g, mx, my);
    }

    @Override
    protected void renderLabels(GuiGraphics g, int mx, int my) {
        if (isCourt()) return;
        if (isScenarioPopup()) {
            // The title is trimmed to the panel width minus padding so long titles cannot overflow
            // the popup frame.
            g.drawCenteredString(font, Component.literal(fitPixels(menu.titleText(), imageWidth - 32))
                    .withStyle(ChatFormatting.BOLD), imageWidth / 2, 22, 0xFFFFFFFF);
            if (menu.subtitleText() != null && !menu.subtitleText().isBlank()) {
                g.drawCenteredString(font, fitPixels(menu.subtitleText(), imageWidth - 38),
                        imageWidth / 2, 48, 0xFFFFFFFF);
            }
        } else {
            g.drawString(font, Component.literal(fitPixels(menu.titleText(), imageWidth - 26))
                    .withStyle(ChatFormatting.BOLD), 13, 12, 0xFFEAF8FF, false);
        }
        // The label x positions match the field positions in initNebulaCreationForm. Returning
        // here means no entry list is drawn under the form.
        if (isNebulaCreate()) {
            g.drawString(font, "Name", 10, 39, 0xFFCDBBDF, false);
            g.drawString(font, "Tag", 132, 39, 0xFFCDBBDF, false);
            g.drawString(font, "Description", 201, 39, 0xFFCDBBDF, false);
            g.drawString(font, "Emblem item ID", 10, 75, 0xFFCDBBDF, false);
            g.drawString(font, "Primary #RRGGBB", 176, 75, 0xFFCDBBDF, false);
            g.drawString(font, "Secondary", 274, 75, 0xFFCDBBDF, false);
            drawNebulaColorSpectrum(g);
            return;
        }
        if (isScenarioEditor()) {
            // The layout array holds (x, width) pairs, so label i takes its x from fields[2i] and
            // is trimmed to its field's width fields[2i + 1].
            int[] fields = scenarioFieldLayout();
            String[] labels = compactScenarioLayout
                    ? new String[]{"Amount", "Seconds", "Reward", "Penalty", "Lives"}
                    : new String[]{"Objective amount", "Time (seconds, 0=none)", "Reward", "Penalty", "Lives"};
            for (int i = 0; i < labels.length; i++) {
                g.drawString(font, fitPixels(labels[i], fields[i * 2 + 1]), fields[i * 2],
                        40, 0xFFA8DDBD, false);
            }
        }
        if (isCommandArgumentForm()) {
            g.drawString(font, menu.context().startsWith("star_")
                    ? "Message"
                    : menu.context().equals("cosmic_modifier")
                    ? "Chosen modifier"
                    : "Argument value", 10, 40, 0xFFA8DDF0, false);
        }
        if (isPlayerShopSell()) {
            g.drawString(font, "Price currency", contentX() + 6, 43, 0xFFA8DDF0, false);
            // With item currency the amount field holds a count of the requested item rather than
            // a price.
            g.drawString(font, playerShopCurrency == 2 ? "Requested item count" : "Price amount",
                    contentX() + 136, 43, 0xFFA8DDF0, false);
            g.drawString(font, "Requested item ID (item prices only)", contentX() + 6, 79,
                    0xFFA8DDF0, false);
            // The preview appears only while item currency is selected and the typed id resolves
            // to a registered, non-air item.
            if (playerShopCurrency == 2 && playerShopItemId != null) {
                ItemStack preview = iconStack(playerShopItemId.getValue().trim());
                if (!preview.isEmpty()) {
                    g.renderItem(preview, contentX() + 6, 111);
                    g.drawString(font, preview.getHoverName(), contentX() + 28, 116,
                            0xFFEAF8FF, false);
                }
            }
        }
        List<Integer> indices = visibleEntryIndices();
        int anchored = anchoredNavigationIndex();
        // With nothing to list, a message is shown, but the anchored footer entry is still drawn
        // so the user can go back.
        if (indices.isEmpty()) {
            g.drawCenteredString(font, showSearch() ? "No matching items" : "Nothing available",
                    contentX() + contentWidth() / 2, listTop() + 54, 0xFF718493);
            if (anchored >= 0) drawEntry(g, menu.entries().get(anchored), anchored, imageHeight - 29, mx, my);
            return;
        }
        int rows = visibleRows();
        // Clamping here rather than in the scroll handler keeps rendering correct after the list
        // shrinks, for example after typing a search.
        int maxScroll = Math.max(0, indices.size() - rows);
        int start = Math.max(0, Math.min(scroll, maxScroll));
        int y = listTop();
        for (int row = 0; row < rows && start + row < indices.size(); row++) {
            // The list holds indices into menu.entries(), so the drawn entry and the index later
            // sent on click stay the original server indices.
            int originalIndex = indices.get(start + row);
            TensuraListMenu.Entry entry = menu.entries().get(originalIndex);
            int rowY = y + row * rowHeight();
            drawEntry(g, entry, originalIndex, rowY, mx, my);
        }
        // The footer row always sits at imageHeight - 29, and mouseClicked tests the same band
        // from -29 to -10.
        if (anchored >= 0) drawEntry(g, menu.entries().get(anchored), anchored, imageHeight - 29, mx, my);
        // Drawn after the rows so the detail panel covers the lower rows.
        drawHoveredEntryDetails(g, mx, my, indices, start);
        if (indices.size() > rows) {
            // The counter is 1-based. For example, 30 matches, 14 rows and a start of 5 read "6-19
            // / 30".
            String page = (start + 1) + "-" + Math.min(indices.size(), start + rows)
                    + " / " + indices.size();
            g.drawString(font, page, contentX() + contentWidth() - font.width(page) - 6,
                    anchored >= 0 ? imageHeight - 42 : imageHeight - 20, 0xFF6F8594, false);
            drawScrollBar(g, start, indices.size());
        }
        // Rule screens send a different index for right clicks, so this hint explains the two
        // buttons.
        if (menu.kind() == TensuraListMenu.Kind.RULE) {
            g.drawString(font, "Left click: next  |  Right click: previous", contentX() + 6, imageHeight - 20, 0xFF8296A3, false);
        }
    }

    private void drawEntry(GuiGraphics g, TensuraListMenu.Entry entry, int originalIndex,
                           int rowY, int mx, int my) {
        int x = contentX() + 5;
        int w = contentWidth() - 10;
        // The mouse position is converted to panel coordinates to compare with rowY, which is also
        // panel-relative.
        boolean hover = mx - leftPos >= x && mx - leftPos <= x + w
                && my - topPos >= rowY && my - topPos <= rowY + 19;
        // An entry counts as clickable only with a non-blank action other than "noop".
        // mouseClicked and initCourtButtons apply the same test.
        boolean actionable = entry.action() != null && !entry.action().isBlank()
                && !"noop".equals(entry.action());
        g.fill(x, rowY, x + w, rowY + 19,
                hover && actionable ? 0xE0264A60 : 0xB012202B);
        g.vLine(x, rowY, rowY + 19, hover ? 0xFF78E3FF : accent());

        int textX = x + 8;
        ItemStack icon = iconStack(entry.icon());
        // Text starts after the icon only when the icon id resolves, so unknown ids leave no empty
        // gap.
        if (!icon.isEmpty()) {
            g.renderItem(icon, x + 5, rowY + 2);
            textX = x + 26;
        }
        int labelColor = actionable ? hover ? 0xFFFFFFFF : primaryText() : 0xFF82909A;
        // The text width is computed from textX, so rows with icons allow less text.
        int maxTextWidth = x + w - textX - 6;
        g.drawString(font, fitPixels(entry.label(), maxTextWidth), textX, rowY + 2,
                labelColor, false);
        if (entry.detail() != null && !entry.detail().isBlank()) {
            // The detail line sits one pixel higher on compact 19 pixel rows.
            g.drawString(font, fitPixels(entry.detail(), maxTextWidth), textX,
                    rowY + (rowHeight() <= 19 ? 10 : 11), 0xFF8C9BA5, false);
        }
    }

    private String fitPixels(String value, int maxWidth) {
        // A null value becomes "", while blank text or a width of zero or less returns the value
        // unchanged.
        if (value == null || value.isBlank() || maxWidth <= 0) return value == null ? "" : value;
        if (font.width(value) <= maxWidth) return value;
        String ellipsis = "…";
        // Room for the ellipsis is subtracted first so the cut text plus "…" fits within maxWidth,
        // and at least one pixel is always requested.
        return font.plainSubstrByWidth(value, Math.max(1, maxWidth - font.width(ellipsis))) + ellipsis;
    }

    private void drawHoveredEntryDetails(GuiGraphics g, int mx, int my,
                                         List<Integer> indices, int start) {
        int localX = mx - leftPos;
        int localY = my - topPos;
        int x = contentX() + 5;
        int w = contentWidth() - 10;
        if (localX < x || localX > x + w) return;
        // Rebuilds the hovered row from the same listTop, rowHeight and scroll start that
        // rendering used.
        int row = (localY - listTop()) / rowHeight();
        // The explicit localY < listTop() test is needed because integer division rounds toward
        // zero, which would map a point just above the list to row 0.
        if (localY < listTop() || row < 0 || row >= visibleRows()
                || start + row >= indices.size()) return;
        int rowY = listTop() + row * rowHeight();
        // Pointers in the gap between 19 pixel rows on a 22 pixel pitch show no details.
        if (localY > rowY + 19) return;

        TensuraListMenu.Entry entry = menu.entries().get(indices.get(start + row));
        int available = w - 16;
        boolean labelTruncated = font.width(entry.label()) > available;
        boolean detailTruncated = entry.detail() != null && !entry.detail().isBlank()
                && font.width(entry.detail()) > available;
        // The panel appears only when the label or the detail would be cut off in its row.
        if (!labelTruncated && !detailTruncated) return;

        // The panel covers the bottom of the list from imageHeight - 82 to imageHeight - 27, just
        // above the footer row.
        int panelTop = imageHeight - 82;
        g.fill(contentX(), panelTop, contentX() + contentWidth(), imageHeight - 27, 0xEE09131D);
        g.hLine(contentX() + 1, contentX() + contentWidth() - 2, panelTop, accent());
        g.drawString(font, fitPixels(entry.label(), contentWidth() - 12), contentX() + 6,
                panelTop + 5, primaryText(), false);
        if (entry.detail() != null && !entry.detail().isBlank()) {
            List<FormattedCharSequence> lines = font.split(
                    Component.literal(entry.detail()), contentWidth() - 12);
            int y = panelTop + 17;
            // At most five wrapped detail lines are shown, 10 pixels apart, so the text stays
            // inside the panel.
            for (int i = 0; i < lines.size() && i < 5; i++) {
                g.drawString(font, lines.get(i), contentX() + 6, y, 0xFFB8C7D1, false);
                y += 10;
            }
        }
    }

    private void drawScrollBar(GuiGraphics g, int start, int size) {
        int x = contentX() + contentWidth() - 4;
        int top = listTop();
        int rows = visibleRows();
        // The track spans the visible rows minus the last row's spacing. With 14 rows of 19 pixels
        // it is 263 pixels tall.
        int height = rows * rowHeight() - 3;
        g.fill(x, top, x + 2, top + height, 0xFF172733);
        // The thumb size is proportional to the visible fraction, with a minimum of 12. For 14 of
        // 30 entries, 263 * 14 / 30 gives 122.
        int thumb = Math.max(12, height * rows / size);
        int maxScroll = Math.max(1, size - rows);
        // Continuing that example, with maxScroll 16 and start 5 the offset is (263 - 122) * 5 /
        // 16 = 44. It is drawn only when size exceeds rows, so maxScroll is at least 1.
        int offset = (height - thumb) * start / maxScroll;
        g.fill(x, top + offset, x + 2, top + offset + thumb, 0xFF5CC8FF);
    }

    /**
     * Returns original entry indices in order, filtered, so callers can map a visible row back to
     * the index the server expects.
     */
    private List<Integer> visibleEntryIndices() {
        List<Integer> out = new ArrayList<>();
        int anchored = anchoredNavigationIndex();
        String query = searchBox == null ? "" : searchBox.getValue().trim().toLowerCase(Locale.ROOT);
        for (int i = 0; i < menu.entries().size(); i++) {
            // The anchored back entry is drawn in the footer, so it is left out of the scrolling
            // list.
            if (i == anchored) continue;
            TensuraListMenu.Entry entry = menu.entries().get(i);
            boolean navigation = entry.action() != null && entry.action().startsWith("open|");
            // On shop sub-pages, tab-opening entries among the first five are hidden because the
            // sidebar tabs reach them through clickShopTab.
            if (isShop() && !"root".equals(menu.context()) && navigation && i < 5) continue;
            // Story tab entries are left out of the list for the same reason, because
            // clickStoryTab sends them from the sidebar.
            if (isStory() && entry.action() != null && entry.action().startsWith("story|open|")) continue;
            if (!query.isEmpty()) {
                // Search looks at the label, detail, action and icon id together, lowercased with
                // Locale.ROOT so matching does not depend on the system language.
                String haystack = (entry.label() + " " + entry.detail() + " "
                        + entry.action() + " " + entry.icon()).toLowerCase(Locale.ROOT);
                if (!haystack.contains(query)) continue;
            }
            out.add(i);
        }
        return out;
    }

    /** Index of a trailing back/return entry, drawn in a fixed footer below the list; -1 if there is none. */
    private int anchoredNavigationIndex() {
        // Only the last entry can be anchored, and it needs a back or return label or one of the
        // listed action forms.
        if (menu.entries().isEmpty()) return -1;
        int index = menu.entries().size() - 1;
        TensuraListMenu.Entry entry = menu.entries().get(index);
        String label = entry.label() == null ? "" : entry.label().toLowerCase(Locale.ROOT);
        String action = entry.action() == null ? "" : entry.action().toLowerCase(Locale.ROOT);
        boolean backLabel = label.equals("back") || label.equals("return");
        boolean backAction = action.equals("hub|root") || action.equals("admin|root")
                || action.equals("admin|player_hub") || action.equals("story|hub")
                || action.endsWith("|back") || action.contains("|return|");
        return backLabel || backAction ? index : -1;
    }

    @Override
    public boolean charTyped(char codePoint, int modifiers) {
        // A focused search box gets typed characters before other widgets do.
        if (searchBox != null && searchBox.isFocused() && searchBox.charTyped(codePoint, modifiers)) {
            return true;
        }
        return super.charTyped(codePoint, modifiers);
    }

    @Override
    public boolean keyPressed(int keyCode, int scanCode, int modifiers) {
        // This key code closes the screen even while a text field has focus.
        if (keyCode == 256) { onClose(); return true; }
        if (commandArgument != null && commandArgument.isFocused()) {
            // Either of these two key codes submits the argument, so pressing them does not need
            // the Submit button.
            if (keyCode == 257 || keyCode == 335) {
                submitCommandArgument();
                return true;
            }
            if (commandArgument.keyPressed(keyCode, scanCode, modifiers)) return true;
            // While the field has focus, the inventory key is consumed so typing its letter does
            // not close the screen.
            if (minecraft != null && minecraft.options.keyInventory.matches(keyCode, scanCode)) return true;
        }
        if (searchBox != null && searchBox.isFocused()) {
            if (searchBox.keyPressed(keyCode, scanCode, modifiers)) return true;
            if (minecraft != null && minecraft.options.keyInventory.matches(keyCode, scanCode)) return true;
        } else if (minecraft != null && minecraft.options.keyInventory.matches(keyCode, scanCode)) {
            return true;
        }
        return super.keyPressed(keyCode, scanCode, modifiers);
    }

    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double deltaX, double deltaY) {
        List<Integer> indices = visibleEntryIndices();
        // Scrolling is consumed only when the filtered list is longer than the visible rows.
        int max = Math.max(0, indices.size() - visibleRows());
        if (max > 0) {
            // Each wheel event moves exactly one row whatever its size, and scrolling up, which
            // gives a positive deltaY, lowers the start index.
            scroll = Math.max(0, Math.min(max, scroll - (int) Math.signum(deltaY)));
            return true;
        }
        return super.mouseScrolled(mouseX, mouseY, deltaX, deltaY);
    }

    @Override
    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        // Records the cursor position on every click.
        if (minecraft != null) GuiCursorKeeper.remember(minecraft, this, mouseX, mouseY);
        if (isCourt()) return super.mouseClicked(mouseX, mouseY, button);
        if (isNebulaCreate()) {
            // On the nebula form, left clicks on the colour spectrum are handled before the base
            // widgets, and all other clicks go to those widgets.
            if (button == 0 && clickNebulaColorSpectrum(mouseX, mouseY)) return true;
            return super.mouseClicked(mouseX, mouseY, button);
        }
        if (isShop() && clickShopTab(mouseX, mouseY)) return true;
        if (isStory() && clickStoryTab(mouseX, mouseY)) return true;
        if (searchBox != null && searchBox.mouseClicked(mouseX, mouseY, button)) return true;
        // Only left and right clicks can select entries.
        if (button != 0 && button != 1) return super.mouseClicked(mouseX, mouseY, button);
        int relX = (int) mouseX - leftPos;
        int relY = (int) mouseY - topPos;
        int x = contentX() + 5;
        // Clicks outside the content column, horizontally, fall through to the base screen.
        if (relX < x || relX > x + contentWidth() - 10) {
            return super.mouseClicked(mouseX, mouseY, button);
        }
        int anchored = anchoredNavigationIndex();
        // Checked before the list rows, so a footer click never also hits a list row drawn behind
        // it.
        if (anchored >= 0 && relY >= imageHeight - 29 && relY <= imageHeight - 10) {
            TensuraListMenu.Entry entry = menu.entries().get(anchored);
            if (entry.action() != null && !entry.action().isBlank() && !"noop".equals(entry.action())
                    && minecraft != null && minecraft.gameMode != null) {
                GuiCursorKeeper.remember(minecraft, this, mouseX, mouseY);
                minecraft.gameMode.handleInventoryButtonClick(menu.containerId, anchored);
            }
            // The click is consumed even when the footer entry is not actionable, so it does not
            // fall through.
            return true;
        }

        List<Integer> indices = visibleEntryIndices();
        int rows = visibleRows();
        // Uses the same clamp as renderLabels, so the clicked row matches the drawn row.
        int start = Math.max(0, Math.min(scroll, Math.max(0, indices.size() - rows)));
        for (int row = 0; row < rows && start + row < indices.size(); row++) {
            int rowY = listTop() + row * rowHeight();
            // Rows are 19 pixels tall within their pitch, so clicks in the gap between rows fall
            // through to the base screen.
            if (relY >= rowY && relY <= rowY + 19) {
                int originalIndex = indices.get(start + row);
                TensuraListMenu.Entry entry = menu.entries().get(originalIndex);
                // Non-actionable entries swallow the click without sending anything.
                if (entry.action() == null || entry.action().isBlank() || "noop".equals(entry.action())) {
                    return true;
                }
                if (minecraft != null && minecraft.gameMode != null) {
                    // On rule screens a right click sends the index plus the entry count so the
                    // server can tell the two buttons apart. With 6 entries, a right click on
                    // entry 2 sends 8.
                    int encoded = button == 1 && menu.kind() == TensuraListMenu.Kind.RULE
                            ? originalIndex + menu.entries().size() : originalIndex;
                    GuiCursorKeeper.remember(minecraft, this, mouseX, mouseY);
                    minecraft.gameMode.handleInventoryButtonClick(menu.containerId, encoded);
                    return true;
                }
            }
        }
        return super.mouseClicked(mouseX, mouseY, button);
    }

    /**
     * Court screens stack one 20 pixel button per entry on a 24 pixel pitch inside a panel of this
     * width.
     */
    private static final int COURT_W = 376;
    private static final int COURT_ROW_H = 24;

    private void initCourtButtons() {
        int buttonWidth = imageWidth - 12;
        // Buttons are centred with 6 pixels free on each side, starting at the panel top.
        int x = leftPos + (imageWidth - buttonWidth) / 2;
        for (int index = 0; index < menu.entries().size(); index++) {
            TensuraListMenu.Entry entry = menu.entries().get(index);
            // An effectively final copy of the loop index is needed so each button's lambda sends
            // its own entry index.
            int entryIndex = index;
            boolean actionable = entry.action() != null && !entry.action().isBlank()
                    && !"noop".equals(entry.action());
            Button courtButton = Button.builder(Component.literal(entry.label()), button -> {
                if (actionable && minecraft != null && minecraft.gameMode != null) {
                    minecraft.gameMode.handleInventoryButtonClick(menu.containerId, entryIndex);
                }
            }).bounds(x, topPos + index * COURT_ROW_H, buttonWidth, 20).build();
            // Non-actionable entries still appear, but as inactive buttons.
            courtButton.active = actionable;
            addRenderableWidget(courtButton);
        }
    }

    private boolean clickShopTab(double mouseX, double mouseY) {
        // The geometry repeats drawShopSidebar: sidebar x plus 4, first tab 24 pixels down, 27
        // pixel pitch and 22 pixel height.
        int x = leftPos + 7 + 4;
        int y = topPos + 40 + 24;
        if (mouseX < x || mouseX > x + SIDEBAR_W - 8) return false;
        String[] contexts = {"root", "mp", "ep", "probability", "player"};
        for (int i = 0; i < contexts.length; i++) {
            int tabY = y + i * 27;
            if (mouseY < tabY || mouseY > tabY + 22) continue;
            // Clicking the tab already shown is consumed without sending a request.
            if (contexts[i].equals(menu.context())) return true;
            String action = "open|" + contexts[i];
            // Sends the index of the entry whose action is "open|<tab>", so the server handles the
            // tab change like any other entry click.
            for (int entryIndex = 0; entryIndex < menu.entries().size(); entryIndex++) {
                if (action.equals(menu.entries().get(entryIndex).action())) {
                    if (minecraft != null && minecraft.gameMode != null) {
                        GuiCursorKeeper.remember(minecraft, this, mouseX, mouseY);
                        minecraft.gameMode.handleInventoryButtonClick(menu.containerId, entryIndex);
                        return true;
                    }
                }
            }
            // A click on a tab is consumed even when no matching entry exists.
            return true;
        }
        return false;
    }

    private boolean clickStoryTab(double mouseX, double mouseY) {
        int x = leftPos + 7 + 4;
        int y = topPos + 40 + 18;
        if (mouseX < x || mouseX > x + SIDEBAR_W - 8) return false;
        String[] contexts = {
                "overview", "historical", "legendary", "quasi_mythical",
                "mythical", "giant", "fragments", "titles", "conflicts"
        };
        for (int i = 0; i < contexts.length; i++) {
            // Tabs use the 17 pixel pitch and 15 pixel height from drawStorySidebar. Unlike the
            // shop tabs, the current story tab is sent again when clicked.
            int tabY = y + i * 17;
            if (mouseY < tabY || mouseY > tabY + 15) continue;
            String action = "story|open|" + contexts[i];
            for (int entryIndex = 0; entryIndex < menu.entries().size(); entryIndex++) {
                if (action.equals(menu.entries().get(entryIndex).action())) {
                    if (minecraft != null && minecraft.gameMode != null) {
                        GuiCursorKeeper.remember(minecraft, this, mouseX, mouseY);
                        minecraft.gameMode.handleInventoryButtonClick(menu.containerId, entryIndex);
                        return true;
                    }
                }
            }
            return true;
        }
        return false;
    }

    private ItemStack iconStack(String raw) {
        // A null id is parsed as "". Ids that fail to parse or are not registered give an empty
        // stack, which means no icon is drawn.
        ResourceLocation id = ResourceLocation.tryParse(raw == null ? "" : raw);
        if (id == null || !BuiltInRegistries.ITEM.containsKey(id)) return ItemStack.EMPTY;
        Item item = BuiltInRegistries.ITEM.get(id);
        // Air also counts as no icon, so rows with an air icon keep their text at the left edge.
        return item == null || item == Items.AIR ? ItemStack.EMPTY : new ItemStack(item);
    }

    private int accent() {
        // The switch expression lists each Kind with no default, so adding a Kind without a case
        // here fails to compile.
        return switch (menu.kind()) {
            case SHOP -> 0xFF4CC7F0;
            case ADAPTOR -> 0xFF5CE8E8;
            case REGRESSOR -> 0xFFD57BFF;
            case RULE -> 0xFFFFC85A;
            case SCENARIO -> 0xFF62E6A6;
            case ADMIN -> 0xFFFFD76A;
            case STORY -> 0xFFD99AFF;
            case RETURNER -> 0xFFB44CFF;
            case BLESSING -> 0xFFFFE27A;
            case NEBULA -> 0xFFB070FF;
            case HUB -> 0xFF4EDBFF;
            case ADMIN_HUB -> 0xFFFFA94D;
            case SCENARIO_POPUP -> 0xFFFFFFFF;
            case AVATAR -> 0xFFC26BFF;
            case ONE_FOR_ALL -> 0xFF46E0FF;
            case COURT -> 0xFFFFB52E;
        };
    }

    private int primaryText() {
        // Label colour for actionable rows that are not hovered, chosen per kind like accent().
        return switch (menu.kind()) {
            case SHOP -> 0xFFFFC862;
            case ADAPTOR -> 0xFF7EFFFF;
            case REGRESSOR -> 0xFFF0A2FF;
            case RULE -> 0xFFFFDC7A;
            case SCENARIO -> 0xFF8AFFC2;
            case ADMIN -> 0xFFFFF0B3;
            case STORY -> 0xFFF0D0FF;
            case RETURNER -> 0xFFE3B4FF;
            case BLESSING -> 0xFFFFF3B5;
            case NEBULA -> 0xFFE8D3FF;
            case HUB -> 0xFFA8EEFF;
            case ADMIN_HUB -> 0xFFFFD39A;
            case SCENARIO_POPUP -> 0xFFFFFFFF;
            case AVATAR -> 0xFFF0C7FF;
            case ONE_FOR_ALL -> 0xFFB7F5FF;
            case COURT -> 0xFFFFE4A3;
        };
    }

    private void initNebulaCreationForm() {
        // Field positions line up with the labels drawn in renderLabels, and each field's maximum
        // length limits what can be typed.
        nebulaName = field(leftPos + 10, topPos + 49, 116, 20, "Nebula name", 64, "");
        nebulaTag = field(leftPos + 132, topPos + 49, 62, 20, "2-8 tag", 8, "");
        nebulaDescription = field(leftPos + 201, topPos + 49, 165, 20, "Short description", 160, "");
        nebulaEmblem = field(leftPos + 10, topPos + 85, 160, 20, "minecraft:beacon", 96, "minecraft:beacon");
        nebulaPrimary = field(leftPos + 176, topPos + 85, 90, 20, "#6D4CFF", 7, "#6D4CFF");
        nebulaSecondary = field(leftPos + 274, topPos + 85, 92, 20, "#B388FF", 7, "#B388FF");
        nebulaPrimary.setResponder(value -> updateNebulaColorDisplay(nebulaPrimary, nebulaPrimaryButton));
        nebulaSecondary.setResponder(value -> updateNebulaColorDisplay(nebulaSecondary, nebulaSecondaryButton));
        updateNebulaColorDisplay(nebulaPrimary, null);
        updateNebulaColorDisplay(nebulaSecondary, null);

        // Display names in the same order as the lowercase ids sent by submitNebulaCreation.
        String[] modes = {"Closed", "Application", "Open", "Hidden"};
        String[] alignments = {"Constellations", "Demon Lords"};
        String[] dimensions = {"Nebula-Earth", "Nebula-Nether", "Nebula-End"};

        nebulaModeButton = addRenderableWidget(Button.builder(
                Component.literal("Recruitment: " + modes[nebulaMode]), button -> {
                    // Each press moves to the next option and wraps, so with 4 modes the index
                    // goes 3 to 0.
                    nebulaMode = (nebulaMode + 1) % modes.length;
                    button.setMessage(Component.literal("Recruitment: " + modes[nebulaMode]));
                }).bounds(leftPos + 10, topPos + 112, 116, 20).build());
        nebulaAlignmentButton = addRenderableWidget(Button.builder(
                Component.literal("Side: " + alignments[nebulaAlignment]), button -> {
                    nebulaAlignment = (nebulaAlignment + 1) % alignments.length;
                    button.setMessage(Component.literal("Side: " + alignments[nebulaAlignment]));
                }).bounds(leftPos + 132, topPos + 112, 110, 20).build());
        nebulaDimensionButton = addRenderableWidget(Button.builder(
                Component.literal(dimensions[nebulaDimension]), button -> {
                    nebulaDimension = (nebulaDimension + 1) % dimensions.length;
                    button.setMessage(Component.literal(dimensions[nebulaDimension]));
                }).bounds(leftPos + 248, topPos + 112, 118, 20).build());
        nebulaPrimaryButton = addRenderableWidget(Button.builder(
                coloredNebulaButton("Edit Primary", nebulaPrimary), button -> {
                    // Chooses which field the next spectrum click fills and marks the chosen
                    // button with "▶".
                    nebulaColorTarget = 0;
                    refreshNebulaColorButtons();
                }).bounds(leftPos + 10, topPos + 138, 174, 20).build());
        nebulaSecondaryButton = addRenderableWidget(Button.builder(
                coloredNebulaButton("Edit Secondary", nebulaSecondary), button -> {
                    nebulaColorTarget = 1;
                    refreshNebulaColorButtons();
                }).bounds(leftPos + 192, topPos + 138, 174, 20).build());
        refreshNebulaColorButtons();
        addRenderableWidget(Button.builder(Component.literal("Create Nebula"),
                button -> submitNebulaCreation()).bounds(leftPos + 111, topPos + 230, 154, 22).build());
        addRenderableWidget(Button.builder(Component.literal("Back"), button -> {
            // The back button asks for the nebula hub only while connected.
            if (minecraft != null && minecraft.getConnection() != null) HubNetwork.requestNebulaHub();
        }).bounds(leftPos + 145, topPos + imageHeight - 29, 86, 20).build());
        setInitialFocus(nebulaName);
    }

    private void drawNebulaColorSpectrum(GuiGraphics g) {
        // Drawn in panel coordinates from renderLabels. clickNebulaColorSpectrum adds leftPos and
        // topPos to the same rectangle.
        int x = 10, y = 174;
        int width = 356, height = 48;
        g.drawString(font, nebulaColorTarget == 0 ? "Click a color for Primary"
                : "Click a color for Secondary", 10, 162, 0xFFE8D3FF, false);
        for (int cellX = 0; cellX < width; cellX += 4) {
            // Hue runs from 0 at the left edge to 1 at the right edge.
            float hue = Math.min(1f, (float) cellX / Math.max(1, width - 1));
            for (int cellY = 0; cellY < height; cellY += 3) {
                float vertical = Math.min(1f, (float) cellY / Math.max(1, height - 1));
                // In the top half, saturation rises from 0 to 1 at full value, and in the bottom
                // half value falls from 1 to 0. Each 4 by 3 cell samples this at its corner.
                float saturation = vertical <= .5f ? vertical * 2f : 1f;
                float value = vertical <= .5f ? 1f : (1f - vertical) * 2f;
                int color = 0xFF000000 | Mth.hsvToRgb(hue, saturation, value);
                // Cells at the right and bottom edges are clipped so the spectrum ends exactly at
                // its border.
                g.fill(x + cellX, y + cellY, Math.min(x + width, x + cellX + 4),
                        Math.min(y + height, y + cellY + 3), color);
            }
        }
        g.hLine(x - 1, x + width, y - 1, 0xFFFFFFFF);
        g.hLine(x - 1, x + width, y + height, 0xFFFFFFFF);
        g.vLine(x - 1, y - 1, y + height, 0xFFFFFFFF);
        g.vLine(x + width, y - 1, y + height, 0xFFFFFFFF);
    }

    private boolean clickNebulaColorSpectrum(double mouseX, double mouseY) {
        int x = leftPos + 10, y = topPos + 174;
        int width = 356, height = 48;
        if (mouseX < x || mouseX >= x + width || mouseY < y || mouseY >= y + height) return false;
        // Uses the same formulas as the drawing. A click 178 pixels in and 12 pixels down gives
        // hue 178 / 355 ≈ 0.50, saturation 0.51 and value 1.
        float hue = (float) ((mouseX - x) / Math.max(1, width - 1));
        float vertical = (float) ((mouseY - y) / Math.max(1, height - 1));
        float saturation = vertical <= .5f ? vertical * 2f : 1f;
        float value = vertical <= .5f ? 1f : (1f - vertical) * 2f;
        // Alpha is masked off so the value fits the six-digit "#RRGGBB" format written below.
        int rgb = Mth.hsvToRgb(hue, saturation, value) & 0x00FFFFFF;
        EditBox target = nebulaColorTarget == 0 ? nebulaPrimary : nebulaSecondary;
        if (target != null) target.setValue(String.format(Locale.ROOT, "#%06X", rgb));
        refreshNebulaColorButtons();
        return true;
    }

    private void updateNebulaColorDisplay(EditBox field, Button button) {
        Integer rgb = parseNebulaHex(field == null ? "" : field.getValue());
        // Text that does not parse is shown in the error colour, and valid text is drawn in its
        // own colour.
        if (field != null) field.setTextColor(rgb == null ? 0xFFFF7777 : 0xFF000000 | rgb);
        if (button != null) refreshNebulaColorButtons();
    }

    private void refreshNebulaColorButtons() {
        if (nebulaPrimaryButton != null) nebulaPrimaryButton.setMessage(coloredNebulaButton(
                nebulaColorTarget == 0 ? "▶ Primary" : "Edit Primary", nebulaPrimary));
        if (nebulaSecondaryButton != null) nebulaSecondaryButton.setMessage(coloredNebulaButton(
                nebulaColorTarget == 1 ? "▶ Secondary" : "Edit Secondary", nebulaSecondary));
    }

    private Component coloredNebulaButton(String label, EditBox field) {
        Integer rgb = parseNebulaHex(field == null ? "" : field.getValue());
        // The button shows the field's text upper-cased, even when that text is invalid.
        String code = field == null ? "" : field.getValue().toUpperCase(Locale.ROOT);
        MutableComponent text = Component.literal(label + "  " + code);
        // Invalid codes make the button red, so the user can see the error on the button as well
        // as in the field.
        return rgb == null ? text.withStyle(ChatFormatting.RED)
                : text.copy().withStyle(style -> style.withColor(TextColor.fromRgb(rgb)));
    }

    private Integer parseNebulaHex(String raw) {
        // The pattern requires exactly "#" followed by six hex digits, so values such as "6D4CFF"
        // or "#FFF" give null.
        if (raw == null || !raw.matches("#[0-9A-Fa-f]{6}")) return null;
        try { return Integer.parseInt(raw.substring(1), 16) & 0x00FFFFFF; }
        catch (NumberFormatException ignored) { return null; }
    }
    private void initCommandArgumentForm() {
        // The field allows up to 2048 characters, and its placeholder depends on the same context
        // prefixes that renderLabels checks.
        commandArgument = field(leftPos + 10, topPos + 51, 270, 20, menu.context().startsWith("star_")
                ? "Enter message..." : menu.context().equals("cosmic_modifier")
                ? "Enter your modifier..." : "Enter value...", 2048, "");
        addRenderableWidget(Button.builder(Component.literal("Submit"), button -> submitCommandArgument())
                .bounds(leftPos + 286, topPos + 51, 80, 20).build());
        setInitialFocus(commandArgument);
    }

    private void initPlayerShopSellForm() {
        int x = leftPos + contentX() + 6;
        playerShopCurrencyButton = addRenderableWidget(Button.builder(Component.literal("Currency: Coins"), button -> {
            // The currency cycles through coins, EP and item, wrapping back to coins.
            playerShopCurrency = (playerShopCurrency + 1) % 3;
            String name = playerShopCurrency == 1 ? "EP" : playerShopCurrency == 2 ? "Item" : "Coins";
            button.setMessage(Component.literal("Currency: " + name));
            // Updates the item field's visibility to match the newly chosen currency.
            updatePlayerShopForm();
        }).bounds(x, topPos + 52, 124, 20).build());
        // The amount defaults to "1".
        playerShopAmount = field(x + 130, topPos + 52, contentWidth() - 142, 20, "Amount", 20, "1");
        // The item id field only matters for item currency, and updatePlayerShopForm hides it
        // otherwise.
        playerShopItemId = field(x, topPos + 88, contentWidth() - 12, 20, "minecraft:dirt", 128, "minecraft:dirt");
        addRenderableWidget(Button.builder(Component.literal("Create Listing"), button -> submitPlayerShopListing())
                .bounds(x + 88, topPos + 126, Math.max(120, contentWidth() - 188), 22).build());
        updatePlayerShopForm();
        setInitialFocus(playerShopAmount);
    }

    private void updatePlayerShopForm() {
        if (playerShopItemId == null) return;
        boolean item = playerShopCurrency == 2;
        // Hiding alone still leaves the box editable, so editing is turned off as well.
        playerShopItemId.setVisible(item);
        playerShopItemId.setEditable(item);
    }

    private void submitPlayerShopListing() {
        if (minecraft == null || minecraft.getConnection() == null || playerShopAmount == null) return;
        String amount = playerShopAmount.getValue().trim();
        String currency = playerShopCurrency == 1 ? "ep" : playerShopCurrency == 2 ? "item" : "coins";
        // For example, item currency with "minecraft:dirt" and amount 4 sends "jeremistensura shop
        // player sell item minecraft:dirt 4", while coins with 100 sends "... sell coins 100".
        String command = "jeremistensura shop player sell " + currency + " ";
        if (playerShopCurrency == 2) {
            String itemId = playerShopItemId == null ? "" : playerShopItemId.getValue().trim();
            command += itemId + " " + amount;
        } else {
            // The amount is sent as typed after trimming, with no check on the client.
            command += amount;
        }
        minecraft.getConnection().sendCommand(command);
    }

    private void submitCommandArgument() {
        // Nothing is sent while disconnected or when the field was never built.
        if (commandArgument == null || minecraft == null || minecraft.getConnection() == null) return;
        HubNetwork.submitCommandArgument(commandArgument.getValue());
    }

    private void initScenarioNumberForm() {
        // The context reads "scenario_editor|<uuid>|amount|seconds|reward|penalty|lives". Index 1
        // is used by submitScenarioNumbers and indices 2 to 6 seed the fields.
        String[] parts = menu.context().split("\\|", -1);
        // Without all seven parts no fields are built and no Apply button is added.
        if (parts.length < 7) return;
        int[] fields = scenarioFieldLayout();
        scenarioAmount = field(leftPos + fields[0], topPos + 51, fields[1], 20, "1", 20, parts[2]);
        scenarioSeconds = field(leftPos + fields[2], topPos + 51, fields[3], 20, "0", 20, parts[3]);
        scenarioReward = field(leftPos + fields[4], topPos + 51, fields[5], 20, "0", 20, parts[4]);
        scenarioPenalty = field(leftPos + fields[6], topPos + 51, fields[7], 20, "0", 20, parts[5]);
        // Lives accepts at most 3 characters.
        scenarioLives = field(leftPos + fields[8], topPos + 51, fields[9], 20, "1", 3, parts[6]);
        addRenderableWidget(Button.builder(Component.literal("Apply exact values"), button -> submitScenarioNumbers())
                .bounds(leftPos + 10, topPos + 75, imageWidth - 20, 16).build());
    }

    private int[] scenarioFieldLayout() {
        if (!compactScenarioLayout) {
            // Full-size layout as fixed (x, width) pairs in field order: amount, seconds, reward,
            // penalty, lives.
            return new int[]{10, 68, 84, 106, 196, 56, 258, 56, 320, 46};
        }
        int gap = 4;
        // Compact widths share the panel width minus the margins and four gaps. A 288-wide panel
        // gives 252 usable pixels.
        int usable = Math.max(100, imageWidth - 20 - gap * 4);
        int amount = usable * 18 / 100;
        int seconds = usable * 26 / 100;
        int reward = usable * 18 / 100;
        int penalty = usable * 18 / 100;
        // Lives takes the remainder, so rounding losses land there. 252 gives widths 45, 65, 45,
        // 45 and 52 at x positions 10, 59, 128, 177 and 226.
        int lives = usable - amount - seconds - reward - penalty;
        int x1 = 10, x2 = x1 + amount + gap, x3 = x2 + seconds + gap,
                x4 = x3 + reward + gap, x5 = x4 + penalty + gap;
        return new int[]{x1, amount, x2, seconds, x3, reward, x4, penalty, x5, lives};
    }

    private void submitScenarioNumbers() {
        String[] parts = menu.context().split("\\|", -1);
        if (parts.length < 2) return;
        try {
            // Every value must parse. If the UUID or any number fails, the RuntimeException catch
            // skips sending anything.
            UUID target = UUID.fromString(parts[1]);
            double amount = Double.parseDouble(scenarioAmount.getValue().trim());
            long seconds = Long.parseLong(scenarioSeconds.getValue().trim());
            double reward = Double.parseDouble(scenarioReward.getValue().trim());
            double penalty = Double.parseDouble(scenarioPenalty.getValue().trim());
            int lives = Integer.parseInt(scenarioLives.getValue().trim());
            HubNetwork.setScenarioNumbers(target, amount, seconds, reward, penalty, lives);
        } catch (RuntimeException ignored) {
            // The amount field turns red to show failure, whichever field actually failed.
            if (scenarioAmount != null) scenarioAmount.setTextColor(0xFFFF7777);
        }
    }

    private EditBox field(int x, int y, int width, int height, String hint, int maxLength, String value) {
        EditBox box = new EditBox(font, x, y, width, height, Component.literal(hint));
        box.setHint(Component.literal(hint).withStyle(ChatFormatting.DARK_GRAY));
        box.setMaxLength(maxLength);
        // The value is set after the maximum length, so the box enforces the limit on the starting
        // text as well.
        box.setValue(value);
        return addRenderableWidget(box);
    }

    private void submitNebulaCreation() {
        if (minecraft == null || minecraft.getConnection() == null) return;
        String[] modes = {"closed", "application", "open", "hidden"};
        String[] alignments = {"constellations", "demon_lords"};
        String[] dimensions = {"earth", "nether", "end"};
        // All text values are sent as typed, and the three indices are turned into lowercase ids
        // in the same order as the display arrays.
        HubNetwork.createNebula(nebulaName.getValue(), nebulaTag.getValue(), nebulaDescription.getValue(),
                nebulaEmblem.getValue(), nebulaPrimary.getValue(), nebulaSecondary.getValue(),
                modes[nebulaMode], alignments[nebulaAlignment], dimensions[nebulaDimension]);
        // The screen closes right after sending, without waiting for a reply.
        onClose();
    }

    private String trim(String value, int maxChars) {
        if (value == null) return "";
        // Cuts by character count rather than pixels and reserves one slot for "…", so "abcdef"
        // with 4 becomes "abc…".
        return value.length() <= maxChars ? value : value.substring(0, Math.max(0, maxChars - 1)) + "…";
    }
}
