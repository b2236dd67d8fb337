package net.ixtalio.casinoquiz;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.util.Hashtable;

import net.ixtalio.api.RecordManager;

/**
 * Question manager
 */
public class QuestionsDB {

	/* Config */
	public static final int NUM_QUESTIONS = 900;
	
	/* Questions */
	private static Hashtable questionsById;
	private static int[] questionIds;
	/**
	 * Round order of ids; getQuestion and getQuestionId index into it by position.
	 */
	private static int[] sortedIds;
	/**
	 * Holds the same ids in ascending order, so cacheQuestions can pick them all up in one pass
	 * over the file.
	 */
	private static boolean cached = false;
	
	/**
	 * Set round question ids and mark the cache as stale
	 * @param ids question ids
	 */
	public static void setQuestionIds(int[] ids) {		
		// The ids are copied, so later changes to the caller's array leave the round unchanged.
		questionIds = new int[ids.length];
		String dbg = "Unsorted: ";
		
		sortedIds = new int[questionIds.length];
		
		for(int i=0; i < sortedIds.length; i++) {
			questionIds[i] = ids[i];
			sortedIds[i] = ids[i];
			dbg+= sortedIds[i] + "  ";
		}

		System.out.println(dbg);
		// Sort bounds are inclusive. An empty array gives (0, -1), which returns at once.
		quick_srt(sortedIds, 0, sortedIds.length - 1);

		dbg = "Sorted: ";
		
		for(int i=0; i < sortedIds.length; i++) {
			dbg+= sortedIds[i] + "  ";
		}
		
		System.out.println(dbg);
		// questionsById still holds the previous set until cacheQuestions runs.
		cached = false;
	}
	
	/**
	 * Pull next set of questions
	 */
	public static void cacheQuestions() {

		/* Clear hashtable */
		if(questionsById == null) {
			questionsById = new Hashtable();
		}
		else {
			questionsById.clear();
		}

		// Any exception, including one from an empty id array, ends the scan. cached is still set
		// below.
		try {
 
			// Holds one line of the file, so a line must fit in 1024 chars.
			char[] tmp = new char[1024];
			int index = 0, sortIndex = 0, step = 0, questionCounter = 0, smallestId;
			int ch;
			boolean eof = false;
			Question question;

			/* Set next questions */
			smallestId = sortedIds[0];
			question = new Question();

			/* Get input stream */
			InputStream is = question.getClass().getResourceAsStream("/qa.txt");

			if(is != null) {

				// Questions are numbered from 0 in file order. Each one is a question line, three
				// answer lines and an optional image line starting ':'. Blank lines and lines
				// starting '*' or '#' are skipped, so a \r\n pair ends only one line.
				while(!eof) {

					/* Get next char */
					if(((ch = is.read()) == -1) || eof){
						eof = true;
					}

					if(eof || ch == '\r' || ch == '\n') {

						/* Line read and not ignored */
						if(index != 0 && tmp[0] != '*' && tmp[0] != '#') {

							String txt = new String(tmp, 0, index).trim();
							// ch now holds the line's first char, which the image check below
							// reads.
							ch = tmp[0];

							if(step == 0) {
								question.question = txt;
								step++;
							}
							else if(step == 1) {
								question.answer1 = txt;
								step++;
							}
							else if(step == 2) {
								question.answer2 = txt;
								step++;
							}
							else if(step == 3) {
								question.answer3 = txt;
								step++;
							}
							else if(step == 4) {
								// A step 4 line is either this question's image or the next
								// question's text.
								question.id = questionCounter;

								/* If it's an image we want to add it to the existing question */
								if(ch == ':') {

									/* We want this one */
									if(questionCounter == smallestId) {
										question.image = txt.substring(1);
										questionsById.put(new Integer(questionCounter), question);

										/* All questions added */
										if(sortIndex == sortedIds.length -1) {
											// The ids ascend, so nothing later in the file is
											// needed once the last one is stored.
											break;
										}
										else {
										
											// questionCounter only grows, so this needs distinct
											// ascending ids; an id already passed is never
											// matched.
											smallestId = sortedIds[++sortIndex];
										}

									}

									/* Reset for next question */
									question = new Question();
									step = 0;
								}

								/* Save the previous question and reset */
								else {
									if(questionCounter == smallestId) {
										questionsById.put(new Integer(questionCounter), question);

										/* All questions added */
										if(sortIndex == sortedIds.length -1) {
											break;
										}
										else {

											smallestId = sortedIds[++sortIndex];
										}
									}

									// This line was the next question's text, so the new question
									// starts at step 1.
									question = new Question();
									question.question = txt;
									step = 1;									
								}
			
								questionCounter++;
							}
						}
						
						index = 0;
					}

					/* No end of line yet */
					else {
						tmp[index++] = (char)ch;
					}
				}

				/* The last question has no next line to save it */
				if(step == 4 && questionCounter == smallestId) {
					// A question without an image line reaches end of file at step 4. After a
					// break, the same entry may be put again under the same key, which changes
					// nothing.
					question.id = questionCounter;
					questionsById.put(new Integer(questionCounter), question);
				}

				is.close();
			}
		}
		catch(Exception e) {
			e.printStackTrace();
		}

		System.out.println("Questions Cached: " + questionsById.size());
		// This is set even when qa.txt is missing or reading failed, so a resume does not scan
		// again.
		cached = true;
	}

	/**
	 * @return true if we have questions ready
	 */
	public static boolean questionsCached() {
		return cached;
	}

	/**
	 * @return number of questions cached
	 */
	public static int numQuestionsCached() {
		return questionsById.size();
	}

	/**
	 * Get a question
	 * @param position position of question
	 */
	public static Question getQuestion(int position) {
		Question question;
		int questionId = questionIds[position];
		
		// Ids not found in the file give an empty Question, not null.
		if((question = (Question)questionsById.get(new Integer(questionId))) != null) {
			return question;
		}
		else {
			return new Question();
		}
	}
	
	/**
	 * Get a question id
	 * @param position position of question
	 */
	public static int getQuestionId(int position) {
		return questionIds[position];
	}

	/**
	 * @return total number of questions
	 */
	public static int getTotalQuestions() {
		return NUM_QUESTIONS;
	}

	/**
	 * Save database
	 */
	public static void saveState() {
		try {
			RecordManager.save(toByteArray(), "questionsdb");
		}
		catch(Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Load database
	 */
	public static void loadState() {
		try {
			if(RecordManager.exists("questionsdb")) fromByteArray(RecordManager.load("questionsdb"));
		}
		catch(Exception e) { }
	}

	/////////////////////////////////////////////////////////////////
	//
	//	Persistance
	//
	////////////////////////////////////////////////////////////////

	/**
	 * Converts to byte array
	 * @return byte array
	 */
	public static byte[] toByteArray() {
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		DataOutputStream dos = new DataOutputStream(baos);

		// There is nothing to save before the first round, and saveState then passes null on.
		if(questionIds == null) return null;

		try {

			// Layout is the count, then each questionIds entry followed by its sortedIds entry.
			// fromByteArray reads them in the same order.
			dos.writeInt(questionIds.length);

			for(int i=0; i < questionIds.length; i++) {
				dos.writeInt(questionIds[i]);
				dos.writeInt(sortedIds[i]);
			}
		}
		catch(Exception e) {
			System.out.println(e.toString());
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

			// questionsById is not stored, so the questions must be cached again before use.
			cached = false;
			questionIds = new int[dis.readInt()];
			sortedIds = new int[questionIds.length];
			
			for(int i=0; i < questionIds.length; i++) {
				questionIds[i] = dis.readInt();
				sortedIds[i] = dis.readInt();
			}
		}
		catch(Exception e) {
			System.out.println(e.toString());
			e.printStackTrace();
		}
	}

	/**
	 * Sort method
	 * @param array array to sort
	 * @param low left index
	 * @param n right index
	 */
	public static void quick_srt(int array[], int low, int n) {
		// Partitions around the middle value with inclusive bounds. The ids passed in are
		// distinct.
		int lo = low;
		int hi = n;

		if (lo >= n) return;

		int mid = array[(lo + hi)/2];

		while (lo < hi) {
			while (lo < hi && array[lo] < mid) lo++;
			while (lo < hi && array[hi] > mid) hi--;
			
			if (lo < hi) {
				int T = array[lo];
				array[lo] = array[hi];
				array[hi] = T;
			}
		}

		if (hi < lo) { int T = hi; hi = lo; lo = T; }
		// When lo stays at low, the right half starts one further on, so each call shrinks its
		// range.
		quick_srt(array, low, lo); quick_srt(array, lo == low ? lo+1 : lo, n);
	}

}
