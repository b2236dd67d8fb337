/*
 * Checks QuizDB's random draw of question ids and its save format. The draw must return distinct
 * ids. It takes unanswered ids first and tops up from answered ones when too few remain. It still
 * returns the requested count when every id is answered. A saved byte array must restore progress
 * and rounds cleared. Each test calls QuizDB.init() before marking questions cleared.
 */
package net.ixtalio.casinoquiz;

import static org.junit.Assert.*;

import org.junit.Test;

public class QuizDBTest {

	/**
	 * Maps drawn ids to one flag per question id and fails as soon as an id repeats, so every
	 * caller also checks distinctness.
	 */
	private static boolean[] drawn(int[] ids) {
		boolean[] drawn = new boolean[QuestionsDB.NUM_QUESTIONS];
		for(int i=0; i < ids.length; i++) {
			assertFalse("ids are distinct", drawn[ids[i]]);
			drawn[ids[i]] = true;
		}
		return drawn;
	}

	@Test
	public void idsAreDistinctAndUnansweredFirstThenToppedUpFromTheAnswered() {
		QuizDB.init();
		// Clearing ids 0 to 849 leaves 850 to 899 as the unanswered set, so a draw of 50 must
		// return exactly those.
		for(int id=0; id < 850; id++) QuizDB.clearQuestion(id);
		boolean[] drawn = drawn(QuizDB.getRandomUnansweredQuestionIds(50));
		for(int id=850; id < 900; id++) assertTrue("all 50 unanswered are drawn", drawn[id]);

		// Leaves only 897, 898 and 899 unanswered, so a draw of 10 must hold those three plus
		// seven answered ids.
		for(int id=850; id < 897; id++) QuizDB.clearQuestion(id);
		int[] ids = QuizDB.getRandomUnansweredQuestionIds(10);
		assertEquals(10, ids.length);
		drawn = drawn(ids);
		assertTrue(drawn[897] && drawn[898] && drawn[899]);

		for(int id=897; id < 900; id++) QuizDB.clearQuestion(id);
		ids = QuizDB.getRandomUnansweredQuestionIds(10);
		assertEquals("all answered: drawn from them all", 10, ids.length);
		drawn(ids);
	}

	@Test
	public void savedStateIsReadBack() {
		QuizDB.init();
		QuizDB.clearQuestion(0);
		QuizDB.clearQuestion(899);
		QuizDB.setMaximumRoundsCleared(3);
		byte[] saved = QuizDB.toByteArray();

		QuizDB.resetProgress();
		assertEquals(0, QuizDB.getProgress());
		assertEquals(0, QuizDB.getMaximumRoundsCleared());
		QuizDB.fromByteArray(saved);
		assertEquals(2, QuizDB.getProgress());
		assertEquals(3, QuizDB.getMaximumRoundsCleared());
		// Asks for exactly as many ids as should still be unanswered, so no top-up is needed and
		// the answered 0 and 899 must be absent.
		boolean[] drawn = drawn(QuizDB.getRandomUnansweredQuestionIds(898));
		assertFalse("0 and 899 stay answered", drawn[0] || drawn[899]);
	}
}
