import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Scrollable list or popup window. Rows are 20 pixels high. The box grows toward a target size,
 * and input is read only once it has settled.
 */
public final class OptionList {

    public int width;
    public int height;
    public int posX;
    public int posY;
    public String[] items;
    /**
     * Each row has 8 slots, but the add methods fill them differently; select reads 1 as the
     * effect, 2 as the count, 3 as the result, 4 as the unlimited flag, 5 as the focus effect, 6
     * as the argument and 7 as the icon id.
     */
    public int[][] cells;
    public int itemCount;
    public int scrollIndex;
    public String pageText;
    public String popupText;
    public boolean popupOpen;
    int maxScroll;
    public boolean compact;
    public int scrollOffset;
    public boolean wrap;
    public boolean fastScroll;
    public int bounce;
    public int bounceStep;
    public int style;
    public int backAction;
    public int mode;
    public String headerText;
    public int targetWidth;
    public int targetHeight;
    public int widthSpeed;
    public int heightSpeed;
    public ScriptReader animator;
    public static final int[] frameColors;
    public static final int frameColorCount;
    public static final int[] gradientRed;
    public static final int[] gradientGreen;
    public static Image arrowUpImage = GameResources.loadImage(46);
    public static Image arrowDownImage = GameResources.loadImage(48);
    public int tick;
    public int colorIndex;
    public int firstVisible;
    public int lastVisible;
    public static boolean paused;
    public boolean singleColumn;
    public boolean hidden;
    public boolean blink;



    public static int savedWidth;



    boolean clickSound;
    int itemsPerRow;
    int selected;
    int scrollPixels;
    int chosen;
    boolean showCounts;
    boolean dirty;
    public static int hitX;
    public static int hitY;
    public static int hitWidth;
    public static int savedX;
    public static int savedY;

    /**
     * Uses the selected row's count slot; has no effect on the display of rows with the unlimited
     * flag set.
     */
    public final void bumpCount()
    {
        cells[selected][2]++;
    }

    /**
     * itemCount is the index of the last row and starts at -1, so incrementing first fills slot 0.
     * A full list of 160 rows silently ignores further adds.
     */
    public final void addText(String text, int id, int y, int x, boolean left)
    {
        if(itemCount < 159)
        {
            itemCount++;
            cells[itemCount][0] = -1;
            items[itemCount] = GameResources.wrapText(900, 900, 0, text);
            cells[itemCount][1] = id;
            cells[itemCount][2] = y;
            cells[itemCount][3] = x;
            cells[itemCount][4] = left ? 1 : 0;
            cells[itemCount][5] = -1;
            cells[itemCount][7] = -1;
        }
    }

    public final void addEntry(int id, int y, int x, int key, boolean left)
    {
        if(itemCount < 159)
        {
            itemCount++;
            cells[itemCount][0] = id;
            cells[itemCount][1] = y;
            cells[itemCount][2] = x;
            cells[itemCount][3] = key;
            cells[itemCount][4] = left ? 1 : 0;
            cells[itemCount][5] = -1;
            cells[itemCount][7] = -1;
            String text = GameResources.readString(id);
            items[itemCount] = GameResources.wrapText(900, 900, 0, text);
        }
    }

    /**
     * The argument order is passed through to addEntry as given.
     */
    public final void addEntryWithAction(int id, int x, int y, int key, boolean left, int action, int param)
    {
        addEntry(id, x, y, key, left);
        cells[itemCount][5] = action;
        cells[itemCount][6] = param;
    }


    /**
     * Applies to the most recently added row.
     */
    public final void setIcon(int id)
    {
        cells[itemCount][7] = id;
    }


    /**
     * Removal shifts later rows up by one. If the view was scrolled to the end, it moves back one
     * row so that no blank row is left.
     */
    public final void removeItem(int index)
    {
        if(lastVisible == itemCount && firstVisible != 0)
            scrollPixels -= 20;
        int i;
        for(i = index; i < itemCount; i++)
        {
            cells[i] = cells[i + 1];
            items[i] = items[i + 1];
        }
        cells[i] = new int[8];
        items[i] = null;
        itemCount--;
        if(selected > itemCount)
            selected--;
    }


    /**
     * itemCount -1 means the list is empty. The effect slot defaults to -1 so that select triggers
     * nothing.
     */
    public final void reset()
    {
        cells = new int[160][8];
        items = new String[160];
        for (int i = 0; i < 160; i++) {
            cells[i][1] = -1;
        }
        mode = 0;
        itemCount = -1;
        dirty = false;
        scrollPixels = 0;
        selected = 0;
        showEmpty = false;
    }


    public OptionList(int x, int y, int width, int height, int itemsPerRow)
    {
        posX = x;
        posY = y;
        this.targetWidth = width;
        targetHeight = height;
        this.width = width;
        this.height = height;
        this.itemsPerRow = itemsPerRow;
        widthSpeed = 0;
        heightSpeed = 0;
        scrollOffset = 0;
        tick = 0;
        colorIndex = 0;
        singleColumn = false;
        showCounts = true;
        hidden = false;
        blink = true;
        settled = true;
        locked = false;
        compact = false;
        style = 0;
        backAction = -1;
        paused = false;
        wrap = false;
        fastScroll = false;
        bounce = 0;
        bounceStep = 1;
        animator = null;
        scrollIndex = 0;
        popupOpen = false;
        maxScroll = 0;
        clickSound = true;
        showEmpty = false;
        // reset runs last so that the arrays exist before any add call.
        reset();
    }

    public final void update()
    {
        tick++;
        // tick % 1 is always 0, so the bounce advances every frame and swings between -1 and 1 for
        // the arrow wobble.
        if(tick % 1 == 0)
        {
            bounce += bounceStep;
            if(bounce >= 1 || bounce <= -1)
                bounceStep = -bounceStep;
        }
        int prevSelected = selected;
        width += widthSpeed;
        // If a step overshoots, the size snaps to the target, and the attached animator script is
        // released only then.
        if(widthSpeed > 0)
        {
            if(width > targetWidth)
            {
                widthSpeed = 0;
                width = targetWidth;
                settled = heightSpeed == 0;
                if(settled && animator != null)
                {
                    animator.paused = false;
                    animator = null;
                }
            }
        } else
        if(widthSpeed < 0 && width < targetWidth)
        {
            widthSpeed = 0;
            width = targetWidth;
            settled = heightSpeed == 0;
            if(settled && animator != null)
            {
                animator.paused = false;
                animator = null;
            }
        }
        height += heightSpeed;
        if(heightSpeed > 0)
        {
            if(height > targetHeight)
            {
                heightSpeed = 0;
                height = targetHeight;
                settled = widthSpeed == 0;
                if(settled && animator != null)
                {
                    animator.paused = false;
                    animator = null;
                }
            }
        } else
        if(heightSpeed < 0 && height < targetHeight)
        {
            heightSpeed = 0;
            height = targetHeight;
            settled = widthSpeed == 0;
            if(settled && animator != null)
            {
                animator.paused = false;
                animator = null;
            }
        }
        if(hidden)
            return;
        if(singleColumn)
            itemsPerRow = 1;
        if(itemCount >= 0 || popupOpen)
        {

            if(!locked && !compact)
            {
                if(InputCanvas.isPressed(513) != 0)
                    moveUp();
                if(InputCanvas.isPressed(32770) != 0)
                    moveDown();
                if(InputCanvas.isPressed(2052) != 0)
                    moveLeft();
                if(InputCanvas.isPressed(8200) != 0)
                    moveRight();

                if(selected >= 0 && (InputCanvas.isPressed(16) != 0 || InputCanvas.isPressed(131072) != 0 && paused))
                    select();
            }
        }
        // Moving the cursor onto a row with a focus effect fires that effect.
        if(prevSelected != selected && cells[selected][5] != -1)
            GameResources.addEffect(cells[selected][5]);
    }

    /**
     * A negative target keeps the current size. An equal target leaves the speed unchanged, so the
     * last movement may continue.
     */
    public final void setTarget(int targetW, int targetH, int speed)
    {
        targetWidth = targetW;
        targetHeight = targetH;

        if(targetWidth < 0)
            targetWidth = width;
        else
        if(targetWidth > width)
            widthSpeed = speed;
        else
        if(targetWidth < width)
            widthSpeed = -speed;
        if(targetHeight < 0)
            targetHeight = height;
        if(targetHeight > height)
            heightSpeed = speed;
        else
        if(targetHeight < height)
            heightSpeed = -speed;

        // Items are not drawn until settled is set again by update.
        if(widthSpeed != 0 || heightSpeed != 0)
            settled = false;
    }

    public final void attachAnimator(ScriptReader reader)
    {
        animator = reader;

        // The script stays paused until the resize finishes.
        animator.paused = true;
    }

    public final boolean isAnimating()
    {
        if(heightSpeed == 0 && widthSpeed == 0)
            return false;
        return true;
    }

    public static void drawFrame(Graphics graphics, int x, int y, int width, int height)
    {
        // Shrinks the box by one pixel on each side so that the three nested outlines fit within
        // the given bounds.
        x = x + 1;
        width -= 2;
        y = y + 1;
        height -= 2;
        GameResources.BATTLE_gradient(graphics, x, y, x + width, y, height, 0, gradientRed[0], gradientRed[1], gradientRed[2],
                gradientGreen[0], gradientGreen[1], gradientGreen[2], 255, 255, 255, 8, true);
        graphics.setColor(0, 0, 0);
        graphics.drawRect(x + 1, y + 1, width - 2, height - 2);
        graphics.setColor(70, 164, 187);
        graphics.drawRect(x, y, width, height);
        graphics.setColor(73, 205, 241);
        graphics.drawRect(x - 1, y - 1, width + 2, height + 2);

        Image topLeft = GameResources.loadImage(41);
        Image topRight = GameResources.loadImage(43);
        Image bottomLeft = GameResources.loadImage(44);
        Image bottomRight = GameResources.loadImage(45);

        graphics.drawImage(topLeft, x - 1, y - 1, 0);
        graphics.drawImage(bottomLeft, x - 1, y + 2 + height - bottomLeft.getWidth(), 0);
        graphics.drawImage(bottomRight, width + x + 1 - bottomRight.getWidth(), y + 2 + height - bottomRight.getWidth(), 0);
        graphics.drawImage(topRight, width + x + 1 - topRight.getWidth(), y - 1, 0);
    }

    public final void paint(Graphics g) {
        if (hidden)
            return;
        int y = 0;
        if (style == 5)
            y += GameResources.lineHeight;

        drawFrame(g, posX, posY, width, height + y);
        // While unsettled, only the frame and any popup are drawn; rows are hidden mid-resize.
        if (!settled) {
            if (popupOpen && pageText != null)
                drawPopup(g);
        } else {
            drawItems(g);
        }
    }


    public final void show() {
        hidden = false;
        dirty = false;
    }

    public final void hide() {
        hidden = true;
    }

    public final void openPopup(int messageId, boolean instantText)
    {
        GameResources.pageCount = 0;
        settled = false;
        popupOpen = true;
        scrollIndex = 0;
        compact = instantText;
        popupText = GameResources.readString(messageId);
        if(!compact) {
            // The first call with page 999 only counts pages through pageCount; the second call
            // wraps the current page.
            GameResources.wrapText(width - 20, height - arrowDownImage.getHeight() * 2, 999, popupText);
            maxScroll = GameResources.pageCount - 1;

            pageText = GameResources.wrapText(width - 20, height - arrowDownImage.getHeight() * 2, scrollIndex, popupText);
        } else {
            // Compact mode wraps the whole text into one tall page for the auto-scroll.
            pageText = GameResources.wrapText(width - 10, height * 10, scrollIndex, popupText);
            maxScroll = 0;
        }
    }

    private void drawPopup(Graphics g) {
        if(!compact) {
            GameResources.drawText(g, posX + 10, posY + arrowDownImage.getHeight(), pageText);
            if(blink)
            {
                if(tick % 2 == 0)
                    colorIndex = (colorIndex + 1) % frameColorCount;
                g.setColor(frameColors[colorIndex * 3 + 0], frameColors[colorIndex * 3 + 1], frameColors[colorIndex * 3 + 2]);
                g.drawRect(posX + 5, posY + 5, width - 10, height - 10);
            }
            if(scrollIndex < maxScroll)
                g.drawImage(arrowUpImage, posX + width / 2 - arrowUpImage.getWidth() / 2, posY + height - 5 - arrowUpImage.getHeight() / 2 + bounce, 0);
            if(scrollIndex != 0)
                g.drawImage(arrowDownImage, posX + width / 2 - arrowUpImage.getWidth() / 2, posY + 5 - arrowUpImage.getHeight() / 2 - bounce, 0);
        } else {
            int wrap_w = width - 10;
            int wrap_h = height - 10 - arrowDownImage.getHeight() * 2;
            g.setClip(posX + 5, posY + 5 + arrowUpImage.getHeight(), wrap_w, wrap_h);
            // Scrolls the text up by 2 pixels per paint. At an offset of 570, after 285 frames, it
            // switches to paged mode and queues effect 58.
            GameResources.drawText(g, posX + 5, posY + 5 + arrowUpImage.getHeight() + wrap_h - scrollOffset + arrowUpImage.getHeight() - bounce, pageText);
            scrollOffset += 2;
            g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
            if(scrollOffset == 570)
            {
                compact = false;
                scrollOffset = 0;
                GameResources.addEffect(58);
            }

        }
    }

    boolean settled;
    boolean locked;
    boolean showEmpty;
    private void drawItems(Graphics graphics)
    {
        int arrowDownY = 0;
        int index = 0;
        int col = 0;
        int rowIndex = 0;
        int startX = posX + 4;
        int itemWidth = 0;
        int width1 = 10;
        int cursorX = 0;
        int cursorY = 0;
        int cursorW = 0;
        int startY = posY;
        Image img_up = null;
        Image img_down = null;
        if(itemCount < 0)
        {
            if(style == 2)
            {
                if(showEmpty)
                {
                    String text = GameResources.readString(645);
                    int w = GameResources.measureText(text);
                    GameResources.drawText(graphics, posX + (width - w >> 1), posY + 5, text);
                }
            }
            return;
        }
        if(style != 1) {
            img_up = GameResources.loadImage(46);
            img_down = GameResources.loadImage(48);
        } else {
            img_up = GameResources.loadImage(47);
            img_down = GameResources.loadImage(49);
        }

        if(style == 3 || style == 5)
        {
            int offsetX = posX + 5;
            int offsetY = startY + 5;
            headerText = GameResources.wrapText(width - 12, height, 0, headerText);
            GameResources.drawText(graphics, offsetX, offsetY, headerText);
            offsetY += GameResources.FONT_HEIGHT;
            int adjust = 0;
            if(style == 5)
                adjust += GameResources.lineHeight;
            if(style == 5)
            {
                offsetY += adjust;
                String text;
                GameResources.drawText(graphics, offsetX, offsetY, (new StringBuffer()).append(GameResources.heroStats[4]).append("/").append(GameResources.heroStats[6]).toString());
                text = (new StringBuffer()).append(GameResources.heroStats[5]).append("/").append(GameResources.heroStats[7]).toString();
                GameResources.drawText(graphics, ((posX + width) - 5) - GameResources.measureText(text), offsetY, text);
                offsetY += GameResources.lineHeight - 0;
                BattleScene.drawBar(graphics, offsetX, offsetY, 40, 2, GameResources.heroStats[4], GameResources.heroStats[6], 0);
                BattleScene.drawBar(graphics, ((posX + width) - 5) - 40, offsetY, 40, 2, GameResources.heroStats[5], GameResources.heroStats[7], 0);
                offsetY += 2;
                GameResources.drawText(graphics, offsetX, offsetY, (new StringBuffer()).append(GameResources.heroStats[8]).append("/").append(GameResources.heroStats[10]).toString());
                text = (new StringBuffer()).append(GameResources.heroStats[9]).append("/").append(GameResources.heroStats[11]).toString();
                GameResources.drawText(graphics, ((posX + width) - 5) - GameResources.measureText(text), offsetY, text);
                offsetY += GameResources.lineHeight + 3;
                BattleScene.drawBar(graphics, offsetX, offsetY - 3, 40, 2, GameResources.heroStats[8], GameResources.heroStats[10], 1);
                BattleScene.drawBar(graphics, ((posX + width) - 5) - 40, offsetY - 3, 40, 2, GameResources.heroStats[9], GameResources.heroStats[11], 1);
            }
            startY = posY + height + adjust - 20 - 5;
        }
        boolean leftScroll = false;
        boolean rightScroll = false;
        leftScroll = style == 2 || style == 0;
        // Converts pixel scroll to a row index. For example, 40 pixels with 2 per row gives first
        // 2, which yields visible item 4.
        int first = scrollPixels / 20;
        firstVisible = first * itemsPerRow;
        int fit = (height - 5) / 20;
        lastVisible = fit * itemsPerRow;
        lastVisible += firstVisible - 1;
        lastVisible = lastVisible <= itemCount ? lastVisible : itemCount;
        //Select item.
        int t = 0;
        // Styles other than 0 and 2 draw every row and keep the pixel scroll, so the cursor
        // position is found inside the loop.
        if(!leftScroll)
        {
            firstVisible = 0;
            lastVisible = itemCount;
            t = scrollPixels;
        } else
        {
            int safeWidth = selected % itemsPerRow;
            int listRow = selected / itemsPerRow;

            String text = items[selected];
            // Counted rows show " x" followed by the count; -999 hides the count.
            if(showCounts && cells[selected][4] == 0)
            {
                if(cells[selected][2] != -999)
                    text = (new StringBuffer()).append(text).append(" x").append(cells[selected][2]).toString();
            }
            width1 = GameResources.measureText(text);
            if(!singleColumn)
                startX = posX + safeWidth * (width / itemsPerRow) + 4;
            else
                startX = posX + (width >> 1) - (width1 >> 1);
            cursorX = startX;
            cursorY = (startY + 5) + 20 * listRow - scrollPixels;
            cursorW = width1;
            hitX = (startX + ((width / itemsPerRow) - 10 >> 1)) - (width1 >> 1);
            hitY = (startY + 7) + 20 * listRow - scrollPixels;
            hitWidth = width1;
        }
        for(int j = firstVisible; j <= lastVisible; j++)
        {
            boolean bottomSafe = false;
            boolean topSafe = false;
            boolean closesList = false;
            int w = width1;
            String text = items[j];
            if(showCounts && cells[j][4] == 0)
            {
                if(cells[j][2] != -999)
                    text = (new StringBuffer()).append(text).append(" x").append(cells[j][2]).toString();
            }
            // Mode 1 publishes the argument of the last row, not of row j.
            if(mode == 1)
                GameResources.actionArg = cells[itemCount][6];
            width1 = GameResources.measureText(text);
            int tempX = startX;
            if(!singleColumn)
                startX = posX + col * (width / itemsPerRow) + 4;
            else
                startX = posX + (width >> 1) - (width1 >> 1);
            // The row does not fit: drop a column and lay out again on the next paint.
            if((startX <= tempX + w + 4 || startX + width1 + 4 >= posX + width) && col != 0)
            {
                itemsPerRow--;
                if(itemsPerRow == 1)
                    singleColumn = true;
                return;
            }

            if(!leftScroll && j == selected)
            {
                cursorX = startX;
                cursorY = (startY + 5) + 20 * rowIndex - t;
                cursorW = width1;
                hitX = (startX + ((width / itemsPerRow) - 10 >> 1)) - (width1 >> 1);
                hitY = (startY + 7) + 20 * rowIndex - t;
                hitWidth = width1;
            }
            // A row is drawn only if its 13-pixel height lies fully inside the box; otherwise it
            // marks which scroll arrow to show.
            if(startY + 5 <= (startY + 5 + 20 * rowIndex) - t)
                topSafe = true;
            if((startY + 5 + 20 * rowIndex) - t + 13 <= startY + height)
                bottomSafe = true;
            if(topSafe && bottomSafe || leftScroll)
            {
                int tmpX;
                tmpX = startX;
                if(!singleColumn)
                    tmpX += (width / itemsPerRow - 10 >> 1) - (width1 >> 1);
                int id = 0;
                id = cells[j][7];
                if(id != -1)
                {
                    graphics.drawImage(GameResources.loadImage(id), posX + 10, (startY + 7) + 20 * rowIndex - t, 0);
                }
                GameResources.drawText(graphics, tmpX, (startY + 7) + 20 * rowIndex - t, text);
            } else
            {
                closesList = true;
            }
            if(leftScroll && lastVisible < itemCount || closesList && topSafe)
                rightScroll = true;
            if(leftScroll && firstVisible > 0 || closesList && bottomSafe)
                index = 1;
            col++;
            if(col >= itemsPerRow || singleColumn)
            {
                col = 0;
                rowIndex++;
                startX = posX + 4;
            }
        }

        // A cursor outside the view scrolls the list by one row, or by two if it is at least two
        // rows away. The highlight is drawn only once the cursor is in view.
        if(cursorY < startY + 5)
        {
            int scrollAmount = (startY + 5) - cursorY;
            int pixelScroll = 20;
            if(scrollAmount / 20 >= 2)
                pixelScroll = 40;
            scrollPixels -= pixelScroll;
        } else
        if(cursorY + 20 > startY + height)
        {
            int scrollAmount = (cursorY + 20) - (startY + height);
            int pixelScroll = 20;
            if(scrollAmount / 20 >= 2)
                pixelScroll = 40;
            scrollPixels += pixelScroll;
        } else
        {
            int w;
            if(!singleColumn)
            {
                // A label wider than its column gets a wider highlight, centred on the column.
                if((w = width / itemsPerRow - 10) < cursorW)
                {
                    cursorX -= cursorW - w >> 1;
                    w = cursorW;
                }
            } else
            {
                w = cursorW + 10;
                cursorX -= 5;
            }
            if(blink && itemCount >= 0)
            {
                if(tick % 2 == 0)
                    colorIndex = (colorIndex + 1) % frameColorCount;
                graphics.setColor(frameColors[colorIndex * 3 + 0], frameColors[colorIndex * 3 + 1], frameColors[colorIndex * 3 + 2]);
                graphics.drawRect(cursorX, cursorY, w, GameResources.lineHeight);
            }
        }
        if(index != 0)
            if(style != 1) {
                graphics.drawImage(img_down, (posX + width) - 5 - img_down.getWidth(), (startY + 5) + bounce, 0);
            } else {
                graphics.drawImage(img_down, posX + 5 + bounce, posY + (height >> 1) - (img_up.getHeight() >> 1), 0);
            }
        if(rightScroll)
            if(style != 1) {
                graphics.drawImage(img_up, (posX + width) - 5 - img_up.getWidth(), (startY - 5 + height) - img_up.getHeight() - bounce, 0);
            } else {
                graphics.drawImage(img_up, ((posX + width) - 5) - img_up.getWidth() + bounce, posY + (height >> 1) - (img_up.getHeight() >> 1), 0);
            }
    }

    private void moveUp()
    {
        // At the top row, style 2 runs its back action instead of moving.
        if(style == 2)
        {
            if(selected < itemsPerRow)
            {
                if(backAction == 2)
                {
                    BattleScene.returnToMap();
                    return;
                }
                if(backAction == 1)
                {
                    BattleScene.retreat();
                    return;
                }
                return;
            }
        } else
        if(style == 1)
        {
            return;
        } else
        if(style == 4 && scrollIndex == 0)
        {
            if(backAction == 0)
                BattleScene.showMenu();
            return;
        }
        if(popupOpen)
        {
            if(wrap)
                scrollIndex = scrollIndex > 0 ? scrollIndex - 1 : maxScroll;
            else
                scrollIndex = scrollIndex > 0 ? scrollIndex - 1 : 0;
            if(!compact)
                pageText = GameResources.wrapText(width - 20, height - arrowDownImage.getHeight() * 2, scrollIndex, popupText);
            return;
        }
        // Moving past the first row falls back to a single step left, then clamps or wraps at 0.
        int tmp = selected;
        selected -= itemsPerRow;
        if(selected < 0)
        {
            selected = tmp;
            selected--;
            if(selected < 0)
            {
                if(!wrap)
                    selected = 0;
                else
                    selected = itemCount;
            }
        }
    }

    private void moveDown() {
        // In style 1 the down key confirms.
        if(style == 1) {
            select();
            return;
        }
        if(popupOpen) {
            if(wrap)
                scrollIndex = scrollIndex < maxScroll ? scrollIndex + 1 : 0;
            else
                scrollIndex = scrollIndex < maxScroll ? scrollIndex + 1 : scrollIndex;
            if(!compact)
                pageText = GameResources.wrapText(width - 20, height - arrowDownImage.getHeight() * 2, scrollIndex, popupText);
            return;
        }
        int tmp = selected;
        selected += itemsPerRow;
        // Past the last row, falls back to a single step right, then wraps to 0 or clamps at the
        // end.
        if(selected >= itemCount + 1) {
            selected = tmp;
            selected++;
            if(selected >= itemCount + 1) {
                if(wrap)
                    selected = 0;
                else
                    selected = itemCount;
            }
        }
    }

    private void moveLeft() {
        if(popupOpen)
            return;
        if(fastScroll)
            selected -= 4;
        else
            selected--;
        if(selected < 0)
            if(style == 1)
                selected = itemCount;
            else
                selected = 0;
    }

    private void moveRight() {
        if(popupOpen) {
            return;
        }
        if(fastScroll) {
            selected += 4;
        } else {
            selected++;
        }
        if(selected >= itemCount + 1)
            if(style == 1)
                selected = 0;
            else
                selected = itemCount;

    }

    public final void select() {
        if(clickSound) {
            GameCanvas.sound.playOnce(2);
        }
        // Only rows with a positive count, or rows flagged as unlimited, can be chosen. The count
        // is spent only when the row is not unlimited. The result goes to state slot 100.
        if(cells[selected][2] > 0 || cells[selected][4] == 1) {
            GameResources.SCRIPT_VARS[BattleScene.VAR_CHOSEN] = cells[selected][3];
            chosen = cells[selected][3];
            if(cells[selected][4] == 0)
                cells[selected][2]--;
            if(cells[selected][1] >= 0)
                GameResources.addEffect(cells[selected][1]);
            dirty = true;
        }
    }

    public static void saveHit()
    {
        savedX = hitX;
        savedY = hitY;
        savedWidth = hitWidth;
    }

    static
    {
        frameColors = (new int[] {
                50, 230, 255, 30, 210, 255, 15, 170, 250, 30, 
                210, 255
        });
        // The colours are RGB triples, so 12 values give 4 cycle colours.
        frameColorCount = frameColors.length / 3;
        gradientRed = (new int[] {
                0, 60, 88
        });
        gradientGreen = (new int[] {
                0, 10, 30
        });
        paused = false;
    }

}
