/*
 * Plain holder for one quiz question: id, question text, three answers and an optional image name.
 */
package net.ixtalio.casinoquiz;

/**
 * Question definition
 */
public class Question {
	public int id;
	public String question;
	public String image;
	public String answer1;
	public String answer2;
	public String answer3;
	
	/**
	 * @see Object#toString()
	 */
	public String toString() {
		return "Question " + id + "\n" + question + "\n" + "1. " + answer1 + "\n" + "2. " +answer2 + "\n" + "3. " + answer3 + "\n" + "Image: " + image + "\n\n";
	}
}
