package net.ixtalio.casinoquiz;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import net.ixtalio.api.FrameRenderer;
import net.ixtalio.api.GMG;
import net.ixtalio.api.RunnableCanvas;

/**
 * Renders the menu.
 */
public class MenuCanvas extends RunnableCanvas
{
    /**
     * The height of each item.
     */
    private int itemHeight = 23;

    /**
     * The x coordinate of the text.
     */
    private int textX = 10;

    /**
     * The background colour.
     */
    public static final int BACKGROUND_COLOUR = 0x8600AD;

    /**
     * The width of the about popup.
     */
    private int aboutWidth = 240;

    /**
     * The height of the about popup.
     */
    private int aboutHeight = 150;

    /**
     * The width of the new game popup.
     */
    private int newGameWidth = 240;

    /**
     * The height of the new game popup.
     */
    private int newGameHeight = 170;

    /**
     * The controller.
     */
    private Quiz quiz;

    /**
     * The menu separator image.
     */
    public static Image menuSeparatorImage;

    /**
     * The menu item selected image.
     */
    public static Image menuSelectedImage;

    /**
     * The yes button.
     */
    public static Image yesImage;

    /**
     * The no button.
     */
    public static Image noImage;

    /**
     * The selected yes or no button background.
     */
    public static Image yesNoSelectedImage;

    /**
     * The round based button.
     */
    public static Image roundImage;

    /**
     * The continuous game button.
     */
    public static Image continuousImage;

    /**
     * The selected game type image.
     */
    public static Image gameTypeSelectedImage;

    /**
     * The selected menu choice.
     */
    public int selectedIndex = 0;

    /**
     * The popup is opening.
     */
    private int stateOpening = 1;

    /**
     * The popup is closing.
     */
    private int stateClosing = 2;

    /**
     * The popup state.
     */
    private int popupState = 0;

    /**
     * The new game popup.
     */
    private int popupNewGame = 1;

    /**
     * The game type popup.
     */
    private int popupGameType = 2;

    /**
     * Unable to connect to GMG.
     */
    private int popupConnection = 3;

    /**
     * The current popup type.
     */
    private int popupType = 0;

    /**
     * The current popup width.
     */
    private int popupWidth = 0;

    /**
     * The current popup height.
     */
    private int popupHeight = 0;

    /**
     * The current animation duration.
     */
    private int animDuration = 0;

    /**
     * The current popup animation frame.
     */
    private int animFrame = 0;

    /**
     * The selected button.
     */
    private int selectedButton = 0;

    /**
     * The button 1 position.
     */
    private int button1X = 0;

    /**
     * The button 1 position.
     */
    private int button1Y = 0;

    /**
     * The button 2 position.
     */
    private int button2X = 0;

    /**
     * The button 2 position.
     */
    private int button2Y = 0;

    /**
     * Creates the renderer.
     */
    public MenuCanvas(Quiz quiz)
    {
        this.quiz = quiz;

        // Without the More Games item, use taller menu items.
        if(!GMG.DISPLAY_GET_MORE_GAMES_LINK)
            itemHeight = 26;
    }

    /**
     * Loads all screen resources.
     */
    public void loadResources()
    {
        // Reloads every image on each call. There is no loaded flag here.
        menuSeparatorImage = loadImage("/menu_separator.png");
        menuSelectedImage = loadImage("/menu_selected.png");
        yesImage = loadImage("/yes_button.png");
        noImage = loadImage("/no_button.png");
        yesNoSelectedImage = loadImage("/yes_no_selected.png");
        gameTypeSelectedImage = loadImage("/game_type_selected.png");
        roundImage = loadImage("/round_button.png");
        continuousImage = loadImage("/continuous_button.png");
    }

    /**
     * Purges all screen resources.
     */
    public void purgeResources()
    {
        menuSelectedImage = null;
        menuSeparatorImage = null;
        noImage = null;
        yesNoSelectedImage = null;
        yesImage = null;
        gameTypeSelectedImage = null;
        continuousImage = null;
        roundImage = null;
        System.gc();
    }

    /**
     * Manages the timing.
     */
    public void processFrame(int frame)
    {
        GameRes.processToasts();

        // Advances the popup animation one frame at a time. When a closing animation ends, the
        // state returns to 0, which brings back the menu commands.
        if(animFrame < animDuration)
        {
            animFrame ++;
            if(animFrame == animDuration &&
                popupState == stateClosing)
                popupState = 0;
        }
    }

    /**
     * Renders the screen.
     */
    public void paintCanvas(Graphics g, int width, int height)
    {
        // Everything below uses GameRes images and fonts, so nothing is drawn until
        // GameRes.loadResources has succeeded.
        if(!GameRes.resourcesLoaded)
            return;

        // Fill the background.
        g.setColor(BACKGROUND_COLOUR);
        g.fillRect(0, 0, width, height);
        if(height < GameRes.bgImage.getHeight())
            g.drawImage(GameRes.bgImage, 0, 0, Graphics.TOP|Graphics.LEFT);
        else
            g.drawImage(GameRes.bgImage, 0, height - GameRes.bgImage.getHeight(), Graphics.TOP|Graphics.LEFT);

        // Draw the title at the top.
        g.drawImage(GameRes.quizTitleImage, 0, 0, Graphics.TOP|Graphics.LEFT);
        int y = GameRes.quizTitleImage.getHeight();
        // The shift binds more loosely than the minus, so this is (itemHeight - fontHeight) / 2. A
        // 23 pixel row with a 16 pixel font gives 3.
        int ty = itemHeight - GameRes.gameFont.getHeight() >> 1;

        // Now draw the menu items.
        for(int i = 0; i < Strings.MENU_ITEMS.length; i++)
        {
            // If the current selection, draw the background highlight.
            if(selectedIndex == i)
            {
                // The highlight is drawn before the hidden-row checks below. Hidden rows do not
                // advance y, so the visible rows pack together. The pointer hit test and the UP
                // and DOWN handling skip the same rows and must stay in step with this loop.
                g.setClip(0, y, width, itemHeight);
                g.drawImage(menuSelectedImage, 0, y, Graphics.TOP|Graphics.LEFT);
                g.setClip(0, 0, width, height);
            }

            // If this is the More Games Item and we do not have it on, do not draw it.
            if(i == 5)
            {
                if(!GMG.DISPLAY_GET_MORE_GAMES_LINK)
                    continue;
                GameRes.gameFont.drawString(g, GMG.GET_MORE_GAMES_LABEL, textX, y + ty);
            }

            // If this is the RESUME option at index 1 and we have no games
            // available for resume, skip it.
            else if(i == 1 && !quiz.canResumeGame())
                continue;

            else
                GameRes.gameFont.drawString(g, Strings.MENU_ITEMS[i], textX, y + ty);

            // Draw the separator.
            if(i > 0 && i < Strings.MENU_ITEMS.length)
                g.drawImage(menuSeparatorImage,
                    width - menuSeparatorImage.getWidth() >> 1, y, Graphics.TOP|Graphics.LEFT);

            // Increment the y position.
            y += itemHeight;
        }

        // Draw the menu bar at the bottom.
        g.drawImage(GameRes.menuBarImage, 0,
            height - GameRes.menuBarImage.getHeight(),
            Graphics.TOP|Graphics.LEFT);
        // While a popup is up, it draws its own commands instead.
        if(popupState == 0)
        {
            drawLeftCommand(g, Strings.CMD_SELECT, GameRes.gameFont);
            drawRightCommand(g, Strings.CMD_EXIT, GameRes.gameFont);
        }

        // Draw the popup, if any.
        renderPopup(g, width, height);

        // Draw any toast.
        GameRes.renderToasts(g);
    }

    /**
     * Renders the current popup.
     */
    public void renderPopup(Graphics g, int width, int height)
    {
        // popupState 1 covers both the opening animation and the fully open popup, and state 2 is
        // the closing animation. popupType 0 is the about box.
        if(popupState > 0)
        {
            if(animFrame < animDuration)
            {
                if(popupState == stateOpening)
                {
                    // The size grows per frame by popupWidth / animDuration, with the division
                    // done first. A 240 by 170 popup over 5 frames grows by 48 and 34, reaching
                    // 192 by 136 on the last animated frame. The full frame appears only once the
                    // animation ends.
                    FrameRenderer.renderFrame(g, width >> 1, height>>1,
                        animFrame * (popupWidth / animDuration),
                        animFrame * (popupHeight / animDuration),
                        Graphics.VCENTER|Graphics.HCENTER,
                        null);
                }
                else if(popupState == stateClosing)
                {
                    // Mirrors the opening, shrinking from the full size.
                    FrameRenderer.renderFrame(g, width >> 1, height>>1,
                        (animDuration - animFrame) * (popupWidth / animDuration),
                        (animDuration - animFrame) * (popupHeight / animDuration),
                        Graphics.VCENTER|Graphics.HCENTER,
                        null);
                }
            }

            else
            {
                // Draw the frame.
                FrameRenderer.renderFrame(g, width-popupWidth>>1, height-popupHeight>>1,
                    popupWidth, popupHeight, Graphics.TOP|Graphics.LEFT, null);

                // Split the text into lines.
                String[] lines = null;

                // The about screen.
                if(popupType == 0)
                {
                    lines = GameRes.whiteFont.wrap(Strings.ABOUT_TEXT, (popupWidth-16));
                    drawRightCommand(g, Strings.CMD_OK, GameRes.gameFont);
                }

                // The unable to connect to GMG message.
                else if(popupType == popupConnection)
                {
                    lines = GameRes.whiteFont.wrap(GMG.GMG_CONNECTION_TEXT, (popupWidth-16));
                    drawRightCommand(g, Strings.CMD_OK, GameRes.gameFont);
                }

                // Overwrite mechanism for the new game popup.
                else if(popupType == popupNewGame)
                {
                    lines = GameRes.whiteFont.wrap("Are you sure you want to start a new game?"
                        + "\n\nYour current game progress will be lost.", (popupWidth-16));
                    // The text block is centred on the screen, then raised 20 pixels to make room
                    // for the buttons placed 20 pixels below it.
                    int ty = height-lines.length * GameRes.whiteFont.getHeight() >> 1;
                    ty -= 20;
                    for(int i = 0; i < lines.length; i++)
                    {
                        // Draw the line at the correct position.
                        int tx = width - GameRes.whiteFont.stringWidth(lines[i]) >> 1;
                        GameRes.whiteFont.drawString(g, lines[i], tx, ty);
                        ty += GameRes.whiteFont.getHeight();
                    }

                    // Draw the yes and no buttons.
                    ty += 20;

                    // Draw the selection.
                    int tx = (screenWidth-(2*yesImage.getWidth())-10)/2;
                    // Button positions are recorded during painting for pointerPressedEvent, so
                    // hit tests use the layout of the last paint. The pair is centred on
                    // screenWidth with a 10 pixel gap.
                    button1X = tx;
                    button1Y = ty;

                    button2X = tx+yesImage.getWidth()+10;
                    button2Y = ty;

                    // The selection background sits 5 pixels up and to the left of the button.
                    if(selectedButton == 0)
                        g.drawImage(yesNoSelectedImage, tx-5, ty-5, Graphics.TOP|Graphics.LEFT);

                    // If on this item, draw the cursor image.
                    g.setClip(tx, ty, yesImage.getWidth(), 30);
                    // Each button image holds two 30 pixel states stacked. The clip shows one
                    // state: the top half when selected, otherwise the lower half by drawing the
                    // image 30 higher.
                    if(selectedButton == 0)
                        g.drawImage(yesImage, tx, ty, Graphics.TOP|Graphics.LEFT);
                    else
                        g.drawImage(yesImage, tx, ty-30, Graphics.TOP|Graphics.LEFT);
                    g.setClip(0, 0, width, height);

                    if(selectedButton == 1)
                        g.drawImage(yesNoSelectedImage, tx+yesImage.getWidth()+10-5, ty-5, Graphics.TOP|Graphics.LEFT);

                    g.setClip(tx+yesImage.getWidth()+10, ty, noImage.getWidth(), 30);
                    if(selectedButton == 1)
                        g.drawImage(noImage, tx+yesImage.getWidth()+10, ty, Graphics.TOP|Graphics.LEFT);
                    else
                        g.drawImage(noImage, tx+yesImage.getWidth()+10, ty-30, Graphics.TOP|Graphics.LEFT);
                    g.setClip(0, 0, width, height);

                    // The left soft key confirms and the right one cancels, matching
                    // keyPressedEvent.
                    drawRightCommand(g, Strings.CMD_NO, GameRes.gameFont);
                    drawLeftCommand(g, Strings.CMD_YES, GameRes.gameFont);
                }
                
                else if(popupType == popupGameType)
                {
                    lines = GameRes.whiteFont.wrap("Please select the type of game you " +
                        "would like to play below:", (popupWidth-16));
                    // ty first sums the title, a 10 pixel gap, the prompt and 20 pixels before the
                    // buttons. That sum plus half a button image height is then centred. A sum of
                    // 80 with a 60 pixel image on a 320 high screen gives (320 - 110) / 2 = 105.
                    int ty = GameRes.gameFont.getHeight();
                    ty += 10;
                    ty += lines.length * GameRes.whiteFont.getHeight();
                    ty += 20;

                    // Vertically align the popup.
                    ty = height-(ty+continuousImage.getHeight()/2) >> 1;

                    // Draw the title label.
                    int tx = width - GameRes.gameFont.stringWidth("Select Game Type") >> 1;
                    GameRes.gameFont.drawString(g, "Select Game Type", tx, ty);

                    // Draw the prompts.
                    ty += GameRes.gameFont.getHeight() + 10;
                    int y2 = ty;
                    for(int i = 0; i < lines.length; i++)
                    {
                        tx = width - GameRes.whiteFont.stringWidth(lines[i]) >> 1;
                        GameRes.whiteFont.drawString(g, lines[i], tx, y2);
                        y2 += GameRes.whiteFont.getHeight();
                    }

                    // Draw the buttons.
                    ty = y2+20;

                    // Draw the selection.
                    tx = (screenWidth-(2*roundImage.getWidth())-10)/2;
                    // The same stored-position scheme as the new game buttons. Button 0 is the
                    // round based game and button 1 the continuous one, and this index goes to
                    // startNewGame.
                    button1X = tx;
                    button1Y = ty;

                    button2X = tx+roundImage.getWidth()+10;
                    button2Y = ty;

                    if(selectedButton == 0)
                        g.drawImage(gameTypeSelectedImage, tx-5, ty-5, Graphics.TOP|Graphics.LEFT);

                    // If on this item, draw the cursor image.
                    g.setClip(tx, ty, roundImage.getWidth(), 30);
                    if(selectedButton == 0)
                        g.drawImage(roundImage, tx, ty, Graphics.TOP|Graphics.LEFT);
                    else
                        g.drawImage(roundImage, tx, ty-30, Graphics.TOP|Graphics.LEFT);
                    g.setClip(0, 0, width, height);

                    if(selectedButton == 1)
                        g.drawImage(gameTypeSelectedImage, tx+continuousImage.getWidth()+10-5, ty-5, Graphics.TOP|Graphics.LEFT);

                    g.setClip(tx+roundImage.getWidth()+10, ty, continuousImage.getWidth(), 30);
                    if(selectedButton == 1)
                        g.drawImage(continuousImage, tx+roundImage.getWidth()+10, ty, Graphics.TOP|Graphics.LEFT);
                    else
                        g.drawImage(continuousImage, tx+roundImage.getWidth()+10, ty-30, Graphics.TOP|Graphics.LEFT);
                    g.setClip(0, 0, width, height);

                    drawLeftCommand(g, Strings.CMD_SELECT, GameRes.gameFont);
                    drawRightCommand(g, Strings.CMD_CANCEL, GameRes.gameFont);
                }

                // Draw the prompt text, for the non overwrite
                // mechanism ones. (New game, and so on)
                if(!(popupType == popupNewGame ||
                    popupType == popupGameType))
                {
                    // Only the about and connection popups reach here. Both have set lines, and
                    // the text is centred vertically on the screen.
                    int ty = height-lines.length * GameRes.whiteFont.getHeight() >> 1;
                    for(int i = 0; i < lines.length; i++)
                    {
                        // Draw the line at the correct position.
                        int tx = width - GameRes.whiteFont.stringWidth(lines[i]) >> 1;
                        GameRes.whiteFont.drawString(g, lines[i], tx, ty);
                        ty += GameRes.whiteFont.getHeight();
                    }
                }
            }
        }
    }

    /**
     * Handles the key pressed.
     */
    public void keyPressedEvent(int key, int ga, int systemKey)
    {
        // Only state 1 takes popup keys. During the closing animation, keys already move the menu
        // list.
        if(popupState == stateOpening)
        {
            // If we have the popup opening.
            if(systemKey == BACK_SK
                || systemKey == RSK)
            {
                // Time to close it.
                popupState = stateClosing;
                // Back or the right soft key is the only way to close the about and connection
                // popups. FIRE does nothing for them.
                animFrame = 0;
                animDuration = 5;
            }

            // The for new game popup choices.
            else if(ga == Canvas.LEFT || ga == Canvas.RIGHT)
            {
                // Move to the other button.
                selectedButton = selectedButton == 0 ? 1 : 0;
            }
            else if(ga == Canvas.FIRE
                || systemKey == LSK)
            {
                // First the new game popup.
                if(popupType == popupNewGame)
                {
                    // If we have to continue.
                    if(selectedButton == 0 || systemKey == LSK)
                    {
                        // Now we need to get which type of game to play.
                        popupType = popupGameType;
                        // Also reached through the left soft key whatever the selection, since
                        // that key is labelled yes. Moves straight on to the game type choice with
                        // the first button selected.
                        selectedButton = 0;
                    }

                    // If we do not continue.
                    else
                    {
                        // Close the popup.
                        popupState = stateClosing;
                        animFrame = 0;
                        animDuration = 5;
                    }
                }

                // For the game type popup.
                else if(popupType == popupGameType)
                {
                    // Close the menu.
                    popupState = 0;

                    // Select the game type.
                    this.quiz.startNewGame(selectedButton);
                }
            }
        }
        else
        {
            // Move down the list.
            if(ga == Canvas.DOWN)
            {
                // If we do not have More Games and this is the index, skip over it.
                if(!GMG.DISPLAY_GET_MORE_GAMES_LINK &&
                    selectedIndex == 4)
                {
                    // Jumps from help (4) over the hidden More Games row (5) to about (6). Each
                    // skip returns, so one press makes one move.
                    selectedIndex += 2;
                    return;
                }

                // If there are no games to resume, move to index 2.
                if(!this.quiz.canResumeGame() &&
                    selectedIndex == 0)
                {
                    // Jumps from play (0) over the hidden resume row (1) to progress (2).
                    selectedIndex += 2;
                    return;
                }

                // If we are at the end.
                if(selectedIndex == (Strings.MENU_ITEMS.length-1))
                    selectedIndex = 0;
                else
                    selectedIndex ++;
            }
            // Move up the list.
            else if(ga == Canvas.UP)
            {
                // If we do not have More Games and this is the index, skip over it.
                if(!GMG.DISPLAY_GET_MORE_GAMES_LINK &&
                    selectedIndex == 6)
                {
                    // Jumps from about (6) back over the hidden More Games row to help (4).
                    selectedIndex -= 2;
                    return;
                }

                // If there are no games to resume, move to index 0.
                if(!this.quiz.canResumeGame() &&
                    selectedIndex == 2)
                {
                    // Jumps from progress (2) back over the hidden resume row to play (0).
                    selectedIndex -= 2;
                    return;
                }

                // If we are at the start.
                if(selectedIndex == 0)
                    selectedIndex = (Strings.MENU_ITEMS.length-1);
                else
                    selectedIndex --;
            }
            // Process the option selected.
            else if(ga == Canvas.FIRE
                || systemKey == LSK)
            {
                performMenuSelect();
            }
            else if(systemKey == RSK)
            {
                // Quit the game.
                this.quiz.exitApplication();
            }
        }
    }

    /**
     * Handles key released.
     */
    public void keyReleasedEvent(int key, int ga, int systemKey)
    {
    }

    /**
     * Handles pointer pressed.
     */
    public void pointerPressedEvent(int x, int y)
    {
        int ty = GameRes.quizTitleImage.getHeight();

        // Check if we are in a popup.
        if(popupState == stateOpening)
        {
            // For the new game popup choices.
            if(popupType == popupNewGame)
            {
                // Check if we are on the first button.
                if(x >= button1X && x <= button1X + yesImage.getWidth()
                    && y >= button1Y && y <= button1Y + yesImage.getHeight()/2)
                {
                    // If this item is already selected, we process it.
                    if(selectedButton == 0)
                    {
                        // Simulate FIRE.
                        keyPressedEvent(0, Canvas.FIRE, 0);
                        // The simulated FIRE passes system key 0, so the selected button alone
                        // decides the action. Hit areas are one 30 pixel state high, half the
                        // image, and include both edges. A first tap selects a button and a second
                        // tap on it activates it.
                        return;
                    }

                    // If not selected, select it.
                    selectedButton = 0;
                }

                // Check if we are on the second button.
                else if(x >= button2X && x <= button2X + noImage.getWidth()
                    && y >= button2Y && y <= button2Y + noImage.getHeight()/2)
                {
                    // If this item is already selected, we process it.
                    if(selectedButton == 1)
                    {
                        // Simulate FIRE.
                        keyPressedEvent(0, Canvas.FIRE, 0);
                        return;
                    }

                    // If not selected, select it.
                    selectedButton = 1;
                }
            }

            // For the game type popup choices.
            else if(popupType == popupGameType)
            {
                // Check if we are on the first button.
                if(x >= button1X && x <= button1X + roundImage.getWidth()
                    && y >= button1Y && y <= button1Y + roundImage.getHeight()/2)
                {
                    // If this item is already selected, we process it.
                    if(selectedButton == 0)
                    {
                        // Simulate FIRE.
                        keyPressedEvent(0, Canvas.FIRE, 0);
                        return;
                    }

                    // If not selected, select it.
                    selectedButton = 0;
                }

                // Check if we are on the second button.
                else if(x >= button2X && x <= button2X + continuousImage.getWidth()
                    && y >= button2Y && y <= button2Y + continuousImage.getHeight()/2)
                {
                    // If this item is already selected, we process it.
                    if(selectedButton == 1)
                    {
                        // Simulate FIRE.
                        keyPressedEvent(0, Canvas.FIRE, 0);
                        return;
                    }

                    // If not selected, select it.
                    selectedButton = 1;
                }
            }
            // While a popup is open, taps anywhere else are ignored, including anywhere on the
            // about box.
            return;
        }
        // Check which item is on.
        for(int i = 0; i < Strings.MENU_ITEMS.length; i++)
        {
            // If we do not have More Games and this is the index, skip it.
            if(!GMG.DISPLAY_GET_MORE_GAMES_LINK &&
                i == 5)
                continue;

            // If we have to use this index for resume, but there is none available, skip it.
            if(i == 1 && !this.quiz.canResumeGame())
                continue;

            // The rows skipped above match those hidden by paintCanvas, so ty follows the drawn
            // layout. Bounds are inclusive, so a y on a row boundary goes to the upper row.
            // Tapping the selected row activates it; tapping any other row only selects it.
            if(y >= ty && y <= ty+itemHeight)
            {
                if(selectedIndex == i)
                {
                    // Perform selection.
                    performMenuSelect();
                }
                else
                    // Change selection.
                    selectedIndex = i;
                return;
            }

            // Increment the y position.
            ty += itemHeight;
        }
    }

    /**
     * Performs the selected menu item action.
     */
    public void performMenuSelect()
    {
        // If play is selected.
        if(selectedIndex == 0)
        {
            // Need to get confirmation for new game only if we have something to resume.
            popupState = stateOpening;
            // Menu indices are 0 play, 1 resume, 2 progress, 3 settings, 4 help, 5 More Games, 6
            // about and 7 exit. The new game size also serves the game type popup that play may
            // lead to.
            animFrame = 0;
            animDuration = 5;
            // Defaults to yes, and to the round based game.
            selectedButton = 0;
            popupWidth = newGameWidth;
            popupHeight = newGameHeight;

            // If we have a game running, confirm overwrite.
            if(this.quiz.questionCanvas.canResume())
                popupType = this.popupNewGame;
            else
                popupType = this.popupGameType;
        }

        // If we have to resume the game.
        else if(selectedIndex == 1)
        {
            quiz.resumeGame();
        }

        // If we have the progress.
        else if(selectedIndex == 2)
        {
            quiz.displayProgress();
        }

        // If we have the help.
        else if(selectedIndex == 4)
        {
            quiz.displayHelp();
        }

        // If we have the settings.
        else if(selectedIndex == 3)
        {
            quiz.displaySettings();
        }

        // If about is selected.
        else if(selectedIndex == 6)
        {
            // Pop up the about dialog.
            popupState = stateOpening;
            popupType = 0;
            animFrame = 0;
            animDuration = 5;
            popupWidth = aboutWidth;
            popupHeight = aboutHeight;
        }

        // Check for More Games.
        else if(selectedIndex == 5)
        {
            // Open the GMG web site.
            try
            {
                // Try the request.
                if(quiz.platformRequest(GMG.GET_MORE_GAMES_URL) &&
                    !GMG.IGNORE_PLATFORM_REQUEST_EXIT)
                    this.quiz.exitApplication();
            }
            catch(Exception e)
            {
                // If the request fails, show the connection message.
                popupState = stateOpening;
                // Reached only when platformRequest throws. When the request returns true the
                // application exits, unless IGNORE_PLATFORM_REQUEST_EXIT is set. When it returns
                // false the menu stays as it is.
                popupType = popupConnection;
                animFrame = 0;
                animDuration = 5;
                // The connection popup uses its own fixed size of 200 by 140.
                popupWidth = 200;
                popupHeight = 140;
            }
        }

        // Quit the game.
        else if(selectedIndex == 7)
        {
            // Quit the game.
            this.quiz.exitApplication();
        }
    }
}
