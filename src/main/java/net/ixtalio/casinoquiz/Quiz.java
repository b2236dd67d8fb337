/*
 * MIDlet that owns every screen and moves between them through staged background loading. Each
 * navigation method calls doLoadingStage, which may show the spinner, stores the stage in
 * loadingStage and starts a thread. That thread's run handles one stage: it frees other screens'
 * resources, loads the target's and switches masterCanvas with a transition. INIT opens the
 * databases, builds the canvases and shows the splash screen. destroyApp saves the game, both
 * databases and settings.
 */
package net.ixtalio.casinoquiz;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import net.ixtalio.api.GMG;
import net.ixtalio.api.MasterCanvas;
import net.ixtalio.api.RunnableCanvas;

/**
 * Quiz midlet
 */
public class Quiz extends MIDlet implements Runnable {

	/* Loading */
	public static final int INIT = 0;
	/**
	 * Stage codes read by run; no branch in run handles EXIT.
	 */
	public static final int MAIN_MENU = 1;
	public static final int NEW_ROUNDS_GAME = 2;
	public static final int NEW_CONTINUOUS_GAME = 3;
	public static final int RESUME_GAME = 4;
	public static final int LOAD_QUESTION_SET = 5;
	public static final int DISPLAY_PROGRESS = 6;
	public static final int DISPLAY_SETTINGS = 7;
	public static final int DISPLAY_HELP = 8;
	public static final int EXIT = 666;

	/**
	 * Set by doLoadingStage just before the loader thread starts, and read by that thread's run.
	 */
	public int loadingStage = 0;
	
	/* Display/Canvas */
	public Display display;
	/**
	 * Hosts whichever screen is active, set through setCanvas with a transition.
	 */
	public MasterCanvas masterCanvas;
	public SplashScreen splashScreen;
	public MenuCanvas menuCanvas;
	public ProgressCanvas progressCanvas;
	public HelpCanvas helpCanvas;
	public QuestionCanvas questionCanvas;
	public SettingsCanvas settingsCanvas;

	/**
	 * Constructor
	 */
	public Quiz() {
		// The master canvas is shown at once with a spinner, while INIT runs on a background
		// thread.
		display = Display.getDisplay(this);

		/* Retrieve JAD params */
		GMG.getJadParameters(this);
		// JAD parameters are read before any canvas is created.
		RunnableCanvas.getJadParameters(this);

		/* Show master canvas */
		masterCanvas = new MasterCanvas();
		masterCanvas.loadResources();
		masterCanvas.start();
		display.setCurrent(masterCanvas);

		/* Start loading bits & pieces */
		doLoadingStage(INIT, true);
	}

	/**
	 * Do a stage of loading
	 */
	public void doLoadingStage(int stage, boolean showSpinner) {
		/* Display loading screen */
		if(showSpinner) masterCanvas.displaySpinner(true);
		
		/* Start loading in background */
		loadingStage = stage;
		// A new thread per stage; run handles the current stage and returns.
		new Thread(this).start();
	}

	/**
	 * Load function - called in background
	 */
	public void run() {
		
		/* Init */
		if(loadingStage == INIT) {
			GameRes.getVersion(this);

			/* DB */
			QuizDB.init();
			// Progress and saved question ids are restored before the question canvas loads its
			// own state.
			QuestionsDB.loadState();
			QuizDB.loadState();
			
			/* Init canvases */
			splashScreen = new SplashScreen(this);
			// Only the splash screen loads resources here; the other canvases load theirs when
			// first shown.
			splashScreen.loadResources();
			menuCanvas = new MenuCanvas(this);
			progressCanvas = new ProgressCanvas(this);
			helpCanvas = new HelpCanvas(this);
			settingsCanvas = new SettingsCanvas(this);
			settingsCanvas.loadSettings();
			questionCanvas = new QuestionCanvas(this);
			questionCanvas.loadState();

			/* Change canvas */
			masterCanvas.setCanvas(splashScreen, MasterCanvas.TRANSITION_FADE);
			
		}

		/* Main menu */
		else if(loadingStage == MAIN_MENU) {
			// The splash screen is freed once and set to null, so later trips to the menu skip
			// this.
			if(splashScreen != null) {
				splashScreen.purgeResources();
				splashScreen = null;				
				System.gc();
			}
			
			// All other screens are purged and memory collected before the menu resources load.
			GameRes.purgeGameResources();
			questionCanvas.purgeResources();
			settingsCanvas.purgeResources();
			helpCanvas.purgeResources();
			progressCanvas.purgeResources();
			System.gc();

			GameRes.loadResources();
			menuCanvas.loadResources();
			masterCanvas.setCanvas(menuCanvas, MasterCanvas.TRANSITION_PUSH_FROM_RIGHT);
		}

		/* New game */
		else if(loadingStage == NEW_ROUNDS_GAME || loadingStage == NEW_CONTINUOUS_GAME) {
			progressCanvas.purgeResources();
			settingsCanvas.purgeResources();
			helpCanvas.purgeResources();
			System.gc();

			GameRes.loadGameResources();
			questionCanvas.loadResources();

			if(loadingStage == NEW_ROUNDS_GAME) {
				// A rounds game draws 10 unanswered question ids and a continuous game 50.
				QuestionsDB.setQuestionIds(QuizDB.getRandomUnansweredQuestionIds(10));
			}
			else {
				QuestionsDB.setQuestionIds(QuizDB.getRandomUnansweredQuestionIds(50));				
			}

			// Must follow setQuestionIds: it scans /qa.txt and keeps only the questions with the
			// ids just set.
			QuestionsDB.cacheQuestions();
						
			if(loadingStage == NEW_ROUNDS_GAME)
				questionCanvas.newGame(QuestionCanvas.GAME_TYPE_ROUNDS, GameRes.setting_countdown, GameRes.setting_show_answers);
			else
				questionCanvas.newGame(QuestionCanvas.GAME_TYPE_CONTINUOUS, GameRes.setting_countdown, GameRes.setting_show_answers);				
			masterCanvas.setCanvas(questionCanvas, MasterCanvas.TRANSITION_PUSH_FROM_RIGHT);
		}

		/* Resume game */
		else if(loadingStage == RESUME_GAME) {
			progressCanvas.purgeResources();
			settingsCanvas.purgeResources();
			helpCanvas.purgeResources();
			System.gc();

			GameRes.loadGameResources();
			questionCanvas.loadResources();
			// Questions are re-read only when the cache is stale, as after fromByteArray restores
			// ids from storage.
			questionCanvas.measureCanvas();
			if(!QuestionsDB.questionsCached()) QuestionsDB.cacheQuestions();
			masterCanvas.setCanvas(questionCanvas, MasterCanvas.TRANSITION_PUSH_FROM_RIGHT);
		}

		/* Loading new question set */
		else if(loadingStage == LOAD_QUESTION_SET) {
			// The canvas does not change here, so the spinner is hidden directly once the next
			// question is set.
			QuestionsDB.setQuestionIds(QuizDB.getRandomUnansweredQuestionIds(questionCanvas.getQuestionsPerRound()));
			QuestionsDB.cacheQuestions();
			questionCanvas.nextQuestion();
			masterCanvas.displaySpinner(false);
		}

		/* Progress */
		else if(loadingStage == DISPLAY_PROGRESS) {
			// Game resources and other screens are freed before the progress screen loads.
			GameRes.purgeGameResources();
			questionCanvas.purgeResources();
			settingsCanvas.purgeResources();
			helpCanvas.purgeResources();
			System.gc();

			progressCanvas.loadResources();
			masterCanvas.setCanvas(progressCanvas, MasterCanvas.TRANSITION_PUSH_FROM_RIGHT);
		}

		/* Help */
		else if(loadingStage == DISPLAY_HELP) {
			GameRes.purgeGameResources();
			questionCanvas.purgeResources();
			progressCanvas.purgeResources();
			settingsCanvas.purgeResources();
			System.gc();

			helpCanvas.loadResources();
			// Help always reopens scrolled back to the start.
			helpCanvas.resetScrolling();
			masterCanvas.setCanvas(helpCanvas, MasterCanvas.TRANSITION_PUSH_FROM_RIGHT);
		}

		/* Settings */
		else if(loadingStage == DISPLAY_SETTINGS) {
			GameRes.purgeGameResources();
			questionCanvas.purgeResources();
			progressCanvas.purgeResources();
			helpCanvas.purgeResources();
			System.gc();

			settingsCanvas.loadResources();
			masterCanvas.setCanvas(settingsCanvas, MasterCanvas.TRANSITION_PUSH_FROM_RIGHT);
		}
	}

	/**
	 * Start new game
	 * @param type game type, 0 for rounds
	 */
	public void startNewGame(int type) {
		// Any type other than rounds starts a continuous game.
		if(type == QuestionCanvas.GAME_TYPE_ROUNDS) {
			doLoadingStage(NEW_ROUNDS_GAME, true);
		}
		else {
			doLoadingStage(NEW_CONTINUOUS_GAME, true);
		}
	}

	/**
	 * Resume game
	 */
	public void resumeGame() {
		doLoadingStage(RESUME_GAME, true);
	}

	/**
	 * Display main menu
	 */
	public void displayMainMenu() {
		// No loading stage runs, so nothing is purged or reloaded on the way back.
		masterCanvas.setCanvas(menuCanvas, MasterCanvas.TRANSITION_PUSH_FROM_LEFT);
	}

	/**
	 * Display progress
	 */
	public void displayProgress() {
		// The spinner shows only when the screen is not loaded yet; the stage still runs to purge
		// other screens.
		doLoadingStage(DISPLAY_PROGRESS, !progressCanvas.resourcesLoaded);
	}

	/**
	 * Display help
	 */
	public void displayHelp() {
		doLoadingStage(DISPLAY_HELP, !helpCanvas.resourcesLoaded);
	}

	/**
	 * Display settings
	 */
	public void displaySettings() {
		doLoadingStage(DISPLAY_SETTINGS, !settingsCanvas.resourcesLoaded);
	}

	/**
	 * Load next question set
	 */
	public void loadNextQuestionSet() {
		doLoadingStage(LOAD_QUESTION_SET, true);
	}

	/**
	 * Show/hide loading spinner
	 * @param show if true, show spinner
	 */
	public void displayLoading(boolean show) {
		masterCanvas.displaySpinner(show);
	}

	/**
	 * Reset quiz progress
	 */
	public void resetProgress() {
		// Clears stored progress and the game in progress.
		QuizDB.resetProgress();
		questionCanvas.resetGame();
	}

	/**
	 * Can we resume the game
	 */
	public boolean canResumeGame() {
		return questionCanvas.canResume();
	}

	/**
	 * Exit application
	 */
	public void exitApplication() {
		// Saving happens in destroyApp before the platform is told the MIDlet has ended.
		destroyApp(false);
		notifyDestroyed();
	}

	/**
	 * Clear splash screen
	 */
	public void splashScreenCleared() {
		// Leaving the splash screen starts the MAIN_MENU stage.
		doLoadingStage(MAIN_MENU, true);
	}

	/**
	 * @see MIDlet#destroyApp(boolean)
	 */
	public void destroyApp(boolean unconditional) {

		/* Canvas */
		if(questionCanvas != null) questionCanvas.saveState();
		
		/* DB */
		QuestionsDB.saveState();
		// Question ids and quiz progress are saved to separate record stores.
		QuizDB.saveState();

		/* Settings */
		if(settingsCanvas != null) settingsCanvas.saveSettings();

		/* Canvas */
		if(masterCanvas != null) masterCanvas.stop();

		/* Sounds */
		GameRes.stopSounds();
	}

	/**
	 * @see MIDlet#startApp()
	 */
	public void startApp() {
	}
	
	/**
	 * @see MIDlet#pauseApp()
	 */
	public void pauseApp() {
		// Pausing only stops sounds; state is saved in destroyApp.
		GameRes.stopSounds();
	}
	
}
