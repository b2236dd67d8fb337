package net.ixtalio.casinoquiz;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import net.ixtalio.api.RecordManager;

/**
 * Quiz progress: the questions answered correctly and the highest round cleared
 */
public class QuizDB {

	/**
	 * Indexed by question id, from 0 to NUM_QUESTIONS - 1. It is null until init runs.
	 */
	private static boolean[] answered;
	private static int maximumRoundsCleared = 0;

	/**
	 * Start with no progress
	 */
	public static void init() {
		answered = new boolean[QuestionsDB.NUM_QUESTIONS];
		maximumRoundsCleared = 0;
	}

	/**
	 * Forget all progress
	 */
	public static void resetProgress() {
		init();
	}

	/**
	 * Mark a question as answered correctly
	 * @param id question id
	 */
	public static void clearQuestion(int id) {
		// id must be below NUM_QUESTIONS.
		answered[id] = true;
	}

	/**
	 * @return number of questions answered correctly
	 */
	public static int getProgress() {
		int progress = 0;

		for(int i=0; i < answered.length; i++) {
			if(answered[i]) progress++;
		}

		return progress;
	}

	/**
	 * @return total number of questions
	 */
	public static int getTotalQuestions() {
		return QuestionsDB.getTotalQuestions();
	}

	public static int getMaximumRoundsCleared() {
		return maximumRoundsCleared;
	}

	public static void setMaximumRoundsCleared(int rounds) {
		maximumRoundsCleared = rounds;
	}

	/**
	 * @param n upper bound
	 * @return random number from 0 to n - 1
	 */
	public static int rnd(int n) {
		return GameRes.random(n);
	}

	/**
	 * Pick distinct question ids at random, those not yet answered correctly first
	 * @param n number of ids
	 * @return n distinct ids, topped up from the answered questions when fewer remain
	 */
	public static int[] getRandomUnansweredQuestionIds(int n) {
		int[] pool = new int[answered.length];
		int unanswered = 0;

		/* Unanswered ids first, then the answered ones */
		for(int i=0; i < answered.length; i++) {
			if(!answered[i]) pool[unanswered++] = i;
		}

		int next = unanswered;

		for(int i=0; i < answered.length; i++) {
			if(answered[i]) pool[next++] = i;
		}

		/* Partial shuffle, drawing from the unanswered ids while any remain */
		int[] ids = new int[n];

		for(int i=0; i < n; i++) {
			// Example: with 900 ids, 5 of them unanswered, and n = 10, picks 0 to 4 are the 5
			// unanswered ids in random order and picks 5 to 9 come from the 895 answered ones.
			int end = i < unanswered ? unanswered : pool.length;
			int j = i + rnd(end - i);
			int id = pool[j];
			// Swapping the pick into slot i keeps it out of later draws, so ids never repeat. n
			// must not exceed NUM_QUESTIONS, or the draw runs past pool.
			pool[j] = pool[i];
			pool[i] = id;
			ids[i] = id;
		}

		return ids;
	}

	/**
	 * Save progress
	 */
	public static void saveState() {
		try {
			RecordManager.save(toByteArray(), "quizdb");
		}
		catch(Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Load progress
	 */
	public static void loadState() {
		try {
			if(RecordManager.exists("quizdb")) fromByteArray(RecordManager.load("quizdb"));
		}
		catch(Exception e) { }
	}

	/**
	 * Converts to byte array
	 * @return byte array
	 */
	public static byte[] toByteArray() {
		if(answered == null) return null;

		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		DataOutputStream dos = new DataOutputStream(baos);

		try {
			// Layout is the int, then one boolean per question. fromByteArray reads them in the
			// same order.
			dos.writeInt(maximumRoundsCleared);

			for(int i=0; i < answered.length; i++) {
				dos.writeBoolean(answered[i]);
			}
		}
		catch(Exception e) {
			e.printStackTrace();
		}

		return baos.toByteArray();
	}

	/**
	 * Loads from a byte array
	 * @param b serialized data
	 */
	public static void fromByteArray(byte[] b) {
		if(b == null) return;
		DataInputStream dis = new DataInputStream(new ByteArrayInputStream(b));

		try {
			// This needs init first. Short data ends in a caught exception, which leaves the rest
			// of answered as it was.
			maximumRoundsCleared = dis.readInt();

			for(int i=0; i < answered.length; i++) {
				answered[i] = dis.readBoolean();
			}
		}
		catch(Exception e) {
			e.printStackTrace();
		}
	}
}
