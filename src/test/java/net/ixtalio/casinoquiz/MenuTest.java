/*
 * Checks the main menu on the emulator: starting through the splash, moving by keys and taps,
 * leaving, About, and More Games. Saved data is checked through RecordManager, and the Requests
 * host wrapper lets a test make the browser request fail or ask the game to quit. Each test quits
 * its MIDlet afterwards.
 */
package net.ixtalio.casinoquiz;

import static net.ixtalio.casinoquiz.Phone.*;
import static org.junit.Assert.*;

import java.io.InputStream;

import javax.microedition.io.ConnectionNotFoundException;

import org.junit.After;
import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.MIDletContext;
import org.microemu.MicroEmulator;
import org.microemu.RecordStoreManager;
import org.microemu.app.launcher.Launcher;

import net.ixtalio.api.GMG;
import net.ixtalio.api.RecordManager;

public class MenuTest {
	private Phone phone;

	@After
	public void close() {
		if(phone != null) phone.close();
	}

	@Test
	public void startReachesTheMainMenuThroughTheSplash() throws Exception {
		phone = Phone.start();
		assertNull("the splash is purged once it has cleared to the menu", phone.quiz.splashScreen);
	}

	@Test
	public void menuMovesByKeysAndTouchAndOffersResumeOnlyWithAGame() throws Exception {
		phone = Phone.start();
		MenuCanvas menu = phone.quiz.menuCanvas;

		// From New Game, DOWN skips Resume while there is no game, landing on index 2.
		phone.press(DOWN);
		assertEquals("Resume is skipped without a game", 2, menu.selectedIndex);
		// More Games (5) is skipped too when the JAD gives no link, so three presses go 3, 4, 6.
		phone.press(DOWN, DOWN, DOWN);
		assertEquals("More Games is skipped without its JAD link", 6, menu.selectedIndex);
		// DOWN from Exit wraps to 0 and UP from 0 wraps back to 7.
		phone.press(DOWN, DOWN, UP);
		assertEquals("the list wraps both ways", 7, menu.selectedIndex);

		/* Rows are 26 px below the 60 px title; without Resume the second row is Progress */
		phone.tap(100, 60 + 26 + 10);
		assertEquals(2, menu.selectedIndex);
		// The first tap only selects the row; tapping the selected row opens it.
		phone.tap(100, 60 + 26 + 10);
		phone.waitFor(phone.quiz.progressCanvas);
		phone.press(RSK);

		/* Leave a game: Resume comes back */
		phone.newGame(0);
		phone.press(RSK, UP, FIRE);
		phone.waitFor(menu);
		// Set directly so that DOWN is tested from New Game now that Resume is shown.
		menu.selectedIndex = 0;
		phone.press(DOWN);
		assertEquals(1, menu.selectedIndex);
		// y 122 lies in row (122 - 60) / 26 = 2, which with Resume shown is Progress; the two taps
		// below select and open Resume.
		phone.tap(100, 60 + 2 * 26 + 10);
		assertEquals("the second row is Progress again", 2, menu.selectedIndex);
		phone.tap(100, 60 + 26 + 10);
		phone.tap(100, 60 + 26 + 10);
		phone.waitFor(phone.quiz.questionCanvas);
	}

	@Test
	public void exitByTheItemOrTheRightSoftKeySavesAndQuits() throws Exception {
		phone = Phone.start();
		// The stores start empty, so the settings record is only written on leaving.
		assertFalse(RecordManager.exists("quiz_settings"));
		// UP from New Game wraps to Exit; after quitting, the current MIDlet is no longer this
		// quiz and both records exist.
		phone.press(UP, FIRE);
		assertNotSame(phone.quiz, MIDletBridge.getCurrentMIDlet());
		assertTrue(RecordManager.exists("quiz_settings"));
		assertTrue(RecordManager.exists("quizdb"));

		// Deleted so that the check below shows RSK saving it again.
		RecordManager.delete("quizdb");
		phone.startAgain();
		Quiz first = phone.quiz;
		phone.press(RSK);
		assertNotSame(first, MIDletBridge.getCurrentMIDlet());
		assertTrue(RecordManager.exists("quizdb"));
	}

	@Test
	public void aboutShowsTheVersionFromTheJad() throws Exception {
		phone = Phone.start();
		// Two UP presses reach About, since More Games is hidden without a link.
		phone.press(UP, UP, FIRE);
		// popupType 0 is About and popupState 1 is open; OK moves it to state 2.
		assertEquals("About is open", 0, get(phone.quiz.menuCanvas, "popupType"));
		assertEquals(1, get(phone.quiz.menuCanvas, "popupState"));
		assertTrue(Strings.ABOUT_TEXT, Strings.ABOUT_TEXT.indexOf("Version " + VERSION) >= 0);
		phone.press(RSK);
		assertEquals("OK closes it", 2, get(phone.quiz.menuCanvas, "popupState"));
	}

	@Test
	public void moreGamesFromTheJadRequestsItsUrl() throws Exception {
		String url = "http://127.0.0.1:8080/games";
		// The URL attribute makes More Games appear, and the label attribute becomes its text.
		phone = Phone.start("Sprite-GMG-URL: " + url, "Sprite-GMG-Label: Casino Games");
		MenuCanvas menu = phone.quiz.menuCanvas;
		assertEquals("Casino Games", GMG.GET_MORE_GAMES_LABEL);
		phone.press(UP, UP, UP);
		assertEquals("More Games sits above About", 5, menu.selectedIndex);

		// Wraps the host so that platformRequest is answered here: with fail set it throws, and
		// the menu shows popup 3.
		Requests host = new Requests(MIDletBridge.getMicroEmulator());
		MIDletBridge.setMicroEmulator(host);
		host.fail = true;
		phone.press(FIRE);
		assertEquals(url, host.url);
		assertEquals("the connection problem shows", 3, get(menu, "popupType"));

		phone.press(RSK);
		pause(300);
		host.fail = false;
		// With mustExit set, platformRequest returns true and the game quits for the browser.
		host.mustExit = true;
		phone.press(FIRE);
		assertNotSame("the game quits for the browser", phone.quiz, MIDletBridge.getCurrentMIDlet());
	}

	/**
	 * The host, answering the MIDlet's platform requests as the test says
	 */
	static class Requests implements MicroEmulator {
		/**
		 * host receives every call except platformRequest; url holds the last request; fail and
		 * mustExit choose its outcome.
		 */
		MicroEmulator host;
		String url;
		boolean fail, mustExit;

		Requests(MicroEmulator host) {
			this.host = host;
		}

		public boolean platformRequest(String url) {
			this.url = url;
			// ConnectionNotFoundException is checked and this signature declares none, so sneaky
			// throws it through a generic cast that erasure leaves unchecked, and the
			// RuntimeException type argument lets the call compile.
			if(fail) throw Requests.<RuntimeException>sneaky(new ConnectionNotFoundException(url));
			return mustExit;
		}

		@SuppressWarnings("unchecked")
		static <T extends Throwable> T sneaky(Throwable t) throws T {
			throw (T)t;
		}

		public RecordStoreManager getRecordStoreManager() { return host.getRecordStoreManager(); }
		public Launcher getLauncher() { return host.getLauncher(); }
		public String getAppProperty(String key) { return host.getAppProperty(key); }
		public InputStream getResourceAsStream(String name) { return host.getResourceAsStream(name); }
		public void notifyDestroyed(MIDletContext context) { host.notifyDestroyed(context); }
		public void destroyMIDletContext(MIDletContext context) { host.destroyMIDletContext(context); }
		public int checkPermission(String permission) { return host.checkPermission(permission); }
	}
}
