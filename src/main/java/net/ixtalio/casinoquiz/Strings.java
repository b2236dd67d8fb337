package net.ixtalio.casinoquiz;

/**
 * Labels the screens draw
 */
public class Strings {

	/* Main menu, in the order of MenuCanvas's indices (5 is drawn with GMG's label) */
	public static final String[] MENU_ITEMS = {
		"New Game", "Resume Game", "Progress", "Settings", "Help", "More Games", "About", "Exit"
	};

	/* Settings, in the order of SettingsCanvas's indices */
	public static final String[] SETTINGS_ITEMS = { "Timed Questions", "Show All Answers", "Sound" };
	/**
	 * Drawn after each SETTINGS_ITEMS label to show its current value.
	 */
	public static final String SETTING_ON = "On";
	public static final String SETTING_OFF = "Off";

	/* Soft keys */
	public static final String CMD_SELECT = "Select";
	/**
	 * Soft key labels. The main menu's Exit entry comes from MENU_ITEMS, not from this constant.
	 */
	public static final String CMD_EXIT = "Exit";
	public static final String CMD_OK = "OK";
	public static final String CMD_YES = "Yes";
	public static final String CMD_NO = "No";
	public static final String CMD_CANCEL = "Cancel";
	public static final String CMD_BACK = "Back";
	public static final String CMD_RESET = "Reset";
	public static final String CMD_OPTIONS = "Options";
	public static final String CMD_NEXT_QUESTION = "Next";
	public static final String CMD_NEXT_ROUND = "Next Round";

	/* About popup, read once GameRes.getVersion has run */
	public static final String ABOUT_TEXT = "Casino Quiz\nVersion " + GameRes.VERSION_STRING
		+ "\n\n900 questions on the casino games: their rules, odds and payouts.\n\nIxtalio";
}
