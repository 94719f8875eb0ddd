/*
 * Plays whole game flows in the emulator through Phone's keys and menu choices, checking
 * GameScreen, Scene and saveData after each step. Every test first reaches the main menu through
 * Phone.menu, which pauses any stage a test before left in play.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

/** New game, the result screens, saving, pause and Resume, driven from the main menu. */
public class FlowTest {
	private static final int FIRE = -5;

	@Before
	public void bannersAlreadySeen() throws Exception {
		Phone.start();
		for (int i = 8; i < GameScreen.saveData.length; ++i) {
			GameScreen.saveData[i] = 1; // a banner would hold the stage until a key closes it
		}
	}

	/**
	 * The first FIRE turns the picture into briefing 18; the second rebuilds the background and
	 * starts play.
	 */
	private static GameScreen newGameInPlay() throws Exception {
		Phone.menu();
		final GameScreen screen = GameScreen.instance;
		Phone.choose("New game");
		assertNotNull(screen.picture);
		Phone.key(FIRE);
		Phone.key(FIRE);
		assertTrue(screen.playing);
		return screen;
	}

	@Test
	public void newGameShowsThePictureThenTheBriefingThenPlays() throws Exception {
		Phone.menu();
		GameScreen screen = GameScreen.instance;
		screen.scene.score = 60365; // a campaign played before
		Phone.choose("New game");
		assertSame(screen, Phone.current());
		// MenuNavigator builds a fresh Scene for a new game, so the score set above is gone.
		assertEquals(0, screen.scene.score);
		assertEquals(3, NameEntryCanvas.gameMode);
		assertEquals(1, screen.scene.levelIndex);
		assertNotNull(screen.picture);
		Phone.key(FIRE);
		assertEquals(18, screen.textId);
		// The briefing is wrapped to screenWidth minus 10, so this holds only while the brief fits
		// on one line.
		assertEquals(screen.scene.getBrief(), screen.textLines.elementAt(0));
		Phone.key(FIRE);
		assertTrue(screen.playing);
		int score = screen.scene.score;
		Phone.key(50);
		Phone.waitUntil("a frame of play", () -> screen.scene.player.kind != 5 || screen.scene.score != score);
	}

	@Test
	public void aWonStageGoesOnToTheNextAndIsSaved() throws Exception {
		GameScreen.saveData[0] = 1; // stage 1 played before: no scripted loss
		final GameScreen screen = newGameInPlay();
		screen.scene.kills = 1000;
		Phone.waitUntil("the result", () -> screen.textLines != null && screen.textId == 7);
		assertEquals(2, GameScreen.saveData[5]);
		// Clearing the value and reloading it shows it was written to the record store, not only
		// kept in memory.
		GameScreen.saveData[5] = 0;
		GameScreen.loadProgress();
		assertEquals(2, GameScreen.saveData[5]);
		Phone.key(FIRE);
		assertEquals(2, screen.scene.levelIndex);
		assertNotNull(screen.picture);
	}

	@Test
	public void aLostStageReturnsToTheMainMenu() throws Exception {
		final GameScreen screen = newGameInPlay();
		screen.scene.morale = 0;
		Phone.waitUntil("the result", () -> screen.textLines != null && screen.textId == 7);
		// advance goes back to the main menu when the text screen is not briefing 18 and
		// scene.resultShown is false.
		Phone.key(FIRE);
		Phone.waitFor(MainMenu.class);
	}

	@Test
	public void resumeWithoutAPausedStageStartsTheSavedStage() throws Exception {
		Phone.menu();
		// With nothing paused, Resume starts stage max(1, saveData[5]), here 3.
		GameScreen.instance.paused = false;
		GameScreen.saveData[5] = 3;
		Phone.choose("Resume");
		assertEquals(3, GameScreen.instance.scene.levelIndex);
		assertNotNull(GameScreen.instance.picture);
		assertEquals(8, NameEntryCanvas.gameMode);
	}

	@Test
	public void softKeysPauseAndResumeDoesNotCountThePause() throws Exception {
		final GameScreen screen = newGameInPlay();
		Thread.sleep(1200);
		Phone.key(-6);
		Phone.waitFor(MainMenu.class);
		int seconds = ((Integer) Phone.get(screen.scene, "elapsedSeconds")).intValue();
		Thread.sleep(2500);
		Phone.choose("Resume");
		assertSame(screen, Phone.current());
		assertTrue(screen.playing);
		Thread.sleep(300);
		// resume resets the scene timers, so the 2.5 s at the menu is not counted; one second of
		// slack covers the 300 ms of play.
		assertTrue(((Integer) Phone.get(screen.scene, "elapsedSeconds")).intValue() <= seconds + 1);
	}

	@Test
	public void theKeyCheatOnANewGameTurnsMoraleLossOff() throws Exception {
		Phone.menu();
		Phone.choose("New game");
		int[] keys = { 55, 56, 55, 51, 51, 56, 52, 53 };
		for (int i = 0; i < keys.length; ++i) {
			Phone.key(keys[i]);
		}
		assertTrue(Scene.debugDisabled);
		// These keys leave the picture on screen, so the cheat is set before the stage is played.
		assertNotNull(GameScreen.instance.picture);
	}
}
