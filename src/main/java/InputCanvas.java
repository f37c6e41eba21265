import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * Base canvas that turns raw key events into bit masks, latched once per frame so game code reads
 * a stable snapshot.
 */
public abstract class InputCanvas extends Canvas {

    public static int heldKeys;
    static int leftSoftKey;
    public static int lastKeys;

    static int rightSoftKey;
    public static int pressedKeys;
    public static int releasedKeys;
    public InputCanvas() {
        // Full-screen mode lets the soft keys reach keyPressed instead of being taken by system
        // commands.
        setFullScreenMode(true);
    }

    private static int textId = -1;
    private static String textString = null;
    private static int hintId = -1;
    private static String hintString = null;
    private static int rightKeyScript = -1;
    private static int leftKeyScript = -1;
    public static boolean alignRight = false;
    protected static final void resetSoftKeys()
    {
        // Negative codes are the usual soft-key values; mapKey compares absolute values, so
        // handsets reporting the positive form also match.
        leftSoftKey = -6;
        rightSoftKey = -7;
    }

    public static final void latchKeys()
    {
        lastKeys = pressedKeys;
        // A key pressed and released in the same frame stays in lastKeys for one frame but never
        // enters heldKeys.
        heldKeys = (pressedKeys | heldKeys) & ~releasedKeys;
        // Events are cleared after latching, so keys arriving before the next latch count toward
        // the next frame.
        releasedKeys = 0;
        pressedKeys = 0;
    }

    public static final int isHeld(int keyCode)
    {
        return heldKeys & keyCode;
    }

    /**
     * Reports only the keys latched as pressed in the last frame, not keys still held.
     */
    public static final int isPressed(int keyCode)
    {
        return lastKeys & keyCode;
    }

    protected final void mapKey(int keyCode, boolean pressed)
    {
        int keyMask = 0;
        // Digit keys carry extra bits: 2, 4, 6, 8 and 5 also set the up, left, right, down and
        // fire bits, so callers can test either the digit or the direction.
        if(Math.abs(keyCode) == Math.abs(leftSoftKey))
            keyMask = 131072;
        else
        if(Math.abs(keyCode) == Math.abs(rightSoftKey))
            keyMask = 262144;
        else
        if(keyCode == KEY_NUM1)
            keyMask = 256;
        else
        if(keyCode == KEY_NUM2)
            keyMask = 513;
        else
        if(keyCode == KEY_NUM3)
            keyMask = 1024;
        else
        if(keyCode == KEY_NUM4)
            keyMask = 2052;
        else
        if(keyCode == KEY_NUM5)
            keyMask = 4112;
        else
        if(keyCode == KEY_NUM6)
            keyMask = 8200;
        else
        if(keyCode == KEY_NUM7)
            keyMask = 16384;
        else
        if(keyCode == KEY_NUM8)
            keyMask = 32770;
        else
        if(keyCode == KEY_NUM9)
            keyMask = 65536;
        else
        if(keyCode == KEY_NUM0)
            keyMask = 64;
        else
        if(keyCode == KEY_STAR)
            keyMask = 32;
        else
        if(keyCode == KEY_POUND)
            keyMask = 128;
        else
        {
            // Only keys that are not soft keys or digits are looked up as game actions; unknown
            // codes map to 0 and change no state.
            try
            {
                int key;
                if((key = getGameAction(keyCode)) == UP)
                    keyMask = 1;
                else
                if(key == DOWN)
                    keyMask = 2;
                else
                if(key == LEFT)
                    keyMask = 4;
                else
                if(key == RIGHT)
                    keyMask = 8;
                else
                if(key == FIRE)
                    keyMask = 16;
            }
            catch(IllegalArgumentException ex) { }
        }
        if(pressed)
            pressedKeys |= keyMask;
        else
            releasedKeys |= keyMask;
    }

    protected void keyPressed(int keyCode)
    {
        mapKey(keyCode, true);
    }

    protected void keyReleased(int keyCode)
    {
        mapKey(keyCode, false);
    }

    public static void clearPressed()
    {
        pressedKeys = 0;
    }
    
    /**
     * Type 0 sets the text, drawn at the right; type 1 sets the hint, drawn at the left. Any
     * failure while reading leaves the previous text in place.
     */
    public static void setText(int id, int type) {
        try
        {
            if(type == 0)
            {
                textId = id;
                textString = new String(GameResources.readBytes(textId), "ISO8859_1");
            } else
            if(type == 1)
            {
                hintId = id;
                hintString = new String(GameResources.readBytes(hintId), "ISO8859_1");

            }
        }
        catch(Throwable t) { }
    }

    public static void setMenu(int id, int type)
    {
        if(type == 0)
            leftKeyScript = id;
        else
        if(type == 1)
            rightKeyScript = id;

    }

    /**
     * alignRight swaps the two sides. Passing a null Graphics to drawText only measures the width.
     */
    public static void drawSoftKeys(Graphics graphics)
    {
        graphics.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
        int currentX = 0;
        if(textId != -1) {
            int w = GameResources.drawText(null, 0, 0, textString);
            if(alignRight)
                GameResources.drawText(graphics, 2, GameCanvas.screenHeight - GameResources.lineHeight + 1, textString);
            else
                GameResources.drawText(graphics, GameCanvas.screenWidth - w - 2, GameCanvas.screenHeight - GameResources.lineHeight + 1, textString);
        }
        if(hintId != -1) {
            int w = GameResources.drawText(null, 0, 0, hintString);
            if(alignRight)
                GameResources.drawText(graphics, GameCanvas.screenWidth - w - 2, GameCanvas.screenHeight - GameResources.lineHeight + 1, hintString);
            else
                GameResources.drawText(graphics, 2, GameCanvas.screenHeight - GameResources.lineHeight + 1, hintString);
        }
    }

    public static void clearText()
    {
        textId = -1;
        hintId = -1;
        textString = null;
        hintString = null;
    }

    public static void clearMenu()
    {
        leftKeyScript = -1;
        rightKeyScript = -1;
    }

    /**
     * Queues the effect bound to a soft key only when that key was pressed this frame and a
     * binding is set.
     */
    public static void fireSoftKeys()
    {
        if(leftKeyScript != -1)
            if(isPressed(131072) != 0)
                GameResources.addEffect(leftKeyScript);
        if(rightKeyScript != -1)
            if(isPressed(262144) != 0)
                GameResources.addEffect(rightKeyScript);
    }
}
