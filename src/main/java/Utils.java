import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;

/**
 * Shows the lists, messages and waiting screen of a BaseScreen as LCDUI screens and hands their
 * commands to its handleCommand: -1 the left button, -2 back, 0 and up a list index.
 */
final class Utils implements CommandListener, Runnable {
	/** The screen whose commands these are. */
	static BaseScreen owner;
	private static final Utils listener = new Utils();
	private static final boolean[] buttonVisible = { true, true };

	/** Returns the text as it is: hidden strings stay hidden. */
	static String decode(String s) {
		return s;
	}

	static String[] split(String s, char separator) {
		java.util.Vector parts = new java.util.Vector();
		int start = 0;
		int end;
		while ((end = s.indexOf(separator, start)) >= 0) {
			parts.addElement(s.substring(start, end));
			start = end + 1;
		}
		parts.addElement(s.substring(start));
		String[] result = new String[parts.size()];
		parts.copyInto(result);
		return result;
	}

	static String replace(String s, String from, String to) {
		int at = s.indexOf(from);
		return at < 0 ? s : s.substring(0, at) + to + replace(s.substring(at + from.length()), from, to);
	}

	/** The detail view's template from the strings file, through decode when decoded. */
	static String getTemplate(boolean decoded) {
		String template = GameScreen.instance.getString("UPD_TEMPLATE");
		return decoded ? decode(template) : template;
	}

	/** The prefix, when there is one, then the text, through decode when decoded. */
	static String buildText(String prefix, String text, boolean decoded, boolean newLine) {
		String body = decoded ? decode(text) : text;
		return prefix == null ? body : prefix + (newLine ? "\n" : "") + body;
	}

	/** The MIDlet property SETTING<id> as a number, 0 when absent. */
	static long getSetting(int id) {
		return GameScreen.getInt("SETTING" + id, 0);
	}

	static String getDeviceCode() {
		return System.getProperty("microedition.platform");
	}

	static void openLink(String url) {
		NameEntryCanvas.openUrl(url);
	}

	/** Whether the next screen carries the left button (-1) or the back button (-2). */
	static void setButtonVisible(int button, boolean visible) {
		buttonVisible[button == -1 ? 0 : 1] = visible;
	}

	/** A list of the items up to the first null; selecting one hands on its index. */
	static void showList(String[] items) {
		List list = new List(GameScreen.instance.getString("APP_TITLE"), List.IMPLICIT);
		for (int i = 0; i < items.length && items[i] != null; ++i) {
			list.append(items[i], null);
		}
		show(list, null);
	}

	static void showMessage(String text, String title, String buttonLabel) {
		Form form = new Form(title);
		form.append(text);
		show(form, buttonLabel);
	}

	static void showWaiting(String message) {
		showMessage(message, null, null);
	}

	private static void show(Displayable screen, String buttonLabel) {
		if (buttonVisible[0]) {
			screen.addCommand(new Command(buttonLabel != null ? buttonLabel : Strings.select, Command.SCREEN, 1));
		}
		if (buttonVisible[1]) {
			screen.addCommand(new Command(GameScreen.instance.getString("BACK"), Command.BACK, 1));
		}
		screen.setCommandListener(listener);
		Display display = Display.getDisplay(NameEntryCanvas.midlet);
		display.setCurrent(screen);
		display.callSerially(listener);
	}

	/** The screen just shown is up; waits for a command that is still being handled. */
	public synchronized void run() {
		owner.onBeforeShow();
	}

	public synchronized void commandAction(Command c, Displayable d) {
		int command = c.getCommandType() == Command.BACK ? -2 : -1;
		if (command == -1 && d instanceof List) {
			command = ((List) d).getSelectedIndex();
		}
		owner.handleCommand(command);
		if (owner.state == 5) {
			GameScreen.instance.showMainMenu();
		}
	}
}
