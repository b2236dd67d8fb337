/*
 * Shows the player's quiz progress over a background image and offers a popup that confirms
 * resetting it. loadResources builds the background and the wrapped summary text once. paintCanvas
 * draws them with the menu bar and soft key labels, then lets renderPopup draw over them. Key and
 * pointer events move the popup between closed (0), stateOpen and stateClosing. processFrame steps
 * the grow or shrink animation and closes the popup when the shrink ends. Confirming a reset calls
 * back into the Quiz and rewrites the summary lines.
 */
package net.ixtalio.casinoquiz;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import net.ixtalio.api.FrameRenderer;
import net.ixtalio.api.RunnableCanvas;

/**
 * Quiz progress screen
 */
public class ProgressCanvas extends RunnableCanvas {

	/**
	 * Owning MIDlet, used to go back to the main menu and to reset progress.
	 */
	private Quiz quiz;

	/* Resources */
	public boolean resourcesLoaded = false;
	/**
	 * Null until loadResources and again after purgeResources; paintCanvas reads its height, so
	 * drawing waits on resourcesLoaded.
	 */
	public Image progressBgImage;

	/* Text */
	private String[] wrappedLines;

	/* Popup */
	private int fullWidth = 260;
	/**
	 * With fullWidth, the size the popup grows to; copied into popupWidth and popupHeight each
	 * time it opens.
	 */
	private int fullHeight = 170;
	/**
	 * Popup state values: 0 is closed, stateOpen covers both the opening animation and the fully
	 * shown popup, and stateClosing covers the shrink.
	 */
	private int stateOpen = 1;
	private int stateClosing = 2;
	private int popupState = 0;
	/**
	 * The only popup type; rendering and input check it before acting.
	 */
	private int typeReset = 1;
	private int popupType = typeReset;
	private int popupWidth = 0;
	private int popupHeight = 0;
	/**
	 * No animation runs while animFrame equals animFrames; opening or closing sets animFrames to 5
	 * and animFrame to 0.
	 */
	private int animFrames = 0;
	private int animFrame = 0;
	/**
	 * 0 selects the Yes button and 1 selects No.
	 */
	private int selectedButton = 0;
	/**
	 * Button positions recorded while the full popup is drawn and read by pointerPressedEvent for
	 * hit testing.
	 */
	private int yesX = 0, yesY = 0;
	private int noX = 0, noY = 0;

	/**
	 * Default constructor
	 */
	public ProgressCanvas(Quiz quiz) {
		this.quiz = quiz;
	}

	/**
	 * Does nothing once loaded, so the progress figures are a snapshot taken at load time; after
	 * purgeResources clears the flag, the next call rebuilds the text.
	 */
	public void loadResources() {
		if(resourcesLoaded) return;
		progressBgImage = loadImage("/progress_bg.jpg");
		
		// For example, progress 12 gives three lines: "You have answered", "12 out of " plus the
		// total, and "questions correctly!".
		String txt = "You have answered\n" + QuizDB.getProgress() + " out of " + QuizDB.getTotalQuestions() + "\nquestions correctly!";
		
		// The round line and the blank line before it are added only when the count is positive.
		if(QuizDB.getMaximumRoundsCleared() > 0) {
			txt+= "\n\nHighest Round Cleared: " + QuizDB.getMaximumRoundsCleared();
		}
		
		// Wrapped to width 140, the same width used when a reset rewrites the text.
		wrappedLines = GameRes.whiteFont.wrap(txt, 140);
		resourcesLoaded = true;
	}
	
	/**
	 * wrappedLines is kept, but loadResources rebuilds it before it is drawn again.
	 */
	public void purgeResources() {
		resourcesLoaded = false;
		progressBgImage = null;
	}

	/**
	 * @see RunnableCanvas#paintCanvas(javax.microedition.lcdui.Graphics, int, int)
	 */
	public void paintCanvas(Graphics g, int w, int h) {
		// Loading runs on a background thread, so frames can arrive before the image exists.
		if(!resourcesLoaded) return;

		/* Background */
		g.setColor(0xFFFFFF);
		g.fillRect(0, 0, w, h);
		// Centres the background in the space above the menu bar, e.g. h=320, bar 40, image 200
		// gives y=(320-40-200)>>1=40.
		int y = (h - GameRes.menuBarImage.getHeight() - progressBgImage.getHeight()) >> 1;
		g.drawImage(progressBgImage, 0, y, Graphics.TOP|Graphics.LEFT);
		
		/* Text */
		int ty = y + 118 - ((wrappedLines.length * GameRes.whiteFont.getHeight()) >> 1);
		// The text block is centred on y+118, e.g. 4 lines of height 15 start at y+118-30=y+88.
		for(int i=0; i < wrappedLines.length; i++) {
			GameRes.whiteFont.drawCenteredString(g, wrappedLines[i], w, ty);
			ty+= GameRes.whiteFont.getHeight();
		}

		/* Menu bar */
		if(GameRes.menuBarImage != null) {
			g.drawImage(GameRes.menuBarImage, 0, h - GameRes.menuBarImage.getHeight(), Graphics.TOP|Graphics.LEFT);
		}
		
		// The main soft keys show only while the popup is fully closed; an open popup draws its
		// own Yes/No labels.
		if(popupState == 0) {
			drawLeftCommand(g, Strings.CMD_RESET, GameRes.gameFont);
			drawRightCommand(g, Strings.CMD_BACK, GameRes.gameFont);
		}

		// The popup is drawn after the screen so it lies on top, and toasts are drawn last.
		renderPopup(g, w, h);
		GameRes.renderToasts(g);
	}

	/**
	 *  Renders the popup
	 */
	public void renderPopup(Graphics g, int w, int h) {
		String[] lines;
		
		if(popupState > 0) {
			// While animating, the frame scales with animFrame, e.g. opening to 260x170 over 5
			// frames, frame 2 is 2*52 by 2*34 = 104x68; closing counts down from full size.
			if(animFrame < animFrames) {
				if(popupState == stateOpen) {
					FrameRenderer.renderFrame(g, w >> 1, h >> 1, animFrame * (popupWidth / animFrames), animFrame * (popupHeight / animFrames), Graphics.VCENTER|Graphics.HCENTER, null);
				}
				else {
					if(popupState == stateClosing) {
						FrameRenderer.renderFrame(g, w >> 1, h >> 1, (animFrames - animFrame) * (popupWidth / animFrames), (animFrames - animFrame) * (popupHeight / animFrames), Graphics.VCENTER|Graphics.HCENTER, null);
					}
				}
			}
			else {
				// Reached only when no animation is running and the popup is open, because a
				// finished closing animation sets popupState to 0 in the same frame.
				FrameRenderer.renderFrame(g, (w - popupWidth) >> 1, (h - popupHeight) >> 1, popupWidth, popupHeight, Graphics.TOP|Graphics.LEFT, null);

				/* Reset popup */
				if(popupType == typeReset) {
					// Wrapped again on every paint, leaving 8 on each side of the popup width.
					lines = GameRes.whiteFont.wrap("Reset Quiz Progress\n\nAre you sure you want to reset your quiz progress?\n\nNote. This will also end your current game.", popupWidth - 16);

					// Centres the text vertically, then lifts it 25 to leave room for the buttons
					// below.
					int y = (h - (lines.length * GameRes.whiteFont.getHeight())) >> 1;
					y-=25;

					for(int i=0; i < lines.length; i++) {
						int x = (w - GameRes.whiteFont.stringWidth(lines[i])) >> 1;
						GameRes.whiteFont.drawString(g, lines[i], x, y);
						y+=GameRes.whiteFont.getHeight();
					}
	
					// Gap of 20 between the text and the buttons.
					y+=20;

					/* Left button */
					int x = (screenWidth - (MenuCanvas.yesImage.getWidth() * 2) - 10) / 2;

					// Stored for pointer hit tests; No sits 10 right of Yes, e.g. screenWidth 240
					// and button width 60 give Yes at 55 and No at 125.
					yesX = x;
					yesY = y;
					noX = x + MenuCanvas.yesImage.getWidth() + 10;
					noY = y;

					// The highlight is drawn 5 up and left of the button, behind it.
					if(selectedButton == 0) {
						g.drawImage(MenuCanvas.yesNoSelectedImage, x-5, y-5, Graphics.TOP|Graphics.LEFT);
					}

					// Each button image holds two 30-high halves. The clip shows one half: the top
					// half when selected, or the bottom half when the image is drawn 30 higher.
					g.setClip(x, y, MenuCanvas.yesImage.getWidth(), 30);

					if(selectedButton == 0) {
						g.drawImage(MenuCanvas.yesImage, x, y, Graphics.TOP|Graphics.LEFT);
					}
					else {
						g.drawImage(MenuCanvas.yesImage, x, y - 30, Graphics.TOP|Graphics.LEFT);
					}

					// Restores the full clip so later drawing is not cut to the button.
					g.setClip(0, 0, w, h);
					
					/* Right button */
					if(selectedButton == 1) {
						g.drawImage(MenuCanvas.yesNoSelectedImage, x + MenuCanvas.yesImage.getWidth() + 10 - 5, y-5, Graphics.TOP|Graphics.LEFT);
					}

					// Same two-half clipping for the No button.
					g.setClip(x + MenuCanvas.yesImage.getWidth() + 10, y, MenuCanvas.noImage.getWidth(), 30);

					if(selectedButton == 1) {
						g.drawImage(MenuCanvas.noImage, x + MenuCanvas.yesImage.getWidth() + 10, y, Graphics.TOP|Graphics.LEFT);
					}
					else {
						g.drawImage(MenuCanvas.noImage, x + MenuCanvas.yesImage.getWidth() + 10, y - 30, Graphics.TOP|Graphics.LEFT);
					}

					g.setClip(0, 0, w, h);
					
					// Relabels the soft keys as Yes/No while the popup is fully shown.
					drawRightCommand(g, Strings.CMD_NO, GameRes.gameFont);
					drawLeftCommand(g, Strings.CMD_YES, GameRes.gameFont);
				}
			}
		}
	}
	
	/**
	 * @see RunnableCanvas#keyPressedEvent(int, int, int)
	 */
	public void keyPressedEvent(int keycode, int action, int softKeyFunction) {

		/* Popup is open */
		if(popupState == stateOpen) {
			// Back or right soft key starts a 5-frame close with no reset; keys reach this branch
			// during the opening animation too.
			if(softKeyFunction == BACK_SK || softKeyFunction == RSK) {
				popupState = stateClosing;
				animFrame = 0;
				animFrames = 5;
			}
			else if(action == Canvas.LEFT || action == Canvas.RIGHT) {
				// Left and right both toggle between the two buttons.
				selectedButton = selectedButton == 0 ? 1 : 0;
			}
			else if(action == Canvas.FIRE || softKeyFunction == LSK) {
				if(popupType == typeReset) {

					// The left soft key always confirms; FIRE confirms only when Yes is selected,
					// and FIRE on No just closes.
					if(selectedButton == 0 || softKeyFunction == LSK) {
						GameRes.displayToast("Quiz progress has been reset");
						quiz.resetProgress();
						// Rebuilt directly with 0 instead of reloading, so the highest-round line
						// is dropped.
						String txt = "You have answered\n0 out of " + QuizDB.getTotalQuestions() + "\nquestions correctly!";
						wrappedLines = GameRes.whiteFont.wrap(txt, 140);
					}
					
					// Both outcomes close the popup.
					popupState = stateClosing;
					animFrame = 0;
					animFrames = 5;
				}
			}
		}

		/* Main screen is showing */
		else {
			// Any state other than open, including the closing animation, is handled as the main
			// screen.
			if(softKeyFunction == BACK_SK || softKeyFunction == RSK) {
				quiz.displayMainMenu();
			}
			else if(softKeyFunction == LSK) {
				// Opens with No preselected, so an immediate FIRE closes without resetting.
				popupState = stateOpen;
				animFrame = 0;
				animFrames = 5;
				selectedButton = 1;
				popupWidth = fullWidth;
				popupHeight = fullHeight;
				popupType = typeReset;
			}
		}

	}

	/**
	 * @see RunnableCanvas#pointerPressedEvent(int, int)
	 */
	public void pointerPressedEvent(int x, int y) {

		/* Popup is open */
		if(popupState == stateOpen) {
			
			/* Reset popup */
			if(popupType == typeReset) {
				// The hit area is the button width by half the image height, the one visible half.
				// A first tap selects the button, and a tap on the already selected button
				// confirms it as FIRE.
				if(x >= yesX && x <= yesX + MenuCanvas.yesImage.getWidth() && y >= yesY && y <= yesY + (MenuCanvas.yesImage.getHeight()/2)) {
					if(selectedButton == 0) {
						keyPressedEvent(0, Canvas.FIRE, 0);						
					}
					else {
						selectedButton = 0;
					}
				}
				else if(x >= noX && x <= noX + MenuCanvas.noImage.getWidth() && y >= noY && y <= noY + (MenuCanvas.noImage.getHeight()/2)) {
					if(selectedButton == 1) {
						// FIRE with No selected closes the popup without resetting.
						keyPressedEvent(0, Canvas.FIRE, 0);						
					}
					else {
						selectedButton = 1;
					}
				}

			}

		}

	}

	/**
	 * @see RunnableCanvas#processFrame(int)
	 */
	public void processFrame(int frame) {
		// Toasts advance on every frame, whatever the popup state.
		GameRes.processToasts();

		/* Animation frame */
		if(animFrame < animFrames) {
			// One step per frame, so a 5-frame animation ends five calls after it starts.
			animFrame++;

			/* Animation finished */
			if(animFrame == animFrames) {
				// Only closing returns to state 0; a finished opening leaves the popup open and
				// fully drawn.
				if(popupState == stateClosing) {
					popupState = 0;
				}
			}
		}
		
	}

}
