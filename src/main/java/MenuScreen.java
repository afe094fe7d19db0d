/*
 * Builds and paints a 240x320 menu screen whose layout is chosen by a kind code given to the
 * constructor: a selectable item list (kinds 0, 3 and 6), a scrolled text page (1), a scrolled
 * list of mixed entries in striped sections (2), a centered text dialog (4), or a set of option
 * choosers that cycle through values (5). Callers fill a screen with the add methods, pass input
 * to handleKey and call paint each frame; paint draws the background, then the layout for the
 * kind, then the soft keys, and finally clears the shared dirty flag. Static helpers load band
 * masks, stripe images and layout sizes that every instance shares, and painting reads the fields
 * loadBands and loadOverlays set. A static particle array, filled by initSnow or initRain, is
 * moved and drawn by drawParticles.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public final class MenuScreen
        implements Component {

    /**
     * Layout selector read by handleKey and paint. Which vectors exist depends on it: entries is
     * created only for kind 2 and the three option vectors only for kind 5, so adding the wrong
     * kind of content throws.
     */
    private final int kind;
    private Vector items;
    private Vector commandIds;
    /**
     * One int[2] per item, parallel to items and commandIds. [0] is 0 while enabled and -1 after
     * disableCommand; navigation skips -1 items. [1] is 1 for items from addDisabledItem, which
     * draw in the dim font.
     */
    private Vector itemStates;
    private int selectedIndex;
    /**
     * Static, so it is shared by every screen. It is set by markDirty or when paint shifts the
     * visible window. While it is set, paint hands row rectangles and ids to UiRenderer, and the
     * flag is cleared at the end of each paint.
     */
    private static boolean dirty = false;
    /**
     * Index of the first item row drawn by kinds 0 and 3. paint moves it so selectedIndex stays
     * inside the window.
     */
    private int firstVisible;
    /**
     * handleKey sets it to 1 on up and to -1 on down. paint then steps it 1,2,3,0 or -1,-2,-3,0
     * and uses its size as a pixel lift for one of the two arrows.
     */
    private int arrowPhase;
    private String title;
    private String leftKey;
    private String rightKey;
    private int titleWidth = 0;
    /**
     * Wrapped lines, created on the first addTextLine call. Kinds 1 and 4 read it without a null
     * check; kind 6 draws it only when present.
     */
    private Vector textLines;
    /**
     * Pixel scroll for kinds 1 and 2. paint clamps it to 0..maxScroll each frame, so handleKey may
     * push it out of range.
     */
    private int scrollOffset;
    /**
     * 0 is idle, 1 scrolls up and 2 scrolls down by 4 pixels per paint. It returns to 0 on a
     * release key or when the scroll reaches an end.
     */
    private int scrollState;
    /**
     * Each element is an Object[]: an image as {img, {x, height}}, text as {text, {x, height},
     * font}, a spacer as {Integer height >= 0}, or a separator as {Integer -1}.
     */
    private Vector entries;
    /**
     * Sum of spacer heights only. drawScrollList uses it as the content height for scrolling.
     */
    private int totalHeight;
    /**
     * optionValues, optionLabels and optionIndexes are parallel. Each index entry is a one-element
     * int array, so handleKey can change the chosen value in place.
     */
    private Vector optionValues;
    private Vector optionLabels;
    private Vector optionIndexes;
    private int focusedOption;
    /**
     * Alpha-only pixel rows of the three band images and their widths. drawItemRow uses them as
     * the mask for the shimmer on the selected row.
     */
    private static int[] bandPixelsA;
    private static int bandWidthA;
    private static int[] bandPixelsB;
    private static int bandWidthB;
    private static int[] bandPixelsC;
    private static int bandWidthC;
    public static int barPadding;
    private static int sideInset;
    /**
     * Height of image 7 plus 2. This is the top of the title band and of most layouts.
     */
    private static int headerTop;
    /**
     * Height of image 15, the middle tile of an unselected row. It is the height of every item
     * row.
     */
    private static int bandHeight;
    /**
     * Milliseconds since resetAnimation, refreshed only by updateAnimation. drawScrollingText
     * derives its scroll position from it.
     */
    private static int animTick;
    private static long startTime;
    /**
     * Two 240x16 uniform tiles made by loadOverlays. drawStripeArea repeats one of them down a
     * clipped area.
     */
    private static javax.microedition.lcdui.Image overlayLight;
    private static javax.microedition.lcdui.Image overlayDark;
    private int shimmerPhase;
    private static int smallParticleCount;
    private static int largeParticleCount;
    /**
     * Each particle is an int[6]: x, x step, y, y step, a value only initSnow writes, and a color.
     */
    private static int[][] particles;

    /**
     * Exceptions are swallowed, so a failed load leaves earlier values of these fields in place.
     */
    public static void loadBands() {
        try {
            ResourceLoader.requestRange(786439, 2);
            ResourceLoader.loadRequested();
            // only the alpha channel of the band images is kept
            javax.microedition.lcdui.Image img;
            // Reads image 17's pixels into a width*height array, then releases the image once only
            // its mask is kept. Images 18 and 19 follow the same steps.
            bandPixelsA = new int[(bandWidthA = (img = ResourceLoader.getImage(17)).getWidth()) * img.getHeight()];
            img.getRGB(bandPixelsA, 0, bandWidthA, 0, 0, bandWidthA, img.getHeight());
            int index = bandPixelsA.length;
            while (index-- > 0) {
                bandPixelsA[index] &= -16777216;
            }
            ResourceLoader.releaseImage(17, 3);
            bandPixelsB = new int[(bandWidthB = (img = ResourceLoader.getImage(18)).getWidth()) * img.getHeight()];
            img.getRGB(bandPixelsB, 0, bandWidthB, 0, 0, bandWidthB, img.getHeight());
            index = bandPixelsB.length;
            while (index-- > 0) {
                bandPixelsB[index] &= -16777216;
            }
            ResourceLoader.releaseImage(18, 3);
            bandPixelsC = new int[(bandWidthC = (img = ResourceLoader.getImage(19)).getWidth()) * img.getHeight()];
            img.getRGB(bandPixelsC, 0, bandWidthC, 0, 0, bandWidthC, img.getHeight());
            index = bandPixelsC.length;
            while (index-- > 0) {
                bandPixelsC[index] &= -16777216;
            }
            ResourceLoader.releaseImage(19, 3);
            // Row height comes from the unselected middle tile, because drawItemRow tiles image 15
            // for unselected rows.
            bandHeight = ResourceLoader.getImage(15).getHeight();
            headerTop = ResourceLoader.getImage(7).getHeight() + 2;
            // Centers one regular-font line in the 22-pixel bottom bar that drawBackground fills.
            // For example, a line height of 14 gives a padding of 4.
            barPadding = (22 - TextFont.regular.lineHeight) / 2;
        }
        catch (Exception e) {
        }
    }

    /**
     * Fills the first 3840 = 240*16 entries of the shared UiRenderer.pixels buffer with one ARGB
     * value and builds an alpha image from it. It then does the same with a second value.
     * createRGBImage copies the data, so the second fill leaves the first image unchanged.
     */
    public static void loadOverlays() {
        try {
            int[] buffer = UiRenderer.pixels;
            int index = 3840;
            while (index-- > 0) {
                buffer[index] = -796490102;
            }
            overlayLight = javax.microedition.lcdui.Image.createRGBImage(buffer, 240, 16, true);
            index = 3840;
            while (index-- > 0) {
                buffer[index] = -798595478;
            }
            overlayDark = javax.microedition.lcdui.Image.createRGBImage(buffer, 240, 16, true);
            ResourceLoader.requestRange(1769501, 2);
            ResourceLoader.requestRange(459315, 2);
            ResourceLoader.loadRequested();
            // Half the width of image 32, the left cap of drawHeaderBar. drawDialog uses it as the
            // side margin for the title.
            sideInset = ResourceLoader.getImage(32).getWidth() / 2;
        }
        catch (Exception e) {
        }
    }

    /**
     * Drops overlayLight, releases the two ranges that loadOverlays requested, and runs
     * loadRequested to apply the release.
     */
    public static void releaseOverlays() {
        try {
            overlayLight = null;
            ResourceLoader.releaseRange(1769501, 3);
            ResourceLoader.releaseRange(459315, 3);
            ResourceLoader.loadRequested();
        }
        catch (Exception e) {
        }
    }

    public MenuScreen(String screenTitle, int screenKind) {
        kind = screenKind;
        items = new Vector();
        commandIds = new Vector();
        itemStates = new Vector();
        selectedIndex = 0;
        firstVisible = 0;
        arrowPhase = 0;
        title = screenTitle;
        // A null title means no title band. titleWidth then stays 0, and the layouts start at
        // headerTop.
        if (screenTitle != null) {
            titleWidth = TextFont.regular.width(screenTitle) + 2;
        }

        scrollOffset = 0;
        scrollState = 0;
        // Only kind 2 gets entries and only kind 5 gets option storage. The add methods for those
        // kinds rely on this.
        if (kind == 2) {
            entries = new Vector();
        }

        if (kind == 5) {
            optionValues = new Vector();
            optionIndexes = new Vector();
            optionLabels = new Vector();
        }

        focusedOption = 0;
    }

    /**
     * New items start enabled ([0] 0) and with the normal font ([1] -1). Their command ids may
     * repeat.
     */
    public final void addItem(String text, int commandId) {
        items.addElement(text);
        commandIds.addElement(new Integer(commandId));
        itemStates.addElement(new int[]{0, -1});
    }

    /**
     * Binds the item to command 6 and sets [1] to 1 so it draws dim. [0] stays 0, so the item can
     * still be selected.
     */
    public final void addDisabledItem(String text) {
        items.addElement(text);
        commandIds.addElement(new Integer(6));
        itemStates.addElement(new int[]{0, 1});
    }

    /**
     * Greedy word wrap into sink. Text is cut into space-separated tokens whose width is measured
     * whole, and each token joins the current line if it fits. A line fits only when line + token
     * + one space width is within maxWidth, so the test always leaves room for a space. A token
     * wider than maxWidth is emitted unbroken. '\r', '\n' and '|' force a break, with "\r\n"
     * counted once. The last line is always appended, so empty text yields one empty string.
     */
    public static void wrapText(String text, Vector sink, int maxWidth, TextFont font) {
        int length = text.length();
        String currentLine = "";
        String currentToken = "";
        int lineWidth = 0;
        int tokenWidth = 0;
        int spaceWidth = font.width(" ");
        for (int i = 0; i < length; i++) {
            char c;
            if ((c = text.charAt(i)) != '\r' && c != '\n' && c != '|') {
                if (c == ' ' && (i == 0 || text.charAt(i - 1) != '\u00ab') && i < length - 1 && text.charAt(i + 1) != '\u00bb') {
                    if (lineWidth + tokenWidth + spaceWidth > maxWidth) {
                        sink.addElement(currentLine);
                        currentLine = currentToken;
                        lineWidth = tokenWidth;
                    } else if (currentLine.length() == 0) {
                        currentLine = currentToken;
                        lineWidth = tokenWidth;
                    } else {
                        currentLine = currentLine + " " + currentToken;
                        lineWidth += tokenWidth + spaceWidth;
                    }


                    currentToken = "";
                    tokenWidth = 0;
                } else {
                    currentToken = currentToken + c;
                    tokenWidth = font.width(currentToken);
                }
            } else {
                // Skips the '\n' of a "\r\n" pair so it does not make a second, empty line.
                if (text.charAt(i) == '\r' && i < length - 1 && text.charAt(i + 1) == '\n') {
                    i++;
                }

                // A forced break emits the pending line and token as one or two lines and then
                // starts fresh. Two breaks in a row therefore produce an empty line.
                if (lineWidth + tokenWidth + spaceWidth > maxWidth) {
                    sink.addElement(currentLine);
                    sink.addElement(currentToken);
                } else if (currentLine.length() == 0) {
                    sink.addElement(currentToken);
                } else {
                    sink.addElement(currentLine + " " + currentToken);
                }

                currentLine = "";
                lineWidth = 0;
                currentToken = "";
                tokenWidth = 0;
            }
        }

        // Flushes what remains. The space is added only when both a line and a token are present.
        if (lineWidth + tokenWidth + spaceWidth > maxWidth) {
            sink.addElement(currentLine);
            if (tokenWidth > 0) {
                sink.addElement(currentToken);
            }
        } else {
            String merged;
            if (tokenWidth > 0 && currentLine.length() != 0) {
                merged = currentLine + " " + currentToken;
            } else {
                merged = currentLine + currentToken;
            }

            sink.addElement(merged);
        }
    }

    public final void addTextLine(String text) {
        if (textLines == null) {
            textLines = new Vector();
        }
        // Wraps to 210 pixels with the small font. Repeated calls append to the same textLines.
        wrapText(text, textLines, 216 - 6, TextFont.small);
    }

    public final void setRightKey(String label) {
        rightKey = label;
    }

    public final void setLeftKey(String label) {
        leftKey = label;
    }

    public static void markDirty() {
        dirty = true;
    }

    /**
     * Only keys with bit 0x4000 set can match. Their low 8 bits are compared with each item's
     * command id, and the result is true when any matching item has state [0] equal to 0.
     */
    public final boolean isCommandEnabled(int commandId) {
        if ((commandId & 0x4000) > 0) {
            int count = commandIds.size();
            while (--count >= 0) {
                if (((Integer) commandIds.elementAt(count)).intValue() == (commandId & 255)) {
                    int[] states;
                    if ((states = (int[]) itemStates.elementAt(count))[0] == 0) {
                        return true;
                    }
                }
            }
        }

        return false;
    }

    public final void setTitle(String newTitle) {
        title = newTitle;
    }

    public final void handleKey(int key) {
        // a command key selects the enabled item bound to that command
        if ((key & 0x4000) > 0) {
            // The scan runs from the last item down and stops at the first enabled match. With
            // duplicate ids, the highest index wins.
            int count = commandIds.size();
            while (--count >= 0) {
                if (((Integer) commandIds.elementAt(count)).intValue() == (key & 255)
                        && ((int[]) itemStates.elementAt(count))[0] == 0) {
                    selectedIndex = count;
                    break;
                }
            }
        }

        int[] state;
        String[] option;
        switch (key) {
            case 384:
                if (kind == 5) {
                    state = (int[]) optionIndexes.elementAt(focusedOption);
                    option = (String[]) optionValues.elementAt(focusedOption);
                    // Steps the focused option back and wraps. For example, index 0 of 3 choices
                    // gives (0 - 1 + 3) % 3 = 2.
                    state[0] = (state[0] - 1 + option.length) % option.length;
                    resetAnimation();
                }
                break;
            case 385:
                if (kind == 5) {
                    state = (int[]) optionIndexes.elementAt(focusedOption);
                    option = (String[]) optionValues.elementAt(focusedOption);
                    state[0] = (state[0] + 1) % option.length;
                    resetAnimation();
                }
                break;
            case 386:
            // 16514 also carries 0x4000, so before this case runs, the command scan above has
            // already tried the item whose id equals its low byte, 130.
            case 16514:
                // This loop ends only on an item whose state [0] is not -1, so at least one item
                // must be enabled. Example: 3 items with 0 selected give (0 + 3 - 1) % 3 = 2,
                // wrapping to the last item.
                if ((kind == 0 || kind == 3 || kind == 6) && items.size() > 0) {
                    do {
                        selectedIndex = (selectedIndex + items.size() - 1) % items.size();
                    } while (((int[]) itemStates.elementAt(selectedIndex))[0] == -1);

                    SoundPlayer.play(11, false);
                    arrowPhase = 1;
                } else {
                    if (kind == 5) {
                        // Focus skips options with fewer than two choices, so at least one option
                        // must have two or more. With no options at all, the modulo throws.
                        do {
                            focusedOption = (focusedOption + optionValues.size() - 1) % optionValues.size();
                        } while (((String[]) optionValues.elementAt(focusedOption)).length <= 1);
                    } else {
                        // Kinds without a selectable list start continuous scrolling instead,
                        // which paint then applies.
                        scrollState = 1;
                    }
                }
                break;
            case 387:
            case 16515:
                if ((kind == 0 || kind == 3 || kind == 6) && items.size() > 0) {
                    do {
                        selectedIndex = (selectedIndex + 1) % items.size();
                    } while (((int[]) itemStates.elementAt(selectedIndex))[0] == -1);

                    SoundPlayer.play(11, false);
                    arrowPhase = -1;
                } else {
                    if (kind == 5) {
                        do {
                            focusedOption = (focusedOption + 1) % optionValues.size();
                        } while (((String[]) optionValues.elementAt(focusedOption)).length <= 1);
                    } else {
                        scrollState = 2;
                    }
                }
                break;
            case 388:
                if (kind == 5) {
                    state = (int[]) optionIndexes.elementAt(focusedOption);
                    option = (String[]) optionValues.elementAt(focusedOption);
                    state[0] = (state[0] + 1) % option.length;
                    resetAnimation();
                }
                break;
            case 642:
            case 643:
            case 4096:
                // Release keys stop continuous scrolling. They are ignored on list kinds, which
                // have no scroll state.
                if (kind != 0 && kind != 3 && kind != 6) {
                    scrollState = 0;
                }
                break;
            case 33023:
                if (kind == 1 || kind == 2) {
                    // Applies the pending scroll from UiRenderer once and then zeroes it so it is
                    // not applied again.
                    scrollOffset += UiRenderer.pendingScroll;
                    UiRenderer.pendingScroll = 0;
                }
        }

        // On option screens, the low byte of the key picks an option as byte/2. With bit 8192 or
        // 32768 set the key only moves focus. With bit 0x4000 set its lowest bit sets the
        // direction: odd steps forward, even steps back. For example, byte 5 steps option 2
        // forward. drawOptions registers ids i*2 and i*2+1 for the two halves of each option.
        if (kind == 5) {
            if ((key & 8192) > 0 || (key & 32768) > 0) {
                if ((key & 255) / 2 < optionValues.size()) {
                    focusedOption = (key & 255) / 2;
                    return;
                }
            } else if ((key & 0x4000) > 0 && (key & 255) / 2 < optionValues.size()) {
                focusedOption = (key & 255) / 2;
                state = (int[]) optionIndexes.elementAt(focusedOption);
                option = (String[]) optionValues.elementAt(focusedOption);
                if ((key & 1) > 0) {
                    state[0] = (state[0] + 1) % option.length;
                } else {
                    state[0] = (state[0] - 1 + option.length) % option.length;
                }

                resetAnimation();
            }
        }
    }

    public final int getSelectedIndex() {
        return selectedIndex;
    }

    /**
     * Throws when the list is empty, because it indexes commandIds directly.
     */
    public final int getSelectedCommand() {
        return ((Integer) commandIds.elementAt(selectedIndex)).intValue();
    }

    /**
     * Searches from the last item, so the highest matching index wins. Without a match the
     * selection is left as it was.
     */
    public final void selectCommand(int commandId) {
        int count = commandIds.size();
        while (count-- > 0) {
            if (((Integer) commandIds.elementAt(count)).intValue() == commandId) {
                selectedIndex = count;
                return;
            }
        }
    }

    /**
     * Sets state [0] to -1 on the highest-index item bound to commandId. Navigation then skips
     * that item and drawItemRow draws it with images 29-31.
     */
    public final void disableCommand(int commandId, boolean disabled) {
        int count = commandIds.size();
        while (count-- > 0) {
            if (((Integer) commandIds.elementAt(count)).intValue() == commandId) {
                ((int[]) itemStates.elementAt(count))[0] = -1;
                return;
            }
        }
    }

    /**
     * Relabels only the highest-index item bound to commandId.
     */
    public final void setItemLabel(int commandId, String label) {
        int count = commandIds.size();
        while (count-- > 0) {
            if (((Integer) commandIds.elementAt(count)).intValue() == commandId) {
                items.setElementAt(label, count);
                return;
            }
        }
    }

    /**
     * Draws one 220-pixel row at x 10 from a left cap, tiled middles and a right cap. Selection
     * chooses images 11-13 or 14-16, and a disabled state overrides both with 29-31.
     */
    private void drawItemRow(Graphics g, int y, boolean selected, int[] menuItemState) {
        javax.microedition.lcdui.Image left = ResourceLoader.getImage(selected ? 11 : 14);
        javax.microedition.lcdui.Image middle = ResourceLoader.getImage(selected ? 12 : 15);
        javax.microedition.lcdui.Image right = ResourceLoader.getImage(selected ? 13 : 16);
        if (menuItemState[0] == -1) {
            left = ResourceLoader.getImage(29);
            middle = ResourceLoader.getImage(30);
            right = ResourceLoader.getImage(31);
        }

        int confirmRed = 0;
        g.drawImage(left, 10, y, 20);
        int startX = 10 + left.getWidth();
        // endX = 230 - right cap width, so the right cap always ends at x 230. The clip that
        // follows keeps the last middle tile from running under the cap.
        int endX = startX + 220 - right.getWidth() - left.getWidth();
        g.setClip(startX, 0, endX - startX, 320);
        for (; startX < endX; startX += middle.getWidth()) {
            g.drawImage(middle, startX, y, 20);
        }

        // drawImage anchor 20 is TOP|LEFT. The clip is reset to the full screen before the cap is
        // drawn.
        g.setClip(0, 0, 240, 320);
        g.drawImage(right, endX, y, 20);
        if (selected) {
            // moving shimmer over the selected row, masked by the band alpha
            int[] buffer = UiRenderer.pixels;
            int out = 0;
            int indexA = 0;
            int indexB = 0;
            int indexC = 0;
            // Chosen so that band A + middle + band C is exactly 220, the scan length passed to
            // drawRGB.
            int middleWidth = 220 - bandWidthA - bandWidthC;
            // Each frame moves the shimmer 20 pixels by lowering the start phase. shimmerPhase is per
            // instance, so every screen keeps its own shimmer position.
            int phase = shimmerPhase -= 20;
            int row = 0;
            for (; row < bandHeight; ++row) {
                // Each row starts one step lower than the row above, which slants the shimmer.
                int wave = phase--;
                int remaining = bandWidthA;
                while (remaining-- > 0) {
                    wave += 2;
                    // wave advances by 2 per pixel. Alpha follows wave & 254 while bits 8-9 are
                    // clear and is 0 otherwise. For example, wave 0..255 ramps alpha 0..254 over
                    // 128 pixels, then 384 pixels stay dark before the next ramp.
                    int alpha = (wave & 768) == 0 ? wave & 254 : 0;
                    buffer[out++] = ((bandPixelsA[indexA++] & -16777216) & alpha << 24) | 5570560;
                }

                remaining = middleWidth;
                while (remaining-- > 0) {
                    wave += 2;
                    int alpha = (wave & 768) == 0 ? wave & 254 : 0;
                    // indexB does not move inside this loop, so the whole middle stretch repeats
                    // the first pixel of the current band B row. It advances by one row
                    // afterwards.
                    buffer[out++] = ((bandPixelsB[indexB] & -16777216) & alpha << 24) | 5570560;
                }

                indexB += bandWidthB;
                remaining = bandWidthC;
                while (remaining-- > 0) {
                    wave += 2;
                    int alpha = (wave & 768) == 0 ? wave & 254 : 0;
                    buffer[out++] = ((bandPixelsC[indexC++] & -16777216) & alpha << 24) | 5570560;
                }
            }

            g.drawRGB(buffer, 0, 220, 10, y, 220, bandHeight, true);
        }
    }

    public static void drawDefaultBackground(Graphics g) {
        drawBackground(g, true);
    }

    /**
     * Paints the full screen: image 7 at the top, then image 44 below it if that image is loaded
     * and useImage is true, otherwise a flat fill down to y 298. The 22-pixel bottom bar follows,
     * with three one-pixel lines along its top edge.
     */
    public static void drawBackground(Graphics g, boolean useImage) {
        g.setClip(0, 0, 240, 320);
        javax.microedition.lcdui.Image logo = ResourceLoader.getImage(7);
        g.drawImage(logo, 0, 0, 20);
        javax.microedition.lcdui.Image stadium;
        if ((stadium = ResourceLoader.hasImage(44) && useImage ? ResourceLoader.getImage(44) : null) != null) {
            g.drawImage(stadium, 0, logo == null ? 0 : logo.getHeight(), 20);
        } else {
            g.setColor(15132395);
            g.fillRect(0, logo == null ? 0 : logo.getHeight(), 240, 298 - (logo == null ? 0 : logo.getHeight()));
        }

        g.setColor(5570560);
        g.fillRect(0, 298, 240, 22);
        g.setColor(5049600);
        g.fillRect(0, 298, 240, 1);
        g.setColor(14335164);
        g.fillRect(0, 299, 240, 1);
        g.setColor(12459776);
        g.fillRect(0, 300, 240, 1);
    }

    /**
     * Narrows the requested rectangle to the current clip and sets the result as the new clip. It
     * then tiles a full-width overlay downward from the narrowed top in 16-pixel steps. The clip
     * is left narrowed, so callers reset it. For example, a clip starting at y 50 and a request at
     * y 40 with height 30 becomes y 50 with height 20.
     */
    public static void drawStripeArea(Graphics g, int x, int y, int width, int height, boolean light) {
        int clipX;
        if ((clipX = g.getClipX()) > x) {
            width -= clipX - x;
            x = clipX;
        }

        int clipY;
        if ((clipY = g.getClipY()) > y) {
            height -= clipY - y;
            y = clipY;
        }

        if (clipX + g.getClipWidth() < x + width) {
            width -= x + width - (clipX + g.getClipWidth());
        }

        if (clipY + g.getClipHeight() < y + height) {
            height -= y + height - (clipY + g.getClipHeight());
        }

        g.setClip(x, y, width, height);
        int bottom = y + height;
        javax.microedition.lcdui.Image stripe = light ? overlayLight : overlayDark;
        for (; y < bottom; y += 16) {
            g.drawImage(stripe, 0, y, 20);
        }
    }

    /**
     * Draws a cap, tiled middles and a cap across [x, x + width), then a row of image 35 under it.
     * The edge tiles start at x rounded down to a multiple of the tile width, so they line up on a
     * grid shared with drawScrollList. The clip stays at the bar's columns. The return value is
     * the bar height without the edge row.
     */
    public static int drawHeaderBar(Graphics g, int x, int y, int width) {
        javax.microedition.lcdui.Image left = ResourceLoader.getImage(32);
        javax.microedition.lcdui.Image middle = ResourceLoader.getImage(33);
        javax.microedition.lcdui.Image rightCap = ResourceLoader.getImage(34);
        g.setClip(x, 0, width, 320);

        g.drawImage(left, x, y, 20);
        int stripX = x + left.getWidth();
        int stripEnd = x + width;
        for (; stripX < stripEnd; stripX += middle.getWidth()) {
            g.drawImage(middle, stripX, y, 20);
        }

        g.drawImage(rightCap, stripEnd - rightCap.getWidth(), y, 20);
        y += middle.getHeight();
        javax.microedition.lcdui.Image edgeTile = ResourceLoader.getImage(35);
        for (int tileX = x - x % edgeTile.getWidth(); tileX < stripEnd; tileX += edgeTile.getWidth()) {
            g.drawImage(edgeTile, tileX, y, 20);
        }

        return middle.getHeight();
    }

    public static void drawText(Graphics g, String text, int x, int y, int width) {
        drawScrollingText(g, text, x, y, width, TextFont.regular);
    }

    /**
     * Text narrower than width - 8 is centered. Wider text is clipped to a 4-pixel inset on each
     * side and scrolled by animTick.
     */
    private static void drawScrollingText(Graphics g, String text, int x, int y, int width, TextFont font) {
        int textWidth;
        if ((textWidth = font.width(text)) < width - 8) {
            font.draw(text, x + width / 2 - textWidth / 2, y + 3 + 2, g);
        } else {
            // too wide: pause, scroll left, pause, scroll back
            g.setClip(x + 4, 0, width - 8, 320);
            int shift;
            int overflow;
            // The period is 2 * (overflow + 40) steps of 31 ms. Example with overflow 60: period
            // 200. Steps 0-39 hold 0, 40-99 scroll 0..59, 100-139 hold 60, and 140-199 return from
            // 60 to 1.
            int period = (overflow = textWidth - (width - 8)) + 40 << 1;
            if ((shift = animTick / 31 % period) < 40) {
                shift = 0;
            } else if (shift < overflow + 40) {
                shift -= 40;
            } else if (shift < overflow + 80) {
                shift = overflow;
            } else {
                shift = overflow - (shift - 80 - overflow);
            }

            font.draw(text, x + 5 - shift, y + 3 + 2, g);
        }
    }

    public static int getTitleBarHeight() {
        return ResourceLoader.getImage(33).getHeight();
    }

    /**
     * Draws a full-width header bar at y with the title inside sideInset margins. Below it is a
     * striped body x..x+width with a double border, whose height is what remains after the header.
     */
    public static void drawDialog(Graphics g, String title, javax.microedition.lcdui.Image icon, int x, int y, int width, int height) {
        int titleBarHeight = drawHeaderBar(g, 0, y, 240);
        drawText(g, title, sideInset, y, 240 - (sideInset << 1));
        y += titleBarHeight;
        height -= titleBarHeight;
        g.setClip(0, 0, 240, 320);
        drawStripeArea(g, x, y, width, height, true);
        g.setColor(5570560);
        g.drawRect(x, y - 1, width - 1, height);
        g.drawRect(x + 1, y - 1, width - 3, height - 1);
        g.setClip(0, 0, 240, 320);
    }

    /**
     * Restarts the text scroll timer, so a newly chosen value starts in its unscrolled pause.
     * animTick is static, so this restarts scrolling on every screen.
     */
    public static void resetAnimation() {
        startTime = System.currentTimeMillis();
        animTick = 0;
    }

    /**
     * Must run each frame for scrolling text to move. Between calls animTick stays fixed.
     */
    public static void updateAnimation() {
        animTick = (int) (System.currentTimeMillis() - startTime);
    }

    /**
     * Top of item row index on a titled list: headerTop, plus the title band, plus a 5-pixel gap,
     * plus (bandHeight + 3) per row. Example: headerTop 30, title band 24 and bandHeight 20 put
     * row 0 at 59 and row 1 at 82. It does not include kind 3's centering.
     */
    public static int itemY(int index) {
        return headerTop + ResourceLoader.getImage(9).getHeight() + 2 + 3 + (bandHeight + 3) * index;
    }

    public final void addImage(javax.microedition.lcdui.Image img) {
        // Images and text do not move the drawing position in drawScrollList. Only spacers add
        // height there.
        entries.addElement(new Object[]{img, new int[]{0, img.getHeight()}});
    }

    public final void addText(String text, int xOffset, TextFont font) {
        entries.addElement(new Object[]{text, new int[]{xOffset, font.lineHeight + 4}, font});
    }

    public final void addSpacer(int height) {
        entries.addElement(new Object[]{new Integer(height)});
        // Only spacers add to totalHeight, so they alone make up the scrollable height.
        totalHeight += height;
    }

    /**
     * A separator starts a new striped section. Its height comes from the spacers after it.
     */
    public final void addSeparator() {
        entries.addElement(new Object[]{new Integer(-1)});
    }

    /**
     * Draws the title tab from image 8, tiled image 9 and cap image 10. The tab is titleWidth +
     * left/3 - right/2 + 3 pixels wide. The return value is the band height plus the 5-pixel gap
     * that the layouts add before their content.
     */
    public final int drawTitle(Graphics g) {
        if (title == null) {
            return 0;
        }
        javax.microedition.lcdui.Image left = ResourceLoader.getImage(8);
        javax.microedition.lcdui.Image middle = ResourceLoader.getImage(9);
        javax.microedition.lcdui.Image right = ResourceLoader.getImage(10);
        int bandHeight = middle.getHeight();
        int xStart = titleWidth + left.getWidth() / 3 - right.getWidth() / 2;
        g.setClip(0, headerTop, xStart + 3, bandHeight);
        int offset = 0;
        g.drawImage(left, offset, headerTop, 20);
        offset += left.getWidth();
        for (; offset < xStart + 3; offset += middle.getWidth()) {
            g.drawImage(middle, offset, headerTop, 20);
        }

        g.setClip(0, 0, 240, 320);
        g.drawImage(ResourceLoader.getImage(10), xStart + 3, headerTop, 20);
        if (title != null) {
            TextFont.regular.draw(title, 2 + left.getWidth() / 3, headerTop + (bandHeight - TextFont.regular.lineHeight) / 2, g);
        }

        return bandHeight + 2 + 3;
    }

    private void drawScrollList(Graphics g) {
        int cursor = headerTop;
        if (title != null) {
            cursor += drawTitle(g);
        }

        int listTop = cursor;
        // The list box fills the space from below the title to the bottom bar, less twice
        // barPadding.
        int listHeight = 320 - listTop - 22 - (barPadding << 1);
        g.setColor(5570560);
        g.drawRect(11, listTop, 224, listHeight);
        g.drawRect(10, listTop - 1, 226, listHeight + 2);
        g.fillRect(229, listTop, 2, listHeight);
        g.setColor(16777215);
        g.fillRect(231, listTop + 1, 4, listHeight - 1);

        int maxScroll;
        int viewHeight;
        if (totalHeight < (viewHeight = listHeight)) {
            maxScroll = 0;
        } else {
            maxScroll = totalHeight - viewHeight;
        }

        if (scrollOffset < 0) {
            scrollOffset = 0;
        }

        if (scrollOffset > maxScroll) {
            scrollOffset = maxScroll;
        }

        int thumbPos;
        if (maxScroll > 0) {
            // The 32-pixel thumb travels listHeight - 35 pixels. Example: listHeight 200,
            // maxScroll 330 and scrollOffset 165 give (165 * 165) / 330 = 82.
            thumbPos = (listHeight - 3 - 32) * scrollOffset / maxScroll;
        } else {
            thumbPos = 0;
        }

        g.setColor(5570560);
        g.fillRect(232, listTop + 2 + thumbPos, 2, 32);

        // find the section that contains the first visible entry
        int entryY = cursor - scrollOffset;
        // visibleIndex ends at the last separator before the first visible spacer, so drawing
        // restarts there and repaints that section's whole stripe. entryY adds the heights of
        // finished sections, and sectionCount counts separators passed so the light/dark
        // alternation stays the same while scrolling.
        int visibleIndex = 0;
        int sectionCount = 0;
        int sectionH = 0;

        for (int index = 0; index < entries.size(); ++index) {
            Object[] entry = (Object[]) entries.elementAt(index);
            if (entry[0] instanceof Integer) {
                int spacing;
                if ((spacing = ((Integer) entry[0]).intValue()) < 0) {
                    ++sectionCount;
                    visibleIndex = index;
                    entryY += sectionH;
                    sectionH = 0;
                } else {
                    if (entryY + sectionH + spacing > cursor) {
                        break;
                    }

                    sectionH += spacing;
                }
            } else if (entryY + sectionH + ((int[]) entry[1])[1] > cursor) {
                break;
            }
        }

        int drawY = entryY;
        int bottomLimit = listTop + viewHeight + 4;
        int sectionTop = drawY;
        g.setClip(11, listTop, 218, listHeight);

        for (int index = visibleIndex; index < entries.size(); ++index) {
            Object[] entry = (Object[]) entries.elementAt(index);
            if (entry[0] instanceof Integer) {
                sectionTop = drawY;
                int separatorHeight;
                if ((separatorHeight = ((Integer) entry[0]).intValue()) >= 0) {
                    drawY += separatorHeight;
                } else {
                    // Sums the spacers up to the next separator to get this section's stripe
                    // height. It notes whether another separator follows, which decides if the
                    // closing lines are drawn.
                    int blockHeight = 0;
                    boolean hasSeparator = false;
                    for (int nextIdx = index + 1; nextIdx < entries.size(); ++nextIdx) {
                        Object[] nextItem = (Object[]) entries.elementAt(nextIdx);
                        if (nextItem[0] instanceof Integer) {
                            int nextValue = ((Integer) nextItem[0]).intValue();
                            if (nextValue < 0) {
                                hasSeparator = true;
                                break;
                            }
                            blockHeight += nextValue;
                        }
                    }

                    // drawStripeArea narrows the clip, so the list clip is restored before and
                    // after it.
                    g.setClip(11, listTop, 218, listHeight);
                    // Odd-numbered sections use the light overlay and even-numbered ones the dark
                    // overlay.
                    drawStripeArea(g, 11, drawY, 218, blockHeight, (sectionCount & 1) > 0);
                    g.setClip(11, listTop, 218, listHeight);
                    javax.microedition.lcdui.Image edge = ResourceLoader.getImage(35);
                    for (int tileX = 11; tileX < 229; tileX += edge.getWidth()) {
                        g.drawImage(edge, tileX, drawY, 20);
                    }

                    if (hasSeparator) {
                        g.setColor(5898497);
                        g.fillRect(11, drawY + blockHeight - 3, 218, 1);
                        g.setColor(8192257);
                        g.fillRect(11, drawY + blockHeight - 2, 218, 1);
                        g.setColor(10224387);
                        g.fillRect(11, drawY + blockHeight - 1, 218, 1);
                    }

                    ++sectionCount;
                }
            } else {
                // Images and text are drawn 16 pixels in from their stored x at the current drawY,
                // and drawY does not move.
                if (entry[0] instanceof javax.microedition.lcdui.Image) {
                    g.drawImage((javax.microedition.lcdui.Image) entry[0], ((int[]) entry[1])[0] + 16, drawY, 20);
                } else if (entry[0] instanceof String) {
                    String text = (String) entry[0];
                    int textX = ((int[]) entry[1])[0];
                    TextFont font = (TextFont) entry[2];
                    font.draw(text, textX + 16, drawY, g);
                }
            }

            // Stops once both the drawing position and the current section's top are more than 4
            // pixels below the visible area.
            if (drawY > bottomLimit && sectionTop > bottomLimit) {
                break;
            }
        }

        g.setClip(0, 0, 240, 320);
        // Applies the continuous scroll of 4 pixels per paint, clamped to the range computed
        // above.
        switch (scrollState) {
            case 1:
                if (scrollOffset > 0) {
                    scrollOffset -= 4;
                    if (scrollOffset < 0) {
                        scrollOffset = 0;
                    }
                } else {
                    scrollState = 0;
                }
                break;
            case 2:
                if (scrollOffset < maxScroll) {
                    scrollOffset += 4;
                    if (scrollOffset > maxScroll) {
                        scrollOffset = maxScroll;
                    }
                } else {
                    scrollState = 0;
                }
            case 0:
        }

    }

    /**
     * Centers a dialog vertically between headerTop and the bottom bar. Its height is the title
     * bar plus 12, plus (small line height + 4) per line. Example: headerTop 30, 5 lines, line
     * height 12 and title bar 20 give a box of 92 + 20. The top is then 30 + (320 - 30 - 22 -
     * 112)/2 = 108.
     */
    private void drawTextPage(Graphics g) {
        int contentHeight = TextFont.small.lineHeight + 4;
        int dialogTop = headerTop;
        dialogTop = dialogTop + (320 - dialogTop - 22 - (contentHeight * textLines.size() + 12 + getTitleBarHeight())) / 2;
        int titleBarHeight = drawHeaderBar(g, 3, dialogTop, 234);
        drawText(g, title, 3, dialogTop, 234);
        dialogTop += titleBarHeight;
        contentHeight = contentHeight * textLines.size() + 12;
        drawStripeArea(g, 3, dialogTop, 234, contentHeight, true);
        g.setColor(5570560);
        g.drawRect(3, dialogTop - 1, 233, contentHeight);
        g.drawRect(4, dialogTop - 1, 231, contentHeight - 1);
        g.setClip(0, 0, 240, 320);
        dialogTop += 6;

        for (int lineIdx = 0; lineIdx < textLines.size(); ++lineIdx) {
            String line = (String) textLines.elementAt(lineIdx);
            // Each line is drawn at x 120 with anchor 17, HCENTER|TOP.
            TextFont.small.drawAligned(line, 120, dialogTop, g, 17);
            dialogTop += TextFont.small.lineHeight + 3;
        }

    }

    /**
     * Only for kind 5. defaultIndex is not checked, and drawOptions indexes choices with it
     * directly.
     */
    public final void addOption(String label, String[] choices, int defaultIndex) {
        optionValues.addElement(choices);
        optionIndexes.addElement(new int[]{defaultIndex});
        optionLabels.addElement(label);
    }

    public final int getOptionIndex(int idx) {
        return ((int[]) optionIndexes.elementAt(idx))[0];
    }

    private void drawOptions(Graphics g) {
        int yPos = headerTop;
        if (title != null) {
            yPos += drawTitle(g);
        }

        // Each option group is a header bar plus a strip of small line height + 16. Groups are 12
        // pixels apart, and the whole stack is centered between the title and the bottom bar.
        int groupHeight = TextFont.small.lineHeight + 16 + getTitleBarHeight();
        yPos += (320 - yPos - 22 - (groupHeight * optionValues.size() + 12 * (optionValues.size() - 1))) / 2;
        javax.microedition.lcdui.Image leftArrow = ResourceLoader.getImage(45);
        javax.microedition.lcdui.Image rightArrow = ResourceLoader.getImage(46);
        // Leaves an 11-pixel margin on each side plus room for both arrows. Values wider than this
        // scroll.
        int availableWidth = 240 - (11 << 1) - leftArrow.getWidth() - rightArrow.getWidth();

        for (int i = 0; i < optionValues.size(); ++i) {
            String optionLabel = (String) optionLabels.elementAt(i);
            int headerHeight = drawHeaderBar(g, 3, yPos, 234);
            drawText(g, optionLabel, 3, yPos, 234);
            yPos += headerHeight;
            int stripHeight = groupHeight - headerHeight;
            drawStripeArea(g, 3, yPos, 234, stripHeight, true);
            g.setColor(5570560);
            g.drawRect(3, yPos - 1, 233, stripHeight);
            g.drawRect(4, yPos - 1, 231, stripHeight - 1);
            g.setClip(0, 0, 240, 320);
            String value = ((String[]) optionValues.elementAt(i))[((int[]) optionIndexes.elementAt(i))[0]];
            int valueWidth = TextFont.small.width(value);
            // Capped so the arrows placed beside the value stay on screen when the text scrolls.
            if (valueWidth > availableWidth) {
                valueWidth = availableWidth;
            }

            drawScrollingText(g, value, (240 - availableWidth) / 2, yPos + 4 - 2, availableWidth, TextFont.small);
            if (dirty) {
                // Registers ids i*2 and i*2+1 for the two halves of the strip. handleKey uses
                // these to step the option back or forward.
                UiRenderer.highlight(0, yPos + 4 - 2, 120, stripHeight, i << 1);
                UiRenderer.highlight(120, yPos, 120, stripHeight, (i << 1) + 1);
            }

            if (focusedOption == i) {
                g.setClip(0, 0, 240, 320);
                // The arrows sit 4 pixels outside the value's edges and are centered on the small
                // font's line.
                g.drawImage(leftArrow, (240 - valueWidth) / 2 - 4 - leftArrow.getWidth(), yPos + 4 + 3 - 1 + (TextFont.small.lineHeight - leftArrow.getHeight()) / 2, 20);
                g.drawImage(rightArrow, (valueWidth + 240) / 2 + 4 - 1, yPos + 4 + 3 - 1 + (TextFont.small.lineHeight - leftArrow.getHeight()) / 2, 20);
            }
            yPos += stripHeight + 12;
        }

    }

    /**
     * Kind 6. When text lines exist, the first wrapped line becomes a dialog title and the rest
     * are centered below it. Then every item is drawn one after another, with no window and no
     * arrows.
     */
    private void drawMenuItems(Graphics g) {
        int startY = headerTop;
        if (title != null) {
            startY += drawTitle(g);
        }

        if (textLines != null) {
            int maxWidth = 216;
            int textHeight = (textLines.size() - 1) * TextFont.regular.lineHeight + 6 + 6;
            drawDialog(g, (String) textLines.elementAt(0), null, 12, startY, maxWidth, getTitleBarHeight() + textHeight);
            g.setClip(0, 0, 240, 320);
            startY += getTitleBarHeight() + 6;

            for (int lineIdx = 1; lineIdx < textLines.size(); ++lineIdx) {
                TextFont.small.draw((String) textLines.elementAt(lineIdx), 240 - TextFont.small.width((String) textLines.elementAt(lineIdx)) >> 1, startY, g);
                startY += 6 + TextFont.small.lineHeight;
            }

            startY += 12;
        }

        for (int itemIdx = 0; itemIdx < items.size(); ++itemIdx) {
            int[] stateArr = (int[]) itemStates.elementAt(itemIdx);
            drawItemRow(g, startY, itemIdx == selectedIndex, stateArr);
            if (dirty) {
                UiRenderer.highlight(0, startY, 240, bandHeight, ((Integer) commandIds.elementAt(itemIdx)).intValue());
            }

            String itemText = (String) items.elementAt(itemIdx);
            TextFont font = itemIdx == selectedIndex ? TextFont.highlight : TextFont.regular;

            font.draw(itemText, 120 - font.width(itemText) / 2, startY + (bandHeight - TextFont.regular.lineHeight) / 2 + 1, g);
            startY += bandHeight + 3;
        }

    }

    public final void paint(Graphics g) {
        drawBackground(g, true);
        switch (kind) {
            case 0:
            case 3: {
                int rowY = headerTop;
                if (title != null) {
                    rowY += drawTitle(g);
                }

                // The arrow image's height, or the row height when image 40 is not loaded, sets
                // how much room is kept for the arrows.
                int imageHeight = bandHeight;
                if (ResourceLoader.hasImage(40)) {
                    imageHeight = ResourceLoader.getImage(40).getHeight();
                }

                // Counts the rows that fit above the bottom bar, the margins and the arrow area.
                // Example: rowY 59, image height 16 and bandHeight 20 give (320 - 106)/23 = 9.
                int visibleItemCount = (320 - (rowY + 22 + 6 + 3 + imageHeight)) / (bandHeight + 3);
                // Kind 3 centers the list vertically when every item fits.
                if (kind == 3 && visibleItemCount >= items.size()) {
                    int totalItemHeight = items.size() * (bandHeight + 3);
                    rowY += (320 - rowY - 22 - 3 - totalItemHeight) / 2;
                }

                // Slides the window so that firstVisible <= selectedIndex < firstVisible +
                // visibleItemCount. Each shift asks for a full redraw and sets dirty, so the row
                // regions are registered again.
                while (visibleItemCount + firstVisible <= selectedIndex) {
                    ++firstVisible;
                    UiRenderer.markRedraw();
                    dirty = true;
                }

                while (firstVisible > selectedIndex) {
                    --firstVisible;
                    UiRenderer.markRedraw();
                    dirty = true;
                }

                if (arrowPhase > 0) {
                    arrowPhase = (arrowPhase + 1) % 4;
                }

                if (arrowPhase < 0) {
                    arrowPhase = (arrowPhase - 1) % -4;
                }

                // Arrows appear only when the list overflows. The first item shows only the
                // unrotated arrow, the last shows only the one turned by TRANS_ROT180 (3), and any
                // other item shows both. Each arrow is lifted by the size of arrowPhase for its
                // own direction.
                if (visibleItemCount < items.size()) {
                    Sprite arrowLeft = new Sprite(ResourceLoader.getImage(40));
                    int arrowWidth = arrowLeft.getWidth();
                    int anchorY = 320 - 22 - 6 - imageHeight;
                    if (selectedIndex == 0) {
                        arrowLeft.setTransform(0);
                        arrowLeft.setPosition(120 - arrowWidth - arrowWidth / 2, (arrowPhase < 0 ? -arrowPhase : 0) + anchorY);
                        arrowLeft.paint(g);
                    } else if (selectedIndex == 0 || selectedIndex == items.size() - 1) {
                        if (selectedIndex == items.size() - 1) {
                            arrowLeft.setTransform(3);
                            arrowLeft.setPosition(120 + arrowWidth / 2, (arrowPhase > 0 ? -arrowPhase : 0) + anchorY);
                            arrowLeft.paint(g);
                        }
                    } else {
                        arrowLeft.setTransform(0);
                        arrowLeft.setPosition(120 - arrowWidth - arrowWidth / 2, (arrowPhase < 0 ? -arrowPhase : 0) + anchorY);
                        arrowLeft.paint(g);
                        arrowLeft.setTransform(3);
                        arrowLeft.setPosition(120 + arrowWidth / 2, (arrowPhase > 0 ? -arrowPhase : 0) + anchorY);
                        arrowLeft.paint(g);
                    }

                    if (dirty) {
                        int zoneTop = 286 - bandHeight / 2;
                        UiRenderer.fillGradient(0, zoneTop, 120, 292, 131);
                        UiRenderer.fillGradient(120, zoneTop, 240, 292, 130);
                    }
                }

                int itemIdx = firstVisible;

                // Drawing stops at the end of the list, or, when the list overflows, once the next
                // row would reach into the arrow area above 286 - imageHeight.
                while (true) {
                    if (itemIdx >= items.size()) {
                        break;
                    }

                    int[] menuItemState = (int[]) itemStates.elementAt(itemIdx);
                    drawItemRow(g, rowY, itemIdx == selectedIndex, menuItemState);
                    if (dirty) {
                        UiRenderer.highlight(0, rowY, 240, bandHeight, ((Integer) commandIds.elementAt(itemIdx)).intValue());
                    }

                    String itemText = (String) items.elementAt(itemIdx);
                    TextFont font;
                    // Items from addDisabledItem draw dim unless they are selected.
                    if (menuItemState[1] == 1) {
                        font = itemIdx == selectedIndex ? TextFont.highlight : TextFont.dim;
                    } else {
                        font = itemIdx == selectedIndex ? TextFont.highlight : TextFont.regular;
                    }

                    font.draw(itemText, 120 - font.width(itemText) / 2, rowY + (bandHeight - TextFont.regular.lineHeight) / 2 + 1, g);
                    rowY += bandHeight + 3;
                    if (rowY + bandHeight > 286 - imageHeight && visibleItemCount < items.size()) {
                        break;
                    }

                    ++itemIdx;
                }
                break;
            }
            case 1: {
                int pageTop = headerTop;
                if (title != null) {
                    pageTop += drawTitle(g);
                }

                // Kind 1: a bordered, striped page with 8 pixels of top padding and 12 pixels less
                // visible height than the box.
                int contentY = pageTop + 8;
                int pageHeight = 320 - pageTop - 22 - (barPadding << 1);
                int viewHeight = pageHeight - 12;
                int lineStep = TextFont.small.lineHeight + 2;
                int textHeight = textLines.size() * lineStep;
                int maxScroll;
                if (textHeight < viewHeight) {
                    maxScroll = 0;
                } else {
                    maxScroll = textHeight - viewHeight;
                }

                drawStripeArea(g, 11, pageTop, 218, pageHeight, true);
                g.setClip(0, 0, 240, 320);
                g.setColor(5570560);
                g.drawRect(11, pageTop, 218, pageHeight);
                g.drawRect(10, pageTop - 1, 220, pageHeight + 2);
                if (scrollOffset < 0) {
                    scrollOffset = 0;
                }

                if (scrollOffset > maxScroll) {
                    scrollOffset = maxScroll;
                }

                // The scroll track and thumb are drawn only when the text is taller than the view.
                if (maxScroll > 0) {
                    g.setColor(5570560);
                    g.drawRect(229, pageTop, 6, pageHeight);
                    g.drawRect(229, pageTop - 1, 7, pageHeight + 2);
                    g.setColor(16777215);
                    g.fillRect(231, pageTop + 1, 4, pageHeight - 1);
                    int scrollThumbHeight = 32;
                    int scrollPosition = maxScroll > 0 ? (pageHeight - 3 - scrollThumbHeight) * scrollOffset / maxScroll : 0;
                    g.setColor(5570560);
                    g.fillRect(232, pageTop + 2 + scrollPosition, 2, scrollThumbHeight);
                }

                int visibleLines = viewHeight / lineStep + 2;
                int startLine = scrollOffset / lineStep;
                int lineShift = scrollOffset % lineStep;
                g.setClip(16, contentY - 4, 214, viewHeight + 4 - 1);

                for (int lineNum = 0; lineNum < visibleLines && lineNum + startLine < textLines.size(); ++lineNum) {
                    String line = (String) textLines.elementAt(lineNum + startLine);
                    TextFont.small.draw(line, 16, contentY - lineShift + lineNum * lineStep, g);
                }

                g.setClip(0, 0, 240, 320);
                // Same 4-pixel continuous scroll as drawScrollList, clamped to this page's
                // maxScroll.
                switch (scrollState) {
                    case 1:
                        if (scrollOffset > 0) {
                            scrollOffset -= 4;
                            if (scrollOffset < 0) {
                                scrollOffset = 0;
                            }
                        } else {
                            scrollState = 0;
                        }
                        break;
                    case 2:
                        if (scrollOffset < maxScroll) {
                            scrollOffset += 4;
                            if (scrollOffset > maxScroll) {
                                scrollOffset = maxScroll;
                            }
                        } else {
                            scrollState = 0;
                        }
                    case 0:
                }
                break;
            }
            case 2:
                drawScrollList(g);
                break;
            case 4:
                drawTextPage(g);
                break;
            case 5:
                drawOptions(g);
                break;
            case 6:
                drawMenuItems(g);
        }

        UiRenderer.drawSoftKeys(g, leftKey, rightKey);
        // Clearing dirty here means regions are registered only on frames after markDirty or a
        // window shift.
        dirty = false;
    }

    /**
     * Draws a 180-pixel frame at x 30, then a fill from x 33 whose width is current * 173 / max.
     * max must not be zero. Example: current 50 of 200 fills 43 pixels.
     */
    public static void drawProgressBar(Graphics g, int x, int y, int current, int max, boolean showLabel) {
        javax.microedition.lcdui.Image capLeft = ResourceLoader.getImage(23);
        javax.microedition.lcdui.Image fillMid = ResourceLoader.getImage(24);
        javax.microedition.lcdui.Image capRight = ResourceLoader.getImage(25);
        g.drawImage(capLeft, 30, y, 20);
        int startX = 30 + capLeft.getWidth();
        int fillEndX = startX + 180 - capLeft.getWidth() - capRight.getWidth();
        // Clipped so the tiled middles do not cover the right cap.
        g.setClip(startX, y, fillEndX - startX, fillMid.getHeight());

        int rightCapX;
        for (rightCapX = startX; rightCapX < fillEndX; rightCapX += fillMid.getWidth()) {
            g.drawImage(fillMid, rightCapX, y, 20);
        }

        startX = fillEndX;
        g.setClip(0, 0, 240, 320);
        g.drawImage(capRight, startX, y, 20);
        y += 1;
        rightCapX = 33;
        startX = 173;
        fillEndX = current * startX / max;
        g.setClip(rightCapX, 0, fillEndX, 320);
        javax.microedition.lcdui.Image fillCapLeft = ResourceLoader.getImage(26);
        javax.microedition.lcdui.Image fillMidFill = ResourceLoader.getImage(27);
        javax.microedition.lcdui.Image fillCapRight = ResourceLoader.getImage(28);
        g.drawImage(fillCapLeft, rightCapX, y, 20);
        int progressStartX;
        int progressEndX;
        // The fill's middle section normally runs to its full inner end. It is clamped to the
        // filled width, so the fill's right cap sits at the filled edge.
        if ((progressEndX = (progressStartX = rightCapX + fillCapLeft.getWidth()) + startX - fillCapLeft.getWidth() - fillCapRight.getWidth()) > rightCapX + fillEndX) {
            progressEndX = rightCapX + fillEndX;
        }

        g.setClip(progressStartX, y, progressEndX - progressStartX, fillMidFill.getHeight());
        for (; progressStartX < progressEndX; progressStartX += fillMidFill.getWidth()) {
            g.drawImage(fillMidFill, progressStartX, y, 20);
        }

        startX = progressEndX;
        g.setClip(rightCapX, 0, fillEndX, 320);
        g.drawImage(fillCapRight, startX, y, 20);
        g.setClip(0, 0, 240, 320);
        // The label, text 531, is drawn above the bar at x 12, one line plus 5 pixels higher.
        if (TextFont.regular != null && showLabel) {
            y -= 6 + TextFont.regular.lineHeight - 1;
            TextFont.highlight.draw(ResourceLoader.getText(531), 12, y, g);
        }

    }

    /**
     * Fills largeParticleCount particles. For a non-negative draw, x is 0..479, the x step is
     * -1..1, y starts between -958 and -320, the y step is 32..47 and [4] is 64..575.
     */
    public static void initSnow() {
        particles = new int[largeParticleCount][6];
        int particleIdx = particles.length;
        while (particleIdx-- > 0) {
            int[] particle = particles[particleIdx];
            particle[0] = RandomSource.next() % 480;
            particle[1] = RandomSource.next() % 3 - 1;
            particle[2] = -320 - (RandomSource.next() % 320 << 1);
            particle[3] = 32 + RandomSource.next() % 16;
            particle[4] = 64 + RandomSource.next() % 1024 / 2;
            particle[5] = RandomSource.shadeColor(16711680, RandomSource.next() % 1400, 0, 0);
        }
    }

    /**
     * Fills smallParticleCount particles with x near the screen width, y at or above the top, and
     * y steps of 2..4. [4] is left at 0.
     */
    public static void initRain() {
        particles = new int[smallParticleCount][6];
        int particleIdx = particles.length;
        while (particleIdx-- > 0) {
            int[] particle = particles[particleIdx];
            particle[0] = RandomSource.next() % 250 - 5;
            particle[1] = RandomSource.next() % 3 - 1;
            particle[2] = -RandomSource.next() % 320;
            particle[3] = 2 + RandomSource.next() % 3;
            particle[5] = RandomSource.shadeColor(16711680, RandomSource.next() % 1400, 0, 0);
        }
    }

    public static void clearParticles() {
        particles = null;
    }

    /**
     * Moves each particle by its steps each call and draws it as two triangles. A particle is
     * respawned at y -5 with rain-sized steps once x leaves -5..245 or y passes 320. Particles
     * from initSnow whose x is beyond 245 are therefore respawned on their first step.
     */
    public static void drawParticles(Graphics g) {
        if (particles == null) return;
        g.setClip(0, 0, 240, 320);
        int particleCount = particles.length;
        while (particleCount-- > 0) {
            int[] particle = particles[particleCount];
            particle[0] += particle[1];
            particle[2] += particle[3];
            // respawn at the top once off screen
            if (particle[0] < -5 || particle[0] > 245 || particle[2] > 320) {
                particle[0] = RandomSource.next() % 250 - 5;
                particle[1] = RandomSource.next() % 3 - 1;
                particle[2] = -5;
                particle[3] = 2 + RandomSource.next() % 3;
                particle[5] = RandomSource.shadeColor(16728128, RandomSource.next() % 1400, 0, 0);
            }
            g.setColor(particle[5]);
            int centerX = particle[0];
            int centerY = particle[2];
            int offsetX1;
            // Each offset is a triangle wave over y with period 15, rising 0..7 and falling back.
            // For example, y 20 gives 10 % 15 = 10, folded to 4. The four phases differ, so the
            // shape turns as it falls.
            if ((offsetX1 = particle[2] / 2 % 15) > 7) {
                offsetX1 = 14 - offsetX1;
            }

            int offsetY1;
            if ((offsetY1 = (particle[2] / 2 + 4) % 15) > 7) {
                offsetY1 = 14 - offsetY1;
            }

            int offsetX2;
            if ((offsetX2 = (particle[2] / 4 + 8) % 15) > 7) {
                offsetX2 = 14 - offsetX2;
            }

            int offsetY2;
            if ((offsetY2 = (particle[2] / 4 + 12) % 15) > 7) {
                offsetY2 = 14 - offsetY2;
            }

            g.fillTriangle(centerX - offsetX1, centerY - offsetY1, centerX - offsetX2, centerY + offsetY2, centerX + offsetY1, centerY + offsetX1);
            g.fillTriangle(centerX - offsetX1, centerY - offsetY1, centerX + offsetX2, centerY - offsetY2, centerX + offsetY1, centerY + offsetX1);
        }
    }

    static {
        // 32 particles for initRain and 64 for initSnow.
        smallParticleCount = 32;
        largeParticleCount = 64;
    }
}
