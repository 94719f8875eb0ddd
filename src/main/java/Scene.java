/*
 * Runs one stage of play. start reads a row of levelData (or stageTable, or the stage type 2
 * setup), places the player and four turrets and shows a briefing. update is called every frame:
 * it handles stage type 2 itself, where a key must match a randomly chosen lane, and passes stage
 * types 0 and 1 to updateLogic, which drives turrets, combos and timed effects. paint draws from
 * the same fields, and checkEnd decides when a stage ends, shows the result and writes
 * GameScreen.saveData in mode 1. loadResources and loadSprites fill the static frame tables that
 * start, paint and drawPanel index, so they must run before a stage starts.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Gameplay controller: actors, turrets, combo scoring, HUD and stage progression.
 */
public final class Scene {
	/**
	 * Set only when a mode 1 stage type 2 stage is won after the ending animation; start clears
	 * it.
	 */
	public boolean won;
	/** Level data: stage type, background id, time limit, kill target, then lane tuning values. */
	int[][] levelData = {
		{ 0, 2, 0, 0, 2000, 800, 1000, 1300, 500, 2000, 5, 6000, 3000, 0 },
		{ 1, 4, 0, 0, 600, 0, 0, 0, 0, 2000, 0, 0, 0, 0 },
		{ 1, 0, 0, 25, 150, 0, 0, 0, 0, 1000, 0, 0, 0, 0 },
		{ 0, 1, 0, 40, 1700, 1000, 800, 1500, 500, 2000, 4, 6000, 5000, 1 },
		{ 1, 2, 35, 0, 300, 0, 0, 0, 0, 900, 0, 0, 0, 0 },
		{ 0, 3, 80, 0, 1200, 600, 600, 600, 500, 1500, 5, 7000, 4000, 2 },
		{ 0, 4, 90, 50, 1300, 500, 700, 600, 500, 2000, 6, 7000, 4000, 3 },
		{ 1, 2, 35, 0, 300, 0, 0, 0, 0, 800, 0, 0, 0, 0 },
		{ 0, 1, 150, 0, 1200, 500, 500, 600, 500, 2000, 6, 6000, 4000, 4 },
		{ 0, 3, 240, 200, 1500, 600, 500, 500, 500, 2000, 7, 6000, 4000, 4 },
		{ 2, 2, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 },
	};
	/** Sub-stages of stage type 1: background id, added seconds, kill target. */
	private int[][] stageTable = new int[][] { { 0, 50, 50 }, { 1, 40, 50 }, { 2, 30, 36 }, { 3, 25, 32 }, { 4, 20, 28 }, { 3, 15, 25 }, { 2, 10, 20 }, { 1, 5, 50 } };
	/** Remaining-time thresholds and the amounts subtracted from the first two lane values. */
	private int[][] tierTable = new int[][] { { 210, 100, 0 }, { 170, 100, 0 }, { 130, 100, 0 }, { 100, 100, 0 }, { 70, 100, 100 }, { 50, 100, 100 }, { 25, 200, 100 }, { 10, 200, 100 } };
	/** Next tier to apply on the countdown timer; -1 when all are used. */
	private int tierIndex;
	
	/**
	 * Used for strings, menus, pausing, vibration and saving, and cast to GameCanvas for key
	 * mapping and canvas locking.
	 */
	protected GameScreen screen;
	/** Cached sprite frames from s0-s5 bins. */
	private static Sprite[][] frames;
	/** Cached subregions from every s bin. */
	public static Preferences[][] imageSets;
	/** One atlas per s bin. */
	public static Preferences[] imageBanks;
	
	/** The four turrets. */
	Config[] turrets;
	/**
	 * Its kind is the current animation id, which update, updateLogic, canAct and checkEnd
	 * all branch on.
	 */
	Actor player;
	
	/** Header frame drawn with the morale bar. */
	private Sprite headerFrame;
	/**
	 * Bank 4 frame 4, drawn by panel type 2; stage type 2 sets looping while an attack effect is
	 * in flight and clears it afterwards.
	 */
	private Sprite cursorFrame;
	/**
	 * Frame id given to the last setHeader, so updateLogic can tell whether the default 5 or the
	 * banner 6 is already shown.
	 */
	private int headerIndex;
	
	/** Height of the background image. */
	private int backgroundHeight;
	private Image background;
	/**
	 * Read only in mode 1, where it scales kill and combo points and the stage type 2 hpLeft
	 * costs.
	 */
	public int difficulty;
	
	/** Whole seconds since the current combat session began. */
	private int elapsedSeconds;
	/** Fractional milliseconds accrued toward the next whole second. */
	private long elapsedMs;
	/** Timestamp used to integrate elapsed real time. */
	private long lastTickMs;
	/** Game mode; mode 1 applies difficulty and writes save data. */
	int mode;
	/** Current stage type judged by levelData[][0]. */
	int stage;
	/**
	 * In mode 1 this is the stage number passed to start; in mode 0 stage type 1 it counts cleared
	 * stageTable entries.
	 */
	int levelIndex;
	/**
	 * Turret 0-3 that receives the next fired attack, or 4 for all four at once; addDamage also
	 * reads it.
	 */
	private int attackIndex;
	/**
	 * Reference time for the random screen shake in update.
	 */
	private long lastShakeMs;
	private int shakeIntervalMs = 30000;
	private int shakeChance = 30;
	/**
	 * GameCanvas.pressedKey mapped through the canvas at the start of each update.
	 */
	private int pendingEvent;
	/**
	 * Set after the GER_WIN message; showMessage clears it, so it must be set after that call.
	 */
	boolean resultShown;
	/**
	 * Set when mode 1 loses on time; paint then fills a block behind the time and count labels.
	 */
	private boolean lostOnTime = false;
	/** Key sequence that unlocks the level-select cheat. */
	private int[] cheatSequence = new int[] { 9, 9, 7, 7, 8, 8, 6, 6 };
	/**
	 * Number of cheatSequence entries matched so far.
	 */
	private int cheatPos = 0;
	/**
	 * While set, setMorale ignores every change.
	 */
	public static boolean debugDisabled = false;
	
	/** Stage-specific threshold; 99999 when unused. */
	int countdown;
	/** Time window for extending a combo. */
	private int comboWindowMs = 1000;
	/** Consecutive hits in the current combo. */
	private int comboCount;
	/** Current raw combo score before the multiplier is applied. */
	private int comboScore;
	/** Current combo tier. */
	private int comboLevel;
	/**
	 * Effect animation ids indexed by comboLevel - 1 for the random combo effect started when a
	 * turret fires.
	 */
	private int[] comboTiers = new int[] { 1, 2, 3, 4 };
	/** Combo tier icon. */
	private Sprite popupFrame;
	/**
	 * Frame of popupFrame carried from one paint to the next.
	 */
	private int popupFrameIndex;
	private int popupX;
	private int popupY;
	/** Stage tier from level data; raised with the score in stage type 0 of mode 0. */
	int upgradeCount;
	/** True when the stage music track is played. */
	private boolean musicOn;
	/** Sound id of the current music track. */
	private int musicTrack;
	/**
	 * Elapsed second at which the music steps to the next track in mode 1 stage type 0: a third of
	 * the time limit, zeroed once reached.
	 */
	private int firstMusicStep;
	/**
	 * Second music step, at two thirds of the time limit.
	 */
	private int secondMusicStep;
	
	/** Time limit in seconds; 0 for none. */
	private int timeLimit;
	/** Kills needed for victory. */
	private int killTarget;
	
	/** Lane tuning values from level data. */
	int lanePowerA;
	int lanePowerB;
	int lanePowerC;
	int lanePowerD;
	/** Values saved by slowLanes. */
	private int savedPowerA;
	private int savedPowerB;
	private int savedPowerC;
	private int savedPowerD;
	/**
	 * Fifth lane value, column 8; slowLanes halves it and the end of lanesSlowed restores it.
	 */
	private int lanePowerE;
	private int savedPowerE;
	private int savedPowerF;
	/**
	 * Sixth lane value, column 9; slowLanes halves it.
	 */
	int lanePowerF;
	/**
	 * Column 10 of the level row; not changed by this class.
	 */
	int laneDamage;
	int eventDelay;
	/** Column 12: least time between two shots of any turret's enemies. */
	int shootInterval;
	/** Time of the last item spawned by a turret. */
	long lastEventTime;
	/** Pointer image, loaded when the canvas has pointer events. */
	static Image pointerImage;
	/** Attack animation ids per turret: normal, random alternate, busy turret. */
	private int[][] attackTable = new int[][] { { 9, 14, 22 }, { 7, 12, 22 }, { 8, 13, 23 }, { 6, 11, 23 } };
	/**
	 * Time of the last chosen attack or idle animation; with no key for 5-10 s updateLogic plays
	 * an idle animation.
	 */
	private long lastAttackMs;
	/** Last hit time used for combo continuation. */
	private long lastHitMs;
	/** Set one second ahead after the four-turret attack. */
	long nextFlashMs;
	long lastLayoutMs;
	
	/** Player morale, 0-100. */
	int morale;
	int score;
	/**
	 * Score on the previous frame, so each threshold check fires only on the frame the score
	 * crosses it.
	 */
	private int prevScore;
	/**
	 * Next score threshold for stage type 0 in mode 0; grows by scoreStepGrowth each time it is
	 * crossed, so 500, then 1000, then 1500.
	 */
	private int scoreStep;
	private int scoreStepGrowth;
	/** Effect that swaps attack directions and shows header 6. */
	boolean slippery;
	/** End time of the slippery effect. */
	long slipperyUntilMs;
	/** While set, morale cannot drop and actions use alternate animations. */
	boolean shielded;
	/**
	 * End time of shielded; updateLogic clears the flag once it has passed.
	 */
	long shieldedUntilMs;
	/** Set while the lanes run slowed by slowLanes. */
	boolean lanesSlowed;
	/**
	 * End time of lanesSlowed; once passed, updateLogic restores the saved lane values.
	 */
	long lanesSlowedUntilMs;
	/**
	 * Set once fewer than 10 seconds remain; paint then draws the time only while blinkOn, which
	 * toggles every 250 ms.
	 */
	private boolean blinkActive;
	private boolean blinkOn;
	private long blinkToggleMs;
	
	/** Overlay sprite chosen by pickBanner. */
	private Sprite banner;
	/**
	 * Position picked at random by pickBanner.
	 */
	private int bannerX;
	private int bannerY;
	
	/** Kill counts per kind. */
	private int[] hitCounts;
	/**
	 * Kills in the current stage, or in the current sub-stage for mode 0 stage type 1.
	 */
	int kills;
	/** Lane currently targeted in stage type 2. */
	private int targetLane;
	/** Indicator frames for the four lanes. */
	private int[] portraitFrames = new int[] { 127, 126, 125, 128 };
	/**
	 * Player health in stage type 2, 0-100; wrong or late inputs lower it, and the stage is lost
	 * at 0.
	 */
	private int hpLeft;
	
	/** Interval between target lane changes. */
	private int attackDelayMs = 1000;
	/** Amount the lane change interval shrinks at each morale step. */
	private int attackStepMs;
	/** Idle time after which the player starts animation 18. */
	private int attackTimeoutMs = 5000;
	/** Morale lost when an attack lands. */
	private int moraleLoss = 5;
	/**
	 * hpLeft lost when the timeout attack lands; 25 or 30 in mode 1 by difficulty.
	 */
	private int timeoutHpLoss = 20;
	/**
	 * hpLeft lost after a wrong key; 12 or 15 in mode 1 by difficulty.
	 */
	private int wrongKeyHpLoss = 10;
	
	/**
	 * Start of the current wait in stage type 2; when attackTimeoutMs has passed, the timeout
	 * attack begins.
	 */
	private long stateStartMs;
	/**
	 * Time the target lane last changed.
	 */
	private long laneChangeMs;
	
	/** Current effect animation. */
	private Actor effect;
	/**
	 * Per-frame movement of the effect, taken from its sprite size when it starts.
	 */
	private int effectDx;
	private int effectDy;
	/** True when the effect is drawn beneath the player. */
	private boolean effectVisible;
	/**
	 * While true, paint draws the lane indicator over the player in stage type 2.
	 */
	private boolean playerVisible;
	/** Blocks player input while an animation is resolving. */
	private boolean actionBusy;
	
	/** Impact screen-shake state. */
	private int shakeX = 0;
	private int shakeY = 0;
	private int shakeStep = 0;
	private boolean shaking = false;
	
	/**
	 * Text wrapped to the effect's width once its opening animation ends; null while no text is
	 * shown.
	 */
	private Vector messageLines = null;
	private int messageX;
	private int messageY;
	private boolean messageActive = false;
	private String messageKey;

	/** Allocates the actors, turrets and score thresholds. */
	Scene(GameScreen game) {
		this.screen = game;
		this.player = new Actor(this, null);
		this.turrets = new Config[4];

		for (int i = 0; i < 4; ++i) {
			this.turrets[i] = new Config(this);
		}

		// One count per kill kind 0-4, the five values listed in the result messages.
		this.hitCounts = new int[5];
		
		this.effect = new Actor(this, null);
		
		// Score thresholds for stage type 0.
		this.prevScore = 0;
		this.score = 0;
		// start does not reset these, so later stages continue from the threshold already reached.
		this.scoreStep = 500;
		this.scoreStepGrowth = 500;
	}

	/** Initializes one stage, places the actors and shows the briefing (mode 1 calls showGalleryPicture instead). */
	public final void start(int aMode, int aStage) {
		// Reset level-specific runtime state when entering a new stage.
		this.banner = null;
		won = false;
		this.actionBusy = false;

		this.mode = aMode;
		this.levelIndex = aStage;
		
		// Stage type 2 is chosen for mode 0 stage 2, or for the mode 1 stage equal to
		// levelData.length - 3, which is 8 with the eleven rows shown; other stages read theirs
		// from levelData below, so the previous stage's type 2 does not carry over.
		this.stage = 0;
		if (aMode == 0 && aStage == 2 || aMode == 1 && aStage == this.levelData.length - 3) {
			this.stage = 2;
		}
		
		if (this.stage == 2) {
			// Stage type 2: full hpLeft and a random target lane.
			this.hpLeft = 100;
			// Both the wait timer and the lane timer start now.
			this.laneChangeMs = stateStartMs = System.currentTimeMillis();

			this.targetLane = MM.randomInRange(0, 3);
			this.playerVisible = true;

			// Step by which the lane change interval shrinks, from the full interval of a new round.
			this.attackDelayMs = 1000;
			this.attackStepMs = this.attackDelayMs * 20 / 100;

			// One of five background images, picked at random.
			this.background = GameScreen.loadPicture("/back.pck", "back" + MM.randomInRange(0, 4));

			if (aMode == 1) {
				switch (difficulty) {
					case 1:
						timeoutHpLoss = 25;
						// Difficulty 0 keeps 20 and 10.
						wrongKeyHpLoss = 12;
						break;
					case 2:
						timeoutHpLoss = 30; 
						wrongKeyHpLoss = 15;
						break;
					case 0:
					default:
						break;
				}
			}
		} else {
			// Mode 1 skips the first two rows of level data.
			int levelIndex = aStage;
			if (aMode == 1) {
				// Mode 1 stage 1 reads row 3: stage type 0, no time limit, 40 kills.
				levelIndex += 2;
			} else {
				aStage = 0;
			}

			this.background = null;
			// The old background is dropped before the new one is loaded, so both are never held
			// at once.
			System.gc();

			// Load the background and stage configuration
			this.stage = this.levelData[levelIndex][0];
			if (aMode == 0 && this.stage == 1) {
				// Mode 0 stage type 1 starts on the first sub-stage: 50 seconds and 50 kills.
				this.levelIndex = 0;
				background = GameScreen.loadPicture("/back.pck", "back" + this.stageTable[0][0]);
				this.timeLimit = this.stageTable[0][1];
				this.killTarget = this.stageTable[0][2];
			} else {
				background = GameScreen.loadPicture("/back.pck", "back" + this.levelData[levelIndex][1]);
				this.timeLimit = this.levelData[levelIndex][2];
				this.killTarget = this.levelData[levelIndex][3];
			}
			this.lanePowerA = this.levelData[levelIndex][4];
			this.lanePowerB = this.levelData[levelIndex][5];
			this.lanePowerC = this.levelData[levelIndex][6];
			this.lanePowerD = this.levelData[levelIndex][7];
			this.lanePowerE = this.levelData[levelIndex][8];
			this.lanePowerF = this.levelData[levelIndex][9];
			this.laneDamage = this.levelData[levelIndex][10];
			this.eventDelay = this.levelData[levelIndex][11];
			this.shootInterval = this.levelData[levelIndex][12];
			this.upgradeCount = this.levelData[levelIndex][13];

			if (aMode == 1 && aStage == 1 && GameScreen.saveData[0] == 0) {
				// With row 3's kill target of 40, this picks a value from 25 to 35.
				this.countdown = MM.randomInRange(this.killTarget - 15, this.killTarget - 5);
			} else {
				this.countdown = 99999;
			}

			this.musicOn = false;
			if (aMode == 1 && this.stage == 0 && this.timeLimit > 0) {
				this.tierIndex = 0;

				// Skips tiers above the time limit: a limit of 80 skips 210, 170, 130 and 100 and
				// starts at index 4, the 70 s tier.
				while (this.tierTable[this.tierIndex][0] > this.timeLimit) {
					++this.tierIndex;
				}

				this.musicOn = true;
				// A limit of 90 puts the music steps at 30 and 60 elapsed seconds.
				int third = this.timeLimit / 3;
				this.firstMusicStep = third;
				this.secondMusicStep = this.firstMusicStep + third;
			}
			
			if (aMode == 0 && this.stage == 0) {
				this.musicOn = true;
			}
			
			// A stored ONLYMUS value of 1 turns the music on for every stage of types 0 and 1.
			if (GameScreen.getInt("ONLYMUS", 0) == 1) {
				this.musicOn = true;
			}
			
			// Start with track 11; drop the music if that sound is not loaded.
			this.musicTrack = 11;
			if (this.musicOn) {
				if (!GameScreen.soundManager.isLoaded(this.musicTrack)) {
					this.musicOn = false;
				}
			}
		}
		
		// Place the player and the turrets.
		this.backgroundHeight = background.getHeight();
		
		this.player.spawnAt(15, 0, 5);
		this.player.x = GameCanvas.screenWidth >> 1;
		// Centres the player in the strip below the background: a 200 px background on a 320 px
		// screen gives y = 200 + 60 = 260.
		this.player.y = this.backgroundHeight + (GameCanvas.screenHeight - this.backgroundHeight >> 1);
		this.effect.reset();

		// Place the four turrets at the corners of the field.
		this.turrets[0].start(0, 0, this.backgroundHeight + (this.backgroundHeight >> 2), this.player.x + (frames[0][9]).originX, this.player.y + (frames[0][9]).originY);
		this.turrets[1].start(1, 0, GameCanvas.screenHeight, this.player.x + (frames[0][7]).originX, this.player.y + (frames[0][7]).originY);
		this.turrets[2].start(2, GameCanvas.screenWidth, GameCanvas.screenHeight, this.player.x + (frames[0][8]).originX, this.player.y + (frames[0][8]).originY);
		this.turrets[3].start(3, GameCanvas.screenWidth, this.backgroundHeight + (this.backgroundHeight >> 2), this.player.x + (frames[0][6]).originX, this.player.y + (frames[0][6]).originY);
		this.setHeader(5, false);
		cursorFrame = frames[4][4];
		// The cursor does not loop until a stage type 2 attack starts.
		cursorFrame.looping = false;

		// Reset resources, combo state, kill counts, and timers.
		this.morale = 100;
		comboScore = 0;
		this.comboCount = 0;
		this.comboLevel = 0;
		this.popupFrame = null;
		this.kills = 0;
		
		// Clear kill counts from the prior stage.
		for (int index = 0; index < this.hitCounts.length; ++index) {
			this.hitCounts[index] = 0;
		}

		// Start timers.
		this.lastTickMs = lastAttackMs = System.currentTimeMillis();

		this.elapsedSeconds = 0; // time lapsed
		elapsedMs = 0L;
		this.blinkActive = false;
		this.blinkOn = true;
		// Clears any key left from the previous screen so it cannot act on the first frame.
		GameCanvas.pressedKey = 999999;
		
		// The shake check in update needs aTime to pass this by another shakeIntervalMs, so the
		// first chance comes 60 s after the start.
		this.lastShakeMs = this.lastTickMs + this.shakeIntervalMs;
		
		if (aMode == 1) {
			GameScreen.playSound(9, -1);
			this.screen.showGalleryPicture(aStage);
		} else {
			// Briefing text is wrapped to the screen width less 10 px.
			this.screen.showVectorMenu(18, null, GameCanvas.textRenderer.wrap(this.getBrief(), GameCanvas.screenWidth - 10), new int[] { 2 });
		}
	}

	/**
	 * Picks a briefing from stage type, mode, time limit and kill target; returns null when no
	 * case matches, such as mode 1 stage type 0 with neither limit.
	 */
	public final String getBrief() {
		String s = null;
		switch (this.stage) {
			case 0:
				if (this.mode == 1) {
					if (this.timeLimit > 0 && this.killTarget == 0) {
						s = TextRenderer.format(this.screen.getString("TLIMIT_BRIEF"), new Object[] { new Integer(this.timeLimit) });
					} else if (this.timeLimit == 0 && this.killTarget > 0) {
						s = TextRenderer.format(this.screen.getString("HEADS_BRIEF"), new Object[] { new Integer(this.killTarget) });
					} else if (this.timeLimit > 0 && this.killTarget > 0) {
						s = TextRenderer.format(this.screen.getString("BOTH_BRIEF"), new Object[] { new Integer(this.timeLimit), new Integer(this.killTarget) });
					}
				} else {
					s = this.screen.getString("OVERKILL_BRIEF");
				}
				break;
			case 1:
				if (this.timeLimit > 0 && this.killTarget == 0) {
					s = TextRenderer.format(this.screen.getString("SLTIME_BRIEF"), new Object[] { new Integer(this.timeLimit) });
				} else if (this.timeLimit == 0 && this.killTarget > 0) {
					s = TextRenderer.format(this.screen.getString("HEADS_BRIEF"), new Object[] { new Integer(this.killTarget) });
				} else if (this.timeLimit > 0 && this.killTarget > 0) {
					if (mode == 1) {
						s = TextRenderer.format(this.screen.getString("BOTH_BRIEF"), new Object[] { new Integer(this.timeLimit), new Integer(this.killTarget) });
					} else {
						// Mode 0 stage type 1 lists the seconds and kills of the first two
						// sub-stages.
						s = TextRenderer.format(this.screen.getString("BERSERK_BRIEF"), new Object[] { new Integer(this.stageTable[0][1]), new Integer(this.stageTable[0][2]), new Integer(this.stageTable[1][1]), new Integer(this.stageTable[1][2]) });
					}
				}
				break;
			case 2:
				s = this.screen.getString("MUMU_BRIEF");
				break;
		}

		return s;
	}

	/** Stops all sounds, locks the canvas, pre-renders a full-screen background when needed, and resets the timers. */
	public final void rebuildBackground() {
		GameScreen.soundManager.stopAll();
		this.screen.setLocked(true);
		// With four frames or fewer in the tile strip, tiles and background are drawn once into
		// a full-screen image, so paint only has to copy that image.
		if (frames[0][1].frames.length <= 4) {
			if (this.background.getHeight() < GameCanvas.screenHeight) {
				Image copy = Image.createImage(GameCanvas.screenWidth, GameCanvas.screenHeight);
				Graphics graphics = copy.getGraphics();
				graphics.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
				this.drawTiles(graphics);
				this.background = copy;
				System.gc();
			}
		}
		// Restarts the timers so the time spent here is not counted against the stage.
		this.resetTimers();
	}

	/** Runs one frame: timers, random screen shake, pause keys, and either the stage type 2 logic or updateLogic. */
	public final void update(long aTime) {
		// Every frame reads the key through the canvas mapping; branches below compare against
		// these mapped values.
		this.pendingEvent = this.screen.mapKey(GameCanvas.pressedKey);
		
		// Once more than shakeIntervalMs past lastShakeMs, each frame has a shakeChance
		// percent chance to vibrate and shake; a success moves lastShakeMs to now + 2 s, so the
		// next chance comes 32 s later.
		if (aTime - this.lastShakeMs > this.shakeIntervalMs) {
			if (MM.rollPercent(this.shakeChance)) {
				this.screen.vibrate(MM.randomInRange(800, 1200), MM.rollPercent(50));
				this.lastShakeMs = aTime + 2000L;
				this.shaking = true;
			}
		}
		
		// The clock runs only while no message is shown and no ending is in progress. It adds at
		// most one second per frame and keeps the remainder. lastTickMs is left alone while
		// blocked, so resetTimers is what stops a long pause from being counted.
		if (!this.messageActive && !this.actionBusy) {
			this.elapsedMs += aTime - this.lastTickMs;
			if (this.elapsedMs > 1000L) {
				++this.elapsedSeconds;
				this.elapsedMs -= 1000L;
			}
			this.lastTickMs = aTime;
		}
		
		// Mapped events 12 and 13 pause the game unless a message is open.
		if (this.pendingEvent == 12 || this.pendingEvent == 13) {
			if (!this.messageActive) {
				this.screen.pause();
				GameCanvas.pressedKey = 999999;
				return;
			}
		}

		if (this.stage == 2) {
			if (this.elapsedSeconds > 0) {
				// Score falls with time but never below 500: hpLeft 100 after 75 s gives 100000 -
				// 15 * 15 - 10000 = 89775.
				this.comboScore = Math.max(500, this.hpLeft * 1000 - 15 * (this.elapsedSeconds % 60) - 10000 * (this.elapsedSeconds / 60));
			}
			
			// Effect 0 follows a correct key, 16 and 18 are the timeout attack, 17 follows a wrong
			// key; while one runs, input is not read.
			switch (this.effect.character) {
				case 0: {
					if ((this.player.kind == 19 || this.player.kind == 20) && !this.player.sprite.hasFrame()) {
						this.player.spawnAt(15, 0, 5);
					}
					
					// At the effect's key frame the player plays 19 for lanes 0-1 or 20 for lanes
					// 2-3.
					if (this.effect.sprite.isAtFrame(this.effect.sprite.originZ)) {
						this.player.spawnAt(15, 0, this.targetLane < 2 ? 19 : 20);
					}
					
					if (!this.effect.sprite.hasFrame()) {
						// Each landed correct hit costs 5 morale; since morale falls by 5 from
						// 100, it hits 75, 50 and 25 exactly, cutting the lane interval from 1000
						// to 800, 600 and then 400 ms.
						this.morale -= this.moraleLoss;
						this.morale = Math.max(0, this.morale);

						if (this.morale == 25) {
							this.attackDelayMs -= this.attackStepMs;
						} else if (this.morale == 50) {
							this.attackDelayMs -= this.attackStepMs;
						} else if (this.morale == 75) {
							this.attackDelayMs -= this.attackStepMs;
						}

						this.effect.reset();
						this.stateStartMs = aTime;
						this.playerVisible = true;
						this.player.spawnAt(15, 0, 5);
						this.laneChangeMs = System.currentTimeMillis();
						// A new random lane is picked after each hit; it may be the same lane
						// again.
						this.targetLane = MM.randomInRange(0, 3);
						break;
					}
					
					return;
				}
				case 16: {
					// Moves up and left until the screen centre, then down and left until it
					// reaches turret 0's target X, where turret 0 spawns its animation and the
					// screen shakes.
					if (this.effect.x > GameCanvas.screenWidth >> 1) {
						this.effect.x -= this.effectDx;
						this.effect.y -= this.effectDy;
					} else if (this.effect.x > this.turrets[0].targetX) {
						this.effect.x -= this.effectDx;
						this.effect.y += this.effectDy;
					} else {
						this.effect.reset();
						this.stateStartMs = aTime;
						this.turrets[0].spawn(false, 0, 16, 3, 21);
						this.shaking = true;
					}
					
					return;
				}
				case 17: {
					if (this.player.kind == 10 && !this.player.sprite.hasFrame()) {
						this.player.spawnAt(15, 0, 5);
					}
					
					// Slides right by its full width each frame until it leaves the screen, then
					// costs wrongKeyHpLoss of hpLeft.
					if (this.effect.x < GameCanvas.screenWidth) {
						this.effect.x += this.effectDx;
						return;
					}

					if (this.player.kind == 10) {
						this.player.spawnAt(15, 0, 5);
					}

					this.cursorFrame.looping = false;
					this.effect.reset();
					this.stateStartMs = aTime;
					this.playerVisible = true;
					this.hpLeft -= this.wrongKeyHpLoss;
					this.hpLeft = Math.max(0, this.hpLeft);
					break;
				}
				case 18: {
					// Once the landing animation ends, the timeout attack costs timeoutHpLoss of
					// hpLeft.
					if (!this.effect.sprite.hasFrame()) {
						this.effect.reset();
						this.stateStartMs = aTime;
						this.playerVisible = true;
						this.hpLeft -= this.timeoutHpLoss;
						this.hpLeft = Math.max(0, this.hpLeft);
						break;
					}
					
					return;
				}
			}
			
			// When turret 0's slot finishes animation 16, the attack lands at a random turret:
			// animation 65 for turrets 0-1, drawn beneath the player, otherwise 64 drawn above.
			// stateStartMs is kept at now so the timeout does not start again meanwhile.
			if (this.turrets[0].slots[0].character == 16) {
				if (this.turrets[0].slots[0].isIdle()) {
					this.cursorFrame.looping = false;
					int i = MM.randomInRange(0, 3);
					int j = (i == 0 || i == 1) ? 65 : 64;
					this.effectVisible = j == 65;
					this.effect.spawnAt(18, 0, j);

					this.effect.x = this.turrets[i].targetX;
					this.effect.y = this.turrets[i].targetY;
					this.turrets[0].slots[0].reset();
				}
				
				this.stateStartMs = aTime;
			} else if (this.player.kind == 18) {
				if (!this.player.sprite.hasFrame()) {
					this.setHeader(5, false);
					this.cursorFrame.looping = true;
					this.effect.spawnAt(16, 0, 92);
					this.effectVisible = false;
					this.effectDx = this.effect.sprite.width >> 1;
					this.effectDy = this.effect.sprite.height >> 1;
					this.effect.x = this.player.x + this.player.sprite.originX;
					this.effect.y = this.player.y + this.player.sprite.originY;
					this.player.spawnAt(15, 0, 5);
				}
			} else if (this.player.kind == 10) {
				// At the key frame of the wrong-key animation 10, effect 17 starts from the
				// player's origin.
				if (this.player.sprite.isAtFrame(this.player.sprite.originZ)) {
					GameScreen.playSound(10, 1);
					this.setHeader(5, false);
					this.cursorFrame.looping = true;
					this.effect.spawnAt(17, 0, 42);
					this.effectVisible = false;
					this.effectDx = this.effect.sprite.width;
					this.effect.x = this.player.x + this.player.sprite.originX;
					this.effect.y = this.player.y + this.player.sprite.originY;
				}
			} else {
				// checkEnd runs first; while it reports an ending, no key is read.
				this.actionBusy = this.checkEnd();
				if (!this.actionBusy) {
					int use = 0;
					// Event 2 matches lane 0, 3 lane 2, 4 lane 1 and 5 lane 3; use is 1 for a
					// match, 2 for a miss and 0 when no direction was pressed.
					switch (this.pendingEvent) {
						case 2:
							use = this.targetLane == 0 ? 1 : 2;
							break;
						case 3:
							use = this.targetLane == 2 ? 1 : 2;
							break;
						case 4:
							use = this.targetLane == 1 ? 1 : 2;
							break;
						case 5:
							use = this.targetLane == 3 ? 1 : 2;
					}
					
					if (use > 0) {
						GameCanvas.pressedKey = 999999;
					}
					
					switch (use) {
						case 0:
							// Without a key, the lane changes every attackDelayMs and the timeout
							// attack starts after attackTimeoutMs; after half of that, each frame
							// has a 20% chance of idle animation 4 or 5.
							if (aTime - this.laneChangeMs > this.attackDelayMs) {
								this.laneChangeMs = System.currentTimeMillis();
								this.targetLane = MM.randomInRange(0, 3);
							}
							
							if (aTime - this.stateStartMs > this.attackTimeoutMs) {
								this.playerVisible = false;
								this.player.spawnAt(15, 0, 18);
								this.setHeader(9, true);
							}
							
							if (aTime - this.stateStartMs > this.attackTimeoutMs >> 1) {
								if (MM.rollPercent(20)) {
									int dir = MM.rollPercent(50) ? 4 : 5;
									this.player.spawnAt(15, 0, dir);
								}
							}
							break;
						case 1:
							this.effect.x = this.turrets[this.targetLane].targetX;
							this.effect.y = this.turrets[this.targetLane].targetY;
							// One hit in ten uses the alternate animation for that lane.
							boolean bij = MM.rollPercent(10);
							int k = 0;
							switch (this.targetLane) {
								case 0:
									k = bij ? 63 : 50;
									break;
								case 1:
									k = bij ? 61 : 48;
									break;
								case 2:
									k = bij ? 62 : 49;
									break;
								case 3:
									k = bij ? 60 : 47;
									break;
							}
							
							this.effect.spawnAt(0, 0, k);
							GameScreen.playSound(2, 1);
							this.playerVisible = false;
							break;
						case 2:
							this.player.spawnAt(15, 0, 10);
							this.setHeader(7, true);
							this.playerVisible = false;
							break;
					}
				}
			}
		} else {
			this.updateLogic(aTime);
		}
	}

	public final void setMorale(int aLife) {
		// Callers pass the wanted value; it is clamped to 0-100, and while shielded any lower
		// value is ignored.
		if (debugDisabled) return;
		if (this.shielded) {
			if (aLife < this.morale) return;
		}
		
		this.morale = Math.max(0, aLife);
		this.morale = Math.min(100, this.morale);
	}

	public final void releaseBackground() {
		// Drops the reference so the image can be collected.
		this.background = null;
		System.gc();
	}

	public final void resetTimers() {
		// Sets every reference time to now so paused or menu time is not counted, and restarts the
		// current music track when music is on.
		long currentTime = System.currentTimeMillis();
		this.stateStartMs = currentTime;
		this.laneChangeMs = currentTime;
		this.lastAttackMs = currentTime;
		this.lastTickMs = currentTime;

		if (this.musicOn) {
			this.playSound(this.musicTrack, -1);
		}
	}

	/** Reads every s bin: image regions and sprite frames. */
	public static void loadResources() {
		// Six banks, one per s file.
		imageBanks = new Preferences[6];
		imageSets = new Preferences[6][];
		frames = new Sprite[6][];

		for (int bankId = 0; bankId < 6; ++bankId) {
			String recFileName = "/s" + bankId;
			imageBanks[bankId] = new Preferences();
			// Read the image list
			try {
				// Each file holds a short region count, then per region a short x and y and byte
				// width and height, then a short strip count followed by each strip's frame data.
				// On an exception the trace is printed and the loop moves on, leaving that bank
				// filled only as far as it was read.
				DataInputStream in = new DataInputStream(GameScreen.getResourceStream(recFileName + ".bin"));
				short imgNum = in.readShort();
				imageSets[bankId] = new Preferences[imgNum];
				
				for (int index = 0; index < imgNum; ++index) {
					short x = in.readShort();
					short y = in.readShort();
					int width = in.readUnsignedByte();
					int height = in.readUnsignedByte();

					imageSets[bankId][index] = new Preferences(x, y, width, height, imageBanks[bankId]);
				}

				short stripNum = in.readShort();
				frames[bankId] = new Sprite[stripNum];

				for (int index = 0; index < stripNum; ++index) {
					Sprite sprite = frames[bankId][index] = new Sprite();
					sprite.readFrames(bankId, in);
				}

				in.close();
			} catch (Exception e) { e.printStackTrace(); }
		}

	}

	/** Loads the s*.png atlas of one bank and shares it with the bank's regions. */
	public static void loadSprites(int bankId) {
		Preferences imgBank = imageBanks[bankId];
		String resName = "/s" + bankId;
		// Sizes are zeroed first so a missing atlas leaves a zero-sized bank with no image.
		imgBank.height = imgBank.width = 0;
		try {
			imgBank.image = Image.createImage(resName + ".png");
			imgBank.width = imgBank.image.getWidth();
			imgBank.height = imgBank.image.getHeight();
		} catch (IOException e) {
			// No atlas for this bank.
		}
		if (imgBank.image == null) return;
		
		int imageNum = imageSets[bankId].length;
		Preferences[] rects = imageSets[bankId];
		
		for (int i = 0; i < imageNum; ++i) {
			// All regions of the bank share the one atlas image.
			rects[i].image = imgBank.image;
		}
	}

	/** Renders tiles or a preview image, actors, turrets, effects, HUD panels, popups, messages, and shake transform. */
	public final void paint(Graphics g) {
		// Each paint uses one step of offsets, (5,5), (-5,5), (-5,-5), (-5,5), after clearing the
		// screen to black so the exposed edge is black.
		if (shaking) {
			switch (shakeStep) {
				case 0:
					shakeX = 5;
					shakeY = 5;
					break;
				case 1:
					shakeX = -5;
					shakeY = 5;
					break;
				case 2:
					shakeX = -5;
					shakeY = -5;
					break;
				case 3:
					shakeX = -5;
					shakeY = 5;
			}
			g.setColor(0);
			g.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
			g.translate(shakeX, shakeY);
		}
		g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);

		// A tile strip with more than four frames is drawn live each frame; otherwise the
		// pre-rendered background is copied.
		if (frames[0][1].frames.length > 4) {
			this.drawTiles(g);
		} else {
			// Use the pre-rendered background.
			g.drawImage(this.background, 0, 0, Graphics.TOP | Graphics.LEFT);
		}

		// Lane indicator frames 127, 126, 125 and 128 for lanes 0-3.
		if (this.stage == 2 && this.playerVisible) {
			(frames[0][this.portraitFrames[this.targetLane]]).draw(g, this.player.x, this.player.y);
		}

		// Turret 0 and the beneath-player effect are drawn before the player, turrets 1, 3 and 2
		// after, so those overlap the player.
		this.turrets[0].draw(g, false);
		if (this.effect != null) {
			if (this.effectVisible) {
				if (this.effect.sprite != null) {
					this.effect.render(g);
				}
			}
		}

		this.player.render(g);

		this.turrets[1].draw(g, true);
		this.turrets[3].draw(g, false);
		this.turrets[2].draw(g, true);

		// Stage type 2 shows morale on the left bar, hpLeft on the right bar and elapsed time;
		// mode 1 also shows score plus the running comboScore at the top right.
		if (this.stage == 2) {
			this.drawPanel(g, 0);
			this.drawPanel(g, 2);
			this.drawTime(g, 10, 10, this.elapsedSeconds);
			if (mode == 1) {
				GameCanvas.altFont.drawText(g, "" + (score + comboScore), GameCanvas.screenWidth - 10, 10, Graphics.TOP | Graphics.RIGHT);
			}
		} else {
			// Stage type 1 shows the morale panel only while a message is open.
			if (this.stage != 1 || this.messageActive) {
				this.drawPanel(g, 1);
			}

			int y = 10;
			// Screens under 160 px high use a 5 px top margin.
			if (GameCanvas.screenHeight < 160) {
				y = 5;
			}

			if (this.lostOnTime) {
				g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
				g.setColor(16711680);
				g.fillRect(0 + 5, y - 5, 10 + GameCanvas.altFont.stringWidth("0") * 5, y + 5 + GameCanvas.altFont.getHeight() + GameCanvas.altFont.getHeight());
			}

			// Time limited stages count down; others count up.
			if (this.timeLimit > 0) {
				if (!this.blinkActive || this.blinkActive && this.blinkOn) {
					this.drawTime(g, 10, y, this.timeLimit - this.elapsedSeconds);
				}
			} else {
				this.drawTime(g, 10, y, this.elapsedSeconds);
			}

			// Shows kills still needed when there is a target, else kills so far.
			if (this.killTarget > 0) {
				this.drawCount(g, 10, y + 5 + GameCanvas.altFont.getHeight(), this.killTarget - this.kills);
			} else {
				this.drawCount(g, 10, y + 5 + GameCanvas.altFont.getHeight(), this.kills);
			}

			GameCanvas.altFont.drawText(g, "" + this.score, GameCanvas.screenWidth - 10, y, Graphics.TOP | Graphics.RIGHT);
			
			// Shows the raw combo score and its multiplier from combo level 2, e.g. 300x3.
			if (this.comboLevel > 1) {
				GameCanvas.altFont.drawText(g, "" + this.comboScore + "x" + this.comboLevel, GameCanvas.screenWidth >> 1, y, Graphics.TOP | Graphics.LEFT);
			}

			if (this.popupFrame != null) {
				this.popupFrame.frameIndex = this.popupFrameIndex;
				this.popupFrame.draw(g, this.popupX, this.popupY);
				if (this.popupFrame.frameIndex != 0) {
					this.popupFrameIndex = this.popupFrame.frameIndex;
				}
			}
		}

		// Effects not drawn beneath the player go on top; while message text exists, the effect is
		// held on its last frame and the lines are drawn over it.
		if (this.effect != null && !this.effectVisible) {
			if (this.messageLines != null) {
				this.effect.frame = this.effect.sprite.frames.length - 1;
			}

			if (this.effect.sprite != null) {
				this.effect.render(g);
			}

			if (this.messageLines != null) {
				int ly = this.messageY;
				
				for (int index = 0; index < this.messageLines.size(); ++index) {
					GameCanvas.textRenderer.drawText(g, (String) this.messageLines.elementAt(index), this.messageX, ly, Graphics.TOP | Graphics.LEFT);
					ly += GameCanvas.textRenderer.getHeight();
				}
			}
		}

		// The overlay is drawn last, above everything.
		if (this.banner != null) {
			this.banner.draw(g, this.bannerX, this.bannerY);
		}

		// Undoes the shake offset; after step 3 shaking clears, so a shake lasts four paints.
		if (shaking) {
			g.translate(-shakeX, -shakeY);
			++this.shakeStep;
			if (this.shakeStep > 3) {
				this.shakeStep = 0;
				this.shaking = false;
			}
		}
	}

	/** Draws the background and tiles the two animated strips below it. */
	private void drawTiles(Graphics g) {
		g.drawImage(this.background, 0, 0, Graphics.TOP | Graphics.LEFT);

		int c;
		// The top strip is one row of tiles at the background's bottom edge.
		Sprite topTile = frames[0][0];
		final int topFrameA = topTile.frameIndex;
		c = topTile.width;
		
		for (int x = 0; x < GameCanvas.screenWidth; x += c) {
			topTile.draw(g, x, this.backgroundHeight);
			// Restoring frameIndex after each draw keeps every tile on the same frame; the strip
			// then advances once per call.
			topTile.frameIndex = topFrameA;
		}

		topTile.frameIndex = topTile.advanceFrame(topFrameA);

		// The middle strip fills from below the top strip to the bottom of the screen.
		int tempX = this.backgroundHeight + topTile.height;
		Sprite midTile = frames[0][1];
		final int midFrameA = midTile.frameIndex;
		c = midTile.width;
		int midHeight = midTile.height;

		for (int x = 0; x < GameCanvas.screenWidth; x += c) {
			for (int y = tempX; y < GameCanvas.screenHeight; y += midHeight) {
				midTile.draw(g, x, y);
				midTile.frameIndex = midFrameA;
			}
		}

		midTile.frameIndex = midTile.advanceFrame(midFrameA);
	}

	/** Draws a m:ss time label. */
	private void drawTime(Graphics g, int x, int y, long t) {
		// Clamp negative times to zero.
		if (t < 0L) {
			t = 0L;
		}

		// Minutes and zero-padded seconds: 75 gives 1:15 and 5 gives 0:05.
		String ts = "" + t / 60L + (t % 60L < 10L ? ":0" : ":") + t % 60L;
		
		GameCanvas.altFont.drawText(g, ts, 10, y, Graphics.TOP | Graphics.LEFT);
	}

	/** Draws a count next to its icon. */
	private void drawCount(Graphics g, int x, int y, int num) {
		Sprite altar = frames[0][46];
		final int altarFrameA = altar.frameIndex;

		// The icon is drawn at frame 0, centred in its box, and its previous frame is then
		// restored.
		altar.setFrame(0, 0);
		altar.draw(g, 10 + (altar.width >> 1), y + (altar.height >> 1));
		altar.frameIndex = altarFrameA;
		
		if (num < 0) {
			num = 0;
		}

		GameCanvas.altFont.drawText(g, "" + num, 10 + altar.width, y, Graphics.TOP | Graphics.LEFT);
	}

	/** Selects the HUD header frame; active effects override the requested frame. */
	public final void setHeader(int aType, boolean aLoop) {
		// slippery is checked last, so it wins over lanesSlowed.
		if (this.lanesSlowed) {
			aType = 10;
		}

		if (this.slippery) {
			aType = 6;
		}

		this.headerFrame = frames[4][aType];
		this.headerFrame.looping = aLoop;
		this.headerIndex = aType;
		this.headerFrame.setFrame(0, 0);
	}

	/** Draws one status bar: types 0 and 1 show morale, type 2 shows hpLeft. */
	private void drawPanel(Graphics g, int panelType) {
		// Types 0 and 1 fill by morale, type 2 by hpLeft.
		final int life = panelType < 2 ? this.morale : this.hpLeft;

		Sprite sp = null;
		// Type 1 uses bank 4 frames 2 and 3, the others frames 0 and 1.
		int panelFrameA = panelType == 1 ? 2 : 0;
		Sprite panel = frames[4][panelFrameA];

		int scrX = 0;
		int scrY = GameCanvas.screenHeight - panel.height;

		switch (panelType) {
			case 0:
				sp = this.headerFrame;
				scrX = 0;
				break;
			case 1:
				sp = this.headerFrame;
				// Type 0 sits at the left, type 1 is centred and type 2 ends at the right edge.
				scrX = (GameCanvas.screenWidth - panel.width >> 1) - sp.minX;
				break;
			case 2:
				scrX = GameCanvas.screenWidth;
				sp = this.cursorFrame;
		}

		if (sp != null) {
			sp.draw(g, scrX, scrY);
		}

		if (panelType == 2) {
			scrX -= panel.width;
		}

		panel.draw(g, scrX, scrY);

		int barFrameA = panelType == 1 ? 3 : 1;
		Sprite halfPanel = frames[4][barFrameA];

		int p = scrX + halfPanel.minX;
		int q = scrY + halfPanel.minY;
		Sprite halfPanelInner = halfPanel;

		// The bar image is the third entry of the sprite's first frame.
		Preferences panelEle = halfPanelInner.frames[0].length > 2 ? imageSets[halfPanelInner.bankIndex][halfPanelInner.frames[0][2] & 32767] : null;

		if (panelType == 2) {
			// The clip shows a share of the bar equal to life percent: width 50 with life 60 shows
			// 30 px, counted from the left for types 0-1 and from the right for type 2.
			g.setClip(p + panelEle.width * (100 - life) / 100, q, panelEle.width, panelEle.height);
		} else {
			g.setClip(p, q, panelEle.width * life / 100, panelEle.height);
		}

		panelEle.draw(g, p, q, 0);
		g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
	}

	/** Updates kill totals and adds score multiplied by the difficulty bonus. */
	public final void addKill(int index, int point) {
		// In mode 1 points grow by difficulty: 100 stays 100 on easy, becomes 150 on normal and
		// 200 on hard.
		++this.hitCounts[index];
		++this.kills;
		if (mode == 1) {
			switch (difficulty) {
				case 0: // easy
					break;
				case 1: // normal +50%
					point += point >> 1;
					break;
				case 2: // hard +100%
					point += point;
					break;
			}
		}
		
		this.score += point;
	}

	public static Sprite getFrame(int i, int j) {
		return frames[i][j];
	}

	/**
	 * Checks whether the stage has ended and starts the ending when it has.
	 * Returns true while the ending blocks normal play.
	 */
	private boolean checkEnd() {
		// The first frame with morale at 0 starts animation 40 and returns false so play goes on
		// while it runs; later frames reach the kind 40 branches below. In stage type 2 this is
		// the win.
		if (this.morale == 0 && this.player.kind != 40) {
			this.playerVisible = false;
			this.player.spawnAt(15, 0, 40);
			this.setHeader(8, true);
			if (this.stage == 2) {
				GameScreen.playSound(4, 1);
			} else {
				GameScreen.playSound(5, 1);
			}
			
			return false;
		} else if (this.stage == 2) {
			if (this.player.kind == 40) {
				if (!this.player.sprite.hasFrame()) {
					// The result shows only once animation 40 has ended.
					this.showMessage("WIN_MUMU", new Object[] { new Integer(this.elapsedSeconds) });

					if (this.mode == 1) {
						this.score += this.comboScore;
					} else {
						// Mode 0 stores minus the elapsed seconds, so a faster win gives a higher
						// value.
						score = -this.elapsedSeconds;
					}

					if (this.mode == 1) {
						won = true;
						// A mode 1 win clears saveData[5], sets saveData[3], counts saveData[4] up
						// and zeroes slots 8-17 before saving.
						GameScreen.saveData[5] = 0;
						GameScreen.saveData[3] = 1;
						GameScreen.saveData[4]++;
						// Clear save slots 8-17.
						for (int i = 8; i <= 17; ++i) GameScreen.saveData[i] = 0;
						this.screen.saveProgress();
					}

					GameScreen.playSound(8, 1);
				}
				
				return true;
			} else if (this.effect.kind == 57) {
				if (!this.effect.sprite.hasFrame()) {
					if (this.mode == 1) {
						this.score += this.comboScore;
						GameScreen.saveData[6] = Math.max(0, GameScreen.saveData[6] - 1);
						this.screen.saveProgress();
					} else {
						this.score = 0;
					}
					
					this.showMessage("LOSE_MUMU", new Object[] { });
				}
				
				return true;
			} else if (this.hpLeft == 0) {
				this.playerVisible = false;
				this.effect.spawnAt(19, 0, 57);

				this.effect.x = this.turrets[2].targetX;
				this.effect.y = this.turrets[2].targetY;
				this.setHeader(7, true);
				GameScreen.playSound(5, 1);
				return true;
			}
		} else {
			// Mode 0 stage type 0 ends only through morale; stage type 1 is lost when time runs
			// out and advances when the kill target is met before the limit.
			if (mode == 0) {
				switch (this.stage) {
					case 0: {
						if (this.player.kind == 40) {
							if (!this.player.sprite.hasFrame()) this.showMessage("GER_DIE", new Object[] { new Integer(this.hitCounts[0]), new Integer(this.hitCounts[1]), new Integer(this.hitCounts[2]), new Integer(this.hitCounts[3]), new Integer(this.hitCounts[4]) });
							return true;
						}
						break;
					}
					case 1: {
						if (this.elapsedSeconds > this.timeLimit) {
							GameScreen.playSound(5, 1);
							if (this.hitCounts[0] == 0) this.showMessage("SL_LOSE0", new Object[] {});
							else this.showMessage("SL_LOSE1", new Object[] { new Integer(this.hitCounts[0]) });
							return true;
						} else if (this.kills >= this.killTarget && this.elapsedSeconds < this.timeLimit) {
							GameScreen.playSound(4, 1);
							++this.levelIndex;
							
							// After the eighth sub-stage there is none left, so the win message is
							// shown.
							if (this.levelIndex == this.stageTable.length) {
								/** Successful through all levels. */
								this.showMessage("SL_WIN1", new Object[] { new Integer(this.hitCounts[0]) });
								return true;
							}

							this.lastTickMs = System.currentTimeMillis();
							
							// With live tiles the background is replaced; otherwise the new
							// picture is drawn over the pre-rendered image, keeping the tiles
							// below it.
							if (frames[0][1].frames.length > 4) {
								this.background = GameScreen.loadPicture("/back.pck", "back" + this.stageTable[this.levelIndex][0]);
							} else {
								Image stageBackgroundPreview = GameScreen.loadPicture("/back.pck", "back" + this.stageTable[this.levelIndex][0]);
								Graphics bgGraphic = this.background.getGraphics();
								bgGraphic.drawImage(stageBackgroundPreview, 0, 0, Graphics.TOP | Graphics.LEFT);
								System.gc();
							}

							// Unused time carries over: a 50 s limit left at 42 s plus the next
							// entry's 40 gives 48 s.
							this.timeLimit = this.timeLimit - this.elapsedSeconds + this.stageTable[this.levelIndex][1];
							this.killTarget = this.stageTable[this.levelIndex][2];
							this.kills = 0;
							this.elapsedSeconds = 0;
							elapsedMs = 0L;
							this.blinkOn = true;
							this.endCombo();
							return true;
						}
						break;
					}
				}
			} else {
				// Mode 1 ends through animation 40 for a loss or 21 for a win; the result shows
				// after it ends and a 2 s pause.
				if (this.player.kind == 40) {
					if (!this.player.sprite.hasFrame()) {
						// Animation 40 finished: report the loss.
						this.screen.waitMillis(2000L);
						// GER_DIE when morale ran out, GER_LOSE when time did.
						this.showMessage(this.morale == 0 ? "GER_DIE" : "GER_LOSE", new Object[] { new Integer(this.hitCounts[0]), new Integer(this.hitCounts[1]), new Integer(this.hitCounts[2]), new Integer(this.hitCounts[3]), new Integer(this.hitCounts[4]) });
						lostOnTime  = false;
						GameScreen.saveData[6] = Math.max(0, GameScreen.saveData[6] - 1);
						// Stage 1 sets saveData[0] on a loss and saveData[1] on a win; stage 4
						// sets saveData[2] on a win.
						if (levelIndex == 1) {
							GameScreen.saveData[0] = 1;
						}
						this.screen.saveProgress();
					}
					return true;
				} else if (this.player.kind == 21) {
					if (!this.player.sprite.hasFrame()) {
						// Animation 21 finished: report the win.
						this.screen.waitMillis(2000L);
						this.showMessage("GER_WIN", new Object[] { new Integer(this.hitCounts[0]), new Integer(this.hitCounts[1]), new Integer(this.hitCounts[2]), new Integer(this.hitCounts[3]), new Integer(this.hitCounts[4]) });
						this.resultShown = true;
						if (levelIndex == 1) {
							GameScreen.saveData[1] = 1;
						}
						if (levelIndex == 4) {
							GameScreen.saveData[2] = 1;
						}
						
						++levelIndex;
	
						// saveData[5] keeps the next stage number.
						GameScreen.saveData[5] = this.levelIndex;
						GameScreen.saveData[4]++;
						this.screen.saveProgress();
					}
					return true;
				}

				int mapping = 0;
				
				// With both limits, time running out short of the target loses, and reaching the
				// target wins even after the limit; with one limit, reaching the kill target or
				// outlasting the time wins. A 90 s, 50 kill stage is lost at 91 s with 30 kills.
				if (this.timeLimit > 0 && this.killTarget > 0) {
					if (elapsedSeconds > timeLimit && kills < killTarget) mapping = 1;
					if (kills >= killTarget) mapping = 2;
				} else {
					if (this.killTarget > 0 && this.kills >= this.killTarget) {
						mapping = 2;
					} else if (this.timeLimit > 0 && this.elapsedSeconds > this.timeLimit) {
						mapping = 2;
					}
				}

				switch (mapping) {
					case 1:
					{
						GameScreen.playSound(5, 1);
						this.player.spawnAt(15, 0, 40);
						this.lostOnTime = true;
						break;
					}
					case 2:
					{
						GameScreen.playSound(4, 1);
						this.player.spawnAt(15, 0, 21);
						break;
					}
				}
			}
		}
		
		return false;
	}

	private void showMessage(String key, Object[] p) {
		// Formats the string with the given values, wraps it to the screen width less 10 px and
		// shows it in menu 7.
		String s = TextRenderer.format(this.screen.getString(key), p);
		this.screen.showVectorMenu(7, null, GameCanvas.textRenderer.wrap(s, GameCanvas.screenWidth - 10), new int[] { 2 });
		resultShown = false;
	}

	/** Picks one of the two overlay sprites of bank 5 and places it at random. */
	public final void pickBanner(boolean aRand) {
		// Without the bank 5 atlas no overlay is picked.
		if (imageBanks[5].image == null) return;

		int index = 0;
		if (MM.rollPercent(50)) {
			index = 1;
		}

		this.banner = frames[5][index];
		// x lies in the left three quarters of the screen; sprite 0 is placed between the target
		// heights of turrets 0 and 2, sprite 1 below the screen by up to a quarter of its height.
		this.bannerX = MM.randomInRange(0, GameCanvas.screenWidth - (GameCanvas.screenWidth >> 2));
		if (index == 0) {
			this.bannerY = MM.randomInRange(this.turrets[0].targetY, this.turrets[2].targetY);
		} else {
			this.bannerY = MM.randomInRange(GameCanvas.screenHeight, GameCanvas.screenHeight + (this.banner.height >> 2));
		}
	}
 
	/** Reports whether the player is in an idle animation and can take a new command. */
	protected final boolean canAct() {
		switch (this.player.kind) {
			case 16:
			case 15:
			case 5:
			case 4:
			case 20:
			case 19:
			case 39:
			case 38:
			case 29:
			case 28:
				return true;
			default:
				return false;
		}
	}

	/** Maps animation ids to their alternate set while shielded is set. */
	public final int mapAction(int type) {
		// Without shielded the id is returned as given; ids with no alternate are always
		// returned unchanged.
		if (!this.shielded) {
			return type;
		}
		switch (type) {
			case 5:
				return 28;
			case 4:
				return 29;
			case 22:
				return 24;
			case 23:
				return 25;
			case 11:
				return 34;
			case 12:
				return 35;
			case 13:
				return 36;
			case 14:
				return 37;
			case 17:
				return 27;
			case 8:
				return 32;
			case 9:
				return 33;
			case 6:
				return 30;
			case 7:
				return 31;
			case 15:
				return 38;
			case 16:
				return 39;
			default:
				return type;
		} 
	}

	/** Frame update for stage types 0 and 1: timed effects, input, turret firing and end checks. */
	private void updateLogic(long aTime) {

		// The overlay shakes the screen at its key frame and is dropped when its animation ends.
		if (this.banner != null) {
			// At its key frame the overlay shakes the screen, and it is dropped when its animation
			// ends.
			if (this.banner.isAtFrame(this.banner.originZ)) {
				this.shaking = true;
			}

			if (!this.banner.hasFrame()) {
				this.banner = null;
			}
		}

		// Return to the default header when a looping header finishes.
		if (this.headerFrame.looping) {
			// Looping headers other than 5 and 6 fall back to 5 once they finish.
			if (!this.headerFrame.hasFrame()) {
				if (this.headerIndex != 5 && this.headerIndex != 6) {
					setHeader(5, false);
				}
			}
		}

		// While a message is open, the text is wrapped once after the effect animation ends and
		// the effect is held on its last frame; any key then closes it, sets the header to 6 or 5,
		// calls setAnimating(true) and resetTimers. Keys are always consumed and nothing else runs
		// this frame.
		if (this.messageActive) {
			if (!this.effect.sprite.hasFrame()) {
				if (this.messageLines == null) {
					this.messageLines = GameCanvas.textRenderer.wrap(this.screen.getString(this.messageKey), this.effect.sprite.width - 10);
				}

				this.effect.frame = this.effect.sprite.frames.length - 1;

				if (GameCanvas.pressedKey != 999999) {
					if (this.slippery) {
						this.setHeader(6, true);
					} else {
						this.setHeader(5, false);
					}

					this.messageLines = null;
					this.messageActive = false;
					this.effect.reset();
					System.gc();
					this.setAnimating(true);
					this.resetTimers();
				}
			}

			GameCanvas.pressedKey = 999999;
			return;
		} else {
			// Timed effects end when aTime passes their end times.
			if (this.slippery) {
				if (aTime > this.slipperyUntilMs) {
					this.slippery = false;
					this.setHeader(5, false);
				}
			}

			if (this.shielded) {
				if (aTime > this.shieldedUntilMs) {
					this.shielded = false;
				}
			}

			if (this.lanesSlowed) {
				if (aTime > this.lanesSlowedUntilMs) {
					// Restore the values saved by slowLanes.
					this.lanePowerA = this.savedPowerA;
					this.lanePowerB = this.savedPowerB;
					this.lanePowerC = this.savedPowerC;
					this.lanePowerD = this.savedPowerD;
					this.lanePowerE = this.savedPowerE;
					this.lanePowerF = this.savedPowerF;

					for (int index = 0; index < 4; ++index) {
						this.turrets[index].scaleSpeed(0);
					}

					this.lanesSlowed = false;
					this.setHeader(5, false);
				}
			}

			// The blink starts at 9 seconds left and stays on for the rest of the stage.
			if (this.timeLimit > 0) {
				if (this.timeLimit - this.elapsedSeconds < 10) {
					this.blinkActive = true;

					if (aTime - this.blinkToggleMs > 250L) {
						this.blinkOn = !this.blinkOn;
						this.blinkToggleMs = aTime;
					}
				}
			}
	
			// Mapped events are matched against cheatSequence and any miss resets it. After a full
			// match the next key minus 48 gives a digit; 2-9 restart via start(mode, digit - 1),
			// so digit 5 loads row 6, and other keys only reset the sequence.
			if (this.mode == 1 && this.pendingEvent != 999999) {
				// Cheat: after the key sequence, a digit key 2-9 starts the matching level.
				if (this.cheatPos == this.cheatSequence.length) {
					cheatPos = 0;
					int newLevel = GameCanvas.pressedKey - 48;
					if (newLevel > 1 && newLevel <= 9) {
						this.start(this.mode, newLevel - 1);
						return;
					}
				} else {
					if (this.cheatSequence[this.cheatPos] == this.pendingEvent) {
						++this.cheatPos;
					} else {
						this.cheatPos = 0;
					}
				}
			}
	
			if (this.mode == 0) {
				if (this.stage == 0) {
					// Checked before scoreStep grows: first crossing 1000 lowers lanePowerC by
					// 200, never below 200.
					if (this.prevScore <= this.scoreStep << 1 && this.score > this.scoreStep << 1) {
						this.lanePowerC = Math.max(200, this.lanePowerC - 200);
					}
	
					// Crossing the step raises upgradeCount up to 5 and lowers three lane values
					// by 200 with floors; a jump from 450 to 520 crosses 500 and moves the step to
					// 1000.
					if (this.prevScore <= this.scoreStep && this.score > this.scoreStep) {
						if (this.upgradeCount < 5) {
							++this.upgradeCount;
						}
	
						this.lanePowerD = Math.max(0, this.lanePowerD - 200);
						this.lanePowerA = Math.max(200, this.lanePowerA - 200);
						this.lanePowerB = Math.max(200, this.lanePowerB - 200);
						this.scoreStep += this.scoreStepGrowth;
						// The music steps to the next track at upgrades 2 and 4.
						if (this.upgradeCount == 2 || this.upgradeCount == 4) {
							++this.musicTrack;
							this.playSound(musicTrack, -1);
						}
					}
	
					this.prevScore = this.score;
				}
			}
	
			if (this.mode == 1 && this.stage == 0 && this.timeLimit > 0) {
				if (this.tierIndex >= 0) {
					// The tier applies only when the remaining seconds equal its threshold
					// exactly; with 80 s, at 70 s left both lanePowerA and lanePowerB drop by 100.
					if (this.timeLimit - this.elapsedSeconds == this.tierTable[this.tierIndex][0]) {
						this.lanePowerA -= this.tierTable[this.tierIndex][1];
						this.lanePowerB -= this.tierTable[this.tierIndex][2];
						++this.tierIndex;
						if (this.tierIndex == this.tierTable.length) {
							this.tierIndex = -1;
						}
					}
					// At each music marker the track steps once and that marker is zeroed so it
					// cannot fire again.
					if (this.firstMusicStep - this.elapsedSeconds == 0 || this.secondMusicStep - this.elapsedSeconds == 0) {
						++this.musicTrack;
						this.playSound(musicTrack, -1);
						if (this.firstMusicStep - this.elapsedSeconds == 0) {
							this.firstMusicStep = 0;
						} else {
							this.secondMusicStep = 0;
						}
					}
				}
			}
	
			if (this.effect.sprite != null) {
				// Tier 2 effects, the combo effect, are cleared when their animation ends.
				if (this.effect.tier == 2) {
					if (!this.effect.sprite.hasFrame()) this.effect.reset();
				}
			}
			
			// While an ending plays, the turrets keep updating with true and input is ignored.
			this.actionBusy = this.checkEnd();
			if (this.actionBusy) {
				for (int i = 0; i < 4; i++) this.turrets[i].update(aTime, true);
				return;
			}
	
			// A busy player fires on its attack frame; an idle player reads keys.
			if (!this.canAct()) { // Player busy: fire when the attack frame is reached.
				if (this.player.kind != 3 && this.player.kind != 2 && this.player.kind != 26) {
					Sprite sp = this.player.sprite;
					int frame = this.player.sprite.originZ;
	
					// Fire once the player has reached the attack frame.
					if (sp.frameIndex == frame && sp.frameCounter == 0) {
						// The four-turret attack also loops the header, places an overlay, plays
						// sound 3 and sets nextFlashMs one second ahead.
						if (this.attackIndex == 4) {
							this.turrets[1].fire(aTime, true);
							this.turrets[3].fire(aTime, true);
							this.turrets[0].fire(aTime, true);
							this.turrets[2].fire(aTime, true);
							this.headerFrame.looping = true;
							this.pickBanner(true);
							this.playSound(3, 1);
							this.nextFlashMs = aTime + 1000L;
						} else {
							this.turrets[this.attackIndex].fire(aTime, false);
						}
		
						// addDamage measures the combo window from this firing time.
						this.lastHitMs = aTime;
						
						if (this.comboLevel > 0) {
							if (this.comboLevel < 5 && this.effect.sprite == null) {
								// Chance is (comboLevel + 1) * 8 percent: 16% at level 1, 40% at
								// level 4, and only when no effect is showing.
								if (MM.rollPercent(this.comboLevel + 1 << 3)) {
									this.effect.spawnAt(15, 2, this.comboTiers[this.comboLevel - 1]);
									this.effect.x = GameCanvas.screenWidth >> 1;
									this.effect.y = this.backgroundHeight + (this.effect.sprite.height);
								}
							}
						}
					}
				}
			} else {
				// The player can now respond.
				if (this.pendingEvent == 2) {
					// While slippery, directions swap: event 2 goes to turret 2, 3 to 0, 4 to
					// 3 and 5 to 1.
					this.chooseAttack(this.slippery ? 2 : 0, aTime);
				} else if (this.pendingEvent == 3) {
					this.chooseAttack(this.slippery ? 0 : 2, aTime);
				} else if (this.pendingEvent == 4) {
					this.chooseAttack(this.slippery ? 3 : 1, aTime);
				} else if (this.pendingEvent == 5) {
					this.chooseAttack(this.slippery ? 1 : 3, aTime);
				} else {
					// With no key, an idle animation plays after a random 5-10 s gap since the
					// last attack.
					if (aTime - this.lastAttackMs > MM.randomInRange(5000, 10000)) {
						// Idle: play a random idle animation now and then.
						this.lastAttackMs = aTime;
						int p = this.mapAction(MM.rollPercent(50) ? 4 : 5);
						this.player.spawnAt(15, 0, p);
					}
				}
	
				// The key is consumed whether or not it was used.
				GameCanvas.pressedKey = 999999;
			}

			// justSpawned keeps a just-started animation from being replaced before it plays.
			if (!this.player.sprite.hasFrame() && !this.player.justSpawned) {
				// Restart the idle animation when the current one ends.
				this.player.spawnAt(15, 0, this.mapAction(5));
			}

			for (int i = 0; i < 4; ++i) {
				this.turrets[i].update(aTime, false);
			}
		}
	}

	/** Starts the attack animation for one turret, or for all four after a long combo. */
	private void chooseAttack(int idx, long aTime) {
		int p = 0;
		boolean dual = false;
		
		// After more than eight combo hits, fire all four turrets.
		if (this.comboCount > 8) {
			p = this.mapAction(17);
			this.attackIndex = 4;
			dual = true;
			this.endCombo();
		}

		if (!dual) {
			int intt;
			// A busy turret uses column 2; otherwise one attack in five uses column 1.
			if (this.turrets[idx].isBusy()) {
				intt = this.attackTable[idx][2];
			} else if (MM.rollPercent(20)) {
				intt = this.attackTable[idx][1];
			} else {
				intt = this.attackTable[idx][0];
			}

			p = this.mapAction(intt);
			this.attackIndex = idx;
		}
		
		// Attack sound.
		this.playSound(10, 1);

		this.player.spawnAt(15, 0, p);
		// Resets the idle timer used by updateLogic.
		this.lastAttackMs = aTime;
	}

	/** Extends the combo when hits come within comboWindowMs, otherwise ends it. */
	public final void addDamage(long aTime, int point) {
		// addDamage reads the attackIndex set by the most recent chooseAttack.
		if (this.attackIndex == 4) {
			// Hits from the four-turret attack do not count toward the combo.
		} else if (aTime - this.lastHitMs <= this.comboWindowMs) {
			++this.comboCount;
			if (mode == 1) {
				switch (difficulty) {
				case 0:
					break;
				case 1: // enhanced by 50%.
					point += point >> 1;
					break;
				case 2: // enhanced by 100%.
					point += point;
					break;
				}
			}
			this.comboScore += point;
			// Two hits per level: 3 hits give level 2, 5 give 3, 7 give 4.
			this.comboLevel = (this.comboCount + 1) / 2;
			int overlay = -1;
			
			// Levels 2-4 show icons 12-14; other levels keep the current icon.
			switch (this.comboLevel) {
				case 2:
					overlay = 12;
					break;
				case 3:
					overlay = 13;
					break;
				case 4:
					overlay = 14;
			}
			
			if (overlay != -1) {
				Sprite comboFrame = frames[4][overlay];
				// The icon and its position are replaced only when the level changes, so the
				// running icon is not restarted.
				if (comboFrame != this.popupFrame) {
					this.popupFrame = comboFrame;
					this.popupFrameIndex = 0;
					this.popupX = GameCanvas.screenWidth >> 1;
					this.popupY = this.backgroundHeight;
				}
			}
		} else {
			this.endCombo();
		}
	}

	/** Converts a combo group into score and resets combo state. */
	public final void endCombo() {
		if (this.comboCount > 2) {
			// Adds comboScore * (comboLevel - 1): 5 hits worth 300 at level 3 add 600; combos of
			// one or two hits add nothing.
			this.score = this.score - this.comboScore + this.comboScore * this.comboLevel;
		}
		this.comboCount = 0;
		this.comboScore = 0;
		this.comboLevel = 0;
		this.popupFrame = null;
	}

	/** Saves the lane values, raises the first four by half, lowers the last two by half and scales turret speed. */
	public final void slowLanes(int aRate) {
		// The current values are saved first so the end of lanesSlowed can restore them.
		this.savedPowerA = this.lanePowerA;
		this.savedPowerB = this.lanePowerB;
		this.savedPowerC = this.lanePowerC;
		this.savedPowerD = this.lanePowerD;
		this.savedPowerE = this.lanePowerE;
		this.savedPowerF = this.lanePowerF;
		// lanePowerA 1000 becomes 1500, lanePowerE 500 becomes 250, and lanePowerF 2000 becomes
		// 1000.
		this.lanePowerA += this.lanePowerA * 50 / 100;
		this.lanePowerB += this.lanePowerB * 50 / 100;
		this.lanePowerC += this.lanePowerC * 50 / 100;
		this.lanePowerD += this.lanePowerD * 50 / 100;
		this.lanePowerE -= this.lanePowerE * 50 / 100;
		this.lanePowerF = this.lanePowerF * 50 / 100;

		for (int index = 0; index < 4; ++index) {
			this.turrets[index].scaleSpeed(-50);
		}
	}

	/** Sets the looping flag of the player sprite and passes it on to every turret. */
	private void setAnimating(boolean aAnimate) {
		// showBanner calls this with false and closing the message calls it with true.
		this.player.sprite.looping = aAnimate;
		for (int index = 0; index < 4; ++index) {
			this.turrets[index].setAnimating(aAnimate);
		}
	}

	public final void showBanner(String bannerKey) {
		// The message effect rises from the bottom, centred on bank 4 frame 5; text is placed at
		// the effect's origin. messageActive stops the clock and hands updateLogic to the message
		// branch.
		this.setHeader(5, true);
		this.effect.reset();
		this.effect.spawnAt(20, 4, 11);
		Sprite bannerFrame = frames[4][5];
		this.effect.x = (GameCanvas.screenWidth - bannerFrame.width >> 1) + bannerFrame.originX;
		this.effect.y = GameCanvas.screenHeight + bannerFrame.originY;
		this.messageX = this.effect.x + this.effect.sprite.originX;
		this.messageY = this.effect.y + this.effect.sprite.originY;
		this.messageKey = bannerKey;
		this.messageActive = true;
		setAnimating(false);
		this.screen.saveProgress();
	}

	/** Selects the turret under the tap; in stage type 2, maps the tap to a direction around the player. */
	public final int getHitCode(int aX, int aY) {
		// 999999 means no hit.
		int dir = 999999;

		if (this.stage != 2) {
			for (int index = 0; index < 4; ++index) {
				if (this.turrets[index].contains(aX, aY)) {
					// Turrets 0-3 give 50, 52, 56 and 54, which the minus-48 rule used by the
					// cheat maps to digits 2, 4, 8 and 6.
					dir = (new int[] { 50, 52, 56, 54 })[index];
					break;
				}
			}
		} else {
			// The larger offset decides: a tap 30 px left and 10 px above the player gives 52,
			// while 10 px left and 30 px above gives 50.
			int offsetX = aX - this.player.x;
			int offsetY = aY - this.player.y;

			if (offsetY < 0) { 
				if (offsetX < 0) {
					if (Math.abs(offsetX) > Math.abs(offsetY)) {
						dir = 52;
					} else {
						dir = 50;
					}
				} else {
					if (Math.abs(offsetX) > Math.abs(offsetY)) {
						dir = 54;
					} else {
						dir = 50;
					}
				}
			} else {  
				if (offsetX < 0) {
					if (Math.abs(offsetX) > Math.abs(offsetY)) {
						dir = 52;
					} else {
						dir = 56;
					}
				} else {
					if (Math.abs(offsetX) > Math.abs(offsetY)) {
						dir = 54;
					} else {
						dir = 56;
					}
				}
			}
		}

		return dir;
	}

	/** Plays a sound; while music is on, only the music tracks 11-13 are played. */
	public final void playSound(int id, int loops) {
		boolean allowed = true;

		// While music is on, ids outside 11-13 are not played, so attack sound 10 stays silent.
		if (this.musicOn && (id < 11 || id > 13)) {
			allowed = false;
		}

		if (allowed) {
			GameScreen.playSound(id, loops);
		}
	}
}
