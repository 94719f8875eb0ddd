/*
 * Runs one board slot as a small state machine whose mode field chooses what update does on each
 * tick. spawn sets the sprite, mode and character and restarts the clock and animation. update
 * then turns elapsed time and the animation counters into the next spawn, a morale hit, movement
 * or a reset. render draws the sprite and writes the frame counters back into the actor, so update
 * can only see an animation finish or reach its key frame after render has run. triggerAction
 * applies a hit, changing morale, score, timers and lanes through the shared Scene. A second,
 * childless Actor is drawn as a follow-on effect.
 */
import javax.microedition.lcdui.Graphics;

/**
 * Board slot or effect layer. A child actor renders an overlay effect.
 *
 */
public final class Actor {
    // Per-character stats, indexed by character id. Used for damage, timing
    // and speed modifiers.
    private static int[][] statTable;
    // Current sprite.
    Sprite sprite;
    // Sprite kind identifier.
    int kind;
    // Sprite group passed to the sprite factory.
    int tier;
    // Current character identifier.
    int character;
    // Elapsed slot state time used by idle, shoot, and launch timing gates.
    private long elapsedTime;
    /**
     * Timestamp of the previous update, or of the spawn call if no update has run since; update
     * subtracts it from the new time to grow elapsedTime.
     */
    private long lastTime;
    /**
     * Behavior selector: -1 makes update return at once, 0 waits to launch or to shoot, 1 waits to
     * shoot or expire, 2 plays a shot that can cost morale, 3 plays out and then resets, 4 moves
     * toward the stage target.
     */
    int mode;
    /**
     * Draw position; setPosition moves the child along with it.
     */
    int x;
    int y;
    // Game state used for timers, board actions and score.
    private Scene game;
    /**
     * Supplies difficulty, start and target coordinates and launch for hurt hits; read on almost
     * every path.
     */
    private Config stage;
    /**
     * Per-update step in mode 4. spawn leaves it as it is, so it must already hold the step, as
     * computeVelocity sets it. Each axis is zeroed once that axis reaches the target.
     */
    int velocityX;
    int velocityY;
    /**
     * Cleared by reset and on arrival in mode 4. While it is false, Mumu and Kam in mode 0 go to
     * mode 1 as soon as their frame is below 2.
     */
    boolean hasTarget;
    // Remaining launch ticks; -1 for actors without launch motion.
    int stepsLeft;
    /**
     * Animation frame index. The actor, not the sprite, holds the animation position between
     * draws: render pushes it into the sprite and reads it back afterwards, and spawn sets it to
     * 0.
     */
    int frame;
    /**
     * Tick counter within the current frame. When it and frame are both 0 and justSpawned is
     * false, isIdle reports that the animation has wrapped back to its start.
     */
    private int frameTicks;
    // Set on spawn so AtFrame transition checks do not act on the start frame.
    boolean justSpawned;
    /**
     * Only the three-argument constructor called with true creates it, and the child is built with
     * false, so the chain is at most two actors deep.
     */
    private Actor child;
    /**
     * Says whether render draws the child. It is set by render at the parent's key frame or
     * directly by spawnEffect, and cleared when the child goes idle, on spawn of a player kind, or
     * on reset.
     */
    private boolean spawnedEffect;
    // Overlay sprite shown above the actor and its animation state.
    Sprite effectSprite;
    /**
     * Despite the name, render stores the overlay sprite's frame index here; triggerAction sets it
     * to 0 to restart the overlay, and mode 3 watches it return to 0.
     */
    private int effectX;
    /**
     * Holds the overlay sprite's frame tick counter, as written back by render.
     */
    private int effectY;
    // Set while the overlay is shown.
    boolean effectActive;

    static {
        // One row per player character id 0 to 4, so only isPlayerType ids may index it. Columns:
        // [0] percent of game.laneDamage taken from morale in mode 2, [1] value passed to addKill and addDamage,
        // [2] percent of lanePowerB, [3] speed percent for computeVelocity, [4] percent of
        // lanePowerD. All percents divide by 100.
        Actor.statTable = new int[][]{{100, 10, 100, 100, 100}, {200, 15, 150, 50, 130}, {250, 75, 150, 100, 100}, {150, 50, 100, 150, 150}, {100, 35, 50, 125, 50}};
    }

    /**
     * Top-level slots always get a child actor for effects.
     */
    Actor(final Scene gameWorld, final Config stage) {
        this(gameWorld, stage, true);
    }

    /**
     * b decides whether a child is built. reset leaves mode at -1, so update ignores the actor
     * until spawn is called.
     */
    Actor(final Scene game, final Config stage, final boolean b) {
        this.game = game;
        this.stage = stage;
        this.stepsLeft = -1;
        this.reset();
        if (b) {
            // Passing false stops the recursion, so the child itself has no child.
            this.child = new Actor(game, stage, false);
        }
    }

    // Child actors follow the same coordinates as their parent.
    final void setPosition(final int x, final int y) {
        // Walks parent then child; the loop ends because the child's own child is null.
        Actor actor = this;
        do {
            actor.x = x;
            actor.y = y;
            actor = actor.child;
        } while (actor != null);
    }

    // Scale target vector by character speed.
    final void computeVelocity(final int dx, final int dy) {
        // Speed percent with half-up rounding: dx = 7 at 150 gives 1050 / 100 = 10 plus a bit of 1,
        // so 11.
        this.velocityX = dx * Actor.statTable[this.character][3] / 100 + MM.roundingBit(dx * Actor.statTable[this.character][3], 100);
        // A speed that rounds to zero on X becomes one step: +1 for difficulty 0 and 1, -1 for 2
        // and 3, whatever the target direction.
        if (this.velocityX == 0) {
            switch (this.stage.difficulty) {
                case 0:
                case 1: {
                    this.velocityX = 1;
                    break;
                }
                case 2:
                case 3: {
                    this.velocityX = -1;
                    break;
                }
                default:
                    break;
            }
        }
        this.velocityY = dy * Actor.statTable[this.character][3] / 100 + MM.roundingBit(dy * Actor.statTable[this.character][3], 100);
        // Unlike X, a zero Y step follows the sign of the stage's Y travel, with zero travel
        // counting as positive.
        if (this.velocityY == 0) {
            this.velocityY = ((this.stage.targetY - this.stage.startY >= 0) ? 1 : -1);
        }
        // Step count along the slower axis, using truncating division. Example: X travel 120 at
        // step 10 gives 12, Y travel 60 at step 4 gives 15, so stepsLeft is 15.
        this.stepsLeft = Math.max(Math.abs(this.stage.targetX - this.stage.startX) / Math.abs(this.velocityX), Math.abs(this.stage.targetY - this.stage.startY) / Math.abs(this.velocityY));
    }

    // Draw the current frame and optional overlay.
    public final void render(final Graphics graphics) {
        // Without a sprite nothing is drawn, including the child and the overlay.
        if (this.sprite != null) {
            // Restores this actor's animation position before drawing, then reads it back once
            // draw has advanced it.
            this.sprite.setFrame(this.frame, this.frameTicks);
            this.sprite.draw(graphics, this.x, this.y);
            this.frame = this.sprite.frameIndex;
            this.frameTicks = this.sprite.frameCounter;
            // Cleared after the first draw, so isIdle can become true and the justSpawned guards
            // in modes 2 and 3 start acting from then on.
            this.justSpawned = false;
            if (this.child != null) {
                // A child prepared by spawn starts drawing only once this actor's animation
                // reaches its key frame. Character 20 marks a child set by spawnAt(20, ...).
                if (!this.spawnedEffect && this.child.character == 20 && sprite.isAtFrame(this.sprite.originZ)) {
                    this.spawnedEffect = true;
                }
                if (this.spawnedEffect) {
                    this.child.render(graphics);
                    // The child is reset once its own animation wraps to frame 0, so it plays one
                    // loop per spawn; its justSpawned is cleared by its own render, so it cannot
                    // count as idle on its first draw.
                    if (this.child.isIdle()) {
                        this.child.reset();
                        this.spawnedEffect = false;
                    }
                }
            }
            if (this.effectActive) {
                this.effectSprite.setFrame(this.effectX, this.effectY);
                // The overlay is drawn 20 pixels above the actor and keeps its own frame state in
                // effectX and effectY.
                this.effectSprite.draw(graphics, this.x, this.y - 20);
                this.effectX = this.effectSprite.frameIndex;
                this.effectY = this.effectSprite.frameCounter;
            }
        }
    }

    // Assign sprite and state, and start the child effect for attack kinds.
    public final void spawn(final int mode, final int character, final int tier, final int kind) {
        this.mode = mode;
        this.character = character;
        this.tier = tier;
        this.kind = kind;
        // The sprite is looked up by tier and kind. Changing kind here is what changes the
        // animation; frame and frameTicks restart at 0.
        this.sprite = Scene.getFrame(this.tier, this.kind);
        this.frame = 0;
        this.frameTicks = 0;
        // Restarts the timing clock so update measures elapsedTime from this spawn; the next
        // update adds the time since this moment.
        this.lastTime = System.currentTimeMillis();
        this.elapsedTime = 0L;
        this.justSpawned = true;
        // Player attack kinds prepare a child effect at the sprite offset, and none is prepared
        // while game.shielded is set. spawnedEffect stays false here, so render shows the child
        // later.
        if (this.isPlayerType() && !this.game.shielded) {
            this.spawnedEffect = false;
            int childKind = -1;
            // Every shot kind that update's mode 1 passes to a mode-2 spawn is listed here. Each
            // maps to effect kind 88, 89, 90 or 91; for example kind 44 gives 88 and kind 56 gives
            // 91.
            switch (this.kind) {
                case 44:
                case 80:
                case 98: {
                    childKind = 88;
                    break;
                }
                case 45:
                case 79:
                case 99: {
                    childKind = 89;
                    break;
                }
                case 46:
                case 86:
                case 100: {
                    childKind = 88;
                    break;
                }
                case 47:
                case 85:
                case 101: {
                    childKind = 89;
                    break;
                }
                case 55:
                case 68:
                case 110: {
                    childKind = 90;
                    break;
                }
                case 56:
                case 67:
                case 111: {
                    childKind = 91;
                    break;
                }
                case 57:
                case 69:
                case 112: {
                    childKind = 90;
                    break;
                }
                case 58:
                case 70:
                case 113: {
                    childKind = 91;
                    break;
                }
                default:
                    break;
            }
            // Kinds not listed leave childKind at -1 and no child is spawned.
            if (childKind != -1) {
                // Character 20 is the marker render checks before it starts drawing the child.
                // spawnAt gives the child mode -1, so its update never acts and it only animates.
                this.child.spawnAt(20, 0, childKind);
                // Placed at the sprite's origin offset from this actor's position at spawn time;
                // the child does not follow later moves unless setPosition is called on the
                // parent.
                this.child.setPosition(this.x + this.sprite.originX, this.y + this.sprite.originY);
            }
        }
    }

    /**
     * Mode -1 means update ignores the actor, so actors spawned this way, such as the child effect
     * or game.player, are driven only by render.
     */
    public final void spawnAt(final int character, final int tier, final int kind) {
        this.spawn(-1, character, tier, kind);
    }

    /**
     * Clears identity, sprite, target flag and overlay. Position, frame counters, velocity,
     * stepsLeft and justSpawned keep their values until the next spawn, and the child is not reset
     * here.
     */
    public final void reset() {
        this.mode = -1;
        this.character = -1;
        this.kind = -1;
        this.sprite = null;
        this.spawnedEffect = false;
        this.hasTarget = false;
        this.effectActive = false;
        this.effectSprite = null;
    }

    // Per-frame slot logic: timing, attacks, movement, cleanup.
    public final void update(final long lastTime) {
        // Inactive slots, or slots cleared to mode -1 without reset, do no timing at all.
        if (this.mode == -1 || this.sprite == null) {
            return;
        }
        // The parameter is the current time; elapsedTime grows by the gap since the previous call
        // or since spawn.
        this.elapsedTime += lastTime - this.lastTime;
        this.lastTime = lastTime;
        switch (this.mode) {
            case 0: {
                if (this.isPlayerType()) {
                    // Mumu and Kam with no target skip the launch wait below and go straight to
                    // mode 1 with their standing kind.
                    if ((this.character == 0 || this.character == 4) && !this.hasTarget && this.frame < 2) {
                        int kind = 0;
                        if (this.character == 0) { // Mumu
                            kind = (this.stage.difficulty < 2) ? 43 : 42;
                        } else if (this.character == 4) { // Kam
                            kind = (this.stage.difficulty < 2) ? 97 : 96;
                        }
                        this.spawn(1, this.character, 0, kind);
                        return;
                    }
                    // Launch waits lanePowerB scaled by column 2, so a delay of 1000 ms is 1500
                    // ms for Iron. It then moves to mode 4.
                    if (this.elapsedTime >= this.game.lanePowerB * Actor.statTable[this.character][2] / 100) {
                        int kind = 0;
                        // Each player id picks a launch kind by difficulty; Kam takes 94 at
                        // difficulty below 2, while the other ids take the higher kind of their
                        // pair there.
                        switch (this.character) {
                            case 0: { // Mumu
                                kind = ((this.stage.difficulty < 2) ? 41 : 40);
                                break;
                            }
                            case 1: { // Iron
                                kind = ((this.stage.difficulty < 2) ? 84 : 83);
                                break;
                            }
                            case 2: { // Gad
                                kind = ((this.stage.difficulty < 2) ? 107 : 106);
                                break;
                            }
                            case 3: { // Fish
                                kind = ((this.stage.difficulty < 2) ? 66 : 65);
                                break;
                            }
                            case 4: { // Kam
                                kind = ((this.stage.difficulty < 2) ? 94 : 95);
                                break;
                            }
                        }
                        // Mode 4 moves by velocityX and velocityY, so they must already be set
                        // before this point for the slot to travel.
                        this.spawn(4, this.character, 0, kind);
                        return;
                    }
                } else if (this.isIdle()) {
                    switch (this.character) {
                        case 5: { // Hol
                            this.spawn(1, this.character, 3, 5);
                            return;
                        }
                        case 6: { // Vod
                            this.spawn(1, this.character, 3, (this.stage.difficulty < 2) ? 10 : 9);
                            return;
                        }
                        case 7: { // Utka
                            this.spawn(1, this.character, 3, 12);
                            return;
                        }
                        case 9: { // Skat
                            this.spawn(1, this.character, 3, 3);
                            return;
                        }
                        case 10: { // Tran
                            this.spawn(1, this.character, 3, 16);
                            return;
                        }
                        case 11: { // Mina
                            this.spawn(1, this.character, 3, 18);
                            return;
                        }
                        case 8: { // Bio
                            this.spawn(1, this.character, 3, 14);
                            return;
                        }
                        case 12: { // Baba
                            this.spawn(1, this.character, 3, 20);
                            return;
                        }
                    }
                    return;
                }
                return;
            }
            case 1: {
                if (this.isPlayerType()) {
                    // In stage 1 only lanePowerF gates. Otherwise the scaled lanePowerD and the
                    // shared shootInterval since game.nextFlashMs both apply.
                    if (this.game.stage == 1) {
                        if (this.elapsedTime < this.game.lanePowerF) {
                            return;
                        }
                    } else if (this.elapsedTime < this.game.lanePowerD * Actor.statTable[this.character][4] / 100 || lastTime - this.game.nextFlashMs < this.game.shootInterval) {
                        return;
                    }
                    // nextFlashMs is shared by all actors, so recording it here holds back every
                    // other player slot for shootInterval.
                    this.game.nextFlashMs = lastTime;
                    int kind = 0;
                    switch (this.character) {
                        case 0: { // Mumu
                            // Mumu in stage 1 goes to mode 3 and skips the mode-2 shot below.
                            if (this.game.stage == 1) {
                                kind = (this.stage.difficulty < 2) ? 50 : 51;
                                this.spawn(3, this.character, 0, kind);
                                return;
                            } else {
                                // A true roll switches Mumu from the 44 to 47 kinds to the 55 to
                                // 58 kinds, one kind per difficulty.
                                boolean rare = MM.rollPercent(10);
                                switch (this.stage.difficulty) {
                                    case 0: {
                                        kind = rare ? 58 : 47;
                                        break;
                                    }
                                    case 1: {
                                        kind = rare ? 56 : 45;
                                        break;
                                    }
                                    case 2: {
                                        kind = rare ? 57 : 46;
                                        break;
                                    }
                                    case 3: {
                                        kind = rare ? 55 : 44;
                                        break;
                                    }
                                }
                            }
                            break;
                        }
                        case 1: { // Iron
                            switch (this.stage.difficulty) {
                                case 0: {
                                    kind = 85;
                                    break;
                                }
                                case 1: {
                                    kind = 79;
                                    break;
                                }
                                case 2: {
                                    kind = 86;
                                    break;
                                }
                                case 3: {
                                    kind = 80;
                                    break;
                                }
                            }
                            break;
                        }
                        case 3: { // Fish
                            switch (this.stage.difficulty) {
                                case 0: {
                                    kind = 70;
                                    break;
                                }
                                case 1: {
                                    kind = 67;
                                    break;
                                }
                                case 2: {
                                    kind = 69;
                                    break;
                                }
                                case 3: {
                                    kind = 68;
                                    break;
                                }
                            }
                            break;
                        }
                        case 4: { // Kam
                            switch (this.stage.difficulty) {
                                case 0: {
                                    kind = 101;
                                    break;
                                }
                                case 1: {
                                    kind = 99;
                                    break;
                                }
                                case 2: {
                                    kind = 100;
                                    break;
                                }
                                case 3: {
                                    kind = 98;
                                    break;
                                }
                            }
                            break;
                        }
                        case 2: { // Gad
                            switch (this.stage.difficulty) {
                                case 0: {
                                    kind = 113;
                                    break;
                                }
                                case 1: {
                                    kind = 111;
                                    break;
                                }
                                case 2: {
                                    kind = 112;
                                    break;
                                }
                                case 3: {
                                    kind = 110;
                                    break;
                                }
                            }
                            break;
                        }
                    }
                    // Mode 2 plays the shot; spawn also prepares the matching child effect for
                    // these kinds.
                    this.spawn(2, this.character, 0, kind);
                    return;
                }
                else {
                    // After lanePowerF, non-player ids 5 to 14 are cleared by setting mode and
                    // sprite directly, without reset. character and the other fields keep their
                    // values.
                    if (this.elapsedTime >= this.game.lanePowerF) {
                        switch (this.character) {
                            case 5:
                            case 6:
                            case 7:
                            case 8:
                            case 9:
                            case 10:
                            case 11:
                            case 12:
                            case 13:
                            case 14: { // non-player characters
                                this.mode = -1;
                                this.sprite = null;
                                break;
                            }
                        }
                        return;
                    }
                    return;
                }
            }
            case 2: {
                if (!this.justSpawned) {
                    // The shot is over once its animation wraps back to the start, and the slot is
                    // then emptied.
                    if (this.isIdle()) {
                        this.reset();
                    } else {
                        // The hit lands while the sprite is at its key frame and the game is not
                        // shielded. Morale drops by laneDamage scaled by column 0, so laneDamage 20 for Gad
                        // at 250 takes 50.
                        if (this.sprite.isAtFrame(this.sprite.originZ) && !this.game.shielded) {
                            // canAct only gates the player's reaction animation; the header and
                            // the morale loss below still apply.
                            if (this.game.canAct()) {
                                this.game.player.spawnAt(15, 0, (this.stage.difficulty < 2) ? 19 : 20);
                            }
                            this.game.setHeader(9, true);
                            this.game.setMorale(this.game.morale - this.game.laneDamage * Actor.statTable[this.character][0] / 100);
                        }
                    }
                }
                return;
            }
            case 3: {
                // Hides the overlay once its frame index has wrapped back to 0, so it plays one
                // loop; the justSpawned check skips the spawn tick, when the counter has not
                // advanced yet.
                if (this.effectX == 0 && !this.justSpawned) {
                    this.effectActive = false;
                }
                // The slot empties when its mode-3 animation completes.
                if (this.isIdle()) {
                    this.reset();
                    return;
                }
                return;
            }
            case 4: {
                boolean done = false;
                // Snaps an axis to the target when it is within one step. Example: targetX 100, x
                // 95 and velocityX 8 give a distance of 5, which is at most 8, so x becomes 100
                // and velocityX becomes 0.
                if (this.velocityX != 0 && Math.abs(this.stage.targetX - this.x) <= Math.abs(this.velocityX)) {
                    this.x = this.stage.targetX;
                    this.velocityX = 0;
                }
                if (this.velocityY != 0 && Math.abs(this.stage.targetY - this.y) <= Math.abs(this.velocityY)) {
                    this.y = this.stage.targetY;
                    this.velocityY = 0;
                }
                // Arrival is decided by both steps being zero, not by stepsLeft; stepsLeft only
                // counts down here and is set to 0 on arrival.
                if (this.velocityX == 0 && this.velocityY == 0) {
                    done = true;
                    this.stepsLeft = 0;
                } else {
                    // An axis that has already arrived adds 0, so only the other axis keeps
                    // moving.
                    this.setPosition(this.x + this.velocityX, this.y + this.velocityY);
                    --this.stepsLeft;
                }
                if (done) {
                    this.hasTarget = false;
                    int kind = 0;
                    int mode = 1;
                    switch (this.character) {
                        case 0: { // Mumu
                            kind = ((this.stage.difficulty < 2) ? 43 : 42);
                            break;
                        }
                        case 1: { // Iron
                            kind = ((this.stage.difficulty < 2) ? 82 : 81);
                            break;
                        }
                        case 2: { // Gad
                            kind = ((this.stage.difficulty < 2) ? 109 : 108);
                            break;
                        }
                        case 3: { // Fish
                            kind = ((this.stage.difficulty < 2) ? 64 : 63);
                            break;
                        }
                        case 4: { // Kam
                            // Kam returns to mode 0 instead of mode 1. hasTarget was just cleared
                            // and spawn sets frame to 0, so the next update moves it into mode 1
                            // with kind 96 or 97.
                            kind = ((this.stage.difficulty < 2) ? 128 : 129);
                            mode = 0;
                            break;
                        }
                    }
                    this.spawn(mode, this.character, 0, kind);
                }
                return;
            }
        }
    }

    // Resolve a hit on this slot and apply character-specific state changes.
    public final void triggerAction(long now, final boolean spawnChildEffect, final boolean recordAchievement) {
        String achievementKey = null;
        // A slot already in mode 3 ignores further hits, as does a mode-2 slot whose frame is past
        // the key frame.
        if (this.mode == 3) {
            return;
        }
        // Reads sprite.originZ, so a mode-2 slot must have a sprite here.
        if (this.mode == 2 && this.frame > this.sprite.originZ) {
            return;
        }
        // The shared save array is written in place: index 6 counts level-ups, and indexes 8 to 22
        // are one-time character flags.
        final int[] achievements = GameScreen.saveData;
        // Player hits feed addKill and addDamage with column 1.
        if (this.isPlayerType()) {
            this.game.addKill(this.character, Actor.statTable[this.character][1]);
            this.game.addDamage(now, Actor.statTable[this.character][1]);
            // When kills passes countdown and morale is still positive, morale is cleared. The method
            // then returns before the per-character switch, so no character achievement is
            // recorded on this hit.
            if (this.game.kills > this.game.countdown && this.game.morale > 0) {
                // Morale is written directly here, not through setMorale as the other paths do.
                this.game.morale = 0;
                this.spawn(3, this.character, 3, 21);
                this.game.setHeader(9, true);
                // Unlike the character flags, this entry is a counter that grows on each such hit.
                ++achievements[6];
                this.game.showBanner("BH_LVL2");
                return;
            }
            // Starts the hit overlay from its first frame; effectY keeps its old value.
            this.game.setHeader(7, true);
            this.effectActive = true;
            this.effectSprite = Scene.getFrame(2, 0);
            this.effectX = 0;
        } else {
            // A hit on any non-player slot ends the current combo before its own effect is
            // applied.
            this.game.endCombo();
        }
        switch (this.character) {
            case 0: { // Mumu
                // Each character flag in GameScreen.saveData is set once, and only when
                // recordAchievement is true. The key is unlocked after the switch.
                if (achievements[18] == 0 && recordAchievement) {
                    achievements[18] = 1;
                    achievementKey = "BH_MUMU";
                }
                // Hit while winding up a shot, from frame 2 up to just before the key frame: the
                // stage launches the hurt kind and the slot empties without a mode-3 animation.
                if (this.isHurt()) {
                    int kind = (this.stage.difficulty < 2) ? 38 : 39;
                    this.stage.launch(kind);
                    this.reset();
                    break;
                }
                int kind;
                if (MM.rollPercent(50)) {
                    kind = (this.stage.difficulty < 2) ? 53 : 52;
                } else {
                    kind = (this.stage.difficulty < 2) ? 126 : 127;
                }
                this.spawn(3, this.character, 0, kind);
                // Chain hits from Hol and Tran pass false, so only a direct hit shows the child
                // effect at the stage target.
                if (spawnChildEffect) {
                    this.spawnEffect();
                }
                break;
            }
            case 1: { // Iron
                if (achievements[19] == 0 && recordAchievement) {
                    achievements[19] = 1;
                    achievementKey = "BH_IRON";
                }
                int kind;
                // Iron differs from the other player ids: a hurt hit still launches, but the slot
                // then plays a mode-3 animation instead of emptying.
                if (this.isHurt()) {
                    int effectKind = (this.stage.difficulty < 2) ? 73 : 75;
                    this.stage.launch(effectKind);
                    kind = (this.stage.difficulty < 2) ? 76 : 74;
                } else {
                    kind = (this.stage.difficulty < 2) ? 77 : 78;
                }
                this.spawn(3, this.character, 0, kind);
                if (spawnChildEffect) {
                    this.spawnEffect();
                }
                break;
            }
            case 2: { // Gad
                if (achievements[20] == 0 && recordAchievement) {
                    achievements[20] = 1;
                    achievementKey = "BH_GAD";
                }
                if (this.isHurt()) {
                    int kind = (this.stage.difficulty < 2) ? 115 : 114;
                    this.stage.launch(kind);
                    this.reset();
                    break;
                }
                int kind;
                if (MM.rollPercent(50)) {
                    kind = (this.stage.difficulty < 2) ? 117 : 116;
                } else {
                    kind = (this.stage.difficulty < 2) ? 105 : 104;
                }
                this.spawn(3, this.character, 0, kind);
                if (spawnChildEffect) {
                    this.spawnEffect();
                }
                break;
            }
            case 3: { // Fish
                if (achievements[21] == 0 && recordAchievement) {
                    achievements[21] = 1;
                    achievementKey = "BH_FISH";
                }
                if (this.isHurt()) {
                    int kind = (this.stage.difficulty < 2) ? 61 : 62;
                    this.stage.launch(kind);
                    this.reset();
                    break;
                }
                int kind = (this.stage.difficulty < 2) ? 71 : 72;
                this.spawn(3, this.character, 0, kind);
                if (spawnChildEffect) {
                    this.spawnEffect();
                }
                break;
            }
            case 4: { // Kam
                if (achievements[22] == 0 && recordAchievement) {
                    achievements[22] = 1;
                    achievementKey = "BH_KAM";
                }
                if (this.isHurt()) {
                    int kind = (this.stage.difficulty < 2) ? 93 : 92;
                    this.stage.launch(kind);
                    this.reset();
                    break;
                }
                int kind;
                if (MM.rollPercent(50)) {
                    kind = (this.stage.difficulty < 2) ? 103 : 102;
                } else {
                    kind = (this.stage.difficulty < 2) ? 126 : 127;
                }
                this.spawn(3, this.character, 0, kind);
                if (spawnChildEffect) {
                    this.spawnEffect();
                }
                break;
            }
            case 5: { // Hol
                if (achievements[8] == 0 && recordAchievement) {
                    achievements[8] = 1;
                    achievementKey = "BH_HOL";
                }
                // The call arguments are passed as given; their meaning lies in Scene.
                this.game.playSound(6, 1);
                // slowLanes runs only on the first Hol hit, since lanesSlowed stays set afterwards.
                if (!this.game.lanesSlowed) {
                    this.game.slowLanes(50);
                }
                this.game.lanesSlowed = true;
                // Each Hol hit pushes the end of the slowdown to 5000 ms after now, even when the
                // lanes are already slowed.
                this.game.lanesSlowedUntilMs = now + 5000L;
                this.reset();
                // Hits the player in slot 0 of each of the four lanes. Each lane is then refilled
                // with its activeCount forced to 0, and the old offset is restored afterwards.
                for (int lane = 0; lane < 4; ++lane) {
                    // The activeCount is saved so that forcing it to 0 affects only the spawn call
                    // below.
                    int offset = this.game.turrets[lane].activeCount;
                    if (this.game.turrets[lane].slots[0].isPlayerType()) {
                        // Chain hits pass false for both flags, so they show no child effect and
                        // record no achievement. The slot hit is a player id, so it cannot start
                        // another Hol or Tran chain.
                        this.game.turrets[lane].slots[0].triggerAction(now, false, false);
                    }
                    this.game.turrets[lane].activeCount = 0;
                    this.game.turrets[lane].spawn(false, 3, 10, 3, 6);
                    this.game.turrets[lane].activeCount = offset;
                }
                break;
            }
            case 6: { // Vod
                if (achievements[9] == 0 && recordAchievement) {
                    achievements[9] = 1;
                    achievementKey = "BH_VOD";
                }
                this.game.playSound(6, 1);
                // While shielded, spawn prepares no child effects and mode-2 shots take no morale.
                // shieldedUntilMs is 7 seconds ahead.
                this.game.shielded = true;
                this.game.shieldedUntilMs = now + 7000L;
                // Vod stays visible in mode 3 with kind 28 while the shield runs.
                this.spawn(3, this.character, 3, 28);
                this.game.setHeader(7, true);
                this.game.player.spawnAt(15, 0, 26);
                break;
            }
            case 7: { // Utka
                if (achievements[10] == 0 && recordAchievement) {
                    achievements[10] = 1;
                    achievementKey = "BH_UTKA";
                }
                this.game.playSound(6, 1);
                // Score is raised directly, with no header change.
                this.game.score += 100;
                this.spawn(3, this.character, 3, 26);
                break;
            }
            case 8: { // Bio
                if (achievements[11] == 0 && recordAchievement) {
                    achievements[11] = 1;
                    achievementKey = "BH_BIO";
                }
                this.game.playSound(7, 1);
                // Bio costs 30 morale through setMorale and shows header 8.
                this.game.setMorale(this.game.morale - 30);
                this.spawn(3, this.character, 3, 21);
                this.game.setHeader(8, true);
                this.game.player.spawnAt(15, 0, 2);
                break;
            }
            case 9: { // Skat
                if (achievements[12] == 0 && recordAchievement) {
                    achievements[12] = 1;
                    achievementKey = "BH_SKAT";
                }
                this.game.playSound(7, 1);
                this.game.slippery = true;
                // The slippery window is measured from this actor's last update time, not from
                // now, and lasts 4000 ms.
                this.game.slipperyUntilMs = this.lastTime + 4000L;
                this.game.setMorale(this.game.morale - 10);
                this.game.player.spawnAt(15, 0, 3);
                this.spawn(3, this.character, 3, 21);
                this.game.setHeader(6, true);
                break;
            }
            case 10: { // Tran
                if (achievements[13] == 0 && recordAchievement) {
                    achievements[13] = 1;
                    achievementKey = "BH_TRAN";
                }
                this.game.playSound(3, 1);
                // Tran empties itself before the lane loop, so its own slot is free when the lanes
                // are refilled.
                this.reset();
                int effectKind = 0;
                // Hits every player slot in all four lanes, then refills each lane from activeCount 0.
                // Unlike Hol, the activeCount is not restored.
                for (int lane = 0; lane < 4; ++lane) {
                    // Goes through every pooled slot, Config.poolSize per lane, not only slot 0 as
                    // Hol does.
                    for (int slot = 0; slot < Config.poolSize; ++slot) {
                        if (this.game.turrets[lane].slots[slot].isPlayerType()) {
                            this.game.turrets[lane].slots[slot].triggerAction(now, false, false);
                        }
                    }
                    // A difficulty outside 0 to 3 reuses the kind of the previous lane, or 0 for the
                    // first lane.
                    switch (this.game.turrets[lane].difficulty) {
                        case 0: {
                            effectKind = 24;
                            break;
                        }
                        case 1: {
                            effectKind = 22;
                            break;
                        }
                        case 2: {
                            effectKind = 25;
                            break;
                        }
                        case 3: {
                            effectKind = 23;
                            break;
                        }
                    }
                    this.game.turrets[lane].activeCount = 0;
                    // Each lane is refilled from activeCount 0 with the effect kind picked from
                    // that lane's difficulty.
                    this.game.turrets[lane].spawn(false, 3, 10, 3, effectKind);
                }
                this.game.setHeader(7, true);
                this.game.pickBanner(true);
                break;
            }
            case 11: { // Mina
                if (achievements[14] == 0 && recordAchievement) {
                    achievements[14] = 1;
                    achievementKey = "BH_MINA";
                }
                // Mina sets morale straight to 0 and plays no sound.
                this.game.setMorale(0);
                this.spawn(3, this.character, 3, 21);
                this.game.setHeader(9, true);
                break;
            }
            case 12: { // Baba
                if (achievements[15] == 0 && recordAchievement) {
                    achievements[15] = 1;
                    achievementKey = "BH_BABA";
                }
                this.game.playSound(6, 1);
                // Baba adds 500 to the score, five times Utka's 100.
                this.game.score += 500;
                this.spawn(3, this.character, 3, 27);
                this.game.setHeader(7, true);
                break;
            }
            case 13: { // Sam
                if (achievements[16] == 0 && recordAchievement) {
                    achievements[16] = 1;
                    achievementKey = "BH_SAM";
                }
                this.game.playSound(6, 1);
                // Sam sets morale to 100 rather than adding to it.
                this.game.setMorale(100);
                this.game.player.spawnAt(15, 0, this.game.mapAction(16));
                this.game.setHeader(7, true);
                this.reset();
                break;
            }
            case 14: { // 777
                if (achievements[17] == 0 && recordAchievement) {
                    achievements[17] = 1;
                    achievementKey = "BH_777";
                }
                this.game.playSound(6, 1);
                // 777 adds 20 to morale, while Sam sets it to exactly 100.
                this.game.setMorale(this.game.morale + 20);
                this.game.player.spawnAt(15, 0, this.game.mapAction(15));
                this.game.setHeader(7, true);
                this.reset();
                break;
            }
        }
        // A key is set only when recordAchievement is true and the flag was still 0, so each
        // banner shows once per save and never for a chain hit.
        if (achievementKey != null) {
            this.game.showBanner(achievementKey);
        }
    }

    // Start the child effect at the stage target.
    private void spawnEffect() {
        // Effect kind 91 for difficulty 0 and 1, 90 for 2 and 3; any other difficulty leaves kind
        // 0.
        int childKind = 0;
        switch (this.stage.difficulty) {
            case 0:
            case 1: {
                childKind = 91;
                break;
            }
            case 2:
            case 3: {
                childKind = 90;
                break;
            }
        }
        this.child.spawnAt(20, 0, childKind);
        // Unlike the effect prepared by spawn, this one appears at the stage target rather than at
        // this actor.
        this.child.setPosition(this.stage.targetX, this.stage.targetY);
        // Set directly, so the child draws on the next render without waiting for the parent's key
        // frame.
        this.spawnedEffect = true;
    }

    public final boolean isPlayerType() {
        // Ids 0 to 4 are the only rows of statTable, so each statTable lookup must be guarded by
        // this test; -1 after reset and marker ids such as 15 and 20 fail it.
        return this.character >= 0 && this.character < 5;
    }

    // A slot is hurt while its mode-2 animation is past frame 1 and before its key frame.
    public final boolean isHurt() {
        // Reads sprite.originZ, so a mode-2 slot must have a sprite.
        return this.mode == 2 && this.frame > 1 && this.frame < this.sprite.originZ;
    }

    // A slot is idle when the animation is reset and not just spawned.
    public final boolean isIdle() {
        // The frame and tick values are the ones render last wrote back, so an actor that has not
        // been drawn since spawn is never idle.
        return this.frame == 0 && this.frameTicks == 0 && !this.justSpawned;
    }
}
