package river;

import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public final class RiverLevel implements Runnable {
    /**
     * After run() these hold cumulative upper bounds in [0, 1], compared against one uniform draw
     * in generateSection. Each field is named after what it places: fuel → type 12, bonus → 13,
     * repair → 14, weapon → 15, shield → 16, mine → 18, balloon → 21, ship → 19/20, heli → 22/23,
     * shooter → 26/27. A second draw uses plane → 34/35 and tank → 30/31.
     */
    private double fuelSpawnRate;
    private double bonusSpawnRate;
    private double repairSpawnRate;
    private double weaponSpawnRate;
    private double shieldSpawnRate;
    private double mineSpawnRate;
    private double shipSpawnRate;
    private double balloonSpawnRate;
    private double heliSpawnRate;
    private double shooterSpawnRate;
    private double tankSpawnRate;
    private double planeSpawnRate;
    /**
     * Width of the view in pixels. Banks are laid out around homeX + viewWidth / 2, and the
     * offscreen buffer and every full-width fill are viewWidth + 9 wide.
     */
    private int viewWidth;
    private int viewHeight;
    /**
     * Per-row x of the left bank edge, in the same world coordinates as objectX and homeX; screen
     * x is this minus playerX. The index is a ring row 0..5039 and wraps.
     */
    private int[] bankLeft;
    /**
     * Per-row x of the right bank edge, paired with bankLeft; the water of a row lies between the
     * two.
     */
    private int[] bankRight;
    /**
     * Per-row x of the island's left edge; despite the name it is a horizontal position. A row has
     * an island only where obstacleTop < obstacleBottom, and rows without one keep top at or
     * beyond bottom.
     */
    private int[] obstacleTop;
    /**
     * Per-row x of the island's right edge, paired with obstacleTop.
     */
    private int[] obstacleBottom;
    /**
     * Per-row x where the left bank's decoration strip ends: bankLeft minus a blended width of
     * 0..112 px. generateSection places left-bank scenery just outside it.
     */
    private int[] spriteLeftExtent;
    /**
     * Per-row x where the right bank's decoration strip ends, bankRight plus its blended width,
     * used the same way for right-bank scenery.
     */
    private int[] spriteRightExtent;
    /**
     * Centre x of the single object a row may hold, in world coordinates.
     */
    private int[] objectX;
    /**
     * Length of the section being built, in units of 360 rows. run sets it and generateSection
     * reads it again, so both work on the same total.
     */
    private int sectionsPerTurn;
    /**
     * Stream for terrain shape and section length. run reseeds it for every section from the
     * section number and branch.
     */
    private Random levelRandomA;
    /**
     * Stream for spawn-rate jitter, decoration widths and object placement, reseeded together with
     * levelRandomA.
     */
    private Random levelRandomB;
    /**
     * Seeded with 0 and used only by extendEvents, so the event list comes out the same whenever
     * it is grown in order.
     */
    private Random fixedRandomA;
    /**
     * Stream for per-frame object timing, submarine aim noise and tank shell arcs; run resets it
     * to seed 0 before each build.
     */
    private Random fixedRandomB;
    /**
     * Handshake with the worker: startSection, advanceFrame and beginLanding set it, run clears it
     * after a finished build. startSection and restart spin on it so they never change the scroll
     * markers while a build is running.
     */
    private boolean generatePending;
    private Thread worker;
    /**
     * Index of the newest built section. run builds currentSection + 1 and then increments it.
     */
    private int currentSection;
    /**
     * Section last reported to the host through unlockLevel. startSection sets −1, which also
     * makes bridges show the end label and changes how they score.
     */
    private int reportedSection;
    /**
     * Mode of the section under the ship. It is refreshed from eventModeAt only when that section
     * changes.
     */
    private int gameMode;
    /**
     * Poll interval of the worker: 100 ms until the first build, 1000 ms afterwards.
     */
    private int sleepMillis;
    /**
     * Ring row at the bottom screen edge, kept as a fraction in [0, 5040). Screen row y maps to
     * row scrollPos − viewHeight + y. advanceFrame subtracts the step each frame, so content moves
     * down the screen and new rows come from lower indices.
     */
    private double scrollPos;
    /**
     * World x of the view's left edge; every draw subtracts it from world x.
     */
    private int playerX;
    /**
     * World x the view rests at. Sideways sections move it by 224 px, and a lake landing moves it
     * to the landing spot.
     */
    private int homeX;
    /**
     * homeX as it was at the start of the current stretch; restart restores it.
     */
    private int savedX;
    /**
     * Section markers in the ring: the newest section lies between scrollHead and scrollMid and
     * the one before it between scrollMid and scrollTail. All three are 5040 until a section is
     * built, and the next section is written just before scrollHead.
     */
    private int scrollHead;
    private int scrollMid;
    private int scrollTail;
    /**
     * Sideways-move state of the view used by advanceFrame: 0 at rest, 1 moving to the target, 2
     * holding it, 3 moving to the exit position, and in lakes 4 after landing.
     */
    private int playerState;
    /**
     * Rows left before the section boundary ahead of the ship. advanceFrame recomputes it outside
     * mode 0, and it counts down as the ship advances.
     */
    private int stateTicks = 0;
    /**
     * drawBanks carries the island extent of one 5-row strip into the next in shadowX and
     * shadowWidth, to cap the end of an island; advanceFrame zeroes the width each frame.
     */
    private int shadowX;
    private int shadowWidth;
    /**
     * Receives scores, screen switches, shots, redraw requests and level unlocks.
     */
    private GameCanvas2 host;
    /**
     * Rows between scrollPos and the ship, set from shipY in advanceFrame and read by
     * currentSectionIndex.
     */
    private double viewOffset;
    /**
     * Indexed by object type. Types whose slot has no image are drawn by mirroring the image of
     * type + 1.
     */
    private Image[] sprites;
    private int[] spriteWidths;
    private int[] spriteHeights;
    /**
     * Largest height and width among the scenery sprites 0..11, used as spacing and margins when
     * placing scenery.
     */
    private int maxLowH;
    private int maxLowW;
    /**
     * Largest height and width among the other loaded sprites 12..35; findHitTarget scans maxHighH
     * rows around its probe.
     */
    private int maxHighH;
    private int maxHighW;
    /**
     * Tallest sprite from type 18 up, with the balloon counted at three quarters. generateSection
     * uses it as the minimum step gap between water objects and between planes or tanks.
     */
    private int maxFlyH;
    /**
     * Taller of maxLowH and maxHighH. Update and draw loops reach half of it beyond each edge of
     * their band, so objects centred just off screen are still handled.
     */
    private int maxSpanH;
    private Image periscopeImg;
    private Image submarineImg;
    private Image bankLightImg;
    private Image bankDarkImg;
    private int submarineH;
    private int submarineW;
    /**
     * Per-row object group: 0 empty, 1 planes and tanks, 2 scenery, 3 bridges, 4 hostiles on the
     * water, 5 pickups and hit hostiles. drawObjects draws one group per call, chosen by its
     * filter, and paint bakes group 2 into the buffer.
     */
    private byte[] objState;
    /**
     * Sprite index of the row's object, 0..35, and the key for scores, sizes and behaviour.
     */
    private byte[] objType;
    /**
     * Life phase: 1 idle, 2 moving, 3 armed, 4 armed and moving, and 5..8 the destruction frames
     * that drawObjects advances once per draw before it clears objState.
     */
    private byte[] objPhase;
    /**
     * Sideways pixels per update; the sign is the direction.
     */
    private byte[] objVelocity;
    /**
     * Reload period in updates, copied into objCooldown after each shot.
     */
    private byte[] objTimer;
    /**
     * Updates left before the next shot or, for shooters, before they become armed.
     */
    private byte[] objCooldown;
    /**
     * Shell arc value passed to host.spawnFlare for tanks: 12 for the tanks at step 20, otherwise
     * derived from the water width.
     */
    private byte[] objArc;
    /**
     * Pixels the object may still travel left before it reaches its limit. It and objRightGap
     * change by the same amount in opposite directions as the object moves.
     */
    private short[] objLeftGap;
    private short[] objRightGap;
    /**
     * Sideways view movement of the last frame, the change of playerX in pixels.
     */
    private double scrollDelta = 0.0;
    /**
     * Rows actually scrolled in the last frame, after clamping.
     */
    private double scrollStep = 0.0;
    /**
     * Whole rows crossed in the last frame; paint redraws exactly this many buffer rows.
     */
    private int scrollPixels;
    /**
     * Horizontal wave phase, kept in [0, viewWidth + 20) and following sideways movement.
     */
    private int waveOffset;
    /**
     * Vertical wave phase, kept in [0, viewHeight) and following scrolling.
     */
    private double waveBase;
    /**
     * Direction of the current sideways section, set in run from mode 1. It sets the direction of
     * the 224 px shifts of the bridge and of homeX.
     */
    private boolean facingRight = false;
    /**
     * True when the lake landing went to the left; propagateEventState reads it to choose the next
     * Tile's branch.
     */
    private boolean reverseFlag = false;
    /**
     * Whether the previous 5-row strip drawn by drawBanks contained an island. advanceFrame resets
     * it to true every frame.
     */
    private boolean wasClear = true;
    private Image bridgeImg1;
    private Image bridgeImg2;
    private Image bridgeImg3;
    private Image fuelImg1;
    private Image fuelImg2;
    private Image fuelImg3;
    private Image bonusImg1;
    private Image bonusImg2;
    private Image bonusImg3;
    private Image repairImg1;
    private Image repairImg2;
    private Image repairImg3;
    private Image planeImg1;
    private Image planeImg2;
    private Image planeImg3;
    private Image tankFrontImg1;
    private Image tankFrontImg2;
    private Image tankFrontImg3;
    private Image tankBackImg1;
    private Image tankBackImg2;
    private Image tankBackImg3;
    /**
     * Ten submarine slots for lake sections. generateSection fills them from index 0 and sets the
     * rest to kind 0, and the update loop stops at the first kind 0.
     */
    private Sprite2[] enemies;
    /**
     * One Tile per section index, holding kind (the event type) and state (the branch).
     * extendEvents grows it on demand.
     */
    private Vector events;
    /**
     * Last section index that has a Tile. Every reader calls extendEvents first when it asks
     * beyond it.
     */
    private int generatedUpTo = -1;
    /**
     * Section index at which extendEvents next changes kind; it advances by 1..7 after each event.
     */
    private int nextEventAt = 10;
    /**
     * Kind given to ordinary sections between events (0, 3 or 8), which is also where the event
     * sequence stands.
     */
    private short eventState = 0;
    /**
     * False makes paint redraw the whole buffer instead of only the newly scrolled rows.
     */
    private boolean painted = false;
    private Image offscreenBuffer = null;
    private Graphics offscreenGraphics = null;
    /**
     * Buffer row that currently holds the top screen row; paint uses the buffer as a vertical
     * ring.
     */
    private int lastPaintRow = 0;

    /**
     * Takes the view size, the section index up to which Tiles are created at once, and the host.
     * It starts the worker, builds the event list, allocates the ring arrays and loads every
     * image, then derives the size tables from the loaded images.
     */
    public RiverLevel(int viewWidth, int viewHeight, int startIndex, GameCanvas2 host) {
        // Cleared before the worker starts, so run only sleeps until a section is requested.
        generatePending = false;
        this.viewWidth = viewWidth;
        this.viewHeight = viewHeight;
        currentSection = -1;
        reportedSection = -1;
        gameMode = 0;
        sectionsPerTurn = 0;
        sleepMillis = 100;
        this.host = host;
        viewOffset = 0.0;
        // All scroll markers start at 5040, one past the last row. advanceFrame returns −1 while
        // scrollHead is still 5040, that is until run has built a section.
        scrollPos = 5040.0;
        scrollTail = 5040;
        scrollMid = 5040;
        scrollHead = 5040;
        playerX = 0;
        homeX = 0;
        savedX = 0;
        playerState = 0;
        // The worker starts before the arrays below are allocated. It only polls generatePending,
        // which nothing sets until startSection, advanceFrame or beginLanding.
        worker = new Thread(this);
        worker.start();
        levelRandomA = new Random();
        levelRandomB = new Random();
        fixedRandomA = new Random();
        fixedRandomB = new Random();
        // Both fixed streams start from seed 0, so the event list and the timing sequence are the
        // same on every run.
        fixedRandomA.setSeed(0L);
        fixedRandomB.setSeed(0L);
        events = new Vector();
        // Creates Tiles for sections 0 to startIndex + 5 in advance.
        extendEvents(startIndex);
        enemies = new Sprite2[10];

        for (int i = 0; i < 10; i++) {
            enemies[i] = new Sprite2(this);
        }

        // Every per-row array has 5040 entries, one per ring row, and all share the same index.
        bankLeft = new int[5040];
        bankRight = new int[5040];
        obstacleTop = new int[5040];
        obstacleBottom = new int[5040];
        objectX = new int[5040];
        spriteLeftExtent = new int[5040];
        spriteRightExtent = new int[5040];
        objLeftGap = new short[5040];
        objRightGap = new short[5040];
        objState = new byte[5040];
        objVelocity = new byte[5040];
        objPhase = new byte[5040];
        objType = new byte[5040];
        objTimer = new byte[5040];
        objCooldown = new byte[5040];
        objArc = new byte[5040];
        // 36 sprite slots indexed by object type. Slots 19, 22, 24, 26, 28, 30, 32 and 34 get no
        // image; drawObjects draws them as mirrored copies of the next slot.
        sprites = new Image[36];
        spriteWidths = new int[36];
        spriteHeights = new int[36];

        try {
            sprites[0] = Image.createImage("/game/mountain1.png");
            sprites[1] = Image.createImage("/game/mountain2.png");
            sprites[2] = Image.createImage("/game/mountain3.png");
            sprites[3] = Image.createImage("/game/mountain4.png");
            sprites[4] = Image.createImage("/game/mountain5.png");
            sprites[5] = Image.createImage("/game/mountain6.png");
            sprites[6] = Image.createImage("/game/forest1.png");
            sprites[7] = Image.createImage("/game/forest2.png");
            sprites[8] = Image.createImage("/game/forest3.png");
            sprites[9] = Image.createImage("/game/forest4.png");
            sprites[10] = Image.createImage("/game/forest5.png");
            sprites[11] = Image.createImage("/game/forest6.png");
            sprites[21] = Image.createImage("/game/baloon.png");
            sprites[12] = Image.createImage("/game/fuel.png");
            sprites[13] = Image.createImage("/game/bonus.png");
            sprites[14] = Image.createImage("/game/repair.png");
            sprites[15] = Image.createImage("/game/weapon.png");
            sprites[16] = Image.createImage("/game/shield.png");
            sprites[17] = Image.createImage("/game/bridge.png");
            sprites[18] = Image.createImage("/game/mine.png");
            sprites[23] = Image.createImage("/game/heli1.png");
            sprites[25] = Image.createImage("/game/heli2.png");
            sprites[35] = Image.createImage("/game/plane.png");
            sprites[20] = Image.createImage("/game/ship.png");
            sprites[27] = Image.createImage("/game/shotheli1.png");
            sprites[29] = Image.createImage("/game/shotheli2.png");
            sprites[31] = Image.createImage("/game/tank1.png");
            sprites[33] = Image.createImage("/game/tank2.png");
            bankLightImg = Image.createImage("/game/bank_light.png");
            bankDarkImg = Image.createImage("/game/bank_dark.png");
            submarineImg = Image.createImage("/game/submarine.png");
            periscopeImg = Image.createImage("/game/periscope.png");
            bridgeImg1 = Image.createImage("/game/bridge1.png");
            bridgeImg2 = Image.createImage("/game/bridge2.png");
            bridgeImg3 = Image.createImage("/game/bridge3.png");
            fuelImg1 = Image.createImage("/game/fuel1.png");
            fuelImg2 = Image.createImage("/game/fuel2.png");
            fuelImg3 = Image.createImage("/game/fuel3.png");
            bonusImg1 = Image.createImage("/game/bonus1.png");
            bonusImg2 = Image.createImage("/game/bonus2.png");
            bonusImg3 = Image.createImage("/game/bonus3.png");
            repairImg1 = Image.createImage("/game/repair1.png");
            repairImg2 = Image.createImage("/game/repair2.png");
            repairImg3 = Image.createImage("/game/repair3.png");
            planeImg1 = Image.createImage("/game/plane1.png");
            planeImg2 = Image.createImage("/game/plane2.png");
            planeImg3 = Image.createImage("/game/plane3.png");
            tankFrontImg1 = Image.createImage("/game/tankf1.png");
            tankFrontImg2 = Image.createImage("/game/tankf2.png");
            tankFrontImg3 = Image.createImage("/game/tankf3.png");
            tankBackImg1 = Image.createImage("/game/tankb1.png");
            tankBackImg2 = Image.createImage("/game/tankb2.png");
            tankBackImg3 = Image.createImage("/game/tankb3.png");
        } catch (Exception ex) {
            // A failed load only prints the exception. Images after it in this block stay null,
            // because the exception leaves the block.
            System.out.println("ERROR: " + ex.toString());
        }

        // The maxima are built from the loaded images only; null slots are skipped here and get
        // their sizes from their mirror sources afterwards.
        maxLowH = 0;
        maxLowW = 0;
        maxHighH = 0;
        maxHighW = 0;
        maxFlyH = 0;
        // The submarine is not in sprites, so its size is kept separately for the submarine
        // placement, drawing and on-screen tests.
        submarineH = submarineImg.getHeight();
        submarineW = submarineImg.getWidth();

        for (int i = 0; i < 36; i++) {
            if (sprites[i] != null) {
                spriteWidths[i] = sprites[i].getWidth();
                spriteHeights[i] = sprites[i].getHeight();

                // Scenery slots 0..11 feed the low maxima; every other loaded slot feeds the high
                // maxima, and slots from 18 on also feed maxFlyH.
                if (i < 12) {
                    if (spriteHeights[i] > maxLowH) {
                        maxLowH = spriteHeights[i];
                    }

                    if (spriteWidths[i] > maxLowW) {
                        maxLowW = spriteWidths[i];
                    }
                } else {
                    if (i >= 18) {
                        if (i != 21 && spriteHeights[i] > maxFlyH) {
                            maxFlyH = spriteHeights[i];
                        }

                        // the balloon only counts with three quarters of its height
                        if (i == 21 && 3 * spriteHeights[i] / 4 > maxFlyH) {
                            maxFlyH = 3 * spriteHeights[i] / 4;
                        }
                    }

                    if (spriteHeights[i] > maxHighH) {
                        maxHighH = spriteHeights[i];
                    }

                    if (spriteWidths[i] > maxHighW) {
                        maxHighW = spriteWidths[i];
                    }
                }
            }
        }

        // mirrored sprites share the size of their source image
        spriteWidths[30] = spriteWidths[31];
        spriteWidths[32] = spriteWidths[33];
        spriteHeights[30] = spriteHeights[31];
        spriteHeights[32] = spriteHeights[33];
        spriteWidths[22] = spriteWidths[23];
        spriteWidths[24] = spriteWidths[25];
        spriteHeights[22] = spriteHeights[23];
        spriteHeights[24] = spriteHeights[25];
        spriteWidths[26] = spriteWidths[27];
        spriteWidths[28] = spriteWidths[29];
        spriteHeights[26] = spriteHeights[27];
        spriteHeights[28] = spriteHeights[29];
        spriteWidths[34] = spriteWidths[35];
        spriteHeights[34] = spriteHeights[35];
        spriteWidths[19] = spriteWidths[20];
        spriteHeights[19] = spriteHeights[20];
        // Example: scenery up to 60 px tall and other sprites up to 48 px give 60, so the update
        // and draw loops reach 30 rows past each edge of their band.
        maxSpanH = maxLowH > maxHighH ? maxLowH : maxHighH;

        try {
            // The buffer is 9 px wider than the view, matching the fill and blit widths in
            // drawSky, drawBanks and paint. If it cannot be created both fields stay null and
            // isReady keeps answering false.
            offscreenBuffer = Image.createImage(this.viewWidth + 9, this.viewHeight);
            offscreenGraphics = offscreenBuffer.getGraphics();
        } catch (Exception ex) {
            offscreenBuffer = null;
            offscreenGraphics = null;
        }
    }

    /**
     * Returns 0..max − 1 from fixedRandomB by taking nextInt() modulo max and negating a negative
     * remainder; e.g. nextInt() = −7 with max 5 gives −2, then 2. With max ≤ 0 it returns 0
     * without a draw, so the stream does not advance; max 1 draws but always returns 0.
     */
    private int nextFixedRandomB(int max) {
        int value = 0;

        if (max > 0) {
            value = fixedRandomB.nextInt() % max;
            if (value < 0) {
                value = -value;
            }
        }

        return value;
    }

    /**
     * The same reduction on fixedRandomA, the stream only extendEvents uses.
     */
    private int nextFixedRandomA(int max) {
        int value = 0;

        if (max > 0) {
            value = fixedRandomA.nextInt() % max;
            if (value < 0) {
                value = -value;
            }
        }

        return value;
    }

    /**
     * The same reduction on levelRandomA, the terrain and section-length stream of run.
     */
    private int nextLevelRandomA(int max) {
        int value = 0;

        if (max > 0) {
            value = levelRandomA.nextInt() % max;
            if (value < 0) {
                value = -value;
            }
        }

        return value;
    }

    /**
     * The same reduction on levelRandomB, the stream for spawn-rate jitter, decoration widths and
     * object placement.
     */
    private int nextLevelRandomB(int max) {
        int value = 0;

        if (max > 0) {
            value = levelRandomB.nextInt() % max;
            if (value < 0) {
                value = -value;
            }
        }

        return value;
    }

    /**
     * Finds the section under the ship. The ship row is scrollPos minus viewOffset, wrapped into
     * the ring; e.g. scrollPos 40 and viewOffset 100 give row 4980.
     */
    private int currentSectionIndex() {
        double row = scrollPos - viewOffset;

        if (row < 0.0) {
            row += 5040.0;
        }

        return sectionIndexAt((int) row);
    }

    /**
     * Says whether a ring row belongs to the newest section (currentSection) or to anything older
     * (currentSection − 1). Only these two results are possible.
     */
    private int sectionIndexAt(int pos) {
        // The newest section does not wrap here: it is the rows above scrollHead up to and
        // including scrollMid.
        if (scrollMid > scrollHead) {
            if (pos <= scrollMid && pos > scrollHead) {
                return currentSection;
            }

            return currentSection - 1;
        }

        // Here scrollMid ≤ scrollHead, so the newest section wraps past row 0 and the rows between
        // the markers are older. Example: scrollMid 1080 and scrollHead 4680 give row 2000 to
        // currentSection − 1, and rows 500 and 4800 to currentSection.
        if (pos > scrollMid && pos <= scrollHead) {
            return currentSection - 1;
        }

        return currentSection;
    }

    /**
     * Scores a hit on the object in ring row index, starts its destruction and takes linked
     * objects down with it. byShell only matters for the bridge rule. Types not listed, such as
     * pickups 13..16 and tanks, add nothing themselves.
     */
    public final int hitObjectScore(int index, boolean byShell) {
        // A bridge hit while reportedSection is −1 scores nothing and stays intact when byShell
        // is false. With byShell true it switches the host to screen 11 before scoring.
        if (reportedSection == -1 && objType[index] == 17) {
            if (!byShell) {
                return 0;
            }

            host.setScreen(11);
        }

        int score = 0;
        switch (objType[index]) {
            case 12:
                score = 80;
                break;
            case 13:
                score = 0;
                break;
            case 14:
                score = 0;
                break;
            case 15:
                score = 0;
                break;
            case 16:
                score = 0;
                break;
            case 17:
                score = 500;
                break;
            case 18:
                score = 10;
                break;
            case 19:
            case 20:
                score = 30;
                break;
            case 21:
                score = 60;
                break;
            case 22:
            case 23:
            case 24:
            case 25:
                score = 60;
                break;
            case 26:
            case 27:
            case 28:
            case 29:
                score = 150;
                break;
            case 34:
            case 35:
                score = 100;
                break;
            default:
                break;
        }

        // Phase 5 starts the four sinking frames that drawObjects plays.
        objPhase[index] = 5;

        // A hostile moves from group 4 to group 5, so the group-4 draw pass stops showing it while
        // the group-5 pass plays its frames.
        if (objState[index] == 4) {
            objState[index] = 5;
        }

        // Checks the row two further on, wrapped at 5040, for a type-17 object in group 2; if
        // there is one it goes down with this one and adds 500.
        int object = index + 2;

        if (object >= 5040) {
            object -= 5040;
        }

        if (objType[object] == 17 && objState[object] == 2) {
            objPhase[object] = 5;
            objState[object] = 5;
            score += 500;
        }

        // For a bridge, the row two before it can hold a tank: generateSection places tanks at
        // step 20 and the bridge at step 22.
        if (objType[index] == 17) {
            object = index - 2;

            if (object < 0) {
                object += 5040;
            }

            // a tank driving over a destroyed bridge is stopped or destroyed with it
            if (objType[object] == 30 || objType[object] == 32 || objType[object] == 31 || objType[object] == 33) {
                // reach is the centre distance at which bridge and tank come within 7 px of each
                // other: half the bridge, half a tank and 7. Example: widths 100 and 30 give 72.
                int reach = spriteWidths[17] / 2 + spriteWidths[30] / 2 + 7;

                // A tank still approaching from the left gets its right gap cut so it halts reach
                // px short; e.g. bridge x 500 and tank x 300 give a gap of 128, so it stops at
                // 428. The next branch mirrors this from the right, and a tank already within
                // reach is destroyed for 250 more.
                if (objectX[object] < objectX[index] - reach && objVelocity[object] > 0) {
                    objRightGap[object] = (short) (objectX[index] - objectX[object] - reach);
                } else if (objectX[object] > objectX[index] + reach && objVelocity[object] < 0) {
                    objLeftGap[object] = (short) (objectX[object] - objectX[index] - reach);
                } else if (objectX[object] >= objectX[index] - reach && objectX[object] <= objectX[index] + reach) {
                    objPhase[object] = 5;
                    score += 250;
                }
            }
        }

        return score;
    }

    /**
     * Sideways speed for a new water object, taken from its step within the section, so placement
     * order mixes directions and speeds. Level ≤ 1 always gives 0. Example: a helicopter at step
     * 137 on level 50 gets 137 % 9 − 4 = −2, moving left 2 px per update.
     */
    private static byte computeObjectVelocity(int level, int index, int type) {
        if (level <= 1) {
            return 0;
        }

        switch (type) {
            case 19:
            case 20:
            case 22:
            case 23:
            case 24:
            case 25:
                // Ships and helicopters widen their range with level: −2..2 up to level 4, −3..3
                // below 40, −4..4 below 70, −5..5 below 100, then −7..5.
                if (level <= 4) {
                    return (byte) (index % 5 - 2);
                }
                if (level < 40) {
                    return (byte) (index % 7 - 3);
                }
                if (level < 70) {
                    return (byte) (index % 9 - 4);
                }
                if (level < 100) {
                    return (byte) (index % 11 - 5);
                }
                return (byte) (index % 13 - 7);

            // Balloons run one range narrower than ships at each level: −1..1 up to level 4, up to
            // −5..5 from level 100.
            case 21:
                if (level <= 4) {
                    return (byte) (index % 3 - 1);
                }
                if (level < 40) {
                    return (byte) (index % 5 - 2);
                }
                if (level < 70) {
                    return (byte) (index % 7 - 3);
                }
                if (level < 100) {
                    return (byte) (index % 9 - 4);
                }
                return (byte) (index % 11 - 5);

            // Shooters use the balloon ranges, but the ranges switch at levels 30, 60 and 90.
            case 26:
            case 27:
            case 28:
            case 29:
                if (level <= 4) {
                    return (byte) (index % 3 - 1);
                }
                if (level < 30) {
                    return (byte) (index % 5 - 2);
                }
                if (level < 60) {
                    return (byte) (index % 7 - 3);
                }
                if (level < 90) {
                    return (byte) (index % 9 - 4);
                }
                return (byte) (index % 11 - 5);

            // Tanks ignore the level beyond the ≤ 1 rule: step % 5 of 1..4 gives −3, 0, 3 or 6,
            // and a multiple of 5 gives 5.
            case 30:
            case 31:
            case 32:
            case 33:
                if (index % 5 != 0) {
                    return (byte) (3 * (index % 5 - 2));
                }
                return 5;

            default:
                return 0;
        }
    }

    /**
     * Tries to place an object of the given type on ring row index: it finds the water that is
     * free on every row the sprite covers, picks a random x in it with levelRandomB, and writes
     * objectX and the two travel gaps. It returns false when nothing fits, and setting objState is
     * left to the caller.
     */
    private boolean tryPlaceObject(int index, int type, int level) {
        // Keeps 5 px plus half the sprite from a bank, and 5 px more from an island edge.
        int margin = 5 + spriteWidths[type] / 2;
        int islandMargin = margin + 5;
        // The rows half the sprite height above and below, wrapped into the ring.
        int above = index - spriteHeights[type] / 2;
        int below = index + spriteHeights[type] / 2;
        if (above < 0) {
            above += 5040;
        }

        if (below >= 5040) {
            below -= 5040;
        }

        // The narrowest water over those rows: the largest left bank and the smallest right bank.
        int left = bankLeft[above];
        if (bankLeft[index] > left) {
            left = bankLeft[index];
        }

        if (bankLeft[below] > left) {
            left = bankLeft[below];
        }

        int right = bankRight[above];
        if (bankRight[index] < right) {
            right = bankRight[index];
        }

        if (bankRight[below] < right) {
            right = bankRight[below];
        }

        // The widest island over them. The row above is taken as the start even when it has no
        // island, and the other rows only widen it when they have one.
        int islandLeft = obstacleTop[above];
        int islandRight = obstacleBottom[above];
        if (obstacleTop[index] < obstacleBottom[index]) {
            if (obstacleTop[index] < islandLeft) {
                islandLeft = obstacleTop[index];
            }

            if (obstacleBottom[index] > islandRight) {
                islandRight = obstacleBottom[index];
            }
        }

        if (obstacleTop[below] < obstacleBottom[below]) {
            if (obstacleTop[below] < islandLeft) {
                islandLeft = obstacleTop[below];
            }

            if (obstacleBottom[below] > islandRight) {
                islandRight = obstacleBottom[below];
            }
        }

        // Sprites taller than 50 px also check the quarter-height rows, since the banks can bend
        // between the centre and the half-height rows.
        if (spriteHeights[type] > 50) {
            int quarterAbove = index - spriteHeights[type] / 4;
            int quarterBelow = index + spriteHeights[type] / 4;
            if (quarterAbove < 0) {
                quarterAbove += 5040;
            }

            if (quarterBelow >= 5040) {
                quarterBelow -= 5040;
            }

            if (bankLeft[quarterAbove] > left) {
                left = bankLeft[quarterAbove];
            }

            if (bankLeft[quarterBelow] > left) {
                left = bankLeft[quarterBelow];
            }

            if (bankRight[quarterAbove] < right) {
                right = bankRight[quarterAbove];
            }

            if (bankRight[quarterBelow] < right) {
                right = bankRight[quarterBelow];
            }

            if (obstacleTop[quarterAbove] < obstacleBottom[quarterAbove]) {
                if (obstacleTop[quarterAbove] < islandLeft) {
                    islandLeft = obstacleTop[quarterAbove];
                }

                if (obstacleBottom[quarterAbove] > islandRight) {
                    islandRight = obstacleBottom[quarterAbove];
                }
            }

            if (obstacleTop[quarterBelow] < obstacleBottom[quarterBelow]) {
                if (obstacleTop[quarterBelow] < islandLeft) {
                    islandLeft = obstacleTop[quarterBelow];
                }

                if (obstacleBottom[quarterBelow] > islandRight) {
                    islandRight = obstacleBottom[quarterBelow];
                }
            }
        }

        // span is the usable width: both channels beside an island, or the whole water width,
        // minus the margins. Example: banks at 100 and 340, no island, a 30 px sprite: margin 20,
        // so span = 340 − 100 − 40 = 200.
        int span;
        if (islandLeft < islandRight) {
            span = islandLeft - left + (right - islandRight) - margin * 2 - islandMargin * 2;
        } else {
            span = right - left - margin * 2;
        }

        if (span <= 0) {
            return false;
        }

        // The draw range is at least a half, third or quarter of the view width by level, so
        // narrow water often rejects the offset and gets fewer objects. Example: span 60, view
        // 240, level 10: the draw is 0..119, so about half the draws fail.
        int offset;
        if (level < 20) {
            offset = nextLevelRandomB(span < viewWidth / 2 ? viewWidth / 2 : span);
        } else if (level < 40) {
            offset = nextLevelRandomB(span < viewWidth / 3 ? viewWidth / 3 : span);
        } else {
            offset = nextLevelRandomB(span < viewWidth / 4 ? viewWidth / 4 : span);
        }

        if (offset >= span) {
            return false;
        }

        // One offset addresses both channels: values below the left channel's usable width go left
        // of the island, and larger ones are shifted past it. Each gap is how far the object may
        // move before touching a margin, plus 5. Without an island, offset 50 in the example gives
        // x 170, left gap 55, right gap 155.
        if (islandLeft < islandRight) {
            if (offset < islandLeft - left - margin - islandMargin) {
                objectX[index] = left + offset + margin;
                objLeftGap[index] = (short) (objectX[index] - left - margin + 5);
                objRightGap[index] = (short) (islandLeft - objectX[index] - islandMargin + 5);
            } else {
                objectX[index] = islandRight + offset - (islandLeft - left) + margin + islandMargin * 2;
                objLeftGap[index] = (short) (objectX[index] - islandRight - islandMargin + 5);
                objRightGap[index] = (short) (right - objectX[index] - margin + 5);
            }
        } else {
            objectX[index] = left + offset + margin;
            objLeftGap[index] = (short) (objectX[index] - left - margin + 5);
            objRightGap[index] = (short) (right - objectX[index] - margin + 5);
        }

        // fuel and bonus items are pushed aside from hostiles placed just before them
        if (type == 12 || type == 13) {
            // Scans the rows before index, within half this sprite plus half maxFlyH, for a
            // hostile in group 4. The first overlapping one decides: the item slides sideways just
            // far enough that the centres are half their widths apart if its gap allows, otherwise
            // placement fails.
            int range = spriteHeights[type] / 2 + maxFlyH / 2;
            int start = index - range;
            if (start >= 0) {
                for (int k = 0; k < range; k++) {
                    if (objState[start + k] == 4) {
                        byte other = objType[start + k];
                        int dx = objectX[index] - objectX[start + k];
                        int minDist = (spriteWidths[type] + spriteWidths[other]) / 2;
                        // Example: two 20 px sprites give minDist 20. With dx = −5 the item is 5
                        // px left of the hostile, so it moves 15 px further left, its left gap
                        // shrinks by 15 and its right gap grows by 15.
                        if (dx < minDist && dx > -minDist) {
                            if (dx <= 0 && objLeftGap[index] > minDist + dx) {
                                objLeftGap[index] -= minDist + dx;
                                objRightGap[index] += minDist + dx;
                                objectX[index] -= minDist + dx;
                                return true;
                            }

                            if (dx > 0 && objRightGap[index] > minDist - dx) {
                                objRightGap[index] -= minDist - dx;
                                objLeftGap[index] += minDist - dx;
                                objectX[index] += minDist - dx;
                                return true;
                            }

                            return false;
                        }
                    }
                }
            } else {
                // The scan range crosses row 0: this loop covers the end of the ring, and the next
                // continues from row 0 up to index − 1.
                start += 5040;
                int k;
                for (k = 0; start + k < 5040; k++) {
                    if (objState[start + k] == 4) {
                        byte other = objType[start + k];
                        int dx = objectX[index] - objectX[start + k];
                        int minDist = (spriteWidths[type] + spriteWidths[other]) / 2;
                        if (dx < minDist && dx > -minDist) {
                            if (dx <= 0 && objLeftGap[index] > minDist + dx) {
                                objLeftGap[index] -= minDist + dx;
                                objRightGap[index] += minDist + dx;
                                objectX[index] -= minDist + dx;
                                return true;
                            }

                            if (dx > 0 && objRightGap[index] > minDist - dx) {
                                objRightGap[index] -= minDist - dx;
                                objLeftGap[index] += minDist - dx;
                                objectX[index] += minDist - dx;
                                return true;
                            }

                            return false;
                        }
                    }
                }

                for (int m = k; m < range; m++) {
                    if (objState[m - k] == 4) {
                        byte other = objType[m - k];
                        int dx = objectX[index] - objectX[m - k];
                        int minDist = (spriteWidths[type] + spriteWidths[other]) / 2;
                        if (dx < minDist && dx > -minDist) {
                            if (dx <= 0 && objLeftGap[index] > minDist + dx) {
                                objLeftGap[index] -= minDist + dx;
                                objRightGap[index] += minDist + dx;
                                objectX[index] -= minDist + dx;
                                return true;
                            }

                            if (dx > 0 && objRightGap[index] > minDist - dx) {
                                objRightGap[index] -= minDist - dx;
                                objLeftGap[index] += minDist - dx;
                                objectX[index] += minDist - dx;
                                return true;
                            }

                            return false;
                        }
                    }
                }
            }
        }

        return true;
    }

    /**
     * Fills the rows of the section just shaped by run with objects, walking them in step order
     * from the row at scrollHead − total. It must run before run moves scrollHead, because rows
     * are computed from the old value. Each row gets at most one object or is set to group 0,
     * which also wipes what the ring held from older sections.
     */
    private void generateSection(int level) {
        // total is the section length in rows. Each last* variable holds the step of the latest
        // placement of its kind and starts at −1; islandX and islandForestX start at −1 too.
        int total = 360 * sectionsPerTurn;
        int lastLeftBank = -1;
        int lastIsland = -1;
        int lastRightBank = -1;
        int islandX = -1;
        int lastLeftForest = -1;
        int lastIslandForest = -1;
        int lastRightForest = -1;
        int islandForestX = -1;
        int mode = eventModeAt(level);
        int fuelCount = 0;
        int lastRiverObject = -1;
        int lastPickup = -1;
        int lastAirObject = -1;

        for (int step = 0; step < total; step++) {
            // rowAbove and rowBelow lie half the tallest scenery height away, so scenery is fitted
            // between edges on all three rows.
            int rowAbove = scrollHead + step - total - maxLowH / 2;
            if (rowAbove < 0) {
                rowAbove += 5040;
            }

            int row = scrollHead + step - total;
            if (row < 0) {
                row += 5040;
            }

            int rowBelow = scrollHead + step - total + maxLowH / 2;
            if (rowBelow < 0) {
                rowBelow += 5040;
            }

            // Step 20 gets a tank from level 3 on. dir 0..3 picks side and speed: an even dir
            // starts at the right view edge moving left at 2 or 4 px, an odd dir at the left edge
            // moving right at 3 or 5 px, with the whole view width as travel room.
            if (step == 20 && level > 2) {
                int dir = nextLevelRandomB(4);
                if (dir % 2 == 0) {
                    objType[row] = 30;
                    objectX[row] = homeX + viewWidth;
                    objVelocity[row] = (byte) (-5 - dir + 3);
                    objLeftGap[row] = (short) viewWidth;
                    objArc[row] = 12;
                } else {
                    objType[row] = 31;
                    objectX[row] = homeX;
                    objVelocity[row] = (byte) (dir + 5 - 3);
                    objRightGap[row] = (short) viewWidth;
                    objArc[row] = 12;
                }

                // Reload of 30..49 updates below level 15, 30..44 below 25 and 30..39 after that.
                objTimer[row] = (byte) (nextLevelRandomB(level < 15 ? 20 : level < 25 ? 15 : 10) + 30);
                objCooldown[row] = 0;
                objPhase[row] = 2;
                objState[row] = 1;

                // Lakes get two tanks: the first moves 252 px left, and a second, always type 31
                // moving right, starts at homeX + 252 on row + 1, whose step the loop then skips.
                if (mode == 3) {
                    objectX[row] -= 252;
                    objType[row + 1] = 31;
                    objectX[row + 1] = homeX + 252;
                    objVelocity[row + 1] = (byte) (dir + 5 - 3);
                    objRightGap[row + 1] = (short) viewWidth;
                    objTimer[row + 1] = (byte) (nextLevelRandomB(level < 15 ? 20 : level < 25 ? 15 : 10) + 30);
                    objCooldown[row + 1] = 0;
                    objPhase[row + 1] = 2;
                    objState[row + 1] = 1;
                    objArc[row + 1] = 12;
                    step++;
                }
            } else if (step == 22) {
                objType[row] = 17;
                objPhase[row] = 1;
                objectX[row] = homeX + viewWidth / 2;
                objState[row] = 3;
                if (mode == 3) {
                    objectX[row] -= 224;
                    objType[row + 1] = 17;
                    objPhase[row + 1] = 1;
                    objectX[row + 1] = homeX + viewWidth / 2 + 224;
                    objState[row + 1] = 3;
                    step++;
                }

                if (mode == 1 || mode == 2) {
                    objectX[row] += facingRight ? 224 : -224;
                }
            } else {
                // mountains and forests on the island
                if (step - lastIsland > 20 && step - lastIslandForest > 20 && step > 72 && step < total - maxLowH) {
                    int minX = obstacleTop[rowAbove];
                    if (obstacleTop[row] > minX) {
                        minX = obstacleTop[row];
                    }

                    if (obstacleTop[rowBelow] > minX) {
                        minX = obstacleTop[rowBelow];
                    }

                    minX = minX + (maxLowW / 2 + 14);
                    int maxX = obstacleBottom[rowAbove];
                    if (obstacleBottom[row] < maxX) {
                        maxX = obstacleBottom[row];
                    }

                    if (obstacleBottom[rowBelow] < maxX) {
                        maxX = obstacleBottom[rowBelow];
                    }

                    maxX = maxX - (maxLowW / 2 + 14);
                    if (minX < maxX) {
                        // pick 0..149: multiples of 25 give mountain types pick / 25 = 0..5. A
                        // remainder of 1, more than 40 steps after a mountain, gives forest pick /
                        // 50 (0..2) plus 9 on even levels or 6 on odd ones. islandX starts at −1,
                        // so the first item clamps to minX and later ones move right by 0..19 px
                        // before clamping.
                        int pick = nextLevelRandomB(150);
                        if (pick % 25 == 0) {
                            lastIsland = step;
                            islandX += nextLevelRandomB(20);
                            if (islandX < minX) {
                                islandX = minX;
                            }

                            if (islandX > maxX) {
                                islandX = maxX;
                            }

                            objType[row] = (byte) (pick / 25);
                            objPhase[row] = 1;
                            objectX[row] = islandX;
                            objState[row] = 2;
                            continue;
                        }

                        if (pick % 25 == 1 && step - lastIsland > 40) {
                            lastIslandForest = step;
                            islandForestX += nextLevelRandomB(20);
                            if (islandForestX < minX) {
                                islandForestX = minX;
                            }

                            if (islandForestX > maxX) {
                                islandForestX = maxX;
                            }

                            objType[row] = (byte) (pick / 50 + (level % 2 == 0 ? 9 : 6));
                            objPhase[row] = 1;
                            objectX[row] = islandForestX;
                            objState[row] = 2;
                            continue;
                        }
                    } else if (minX + spriteWidths[8] - maxLowW < maxX) {
                        int pick = nextLevelRandomB(20);
                        if (pick % 20 == 0) {
                            lastIsland = step;
                            islandX += nextLevelRandomB(20);
                            if (islandX < minX) {
                                islandX = minX;
                            }

                            if (islandX > maxX) {
                                islandX = maxX;
                            }

                            objType[row] = 0;
                            objPhase[row] = 1;
                            objectX[row] = islandX;
                            objState[row] = 2;
                            continue;
                        }

                        if (pick % 20 == 1 && step - lastIsland > 40) {
                            lastIslandForest = step;
                            islandForestX += nextLevelRandomB(20);
                            if (islandForestX < minX) {
                                islandForestX = minX;
                            }

                            if (islandForestX > maxX) {
                                islandForestX = maxX;
                            }

                            objType[row] = level % 2 == 0 ? (byte) 11 : (byte) 8;
                            objPhase[row] = 1;
                            objectX[row] = islandForestX;
                            objState[row] = 2;
                            continue;
                        }
                    }
                }

                // scenery on the left bank
                if (step - lastLeftBank > 20 && step - lastLeftForest > 20 && step > 72 && step < total - maxLowH) {
                    int maxX = bankLeft[rowAbove];
                    if (bankLeft[row] < maxX) {
                        maxX = bankLeft[row];
                    }

                    if (bankLeft[rowBelow] < maxX) {
                        maxX = bankLeft[rowBelow];
                    }

                    maxX = maxX - (maxLowW / 2 + 14);
                    int minX = mode == 0 ? playerX : maxX - viewWidth / 2 + maxLowW;
                    if (minX < maxX) {
                        // chance shrinks as the land widens, so wider banks get scenery more
                        // often. Example: maxLowW 40 and 100 px of land give chance 32 and pick
                        // 0..191; the 6 multiples of 32 place types pick / 32 = 0..5. Within 70
                        // steps of the previous left item a remainder of 1 also counts, which
                        // clusters items.
                        int chance = 2 * maxLowW * 40 / (maxX - minX);
                        int pick = nextLevelRandomB(chance * 6);
                        if (pick % chance == 0 || step - lastLeftBank < 70.0 && pick % chance == 1) {
                            lastLeftBank = step;
                            // x starts 14..33 px outside the decoration strip's edge and is
                            // clamped into the land band.
                            int x = spriteLeftExtent[row] - nextLevelRandomB(20) - 14;
                            if (x < minX) {
                                x = minX;
                            }

                            if (x > maxX) {
                                x = maxX;
                            }

                            objType[row] = (byte) (pick / chance);
                            objPhase[row] = 1;
                            objectX[row] = x;
                            objState[row] = 2;
                            continue;
                        }

                        // Forests test remainder 1 of 25 instead of chance and need more than 40
                        // steps since the last scenery item; pick / (2 · chance) gives 0..2 before
                        // the level-parity offset.
                        if (pick % 25 == 1 && step - lastLeftBank > 40) {
                            lastLeftForest = step;
                            int x = spriteLeftExtent[row] - nextLevelRandomB(20) - 14;
                            if (x < minX) {
                                x = minX;
                            }

                            if (x > maxX) {
                                x = maxX;
                            }

                            objType[row] = (byte) (pick / (chance * 2) + (level % 2 == 0 ? 9 : 6));
                            objPhase[row] = 1;
                            objectX[row] = x;
                            objState[row] = 2;
                            continue;
                        }
                    }
                }

                // scenery on the right bank
                if (step - lastRightBank > 20 && step - lastRightForest > 20 && step > 72 && step < total - maxLowH) {
                    int minX = bankRight[rowAbove];
                    if (bankRight[row] > minX) {
                        minX = bankRight[row];
                    }

                    if (bankRight[rowBelow] > minX) {
                        minX = bankRight[rowBelow];
                    }

                    minX = minX + (maxLowW / 2 + 14);
                    int maxX = mode == 0 ? playerX + viewWidth : minX + viewWidth / 2 - maxLowW;
                    if (minX < maxX) {
                        int chance = 2 * maxLowW * 40 / (maxX - minX);
                        int pick = nextLevelRandomB(chance * 6);
                        if (pick % chance == 0 || step - lastRightBank < 70.0 && pick % chance == 1) {
                            lastRightBank = step;
                            int x = spriteRightExtent[row] + nextLevelRandomB(20) + 14;
                            if (x < minX) {
                                x = minX;
                            }

                            if (x > maxX) {
                                x = maxX;
                            }

                            objType[row] = (byte) (pick / chance);
                            objPhase[row] = 1;
                            objectX[row] = x;
                            objState[row] = 2;
                            continue;
                        }

                        if (pick % 25 == 1 && step - lastRightBank > 40) {
                            lastRightForest = step;
                            int x = spriteRightExtent[row] + nextLevelRandomB(20) + 14;
                            if (x < minX) {
                                x = minX;
                            }

                            if (x > maxX) {
                                x = maxX;
                            }

                            objType[row] = (byte) (pick / (chance * 2) + (level % 2 == 0 ? 9 : 6));
                            objPhase[row] = 1;
                            objectX[row] = x;
                            objState[row] = 2;
                            continue;
                        }
                    }
                }

                // pickups and hostiles on the water
                if (step > 90 && step < total - 144 && step - lastRiverObject > maxFlyH && (level > 10 || step < total - 180)) {
                    int pick = nextLevelRandomB(1000000000);
                    if (pick < fuelSpawnRate * 1E09) {
                        // Pickups also need their own height plus 10 steps since the last pickup
                        // and a distance of 180 steps from both ends. A placed fuel counts toward
                        // the end-of-section fuel rule.
                        if (step - lastPickup > spriteHeights[12] + 10 && step > 180 && step < total - 180 && tryPlaceObject(row, 12, level)) {
                            fuelCount++;
                            lastRiverObject = step;
                            lastPickup = step;
                            objType[row] = 12;
                            objPhase[row] = 1;
                            objState[row] = 5;
                            continue;
                        }
                    } else if (pick < bonusSpawnRate * 1E09) {
                        if (step - lastPickup > spriteHeights[13] + 10 && step > 180 && step < total - 180 && tryPlaceObject(row, 13, level)) {
                            lastRiverObject = step;
                            lastPickup = step;
                            objType[row] = 13;
                            objPhase[row] = 1;
                            objState[row] = 5;
                            continue;
                        }
                    } else if (pick < repairSpawnRate * 1E09) {
                        if (step - lastPickup > spriteHeights[14] + 10 && step > 180 && step < total - 180 && tryPlaceObject(row, 14, level)) {
                            lastRiverObject = step;
                            lastPickup = step;
                            objType[row] = 14;
                            objPhase[row] = 1;
                            objState[row] = 5;
                            continue;
                        }
                    } else if (pick < weaponSpawnRate * 1E09) {
                        if (step - lastPickup > spriteHeights[15] + 10 && step > 180 && step < total - 180 && tryPlaceObject(row, 15, level)) {
                            lastRiverObject = step;
                            lastPickup = step;
                            objType[row] = 15;
                            objPhase[row] = 1;
                            objState[row] = 5;
                            continue;
                        }
                    } else if (pick < shieldSpawnRate * 1E09) {
                        if (step - lastPickup > spriteHeights[16] + 10 && step > 180 && step < total - 180 && tryPlaceObject(row, 16, level)) {
                            lastRiverObject = step;
                            lastPickup = step;
                            objType[row] = 16;
                            objPhase[row] = 1;
                            objState[row] = 5;
                            continue;
                        }
                    } else if (pick < mineSpawnRate * 1E09) {
                        // Mines get no velocity and stay in phase 1; being below type 19 they are
                        // skipped by updateObjects.
                        if (tryPlaceObject(row, 18, level)) {
                            lastRiverObject = step;
                            objType[row] = 18;
                            objPhase[row] = 1;
                            objState[row] = 4;
                            continue;
                        }
                    } else if (pick < balloonSpawnRate * 1E09) {
                        if (tryPlaceObject(row, 21, level)) {
                            lastRiverObject = step;
                            objType[row] = 21;
                            objPhase[row] = 1;
                            objVelocity[row] = computeObjectVelocity(level, step, 21);
                            objState[row] = 4;
                            continue;
                        }
                    } else if (pick < shipSpawnRate * 1E09) {
                        // The ship sprite follows its direction: 20 for rightward, 19 for
                        // leftward, and a still ship faces by row parity. Helicopters (23/22) and
                        // shooters (27/26) use the same pattern.
                        if (tryPlaceObject(row, 20, level)) {
                            lastRiverObject = step;
                            objPhase[row] = 1;
                            objVelocity[row] = computeObjectVelocity(level, step, 20);
                            if (objVelocity[row] > 0) {
                                objType[row] = 20;
                            } else if (objVelocity[row] < 0) {
                                objType[row] = 19;
                            } else {
                                objType[row] = row % 2 == 0 ? (byte) 20 : (byte) 19;
                            }

                            objState[row] = 4;
                            continue;
                        }
                    } else if (pick < heliSpawnRate * 1E09) {
                        if (tryPlaceObject(row, 23, level)) {
                            lastRiverObject = step;
                            objPhase[row] = 1;
                            objVelocity[row] = computeObjectVelocity(level, step, 23);
                            if (objVelocity[row] > 0) {
                                objType[row] = 23;
                            } else if (objVelocity[row] < 0) {
                                objType[row] = 22;
                            } else {
                                objType[row] = row % 2 == 0 ? (byte) 23 : (byte) 22;
                            }

                            objState[row] = 4;
                            continue;
                        }
                    } else if (pick < shooterSpawnRate * 1E09 && tryPlaceObject(row, 27, level)) {
                        lastRiverObject = step;
                        objPhase[row] = 1;
                        objVelocity[row] = computeObjectVelocity(level, step, 27);
                        if (objVelocity[row] > 0) {
                            objType[row] = 27;
                        } else if (objVelocity[row] < 0) {
                            objType[row] = 26;
                        } else {
                            objType[row] = row % 2 == 0 ? (byte) 27 : (byte) 26;
                        }

                        // Shooters reload in 10..39 updates below level 15, 10..29 below 25 and
                        // 10..19 after; the first cooldown is random. Gaps adding up to a view
                        // width or more add 10 to the reload.
                        objTimer[row] = (byte) (nextLevelRandomB(level < 15 ? 30 : level < 25 ? 20 : 10) + 10);
                        objCooldown[row] = (byte) nextLevelRandomB(level < 15 ? 50 : level < 25 ? 30 : 15);
                        if (objLeftGap[row] + objRightGap[row] >= viewWidth) {
                            objTimer[row] += 10;
                        }

                        objState[row] = 4;
                        continue;
                    }
                }

                // planes and tanks
                if (step > 90 && step - lastAirObject > maxFlyH && step < total - 180) {
                    // This second draw uses the same cumulative scale as the first. A pick below
                    // shooterSpawnRate places nothing here, so plane and tank odds come from
                    // their share of the total but are rolled independently of the water objects.
                    int pick = nextLevelRandomB(1000000000);
                    // Planes appear at a random x in the view, or at a view edge in the last 360
                    // steps, fly 10 px per update right (type 35, even rows) or left (type 34),
                    // and wrap as updateObject does.
                    if (pick >= shooterSpawnRate * 1E09 && pick < planeSpawnRate * 1E09) {
                        lastAirObject = step;
                        objPhase[row] = 1;
                        if (step < total - 360) {
                            objectX[row] = homeX + nextLevelRandomB(viewWidth);
                        } else {
                            objectX[row] = row % 2 == 0 ? homeX : homeX + viewWidth;
                        }

                        if (row % 2 == 0) {
                            objVelocity[row] = 10;
                            objType[row] = 35;
                        } else {
                            objVelocity[row] = -10;
                            objType[row] = 34;
                        }

                        objState[row] = 1;
                        continue;
                    }

                    // Tanks look for land, not water: left and right take the outermost bank
                    // positions, and the island its innermost extent over the three rows, the
                    // opposite of tryPlaceObject.
                    if (pick >= planeSpawnRate * 1E09 && pick < tankSpawnRate * 1E09) {
                        int tankWidth = spriteWidths[31];
                        int margin = 5 + tankWidth / 2;
                        int islandMargin = margin + 5;
                        int above = row - spriteHeights[31] / 2;
                        int below = row + spriteHeights[31] / 2;
                        if (above < 0) {
                            above += 5040;
                        }

                        if (below >= 5040) {
                            below -= 5040;
                        }

                        int left = bankLeft[above];
                        if (bankLeft[row] < left) {
                            left = bankLeft[row];
                        }

                        if (bankLeft[below] < left) {
                            left = bankLeft[below];
                        }

                        int right = bankRight[above];
                        if (bankRight[row] > right) {
                            right = bankRight[row];
                        }

                        if (bankRight[below] > right) {
                            right = bankRight[below];
                        }

                        int islandLeft = obstacleTop[above];
                        int islandRight = obstacleBottom[above];
                        if (obstacleTop[row] < obstacleBottom[row]) {
                            if (obstacleTop[row] > islandLeft) {
                                islandLeft = obstacleTop[row];
                            }

                            if (obstacleBottom[row] < islandRight) {
                                islandRight = obstacleBottom[row];
                            }
                        }

                        if (obstacleTop[below] < obstacleBottom[below]) {
                            if (obstacleTop[below] > islandLeft) {
                                islandLeft = obstacleTop[below];
                            }

                            if (obstacleBottom[below] < islandRight) {
                                islandRight = obstacleBottom[below];
                            }
                        }

                        boolean placed;
                        // An island wide enough for two tanks plus margins gets a tank at one of
                        // its ends with a zero gap on the heading side, so its first move stops it
                        // and from then on it fires from there.
                        if (islandRight - islandLeft > islandMargin * 2 + tankWidth * 2) {
                            if (row % 2 == 0) {
                                objectX[row] = islandRight - tankWidth;
                                objVelocity[row] = 5;
                                objRightGap[row] = 0;
                            } else {
                                objectX[row] = islandLeft + tankWidth;
                                objVelocity[row] = -5;
                                objLeftGap[row] = 0;
                            }
                            placed = true;
                        } else if (row % 2 == 0 && left > homeX + tankWidth * 2 + margin) {
                            objectX[row] = homeX;
                            objVelocity[row] = 5;
                            objRightGap[row] = (short) (left - homeX - tankWidth);
                            placed = true;
                        } else if (right < homeX + viewWidth - tankWidth * 2 - margin) {
                            objectX[row] = homeX + viewWidth;
                            objVelocity[row] = -5;
                            objLeftGap[row] = (short) (homeX + viewWidth - right - tankWidth);
                            placed = true;
                        } else {
                            placed = false;
                        }

                        if (placed) {
                            if (objVelocity[row] > 0) {
                                objType[row] = 31;
                            } else {
                                objType[row] = 30;
                            }

                            lastAirObject = step;
                            objTimer[row] = (byte) (nextLevelRandomB(level < 15 ? 20 : level < 25 ? 15 : 10) + 30);
                            objCooldown[row] = 0;
                            objPhase[row] = 2;
                            objState[row] = 1;
                            // shell range depends on the width of the water the tank aims across
                            int halfSpan;
                            // Without an island the half width of the river is used. Tanks at or
                            // left of homeX, and leftward tanks inside the view, use the left
                            // channel; the rest use the right channel.
                            if (obstacleTop[row] >= obstacleBottom[row]) {
                                halfSpan = (bankRight[row] - bankLeft[row]) / 2;
                            } else if (objectX[row] <= homeX) {
                                halfSpan = (obstacleTop[row] - bankLeft[row]) / 2;
                            } else if (objectX[row] < homeX + viewWidth && objType[row] == 30) {
                                halfSpan = (obstacleTop[row] - bankLeft[row]) / 2;
                            } else {
                                halfSpan = (bankRight[row] - obstacleBottom[row]) / 2;
                            }

                            // objArc = (int)(sqrt(2d + 0.5) + 0.7) with d from 30 to halfSpan − 1,
                            // drawn from fixedRandomB. Example: d 30 gives 8.48, so 8; d 99 gives
                            // about 14.8, so 14. A halfSpan of 30 or less always gives 8.
                            objArc[row] = (byte) (Math.sqrt((30 + nextFixedRandomB(halfSpan - 30)) * 2 + 0.5) + 0.7);
                            continue;
                        }
                    }
                }

                // In the last 180 steps a section still without fuel tries every row until one
                // fits. Any row left without an object is set to group 0.
                if (step >= total - 180 && fuelCount <= 0 && tryPlaceObject(row, 12, level)) {
                    fuelCount++;
                    lastRiverObject = step;
                    lastPickup = step;
                    objType[row] = 12;
                    objPhase[row] = 1;
                    objState[row] = 5;
                } else {
                    objState[row] = 0;
                }
            }
        }

        // submarines hide between the hostiles of a lake section
        if (mode == 3) {
            // Scans from step 720 for hostile rows. When the gap since the previous hostile is
            // larger than a submarine plus maxFlyH, a submarine goes midway; lastHostile starts at
            // 720, so the first gap is measured from there.
            int lastHostile = 720;
            int placedCount = 0;
            for (int step = 720; step < total; step++) {
                int row = scrollHead + step - total;
                if (row < 0) {
                    row += 5040;
                }

                if (objState[row] == 4) {
                    if (step - lastHostile > submarineH + maxFlyH) {
                        int midRow = row - (step - lastHostile) / 2;
                        if (midRow < 0) {
                            midRow += 5040;
                        }

                        int midStep = (step + lastHostile) / 2;
                        int margin = 5 + submarineW / 2;
                        int islandMargin = margin + 5;
                        int above = midRow - submarineH / 2;
                        int below = midRow + submarineH / 2;
                        if (above < 0) {
                            above += 5040;
                        }

                        if (below >= 5040) {
                            below -= 5040;
                        }

                        int left = bankLeft[above];
                        if (bankLeft[midRow] > left) {
                            left = bankLeft[midRow];
                        }

                        if (bankLeft[below] > left) {
                            left = bankLeft[below];
                        }

                        int right = bankRight[above];
                        if (bankRight[midRow] < right) {
                            right = bankRight[midRow];
                        }

                        if (bankRight[below] < right) {
                            right = bankRight[below];
                        }

                        int islandLeft = obstacleTop[above];
                        int islandRight = obstacleBottom[above];
                        if (obstacleTop[midRow] < obstacleBottom[midRow]) {
                            if (obstacleTop[midRow] < islandLeft) {
                                islandLeft = obstacleTop[midRow];
                            }

                            if (obstacleBottom[midRow] > islandRight) {
                                islandRight = obstacleBottom[midRow];
                            }
                        }

                        if (obstacleTop[below] < obstacleBottom[below]) {
                            if (obstacleTop[below] < islandLeft) {
                                islandLeft = obstacleTop[below];
                            }

                            if (obstacleBottom[below] > islandRight) {
                                islandRight = obstacleBottom[below];
                            }
                        }

                        int span;
                        if (islandLeft < islandRight) {
                            span = islandLeft - left + (right - islandRight) - margin * 2 - islandMargin * 2;
                        } else {
                            span = right - left - margin * 2;
                        }

                        // Placement works like tryPlaceObject but without the minimum draw range,
                        // so any positive span succeeds.
                        boolean placed;
                        if (span <= 0) {
                            placed = false;
                        } else {
                            int offset = nextLevelRandomB(span);
                            if (islandLeft < islandRight && offset >= islandLeft - left - margin - islandMargin) {
                                enemies[placedCount].posX = islandRight + offset - (islandLeft - left) + margin + islandMargin * 2;
                            } else {
                                enemies[placedCount].posX = left + offset + margin;
                            }
                            placed = true;
                        }

                        if (placed) {
                            // posY is a step within the section, not a ring row; updateObjects
                            // converts it with scrollHead once run has moved scrollHead to this
                            // section's first row.
                            enemies[placedCount].posY = midStep;
                            // Speed 1.25..3.725 px per update (2.5 × 50..149 / 100). The heading
                            // is in radians, π/2 or 3π/2 by row parity.
                            enemies[placedCount].speed = 2.5 * (nextLevelRandomB(100) + 50) / 100.0;
                            enemies[placedCount].heading = midRow % 2 == 0 ? 1.5707963267948966 : 4.71238898038469;
                            enemies[placedCount].kind = 1;
                            // Reload period 30..44 updates; timer counts it down and is refilled
                            // from reloadTime.
                            enemies[placedCount].reloadTime = nextLevelRandomB(15) + 30;
                            enemies[placedCount].timer = enemies[placedCount].reloadTime;
                            // The parity of midStep sets which way the obstacle search in
                            // updateObjects turns.
                            enemies[placedCount].turnPositive = midStep % 2 == 0;

                            // Clears the five-point wake and its write slot.
                            for (int k = 0; k < 5; k++) {
                                enemies[placedCount].trailX[k] = 0;
                                enemies[placedCount].trailY[k] = 0;
                            }

                            enemies[placedCount].frame = 0;
                            placedCount++;
                        }

                        // The cap is level / 10 submarines, and never more than 10. Below level 10
                        // the cap is 0, so the scan stops at the first eligible gap with at most
                        // one placed; level 25 allows two.
                        if (placedCount >= level / 10 || placedCount >= 10) {
                            break;
                        }
                    }

                    lastHostile = step;
                }
            }

            // Unused slots get kind 0, which ends the update loop over enemies.
            for (int k = placedCount; k < 10; k++) {
                enemies[k].kind = 0;
            }
        }
    }

    /**
     * Sets the branch (state) of Tile index from the kind and state of the Tile before it, so
     * index must be at least 1. Kind 2, and kind 4 from state 0, give 0 after a left landing and 1
     * otherwise; kind 5 from a non-zero state gives 1 or 2 by the same flag. Example: previous
     * kind 2 and a right landing give 1.
     */
    private void propagateEventState(int index) {
        if (index > generatedUpTo) {
            extendEvents(index);
        }

        Tile previous = (Tile) events.elementAt(index - 1);
        Tile next = (Tile) events.elementAt(index);
        // Kinds 0, 3 and 8 pass the state on unchanged, and kind 1 resets it to 0.
        switch (previous.kind) {
            case 0:
            case 3:
            case 8:
                next.state = previous.state;
                return;
            case 1:
                next.state = 0;
                return;
            case 2:
                next.state = (short) (reverseFlag ? 0 : 1);
                return;
            case 4:
                if (previous.state == 0) {
                    next.state = (short) (reverseFlag ? 0 : 1);
                    return;
                }
                next.state = 2;
                return;
            case 5:
                if (previous.state == 0) {
                    next.state = 0;
                    return;
                }
                next.state = (short) (reverseFlag ? 1 : 2);
                return;
            // Kind 6 gives 1 only from state 2, and kind 7 gives 1 from any non-zero state; the
            // other cases give 0. Unknown kinds leave the next state unchanged.
            case 6:
                if (previous.state != 2) {
                    next.state = 0;
                    return;
                }
                break;
            case 7:
                if (previous.state == 0) {
                    next.state = 0;
                    return;
                }
                break;
            default:
                return;
        }

        next.state = 1;
    }

    /**
     * Worker loop. When generatePending is set it shapes section currentSection + 1 in the rows
     * before scrollHead, places its objects, shifts the scroll markers and clears the flag;
     * otherwise it sleeps sleepMillis.
     */
    public final void run() {
        while (true) {
            if (generatePending) {
                int mode = eventModeAt(currentSection + 1);
                int section = currentSection + 1;
                if (section > generatedUpTo) {
                    extendEvents(section);
                }

                // the section number and its branch decide the whole layout
                Tile tile = (Tile) events.elementAt(section);
                // Seed = 3 · section + state, one less in mode 2; e.g. section 12 with state 1
                // gives 37, or 36 in mode 2.
                long seedA = 0L + section * 3 + tile.state;
                long seedB = 0L + section * 3 + tile.state;
                if (eventModeAt(section) == 2) {
                    seedA -= 1L;
                    seedB -= 1L;
                }

                levelRandomA.setSeed(seedA);
                levelRandomB.setSeed(seedB);
                // fixedRandomB restarts at 0, so the tank arcs drawn in generateSection follow the
                // same sequence on each build.
                fixedRandomB.setSeed(0L);
                // Length in 360-row units from the previous section's number: 7 (2520 rows) for
                // lakes, 4 for sideways sections, 3 for the first, then 3..4, 3..5, 4..7, and
                // exactly 4 on every seventh.
                if (mode != 1 && mode != 2) {
                    if (mode == 3) {
                        sectionsPerTurn = 7;
                    } else if (currentSection <= 0) {
                        sectionsPerTurn = 3;
                    } else if (currentSection < 4) {
                        sectionsPerTurn = nextLevelRandomA(2) + 7 - 4;
                    } else if (currentSection < 7) {
                        sectionsPerTurn = nextLevelRandomA(3) + 7 - 4;
                    } else if (currentSection % 7 != 0) {
                        sectionsPerTurn = nextLevelRandomA(4) + 7 - 3;
                    } else {
                        sectionsPerTurn = 4;
                    }
                } else {
                    sectionsPerTurn = 4;
                }

                int level = currentSection + 1;
                int levelMode = eventModeAt(level);
                double bonusWeight = 17.0;
                double repairWeight = 8.0;
                double weaponWeight = 5.0;
                double shieldWeight = 5.0;
                double mineWeight = 17.0;
                double balloonWeight = 23.0;
                double shipWeight = 23.0;
                double heliWeight = 23.0;
                double shooterWeight = 7.0;
                double planeWeight = 3.0;
                double tankWeight = 4.0;
                if (level > 70) {
                    shooterWeight = 8.0;
                    planeWeight = 3.5;
                    tankWeight = 4.5;
                    mineWeight = 16.0;
                    heliWeight = 22.0;
                }

                if (level > 80) {
                    shooterWeight += 1.0;
                    planeWeight += 0.5;
                    tankWeight += 0.5;
                    shipWeight = 22.0;
                    heliWeight -= 1.0;
                }

                if (level > 90) {
                    shooterWeight += 1.0;
                    planeWeight += 0.5;
                    tankWeight += 0.5;
                    balloonWeight = 22.0;
                    mineWeight -= 1.0;
                }

                // The per-row hostile and pickup chances ramp linearly from 0.015 and 0.01 at
                // level 0 to their limits at level 75, with lakes aiming much higher. Example at
                // level 30 in mode 0: hostile 0.015 + 30 · 0.075 / 75 = 0.045, pickup about 0.01 −
                // 0.00133 = 0.00867.
                double hostileLimit = levelMode == 3 ? 0.85 : 0.09;
                double pickupLimit = levelMode == 3 ? 0.15 : 0.006666666666666667;
                double hostileChance;
                double pickupChance;
                if (level >= 75) {
                    hostileChance = hostileLimit;
                    pickupChance = pickupLimit;
                } else {
                    hostileChance = 0.015 + level * (hostileLimit - 0.015) / 75.0;
                    pickupChance = 0.01 + level * (pickupLimit - 0.01) / 75.0;
                }

                // After level 5 outside lakes both chances vary by −30 % to +29.4 %: (r − 50) · 2
                // runs −100..98, times 0.3 %. One of 15 draws then boosts one hostile type; 7
                // cases change a weight and the rest none.
                if (level > 5 && levelMode != 3) {
                    hostileChance += (nextLevelRandomB(100) - 50 << 1) * 0.3 * hostileChance / 100.0;
                    pickupChance += (nextLevelRandomB(100) - 50 << 1) * 0.3 * pickupChance / 100.0;
                    switch (nextLevelRandomB(15)) {
                        case 0:
                            mineWeight *= 10.0;
                            hostileChance *= 1.3;
                            break;
                        case 1:
                            balloonWeight *= 5.0;
                            break;
                        case 2:
                            shipWeight *= 5.0;
                            break;
                        case 3:
                            heliWeight *= 5.0;
                            break;
                        case 4:
                            shooterWeight *= 5.0;
                            break;
                        case 5:
                            planeWeight *= 3.0;
                            break;
                        case 6:
                            tankWeight *= 5.0;
                            break;
                        default:
                            break;
                    }
                }

                // Types unlock by level: repair, weapon and shield from 30, mines from 15, bonus
                // from 10, planes and shooters from 8. Shooters are halved below 10, tanks are
                // halved below 6 and absent below 3, and balloons are halved at level 2 and absent
                // below it.
                if (level < 30) {
                    repairWeight = 0.0;
                    weaponWeight = 0.0;
                    shieldWeight = 0.0;
                }

                if (level < 15) {
                    mineWeight = 0.0;
                }

                if (level < 10) {
                    bonusWeight = 0.0;
                    shooterWeight /= 2.0;
                }

                if (level < 8) {
                    planeWeight = 0.0;
                    shooterWeight = 0.0;
                }

                if (level < 6) {
                    tankWeight /= 2.0;
                }

                if (level < 3) {
                    tankWeight = 0.0;
                    balloonWeight /= 2.0;
                }

                if (level < 2) {
                    balloonWeight = 0.0;
                }

                // Lakes get no planes and no bonus, and a quarter of the shooter weight.
                if (levelMode == 3) {
                    planeWeight = 0.0;
                    shooterWeight /= 4.0;
                    bonusWeight = 0.0;
                }

                // Each unit turns a weight into a per-row probability: pickups share pickupChance
                // in proportion to their weights, with fuel fixed at 65, and hostiles share
                // hostileChance.
                double pickupUnit = pickupChance / (bonusWeight + 65.0 + repairWeight + weaponWeight + shieldWeight);
                double hostileUnit = hostileChance / (mineWeight + balloonWeight + shipWeight + heliWeight + shooterWeight + tankWeight + planeWeight);
                // Each weight feeds the spawn rate of the same name (mineWeight → type 18,
                // mine.png; balloonWeight → type 21, baloon.png). Type 12 (fuel) always weighs
                // 65. Worked example, level 1, mode 0: hostileChance = 0.015 + 0.075/75 = 0.016
                // and pickupChance ≈ 0.00996. Only ship and heli weigh anything (23 + 23). A row
                // then has about a 1.0% chance of fuel, 0.8% of a ship and 0.8% of a helicopter.
                fuelSpawnRate = pickupUnit * 65.0;
                bonusSpawnRate = bonusWeight * pickupUnit;
                repairSpawnRate = repairWeight * pickupUnit;
                weaponSpawnRate = weaponWeight * pickupUnit;
                shieldSpawnRate = shieldWeight * pickupUnit;
                mineSpawnRate = mineWeight * hostileUnit;
                balloonSpawnRate = balloonWeight * hostileUnit;
                shipSpawnRate = shipWeight * hostileUnit;
                heliSpawnRate = heliWeight * hostileUnit;
                shooterSpawnRate = shooterWeight * hostileUnit;
                planeSpawnRate = planeWeight * hostileUnit;
                tankSpawnRate = tankWeight * hostileUnit;
                // turn the weights into cumulative thresholds
                bonusSpawnRate += fuelSpawnRate;
                repairSpawnRate += bonusSpawnRate;
                weaponSpawnRate += repairSpawnRate;
                shieldSpawnRate += weaponSpawnRate;
                mineSpawnRate += shieldSpawnRate;
                balloonSpawnRate += mineSpawnRate;
                shipSpawnRate += balloonSpawnRate;
                heliSpawnRate += shipSpawnRate;
                shooterSpawnRate += heliSpawnRate;
                planeSpawnRate += shooterSpawnRate;
                // The last threshold equals pickupChance + hostileChance, so draws above it place
                // nothing from the first draw.
                tankSpawnRate += planeSpawnRate;

                // Terrain state: wiggle and drift are piecewise targets blended over rows, widths
                // are half river widths in pixels (multiples of 28), and the decoration and island
                // pairs hold previous and next values blended with smoothstep.
                int terrainMode = eventModeAt(level);
                int prevMode = eventModeAt(level - 1);
                boolean islandShiftArmed = true;
                int riverShift = 0;
                int jitter = 0;
                int islandSqueeze = 0;
                int decorStart = 0;
                int decorEnd = 0;
                int islandOffset = 0;
                int wiggleEnd = 0;
                int wiggleStart = 0;
                int wiggleTarget = 0;
                int wigglePrev = 0;
                int driftEnd = 0;
                int driftStart = 0;
                int driftTarget = 0;
                int driftPrev = 0;
                int widthSwitchAt = 0;
                int widthBlendStart = 0;
                int widthSwitchAfter = 72;
                // Lakes start 280 px to each side and other sections 56; island distances start at
                // 112 px from each bank in lakes and 224 elsewhere.
                int halfWidth = terrainMode == 3 ? 280 : 56;
                int prevHalfWidth = terrainMode == 3 ? 280 : 56;
                int nextHalfWidth = terrainMode == 3 ? 280 : 56;
                int leftDecorPrev = 56;
                int leftDecorNext = 56;
                int rightDecorPrev = 56;
                int rightDecorNext = 56;
                int islandEnd = 0;
                int islandStart = 0;
                int islandLeftNext = terrainMode == 3 ? 112 : 224;
                int islandLeftPrev = terrainMode == 3 ? 112 : 224;
                int islandRightNext = terrainMode == 3 ? 112 : 224;
                int islandRightPrev = terrainMode == 3 ? 112 : 224;
                // Sideways sections set facingRight from mode 1 and move every bank 224 px that
                // way.
                if (terrainMode == 1 || terrainMode == 2) {
                    facingRight = terrainMode == 1;
                    riverShift = facingRight ? 224 : -224;
                }

                // The section fills total rows, ending just before the current scrollHead.
                int total = 360 * sectionsPerTurn;
                for (int step = 0; step < total; step++) {
                    // Yields every 720 rows so the game thread gets time during long builds.
                    if (step > 0 && step % 720 == 0) {
                        Thread.yield();
                    }

                    // block counts 72-row units within the section and selects the per-block
                    // tables for lakes and sideways sections.
                    int block = step / 72;
                    // This draw happens on every row; every third row it becomes the ±1 px jitter
                    // added to the wiggle.
                    int wiggleDir = nextLevelRandomA(3) - 1;
                    if (step % 3 == 0) {
                        jitter = wiggleDir;
                    }

                    // Wiggle is a small sway toward a target of −8, 0 or 8 px, renewed every 20,
                    // 40 or 60 rows. If the last segment fell by more than 8 px a new −8 becomes
                    // 0, and after a rise of more than 8 px a new +8 becomes 0. The first segment
                    // is 40 rows at 0 and the last one ends at 0.
                    if (wiggleEnd - step <= 0) {
                        int wiggleUnits;
                        if (wiggleEnd == 0) {
                            wiggleUnits = 2;
                            wiggleDir = 0;
                        } else {
                            wiggleUnits = nextLevelRandomA(3) + 1;
                            if (wigglePrev - wiggleTarget > 8 && wiggleDir == -1) {
                                wiggleDir = 0;
                            }

                            if (wigglePrev - wiggleTarget < -8 && wiggleDir == 1) {
                                wiggleDir = 0;
                            }
                        }

                        wigglePrev = wiggleTarget;
                        wiggleTarget = wiggleDir << 3;
                        wiggleStart = wiggleEnd;
                        if (total > step + wiggleUnits * 20) {
                            wiggleEnd = step + wiggleUnits * 20;
                        } else {
                            wiggleEnd = total;
                            wiggleTarget = 0;
                        }
                    }

                    int wiggle;
                    // Linear from wigglePrev to wiggleTarget, reaching the target 3 rows before
                    // the segment ends. Example: prev 0, target 8, a 40-row segment from step 0:
                    // step 21 gives −8 · 16 / 37 + 8 = −3 + 8 = 5, plus jitter.
                    if (wiggleEnd - step <= 3) {
                        wiggle = wiggleTarget + jitter;
                    } else {
                        wiggle = (wigglePrev - wiggleTarget) * (wiggleEnd - step - 3) / (wiggleEnd - wiggleStart - 3) + wiggleTarget + jitter;
                    }

                    // Drift shifts the whole river toward a target of −42..42 px in steps of 21
                    // and holds each one 120..840 rows. It is limited to ±21 while the half width
                    // passes 168 px, and the first segment is 120 rows at 0.
                    if (driftEnd - step <= 0) {
                        int driftDir;
                        int driftUnits;
                        if (driftEnd == 0) {
                            driftDir = 0;
                            driftUnits = 1;
                        } else {
                            driftDir = nextLevelRandomA(5) - 2;
                            driftUnits = nextLevelRandomA(7) + 1;
                        }

                        if (halfWidth > 168 || nextHalfWidth > 168) {
                            if (driftDir < -1) {
                                driftDir = -1;
                            }

                            if (driftDir > 1) {
                                driftDir = 1;
                            }
                        }

                        driftPrev = driftTarget;
                        driftTarget = driftDir * 21;
                        driftStart = driftEnd;
                        if (total > step + driftUnits * 120) {
                            driftEnd = step + driftUnits * 120;
                        } else {
                            driftEnd = total;
                            driftTarget = 0;
                        }
                    }

                    int offset;
                    // Blends like the wiggle but reaches the target 20 rows before the end; offset
                    // is the total sideways shift of the river centre.
                    if (driftEnd - step <= 20) {
                        offset = driftTarget + wiggle;
                    } else {
                        offset = (driftPrev - driftTarget) * (driftEnd - step - 20) / (driftEnd - driftStart - 20) + driftTarget + wiggle;
                    }

                    // At widthSwitchAt a new width is chosen: widthUnits × 28 px of half width,
                    // held lengthUnits × 72 rows. Widths run one segment ahead: the value chosen
                    // now becomes current at the next switch, so the island rules below can see
                    // the coming change.
                    if (step - widthSwitchAt >= 0) {
                        int widthUnits = terrainMode == 3 ? 10 : 2;
                        int lengthUnits = 1;
                        if (step > 0) {
                            if (terrainMode == 0) {
                                // occasionally cut a diagonal channel through one bank
                                if (widthSwitchAt - widthBlendStart >= 360 && level > 12 && prevMode != 3) {
                                    int cutKind = nextLevelRandomA(4);
                                    int angle = cutKind % 2 == 0 ? 60 : 50;
                                    int cutWidth = cutKind % 2 == 0 ? 3 : 2;
                                    // cutLength is 259.2 minus the channel width along the cut:
                                    // (int)(259.2 − 3 / sin 60°) = 255 or (int)(259.2 − 2 / sin
                                    // 50°) = 256.
                                    int cutLength = (int) (259.2 - cutWidth / Math.sin(angle * 3.141592653589793 / 180.0));
                                    int cutRow = scrollHead + step - total;
                                    if (cutRow < 0) {
                                        cutRow += 5040;
                                    }

                                    boolean clear = false;
                                    if (cutRow > 259.2) {
                                        clear = true;
                                        for (int k = 1; k <= 259.2; k++) {
                                            if (obstacleTop[cutRow - k] < obstacleBottom[cutRow - k]) {
                                                clear = false;
                                                break;
                                            }
                                        }
                                    }

                                    if (clear) {
                                        double tan = Math.tan(angle * 3.141592653589793 / 180.0);
                                        // The channel is cutWidth × 28 px measured across the
                                        // slant: 3 × 28 / cos 60° = 168 px or 2 × 28 / cos 50° ≈
                                        // 87 px.
                                        int channelWidth = (int) (cutWidth * 28 / Math.cos(angle * 3.141592653589793 / 180.0));
                                        // Kinds 0 and 1 cut the right bank: it is pushed out by
                                        // tan(angle) · (259.2 − k), about 447 px at k = 1 for 60°,
                                        // and the strip of the old bank becomes an island up to
                                        // the channel. Kinds 2 and 3 do the same on the left; rows
                                        // beyond cutLength are pushed without an island.
                                        if (cutKind <= 1) {
                                            for (int k = 1; k <= cutLength; k++) {
                                                obstacleTop[cutRow - k] = bankRight[cutRow - k] + 7;
                                                bankRight[cutRow - k] = (int) (bankRight[cutRow - k] + tan * (259.2 - k));
                                                obstacleBottom[cutRow - k] = bankRight[cutRow - k] + 7 - channelWidth;
                                            }

                                            for (int k = cutLength + 1; k <= 259.2; k++) {
                                                bankRight[cutRow - k] = (int) (bankRight[cutRow - k] + tan * (259.2 - k));
                                            }
                                        } else {
                                            for (int k = 1; k <= cutLength; k++) {
                                                obstacleBottom[cutRow - k] = bankLeft[cutRow - k] - 7;
                                                bankLeft[cutRow - k] = (int) (bankLeft[cutRow - k] - tan * (259.2 - k));
                                                obstacleTop[cutRow - k] = bankLeft[cutRow - k] - 7 + channelWidth;
                                            }

                                            for (int k = cutLength + 1; k <= 259.2; k++) {
                                                bankLeft[cutRow - k] = (int) (bankLeft[cutRow - k] - tan * (259.2 - k));
                                            }
                                        }
                                    }
                                }

                                // Straight sections draw the next width from a table chosen by
                                // level: pick 0..14 maps to 1..8 units. A 1-unit river comes only
                                // from level 5 on and never on levels ending in 2.
                                int pick = nextLevelRandomA(15);
                                int units;
                                if (level < 5) {
                                    switch (pick) {
                                        case 0:
                                            units = 2;
                                            break;
                                        case 1:
                                            units = 3;
                                            break;
                                        case 2:
                                            units = 4;
                                            break;
                                        case 3:
                                        case 4:
                                        case 5:
                                            units = 5;
                                            break;
                                        case 6:
                                        case 7:
                                        case 8:
                                        case 9:
                                            units = 6;
                                            break;
                                        case 10:
                                        case 11:
                                        case 12:
                                        case 13:
                                        case 14:
                                            units = 7;
                                            break;
                                        default:
                                            units = 1;
                                            break;
                                    }
                                } else if (level % 10 == 2) {
                                    switch (pick) {
                                        case 0:
                                        case 1:
                                            units = 4;
                                            break;
                                        case 2:
                                            units = 6;
                                            break;
                                        case 3:
                                        case 4:
                                        case 5:
                                            units = 7;
                                            break;
                                        case 6:
                                        case 7:
                                        case 8:
                                        case 9:
                                        case 10:
                                        case 11:
                                        case 12:
                                        case 13:
                                        case 14:
                                            units = 8;
                                            break;
                                        default:
                                            units = 1;
                                            break;
                                    }
                                } else if (level % 3 != 0) {
                                    switch (pick) {
                                        case 0:
                                        case 1:
                                            units = 1;
                                            break;
                                        case 2:
                                            units = 3;
                                            break;
                                        case 3:
                                            units = 4;
                                            break;
                                        case 4:
                                        case 5:
                                        case 6:
                                            units = 5;
                                            break;
                                        case 7:
                                        case 8:
                                        case 9:
                                        case 10:
                                            units = 6;
                                            break;
                                        case 11:
                                        case 12:
                                        case 13:
                                        case 14:
                                            units = 7;
                                            break;
                                        default:
                                            units = 1;
                                            break;
                                    }
                                } else {
                                    switch (pick) {
                                        case 0:
                                        case 1:
                                        case 2:
                                            units = 1;
                                            break;
                                        case 3:
                                            units = 3;
                                            break;
                                        case 4:
                                            units = 4;
                                            break;
                                        case 5:
                                        case 6:
                                            units = 5;
                                            break;
                                        case 7:
                                        case 8:
                                        case 9:
                                            units = 6;
                                            break;
                                        case 10:
                                        case 11:
                                        case 12:
                                        case 13:
                                            units = 7;
                                            break;
                                        case 14:
                                            units = 8;
                                            break;
                                        default:
                                            units = 1;
                                            break;
                                    }
                                }

                                widthUnits = units;
                                // Straight segments last 1..6 units of 72 rows.
                                lengthUnits = nextLevelRandomA(6) + 1;
                            } else if (terrainMode == 3) {
                                lengthUnits = block < 9 ? 1 : nextLevelRandomA(2) + 1;
                                if (block < 6) {
                                    widthUnits = nextLevelRandomA(2) + 11;
                                } else if (block >= 8) {
                                    if (block < 10) {
                                        widthUnits = 11;
                                    } else if (block < 14) {
                                        widthUnits = nextLevelRandomA(3) + 10;
                                    } else if (block < 29) {
                                        widthUnits = nextLevelRandomA(3) + 8;
                                    } else if (block < 31) {
                                        widthUnits = nextLevelRandomA(3) + 5;
                                    } else {
                                        widthUnits = nextLevelRandomA(3) + 2;
                                    }
                                } else {
                                    widthUnits = 10;
                                }
                            } else {
                                lengthUnits = nextLevelRandomA(2) + 1;
                                if (block < 5) {
                                    widthUnits = nextLevelRandomA(block) + 3;
                                } else if (block < 7) {
                                    widthUnits = nextLevelRandomA(2) + 5;
                                } else if (block < 9) {
                                    widthUnits = 6;
                                } else if (block < 11) {
                                    widthUnits = nextLevelRandomA(2) + 6;
                                } else if (block < 13) {
                                    widthUnits = nextLevelRandomA(2) + 8;
                                } else if (block < 17) {
                                    widthUnits = nextLevelRandomA(2) + 10;
                                } else {
                                    widthUnits = 10;
                                }
                            }
                        }

                        // A 1-unit (28 px) river is limited: long ones become 3 units, ones
                        // running into the last two units of the section become 2, and right after
                        // a short segment that was 168 px or wider it becomes 2.
                        if (widthUnits == 1) {
                            if (lengthUnits > 3 + (level % 3 == 0 ? 1 : 0)) {
                                widthUnits = 3;
                            }

                            if (widthSwitchAfter + (lengthUnits + 2) * 72 >= total) {
                                widthUnits = 2;
                            }

                            if (widthSwitchAfter - widthSwitchAt <= 72 && nextHalfWidth >= 168) {
                                widthUnits = 2;
                            }
                        }

                        // Wide segments in straight sections last at least 144 rows.
                        if (widthUnits >= 7 && lengthUnits == 1 && terrainMode == 0) {
                            lengthUnits = 2;
                        }

                        prevHalfWidth = halfWidth;
                        halfWidth = nextHalfWidth;
                        nextHalfWidth = widthUnits * 28;
                        // Straight sections do not repeat a width in mid-section: an equal width
                        // grows by 28, up to 224. Near the end, widths of 8 units or more drop to
                        // 196.
                        if (terrainMode == 0) {
                            if (widthSwitchAfter + lengthUnits * 72 < total - 180) {
                                if (halfWidth == nextHalfWidth) {
                                    nextHalfWidth += 28;
                                    if (nextHalfWidth > 224) {
                                        nextHalfWidth = 224;
                                    }
                                }
                            } else if (widthUnits >= 8) {
                                nextHalfWidth = 196;
                            }
                        }

                        widthBlendStart = widthSwitchAt;
                        widthSwitchAt = widthSwitchAfter;
                        // A widening of 56 px or more also gets at least two length units.
                        if (nextHalfWidth - halfWidth >= 56 && lengthUnits == 1 && terrainMode == 0) {
                            lengthUnits = 2;
                        }

                        // The segment ends after its length, else is shortened to 144 rows, else
                        // runs to the section end, where the next width is 56 px, or 280 in
                        // sideways sections.
                        if (total > widthSwitchAt + lengthUnits * 72) {
                            widthSwitchAfter = widthSwitchAt + lengthUnits * 72;
                        } else if (total > widthSwitchAt + 144) {
                            widthSwitchAfter = widthSwitchAt + 144;
                        } else {
                            widthSwitchAfter = total;
                            nextHalfWidth = terrainMode != 1 && terrainMode != 2 ? 56 : 280;
                        }
                    }

                    int currentHalfWidth;
                    // Smoothstep over 72 rows: w = prev + (cur − prev) · b²(3 − 2b). Example: 56
                    // to 112, 36 rows in: b = 0.5 gives 56 + 56 · 0.5 = 84.
                    if (step - widthBlendStart < 72) {
                        float blend = (step - widthBlendStart) / 72.0F;
                        currentHalfWidth = (int) ((halfWidth - prevHalfWidth) * blend * blend * (3.0F - blend * 2.0F)) + prevHalfWidth;
                    } else {
                        currentHalfWidth = halfWidth;
                    }

                    // Decoration widths of 0..112 px per bank are renewed every 72 rows;
                    // nextLevelRandomB(1) always returns 0 but still takes a draw.
                    if (decorEnd - step <= 0) {
                        leftDecorPrev = leftDecorNext;
                        rightDecorPrev = rightDecorNext;
                        leftDecorNext = nextLevelRandomB(5) * 28;
                        rightDecorNext = nextLevelRandomB(5) * 28;
                        decorStart = decorEnd;
                        decorEnd += (nextLevelRandomB(1) + 1) * 72;
                    }

                    int leftDecor;
                    int rightDecor;
                    if (step - decorStart < 72) {
                        float blend = (step - decorStart) / 72.0F;
                        leftDecor = (int) ((leftDecorNext - leftDecorPrev) * blend * blend * (3.0F - blend * 2.0F)) + leftDecorPrev;
                        rightDecor = (int) ((rightDecorNext - rightDecorPrev) * blend * blend * (3.0F - blend * 2.0F)) + rightDecorPrev;
                    } else {
                        leftDecor = leftDecorNext;
                        rightDecor = rightDecorNext;
                    }

                    // Island distances say how far the island edges sit in from each bank, in 28
                    // px units, renewed every 45 or 90 rows. A row has an island only where they
                    // add up to less than the river width, and the default 8 + 8 units (448 px) is
                    // not less than any straight-river width.
                    if (islandEnd - step <= 0) {
                        int islandUnits = nextLevelRandomA(2) + 1;
                        int leftPick = nextLevelRandomA(6);
                        int rightPick = nextLevelRandomA(6);
                        int leftUnits = 8;
                        int rightUnits = 8;
                        // Straight-section islands come from level 4, away from the first 180 and
                        // the last 270 rows, and not during a large width change.
                        if ((step - widthBlendStart >= 120 || halfWidth - prevHalfWidth <= 56 && halfWidth - prevHalfWidth >= -56)
                                && (widthSwitchAt - step >= 80 || nextHalfWidth - halfWidth >= -56 && nextHalfWidth - halfWidth <= 56) && step > 180
                                && step < total - 270 && level >= 4 && terrainMode == 0) {
                            // From level 8, except on every fifth level and at the widest river,
                            // distances are 3..8 units instead of 4..9.
                            if (level >= 8 && level % 5 != 0 && halfWidth != 224) {
                                leftUnits = leftPick + 3;
                                rightUnits = rightPick + 3;
                            } else {
                                leftUnits = leftPick + 4;
                                rightUnits = rightPick + 4;
                            }

                            // Before a narrowing of more than 56 px the distances are raised so
                            // the island closes in time: at least 6 units and a single island unit
                            // within 150 rows of the switch, 5 within 200, 4 within 250.
                            if (halfWidth - nextHalfWidth > 56) {
                                if (widthSwitchAt - step < 150) {
                                    if (leftUnits < 6) {
                                        leftUnits = 6;
                                    }

                                    if (rightUnits < 6) {
                                        rightUnits = 6;
                                    }

                                    islandUnits = 1;
                                } else if (widthSwitchAt - step < 200) {
                                    if (leftUnits < 5) {
                                        leftUnits = 5;
                                    }

                                    if (rightUnits < 5) {
                                        rightUnits = 5;
                                    }
                                } else if (widthSwitchAt - step < 250) {
                                    if (leftUnits < 4) {
                                        leftUnits = 4;
                                    }

                                    if (rightUnits < 4) {
                                        rightUnits = 4;
                                    }
                                }
                            }

                            if (halfWidth - nextHalfWidth == 56 && widthSwitchAt - step < 150) {
                                if (leftUnits < 5) {
                                    leftUnits = 5;
                                }

                                if (rightUnits < 5) {
                                    rightUnits = 5;
                                }
                            }
                        }

                        // Lake islands by block: 4 units at block 0, 6..9 before block 7, 3 at
                        // blocks 7–8, then a growing spread, and 8 from block 31. Sideways
                        // sections use high distances until block 19 and 4 units after.
                        if (terrainMode == 3) {
                            islandUnits = block < 9 ? 1 : nextLevelRandomA(2) + 1;
                            if (block != 0) {
                                if (block < 7) {
                                    leftUnits = 6 + nextLevelRandomA(4);
                                    rightUnits = 6 + nextLevelRandomA(4);
                                } else if (block < 9) {
                                    leftUnits = 3;
                                    rightUnits = 3;
                                } else if (block < 13) {
                                    leftUnits = block - 4 + nextLevelRandomA(block - 4);
                                    rightUnits = block - 4 + nextLevelRandomA(block - 4);
                                } else if (block < 31) {
                                    leftUnits = 3 + nextLevelRandomA(9);
                                    rightUnits = 3 + nextLevelRandomA(9);
                                } else {
                                    leftUnits = 8;
                                    rightUnits = 8;
                                }
                            } else {
                                leftUnits = 4;
                                rightUnits = 4;
                            }
                        } else if (terrainMode == 1 || terrainMode == 2) {
                            islandUnits = 1;
                            if (block < 15) {
                                leftUnits = nextLevelRandomA(4) + 7;
                                rightUnits = nextLevelRandomA(4) + 7;
                            } else if (block < 16) {
                                leftUnits = 10;
                                rightUnits = 10;
                            } else if (block < 17) {
                                leftUnits = nextLevelRandomA(2) + 7;
                                rightUnits = nextLevelRandomA(2) + 7;
                            } else if (block < 18) {
                                leftUnits = nextLevelRandomA(3) + 6;
                                rightUnits = nextLevelRandomA(3) + 6;
                            } else if (block < 19) {
                                leftUnits = nextLevelRandomA(2) + 6;
                                rightUnits = nextLevelRandomA(2) + 6;
                            } else {
                                leftUnits = 4;
                                rightUnits = 4;
                            }
                        }

                        // Keeps distances from turning back: one that was growing cannot shrink in
                        // the next segment, and one that was shrinking cannot grow unless the new
                        // value is 7 units or more. Sideways sections skip this from block 18.
                        if (terrainMode == 0 || terrainMode == 3 || block < 18) {
                            if (islandLeftPrev < islandLeftNext && leftUnits * 28 < islandLeftNext) {
                                leftUnits = islandLeftNext / 28;
                            }

                            if (islandLeftPrev > islandLeftNext && leftUnits * 28 > islandLeftNext && leftUnits < 7) {
                                leftUnits = islandLeftNext / 28;
                            }

                            if (islandRightPrev < islandRightNext && rightUnits * 28 < islandRightNext) {
                                rightUnits = islandRightNext / 28;
                            }

                            if (islandRightPrev > islandRightNext && rightUnits * 28 > islandRightNext && rightUnits < 7) {
                                rightUnits = islandRightNext / 28;
                            }
                        }

                        islandLeftPrev = islandLeftNext;
                        islandLeftNext = leftUnits * 28;
                        islandRightPrev = islandRightNext;
                        islandRightNext = rightUnits * 28;
                        // Each distance changes by at most 84 px (3 units) per segment.
                        if (islandLeftNext - islandLeftPrev > 84) {
                            islandLeftNext = islandLeftPrev + 84;
                        }

                        if (islandLeftPrev - islandLeftNext > 84) {
                            islandLeftNext = islandLeftPrev - 84;
                        }

                        if (islandRightNext - islandRightPrev > 84) {
                            islandRightNext = islandRightPrev + 84;
                        }

                        if (islandRightPrev - islandRightNext > 84) {
                            islandRightNext = islandRightPrev - 84;
                        }

                        // islandSqueeze is the island width left by the previous choice: positive
                        // means open. If the new distances would open a closed island neither may
                        // grow, and if they would close an open one neither may shrink.
                        if (currentHalfWidth * 2 > islandLeftNext + islandRightNext && islandSqueeze <= 0) {
                            if (islandLeftNext > islandLeftPrev) {
                                islandLeftNext = islandLeftPrev;
                            }

                            if (islandRightNext > islandRightPrev) {
                                islandRightNext = islandRightPrev;
                            }
                        }

                        if (currentHalfWidth * 2 <= islandLeftNext + islandRightNext && islandSqueeze > 0) {
                            if (islandLeftNext < islandLeftPrev) {
                                islandLeftNext = islandLeftPrev;
                            }

                            if (islandRightNext < islandRightPrev) {
                                islandRightNext = islandRightPrev;
                            }
                        }

                        islandSqueeze = currentHalfWidth * 2 - islandLeftNext - islandRightNext;
                        islandStart = islandEnd;
                        // Segments last 45 or 90 rows (lakes: 45 before block 9), cut at the
                        // section end.
                        if (total > step + islandUnits * 45) {
                            islandEnd = step + islandUnits * 45;
                        } else {
                            islandEnd = total;
                        }
                    }

                    // Smoothstep again; islandEnd always exceeds islandStart here, so the divisor
                    // is positive.
                    float islandBlend = (float) (step - islandStart) / (islandEnd - islandStart);
                    int islandLeft = (int) ((islandLeftNext - islandLeftPrev) * islandBlend * islandBlend * (3.0F - islandBlend * 2.0F)) + islandLeftPrev;
                    int islandRight = (int) ((islandRightNext - islandRightPrev) * islandBlend * islandBlend * (3.0F - islandBlend * 2.0F)) + islandRightPrev;
                    int row = scrollHead + step - total;
                    if (row < 0) {
                        row += 5040;
                    }

                    // The banks sit at the view centre ± the blended half width, moved by drift
                    // and wiggle and placed relative to homeX.
                    bankLeft[row] = viewWidth / 2 - currentHalfWidth + offset + homeX;
                    bankRight[row] = viewWidth / 2 + currentHalfWidth + offset + homeX;
                    // Straight rivers are clamped 3 px inside the view, with the ±1 jitter added
                    // to the clamped edge.
                    if (terrainMode == 0) {
                        if (bankLeft[row] < homeX + 3) {
                            bankLeft[row] = homeX + jitter + 3;
                        }

                        if (bankRight[row] > homeX + viewWidth - 3) {
                            bankRight[row] = homeX + jitter - 3 + viewWidth;
                        }
                    } else if (terrainMode == 3 && step >= 792) {
                        int prevRow = scrollHead + step - 1 - total;
                        if (prevRow < 0) {
                            prevRow += 5040;
                        }

                        if (obstacleBottom[prevRow] + 7 < obstacleTop[prevRow]) {
                            if (islandShiftArmed) {
                                int shiftRange = (step - 792) * (2520 - step) * 28 / 103680;
                                islandOffset = nextLevelRandomA(shiftRange * 2) - shiftRange;
                                islandShiftArmed = false;
                            }
                        } else {
                            islandShiftArmed = true;
                        }
                    } else if (terrainMode == 1 || terrainMode == 2) {
                        bankLeft[row] += riverShift;
                        bankRight[row] += riverShift;
                    }

                    // The island edges are the banks moved inward by the blended distances and
                    // shifted by islandOffset.
                    obstacleTop[row] = bankLeft[row] + islandLeft + islandOffset;
                    obstacleBottom[row] = bankRight[row] - islandRight + islandOffset;
                    // Lake entries pinch the island by 7 px per side for the first 40 rows, easing
                    // to 0 by row 75; sideways sections pinch over their last 75 rows, reaching 7
                    // px for the last 40.
                    if (terrainMode == 3 && step <= 75) {
                        int narrow = 7 - (step <= 40 ? 0 : step - 40) / 5;
                        obstacleTop[row] += narrow;
                        obstacleBottom[row] -= narrow;
                    }

                    if ((terrainMode == 1 || terrainMode == 2) && step >= total - 40 - 35) {
                        int narrow = 7 - (step > total - 40 ? 0 : total - 40 - step) / 5;
                        obstacleTop[row] += narrow;
                        obstacleBottom[row] -= narrow;
                    }

                    // close islands that are too thin to be drawn
                    int islandWidth = obstacleBottom[row] - obstacleTop[row];
                    if (islandWidth >= -7 && islandWidth <= 36) {
                        // Example: width 24 gives a shrink of 2 per side and width 20; width −7
                        // gives 7 and −21, so the row stays closed.
                        int shrink = (36 - islandWidth) / 6;
                        obstacleBottom[row] -= shrink;
                        obstacleTop[row] += shrink;
                    }

                    // Lakes widen by (step − 792)(2520 − step) · 28 / 82944 px per side, 252 at
                    // step 1656, and the island is kept 56 px from each bank or closed to −7 px.
                    if (terrainMode == 3 && step >= 792) {
                        int widen = (step - 792) * (2520 - step) * 28 / 82944;
                        bankLeft[row] -= widen;
                        bankRight[row] += widen;
                        if (bankRight[row] - 56 < obstacleBottom[row]) {
                            obstacleBottom[row] = bankRight[row] - 56;
                            if (obstacleBottom[row] < obstacleTop[row]) {
                                obstacleBottom[row] = obstacleTop[row] - 7;
                            }
                        }

                        if (bankLeft[row] + 56 > obstacleTop[row]) {
                            obstacleTop[row] = bankLeft[row] + 56;
                            if (obstacleTop[row] > obstacleBottom[row]) {
                                obstacleTop[row] = obstacleBottom[row] + 7;
                            }
                        }
                    }

                    // Decoration extents that generateSection uses for placing bank scenery.
                    spriteLeftExtent[row] = bankLeft[row] - leftDecor;
                    spriteRightExtent[row] = bankRight[row] + rightDecor;
                }

                // Objects are placed before scrollHead moves, because generateSection computes
                // rows from the old value.
                generateSection(currentSection + 1);
                currentSection++;
                // The markers shift by one section: scrollHead becomes the first row just written.
                scrollTail = scrollMid;
                scrollMid = scrollHead;
                scrollHead -= sectionsPerTurn * 360;
                if (scrollHead < 0) {
                    scrollHead += 5040;
                }

                generatePending = false;
                // After a build the worker polls once per second.
                sleepMillis = 1000;
                continue;
            }

            try {
                Thread.sleep(sleepMillis);
            } catch (InterruptedException ex) {
            }
        }
    }

    /**
     * Maps a Tile to its section mode: 0 straight, 1 sideways to the right, 2 to the left, 3 lake.
     * Kinds 0, 3 and 8 are straight, 1 is a turn whose state picks the side, 2 is always a lake, 4
     * and 5 are a lake on one branch, and 6 and 7 choose among three modes.
     */
    private int eventModeAt(int index) {
        if (index > generatedUpTo) {
            extendEvents(index);
        }

        Tile cur;
        switch ((cur = (Tile) events.elementAt(index)).kind) {
            case 0:
            case 3:
            case 8:
                return 0;

            case 1:
                if (cur.state == 0) {
                    return 1;
                }

                return 2;

            case 2:
                return 3;

            case 4:
                if (cur.state == 0) {
                    return 3;
                }

                return 0;

            case 5:
                if (cur.state == 1) {
                    return 3;
                }

                return 0;

            case 6:
                if (cur.state == 0) {
                    return 1;
                } else if (cur.state == 1) {
                    return 2;
                } else {
                    return 0;
                }

            case 7:
                if (cur.state == 0) {
                    return 0;
                } else if (cur.state == 1) {
                    return 1;
                } else {
                    return 2;
                }

            default:
                return 0;
        }
    }

    /**
     * Jumps to a section: waits for any build, resets all markers to 5040 so advanceFrame returns
     * −1 until the build is done, gives the chosen section's Tile the branch state, derives the
     * state of the Tile before it from its kind, and asks the worker to build the section.
     */
    public final void startSection(int section, short state) {
        while (generatePending) {
            try {
                Thread.sleep(100L);
            } catch (InterruptedException ex) {
            }
        }

        currentSection = section - 1;
        reportedSection = -1;
        scrollPos = 5040.0;
        scrollTail = 5040;
        scrollMid = 5040;
        scrollHead = 5040;

        // Clears rows 0 to maxSpanH / 2 − 1, the rows just below the screen while scrollPos is
        // 5040, which updateObjects reads before anything is built there.
        for (int i = 0; i < maxSpanH / 2; ++i) {
            objState[i] = 0;
        }

        if (currentSection + 1 > generatedUpTo) {
            extendEvents(currentSection + 1);
        }

        Tile current = (Tile) events.elementAt(currentSection);
        ((Tile) events.elementAt(currentSection + 1)).state = state;
        // Kind 4 maps state 0..1 to 0 and higher to 1; kinds 5 to 7 map 0 (or less) to 0 and
        // higher to 1 or 2; kinds 0 to 2 always get 0, and 3 and 8 copy state.
        switch (current.kind) {
            case 0:
                current.state = 0;
                break;
            case 1:
                current.state = 0;
                break;
            case 2:
                current.state = 0;
                break;
            case 3:
                current.state = state;
                break;
            case 4:
                current.state = state < 2 ? (short) 0 : (short) 1;
                break;
            case 5:
                current.state = state <= 0 ? (short) 0 : (short) 1;
                break;
            case 6:
                current.state = state <= 0 ? (short) 0 : (short) 2;
                break;
            case 7:
                current.state = state <= 0 ? (short) 0 : (short) 2;
                break;
            case 8:
                current.state = state;
                break;
            default:
                break;
        }

        generatePending = true;
    }

    /**
     * Appends Tiles from generatedUpTo + 1 up to upTo + 5. Between events each Tile repeats
     * eventState as its kind; at nextEventAt the sequence moves on: straight (0) to lake (2) to
     * state 3, then a turn (1, back to 0) or a fork 4/5 (to 8), then 6/7 (back to 3). Example on a
     * fresh list: Tiles 0..9 get kind 0 and Tile 10 kind 2.
     */
    private void extendEvents(int upTo) {
        short kind = 0;

        for (int i = generatedUpTo + 1; i <= upTo + 5; ++i) {
            if (i < nextEventAt) {
                kind = eventState;
            } else {
                switch (eventState) {
                    case 0:
                        kind = 2;
                        eventState = 3;
                        break;
                    case 3:
                        switch (nextFixedRandomA(3)) {
                            case 0:
                                kind = 1;
                                eventState = 0;
                                break;
                            case 1:
                                kind = 4;
                                eventState = 8;
                                break;
                            default:
                                kind = 5;
                                eventState = 8;
                        }
                        break;
                    case 8:
                        int pick = nextFixedRandomA(2);
                        eventState = 3;
                        if (pick == 0) {
                            kind = 6;
                        } else {
                            kind = 7;
                        }
                        break;
                    default:
                        break;
                }

                // The next event comes 1..7 section indices later.
                nextEventAt += 1 + nextFixedRandomA(7);
            }

            // Tiles start with state 0; startSection and propagateEventState set branches later.
            Tile cur = new Tile(this, kind, 0);
            // i always equals the list size here, so the Tile is appended.
            events.insertElementAt(cur, i);
        }

        generatedUpTo = upTo + 5;
    }

    /**
     * Advances one moving object for a frame; y is its screen row, negative above the view. Idle
     * (1) and armed (3) objects start moving with a 1-in-15 chance per update while 0 < y < 216.
     * Moving objects step inside their gaps; then helicopters, shooters and driving tanks switch
     * frames, shooters reload and fire splashes, and parked tanks fire flares. Planes move and
     * wrap.
     */
    private void updateObject(int index, int y, int type) {
        byte phase = objPhase[index];
        switch (type) {
            case 19:
            case 20:
            case 21:
            case 22:
            case 23:
            case 24:
            case 25:
            case 26:
            case 27:
            case 28:
            case 29:
            case 30:
            case 31:
            case 32:
            case 33:
                if (phase == 1) {
                    if (y > 0 && y < 216 && nextFixedRandomB(15) == 0) {
                        objPhase[index] = 2;
                    }
                } else if (phase == 3) {
                    if (y > 0 && y < 216 && nextFixedRandomB(15) == 0) {
                        objPhase[index] = 4;
                    }
                } else if (phase == 2 || phase == 4) {
                    // Moves by velocity while the gap on that side is larger than the step; the
                    // gaps change in opposite directions, so their sum stays fixed.
                    byte velocity = objVelocity[index];
                    if (velocity > 0) {
                        if (objRightGap[index] > velocity) {
                            objRightGap[index] -= velocity;
                            objLeftGap[index] += velocity;
                            objectX[index] += velocity;
                        } else {
                            // Reaching the end of its gap, an object stops at the limit. Ships and
                            // helicopters then switch to their mirrored type and reverse. Balloons
                            // reverse only once reportedSection is past 30. Tanks stop for good.
                            objectX[index] += objRightGap[index];
                            objLeftGap[index] += objRightGap[index];
                            objRightGap[index] = 0;
                            switch (type) {
                                case 20:
                                    objType[index] = 19;
                                    objVelocity[index] = (byte) -velocity;
                                    return;
                                case 21:
                                    if (reportedSection > 30) {
                                        objVelocity[index] = (byte) -velocity;
                                    }
                                    return;
                                case 23:
                                    objType[index] = 22;
                                    objVelocity[index] = (byte) -velocity;
                                    return;
                                case 25:
                                    objType[index] = 24;
                                    objVelocity[index] = (byte) -velocity;
                                    return;
                                case 27:
                                    objType[index] = 26;
                                    objVelocity[index] = (byte) -velocity;
                                    return;
                                case 29:
                                    objType[index] = 28;
                                    objVelocity[index] = (byte) -velocity;
                                    return;
                                case 31:
                                case 33:
                                    objVelocity[index] = 0;
                                    return;
                                default:
                                    break;
                            }
                        }
                    } else if (velocity < 0) {
                        if (objLeftGap[index] > -velocity) {
                            objRightGap[index] -= velocity;
                            objLeftGap[index] += velocity;
                            objectX[index] += velocity;
                        } else {
                            objectX[index] -= objLeftGap[index];
                            objRightGap[index] += objLeftGap[index];
                            objLeftGap[index] = 0;
                            switch (type) {
                                case 19:
                                    objType[index] = 20;
                                    objVelocity[index] = (byte) -velocity;
                                    return;
                                case 21:
                                    if (reportedSection > 30) {
                                        objVelocity[index] = (byte) -velocity;
                                    }
                                    return;
                                case 22:
                                    objType[index] = 23;
                                    objVelocity[index] = (byte) -velocity;
                                    return;
                                case 24:
                                    objType[index] = 25;
                                    objVelocity[index] = (byte) -velocity;
                                    return;
                                case 26:
                                    objType[index] = 27;
                                    objVelocity[index] = (byte) -velocity;
                                    return;
                                case 28:
                                    objType[index] = 29;
                                    objVelocity[index] = (byte) -velocity;
                                    return;
                                case 30:
                                case 32:
                                    objVelocity[index] = 0;
                                    return;
                                default:
                                    break;
                            }
                        }
                    }
                }

                // alternate animation frames
                switch (type) {
                    case 22:
                        objType[index] = 24;
                        break;
                    case 23:
                        objType[index] = 25;
                        break;
                    case 24:
                        objType[index] = 22;
                        break;
                    case 25:
                        objType[index] = 23;
                        break;
                    case 26:
                        objType[index] = 28;
                        break;
                    case 27:
                        objType[index] = 29;
                        break;
                    case 28:
                        objType[index] = 26;
                        break;
                    case 29:
                        objType[index] = 27;
                        break;
                    case 30:
                        if (objLeftGap[index] > 0) {
                            objType[index] = 32;
                        }
                        break;
                    case 31:
                        if (objRightGap[index] > 0) {
                            objType[index] = 33;
                        }
                        break;
                    case 32:
                        if (objLeftGap[index] > 0) {
                            objType[index] = 30;
                        }
                        break;
                    case 33:
                        if (objRightGap[index] > 0) {
                            objType[index] = 31;
                        }
                        break;
                    default:
                        break;
                }

                // While the cooldown runs it counts down. At 0 an unarmed shooter becomes armed (1
                // to 3, 2 to 4), and an armed one fires a splash beside its facing side with 12 or
                // −12 and reloads from objTimer.
                if (type == 26 || type == 27 || type == 28 || type == 29) {
                    if (objCooldown[index] > 0) {
                        objCooldown[index]--;
                    } else if (phase == 1) {
                        objPhase[index] = 3;
                    } else if (phase == 2) {
                        objPhase[index] = 4;
                    } else if (phase == 3 || phase == 4) {
                        objCooldown[index] = objTimer[index];
                        if (type != 26 && type != 28) {
                            host.spawnSplash(objectX[index] - playerX + spriteWidths[27], y + 3, 12);
                        } else {
                            host.spawnSplash(objectX[index] - playerX - spriteWidths[26], y + 3, -12);
                        }
                    }
                }

                // tanks fire only once they stand still at the end of their way
                if ((type != 30 && type != 32 || objLeftGap[index] > 0) && (type != 31 && type != 33 || objRightGap[index] > 0)) {
                    break;
                }

                // Parked tanks count down their cooldown, then fire a flare at ±45° (π/4) with
                // their objArc from the gun side and reload.
                if (objCooldown[index] > 0) {
                    objCooldown[index]--;
                    return;
                }

                objCooldown[index] = objTimer[index];
                if (type != 30 && type != 32) {
                    host.spawnFlare(objectX[index] - playerX + spriteWidths[31] / 2 + 2, y - 8, 0.7853981633974483, objArc[index]);
                    return;
                }

                host.spawnFlare(objectX[index] - playerX - spriteWidths[30] / 2 - 2, y - 8, -0.7853981633974483, objArc[index]);
                return;
            case 34:
            case 35:
                // Planes wrap across a band two view widths wide around the view: passing half a
                // view left of homeX re-enters half a view right of the view, and the reverse.
                objectX[index] += objVelocity[index];
                if (objectX[index] < homeX - viewWidth / 2) {
                    objectX[index] = homeX + 3 * viewWidth / 2;
                }

                if (objectX[index] > homeX + 3 * viewWidth / 2) {
                    objectX[index] = homeX - viewWidth / 2;
                }
                break;
            default:
                break;
        }
    }

    /**
     * Runs updateObject for every object of type 19 and up, from half maxSpanH above the view to
     * half below it, then moves the lake submarines. Rows map as row = scrollPos − viewHeight + y,
     * and the split loops handle the ring wrap.
     */
    public final void updateObjects() {
        int start = (int) scrollPos - viewHeight - maxSpanH / 2;
        if (start >= 0) {
            for (int i = 0; i < viewHeight + maxSpanH / 2; i++) {
                byte type;
                if (objState[start + i] != 0 && (type = objType[start + i]) >= 19) {
                    updateObject(start + i, i - maxSpanH / 2, type);
                }
            }
        } else {
            start += 5040;
            int i;
            for (i = 0; start + i < 5040; i++) {
                byte type;
                if (objState[start + i] != 0 && (type = objType[start + i]) >= 19) {
                    updateObject(start + i, i - maxSpanH / 2, type);
                }
            }

            for (int k = i; k < viewHeight + maxSpanH / 2; k++) {
                byte type;
                if (objState[k - i] != 0 && (type = objType[k - i]) >= 19) {
                    updateObject(k - i, k - maxSpanH / 2, type);
                }
            }
        }

        // rows just below the screen
        int bottom = (int) scrollPos;
        if (bottom + maxSpanH / 2 < 5040) {
            for (int i = 0; i < maxSpanH / 2; i++) {
                byte type;
                if (objState[bottom + i] != 0 && (type = objType[bottom + i]) >= 19) {
                    updateObject(bottom + i, viewHeight + i, type);
                }
            }
        } else {
            int i;
            for (i = 0; bottom + i < 5040; i++) {
                byte type;
                if (objState[bottom + i] != 0 && (type = objType[bottom + i]) >= 19) {
                    updateObject(bottom + i, viewHeight + i, type);
                }
            }

            for (int k = i; k < maxSpanH / 2; k++) {
                byte type;
                if (objState[k - i] != 0 && (type = objType[k - i]) >= 19) {
                    updateObject(k - i, viewHeight + k, type);
                }
            }
        }

        // Submarines act only in lakes while stateTicks > 720, before landing and while
        // host.isAlive(). Kinds: 1 surfaced until fully on screen, 2..7 diving frames, 8 hunting,
        // 9 holding close to the ship.
        if (gameMode == 3 && playerState < 4 && stateTicks > 720 && host.isAlive()) {
            byte kind;
            for (int k = 0; k < 10 && (kind = enemies[k].kind) != 0; k++) {
                int screenX = (int) (enemies[k].posX - playerX);
                // Screen row from posY, which counts from scrollHead. Once scrollPos has wrapped
                // past row 0 it is at or below scrollHead, and 5040 is subtracted to match.
                int screenY = (int) (enemies[k].posY + viewHeight - (int) scrollPos + scrollHead);
                if (scrollPos <= scrollHead) {
                    screenY -= 5040;
                }

                // dx points from the submarine to the view centre in x, and dy from the centre to
                // the submarine in y.
                int dy = screenY - viewHeight / 2;
                int dx = viewWidth / 2 - screenX;
                if (kind == 8) {
                    double speed = 0.0;
                    double distance = Math.sqrt(dx * dx + dy * dy);
                    double nextX = 0.0;
                    double nextY = 0.0;
                    int freeAttempt = -1;
                    // Full speed beyond 2/5 of the view height, falling linearly to 0 at 1/5,
                    // inside which it switches to kind 9. Example: view 300 and distance 90 give a
                    // factor of 90 · 5 / 300 − 1 = 0.5.
                    if (distance > 2 * viewHeight / 5) {
                        speed = enemies[k].speed;
                    } else if (distance > viewHeight / 5) {
                        speed = enemies[k].speed * (distance * 5.0 / viewHeight - 1.0);
                    } else {
                        enemies[k].kind = 9;
                    }

                    // heading towards the player
                    double heading;
                    // Heading in radians in [0, 2π) from the arctangent of dx / dy with quadrant
                    // corrections; dy = 0 gives π/2 or 3π/2.
                    if (dy == 0) {
                        heading = dx > 0 ? 1.5707963267948966 : 4.71238898038469;
                    } else {
                        heading = GameCanvas2.arcTangent((double) dx / dy);
                        if (dy < 0) {
                            heading += 3.141592653589793;
                        } else if (dx < 0) {
                            heading += 6.283185307179586;
                        }
                    }

                    enemies[k].heading = heading;
                    // Aim adds −5..+4 degrees of noise; angle is the aim in 2° steps, 0..179, used
                    // as the index into the host's sine and cosine tables.
                    double aim = heading + (nextFixedRandomB(10) - 5) * 3.141592653589793 / 180.0;
                    if (aim < 0.0) {
                        aim += 6.283185307179586;
                    }

                    if (aim >= 6.283185307179586) {
                        aim -= 6.283185307179586;
                    }

                    int angle = (int) (aim * 90.0 / 3.141592653589793);
                    // Up to 16 tries, turning 11 steps (22°) each time in the turnPositive
                    // direction; the first free spot wins. A spot is free when overlapDepth finds
                    // no land within 30 px and no other submarine centre is within 30 px (900 =
                    // 30²).
                    for (int attempt = 0; attempt < 16; attempt++) {
                        nextX = enemies[k].posX - speed * GameCanvas2.sinTable[angle];
                        nextY = enemies[k].posY + speed * GameCanvas2.cosTable[angle];
                        int checkX = (int) nextX;
                        int checkY = (int) (nextY + viewHeight - (int) scrollPos + scrollHead);
                        if (scrollPos <= scrollHead) {
                            checkY -= 5040;
                        }

                        // the new place must be free of land and of other submarines
                        boolean clear;
                        if (overlapDepth(checkX, checkY, 30) <= 0) {
                            clear = true;
                            for (int other = 0; other < 10; other++) {
                                if (other == k) {
                                    continue;
                                }

                                if (enemies[other].kind == 0) {
                                    break;
                                }

                                double ox = enemies[other].posX - nextX;
                                double oy = enemies[other].posY - nextY;
                                if (ox * ox + oy * oy < 900.0) {
                                    clear = false;
                                    break;
                                }
                            }
                        } else {
                            clear = false;
                        }

                        if (clear) {
                            freeAttempt = attempt;
                            break;
                        }

                        // turnPositive picks which way the search turns.
                        if (enemies[k].turnPositive) {
                            angle += 11;
                            if (angle >= 180) {
                                angle -= 180;
                            }
                        } else {
                            angle -= 11;
                            if (angle < 0) {
                                angle += 180;
                            }
                        }
                    }

                    if (freeAttempt >= 0) {
                        enemies[k].posX = nextX;
                        enemies[k].posY = nextY;
                    }

                    // Within half the view height it counts down its reload, and it fires a shell
                    // 30 px ahead only if the straight course was free on the first try.
                    if (distance < viewHeight / 2) {
                        enemies[k].timer--;
                        if (enemies[k].timer <= 0) {
                            enemies[k].timer = enemies[k].reloadTime;
                            if (freeAttempt == 0) {
                                host.spawnShell((int) (screenX - 30.0 * GameCanvas2.sinTable[angle]),
                                        (int) (screenY + 30.0 * GameCanvas2.cosTable[angle]), enemies[k].heading, 9);
                            }
                        }
                    }
                } else if (kind == 9) {
                    // Kind 9 resumes hunting once the ship is more than a fifth of the view height
                    // away.
                    if (Math.sqrt(dx * dx + dy * dy) > viewHeight / 5) {
                        enemies[k].kind = 8;
                    }
                } else if (kind != 1 || dx * 2 - submarineW >= -viewWidth && dx * 2 + submarineW <= viewWidth
                        && dy * 2 - submarineH >= -viewHeight && dy * 2 + submarineH <= viewHeight) {
                    enemies[k].kind++;
                }
            }
        }
    }

    /**
     * Draws the objects of group filter over a band of height rows: pos shifts the band in rows
     * from the screen top, and startRow is where it lands on g. The loop starts maxSpanH / 2 rows
     * early and runs maxSpanH rows longer, so sprites centred outside the band still draw. With
     * filter 5 it also draws the submarines.
     */
    public final void drawObjects(Graphics g, int pos, int startRow, int height, int filter) {
        int start = (int) scrollPos + pos - viewHeight - maxSpanH / 2;
        if (start < 0) {
            start += 5040;
        }

        for (int i = 0; i < height + maxSpanH; i++) {
            // At 5040, start is reset to −i so start + i continues from row 0.
            if (start + i >= 5040) {
                start = -i;
            }

            if (objState[start + i] == filter) {
                int y = i + startRow - maxSpanH / 2;
                int index = start + i;
                byte type = objType[index];
                int x = objectX[index] - playerX;
                int halfWidth = spriteWidths[type] / 2;
                // Only objects overlapping the view horizontally are drawn, so a destroyed object
                // off to the side keeps its phase until it comes into view.
                if (x + halfWidth > 0 && x - halfWidth < viewWidth) {
                    byte phase = objPhase[index];
                    if (phase < 5) {
                        switch (type) {
                            case 19:
                            case 22:
                            case 24:
                            case 26:
                            case 28:
                            case 30:
                            case 32:
                            case 34:
                                // the mirrored image, centred on x, y
                                g.drawRegion(sprites[type + 1], 0, 0, spriteWidths[type], spriteHeights[type], Sprite.TRANS_MIRROR, x, y, Graphics.VCENTER | Graphics.HCENTER);
                                break;
                            default:
                                g.drawImage(sprites[type], x, y, Graphics.VCENTER | Graphics.HCENTER);
                                break;
                        }

                        // Bridges show the end label while reportedSection is −1, matching the rule
                        // in hitObjectScore.
                        if (type == 17 && reportedSection == -1) {
                            g.setColor(16711680);
                            g.setFont(GameCanvas2.mediumFont);
                            g.drawString("THE END", x, y - GameCanvas2.bigFontHeight / 2, Graphics.TOP | Graphics.HCENTER);
                        }
                    } else {
                        // destroyed objects sink frame by frame
                        int visibleHeight = (4 - phase + 5) * spriteHeights[type] / 5;
                        // Pickups, bridges, tanks and planes use three dedicated destruction
                        // images instead, and phase 8 draws nothing for them.
                        switch (type) {
                            case 12:
                                switch (phase - 5) {
                                    case 0:
                                        g.drawImage(fuelImg1, x, y, Graphics.VCENTER | Graphics.HCENTER);
                                        break;
                                    case 1:
                                        g.drawImage(fuelImg2, x, y, Graphics.VCENTER | Graphics.HCENTER);
                                        break;
                                    case 2:
                                        g.drawImage(fuelImg3, x, y, Graphics.VCENTER | Graphics.HCENTER);
                                        break;
                                    default:
                                        break;
                                }
                                break;
                            case 13:
                                switch (phase - 5) {
                                    case 0:
                                        g.drawImage(bonusImg1, x, y, Graphics.VCENTER | Graphics.HCENTER);
                                        break;
                                    case 1:
                                        g.drawImage(bonusImg2, x, y, Graphics.VCENTER | Graphics.HCENTER);
                                        break;
                                    case 2:
                                        g.drawImage(bonusImg3, x, y, Graphics.VCENTER | Graphics.HCENTER);
                                        break;
                                    default:
                                        break;
                                }
                                break;
                            case 14:
                            case 15:
                            case 16:
                                switch (phase - 5) {
                                    case 0:
                                        g.drawImage(repairImg1, x, y, Graphics.VCENTER | Graphics.HCENTER);
                                        break;
                                    case 1:
                                        g.drawImage(repairImg2, x, y, Graphics.VCENTER | Graphics.HCENTER);
                                        break;
                                    case 2:
                                        g.drawImage(repairImg3, x, y, Graphics.VCENTER | Graphics.HCENTER);
                                        break;
                                    default:
                                        break;
                                }
                                break;
                            case 17:
                                switch (phase - 5) {
                                    case 0:
                                        g.drawImage(bridgeImg1, x, y, Graphics.VCENTER | Graphics.HCENTER);
                                        break;
                                    case 1:
                                        g.drawImage(bridgeImg2, x, y, Graphics.VCENTER | Graphics.HCENTER);
                                        break;
                                    case 2:
                                        g.drawImage(bridgeImg3, x, y, Graphics.VCENTER | Graphics.HCENTER);
                                        break;
                                    default:
                                        break;
                                }
                                break;
                            case 19:
                            case 22:
                            case 24:
                            case 26:
                            case 28:
                                g.drawRegion(sprites[type + 1], 0, 0, spriteWidths[type], visibleHeight, Sprite.TRANS_MIRROR, x, y + spriteHeights[type] / 2,
                                        Graphics.BOTTOM | Graphics.HCENTER);
                                break;
                            case 30:
                            case 32:
                                switch (phase - 5) {
                                    case 0:
                                        // Mirrored tanks choose between the back and front images
                                        // by which half of the view they are in, the other way
                                        // round from types 31 and 33.
                                        g.drawRegion(x < viewWidth / 2 ? tankBackImg1 : tankFrontImg1, 0, 0, spriteWidths[type],
                                                spriteHeights[type], Sprite.TRANS_MIRROR, x, y, Graphics.VCENTER | Graphics.HCENTER);
                                        break;
                                    case 1:
                                        g.drawRegion(x < viewWidth / 2 ? tankBackImg2 : tankFrontImg2, 0, 0, spriteWidths[type],
                                                spriteHeights[type], Sprite.TRANS_MIRROR, x, y, Graphics.VCENTER | Graphics.HCENTER);
                                        break;
                                    case 2:
                                        g.drawRegion(x < viewWidth / 2 ? tankBackImg3 : tankFrontImg3, 0, 0, spriteWidths[type],
                                                spriteHeights[type], Sprite.TRANS_MIRROR, x, y, Graphics.VCENTER | Graphics.HCENTER);
                                        break;
                                    default:
                                        break;
                                }
                                break;
                            case 31:
                            case 33:
                                switch (phase - 5) {
                                    case 0:
                                        g.drawImage(x < viewWidth / 2 ? tankFrontImg1 : tankBackImg1, x, y, Graphics.VCENTER | Graphics.HCENTER);
                                        break;
                                    case 1:
                                        g.drawImage(x < viewWidth / 2 ? tankFrontImg2 : tankBackImg2, x, y, Graphics.VCENTER | Graphics.HCENTER);
                                        break;
                                    case 2:
                                        g.drawImage(x < viewWidth / 2 ? tankFrontImg3 : tankBackImg3, x, y, Graphics.VCENTER | Graphics.HCENTER);
                                        break;
                                    default:
                                        break;
                                }
                                break;
                            case 34:
                                switch (phase - 5) {
                                    case 0:
                                        g.drawRegion(planeImg1, 0, 0, spriteWidths[type], spriteHeights[type], Sprite.TRANS_MIRROR, x, y, Graphics.VCENTER | Graphics.HCENTER);
                                        break;
                                    case 1:
                                        g.drawRegion(planeImg2, 0, 0, spriteWidths[type], spriteHeights[type], Sprite.TRANS_MIRROR, x, y, Graphics.VCENTER | Graphics.HCENTER);
                                        break;
                                    case 2:
                                        g.drawRegion(planeImg3, 0, 0, spriteWidths[type], spriteHeights[type], Sprite.TRANS_MIRROR, x, y, Graphics.VCENTER | Graphics.HCENTER);
                                        break;
                                    default:
                                        break;
                                }
                                break;
                            case 35:
                                switch (phase - 5) {
                                    case 0:
                                        g.drawImage(planeImg1, x, y, Graphics.VCENTER | Graphics.HCENTER);
                                        break;
                                    case 1:
                                        g.drawImage(planeImg2, x, y, Graphics.VCENTER | Graphics.HCENTER);
                                        break;
                                    case 2:
                                        g.drawImage(planeImg3, x, y, Graphics.VCENTER | Graphics.HCENTER);
                                        break;
                                    default:
                                        break;
                                }
                                break;
                            default:
                                g.drawRegion(sprites[type], 0, 0, spriteWidths[type], visibleHeight, Sprite.TRANS_NONE, x, y + spriteHeights[type] / 2, Graphics.BOTTOM | Graphics.HCENTER);
                                break;
                        }

                        // The phase advances once per draw of this group; after phase 8 the row is
                        // emptied.
                        if (phase < 8) {
                            objPhase[index] = (byte) (phase + 1);
                        } else {
                            objState[index] = 0;
                        }
                    }
                }
            }
        }

        // Submarines draw with group 5 in lakes before landing once stateTicks passes 432; kind 0
        // slots fall to default and draw nothing.
        if (filter == 5 && gameMode == 3 && playerState < 4 && stateTicks > 432) {
            for (int k = 0; k < 10; k++) {
                int x = (int) (enemies[k].posX - playerX);
                int y = (int) (enemies[k].posY + viewHeight - (int) scrollPos + scrollHead);
                if (scrollPos <= scrollHead) {
                    y -= 5040;
                }

                if (x + submarineW / 2 > 0 && x - submarineW / 2 < viewWidth && y + submarineH / 2 > 0 && y - submarineH / 2 < viewHeight) {
                    switch (enemies[k].kind) {
                        // The surfaced hull faces by heading: below π it is drawn as is, otherwise
                        // mirrored, each shifted 2 px.
                        case 1:
                            if (enemies[k].heading < 3.141592653589793) {
                                g.drawImage(submarineImg, x - 2, y + submarineH / 2, Graphics.BOTTOM | Graphics.HCENTER);
                                break;
                            }
                            g.drawRegion(submarineImg, 0, 0, submarineW, submarineH, Sprite.TRANS_MIRROR, x + 2, y + submarineH / 2, Graphics.BOTTOM | Graphics.HCENTER);
                            break;
                        case 2:
                        case 3:
                        case 4:
                        case 5:
                        case 6:
                        case 7: {
                            // diving: a larger part of the hull is hidden each frame
                            int hidden = (enemies[k].kind - 1) * submarineH / 8;
                            if (enemies[k].heading < 3.141592653589793) {
                                g.drawRegion(submarineImg, 0, 0, submarineW, submarineH - hidden, Sprite.TRANS_NONE, x - 2, y + submarineH / 2, Graphics.BOTTOM | Graphics.HCENTER);
                                break;
                            }
                            g.drawRegion(submarineImg, 0, 0, submarineW, submarineH - hidden, Sprite.TRANS_MIRROR, x + 2, y + submarineH / 2, Graphics.BOTTOM | Graphics.HCENTER);
                            break;
                        }
                        case 8: {
                            // Periscope frame from the heading in 45° steps: 10 − round(4 ·
                            // heading / π), minus 8 when 8 or more, giving 0..7; π/2 gives 0 and π
                            // gives 6. Each frame is a 10 × 8 px cell at x = frame · 10.
                            int frame = 10 - (int) (4.0 * enemies[k].heading / 3.141592653589793 + 0.5);
                            if (frame >= 8) {
                                frame -= 8;
                            }

                            // Writes the current position into the five-slot wake ring and
                            // advances the slot, so the wake only changes when this group is
                            // drawn.
                            int slot = enemies[k].frame;
                            enemies[k].trailX[slot] = (int) enemies[k].posX;
                            enemies[k].trailY[slot] = (int) enemies[k].posY;
                            if (slot < 4) {
                                enemies[k].frame++;
                            } else {
                                enemies[k].frame = 0;
                            }

                            // fading wake behind the periscope
                            int trail = slot - 1;
                            int age = 0;
                            while (true) {
                                if (trail < 0) {
                                    trail += 5;
                                }

                                int trailX = enemies[k].trailX[trail] - playerX;
                                int trailY = enemies[k].trailY[trail] + viewHeight - (int) scrollPos + scrollHead;
                                if (scrollPos <= scrollHead) {
                                    trailY -= 5040;
                                }

                                if (trailX >= 0 && trailX <= viewWidth && trailY + 9 >= 0 && trailY + 9 <= viewHeight) {
                                    // The colour channels fall with age by 255/5, 191/5 and 42/5
                                    // per step.
                                    g.setColor(255 - age * 255 / 5, 255 - age * 191 / 5, 255 - age * 42 / 5);
                                    g.drawLine(trailX, trailY + 9, trailX, trailY + 9);
                                }

                                trail--;
                                if (trail == slot - 1) {
                                    break;
                                }

                                age++;
                            }

                            g.drawRegion(periscopeImg, frame * 10, 0, 10, 8, Sprite.TRANS_NONE, x, y + submarineH / 2, Graphics.BOTTOM | Graphics.HCENTER);
                            break;
                        }
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Clears a band to one flat fill across the full buffer width, before banks and scenery are
     * drawn over it.
     */
    public final void drawSky(Graphics g, int y, int height) {
        g.setColor(16596);
        g.fillRect(0, y, viewWidth + 9, height);
    }

    /**
     * Draws the bank and island textures for height screen rows starting offset rows below the
     * screen top, onto g at screenY. It works in 5-row strips aligned to ring rows that are
     * multiples of 5, so strips stay fixed to the terrain while it scrolls. The first 40 rows of
     * the newest section are drawn as a solid band instead.
     */
    public final void drawBanks(Graphics g, int offset, int screenY, int height) {
        // start is the ring row at the top of the band, wrapped.
        int start = (int) scrollPos + offset < viewHeight ? (int) scrollPos + offset - viewHeight + 5040 : (int) scrollPos + offset - viewHeight;
        // remainder moves the first strip up to the previous multiple of 5; it is drawn remainder
        // px above screenY and the loop runs remainder rows longer. Example: start 1237 gives base
        // 1235 and a first strip 2 px above screenY.
        int remainder = start % 5;
        int base = start - remainder;
        int section = sectionIndexAt(base);
        // Sections alternate between two bank textures by parity; colorB belongs to the section
        // that follows the band.
        int colorA = section % 2 == 0 ? 6977792 : 2832384;
        int colorB = section % 2 == 0 ? 2832384 : 6977792;
        // A band that starts mid-strip sets color to the band marker, so texture drawing is
        // skipped until the band code moves past it.
        int color = base >= scrollMid && base < scrollMid + 40 ? 16638033 : colorA;
        g.setColor(4128768);
        for (int i = 0; i < height + remainder; i += 5) {
            if (base + i >= 5040) {
                base = -i;
            }

            if (color != 16638033) {
                int viewLeft = playerX;
                int row = base + i;
                int y = i + screenY - remainder;
                Image bankImg = color == 6977792 ? bankLightImg : bankDarkImg;
                int next = row + 4;
                if (next >= 5040) {
                    next -= 5040;
                }

                // Slope over the next 4 rows, ignored beyond ±24 px; it selects texture row 24 −
                // delta, 0..48.
                int leftDelta = bankLeft[next] - bankLeft[row];
                if (leftDelta > 24 || leftDelta < -24) {
                    leftDelta = 0;
                }

                int leftSrcY = 24 - leftDelta;
                int leftEdge = bankLeft[row] - viewLeft;
                // A negative slope keeps the edge where it is; a positive one moves it right by
                // the slope.
                if (leftDelta < 0) {
                    leftDelta = -leftDelta;
                } else {
                    leftEdge += leftDelta;
                }

                // The source shift grows with the slope: 4 · T(steps − 1) + (delta % 4) · steps,
                // where steps = delta / 4 and T is the triangular number. Example: delta 10 gives
                // steps 2 and 4 · 1 + 2 · 2 = 8.
                int leftSteps = leftDelta / 4;
                int leftShift = 4 * (leftSteps * (leftSteps - 1) / 2) + leftDelta % 4 * leftSteps;
                if (leftEdge > 0) {
                    // The texture is read from its right end (640 px); the right bank uses the
                    // same art turned 180° (TRANS_ROT180).
                    g.drawRegion(bankImg, 640 - leftEdge - leftShift, leftSrcY, leftEdge, 5, Sprite.TRANS_NONE, 0, y, Graphics.TOP | Graphics.LEFT);
                }

                int rightDelta = bankRight[next] - bankRight[row];
                if (rightDelta > 24 || rightDelta < -24) {
                    rightDelta = 0;
                }

                int rightSrcY = 24 - rightDelta;
                // The right edge is handled the mirrored way: a negative slope moves it left.
                int rightEdge = bankRight[row] - viewLeft;
                if (rightDelta < 0) {
                    rightDelta = -rightDelta;
                    rightEdge -= rightDelta;
                }

                int rightSteps = rightDelta / 4;
                int rightShift = 4 * (rightSteps * (rightSteps - 1) / 2) + rightDelta % 4 * rightSteps;
                if (viewWidth + 9 - rightEdge > 0) {
                    g.drawRegion(bankImg, 640 - viewWidth - 9 + rightEdge - rightShift, rightSrcY,
                            viewWidth + 9 - rightEdge, 5, Sprite.TRANS_ROT180, rightEdge, y, Graphics.TOP | Graphics.LEFT);
                }

                // Island edges in screen x. An island counts when this row or the row 4 further
                // down has one, and it is drawn only when an edge is within 7 px of the buffer.
                int islandRightX = obstacleBottom[row] - viewLeft;
                int islandLeftX = obstacleTop[row] - viewLeft;
                boolean hasIsland = islandRightX - islandLeftX > 0 || obstacleBottom[next] - obstacleTop[next] > 0;
                if (hasIsland && (-7 < islandRightX && islandRightX < viewWidth + 9 + 7 || -7 < islandLeftX && islandLeftX < viewWidth + 9 + 7)) {
                    // With both edges near the view, the left half of the island is the bank
                    // texture turned 180° from the left edge − 7, and the right half is unturned
                    // and ends at the right edge + 7; each half is half the island width plus 8 or
                    // 7 px.
                    if (islandLeftX > -21 && islandRightX < viewWidth + 9 + 21) {
                        int topDelta = obstacleTop[next] - obstacleTop[row];
                        if (topDelta > 24 || topDelta < -24) {
                            topDelta = 0;
                        }

                        int topSrcY = 24 - topDelta;
                        if (topDelta < 0) {
                            topDelta = -topDelta;
                            islandLeftX -= topDelta;
                        }

                        int bottomDelta = obstacleBottom[next] - obstacleBottom[row];
                        if (bottomDelta > 24 || bottomDelta < -24) {
                            bottomDelta = 0;
                        }

                        int bottomSrcY = 24 - bottomDelta;
                        if (bottomDelta < 0) {
                            bottomDelta = -bottomDelta;
                        } else {
                            islandRightX += bottomDelta;
                        }

                        // A flat island tip no wider than 14 px that closes in the next strip
                        // shifts both texture rows by 3 in opposite directions.
                        if (topDelta == 0 && bottomDelta == 0 && islandRightX - islandLeftX > 0 && islandRightX - islandLeftX <= 14
                                && obstacleBottom[next] <= obstacleTop[next]) {
                            topSrcY -= 3;
                            bottomSrcY += 3;
                        }

                        int bottomSteps = bottomDelta / 4;
                        rightShift = 4 * (bottomSteps * (bottomSteps - 1) / 2) + bottomDelta % 4 * bottomSteps;
                        int topSteps = topDelta / 4;
                        leftShift = 4 * (topSteps * (topSteps - 1) / 2) + topDelta % 4 * topSteps;
                        if (islandLeftX + islandRightX > 0) {
                            g.drawRegion(bankImg, 640 - (8 + (islandRightX - islandLeftX) / 2) - leftShift,
                                    topSrcY, 8 + (islandRightX - islandLeftX) / 2, 5, Sprite.TRANS_ROT180, islandLeftX - 7, y, Graphics.TOP | Graphics.LEFT);
                        }

                        if (islandLeftX + islandRightX < 2 * (viewWidth + 9)) {
                            g.drawRegion(bankImg, 640 - (8 + (islandRightX - islandLeftX) / 2) - rightShift,
                                    bottomSrcY, 7 + (islandRightX - islandLeftX) / 2, 5, Sprite.TRANS_NONE, islandRightX + 7, y, Graphics.TOP | Graphics.RIGHT);
                        }

                        // Where the previous strip had no island, a 2 px line caps the island's
                        // top between the two edge shifts.
                        if (!wasClear && islandRightX - islandLeftX + 7 > leftShift + rightShift) {
                            g.fillRect(islandLeftX - 3 + leftShift, y, islandRightX - islandLeftX + 7 - rightShift - leftShift, 2);
                        }
                    } else if (islandLeftX <= -21) {
                        int bottomDelta = obstacleBottom[next] - obstacleBottom[row];
                        if (bottomDelta > 24 || bottomDelta < -24
                                || islandRightX - islandLeftX > 48 && obstacleBottom[next] - obstacleTop[next] <= 0) {
                            bottomDelta = 0;
                        }

                        int bottomSrcY = 24 - bottomDelta;
                        if (bottomDelta < 0) {
                            bottomDelta = -bottomDelta;
                        } else {
                            islandRightX += bottomDelta;
                        }

                        int bottomSteps = bottomDelta / 4;
                        rightShift = 4 * (bottomSteps * (bottomSteps - 1) / 2) + bottomDelta % 4 * bottomSteps;
                        if (islandRightX + 7 > 0) {
                            g.drawRegion(bankImg, 640 - islandRightX - 7 - rightShift, bottomSrcY, islandRightX + 7, 5,
                                    Sprite.TRANS_NONE, 0, y, Graphics.TOP | Graphics.LEFT);
                        }
                    } else if (islandRightX >= viewWidth + 9 + 21) {
                        int topDelta = obstacleTop[next] - obstacleTop[row];
                        if (topDelta > 24 || topDelta < -24
                                || islandRightX - islandLeftX > 48 && obstacleBottom[next] - obstacleTop[next] <= 0) {
                            topDelta = 0;
                        }

                        int topSrcY = 24 - topDelta;
                        if (topDelta < 0) {
                            topDelta = -topDelta;
                            islandLeftX -= topDelta;
                        }

                        int topSteps = topDelta / 4;
                        leftShift = 4 * (topSteps * (topSteps - 1) / 2) + topDelta % 4 * topSteps;
                        if (islandLeftX - 7 < viewWidth + 9) {
                            g.drawRegion(bankImg, 640 - (viewWidth + 9 - islandLeftX + 7) - leftShift,
                                    topSrcY, viewWidth + 9 - islandLeftX + 7, 5, Sprite.TRANS_ROT180, islandLeftX - 7, y, Graphics.TOP | Graphics.LEFT);
                        }
                    }
                }

                // the outline closing the end of an island
                if (!hasIsland) {
                    // A closing island whose last strip was under 10 px wide gets a 2 px cap just
                    // above this strip.
                    if (wasClear && shadowWidth > 0 && shadowWidth < 10) {
                        g.fillRect(shadowX, y - 2, shadowWidth, 2);
                    }
                } else {
                    // Records the island extent 4 rows down, inset by the edge shifts, for the cap
                    // on the next strip.
                    shadowX = obstacleTop[next] - 3 + leftShift - viewLeft;
                    shadowWidth = obstacleBottom[next] - obstacleTop[next] + 7 - rightShift - leftShift;
                }

                // wasClear carries this strip's hasIsland to the next strip.
                wasClear = hasIsland;
            }

            // the band marking the start of a section
            if (base + i >= scrollMid && base + i <= scrollMid + 4 || color == 16638033) {
                // Aligns the band exactly to scrollMid and fills the land areas for bandHeight
                // rows, up to 40 rows past scrollMid.
                int shift = scrollMid - base;
                int row = base + shift;
                int y = shift + screenY - remainder;
                int leftX = bankLeft[row] - playerX;
                int rightX = bankRight[row] - playerX;
                int islandLeftX = obstacleTop[row] - playerX;
                int islandRightX = obstacleBottom[row] - playerX;
                int bandHeight = scrollMid + 40 - row;
                g.setColor(16638033);
                if (leftX > 0) {
                    g.fillRect(0, y, leftX, bandHeight);
                }

                if (rightX < viewWidth + 9) {
                    g.fillRect(rightX, y, viewWidth + 9 - rightX, bandHeight);
                }

                if (islandRightX > islandLeftX && islandRightX + 7 > 0 && islandLeftX - 7 < viewWidth + 9) {
                    if (islandRightX + 7 < viewWidth + 9) {
                        g.fillRect(islandLeftX - 7, y, islandRightX - islandLeftX + 14, bandHeight);
                    } else {
                        g.fillRect(islandLeftX - 7, y, viewWidth + 9 - islandLeftX + 7, bandHeight);
                    }
                }

                // 7 px edge lines at the banks and island sides, in the outline fill set at the
                // start of the method.
                g.setColor(4128768);
                if (leftX > 0 && leftX - 7 < viewWidth + 9) {
                    g.fillRect(leftX - 7, y, 7, bandHeight);
                }

                if (rightX > -7 && rightX < viewWidth + 9) {
                    g.fillRect(rightX, y, 7, bandHeight);
                }

                if (islandRightX > islandLeftX) {
                    if (islandLeftX > 0 && islandLeftX - 7 < viewWidth + 9) {
                        g.fillRect(islandLeftX - 7, y, 7, bandHeight);
                    }

                    if (islandRightX > -7 && islandRightX < viewWidth + 9) {
                        g.fillRect(islandRightX, y, 7, bandHeight);
                    }
                }

                // Moves i past the band; the loop's += 5 lands on the first strip after it, drawn
                // with the other section's texture.
                i = scrollMid + 40 - base - 5;
                color = base <= scrollMid ? colorB : colorA;
                g.setColor(4128768);
            }
        }
    }

    /**
     * Keeps the static picture (flat fill, banks, group-2 scenery) in an offscreen buffer used as
     * a vertical ring, so each frame only the newly scrolled rows are drawn before it is blitted
     * to g in two pieces. When scrollPixels is 0 or negative nothing is redrawn.
     */
    public final void paint(Graphics g) {
        if (!painted) {
            painted = true;
            // A full redraw puts the screen top at buffer row viewHeight, which the blit treats
            // the same as row 0.
            lastPaintRow = viewHeight;
            offscreenGraphics.setClip(0, 0, viewWidth + 9, viewHeight);
            drawSky(offscreenGraphics, 0, viewHeight);
            drawBanks(offscreenGraphics, 0, 0, viewHeight);
            drawObjects(offscreenGraphics, 0, 0, viewHeight, 2);
        } else if (scrollPixels > 0) {
            // the buffer is used as a ring; only the newly scrolled rows are redrawn
            int row;
            // New rows enter at the top, so they go just above lastPaintRow; here they fit without
            // wrapping.
            if (lastPaintRow > scrollPixels) {
                row = lastPaintRow - scrollPixels;
                offscreenGraphics.setClip(0, row, viewWidth + 9, scrollPixels);
                drawSky(offscreenGraphics, row, scrollPixels);
                drawBanks(offscreenGraphics, 0, row, scrollPixels);
                drawObjects(offscreenGraphics, 0, row, scrollPixels, 2);
            } else {
                // Otherwise they wrap: buffer rows above lastPaintRow take the lower part of the
                // new strip, shifted by scrollPixels − lastPaintRow, and the rest goes to the
                // buffer's bottom. Example: view 300, lastPaintRow 10, 25 new rows: buffer rows
                // 0..9 get screen rows 15..24, buffer rows 285..299 screen rows 0..14, and
                // lastPaintRow becomes 285.
                row = lastPaintRow - scrollPixels + viewHeight;
                offscreenGraphics.setClip(0, 0, viewWidth + 9, lastPaintRow);
                drawSky(offscreenGraphics, 0, lastPaintRow);
                drawBanks(offscreenGraphics, scrollPixels - lastPaintRow, 0, lastPaintRow);
                drawObjects(offscreenGraphics, scrollPixels - lastPaintRow, 0, lastPaintRow, 2);
                if (lastPaintRow < scrollPixels) {
                    offscreenGraphics.setClip(0, row, viewWidth + 9, scrollPixels - lastPaintRow);
                    drawSky(offscreenGraphics, row, scrollPixels - lastPaintRow);
                    drawBanks(offscreenGraphics, 0, row, scrollPixels - lastPaintRow);
                    drawObjects(offscreenGraphics, 0, row, scrollPixels - lastPaintRow, 2);
                }
            }

            lastPaintRow = row;
        }

        // Unwraps the ring: buffer rows from lastPaintRow down go to the screen top, and the rows
        // above it follow below them.
        if (lastPaintRow < viewHeight) {
            g.drawRegion(offscreenBuffer, 0, lastPaintRow, viewWidth + 9, viewHeight - lastPaintRow, Sprite.TRANS_NONE, 0, 0, Graphics.TOP | Graphics.LEFT);
            g.drawRegion(offscreenBuffer, 0, 0, viewWidth + 9, lastPaintRow, Sprite.TRANS_NONE, 0, viewHeight - lastPaintRow, Graphics.TOP | Graphics.LEFT);
            return;
        }

        g.drawImage(offscreenBuffer, 0, 0, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * True when the buffer exists and the view is not moving sideways (states 0 and 4). Otherwise
     * it clears painted, so the next paint redraws the whole buffer; the ring update only adds
     * rows at the top and cannot follow a change of playerX.
     */
    public final boolean isReady() {
        if (offscreenGraphics != null && (playerState == 0 || playerState == 4)) {
            return true;
        }

        this.painted = false;
        return false;
    }

    /**
     * Moves the view by requestedStep rows for one frame. It runs the sideways state machine of
     * modes 1–3 towards targetX at a speed from driftX, reports section changes to the host, and
     * requests generation. Returns the packed move described at the return.
     */
    public final int advanceFrame(double requestedStep, double shipY, double targetX, double driftX) {
        // Nothing is built yet: it asks the host to redraw and returns −1 instead of a packed
        // move.
        if (scrollHead == 5040) {
            host.requestRedraw();
            return -1;
        }

        // Resets drawBanks' strip-to-strip island state for this frame.
        shadowWidth = 0;
        wasClear = true;
        viewOffset = shipY;
        int section = currentSectionIndex();
        // The mode is only looked up when the section under the ship changes.
        if (section != reportedSection) {
            gameMode = eventModeAt(section);
        }

        double step = requestedStep;
        double speed = driftX;
        double previousX = playerX;

        // Straight sections pin the view to homeX and remember it for restart.
        if (gameMode == 0) {
            playerX = homeX;
            savedX = homeX;
            playerState = 0;
        } else {
            double pos = scrollPos - viewOffset;
            if (pos < 0.0) {
                pos += 5040.0;
            }

            // ticks is the row count from the ship to the boundary ahead: scrollHead while the
            // ship is in the newest section, else scrollMid, adding 5040 across the wrap. Example:
            // scrollHead 1000, scrollMid 3520 and the ship at row 1700 give 700.
            int ticks;
            if (scrollMid > scrollHead) {
                if (pos <= scrollMid && pos > scrollHead) {
                    ticks = (int) pos - scrollHead;
                } else if (!(pos > scrollMid)) {
                    ticks = (int) pos - scrollMid + 5040;
                } else {
                    ticks = (int) pos - scrollMid;
                }
            } else if (pos <= scrollMid) {
                ticks = (int) pos - scrollHead + 5040;
            } else if (pos > scrollHead) {
                ticks = (int) pos - scrollHead;
            } else {
                ticks = (int) pos - scrollMid;
            }

            stateTicks = ticks;
            // Lake: on entry the player swings to targetX and holds it. From stateTicks 684 it
            // heads for homeX ± 224 on the side of targetX and lands there. Scrolling is slowed by
            // 2 rows while shipY is under half the view height, and sped up by 2 once shipY
            // exceeds 50.
            if (gameMode == 3) {
                switch (playerState) {
                    case 0:
                        // On entry the lake moves to state 1 at once, since stateTicks is above
                        // 720 on entering a 2520-row lake.
                        if (stateTicks > 720) {
                            playerState = 1;
                            savedX = homeX;
                            if (step >= 2.0 && shipY < viewHeight / 2) {
                                step -= 2.0;
                            }
                        }

                        playerX = homeX;
                        break;
                    case 1: {
                        if (speed < 0.0) {
                            speed = -speed;
                        }

                        if (speed < 2.0) {
                            speed = 2.0;
                        }

                        // Sideways speed is |driftX|, at least 2, plus 1 px per frame.
                        double move = speed + 1.0;
                        if (step >= 2.0 && shipY < viewHeight / 2) {
                            step -= 2.0;
                        }

                        // Turn blend for the host: (2520 − stateTicks − 50) / 144, e.g. −0.35 on
                        // entry at 2520 and 1.0 at 2326; at 144 and below it is 0.
                        double blend = stateTicks > 144 ? (2520 - (stateTicks + 50)) / 144.0 : 0.0;
                        host.setTurnBlend(blend);
                        if (playerX > targetX) {
                            playerX = (int) (playerX - move);
                            if (playerX < targetX) {
                                playerX = (int) targetX;
                                playerState = 2;
                            }
                            break;
                        }

                        if (playerX < targetX) {
                            playerX = (int) (playerX + move);
                            if (playerX > targetX) {
                                playerX = (int) targetX;
                                playerState = 2;
                            }
                        }
                        break;
                    }
                    case 2: {
                        if (stateTicks <= 684.0) {
                            playerState = 3;
                        }

                        double blend = stateTicks > 144 ? (2520 - (stateTicks + 50)) / 144.0 : 0.0;
                        host.setTurnBlend(blend);
                        playerX = (int) targetX;
                        if (step >= 2.0 && shipY < viewHeight / 2) {
                            step -= 2.0;
                        }
                        break;
                    }
                    case 3: {
                        if (speed < 0.0) {
                            speed = -speed;
                        }

                        if (speed < 2.0) {
                            speed = 2.0;
                        }

                        double move = speed + 1.0;
                        if (shipY > 50.0) {
                            step += 2.0;
                        }

                        // Here the blend falls from 1 at stateTicks 720 to 0 at 576.
                        double blend = (stateTicks - 576) / 144.0;
                        host.setTurnBlend(blend);
                        // The view lands 224 px left or right of the old home, on the side of
                        // targetX.
                        int landingX = homeX + (targetX < homeX ? -224 : 224);
                        if (playerX > landingX) {
                            playerX = (int) (playerX - move);
                            if (playerX <= landingX) {
                                beginLanding(targetX < homeX, landingX);
                            }
                            break;
                        }

                        if (playerX < landingX) {
                            playerX = (int) (playerX + move);
                            if (playerX >= landingX) {
                                beginLanding(targetX < homeX, landingX);
                            }
                            break;
                        }

                        beginLanding(targetX < homeX, landingX);
                        break;
                    }
                    case 4:
                        playerX = homeX;
                        if (stateTicks < 720) {
                            double blend = (stateTicks - 576) / 144.0;
                            host.setTurnBlend(blend);
                            // Back to state 0 once the blend is done and shipY has settled to 50
                            // or less.
                            if (blend <= 0.0 && shipY <= 50.0) {
                                playerState = 0;
                            }
                        }

                        if (shipY > 50.0) {
                            step += 2.0;
                        }
                        break;
                    default:
                        break;
                }
            } else if (gameMode == 1 || gameMode == 2) {
                // Sideways sections: on entry homeX moves 224 px toward the turn while the view
                // stays put, then the view chases targetX, holds it, and in the last 720 rows
                // eases to the new homeX.
                switch (playerState) {
                    case 0:
                        if (stateTicks > 720) {
                            playerState = 1;
                            playerX = homeX;
                            savedX = homeX;
                            homeX += facingRight ? 224 : -224;
                        }
                        break;
                    case 1: {
                        if (speed < 0.0) {
                            speed = -speed;
                        }

                        if (speed < 2.0) {
                            speed = 2.0;
                        }

                        double move = speed + 1.0;
                        // Reaching the last 720 rows switches to the return leg even in mid-move.
                        if (stateTicks <= 720) {
                            playerState = 3;
                        }

                        if (playerX > targetX) {
                            playerX = (int) (playerX - move);
                            if (playerX < targetX) {
                                playerX = (int) targetX;
                                playerState = 2;
                            }
                            break;
                        }

                        if (playerX < targetX) {
                            playerX = (int) (playerX + move);
                            if (playerX > targetX) {
                                playerX = (int) targetX;
                                playerState = 2;
                            }
                        }
                        break;
                    }
                    case 2:
                        if (stateTicks <= 720) {
                            playerState = 3;
                        }

                        playerX = (int) targetX;
                        break;
                    case 3: {
                        if (speed < 0.0) {
                            speed = -speed;
                        }

                        if (speed < 2.0) {
                            speed = 2.0;
                        }

                        double move = speed + 1.0;
                        if (playerX > homeX) {
                            playerX = (int) (playerX - move);
                            if (playerX > homeX) {
                                break;
                            }
                        } else if (playerX < homeX) {
                            playerX = (int) (playerX + move);
                            if (playerX < homeX) {
                                break;
                            }
                        }

                        // Stops exactly on homeX once the step would pass it.
                        playerX = homeX;
                        playerState = 0;
                        break;
                    }
                    default:
                        break;
                }
            }
        }

        scrollDelta = playerX - previousX;
        scrollStep = step;
        // The host hears of a new section once, with its branch state; lakes also open screen 8
        // when Storage reports the tutorial flag as 1.
        if (section != reportedSection) {
            if (section > generatedUpTo) {
                extendEvents(section);
            }

            host.unlockLevel(section, ((Tile) events.elementAt(section)).state);
            reportedSection = section;
            if (gameMode == 3 && Storage.getTutorialDone() == 1) {
                host.setScreen(8);
            }
        }

        // do not scroll back past the start of the current section
        if (scrollStep < 0.0 && scrollPos - scrollStep >= scrollMid && scrollPos - scrollStep < scrollMid + 20) {
            scrollStep = scrollPos - scrollMid;
            if (scrollMid == 5040) {
                scrollStep += 1.0;
            }
        }

        // Any clamped difference is handed to the host and added to viewOffset.
        if (scrollStep != requestedStep) {
            host.adjustDepth(requestedStep - scrollStep);
            viewOffset += requestedStep - scrollStep;
        }

        // Whole rows crossed, by truncation: scrollPos 100.7 and step 1.5 give 100 − 99 = 1.
        scrollPixels = (int) scrollPos - (int) (scrollPos - scrollStep);
        scrollPos -= scrollStep;
        if (scrollPos < 0.0) {
            scrollPos += 5040.0;
        } else if (scrollPos >= 5040.0) {
            scrollPos -= 5040.0;
        }

        // Outside lakes the next section is requested once scrollPos is within 720 rows of
        // scrollHead; in the wrapped case that is a raw distance over 4320 (5040 − 720). Lakes
        // request theirs from beginLanding.
        if (!generatePending && gameMode != 3) {
            boolean nearHead;
            if (scrollHead < scrollPos) {
                nearHead = scrollPos - scrollHead < 720.0;
            } else {
                nearHead = scrollHead - scrollPos > 4320.0;
            }

            if (nearHead) {
                // The next Tile's branch is set first, because run seeds the build from it.
                propagateEventState(currentSection + 1);
                generatePending = true;
            }
        }

        // Both wave phases follow the movement and wrap into their ranges.
        waveOffset = (int) (waveOffset + scrollDelta);
        if (waveOffset >= viewWidth + 20) {
            waveOffset -= viewWidth + 20;
        } else if (waveOffset < 0) {
            waveOffset += viewWidth + 20;
        }

        waveBase -= scrollStep;
        if (waveBase >= viewHeight) {
            waveBase -= viewHeight;
        } else if (waveBase < 0.0) {
            waveBase += viewHeight;
        }

        // Packs the move as ((scrollDelta + 128) << 8) + scrollPixels + 128, so each part must lie
        // in −128..127 to unpack. Example: −3 and 2 give 125 · 256 + 130 = 32130.
        return ((int) scrollDelta + 128 << 8) + (scrollPixels + 128);
    }

    /**
     * Ends the lake crossing at target. reverseFlag must be set before propagateEventState reads
     * it; homeX moves to the landing spot, and the next build is requested because lakes skip the
     * near-head trigger in advanceFrame.
     */
    private void beginLanding(boolean reverse, int target) {
        reverseFlag = reverse;
        playerX = target;
        homeX = target;
        playerState = 4;
        propagateEventState(currentSection + 1);
        generatePending = true;
    }

    /**
     * World x of the view's left edge.
     */
    public final int getPlayerX() {
        return playerX;
    }

    /**
     * After waiting for the worker, rewinds to the start of the section the ship is in: the view
     * returns to savedX, the buffer is marked for a full redraw and the waves reset. Returns the
     * restored x.
     */
    public final int restart() {
        while (generatePending) {
            try {
                Thread.sleep(100L);
            } catch (InterruptedException ex) {
            }
        }

        playerState = 0;
        homeX = savedX;
        playerX = savedX;
        painted = false;
        waveOffset = 0;
        waveBase = 0.0;
        // The ship is in the older of the two built sections, so the view scrolls back to
        // scrollTail. If that section is a lake, the newest section is dropped: the markers shift
        // back and currentSection decreases, so its rows count as unbuilt.
        if (currentSectionIndex() == currentSection - 1) {
            if (eventModeAt(currentSection - 1) == 3) {
                scrollHead = scrollMid;
                scrollMid = scrollTail;
                currentSection--;
            }

            scrollPos = scrollTail;
        } else {
            // Otherwise the view goes back to the start of the newest section.
            scrollPos = scrollMid;
        }

        return savedX;
    }

    /**
     * Tests whether the segment from (x1, y1) to (x2, y2), with x in world pixels and y in screen
     * rows, touches land. It returns true as soon as a point lies 3 px or more past a bank or
     * within 4 px of an open island, and false when the whole segment is over water.
     */
    public final boolean isLineClear(int x1, int y1, int x2, int y2) {
        if (y1 < y2) {
            // Samples one point per row with x interpolated linearly; e.g. (10, 0) to (30, 4)
            // tests x = 10, 15, 20, 25 and 30.
            for (int i = y1; i <= y2; ++i) {
                int index = (int) scrollPos - viewHeight + i;
                if (index < 0) {
                    index += 5040;
                }

                int x = (i - y1) * (x2 - x1) / (y2 - y1) + x1;
                if (x >= bankRight[index] + 3 || x <= bankLeft[index] - 3
                        || obstacleTop[index] - 3 - 1 <= x && obstacleBottom[index] + 3 + 1 >= x && obstacleTop[index] < obstacleBottom[index]) {
                    return true;
                }
            }

            return false;
        }

        if (y1 > y2) {
            for (int i = y2; i <= y1; ++i) {
                int index = (int) scrollPos - viewHeight + i;
                if (index < 0) {
                    index += 5040;
                }

                int x = (i - y2) * (x1 - x2) / (y1 - y2) + x2;
                if (x >= bankRight[index] + 3 || x <= bankLeft[index] - 3
                        || obstacleTop[index] - 3 - 1 <= x && obstacleBottom[index] + 3 + 1 >= x && obstacleTop[index] < obstacleBottom[index]) {
                    return true;
                }
            }

            return false;
        }

        // On a single row the segment is over water only if both ends are inside the banks and it
        // lies wholly left or right of the island, or the row has none.
        int index = (int) scrollPos - viewHeight + y1;
        if (index < 0) {
            index += 5040;
        }

        if (x1 < x2) {
            if (x2 < bankRight[index] + 3 && x1 > bankLeft[index] - 3
                    && (obstacleTop[index] - 3 - 1 > x2 || obstacleBottom[index] + 3 + 1 < x1 || obstacleTop[index] >= obstacleBottom[index])) {
                return false;
            }

            return true;
        }

        if (x1 < bankRight[index] + 3 && x2 > bankLeft[index] - 3
                && (obstacleTop[index] - 3 - 1 > x1 || obstacleBottom[index] + 3 + 1 < x2 || obstacleTop[index] >= obstacleBottom[index])) {
            return false;
        }

        return true;
    }

    /**
     * How far point (x world, y screen row) reaches into land with pad px of clearance, or 0 over
     * open water. Banks are tested first; inside an island the smaller depth from either side is
     * returned. Example: right bank 300 and x 290 give −2 with pad 10 (no hit) and 3 with pad 15.
     */
    public final int overlapDepth(int x, int y, int pad) {
        int index = (int) scrollPos - viewHeight + y;
        if (index >= 5040) {
            index -= 5040;
        }

        if (index < 0) {
            index += 5040;
        }

        int right = x + 1 - bankRight[index] - 3 + pad;
        if (right > 0) {
            return right;
        }

        int left = bankLeft[index] + 1 - x - 3 + pad;
        if (left > 0) {
            return left;
        }

        int islandFromLeft = x + 1 - obstacleTop[index] + 3 + pad;
        int islandFromRight = obstacleBottom[index] + 1 - x + 3 + pad;
        // Islands count even when closed by less than 7 px.
        if (obstacleTop[index] < obstacleBottom[index] + 7 && islandFromLeft > 0 && islandFromRight > 0) {
            if (islandFromLeft < islandFromRight) {
                return islandFromLeft;
            }

            return islandFromRight;
        }

        return 0;
    }

    /**
     * Finds a live object (type 12 or higher, phase below 5) covering point (x, y) with pad px of
     * tolerance. It scans maxHighH + 1 rows upward from half maxHighH below the point and returns
     * the first match as (row << 10) + type, e.g. row 1234 and type 20 give 1263636, or −1 if
     * nothing is hit.
     */
    public final int findHitTarget(int x, int y, int pad) {
        int index = (int) scrollPos - viewHeight + y + maxHighH / 2;
        if (index < 0) {
            index += 5040;
        }

        if (index >= 5040) {
            index -= 5040;
        }

        for (int i = 0; i <= maxHighH; ++i) {
            if (index - i < 0) {
                index += 5040;
            }

            if (objState[index - i] != 0) {
                byte type;
                if ((type = objType[index - i]) != 21) {
                    // i − maxHighH / 2 is the object's row distance from the probe row, and it
                    // must be within half the sprite height plus pad. Balloons instead count only
                    // from their top down to a sixth of their height below the centre.
                    if (type >= 12 && objPhase[index - i] < 5 && objectX[index - i] - spriteWidths[type] / 2 - pad < x
                            && objectX[index - i] + spriteWidths[type] / 2 + pad > x && (maxHighH + spriteHeights[type]) / 2 + pad > i
                            && (maxHighH - spriteHeights[type]) / 2 - pad < i) {
                        return (index - i << 10) + type;
                    }
                } else if (objPhase[index - i] < 5 && objectX[index - i] - spriteWidths[type] / 2 - pad < x
                        && objectX[index - i] + spriteWidths[type] / 2 + pad > x && maxHighH / 2 + spriteHeights[type] / 6 + pad > i
                        && maxHighH / 2 - spriteHeights[type] / 2 - pad < i) {
                    // only the balloon's envelope can be hit
                    return (index - i << 10) + type;
                }
            }
        }

        return -1;
    }

    /**
     * Kind of Tile index, creating Tiles as needed.
     */
    public final int getEventType(int index) {
        if (index > generatedUpTo) {
            extendEvents(index);
        }

        return ((Tile) events.elementAt(index)).kind;
    }
}
