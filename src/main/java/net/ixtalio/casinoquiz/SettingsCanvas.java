/*
 * Draws the three on/off settings, which are held as static flags in GameRes, over the main menu's
 * background, title and row images, and switches them by keys or by touch. isOn and toggle map a
 * row index to one flag (0 countdown, 1 show answers, any other index sound), and the rows are
 * drawn in Strings.SETTINGS_ITEMS order, so the label list and these two methods must change
 * together. Painting does nothing until loadResources has set resourcesLoaded. Loading and saving
 * the flags go through GameRes, and Back returns to the main menu through the Quiz.
 */
package net.ixtalio.casinoquiz;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

import net.ixtalio.api.RunnableCanvas;

/**
 * Settings screen: each setting with On or Off
 */
public class SettingsCanvas extends RunnableCanvas {

	private Quiz quiz;

	/* Resources */
	public boolean resourcesLoaded = false;

	/* Layout, as the main menu */
	private int itemHeight = 26;
	/**
	 * Labels are inset by textX from the left edge and values by the same amount from the right
	 * edge.
	 */
	private int textX = 10;
	/**
	 * Stays within 0 to count - 1, because the key handler wraps it and the pointer handler checks
	 * the range before dividing.
	 */
	public int selectedIndex = 0;

	/**
	 * Default constructor
	 */
	public SettingsCanvas(Quiz quiz) {
		this.quiz = quiz;
	}

	public void loadSettings() {
		GameRes.loadSettings();
	}

	public void saveSettings() {
		GameRes.saveSettings();
	}

	/**
	 * Draws with the images GameRes and MenuCanvas load
	 */
	public void loadResources() {
		resourcesLoaded = true;
	}

	public void purgeResources() {
		resourcesLoaded = false;
	}

	/**
	 * @return true if the setting at index is on
	 */
	private boolean isOn(int index) {
		// Any index other than 0 or 1 reads the sound flag.
		if(index == 0) return GameRes.setting_countdown;
		if(index == 1) return GameRes.setting_show_answers;
		return GameRes.setting_sound;
	}

	/**
	 * Switches the setting at index
	 */
	private void toggle(int index) {
		if(index == 0) GameRes.setting_countdown = !GameRes.setting_countdown;
		else if(index == 1) GameRes.setting_show_answers = !GameRes.setting_show_answers;
		else GameRes.setting_sound = !GameRes.setting_sound;
	}

	/**
	 * @see RunnableCanvas#paintCanvas(javax.microedition.lcdui.Graphics, int, int)
	 */
	public void paintCanvas(Graphics g, int w, int h) {
		if(!resourcesLoaded) return;

		/* Background */
		g.setColor(MenuCanvas.BACKGROUND_COLOUR);
		g.fillRect(0, 0, w, h);
		// On a screen shorter than the image, the image is pinned to the top; otherwise its bottom
		// meets the screen's bottom, so with h 400 and an image 300 tall it is drawn at y 100.
		if(h < GameRes.bgImage.getHeight())
			g.drawImage(GameRes.bgImage, 0, 0, Graphics.TOP|Graphics.LEFT);
		else
			g.drawImage(GameRes.bgImage, 0, h - GameRes.bgImage.getHeight(), Graphics.TOP|Graphics.LEFT);
		g.drawImage(GameRes.quizTitleImage, 0, 0, Graphics.TOP|Graphics.LEFT);

		/* Settings */
		int y = GameRes.quizTitleImage.getHeight();
		// Centres the text in each row: with itemHeight 26 and a font 10 high, (26 - 10) >> 1
		// gives 8.
		int ty = (itemHeight - GameRes.gameFont.getHeight()) >> 1;

		for(int i=0; i < Strings.SETTINGS_ITEMS.length; i++) {
			if(i == selectedIndex) {
				g.drawImage(MenuCanvas.menuSelectedImage, 0, y, Graphics.TOP|Graphics.LEFT);
			}
			// The separator goes at the top of every row but the first, centred across the width.
			if(i > 0) {
				g.drawImage(MenuCanvas.menuSeparatorImage, (w - MenuCanvas.menuSeparatorImage.getWidth()) >> 1, y, Graphics.TOP|Graphics.LEFT);
			}

			String value = isOn(i) ? Strings.SETTING_ON : Strings.SETTING_OFF;
			GameRes.gameFont.drawString(g, Strings.SETTINGS_ITEMS[i], textX, y + ty);
			// Right-aligns the value, so its right edge sits textX from the screen edge: with w
			// 240 and a value 20 wide, it is drawn at x 210.
			GameRes.gameFont.drawString(g, value, w - textX - GameRes.gameFont.stringWidth(value), y + ty);
			y += itemHeight;
		}

		/* Menu bar */
		g.drawImage(GameRes.menuBarImage, 0, h - GameRes.menuBarImage.getHeight(), Graphics.TOP|Graphics.LEFT);
		drawLeftCommand(g, Strings.CMD_SELECT, GameRes.gameFont);
		drawRightCommand(g, Strings.CMD_BACK, GameRes.gameFont);
	}

	/**
	 * @see RunnableCanvas#keyPressedEvent(int, int, int)
	 */
	public void keyPressedEvent(int keycode, int action, int softKeyFunction) {
		int count = Strings.SETTINGS_ITEMS.length;

		if(action == Canvas.UP) {
			// Adding count - 1 instead of subtracting 1 keeps the left operand non-negative, so UP
			// from row 0 of 3 gives (0 + 2) % 3 = 2, the last row.
			selectedIndex = (selectedIndex + count - 1) % count;
		}
		else if(action == Canvas.DOWN) {
			selectedIndex = (selectedIndex + 1) % count;
		}
		else if(action == Canvas.FIRE || softKeyFunction == LSK) {
			// The change stays in GameRes; nothing is saved here.
			toggle(selectedIndex);
		}
		else if(softKeyFunction == RSK || softKeyFunction == BACK_SK) {
			quiz.displayMainMenu();
		}
	}

	/**
	 * @see RunnableCanvas#pointerPressedEvent(int, int)
	 */
	public void pointerPressedEvent(int x, int y) {
		int top = GameRes.quizTitleImage.getHeight();

		// Only y is checked, against the rows under the title: with a title 60 tall, y 100 selects
		// (100 - 60) / 26 = 1, the second row, and toggles it at once.
		if(y >= top && y < top + Strings.SETTINGS_ITEMS.length * itemHeight) {
			selectedIndex = (y - top) / itemHeight;
			toggle(selectedIndex);
		}
	}
}
