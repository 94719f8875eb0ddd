import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/** Starts MM in the headless emulator once per test JVM and gives keys and commands as a person would. */
final class Phone {
	private static boolean started;

	static synchronized void start() throws Exception {
		if (!started) {
			started = true;
			Headless.main(new String[] { "--appclassloader", "system", "MM" });
			waitFor(MainMenu.class);
		}
	}

	/** Starts the emulator if needed and comes back to the main menu, a stage in play paused as the soft keys do. */
	static void menu() throws Exception {
		start();
		GameScreen.suspendGame();
		GameScreen.instance.showMainMenu();
		waitFor(MainMenu.class);
	}

	/** Waits up to 10 s until the condition holds. */
	static void waitUntil(String what, Condition c) throws Exception {
		for (int i = 0; i < 500 && !c.holds(); ++i) {
			Thread.sleep(20);
		}
		if (!c.holds()) {
			throw new AssertionError("timed out waiting for " + what);
		}
	}

	interface Condition {
		boolean holds() throws Exception;
	}

	/** A private field of the game's own code. */
	static Object get(Object o, String name) throws Exception {
		java.lang.reflect.Field f = o.getClass().getDeclaredField(name);
		f.setAccessible(true);
		return f.get(o);
	}

	static void set(Object o, String name, Object value) throws Exception {
		java.lang.reflect.Field f = o.getClass().getDeclaredField(name);
		f.setAccessible(true);
		f.set(o, value);
	}

	static int getInt(Object o, String name) throws Exception {
		return ((Integer) get(o, name)).intValue();
	}

	static DisplayAccess display() {
		return MIDletBridge.getMIDletAccess().getDisplayAccess();
	}

	static Displayable current() {
		return display().getCurrent();
	}

	/** Waits up to 10 s for a screen of that class. */
	static void waitFor(Class screen) throws Exception {
		for (int i = 0; i < 500 && (MIDletBridge.getMIDletAccess() == null || !screen.isInstance(current())); ++i) {
			Thread.sleep(20);
		}
		if (!screen.isInstance(current())) {
			throw new AssertionError("no " + screen.getName() + " on screen but " + current());
		}
	}

	static void key(int code) throws Exception {
		display().keyPressed(code);
		Thread.sleep(120);
		display().keyReleased(code);
		settle();
	}

	/** Waits until the event thread has handled what is queued now and what that queues in turn, while MM runs. */
	static void settle() throws Exception {
		for (int i = 0; i < 2 && MIDletBridge.getMIDletContext(NameEntryCanvas.midlet) != null; ++i) {
			java.util.concurrent.CountDownLatch done = new java.util.concurrent.CountDownLatch(1);
			Display.getDisplay(NameEntryCanvas.midlet).callSerially(done::countDown);
			done.await(10, java.util.concurrent.TimeUnit.SECONDS);
		}
	}

	/** Fires the screen's command of that type (Command.BACK, Command.EXIT ...). */
	static void command(int type) throws Exception {
		Displayable d = current();
		Command[] commands = commands(d);
		for (int i = 0; i < commands.length; ++i) {
			if (commands[i].getCommandType() == type) {
				display().commandAction(commands[i], d);
				settle();
				return;
			}
		}
		throw new AssertionError("no command of type " + type + " on " + d);
	}

	/** Chooses the item with that label on the list on screen. */
	static void choose(String label) throws Exception {
		List list = (List) current();
		for (int i = 0; i < list.size(); ++i) {
			if (list.getString(i).equals(label)) {
				list.setSelectedIndex(i, true);
				display().commandAction(List.SELECT_COMMAND, list);
				settle();
				return;
			}
		}
		throw new AssertionError("no item " + label);
	}

	static Command[] commands(Displayable d) {
		try {
			java.lang.reflect.Method m = Displayable.class.getDeclaredMethod("getCommands");
			m.setAccessible(true);
			java.util.Vector v = (java.util.Vector) m.invoke(d);
			Command[] c = new Command[v.size()];
			v.copyInto(c);
			return c;
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}
}
