/*
 * Static resource and settings hub for the quiz. It loads and purges two groups of assets, each
 * guarded by a flag: fonts, UI images and the sound manager; and the table and card sprite sheets
 * for question images. renderQuestionImage parses a type string such as "hand(AH 2C)" and draws
 * cards, or a table with a chip, by clipping windows onto those sheets. It also keeps a queue of
 * timed Toast messages that are added, expired and drawn in separate steps, and plays queued
 * sounds when enabled. Four settings are saved to and restored from a record in a fixed field
 * order.
 */
package net.ixtalio.casinoquiz;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

import net.ixtalio.api.BasicSoundManager;
import net.ixtalio.api.FontRenderer;
import net.ixtalio.api.RecordManager;
import net.ixtalio.api.RunnableCanvas;
import net.ixtalio.api.Toast;

public class GameRes {
    // Constants
    public static final String RES_FOLDER = "";     // Device specific resource folder
    public static final boolean SOUND_SUPPORTS_VOLUME = false;
    public static final boolean DISABLE_ALPHA_EFFECTS = false;
    public static String VERSION_STRING = "1.0.0";
    public static final boolean DISABLE_ANIMATING_PANELS = false;


    // Variables
    public static boolean debug = true;

    // Settings
    public static boolean setting_sound = true;
    /**
     * Reapplied to the sound manager before each queued sound and persisted by saveSettings.
     */
    public static int setting_sound_volume = 50;
    public static boolean setting_countdown = false;
    public static boolean setting_show_answers = true;

    // game sounds
    public static final String[] soundResources = {
		"applause",
        "incorrect",
        "joker",
		"whistle_end_lose",
        "whistle_end_win",
        "whistle_start"
    };



    // Sound components
    public static boolean soundEnabled = false;
    /**
     * Created once, on the first loadResources; purgeResources leaves it in place, so it survives
     * a purge and reload.
     */
    public static BasicSoundManager soundMan = null;
    public static boolean useVolumeControl = true;
    public static boolean supportsMixing = false; // Tells us if midi sounds can be mixed

    // Main objects
    public static FontRenderer gameFont;
	public static FontRenderer gameBlackFont;
    public static FontRenderer whiteFont;

    // Images
    public static Image bgImage;
    public static Image menuBarImage;

    public static Image scrollBarOnImage;
    public static Image scrollBarOffImage;

    // quiz screen
	public static Image quizTitleImage;
    public static Image meshImage;
    public static Image scrollImage;
    public static Image yesOnImage;
    public static Image yesOffImage;
    public static Image noOnImage;
    public static Image noOffImage;

    /**
     * Set only after the whole try block completes; an image that fails to load becomes null
     * without stopping the rest, because loadImage catches its own errors.
     */
    public static boolean resourcesLoaded = false;

    // game question resources
    public static final int QUESTION_IMAGE_HEIGHT = 75;
    /**
     * Question images are centred in a 225-pixel-wide area whose left edge is (screenWidth - 225)
     * / 2, e.g. 7 on a 240-wide screen.
     */
    public static final int QUESTION_IMAGE_WIDTH = 225;
    /**
     * Guards both loading and purging of the question sprites, and renderQuestionImage draws
     * nothing until it is true.
     */
    private static boolean gameResourcesLoaded = false;

	 //roulette/craps
    public static Image rouletteTableImage;
    public static Image rouletteChip1Image;
    public static Image rouletteChip2Image;
    public static Image crapsTableTopImage;
    public static Image crapsTableBottomImage;

    //bj
    public static Image bjCardBaseImage;
    public static Image bjCardLabelsImage;

    //card
    public static Image cardBaseImage;
    public static Image cardNumbersImage;

    private static Random rng = new Random();
	
	// toast messages
    public static Vector toastQueue = null;



    /**
     * Drops the UI images and fonts; the question sprites and the sound manager are left
     * untouched. System.gc only requests a collection.
     */
    public static void purgeResources() {
        resourcesLoaded = false;

        menuBarImage = null;
        quizTitleImage = null;

        // Images
        bgImage = null;

        // scroll bars
        scrollBarOffImage = null;
        scrollBarOnImage = null;

        // Fonts
        if (gameFont != null) {
            gameFont.purge();
            gameFont = null;
        }

		if (gameBlackFont != null) {
            gameBlackFont.purge();
            gameBlackFont = null;
        }

        if (whiteFont != null) {
            whiteFont.purge();
            whiteFont = null;
        }
        System.gc();
    }

    /**
     * Does nothing once loaded, so repeated calls are cheap. The fonts are created before the try
     * block, so any exception they raise is not swallowed here.
     */
    public static void loadResources() {
        if (resourcesLoaded) {
            return;
        }

        gameFont = new FontRenderer(RES_FOLDER + "/fonts/komik_thin_white_16pt");
		gameBlackFont = new FontRenderer(RES_FOLDER + "/fonts/komik_thin_black_16pt");
        whiteFont = new FontRenderer(RES_FOLDER + "/fonts/komik_thin_white");

        try {

            // Volume control is enabled before the sound list is set and loaded, and start runs
            // last.
            if (soundMan == null) {
                soundMan = new BasicSoundManager();
                if (useVolumeControl) {
                    soundMan.enableVolumeControl();
                }
                soundMan.setSounds(soundResources);
                soundMan.loadSounds();
                soundMan.start();
                // supportsSound always returns true, so sound is enabled whenever this block runs.
                soundEnabled = supportsSound();
            }

            // Images
            bgImage = RunnableCanvas.loadImage(RES_FOLDER + "/bg.png");
            
			// Quiz
			quizTitleImage = RunnableCanvas.loadImage(RES_FOLDER + "/quiz_title.png");
            menuBarImage = RunnableCanvas.loadImage(RES_FOLDER + "/menu_bar.png");

            scrollBarOnImage = RunnableCanvas.loadImage(RES_FOLDER + "/scrollbar_on.png");
            scrollBarOffImage = RunnableCanvas.loadImage(RES_FOLDER + "/scrollbar_off.png");

            resourcesLoaded = true;
        } catch (Exception e) {
            // Fail silently on resources
        }
    }

    /**
     * Loads the sprite sheets used only by renderQuestionImage and drawCard. The flag makes a
     * second call a no-op.
     */
    public static void loadGameResources() {
        if (gameResourcesLoaded) {
            return;
        }

        try {
            rouletteTableImage = RunnableCanvas.loadImage(RES_FOLDER + "/question_images/roulette.png");
            rouletteChip1Image = RunnableCanvas.loadImage(RES_FOLDER + "/question_images/roulette_chip.png");
            rouletteChip2Image = RunnableCanvas.loadImage(RES_FOLDER + "/question_images/roulette_chip2.png");
            crapsTableTopImage = RunnableCanvas.loadImage(RES_FOLDER + "/question_images/craps_top.png");
            crapsTableBottomImage = RunnableCanvas.loadImage(RES_FOLDER + "/question_images/craps_bottom.png");
            bjCardBaseImage = RunnableCanvas.loadImage(RES_FOLDER + "/question_images/bj_card_bases.png");
            bjCardLabelsImage = RunnableCanvas.loadImage(RES_FOLDER + "/question_images/bj_card_labels.png");
            cardBaseImage = RunnableCanvas.loadImage(RES_FOLDER + "/question_images/card_bases.png");
            cardNumbersImage = RunnableCanvas.loadImage(RES_FOLDER + "/question_images/card_nums.png");

            gameResourcesLoaded = true;
        } catch (Exception e) {
            // Fail silently on resources
        }
    }

    /**
     * Does nothing unless the sprites were loaded, then clears the flag so a later
     * loadGameResources reloads them.
     */
    public static void purgeGameResources() {
        if (!gameResourcesLoaded) {
            return;
        }

        rouletteChip2Image = null;
        rouletteChip1Image = null;
        rouletteTableImage = null;
        crapsTableBottomImage = null;
        crapsTableTopImage = null;
        cardNumbersImage = null;
        cardBaseImage = null;
        bjCardLabelsImage = null;
        bjCardBaseImage = null;

        gameResourcesLoaded = false;
        System.gc();
    }

    /*************************** UTILITY FUNCTIONS **************************************/

    public static void renderQuestionImage(Graphics g, String type, int screenWidth, int screenHeight, int y) {
        // The type string is a prefix followed by parameters in parentheses. The parameter text
        // runs from the first '(' up to the next ')'.
        if (!gameResourcesLoaded) {
            return;
        }

        // Draws a blackjack hand: two small cards from x = left + 26, a 14-pixel gap, then a
        // larger third card. On a 240-wide screen left is 7, the small cards start at 33 and 76,
        // and the third at 133.
        if (type.startsWith("bjhand")) {
            String param = type.substring(type.indexOf("(") + 1);
            param = param.substring(0, param.indexOf(")"));
            Vector cards = FontRenderer.splitString(" ", param); // Split into individual cards

            int left = (screenWidth - QUESTION_IMAGE_WIDTH) / 2;
            int x = left + 26;

            x += drawCard(g, (String)cards.elementAt(0), x, y, false);
            x += drawCard(g, (String)cards.elementAt(1), x, y, false);
            x += 14; // skip 14 pixels
            drawCard(g, (String)cards.elementAt(2), x, y, true); // third card is drawn larger

            // Draw labels
            g.setClip(0, 0, screenWidth, screenHeight);
            left = (screenWidth - QUESTION_IMAGE_WIDTH) / 2;
            g.drawImage(bjCardLabelsImage, left + 47, y + 70, Graphics.TOP | Graphics.LEFT);
        } else if (type.startsWith("hand")) {
            String param = type.substring(type.indexOf("(") + 1);
            param = param.substring(0, param.indexOf(")"));
            Vector cards = FontRenderer.splitString(" ", param); // Split into individual cards

            // The row of 43-pixel cards is centred: five cards on a 240-wide screen start at (240
            // - 215) / 2 = 12.
            int x = (screenWidth - cards.size() * 43) / 2;

            for (int n = 0; n < cards.size(); n++) {
                x += drawCard(g, (String)cards.elementAt(n), x, y, false);
            }
        } else if (type.startsWith("roulette") || type.startsWith("craps")) {
            String param = type.substring(type.indexOf("(") + 1);
            param = param.substring(0, param.indexOf(")"));
            Vector coords = FontRenderer.splitString(",", param);
            // Both "x,y" values are halved before use, so "100,40" puts the chip at table left +
            // 50 and y + 20.
            int x = Integer.parseInt(((String)coords.elementAt(0)).trim()) >> 1;
            int xi = x + ((screenWidth - QUESTION_IMAGE_WIDTH) / 2); // start x position for table
            int yi = y + (Integer.parseInt(((String)coords.elementAt(1)).trim()) >> 1);
            // The roulette variants pick the chip image; craps1 and craps2 pick the top or bottom
            // table and both use the first chip.
            if (type.startsWith("roulette1")) {
               g.drawImage(rouletteTableImage, (screenWidth - QUESTION_IMAGE_WIDTH) / 2, y, Graphics.TOP | Graphics.LEFT);
               g.drawImage(rouletteChip1Image, xi, yi, Graphics.TOP | Graphics.LEFT);
            } else if (type.startsWith("roulette2")) {
               g.drawImage(rouletteTableImage, (screenWidth - QUESTION_IMAGE_WIDTH) / 2, y, Graphics.TOP | Graphics.LEFT);
               g.drawImage(rouletteChip2Image, xi, yi, Graphics.TOP | Graphics.LEFT);
            } else if (type.startsWith("craps1")) {
               g.drawImage(crapsTableTopImage, (screenWidth - QUESTION_IMAGE_WIDTH) / 2, y, Graphics.TOP | Graphics.LEFT);
               g.drawImage(rouletteChip1Image, xi, yi, Graphics.TOP | Graphics.LEFT);
            } else if (type.startsWith("craps2")) {
               g.drawImage(crapsTableBottomImage, (screenWidth - QUESTION_IMAGE_WIDTH) / 2, y, Graphics.TOP | Graphics.LEFT);
               g.drawImage(rouletteChip1Image, xi, yi, Graphics.TOP | Graphics.LEFT);
            }
        }
        // Leaves a full-screen clip so later drawing is not cut off by a card's clip.
        g.setClip(0, 0, screenWidth, screenHeight);
    }

    /**
     * The first character of cardPair is the rank and the second is the suit. The sheet is drawn
     * shifted left under a clip so only one frame shows. Small-card frames are 43 wide in the
     * order hearts, clubs, diamonds, spades, then the '?' joker at 172. Large frames are 58 wide,
     * in the order hearts, clubs, diamonds, spades.
     */
    private static int drawCard(Graphics g, String cardPair, int x, int y, boolean splitHand) {
        char number = cardPair.charAt(0);
        char suit = cardPair.charAt(1);
        int width = 43;
        int indentX = 4;
        int indentY = 5;

        if (splitHand) {
            g.setClip(x, y, 58, 69);

            switch (suit) {
                case 'c':
                case 'C':
                    g.drawImage(bjCardBaseImage, x - 58, y, Graphics.TOP | Graphics.LEFT);
                    break;

                case 'd':
                case 'D':
                    g.drawImage(bjCardBaseImage, x - 116, y, Graphics.TOP | Graphics.LEFT);
                    break;

                case 'h':
                case 'H':
                    g.drawImage(bjCardBaseImage, x, y, Graphics.TOP | Graphics.LEFT);
                    break;

                case 's':
                case 'S':
                    g.drawImage(bjCardBaseImage, x - 174, y, Graphics.TOP | Graphics.LEFT);
                    break;
            }

            width = 58;
            indentX = 20;
            indentY = 8;
        } else {
            g.setClip(x, y, 43, 67);

            switch (suit) {
                case '?':
                    // joker
                    g.drawImage(cardBaseImage, x - 172, y, Graphics.TOP | Graphics.LEFT);
                    break;

                case 'c':
                case 'C':
                    g.drawImage(cardBaseImage, x - 43, y, Graphics.TOP | Graphics.LEFT);
                    break;

                case 'd':
                case 'D':
                    g.drawImage(cardBaseImage, x - 86, y, Graphics.TOP | Graphics.LEFT);
                    break;

                case 'h':
                case 'H':
                    g.drawImage(cardBaseImage, x, y, Graphics.TOP | Graphics.LEFT);
                    break;

                case 's':
                case 'S':
                    g.drawImage(cardBaseImage, x - 129, y, Graphics.TOP | Graphics.LEFT);
                    break;
            }
        }

        // The rank glyph is a 14x16 window inside the card at the indent offset.
        g.setClip(x + indentX, y + indentY, 14, 16);

        if ((suit == 'h') || (suit == 'H') || (suit == 'd') || (suit == 'D')) {
            // Hearts and diamonds shift the sheet up 16 pixels so the second row of rank glyphs
            // shows through the clip.
            indentY -= 16;
        }

        // Rank glyphs are 15 pixels apart in the order A, 2–9, T, J, Q, K. Small '3' of hearts
        // draws the sheet at (x+4-30, y+5-16), exposing column 2 of the second row. An unknown
        // rank or suit draws nothing for that part.
        switch (number) {
           case 'a':
           case 'A':
                // ace
                g.drawImage(cardNumbersImage, x + indentX, y + indentY, Graphics.TOP | Graphics.LEFT);
                break;

            case '2':
                g.drawImage(cardNumbersImage, x + indentX - 15, y + indentY, Graphics.TOP | Graphics.LEFT);
                break;

            case '3':
                g.drawImage(cardNumbersImage, x + indentX - 30, y + indentY, Graphics.TOP | Graphics.LEFT);
                break;

            case '4':
                g.drawImage(cardNumbersImage, x + indentX - 45, y + indentY, Graphics.TOP | Graphics.LEFT);
                break;

            case '5':
                g.drawImage(cardNumbersImage, x + indentX - 60, y + indentY, Graphics.TOP | Graphics.LEFT);
                break;

            case '6':
                g.drawImage(cardNumbersImage, x + indentX - 75, y + indentY, Graphics.TOP | Graphics.LEFT);
                break;

            case '7':
                g.drawImage(cardNumbersImage, x + indentX - 90, y + indentY, Graphics.TOP | Graphics.LEFT);
                break;

            case '8':
                g.drawImage(cardNumbersImage, x + indentX - 105, y + indentY, Graphics.TOP | Graphics.LEFT);
                break;

            case '9':
                g.drawImage(cardNumbersImage, x + indentX - 120, y + indentY, Graphics.TOP | Graphics.LEFT);
                break;

            case 't':
            case 'T':
                g.drawImage(cardNumbersImage, x + indentX - 135, y + indentY, Graphics.TOP | Graphics.LEFT);
                break;

            case 'j':
            case 'J':
                g.drawImage(cardNumbersImage, x + indentX - 150, y + indentY, Graphics.TOP | Graphics.LEFT);
                break;

            case 'q':
            case 'Q':
                g.drawImage(cardNumbersImage, x + indentX - 165, y + indentY, Graphics.TOP | Graphics.LEFT);
                break;

            case 'k':
            case 'K':
                g.drawImage(cardNumbersImage, x + indentX - 180, y + indentY, Graphics.TOP | Graphics.LEFT);
                break;
        }

        // Returns the card width so callers can advance x: 43 for a small card and 58 for a large
        // one.
        return width;
    }

    /**
     * Returns 0 to max-1 for a positive max. Math.abs undoes a negative remainder: nextInt -17
     * with max 5 gives -2, then 2. A max of 0 returns 0 instead of dividing by zero.
     */
    public static int random(int max) {
        if (max == 0) {
            return 0;
        }
        return Math.abs(rng.nextInt() % max);
    }

	public static void displayToast(String message) {
        if (toastQueue == null) {
            toastQueue = new Vector();
        }

        // Each toast lasts 3000 ms from the moment it is queued.
        toastQueue.addElement(new Toast(message, 3000));
    }

    public static void processToasts() {
        if (toastQueue != null) { // Do we have any toasts to process?
            for (int i = 0; i < toastQueue.size(); i++) {
                Toast toast = (Toast)toastQueue.elementAt(i);

                if (toast.hasExpired()) {
                    // The index steps back after a removal so the element shifted into slot i is
                    // still checked.
                    toastQueue.removeElementAt(i);
                    i--;
                }
            }
        }
    }

    /**
     * Each toast works out its own position, so several live toasts are drawn at the same
     * bottom-anchored spot, with later ones on top.
     */
    public static void renderToasts(Graphics g) {
        if (toastQueue != null) {
            for (int i = 0; i < toastQueue.size(); i++) {
                Toast toast = (Toast)toastQueue.elementAt(i);
                renderToast(g, toast);
            }
        }
    }

    public static void renderToast(Graphics g, Toast toast) {
        if (gameFont == null) {
            return;
        }

        // The box keeps 25-pixel side margins and wraps text 12 pixels narrower. For a 240-wide
        // screen with a 12-pixel font and two lines: width 190, wrap 178, height 39, and y is
        // screenHeight - 69.
        int width = (RunnableCanvas.screenWidth - 50);
        String[] messages = whiteFont.wrap(toast.getMessage(), width - 12);
        int height = (whiteFont.getHeight() * messages.length) + 15;
        int y = RunnableCanvas.screenHeight - height - 30;

        g.setColor(0);
        g.fillRoundRect(25, y, width, height, 14, 14);


        for (int i = 0; i < messages.length; i++) {
            String message = messages[i];
            // Each line is centred across the screen, below 7 pixels of top padding.
            whiteFont.drawString(g, message, (RunnableCanvas.screenWidth - whiteFont.stringWidth(message)) / 2, y + 7 + (i * whiteFont.getHeight()));
        }
    }


    /**************************** UTILITY FUNCTIONS ***********************************************/


    public static void getVersion(MIDlet midlet) {
        // VERSION_STRING keeps its default when the property is absent or reading it fails.
        try {
            String appProperty = midlet.getAppProperty("MIDlet-Version");
            if (appProperty != null) {
                VERSION_STRING = appProperty.trim();
            }
        } catch (Exception e) {}
    }

    public static String loadText(String resourcePath) {
        if (resourcePath == null) {
            return "";
        }

        StringBuffer buffer = new StringBuffer();

        try {
            // The lookup goes through String's class, so a path without a leading '/' would
            // resolve relative to that class's package.
            InputStream is = resourcePath.getClass().getResourceAsStream(RES_FOLDER + resourcePath);

            if (is != null) {
                int read = -1;

                // Each byte becomes one char, so only single-byte text decodes correctly. A
                // missing resource returns "", and an error returns whatever was read before it.
                while ((read = is.read()) != -1) {
                    buffer.append((char)read);
                }

                is.close();
            }
        } catch (Exception e) {
            log(e.toString());
        }

        return buffer.toString();
    }

    public static void doSound(String resName) {
        // Sounds play only when soundEnabled, the user setting and a sound manager all allow it.
        // The volume is reapplied on each call, so a setting change applies from the next sound.
        if ((soundEnabled) && (setting_sound == true)) {
            if (soundMan != null) {
                soundMan.setVolume(setting_sound_volume);
                soundMan.queueSound(resName);
            }
        }
    }

    public static void stopSounds() {
        if (soundMan != null) {
            soundMan.stopSounds();
        }
    }

    public static boolean supportsSound() {
        // Can always attempt to play audio resources
        return true;
    }

    public static void log(String message) {
        if (debug) {
			System.out.println(message);
        }
    }

    public static void loadSettings() {
        try {
            if (RecordManager.exists("quiz_settings")) {
                byte[] data = RecordManager.load("quiz_settings");
                DataInputStream dIn = new DataInputStream(new ByteArrayInputStream(data));

                // The read order must match saveSettings: countdown, show answers, sound, then
                // volume as an int. A failure partway leaves the earlier fields updated and the
                // rest unchanged.
                setting_countdown = dIn.readBoolean();
                setting_show_answers = dIn.readBoolean();
                setting_sound = dIn.readBoolean();
                setting_sound_volume = dIn.readInt();
            }
        } catch (Exception e) {}
    }

    public static void saveSettings() {
        try {
            ByteArrayOutputStream bOut = new ByteArrayOutputStream();
            DataOutputStream dOut = new DataOutputStream(bOut);

            dOut.writeBoolean(setting_countdown);
            dOut.writeBoolean(setting_show_answers);
            dOut.writeBoolean(setting_sound);
            dOut.writeInt(setting_sound_volume);
            // Everything is written under the same record name that loadSettings reads; any
            // failure is silently ignored.
            RecordManager.save(bOut.toByteArray(), "quiz_settings");
        } catch (Exception e) {}
    }
}
