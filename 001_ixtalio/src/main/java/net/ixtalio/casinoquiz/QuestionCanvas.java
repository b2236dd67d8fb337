/*
 * Runs one quiz session on a scrolling canvas as a three-stage state machine: stage 0 shows a
 * question with three shuffled radio answers and a confirm button, stage 1 marks the answers with
 * ticks and crosses, and stage 2 reports the end of a ten-question round. Key and pointer handlers
 * only arm confirmPressed when a key goes down, and the matching release calls answerQuestion,
 * nextQuestion or nextRound, depending on the stage. paintCanvas draws from the wrapped lines and
 * rectangles that loadQuestion and measureCanvas prepare, so those must run before the first paint
 * of a question or round summary. processFrame runs the per-frame scroll physics and the optional
 * ten-second countdown, which pauses while the popup menu is open or the canvas is hidden. The
 * whole session can be flattened to bytes and restored through the record store, so an interrupted
 * game can be resumed.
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

public class QuestionCanvas extends RunnableCanvas
{
    public static final boolean debug = false;
    
    /**
     * In rounds mode, ten questions form a round that is passed with five correct answers, and
     * jokers are available; continuous mode clears each correct question in QuizDB at once and has
     * no round summary.
     */
    public static final int GAME_TYPE_ROUNDS = 0;
    public static final int GAME_TYPE_CONTINUOUS = 1;
    
    /**
     * All of these images are loaded together by loadResources and dropped together by
     * purgeResources; loadQuestion and measureCanvas read their sizes, so they need the images to
     * be loaded first.
     */
    private Image radioOff;
    private Image radioOn;
    private Image radioSelected;
    private Image radioSelected2;
    private Image answerButton;
    private Image answerButtonDisabled;
    private Image buttonSelected;
    private Image nextQuestionButton;
    private Image nextRoundButton;
    private Image tick;
    private Image cross;
    private Image roundClear;    
    private Image questionCountdownTitle;
    private Image progressBar;
    
    private Quiz quiz;    
    /**
     * Set by newGame and cleared by resetGame or a failed restore; canResume and toByteArray both
     * depend on it.
     */
    private boolean gameInProgress = false;
    private int gameType = GAME_TYPE_ROUNDS;
    private boolean showAllAnswers = true;
    private boolean countdownEnabled = false;
    
    /**
     * Only ever reset to zero, in pointerReleasedEvent.
     */
    private int pointerState = 0;
    
    /**
     * scrollOffset is how many pixels the content is shifted up, kept between 0 and maxScroll by
     * processFrame; scrollSpeed is its change per frame, and scrollKeyDirection is -1, 0 or 1
     * while an up or down key is held.
     */
    private int scrollOffset = 0;
    private int scrollSpeed = 0;
    private int scrollKeyDirection = 0;    
    /**
     * Largest allowed scrollOffset, computed by measureCanvas from contentHeight and never
     * negative.
     */
    private int maxScroll = 0;
    private int canvasWidth = 0;
    private int contentHeight = 0;
    
    /**
     * Entries 0 to 2 hold the on-canvas rows of the three answer slots, and entry 3 holds the
     * confirm or next button; focusScrolling reads their top edges to decide how far to scroll.
     */
    private Rect answerRects[] = new Rect[4];

    
    /**
     * Public popup state: the menu labels, the highlighted row, and whether the overlay is drawn
     * and takes all key input.
     */
    public Vector popupMenuItems = null;
    public int popupMenuSelectedIndex=0;
    public boolean displayPopupMenu = false;     
    
    private int roundNumber = 0;
    private boolean countdownPaused = false;    
    /**
     * Starts at 100 so processFrame does not run the countdown until startCountdown resets it to
     * 0.
     */
    private int countdownPercent = 100;
    private Question currentQuestion;
    /**
     * questionNumber counts questions within the current round or game and is shown one-based,
     * while questionIndex is the position in the cached question set from QuestionsDB; both start
     * at -1 so the first nextQuestion makes them 0.
     */
    private int questionNumber = 0;
    private int questionIndex = 0;
    /**
     * Display slot (0 to 2) of the chosen answer, or -1 when nothing is chosen.
     */
    private int selectedAnswer = -1;
    private int questionId = 0;
    private boolean answeredCorrectly = false;
    /**
     * In rounds mode, holds the ids (as Integer) of questions answered correctly in the current
     * round; they are passed to QuizDB only if the round is passed.
     */
    private Vector clearedQuestions;
    /**
     * Display slot of each of the source answers; answer1 is the correct one, because
     * answerQuestion compares the selection against answer1Position only.
     */
    private int answer1Position = 0;
    private int answer2Position = 1;    
    private int answer3Position = 2;
    private String questionLines[];
    private String answerTexts[] = new String[3];    
    /**
     * Wrapped lines of each display slot's answer text; a slot with more than one line uses the
     * taller radioSelected2 row height in layout and painting.
     */
    private String answerLines[][] = new String[3][1];
    private String roundMessageLines[];
    /**
     * The two display slots that the first and the second joker hide; nextQuestion picks them from
     * the slots not holding the correct answer, so a joker never removes it.
     */
    private int jokerSlot1 = 0, jokerSlot2 = 1;
    /**
     * jokersRemaining carries across questions and rounds; jokersUsed counts jokers spent on the
     * current question (0, 1 or 2) and is reset by nextQuestion.
     */
    private int jokersRemaining = 0, jokersUsed = 0;
   
    /**
     * Keyboard focus: -1 for none, 0 to 2 for an answer slot, 3 for the button under the answers.
     */
    private int focusIndex = -1;
    /**
     * Set when FIRE or the left soft key goes down; the action runs on the following key or
     * pointer release, which clears it.
     */
    private boolean confirmPressed = false;
    private boolean noAnswerSelected = true;
    
    /**
     * 0 while the question is open, 1 while the result is shown, 2 on the round summary.
     */
    private int stage = 0;
    public boolean resourcesLoaded = false;
    
    private String imagePath = null;
    private Image questionCountdownTitle2;
    private Image progressBar2;
    
    /**
     * Pending automatic scroll set by focusScrolling: the remaining distance in pixels and its
     * direction, used up six pixels at a time by processFrame.
     */
    public int autoScrollDirection = 0;
    public int autoScrollAmount = 0;
    
    /**
     * Wall-clock times in milliseconds; countdownStart is moved forward by the length of each
     * pause, so elapsed time excludes paused periods.
     */
    private long countdownStart = 0;
    private long countdownPauseStart = 0;

    public QuestionCanvas(Quiz quiz)
    {
        this.quiz = quiz;
        gameInProgress = false;
        clearedQuestions = new Vector();
        // The width is read once, so wrapping and button centring use the screen width known when
        // the canvas is built.
        canvasWidth = RunnableCanvas.screenWidth;
    }
 
    public void loadResources()
    {
        // Repeat calls are cheap: the images are only loaded again after purgeResources has
        // cleared the flag.
        if (resourcesLoaded)
        {
            return;
        }
        
        radioOff = loadImage("/radio_off.png");
        radioOn = loadImage("/radio_on.png");
        radioSelected = loadImage("/radio_selected.png");
        radioSelected2 = loadImage("/radio_selected2.png");
        
        answerButton = loadImage("/answer_button.png");
        answerButtonDisabled = loadImage("/answer_button_disabled.png");
        nextQuestionButton = loadImage("/nextquestion_button.png");
        nextRoundButton = loadImage("/nextround_button.png");
        
        tick = loadImage("/tick.png");
        cross = loadImage("/cross.png");
        buttonSelected = loadImage("/button_selected.png");
        
        questionCountdownTitle = loadImage("/question_countdown_title.png");
        progressBar = loadImage("/progress_bar.png");
        roundClear = loadImage("/round_clear.png");
        
        questionCountdownTitle2 = loadImage("/question_countdown_title2.png");
        progressBar2 = loadImage("/progress_bar2.png");
        
        resourcesLoaded = true;
    }

    public void purgeResources()
    {
        // Clearing the flag first makes paintCanvas skip drawing instead of using the now null
        // images.
        resourcesLoaded = false;
        
        answerButtonDisabled = null;
        buttonSelected = null;
        answerButton = null;
        nextQuestionButton = null;
        radioSelected2 = null;
        radioSelected = null;
        radioOn = null;
        radioOff = null;
        cross = null;
        tick = null;
        progressBar = null;
        questionCountdownTitle = null;
        roundClear = null;
        nextRoundButton = null;
        progressBar2 = null;
        questionCountdownTitle2 = null;
    }
    
    public void newGame(int gameType, boolean countdownEnabled, boolean showAllAnswers)
    {
        this.gameType = gameType;
        this.countdownEnabled = countdownEnabled;
        this.showAllAnswers = showAllAnswers;          
        // Both counters start at -1 so the nextQuestion call below raises them to 0, and the -1
        // value also triggers the starting whistle there.
        this.questionNumber = -1;
        this.roundNumber = 0;
        this.questionIndex = -1;
        this.gameInProgress = true;        
        this.clearedQuestions.removeAllElements();
        // Only rounds mode grants the two starting jokers; in continuous mode the value is left as
        // it was, but the joker menu item is offered only in rounds mode.
        if (gameType == GAME_TYPE_ROUNDS)
        {
            jokersRemaining = 2;
        }
        
        // Starts the first question straight away, so resources must already be loaded for
        // loadQuestion and measureCanvas.
        nextQuestion();        
    }
    
    public int getQuestionsPerRound()
    {
        // Returns 10 for rounds mode and 50 for any other game type.
        if (gameType == GAME_TYPE_ROUNDS)
        {
            return 10;
        }
        else
        {            
            return 50;
        }
    }
    
    public boolean canResume()
    {
        return gameInProgress;
    }
    
    public void answerQuestion()
    {    
        answeredCorrectly = false;
        
        // A choice is right only when its slot holds answer1; a timed-out question with
        // selectedAnswer still -1 never matches, so it counts as wrong.
        if (selectedAnswer == answer1Position)
        {
            answeredCorrectly = true; 
            
            // In rounds mode the id is only buffered until the round result is known; continuous
            // mode records it in QuizDB immediately.
            if (gameType == GAME_TYPE_ROUNDS)
            {
                clearedQuestions.addElement(new Integer(questionId));    
            }
            else 
            {
                QuizDB.clearQuestion(questionId);
            }
        }  
        
        if (answeredCorrectly)
        {
            GameRes.doSound("applause");
        }
        else
        {
            GameRes.doSound("incorrect");
        }
        
        System.out.println("Question answered corrected: " + answeredCorrectly);
        
        // The result stage is drawn from the top again, with focus on the next-question button.
        resetScrolling();
        focusIndex = 3;        
        stage = 1;
    }
    
    public void nextQuestion()
    {           
        resetScrolling();
        
        // questionNumber 9 means the tenth question of the round has just been answered, so the
        // round ends here instead of loading another question.
        if (gameType == GAME_TYPE_ROUNDS && questionNumber == 9)
        {                        
            // Pass mark is five of ten; only then are the buffered question ids written to QuizDB
            // as cleared.
            if (clearedQuestions.size() >= 5)
            {
                for (int i=0; i<clearedQuestions.size(); i++)
                {
                    QuizDB.clearQuestion(((Integer)clearedQuestions.elementAt(i)).intValue());
                }                
                
                GameRes.doSound("whistle_end_win");
            }
            else
            {                
                GameRes.doSound("whistle_end_lose");
            }
            
            stage = 2;        
            // measureCanvas builds roundMessageLines for stage 2, which renderRoundComplete needs.
            measureCanvas();
                        
            return;
        }            
        
        if (questionNumber == -1)
        {
            GameRes.doSound("whistle_start");
        }
        
        // When the last cached question has been used (for example, 20 cached and questionIndex
        // 19), the index is rewound and a new set is requested from quiz, and nothing else in this
        // call changes.
        if (QuestionsDB.numQuestionsCached() == questionIndex+1)
        {
            questionIndex = -1;            
            quiz.loadNextQuestionSet();            
            return;
        }
        
        // Choose what order the answers will be in
        answer1Position = QuizDB.rnd(3);
        int rand = QuizDB.rnd(2);
        if (answer1Position == 0)
        {
            answer2Position = (rand == 0) ? 1 : 2;
            answer3Position = (rand == 0) ? 2 : 1;
        }
        else if (answer1Position == 1)
        {            
            answer2Position = (rand == 0) ? 0 : 2;
            answer3Position = (rand == 0) ? 2 : 0;            
        }
        else if (answer1Position == 2)
        {
            answer2Position = (rand == 0) ? 0 : 1;
            answer3Position = (rand == 0) ? 1 : 0;
        }
            
        // Decide which slot the joker will disable
        rand = QuizDB.rnd(2);
        if (answer1Position == 0)
        {
            jokerSlot1 = (rand == 0) ? 1 : 2;
            jokerSlot2 = (rand == 0) ? 2 : 1;
        }
        else if (answer1Position == 1)
        {
            jokerSlot1 = (rand == 0) ? 0 : 2;
            jokerSlot2 = (rand == 0) ? 2 : 0;
        }
        else if (answer1Position == 2)
        {
            jokerSlot1 = (rand == 0) ? 0 : 1;
            jokerSlot2 = (rand == 0) ? 1 : 0;
        }
        
        // The countdown restarts for every new question when enabled.
        if (countdownEnabled)
        {
            startCountdown();
        }
        
        stage = 0;
        // These resets put the question stage back to a clean state: no choice, no jokers spent on
        // this question, and focus on the first answer.
        questionNumber++;
        questionIndex++;
        jokersUsed = 0;
        noAnswerSelected = true;
        confirmPressed = false;
        answeredCorrectly = false;
        selectedAnswer = -1;
        focusIndex = 0;
        
        // loadQuestion must run before measureCanvas, because the layout depends on the freshly
        // wrapped question and answer lines.
        loadQuestion();
        
        measureCanvas(); 
    }
    
    public void loadQuestion()
    {
        // Question text and id come from the cached set at questionIndex, so the index must
        // already have been advanced by nextQuestion.
        currentQuestion = QuestionsDB.getQuestion(questionIndex);
        
        // Get the question id
        questionId = QuestionsDB.getQuestionId(questionIndex);
        
        // Format the question text
        questionLines = GameRes.whiteFont.wrap(currentQuestion.question, canvasWidth - 20);
               
        // Store the image name
        imagePath = currentQuestion.image;        
        
        // Randomize Answer Positions
        for (int i=0; i<3; i++)
        {
            // Copies each source answer into its shuffled slot; with positions 2, 0, 1, slot 0
            // gets answer2, slot 1 gets answer3 and slot 2 gets answer1.
            if (answer1Position == i)
            {                
                answerTexts[i] = currentQuestion.answer1; 
            }        
            else if (answer2Position == i)
            {
                answerTexts[i] = currentQuestion.answer2; 
            }
            else if (answer3Position == i)
            {
                answerTexts[i] = currentQuestion.answer3; 
            }
        }
        
        // Format the answer text
        for (int i=0; i<3; i++)
        {                
            // Answers wrap to the highlight row width minus the radio width and 15 pixels of
            // padding; for example, a 220 px row and a 20 px radio leave 185 px of text.
            answerLines[i] = GameRes.whiteFont.wrap(answerTexts[i], 
                radioSelected.getWidth() - 15 - radioOn.getWidth());
        }
        
        System.out.println("Ordered Answer 1: " + answerTexts[answer1Position]);
        System.out.println("Ordered Answer 2: " + answerTexts[answer2Position]);
        System.out.println("Ordered Answer 3: " + answerTexts[answer3Position]);
        System.out.println("Sorted Answer 1: " + answerTexts[0]);
        System.out.println("Sorted Answer 2: " + answerTexts[1]);
        System.out.println("Sorted Answer 3: " + answerTexts[2]);
        System.out.println("Answer Positions: " + answer1Position + ", " + answer2Position + ", " + answer3Position);
    }
    
    public void nextRound()
    {
        // Advancing is refused below five cleared questions, which matches renderRoundComplete
        // drawing the next-round button only at five or more.
        if (clearedQuestions != null)
        {
            if (clearedQuestions.size() < 5)
            {
                return;
            }
        }
        
        roundNumber++;
        // Each passed round grants one more joker and raises the stored best round count when it
        // is exceeded.
        jokersRemaining++;
        
        if (roundNumber > QuizDB.getMaximumRoundsCleared())
        {
            QuizDB.setMaximumRoundsCleared(roundNumber);
        }
        
        // Both counters go back to -1 as in newGame, and a fresh question set is requested for the
        // new round.
        clearedQuestions.removeAllElements();               
        questionIndex = -1;
        questionNumber = -1;
        quiz.loadNextQuestionSet();        
    }
    
    public void measureCanvas()
    {     
        contentHeight = 0;
        
        // Heights are summed in the same order that renderQuestion draws them, so contentHeight
        // and the answer rectangles track the painted layout.
        if (stage == 0)
        {
            // "Round X - Question Y
            contentHeight += GameRes.gameFont.getHeight() + 5;             
            // "Progress: X out Y correct"
            contentHeight += GameRes.whiteFont.getHeight() + 5;            
            // Wrapped Question Text
            contentHeight += questionLines.length * GameRes.whiteFont.getHeight() + 5;  
            
            // Image
            if (imagePath != null)
            {
                contentHeight += GameRes.QUESTION_IMAGE_HEIGHT;
            }
            
            // Radio Buttons
            for (int i=0; i<3; i++)
            {
                // Slots hidden by a used joker get a 1×1 rectangle off screen, so they take no
                // height and no layout space.
                if (jokersUsed > 0 && i == jokerSlot1)
                {
                    answerRects[i] = new Rect(-100,-100,1,1); 
                }
                else if (jokersUsed == 2 && i == jokerSlot2)
                {
                    answerRects[i] = new Rect(-100,-100,1,1); 
                }
                else if (answerLines[i].length > 1)
                {
                    // Each rectangle stores left, top, right and bottom in content coordinates,
                    // before scrollOffset is applied; focusScrolling compares their tops against
                    // the middle of the screen.
                    answerRects[i] = new Rect(0,contentHeight,canvasWidth,contentHeight+radioSelected2.getHeight());
                    contentHeight += radioSelected2.getHeight();
                }
                else
                {
                    answerRects[i] = new Rect(0,contentHeight,canvasWidth,contentHeight+radioSelected.getHeight());
                    contentHeight += radioSelected.getHeight();
                }
            }   
        }
        else if (stage == 1)
        {
            // "Well Done(Bad Luck)!" / "Round X - Well Done(Bad Luck)!"
            contentHeight += GameRes.gameFont.getHeight() + 5;  
            // "Progress: X out Y correct"
            contentHeight += GameRes.whiteFont.getHeight() + 5;             
            // Question Text
            contentHeight += questionLines.length * GameRes.whiteFont.getHeight() + 5;
            
            // Image
            if (imagePath != null)
            {
                contentHeight += GameRes.QUESTION_IMAGE_HEIGHT;
            }
                         
            // Radio Buttons (with immediate results)
            for (int i=0; i<3; i++)
            {
                // The condition reduces to showAllAnswers or i being the chosen slot, so with
                // showAllAnswers off only the chosen answer takes space, and none does if the
                // countdown ran out with nothing chosen.
                if (!(showAllAnswers || (!showAllAnswers && i == selectedAnswer)))
                {
                    continue; 
                }                
                
                if (jokersUsed > 0 && i == jokerSlot1)
                {                    
                    continue;
                }
                else if (jokersUsed == 2 && i == jokerSlot2)
                {
                    continue; 
                }                
                
                if (answerLines[i].length > 1)
                {
                    contentHeight += radioSelected2.getHeight();
                }
                else
                {
                    contentHeight += radioSelected.getHeight();
                }             
                
            }                                
        }
        else if (stage == 2)
        {
            // Header Image
            String message = "You have scored " + clearedQuestions.size() + " out of 10\n\n";
            
            // The summary text is built from the same five-of-ten pass mark that nextQuestion used
            // to choose the win or lose sound.
            if (clearedQuestions.size() >= 5)
            {
                message += "Well Done!\n\nYou have qualified for the next round";
            }
            else
            {
                message += "Better Luck Next Time\n\nYou have not qualified for the next round";
            }            

            // Wrapped here rather than in the renderer, so renderRoundComplete depends on this
            // method having run in stage 2.
            roundMessageLines = GameRes.gameFont.wrap(message, canvasWidth - 20);            
            // The header image, with a 15 px gap and a 10 px gap after the message, matches the
            // offsets used in renderRoundComplete.
            contentHeight += roundClear.getHeight() + 15;            
            
            contentHeight += (roundMessageLines.length * GameRes.gameFont.getHeight()) + 10;            
        }
        
        // Five pixels of space come before the button row in every stage.
        contentHeight += 5;        
           
        // "ANSWER" button
        int x = (canvasWidth - buttonSelected.getWidth()) >> 1;
        // The button rectangle is as large as the selection highlight and centred horizontally; it
        // is always stored at index 3.
        answerRects[3] = new Rect(x,contentHeight,x+buttonSelected.getWidth(),contentHeight+buttonSelected.getHeight());                        
        contentHeight += buttonSelected.getHeight() + 10;
        
        // Adjust for bottom menu bar
        maxScroll = contentHeight - (RunnableCanvas.screenHeight - 90);    
                
        // The visible area is taken as the screen height less 90 px, so with a 320 px screen and
        // 400 px of content maxScroll is 400 - 230 = 170; short content clamps to 0 and cannot
        // scroll.
        if (maxScroll < 0)
        {
            maxScroll = 0;
        }     
    }
    
    public void resetScrolling()
    {
        scrollOffset = 0;
        scrollSpeed = 0;
        scrollKeyDirection = 0;
        autoScrollAmount = 0;
        autoScrollDirection = 0;
    }
    
    public void resetGame()
    {
        gameInProgress = false;
    }
    
    public void focusScrolling(int direction)
    {
        // Target line for a focused element: 20 px below the vertical centre, so on a 320 px
        // screen it is 180.
        int focusMiddle = (RunnableCanvas.screenHeight >> 1) + 20;
      
        // With no focus (-1) there is no rectangle to align to, so no automatic scroll is set.
        if (focusIndex < 0 || focusIndex > 3)
        {
            return;
        }
        
        // Distance in content pixels from the element's top to the target line; with a top of 300
        // and a target of 180 this is 120, meaning the content should move up by 120.
        autoScrollAmount = answerRects[focusIndex].top - focusMiddle;
        
        // Moving up onto the first answer always scrolls fully back to the top, so the question
        // text above it comes into view.
        if (focusIndex == 0 && direction == -1)
        {     
            autoScrollDirection = -1;
            autoScrollAmount = -scrollOffset;
            return;
        }        
        
        if (autoScrollAmount < 0 && direction == -1) // Move up to see answer
        {
            autoScrollDirection = -1;
            
            // The upward scroll is clamped so scrollOffset cannot drop below zero; at offset 50
            // with an amount of -80, it becomes -50.
            if ((scrollOffset + autoScrollAmount) < 0)
            {    
                autoScrollAmount = -scrollOffset;
            }
        }        
        else if (autoScrollAmount > 0 && direction == 1) // Move down to see answer
        {
            autoScrollDirection = 1;
            
            // The downward scroll is clamped to the remaining scroll room; at offset 100 with an
            // amount of 120 and maxScroll 170, it becomes 70.
            if ((scrollOffset + autoScrollAmount) > maxScroll)
            {
                autoScrollAmount = maxScroll - scrollOffset;                
            }
        }
        else
        {            
            // No scroll when the element is already on the side being moved toward, for example
            // moving down to a row that is above the target line.
            autoScrollDirection = 0;
        }
    }
    
    public void processFrame(int frame)
    {       
        GameRes.processToasts();
        
        // Automatic scrolling drives the same physics as a held key: it sets the direction and
        // resets the speed to 6 each frame, and the acceleration step below then raises it by one
        // before it is added to the offset.
        if (autoScrollAmount != 0)
        {
            if (autoScrollDirection == 1)
            {
                scrollKeyDirection = 1;
                // autoScrollAmount shrinks by six each frame, and the simulated key is released
                // once it reaches zero, after which the speed decays by one per frame.
                scrollSpeed = 6;
                autoScrollAmount -= scrollSpeed;
                
                if (autoScrollAmount <= 0)
                {
                    autoScrollAmount = 0;
                    autoScrollDirection = 0;
                    scrollKeyDirection = 0;
                }
            }
            else if (autoScrollDirection == -1)
            {
                scrollKeyDirection = -1;                    
                scrollSpeed = -6;
                // Subtracting a negative speed moves a negative amount toward zero; -30 reaches
                // zero after five frames.
                autoScrollAmount -= scrollSpeed;
                
                if (autoScrollAmount >= 0)
                {
                    autoScrollAmount = 0;
                    autoScrollDirection = 0;
                    scrollKeyDirection = 0;
                }
            }
        }
        
        /**
            Scrolling Physics    
            
            Accelerate up to 12 pixels per frame then decelerate to
            0 when the key is released
        */
        if ((scrollKeyDirection == 1) && (scrollSpeed < 12))
        {                                
           scrollSpeed++;                                    
        } 
        else if ((scrollKeyDirection == -1) && (scrollSpeed > -12))
        {                                
           scrollSpeed--;                        
        }
        else if ((scrollKeyDirection == 0) && (scrollSpeed != 0))
        {                                
           if (scrollSpeed < 0)
           {
               scrollSpeed++;
           }
           else
           {
               scrollSpeed--;  
           }
        }
        
        // A held key accelerates by one per frame up to 12, so after 12 frames of holding the
        // content moves 12 px per frame; on release it coasts to a stop over as many frames as its
        // speed.
        scrollOffset += scrollSpeed;
        
        // If they've scrolled in the opposite direction, stop them when they get back to the top
        if (scrollOffset < 0)
        {
            scrollOffset = 0;   
        }        
        
        // Don't allow scrolling past the end of the question list
        if (scrollOffset > maxScroll)
        {
            scrollOffset = maxScroll;
        }      

        if (stage == 0)
        {
            // Make sure the countdown keeps enqueuing until we are in the answer stage
            if (countdownEnabled && (countdownPercent < 100))
            {
                // The countdown only runs while the question is open and has not reached 100
                // percent, which also stops it once it has timed out.
                processCountdown();
            }
        }                                
    }
        
    public void paintCanvas(Graphics g, int w, int h)
    {         
        // Skips painting entirely while the images are purged, since every branch below draws
        // them.
        if (!resourcesLoaded)
        {
            return;
        }
        
        int y;

        // Paint background
        g.setColor(MenuCanvas.BACKGROUND_COLOUR);
        g.fillRect(0,0,w,h);

        // Paint background image
        if (h < GameRes.bgImage.getHeight())
        {
            // A background taller than the canvas is drawn from the top, otherwise it is aligned
            // to the bottom edge.
            g.drawImage(GameRes.bgImage,0,0,Graphics.TOP | Graphics.LEFT);
        }
        else
        {
            g.drawImage(GameRes.bgImage,0,h-GameRes.bgImage.getHeight(),Graphics.TOP | Graphics.LEFT);
        }
        
        // Paint Title Text Image / Countdown Image
        y = GameRes.quizTitleImage.getHeight() + 3 - scrollOffset;
                
        if (stage == 0)
        {                      
            // With a question image the title banner is not drawn, so content starts 3 px from the
            // top, or below the compact countdown header when the countdown is on.
            if (imagePath != null)
            {
                if (countdownEnabled)
                {
                    y = questionCountdownTitle2.getHeight() + 3 - scrollOffset;
                }
                else
                {
                    y = 3 - scrollOffset;
                }
            }
            
            renderQuestion(g, w, h, y);
        }
        else if (stage == 1)
        {            
            if (imagePath != null)
            {
                if (countdownEnabled)
                {
                    y = questionCountdownTitle2.getHeight() + 3 - scrollOffset;
                }
                else
                {
                    y = 3 - scrollOffset;
                }
            }
            
            renderAnswer(g, w, h, y);
        }
        else if (stage == 2)
        {            
            renderRoundComplete(g, w, h, y);
        }  
        
        // Header overlays are drawn after the content, so scrolled content slides beneath them.
        if (countdownEnabled && ((stage == 0) || (stage == 1)))
        {            
            if (imagePath != null)
            {
                g.drawImage(questionCountdownTitle2,0,0,Graphics.TOP | Graphics.LEFT);
    
                // Draw progress bar
                g.setClip(49,0,(progressBar2.getWidth() * countdownPercent) / 100, progressBar2.getHeight());
                // The clip width shows the elapsed share of the bar, for example a 120 px bar at
                // 40 percent reveals 48 px; the clip is reset to the full canvas afterwards.
                g.drawImage(progressBar2,49,0,Graphics.TOP | Graphics.LEFT); 
            }
            else
            {
                g.drawImage(questionCountdownTitle,0,0,Graphics.TOP | Graphics.LEFT);
    
                // Draw progress bar
                g.setClip(80,38,(progressBar.getWidth() * countdownPercent) / 100, progressBar.getHeight());    
                g.drawImage(progressBar,80,38,Graphics.TOP | Graphics.LEFT); 
            }
            
            // Restore original clip region
            g.setClip(0,0,w,h);
            
        }
        else if (imagePath != null && stage != 2)
        {
            // Do nothing
        }
        else
        {            
            // The standard title banner is shown when no countdown header applies and either there
            // is no question image or the round summary is on screen.
            g.drawImage(GameRes.quizTitleImage,0,0,Graphics.TOP | Graphics.LEFT);      
        }                
                        
      // Draw Toolbar
        if (GameRes.menuBarImage != null)
        {
            // The menu bar is drawn over the bottom of the content, which is why measureCanvas
            // subtracts space from the visible height.
            g.drawImage(GameRes.menuBarImage,0,h - GameRes.menuBarImage.getHeight(),Graphics.TOP | Graphics.LEFT);      
        }
              
        // Render overlay (if visible)
        if (displayPopupMenu)
        {
            // While the popup is open, its own soft-key labels replace the stage labels.
            renderPopupMenu(g);    
            
            drawLeftCommand (g, Strings.CMD_SELECT, GameRes.gameFont);  
            drawRightCommand(g, Strings.CMD_CANCEL, GameRes.gameFont);             
        }
        else
        {
            // The left soft key label follows the stage, and on the summary it appears only when
            // the round was passed, matching nextRound's check.
            if (stage == 0)
            {
                drawLeftCommand (g, Strings.CMD_SELECT, GameRes.gameFont); 
            }
            else if (stage == 1)
            {
                drawLeftCommand (g, Strings.CMD_NEXT_QUESTION, GameRes.gameFont);
            }
            else if (stage == 2 && (clearedQuestions.size() >= 5))
            {
                 drawLeftCommand (g, Strings.CMD_NEXT_ROUND, GameRes.gameFont);
            }                       
            
            drawRightCommand(g, Strings.CMD_OPTIONS, GameRes.gameFont);            
        }
                             
        GameRes.renderToasts(g);
    }
    
    public void renderQuestion(Graphics g, int w, int h, int y)
    {       
        // Group (or Round if appropriate)
        if (gameType == GAME_TYPE_ROUNDS)
        {
            // Round and question numbers are stored from zero and shown from one.
            GameRes.gameFont.drawString(g, "Round " + (roundNumber + 1) + " - Question " + (questionNumber + 1), 10, y); 
        }
        else
        {
            GameRes.gameFont.drawString(g, "Question " + (questionNumber + 1), 10, y);
        }
        
        y += GameRes.gameFont.getHeight(); 
        
        // Progress
        if (gameType == GAME_TYPE_ROUNDS)
        {
            // Rounds mode shows this round's count out of ten; continuous mode shows the stored
            // overall progress from QuizDB.
            GameRes.whiteFont.drawString(g, "Progress: " + clearedQuestions.size() + " out of 10 correct", 10, y); 
        }
        else
        {
            GameRes.whiteFont.drawString(g, "Progress: " + QuizDB.getProgress() + " out of " + QuizDB.getTotalQuestions() + " correct", 10, y);
        }
        
        y += GameRes.whiteFont.getHeight() + 5; 
               
        // The question image is drawn before the question text, and the same height is reserved
        // for it in measureCanvas.
        if (imagePath != null)
        {
            GameRes.renderQuestionImage(g, imagePath, w, h, y);
            y += GameRes.QUESTION_IMAGE_HEIGHT;
        }
        
        // Question Text
        for (int i=0; i<questionLines.length; i++)
        {
            GameRes.whiteFont.drawString(g, questionLines[i], 10, y);                     
            y += GameRes.whiteFont.getHeight(); 
        }
        
        y += 5;
        
        // Render answers
        for (int i=0; i<3; i++)
        {
            // Slots hidden by jokers are skipped, so the remaining answers move up to close the
            // gap.
            if (jokersUsed > 0 && i == jokerSlot1)
            {                
                continue;  
            }
            else if (jokersUsed == 2 && i == jokerSlot2)
            {   
                continue;  
            }                        
            
            y += renderAnswerRadio(g, answerLines[i], y, (focusIndex == i), (selectedAnswer == i));                      
        }
        
        // Render confirm button
        int x = (canvasWidth - buttonSelected.getWidth()) >> 1;
        
        // Before an answer is chosen, only the disabled button is drawn, with no focus highlight.
        if (noAnswerSelected)
        {
            g.drawImage(answerButtonDisabled, x+8, y+8, Graphics.TOP | Graphics.LEFT);
        }
        else
        {        
            // Render selection under button
            if (focusIndex == 3)
            {
                g.drawImage(buttonSelected, x, y, Graphics.TOP | Graphics.LEFT);
            }

            // Render button
            if (confirmPressed)
            {
                // When pressed, only the copy at +8 is drawn; unpressed, a second copy at +7 is
                // drawn over it, so the button appears to sink by one pixel while held.
                g.drawImage(answerButton, x+8, y+8, Graphics.TOP | Graphics.LEFT);
            }
            else
            {
                g.drawImage(answerButton, x+8, y+8, Graphics.TOP | Graphics.LEFT);
                g.drawImage(answerButton, x+7, y+7, Graphics.TOP | Graphics.LEFT);
            }        
        }
    }
    
    public int renderAnswerRadio(Graphics g, String lines[], int y, boolean selected, boolean checked)
    {
        // Vertical offset that centres a text line in the radio image; a 24 px radio with a 14 px
        // font gives 5.
        int midHeight = (radioOff.getHeight() - GameRes.whiteFont.getHeight()) >> 1;     
        
        if (selected)
        {            
            if (lines.length > 1)
            {
                g.drawImage(radioSelected2, 5, y, Graphics.TOP | Graphics.LEFT);   
            }
            else
            {
                g.drawImage(radioSelected, 5, y, Graphics.TOP | Graphics.LEFT);
            }
        }
            
        // Draw radio
        g.drawImage((checked ? radioOn : radioOff), 10, y + 4, Graphics.TOP | Graphics.LEFT);  
              
        // Draw answer text
        for (int i=0; i<lines.length; i++)
        {
            // Each wrapped line is drawn one font height below the previous one, starting 4 px
            // plus midHeight below the row top.
            GameRes.whiteFont.drawString(g, lines[i], 40, y + 4 + midHeight);            
            y += GameRes.whiteFont.getHeight();
        }  
        
        // The returned row height depends only on the line count, matching the height
        // measureCanvas adds for the same slot.
        if (lines.length > 1)
        {
            return radioSelected2.getHeight();                  
        }
        else
        {
            return radioSelected.getHeight();          
        }
    }
    
    public void renderAnswer(Graphics g, int w, int h, int y)
    {
        String title = "Well Done!";
        
        if (!answeredCorrectly)
        {
            title = "Bad Luck!";
        }
         
        // Group (or Round if appropriate)
        if (gameType == GAME_TYPE_ROUNDS)
        {
            title = "Round " + (roundNumber + 1) + " - " +  title;
        }
        
        GameRes.gameFont.drawString(g, title, 10, y);                     
        y += GameRes.gameFont.getHeight(); 
        
        // Progress
        if (gameType == GAME_TYPE_ROUNDS)
        {
            GameRes.whiteFont.drawString(g, "Progress: " + clearedQuestions.size() + " out of 10 correct", 10, y);
        }
        else
        {
            GameRes.whiteFont.drawString(g, "Progress: " + QuizDB.getProgress() + " out of " + QuizDB.getTotalQuestions() + " correct", 10, y);
        }
        
        y += GameRes.whiteFont.getHeight() + 5; 
               
        if (imagePath != null)
        {
            GameRes.renderQuestionImage(g, imagePath, w, h, y);
            y += GameRes.QUESTION_IMAGE_HEIGHT;
        }
        
        for (int i=0; i<questionLines.length; i++)
        {
            GameRes.whiteFont.drawString(g, questionLines[i], 10, y);                     
            y += GameRes.whiteFont.getHeight(); 
        }
        
        y += 5;
        
        // Render answers
        int midHeight = (radioOff.getHeight() - GameRes.whiteFont.getHeight()) >> 1;   
        
        for (int i=0; i<3; i++)
        {
            // Uses the same visibility rules as measureCanvas stage 1, so both skip exactly the
            // same slots.
            if (!(showAllAnswers || (!showAllAnswers && i == selectedAnswer)))
            {   
                continue;                
            }
            
            if (jokersUsed > 0 && i == jokerSlot1)
            {                    
                continue;
            }
            else if (jokersUsed == 2 && i == jokerSlot2)
            {   
                continue;
            }
            
            // The highlight marks the player's choice, not the keyboard focus, in the result view.
            if (i == selectedAnswer)
            {            
                if (answerLines[i].length > 1)
                {
                    g.drawImage(radioSelected2, 5, y, Graphics.TOP | Graphics.LEFT);   // PICK
                }
                else
                {
                    g.drawImage(radioSelected, 5, y, Graphics.TOP | Graphics.LEFT);
                }
            }
                             
            // Draw radio
            if (i == answer1Position) // CORRECT ANSWER
            {
                // The tick always marks the slot that holds answer1, whether or not it was chosen;
                // every other visible slot gets a cross.
                g.drawImage(tick, 10, y + 4, Graphics.TOP | Graphics.LEFT);
            }
            else // INCORRECT ANSWER
            {
                g.drawImage(cross, 10, y + 4, Graphics.TOP | Graphics.LEFT);
            }
            
            // Draw answer text
            for (int j=0; j<answerLines[i].length; j++)
            {
                // The line offset is computed from j because y is only advanced once per slot, by
                // the row height below.
                GameRes.whiteFont.drawString(g, answerLines[i][j], 40, y + 4 + midHeight + (j * GameRes.whiteFont.getHeight()));    
            }
            
            if (answerLines[i].length > 1)
            {
                y += radioSelected2.getHeight();                  
            }
            else
            {
                y += radioSelected.getHeight();          
            }                     
        }
        
        // Render next question button
        int x = (canvasWidth - buttonSelected.getWidth()) >> 1;
        
        // Render selection highlight  
        if (focusIndex == 3)
        {
            g.drawImage(buttonSelected, x, y, Graphics.TOP | Graphics.LEFT);
        }
        
        if (confirmPressed)
        {           
            // Same pressed and raised drawing as the answer button, using the next-question image.
            g.drawImage(nextQuestionButton, x+8, y+8, Graphics.TOP | Graphics.LEFT);
        }
        else
        {    
            // Render button
            g.drawImage(nextQuestionButton, x+8, y+8, Graphics.TOP | Graphics.LEFT);
            g.drawImage(nextQuestionButton, x+7, y+7, Graphics.TOP | Graphics.LEFT);
        }        
    }    
    
    public void renderRoundComplete(Graphics g, int w, int h, int y)
    {
        // Render "Header Image"
        g.drawImage(roundClear, ((canvasWidth - roundClear.getWidth()) >> 1), y, Graphics.TOP | Graphics.LEFT);
        y += roundClear.getHeight() + 15; 
        
        // Render round message
        for (int i=0; i<roundMessageLines.length; i++)
        {
            // Each message line is centred on the canvas width with the game font.
            GameRes.gameFont.drawString(g, roundMessageLines[i], (canvasWidth - GameRes.gameFont.stringWidth(roundMessageLines[i])) >> 1, y);
            y += GameRes.gameFont.getHeight();
        }
        
        y += 10;
        
        // Render "Next Round" Button 
        if (clearedQuestions.size() >= 5)
        {
            // Without a pass there is no button and no way forward except the options menu.
            int x = (canvasWidth - buttonSelected.getWidth()) >> 1;
            
            // Render selection highlight  
            if (focusIndex == 3)
            {
                g.drawImage(buttonSelected, x, y, Graphics.TOP | Graphics.LEFT);
            }
            
            // Render button
            if (confirmPressed)
            {
                g.drawImage(nextRoundButton, x+8, y+8, Graphics.TOP | Graphics.LEFT);
            }
            else
            {
                g.drawImage(nextRoundButton, x+8, y+8, Graphics.TOP | Graphics.LEFT);
                g.drawImage(nextRoundButton, x+7, y+7, Graphics.TOP | Graphics.LEFT);
            }
        }    
    }
    
    public void keyPressedEvent(int keyCode, int gameAction, int commandCode)
    {        
        if (displayPopupMenu)
        {            
            // Menu navigation wraps: UP on the first item goes to the last, and DOWN on the last
            // goes to the first.
            if (gameAction == UP)
            {
                if (popupMenuSelectedIndex == 0)
                {
                    popupMenuSelectedIndex = popupMenuItems.size() - 1;
                }
                else
                {
                    popupMenuSelectedIndex--;
                }  
            }
            else if (gameAction == DOWN)
            {
                if (popupMenuSelectedIndex == popupMenuItems.size() - 1)
                {
                    popupMenuSelectedIndex = 0;
                }
                else
                {
                    popupMenuSelectedIndex++;
                }  
            }
            else if (gameAction == FIRE || commandCode == LSK)
            {
                // FIRE or the left soft key runs the highlighted item; while the popup is open,
                // every key is handled by it and the stage handling is skipped.
                activatePopupMenu();                
            }
            else if (commandCode == RSK || commandCode == BACK_SK)
            {
                // Cancelling closes the menu and restarts the countdown paused when it opened.
                displayPopupMenu = false;
                resumeCountdown();                   
            }
            
            return;
        }
        
        if (stage == 0)
        {
            // Index 3 is the button; disabled answer slots are skipped by UP and DOWN navigation.
            boolean optionEnabled[] = new boolean[4];
            optionEnabled[0] = true;
            optionEnabled[1] = true;
            optionEnabled[2] = true;
            optionEnabled[3] = true;
                
            // Indexing by joker slot is valid because both slots are in 0 to 2.
            if (jokersUsed > 0)
            {
                optionEnabled[jokerSlot1] = false;            
            }
            
            if (jokersUsed == 2)
            {
                optionEnabled[jokerSlot2] = false;   
            }
            
            if (gameAction == DOWN)
            {
                if (focusIndex < 3)
                {                    
                    // DOWN moves to the next enabled slot; if that is the button and no answer is
                    // chosen, the loop still stops, so focus stays where it was.
                    for (int i=focusIndex+1; i<4; i++)
                    {
                        if (!optionEnabled[i])
                        {
                            continue;
                        }
                        
                        if (i==3)
                        {
                            if (selectedAnswer != -1)
                            {
                                focusIndex = i;
                            }
                        }
                        else
                        {        
                            focusIndex = i;
                        }
                        
                        break;
                    }
                    
                    focusScrolling(1);
                }
            }
            else if (gameAction == UP)
            {
                // UP from focus -1 or 0 does nothing, and from the button it goes to the nearest
                // enabled answer above.
                if (focusIndex > 0)
                {
                    for (int i=focusIndex-1; i>=0; i--)
                    {                        
                        if (!optionEnabled[i])
                        {
                            continue;
                        }
                        else
                        {
                            focusIndex = i;
                            break;
                        }
                    }
                    
                    focusScrolling(-1);
                }
            }
            else if (gameAction == FIRE || commandCode == LSK)
            {
                // Picking an answer also moves focus to the button, so a second FIRE confirms the
                // choice.
                if (focusIndex >= 0 && focusIndex <= 2)
                {
                    selectedAnswer = focusIndex;                    
                    noAnswerSelected = false;
                    focusIndex = 3;
                    
                    focusScrolling(1);
                }
                else if (focusIndex == 3)
                {
                    // Confirming is armed only once an answer has been chosen; the answer is
                    // submitted on key release.
                    if (!noAnswerSelected)
                    {
                        confirmPressed = true;
                    }
                }
            }
            else if (commandCode == BACK_SK || commandCode == RSK)
            {
                displayPopupMenu();
            } 
        }
        else if (stage == 1)
        {
            if (gameAction == DOWN)
            {
                // In the result and summary stages, UP and DOWN scroll freely, starting from a
                // standstill, until the key is released.
                scrollSpeed = 0;
                scrollKeyDirection = 1;                
            }
            else if (gameAction == UP)
            {
                scrollSpeed = 0;
                scrollKeyDirection = -1;
            }
            else if (gameAction == FIRE || commandCode == LSK)
            {
                confirmPressed = true;
            }
            else if (commandCode == BACK_SK || commandCode == RSK)
            {
                displayPopupMenu();
            }        
        }
        else if (stage == 2)
        {
            if (gameAction == DOWN)
            {
                scrollSpeed = 0;
                scrollKeyDirection = 1;                
            }
            else if (gameAction == UP)
            {
                scrollSpeed = 0;
                scrollKeyDirection = -1;
            }
            else if (gameAction == FIRE || commandCode == LSK)
            {
                confirmPressed = true;
            }
            else if (commandCode == BACK_SK || commandCode == RSK)
            {
                displayPopupMenu();
            }                    
        }              
    }
    
    public void keyReleasedEvent(int keyCode, int gameAction, int commandCode)
    {        
        // Any key release stops held-key scrolling, whichever key it was.
        scrollKeyDirection = 0;
        
        // A pending confirm runs the action for the current stage exactly once, because the flag
        // is cleared first.
        if (confirmPressed)
        {
            confirmPressed = false;
            
            if (stage == 0)
            {
                answerQuestion();                
            }
            else if (stage == 1)
            {
                nextQuestion();
            }
            else if (stage == 2)
            {
                nextRound();
            }
        }
    }    
    
    public void pointerPressedEvent(int x, int y)
    {
    }
        
    public void pointerReleasedEvent(int x, int y)
    {
        // Mirrors keyReleasedEvent, so a pending confirm can also be completed by a pointer
        // release.
        pointerState = 0;
        scrollKeyDirection = 0;
        
        if (confirmPressed)
        {
            confirmPressed = false;
            
            if (stage == 0)
            {
                answerQuestion();
            }
            else if (stage == 1)
            {
                nextQuestion();
            }  
            else if (stage == 2)
            {
                nextRound();
            }                      
        }
    }    
  
    public void startCountdown()
    {
        // Percent 0 lets processFrame start calling processCountdown, and clearing the pause start
        // stops a stale pause from being applied on the next resume.
        countdownPercent = 0;
        countdownPauseStart = 0;
        countdownPaused = false;        
        countdownStart = System.currentTimeMillis();
        
        System.out.println("startCountdown() @ " + countdownStart);
    }    
    
    public void pauseCountdown()
    {
        // The pause time is stored so that resumeCountdown can move countdownStart forward by the
        // paused duration.
        countdownPaused = true;
        countdownPauseStart = System.currentTimeMillis();
        
        System.out.println("pauseCountdown() @ " + countdownPauseStart);
    }
    
    public void resumeCountdown()
    {
        // Only an open question with a recorded pause is resumed; other stages have no running
        // countdown.
        if (stage != 0 || countdownPauseStart <= 0)
        {
            return;
        }
        
        countdownPaused = false;
        System.out.println("resumeCountdown() elapsed " + (System.currentTimeMillis() - countdownPauseStart));
      
        // Pause from 4000 ms to 9000 ms with a start at 0 moves the start to 5000, so at 9000 ms
        // the elapsed time counts as 4000.
        countdownStart += (System.currentTimeMillis() - countdownPauseStart);  
        
        // One percent per 100 ms, so the bar fills after ten seconds of unpaused time.
        countdownPercent = (int)((System.currentTimeMillis() - countdownStart) / 100);
    }        
    
    public void processCountdown()
    {
        // Nothing advances while paused or after the question has been answered.
        if (stage != 0 || countdownPaused)
        {
            return;
        }
        
        // For example, 6500 ms after the start gives 65 percent; values past 100 are capped below.
        countdownPercent = (int)((System.currentTimeMillis() - countdownStart) / 100);            
        
        if (countdownPercent > 100)
        {
            countdownPercent = 100;        
        }
        
        // Time is up: submit the current answer
        if (countdownPercent >= 100)
        {
            // Time running out submits whatever is selected, so with no choice the question counts
            // as wrong.
            answerQuestion();                
        }                
    }               
    
    public void stopNotify()
    {
        // Hiding the canvas pauses the countdown and silences sounds, and startNotify resumes the
        // countdown when it returns.
        pauseCountdown();
        GameRes.stopSounds();
    }
    
    public void startNotify()
    {       
        resumeCountdown();     
    }
    
    public void displayPopupMenu()
    { 
        if (popupMenuItems == null)
        {
            popupMenuItems = new Vector();
        }
        
        popupMenuItems.removeAllElements();

        // The joker item is offered only during an open question in rounds mode, when one is left
        // and fewer than two have been used on this question.
        if (gameType == GAME_TYPE_ROUNDS && stage == 0)
        {            
            if (jokersRemaining > 0 && jokersUsed < 2)
            {
                popupMenuItems.addElement("Use Joker");
            }
        }
        
        // The menu labels double as action keys in activatePopupMenu, so both must be the same
        // strings.
        popupMenuItems.addElement("Return to Main Menu");
        
        popupMenuSelectedIndex = 0;
        displayPopupMenu = true;
        
        // Opening the menu pauses the countdown; both closing paths call resumeCountdown.
        pauseCountdown();              
    }    
    
    public void renderPopupMenu(Graphics g)
    {        
        int x, y;
        int width = 200;
        int menuItemHeight = GameRes.gameFont.getHeight() + 16;
        // Each row is the font height plus 16 px of padding, with 3 px of border above and below
        // the list.
        int height = (menuItemHeight * popupMenuItems.size()) + 6;

        x = (screenWidth - width) / 2;
        y = (screenHeight - height) / 2;

        // Render quad
        for (int bx=0; bx<getWidth(); bx+=48)
        {
            // Tiles the tint image over the whole canvas in 48 by 64 steps to dim the content
            // behind the menu.
            for (int by=0; by<getHeight(); by+=64)
            {
                g.drawImage(MasterCanvas.tintImage, bx, by, Graphics.TOP | Graphics.LEFT);
            }
        }
        g.setColor(0x666666);
        g.fillRoundRect(x, y, width, height, 14, 14);
        g.setColor(0x333333);

        // Render menu
        y += 3;

        for (int i = 0; i < popupMenuItems.size(); i++)
        {
            String text = (String)popupMenuItems.elementAt(i);

            // The highlighted row gets the darker rounded bar and the light font, and the other
            // rows use the black font; all text is centred on the canvas width.
            if (i == popupMenuSelectedIndex)
            { 
                g.fillRoundRect(x + 3, y, width - 6, menuItemHeight, 14, 14);             
                GameRes.gameFont.drawString(g, text, ((getWidth() - GameRes.gameFont.stringWidth(text)) / 2), y + 7);                
            }
            else
            {               
                GameRes.gameBlackFont.drawString(g, text, ((getWidth() - GameRes.gameBlackFont.stringWidth(text)) / 2), y + 7);
            }

            y += menuItemHeight;
        }
    }
    
    public void activatePopupMenu()
    {
        displayPopupMenu = false;
        resumeCountdown();  

        // The action is chosen by comparing the label text with the strings added in
        // displayPopupMenu.
        String menuAction = (String)popupMenuItems.elementAt(popupMenuSelectedIndex);

        if (menuAction.equals("Use Joker"))
        {            
            jokersRemaining--;
            jokersUsed++;
            
            GameRes.doSound("joker");            
            
            // The first joker hides jokerSlot1 and the second hides jokerSlot2; a choice or focus
            // on a hidden slot is cleared.
            if (jokersUsed == 1)
            {
                if (selectedAnswer == jokerSlot1)
                {
                    selectedAnswer = -1;
                }
                if (focusIndex == jokerSlot1)
                {
                    focusIndex = -1;
                }
            }
            if (jokersUsed == 2)
            {
                if (selectedAnswer == jokerSlot2)
                {
                    selectedAnswer = -1;
                }
                if (focusIndex == jokerSlot2)
                {
                    focusIndex = -1;
                }
            }     
            
            // Losing the choice also disables confirming and takes focus off the button, leaving
            // no focus until the player navigates again.
            if (selectedAnswer == -1)
            {
                noAnswerSelected = true;
                
                if (focusIndex == 3)
                {
                    focusIndex = -1;
                }
            }     
            
            // The message uses the singular form for exactly one remaining joker.
            if (jokersRemaining == 1)
            {
                GameRes.displayToast("You have " + jokersRemaining + " joker remaining.");
            }
            else
            {
                GameRes.displayToast("You have " + jokersRemaining + " jokers remaining."); 
            }
            
            // Remeasures so the hidden slots lose their height and their rectangles move off
            // screen.
            measureCanvas();
        }
        else if (menuAction.equals("Return to Main Menu"))
        {
            quiz.displayMainMenu();    
        }
    }   
    
    public void saveState()
    {
        try
        {
            // Saving failures are only printed; the game continues without a saved state.
            RecordManager.save(toByteArray(), "gamestate");
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
    }
    
    public void loadState()
    {
        try
        {
            // A missing record leaves the current state as it is, and read errors are ignored.
            if (RecordManager.exists("gamestate"))
            {            
                fromByteArray(RecordManager.load("gamestate"));
            }
        }
        catch (Exception exLoad)
        {
        }
    }

    public byte[] toByteArray()
    {
        // With no game in progress nothing is encoded and null is returned.
        if (!gameInProgress)
        {
            return null;             
        }
                
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        DataOutputStream dos = new DataOutputStream(baos);

        try
        {
            // Field order here is the stored format and must match fromByteArray exactly; adding a
            // field means adding it in the same position in both.
            dos.writeInt(stage);
            dos.writeLong(countdownStart);
            dos.writeLong(countdownPauseStart);
            dos.writeInt(countdownPercent);
            dos.writeInt(gameType);
            dos.writeBoolean(showAllAnswers);
            dos.writeBoolean(countdownEnabled);
            dos.writeInt(roundNumber);
            dos.writeInt(questionNumber);
            dos.writeInt(questionIndex);
            dos.writeInt(questionId);
            dos.writeInt(selectedAnswer);
            dos.writeBoolean(answeredCorrectly);
            // The cleared ids are written as a count followed by each id.
            dos.writeInt(clearedQuestions.size());
            for (int i=0; i<clearedQuestions.size(); i++)
            {
                dos.writeInt(((Integer)clearedQuestions.elementAt(i)).intValue());
            }
            dos.writeInt(answer1Position);
            dos.writeInt(answer2Position);
            dos.writeInt(answer3Position);
            dos.writeInt(jokerSlot1);
            dos.writeInt(jokerSlot2);
            dos.writeInt(jokersRemaining);
            dos.writeInt(jokersUsed);
            dos.writeBoolean(gameInProgress);

            // Each string array is written as a count followed by its strings, with 0 for a null
            // array.
            if (questionLines == null)
            {
                dos.writeInt(0);
            }
            else
            {
                dos.writeInt(questionLines.length);
                for (int i=0; i<questionLines.length; i++)
                {
                    dos.writeUTF(questionLines[i]);                    
                }
            }
            
            for (int i=0; i<3; i++)
            {                
                dos.writeUTF(answerTexts[i]);                    
            }            

            for (int i=0; i<3; i++)
            {
                if (answerLines[i] == null)
                {
                    dos.writeInt(0);
                }
                else
                {
                    dos.writeInt(answerLines[i].length);
                    for (int j=0; j<answerLines[i].length; j++)
                    {
                        dos.writeUTF(answerLines[i][j]);
                    }
                }                
            }

            if (roundMessageLines == null)
            {
                dos.writeInt(0);
            }
            else
            {
                dos.writeInt(roundMessageLines.length);
                for (int i=0; i<roundMessageLines.length; i++)
                {
                    dos.writeUTF(roundMessageLines[i]);                    
                }
            }
            // A missing image path is written as an empty string, since writeUTF takes no null.
            dos.writeUTF(imagePath == null ? "" : imagePath);
        }
        catch (Exception ex)
        {
            System.out.println(ex.toString());
            ex.printStackTrace();
        }

        // If writing throws, the bytes written up to that point are still returned.
        return baos.toByteArray();
    }

    public void fromByteArray(byte data[])
    {
        // A null record, as toByteArray gives when no game is running, leaves the state unchanged.
        if (data == null)
        {
            return;
        }
        
        DataInputStream dis = new DataInputStream(new ByteArrayInputStream(data));

        try
        {
            stage = dis.readInt();
            countdownStart = dis.readLong();
            countdownPauseStart = dis.readLong();
            countdownPercent = dis.readInt();
            gameType = dis.readInt();
            showAllAnswers = dis.readBoolean();
            countdownEnabled = dis.readBoolean();
            roundNumber = dis.readInt();
            questionNumber = dis.readInt();
            questionIndex = dis.readInt();
            questionId = dis.readInt();
            selectedAnswer = dis.readInt();
            
            // Only a restored choice enables confirming; focus and the pressed state are not
            // stored and are derived here.
            if (selectedAnswer >= 0)
            {
                noAnswerSelected = false;
            }
            
            // Result and summary stages focus the button, while a restored question starts with no
            // focus.
            if (stage == 1 || stage == 2)
            {
                focusIndex = 3;
            }
            else
            {
                focusIndex = -1;
            }
            
            answeredCorrectly = dis.readBoolean();
            int clearedQuestionsCount = dis.readInt();
            clearedQuestions.removeAllElements();
            for (int i=0; i<clearedQuestionsCount; i++)
            {
                clearedQuestions.addElement(new Integer(dis.readInt()));
            }
            answer1Position = dis.readInt();
            answer2Position = dis.readInt();
            answer3Position = dis.readInt();
            jokerSlot1 = dis.readInt();
            jokerSlot2 = dis.readInt();
            jokersRemaining = dis.readInt();
            jokersUsed = dis.readInt();
            gameInProgress = dis.readBoolean();

            // Zero counts leave the previous arrays in place.
            int questionLinesCount = dis.readInt();
            if (questionLinesCount > 0)
            {
                questionLines = new String[questionLinesCount];

                for (int i=0; i<questionLinesCount; i++)
                {
                    questionLines[i] = dis.readUTF();
                }
            }

            answerTexts = new String[3];

            for (int i=0; i<3; i++)
            {
                answerTexts[i] = dis.readUTF();
            }            
            
            // Fresh three-slot arrays are created, so a slot saved with no lines keeps the single
            // null line allocated here.
            answerLines = new String[3][1];

            for (int i=0; i<answerLines.length; i++)
            {
                int answerLinesCount = dis.readInt();
                if (answerLinesCount > 0)
                {
                    answerLines[i] = new String[answerLinesCount];
                    for (int j=0; j<answerLinesCount; j++)
                    {
                        answerLines[i][j] = dis.readUTF();
                    }
                }                
            }

            int roundMessageLinesCount = dis.readInt();
            if (roundMessageLinesCount > 0)
            {
                roundMessageLines = new String[roundMessageLinesCount];

                for (int i=0; i<roundMessageLinesCount; i++)
                {
                    roundMessageLines[i] = dis.readUTF();
                }
            }
            // An empty stored path is turned back into null, the value meaning no question image.
            imagePath = dis.readUTF();
            if (imagePath.length() == 0)
            {
                imagePath = null;
            }
        }
        catch (Exception ex)
        {
            System.out.println(ex.toString());
            ex.printStackTrace();
            // A failed or truncated restore marks the game as not in progress, so canResume
            // reports that it cannot be resumed.
            gameInProgress = false;
        }
    }
}
