/*
 * A full-screen canvas base that turns the platform's show/hide, paint, key and pointer callbacks
 * into a smaller set of overridable hooks. paint refreshes the shared static screen size when the
 * canvas grows taller. It can draw through a static off-screen image. While a landscape screen is
 * shown with ALLOW_LANDSCAPE off, it paints a prompt instead and all input is ignored. Key codes
 * become a game action plus a soft-key constant, and taps in the bottom 20 pixels become soft-key
 * events. The static flags are shared by every instance; getJadParameters can set three of them
 * from application properties.
 */
package net.ixtalio.api;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

/**
    <p>The methods to implement in this class are:-</p>
    <pre>
        public void loadResources();
        public void purgeResources();
        public void paintCanvas(Graphics g, int screenWidth, int screenHeight);
        public void startNotify();
        public void stopNotify();
        public void processFrame(int frameDelta);
        public void keyPressedEvent(int keyCode, int gameAction, int softKey);
        public void keyReleasedEvent(int keyCode, int gameAction, int softKey);
        public void pointerPressedEvent(int xPos, int yPos);
        public void pointerReleasedEvent(int xPos, int yPos);
        public void pointerDraggedEvent(int xPos, int yPos, int deltaX, int deltaY);
    </pre>
 */

public abstract class RunnableCanvas extends Canvas {
    /**
     * Soft-key identifiers passed as the softKey argument of the key hooks; 0 means no soft key
     * was recognised.
     */
    public static final int LSK = 1;
    public static final int RSK = 2;
    public static final int BACK_SK = 3;
    public static final int CLEAR_SK = 4;

    /**
     * When true, handleKey reports a left soft key as RSK and a right one as LSK; pointer taps in
     * the bottom strip are not flipped.
     */
    public static boolean FLIP_SOFT_KEYS = false;
    /**
     * When false, handleKey passes softKey 0 to keyReleasedEvent, so only presses report soft
     * keys; pointer releases in the bottom strip still pass LSK or RSK.
     */
    public static boolean SOFTKEYS_GENERATE_KEY_RELEASED = true;
    public static boolean DISABLE_SERVICE_REPAINTS = true;
    public static boolean ALLOW_LANDSCAPE = true;
    public static boolean USE_DOUBLE_BUFFER = false;

    /**
     * This class only sets it true, at the end of each paint call.
     */
    public boolean finishedRepainting = false;
    /**
     * Lets repeated showNotify calls without a hideNotify in between trigger startNotify only
     * once.
     */
    public boolean showNotifyCalled = false;

    /**
     * Updated only inside paint, so input stays blocked or unblocked until the next repaint
     * re-evaluates the orientation.
     */
    private boolean rotationBlocked = false;

    /**
     * Raw key codes that handleKey treats as each soft key; no code appears in more than one
     * table, so at most one table matches.
     */
    public static final int[] LSK_VALUES = {-6, -21, -202, 21};
    public static final int[] RSK_VALUES = {-7, -22, -203, 22};
    public static final int[] BACK_KEY_VALUES = {-11};
    public static final int[] CLEAR_KEY_VALUES = {-8, -204};

    public int pointerStartX;
    public int pointerStartY;

    /**
     * Static so drawing helpers and other classes can read the size without an instance; every
     * canvas shares and overwrites them.
     */
    public static int screenWidth = 0;
    public static int screenHeight = 0;

    /**
     * Shared by all instances and sized to the screen; only allocated while USE_DOUBLE_BUFFER is
     * true.
     */
    private static Image backBuffer = null;
    
    public RunnableCanvas() {
        super();
        setFullScreenMode(true);
        screenWidth = getWidth();
        screenHeight = getHeight();
        if (USE_DOUBLE_BUFFER) {
            // An existing buffer of the right size is reused by a new canvas; any size mismatch
            // allocates a fresh one.
            if ((backBuffer == null) || (backBuffer.getWidth() != screenWidth) || (backBuffer.getHeight() != screenHeight)) {
                backBuffer = Image.createImage(screenWidth, screenHeight);
            }
        }
    }
    
    public final void showNotify() {
        if (!showNotifyCalled) {
            startNotify();
        }
        showNotifyCalled = true;
    }

    /**
     * Clearing the flag first means the next showNotify calls startNotify again; stopNotify runs
     * on every hide.
     */
    public final void hideNotify() {
        showNotifyCalled = false;
        stopNotify();
    }

    public final void paint(Graphics g) {
        // Only growth in height refreshes the cached size, e.g. 320 rising to 340 once full-screen
        // mode applies. A rotation to a shorter landscape height keeps the old portrait values,
        // and those are what paintCanvas receives.
        if (getHeight() > screenHeight) {
            screenWidth = getWidth();
            screenHeight = getHeight();
            if (USE_DOUBLE_BUFFER) {
                backBuffer = Image.createImage(screenWidth, screenHeight);
            }
        }

        // The prompt is centred: x is (width - text width) / 2 and y is (height - font height) /
        // 2.
        if ((ALLOW_LANDSCAPE == false) && (getWidth() > getHeight())) {
            rotationBlocked = true;
            g.setColor(0);
            g.fillRect(0, 0, getWidth(), getHeight());
            g.setColor(0xffffff);
            Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
            g.setFont(font);
            String message = "Return handset to portrait mode to continue.";
            g.drawString(message, (getWidth() - font.stringWidth(message)) / 2, (getHeight() - font.getHeight()) / 2, Graphics.TOP | Graphics.LEFT);
        } else {
            // The null check covers USE_DOUBLE_BUFFER being switched on after construction, before
            // any height growth has allocated a buffer.
            if ((USE_DOUBLE_BUFFER) && (backBuffer != null)) {
                rotationBlocked = false;
                paintCanvas(backBuffer.getGraphics(), screenWidth, screenHeight);
                g.drawImage(backBuffer, 0, 0, Graphics.TOP | Graphics.LEFT);
            } else {
                rotationBlocked = false;
                paintCanvas(g, screenWidth, screenHeight);
            }
        }

        finishedRepainting = true;
    }

    public void startNotify() {}

    public void stopNotify() {}

    /**
     * The only required hook; it receives the cached static size, not the live getWidth/getHeight.
     */
    public abstract void paintCanvas(Graphics g, int screenWidth, int screenHeight);

    public void processFrame(int frameDelta) {}

    public void loadResources() {}

    public void purgeResources() {}

    public void keyPressedEvent(int keyCode, int gameAction, int softKey) {}

    public void keyReleasedEvent(int keyCode, int gameAction, int softKey) {}

    public void pointerPressedEvent(int xPos, int yPos) {}

    public void pointerReleasedEvent(int xPos, int yPos) {}

    public void pointerDraggedEvent(int xPos, int yPos, int deltaX, int deltaY) {}

    /**
     * The press point is stored so that pointerDragged can report deltas relative to it.
     */
    public final void pointerPressed(int xPos, int yPos) {
        if (rotationBlocked) {
            return;
        }

        pointerStartX = xPos;
        pointerStartY = yPos;

        // Taps in the bottom 20 pixels act as soft keys with keyCode and gameAction 0. With width
        // 240, x=100 is below 120 and gives LSK, while x=120, or x=0, gives RSK.
        if (yPos > screenHeight - 20) {
            if ((xPos > 0) && (xPos < screenWidth >> 1))
                keyPressedEvent(0, 0, LSK);
            else
                keyPressedEvent(0, 0, RSK);
        } else {
            pointerPressedEvent(xPos, yPos);
        }
    }

    public final void pointerReleased(int xPos, int yPos) {
        if (rotationBlocked) {
            return;
        }

        // The release is mapped by its own position, so a press in the content area released in
        // the strip fires a soft-key release without a matching press.
        if (yPos > screenHeight - 20) {
            if ((xPos > 0) && (xPos < screenWidth >> 1))
                keyReleasedEvent(0, 0, LSK);
            else
                keyReleasedEvent(0, 0, RSK);
        } else {
            pointerReleasedEvent(xPos, yPos);
        }
    }

    public final void pointerDragged(int xPos, int yPos) {
        if (rotationBlocked) {
            return;
        }
        // Deltas are measured from the press point, not the previous drag event: press at (10,50)
        // then drag to (30,40) gives (20,-10).
        pointerDraggedEvent(xPos, yPos, xPos - pointerStartX, yPos - pointerStartY);
    }

    public final void keyPressed(int keyCode) {
        if (rotationBlocked) {
            return;
        }
        handleKey(keyCode, true);
    }

    public final void keyReleased(int keyCode) {
        if (rotationBlocked) {
            return;
        }
        handleKey(keyCode, false);
    }

    /**
     * Builds the game action and soft-key values for one key event and routes them to the press or
     * release hook.
     */
    private final void handleKey(int keyCode, boolean isPress) {
        int gameAction = 0;
        int softKey = 0;

        // Get game action
        try {
            // getGameAction can throw for codes that are not valid keys; gameAction then stays 0.
            gameAction = getGameAction(keyCode);
        } catch (Exception e) {}

        // Keypad digits override the platform mapping, so '2', '4', '6', '8' and '5' always act as
        // UP, LEFT, RIGHT, DOWN and FIRE.
        switch (keyCode) {
            case '2':
                gameAction = UP;
                break;
            case '4':
                gameAction = LEFT;
                break;
            case '6':
                gameAction = RIGHT;
                break;
            case '8':
                gameAction = DOWN;
                break;
            case '5':
                gameAction = FIRE;
                break;
        }

        // Soft-key lookup is skipped for directional actions, so a code the device maps to a
        // direction arrives with softKey 0; FIRE and other actions are still checked.
        if ((gameAction != UP) && (gameAction != DOWN) && (gameAction != LEFT) && (gameAction != RIGHT)) {
            // Get soft key pressed
            for (int i = 0; i < BACK_KEY_VALUES.length; i++) {
                if (keyCode == BACK_KEY_VALUES[i]) {
                    softKey = BACK_SK;
                }
            }

            for (int i = 0; i < CLEAR_KEY_VALUES.length; i++) {
                if (keyCode == CLEAR_KEY_VALUES[i]) {
                    softKey = CLEAR_SK;
                }
            }

            for (int i = 0; i < LSK_VALUES.length; i++) {
                if (keyCode == LSK_VALUES[i]) {
                    softKey = LSK;

                    if (FLIP_SOFT_KEYS) {
                        softKey = RSK; // Flip if neccessary
                    }
                }
            }

            for (int i = 0; i < RSK_VALUES.length; i++) {
                if (keyCode == RSK_VALUES[i]) {
                    softKey = RSK;

                    if (FLIP_SOFT_KEYS) {
                        softKey = LSK; // Flip if neccessary
                    }
                }
            }
        }

        if (isPress) {
            keyPressedEvent(keyCode, gameAction, softKey);
        } else {
            if (SOFTKEYS_GENERATE_KEY_RELEASED == false) {
                softKey = 0;
            }
            keyReleasedEvent(keyCode, gameAction, softKey);
        }
    }

    /**
     * Any load failure prints a warning and returns null, so callers must handle a null image.
     */
    public static final Image loadImage(String filename) {
        try {
            return Image.createImage(filename);
        } catch (Exception e) {
            System.out.println("WARNING: Unable to load image: "+filename);
            return null;
        }
    }

    /**
     * Anchors the label 5 pixels from the left edge and 3 pixels above the bottom, using the
     * cached static screen size.
     */
    public static final void drawLeftCommand(Graphics g, String text, FontRenderer font) {
        font.drawString(g, text, 5, screenHeight - font.getHeight() - 3);
    }

    public static final void drawRightCommand(Graphics g, String text, FontRenderer font) {
        // Right-aligned: x is screenWidth - 5 - text width, e.g. 240 - 5 - 40 = 195 for a 40-pixel
        // label.
        font.drawString(g, text, screenWidth - 5 - font.stringWidth(text), screenHeight - font.getHeight() - 3);
    }

    /**
     * Values are trimmed and compared case-insensitively. Each flag can only move away from its
     * default: flip to true, landscape to false, double buffer to true. Call it before
     * constructing a canvas so the constructor sees USE_DOUBLE_BUFFER.
     */
    public static void getJadParameters(MIDlet midlet) {
        try {
            String appProperty = midlet.getAppProperty("Sprite-Flip-Softkeys");
            if (appProperty != null) {
                appProperty = appProperty.toLowerCase().trim();
                if (appProperty.equals("true")) {
                    FLIP_SOFT_KEYS = true;
                }
            }

            appProperty = midlet.getAppProperty("Sprite-Allow-Landscape");
            if (appProperty != null) {
                appProperty = appProperty.toLowerCase().trim();
                if (appProperty.equals("false")) {
                    ALLOW_LANDSCAPE = false;
                }
            }

            appProperty = midlet.getAppProperty("Sprite-Use-Double-Buffer");
            if (appProperty != null) {
                appProperty = appProperty.toLowerCase().trim();
                if (appProperty.equals("true")) {
                    USE_DOUBLE_BUFFER = true;
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
