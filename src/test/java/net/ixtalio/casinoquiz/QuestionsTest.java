/*
 * Loads every question in reverse id order and checks each one: the id at each position, a
 * question ending in "?", three distinct non-empty answers, and picture names of the known forms.
 * The number of pictures must equal the lines of /qa.txt that start with ":".
 */
package net.ixtalio.casinoquiz;

import static org.junit.Assert.*;

import java.io.BufferedReader;
import java.io.InputStreamReader;

import org.junit.Test;

public class QuestionsTest {

	@Test
	public void all900QuestionsLoadWithThreeAnswersAndTheirPictures() throws Exception {
		int[] ids = new int[QuestionsDB.NUM_QUESTIONS];
		// Position i holds id 899 - i, so the last id is at position 0, which the final check
		// relies on.
		for(int i=0; i < ids.length; i++) ids[i] = ids.length - 1 - i;
		QuestionsDB.setQuestionIds(ids);
		QuestionsDB.cacheQuestions();
		assertEquals(900, QuestionsDB.numQuestionsCached());

		int pictures = 0;
		for(int i=0; i < ids.length; i++) {
			Question question = QuestionsDB.getQuestion(i);
			assertEquals(ids[i], question.id);
			assertTrue(question.toString(), question.question.endsWith("?"));
			assertTrue(question.toString(), question.answer1.length() > 0 && question.answer2.length() > 0 && question.answer3.length() > 0);
			assertFalse(question.toString(), question.answer1.equals(question.answer2) || question.answer1.equals(question.answer3)
				|| question.answer2.equals(question.answer3));
			if(question.image != null) {
				pictures++;
				// A picture is one of the listed names followed by arguments in brackets.
				assertTrue(question.image, question.image.matches("(bjhand|hand|roulette1|roulette2|craps1|craps2)\\(.*\\)"));
			}
		}

		BufferedReader file = new BufferedReader(new InputStreamReader(QuestionsTest.class.getResourceAsStream("/qa.txt")));
		int pictureLines = 0;
		for(String line = file.readLine(); line != null; line = file.readLine()) {
			if(line.startsWith(":")) pictureLines++;
		}
		assertEquals(pictureLines, pictures);
		assertNotNull("the last question keeps its picture", QuestionsDB.getQuestion(0).image);
	}
}
