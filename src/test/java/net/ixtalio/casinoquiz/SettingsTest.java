/*
 * Drives the game through Phone to check that settings change behaviour. Changed settings must
 * survive a restart. The countdown must pause while the options menu is open or the host hides the
 * game, and the answer is submitted when the bar fills. With show-all-answers off, only the chosen
 * answer is marked. Sounds are queued only while sound is on. openSettings is shared by the tests
 * and assumes the main menu rests on its first item. Sounds replaces GameRes.soundMan to record
 * the names queued.
 */
package net.ixtalio.casinoquiz;

import static net.ixtalio.casinoquiz.Phone.*;
import static org.junit.Assert.*;

import java.util.Vector;

import org.junit.After;
import org.junit.Test;

import net.ixtalio.api.BasicSoundManager;

public class SettingsTest {
	private Phone phone;

	@After
	public void close() {
		if(phone != null) phone.close();
	}

	/* From the main menu's first item to the settings screen */
	private void openSettings() {
		phone.press(DOWN, DOWN);
		// A resumable game adds a menu item on the way to settings, so one more DOWN is needed.
		if(phone.quiz.canResumeGame()) phone.press(DOWN);
		phone.press(FIRE);
		phone.waitFor(phone.quiz.settingsCanvas);
	}

	@Test
	public void eachSettingChangesOnTheScreenAndIsKeptAcrossARestart() throws Exception {
		phone = Phone.start();
		openSettings();
		phone.press(FIRE);
		phone.press(DOWN, LSK);
		// Rows are taken as 26 pixels tall from y 60, so y 60 + 2*26 + 10 = 122 lands 10 pixels
		// inside the third row, index 2.
		phone.tap(100, 60 + 2 * 26 + 10);
		assertEquals(2, phone.quiz.settingsCanvas.selectedIndex);
		phone.screenshot();
		assertTrue(GameRes.setting_countdown);
		assertFalse(GameRes.setting_show_answers);
		assertFalse(GameRes.setting_sound);

		phone.press(RSK);
		phone.waitFor(phone.quiz.menuCanvas);
		phone.press(RSK);
		// The restart must read the settings back, so the same three values are asserted again.
		phone.startAgain();
		assertTrue(GameRes.setting_countdown);
		assertFalse(GameRes.setting_show_answers);
		assertFalse(GameRes.setting_sound);
	}

	@Test
	public void timedQuestionPausesWithTheOptionsMenuAndTheHostAndSubmitsWhenFull() throws Exception {
		phone = Phone.start();
		openSettings();
		phone.press(FIRE, RSK);
		phone.newGame(0);
		pause(500);
		assertTrue("the bar shows", phone.count("/progress_bar.png") > 0);

		phone.press(RSK);
		// The short pause lets the options menu open before the first sample, so any later change
		// would mean the countdown kept running.
		pause(100);
		int percent = phone.number("countdownPercent");
		pause(1000);
		assertEquals("paused while the options menu is open", percent, phone.number("countdownPercent"));
		phone.press(RSK);
		pause(500);
		assertTrue(phone.number("countdownPercent") > percent);

		// Calls the canvas's hide and show notifications directly, as the host would when it
		// covers and uncovers the game.
		phone.quiz.masterCanvas.hideNotify();
		pause(300);
		percent = phone.number("countdownPercent");
		pause(1000);
		assertEquals("paused while the host hides the game", percent, phone.number("countdownPercent"));
		phone.quiz.masterCanvas.showNotify();

		// Waits at most 12 seconds for the phase to leave 0, so a countdown that never fills fails
		// the assertion instead of hanging.
		long end = System.currentTimeMillis() + 12000;
		while(phone.phase() == 0 && System.currentTimeMillis() < end) pause(100);
		assertEquals("submitted when full", 1, phone.phase());
		assertEquals(100, phone.number("countdownPercent"));
	}

	@Test
	public void withShowAllAnswersOffTheResultShowsOnlyTheChosenAnswer() throws Exception {
		phone = Phone.start();
		openSettings();
		// DOWN then FIRE changes the second setting, which the test expects to turn
		// show-all-answers off.
		phone.press(DOWN, FIRE, RSK);
		phone.newGame(0);
		phone.answerByTouch(false);
		assertEquals(1, phone.phase());
		assertEquals(0, phone.count("/tick.png"));
		assertEquals(400, phone.count("/cross.png"));
		// Taps 10 pixels below the top where the Next button was drawn, so a touch area that
		// drifts from the drawing fails here.
		phone.tap(110, phone.top("/nextquestion_button.png") + 10);
		assertEquals("Next is touched where it is drawn", 0, phone.phase());
	}

	/* Records the sounds the game queues */
	static class Sounds extends BasicSoundManager {
		/**
		 * Names in the order they were queued, recorded before the base class handles each one.
		 */
		Vector queued = new Vector();

		public void queueSound(String name) {
			queued.addElement(name);
			super.queueSound(name);
		}
	}

	@Test
	public void soundsAreQueuedOnlyWhileTheSoundSettingIsOn() throws Exception {
		phone = Phone.start();
		Sounds sounds = new Sounds();
		// Started before it replaces GameRes.soundMan, so the game never holds a manager that is
		// not running.
		sounds.start();
		GameRes.soundMan = sounds;
		phone.newGame(0);
		phone.answer(true);
		assertEquals("whistle_start", sounds.queued.elementAt(0));
		assertEquals("applause", sounds.queued.elementAt(1));

		phone.press(RSK, UP, FIRE);
		phone.waitFor(phone.quiz.menuCanvas);
		openSettings();
		// These presses are expected to turn sound off. The count of 2 below proves that nothing
		// else is queued after that.
		phone.press(UP, FIRE, RSK);
		phone.newGame(0);
		phone.answer(false);
		assertEquals("nothing more with the sound off", 2, sounds.queued.size());
	}
}
