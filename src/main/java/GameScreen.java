import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

/**
 * The game's canvas: loads strings, progress and resources, runs the frame loop, and shows the
 * stage picture, the text screens and the stage itself.
 */
public final class GameScreen extends GameCanvas implements MenuHost, Runnable {
	/**
	 * Progress kept in the record store: 0-2 stage flags, 3-4 campaign counters, 5 the next stage,
	 * 6 a loss counter, 8-22 banners already shown.
	 */
	static int[] saveData = new int[23];
	static SoundManager soundManager;
	/** The one screen, for MenuNavigator and suspendGame. */
	static GameScreen instance;
	private static final Hashtable strings = new Hashtable();

	Scene scene;
	private boolean running;
	/** A stage is in play: it is updated and painted every frame. */
	boolean playing;
	/** A stage waits behind the main menu for Resume. */
	boolean paused;
	/** The stage picture on screen, or null. */
	Image picture;
	/** The text screen on screen (id, lines, soft-key label), or null lines. */
	int textId;
	Vector textLines;
	private int[] softKeys;

	GameScreen() {
		instance = this;
	}

	/** On the first start loads everything and starts the frame loop; then shows the main menu. */
	public final void setRunning(boolean firstStart) {
		if (firstStart) {
			loadStrings();
			Strings.load(this);
			loadProgress();
			textRenderer = new TextRenderer(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL), 0xFFFFFF);
			altFont = new TextRenderer(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL), 0xFFFFFF);
			Scene.loadResources();
			assetsReady = true;
			refreshResources(true);
			Scene.loadSprites(2);
			soundManager = new SoundManager();
			scene = new Scene(this);
			running = true;
			new Thread(this).start();
		}
		showMainMenu();
	}

	public final void run() {
		while (running) {
			long now = System.currentTimeMillis();
			synchronized (this) {
				if (playing) {
					scene.update(now);
				}
			}
			if (isShown()) {
				repaintNow();
			}
			waitMillis(Math.max(10L, 50L - (System.currentTimeMillis() - now)));
		}
	}

	public final void stopGame() {
		running = false;
		soundManager.stopAll();
	}

	/** The MIDlet is paused: a stage in play goes behind the main menu. */
	static void suspendGame() {
		if (instance != null && instance.playing) {
			instance.pause();
		}
	}

	final void showMainMenu() {
		Display.getDisplay(midlet).setCurrent(MainMenu.getInstance(this));
	}

	/** Soft keys in play: the stage waits behind the main menu. */
	final synchronized void pause() {
		playing = false;
		paused = true;
		setLocked(false);
		soundManager.stopAll();
		showMainMenu();
	}

	/** Resume: the paused stage goes on; its clock does not count the pause. */
	final synchronized void resume() {
		paused = false;
		Display.getDisplay(midlet).setCurrent(this);
		scene.resetTimers();
		setLocked(true);
		playing = true;
	}

	/** Shows the picture of a campaign stage; a key then shows its briefing. */
	final void showGalleryPicture(int stage) {
		playing = false;
		setLocked(false);
		textLines = null;
		picture = loadPicture("/pics.pck", "pic" + stage);
		Display.getDisplay(midlet).setCurrent(this);
	}

	/**
	 * Shows text screen id (7 the result, 18 the briefing) with the soft-key label softKeys[0];
	 * no screen of the game has a title.
	 */
	final void showVectorMenu(int id, String title, Vector lines, int[] softKeys) {
		playing = false;
		setLocked(false);
		picture = null;
		this.textId = id;
		this.textLines = lines;
		this.softKeys = softKeys;
		Display.getDisplay(midlet).setCurrent(this);
	}

	/** Fire or a soft key on the picture or a text screen. */
	private void advance() {
		if (picture != null) {
			picture = null;
			showVectorMenu(18, null, textRenderer.wrap(scene.getBrief(), screenWidth - 10), new int[] { 2 });
		} else if (textLines != null) {
			textLines = null;
			if (textId == 18) {
				scene.rebuildBackground();
				playing = true;
			} else if (scene.resultShown) {
				scene.start(1, scene.levelIndex);
			} else {
				showMainMenu();
			}
		}
	}

	protected final void keyPressed(int keyCode) {
		super.keyPressed(keyCode);
		if (cheatActivated) {
			Scene.debugDisabled = true;
		}
		int action = mapKey(pressedKey);
		if (!keyLocked && (action == 10 || action == 12 || action == 13)) {
			pressedKey = 999999;
			synchronized (this) {
				advance();
			}
		}
	}

	protected final void pointerPressed(int x, int y) {
		if (playing) {
			pressedKey = scene.getHitCode(x, y);
		}
	}

	public final synchronized void drawScreen(Graphics g) {
		if (playing) {
			scene.paint(g);
			return;
		}
		drawHud(g);
		if (picture != null) {
			g.drawImage(picture, screenWidth >> 1, screenHeight >> 1, Graphics.HCENTER | Graphics.VCENTER);
		} else if (textLines != null) {
			int y = 5;
			for (int i = 0; i < textLines.size(); ++i) {
				textRenderer.drawText(g, (String) textLines.elementAt(i), screenWidth >> 1, y, Graphics.TOP | Graphics.HCENTER);
				y += textRenderer.getHeight();
			}
			drawLeftSoftKey(g, softKeys[0]);
		}
	}

	/** The backdrop of the screens around a stage. */
	public final void drawHud(Graphics g) {
		g.setColor(0);
		g.fillRect(0, 0, screenWidth, screenHeight);
		if (backImage != null) {
			g.drawImage(backImage, screenWidth >> 1, screenHeight >> 1, Graphics.HCENTER | Graphics.VCENTER);
		}
	}

	/** Soft-key label of the given id on the left soft key. */
	public final void drawLeftSoftKey(Graphics g, int label) {
		altFont.drawText(g, getString("SOFTKEY" + label), 2, screenHeight - 2, Graphics.BOTTOM | Graphics.LEFT);
	}

	/** Soft-key label of the given id on the right soft key. */
	public final void drawRightSoftKey(Graphics g, int label) {
		altFont.drawText(g, getString("SOFTKEY" + label), screenWidth - 2, screenHeight - 2, Graphics.BOTTOM | Graphics.RIGHT);
	}

	protected final void onFinished(boolean done) {
		showMainMenu();
	}

	public final void waitMillis(long millis) {
		try {
			Thread.sleep(millis);
		} catch (InterruptedException e) {
		}
	}

	/** The phone has one vibration strength, so strong changes nothing. */
	final void vibrate(int millis, boolean strong) {
		Display.getDisplay(midlet).vibrate(millis);
	}

	public final int getHelpScreen() {
		return 14;
	}

	static void playSound(int id, int loops) {
		soundManager.play(id, loops);
	}

	final String getString(String key) {
		return (String) strings.get(key);
	}

	/** Reads the strings file: one KEY=text a line, UTF-8. */
	private static void loadStrings() {
		try {
			InputStreamReader in = new InputStreamReader(getResourceStream("/strings.txt"), "UTF-8");
			StringBuffer line = new StringBuffer();
			int c;
			do {
				c = in.read();
				if (c == '\n' || c == -1) {
					String s = line.toString();
					int eq = s.indexOf('=');
					if (eq > 0) {
						strings.put(s.substring(0, eq), s.substring(eq + 1));
					}
					line.setLength(0);
				} else if (c != '\r') {
					line.append((char) c);
				}
			} while (c != -1);
			in.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/** The MIDlet property of that name as a number, or def. */
	static int getInt(String key, int def) {
		try {
			return Integer.parseInt(midlet.getAppProperty(key).trim());
		} catch (Exception e) {
			return def;
		}
	}

	static InputStream getResourceStream(String name) {
		return GameScreen.class.getResourceAsStream(name);
	}

	/**
	 * Reads one picture from a pack: entries of a UTF name, an int length and that many bytes of
	 * PNG, one after the other. Returns null when the pack has no such name.
	 */
	static Image loadPicture(String pack, String name) {
		try {
			DataInputStream in = new DataInputStream(getResourceStream(pack));
			try {
				while (true) {
					String entry = in.readUTF();
					byte[] data = new byte[in.readInt()];
					in.readFully(data);
					if (entry.equals(name)) {
						return Image.createImage(data, 0, data.length);
					}
				}
			} finally {
				in.close();
			}
		} catch (Exception e) {
			return null;
		}
	}

	static void loadProgress() {
		try {
			RecordStore store = RecordStore.openRecordStore("progress", true);
			if (store.getNumRecords() > 0) {
				DataInputStream in = new DataInputStream(new ByteArrayInputStream(store.getRecord(1)));
				for (int i = 0; i < saveData.length; ++i) {
					saveData[i] = in.readInt();
				}
			}
			store.closeRecordStore();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/** Writes saveData to the record store that start-up reads. */
	final void saveProgress() {
		try {
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			DataOutputStream out = new DataOutputStream(bytes);
			for (int i = 0; i < saveData.length; ++i) {
				out.writeInt(saveData[i]);
			}
			byte[] data = bytes.toByteArray();
			RecordStore store = RecordStore.openRecordStore("progress", true);
			try {
				if (store.getNumRecords() > 0) {
					store.setRecord(1, data, 0, data.length);
				} else {
					store.addRecord(data, 0, data.length);
				}
			} finally {
				store.closeRecordStore();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
