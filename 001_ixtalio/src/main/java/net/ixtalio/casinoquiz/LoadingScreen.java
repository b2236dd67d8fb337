package net.ixtalio.casinoquiz;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

import net.ixtalio.api.RunnableCanvas;

/**
 * Loading screen shown while the resources are loaded.
 */
public class LoadingScreen extends RunnableCanvas
{
	/**
	 * Creates the loading screen.
	 */
	public LoadingScreen()
	{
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
		g.drawString(text, (width - font.stringWidth(text))>>1,
			(height - font.getHeight()) >> 1, Graphics.TOP|Graphics.LEFT);
	}
}
