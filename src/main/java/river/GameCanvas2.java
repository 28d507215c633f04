/*
 * Runs a tilt-steered river boat game on a full-screen landscape canvas, together with its level
 * picker, settings, scores and help pages and its modal dialogs. A thread started by startLoop
 * repaints about every 75 ms while the game is unpaused or needsRedraw is set. Each paint first
 * copies pendingScreen into screenState, so input handlers change pages by writing pendingScreen
 * and the next frame applies the change. During play, paint both draws and advances the
 * simulation: it scrolls the RiverLevel map, steers the ship from the tilt stored by setTilt,
 * probes nine hull points against banks and objects, moves the projectiles in sprites, and updates
 * the fuel, health, shield and reserve bars. Storage keeps progress, login, sound and ship choice
 * between runs.
 */
package river;

import com.nokia.mid.ui.DirectUtils;

import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

import unnamed.GameInput;
import unnamed.KeyboardCanvas;
import unnamed.TextBox;

public final class GameCanvas2
        extends Canvas
        implements GameInput, Runnable {
    /**
     * Width of the right-hand column of buttons and status bars; the river and the menu panels use
     * the remaining width - bannerWidth pixels.
     */
    private static final int bannerWidth = 120;
    /**
     * Level text shown in the side bar, such as "12" or "12B", rebuilt by updateLevelLabel
     * whenever levelNumber or variant changes.
     */
    private static String levelLabel = "";
    private RRMidlet midlet;
    private int width;
    private int height;
    /**
     * Tilt readings clamped by setTilt into [minTilt, maxTilt]; tiltY drives heading and tiltX
     * drives speed in river mode.
     */
    private double tiltX;
    private double tiltY;
    /**
     * Non-null while a loop thread exists; run sets it back to null on exit, so startLoop creates
     * a new thread only after the old one has finished.
     */
    private Thread gameThread = null;
    /**
     * Loop flag read by run; every input handler does nothing while it is false.
     */
    private boolean running = false;
    /**
     * Burst state: -1 means no burst, 0..5 counts frames between bursts. fire(true) sets 5 so the
     * first three-shell burst spawns on the next frame, after which a burst follows every sixth
     * frame until a key or pointer release sets -1 again.
     */
    private int fireCooldown;
    /**
     * Becomes true once unlockedLevels reaches 50; it enables the ship row on the settings page.
     */
    private boolean destroyerUnlocked;
    /**
     * Strip heights of the torpedo and bullet images; drawRotatedSprite is given the same value
     * for frame width and height, so each frame is as wide as the strip is high.
     */
    private int torpedoHeight;
    private int bulletHeight;
    /**
     * Public so other classes can draw the same buttons through drawBox.
     */
    public static Image buttonPressedImage;
    public static Image buttonImage;
    public static Image buttonSmallImage;
    public static Image buttonSmallPressedImage;
    private Image barImage;
    private Image barWarshipImage;
    private Image warshipOkImage;
    private Image warshipDlImage;
    private Image warshipDrImage;
    private Image warshipDtImage;
    private Image destroyerOkImage;
    private Image destroyerDtImage;
    private Image bulletWImage;
    private Image bulletLImage;
    private Image bulletRImage;
    private Image bulletTImage;
    private Image torpedoImage;
    private Image dialogImage;
    private Image dialogConcaveImage;
    private Image dialogBlackImage;
    private Image ornamentImage;
    /**
     * Loaded lazily on first use by drawShipAndShield and drawMask.
     */
    private Image shipShieldImage = null;
    private Image maskImage = null;
    private static Image boomSmallImage;
    private static Image boomMidImage;
    private static Image boomBig1Image;
    private static Image boomBig2Image;
    private static Image boomBig3Image;
    private Image mapSuImage;
    private Image mapSpImage;
    private Image mapCuImage;
    private Image mapCpImage;
    private Image mapCu2Image;
    private Image mapCp2Image;
    private Image mapLuImage;
    private Image mapLpImage;
    private Image mapLp0Image;
    private Image mapLp1Image;
    private Image shadowImage;
    private Image soundOnImage;
    private Image soundOffImage;
    private Image settingSelectionImage;
    private Image settingWarshipImage;
    private Image settingDestroyerImage;
    /**
     * 1 when sounds and vibration are on, 0 when off; stored through Storage when changed on the
     * settings page.
     */
    private int soundEnabled;
    /**
     * Sound request handed to SoundManager.setRequestedSound after each painted frame: -1 none, 0
     * set each frame while fuel is low, 1 after a pickup, 2 when a pickup hits its cap, 3 while
     * the tank is empty.
     */
    private int musicState;
    /**
     * Page drawn in the current frame: 1 level select, 2 play, 3 abandon prompt, 4 settings, 5
     * scores, 6 help, 7 exit page, 8 to 10 first-time tips, 11 and 12 message dialogs.
     */
    private int screenState;
    /**
     * Page requested by input or by the game; paint copies it into screenState at its start.
     */
    private int pendingScreen;
    /**
     * Selects the ship strip in drawShipAndShield: 0 to 3 are the warship images (ok, dl, dr, dt)
     * and 4 and 5 the destroyer images (ok, dt). resetLevel sets it to shipType.
     */
    private int hullState;
    /**
     * 0 for the warship or 4 for the destroyer; several rules test for 4.
     */
    private int shipType;
    /**
     * Ship x offset from the centre of the play area in map units; the screen x is that centre
     * plus shipX minus map.getPlayerX().
     */
    private double shipX;
    /**
     * Ship distance from the bottom edge; the screen y is height - shipY.
     */
    private double shipY;
    /**
     * Sideways move of the current frame, passed to map.advanceFrame and cleared while sinking.
     */
    private double driftX;
    /**
     * Lookup tables in table units, where one unit is two degrees: entry i holds the value for
     * angle i - 90, so the 180 entries cover a full turn.
     */
    public static double[] sinTable;
    public static double[] cosTable;
    /**
     * Fonts and heights are public or static so other classes and the static helpers can share
     * them.
     */
    public static Font bigFont;
    public static Font mediumFont;
    private static Font smallFont;
    private static Font titleFont;
    public static int mediumFontHeight;
    public static int bigFontHeight;
    private static int smallFontHeight;
    private int smallButtonHeight;
    /**
     * Side-bar button under the finger, 1 for the top row through 5 for the bottom row, 0 for
     * none; drawn pressed and acted on at release.
     */
    private int pressedButton = 0;
    /**
     * Score as drawn in the side bar, rebuilt whenever score changes.
     */
    private String scoreText;
    private int lives;
    private int score;
    private int levelNumber;
    /**
     * Hit points from 0 to 100; 0 or less means the ship is sinking.
     */
    private int health;
    /**
     * Variant of the level, 0, 1 or 2, shown as the suffix A, B or C.
     */
    private int variant;
    /**
     * Tank level: full is 10 * height, and each frame burns speed units (0.8 * speed for the
     * destroyer).
     */
    private double fuel;
    /**
     * Shield charges from 0 to 10; a scrape costs one charge and a hard hit costs two.
     */
    private int shieldCharges;
    /**
     * Ammunition for the three-shell burst, from 0 to 400; each burst costs 3.
     */
    private int reserve;
    /**
     * Counters cycling 0..5 each play frame; values below 3 make the low fuel bar and the newest
     * life icon visible, so both blink at half duty.
     */
    private int barFlashA = 0;
    private int barFlashB = 0;
    /**
     * Frames left to blink the newest life icon after a bonus life.
     */
    private int flashTimer = 0;
    /**
     * Frames left to show the shield bubble; -1 hides it.
     */
    private int shieldTimer = -1;
    /**
     * Stage read from Storage, used only to choose the first scroll of the level list.
     */
    private int lastPlayedLevel;
    /**
     * Highest level reached; levelEntries holds 3 * unlockedLevels + 2 entries.
     */
    private int unlockedLevels;
    private int highScore;
    /**
     * One Toggle per level cell at index level * 3 + variant - 1, whose enabled flag marks the
     * cell as playable in the picker.
     */
    private Vector levelEntries;
    /**
     * Quarters of the bounds given to setBounds; tilt values are clamped to this range.
     */
    private double minTilt;
    private double maxTilt;
    /**
     * Steering constant used with maxHeading and maxTilt to size the dead band for small heading
     * changes.
     */
    private double tiltScale;
    private RiverLevel map;
    /**
     * Starts true, so the loop repaints only on request until the player presses Start.
     */
    private boolean paused = true;
    private boolean needsRedraw = true;
    /**
     * Stored by setTurnBlend and read by the steering code on every unpaused frame.
     */
    private double turnBlend = 0.0;
    /**
     * 0 while afloat; counts up by one per frame while the ship sinks, with the ship drawn until
     * frame 25 and a life used at frame 70.
     */
    private int explosionFrame;
    /**
     * Map position of the last blast; drawShipAndShield subtracts map.getPlayerX() to place it on
     * screen.
     */
    private int hitX;
    private int hitY;
    /**
     * Blast size to draw: 1 small, 2 medium, 3 the big three-image cycle; hitEffectTimer counts
     * its remaining frames.
     */
    private int hitEffect;
    private int hitEffectTimer;
    /**
     * Ship direction in table units, kept in [-90, 90): 0 points up the screen, and every change
     * wraps it back into that range.
     */
    private double heading;
    /**
     * Forward movement per frame; after the move it holds only the upstream component that
     * map.advanceFrame scrolls on the next frame.
     */
    private double speed;
    /**
     * Largest heading change per frame; damage lowers it and repairs raise it back.
     */
    private double maxTurn;
    /**
     * Speed limits for the current hull, changed by damage and repair.
     */
    private double minSpeed;
    private double maxSpeed;
    /**
     * Lasting skew added to heading wherever the ship is drawn, probed or fires; steer changes it
     * and repairs move it back toward 0.
     */
    private int rudderOffset;
    /**
     * Speed taken away after a bank scrape, lowered by one each moving frame.
     */
    private int recoil;
    /**
     * Nine probe points in ship coordinates: 0 the bow, 1 and 2 the flanks behind it, 3 to 5 one
     * side front to back, and 6 to 8 the other side front to back.
     */
    private int[] hullOffsetsX;
    private int[] hullOffsetsY;
    /**
     * Feeds the spray bubbles of the sinking animation.
     */
    private Random random;
    /**
     * Point offsets of the spray bubbles around a sinking ship.
     */
    private Vector sprays;
    /**
     * Body objects for every shot and blast on screen; paint draws, moves and removes them.
     */
    private Vector sprites;
    /**
     * Heading limit in river mode; 30 units are 60 degrees.
     */
    private int maxHeading;
    public static int buttonHeight;
    // scroll delta of the last frame, packed as ((dx + 128) << 8) | (dy + 128)
    private int packedScroll = 32896;
    /**
     * Pixels the level list is scrolled; 0 shows level 1 in the bottom row.
     */
    private int scrollOffset;
    /**
     * Momentum of the level list in pixels per frame; drawLevelSelect decays it.
     */
    private int scrollVelocity = 0;
    private int lastPointerY = -1;
    /**
     * level * 3 + variant of the pressed level button, or 0 for none; pointerReleased starts that
     * level.
     */
    private int selectedCell = 0;
    /**
     * Where the current press began; a drag more than about 31 px away, since 31.6 squared is
     * 1000, cancels the level choice.
     */
    private int pressX = 0;
    private int pressY = 0;
    /**
     * On-screen keyboard for the login, built on first use by showLoginForm.
     */
    private KeyboardCanvas keyboard = null;
    private TextBox loginField;
    /**
     * Set after the settings images and the login box are created on the first settings frame.
     */
    private boolean settingsInitialized = false;
    private String login;
    /**
     * Set by flagResume; onTextEntered then refreshes the score board once.
     */
    private boolean resumeRequested = false;
    private static ScoreBoard scoreBoard = null;
    /**
     * Scores tab shown: 0 for levels, 1 for points.
     */
    private int scoreTab;
    /**
     * Tab half under the finger on the scores page, 1 or 2, applied to scoreTab at release; 0 for
     * none.
     */
    private int pendingTab;
    /**
     * Press states of the dialog buttons, drawn pressed and acted on at release: exitConfirmed for
     * the exit page, okPressed for the message dialogs, and cancelChoice 1 for Ok or 2 for Cancel
     * on the abandon prompt.
     */
    private boolean exitConfirmed = false;
    private boolean okPressed = false;
    private int cancelChoice = 0;
    private Display display = null;
    /**
     * Accelerometer bridge; null when the sensor API is absent or could not be opened.
     */
    private SensorControl sensor;
    /**
     * Scratch text that drawWrappedText measures while looking for line breaks.
     */
    private String wordBuffer = "";
    /**
     * Ring buffer of the last 40 wake points in screen pixels; trailIndex is the next slot to
     * write.
     */
    private int trailIndex;
    private int[] trailX = new int[40];
    private int[] trailY = new int[40];

    /**
     * Loads all images, builds the trig tables and fonts, reads saved progress, sizes the map,
     * chooses the first page and starts the frame thread. A failing image load is printed, and the
     * images after it in the same block are not loaded.
     */
    public GameCanvas2(RRMidlet parent) {
        setFullScreenMode(true);
        midlet = parent;
        width = getWidth();
        height = getHeight();
        try {
            dialogImage = Image.createImage("/UI/dialog.png");
            dialogBlackImage = Image.createImage("/UI/dialog_black.png");
            dialogConcaveImage = Image.createImage("/UI/dialog_concave.png");
            ornamentImage = Image.createImage("/UI/ornament.png");
            buttonPressedImage = Image.createImage("/UI/btn_clicked.png");
            buttonImage = Image.createImage("/UI/btn_unclicked.png");
            buttonSmallImage = Image.createImage("/UI/btn_small_unc.png");
            buttonSmallPressedImage = Image.createImage("/UI/btn_small_cli.png");
            barImage = Image.createImage("/UI/bar.png");
            barWarshipImage = Image.createImage("/UI/bar_warship.png");
            warshipOkImage = Image.createImage("/game/warship_ok.png");
            warshipDlImage = Image.createImage("/game/warship_dl.png");
            warshipDrImage = Image.createImage("/game/warship_dr.png");
            warshipDtImage = Image.createImage("/game/warship_dt.png");
            destroyerOkImage = Image.createImage("/game/destroyer_ok.png");
            destroyerDtImage = Image.createImage("/game/destroyer_dt.png");
            bulletWImage = Image.createImage("/game/bullet_w.png");
            bulletLImage = Image.createImage("/game/bullet_l.png");
            bulletRImage = Image.createImage("/game/bullet_r.png");
            bulletTImage = Image.createImage("/game/bullet_t.png");
            torpedoImage = Image.createImage("/game/torpedo.png");
            boomSmallImage = Image.createImage("/game/boom_lil.png");
            boomMidImage = Image.createImage("/game/boom_mid.png");
            boomBig1Image = Image.createImage("/game/boom_big1.png");
            boomBig2Image = Image.createImage("/game/boom_big2.png");
            boomBig3Image = Image.createImage("/game/boom_big3.png");
            mapSuImage = Image.createImage("/UI/map_su.png");
            mapSpImage = Image.createImage("/UI/map_sp.png");
            mapCuImage = Image.createImage("/UI/map_cu.png");
            mapCpImage = Image.createImage("/UI/map_cp.png");
            mapCu2Image = Image.createImage("/UI/map_cu2.png");
            mapCp2Image = Image.createImage("/UI/map_cp2.png");
            mapLuImage = Image.createImage("/UI/map_lu.png");
            mapLpImage = Image.createImage("/UI/map_lp.png");
            mapLp0Image = Image.createImage("/UI/map_lp0.png");
            mapLp1Image = Image.createImage("/UI/map_lp1.png");
        } catch (Exception ex) {
            System.out.println("ERROR: " + ex.toString());
        }

        scoreText = "0";
        score = 0;
        lives = 4;
        sprays = new Vector();
        sprites = new Vector();
        hullOffsetsX = new int[9];
        hullOffsetsY = new int[9];

        // The strips hold square frames side by side, so the strip height also serves as the frame
        // width.
        torpedoHeight = torpedoImage.getHeight();
        bulletHeight = bulletWImage.getHeight();
        smallButtonHeight = buttonSmallImage.getHeight();

        maxHeading = 30;
        // Angle a from -90 to 89 becomes a * PI / 90 radians. For example index 135 is angle 45,
        // which is PI / 2, so sinTable[135] is 1 and cosTable[135] is about 0.
        sinTable = new double[180];
        cosTable = new double[180];
        for (int angle = -90; angle < 90; ++angle) {
            sinTable[angle + 90] = Math.sin(angle * Math.PI / 90.0);
            cosTable[angle + 90] = Math.cos(angle * Math.PI / 90.0);
        }
        buttonHeight = buttonPressedImage.getHeight();
        scoreTab = 0;
        pendingTab = 0;
        // With these bounds setBounds stores a tilt range of -4.75 to 4.75 and a scale of 0.15.
        setBounds(-19.0, 19.0, 0.15);
        // The accelerometer class is loaded by name only after the sensor API is found, so devices
        // without the API can still load this class; any failure leaves sensor null, and the help
        // page then shows the missing-sensor text.
        if (GameCanvas2.supportsSensor()) {
            try {
                sensor = (SensorControl) Class.forName("river.Accelerometer").newInstance();
                sensor.setGame(this);
                sensor.openSensor();
            } catch (Exception e) {
                sensor = null;
            }
        }
        SoundManager.create();
        Storage.load(this);
        levelNumber = 1;
        variant = 0;
        levelEntries = new Vector();
        loadLevelList();
        highScore = Storage.getBest();
        login = Storage.getLogin();
        bigFont = DirectUtils.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, 32);
        mediumFont = DirectUtils.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, 26);
        smallFont = DirectUtils.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, 20);
        titleFont = DirectUtils.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, 65);
        // Font heights are read once here and used for all layout below.
        bigFontHeight = bigFont.getHeight();
        mediumFontHeight = mediumFont.getHeight();
        smallFontHeight = smallFont.getHeight();

        scoreBoard = new ScoreBoard(this, midlet);
        // Layout is computed for landscape; on a portrait start width and height swap roles so the
        // map and score lists still get landscape sizes.
        if (isLandscape()) {
            // Initial scroll puts the last played level near the bottom of the list. For example,
            // with lastPlayedLevel 7 and 60 px rows, the offset is 5 * 60 = 300.
            scrollOffset = lastPlayedLevel > 1 ? (lastPlayedLevel - 2) * ((height - 20 - mediumFontHeight) / 5) : 0;
            map = new RiverLevel(width - bannerWidth, height, unlockedLevels, this);
            // The score list starts below the two-line header and the tab strip.
            ScoreBoard.setListArea(10, 30 + 3 * bigFontHeight, width - bannerWidth - 21, height - 40 - 3 * bigFontHeight);
            ScoreBoard.setHeaderArea(10, 10, width - bannerWidth - 21, 2 * bigFontHeight);
        } else {
            scrollOffset = lastPlayedLevel > 1 ? (lastPlayedLevel - 2) * ((width - 20 - mediumFontHeight) / 5) : 0;
            map = new RiverLevel(height - bannerWidth, width, unlockedLevels, this);
            ScoreBoard.setListArea(10, 30 + 3 * bigFontHeight, height - bannerWidth - 21, width - 40 - 3 * bigFontHeight);
            ScoreBoard.setHeaderArea(10, 10, height - bannerWidth - 21, 2 * bigFontHeight);
        }

        shipType = Storage.getShipType();
        soundEnabled = Storage.getSoundEnabled();
        destroyerUnlocked = unlockedLevels >= 50;
        display = Display.getDisplay(midlet);
        random = new Random();
        // With saved records and a working sensor the level picker opens first; otherwise the help
        // page opens, which explains the controls or the missing sensor.
        if (Storage.getCount() != 0 && sensor != null) {
            pendingScreen = 1;
        } else {
            pendingScreen = 6;
        }
        // resetLevel calls map.restart, so it has to run after the map exists.
        resetLevel();
        startLoop();
    }

    /**
     * Restores everything kept for one life: full fuel, health 100, empty shield and reserve, the
     * speed and turn limits of the chosen hull, cleared shots, spray and wake, and the probe
     * layout. Score, lives and level stay unchanged.
     */
    private void resetLevel() {
        tiltX = 0.0;
        tiltY = 0.0;
        // For example, with height 480 the tank holds 4800, which lasts 800 frames for a warship
        // cruising at its middle speed of 6.
        fuel = 10 * height;
        shieldCharges = 0;
        reserve = 0;
        health = 100;
        // No burst until fire(true) starts one.
        fireCooldown = -1;
        sprays.removeAllElements();
        sprites.removeAllElements();
        musicState = -1;
        hullState = shipType;
        shieldTimer = -1;
        // resetLevel runs with hullState equal to shipType, so 0 selects the warship values and 4
        // the destroyer values: 3 to 9 against 2.7 to 11 px per frame.
        minSpeed = hullState == 0 ? 3.0 : 2.7;
        maxSpeed = hullState == 0 ? 9.0 : 11.0;
        explosionFrame = 0;
        hitEffectTimer = 0;
        recoil = 0;
        driftX = 0.0;
        // map.restart supplies the starting x offset for the ship.
        shipX = map.restart();
        shipY = 50.0;
        heading = 0.0;
        speed = (minSpeed + maxSpeed) / 2.0;
        maxTurn = hullState == 0 ? 6.0 : 7.5;
        rudderOffset = 0;
        turnBlend = 0.0;
        int i = 0;
        // Wake slots are parked far off screen so the draw test in paint skips them until new
        // points are written.
        while (i < 40) {
            trailX[i] = -1000;
            trailY[i] = -1000;
            ++i;
        }
        trailIndex = 0;
        // The warship probes sit 20 px to either side of the keel with the bow probe 37 px ahead;
        // the destroyer layout is slightly smaller.
        if (hullState == 0) {
            hullOffsetsX[0] = 0;
            hullOffsetsY[0] = 37;
            hullOffsetsX[1] = 10;
            hullOffsetsY[1] = 21;
            hullOffsetsX[2] = -10;
            hullOffsetsY[2] = 21;
            hullOffsetsX[3] = 20;
            hullOffsetsY[3] = 7;
            hullOffsetsX[4] = 20;
            hullOffsetsY[4] = -10;
            hullOffsetsX[5] = 20;
            hullOffsetsY[5] = -27;
            hullOffsetsX[6] = -20;
            hullOffsetsY[6] = 7;
            hullOffsetsX[7] = -20;
            hullOffsetsY[7] = -10;
            hullOffsetsX[8] = -20;
            hullOffsetsY[8] = -27;
        } else {
            hullOffsetsX[0] = 0;
            hullOffsetsY[0] = 34;
            hullOffsetsX[1] = 8;
            hullOffsetsY[1] = 20;
            hullOffsetsX[2] = -8;
            hullOffsetsY[2] = 20;
            hullOffsetsX[3] = 16;
            hullOffsetsY[3] = 6;
            hullOffsetsX[4] = 16;
            hullOffsetsY[4] = -10;
            hullOffsetsX[5] = 16;
            hullOffsetsY[5] = -26;
            hullOffsetsX[6] = -16;
            hullOffsetsY[6] = 6;
            hullOffsetsX[7] = -16;
            hullOffsetsY[7] = -10;
            hullOffsetsX[8] = -16;
            hullOffsetsY[8] = -26;
        }
        // A redraw is requested because the loop skips repaints while paused.
        needsRedraw = true;
    }

    /**
     * Each return to visibility pauses the game, so play resumes only through Start or a key
     * press.
     */
    protected final void showNotify() {
        paused = true;
        if (soundEnabled == 1) {
            SoundManager.start();
        }
    }

    /**
     * Sound stops while the canvas is hidden and restarts in showNotify.
     */
    protected final void hideNotify() {
        if (soundEnabled == 1) {
            SoundManager.stop();
        }
    }

    /**
     * Public hook that shifts the ship along the screen's vertical axis; a positive dy raises it,
     * since its screen y is height - shipY.
     */
    public final void adjustDepth(double dy) {
        shipY += dy;
    }

    /**
     * Public hook that sets the steering mode mix used in paint.
     */
    public final void setTurnBlend(double blend) {
        turnBlend = blend;
    }

    /**
     * In portrait only a notice is drawn. In landscape the pending page is applied, the play pages
     * run one simulation step between drawing layers, and then the side bar and the page overlay
     * are drawn.
     */
    public final void paint(Graphics g) {
        if (!isLandscape()) {
            g.setColor(0);
            g.fillRect(0, 0, width, height);
            g.setColor(4488615);
            // Solid backing offset 5 px inside the border frame drawn next.
            g.fillRect(width / 2 - 150 + 5, height / 2 - 50 + 5, 290, 90);
            GameCanvas2.drawBorderImage(width / 2 - 150, height / 2 - 50, width / 2 + 150, height / 2 + 50, dialogImage, g);
            g.setFont(bigFont);
            g.setColor(0);
            g.drawString("Landscape Mode Only", width / 2, (height - bigFontHeight) / 2, Graphics.TOP | Graphics.HCENTER);
            return;
        }
        // Pages change only here, at the start of a frame, so the handlers never switch pages in
        // the middle of drawing.
        screenState = pendingScreen;
        // Play and the dialogs opened over play keep the river scene drawn behind them.
        if (screenState == 2 || screenState == 3 || screenState == 9 || screenState == 10
                || screenState == 8 || screenState == 11 || screenState == 12) {
            boolean alive = health > 0;
            // The scene scrolls by the ship's speed only while unpaused and afloat; passing 0
            // holds it still. A negative result skips the object layers and shots below.
            packedScroll = map.advanceFrame(!paused && alive ? speed : 0.0, shipY, shipX, driftX);
            boolean cached = alive && map.isReady();
            // The cached background is reused only while the ship is alive, the map reports ready,
            // and packedScroll is not negative.
            if (cached && packedScroll >= 0) {
                map.paint(g);
            } else {
                // Without the cached frame the sky is redrawn over the full height before the
                // other layers.
                map.drawSky(g, 0, height);
                if (!alive) {
                    // sinking animation
                    driftX = 0.0;
                    // heading stays in [-90, 90), so heading + 90 is a valid table index from 0 to
                    // 179.
                    double sinH = sinTable[(int) heading + 90];
                    double cosH = cosTable[(int) heading + 90];
                    // Screen x of the ship: centre of the play area plus shipX minus
                    // map.getPlayerX().
                    int baseX = (int) ((width - bannerWidth) / 2 + shipX - map.getPlayerX());
                    int baseY = (int) (height - shipY);
                    int sprayCount;
                    // Bubbles added this frame. For frames 0 to 10 the value stays below 1, so
                    // none are added; at frame 11 it is 3 * 59 / 59 = 3, at frame 30 it is 2, and
                    // from frame 51 it drops to 0.
                    if (explosionFrame < 11) {
                        sprayCount = (int) (3.0 * explosionFrame / 70.0);
                    } else {
                        sprayCount = (int) (3.0 * (70 - explosionFrame) / 59.0);
                    }
                    // Bubbles removed this frame: 0 before frame 18, 1 from 18, 2 from 36; from
                    // frame 53 the second form gives 3 falling to 1 by frame 64, and frames 65 to
                    // 69 remove one on even frames only, so the cloud drains.
                    int sprayRemove = explosionFrame < 53 ? (int) (3.0 * explosionFrame / 53.0)
                            : 3.0 * (70 - explosionFrame) >= 17.0 ? (int) (3.0 * (70 - explosionFrame) / 17.0)
                            : explosionFrame % 2 == 0 ? 1 : 0;

                    for (int i = 0; i < sprayCount; i++) {
                        // Random point up to 27 px from the centre, stretched by 1.5 along the
                        // hull's length, then rotated by the heading with the same formula as the
                        // hull probes.
                        int dist = random.nextInt(28);
                        double angle = random.nextInt(360) * Math.PI / 180.0;
                        int x3 = (int) (dist * Math.cos(angle));
                        int y3 = (int) (dist * Math.sin(angle)) * 3 / 2;
                        sprays.addElement(new Point(this, (int) (x3 * cosH + y3 * sinH), (int) (x3 * sinH - y3 * cosH)));
                    }

                    for (int i2 = 0; i2 < sprayRemove; i2++) {
                        if (sprays.size() > 0) {
                            sprays.removeElementAt(0);
                        }
                    }

                    g.setColor(16777215);

                    int size = sprays.size();
                    for (int i3 = 0; i3 < size; i3++) {
                        Point point = (Point) sprays.elementAt(i3);
                        // Each bubble is a 3 px circle at the ship's screen position plus its
                        // offset.
                        g.drawArc(baseX + point.x, baseY + point.y, 3, 3, 0, 360);
                    }

                    ++explosionFrame;
                    // After 70 frames a life is used; if one remains the ship respawns paused with
                    // the sensor stopped. With none left the wreck state stays and the side bar
                    // hides the Start label.
                    if (explosionFrame >= 70) {
                        if (lives > 0) {
                            --lives;
                        }
                        if (lives > 0) {
                            resetLevel();
                            paused = true;
                            if (sensor != null) {
                                sensor.stopListening();
                            }
                        }
                    }
                }
            }
            // While fuel remains each frame records a wake point half a ship length, 37.5 px,
            // behind the centre, shifted sideways by a wobble of -5 to 4 px taken from (fuel + ty)
            // % 10.
            if (fuel > 0.0) {
                int ty = height - (int) shipY;
                int wobble = ((int) fuel + ty) % 10 - 5;
                int tx = (width - bannerWidth) / 2 + (int) shipX - map.getPlayerX() + wobble;
                // Index of heading plus rudder skew, wrapped into 0..179 so the table lookups stay
                // in range.
                int level = (int) heading + 90 + rudderOffset;
                if (level >= 180) {
                    level -= 180;
                } else if (level < 0) {
                    level += 180;
                }
                trailX[trailIndex] = (int) (tx - 75.0 * sinTable[level] / 2.0);
                trailY[trailIndex] = (int) (ty + 75.0 * cosTable[level] / 2.0);
                ++trailIndex;
                if (trailIndex >= 40) {
                    trailIndex = 0;
                }
            }
            // Walks the ring from the newest point backward, so i is the age of the point and its
            // colour fades from white toward blue as i grows.
            int idx = trailIndex - 1;
            for (int i = 0; i < 40; i++) {
                if (idx < 0) {
                    idx += 40;
                }
                // Every stored wake point moves with this frame's scroll. The scroll is unpacked
                // from packedScroll; for example, 33662 gives dx = (33662 >> 8) - 128 = 3 and dy =
                // (33662 & 0xFF) - 128 = -2. x is subtracted because the scene moves against the
                // player.
                trailX[idx] -= (packedScroll >> 8) - 128;
                trailY[idx] += (packedScroll & 0xFF) - 128;
                int curTrailX = trailX[idx];
                int curTrailY = trailY[idx];
                // Points outside the screen are still moved each frame but are not drawn.
                if (curTrailX >= 0 && curTrailX <= width && curTrailY >= 0 && curTrailY <= height) {
                    g.setColor(255 - i * 255 / 40, 255 - i * 191 / 40, 255 - i * 42 / 40);
                    g.drawLine(curTrailX, curTrailY, curTrailX, curTrailY);
                }
                --idx;
            }
            // Drawing order sets overlap: layer 5 objects, shells, the sinking ship, banks, layer
            // 4, then the live ship, layers 2, 3 and 1, and the remaining shots on top.
            if (packedScroll >= 0) {
                map.drawObjects(g, 0, 0, height, 5);
                int count;
                if ((count = sprites.size()) > 0) {
                    for (int i = 0; i < count; ++i) {
                        Body spr = (Body) sprites.elementAt(i);
                        // Type 4 shells are drawn here, under the banks and the ship; the other
                        // types are drawn in the pass further below.
                        if (spr.type == 4) {
                            GameCanvas2.drawRotatedSprite(g, torpedoImage, torpedoImage, (int) spr.angle,
                                    torpedoHeight, spr.x, spr.y, torpedoHeight);
                        }
                    }
                }
                // A sinking ship is drawn under the banks and layer 4 so it appears to slip
                // beneath them; a live ship is drawn later, above them.
                if (!alive) {
                    drawShipAndShield(g);
                }
                // Banks are drawn here only when map.paint was not used for this frame.
                if (!cached) {
                    map.drawBanks(g, 0, 0, height);
                }
                map.drawObjects(g, 0, 0, height, 4);
                // The simulation advances only while unpaused; breaking out of the labeled block
                // after a stopping hit skips the remaining probes for this frame.
                if (!paused) {
                    movement: {
                        if (health > 0) {
                            if (fuel > 0.0) {
                                // turnBlend <= 0 is the steering mode with a current. Sideways
                                // tilt sets the target heading within ±maxHeading, and
                                // forward tilt lowers speed from the mid value. Values above 0
                                // blend toward free-direction sailing, and 1 or more is fully
                                // free.
                                if (turnBlend <= 0.0) {
                                    // For example, tiltY at maxTilt gives scaleTilt(30, 4.75) =
                                    // 29.99 units as the target heading.
                                    double desiredHeading = scaleTilt(maxHeading, tiltY);
                                    // Middle speed minus a tilt-scaled share of half the range
                                    // minus recoil. For a warship tiltX 0 gives 6, and tiltX at
                                    // maxTilt gives 6 - 2.99 = 3.01; anything lower is raised to
                                    // minSpeed.
                                    speed = (maxSpeed + minSpeed) / 2.0 - scaleTilt((maxSpeed - minSpeed) / 2.0, tiltX) - recoil;
                                    if (speed < minSpeed) {
                                        speed = minSpeed;
                                    }
                                    // The target is clamped to within maxTurn of the current
                                    // heading, which limits the turn rate.
                                    if (desiredHeading - heading > maxTurn) {
                                        desiredHeading = heading + maxTurn;
                                    }
                                    if (desiredHeading - heading < -maxTurn) {
                                        desiredHeading = heading - maxTurn;
                                    }
                                    int hx = (int) desiredHeading - (int) heading;
                                    // small one-step changes are ignored to keep the heading steady
                                    if ((hx != 1 || desiredHeading - heading >= maxHeading * tiltScale / maxTilt)
                                            && (hx != -1 || heading - desiredHeading >= maxHeading * tiltScale / maxTilt)) {
                                        heading = desiredHeading;
                                    }
                                } else if (turnBlend < 1.0) {
                                    // Blended mode: the river-mode velocity and the free-mode
                                    // velocity are each turned into a vector, mixed by turnBlend
                                    // and turned back into speed and direction.
                                    double desiredHeading = scaleTilt(maxHeading, tiltY);
                                    double effSpeed;
                                    if ((effSpeed = (maxSpeed + minSpeed) / 2.0 - scaleTilt((maxSpeed - minSpeed) / 2.0, tiltX) - recoil)
                                            < minSpeed) {
                                        effSpeed = minSpeed;
                                    }
                                    double effMag;
                                    // Free-mode speed grows with the total tilt, the length of the
                                    // (tiltX, tiltY) vector.
                                    if ((effMag = scaleTilt(maxSpeed, Math.sqrt(tiltX * tiltX + tiltY * tiltY)) - recoil) < 0.0) {
                                        effMag = 0.0;
                                    }
                                    double effAngle;
                                    // Tilt direction in table units; arcTangent returns radians,
                                    // which 90 / PI converts. A zero tiltX is handled apart to
                                    // avoid dividing by zero, and a positive tiltX flips the
                                    // result by 90 units, half a turn, keeping it in [-90, 90).
                                    if (tiltX == 0.0) {
                                        effAngle = tiltY > 0.0 ? 45.0 : -45.0;
                                    } else {
                                        effAngle = GameCanvas2.arcTangent(-tiltY / tiltX) * 90.0 / Math.PI;
                                    }
                                    if (tiltX > 0.0) {
                                        effAngle += effAngle < 0.0 ? 90.0 : -90.0;
                                    }
                                    double vx1 = -effSpeed * Math.cos(desiredHeading * Math.PI / 90.0);
                                    double vx2 = -effMag * Math.cos(effAngle * Math.PI / 90.0);
                                    double vy1 = effSpeed * Math.sin(desiredHeading * Math.PI / 90.0);
                                    double vy2 = effMag * Math.sin(effAngle * Math.PI / 90.0);
                                    // For example, turnBlend 0.25 takes three quarters of the
                                    // river vector and one quarter of the free vector.
                                    double vx = (1.0 - turnBlend) * vx1 + turnBlend * vx2;
                                    double vy = (1.0 - turnBlend) * vy1 + turnBlend * vy2;
                                    speed = Math.sqrt(vx * vx + vy * vy);
                                    double newHeading;
                                    // Same direction recovery as for the tilt: zero vx is handled
                                    // apart, and a positive vx flips the angle by half a turn.
                                    if (vx == 0.0) {
                                        newHeading = vy > 0.0 ? 45.0 : -45.0;
                                    } else {
                                        newHeading = GameCanvas2.arcTangent(-vy / vx) * 90.0 / Math.PI;
                                    }
                                    if (vx > 0.0) {
                                        newHeading += newHeading < 0.0 ? 90.0 : -90.0;
                                    }
                                    // The turn limit scales with speed: a full maxTurn per frame
                                    // at maxSpeed and half of it at half speed.
                                    double maxDelta = speed * maxTurn / maxSpeed;
                                    double delta;
                                    // The difference is wrapped into [-90, 90) so the ship turns
                                    // the short way; for example, going from 80 to -80 gives a
                                    // delta of 20, not -160.
                                    if ((delta = newHeading - heading) >= 90.0) {
                                        delta -= 180.0;
                                    } else if (delta < -90.0) {
                                        delta += 180.0;
                                    }
                                    if (delta <= 0.0) {
                                        if (delta < -maxDelta) {
                                            delta = -maxDelta;
                                        }
                                    } else if (delta > maxDelta) {
                                        delta = maxDelta;
                                    }
                                    heading += delta;
                                    // The heading is wrapped back into [-90, 90) so later table
                                    // lookups stay valid.
                                    if (heading >= 90.0) {
                                        heading -= 180.0;
                                    } else if (heading < -90.0) {
                                        heading += 180.0;
                                    }
                                } else {
                                    // Fully free mode: speed comes from the total tilt and the
                                    // heading turns toward the tilt direction, limited as in the
                                    // blended mode.
                                    speed = scaleTilt(maxSpeed, Math.sqrt(tiltX * tiltX + tiltY * tiltY)) - recoil;
                                    if (speed < 0.0) {
                                        speed = 0.0;
                                    }
                                    double desiredHeading;
                                    if (tiltX == 0.0) {
                                        desiredHeading = tiltY > 0.0 ? 45.0 : -45.0;
                                    } else {
                                        desiredHeading = GameCanvas2.arcTangent(-tiltY / tiltX) * 90.0 / Math.PI;
                                    }
                                    if (tiltX > 0.0) {
                                        desiredHeading += desiredHeading < 0.0 ? 90.0 : -90.0;
                                    }
                                    double maxDelta = speed * maxTurn / maxSpeed;
                                    double delta;
                                    if ((delta = desiredHeading - heading) >= 90.0) {
                                        delta -= 180.0;
                                    } else if (delta < -90.0) {
                                        delta += 180.0;
                                    }
                                    if (delta <= 0.0) {
                                        if (delta < -maxDelta) {
                                            delta = -maxDelta;
                                        }
                                    } else if (delta > maxDelta) {
                                        delta = maxDelta;
                                    }
                                    heading += delta;
                                    if (heading >= 90.0) {
                                        heading -= 180.0;
                                    } else if (heading < -90.0) {
                                        heading += 180.0;
                                    }
                                }
                            } else {
                                // With an empty tank tilt no longer steers: speed holds at the
                                // middle value and the heading drifts 0.2 units per frame toward
                                // maxHeading or -maxHeading on its current side.
                                speed = (minSpeed + maxSpeed) / 2.0;
                                if (heading > 0.0) {
                                    if (heading < maxHeading - 0.2) {
                                        heading += 0.2;
                                    }
                                    if (heading > maxHeading) {
                                        heading -= 0.2;
                                    }
                                } else {
                                    if (heading > -maxHeading + 0.2) {
                                        heading -= 0.2;
                                    }
                                    if (heading < -maxHeading) {
                                        heading += 0.2;
                                    }
                                }
                                musicState = 3;
                            }
                            // Sideways part of the move; the sine uses the same two-degree table
                            // units.
                            driftX = speed * Math.sin(heading * Math.PI / 90.0);
                            shipX += driftX;
                            // The destroyer burns 20% less fuel for the same speed.
                            fuel -= shipType == 4 ? 0.8 * speed : speed;
                            // speed keeps only its forward part for the next scroll; for example,
                            // heading 15 units (30 degrees) keeps cos(30°), about 87%.
                            speed *= Math.cos(heading * Math.PI / 90.0);
                            if (recoil > 0) {
                                --recoil;
                            }
                            boolean pickupHit = false;
                            int curHeading;
                            // Probe positions use heading plus rudder skew, the same angle the
                            // ship is drawn with.
                            if ((curHeading = (int) heading + 90 + rudderOffset) >= 180) {
                                curHeading -= 180;
                            } else if (curHeading < 0) {
                                curHeading += 180;
                            }
                            double sinH = sinTable[curHeading];
                            double cosH = cosTable[curHeading];
                            double baseX = (width - bannerWidth) / 2 + shipX;
                            double baseY = height - shipY;
                            // Bow probe rotated into map coordinates; baseX leaves out the
                            // map.getPlayerX() term, so probes are tested in map space.
                            int hullX = (int) (baseX + hullOffsetsX[0] * cosH + hullOffsetsY[0] * sinH);
                            int hullY = (int) (baseY + hullOffsetsX[0] * sinH - hullOffsetsY[0] * cosH);
                            int hit;
                            // A non-negative result holds a kind in its low 10 bits and an object
                            // id above them. Kinds 12 to 16 are the pickups handled by handleHit,
                            // and pickupHit keeps the pickup sound request from being cleared
                            // below.
                            if ((hit = map.findHitTarget(hullX, hullY, 0)) >= 0) {
                                int kind;
                                if ((kind = hit & 0x3ff) == 16 || kind == 15 || kind == 13 || kind == 14 || kind == 12) {
                                    pickupHit = true;
                                }
                                if (handleHit(hit, hullX, hullY, 0)) {
                                    break movement;
                                }
                            }
                            int hullX1 = (int) (baseX + hullOffsetsX[1] * cosH + hullOffsetsY[1] * sinH);
                            int hullY1 = (int) (baseY + hullOffsetsX[1] * sinH - hullOffsetsY[1] * cosH);
                            // When map.isLineClear reports true for the segment from the bow to
                            // probe 1, the ship sinks at once with a big blast at the bow; the
                            // next branch applies the same rule to probe 2.
                            if (map.isLineClear(hullX, hullY, hullX1, hullY1)) {
                                health = 0;
                                hitEffect = 3;
                                hitX = hullX;
                                hitY = hullY;
                                hitEffectTimer = 3;
                                if (soundEnabled == 1) {
                                    display.vibrate(1000);
                                    SoundManager.setPendingSound(5);
                                }
                                // The wreck strip depends on the hull: 5 for the destroyer, 3 for
                                // the warship.
                                if (shipType == 4) {
                                    hullState = 5;
                                } else {
                                    hullState = 3;
                                }
                            } else {
                                int hullX2 = (int) (baseX + hullOffsetsX[2] * cosH + hullOffsetsY[2] * sinH);
                                int hullY2 = (int) (baseY + hullOffsetsX[2] * sinH - hullOffsetsY[2] * cosH);
                                if (map.isLineClear(hullX, hullY, hullX2, hullY2)) {
                                    health = 0;
                                    hitEffect = 3;
                                    hitX = hullX;
                                    hitY = hullY;
                                    hitEffectTimer = 3;
                                    if (soundEnabled == 1) {
                                        display.vibrate(1000);
                                        SoundManager.setPendingSound(5);
                                    }
                                    if (shipType == 4) {
                                        hullState = 5;
                                    } else {
                                        hullState = 3;
                                    }
                                } else {
                                    // Side probes 3 to 8: each one inside a bank pushes the ship
                                    // back by the overlap depth, costs shield or health and nudges
                                    // the heading.
                                    for (int slot = 3; slot < 9; slot++) {
                                        int fx = (int) (baseX + hullOffsetsX[slot] * cosH + hullOffsetsY[slot] * sinH);
                                        int fy = (int) (baseY + hullOffsetsX[slot] * sinH - hullOffsetsY[slot] * cosH);
                                        int depth;
                                        if ((depth = map.overlapDepth(fx, fy, 0)) != 0) {
                                            hitX = fx;
                                            hitY = fy;
                                            // The sideways push applies only when the ship points
                                            // roughly up (under 22 units, 44 degrees) or roughly
                                            // down (over 67 units); between those no push is made.
                                            // For example, depth 4 at probe 4 with heading 0 moves
                                            // shipX by -4, away from that side.
                                            if (heading + rudderOffset < 22.0 && heading + rudderOffset > -22.0) {
                                                recoil = depth;
                                                shipX += (slot != 3 && slot != 4 && slot != 5 ? depth : -depth);
                                            } else if (heading + rudderOffset > 67.0 || heading + rudderOffset < -67.0) {
                                                recoil = depth;
                                                shipX -= (slot != 3 && slot != 4 && slot != 5 ? depth : -depth);
                                            }
                                            // A shield charge absorbs the scrape and shows the
                                            // bubble for 8 frames; otherwise the warship loses 8
                                            // health and the destroyer 20.
                                            if (shieldCharges > 0) {
                                                --shieldCharges;
                                                shieldTimer = 8;
                                            } else if (shipType == 4) {
                                                health -= 20;
                                            } else {
                                                health -= 8;
                                            }
                                            hitEffect = 1;
                                            hitEffectTimer = 1;
                                            if (soundEnabled == 1) {
                                                display.vibrate(100);
                                            }
                                            // Each scrape nudges the heading by one unit. In the
                                            // current mode the heading is clamped just inside
                                            // ±maxHeading; otherwise it wraps.
                                            if (slot != 5 && slot != 6 && slot != 7) {
                                                if (turnBlend <= 0.0) {
                                                    if (heading > -maxHeading + 1.01) {
                                                        heading -= 1.0;
                                                    } else {
                                                        heading = -maxHeading + 0.01;
                                                    }
                                                } else {
                                                    heading -= 1.0;
                                                    if (heading < -90.0) {
                                                        heading += 180.0;
                                                    }
                                                }
                                            } else if (turnBlend <= 0.0) {
                                                if (heading < maxHeading - 1.01) {
                                                    heading += 1.0;
                                                } else {
                                                    heading = maxHeading - 0.01;
                                                }
                                            } else {
                                                heading += 1.0;
                                                if (heading >= 90.0) {
                                                    heading -= 180.0;
                                                }
                                            }
                                        }
                                        // Only the four corner probes 3, 5, 6 and 8 also look for
                                        // objects; the middle probes 4 and 7 check banks only.
                                        int sideHit;
                                        if ((slot == 3 || slot == 5 || slot == 6 || slot == 8)
                                                && (sideHit = map.findHitTarget(fx, fy, 0)) >= 0) {
                                            int kind;
                                            if ((kind = sideHit & 0x3ff) == 16 || kind == 15 || kind == 13 || kind == 14
                                                    || kind == 12) {
                                                pickupHit = true;
                                            }
                                            if (handleHit(sideHit, fx, fy, slot)) {
                                                break movement;
                                            }
                                        }
                                    }
                                    // Sound states 1 and 2 left from an earlier pickup are cleared
                                    // on a frame that touched no pickup.
                                    if (!pickupHit && (musicState == 1 || musicState == 2)) {
                                        musicState = -1;
                                    }
                                }
                            }
                        }
                    }
                    // Map objects advance once per unpaused frame, after the ship has moved.
                    map.updateObjects();
                }
            }
            // The live ship is drawn above the banks and lower layers.
            if (alive) {
                drawShipAndShield(g);
            }
            // Layers 2, 3 and 1 and all shots are drawn only for a positive packedScroll.
            if (packedScroll > 0) {
                if (!cached) {
                    map.drawObjects(g, 0, 0, height, 2);
                }
                map.drawObjects(g, 0, 0, height, 3);
                map.drawObjects(g, 0, 0, height, 1);
                int adjHeading;
                if ((adjHeading = (int) heading + 90 + rudderOffset) >= 180) {
                    adjHeading -= 180;
                } else if (adjHeading < 0) {
                    adjHeading += 180;
                }
                int playerX = map.getPlayerX();
                int baseScreenX = (width - bannerWidth) / 2 + (int) shipX - playerX;
                // While a burst is active this fires three shells at 35 px per frame every sixth
                // frame, costing 3 reserve each time; a full reserve of 400 lasts 133 bursts.
                if (fireCooldown >= 0) {
                    if (fireCooldown < 5) {
                        ++fireCooldown;
                    } else {
                        if (soundEnabled == 1) {
                            SoundManager.setPendingSound(8);
                        }
                        fireCooldown = 0;
                        reserve -= 3;
                        int muzzleY = height - (int) shipY;
                        // The muzzle sits 37 px ahead of the centre along the heading, and the two
                        // outer shells start 20 px to either side of it.
                        int bowX = (int) (37.0 * sinTable[adjHeading]);
                        int bowY = (int) (37.0 * cosTable[adjHeading]);
                        int spreadY = (int) (20.0 * sinTable[adjHeading]);
                        int spreadX = (int) (20.0 * cosTable[adjHeading]);
                        spawnBullet(baseScreenX + bowX, muzzleY - bowY, heading + rudderOffset, 35);
                        spawnBullet(baseScreenX - spreadX + bowX, muzzleY - spreadY - bowY, heading + rudderOffset, 35);
                        spawnBullet(baseScreenX + spreadX + bowX, muzzleY + spreadY - bowY, heading + rudderOffset, 35);
                    }
                }

                int count;
                if ((count = sprites.size()) > 0) {
                    int halfHeight;
                    // Half the ship's length projected on the vertical axis, at least 20 px, used
                    // with a 40 px wide box as the ship's target area. For example, heading 0
                    // gives 75 * 1 / 2 = 37 px for the warship.
                    if ((halfHeight = (int) ((shipType == 4 ? 68 : 75) * cosTable[adjHeading]) / 2) < 0) {
                        halfHeight = -halfHeight;
                    }
                    if (halfHeight < 20) {
                        halfHeight = 20;
                    }
                    for (int spriteIdx = 0; spriteIdx < count; ++spriteIdx) {
                        // Body x and y are screen positions, vy is the upward y velocity, and
                        // angle is the draw rotation (or, for type 3, a y limit). type is the
                        // projectile type (1 bullet, 2 splash, 3 falling shot, 4 shell), and
                        // state is 0 flying, 1..3 small blast, 5..7 big blast, 4 or 8+ to be
                        // removed.
                        Body body = (Body) sprites.elementAt(spriteIdx);
                        switch (body.state) {
                            case 0:
                                if (body.type == 1) {
                                    GameCanvas2.drawRotatedSprite(g, bulletWImage, bulletWImage,
                                            (int) body.angle, bulletHeight, body.x, body.y, bulletHeight);
                                    break;
                                }
                                if (body.type == 2) {
                                    g.drawImage(body.angle > 0.0 ? bulletRImage : bulletLImage, body.x, body.y, Graphics.VCENTER | Graphics.HCENTER);
                                    break;
                                }
                                if (body.type == 3) {
                                    g.drawImage(bulletTImage, body.x, body.y, Graphics.VCENTER | Graphics.HCENTER);
                                }
                                break;
                            case 5:
                                g.drawImage(boomBig1Image, body.x, body.y, Graphics.VCENTER | Graphics.HCENTER);
                                break;
                            case 6:
                                g.drawImage(boomBig2Image, body.x, body.y, Graphics.VCENTER | Graphics.HCENTER);
                                break;
                            case 7:
                                g.drawImage(boomBig3Image, body.x, body.y, Graphics.VCENTER | Graphics.HCENTER);
                                break;
                            default:
                                g.drawImage(boomSmallImage, body.x, body.y, Graphics.VCENTER | Graphics.HCENTER);
                                break;
                        }

                        if (!paused) {
                            // Start of the frame's path, shifted by this frame's scroll so it
                            // lines up with the moved position below.
                            int dx1 = body.x - ((packedScroll >> 8) - 128);
                            int dy1 = body.y + ((packedScroll & 0xFF) - 128);
                            // A falling shot loses 2 units of upward speed per frame, so its path
                            // bends down, and its y limit moves with the scene.
                            if (body.type == 3) {
                                body.vy -= 2.0;
                                body.angle += (packedScroll & 0xFF) - 128;
                            }
                            // Screen y grows downward, so the upward velocity is subtracted.
                            body.x = (int) (body.x + body.vx - ((packedScroll >> 8) - 128));
                            body.y = (int) (body.y - body.vy + ((packedScroll & 0xFF) - 128));
                            if (body.state == 0) {
                                // A flying shot that leaves the play area gets state 8 and is
                                // removed below.
                                if (body.x >= 0 && body.x <= width - bannerWidth && body.y >= 0
                                        && body.y <= height) {
                                    // walk the path of this frame in steps so fast shots cannot skip obstacles
                                    int steps = ((body.y < dy1 ? dy1 - body.y : body.y - dy1)
                                            + (body.x < dx1 ? dx1 - body.x : body.x - dx1)) / 10 + 1;
                                    int step = 1;
                                    while (step <= steps) {
                                        // Screen x plus playerX gives map x. A type-3 shot stops
                                        // when its path passes below the y limit kept in angle.
                                        if (body.type != 3 && map.overlapDepth(step * (body.x - dx1) / steps + playerX + dx1,
                                                step * (body.y - dy1) / steps + dy1, 0) != 0
                                                || body.type == 3 && step * (body.y - dy1) / steps + dy1 > body.angle) {
                                            body.x = step * (body.x - dx1) / steps + dx1;
                                            body.y = step * (body.y - dy1) / steps + dy1;
                                            body.vx = 0.0;
                                            body.vy = 0.0;
                                            if (body.type != 3) {
                                                if (body.type == 4) {
                                                    body.state = 5;
                                                    break;
                                                }
                                                body.state = 1;
                                                break;
                                            }
                                            body.state = 5;
                                        }
                                        int hitCode = -1;
                                        // Warship bullets pass 2 to findHitTarget and destroyer
                                        // bullets pass 0; shells and splashes pass 0, and a landed
                                        // falling shot passes 2.
                                        if (body.type == 1) {
                                            hitCode = map.findHitTarget(step * (body.x - dx1) / steps + playerX + dx1,
                                                    step * (body.y - dy1) / steps + dy1, shipType == 4 ? 0 : 2);
                                        } else if (body.type == 4) {
                                            hitCode = map.findHitTarget(step * (body.x - dx1) / steps + playerX + dx1,
                                                    step * (body.y - dy1) / steps + dy1, 0);
                                        } else if (body.type == 2) {
                                            hitCode = map.findHitTarget(step * (body.x - dx1) / steps + playerX + dx1,
                                                    step * (body.y - dy1) / steps + dy1, 0);
                                        } else if (body.state == 5) {
                                            hitCode = map.findHitTarget(step * (body.x - dx1) / steps + playerX + dx1,
                                                    step * (body.y - dy1) / steps + dy1, 2);
                                        }
                                        if (hitCode >= 0) {
                                            // Kinds 17 and above stop the shot in a big blast at
                                            // the step position; lower kinds end this frame's
                                            // checks and the shot flies on.
                                            if ((hitCode & 0x3ff) >= 17) {
                                                body.state = 5;
                                                body.x = step * (body.x - dx1) / steps + dx1;
                                                body.y = step * (body.y - dy1) / steps + dy1;
                                                body.vx = 0.0;
                                                body.vy = 0.0;
                                            }
                                            // Points come from the object id in the upper bits,
                                            // and only type 1 bullets add them to the score; the
                                            // sound is 9 for an even id and 10 for an odd one.
                                            int points = map.hitObjectScore(hitCode >> 10, body.type == 4);
                                            SoundManager.setPendingSound((hitCode >> 10) % 2 == 0 ? 9 : 10);
                                            if (body.type == 1) {
                                                addScore(points);
                                            }
                                            break;
                                        }
                                        // The ship test applies only to splashes, shells and a
                                        // landed falling shot, inside the 40 px wide box of 2 *
                                        // halfHeight around a live ship; otherwise the next step
                                        // is checked.
                                        if (body.type != 2 && body.type != 4 && (body.type != 3 || body.state != 5)
                                                || !(body.y > height - shipY - halfHeight)
                                                || !(body.y < height - shipY + halfHeight)
                                                || body.x <= baseScreenX - 20 || body.x >= baseScreenX + 20
                                                || health <= 0) {
                                            step++;
                                            continue;
                                        }
                                        // A shield takes two charges per hit and shows for 10
                                        // frames.
                                        if (shieldCharges > 0) {
                                            shieldCharges -= 2;
                                            shieldTimer = 10;
                                            if (soundEnabled == 1) {
                                                display.vibrate(300);
                                                SoundManager.setPendingSound(5);
                                            }
                                        } else if (hullState == 4) {
                                            health = 0;
                                            if (soundEnabled == 1) {
                                                display.vibrate(1000);
                                                SoundManager.setPendingSound(5);
                                            }
                                        } else {
                                            // Other hulls lose 50 health; an intact warship
                                            // switches to a side-damaged strip chosen by the
                                            // shot's direction.
                                            health -= 50;
                                            if (soundEnabled == 1) {
                                                display.vibrate(300);
                                                SoundManager.setPendingSound(5);
                                            }
                                            if (hullState == 0) {
                                                hullState = body.vx > 0.0 ? 1 : 2;
                                            }
                                            // The ship is turned 5 units by the impact. For
                                            // example, a shot moving right (vx > 0) that lands
                                            // below the centre gives a positive product and turns
                                            // by +5.
                                            steer((body.y - height + shipY) * body.vx > 0.0 ? 5 : -5);
                                        }
                                        body.state = 5;
                                        body.x = step * (body.x - dx1) / steps + dx1;
                                        body.y = step * (body.y - dy1) / steps + dy1;
                                        body.vx = 0.0;
                                        body.vy = 0.0;
                                        break;
                                    }
                                } else {
                                    body.state = 8;
                                }
                            } else {
                                // Blast states advance one per frame: 1 to 3 end at 4 and 5 to 7
                                // end at 8, so each blast shows for three frames.
                                body.state++;
                            }
                            // Removing an element shifts the rest down, so the index and count
                            // step back to avoid skipping the next body.
                            if (body.state == 4 || body.state >= 8) {
                                sprites.removeElementAt(spriteIdx);
                                --count;
                                --spriteIdx;
                            }
                        }
                    }
                }
            }
        }
        // Menu pages draw a column of five buttons; the current page's own button is left out
        // because drawSideMenu draws it as a tab joined to the panel, with state 1 using row 5
        // (Start) and state 7 row 1 (Exit).
        switch (screenState) {
            case 1:
            case 4:
            case 5:
            case 6:
            case 7: {
                g.setColor(0);
                g.setFont(bigFont);
                g.fillRect(width - bannerWidth - 1, 0, bannerWidth + 1, height);
                if (screenState != 7) {
                    GameCanvas2.drawBox(g, width - bannerWidth, 0, bannerWidth, buttonHeight,
                            pressedButton == 1 ? buttonPressedImage : buttonImage);
                    g.drawString("Exit", width - 60, (buttonHeight - bigFontHeight) / 2, Graphics.TOP | Graphics.HCENTER);
                }
                if (screenState != 4) {
                    GameCanvas2.drawBox(g, width - bannerWidth, buttonHeight, bannerWidth, buttonHeight,
                            pressedButton == 2 ? buttonPressedImage : buttonImage);
                    g.drawString("Settings", width - 60, buttonHeight + (buttonHeight - bigFontHeight) / 2, Graphics.TOP | Graphics.HCENTER);
                }
                if (screenState != 5) {
                    GameCanvas2.drawBox(g, width - bannerWidth, 2 * buttonHeight, bannerWidth, buttonHeight,
                            pressedButton == 3 ? buttonPressedImage : buttonImage);
                    g.drawString("Scores", width - 60, 2 * buttonHeight + (buttonHeight - bigFontHeight) / 2, Graphics.TOP | Graphics.HCENTER);
                }
                if (screenState != 6) {
                    GameCanvas2.drawBox(g, width - bannerWidth, 3 * buttonHeight, bannerWidth, buttonHeight,
                            pressedButton == 4 ? buttonPressedImage : buttonImage);
                    g.drawString("Help", width - 60, 3 * buttonHeight + (buttonHeight - bigFontHeight) / 2, Graphics.TOP | Graphics.HCENTER);
                }
                if (screenState != 1) {
                    GameCanvas2.drawBox(g, width - bannerWidth, 4 * buttonHeight, bannerWidth, buttonHeight,
                            pressedButton == 5 ? buttonPressedImage : buttonImage);
                    g.drawString("Start", width - 60, 4 * buttonHeight + (buttonHeight - bigFontHeight) / 2, Graphics.TOP | Graphics.HCENTER);
                }
                break;
            }
            // Play pages draw the status panel: fuel, health, shield and reserve bars at fixed y
            // positions, the level label, life icons and score, plus Back and Start or Pause
            // buttons.
            case 2:
            case 3:
            case 8:
            case 9:
            case 10:
            case 11:
            case 12: {
                g.drawImage(barImage, width - bannerWidth, height / 2, Graphics.VCENTER | Graphics.LEFT);
                int barX = width - bannerWidth + 33;
                g.setColor(16638033);
                ++barFlashA;
                if (barFlashA > 5) {
                    barFlashA = 0;
                }
                ++barFlashB;
                if (barFlashB > 5) {
                    barFlashB = 0;
                }
                if (flashTimer > 0) {
                    --flashTimer;
                }
                // Below 20% of a full tank the fuel bar blinks, shown on three frames of every
                // six; for example, with height 480 it blinks under 960 of 4800.
                if (fuel > 2 * height || barFlashA < 3 || health <= 0) {
                    // Bars are 78 px wide when full; for example, fuel 2400 of 4800 draws 39 px.
                    g.fillRect(barX, 81, fuel > 0.0 ? (int) (78.0 * fuel / (10 * height)) : 0, 17);
                }
                if (fuel <= 2 * height && fuel > 0.0 && health > 0 && soundEnabled == 1) {
                    musicState = 0;
                }
                // Health scales by 100, shield charges by 10 and reserve by 400 to the same 78 px
                // bar.
                g.fillRect(barX, 105, health > 0 ? 78 * health / 100 : 0, 17);
                g.fillRect(barX, 129, shieldCharges > 0 ? 78 * shieldCharges / 10 : 0, 17);
                g.fillRect(barX, 153, reserve > 0 ? 78 * reserve / 400 : 0, 17);
                g.setFont(mediumFont);
                g.setColor(0);
                g.drawString(levelLabel, width - 10, 192, Graphics.TOP | Graphics.RIGHT);
                for (int hi = 0; hi < lives; hi++) {
                    // Only the newest life icon blinks, and only while flashTimer runs and the
                    // ship is afloat.
                    if (hi < lives - 1 || flashTimer <= 0 || barFlashB < 3 || health <= 0) {
                        g.drawImage(barWarshipImage, width - 10 - hi * 18, 224, Graphics.TOP | Graphics.RIGHT);
                    }
                }
                g.drawString(scoreText, width - 10, 250, Graphics.TOP | Graphics.RIGHT);
                GameCanvas2.drawBox(g, width - bannerWidth, 0, bannerWidth, buttonHeight,
                        pressedButton == 1 ? buttonPressedImage : buttonImage);
                GameCanvas2.drawBox(g, width - bannerWidth, height - buttonHeight, bannerWidth,
                        buttonHeight, pressedButton == 5 ? buttonPressedImage : buttonImage);
                g.setFont(bigFont);
                g.drawString("Back", width - 60, (buttonHeight - bigFontHeight) / 2, Graphics.TOP | Graphics.HCENTER);
                // The Start or Pause label is hidden after the last life has sunk; it reads Pause
                // while running with the ship afloat.
                if (lives > 1 || health > 0) {
                    g.drawString(!paused && health > 0 ? "Pause" : "Start", width - 60, height - buttonHeight
                            + (buttonHeight - bigFontHeight) / 2, Graphics.TOP | Graphics.HCENTER);
                }
                break;
            }
            default:
                break;
        }
        // Second pass draws each page's content over the side bar; most cases return at once,
        // since nothing follows.
        switch (screenState) {
            case 1: {
                drawLevelSelect(g);
                return;
            }
            case 3: {
                drawExitPrompt(g);
                break;
            }
            case 4: {
                // Content width left of the side bar, shared by the three settings panels.
                int panelWidth = width - bannerWidth - 21;
                drawSideMenu(g, 2);
                g.setColor(4488615);
                g.fillRect(9, 9, width - bannerWidth - 18, height - 18);
                g.setColor(6977792);
                g.fillRect(10, 10, panelWidth, 92);
                drawPanelBorder(10, 10, panelWidth, 92, g);
                g.fillRect(10, 112, panelWidth, 65);
                drawPanelBorder(10, 112, panelWidth, 65, g);
                g.fillRect(10, 187, panelWidth, height - 40 - 92 - 65);
                drawPanelBorder(10, 187, panelWidth, height - 40 - 92 - 65, g);
                // The login box and the settings images are created on the first settings frame
                // and kept afterward.
                if (!settingsInitialized) {
                    loginField = new TextBox(340, bigFontHeight + 5);
                    loginField.setCursorVisible(false);
                    loginField.setFillColor(16777215);
                    loginField.setBorderColor(0);
                    loginField.setTextColor(0);
                    try {
                        soundOnImage = Image.createImage("/UI/sett_sound_on.png");
                        soundOffImage = Image.createImage("/UI/sett_sound_off.png");
                        settingSelectionImage = Image.createImage("/UI/sett_selection.png");
                        settingWarshipImage = Image.createImage("/UI/sett_warship.png");
                        settingDestroyerImage = Image.createImage("/UI/sett_destroyer.png");
                    } catch (Exception ex) {
                        System.out.println("ERROR: " + ex.toString());
                    }
                    settingsInitialized = true;
                }
                g.setColor(0);
                g.setFont(bigFont);
                g.drawString("Sounds:", 20, 25, Graphics.TOP | Graphics.LEFT);
                // The selection marker sits under the chosen option; the centres at panelWidth -
                // 280 and - 100 match the touch zones tested in pointerPressed.
                g.drawImage(settingSelectionImage, soundEnabled == 0 ? panelWidth - 280 : panelWidth - 100, 42, Graphics.VCENTER | Graphics.HCENTER);
                g.drawImage(soundOffImage, panelWidth - 280, 42, Graphics.VCENTER | Graphics.HCENTER);
                g.drawImage(soundOnImage, panelWidth - 100, 42, Graphics.VCENTER | Graphics.HCENTER);
                g.setFont(smallFont);
                g.drawString("Toggle a few sound & vibration effects", 20, 71, Graphics.TOP | Graphics.LEFT);
                g.setFont(bigFont);
                g.drawString("Login:", 20, 112 + (65 - bigFontHeight) / 2, Graphics.TOP | Graphics.LEFT);
                // The box text is refreshed from login on every frame, so a new login shows at
                // once.
                loginField.setText(login);
                loginField.draw(g, panelWidth - 360, 110 + (65 - bigFontHeight) / 2);
                g.setFont(bigFont);
                // The ship row is drawn grey until the destroyer is unlocked.
                g.setColor(destroyerUnlocked ? 0 : 4473924);
                g.drawString("Ship:", 20, 202, Graphics.TOP | Graphics.LEFT);
                g.drawImage(settingSelectionImage, shipType == 0 ? panelWidth - 280 : panelWidth - 100, 219, Graphics.VCENTER | Graphics.HCENTER);
                g.drawImage(settingWarshipImage, panelWidth - 280, 219, Graphics.VCENTER | Graphics.HCENTER);
                g.drawImage(settingDestroyerImage, panelWidth - 100, 219, Graphics.VCENTER | Graphics.HCENTER);
                String destroyerDesc;
                if (!destroyerUnlocked) {
                    destroyerDesc = "Destroyer will get unlocked when you reach level 50.\n\n"
                            + "It is smaller, faster, more maneuverable and burns less fuel. On the other hand, its "
                            + "guns are worse (you have to aim more precisely). Also any collision will sink it immediately.";
                } else {
                    destroyerDesc = "You can use the destroyer now.\n\n"
                            + "It is smaller, faster, more maneuverable and burns less fuel. On the other hand, its "
                            + "guns are worse (you have to aim more precisely). Also any collision will sink it immediately.";
                }
                drawWrappedText(destroyerDesc, smallFont, smallFontHeight, 20, 249, panelWidth - 20, g);
                return;
            }
            case 5: {
                drawScoresPage(g);
                return;
            }
            case 6: {
                drawHelpPage(g);
                return;
            }
            case 7: {
                int panelWidth = width - bannerWidth - 21;
                drawSideMenu(g, 1);
                g.setColor(4488615);
                g.fillRect(9, 9, width - bannerWidth - 18, height - 18);
                g.setColor(6977792);
                g.fillRect(10, 10, panelWidth, height - 20);
                drawPanelBorder(10, 10, panelWidth, height - 20, g);
                g.setColor(0);
                GameCanvas2.drawBox(g, 10 + panelWidth / 2 - 150, (height - buttonHeight) / 2, 300, buttonHeight,
                        exitConfirmed ? buttonPressedImage : buttonImage);
                g.drawString("Exit the game", 10 + panelWidth / 2, height / 2 - bigFontHeight / 2, Graphics.TOP | Graphics.HCENTER);
                return;
            }
            case 8: {
                drawMessageDialog(g, 10, 10,
                        "This is the first time you have entered a different kind of level, so here's a word of explanation.\n\n"
                                + "Here the river widens and forms a lake. River current vanishes and you can sail in all directions. "
                                + "There are two exits - one in the upper left, and another in the upper right.");
                return;
            }
            case 9: {
                drawMessageDialog(g, 10, 10,
                        "This is the first time you have collected an extra weapon, so here's a word of explanation.\n\n"
                                + "Use it by tapping the LEFT side of the screen. You can still shoot the old way by tapping the "
                                + "RIGHT side. (keyboard: SPACE for the old way, anything else - new weapon)");
                return;
            }
            case 10: {
                drawMessageDialog(g, 10, 10,
                        "This is the first time you have collected a shield, so here's a word of explanation.\n\n"
                                + "As long as you have the shield, you are protected from side-collisions, but you will still die "
                                + " on the spot if you collide with anything head-on. Enjoy!");
                return;
            }
            case 11: {
                drawMessageDialog(g, 88, 93, " Clever! Enjoy the full version!");
                return;
            }
            case 12: {
                drawMillionPrize(g);
                return;
            }
            default:
                break;
        }
    }

    /**
     * The suffix depends on how many variants the level's event type has: types 0 and 2 have one,
     * 1 and 3 to 5 have two, 6 to 8 have three. For example, variant 1 of a type 3 level 12 gives
     * "12B"; other type values leave the label unchanged.
     */
    private void updateLevelLabel() {
        int eventType = map.getEventType(levelNumber);
        switch (eventType) {
            case 0:
            case 2: {
                levelLabel = levelNumber + "";
                break;
            }
            case 1:
            case 3:
            case 4:
            case 5: {
                levelLabel = levelNumber + (variant == 0 ? "A" : "B");
                break;
            }
            case 6:
            case 7:
            case 8: {
                String suffix = variant == 0 ? "A" : (variant == 1 ? "B" : "C");
                levelLabel = levelNumber + suffix;
                break;
            }
            default:
                break;
        }
    }

    /**
     * Shows the page at once by setting both fields, pauses play, stops the sensor and clears the
     * sound request; handleHit and addScore use it to open dialogs.
     */
    public final void setScreen(int screen) {
        screenState = screen;
        pendingScreen = screen;
        paused = true;
        if (sensor != null) {
            sensor.stopListening();
        }
        musicState = -1;
    }

    /**
     * Records that a level cell is done. Past unlockedLevels it appends entries for every new cell
     * with only the given one enabled; for example, with 5 levels unlocked, level 6 variant 1
     * inserts indexes 17 to 19 and enables 18.
     */
    public final void unlockLevel(int level, int subLevel) {
        levelNumber = level;
        variant = subLevel;
        updateLevelLabel();
        if (levelNumber > unlockedLevels) {
            int lvl = 3 * unlockedLevels + 2;
            while (lvl < 3 * levelNumber + 2) {
                Toggle toggle = new Toggle(this, lvl == level * 3 + subLevel - 1);
                levelEntries.insertElementAt(toggle, lvl);
                ++lvl;
            }
            unlockedLevels = levelNumber;
            // The list scrolls so the newest level sits near the bottom, and the scores are marked
            // as not yet sent.
            scrollOffset = unlockedLevels > 1 ? (unlockedLevels - 2) * ((height - 20 - mediumFontHeight) / 5) : 0;
            Storage.setScoresSent(0);
            if (unlockedLevels >= 50) {
                destroyerUnlocked = true;
            }
        } else {
            ((Toggle) levelEntries.elementAt(level * 3 + subLevel - 1)).enabled = true;
        }
    }

    /**
     * Levels outside 1..unlockedLevels count as not done, so the lookup never leaves the entry
     * list.
     */
    private boolean isLevelDone(int levelIdx, int variantIdx) {
        if (levelIdx > unlockedLevels || levelIdx <= 0) {
            return false;
        }
        Toggle toggle = (Toggle) levelEntries.elementAt(levelIdx * 3 + variantIdx - 1);
        return toggle.enabled;
    }

    /**
     * Parses the space-separated indexes written by collectDoneLevels, such as " 2 5 6", starting
     * after the leading space. The first pass finds the highest level as (index + 1) / 3, which is
     * 2 here, so 8 entries are created; the second pass enables 2, 5 and 6.
     */
    private void loadLevelList() {
        int doneIdx;
        int maxLevel = 0;
        int searchPos = 1;
        int pos = 0;
        String doneLevels = Storage.getDoneLevels();
        lastPlayedLevel = Storage.getStage();
        while (pos >= 0) {
            int levelIdx;
            // indexOf returns -1 after the last number, which reads the tail and then ends the
            // loop.
            if ((pos = doneLevels.indexOf(' ', searchPos)) > 0) {
                levelIdx = Integer.valueOf(doneLevels.substring(searchPos, pos));
            } else {
                levelIdx = Integer.valueOf(doneLevels.substring(searchPos));
            }
            if ((levelIdx + 1) / 3 > maxLevel) {
                maxLevel = (levelIdx + 1) / 3;
            }
            searchPos = pos + 1;
        }
        unlockedLevels = maxLevel;
        int i = 0;
        while (i < 3 * unlockedLevels + 2) {
            Toggle toggle = new Toggle(this, false);
            levelEntries.insertElementAt(toggle, i);
            ++i;
        }
        searchPos = 1;
        pos = 0;
        while (pos >= 0) {
            Toggle toggle;
            if ((pos = doneLevels.indexOf(' ', searchPos)) > 0) {
                doneIdx = Integer.valueOf(doneLevels.substring(searchPos, pos));
            } else {
                doneIdx = Integer.valueOf(doneLevels.substring(searchPos));
            }
            toggle = (Toggle) levelEntries.elementAt(doneIdx);
            toggle.enabled = true;
            searchPos = pos + 1;
        }
    }

    /**
     * Builds the same format that loadLevelList reads: a space before each enabled entry index.
     */
    public final String collectDoneLevels() {
        String result = "";
        for (int i = 0; i < 3 * unlockedLevels + 2; ++i) {
            Toggle toggle = (Toggle) levelEntries.elementAt(i);
            if (toggle.enabled) {
                result = result + " " + i;
            }
        }
        return result;
    }

    public final int getHighScore() {
        return highScore;
    }

    public final void requestRedraw() {
        needsRedraw = true;
    }

    // arctangent computed with Borchardt's iteration
    public static double arcTangent(double x) {
        double term;
        double newTerm;
        term = newTerm = 1.0 / Math.sqrt(1.0 + x * x);
        double prev = 1.0;
        while (prev - term > 0.0001) {
            term = (term + prev) / 2.0;
            prev = Math.sqrt(term * prev);
        }
        return x * newTerm / term;
    }

    /**
     * Turns the ship by turn units and adds the same amount to rudderOffset as a lasting skew.
     * While sinking, the turn is refused if any of probes 4, 5, 7 or 8 would overlap the bank at the
     * new angle. That angle is heading + rudderOffset + 2 * turn, because both values change.
     */
    private void steer(int turn) {
        // Probes 4 and 7 are the middle side probes and 5 and 8 the rear ones; a sinking ship does
        // not turn if any of them would enter a bank.
        if (health <= 0) {
            int angleIdx;
            if ((angleIdx = (int) heading + 90 + rudderOffset + turn * 2) >= 180) {
                angleIdx -= 180;
            } else if (angleIdx < 0) {
                angleIdx += 180;
            }
            double sinH = sinTable[angleIdx];
            double cosH = cosTable[angleIdx];
            double baseX = (width - bannerWidth) / 2 + shipX;
            double baseY = height - shipY;
            int hullSlotX = (int) (baseX + hullOffsetsX[4] * cosH + hullOffsetsY[4] * sinH);
            int hullSlotY = (int) (baseY + hullOffsetsX[4] * sinH - hullOffsetsY[4] * cosH);
            if (map.overlapDepth(hullSlotX, hullSlotY, 0) > 0) {
                return;
            }
            hullSlotX = (int) (baseX + hullOffsetsX[5] * cosH + hullOffsetsY[5] * sinH);
            hullSlotY = (int) (baseY + hullOffsetsX[5] * sinH - hullOffsetsY[5] * cosH);
            if (map.overlapDepth(hullSlotX, hullSlotY, 0) > 0) {
                return;
            }
            hullSlotX = (int) (baseX + hullOffsetsX[7] * cosH + hullOffsetsY[7] * sinH);
            hullSlotY = (int) (baseY + hullOffsetsX[7] * sinH - hullOffsetsY[7] * cosH);
            if (map.overlapDepth(hullSlotX, hullSlotY, 0) > 0) {
                return;
            }
            hullSlotX = (int) (baseX + hullOffsetsX[8] * cosH + hullOffsetsY[8] * sinH);
            hullSlotY = (int) (baseY + hullOffsetsX[8] * sinH - hullOffsetsY[8] * cosH);
            if (map.overlapDepth(hullSlotX, hullSlotY, 0) > 0) {
                return;
            }
        }
        // Heading takes the turn and is wrapped back into [-90, 90).
        rudderOffset += turn;
        heading += turn;
        if (heading < -90.0) {
            heading += 180.0;
        }
        if (heading >= 90.0) {
            heading -= 180.0;
        }
    }

    /**
     * hitCode holds the kind in the low 10 bits and the object id from bit 10, mapX and mapY are
     * the probe's map position, and slot is the probe slot (0 is the bow). The method returns true
     * when the movement step must stop.
     */
    private boolean handleHit(int hitCode, int mapX, int mapY, int slot) {
        int kind;
        switch (kind = hitCode & 0x3ff) {
            // Fuel pickup: adds half a screen height unless that would come near a full tank,
            // which is then filled; for example, with height 480, 4000 becomes 4240 and 4600
            // becomes 4800.
            case 12: {
                if (fuel < 9.5 * height) {
                    fuel += height / 2;
                    musicState = 1;
                } else {
                    fuel = 10 * height;
                    musicState = 2;
                }
                return false;
            }
            // Kind 13 adds 10 points.
            case 13: {
                addScore(10);
                musicState = 1;
                return false;
            }
            // Repair: +5 health up to 100, rudder skew one unit toward 0, and turn rate and top
            // speed stepped back toward the hull's defaults. From the damaged warship values 4.5
            // and 6.75 it takes about ten repairs to reach 6.0 and 9.0 again.
            case 14: {
                if (health < 95) {
                    health += 5;
                } else {
                    health = 100;
                }
                if (rudderOffset > 1.0) {
                    rudderOffset = (int) (rudderOffset - 1.0);
                } else if (rudderOffset > -1.0) {
                    rudderOffset = 0;
                } else {
                    rudderOffset = (int) (rudderOffset + 1.0);
                }
                if (shipType == 4) {
                    if (maxTurn < 7.3125) {
                        maxTurn += 0.1875;
                    } else {
                        maxTurn = 7.5;
                    }
                    if (maxSpeed < 10.725) {
                        maxSpeed += 0.275;
                    } else {
                        maxSpeed = 11.0;
                    }
                    if (soundEnabled == 1) {
                        if (health == 100 && maxTurn == 7.5 && maxSpeed == 11.0 && rudderOffset == 0) {
                            musicState = 2;
                        } else {
                            musicState = 1;
                        }
                    }
                } else {
                    if (maxTurn < 5.85) {
                        maxTurn += 0.15;
                    } else {
                        maxTurn = 6.0;
                    }
                    if (maxSpeed < 8.775) {
                        maxSpeed += 0.225;
                    } else {
                        maxSpeed = 9.0;
                    }
                    // A fully restored warship gets its intact strip back.
                    if (health == 100 && maxTurn == 6.0 && maxSpeed == 9.0 && rudderOffset == 0) {
                        hullState = 0;
                        musicState = 2;
                    } else {
                        musicState = 1;
                    }
                }
                return false;
            }
            // Reserve pickup: +16 up to 400, opening the tip dialog 9 while Storage.getHelpShown()
            // returns 1.
            case 15: {
                if (reserve < 384) {
                    reserve += 16;
                    musicState = 1;
                } else {
                    reserve = 400;
                    musicState = 2;
                }
                if (Storage.getHelpShown() == 1) {
                    setScreen(9);
                }
                return false;
            }
            // Shield pickup: one more charge up to 10, opening the tip dialog 10 while
            // Storage.getTipShown() returns 1.
            case 16: {
                if (shieldCharges < 10) {
                    ++shieldCharges;
                    musicState = 1;
                } else {
                    shieldCharges = 10;
                    musicState = 2;
                }
                if (Storage.getTipShown() == 1) {
                    setScreen(10);
                }
                return false;
            }
            // Solid objects. A warship side probe uses two shield charges or loses 50 health with
            // speed and turn capped, switches to the strip of the hit side and turns away by 5, or
            // 7 for kinds 18 to 20. The destroyer sinks at the bow and at the side without shield,
            // and a warship bow hit sinks it.
            case 17:
            case 18:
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
            case 34:
            case 35: {
                if (slot != 0 && shipType != 4) {
                    if (soundEnabled == 1) {
                        display.vibrate(300);
                        SoundManager.setPendingSound(5);
                    }
                    if (shieldCharges > 0) {
                        shieldCharges -= 2;
                        shieldTimer = 10;
                    } else {
                        health -= 50;
                        maxTurn = 4.5;
                        maxSpeed = 6.75;
                        if ((slot == 3 || slot == 5) && hullState == 0) {
                            hullState = 2;
                        }
                        if ((slot == 6 || slot == 8) && hullState == 0) {
                            hullState = 1;
                        }
                        if (slot == 3 || slot == 8) {
                            if (kind != 18 && kind != 19 && kind != 20) {
                                steer(-5);
                            } else {
                                steer(-7);
                            }
                        }
                        if (slot == 6 || slot == 5) {
                            if (kind != 18 && kind != 19 && kind != 20) {
                                steer(5);
                            } else {
                                steer(7);
                            }
                        }
                    }
                } else if (shipType == 4) {
                    if (slot == 0) {
                        health = 0;
                        hullState = 5;
                        if (soundEnabled == 1) {
                            display.vibrate(1000);
                            SoundManager.setPendingSound(5);
                        }
                    } else if (shieldCharges > 0) {
                        shieldCharges -= 2;
                        shieldTimer = 10;
                        if (soundEnabled == 1) {
                            display.vibrate(300);
                            SoundManager.setPendingSound(5);
                        }
                    } else {
                        health = 0;
                        if (soundEnabled == 1) {
                            display.vibrate(1000);
                            SoundManager.setPendingSound(5);
                        }
                    }
                } else {
                    health = 0;
                    hullState = 3;
                    if (soundEnabled == 1) {
                        display.vibrate(1000);
                        SoundManager.setPendingSound(5);
                    }
                }
                // Every solid hit shows the big blast, three frames at the bow and two at the
                // side, scores the object and stops the movement step.
                hitEffect = 3;
                hitX = mapX;
                hitY = mapY;
                hitEffectTimer = slot == 0 ? 3 : 2;
                addScore(map.hitObjectScore(hitCode >> 10, false));
                return true;
            }
            // Other kinds stop the movement step without any other change.
            default:
                return true;
        }
    }

    /**
     * Also raises the high score and marks it unsent, gives a life for each 10000 boundary crossed
     * while under 6 lives, and opens the prize dialog on crossing one million. For example, 9990
     * plus 20 gives 10010: 9990 / 10000 = 0 < 1, so a life is added.
     */
    private void addScore(int points) {
        score += points;
        scoreText = String.valueOf(score);
        if (score > highScore) {
            highScore = score;
            Storage.setScoresSent(0);
        }
        if ((score - points) / 10000 < score / 10000 && lives < 6) {
            flashTimer = 100;
            lives += 1;
            if (soundEnabled == 1) {
                SoundManager.setPendingSound(4);
            }
        }
        if (score - points < 1000000 && score >= 1000000) {
            setScreen(12);
        }
    }

    /**
     * Breaks text into lines that fit wrapWidth at spaces, honours newline characters, justifies
     * each line that ends because of width, and advances by half a line for an empty line such as
     * the middle of a double newline.
     */
    private void drawWrappedText(String text, Font font, int lineHeight, int startX, int startY, int wrapWidth, Graphics g) {
        int lineStart = 0;
        int lineEnd = 0;
        int textLength = text.length();
        g.setFont(font);

        while (lineEnd >= 0 && lineEnd < textLength) {
            int spaceIdx = text.indexOf(' ', lineStart + 1);
            int breakPos;
            findBreak: {
                int newlineIdx;
                // A newline before the next space ends the line there.
                if ((newlineIdx = text.indexOf('\n', lineStart + 1)) >= 0 && newlineIdx < spaceIdx) {
                    breakPos = newlineIdx;
                } else if (spaceIdx < 0) {
                    breakPos = text.length();
                } else {
                    wordBuffer = text.substring(lineStart, spaceIdx);
                    int calcWidth;
                    // Words are added while the text up to the next space still fits; savedLineEnd
                    // remembers the last space that fit, and a first word too wide to fit is put
                    // on a line by itself.
                    if ((calcWidth = font.stringWidth(wordBuffer)) < wrapWidth) {
                        int savedLineEnd = spaceIdx;
                        for (; calcWidth < wrapWidth; calcWidth = font.stringWidth(wordBuffer)) {
                            savedLineEnd = spaceIdx;
                            int nextNewlineIdx = text.indexOf('\n', savedLineEnd + 1);
                            spaceIdx = text.indexOf(' ', savedLineEnd + 1);
                            if (nextNewlineIdx >= 0 && nextNewlineIdx < spaceIdx) {
                                wordBuffer = text.substring(lineStart, nextNewlineIdx);
                                breakPos = font.stringWidth(wordBuffer) < wrapWidth ? nextNewlineIdx : savedLineEnd + 1;
                                break findBreak;
                            }
                            if (spaceIdx < 0) {
                                breakPos = text.length();
                                break findBreak;
                            }
                            wordBuffer = text.substring(lineStart, spaceIdx);
                        }
                        breakPos = savedLineEnd + 1;
                    } else {
                        breakPos = spaceIdx + 1;
                    }
                }
            }
            lineEnd = breakPos;
            if (breakPos >= 0) {
                // A line starting with the newline that ended the previous one skips it.
                if (text.charAt(lineStart) == '\n') {
                    ++lineStart;
                }
                if (lineEnd > lineStart) {
                    String lineText = text.substring(lineStart, lineEnd);
                    // Only lines followed by more text and not ending at a newline are justified;
                    // the last line and lines before a newline are drawn left aligned.
                    if (lineEnd < textLength && text.charAt(lineEnd) != '\n') {
                        // justified line: spread the spare width over the gaps between words
                        int lineLength = lineText.length();
                        int lineWidth = font.stringWidth(lineText);
                        int searchPos = 0;
                        int spaceCount = 0;
                        while ((searchPos = lineText.indexOf(' ', searchPos) + 1) > 0) {
                            spaceCount++;
                        }
                        int gapCount = spaceCount;
                        if (lineText.charAt(lineLength - 1) == ' ') {
                            gapCount--;
                        }
                        // The spare width is shared among the gaps; for example, a 270 px line in
                        // 300 px with 3 gaps gets 10 px added per gap. A trailing space is not
                        // counted as a gap.
                        int gap = (wrapWidth - lineWidth) / gapCount;
                        int wordEnd = 0;
                        int x = startX;
                        while (wordEnd < lineLength) {
                            int wordStart = wordEnd;
                            if ((wordEnd = lineText.indexOf(' ', wordStart) + 1) <= 0) {
                                wordEnd = lineLength;
                            }
                            String wordGroup = lineText.substring(wordStart, wordEnd);
                            g.drawString(wordGroup, x, startY, Graphics.TOP | Graphics.LEFT);
                            x = x + font.stringWidth(wordGroup) + gap;
                        }
                    } else {
                        g.drawString(lineText, startX, startY, Graphics.TOP | Graphics.LEFT);
                    }
                }
                // lineStart equals lineEnd for an empty line, which moves down only half a line.
                startY += lineStart == lineEnd ? lineHeight / 2 : lineHeight;
                lineStart = lineEnd;
            }
        }
    }

    /**
     * Frames a rectangle with four 10 px strips cut from the top-left of img and rotated for each
     * side; each strip is 9 px shorter than its side so the corners meet.
     */
    private static void drawBorderImage(int left, int top, int right, int bottom, Image img, Graphics g) {
        g.drawRegion(img, 0, 0, right - left - 9, 10, Sprite.TRANS_NONE, left, top, Graphics.TOP | Graphics.LEFT);
        g.drawRegion(img, 0, 0, right - left - 9, 10, Sprite.TRANS_ROT180, left + 9, bottom - 10, Graphics.TOP | Graphics.LEFT);
        g.drawRegion(img, 0, 0, bottom - top - 9, 10, Sprite.TRANS_ROT90, right - 10, top, Graphics.TOP | Graphics.LEFT);
        g.drawRegion(img, 0, 0, bottom - top - 9, 10, Sprite.TRANS_ROT270, left, top + 9, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * Draws a tab header: a filled body, the top edge and both side edges, with the side edge of
     * the first or last tab made longer. A highlighted tab adds concave corner pieces where it
     * meets the panel, except at the outer ends.
     */
    private void drawTabFrame(int left, int right, int top, boolean isFirst, boolean isLast, boolean highlight, Graphics g) {
        g.setColor(4488615);
        g.fillRect(left + 5, top + 5, right - left - 10, bigFontHeight + 10);
        g.drawRegion(ornamentImage, 0, 0, right - left - 9, 10, Sprite.TRANS_NONE, left, top, Graphics.TOP | Graphics.LEFT);
        g.drawRegion(ornamentImage, 0, 0, bigFontHeight + (isLast ? 19 : 12), 10, Sprite.TRANS_ROT90, right - 10, top, Graphics.TOP | Graphics.LEFT);
        g.drawRegion(ornamentImage, 10, 0, bigFontHeight + (isFirst ? 10 : 3), 10, Sprite.TRANS_ROT270, left, top + 9, Graphics.TOP | Graphics.LEFT);
        if (highlight) {
            if (!isFirst) {
                g.drawRegion(dialogConcaveImage, 0, 0, 16, 16, Sprite.TRANS_NONE, left - 11, top + bigFontHeight - 1, Graphics.TOP | Graphics.LEFT);
            }
            if (!isLast) {
                g.drawRegion(dialogConcaveImage, 0, 0, 16, 16, Sprite.TRANS_ROT90, right - 5, top + bigFontHeight - 1, Graphics.TOP | Graphics.LEFT);
            }
        }
    }

    /**
     * Frames the content area with black edges and draws the active side button, 1 to 5 matching
     * rows 0 to 4, as a tab in the panel colour joined to the content, with its label.
     */
    private void drawSideMenu(Graphics g, int activeButton) {
        int w = width - bannerWidth - 1;
        int h = height;
        g.drawRegion(dialogBlackImage, 0, 0, w - 9, 10, Sprite.TRANS_NONE, 0, 0, Graphics.TOP | Graphics.LEFT);
        g.drawRegion(dialogBlackImage, 0, 0, w - 9, 10, Sprite.TRANS_ROT180, 9, h - 10, Graphics.TOP | Graphics.LEFT);
        g.drawRegion(dialogBlackImage, 0, 0, h - 9, 10, Sprite.TRANS_ROT90, w - 10, 0, Graphics.TOP | Graphics.LEFT);
        g.drawRegion(dialogBlackImage, 0, 0, h - 9, 10, Sprite.TRANS_ROT270, 0, 9, Graphics.TOP | Graphics.LEFT);
        g.setColor(4488615);
        g.setFont(bigFont);
        switch (activeButton) {
            case 1: {
                g.drawRegion(dialogImage, 0, 0, 130, 10, Sprite.TRANS_MIRROR, w - 9, 0, Graphics.TOP | Graphics.LEFT);
                g.drawRegion(dialogConcaveImage, 0, 0, 16, 16, Sprite.TRANS_ROT180, w - 5, buttonHeight - 6, Graphics.TOP | Graphics.LEFT);
                g.drawRegion(dialogImage, 0, 0, 111, 10, Sprite.TRANS_ROT180, w + 9, buttonHeight - 11, Graphics.TOP | Graphics.LEFT);
                g.drawRegion(dialogImage, 10, 0, buttonHeight - 20, 10, Sprite.TRANS_ROT90, width - 10, 10, Graphics.TOP | Graphics.LEFT);
                g.fillRect(w - 9, 6, bannerWidth, buttonHeight - 12);
                g.setColor(0);
                g.drawString("Exit", width - 60, (buttonHeight - bigFontHeight) / 2, Graphics.TOP | Graphics.HCENTER);
                break;
            }
            case 2: {
                g.drawRegion(dialogConcaveImage, 0, 0, 16, 16, Sprite.TRANS_ROT90, w - 5, buttonHeight - 10, Graphics.TOP | Graphics.LEFT);
                g.drawRegion(dialogConcaveImage, 0, 0, 16, 16, Sprite.TRANS_ROT180, w - 5, 2 * buttonHeight - 6, Graphics.TOP | Graphics.LEFT);
                g.drawRegion(dialogImage, 0, 0, 111, 10, Sprite.TRANS_MIRROR, w + 9, buttonHeight + 1, Graphics.TOP | Graphics.LEFT);
                g.drawRegion(dialogImage, 0, 0, 111, 10, Sprite.TRANS_ROT180, w + 9, 2 * buttonHeight - 11, Graphics.TOP | Graphics.LEFT);
                g.drawRegion(dialogImage, 10, 0, buttonHeight - 20, 10, Sprite.TRANS_ROT90, width - 10, buttonHeight + 10, Graphics.TOP | Graphics.LEFT);
                g.fillRect(w - 9, 6 + buttonHeight, bannerWidth, buttonHeight - 12);
                g.setColor(0);
                g.drawString("Settings", width - 60, buttonHeight + (buttonHeight - bigFontHeight) / 2, Graphics.TOP | Graphics.HCENTER);
                break;
            }
            case 3: {
                g.drawRegion(dialogConcaveImage, 0, 0, 16, 16, Sprite.TRANS_ROT90, w - 5, 2 * buttonHeight - 10, Graphics.TOP | Graphics.LEFT);
                g.drawRegion(dialogConcaveImage, 0, 0, 16, 16, Sprite.TRANS_ROT180, w - 5, 3 * buttonHeight - 6, Graphics.TOP | Graphics.LEFT);
                g.drawRegion(dialogImage, 0, 0, 111, 10, Sprite.TRANS_MIRROR, w + 9, 2 * buttonHeight + 1, Graphics.TOP | Graphics.LEFT);
                g.drawRegion(dialogImage, 0, 0, 111, 10, Sprite.TRANS_ROT180, w + 9, 3 * buttonHeight - 11, Graphics.TOP | Graphics.LEFT);
                g.drawRegion(dialogImage, 10, 0, buttonHeight - 20, 10, Sprite.TRANS_ROT90, width - 10, 2 * buttonHeight + 10, Graphics.TOP | Graphics.LEFT);
                g.fillRect(w - 9, 6 + 2 * buttonHeight, bannerWidth, buttonHeight - 12);
                g.setColor(0);
                g.drawString("Scores", width - 60, 2 * buttonHeight + (buttonHeight - bigFontHeight) / 2, Graphics.TOP | Graphics.HCENTER);
                break;
            }
            case 4: {
                g.drawRegion(dialogConcaveImage, 0, 0, 16, 16, Sprite.TRANS_ROT90, w - 5, 3 * buttonHeight - 10, Graphics.TOP | Graphics.LEFT);
                g.drawRegion(dialogConcaveImage, 0, 0, 16, 16, Sprite.TRANS_ROT180, w - 5, 4 * buttonHeight - 6, Graphics.TOP | Graphics.LEFT);
                g.drawRegion(dialogImage, 0, 0, 111, 10, Sprite.TRANS_MIRROR, w + 9, 3 * buttonHeight + 1, Graphics.TOP | Graphics.LEFT);
                g.drawRegion(dialogImage, 0, 0, 111, 10, Sprite.TRANS_ROT180, w + 9, 4 * buttonHeight - 11, Graphics.TOP | Graphics.LEFT);
                g.drawRegion(dialogImage, 10, 0, buttonHeight - 20, 10, Sprite.TRANS_ROT90, width - 10, 3 * buttonHeight + 10, Graphics.TOP | Graphics.LEFT);
                g.fillRect(w - 9, 6 + 3 * buttonHeight, bannerWidth, buttonHeight - 12);
                g.setColor(0);
                g.drawString("Help", width - 60, 3 * buttonHeight + (buttonHeight - bigFontHeight) / 2, Graphics.TOP | Graphics.HCENTER);
                break;
            }
            case 5: {
                g.drawRegion(dialogConcaveImage, 0, 0, 16, 16, Sprite.TRANS_ROT90, w - 5, 4 * buttonHeight - 10, Graphics.TOP | Graphics.LEFT);
                g.drawRegion(dialogImage, 10, 0, 20, 10, Sprite.TRANS_ROT180, w - 9, height - 10, Graphics.TOP | Graphics.LEFT);
                g.drawRegion(dialogImage, 0, 0, 111, 10, Sprite.TRANS_MIRROR, w + 9, 4 * buttonHeight + 1, Graphics.TOP | Graphics.LEFT);
                g.drawRegion(dialogImage, 0, 0, 111, 10, Sprite.TRANS_ROT180, w + 9, 5 * buttonHeight - 10, Graphics.TOP | Graphics.LEFT);
                g.drawRegion(dialogImage, 10, 0, buttonHeight - 20, 10, Sprite.TRANS_ROT90, width - 10, 4 * buttonHeight + 10, Graphics.TOP | Graphics.LEFT);
                g.fillRect(w - 9, 6 + 4 * buttonHeight, bannerWidth, buttonHeight - 12);
                g.setColor(0);
                g.drawString("Start", width - 60, 4 * buttonHeight + (buttonHeight - bigFontHeight) / 2, Graphics.TOP | Graphics.HCENTER);
                break;
            }
            default:
                break;
        }
    }

    /**
     * Shows the MIDlet name and version from the application properties above a panel with usage
     * help, or with a note about the missing sensor API when sensor is null.
     */
    private void drawHelpPage(Graphics g) {
        int contentWidth = width - bannerWidth - 21;
        drawSideMenu(g, 4);
        g.setColor(4488615);
        g.fillRect(9, 9, width - bannerWidth - 18, height - 18);
        g.setColor(0);
        g.setFont(bigFont);
        g.drawString(midlet.getAppProperty("MIDlet-Name") + " v." + midlet.getAppProperty("MIDlet-Version"),
                10 + contentWidth / 2, 10, Graphics.TOP | Graphics.HCENTER);
        g.setFont(mediumFont);
        g.drawString("Questions? www.game.example/forum", 10 + contentWidth / 2, 10 + bigFontHeight, Graphics.TOP | Graphics.HCENTER);
        g.setColor(6977792);
        g.fillRect(10, 20 + 2 * bigFontHeight, contentWidth, height - 2 * bigFontHeight - 30);
        drawPanelBorder(10, 20 + 2 * bigFontHeight, contentWidth, height - 2 * bigFontHeight - 30, g);
        g.setColor(0);
        drawWrappedText(sensor == null
                ? "JSR-256 not found!\n\nSoftware support for the accelerometer is missing. You will not be able to steer the ship.\nTo remedy this, you will have to install the \"JSR-256\" (aka \"Mobile Sensor\") addon or simply upgrade your firmware."
                : "Go to 'Start' and choose starting level (when playing for the first time, you can only start from level 1).\n\nTilt your phone to steer the ship, tap the screen to shoot (on devices with a physical keyboard, you can also press any key).\n\nEnjoy the game and don't forget to submit your best scores!",
                mediumFont, mediumFontHeight, 20, 34 + 2 * bigFontHeight, width - bannerWidth - 40, g);
    }

    /**
     * The score board draws its own frame and list for the current tab. Inactive tabs are drawn
     * before the border and the active one after it, so the active tab covers the border, and a
     * pressed tab half is drawn with the pressed small button.
     */
    private void drawScoresPage(Graphics g) {
        int contentWidth = width - bannerWidth - 21;
        drawSideMenu(g, 3);
        g.setColor(4488615);
        g.fillRect(9, 9, contentWidth + 3, height - 18);
        scoreBoard.drawFrame(g);
        scoreBoard.drawContent(scoreTab, g);
        drawPanelBorder(10, 10, contentWidth, 2 * bigFontHeight, g);
        int tabTop = 20 + 2 * bigFontHeight;
        int tabRight = contentWidth + 10;
        for (int tab = 0; tab < 2; tab++) {
            if (tab != scoreTab) {
                drawTabFrame(10 + tab * (tabRight - 10) / 2 + (tab > 0 ? 1 : 0),
                        10 + (tab + 1) * (tabRight - 10) / 2 - (tab <= 0 ? 1 : 0), tabTop,
                        tab == 0, tab == 1, false, g);
            }
        }
        GameCanvas2.drawBorderImage(10, tabTop + bigFontHeight + 10, tabRight, height - 10, ornamentImage, g);
        drawTabFrame(10 + scoreTab * (tabRight - 10) / 2 + (scoreTab > 0 ? 1 : 0),
                10 + (scoreTab + 1) * (tabRight - 10) / 2 - (scoreTab <= 0 ? 1 : 0), tabTop,
                scoreTab == 0, scoreTab == 1, true, g);
        if (pendingTab == 1) {
            drawBox(g, 10, 10 + 2 * bigFontHeight + 10, contentWidth / 2, 40, buttonSmallPressedImage);
        }
        if (pendingTab == 2) {
            drawBox(g, 10 + contentWidth / 2, 10 + 2 * bigFontHeight + 10, contentWidth / 2, 40, buttonSmallPressedImage);
        }
        g.setColor(0);
        g.setFont(bigFont);
        g.drawString("Levels", 10 + contentWidth / 4, 20 + 2 * bigFontHeight + 5, Graphics.TOP | Graphics.HCENTER);
        g.drawString("Points", 10 + contentWidth * 3 / 4, 20 + 2 * bigFontHeight + 5, Graphics.TOP | Graphics.HCENTER);
    }

    /**
     * Tiles the mask image over the whole screen to cover the scene behind a dialog; if it cannot
     * be loaded nothing is drawn. For example, height 480 with a 64 px tile gives 479 / 64 + 1 = 8
     * rows.
     */
    private void drawMask(Graphics g) {
        if (maskImage == null) {
            try {
                maskImage = Image.createImage("/UI/mask.png");
            } catch (Exception ex) {
                return;
            }
        }
        if (maskImage != null) {
            int imgH = maskImage.getHeight();
            int imgW = maskImage.getWidth();
            int rowCount = (height - 1) / imgH;
            int colCount = (width - 1) / imgW;
            int row = 0;
            while (row <= rowCount) {
                int col = 0;
                while (col <= colCount) {
                    g.drawImage(maskImage, col * imgW, row * imgH, Graphics.TOP | Graphics.LEFT);
                    ++col;
                }
                ++row;
            }
        }
    }

    /**
     * Dialog inset by margin at the sides and topY at top and bottom, with an Ok button at the
     * lower right; pointerPressed tests matching rectangles for screens 8 to 12.
     */
    private void drawMessageDialog(Graphics g, int margin, int topY, String text) {
        int dialogWidth = width - bannerWidth - margin * 2;
        drawMask(g);
        g.setFont(bigFont);
        g.setColor(4488615);
        g.fillRect(margin + 5, topY + 5, dialogWidth - 10, height - topY * 2 - 10);
        GameCanvas2.drawBorderImage(margin, topY, margin + dialogWidth, height - topY, dialogImage, g);
        g.setColor(6977792);
        g.fillRect(margin + 10, topY + 10, dialogWidth - 20, height - topY * 2 - 30 - buttonHeight);
        drawPanelBorder(margin + 10, topY + 10, dialogWidth - 20, height - topY * 2 - 30 - buttonHeight, g);
        g.setColor(0);
        GameCanvas2.drawBox(g, dialogWidth + margin - 210, height - topY - 10 - buttonHeight, 200, buttonHeight,
                okPressed ? buttonPressedImage : buttonImage);
        g.drawString("Ok", dialogWidth + margin - 110, height - topY - 10 - buttonHeight / 2 - bigFontHeight / 2, Graphics.TOP | Graphics.HCENTER);
        drawWrappedText(text, mediumFont, mediumFontHeight, margin + 20, topY + 33, dialogWidth - 40, g);
    }

    /**
     * Fixed message in a dialog inset 60 px, shown as screen 12 after addScore crosses one
     * million.
     */
    private void drawMillionPrize(Graphics g) {
        String message = "Awesome! One million points!\n\nWrite prize@game.example to claim your prize.";
        drawMessageDialog(g, 60, 60, message);
    }

    /**
     * Abandon prompt with Ok and Cancel buttons of equal width; cancelChoice marks the pressed
     * one, and pointerPressed uses the same positions.
     */
    private void drawExitPrompt(Graphics g) {
        int dialogWidth = width - bannerWidth - 100;
        int buttonWidth = (dialogWidth - 30) / 2;
        int buttonY = height - 60 - 10 - buttonHeight;
        drawMask(g);
        g.setFont(bigFont);
        g.setColor(4488615);
        g.fillRect(55, 65, dialogWidth - 10, height - 120 - 10);
        GameCanvas2.drawBorderImage(50, 60, dialogWidth + 50, height - 60, dialogImage, g);
        g.setColor(6977792);
        g.fillRect(60, 70, dialogWidth - 20, height - 120 - 30 - buttonHeight);
        drawPanelBorder(60, 70, dialogWidth - 20, height - 120 - 30 - buttonHeight, g);
        g.setColor(0);
        GameCanvas2.drawBox(g, 60, buttonY, buttonWidth, buttonHeight,
                cancelChoice == 1 ? buttonPressedImage : buttonImage);
        GameCanvas2.drawBox(g, buttonWidth + 70, buttonY, buttonWidth, buttonHeight,
                cancelChoice == 2 ? buttonPressedImage : buttonImage);
        g.drawString("Ok", 60 + buttonWidth / 2, buttonY + buttonHeight / 2 - bigFontHeight / 2, Graphics.TOP | Graphics.HCENTER);
        g.drawString("Cancel", 70 + buttonWidth * 3 / 2, buttonY + buttonHeight / 2 - bigFontHeight / 2, Graphics.TOP | Graphics.HCENTER);
        g.drawString("Abandon game?", 50 + dialogWidth / 2, (height - 20 - buttonHeight - bigFontHeight) / 2, Graphics.TOP | Graphics.HCENTER);
    }

    /**
     * Draws seven rows so partly scrolled rows at both ends are covered, with level 1 at the
     * bottom when scrollOffset is 0, then applies scroll momentum. Rows are (height - 20 -
     * mediumFontHeight) / 5 high; for example, 480 and 30 give 86 px.
     */
    private void drawLevelSelect(Graphics g) {
        int levelSpacing = (height - 20 - mediumFontHeight) / 5;
        for (int level = 1; level <= 7; ++level) {
            // For example, scrollOffset 100 with 86 px rows makes the first drawn row level 2,
            // with top at 470 - 172 + 100 = 398.
            int levelIndex = scrollOffset / levelSpacing + level;
            int topY = height - 10 - levelIndex * levelSpacing + scrollOffset;
            int rowHeight = levelSpacing;
            g.setColor(levelIndex % 2 == 0 ? 6977792 : 2832384);
            g.setFont(mediumFont);
            g.fillRect(10, topY, width - bannerWidth - 21, rowHeight);
            if (shadowImage == null) {
                try {
                    shadowImage = Image.createImage("/UI/shadow.png");
                } catch (Exception ex) {
                    shadowImage = null;
                }
            }
            if (shadowImage != null) {
                g.drawRegion(shadowImage, 0, 0, width - bannerWidth - 21, 4, Sprite.TRANS_NONE, 10, topY + rowHeight - 2, Graphics.TOP | Graphics.LEFT);
            }
            // The event type sets how many buttons the row has and how the connector images under
            // them link to the previous level's buttons; each image uses its ...p form when both
            // linked cells are done and its ...u form otherwise.
            int eventTypeCode = map.getEventType(levelIndex);
            int buttonWidth = (width - bannerWidth - 21) / 6;
            int smallBtnY = topY + (rowHeight - smallButtonHeight) / 2;

            switch (eventTypeCode) {
                case 0:
                case 2: {
                    boolean level0Done = isLevelDone(levelIndex, 0);
                    int centerX = 10 + buttonWidth * 3;
                    drawLevelButton(g, level0Done, levelIndex, 0, levelIndex + "", centerX, smallBtnY);
                    // Level 1 has no lower neighbour, so it gets no connector.
                    if (levelIndex <= 1) break;
                    switch (map.getEventType(levelIndex - 1)) {
                        case 0: {
                            boolean prevDone = isLevelDone(levelIndex - 1, 0);
                            g.drawImage(level0Done && prevDone ? mapSpImage : mapSuImage,
                                    centerX, smallBtnY + smallButtonHeight, Graphics.TOP | Graphics.HCENTER);
                            break;
                        }
                        case 1: {
                            if (!level0Done) {
                                g.drawImage(mapLuImage, centerX, smallBtnY + smallButtonHeight, Graphics.TOP | Graphics.HCENTER);
                                break;
                            }
                            // Two lower cells merging into one: Lp when both are done, Lp0 or Lp1
                            // when only one is, Lu when neither is.
                            boolean prevLevel0 = isLevelDone(levelIndex - 1, 0);
                            boolean prevLevel1 = isLevelDone(levelIndex - 1, 1);
                            if (prevLevel0 && prevLevel1) {
                                g.drawImage(mapLpImage, centerX, smallBtnY + smallButtonHeight, Graphics.TOP | Graphics.HCENTER);
                            }
                            if (prevLevel0 && !prevLevel1) {
                                g.drawImage(mapLp0Image, centerX, smallBtnY + smallButtonHeight, Graphics.TOP | Graphics.HCENTER);
                            }
                            if (!prevLevel0 && prevLevel1) {
                                g.drawImage(mapLp1Image, centerX, smallBtnY + smallButtonHeight, Graphics.TOP | Graphics.HCENTER);
                            }
                            if (prevLevel0 || prevLevel1) break;
                            g.drawImage(mapLuImage, centerX, smallBtnY + smallButtonHeight, Graphics.TOP | Graphics.HCENTER);
                            break;
                        }
                        default:
                            break;
                    }
                    break;
                }
                case 1:
                case 3:
                case 4:
                case 5: {
                    boolean doneA = isLevelDone(levelIndex, 0);
                    boolean doneB = isLevelDone(levelIndex, 1);
                    int btnAX = 10 + buttonWidth * 2;
                    int btnBX = 10 + buttonWidth * 4;
                    drawLevelButton(g, doneA, levelIndex, 0, levelIndex + "A", btnAX, smallBtnY);
                    drawLevelButton(g, doneB, levelIndex, 1, levelIndex + "B", btnBX, smallBtnY);
                    if (levelIndex <= 1) break;
                    switch (map.getEventType(levelIndex - 1)) {
                        case 2: {
                            boolean prevDone = isLevelDone(levelIndex - 1, 0);
                            g.drawImage(doneA && prevDone ? mapCp2Image : mapCu2Image,
                                    btnAX + buttonWidth / 2, smallBtnY + smallButtonHeight, Graphics.TOP | Graphics.HCENTER);
                            g.drawImage(doneB && prevDone ? mapCpImage : mapCuImage,
                                    btnBX - buttonWidth / 2, smallBtnY + smallButtonHeight, Graphics.TOP | Graphics.HCENTER);
                            break;
                        }
                        case 3: {
                            boolean prevLevel0 = isLevelDone(levelIndex - 1, 0);
                            boolean prevLevel1 = isLevelDone(levelIndex - 1, 1);
                            g.drawImage(doneA && prevLevel0 ? mapSpImage : mapSuImage,
                                    btnAX, smallBtnY + smallButtonHeight, Graphics.TOP | Graphics.HCENTER);
                            g.drawImage(doneB && prevLevel1 ? mapSpImage : mapSuImage,
                                    btnBX, smallBtnY + smallButtonHeight, Graphics.TOP | Graphics.HCENTER);
                            break;
                        }
                        case 6: {
                            boolean prevLevel2 = isLevelDone(levelIndex - 1, 2);
                            if (!doneA) {
                                g.drawImage(mapLuImage, btnAX, smallBtnY + smallButtonHeight, Graphics.TOP | Graphics.HCENTER);
                            } else {
                                boolean prevLevel0 = isLevelDone(levelIndex - 1, 0);
                                boolean prevLevel1 = isLevelDone(levelIndex - 1, 1);
                                if (prevLevel0 && prevLevel1) {
                                    g.drawImage(mapLpImage, btnAX, smallBtnY + smallButtonHeight, Graphics.TOP | Graphics.HCENTER);
                                }
                                if (prevLevel0 && !prevLevel1) {
                                    g.drawImage(mapLp0Image, btnAX, smallBtnY + smallButtonHeight, Graphics.TOP | Graphics.HCENTER);
                                }
                                if (!prevLevel0 && prevLevel1) {
                                    g.drawImage(mapLp1Image, btnAX, smallBtnY + smallButtonHeight, Graphics.TOP | Graphics.HCENTER);
                                }
                                if (!prevLevel0 && !prevLevel1) {
                                    g.drawImage(mapLuImage, btnAX, smallBtnY + smallButtonHeight, Graphics.TOP | Graphics.HCENTER);
                                }
                            }
                            g.drawImage(doneB && prevLevel2 ? mapCp2Image : mapCu2Image,
                                    btnBX + buttonWidth / 2, smallBtnY + smallButtonHeight, Graphics.TOP | Graphics.HCENTER);
                            break;
                        }
                        case 7: {
                            boolean prevLevel0 = isLevelDone(levelIndex - 1, 0);
                            g.drawImage(doneA && prevLevel0 ? mapCpImage : mapCuImage,
                                    btnAX - buttonWidth / 2, smallBtnY + smallButtonHeight, Graphics.TOP | Graphics.HCENTER);
                            if (!doneB) {
                                g.drawImage(mapLuImage, btnBX, smallBtnY + smallButtonHeight, Graphics.TOP | Graphics.HCENTER);
                            } else {
                                boolean prevLevel1 = isLevelDone(levelIndex - 1, 1);
                                boolean prevLevel2 = isLevelDone(levelIndex - 1, 2);
                                if (prevLevel1 && prevLevel2) {
                                    g.drawImage(mapLpImage, btnBX, smallBtnY + smallButtonHeight, Graphics.TOP | Graphics.HCENTER);
                                }
                                if (prevLevel1 && !prevLevel2) {
                                    g.drawImage(mapLp0Image, btnBX, smallBtnY + smallButtonHeight, Graphics.TOP | Graphics.HCENTER);
                                }
                                if (!prevLevel1 && prevLevel2) {
                                    g.drawImage(mapLp1Image, btnBX, smallBtnY + smallButtonHeight, Graphics.TOP | Graphics.HCENTER);
                                }
                                if (!prevLevel1 && !prevLevel2) {
                                    g.drawImage(mapLuImage, btnBX, smallBtnY + smallButtonHeight, Graphics.TOP | Graphics.HCENTER);
                                }
                            }
                            break;
                        }
                        default:
                            break;
                    }
                    break;
                }
                case 6:
                case 7:
                case 8: {
                    boolean doneA = isLevelDone(levelIndex, 0);
                    boolean doneB = isLevelDone(levelIndex, 1);
                    boolean doneC = isLevelDone(levelIndex, 2);
                    int btnAX = buttonWidth + 10;
                    int btnBX = 10 + buttonWidth * 3;
                    int btnCX = 10 + buttonWidth * 5;
                    drawLevelButton(g, doneA, levelIndex, 0, levelIndex + "A", btnAX, topY + (rowHeight - smallButtonHeight) / 2);
                    drawLevelButton(g, doneB, levelIndex, 1, levelIndex + "B", btnBX, topY + (rowHeight - smallButtonHeight) / 2);
                    drawLevelButton(g, doneC, levelIndex, 2, levelIndex + "C", btnCX, topY + (rowHeight - smallButtonHeight) / 2);
                    if (levelIndex <= 1) break;
                    switch (map.getEventType(levelIndex - 1)) {
                        case 4: {
                            boolean prevLevel0 = isLevelDone(levelIndex - 1, 0);
                            boolean prevLevel1 = isLevelDone(levelIndex - 1, 1);
                            g.drawImage(doneA && prevLevel0 ? mapCp2Image : mapCu2Image,
                                    btnAX + buttonWidth / 2, smallBtnY + smallButtonHeight, Graphics.TOP | Graphics.HCENTER);
                            g.drawImage(doneB && prevLevel0 ? mapCpImage : mapCuImage,
                                    btnBX - buttonWidth / 2, smallBtnY + smallButtonHeight, Graphics.TOP | Graphics.HCENTER);
                            g.drawImage(doneC && prevLevel1 ? mapCpImage : mapCuImage,
                                    btnCX - buttonWidth / 2, smallBtnY + smallButtonHeight, Graphics.TOP | Graphics.HCENTER);
                            break;
                        }
                        case 5: {
                            boolean prevLevel0 = isLevelDone(levelIndex - 1, 0);
                            boolean prevLevel1 = isLevelDone(levelIndex - 1, 1);
                            g.drawImage(doneA && prevLevel0 ? mapCp2Image : mapCu2Image,
                                    btnAX + buttonWidth / 2, smallBtnY + smallButtonHeight, Graphics.TOP | Graphics.HCENTER);
                            g.drawImage(doneB && prevLevel1 ? mapCp2Image : mapCu2Image,
                                    btnBX + buttonWidth / 2, smallBtnY + smallButtonHeight, Graphics.TOP | Graphics.HCENTER);
                            g.drawImage(doneC && prevLevel1 ? mapCpImage : mapCuImage,
                                    btnCX - buttonWidth / 2, smallBtnY + smallButtonHeight, Graphics.TOP | Graphics.HCENTER);
                            break;
                        }
                        case 8: {
                            boolean prevLevel0 = isLevelDone(levelIndex - 1, 0);
                            boolean prevLevel1 = isLevelDone(levelIndex - 1, 1);
                            boolean prevLevel2 = isLevelDone(levelIndex - 1, 2);
                            g.drawImage(doneA && prevLevel0 ? mapSpImage : mapSuImage,
                                    btnAX, smallBtnY + smallButtonHeight, Graphics.TOP | Graphics.HCENTER);
                            g.drawImage(doneB && prevLevel1 ? mapSpImage : mapSuImage,
                                    btnBX, smallBtnY + smallButtonHeight, Graphics.TOP | Graphics.HCENTER);
                            g.drawImage(doneC && prevLevel2 ? mapSpImage : mapSuImage,
                                    btnCX, smallBtnY + smallButtonHeight, Graphics.TOP | Graphics.HCENTER);
                            break;
                        }
                        default:
                            break;
                    }
                    break;
                }
                default:
                    break;
            }
        }
        // The list moves by its velocity, which decays by 20% per frame, and is clamped to
        // 0..(unlockedLevels - 2) rows; for example, a velocity of 20 runs 16, 12, 9, 7, 5, 4, 3,
        // 2, 1, 0.
        scrollOffset += scrollVelocity;
        scrollVelocity = (int) (scrollVelocity * 0.8);
        if (scrollOffset < 0) {
            scrollOffset = 0;
            scrollVelocity = 0;
            needsRedraw = true;
        }
        int maxScrollOffset = unlockedLevels > 1 ? (unlockedLevels - 2) * levelSpacing : 0;
        if (scrollOffset > maxScrollOffset) {
            scrollOffset = maxScrollOffset;
            scrollVelocity = 0;
            needsRedraw = true;
        }
        // The side tab, header and frame are drawn after the rows so they cover rows scrolled past
        // the edges.
        drawSideMenu(g, 5);
        g.setColor(4488615);
        g.fillRect(10, 10, width - bannerWidth - 21, mediumFontHeight);
        g.setColor(0);
        g.setFont(mediumFont);
        g.drawString("Choose Starting Level", (width - bannerWidth) / 2, 5, Graphics.TOP | Graphics.HCENTER);
        drawPanelBorder(10, 10 + mediumFontHeight, width - bannerWidth - 21, height - 20 - mediumFontHeight, g);
        // Redraws continue while the list is still moving, even when paused.
        if (scrollVelocity != 0) {
            needsRedraw = true;
        }
    }

    /**
     * Frames a panel with four 10 px ornament strips, each 10 px shorter than its side.
     */
    private void drawPanelBorder(int x, int y, int panelWidth, int panelHeight, Graphics g) {
        g.drawRegion(ornamentImage, 0, 0, panelWidth - 10, 10, Sprite.TRANS_NONE, x, y, Graphics.TOP | Graphics.LEFT);
        g.drawRegion(ornamentImage, 0, 0, panelWidth - 10, 10, Sprite.TRANS_ROT180, x + 10, y + panelHeight - 10, Graphics.TOP | Graphics.LEFT);
        g.drawRegion(ornamentImage, 0, 0, panelHeight - 10, 10, Sprite.TRANS_ROT90, x + panelWidth - 10, y, Graphics.TOP | Graphics.LEFT);
        g.drawRegion(ornamentImage, 0, 0, panelHeight - 10, 10, Sprite.TRANS_ROT270, x, y + 10, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * Button 2 * cellWidth wide centred on x; it shows pressed when selectedCell equals this cell,
     * and its label is grey when the cell is not done.
     */
    private void drawLevelButton(Graphics g, boolean active, int levelIndex, int difficulty, String name, int x, int y) {
        int cellWidth = (width - bannerWidth - 21) / 6 - 10;
        GameCanvas2.drawBox(g, x - cellWidth, y, cellWidth * 2, smallButtonHeight, selectedCell == levelIndex * 3 + difficulty
                ? buttonSmallPressedImage : buttonSmallImage);
        g.setColor(active ? 0 : 4473924);
        g.drawString(name, x, y + (smallButtonHeight - mediumFontHeight) / 2, Graphics.TOP | Graphics.HCENTER);
    }

    // the sprite strips hold the first quarter turn; other angles are drawn with mirror/rotate transforms
    private static void drawRotatedSprite(Graphics g, Image img, Image imgFlip, int angle,
                                          int frameWidth, int x, int y, int frameHeight) {
        // The angle is wrapped into 0..179 and split into eight ranges of 22.5 units. Each range
        // takes one of frames 0 to 22 and a transform; for example, angle 30 falls in range 1 and
        // draws frame 15 mirrored and rotated 90 degrees.
        if (angle >= 180) {
            angle -= 180;
        } else if (angle < 0) {
            angle += 180;
        }
        switch (angle * 4 / 90) {
            case 0: {
                g.drawRegion(img, angle * frameWidth, 0, frameWidth, frameHeight, Sprite.TRANS_NONE, x, y, Graphics.VCENTER | Graphics.HCENTER);
                break;
            }
            case 1: {
                g.drawRegion(imgFlip, (45 - angle) * frameWidth, 0, frameWidth, frameHeight, Sprite.TRANS_MIRROR_ROT90, x, y, Graphics.VCENTER | Graphics.HCENTER);
                break;
            }
            case 2: {
                g.drawRegion(img, (angle - 45) * frameWidth, 0, frameWidth, frameHeight, Sprite.TRANS_ROT90, x, y, Graphics.VCENTER | Graphics.HCENTER);
                break;
            }
            case 3: {
                g.drawRegion(imgFlip, (90 - angle) * frameWidth, 0, frameWidth, frameHeight, Sprite.TRANS_MIRROR_ROT180, x, y, Graphics.VCENTER | Graphics.HCENTER);
                break;
            }
            case 4: {
                g.drawRegion(img, (angle - 90) * frameWidth, 0, frameWidth, frameHeight, Sprite.TRANS_ROT180, x, y, Graphics.VCENTER | Graphics.HCENTER);
                break;
            }
            case 5: {
                g.drawRegion(imgFlip, (135 - angle) * frameWidth, 0, frameWidth, frameHeight, Sprite.TRANS_MIRROR_ROT270, x, y, Graphics.VCENTER | Graphics.HCENTER);
                break;
            }
            case 6: {
                g.drawRegion(img, (angle - 135) * frameWidth, 0, frameWidth, frameHeight, Sprite.TRANS_ROT270, x, y, Graphics.VCENTER | Graphics.HCENTER);
                break;
            }
            case 7: {
                g.drawRegion(imgFlip, (180 - angle) * frameWidth, 0, frameWidth, frameHeight, Sprite.TRANS_MIRROR, x, y, Graphics.VCENTER | Graphics.HCENTER);
                break;
            }
            default:
                break;
        }
    }

    /**
     * Draws the ship, cut shorter and sliding while it sinks, then the shield bubble with the
     * charge count, then the current blast.
     */
    private void drawShipAndShield(Graphics g) {
        if (explosionFrame < 25) {
            int displayX = (width - bannerWidth) / 2 + (int) shipX - map.getPlayerX();
            int displayY = height - (int) shipY;
            int size = shipType == 4 ? 68 : 75;
            int rotated;
            if ((rotated = (int) heading + rudderOffset) >= 180) {
                rotated -= 180;
            } else if (rotated < 0) {
                rotated += 180;
            }
            if (explosionFrame > 0) {
                musicState = -1;
                // The region is cut 3 px shorter per frame, so less of the strip frame shows; at
                // frame 10 the warship shows 45 of 75 px.
                size -= 3 * explosionFrame;
                int snapped = rotated;
                // Snapping keeps the index out of 23..66 and 113..156. cosTable is zero at 45 and
                // 135, and near those values the division below would blow up. At 22 or 67 the
                // ratio is about ±1, so the wreck slides at most about 24 px by frame 24.
                if (rotated > 22 && snapped <= 45) {
                    snapped = 22;
                }
                if (snapped > 45 && snapped < 67) {
                    snapped = 67;
                }
                if (snapped > 112 && snapped < 135) {
                    snapped = 112;
                }
                if (snapped < 157 && snapped >= 135) {
                    snapped = 157;
                }
                if (snapped < 45 || snapped > 135) {
                    displayX = (int) (displayX - explosionFrame * sinTable[snapped] / cosTable[snapped]);
                } else {
                    displayX = (int) (displayX + explosionFrame * sinTable[snapped] / cosTable[snapped]);
                }
            }
            // Side-damaged warships pass the opposite side's strip as the mirror image, so
            // mirrored angle ranges still show damage on the correct side.
            switch (hullState) {
                case 0: {
                    GameCanvas2.drawRotatedSprite(g, warshipOkImage, warshipOkImage,
                            rotated, 75, displayX, displayY, size);
                    break;
                }
                case 1: {
                    GameCanvas2.drawRotatedSprite(g, warshipDlImage, warshipDrImage,
                            rotated, 75, displayX, displayY, size);
                    break;
                }
                case 2: {
                    GameCanvas2.drawRotatedSprite(g, warshipDrImage, warshipDlImage,
                            rotated, 75, displayX, displayY, size);
                    break;
                }
                case 3: {
                    GameCanvas2.drawRotatedSprite(g, warshipDtImage, warshipDtImage,
                            rotated, 75, displayX, displayY, size);
                    break;
                }
                case 4: {
                    GameCanvas2.drawRotatedSprite(g, destroyerOkImage, destroyerOkImage,
                            rotated, 68, displayX, displayY, size);
                    break;
                }
                case 5: {
                    GameCanvas2.drawRotatedSprite(g, destroyerDtImage, destroyerDtImage,
                            rotated, 68, displayX, displayY, size);
                    break;
                }
                default:
                    break;
            }
        }
        shield: {
            // The shield shows while shieldTimer counts down and the hull is not exploding, with
            // the remaining charges written on it.
            if (explosionFrame == 0 && shieldTimer >= 0) {
                --shieldTimer;
                int displayX = (width - bannerWidth) / 2 + (int) shipX - map.getPlayerX();
                int displayY = height - (int) shipY;
                if (shipShieldImage == null) {
                    try {
                        shipShieldImage = Image.createImage("/game/shipshield.png");
                    } catch (Exception ex) {
                        break shield;
                    }
                }
                if (shipShieldImage != null) {
                    g.drawImage(shipShieldImage, displayX, displayY + 5, Graphics.VCENTER | Graphics.HCENTER);
                    g.setColor(0);
                    g.setFont(bigFont);
                    String chargesText = shieldCharges >= 0 ? "" + shieldCharges : "0";
                    g.drawString(chargesText, displayX, displayY + 3 + bigFontHeight / 2, Graphics.BASELINE | Graphics.HCENTER);
                }
            }
        }
        // Small and medium blasts show one image; the big blast cycles through three images by
        // timer mod 3.
        if (hitEffectTimer > 0) {
            switch (hitEffect) {
                case 1: {
                    g.drawImage(boomSmallImage, hitX - map.getPlayerX(), hitY, Graphics.VCENTER | Graphics.HCENTER);
                    break;
                }
                case 2: {
                    g.drawImage(boomMidImage, hitX - map.getPlayerX(), hitY, Graphics.VCENTER | Graphics.HCENTER);
                    break;
                }
                case 3: {
                    if (hitEffectTimer % 3 == 0) {
                        g.drawImage(boomBig1Image, hitX - map.getPlayerX(), hitY, Graphics.VCENTER | Graphics.HCENTER);
                    }
                    if (hitEffectTimer % 3 == 1) {
                        g.drawImage(boomBig2Image, hitX - map.getPlayerX(), hitY, Graphics.VCENTER | Graphics.HCENTER);
                    }
                    if (hitEffectTimer % 3 == 2) {
                        g.drawImage(boomBig3Image, hitX - map.getPlayerX(), hitY, Graphics.VCENTER | Graphics.HCENTER);
                    }
                    break;
                }
                default:
                    break;
            }
            --hitEffectTimer;
        }
    }

    /**
     * Adds a shell at 9 px per frame. The angle is in radians wrapped into [-PI, PI), where 0
     * moves straight up and PI/2 to the right; the draw angle is stored in table units.
     */
    public final void spawnShell(int x, int y, double angle, int count) {
        if (angle >= Math.PI) {
            angle -= 2.0 * Math.PI;
        }
        if (angle < -Math.PI) {
            angle += 2.0 * Math.PI;
        }
        double vx = 9.0 * Math.sin(angle);
        double vy = 9.0 * Math.cos(angle);
        sprites.addElement(new Body(this, x, y, vx, vy, angle * 90.0 / Math.PI, 4));
    }

    /**
     * Adds a falling shot whose start y is kept as its lower limit. For example, speed 10 at angle
     * 0 rises 8, 6, 4 and 2 px over four frames, then falls and stops once below that line,
     * ignoring scroll.
     */
    public final void spawnFlare(int x, int y, double angle, int speed) {
        double vx = speed * Math.sin(angle);
        double vy = speed * Math.cos(angle);
        sprites.addElement(new Body(this, x, y, vx, vy, y, 3));
    }

    /**
     * Adds a sideways splash moving speed px per frame; the stored ±45 picks the right or left
     * image in paint.
     */
    public final void spawnSplash(int x, int y, int speed) {
        sprites.addElement(new Body(this, x, y, speed, 0.0, speed > 0 ? 45.0 : -45.0, 2));
    }

    /**
     * angle is in table units, wrapped into [-90, 90). shotSpeed is in px per frame. For example,
     * heading 0 gives vx = 0 and vy = shotSpeed, which makes the shot fly straight up.
     */
    private void spawnBullet(int x, int y, double angle, int shotSpeed) {
        if (angle >= 90.0) {
            angle -= 180.0;
        }
        if (angle < -90.0) {
            angle += 180.0;
        }
        double vx = shotSpeed * Math.sin(angle * Math.PI / 90.0);
        double vy = shotSpeed * Math.cos(angle * Math.PI / 90.0);
        sprites.addElement(new Body(this, x, y, vx, vy, angle, 1));
    }

    /**
     * Draws a button of any width up to 400 px from one image: the left width - 40 px as it is,
     * plus the image's left 40 px mirrored as the right end; wider boxes are not drawn.
     */
    public static void drawBox(Graphics g, int x, int y, int width, int height, Image img) {
        if (width <= 400) {
            g.drawRegion(img, 0, 0, width - 40, height, Sprite.TRANS_NONE, x, y, Graphics.TOP | Graphics.LEFT);
            g.drawRegion(img, 0, 0, 40, height, Sprite.TRANS_MIRROR, x + width - 40, y, Graphics.TOP | Graphics.LEFT);
        }
    }

    /**
     * Stores the new size and repaints at once if the loop is running.
     */
    protected final void sizeChanged(int w, int h) {
        width = w;
        height = h;
        if (running) {
            needsRedraw = true;
            repaint();
            serviceRepaints();
        }
    }

    /**
     * A square screen also counts as landscape.
     */
    private boolean isLandscape() {
        if (width >= height) {
            return true;
        }
        return false;
    }

    /**
     * burst true starts the burst through fireCooldown and spawns nothing here. burst false fires
     * one shot from the bow at speed 30.
     */
    private void fire(boolean burst) {
        if (!burst) {
            if (soundEnabled == 1) {
                SoundManager.setPendingSound(7);
            }
            // The single shot starts half a ship length, 37.5 px, ahead of the centre along the
            // heading.
            int playerX = (width - bannerWidth) / 2 + (int) shipX - map.getPlayerX();
            int playerY = height - (int) shipY;
            int rotated;
            if ((rotated = (int) heading + 90 + rudderOffset) >= 180) {
                rotated -= 180;
            } else if (rotated < 0) {
                rotated += 180;
            }
            spawnBullet((int) (playerX + 75.0 * sinTable[rotated] / 2.0),
                    (int) (playerY - 75.0 * cosTable[rotated] / 2.0), heading + rudderOffset, 30);
            return;
        }
        fireCooldown = 5;
    }

    /**
     * During play any key fires: the space key (32) fires the single shot, and other keys start
     * the burst when reserve remains. While paused a key acts like Start through togglePause,
     * which on menu pages 4 to 7 opens the level picker.
     */
    protected final void keyPressed(int keyCode) {
        if (running && isLandscape()) {
            if (!paused && health > 0) {
                fire(reserve > 0 && keyCode != 32);
            }
            if (paused) {
                togglePause();
            }
            needsRedraw = true;
            return;
        }
    }

    /**
     * Releasing any key ends the burst.
     */
    protected final void keyReleased(int keyCode) {
        if (running && isLandscape()) {
            fireCooldown = -1;
            needsRedraw = true;
            return;
        }
    }

    protected final void keyRepeated(int keyCode) {
    }

    /**
     * On the level list the finger's vertical movement becomes scroll velocity, and a drag far
     * enough from the press point cancels the pressed level; on the scores page drags inside the
     * list go to ScoreBoard.dragList.
     */
    protected final void pointerDragged(int x, int y) {
        if (running && isLandscape()) {
            if (screenState == 1 && x < width - bannerWidth) {
                if ((x - pressX) * (x - pressX) + (y - pressY) * (y - pressY) > 1000) {
                    selectedCell = 0;
                }
                scrollVelocity = y - lastPointerY;
                lastPointerY = y;
            }
            if (screenState == 5 && x < width - bannerWidth - 11 && x > 10 && y > 30 + 3 * bigFontHeight
                    && y < height - 10) {
                ScoreBoard.dragList(y, scoreTab);
            }
            needsRedraw = true;
            return;
        }
    }

    /**
     * Records which side-bar button is under the finger, then hit-tests the current page; actions
     * mostly wait for pointerReleased.
     */
    protected final void pointerPressed(int x, int y) {
        if (running && isLandscape()) {
            lastPointerY = y;
            int button;
            // The side bar is ignored while a dialog is open; y / buttonHeight picks the row.
            if (x >= width - bannerWidth && screenState != 3 && screenState != 9 && screenState != 10
                    && screenState != 8 && screenState != 11 && screenState != 12) {
                switch (y / buttonHeight) {
                    case 0: {
                        if (soundEnabled == 1) {
                            SoundManager.setPendingSound(6);
                        }
                        button = 1;
                        break;
                    }
                    case 1: {
                        // On the play page rows 1 to 3 hold the status bars, not buttons, so they
                        // give no button.
                        if (screenState != 2 && screenState != 4) {
                            if (soundEnabled == 1) {
                                SoundManager.setPendingSound(6);
                            }
                            button = 2;
                            break;
                        }
                        button = 0;
                        break;
                    }
                    case 2: {
                        if (screenState != 2 && screenState != 5) {
                            if (soundEnabled == 1) {
                                SoundManager.setPendingSound(6);
                            }
                            button = 3;
                            break;
                        }
                        button = 0;
                        break;
                    }
                    case 3: {
                        if (screenState != 2 && screenState != 6) {
                            if (soundEnabled == 1) {
                                SoundManager.setPendingSound(6);
                            }
                            button = 4;
                            break;
                        }
                        button = 0;
                        break;
                    }
                    case 4: {
                        if (soundEnabled == 1) {
                            SoundManager.setPendingSound(6);
                        }
                        button = 5;
                        break;
                    }
                    default:
                        button = 0;
                        break;
                }
            } else {
                button = 0;
            }
            pressedButton = button;
            int listWidth = width - bannerWidth - 21;
            switch (screenState) {
                case 1: {
                    if (scrollVelocity == 0 && x < listWidth + 10 && x > 10) {
                        // Inverse of drawLevelSelect's row formula; for example, height 480, 86 px
                        // rows, scrollOffset 0 and y 420 give 1 + 50 / 86 = level 1.
                        int levelIndex = 1 + (scrollOffset + height - y - 10) / ((height - 20 - mediumFontHeight) / 5);
                        int eventType = map.getEventType(levelIndex);
                        int levelA = -1;
                        int variantA = -1;
                        switch (eventType) {
                            case 0:
                            case 2: {
                                // Touch zones are thirds or sixths of the list width around the
                                // button centres used by drawLevelSelect.
                                if (x > 10 + listWidth / 3 && x <= 10 + listWidth * 2 / 3) {
                                    levelA = levelIndex;
                                    variantA = 0;
                                }
                                break;
                            }
                            case 1:
                            case 3:
                            case 4:
                            case 5: {
                                if (x > 10 + listWidth / 6 && x <= 10 + listWidth / 2) {
                                    levelA = levelIndex;
                                    variantA = 0;
                                }
                                if (x > 10 + listWidth / 2 && x <= 10 + listWidth * 5 / 6) {
                                    levelA = levelIndex;
                                    variantA = 1;
                                }
                                break;
                            }
                            case 6:
                            case 7:
                            case 8: {
                                if (x > 10 && x <= 10 + listWidth / 3) {
                                    levelA = levelIndex;
                                    variantA = 0;
                                }
                                if (x > 10 + listWidth / 3 && x <= 10 + listWidth * 2 / 3) {
                                    levelA = levelIndex;
                                    variantA = 1;
                                }
                                if (x > 10 + listWidth * 2 / 3 && x <= listWidth + 10) {
                                    levelA = levelIndex;
                                    variantA = 2;
                                }
                                break;
                            }
                            default:
                                break;
                        }
                        // A cell can be chosen only when isLevelDone reports it playable.
                        if (levelA >= 0 && variantA >= 0 && isLevelDone(levelA, variantA)) {
                            if (soundEnabled == 1) {
                                SoundManager.setPendingSound(6);
                            }
                            selectedCell = levelA * 3 + variantA;
                            pressX = x;
                            pressY = y;
                        }
                    }
                    break;
                }
                case 2: {
                    // A tap outside the buttons fires: on the left half of the screen it starts a
                    // burst if reserve remains, otherwise it fires the single shot.
                    if (pressedButton == 0 && !paused && health > 0) {
                        fire(reserve > 0 && x < width / 2);
                    }
                    break;
                }
                case 3: {
                    // Same button rectangles as drawExitPrompt: Ok on the left and Cancel on the
                    // right.
                    if (y >= height - 60 - 10 - buttonHeight && y <= height - 60 - 10) {
                        int exitButtonWidth = (width - bannerWidth - 100 - 30) / 2;
                        if (x >= 50 && x <= exitButtonWidth + 50) {
                            if (soundEnabled == 1) {
                                SoundManager.setPendingSound(6);
                            }
                            cancelChoice = 1;
                        }
                        if (x >= exitButtonWidth + 50 + 10 && x <= 50 + exitButtonWidth * 2 + 10) {
                            if (soundEnabled == 1) {
                                SoundManager.setPendingSound(6);
                            }
                            cancelChoice = 2;
                        }
                    }
                    break;
                }
                case 4: {
                    if (x < listWidth + 10) {
                        // Settings rows: 10 to 102 for sound, 112 to 176 for the login field, and
                        // 188 to 278 for the ship, which works only once unlocked.
                        if (y >= 10 && y <= 102) {
                            if (x >= listWidth - 370 && x <= listWidth - 190 && soundEnabled == 1) {
                                soundEnabled = 0;
                                Storage.setSoundEnabled(0);
                                SoundManager.stop();
                            }
                            if (x > listWidth - 190 && x <= listWidth && soundEnabled == 0) {
                                SoundManager.setPendingSound(6);
                                soundEnabled = 1;
                                Storage.setSoundEnabled(1);
                                SoundManager.start();
                            }
                            break;
                        }
                        if (y >= 112 && y < 177) {
                            if (soundEnabled == 1) {
                                SoundManager.setPendingSound(6);
                            }
                            showLoginForm();
                            break;
                        }
                        if (y > 187 && y < 279 && destroyerUnlocked) {
                            if (x >= listWidth - 370 && x <= listWidth - 190 && shipType == 4) {
                                if (soundEnabled == 1) {
                                    SoundManager.setPendingSound(6);
                                }
                                shipType = 0;
                                Storage.setShipType(0);
                            }
                            if (x > listWidth - 190 && x <= listWidth && shipType != 4) {
                                if (soundEnabled == 1) {
                                    SoundManager.setPendingSound(6);
                                }
                                shipType = 4;
                                Storage.setShipType(4);
                            }
                        }
                    }
                    break;
                }
                case 5: {
                    if (x < listWidth + 10 && x > 10) {
                        // Header presses go to ScoreBoard.pressTab, list presses to pressList, and
                        // presses on the tab strip mark a pending tab.
                        if (y > 10 && y < 10 + 2 * bigFontHeight) {
                            ScoreBoard.pressTab(x, y);
                            break;
                        }
                        if (y > 30 + 3 * bigFontHeight && y < height - 10) {
                            ScoreBoard.pressList(x, y);
                            break;
                        }
                        if (y > 20 + 2 * bigFontHeight && y < 30 + 3 * bigFontHeight) {
                            if (soundEnabled == 1) {
                                SoundManager.setPendingSound(6);
                            }
                            pendingTab = x < 10 + listWidth / 2 ? 1 : 2;
                        }
                    }
                    break;
                }
                case 7: {
                    // The exit button is 300 px wide and centred in the panel, as drawn on page 7.
                    if (x <= 10 + listWidth / 2 + 150 && x >= 10 + listWidth / 2 - 150
                            && (y >= height / 2 - buttonHeight / 2 && y <= height / 2 + buttonHeight / 2)) {
                        if (soundEnabled == 1) {
                            SoundManager.setPendingSound(6);
                        }
                        exitConfirmed = true;
                    }
                    break;
                }
                case 8:
                case 9:
                case 10: {
                    if (x > listWidth - 200 && x < listWidth && y >= height - 20 - buttonHeight && y <= height - 20) {
                        if (soundEnabled == 1) {
                            SoundManager.setPendingSound(6);
                        }
                        okPressed = true;
                    }
                    break;
                }
                case 11: {
                    if (x > listWidth - 275 && x < listWidth - 75 && y >= height - 103 - buttonHeight && y <= height - 103) {
                        if (soundEnabled == 1) {
                            SoundManager.setPendingSound(6);
                        }
                        okPressed = true;
                    }
                    break;
                }
                case 12: {
                    if (x > listWidth - 245 && x < listWidth - 45 && y >= height - 65 - buttonHeight && y <= height - 65) {
                        if (soundEnabled == 1) {
                            SoundManager.setPendingSound(6);
                        }
                        okPressed = true;
                    }
                    break;
                }
                default:
                    break;
            }
            // Any press stops list momentum.
            scrollVelocity = 0;
            needsRedraw = true;
            return;
        }
    }

    /**
     * Buttons act on release. When a side-bar button was pressed its action consumes the event;
     * otherwise the page handles the release.
     */
    protected final void pointerReleased(int x, int y) {
        if (running && isLandscape()) {
            fireCooldown = -1;
            switch (pressedButton) {
                case 1: {
                    switch (screenState) {
                        case 1:
                        case 4:
                        case 5:
                        case 6: {
                            pendingScreen = 7;
                            break;
                        }
                        case 2:
                        case 3: {
                            // Back during active play asks before abandoning if a life remains;
                            // otherwise it opens the level picker. Both save the current level
                            // through Storage.setStage.
                            pendingScreen = !paused && (lives > 1 || health > 0) ? 3 : 1;
                            paused = true;
                            Storage.setStage(levelNumber);
                            if (sensor != null) {
                                sensor.stopListening();
                            }
                            musicState = -1;
                            break;
                        }
                        default:
                            break;
                    }
                    break;
                }
                case 2: {
                    switch (screenState) {
                        case 1:
                        case 5:
                        case 6:
                        case 7: {
                            pendingScreen = 4;
                            break;
                        }
                        default:
                            break;
                    }
                    break;
                }
                case 3: {
                    switch (screenState) {
                        case 1:
                        case 4:
                        case 6:
                        case 7: {
                            pendingScreen = 5;
                            // Opening the scores page submits the unlocked level count and high
                            // score, telling the board whether Storage marks them as already sent.
                            scoreBoard.submitScore(unlockedLevels, highScore, Storage.getScoresSent() != 0);
                            break;
                        }
                        default:
                            break;
                    }
                    break;
                }
                case 4: {
                    switch (screenState) {
                        case 1:
                        case 4:
                        case 5:
                        case 7: {
                            pendingScreen = 6;
                            break;
                        }
                        default:
                            break;
                    }
                    break;
                }
                case 5: {
                    togglePause();
                    break;
                }
                default:
                    break;
            }
            if (pressedButton != 0) {
                pressedButton = 0;
                needsRedraw = true;
                return;
            }
            // Releasing over a chosen level starts it: fresh score, 4 lives and a reset ship, then
            // the map section, then the play page.
            if (screenState == 1 && selectedCell > 0) {
                levelNumber = selectedCell / 3;
                variant = selectedCell % 3;
                updateLevelLabel();
                selectedCell = 0;
                scoreText = "0";
                score = 0;
                lives = 4;
                resetLevel();
                // Starting a level resets score, lives and ship before the map section is built.
                map.startSection(levelNumber, (short) variant);
                pendingScreen = 2;
            }
            // Header and list releases go to the score board, and a pending tab press becomes the
            // shown tab.
            if (screenState == 5 && x < width - bannerWidth - 11 && x > 10) {
                if (y > 10 && y < 10 + 2 * bigFontHeight) {
                    scoreBoard.releaseTab(x, y);
                } else if (y > 30 + 3 * bigFontHeight && y < height - 10) {
                    scoreBoard.releaseList(x, y);
                }
                if (pendingTab == 1) {
                    scoreTab = 0;
                }
                if (pendingTab == 2) {
                    scoreTab = 1;
                }
                pendingTab = 0;
            }
            // Confirmed exit stops the loop, closes the sensor and ends the MIDlet.
            if (screenState == 7 && exitConfirmed) {
                exitConfirmed = false;
                stopLoop();
                if (sensor != null) {
                    sensor.stopListening();
                    sensor.close();
                }
                midlet.destroyApp(true);
                midlet.notifyDestroyed();
            }
            // Ok on a dialog returns to play; for the three first-time tips it also calls the
            // matching Storage clear method first.
            if ((screenState == 8 || screenState == 9 || screenState == 10 || screenState == 11 || screenState == 12)
                    && okPressed) {
                if (screenState == 8) {
                    Storage.clearTutorial(0);
                }
                if (screenState == 9) {
                    Storage.clearHelp(0);
                }
                if (screenState == 10) {
                    Storage.clearTip(0);
                }
                okPressed = false;
                pendingScreen = 2;
            }
            // Abandon prompt: Ok goes to the level picker and Cancel back to play.
            if (screenState == 3) {
                if (cancelChoice == 1) {
                    pendingScreen = 1;
                }
                if (cancelChoice == 2) {
                    pendingScreen = 2;
                }
                cancelChoice = 0;
            }
            needsRedraw = true;
            return;
        }
    }

    /**
     * On the play page it flips pause and sensor listening unless the last life is gone; after a
     * sinking the same press also uses a life and, if any remain, resets the ship and repaints at
     * once. On menu pages 4 to 7 it opens the level picker.
     */
    private void togglePause() {
        switch (screenState) {
            case 2: {
                if (lives <= 1 && health <= 0) break;
                paused = !paused;
                if (sensor != null) {
                    if (paused) {
                        sensor.stopListening();
                    } else {
                        sensor.startListening();
                    }
                }
                if (health > 0) break;
                --lives;
                if (lives <= 0) break;
                resetLevel();
                repaint();
                serviceRepaints();
                break;
            }
            case 4:
            case 5:
            case 6:
            case 7: {
                pendingScreen = 1;
                return;
            }
            default:
                break;
        }
    }

    /**
     * The frame loop is stopped while the on-screen keyboard is shown, and onTextEntered restarts
     * it. The login is limited to 10 characters and cannot be empty.
     */
    public final void showLoginForm() {
        // The keyboard is built once with fixed colours, a 10-character limit and a required
        // entry.
        if (keyboard == null) {
            keyboard = new KeyboardCanvas(0, 0);
            keyboard.setLightTheme(14736330);
            keyboard.setDarkTheme(263287);
            keyboard.setTextColor(13260);
            keyboard.setBackColor(4498716);
            keyboard.setTextListener(this);
            keyboard.setTextFont(titleFont);
            keyboard.reset();
            keyboard.setMaxLength(10);
            keyboard.setRequired(1);
        }
        keyboard.setText(login);
        // The loop stops before the keyboard takes the display.
        stopLoop();
        display.setCurrent(keyboard);
    }

    /**
     * Stores the new login, returns the display to the canvas, restarts the loop and refreshes the
     * score board if flagResume asked for it.
     */
    public final void onTextEntered(String newLogin) {
        login = newLogin;
        Storage.setLogin(login);
        display.setCurrent(this);
        needsRedraw = true;
        startLoop();
        if (resumeRequested) {
            scoreBoard.refresh();
            resumeRequested = false;
        }
    }

    public final boolean isAlive() {
        if (health > 0) {
            return true;
        }
        return false;
    }

    public final void flagResume() {
        resumeRequested = true;
    }

    /**
     * If the old thread is still in its final sleep when this runs, running is set true and that
     * thread simply continues, because gameThread is not yet null.
     */
    public final synchronized void startLoop() {
        if (!running) {
            running = true;
            if (gameThread == null) {
                gameThread = new Thread(this);
                gameThread.start();
            }
        }
    }

    public final synchronized void stopLoop() {
        running = false;
    }

    /**
     * Paints only while unpaused or on request and while shown, passes musicState to SoundManager
     * after each paint, and sleeps out the rest of 75 ms; for example, a 30 ms frame is followed
     * by a 45 ms sleep.
     */
    public final void run() {
        while (running) {
            long elapsed = 0L;
            if ((!paused || needsRedraw) && isShown()) {
                needsRedraw = false;
                long startTime = System.currentTimeMillis();
                repaint();
                serviceRepaints();
                if (soundEnabled == 1) {
                    SoundManager.setRequestedSound(musicState);
                }
                elapsed = System.currentTimeMillis() - startTime;
            }
            if (elapsed < 75L) {
                try {
                    Thread.sleep(75L - elapsed);
                } catch (InterruptedException ex) {
                }
            }
        }
        gameThread = null;
    }

    /**
     * Stores a quarter of each bound; for example, -19 and 19 give a tilt range of -4.75 to 4.75.
     */
    public final void setBounds(double minT, double maxT, double scale) {
        minTilt = minT / 4.0;
        maxTilt = maxT / 4.0;
        tiltScale = scale;
    }

    /**
     * Clamps raw to the tilt range and maps it linearly onto ±(scaleFactor - 0.01), using -minTilt
     * as the divisor for negative values. For example, scaleFactor 30 and raw 2.375 give 2.375 *
     * 29.99 / 4.75, about 15; the 0.01 keeps results below the limit.
     */
    private double scaleTilt(double scaleFactor, double raw) {
        if (raw < minTilt) {
            raw = minTilt;
        }
        if (raw > maxTilt) {
            raw = maxTilt;
        }
        return raw * (scaleFactor - 0.01) / (raw < 0.0 ? -minTilt : maxTilt);
    }

    /**
     * Public entry for new accelerometer readings; both axes are clamped to the same range used by
     * scaleTilt.
     */
    public final void setTilt(double rawX, double rawY) {
        tiltX = rawX;
        tiltY = rawY;
        if (tiltX < minTilt) {
            tiltX = minTilt;
        }
        if (tiltX > maxTilt) {
            tiltX = maxTilt;
        }
        if (tiltY < minTilt) {
            tiltY = minTilt;
        }
        if (tiltY > maxTilt) {
            tiltY = maxTilt;
        }
    }

    /**
     * The sensor API counts as present when its DataListener class can be loaded.
     */
    private static boolean supportsSensor() {
        try {
            Class.forName("javax.microedition.sensor.DataListener");
            return true;
        } catch (Exception e) {
            return false;
        }
    }
}
