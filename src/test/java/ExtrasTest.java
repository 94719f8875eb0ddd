/*
 * Drives the extras screen from the main menu through its one-item list, the error form, the
 * two-item page menu and both offline pages, then backs out step by step to the main menu.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;

import org.junit.Test;

public class ExtrasTest {
	private static void waitForList(final int size) throws Exception {
		// Lists are told apart by size: one item for the extras list, two for the page menu built
		// from loadConfig's two labels.
		Phone.waitUntil("a list of " + size, () -> Phone.current() instanceof List && ((List) Phone.current()).size() == size);
	}

	/** The extras list, its first entry, and the error screen's left button: the page menu. */
	private static void openPages() throws Exception {
		waitForList(1);
		Phone.choose(((List) Phone.current()).getString(0));
		Phone.waitFor(Form.class); // nothing is saved: the error screen
		Phone.command(Command.SCREEN);
		waitForList(2);
	}

	private static void assertPage(String key) throws Exception {
		Phone.waitFor(Form.class);
		// Utils.showMessage appends the page text as the form's first item, so it must equal the
		// strings file entry.
		assertEquals(GameScreen.instance.getString(key), ((StringItem) ((Form) Phone.current()).get(0)).getText());
	}

	@Test
	public void extrasShowsItsOfflinePagesAndComesBackToTheMainMenu() throws Exception {
		Phone.menu();
		Phone.choose("Extras");
		assertFalse(Phone.current() instanceof MainMenu);
		openPages();
		Phone.choose("Info");
		assertPage("UPD_OFFLINE");
		Phone.command(Command.BACK);
		openPages();
		Phone.choose("About");
		assertPage("UPD_ABOUT");
		Phone.command(Command.SCREEN);
		waitForList(2);
		Phone.command(Command.BACK);
		waitForList(1);
		Phone.choose(((List) Phone.current()).getString(0));
		Phone.waitFor(Form.class);
		Phone.command(Command.BACK);
		waitForList(1);
		// Utils.commandAction shows the main menu only once the owner's state is 5.
		Phone.command(Command.BACK);
		Phone.waitFor(MainMenu.class);
	}
}
