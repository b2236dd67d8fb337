package net.ixtalio.casinoquiz;

import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import net.ixtalio.api.RunnableCanvas;

/**
 * Handles help screen.
 */
public class HelpCanvas extends RunnableCanvas
{
	/**
	 * Quiz controller.
	 */
	private Quiz quiz;

	/**
	 * Help screen title image.
	 */
	private Image titleImage;

	/**
	 * Help message lines.
	 */
	private String[] lines;

	/**
	 * Hold timer.
	 */
	private int pointerHold = 0;

	/**
	 * The scroll offset of the text.
	 */
	private int scrollOffset = 0;

	/**
	 * The speed of scrolling.
	 */
	private int scrollSpeed = 0;

	/**
	 * The direction of scrolling.
	 */
	private int scrollDirection = 0;

	/**
	 * The maximum scroll.
	 */
	private int maxScroll = 0;

	/**
	 * Are my resources loaded?
	 */
	public boolean resourcesLoaded = false;

	/**
	 * Initialises this screen.
	 */
	public HelpCanvas(Quiz quiz)
	{
		this.quiz = quiz;
	}

	/**
	 * Loads all screen resources.
	 */
	public void loadResources()
	{
		// Requires GameRes.whiteFont, so GameRes.loadResources must run first. purgeResources
		// clears this flag.
		if(resourcesLoaded)
			return;

		titleImage = loadImage("/help_title.png");
		// Leaves a 12 pixel margin on each side, matching the x of 12 used when drawing.
		lines = GameRes.whiteFont.wrap(readText("/help/help.txt"), screenWidth-24);
		// Every line counts as one white font line plus 2 pixels, and 120 pixels of the screen are
		// excluded from the visible area. Forty 12 pixel lines on a 320 high screen give 40 * 14 -
		// 200 = 360. The result is negative when the text fits.
		maxScroll = (lines.length * (GameRes.whiteFont.getHeight()+2)) -
					(screenHeight - 120);

		resourcesLoaded = true;
	}

	/**
	 * Purges all screen resources.
	 */
	public void purgeResources()
	{
		resourcesLoaded = false;
		titleImage = null;
		lines = null;
	}

	/**
	 * Resets the scrolling to the top position.
	 */
	public void resetScrolling()
	{
		scrollOffset = 0;
		scrollSpeed = 0;
		scrollDirection = 0;
	}

	/**
	 * Renders the screen.
	 */
	public void paintCanvas(Graphics g, int width, int height)
	{
		g.setColor(MenuCanvas.BACKGROUND_COLOUR);
		g.fillRect(0, 0, width, height);
		if(height < GameRes.bgImage.getHeight())
			g.drawImage(GameRes.bgImage, 0, 0, Graphics.TOP|Graphics.LEFT);
		else
			g.drawImage(GameRes.bgImage, 0, height - GameRes.bgImage.getHeight(), Graphics.TOP|Graphics.LEFT);

		int y = titleImage.getHeight() + 6 - scrollOffset;
		for(int i = 0; i < lines.length; i++)
		{
			// Lines starting with "+" are headings, drawn in the game font without the "+".
			boolean is_title = lines[i].startsWith("+");
			// Only lines whose top lies strictly inside the screen are drawn, but y advances for
			// every line.
			if(y < height && y > 0)
			{
				// Draw titles in the game font.
				if(is_title)
				{
					GameRes.gameFont.drawString(g, lines[i].substring(1), 12, y);
				}
				else
				{
					GameRes.whiteFont.drawString(g, lines[i], 12, y);
				}
			}

			// Add height.
			if(is_title)
				y += GameRes.gameFont.getHeight() + 2;
			else
				y += GameRes.whiteFont.getHeight() + 2;
		}

		// Drawn after the text so that scrolled lines pass under the title.
		g.drawImage(titleImage, 0, 0, Graphics.TOP|Graphics.LEFT);

		if(GameRes.menuBarImage != null)
			g.drawImage(GameRes.menuBarImage, 0, height - GameRes.menuBarImage.getHeight(),
				Graphics.TOP|Graphics.LEFT);
		drawRightCommand(g, Strings.CMD_BACK, GameRes.gameFont);
	}

	/**
	 * Manages the timing.
	 */
	public void processFrame(int frame)
	{
		GameRes.processToasts();

		// Speed grows by 1 per frame toward plus or minus 12 while a key is held. Once released,
		// it falls back by 1 per frame to 0. Holding down for five frames moves the text 1+2+3+4+5
		// = 15 pixels.
		if(scrollDirection > 0 &&
			scrollSpeed < 12)
			scrollSpeed ++;
		else if(scrollDirection < 0 &&
			scrollSpeed > -12)
			scrollSpeed --;
		else if(scrollDirection == 0 &&
			scrollSpeed != 0)
		{
			if(scrollSpeed < 0)
				scrollSpeed ++;
			else
				scrollSpeed --;
		}

		// Scroll the view.
		scrollOffset += scrollSpeed;
		// The upper clamp is applied last, so a negative maxScroll overrides the zero floor.
		if(scrollOffset < 0)
			scrollOffset = 0;
		if(scrollOffset > maxScroll)
			scrollOffset = maxScroll;
	}

	/**
	 * Handles key pressed.
	 */
	public void keyPressedEvent(int key, int ga, int systemKey)
	{
		if(ga == Canvas.UP)
		{
			scrollDirection = -1;
		}
		else if(ga == Canvas.DOWN)
		{
			scrollDirection = 1;
		}
		else if(systemKey == BACK_SK
			|| systemKey == RSK)
		{
			quiz.displayMainMenu();
		}
	}

	/**
	 * Handles key released.
	 */
	public void keyReleasedEvent(int key, int ga, int systemKey)
	{
		// Releasing any key stops the acceleration, not just UP or DOWN.
		scrollDirection = 0;
	}

	/**
	 * Handles pointer pressed.
	 */
	public void pointerPressedEvent(int x, int y)
	{
	}

	/**
	 * Handles pointer released.
	 */
	public void pointerReleasedEvent(int x, int y)
	{
		pointerHold = 0;
		scrollDirection = 0;
	}

	/**
	 * Reads the given resource file as text.
	 */
	private String readText(String filename)
	{
		if(filename == null)
			return "";

		StringBuffer buffer = new StringBuffer();

		try
		{
			InputStream inStream;
			if((inStream = this.getClass().getResourceAsStream(
                    filename)) != null)
			{
				int ch;
				// Each byte becomes one char, so only single-byte encodings come through intact.
				while((ch = inStream.read()) != -1)
					buffer.append((char)ch);
				inStream.close();
			}
		}
		catch(Exception e)
		{
			System.out.println(e.toString());
		}
		return buffer.toString();
	}
}
