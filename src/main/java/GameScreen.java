/*
 * Runs one play session of a three-lane catching game. update advances the current state once per
 * tick and draw paints it, and both branch on the static state field: 0 play, 1 losing a life, 10
 * swing-meter round, 20 banner, 30 result box, 40 scripted tutorial. Actor positions are fixed
 * point at 1024 units per pixel, while painting uses whole pixels on a 132 by 176 area. The public
 * methods objectBoxed, catchPickup, loseLife and resetJerryAnim drive the counters, the end of a
 * level and the death sequence. levelIndex must be set before construction, because setLevel reads
 * the level tables at once.
 */
import javax.microedition.lcdui.Graphics;

public final class GameScreen {

    /**
     * Supplies the pause menu, the text box (openBox, updateBox, closeBox, boxState) and
     * drawLines.
     */
    private GameCanvas2 engine;

    /**
     * showMessage leaves this at 1 during the death sequence, and updateMessage later sets it to
     * the banner's messageAction.
     */
    public static int state;

    /**
     * 0 normal level, 1 timed swing-meter round, 2 tutorial start, 3 the tutorial's timed part;
     * modes 1 and 3 set isTimedMode.
     */
    public static int mode;

    /**
     * Static, so it survives between GameScreen instances until the constructor sets it to zero.
     */
    public static int score;

    /**
     * Level-clear bonus still to be moved into score on the result screen, 200 per tick.
     */
    private int bonusPoints;

    /**
     * Counts the life in play: the HUD shows lives - 1 icons, capped at 4, and at zero the death
     * sequence ends in the game-over banner.
     */
    private int lives;

    /**
     * Death sequence step: 0 and 1 flash over the standing player, 2 the body is airborne, 3
     * landed, 4 to 24 a pause, 25 restart, 26 game-over banner.
     */
    private int dropState;

    /**
     * Low 32 bits of the clock when the text box finished opening; int subtraction gives the right
     * 4000 ms gap even across wraparound.
     */
    private int lastTickTime;

    private SpriteImage fridgeImage;

    private SpriteImage boxBackImage1;

    private SpriteImage boxBackImage2;

    public static SpriteImage doorImage;

    public static SpriteImage chestImage;

    public int baseY;

    public int floorY;

    /**
     * Frames for object types 0 to 9, each cut into 18 by 18 cells; type 6 also draws the thrown
     * drop.
     */
    private SpriteImage[][] objImages;

    /**
     * A slot whose state is -1 is free and can be reused by spawnObject.
     */
    private Hero[] objects;

    /**
     * Flash shown where a pickup was caught; state 1 while it plays, and update clears it after
     * its last frame.
     */
    private Actor pickupItem;

    /**
     * Live objects in the field; spawnObject raises it, objectBoxed and catchPickup lower it.
     */
    public int objectCount;

    /**
     * Live-object limit; starts at levelTable column 2 and objectBoxed raises it up to
     * objects.length - 1.
     */
    private int maxObjects;

    /**
     * Ticks until the next spawn attempt, drawn from the level's minimum and maximum delay
     * columns.
     */
    private int spawnCooldown;

    /**
     * Boxings since the last raise of maxObjects.
     */
    private int spawnTimer;

    /**
     * Objects boxed this level, compared with levelTable column 0 to end the level.
     */
    private int boxedCount;

    /**
     * Times maxObjects was raised; scales the boxings needed for the next raise.
     */
    private int extraObjects;

    /**
     * Milliseconds left of pickup type 7; while positive, objects, the spawn cooldown and the
     * catch pose advance only on odd frames.
     */
    public int countdownTimer;

    /**
     * Boxings left of pickup type 9; while positive nothing spawns and autoMoveJerry steers the
     * player.
     */
    private int freezeTimer;

    /**
     * Pickup whose effect is running (7, 8 or 9), or 0; its icon shows in the HUD.
     */
    private int activePickup;

    /**
     * Regular spawns left before a pickup type is chosen instead.
     */
    private int pickupDelay;

    /**
     * Row of levelTable and spawnSlots; row 15 has 0 as its target, so that level never ends by
     * boxing.
     */
    public static int levelIndex;

    /**
     * Row of flyPatterns and swingSpeeds; updateResultScreen sets it from levelIndex / 3 before
     * the level advances, and the tutorial sets it to 3.
     */
    private int bonusRound;

    public boolean isTimedMode;

    /**
     * Object types a regular spawn chooses from, one row per levelIndex; row 15 also feeds the
     * tutorial's shots.
     */
    private static final int[][] spawnSlots = new int[][] {
        {2},
        {2, 0},
        {2, 1, 0},
        {2, 1, 0},
        {2, 4, 0},
        {4, 5, 0},
        {4, 5, 3, 2},
        {4, 5, 3, 2, 1},
        {4, 5, 3, 0, 2, 1},
        {3, 1},
        {4, 5, 3},
        {4, 3, 0, 2},
        {4, 5, 3, 0, 2},
        {4, 5, 3, 0, 2, 1},
        {4, 5, 3, 0, 2, 1},
        {4, 5, 3, 0, 2, 1},
    };

    // Per level: objects to clear, object slots, starting spawn limit, min and max spawn delay,
    // catches per limit increase, Tom attack delay (0 = no Tom)
    private static final int[][] levelTable = new int[][] {
        {8, 3, 1, 30, 55, 2, 0},
        {15, 4, 1, 25, 50, 2, 0},
        {20, 5, 2, 20, 45, 2, 0},
        {25, 5, 1, 20, 45, 1, 300},
        {25, 5, 2, 20, 45, 2, 0},
        {25, 5, 3, 20, 45, 2, 300},
        {25, 5, 3, 15, 45, 2, 0},
        {25, 5, 3, 15, 45, 2, 300},
        {25, 6, 3, 15, 40, 2, 0},
        {20, 6, 2, 10, 30, 1, 200},
        {30, 6, 3, 15, 35, 1, 400},
        {30, 7, 4, 15, 30, 1, 250},
        {35, 7, 4, 15, 25, 1, 0},
        {35, 7, 4, 10, 25, 1, 350},
        {40, 7, 4, 10, 20, 1, 250},
        {0, 8, 2, 15, 35, 6, 400},
    };

    /**
     * Object types shot out in the timed round, one row per bonusRound.
     */
    private static final int[][] flyPatterns = new int[][] {
        {2, 1, 0},
        {4, 5, 3},
        {4, 5, 0, 2},
        {4, 5, 3, 2, 1},
        {4, 5, 3, 0, 2, 1},
    };

    /**
     * Half-width in degrees of each meter target zone per bonusRound; 35 gives a zone from 55 to
     * 124 around 90.
     */
    private static final int[] swingSpeeds = new int[] {35, 30, 25, 20, 15};

    /**
     * posX only ever holds the lane values 42240, 76032 or 109824, which are 41.25, 74.25 and
     * 107.25 px.
     */
    public Actor player;

    /**
     * Tumbling actors of the death sequence; loseLife places both.
     */
    public Actor dieJerryPlayer;

    public Actor dieJellyPlayer;

    private SpriteImage[] dieHitImages;

    private SpriteImage dieShadowImage;

    public SpriteImage dashImage;

    public SpriteImage shadowImage;

    /**
     * Idle cycle of player frames, stepped every fourth tick; frames 3 and 4 form the catch pose
     * used when animStep is pushed past the end.
     */
    private static final int[] animFrames = new int[] {0, 1, 0, 2};

    /**
     * 0 to 3 index animFrames; 4 and 5 play the catch pose.
     */
    private int animStep;

    /**
     * Screen x of the dash sprite for the next paint, or -1; paintBackground draws it once in
     * place of the player, then clears it.
     */
    private int dashX;

    public Actor nibbles;

    /**
     * Ticks the nibbles actor keeps frame 0 after a spawn.
     */
    private int nibbleTimer;

    private SpriteImage[] smokeImages;

    /**
     * Fixed pool of 8 puffs; state 0 means free.
     */
    private Actor[] smokes;

    private SpriteImage lifeImage;

    private SpriteImage clockImage;

    private SpriteImage arrowImage;

    private SpriteImage[] fontImages;

    private int charWidth;

    private int charHeight;

    /**
     * Number shown beside the active pickup icon.
     */
    private String hudText;

    /**
     * Ticks the score from pickup type 8 stays shown.
     */
    private int bonusTimer;

    private SpriteImage tomImage;

    private SpriteImage[] tomFrames;

    /**
     * Attack phase: -1 waiting, 0 walking out, 1 holding until the lane is clear, 2 drop in
     * flight, 3 burst, 4 walking back.
     */
    private int tomState;

    /**
     * Ticks left to wait in phase -1; in flight it counts down from 0 to time the throw frame; in
     * phase 3 it counts the 4 flash ticks.
     */
    private int tomCounter;

    private int tomX;

    private int tomY;

    /**
     * 0 or 1 px bob while walking or waiting.
     */
    private int tomBob;

    private int tomFrame;

    /**
     * Lane the drop is aimed at, in the same fixed-point values as player.posX.
     */
    private int tomTargetX;

    /**
     * Offset of the drop from tomX in fixed point; dropY is its offset from tomY in whole pixels.
     */
    private int dropX;

    private int dropY;

    /**
     * Positive: ticks until a batted drop bursts; -1 a burst in the air; -2 a burst on the floor,
     * which autoMoveJerry steers around and which can cost a life; 0 otherwise.
     */
    private int dropTimer;

    /**
     * dropVelY is whole px per tick; dropVelX is fixed point per tick.
     */
    private int dropVelY;

    private int dropVelX;

    private SpriteImage textBlueImage;

    private SpriteImage textRedImage;

    private SpriteImage textGreenImage;

    private SpriteImage messageImage;

    /**
     * Banner animation: 0 unfolds from the centre, 1 sweeps a raised strip across, 2 folds toward
     * the middle line.
     */
    private int messagePhase;

    private int messageOffset;

    /**
     * State set when the banner ends; 100 sets GameCanvas2.state to 40 instead, and 10 also slides
     * the meter in while the banner plays.
     */
    private int messageAction;

    private SpriteImage[] meterFrames;

    private SpriteImage[] meterEndFrames;

    private SpriteImage meterTop;

    /**
     * Top of the meter dial in px; -40 hides it above the screen and 24 is its shown place;
     * panelYFixed carries the fractional slide.
     */
    private int panelY;

    private int panelYFixed;

    /**
     * Needle angle in degrees from the top, clockwise on screen: 90 is right and 270 is left.
     */
    private int aimAngle;

    /**
     * Degrees per tick, kept between 4 and 16.
     */
    private int aimSpeed;

    private int aimWidth;

    /**
     * 0 ready for a press, 1 hit, 2 miss; also the meterFrames index of the marker.
     */
    private int aimState;

    /**
     * 1 after a hit in the right zone; a left-zone hit needs it to fire.
     */
    private int aimCharge;

    private int markerX;

    private int markerY;

    /**
     * True when the last step left the needle inside the right (zone90) or left (zone270) target
     * zone.
     */
    private boolean zone90;

    private boolean zone270;

    /**
     * Milliseconds left in the timed round, 60 per tick.
     */
    private int timeLeft;

    /**
     * Tutorial page index, plus a per-step counter.
     */
    private int scriptStep;

    private int scriptCounter;

    private int messageHeight;

    /**
     * Wrapped lines of the open text box; in the tutorial, null means the script runs and non-null
     * means a page is showing.
     */
    private String[] messageLines;

    /**
     * Sine of each whole degree, times about 1024.
     */
    private static short[] sinTable;

    public GameScreen(GameCanvas2 game, int mode) {
        engine = game;
        initSinTable();
        loadImages();
        // Fixed point: the ground line at 171 px, raised by half the player frame height and
        // lowered by 2 px. floorY, 12 px higher, starts the band where the player bats a drop.
        // Both need player, so loadImages must run first.
        baseY = 171 * 1024 - ((player.frames[0].height >> 1) * 1024 - 1024 * 2);
        floorY = baseY - 12 * 1024;
        lives = 3;
        score = 0;
        setLevel(mode);
    }

    private final void loadImages() {
        GameCanvas2.openResourceFile("/res_1.bin");
        boxBackImage1 = new SpriteImage("boxb1.png");
        boxBackImage2 = new SpriteImage("boxb2.png");
        dashImage = new SpriteImage("dash.png");
        dieHitImages = (new SpriteImage("die_hit.png")).split(2);
        dieJellyPlayer = new Actor((new SpriteImage("die_jelly.png")).split(3));
        dieJellyPlayer.halfWidth = 0;
        dieJerryPlayer = new Actor((new SpriteImage("die_jerry.png")).split(3));
        dieShadowImage = new SpriteImage("die_shadow.png");
        fontImages = (new SpriteImage("font.png")).split(10);
        charWidth = fontImages[0].width;
        charHeight = fontImages[0].height;
        fridgeImage = new SpriteImage("fridge.png");
        player = new Actor((new SpriteImage("jerry.png")).split(5));
        player.posY = 171 * 1024;
        // Three quarters of the frame width; the lane moves use it to place the dash and smoke.
        dieJerryPlayer.halfWidth = player.halfWidth = player.frames[0].width - (player.frames[0].width >> 2);
        lifeImage = new SpriteImage("life.png");
        nibbles = new Actor((new SpriteImage("nibbles.png")).split(2));
        nibbles.posX = (nibbles.frames[0].width << 10) >> 1;
        // The addition happens before the shift, so the whole pixel y becomes fixed point.
        nibbles.posY = 160 - fridgeImage.height + 58 << 10;
        objImages = new SpriteImage[10][];
        for (int i = 0; i < 10; i++) {
            objImages[i] = (new SpriteImage("obj" + i + ".png")).split(18, 18);
        }
        pickupItem = new Actor((new SpriteImage("pickup.png")).split(4));
        shadowImage = new SpriteImage("shadow.png");
        smokeImages = (new SpriteImage("smoke.png")).split(3);
        arrowImage = new SpriteImage("arrow.png");
        clockImage = new SpriteImage("clock.png");
        meterFrames = (new SpriteImage("meter1.png")).split(3);
        meterEndFrames = (new SpriteImage("meter2.png")).split(2);
        meterTop = new SpriteImage("meter3.png");
        tomImage = new SpriteImage("tom1.png");
        tomFrames = (new SpriteImage("tom2.png")).split(2);
        textBlueImage = new SpriteImage("txt_b.png");
        textGreenImage = new SpriteImage("txt_g.png");
        textRedImage = new SpriteImage("txt_r.png");
        // Eight puff actors share the three smoke frames.
        smokes = new Actor[8];
        for (int i = smokes.length; i-- != 0; ) {
            smokes[i] = new Actor(smokeImages);
        }
    }

    private final void setLevel(int mode) {
        GameScreen.mode = mode;
        isTimedMode = mode == 1 || mode == 3;
        // The old array is dropped before the new one is built, so its objects can be collected
        // first.
        objects = null;
        System.gc();
        // Timed and tutorial modes always get 8 slots; normal levels take levelTable column 1.
        objects = new Hero[mode != 0 ? 8 : levelTable[levelIndex][1]];
        for (int i = objects.length; i-- != 0; ) {
            objects[i] = new Hero(this);
        }
        // Mode 3 is entered from inside the tutorial, which must stay in state 40.
        if (mode != 3) {
            state = 0;
        }
        player.posX = 76032;
        player.frame = 0;
        animStep = animFrames[player.frame];
        dashX = -1;
        nibbles.frame = 1;
        nibbleTimer = 0;
        for (int i = smokes.length; i-- != 0; ) {
            smokes[i].state = 0;
        }
        resetTomTimer();
        boxedCount = 0;
        spawnCooldown = 0;
        objectCount = 0;
        extraObjects = 0;
        spawnTimer = 0;
        maxObjects = levelTable[levelIndex][2];
        countdownTimer = 0;
        freezeTimer = 0;
        pickupItem.state = 0;
        activePickup = 0;
        // Runs after objectCount is zeroed, so the delay does not include leftovers from the
        // previous level.
        resetPickupDelay();
        // Modes 0 and 1 show a banner whose action later sets state 0 or 10; mode 2 starts the
        // script directly; mode 3 only resets the meter.
        if (mode == 2) {
            beginTutorial();
            MainCanvas.playMusic(1, true);
        } else if (mode == 3) {
            bonusRound = 3;
            resetMeter(mode);
        } else if (mode == 1) {
            resetMeter(mode);
            MainCanvas.playMusic(2, true);
        } else if (mode == 0) {
            showMessage(textRedImage, 0);
            MainCanvas.playMusic(1, true);
        }
    }

    private final void drawText(Graphics g, String str, int x, int y, int anchor) {
        // Only digits are drawn; any other character still takes one cell. Bit 1 of anchor
        // right-aligns at x, so "120" in 6 px cells at 128 starts at 110.
        char[] chars = str.toCharArray();
        if ((anchor & 1) != 0) {
            x -= chars.length * charWidth;
        }
        for (int i = 0; i < chars.length; i++) {
            char c = chars[i];
            if (c > '/' && c < ':') {
                fontImages[c - '0'].drawClipped(g, x, y);
            }
            x += charWidth;
        }
    }

    public final void update(int keys) {
        // Key 256 leaves the tutorial at once. In every other state except the result screen, it
        // or a pending pause request opens the pause menu and skips the tick.
        if (state == 40) {
            if (GameCanvas2.consumeKey(256)) {
                GameCanvas2.state = 40;
                return;
            }
        } else if (state != 30 && (GameCanvas2.consumeKey(256) || GameCanvas2.pauseMenuRequested)) {
            engine.showPauseMenu();
            return;
        }
        // Puffs and the pickup flash advance in every state before the state's own step.
        updateSmokes();
        if (pickupItem.state == 1 && ++pickupItem.frame == pickupItem.frames.length) {
            pickupItem.state = 0;
        }
        switch (state) {
            case 0:
                updateFrame();
                if (levelTable[levelIndex][6] != 0) {
                    updateTomAttack();
                    return;
                }
                return;
            case 1:
                // Until dropState reaches 26 the death sequence runs, and an attack already under
                // way keeps moving; at 26 the game-over banner animates.
                if (dropState <= 25) {
                    updateDropAnim();
                    if (tomState != -1) {
                        updateTomAttack();
                    }
                } else {
                    updateMessage();
                }
                updateFallingBits();
                return;
            case 10:
                updateBonusRound();
                return;
            case 20:
                updateMessage();
                return;
            case 30:
                updateResultScreen();
                updateFallingBits();
                cycleJerryFrame();
                return;
            case 40:
                updateTutorial();
                return;
            default:
                return;
        }
    }

    public final void draw(Graphics g) {
        switch (state) {
            case 0:
                paintBackground(g);
                paintHud(g);
                return;
            case 1:
                paintBackground(g);
                drawCharacters(g);
                // paintBackground skips the player, puffs and both box layers in state 1, so the
                // death actors are drawn here first and the box layers over them.
                boxBackImage2.drawClipped(g, 132 - boxBackImage1.width, 176 - boxBackImage1.height - 3);
                boxBackImage1.drawClipped(g, 132 - boxBackImage1.width, 176 - boxBackImage1.height);
                paintHud(g);
                if (dropState == 26) {
                    drawMessage(g);
                    return;
                }
                return;
            case 10:
                paintBackground(g);
                paintHud(g);
                return;
            case 20:
                paintBackground(g);
                paintHud(g);
                drawMessage(g);
                return;
            case 30:
                paintBackground(g);
                paintHud(g);
                g.setClip(0, 0, 132, 176);
                drawResultBox(g);
                return;
            case 40:
                paintBackground(g);
                paintHud(g);
                drawTutorial(g);
                return;
            default:
                return;
        }
    }

    private final void paintHud(Graphics g) {
        if (isTimedMode) {
            drawMeter(g);
            // Whole seconds, right-aligned to x 128 on the row below the lives.
            String s = Integer.toString(timeLeft / 1000);
            int x = 128 - s.length() * charWidth;
            drawText(g, s, x, 6 + charHeight + lifeImage.height + 4, 0);
            // The clock blinks every 2 ticks in the last 5 seconds and is hidden on the result
            // screen.
            if (state != 30 && (timeLeft > 5000 || (GameCanvas2.frameCount & 2) != 0)) {
                clockImage.drawClipped(g, x - clockImage.width - 2, 6 + charHeight + lifeImage.height + 4 + (charHeight - clockImage.width >> 1));
            }
        } else {
            // Level 15 has a target of 0, so it shows no remaining count.
            if (levelTable[levelIndex][0] != 0) {
                int y = 6 + charHeight + 5 + lifeImage.height;
                drawText(g, Integer.toString(levelTable[levelIndex][0] - boxedCount), 128, y, 1);
                arrowImage.drawClipped(g, 128 - (arrowImage.width >> 1) - charWidth, y + charHeight + 1);
            }
            if (activePickup != 0) {
                int x = fridgeImage.width + 2;
                // The icon frame changes every 4 ticks over a 4-entry sequence.
                int frame = Hero.sequences[activePickup][GameCanvas2.frameCount >> 2 & 3];
                drawText(g, hudText, x + 18 + 2, 6, 0);
                objImages[activePickup][frame].drawClipped(g, x, Math.max(0, 6 + (charHeight - 18 >> 1)));
                // Pickup type 9 also flashes a centred caption on odd frames, drawn twice 1 px
                // apart as a shadow.
                if (activePickup == 9 && (GameCanvas2.frameCount & 1) != 0) {
                    g.setClip(0, 0, 132, 176);
                    g.setFont(MainCanvas.largeFont);
                    g.setColor(16777215);
                    g.drawString(GameMidlet.strings[29], 67, 89, Graphics.BASELINE | Graphics.HCENTER);
                    g.setColor(14167609);
                    g.drawString(GameMidlet.strings[29], 66, 88, Graphics.BASELINE | Graphics.HCENTER);
                }
            }
        }
        // Only spare lives are drawn.
        if (lives > 1) {
            int count = Math.min(4, lives - 1);
            int x = 128 - count * lifeImage.width;
            int y = 6 + charHeight + 2;
            for (int i = count; i-- != 0; x += lifeImage.width) {
                lifeImage.drawClipped(g, x, y);
            }
        }
        drawText(g, Integer.toString(score), 128, 6, 1);
    }

    public static final void drawBackdrop(Graphics g, int yOff) {
        // This class never assigns doorImage or chestImage, so both must be set before this method
        // or paintBackground runs; yOff shifts both sprites vertically.
        g.setColor(10667958);
        g.fillRect(0, 0, 132, 176);
        doorImage.draw(g, 66, yOff + (176 - doorImage.height));
        chestImage.draw(g, 66 - chestImage.width - 2, yOff + (176 - chestImage.height));
    }

    private final void paintBackground(Graphics g) {
        g.setColor(10667958);
        g.fillRect(0, 0, 132, 176);
        doorImage.draw(g, 66, 176 - doorImage.height - 4);
        chestImage.draw(g, 66 - chestImage.width - 2, 160 - (chestImage.height >> 1) - (chestImage.height >> 2));
        // Drawn before the fridge, which covers the attacker while it stands at its start x.
        if (tomState != -1) {
            drawTomScene(g);
        }
        fridgeImage.draw(g, 0, 160 - fridgeImage.height);
        g.setColor(9546187);
        g.fillRect(0, 161, 132, 15);
        g.setColor(7246006);
        g.fillRect(0, 160, 132, 1);
        // Shadows sit on the ground line at 171 under each live object.
        for (int i = objects.length; i-- != 0; ) {
            Actor object = objects[i];
            if (object.state != -1) {
                shadowImage.draw(g, (object.posX >> 10) - (shadowImage.width >> 1), 171 - shadowImage.height - 1);
            }
        }
        nibbles.draw(g);
        // The box is split into a back layer drawn before the objects and a front layer drawn
        // after them, so objects appear to land inside it.
        if (state != 1) {
            if (dashX != -1) {
                dashImage.drawClipped(g, dashX, 171 - dashImage.height);
                dashX = -1;
            } else {
                player.draw(g);
            }
            boxBackImage2.drawClipped(g, 132 - boxBackImage1.width, 176 - boxBackImage1.height - 3);
            for (int i = smokes.length; i-- != 0; ) {
                if (smokes[i].state != 0) {
                    smokes[i].draw(g);
                }
            }
        }
        for (int i = objects.length; i-- != 0; ) {
            Actor object = objects[i];
            if (object.state != -1) {
                object.draw(g);
            }
        }
        if (state != 1) {
            boxBackImage1.drawClipped(g, 132 - boxBackImage1.width, 176 - boxBackImage1.height);
        }
        if (pickupItem.state == 1) {
            pickupItem.draw(g);
        }
        // The drop in flight and its burst are painted last so they lie over everything; before
        // the throw, drawTomScene draws the held drop instead.
        if (tomState == 2) {
            objImages[6][GameCanvas2.frameCount & 1].drawClipped(g, tomX + (dropX >> 10), tomY + dropY - tomBob);
        } else if (tomState == 3 && tomCounter > 0) {
            dieHitImages[GameCanvas2.frameCount & 1].drawClipped(g, tomX + (dropX >> 10), tomY + dropY);
        }
    }

    private final void updateFrame() {
        // During a type 9 freeze keys are left unread and autoMoveJerry moves the player.
        if (freezeTimer == 0) {
            if (GameCanvas2.consumeKey(8)) {
                moveLeft();
            } else if (GameCanvas2.consumeKey(16)) {
                moveRight();
            }
        } else {
            autoMoveJerry();
        }
        trySpawnObject();
        // Type 8 only shows its score for bonusTimer ticks. Type 7 counts 60 ms per tick, so 7000
        // ms lasts about 117 ticks.
        if (activePickup == 8) {
            if (--bonusTimer == 0) {
                activePickup = 0;
            }
        } else if (countdownTimer > 0) {
            countdownTimer -= 60;
            if (countdownTimer <= 0) {
                activePickup = 0;
                countdownTimer = 0;
            }
            hudText = Integer.toString(countdownTimer / 1000);
        }
        // Under type 7, objects update on odd frames only, so they move at half speed.
        if (countdownTimer == 0 || (GameCanvas2.frameCount & 1) != 0) {
            for (int i = objects.length; i-- != 0; ) {
                if (objects[i].state != -1) {
                    objects[i].update();
                }
            }
        }
        cycleJerryFrame();
    }

    // Lane positions are in 1/1024 pixel units
    private final void moveLeft() {
        // Only a step from the middle or right lane moves; from the left lane nothing happens.
        // dashX is placed from the old lane's pixel x (74 or 107) and the player's width, and a
        // puff rises 1 px per tick from the old lane.
        if (player.posX == 76032) {
            player.posX = 42240;
            dashX = 74 + (player.frames[0].width - player.halfWidth) - dashImage.width;
            spawnSmoke(76032 - (player.frames[0].width - player.halfWidth << 10), 171 * 1024, 0, -1);
        } else if (player.posX == 109824) {
            player.posX = 76032;
            dashX = 107 + (player.frames[0].width - player.halfWidth) - dashImage.width;
            spawnSmoke(109824 - (player.frames[0].width - player.halfWidth << 10), 171 * 1024, 0, -1);
        }
    }

    private final void moveRight() {
        // Mirror of moveLeft: only the left or middle lane can step right.
        if (player.posX == 42240) {
            player.posX = 76032;
            dashX = 41 - player.halfWidth;
            spawnSmoke(42240 - (player.frames[0].width - player.halfWidth << 10), 171 * 1024, 0, -1);
        } else if (player.posX == 76032) {
            player.posX = 109824;
            dashX = 74 - player.halfWidth;
            spawnSmoke(76032 - (player.frames[0].width - player.halfWidth << 10), 171 * 1024, 0, -1);
        }
    }

    private final void updateBonusRound() {
        // 40000 ms at 60 ms per tick gives about 667 ticks.
        timeLeft -= 60;
        if (timeLeft < 0) {
            timeLeft = 0;
            endLevel();
            return;
        }
        for (int i = objects.length; i-- != 0; ) {
            if (objects[i].state != -1) {
                objects[i].update();
            }
        }
        // A shot fills the highest free slot with a random type from the round's row; with no free
        // slot the shot is lost.
        if (shouldShootAim()) {
            int type = flyPatterns[bonusRound][GameCanvas2.randomInt(flyPatterns[bonusRound].length)];
            for (int i = objects.length; i-- != 0; ) {
                if (objects[i].state == -1) {
                    spawnObject(i, type);
                    nibbleTimer = 10;
                    nibbles.frame = 0;
                    break;
                }
            }
        }
        if (nibbleTimer > 0) {
            nibbleTimer--;
            if (nibbleTimer == 0) {
                nibbles.frame = 1;
            }
        }
        autoMoveJerry();
        cycleJerryFrame();
    }

    private final void autoMoveJerry() {
        // Targets the live object with the smallest remaining() below 10; remaining() returns -1
        // for objects that are skipped.
        int distance = 10;
        int index = -1;
        for (int i = objects.length; i-- != 0; ) {
            int objectDist = objects[i].remaining();
            if (objectDist != -1 && objectDist < distance) {
                distance = objectDist;
                index = i;
            }
        }
        if (index != -1) {
            Actor object = objects[index];
            // The object's state picks the lane: 0 left, 2 right, any other value middle. Only one
            // lane step is taken per tick. A step is skipped when a drop has burst on the floor
            // (dropTimer -2) in that object's lane.
            if (object.state == 0) {
                if (dropTimer != -2 || tomTargetX != 42240) {
                    moveLeft();
                }
            } else if (object.state == 2) {
                if (dropTimer != -2 || tomTargetX != 109824) {
                    moveRight();
                }
            } else if (dropTimer != -2 || tomTargetX != 76032) {
                if (player.posX == 42240) {
                    moveRight();
                } else if (player.posX == 109824) {
                    moveLeft();
                }
            }
        } else if (dropTimer != -2 && tomTargetX == player.posX) {
            if (player.posX == 42240) {
                moveRight();
            } else {
                moveLeft();
            }
        } else if (objectCount == 0 && player.posX == 109824 && dropTimer != -2 && tomTargetX != 76032) {
            moveLeft();
        }
    }

    private final void cycleJerryFrame() {
        // Idle frames change on ticks where frameCount & 3 is 2, once every 4 ticks. In the catch
        // pose, animStep 4 shows frame 3 and 5 shows frame 4, then idle resumes; under type 7 this
        // runs at half speed.
        if (animStep < animFrames.length) {
            if ((GameCanvas2.frameCount & 3) == 2) {
                player.frame = animFrames[animStep];
                if (++animStep == animFrames.length) {
                    animStep = 0;
                }
            }
        } else if (countdownTimer == 0 || (GameCanvas2.frameCount & 1) != 0) {
            if (animStep == animFrames.length + 1) {
                player.frame = 4;
            } else {
                player.frame = 3;
            }
            if (++animStep == animFrames.length + 2) {
                animStep = 0;
            }
        }
    }

    private final void updateDropAnim() {
        // checkDropTrigger advances only on odd frames, so each flash frame shows for about two
        // ticks.
        if (dropState == 0 || dropState == 1) {
            checkDropTrigger();
        } else if (dropState == 2) {
            // Gravity adds 1 px per tick to the speed; loseLife starts it at 6 px per tick upward.
            dieJerryPlayer.posY += dieJerryPlayer.velocity;
            dieJerryPlayer.velocity += 1024;
            if (dieJerryPlayer.posY < 171 * 1024) {
                dieJerryPlayer.frame ^= 1;
            } else {
                // Puffs spawn only on the tick the step advances, so they appear once.
                if (checkDropTrigger()) {
                    spawnSmoke(dieJerryPlayer.getCenterX() + (dieJerryPlayer.frames[0].width >> 2) << 10, 171 * 1024 + ((smokeImages[0].height >> 1) * 1024), 3, -1);
                    spawnSmoke(dieJerryPlayer.getCenterX() << 10, 171 * 1024 + ((smokeImages[0].height >> 1) * 1024), -3, -1);
                }
                dieJerryPlayer.posY = 171 * 1024;
                dieJerryPlayer.frame = 2;
            }
        } else if (dropState == 3) {
            if (checkDropTrigger()) {
                spawnSmoke(dieJerryPlayer.getCenterX() << 10, 171 * 1024, 0, -1);
            }
        }
        if (dropState >= 2) {
            // The second body squashes through frames 0, 1 and 2 on three ground ticks, then
            // bounces with half its x speed and half its y speed reversed; after two bounces
            // (state 2) it rests.
            if (dieJellyPlayer.state < 2) {
                dieJellyPlayer.posX += dieJellyPlayer.velocityX;
                dieJellyPlayer.velocity += 1024;
                dieJellyPlayer.posY += dieJellyPlayer.velocity;
                if (dieJellyPlayer.posY >= 171 * 1024) {
                    dieJellyPlayer.posY = 171 * 1024;
                    if (dieJellyPlayer.frame == 0) {
                        dieJellyPlayer.frame = 1;
                    } else if (dieJellyPlayer.frame == 1) {
                        dieJellyPlayer.frame = 2;
                    } else {
                        dieJellyPlayer.frame = 0;
                        dieJellyPlayer.velocityX >>= 1;
                        dieJellyPlayer.velocity = -(dieJellyPlayer.velocity >> 1);
                        dieJellyPlayer.state++;
                    }
                }
            }
            // Steps 4 to 24 are a 21-tick pause. At 25, a remaining life restarts the level with
            // its banner; otherwise step 26 shows the game-over banner, whose end sets
            // GameCanvas2.state to 40.
            if (dropState > 3 && dropState < 25 && ++dropState == 25) {
                if (lives != 0) {
                    setLevel(0);
                } else {
                    dropState = 26;
                    showMessage(textGreenImage, 100);
                }
            }
        }
    }

    private final void updateFallingBits() {
        // Live objects fall with gravity and bounce on a line half a shadow height above the
        // ground, keeping half their speed: landing at 9216 bounces back at -4608.
        for (int i = objects.length; i-- != 0; ) {
            Actor object = objects[i];
            if (object.state != -1) {
                    object.velocity += 1024;
                object.posY += object.velocity;
                if (object.posY > 171 * 1024 - ((shadowImage.height >> 1) * 1024)) {
                    object.posY = 171 * 1024 - ((shadowImage.height >> 1) * 1024);
                    object.velocity >>= 1;
                    object.velocity = -object.velocity;
                }
            }
        }
    }

    private final void resetPickupDelay() {
        // Counts regular spawns: 6, plus a random term, plus the live count, so a fuller field
        // waits longer for a pickup.
        pickupDelay = 6 + GameCanvas2.randomInt(12) + objectCount;
    }

    private final void trySpawnObject() {
        // The cooldown also runs at half rate under type 7.
        if (spawnCooldown > 0 && (countdownTimer == 0 || (GameCanvas2.frameCount & 1) != 0)) {
            spawnCooldown--;
        }
        // Boxed plus live objects never exceed the level target, except on level 15. A freeze, a
        // full field or a running cooldown blocks the spawn.
        if ((levelIndex == 15 || boxedCount + objectCount < levelTable[levelIndex][0]) && freezeTimer == 0 && objectCount < maxObjects && spawnCooldown == 0) {
            int slot = -1;
            // Takes the highest free slot.
            for (int i = objects.length; i-- != 0; ) {
                if (objects[i].state == -1) {
                    slot = i;
                    break;
                }
            }
            int type = -1;
            if (slot != -1) {
                // A pickup is due when no effect is running and pickupDelay has reached zero.
                boolean needPickup = activePickup == 0 && pickupDelay == 0;
                if (!needPickup) {
                    type = spawnSlots[levelIndex][GameCanvas2.randomInt(spawnSlots[levelIndex].length)];
                    for (int i = objects.length; i-- != 0; ) {
                        // If the new type clashes with a live object not in state 4, the whole
                        // attempt is dropped. The cooldown stays 0, so the next tick tries a fresh
                        // random type, and the nibbles update below is skipped this tick.
                        if (objects[i].state != -1 && objects[i].state != 4 && objects[i].hitsObstacle(type)) {
                            return;
                        }
                    }
                } else {
                    int[] pool;
                    // Type 8 is always allowed; type 9 needs one live object and type 7 needs two.
                    if (objectCount > 1) {
                        pool = new int[]{8, 7, 9};
                    } else if (objectCount > 0) {
                        pool = new int[]{8, 9};
                    } else {
                        pool = new int[]{8};
                    }
                    type = pool[GameCanvas2.randomInt(pool.length)];
                    resetPickupDelay();
                }
                // Every spawn, pickup or not, takes one off the delay, including right after a
                // reset.
                if (pickupDelay > 0) {
                    pickupDelay--;
                }
                spawnObject(slot, type);
                // The delay is the minimum plus randomInt(max - min); nibbleTimer is seven eighths
                // of it, so a 40-tick delay keeps frame 0 for 35 ticks.
                spawnCooldown = levelTable[levelIndex][3] + GameCanvas2.randomInt(levelTable[levelIndex][4] - levelTable[levelIndex][3]);
                nibbleTimer = spawnCooldown - (spawnCooldown >> 3);
            }
        }
        if (nibbleTimer > 0) {
            nibbleTimer--;
            nibbles.frame = 0;
        } else {
            nibbles.frame = 1;
        }
    }

    private final void updateTomAttack() {
        if (tomState == -1) {
            // When the wait ends, the attacker is placed at the fridge edge holding the drop,
            // aimed at the left or the middle lane.
            if (--tomCounter <= 0) {
                dropX = (tomFrames[0].width - 18 - 3) << 10;
                dropY = 29 - tomBob;
                tomTargetX = GameCanvas2.randomInt(2) == 0 ? 42240 : 76032;
                tomFrame = 1;
                tomX = fridgeImage.width - tomFrames[0].width;
                tomY = Math.max(0, 160 - fridgeImage.height);
                tomState = 0;
            }
            return;
        }
        // Walks right 2 px per tick, to 33 px left of the fridge edge for the left lane or to the
        // edge itself for the middle lane.
        if (tomState == 0) {
            int fridgeRight = fridgeImage.width;
            int targetX = 0;
            if (tomTargetX == 42240) {
                targetX = fridgeRight - 33;
            } else if (tomTargetX == 76032) {
                targetX = fridgeRight;
            }
            if (tomX < targetX) {
                tomBob = (GameCanvas2.frameCount & 2) >> 1;
                tomX += 2;
                if (tomX >= targetX) {
                    tomX = targetX;
                    tomBob = 0;
                    tomState = 1;
                    tomCounter = 0;
                }
            }
        } else if (tomState == 1) {
            // ticks is how many 4 px steps the drop needs to reach y 153; the throw waits while
            // any object will reach the target lane within 14 ticks of that.
            int ticks = 0;
            for (int y = tomY + dropY; y < 153; y += 4) {
                ticks++;
            }
            for (int i = objects.length; i-- != 0; ) {
                int dist = objects[i].remainingFor(tomTargetX);
                if (dist != -1 && Math.abs(ticks - dist) < 14) {
                    tomBob = (GameCanvas2.frameCount & 2) >> 1;
                    return;
                }
            }
            dropVelY = 4;
            dropTimer = 0;
            // The x speed brings the drop to the lane's pixel x minus 9 (half of 18) as it reaches
            // 153. For 20 px across and 100 px down, 20480 / 100 * 4 = 816 per tick; 25 ticks
            // cover 20400, just under 20 px.
            dropVelX = (((tomTargetX >> 10) - 9 - (tomX + (dropX >> 10))) << 10) / (153 - (tomY + dropY)) * dropVelY;
            tomCounter = 0;
            tomState = 2;
        } else if (tomState == 2) {
            // The throw frame 0 shows for 9 ticks after release, then frame 1.
            tomCounter--;
            if (tomCounter < -8) {
                tomFrame = 1;
            } else {
                tomFrame = 0;
            }
            dropX += dropVelX;
            dropY += dropVelY;
            tomBob = 0;
            // A batted drop bursts when its timer runs out; otherwise, passing y 153 makes a floor
            // burst.
            if (dropTimer > 0 && --dropTimer == 0) {
                dropTimer = -1;
                startTomDrop();
            } else if (tomY + dropY > 153) {
                dropTimer = -2;
                startTomDrop();
            } else if (tomTargetX == player.posX && tomY + dropY + 18 >= floorY >> 10 && tomY + dropY + 18 < (floorY >> 10) + 18) {
                dropY = (floorY >> 10) - 18 - tomY;
                resetJerryAnim();
                dropTimer = 13;
                dropVelX = 1024 * 11 / 4;
                dropVelY = -4;
            }
        } else if (tomState == 3) {
            // The flash lasts 4 ticks. A floor burst in the player's lane costs a life during it,
            // and loseLife ignores further calls once state is 1.
            if (tomCounter > 0) {
                if (--tomCounter == 0) {
                    // After that, three puffs spread from the flash centre, and the attacker walks
                    // back 2 px per tick to its start, where a new wait begins.
                    dropX += (dieHitImages[0].width >> 1) * 1024;
                    dropY += dieHitImages[0].height + smokeImages[0].height >> 1;
                    int x = (tomX << 10) + dropX;
                    int y = (tomY << 10) + (dropY << 10);
                    spawnSmoke(x, y, -3, -1);
                    spawnSmoke(x, y, 0, -1);
                    spawnSmoke(x, y, 3, -1);
                    dropTimer = 0;
                    tomState = 4;
                } else if (dropTimer == -2 && tomTargetX == player.posX) {
                    loseLife(false);
                }
            }
        } else if (tomState == 4) {
            int endX = fridgeImage.width - tomFrames[0].width;
            if (tomX > endX) {
                tomBob = (GameCanvas2.frameCount & 2) >> 1;
                tomX -= 2;
                if (tomX <= endX) {
                    tomX = endX;
                    resetTomTimer();
                }
            }
        }
    }

    private final void startTomDrop() {
        // Centres the hit flash on the 18 px drop, with x in fixed point and y in pixels, matching
        // how dropX and dropY are stored.
        dropX += (18 - dieHitImages[0].width >> 1) * 1024;
        dropY += 18 - dieHitImages[0].height >> 1;
        tomCounter = 4;
        tomState = 3;
    }

    private final void resetTomTimer() {
        tomBob = 0;
        tomState = -1;
        // When column 6 is 0, tomState stays -1 and update never starts an attack. Otherwise the
        // wait is the column value plus randomInt of it.
        if (levelTable[levelIndex][6] != 0) {
            tomCounter = levelTable[levelIndex][6] + GameCanvas2.randomInt(levelTable[levelIndex][6]);
        }
    }

    private final void updateSmokes() {
        // Puffs move every tick but change frame only on odd frames, so a 3-frame puff lives about
        // 6 ticks.
        for (int i = smokes.length; i-- != 0; ) {
            Actor smoke = smokes[i];
            if (smoke.state != 0) {
                smoke.posX += smoke.velocityX;
                smoke.posY += smoke.velocity;
                if ((GameCanvas2.frameCount & 1) != 0 && ++smoke.frame == smoke.frames.length) {
                    smoke.state = 0;
                }
            }
        }
    }

    private final boolean checkDropTrigger() {
        // Returns whether the step advanced, so callers can fire one-off effects.
        if ((GameCanvas2.frameCount & 1) != 0) {
            dropState++;
            return true;
        }
        return false;
    }

    private final void spawnObject(int slot, int type) {
        // The caller chooses the slot; the live count goes up here.
        objects[slot].begin(objImages[type], type);
        objectCount++;
    }

    private final void updateMessage() {
        // For the timed-round banner, the dial slides from -40 to 24 in steps of 64 * 1024 /
        // (width / 4), so it arrives as phase 0 ends after width / 4 ticks. A 100 px banner gives
        // 2621 units (about 2.56 px) for 25 ticks.
        if (messageAction == 10) {
            if (panelY < 24) {
                final int height = 64;
                int w = messageImage.width >> 2;
                panelYFixed += (height * 1024) / w;
                panelY = panelYFixed >> 10;
                if (panelY >= 24) {
                    panelY = 24;
                }
            }
        }
        // Phase 0 ends when both halves meet at the centred position (offset width / 2). Phase 1
        // starts the strip 10 px left of the banner and ends past its right edge, (132 + width) /
        // 2. Phase 2 counts half the height down to 0.
        if (messagePhase == 0) {
            messageOffset += 2;
            if (messageOffset >= messageImage.width >> 1) {
                messageOffset = (132 - messageImage.width >> 1) - 10;
                messagePhase = 1;
            }
        } else if (messagePhase == 1) {
            messageOffset += 3;
            if (messageOffset > 132 + messageImage.width >> 1) {
                messagePhase = 2;
                messageOffset = messageImage.height >> 1;
            }
        } else if (messagePhase == 2) {
            if (messageOffset > 0) {
                messageOffset--;
                return;
            }
            // Keys are cleared so a press made during the banner does not act in the next state.
            GameCanvas2.clearKeys();
            if (messageAction == 100) {
                GameCanvas2.state = 40;
            } else {
                state = messageAction;
            }
        }
    }

    private final void showMessage(SpriteImage msgImage, int action) {
        // In state 1 the state is left as is, so update keeps reaching updateMessage through
        // dropState 26.
        messageImage = msgImage;
        messageAction = action;
        messagePhase = 0;
        messageOffset = 0;
        if (state != 1) {
            state = 20;
        }
    }

    private final void endLevel() {
        String msg;
        // Timed rounds give no bonus; a normal level gives 1000 per level number, so 3000 after
        // the third.
        if (isTimedMode) {
            bonusPoints = 0;
            msg = GameMidlet.getFormatted(27, new String[]{Integer.toString(bonusRound + 1)});
            if (levelIndex == 15) {
                msg = msg + "\n" + GameMidlet.strings[28];
            }
        } else {
            bonusPoints = (levelIndex + 1) * 1000;
            msg = GameMidlet.getFormatted(26, new String[]{Integer.toString(levelIndex + 1)});
        }
        showText(msg);
        // Stays 0 until the box finishes opening.
        lastTickTime = 0;
        MainCanvas.playMusic(3, false);
        state = 30;
    }

    private final void updateResultScreen() {
        // The dial slides up out of view and the player walks to the middle lane.
        if (panelY > -40) {
            panelY -= 4;
        }
        if (player.posX == 42240) {
            moveRight();
        } else if (player.posX == 109824) {
            moveLeft();
        }
        // boxState 0 runs updateBox until it returns true, then records the open time. In 2 the
        // bonus is tallied, and the box closes on a key or after 4000 ms. 1 runs updateBox, and 3
        // moves on.
        if (engine.boxState == 0) {
            if (engine.updateBox()) {
                lastTickTime = (int) System.currentTimeMillis();
                GameCanvas2.clearKeys();
            }
        } else if (engine.boxState == 2) {
            // Moves 200 per tick and trims the last step: 3000 takes 15 ticks.
            if (bonusPoints > 0) {
                bonusPoints -= 200;
                score += 200;
                if (bonusPoints < 0) {
                    score += bonusPoints;
                    bonusPoints = 0;
                }
            } else if (GameCanvas2.consumeAnyKey() || (int) System.currentTimeMillis() - lastTickTime > 4000) {
                if (bonusPoints > 0) {
                    score += bonusPoints;
                    bonusPoints = 0;
                }
                engine.closeBox();
            }
        } else if (engine.boxState == 1) {
            engine.updateBox();
        } else if (engine.boxState == 3) {
            // Uses the old levelIndex. Clearing index 2 gives round 0, then index 3 (3 % 3 == 0)
            // starts a timed round; after it, levelIndex stays 3 and a normal level follows.
            bonusRound = levelIndex / 3;
            if (!isTimedMode) {
                levelIndex++;
            }
            // Progress is saved only when a level beyond the unlocked one is reached.
            if (GameCanvas2.unlockedLevel < levelIndex) {
                GameCanvas2.level = levelIndex;
                GameCanvas2.unlockedLevel = levelIndex;
                GameCanvas2.saveRecordStore("TJ2");
            }
            setLevel(!isTimedMode && levelIndex % 3 == 0 ? 1 : 0);
        }
    }

    private final void resetMeter(int mode) {
        // The dial starts hidden above the screen, with the needle at the top moving 4 degrees per
        // tick and 40 s on the clock. Only mode 1 shows the banner that later sets state 10.
        panelY = -40;
        panelYFixed = panelY << 10;
        aimAngle = 0;
        aimSpeed = 4;
        aimWidth = swingSpeeds[bonusRound];
        aimState = 0;
        zone270 = false;
        zone90 = false;
        aimCharge = 0;
        timeLeft = 40000;
        if (mode == 1) {
            showMessage(textBlueImage, 10);
        }
    }

    private final void drawMeter(Graphics g) {
        g.setClip(0, 0, 132, 176);
        // Needle tip 17 px from the dial centre (66, panelY + 20). Adding 270 puts aimAngle 0 at
        // the top, 90 at the right and 270 at the left, with y growing downward.
        int sx = 17 * cos(aimAngle + 270) >> 10;
        int sy = 17 * sin(aimAngle + 270) >> 10;
        int ay = panelY + 20;
        g.setColor(4880032);
        g.fillArc(46, panelY, 40, 40, 0, 360);
        g.setColor(16501272);
        // The arc angles run counter-clockwise from the right, so wedges centred on 180 and 0 are
        // the left and right zones that zone270 and zone90 test.
        g.fillArc(46, panelY, 40, 40, 180 - aimWidth, aimWidth << 1);
        g.fillArc(46, panelY, 40, 40, -aimWidth, aimWidth << 1);
        meterTop.draw(g, 66 - (meterTop.width >> 1), panelY + 20 - (meterTop.height >> 1));
        meterFrames[0].drawClipped(g, 66 + sx - (meterFrames[0].width >> 1), ay + sy - (meterFrames[0].height >> 1));
        if (state == 10 || state == 40) {
            if (aimState != 0) {
                meterFrames[aimState].drawClipped(g, markerX - (meterFrames[1].width >> 1), markerY - (meterFrames[1].height >> 1));
            }
            // The side arrow marks the next zone: from 180 on, the left one.
            if (aimAngle >= 180) {
                meterEndFrames[0].drawClipped(g, 46 - meterEndFrames[0].width - 2, panelY + 20 - (meterEndFrames[0].height >> 1));
            } else {
                meterEndFrames[1].drawClipped(g, 88, panelY + 20 - (meterEndFrames[1].height >> 1));
            }
        }
    }

    private final boolean shouldShootAim() {
        boolean shoot = false;
        boolean up;
        boolean down;
        // The tutorial presses exactly when the needle is in a zone. Key 8 is matched with the
        // left zone and key 16 with the right.
        if (state == 40) {
            up = zone270;
            down = zone90;
        } else {
            up = GameCanvas2.consumeKey(8);
            down = GameCanvas2.consumeKey(16);
        }
        // Only one press counts while aimState is 0. A right-zone press arms aimCharge. A
        // left-zone press while armed shoots and adds 2 to the speed, up to 16. Any other press
        // misses, disarms and halves the speed, down to 4.
        if ((up || down) && aimState == 0) {
            if (zone90 && down) {
                aimState = 1;
                aimCharge = 1;
            } else if (zone270 && up) {
                aimState = 1;
                if (aimCharge == 1) {
                    aimCharge = 0;
                    shoot = true;
                    aimSpeed += 2;
                    if (aimSpeed > 16) {
                        aimSpeed = 16;
                    }
                }
            } else {
                aimState = 2;
                aimCharge = 0;
                aimSpeed >>= 1;
                if (aimSpeed < 4) {
                    aimSpeed = 4;
                }
            }
            markerX = 66 + (17 * cos(aimAngle + 270) >> 10);
            markerY = panelY + 20 + (17 * sin(aimAngle + 270) >> 10);
        }
        aimAngle += aimSpeed;
        // With aimWidth 35 the zones are 55 to 124 and 235 to 304.
        zone90 = aimAngle < 90 + aimWidth && aimAngle >= 90 - aimWidth;
        zone270 = aimAngle < 270 + aimWidth && aimAngle >= 270 - aimWidth;
        if (aimAngle > 359) {
            aimAngle -= 360;
        }
        // Crossing 45 - aimWidth or 225 - aimWidth, just before each zone, re-arms input. If
        // nothing was pressed since the last crossing, crossing the first line also slows the
        // needle by 2, down to 4.
        if ((aimAngle >= 225 - aimWidth && aimAngle - aimSpeed < 225 - aimWidth)
            || (aimAngle >= 45 - aimWidth && aimAngle - aimSpeed < 45 - aimWidth)) {
            if (aimState != 0) {
                aimState = 0;
            } else if (aimAngle >= 45 - aimWidth && aimAngle - aimSpeed < 45 - aimWidth) {
                aimSpeed -= 2;
                if (aimSpeed < 4) {
                    aimSpeed = 4;
                }
            }
        }
        return shoot;
    }

    private final void drawCharacters(Graphics g) {
        // Steps 0 and 1 lay the two flash frames over the standing player; later steps draw the
        // tumbling actors with a shadow.
        if (dropState == 0) {
            player.draw(g);
            dieHitImages[0].drawClipped(g, player.getLeft(), (player.posY >> 10) - player.frames[0].height);
        } else if (dropState == 1) {
            player.draw(g);
            dieHitImages[1].drawClipped(g, player.getLeft(), (player.posY >> 10) - player.frames[0].height);
        } else {
            dieShadowImage.drawClipped(g, dieJerryPlayer.getCenterX() - (shadowImage.width >> 1) + 1, (player.posY >> 10) - shadowImage.height - 2);
            dieJerryPlayer.draw(g);
            dieJellyPlayer.draw(g);
        }
        for (int i = smokes.length; i-- != 0; ) {
            if (smokes[i].state != 0) {
                smokes[i].draw(g);
            }
        }
    }

    private final void drawTomScene(Graphics g) {
        // The body frame sits three eighths of tomImage's height lower; the held drop shows only
        // before the throw.
        tomFrames[tomFrame].drawClipped(g, tomX, tomY + (tomImage.height >> 2) + (tomImage.height >> 3) - tomBob);
        if (tomState < 2) {
            objImages[6][GameCanvas2.frameCount & 1].drawClipped(g, tomX + (dropX >> 10), tomY + dropY - tomBob);
        }
        // The clip is reset to the full screen before the plain draw.
        g.setClip(0, 0, 132, 176);
        tomImage.draw(g, tomX, tomY + (tomState != 2 ? tomBob : 0));
    }

    private final void drawMessage(Graphics g) {
        int x = 132 - messageImage.width >> 1;
        int y = 176 - messageImage.height >> 1;
        if (messagePhase == 0) {
            g.setClip(0, 0, 66, 176);
            messageImage.draw(g, 66 - messageOffset, y);
            g.setClip(66, 0, 66, 176);
            messageImage.draw(g, 66 - messageImage.width + messageOffset, y);
        } else if (messagePhase == 1) {
            g.setClip(0, 0, messageOffset, 176);
            messageImage.draw(g, x, y);
            g.setClip(messageOffset, 0, 10, 176);
            messageImage.draw(g, x, y - 2);
            g.setClip(messageOffset + 10, 0, 132, 176);
            messageImage.draw(g, x, y);
        } else if (messagePhase == 2) {
            g.setClip(0, 0, 132, 88);
            messageImage.draw(g, x, 88 - messageOffset - (messageImage.height & 1));
            g.setClip(0, 88, 132, 176);
            messageImage.draw(g, x, 88 + messageOffset - messageImage.height);
        }
    }

    private final void drawResultBox(Graphics g) {
        engine.drawLines(g, messageLines, 72, 0, messageLines.length);
    }

    private final void updateTutorial() {
        // With no page open the script step runs. With a page open only the text box advances, so
        // objects and the needle stand still until it closes and scriptStep moves on.
        if (messageLines == null) {
            // Step 0 waits 15 ticks, then shows the controls page.
            if (scriptStep == 0) {
                if (--scriptCounter <= 0) {
                    showText(GameMidlet.getFormatted(9, MainCanvas.dirKeys));
                    scriptCounter = 1;
                }
            } else if (scriptStep == 1) {
                // Step 1 sends one type 0 object, then shows the next page once the field is
                // empty; 75 sets up step 2's timer.
                if (scriptCounter == 1) {
                    spawnObject(0, 0);
                    nibbleTimer = 20;
                    scriptCounter = 0;
                } else if (objectCount == 0) {
                    showText(GameMidlet.strings[10]);
                    scriptCounter = 75;
                }
                autoMoveJerry();
            } else if (scriptStep == 2) {
                autoMoveJerry();
                // Step 2 sends type 2 at once and type 1 75 ticks later, then waits for an empty
                // field.
                if (scriptCounter == 75) {
                    spawnObject(0, 2);
                    nibbleTimer = 20;
                } else if (scriptCounter == 0) {
                    spawnObject(1, 1);
                    nibbleTimer = 20;
                } else if (scriptCounter < 0 && objectCount == 0) {
                    showText(GameMidlet.strings[11]);
                    scriptCounter = 0;
                    return;
                }
                scriptCounter--;
            } else if (scriptStep == 3) {
                // Step 3 rebuilds as mode 3 (8 slots, state kept at 40), then lowers the dial 4 px
                // per tick before the next page.
                if (scriptCounter == 0) {
                    setLevel(3);
                    scriptCounter = 1;
                    return;
                }
                if (panelY < 24) {
                    panelY += 4;
                    if (panelY >= 24) {
                        panelY = 24;
                        showText(GameMidlet.strings[12]);
                    }
                }
            } else if (scriptStep == 4) {
                // Step 4 swings the needle with automatic presses until it is about to pass 179.
                timeLeft -= 60;
                shouldShootAim();
                autoMoveJerry();
                if (aimAngle + aimSpeed > 179) {
                    showText(GameMidlet.getFormatted(13, new String[]{MainCanvas.dirKeys[1]}));
                }
            } else if (scriptStep == 5) {
                timeLeft -= 60;
                // Step 5 sends a type 4 object for each shot and stops near a full turn.
                if (shouldShootAim()) {
                    spawnObject(0, 4);
                    nibbleTimer = 20;
                }
                autoMoveJerry();
                if (aimAngle + aimSpeed > 359) {
                    showText(GameMidlet.getFormatted(14, new String[]{MainCanvas.dirKeys[0]}));
                    scriptCounter = 1;
                }
            } else if (scriptStep == 6) {
                timeLeft -= 60;
                autoMoveJerry();
                if (shouldShootAim()) {
                    // Step 6 fills slots from 1 upward, one per shot, until half the slots are
                    // used (slots 1 to 3 with 8 slots), then shows the last page.
                    int type = spawnSlots[15][GameCanvas2.randomInt(spawnSlots[15].length)];
                    spawnObject(scriptCounter, type);
                    nibbleTimer = 20;
                    if (++scriptCounter >= objects.length / 2) {
                        showText(GameMidlet.strings[15]);
                        aimState = 0;
                    }
                }
            } else if (scriptStep == 7) {
                timeLeft -= 60;
                autoMoveJerry();
                if (panelY > -40) {
                    panelY -= 4;
                }
                // Step 7 lifts the dial and ends the tutorial once the field is empty.
                if (objectCount == 0) {
                    scriptStep = 8;
                    GameCanvas2.state = 40;
                }
            }
            for (int i = objects.length; i-- != 0; ) {
                if (objects[i].state != -1) {
                    objects[i].update();
                }
            }
            cycleJerryFrame();
            if (nibbleTimer > 0) {
                nibbleTimer--;
                nibbles.frame = 0;
            } else {
                nibbles.frame = 1;
            }
        } else if (engine.boxState == 0) {
            if (engine.updateBox()) {
                lastTickTime = (int) System.currentTimeMillis();
                GameCanvas2.clearKeys();
            }
        } else if (engine.boxState == 2) {
            if (GameCanvas2.consumeAnyKey() || (int) System.currentTimeMillis() - lastTickTime > 4000) {
                engine.closeBox();
            }
        } else if (engine.boxState == 1 && engine.updateBox()) {
            messageLines = null;
            scriptStep++;
        }
    }

    private final void drawTutorial(Graphics g) {
        if (messageLines != null) {
            g.setClip(0, 0, 132, 176);
            // The box is centred vertically.
            engine.drawLines(g, messageLines, 176 - messageHeight >> 1, 0, messageLines.length);
        }
    }

    private final void showText(String text) {
        // Wraps to 112 px and sizes the box at 12 px per line plus 19 px, 122 px wide: 3 lines
        // give 55 px.
        messageLines = GameCanvas2.wrapText(text, 132 - 20, MainCanvas.smallFont);
        messageHeight = messageLines.length * 12 + 19;
        engine.openBox(132 - 10, messageHeight);
    }

    private final void beginTutorial() {
        // The first page appears after 15 ticks.
        scriptCounter = 15;
        scriptStep = 0;
        state = 40;
    }

    public final void objectBoxed() {
        objectCount--;
        // A freeze counts down once per boxed object and ends the pickup at zero.
        if (freezeTimer > 0) {
            freezeTimer--;
            if (freezeTimer == 0) {
                activePickup = 0;
            }
            hudText = Integer.toString(freezeTimer);
        }
        spawnSmoke(132 - (boxBackImage1.width >> 2) << 10, 176 - (boxBackImage1.height >> 1) - 1 << 10, 0, -1);
        // The threshold grows with each raise: with column 5 at 2, the limit rises after 2
        // boxings, then 4 more, then 6 more, up to one below the slot count.
        if (++spawnTimer >= levelTable[levelIndex][5] * (extraObjects + 1)) {
            spawnTimer = 0;
            if (maxObjects < objects.length - 1) {
                extraObjects++;
                maxObjects++;
            }
        }
        // The level ends when the target is boxed and the field is empty; level 15 never counts
        // boxings.
        if (levelIndex != 15) {
            boxedCount++;
            if (boxedCount >= levelTable[levelIndex][0] && objectCount == 0) {
                endLevel();
            }
        }
    }

    public final void resetJerryAnim() {
        animStep = animFrames.length;
    }

    public final void catchPickup(int type, int x, int y) {
        if (type == 8) {
            // objectCount still includes the pickup at this point, so 3 live objects pay 250 * 2 =
            // 500.
            int value = 250 * (objectCount - 1);
            hudText = Integer.toString(value);
            score += value;
            bonusTimer = 25;
        } else if (type == 7) {
            // 7 s of half-speed play.
            countdownTimer = 7000;
            hudText = Integer.toString(7);
        } else if (type == 9) {
            // The freeze lasts as many boxings as there are other live objects.
            freezeTimer = objectCount - 1;
            hudText = Integer.toString(freezeTimer);
        }
        activePickup = type;
        pickupItem.frame = 0;
        pickupItem.state = 1;
        pickupItem.posX = x;
        pickupItem.posY = y;
        // The pickup leaves the field without being boxed.
        objectCount--;
    }

    public final void loseLife(boolean missed) {
        // Ignored while a death is running, so further hits in one sequence cost no extra life.
        if (state == 1) {
            return;
        }
        dieJerryPlayer.posX = player.posX;
        dieJerryPlayer.posY = player.posY - (shadowImage.height * 1024);
        dieJerryPlayer.velocity = -6144;
        dieJerryPlayer.frame = 0;
        dieJellyPlayer.posX = player.getRight() - dieJellyPlayer.frames[0].width << 10;
        dieJellyPlayer.posY = player.posY - 12288;
        dieJellyPlayer.velocityX = 1056;
        dieJellyPlayer.velocity = -2048;
        dieJellyPlayer.frame = 0;
        dieJellyPlayer.state = 0;
        // A miss starts with the flash steps; a drop hit starts with the body airborne. Any
        // running pickup effect is cancelled.
        dropState = missed ? 0 : 2;
        activePickup = 0;
        freezeTimer = 0;
        countdownTimer = 0;
        lives--;
        MainCanvas.playMusic(4, false);
        state = 1;
    }

    public final void spawnSmoke(int x, int y, int vx, int vy) {
        // x and y are fixed point; vx and vy are whole px per tick. The highest free puff is used,
        // and nothing happens when none is free.
        for (int i = smokes.length; i-- != 0; ) {
            if (smokes[i].state == 0) {
                smokes[i].posX = x;
                smokes[i].posY = y;
                smokes[i].velocityX = vx << 10;
                smokes[i].velocity = vy << 10;
                smokes[i].state = 1;
                smokes[i].frame = 0;
                return;
            }
        }
    }

    // Sine table in degrees scaled by 1024, built with an integer oscillator (57 ~ degrees per radian)
    private final void initSinTable() {
        sinTable = new short[360];
        // x is about sine times 1024 * 57 and v about cosine times 1024 * 57. Each step is one
        // degree (about 1/57 radian), so x grows by v / 57 while v drops by the new sine entry.
        int v = 1024 * 57;
        int x = 0;
        for (int i = 0; i < 360; i++) {
            int result = x / 57;
            sinTable[i] = (short) result;
            v -= result;
            x += v / 57;
        }
    }

    private final int sin(int angle) {
        // The angle must not be negative: % keeps the sign, so it would index below 0. Callers add
        // 270 to a non-negative angle.
        angle %= 360;
        return sinTable[angle];
    }

    private final int cos(int angle) {
        // Uses cos a = sin(a + 90).
        angle = angle + 90;
        angle %= 360;
        return sinTable[angle];
    }
}
