/*
 * Draws a two-pane guidebook screen: a searchable table of contents on the left and the selected
 * page's wrapped body text on the right. Pages come from GuidebookContent.PAGES. matchingPages
 * holds the indices of pages that match the search. pageIndex, tocOffset and textOffset track the
 * open page and how far each pane is scrolled. init computes the layout and rebuilds the widgets,
 * and it carries the search text and focus across rebuilds. Every edit of the search box runs
 * updateSearchResults, and each navigation path ends in openPage or ensureCurrentTocVisible so the
 * selected row stays on screen.
 */
package com.jz.jeremistensura.client;

import com.jz.jeremistensura.registry.ModItems;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.util.Mth;
import net.minecraft.world.item.ItemStack;

public final class GuidebookScreen extends Screen {
    /**
     * Upper bounds for the layout; init shrinks the book to fit small windows but never below 300
     * by 170.
     */
    private static final int MAX_BOOK_WIDTH = 430;
    private static final int MAX_BOOK_HEIGHT = 250;
    private static final int MAX_TOC_WIDTH = 145;
    private static final int MARGIN = 12;
    private static final int HEADER_HEIGHT = 30;
    private static final int SEARCH_AREA_HEIGHT = 24;
    private static final int FOOTER_HEIGHT = 28;
    /**
     * Used both when drawing rows and when turning a click position back into a row, so the two
     * must agree.
     */
    private static final int ROW_HEIGHT = 14;

    private int bookWidth;
    private int bookHeight;
    private int tocWidth;
    /**
     * Index into GuidebookContent.PAGES, not into matchingPages.
     */
    private int pageIndex;
    /**
     * Index into matchingPages of the first table-of-contents row shown.
     */
    private int tocOffset;
    /**
     * First wrapped body line shown; its upper bound is only applied in renderPage, where the
     * wrapped line count is known.
     */
    private int textOffset;
    private int left;
    private int top;
    private int visibleTocRows;
    private EditBox searchBox;
    /**
     * Ascending page indices; empty until init first runs updateSearchResults.
     */
    private List<Integer> matchingPages = List.of();

    public GuidebookScreen() {
        super(Component.literal("Arlen's Tensura Guidebook"));
    }

    /** Opened from here, so that the common GuidebookItem names no client class that a dedicated server lacks. */
    public static void open() {
        Minecraft.getInstance().setScreen(new GuidebookScreen());
    }

    @Override
    protected void init() {
        // init runs again when the window is resized, so the old box's text and focus are read
        // before it is replaced.
        String previousSearch = searchBox == null ? "" : searchBox.getValue();
        boolean restoreSearchFocus = searchBox != null && searchBox.isFocused();
        // For an 854 by 480 window this gives bookWidth min(430, 834) = 430 and bookHeight
        // min(250, 430) = 250; a 320-wide window still gets 300.
        bookWidth = Math.min(MAX_BOOK_WIDTH, Math.max(300, this.width - 20));
        bookHeight = Math.min(MAX_BOOK_HEIGHT, Math.max(170, this.height - 50));
        // With bookWidth 430 the contents pane is 430 / 3 = 143, inside the 105 to 145 range.
        tocWidth = Math.min(MAX_TOC_WIDTH, Math.max(105, bookWidth / 3));
        left = (this.width - bookWidth) / 2;
        top = Math.max(6, (this.height - bookHeight - FOOTER_HEIGHT) / 2);
        // For bookHeight 250: (250 - 30 - 24 - 28 - 8) / 14 = 11 rows.
        visibleTocRows = Math.max(1, (bookHeight - HEADER_HEIGHT - SEARCH_AREA_HEIGHT - FOOTER_HEIGHT - 8) / ROW_HEIGHT);

        searchBox = new EditBox(this.font, left + 6, top + HEADER_HEIGHT + 4, tocWidth - 12, 16,
                Component.literal("Search guidebook"));
        searchBox.setHint(Component.literal("Search pages...").withStyle(ChatFormatting.DARK_GRAY));
        searchBox.setMaxLength(96);
        searchBox.setResponder(this::updateSearchResults);
        searchBox.setValue(previousSearch);
        addRenderableWidget(searchBox);
        // Called directly so matchingPages is rebuilt for the restored text.
        updateSearchResults(previousSearch);
        if (restoreSearchFocus) {
            setInitialFocus(searchBox);
        }

        // Keeps the navigation buttons inside the window when the footer would fall below it.
        int buttonY = Math.min(this.height - 22, top + bookHeight + 6);
        addRenderableWidget(Button.builder(Component.literal("◀"), button -> previousPage())
                .bounds(left + tocWidth + 18, buttonY, 28, 18)
                .build());
        addRenderableWidget(Button.builder(Component.literal("Home"), button -> goHome())
                .bounds(left + tocWidth + 50, buttonY, 46, 18)
                .build());
        addRenderableWidget(Button.builder(Component.literal("▶"), button -> nextPage())
                .bounds(left + tocWidth + 100, buttonY, 28, 18)
                .build());
        // Scrolls the contents list so the open page's row is in view after a rebuild.
        ensureCurrentTocVisible();
    }

    /**
     * Shared by rendering and mouseClicked so clicks hit the rows that were drawn.
     */
    private int tocListTop() {
        return top + HEADER_HEIGHT + SEARCH_AREA_HEIGHT + 4;
    }

    @Override
    public void renderBackground(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        // The backdrop is drawn in render instead.
    }

    @Override
    public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        renderTransparentBackground(graphics);
        graphics.fill(0, 0, width, height, 0x55000000);
        // The pose is pushed and popped around all drawing so the z shift does not leak to later
        // rendering.
        graphics.pose().pushPose();
        graphics.pose().translate(0.0F, 0.0F, 200.0F);

        int right = left + bookWidth;
        int bottom = top + bookHeight;
        graphics.fill(left - 3, top - 3, right + 3, bottom + 3, 0xCC111111);
        graphics.fill(left, top, right, bottom, 0xFFF1E2B8);
        graphics.fill(left, top, left + tocWidth, bottom, 0xFF25364A);
        graphics.fill(left + tocWidth, top, left + tocWidth + 2, bottom, 0xFF8B6B36);
        graphics.fill(left + tocWidth + 3, top + HEADER_HEIGHT, right - 8, top + HEADER_HEIGHT + 1, 0xFFB79A62);

        graphics.renderItem(new ItemStack(ModItems.GUIDEBOOK.get()), left + 8, top + 7);
        graphics.drawString(font, Component.literal("Arlen's Tensura"), left + 29, top + 9, 0xFFFFD978, false);
        graphics.drawString(font, Component.literal("Guidebook"), left + 29, top + 19, 0xFFB8D9FF, false);

        renderTableOfContents(graphics, mouseX, mouseY);
        renderPage(graphics);
        super.render(graphics, mouseX, mouseY, partialTick);
        graphics.pose().popPose();
    }

    private void renderTableOfContents(GuiGraphics graphics, int mouseX, int mouseY) {
        int startY = tocListTop();
        List<GuidebookContent.Page> pages = GuidebookContent.PAGES;
        // Draws at most visibleTocRows entries starting at tocOffset, stopping early at the end of
        // the results.
        int end = Math.min(matchingPages.size(), tocOffset + visibleTocRows);
        for (int resultIndex = tocOffset; resultIndex < end; resultIndex++) {
            int pageIndexForRow = matchingPages.get(resultIndex);
            int row = resultIndex - tocOffset;
            int y = startY + row * ROW_HEIGHT;
            boolean hovered = mouseX >= left + 4 && mouseX < left + tocWidth - 4
                    && mouseY >= y && mouseY < y + ROW_HEIGHT;
            // The open page's highlight takes precedence over the hover highlight.
            if (pageIndexForRow == pageIndex) {
                graphics.fill(left + 3, y, left + tocWidth - 3, y + ROW_HEIGHT - 1, 0xAA8B6B36);
            } else if (hovered) {
                graphics.fill(left + 3, y, left + tocWidth - 3, y + ROW_HEIGHT - 1, 0x665C7897);
            }
            GuidebookContent.Page page = pages.get(pageIndexForRow);
            String label = page.code() + " " + page.title();
            // Cuts the label to the pane width minus padding; no ellipsis is added.
            String trimmed = font.plainSubstrByWidth(label, tocWidth - 14);
            int color = pageIndexForRow == pageIndex ? 0xFFFFE49A : 0xFFE2ECF7;
            graphics.drawString(font, trimmed, left + 7, y + 3, color, false);
        }

        int statusY = top + bookHeight - FOOTER_HEIGHT + 4;
        // Shows the result count only while the search text is non-blank, e.g. "1 result" or "7
        // results"; otherwise it shows the total page count.
        String status = searchBox != null && !searchBox.getValue().isBlank()
                ? matchingPages.size() + (matchingPages.size() == 1 ? " result" : " results")
                : pages.size() + " pages";
        graphics.drawCenteredString(font, Component.literal(status), left + tocWidth / 2, statusY, 0xFFB8D9FF);
        if (tocOffset > 0) {
            graphics.drawString(font, Component.literal("▲"), left + 6, statusY, 0xFFFFD978, false);
        }
        if (end < matchingPages.size()) {
            graphics.drawString(font, Component.literal("▼"), left + tocWidth - 13, statusY, 0xFFFFD978, false);
        }
        if (matchingPages.isEmpty()) {
            graphics.drawCenteredString(font, Component.literal("No matching pages"),
                    left + tocWidth / 2, startY + 5, 0xFFFF9F9F);
        }
    }

    private void renderPage(GuiGraphics graphics) {
        GuidebookContent.Page page = GuidebookContent.PAGES.get(pageIndex);
        int contentLeft = left + tocWidth + MARGIN;
        int contentRight = left + bookWidth - MARGIN;
        int contentTop = top + 9;
        int textTop = top + HEADER_HEIGHT + 8;
        int textBottom = top + bookHeight - FOOTER_HEIGHT - 4;
        int contentWidth = contentRight - contentLeft;

        graphics.drawString(font, Component.literal(page.code()).withStyle(style -> style.withBold(true)),
                contentLeft, contentTop, 0xFF6B4A1F, false);
        graphics.drawString(font, Component.literal(page.title()).withStyle(style -> style.withBold(true)),
                contentLeft + 30, contentTop, 0xFF1B3154, false);

        List<FormattedCharSequence> lines = font.split(Component.literal(page.body()), contentWidth);
        // Lines are 10 pixels apart; for bookHeight 250 the area spans top+38 to top+218, so 18
        // lines fit.
        int visibleLines = Math.max(1, (textBottom - textTop) / 10);
        int maxOffset = Math.max(0, lines.size() - visibleLines);
        // Clamped here because mouseScrolled only stops textOffset at zero.
        textOffset = Mth.clamp(textOffset, 0, maxOffset);
        int end = Math.min(lines.size(), textOffset + visibleLines);
        for (int i = textOffset; i < end; i++) {
            graphics.drawString(font, lines.get(i), contentLeft, textTop + (i - textOffset) * 10,
                    0xFF30291D, false);
        }
        if (textOffset > 0) {
            graphics.drawString(font, Component.literal("▲"), contentRight - 9, textTop - 2, 0xFF8B5A2B, false);
        }
        if (end < lines.size()) {
            graphics.drawString(font, Component.literal("▼"), contentRight - 9, textBottom - 8, 0xFF8B5A2B, false);
        }

        // Is -1 when the open page is not among the results, which happens when a search matches
        // nothing and pageIndex is left unchanged.
        int resultPosition = matchingPages.indexOf(pageIndex);
        String pageStatus = searchBox != null && !searchBox.getValue().isBlank()
                ? (resultPosition >= 0 ? resultPosition + 1 + " / " + matchingPages.size() + " matches" : "No match selected")
                : pageIndex + 1 + " / " + GuidebookContent.PAGES.size();
        graphics.drawCenteredString(font, Component.literal(pageStatus),
                left + tocWidth + (bookWidth - tocWidth) / 2, top + bookHeight - 18, 0xFF6B4A1F);
    }

    @Override
    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        if (button == 0) {
            int startY = tocListTop();
            if (mouseX >= left + 4 && mouseX < left + tocWidth - 4
                    && mouseY >= startY && mouseY < startY + visibleTocRows * ROW_HEIGHT) {
                // For example, a click 30 pixels below startY lands in row 30 / 14 = 2.
                int row = (int) ((mouseY - startY) / ROW_HEIGHT);
                int resultIndex = tocOffset + row;
                if (resultIndex >= 0 && resultIndex < matchingPages.size()) {
                    // Unfocusing the box lets the arrow keys turn pages instead of moving the text
                    // cursor.
                    searchBox.setFocused(false);
                    openPage(matchingPages.get(resultIndex));
                    return true;
                }
            }
        }
        return super.mouseClicked(mouseX, mouseY, button);
    }

    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double scrollX, double scrollY) {
        // Left of the divider, each notch scrolls the contents by one row; on the right it scrolls
        // the text by two lines.
        if (mouseX < left + tocWidth) {
            int max = Math.max(0, matchingPages.size() - visibleTocRows);
            tocOffset = Mth.clamp(tocOffset - (int) Math.signum(scrollY), 0, max);
        } else {
            textOffset = Math.max(0, textOffset - (int) Math.signum(scrollY) * 2);
        }
        return true;
    }

    @Override
    public boolean charTyped(char codePoint, int modifiers) {
        if (searchBox != null && searchBox.isFocused() && searchBox.charTyped(codePoint, modifiers)) {
            return true;
        }
        return super.charTyped(codePoint, modifiers);
    }

    @Override
    public boolean keyPressed(int keyCode, int scanCode, int modifiers) {
        // GLFW key codes are used: 256 is Escape, 70 is F, 263 and 262 are the left and right
        // arrows.
        if (keyCode == 256) {
            onClose();
            return true;
        }
        if (keyCode == 70 && hasControlDown() && searchBox != null) {
            setFocused(searchBox);
            searchBox.setFocused(true);
            return true;
        }
        // A focused search box gets keys first; the inventory key is then swallowed so that typing
        // its letter does nothing else.
        if (searchBox != null && searchBox.isFocused()) {
            if (searchBox.keyPressed(keyCode, scanCode, modifiers)) {
                return true;
            }
            if (minecraft != null && minecraft.options.keyInventory.matches(keyCode, scanCode)) {
                return true;
            }
        }
        // Outside the box the inventory key is also consumed, so it has no effect on this screen.
        if (minecraft != null && minecraft.options.keyInventory.matches(keyCode, scanCode)) {
            return true;
        }
        if (keyCode == 263) {
            previousPage();
            return true;
        }
        if (keyCode == 262) {
            nextPage();
            return true;
        }
        return super.keyPressed(keyCode, scanCode, modifiers);
    }

    /**
     * Steps within the search results only, and does nothing when the open page is the first
     * result or is not a result at all.
     */
    private void previousPage() {
        int position = matchingPages.indexOf(pageIndex);
        if (position > 0) {
            openPage(matchingPages.get(position - 1));
        }
    }

    /**
     * Same rule as previousPage in the other direction: it stops at the last result.
     */
    private void nextPage() {
        int position = matchingPages.indexOf(pageIndex);
        if (position >= 0 && position + 1 < matchingPages.size()) {
            openPage(matchingPages.get(position + 1));
        }
    }

    /**
     * Clears the search and opens the first page.
     */
    private void goHome() {
        if (searchBox != null) {
            searchBox.setValue("");
        }
        openPage(0);
    }

    private void openPage(int index) {
        // Clamps out-of-range indices to a real page and restarts the text at its top.
        pageIndex = Mth.clamp(index, 0, GuidebookContent.PAGES.size() - 1);
        textOffset = 0;
        ensureCurrentTocVisible();
    }

    /**
     * Moves tocOffset by as little as possible to show the open page's row. With 11 visible rows,
     * tocOffset 0 and the page at position 15, tocOffset becomes 15 - 11 + 1 = 5, showing
     * positions 5 to 15. If the page is not a result, the list resets to the top.
     */
    private void ensureCurrentTocVisible() {
        int position = matchingPages.indexOf(pageIndex);
        if (position < 0) {
            tocOffset = 0;
            return;
        }
        if (position < tocOffset) {
            tocOffset = position;
        }
        if (position >= tocOffset + visibleTocRows) {
            tocOffset = position - visibleTocRows + 1;
        }
        int max = Math.max(0, matchingPages.size() - visibleTocRows);
        tocOffset = Mth.clamp(tocOffset, 0, max);
    }

    private void updateSearchResults(String value) {
        // Case-insensitive AND search: "fire  slime" splits into two terms, and a page matches
        // only if the text built from its code, title and body contains both as substrings. Blank
        // input yields no terms, so every page matches.
        String normalized = value == null ? "" : value.strip().toLowerCase(Locale.ROOT);
        String[] terms = normalized.isEmpty() ? new String[0] : normalized.split("\\s+");
        List<Integer> results = new ArrayList<>();

        for (int index = 0; index < GuidebookContent.PAGES.size(); index++) {
            GuidebookContent.Page page = GuidebookContent.PAGES.get(index);
            String searchable = (page.code() + " " + page.title() + " " + page.body()).toLowerCase(Locale.ROOT);
            boolean matches = true;
            for (String term : terms) {
                if (!searchable.contains(term)) {
                    matches = false;
                    break;
                }
            }
            if (matches) {
                results.add(index);
            }
        }

        matchingPages = List.copyOf(results);
        // Resets the contents scroll, then ensureCurrentTocVisible scrolls back to the open page
        // if it is still listed.
        tocOffset = 0;
        // If the open page dropped out of the results, the first result is opened instead; with no
        // results the current page stays displayed.
        if (!matchingPages.isEmpty() && !matchingPages.contains(pageIndex)) {
            pageIndex = matchingPages.get(0);
            textOffset = 0;
        }
        ensureCurrentTocVisible();
    }

    @Override
    public boolean isPauseScreen() {
        return false;
    }
}
