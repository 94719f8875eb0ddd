/*
 * Runs the play rules of one started game stage and checks them by their visible results: score,
 * morale, kills, actor modes, sprite frames and saveData counters. Before each test, stageOne
 * starts the phone, marks stage 1 as played, starts a fresh Scene at 1, 1 and clears the held key.
 * Tests place actors by spawning on a lane or through spawnAtTarget, then call update, fire or
 * triggerAction with a fixed clock value. Several tests write scene fields directly, or by name
 * through Phone.set, to reach a case quickly.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Image;

import org.junit.Before;
import org.junit.Test;

/** The rules of play in Scene, Config, Actor and Sprite, on a stage of the running game. */
public class PlayTest {
	/**
	 * Replaced before every test; tests that call start again keep using the same object.
	 */
	private Scene scene;
	/**
	 * One clock reading shared by a test's calls, so timing checks compare against a known value;
	 * some tests read it again after a step that takes time.
	 */
	private long now;

	@Before
	public void stageOne() throws Exception {
		// Comes first because the scene is built on GameScreen.instance and the tests read
		// GameScreen's static saveData.
		Phone.start();
		GameScreen.saveData[0] = 1; // stage 1 played before: no scripted loss
		scene = new Scene(GameScreen.instance);
		scene.start(1, 1);
		now = System.currentTimeMillis();
		// The tests treat 999999 as the no-key value: it is what a consumed key and a tap that
		// misses every target come back as.
		GameCanvas.pressedKey = 999999;
	}

	/** A live actor of that character at the target of lane 0. */
	private Actor spawnAtTarget(int character, int tier, int kind) {
		Config lane = scene.turrets[0];
		// Wrapping into the pool keeps repeated calls within one test inside the slots array.
		lane.activeCount %= Config.poolSize;
		lane.spawn(false, 0, character, tier, kind);
		// The test takes the actor at activeCount as the one spawn filled, then advances the count
		// so the next call uses the next slot.
		return lane.slots[lane.activeCount++];
	}

	@Test
	public void spriteReadsOriginsAliasesFlagsAndExtents() throws Exception {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		out.write(new byte[] { (byte) 0x83, 3, -2, 1, 2 });
		out.writeShort(0); out.writeShort(0); out.writeShort(0);
		// 0x8000 is read back as the negative short stored in frames[0][5].
		out.writeShort(10); out.writeShort(5); out.writeShort(0x8000);
		out.write(0x80); // frame 1 draws frame 0
		out.write(1);
		out.writeShort(-4); out.writeShort(-4); out.writeShort(0);
		Sprite sprite = new Sprite();
		sprite.readFrames(0, new DataInputStream(new java.io.ByteArrayInputStream(bytes.toByteArray())));
		assertEquals(3, sprite.originX);
		assertEquals(-2, sprite.originY);
		assertEquals(1, sprite.originZ);
		assertEquals(3, sprite.frames.length);
		assertEquals((short) 0x8000, sprite.frames[0][5]);
		assertEquals(0, sprite.frames[1][0]);
		assertEquals(0, sprite.minX);
		assertEquals(26, sprite.width);
		assertEquals(21, sprite.height);
		// One draw after setFrame moves frameIndex from 1 to 2 and leaves the extents at 26.
		sprite.setFrame(1, 0);
		sprite.draw(Image.createImage(40, 40).getGraphics(), 10, 10);
		assertEquals(2, sprite.frameIndex);
		assertEquals(26, sprite.width);
		assertTrue(sprite.isAtFrame(2));
		// A second draw runs past the last of the three frames, after which hasFrame is false.
		sprite.draw(Image.createImage(40, 40).getGraphics(), 10, 10);
		assertFalse(sprite.hasFrame());
	}

	@Test
	public void lanesSpawnTrackingEnemiesTowardTheTargetAndItemsOnIt() throws Exception {
		Config lane = scene.turrets[1];
		lane.spawn(true, 0, 1, 0, 88);
		Actor walker = lane.slots[0];
		assertEquals(lane.startX, walker.x);
		assertTrue(walker.stepsLeft > 0);
		// A walker spawned at startX moves toward the target, so its x velocity has the sign of
		// targetX minus startX.
		assertEquals(Integer.signum(lane.targetX - lane.startX), Integer.signum(walker.velocityX));
		// With lastLayoutMs at now and lastEventTime at 0, the next spawn is an item placed on the
		// target. The swapped settings below give a player-type actor instead.
		scene.lastLayoutMs = now;
		scene.lastEventTime = 0;
		for (int i = 0; i < 400 && lane.activeCount < 2; ++i) {
			lane.update(now, false);
		}
		Actor item = lane.slots[1];
		assertTrue(item.character >= 5 && item.character <= 14);
		assertEquals(lane.targetX, item.x);
		scene.lastLayoutMs = 0;
		scene.lastEventTime = now;
		for (int i = 0; i < 400 && lane.activeCount < 3; ++i) {
			lane.update(now, false);
		}
		assertTrue(lane.slots[2].isPlayerType() && lane.slots[2].character <= scene.upgradeCount);
	}

	@Test
	public void anItemNeverTakesTheSlotOfAnEnemySpawnedInTheSameUpdate() throws Exception {
		Config lane = scene.turrets[3];
		for (int i = 0; i < 400; ++i) {
			// Each round restarts the lane with its own settings and clears both timestamps. One
			// update then sets each timestamp to now when its kind spawns, so the live sprites
			// must match that count; an item written over an enemy's slot would leave one fewer.
			lane.start(lane.difficulty, lane.startX, lane.startY, lane.targetX, lane.targetY);
			scene.lastLayoutMs = 0;
			scene.lastEventTime = 0;
			lane.update(now, false);
			int live = 0;
			for (int slot = 0; slot < Config.poolSize; ++slot) {
				live += lane.slots[slot].sprite != null ? 1 : 0;
			}
			assertEquals((scene.lastLayoutMs == now ? 1 : 0) + (scene.lastEventTime == now ? 1 : 0), live);
		}
	}

	@Test
	public void enemiesWalkWaitAndTheirAttackLowersMorale() throws Exception {
		Config lane = scene.turrets[2];
		lane.spawn(true, 0, 0, 0, 46);
		Actor enemy = lane.slots[0];
		// The enemy stays in mode 4 while it walks, and the loop allows 200 updates for it to
		// reach targetX.
		scene.lanePowerB = 0;
		now = System.currentTimeMillis(); // read after the spawn, so no wait runs backwards
		enemy.update(now);
		assertEquals(4, enemy.mode);
		for (int i = 0; i < 200 && enemy.mode == 4; ++i) {
			enemy.update(now);
		}
		now = System.currentTimeMillis();
		assertEquals(lane.targetX, enemy.x);
		assertEquals(1, enemy.mode);
		// Clearing lanePowerD and shootInterval removes the wait, so one update 10 ms later starts
		// the attack in mode 2.
		scene.lanePowerD = 0;
		scene.shootInterval = 0;
		enemy.update(now + 10);
		assertEquals(2, enemy.mode);
		enemy.render(Image.createImage(10, 10).getGraphics());
		enemy.update(now + 20);
		// Morale starts at 100, so one landed attack lowers it by exactly laneDamage.
		assertEquals(100 - scene.laneDamage, scene.morale);
		assertTrue(scene.canAct()); // the hurt pose fires no attack
	}

	@Test
	public void fireHitsTheLaneAndAMissEndsTheCombo() throws Exception {
		Config lane = scene.turrets[0];
		lane.spawn(true, 0, 1, 0, 88); // still walking: out of reach
		// Slot 0 holds the walker, so spawnAtTarget fills slot 1. Fire kills only the actor at the
		// target: one kill, 10 points, mode 3, while the walker stays in mode 0.
		lane.activeCount = 1;
		Actor enemy = spawnAtTarget(0, 0, 52);
		lane.fire(now, false);
		assertEquals(1, scene.kills);
		assertEquals(10, scene.score);
		assertEquals(3, enemy.mode);
		assertEquals(0, lane.slots[0].mode);
		// Nothing live is at the target now, so this fire misses, resets a combo count of 4 to 0
		// and adds no kill.
		Phone.set(scene, "comboCount", Integer.valueOf(4));
		lane.fire(now, false);
		assertEquals(0, Phone.getInt(scene, "comboCount"));
		assertEquals(1, scene.kills);
	}

	@Test
	public void aHitPastTheCountdownEmptiesMorale() throws Exception {
		// With the countdown at 0, this hit empties morale and adds one to saveData[6].
		scene.countdown = 0;
		int shown = GameScreen.saveData[6];
		spawnAtTarget(2, 0, 116);
		scene.turrets[0].fire(now, false);
		assertEquals(0, scene.morale);
		assertEquals(shown + 1, GameScreen.saveData[6]);
	}

	@Test
	public void itemsChangePlayAndTheirFirstHitShowsItsBanner() throws Exception {
		// Cleared so that the first item hit sets it to 1 and raises the banner flag.
		GameScreen.saveData[10] = 0;
		spawnAtTarget(7, 3, 12).triggerAction(now, true, true); // Utka
		assertEquals(100, scene.score);
		assertEquals(1, GameScreen.saveData[10]);
		assertTrue(((Boolean) Phone.get(scene, "messageActive")).booleanValue());
		spawnAtTarget(8, 3, 14).triggerAction(now, true, true); // Bio
		// Morale moves 100 to 70, then to 90, to 0 and back to 100 through the four items that
		// follow.
		assertEquals(70, scene.morale);
		spawnAtTarget(14, 3, 1).triggerAction(now, true, true); // 777
		assertEquals(90, scene.morale);
		spawnAtTarget(11, 3, 18).triggerAction(now, true, true); // Mina
		assertEquals(0, scene.morale);
		spawnAtTarget(13, 3, 0).triggerAction(now, true, true); // Sam
		assertEquals(100, scene.morale);
		assertTrue(scene.canAct()); // a pose, not the ending of a won stage
		int powerA = scene.lanePowerA;
		spawnAtTarget(5, 3, 5).triggerAction(now, true, true); // Hol
		assertTrue(scene.lanesSlowed);
		// Integer division: a lanePowerA of 10 becomes 15.
		assertEquals(powerA + powerA / 2, scene.lanePowerA);
		scene.turrets[0].activeCount = 0;
		spawnAtTarget(6, 3, 10).triggerAction(now, true, true); // Vod
		assertTrue(scene.shielded);
		// While shielded, setMorale(10) leaves morale at 100.
		scene.setMorale(10);
		assertEquals(100, scene.morale);
		spawnAtTarget(9, 3, 3).triggerAction(now, true, true); // Skat
		assertTrue(scene.slippery);
	}

	@Test
	public void hitsWithinTheWindowBuildACombo() throws Exception {
		// Setting lastHitMs to now keeps all three hits inside the window, giving combo level 2
		// and a combo score of 300. A hit 5000 ms later falls outside: the score stands at 300 and
		// the count is cleared.
		Phone.set(scene, "lastHitMs", Long.valueOf(now));
		scene.addDamage(now, 100);
		scene.addDamage(now, 100);
		scene.addDamage(now, 100);
		assertEquals(2, Phone.getInt(scene, "comboLevel"));
		assertEquals(300, Phone.getInt(scene, "comboScore"));
		scene.addDamage(now + 5000, 100);
		assertEquals(300, scene.score);
		assertEquals(0, Phone.getInt(scene, "comboCount"));
	}

	@Test
	public void stagesEndOnTheKillTargetTheTimeLimitAndMorale() throws Exception {
		// In these cases player.kind becomes 21 when the goal is met, and 40 on running out of
		// time or morale.
		scene.kills = 40;
		scene.update(now);
		assertEquals(21, scene.player.kind);
		scene.start(1, 4); // 90 s and 50 kills
		Phone.set(scene, "elapsedSeconds", Integer.valueOf(91));
		scene.kills = 10;
		scene.update(System.currentTimeMillis());
		assertEquals(40, scene.player.kind);
		scene.start(1, 2); // stage type 1: outlast 35 s
		assertEquals(1, scene.stage);
		Phone.set(scene, "elapsedSeconds", Integer.valueOf(36));
		scene.update(System.currentTimeMillis());
		assertEquals(21, scene.player.kind);
		scene.start(1, 1);
		scene.morale = 0;
		scene.update(System.currentTimeMillis());
		assertEquals(40, scene.player.kind);
	}

	@Test
	public void practiceStageTypeOneGoesOnToTheSecondSubStage() throws Exception {
		scene.start(0, 1);
		assertEquals(1, scene.stage);
		scene.rebuildBackground();
		scene.kills = 50;
		scene.update(System.currentTimeMillis());
		assertEquals(1, scene.levelIndex);
		assertEquals(90, Phone.getInt(scene, "timeLimit")); // 50 s unused plus the second entry's 40
	}

	@Test
	public void stageTypeTwoTakesTheKeyOfTheLaneShown() throws Exception {
		// Indexed by lane, these codes match what getHitCode returns for each lane's target.
		int[] keyOfLane = { 50, 52, 56, 54 };
		scene.start(1, 8);
		assertEquals(2, scene.stage);
		int lane = Phone.getInt(scene, "targetLane");
		// Morale is set to 80 so the loop below can see when a landed hit changes it.
		scene.morale = 80;
		GameCanvas.pressedKey = keyOfLane[lane];
		scene.update(System.currentTimeMillis());
		// The right key sets the effect's character to 0 and consumes the key.
		assertEquals(0, ((Actor) Phone.get(scene, "effect")).character);
		assertEquals(999999, GameCanvas.pressedKey);
		for (int i = 0; i < 200 && scene.morale == 80; ++i) {
			scene.paint(Image.createImage(GameCanvas.screenWidth, GameCanvas.screenHeight).getGraphics());
			scene.update(System.currentTimeMillis());
		}
		assertEquals(800, Phone.getInt(scene, "attackDelayMs")); // a landed hit at morale 75 shortens the lane interval
		// Restarting puts attackDelayMs back at 1000. A key for the next lane instead ends with
		// player.kind 10.
		scene.start(1, 8);
		assertEquals(1000, Phone.getInt(scene, "attackDelayMs"));
		lane = Phone.getInt(scene, "targetLane");
		GameCanvas.pressedKey = keyOfLane[(lane + 1) % 4];
		scene.update(System.currentTimeMillis());
		assertEquals(10, scene.player.kind);
		scene.start(1, 1);
		assertEquals(0, scene.stage);
	}

	@Test
	public void soundsPlayFromTheirMidiFiles() throws Exception {
		// Sound ids 1 to 13 must each be loaded once the phone has started.
		for (int id = 1; id <= 13; ++id) {
			assertTrue("sound " + id, GameScreen.soundManager.isLoaded(id));
		}
	}

	@Test
	public void aTapOnALaneTargetAttacksThatLane() throws Exception {
		int[] codes = { 50, 52, 56, 54 };
		for (int i = 0; i < 4; ++i) {
			assertEquals(codes[i], scene.getHitCode(scene.turrets[i].targetX, scene.turrets[i].targetY));
		}
		// A point away from every lane target gives the no-key value.
		assertEquals(999999, scene.getHitCode(0, 0));
	}
}
