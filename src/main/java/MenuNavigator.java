/**
 * Carries out the choices of the main menu; the screen id is kept in NameEntryCanvas.gameMode.
 */
final class MenuNavigator {
	static void show(int id) {
		GameScreen screen = GameScreen.instance;
		screen.lastState = NameEntryCanvas.gameMode;
		NameEntryCanvas.gameMode = id;
		switch (id) {
			case 3: // New game
				screen.paused = false;
				screen.scene = new Scene(screen); // the score of a campaign before starts again at 0
				screen.scene.start(1, 1);
				break;
			case 8: // Resume: the paused stage, else the saved one
				if (screen.paused) {
					screen.resume();
				} else {
					screen.scene.start(1, Math.max(1, GameScreen.saveData[5]));
				}
				break;
			case 18: // Extras
				UpdateScreen extras = new UpdateScreen();
				Utils.owner = extras;
				try {
					extras.loadConfig();
				} catch (Exception e) {
					// Its hidden strings stay hidden, so its menu parsing stops early.
				}
				extras.showMenu();
				break;
		}
	}

	/** Exit: ends the MIDlet. */
	static void back() {
		GameCanvas.midlet.destroyApp(true);
	}
}
