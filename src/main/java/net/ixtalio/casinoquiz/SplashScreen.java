package net.ixtalio.casinoquiz;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

import net.ixtalio.api.RunnableCanvas;

/**
 * Loading screen shown while the resources are loaded.
 */
public class SplashScreen extends RunnableCanvas
{
	/**
	 * Quiz controller.
	 */
	private Quiz quiz;

	/**
	 * Has the quiz been told the splash is on screen?
	 */
	private boolean cleared = false;

	/**
	 * Creates the loading screen.
	 */
	public SplashScreen(Quiz quiz)
	{
		this.quiz = quiz;
	}

	/**
	 * Once on screen, lets the quiz load the menu behind it.
	 */
	public void startNotify()
	{
		// startNotify can run each time this screen is shown. The flag makes sure the quiz hears
		// of it only once, so the menu is not loaded a second time behind the splash.
		if(!cleared)
		{
			cleared = true;
			quiz.splashScreenCleared();
		}
	}

	/**
	 * Loads all screen resources.
	 */
	public void loadResources(){}

	/**
	 * Purges all screen resources.
	 */
	public void purgeResources(){}

	/**
	 * Processes a frame; nothing to do here.
	 */
	public void processFrame(int frame)
	{
	}

	/**
	 * Renders the loading screen.
	 */
	public void paintCanvas(Graphics g, int width, int height)
	{
		g.setColor(0);
		g.fillRect(0, 0, width, height);
		Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
		g.setFont(font);
		String text = "Loading, please wait ...";
		g.setColor(0xffffff);
		// Halving the spare room centres the text. For example, a 240 px wide screen and 100 px of
		// text put it at x 70.
		g.drawString(text, (width - font.stringWidth(text))>>1,
			(height - font.getHeight()) >> 1, Graphics.TOP|Graphics.LEFT);
	}
}
