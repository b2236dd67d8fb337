/*
 * Plays the quiz through Phone on the emulator, checking rounds, jokers, continuous play,
 * resuming, scrolling and progress by reading private fields of the question, menu and progress
 * screens with Phone.get. Each test starts its own Phone, and the After method quits that MIDlet
 * so that the next test's phone is left alone. Many assertions rest on the question screen's
 * phase: 0 while a question is asked, 1 once it is answered and 2 at a round's end.
 */
package net.ixtalio.casinoquiz;

import static net.ixtalio.casinoquiz.Phone.*;
import static org.junit.Assert.*;

import java.util.Vector;

import org.junit.After;
import org.junit.Test;

import net.ixtalio.api.Toast;

public class GameTest {
	private Phone phone;

	@After
	public void close() {
		if(phone != null) phone.close();
	}

	/**
	 * Joins the wrapped lines with a space after each, so the messages below can be matched across
	 * line breaks.
	 */
	private String roundText() {
		String[] lines = (String[])get(phone.quiz.questionCanvas, "roundLines");
		StringBuffer text = new StringBuffer();
		for(int i=0; i < lines.length; i++) text.append(lines[i]).append(' ');
		return text.toString();
	}

	/* Plays the ten questions of a round, the first `right` of them rightly, by keys and touch in turn */
	private void playRound(int right) {
		// A round is ten questions, so the tenth answer must leave the screen in phase 2.
		for(int i=0; i < 10; i++) {
			assertEquals(0, phone.phase());
			Question question = (Question)get(phone.quiz.questionCanvas, "currentQuestion");
			String[] answers = (String[])get(phone.quiz.questionCanvas, "answerTexts");
			// Whatever order the answers are shown in, the text at correctAnswerIndex must be the
			// question's answer1.
			assertEquals("the file's first answer is the one marked right", question.answer1, answers[phone.number("correctAnswerIndex")]);
			// Even-numbered questions are answered by keys and moved on with LSK, odd ones by
			// touch and the button (touch 3), so every round covers both input paths.
			if(i % 2 == 0) phone.answer(i < right);
			else phone.answerByTouch(i < right);
			assertEquals(1, phone.phase());
			assertEquals(i < right, get(phone.quiz.questionCanvas, "answeredCorrectly"));
			if(i == 0) {
				// Phone.count counts screen pixels in the top-left colour of each image, so these
				// figures hold only for these images on the 240 by 400 screen.
				assertEquals("a tick by the right answer", 400, phone.count("/tick.png"));
				assertEquals("crosses by the others", 800, phone.count("/cross.png"));
			}
			if(i % 2 == 0) phone.press(LSK);
			else phone.touch(3);
		}
		assertEquals(2, phone.phase());
	}

	@Test
	public void roundsGameClearsARoundWithFiveRightAnswers() throws Exception {
		phone = Phone.start();
		QuestionCanvas game = phone.quiz.questionCanvas;
		phone.newGame(0);
		assertEquals("two jokers to start", 2, phone.number("jokersRemaining"));

		playRound(5);
		// Five right out of ten clears the round, and only the first five were answered rightly,
		// so progress is 5.
		assertTrue(roundText(), roundText().startsWith("You have scored 5 out of 10  Well Done!"));
		assertEquals("the round's right answers are cleared", 5, QuizDB.getProgress());
		phone.screenshot();
		phone.press(LSK);
		// waitFor is needed because the next round comes up through the master canvas's
		// transition.
		phone.waitFor(game);
		assertEquals(1, phone.number("roundNumber"));
		assertEquals(0, phone.number("questionNumber"));
		assertEquals(1, QuizDB.getMaximumRoundsCleared());
		assertEquals("one more joker each round", 3, phone.number("jokersRemaining"));

		playRound(4);
		assertTrue(roundText(), roundText().startsWith("You have scored 4 out of 10  Better Luck"));
		phone.press(LSK);
		// With four right, LSK leaves the round's end showing, and those four answers are not
		// added to progress.
		assertEquals("no next round with four right", 2, phone.phase());
		assertEquals(1, phone.number("roundNumber"));
		assertEquals("nor are they cleared", 5, QuizDB.getProgress());
	}

	/**
	 * Throws if no toast has been queued yet.
	 */
	private String lastToast() {
		Vector toasts = GameRes.toastQueue;
		return ((Toast)toasts.lastElement()).getMessage();
	}

	@Test
	public void jokersRemoveTheWrongAnswersOneAtATime() throws Exception {
		phone = Phone.start();
		phone.newGame(0);
		int correct = phone.number("correctAnswerIndex");

		// RSK opens the question's options and FIRE takes its first item, the joker, as the check
		// on popupMenuItems confirms.
		phone.press(RSK, FIRE);
		int removed = phone.number("removedAnswer1");
		assertTrue(removed != correct);
		assertEquals("You have 1 joker remaining.", lastToast());
		phone.press(RSK);
		assertEquals("Use Joker", ((Vector)game("popupMenuItems")).elementAt(0));
		phone.press(FIRE);
		int second = phone.number("removedAnswer2");
		assertTrue(second != correct && second != removed);
		assertEquals("You have 0 jokers remaining.", lastToast());

		// Removed answers are skipped by focus, so three DOWN presses end on the only answer left
		// besides the one focused first.
		phone.press(DOWN, DOWN, DOWN);
		assertEquals("only the right answer is left to move to", correct, phone.number("focusIndex"));
		// FIRE twice answers, LSK moves on; with no jokers left, the options hold a single item.
		phone.press(FIRE, FIRE, LSK);
		phone.press(RSK);
		assertEquals("no jokers left to offer", 1, ((Vector)game("popupMenuItems")).size());
	}

	private Object game(String name) {
		return get(phone.quiz.questionCanvas, name);
	}

	@Test
	public void continuousGameCountsEachRightAnswerAndLoadsTheNextFifty() throws Exception {
		phone = Phone.start();
		phone.newGame(1);
		int[] first = new int[50];
		for(int i=0; i < 50; i++) {
			first[i] = QuestionsDB.getQuestionId(i);
			phone.answer(true);
			// In a continuous game each right answer is counted as soon as it is given, not at a
			// round's end.
			assertEquals("counted at once", i + 1, QuizDB.getProgress());
			phone.press(LSK);
		}
		// After the fiftieth question the next batch is loaded, so the test waits for the question
		// screen to come back.
		phone.waitFor(phone.quiz.questionCanvas);
		assertEquals(0, phone.phase());
		assertEquals(50, phone.number("questionNumber"));
		for(int i=0; i < 50; i++) {
			// Every id of the new batch must differ from all fifty of the first.
			for(int j=0; j < 50; j++) assertTrue("a new set of unanswered questions", QuestionsDB.getQuestionId(i) != first[j]);
		}
	}

	@Test
	public void gameLeftFromItsOptionsResumesAlsoAfterQuitting() throws Exception {
		phone = Phone.start();
		phone.newGame(0);
		phone.answer(true);
		phone.press(LSK);
		int id = phone.number("questionId");

		// From a question, RSK opens the options and the item reached by UP leaves for the main
		// menu; DOWN then lands on Resume, now shown.
		phone.press(RSK, UP, FIRE);
		phone.waitFor(phone.quiz.menuCanvas);
		phone.press(DOWN, FIRE);
		phone.waitFor(phone.quiz.questionCanvas);
		assertEquals(id, phone.number("questionId"));

		phone.press(RSK, UP, FIRE);
		phone.waitFor(phone.quiz.menuCanvas);
		// RSK on the menu quits, and startAgain restarts on the same record stores, so the
		// resumable game must come from what was saved.
		phone.press(RSK);
		phone.startAgain();
		assertTrue(phone.quiz.canResumeGame());
		// New Game with a game to resume asks first (popup 1); after a pause for it to close, it
		// is opened again and its left soft key goes on to popup 2 whichever button RIGHT chose,
		// then RSK backs out so that Resume can be taken.
		phone.press(FIRE);
		assertEquals("New Game asks first", 1, get(phone.quiz.menuCanvas, "popupType"));
		phone.press(RIGHT, FIRE);
		pause(300);
		phone.press(FIRE, RIGHT, LSK);
		assertEquals("its Yes soft key goes on, whichever button is chosen", 2, get(phone.quiz.menuCanvas, "popupType"));
		phone.press(RSK);
		pause(300);
		phone.press(DOWN, FIRE);
		phone.waitFor(phone.quiz.questionCanvas);
		assertEquals(id, phone.number("questionId"));
		// The resumed game is at its second question, with the one right answer kept.
		assertEquals(1, phone.number("questionNumber"));
		assertEquals(1, ((Vector)game("correctQuestionIds")).size());
		phone.press(DOWN, FIRE, FIRE);
		assertEquals(1, phone.phase());
	}

	@Test
	public void scrollingStopsWithTheAutoScrollAndWithTheKey() throws Exception {
		phone = Phone.start();
		// With every other question answered, QuizDB's draw puts question 7 first, as it is the
		// only unanswered one.
		for(int id=0; id < QuestionsDB.NUM_QUESTIONS; id++) if(id != 7) QuizDB.clearQuestion(id);
		phone.newGame(0);
		assertNotNull("question 7, with a picture, is taller than the screen", game("questionImagePath"));
		phone.press(FIRE);
		pause(500);
		// One FIRE press scrolls down on its own; half a second is allowed for it to reach
		// maxScroll and stop.
		assertEquals("scrolled down to the Answer button", phone.number("maxScroll"), phone.number("scrollOffset"));
		assertEquals("and no further", 0, phone.number("scrollDirection"));

		phone.press(FIRE);
		assertEquals(1, phone.phase());
		phone.press(DOWN);
		pause(500);
		// Once answered, a single DOWN press scrolls a step, not all the way down.
		assertTrue("a short press scrolls a little", phone.number("scrollOffset") < phone.number("maxScroll"));
	}

	private String progressText() {
		String[] lines = (String[])get(phone.quiz.progressCanvas, "wrappedLines");
		StringBuffer text = new StringBuffer();
		for(int i=0; i < lines.length; i++) text.append(lines[i]).append(' ');
		return text.toString();
	}

	@Test
	public void progressShowsTheCountAndRoundKeptAcrossARestartUntilReset() throws Exception {
		phone = Phone.start();
		phone.newGame(0);
		// Clearing a round and leaving the game saves both the count and the round, which the
		// restart must keep.
		playRound(5);
		phone.press(LSK);
		phone.waitFor(phone.quiz.questionCanvas);
		phone.press(RSK, UP, FIRE);
		phone.waitFor(phone.quiz.menuCanvas);
		phone.press(RSK);
		phone.startAgain();

		// With a game to resume, two DOWN presses from New Game reach Progress.
		phone.press(DOWN, DOWN, FIRE);
		phone.waitFor(phone.quiz.progressCanvas);
		assertTrue(progressText(), progressText().indexOf("5 out of 900") > 0);
		assertTrue(progressText(), progressText().indexOf("Highest Round Cleared: 1") > 0);
		phone.screenshot();

		// LSK opens the reset question with No chosen, so FIRE keeps the progress.
		phone.press(LSK, FIRE);
		assertEquals("No is chosen first", 5, QuizDB.getProgress());
		pause(300);
		// Moving the choice left and right does not matter: the left soft key means Yes and
		// resets.
		phone.press(LSK, LEFT, RIGHT, LSK);
		assertEquals("the Yes soft key resets, whichever button is chosen", "Quiz progress has been reset", lastToast());
		assertEquals(0, QuizDB.getProgress());
		assertEquals(0, QuizDB.getMaximumRoundsCleared());
		// Resetting also ends the game in progress, and the restart below must not bring it back.
		assertFalse("the game in progress ends", phone.quiz.canResumeGame());
		assertTrue(progressText(), progressText().indexOf("0 out of 900") > 0);

		phone.press(RSK);
		phone.waitFor(phone.quiz.menuCanvas);
		phone.press(RSK);
		phone.startAgain();
		assertFalse("the ended game stays ended", phone.quiz.canResumeGame());
		assertEquals(0, QuizDB.getProgress());
	}
}
