/*
 * Starts the program and checks that the first screen is a four-entry main menu list, then that
 * the exit command leaves no MM as the current MIDlet.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.List;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class StartTest {
	@Test
	public void startsOnTheMainMenuAndExitEndsTheProgram() throws Exception {
		Phone.start();
		List menu = (List) Phone.current();
		assertEquals(4, menu.size());
		assertEquals("New game", menu.getString(0));
		assertEquals("Resume", menu.getString(1));
		assertEquals("Extras", menu.getString(2));
		assertEquals("Exit", menu.getString(3));
		Phone.command(Command.EXIT);
		assertFalse(MIDletBridge.getCurrentMIDlet() instanceof MM);
	}
}
