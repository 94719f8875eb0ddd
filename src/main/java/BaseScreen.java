/**
 * A screen of pages shown through Utils. Its own menu (state 1) opens the info page (state 3) and
 * the description page (state 4, then 6); state 5 hands back to the main menu.
 */
class BaseScreen {
	int state;
	/** Code and id of the record saved from the server; null while none is saved. */
	String savedCode;
	String savedId;
	String offlineText;
	String waitMessage;
	String descriptionText;
	String summaryText;
	/** Text and button label of the detail view; no label, no detail view. */
	String detailText;
	String detailButtonLabel;
	private String[] menuLabels;

	/** Reads this screen's texts from the game's strings file. */
	void loadConfig() throws Exception {
		GameScreen screen = GameScreen.instance;
		offlineText = screen.getString("UPD_OFFLINE");
		waitMessage = screen.getString("UPD_WAIT");
		descriptionText = screen.getString("UPD_ABOUT");
		menuLabels = new String[] { screen.getString("UPD_INFO"), screen.getString("UPD_ABOUT_TITLE") };
	}

	boolean hasDetailView() {
		return detailButtonLabel != null;
	}

	void showMenu() {
		showPages();
	}

	/** This screen's own menu, also where a subclass shows another menu as showMenu. */
	private void showPages() {
		state = 1;
		Utils.setButtonVisible(-1, true);
		Utils.setButtonVisible(-2, true);
		Utils.showList(menuLabels);
	}

	/** In the menu an item opens its page; any other button comes back to this menu. */
	void handleCommand(int command) {
		if (state == 1 && command >= 0) {
			state = 3 + command;
			handleCommand(command);
		} else {
			showPages();
		}
	}

	/** Runs once a screen is up; true when it may stay. */
	boolean onBeforeShow() {
		return true;
	}
}
