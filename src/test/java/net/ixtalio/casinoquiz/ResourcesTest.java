/*
 * Starts the game through Phone and checks that fonts, images and help text load with the expected
 * metrics: font heights and widths, image dimensions, and the help canvas's text lines. It moves
 * through the menus with key presses, taking screenshots on the way. The table and card images are
 * checked only after newGame(0) has started a game. It finishes by rendering sample question
 * pictures into an off-screen image, which passes as long as nothing throws.
 */
package net.ixtalio.casinoquiz;

import static net.ixtalio.casinoquiz.Phone.*;
import static org.junit.Assert.*;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.After;
import org.junit.Test;

import net.ixtalio.api.MasterCanvas;

public class ResourcesTest {
	private Phone phone;

	/**
	 * Runs after each test, even one that failed; phone stays null if Phone.start() threw, hence
	 * the check.
	 */
	@After
	public void close() {
		if(phone != null) phone.close();
	}

	private static void size(Image image, int width, int height) {
		assertEquals(width, image.getWidth());
		assertEquals(height, image.getHeight());
	}

	@Test
	public void imagesFontsAndHelpTextLoad() throws Exception {
		phone = Phone.start();
		assertEquals(16, GameRes.gameFont.getHeight());
		assertEquals(16, GameRes.gameBlackFont.getHeight());
		assertEquals(12, GameRes.whiteFont.getHeight());
		// A wider W than i shows the white font is not fixed-width.
		assertTrue("proportional widths", GameRes.whiteFont.stringWidth("W") > GameRes.whiteFont.stringWidth("i"));
		// Both game fonts must measure text alike, so swapping one for the other keeps layouts
		// unchanged.
		assertEquals(GameRes.gameFont.stringWidth("Exit"), GameRes.gameBlackFont.stringWidth("Exit"));

		size(GameRes.bgImage, 240, 400);
		size(GameRes.quizTitleImage, 240, 60);
		size(GameRes.menuBarImage, 240, 25);
		size(GameRes.scrollBarOnImage, 20, 178);
		size(GameRes.scrollBarOffImage, 20, 178);
		size(MasterCanvas.tintImage, 48, 64);
		size(MenuCanvas.menuSelectedImage, 240, 26);
		size(MenuCanvas.menuSeparatorImage, 220, 1);
		size(MenuCanvas.yesImage, 80, 60);
		size(MenuCanvas.noImage, 80, 60);
		size(MenuCanvas.yesNoSelectedImage, 90, 40);
		size(MenuCanvas.roundImage, 100, 60);
		size(MenuCanvas.continuousImage, 100, 60);
		size(MenuCanvas.gameTypeSelectedImage, 110, 40);
		phone.press(FIRE);
		phone.screenshot();
		phone.press(RSK);

		// Three DOWN presses and FIRE are expected to open help. waitFor blocks until that canvas
		// shows before its lines field is read by name through Phone.get.
		phone.press(DOWN, DOWN, DOWN, FIRE);
		phone.waitFor(phone.quiz.helpCanvas);
		String[] lines = (String[])get(phone.quiz.helpCanvas, "lines");
		assertEquals("+Casino Quiz", lines[0]);
		assertTrue(lines.length > 30);
		phone.screenshot();
		phone.press(RSK);

		phone.newGame(0);
		phone.screenshot();
		size(GameRes.rouletteTableImage, 225, 75);
		size(GameRes.crapsTableTopImage, 225, 75);
		size(GameRes.crapsTableBottomImage, 225, 75);
		size(GameRes.rouletteChip1Image, 12, 12);
		size(GameRes.rouletteChip2Image, 12, 12);
		size(GameRes.cardBaseImage, 215, 67);
		size(GameRes.cardNumbersImage, 195, 32);
		size(GameRes.bjCardBaseImage, 232, 69);
		size(GameRes.bjCardLabelsImage, 131, 5);
		// A fresh 240x400 image gives the renderer a target without touching the screen.
		Graphics g = Image.createImage(240, 400).getGraphics();
		String[] pictures = { "hand(As Kd ?? 2c Th)", "bjhand(9h 7c Qs)", "roulette1(60,40)", "roulette2(420,40)", "craps1(200,120)", "craps2(140,70)" };
		for(int i=0; i < pictures.length; i++) GameRes.renderQuestionImage(g, pictures[i], 240, 400, 80);
	}
}
