/*
 * Runs a top-down racing game on one full-screen MIDP canvas. Its own thread, at most once per 51
 * ms, snapshots the key flags set by keyPressed and keyReleased, rebuilds menuInput and forces a
 * synchronous paint. paint dispatches on screenState: the startup, race-loading and return-to-menu
 * sequences step one state per frame, state 1 hands off to drawCurrentScreen, which dispatches
 * again on subState, and state 2 runs runRaceFrame. Each draw method both renders its screen and
 * reads menuInput to change screenState, subState or game fields, so drawing and logic share one
 * pass. The race keeps car positions and speeds in 24.8 fixed point and works with Level,
 * Background and Trig, while progress, options and best times persist as single records in three
 * RMS stores.
 */
import java.io.IOException;
import java.io.DataInputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreNotFoundException;

/**
 * keyPressed and keyReleased write keys from the input callbacks, while run copies keys into
 * prevKeys once per frame; most other fields are read and written from paint, which run drives
 * through serviceRepaints.
 */
public final class RaceCanvas extends Canvas implements Runnable {
    /**
     * Persisted by saveOptions as the int 1 or 0 and restored by loadOptions; if no Options store
     * exists it keeps its default of true.
     */
    public boolean soundOn = true;
    /**
     * Sum of raceTime over the stages won with the newest car since the last new game
     * (runRaceFrame adds it), stored as a long in save slot 23; insertHighScore ranks it against
     * stored times, where lower is better.
     */
    public long score = 0L;
    /**
     * Set by the left soft key during a race and by hideNotify while racing; runRaceFrame skips
     * all simulation while it is true but keeps drawing, so the pause menu in drawRaceView stays
     * live.
     */
    public boolean paused = false;
    /**
     * Rebuilt by startGame for each race from selectedIndex; collisions, map bounds, checkpoints
     * and the finish band all come from it.
     */
    public Level track = null;

    /**
     * Indices into /FE.dat that are passed to loadImage to fill feImages at startup;
     * releaseFeImages drops the images once the menu images take over.
     */
    public byte[] frameIndices = { 0, 7 };

    /**
     * Same length as frameIndices; nulled by releaseFeImages in startup state 22.
     */
    public Image[] feImages;
    /**
     * Filled by loadMenuImages and nulled by releaseMenuImages. Slots 1..5 and 11..15 hold
     * per-stage pictures indexed by stage, and 8..10 hold the three car pictures indexed 8 +
     * league. The rest are arrows, pips and panels looked up by fixed index.
     */
    public Image[] menuImages;
    /**
     * Dashboard frames: slot 0 is drawn while the car reverses, slot 1 while it stands still, and
     * slot gear + 1 (2..7) for gears 1..6.
     */
    public Image[] dashImages;
    /**
     * Two images loaded only for stage 4 and released by releaseGameImages.
     */
    public Image[] snowImages;
    /**
     * Loaded only for stages 2 and 3.
     */
    public Image rainImage;
    /**
     * A vertical strip of 32×32 frames chosen by league in startGame; drawCarSprite picks the
     * frame from the heading.
     */
    public Image carImage;
    /**
     * Six stacked 18-pixel rows, one per main-menu entry, cut out by drawMainMenu.
     */
    public Image mainMenuImage;
    /**
     * Rows 12 pixels apart, one per main-menu entry; the selected row is cut from x 47 and the
     * others from x 0.
     */
    public Image menuTextImage;
    public Image gaugeImage;
    public Image arrowImage;
    /**
     * buttonImage is the plain soft-key plate; buttonImageAlt is drawn instead on some plates,
     * such as the middle one on the car chooser and tuning screens.
     */
    public Image buttonImage, buttonImageAlt;
    /**
     * Dropped by releaseMenuImages and reloaded by paint on any frame outside the race-loading and
     * race states.
     */
    public Image backgroundImage;
    public Image warningImage;
    public Image ziImage;
    public Image lockImage;
    public Image numImage;
    /**
     * Static, so the image loaded by the platform or promo screen is kept for later visits.
     */
    public static Image logoImage;
    /**
     * Loaded together with the menu images but drawn only by the pause menu in drawRaceView.
     */
    public Image pauseMenuImage;
    /**
     * A strip of 8×8 glyphs addressed by drawBitmapText.
     */
    public Image fontImage;

    public Background background;
    /**
     * Each array has 200 slots. They are filled with new Particle objects only when startGame
     * prepares a rainy or snowy stage; the other stages leave them empty.
     */
    public Particle[] snowFlakes = new Particle[200];
    public Particle[] rainDrops = new Particle[200];

    /**
     * Three split times in frames, one per track section; -1 means the split is not reached yet
     * and hides its HUD bar. goalTimes holds the matching targets read from TXT.dat, 40 frames
     * shorter for each season after the first.
     */
    public long[] lapTimes = null, goalTimes = null;
    /**
     * The five-driver field for the current stage in finishing order; initRace reads it and
     * recordLap reorders it when the player finishes.
     */
    public String[] names = null;
    public long[] times = null;
    /**
     * The player's place 0..4 in names and times after finishing, or -1 before finishing, after a
     * wreck, or when slower than all five.
     */
    public int rank;
    /**
     * Indexed [rank 0..4][car 0..2]; both arrays exist only between loadHighScores and
     * releaseHighScores.
     */
    public long[][] hiscoreTimes;
    public String[][] hiscoreNames;
    /**
     * Entry 0 labels the spare-points row and entries 1..3 label the three upgrade rows on the
     * tuning screen; the repair screen uses 1..3 as the headings of its three part groups.
     */
    public static final String[] statLabels = {
            "\u5269\u4f59\u70b9\u6570",
            "\u8f6c\u5411\u529b",
            "\u52a0\u901f\u5ea6",
            "\u6781\u9650\u901f\u5ea6"
    };
    /**
     * Entries read in this class: 0 and 1 as the tuning and repair titles, 3 as the results title,
     * 4 after the repair points, 6 as the stage-select marker, 7 as the footer of intros and
     * race-end boxes, 8 as the options title, 10 on a wreck, and 12 as the help title.
     */
    public static final String[] menuStrings = {
            "\u914d\u7f6e\u8d5b\u8f66",
            "\u4fee\u7406\u8d5b\u8f66",
            "\u83dc\u5355",
            "\u672c\u7ad9\u7ed3\u675f",
            "\u5206\u949f",
            "\u9501\u5b9a",
            "\u5b8c\u6210",
            "\u8f7d\u5165\u4e2d",
            "\u9009\u9879",
            "\u73a9\u5bb6\u540d\u5b57",
            "\u65e0\u6cd5\u7ee7\u7eed\u6bd4\u8d5b",
            "\u5173\u4e8e",
            "\u5e2e\u52a9\u5173\u4e8e"
    };
    /**
     * In this class only entry 12 is read, as the car chooser heading; soft-key captions are drawn
     * from ziImage by drawWord instead.
     */
    public static final String[] buttonStrings = {
            "\u7ee7\u7eed",
            ".",
            "\u65b0\u6e38\u620f",
            "\u9009\u9879",
            "\u9000\u51fa",
            "\u8d5b\u8f66\u8bbe\u7f6e",
            "\u4e0b\u4e00\u7ad9",
            "\u7b2c\u4e00\u7ad9",
            "\u7b2c\u4e8c\u7ad9",
            "\u7b2c\u4e09\u7ad9",
            "\u7b2c\u56db\u7ad9",
            "\u9ad8\u5206\u699c",
            "\u9009\u62e9\u8d5b\u8f66",
            "\u91cd\u65b0\u5f00\u59cb",
            "\u91cd\u65b0\u6bd4\u8d5b",
            "\u8d5b\u8f66\u7ef4\u4fee",
            "\u4e0b\u4e00\u6b65",
            "\u7b2c\u4e94\u7ad9",
            "\u8fd4\u56de",
            "\u662f",
            "\u5426",
            "\u5173\u4e8e",
            "\u5e2e\u52a9"
    };
    /**
     * Six part names whose index matches car.damage and upgradeOwned; the repair screen lists them
     * in pairs, with parts 2i and 2i + 1 under statLabels[i + 1].
     */
    public static final String[] tuningLabels = {
            "\u9707\u52a8",
            "\u8f6e\u80ce",
            "\u5f15\u64ce",
            "\u8f66\u8eab",
            "\u53d8\u901f\u7bb1",
            "\u6392\u6c14\u88c5\u7f6e"
    };
    /**
     * Entry 0 is the delete-save question and 1 and 2 are the two sound states. Entries 3 and 4
     * congratulate a finished season before the last one, and 5 and 6 the last season.
     */
    public static final String[] messages = {
            "\u8981\u5220\u9664\u4e0a\u4e00\u6b21\u6e38\u620f\u8bb0\u5f55\u5417\uff1f",
            "\u83dc\u5355\u58f0\u97f3 \u5f00",
            "\u83dc\u5355\u58f0\u97f3 \u5173",
            "\u795d\u8d3a\u4f60\u83b7\u5f97\u8d5b\u6bb5\u51a0\u519b\uff0c",
            "\u65b0\u8f66\u53ef\u4ee5\u542f\u7528\u4e86\u3002",
            "\u795d\u8d3a\u4f60\u83b7\u5f97\u6bd4\u8d5b",
            "\u603b\u51a0\u519b!"
    };
    /**
     * Entries 0..2 are reached through stageWeather and 3..7 through stageVenues, so one table
     * serves both lines of the stage-select screen.
     */
    public static final String[] weatherNames = {
            "\u96e8\u5929",
            "\u6674\u5929",
            "\u96ea\u5929",
            "\u4e16\u535a\u56ed",
            "\u57ce\u5e02\u8857\u90531",
            "\u57ce\u5e02\u8857\u90532",
            "\u7eff\u8272\u751f\u6001\u56ed1",
            "\u7eff\u8272\u751f\u6001\u56ed2"
    };
    /**
     * Indexed by selectedIndex 0..4 on the stage-select screen.
     */
    public static final String[] stageNames = {
            "\u7b2c\u4e00\u7ad9",
            "\u7b2c\u4e8c\u7ad9",
            "\u7b2c\u4e09\u7ad9",
            "\u7b2c\u56db\u7ad9",
            "\u7b2c\u4e94\u7ad9"
    };
    /**
     * Layout by index: 0..2 are the car names. Then come four rows of three per-car values at 3,
     * 6, 9 and 12, which the car chooser reads as league + 3, + 6, + 9 and + 12. Last come 15..19,
     * one value per stage, which stage select reads as selectedIndex + 15.
     */
    public static final String[] carSpecs = {
            "\u5947\u745e\u534e\u51a0",
            "\u4e1c\u98ce\u96ea\u94c1\u9f99",
            "\u85cf\u7f9a\u7f8aA8",
            "25\u5343\u4f0f",
            "30\u5343\u4f0f",
            "35\u5343\u4f0f",
            "2\u9a71",
            "4\u9a71",
            "4\u9a71",
            "212\u9a6c\u529b",
            "314\u9a6c\u529b",
            "550\u9a6c\u529b",
            "952\u5343\u514b",
            "1198\u5343\u514b",
            "1090\u5343\u514b",
            "112.5 \u82f1\u91cc",
            "130\u82f1\u91cc",
            "112.5\u82f1\u91cc",
            "130\u82f1\u91cc",
            "130\u82f1\u91cc"
    };
    /**
     * Look-ahead shift of the camera, moved 2 pixels per frame toward a heading-based target in
     * updateCamera.
     */
    public int cameraOffsetX;
    public int cameraOffsetY;
    /**
     * Cursor row whose range depends on the screen: 1..3 on tuning, 0..5 on repair, and forced to
     * 0 every frame on options.
     */
    public int selected = 1;
    /**
     * Per-part flag that is 1 when the repair of that part was bought with points. initRace zeroes
     * all six, and the results screen clears damage only on flagged parts.
     */
    public int[] upgradeOwned;
    /**
     * Repair budget, reset to 30 by initRace; buying a part's repair costs its damage value and
     * selling the repair refunds it.
     */
    public int points;
    /**
     * Ranges over 1..3. It is also the count of unlocked cars, since league < season is the test
     * for a usable car, and rival and goal times shrink as it grows.
     */
    public int season = 1;
    /**
     * Stage index + 1 of the next stage to win with the newest car. runRaceFrame raises it after a
     * win on that stage, and it reaches 6 once all five stages are won.
     */
    public int unlockedLevel = 1;
    public Random random = new Random();
    public boolean showHud = true;
    /**
     * upgradeLevels[stat][car], each 0..10. updateCar reads stat 0 for steering, 1 for
     * acceleration and 2 for top speed, each level adding 5 before scaling; the three stats of one
     * car share 10 points.
     */
    public int[][] upgradeLevels = new int[3][3];
    /**
     * Only one slot, so spawnParticle can start a new puff only after the previous one has
     * expired.
     */
    public FloatingSprite[] particles = new FloatingSprite[1];
    public Car car;
    /**
     * Set to 1 on a frame when the car is on a slowing surface (collision code 1 or 2); exhaust
     * particles spawn only while it is 0.
     */
    public int onGround = 0;
    /**
     * Speed thresholds in whole units: the car is in gear n + 1 while its speed is below
     * gearSpeeds[n], and in gear 6 at 100 or more.
     */
    public int[] gearSpeeds = { 30, 50, 65, 80, 100, 130 };
    /**
     * Percent scale of the rev needle for each gear, so the needle drops on each upshift.
     */
    public byte[] gearRatio = { 100, 60, 40, 35, 30, 25 };
    /**
     * Counts frames from 0 to 200 and then wraps; the race uses its low bits to time particle
     * bursts.
     */
    public int frameCounter = 0;
    public int tickCount = 0;
    /**
     * 0 while racing, 1 after crossing the finish band, 2 after the car is wrecked.
     */
    public int raceState = 0;
    /**
     * Race clock in frames; every display divides it by 20 to get seconds, so 20 frames count as
     * one shown second.
     */
    public int raceTime = 0;
    /**
     * Frames per second, from the gap between frames; it is computed only on frames where
     * frameFlag is 1.
     */
    public long fps = 0L;
    public long lastTime;
    public long now;
    /**
     * Copied from Screen in the static initializer, so instance initializers such as centerX can
     * use them.
     */
    public static final int screenWidth;
    public static final int screenHeight;
    public final int centerX = screenWidth >> 1;
    public int cameraX = 0;
    public int cameraY = 0;
    public String playerName = "PLAYER";
    public final Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL);
    public int frameFlag = 1;
    /**
     * Static, so the switch to this canvas in run happens only once per loaded class.
     */
    public static boolean midletStarted;
    /**
     * Top-level state read by paint: 0 idle, 1 menus, 2 race, 12..15 loading a race, 20..22
     * startup, 25..27 leaving a race for the menus, 28 and 29 race prompts, 30 help over a race,
     * and 32 the promo screen.
     */
    public int screenState = 0;
    /**
     * Selects the menu screen that drawCurrentScreen shows; runRaceFrame also uses -1 as a
     * one-frame marker after the race ends, since no menu is drawn during a race.
     */
    public int subState = 0;
    /**
     * Selected car 0..2; the base stat arrays, the upgrade columns and the high-score column are
     * all indexed by it.
     */
    public int league = 0;
    /**
     * Stage of the race in progress, kept here because selectedIndex is reset once the menus
     * return.
     */
    public int currentStage = 0;
    /**
     * stageWeather indexes weatherNames 0..2 and stageVenues indexes weatherNames 3..7, both by
     * stage.
     */
    public final byte[] stageWeather = { 1, 1, 0, 0, 2 };
    public final byte[] stageVenues = { 3, 4, 5, 6, 7 };
    /**
     * The key callbacks write keys. Each frame, run copies keys to prevKeys, derives menuInput
     * from prevKeys and keyStateBuffer, and then copies prevKeys into keyStateBuffer, so
     * keyStateBuffer holds the previous frame's snapshot when deriveFrom runs.
     */
    public InputState keys = new InputState();
    public InputState prevKeys = new InputState();
    public InputState keyStateBuffer = new InputState();
    /**
     * Screens read menu actions from menuInput; steering in updateCar reads prevKeys instead, so
     * it acts on every frame a key is held.
     */
    public InputState menuInput = new InputState();
    /**
     * Set by hideNotify when the canvas is hidden during the startup states; read by checkSound.
     */
    public boolean hiddenWhileRunning = false;
    public String errorText;
    /**
     * Raw code of the last key pressed, or -100 after any release; drawNameEntry consumes it once
     * and then releases the key.
     */
    public int lastKey = -100;
    /**
     * The wordPieces entries drawn for stages 0..4.
     */
    public byte[] stageNameIndex = { 9, 10, 11, 12, 13 };
    /**
     * X of the first car picture. The pictures sit 200 pixels apart, and setScreen(1) puts the
     * chosen one at 120; for example, league 0 gives -280 + 2 × 200 = 120.
     */
    public int carouselOffset = -280;
    /**
     * Pixels moved so far in the running slide; the slide ends at 200.
     */
    public int carouselProgress = 0;
    /**
     * -1 slides the pictures right, 1 slides them left, and 0 leaves them still.
     */
    public int carouselDirection = 0;
    /**
     * False while a slide runs; the car chooser ignores input until it is true again.
     */
    public boolean carouselIdle = true;
    /**
     * How far each main-menu strip has slid in from the right edge. setScreen(0) starts them at 0,
     * -50 … -250, and each grows by 10 per frame up to 79, so the last strip settles after 33
     * frames and input waits for it.
     */
    public int[] menuSlideOffsets = new int[6];
    public int[] menuSlideTargets = { 79, 79, 79, 79, 79, 79 };
    /**
     * Shared cursor for the main-menu row, the chosen stage and the pause-menu row. setScreen
     * resets it, so callers that want another value must set it after calling setScreen.
     */
    public byte selectedIndex = 0;
    public Random randomSource = new Random();
    /**
     * The name being edited, at most 6 characters when typed; loadImages prefills it with PLAYER.
     */
    public StringBuffer nameBuffer = new StringBuffer();
    // characters cycled through by the keys 0..9 while typing a name
    public byte[][] keyCharTable = {
            {'0'},
            {'1'},
            {'A', 'B', 'C', '2'},
            {'D', 'E', 'F', '3'},
            {'G', 'H', 'I', '4'},
            {'J', 'K', 'L', '5'},
            {'M', 'N', 'O', '6'},
            {'P', 'Q', 'R', 'S', '7'},
            {'T', 'U', 'V', '8'},
            {'W', 'X', 'Y', 'Z', '9'}
    };
    /**
     * Time of the last typed character. A repeat of the same key within 1000 ms cycles that
     * character instead of adding one, and the caret cell is shaded during that second.
     */
    public long lastKeyTime = 0L;
    /**
     * Key code that may cycle the last character; -1000 means none, which keys 0 and 1 force.
     */
    public int lastNameKey = -1000;
    /**
     * Index into keyCharTable for the next press of the same key.
     */
    public byte charCycleIndex = 0;
    /**
     * Insertion point 0..nameBuffer.length(); typing inserts before it and deleting removes the
     * character just before it.
     */
    public byte caretPos = 0;
    public boolean caretShown = true;
    /**
     * Runs 0..11 in drawNameEntry; the caret is drawn while it is at most 5, so it shows for 6 of
     * every 12 frames.
     */
    public byte blinkTimer = 0;
    /**
     * Static read cursor shared by every readLine call; callers set it to 0 before parsing a new
     * text.
     */
    public static int textReadPos;
    /**
     * Pixel offset of the help text; it drops by 1 per frame until the text has scrolled its full
     * height.
     */
    public int creditsScroll = 0;
    /**
     * 0 lets the help text scroll and 1 holds it; key 0 toggles it.
     */
    public int creditsAutoScroll = 0;
    /**
     * Lines beginning with '=' are drawn centred without the '=', and all others left-aligned;
     * wrapText drops empty lines, so blank lines in this text take no space.
     */
    public String helpText = "=<菜单>\n5/中间/左软键 确认\n2468/上下左右 控制选择\n=<操作方法>\n2/5/上键 启动/加速\n8/下键 停止/倒车\n1/4/左键 左转\n3/6/右键 右转\n游戏中#键显示速度和时间\n左软键呼出或隐藏菜单\n游戏中的菜单按中间确定\n\n=<游戏说明>\n2010年举世瞩目的上海世博会即将开幕，为迎接本次世博，同时传倡绿色出行、低碳生活的理念，一场电力汽车拉力赛隆重举行。比赛场地分别设在世博场馆区、城市市区和绿色生态园中，玩家在一个赛程获得第一即开启下一关卡，完成整个赛事后开启一辆新车，比赛中如发生过多碰撞则需对赛车维修而中止比赛，用最短的时间超越对手赢得比赛，本游戏无声音，尽情体验急速漂移的快感吧！\n\n==关于==\n游戏名称：\n世博风云上海拉力赛\n发行商:\n示例发行商\n客服电话：\n000-00000000\n客服邮箱：\nservice@games.example\n\n";
    /**
     * Cached result of wrapText(helpText), built on the first help frame.
     */
    public String[] helpLines;
    /**
     * Three lines drawn centred on the promo screen shown before the app exits.
     */
    public static String[] promoLines = { "更多精彩游戏", "尽在游戏频道", "wap.games.example" };
    /**
     * Static handle of the thread started by the platform or promo screen; a new thread is started
     * only while it is null, and setScreen(0) clears it.
     */
    public static Thread platformThread;
    /**
     * Only entry 0 is shown in this class, on the platform prompt.
     */
    public static String[] confirmMessages = { "您确定要访问游戏频道吗?", "您确定要退出游戏吗?" };
    public static String confirmText;
    /**
     * True on entering name entry; the first typing or delete key wipes the prefilled name instead
     * of editing it.
     */
    public boolean nameFresh = true;
    /**
     * Car position in fixed point from the last frame without a wall hit; bounceCar puts the car
     * back there.
     */
    public int lastSafeX;
    public int lastSafeY;
    /**
     * Per-car base values for top speed, acceleration and steering. updateCar adds 5 per upgrade
     * level, subtracts damage, and feeds the result through scaleValue.
     */
    public int[] baseTopSpeed = { 50, 70, 100 };
    public int[] baseEngine = { 50, 70, 80 };
    public int[] baseSteering = { 100, 80, 60 };
    /**
     * gearIndex 0 drives forward, 1 coasts and 2 reverses; forwardGear and reverseGear mirror it
     * for updateCar.
     */
    public boolean forwardGear = false;
    public boolean reverseGear = false;
    public int gearIndex = 1;
    /**
     * Passages shown by drawVenueIntro between screens, wrapped to the screen width.
     */
    public static String[] expoTexts = {
            "上海世博会将是探讨人类城市生活的盛会；是一曲以创新和融合为主旋律的交响乐；将成为人类文明的一次精彩对话。",
            "本届上海世博会的主题是：城市，让生活更美好，预计吸引200个国家和国际组织参展，7000万人次的参观者。",
            "上海世博会吉祥物海宝（HAIBAO）寓意为“四海之宝”，以“人”为核心创意，契合上海世博会的主题。",
            "中国2010年上海世博会会徽图案以中国汉字“世”字书法创意为形，表达世博会“理解、沟通、欢聚、合作”的理念。",
            "展馆建筑包括主题馆、中国馆、外国国家馆、国际组织馆、企业馆、城市最佳实践区和世博会博物馆七大类型。 此外，世博会围栏区内公共活动建筑主要包括世博轴、世博中心、演艺中心、综艺大厅及游乐场等其它公共活动设施。",
            "上海世博会场地位于南浦大桥和卢浦大桥之间。规划用地范围为5.28平方公里，其中浦东部分为3.93平方公里，浦西部分为1.35平方公里。围栏区域（收取门票）范围约为3.28平方公里。园区按照不同的地区、不同主题和功能，分为A、B、C、D、E共5个片区，其中A、B、C3个片区位于浦东，D、E位于浦西。",
            "上海世博会开闭幕式的方案已经敲定，4月30日晚上为开幕庆典，10月31日晚上为闭幕庆典，举办时间从2010年5月1日至10月31日，总共184天。|",
            "世界博览会（World Exhibition or Exposition，简称World Expo）又称国际博览会及世界博览会，简称世博会、世博，是一项由主办国政府组织或政府委托有关部门举办的有较大影响和悠久历史的国际性博览活动。参展者向世界各国展示当代的文化、科技和产业上正面影响各种生活范畴的成果。”。",
            "1851年5月1日，世界上的第一次博览会在英国召开。",
            "中国国家馆以“城市发展中的中华智慧”为主题，由于形状酷似一顶古帽，因此被命名为“东方之冠”。"
    };
    /**
     * Wrapped lines of the chosen passage, cached until a caller sets it to null before choosing a
     * new index.
     */
    public String[] descriptionLines;
    public int descriptionIndex;
    /**
     * Copy of car.damage taken at race start by backupDamage.
     */
    public int[] savedDamage = null;
    /**
     * Scratch buffer for loadTextData, dropped once its text has been copied into a String.
     */
    public byte[] textBuffer;
    /**
     * Read only by drawWord, whose comment gives the row layout; the outer level holds a single
     * set.
     */
    public byte[][][][] wordPieces;

    static {
        // Screen must be initialised before this class, since the sizes are fixed here for the
        // life of the class.
        screenWidth = Screen.screenWidth;
        screenHeight = Screen.screenHeight;
        midletStarted = false;
    }

    /**
     * Order matters here: the word table, images and car are set up before the frame thread
     * starts, because paint can run as soon as the thread's first frame comes.
     */
    public RaceCanvas() {
        wordPieces = new byte[][][][]{
                {
                        {{0, 0, 0, 0, 0, 0, 0, 0}, {0, 0, 23, 11, 0, 0}},
                        {{0, 0, 0, 0, 0, 0, 0, 0}, {24, 0, 22, 11, 0, 0}},
                        {{0, 0, 0, 0, 0, 0, 0, 0}, {47, 0, 23, 11, 0, 0}, {0, 12, 11, 11, 24, 0}},
                        {{0, 0, 0, 0, 0, 0, 0, 0}, {12, 12, 23, 11, 0, 0}, {36, 12, 23, 11, 23, 0}},
                        {{0, 0, 0, 0, 0, 0, 0, 0}, {60, 12, 11, 11, 0, 0}, {0, 24, 11, 11, 12, 0}},
                        {{0, 0, 0, 0, 0, 0, 0, 0}, {11, 24, 46, 11, 0, 0}},
                        {{0, 0, 0, 0, 0, 0, 0, 0}, {58, 24, 21, 11, 0, 0}},
                        {{0, 0, 0, 0, 0, 0, 0, 0}, {12, 12, 23, 11, 0, 0}, {0, 36, 23, 11, 24, 0}},
                        {{0, 0, 0, 0, 0, 0, 0, 0}, {23, 36, 11, 11, 0, 0}},
                        {{0, 0, 0, 0, 0, 0, 0, 0}, {35, 38, 3, 8, 0, 0}},
                        {{0, 0, 0, 0, 0, 0, 0, 0}, {39, 38, 5, 8, 0, 0}},
                        {{0, 0, 0, 0, 0, 0, 0, 0}, {45, 38, 5, 8, 0, 0}},
                        {{0, 0, 0, 0, 0, 0, 0, 0}, {51, 38, 5, 8, 0, 0}},
                        {{0, 0, 0, 0, 0, 0, 0, 0}, {57, 38, 5, 8, 0, 0}},
                        {{0, 0, 0, 0, 0, 0, 0, 0}, {63, 37, 11, 10, 0, 0}},
                        {{0, 0, 0, 0, 0, 0, 0, 0}, {12, 12, 23, 11, 24, 0}, {70, 0, 11, 11, 0, 0}, {71, 12, 11, 11, 12, 0}},
                        {{0, 0, 0, 0, 0, 0, 0, 0}, {81, 0, 12, 11, 0, 0}, {82, 12, 11, 11, 13, 0}}
                }
        };
        setFullScreenMode(true);
        loadImages();
        new Thread(this).start();
    }

    /**
     * States 0 and 20..22 come before the menus appear, and hiding the canvas then sets
     * hiddenWhileRunning. Hiding during a race pauses it. All live key flags are cleared, so no
     * key stays pressed when the canvas returns.
     */
    public final void hideNotify() {
        if (screenState == 0 || screenState == 20 || screenState == 21 || screenState == 22) {
            hiddenWhileRunning = true;
        }
        if (screenState == 2) {
            paused = true;
        }
        clearKeys();
    }

    /**
     * Nothing is resumed here; a paused race waits for the player to pick resume from the pause
     * menu.
     */
    public final void showNotify() {
    }

    // Each entry in the package starts with a 5-digit length header followed by its bytes.
    public final void loadTextData(String pkgPath, byte[] data, int idx) {
        // Skips idx entries by reading each 5-byte decimal header and skipping that many bytes. It
        // then reads the header of entry idx and fills data completely from the bytes after it.
        // The caller's buffer size, not the header, decides how much is read, so callers stop at a
        // '^' marker. If the stream ends first, readFully throws and the error is only printed,
        // leaving data partly filled. For example, idx 2 skips two entries before reading the
        // third.
        byte[] head = new byte[5];
        try {
            DataInputStream in = new DataInputStream(this.getClass().getResourceAsStream(pkgPath));
            for (int i = 0; i < idx; i++) {
                in.readFully(head);
                in.skipBytes(Integer.parseInt(new String(head)));
            }
            in.readFully(head);
            Integer.parseInt(new String(head));
            in.readFully(data, 0, data.length);
            in.close();
        } catch (Exception e) {
            System.out.println("Load TXT Error: " + e);
        }
    }

    /**
     * Each path loads a loose PNG named by the index from /FE/, /HUB/ or /Game/, and the img
     * argument is discarded. For /FE.dat, indices 0 and 7 give null, as do unknown paths and
     * failed loads.
     */
    public final Image loadImage(String pkgPath, Image img, int imgIndex) {
        try {
            img = null;
            if (pkgPath.equals("/FE.dat") && imgIndex != 0 && imgIndex != 7) {
                img = Image.createImage("/FE/" + imgIndex + ".png");
            }
            if (pkgPath.equals("/HUD.dat")) {
                img = Image.createImage("/HUB/" + imgIndex + ".png");
            }
            if (pkgPath.equals("/Game.dat")) {
                img = Image.createImage("/Game/" + imgIndex + ".png");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return img;
    }

    /**
     * The glyph image loads outside the try, so a failure among the later images does not leave it
     * null.
     */
    public final void loadImages() {
        fontImage = loadImage("/FE.dat", fontImage, 8);
        // These loads share one try: the first failure leaves the remaining images null and skips
        // prefilling nameBuffer.
        try {
            mainMenuImage = Image.createImage("/mainmenu.png");
            menuTextImage = Image.createImage("/menustr.png");
            buttonImage = Image.createImage("/anjian1.png");
            buttonImageAlt = Image.createImage("/anjian2.png");
            backgroundImage = Image.createImage("/bg.png");
            ziImage = Image.createImage("/zi.png");
            arrowImage = Image.createImage("/FE/3.png");
            lockImage = Image.createImage("/lock.png");
            numImage = Image.createImage("/num.png");
            nameBuffer.append("PLAYER");
        } catch (Exception e) {
            e.printStackTrace();
        }
        feImages = new Image[frameIndices.length];
        for (int i = 0; i < frameIndices.length; i++) {
            feImages[i] = loadImage("/FE.dat", feImages[i], frameIndices[i]);
        }
        car = new Car();
        // Car coordinates are 24.8 fixed point, so this places the car at pixel (120, 2010) until
        // initRace moves it onto a track.
        car.x = 120 << 8;
        car.y = 2010 << 8;
        car.heading = 0;
        car.speed = 0;
        car.velX = 0;
        car.velY = 0;
        car.gear = 1;
        car.needle = 0;
        for (int i = 0; i < 1; i++) {
            particles[i] = new FloatingSprite();
            particles[i].life = 0;
        }
        // Restores soundOn before any screen is shown.
        loadOptions();
        background = new Background();
    }

    // Reads the next line from textReadPos, dropping its last character before the '\n'.
    public static final String readLine(String text) {
        // Starting at textReadPos, collects characters up to the next '\n' and moves textReadPos
        // past it. With no '\n' left, charAt throws, the error is printed, and "" is returned with
        // textReadPos unchanged. An empty line makes substring throw after textReadPos has already
        // moved past the '\n', so it also yields "" but advances.
        String line = "";
        try {
            for (int i = textReadPos;; i++) {
                char c = text.charAt(i);
                if (c == '\n') {
                    textReadPos = i + 1;
                    return line.substring(0, line.length() - 1);
                }
                line += c;
            }
        } catch (Exception e) {
            e.printStackTrace();
            return "";
        }
    }

    /**
     * true starts a new career: damage, season, stage, upgrades, car and score all go back to
     * their first values.
     */
    public final void resetRace(boolean fullReset) {
        if (fullReset) {
            car.damage = new int[6];
            for (int i = 0; i < 6; i++) {
                car.damage[i] = 0;
            }
            season = 1;
            unlockedLevel = 1;
            for (int i = 0; i < 3; i++) {
                for (int j = 0; j < 3; j++) {
                    upgradeLevels[i][j] = 0;
                }
            }
            league = 0;
            score = 0L;
        } else {
            // A fresh array is made first so loadGame can fill damage from the save; damage stays
            // zero when no record can be read.
            car.damage = new int[6];
            loadGame();
            // Continuing selects the newest unlocked car.
            league = season - 1;
        }
    }

    public final void releaseFeImages() {
        for (int i = 0; i < frameIndices.length; i++) {
            feImages[i] = null;
        }
        feImages = null;
    }

    /**
     * Every slot except 6 is assigned here; pauseMenuImage is loaded with them even though only
     * the race draws it.
     */
    public final void loadMenuImages() {
        menuImages = new Image[26];
        menuImages[0] = loadImage("/FE.dat", menuImages[0], 22);
        menuImages[7] = loadImage("/FE.dat", menuImages[7], 6);
        menuImages[9] = loadImage("/FE.dat", menuImages[9], 28);
        menuImages[10] = loadImage("/FE.dat", menuImages[10], 2);
        menuImages[8] = loadImage("/FE.dat", menuImages[8], 13);
        menuImages[16] = loadImage("/FE.dat", menuImages[16], 11);
        menuImages[19] = loadImage("/FE.dat", menuImages[19], 12);
        menuImages[17] = loadImage("/FE.dat", menuImages[17], 5);
        menuImages[18] = loadImage("/FE.dat", menuImages[18], 15);
        menuImages[20] = loadImage("/FE.dat", menuImages[20], 3);
        menuImages[21] = loadImage("/FE.dat", menuImages[21], 4);
        menuImages[22] = loadImage("/FE.dat", menuImages[22], 9);
        menuImages[23] = loadImage("/FE.dat", menuImages[23], 10);
        menuImages[24] = loadImage("/FE.dat", menuImages[24], 1);
        try {
            pauseMenuImage = Image.createImage("/pausemenu.png");
        } catch (IOException e) {
            e.printStackTrace();
        }
        menuImages[25] = loadImage("/FE.dat", menuImages[25], 29);
        // Stage i gets image 16 + i in slot 1 + i and image 23 + i in slot 11 + i, matching the
        // selectedIndex offsets used by drawStageSelect.
        for (int i = 0; i < 5; i++) {
            menuImages[1 + i] = loadImage("/FE.dat", menuImages[1 + i], 16 + i);
            menuImages[11 + i] = loadImage("/FE.dat", menuImages[11 + i], 23 + i);
        }
        // Ends on the main menu with selected reset to 1.
        setScreen(0);
        selected = 1;
    }

    public final void releaseMenuImages() {
        for (int i = 0; i < 26; i++) {
            menuImages[i] = null;
        }
        menuImages = null;
        // backgroundImage goes too; paint reloads it on the next frame that is not a race or
        // race-loading state.
        backgroundImage = null;
    }

    /**
     * selectedIndex is the stage (0..4) and league the car (0..2). Stages 2 and 3 load one
     * rain image and 200 raindrops; stage 4 loads two snow images and 200 snowflakes.
     */
    public final void startGame(int complexity) {
        // Loads the weather assets first, then the car strip for the chosen car, the HUD images,
        // the track and the background. It then resets the race state, snapshots damage and saves,
        // so the save made here holds the damage the race starts with.
        if (selectedIndex == 2 || selectedIndex == 3) {
            rainImage = loadImage("/Game.dat", null, 1);
            for (int i = 0; i < rainDrops.length; i++) {
                rainDrops[i] = new Particle();
            }
        }
        if (selectedIndex == 4) {
            snowImages = new Image[2];
            snowImages[0] = loadImage("/Game.dat", null, 3);
            snowImages[1] = loadImage("/Game.dat", null, 4);
            for (int i = 0; i < snowFlakes.length; i++) {
                snowFlakes[i] = new Particle();
            }
        }
        if (league == 0) {
            carImage = loadImage("/Game.dat", carImage, 2);
        } else if (league == 1) {
            carImage = loadImage("/Game.dat", carImage, 9);
        } else if (league == 2) {
            carImage = loadImage("/Game.dat", carImage, 0);
        }
        dashImages = new Image[8];
        // Dash slots 0..7 come from HUD images 8, 7 and 0..5; drawHud picks slot 0 when reversing,
        // 1 when stopped and gear + 1 when moving.
        dashImages[0] = loadImage("/HUD.dat", dashImages[0], 8);
        dashImages[1] = loadImage("/HUD.dat", dashImages[1], 7);
        dashImages[2] = loadImage("/HUD.dat", dashImages[2], 0);
        dashImages[3] = loadImage("/HUD.dat", dashImages[3], 1);
        dashImages[4] = loadImage("/HUD.dat", dashImages[4], 2);
        dashImages[5] = loadImage("/HUD.dat", dashImages[5], 3);
        dashImages[6] = loadImage("/HUD.dat", dashImages[6], 4);
        dashImages[7] = loadImage("/HUD.dat", dashImages[7], 5);
        warningImage = loadImage("/HUD.dat", warningImage, 6);
        gaugeImage = loadImage("/HUD.dat", gaugeImage, 9);
        track = new Level(screenWidth, screenHeight, selectedIndex);
        // currentStage keeps the stage index for the results screen.
        currentStage = selectedIndex;
        // The background must be loaded before its buffer is created.
        background.loadBackground(selectedIndex);
        background.createBuffer();
        // initRace needs track to exist, since it places the car at the centre of the track
        // bounds.
        initRace();
        backupDamage();
        saveGame();
    }

    /**
     * Resets the clock, gears, car motion and camera, and sets up the repair state. It then parses
     * this stage's entry of TXT.dat (index = selectedIndex) into five rival name and time pairs
     * followed by three goal-time lines, one value per line.
     */
    public final void initRace() {
        frameCounter = 0;
        raceState = 0;
        raceTime = 0;
        gearIndex = 1;
        forwardGear = false;
        reverseGear = false;
        // The start point is the centre of the track bounds, converted to fixed point by << 8.
        car.x = (track.boundRight + track.boundLeft) / 2 << 8;
        car.y = (track.boundBottom + track.boundTop) / 2 << 8;
        car.heading = 0;
        car.speed = 0;
        car.velX = 0;
        car.velY = 0;
        car.gear = 1;
        car.needle = 0;
        car.spinTicks = 0;
        car.spinStep = 0;
        paused = false;
        // The camera starts centred on the car in pixels before updateCamera eases it.
        cameraX = car.x >> 8;
        cameraY = car.y >> 8;
        cameraOffsetX = 0;
        cameraOffsetY = 0;
        rank = -1;
        // Each race grants 30 repair points.
        points = 30;
        if (upgradeOwned == null) {
            upgradeOwned = new int[6];
        }
        for (int i = 0; i < 6; i++) {
            upgradeOwned[i] = 0;
        }
        for (int i = 0; i < 1; i++) {
            particles[i].life = 0;
        }
        String text = "";
        textReadPos = 0;
        try {
            int cnt = 0;
            // 91 bytes are read for this entry; parsing stops early at a '^' marker.
            textBuffer = new byte[91];
            loadTextData("/TXT.dat", textBuffer, selectedIndex);
            while (cnt < textBuffer.length && textBuffer[cnt] != '^') {
                char c = (char) textBuffer[cnt];
                text += c;
                cnt++;
            }
            textBuffer = null;
        } catch (Exception e) {
            e.printStackTrace();
        }
        names = new String[5];
        times = new long[5];
        for (int i = 0; i < 5; i++) {
            names[i] = readLine(text);
            // Each season past the first takes 80 frames off every rival time; season 3, for
            // example, subtracts 160 frames, 8 shown seconds. A line that is not a number throws
            // out of initRace, and paint catches it with screenState still at 15, so startGame
            // runs again next frame.
            times[i] = Long.parseLong(readLine(text)) - 80 * (season - 1);
        }
        goalTimes = new long[3];
        lapTimes = new long[3];
        for (int i = 0; i < 3; i++) {
            // -1 marks a split not yet reached.
            lapTimes[i] = -1L;
            // Goals shrink by 40 frames for each season past the first.
            goalTimes[i] = Long.parseLong(readLine(text)) - 40 * (season - 1);
        }
    }

    public final void releaseHudImages() {
        for (int i = 0; i < 8; i++) {
            dashImages[i] = null;
        }
        gaugeImage = null;
        dashImages = null;
        warningImage = null;
    }

    public final void drawTrack(Graphics g, int offX, int offY) {
        track.render(g, offX, offY);
    }

    /**
     * The loop never ends. Once Splash is done and Midlet is initialised, it shows this canvas
     * once and starts the startup sequence at state 20. Between frames it busy-waits with
     * Thread.yield until more than 50 ms have passed.
     */
    public final void run() {
        while (true) {
            if (!Splash.active && Midlet.initialized) {
                if (Midlet.canvas != null) {
                    Midlet.canvas = null;
                }
                if (!midletStarted) {
                    midletStarted = true;
                    Display.getDisplay(Midlet.instance).setCurrent(this);
                    screenState = 20;
                }
            }
            now = System.currentTimeMillis();
            if (now - lastTime > 50L) {
                if (frameFlag == 1) {
                    if (now - lastTime != 0L) {
                        fps = 1000L / (now - lastTime);
                    }
                    frameFlag = 0;
                }
                lastTime = now;
                // Order matters: prevKeys is taken from keys, and menuInput is derived from this
                // snapshot and the previous one still in keyStateBuffer. Only then is
                // keyStateBuffer overwritten.
                prevKeys.copyFrom(keys);
                menuInput.deriveFrom(prevKeys, keyStateBuffer);
                keyStateBuffer.copyFrom(prevKeys);
                repaint();
                // serviceRepaints makes paint finish before the frame counter moves, so each paint
                // sees exactly one input snapshot.
                serviceRepaints();
                frameCounter++;
                if (frameCounter > 200) {
                    frameCounter = 0;
                }
                frameFlag = 1;
                continue;
            }
            Thread.yield();
        }
    }

    /**
     * The loading sequences take three frames each: one frame draws a random intro passage, the
     * next draws nothing, and the third does the slow loading and moves on. Thus 13→14→15→2 starts
     * a race, 20→21→22→1 opens the menus, and 25→26→27→1 returns to them.
     */
    public final void paint(Graphics g) {
        try {
            g.setFont(font);
            // backgroundImage is freed along with the menu images, so it is reloaded on any frame
            // outside the race and race-loading states.
            if (backgroundImage == null && screenState != 2 && screenState != 12 && screenState != 13 && screenState != 14 && screenState != 15) {
                try {
                    backgroundImage = Image.createImage("/bg.png");
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if (screenState == 0) {
                ;
            } else if (screenState == 1) {
                drawCurrentScreen(g);
            } else if (screenState == 2) {
                runRaceFrame(g);
            } else if (screenState == 12) {
                // Gears are reset and the menu images freed before the intro and the race loading.
                screenState = 13;
                gearIndex = 1;
                forwardGear = false;
                reverseGear = false;
                releaseMenuImages();
            } else if (screenState == 13) {
                // Picks a passage index with % 9 and clears the cache, so drawVenueIntro wraps the
                // new passage.
                descriptionIndex = Math.abs(randomSource.nextInt()) % 9;
                descriptionLines = null;
                drawVenueIntro(g);
                screenState = 14;
            } else if (screenState == 14) {
                screenState = 15;
            } else if (screenState == 15) {
                // startGame loads the assets and the track; the race begins on the next frame.
                startGame(1);
                System.out.println("gameinited");
                screenState = 2;
            } else if (screenState == 20) {
                descriptionIndex = Math.abs(randomSource.nextInt()) % 9;
                descriptionLines = null;
                drawVenueIntro(g);
                screenState = 21;
            } else if (screenState == 21) {
                screenState = 22;
            } else if (screenState == 22) {
                // Startup ends by swapping the startup images for the menu images; loadMenuImages
                // also resets to the main menu.
                releaseFeImages();
                loadMenuImages();
                screenState = 1;
            } else if (screenState == 25) {
                descriptionIndex = Math.abs(randomSource.nextInt()) % 9;
                descriptionLines = null;
                drawVenueIntro(g);
                screenState = 26;
            } else if (screenState == 26) {
                screenState = 27;
            } else if (screenState == 27) {
                // Returning from a race frees the HUD and loads the menu images again.
                releaseHudImages();
                loadMenuImages();
                screenState = 1;
            } else if (screenState == 28) {
                drawQuitPrompt(g);
            } else if (screenState == 29) {
                drawReturnPrompt(g);
            } else if (screenState == 30) {
                drawCreditsScreen(g, 1);
            } else if (screenState != 32) {
                ;
            } else {
                drawPromoScreen(g);
            }
        } catch (Exception e) {
            // Any exception is drawn at the top-left, and the state is not changed, so the same
            // step runs again next frame.
            e.printStackTrace();
            errorText = e.toString();
            g.setColor(0);
            g.drawString(errorText, 0, 0, 0);
        }
    }

    /**
     * Reached from the pause menu as state 28: left soft or * returns to the race, and right soft
     * or # moves to the promo screen, which can exit the app.
     */
    public final void drawQuitPrompt(Graphics g) {
        g.setClip(0, 0, Screen.screenWidth, Screen.screenHeight);
        g.setColor(0);
        g.fillRect(0, 0, Screen.screenWidth, Screen.screenHeight);
        g.setColor(16777215);
        g.drawString("是否退出游戏?", Screen.screenWidth >> 1, Screen.screenHeight >> 1, 17);
        g.drawString("否", 5, Screen.screenHeight - 5, 36);
        g.drawString("是", Screen.screenWidth - 5, Screen.screenHeight - 5, 40);
        if (menuInput.leftSoft || menuInput.star) {
            screenState = 2;
            return;
        }
        if (menuInput.rightSoft || menuInput.pound) {
            screenState = 32;
        }
    }

    /**
     * Reached from the pause menu as state 29: left soft or * frees the stage background and
     * weather images and starts the return sequence at 25. Right soft or # goes back to the race.
     */
    public final void drawReturnPrompt(Graphics g) {
        g.setClip(0, 0, Screen.screenWidth, Screen.screenHeight);
        g.setColor(0);
        g.fillRect(0, 0, Screen.screenWidth, Screen.screenHeight);
        g.setColor(16777215);
        g.drawString("是否返回主菜单?", Screen.screenWidth >> 1, Screen.screenHeight >> 1, 17);
        g.drawString("确定", 5, Screen.screenHeight - 5, 36);
        g.drawString("返回", Screen.screenWidth - 5, Screen.screenHeight - 5, 40);
        if (menuInput.leftSoft || menuInput.star) {
            background.release();
            releaseGameImages();
            screenState = 25;
        } else if (menuInput.rightSoft || menuInput.pound) {
            screenState = 2;
        }
    }

    public final void keyPressed(int keyCode) {
        // Recorded before the switch, so even ignored codes reach drawNameEntry.
        lastKey = keyCode;
        // Negative codes map to the arrows, fire, the two soft keys, and -10 to callKey; -8, -9
        // and unknown codes only set lastKey. The Canvas KEY_* constants equal the ASCII codes of
        // their digit or symbol.
        switch (keyCode) {
            case -1:
                keys.up = true;
                return;
            case -2:
                keys.down = true;
                return;
            case -3:
                keys.left = true;
                return;
            case -4:
                keys.right = true;
                return;
            case -5:
                keys.fire = true;
                return;
            case -6:
                keys.leftSoft = true;
                return;
            case -7:
                keys.rightSoft = true;
                return;
            case -8:
            case -9:
            default:
                return;
            case -10:
                keys.callKey = true;
                return;
            case KEY_STAR:
                keys.star = true;
                return;
            case KEY_POUND:
                keys.pound = true;
                return;
            case KEY_NUM0:
                keys.num0 = true;
                return;
            case KEY_NUM1:
                keys.num1 = true;
                return;
            case KEY_NUM2:
                keys.num2 = true;
                return;
            case KEY_NUM3:
                keys.num3 = true;
                return;
            case KEY_NUM4:
                keys.num4 = true;
                return;
            case KEY_NUM5:
                keys.num5 = true;
                return;
            case KEY_NUM6:
                keys.num6 = true;
                return;
            case KEY_NUM7:
                keys.num7 = true;
                return;
            case KEY_NUM8:
                keys.num8 = true;
                return;
            case KEY_NUM9:
                keys.num9 = true;
                return;
        }
    }

    public final void keyReleased(int keyCode) {
        // Any release clears lastKey, even the release of a key other than the last one pressed.
        lastKey = -100;
        switch (keyCode) {
            case -1:
                keys.up = false;
                return;
            case -2:
                keys.down = false;
                return;
            case -3:
                keys.left = false;
                return;
            case -4:
                keys.right = false;
                return;
            case -5:
                keys.fire = false;
                return;
            case -6:
                keys.leftSoft = false;
                return;
            case -7:
                keys.rightSoft = false;
                return;
            case -8:
            case -9:
            default:
                return;
            case -10:
                keys.callKey = false;
                return;
            case KEY_STAR:
                keys.star = false;
                return;
            case KEY_POUND:
                keys.pound = false;
                return;
            case KEY_NUM0:
                keys.num0 = false;
                return;
            case KEY_NUM1:
                keys.num1 = false;
                return;
            case KEY_NUM2:
                keys.num2 = false;
                return;
            case KEY_NUM3:
                keys.num3 = false;
                return;
            case KEY_NUM4:
                keys.num4 = false;
                return;
            case KEY_NUM5:
                keys.num5 = false;
                return;
            case KEY_NUM6:
                keys.num6 = false;
                return;
            case KEY_NUM7:
                keys.num7 = false;
                return;
            case KEY_NUM8:
                keys.num8 = false;
                return;
            case KEY_NUM9:
                keys.num9 = false;
                return;
        }
    }

    public final void clearKeys() {
        // Only the live flags are cleared; prevKeys and menuInput are rebuilt from them on the
        // next frame.
        keys.up = false;
        keys.down = false;
        keys.left = false;
        keys.right = false;
        keys.fire = false;
        keys.callKey = false;
        keys.leftSoft = false;
        keys.rightSoft = false;
        keys.num1 = false;
        keys.num2 = false;
        keys.num3 = false;
        keys.num4 = false;
        keys.num5 = false;
        keys.num6 = false;
        keys.num7 = false;
        keys.num8 = false;
        keys.num9 = false;
        keys.num0 = false;
        keys.star = false;
        keys.pound = false;
    }

    /**
     * Maps each character to a glyph index: digits to 0..9, A..Z to 10..35, and the ten listed
     * punctuation marks to 36..45. It then cuts the glyph at x = idx × 8; 'C', for example, is 67
     * - 65 + 10 = 12, read from x 96. Any other character keeps its own code as idx. Spaces only
     * advance the pen, which always moves 8 pixels.
     */
    public final void drawBitmapText(Graphics g, String text, int posX, int posY) {
        int idx;
        char ch;
        for (int i = 0; i < text.length(); i++) {
            ch = text.charAt(i);
            if (ch > 64 && ch <= 90) {
                idx = ch - 65 + 10;
            } else if (ch == 32) {
                idx = ch;
            } else {
                idx = ch;
                if (ch >= 48 && ch < 58) {
                    idx = ch - 48;
                } else if (ch == ',') {
                    idx = 36;
                } else if (ch == '.') {
                    idx = 37;
                } else if (ch == '/') {
                    idx = 38;
                } else if (ch == ':') {
                    idx = 39;
                } else if (ch == ';') {
                    idx = 40;
                } else if (ch == '(') {
                    idx = 41;
                } else if (ch == ')') {
                    idx = 42;
                } else if (ch == '-') {
                    idx = 43;
                } else if (ch == '+') {
                    idx = 44;
                } else if (ch == '@') {
                    idx = 45;
                }
            }
            if (ch != ' ') {
                drawImageRegion(g, fontImage, posX, posY, 8, 8, idx << 3, 0, 0);
            }
            posX += 8;
        }
    }

    /**
     * Clips to the destination cell and shifts the image so that source (srcX, srcY) lands on
     * (dstX, dstY), anchored top-left; idx is ignored. The clip is left set, so later drawing must
     * reset it.
     */
    public final void drawImageRegion(Graphics g, Image img, int dstX, int dstY, int w, int h, int srcX, int srcY, int idx) {
        g.setClip(dstX, dstY, w, h);
        g.drawImage(img, dstX - srcX, dstY - srcY, 20);
    }

    public final void drawStageSelect(Graphics g) {
        // Fills a fixed 240×320 area.
        g.setColor(12768416);
        g.fillRect(0, 0, 240, 320);
        if (selectedIndex < 5) {
            drawItem(g, stageNames[selectedIndex], 10, 10, true);
            g.drawImage(menuImages[1 + selectedIndex], 0, 40, 20);
            drawItem(g, carSpecs[selectedIndex + 15], 10, 50 + menuImages[1].getHeight(), true);
            drawItem(g, weatherNames[stageVenues[selectedIndex]], 120, 50 + menuImages[1].getHeight(), true);
            drawItem(g, weatherNames[stageWeather[selectedIndex]], 120, 75 + menuImages[1].getHeight(), true);
            g.drawImage(menuImages[11 + selectedIndex], 10, 75 + menuImages[1].getHeight(), 20);
            // Shows the done marker on a stage already won this season, or on any stage while an
            // older car is selected. It shows a lock on stages beyond the current one unless this
            // is the final season. For example, with season 2, unlockedLevel 3 and league 1, stage
            // 2 is current, 0 and 1 are marked done, and 3 and 4 are locked.
            if (selectedIndex < unlockedLevel - 1 || league < season - 1) {
                g.drawString(menuStrings[6], Screen.screenWidth >> 1, 10, 0);
            } else if (selectedIndex > unlockedLevel - 1 && season != 3) {
                g.drawImage(lockImage, Screen.screenWidth - 10, 10, 24);
            }
        }
        // Bottom bar: both soft-key plates plus a middle plate whose caption is pieced from word
        // 8, the stage word from stageNameIndex and word 14, between two rotated arrows.
        g.drawImage(buttonImage, 1, Screen.screenHeight - 1, 36);
        drawWord(g, 0, buttonImage.getWidth() >> 1, Screen.screenHeight - 5);
        g.drawImage(buttonImage, Screen.screenWidth - 1, Screen.screenHeight - 1, 40);
        g.drawImage(buttonImage, Screen.screenWidth >> 1, Screen.screenHeight - 1, 33);
        drawWord(g, 1, Screen.screenWidth - (buttonImage.getWidth() >> 1), Screen.screenHeight - 5);
        drawWord(g, 8, (Screen.screenWidth >> 1) - 11, Screen.screenHeight - 5);
        drawWord(g, stageNameIndex[selectedIndex], Screen.screenWidth >> 1, Screen.screenHeight - 6);
        drawWord(g, 14, (Screen.screenWidth >> 1) + 11, Screen.screenHeight - 5);
        g.drawRegion(arrowImage, 0, 0, arrowImage.getWidth(), arrowImage.getHeight(), Sprite.TRANS_ROT90, (Screen.screenWidth >> 1) - 35, Screen.screenHeight - 5, 40);
        g.drawRegion(arrowImage, 0, 0, arrowImage.getWidth(), arrowImage.getHeight(), Sprite.TRANS_MIRROR_ROT270, (Screen.screenWidth >> 1) + 35, Screen.screenHeight - 5, 36);
        // Left and right wrap the stage over 0..4.
        if (menuInput.left || menuInput.num4) {
            selectedIndex--;
            if (selectedIndex < 0) {
                selectedIndex = 4;
            }
        }
        if (menuInput.right || menuInput.num6) {
            selectedIndex++;
            if (selectedIndex > 4) {
                selectedIndex = 0;
            }
        }
        // Starting needs the current stage, an older car, or the final season, where any stage is
        // open; it enters state 12, the race-loading sequence. With the newest car before the last
        // season, earlier stages show as done but cannot be raced again.
        if ((menuInput.num5 || menuInput.fire || menuInput.leftSoft || menuInput.star)
                && (selectedIndex == unlockedLevel - 1 || league < season - 1 || season == 3)) {
            checkSound(1);
            screenState = 12;
        }
        // Right soft saves and returns to the car chooser.
        if (menuInput.rightSoft || menuInput.pound) {
            saveGame();
            setScreen(1);
        }
    }

    /**
     * Draws the three car pictures 200 pixels apart from carouselOffset and advances any running
     * slide by 20 pixels per frame, so a slide lasts 10 frames.
     */
    public final void drawCarChooser(Graphics g) {
        g.drawImage(backgroundImage, 0, 0, 0);
        g.drawImage(menuImages[8], carouselOffset, 50, 17);
        g.drawImage(menuImages[9], carouselOffset + 200, 50, 17);
        g.drawImage(menuImages[10], carouselOffset + 400, 50, 17);
        if (carouselDirection == -1) {
            carouselIdle = false;
            carouselOffset += 20;
            carouselProgress += 20;
            if (carouselProgress >= 200) {
                carouselDirection = 0;
                carouselProgress = 0;
                carouselIdle = true;
            }
        }
        if (carouselDirection == 1) {
            carouselIdle = false;
            carouselOffset -= 20;
            carouselProgress += 20;
            if (carouselProgress >= 200) {
                carouselDirection = 0;
                carouselProgress = 0;
                carouselIdle = true;
            }
        }
        drawItem(g, buttonStrings[12], 10, 10, true);
        // league + 1 > season means the car is not unlocked yet; the lock is hidden while a slide
        // runs.
        if (league + 1 > season && carouselProgress == 0) {
            g.drawImage(lockImage, 10, 50, 0);
        }
        // The four spec lines of the current car sit at league + 3, + 6, + 9 and + 12 in carSpecs.
        drawItem(g, carSpecs[league + 3], screenWidth - 80, 180, false);
        drawItem(g, carSpecs[league + 6], screenWidth - 80, 200, false);
        drawItem(g, carSpecs[league + 9], screenWidth - 80, 220, false);
        drawItem(g, carSpecs[league + 12], screenWidth - 80, 240, false);
        // The top image changes depending on whether a car exists above the current one, and the
        // bottom image on whether one exists below.
        if (league > 0) {
            g.drawImage(menuImages[21], 50, 170, 20);
        } else {
            g.drawImage(menuImages[23], 50, 170, 20);
        }
        // Only the current car's name is drawn in the highlight colour.
        drawItem(g, carSpecs[0], 17, 180, league == 0);
        drawItem(g, carSpecs[1], 17, 200, league == 1);
        drawItem(g, carSpecs[2], 17, 220, league == 2);
        if (league < 2) {
            g.drawImage(menuImages[20], 50, 250, 36);
        } else {
            g.drawImage(menuImages[22], 50, 250, 36);
        }
        g.drawImage(buttonImage, 1, Screen.screenHeight - 1, 36);
        g.drawImage(buttonImageAlt, Screen.screenWidth >> 1, Screen.screenHeight - 1, 33);
        g.drawImage(buttonImage, Screen.screenWidth - 1, Screen.screenHeight - 1, 40);
        drawWord(g, 2, buttonImage.getWidth() >> 1, Screen.screenHeight - 5);
        drawWord(g, 3, Screen.screenWidth >> 1, Screen.screenHeight - 5);
        drawWord(g, 1, Screen.screenWidth - (buttonImage.getWidth() >> 1), Screen.screenHeight - 5);
        // Input is ignored while a slide runs, so one slide finishes before the next can start.
        if (!carouselIdle) {
            return;
        }
        // league changes at once, so the spec text switches before the slide ends.
        if ((menuInput.up || menuInput.num2) && league > 0) {
            league--;
            carouselDirection = -1;
        }
        if ((menuInput.down || menuInput.num8) && league < 2) {
            league++;
            carouselDirection = 1;
        }
        // Left soft goes to stage select, and fire or 5 goes to tuning, both only for an unlocked
        // car; right soft saves and returns to the main menu.
        if (menuInput.leftSoft && league < season) {
            setScreen(2);
        }
        if ((menuInput.fire || menuInput.num5) && league < season) {
            selected = 1;
            setScreen(3);
        }
        if (menuInput.rightSoft) {
            saveGame();
            setScreen(0);
        }
    }

    /**
     * Six 18-pixel strips form a 108-pixel block, centred vertically and then shifted down by 60;
     * each strip slides in from the right until its menuSlideOffsets entry reaches 79.
     */
    public final void drawMainMenu(Graphics g) {
        g.drawImage(menuImages[0], 0, 0, 20);
        g.drawImage(menuImages[25], centerX, 20 + menuImages[0].getHeight() + 5, 17);
        for (int i = 0; i < 6; i++) {
            g.drawRegion(mainMenuImage, 0, 18 * i, 79, 18, Sprite.TRANS_NONE, Screen.screenWidth - menuSlideOffsets[i], (Screen.screenHeight - 108) / 2 + 18 * i + 60, 0);
            if (i == selectedIndex) {
                // The selected row's caption comes from x 47 of menuTextImage and the others from
                // x 0, centred on the strip.
                g.drawRegion(menuTextImage, 47, i * 12, menuTextImage.getWidth() >> 1, 11, Sprite.TRANS_NONE, Screen.screenWidth - menuSlideOffsets[i] + menuSlideTargets[i] / 2 + 8, (Screen.screenHeight - 108) / 2 + 18 * i + 62, 17);
            } else {
                g.drawRegion(menuTextImage, 0, i * 12, menuTextImage.getWidth() >> 1, 11, Sprite.TRANS_NONE, Screen.screenWidth - menuSlideOffsets[i] + menuSlideTargets[i] / 2 + 8, (Screen.screenHeight - 108) / 2 + 18 * i + 62, 17);
            }
            menuSlideOffsets[i] += 10;
            if (menuSlideOffsets[i] > menuSlideTargets[i]) {
                menuSlideOffsets[i] = menuSlideTargets[i];
            }
        }
        // Up and down clamp to rows 0..5 rather than wrapping, and they act only once the last
        // strip has arrived.
        if ((menuInput.down || menuInput.num8) && menuSlideOffsets[5] == menuSlideTargets[5]) {
            selectedIndex++;
            if (selectedIndex > 5) {
                selectedIndex = 5;
            }
        }
        if ((menuInput.up || menuInput.num2) && menuSlideOffsets[5] == menuSlideTargets[5]) {
            selectedIndex--;
            if (selectedIndex < 0) {
                selectedIndex = 0;
            }
        }
        // With a save, row 0 goes to the delete-save question and row 1 continues the save; with
        // none, both open name entry. Rows 2..5 open the platform prompt, the best times (loading
        // the tables first), help, and the quit question.
        if ((menuInput.leftSoft || menuInput.fire || menuInput.num5) && menuSlideOffsets[5] == menuSlideTargets[5]) {
            switch (selectedIndex) {
                case 0:
                    if (hasSave()) {
                        setScreen(7);
                    } else {
                        setScreen(9);
                    }
                    return;
                case 1:
                    if (hasSave()) {
                        resetRace(false);
                        setScreen(1);
                    } else {
                        setScreen(9);
                    }
                    return;
                case 2:
                    setScreen(12);
                    return;
                case 3:
                    loadHighScores();
                    setScreen(11);
                    return;
                case 4:
                    setScreen(10);
                    return;
                case 5:
                    setScreen(13);
                    return;
                default:
                    return;
            }
        }
    }

    public final void drawResults(Graphics g) {
        g.drawImage(backgroundImage, 0, 0, 0);
        drawLabel(g, menuStrings[3], 10, 10, true, 0);
        g.drawString("赛车手", 5, 40, 0);
        g.drawString("耗时", (Screen.screenWidth >> 1) - 10, 40, 17);
        g.drawString("产生碳排(kg)", Screen.screenWidth - 5, 40, 24);
        for (int i = 0; i < 5; i++) {
            drawLabel(g, names[i], 5, 60 + i * 20, i != rank, 0);
            // Times are frames shown as mm:ss at 20 frames per second; for example, 2530 frames is
            // 126 s, drawn " 02:06". The player's row gets the other colour, since the highlight
            // flag passed is i != rank.
            drawLabel(g, " " + times[i] / 20L / 60L / 10L % 10L + times[i] / 20L / 60L % 10L + ":" + times[i] / 20L % 60L / 10L % 10L + times[i] / 20L % 60L % 10L, (Screen.screenWidth >> 1) - 5, 60 + i * 20, i != rank, 17);
            // carbon output derived from the minutes and seconds of the time
            int co2 = ((int) (times[i] / 20L / 60L / 10L % 10L) * 10 + (int) (times[i] / 20L / 60L % 10L)) * 10 * 3
                    + ((int) (times[i] / 20L % 60L / 10L % 10L) * 10 + (int) (times[i] / 20L % 60L % 10L)) * 10 / 60 * 3;
            // co2 is minutes × 30 plus whole seconds × 10 / 60 × 3; for example, 2 min 6 s gives
            // 60 + 3 = 63. It is shown as "0.063" by taking the last three digits of 1000 + co2 %
            // 1000.
            drawLabel(g, co2 / 1000 + "." + String.valueOf(1000 + co2 % 1000).substring(1), Screen.screenWidth - 5, 60 + i * 20, i != rank, 24);
        }
        // On a win at the last stage (currentStage 4) only the way to the congratulations screen
        // is offered. Otherwise right opens repair, and left saves and goes on, clearing damage on
        // the parts bought in repair.
        if (rank == 0 && raceState == 1) {
            if (currentStage == 4) {
                g.drawImage(buttonImage, Screen.screenWidth - 1, Screen.screenHeight - 1, 40);
                drawWord(g, 1, Screen.screenWidth - (buttonImage.getWidth() >> 1), Screen.screenHeight - 3);
                if (menuInput.rightSoft) {
                    // The win enters the high scores only when made with the newest car; the
                    // congratulations screen opens either way.
                    if (league == season - 1) {
                        insertHighScore();
                    }
                    setScreen(6);
                    return;
                }
            } else {
                // Right soft or # opens repair. Left soft or * saves, clears the damage of each
                // part flagged in upgradeOwned, and goes to stage select.
                g.drawImage(buttonImageAlt, 1, Screen.screenHeight - 1, 36);
                g.drawImage(buttonImageAlt, Screen.screenWidth - 1, Screen.screenHeight - 1, 40);
                drawWord(g, 7, Screen.screenWidth - (buttonImageAlt.getWidth() >> 1), Screen.screenHeight - 3);
                drawWord(g, 2, buttonImage.getWidth() >> 1, Screen.screenHeight - 3);
                if (menuInput.rightSoft || menuInput.pound) {
                    setScreen(5);
                }
                if (menuInput.leftSoft || menuInput.star) {
                    saveGame();
                    for (int i = 0; i < 6; i++) {
                        if (upgradeOwned[i] == 1) {
                            car.damage[i] = 0;
                        }
                    }
                    setScreen(2);
                    return;
                }
            }
        } else if (league < season - 1) {
            g.drawImage(buttonImageAlt, Screen.screenWidth - 1, Screen.screenHeight - 1, 40);
            drawWord(g, 7, Screen.screenWidth - (buttonImageAlt.getWidth() >> 1), Screen.screenHeight - 3);
            g.drawImage(buttonImage, 1, Screen.screenHeight - 1, 36);
            drawWord(g, 2, buttonImage.getWidth() >> 1, Screen.screenHeight - 3);
            if (menuInput.rightSoft || menuInput.pound) {
                setScreen(5);
            }
            if (menuInput.leftSoft || menuInput.star) {
                restoreDamage();
                saveGame();
                setScreen(2);
                return;
            }
        } else {
            // With the newest car and no win, the only way on restores the race-start damage,
            // saves, and returns to stage select.
            g.drawImage(buttonImage, Screen.screenWidth - 1, Screen.screenHeight - 1, 40);
            drawWord(g, 1, Screen.screenWidth - (buttonImage.getWidth() >> 1), Screen.screenHeight - 3);
            if (menuInput.rightSoft) {
                restoreDamage();
                saveGame();
                setScreen(2);
            }
        }
    }

    /**
     * idx true picks the highlight colour; the clip is reset afterwards so later calls are not cut
     * by an earlier narrow clip.
     */
    public final void drawLabel(Graphics g, String text, int posX, int posY, boolean idx, int anchor) {
        if (idx) {
            g.setColor(7636223);
        } else {
            g.setColor(1255012);
        }
        g.setFont(font);
        g.drawString(text, posX, posY, anchor);
        g.setClip(0, 0, screenWidth, screenHeight);
    }

    /**
     * Row 0 shows the spare points as up to 10 pips. Rows 1..3 show upgradeLevels[row - 1][league]
     * as pips 6 pixels apart, right-anchored from x 135. Right and left move one point between the
     * spare pool and the selected stat.
     */
    public final void drawTuningScreen(Graphics g) {
        g.drawImage(backgroundImage, 0, 0, 0);
        g.drawImage(menuImages[8 + league], screenWidth >> 1, 50, 17);
        drawItem(g, menuStrings[0], 10, 10, true);
        int spare = countSpareUnits();
        // The top image changes when selected is above row 1, and the bottom one when selected is
        // -1; up clamps selected at 1.
        if (selected > 1) {
            g.drawImage(menuImages[21], 60, 150, 20);
        } else {
            g.drawImage(menuImages[23], 60, 150, 20);
        }
        if (selected != -1) {
            g.drawImage(menuImages[20], 60, 250, 36);
        } else {
            g.drawImage(menuImages[22], 60, 250, 36);
        }
        int posY = 0;
        int posX;
        for (int i = 0; i < 4; i++) {
            if (i == 0) {
                drawItem(g, statLabels[i], 10, 160 + posY, selected == i);
                g.drawImage(menuImages[24], 129, 160 + posY + 2, 20);
                posX = 0;
                for (int j = 0; j < 10; j++) {
                    if (j < spare) {
                        g.drawImage(menuImages[18], 135 + posX, 160 + posY + 2, 24);
                    }
                    posX += 6;
                }
            } else {
                g.drawImage(menuImages[24], 129, 160 + posY + 2, 20);
                posX = 0;
                for (int j = 0; j < 10; j++) {
                    drawItem(g, statLabels[i], 10, 160 + posY, selected == i);
                    if (j < upgradeLevels[i - 1][league]) {
                        g.drawImage(menuImages[17], 135 + posX, 160 + posY + 2, 24);
                    }
                    posX += 6;
                }
            }
            posY += 20;
        }
        // Plate and caption positions are fixed for a 240×320 screen.
        g.drawImage(buttonImage, 1, 319, 36);
        g.drawImage(buttonImageAlt, 120, 319, 33);
        g.drawImage(buttonImage, 239, 319, 40);
        drawWord(g, 2, 27, 315);
        drawWord(g, 15, 120, 315);
        drawWord(g, 1, 213, 315);
        // Left soft or * goes to stage select, fire or 5 back to the car chooser, and right soft
        // or # saves and returns to the main menu.
        if (menuInput.leftSoft || menuInput.star) {
            setScreen(2);
        }
        if (menuInput.fire || menuInput.num5) {
            setScreen(1);
        }
        if (menuInput.rightSoft || menuInput.pound) {
            saveGame();
            setScreen(0);
        }
        if (menuInput.up || menuInput.num2) {
            selected--;
            if (selected < 1) {
                selected = 1;
            }
        }
        if ((menuInput.down || menuInput.num8) && selected != -1) {
            selected++;
            if (selected > 3) {
                selected = 3;
            }
        }
        // A level is added only while spare points remain and the stat is below 10; with 1 spare
        // point, one press raises the stat and empties the pool, and the next press does nothing.
        if ((menuInput.right || menuInput.num6) && selected != -1 && spare > 0 && upgradeLevels[selected - 1][league] < 10 && selected >= 1) {
            upgradeLevels[selected - 1][league]++;
        }
        if ((menuInput.left || menuInput.num4) && selected != -1 && upgradeLevels[selected - 1][league] > 0 && selected >= 1) {
            upgradeLevels[selected - 1][league]--;
        }
    }

    /**
     * Each car has 10 points to share among its three stats; for example, levels 4, 3 and 2 leave
     * 1.
     */
    public final int countSpareUnits() {
        return 10 - (upgradeLevels[0][league] + upgradeLevels[1][league] + upgradeLevels[2][league]);
    }

    /**
     * Lists the six parts in three pairs, each with its damage and a 10-pip bar. The first 10 -
     * damage pips are intact; the damaged ones use a second image once that part's repair is
     * bought, and a third otherwise. The damage itself is cleared only later, by the results
     * screen.
     */
    public final void drawRepairScreen(Graphics g) {
        g.drawImage(backgroundImage, 0, 0, 0);
        drawItem(g, menuStrings[1], 10, 10, true);
        drawItem(g, points + " " + menuStrings[4], 100, 10, true);
        for (int i = 0; i < 3; i++) {
            drawItem(g, statLabels[i + 1], 10, 60 + i * 61, selected == 2 * i || selected == 2 * i + 1);
            for (int j = 0; j < 2; j++) {
                drawItem(g, tuningLabels[j + 2 * i], 30, 60 + i * 61 + 22 * j + 20, selected == j + 2 * i);
                drawItem(g, " " + car.damage[j + 2 * i], 120, 60 + i * 61 + 20 * j + 22, selected == j + 2 * i);
                for (int k = 0; k < 10; k++) {
                    if (k < 10 - car.damage[j + 2 * i]) {
                        g.drawImage(menuImages[17], 160 + k * 6, 65 + i * 61 + 22 * j + 20 + 2, 24);
                    } else if (upgradeOwned[j + 2 * i] == 1) {
                        g.drawImage(menuImages[16], 160 + k * 6, 65 + i * 61 + 22 * j + 20 + 2, 24);
                    } else {
                        g.drawImage(menuImages[19], 160 + k * 6, 65 + i * 61 + 22 * j + 20 + 2, 24);
                    }
                }
            }
        }
        g.drawImage(buttonImage, 1, 319, 36);
        g.drawImage(buttonImage, 239, 319, 40);
        drawWord(g, 1, 27, 315);
        drawWord(g, 6, 213, 315);
        if (menuInput.leftSoft || menuInput.star) {
            // setScreen resets selectedIndex to 0, so it is set to 1 afterwards.
            setScreen(4);
            selectedIndex = 1;
        }
        if (menuInput.rightSoft || menuInput.pound) {
            saveGame();
            setScreen(0);
        }
        if ((menuInput.up || menuInput.num2) && selected > 0) {
            selected--;
        }
        // Down has no guard; the cap just below keeps selected at 5 or less.
        if (menuInput.down || menuInput.num8) {
            selected++;
        }
        if (selected > 5) {
            selected = 5;
        }
        // Buying costs the part's damage in points; for example, with 30 points and damage 4 on
        // this part, buying leaves 26 and selling gives the 4 back.
        if ((menuInput.right || menuInput.num6) && upgradeOwned[selected] == 0 && points >= car.damage[selected]) {
            upgradeOwned[selected] = 1;
            points -= car.damage[selected];
        }
        if ((menuInput.left || menuInput.num4) && upgradeOwned[selected] == 1) {
            upgradeOwned[selected] = 0;
            points += car.damage[selected];
        }
    }

    /**
     * A season above 2 shows the final pair of messages, otherwise the season pair. Right soft
     * opens the next season at stage 1 while the season is below 3, and it saves before the main
     * menu in every case.
     */
    public final void drawCongratsScreen(Graphics g) {
        if (season > 2) {
            drawTitle(g, messages[5], 60, true);
            drawTitle(g, messages[6], 80, true);
        } else {
            drawTitle(g, messages[3], 60, true);
            drawTitle(g, messages[4], 80, true);
        }
        g.drawImage(buttonImage, 239, 319, 40);
        drawWord(g, 1, 213, 315);
        if (menuInput.rightSoft) {
            if (season < 3) {
                season++;
                unlockedLevel = 1;
            }
            saveGame();
            setScreen(0);
        }
    }

    public final void drawDeleteSaveConfirm(Graphics g) {
        g.drawImage(backgroundImage, 0, 0, 0);
        drawTitle(g, messages[0], 160, true);
        g.drawImage(buttonImage, 1, 319, 36);
        g.drawImage(buttonImage, 239, 319, 40);
        drawWord(g, 0, 27, 315);
        drawWord(g, 1, 213, 315);
        // Left soft deletes the save, starts a new career and opens name entry.
        if (menuInput.leftSoft) {
            deleteGame();
            resetRace(true);
            setScreen(9);
            menuInput.leftSoft = false;
        }
        if (menuInput.rightSoft) {
            setScreen(0);
        }
    }

    /**
     * selected is forced to 0 on every frame, so left and right always toggle the sound; the
     * setting is saved only when leaving with right soft or #.
     */
    public final void drawOptionsScreen(Graphics g) {
        g.drawImage(backgroundImage, 0, 0, 0);
        drawItem(g, menuStrings[8], 10, 10, true);
        selected = 0;
        g.drawImage(buttonImage, 239, 319, 40);
        drawWord(g, 1, 213, 315);
        if (soundOn) {
            drawItem(g, messages[1], 120 - font.stringWidth(messages[1]) / 2, 160, false);
        } else {
            drawItem(g, messages[2], 120 - font.stringWidth(messages[1]) / 2, 160, false);
        }
        if ((menuInput.right || menuInput.num6) && selected == 0) {
            soundOn = !soundOn;
        }
        if ((menuInput.left || menuInput.num4) && selected == 0) {
            soundOn = !soundOn;
        }
        if (menuInput.rightSoft || menuInput.pound) {
            saveOptions();
            setScreen(0);
        }
    }

    /**
     * Acts on lastKey, the raw last press, and then calls keyReleased(lastKey), which resets
     * lastKey to -100, so each press is handled on one frame only even while the key is held.
     */
    public final void drawNameEntry(Graphics g) {
        g.drawImage(backgroundImage, 0, 0, 0);
        g.setFont(font);
        switch (lastKey) {
            case -7:
            case KEY_POUND:
                // Right soft and # delete the character before the caret; on a fresh name they
                // first clear the whole buffer.
                if (nameFresh) {
                    nameBuffer.delete(0, nameBuffer.length());
                    caretPos = 0;
                    nameFresh = false;
                }
                if (caretPos > 0) {
                    nameBuffer.deleteCharAt(caretPos - 1);
                    caretPos--;
                    if (caretPos < 0) {
                        caretPos = 0;
                    }
                    lastNameKey = lastKey;
                    caretShown = false;
                }
                break;
            // The right and left arrows move the caret within 0..length.
            case -4:
                caretPos++;
                if (caretPos > nameBuffer.length()) {
                    caretPos = (byte) nameBuffer.length();
                }
                lastNameKey = lastKey;
                caretShown = false;
                nameFresh = false;
                break;
            case -3:
                caretPos--;
                if (caretPos < 0) {
                    caretPos = 0;
                }
                lastNameKey = lastKey;
                caretShown = false;
                nameFresh = false;
                break;
            // Keys 0 and 1 reset lastNameKey to -1000, so a repeated press adds a new character
            // instead of cycling. lastKey - KEY_NUM0 gives the digit 0..9 used as the keyCharTable
            // row.
            case KEY_NUM0:
                lastNameKey = -1000;
                typeNameChar(lastKey - KEY_NUM0);
                break;
            case KEY_NUM1:
                lastNameKey = -1000;
                typeNameChar(lastKey - KEY_NUM0);
                break;
            case KEY_NUM2:
                typeNameChar(lastKey - KEY_NUM0);
                break;
            case KEY_NUM3:
                typeNameChar(lastKey - KEY_NUM0);
                break;
            case KEY_NUM4:
                typeNameChar(lastKey - KEY_NUM0);
                break;
            case KEY_NUM5:
                typeNameChar(lastKey - KEY_NUM0);
                break;
            case KEY_NUM6:
                typeNameChar(lastKey - KEY_NUM0);
                break;
            case KEY_NUM7:
                typeNameChar(lastKey - KEY_NUM0);
                break;
            case KEY_NUM8:
                typeNameChar(lastKey - KEY_NUM0);
                break;
            case KEY_NUM9:
                typeNameChar(lastKey - KEY_NUM0);
                break;
            default:
                break;
        }
        keyReleased(lastKey);
        g.setColor(0);
        g.drawString("输入玩家姓名", 120, 100, 17);
        g.setColor(16777215);
        g.fillRect(70, 147, 100, font.getHeight() + 6);
        g.setColor(0);
        g.drawRect(70, 147, 100, font.getHeight() + 6);
        // For a second after typing, the cell of the character before the caret is shaded; at
        // caret 0 the first character is used.
        if (System.currentTimeMillis() - lastKeyTime <= 1000L && caretShown) {
            g.setColor(14540253);
            if (nameBuffer.length() > 0) {
                g.fillRect(71 + font.stringWidth(nameBuffer.toString().substring(0, caretPos)) - font.charWidth(nameBuffer.charAt(caretPos == 0 ? 0 : caretPos - 1)), 149, font.charWidth(nameBuffer.charAt(caretPos == 0 ? 0 : caretPos - 1)), font.getHeight() + 1);
            }
            g.setColor(0);
        }
        if (nameBuffer.length() > 0) {
            // A fresh name is shaded in full, with its first character darker on blink frames, to
            // show that typing will replace it.
            if (nameFresh) {
                g.setColor(14540253);
                g.fillRect(71, 150, font.stringWidth(nameBuffer.toString()), font.getHeight() + 1);
                if (blinkTimer <= 5) {
                    g.setColor(11184810);
                    g.fillRect(71, 150, font.charWidth(nameBuffer.charAt(0)), font.getHeight() + 1);
                }
            }
            g.setColor(0);
            for (int i = 0; i < nameBuffer.length(); i++) {
                // Each character is placed at the width of the text before it, plus 1.
                g.drawChar(nameBuffer.charAt(i), 71 + font.stringWidth(nameBuffer.toString().substring(0, i)) + 1, 150, 0);
            }
        }
        if (blinkTimer <= 5) {
            g.fillRect(71 + font.stringWidth(nameBuffer.toString().substring(0, caretPos)) + 1, 150, 1, font.getHeight());
        }
        g.drawImage(buttonImage, 1, 319, 36);
        drawWord(g, 0, 27, 315);
        g.drawImage(buttonImage, 239, 319, 40);
        drawWord(g, 16, 213, 315);
        // Because of the post-increment, the counter starts each frame in 0..11 and resets after
        // reaching 12, giving a 12-frame blink.
        if (blinkTimer++ > 10) {
            blinkTimer = 0;
        }
        // Confirming pads a typed name with spaces to 6 characters, or uses PLAYER when the name
        // is empty, then starts a new career and opens the car chooser.
        if (menuInput.leftSoft || menuInput.fire || menuInput.star) {
            if (nameBuffer.length() > 0) {
                for (int i = nameBuffer.length(); i < 6; i++) {
                    nameBuffer.append(" ");
                }
                playerName = nameBuffer.toString();
            } else {
                playerName = "PLAYER";
            }
            resetRace(true);
            setScreen(1);
        }
    }

    /**
     * Multi-tap input: the same key pressed again within 1000 ms replaces the character before the
     * caret with the next one in its row; otherwise a new character is inserted at the caret. For
     * example, three quick presses of 2 give A, then B, then C; a fourth gives 2, and a fifth
     * gives A again.
     */
    private void typeNameChar(int keyIndex) {
        caretShown = true;
        if (nameFresh) {
            nameBuffer.delete(0, nameBuffer.length());
            caretPos = 0;
            nameFresh = false;
        }
        // the same key again within a second replaces the last character with the next one
        if (System.currentTimeMillis() - lastKeyTime <= 1000L && lastNameKey == lastKey && lastKey != '0' && lastKey != '1') {
            // This branch runs even when the name is full, so cycling still works at 6 characters;
            // it writes at caretPos - 1, the character the previous press added.
            lastKeyTime = System.currentTimeMillis();
            nameBuffer.setCharAt(caretPos - 1, (char) keyCharTable[keyIndex][charCycleIndex]);
        } else {
            charCycleIndex = 0;
            // On a full name a new key is ignored, leaving charCycleIndex at 0 and lastNameKey
            // unchanged.
            if (nameBuffer.length() >= 6) {
                return;
            }
            if (caretPos == nameBuffer.length()) {
                nameBuffer.append((char) keyCharTable[keyIndex][charCycleIndex]);
                caretPos = (byte) nameBuffer.length();
            } else {
                nameBuffer.insert(caretPos, (char) keyCharTable[keyIndex][charCycleIndex]);
                caretPos++;
            }
            lastKeyTime = System.currentTimeMillis();
        }
        charCycleIndex++;
        if (charCycleIndex > keyCharTable[keyIndex].length - 1) {
            charCycleIndex = 0;
        }
        // Key codes equal their ASCII digits, so comparing with '0' and '1' excludes keys 0 and 1
        // from cycling.
        if (lastKey != '0' && lastKey != '1') {
            lastNameKey = lastKey;
        }
    }

    /**
     * Shows the five stored names and times of the chosen car as mm:ss at 20 frames per second. Up
     * and down change league directly, so the car chosen here stays selected afterwards. Right
     * soft frees the tables and returns to the main menu.
     */
    public final void drawBestTimes(Graphics g) {
        g.drawImage(backgroundImage, 0, 0, 0);
        drawItem(g, carSpecs[league], 10, 10, true);
        g.setColor(14540253);
        g.drawRect(45, 50, 150, 190);
        g.drawRect(44, 49, 152, 192);
        if (league == 0) {
            g.drawImage(menuImages[23], screenWidth >> 1, 60, 17);
        } else {
            g.drawImage(menuImages[21], screenWidth >> 1, 60, 17);
        }
        if (league < 2) {
            g.drawImage(menuImages[20], screenWidth >> 1, 220, 17);
        } else {
            g.drawImage(menuImages[22], screenWidth >> 1, 220, 17);
        }
        drawItem(g, "姓名", 55, 70, false);
        drawItem(g, "时间", 145, 70, false);
        for (int i = 0; i < 5; i++) {
            drawItem(g, hiscoreNames[i][league], 55, 100 + i * 25, false);
            drawItem(g, "" + hiscoreTimes[i][league] / 20L / 60L / 10L % 10L + hiscoreTimes[i][league] / 20L / 60L % 10L + ":" + hiscoreTimes[i][league] / 20L % 60L / 10L % 10L + hiscoreTimes[i][league] / 20L % 60L % 10L, 145, 100 + i * 25, false);
        }
        g.drawImage(buttonImage, 239, 319, 40);
        drawWord(g, 1, 213, 315);
        if ((menuInput.down || menuInput.num8) && league < 2) {
            league++;
        }
        if ((menuInput.up || menuInput.num2) && league > 0) {
            league--;
        }
        if (menuInput.rightSoft) {
            releaseHighScores();
            setScreen(0);
        }
    }

    /**
     * returnTo 0 returns to the main menu; any other value returns to the race.
     */
    public final void drawCreditsScreen(Graphics g, int returnTo) {
        // The help text is wrapped once and cached in helpLines.
        if (helpLines == null) {
            helpLines = wrapText(helpText, screenWidth - 10, font);
        }
        g.setFont(font);
        g.drawImage(backgroundImage, 0, 0, 0);
        drawItem(g, menuStrings[12], 10, 10, true);
        // Text is clipped to the band between y 30 and 40 pixels above the bottom; lines start
        // just below that band and move up with creditsScroll.
        g.setClip(0, 30, screenWidth, screenHeight - 70);
        g.setColor(0);
        for (int i = 0; i < helpLines.length; i++) {
            // wrapText never stores an empty line, so charAt(0) always has a character to test.
            if (helpLines[i].charAt(0) == '=') {
                g.drawString(helpLines[i].substring(1, helpLines[i].length()), screenWidth >> 1, screenHeight - 40 + i * (font.getHeight() + 2) + creditsScroll, 17);
            } else {
                g.drawString(helpLines[i], 5, screenHeight - 40 + i * (font.getHeight() + 2) + creditsScroll, 0);
            }
        }
        g.setClip(0, 0, screenWidth, screenHeight);
        if (creditsAutoScroll == 0) {
            creditsScroll--;
        }
        // Scrolling stops at minus the full text height, where the last line rests at the bottom
        // edge of the band.
        if (creditsScroll < (-helpLines.length) * (font.getHeight() + 2)) {
            creditsScroll = (-helpLines.length) * (font.getHeight() + 2);
        }
        g.drawImage(buttonImage, screenWidth - 1, screenHeight - 1, 40);
        drawWord(g, 1, 213, 315);
        // Leaving resets the scroll for the next visit; returnTo 0 goes to the main menu, and any
        // other value goes straight back to the paused race.
        if (menuInput.rightSoft) {
            if (returnTo == 0) {
                setScreen(0);
            } else {
                screenState = 2;
            }
            creditsScroll = 0;
            creditsAutoScroll = 0;
        }
        if (menuInput.num0) {
            creditsAutoScroll ^= 1;
        }
    }

    /**
     * Left soft or * starts a background thread that calls platformRequest through Midlet.instance
     * and returns to the main menu; right soft or # just returns. The request runs on its own
     * thread rather than in paint.
     */
    public final void drawPlatformPrompt(Graphics g) {
        try {
            if (logoImage == null) {
                logoImage = Image.createImage("/logo/last.png");
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        g.setColor(0);
        g.fillRect(0, 0, Screen.screenWidth, Screen.screenHeight);
        g.setColor(16777215);
        g.drawImage(logoImage, 0, 0, 0);
        confirmText = confirmMessages[0];
        g.drawString(confirmText, Screen.screenWidth >> 1, 150, 17);
        g.drawString("确认", 5, Screen.screenHeight - 5, 36);
        g.drawString("返回", Screen.screenWidth - 5, Screen.screenHeight - 5, 40);
        if (menuInput.leftSoft || menuInput.star) {
            if (platformThread == null) {
                platformThread = new Thread() {
                    public final void run() {
                        try {
                            Midlet.instance.platformRequest("http://go.i139.cn/gcomm1/portal/spchannel.do?url=http://gamepie.i139.cn/wap/s.do?j=3channel");
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                };
                platformThread.start();
            }
            setScreen(0);
        }
        if (menuInput.rightSoft || menuInput.pound) {
            setScreen(0);
        }
    }

    /**
     * Clears to white and dispatches on subState; values with no branch, such as -1, leave only
     * the white fill.
     */
    public final void drawCurrentScreen(Graphics g) {
        g.setClip(0, 0, screenWidth, screenHeight);
        g.setColor(16777215);
        g.fillRect(0, 0, screenWidth, screenHeight);
        if (subState == 0) {
            drawMainMenu(g);
        } else if (subState == 1) {
            drawCarChooser(g);
        } else if (subState == 2) {
            drawStageSelect(g);
        } else if (subState == 3) {
            drawTuningScreen(g);
        } else if (subState == 4) {
            drawResults(g);
        } else if (subState == 5) {
            drawRepairScreen(g);
        } else if (subState == 6) {
            drawCongratsScreen(g);
        } else if (subState == 7) {
            drawDeleteSaveConfirm(g);
        } else if (subState == 8) {
            drawOptionsScreen(g);
        } else if (subState == 10) {
            drawCreditsScreen(g, 0);
        } else if (subState == 9) {
            drawNameEntry(g);
        } else if (subState == 11) {
            drawBestTimes(g);
        } else if (subState == 12) {
            drawPlatformPrompt(g);
        } else if (subState == 13) {
            drawQuitConfirm(g);
        }
    }

    /**
     * The main-menu quit question: left soft or * returns to the main menu, and right soft or #
     * moves to the promo screen.
     */
    public final void drawQuitConfirm(Graphics g) {
        g.setClip(0, 0, Screen.screenWidth, Screen.screenHeight);
        g.setColor(0);
        g.fillRect(0, 0, Screen.screenWidth, Screen.screenHeight);
        g.setColor(16777215);
        g.drawString("是否退出游戏?", Screen.screenWidth >> 1, Screen.screenHeight >> 1, 17);
        g.drawString("否", 5, Screen.screenHeight - 5, 36);
        g.drawString("是", Screen.screenWidth - 5, Screen.screenHeight - 5, 40);
        if (menuInput.leftSoft || menuInput.star) {
            setScreen(0);
        } else if (menuInput.rightSoft || menuInput.pound) {
            screenState = 32;
        }
    }

    /**
     * Last screen before exit: right soft or # exits at once, while left soft or * starts one
     * thread that calls platformRequest, waits a second and exits.
     */
    public final void drawPromoScreen(Graphics g) {
        try {
            if (logoImage == null) {
                logoImage = Image.createImage("/logo/last.png");
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        g.setColor(0);
        g.fillRect(0, 0, Screen.screenWidth, Screen.screenHeight);
        g.setColor(16777215);
        g.drawImage(logoImage, 0, 0, 0);
        for (int i = 0; i < promoLines.length; i++) {
            g.drawString(promoLines[i], Screen.screenWidth >> 1, (Screen.screenHeight >> 1) - 50 + i * 20, 17);
        }
        g.drawString("进入", 5, Screen.screenHeight - 5, 36);
        g.drawString("退出", Screen.screenWidth - 5, Screen.screenHeight - 5, 40);
        if (!menuInput.leftSoft && !menuInput.star) {
            if (menuInput.rightSoft || menuInput.pound) {
                Midlet.exitApp();
            }
        } else if (platformThread == null) {
            platformThread = new Thread() {
                public final void run() {
                    try {
                        Midlet.instance.platformRequest("http://go.i139.cn/gcomm1/portal/spchannel.do?url=http://gamepie.i139.cn/wap/s.do?j=3channel");
                        Thread.sleep(1000L);
                        Midlet.exitApp();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            };
            platformThread.start();
        }
    }

    /**
     * Switches subState, resets selectedIndex and prepares the target screen. The main menu
     * restarts the strip slide-in, clears platformThread and preselects row 1 when a save exists.
     * Stage select preselects the current stage, capped at 4 once all five are won (unlockedLevel
     * 6). Name entry marks the name fresh, and the car chooser centres the current car.
     */
    public final void setScreen(int subState) {
        try {
            checkSound(1);
        } catch (Exception e) {
            System.out.println("Sound error: " + e);
        }
        this.subState = subState;
        selectedIndex = 0;
        if (subState == 0) {
            platformThread = null;
            menuSlideOffsets[0] = 0;
            menuSlideOffsets[1] = -50;
            menuSlideOffsets[2] = -100;
            menuSlideOffsets[3] = -150;
            menuSlideOffsets[4] = -200;
            menuSlideOffsets[5] = -250;
            if (hasSave()) {
                selectedIndex = 1;
            }
        } else if (subState == 2) {
            selectedIndex = (byte) (unlockedLevel - 1);
            if (selectedIndex > 4) {
                selectedIndex = 4;
            }
        } else if (subState == 9) {
            nameFresh = true;
        } else if (subState == 1) {
            carouselOffset = -280 + (2 - league) * 200;
        }
    }

    /**
     * # toggles the HUD. Simulation runs only while the race is unpaused and running; drawing
     * always runs, so the pause menu and end boxes stay on screen.
     */
    public final void runRaceFrame(Graphics g) {
        if (menuInput.pound) {
            showHud = !showHud;
        }
        if (!paused && raceState == 0) {
            // tickCount advances on odd frames only.
            if ((frameCounter & 1) == 1) {
                tickCount++;
            }
            // The camera follows the position from before this frame's move.
            updateCamera(car.x >> 8, car.y >> 8);
            updateCar();
            updateParticles();
        }
        drawRaceView(g);
        if (raceState != 0) {
            // the finished race stays on screen for one more frame before the results
            if (subState == -1) {
                releaseHudImages();
                releaseGameImages();
                background.release();
                loadMenuImages();
                screenState = 1;
                subState = 4;
                selectedIndex = 0;
                // Only a win with the newest car counts: its time is added to score, and winning
                // the current stage unlocks the next. Whenever unlockedLevel is 6 after such a
                // win, all damage is cleared.
                if (rank == 0 && league == season - 1) {
                    score += raceTime;
                    if (currentStage == unlockedLevel - 1) {
                        unlockedLevel++;
                    }
                    if (unlockedLevel == 6) {
                        for (int i = 0; i < 6; i++) {
                            car.damage[i] = 0;
                        }
                    }
                }
                // A wreck rolls damage back to the race-start copy.
                if (raceState == 2) {
                    restoreDamage();
                }
            } else {
                subState = -1;
            }
        } else if (menuInput.leftSoft) {
            paused = true;
            selectedIndex = 0;
        }
        // Checkpoints count up in track.hitCount. The first gives split 0 as the time so far, and
        // the second gives split 1 as the time since the first. For example, points at 400 and
        // 1000 frames and the finish at 1500 give splits of 400, 600 and 500.
        if (track.tryCollectPoint(car.x >> 8, car.y >> 8)) {
            if (track.hitCount - 1 == 0) {
                lapTimes[0] = raceTime;
                return;
            }
            if (track.hitCount - 1 == 1) {
                lapTimes[1] = raceTime - lapTimes[0];
            }
        }
    }

    public final void releaseGameImages() {
        rainImage = null;
        snowImages = null;
    }

    /**
     * Linear map of val from minVal..maxVal onto minLimit..maxLimit with integer truncation and no
     * clamping. For example, car 0's top speed with base 50 and no upgrades or damage is (50 - 30)
     * × 30 / 120 + 130 = 135.
     */
    public final int scaleValue(int val, int minVal, int maxVal, int minLimit, int maxLimit) {
        return (val - minVal) * (maxLimit - minLimit) / (maxVal - minVal) + minLimit;
    }

    public final void updateCar() {
        // For inputs in range, top speed maps into 130..160 units, steering into 10..25 and then /
        // 10 to 1 or 2, and acceleration into 20..40 and then / 10 to 2..4. Every 3 whole damage
        // points on parts 2, 4 and 5 cost top speed 2 input points; steering loses 2 per point on
        // part 1, and acceleration 2 per point of the average of parts 3 and 4.
        int topSpeed = scaleValue(baseTopSpeed[league] + upgradeLevels[2][league] * 5 - (car.damage[2] + car.damage[5] + car.damage[4]) / 3 * 2, 30, 150, 130, 160);
        int finalSteering = scaleValue(baseSteering[league] + upgradeLevels[0][league] * 5 - car.damage[1] * 2, 30, 150, 10, 25) / 10;
        int accelLevel = scaleValue(baseEngine[league] + upgradeLevels[1][league] * 5 - ((car.damage[4] + car.damage[3]) >> 1) * 2, 30, 150, 20, 40) / 10;
        int absSpeed;
        // absSpeed is the raw speed / 16, capped at 6, so the turn rate is 6 heading steps per
        // frame (of 256 per full turn) except below a raw speed of 112, under half a unit.
        if ((absSpeed = Math.abs(car.speed >> 4)) > 6) {
            absSpeed = 6;
        }
        // Controls work unless the car is spinning after a hit and has stopped.
        if (car.spinTicks == 0 || (car.spinTicks != 0 && car.speed != 0)) {
            // Shifting reads menuInput: down and 8 step toward reverse, while up, fire, 2 and 5
            // step toward forward. The flags are set from the new value before clamping, so
            // pressing past either end keeps the current gear.
            if (menuInput.num8 || menuInput.down) {
                gearIndex++;
                if (gearIndex == 0) {
                    forwardGear = true;
                    reverseGear = false;
                }
                if (gearIndex == 1) {
                    reverseGear = false;
                    forwardGear = false;
                }
                if (gearIndex == 2) {
                    reverseGear = true;
                    forwardGear = false;
                }
                if (gearIndex > 2) {
                    gearIndex = 2;
                }
            }
            if (menuInput.num2 || menuInput.fire || menuInput.num5 || menuInput.up) {
                gearIndex--;
                if (gearIndex == 0) {
                    forwardGear = true;
                    reverseGear = false;
                }
                if (gearIndex == 1) {
                    reverseGear = false;
                    forwardGear = false;
                }
                if (gearIndex == 2) {
                    reverseGear = true;
                    forwardGear = false;
                }
                if (gearIndex < 0) {
                    gearIndex = 0;
                }
            }
            // Steering reads prevKeys, so it acts on every frame a key is held, and each turning
            // frame costs 16 × gear of raw speed.
            if (prevKeys.left || prevKeys.num4 || prevKeys.num1) {
                car.heading -= absSpeed;
                car.speed -= 16 * car.gear;
            }
            if (prevKeys.right || prevKeys.num6 || prevKeys.num3) {
                car.heading += absSpeed;
                car.speed -= 16 * car.gear;
            }
            if (reverseGear) {
                // Reverse takes 1024 raw (4 units) per frame, down to -5120 (-20 units).
                car.speed -= 1024;
                if (car.speed < -5120) {
                    car.speed = -5120;
                }
            }
            if (forwardGear) {
                // For example, with accelLevel 2, needle 40, gear 1 and steering 1: (2 + 2 + 1) <<
                // 8 = 1280, wheelSpin is 1280 / 3 = 426, and speed grows by 426 × 20 / 12 = 710
                // raw, about 2.8 units per frame. A higher needle lowers the bonus.
                int finalAccel = (accelLevel + (150 - car.needle) / 40 + 1) << 8;
                int wheelSpin = finalAccel * finalSteering / (car.gear + 2);
                car.speed += (wheelSpin * 20) / 12;
            } else if (gearIndex == 1) {
                // Neutral coasts at speed × 30 / 32 per frame. Positive speeds reach 0, while
                // negative ones settle at -15 because (-15 × 30) >> 5 is -15 again. At either rest
                // value the rest of the frame is skipped, including the move and the clock.
                car.speed = (car.speed * 30) >> 5;
                if (car.speed == 0 || car.speed == -15) {
                    return;
                }
            }
        }
        if (car.spinTicks != 0) {
            // A hit sets spinTicks to 15; while it runs, spinStep is added to the heading on every
            // frame.
            car.spinTicks--;
            car.heading += car.spinStep;
            if (car.spinTicks < 1) {
                car.spinTicks = 0;
                car.spinStep = 0;
            }
        }
        car.heading = car.heading & 255;
        // topSpeed caps forward speed, expressed in whole units before the << 8.
        if (car.speed > topSpeed << 8) {
            // For example, a top speed of 135 caps the raw speed at 34560.
            car.speed = topSpeed << 8;
        }
        // Gear follows speed alone: gear 1 below 30 units, gear 2 below 50, and so on up to gear 6
        // at 100 or more; any negative speed is gear 1.
        if (car.speed < gearSpeeds[0] << 8) {
            car.gear = 1;
        } else if (car.speed < gearSpeeds[1] << 8) {
            car.gear = 2;
        } else if (car.speed < gearSpeeds[2] << 8) {
            car.gear = 3;
        } else if (car.speed < gearSpeeds[3] << 8) {
            car.gear = 4;
        } else if (car.speed < gearSpeeds[4] << 8) {
            car.gear = 5;
        } else {
            car.gear = 6;
        }
        // Velocity eases toward the heading direction: each frame keeps (16 - finalSteering) / 16
        // of the old value and adds finalSteering / 16 of the target, so steering 2 grips twice as
        // fast as 1. Position then moves by half the velocity.
        car.velX = (car.velX * (16 - finalSteering) - ((-(car.speed >> 8) * Trig.sine[car.heading & 255]) >> 10) * finalSteering) >> 4;
        car.velY = (car.velY * (16 - finalSteering) - (((car.speed >> 8) * Trig.sine[(car.heading + 64) & 255]) >> 10) * finalSteering) >> 4;
        car.x += car.velX >> 1;
        car.y += car.velY >> 1;
        onGround = 0;
        int collision;
        // Code 1 keeps 122/128 of the speed per frame and code 2 keeps 62/64; both set onGround.
        // Codes 3..10 are walls whose normals go to bounceCar: 8 (0, -256), 9 (128, -128), 10
        // (256, 0), 3 (128, 128), 4 (0, 256), 5 (-128, 128), 6 (-256, 0) and 7 (-128, -128).
        if ((collision = track.checkCollisionDirection(car.x >> 8, car.y >> 8, 32, car.velX, car.velY)) == 1) {
            car.speed = (car.speed * 122) >> 7;
            onGround = 1;
        } else if (collision == 2) {
            car.speed = (car.speed * 62) >> 6;
            onGround = 1;
        } else if (collision > 2) {
            switch (collision) {
                default:
                    break;
                case 8:
                    bounceCar(0, -256);
                    break;
                case 9:
                    bounceCar(128, -128);
                    break;
                case 10:
                    bounceCar(256, 0);
                    break;
                case 3:
                    bounceCar(128, 128);
                    break;
                case 4:
                    bounceCar(0, 256);
                    break;
                case 5:
                    bounceCar(-128, 128);
                    break;
                case 6:
                    bounceCar(-256, 0);
                    break;
                case 7:
                    bounceCar(-128, -128);
                    break;
            }
        }
        // Only frames without a wall hit update the rollback point.
        if (collision < 3) {
            lastSafeX = car.x;
            lastSafeY = car.y;
        }
        // The car is kept 32 pixels inside the map, since 8192 is 32 << 8.
        if (car.x < 8192) {
            car.x = 8192;
        }
        if (car.x > (track.mapPixelWidth - 32) << 8) {
            car.x = (track.mapPixelWidth - 32) << 8;
        }
        if (car.y < 8192) {
            car.y = 8192;
        }
        if (car.y > (track.mapPixelHeight - 32) << 8) {
            car.y = (track.mapPixelHeight - 32) << 8;
        }
        // Particles come only off slowing surfaces, on a track with a non-zero level and above 20
        // units; levels 1 and 2 give them 3/4 of the car's velocity, and other levels 1/2.
        if (onGround == 0 && track.level != 0 && (car.speed >> 8) > 20) {
            int dsx = car.velX >> 1;
            int dsy = car.velY >> 1;
            if (track.level == 1 || track.level == 2) {
                dsx = (car.velX * 3) >> 2;
                dsy = (car.velY * 3) >> 2;
            }
            // Two emission points alternate every four frames: offsets of 12 along the car and -4
            // or 6 across it, rotated by the heading.
            if ((frameCounter & 7) == 4) {
                int dx = ((-4 * Trig.sine[(car.heading + 64) & 255]) >> 15) - ((12 * Trig.sine[car.heading & 255]) >> 15);
                int dy = ((12 * Trig.sine[(car.heading + 64) & 255]) >> 15) + ((-4 * Trig.sine[car.heading & 255]) >> 15);
                spawnParticle(car.x + (dx << 8), car.y + (dy << 8), dsx, dsy, track.level - 1);
            }
            if ((frameCounter & 7) == 0) {
                int dx = ((6 * Trig.sine[(car.heading + 64) & 255]) >> 15) - ((12 * Trig.sine[car.heading & 255]) >> 15);
                int dy = ((12 * Trig.sine[(car.heading + 64) & 255]) >> 15) + ((6 * Trig.sine[car.heading & 255]) >> 15);
                spawnParticle(car.x + (dx << 8), car.y + (dy << 8), dsx, dsy, track.level - 1);
            }
        }
        // Entering the y band between track.finishTop and track.finishBottom finishes the race. The
        // last split is whatever remains after the first two.
        if (car.y >> 8 > track.finishTop && car.y >> 8 < track.finishBottom) {
            lapTimes[2] = raceTime - lapTimes[0] - lapTimes[1];
            // recordLap ranks the finish, but the wreck check just below, in the same frame, can
            // override it with raceState 2 and rank -1.
            recordLap();
            raceState = 1;
        }
        // totalDamage over 100 wrecks the car, even on the finishing frame.
        if (totalDamage() > 100) {
            raceState = 2;
            rank = -1;
        }
        // The clock stops as soon as the race ends.
        if (raceState == 0) {
            raceTime++;
        }
    }

    public final void bounceCar(int normalX, int normalY) {
        // Reflects the velocity about the wall normal, given in 1/256 units: k2 is -2 ×
        // (velocity · normal), and 16/18 of the result is kept. E.g. normal (0, -256) with velY
        // 1000 gives a dot of -1000 and k2 of 2000, so velY becomes (1000 - 2000) × 16 / 18 =
        // -888.
        int k2 = -512 * (normalX * car.velX + normalY * car.velY >> 8) >> 8;
        // Shifting left by 4 and then dividing by 18 keeps 16/18 of the reflected velocity.
        car.velX = ((car.velX + ((k2 * normalX) >> 8)) << 4) / 18;
        car.velY = ((car.velY + ((k2 * normalY) >> 8)) << 4) / 18;
        // A hit drops to gear 1. A random spin starts only if none is running (up to ±5 steps
        // above 60 units, up to ±14 above 80), and a hit during a spin stops the spin.
        car.gear = 1;
        if (car.spinStep == 0) {
            if (car.speed > 15360) {
                car.spinStep = random.nextInt() % 6;
            }
            if (car.speed > 20480) {
                car.spinStep = random.nextInt() % 15;
            }
        } else {
            car.spinStep = 0;
        }
        // Either way, the next 15 frames count as spinning.
        car.spinTicks = 15;
        // Above 50 units, one random part of each pair (0/1, 2/3, 4/5) gains k0 plus -1..1. k0 is
        // 1, 2 or 3 above 50, 70 and 90 units, so each gain is 0..4, and parts are capped at 10.
        if (car.speed > 12800) {
            int k0 = 1;
            if (car.speed > 17920) {
                k0 = 2;
            }
            if (car.speed > 23040) {
                k0 = 3;
            }
            car.damage[0 + Math.abs(random.nextInt() % 2)] += k0 + random.nextInt() % 2;
            car.damage[2 + Math.abs(random.nextInt() % 2)] += k0 + random.nextInt() % 2;
            car.damage[4 + Math.abs(random.nextInt() % 2)] += k0 + random.nextInt() % 2;
            for (int i = 0; i < 6; i++) {
                if (car.damage[i] > 10) {
                    car.damage[i] = 10;
                }
            }
        }
        // The car rebounds backwards at half speed and returns to the position of the last frame
        // without a wall hit.
        car.speed = -(car.speed >> 1);
        car.x = lastSafeX;
        car.y = lastSafeY;
    }

    /**
     * Takes the first free slot and gives it 28 frames of life; with no slot free, the call does
     * nothing.
     */
    public final void spawnParticle(int posX, int posY, int velX, int velY, int srcY) {
        for (int i = 0; i < 1; i++) {
            // life is the frames the particle has left, and 0 marks a free slot.
            if (particles[i].life == 0) {
                particles[i].life = 28;
                particles[i].posX = posX;
                particles[i].posY = posY;
                particles[i].velX = velX;
                particles[i].velY = velY;
                return;
            }
        }
    }

    public final void updateParticles() {
        for (int i = 0; i < 1; i++) {
            if (particles[i].life != 0) {
                // Particles drift by half their velocity and rise 64 raw, a quarter pixel, per
                // frame.
                particles[i].posX += particles[i].velX >> 1;
                particles[i].posY += particles[i].velY >> 1;
                particles[i].posY -= 64;
                particles[i].life--;
            }
        }
    }

    /**
     * car.needle, which updateCar reads for acceleration, is computed here, so hiding the HUD with
     * # keeps that value where it was.
     */
    public final void drawHud(Graphics g) {
        g.setClip(0, 0, screenWidth, screenHeight);
        int spdDisp = 0;
        if (car.speed > 0) {
            spdDisp = car.speed;
        }
        // The needle is 4 × units × gearRatio / 100 + 40; for example, 50 units in gear 3 gives 4
        // × 50 × 40 / 100 + 40 = 120. Reverse counts as 0 units, giving 40.
        int needle = car.needle = 4 * (spdDisp >> 8) * gearRatio[car.gear - 1] / 100 + 40;
        // The needle is a 20-pixel line from (width - 26, height - 16) at that angle.
        int dx1 = -((20 * Trig.sine[needle & 255]) >> 15);
        int dx2 = (20 * Trig.sine[(needle + 64) & 255]) >> 15;
        if (car.speed < 0) {
            g.drawImage(dashImages[0], screenWidth - 53, screenHeight - 43, 20);
        } else if (car.speed == 0) {
            g.drawImage(dashImages[1], screenWidth - 53, screenHeight - 43, 20);
        } else {
            g.drawImage(dashImages[car.gear + 1], screenWidth - 53, screenHeight - 43, 20);
        }
        g.setColor(-65536);
        g.drawLine(screenWidth - 26, screenHeight - 16, screenWidth - 26 + dx1, screenHeight - 16 + dx2);
        int lowY = screenHeight - 16;
        // The warning icon appears above 88 of the 120 possible damage points.
        if (totalDamage() > 88) {
            g.drawImage(warningImage, 10, lowY - 17, 20);
        }
        g.drawImage(gaugeImage, 10, lowY, 20);
        // A split bar appears once its split is reached, green when under its goal time and red
        // otherwise.
        for (int i = 0; i < 3; i++) {
            if (lapTimes[i] != -1L) {
                if (lapTimes[i] < goalTimes[i]) {
                    g.setColor(1179409);
                } else {
                    g.setColor(16711680);
                }
                g.fillRect(12 + 13 * i, lowY + 8, 12, 3);
            }
        }
        // The clock is drawn as mm:ss in bitmap glyphs at 20 frames per shown second.
        drawBitmapText(g, "" + raceTime / 20 / 60 / 10 % 10 + raceTime / 20 / 60 % 10 + ":" + raceTime / 20 % 60 / 10 % 10 + raceTime / 20 % 60 % 10, 12, screenHeight - 20 + 4);
    }

    public final void drawCarSprite(Graphics g) {
        // carImage is a column of 32×32 frames, one per 8 heading steps, so heading 100 picks
        // frame 12 at y 384.
        drawImageRegion(g, carImage, (car.x >> 8) - cameraX - 16, (car.y >> 8) - cameraY - 16, 32, 32, 0, (car.heading >> 3) << 5, 0);
    }

    /**
     * Draws the track, the optional HUD, and then either the pause menu or an end box; the pause
     * menu also handles its own input.
     */
    public final void drawRaceView(Graphics g) {
        g.setClip(0, 0, screenWidth, screenHeight);
        drawTrack(g, cameraX, cameraY);
        if (showHud) {
            drawHud(g);
        }
        if (paused) {
            g.setClip(0, 0, Screen.screenWidth, Screen.screenHeight);
            g.drawImage(pauseMenuImage, Screen.screenWidth >> 1, Screen.screenHeight >> 1, 3);
            g.drawRegion(arrowImage, 0, 0, arrowImage.getWidth(), arrowImage.getHeight(), Sprite.TRANS_ROT270, (Screen.screenWidth >> 1) - 45, (Screen.screenHeight >> 1) - 32 + selectedIndex * 17, 20);
            g.drawRegion(arrowImage, 0, 0, arrowImage.getWidth(), arrowImage.getHeight(), Sprite.TRANS_ROT90, (Screen.screenWidth >> 1) + 45, (Screen.screenHeight >> 1) - 32 + selectedIndex * 17, 24);
            // Four pause rows 17 pixels apart that wrap: 0 resumes, 1 asks to return to the menu
            // (29), 2 shows help (30), and 3 asks to quit (28).
            if (menuInput.down || menuInput.num8) {
                selectedIndex++;
                if (selectedIndex > 3) {
                    selectedIndex = 0;
                }
            }
            if (menuInput.up || menuInput.num2) {
                selectedIndex--;
                if (selectedIndex < 0) {
                    selectedIndex = 3;
                }
            }
            if (menuInput.fire || menuInput.num5) {
                if (selectedIndex == 0) {
                    paused = false;
                }
                if (selectedIndex == 1) {
                    screenState = 29;
                }
                if (selectedIndex == 2) {
                    screenState = 30;
                }
                if (selectedIndex == 3) {
                    screenState = 28;
                }
            }
            // leftSoft is cleared so that runRaceFrame, which checks it after this call, does not
            // pause again on the same frame.
            if (menuInput.leftSoft || menuInput.star) {
                menuInput.leftSoft = false;
                menuInput.star = false;
                paused = false;
            }
        } else if (raceState == 1) {
            g.setColor(16777215);
            g.setClip(0, 0, screenWidth, screenHeight);
            // The white box is as wide as the footer text plus 20, and 70 pixels tall from y 40.
            int w = g.getFont().stringWidth(menuStrings[7]) + 20;
            g.fillRect(centerX - (w >> 1), 40, w, 70);
            drawTitle(g, "" + raceTime / 20 / 60 / 10 % 10 + raceTime / 20 / 60 % 10 + ":" + raceTime / 20 % 60 / 10 % 10 + raceTime / 20 % 60 % 10, 60, true);
            drawTitle(g, menuStrings[7], 90, false);
        } else if (raceState == 2) {
            g.setColor(16777215);
            g.setClip(0, 0, screenWidth, screenHeight);
            int w = g.getFont().stringWidth(menuStrings[10]) + 20;
            g.fillRect(centerX - (w >> 1), 40, w, 70);
            drawTitle(g, menuStrings[10], 60, true);
            drawTitle(g, menuStrings[7], 90, false);
        }
    }

    /**
     * Six parts of 0..10 each count twice, so the total runs 0..120: over 88 shows the warning
     * and over 100 wrecks the car.
     */
    public final int totalDamage() {
        int total = 0;
        for (int i = 0; i < 6; i++) {
            total += car.damage[i];
        }
        return total * 2;
    }

    /**
     * The offset target points along the heading and the offset moves 2 pixels per frame toward
     * it, so the view leads the car smoothly. The camera then centres the car minus the offset and
     * is clamped to the map.
     */
    public final void updateCamera(int tx, int ty) {
        int dx = (-Trig.sine[car.heading & 255]) >> 9;
        int dy = Trig.sine[(car.heading + 64) & 255] >> 9;
        if (cameraOffsetX < dx) {
            cameraOffsetX += 2;
        }
        if (cameraOffsetX > dx) {
            cameraOffsetX -= 2;
        }
        cameraX = tx - (screenWidth >> 1) - cameraOffsetX;
        if (cameraX > track.mapPixelWidth - screenWidth) {
            cameraX = track.mapPixelWidth - screenWidth;
        }
        if (cameraX < 0) {
            cameraX = 0;
        }
        if (cameraOffsetY < dy) {
            cameraOffsetY += 2;
        }
        if (cameraOffsetY > dy) {
            cameraOffsetY -= 2;
        }
        cameraY = ty - (screenHeight >> 1) - cameraOffsetY;
        if (cameraY > track.mapPixelHeight - screenHeight) {
            cameraY = track.mapPixelHeight - screenHeight;
        }
        if (cameraY < 0) {
            cameraY = 0;
        }
    }

    /**
     * Same colours as drawLabel but with a fixed top-left anchor; resets the clip afterwards.
     */
    public final void drawItem(Graphics g, String text, int posX, int posY, boolean highlighted) {
        if (highlighted) {
            g.setColor(7636223);
        } else {
            g.setColor(1255012);
        }
        g.setFont(font);
        g.drawString(text, posX, posY, 20);
        g.setClip(0, 0, screenWidth, screenHeight);
    }

    public final void drawTitle(Graphics g, String text, int y, boolean fg) {
        if (fg) {
            g.setColor(0, 0, 0);
        } else {
            g.setColor(3226995);
        }
        g.setFont(font);
        // Only lines with y between 31 and 259 are drawn, centred at that y.
        if (y > 30 && y < 260) {
            g.drawString(text, Screen.screenWidth >> 1, y, 17);
        }
    }

    /**
     * Inserts raceTime into the sorted field before the first slower rival, shifting the rest down
     * and dropping the last; on a tie the rival stays ahead. For example, times 900, 1000, 1100,
     * 1200 and 1300 with a raceTime of 1050 give rank 2 and 900, 1000, 1050, 1100, 1200.
     */
    public final void recordLap() {
        long[] tmpt = new long[5];
        String[] tmpn = new String[5];
        for (int i = 0; i < 5; i++) {
            tmpt[i] = times[i];
            tmpn[i] = names[i];
        }
        for (int i = 0; i < 5; i++) {
            if (tmpt[i] > raceTime) {
                times[i] = raceTime;
                names[i] = playerName;
                for (int j = i + 1; j < 5; j++) {
                    times[j] = tmpt[j - 1];
                    names[j] = tmpn[j - 1];
                }
                rank = i;
                return;
            }
        }
        rank = -1;
    }

    /**
     * Wraps to width - 30 and draws from (15, 15) in blue on white, one line per font height + 1,
     * with the footer text at the bottom right.
     */
    public final void drawVenueIntro(Graphics g) {
        if (descriptionLines == null) {
            descriptionLines = wrapText(expoTexts[descriptionIndex], screenWidth - 30, font);
        }
        g.setClip(0, 0, screenWidth, screenHeight);
        g.setColor(16777215);
        g.fillRect(0, 0, screenWidth, screenHeight);
        g.setColor(255);
        for (int i = 0; i < descriptionLines.length; i++) {
            g.drawString(descriptionLines[i], 15, 15 + i * (font.getHeight() + 1), 0);
        }
        int stopWS = g.getFont().stringWidth(menuStrings[7]);
        drawItem(g, menuStrings[7], screenWidth - stopWS - 10, screenHeight - 20, false);
    }

    /**
     * Greedy pixel wrap: a character joins the line if it still fits within maxPixels and is not
     * '\n'. Otherwise the line is stored when non-empty, and a character that did not fit is
     * retried on a fresh line. len counts lines one ahead of buffer until the end; for example,
     * "ab\ncd" stores "ab" at the '\n' and "cd" at the end, returning two lines.
     */
    public static final String[] wrapText(String text, int maxPixels, Font f) {
        String[] temp = null;
        try {
            StringBuffer tmps = new StringBuffer();
            Vector buffer = new Vector();
            int len = 1;
            tmps.setLength(0);
            for (int i = 0; i < text.length(); i++) {
                if (f.stringWidth(tmps.toString()) + f.charWidth(text.charAt(i)) <= maxPixels && text.charAt(i) != '\n') {
                    tmps.append(text.charAt(i));
                } else {
                    if (tmps.length() > 0) {
                        buffer.addElement(tmps.toString());
                    }
                    // A break right after a '\n' adds no line, since that '\n' already did; a '\n'
                    // as the very first character throws here, and the method returns null.
                    if (text.charAt(i - 1) != '\n') {
                        len++;
                    }
                    tmps.setLength(0);
                    // a character that did not fit starts the next line
                    if (text.charAt(i) != '\n') {
                        i--;
                    }
                }
            }
            if (tmps.length() > 0) {
                buffer.addElement(tmps.toString());
                temp = new String[len];
            } else {
                temp = new String[len - 1];
            }
            for (int i = 0; i < temp.length; i++) {
                temp[i] = buffer.elementAt(i).toString();
            }
            return temp;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Snapshots car.damage at race start so restoreDamage can roll back a wreck or a race that
     * does not advance progress.
     */
    public final void backupDamage() {
        if (savedDamage == null) {
            savedDamage = new int[6];
        }
        for (int i = 0; i < 6; i++) {
            savedDamage[i] = car.damage[i];
        }
    }

    /**
     * savedDamage must already exist; startGame creates it.
     */
    public final void restoreDamage() {
        for (int i = 0; i < 6; i++) {
            car.damage[i] = savedDamage[i];
        }
    }

    /**
     * Reads the newest SaveGame record as 4-byte slots: 0 season, 1 unlockedLevel, 2..7 damage,
     * 8..16 upgradeLevels row by row, 17..22 name characters, and a long at slot 23, bytes 92..99.
     * A parse error stops loading silently, keeping the fields read so far.
     */
    public final void loadGame() {
        try {
            RecordStore rs = RecordStore.openRecordStore("SaveGame", false);
            // Record ids grow with each add, and saveGame replaces the newest record, so
            // nextRecordID - 1 is the one it wrote.
            byte[] data = rs.getRecord(rs.getNextRecordID() - 1);
            try {
                if (data != null) {
                    season = readInt(0, data);
                    unlockedLevel = readInt(1, data);
                    for (int i = 0; i < 6; i++) {
                        car.damage[i] = readInt(i + 2, data);
                    }
                    int cnt = 0;
                    for (int i = 0; i < 3; i++) {
                        for (int j = 0; j < 3; j++) {
                            upgradeLevels[i][j] = readInt(cnt + 8, data);
                            cnt++;
                        }
                    }
                    playerName = "";
                    for (int i = 0; i < 6; i++) {
                        // Only A..Z and 0..9 survive, so the spaces padding a short name are
                        // dropped on load.
                        char c = (char) readInt(i + 17, data);
                        if (c >= 'A' && c <= 'Z' || c >= '0' && c <= '9') {
                            playerName = playerName + c;
                        }
                    }
                    score = readLong(23, data);
                }
            } catch (Exception e) {
            }
            rs.closeRecordStore();
        } catch (RecordStoreException e) {
            e.printStackTrace();
        }
    }

    /**
     * Replaces the newest record with a 100-byte image in the layout loadGame reads; the long at
     * slot 23 fills bytes 92..99 exactly. The name is written as six slots padded with spaces, and
     * any error is swallowed.
     */
    public final void saveGame() {
        try {
            RecordStore rs = RecordStore.openRecordStore("SaveGame", true);
            if (rs.getNumRecords() > 0) {
                rs.deleteRecord(rs.getNextRecordID() - 1);
            }
            byte[] data = new byte[100];
            try {
                writeInt(0, data, season);
                writeInt(1, data, unlockedLevel);
                for (int i = 0; i < 6; i++) {
                    writeInt(i + 2, data, car.damage[i]);
                }
                int cnt = 0;
                for (int i = 0; i < 3; i++) {
                    for (int j = 0; j < 3; j++) {
                        writeInt(cnt + 8, data, upgradeLevels[i][j]);
                        cnt++;
                    }
                }
                for (int i = 0; i < 6; i++) {
                    writeInt(i + 17, data, i < playerName.length() ? playerName.charAt(i) : ' ');
                }
                writeLong(23, data, score);
            } catch (Exception e) {
            }
            // Even if filling stopped early, the partly filled buffer is stored.
            rs.addRecord(data, 0, data.length);
            rs.closeRecordStore();
            System.out.println("Game Saved");
        } catch (Exception e) {
        }
    }

    /**
     * Deleting the store makes hasSave return false.
     */
    public final void deleteGame() {
        try {
            RecordStore.deleteRecordStore("SaveGame");
        } catch (RecordStoreException e) {
        }
    }

    /**
     * Stores a single 4-byte int, 1 for sound on and 0 for off.
     */
    public final void saveOptions() {
        try {
            RecordStore rs = RecordStore.openRecordStore("Options", true);
            if (rs.getNumRecords() > 0) {
                rs.deleteRecord(rs.getNextRecordID() - 1);
            }
            byte[] data = new byte[4];
            try {
                if (soundOn) {
                    writeInt(0, data, 1);
                } else {
                    writeInt(0, data, 0);
                }
            } catch (Exception e) {
            }
            rs.addRecord(data, 0, data.length);
            rs.closeRecordStore();
        } catch (RecordStoreException e) {
        } catch (Exception e) {
        }
    }

    /**
     * With no Options store the open throws, and soundOn keeps its current value.
     */
    public final void loadOptions() {
        try {
            RecordStore rs = RecordStore.openRecordStore("Options", false);
            byte[] data = rs.getRecord(rs.getNextRecordID() - 1);
            try {
                if (readInt(0, data) == 1) {
                    soundOn = true;
                } else {
                    soundOn = false;
                }
            } catch (Exception e) {
            }
            rs.closeRecordStore();
        } catch (Exception e) {
        }
    }

    /**
     * True when the SaveGame store exists; false when it is missing or another store error occurs.
     * The record itself is not checked.
     */
    public final boolean hasSave() {
        RecordStore rs;
        boolean saved = false;
        try {
            rs = RecordStore.openRecordStore("SaveGame", false);
            rs.closeRecordStore();
            saved = true;
        } catch (RecordStoreNotFoundException e) {
            saved = false;
        } catch (RecordStoreException e) {
        }
        return saved;
    }

    // Record layout: per entry the name as chars, a '^' separator, then the time in 4 char slots.
    public final void loadHighScores() {
        // Entries are stored rank by rank, with the three cars inside each rank. Without a Hiscore
        // store, the defaults come from TXT.dat entry 5, up to 226 bytes, read car by car with
        // five name and time lines each.
        System.out.println("loadHighScore");
        hiscoreTimes = new long[5][3];
        hiscoreNames = new String[5][3];
        try {
            RecordStore rs = RecordStore.openRecordStore("Hiscore", false);
            byte[] data = rs.getRecord(rs.getNextRecordID() - 1);
            try {
                int cnt = 0;
                for (int y = 0; y < 5; y++) {
                    for (int x = 0; x < 3; x++) {
                        hiscoreNames[y][x] = "";
                        char c;
                        // A name runs to the '^' marker, and the time follows in four 2-byte
                        // slots, hence cnt += 4.
                        for (; (c = readChar(cnt, data)) != '^'; cnt++) {
                            hiscoreNames[y][x] = hiscoreNames[y][x] + c;
                        }
                        cnt++;
                        hiscoreTimes[y][x] = readPackedLong(cnt, data);
                        cnt += 4;
                    }
                }
            } catch (Exception e) {
                // A parse error leaves the later names and times unset.
                System.out.println("load recordstore Error: " + e);
            }
            rs.closeRecordStore();
        } catch (Exception e) {
            System.out.println("RecordStore not exist");
            String text = "";
            textReadPos = 0;
            try {
                int cnt = 0;
                textBuffer = new byte[226];
                loadTextData("/TXT.dat", textBuffer, 5);
                while (cnt < textBuffer.length && textBuffer[cnt] != '^') {
                    char c = (char) textBuffer[cnt];
                    text += c;
                    cnt++;
                }
                textBuffer = null;
            } catch (Exception e1) {
                e1.printStackTrace();
            }
            for (int x = 0; x < 3; x++) {
                for (int y = 0; y < 5; y++) {
                    hiscoreNames[y][x] = readLine(text);
                    hiscoreTimes[y][x] = Long.parseLong(readLine(text));
                }
            }
        }
    }

    /**
     * Writes every entry in the order loadHighScores reads. 330 bytes are 165 two-byte slots, and
     * each entry takes its name length + 5, so the 15 names may total 90 characters, 6 each. A
     * longer total throws, the error is printed, and the partial record is still stored.
     */
    public final void saveHighScores() {
        System.out.println("SaveHighScore");
        try {
            RecordStore rs = RecordStore.openRecordStore("Hiscore", true);
            if (rs.getNumRecords() > 0) {
                rs.deleteRecord(rs.getNextRecordID() - 1);
            }
            byte[] data = new byte[330];
            try {
                int cnt = 0;
                for (int y = 0; y < 5; y++) {
                    for (int x = 0; x < 3; x++) {
                        for (int i = 0; i < hiscoreNames[y][x].length(); i++) {
                            writeChar(cnt, data, hiscoreNames[y][x].charAt(i));
                            cnt++;
                        }
                        writeChar(cnt, data, '^');
                        cnt++;
                        writePackedLong(cnt, data, hiscoreTimes[y][x]);
                        cnt += 4;
                    }
                }
            } catch (Exception e) {
                System.out.println("SaveHiScore error:" + e);
            }
            rs.addRecord(data, 0, data.length);
            rs.closeRecordStore();
        } catch (Exception e) {
        }
    }

    public final void releaseHighScores() {
        for (int x = 0; x < 3; x++) {
            for (int y = 0; y < 5; y++) {
                hiscoreNames[y][x] = null;
            }
        }
        hiscoreNames = null;
        hiscoreTimes = null;
    }

    /**
     * Big-endian int from slot p, bytes 4p..4p + 3.
     */
    public final int readInt(int p, byte[] data) {
        return ((data[0 + 4 * p] & 255) << 24)
                | ((data[1 + 4 * p] & 255) << 16)
                | ((data[2 + 4 * p] & 255) << 8)
                | (data[3 + 4 * p] & 255);
    }

    public final void writeInt(int p, byte[] data, int v) {
        data[0 + 4 * p] = (byte) ((v >> 24) & 0xFF);
        data[1 + 4 * p] = (byte) ((v >> 16) & 0xFF);
        data[2 + 4 * p] = (byte) ((v >> 8) & 0xFF);
        data[3 + 4 * p] = (byte) ((v >> 0) & 0xFF);
    }

    /**
     * Eight bytes from 4p, so a long spans slots p and p + 1.
     */
    public final long readLong(int p, byte[] data) {
        return ((long) (data[0 + 4 * p] & 255) << 56)
                | ((long) (data[1 + 4 * p] & 255) << 48)
                | ((long) (data[2 + 4 * p] & 255) << 40)
                | ((long) (data[3 + 4 * p] & 255) << 32)
                | ((long) (data[4 + 4 * p] & 255) << 24)
                | ((long) (data[5 + 4 * p] & 255) << 16)
                | ((long) (data[6 + 4 * p] & 255) << 8)
                | ((long) (data[7 + 4 * p] & 255) << 0);
    }

    public final void writeLong(int p, byte[] data, long v) {
        data[0 + 4 * p] = (byte) ((v >> 56) & 0xFF);
        data[1 + 4 * p] = (byte) ((v >> 48) & 0xFF);
        data[2 + 4 * p] = (byte) ((v >> 40) & 0xFF);
        data[3 + 4 * p] = (byte) ((v >> 32) & 0xFF);
        data[4 + 4 * p] = (byte) ((v >> 24) & 0xFF);
        data[5 + 4 * p] = (byte) ((v >> 16) & 0xFF);
        data[6 + 4 * p] = (byte) ((v >> 8) & 0xFF);
        data[7 + 4 * p] = (byte) ((v >> 0) & 0xFF);
    }

    /**
     * Here p counts 2-byte slots, so the eight bytes from 2p span four char slots.
     */
    public final long readPackedLong(int p, byte[] data) {
        return ((long) (data[0 + 2 * p] & 255) << 56)
                | ((long) (data[1 + 2 * p] & 255) << 48)
                | ((long) (data[2 + 2 * p] & 255) << 40)
                | ((long) (data[3 + 2 * p] & 255) << 32)
                | ((long) (data[4 + 2 * p] & 255) << 24)
                | ((long) (data[5 + 2 * p] & 255) << 16)
                | ((long) (data[6 + 2 * p] & 255) << 8)
                | ((long) (data[7 + 2 * p] & 255) << 0);
    }

    public final void writePackedLong(int p, byte[] data, long v) {
        data[0 + 2 * p] = (byte) ((v >> 56) & 0xFF);
        data[1 + 2 * p] = (byte) ((v >> 48) & 0xFF);
        data[2 + 2 * p] = (byte) ((v >> 40) & 0xFF);
        data[3 + 2 * p] = (byte) ((v >> 32) & 0xFF);
        data[4 + 2 * p] = (byte) ((v >> 24) & 0xFF);
        data[5 + 2 * p] = (byte) ((v >> 16) & 0xFF);
        data[6 + 2 * p] = (byte) ((v >> 8) & 0xFF);
        data[7 + 2 * p] = (byte) ((v >> 0) & 0xFF);
    }

    /**
     * Big-endian 16-bit char from bytes 2p and 2p + 1; the cast keeps only the low 16 bits,
     * dropping the sign extension of the high byte.
     */
    public final char readChar(int p, byte[] data) {
        return (char) ((data[0 + 2 * p] << 8) | (data[1 + 2 * p] & 0xff));
    }

    public final void writeChar(int p, byte[] data, int v) {
        data[0 + 2 * p] = (byte) ((v >> 8) & 0xFF);
        data[1 + 2 * p] = (byte) ((v >> 0) & 0xFF);
    }

    /**
     * Loads the tables, inserts score into the current car's column before the first larger time
     * and shifts the rest down, then saves and frees the tables. A score no better than all five
     * leaves the column unchanged, but the tables are still saved.
     */
    public final void insertHighScore() {
        loadHighScores();
        long[] tmpt = new long[5];
        String[] tmpn = new String[5];
        for (int i = 0; i < 5; i++) {
            tmpt[i] = hiscoreTimes[i][league];
            tmpn[i] = hiscoreNames[i][league];
        }
        for (int i = 0; i < 5; i++) {
            if (tmpt[i] > score) {
                hiscoreTimes[i][league] = score;
                hiscoreNames[i][league] = playerName;
                for (int j = i + 1; j < 5; j++) {
                    hiscoreTimes[j][league] = tmpt[j - 1];
                    hiscoreNames[j][league] = tmpn[j - 1];
                }
                break;
            }
        }
        saveHighScores();
        releaseHighScores();
    }

    public final void checkSound(int num) {
        if (soundOn && !hiddenWhileRunning) {
            hiddenWhileRunning = false;
        }
    }

    /**
     * In wordPieces[0][pos], row 0 is skipped, and each later row is {srcX, srcY, w, h, dx, dy} in
     * ziImage. Pieces are centred on x by their summed width and anchored bottom-left; pos 2 has
     * widths 23 and 11, so it starts at x - 17.
     */
    private void drawWord(Graphics g, int pos, int x, int y) {
        int totalWidth = 0;
        for (int i = 1; i < wordPieces[0][pos].length; i++) {
            totalWidth += wordPieces[0][pos][i][2];
        }
        for (int i = 1; i < wordPieces[0][pos].length; i++) {
            g.drawRegion(ziImage, wordPieces[0][pos][i][0], wordPieces[0][pos][i][1],
                    wordPieces[0][pos][i][2], wordPieces[0][pos][i][3], Sprite.TRANS_NONE,
                    x + wordPieces[0][pos][i][4] - totalWidth / 2, y + wordPieces[0][pos][i][5], 36);
        }
    }
}
