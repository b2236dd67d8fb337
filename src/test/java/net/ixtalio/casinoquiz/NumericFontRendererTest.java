/*
 * Draws and measures text with NumericFontRenderer and FontRenderer using the test fonts /digits
 * and /spaced, comparing widths and exact pixel colours. Each test starts a Phone first, so the
 * renderers run on the emulator.
 */
package net.ixtalio.casinoquiz;

import static org.junit.Assert.*;

import javax.microedition.lcdui.Image;

import org.junit.After;
import org.junit.Test;

import net.ixtalio.api.FontRenderer;
import net.ixtalio.api.NumericFontRenderer;

public class NumericFontRendererTest {
	private Phone phone;

	@After
	public void close() {
		if(phone != null) phone.close();
	}

	/* Glyph i of the test font is i % 3 + 2 pixels wide, in its own colour */
	private static int colour(int glyph) {
		// Opaque, with red 20 + 10 * glyph and blue 0x40: glyph 1 gives 0xff1e0040.
		return 0xff000000 | (20 + 10 * glyph) << 16 | 0x40;
	}

	@Test
	public void drawsAndMeasuresWithItsOwnFont() throws Exception {
		phone = Phone.start();
		NumericFontRenderer font = new NumericFontRenderer("/digits");
		assertEquals(5, font.getHeight());
		// "1" is 1 % 3 + 2 = 3 wide and "0" is 2 wide, each plus a spacing of 2, giving 9.
		assertEquals("widths plus the .dat's font spacing", (3 + 2) + (2 + 2), font.stringWidth("10"));
		assertEquals("a space is 4 wide", (3 + 2) + 4 + (4 + 2) + (3 + 2), font.stringWidth("1 #\u00a3"));

		Image image = Image.createImage(20, 5);
		font.drawString(image.getGraphics(), "1#:", 0, 0);
		int[] row = new int[20];
		image.getRGB(row, 0, 20, 0, 2, 20, 1);
		// Row 2 of the drawing: "1" fills 3 pixels in colour(1) then 2 of spacing, "#" fills 4 in
		// colour(17) then 2, and ":" fills 3 in colour(10).
		int[] expected = { colour(1), colour(1), colour(1), 0xffffffff, 0xffffffff,
			colour(17), colour(17), colour(17), colour(17), 0xffffffff, 0xffffffff, colour(10), colour(10), colour(10), 0xffffffff };
		for(int x=0; x < expected.length; x++) assertEquals("pixel " + x, Integer.toHexString(expected[x]), Integer.toHexString(row[x]));
	}

	@Test
	public void wrappedTextCountsItsLinesAndFillsOneBoxBehindThem() throws Exception {
		phone = Phone.start();
		NumericFontRenderer font = new NumericFontRenderer("/digits");
		Image image = Image.createImage(20, 10);
		// "11 11" measures 5 + 5 + 4 + 5 + 5 = 24, more than the 20 allowed, so it breaks into two
		// lines.
		assertEquals(2, font.drawString(image.getGraphics(), "11 11", 0, 0, 0x0000ff, 20));
		int[] pixels = new int[20 * 10];
		image.getRGB(pixels, 0, 20, 0, 0, 20, 10);
		assertEquals("behind the second line", "ff0000ff", Integer.toHexString(pixels[5 * 20 + 3]));
		// Pixel 12 of the top row lies past the widest line, "11" at 10 pixels, so the box leaves
		// it white.
		assertEquals("not past the widest line", "ffffffff", Integer.toHexString(pixels[12]));
	}

	/* In /spaced the glyphs lie 2 pixels apart, the first two of each row in colour(0) and colour(1) */
	@Test
	public void bothRenderersCutTheGlyphsWithTheSpacingTheyAreGiven() throws Exception {
		phone = Phone.start();
		Image image = Image.createImage(8, 2);
		// A and B are drawn at x 0 and 0 and 1 at x 4; each glyph must cover 2 pixels in its own
		// colour with no gap, so x / 2 % 2 alternates colour(0) and colour(1) across all eight.
		new FontRenderer("/spaced", 2).drawString(image.getGraphics(), "AB", 0, 0);
		new NumericFontRenderer("/spaced", 2).drawString(image.getGraphics(), "01", 4, 0);
		int[] row = new int[8];
		image.getRGB(row, 0, 8, 0, 0, 8, 1);
		for(int x=0; x < 8; x++) assertEquals("pixel " + x, Integer.toHexString(colour(x / 2 % 2)), Integer.toHexString(row[x]));
	}
}
