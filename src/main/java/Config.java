import javax.microedition.lcdui.Graphics;

/**
 * Config — pool of {@link Actor} slots placed around a target point.
 *
 * <ul>
 *   <li>{@code slots[]} — main actor pool. Live actors are packed to the
 *       front on every update.</li>
 *   <li>{@code idleSlots[]} — same count of secondary projectile slots
 *       that move on arc trajectories.</li>
 * </ul>
 *
 * <p>New actors are spawned on two timers: a regular spawn timer and an
 * event timer.</p>
 */
public final class Config {

	/** Number of Actor slots in each pool. */
	static int poolSize = 5;

	// Start point of tracking actors and the target point.
	int startX, startY;
	int targetX, targetY;

	/** Velocity given to tracking actors, computed in {@link #start}. */
	private int stepX, stepY;

	// Main actor pool.
	Actor[] slots;
	// Secondary projectile pool.
	private Actor[] idleSlots;

	/** Number of slots currently holding a live actor (set by update). */
	int activeCount;

	private Scene game;
	/** Lane index; below 2 selects the first sprite variant. */
	int difficulty;

	/** Distance threshold derived from the game speed. */
	private int threshold;

	/** Animation phase for the fixed Config marker sprite
	 *  (bank 0, ordinal 129). Bumped once per {@link #draw} call. */
	private int phase;

	// ------------------------------------------------------------------
	// Construction
	// ------------------------------------------------------------------

	public Config(Scene game) {
		this.game = game;
		// Both pools are filled once here and their Actor objects are reused; no slot is ever
		// null.
		slots = new Actor[poolSize];
		idleSlots = new Actor[poolSize];

		for (int i = 0; i < poolSize; i++) {
			slots[i] = new Actor(game, this);
			idleSlots[i] = new Actor(game, this, false);
		}
		phase = 0;
	}

	// ------------------------------------------------------------------
	// Drawing
	// ------------------------------------------------------------------

	/**
	 * Render the Config marker, then all actors + secondaries.
	 *
	 * <p>Drawing order:</p>
	 * <ol>
	 *   <li>Config marker at targetX/Y, unless stage is 2 or mode 1 is
	 *       in difficulty 2.</li>
	 *   <li>Main actors front-to-back or back-to-front depending on
	 *       {@code drawForward}.</li>
	 *   <li>Live secondary actors.</li>
	 * </ol>
	 */
	public final void draw(Graphics g, boolean drawForward) {
		// The marker is skipped in stage 2 and in mode 1 with difficulty 2.
		if (game.stage != 2 && !(game.mode == 1 && game.difficulty == 2)) {
			Sprite marker = Scene.getFrame(0, 129);
			// The marker sprite comes from the shared scene cache, so its frame is set from this
			// Config's own phase before drawing and read back afterward.
			marker.frameIndex = phase;
			marker.draw(g, targetX, targetY);
			phase = marker.advanceFrame(phase);
		}

		if (drawForward) {
			for (int i = 0; i < poolSize; i++) {
				slots[i].render(g);
			}
		} else {
			for (int i = poolSize - 1; i >= 0; i--) {
				slots[i].render(g);
			}
		}

		for (int i = 0; i < poolSize; i++) {
			if (idleSlots[i].sprite != null) {
				idleSlots[i].render(g);
			}
		}
	}

	// ------------------------------------------------------------------
	// Setup
	// ------------------------------------------------------------------

	/**
	 * Configure this Config for a new wave and clear the main pool.
	 *
	 * @param difficulty difficulty index
	 * @param startX start x of tracking actors
	 * @param startY start y of tracking actors
	 * @param targetX target point x
	 * @param targetY target point y
	 */
	public final void start(int difficulty, int startX, int startY,
							int targetX, int targetY) {
		this.targetX = targetX;
		this.targetY = targetY;
		this.difficulty = difficulty;

		if (game.stage != 2 && game.stage != 1) {
			// A division rounded half up: lanePowerC 100 and poolSize 5 give 400/60 = 6 plus the
			// rounding bit of 40, so 7. If the result is 0, the divisions below
			// throw ArithmeticException.
			int frames = game.lanePowerC * (poolSize - 1) / 60
					+ MM.roundingBit(game.lanePowerC * (poolSize - 1), 60);
			// Rounded again: a span of 100 over 7 frames gives 14 + 0 = 14 per
			// tick.
			stepX = (targetX - startX) / frames + MM.roundingBit(targetX - startX, frames);
			stepY = (targetY - startY) / frames + MM.roundingBit(targetY - startY, frames);
			this.startX = startX;
			this.startY = startY;
			// With lanePowerC 100: 200/60 = 3 plus the rounding bit of 100 over 60 (1), so 4.
			threshold = 2 * game.lanePowerC / 60 + MM.roundingBit(game.lanePowerC, 60);
		} else {
			this.startX = startX;
			this.startY = startY;
			// In stages 1 and 2 the step values keep their earlier settings and the threshold is
			// 0.
			threshold = 0;
		}

		for (int i = 0; i < poolSize; i++) {
			// Every main slot is cleared, so spawns start again from index 0; secondary
			// projectiles are kept.
			slots[i].reset();
		}
		activeCount = 0;
	}

	/**
	 * Initialize the actor at index {@code activeCount}. Tracking actors
	 * start at the start point with the computed velocity; others are
	 * placed on the target point. The remaining parameters are passed
	 * through to {@link Actor#spawn}.
	 */
	public final void spawn(boolean tracking, int explosionRadius, int choice,
							int type, int bankOrdinal) {
		// The new actor goes into slot activeCount. The caller must make sure that index is below
		// poolSize, or the array index throws.
		slots[activeCount].hasTarget = tracking;
		slots[activeCount].spawn(explosionRadius, choice, type, bankOrdinal);

		if (tracking) {
			slots[activeCount].setPosition(startX, startY);
			slots[activeCount].computeVelocity(stepX, stepY);
		} else {
			slots[activeCount].stepsLeft = 0;
			slots[activeCount].setPosition(targetX, targetY);
		}
	}

	/**
	 * Per-tick pool update.
	 *
	 * <ol>
	 *   <li>Update live actors (only mode-3 actors when {@code mainOnly}
	 *       is true) and move live secondary projectiles, dropping those
	 *       that leave the screen horizontally.</li>
	 *   <li>If {@code mainOnly} is true, stop here.</li>
	 *   <li>Pack live actors to the front of the pool and track the
	 *       smallest distance and the one it displaced.</li>
	 *   <li>If more than one actor is live, the closest is not isPlayerType and
	 *       the displaced distance is below half the threshold, reset
	 *       the closest.</li>
	 *   <li>If the pool is full, stop; otherwise spawn after the spawn
	 *       delay and a chance roll.</li>
	 *   <li>Outside stage 1, spawn an event actor after the event delay and
	 *       a chance roll if the closest actor is beyond the threshold.</li>
	 * </ol>
	 *
	 * @param time current time
	 * @param mainOnly true to only update mode-3 actors and projectiles
	 */
	public final void update(long time, boolean mainOnly) {
		int eventType = 0;
		int explosionRadius = 0;

		// 1. Advance live actors & projectiles.
		for (int i = 0; i < poolSize; i++) {
			if (slots[i].sprite != null) {
				if (!mainOnly || (mainOnly && slots[i].mode == 3)) {
					slots[i].update(time);
				}
			}
			if (idleSlots[i].sprite != null) {
				Actor proj = idleSlots[i];
				// The projectile moves on a gravity arc: velocityY grows by 1 each tick, so a launch at
				// -12 climbs for 12 ticks and then falls.
				proj.x += proj.velocityX;
				proj.y += proj.velocityY;
				proj.velocityY++;
				// Only horizontal exits remove a projectile; one that falls below the screen stays
				// live until it leaves at a side.
				if (proj.x < 0 || proj.x > GameCanvas.screenWidth) {
					proj.reset();
				}
			}
		}

		if (mainOnly) {
			return;
		}

		// 2. Re-pack to the front and track the closest distances.
		activeCount = 0;
		int closestDist = 9999;
		int secondClosest = 9999;
		Actor closestActor = null;

		for (int i = 0; i < poolSize; i++) {
			if (slots[i].sprite != null) {
				int d = slots[i].stepsLeft;
				if (d < closestDist) {
					closestActor = slots[i];
					// When the minimum changes, the value it replaces is kept. This is the second
					// smallest only when a later actor does not fall between the two, so it may
					// stay 9999.
					secondClosest = closestDist;
					closestDist = d;
				}
				// Swap the live actor to the front of the pool.
				if (i > activeCount) {
					// The swap keeps every Actor object in the array and only moves free ones
					// toward the back.
					Actor tmp = slots[activeCount];
					slots[activeCount] = slots[i];
					slots[i] = tmp;
				}
				activeCount++;
			}
		}

		// 3. Drop the closest actor when another one is within half the threshold.
		if (activeCount > 1 && closestActor != null && !closestActor.isPlayerType()
				&& secondClosest < (threshold >> 1)) {
			closestActor.reset();
		}

		// 4. Don’t spawn if the pool is full.
		if (activeCount == poolSize) {
			// A full pool must return here, because spawn writes to slots[activeCount].
			return;
		}

		// 5. Regular spawn after the spawn delay and a chance roll.
		if (time - game.lastLayoutMs > game.lanePowerA
				&& MM.rollPercent(25)) {
			if (game.stage == 1) {
				// Only the first slot is used in this state.
				if (slots[0].sprite == null) {
					// In stage 1 only slot 0 is checked. Because of the packing, an empty slot 0
					// also means activeCount is 0.
					spawn(false, 0, 0, 0,
							difficulty < 2 ? 52 : 51);
					game.lastLayoutMs = time;
				}
			} else {
				// Only choices 0 to 4 spawn. If randomInRange can return any other value, nothing is
				// spawned and lastLayoutMs stays unchanged.
				int choice = MM.randomInRange(0, game.upgradeCount);
				switch (choice) {
					case 0:
						if (closestDist > threshold) {
							spawn(false, 0, choice, 0,
									difficulty < 2 ? 52 : 51);
							game.lastLayoutMs = time;
						} else {
							// Case 0 uses a fixed actor when the closest actor is far away, and a
							// tracking actor when one is near.
							spawn(true, 0, choice, 0,
									difficulty < 2 ? 46 : 45);
							game.lastLayoutMs = time;
						}
						break;
					case 1:
						spawn(true, 0, choice, 0,
								difficulty < 2 ? 89 : 88);
						game.lastLayoutMs = time;
						break;
					case 2:
						spawn(true, 0, choice, 0,
								difficulty < 2 ? 116 : 115);
						game.lastLayoutMs = time;
						break;
					case 3:
						spawn(true, 0, choice, 0,
								difficulty < 2 ? 69 : 68);
						game.lastLayoutMs = time;
						break;
					case 4:
						spawn(true, 0, choice, 0,
								difficulty < 2 ? 100 : 99);
						game.lastLayoutMs = time;
						break;
				}
			}
		}

		// 6. Event spawn: outside stage 1, after the event delay and a chance
		// roll, when the closest actor is beyond the threshold and no regular
		// spawn has just taken slot activeCount.
		if (game.stage != 1
				&& time - game.lastEventTime > game.eventDelay
				&& MM.rollPercent(25)
				&& closestDist > threshold
				&& slots[activeCount].sprite == null) {
			// Any value outside 5 to 14 hits the default and spawns type 3 with eventType 0 and no
			// explosion radius.
			int eventChoice = MM.randomInRange(5, 14);
			switch (eventChoice) {
				case 5:  eventType = 4;                     break;
				case 6:  eventType = difficulty < 2 ? 8 : 7;     break;
				case 7:  eventType = 11;                    break;
				case 8:  eventType = 13;                    break;
				case 9:  eventType = 2;                     break;
				case 10: eventType = 15;                    break;
				case 11: eventType = 17;                    break;
				case 12: eventType = 19;                    break;
				case 13: eventType = 0; explosionRadius = 1;   break;
				case 14: eventType = 1; explosionRadius = 1;   break;
				default: break;
			}

			// Event actors are type 3, so the mainOnly update still moves them, while fire never
			// picks them.
			spawn(false, explosionRadius, eventChoice, 3, eventType);
			game.lastEventTime = time;
		}
	}

	/**
	 * Launch an eligible actor from the main pool.
	 *
	 * <ol>
	 *   <li>Eligible actors are live, not hasTarget or within stepsLeft 10,
	 *       not of mode 3, and (when {@code mainShot}) isPlayerType. The first
	 *       isHurt one is taken, else the first eligible one.</li>
	 *   <li>If none is found, {@link Scene#endCombo} is called.</li>
	 *   <li>Otherwise a sound is played when the actor is isPlayerType and
	 *       {@code mainShot} is false, and the actor is launched.</li>
	 * </ol>
	 */
	public final void fire(long time, boolean mainShot) {
		// Index of the chosen slot, -1 while none is found.
		int bestSlot = -1;

		// 1. Look for an eligible actor, preferring an isHurt one.
		for (int i = 0; i < poolSize; i++) {
			if (slots[i].sprite == null) continue;
			boolean eligible = (!slots[i].hasTarget
					|| slots[i].stepsLeft <= 10);
			if (!eligible) continue;
			if (slots[i].mode == 3) continue;
			if (mainShot && !slots[i].isPlayerType()) continue;
			if (slots[i].isHurt()) {
				bestSlot = i;
				break;
			}
			// Remember the first eligible slot as fallback.
			if (bestSlot == -1) bestSlot = i;
		}

		// 2. Nothing found.
		if (bestSlot == -1) {
			game.endCombo();
			return;
		}

		// 3. Launch.
		if (slots[bestSlot].isPlayerType() && !mainShot) {
			game.playSound(1, 1);
		}
		// The launched slot is not reset here; it stays in the pool.
		slots[bestSlot].triggerAction(time, true, true);
	}

	// ------------------------------------------------------------------
	// Misc controls
	// ------------------------------------------------------------------

	/**
	 * Set the looping flag of every sprite in both pools, including the
	 * secondary sprites of main actors.
	 */
	public final void setAnimating(boolean animating) {
		for (int i = 0; i < poolSize; i++) {
			if (slots[i].sprite != null) {
				// A value of true here makes sprites animate and false freezes them on frame 0,
				// because looping controls advanceFrame.
				slots[i].sprite.looping = animating;
			}
			if (idleSlots[i].sprite != null) {
				idleSlots[i].sprite.looping = animating;
			}
			if (slots[i].effectActive) {
				// Secondary sprites are reached through effectActive rather than a null check, so
				// the flag must match whether effectSprite is set.
				slots[i].effectSprite.looping = animating;
			}
		}
	}

	/** Scale the velocity of live tracking actors by {@code pct} percent. */
	public final void scaleSpeed(int pct) {
		for (int i = 0; i < poolSize; i++) {
			if (slots[i].sprite != null && slots[i].hasTarget) {
				// Integer division truncates toward zero: velocityX 7 at 50% adds 3, and a negative pct
				// slows the actor.
				slots[i].velocityX += slots[i].velocityX * pct / 100;
				slots[i].velocityY += slots[i].velocityY * pct / 100;
			}
		}
	}

	// ------------------------------------------------------------------
	// Projectile launchers
	// ------------------------------------------------------------------

	/**
	 * Launch a projectile from the secondary pool.
	 *
	 * <ol>
	 *   <li>Take the first free projectile slot, or slot 0 if none is
	 *       free.</li>
	 *   <li>Initialize it with the given bank ordinal.</li>
	 *   <li>Place it on the target point with a vertical velocity of
	 *       -12.</li>
	 *   <li>Horizontal velocity toward the left edge for difficulty below 2,
	 *       toward the right edge otherwise.</li>
	 * </ol>
	 *
	 * @param bankOrdinal sprite to use
	 */
	public final void launch(int bankOrdinal) {
		// If every slot is busy, slot 0 is taken over and its projectile restarts.
		int slot = 0;
		for (int i = 0; i < poolSize; i++) {
			if (idleSlots[i].sprite == null) {
				slot = i;
				break;
			}
		}

		Actor proj = idleSlots[slot];
		proj.spawnAt(20, 0, bankOrdinal);
		proj.setPosition(targetX, targetY);
		proj.velocityY = -12;

		if (difficulty < 2) {
			// Rounded and negated: targetX 130 gives -6 - 1 = -7.
			proj.velocityX = -targetX / 20 - MM.roundingBit(targetX, 20);
		} else {
			// For width 240 and targetX 130 the gap is 110, giving 5 + 1 = 6 per tick.
			proj.velocityX = (GameCanvas.screenWidth - targetX) / 20
					+ MM.roundingBit(GameCanvas.screenWidth - targetX, 20);
		}
	}

	// ------------------------------------------------------------------
	// Query helpers
	// ------------------------------------------------------------------

	/** True if any actor in the main pool is isHurt. */
	public final boolean isBusy() {
		for (int i = 0; i < poolSize; i++) {
			if (slots[i].isHurt()) {
				return true;
			}
		}
		return false;
	}

	/** True if {@code (x, y)} lies within the marker sprite's width and
	 *  height on either side of the target point. */
	public final boolean contains(int x, int y) {
		Sprite marker = Scene.getFrame(0, 129);
		// The full width and height are used on each side, so the hit area is twice the sprite
		// size. These values come from the marker's last draw.
		int halfW = marker.width;
		int halfH = marker.height;
		// The comparisons are strict, so points exactly on the edge are not inside.
		return x > targetX - halfW && x < targetX + halfW
				&& y > targetY - halfH && y < targetY + halfH;
	}
}
