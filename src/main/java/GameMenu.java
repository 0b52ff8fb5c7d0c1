/*
 * Runs an in-game menu plus shop, crafting and quest screens that read and change shared player
 * data. Each screen has an open step that builds its rows, a paint method and a key handler, and
 * all three use the same static list and text widgets in Ui. Each row in Ui.list carries a key
 * that points back into another array, such as an inventory index, an equipment slot, a recipe row
 * or a quest slot, and handlers reach the data through the key of the selected row. Within a
 * screen, the byte state picks the sub-step or popup, so the painter and the handler must agree on
 * its values. open() starts the menu, tick() advances its timers, and the key handlers change
 * PlayerData, the host's state and the saved settings directly.
 */
import javax.microedition.lcdui.Graphics;

/**
 * Menu and shop screens drawn in a 176x208 window centred on a 240x320 screen. The public field
 * mode names the screen to set up. refresh() runs that screen's open step and then copies mode
 * into previousMode, and paint and handleKey dispatch on previousMode. A handler that assigns mode
 * must therefore call refresh() before the new screen is drawn or gets keys. The fields state,
 * labels, labelWidths, items, matchIndices and checked, and the static Ui.list and Ui.textPanel, are
 * rebuilt by each open step, so what they hold depends on the current screen.
 */
public class GameMenu {

    /**
     * Number of main-menu rows, fixed from Texts.menuTabs at construction. paintMainMenu uses it
     * to centre the tab column, and handleKeyMain uses it for wrap-around.
     */
    private final int menuCount = Texts.menuTabs.length;
    private GameCanvas host;
    /**
     * Counts down by one per tick until it reaches zero.
     */
    private int cooldown;
    private TextPanel recipePanel;
    private int transitionDelay;
    private int screenWidth;
    private int screenHeight;
    /**
     * Top-left corner of the menu window on the 240x320 screen, set once in the constructor. Every
     * window-style painter offsets from these two values.
     */
    private int originX;
    private int originY;
    /**
     * Half the width left over beside image Ui.imageIds[1] inside the window. Most layouts use it
     * as the padding unit: doubled (margin << 1) for the inner inset, and quadrupled when
     * subtracted from screenWidth to get the inner width.
     */
    public int margin;
    private int drawX;
    private int drawY;
    private int drawWidth;
    private int drawHeight;
    /**
     * One flag per recipe row on the crafting screen, true when the inventory can pay for that
     * recipe. It is indexed by list row. Rows with a false flag are drawn in another colour and
     * refuse select.
     */
    private boolean[] enabledFlags;
    public int previousMode;
    public int mode;
    /**
     * Equipment slot under the cursor in the slot view and in the slot picker. It is also the slot
     * that buildItemList filters candidates for, and the slot a chosen item is written to.
     */
    public int subIndex;
    /**
     * Main-menu cursor. It survives visits to sub-screens and returns to 0 only when refresh runs
     * mode 0 with previousMode -1.
     */
    private int selectedIndex;
    public int columnWidth;
    public int valueX;
    public int labelWidth;
    public int rowWidth;
    /**
     * Units chosen in the crafting, buy and sell quantity popups. The handlers start it at 1 and
     * never step it below 1.
     */
    private int quantity;
    /**
     * Sub-step of the current screen. Its values mean different things per screen, for example the
     * page on the status screen or the popup kind on the shops, and each open step resets it.
     */
    public byte state;
    /**
     * Popup laid over the equipment and crafting screens. 1 shows a message or a description, 2
     * shows a description on crafting, and any value at or below 0 counts as closed, because every
     * test is dialogState > 0 or == 1.
     */
    public byte dialogState;
    /**
     * Item-page state that back returns to when the description (state 1) is closed. It is 0 when
     * the description came straight from the list and 10 or 11 when it came from an action menu.
     */
    private byte savedState;
    private String[] labels;
    private int[] labelWidths;
    /**
     * Inventory stack picked on the item page. The action menu acts on it until the next pick.
     */
    private Item selectedItem;
    /**
     * Has two meanings. On the item page it is the inventory index of selectedItem, which
     * handleKeyEquipPick writes into a slot. On the crafting screen it is the recipe id of the
     * highlighted row. Moving between those screens overwrites it.
     */
    private int itemIndex;
    /**
     * Total price shown in the buy and sell popups. It is recomputed each time quantity changes.
     */
    private int amount;
    /**
     * Crafting category. It indexes Texts.categoryNames for the title and chooses the recipe set
     * through Rules.recipesFor. Categories 9 to 11 skip the known-recipe check.
     */
    private byte subMode;
    public byte questDetailState;
    /**
     * Result items of the listed recipes on the crafting screen, one per row. The quest detail
     * screen replaces it with a quest's reward array.
     */
    private Item[] items;
    private Item[] candidateList;
    /**
     * The two ingredient stacks chosen for the pending craft, slot 0 and slot 1. They hold Item
     * objects from PlayerData.items, and null means not chosen yet.
     */
    private Item[] slots;
    /**
     * Index map whose meaning depends on the screen: active status effect ids on the status page,
     * inventory indices of fitting items on the equipment screen, and the recipe id of each row on
     * the crafting screen.
     */
    private int[] matchIndices;
    /**
     * Inventory index of each candidate row built by buildCandidates, added in the same order as
     * the rows. It stays null when nothing qualifies.
     */
    private int[] candidateIndices;
    /**
     * On the crafting slot step, true while up, down and select act on the candidate list rather
     * than on the two slot rows.
     */
    private boolean listFocused;
    /**
     * List cursor and scroll top saved before a list is left or rebuilt. The item page, quest list
     * and crafting screens restore them when control comes back.
     */
    private int savedIndex;
    private int savedOffset;
    private int savedOptionsIndex;
    /**
     * Category list cursor and top, saved on select. openCategories restores them when returning
     * from crafting.
     */
    private int savedCategoryIndex;
    private int savedCategoryOffset;
    private boolean highlighted;
    private int visibleCount;
    /**
     * Per-row mark flags, drawn as a checkmark or a check image. Depending on the screen, they are
     * indexed by candidate position, inventory index or quest slot.
     */
    private boolean[] checked;
    /**
     * Labels of the equipment action popup (state 3). handleKeyEquip compares them by text to
     * decide which action to run.
     */
    private String[] menuLabels;
    private byte menuCursor;
    /**
     * Price of one unit of the selected shop entry, taken from Rules.price when the buy popup
     * opens.
     */
    private int perUnit;
    /**
     * Upper bound for quantity in the crafting and buy popups. For crafting it comes from the
     * material stacks; for buying it comes from the room under 99 and from the money held.
     */
    private int maxCount;
    /**
     * Item the pending craft will add. It is built when the quantity popup opens and cleared once
     * it has been added.
     */
    private Item craftResult;
    /**
     * Public and static, so other code can read it without an instance. This class sets it to true
     * whenever equipment slot 0 changes and sets it back to false only in the constructor.
     */
    public static boolean hasChanged;

    /**
     * Fixes the window geometry once. The subtraction runs before the shift, so originX is (240 -
     * screenWidth) / 2; with the 176x208 window, originX is 32 and originY is 56. Only this
     * constructor creates recipePanel, which the crafting and quest-detail screens need.
     */
    public GameMenu(GameCanvas host) {
        this.host = host;
        recipePanel = new TextPanel();
        recipePanel.setFont(Ui.font);
        recipePanel.setColor(3098456);
        screenWidth = Ui.CANVAS_WIDTH;
        screenHeight = Ui.CANVAS_HEIGHT;
        originX = 240 - screenWidth >> 1;
        originY = 320 - screenHeight >> 1;
        // The width difference is halved after subtracting, so, for example, a 160-wide image in
        // the 176 window gives a margin of 8.
        margin = screenWidth - ResourceManager.images[Ui.imageIds[1]].getWidth() >> 1;
        hasChanged = false;
        // -1 means no options cursor is waiting to be restored.
        savedOptionsIndex = -1;
    }

    /**
     * recipePanel, which only the constructor creates, is null after this, as are the other lists.
     */
    public void release() {
        recipePanel = null;
        items = null;
        slots = null;
        matchIndices = null;
        labels = null;
        labelWidths = null;
        candidateList = null;
        savedOptionsIndex = -1;
    }

    /**
     * Resets the popup rectangle to the full window, then runs the open step for mode.
     * previousMode is updated only at the end, so each open step still sees the screen being left,
     * and several of them use that to decide whether to restore a saved cursor.
     */
    public void refresh() {
        transitionDelay = 0;
        drawWidth = screenWidth;
        drawHeight = screenHeight;
        drawX = originX;
        drawY = originY;
        switch (mode) {
            case 0:
                // open() sets previousMode to -1, so only a fresh entry puts the main cursor back
                // on row 0. Returning from a sub-screen keeps the row the player left from.
                if (previousMode == -1) {
                    selectedIndex = 0;
                }
                break;
            case 1:
                openStatus();
                break;
            case 2:
                openItemPage();
                break;
            case 3:
                openOptions();
                break;
            case 4:
                openCrafting();
                break;
            case 5:
                openBuy();
                break;
            case 6:
                openQuestList();
                break;
            case 7:
                openQuestDetail();
                break;
            case 9:
                openEquip();
                break;
            case 10:
                openEquipPick();
                break;
            case 11:
                openCategories();
                break;
            case 12:
                openSell();
                break;
            case 13:
                openRestMenu();
                break;
            case 14:
                openHelp();
                break;
            default:
                break;
        }
        // This reads mode after the open step. An open step that switches mode itself and calls
        // refresh, as openCategories does with one category, therefore leaves previousMode at the
        // new mode.
        previousMode = mode;
    }

    /**
     * Draws the tab column bottom-up, with rows 26 high on a 30-pixel pitch. The subtraction comes
     * before the shift, so drawY centres menuCount rows plus their four-pixel gaps on the 320-high
     * screen. With six tabs: (320 - 156 - 20) >> 1 = 72.
     */
    private void paintMainMenu(Graphics g) {
        g.setFont(Ui.font);
        g.setColor(15919576);
        drawX = 60;
        drawY = 320 - menuCount * 26 - (menuCount - 1 << 2) >> 1;
        for (int i = menuCount - 1; i >= 0; i--) {
            int bounceOffset;
            // Only the selected row moves; every other row gets a bounce offset of 0.
            if (selectedIndex == i) {
                // (frameTick >> 1 & 3) steps through 0..3, advancing every two frames. |x - 2| -
                // 1 turns that into 1, 0, -1, 0, so the selected row bobs one pixel each way over
                // eight frames.
                bounceOffset = Math.abs((Ui.frameTick >> 1 & 3) - 2) - 1;
            } else {
                bounceOffset = 0;
            }
            // Each row clips the tab image to 120x26. The selected row then draws the same image
            // again, shifted left by 120 into a 94-wide window inset by 13 pixels, so the part of
            // the image that starts 120 pixels in appears over the plain tab.
            g.setClip(drawX, drawY + 30 * i + bounceOffset, 120, 26);
            g.drawImage(ResourceManager.images[Ui.imageIds[14]], drawX, drawY + 30 * i + bounceOffset, 0);
            if (selectedIndex == i) {
                g.setClip(drawX + 13, drawY + 30 * i - 2 + bounceOffset, 94, 26);
                g.drawImage(ResourceManager.images[Ui.imageIds[14]], drawX + 13 - 120, drawY + 30 * i - 1 + bounceOffset, 20);
            }
            // Anchor 17 is HCENTER|TOP, so the labels centre on x 120, the middle of 120-wide tabs
            // that start at x 60. The vertical term centres the font height in the 26-pixel row.
            g.drawString(Texts.menuTabs[i], 120, drawY + 30 * i + bounceOffset + (26 - Ui.fontHeight >> 1), 17);
        }
    }

    /**
     * Up and down wrap around the tabs. Select maps the tab row to a screen mode and calls
     * refresh, so that screen is built before the next paint. Key 10 hands control back to the
     * host by setting host.state to 41.
     */
    private void handleKeyMain(int keyCode) {
        if (transitionDelay != 0) {
            return;
        }
        switch (keyCode) {
            case 2:  // up
                // Adding menuCount before the modulo keeps the result non-negative: with six tabs,
                // row 0 becomes (0 + 5) % 6 = 5.
                selectedIndex = (selectedIndex + menuCount - 1) % menuCount;
                host.playSound(17);
                break;
            case 5:  // select
                // Row-to-mode table: 0 gives the status pages (1), 1 the equipment slots (9), 2
                // the quest list (6), 3 the inventory (2), 4 options (3) and 5 help (14). Any
                // other row leaves mode at 0, and refresh then runs the main menu's own open step
                // again.
                switch (selectedIndex) {
                    case 0:
                        mode = 1;
                        break;
                    case 1:
                        mode = 9;
                        break;
                    case 2:
                        mode = 6;
                        break;
                    case 3:
                        mode = 2;
                        break;
                    case 4:
                        mode = 3;
                        break;
                    case 5:
                        mode = 14;
                        break;
                    default:
                        break;
                }
                refresh();
                host.playSound(18);
                break;
            case 8:  // down
                selectedIndex = (selectedIndex + 1) % menuCount;
                host.playSound(17);
                break;
            case 10:
                host.state = 41;
                break;
            default:
                break;
        }
    }

    /**
     * Starts the status screen on page 0, with the effect cursor on the first active effect.
     */
    private void openStatus() {
        Ui.cursor = 0;
        layoutStatus();
    }

    /**
     * Lays out page 0. columnWidth fits the widest of statNames[0..10] plus 8 pixels. matchIndices
     * gathers every status effect index from 0 to 13 whose timer is above zero, and it stays null
     * when none is active; paintStatus and the up and down keys both test for that null.
     */
    private void layoutStatus() {
        state = 0;
        columnWidth = 0;
        for (int i = 10; i >= 0; i--) {
            columnWidth = Math.max(columnWidth, Ui.font.stringWidth(Texts.statNames[i]));
        }
        columnWidth += 8;
        matchIndices = null;
        for (int i = 13; i >= 0; i--) {
            if (PlayerData.player.statusTimers[i] > 0) {
                matchIndices = Draw.append(matchIndices, i);
            }
        }
        // The inner width is screenWidth minus four margins, and half of it minus the name column
        // is left for values. Example: 176 wide, margin 8 and a 40-pixel column give (144 >> 1) -
        // 40 = 32.
        labelWidth = (screenWidth - (margin << 2) >> 1) - columnWidth;
        // valueX is at least as wide as the sample "888/888" plus 8 pixels, so an HP pair of three
        // digits each fits.
        valueX = Math.max(labelWidth, Ui.font.stringWidth("888/888") + 8);
        rowWidth = screenWidth - (margin << 2);
    }

    /**
     * Lays out page 1 with the same name-column rule as page 0 and resets the effect cursor.
     */
    private void layoutAttributes() {
        Ui.cursor = 0;
        state = 1;
        columnWidth = 0;
        for (int i = 10; i >= 0; i--) {
            columnWidth = Math.max(columnWidth, Ui.font.stringWidth(Texts.statNames[i]));
        }
        columnWidth += 8;
        labelWidth = (screenWidth - (margin << 2) >> 1) - columnWidth;
    }

    /**
     * Lays out page 2 and builds its single alignment label. columnWidth is fixed at 80 and is
     * used as both sides of the square chart box.
     */
    private void layoutSkills() {
        state = 2;
        columnWidth = 80;
        labels = new String[1];
        // Integer division truncates toward zero, so alignments from -39 to 39 give 0 and the
        // neutral text uiText[24]. An alignment of -85 gives -2, shown as uiText[22] followed by
        // statNames[0] and the digit 2.
        int bonus = PlayerData.alignment[0] / 40;
        if (bonus < 0) {
            labels[0] = new StringBuffer().append(Texts.uiText[22]).append(Texts.statNames[0]).append(-bonus).toString();
        } else if (bonus > 0) {
            labels[0] = new StringBuffer().append(Texts.uiText[23]).append(Texts.statNames[0]).append(bonus).toString();
        } else {
            labels[0] = Texts.uiText[24];
        }
        // These fields keep their page-0 names but take new roles on page 2: valueX is the
        // icon-and-level part of each skill bar, labelWidth is the left label column of the lower
        // box, and rowWidth is the job-level cell, sized to statNames[0] followed by one digit.
        valueX = (margin << 1) + 29;
        labelWidth = (margin << 1) + Math.max(Ui.font.stringWidth(Texts.statNames[11]), Ui.font.stringWidth(Texts.statNames[12]));
        rowWidth = (margin << 1) + Ui.font.stringWidth(new StringBuffer().append(Texts.statNames[0]).append("8").toString());
    }

    /**
     * Paints one of three pages chosen by state. Page 0 shows PlayerData.levels, jobs and hp over
     * maxHp, plus one active status effect. Page 1 shows eight attributes as a base value and an
     * equipment-plus-status value. Page 2 shows the skill chart, four skill bars, the alignment
     * bar and job progress. A page number flanked by arrows sits in the header.
     */
    private void paintStatus(Graphics g) {
        Draw.window(g, originX, originY, screenWidth, screenHeight);
        g.setFont(Ui.font);
        g.setColor(16777215);
        g.drawString(Texts.menuTabs[0], originX + (screenWidth >> 1), originY + (20 - Ui.fontHeight >> 1), 17);
        // The page label is right-aligned (anchor 24) just left of the right arrow. The left arrow
        // is placed the label's width plus 4 further left, so the pair frames the label at any
        // width.
        int arrowRightX = originX + screenWidth - margin - 10 - Ui.arrowSize;
        int headerY = originY + 20;
        Draw.arrow(g, arrowRightX, headerY + (20 - Ui.arrowSize >> 1), Ui.arrowSize, Ui.arrowSize, 2, 16777215, 16777215);
        arrowRightX -= 4;
        g.drawString(new StringBuffer().append("\u9801\u78bc").append(state + 1).toString(), arrowRightX,
                headerY + (20 - Ui.fontHeight >> 1), 24);
        Draw.arrow(g,
                arrowRightX - (Ui.font.stringWidth(new StringBuffer().append("\u9801\u78bc").append(state + 1).toString()) + 4 + Ui.arrowSize),
                headerY + (20 - Ui.arrowSize >> 1), Ui.arrowSize, Ui.arrowSize, 8, 16777215, 16777215);
        int contentX = originX + (margin << 1);
        // Content starts a margin below the 20-high header strip, which itself sits under the
        // 20-high title strip, and is inset two margins from the window's left edge.
        int top = headerY + (20 + margin);
        if (state == 0) {
            for (int i = 0; i < 3; i++) {
                Draw.cell(g, contentX, top + Ui.rowHeight * i, screenWidth - (margin << 2), Ui.rowHeight, columnWidth, 0, false);
            }
            g.setColor(16514043);
            // One-pixel separators under the first two name cells.
            g.fillRect(contentX, top + Ui.rowHeight - 1, columnWidth, 1);
            g.fillRect(contentX, top + (Ui.rowHeight << 1) - 1, columnWidth, 1);
            int centerX = contentX + (columnWidth >> 1);
            g.setColor(1904640);
            g.drawString(Texts.statNames[0], centerX, top + Ui.textOffsetY, 17);
            g.drawString(new StringBuffer().append(PlayerData.levels[0]).toString(),
                    centerX + (screenWidth - (margin << 2) >> 1), top + Ui.textOffsetY, 17);
            int rowY = top + Ui.rowHeight;
            g.drawString(Texts.statNames[1], centerX, rowY + Ui.textOffsetY, 17);
            g.drawString(new StringBuffer().append(PlayerData.jobs[0]).toString(),
                    centerX + (screenWidth - (margin << 2) >> 1), rowY + Ui.textOffsetY, 17);
            rowY += Ui.rowHeight;
            g.drawString(Texts.statNames[2], centerX, rowY + Ui.textOffsetY, 17);
            g.drawString(new StringBuffer().append(PlayerData.hp[0]).append("/").append(PlayerData.maxHp[0]).toString(),
                    centerX + (screenWidth - (margin << 2) >> 1), rowY + Ui.textOffsetY, 17);
            int listX = originX + (margin << 1);
            // The effect box starts one row plus a margin below the third cell. Its two text lines
            // sit half a row down.
            int listY = rowY + (Ui.rowHeight + margin);
            g.setColor(1904640);
            // With no active effect, two fixed text lines replace the effect detail.
            if (matchIndices == null) {
                g.drawString(Texts.uiText[32], originX + (rowWidth >> 1), listY + (Ui.rowHeight >> 1) + Ui.textOffsetY, 17);
                g.drawString(Texts.uiText[33], originX + (rowWidth >> 1), listY + (Ui.rowHeight >> 1) + Ui.rowHeight + Ui.textOffsetY, 17);
            } else {
                // Only the effect at Ui.cursor is shown: its icon, its name and its remaining
                // time. The timer is printed as whole and tenth parts, so a timer of 57 reads 5.7
                // after the prefix.
                Draw.statusIcon(g, (byte) matchIndices[Ui.cursor], listX, listY + (Ui.rowHeight >> 1) + (Ui.rowHeight - 16 >> 1));
                g.setClip(0, 0, 240, 320);
                g.drawString(Texts.statusNames[matchIndices[Ui.cursor]], listX + margin + 16, listY + (Ui.rowHeight >> 1) + Ui.textOffsetY, 20);
                g.drawString(new StringBuffer().append("\u5269\u9918\u6642\u9593\uff1a")
                        .append(PlayerData.player.statusTimers[matchIndices[Ui.cursor]] / 10).append(".")
                        .append(PlayerData.player.statusTimers[matchIndices[Ui.cursor]] % 10).toString(),
                        listX, listY + (Ui.rowHeight >> 1) + Ui.rowHeight + Ui.textOffsetY, 20);
                // The down and up arrows appear only when another effect exists in that direction,
                // which matches the bounds handleKeyStatus checks.
                if (Ui.cursor < matchIndices.length - 1) {
                    Draw.arrow(g, listX + (rowWidth >> 1) - (Ui.arrowSize >> 1),
                            listY + (Ui.rowHeight * 5 >> 1) + ((Ui.rowHeight >> 1) - Ui.arrowSize >> 1), Ui.arrowSize,
                            Ui.arrowSize, 4, 16776960, 0);
                }
                if (Ui.cursor > 0) {
                    Draw.arrow(g, listX + (rowWidth >> 1) - (Ui.arrowSize >> 1), listY + ((Ui.rowHeight >> 1) - Ui.arrowSize >> 1),
                            Ui.arrowSize, Ui.arrowSize, 1, 16776960, 0);
                }
            }
        } else if (state == 1) {
            // Centres the four rows vertically in the space under the title and header strips,
            // inside one margin top and bottom.
            int topY = originY + 20 + 20 + margin + (screenHeight - 20 - 20 - (margin << 1) - (Ui.rowHeight << 2) >> 1);
            for (int i = 3; i >= 0; i--) {
                Draw.cell(g, contentX, topY + Ui.rowHeight * i, screenWidth - (margin << 2) >> 1, Ui.rowHeight, columnWidth, 1, false);
                // The right cell of each row starts columnWidth + labelWidth after the left cell,
                // which is the width of one name-and-value pair.
                Draw.cell(g, contentX + columnWidth + labelWidth, topY + Ui.rowHeight * i, columnWidth + labelWidth, Ui.rowHeight,
                        columnWidth, 1, false);
            }
            g.setColor(16514043);
            int centerX = contentX + (columnWidth >> 1);
            // statNames[3..10] alternate between columns: even i goes to the left and odd i to the
            // right, both on row i >> 1, so statNames[3] and statNames[4] share row 0.
            for (int i = 7; i >= 0; i--) {
                if ((i & 1) == 0) {
                    g.drawString(Texts.statNames[3 + i], centerX, topY + Ui.rowHeight * (i >> 1) + Ui.textOffsetY, 17);
                } else {
                    g.drawString(Texts.statNames[3 + i], centerX + columnWidth + labelWidth,
                            topY + Ui.rowHeight * (i >> 1) + Ui.textOffsetY, 17);
                }
            }
            g.setColor(1904640);
            // In each row the left value is a base stat and the right value is the equipment bonus
            // plus the status bonus, in the order attack, defense, agility, magic.
            int valueCenterX = centerX + (columnWidth + labelWidth >> 1);
            g.drawString(new StringBuffer().append(PlayerData.attack).toString(), valueCenterX, topY + Ui.textOffsetY, 17);
            g.drawString(new StringBuffer().append(Rules.equipAttack() + Rules.statusAttack((byte) 0)).toString(),
                    valueCenterX + columnWidth + labelWidth, topY + Ui.textOffsetY, 17);
            int rowY = topY + Ui.rowHeight;
            g.drawString(new StringBuffer().append(PlayerData.defense).toString(), valueCenterX, rowY + Ui.textOffsetY, 17);
            g.drawString(new StringBuffer().append(Rules.equipDefense() + Rules.statusDefense((byte) 0)).toString(),
                    valueCenterX + columnWidth + labelWidth, rowY + Ui.textOffsetY, 17);
            rowY += Ui.rowHeight;
            g.drawString(new StringBuffer().append(PlayerData.agility).toString(), valueCenterX, rowY + Ui.textOffsetY, 17);
            g.drawString(new StringBuffer().append(Rules.equipAgility() + Rules.statusAgility((byte) 0)).toString(),
                    valueCenterX + columnWidth + labelWidth, rowY + Ui.textOffsetY, 17);
            rowY += Ui.rowHeight;
            g.drawString(new StringBuffer().append(PlayerData.magic).toString(), valueCenterX, rowY + Ui.textOffsetY, 17);
            g.drawString(new StringBuffer().append(Rules.equipMagic() + Rules.statusMagic((byte) 0)).toString(),
                    valueCenterX + columnWidth + labelWidth, rowY + Ui.textOffsetY, 17);
        } else {
            g.setColor(16514043);
            g.fillRect(contentX, top, columnWidth, columnWidth);
            // Skill level is exp / 40 + 1, so 0 to 39 exp is level 1 and 85 is level 3. The same
            // rule picks the level digit drawn on each bar below.
            int skill0 = PlayerData.skillExp[0][0] / 40 + 1;
            int skill1 = PlayerData.skillExp[0][1] / 40 + 1;
            int skill2 = PlayerData.skillExp[0][2] / 40 + 1;
            int skill3 = PlayerData.skillExp[0][3] / 40 + 1;
            // Shrinking the chart by 26 leaves 13 pixels on each side of the square box for the
            // 9-pixel corner images, which sit 2 pixels outside the chart.
            drawSkillChart(g, contentX + (columnWidth >> 1), top + (columnWidth >> 1), columnWidth - 26, skill0, skill1, skill2, skill3);
            g.setClip(0, 0, 240, 320);
            g.setColor(11049600);
            g.drawRect(contentX, top, columnWidth, columnWidth);
            int barX = contentX + (columnWidth + margin);
            for (int i = 3; i >= 0; i--) {
                // Four skill bars, 16 high on a 20-pixel pitch. valueX splits each bar into the
                // icon-and-level part and the gauge part.
                Draw.cell(g, barX, top + 20 * i + 2, screenWidth - margin * 5 - columnWidth, 16, valueX, 2, false);
            }
            for (int i = 3; i >= 0; i--) {
                g.setClip(barX, top + 20 * i + 2, 16, 16);
                // Icon i is the i-th 16-pixel cell of image ui0Id, picked by clipping to 16x16 and
                // shifting the image left by i · 16.
                g.drawImage(ResourceManager.images[Ui.ui0Id], barX - (i << 4), top + 20 * i + 2, 20);
            }
            g.setClip(0, 0, 240, 320);
            for (int i = 3; i >= 0; i--) {
                g.setClip(barX + margin + 16, top + 20 * i + 9, 9, 5);
                // The first clip shows a 9x5 window starting 40 pixels into image 9. The second
                // shows a 4x5 cell at an offset of level · 4, so level 3 shows the cell at x 12.
                g.drawImage(ResourceManager.images[Ui.imageIds[9]], barX + margin - 24, top + 20 * i + 9, 20);
                g.setClip(barX + margin + 25, top + 20 * i + 9, 4, 5);
                g.drawImage(ResourceManager.images[Ui.imageIds[9]], barX + margin + 25 - (PlayerData.skillExp[0][i] / 40 + 1 << 2),
                        top + 20 * i + 9, 20);
                g.setClip(0, 0, 240, 320);
                // The gauge shows progress within the current level as exp % 40 out of 40; 85 exp
                // gives 5 of 40.
                Draw.gauge(g, barX + valueX + margin, top + 20 * i + 7, originX + screenWidth - (margin << 2) - barX - valueX, 5,
                        7360141, 16768512, 16768512, PlayerData.skillExp[0][i] % 40, 40);
            }
            // The box under the chart has three rows: the alignment label, the alignment bar and
            // the job row. The job row holds the job level cell, the remaining exp and a gauge.
            int boxX = originX + (margin << 1);
            int boxY = top + (columnWidth + margin);
            Draw.cell(g, boxX, boxY, screenWidth - (margin << 2), Ui.rowHeight, labelWidth, 1, false);
            Draw.cell(g, boxX, boxY + (Ui.rowHeight << 1), screenWidth - (margin << 2), Ui.rowHeight, labelWidth, 1, false);
            g.setColor(11189147);
            g.fillRect(boxX + labelWidth, boxY + Ui.rowHeight, screenWidth - (margin << 2) - labelWidth, 1);
            g.fillRect(boxX + labelWidth, boxY + (Ui.rowHeight << 1), screenWidth - (margin << 2) - labelWidth, 1);
            g.fillRect(boxX + labelWidth + rowWidth, boxY + (Ui.rowHeight << 1), 1, Ui.rowHeight);
            g.setColor(4796180);
            g.drawRect(boxX, boxY, screenWidth - (margin << 2) - 1, Ui.rowHeight * 3);
            // The 120-wide alignment bar is centred across the window.
            drawBar(g, originX + (screenWidth - 120 >> 1), boxY + Ui.rowHeight + (Ui.rowHeight - 5 >> 1));
            g.setColor(16514043);
            g.drawString(Texts.statNames[11], boxX + (labelWidth >> 1), boxY + Ui.textOffsetY, 17);
            g.drawString(Texts.statNames[12], boxX + (labelWidth >> 1), boxY + (Ui.rowHeight << 1) + Ui.textOffsetY, 17);
            g.setColor(1904640);
            g.drawString(labels[0], boxX + labelWidth + (screenWidth - (margin << 2) - labelWidth >> 1), boxY + Ui.textOffsetY, 17);
            int valueLeft = boxX + labelWidth;
            g.drawString(new StringBuffer().append(Texts.statNames[0]).append(PlayerData.jobLevels[0]).toString(),
                    valueLeft + (rowWidth >> 1), boxY + (Ui.rowHeight << 1) + Ui.textOffsetY, 17);
            int dx = valueLeft + (rowWidth + margin);
            // remain is the exp still needed for the next job level. The gauge receives remain as
            // its value and the full requirement as its maximum.
            int remain = Rules.expForNextLevel((byte) 0) - PlayerData.jobExp[0];
            g.drawString(new StringBuffer().append(remain).toString(), dx, boxY + (Ui.rowHeight << 1) + Ui.textOffsetY, 20);
            dx += Ui.font.stringWidth(new StringBuffer().append(remain).toString()) + margin;
            Draw.gauge(g, dx, boxY + (Ui.rowHeight << 1) + (Ui.rowHeight - 5 >> 1), originX + screenWidth - margin * 3 - dx, 5,
                    7360141, 16768512, 16768512, remain, Rules.expForNextLevel((byte) 0));
        }
        Ui.drawSoftKey(g, (byte) 6);
        Ui.drawSoftKey(g, (byte) 2);
    }

    /**
     * Draws four skill levels as a quadrilateral along the diagonals around (cx, cy): stat0 toward
     * the top-left, stat1 the top-right, stat3 the bottom-right and stat2 the bottom-left. unit
     * splits half the size into six steps, so with size 54 the unit is 27 / 6 = 4 and level 3 sits
     * 12 pixels out on both x and y. The fill is two triangles that share the stat0–stat3
     * diagonal; the outline and the two guide diagonals are drawn over it.
     */
    private void drawSkillChart(Graphics g, int cx, int cy, int size, int stat0, int stat1, int stat2, int stat3) {
        int unit = (size >> 1) / 6;
        int a0 = stat0 * unit;
        int a1 = stat1 * unit;
        int a2 = stat2 * unit;
        int a3 = stat3 * unit;
        g.setClip(0, 0, 240, 320);
        g.setColor(10801034);
        g.fillTriangle(cx - a0, cy - a0, cx + a1, cy - a1, cx + a3, cy + a3);
        g.fillTriangle(cx - a0, cy - a0, cx - a2, cy + a2, cx + a3, cy + a3);
        g.setColor(11049600);
        g.drawLine(cx - a0, cy - a0, cx + a1, cy - a1);
        g.drawLine(cx + a1, cy - a1, cx + a3, cy + a3);
        g.drawLine(cx + a3, cy + a3, cx - a2, cy + a2);
        g.drawLine(cx - a2, cy + a2, cx - a0, cy - a0);
        g.setColor(11049600);
        g.drawLine(cx - (size >> 1), cy - (size >> 1), cx + (size >> 1), cy + (size >> 1));
        g.drawLine(cx - (size >> 1), cy + (size >> 1), cx + (size >> 1), cy - (size >> 1));
        // Each corner clips a 9x9 window onto a different part of ResourceManager.images[Ui.imageIds[7]].
        // The offsets work out to columns 0, 9, 18 and 27.
        g.setClip(cx - (size >> 1) - 11, cy - (size >> 1) - 11, 9, 9);
        g.drawImage(ResourceManager.images[Ui.imageIds[7]], cx - (size >> 1) - 11, cy - (size >> 1) - 11, 20);
        g.setClip(cx + (size >> 1) + 2, cy - (size >> 1) - 11, 9, 9);
        g.drawImage(ResourceManager.images[Ui.imageIds[7]], cx + (size >> 1) - 7, cy - (size >> 1) - 11, 20);
        g.setClip(cx - (size >> 1) - 11, cy + (size >> 1) + 2, 9, 9);
        g.drawImage(ResourceManager.images[Ui.imageIds[7]], cx - (size >> 1) - 29, cy + (size >> 1) + 2, 20);
        g.setClip(cx + (size >> 1) + 2, cy + (size >> 1) + 2, 9, 9);
        g.drawImage(ResourceManager.images[Ui.imageIds[7]], cx + (size >> 1) - 25, cy + (size >> 1) + 2, 20);
    }

    /**
     * Left and right cycle the three pages in opposite directions (left goes 0, 2, 1, 0; right
     * goes 0, 1, 2, 0) and rerun the matching layout, because the pages share the width fields. Up
     * and down step through active effects only on page 0 and stay within the effect count. Back
     * returns to the main menu.
     */
    private void handleKeyStatus(int keyCode) {
        if (transitionDelay != 0) {
            return;
        }
        switch (keyCode) {
            case 2:  // up
                if (state == 0 && matchIndices != null && Ui.cursor > 0) {
                    Ui.cursor--;
                }
                break;
            case 4:  // left
                if (state == 1) {
                    state = 0;
                    layoutStatus();
                    break;
                }
                if (state == 2) {
                    state = 1;
                    layoutAttributes();
                    break;
                }
                if (state == 0) {
                    state = 2;
                    layoutSkills();
                }
                break;
            case 6:  // right
                if (state == 0) {
                    state = 1;
                    layoutAttributes();
                    break;
                }
                if (state == 1) {
                    state = 2;
                    layoutSkills();
                    break;
                }
                if (state == 2) {
                    state = 0;
                    layoutStatus();
                }
                break;
            case 8:  // down
                if (state == 0 && matchIndices != null && Ui.cursor < matchIndices.length - 1) {
                    Ui.cursor++;
                }
                break;
            case 11:  // back
                mode = 0;
                refresh();
                break;
            default:
                break;
        }
    }

    /**
     * Opens the slot view in state 0 with the first slot selected. It sizes the shared text panel
     * for the description and message popups before fillList lists the slots.
     */
    private void openEquip() {
        state = 0;
        Ui.cursor = 0;
        subIndex = 0;
        Ui.textPanel.setFont(Ui.font);
        Ui.textPanel.setSize(114 - (margin << 1), screenHeight - 40 - 20 - 20 - (margin << 1) - Ui.rowHeight);
        Ui.textPanel.setColor(0);
        Ui.resetScroll();
        fillList();
    }

    /**
     * Rebuilds Ui.list with one row per equipment slot, keyed by slot index and labelled with the
     * equipped item's name, or uiText[34] for an empty slot. The slot painters read entries 0 to
     * 5, so six slots are expected. Handlers call this after any slot change so the names stay
     * current.
     */
    private void fillList() {
        // A fixed 145-wide list with six rows, matching the slot panel that paintEquip and
        // paintEquipPick draw.
        Ui.list.setup(145, Ui.rowHeight * 6, Ui.font, 145, Ui.rowHeight, 0, 1);
        labels = new String[1];
        labelWidths = new int[1];
        labelWidths[0] = 129 - (margin << 2);
        for (int i = 0; i < PlayerData.equipped.length; i++) {
            if (PlayerData.equipped[i] != -1) {
                labels[0] = Rules.itemName(PlayerData.items[PlayerData.equipped[i]]);
            } else {
                labels[0] = Texts.uiText[34];
            }
            Ui.list.add(i, labels, labelWidths);
        }
    }

    /**
     * Collects wearable items for slot subIndex: type 0 for slot 0, type 1 for slot 1, type 7 or 3
     * for the others, each meeting its requirement. matchIndices maps a row key to an inventory
     * index. When nothing fits it stays null, and Ui.list is left as it was. checked marks
     * candidates already worn in some slot.
     */
    private void buildItemList() {
        matchIndices = null;
        switch (subIndex) {
            case 0:
                if (PlayerData.items != null) {
                    for (int i = 0; i < PlayerData.items.length; i++) {
                        if (PlayerData.items[i].type == 0 && Rules.meetsRequirement(PlayerData.items[i])) {
                            matchIndices = Draw.append(matchIndices, i);
                        }
                    }
                }
                break;
            case 1:
                if (PlayerData.items != null) {
                    for (int i = 0; i < PlayerData.items.length; i++) {
                        if (PlayerData.items[i].type == 1 && Rules.meetsRequirement(PlayerData.items[i])) {
                            matchIndices = Draw.append(matchIndices, i);
                        }
                    }
                }
                break;
            default:
                if (PlayerData.items != null) {
                    for (int i = 0; i < PlayerData.items.length; i++) {
                        if ((PlayerData.items[i].type == 7 || PlayerData.items[i].type == 3)
                                && Rules.meetsRequirement(PlayerData.items[i])) {
                            matchIndices = Draw.append(matchIndices, i);
                        }
                    }
                }
                break;
        }
        // The list is rebuilt only when something fits. Row key i is the position in matchIndices,
        // not the inventory index, and checked uses the same position.
        if (matchIndices != null) {
            Ui.list.setup(screenWidth - (margin << 2), screenHeight - 20 - 20 - Ui.rowHeight - (margin << 2), Ui.font,
                    screenWidth - (margin << 2), Ui.rowHeight, 0, 1);
            labels = new String[1];
            checked = new boolean[matchIndices.length];
            labelWidths = new int[1];
            // Leaves room for the icon column and its margins beside the name.
            labelWidths[0] = screenWidth - (margin << 3) - 16;
            for (int i = 0; i < matchIndices.length; i++) {
                for (int j = 0; j < PlayerData.equipped.length; j++) {
                    if (PlayerData.equipped[j] == matchIndices[i]) {
                        checked[i] = true;
                        break;
                    }
                }
                labels[0] = Rules.itemName(PlayerData.items[matchIndices[i]]);
                Ui.list.add(i, labels, labelWidths);
            }
        }
    }

    private void paintEquip(Graphics g) {
        Draw.window(g, originX, originY, screenWidth, screenHeight);
        g.setFont(Ui.font);
        g.setColor(16514043);
        g.drawString(Texts.menuTabs[1], originX + (screenWidth >> 1), originY + (20 - Ui.fontHeight >> 1), 17);
        g.setColor(16777215);
        int textY = originY + 20 + (20 - Ui.fontHeight >> 1);
        g.drawString(new StringBuffer().append("\u91d1\u9322    ").append(PlayerData.money).toString(), originX + (margin << 1),
                textY, 20);
        if (state == 1) {
            if (Ui.list.size > 0) {
                g.drawString(new StringBuffer().append(Ui.list.selected + 1).append("/").append(Ui.list.size).toString(),
                        originX + screenWidth - (margin << 1), textY, 24);
            }
            // A header row sits under the title strip, and the candidate rows start one row lower.
            int headerY = originY + 20 + 20 + margin;
            drawRow(g, headerY, Texts.uiText[2], null);
            int listY = headerY + Ui.rowHeight;
            g.setColor(13881784);
            // Separators are drawn between visible rows only, so there is no line above the first
            // row.
            for (int i = Ui.list.visibleRows - 1; i > 0; i--) {
                g.fillRect(originX + (margin << 1), listY + Ui.rowHeight * i, screenWidth - (margin << 2), 1);
            }
            g.setColor(4796180);
            g.drawRect(originX + (margin << 1), listY, screenWidth - (margin << 2) - 1, Ui.list.visibleRows * Ui.rowHeight - 1);
            // Rows are painted from the bottom visible one upward. idx turns a screen row into a
            // list row through Ui.list.top, and the row's key indexes matchIndices to reach the
            // inventory stack.
            visibleCount = Math.min(Ui.list.size, Ui.list.visibleRows);
            for (int i = visibleCount - 1; i >= 0; i--) {
                int idx = i + Ui.list.top;
                highlighted = idx == Ui.list.selected;
                Draw.cell(g, originX + (margin << 1), listY + Ui.rowHeight * i, screenWidth - (margin << 2), Ui.rowHeight,
                        16 + (margin << 1), 1, highlighted);
                Draw.itemIcon(g, PlayerData.items[matchIndices[Ui.list.entries[idx].key]], originX + margin * 3,
                        listY + Ui.rowHeight * i + (Ui.rowHeight - 16 >> 1));
                // checked is indexed by candidate position, the row key, as buildItemList filled
                // it.
                if (checked[Ui.list.entries[idx].key]) {
                    drawCheckbox(g, originX + margin * 3 + 16 - 5, listY + Ui.rowHeight * i + (Ui.rowHeight - 16 >> 1) + 16 - 7);
                } else {
                    g.setColor(0);
                }
                TextRenderer.draw(g, Ui.list.entries[idx].textIds[0], originX + margin * 5 + 16,
                        listY + Ui.rowHeight * i + Ui.textOffsetY, labelWidths[0], Ui.rowHeight, 20, highlighted);
                g.setClip(0, 0, 240, 320);
            }
            // The side arrows show that rows exist before top or after the last visible row; left
            // and right page through them.
            if (Ui.list.top > 0) {
                Draw.arrow(g, originX, listY + (Ui.list.height - Ui.arrowSize >> 1), Ui.arrowSize, Ui.arrowSize, 8, 16776960, 0);
            }
            if (Ui.list.top + Ui.list.visibleRows < Ui.list.size) {
                Draw.arrow(g, originX + screenWidth - Ui.arrowSize, listY + (Ui.list.height - Ui.arrowSize >> 1), Ui.arrowSize,
                        Ui.arrowSize, 2, 16776960, 0);
            }
        } else {
            // The slot panel is 145 wide and centred, with a 20-high header image above six rows,
            // all centred vertically in the space under the title and money strips.
            int slotX = originX + (screenWidth - 145 >> 1);
            int slotY = originY + 20 + 20 + margin + (screenHeight - 20 - 20 - 20 - margin * 3 - Ui.rowHeight * 6 >> 1);
            g.drawImage(ResourceManager.images[Ui.imageIds[3]], slotX, slotY, 20);
            slotY += 20;
            for (int i = 5; i >= 0; i--) {
                highlighted = i == subIndex;
                Draw.cell(g, slotX, slotY + Ui.rowHeight * i, 145, Ui.rowHeight, 16 + (margin << 1), 1, highlighted);
                // entries[i].key is the slot index that fillList stored, so equipped[key] is an
                // inventory index, or a negative value for an empty slot.
                if (PlayerData.equipped[Ui.list.entries[i].key] > -1) {
                    Draw.itemIcon(g, PlayerData.items[PlayerData.equipped[Ui.list.entries[i].key]], slotX + margin,
                            slotY + Ui.rowHeight * i + (Ui.rowHeight - 16 >> 1));
                    g.setColor(0);
                } else {
                    g.setColor(0);
                    g.setClip(slotX + margin, slotY + Ui.rowHeight * i + (Ui.rowHeight - 16 >> 1), 16, 16);
                    g.fillRect(slotX + margin, slotY + Ui.rowHeight * i + (Ui.rowHeight - 16 >> 1), 16, 16);
                }
                if (PlayerData.equipped[Ui.list.entries[i].key] > -1) {
                    TextRenderer.draw(g, Ui.list.entries[i].textIds[0], slotX + margin * 3 + 16, slotY + Ui.rowHeight * i + Ui.textOffsetY,
                            labelWidths[0], Ui.rowHeight, 20, highlighted);
                } else {
                    TextRenderer.draw(g, Ui.list.entries[i].textIds[0], slotX + margin * 3 + 16, slotY + Ui.rowHeight * i + Ui.textOffsetY,
                            labelWidths[0], Ui.rowHeight, 17, highlighted);
                }
                g.setClip(0, 0, 240, 320);
            }
        }
        if (dialogState == 1) {
            drawScrollPanel(g);
        }
        if (state == 3) {
            drawWidth = 114;
            // The action popup grows with its labels: a 20-pixel header plus one row per label,
            // centred in the window.
            drawHeight = 20 + Ui.rowHeight * menuLabels.length;
            drawX = originX + (screenWidth - drawWidth >> 1);
            drawY = originY + (screenHeight - drawHeight >> 1);
            Draw.popup(g, drawX, drawY, drawHeight);
            for (int i = 0; i < menuLabels.length; i++) {
                if (i == menuCursor) {
                    g.setColor(8308732);
                    g.fillRect(drawX + 1, drawY + 20 + Ui.rowHeight * i + 1, drawWidth - 2, Ui.rowHeight - 2);
                }
                g.setColor(0);
                g.drawString(menuLabels[i], originX + (screenWidth >> 1), drawY + 20 + Ui.textOffsetY + Ui.rowHeight * i, 17);
            }
        } else if (state == 4) {
            drawWidth = 114;
            drawHeight = 20 + (Ui.rowHeight << 1);
            drawX = originX + (screenWidth - drawWidth >> 1);
            drawY = originY + (screenHeight - drawHeight >> 1);
            Draw.popup(g, drawX, drawY, drawHeight);
            Ui.updateScroll();
            // The message text is clipped to two rows inside the popup and drawn shifted up by the
            // current scroll offset.
            g.setClip(drawX + margin, drawY + 20 + margin, drawWidth - (margin << 1), Ui.rowHeight << 1);
            Ui.textPanel.draw(g, drawX + margin, drawY + 20 + margin - Ui.scrollOffset);
        }
        if (state == 0 && PlayerData.equipped[subIndex] > -1 || state == 1) {
            Ui.drawSoftKey(g, (byte) 5);
        } else {
            Ui.drawSoftKey(g, (byte) 6);
        }
        Ui.drawSoftKey(g, (byte) 2);
    }

    /**
     * Works in four states: 0 is the slot view, 1 the candidate list for subIndex, 3 the action
     * menu of a filled slot and 4 a message. While dialogState is 1, the description popup takes
     * up and down for scrolling and back closes it; select, left, right and key 10 are ignored
     * then.
     */
    private void handleKeyEquip(int keyCode) {
        if (transitionDelay != 0) {
            return;
        }
        switch (keyCode) {
            case 2:  // up
                if (dialogState == 1) {
                    Ui.scroll(true);
                    return;
                }
                if (state == 0) {
                    if (subIndex > 0) {
                        subIndex--;
                        host.playSound(17);
                    }
                    break;
                }
                if (state == 1) {
                    Ui.list.move(2);
                    host.playSound(17);
                    break;
                }
                if (state == 3 && menuCursor > 0) {
                    menuCursor--;
                    host.playSound(17);
                }
                break;
            case 4:  // left
                if (dialogState > 0) {
                    return;
                }
                if (state == 1) {
                    // Left pages back one screenful, clamped at the start. With 6 visible rows and
                    // row 8 selected at top 4, left gives row 2 at top 0.
                    Ui.list.selected = Math.max(0, Ui.list.selected - Ui.list.visibleRows);
                    Ui.list.top = Math.max(0, Ui.list.top - Ui.list.visibleRows);
                    host.playSound(17);
                }
                break;
            case 5:  // select
                if (dialogState > 0) {
                    return;
                }
                // An empty slot goes straight to the candidate list. If nothing in the inventory
                // fits, uiText[6] is shown in state 4 and Ui.list keeps the slot rows.
                if (state == 0) {
                    if (PlayerData.equipped[subIndex] == -1) {
                        buildItemList();
                        if (matchIndices != null) {
                            state = 1;
                            break;
                        }
                        Ui.resetScroll();
                        Ui.textPanel.setText(Texts.uiText[6]);
                        state = 4;
                        break;
                    }
                    // A filled slot opens a three-entry menu. The first entry rebuilds the
                    // candidate list to pick a replacement, the second empties the slot, and the
                    // third only returns to the slot view.
                    menuLabels = new String[3];
                    menuLabels[0] = Texts.itemActions[1];
                    menuLabels[1] = Texts.itemActions[3];
                    menuLabels[2] = Texts.itemActions[2];
                    menuCursor = 0;
                    state = 3;
                    break;
                }
                if (state == 1) {
                    if (subIndex == 0) {
                        // hasChanged is raised only for slot 0.
                        hasChanged = true;
                    }
                    // The row key indexes matchIndices, which gives the inventory index to store
                    // in the slot. As in the slot picker, the item first leaves any slot it occupies.
                    int chosen = matchIndices[Ui.list.entries[Ui.list.selected].key];
                    for (int i = PlayerData.equipped.length - 1; i >= 0; i--) {
                        if (PlayerData.equipped[i] == chosen) {
                            PlayerData.equipped[i] = -1;
                            break;
                        }
                    }
                    PlayerData.equipped[subIndex] = (short) chosen;
                    // Stats are recalculated after every slot change, before the slot rows are
                    // rebuilt.
                    PlayerData.recalculate();
                    state = 0;
                    fillList();
                    break;
                }
                if (state == 3) {
                    // Actions are matched by comparing label text, so the three itemActions
                    // strings used here must differ.
                    if (menuLabels[menuCursor].equals(Texts.itemActions[1])) {
                        buildItemList();
                        if (matchIndices != null) {
                            state = 1;
                            break;
                        }
                        Ui.resetScroll();
                        Ui.textPanel.setText(Texts.uiText[6]);
                        state = 4;
                        break;
                    }
                    if (menuLabels[menuCursor].equals(Texts.itemActions[3])) {
                        if (subIndex == 0) {
                            hasChanged = true;
                        }
                        // Writing -1 empties the slot, which the painters test with > -1. Stats
                        // are then recalculated and the slot names rebuilt.
                        PlayerData.equipped[subIndex] = -1;
                        PlayerData.recalculate();
                        state = 0;
                        fillList();
                        break;
                    }
                    state = 0;
                    fillList();
                }
                break;
            case 6:  // right
                if (dialogState > 0) {
                    return;
                }
                if (state == 1) {
                    // Right pages forward one screenful and clamps top to the last full page: 10
                    // rows with 6 visible, at top 0, give top 4.
                    Ui.list.selected = Math.min(Ui.list.size - 1, Ui.list.selected + Ui.list.visibleRows);
                    Ui.list.top = Math.min(Math.max(0, Ui.list.size - Ui.list.visibleRows), Ui.list.top + Ui.list.visibleRows);
                    host.playSound(17);
                }
                break;
            case 8:  // down
                if (dialogState == 1) {
                    Ui.scroll(false);
                    return;
                }
                if (state == 0) {
                    if (subIndex < PlayerData.equipped.length - 1) {
                        subIndex++;
                        host.playSound(17);
                    }
                    break;
                }
                if (state == 1) {
                    Ui.list.move(8);
                    host.playSound(17);
                    break;
                }
                if (state == 3 && menuCursor < menuLabels.length - 1) {
                    menuCursor++;
                    host.playSound(17);
                }
                break;
            case 10:
                if (dialogState > 0) {
                    return;
                }
                // Key 10 opens the description of the item under the cursor: the equipped item in
                // the slot view, or the highlighted candidate in the list.
                if (state == 0 && PlayerData.equipped[subIndex] > -1) {
                    Ui.resetScroll();
                    Ui.textPanel.setText(Rules.itemDescription(PlayerData.items[PlayerData.equipped[subIndex]]));
                    dialogState = 1;
                    break;
                }
                if (state == 1) {
                    Ui.resetScroll();
                    Ui.textPanel.setText(Rules.itemDescription(PlayerData.items[matchIndices[Ui.list.entries[Ui.list.selected].key]]));
                    dialogState = 1;
                }
                break;
            case 11:  // back
                if (dialogState > 0) {
                    // Back from the description sets -1 rather than 0. Every check in this class
                    // is > 0 or == 1, so both values mean closed.
                    dialogState = -1;
                    return;
                }
                // From the slot view, back returns to the main menu. From any other state it
                // returns to the slot view and lists the slots again.
                if (state == 0) {
                    mode = 0;
                    refresh();
                    break;
                }
                state = 0;
                fillList();
                break;
            default:
                break;
        }
    }

    /**
     * Lists every inventory stack with key equal to its inventory index. checked marks stacks
     * currently equipped, which are drawn with a checkmark.
     */
    private void openItemPage() {
        state = 0;
        savedState = state;
        subIndex = 0;
        Ui.list.setup(screenWidth - (margin << 2), screenHeight - 20 - 20 - Ui.rowHeight - (margin << 2), Ui.font,
                screenWidth - (margin << 2), Ui.rowHeight, 0, 1);
        Ui.list.selected = 0;
        // The shared text panel is reset and sized for the description and message popups this
        // screen opens.
        Ui.textPanel.reset();
        Ui.textPanel.setFont(Ui.font);
        Ui.textPanel.setColor(0);
        Ui.textPanel.setSize(114 - (margin << 1), screenHeight - 40 - 20 - 20 - Ui.rowHeight - (margin << 1));
        host.menuState.page = 0;
        labels = new String[1];
        labelWidths = new int[1];
        checked = null;
        if (PlayerData.items != null) {
            // Leaves room after the name for the stack count, measured with a two-digit sample.
            labelWidths[0] = screenWidth - margin * 9 - 16 - Ui.font.stringWidth("88");
            checked = new boolean[PlayerData.items.length];
            for (int i = 0; i < PlayerData.items.length; i++) {
                for (int j = 0; j < PlayerData.equipped.length; j++) {
                    if (PlayerData.equipped[j] == i) {
                        checked[i] = true;
                        break;
                    }
                }
                labels[0] = Rules.itemName(PlayerData.items[i]);
                Ui.list.add(i, labels, labelWidths);
            }
        }
        // refresh updates previousMode only after this step, so 10 here means control is returning
        // from the slot picker. The cursor saved before entering the picker is restored.
        if (previousMode == 10) {
            Ui.list.selected = savedIndex;
            Ui.list.top = savedOffset;
        }
    }

    /**
     * Paints the inventory rows with icon, equipped checkmark, name and right-aligned count, then
     * the popup for the current state: 1 a description, 4 a message, and 10 or higher the action
     * menu from labels. The row highlight shows only while the list has focus, in state 0.
     */
    private void paintItemPage(Graphics g) {
        Draw.window(g, originX, originY, screenWidth, screenHeight);
        g.setFont(Ui.font);
        g.setColor(16514043);
        g.drawString(Texts.menuTabs[3], originX + (screenWidth >> 1), originY + (20 - Ui.fontHeight >> 1), 17);
        drawRow(g, originY + 20 + 20 + margin, Texts.uiText[2], Texts.uiText[3]);
        g.setColor(16777215);
        int textY = originY + 20 + (20 - Ui.fontHeight >> 1);
        g.drawString(new StringBuffer().append("\u91d1\u9322    ").append(PlayerData.money).toString(), originX + (margin << 1),
                textY, 20);
        if (Ui.list.size > 0) {
            g.drawString(new StringBuffer().append(Ui.list.selected + 1).append("/").append(Ui.list.size).toString(),
                    originX + screenWidth - (margin << 1), textY, 24);
        }
        int listY = originY + 20 + 20 + Ui.rowHeight + margin;
        g.setColor(13881784);
        for (int i = Ui.list.visibleRows - 1; i > 0; i--) {
            g.fillRect(originX + (margin << 1), listY + Ui.rowHeight * i, screenWidth - (margin << 2), 1);
        }
        g.setColor(4796180);
        g.drawRect(originX + (margin << 1), listY, screenWidth - (margin << 2) - 1, Ui.list.visibleRows * Ui.rowHeight - 1);
        visibleCount = Math.min(Ui.list.size, Ui.list.visibleRows);
        for (int i = visibleCount - 1; i >= 0; i--) {
            int idx = i + Ui.list.top;
            highlighted = idx == Ui.list.selected && state == 0;
            Draw.cell(g, originX + (margin << 1), listY + Ui.rowHeight * i, screenWidth - (margin << 2), Ui.rowHeight,
                    16 + (margin << 1), 1, highlighted);
            Draw.itemIcon(g, PlayerData.items[Ui.list.entries[idx].key], originX + margin * 3,
                    listY + Ui.rowHeight * i + (Ui.rowHeight - 16 >> 1));
            g.setClip(0, 0, 240, 320);
            if (checked[Ui.list.entries[idx].key]) {
                drawCheckbox(g, originX + margin * 3 + 16 - 5, listY + Ui.rowHeight * i + (Ui.rowHeight - 16 >> 1) + 16 - 7);
            } else {
                g.setColor(0);
            }
            TextRenderer.draw(g, Ui.list.entries[idx].textIds[0], originX + margin * 5 + 16, listY + Ui.rowHeight * i + Ui.textOffsetY,
                    labelWidths[0], Ui.rowHeight, 20, highlighted);
            g.setClip(0, 0, 240, 320);
            g.drawString(new StringBuffer().append(PlayerData.items[Ui.list.entries[idx].key].count).toString(),
                    originX + screenWidth - margin * 3, listY + Ui.rowHeight * i + Ui.textOffsetY, 24);
        }
        if (Ui.list.top > 0) {
            Draw.arrow(g, originX, listY + (Ui.list.height - Ui.arrowSize >> 1), Ui.arrowSize, Ui.arrowSize, 8, 16776960, 0);
        }
        if (Ui.list.top + Ui.list.visibleRows < Ui.list.size) {
            Draw.arrow(g, originX + screenWidth - Ui.arrowSize, listY + (Ui.list.height - Ui.arrowSize >> 1), Ui.arrowSize,
                    Ui.arrowSize, 2, 16776960, 0);
        }
        if (state == 1) {
            drawScrollPanel(g);
        } else if (state == 4) {
            drawWidth = 114;
            drawHeight = screenHeight - 40 - 20;
            drawX = originX + (screenWidth - drawWidth >> 1);
            drawY = originY + (screenHeight - drawHeight >> 1);
            Draw.popup(g, drawX, drawY, drawHeight);
            Ui.updateScroll();
            g.setClip(drawX + margin, drawY + 20 + margin, drawWidth, drawHeight - 20 - (margin << 1));
            Ui.textPanel.draw(g, drawX + margin, drawY + 20 + margin - Ui.scrollOffset);
        } else if (state >= 10) {
            // In the three-entry menu (state 10), entry 1 is drawn in another colour while status
            // effect 2 is active. handleKeyItemPage skips that entry on up and down under the same
            // test.
            boolean useLocked;
            if (state == 10) {
                useLocked = PlayerData.player.statusTimers[2] > 0;
            } else {
                useLocked = false;
            }
            drawWidth = 114;
            drawHeight = 20 + Ui.rowHeight * labels.length;
            drawX = originX + (screenWidth - drawWidth >> 1);
            drawY = originY + (screenHeight - drawHeight >> 1);
            Draw.popup(g, drawX, drawY, drawHeight);
            for (int i = 0; i < labels.length; i++) {
                if (i == Ui.cursor) {
                    g.setColor(8308732);
                    g.fillRect(drawX + 1, drawY + 20 + Ui.rowHeight * i + 1, drawWidth - 3, Ui.rowHeight - 2);
                }
                if (useLocked && i == 1) {
                    g.setColor(8355711);
                } else {
                    g.setColor(0);
                }
                g.drawString(labels[i], originX + (screenWidth >> 1), drawY + 20 + Ui.textOffsetY + Ui.rowHeight * i, 17);
            }
        }
        Ui.drawSoftKey(g, (byte) 6);
        Ui.drawSoftKey(g, (byte) 2);
    }

    /**
     * States: 0 is the list, 1 a description, 4 a message, 10 a three-entry menu (describe, use,
     * equip) for type-3 stacks, and 11 a two-entry menu (describe, equip) for types 0, 1 and 7. A
     * stack of any other type opens its description directly.
     */
    private void handleKeyItemPage(int keyCode) {
        if (transitionDelay != 0) {
            return;
        }
        switch (keyCode) {
            case 2:  // up
                if (state == 0) {
                    Ui.list.move(2);
                    host.playSound(17);
                    break;
                }
                if (state == 1) {
                    Ui.scroll(true);
                    break;
                }
                if (state == 10) {
                    if (Ui.cursor > 0) {
                        Ui.cursor--;
                        host.playSound(17);
                    }
                    // After a normal step up, landing on entry 1 while effect 2 is active steps
                    // once more, so up from entry 2 goes to 0. Down does the mirror case, from 0
                    // to 2.
                    if (Ui.cursor == 1 && PlayerData.player.statusTimers[2] > 0) {
                        Ui.cursor--;
                    }
                    break;
                }
                if (state > 10 && Ui.cursor > 0) {
                    Ui.cursor--;
                    host.playSound(17);
                }
                break;
            case 4:  // left
                if (state == 0) {
                    Ui.list.selected = Math.max(0, Ui.list.selected - Ui.list.visibleRows);
                    Ui.list.top = Math.max(0, Ui.list.top - Ui.list.visibleRows);
                    host.playSound(17);
                }
                break;
            case 5:  // select
                if (state == 0) {
                    if (PlayerData.items != null) {
                        // The row key is the inventory index, stored when the list was built.
                        itemIndex = Ui.list.entries[Ui.list.selected].key;
                        selectedItem = PlayerData.items[itemIndex];
                        switch (selectedItem.type) {
                            case 0:
                            case 1:
                            case 7:
                                labels = new String[2];
                                labels[0] = Texts.itemActions[4];
                                labels[1] = Texts.itemActions[1];
                                state = 11;
                                break;
                            case 3:
                                labels = new String[3];
                                labels[0] = Texts.itemActions[4];
                                labels[1] = Texts.itemActions[0];
                                labels[2] = Texts.itemActions[1];
                                state = 10;
                                break;
                            default:
                                Ui.textPanel.setText(Rules.itemDescription(selectedItem));
                                Ui.resetScroll();
                                // savedState is 0 here, so back from this description returns to
                                // the list.
                                savedState = state;
                                state = 1;
                                break;
                        }
                        Ui.cursor = 0;
                    }
                    break;
                }
                if (state == 10) {
                    // Saving 10 lets back from the description return to this menu instead of the
                    // list.
                    savedState = state;
                    switch (Ui.cursor) {
                        case 0:
                            if (selectedItem != null) {
                                Ui.textPanel.setText(Rules.itemDescription(selectedItem));
                                Ui.resetScroll();
                            }
                            state = 1;
                            break;
                        case 1:
                            if (Rules.meetsRequirement(selectedItem)) {
                                // The position is saved first so it can be restored after the list
                                // is rebuilt, possibly one row shorter.
                                savedIndex = Ui.list.selected;
                                savedOffset = Ui.list.top;
                                // A refused use shows a message, a separate one for item id 40,
                                // and returns without changing state, so the menu stays open.
                                if (!host.canUseItem(selectedItem)) {
                                    if (selectedItem.id == 40) {
                                        GameCanvas.showMessage(Texts.messages[14]);
                                    } else {
                                        GameCanvas.showMessage(Texts.messages[6]);
                                    }
                                    return;
                                }
                                if (host.useItem(host.hero.index, selectedItem)) {
                                    host.playUseEffect(selectedItem);
                                    // When removeItem returns true, the list is rebuilt from
                                    // PlayerData.items and the checked flags after itemIndex move
                                    // down by one. That keeps each flag with the inventory entry
                                    // it followed.
                                    if (PlayerData.removeItem(selectedItem, 1)) {
                                        System.arraycopy(checked, itemIndex + 1, checked, itemIndex, checked.length - itemIndex - 1);
                                        Ui.list.clear();
                                        labels = new String[2];
                                        if (PlayerData.items != null) {
                                            for (int i = 0; i < PlayerData.items.length; i++) {
                                                labels[0] = Rules.itemName(PlayerData.items[i]);
                                                Ui.list.add(i, labels, labelWidths);
                                            }
                                        }
                                    }
                                }
                                // If the saved row still exists it is kept, and top is clamped to
                                // the last full page. Otherwise cursor and top step back one:
                                // using up the last of five rows, saved as row 4 at top 1, gives
                                // row 3 at top 0.
                                if (savedIndex < Ui.list.size) {
                                    Ui.list.selected = savedIndex;
                                    Ui.list.top = Math.min(savedOffset, Math.max(0, Ui.list.size - Ui.list.visibleRows));
                                } else {
                                    Ui.list.selected = savedIndex - 1;
                                    Ui.list.top = Math.max(0, savedOffset - 1);
                                }
                                host.updateInventory();
                                state = 0;
                                break;
                            }
                            // Requirement not met: uiText[25] is shown in the message popup.
                            Ui.resetScroll();
                            Ui.textPanel.setText(Texts.uiText[25]);
                            state = 4;
                            break;
                        case 2:
                            if (!Rules.meetsRequirement(selectedItem)) {
                                Ui.resetScroll();
                                Ui.textPanel.setText(Texts.uiText[25]);
                                state = 4;
                                return;
                            }
                            // Type 0 goes straight to slot 0 and type 1 to slot 1, moving the
                            // checkmark from the stack that held the slot. Other types go to the
                            // slot picker (mode 10) after the list position is saved.
                            if (selectedItem.type == 0) {
                                hasChanged = true;
                                if (PlayerData.equipped[0] > -1) {
                                    checked[PlayerData.equipped[0]] = false;
                                }
                                checked[itemIndex] = true;
                                PlayerData.equipped[0] = (short) itemIndex;
                                PlayerData.recalculate();
                                state = 0;
                                break;
                            }
                            if (selectedItem.type == 1) {
                                if (PlayerData.equipped[1] > -1) {
                                    checked[PlayerData.equipped[1]] = false;
                                }
                                checked[itemIndex] = true;
                                PlayerData.equipped[1] = (short) itemIndex;
                                PlayerData.recalculate();
                                state = 0;
                                break;
                            }
                            // itemIndex stays set for the picker, which writes it into the chosen
                            // slot.
                            mode = 10;
                            savedIndex = Ui.list.selected;
                            savedOffset = Ui.list.top;
                            refresh();
                            break;
                        default:
                            break;
                    }
                    break;
                }
                // Same describe and equip logic as state 10, with equip at entry 1 and no use
                // entry.
                if (state == 11) {
                    savedState = state;
                    switch (Ui.cursor) {
                        case 0:
                            if (selectedItem != null) {
                                Ui.textPanel.setText(Rules.itemDescription(selectedItem));
                                Ui.resetScroll();
                            }
                            state = 1;
                            break;
                        case 1:
                            if (!Rules.meetsRequirement(selectedItem)) {
                                Ui.resetScroll();
                                Ui.textPanel.setText(Texts.uiText[25]);
                                state = 4;
                                return;
                            }
                            if (selectedItem.type == 0) {
                                hasChanged = true;
                                if (PlayerData.equipped[0] > -1) {
                                    checked[PlayerData.equipped[0]] = false;
                                }
                                checked[itemIndex] = true;
                                PlayerData.equipped[0] = (short) itemIndex;
                                PlayerData.recalculate();
                                state = 0;
                                break;
                            }
                            if (selectedItem.type == 1) {
                                if (PlayerData.equipped[1] > -1) {
                                    checked[PlayerData.equipped[1]] = false;
                                }
                                checked[itemIndex] = true;
                                PlayerData.equipped[1] = (short) itemIndex;
                                PlayerData.recalculate();
                                state = 0;
                                break;
                            }
                            savedIndex = Ui.list.selected;
                            savedOffset = Ui.list.top;
                            mode = 10;
                            refresh();
                            break;
                        default:
                            break;
                    }
                }
                break;
            case 6:  // right
                if (state == 0) {
                    Ui.list.selected = Math.min(Ui.list.size - 1, Ui.list.selected + Ui.list.visibleRows);
                    Ui.list.top = Math.min(Math.max(0, Ui.list.size - Ui.list.visibleRows), Ui.list.top + Ui.list.visibleRows);
                    host.playSound(17);
                }
                break;
            case 8:  // down
                if (state == 0) {
                    Ui.list.move(8);
                    host.playSound(17);
                    break;
                }
                if (state == 1) {
                    Ui.scroll(false);
                    break;
                }
                if (state == 10) {
                    if (Ui.cursor < labels.length - 1) {
                        Ui.cursor++;
                        host.playSound(17);
                    }
                    if (Ui.cursor == 1 && PlayerData.player.statusTimers[2] > 0) {
                        Ui.cursor++;
                    }
                    break;
                }
                if (state > 10 && Ui.cursor < labels.length - 1) {
                    Ui.cursor++;
                    host.playSound(17);
                }
                break;
            case 11:  // back
                // Back: from the list to the main menu, clearing savedIndex; from the description
                // to savedState; from the message or a menu to the list.
                if (state == 0) {
                    savedIndex = 0;
                    mode = 0;
                    refresh();
                    break;
                }
                if (state == 1) {
                    state = savedState;
                    break;
                }
                if (state == 4) {
                    state = 0;
                    break;
                }
                if (state >= 10) {
                    state = 0;
                }
                break;
            default:
                break;
        }
    }

    /**
     * Opens the recipe list for subMode. It clears both popups, sizes recipePanel for the two-row
     * materials box under the list, and lets buildChoices fill the rows. With no recipe to show,
     * items stays null and the screen opens on the uiText[25] message, where back leaves the
     * screen.
     */
    private void openCrafting() {
        state = 0;
        dialogState = 0;
        Ui.textPanel.setFont(Ui.font);
        Ui.textPanel.setColor(0);
        recipePanel.setFont(Ui.font);
        // recipePanel is narrowed by two arrow widths so that page arrows fit on either side of
        // the materials box.
        recipePanel.setSize(screenWidth - (margin << 2) - (Ui.arrowSize << 1), Ui.rowHeight << 1);
        recipePanel.setColor(0);
        host.menuState.page = 0;
        Ui.list.setup(screenWidth - (margin << 2), screenHeight - 20 - 20 - Ui.rowHeight * 4 - (margin << 1), Ui.font,
                screenWidth - (margin << 2), Ui.rowHeight, 0, 1);
        labels = new String[1];
        labelWidths = new int[1];
        labelWidths[0] = screenWidth - (margin << 3) - 16;
        // Text ids of the two slot rows, filled in by buildCandidates.
        Ui.lineTextIds = new int[3];
        // rowWidth here is the icon column of each cell: 16 pixels plus two margins.
        rowWidth = 16 + (margin << 1);
        buildChoices();
        if (items == null) {
            dialogState = 1;
            Ui.textPanel.setSize(114 - (margin << 1), Ui.rowHeight << 1);
            Ui.textPanel.setText(Texts.uiText[25]);
        }
    }

    /**
     * State 0 shows the recipe list and, below it, the materials box for the highlighted recipe,
     * paged by host.menuState.page. States 1 and 2 show the two slot rows above the candidate
     * list, and state 2 adds the quantity popup. dialogState 1 or 2 overlays a message or a
     * description.
     */
    private void paintCrafting(Graphics g) {
        Draw.window(g, originX, originY, screenWidth, screenHeight);
        g.setFont(Ui.font);
        g.setColor(16514043);
        g.drawString(Texts.categoryNames[subMode], originX + (screenWidth >> 1), originY + (20 - Ui.fontHeight >> 1), 17);
        int contentY = originY + 20 + 20;
        if (state == 0 && items != null) {
            int textY = originY + 20 + (20 - Ui.fontHeight >> 1);
            g.setColor(16777215);
            g.drawString(new StringBuffer().append(Ui.list.selected + 1).append("/").append(Ui.list.size).toString(),
                    originX + screenWidth - (margin << 1), textY, 24);
            int headerY = originY + 20 + 20 + margin;
            g.setClip(0, 0, 240, 320);
            drawRow(g, headerY, Texts.uiText[2], null);
            visibleCount = Math.min(Ui.list.size, Ui.list.visibleRows);
            int listY = headerY + Ui.rowHeight;
            for (int i = visibleCount - 1; i >= 0; i--) {
                int idx = i + Ui.list.top;
                highlighted = idx == Ui.list.selected;
                g.setClip(0, 0, 240, 320);
                Draw.cell(g, originX + (margin << 1), listY + Ui.rowHeight * i, screenWidth - (margin << 2), Ui.rowHeight, rowWidth, 1,
                        highlighted);
                Draw.itemIcon(g, items[Ui.list.entries[idx].key], originX + margin * 3, listY + Ui.rowHeight * i + (Ui.rowHeight - 16 >> 1));
                // enabledFlags is indexed by row. Recipes the inventory cannot pay for are still
                // listed but drawn in another colour.
                if (enabledFlags[idx]) {
                    g.setColor(0);
                } else {
                    g.setColor(8487297);
                }
                TextRenderer.draw(g, Ui.list.entries[idx].textIds[0], originX + margin * 5 + 16, listY + Ui.rowHeight * i + Ui.textOffsetY,
                        labelWidths[0], Ui.rowHeight, 0, highlighted);
            }
            g.setClip(0, 0, 240, 320);
            // The materials box is two rows high and starts three rows above the bottom of the
            // window.
            int panelY = originY + screenHeight - Ui.rowHeight * 3;
            g.setColor(16514043);
            g.fillRect(originX + (margin << 1), panelY, screenWidth - (margin << 2), Ui.rowHeight << 1);
            g.setColor(4796180);
            g.drawRect(originX + (margin << 1), panelY, screenWidth - (margin << 2) - 1, (Ui.rowHeight << 1) - 1);
            // recipePanel draws one page at a time; the side arrows show earlier or later pages.
            recipePanel.drawPage(g, originX + (margin << 1) + Ui.arrowSize, panelY, host.menuState.page);
            if (recipePanel.pageCount() > 1) {
                if (host.menuState.page > 0) {
                    Draw.arrow(g, originX + (margin << 1), panelY + ((Ui.rowHeight << 1) - Ui.arrowSize >> 1), Ui.arrowSize,
                            Ui.arrowSize, 8, 16776960, 0);
                }
                if (host.menuState.page < recipePanel.pageCount() - 1) {
                    Draw.arrow(g, originX + screenWidth - (margin << 1) - Ui.arrowSize,
                            panelY + ((Ui.rowHeight << 1) - Ui.arrowSize >> 1), Ui.arrowSize, Ui.arrowSize, 2, 16776960, 0);
                }
            }
        } else if (state == 1 || state == 2) {
            int slotY = contentY + margin;
            for (int i = 1; i >= 0; i--) {
                highlighted = i == Ui.cursor;
                g.setClip(0, 0, 240, 320);
                Draw.cell(g, originX + (margin << 1), slotY + Ui.rowHeight * i, screenWidth - (margin << 2), Ui.rowHeight, rowWidth, 1,
                        highlighted);
                // An empty slot draws a plain 16x16 square instead of an icon. A filled slot draws
                // its name from the text id that buildCandidates put in Ui.lineTextIds.
                if (slots[i] != null) {
                    Draw.itemIcon(g, slots[i], originX + margin * 3, slotY + Ui.rowHeight * i + (Ui.rowHeight - 16 >> 1));
                    g.setColor(0);
                    TextRenderer.draw(g, Ui.lineTextIds[i], originX + rowWidth + margin * 3, slotY + Ui.rowHeight * i + Ui.textOffsetY,
                            labelWidths[0], Ui.rowHeight, 20, highlighted);
                } else {
                    g.setClip(0, 0, 240, 320);
                    g.setColor(0);
                    g.fillRect(originX + margin * 3, slotY + Ui.rowHeight * i + (Ui.rowHeight - 16 >> 1), 16, 16);
                }
            }
            // The candidate header starts a margin below the two slot rows.
            int headerY = slotY + ((Ui.rowHeight << 1) + margin);
            g.setClip(0, 0, 240, 320);
            drawRow(g, headerY, Texts.uiText[2], Texts.uiText[3]);
            g.setClip(0, 0, 240, 320);
            int listY = headerY + Ui.rowHeight;
            visibleCount = Math.min(Ui.list.size, Ui.list.visibleRows);
            // Leaves room after the name for a two-digit stack count.
            int nameWidth = screenWidth - margin * 9 - 16 - Ui.font.stringWidth("88");
            for (int i = visibleCount - 1; i >= 0; i--) {
                int idx = i + Ui.list.top;
                // Candidate rows are highlighted only while the list has focus (listFocused).
                highlighted = listFocused && idx == Ui.list.selected;
                Draw.cell(g, originX + (margin << 1), listY + Ui.rowHeight * i, screenWidth - (margin << 2), Ui.rowHeight, rowWidth, 1,
                        highlighted);
                // Candidate keys are inventory indices, so the icon, name and count come straight
                // from PlayerData.items.
                Draw.itemIcon(g, PlayerData.items[Ui.list.entries[idx].key], originX + margin * 3,
                        listY + Ui.rowHeight * i + (Ui.rowHeight - 16 >> 1));
                g.setColor(0);
                TextRenderer.draw(g, Ui.list.entries[idx].textIds[0], originX + margin * 3 + rowWidth, listY + Ui.rowHeight * i + Ui.textOffsetY,
                        nameWidth, Ui.rowHeight, 20, highlighted);
                g.setClip(0, 0, 240, 320);
                g.drawString(new StringBuffer().append(PlayerData.items[Ui.list.entries[idx].key].count).toString(),
                        originX + screenWidth - margin * 3, listY + Ui.rowHeight * i + Ui.textOffsetY, 24);
            }
            int arrowY = listY - Ui.rowHeight + (Ui.rowHeight - Ui.arrowSize >> 1);
            g.setClip(0, 0, 240, 320);
            // Both arrows are always drawn; only their colour argument changes when nothing lies
            // further in that direction.
            if (Ui.list.top > 0) {
                Draw.arrow(g, originX + (screenWidth >> 1) - Ui.arrowSize - margin, arrowY, Ui.arrowSize, Ui.arrowSize, 1, 16776960, 0);
            } else {
                Draw.arrow(g, originX + (screenWidth >> 1) - Ui.arrowSize - margin, arrowY, Ui.arrowSize, Ui.arrowSize, 1, 1, 0);
            }
            if (Ui.list.top + Ui.list.visibleRows < Ui.list.size) {
                Draw.arrow(g, originX + (screenWidth >> 1) + margin, arrowY, Ui.arrowSize, Ui.arrowSize, 4, 16776960, 0);
            } else {
                Draw.arrow(g, originX + (screenWidth >> 1) + margin, arrowY, Ui.arrowSize, Ui.arrowSize, 4, 1, 0);
            }
        }
        if (state == 2) {
            drawWidth = 114;
            drawHeight = (Ui.rowHeight << 1) + 20;
            drawX = originX + (screenWidth - drawWidth >> 1);
            drawY = originY + (screenHeight - drawHeight >> 1);
            g.setClip(0, 0, 240, 320);
            Draw.popup(g, drawX, drawY, drawHeight);
            g.setColor(16777215);
            g.drawString(Texts.uiText[3], drawX + margin, drawY + Ui.textOffsetY, 20);
            // The quantity popup arrows follow the same colour rule against the bounds 1 and
            // maxCount, with the value centred in the first row.
            if (quantity > 1) {
                Draw.arrow(g, drawX + (margin << 1), drawY + 20 + (Ui.rowHeight - Ui.arrowSize >> 1), Ui.arrowSize, Ui.arrowSize, 8,
                        16776960, 0);
            } else {
                Draw.arrow(g, drawX + (margin << 1), drawY + 20 + (Ui.rowHeight - Ui.arrowSize >> 1), Ui.arrowSize, Ui.arrowSize, 8, 1,
                        0);
            }
            if (quantity < maxCount) {
                Draw.arrow(g, drawX + drawWidth - (margin << 1) - Ui.arrowSize, drawY + 20 + (Ui.rowHeight - Ui.arrowSize >> 1),
                        Ui.arrowSize, Ui.arrowSize, 2, 16776960, 0);
            } else {
                Draw.arrow(g, drawX + drawWidth - (margin << 1) - Ui.arrowSize, drawY + 20 + (Ui.rowHeight - Ui.arrowSize >> 1),
                        Ui.arrowSize, Ui.arrowSize, 2, 1, 0);
            }
            g.setColor(0);
            g.drawString(new StringBuffer().append(quantity).toString(), drawX + (drawWidth >> 1), drawY + 20 + Ui.textOffsetY, 17);
        }
        if (dialogState == 1) {
            drawWidth = 114;
            drawHeight = Ui.rowHeight * 3 + 20;
            drawX = originX + (screenWidth - drawWidth >> 1);
            drawY = originY + (screenHeight - drawHeight >> 1);
            g.setClip(0, 0, 240, 320);
            Draw.popup(g, drawX, drawY, drawHeight);
            g.setColor(0);
            Ui.textPanel.drawAligned(g, drawX + margin, drawY + 20, 20, 0, true);
        } else if (dialogState == 2) {
            drawScrollPanel(g);
        }
        if (state == 0) {
            Ui.drawSoftKey(g, (byte) 5);
        } else if (state == 1) {
            if (slots[0] != null && slots[1] != null) {
                Ui.drawSoftKey(g, (byte) 1);
            } else {
                Ui.drawSoftKey(g, (byte) 6);
            }
        } else if (state == 2) {
            Ui.drawSoftKey(g, (byte) 1);
        } else {
            Ui.drawSoftKey(g, (byte) 6);
        }
        Ui.drawSoftKey(g, (byte) 2);
    }

    /**
     * Handles the recipe list (0), the slot step (1) and the quantity popup (2), and an open
     * dialog (1 message, 2 description) takes priority over all three. In state 2, up and down
     * step by 10 and left and right by 1, never past maxCount or below 1. Unlike most handlers
     * here, it does not check transitionDelay.
     */
    private void handleKeyCrafting(int keyCode) {
        switch (keyCode) {
            case 2:  // up
                if (dialogState > 0) {
                    if (dialogState == 2) {
                        Ui.scroll(true);
                    }
                    return;
                }
                if (state == 0) {
                    Ui.list.move(keyCode);
                    host.playSound(17);
                    // itemIndex follows the recipe id of the highlighted row, and the materials
                    // text and its page are reset to match.
                    itemIndex = matchIndices[Ui.list.selected];
                    recipePanel.setText(recipeText(Recipes.ingredients[itemIndex][0], Recipes.ingredients[itemIndex][1], items[Ui.list.selected]));
                    host.menuState.page = 0;
                    break;
                }
                if (state == 1) {
                    if (!listFocused) {
                        // Moving between the two slot rows rebuilds the candidate list for the
                        // slot now under the cursor.
                        if (Ui.cursor == 1) {
                            Ui.cursor = 0;
                            host.playSound(17);
                            buildCandidates();
                        }
                        break;
                    }
                    Ui.list.move(keyCode);
                    break;
                }
                if (state == 2 && quantity < maxCount) {
                    // Example: quantity 5 with maxCount 12 goes to 12 on up, and down from 12
                    // gives 2.
                    quantity = Math.min(quantity + 10, maxCount);
                }
                break;
            case 4:  // left
                if (dialogState > 0) {
                    return;
                }
                if (state == 0) {
                    if (host.menuState.page > 0) {
                        host.menuState.page--;
                    }
                    break;
                }
                if (state == 2 && quantity > 1) {
                    quantity--;
                }
                break;
            case 5:  // select
                if (dialogState > 0) {
                    return;
                }
                if (state == 0) {
                    // A recipe the inventory cannot pay for shows uiText[25] instead of opening
                    // the slot step.
                    if (!enabledFlags[Ui.list.selected]) {
                        dialogState = 1;
                        Ui.textPanel.reset();
                        Ui.textPanel.setSize(114 - (margin << 1), Ui.rowHeight << 2);
                        Ui.textPanel.setText(Texts.uiText[25]);
                        Ui.resetScroll();
                        break;
                    }
                    // The list position is saved because the slot step reuses Ui.list for
                    // candidates.
                    savedIndex = Ui.list.selected;
                    savedOffset = Ui.list.top;
                    slots[0] = null;
                    slots[1] = null;
                    listFocused = false;
                    Ui.cursor = 0;
                    buildCandidates();
                    state = 1;
                    break;
                }
                if (state == 1) {
                    // First press only moves focus into the candidate list, and only when
                    // buildCandidates found at least one candidate.
                    if (!listFocused) {
                        if (candidateIndices != null) {
                            listFocused = true;
                        }
                        break;
                    }
                    // After a pick, focus returns to the slot rows, and the list is rebuilt so the
                    // slot row shows the new name.
                    listFocused = false;
                    // List row n matches candidateIndices[n] because buildCandidates adds the row and
                    // the index in the same order.
                    slots[Ui.cursor] = PlayerData.items[candidateIndices[Ui.list.selected]];
                    buildCandidates();
                    break;
                }
                // Performs the craft of quantity units. The branch is picked by which range of
                // Recipes.groupEnds the recipe id itemIndex falls in, and the ranges match the
                // ones key 10 used to build craftResult. In every branch but the last, the count
                // actually given is capped so an existing stack of the same item stays at most 99:
                // holding 95 with quantity 10 gives 4.
                if (state == 2) {
                    if (itemIndex < Recipes.groupEnds[1]) {
                        // Skill training runs once per unit and the gains are summed into one
                        // message; results with skill 5 or -10 do not train.
                        if (craftResult.skill != 5 && craftResult.skill != -10) {
                            int gained = 0;
                            for (int remaining = quantity; remaining > 0; remaining--) {
                                gained += Rules.trainSkill((byte) 0, craftResult.skill, craftResult.tier);
                            }
                            if (gained > 0) {
                                GameCanvas.showMessage(new StringBuffer().append(Texts.messages[0]).append(Texts.statNames[14 + craftResult.skill])
                                        .append(Texts.uiText[12]).append(gained).toString());
                            }
                        }
                        int count = quantity;
                        int existing = Draw.indexOf(PlayerData.items, craftResult);
                        if (existing >= 0) {
                            count = Math.min(count, 99 - PlayerData.items[existing].count);
                        }
                        if (count == 1) {
                            GameCanvas.showMessage(new StringBuffer().append(Texts.messages[0]).append(Rules.itemName(craftResult)).toString());
                        } else {
                            GameCanvas.showMessage(new StringBuffer().append(Texts.messages[0]).append(Rules.itemName(craftResult)).append("\u00d7")
                                    .append(count).toString());
                        }
                        // The count is set last and matches the number shown in the message;
                        // addItem receives it below.
                        craftResult.count = (byte) count;
                    } else if (itemIndex < Recipes.groupEnds[6]) {
                        // The amount comes from Rules.craftAmount, fed the result's third stat
                        // value negated and clamped at zero, so it need not equal quantity.
                        int count = Rules.craftAmount((byte) 0, (byte) Math.max(0, -Rules.itemStats(craftResult)[2]), quantity);
                        int existing = Draw.indexOf(PlayerData.items, craftResult);
                        if (existing >= 0) {
                            count = Math.min(count, 99 - PlayerData.items[existing].count);
                        }
                        if (count == 1) {
                            GameCanvas.showMessage(new StringBuffer().append(Texts.messages[0]).append(Rules.itemName(craftResult)).toString());
                        } else {
                            GameCanvas.showMessage(new StringBuffer().append(Texts.messages[0]).append(Rules.itemName(craftResult)).append("\u00d7")
                                    .append(count).toString());
                        }
                        craftResult.count = (byte) count;
                    } else if (itemIndex < Recipes.groupEnds[7]) {
                        // Subtraction binds tighter than &, so the argument is (id - 28) & 3: id
                        // 30 gives 2 and id 33 gives 1.
                        int count = Rules.craftAmountBySkill((byte) 0, (byte) (craftResult.id - 28 & 3), craftResult.grade, quantity);
                        int existing = Draw.indexOf(PlayerData.items, craftResult);
                        if (existing >= 0) {
                            count = Math.min(count, 99 - PlayerData.items[existing].count);
                        }
                        if (count == 1) {
                            GameCanvas.showMessage(new StringBuffer().append(Texts.messages[0]).append(Rules.itemName(craftResult)).toString());
                        } else {
                            GameCanvas.showMessage(new StringBuffer().append(Texts.messages[0]).append(Rules.itemName(craftResult)).append("\u00d7")
                                    .append(count).toString());
                        }
                        craftResult.count = (byte) count;
                    } else if (itemIndex < Recipes.groupEnds[10]) {
                        // This range trains with the result's grade and quantity, and the count
                        // starts from quantity.
                        Rules.trainRecipe((byte) 0, craftResult.grade, quantity);
                        int count = quantity;
                        int existing = Draw.indexOf(PlayerData.items, craftResult);
                        if (existing >= 0) {
                            count = Math.min(count, 99 - PlayerData.items[existing].count);
                        }
                        if (count == 1) {
                            GameCanvas.showMessage(new StringBuffer().append(Texts.messages[0]).append(Rules.itemName(craftResult)).toString());
                        } else {
                            GameCanvas.showMessage(new StringBuffer().append(Texts.messages[0]).append(Rules.itemName(craftResult)).append("\u00d7")
                                    .append(count).toString());
                        }
                        craftResult.count = (byte) count;
                    } else {
                        // Recipes at or past groupEnds[10] are merges. The host is told through
                        // onCrafted, and the count is quantity, with no 99 cap applied in this
                        // branch.
                        GameCanvas.showMessage(new StringBuffer().append(Texts.messages[0]).append(Rules.itemName(craftResult)).toString());
                        host.onCrafted(craftResult, subMode);
                        craftResult.count = (byte) quantity;
                    }
                    // Each slot's stack loses the per-unit ingredient count times quantity. At 2 per
                    // unit and quantity 3, 6 are removed.
                    PlayerData.removeItem(slots[0], Recipes.ingredients[itemIndex][0].count * quantity);
                    PlayerData.removeItem(slots[1], Recipes.ingredients[itemIndex][1].count * quantity);
                    // craftResult itself is passed to addItem and the field is then cleared, so
                    // the next craft builds a fresh Item.
                    PlayerData.addItem(craftResult);
                    craftResult = null;
                    host.updateInventory();
                    state = 0;
                    host.menuState.page = 0;
                    Ui.cursor = 0;
                    // Back to the recipe list. buildChoices rebuilds the rows first and the saved
                    // row is restored afterwards, so itemIndex and the materials text are
                    // recomputed from the restored row rather than the one buildChoices used.
                    Ui.list.resize(screenWidth, screenHeight - 6 * Ui.rowHeight);
                    Ui.list.clear();
                    selectedItem = null;
                    buildChoices();
                    Ui.list.selected = savedIndex;
                    Ui.list.top = savedOffset;
                    itemIndex = matchIndices[Ui.list.selected];
                    recipePanel.setText(recipeText(Recipes.ingredients[itemIndex][0], Recipes.ingredients[itemIndex][1], items[Ui.list.selected]));
                }
                break;
            case 6:  // right
                if (dialogState > 0) {
                    return;
                }
                if (state == 0) {
                    // Page right stops at the last page of recipePanel.
                    if (host.menuState.page < recipePanel.pageCount() - 1) {
                        host.menuState.page++;
                    }
                    break;
                }
                if (state == 2 && quantity < maxCount) {
                    quantity++;
                }
                break;
            case 8:  // down
                if (dialogState > 0) {
                    if (dialogState == 2) {
                        Ui.scroll(false);
                    }
                    return;
                }
                if (state == 0) {
                    Ui.list.move(keyCode);
                    host.playSound(17);
                    itemIndex = matchIndices[Ui.list.selected];
                    recipePanel.setText(recipeText(Recipes.ingredients[itemIndex][0], Recipes.ingredients[itemIndex][1], items[Ui.list.selected]));
                    host.menuState.page = 0;
                    break;
                }
                if (state == 1) {
                    if (!listFocused) {
                        if (Ui.cursor == 0) {
                            Ui.cursor = 1;
                            host.playSound(17);
                            buildCandidates();
                        }
                        break;
                    }
                    Ui.list.move(keyCode);
                    break;
                }
                if (state == 2 && quantity > 1) {
                    quantity = Math.max(1, quantity - 10);
                }
                break;
            case 10:
                if (dialogState > 0) {
                    return;
                }
                // Key 10 on the list opens the highlighted result's description as dialog 2.
                if (state == 0) {
                    dialogState = 2;
                    Ui.textPanel.reset();
                    Ui.textPanel.setSize(114 - (margin << 1), screenHeight - 40 - 20 - 20 - Ui.rowHeight - (margin << 1));
                    Ui.textPanel.setText(Rules.itemDescription(items[Ui.list.selected]));
                    Ui.resetScroll();
                    break;
                }
                if (state == 1) {
                    // Both slots must be filled; otherwise key 10 does nothing in this state.
                    if (slots[0] != null && slots[1] != null) {
                        quantity = 1;
                        // When both ingredients are the same item, one stack pays for both: 10
                        // held at 2 + 1 per unit gives 3. Otherwise the limit is the smaller of
                        // the two ratios: 7 / 2 = 3 and 5 / 1 = 5 give 3.
                        if (Item.compare(Recipes.ingredients[itemIndex][0], Recipes.ingredients[itemIndex][1]) == 0) {
                            maxCount = slots[0].count / (Recipes.ingredients[itemIndex][0].count + Recipes.ingredients[itemIndex][1].count);
                        } else {
                            maxCount = Math.min(slots[0].count / Recipes.ingredients[itemIndex][0].count,
                                    slots[1].count / Recipes.ingredients[itemIndex][1].count);
                        }
                        craftResult = null;
                        // The same recipe-id ranges as the select path decide how the result is
                        // made: forged from the slots, built as a fixed Item from Recipes.results,
                        // or merged from the slots.
                        if (itemIndex < Recipes.groupEnds[1]) {
                            craftResult = Rules.forgeItem(0, Recipes.results[itemIndex][0], slots);
                        } else if (itemIndex < Recipes.groupEnds[6]) {
                            craftResult = new Item(Recipes.results[itemIndex][0], (byte) -10, (byte) -20, (byte) Recipes.results[itemIndex][1], 1);
                        } else if (itemIndex < Recipes.groupEnds[7]) {
                            craftResult = new Item(Recipes.results[itemIndex][0], (byte) -10, (byte) -20, (byte) Recipes.results[itemIndex][1], 1);
                        } else if (itemIndex < Recipes.groupEnds[10]) {
                            craftResult = new Item(Recipes.results[itemIndex][0], (byte) 5, (byte) 15, (byte) Recipes.results[itemIndex][1], 1);
                        } else {
                            craftResult = Rules.mergeItems(slots);
                        }
                        // A null result shows uiText[34] in the message dialog and nothing is crafted.
                        if (craftResult == null) {
                            dialogState = 1;
                            Ui.textPanel.setSize(114 - (margin << 1), Ui.rowHeight << 2);
                            Ui.textPanel.setText(Texts.uiText[34]);
                            return;
                        }
                        // Without a matching stack, the popup opens at the material limit. A stack
                        // below 99 also caps maxCount at the room left, so 95 held leaves 4. A
                        // stack at 99 or more shows uiText[28] instead.
                        int existing = Draw.indexOf(PlayerData.items, craftResult);
                        if (existing < 0) {
                            state = 2;
                            break;
                        }
                        if (PlayerData.items[existing].count < 99) {
                            state = 2;
                            maxCount = Math.min(maxCount, 99 - PlayerData.items[existing].count);
                            break;
                        }
                        dialogState = 1;
                        Ui.textPanel.reset();
                        Ui.textPanel.setSize(114 - (margin << 1), Ui.rowHeight << 2);
                        Ui.textPanel.setText(Texts.uiText[28]);
                        Ui.resetScroll();
                    }
                    break;
                }
                if (state == 2) {
                    // Key 10 in the quantity popup confirms through the select path.
                    handleKeyCrafting(5);
                }
                break;
            case 11:  // back
                // Closing a dialog when no recipe exists also leaves the screen: category 0
                // returns to host.returnState, and any other category goes back to the category
                // list.
                if (dialogState > 0) {
                    dialogState = 0;
                    if (items == null) {
                        if (subMode == 0) {
                            host.state = host.returnState;
                        } else {
                            mode = 11;
                            refresh();
                        }
                    }
                    return;
                }
                if (state == 0) {
                    // subMode 0 is set when the category list is skipped and for workshop type 2,
                    // so back returns to host.returnState rather than to a category list.
                    if (subMode == 0) {
                        host.state = host.returnState;
                        break;
                    }
                    mode = 11;
                    refresh();
                    break;
                }
                if (state != 1 && state != 2) {
                    break;
                }
                // The saved row is set before buildChoices, which reads Ui.list.selected to pick
                // itemIndex and the materials text.
                state = 0;
                Ui.cursor = 0;
                Ui.list.resize(screenWidth, screenHeight - 6 * Ui.rowHeight);
                Ui.list.clear();
                Ui.list.selected = savedIndex;
                Ui.list.top = savedOffset;
                selectedItem = null;
                buildChoices();
                break;
            default:
                break;
        }
    }

    /**
     * Rebuilds Ui.list for the slot under Ui.cursor. It first adds two text entries with the slot
     * names, whose ids go to Ui.lineTextIds for the slot rows, then one row per inventory stack
     * that can fill this slot. The row key, candidateList and candidateIndices refer to the same
     * stack and are added together.
     */
    private void buildCandidates() {
        int[] nameWidths = new int[1];
        nameWidths[0] = screenWidth - margin * 9 - 16 - Ui.font.stringWidth("88");
        Ui.list.clear();
        for (int i = 0; i < 2; i++) {
            if (slots[i] != null) {
                Ui.lineTextIds[i] = Ui.list.addText(Rules.itemName(slots[i]), labelWidths[0]);
            } else {
                Ui.lineTextIds[i] = Ui.list.addText(" ", labelWidths[0]);
            }
        }
        candidateList = null;
        candidateIndices = null;
        if (PlayerData.items != null) {
            // 0: any matching stack, 1: tier must match the other material, 2: limited by skill level
            int filterMode = 0;
            // cost starts as the recipe's ingredient for this slot. The branches below replace it
            // with a modified copy, so the shared Recipes entry is not changed here.
            Item cost = Recipes.ingredients[itemIndex][Ui.cursor];
            // In effect: unless this is recipe 0 or 1 on slot 1. That pair uses filterMode 2,
            // which limits the second material by skill level.
            if (itemIndex != 0 && itemIndex != 1 || Ui.cursor != 1) {
                if (itemIndex == 3) {
                    // (cursor + 1) & 1 is the other slot, so 0 gives 1 and 1 gives 0. For recipe 3
                    // this slot's skill must be 3 minus the other slot's, so an other skill of 1
                    // gives 2. With the other slot empty, skill -10 is used.
                    int otherIdx = Ui.cursor + 1 & 1;
                    byte skill = -10;
                    if (slots[otherIdx] != null) {
                        skill = (byte) (3 - slots[otherIdx].skill);
                    }
                    cost = new Item(cost.id, skill, cost.tier, cost.grade, cost.count);
                } else if (subMode == 10) {
                    // Category 10: slot 1 takes its tier from slot 0's grade as min(2, grade / 3),
                    // so grade 7 gives tier 2 and grade 4 gives tier 1. Slot 0 with slot 1 already
                    // filled instead filters by the same formula against slot 1's tier.
                    if (Ui.cursor == 1 && slots[0] != null) {
                        cost = new Item(cost.id, cost.skill, (byte) Math.min(2, slots[0].grade / 3), cost.grade, cost.count);
                    } else if (Ui.cursor == 0 && slots[1] != null) {
                        filterMode = 1;
                    }
                }
            } else {
                filterMode = 2;
            }
            for (int i = PlayerData.items.length - 1; i >= 0; i--) {
                if (Item.compare(PlayerData.items[i], cost) == 0) {
                    if (filterMode == 0) {
                        if (PlayerData.items[i].count >= cost.count) {
                            labels[0] = Rules.itemName(PlayerData.items[i]);
                            Ui.list.add(i, labels, nameWidths);
                            candidateList = Draw.appendItem(candidateList, PlayerData.items[i]);
                            candidateIndices = Draw.append(candidateIndices, i);
                        }
                    } else if (filterMode == 1) {
                        // filterMode 1 keeps stacks whose derived tier equals slot 1's tier; grade
                        // 5 gives 1 and matches tier 1.
                        if (Math.min(2, PlayerData.items[i].grade / 3) == slots[1].tier && PlayerData.items[i].count >= cost.count) {
                            labels[0] = Rules.itemName(PlayerData.items[i]);
                            Ui.list.add(i, labels, nameWidths);
                            candidateList = Draw.appendItem(candidateList, PlayerData.items[i]);
                            candidateIndices = Draw.append(candidateIndices, i);
                        }
                    } else if (filterMode == 2) {
                        // filterMode 2 always allows tier 0, allows tier 1 from skill level 3 and
                        // tier 2 from level 5, so level 4 allows tiers 0 and 1. Every mode also
                        // needs at least cost.count in the stack.
                        byte skillLevel = Rules.skillLevel(0, PlayerData.items[i].skill);
                        if ((skillLevel >= 5 && PlayerData.items[i].tier == 2 || skillLevel >= 3 && PlayerData.items[i].tier == 1
                                || PlayerData.items[i].tier == 0) && PlayerData.items[i].count >= cost.count) {
                            labels[0] = Rules.itemName(PlayerData.items[i]);
                            Ui.list.add(i, labels, nameWidths);
                            candidateList = Draw.appendItem(candidateList, PlayerData.items[i]);
                            candidateIndices = Draw.append(candidateIndices, i);
                        }
                    }
                }
            }
        }
    }

    /**
     * Builds the category popup for the current workshop: one row per id from Rules.categoriesFor,
     * titled from Texts.categoryNames, plus a last row labelled itemActions[2]. A workshop with a
     * single category skips the popup and opens crafting directly.
     */
    private void openCategories() {
        int[] categories = Rules.categoriesFor(GameCanvas.workshopType);
        String[] titles = new String[1];
        labelWidths = new int[1];
        labelWidths[0] = 114 - (margin << 1);
        Ui.list.setup(114, categories.length * Ui.rowHeight, Ui.font, labelWidths[0], Ui.rowHeight, 0, 1);
        for (int i = 0; i < categories.length; i++) {
            titles[0] = Texts.categoryNames[categories[i]];
            Ui.list.add(i, titles, labelWidths);
        }
        titles[0] = Texts.itemActions[2];
        Ui.list.add(categories.length, titles, labelWidths);
        // subMode 0 is used whatever that single category id is. The inner refresh sets
        // previousMode to 4, and the outer one keeps 4 because mode is now 4.
        if (categories.length == 1) {
            subMode = 0;
            mode = 4;
            refresh();
            return;
        }
        // previousMode still names the screen being left, so 4 means the player is returning from
        // crafting.
        if (previousMode == 4) {
            Ui.list.selected = savedCategoryIndex;
            Ui.list.top = savedCategoryOffset;
        }
    }

    /**
     * Draws the category popup at y 48 with a highlight bar behind the selected row. drawX is 16
     * while the list width plus 20 stays under 208; otherwise the list is centred within 220.
     */
    private void paintCategories(Graphics g) {
        if (208 > 20 + Ui.list.width) {
            drawX = 16;
        } else {
            drawX = 220 - Ui.list.width >> 1;
        }
        drawY = 48;
        drawHeight = 20 + Ui.rowHeight * Ui.list.size;
        drawWidth = 114;
        g.setClip(0, 0, 240, 320);
        g.setFont(Ui.font);
        Draw.popup(g, drawX, drawY, drawHeight);
        int listY = drawY + 20;
        g.setColor(8308732);
        g.fillRect(drawX + 2, drawY + 20 + Ui.rowHeight * Ui.list.selected + 2, Ui.list.width - 4, Ui.rowHeight - 4);
        g.setColor(0);
        for (int i = 0; i < Ui.list.size; i++) {
            boolean selected = i == Ui.list.selected;
            TextRenderer.draw(g, Ui.list.entries[i].textIds[0], drawX + margin, listY + Ui.rowHeight * i + Ui.textOffsetY, labelWidths[0],
                    Ui.rowHeight, 17, selected);
        }
        Ui.drawSoftKey(g, (byte) 6);
        Ui.drawSoftKey(g, (byte) 2);
    }

    /**
     * Select saves the cursor, then maps the row to subMode by workshop. Type 0: rows 0 to 4 give
     * 1 to 5 and row 5 leaves. Type 1 with guildRank(0) below 0: rows 0 to 2 give 9 to 11 and row
     * 3 leaves; otherwise rows 0 to 4 give 7 to 11 and row 5 leaves. Type 2 always gives 0. These
     * row numbers must follow the order that Rules.categoriesFor returns.
     */
    private void handleKeyCategory(int keyCode) {
        switch (keyCode) {
            case 2:  // up
                Ui.list.move(keyCode);
                host.playSound(17);
                break;
            case 5:  // select
                savedCategoryIndex = Ui.list.selected;
                savedCategoryOffset = Ui.list.top;
                switch (GameCanvas.workshopType) {
                    case 0:
                        switch (Ui.list.selected) {
                            case 0:
                                subMode = 1;
                                break;
                            case 1:
                                subMode = 2;
                                break;
                            case 2:
                                subMode = 3;
                                break;
                            case 3:
                                subMode = 4;
                                break;
                            case 4:
                                subMode = 5;
                                break;
                            case 5:
                                host.state = host.returnState;
                                return;
                            default:
                                break;
                        }
                        break;
                    case 1:
                        if (Rules.guildRank(0) < 0) {
                            switch (Ui.list.selected) {
                                case 0:
                                    subMode = 9;
                                    break;
                                case 1:
                                    subMode = 10;
                                    break;
                                case 2:
                                    subMode = 11;
                                    break;
                                case 3:
                                    host.state = host.returnState;
                                    return;
                                default:
                                    break;
                            }
                            break;
                        }
                        switch (Ui.list.selected) {
                            case 0:
                                subMode = 7;
                                break;
                            case 1:
                                subMode = 8;
                                break;
                            case 2:
                                subMode = 9;
                                break;
                            case 3:
                                subMode = 10;
                                break;
                            case 4:
                                subMode = 11;
                                break;
                            case 5:
                                host.state = host.returnState;
                                return;
                            default:
                                break;
                        }
                        break;
                    case 2:
                        subMode = 0;
                        break;
                    default:
                        break;
                }
                mode = 4;
                refresh();
                break;
            case 8:  // down
                Ui.list.move(keyCode);
                host.playSound(17);
                break;
            case 11:  // back
                host.state = host.returnState;
                break;
            default:
                break;
        }
    }

    /**
     * Lists only quests with id 50 or more, titled Texts.questTitles[id - 50]. A complete quest of
     * type 2 or 3 is marked in checked and drawn with a check image and a narrower title column.
     */
    private void openQuestList() {
        Ui.list.setup(screenWidth - (margin << 2), screenHeight - 20 - 20 - Ui.rowHeight - (margin << 2), Ui.font,
                screenWidth - (margin << 2), Ui.rowHeight, 0, 1);
        String[] titles = new String[1];
        labelWidths = new int[1];
        // checked is sized by questCount and indexed by quest slot. Slots with an id below 50 get
        // no row and keep false.
        checked = new boolean[PlayerData.questCount];
        // The row key is the slot i in PlayerData.quests, so checked and the detail lookup both
        // index by slot, not by quest id.
        for (int i = 0; i < PlayerData.questCount; i++) {
            if (PlayerData.quests[i] >= 50) {
                titles[0] = Texts.questTitles[PlayerData.quests[i] - 50];
                // A row is checked only for a quest of type 2 or 3 that Quests.isComplete accepts,
                // and its title column gives up 16 more pixels to the check image.
                if (Quests.defs[PlayerData.quests[i]].type != 2 && Quests.defs[PlayerData.quests[i]].type != 3
                        || !Quests.isComplete(PlayerData.quests[i])) {
                    checked[i] = false;
                    labelWidths[0] = screenWidth - margin * 8 - 16;
                } else {
                    checked[i] = true;
                    labelWidths[0] = screenWidth - margin * 9 - 32;
                }
                Ui.list.add(i, titles, labelWidths);
            }
        }
        // On return from the detail screen the cursor is restored, and it steps back one row when
        // the list got shorter: three rows with row 2 saved and one quest abandoned gives row 1.
        if (previousMode == 7) {
            Ui.list.selected = savedIndex;
            Ui.list.top = savedOffset;
            if (savedIndex + 1 > Ui.list.size) {
                Ui.list.selected--;
            }
            if (savedOffset > 0 && savedOffset + Ui.list.visibleRows > Ui.list.size) {
                Ui.list.top--;
            }
        }
        state = 0;
        // An empty list switches to state 1, which only shows uiText[15]. Up, down and select do
        // nothing there, and back returns to the main menu.
        if (Ui.list.size == 0) {
            state = 1;
            Ui.textPanel.reset();
            Ui.textPanel.setColor(0);
            Ui.textPanel.setSize(screenWidth - (margin << 2), screenHeight - 20 - 20 - (margin << 2));
            Ui.textPanel.setText(Texts.uiText[15]);
        }
    }

    /**
     * Paints the quest rows with a square marker, a highlight bar and the title. Rows flagged in
     * checked get image Ui.imageIds[5] on the right and a title column 16 pixels narrower. The
     * header arrows change colour with whether rows lie above or below the visible page.
     */
    private void paintQuestList(Graphics g) {
        Draw.window(g, originX, originY, screenWidth, screenHeight);
        g.setFont(Ui.font);
        g.setColor(16514043);
        g.drawString(Texts.menuTabs[2], originX + (screenWidth >> 1), originY + (20 - Ui.fontHeight >> 1), 17);
        int headerY = originY + 20;
        if (Ui.list.size > 0) {
            g.drawString(new StringBuffer().append(Ui.list.selected + 1).append("/").append(Ui.list.size).toString(),
                    originX + screenWidth - (margin << 1), headerY + (20 - Ui.fontHeight >> 1), 24);
        }
        int rowY = headerY + (20 + margin);
        if (state == 0) {
            drawRow(g, rowY, Texts.uiText[2], null);
            if (Ui.list.top > 0) {
                Draw.arrow(g, originX + screenWidth - margin * 3 - Ui.arrowSize, rowY + (Ui.rowHeight - Ui.arrowSize >> 1), Ui.arrowSize,
                        Ui.arrowSize, 1, 16776960, 0);
            } else {
                Draw.arrow(g, originX + screenWidth - margin * 3 - Ui.arrowSize, rowY + (Ui.rowHeight - Ui.arrowSize >> 1), Ui.arrowSize,
                        Ui.arrowSize, 1, 1, 0);
            }
            if (Ui.list.top + Ui.list.visibleRows < Ui.list.size) {
                Draw.arrow(g, originX + screenWidth - (margin << 2) - (Ui.arrowSize << 1), rowY + (Ui.rowHeight - Ui.arrowSize >> 1),
                        Ui.arrowSize, Ui.arrowSize, 4, 16776960, 0);
            } else {
                Draw.arrow(g, originX + screenWidth - (margin << 2) - (Ui.arrowSize << 1), rowY + (Ui.rowHeight - Ui.arrowSize >> 1),
                        Ui.arrowSize, Ui.arrowSize, 4, 1, 0);
            }
            int listY = rowY + Ui.rowHeight;
            g.setColor(13881784);
            for (int i = Ui.list.visibleRows - 1; i > 0; i--) {
                g.fillRect(originX + (margin << 1), listY + Ui.rowHeight * i, screenWidth - (margin << 2), 1);
            }
            g.setColor(4796180);
            g.drawRect(originX + (margin << 1), listY, screenWidth - (margin << 2) - 1, Ui.list.visibleRows * Ui.rowHeight - 1);
            visibleCount = Math.min(Ui.list.size, Ui.list.visibleRows);
            for (int i = visibleCount - 1; i >= 0; i--) {
                int idx = i + Ui.list.top;
                if (idx == Ui.list.selected) {
                    highlighted = true;
                    g.setColor(8308732);
                    g.fillRect(originX + 16 + (margin << 2) + 1, listY + Ui.rowHeight * i + 1, screenWidth - margin * 6 - 16 - 2,
                            Ui.rowHeight - 2);
                } else {
                    highlighted = false;
                }
                int iconX = originX + margin * 3;
                int iconY = listY + Ui.rowHeight * i + (Ui.rowHeight - 16 >> 1);
                // The four nested rectangles form the same square marker that drawRow and the help
                // list draw.
                g.setColor(8543288);
                g.drawRect(iconX, iconY, 16, 16);
                g.drawRect(iconX + 2, iconY + 2, 12, 12);
                g.drawRect(iconX + 4, iconY + 4, 8, 8);
                g.drawRect(iconX + 5, iconY + 5, 6, 6);
                g.setColor(0);
                if (checked[Ui.list.entries[idx].key]) {
                    TextRenderer.draw(g, Ui.list.entries[idx].textIds[0], originX + 16 + margin * 5, listY + Ui.rowHeight * i + Ui.textOffsetY,
                            screenWidth - margin * 9 - 32, Ui.rowHeight, 20, highlighted);
                    g.setClip(0, 0, 240, 320);
                    g.drawImage(ResourceManager.images[Ui.imageIds[5]], originX + screenWidth - margin * 3 - 16,
                            listY + Ui.rowHeight * i + (Ui.rowHeight - 16 >> 1), 20);
                } else {
                    TextRenderer.draw(g, Ui.list.entries[idx].textIds[0], originX + 16 + margin * 5, listY + Ui.rowHeight * i + Ui.textOffsetY,
                            screenWidth - margin * 8 - 16, Ui.rowHeight, 20, highlighted);
                    g.setClip(0, 0, 240, 320);
                }
            }
        } else if (state == 1) {
            g.setColor(0);
            Ui.textPanel.drawAligned(g, originX + (margin << 1), originY + 20 + 20 + margin, 3, 0, true);
        }
        if (state == 0) {
            Ui.drawSoftKey(g, (byte) 5);
        } else {
            Ui.drawSoftKey(g, (byte) 6);
        }
        Ui.drawSoftKey(g, (byte) 2);
    }

    private void handleKeyQuestList(int keyCode) {
        switch (keyCode) {
            case 2:  // up
                if (state == 0) {
                    Ui.list.move(keyCode);
                    host.playSound(17);
                }
                break;
            case 5:  // select
            case 10:
                if (state == 0) {
                    savedIndex = Ui.list.selected;
                    savedOffset = Ui.list.top;
                    // questDetailState 1 opens the detail screen in state 1, the path that offers abandoning.
                    // questDetailState 0 opens state 0, which reports or claims.
                    questDetailState = 1;
                    // The row key is the quest slot; PlayerData.quests at that slot is the quest
                    // id the detail screen reads.
                    PlayerData.currentQuest = (short) PlayerData.quests[Ui.list.entries[Ui.list.selected].key];
                    mode = 7;
                    refresh();
                }
                break;
            case 8:  // down
                if (state == 0) {
                    Ui.list.move(keyCode);
                    host.playSound(17);
                }
                break;
            case 11:  // back
                mode = 0;
                refresh();
                break;
            default:
                break;
        }
    }

    /**
     * Lists Texts.restOptions in a 114-wide popup at (30, 48). Every row gets key 0, so the
     * handler works from Ui.list.selected. refresh reset drawX and drawY before this step, and
     * these assignments override them.
     */
    private void openRestMenu() {
        String[] entries = new String[1];
        labelWidths = new int[1];
        labelWidths[0] = 106;
        Ui.list.setup(114, Ui.rowHeight * 3, Ui.font, labelWidths[0], Ui.rowHeight, 0, 1);
        for (int i = 0; i < Texts.restOptions.length; i++) {
            entries[0] = Texts.restOptions[i];
            Ui.list.add(0, entries, labelWidths);
        }
        drawX = 30;
        drawY = 48;
    }

    /**
     * Draws nothing while Ui.nextState is -11, the value that row 0 sets. The popup is one row
     * taller than the list, the entries start at row 1, and a line runs across the top of the last
     * entry.
     */
    private void paintRestMenu(Graphics g) {
        if (Ui.nextState == -11) {
            return;
        }
        g.setClip(0, 0, 240, 320);
        int groupHeight = Ui.rowHeight * (Ui.list.size + 1);
        Draw.popup(g, drawX, drawY, groupHeight);
        g.setColor(16514043);
        g.fillRect(drawX, drawY + groupHeight - Ui.rowHeight, 113, 1);
        g.setFont(Ui.font);
        g.setClip(0, 0, 240, 320);
        g.setColor(8308732);
        g.fillRect(drawX + 2, drawY + Ui.rowHeight * (Ui.list.selected + 1) + 2, Ui.list.width - 4, Ui.rowHeight - 4);
        g.setColor(0);
        for (int i = 0; i < Ui.list.size; i++) {
            boolean selected = i == Ui.list.selected;
            TextRenderer.draw(g, Ui.list.entries[i].textIds[0], drawX + 4, drawY + Ui.rowHeight * (i + 1) + Ui.textOffsetY, labelWidths[0],
                    Ui.rowHeight, 17, selected);
        }
        Ui.drawSoftKey(g, (byte) 2);
        Ui.drawSoftKey(g, (byte) 6);
    }

    private void handleKeyRestMenu(int keyCode) {
        switch (keyCode) {
            case 2:  // up
                Ui.list.move(keyCode);
                host.playSound(17);
                break;
            case 5:  // select
                // Every branch of this inner switch returns, so select never falls through into
                // the down case below.
                switch (Ui.list.selected) {
                    // The same pair of assignments the options save entry uses, with dialogKind 0
                    // instead of 1.
                    case 0:
                        host.menuState.dialogKind = 0;
                        Ui.nextState = -11;
                        return;
                    case 1:
                        // Row 1 sets both the stored HP and the live player HP to the maximum,
                        // then leaves and plays sound 10.
                        PlayerData.hp[0] = PlayerData.player.maxHp;
                        PlayerData.player.hp = PlayerData.hp[0];
                        host.state = host.returnState;
                        host.playSound(10);
                        return;
                    case 2:
                        host.state = host.returnState;
                        return;
                    default:
                        return;
                }
            case 8:  // down
                Ui.list.move(keyCode);
                host.playSound(17);
                break;
            case 11:  // back
                host.state = host.returnState;
                break;
            default:
                break;
        }
    }

    /**
     * Shows the description of PlayerData.currentQuest, scrollable. Its starting state comes from
     * questDetailState.
     */
    private void openQuestDetail() {
        recipePanel.setFont(Ui.font);
        recipePanel.setColor(0);
        recipePanel.setSize(114, Ui.rowHeight << 2);
        Ui.textPanel.setFont(Ui.font);
        Ui.textPanel.setColor(0);
        // The text panel fills the window below the title and header strips. State 2 later shrinks
        // it by two rows for the reward picker.
        Ui.textPanel.setSize(168 - (margin << 1), screenHeight - 20 - 20 - (margin << 2));
        Ui.textPanel.setText(Rules.questDescription(PlayerData.currentQuest));
        Ui.resetScroll();
        // Ui.list is set up here for the single reward-name row used in state 2.
        Ui.list.setup(screenWidth, screenHeight - (Ui.rowHeight << 1), Ui.font, screenWidth - 10, Ui.rowHeight, 0, 1);
        if (questDetailState == 0) {
            state = 0;
        } else {
            state = 1;
        }
    }

    /**
     * Paints the quest text, with scroll arrows in the header when it overflows. State 2 moves the
     * text down two rows to make room for the reward picker, whose row is centred when the name
     * fits and left-aligned otherwise. State 3 overlays the two-entry confirmation from labels.
     */
    private void paintQuestDetail(Graphics g) {
        Draw.window(g, originX, originY, screenWidth, screenHeight);
        g.setFont(Ui.font);
        g.setColor(16514043);
        g.drawString(Texts.menuTabs[2], originX + (screenWidth >> 1), originY + (20 - Ui.fontHeight >> 1), 17);
        drawY = originY + 20 + 20;
        if (Ui.textPanel.contentHeight() > Ui.textPanel.viewHeight) {
            if (Ui.scrollOffset > 0) {
                Draw.arrow(g, originX + (screenWidth >> 1) - Ui.arrowSize, originY + 20 + (20 - Ui.arrowSize >> 1), Ui.arrowSize,
                        Ui.arrowSize, 1, 16776960, 0);
            } else {
                Draw.arrow(g, originX + (screenWidth >> 1) - Ui.arrowSize, originY + 20 + (20 - Ui.arrowSize >> 1), Ui.arrowSize,
                        Ui.arrowSize, 1, 1, 0);
            }
            if (Ui.scrollOffset + Ui.textPanel.viewHeight < Ui.textPanel.contentHeight()) {
                Draw.arrow(g, originX + (screenWidth >> 1), originY + 20 + (20 - Ui.arrowSize >> 1), Ui.arrowSize, Ui.arrowSize, 4,
                        16776960, 0);
            } else {
                Draw.arrow(g, originX + (screenWidth >> 1), originY + 20 + (20 - Ui.arrowSize >> 1), Ui.arrowSize, Ui.arrowSize, 4, 1, 0);
            }
        }
        Ui.updateScroll();
        if (state != 2) {
            g.setClip(originX + margin, drawY + margin, screenWidth - (margin << 1), screenHeight - 20 - 20 - (margin << 2));
            Ui.textPanel.draw(g, originX + margin, drawY + margin - Ui.scrollOffset);
        } else {
            g.setClip(originX + margin, drawY + margin + (Ui.rowHeight << 1), screenWidth - (margin << 1),
                    screenHeight - 20 - 20 - (margin << 2) - (Ui.rowHeight << 1));
            Ui.textPanel.draw(g, originX + margin, drawY + (Ui.rowHeight << 1) + margin - Ui.scrollOffset);
        }
        if (state == 2) {
            // drawWidth holds the pixel width of the reward name, set by the handler, and drawX
            // was centred for arrows, icon and name together when the picker opened or changed.
            if (drawWidth < labelWidths[0] - Ui.arrowSize - margin) {
                Draw.itemIcon(g, items[Ui.cursor], drawX + margin + Ui.arrowSize, drawY + Ui.rowHeight + (Ui.rowHeight - 16 >> 1));
                g.setClip(originX, originY, screenWidth, screenHeight);
                if (Ui.cursor > 0) {
                    Draw.arrow(g, drawX, drawY + Ui.rowHeight + (Ui.rowHeight - Ui.arrowSize >> 1), Ui.arrowSize, Ui.arrowSize, 8, 16776960,
                            0);
                }
                if (Ui.cursor < items.length - 1) {
                    Draw.arrow(g, drawX + margin * 3 + drawWidth + Ui.arrowSize + 16, drawY + Ui.rowHeight + (Ui.rowHeight - Ui.arrowSize >> 1),
                            Ui.arrowSize, Ui.arrowSize, 2, 16776960, 0);
                }
                g.setColor(0);
                TextRenderer.draw(g, Ui.list.entries[0].textIds[0], drawX + (margin << 1) + Ui.arrowSize + 16,
                        drawY + Ui.rowHeight + Ui.textOffsetY, labelWidths[0], Ui.rowHeight, 20, true);
            } else {
                Draw.itemIcon(g, items[Ui.cursor], originX + (margin << 1) + Ui.arrowSize, drawY + Ui.rowHeight + (Ui.rowHeight - 16 >> 1));
                g.setClip(originX, originY, screenWidth, screenHeight);
                if (Ui.cursor > 0) {
                    Draw.arrow(g, originX + margin, drawY + Ui.rowHeight + (Ui.rowHeight - Ui.arrowSize >> 1), Ui.arrowSize, Ui.arrowSize, 8,
                            16776960, 0);
                }
                if (Ui.cursor < items.length - 1) {
                    Draw.arrow(g, originX + screenWidth - margin - Ui.arrowSize, drawY + Ui.rowHeight + (Ui.rowHeight - Ui.arrowSize >> 1),
                            Ui.arrowSize, Ui.arrowSize, 2, 16776960, 0);
                }
                g.setColor(0);
                TextRenderer.draw(g, Ui.list.entries[0].textIds[0], originX + margin * 3 + Ui.arrowSize + 16,
                        drawY + Ui.rowHeight + Ui.textOffsetY, labelWidths[0], Ui.rowHeight, 20, true);
            }
            g.setClip(originX, originY, screenWidth, screenHeight);
            // Text uiText[41] heads the reward row.
            g.drawString(Texts.uiText[41], originX + (screenWidth >> 1), drawY + Ui.textOffsetY, 17);
        } else if (state == 3) {
            drawHeight = Ui.rowHeight << 2;
            drawWidth = 114;
            drawX = originX + (screenWidth - drawWidth >> 1);
            drawY = originY + (screenHeight - drawHeight >> 1);
            Draw.popup(g, drawX, drawY, drawHeight);
            for (int i = 0; i < labels.length; i++) {
                if (Ui.cursor == i) {
                    g.setColor(3695746);
                    g.fillRect(drawX + 2, drawY + Ui.rowHeight * (i + 1) + 1, drawWidth - 4, Ui.rowHeight - 2);
                }
                g.setColor(0);
                g.drawString(labels[i], drawX + (drawWidth >> 1), drawY + Ui.rowHeight * (i + 1) + Ui.textOffsetY, 17);
            }
        }
        if (state == 0) {
            if (Quests.isReportable(PlayerData.currentQuest)) {
                Ui.drawSoftKey(g, (byte) 1);
            } else if (Quests.isComplete(PlayerData.currentQuest)) {
                Ui.drawSoftKey(g, (byte) 9);
            } else {
                Ui.drawSoftKey(g, (byte) 1);
            }
        } else if (state == 1) {
            Ui.drawSoftKey(g, (byte) 1);
        } else {
            Ui.drawSoftKey(g, (byte) 6);
        }
        if (state != 2) {
            Ui.drawSoftKey(g, (byte) 2);
        } else {
            Ui.drawSoftKey(g, (byte) 7);
        }
    }

    /**
     * States: 0 reports or claims, 1 browses with an abandon option, 2 picks a reward and 3
     * confirms abandoning. Up and down scroll the text in states 0 to 2 and wrap the two-entry
     * cursor in state 3. Key 10 acts as select only in states 0 and 1.
     */
    private void handleKeyQuestDetail(int keyCode) {
        switch (keyCode) {
            case 2:  // up
                if (state <= 2) {
                    Ui.scroll(true);
                    break;
                }
                if (state == 3) {
                    // The cursor wraps: with two labels, up from 0 goes to 1.
                    Ui.cursor--;
                    if (Ui.cursor < 0) {
                        Ui.cursor = labels.length - 1;
                    }
                }
                break;
            case 4:  // left
                // Left and right pick the previous or next reward, then rebuild its name row, its
                // description and the centring, the same way the picker was opened.
                if (state == 2 && items != null && Ui.cursor > 0) {
                    Ui.cursor--;
                    Ui.list.clear();
                    labels[0] = Rules.itemName(items[Ui.cursor]);
                    Ui.list.add(0, labels, labelWidths);
                    Ui.scrollOffset = 0;
                    Ui.textPanel.reset();
                    Ui.textPanel.setSize(168 - (margin << 1), screenHeight - 20 - 20 - (Ui.rowHeight << 1) - (margin << 2));
                    Ui.textPanel.setText(Rules.itemDescription(items[Ui.cursor]));
                    drawWidth = Ui.font.stringWidth(Rules.itemName(items[Ui.cursor]));
                    drawX = originX + (screenWidth - (drawWidth + margin * 3 + 16 + (Ui.arrowSize << 1)) >> 1);
                }
                break;
            case 5:  // select
                if (state == 1) {
                    labels = new String[2];
                    labels[0] = Texts.uiText[42];
                    labels[1] = Texts.itemActions[2];
                    // The cursor starts on entry 1, itemActions[2], which only returns to state 1;
                    // entry 0 abandons the quest.
                    Ui.cursor = 1;
                    state = 3;
                    break;
                }
                if (state == 2) {
                    host.claimQuestReward(PlayerData.currentQuest, Ui.cursor);
                    host.state = 41;
                    break;
                }
                if (state == 3) {
                    if (Ui.cursor == 0) {
                        // After abandoning, the quest list reopens and its open step clamps the
                        // restored cursor to the shorter list.
                        host.abandonQuest(PlayerData.currentQuest);
                        mode = 6;
                        refresh();
                        break;
                    }
                    state = 1;
                    break;
                }
                if (state == 0) {
                    // A reportable quest is reported. A complete quest is claimed, going through
                    // the reward picker when rewardMode is 2. Both paths hand control back with
                    // host.state 41. A quest that is neither reportable nor complete does nothing
                    // here.
                    if (Quests.isReportable(PlayerData.currentQuest)) {
                        host.reportQuest(PlayerData.currentQuest);
                        host.state = 41;
                        break;
                    }
                    if (Quests.isComplete(PlayerData.currentQuest)) {
                        if (Quests.defs[PlayerData.currentQuest].rewardMode == 2) {
                            Ui.cursor = 0;
                            // items now holds the quest's reward array, replacing the crafting
                            // results. labelWidths leaves room for two arrows, the icon and the
                            // margins.
                            items = Quests.defs[PlayerData.currentQuest].rewards;
                            Ui.scrollOffset = 0;
                            Ui.textPanel.reset();
                            Ui.textPanel.setSize(168 - (margin << 1), screenHeight - 20 - 20 - (Ui.rowHeight << 1) - (margin << 2));
                            Ui.textPanel.setText(Rules.itemDescription(items[Ui.cursor]));
                            state = 2;
                            Ui.list.clear();
                            labels = new String[1];
                            labels[0] = Rules.itemName(items[Ui.cursor]);
                            labelWidths = new int[1];
                            labelWidths[0] = screenWidth - (margin * 5 + (Ui.arrowSize << 1) + 16);
                            Ui.list.add(0, labels, labelWidths);
                            drawWidth = Ui.font.stringWidth(Rules.itemName(items[Ui.cursor]));
                            drawX = originX + (screenWidth - (drawWidth + margin * 3 + 16 + (Ui.arrowSize << 1)) >> 1);
                            break;
                        }
                        host.claimQuestReward(PlayerData.currentQuest, Ui.cursor);
                        host.state = 41;
                    }
                }
                break;
            case 6:  // right
                if (state == 2 && items != null && Ui.cursor < items.length - 1) {
                    Ui.cursor++;
                    Ui.list.clear();
                    labels[0] = Rules.itemName(items[Ui.cursor]);
                    Ui.list.add(0, labels, labelWidths);
                    Ui.scrollOffset = 0;
                    Ui.textPanel.reset();
                    Ui.textPanel.setSize(168 - (margin << 1), screenHeight - 20 - 20 - (Ui.rowHeight << 1) - (margin << 2));
                    Ui.textPanel.setText(Rules.itemDescription(items[Ui.cursor]));
                    drawWidth = Ui.font.stringWidth(Rules.itemName(items[Ui.cursor]));
                    drawX = originX + (screenWidth - (drawWidth + margin * 3 + 16 + (Ui.arrowSize << 1)) >> 1);
                }
                break;
            case 8:  // down
                if (state <= 2) {
                    Ui.scroll(false);
                    break;
                }
                if (state == 3) {
                    Ui.cursor++;
                    if (Ui.cursor > labels.length - 1) {
                        Ui.cursor = 0;
                    }
                }
                break;
            case 10:
                if (state != 0 && state != 1) {
                    break;
                }
                handleKeyQuestDetail(5);
                break;
            case 11:  // back
                // Back from state 0 leaves the menu through host.state 41, and from state 1 it
                // returns to the quest list. State 2 has no back action.
                if (state == 0) {
                    host.state = 41;
                    break;
                }
                if (state == 1) {
                    mode = 6;
                    refresh();
                    break;
                }
                if (state == 3) {
                    state = 1;
                }
                break;
            default:
                break;
        }
    }

    /**
     * Lists the stock of shop GameCanvas.shopId, each row keyed by its stock index, scanning from
     * the last entry down. Names leave room for a five-digit price sample.
     */
    private void openBuy() {
        Ui.list.setup(screenWidth - (margin << 2), screenHeight - 20 - 20 - (Ui.rowHeight << 1) - (margin << 1), Ui.font,
                screenWidth - (margin << 2), Ui.rowHeight, 0, 1);
        Ui.list.selected = 0;
        Ui.textPanel.setFont(Ui.font);
        Ui.textPanel.setColor(0);
        host.menuState.page = 0;
        labelWidths = new int[1];
        labels = new String[1];
        labelWidths[0] = screenWidth - margin * 9 - 16 - Ui.font.stringWidth("88888");
        if (Rules.shopStock[GameCanvas.shopId] != null) {
            for (int i = Rules.shopStock[GameCanvas.shopId].length - 1; i >= 0; i--) {
                labels[0] = Rules.itemName(Rules.shopStock[GameCanvas.shopId][i]);
                Ui.list.add(i, labels, labelWidths);
            }
        }
        // Width of the label drawn beside amount, plus two margins; the quantity popup shades a
        // cell this wide behind the label.
        rowWidth = Ui.font.stringWidth("\u91d1\u984d") + (margin << 1);
        state = 0;
        quantity = 1;
    }

    /**
     * Lists the stock with icon, name and Rules.price. State 1 overlays the quantity popup with
     * the total in amount, state 2 the description panel and state 3 a message.
     */
    private void paintBuy(Graphics g) {
        Draw.window(g, originX, originY, screenWidth, screenHeight);
        g.setFont(Ui.font);
        g.setClip(0, 0, 240, 320);
        g.setColor(16514043);
        g.drawString(Texts.uiText[19], originX + (screenWidth >> 1), originY + (20 - Ui.fontHeight >> 1), 17);
        drawRow(g, originY + 20 + 20 + margin, Texts.uiText[2], Texts.uiText[4]);
        g.setColor(16777215);
        int textY = originY + 20 + (20 - Ui.fontHeight >> 1);
        g.drawString(new StringBuffer().append("\u91d1\u9322    ").append(PlayerData.money).toString(), originX + (margin << 1),
                textY, 20);
        if (Ui.list.size > 0) {
            g.drawString(new StringBuffer().append(Ui.list.selected + 1).append("/").append(Ui.list.size).toString(),
                    originX + screenWidth - (margin << 1), textY, 24);
        }
        int listY = originY + 20 + 20 + Ui.rowHeight + margin;
        g.setColor(13881784);
        for (int i = Ui.list.visibleRows - 1; i > 0; i--) {
            g.fillRect(originX + (margin << 1), listY + Ui.rowHeight * i, screenWidth - (margin << 2), 1);
        }
        g.setColor(4796180);
        g.drawRect(originX + (margin << 1), listY, screenWidth - (margin << 2) - 1, Ui.list.visibleRows * Ui.rowHeight - 1);
        visibleCount = Math.min(Ui.list.size, Ui.list.visibleRows);
        for (int i = visibleCount - 1; i >= 0; i--) {
            int idx = i + Ui.list.top;
            highlighted = idx == Ui.list.selected && state == 0;
            Draw.cell(g, originX + (margin << 1), listY + Ui.rowHeight * i, screenWidth - (margin << 2), Ui.rowHeight,
                    16 + (margin << 1), 1, highlighted);
            Draw.itemIcon(g, Rules.shopStock[GameCanvas.shopId][Ui.list.entries[idx].key], originX + margin * 3,
                    listY + Ui.rowHeight * i + (Ui.rowHeight - 16 >> 1));
            g.setColor(0);
            int rowY = listY + Ui.rowHeight * i;
            g.setClip(0, 0, 240, 320);
            TextRenderer.draw(g, Ui.list.entries[idx].textIds[0], originX + margin * 5 + 16, rowY + Ui.textOffsetY, labelWidths[0],
                    Ui.rowHeight, 20, highlighted);
            g.setClip(0, 0, 240, 320);
            g.drawString(new StringBuffer().append(Rules.price(Rules.shopStock[GameCanvas.shopId][Ui.list.entries[idx].key]))
                    .toString(), originX + screenWidth - margin * 3, rowY + Ui.textOffsetY, 24);
        }
        if (Ui.list.top > 0) {
            Draw.arrow(g, originX, listY + (Ui.list.height - Ui.arrowSize >> 1), Ui.arrowSize, Ui.arrowSize, 8, 16776960, 0);
        }
        if (Ui.list.top + Ui.list.visibleRows < Ui.list.size) {
            Draw.arrow(g, originX + screenWidth - Ui.arrowSize, listY + (Ui.list.height - Ui.arrowSize >> 1), Ui.arrowSize,
                    Ui.arrowSize, 2, 16776960, 0);
        }
        if (state == 1) {
            drawWidth = 114;
            drawHeight = Ui.rowHeight * 3 + 20;
            drawX = originX + (screenWidth - drawWidth >> 1);
            drawY = originY + (screenHeight - drawHeight >> 1);
            Draw.popup(g, drawX, drawY, drawHeight);
            g.setColor(16777215);
            g.drawString(Texts.uiText[3], drawX + margin, drawY + Ui.textOffsetY, 20);
            if (quantity > 1) {
                Draw.arrow(g, drawX + (margin << 1), drawY + 20 + (Ui.rowHeight - Ui.arrowSize >> 1), Ui.arrowSize, Ui.arrowSize, 8,
                        16776960, 0);
            } else {
                Draw.arrow(g, drawX + (margin << 1), drawY + 20 + (Ui.rowHeight - Ui.arrowSize >> 1), Ui.arrowSize, Ui.arrowSize, 8, 1,
                        0);
            }
            if (quantity < maxCount) {
                Draw.arrow(g, drawX + drawWidth - (margin << 1) - Ui.arrowSize, drawY + 20 + (Ui.rowHeight - Ui.arrowSize >> 1),
                        Ui.arrowSize, Ui.arrowSize, 2, 16776960, 0);
            } else {
                Draw.arrow(g, drawX + drawWidth - (margin << 1) - Ui.arrowSize, drawY + 20 + (Ui.rowHeight - Ui.arrowSize >> 1),
                        Ui.arrowSize, Ui.arrowSize, 2, 1, 0);
            }
            g.setColor(13881784);
            // A shaded cell behind the label of the second popup row, with lines above and below
            // that row.
            g.fillRect(drawX, drawY + Ui.rowHeight + 20, rowWidth - 1, Ui.rowHeight);
            g.setColor(11189147);
            g.fillRect(drawX, drawY + Ui.rowHeight + 20, 112, 1);
            g.fillRect(drawX, drawY + (Ui.rowHeight << 1) + 20, 112, 1);
            g.setColor(0);
            g.drawString(new StringBuffer().append(quantity).toString(), drawX + (drawWidth >> 1), drawY + 20 + Ui.textOffsetY, 17);
            g.drawString("\u91d1\u984d", drawX + margin, drawY + 20 + Ui.rowHeight + Ui.textOffsetY, 20);
            g.drawString(new StringBuffer().append(amount).toString(), drawX + drawWidth - (margin << 1),
                    drawY + 20 + Ui.rowHeight + Ui.textOffsetY, 24);
        } else if (state == 2) {
            drawScrollPanel(g);
        } else if (state == 3) {
            drawWidth = 114;
            drawHeight = Ui.rowHeight * 3 + 20;
            drawX = originX + (screenWidth - drawWidth >> 1);
            drawY = originY + (screenHeight - drawHeight >> 1);
            Draw.popup(g, drawX, drawY, drawHeight);
            g.setColor(0);
            Ui.textPanel.drawAligned(g, drawX + margin, drawY + 20, 20, 0, true);
        }
        if (state == 0) {
            Ui.drawSoftKey(g, (byte) 5);
        } else if (state == 1) {
            Ui.drawSoftKey(g, (byte) 1);
        } else {
            Ui.drawSoftKey(g, (byte) 6);
        }
        Ui.drawSoftKey(g, (byte) 2);
    }

    /**
     * State 0 is the list, 1 the quantity popup, 2 a description and 3 a message. Select on the
     * list checks money and stack room before opening the popup, and select in the popup pays and
     * adds the items. Back from the list leaves the shop; from any other state it returns to the
     * list.
     */
    private void handleKeyBuy(int keyCode) {
        switch (keyCode) {
            case 2:  // up
                if (state == 0) {
                    Ui.list.move(keyCode);
                    host.playSound(17);
                    break;
                }
                if (state == 1) {
                    if (quantity < maxCount) {
                        quantity = Math.min(quantity + 10, maxCount);
                        // amount is recomputed as perUnit × quantity after every change of quantity.
                        amount = perUnit * quantity;
                    }
                    break;
                }
                if (state == 2) {
                    Ui.scroll(true);
                }
                break;
            case 4:  // left
                if (state == 0) {
                    Ui.list.selected = Math.max(0, Ui.list.selected - Ui.list.visibleRows);
                    Ui.list.top = Math.max(0, Ui.list.top - Ui.list.visibleRows);
                    host.playSound(17);
                    break;
                }
                if (state == 1 && quantity > 1) {
                    quantity--;
                    amount = perUnit * quantity;
                }
                break;
            case 5:  // select
                if (state == 0) {
                    // perUnit is fixed here, and every later total is perUnit × quantity.
                    perUnit = Rules.price(Rules.shopStock[GameCanvas.shopId][Ui.list.entries[Ui.list.selected].key]);
                    if (perUnit <= PlayerData.money) {
                        // Room starts at 99 and is reduced by the first matching stack found
                        // scanning from the end, so holding 95 leaves 4. With no room, uiText[28]
                        // is shown.
                        maxCount = 99;
                        if (PlayerData.items != null) {
                            for (int i = PlayerData.items.length - 1; i >= 0; i--) {
                                if (Item.compare(PlayerData.items[i], Rules.shopStock[GameCanvas.shopId][Ui.list.entries[Ui.list.selected].key]) == 0) {
                                    maxCount = 99 - PlayerData.items[i].count;
                                    break;
                                }
                            }
                        }
                        if (maxCount == 0) {
                            Ui.textPanel.reset();
                            Ui.textPanel.setSize(114 - (margin << 1), Ui.rowHeight << 1);
                            Ui.textPanel.setText(Texts.uiText[28]);
                            state = 3;
                            break;
                        }
                        state = 1;
                        quantity = 1;
                        amount = perUnit;
                        // The limit is then capped by what the money buys: price 30 with 100 money
                        // buys 3, so while holding 95 the maximum is min(4, 3) = 3.
                        maxCount = Math.min(maxCount, PlayerData.money / perUnit);
                        break;
                    }
                    // When one unit costs more than PlayerData.money, a fixed message string is
                    // shown in state 3.
                    Ui.textPanel.reset();
                    Ui.textPanel.setSize(114 - (margin << 1), Ui.rowHeight << 1);
                    Ui.textPanel.setText("\u6c92\u6709\u8db3\u5920\u7684\u91d1\u9322");
                    state = 3;
                    break;
                }
                if (state == 1) {
                    // Pays amount (perUnit × quantity) and adds a new Item with the stock entry's id,
                    // skill, tier and grade and a count of quantity. The shop's own entry is not
                    // handed to the inventory.
                    PlayerData.money -= amount;
                    selectedItem = Rules.shopStock[GameCanvas.shopId][Ui.list.entries[Ui.list.selected].key];
                    Item stock = Rules.shopStock[GameCanvas.shopId][Ui.list.entries[Ui.list.selected].key];
                    PlayerData.addItem(new Item(stock.id, stock.skill, stock.tier, stock.grade, quantity));
                    host.updateInventory();
                    state = 0;
                }
                break;
            case 6:  // right
                if (state == 0) {
                    Ui.list.selected = Math.min(Ui.list.size - 1, Ui.list.selected + Ui.list.visibleRows);
                    Ui.list.top = Math.min(Math.max(0, Ui.list.size - Ui.list.visibleRows), Ui.list.top + Ui.list.visibleRows);
                    host.playSound(17);
                    break;
                }
                if (state == 1 && quantity < maxCount) {
                    quantity++;
                    amount = perUnit * quantity;
                }
                break;
            case 8:  // down
                if (state == 0) {
                    Ui.list.move(keyCode);
                    host.playSound(17);
                    break;
                }
                if (state == 1) {
                    if (quantity > 1) {
                        quantity = Math.max(1, quantity - 10);
                        amount = perUnit * quantity;
                    }
                    break;
                }
                if (state == 2) {
                    Ui.scroll(false);
                }
                break;
            case 10:
                // Key 10 on the list opens the description; in the quantity popup it confirms like
                // select.
                if (state == 0) {
                    Ui.textPanel.reset();
                    Ui.textPanel.setSize(114 - (margin << 1), screenHeight - 40 - 20 - 20 - (margin << 1) - Ui.rowHeight);
                    Ui.textPanel.setText(Rules.itemDescription(Rules.shopStock[GameCanvas.shopId][Ui.list.entries[Ui.list.selected].key]));
                    Ui.resetScroll();
                    state = 2;
                    break;
                }
                if (state == 1) {
                    handleKeyBuy(5);
                }
                break;
            case 11:  // back
                if (state == 0) {
                    host.state = host.returnState;
                    break;
                }
                state = 0;
                break;
            default:
                break;
        }
    }

    /**
     * Lists the inventory stacks whose Rules.price is positive, each row keyed by its inventory
     * index. With nothing to sell, or no inventory, the screen opens on uiText[6] in state 3, and
     * back there leaves the shop.
     */
    private void openSell() {
        Ui.list.setup(screenWidth - (margin << 2), screenHeight - 20 - 20 - (Ui.rowHeight << 1) - (margin << 1), Ui.font,
                screenWidth - (margin << 2), Ui.rowHeight, 0, 1);
        Ui.list.selected = 0;
        Ui.textPanel.reset();
        Ui.textPanel.setFont(Ui.font);
        Ui.textPanel.setColor(0);
        Ui.textPanel.setSize(114 - (margin << 1), screenHeight - 40 - 20 - 20 - (margin << 1) - Ui.rowHeight);
        host.menuState.page = 0;
        labelWidths = new int[1];
        labels = new String[1];
        labelWidths[0] = screenWidth - margin * 9 - 16 - Ui.font.stringWidth("88888");
        if (PlayerData.items != null) {
            for (int i = 0; i < PlayerData.items.length; i++) {
                if (Rules.price(PlayerData.items[i]) > 0) {
                    labels[0] = Rules.itemName(PlayerData.items[i]);
                    Ui.list.add(i, labels, labelWidths);
                }
            }
            if (Ui.list.size == 0) {
                state = 3;
                Ui.textPanel.reset();
                Ui.textPanel.setSize(114 - (margin << 1), Ui.rowHeight << 1);
                Ui.textPanel.setText(Texts.uiText[6]);
                return;
            }
            // Width of the label drawn beside amount plus two margins, as in openBuy.
            rowWidth = Ui.font.stringWidth("\u91d1\u984d") + (margin << 1);
            state = 0;
            quantity = 1;
            return;
        }
        state = 3;
        Ui.textPanel.reset();
        Ui.textPanel.setSize(114 - (margin << 1), Ui.rowHeight << 1);
        Ui.textPanel.setText(Texts.uiText[6]);
    }

    /**
     * Works like paintBuy, but the rows come from the inventory, each icon shows its stack count
     * over its corner, and the price column shows half of Rules.price.
     */
    private void paintSell(Graphics g) {
        Draw.window(g, originX, originY, screenWidth, screenHeight);
        g.setFont(Ui.font);
        g.setClip(0, 0, 240, 320);
        g.setColor(16514043);
        g.drawString(Texts.uiText[20], originX + (screenWidth >> 1), originY + (20 - Ui.fontHeight >> 1), 17);
        drawRow(g, originY + 20 + 20 + margin, Texts.uiText[2], Texts.uiText[4]);
        g.setColor(16777215);
        int textY = originY + 20 + (20 - Ui.fontHeight >> 1);
        g.drawString(new StringBuffer().append("\u91d1\u9322    ").append(PlayerData.money).toString(), originX + (margin << 1),
                textY, 20);
        if (Ui.list.size > 0) {
            g.drawString(new StringBuffer().append(Ui.list.selected + 1).append("/").append(Ui.list.size).toString(),
                    originX + screenWidth - (margin << 1), textY, 24);
        }
        int listY = originY + 20 + 20 + Ui.rowHeight + margin;
        g.setColor(13881784);
        for (int i = Ui.list.visibleRows - 1; i > 0; i--) {
            g.fillRect(originX + (margin << 1), listY + Ui.rowHeight * i, screenWidth - (margin << 2), 1);
        }
        g.setColor(4796180);
        g.drawRect(originX + (margin << 1), listY, screenWidth - (margin << 2) - 1, Ui.list.visibleRows * Ui.rowHeight - 1);
        visibleCount = Math.min(Ui.list.size, Ui.list.visibleRows);
        for (int i = visibleCount - 1; i >= 0; i--) {
            int idx = i + Ui.list.top;
            highlighted = idx == Ui.list.selected && state == 0;
            Draw.cell(g, originX + (margin << 1), listY + Ui.rowHeight * i, screenWidth - (margin << 2), Ui.rowHeight,
                    16 + (margin << 1), 1, highlighted);
            Draw.itemIcon(g, PlayerData.items[Ui.list.entries[idx].key], originX + margin * 3,
                    listY + Ui.rowHeight * i + (Ui.rowHeight - 16 >> 1));
            // stack count drawn with the digit strip over the icon's corner
            int digitX = originX + margin * 3 + 16 - 5;
            int digitY = listY + Ui.rowHeight * i + (Ui.rowHeight - 16 >> 1) + 16 - 7;
            // Digits come from a strip of 5-pixel cells in image numberOneId: the ones digit is
            // count % 10 and the tens digit is count / 10, so a count of 37 shifts the image by 35
            // and then by 15 pixels.
            g.setClip(digitX, digitY, 5, 7);
            g.drawImage(ResourceManager.images[Ui.numberOneId], digitX - PlayerData.items[Ui.list.entries[idx].key].count % 10 * 5, digitY, 20);
            if (PlayerData.items[Ui.list.entries[idx].key].count >= 10) {
                digitX -= 5;
                g.setClip(digitX, digitY, 5, 7);
                g.drawImage(ResourceManager.images[Ui.numberOneId], digitX - PlayerData.items[Ui.list.entries[idx].key].count / 10 * 5, digitY, 20);
            }
            g.setColor(0);
            int rowY = listY + Ui.rowHeight * i;
            g.setClip(0, 0, 240, 320);
            TextRenderer.draw(g, Ui.list.entries[idx].textIds[0], originX + margin * 5 + 16, rowY + Ui.textOffsetY, labelWidths[0],
                    Ui.rowHeight, 20, highlighted);
            g.setClip(0, 0, 240, 320);
            // The sell price is half of Rules.price, rounded down by the shift, so 45 gives 22.
            g.drawString(new StringBuffer().append(Rules.price(PlayerData.items[Ui.list.entries[idx].key]) >> 1).toString(),
                    originX + screenWidth - margin * 3, rowY + Ui.textOffsetY, 24);
        }
        if (Ui.list.top > 0) {
            Draw.arrow(g, originX, listY + (Ui.list.height - Ui.arrowSize >> 1), Ui.arrowSize, Ui.arrowSize, 8, 16776960, 0);
        }
        if (Ui.list.top + Ui.list.visibleRows < Ui.list.size) {
            Draw.arrow(g, originX + screenWidth - Ui.arrowSize, listY + (Ui.list.height - Ui.arrowSize >> 1), Ui.arrowSize,
                    Ui.arrowSize, 2, 16776960, 0);
        }
        if (state == 1) {
            drawWidth = 114;
            drawHeight = Ui.rowHeight * 3 + 20;
            drawX = originX + (screenWidth - drawWidth >> 1);
            drawY = originY + (screenHeight - drawHeight >> 1);
            Draw.popup(g, drawX, drawY, drawHeight);
            g.setColor(16777215);
            g.drawString(Texts.uiText[3], drawX + margin, drawY + Ui.textOffsetY, 20);
            if (quantity > 1) {
                Draw.arrow(g, drawX + (margin << 1), drawY + 20 + (Ui.rowHeight - Ui.arrowSize >> 1), Ui.arrowSize, Ui.arrowSize, 8,
                        16776960, 0);
            } else {
                Draw.arrow(g, drawX + (margin << 1), drawY + 20 + (Ui.rowHeight - Ui.arrowSize >> 1), Ui.arrowSize, Ui.arrowSize, 8, 1,
                        0);
            }
            // The right arrow stays active while quantity is below the stack count, which is the
            // selling limit.
            if (quantity < PlayerData.items[Ui.list.entries[Ui.list.selected].key].count) {
                Draw.arrow(g, drawX + drawWidth - (margin << 1) - Ui.arrowSize, drawY + 20 + (Ui.rowHeight - Ui.arrowSize >> 1),
                        Ui.arrowSize, Ui.arrowSize, 2, 16776960, 0);
            } else {
                Draw.arrow(g, drawX + drawWidth - (margin << 1) - Ui.arrowSize, drawY + 20 + (Ui.rowHeight - Ui.arrowSize >> 1),
                        Ui.arrowSize, Ui.arrowSize, 2, 1, 0);
            }
            g.setColor(13881784);
            g.fillRect(drawX, drawY + Ui.rowHeight + 20, rowWidth - 1, Ui.rowHeight);
            g.setColor(11189147);
            g.fillRect(drawX, drawY + Ui.rowHeight + 20, 112, 1);
            g.fillRect(drawX, drawY + (Ui.rowHeight << 1) + 20, 112, 1);
            g.setColor(0);
            g.drawString(new StringBuffer().append(quantity).toString(), drawX + (drawWidth >> 1), drawY + 20 + Ui.textOffsetY, 17);
            g.drawString("\u91d1\u984d", drawX + margin, drawY + 20 + Ui.rowHeight + Ui.textOffsetY, 20);
            g.drawString(new StringBuffer().append(amount).toString(), drawX + drawWidth - (margin << 1),
                    drawY + 20 + Ui.rowHeight + Ui.textOffsetY, 24);
        } else if (state == 2) {
            drawScrollPanel(g);
        } else if (state == 3) {
            drawWidth = 114;
            drawHeight = Ui.rowHeight * 3 + 20;
            drawX = originX + (screenWidth - drawWidth >> 1);
            drawY = originY + (screenHeight - drawHeight >> 1);
            Draw.popup(g, drawX, drawY, drawHeight);
            g.setColor(0);
            Ui.textPanel.drawAligned(g, drawX + margin, drawY + 20, 20, 0, true);
        }
        if (state == 0) {
            Ui.drawSoftKey(g, (byte) 5);
        } else if (state == 1) {
            Ui.drawSoftKey(g, (byte) 1);
        } else {
            Ui.drawSoftKey(g, (byte) 6);
        }
        Ui.drawSoftKey(g, (byte) 2);
    }

    /**
     * State 0 is the list, 1 the quantity popup bounded by the stack count, 2 a description and 3
     * a message. Select in the popup credits amount and removes quantity from the stack.
     */
    private void handleKeySell(int keyCode) {
        switch (keyCode) {
            case 2:  // up
                if (state == 0) {
                    Ui.list.move(keyCode);
                    host.playSound(17);
                    break;
                }
                if (state == 1) {
                    if (quantity < PlayerData.items[Ui.list.entries[Ui.list.selected].key].count) {
                        quantity = Math.min(quantity + 10, PlayerData.items[Ui.list.entries[Ui.list.selected].key].count);
                        // quantity never exceeds the stack count, and amount stays price / 2 × quantity.
                        amount = (Rules.price(PlayerData.items[Ui.list.entries[Ui.list.selected].key]) >> 1) * quantity;
                    }
                    break;
                }
                if (state == 2) {
                    Ui.scroll(true);
                }
                break;
            case 4:  // left
                if (state == 0) {
                    Ui.list.selected = Math.max(0, Ui.list.selected - Ui.list.visibleRows);
                    Ui.list.top = Math.max(0, Ui.list.top - Ui.list.visibleRows);
                    host.playSound(17);
                    break;
                }
                if (state == 1 && quantity > 1) {
                    quantity--;
                    amount = (Rules.price(PlayerData.items[Ui.list.entries[Ui.list.selected].key]) >> 1) * quantity;
                }
                break;
            case 5:  // select
                if (state == 0) {
                    state = 1;
                    quantity = 1;
                    // Opening the popup starts at one unit, priced at half of Rules.price.
                    amount = (Rules.price(PlayerData.items[Ui.list.entries[Ui.list.selected].key]) >> 1) * quantity;
                    break;
                }
                if (state == 1) {
                    // Money is credited first, using amount as last recomputed from quantity.
                    PlayerData.money += amount;
                    // When removeItem returns true, this list is treated as one inventory entry
                    // shorter: every row key above the sold key is decremented, then the row is
                    // removed. Selling key 4 turns keys 5 and 7 into 4 and 6.
                    if (PlayerData.removeItem(PlayerData.items[Ui.list.entries[Ui.list.selected].key], quantity)) {
                        for (int i = Ui.list.size - 1; i >= 0; i--) {
                            if (Ui.list.entries[i].key > Ui.list.entries[Ui.list.selected].key) {
                                Ui.list.entries[i].key--;
                            }
                        }
                        Ui.list.remove(Ui.list.selected);
                        // If rows remain, the description text is refreshed for the new selection
                        // and the list returns; otherwise the empty message shows in state 3.
                        if (Ui.list.size > 0) {
                            Ui.textPanel.setText(Rules.itemDescription(PlayerData.items[Ui.list.entries[Ui.list.selected].key]));
                            state = 0;
                        } else {
                            Ui.textPanel.reset();
                            Ui.textPanel.setSize(114 - (margin << 1), Ui.rowHeight << 1);
                            Ui.textPanel.setText(Texts.uiText[6]);
                            state = 3;
                        }
                    } else {
                        state = 0;
                    }
                    host.updateInventory();
                }
                break;
            case 6:  // right
                if (state == 0) {
                    Ui.list.selected = Math.min(Ui.list.size - 1, Ui.list.selected + Ui.list.visibleRows);
                    Ui.list.top = Math.min(Math.max(0, Ui.list.size - Ui.list.visibleRows), Ui.list.top + Ui.list.visibleRows);
                    host.playSound(17);
                    break;
                }
                if (state == 1 && quantity < PlayerData.items[Ui.list.entries[Ui.list.selected].key].count) {
                    quantity++;
                    amount = (Rules.price(PlayerData.items[Ui.list.entries[Ui.list.selected].key]) >> 1) * quantity;
                }
                break;
            case 8:  // down
                if (state == 0) {
                    Ui.list.move(keyCode);
                    host.playSound(17);
                    break;
                }
                if (state == 1) {
                    if (quantity > 1) {
                        quantity = Math.max(1, quantity - 10);
                        amount = (Rules.price(PlayerData.items[Ui.list.entries[Ui.list.selected].key]) >> 1) * quantity;
                    }
                    break;
                }
                if (state == 2) {
                    Ui.scroll(false);
                }
                break;
            case 10:
                if (state == 0) {
                    Ui.textPanel.reset();
                    Ui.textPanel.setSize(114 - (margin << 1), screenHeight - 40 - 20 - 20 - (margin << 1) - Ui.rowHeight);
                    Ui.textPanel.setText(Rules.itemDescription(PlayerData.items[Ui.list.entries[Ui.list.selected].key]));
                    Ui.resetScroll();
                    state = 2;
                    break;
                }
                if (state == 1) {
                    handleKeySell(5);
                }
                break;
            case 11:  // back
                if (state == 0) {
                    host.state = host.returnState;
                    break;
                }
                if (state == 1) {
                    state = 0;
                    break;
                }
                if (state == 2) {
                    state = 0;
                    break;
                }
                if (state == 3) {
                    // Back from the empty message leaves the shop, since no list is left to return
                    // to.
                    host.state = host.returnState;
                }
                break;
            default:
                break;
        }
    }

    /**
     * Opens the slot picker for an item chosen on the item page. Slots start at 2 because the item
     * page fills slots 0 and 1 directly by item type, and up never goes below slot 2.
     */
    private void openEquipPick() {
        Ui.cursor = 0;
        subIndex = 2;
        fillList();
    }

    private void paintEquipPick(Graphics g) {
        Draw.window(g, originX, originY, screenWidth, screenHeight);
        g.setFont(Ui.font);
        g.setColor(16514043);
        g.drawString(Texts.menuTabs[1], originX + (screenWidth >> 1), originY + (20 - Ui.fontHeight >> 1), 17);
        g.setColor(16777215);
        int textY = originY + 20 + (20 - Ui.fontHeight >> 1);
        g.drawString(new StringBuffer().append("\u91d1\u9322    ").append(PlayerData.money).toString(), originX + (margin << 1),
                textY, 20);
        int slotX = originX + (screenWidth - 145 >> 1);
        int slotY = originY + 20 + 20 + margin + (screenHeight - 20 - 20 - 20 - margin * 3 - Ui.rowHeight * 6 >> 1);
        g.drawImage(ResourceManager.images[Ui.imageIds[3]], slotX, slotY, 20);
        slotY += 20;
        for (int i = 5; i >= 0; i--) {
            highlighted = i == subIndex;
            Draw.cell(g, slotX, slotY + Ui.rowHeight * i, 145, Ui.rowHeight, 16 + (margin << 1), 1, highlighted);
            // Same slot row drawing as the slot view in paintEquip, with rows keyed by slot index
            // from fillList.
            if (PlayerData.equipped[Ui.list.entries[i].key] > -1) {
                Draw.itemIcon(g, PlayerData.items[PlayerData.equipped[Ui.list.entries[i].key]], slotX + margin,
                        slotY + Ui.rowHeight * i + (Ui.rowHeight - 16 >> 1));
                g.setColor(0);
            } else {
                g.setColor(0);
                g.setClip(slotX + margin, slotY + Ui.rowHeight * i + (Ui.rowHeight - 16 >> 1), 16, 16);
                g.fillRect(slotX + margin, slotY + Ui.rowHeight * i + (Ui.rowHeight - 16 >> 1), 16, 16);
            }
            if (PlayerData.equipped[Ui.list.entries[i].key] > -1) {
                TextRenderer.draw(g, Ui.list.entries[i].textIds[0], slotX + margin * 3 + 16, slotY + Ui.rowHeight * i + Ui.textOffsetY,
                        labelWidths[0], Ui.rowHeight, 20, highlighted);
            } else {
                TextRenderer.draw(g, Ui.list.entries[i].textIds[0], slotX + margin * 3 + 16, slotY + Ui.rowHeight * i + Ui.textOffsetY,
                        labelWidths[0], Ui.rowHeight, 17, highlighted);
            }
            g.setClip(0, 0, 240, 320);
        }
        Ui.drawSoftKey(g, (byte) 6);
        Ui.drawSoftKey(g, (byte) 2);
    }

    /**
     * Select writes itemIndex, the inventory index from the item page, into slot subIndex after
     * clearing any slot that already holds it. It then recalculates stats and returns to the item
     * page, which restores its saved cursor because previousMode is 10.
     */
    private void handleKeyEquipPick(int keyCode) {
        switch (keyCode) {
            case 2:  // up
                if (subIndex > 2) {
                    subIndex--;
                    host.playSound(17);
                }
                break;
            case 5:  // select
                for (int i = PlayerData.equipped.length - 1; i >= 0; i--) {
                    if (PlayerData.equipped[i] == itemIndex) {
                        PlayerData.equipped[i] = -1;
                        break;
                    }
                }
                PlayerData.equipped[subIndex] = (short) itemIndex;
                PlayerData.recalculate();
                mode = 2;
                refresh();
                break;
            case 8:  // down
                if (subIndex < PlayerData.equipped.length - 1) {
                    subIndex++;
                    host.playSound(17);
                }
                break;
            case 11:  // back
                mode = 2;
                refresh();
                break;
            default:
                break;
        }
    }

    /**
     * Builds three two-line buttons, each row keyed 0, so the handlers use Ui.list.selected. Entry
     * 0 opens the volume popup and shows the current volume, entry 1 hands
     * host.menuState.dialogKind 1 to the host through Ui.nextState -11, and entry 2 asks for
     * confirmation before setting host.state to 44. The shared text panel is loaded with that
     * confirmation text.
     */
    public void openOptions() {
        state = 0;
        Ui.list.setup(screenWidth - (margin << 2), screenHeight - 20 - 20 - (margin << 2), Ui.font, screenWidth - (margin << 1),
                Ui.rowHeight << 1, margin, 2);
        labels = new String[2];
        labelWidths = new int[2];
        // Text columns leave room for the square icon, one row wide, at the left of each button.
        labelWidths[0] = screenWidth - margin * 6 - Ui.rowHeight;
        labelWidths[1] = labelWidths[0];
        labels[0] = Texts.uiText[0];
        // The first button's second line shows Ui.volume after a fixed prefix, so it is rebuilt
        // each time openOptions runs, as it does after the volume popup.
        labels[1] = new StringBuffer().append("\u7576\u524d\u97f3\u91cf: ").append(Ui.volume).toString();
        Ui.list.add(0, labels, labelWidths);
        labels[0] = Texts.uiText[26];
        labels[1] = Texts.uiText[27];
        Ui.list.add(0, labels, labelWidths);
        labels[0] = Texts.uiText[1];
        labels[1] = "\u9000\u51fa\u904a\u6232";
        Ui.list.add(0, labels, labelWidths);
        // savedOptionsIndex, set when an entry is chosen, restores the cursor once when this screen is
        // rebuilt.
        if (savedOptionsIndex != -1) {
            Ui.list.selected = savedOptionsIndex;
            savedOptionsIndex = -1;
        }
        Ui.textPanel.reset();
        Ui.textPanel.setSize(114 - (margin << 1), Ui.rowHeight << 1);
        Ui.textPanel.setColor(0);
        Ui.textPanel.setText("\u9000\u51fa\u904a\u6232\uff1f");
    }

    private void paintOptions(Graphics g) {
        g.setFont(Ui.font);
        Draw.window(g, originX, originY, screenWidth, screenHeight);
        g.setColor(16514043);
        g.drawString(Texts.menuTabs[4], originX + (screenWidth >> 1), originY + (20 - Ui.fontHeight >> 1), 17);
        int headerY = originY + 20;
        g.drawString(new StringBuffer().append(Ui.list.selected + 1).append("/").append(Ui.list.size).toString(),
                originX + screenWidth - (margin << 1), headerY + (20 - Ui.fontHeight >> 1), 24);
        int listY = headerY + (20 + margin);
        visibleCount = Math.min(Ui.list.size, Ui.list.visibleRows);
        for (int i = visibleCount - 1; i >= 0; i--) {
            int idx = i + Ui.list.top;
            highlighted = idx == Ui.list.selected;
            g.setClip(0, 0, 240, 320);
            // Buttons are two rows high on a pitch of two rows plus a margin, with the upper line
            // of text on the top row and the lower line on the bottom row.
            drawButton(g, originX + (margin << 1), listY + i * ((Ui.rowHeight << 1) + margin), highlighted);
            g.setColor(16777215);
            TextRenderer.draw(g, Ui.list.entries[idx].textIds[0], originX + margin * 3 + Ui.rowHeight,
                    listY + i * ((Ui.rowHeight << 1) + margin) + Ui.textOffsetY, labelWidths[0], Ui.rowHeight, 20, highlighted);
            g.setColor(0);
            TextRenderer.draw(g, Ui.list.entries[idx].textIds[1], originX + margin * 3 + Ui.rowHeight,
                    listY + i * ((Ui.rowHeight << 1) + margin) + Ui.rowHeight + Ui.textOffsetY, labelWidths[1], Ui.rowHeight, 20, highlighted);
        }
        if (state == 1) {
            drawWidth = 114;
            drawHeight = 20 + (Ui.rowHeight << 1);
            // The option popups are centred on the full 240x320 screen, not on the window.
            drawX = 240 - drawWidth >> 1;
            drawY = 320 - drawHeight >> 1;
            g.setClip(0, 0, 240, 320);
            Draw.popup(g, drawX, drawY, drawHeight);
            g.setColor(16777215);
            g.drawString(Texts.optionTitles[2], drawX + margin, drawY + Ui.textOffsetY, 20);
            g.setColor(3098456);
            // Eleven volume cells share the popup width minus 32: (114 - 32) / 11 = 7 pixels each.
            // Cells below Ui.volume are filled, so volume 4 fills cells 0 to 3.
            int unitW = (drawWidth - 32) / 11;
            for (int i = 10; i >= 0; i--) {
                if (i < Ui.volume) {
                    g.fillRect(drawX + 16 + unitW * i + 1, drawY + 20 + ((Ui.rowHeight << 1) - 16 >> 1), unitW - 2, 16);
                } else {
                    g.drawRect(drawX + 16 + unitW * i + 1, drawY + 20 + ((Ui.rowHeight << 1) - 16 >> 1), unitW - 2, 16);
                }
            }
        } else if (state == 2) {
            drawWidth = 114;
            drawHeight = 20 + (Ui.rowHeight << 1);
            drawX = 240 - drawWidth >> 1;
            drawY = 320 - drawHeight >> 1;
            g.setClip(0, 0, 240, 320);
            Draw.popup(g, drawX, drawY, drawHeight);
            g.setColor(0);
            Ui.textPanel.drawAligned(g, drawX + margin, drawY + 20, 20, 0, true);
        }
        if (state == 2) {
            Ui.drawSoftKey(g, (byte) 1);
        } else {
            Ui.drawSoftKey(g, (byte) 6);
        }
        Ui.drawSoftKey(g, (byte) 2);
    }

    private void handleKeyOptions(int keyCode) {
        switch (keyCode) {
            case 2:  // up
                if (state == 0) {
                    Ui.list.move(keyCode);
                    host.playSound(17);
                }
                break;
            case 4:  // left
                // Volume steps between 0 and 11 and is applied to the player at once; it is stored
                // only when the popup is confirmed.
                if (state == 1 && Ui.volume > 0) {
                    Ui.volume--;
                    Ui.soundPlayer.setVolume(Ui.volume);
                }
                break;
            case 5:  // select
                if (state == 0) {
                    // Saved so that openOptions, which runs again when a popup closes, puts the
                    // cursor back on this entry.
                    savedOptionsIndex = Ui.list.selected;
                    switch (Ui.list.selected) {
                        case 0:
                            state = 1;
                            return;
                        case 1:
                            host.menuState.dialogKind = 1;
                            Ui.nextState = -11;
                            return;
                        case 2:
                            state = 2;
                            return;
                        default:
                            return;
                    }
                }
                if (state == 1) {
                    // Confirming, by select or back, turns sound off at volume 0 and on otherwise,
                    // then applies the volume. It is also stored in saveData[0] and written with
                    // saveStore.write(1, ...) before the screen is rebuilt.
                    if (Ui.volume == 0) {
                        Ui.soundEnabled = false;
                    } else {
                        Ui.soundEnabled = true;
                    }
                    Ui.soundState = 2;
                    Ui.soundPlayer.setVolume(Ui.volume);
                    Ui.saveData[0] = Ui.volume;
                    Ui.saveStore.write(1, Ui.saveData);
                    openOptions();
                    break;
                }
                if (state == 2) {
                    host.state = 44;
                }
                break;
            case 6:  // right
                if (state == 1 && Ui.volume < 11) {
                    Ui.volume++;
                    Ui.soundPlayer.setVolume(Ui.volume);
                }
                break;
            case 8:  // down
                if (state == 0) {
                    Ui.list.move(keyCode);
                    host.playSound(17);
                }
                break;
            case 10:
                if (state == 2) {
                    handleKeyOptions(5);
                }
                break;
            case 11:  // back
                // Back: from the list to the main menu; from the volume popup it confirms and
                // saves; from the confirmation it rebuilds the screen, which also returns to state
                // 0.
                if (state == 0) {
                    mode = 0;
                    refresh();
                    break;
                }
                if (state == 1) {
                    handleKeyOptions(5);
                    break;
                }
                openOptions();
                break;
            default:
                break;
        }
    }

    /**
     * Lists Texts.helpTopics, each row keyed by its index, and sizes the shared text panel for the
     * window below the title and header strips.
     */
    private void openHelp() {
        Ui.list.setup(screenWidth - (margin << 2), screenHeight - 20 - 20 - Ui.rowHeight - (margin << 2), Ui.font,
                screenWidth - (margin << 2), Ui.rowHeight, 0, 1);
        String[] topics = new String[1];
        labelWidths = new int[1];
        labelWidths[0] = screenWidth - (margin << 2);
        for (int i = 0; i < Texts.helpTopics.length; i++) {
            topics[0] = Texts.helpTopics[i];
            Ui.list.add(i, topics, labelWidths);
        }
        Ui.textPanel.reset();
        Ui.textPanel.setFont(Ui.font);
        Ui.textPanel.setColor(0);
        // Width 168 less two margins is the text column width shared with the quest detail screen.
        Ui.textPanel.setSize(168 - (margin << 1), screenHeight - 20 - 20 - (margin << 2));
        host.menuState.page = 0;
        state = 0;
    }

    /**
     * State 0 draws the topic list in the same style as the quest list. State 1 shows the chosen
     * topic as the title and its text scrolled by Ui.scrollOffset, with header arrows when the
     * text overflows.
     */
    private void paintHelp(Graphics g) {
        Draw.window(g, originX, originY, screenWidth, screenHeight);
        g.setFont(Ui.font);
        if (state == 0) {
            g.setColor(16514043);
            g.drawString(Texts.menuTabs[5], originX + (screenWidth >> 1), originY + (20 - Ui.fontHeight >> 1), 17);
            int headerY = originY + 20;
            if (Ui.list.size > 0) {
                g.drawString(new StringBuffer().append(Ui.list.selected + 1).append("/").append(Ui.list.size).toString(),
                        originX + screenWidth - (margin << 1), headerY + (20 - Ui.fontHeight >> 1), 24);
            }
            int rowY = headerY + (20 + margin);
            drawRow(g, rowY, Texts.uiText[2], null);
            if (Ui.list.top > 0) {
                Draw.arrow(g, originX + screenWidth - margin * 3 - Ui.arrowSize, rowY + (Ui.rowHeight - Ui.arrowSize >> 1), Ui.arrowSize,
                        Ui.arrowSize, 1, 16776960, 0);
            } else {
                Draw.arrow(g, originX + screenWidth - margin * 3 - Ui.arrowSize, rowY + (Ui.rowHeight - Ui.arrowSize >> 1), Ui.arrowSize,
                        Ui.arrowSize, 1, 1, 0);
            }
            if (Ui.list.top + Ui.list.visibleRows < Ui.list.size) {
                Draw.arrow(g, originX + screenWidth - (margin << 2) - (Ui.arrowSize << 1), rowY + (Ui.rowHeight - Ui.arrowSize >> 1),
                        Ui.arrowSize, Ui.arrowSize, 4, 16776960, 0);
            } else {
                Draw.arrow(g, originX + screenWidth - (margin << 2) - (Ui.arrowSize << 1), rowY + (Ui.rowHeight - Ui.arrowSize >> 1),
                        Ui.arrowSize, Ui.arrowSize, 4, 1, 0);
            }
            int listY = rowY + Ui.rowHeight;
            g.setColor(13881784);
            for (int i = Ui.list.visibleRows - 1; i > 0; i--) {
                g.fillRect(originX + (margin << 1), listY + Ui.rowHeight * i, screenWidth - (margin << 2), 1);
            }
            g.setColor(4796180);
            g.drawRect(originX + (margin << 1), listY, screenWidth - (margin << 2) - 1, Ui.list.visibleRows * Ui.rowHeight - 1);
            visibleCount = Math.min(Ui.list.size, Ui.list.visibleRows);
            for (int i = visibleCount - 1; i >= 0; i--) {
                int idx = i + Ui.list.top;
                if (idx == Ui.list.selected) {
                    highlighted = true;
                    g.setColor(8308732);
                    g.fillRect(originX + 16 + (margin << 2) + 1, listY + Ui.rowHeight * i + 1, screenWidth - margin * 6 - 16 - 2,
                            Ui.rowHeight - 2);
                } else {
                    highlighted = false;
                }
                int iconX = originX + margin * 3;
                int iconY = listY + Ui.rowHeight * i + (Ui.rowHeight - 16 >> 1);
                g.setColor(8543288);
                g.drawRect(iconX, iconY, 16, 16);
                g.drawRect(iconX + 2, iconY + 2, 12, 12);
                g.drawRect(iconX + 4, iconY + 4, 8, 8);
                g.drawRect(iconX + 5, iconY + 5, 6, 6);
                g.setColor(0);
                TextRenderer.draw(g, Ui.list.entries[idx].textIds[0], originX + 16 + margin * 5, listY + Ui.rowHeight * i + Ui.textOffsetY,
                        screenWidth - margin * 8 - 16, Ui.rowHeight, 20, highlighted);
                g.setClip(0, 0, 240, 320);
            }
        } else if (state == 1) {
            g.setColor(16514043);
            g.drawString(Texts.helpTopics[Ui.list.selected], originX + (screenWidth >> 1), originY + (20 - Ui.fontHeight >> 1), 17);
            drawY = originY + 20 + 20;
            if (Ui.textPanel.contentHeight() > Ui.textPanel.viewHeight) {
                if (Ui.scrollOffset > 0) {
                    Draw.arrow(g, originX + (screenWidth >> 1) - Ui.arrowSize, originY + 20 + (20 - Ui.arrowSize >> 1), Ui.arrowSize,
                            Ui.arrowSize, 1, 16776960, 0);
                } else {
                    Draw.arrow(g, originX + (screenWidth >> 1) - Ui.arrowSize, originY + 20 + (20 - Ui.arrowSize >> 1), Ui.arrowSize,
                            Ui.arrowSize, 1, 1, 0);
                }
                if (Ui.scrollOffset + Ui.textPanel.viewHeight < Ui.textPanel.contentHeight()) {
                    Draw.arrow(g, originX + (screenWidth >> 1), originY + 20 + (20 - Ui.arrowSize >> 1), Ui.arrowSize, Ui.arrowSize, 4,
                            16776960, 0);
                } else {
                    Draw.arrow(g, originX + (screenWidth >> 1), originY + 20 + (20 - Ui.arrowSize >> 1), Ui.arrowSize, Ui.arrowSize, 4, 1,
                            0);
                }
            }
            Ui.updateScroll();
            // The text is clipped to the window below the two strips and drawn shifted up by the
            // scroll offset.
            g.setClip(originX + margin, drawY + margin, screenWidth - (margin << 1), screenHeight - 20 - 20 - (margin << 2));
            Ui.textPanel.draw(g, originX + margin, drawY + margin - Ui.scrollOffset);
        }
        if (state == 0) {
            Ui.drawSoftKey(g, (byte) 5);
        } else {
            Ui.drawSoftKey(g, (byte) 6);
        }
        Ui.drawSoftKey(g, (byte) 2);
    }

    private void handleKeyHelp(int keyCode) {
        switch (keyCode) {
            case 2:  // up
                if (state == 0) {
                    Ui.list.move(keyCode);
                    host.playSound(17);
                    break;
                }
                Ui.scroll(true);
                break;
            case 5:  // select
            case 10:
                if (state == 0) {
                    // Topic 0 shows the generated Rules.statusSummary(). Topic n from 1 upward
                    // shows Texts.helpTexts[n - 1], so helpTexts is indexed one below the topic
                    // row.
                    if (Ui.list.selected == 0) {
                        Ui.textPanel.setText(Rules.statusSummary());
                        Ui.resetScroll();
                        state = 1;
                        break;
                    }
                    Ui.textPanel.setText(Texts.helpTexts[Ui.list.selected - 1]);
                    Ui.resetScroll();
                    state = 1;
                }
                break;
            case 8:  // down
                if (state == 0) {
                    Ui.list.move(keyCode);
                    host.playSound(17);
                    break;
                }
                Ui.scroll(false);
                break;
            case 11:  // back
                if (state == 0) {
                    mode = 0;
                    refresh();
                    break;
                }
                state = 0;
                break;
            default:
                break;
        }
    }

    /**
     * Entry point. previousMode -1 makes refresh treat this as a fresh entry, so with mode 0 the
     * main cursor goes to row 0; state, slot and saved row are also reset. mode itself is not set
     * here, so the screen that mode currently names is the one opened.
     */
    public void open() {
        previousMode = -1;
        subIndex = 0;
        state = 0;
        selectedIndex = 0;
        savedIndex = -1;
        refresh();
    }

    /**
     * transitionDelay counts down. At 1, refresh() runs, or, when mode is 41, control passes back
     * to the host in state 41 with stateTimer -7. Negative values count up to 0. Several key
     * handlers ignore input until it is 0.
     */
    public void tick() {
        if (cooldown > 0) {
            cooldown--;
        }
        if (transitionDelay > 0) {
            transitionDelay--;
            if (transitionDelay == 1) {
                if (mode == 41) {
                    host.state = 41;
                    Ui.stateTimer = -7;
                    return;
                }
                refresh();
            }
        } else if (transitionDelay < 0) {
            transitionDelay++;
        }
    }

    /**
     * Draws the host background first on the main menu, or whenever the window is smaller than the
     * 240x320 screen, then the screen named by previousMode, and always the host overlay last.
     */
    public void paint(Graphics g) {
        if (previousMode == 0 || screenWidth < 240 || screenHeight < 320) {
            host.paintBackground(g);
        }
        switch (previousMode) {
            case 0:
                paintMainMenu(g);
                break;
            case 1:
                paintStatus(g);
                break;
            case 2:
                paintItemPage(g);
                break;
            case 3:
                paintOptions(g);
                break;
            case 4:
                paintCrafting(g);
                break;
            case 5:
                paintBuy(g);
                break;
            case 6:
                paintQuestList(g);
                break;
            case 7:
                paintQuestDetail(g);
                break;
            case 9:
                paintEquip(g);
                break;
            case 10:
                paintEquipPick(g);
                break;
            case 11:
                paintCategories(g);
                break;
            case 12:
                paintSell(g);
                break;
            case 13:
                paintRestMenu(g);
                break;
            case 14:
                paintHelp(g);
                break;
            default:
                break;
        }
        host.paintOverlay(g);
    }

    /**
     * Mode 8 and any other unknown value ignore keys.
     */
    public void handleKey(int keyCode) {
        switch (previousMode) {
            case 0:
                handleKeyMain(keyCode);
                break;
            case 1:
                handleKeyStatus(keyCode);
                break;
            case 2:
                handleKeyItemPage(keyCode);
                break;
            case 3:
                handleKeyOptions(keyCode);
                break;
            case 4:
                handleKeyCrafting(keyCode);
                break;
            case 5:
                handleKeyBuy(keyCode);
                break;
            case 6:
                handleKeyQuestList(keyCode);
                break;
            case 7:
                handleKeyQuestDetail(keyCode);
                break;
            case 9:
                handleKeyEquip(keyCode);
                break;
            case 10:
                handleKeyEquipPick(keyCode);
                break;
            case 11:
                handleKeyCategory(keyCode);
                break;
            case 12:
                handleKeySell(keyCode);
                break;
            case 13:
                handleKeyRestMenu(keyCode);
                break;
            case 14:
                handleKeyHelp(keyCode);
                break;
            default:
                break;
        }
    }

    public void handleKeyRelease(int keyCode) {
    }

    /**
     * Draws a 120x5 bar of ten 12-pixel segments inside a rounded outline. Segment i has red (i +
     * 1)·25 and blue (10 - i)·25, so the colour runs from (25, 0, 250) at the left to (250, 0, 25)
     * at the right. Ticks mark both ends. Image Ui.imageIds[4] is centred (anchor HCENTER|TOP) at
     * x + 120·(alignment + 200) / 400, so alignment -200 sits at the left end, 0 at 60 and 200 at
     * the right end.
     */
    private void drawBar(Graphics g, int x, int y) {
        int width = 120;
        int step = 25;
        int unitWidth = width / 10;
        int height = 5;
        g.setColor(0);
        g.drawRoundRect(x - 3, y - 2, width + 5, height + 3, 6, 6);
        for (int i = 9; i >= 0; i--) {
            g.setColor((i + 1) * step, 0, (10 - i) * step);
            g.fillRect(x + i * unitWidth, y, unitWidth, height);
        }
        g.setColor(255);
        g.fillRect(x - 1, y + 1, 1, 3);
        g.setColor(16711680);
        g.fillRect(x + width, y + 1, 1, 3);
        g.drawImage(ResourceManager.images[Ui.imageIds[4]], x + width * (PlayerData.alignment[0] + 200) / 400,
                y + (height - ResourceManager.images[Ui.imageIds[4]].getHeight() >> 1), 17);
    }

    /**
     * Draws a 5x7 mark with a filled inside and two short bars. Callers place it over the
     * bottom-right corner of a 16-pixel icon.
     */
    private void drawCheckbox(Graphics g, int x, int y) {
        g.setColor(16777215);
        g.fillRect(x + 1, y + 1, 3, 5);
        g.setColor(0);
        g.drawRect(x, y, 4, 6);
        g.fillRect(x + 2, y + 2, 2, 1);
        g.fillRect(x + 2, y + 4, 2, 1);
    }

    /**
     * Draws a centred popup, 114 wide and screenHeight - 60 high, titled uiText[9]. Its bottom row
     * holds up and down arrows coloured by whether scrolling is possible, and the text is clipped
     * to the area above that row and drawn shifted up by Ui.scrollOffset. Ui.updateScroll runs
     * first, so this frame's offset is used.
     */
    private void drawScrollPanel(Graphics g) {
        drawWidth = 114;
        drawHeight = screenHeight - 40 - 20;
        drawX = originX + (screenWidth - drawWidth >> 1);
        drawY = originY + (screenHeight - drawHeight >> 1);
        Ui.updateScroll();
        Draw.popup(g, drawX, drawY, drawHeight);
        g.setColor(16777215);
        g.drawString(Texts.uiText[9], drawX + (drawWidth >> 1), drawY + Ui.textOffsetY, 17);
        if (Ui.scrollOffset > 0) {
            Draw.arrow(g, drawX + (drawWidth >> 1) - Ui.arrowSize - margin, drawY + drawHeight - Ui.arrowSize - (Ui.rowHeight - Ui.arrowSize >> 1),
                    Ui.arrowSize, Ui.arrowSize, 1, 16776960, 0);
        } else {
            Draw.arrow(g, drawX + (drawWidth >> 1) - Ui.arrowSize - margin, drawY + drawHeight - Ui.arrowSize - (Ui.rowHeight - Ui.arrowSize >> 1),
                    Ui.arrowSize, Ui.arrowSize, 1, 1, 0);
        }
        if (Ui.scrollOffset + Ui.textPanel.viewHeight < Ui.textPanel.contentHeight()) {
            Draw.arrow(g, drawX + (drawWidth >> 1) + margin, drawY + drawHeight - Ui.arrowSize - (Ui.rowHeight - Ui.arrowSize >> 1),
                    Ui.arrowSize, Ui.arrowSize, 4, 16776960, 0);
        } else {
            Draw.arrow(g, drawX + (drawWidth >> 1) + margin, drawY + drawHeight - Ui.arrowSize - (Ui.rowHeight - Ui.arrowSize >> 1),
                    Ui.arrowSize, Ui.arrowSize, 4, 1, 0);
        }
        g.setColor(11189147);
        g.fillRect(drawX, drawY + drawHeight - Ui.rowHeight, drawWidth, 1);
        g.setColor(0);
        g.setClip(drawX + margin, drawY + 20 + margin, drawWidth - (margin << 1), drawHeight - 20 - Ui.rowHeight - (margin << 1));
        Ui.textPanel.draw(g, drawX + margin, drawY + 20 + margin - Ui.scrollOffset);
    }

    /**
     * Header row across the inner width: a boxed icon, leftText left-aligned after it, and rightText
     * right-aligned at the far edge. Either string may be null.
     */
    private void drawRow(Graphics g, int y, String leftText, String rightText) {
        int x = originX + (margin << 1);
        int width = screenWidth - (margin << 2);
        int iconOffset = Ui.rowHeight - 16 >> 1;
        g.setColor(16777215);
        g.fillRect(x, y, width, Ui.rowHeight);
        g.setColor(8543288);
        g.drawRect(x + margin, y + iconOffset, 16, 16);
        g.drawRect(x + margin + 2, y + iconOffset + 2, 12, 12);
        g.drawRect(x + margin + 4, y + iconOffset + 4, 8, 8);
        g.drawRect(x + margin + 5, y + iconOffset + 5, 6, 6);
        g.setColor(0);
        g.drawRect(x, y, width - 1, Ui.rowHeight);
        if (leftText != null) {
            g.drawString(leftText, x + margin * 3 + 16, y + Ui.textOffsetY, 20);
        }
        if (rightText != null) {
            g.drawString(rightText, x + width - margin, y + Ui.textOffsetY, 24);
        }
    }

    /**
     * Draws a two-row button: the top row is coloured by highlight, the bottom row is plain, a
     * frame goes around both, and a square at the left shows image 11 when highlighted or image 10
     * otherwise.
     */
    private void drawButton(Graphics g, int x, int y, boolean highlighted) {
        int width = screenWidth - (margin << 2);
        g.setFont(Ui.font);
        if (highlighted) {
            g.setColor(3695746);
        } else {
            g.setColor(8543288);
        }
        g.fillRect(x, y, width, Ui.rowHeight);
        g.setColor(16183003);
        g.fillRect(x, y + Ui.rowHeight, width, Ui.rowHeight);
        g.setColor(4796180);
        g.drawRect(x, y, width - 1, (Ui.rowHeight << 1) - 1);
        g.setColor(16777215);
        g.fillRect(x + 1, y + 1, Ui.rowHeight - 2, Ui.rowHeight - 2);
        if (highlighted) {
            g.drawImage(ResourceManager.images[Ui.imageIds[11]], x + (Ui.rowHeight - 16 >> 1), y + (Ui.rowHeight - 16 >> 1), 20);
        } else {
            g.drawImage(ResourceManager.images[Ui.imageIds[10]], x + (Ui.rowHeight - 16 >> 1), y + (Ui.rowHeight - 16 >> 1), 20);
        }
    }

    /**
     * Builds the crafting recipe list for subMode. For each recipe id it makes a one-unit result
     * Item and keeps it when the category skips the known-recipe check or Rules.isRecipeKnown
     * accepts it. It then marks in enabledFlags which kept recipes the inventory can pay for,
     * fills Ui.list with row key = position and matchIndices with recipe ids, and loads the
     * materials text for the row at Ui.list.selected. With crafting disabled or no inventory,
     * items stays null and no rows are added.
     */
    private void buildChoices() {
        int[] recipeIds = null;
        candidateList = null;
        candidateIndices = null;
        items = null;
        matchIndices = null;
        slots = new Item[2];
        if (PlayerData.craftingEnabled != 0 && PlayerData.items != null) {
            // categories 9 to 11 list every recipe; the others only those already learned
            boolean checkKnown;
            if (subMode != 9 && subMode != 10 && subMode != 11) {
                checkKnown = true;
            } else {
                checkKnown = false;
            }
            // Rules.recipesFor returns recipe ids; both Recipes.results and Recipes.ingredients
            // are indexed by them.
            int[] available = Rules.recipesFor(subMode);
            for (int i = 0; i < available.length; i++) {
                Item result;
                // Ids below 88, except 3, get skill -10 and tier -20, and the rest get skill 5 and
                // tier 15; the grade always comes from Recipes.results. Key 10 on the slot step
                // builds fixed results in the same forms.
                if (available[i] < 88 && available[i] != 3) {
                    result = new Item(Recipes.results[available[i]][0], (byte) -10, (byte) -20, (byte) Recipes.results[available[i]][1], 1);
                } else {
                    result = new Item(Recipes.results[available[i]][0], (byte) 5, (byte) 15, (byte) Recipes.results[available[i]][1], 1);
                }
                if (!checkKnown || Rules.isRecipeKnown(result)) {
                    recipeIds = Draw.append(recipeIds, available[i]);
                    items = Draw.appendItem(items, result);
                }
            }
            enabledFlags = null;
            if (items == null) {
                return;
            }
            enabledFlags = new boolean[items.length];
            for (int i = enabledFlags.length - 1; i >= 0; i--) {
                enabledFlags[i] = false;
            }
            if (PlayerData.items != null) {
                for (int i = items.length - 1; i >= 0; i--) {
                    Item first = Recipes.ingredients[recipeIds[i]][0];
                    Item second = Recipes.ingredients[recipeIds[i]][1];
                    // For categories 9 to 11 the requirement check is skipped as well as the
                    // known-recipe check.
                    if (!checkKnown || Rules.meetsRequirement(items[i])) {
                        // When both materials are the same item, one stack must hold both amounts,
                        // so 2 + 2 needs 4.
                        if (Item.compare(first, second) == 0) {
                            int existing = Draw.indexOf(PlayerData.items, first);
                            if (existing >= 0 && PlayerData.items[existing].count >= first.count + second.count) {
                                enabledFlags[i] = true;
                            }
                        } else if (recipeIds[i] >= 124 && recipeIds[i] <= 128) {
                            // Recipes 124 to 133 search for pairs: for each first-material stack
                            // with enough count, look for a second-material stack with enough, and
                            // stop at the first pair found.
                            for (int j = PlayerData.items.length - 1; j >= 0; j--) {
                                if (Item.compare(PlayerData.items[j], first) == 0 && PlayerData.items[j].count >= first.count) {
                                    // This writes into the shared Recipes.ingredients entry. The
                                    // tier from the last examined stack stays there for
                                    // buildCandidates and recipeText, which compare against the same
                                    // object.
                                    second.tier = (byte) Math.min(2, PlayerData.items[j].grade / 3);
                                    for (int n = PlayerData.items.length - 1; n >= 0; n--) {
                                        if (Item.compare(PlayerData.items[n], second) == 0 && PlayerData.items[n].count >= second.count) {
                                            enabledFlags[i] = true;
                                            break;
                                        }
                                    }
                                    if (enabledFlags[i]) {
                                        break;
                                    }
                                }
                            }
                        } else if (recipeIds[i] >= 129 && recipeIds[i] <= 133) {
                            for (int j = PlayerData.items.length - 1; j >= 0; j--) {
                                if (Item.compare(PlayerData.items[j], first) == 0 && PlayerData.items[j].count >= first.count) {
                                    for (int n = PlayerData.items.length - 1; n >= 0; n--) {
                                        if (Item.compare(PlayerData.items[n], second) == 0 && PlayerData.items[n].count >= second.count) {
                                            enabledFlags[i] = true;
                                            break;
                                        }
                                    }
                                    if (enabledFlags[i]) {
                                        break;
                                    }
                                }
                            }
                        } else if (recipeIds[i] != 0 && recipeIds[i] != 1) {
                            // Recipe 3 uses the rule buildCandidates applies: the second
                            // material's skill is 3 minus the first stack's skill. Here it is
                            // written into the shared Recipes.ingredients entry, and the value
                            // from the last stack tried stays there.
                            if (recipeIds[i] == 3) {
                                for (int j = PlayerData.items.length - 1; j >= 0; j--) {
                                    if (Item.compare(PlayerData.items[j], first) == 0 && PlayerData.items[j].count >= first.count) {
                                        second.skill = (byte) (3 - PlayerData.items[j].skill);
                                        for (int n = PlayerData.items.length - 1; n >= 0; n--) {
                                            if (Item.compare(PlayerData.items[n], second) == 0 && PlayerData.items[n].count >= second.count) {
                                                enabledFlags[i] = true;
                                                break;
                                            }
                                        }
                                        if (enabledFlags[i]) {
                                            break;
                                        }
                                    }
                                }
                            } else {
                                // Other recipes check only the first stack that Draw.indexOf finds
                                // for each material.
                                int existing = Draw.indexOf(PlayerData.items, first);
                                if (existing >= 0 && PlayerData.items[existing].count >= first.count) {
                                    int other = Draw.indexOf(PlayerData.items, second);
                                    if (other >= 0 && PlayerData.items[other].count >= second.count) {
                                        enabledFlags[i] = true;
                                    }
                                }
                            }
                        } else {
                            // Recipes 0 and 1: the second material is limited by skill level,
                            // using the same tier rule as buildCandidates.
                            int existing = Draw.indexOf(PlayerData.items, first);
                            if (existing >= 0 && PlayerData.items[existing].count >= first.count) {
                                for (int j = PlayerData.items.length - 1; j >= 0; j--) {
                                    if (Item.compare(PlayerData.items[j], second) == 0) {
                                        byte skillLevel = Rules.skillLevel(0, PlayerData.items[j].skill);
                                        if ((skillLevel >= 5 && PlayerData.items[j].tier == 2
                                                || skillLevel >= 3 && PlayerData.items[j].tier == 1 || PlayerData.items[j].tier == 0)
                                                && PlayerData.items[j].count >= second.count) {
                                            enabledFlags[i] = true;
                                            break;
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
            // Row key i is the position in items and enabledFlags, and matchIndices[i] is the
            // recipe id that itemIndex takes when that row is highlighted.
            Ui.cursor = 0;
            for (int i = 0; i < items.length; i++) {
                matchIndices = Draw.append(matchIndices, recipeIds[i]);
                labels[0] = Rules.itemName(items[i]);
                Ui.list.add(i, labels, labelWidths);
            }
            // Reads Ui.list.selected as the caller left it. Callers that restore a saved row
            // either set it before this call or recompute itemIndex after it.
            itemIndex = recipeIds[Ui.list.selected];
            recipePanel.setText(recipeText(Recipes.ingredients[itemIndex][0], Recipes.ingredients[itemIndex][1], items[Ui.list.selected]));
        }
    }

    /**
     * Builds the text for recipePanel: one name × count line per material. Materials not
     * on hand are wrapped in %c1% ... %c%, the first line ends with %n% and the second with %p%.
     * When the result's grade is not -10 and it has a stats table, its stats follow after
     * Texts.terms[10].
     */
    public String recipeText(Item req1, Item req2, Item result) {
        Rules.guildRank(0);
        String text;
        // A result with id 6 names its second material Texts.materialNames[2] and, like recipe 3,
        // sets req2.skill to 3 minus the skill of each first-material stack it tries, so the
        // shared ingredient keeps the value from the last try.
        if (result.id == 6) {
            boolean hasFirst = false;
            for (int i = PlayerData.items.length - 1; i >= 0; i--) {
                if (Item.compare(PlayerData.items[i], req1) == 0 && PlayerData.items[i].count >= req1.count) {
                    hasFirst = true;
                    break;
                }
            }
            if (hasFirst) {
                boolean hasSecond = false;
                text = new StringBuffer().append(Rules.itemName(req1)).append(" \u00d7 ").append(req1.count).append("%n%")
                        .toString();
                for (int i = PlayerData.items.length - 1; i >= 0; i--) {
                    if (Item.compare(PlayerData.items[i], req1) == 0 && PlayerData.items[i].count >= req1.count) {
                        req2.skill = (byte) (3 - PlayerData.items[i].skill);
                        for (int j = PlayerData.items.length - 1; j >= 0; j--) {
                            if (Item.compare(PlayerData.items[j], req2) == 0 && PlayerData.items[j].count >= req2.count) {
                                hasSecond = true;
                                text = new StringBuffer().append(text).append(Texts.materialNames[2]).append(" \u00d7 ").append(req2.count)
                                        .append("%p%").toString();
                                break;
                            }
                        }
                    }
                    if (hasSecond) {
                        break;
                    }
                }
                if (!hasSecond) {
                    text = new StringBuffer().append(text).append("%c1%").append(Texts.materialNames[2]).append(" \u00d7 ").append(req2.count)
                            .append("%c%%p%").toString();
                }
            } else {
                // Without the first material, the second is checked against req2 as it stands,
                // without adjusting its skill.
                String head = new StringBuffer().append("%c1%").append(Rules.itemName(req1)).append(" \u00d7 ")
                        .append(req1.count).append("%c%").append("%n%").toString();
                boolean hasSecond = false;
                for (int i = PlayerData.items.length - 1; i >= 0; i--) {
                    if (Item.compare(PlayerData.items[i], req2) == 0 && PlayerData.items[i].count >= req2.count) {
                        hasSecond = true;
                        break;
                    }
                }
                if (hasSecond) {
                    text = new StringBuffer().append(head).append(Texts.materialNames[2]).append(" \u00d7 ").append(req2.count).append("%p%")
                            .toString();
                } else {
                    text = new StringBuffer().append(head).append("%c1%").append(Texts.materialNames[2]).append(" \u00d7 ").append(req2.count)
                            .append("%c%%p%").toString();
                }
            }
        } else if (result.grade == -10) {
            // Results of grade -10 check each material by scanning the whole inventory for a
            // matching stack with enough count.
            boolean hasFirst = false;
            for (int i = PlayerData.items.length - 1; i >= 0; i--) {
                if (Item.compare(PlayerData.items[i], req1) == 0 && PlayerData.items[i].count >= req1.count) {
                    hasFirst = true;
                    break;
                }
            }
            String head;
            if (hasFirst) {
                head = new StringBuffer().append(Rules.itemName(req1)).append(" \u00d7 ").append(req1.count).append("%n%")
                        .toString();
            } else {
                head = new StringBuffer().append("%c1%").append(Rules.itemName(req1)).append(" \u00d7 ").append(req1.count)
                        .append("%c%").append("%n%").toString();
            }
            boolean hasSecond = false;
            for (int i = PlayerData.items.length - 1; i >= 0; i--) {
                if (Item.compare(PlayerData.items[i], req2) == 0 && PlayerData.items[i].count >= req2.count) {
                    hasSecond = true;
                    break;
                }
            }
            if (hasSecond) {
                text = new StringBuffer().append(head).append(Rules.itemName(req2)).append(" \u00d7 ").append(req2.count).append("%p%")
                        .toString();
            } else {
                text = new StringBuffer().append(head).append("%c1%").append(Rules.itemName(req2)).append(" \u00d7 ").append(req2.count)
                        .append("%c%%p%").toString();
            }
        } else {
            int existing = Draw.indexOf(PlayerData.items, req1);
            // The same material twice gives a single line with the combined count, so 2 + 3 shows
            // × 5. This form has no second line and no %p% marker.
            if (Item.compare(req1, req2) == 0) {
                if (existing >= 0 && PlayerData.items[existing].count >= req1.count + req2.count) {
                    text = new StringBuffer().append(Rules.itemName(req1)).append(" \u00d7 ").append(req1.count + req2.count)
                            .append("%n%").toString();
                } else {
                    text = new StringBuffer().append("%c1%").append(Rules.itemName(req1)).append(" \u00d7 ")
                            .append(req1.count + req2.count).append("%c%").append("%n%").toString();
                }
            } else {
                String head;
                if (existing >= 0 && PlayerData.items[existing].count >= req1.count) {
                    head = new StringBuffer().append(Rules.itemName(req1)).append(" \u00d7 ").append(req1.count).append("%n%")
                            .toString();
                } else {
                    head = new StringBuffer().append("%c1%").append(Rules.itemName(req1)).append(" \u00d7 ").append(req1.count)
                            .append("%c%").append("%n%").toString();
                }
                int other = Draw.indexOf(PlayerData.items, req2);
                if (other >= 0 && PlayerData.items[other].count >= req2.count) {
                    text = new StringBuffer().append(head).append(Rules.itemName(req2)).append(" \u00d7 ").append(req2.count).append("%p%")
                            .toString();
                } else {
                    text = new StringBuffer().append(head).append("%c1%").append(Rules.itemName(req2)).append(" \u00d7 ").append(req2.count)
                            .append("%c%%p%").toString();
                }
            }
        }
        // Stats are added only for results whose grade is not -10 and that have a stats table, and
        // a null from statsText leaves the text unchanged.
        if (result.grade != -10) {
            if (Rules.itemStats(result) == null) {
                return text;
            }
            String stats = Rules.statsText(Rules.itemStats(result), true);
            if (stats != null) {
                text = new StringBuffer().append(text).append(Texts.terms[10]).append("%n%").append(stats).toString();
            }
        }
        return text;
    }
}
