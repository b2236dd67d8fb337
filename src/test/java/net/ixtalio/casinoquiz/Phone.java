package net.ixtalio.casinoquiz;

import static org.junit.Assert.fail;

import java.io.File;
import java.io.FileWriter;
import java.lang.reflect.Field;

import javax.microedition.lcdui.Image;

import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;

import net.ixtalio.api.GMG;
import net.ixtalio.api.MasterCanvas;
import net.ixtalio.api.Rect;
import net.ixtalio.api.RunnableCanvas;

/**
 * The Quiz MIDlet on MicroEmulator's headless host (memory record stores), played as a player
 * plays it: key presses and touches on quiz.masterCanvas.
 */
public class Phone {
	/**
	 * Navigation keys are digit key codes. LSK and RSK are the soft key codes passed to
	 * MasterCanvas.
	 */
	public static final int UP = '2', DOWN = '8', LEFT = '4', RIGHT = '6', FIRE = '5', LSK = -6, RSK = -7;
	public static final String VERSION = "1.2.3";

	public Quiz quiz;

	/**
	 * A phone with empty record stores, starting the game from a JAD with these attributes added
	 */
	public static Phone start(String... attributes) throws Exception {
		File jad = File.createTempFile("casinoquiz", ".jad");
		jad.deleteOnExit();
		FileWriter out = new FileWriter(jad);
		// VERSION goes into MIDlet-Version so the About text can be checked against it.
		out.write("MIDlet-1: Casino Quiz,,net.ixtalio.casinoquiz.Quiz\nMIDlet-Name: Casino Quiz\n"
			+ "MIDlet-Vendor: Ixtalio\nMIDlet-Version: " + VERSION + "\n");
		for(int i=0; i < attributes.length; i++) out.write(attributes[i] + "\n");
		out.close();

		// All tests share one JVM, so statics set by an earlier run (GMG flags from a JAD,
		// settings) are reset first.
		newVm();
		// 240 x 400 matches the screenshot and tap coordinates used throughout.
		Headless.main(new String[] { "--usesystemclassloader", "--resizableDevice", "240", "400",
			"--propertiesjad", jad.getPath(), Quiz.class.getName() });
		Phone phone = new Phone();
		phone.waitForMenu();
		return phone;
	}

	/**
	 * Starts the game again on this phone, with its record stores, as a new VM would
	 */
	public void startAgain() {
		newVm();
		((Common) MIDletBridge.getMicroEmulator()).initMIDlet(true);
		waitForMenu();
	}

	/* Statics a new VM starts with */
	private static void newVm() {
		GameRes.setting_countdown = false;
		GameRes.setting_show_answers = true;
		GameRes.setting_sound = true;
		GMG.DISPLAY_GET_MORE_GAMES_LINK = false;
		GMG.IGNORE_PLATFORM_REQUEST_EXIT = false;
	}

	private void waitForMenu() {
		long end = System.currentTimeMillis() + 20000;
		while(System.currentTimeMillis() < end) {
			Object midlet = MIDletBridge.getCurrentMIDlet();
			// After a restart, picks up the new Quiz instance in place of the old one.
			if(midlet != quiz && midlet instanceof Quiz) quiz = (Quiz)midlet;
			// showing() is null during a transition, a spinner or a queued screen, so this waits
			// for the menu to settle.
			if(quiz != null && quiz.menuCanvas != null && showing() == quiz.menuCanvas) return;
			pause(20);
		}
		fail("the main menu was not reached");
	}

	/**
	 * Quits the game, if still running, so that it leaves the next phone alone
	 */
	public void close() {
		// Exits only if this quiz is still the running MIDlet. A test that already quit it leaves
		// nothing to close.
		if(quiz != null && MIDletBridge.getCurrentMIDlet() == quiz) quiz.exitApplication();
	}

	/**
	 * @return the screen showing once no transition, spinner or queued screen is pending
	 */
	public RunnableCanvas showing() {
		MasterCanvas master = quiz.masterCanvas;
		if(((java.util.Vector)get(master, "canvasQueue")).isEmpty() && ((Integer)get(master, "transitionFrames")).intValue() == 0
			&& !((Boolean)get(master, "spinnerVisible")).booleanValue()) {
			return (RunnableCanvas)get(master, "currentCanvas");
		}
		return null;
	}

	public void waitFor(RunnableCanvas screen) {
		long end = System.currentTimeMillis() + 20000;
		while(showing() != screen) {
			if(System.currentTimeMillis() > end) fail(screen + " was not shown, showing " + get(quiz.masterCanvas, "currentCanvas"));
			pause(20);
		}
	}

	public void press(int... keys) {
		for(int i=0; i < keys.length; i++) {
			quiz.masterCanvas.keyPressed(keys[i]);
			quiz.masterCanvas.keyReleased(keys[i]);
		}
	}

	public void tap(int x, int y) {
		quiz.masterCanvas.pointerPressed(x, y);
		quiz.masterCanvas.pointerReleased(x, y);
	}

	/**
	 * Draws the screen as the host does
	 */
	public Image screenshot() {
		Image image = Image.createImage(240, 400);
		quiz.masterCanvas.paintCanvas(image.getGraphics(), 240, 400);
		return image;
	}

	/**
	 * @return how many pixels of the screen have the colour of the image's top left pixel
	 */
	public int count(String image) {
		int[] pixels = pixels(image);
		int count = 0;
		// Index 0 holds the reference colour, so only the screen pixels from 1 on are counted.
		for(int i=1; i < pixels.length; i++) {
			if(pixels[i] == pixels[0]) count++;
		}
		return count;
	}

	/**
	 * @return the first row of the screen with the colour of the image's top left pixel
	 */
	public int top(String image) {
		int[] pixels = pixels(image);
		// The colour must appear on screen. Index i maps back to a row as (i - 1) / 240; for
		// example, i 481 is row 2.
		int i = 1;
		while(pixels[i] != pixels[0]) i++;
		return (i - 1) / 240;
	}

	/* The image's top left pixel, then the screen's */
	private int[] pixels(String image) {
		// One slot for the image's reference pixel, then the whole 240 x 400 screen.
		int[] pixels = new int[1 + 240 * 400];
		RunnableCanvas.loadImage(image).getRGB(pixels, 0, 1, 0, 0, 1, 1);
		screenshot().getRGB(pixels, 1, 240, 0, 0, 240, 400);
		return pixels;
	}

	/**
	 * New game from the main menu: 0 rounds, 1 continuous
	 */
	public void newGame(int type) {
		waitFor(quiz.menuCanvas);
		quiz.menuCanvas.selectedIndex = 0;
		press(FIRE);
		// With a game to resume, New Game first asks to confirm, and FIRE accepts.
		if(quiz.canResumeGame()) press(FIRE);
		// In the game type popup, FIRE takes rounds, which is focused first. RIGHT then FIRE takes
		// continuous.
		press(type == 0 ? FIRE : RIGHT);
		if(type != 0) press(FIRE);
		waitFor(quiz.questionCanvas);
	}

	/**
	 * Answers a new question by keys, rightly or not
	 */
	public void answer(boolean right) {
		int choice = choice(right);
		for(int i=0; i < choice; i++) press(DOWN);
		// The first FIRE chooses the focused answer, and the second presses the Answer button.
		press(FIRE, FIRE);
	}

	/**
	 * Answers a new question by touch, rightly or not
	 */
	public void answerByTouch(boolean right) {
		int choice = choice(right);
		touch(choice);
		// A first touch may not select the answer, so touch it again if selectedAnswer still
		// differs.
		if(number("selectedAnswer") != choice) touch(choice);
		touch(3);
	}

	private int choice(boolean right) {
		int correct = number("correctAnswerIndex");
		// With three answers, the next index round is always a wrong one. For example, correct 2
		// gives 0.
		return right ? correct : (correct + 1) % 3;
	}

	/**
	 * Touches answer i of the question showing, or its button (3)
	 */
	public void touch(int i) {
		QuestionCanvas game = quiz.questionCanvas;
		// Answer rects are relative to the area below the question. It starts at 66, or at 6 (22
		// when timed) while a picture is shown outside the result phase. Subtract the scroll, and
		// add 4 to land inside the rect.
		int top = 66;
		if(phase() != 2 && get(game, "questionImagePath") != null) top = ((Boolean)get(game, "timed")).booleanValue() ? 22 : 6;
		Rect rect = ((Rect[])get(game, "answerRects"))[i];
		tap(110, rect.top + top - number("scrollOffset") + 4);
	}

	/**
	 * @return a number the question screen keeps
	 */
	public int number(String name) {
		return ((Integer)get(quiz.questionCanvas, name)).intValue();
	}

	public int phase() {
		return number("phase");
	}

	public static Object get(Object object, String name) {
		try {
			// A Class argument reads a static field of that class.
			Class type = object instanceof Class ? (Class)object : object.getClass();
			Field field = null;
			// Walks up the superclasses to reach private fields declared in a parent. The lookup
			// fails once Object has been passed.
			while(field == null) {
				try {
					field = type.getDeclaredField(name);
				}
				catch(NoSuchFieldException e) {
					type = type.getSuperclass();
					if(type == null) throw e;
				}
			}
			field.setAccessible(true);
			return field.get(object instanceof Class ? null : object);
		}
		catch(Exception e) {
			throw new RuntimeException(e);
		}
	}

	public static void pause(long millis) {
		try {
			Thread.sleep(millis);
		}
		catch(InterruptedException e) {
			throw new RuntimeException(e);
		}
	}
}
