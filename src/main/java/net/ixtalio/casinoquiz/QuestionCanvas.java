/*
 * Runs the in-game quiz screen on a MIDP canvas, moving through three phases: an open question
 * with three shuffled answers (0), the revealed result (1) and, in rounds mode, a summary after
 * ten questions (2). A key or pointer press only sets submitPending, and the matching release
 * calls answerQuestion, nextQuestion or nextRound, depending on the phase. Each phase change or
 * joker use calls measureCanvas. Painting, scroll limits and pointer hit tests all depend on the
 * contentHeight, maxScroll and answerRects it fills. processFrame animates scrolling and the
 * countdown each frame, and paintCanvas draws the current phase under the header, menu bar and
 * popup menu. loadResources must run before questions are loaded or measured, because those steps
 * read image sizes. The game state is written to and read from a record in one fixed field order.
 */
package net.ixtalio.casinoquiz;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import net.ixtalio.api.MasterCanvas;
import net.ixtalio.api.RecordManager;
import net.ixtalio.api.Rect;
import net.ixtalio.api.RunnableCanvas;

/**
 * Holds all per-game state in fields shared by the input handlers, the frame loop and the
 * painters. The phase field selects which of the three screens every handler and painter acts on.
 */
public class QuestionCanvas extends RunnableCanvas {
    
    public static final boolean debug = false;

    /**
     * Rounds mode plays ten-question rounds with jokers and keeps correct ids until the round
     * ends. Continuous mode passes each correctly answered id to QuizDB.clearQuestion at once and
     * never reaches the round summary.
     */
    public static final int GAME_TYPE_ROUNDS = 0;
    public static final int GAME_TYPE_CONTINUOUS = 1;
    
    // image resources
    private Image radioOff, radioOn, radioSelected, radioSelected2, answerButton, answerButtonDisabled, buttonSelected;
    /**
     * These images stay null until loadResources runs and are nulled again by purgeResources.
     * loadQuestion, measureCanvas and the painters read their sizes, so they need the images
     * loaded.
     */
    private Image nextQuestionButton, nextRoundButton, tickImage, crossImage, roundClear, countdownTitle, progressBar;

    /**
     * This owner object is called to request a new cached question set and to return to the main
     * menu.
     */
    private Quiz quiz;
    private boolean gameActive = false;
    private int gameType = GAME_TYPE_ROUNDS;

    /**
     * showAllAnswers decides whether phase 1 lists every unhidden slot or only the chosen one.
     * timed turns on the countdown, which submits the current selection when it reaches 100.
     */
    private boolean showAllAnswers = true, timed = false;

    private boolean pointerEnabled = false;
    /**
     * The value is 0 when the scroll bar is idle. It is 1 while the upper 89 pixels of the bar are
     * held (scroll up) and 2 while the part below is held (scroll down). paintCanvas uses it to
     * clip the highlighted bar image.
     */
    private int scrollBarState = 0;
    /**
     * scrollOffset is clamped to 0..maxScroll in processFrame. scrollSpeed is in pixels per frame
     * and builds up to 12 either way while scrollDirection is nonzero. It decays by one per frame
     * toward 0 once scrollDirection is 0.
     */
    private int scrollOffset = 0;
    private int scrollSpeed = 0;
    private int scrollDirection = 0;
    /**
     * measureCanvas sets maxScroll from contentHeight, the total height of the current phase's
     * content in coordinates that start at 0 at the top of the content.
     */
    private int maxScroll = 0;
    private int contentWidth = 0;
    private int viewHeight = 0;
    private int contentHeight = 0;
    /**
     * Slots 0 to 2 are the hit boxes of the three answer rows in display order, and slot 3 is the
     * action button. measureCanvas builds them as left, top, right, bottom in content coordinates.
     * A slot hidden by a joker gets a 1-by-1 box at -100, -100 instead of a real row.
     */
    private Rect[] answerRects = new Rect[4];

    /**
     * displayPopupMenu rebuilds this list each time the menu opens. While the displayPopupMenu
     * flag is true, every key and pointer press goes to the menu instead of the game.
     */
    public Vector popupMenuItems = null;
    public int popupMenuSelectedIndex = 0;
    public boolean displayPopupMenu = false;

    private int roundNumber = 0;
    private boolean countdownPaused = false;
    /**
     * countdownPercent runs from 0 to 100 while a timed question is open. Its initial value of 100
     * keeps processFrame from ticking a countdown that was never started.
     */
    private int countdownPercent = 100;
    
    private Question currentQuestion;
    /**
     * questionNumber counts questions within the round from 0 and drives the titles and the
     * ten-question round end. questionIndex is the position in the cached question set and goes
     * back to -1 when a new set is requested. selectedAnswer is a display slot from 0 to 2, or -1
     * for none.
     */
    private int questionNumber = 0;
    private int questionIndex = 0, selectedAnswer = -1;
    private int questionId = 0;
    private boolean answeredCorrectly = false;

    /**
     * Holds the Integer ids of questions answered correctly in the current rounds-mode round. Its
     * size is the round score, and a score of at least 5 qualifies for the next round.
     */
    private Vector correctQuestionIds;
    
    /**
     * These are display slots. correctAnswerIndex is the slot showing the question's answer1,
     * which answerQuestion treats as right. secondAnswerIndex shows answer2 and thirdAnswerIndex
     * shows answer3. nextQuestion sets the three to a permutation of 0, 1 and 2.
     */
    private int correctAnswerIndex = 0, secondAnswerIndex = 1, thirdAnswerIndex = 2;

    /**
     * answerTexts is indexed by display slot. questionLines, answerLines and roundLines hold
     * wrapped text, and their line counts decide row heights in both measureCanvas and the
     * painters.
     */
    private String[] questionLines, answerTexts = new String[3], roundLines;
    private String[][] answerLines = new String[3][1];

    /**
     * jokersRemaining carries over between rounds: newGame sets it to 2 in rounds mode and each
     * cleared round adds 1. jokersUsed counts uses on the current question, up to 2. The first use
     * hides removedAnswer1 and the second hides removedAnswer2.
     */
    private int jokersRemaining = 0;
    private int jokersUsed = 0;
    private int removedAnswer1 = 0, removedAnswer2 = 1;
    
    /**
     * focusIndex is -1 for no focus, 0 to 2 for an answer row and 3 for the action button.
     * submitPending is set on a press and acted on at release. noAnswerSelected disables the
     * answer button in phase 0.
     */
    private int focusIndex = -1;
    private boolean submitPending = false;
    private boolean noAnswerSelected = true;
    /**
     * Phase 0 shows the question, 1 the result of the answer and 2 the round summary.
     */
    private int phase = 0;

    /** true once the images have been loaded */
    public boolean resourcesLoaded = false;

    /**
     * This is non-null when the question has a picture. The picture moves content up, switches to
     * the compact countdown header and adds QUESTION_IMAGE_HEIGHT plus 10 to the layout.
     */
    private String questionImagePath = null;
    private Image countdownTitle2;
    private Image progressBar2;

    /**
     * These hold the remaining distance and the sign of a scroll started by focusScrolling.
     * processFrame works the distance off 6 pixels per frame.
     */
    public int autoScrollDirection = 0;
    public int autoScrollAmount = 0;

    /**
     * countdownStartMillis is moved forward by each pause, so the current time minus it counts
     * only unpaused time. countdownPauseMillis is the moment of the last pause and stays 0 until a
     * pause happens.
     */
    private long countdownStartMillis = 0L;
    private long countdownPauseMillis = 0L;

    /** creates a new question canvas */
    public QuestionCanvas(Quiz quiz) {
        
        this.quiz = quiz;
        gameActive = false;
        correctQuestionIds = new Vector();

        // determine if we have a touch screen
        contentWidth = screenWidth;
        // viewHeight leaves out 25 plus 60 pixels of screen, so a 320-pixel screen gives 235. It
        // is used only to centre the scroll bar in paintCanvas and pointerPressedEvent.
        viewHeight = screenHeight - 25 - 60;
        if (hasPointerEvents()) {
            // A 20-pixel column on the right is kept for the scroll bar that paintCanvas draws at
            // width - 20. Wrapped text and centred items therefore use the narrower width.
            contentWidth = screenWidth - 20;
            pointerEnabled = true;
        }
    }
    
    /** loads the application resources */
    public void loadResources() {

        // Repeated calls do nothing. purgeResources clears the flag, so the next call loads every
        // image again.
        if (resourcesLoaded)
            return;
        
        this.radioOff = loadImage("/radio_off.png");
        this.radioOn = loadImage("/radio_on.png");
        this.radioSelected = loadImage("/radio_selected.png");
        this.radioSelected2 = loadImage("/radio_selected2.png");
        this.answerButton = loadImage("/answer_button.png");
        this.answerButtonDisabled = loadImage("/answer_button_disabled.png");
        this.nextQuestionButton = loadImage("/nextquestion_button.png");
        this.nextRoundButton = loadImage("/nextround_button.png");
        this.tickImage = loadImage("/tick.png");
        this.crossImage = loadImage("/cross.png");
        this.buttonSelected = loadImage("/button_selected.png");

        countdownTitle = loadImage("/question_countdown_title.png");
        progressBar = loadImage("/progress_bar.png");
        roundClear = loadImage("/round_clear.png");
        countdownTitle2 = loadImage("/question_countdown_title2.png");
        progressBar2 = loadImage("/progress_bar2.png");
        // The flag is set only after every image is assigned. paintCanvas returns early while it
        // is false.
        resourcesLoaded = true;
    }
    
    /** purges references to the application resources */
    public void purgeResources() {
        // With the flag false, paintCanvas draws nothing and the next loadResources call reloads
        // the images.
        this.resourcesLoaded = false;
        this.answerButtonDisabled = null;
        this.buttonSelected = null;
        this.answerButton = null;
        this.nextQuestionButton = null;
        this.radioSelected2 = null;
        this.radioSelected = null;
        this.radioOn = null;
        this.radioOff = null;
        this.crossImage = null;
        this.tickImage = null;
        this.progressBar = null;
        this.countdownTitle = null;
        this.roundClear = null;
        this.nextRoundButton = null;
        this.progressBar2 = null;
        this.countdownTitle2 = null;
    }

    /** starts a new game with the specified game type (GAME_TYPE_ROUNDS or GAME_TYPE_CONTINUOUS), timed and all answers flags */
    public void newGame(int gameType, boolean timed, boolean showAllAnswers) {

        this.gameType = gameType;
        this.timed = timed;
        this.showAllAnswers = showAllAnswers;
        // Both counters start at -1 because nextQuestion increments them before loading, so the
        // first question becomes number 0 at index 0.
        this.questionNumber = -1;
        this.roundNumber = 0;
        this.questionIndex = -1;
        this.gameActive = true;
        // Ids from any earlier game are dropped, so the progress line and round score start at 0.
        this.correctQuestionIds.removeAllElements();
        // Continuous games leave jokersRemaining unchanged. The joker menu entry is only offered
        // in rounds mode in any case.
        if (gameType == GAME_TYPE_ROUNDS) jokersRemaining = 2;
        // nextQuestion sees questionNumber -1 here, so it plays the start sound before the first
        // question.
        this.nextQuestion();
    }

    /** returns the questions in a round for this game type */
    public int getQuestionsPerRound() {
        // This returns 10 for rounds mode and 50 for continuous mode.
        if (gameType == GAME_TYPE_ROUNDS)
            return 10;
        else
            return 50;
    }

    /** returns true is a game is active otherwise false for no game */
    public boolean canResume() {
        return gameActive;
    }

    /** evaluate the selected question answer */
    public void answerQuestion() {
        // The chosen display slot is compared with the slot that holds answer1. A timeout from
        // processCountdown arrives here with whatever is selected, and -1 matches none of the
        // slots 0 to 2, so it scores as wrong.
        this.answeredCorrectly = false;
        if (selectedAnswer == correctAnswerIndex) {
            answeredCorrectly = true;
            // Rounds mode only records the id, so QuizDB.clearQuestion runs at the round end in
            // nextQuestion and only if the round is passed. Continuous mode passes the id on at
            // once.
            if (gameType == GAME_TYPE_ROUNDS)
                correctQuestionIds.addElement(new Integer(this.questionId));
            else
                QuizDB.clearQuestion(this.questionId);
        }
        if (answeredCorrectly)
            GameRes.doSound("applause");
        else
            GameRes.doSound("incorrect");

        System.out.println("Question answered corrected: " + answeredCorrectly);
        // Scrolling restarts at the top for the result screen. Focus moves to the Next Question
        // button, and phase 1 needs a new measure because its rows depend on showAllAnswers.
        resetScrolling();
        focusIndex = 3;
        phase = 1;
        measureCanvas();
    }

    /** load the next question for this round or upto the 10th question of a round */
    public void nextQuestion() {

        // Scrolling is reset before either branch, so both the round summary and a new question
        // start at the top.
        resetScrolling();
        
        // questionNumber is 0-based and its question has just been answered, so 9 means ten are
        // done. With 6 correct ids, 6 >= 5 passes all six to QuizDB.clearQuestion and plays the
        // win sound. With 4, nothing is cleared. Phase 2 then shows the summary, and no new
        // question is loaded.
        if (gameType == GAME_TYPE_ROUNDS && (questionNumber == 9)) {

            if (correctQuestionIds.size() >= 5) {
                for (int x=0; x < correctQuestionIds.size(); x++) {
                    QuizDB.clearQuestion(((Integer)correctQuestionIds.elementAt(x)).intValue());
                }
                GameRes.doSound("whistle_end_win");
            }
            else {
                GameRes.doSound("whistle_end_lose");
            }
            phase = 2;
            measureCanvas();
            return;
        }
        
        // questionNumber is -1 only on the first call after newGame or nextRound.
        if (this.questionNumber == -1)
            GameRes.doSound("whistle_start");

        // When the last cached question has been used (index + 1 equals the cache size), the index
        // goes back to -1 and quiz.loadNextQuestionSet is asked for more. This call then ends
        // without advancing questionNumber, loading a question or measuring.
        if (QuestionsDB.numQuestionsCached() == this.questionIndex+1) {
            this.questionIndex = -1;
            quiz.loadNextQuestionSet();
            return;
        }
        
        // randomly order the answers based on the question array position
        // (eg: correctAnswerIndex, secondAnswerIndex, thirdAnswerIndex)
        
        correctAnswerIndex = QuizDB.rnd(3);
        // The branches below cover the correct slot values 0, 1 and 2. They place answer2 and
        // answer3 in the two other slots, in an order set by the second draw. Example:
        // correctAnswerIndex 1 with rnd 0 puts answer2 in slot 0 and answer3 in slot 2.
        int rnd = QuizDB.rnd(2);

        if (correctAnswerIndex == 0) {
            secondAnswerIndex = rnd == 0 ? 1 : 2;
            thirdAnswerIndex = rnd == 0 ? 2 : 1;
        }
        else if (correctAnswerIndex == 1) {
            secondAnswerIndex = rnd == 0 ? 0 : 2;
            thirdAnswerIndex = rnd == 0 ? 2 : 0;
        }
        else if (correctAnswerIndex == 2) {
            secondAnswerIndex = rnd == 0 ? 0 : 1;
            thirdAnswerIndex = rnd == 0 ? 1 : 0;
        }

        // A fresh draw orders the two wrong slots for the jokers, so neither joker can hide the
        // correct slot. Example: correct slot 2 with rnd 1 gives removedAnswer1 = 1 and
        // removedAnswer2 = 0, so the first joker hides slot 1.
        rnd = QuizDB.rnd(2);
        if (correctAnswerIndex == 0) {
            removedAnswer1 = rnd == 0 ? 1 : 2;
            removedAnswer2 = rnd == 0 ? 2 : 1;
        }
        else if (correctAnswerIndex == 1) {
            removedAnswer1 = rnd == 0 ? 0 : 2;
            removedAnswer2 = rnd == 0 ? 2 : 0;
        }
        else if (correctAnswerIndex == 2) {
            removedAnswer1 = rnd == 0 ? 0 : 1;
            removedAnswer2 = rnd == 0 ? 1 : 0;
        }

        // The timer starts from this call, before the question is loaded and measured.
        if (timed)
            startCountdown();
        this.phase = 0;
        this.questionNumber++;
        this.questionIndex++;
        // Per-question state is cleared. jokersUsed goes back to 0 so hidden slots reappear, while
        // jokersRemaining carries on.
        this.jokersUsed = 0;
        this.noAnswerSelected = true;
        this.submitPending = false;
        this.answeredCorrectly = false;
        this.selectedAnswer = -1;
        this.focusIndex = 0;
        
        // loadQuestion reads questionIndex and the slot indices just set, and measureCanvas needs
        // the lines it wraps, so this order is required.
        loadQuestion();
        
        measureCanvas();
    }

    /** load the current question text and answer options based on the current index */
    public void loadQuestion() {

        // The question and its id are looked up at questionIndex in the cached set. The id is the
        // value that scoring stores and clears.
        this.currentQuestion = QuestionsDB.getQuestion(questionIndex);
        this.questionId = QuestionsDB.getQuestionId(questionIndex);
        
        // Question text wraps to the content width less 24 pixels, leaving 12 pixels on each side
        // of the x = 12 where the lines are drawn.
        this.questionLines = GameRes.whiteFont.wrap(currentQuestion.question, contentWidth-24);
        this.questionImagePath = currentQuestion.image;
        
        // Each of the three texts goes into its display slot using the permutation set by
        // nextQuestion.
        for (int x=0; x < 3; x++) {
            if (correctAnswerIndex == x)
                answerTexts[x] = this.currentQuestion.answer1;
            else if (secondAnswerIndex == x)
                answerTexts[x] = this.currentQuestion.answer2;
            else if (thirdAnswerIndex == x)
                answerTexts[x] = this.currentQuestion.answer3;
        }

        for (int x=0; x < 3; x++) {
            // Answers wrap to the highlight image width minus 15 minus the radio image width. This
            // reads image sizes, so loadResources must have run first.
            answerLines[x] = GameRes.whiteFont.wrap(answerTexts[x], (radioSelected.getWidth() - 15) - radioOn.getWidth());
        }

        // These console traces print the texts first in answer1-to-answer3 order and then in slot
        // order.
        System.out.println("Ordered Answer 1: "+answerTexts[correctAnswerIndex]);
        System.out.println("Ordered Answer 2: "+answerTexts[secondAnswerIndex]);
        System.out.println("Ordered Answer 3: "+answerTexts[thirdAnswerIndex]);
        System.out.println("Sorted Answer 1: "+answerTexts[0]);
        System.out.println("Sorted Answer 2: "+answerTexts[1]);
        System.out.println("Sorted Answer 3: "+answerTexts[2]);
        System.out.println("Answer Positions: " + correctAnswerIndex + ", " + secondAnswerIndex + ", " + thirdAnswerIndex);
    }

    /** advances to the next round if enough questions were answered correctly */
    public void nextRound() {

        // A failed round cannot advance. A key press or tap on the summary screen still reaches
        // this method through the release handlers even when no Next Round button is shown.
        if (correctQuestionIds != null && correctQuestionIds.size() < 5)
            return;
        
        roundNumber++;
        // One extra joker is earned for each round cleared.
        jokersRemaining++;

        // QuizDB keeps the highest round count reached, so a lower count is never written back.
        if (roundNumber > QuizDB.getMaximumRoundsCleared())
            QuizDB.setMaximumRoundsCleared(roundNumber);

        correctQuestionIds.removeAllElements();
        // The counters restart at -1, so the next question loaded becomes question 0 at index 0 of
        // the new set.
        questionIndex = -1;
        questionNumber = -1;
        quiz.loadNextQuestionSet();
    }

    /** measure the canvas */
    public void measureCanvas() {

        // Heights are added up in content coordinates from 0, in the same order the painters draw,
        // and each answer row's box is recorded on the way. The header reserves gameFont height +
        // 5 plus whiteFont height + 5, the same total the painters step through.
        contentHeight = 0;
        
        if (phase == 0) {
            
            contentHeight += GameRes.gameFont.getHeight() + 5;
            contentHeight += GameRes.whiteFont.getHeight() + 5;
            contentHeight += ((questionLines.length * GameRes.whiteFont.getHeight()) + 10);
            if (questionImagePath != null)
                contentHeight += GameRes.QUESTION_IMAGE_HEIGHT+10;

            for (int x=0; x < 3; x++) {

                // Slots hidden by a joker take no height. Example: with jokersUsed 1 and
                // removedAnswer1 2, rows 0 and 1 stack as usual and the button follows directly
                // after row 1.
                if (jokersUsed > 0 && x == removedAnswer1) {
                    answerRects[x] = new Rect(-100, -100, 1, 1);
                }
                else if (jokersUsed == 2 && x == removedAnswer2) {
                    answerRects[x] = new Rect(-100, -100, 1, 1);
                }
                else if (answerLines[x].length > 1) {
                    answerRects[x] = new Rect(0, contentHeight, contentWidth, contentHeight + radioSelected2.getHeight());
                    contentHeight += radioSelected2.getHeight()+4;
                }
                else {
                    answerRects[x] = new Rect(0, contentHeight, contentWidth, contentHeight + radioSelected.getHeight());
                    contentHeight += radioSelected.getHeight()+4;
                }
            }
        }
        else if (phase == 1) {

            contentHeight += GameRes.gameFont.getHeight() + 5;
            contentHeight += GameRes.whiteFont.getHeight() + 5;
            contentHeight += ((questionLines.length * GameRes.whiteFont.getHeight()) + 10);
            if (questionImagePath != null)
                contentHeight += GameRes.QUESTION_IMAGE_HEIGHT+10;

            for (int x=0; x < 3; x++) {

                // Phase 1 uses the same row heights but only for the slots renderAnswer shows, so
                // the button box lines up with where the button is drawn.
                if (showAllAnswers || (!showAllAnswers && x == selectedAnswer)) {
                    if (jokersUsed > 0 && x == removedAnswer1) {
                        continue;
                    }
                    if (jokersUsed == 2 && x == removedAnswer2) {
                        continue;
                    }
                    if (answerLines[x].length > 1) {
                        contentHeight += radioSelected2.getHeight()+4;
                    }
                    else {
                        contentHeight += radioSelected.getHeight()+4;
                    }
                }
            }
        }
        else if (phase == 2) {

            // The summary text is built and wrapped here, not in the painter, so its line count is
            // known for the height. The painter reads roundLines from this step.
            String text = "You have scored "+correctQuestionIds.size()+" out of 10\n\n";
            if (correctQuestionIds.size() >= 5)
                text += "Well Done!\n\nYou have qualified for the next round";
            else
                text += "Better Luck Next Time\n\nYou have not qualified for the next round";

            roundLines = GameRes.gameFont.wrap(text, contentWidth-24);
            
            contentHeight += roundClear.getHeight()+15;
            contentHeight += ((roundLines.length * GameRes.gameFont.getHeight()))+10;
        }

        // The action button is centred within contentWidth and placed after the content in every
        // phase. Its box goes into slot 3 for taps.
        int x = (contentWidth - buttonSelected.getWidth()) >> 1;
        answerRects[3] = new Rect(x, contentHeight, x + buttonSelected.getWidth(), contentHeight + buttonSelected.getHeight());
        contentHeight += buttonSelected.getHeight() + 10;

        // maximum scroll offset for the visible area
        maxScroll = contentHeight - (screenHeight - 90);

        // Content shorter than the visible area cannot scroll. Example: contentHeight 400 on a
        // 320-pixel screen gives 400 - 230 = 170. A contentHeight of 200 gives -30, which is
        // clamped to 0.
        if (maxScroll < 0)
            maxScroll = 0;
    }

    /** reset the automatic scrolling variables */
    public void resetScrolling() {
        // Both manual and automatic scrolling stop and the view returns to the top, so
        // processFrame has nothing left to apply.
        this.scrollOffset = 0;
        this.scrollSpeed = 0;
        this.scrollDirection = 0;
        this.autoScrollAmount = 0;
        this.autoScrollDirection = 0;
    }

    /** reset the game */
    public void resetGame() {
        // This only marks the game as over. saveState then deletes the stored record and canResume
        // reports false.
        this.gameActive = false;
    }

    /** starts the scrolling animation to make the focusIndex item visible on the screen */
    public void focusScrolling(int direction) {

        // The target line is 20 pixels below mid-screen, so a 320-pixel screen gives y = 180.
        int y = screenHeight >> 1;
        y += 20;
        
        // There is nothing to scroll to when no item has focus.
        if (focusIndex < 0 || focusIndex > 3)
            return;

        // A positive amount means the item's top lies below the target line and the view must move
        // down. The branches below only start a scroll when that sign agrees with the direction of
        // the focus move.
        autoScrollAmount = answerRects[focusIndex].top - y;
        
        // Moving up to the first row always scrolls back to offset 0, so the header comes back
        // into view.
        if (focusIndex == 0 && direction == -1) {
            autoScrollDirection = -1;
            autoScrollAmount = -scrollOffset;
        }
        else if (autoScrollAmount < 0 && direction == -1) {
            autoScrollDirection = -1;

            // Upward amounts are cut so the offset cannot go below 0.
            if ((scrollOffset+autoScrollAmount) < 0)
                autoScrollAmount = -scrollOffset;
        }
        else if (autoScrollAmount > 0 && direction == 1) {
            autoScrollDirection = 1;

            // Example: an amount of 120 with scrollOffset 100 and maxScroll 170 is cut to 70.
            if ((scrollOffset+autoScrollAmount) > maxScroll)
                autoScrollAmount = (maxScroll - scrollOffset);
        }
        else {
            // When the sign and the direction disagree, no scroll starts; processFrame ignores a
            // remaining amount while the direction is 0.
            autoScrollDirection = 0;
        }
    }

    /** render tool tips and scroll the screen */
    public void processFrame(int frame) {

        // This runs once per frame, and toasts update in every phase.
        GameRes.processToasts();
        
        if (autoScrollAmount != 0)
        {
            // For an automatic scroll, each frame takes 6 from the remaining amount and sets the
            // speed to 6 before the acceleration step below. When the amount runs out, the
            // direction is dropped, so the speed decays and the view coasts to a stop.
            if (autoScrollDirection == 1) {
                scrollDirection = 1;
                scrollSpeed = 6;
                autoScrollAmount -= scrollSpeed;
                if (autoScrollAmount <= 0) {
                    autoScrollAmount = 0;
                    autoScrollDirection = 0;
                    scrollDirection = 0;
                }
            }
            else if (autoScrollDirection == -1) {
                scrollDirection = -1;
                scrollSpeed = -6;
                autoScrollAmount -= scrollSpeed;
                if (autoScrollAmount >= 0) {
                    autoScrollAmount = 0;
                    autoScrollDirection = 0;
                    scrollDirection = 0;
                }
            }
        }
        
        // For manual scrolling, speed grows by 1 per frame up to 12 in the held direction and
        // falls back by 1 per frame toward 0 once released. Example: from 12 it takes 12 frames to
        // stop.
        if (this.scrollDirection == 1 && this.scrollSpeed < 12)
            this.scrollSpeed++;
        else if (this.scrollDirection == -1 && this.scrollSpeed > -12)
            this.scrollSpeed--;
        else if (this.scrollDirection == 0 && this.scrollSpeed != 0) {
            if (this.scrollSpeed < 0)
                this.scrollSpeed++;
            else
                this.scrollSpeed--;
        }

        // Clamping here keeps every scroll source inside 0..maxScroll. The speed itself is not
        // reset at the limits.
        this.scrollOffset += this.scrollSpeed;
        if (this.scrollOffset < 0)
            this.scrollOffset = 0;
        if (this.scrollOffset > maxScroll)
            this.scrollOffset = maxScroll;

        // The countdown ticks only in phase 0 of a timed game while the bar is not full. After a
        // timeout the value stays at 100, so answerQuestion is not triggered again.
        if (phase == 0 && timed && countdownPercent < 100)
            processCountdown();
    }

    /** paint the game canvas */
    public void paintCanvas(Graphics g, int width, int height) {
        
        // Images may have been purged, so nothing is drawn until loadResources runs again.
        if (!resourcesLoaded)
            return;
        
        g.setColor(MenuCanvas.BACKGROUND_COLOUR);
        g.fillRect(0, 0, width, height);
        // The background image is pinned to the top on short screens and to the bottom otherwise.
        if (height < GameRes.bgImage.getHeight())
            g.drawImage(GameRes.bgImage, 0, 0, Graphics.TOP | Graphics.LEFT);
        else
            g.drawImage(GameRes.bgImage, 0, height - GameRes.bgImage.getHeight(), Graphics.TOP | Graphics.LEFT);
        
        // top is the screen y where content coordinate 0 lands. pointerPressedEvent recomputes the
        // same value for hit tests, so the two must change together.
        int top = (GameRes.quizTitleImage.getHeight()+6) - scrollOffset;

        // render the current phase
        if (phase == 0) {
            // With a question image, the header is either the compact countdown title or nothing,
            // so content starts higher.
            if (questionImagePath != null) {
                if (timed)
                    top = (countdownTitle2.getHeight() + 6) - scrollOffset;
                else
                    top = 6 - scrollOffset;
            }
            renderQuestion(g, width, height, top);
        }
        else if (phase == 1) {
            if (questionImagePath != null) {
                if (timed)
                    top = (countdownTitle2.getHeight() + 6) - scrollOffset;
                else
                    top = 6 - scrollOffset;
            }
            renderAnswer(g, width, height, top);
        }
        else if (phase == 2) {
            // The round summary keeps the standard title offset whatever the image path is.
            renderRoundComplete(g, width, height, top);
        }

        // render the vertical scroll bar for pointer events
        if (pointerEnabled) {
            // The scroll bar is centred in viewHeight and moved 60 pixels down. Its first 89
            // pixels act as the up part and the rest as the down part, matching
            // pointerPressedEvent.
            int y = (viewHeight - GameRes.scrollBarOffImage.getHeight()) >> 1;
            y += 60;

            g.drawImage(GameRes.scrollBarOffImage, width - 20, y, Graphics.TOP | Graphics.LEFT);
            
            if (scrollBarState == 1) {
                // Clipping shows only the pressed part of the highlighted image over the idle one.
                g.setClip(width - 20, y, 20, 89);
                g.drawImage(GameRes.scrollBarOnImage, width - 20, y, Graphics.TOP | Graphics.LEFT);
                g.setClip(0, 0, width, height);
            }
            else if (scrollBarState == 2) {
                g.setClip(width - 20, y+89, 20, height);
                g.drawImage(GameRes.scrollBarOnImage, width - 20, y, Graphics.TOP | Graphics.LEFT);
                g.setClip(0, 0, width, height);
            }
        }

        // render countdown bar
        if (timed && (phase == 0 || phase == 1)) {

            // The header is drawn after the content, so content scrolled beneath it is covered.
            // The bar is clipped to countdownPercent of its width: a 150-pixel bar at 40 shows 60
            // pixels.
            if (questionImagePath != null) {
                g.drawImage(countdownTitle2, 0, 0, Graphics.TOP | Graphics.LEFT);
                g.setClip(35, 0, ((progressBar2.getWidth() * countdownPercent) / 100), progressBar2.getHeight());
                g.drawImage(progressBar2, 35, 0, Graphics.TOP | Graphics.LEFT);
            }
            else {
                g.drawImage(countdownTitle, 0, 0, Graphics.TOP | Graphics.LEFT);
                g.setClip(70, 41, ((progressBar.getWidth() * countdownPercent) / 100), progressBar.getHeight());
                g.drawImage(progressBar, 70, 41, Graphics.TOP | Graphics.LEFT);
            }
            // The clip is restored so that later drawing is not cut to the bar.
            g.setClip(0, 0, width, height);
        }
        else if (questionImagePath == null || phase == 2)
            g.drawImage(GameRes.quizTitleImage, 0, 0, Graphics.TOP | Graphics.LEFT);

        // render the menu bar image
        if (GameRes.menuBarImage != null)
            g.drawImage(GameRes.menuBarImage, 0, height - GameRes.menuBarImage.getHeight(), Graphics.TOP | Graphics.LEFT);

        // paint the popup menu and commands
        if (displayPopupMenu) {
            renderPopupMenu(g);
            drawLeftCommand(g, Strings.CMD_SELECT, GameRes.gameFont);
            drawRightCommand(g, Strings.CMD_CANCEL, GameRes.gameFont);
        }
        else {
            // The left command follows the phase. A failed round shows none, because nextRound
            // refuses to advance.
            if (phase == 0)
                drawLeftCommand(g, Strings.CMD_SELECT, GameRes.gameFont);
            else if (phase == 1)
                drawLeftCommand(g, Strings.CMD_NEXT_QUESTION, GameRes.gameFont);
            else if (phase == 2 && correctQuestionIds.size() >= 5)
                drawLeftCommand(g, Strings.CMD_NEXT_ROUND, GameRes.gameFont);
            drawRightCommand(g, Strings.CMD_OPTIONS, GameRes.gameFont);
        }

        // paint tips
        GameRes.renderToasts(g);
    }

    /** render the starting question */
    public void renderQuestion(Graphics g, int width, int height, int top) {
        
        // Round and question numbers are 0-based in state and shown 1-based.
        if (gameType == GAME_TYPE_ROUNDS)
            GameRes.gameFont.drawString(g, "Round "+(roundNumber+1)+" - Question "+(questionNumber+1), 12, top);
        else
            GameRes.gameFont.drawString(g, "Question "+(questionNumber+1), 12, top);
        top += GameRes.gameFont.getHeight();
        
        if (gameType == GAME_TYPE_ROUNDS)
            GameRes.whiteFont.drawString(g, "Progress: "+correctQuestionIds.size()+" out of 10 correct", 12, top);
        else
            GameRes.whiteFont.drawString(g, "Progress: "+QuizDB.getProgress()+" out of "+QuizDB.getTotalQuestions()+" correct", 12, top);
        // The header steps by gameFont height, then whiteFont height plus 10. This is the same
        // total that measureCanvas reserves.
        top += (GameRes.whiteFont.getHeight()+10);

        if (questionImagePath != null) {
            GameRes.renderQuestionImage(g, questionImagePath, width, height, top);
            top += GameRes.QUESTION_IMAGE_HEIGHT;
            top += 10;
        }

        for (int x=0; x < this.questionLines.length; x++) {
            GameRes.whiteFont.drawString(g, this.questionLines[x], 12, top);
            top += GameRes.whiteFont.getHeight();
        }

        top += 10;

        // Hidden slots are skipped without taking space. Each row's height comes back from
        // renderAnswerRadio.
        for (int x=0; x < 3; x++) {
            
            if (jokersUsed > 0 && x == removedAnswer1) {
                continue;
            }
            if (jokersUsed == 2 && x == removedAnswer2) {
                continue;
            }
            top+=renderAnswerRadio(g, answerLines[x], top, focusIndex == x, selectedAnswer == x);
        }
        
        int x = (contentWidth - buttonSelected.getWidth()) >> 1;
        // With no selection, only the disabled button is drawn and the focus frame is left out.
        if (noAnswerSelected) {
            g.drawImage(answerButtonDisabled, x+8, top+8, Graphics.TOP | Graphics.LEFT);
            return;
        }
        if (focusIndex == 3)
            g.drawImage(buttonSelected, x, top, Graphics.TOP | Graphics.LEFT);
        // While a submit is pending, the button is drawn once at +8. Otherwise a second copy at +7
        // is drawn on top, so the two states differ by that one-pixel copy.
        if (submitPending)
            g.drawImage(answerButton, x+8, top+8, Graphics.TOP | Graphics.LEFT);
        else {
            g.drawImage(answerButton, x+8, top+8, Graphics.TOP | Graphics.LEFT);
            g.drawImage(answerButton, x+7, top+7, Graphics.TOP | Graphics.LEFT);
        }
    }

    /** renders the answer radio button */
    public int renderAnswerRadio(Graphics g, String[] text, int top, boolean focus,  boolean checked) {

        // This offset centres a text line against the radio image. Example: a 30-pixel radio image
        // and a 14-pixel font give (30 - 14) >> 1 = 8.
        int offset = (radioOff.getHeight() - GameRes.whiteFont.getHeight()) >> 1;

        // The focus frame's height follows the line count, as the row height in measureCanvas
        // does.
        if (focus) {
            if (text.length > 1)
                g.drawImage(radioSelected2, 5, top, Graphics.TOP | Graphics.LEFT);
            else
                g.drawImage(radioSelected, 5, top, Graphics.TOP | Graphics.LEFT);
        }

        g.drawImage(checked ? radioOn : radioOff, 12, top+4, Graphics.TOP | Graphics.LEFT);
        
        // top is a local copy here. The caller advances by the returned row height, not by the
        // lines drawn.
        for (int x=0; x < text.length; x++) {
            GameRes.whiteFont.drawString(g, text[x], 42, top+4+offset);
            top+=GameRes.whiteFont.getHeight();
        }

        // The returned step must stay equal to the step in measureCanvas, or the boxes and the
        // drawn rows drift apart.
        if (text.length > 1)
            return radioSelected2.getHeight()+4;

        return radioSelected.getHeight()+4;
    }

    /** render the question answer */
    public void renderAnswer(Graphics g, int width, int height, int top) {

        // The title follows answeredCorrectly, as set by answerQuestion.
        String title = "Well Done!";
        if (!this.answeredCorrectly)
            title = "Bad Luck!";
        
        if (gameType == GAME_TYPE_ROUNDS)
            title = "Round "+(roundNumber+1)+" - "+title;
        
        GameRes.gameFont.drawString(g, title, 12, top);
        top += GameRes.gameFont.getHeight();

        if (gameType == GAME_TYPE_ROUNDS)
            GameRes.whiteFont.drawString(g, "Progress: "+correctQuestionIds.size()+" out of 10 correct", 12, top);
        else
            GameRes.whiteFont.drawString(g, "Progress: "+QuizDB.getProgress()+" out of "+QuizDB.getTotalQuestions()+" correct", 12, top);

        top += (GameRes.whiteFont.getHeight()+10);

        if (questionImagePath != null) {
            GameRes.renderQuestionImage(g, questionImagePath, width, height, top);
            top += GameRes.QUESTION_IMAGE_HEIGHT;
            top += 10;
        }

        for (int x=0; x < this.questionLines.length; x++) {
            GameRes.whiteFont.drawString(g, this.questionLines[x], 12, top);
            top += GameRes.whiteFont.getHeight();
        }

        top += 10;
        // The text is centred the same way as in renderAnswerRadio.
        int offset = (radioOff.getHeight() - GameRes.whiteFont.getHeight()) >> 1;

        for (int x=0; x < 3; x++) {
            
            // This shows either every unhidden slot or only the chosen one. Rows advance by the
            // same heights that measureCanvas used for phase 1.
            if (showAllAnswers || (!showAllAnswers && x == selectedAnswer)) {
                if (jokersUsed > 0 && x == removedAnswer1) {
                    continue;
                }
                if (jokersUsed == 2 && x == removedAnswer2) {
                    continue;
                }
                if (x == selectedAnswer) {
                    if (answerLines[x].length > 1)
                        g.drawImage(radioSelected2, 5, top, Graphics.TOP | Graphics.LEFT);
                    else
                        g.drawImage(radioSelected, 5, top, Graphics.TOP | Graphics.LEFT);
                }
                // A tick marks the slot holding answer1 and a cross marks every other shown slot.
                // With showAllAnswers on, this reveals the right answer even after a wrong choice.
                if (x == correctAnswerIndex)
                    g.drawImage(tickImage, 12, top+4, Graphics.TOP | Graphics.LEFT);
                else
                    g.drawImage(crossImage, 12, top+4, Graphics.TOP | Graphics.LEFT);

                for (int y=0; y < answerLines[x].length; y++) {
                    // Lines are offset by y times the font height instead of moving top, so top
                    // still marks the start of the row.
                    GameRes.whiteFont.drawString(g, answerLines[x][y], 42, top+4+offset+(y*GameRes.whiteFont.getHeight()));
                }

                if (answerLines[x].length > 1)
                    top+=radioSelected2.getHeight()+4;
                else
                    top+=radioSelected.getHeight()+4;
            }
        }

        int x = (contentWidth - buttonSelected.getWidth()) >> 1;
        if (focusIndex == 3)
            g.drawImage(buttonSelected, x, top, Graphics.TOP | Graphics.LEFT);
        if (submitPending)
            g.drawImage(nextQuestionButton, x+8, top+8, Graphics.TOP | Graphics.LEFT);
        else {
            g.drawImage(nextQuestionButton, x+8, top+8, Graphics.TOP | Graphics.LEFT);
            g.drawImage(nextQuestionButton, x+7, top+7, Graphics.TOP | Graphics.LEFT);
        }
    }

    /** renders the round complete summary */
    public void renderRoundComplete(Graphics g, int width, int height, int top) {

        // The image and each summary line are centred in contentWidth. roundLines comes from
        // measureCanvas, which must run first in phase 2.
        g.drawImage(roundClear, (contentWidth - roundClear.getWidth()) >> 1, top, Graphics.TOP | Graphics.LEFT);
        top += roundClear.getHeight()+15;

        for (int x=0; x < this.roundLines.length; x++) {
            GameRes.gameFont.drawString(g, roundLines[x], (contentWidth - GameRes.gameFont.stringWidth(roundLines[x])) >> 1, top);
            top += GameRes.gameFont.getHeight();
        }
        top += 10;
        
        // The button appears only for a passed round, using the same 5-correct rule as nextRound.
        if (correctQuestionIds.size() >= 5) {

            int x = (contentWidth - buttonSelected.getWidth()) >> 1;
            if (focusIndex == 3)
                g.drawImage(buttonSelected, x, top, Graphics.TOP | Graphics.LEFT);
            if (submitPending)
                g.drawImage(nextRoundButton, x+8, top+8, Graphics.TOP | Graphics.LEFT);
            else {
                g.drawImage(nextRoundButton, x+8, top+8, Graphics.TOP | Graphics.LEFT);
                g.drawImage(nextRoundButton, x+7, top+7, Graphics.TOP | Graphics.LEFT);
            }
        }
    }

    /** parse keyboard key press event */
    public void keyPressedEvent(int keyCode, int gameAction, int commandCode) {

        // With the menu open, keys only move the selection (wrapping at both ends), activate it or
        // close it, and nothing reaches the game. Closing resumes the timer that was paused when
        // the menu opened.
        if (displayPopupMenu) {
            if (gameAction == UP) {
                popupMenuSelectedIndex = popupMenuSelectedIndex == 0 ? popupMenuItems.size()-1 : popupMenuSelectedIndex-1;
            }
            else if (gameAction == DOWN) {
                popupMenuSelectedIndex = popupMenuSelectedIndex == (popupMenuItems.size()-1) ? 0 : popupMenuSelectedIndex+1;
            }
            else if (gameAction == FIRE || commandCode == LSK) {
                activatePopupMenu();
            }
            else if (commandCode == RSK || commandCode == BACK_SK) {
                displayPopupMenu = false;
                resumeCountdown();
            }
            return;
        }

        if (phase == 0) {
            
            // These flags mark which focus positions can be reached, with slots hidden by jokers
            // turned off. Position 3 is the button.
            boolean shown[] = new boolean[4];
            shown[0] = true;
            shown[1] = true;
            shown[2] = true;
            shown[3] = true;
            if (jokersUsed > 0)
                shown[removedAnswer1] = false;
            if (jokersUsed == 2)
                shown[removedAnswer2] = false;
            
            // Down moves to the next shown slot and skips the button while nothing is selected. If
            // no position qualifies, focus stays. Example: focus 0 with slot 1 hidden moves to 2.
            if (gameAction == DOWN) {
                if (focusIndex < 3) {
                    for (int x=focusIndex+1; x < 4; x++) {
                        if (!shown[x])
                            continue;
                        if (x == 3 && selectedAnswer == -1)
                            continue;
                        else
                            focusIndex = x;
                        break;
                    }

                    focusScrolling(1);
                    return;
                }
            }
            else if (gameAction == UP) {
                // Up moves to the previous shown slot. Focus at -1 or 0 does not move, and the
                // button is never a target going up.
                if (focusIndex > 0) {
                    for (int x=focusIndex-1; x >= 0; x--) {
                        if (!shown[x])
                            continue;
                        focusIndex = x;
                        break;
                    }
                    
                    focusScrolling(-1);
                    return;
                }
            }
            else if (gameAction == FIRE || commandCode == LSK) {
                
                // Fire on an answer only selects it and jumps focus to the button. A second Fire
                // on the button sets submitPending, and the answer is judged on key release.
                if (focusIndex >= 0 && focusIndex <= 2) {
                    selectedAnswer = focusIndex;
                    noAnswerSelected = false;
                    focusIndex = 3;
                    focusScrolling(1);
                    return;
                }
                else if (focusIndex == 3 && noAnswerSelected == false) {
                    submitPending = true;
                    return;
                }
            }
            else if (commandCode == BACK_SK || commandCode == RSK)
                displayPopupMenu();
        }
        else if (phase == 1) {

            // In phases 1 and 2, Up and Down scroll by hand starting from speed 0 until
            // keyReleasedEvent clears the direction.
            if (gameAction == DOWN) {
                scrollSpeed = 0;
                scrollDirection = 1;
            }
            else if (gameAction == UP) {
                scrollSpeed = 0;
                scrollDirection = -1;
            }
            else if (gameAction == FIRE || commandCode == LSK)
                submitPending = true;
            else if (commandCode == BACK_SK || commandCode == RSK)
                displayPopupMenu();
        }
        else if (phase == 2) {
            if (gameAction == DOWN) {
                scrollSpeed = 0;
                scrollDirection = 1;
            }
            else if (gameAction == UP) {
                scrollSpeed = 0;
                scrollDirection = -1;
            }
            else if (gameAction == FIRE || commandCode == LSK)
                submitPending = true;
            else if (commandCode == BACK_SK || commandCode == RSK)
                displayPopupMenu();
        }
    }
    
    /** parse keyboard key release event */
    public void keyReleasedEvent(int keyCode, int gameAction, int commandCode) {
        // Any key release stops manual scrolling, and the speed then decays in processFrame.
        this.scrollDirection = 0;

        // The action runs on release, not on press, so paint can show the pressed button while the
        // key is held. The phase decides which step runs.
        if (submitPending) {
            submitPending = false;
            if (phase == 0)
                answerQuestion();
            else if (phase == 1)
                nextQuestion();
            else if (phase == 2)
                nextRound();
        }
    }

    /** parse pointer press event */
    public void pointerPressedEvent(int x, int y) {

        // Touch input is ignored unless the constructor found pointer events.
        if (!pointerEnabled)
            return;

        if (displayPopupMenu) {
            
            // This uses the same geometry as renderPopupMenu: a 200-pixel box centred on screen,
            // with items of font height plus 16. With a 14-pixel font and 2 items, the height is
            // 66, and on a 320-pixel screen the box top is 127. The first tap selects an item and
            // a tap on the selected item activates it.
            int itemHeight = GameRes.gameFont.getHeight() + 16;
            int height = (itemHeight * popupMenuItems.size()) + 6;
            int left = (screenWidth - 200) / 2;
            int top = (screenHeight - height) / 2;
            int itemY = top+3;

            for (int i=0; i < popupMenuItems.size(); i++) {
                if (x >= left && x <= (left+200) && y >= itemY && y <= (itemY+itemHeight)) {
                    if (popupMenuSelectedIndex == i)
                        activatePopupMenu();
                    else
                        popupMenuSelectedIndex = i;
                    return;
                }
                itemY+=itemHeight;
            }
            return;
        }
        
        // This recomputes where content starts on screen exactly as paintCanvas does, so the boxes
        // from measureCanvas can be matched.
        int top = GameRes.quizTitleImage.getHeight() + 6;
        if (questionImagePath != null && phase != 2) {
            if (timed)
                top = countdownTitle2.getHeight() + 6;
            else
                top = 6;
        }
        
        // touched the vertical scroll bar?
        if (x >= screenWidth - 20) {
            // The bar position matches paintCanvas. A tap within the first 89 pixels of the bar,
            // or above it, scrolls up; a tap below scrolls down, in both cases until release.
            int scrollBarY = (viewHeight - GameRes.scrollBarOffImage.getHeight()) >> 1;
            scrollBarY += 60;
            if (y <= scrollBarY+89) {
                scrollBarState = 1;
                scrollDirection = -1;
            }
            else {
                scrollBarState = 2;
                scrollDirection = 1;
            }
        }

        if (phase == 0) {
            // All four boxes are tested, passing the same top and scroll offset used for painting.
            // Tapping the focused answer selects it, while tapping another answer only moves focus
            // and scrolls toward it, so a selection takes two taps. The button submits only when
            // an answer is selected.
            for (int i=0; i < answerRects.length; i++) {

                if (answerRects[i].contains(x, y, 0, top-scrollOffset)) {
                    if (i >= 0 && i <= 2 ) {
                        if (i == focusIndex) {
                            selectedAnswer = focusIndex;
                            noAnswerSelected = false;
                        }
                        else if (i < focusIndex) {
                            focusIndex = i;
                            focusScrolling(-1);
                        }
                        else {
                            focusIndex = i;
                            focusScrolling(1);
                        }
                    }
                    else if (i == 3 && noAnswerSelected == false) {
                        submitPending = true;
                        focusIndex = i;
                    }
                }
            }
        }
        else if (phase == 1) {
            // Only the button reacts in phases 1 and 2, and its step runs on release.
            if (answerRects[3].contains(x, y, 0, top-scrollOffset)) {
                submitPending = true;
                focusIndex = 3;
            }
        }
        else if (phase == 2) {
            if (answerRects[3].contains(x, y, 0, top-scrollOffset)) {
                submitPending = true;
                focusIndex = 3;
            }
        }
    }
    
    /** parse pointer release event */
    public void pointerReleasedEvent(int x, int y) {

        // Release ends scroll-bar scrolling and runs any pending step, as keyReleasedEvent does.
        this.scrollBarState = 0;
        this.scrollDirection = 0;
        
        if (submitPending) {
            submitPending = false;
            if (phase == 0)
                answerQuestion();
            else if (phase == 1)
                nextQuestion();
            else if (phase == 2)
                nextRound();
        }
    }

    /** starts the question timer */
    public void startCountdown() {
        // The percentage is elapsed milliseconds divided by 100, so the bar fills and the question
        // times out after 10000 ms. Clearing countdownPauseMillis makes resumeCountdown do nothing
        // until a pause happens.
        countdownPercent = 0;
        countdownPauseMillis = 0;
        countdownPaused = false;
        countdownStartMillis = System.currentTimeMillis();
        System.out.println("startCountdown() @ "+countdownStartMillis);
    }
    
    /** pause the question timer */
    public void pauseCountdown() {
        // This only records the moment. processCountdown stops updating while countdownPaused is
        // set.
        countdownPaused = true;
        countdownPauseMillis = System.currentTimeMillis();
        System.out.println("pauseCountdown() @ "+countdownPauseMillis);
    }
    
    /** resume the question timer */
    public void resumeCountdown() {
        
        // Only an open question has a running timer, and with no recorded pause there is no paused
        // time to add.
        if (phase != 0)
            return;

        if (countdownPauseMillis <= 0)
            return;
        
        countdownPaused = false;
        System.out.println("resumeCountdown() elapsed "+(System.currentTimeMillis() - countdownPauseMillis));
        // The start is pushed forward by the paused time. Example: start 1000, paused at 4000 and
        // resumed at 9000 gives start 6000, then percent (9000 - 6000) / 100 = 30.
        countdownStartMillis += (System.currentTimeMillis() - countdownPauseMillis);
        countdownPercent = (int)((System.currentTimeMillis() - countdownStartMillis) / 100);
    }
    
    /** updates the question timer */
    public void processCountdown() {

        if (phase != 0)
            return;
        
        if (countdownPaused)
            return;

        // The percentage is elapsed unpaused time in tenths of a second. Capping at 100 keeps the
        // bar within its width, and reaching 100 answers with the current selection.
        countdownPercent = (int)((System.currentTimeMillis() - countdownStartMillis) / 100);

        if (countdownPercent > 100)
            countdownPercent = 100;

        if (countdownPercent >= 100)
            answerQuestion();
    }

    /** called when the application is paused */
    public void stopNotify() {
        // A running question timer freezes while the application is paused, and startNotify
        // resumes it.
        pauseCountdown();
        GameRes.stopSounds();
    }

    /** called when the application is started */
    public void startNotify() {
        resumeCountdown();
    }

    /** shows the popup options menu */
    public void displayPopupMenu() {

        // The list is created on first use and refilled each time, so the joker entry reflects the
        // current state.
        if (popupMenuItems == null)
            popupMenuItems = new Vector();
        popupMenuItems.removeAllElements();
        
        // A joker is offered only for an open rounds-mode question, with a joker left and fewer
        // than two used on it.
        if (gameType == GAME_TYPE_ROUNDS && phase == 0 && jokersRemaining > 0 && jokersUsed < 2)
            popupMenuItems.addElement("Use Joker");
        popupMenuItems.addElement("Return to Main Menu");
        popupMenuSelectedIndex = 0;
        displayPopupMenu = true;
        // The timer freezes while the menu is open. Cancel and item activation both resume it.
        pauseCountdown();
    }

    /** render the options menu */
    public void renderPopupMenu(Graphics g)
    {
        int itemHeight = GameRes.gameFont.getHeight() + 16;
        int height = (itemHeight * popupMenuItems.size()) + 6;
        int left = (screenWidth - 200) / 2;
        int top = (screenHeight - height) / 2;

        // The whole canvas is covered with the tint image in steps of 48 by 64 pixels before the
        // box is drawn.
        for (int x=0; x < getWidth(); x+=48) {
            for (int y=0; y < getHeight(); y+=64) {
                g.drawImage(MasterCanvas.tintImage, x, y, Graphics.TOP | Graphics.LEFT);
            }
        }

        g.setColor(0x666666);
        g.fillRoundRect(left, top, 200, height, 14, 14);
        g.setColor(0x333333);
        int itemY = top+3;
        
        for (int x=0; x < popupMenuItems.size(); x++) {
            
            String item = (String)popupMenuItems.elementAt(x);
            
            // The selected item gets a darker rounded bar and gameFont, while the others use
            // gameBlackFont. Every label is centred on the canvas width.
            if (x == popupMenuSelectedIndex) {
                g.fillRoundRect(left+3, itemY, 200-6, itemHeight, 14, 14);
                GameRes.gameFont.drawString(g, item, (getWidth() - GameRes.gameFont.stringWidth(item)) / 2, (itemY + 7));
            }
            else {
                GameRes.gameBlackFont.drawString(g, item, (getWidth() - GameRes.gameBlackFont.stringWidth(item)) / 2, (itemY + 7));
            }
            
            itemY += itemHeight;
        }
    }

    /** process the options menu selected item */
    public void activatePopupMenu()
    {
        // The menu closes and the timer resumes before the chosen action runs.
        displayPopupMenu = false;
        
        resumeCountdown();
        
        // Items are identified by their label, so these strings must match the ones added in
        // displayPopupMenu.
        String menuItem = (String)popupMenuItems.elementAt(popupMenuSelectedIndex);
        if (menuItem.equals("Use Joker")) {
            jokersRemaining--;
            jokersUsed++;

            GameRes.doSound("joker");

            // A selection or focus on the slot just hidden is dropped.
            if (jokersUsed == 1) {
                if (selectedAnswer == removedAnswer1)
                    selectedAnswer = -1;
                if (focusIndex == removedAnswer1)
                    focusIndex = -1;
            }
            if (jokersUsed == 2) {
                if (selectedAnswer == removedAnswer2)
                    selectedAnswer = -1;
                if (focusIndex == removedAnswer2)
                    focusIndex = -1;
            }
            
            // With no selection, the answer button is disabled, so focus cannot stay on it.
            if (selectedAnswer == -1) {
                noAnswerSelected = true;
                if (focusIndex == 3)
                    focusIndex = -1;
            }
            
            if (jokersRemaining == 1)
                GameRes.displayToast("You have "+jokersRemaining+" joker remaining.");
            else
                GameRes.displayToast("You have "+jokersRemaining+" jokers remaining.");
            // A hidden slot changes the layout, so the boxes and maxScroll are rebuilt.
            measureCanvas();
        }
        else if (menuItem.equals("Return to Main Menu")) {
            quiz.displayMainMenu();
        }
        
    }

    /** stores the game state */
    public void saveState() {
        // The state is stored under the gamestate record while a game runs, and any record is
        // removed once the game has ended. Failures are only printed.
        try {
            if (gameActive)
                RecordManager.save(toByteArray(), "gamestate");
            else if (RecordManager.exists("gamestate"))
                RecordManager.delete("gamestate");
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    /** loads the saved game state if there is one */
    public void loadState() {
        // A missing record leaves the current state as it is. Read errors are ignored, while
        // fromByteArray marks the game inactive if the data cannot be parsed.
        try {
            if (RecordManager.exists("gamestate"))
                 fromByteArray(RecordManager.load("gamestate"));
        }
        catch (Exception e) {
        }
    }

    /** converts the state of this canvas to a byte array 
     * @return a byte[] containing the canvas state
     */
    public byte[] toByteArray() {

        // There is no data to return while no game is active.
        if (!gameActive)
            return null;
        
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        DataOutputStream dataOut = new DataOutputStream(out);
        
        try {
            // The field order here is the record format. fromByteArray reads the same sequence, so
            // any change must be made in both at the same position.
            dataOut.writeInt(phase);
            dataOut.writeLong(countdownStartMillis);
            dataOut.writeLong(countdownPauseMillis);
            dataOut.writeInt(countdownPercent);
            dataOut.writeInt(gameType);
            dataOut.writeBoolean(showAllAnswers);
            dataOut.writeBoolean(timed);
            dataOut.writeInt(roundNumber);
            dataOut.writeInt(questionNumber);
            dataOut.writeInt(questionIndex);
            dataOut.writeInt(questionId);
            dataOut.writeInt(selectedAnswer);
            dataOut.writeBoolean(answeredCorrectly);
            dataOut.writeInt(correctQuestionIds.size());
            for (int x=0; x < correctQuestionIds.size(); x++) {
                dataOut.writeInt(((Integer)correctQuestionIds.elementAt(x)).intValue());
            }
            dataOut.writeInt(correctAnswerIndex);
            dataOut.writeInt(secondAnswerIndex);
            dataOut.writeInt(thirdAnswerIndex);
            dataOut.writeInt(removedAnswer1);
            dataOut.writeInt(removedAnswer2);
            dataOut.writeInt(jokersRemaining);
            dataOut.writeInt(jokersUsed);
            dataOut.writeBoolean(this.gameActive);
            
            // Each array is written as a count followed by its lines, and a null array is written
            // as count 0.
            if (questionLines == null)
                dataOut.writeInt(0);
            else {
                dataOut.writeInt(questionLines.length);
                for (int x=0; x < questionLines.length; x++) {
                    dataOut.writeUTF(questionLines[x]);
                }
            }

            for (int x=0; x < 3; x++) {
                dataOut.writeUTF(answerTexts[x]);
            }
            
            for (int x=0; x < 3; x++) {
                if (answerLines[x] == null)
                    dataOut.writeInt(0);
                else {
                    dataOut.writeInt(answerLines[x].length);
                    for (int y=0; y < answerLines[x].length; y++) {
                        dataOut.writeUTF(answerLines[x][y]);
                    }
                }
            }
            
            if (roundLines == null)
                dataOut.writeInt(0);
            else {
                dataOut.writeInt(roundLines.length);
                for (int x=0; x < roundLines.length; x++) {
                    dataOut.writeUTF(roundLines[x]);
                }
            }
            // Since writeUTF cannot take null, a missing image is stored as an empty string and
            // turned back into null on load.
            dataOut.writeUTF(questionImagePath == null ? "" : questionImagePath);
        }
        catch (Exception e) {
            System.out.println(e.toString());
            e.printStackTrace();
        }
        
        return out.toByteArray();
    }

    /** sets the state of this canvas from a byte array */
    public void fromByteArray(byte data[]) {

        if (data == null)
            return;
        
        DataInputStream dataIn = new DataInputStream(new ByteArrayInputStream(data));
        
        try {
            // Fields are read in exactly the order toByteArray writes them.
            phase = dataIn.readInt();
            countdownStartMillis = dataIn.readLong();
            countdownPauseMillis = dataIn.readLong();
            countdownPercent = dataIn.readInt();
            gameType = dataIn.readInt();
            showAllAnswers = dataIn.readBoolean();
            timed = dataIn.readBoolean();
            roundNumber = dataIn.readInt();
            questionNumber = dataIn.readInt();
            questionIndex = dataIn.readInt();
            questionId = dataIn.readInt();
            selectedAnswer = dataIn.readInt();

            // noAnswerSelected and focusIndex are not stored, so they are rebuilt here. A stored
            // selection enables the button, and the result and summary screens focus it.
            if (selectedAnswer >= 0)
                noAnswerSelected = false;
            
            if (phase == 1 || phase == 2)
                focusIndex = 3;
            else
                focusIndex = -1;
            
            answeredCorrectly = dataIn.readBoolean();
            int size = dataIn.readInt();
            correctQuestionIds.removeAllElements();
            for (int x=0; x < size; x++) {
                correctQuestionIds.addElement(new Integer(dataIn.readInt()));
            }
            correctAnswerIndex = dataIn.readInt();
            secondAnswerIndex = dataIn.readInt();
            thirdAnswerIndex = dataIn.readInt();
            removedAnswer1 = dataIn.readInt();
            removedAnswer2 = dataIn.readInt();
            jokersRemaining = dataIn.readInt();
            jokersUsed = dataIn.readInt();
            this.gameActive = dataIn.readBoolean();

            // A count of 0 leaves the existing questionLines array in place.
            size = dataIn.readInt();
            if (size > 0) {
                questionLines = new String[size];
                for (int x=0; x < size; x++) {
                    questionLines[x] = dataIn.readUTF();
                }
            }

            answerTexts = new String[3];
            for (int x=0; x < 3; x++) {
                answerTexts[x] = dataIn.readUTF();
            }
            
            // The answer arrays are replaced before reading, so the lengths come only from the
            // stored counts.
            answerLines = new String[3][1];
            for (int x=0; x < 3; x++) {
                size = dataIn.readInt();
                if (size > 0) {
                    answerLines[x] = new String[size];
                    for (int y=0; y < size; y++) {
                        answerLines[x][y] = dataIn.readUTF();
                    }
                }
            }
            
            size = dataIn.readInt();
            if (size > 0) {
                roundLines = new String[size];
                for (int x=0; x < size; x++) {
                    roundLines[x] = dataIn.readUTF();
                }
            }
            questionImagePath = dataIn.readUTF();
            // An empty path means the question has no image.
            if (questionImagePath.length() == 0)
                questionImagePath = null;
        }
        catch (Exception e) {
            System.out.println(e.toString());
            e.printStackTrace();
            // A failed read marks the game inactive, so canResume reports false and saveState
            // removes the record.
            this.gameActive = false;
        }
    }

}
