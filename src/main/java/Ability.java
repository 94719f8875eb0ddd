/*
 * Runs one on-screen ability of a Target. Most abilities are basic: a timed state machine that
 * charges, flies a projectile toward the target point, waits, attacks and plays a hit animation.
 * Others are "stand" items that appear and expire unless hit. The owner calls start or
 * startDefault to arm it, update(now) each tick to advance states by elapsed time, render(g) to
 * paint, and trigger when the player hits it. render copies the sprite's frame index and frame
 * time back into animStep and animCounter, and update reads them through isIdle, isCharging and
 * the hit-frame checks, so the animation-driven states only advance while render is also called. A
 * second Ability without its own echo draws one-shot effects, and hits change the shared GameField
 * (health, score, combo, poses, sounds) and Progress.flags.
 */
import javax.microedition.lcdui.Graphics;

public final class Ability {
    /**
     * Per basic type (rows 0 to 4), percentages that scale GameField values: column 0 scales
     * baseDamage, column 1 is the points and combo added on a hit, column 2 scales chargeTime,
     * column 3 scales the distance into a projectile step, and column 4 scales attackDelay. Row 1,
     * for example, deals 200% damage and charges for 150% of chargeTime.
     */
    private static int[][] bonusTable = {
        {
            100, 10, 100, 100, 100}, {
            200, 15, 150, 50, 130}, {
            250, 75, 150, 100, 100}, {
            150, 50, 100, 150, 150}, {
            100, 35, 50, 125, 50}
    };
    /**
     * Sprite used to render the ability
     */
    Sprite sprite;

    /**
     * Animation id of the current sprite
     */
    int typeId;

    /**
     * Sprite group used when creating the sprite
     */
    int slot;

    /**
     * Current type of ability (Basic or Stand)
     */
    int type;

    /**
     * Milliseconds accumulated by update since the last start; compared against the charge, hold
     * and delay thresholds.
     */
    private long elapsed;
    /**
     * Timestamp of the last start or update, used as the base for each update's delta; trigger
     * also times the type-9 shield from it.
     */
    private long lastUpdate;

    /**
     * State
     *      -1    inactive
     *      0     Mashing
     *      1     Waiting melee
     *      2     Attack
     *      3     Special Attack
     *      4     Shooting
     */
    int state;

    /**
     * Attack busy?
     */
    private boolean busy;

    /**
     * Position
     */
    int x;
    int y;

    /**
     * Shared game state that supplies timings and modes and is changed by hits (health, score,
     * combo, poses, sounds).
     */
    private GameField world;

    /**
     * Owning target: its direction picks between animation variants, and its startX/startY and
     * targetX/targetY define the projectile path.
     */
    private Target target;

    //Projectile
    //vector
    int dx;
    /**
     * dx and dy are the per-update steps in pixels along each axis; update zeroes each step once
     * its axis snaps onto the target coordinate.
     */
    int dy;

    /**
     *  Whether the projectile has been released
     */
    boolean fired;

    /**
     * Step count set by computeVelocity, decremented on each shooting step and zeroed on arrival;
     * it is -1 until first computed. update does not use it to decide arrival.
     */
    int frames;

    /**
     * animStep and animCounter hold the saved frame index and frame time, restored into the sprite
     * before each paint and read back after it. Both are 0 after start and return to 0/0 when the
     * animation wraps, which isIdle detects.
     */
    private int animStep;
    private int animCounter;

    /**
     * True from start until the first render. It keeps isIdle false and makes state 2 skip updates
     * before anything is drawn, because animStep and animCounter are already 0 at that point.
     */
    boolean fresh;

    /**
     * Helper ability that plays one-shot effect animations (type 20) over this one; it is built
     * without its own echo, so nesting stops at one level.
     */
    private Ability echo;
    /**
     * Whether render draws the echo; set when the hit frame arrives or by playSpawn, and cleared
     * once the echo animation wraps.
     */
    private boolean effectActive;

    /**
     * Overlay drawn 20 pixels above the ability after a basic hit; secondX and secondY hold its
     * frame index and frame time, the same way animStep and animCounter do.
     */
    Sprite secondSprite;
    private int secondX;
    private int secondY;
    /**
     * Set by trigger on a basic hit; cleared in state 3 once the overlay's frame returns to 0, or
     * by reset.
     */
    boolean hasSecond;

    Ability(GameField world, Target target) {
        this(world, target, true);
    }

    Ability(GameField world, Target target, boolean withEcho) {
        this.world = world;
        this.target = target;
        // frames starts at -1, and reset leaves the ability inactive (state -1) until start is
        // called.
        frames = -1;
        reset();
        // Only the top-level ability gets an echo; the echo itself is built with false, which ends
        // the recursion.
        if (withEcho) {
            this.echo = new Ability(world, target, false);
        }
    }

    final void setPosition(final int x, final int y) {
        this.x = x;
        this.y = y;
        // The echo moves along, so an effect follows later moves such as projectile steps.
        if (echo != null) {
            echo.setPosition(x, y);
        }
    }

    final void computeVelocity(final int distX, final int distY) {
        // The step is the distance scaled by column 3 of the type's row, plus
        // MathUtil.roundingTerm of the same product. For example, type 1 (50%) with distX 40 gives
        // 2000 / 100 = 20, plus the rounding term.
        dx = (distX * bonusTable[type][3]) / 100 +
                MathUtil.roundingTerm((distX * bonusTable[type][3]), 100);
        // A zero step would never move the projectile, so it is forced to one pixel: +1 for
        // directions 0 and 1, -1 for directions 2 and 3.
        if (dx == 0) {
            switch (target.direction) {
                case 0:
                case 1:
                    dx = +1;
                    break;
                case 2:
                case 3:
                    dx = -1;
                    break;
            }
        }

        dy = (distY * bonusTable[type][3]) / 100 +
                MathUtil.roundingTerm((distY * bonusTable[type][3]), 100);
        // A zero vertical step falls back to +1 when targetY - startY is 0 or more, and to -1
        // otherwise.
        if (dy == 0) {
            dy = (target.targetY - target.startY >= 0) ? 1 : -1;
        }

        // The step count is the larger per-axis count. For example, spans of 60 and 20 with dx 4
        // and dy 2 give max(15, 10) = 15.
        frames = Math.max(Math.abs((target.targetX - target.startX)) / Math.abs(dx),
                Math.abs((target.targetY - target.startY)) / Math.abs(dy));
    }

    public final void render(Graphics g) {
        if (sprite != null) {
            // Restores this ability's animation position before painting, then stores the advanced
            // position back.
            sprite.setFrame(animStep, animCounter);
            sprite.paint(g, x, y);
            animStep = sprite.frame;
            animCounter = sprite.frameTime;
            // After the first paint, isIdle and state 2 treat animStep/animCounter 0/0 as a
            // finished cycle.
            fresh = false;
            if (echo != null) {
                //Effect
                if (!effectActive && echo.type == 20 &&
                        sprite.reachedFrame(sprite.hitFrame)) {
                    effectActive = true;
                }

                if (effectActive) {
                    echo.render(g);
                    // Once the echo's animation wraps, the echo is reset to inactive and drawing
                    // stops until the next effect.
                    if (echo.isIdle()) {
                        echo.reset();
                        effectActive = false;
                    }
                }
            }

            // The overlay uses its own saved frame position and is drawn 20 pixels above the
            // ability.
            if (hasSecond) {
                secondSprite.setFrame(secondX, secondY);
                secondSprite.paint(g, x, y - 20);
                secondX = secondSprite.frame;
                secondY = secondSprite.frameTime;
            }
        }
    }

    /**
     * Arms the ability: a new sprite from group slot and animation id, the animation rewound, and
     * the timer restarted. x and y are kept, so the position is set separately.
     */
    public final void start(int state, int type, int slot, int typeId) {
        this.state = state;
        this.type = type;
        this.slot = slot;
        this.typeId = typeId;
        this.sprite = GameField.createSprite(this.slot, this.typeId);
        animStep = animCounter = 0;
        // update measures from this moment, so every state timer counts from the latest start.
        lastUpdate = UnDemo.currentTimeMillis();
        elapsed = 0;
        fresh = true;
        // Attack animations of basic types get a matching effect on the echo, except while a
        // special (type 6) is active. The echo's own start uses type 20, which is not basic, so it
        // never enters this block.
        if (isBasicType() && !world.specialActive) {
            effectActive = false;
            int effect = -1;
            // Attack ids from update's state 1 map to effects. Type 0's usual ids and all type 1
            // and type 4 ids give 93 or 94; type 0's alternate ids (60-63) and all type 2 and type
            // 3 ids give 95 or 96. Any other id leaves effect at -1, and no echo is started.
            switch (typeId) {
                case 47:
                case 87:
                case 107:
                    effect = 93;
                    break;
                case 48:
                case 86:
                case 108:
                    effect = 94;
                    break;
                case 49:
                case 85:
                case 105:
                    effect = 93;
                    break;
                case 50:
                case 84:
                case 106:
                    effect = 94;
                    break;
                case 60:
                case 73:
                case 117:
                    effect = 95;
                    break;
                case 61:
                case 72:
                case 118:
                    effect = 96;
                    break;
                case 62:
                case 74:
                case 119:
                    effect = 95;
                    break;
                case 63:
                case 75:
                case 120:
                    effect = 96;
                    break;
            }

            if (effect != -1) {
                // The echo stays in state -1, so update ignores it; it is placed at the sprite's
                // offset and drawn only once render sees the hit frame.
                echo.startDefault(20, 0, effect);
                echo.setPosition(x + sprite.offsetX, y + sprite.offsetY);
            }
        }
    }

    /**
     * Starts in state -1, so update skips it and it animates only through render, as the echo
     * effects do.
     */
    public final void startDefault(int type, int slot, int typeId) {
        start(-1, type, slot, typeId);
    }

    /**
     * Returns to the inactive state. Clearing busy here is what unblocks further basic triggers;
     * the overlay is dropped, and the echo is not reset.
     */
    public final void reset() {
        busy = false;
        //	sleeping
        state = -1;
        type = -1;
        typeId = -1;
        sprite = null;
        effectActive = false;
        fired = false;
        hasSecond = false;
        secondSprite = null;
    }

    /**
     * Advances the state machine by wall-clock time and skips abilities that are inactive or have
     * no sprite. Transitions go through start, which zeroes elapsed, so each timer below counts
     * from entering its state.
     */
    public final void update(long now) {
        long deltaT;
        if (state == -1 || sprite == null) {
            return;
        }
        deltaT = now - lastUpdate;
        elapsed += deltaT;
        lastUpdate = now;
        int animId = 0;

        switch (state) {
            case 0:
                //Mashing, wait...
                if (isBasicType()) {
                    // Types 0 and 4, while not fired and within the first two animation steps,
                    // move straight to state 1 with a waiting animation; this check runs before
                    // the charge timer.
                    if ((type == 0 ||
                            type == 4) &&
                            !fired && animStep < 2) {
                        switch (type) {
                            case 0:
                                animId = (target.direction < 2) ? 46 : 45;
                                break;
                            case 4:
                                animId = (target.direction < 2) ? 100 : 99;
                                break;
                            default:
                        }
                        start(1, type, 0, animId);
                        break;
                    }

                    // The charge threshold is chargeTime scaled by column 2. For example,
                    // chargeTime 1000 with type 2 (150%) waits 1500 ms, then state 4 starts the
                    // projectile flight. Directions below 2 pick the first id of each pair.
                    if (elapsed >= (world.chargeTime *
                            bonusTable[type][2]) / 100) {
                        switch (type) {
                            case 0:
                                animId = (target.direction < 2) ? 44 : 43;
                                break;
                            case 1:
                                animId = (target.direction < 2) ? 91 : 90;
                                break;
                            case 2:
                                animId = (target.direction < 2) ? 114 : 113;
                                break;
                            case 3:
                                animId = (target.direction < 2) ? 71 : 70;
                                break;
                            case 4:
                                animId = (target.direction < 2) ? 103 : 104;
                                break;
                            default:
                        }
                        start(
                                4, type, 0, animId);
                    }
                } else { // Stands

                    // Stands wait for their appearing animation to finish one cycle, then show
                    // their type's waiting animation from group 3. Types 13 and 14 have no case
                    // and stay in state 0.
                    if (isIdle()) {
                        switch (type) {
                            case 5:
                                start(1, type, 3, 5);
                                break;
                            case 6:
                                if (target.direction < 2) {
                                    start(1, type, 3, 10);
                                } else {
                                    start(1, type, 3, 9);
                                }
                                break;
                            case 7:
                                start(1, type, 3, 12);
                                break;
                            case 8:
                                start(1, type, 3, 14);
                                break;
                            case 9:
                                start(1, type, 3, 3);
                                break;
                            case 10:
                                start(1, type, 3, 16);
                                break;
                            case 11:
                                start(1, type, 3, 18);
                                break;
                            case 12:
                                start(1, type, 3, 20);
                                break;
                            default:
                        }
                    }
                }
                break;
            case 1:
                if (isBasicType()) {
                    // Mode 1 waits only holdTime. Other modes wait attackDelay scaled by column 4
                    // and also honour a cooldown that all abilities share through
                    // world.lastAttackTime; for example, attackDelay 1000 for type 1 (130%) needs
                    // 1300 ms.
                    if (world.mode == 1) {
                        if (elapsed < world.holdTime) {
                            break;
                        }
                    } else if (elapsed <
                            (world.attackDelay * bonusTable[type][4])
                            / 100 ||
                            now - world.lastAttackTime <
                                    world.attackCooldown) {
                        break;
                    }

                    // Stamping the shared time holds back other abilities' attacks for
                    // attackCooldown.
                    world.lastAttackTime = now;
                    switch (type) {
                        case 0: {
                            // In mode 1, type 0 goes straight to its hit animation (state 3)
                            // instead of attacking.
                            if (world.mode == 1) {
                                animId = (target.direction < 2) ? 53 : 54;
                                start(3, type, 0, animId);
                                return;
                            }
                            // 10% chance of the alternate attack ids, which start maps to the
                            // 95/96 effects.
                            boolean extra = MathUtil.chance(10);
                            switch (target.direction) {
                                case 0:
                                    animId = extra ? 63 : 50;
                                    break;
                                case 1:
                                    animId = extra ? 61 : 48;
                                    break;
                                case 2:
                                    animId = extra ? 62 : 49;
                                    break;
                                case 3:
                                    animId = extra ? 60 : 47;
                                    break;
                            }
                            break;
                        }
                        case 1:
                            switch (target.direction) {
                                case 0:
                                    animId = 84;
                                    break;
                                case 1:
                                    animId = 86;
                                    break;
                                case 2:
                                    animId = 85;
                                    break;
                                case 3:
                                    animId = 87;
                                    break;
                            }
                            break;
                        case 2:
                            switch (target.direction) {
                                case 0:
                                    animId = 120;
                                    break;
                                case 1:
                                    animId = 118;
                                    break;
                                case 2:
                                    animId = 119;
                                    break;
                                case 3:
                                    animId = 117;
                                    break;
                            }
                            break;
                        case 3:
                            switch (target.direction) {
                                case 0:
                                    animId = 75;
                                    break;
                                case 1:
                                    animId = 72;
                                    break;
                                case 2:
                                    animId = 74;
                                    break;
                                case 3:
                                    animId = 73;
                                    break;
                            }
                            break;
                        case 4:
                            switch (target.direction) {
                                case 0:
                                    animId = 106;
                                    break;
                                case 1:
                                    animId = 108;
                                    break;
                                case 2:
                                    animId = 105;
                                    break;
                                case 3:
                                    animId = 107;
                                    break;
                            }
                            break;
                        default:
                    }
                    // State 2 plays the attack, and start attaches the matching echo effect.
                    start(2, type, 0, animId);
                } else { // Stands

                    // Stands that are not hit vanish after holdTime: state becomes -1 and the
                    // sprite is dropped, though type is kept until the next start or reset.
                    if (elapsed >= world.holdTime) {
                        switch (type) {
                            case 5:
                            case 6:
                            case 7:
                            case 8:
                            case 9:
                            case 10:
                            case 11:
                            case 12:
                            case 13:
                            case 14:
                                state = -1;
                                sprite = null;
                                break;
                            default:
                        }
                    }
                }
                break;
            case 2:
                // Skip until the attack has been rendered once, because a fresh sprite would
                // otherwise read as idle.
                if (fresh) {
                    break;
                }

                // A full attack cycle ends the ability. Before that, while the sprite is at its
                // hit frame and no special is active, the player loses baseDamage scaled by column
                // 0; for example, baseDamage 10 with type 2 (250%) costs 25 health.
                if (isIdle()) {
                    reset();
                } else if (sprite.reachedFrame(sprite.hitFrame) && !world.specialActive) {
                    if (world.isSoundEnabled()) {
                        world.sound.play(15, 0, (target.direction < 2) ? 19
                                :
                                20);
                    }
                    world.setPose(9, true);
                    world.setHealth(world.health - (world.baseDamage *
                            bonusTable[type][0]) / 100);
                }
                break;
            case 3:
                // The overlay from trigger is dropped once its frame is back at 0 after the first
                // render, that is, once it has played through.
                if (this.secondX == 0 && !fresh) {
                    hasSecond = false;
                }

                // The hit animation ends the ability after one cycle.
                if (isIdle()) {
                    reset();
                }
                break;
            case 4:
                //Shooting
                int reached = 0;

                // Each axis snaps onto the target coordinate once it is within one step, and its
                // step becomes 0, so it does not overshoot. For example, x 95, target 100 and dx 8
                // land on 100.
                if (dx != 0 &&
                        Math.abs(target.targetX - x)
                                <= Math.abs(dx)) {
                    x = target.targetX;
                    dx = 0;
                }

                if (dy != 0 &&
                        Math.abs(target.targetY -
                                y) <= Math.abs(dy)) {
                    y = target.targetY;
                    dy = 0;
                }

                // Both axes have arrived; otherwise take one step through setPosition, so the echo
                // moves with the projectile.
                if (dx == 0 && dy == 0) {
                    reached = 1;
                    frames = 0;
                } else {
                    setPosition(x + dx, y + dy);
                    --frames;
                }

                // On arrival the projectile becomes a waiting ability (state 1) with a landing
                // animation. Type 4 instead returns to state 0, where the !fired and animStep < 2
                // check sends it on to state 1.
                if (reached != 0) {
                    fired = false;
                    animId = 0;
                    int newState = 1;
                    switch (type) {
                        case 0:
                            animId = (target.direction < 2) ? 46 : 45;
                            break;
                        case 1:
                            animId = (target.direction < 2) ? 89 : 88;
                            break;
                        case 2:
                            animId = (target.direction < 2) ? 116 : 115;
                            break;
                        case 3:
                            animId = (target.direction < 2) ? 69 : 68;
                            break;
                        case 4:
                            animId = (target.direction < 2) ? 101 : 102;
                            newState = 0;
                            break;
                        default:
                    }
                    start(newState, type, 0, animId);
                }
                break;
            default:
        }
    }


    /**
     * Handles the player hitting this ability at time now. spawn decides whether a hit effect is
     * placed at the target point, and achieve decides whether first-time achievements are
     * recorded; stands that trigger other abilities pass false for both.
     */
    public final void trigger(long now, boolean spawn, boolean achieve) {
        int frameId = 0;
        // An attack already past its hit frame can no longer be stopped.
        if (state == 2 &&
                animStep >
                        sprite.hitFrame) {
            return;
        }

        String achievement = null;
        // This refers directly to Progress.flags, so the writes below change the shared progress
        // flags.
        int[] achvMask = Progress.flags;
        if (isBasicType()) {
            //Basic
            if ((state == 3 && sprite.frame >
                    (sprite.frameData.length << 1) / 5) || busy) {
                return;
            }
            // Points and combo both use column 1 of the type's row.
            world.addPoints(type, bonusTable[type][1]);
            world.addCombo(now, bonusTable[type][1]);

            // Going over the combo limit while health remains sets health to 0, plays animation
            // 21, increments progress flag 6 and unlocks an achievement, and the hit ends here.
            if (world.comboCount > world.comboLimit &&
                    world.health > 0) {
                world.health = 0;
                start(3, type, 3, 21);
                world.setPose(9, true);
                ++Progress.flags[6];
                world.unlockAchievement("BH_LVL2");
                return;
            }

            // A normal basic hit sets pose 7 and shows a fresh overlay from group 2 above the
            // ability until state 3 clears it.
            world.setPose(7, true);
            hasSecond = true;
            secondSprite =
                    GameField.createSprite(2, 0);
            secondX = 0;
        } else {
            //Stand
            if (state == 3) {
                return;
            }

            world.consumeStand();
        }

        // Each type records its achievement flag and name only the first time and only when
        // achieve is set; the unlock itself happens after the switch.
        switch (type) {
            case 0:
                if (achvMask[18] ==
                        0 && achieve) {
                    achvMask[18] = 1;
                    achievement = "BH_MUMU";
                }

                // Hitting an attack during its wind-up lets the target play a counter animation
                // and ends this ability at once. At other times it plays a hit animation in state
                // 3, picked at random where there are two, and becomes busy.
                if (isCharging()) {
                    frameId = (target.direction < 2) ? 41 : 42;
                    target.playAnimation(frameId);
                    reset();
                } else {
                    frameId = (MathUtil.chance(50)) ? ((target.direction < 2) ? 56 : 55)
                            : ((target.direction < 2) ? 58 : 59);
                    start(3, type, 0, frameId);
                    if (spawn) {
                        playSpawn();
                    }
                    busy = true;
                }
                break;
            case 1:
                if (achvMask[19] == 0 &&
                        achieve) {
                    achvMask[19] = 1;
                    achievement = "BH_IRON";
                }

                // Type 1 plays the target animation as well, but still shows its own hit animation
                // (81 or 79).
                if (isCharging()) {
                    frameId = (target.direction < 2) ? 78 : 80;
                    target.playAnimation(frameId);
                    frameId = (target.direction < 2) ? 81 : 79;
                } else {
                    frameId = (target.direction < 2) ? 82 : 83;
                }
                start(3, type, 0, frameId);
                if (spawn) {
                    playSpawn();
                }
                busy = true;

                break;
            case 2:
                if (achvMask[20] == 0 && achieve) {
                    achvMask[20] = 1;
                    achievement = "BH_GAD";
                }

                if (isCharging()) {
                    frameId = (target.direction < 2) ? 122 : 121;
                    target.playAnimation(frameId);
                    reset();
                } else {
                    frameId = (MathUtil.chance(50)) ? ((target.direction < 2) ? 124 : 123)
                            : ((target.direction < 2) ? 112 : 111);
                    start(3, type, 0, frameId);
                    if (spawn) {
                        playSpawn();
                    }
                    busy = true;
                }
                break;
            case 3:
                if (achvMask[21] == 0 &&
                        achieve) {
                    achvMask[21] = 1;
                    achievement = "BH_FISH";
                }

                if (isCharging()) {
                    frameId = (target.direction < 2) ? 66 : 67;
                    target.playAnimation(frameId);
                    reset();
                } else {
                    frameId = (target.direction < 2) ? 76 : 77;
                    start(3, type, 0, frameId);
                    if (spawn) {
                        playSpawn();
                    }
                    busy = true;
                }
                break;
            case 4:
                if (achvMask[22] == 0 && achieve) {
                    achvMask[22] = 1;
                    achievement = "BH_KAM";
                }

                if (isCharging()) {
                    frameId = (target.direction < 2) ? 98 : 97;
                    target.playAnimation(frameId);
                    reset();
                } else {
                    frameId = (MathUtil.chance(50)) ? ((target.direction < 2) ? 110 : 109)
                            : ((target.direction < 2) ? 58 : 59);
                    start(3, type, 0, frameId);
                    if (spawn) {
                        playSpawn();
                    }
                    busy = true;
                }
                break;
            case 5:
                if (achvMask[8] == 0 &&
                        achieve) {
                    achvMask[8] = 1;
                    achievement = "BH_HOL";
                }

                // Type 5 sets a 5000 ms attack boost, calling boostAttack(50) only when not
                // already boosted, so the boost does not stack. It then hits the first ability of
                // each of the four targets.
                world.addCounter(6, 1);
                if (!world.attackBoost) {
                    world.boostAttack(50);
                }
                world.attackBoost = true;
                world.attackBoostEnd = now + 5000L;
                // The stand disappears at once, before the other targets are hit.
                reset();
                for (int i = 0; i < 4; ++i) {
                    // The offset is zeroed only while the effect starts, then restored.
                    int savedOffset = world.targets[i].offset;
                    if (world.targets[i].abilities[0].isBasicType())
                    {
                        world.targets[i].abilities[0].trigger(
                                now, false, false);
                    }
                    world.targets[i].offset = 0;
                    world.targets[i].startEffect(false, 3, 10, 3, 6);
                    world.targets[i].offset = savedOffset;
                }
                break;
            case 6:
                if (achvMask[9] == 0 &&
                        achieve) {
                    achvMask[9] = 1;
                    achievement = "BH_VOD";
                }

                world.addCounter(6, 1);
                // Type 6 starts a 7000 ms special; during it, start attaches no echo effects and
                // attacks in state 2 deal no damage.
                world.specialActive = true;
                world.specialEndTime = now + 7000L;
                start(3, type, 3, 28);
                world.setPose(7, true);
                world.sound.play(15, 0, 26);
                busy = true;
                break;
            case 7:
                if (achvMask[10] == 0 &&
                        achieve) {
                    achvMask[10] = 1;
                    achievement = "BH_UTKA";
                }

                world.addCounter(6, 1);
                // Type 7 adds 100 score directly, without addPoints or addCombo.
                world.score += 100;
                start(3, type, 3, 26);
                busy = true;
                break;
            case 8:
                if (achvMask[11] == 0 &&
                        achieve) {
                    achvMask[11] = 1;
                    achievement = "BH_BIO";
                }

                world.addCounter(7, 1);
                // Type 8 costs 30 health and uses pose 8.
                world.setHealth(world.health - 30);
                start(3, type, 3, 21);
                world.setPose(8, true);
                world.sound.play(15, 0, 2);
                busy = true;
                break;
            case 9:
                if (achvMask[12] == 0 &&
                        achieve) {
                    achvMask[12] = 1;
                    achievement = "BH_SKAT";
                }

                world.addCounter(7, 1);
                world.shielded = true;
                // The type 9 shield lasts 4000 ms from the last update time rather than from now,
                // and the stand still costs 10 health.
                world.shieldEnd = (lastUpdate + 4000L);
                world.setHealth(world.health - 10);
                world.sound.play(15, 0, 3);
                start(3, type, 3, 21);
                world.setPose(6, true);
                busy = true;
                break;
            case 10:
                if (achvMask[13] == 0 &&
                        achieve) {
                    achvMask[13] = 1;
                    achievement = "BH_TRAN";
                }

                world.addCounter(3, 1);
                // Type 10 hits every basic ability of all four targets, starts an effect on each
                // target chosen by its direction with offset set to 0, then flashes the screen.
                reset();
                for (int i = 0; i < 4; ++i) {
                    for (int j = 0; j < Target.abilityCount; j++) {
                        if (world.targets[i].abilities[j].isBasicType()) {
                            world.targets[i].abilities[j].trigger(now, false, false);
                        }
                    }

                    switch (world.targets[i].direction) {
                        case 0:
                            frameId = 24;
                            break;
                        case 1:
                            frameId = 22;
                            break;
                        case 2:
                            frameId = 25;
                            break;
                        case 3:
                            frameId = 23;
                            break;
                    }
                    world.targets[i].offset = 0;
                    world.targets[i].
                            startEffect(false, 3, 10, 3,
                                    frameId);
                }
                world.setPose(7, true);
                world.setFlash(true);
                break;
            case 11:
                if (achvMask[14] == 0 &&
                        achieve) {
                    achvMask[14] = 1;
                    achievement = "BH_MINA";
                }

                // Type 11 sets health to 0 and plays animation 21.
                world.setHealth(0);
                start(3, type, 3, 21);
                world.setPose(9, true);
                busy = true;
                break;
            case 12:
                if (achvMask[15] == 0 &&
                        achieve) {
                    achvMask[15] = 1;
                    achievement = "BH_BABA";
                }

                world.addCounter(6, 1);
                // Type 12 adds 500 score directly.
                world.score += 500;
                start(3, type, 3, 27);
                world.setPose(7, true);
                busy = true;
                break;
            case 13:
                if (achvMask[16] == 0 &&
                        achieve) {
                    achvMask[16] = 1;
                    achievement = "BH_SAM";
                }

                world.addCounter(6, 1);
                // Types 13 and 14 heal (type 13 to 100, type 14 by 20) and reset at once, so no
                // hit animation plays.
                world.setHealth(100);
                world.sound.play(15, 0,
                        world.pickSound(16));
                world.setPose(7, true);
                reset();
                break;
            case 14:
                if (achvMask[17] == 0 &&
                        achieve) {
                    achvMask[17] = 1;
                    achievement = "BH_777";
                }

                world.addCounter(6, 1);
                world.setHealth(world.health + 20);
                world.sound.play(15, 0,
                        world.pickSound(15));
                world.setPose(7, true);
                reset();
                break;
            default:
        }

        // At most one first-time achievement per call, unlocked after the type's effects.
        if (achievement != null) {
            world.unlockAchievement(achievement);
        }
    }

    /**
     * Places a hit effect (96 for directions 0 and 1, 95 for 2 and 3) at the target's target point
     * and shows it at once, unlike start's effects, which wait for the hit frame.
     */
    private void playSpawn() {
        int animId = 0;
        switch (target.direction) {
            case 0:
            case 1:
                animId = 96;
                break;
            case 2:
            case 3:
                animId = 95;
                break;
        }
        echo.startDefault(20, 0, animId);
        echo.setPosition(target.targetX, target.targetY);
        effectActive = true;
    }

    /**
     *  @return Is this a basic technique?
     */
    public final boolean isBasicType() {
        // Types 0-4 are basic and index bonusTable; 5 and above are stands, -1 is inactive and 20
        // is the echo's effect type.
        return (type >= 0 && type < 5);
    }

    /**
     * @return Whether an attack animation is between its first frames and its hit frame
     */
    public final boolean isCharging() {
        // With hitFrame 5, for example, this is true on animation steps 2, 3 and 4 of state 2.
        return (state == 2 && animStep > 1 &&
                animStep < sprite.hitFrame);
    }

    /**
     * @return Did the sprite reset?
     */
    public final boolean isIdle() {
        // fresh keeps a just-started ability, whose step and counter are already 0, from counting
        // as finished.
        return (animStep == 0 && animCounter == 0 && !fresh);
    }
}
