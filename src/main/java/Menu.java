/*
 * Builds and draws menu screens on a 240x400 canvas, with handleKey changing the selection or
 * scroll state and paint drawing the background, the layout for one of modes 0 to 8, and the soft
 * keys. A Menu keeps its fixed mode and whatever content that mode reads: items, wrapped lines,
 * mode-2 elements or mode-5 option rows. Every mode except 0 and 3 draws through drawRegion
 * transform 5, a 90-degree rotation, so a logical 400x240 layout maps logical x to device y, and
 * logical y to device x as 240 minus y minus the height. Static state is shared by every Menu:
 * loaded image metrics, two translucent tiles, an animation clock, the repaint flag and a particle
 * array. loadBarImages and createGradientImages must run before painting, and markRepaint makes
 * the next paint register touch regions with Buffers.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/** Menu screen drawing engine */
public final class Menu implements Drawable2 {
    /**
     * Parallel vectors indexed by item: labels holds the text, commandIds the boxed command
     * number, and itemFlags an int[2]. In that array, [0] is 0 when the item is enabled and -1
     * when disabled, and [1] is 1 for label items, which modes 0, 3, 7 and 8 draw in the caption
     * font when unselected.
     */
    private Vector labels;
    private Vector commandIds;
    private Vector itemFlags;
    private int selectedIndex; // currently highlighted item
    private static boolean repaintNeeded = false; // set by markRepaint(), cleared at the end of paint()
    private final int mode; // layout mode constant
    private int firstVisible; // first visible item for scrolling lists (modes 7, 8)
    /**
     * handleKey sets 1 for up or -1 for down, and each mode 7 or 8 paint steps it 1, 2, 3, 0 (or
     * -1, -2, -3, 0), nudging the matching arrow by that many pixels.
     */
    private int scrollDirection; // arrow animation direction for scrolling lists
    private String title; // optional title text
    private String leftLabel; // left soft-key label
    private String rightLabel; // right soft-key label
    private int titleWidth = 0; // width of the title text plus padding
    private Vector lines; // wrapped text lines (modes 1, 4, 6)
    /**
     * Pixels the content is scrolled past its top; paint clamps it to the range 0 to max on every
     * frame, so drags may overshoot freely.
     */
    private int scrollOffset; // offset for scrollable content
    private int scrollState; // scroll animation state (2=down, 1=up, 0=idle)
    private Vector elements; // content elements for scrollable mode 2
    /**
     * Only addSpacer adds to this; images, text and dividers add nothing, so the mode 2 scroll
     * range comes from spacers alone.
     */
    private int contentHeight; // total spacer height for scroll bounds
    private Vector optionValues; // option value arrays for mode 5
    private Vector optionLabels; // option label strings for mode 5
    /**
     * Each entry is a one-element int[] so handleKey can change the chosen value in place without
     * replacing the vector entry.
     */
    private Vector optionIndices; // current selected index per option for mode 5
    private int selectedOption; // currently selected option row (mode 5)
    /**
     * Alpha-only pixel copies of images 17, 18 and 19, stored row by row with widthA, widthB and
     * widthC as the row stride.
     */
    private static int[] pixelsA, pixelsB, pixelsC;
    private static int widthA, widthB, widthC;
    public static int margin; // margin around the text panels
    private static int halfWidth; // half the width of the bar's left cap image
    private static int topOffset; // top offset for title bar
    private static int itemHeight; // height per menu item
    private static int animationTick; // milliseconds since resetAnimation()
    private static long lastTickTime; // time of the last resetAnimation()
    private static Image lightTile; // lighter translucent gray tile (240x16), used for highlighted areas
    private static Image darkTile; // darker translucent gray tile (240x16)
    private static int driftParticleCount = 32; // particle count used by initParticleDrift()
    private static int showerParticleCount = 64; // particle count used by initParticleShower()
    private static int[][] particles; // active particle array [6 ints each]

    /** Load the bar images, keep their alpha masks and measure item sizes */
    public static void loadBarImages() {
        try {
            // Each image is read with getRGB before clearCache is called for its index, so the
            // pixel copy has to be taken first.
            ResourceLoader.setFlagRange(786439, 2);
            ResourceLoader.release();

            Image uiWall = ResourceLoader.getImage(17);
            widthA = uiWall.getWidth();
            // The array holds width times height ARGB ints, and the AND loop below clears the
            // colour bits of every one of them.
            pixelsA = new int[widthA * uiWall.getHeight()];
            uiWall.getRGB(pixelsA, 0, widthA, 0, 0, widthA, uiWall.getHeight());

            int i;
            for (i = pixelsA.length; i-- > 0; ) pixelsA[i] &= 0xFF000000; // keep only the alpha channel

            ResourceLoader.clearCache(17, 3);

            Image scrollWall = ResourceLoader.getImage(18);
            widthB = scrollWall.getWidth();
            pixelsB = new int[widthB * scrollWall.getHeight()];
            scrollWall.getRGB(pixelsB, 0, widthB, 0, 0, widthB, scrollWall.getHeight());
            for (i = pixelsB.length; i-- > 0; ) pixelsB[i] &= 0xFF000000;
            ResourceLoader.clearCache(18, 3);

            Image miniBar = ResourceLoader.getImage(19);
            widthC = miniBar.getWidth();
            pixelsC = new int[widthC * miniBar.getHeight()];
            miniBar.getRGB(pixelsC, 0, widthC, 0, 0, widthC, miniBar.getHeight());
            for (i = pixelsC.length; i-- > 0; ) pixelsC[i] &= 0xFF000000;
            ResourceLoader.clearCache(19, 3);

            // itemHeight comes from image 15, the unselected middle tile that drawRowWithBar
            // repeats, and topOffset is image 7's height plus 4. Paint and getItemY use both, so
            // they stay 0 if this method never ran or threw earlier.
            itemHeight=ResourceLoader.getImage(15).getHeight();
            topOffset =ResourceLoader.getImage(7).getHeight()+4;
            // Centres the header font in a 22-pixel band: with an ascent of 14, margin is (22 -
            // 14) / 2 = 4. Modes 1 and 2 subtract twice this from the panel height.
            margin =(22 -FontRenderer.headerFont.ascent)/2;

        } catch (Exception e) {
        }
    }

    /** Create the translucent tile images and load the bar images */
    public static void createGradientImages() {
        try {
            // The shared Buffers.pixelBuffer serves as scratch, so it must hold at least 240 * 16
            // = 3840 ints. It is refilled for the second tile only after the first image has been
            // created.
            int[] pixels = Buffers.pixelBuffer;

            // Lighter translucent gray tile
            int k=240*16;
            while (k-->0) {
                pixels[k] = 0xD086868A;
            }
            // processAlpha is true, so the D0 alpha byte of each pixel is kept and the tile blends
            // with whatever is drawn beneath it.
            lightTile = Image.createRGBImage(pixels, 240, 16, true);

            // Darker translucent gray tile
            k=240*16;
            while (k-->0) {
                pixels[k] = 0xD066666A;
            }
            darkTile = Image.createRGBImage(pixels, 240, 16, true);

            ResourceLoader.setFlagRange(1769501, 2);
            ResourceLoader.setFlagRange(459286, 2);
            ResourceLoader.release();

            // Half the width of image 32, the left cap drawBottomBar draws; drawTitleBar uses it
            // to inset the caption from both ends of the bar.
            halfWidth =(ResourceLoader.getImage(32).getWidth()/2);
        } catch (Exception e) {
        }
    }

    /** Release the tile image and the bar images */
    public static void releaseImages() {
        try {
            // Only lightTile is dropped here; darkTile stays set after this call.
            lightTile =null;
            ResourceLoader.markRange(1769501, 3);
            ResourceLoader.markRange(459286, 3);
            ResourceLoader.release();
        } catch (Exception e) {}
    }

    /**
     * Construct a new menu system renderer
     * @param title menu title, or null
     * @param mode layout mode constant
     */
    public Menu(String title, int mode) {
        this.mode= mode;
        // The three item vectors exist for every mode, so addItem and addLabel never fail, though
        // only modes 0, 3, 6, 7 and 8 draw items.
        labels = new Vector();
        commandIds = new Vector();
        itemFlags = new Vector();
        selectedIndex=0;
        firstVisible=0;
        scrollDirection=0;
        this.title= title;
        // titleWidth stays 0 for a null title.
        if(title!=null) {
            // The 4 pixels pad the tab that drawTitleHeader and mode 0 size from titleWidth.
            titleWidth= FontRenderer.headerFont.stringWidth(title)+4;
        }
        scrollOffset=0;
        scrollState=0;
        // elements is created only for mode 2 and the option vectors only for mode 5. addImage,
        // addTextElement, addSpacer and addDivider therefore need a mode 2 menu, and addOption and
        // getOptionIndex need a mode 5 menu.
        if(this.mode==2) {
            elements = new Vector();
        }
        if(this.mode==5) {
            optionValues = new Vector();
            optionIndices = new Vector();
            optionLabels = new Vector();
        }
        selectedOption=0;
    }

    /**
     * Add a labeled item to the menu
     * @param label display label
     * @param command command index
     */
    public final void addItem(String label, int command) {
        // All three vectors grow together, so index i names the same item in each.
        labels.addElement(label);
        commandIds.addElement(new Integer(command));
        // flags[0] 0 leaves the item enabled; flags[1] -1 marks an ordinary item, drawn in the
        // header font when unselected.
        itemFlags.addElement(new int[]{0, -1});
    }

    /**
     * Add a label item to the menu
     * @param label label text
     */
    public final void addLabel(String label) {
        labels.addElement(label);
        // Every label gets command 6, so lookups that scan from the end, such as selectCommand,
        // reach only the last label added. flags[0] 0 leaves labels selectable by up and down.
        commandIds.addElement(new Integer(6));
        itemFlags.addElement(new int[]{0, 1});
    }

    /** Replace single '|' characters with spaces; a doubled "||" is kept as is */
    public static String flattenPipes(String text) {
        // Builds a new string one character at a time. For "a|b||c|" the first and last bars
        // become spaces and the doubled bar is copied whole, giving "a b||c ".
        String s="";
        int i=0;
        while(i<text.length()) {
            char c;
            if((c=text.charAt(i))=='|') {
                // The length check keeps charAt in range when a bar is the last character.
                if(i<text.length()-1&& text.charAt(i+1)=='|') {
                    s = s + "" + c + "" + text.charAt(i+1);
                    i=i+2;
                } else {
                    s= s +" ";
                    i++;
                }
            } else {
                s= s +c;
                i++;
            }
        }
        return s;
    }

    /** Word-wrap text into lines no wider than maxWidth; line breaks and '|' force a new line */
    public static void wrapText(String text, Vector result, int maxWidth, FontRenderer font) {
        // line holds the words already placed on the current row, with lineWidth its measured
        // width. word collects characters since the last break and is re-measured after each one,
        // so wordWidth is exact.
        int length=text.length();
        String line="";
        String word="";
        int lineWidth=0;
        int wordWidth=0;
        int spaceWidth=font.stringWidth(" ");

        for(int idx = 0; idx <length; ++idx) {
            char ch;
            // A forced break flushes the pending line and word at once even when both are empty,
            // which adds an empty entry for a blank line.
            if((ch= text.charAt(idx))=='\r'||ch=='\n'||ch=='|') {
                // A CR LF pair is taken as one break by skipping the LF, so it does not add an
                // extra blank line.
                if(text.charAt(idx)=='\r'&& idx <length -1&& text.charAt(idx +1)=='\n') {
                    ++idx;
                }

                // The fit test always counts one space, even when line is empty. When the word
                // does not fit, line and word are added as two entries; otherwise they form one.
                if(lineWidth+wordWidth+spaceWidth>maxWidth) {
                    result.addElement(line);
                    result.addElement(word);
                } else if(line.length()==0) {
                    result.addElement(word);
                } else {
                    result.addElement(line +" "+ word);
                }

                line="";
                lineWidth=0;
                word="";
                wordWidth=0;
            } else if(ch==' '&& (idx==0|| text.charAt(idx -1)!='\u00ab')&& idx <length -1&& text.charAt(idx +1)!='\u00bb') {
                // spaces next to guillemets do not break the line
                if(lineWidth+wordWidth+spaceWidth>maxWidth) {
                    result.addElement(line);
                    line=word;
                    lineWidth=wordWidth;
                } else if(line.length()==0) {
                    line=word;
                    lineWidth=wordWidth;
                } else {
                    // Example with spaceWidth 4: line "ab" of width 20 plus word "cd" of width 20
                    // becomes "ab cd" with width 44.
                    line=line+" "+word;
                    lineWidth=lineWidth+(wordWidth+spaceWidth);
                }

                word="";
                wordWidth=0;
            } else {
                // Words are never split, so a single word wider than maxWidth still becomes one
                // entry wider than maxWidth.
                word=word+ch;
                wordWidth=font.stringWidth(word);
            }
        }

        // After the loop the remaining line and word are flushed by the same fit test. An empty
        // text still adds one entry, the empty string.
        if(lineWidth+wordWidth+spaceWidth>maxWidth) {
            result.addElement(line);
            if(wordWidth>0) {
                result.addElement(word);
            }
        } else {
            String last;
            if(wordWidth>0&&line.length()!=0) {
                last=line+" "+word;
            } else {
                last=line+word;
            }

            result.addElement(last);
        }

    }

    /**
     * Add wrapped text to the content display
     * @param text text to add
     */
    public final void addLine(String text) {
        // lines is created on first use, and each call appends more rows after the earlier ones.
        // The width 370 and FontRenderer.font match the panels and the font modes 1, 4 and 6 use
        // to draw most of these rows.
        if(lines ==null)
            lines =new Vector();
        wrapText(text, lines, 370, FontRenderer.font);
    }

    /**
     * Set the right soft-key label
     * @param label label text
     */
    public final void setRightLabel(String label) {
        rightLabel= label;
    }

    /**
     * Set the left soft-key label
     * @param label label text
     */
    public final void setLeftLabel(String label) {
        leftLabel= label;
    }

    /** Signal a repaint is needed */
    public static void markRepaint() {
        // The flag is static, so it is shared by every Menu: the next paint of any menu registers
        // its touch regions and then clears it.
        repaintNeeded =true;
    }

    /**
     * Check whether the menu contains an enabled item with the given command
     * @param key key code carrying the command index
     * @return true if present and enabled
     */
    public final boolean hasEnabledCommand(int key) {
        int i;
        // Bit 16384 marks a command key and the low byte carries the command, so key 16389 means
        // command 5. Without that bit the result is false at once. A disabled item with the
        // command does not count, but any enabled item with it does.
        if((key &16384)>0)
            for(i=commandIds.size(); --i>=0; )
                if(((Integer)commandIds.elementAt(i)).intValue()==(key &255)&& ((int[])itemFlags.elementAt(i))[0]==0)
                    return true;
        return false;
    }

    public final void setTitle(String title) {
        this.title= title;
        // titleWidth is recomputed so the tab drawn by drawTitleHeader and mode 0 fits the new
        // text.
        titleWidth= FontRenderer.headerFont.stringWidth(title)+4;
    }

    /**
     * Handle a key event, updating selection or scroll state
     * @param key key code
     */
    public final void handleKey(int key) {
        int i;
        // In every mode, a command key first moves the selection to the last enabled item carrying
        // that command, before the switch below reads the key.
        if((key &16384)>0) {
            for(i=commandIds.size(); --i>=0;) {
                if(((Integer)commandIds.elementAt(i)).intValue()==(key &255)&&((int[])itemFlags.elementAt(i))[0]==0) {
                    selectedIndex=i;
                    break;
                }
            }
        }
        switch(key) {
            case 384: // previous value
                if(mode==5) {
                    int[] indices=(int[])optionIndices.elementAt(selectedOption);
                    String[] values=(String[])optionValues.elementAt(selectedOption);
                    // Values wrap: with 3 values and index 0, (0 - 1 + 3) % 3 gives 2.
                    // resetAnimation restarts the clock, so the new value's marquee begins with
                    // its held start.
                    indices[0]=(indices[0]-1+values.length)%values.length;
                    resetAnimation();
                }
                break;
            case 385: // next value
                if(mode==5) {
                    int[] indices=(int[])optionIndices.elementAt(selectedOption);
                    String[] values=(String[])optionValues.elementAt(selectedOption);
                    // With 3 values, index 2 wraps to (2 + 1) % 3 = 0. Key 388 below does the same
                    // step.
                    indices[0]=(indices[0]+1)%values.length;
                    resetAnimation();
                }
                break;
            case 386: // up
            // 16514 and 16515 are 16384 plus 130 and 131, the ids that modes 7 and 8 register for
            // their two arrow touch halves.
            case 16514:
                if(mode==0||mode==3||mode==6||mode==7||mode==8) {
                    int previous=selectedIndex;
                    if(labels.size()!=0) {
                        do {
                            // The step wraps, but a wrap past the top is undone by the check
                            // below, so up stops at the first enabled item. Disabled items are
                            // skipped, so at least one must be enabled or the loop never ends.
                            // Example: 4 items, index 2, item 1 disabled: the loop passes 1 and
                            // stops at 0, below 2, so the sound plays and scrollDirection becomes
                            // 1.
                            selectedIndex=(selectedIndex+labels.size()-1)%labels.size();
                        } while(((int[])itemFlags.elementAt(selectedIndex))[0]==-1);
                        if(selectedIndex>previous) selectedIndex=previous;
                        else {
                            InputHandler.play(10, false);
                            scrollDirection=1;
                        }
                    }
                } else if(mode==5) {
                    do {
                        // Rows holding one value or fewer are skipped, so at least one row needs
                        // two or more values for the loop to end.
                        selectedOption=(selectedOption+optionValues.size()-1)%optionValues.size();
                    } while(((String[])optionValues.elementAt(selectedOption)).length<=1);
                } else {
                    // Modes 1 and 2 then scroll by 4 pixels per paint until a stop key arrives or
                    // the end of the content is reached.
                    scrollState=1; // scroll up
                }
                break;
            case 387: // down
            case 16515:
                if(mode==0||mode==3||mode==6||mode==7||mode==8) {
                    int previous=selectedIndex;
                    if(labels.size()!=0) {
                        do {
                            // Mirror of up: a wrap to a lower index is undone, so down stops at
                            // the last enabled item.
                            selectedIndex=(selectedIndex+1)%labels.size();
                        } while(((int[])itemFlags.elementAt(selectedIndex))[0]==-1);
                        if(selectedIndex<previous) selectedIndex=previous;
                        else {
                            InputHandler.play(10, false);
                            scrollDirection=-1;
                        }
                    }
                } else if(mode==5) {
                    do {
                        selectedOption=(selectedOption+1)%optionValues.size();
                    } while(((String[])optionValues.elementAt(selectedOption)).length<=1);
                } else {
                    scrollState=2; // scroll down
                }
                break;
            case 388:
                if(mode==5) {
                    int[] indices=(int[])optionIndices.elementAt(selectedOption);
                    String[] values=(String[])optionValues.elementAt(selectedOption);
                    indices[0]=(indices[0]+1)%values.length;
                    resetAnimation();
                }
                break;
            case 642:
            case 643:
            // For the list modes these keys do nothing; in the others they end the continuous
            // scroll started by up or down.
            case 4096:
                if(mode==0||mode==3||mode==6||mode==7||mode==8) {
                    break;
                }
                scrollState=0; // stop scrolling
                break;
            case 33023: // drag
                if(mode==1||mode==2) {
                    // The drag delta is subtracted and then zeroed so the same movement is not
                    // applied again on the next key; paint clamps the result.
                    scrollOffset-=Buffers.dragDeltaX;
                    Buffers.dragDeltaX=0;
                }
                break;
        }
        if(mode==5) {
            // The low byte encodes row * 2 plus a side bit, matching the ids paint registers in
            // mode 5. With neither 8192 nor 32768 set, a command key picks the row and changes its
            // value, odd ids forward and even ids back: key 16389 gives row 2, next value. With
            // either bit set the row is only selected. Ids naming a row beyond the list are
            // ignored.
            if((key &8192)<=0&&(key &32768)<=0) {
                if((key &16384)>0&&(key &255)/2<optionValues.size()) {
                    selectedOption=(key&255)/2;
                    int[] opt=(int[])optionIndices.elementAt(selectedOption);
                    String[] vals=(String[])optionValues.elementAt(selectedOption);
                    if((key &1)>0) {
                        opt[0]=(opt[0]+1)%vals.length;
                    } else {
                        opt[0]=(opt[0]-1+vals.length)%vals.length;
                    }
                    resetAnimation();
                }
            } else if((key &255)/2<optionValues.size()) {
                selectedOption=(key&255)/2;
            }
        }
    }

    public final int getSelectedIndex() {
        return selectedIndex;
    }

    public final int getSelectedCommand() {
        // Needs at least one item. The command is read at selectedIndex, which a command key may
        // already have moved in handleKey.
        return ((Integer)commandIds.elementAt(selectedIndex)).intValue();
    }

    public final void selectCommand(int command) {
        // Scans from the end, so with duplicate commands the last item wins, as in
        // hasEnabledCommand and handleKey. An unknown command leaves the selection as it was, and
        // a disabled item can still be selected here.
        for(int i=commandIds.size(); i-->0;) {
            if(((Integer)commandIds.elementAt(i)).intValue()==command) {
                selectedIndex=i;
                return;
            }
        }
    }

    /** Enable or disable the item with the given command */
    public final void setCommandEnabled(int command, boolean enabled) {
        // Only the last item with the command changes. A disabled item is skipped by up and down
        // and drawn with images 29 to 31.
        for(int i=commandIds.size(); i-->0;) {
            if(((Integer)commandIds.elementAt(i)).intValue()==command) {
                ((int[])itemFlags.elementAt(i))[0]= enabled ? 0 : -1;
                return;
            }
        }
    }

    public final void setCommandLabel(int command, String label) {
        for(int i=commandIds.size(); i-->0;) {
            if(((Integer)commandIds.elementAt(i)).intValue()==command) {
                // Only the text changes; command and flags stay. Widths are measured when drawing,
                // so the new label is centred on the next paint.
                labels.setElementAt(label, i);
                return;
            }
        }
    }

    private static void drawRow(Graphics g, int y, boolean selected, int[] flags) {
        // Every caller of drawRow uses the rotated form, so y is taken as a device x coordinate.
        drawRowWithBar(g,y,selected,flags,true);
    }

    private static void drawRowWithBar(Graphics g, int y, boolean selected, int[] flags, boolean rotated) {
        // Images 11 to 13 are the selected left cap, middle and right cap, and 14 to 16 the normal
        // ones. A disabled item overrides both sets with 29 to 31.
        Image left = ResourceLoader.getImage(selected?11:14);
        Image middle = ResourceLoader.getImage(selected?12:15);
        Image right = ResourceLoader.getImage(selected?13:16);

        if(flags[0]== -1) {
            left = ResourceLoader.getImage(29);
            middle =ResourceLoader.getImage(30);
            right =ResourceLoader.getImage(31);
        }

        // The row is 220 pixels long and centred along its run: rotated it spans 90 to 310 of the
        // 400-pixel device height, upright 10 to 230 of the 240-pixel width.
        int start = (rotated?200:120)-110;

        if(rotated) {
            g.drawRegion(left, 0, 0, left.getWidth(), left.getHeight(), 5, y, start, 0);
        } else {
            g.drawImage(left, start, y, 20);
        }

        int pos = start+left.getWidth();
        // end leaves room for the right cap, so left cap, middle run and right cap total 220
        // pixels. The clip cuts the last middle tile where it would overlap the cap.
        int end = pos+220-right.getWidth()-left.getWidth();
        if(rotated) {
            g.setClip(0, pos, 240, end - pos);
        } else {
            g.setClip(pos, 0, end - pos, 400);
        }

        while(pos<end) {
            if(rotated) {
                g.drawRegion(middle, 0, 0, middle.getWidth(), middle.getHeight(), 5, y, pos, 0);
            } else {
                g.drawImage(middle, pos, y, 20);
            }

            pos=pos+middle.getWidth();
        }

        // The clip is reset to the full 240x400 screen, not to the caller's clip, before the right
        // cap is drawn.
        g.setClip(0, 0, 240, 400);
        if(rotated) {
            g.drawRegion(right, 0, 0, right.getWidth(), right.getHeight(), 5, y, end, 0);
        } else {
            g.drawImage(right, end, y, 20);
        }

    }

    public static void drawBackground(Graphics g) {
        // Every paint starts here, so each frame redraws the whole background, checker tiles
        // included.
        drawSidebar(g,true,true);
    }

    public static void drawSidebar(Graphics g,boolean drawTile,boolean alternate) {
        g.setClip(0, 0, 240, 400);

        Image horizontalGradientTile = ResourceLoader.getImage(7);

        // Fill the area right of the sidebar
        g.setColor(14408671);
        // The fill leaves the 22-pixel strip at the left, which is painted last together with its
        // three border lines.
        g.fillRect(22, 0, 218, 400);

        // Image 7 is turned a quarter turn and laid along the right device edge, centred on the
        // 400-pixel height. The checker pattern starts just inside its height.
        g.drawRegion(horizontalGradientTile, 0, 0, horizontalGradientTile.getWidth(), horizontalGradientTile.getHeight(), 5, 240-horizontalGradientTile.getHeight(), (400-horizontalGradientTile.getWidth())/2, 0);

        // Checkerboard of tiles and filled squares
        Image tile = ResourceLoader.isReady() && drawTile ? ResourceLoader.getImage(44) : null;
        if(tile!=null) {
            int offset = horizontalGradientTile.getHeight();
            g.setClip(22, 0, 240-offset-22, 400);

            int startSlot = 0;
            // Each column is one tile height wide and moves left from image 7. startSlot flips at
            // the start of each column and after each cell, so cells along a column alternate
            // between tile 44 and a square in the current fill colour.
            for(; offset < 218; offset += tile.getHeight()) {
                int pos = 0;
                startSlot = startSlot==0 ? 1 : 0;
                while(pos < 400) {
                    if(startSlot != 0) {
                        g.drawRegion(tile, 0, 0, tile.getWidth(), tile.getHeight(), 5, 240-offset-tile.getHeight(), pos, 0);
                    } else {
                        g.fillRect(240-offset-tile.getHeight(), pos, tile.getWidth(), tile.getWidth());
                    }
                    pos += tile.getWidth();
                    startSlot = startSlot==0 ? 1 : 0;
                }
            }
        }

        // Dark red strip along the left edge with its border lines
        g.setClip(0, 0, 240, 400);
        g.setColor(5570560);
        g.fillRect(0, 0, 22, 400);

        g.setColor(5049600);
        g.fillRect(22, 0, 1, 400);

        g.setColor(14335164);
        g.fillRect(21, 0, 1, 400);

        g.setColor(12459776);
        g.fillRect(20, 0, 1, 400);
    }

    public static void fillTiled(Graphics g, int x, int y, int width, int height, boolean light) {
        // The requested rectangle is first intersected with the current clip, so the new clip
        // never widens what the caller allowed. Example: with clip 0,0,240,400, a request at x -10
        // and width 50 becomes x 0 and width 40.
        int clipX = g.getClipX();
        int clipY = g.getClipY();
        if(clipX>x) {
            width = width-(clipX-x);
            x = clipX;
        }

        if(clipY>y) {
            height = height-(clipY-y);
            y = clipY;
        }

        if(clipX+g.getClipWidth()<x+width) {
            width = width-(x+width-(clipX+g.getClipWidth()));
        }

        if(clipY+g.getClipHeight()<y+height) {
            height = height-(y+height-(clipY+g.getClipHeight()));
        }

        // The clip is left set to this intersection on return; callers reset it afterwards.
        g.setClip(x, y, width, height);
        int bottom = y+height;
        // Tiles are drawn at x 0 and are 240 wide, so the horizontal extent comes only from the
        // clip. The light flag picks lightTile.
        Image tile = light?lightTile:darkTile;

        // Tiles start at the clipped top and step by 16, the tile height, and the clip cuts the
        // last one at the bottom.
        while(y<bottom) {
            g.drawImage(tile, 0, y, 20);
            y += 16;
        }

    }

    public static int drawBottomBar(Graphics g, int x, int y, int length) {
        // Draws a rotated bar from logical x to x plus length at logical y, placed at device x 240
        // minus y minus the image height, then a row of image 35 just below it. The bar height is
        // returned so callers can place content under it.
        Image left = ResourceLoader.getImage(32);
        Image center = ResourceLoader.getImage(33);
        Image right = ResourceLoader.getImage(34);
        // The first clip stops the middle tiles short of the right cap; the second widens the clip
        // before the cap is drawn.
        g.setClip(0, x, 240, length-right.getWidth());
        g.drawRegion(left, 0, 0, left.getWidth(), left.getHeight(), 5, 240-y-left.getHeight(), x, 0);
        int pos = x+left.getWidth();
        int end = length+x;

        while (pos < end - right.getWidth()) {
            g.drawRegion(center, 0, 0, center.getWidth(), center.getHeight(), 5, 240-y-center.getHeight(), pos, 0);
            pos += center.getWidth();
        }

        g.setClip(0, x, 400, end);
        g.drawRegion(right, 0, 0, right.getWidth(), right.getHeight(), 5, 240-y-right.getHeight(), end - right.getWidth(), 0);

        int below = y + center.getHeight();
        Image noise = ResourceLoader.getImage(35);

        // The noise row starts at x rounded down to a multiple of its width, so every call uses
        // the same grid: x 3 with a width of 8 starts at 0.
        for (int n = x - x % noise.getWidth(); n < end; n += noise.getWidth()) {
            g.drawRegion(noise, 0, 0, noise.getWidth(), noise.getHeight(), 5, 240-below-noise.getHeight(), n, 0);
        }

        return center.getHeight();
    }

    public static void drawCenteredText(Graphics g, String text, int x, int y, int width) {
        // The marquee position comes from the shared animationTick, so every scrolling caption on
        // screen moves in step.
        drawScrollingText(g,text,x,y,width,FontRenderer.headerFont);
    }

    /** Draw text centered; text too wide for the width scrolls back and forth */
    private static void drawScrollingText(Graphics g,String text,int x,int y,int width,FontRenderer font) {
        int textWidth=font.stringWidth(text);
        // Text narrower than the width minus 8 is centred on x plus half the width and does not
        // move.
        if(textWidth<width-8) {
            font.drawString(text, 240-(y+3+2), x+width/2-textWidth/2, g);
        } else {
            // The clip keeps 4 pixels free at each end and is left set on return.
            g.setClip(0, x+4, 240, width-8);
            int overflow=textWidth-(width-8);
            // The cycle is (overflow + 40) * 2 steps, since + binds before <<: 40 steps held at
            // the start, overflow steps moving one pixel each, 40 held at the end, and overflow
            // steps back. Each step is 31 ms of animationTick. Example: overflow 28 gives 136
            // steps; step 50 shifts 10, step 90 holds at 28, step 120 is back to 16.
            int cycleLength=overflow+40<<1;
            int step=animationTick/31;

            int shift;
            if((shift=step%cycleLength)<40) {
                shift=0;
            } else if(shift<40+overflow) {
                shift-=40;
            } else if(shift<80+overflow) {
                shift=overflow;
            } else {
                shift=overflow-(shift-80-overflow);
            }

            font.drawString(text, 240-(y+3+2), x+5-shift, g);
        }
    }

    public static int getTabHeight() {
        // The height of image 33, the middle tile drawBottomBar repeats, and so the same value
        // drawBottomBar returns.
        return ResourceLoader.getImage(33).getHeight();
    }

    public static void drawTitleBar(Graphics g, String text, Image icon, int x, int y, int length, int depth) {
        // The bar always spans the full 400-pixel length at logical y, whatever x and length are;
        // only the panel below it uses x and length.
        int h = drawBottomBar(g, 0, y, 400);
        drawCenteredText(g, text, halfWidth, y, 400 - (halfWidth<<1));
        int top = y + h;
        // depth is the total height with the bar included, so the panel gets depth minus the bar
        // height.
        int fillHeight = depth-h;

        g.setClip(0, 0, 240, 400);
        fillTiled(g, 240-top-fillHeight, x, fillHeight, length, true);
        g.setColor(5570560);
        // Two rectangles one pixel apart frame the panel in the same colour as the left strip.
        g.drawRect(240-top+1-fillHeight, x, fillHeight, length-1);
        g.drawRect(240-top+1-fillHeight, x+1, fillHeight-1, length-3);
        g.setClip(0, 0, 240, 400);
    }

    public static void resetAnimation() {
        // Called when an option value changes, so its marquee starts again from the held start.
        // drawScrollingText only reads animationTick, so updateAnimation must run for the text to
        // move.
        lastTickTime =System.currentTimeMillis();
        animationTick =0;
    }

    public static void updateAnimation() {
        // The difference is cast to int, which holds about 24 days of milliseconds before it
        // wraps.
        animationTick =(int)(System.currentTimeMillis()-lastTickTime);
    }

    public static int getItemY(int index) {
        // Matches the row positions of mode 0 when a title is shown: topOffset, the tab height of
        // image 9, a 4 plus 3 pixel gap, then itemHeight plus 3 per row. Example: topOffset 30,
        // tab 20, itemHeight 24, index 2 gives 30 + 20 + 7 + 54 = 111.
        return topOffset +ResourceLoader.getImage(9).getHeight()+4+3+(itemHeight +3)*index;
    }

    /* ===== Scrollable content support (mode 2) ===== */

    /** Add image content to scrollable list */
    public final void addImage(Image image) {
        // The int pair holds an x offset of 0 and the image height. Only the mode 2 start search
        // reads the height; drawing does not move down for it, so a spacer must follow to give the
        // image room.
        elements.addElement(new Object[]{image, new int[]{0, image.getHeight()}});
    }

    /** Add text to scrollable list */
    public final void addTextElement(String text, int x, FontRenderer font) {
        // The text height is taken as ascent plus 2; as with images, only a following spacer moves
        // the drawing position.
        elements.addElement(new Object[]{text, new int[]{x, font.ascent +2}, font});
    }

    /** Add vertical spacing */
    public final void addSpacer(int height) {
        // Spacers are the only elements that move the drawing position and the only ones counted
        // in contentHeight. A negative height would be read as a divider, so heights should be 0
        // or more.
        elements.addElement(new Object[]{new Integer(height)});
        contentHeight +=height;
    }

    /** Add visual divider */
    public final void addDivider() {
        // The value -1 marks a divider, and paint starts a new alternating background section at
        // each one.
        elements.addElement(new Object[]{new Integer(-1)});
    }

    /** Draw the title tab; returns the height used */
    public final int drawTitleHeader(Graphics g) {
        // Without a title nothing is drawn and 0 is returned, so the caller's y stays where it
        // was.
        if(title ==null) return 0;
        Image left=ResourceLoader.getImage(8);
        Image middle=ResourceLoader.getImage(9);
        Image right=ResourceLoader.getImage(10);
        int height=middle.getHeight();
        // The tab runs from the left cap through middle tiles to end plus 3, where the right cap
        // goes, so its length follows titleWidth.
        int end=titleWidth +left.getWidth()/3-right.getWidth()/2;
        // Drawn with transform 5 at device x 240 minus topOffset minus the tab height, so the
        // tab's logical top is topOffset.
        g.setClip(240-topOffset -height, 0, height, end+3);
        int pos=0;
        g.drawRegion(left, 0, 0, left.getWidth(), left.getHeight(), 5, 240-topOffset -height, pos, 0);
        pos+=left.getWidth();
        while(pos<end+3) {
            g.drawRegion(middle, 0, 0, middle.getWidth(), middle.getHeight(), 5, 240-topOffset -height, pos, 0);
            pos+=middle.getWidth();
        }
        g.setClip(0, 0, 240, 400);
        g.drawRegion(right, 0, 0, right.getWidth(), right.getHeight(), 5, 240-topOffset -height, end+3, 0);
        if(title!=null)
            FontRenderer.headerFont.drawString(title, 240-(topOffset +(height-FontRenderer.headerFont.ascent)/2), 4+left.getWidth()/3, g);
        // The extra 4 pixels are the gap callers leave below the tab.
        return height+4;
    }

    /** Add a selectable option row to the options list */
    public final void addOption(String label, String[] values, int selected) {
        // selected must be a valid index into values; handleKey then cycles it modulo
        // values.length, and up and down skip rows with fewer than two values.
        optionValues.addElement(values);
        optionIndices.addElement(new int[]{selected});
        optionLabels.addElement(label);
    }

    /** Get the currently selected option index for option group */
    public final int getOptionIndex(int option) {
        return ((int[])optionIndices.elementAt(option))[0];
    }

    public final void paint(Graphics g) {
        // Every frame redraws the background, then the layout for mode, then the soft keys.
        // repaintNeeded is read throughout and cleared only at the end, so all touch regions of a
        // frame are registered in one pass.
        drawBackground(g);
        switch(mode) {
            case 0: // list
            case 3: // vertically centered list
            {
                // Modes 0 and 3 draw upright with drawImage and drawStringUpright, stacking rows
                // down the 400-pixel device height and centring text on x 120.
                int y=topOffset;
                if(title!=null) {
                    Image tabLeft=ResourceLoader.getImage(8);
                    Image tabMiddle=ResourceLoader.getImage(9);
                    Image tabRight=ResourceLoader.getImage(10);
                    int tabHeight=tabMiddle.getHeight();
                    int tabEnd=titleWidth+tabLeft.getWidth()/3-tabRight.getWidth()/2;
                    g.setClip(0, topOffset, tabEnd+3, tabHeight);
                    g.drawImage(tabLeft, 0, topOffset, 20);
                    for(int x=tabLeft.getWidth(); x<tabEnd+3; x+=tabMiddle.getWidth()) {
                        g.drawImage(tabMiddle, x, topOffset, 20);
                    }
                    g.setClip(0, 0, 240, 400);
                    g.drawImage(ResourceLoader.getImage(10), tabEnd+3, topOffset, 20);
                    FontRenderer.headerFont.drawStringUpright(title, 4+tabLeft.getWidth()/3, topOffset+(tabHeight-FontRenderer.headerFont.ascent)/2, g);
                    // Items start below the tab plus 4 plus 3 pixels, the same offset getItemY
                    // assumes.
                    y+=tabHeight+4+3;
                }
                if(mode==3) {
                    // Centres the rows in the space above 375: 4 items of height 24 from y 30 add
                    // (375 - 108 - 30) / 2 = 118, so the first row starts at 148.
                    y+=(375-labels.size()*(itemHeight +3)-y)/2;
                }
                for(int i=0; i<labels.size(); ++i) {
                    int[] flags=(int[])itemFlags.elementAt(i);
                    boolean selected=i==selectedIndex;
                    drawRowWithBar(g,y,selected,flags,false);
                    if(repaintNeeded) {
                        // Each row registers a full-width touch region of its height carrying the
                        // item's command.
                        Buffers.addTouchRegion(0, y, 240, itemHeight, ((Integer)commandIds.elementAt(i)).intValue());
                    }

                    String text=(String)labels.elementAt(i);
                    FontRenderer font;
                    // Selected rows use bodyFont, unselected labels caption and other items
                    // headerFont. Vertical centring uses headerFont's ascent whichever font is
                    // chosen.
                    if(flags[1]==1) {
                        font=selected?FontRenderer.bodyFont: FontRenderer.caption;
                    } else {
                        font=selected?FontRenderer.bodyFont: FontRenderer.headerFont;
                    }

                    font.drawStringUpright(text, 120-font.stringWidth(text)/2, y+(itemHeight -FontRenderer.headerFont.ascent)/2+1, g);
                    y+=itemHeight +3;
                }
                break;
            }
            case 1: // scrollable text mode
            {
                int y=topOffset;
                if(title!=null) {
                    y+=drawTitleHeader(g);
                }
                // From here x is the logical top of the text panel and w its logical height: 240
                // minus the top, the 22-pixel strip and two margins. h keeps 6 pixels of that as
                // padding.
                int x=y;
                y+=4;
                int w=240-x-22-(margin<<1);
                int h=w-6;
                int textHeight;
                // max is how far the text can scroll: total line height minus h, or 0 when every
                // line fits. Example: 30 lines of ascent 12 total 420, so with h 140, max is 280.
                int max=(textHeight=lines.size()*(FontRenderer.font.ascent+2))<h?0:textHeight-h;
                fillTiled(g, 240-x-w, 13, w, 374, true);
                g.setClip(0, 0, 240, 400);
                g.setColor(5570560);
                g.drawRect(240-x-w, 13, w, 374);
                g.drawRect(240-x-1-w, 12, w+2, 376);
                // This clamp absorbs drags and auto-scroll steps that went past either end.
                if(scrollOffset<0) {
                    scrollOffset =0;
                }
                if(scrollOffset>max) {
                    scrollOffset =max;
                }
                // The scrollbar is drawn only when there is something to scroll. Its 32-pixel knob
                // travels w minus 35 pixels, so with w 146, offset 140 and max 280 it sits 55
                // pixels along.
                if(max>0) {
                    g.setColor(5570560);
                    g.drawRect(240-x-w, 387, w, 6);
                    g.drawRect(240-x-1-w, 387, w+2, 7);
                    g.setColor(16777215);
                    g.fillRect(240-x+1-w, 389, w-1, 4);
                    int knob = max > 0 ? (w - 3 - 32) * scrollOffset / max : 0;
                    g.setColor(5570560);
                    g.fillRect(240-x-1-knob-32, 390, 32, 2);
                }
                // maxRow adds 2 to cover partly shown rows at both edges; minRow is the first row
                // in view and slop the pixels scrolled into it. Example: ascent 12 gives rows of
                // 14, so offset 30 gives minRow 2 and slop 2.
                int maxRow=h/(FontRenderer.font.ascent+2)+2;
                int minRow=scrollOffset/(FontRenderer.font.ascent+2);
                int slop=scrollOffset%(FontRenderer.font.ascent+2);
                g.setClip(240-y-h, 16, h+4-1, 374);
                for(int i=0; i<maxRow&&i+minRow<lines.size(); ++i) {
                    String text=(String)lines.elementAt(i+minRow);
                    FontRenderer.font.drawString(text, 240-y+slop-i*(FontRenderer.font.ascent+2), 16, g);
                }
                g.setClip(0, 0, 240, 400);
                // Auto-scroll moves 4 pixels per paint and returns to idle at either end, so up or
                // down keeps scrolling over later frames.
                switch(scrollState) {
                    case 1:
                        if(scrollOffset>0) {
                            scrollOffset =scrollOffset-4;
                            if(scrollOffset<0) {
                                scrollOffset =0;
                            }
                        } else {
                            scrollState =0;
                        }
                        break;
                    case 2:
                        if(scrollOffset<max) {
                            scrollOffset =scrollOffset+4;
                            if(scrollOffset>max) {
                                scrollOffset = max;
                            }
                        } else {
                            scrollState =0;
                        }
                        break;
                }
                break;
            }
            case 2: // scrollable content mode
            {
                int y=topOffset;
                if(title!=null) {
                    y+=drawTitleHeader(g);
                }
                int x=y;
                int w=240-x-22-(margin<<1);
                g.setColor(5570560);
                g.drawRect(240-x-w, 13, w, 380);
                g.drawRect(240-(x+1)-w, 12, w+2, 382);
                g.fillRect(240-x-w, 387, w, 2);
                g.setColor(16777215);
                g.fillRect(240-x+1-w, 389, w-1, 4);
                int h=w;
                // Unlike mode 1, the view is the whole panel height w, and the scroll range counts
                // spacer heights only.
                int max=contentHeight<h?0:contentHeight-h;
                if(scrollOffset<0) {
                    scrollOffset =0;
                }
                if(scrollOffset>max) {
                    scrollOffset =max;
                }
                int knob=max>0?(w-3-32)*scrollOffset /max:0;
                g.setColor(5570560);
                g.fillRect(240-(x+1+knob)-32, 390, 32, 2);

                // Find the section where the visible area starts
                int elementY=y-scrollOffset;
                int startIndex=0;
                int stripe=0;
                int pendingY=0;
                for(int j=0; j<elements.size(); ++j) {
                    Object[] elem;
                    if((elem=(Object[])elements.elementAt(j))[0] instanceof Integer) {
                        int height;
                        if((height=((Integer)elem[0]).intValue())<0) {
                            // stripe counts dividers so that section backgrounds alternate
                            // between light and dark.
                            ++stripe;
                            startIndex=j;
                            elementY+=pendingY;
                            pendingY=0;
                        } else {
                            if(elementY+pendingY+height>y)
                                break;
                            pendingY+=height;
                        }
                    } else if(elementY+pendingY+((int[])elem[1])[1]>y)
                        break;
                }
                // previous holds pos from before the latest spacer or divider, and the loop ends
                // once both are beyond limit, so drawing continues until a spacer begins below the
                // view.
                int pos=elementY;
                int limit=x+h+2;
                int previous=pos;
                g.setClip(240-x-w, 13, w, 374);
                for(int l=startIndex; l<elements.size(); ++l) {
                    Object[] elem;
                    if((elem=(Object[])elements.elementAt(l))[0] instanceof Integer) {
                        previous=pos;
                        int height;
                        if((height=((Integer)elem[0]).intValue())<0) {
                            // Divider: draw the background of the following section
                            int sectionHeight=0;
                            boolean dividerFollows=false;
                            // This sums the spacer heights up to the next divider to get the
                            // section height. dividerFollows is set only if another divider comes.
                            for(int a=l+1; a<elements.size(); ++a) {
                                Object[] next;
                                if((next=(Object[])elements.elementAt(a))[0] instanceof Integer) {
                                    int nextHeight;
                                    if((dividerFollows=(nextHeight=((Integer)next[0]).intValue())<0))
                                        break;
                                    sectionHeight+=nextHeight;
                                }
                            }
                            g.setClip(240-x-w, 13, w, 374);
                            // Parity picks the tile: the first divider counts 1 and gets the light
                            // one, the second the dark one, and so on. Dividers skipped by the
                            // search were already counted, so the parity holds when drawing starts
                            // mid-list.
                            fillTiled(g, 240-pos-sectionHeight, 13, sectionHeight, 374, (stripe&1)>0);
                            g.setClip(240-x-w, 13, w, 374);
                            Image noise = ResourceLoader.getImage(35);

                            // A row of image 35 marks the top of each section across the panel,
                            // from 13 to 387.
                            for(int n = 13; n < 387; n += noise.getWidth()) {
                                g.drawRegion(noise, 0, 0, noise.getWidth(), noise.getHeight(), 5, 240-pos-noise.getHeight(), n, 0);
                            }

                            // Three 1-pixel lines at the section's bottom edge close it only when
                            // another divider follows, so the last section has none.
                            if(dividerFollows) {
                                g.setColor(5898497);
                                g.fillRect(240-(pos+sectionHeight-3)-w, 13, 1, 374);
                                g.setColor(8192257);
                                g.fillRect(240-(pos+sectionHeight-2)-w, 13, 1, 374);
                                g.setColor(10224387);
                                g.fillRect(240-(pos+sectionHeight-1)-w, 13, 1, 374);
                            }
                            ++stripe;
                        } else {
                            pos+=height;
                        }
                    } else if(elem[0] instanceof Image) {
                        Image image = (Image)elem[0];
                        int left = ((int[])elem[1])[0];
                        g.drawRegion(image, 0, 0, image.getWidth(), image.getHeight(), 5, 240-pos-image.getHeight(), left + 16, 0);
                    } else if(elem[0] instanceof String) {
                        String text = (String)elem[0];
                        int left = ((int[])elem[1])[0];
                        FontRenderer font=(FontRenderer)elem[2];
                        font.drawString(text, 240-pos-4, left+16, g);
                    }

                    if(pos>limit&&previous>limit) {
                        break;
                    }
                }

                g.setClip(0, 0, 240, 400);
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
                        if (scrollOffset < max) {
                            scrollOffset += 4;
                            if (scrollOffset > max) {
                                scrollOffset = max;
                            }
                        } else {
                            scrollState = 0;
                        }
                        break;
                }
                break;
            }
            case 4: // text box
            {
                int y=topOffset;
                int boxHeight;
                // The box is centred in the logical height above the 22-pixel strip. Its height is
                // lines times (ascent plus 2) plus 12, and the tab bar adds its own height.
                // Example: topOffset 30, 3 lines of ascent 12 and a 20-pixel tab give a box of 54
                // and a top of 30 + (240 - 30 - 22 - 74) / 2 = 87.
                int top=y+(240-y-22-((boxHeight=lines.size()*(FontRenderer.font.ascent+2)+12)+getTabHeight()))/2;
                // The title is the bar caption here; bar and box both span 394 pixels from x 3.
                int tab=drawBottomBar(g, 3, top, 394);
                drawCenteredText(g, title, 3, top, 394);
                int pos = top + tab;
                int span=boxHeight;
                fillTiled(g, 240-pos-span, 3, span, 394, true);
                g.setColor(5570560);
                g.drawRect(240-pos+1-span, 3, span, 393);
                g.drawRect(240-pos+1-span, 4, span-1, 391);
                g.setClip(0, 0, 240, 400);
                pos = pos+6;

                for(int i=0; i<lines.size(); ++i) {
                    String text=(String)lines.elementAt(i);
                    // Each line is centred on device y 200, the middle of the 400-pixel length.
                    FontRenderer.font.drawStringAligned(text, 240-pos, 200, g, Graphics.TOP|Graphics.HCENTER);
                    pos =pos+(FontRenderer.font.ascent+3);
                }
                break;
            }
            case 5: // option selectors
            {
                int y=topOffset;
                if(title!=null) {
                    y+=drawTitleHeader(g);
                }
                int rowHeight;
                // rowHeight is one tab bar plus one text line plus 4. The block of rows with
                // 12-pixel gaps is centred in the space above the strip.
                int top=y+(240-y-22-((rowHeight=FontRenderer.font.ascent+4+getTabHeight())*optionValues.size()+12*(optionValues.size()-1)))/2;
                Image leftArrow=ResourceLoader.getImage(45);
                Image rightArrow=ResourceLoader.getImage(46);
                // maxWidth keeps room for both arrows within 386 pixels. Wider values are capped
                // to it for arrow placement and scroll as a marquee.
                int maxWidth=386-leftArrow.getWidth()-rightArrow.getWidth();
                for(int b=0; b<optionValues.size(); ++b) {
                    String label=(String)optionLabels.elementAt(b);
                    int tab=drawBottomBar(g, 3, top, 394);
                    drawCenteredText(g, label, 3, top, 394);
                    int pos=top+tab;
                    int span=rowHeight-tab;
                    fillTiled(g, 240-pos-span, 3, span, 394, true);
                    g.setColor(5570560);
                    g.drawRect(240-pos-1-span, 3, span, 393);
                    g.drawRect(240-pos-1-span, 4, span-1, 391);
                    g.setClip(0, 0, 240, 400);
                    // The value shown is the row's values entry at its current index, which
                    // addOption sets and handleKey keeps in range.
                    String value=((String[])optionValues.elementAt(b))[((int[])optionIndices.elementAt(b))[0]];
                    int width;
                    if((width=FontRenderer.font.stringWidth(value))>maxWidth)
                        width=maxWidth;
                    drawScrollingText(g, value, (400-maxWidth)/2, pos+2-2+1, maxWidth, FontRenderer.font);
                    if(repaintNeeded) {
                        // Each row registers two touch halves, device y 0 to 200 with id 2b and
                        // 200 to 400 with id 2b + 1, which handleKey decodes as previous and next
                        // value for row b.
                        Buffers.addTouchRegion(240-pos-2-2-leftArrow.getHeight(), 0, span, 200, b<<1);
                        Buffers.addTouchRegion(240-pos-2-2-leftArrow.getHeight(), 200, span, 200, (b<<1)+1);
                    }

                    // Only the selected row gets arrows, set 2 pixels outside the value's capped
                    // width on each side of the centre at 200.
                    if(selectedOption ==b) {
                        g.setClip(0, 0, 240, 400);
                        g.drawRegion(leftArrow, 0, 0, leftArrow.getWidth(), leftArrow.getHeight(), 5, 240-pos-leftArrow.getHeight()-2-2, (400-width)/2-2-leftArrow.getWidth(), 0);
                        g.drawRegion(rightArrow, 0, 0, rightArrow.getWidth(), rightArrow.getHeight(), 5, 240-pos-rightArrow.getHeight()-2-2, (width+400)/2+2-1, 0);
                    }

                    // pos already includes the tab, so the next row begins rowHeight plus 6 pixels
                    // after this one.
                    top=pos+(rowHeight-tab+6);
                }
                break;
            }
            case 6: // message with buttons
            {
                int y=topOffset;
                if(title!=null) {
                    y+=drawTitleHeader(g);
                }

                if(lines!=null)
                {
                    // lines[0] becomes the caption of the message bar and the remaining lines form
                    // the box body. The depth is the bar height plus one header-font ascent per
                    // body line plus 12.
                    int boxHeight=(lines.size()-1)*FontRenderer.headerFont.ascent+6+6;
                    Menu.drawTitleBar(g, (String)lines.elementAt(0), null, 12, y, 376, ResourceLoader.getImage(33).getHeight()+boxHeight);
                    g.setClip(0, 0, 240, 400);
                    y+=ResourceLoader.getImage(33).getHeight()+6;
                    // line is incremented before the check, so the loop starts at lines[1]. Each
                    // line is centred on the 400-pixel length, since 400 minus the width is halved
                    // by >> 1.
                    int line=0;
                    while(true)
                    {
                        line++;
                        if(line>=lines.size()) {
                            break;
                        }
                        FontRenderer.font.drawString((String)lines.elementAt(line), 240-y-2, 400-FontRenderer.font.stringWidth((String)lines.elementAt(line))>>1, g);
                        y+=6+FontRenderer.font.ascent;
                    }
                    y+=12;
                }

                // Buttons start 10 pixels lower and are drawn rotated through drawRow at device x
                // 240 minus y, each registering its command for the whole row.
                y+=10;
                for(int i=0; i<labels.size(); ++i) {
                    int[] flags=(int[])itemFlags.elementAt(i);
                    drawRow(g, 240-y, i==selectedIndex, flags);
                    if(repaintNeeded) {
                        Buffers.addTouchRegion(240-y, 0, itemHeight, 400, ((Integer)commandIds.elementAt(i)).intValue());
                    }
                    String text=(String)labels.elementAt(i);
                    FontRenderer font=(i==selectedIndex)?FontRenderer.bodyFont:FontRenderer.headerFont;
                    int width=font.stringWidth(text);
                    font.drawString(text, 240-y+(itemHeight-(itemHeight-FontRenderer.headerFont.ascent)/2+1)-3, 200-width/2, g);
                    y+=itemHeight+3;
                }
                break;
            }
            case 7: // scrolling list
            case 8: // scrolling list, vertically centered
            {
                g.setClip(0, 0, 240, 400);
                // Here y is a device x coordinate that shrinks as rows go down the logical screen,
                // starting at 240 minus topOffset and moving past the title tab.
                int y=240-topOffset;
                if(title!=null) {
                    y-=drawTitleHeader(g);
                }
                int count;
                // count is how many rows fit above the strip once itemHeight plus 6 is kept free,
                // capped at the item count. Example: topOffset 30, no title, itemHeight 24 give
                // (210 - 22 - 30) / 27 = 5.
                if((count=(y-22-(itemHeight+6))/(itemHeight+3))>labels.size()) {
                    count=labels.size();
                }
                if(mode==8) {
                    // Mode 8 shifts by half the unused space: in the example above, (158 - 5 * 27)
                    // / 2 = 11 pixels.
                    y-=(y-22-(itemHeight+6)-count*(itemHeight+3))/2;
                }
                if(labels.size()!=0) {
                    // Scroll to keep the selection visible
                    while(count+firstVisible-1<selectedIndex)
                    {++firstVisible;Buffers.clearTouchRegions();repaintNeeded=true;}
                    // Each window step clears all touch regions and forces registration, so the
                    // regions always match the rows on screen.
                    while(firstVisible>selectedIndex)
                    {--firstVisible;Buffers.clearTouchRegions();repaintNeeded=true;}
                    // Over successive paints scrollDirection counts 1, 2, 3, 0 (or -1, -2, -3, 0),
                    // pushing the arrow for that direction up to 3 pixels and back.
                    if(scrollDirection>0) {
                        scrollDirection=(scrollDirection+1)%4;
                    }
                    if(scrollDirection<0) {
                        scrollDirection=(scrollDirection-1)%-4;
                    }
                    // Arrows appear only when the list is longer than the window. The one at 200
                    // minus 1.5 arrow widths shows while a later item exists, and the mirrored one
                    // (transform 6) shows while an earlier item exists.
                    if(count<labels.size()) {
                        Image arrow=Image.createImage(ResourceLoader.getImage(40));
                        int arrowWidth=arrow.getWidth();

                        if(selectedIndex<labels.size()-1) {
                            g.drawRegion(arrow, 0, 0, arrow.getWidth(), arrow.getHeight(), 5, (scrollDirection<0?-scrollDirection:0)+26, 200-arrowWidth-arrowWidth/2, 0);
                        }

                        if(selectedIndex>0) {
                            g.drawRegion(arrow, 0, 0, arrow.getWidth(), arrow.getHeight(), 6, (scrollDirection>0?-scrollDirection:0)+26, 200+arrowWidth/2, 0);
                        }
                        if(repaintNeeded) {
                            // The two halves carry ids 131 and 130, the low bytes of the 16515 and
                            // 16514 codes that handleKey treats as down and up.
                            Buffers.addTouchRect(22, 0, 26+arrow.getHeight(), 200, 131);
                            Buffers.addTouchRect(22, 200, 26+arrow.getHeight(), 400, 130);
                        }
                    }

                    // Rows run from firstVisible for count items, each one itemHeight plus 3
                    // further toward device x 0.
                    for(int ii=firstVisible; ii<count+firstVisible; ++ii) {
                        y-=itemHeight;
                        int[] flags=(int[])itemFlags.elementAt(ii);
                        drawRow(g, y, ii==selectedIndex, flags);
                        if(repaintNeeded) {
                            Buffers.addTouchRegion(y, 0, itemHeight, 400, ((Integer)commandIds.elementAt(ii)).intValue());
                        }
                        String text=(String)labels.elementAt(ii);
                        FontRenderer font=(flags[1]==1)?(ii==selectedIndex?FontRenderer.bodyFont: FontRenderer.caption):(ii==selectedIndex?FontRenderer.bodyFont: FontRenderer.headerFont);
                        int width=font.stringWidth(text);
                        font.drawString(text, y+(itemHeight-((itemHeight-FontRenderer.headerFont.ascent)/2+1)), 200-width/2, g);
                        y-=3;
                    }
                }
                break;
            }
            default:
                break;
        }

        // Soft keys go on top of every layout; clearing repaintNeeded afterwards keeps later
        // paints from adding the same touch regions again.
        Buffers.drawSoftKeys(g, leftLabel, rightLabel);
        repaintNeeded =false;
    }

    /** Draw a progress panel filled to value/total, with an optional caption */
    public static void drawPanel(Graphics g,int prefixLen,int yPos,int fillWidth,int totalWidth,boolean showCaption,boolean last) {
        // Draws a 350-pixel rotated frame from images 23 to 25 starting at logical x 25, then a
        // fill from images 26 to 28, 2 pixels in and 346 long at full scale.
        Image cornerLeft = ResourceLoader.getImage(23);
        Image center = ResourceLoader.getImage(24);
        Image cornerRight = ResourceLoader.getImage(25);
        int h = cornerLeft.getHeight();

        g.drawRegion(cornerLeft, 0, 0, cornerLeft.getWidth(), h, 5, 240-yPos-h, 25, 0);
        int pos = 25 + cornerLeft.getWidth();
        int end = pos + 350 - cornerLeft.getWidth() - cornerRight.getWidth();
        g.setClip(240-yPos-h, pos, h, end - pos);

        while (pos < end) {
            g.drawRegion(center, 0, 0, center.getWidth(), h, 5, 240-yPos-h, pos, 0);
            pos += center.getWidth();
        }

        g.setClip(0, 0, 240, 400);
        g.drawRegion(cornerRight, 0, 0, cornerRight.getWidth(), h, 5, 240-yPos-h, end, 0);
        // yPos moves one pixel down so the fill sits inside the frame.
        yPos++;
        // fillWidth is rescaled to the 346-pixel track, so 30 of 120 gives 86; totalWidth must not
        // be 0.
        fillWidth = fillWidth * 346 / totalWidth;
        // The clip along the length ends at 27 plus the scaled fill, cutting off any cap or tile
        // beyond it.
        g.setClip(0, 27, 240, fillWidth);
        Image cornerLeft2 = ResourceLoader.getImage(26);
        Image center2 = ResourceLoader.getImage(27);
        Image cornerRight2 = ResourceLoader.getImage(28);
        int h2 = cornerLeft2.getHeight();

        g.drawRegion(cornerLeft2, 0, 0, cornerLeft2.getWidth(), h2, 5, 240-yPos-h2, 27, 0);
        pos = 27 + cornerLeft2.getWidth();
        end = pos + 346 - cornerLeft2.getWidth() - cornerRight2.getWidth();
        // Tiles stop at the fill end and the right cap is drawn there, so a partial fill still
        // ends in a cap unless the clip cuts it.
        if(end > fillWidth + 27) {
            end = fillWidth + 27;
        }

        g.setClip(240-yPos-h2, pos, h2, end - pos);

        while (pos < end) {
            g.drawRegion(center2, 0, 0, center2.getWidth(), h2, 5, 240-yPos-h2, pos, 0);
            pos += center2.getWidth();
        }

        g.setClip(0, 27, 240, fillWidth);
        g.drawRegion(cornerRight2, 0, 0, cornerRight2.getWidth(), h2, 5, 240-yPos-h2, end, 0);
        g.setClip(0, 0, 240, 400);
        if(FontRenderer.headerFont!=null&&showCaption) {
            // The caption, string 502, sits above the frame, higher by the header font's ascent
            // plus 5 pixels.
            int labelY = yPos-(6+FontRenderer.headerFont.ascent-1);
            FontRenderer.bodyFont.drawString(ResourceLoader.getString(502), 240-labelY, 36, g);
        }
    }

    ////////////////
    // particles
    ////////////////

    public static void initParticleShower() {
        // The particles start far above the screen and fall fast; drawParticles respawns them as
        // slow ones like those of initParticleDrift.
        particles = new int[showerParticleCount][6];
        // Each particle is an int[6] read as [0] logical x, [1] x step per frame, [2] logical y,
        // [3] y step and [5] colour. For non-negative random values, x is 0 to 479, y -400 to
        // -1198 and the fall speed 32 to 47. Particles placed beyond x 405 are respawned on the
        // first drawParticles call.
        int i = particles.length;
        while(i-->0) {
            int[] p = particles[i];
            p[0] = FixedMath.random()%480;
            p[1] = FixedMath.random()%3-1;
            p[2] = -400-(FixedMath.random()%400<<1);
            p[3] = FixedMath.random()%16+32;
            p[4] = FixedMath.random()%1024/2+64;
            p[5] = FixedMath.shiftHsv(16711680, FixedMath.random()%1400, 0, 0);
        }
    }

    public static void initParticleDrift() {
        // For non-negative random values, drift particles get x in -5 to 404, y steps of 2 to 4
        // and a start at or above y 0, so they fall into view at once.
        int i = (particles= new int[driftParticleCount][6]).length;
        while(i-->0) {
            int[] p = particles[i];
            p[0] = FixedMath.random()%410-5;
            p[1] = FixedMath.random()%3-1;
            // The minus binds to the random value before the modulo, so this is 0 or negative only
            // if FixedMath.random() returns values of 0 or more.
            p[2] = -FixedMath.random()%240;
            p[3] = FixedMath.random()%3+2;
            p[5] = FixedMath.shiftHsv(16711680, FixedMath.random()%1400, 0, 0);
        }
    }

    public static void clearParticles() {
        particles = null;
    }

    public static void drawParticles(Graphics g) {
        // Without an init call, particles is null and nothing is drawn; clearParticles returns to
        // that state.
        if(particles == null)
            return;

        g.setClip(0, 0, 240, 400);
        int i = particles.length;
        while(i-->0) {
            int[] p = particles[i];
            // The position advances before the bounds test, so a particle is respawned in the
            // frame it leaves, at y -5 with a new slow velocity and colour.
            p[0] += p[1];
            p[2] += p[3];
            // respawn particles that left the screen
            if(p[0]<-5||p[0]>405||p[2]>240) {
                p[0] = FixedMath.random()%410-5;
                p[1] = FixedMath.random()%3-1;
                p[2] = -5;
                p[3] = FixedMath.random()%3+2;
                p[5] = FixedMath.shiftHsv(16728128, FixedMath.random()%1400, 0, 0);
            }
            g.setColor(p[5]);

            int px = p[0];
            int py = p[2];
            // a, b, c and d are triangle waves of y: each takes a value mod 15 and folds 8 to 14
            // back to 6 to 0, so for y of 0 or more they swing 0 to 7 to 0 at different phases.
            // Example: y 20 gives a 4, b 0, c 1 and d 2.
            int a = p[2]/2%15;
            if(a>7)
                a = 14-a;
            int b = (p[2]/2+4)%15;
            if(b>7)
                b = 14-b;
            int c = (p[2]/4+8)%15;
            if(c>7)
                c = 14-c;
            int d = (p[2]/4+12)%15;
            if(d>7)
                d = 14-d;

            // The two triangles share two corners and together form a four-sided shape, drawn
            // rotated with device x 240 minus y and device y equal to x, whose outline changes as
            // the particle falls.
            g.fillTriangle(240-py-b, px-a, 240-py+d, px-c, 240-py+a, px+b);
            g.fillTriangle(240-py-b, px-a, 240-py-d, px+c, 240-py+a, px+b);
        }
    }
}
