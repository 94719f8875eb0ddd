import javax.microedition.lcdui.Canvas;

/**
 * Gives NameEntryCanvas.screenWidth and screenHeight the size the canvas has in full-screen mode.
 */
final class DisplaySetup {
	static void register(Canvas canvas) {
		canvas.setFullScreenMode(true);
		NameEntryCanvas.screenWidth = canvas.getWidth();
		NameEntryCanvas.screenHeight = canvas.getHeight();
	}
}
