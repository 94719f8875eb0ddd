/**
 * Labels of the main menu, read from the game's strings file.
 */
final class Strings {
	/** Language of the loaded strings; MainMenu is rebuilt when it changes. */
	static String language;
	static String appTitle;
	static String newGame;
	static String resume;
	static String cheats;
	static String highScores;
	static String options;
	static String help;
	static String extras;
	static String exit;
	static String select;

	static void load(GameScreen screen) {
		language = screen.getString("LANGUAGE");
		appTitle = screen.getString("APP_TITLE");
		newGame = screen.getString("NEW_GAME");
		resume = screen.getString("RESUME");
		cheats = screen.getString("CHEATS");
		highScores = screen.getString("HIGH_SCORES");
		options = screen.getString("OPTIONS");
		help = screen.getString("HELP");
		extras = screen.getString("EXTRAS");
		exit = screen.getString("EXIT");
		select = screen.getString("SELECT");
	}
}
