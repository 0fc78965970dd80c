/*
 * Holds a static menu tree and drives it. buildEntries fills a flat table of three-byte entries,
 * each linking a code and a text index to the code of its parent group, and selectedIndex points
 * into that table, so buildEntries must run before any other method. The group on screen is the
 * parent of the selected entry: filterVisible gathers its non-hidden siblings for paint, and
 * cycleSelection moves among them. handleCommand turns the selection or a key command into descent
 * through selectKind, ascent through selectParent, or an action on game state. Navigation through
 * those three methods ends in refreshStatus, which sets the title text and the soft key mask.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class ItemMenu {

    /**
     * Filled once by buildEntries and only read afterwards; an entry's position here is the index
     * used by selectedIndex, kindAt and codeAt.
     */
    private static byte[][] entries;       // [][code, textIdx, parentCode]
    /**
     * Rebuilt by filterVisible on every paint; only the first visibleCount slots are current, and
     * its 15 slots bound how many siblings one group can list.
     */
    public static byte[][] visibleEntries;
    public static int visibleCount;
    /**
     * Row of the selected entry within visibleEntries, or 0 when filterVisible did not gather it.
     */
    public static int visibleSelected;
    /**
     * Index into entries, not into visibleEntries; the parent code of this entry decides which
     * group is shown.
     */
    public static int selectedIndex;
    /**
     * Pixel offset of the first row, kept between paints so the list scrolls only as far as needed
     * to keep the selection in view.
     */
    private static int scrollOffset;
    public static int scrollPos = 0;       // eased toward the list area height while painting

    /**
     * Non-null only while buildEntries runs, since it is set back to null at the end.
     */
    public static Vector pendingEntries;

    /**
     * addEntry packs code, text index and parent into a new three-byte array, so each value must
     * fit a signed byte, and it works only while pendingEntries exists.
     */
    public static final void addEntry(int code, int textIdx, int parent) { byte[] e; (e = new byte[3])[0] = (byte)code; e[1] = (byte)textIdx; e[2] = (byte)parent; pendingEntries.addElement(e); } public static final void buildEntries()
    {
        // Order matters: siblings must stay consecutive, because cycleSelection stops at the first
        // entry of another group and selectKind picks a child by adding an offset to the first
        // sibling's index. Parents 125, 126 and 100 have no entry of their own and act as roots.
        pendingEntries = new Vector();
        addEntry(30,  29, 125);
        addEntry(31,  30, 125);
        addEntry(33,  32, 125);
        addEntry(34,  33, 125);
        addEntry(32,  31, 125);
        addEntry(4,  34, 125);
        // The ten children of 50 are in level order, code 52 being level 0 and code 61 level 9;
        // they share text 56 because labelOf builds these labels from the number.
        addEntry(50,  35, 30);
        addEntry(51,  36, 30);
        addEntry(52,  56, 50);
        addEntry(53,  56, 50);
        addEntry(54,  56, 50);
        addEntry(55,  56, 50);
        addEntry(56,  56, 50);
        addEntry(57,  56, 50);
        addEntry(58,  56, 50);
        addEntry(59,  56, 50);
        addEntry(60,  56, 50);
        addEntry(61,  56, 50);
        addEntry(40,  47, 31);
        addEntry(41,  48, 31);
        addEntry(42,  49, 31);
        addEntry(35,  37, 32);
        addEntry(37,  39, 32);
        addEntry(96,  51, 32);
        addEntry(46,  40, 32);
        addEntry(38,  41, 32);
        addEntry(39,  42, 32);
        // Children of 96 follow flag 2: selectKind preselects 98 when the flag is set, and
        // choosing either sets or clears it.
        addEntry(97,  52, 96);
        addEntry(98,  53, 96);
        // Second root group; codes 33, 34, 35 and 37 here and 40 to 42 below repeat codes from
        // root 125, and handleCommand acts on the code alone, so both copies run the same branches
        // except that code 35 chooses its sound by group.
        addEntry(43,  43, 126);
        addEntry(44,  44, 126);
        addEntry(47,  30, 126);
        addEntry(33,  32, 126);
        addEntry(34,  33, 126);
        addEntry(48,  31, 126);
        addEntry(45,  45, 126);
        addEntry(49,  46, 126);
        addEntry(40,  47, 47);
        addEntry(41,  48, 47);
        addEntry(42,  49, 47);
        addEntry(35,  37, 48);
        addEntry(37,  39, 48);
        // Five entries, codes 101 to 105 with text indexes 0 to 4; selectKind preselects the one
        // at offset Settings.difficulty.
        for (int i = 0; i < 5; i++) {
            addEntry(101 + i, i, 100);
        }
        // Copies the 47 collected entries into a fixed array and drops the vector.
        entries = new byte[pendingEntries.size()][];
        pendingEntries.copyInto(entries);
        pendingEntries = null;
        // Starting at index 0 selects the first entry of root group 125.
        visibleEntries = new byte[15][];
        selectedIndex = 0;
    } public static final void selectByOrdinal(int skip)
    {
        // Counts every sibling, hidden ones included, and leaves selectedIndex unchanged when skip
        // is at least the group size; e.g. skip 1 while in group 96 selects code 98.
        byte parent = kindAt(selectedIndex);
        for (int i = 0; i < entries.length; i++) {
            if (entries[i][2] == parent && skip-- == 0) {
                selectedIndex = i;
                break;
            }
        }
    } public static final void resetScroll() { scrollPos = 0; } public static final boolean isHidden(int code)
    {
        // Code 44 drops out of lists while GameWorld.levelIndex is negative; filterVisible,
        // selectKind and cycleSelection all skip hidden codes.
        if (GameWorld.levelIndex < 0 && code == 44) {
            return true;
        }
        return false;
    }

    public static final boolean isLevelItem(int code)
    {
        // True only for level codes whose level number is above Settings.level; with
        // Settings.level 2, codes 52 to 54 give false and 55 to 61 give true. handleCommand
        // refuses to start such levels and paint marks them.
        if (code >= 52 && code <= 61) {
            if (code - 52 <= Settings.level) {
                return false;
            }
            return true;
        }
        return false;
    }

    public static final int filterVisible(int parent)
    {
        // Both counters restart, so if the selected entry is hidden or outside this group
        // visibleSelected stays 0 and the first row is highlighted.
        visibleCount = 0;
        visibleSelected = 0;
        for (int i = 0; i < entries.length; i++) {
            byte[] e;
            if ((e = entries[i])[2] != parent) continue;
            if (isHidden(e[0])) continue;
            visibleEntries[visibleCount] = e;
            if (i == selectedIndex) {
                visibleSelected = visibleCount;
            }
            visibleCount++;
        }
        return visibleCount;
    }

    public static final void paint(Graphics g)
    {
        int i, dy;
        if (ItemMenu2.isActive()) {
            return;
        }
        if (Dialog2.isVisible()) {
            return;
        }
        // Re-filtered every frame, so flag or label changes appear at once.
        int parent = kindAt(selectedIndex);
        dy = 0;
        i = 0;
        filterVisible(parent);
        int top = canvas.contentHeight - 6;
        // Moves scrollPos halfway toward contentHeight - 6 each frame; from 0 toward 100 it goes
        // 50, 75, 87 and so on.
        scrollPos += (top - scrollPos) / 2;
        int areaTop = canvas.topHeight;
        int lineH = GameFont.headerFont.getLineHeight();
        int totalH = lineH * visibleCount;
        int selTop = lineH * visibleSelected;
        GraphicsUtil.clipWidth = 0;
        // Box width comes from the widest label plus 32 px, rounded up to even and capped at the
        // screen width; a widest label of 61 px gives 93, then 94.
        for (i = 0; i < visibleCount; i++) {
            dy = GameFont.headerFont.stringWidth(labelOf(visibleEntries[i]));
            GraphicsUtil.clipWidth = Math.max(GraphicsUtil.clipWidth, dy);
        }
        GraphicsUtil.clipWidth += Math.max(12, 11) * 2 + 12 - 4;
        GraphicsUtil.clipWidth = Math.min(GraphicsUtil.clipWidth + 1 & 0xfffffffe, canvas.screenWidth);
        // Box height is the whole list, or the content area less 8 px when that is smaller, and
        // the box is centred below canvas.topHeight.
        GraphicsUtil.clipHeight = Math.min(canvas.contentHeight - 8, totalH);
        GraphicsUtil.clipX = (canvas.screenWidth - GraphicsUtil.clipWidth) / 2;
        GraphicsUtil.clipY = areaTop + (canvas.contentHeight - GraphicsUtil.clipHeight) / 2;
        GraphicsUtil.resetClip(g);
        GraphicsUtil.drawFrame(g, GraphicsUtil.clipX - 2, GraphicsUtil.clipY - 2, GraphicsUtil.clipWidth + 4, GraphicsUtil.clipHeight + 4, 0x2a8);
        // Three clamps in order: scroll up until the selected row's top is in view, down until its
        // bottom is, and never past the list end. With 20 px rows, a 60 px box, eight rows and row
        // 5 selected (selTop 100), offset 0 becomes 100 - 40 = 60.
        scrollOffset = Math.min(scrollOffset, selTop);
        scrollOffset = Math.max(scrollOffset, selTop - (GraphicsUtil.clipHeight - lineH));
        scrollOffset = Math.min(scrollOffset, totalH - GraphicsUtil.clipHeight);
        dy = -scrollOffset;
        // A list shorter than the area is centred instead of scrolled.
        if (totalH < top) {
            dy = (GraphicsUtil.clipHeight - totalH) / 2;
        }
        int sbW = 0;
        // The scrollbar appears only when the list overflows the box by more than 2 px, and its
        // returned width is taken out of the space used to centre labels and the highlight.
        if (totalH - GraphicsUtil.clipHeight > 2) {
            sbW = GraphicsUtil.drawScrollbar(g, GraphicsUtil.clipX + GraphicsUtil.clipWidth, GraphicsUtil.clipY, GraphicsUtil.clipHeight, scrollOffset, totalH);
        }
        for (int idx = 0; idx < visibleCount; idx++) {
            // Rows wholly above the box are stepped over, and drawing ends once a row would start
            // below it.
            if (dy > GraphicsUtil.clipHeight) break;
            if (dy < -lineH) {
                dy += lineH;
                continue;
            }
            int code = visibleEntries[idx][0];
            String label = labelOf(visibleEntries[idx]);
            int tw = GameFont.headerFont.stringWidth(label);
            int tx = GraphicsUtil.clipX + (GraphicsUtil.clipWidth - tw - sbW) / 2;
            int ty = GraphicsUtil.clipY + dy;
            boolean reward = isLevelItem(code);
            // The highlight for the selected row is tiled from image 7 across the box width less
            // the scrollbar.
            if (idx == visibleSelected) {
                GraphicsUtil.applyClip(g);
                GraphicsUtil.tileImage(g, ImageCache.loadImage(7), GraphicsUtil.clipX, ty, GraphicsUtil.clipWidth - sbW, lineH);
            }
            GraphicsUtil.applyClip(g);
            g.setColor(4750725);
            // Shadow pass one pixel right of and below the coloured text; the offsets on ty reduce
            // to ty + 1 here and to plain ty in the calls below.
            GameFont.headerFont.drawText(g, label, tx + 1, ty + 1 - 1 - 1 + 2, 20);
            if (idx == visibleSelected) {
                g.setColor(reward ? 0 : 16775353);
                GameFont.headerFont.drawText(g, label, tx, ty - 1 - 1 + 2, 20);
                // Sprite 161 sits 14 px left of the label and is skipped when that would start off
                // screen.
                int laserX = tx - 3 - 11;
                if (!Dialog2.isVisible() && laserX >= 0) {
                    GraphicsUtil.applyClip(g);
                    SpriteTable.drawFrameAligned(g, 161, laserX, ty + lineH / 2, 6);
                }
            } else {
                g.setColor(reward ? 0 : 16761931);
                GameFont.headerFont.drawText(g, label, tx, ty - 1 - 1 + 2, 20);
            }
            // Rows for which isLevelItem is true are drawn in black and get sprite 14 after the
            // text.
            if (reward) {
                GraphicsUtil.applyClip(g);
                SpriteTable.drawFrameAligned(g, 14, tx + tw + 3 + 6, ty + lineH / 2, 3);
            }
            dy += lineH;
        }
        GraphicsUtil.resetClip(g);
    }

    public static final String selectedLabel()
    {
        return labelOf(entries[selectedIndex]);
    }

    public static final String labelOf(byte[] entry)
    {
        // Codes 35 and 37 append text 54 or 55 depending on flags 0 and 3; codes 52 to 61 replace
        // the whole label, e.g. code 54 gives text 56 followed by 3.
        String label = TextResources.getString(entry[1]);
        byte code;
        if ((code = entry[0]) == 35) {
            label = label + " " + TextResources.getString(Settings.isFlagSet(0) ? 54 : 55);
        }
        if (code == 37) {
            label = label + " " + TextResources.getString(Settings.isFlagSet(3) ? 54 : 55);
        }
        if (code >= 52 && code <= 61) {
            label = levelLabel(entry[0] - 52);
        }
        return label;
    }

    public static final String levelLabel(int index)
    {
        // The zero-based index is shown from 1, and a negative index gives text 36; handleCommand
        // passes GameWorld.levelIndex here for code 44.
        if (index >= 0) {
            return TextResources.getString(56) + (index + 1);
        }
        return TextResources.getString(36);
    }

    public static final byte kindAt(int index)
    {
        // Out-of-range indexes give -1, which matches no parent code in the table, so
        // cycleSelection stops at the list ends.
        if (index >= 0 && index < entries.length) {
            return entries[index][2];
        }
        return -1;
    }

    public static final byte codeAt(int index)
    {
        if (index >= 0 && index < entries.length) {
            return entries[index][0];
        }
        return -1;
    }

    public static final int selectParent(boolean navigate)
    {
        // Finds the entry whose code equals the selected entry's parent code; for children of
        // roots 125, 126 and 100 none exists and -1 is returned. With navigate false it only
        // reports the index, which refreshStatus uses for the title.
        for (byte i = 0; i < entries.length; i++) {
            if (entries[i][0] == entries[selectedIndex][2]) {
                if (navigate) {
                    selectedIndex = i;
                    refreshStatus();
                }
                return i;
            }
        }
        return -1;
    }

    public static final boolean selectKind(int kind, boolean navigate)
    {
        // Finds the first child of kind, so true means kind is a group. When navigating, an offset
        // preselects the current choice: if GameWorld.readCompletedLevel returns 3, group 50 opens
        // on code 55 (capped at the tenth child); flag 2 opens group 96 on 98; difficulty d opens
        // group 100 on code 101 + d. Hidden entries are then stepped past.
        for (byte i = 0; i < entries.length; i++) {
            if (entries[i][2] == kind) {
                if (navigate) {
                    selectedIndex = i;
                    if (kind == 50) {
                        selectedIndex += Math.min(GameWorld.readCompletedLevel(), 9);
                    }
                    if (kind == 96 && Settings.isFlagSet(2)) selectedIndex++;
                    if (kind == 100) {
                        selectedIndex += Settings.difficulty;
                    }
                    while (isHidden(entries[selectedIndex][0])) selectedIndex++;
                    refreshStatus();
                }
                return true;
            }
        }
        return false;
    }

    public static final void handleCommand(int code)
    {
        canvas.refreshInput();
        // Code 3 activates the selected entry; the local named parent holds that entry's code.
        // Entries 30, 50 and 51 show a hint once and set flags 5, 6 and 7 so it does not repeat;
        // then a group is opened, or any other entry runs as a command with its own code.
        if (code == 3) {
            byte parent = codeAt(selectedIndex);
            if (!isLevelItem(parent)) {
                if (parent == 30 && !Settings.isFlagSet(5)) {
                    Dialog2.show(selectedLabel(), TextResources.getString(358));
                    Settings.setFlag(5);
                }
                if (parent == 50 && !Settings.isFlagSet(6)) {
                    Dialog2.show(selectedLabel(), TextResources.getString(359));
                    Settings.setFlag(6);
                }
                if (parent == 51 && !Settings.isFlagSet(7)) {
                    Dialog2.show(selectedLabel(), TextResources.getString(360));
                    Settings.setFlag(7);
                }
                if (parent == 31 || parent == 47) Settings.setFlag(21);
                if (parent == 41) {
                    Settings.setFlag(22);
                }
            }
            if (!selectKind(entries[selectedIndex][0], true)) {
                handleCommand(entries[selectedIndex][0]);
            }
        }
        // Locked level codes stop here with text 195, before the level-start branch below.
        if (isLevelItem(code)) {
            Dialog2.showSilently(selectedLabel(), TextResources.getString(195));
            return;
        }
        // Code 2 goes back one level: into the parent entry, or as command 43 when there is none
        // (roots 126 and 100), or as command 4 from root 125.
        if (code == 2) {
            if (kindAt(selectedIndex) != 125) {
                if (selectParent(true) < 0) {
                    handleCommand(43);
                }
            } else {
                handleCommand(4);
            }
        }
        if (code == 43) {
            canvas.setScreen(4);
        }
        if (code == 45 && Dialog2.confirm(selectedLabel(), TextResources.getString(164))) {
            returnToMain();
        }
        if (code == 49 && Dialog2.confirm(selectedLabel(), TextResources.getString(163))) {
            enterDetail();
        }
        // Code 4 exits only after confirmation, switching to screen 0 and clearing
        // canvas.instance.
        if (code == 4 && Dialog2.confirm(TextResources.getString(6), TextResources.getString(162))) {
            canvas.setScreen(0);
            canvas.instance = null;
        }
        if (code == 38) {
            Dialog.show(selectedLabel(), TextResources.getString(251), 2);
        }
        if (code == 34) {
            Dialog.show(selectedLabel(), TextResources.getString(249), 0);
        }
        if (code == 42) {
            Dialog.show(selectedLabel(), TextResources.getString(248), 0);
        }
        if (code == 39) {
            Dialog.show(selectedLabel(), TextResources.getText(250), 1);
        }
        if (code == 33) {
            ItemMenu2.setMode(10, selectedLabel());
        }
        // Only unlocked levels reach here, and screen 4 is shown only when GameWorld.startLevel
        // reports success.
        if (code >= 52 && code <= 61) {
            int level = code - 52;
            Banner.stopSlide();
            EventTrigger.initEvents();
            if (GameWorld.startLevel(level)) {
                canvas.setScreen(4);
                EventTrigger.deferMessage = true;
            }
        }
        if (code == 51) {
            Banner.stopSlide();
            GameWorld.startLevel(-1);
            canvas.setScreen(4);
        }
        if (code == 40) {
            ItemMenu2.setMode(6, selectedLabel());
        }
        if (code == 41) {
            ItemMenu2.setMode(7, selectedLabel());
        }
        if (code == 46 && Dialog2.confirm(selectedLabel(), TextResources.getString(159))) {
            canvas.setLoading(true);
            // The mask covers bits 5 to 43, so flags 0 to 4, including flags 0, 2 and 3 read by
            // this menu, survive, while flags 5, 6, 7, 21 and 22 are cleared.
            Settings.settingsFlags &= ~0xfffffffffe0L;
            GameWorld.resetProgress();
            EventTrigger.events = null;
            EventTrigger.initEvents();
            PhotoStore.deleteAllPhotos();
            canvas.setLoading(false);
            Dialog2.show(selectedLabel(), TextResources.getString(160));
        }
        if (code == 35) {
            // Sound 94 plays when toggled from group 32, 95 from the copy under 48.
            Settings.toggleFlag(0);
            if (Settings.isFlagSet(0)) {
                Sounds.requestSound(kindAt(selectedIndex) == 32 ? 94 : 95);
            } else {
                Sounds.stopCurrent();
            }
        }
        if (code == 37) {
            Settings.toggleFlag(3);
            EventTrigger.pendingMessage = 0;
            Settings.save();
        }
        if (code == 44) {
            Dialog2.show(TextResources.getString(44), levelLabel(GameWorld.levelIndex) + "\n" + EventTrigger.getMessageText(GameWorld.levelIndex));
        }
        // Both choices in group 96 save flag 2 and return to the parent entry.
        if (code == 97) {
            Settings.clearFlag(2);
            Settings.save();
            selectParent(true);
        }
        if (code == 98) {
            Settings.setFlag(2);
            Settings.save();
            selectParent(true);
        }
        if (code >= 101 && code <= 106) {
            // Messages are rebuilt only on a real change; resetting SoftKeyBar.currentKey to 0
            // makes the next setSoftKeys call with any nonzero mask recompute its slots.
            if (Settings.difficulty != (byte)(code - 101)) {
                Settings.difficulty = (byte)(code - 101);
                TextResources.initMessages();
                SoftKeyBar.currentKey = 0;
            }
            selectParent(true);
        }
    }

    public static final void refreshStatus()
    {
        // Title is the parent entry's label, or text 147 at root 125 and 148 at the other roots;
        // soft key mask 24 is used at root 125 and 12 elsewhere.
        int parentIdx = selectParent(false);
        byte kind = kindAt(selectedIndex);
        String title = parentIdx >= 0 ? labelOf(entries[parentIdx]) : TextResources.getString(kind == 125 ? 147 : 148);
        TitleBar.setTitle(title);
        int keys = kind == 125 ? 24 : 12;
        SoftKeyBar.setSoftKeys(keys);
    }

    public static final boolean cycleSelection() {
        int step = 0;
        int count = 0;
        // Game actions 4 and 8 move one sibling back or forward, 1 and 2 repeat that ten times;
        // other actions move nothing yet still return true.
        if (canvas.gameAction == 4) { step = -1; count = 1; }
        if (canvas.gameAction == 8) { step = 1;  count = 1; }
        if (canvas.gameAction == 1) { step = -1; count = 10; }
        if (canvas.gameAction == 2) { step = 1;  count = 10; }
        boolean moved = false;
        for (int i = 0; i < count; i++) {
            int next = selectedIndex;
            // Walks from the current entry until it meets another group, which ends the step
            // without wrapping, or a visible sibling, which becomes the selection; hidden siblings
            // are passed over. Ten steps from the first of three siblings end on the last.
            while (true) {
                if (next >= entries.length) break;
                byte k = kindAt(next += step);
                if (k != kindAt(selectedIndex)) break;
                if (isHidden(entries[next][0])) continue;
                selectedIndex = next;
                moved = true;
                canvas.refreshInput();
                break;
            }
        }
        if (moved) refreshStatus();
        return true;
    } public static final boolean cycleOnKey(int key) { return cycleSelection(); } public static final void returnToMain()
    {
        // Reached from command 45 after confirmation.
        GameWorld.restartLevel();
        Banner.clear(); canvas.setScreen(4);
        EventTrigger.initEvents();
    } public static final void enterDetail()
    {
        // Reached from command 49 after confirmation; state is saved before
        // canvas.selectItem(125).
        GameWorld.saveState();
        Sounds.requestSound(94);
        canvas.selectItem(125);
    }

}
