/*
 * Runs a lane-defence game on a MIDP Canvas. A background thread (run) asks for a repaint about
 * every 50 ms, and each paint goes into renderFrame, which samples the keys and then draws and
 * advances the screen that the int `screen` selects. Key and pointer callbacks only write static
 * bit masks, which renderFrame turns into one-frame presses that isKeyPressed reads. The battle
 * screen (0) steps through phases 0 to 3: pick cards, slide the panel away, count down, then play.
 * Each play frame ticks cooldowns, places units on plantGrid, spawns walkers into zombieLanes,
 * moves projectiles in bulletLanes and checks for a win or a loss. Progress is kept in the record
 * store "game0" by saveProgress and loadProgress, which must write and read the fields in the same
 * order.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.midlet.MIDletStateChangeException;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreFullException;
import javax.microedition.rms.RecordStoreNotFoundException;
import javax.microedition.rms.RecordStoreNotOpenException;

/**
 * The canvas is both the renderer and the Runnable for its own frame thread. Most battle state
 * (grid, lanes, currency, flags) is static, so static helpers such as updatePlants,
 * damageZombiesAt and plantLevelAt can reach it without an instance.
 */
public class GameCanvas extends Canvas implements Runnable
{
    /**
     * Screen code chosen by renderFrame's switch: -2 start music prompt, -1 loading, 0 battle, 2
     * title, 3 main menu, 4 music setting, 5 mode choice, 7 help, 8 in-game menu, 11 quit prompt,
     * 12 pause, 13 level choice, 14 win, 15 loss, 16 back-to-menu prompt, 17 gallery, 18 shop. A
     * code with no case gets only the black clear and the flash overlay.
     */
    private int screen;
    /**
     * Every layout position is computed from these fixed 240 by 320 values, not from the size the
     * canvas reports at run time.
     */
    private static int screenWidth = 240;
    private static int screenHeight = 320;
    /**
     * run() asks for the same font again before the
     * first frame.
     */
    private static Font font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    /**
     * Set by pauseGame when the canvas is hidden and cleared by showNotify. While it is set, run
     * keeps looping but requests no repaints, so no frame logic runs.
     */
    private boolean paused;
    /**
     * Input lock counted in frames. While it is above zero, keyPressed, keyRepeated and the
     * pointer press and drag callbacks drop input. run counts it down once per running frame,
     * starting a battle sets it to 10, and drawBoardPanel drops it to 0 once the card panel has
     * slid away.
     */
    private static int transitionFrames;
    private long frameStartTime;
    /**
     * Frame length in milliseconds. Every frame-count table below divides a millisecond value by
     * it, e.g. 8000 / 50 = 160 frames. It must stay declared above those tables, because static
     * initializers run in textual order.
     */
    private static long frameDelayMs = 50L;
    /**
     * True once setMusicPlaying has been asked to play and not since asked to stop. musicEnabled
     * holds the answer from the start prompt and is applied once, after loading.
     */
    private boolean musicPlaying = false;
    private boolean musicEnabled = false;
    /**
     * Counts battle frames in phase 3 only. resetGame zeroes it. The free currency drip, the timed
     * waves in triggerLevelWaves and the level-end test in updateZombies all read it.
     */
    private long elapsedTicks = 0L;

    /**
     * The grid is 9 columns by 5 rows of 27 by 33 pixel cells, with its top-left at (82, 36)
     * relative to the ground image; mapOffsetX is added when drawing. Its right edge is at 82 + 9
     * * 27 = 325, so new walkers appear at 325 + 30 = 355.
     */
    public static int gridCols = 9;            // 网格列数
    public static int gridRows = 5;            // 网格行数
    public static int gridX = 82;             // 网格X坐标
    public static int gridY = 36;             // 网格Y坐标
    public static int cellWidth = 27;          // 格子宽度
    public static int cellHeight = 33;         // 格子高度

    /**
     * Board cursor cell. In phase 3 cursorRow is forced to 2 on level 1, and drawLawn scrolls the
     * field to keep cursorCol in view.
     */
    private int cursorCol;
    private int cursorRow;                    // 光标行列
    /**
     * 0 while the board cursor moves, 1 while the card picker in the bottom panel is open. The
     * right soft key closes the picker.
     */
    private int placingMode;
    /**
     * Card ids chosen for the battle, 1-based, with 0 meaning empty. toggleSlot keeps the chosen
     * ids packed at the front, so loops that stop at the first 0 still see every chosen card. Nine
     * entries fill panel cells 0 to 8, which leaves cell 9 for the remove card.
     */
    private int[] plantSlots = new int[9]; // 底部卡槽（9个）
    /**
     * One Vector of Bullet walkers per row, one Vector of Tower projectiles per row in
     * bulletLanes, and the Shooter effects in effects. The lane arrays exist from class load, but
     * their Vectors are created only in resetGame, so no battle frame may run before resetGame.
     */
    static Vector[] zombieLanes = new Vector[gridRows];
    // 每行僵尸列表
    static Vector[] bulletLanes = new Vector[gridRows];
    // 每行子弹列表
    private Vector effects = new Vector();
    // 特效列表

    private int introTimer;
    /**
     * Mode-choice row: 0 for campaign, 1 for survival.
     */
    private int menuIndex = 0;
    /**
     * Selects the device key-code table keyToMask uses. It starts at 1.
     */
    private static int keyProfile = 1;
    /**
     * Mask of the key currently held. Callbacks overwrite it rather than OR into it, so only the
     * most recent key counts as held.
     */
    private static int keysHeld = 0;
    /**
     * Masks that went from released to held at the last frame sample. isKeyPressed reads only this
     * field, so each press acts on exactly one frame.
     */
    private static int keysPressed = 0;
    /**
     * Held mask as of the last sample. It is used to detect new presses and, in keyReleased, to
     * tell whether a frame has already seen the key.
     */
    private static int prevKeyState = 0;
    /**
     * Releases that arrived before any frame sampled the key. renderFrame clears them from
     * keysHeld right after sampling.
     */
    private static int keysReleased = 0;
    /**
     * Top of the shop list. The highlight bar, item rows and description box are laid out from it
     * in steps of the font height plus 4.
     */
    private int shopListY = 40;
    /**
     * shopIndex is the shop row, 0 to 3. settingsIndex is the in-game menu row, 0 to 4.
     */
    private int shopIndex;
    private int settingsIndex;
    // 植物描述列表
    private String[] plantDescriptions = {"你廉价的可靠防线，他们射出火球攻击敌人。", "为你采集竹子的熊猫妹子，尝试尽量多的采集吧！", "熊猫族节庆时燃放的鞭炮，战争时同样可以用来抵御外敌。"
            ,
            "熊猫族初级战士坚硬的外壳足以承受一般巨人的攻击。", "熊猫兵器师用酒坛子做成了炸弹，放置后需要一定时间才会爆炸。", "冰法师，发出冰法球来攻击敌人，有减速效果。",
            "虽然不用武器，但武僧可以运用“气”的能量夺走敌人的武器，不过他们可是很脆弱的！", "牧师熊猫可以祝福身后的友方单位，攻击力变为原来的双倍！", "大哥出马，一个顶俩！高级采集熊猫可以收集更多的竹子。",
            "熊猫族的射手。", "熊猫族的神射手，可以同时向上中下3条线发射弓箭。", "宗师级的法师，每次发出普通火球、冰球和大火球各一颗，同样受到牧师熊猫的影响。",
            "一次可以发出4颗火球的射手。", "经过长时间磨练的战士，最终成为了高级战士，也更抗打。", "竹子炸弹，威力巨大，可以崩走一切敌人。"};
    /**
     * Coins spent in the shop and persisted by saveProgress. grantReward adds 300 for each
     * campaign win from level 12 on.
     */
    private static int coins = 0;

    /**
     * Set by updateZombies and read at the end of phase 3. resetGame clears both flags before a
     * new battle.
     */
    private static boolean levelComplete = false;
    private static boolean gameOver = false;
    /**
     * Units placed on the board, indexed [row][column], with null for an empty cell. resetGame
     * replaces the whole array, and updatePlants nulls a unit whose state becomes 2.
     */
    public static Enemy[][] plantGrid = new Enemy[gridRows][gridCols];

    /**
     * Picker position in the bottom panel. selectSlot runs from 0 to 9, five to a row, so
     * selectCol = slot % 5 and selectRow = slot / 5. Slot 9 is the remove card.
     */
    private int selectCol, selectRow;
    private int selectSlot;

    // cards and icons

    private static int cardWidth;
    /**
     * cardWidth, declared just above, and cardHeight are read from card_blank.png during loading.
     * Every card grid, panel and highlight is sized from them.
     */
    private static int cardHeight;
    /**
     * There are plantCount cards. plantUnlocked is indexed by card id - 1 and persisted, and
     * resetGame always sets entry 0.
     */
    private static int plantCount = 15;
    private static boolean[] plantUnlocked = new boolean[plantCount];
    /**
     * When bought, raises each blast in updatePlants by 10, e.g. from 40 to 50.
     */
    public static boolean fireBoostBought = false; // 超级火药是否已购买
    /**
     * Cost indexed by card id - 1, subtracted from sunCount when the card is placed; e.g. card 1
     * costs 100 and card 15 costs 500.
     */
    private static int[] plantCosts = {100, 50, 150, 50, 25, 175, 100, 175, 150, 200, 275, 350, 325, 200, 500};
    public static int[] plantHitPoints = {6, 4, 100, 30, 100, 6, 4, 10, 3, 6, 6, 6, 6, 50, 100};
    /**
     * Wait before a card can be placed again, indexed by card id - 1, in frames: 8000 / 50 = 160
     * frames, or 8 seconds. Placing a card copies the value into plantCooldownLeft for its slot.
     */
    private static int[] plantCooldowns = {8000 / (int) frameDelayMs, 8000 / (int) frameDelayMs, 45000 / (int) frameDelayMs, 40000 / (int) frameDelayMs,
            30000 / (int) frameDelayMs, 8000 / (int) frameDelayMs, 8000 / (int) frameDelayMs, 12000 / (int) frameDelayMs,
            20000 / (int) frameDelayMs, 12000 / (int) frameDelayMs, 20000 / (int) frameDelayMs, 20000 / (int) frameDelayMs,
            20000 / (int) frameDelayMs, 50000 / (int) frameDelayMs, 99000 / (int) frameDelayMs};
    public static int[] spawnDelays = new int[15];

    static {
        // Frame counts are assigned for indices 0 to 13 except 2 and 4, e.g. 20000 / 50 = 400
        // frames. Indices 2, 4 and 14 keep their default of 0.
        spawnDelays[0] = 1000 / (int) frameDelayMs;
        spawnDelays[1] = 20000 / (int) frameDelayMs;
        spawnDelays[3] = 999000 / (int) frameDelayMs;
        spawnDelays[5] = 1000 / (int) frameDelayMs;
        spawnDelays[6] = 15000 / (int) frameDelayMs;
        spawnDelays[7] = 999000 / (int) frameDelayMs;
        spawnDelays[8] = 20000 / (int) frameDelayMs;
        spawnDelays[9] = 1000 / (int) frameDelayMs;
        spawnDelays[10] = 1000 / (int) frameDelayMs;
        spawnDelays[11] = 1000 / (int) frameDelayMs;
        spawnDelays[12] = 1000 / (int) frameDelayMs;
        spawnDelays[13] = 999000 / (int) frameDelayMs;
    }

    private static int initialSlotCount = 8;
    /**
     * These per-kind tables are indexed by a walker's level. The code compares level + 1 with the
     * 1-based kinds used in waveTables and the wave lists, so kind 9 reads index 8.
     */
    public static int[] zombieHealth = {8, 16, 28, 16, 32, 6, 24, 8, 64};
    /**
     * updateZombies marks a walker disarmed once its health is at or below this value. Index 0
     * holds -1, so that kind never disarms through damage: health at or below 0 takes the dying
     * branch first.
     */
    public static int[] hitThresholds = {-1, 8, 8, 8, 8, 6, 24, 8, 64};
    /**
     * Health removed from the attacked grid unit each time the walker's attack animation finishes.
     * For example, index 5 (kind 6) deals 99 in its single strike.
     */
    public static int[] plantDamage = {1, 1, 1, 1, 2, 99, 2, 1, 3};
    /**
     * Kind pool per level, indexed level - 1. There are 31 entries, so survival (level 31) reads
     * the last one. After the first three spawns, spawnZombies picks one entry uniformly, so
     * repeated kinds are more likely. Level 4's pool holds seven 1s and three 2s, so it gives kind
     * 1 seven times in ten.
     */
    private static int[][] waveTables = {{1}, {1}, {1}, {1, 1, 1, 1, 1, 1, 1, 2, 2, 2}, {1, 1, 1, 2, 2}, {1, 2},
            {1, 1, 1, 1, 1, 2, 2, 2, 3, 3}, {1, 1, 1, 1, 1, 2, 2, 2, 3, 3}, {1, 1, 1, 1, 2, 2, 2, 3, 3, 3},
            {1, 1, 1, 2, 2, 2, 3, 3, 3, 6}, {1, 2, 3, 6}, {1, 2, 3, 4, 6}, {1, 1, 2, 2, 3, 3, 3, 4, 4, 6},
            {1, 1, 2, 2, 2, 3, 3, 3, 5, 5}, {1, 1, 2, 2, 2, 3, 3, 3, 5, 5}, {1, 1, 2, 3, 3, 5, 5, 6, 6, 7},
            {1, 1, 2, 3, 3, 5, 5, 6, 6, 7}, {1, 1, 2, 3, 3, 5, 6, 6, 7, 7}, {1, 3, 3, 4, 4, 5, 5, 5, 6, 6}, {1, 2},
            {1, 1, 2, 3, 3, 5, 6, 6, 7, 7}, {1, 2, 2, 3, 3, 3, 2, 2, 5, 5},
            {1, 1, 1, 2, 2, 2, 2, 3, 3, 3, 3, 5, 5, 5, 5, 7, 7, 7, 7, 9},
            {1, 1, 1, 2, 2, 2, 2, 3, 3, 3, 3, 5, 5, 5, 5, 7, 7, 7, 7, 9}, {1, 2, 2, 3, 3, 4, 4, 6, 6, 9},
            {1, 1, 2, 2, 3, 3, 3, 3, 4, 4, 4, 4, 5, 5, 5, 7, 7, 7, 9, 9},
            {1, 1, 2, 2, 3, 3, 3, 3, 4, 4, 4, 4, 5, 5, 5, 7, 7, 7, 9, 9},
            {1, 1, 2, 2, 3, 3, 3, 3, 4, 4, 4, 4, 5, 5, 5, 7, 7, 7, 9, 9},
            {1, 1, 2, 2, 3, 3, 3, 3, 4, 4, 4, 4, 5, 5, 5, 7, 7, 7, 9, 9},
            {1, 1, 2, 2, 3, 3, 3, 3, 4, 4, 4, 4, 5, 5, 5, 7, 7, 7, 9, 9},
            {1, 1, 2, 2, 3, 3, 3, 3, 4, 4, 4, 4, 5, 5, 5, 7, 7, 7, 9, 9}};
    /**
     * Minimum battle length per campaign level in frames, indexed level - 1. Level 1 gets 60000 /
     * 50 = 1200 frames, one minute. Survival has no entry, and updateZombies skips the check for
     * level 31.
     */
    private static long[] levelDurations = {60000L / frameDelayMs, 300000L / frameDelayMs, 300000L / frameDelayMs,
            300000L / frameDelayMs, 360000L / frameDelayMs, 420000L / frameDelayMs, 540000L / frameDelayMs,
            420000L / frameDelayMs, 540000L / frameDelayMs, 420000L / frameDelayMs, 540000L / frameDelayMs,
            480000L / frameDelayMs, 420000L / frameDelayMs, 300000L / frameDelayMs, 300000L / frameDelayMs,
            420000L / frameDelayMs, 420000L / frameDelayMs, 540000L / frameDelayMs, 300000L / frameDelayMs,
            180000L / frameDelayMs, 360000L / frameDelayMs, 420000L / frameDelayMs, 540000L / frameDelayMs,
            420000L / frameDelayMs, 420000L / frameDelayMs, 540000L / frameDelayMs, 540000L / frameDelayMs,
            300000L / frameDelayMs, 540000L / frameDelayMs, 600000L / frameDelayMs};

    private int spareX = 0;
    private int spareY = 0;
    /**
     * Top-left of the card panel, used by drawBoardPanel and drawGallery. panelReset makes the
     * next drawBoardPanel start the panel one panel height above the screen.
     */
    private int panelX = 0;
    private int panelY = 0;
    private boolean panelReset;
    /**
     * Screen flash and shake, both started by the last card's action in updatePlants. drawFlash
     * whitens the screen on even ticks up to flashDuration. renderFrame shifts the whole frame by
     * random.nextInt() % 5, which is -4 to 4 pixels on each axis, for shakeDuration frames.
     */
    private static boolean flashActive;
    private static int flashTicks;
    private static int flashDuration;
    private static boolean shakeActive;
    private static int shakeTicks;
    private static int shakeDuration;

    /**
     * Battle currency spent on cards. resetGame sets it to 50, phase 3 adds 25 every 200 frames,
     * and collector units add more.
     */
    public static int sunCount = 50;
    /**
     * Card cursor, 0 to 14, shared by the selection panel and the gallery. blinkFrame cycles 0 to
     * 6 for the highlight, which is drawn only on values 2 to 5.
     */
    private int cursorIndex;
    private int blinkFrame;
    /**
     * Battle sub-state: 0 choose cards, 1 slide the panel away, 2 count down, 3 play. resetGame
     * sets 0, and drawBoardPanel moves from 1 to 2.
     */
    private static int phase = 0;
    /**
     * Horizontal scroll of the field, 0 or negative. Every field element adds it to its x when
     * drawn.
     */
    public static int mapOffsetX = 0;
    /**
     * menuRow is the main-menu row, 0 to 5. menuBob cycles -2 to 3, and its absolute value pushes
     * both pointer halves outward so they bounce.
     */
    private int menuRow, menuBob = -2;
    /**
     * waveSpawns is the kind list of the current timed wave and waveDelay the gap in ms between
     * its spawns. waveIndex is the next entry, waveTick counts frames since the last spawn, and
     * warningTimer holds the frames left on the banner.
     */
    private int[] waveSpawns;
    private int waveDelay;
    private int warningTimer;
    private int waveIndex = 0;
    private int waveTick = 0;
    private boolean waveActive = false;
    /**
     * 1 to 30 for campaign levels, 31 for survival. It selects the wave pool, the duration and the
     * timed waves.
     */
    private int level = 2;
    /**
     * Highest level the level choice allows. It is persisted, raised on a win and capped at 30.
     */
    private static int unlockedLevel = 1;
    /**
     * spawnedCount counts spawns from spawnZombies, spawnInterval is the current gap in frames,
     * and spawnTimer counts frames since the last spawn.
     */
    private int spawnedCount;
    private int spawnInterval;
    private int spawnTimer = 1000;
    /**
     * Level shown on the level-choice screen. It starts at unlockedLevel each time the mode choice
     * opens that screen.
     */
    private int selectedLevel = 1;

    /**
     * Parallel to plantSlots by slot: frames left before the slot can be placed again, and whether
     * it is blocked now by cooldown or by cost.
     */
    private int[] plantCooldownLeft = new int[9];
    private boolean[] plantCantAfford = new boolean[9];
    /**
     * Walkers removed during the current survival game. bestKills is the persisted record and is
     * updated as soon as it is beaten.
     */
    private int killCount;
    private static int bestKills = 0;
    /**
     * Artwork loaded once by the loading screen. Each TileSheet pairs an image with its animation
     * data for the Animator objects of units, walkers, projectiles and effects.
     */
    private static Image backgroundImage, menuImage, numImage, numSmallImage, shadeImage, fingerImage, goImage;
    static Image iceImage;
    private static Image groundImage;
    private Image titleImage;
    public static Image plantSheet, zombieSheet;
    public static TileSheet plantAnimSet, zombieAnimSet;
    static TileSheet[] bulletAnimSets;
    private static Image[] bulletImages = new Image[4];
    private static Image specialImage;
    private static Random random = new Random();
    static TileSheet specialAnimSet;
    /**
     * Created on the first request to play. musicWasOn remembers whether music was playing when
     * the pause screen was entered, so leaving the pause screen can restore it.
     */
    private MidiPlayer bgMusic;
    private boolean musicWasOn = false;
    /**
     * Cleared only by the quit prompt. run then leaves its loop and destroys the app.
     */
    private boolean running = true;
    /**
     * setScreen sets previousScreen for the screens that go back. enterPauseScreen sets
     * savedScreen for the pause screen.
     */
    private int previousScreen = 0;
    private int savedScreen = 0;

    static {
        // Four projectile animation sets, indexed by a projectile's level, 0 to 3.
        bulletAnimSets = new TileSheet[4];
    }

    /**
     * Maps a key code to a bit mask. Navigation and soft-key codes are compared by absolute value,
     * so -5 and 5 match alike, and are looked up in the keyProfile table. A code not found there
     * falls through to the shared table for the MIDP number, star and pound keys. An unmapped code
     * gives 0, which no isKeyPressed test matches.
     */
    private static int keyToMask(int keyCode) {
        switch (keyProfile) {
            case 1:
                switch (Math.abs(keyCode)) {
                    case 1:
                        // Each navigation mask also carries the bit of a number key: 1028 = 1024 |
                        // 4, and 4 is the mask of key 2 (code 50). So isKeyPressed(1028) is true
                        // for either the navigation code or key 2. The same holds for 2304 with
                        // key 8, 4112 with key 4, 8256 with key 6 and 16416 with key 5.
                        return 1028;
                    case 2:
                        return 2304;
                    case 3:
                        return 4112;
                    case 4:
                        return 8256;
                    case 5:
                        return 16416;
                    case 6:
                        // 32768 and 65536 are the masks every screen reads for its left and right
                        // soft-key actions, matching the labels drawn in the bottom corners.
                        return 32768;
                    case 7:
                        return 65536;
                }
                break;
            case 2:
                switch (Math.abs(keyCode)) {
                    case 1:
                        return 1028;
                    case 2:
                        return 4112;
                    case 5:
                        return 8256;
                    case 6:
                        return 2304;
                    case 20:
                        return 16416;
                    case 21:
                        return 32768;
                    case 22:
                        return 65536;
                }
                break;
            case 3:
                switch (Math.abs(keyCode)) {
                    case 1:
                        return 1028;
                    case 2:
                        return 2304;
                    case 3:
                        return 4112;
                    case 4:
                        return 8256;
                    case 5:
                        return 16416;
                    case 21:
                        return 32768;
                    case 22:
                        return 65536;
                }
                break;
            default:
                break;
        }
        // Number, star and pound keys are the same for every profile
        switch (Math.abs(keyCode)) {
            case 35:
                return 524288;
            case 42:
                return 262144;
            case 48:
                return 1;
            case 49:
                return 2;
            case 50:
                return 4;
            case 51:
                return 8;
            case 52:
                return 16;
            case 53:
                return 32;
            case 54:
                return 64;
            case 55:
                return 128;
            case 56:
                return 256;
            case 57:
                return 512;
            default:
                return 0;
        }
    }

    public final void keyPressed(int k) {
        // Presses made during a transition are dropped, so keys pressed while the card panel
        // slides away do nothing.
        if (transitionFrames > 0) return;
        keysHeld = keyToMask(k);
    }

    public final void keyReleased(int k) {
        int mask = keyToMask(k);
        // A key released after a frame has already sampled it is dropped from the held mask. A key
        // released before any frame sampled it stays in keysHeld, so a quick tap still shows up as
        // one press on the next frame, and renderFrame drops it after sampling it.
        if ((prevKeyState & mask) != 0) {
            keysHeld &= ~mask;
        } else {
            keysReleased |= mask;
        }
    }

    protected final void pointerDragged(int px, int py) {
        if (transitionFrames > 0) return;
        // A touch in the bottom-left 35 by 40 corner acts as key code 6, and one in the
        // bottom-right corner as code 7. Under profile 1 these give the soft-key masks 32768 and
        // 65536.
        if (px > 0 && px < 35 && py > screenHeight - 40 && py < screenHeight) {
            keysHeld = keyToMask(6);
        }
        if (px < screenWidth && px > screenWidth - 35 && py > screenHeight - 40 && py < screenHeight) {
            keysHeld = keyToMask(7);
        }
    }

    protected final void pointerPressed(int px, int py) {
        if (transitionFrames > 0) return;
        if (px > 0 && px < 35 && py > screenHeight - 40 && py < screenHeight) {
            keysHeld = keyToMask(6);
        }
        if (px < screenWidth && px > screenWidth - 35 && py > screenHeight - 40 && py < screenHeight) {
            keysHeld = keyToMask(7);
        }
    }

    /**
     * Ends a corner tap the way keyReleased ends a key tap.
     */
    protected final void pointerReleased(int px, int py) {
        // Both corner codes are released whatever the release position.
        keyReleased(6);
        keyReleased(7);
    }

    private static boolean isKeyPressed(int keyMask) {
        // Any shared bit counts, so a mask with several bits matches any of them, and -1 (all bits
        // set) matches any mapped key.
        if ((keysPressed & keyMask) != 0) return true;
        return false;
    }

    public final void keyRepeated(int k) {
        if (transitionFrames > 0) return;
        // A repeat sets the same mask again. prevKeyState already holds it, so renderFrame reports
        // no new press and holding a key never repeats an action.
        keysHeld = keyToMask(k);
    }

    private void renderFrame(Graphics g) {
        // Edge detection: a bit counts as pressed only if it is held now and was not held at the
        // previous sample. For example, a key mapped to 16416 held for three frames gives
        // keysPressed 16416 on the first frame and 0 on the next two.
        keysPressed = ~prevKeyState & keysHeld;
        prevKeyState = keysHeld;
        // Deferred releases are applied only after the sample, so a tap shorter than a frame still
        // counts once.
        keysHeld &= ~keysReleased;
        keysReleased = 0;
        g.setFont(font);
        // Clears to black and resets any clip left by clipped drawing earlier.
        clearScreen(g, 0);
        if (shakeActive) {
            // The shake offset is applied before anything is drawn, so it moves the whole frame.
            // The flash at the end is drawn over everything.
            if (shakeTicks < shakeDuration) {
                g.translate(random.nextInt() % 5, random.nextInt() % 5);
                shakeTicks++;
            } else {
                shakeActive = false;
                shakeDuration = 0;
                shakeTicks = 0;
                g.translate(0, 0);
            }
        }

        switch (screen) {
            case -2: {
                g.setColor(16777215);
                // The start prompt runs before any image is loaded, so it draws text only. The
                // left soft key turns music on and the right one off, and either goes to loading.
                g.drawString("是否开启音乐", screenWidth / 2 - font.stringWidth("是否开启音乐") / 2, screenHeight / 2 - font.getHeight(), 0);
                g.drawString("是", 4, screenHeight - 4 - font.getHeight(), 0);
                g.drawString("否", screenWidth - 4 - font.stringWidth("否"), screenHeight - 4 - font.getHeight(), 0);
                if (isKeyPressed(32768)) {
                    musicEnabled = true;
                    screen = -1;
                }
                if (isKeyPressed(65536)) {
                    musicEnabled = false;
                    screen = -1;
                }
                break;
            }
            case -1: {
                // The loads below run inside this same paint call, so this message appears only
                // after this paint returns and is replaced on the next frame.
                clearScreen(g, 0);
                g.setColor(16777215);
                g.drawString("读取中。。。", (screenWidth - font.stringWidth("读取中。。。")) / 2, screenHeight / 2, 0);
                // A non-null groundImage skips all the loads on later passes through this screen.
                if (groundImage == null) {
                    try {
                        backgroundImage = Image.createImage("res/bg.png");
                        groundImage = Image.createImage("res/ground.png");
                        menuImage = Image.createImage("res/menu.png");
                        numImage = Image.createImage("res/num.png");
                        numSmallImage = Image.createImage("res/num2.png");
                        shadeImage = Image.createImage("res/shadle.png");
                        fingerImage = Image.createImage("res/finger.png");
                        cardBlankImage = Image.createImage("res/card_blank.png");
                        // Card size comes from the blank card image, so every card layout depends
                        // on that file's dimensions.
                        cardWidth = cardBlankImage.getWidth();
                        cardHeight = cardBlankImage.getHeight();
                        cardPlantImage = Image.createImage("res/card_plant.png");
                        cardUnknownImage = Image.createImage("res/card_unknow.png");
                        cardAltImage = Image.createImage("res/card_chan.png");
                        sunshineFrameImage = Image.createImage("res/sunshine_kuang.png");
                        goImage = Image.createImage("res/go.png");
                        iceImage = Image.createImage("res/ice.png");
                        titleImage = Image.createImage("res/title.png");
                        plantSheet = Image.createImage("res/plant_img.png");
                        plantAnimSet = new TileSheet();
                        plantAnimSet.load("/res/plant_anm.anim",
                                plantSheet);
                        new Animator(plantAnimSet, plantSheet);
                        zombieSheet = Image.createImage("res/zombie_img.png");
                        zombieAnimSet = new TileSheet();
                        zombieAnimSet.load("/res/zombie_anm.anim",
                                zombieSheet);

                        new Animator(zombieAnimSet, zombieSheet);
                        // Level 3 projectiles reuse bullet0's image and animation. Levels 0 to 2
                        // load the files with their own number.
                        for (int idx = 0; idx < bulletImages.length; idx++) {
                            if (idx == 3) {
                                bulletImages[3] = Image.createImage("res/bullet0.png");
                                bulletAnimSets[3] = new TileSheet();
                                bulletAnimSets[3].load("/res/bullet0.anim",
                                        bulletImages[3]);
                            } else {
                                bulletImages[idx] = Image.createImage("res/bullet" + idx + ".png");
                                bulletAnimSets[idx] = new TileSheet();
                                bulletAnimSets[idx].load("/res/bullet" + idx + ".anim",
                                        bulletImages[idx]);
                            }
                        }

                        specialImage = Image.createImage("/res/e.png");
                        specialAnimSet = new TileSheet();
                        specialAnimSet.load("/res/e.anim", specialImage);
                    } catch (IOException err) {
                    }
                }

                // After loading: read the save, check the purchase store, apply the music answer
                // and go to the title. setScreen records -1 as the previous screen.
                loadProgress();
                hasPurchaseRecord();
                setMusicPlaying(musicEnabled);
                setScreen(2);
                break;
            }
            case 0: {
                drawLawn(g);
                switch (phase) {
                    case 0: {
                        // Phase 0 starts by scrolling the field left 10 pixels a frame until the
                        // ground image's right edge meets the screen's. The offset then settles at
                        // 240 minus the image width.
                        if (mapOffsetX + groundImage.getWidth() > screenWidth + 10) {
                            setOffsetX(mapOffsetX -= 10);
                        } else {
                            setOffsetX(mapOffsetX = screenWidth - groundImage.getWidth());
                        }
                        drawBoardPanel(g);
                        blinkFrame += 1;
                        if (blinkFrame == 7) {
                            blinkFrame = 0;
                        }

                        // cursorIndex moves by 1 across or by 5 down a five-column grid of 15
                        // cards.
                        if (isKeyPressed(8256)) {
                            cursorIndex += 1;
                            TextUtil.reset();
                        }

                        if (isKeyPressed(4112)) {
                            cursorIndex -= 1;
                            TextUtil.reset();
                        }

                        if (isKeyPressed(1028)) {
                            cursorIndex -= 5;
                            TextUtil.reset();
                        }

                        if (isKeyPressed(2304)) {
                            cursorIndex += 5;
                            TextUtil.reset();
                        }

                        // Wrap rules, traced: from 2, up gives -3, plus 20 is 17, clamped to 14.
                        // From 12, down gives 17, minus 20 is -3, clamped to 0.
                        if (cursorIndex < 0) {
                            cursorIndex += 20;
                            if (cursorIndex >= plantCount) {
                                cursorIndex = plantCount - 1;
                            }
                        }

                        if (cursorIndex >= plantCount) {
                            cursorIndex -= 20;
                            if (cursorIndex < 0) {
                                cursorIndex = 0;
                            }
                        }

                        // Only unlocked cards can be toggled. toggleSlot adds the id cursorIndex +
                        // 1, or removes it if it is already chosen.
                        if (isKeyPressed(16416)) {
                            if (plantUnlocked[cursorIndex]) {
                                toggleSlot(cursorIndex + 1);
                            }
                        }

                        // Highlight cell: column cursorIndex % 5 and row cursorIndex / 5, with
                        // cards 2 pixels apart and 3 pixels in from the screen corner, where the
                        // panel rests once it has slid in.
                        int cellX = 3 + cursorIndex % 5 * (2 + cardWidth);
                        int cellY = 3 + cursorIndex / 5 * (2 + cardHeight);
                        // Blink: frames 2 and 3 draw an inner double outline, 4 and 5 an outer
                        // one, and 0, 1 and 6 draw nothing, so the highlight pulses over seven
                        // frames.
                        switch (blinkFrame) {
                            case 2:
                            case 3:
                                g.setColor(50175);
                                g.drawRect(cellX, cellY, cardWidth - 1, cardHeight - 1);
                                g.drawRect(cellX + 1, cellY + 1, cardWidth - 3, cardHeight - 3);
                                break;
                            case 4:
                            case 5:
                                g.setColor(65509);
                                g.drawRect(cellX, cellY, cardWidth - 1, cardHeight - 1);
                                g.drawRect(cellX - 1, cellY - 1, cardWidth + 1, cardHeight + 1);
                        }

                        drawBottomPanel(g);
                        g.setColor(16777215);
                        g.drawString("开始", 4, screenHeight - font.getHeight() - 4, 0);
                        g.drawString("返回", screenWidth - 4 - font.stringWidth("返回"), screenHeight - font.getHeight() - 4, 0);
                        g.drawString("【5】键选择熊猫", (screenWidth - font.stringWidth("【5】键选择熊猫")) / 2, screenHeight - font.getHeight() - 4, 0);
                        // The battle starts only when at least one card is chosen.
                        // transitionFrames locks input for up to 10 frames, and the return skips
                        // the rest of this frame, including the flash overlay.
                        if (isKeyPressed(32768) && plantSlots[0] != 0) {
                            phase = 1;
                            transitionFrames = 10;
                            return;
                        }

                        // Back goes to the mode choice with campaign highlighted.
                        if (isKeyPressed(65536)) {
                            setScreen(5);
                            menuIndex = 0;
                            return;
                        }
                        break;
                    }
                    case 1: {
                        // Phase 1 scrolls the field back right 10 pixels a frame to offset 0,
                        // while drawBoardPanel slides the panel up and then moves on to phase 2.
                        mapOffsetX = mapOffsetX < 0 ? mapOffsetX + 10 : 0;
                        drawBoardPanel(g);
                        drawBottomPanel(g);
                        break;
                    }
                    case 2: {
                        // Countdown: ticks 1-10, 11-20 and 21-30 each show one region of goImage.
                        // A smaller region is drawn on each group's first and last tick and a
                        // larger one on the ticks between. Tick 31 starts play.
                        introTimer += 1;
                        if (introTimer == 1 || introTimer == 10) {
                            drawClippedImage(g, goImage, screenWidth / 2 - 13, screenHeight / 3 - 24, 0, 70, 26, 48);
                        } else if (introTimer == 11 || introTimer == 20) {
                            drawClippedImage(g, goImage, screenWidth / 2 - 15, screenHeight / 3 - 24, 47, 73, 31, 48);
                        } else if (introTimer == 21 || introTimer == 30) {
                            drawClippedImage(g, goImage, screenWidth / 2 - 10, screenHeight / 3 - 22, 26, 73, 21, 45);
                        } else {
                            if (introTimer > 1 && introTimer < 10) {
                                drawClippedImage(g, goImage, screenWidth / 2 - 19, screenHeight / 3 - 35, 0, 0, 39, 70);
                            } else if (introTimer > 11 && introTimer < 20) {
                                drawClippedImage(g, goImage, screenWidth / 2 - 23, screenHeight / 3 - 36, 40, 0, 46, 73);
                            } else {
                                if (introTimer > 21 && introTimer < 30) {
                                    drawClippedImage(g, goImage, screenWidth / 2 - 16, screenHeight / 3 - 34, 86, 0, 32, 68);
                                }
                            }
                        }
                        if (introTimer == 31) {
                            phase = 3;
                        }
                        drawBottomPanel(g);
                        break;
                    }
                    case 3: {
                        // Free bamboo every ten seconds
                        elapsedTicks += 1L;
                        // 10000 / 50 = 200, so 25 is added on play frames 200, 400, 600 and so on.
                        if (elapsedTicks % (10000 / (int) frameDelayMs) == 0L) {
                            sunCount += 25;
                        }

                        // Level waves triggers
                        triggerLevelWaves(level);

                        // Update cooldowns
                        tickCooldowns();

                        // Update affordability
                        updateAffordability();

                        // Move the board cursor
                        if (placingMode == 0) {
                            // Each step is bounded, so the cursor stops at the grid edges instead
                            // of wrapping.
                            if (isKeyPressed(4112) && cursorCol > 0) {
                                cursorCol--;
                            }
                            if (isKeyPressed(8256) && cursorCol < gridCols - 1) {
                                cursorCol++;
                            }
                            if (isKeyPressed(1028) && cursorRow > 0) {
                                cursorRow--;
                            }
                            if (isKeyPressed(2304) && cursorRow < gridRows - 1) {
                                cursorRow++;
                            }

                            // 第一关限制放在中间行
                            if (level == 1) {
                                // Level 1 keeps the cursor on the middle row. That is also the
                                // only row drawLawn leaves unshaded and the only row spawnZombies
                                // uses.
                                cursorRow = 2;
                            }

                            // Opening the picker preselects the remove card (slot 9) on an
                            // occupied cell and the first card otherwise.
                            if (isKeyPressed(16416)) {
                                placingMode = 1;
                                if (plantGrid[cursorRow][cursorCol] == null) {
                                    selectSlot = 0;
                                } else {
                                    selectSlot = 9;
                                }
                                // 完全清空所有按键状态
                                prevKeyState = 0;
                                // Zeroing the pressed and held masks stops the picker code later
                                // in this same frame from reading the opening press as a
                                // placement.
                                keysPressed = 0;
                                keysHeld = 0;
                            }
                        }

                        // Draw cursor location
                        g.setColor(16711680);
                        // Cursor outline on the board cell, shifted by the scroll.
                        g.drawRect(
                                gridX + cursorCol * cellWidth + mapOffsetX,
                                gridY + cursorRow * cellHeight,
                                cellWidth,
                                cellHeight
                        );

                        // Bottom card panel
                        drawBottomPanel(g);

                        // Plant placement mode
                        if (placingMode == 1) {
                            // The picker moves by 1 or 5 over ten slots, and wrapping adds or
                            // subtracts 10: slot 7 moved down gives 12, then 2.
                            if (isKeyPressed(4112)) selectSlot--;
                            if (isKeyPressed(8256)) selectSlot++;
                            if (isKeyPressed(1028)) selectSlot -= 5;
                            if (isKeyPressed(2304)) selectSlot += 5;

                            if (selectSlot < 0) selectSlot += 10;
                            if (selectSlot > 9) selectSlot -= 10;
                            selectCol = selectSlot % 5;
                            selectRow = selectSlot / 5;

                            if (isKeyPressed(16416)) {
                                // The remove card empties the cell with no refund, even when the
                                // cell is already empty.
                                if (selectSlot == 9) {
                                    plantGrid[cursorRow][cursorCol] = null;
                                    placingMode = 0;
                                } else if (plantSlots[selectSlot] != 0
                                        && !plantCantAfford[selectSlot]
                                        && plantGrid[cursorRow][cursorCol] == null) {
                                    // A card is placed only from a filled slot that is affordable
                                    // and off cooldown, onto an empty cell; plantCantAfford was
                                    // refreshed earlier this frame. Placing starts the slot's
                                    // cooldown and pays the cost. Example: card 1 in slot 0 with
                                    // sunCount 150 leaves 50 and blocks slot 0 for 160 frames.
                                    plantGrid[cursorRow][cursorCol] = new Enemy(cursorCol, cursorRow, plantSlots[selectSlot]);
                                    placingMode = 0;
                                    plantCooldownLeft[selectSlot] = plantCooldowns[plantSlots[selectSlot]
                                            - 1];
                                    sunCount -= plantCosts[plantSlots[selectSlot] - 1];
                                }
                            }

                            // Picker highlight over bottom-panel cell (selectCol, selectRow),
                            // using the same seven-frame blink as the selection panel. The panel
                            // starts just below the ground image.
                            int cardPixelX = 4 + selectCol * (cardWidth + 2);
                            int cardPixelY = groundImage.getHeight() + 4 + selectRow * (cardHeight + 2);
                            blinkFrame += 1;
                            if (blinkFrame == 7) blinkFrame = 0;
                            switch (blinkFrame) {
                                case 2:
                                case 3:
                                    g.setColor(50175);
                                    g.drawRect(cardPixelX, cardPixelY, cardWidth - 1, cardHeight - 1);
                                    g.drawRect(cardPixelX + 1, cardPixelY + 1, cardWidth - 3, cardHeight - 3);
                                    break;
                                case 4:
                                case 5:
                                    g.setColor(65509);
                                    g.drawRect(cardPixelX, cardPixelY, cardWidth - 1, cardHeight - 1);
                                    g.drawRect(cardPixelX - 1, cardPixelY - 1, cardWidth + 1, cardHeight + 1);
                                    break;
                            }
                        }

                        // Update and draw plants
                        updatePlants(g);

                        // Spawn zombies
                        spawnZombies();
                        // Timed wave from startWave: one entry spawns every waveDelay / 50 frames,
                        // in list order; 2000 ms gives 40 frames. After the last entry, the wave
                        // is cleared on the following frame, which lets the level-end test pass.
                        if (waveActive) {
                            logDebug("aaa");
                            if (waveActive) {
                                int total = waveSpawns.length;
                                waveTick++;
                                if (waveIndex <= total - 1) {
                                    if (waveTick >= (int) (waveDelay / frameDelayMs)) {
                                        System.out.println(waveIndex);
                                        waveTick = 0;
                                        spawnZombie(waveSpawns[waveIndex]);
                                        waveIndex++;
                                    }
                                } else {
                                    waveActive = false;
                                    waveIndex = 0;
                                    waveTick = 0;
                                }
                            }
                            logDebug("bbb");
                        }

                        // Update zombies
                        updateZombies(g);

                        // Update bullets
                        updateBullets(g);

                        // Draw effects
                        drawEffects(g);

                        // Warning
                        drawWarning(g);

                        // Menu
                        g.setColor(16777215);
                        // The left soft key opens the in-game menu. The right one pauses, or in
                        // picker mode only closes the picker.
                        g.drawString("菜单", 4, screenHeight - font.getHeight() - 4, 0);
                        g.drawString(placingMode == 0 ? "暂停" : "取消", screenWidth - 4 - font.stringWidth("返回"), screenHeight - font.getHeight() - 4, 0);
                        if (isKeyPressed(32768)) {
                            setScreen(8);
                        }
                        if (isKeyPressed(65536)) {
                            if (placingMode == 0) {
                                // Pausing records the battle as the screen to return to and
                                // remembers whether music was on before stopping it.
                                enterPauseScreen(12);
                                musicWasOn = musicPlaying;
                                setMusicPlaying(false);
                            } else {
                                placingMode = 0;
                            }
                        }

                        // Level end checks
                        if (levelComplete) {
                            // The reward is granted before the save. resetGame reloads the save,
                            // so rewards not saved here would be lost at the next battle.
                            setScreen(14);
                            grantReward(level);
                            // A win raises the limit to the next level, never lowers it, capped at
                            // 30, and saves at once.
                            unlockedLevel = Math.max(unlockedLevel, level + 1);
                            if (unlockedLevel > 30) unlockedLevel = 30;
                            saveProgress();
                        }
                        if (gameOver) {
                            setScreen(15);
                            // Survival saves on a loss so a new bestKills is kept. A campaign loss
                            // changes nothing that is persisted.
                            if (level == 31) saveProgress();
                        }
                        break;
                    }
                }
                break;
            }
            case 2: {
                // Any mapped key leaves the title for the main menu, because the mask -1 matches
                // every bit.
                g.drawImage(titleImage, 0, 0, 0);
                g.setColor(16777215);
                g.drawString("按任意键继续", (screenWidth - font.stringWidth("按任意键继续")) / 2, screenHeight - 40, 0);
                if (isKeyPressed(-1)) {
                    setScreen(3);
                }
                break;
            }
            case 3: {
                g.drawImage(backgroundImage, 0, 0, 0);
                // menuBob runs -2, -1, 0, 1, 2, 3 and then back to -2.
                if (menuBob <= 2) {
                    menuBob += 1;
                } else {
                    menuBob = -2;
                }

                int menuX = (screenWidth - menuImage.getWidth()) / 2;
                int menuY = (screenHeight - menuImage.getHeight()) / 2;
                g.drawImage(menuImage, menuX, menuY, 0);
                // The pointer image is split in half. The left half is drawn left of the menu and
                // the right half right of it, both pushed out by |menuBob| and moved down 27
                // pixels per row.
                drawClippedImage(g, fingerImage, menuX - fingerImage.getWidth() / 2 - Math.abs(menuBob),
                        menuY + menuRow * 27, 0,
                        0, fingerImage.getWidth() / 2, fingerImage.getHeight());
                drawClippedImage(g, fingerImage, menuX + menuImage.getWidth() + Math.abs(menuBob),
                        menuY + menuRow * 27, fingerImage.getWidth() / 2, 0,
                        fingerImage.getWidth() / 2, fingerImage.getHeight());
                if (isKeyPressed(1028)) {
                    menuRow--;
                }
                if (isKeyPressed(2304)) {
                    menuRow++;
                }
                // Six rows, wrapping at both ends.
                if (menuRow < 0) {
                    menuRow = 5;
                } else if (menuRow > 5) {
                    menuRow = 0;
                }
                if (!isKeyPressed(16416)) {
                    break;
                }

                previousScreen = 3;
                // Rows: 0 mode choice, 1 music setting, 2 shop, 3 gallery, 4 help, 5 quit prompt.
                // setScreen stores 3 as previousScreen, which the music setting, help, quit prompt
                // and gallery return to.
                switch (menuRow) {
                    case 0: {
                        setScreen(5);
                        menuIndex = 0;
                        break;
                    }
                    case 1: {
                        setScreen(4);
                        break;
                    }
                    case 2: {
                        setScreen(18);
                        break;
                    }
                    case 3: {
                        setScreen(17);
                        break;
                    }
                    case 4: {
                        setScreen(7);
                        break;
                    }
                    case 5: {
                        setScreen(11);
                        break;
                    }
                }
                break;
            }
            case 4: {
                g.drawImage(backgroundImage, 0, 0, 0);
                g.setColor(16055422);
                g.drawString("是否开启音乐？", (screenWidth - font.stringWidth("是否开启音乐？")) / 2, screenHeight / 2, 0);
                g.drawString("是", 4, screenHeight - font.getHeight() - 4, 0);
                g.drawString("否", screenWidth - font.stringWidth("否") - 4, screenHeight - font.getHeight() - 4, 0);
                // Returns to the screen that opened it, either the main menu or the in-game menu.
                if (isKeyPressed(32768)) {
                    setMusicPlaying(true);
                    setScreen(previousScreen);
                }
                if (isKeyPressed(65536)) {
                    setMusicPlaying(false);
                    setScreen(previousScreen);
                }
                break;
            }
            case 5: {
                g.drawImage(backgroundImage, 0, 0, 0);
                g.setColor(149630);
                // Highlight behind the chosen mode's label; the two rows are 20 pixels apart.
                if (menuIndex == 0) {
                    g.fillRect((screenWidth - font.stringWidth("闯关模式")) / 2 - 5, screenHeight / 2 - 10 - 3, font.stringWidth("闯关模式") + 10, font.getHeight() + 6);
                } else {
                    if (menuIndex == 1) {
                        g.fillRect((screenWidth - font.stringWidth("闯关模式")) / 2 - 5, screenHeight / 2 + 10 - 3, font.stringWidth("闯关模式") + 10, font.getHeight() + 6);
                    }
                }

                g.setColor(16055310);
                g.drawString("闯关模式", (screenWidth - font.stringWidth("闯关模式")) / 2, screenHeight / 2 - 10, 0);
                g.drawString("生存模式", (screenWidth - font.stringWidth("生存模式")) / 2, screenHeight / 2 + 10, 0);
                g.drawString("确定", 4, screenHeight - font.getHeight() - 4, 0);
                g.drawString("返回", screenWidth - 4 - font.stringWidth("返回"), screenHeight - font.getHeight() - 4, 0);
                if (isKeyPressed(1028)) {
                    menuIndex = 0;
                }
                if (isKeyPressed(2304)) {
                    menuIndex = 1;
                }
                // Campaign goes to the level choice, starting at the highest unlocked level.
                // Survival sets level 31 and starts a battle at once.
                if (isKeyPressed(16416) || isKeyPressed(32768)) {
                    switch (menuIndex) {
                        case 0: {
                            setScreen(13);
                            selectedLevel = unlockedLevel;
                            break;
                        }
                        case 1: {
                            level = 31;
                            setScreen(0);
                            resetGame();
                            break;
                        }
                    }
                }
                // Back returns to the main menu.
                if (!isKeyPressed(65536)) {
                    break;
                }

                setScreen(3);
                break;
            }
            case 7: {
                // The whole help text is handed to TextUtil with a box 10 pixels in from the sides
                // and top and 50 pixels short of the bottom. The keys below call its nextPage,
                // prevPage and reset.
                TextUtil.drawText(g, "关于：\n" +
                        "发行商：示例出版社\n" +
                        "客服电话：000-00000000\n" +
                        "帮助：\n" +
                        "潘达利亚——一个美丽而富饶的地方，熊猫人是这片神奇沃土的原住民。曾经，他们是残暴的巨人种族——莫古族军阀的劳工。凭借着坚韧不拔的抗争，秘密的外交手段以及独特的空手搏斗术，熊猫人掀起了一场成功的革命，终结了莫古族的统治，并建立了繁荣千年的熊猫人帝国。\n" +
                        "游戏分为闯关和生存两种模式。每关开始前您需要选择本关要出战的熊猫人，移动光标到要选择的熊猫人卡片上按下导航中键就选定了这种熊猫人，如果再按下导航中键则取消选择该熊猫人。所有要使用的熊猫人都选择好后点击左软键开始，进入关卡。\n" +
                        "游戏开始后，先选择出战的熊猫人在战场上的位置点击导航中键，点击后光标会自动移动到屏幕下方的熊猫人列表上，选择出战的熊猫人就可以了，如果取消战场上任意位置的熊猫人，在点选了该熊猫人的地块后选择移除便丢弃成功。要注意的是每安排一个熊猫人出战都需要一定的竹子作为粮食，竹子可以通过采集熊猫和系统自动掉落来获得，多多采集竹子吧。另外，刚刚放置过的兵种要等一定的时间才可以再次放置哦。\n" +
                        "对应按键：\n" +
                        "导航键上下左右控制光标移动\n" +
                        "导航中键选择兵种；\n" +
                        "点击屏幕左下角选择系统菜单，点击屏幕右下角暂停。", 16777215, 10, 10, screenWidth - 20, screenHeight - 50);
                g.drawString("上下键翻页", screenWidth / 2 - font.stringWidth("上下键翻页") / 2, screenHeight - font.getHeight() - 4, 0);
                g.drawString("返回", screenWidth - 4 - font.stringWidth("返回"), screenHeight - font.getHeight() - 4, 0);
                if (isKeyPressed(2304) || isKeyPressed(16416)) {
                    TextUtil.nextPage();
                }
                if (isKeyPressed(1028)) {
                    TextUtil.prevPage();
                }
                if (isKeyPressed(65536)) {
                    TextUtil.reset();
                    // Leaving assigns screen directly, so previousScreen keeps its value. When the
                    // level choice opened help for level 1, that value is 0, so leaving help
                    // enters the battle.
                    screen = previousScreen;
                }
                break;
            }
            case 8: {
                g.setColor(16711680);
                // The highlight bar follows settingsIndex with the same row spacing as the labels.
                g.fillRect((screenWidth - font.stringWidth("返回游戏")) / 2 - 5, 78 + settingsIndex * (font.getHeight() + 4), font.stringWidth("返回游戏") + 10, font.getHeight() + 2);
                g.setColor(16777215);
                g.drawString("返回游戏", (screenWidth - font.stringWidth("返回游戏")) / 2, 80, 0);
                g.drawString("设  置", (screenWidth - font.stringWidth("设  置")) / 2, 80 + (font.getHeight() + 4), 0);
                g.drawString("图  鉴", (screenWidth - font.stringWidth("图  鉴")) / 2, 80 + (font.getHeight() + 4) * 2, 0);
                g.drawString("帮助关于", (screenWidth - font.stringWidth("返回游戏")) / 2, 80 + (font.getHeight() + 4) * 3, 0);
                g.drawString("回主菜单", (screenWidth - font.stringWidth("返回游戏")) / 2, 80 + (font.getHeight() + 4) * 4, 0);
                // Five rows that wrap at both ends.
                if (isKeyPressed(1028)) {
                    settingsIndex--;
                    if (settingsIndex < 0) {
                        settingsIndex = 4;
                    }
                }
                if (isKeyPressed(2304)) {
                    settingsIndex++;
                    if (settingsIndex > 4) {
                        settingsIndex = 0;
                    }
                }
                if (!isKeyPressed(16416) && !isKeyPressed(32768)) {
                    break;
                }

                // Rows: 0 resumes the battle, 1 opens the music setting, 2 the gallery, 3 help, 4
                // the back-to-menu prompt. setScreen stores 8, so the screens that go back return
                // here.
                switch (settingsIndex) {
                    case 0: {
                        setScreen(0);
                        break;
                    }
                    case 1: {
                        setScreen(4);
                        break;
                    }
                    case 2: {
                        setScreen(17);
                        break;
                    }
                    case 3: {
                        setScreen(7);
                        break;
                    }
                    case 4: {
                        setScreen(16);
                        break;
                    }
                }
                break;
            }
            case 11: {
                g.setColor(16777215);
                g.drawString("确定退出游戏？", screenWidth / 2 - font.stringWidth("确定退出游戏？") / 2, screenHeight / 2 - 20, 0);
                g.drawString("是", 4, screenHeight - 4 - font.getHeight(), 0);
                g.drawString("否", screenWidth - 4 - font.stringWidth("否"), screenHeight - 4 - font.getHeight(), 0);
                // Clearing running ends run's loop after this frame, and run then destroys the
                // app.
                if (isKeyPressed(32768)) {
                    running = false;
                }
                if (isKeyPressed(65536)) {
                    screen = previousScreen;
                }
                break;
            }
            case 12: {
                clearScreen(g, 0);
                g.setColor(16777215);
                g.drawString("按任意键返回游戏", (screenWidth - font.stringWidth("按任意键返回游戏")) / 2, screenHeight / 2, 0);
                // Any mapped key returns to the screen saved when pausing. Music is restored only
                // if it was playing then.
                if (isKeyPressed(-1)) {
                    screen = savedScreen;
                    setMusicPlaying(musicWasOn);
                }
                break;
            }
            case 13: {
                g.drawImage(backgroundImage, 0, 0, 0);
                g.setColor(16055310);
                g.drawString("按上下键选关", (screenWidth - font.stringWidth("按上下键选关")) / 2, screenHeight / 2 - 10, 0);
                g.drawString("第" + selectedLevel + "关", (screenWidth - font.stringWidth("第" + selectedLevel + "关")) / 2, screenHeight / 2 + 10, 0);
                // 2304 lowers the level and 1028 raises it, clamped to 1 through unlockedLevel.
                if (isKeyPressed(2304)) {
                    selectedLevel--;
                    if (selectedLevel <= 0) {
                        selectedLevel = 1;
                    }
                }
                if (isKeyPressed(1028)) {
                    selectedLevel++;
                    if (selectedLevel > unlockedLevel) {
                        selectedLevel = unlockedLevel;
                    }
                }
                if (!isKeyPressed(32768) && !isKeyPressed(16416)) {
                    break;
                }

                // Level 1 shows help first with previousScreen 0, so leaving help enters the
                // battle. resetGame runs in both cases, and the new screen is drawn only from the
                // next frame, so the battle state is ready before it is shown.
                level = selectedLevel;
                if (level == 1) {
                    screen = 7;
                    previousScreen = 0;
                } else {
                    setScreen(0);
                }
                resetGame();
                break;
            }
            case 14: {
                clearScreen(g, 0);
                g.setColor(16777215);
                g.drawString("恭喜你起义成功！", (screenWidth - font.stringWidth("恭喜你起义成功！")) / 2, screenHeight / 3, 0);
                // The reward text matches grantReward: cards for levels 1 to 11 and 300 coins for
                // levels 12 to 30. level still holds the level just won.
                String rewardText = "";
                switch (level) {
                    case 1: {
                        rewardText = "获得采集熊猫";
                        break;
                    }
                    case 2: {
                        rewardText = "获得鞭炮";
                        break;
                    }
                    case 3: {
                        rewardText = "获得初级熊猫战士";
                        break;
                    }
                    case 4: {
                        rewardText = "获得竹子炸弹";
                        break;
                    }
                    case 5: {
                        rewardText = "获得冰熊猫法师";
                        break;
                    }
                    case 6: {
                        rewardText = "获得武僧";
                        break;
                    }
                    case 7: {
                        rewardText = "获得牧师熊猫";
                        break;
                    }
                    case 8: {
                        rewardText = "获得高级采集熊猫";
                        break;
                    }
                    case 9: {
                        rewardText = "获得熊猫射手";
                        break;
                    }
                    case 10: {
                        rewardText = "获得熊猫神射手";
                        break;
                    }
                    case 11: {
                        rewardText = "获得宗师熊猫法师";
                        break;
                    }
                    case 12: {
                        rewardText = "获得300金币";
                        break;
                    }
                    case 13: {
                        rewardText = "获得300金币";
                        break;
                    }
                    case 14: {
                        rewardText = "获得300金币";
                        break;
                    }
                    case 15: {
                        rewardText = "获得300金币";
                        break;
                    }
                    case 16: {
                        rewardText = "获得300金币";
                        break;
                    }
                    case 17: {
                        rewardText = "获得300金币";
                        break;
                    }
                    case 18: {
                        rewardText = "获得300金币";
                        break;
                    }
                    case 19: {
                        rewardText = "获得300金币";
                        break;
                    }
                    case 20: {
                        rewardText = "获得300金币";
                        break;
                    }
                    case 21: {
                        rewardText = "获得300金币";
                        break;
                    }
                    case 22: {
                        rewardText = "获得300金币";
                        break;
                    }
                    case 23: {
                        rewardText = "获得300金币";
                        break;
                    }
                    case 24: {
                        rewardText = "获得300金币";
                        break;
                    }
                    case 25: {
                        rewardText = "获得300金币";
                        break;
                    }
                    case 26: {
                        rewardText = "获得300金币";
                        break;
                    }
                    case 27: {
                        rewardText = "获得300金币";
                        break;
                    }
                    case 28: {
                        rewardText = "获得300金币";
                        break;
                    }
                    case 29: {
                        rewardText = "获得300金币";
                        break;
                    }
                    case 30: {
                        rewardText = "获得300金币";
                        break;
                    }
                }
                g.setColor(16777215);
                g.drawString(rewardText, (screenWidth - font.stringWidth(rewardText)) / 2,
                        screenHeight / 3 + font.getHeight() + 4, 0);
                g.drawString("下一关", 3, screenHeight - 3 - font.getHeight(), 0);
                g.drawString("退出", screenWidth - font.stringWidth("退出") - 3, screenHeight - 3 - font.getHeight(), 0);
                // The next level increments level and resets. Level 30 leads to 31, which the code
                // treats as survival.
                if (isKeyPressed(32768)) {
                    ++level;
                    resetGame();
                    setScreen(0);
                }
                if (!isKeyPressed(65536)) {
                    break;
                }

                setScreen(3);
                break;
            }
            case 15: {
                clearScreen(g, 0);
                g.setColor(16777215);
                // Survival shows this game's kills and the record. A campaign loss shows a single
                // message.
                if (level == 31) {
                    g.drawString("成功消灭了" + killCount + "个莫古族巨人", (screenWidth - font.stringWidth("成功消灭了" + killCount + "个莫古族巨人")) / 2,
                            screenHeight / 3, 0);
                    g.drawString("最高记录是" + bestKills + "个", (screenWidth - font.stringWidth("最高记录是" + bestKills + "个")) / 2,
                            screenHeight / 3 + font.getHeight() + 3, 0);
                } else {
                    g.drawString("起义失败了,你被莫古族消灭了", (screenWidth - font.stringWidth("起义失败了,你被莫古族消灭了")) / 2, screenHeight / 2 - font.getHeight() / 2, 0);
                }
                g.drawString("再玩一次", 3, screenHeight - 3 - font.getHeight(), 0);
                g.drawString("退出", screenWidth - font.stringWidth("退出") - 3, screenHeight - 3 - font.getHeight(), 0);
                // Retry replays the same level from a fresh reset.
                if (isKeyPressed(32768)) {
                    resetGame();
                    setScreen(0);
                }
                if (!isKeyPressed(65536)) {
                    break;
                }

                setScreen(3);
                break;
            }
            case 16: {
                g.setColor(16777215);
                g.drawString("是否回主菜单？", screenWidth / 2 - font.stringWidth("是否回主菜单？") / 2, screenHeight / 2 - 20, 0);
                g.drawString("是", 4, screenHeight - 4 - font.getHeight(), 0);
                g.drawString("否", screenWidth - 4 - font.stringWidth("否"), screenHeight - 4 - font.getHeight(), 0);
                // Confirm goes to the main menu and cancel goes back to the in-game menu. Both
                // assign screen directly, so previousScreen is unchanged.
                if (isKeyPressed(32768)) {
                    screen = 3;
                }
                if (!isKeyPressed(65536)) {
                    break;
                }

                screen = 8;
                break;
            }
            case 17: {
                g.drawImage(backgroundImage, 0, 0, 0);
                drawGallery(g);
                break;
            }
            case 18: {
                g.drawImage(backgroundImage, 0, 0, 0);
                g.setColor(149630);
                // Highlight over the shopIndex row. Rows are the font height plus 4 apart,
                // starting at shopListY.
                g.fillRect(screenWidth / 2 - 100, shopListY - 2 + (font.getHeight() + 4) * shopIndex, 200, font.getHeight() + 4);
                g.setColor(16055310);
                g.drawString("现有" + coins + "金币", (screenWidth - font.stringWidth("现有" + coins + "金币")) / 2, screenHeight - font.getHeight() * 3, 0);
                g.drawString("购买", 4, screenHeight - font.getHeight() - 4, 0);
                g.drawString("返回", screenWidth - 4 - font.stringWidth("返回"), screenHeight - font.getHeight() - 4, 0);
                // Items in order: card 15 (plantUnlocked[14]) for 3000, card 13 (index 12) for
                // 2500, card 14 (index 13) for 2500, and the blast boost for 3000.
                g.drawString("竹子炸弹   " + (plantUnlocked[14] ? "已购买" : "3000金币"),
                        (screenWidth - font.stringWidth("竹子炸弹   " + (plantUnlocked[14] ? "已购买" : "3000金币"))) / 2, shopListY, 0);
                g.drawString("精英射手   " + (plantUnlocked[12] ? "已购买" : "2500金币"),
                        (screenWidth - font.stringWidth("精英射手   " + (plantUnlocked[12] ? "已购买" : "2500金币"))) / 2, shopListY + (font.getHeight() + 4), 0);
                g.drawString("高级战士   " + (plantUnlocked[13] ? "已购买" : "2500金币"),
                        (screenWidth - font.stringWidth("高级战士   " + (plantUnlocked[13] ? "已购买" : "2500金币"))) / 2, shopListY + (font.getHeight() + 4) * 2, 0);
                g.drawString("超级火药   " + (fireBoostBought ? "已购买" : "3000金币"),
                        (screenWidth - font.stringWidth("超级火药   " + (fireBoostBought ? "已购买" : "3000金币"))) / 2, shopListY + (font.getHeight() + 4) * 3, 0);
                // The description box starts five rows below the list top, leaving one empty row
                // under the last item.
                g.drawRect(screenWidth / 2 - 100, shopListY - 2 + (font.getHeight() + 4) * 5, 200, 80);
                String descText = "";
                switch (shopIndex) {
                    case 0: {
                        descText = "竹子炸弹，威力也更大，可以崩走一切敌人！";
                        break;
                    }
                    case 1: {
                        descText = "一次可以发出4颗火球的精英射手。";
                        break;
                    }
                    case 2: {
                        descText = "经过长时间磨练的战士，最终成为了高级战士，也更抗打。";
                        break;
                    }
                    case 3: {
                        descText = "能使所有爆炸类的植物威力提升！给力哦！";
                        break;
                    }
                }
                TextUtil.drawText(g, descText, 16055310, screenWidth / 2 - 90, shopListY - 2 + (font.getHeight() + 4) * 5 + 5, 180, screenHeight);
                // The selection clamps at 0 and 3 instead of wrapping. Each move resets TextUtil,
                // so the new description starts on its first page.
                if (isKeyPressed(1028)) {
                    shopIndex--;
                    if (shopIndex < 0) {
                        shopIndex = 0;
                    }
                    TextUtil.reset();
                }
                if (isKeyPressed(2304)) {
                    shopIndex++;
                    if (shopIndex > 3) {
                        shopIndex = 3;
                    }
                    TextUtil.reset();
                }
                if (isKeyPressed(65536)) {
                    setScreen(3);
                    TextUtil.reset();
                }
                if (!isKeyPressed(16416) && !isKeyPressed(32768)) {
                    break;
                }

                TextUtil.reset();
                // A purchase needs the item not yet owned and enough coins. It pays and saves at
                // once, so it survives the reload in resetGame. Example: with 3200 coins, buying
                // the boost leaves 200.
                switch (shopIndex) {
                    case 0: {
                        if (plantUnlocked[14] || coins < 3000) break;
                        plantUnlocked[14] = true;
                        coins -= 3000;
                        saveProgress();
                        break;
                    }
                    case 1: {
                        if (plantUnlocked[12] || coins < 2500) break;
                        plantUnlocked[12] = true;
                        coins -= 2500;
                        saveProgress();
                        break;
                    }
                    case 2: {
                        if (plantUnlocked[13] || coins < 2500) break;
                        plantUnlocked[13] = true;
                        coins -= 2500;
                        saveProgress();
                        break;
                    }
                    case 3: {
                        if (fireBoostBought || coins < 3000) break;
                        fireBoostBought = true;
                        coins -= 3000;
                        saveProgress();
                        break;
                    }
                }
                break;
            }
        }
        // The flash is drawn last, over the whole frame.
        drawFlash(g);
    }

    /**
     * Draws the card grid centred at the top, a blinking highlight, and the description of the
     * card under it, or a placeholder for a locked card. It shares cursorIndex and blinkFrame with
     * the selection panel, so the cursor keeps its place between the two.
     */
    private void drawGallery(Graphics g) {
        // The panel is 4 + 5 * (cardWidth + 2) pixels wide and is centred by subtracting half of
        // that from the screen centre.
        panelX = screenWidth / 2 - (4 + (cardWidth + 2) * 5) / 2;
        panelY = 0;
        g.setColor(3284249);
        g.fillRoundRect(panelX, panelY, 4 + (cardWidth + 2) * 5, 4 + (cardHeight + 2) * 3, 5, 5);
        g.setColor(7618584);
        g.fillRoundRect(panelX + 2, panelY + 2, (cardWidth + 2) * 5, (cardHeight + 2) * 3, 3, 3);

        for (int plantIndex = 0; plantIndex < plantCount; plantIndex++) {
            drawCard(g, plantIndex + 1, panelX + 3 + plantIndex % 5 * (2 + cardWidth), panelY + 3 + plantIndex / 5 * (2 + cardHeight));
        }

        blinkFrame += 1;
        if (blinkFrame == 7) {
            blinkFrame = 0;
        }

        if (isKeyPressed(8256)) {
            cursorIndex += 1;
            TextUtil.reset();
        }
        if (isKeyPressed(4112)) {
            cursorIndex -= 1;
            TextUtil.reset();
        }
        if (isKeyPressed(1028)) {
            cursorIndex -= 5;
            TextUtil.reset();
        }
        if (isKeyPressed(2304)) {
            cursorIndex += 5;
            TextUtil.reset();
        }
        // Same wrap rules as the selection panel: below 0 add 20 and clamp to 14, at 15 or above
        // subtract 20 and clamp to 0.
        if (cursorIndex < 0) {
            cursorIndex += 20;
            if (cursorIndex >= plantCount) {
                cursorIndex = plantCount - 1;
            }
        }
        if (cursorIndex >= plantCount) {
            cursorIndex -= 20;
            if (cursorIndex < 0) {
                cursorIndex = 0;
            }
        }

        int cursorX = panelX + 3 + cursorIndex % 5 * (2 + cardWidth);
        int cursorY = panelY + 3 + cursorIndex / 5 * (2 + cardHeight);
        switch (blinkFrame) {
            case 2:
            case 3:
                g.setColor(50175);
                g.drawRect(cursorX, cursorY, cardWidth - 1, cardHeight - 1);
                g.drawRect(cursorX + 1, cursorY + 1, cardWidth - 3, cardHeight - 3);
                break;
            case 4:
            case 5:
                g.setColor(65509);
                g.drawRect(cursorX, cursorY, cardWidth - 1, cardHeight - 1);
                g.drawRect(cursorX - 1, cursorY - 1, cardWidth + 1, cardHeight + 1);
                break;
        }

        g.setColor(16055310);
        g.drawRect(screenWidth / 2 - 100, 190, 200, 80);

        // Descriptions are indexed by card id - 1, like plantUnlocked.
        TextUtil.drawText(g, plantUnlocked[cursorIndex] ? plantDescriptions[cursorIndex] : "未知熊猫", 16055310, screenWidth / 2 - 90, 200, 180, screenHeight);

        g.drawString("返回", screenWidth - 4 - font.stringWidth("返回"), screenHeight - font.getHeight() - 4, 0);
        // Back returns to where the gallery was opened from, either the main menu or the in-game
        // menu.
        if (isKeyPressed(65536)) {
            screen = previousScreen;
            TextUtil.reset();
        }
    }

    /**
     * Levels 1..11 each unlock the card with the same index. Levels 12..30 give 300 coins each.
     */
    private static void grantReward(int levelNum) {
        // Only static state changes here, and the caller saves right after. Any other number, such
        // as survival's 31, grants nothing.
        switch (levelNum) {
            case 1: {
                plantUnlocked[1] = true;
                break;
            }
            case 2: {
                plantUnlocked[2] = true;
                break;
            }
            case 3: {
                plantUnlocked[3] = true;
                break;
            }
            case 4: {
                plantUnlocked[4] = true;
                break;
            }
            case 5: {
                plantUnlocked[5] = true;
                break;
            }
            case 6: {
                plantUnlocked[6] = true;
                break;
            }
            case 7: {
                plantUnlocked[7] = true;
                break;
            }
            case 8: {
                plantUnlocked[8] = true;
                break;
            }
            case 9: {
                plantUnlocked[9] = true;
                break;
            }
            case 10: {
                plantUnlocked[10] = true;
                break;
            }
            case 11: {
                plantUnlocked[11] = true;
                break;
            }
            case 12: {
                coins += 300;
                break;
            }
            case 13: {
                coins += 300;
                break;
            }
            case 14: {
                coins += 300;
                break;
            }
            case 15: {
                coins += 300;
                break;
            }
            case 16: {
                coins += 300;
                break;
            }
            case 17: {
                coins += 300;
                break;
            }
            case 18: {
                coins += 300;
                break;
            }
            case 19: {
                coins += 300;
                break;
            }
            case 20: {
                coins += 300;
                break;
            }
            case 21: {
                coins += 300;
                break;
            }
            case 22: {
                coins += 300;
                break;
            }
            case 23: {
                coins += 300;
                break;
            }
            case 24: {
                coins += 300;
                break;
            }
            case 25: {
                coins += 300;
                break;
            }
            case 26: {
                coins += 300;
                break;
            }
            case 27: {
                coins += 300;
                break;
            }
            case 28: {
                coins += 300;
                break;
            }
            case 29: {
                coins += 300;
                break;
            }
            case 30: {
                coins += 300;
                break;
            }
        }
    }

    /**
     * Integer division truncates toward zero, so a pixel up to 26 left of gridX still gives column
     * 0: (70 - 82) / 27 = 0, while 55 gives -1. Callers compare the result with a column or test
     * it against 0 and gridCols.
     */
    public static int columnAt(int px) {
        return (px - gridX) / cellWidth;
    }

    /**
     * Effects are Shooter objects kept in effects until their animation finishes.
     */
    private void addEffect(int x, int y, int type) {
        effects.addElement(new Shooter(x, y, type));
    }

    /**
     * Removing an element shifts later ones down, so idx is decremented to visit the one that
     * moved into the slot. Each effect is drawn at its x and y minus its bullet's pixelX and row
     * fields, plus the scroll.
     */
    private void drawEffects(Graphics g) {
        for (int idx = 0; idx < effects.size(); idx++) {
            Shooter effect = (Shooter) effects.elementAt(idx);
            effect.animator.draw(g, effect.x - effect.bullet.pixelX + mapOffsetX, effect.y - effect.bullet.row, false, false);
            effect.animator.step();
            if (effect.animator.isFinished()) {
                effects.removeElement(effect);
                idx--;
            }
        }
    }

    /**
     * For each lane, each projectile is tested against the lane's walkers. A projectile that hit
     * is removed; otherwise it is drawn, moved 5 pixels right and given a chance to upgrade.
     */
    private void updateBullets(Graphics g) {
        for (int row = 0; row < gridRows; row++) {
            for (int idx = 0; idx < bulletLanes[row].size(); idx++) {
                Tower bullet = (Tower) bulletLanes[row].elementAt(idx);
                for (int zi = 0; zi < zombieLanes[row].size(); zi++) {
                    Bullet zombie = (Bullet) zombieLanes[row].elementAt(zi);
                    // A projectile hits when its pixelX lies
                    // strictly inside a walker's box. The break means one projectile hits at most
                    // one walker: the first in list order.
                    if (bullet.pixelX > zombie.minX && bullet.pixelX < zombie.maxX) {
                        // Damage by projectile level: 0 and 1 deal 1, 2 and 3 deal 2. Level 1 also
                        // slows the walker for 60 frames, or 3 seconds.
                        int dmg = 0;
                        switch (bullet.level) {
                            case 0: dmg = 1; break;
                            case 1: dmg = 1; break;
                            case 2: dmg = 2; break;
                            case 3: dmg = 2; break;
                        }
                        zombie.health -= dmg;
                        if (bullet.level == 1) {
                            zombie.slowTimer = 60;
                        }
                        // State 1 marks the projectile as spent. A burst effect starts 10 pixels
                        // left of the hit: type 0 for a level-0 projectile, type 1 for the others.
                        bullet.state = 1;
                        if (bullet.level == 0) {
                            addEffect(bullet.pixelX - 10, bullet.pixelY, 0);
                        } else {
                            addEffect(bullet.pixelX - 10, bullet.pixelY, 1);
                        }
                        break;
                    }
                }
                if (bullet.state == 1) {
                    bulletLanes[row].removeElement(bullet);
                    idx--;
                } else {
                    // The sheet is set every frame, so an upgrade to level 3 shows at once. Level
                    // 2 is drawn without stepping its animation.
                    bullet.animator.sheet = bulletAnimSets[bullet.level];
                    switch (bullet.level) {
                        case 0:
                            bullet.animator.draw(g, bullet.pixelX + mapOffsetX, bullet.pixelY, false, false);
                            bullet.animator.step();
                            break;
                        case 1:
                            bullet.animator.draw(g, bullet.pixelX + mapOffsetX, bullet.pixelY, false, false);
                            bullet.animator.step();
                            break;
                        case 2:
                            bullet.animator.draw(g, bullet.pixelX + mapOffsetX, bullet.pixelY, false, false);
                            break;
                        case 3:
                            bullet.animator.draw(g, bullet.pixelX + mapOffsetX, bullet.pixelY, false, false);
                            bullet.animator.step();
                            break;
                    }
                    // Hit testing happens before this move, so a projectile is tested where it
                    // stood at the end of the previous frame.
                    bullet.pixelX += 5;
                    if (bullet.cooldown > 0) {
                        bullet.cooldown--;
                    }
                    // Passing over a unit whose plantLevelAt is 8 turns levels 0 and 1 into level
                    // 3, which deals 2; level 2 stays. The check then pauses for 6 frames, which
                    // is 30 pixels of travel.
                    if (bullet.cooldown == 0 && plantLevelAt(bullet.pixelX, bullet.row) == 8) {
                        bullet.cooldown = 6;
                        if (bullet.level == 1 || bullet.level == 0) {
                            bullet.level = 3;
                        }
                        if (bullet.level == 2) {
                            bullet.level = 2;
                        }
                    }
                }
            }
        }
    }

    /**
     * Returns level + 1 of the unit in the cell holding pixel px on row, or 0 for an empty cell or
     * a column outside 0 to 8. row must be 0 to 4.
     */
    public static int plantLevelAt(int px, int row) {
        int col;
        if ((col = (px - gridX) / cellWidth) < gridCols && col >= 0) {
            if (plantGrid[row][col] != null) {
                return plantGrid[row][col].level + 1;
            }
        }
        return 0;
    }

    private void drawBoardPanel(Graphics g) {
        // Shift binds looser than +, so this is 4 + (cardHeight + 2) * 4, four card rows. That is
        // one more than the three rows drawn, so at -panelHeight the panel is fully off screen.
        int panelHeight = 4 + (cardHeight + 2 << 2);
        if (panelReset) {
            panelY = -panelHeight;
            panelX = 0;
            panelReset = false;
        }
        // Phase 0 drops the panel 20 pixels a frame until it rests at 0. Phase 1 raises it 10
        // pixels a frame; once it is out of view, phase 1 switches to the countdown and releases
        // input.
        if (phase == 0) {
            panelY += 20;
            if (panelY > 0) {
                panelY = 0;
            }
        } else if (phase == 1) {
            if (panelY > -panelHeight) {
                panelY -= 10;
            } else {
                panelY = -panelHeight;
                phase = 2;
                transitionFrames = 0;
            }
        }
        g.setColor(3284249);
        g.fillRoundRect(panelX, panelY, 4 + (cardWidth + 2) * 5, 4 + (cardHeight + 2) * 3, 5, 5);
        g.setColor(7618584);
        g.fillRoundRect(panelX + 2, panelY + 2, (cardWidth + 2) * 5, (cardHeight + 2) * 3, 3, 3);
        // Cards 1 to 15 in a five-column grid, 2 pixels apart and 3 pixels in from the panel
        // corner.
        for (int idx = 0; idx < plantCount; idx++) {
            drawCard(g, idx + 1, panelX + 3 + idx % 5 * (2 + cardWidth), panelY + 3 + idx / 5 * (2 + cardHeight));
        }
        return;
    }

    /**
     * Whitens the screen on even ticks from 0 to flashDuration inclusive, then resets. With the
     * duration of 1 that updatePlants sets: tick 0 is white, tick 1 is plain, and at tick 2 the
     * flash ends.
     */
    private static void drawFlash(Graphics g) {
        if (flashActive) {
            if (flashTicks <= flashDuration) {
                if (flashTicks % 2 == 0) {
                    g.setColor(16777215);
                    g.fillRect(0, 0, screenWidth, screenHeight);
                }
                flashTicks++;
            } else {
                flashActive = false;
                flashDuration = 0;
                flashTicks = 0;
            }
        }
    }

    /**
     * True if any walker in the row has either hit-box edge in column col. The box is 23 pixels
     * wide against 27-pixel cells, so it spans at most two columns.
     */
    public static boolean hasZombieAt(int col, int row) {
        for (int z = 0; z < zombieLanes[row].size(); z++) {
            Bullet zp = (Bullet) zombieLanes[row].elementAt(z);
            if (columnAt(zp.minX) == col || columnAt(zp.maxX) == col) {
                return true;
            }
        }
        return false;
    }

    /**
     * Fills the area below the ground image and frames two rows of five card cells. It then draws
     * the remove card in cell 9, the chosen cards in slot order and the currency counter to the
     * right. In play it shades cards that are blocked.
     */
    private void drawBottomPanel(Graphics g) {
        g.setColor(5585196);
        g.fillRect(0, groundImage.getHeight(), screenWidth, screenHeight - groundImage.getHeight());
        g.setColor(3284249);
        // cardHeight + 2 << 1 is (cardHeight + 2) * 2, the height of two card rows.
        g.fillRect(2, groundImage.getHeight() + 2, screenWidth - 4, 4 + (cardHeight + 2 << 1));
        g.setColor(7618584);
        g.fillRect(4, groundImage.getHeight() + 4, screenWidth - 8, cardHeight + 2 << 1);

        g.setColor(5447424);
        g.drawLine(4, groundImage.getHeight() + 4, 3 + 5 * (cardWidth + 2), groundImage.getHeight() + 4);
        g.drawLine(4, cardHeight + 2 + groundImage.getHeight() + 4, 3 + 5 * (cardWidth + 2), cardHeight + 2 + groundImage.getHeight() + 4);
        for (int col = 0; col < 5; col++) {
            g.drawLine(4 + col * (cardWidth + 2), groundImage.getHeight() + 4, 4 + col * (cardWidth + 2), groundImage.getHeight() + 3 + 2 * (cardHeight + 2));
        }
        g.setColor(9922110);
        g.drawLine(4, cardHeight + 2 + groundImage.getHeight() + 3, 3 + 5 * (cardWidth + 2), cardHeight + 2 + groundImage.getHeight() + 3);
        g.drawLine(4, (cardHeight + 2 << 1) + groundImage.getHeight() + 3, 3 + 5 * (cardWidth + 2), (cardHeight + 2 << 1) + groundImage.getHeight() + 3);
        for (int col = 1; col <= 5; col++) {
            g.drawLine(3 + col * (cardWidth + 2), groundImage.getHeight() + 4, 3 + col * (cardWidth + 2), groundImage.getHeight() + 3 + 2 * (cardHeight + 2));
        }
        g.drawImage(cardAltImage, 5 + 4 * (cardWidth + 2), groundImage.getHeight() + 5 + cardHeight + 2, 0);
        // Slot i goes to column i % 5 and row i / 5. The loop stops at the first empty slot,
        // relying on toggleSlot keeping slots packed.
        for (int idx = 0; idx < plantSlots.length; idx++) {
            if (plantSlots[idx] == 0) {
                break;
            }
            drawCard(g, plantSlots[idx], 5 + idx % 5 * (cardWidth + 2), groundImage.getHeight() + 5 + idx / 5 * (cardHeight + 2));
        }
        // The counter frame is centred in the space from the card grid's right edge to 2 pixels
        // short of the screen edge. The number is centred (align 2) 17 pixels above the frame's
        // bottom.
        int sunX = 3 + 5 * (cardWidth + 2) + (screenWidth - 2 - (3 + 5 * (cardWidth + 2))) / 2 - sunshineFrameImage.getWidth() / 2;
        int sunY = groundImage.getHeight() + 5;
        g.drawImage(sunshineFrameImage, sunX, sunY, 0);
        drawNumber(g, numImage, sunCount, sunX + sunshineFrameImage.getWidth() / 2, sunY + sunshineFrameImage.getHeight() - 17, 2);
        if (phase == 3) {
            for (int idx = 0; idx < plantSlots.length && plantSlots[idx] != 0; idx++) {
                if (plantCantAfford[idx]) {
                    g.drawImage(shadeImage, 5 + idx % 5 * (cardWidth + 2), groundImage.getHeight() + 5 + idx / 5 * (cardHeight + 2), 0);
                }
            }
        }
        return;
    }

    private Image cardBlankImage;
    private Image cardPlantImage;

    /**
     * plantId is 1-based. cardPlantImage is a strip of plantCount equal-width portraits, so card n
     * uses slice n - 1. A locked card shows the unknown image and no cost.
     */
    private void drawCard(Graphics g, int plantId, int px, int py) {
        g.drawImage(cardBlankImage, px, py, 0);
        if (plantUnlocked[plantId - 1]) {
            drawClippedImage(g, cardPlantImage, px + 2, py + 2, (plantId - 1) * (cardPlantImage.getWidth() / plantCount), 0, cardPlantImage.getWidth() / plantCount, cardPlantImage.getHeight());
            drawNumber(g, numSmallImage, plantCosts[plantId - 1], px + cardWidth - 3, py + cardHeight - 7, 1);
        } else {
            g.drawImage(cardUnknownImage, px + 2, py + 2, 0);
        }
        return;
    }

    private Image cardUnknownImage;
    private Image cardAltImage;
    private Image sunshineFrameImage;

    /**
     * Removes plantId if it is chosen, shifting later slots left; otherwise appends it at the
     * first empty slot. From [3, 5, 7, 0, ...], toggling 5 gives [3, 7, 0, ...] and toggling 2
     * gives [3, 5, 7, 2, ...]. With all nine slots full and the id absent, nothing changes.
     */
    private void toggleSlot(int plantId) {
        for (int idx = 0; idx < plantSlots.length; idx++) {
            if (plantSlots[idx] == plantId) {
                plantSlots[idx] = 0;
                for (int shift = idx + 1; shift < plantSlots.length; shift++) {
                    plantSlots[shift - 1] = plantSlots[shift];
                    plantSlots[shift] = 0;
                }
                break;
            } else if (plantSlots[idx] == 0) {
                plantSlots[idx] = plantId;
                break;
            }
        }
        return;
    }

    private static void setOffsetX(int v) {
        mapOffsetX = v;
    }

    private void drawLawn(Graphics g) {
        // In play the field scrolls one cell when the cursor nears an edge. Example: cursorCol 4
        // at offset 0 gives 82 + 27 * 6 = 244, which is at least 240, so the offset becomes -27.
        if (phase == 3) {
            if (gridX + cellWidth * (cursorCol + 2) + mapOffsetX >= screenWidth) {
                setOffsetX(mapOffsetX -= cellWidth);
            } else if (gridX + cellWidth * (cursorCol - 1) + mapOffsetX <= 0) {
                setOffsetX(mapOffsetX += cellWidth);
            }
        }
        g.drawImage(groundImage, mapOffsetX, 0, 0);
        // Level 1 shades rows 0, 1, 3 and 4, leaving only row 2 open.
        if (level == 1) {
            for (int col = 0; col < gridCols; col++) {
                for (int row = 0; row < 2; row++) {
                    g.drawImage(shadeImage, 83 + mapOffsetX + shadeImage.getWidth() * col, gridY + cellHeight * row - 12, 0);
                }
                for (int row = 0; row < 2; row++) {
                    g.drawImage(shadeImage, 83 + mapOffsetX + shadeImage.getWidth() * col, gridY + cellHeight * row + cellHeight * 3, 0);
                }
            }
        }
        return;
    }

    /**
     * Starts timed waves by exact frame equality, so each fires once, on the frame elapsedTicks
     * reaches its value; e.g. 180000 / 50 = 3600 frames, three minutes of play. Every list begins
     * with kind 8. Level 1 and survival have no timed waves.
     */
    private void triggerLevelWaves(int levelNum) {
        System.out.println((int) (elapsedTicks / frameDelayMs));
        switch (levelNum) {
            case 1: {
                break;
            }
            case 2: {
                if (elapsedTicks == 180000L / frameDelayMs) {
                    startWave(2000, new int[]{8, 1, 1, 1, 1});
                }
                break;
            }
            case 3: {
                if (elapsedTicks == 180000L / frameDelayMs) {
                    startWave(2000, new int[]{8, 1, 1, 1, 1, 1, 1, 1});
                }
                break;
            }
            case 4: {
                if (elapsedTicks == 180000L / frameDelayMs) {
                    startWave(2000, new int[]{8, 1, 2, 3, 3, 2, 1, 1});
                }
                break;
            }
            case 5: {
                if (elapsedTicks == 120000L / frameDelayMs) {
                    startWave(2000, new int[]{8, 1, 2, 2, 1, 1, 1});
                }
                if (elapsedTicks == 360000L / frameDelayMs) {
                    startWave(2000, new int[]{8, 2, 2, 1, 2, 2, 1, 1});
                }
                break;
            }
            case 6: {
                if (elapsedTicks == 180000L / frameDelayMs) {
                    startWave(2000, new int[]{8, 2, 2, 1, 2, 2, 1});
                }
                if (elapsedTicks == 360000L / frameDelayMs) {
                    startWave(2000, new int[]{8, 2, 2, 1, 2, 2, 1, 1});
                }
                break;
            }
            case 7: {
                if (elapsedTicks == 120000L / frameDelayMs) {
                    startWave(2000, new int[]{8, 1, 2, 3, 1, 2});
                }
                if (elapsedTicks == 360000L / frameDelayMs) {
                    startWave(2000, new int[]{8, 2, 1, 1, 2, 3, 1, 3});
                }
                break;
            }
            case 8: {
                if (elapsedTicks == 180000L / frameDelayMs) {
                    startWave(2000, new int[]{8, 1, 2, 3, 3, 2, 1, 1});
                }
                if (elapsedTicks == 420000L / frameDelayMs) {
                    startWave(2000, new int[]{8, 3, 3, 3, 1, 2, 1, 3, 3});
                }
                break;
            }
            case 9: {
                if (elapsedTicks == 120000L / frameDelayMs) {
                    startWave(2000, new int[]{8, 2, 1, 1, 3, 3, 2});
                }
                if (elapsedTicks == 360000L / frameDelayMs) {
                    startWave(2000, new int[]{8, 3, 3, 1, 2, 2, 3, 1, 3});
                }
                if (elapsedTicks == 540000L / frameDelayMs) {
                    startWave(2000, new int[]{8, 2, 2, 2, 2, 2, 2, 3});
                }
                break;
            }
            case 10: {
                if (elapsedTicks == 180000L / frameDelayMs) {
                    startWave(2000, new int[]{8, 6, 6, 1, 6, 1, 6, 6, 6});
                }
                if (elapsedTicks == 420000L / frameDelayMs) {
                    startWave(2000, new int[]{8, 1, 2, 3, 6, 6, 6, 3, 3, 2, 1});
                }
                break;
            }
            case 11: {
                if (elapsedTicks == 180000L / frameDelayMs) {
                    startWave(2000, new int[]{8, 1, 2, 3, 6, 1, 2, 3, 6});
                }
                if (elapsedTicks == 360000L / frameDelayMs) {
                    startWave(2000, new int[]{8, 6, 6, 1, 6, 6, 2, 6, 6, 3});
                }
                if (elapsedTicks == 540000L / frameDelayMs) {
                    startWave(2000, new int[]{8, 3, 6, 3, 6, 3, 6, 1, 2});
                }
                break;
            }
            case 12: {
                if (elapsedTicks == 180000L / frameDelayMs) {
                    startWave(2000, new int[]{8, 3, 3, 1, 4, 6, 6, 6});
                }
                if (elapsedTicks == 360000L / frameDelayMs) {
                    startWave(2000, new int[]{8, 3, 3, 6, 4, 6, 4, 6, 3, 3});
                }
                if (elapsedTicks == 480000L / frameDelayMs) {
                    startWave(2000, new int[]{8, 4, 4, 3, 2, 1, 1, 3, 4});
                }
                break;
            }
            case 13: {
                if (elapsedTicks == 180000L / frameDelayMs) {
                    startWave(2000, new int[]{8, 4, 1, 3, 6, 6, 4, 1});
                }
                if (elapsedTicks == 420000L / frameDelayMs) {
                    startWave(2000, new int[]{8, 2, 2, 4, 4, 3, 1, 3, 3, 1});
                }
                break;
            }
            case 14: {
                if (elapsedTicks == 120000L / frameDelayMs) {
                    startWave(1000, new int[]{8, 1, 1, 5, 1});
                }
                if (elapsedTicks == 300000L / frameDelayMs) {
                    startWave(1000, new int[]{8, 3, 1, 5, 1, 5, 1, 2});
                }
                break;
            }
            case 15: {
                if (elapsedTicks == 180000L / frameDelayMs) {
                    startWave(2000, new int[]{8, 7, 3, 1, 7, 5});
                }
                if (elapsedTicks == 300000L / frameDelayMs) {
                    startWave(2000, new int[]{8, 7, 7, 7, 7, 7, 3, 6, 6});
                }
                break;
            }
            case 16: {
                if (elapsedTicks == 120000L / frameDelayMs) {
                    startWave(2000, new int[]{8, 2, 3, 6, 6, 6, 5});
                }
                if (elapsedTicks == 240000L / frameDelayMs) {
                    startWave(2000, new int[]{8, 7, 6, 6, 3, 3, 1, 1});
                }
                if (elapsedTicks == 420000L / frameDelayMs) {
                    startWave(2000, new int[]{8, 5, 5, 3, 1, 1, 2, 5, 7});
                }
                break;
            }
            case 17: {
                if (elapsedTicks == 120000L / frameDelayMs) {
                    startWave(1000, new int[]{8, 7, 6, 6, 1, 1, 1});
                }
                if (elapsedTicks == 240000L / frameDelayMs) {
                    startWave(1000, new int[]{8, 3, 3, 6, 6, 6, 5, 5});
                }
                if (elapsedTicks == 420000L / frameDelayMs) {
                    startWave(1000, new int[]{8, 3, 3, 6, 7, 6, 6, 7, 5, 1});
                }
                break;
            }
            case 18: {
                if (elapsedTicks == 180000L / frameDelayMs) {
                    startWave(2000, new int[]{8, 5, 5, 5, 1, 3, 7, 1});
                }
                if (elapsedTicks == 360000L / frameDelayMs) {
                    startWave(2000, new int[]{8, 7, 6, 7, 6, 7, 6, 7, 6, 1});
                }
                if (elapsedTicks == 540000L / frameDelayMs) {
                    startWave(2000, new int[]{8, 5, 5, 3, 5, 1, 5, 3, 1, 7});
                }
                break;
            }
            case 19: {
                if (elapsedTicks == 120000L / frameDelayMs) {
                    startWave(2000, new int[]{8, 4, 4, 1, 3, 4, 6, 6});
                }
                if (elapsedTicks == 300000L / frameDelayMs) {
                    startWave(1000, new int[]{8, 3, 5, 7, 5, 7, 5, 7, 3, 1, 3});
                }
                break;
            }
            case 20: {
                if (elapsedTicks == 180000L / frameDelayMs) {
                    startWave(2000, new int[]{8, 6, 6, 6, 6, 6, 6, 6, 6, 6});
                }
                break;
            }
            case 21: {
                if (elapsedTicks == 120000L / frameDelayMs) {
                    startWave(2000, new int[]{8, 1, 2, 3, 4, 5, 6, 7});
                }
                if (elapsedTicks == 240000L / frameDelayMs) {
                    startWave(2000, new int[]{8, 1, 2, 3, 4, 5, 6, 7});
                }
                if (elapsedTicks == 360000L / frameDelayMs) {
                    startWave(2000, new int[]{8, 7, 6, 7, 6, 7, 6, 7, 3, 5});
                }
                break;
            }
            case 22: {
                if (elapsedTicks == 180000L / frameDelayMs) {
                    startWave(2000, new int[]{8, 5, 5, 2, 3, 1, 1});
                }
                if (elapsedTicks == 420000L / frameDelayMs) {
                    startWave(2000, new int[]{8, 5, 1, 5, 3, 1, 3, 5, 1});
                }
                break;
            }
            case 23: {
                if (elapsedTicks == 180000L / frameDelayMs) {
                    startWave(2000, new int[]{8, 1, 1, 3, 9, 2});
                }
                if (elapsedTicks == 360000L / frameDelayMs) {
                    startWave(2000, new int[]{8, 3, 1, 3, 5, 5, 3, 1, 7});
                }
                if (elapsedTicks == 540000L / frameDelayMs) {
                    startWave(2000, new int[]{8, 4, 4, 7, 9, 1, 1, 6, 6, 6, 1});
                }
                break;
            }
            case 24: {
                if (elapsedTicks == 120000L / frameDelayMs) {
                    startWave(2000, new int[]{8, 2, 4, 4, 6, 7, 1});
                }
                if (elapsedTicks == 240000L / frameDelayMs) {
                    startWave(2000, new int[]{8, 1, 1, 2, 3, 4, 5, 7, 2, 1});
                }
                if (elapsedTicks == 420000L / frameDelayMs) {
                    startWave(2000, new int[]{8, 9, 1, 1, 5, 7, 1, 3});
                }
                break;
            }
            case 25: {
                if (elapsedTicks == 180000L / frameDelayMs) {
                    startWave(2000, new int[]{8, 5, 3, 5, 1, 6, 6, 1});
                }
                if (elapsedTicks == 420000L / frameDelayMs) {
                    startWave(2000, new int[]{8, 1, 1, 3, 7, 1, 1, 9, 5, 1});
                }
                break;
            }
            case 26: {
                if (elapsedTicks == 180000L / frameDelayMs) {
                    startWave(2000, new int[]{8, 3, 3, 1, 4, 5, 1, 7});
                }
                if (elapsedTicks == 360000L / frameDelayMs) {
                    startWave(2000, new int[]{8, 2, 2, 1, 7, 3, 4, 5, 9});
                }
                if (elapsedTicks == 540000L / frameDelayMs) {
                    startWave(2000, new int[]{8, 3, 3, 5, 1, 4, 9, 6, 6, 9});
                }
                break;
            }
            case 27: {
                if (elapsedTicks == 180000L / frameDelayMs) {
                    startWave(2000, new int[]{8, 5, 1, 1, 2, 3, 1, 9});
                }
                if (elapsedTicks == 360000L / frameDelayMs) {
                    startWave(2000, new int[]{8, 2, 3, 1, 7, 3, 4, 5, 5, 5});
                }
                if (elapsedTicks == 540000L / frameDelayMs) {
                    startWave(2000, new int[]{8, 3, 1, 9, 6, 4, 6, 6, 6, 9, 1});
                }
                break;
            }
            case 28: {
                if (elapsedTicks == 120000L / frameDelayMs) {
                    startWave(2000, new int[]{8, 1, 4, 4, 6, 5, 2});
                }
                if (elapsedTicks == 300000L / frameDelayMs) {
                    startWave(2000, new int[]{8, 3, 3, 1, 7, 7, 1, 2, 2});
                }
                break;
            }
            case 29: {
                if (elapsedTicks == 120000L / frameDelayMs) {
                    startWave(2000, new int[]{8, 3, 1, 1, 4, 2, 7});
                }
                if (elapsedTicks == 300000L / frameDelayMs) {
                    startWave(2000, new int[]{8, 1, 1, 3, 7, 1, 1, 9, 5, 1});
                }
                if (elapsedTicks == 540000L / frameDelayMs) {
                    startWave(2000, new int[]{8, 2, 1, 7, 9, 1, 2, 6, 6, 6, 9});
                }
                break;
            }
            case 30: {
                if (elapsedTicks == 120000L / frameDelayMs) {
                    startWave(2000, new int[]{8, 3, 1, 1, 4, 2, 7});
                }
                if (elapsedTicks == 300000L / frameDelayMs) {
                    startWave(2000, new int[]{8, 1, 1, 3, 7, 1, 1, 9, 5, 1});
                }
                if (elapsedTicks == 420000L / frameDelayMs) {
                    startWave(2000, new int[]{8, 2, 1, 7, 9, 1, 2, 6, 6, 6, 9});
                }
                // Level 30's last wave starts at tick 12000, equal to its duration. This method
                // runs before updateZombies in the same frame, and the end test needs a tick count
                // above the duration and no active wave, so this wave must spawn in full before
                // the level can be won.
                if (elapsedTicks == 600000L / frameDelayMs) {
                    startWave(2000, new int[]{8, 7, 7, 1, 9, 1, 7, 1, 9, 1, 7, 9, 7});
                }
                break;
            }
        }
        return;
    }

    /**
     * Steps each grid unit. A unit in state 1 advances its timer and acts when the timer reaches
     * its trigger. Every unit is then drawn, stepped and updated, and a unit that reaches state 2
     * is removed from the grid.
     */
    private static void updatePlants(Graphics g) {
        for (int row = 0; row < gridRows; row++) {
            for (int col = 0; col < gridCols; col++) {
                if (plantGrid[row][col] != null) {
                    Enemy plant = plantGrid[row][col];
                    // Only state 1 runs an action. Each case fires when timer reaches its own
                    // trigger value. The switch is keyed on the card id, plus one from card 7 on,
                    // and ids without a case take no action here.
                    if (plant.state == 1) {
                        plant.timer += 1;
                        // Values 1 to 6 of level + 1 map to cases 1 to 6. From 7 up the case is
                        // one higher, so 7 runs case 8 and 15 runs case 16.
                        switch (plant.level < 6 ? plant.level + 1 : plant.level + 2) {
                            case 1: {
                                if (plant.timer != 3) break;
                                // Adds a projectile 20 pixels right of the unit on its own lane;
                                // the last argument is the projectile level.
                                bulletLanes[plant.row].addElement(new Tower(plant.pixelX + 20, plant.row, 0));
                                break;
                            }
                            case 2: {
                                // Adds 25 to the battle currency on each trigger.
                                if (plant.timer != 3) break;
                                sunCount += 25;
                                break;
                            }
                            case 3: {
                                // Damage is set before the timer test. At timer 13 the blast hits
                                // walkers in the unit's cell and in the neighbouring cells the
                                // bounds checks below allow.
                                int damage = 40;
                                if (fireBoostBought) damage = 50;
                                if (plant.timer != 13) break;
                                damageZombiesAt(plant.column, plant.row, damage);
                                if (plant.column < gridCols - 1) {
                                    damageZombiesAt(plant.column + 1, plant.row, damage);
                                    if (plant.row > 0) {
                                        damageZombiesAt(plant.column + 1, plant.row - 1, damage);
                                        damageZombiesAt(plant.column, plant.row - 1, damage);
                                    }
                                    if (plant.row < gridRows - 1) {
                                        damageZombiesAt(plant.column + 1, plant.row + 1, damage);
                                        damageZombiesAt(plant.column, plant.row + 1, damage);
                                    }
                                }
                                if (plant.column > 0) {
                                    damageZombiesAt(plant.column - 1, plant.row, damage);
                                    if (plant.row > 0) {
                                        damageZombiesAt(plant.column - 1, plant.row - 1, damage);
                                    }
                                    if (plant.row < gridRows - 1) {
                                        damageZombiesAt(plant.column - 1, plant.row + 1, damage);
                                    }
                                }
                                break;
                            }
                            case 5: {
                                int damage = 40;
                                if (fireBoostBought) damage = 50;
                                // At timer 4 this blast hits only walkers in the unit's own cell.
                                if (plant.timer == 4) {
                                    damageZombiesAt(plant.column, plant.row, damage);
                                    break;
                                }
                                break;
                            }
                            case 6: {
                                // Fires a level-1 projectile, the kind that slows.
                                if (plant.timer != 3) break;
                                bulletLanes[plant.row].addElement(new Tower(plant.pixelX + 20, plant.row, 1));
                                break;
                            }
                            case 7: {
                                int damage = 50;
                                if (fireBoostBought) damage = 60;
                                if (plant.timer != 10) break;
                                for (int c = 0; c < gridCols; c++) {
                                    damageZombiesAt(c, plant.row, damage);
                                }
                                break;
                            }
                            case 8: {
                                // At timer 15 this applies disarmZombiesAt over the same 3x3 block the
                                // blast above uses.
                                if (plant.timer != 15) break;
                                disarmZombiesAt(plant.column, plant.row);
                                if (plant.column < gridCols - 1) {
                                    disarmZombiesAt(plant.column + 1, plant.row);
                                    if (plant.row > 0) {
                                        disarmZombiesAt(plant.column + 1, plant.row - 1);
                                        disarmZombiesAt(plant.column, plant.row - 1);
                                    }
                                    if (plant.row < gridRows - 1) {
                                        disarmZombiesAt(plant.column + 1, plant.row + 1);
                                        disarmZombiesAt(plant.column, plant.row + 1);
                                    }
                                }
                                if (plant.column > 0) {
                                    disarmZombiesAt(plant.column - 1, plant.row);
                                    if (plant.row > 0) {
                                        disarmZombiesAt(plant.column - 1, plant.row - 1);
                                    }
                                    if (plant.row < gridRows - 1) {
                                        disarmZombiesAt(plant.column - 1, plant.row + 1);
                                    }
                                }
                                break;
                            }
                            case 10: {
                                // Adds 50, twice what case 2 adds.
                                if (plant.timer != 3) break;
                                sunCount += 50;
                                break;
                            }
                            case 11: {
                                // Two level-0 shots per cycle, at timers 3 and 6.
                                if (plant.timer != 3 && plant.timer != 6) break;
                                bulletLanes[plant.row].addElement(new Tower(plant.pixelX + 20, plant.row, 0));
                                break;
                            }
                            case 12: {
                                // At timer 2, fires a level-0 projectile on this lane and one on
                                // each neighbouring lane that exists.
                                if (plant.timer != 2) break;
                                bulletLanes[plant.row].addElement(new Tower(plant.pixelX + 20, plant.row, 0));
                                if (plant.row > 0) {
                                    bulletLanes[plant.row - 1].addElement(new Tower(plant.pixelX + 20, plant.row - 1, 0));
                                }
                                if (plant.row < gridRows - 1) {
                                    bulletLanes[plant.row + 1].addElement(new Tower(plant.pixelX + 20, plant.row + 1, 0));
                                }
                                break;
                            }
                            case 13: {
                                // Three shots per cycle: level 0 at timer 3, level 1 at 6 and
                                // level 2 at 9.
                                if (plant.timer == 3) {
                                    bulletLanes[plant.row].addElement(new Tower(plant.pixelX + 20, plant.row, 0));
                                    break;
                                }
                                if (plant.timer == 6) {
                                    bulletLanes[plant.row].addElement(new Tower(plant.pixelX + 20, plant.row, 1));
                                    break;
                                }
                                if (plant.timer != 9) break;
                                bulletLanes[plant.row].addElement(new Tower(plant.pixelX + 20, plant.row, 2));
                                break;
                            }
                            case 14: {
                                // Four level-0 shots per cycle, at timers 3, 6, 9 and 12.
                                if (plant.timer != 3 && plant.timer != 6 && plant.timer != 9 && plant.timer != 12) break;
                                bulletLanes[plant.row].addElement(new Tower(plant.pixelX + 20, plant.row, 0));
                                break;
                            }
                            case 16: {
                                // At timer 14 every walker on the field loses 99 health wherever
                                // it stands, and a one-tick flash and a three-frame shake start.
                                if (plant.timer != 14) break;
                                for (int r = 0; r < gridRows; r++) {
                                    for (int z = 0; z < zombieLanes[r].size(); z++) {
                                        Bullet zb = (Bullet) zombieLanes[r].elementAt(z);
                                        zb.health -= 99;
                                    }
                                }
                                flashActive = true;
                                flashTicks = 0;
                                flashDuration = 1;
                                shakeActive = true;
                                shakeTicks = 0;
                                shakeDuration = 3;
                                break;
                            }
                        }
                    }
                    // Drawn and stepped every frame whatever its state. update then runs, and a
                    // state of 2 afterwards empties the cell.
                    plant.animator.draw(g, plant.pixelX + mapOffsetX, plant.pixelY, false, false);
                    plant.animator.step();
                    plantGrid[row][col].update();
                    if (plantGrid[row][col].state == 2) {
                        plantGrid[row][col] = null;
                    }
                }
            }
        }
    }

    /**
     * Shows the banner and counts it down while above zero. startWave sets 30 frames, 1.5 seconds.
     */
    private void drawWarning(Graphics g) {
        if (warningTimer > 0) {
            warningTimer--;
            g.setColor(0);
            g.fillRect(0, screenHeight / 3 - 20, screenWidth, 40);
            g.setColor(16777215);
            g.drawString("有一大波莫古族巨人正在向你走来", (screenWidth - font.stringWidth("有一大波莫古族巨人正在向你走来")) / 2, screenHeight / 3 - font.getHeight() / 2,
                    0);
        }
    }

    /**
     * spacingMs is the time between spawns. Starting a new
     * wave discards any entries left from the previous one.
     */
    private void startWave(int spacingMs, int[] spawns) {
        waveActive = true;
        waveIndex = 0;
        waveTick = 0;
        waveSpawns = spawns;
        waveDelay = spacingMs;
        // 30 frames at 50 ms is 1.5 seconds of banner, which ends before the first spawn 40 frames
        // later at the usual 2000 ms spacing.
        warningTimer = 30;
    }

    /**
     * Prepares a battle for the current level. It clears wave, timer and cursor state and reloads
     * the save, which replaces any unsaved change to the persisted fields. It then forces card 1
     * unlocked and rebuilds the grid and lanes. It does not change level, which callers set first.
     */
    private void resetGame() {
        killCount = 0;
        waveActive = false;
        waveIndex = 0;
        waveDelay = 0;
        warningTimer = 0;
        waveTick = 0;
        loadProgress();
        plantUnlocked[0] = true;
        selectedLevel = 1;
        levelComplete = false;
        gameOver = false;
        phase = 0;
        elapsedTicks = 0L;
        // Each battle starts with 50 of the currency.
        sunCount = 50;
        panelReset = true;
        mapOffsetX = 0;
        // Fresh arrays clear the chosen cards and cooldowns. plantCantAfford keeps its old values,
        // but phase 3 recomputes them before anything reads them.
        plantSlots = new int[9];
        plantCooldownLeft = new int[9];
        cursorIndex = 0;
        introTimer = 0;
        plantGrid = new Enemy[gridRows][gridCols];
        // The lane Vectors are created here and nowhere else, so this must run before any battle
        // frame.
        for (int row = 0; row < gridRows; row++) {
            zombieLanes[row] = new Vector();
            bulletLanes[row] = new Vector();
        }
        cursorCol = 0;
        cursorRow = 2;
        placingMode = 0;
        spawnedCount = 0;
        // The first timed spawn comes after 30000 / 50 = 600 frames, because spawnTimer starts at
        // 0.
        spawnInterval = (int) (30000L / frameDelayMs);
        spawnTimer = 0;
        System.gc();
    }

    /**
     * Only filled slots count down, and a slot at 0 stays at 0.
     */
    private void tickCooldowns() {
        for (int idx = 0; idx < plantSlots.length; idx++) {
            if (plantSlots[idx] != 0 && plantCooldownLeft[idx] > 0) {
                plantCooldownLeft[idx]--;
            }
        }
    }

    /**
     * A filled slot is blocked while it cools down or while sunCount is below its cost; e.g. card
     * 3 (cost 150) is blocked at 140. Empty slots keep their old flag, which nothing reads.
     */
    private void updateAffordability() {
        for (int idx = 0; idx < plantSlots.length; idx++) {
            if (plantSlots[idx] != 0) {
                if (plantCooldownLeft[idx] <= 0 && sunCount >= plantCosts[plantSlots[idx] - 1]) {
                    plantCantAfford[idx] = false;
                } else {
                    plantCantAfford[idx] = true;
                }
            }
        }
    }

    /**
     * Subtracts amount from every walker on row with either hit-box edge in col, as columnAt
     * computes it. It removes no one; updateZombies handles health at or below 0.
     */
    public static void damageZombiesAt(int col, int row, int amount) {
        for (int idx = 0; idx < zombieLanes[row].size(); idx++) {
            Bullet zp = (Bullet) zombieLanes[row].elementAt(idx);
            if (columnAt(zp.minX) == col || columnAt(zp.maxX) == col) {
                zp.health -= amount;
            }
        }
        return;
    }

    /**
     * Changes only walkers whose box touches (col, row) and whose level + 1 is 3 or 5.
     */
    public static void disarmZombiesAt(int col, int row) {
        for (int idx = 0; idx < zombieLanes[row].size(); idx++) {
            Bullet zp = (Bullet) zombieLanes[row].elementAt(idx);
            if (zp.level + 1 == 3 || zp.level + 1 == 5) {
                if (columnAt(zp.minX) == col || columnAt(zp.maxX) == col) {
                    zp.disarmed = true;
                    // Only kinds whose level + 1 is 3 or 5 are affected. Their health is set
                    // straight to the damage threshold, and they switch to the disarmed walk (+3)
                    // or disarmed attack (+4) sequence, depending on their current state.
                    zp.health = hitThresholds[zp.level];
                    if (zp.state == 1) {
                        zp.animator.setSequence(zp.level * 5 + 3);
                    } else if (zp.state == 2) {
                        zp.animator.setSequence(zp.level * 5 + 4);
                    }
                }
            }
        }
    }

    /**
     * Every spawnInterval frames one walker appears at x 355. The interval starts at 600 frames
     * and shrinks by 2 per spawn down to 200 (10000 / 50), reached after 200 spawns. Survival
     * keeps shrinking it to 20 (1000 / 50).
     */
    private void spawnZombies() {
        spawnTimer += 1;
        if (spawnTimer >= spawnInterval) {
            spawnedCount += 1;
            if (spawnInterval > (int) (10000L / frameDelayMs)) {
                spawnInterval -= 2;
            } else if (level == 31 && spawnInterval > (int) (1000L / frameDelayMs)) {
                spawnInterval -= 2;
            }
            spawnTimer = 0;
            // The unsigned shift makes the random value non-negative, so % 5 gives a lane from 0
            // to 4.
            int row = (random.nextInt() >>> 1) % gridRows;
            int type;
            // The first three spawns are kind 1, on a lane drawn again and again until it is
            // empty. Later spawns draw a kind from the level's pool in waveTables.
            if (spawnedCount <= 3) {
                type = 1;
                do {
                    row = (random.nextInt() >>> 1) % gridRows;
                } while (zombieLanes[row].size() > 0);
            } else {
                type = waveTables[level - 1][(random.nextInt() >>> 1) % waveTables[level - 1].length];
            }
            // Level 1 overrides the lane to row 2.
            if (level == 1) {
                row = 2;
            }
            Bullet zombie = new Bullet(30 + gridX + gridCols * cellWidth, row, type);
            zombieLanes[row].addElement(zombie);
        }
    }

    /**
     * Wave spawner: puts a walker of the given kind on a random lane, without the empty-lane rule
     * or the first-three rule.
     */
    private static void spawnZombie(int type) {
        int row = (random.nextInt() >>> 1) % gridRows;
        Bullet zombie = new Bullet(30 + gridX + gridCols * cellWidth, row, type);
        zombieLanes[row].addElement(zombie);
        return;
    }

    /**
     * For each walker: draw it, apply the slow, update its state from health, act by state (walk,
     * attack, die), remove finished walkers and detect a breach. After all lanes, test for the
     * level end.
     */
    private void updateZombies(Graphics g) {
        for (int row = 0; row < gridRows; row++) {
            for (int idx = 0; idx < zombieLanes[row].size(); idx++) {
                Bullet zombie = (Bullet) zombieLanes[row].elementAt(idx);
                // ticks advances only while dying, so a dying walker is drawn on alternate frames
                // and appears to blink.
                if (zombie.ticks % 2 == 0) {
                    zombie.animator.draw(g, zombie.pixelX + mapOffsetX, zombie.pixelY, false, false);
                }
                if (zombie.slowTimer > 0) {
                    // The ice overlay is centred on the walker while it is slowed.
                    g.drawImage(iceImage, zombie.pixelX - iceImage.getWidth() / 2 + mapOffsetX, zombie.pixelY - 5, 0);
                }
                // A slowed walker (slowTimer > 0) counts it down and steps its animation only on
                // even values. This halves the animation speed while it is slowed. A dying walker's
                // animation is frozen.
                if (zombie.state != 3) {
                    if (zombie.slowTimer > 0) {
                        zombie.slowTimer--;
                        if (zombie.slowTimer % 2 == 0) {
                            zombie.animator.step();
                        }
                    } else {
                        zombie.animator.step();
                    }
                }
                // The state field is a code: 1 walking, 2 attacking, 3 dying, 4 to be
                // removed. Dropping to zero health moves a walker to 3 once. Reaching the kind's
                // threshold sets disarmed once and moves the animation two sequences on.
                if (zombie.health <= 0 && zombie.state != 3) {
                    zombie.state = 3;
                } else if (zombie.health <= hitThresholds[zombie.level]) {
                    if (!zombie.disarmed) {
                        zombie.disarmed = true;
                        zombie.animator.setSequence(zombie.animator.getSequence() + 2);
                    }
                }
                switch (zombie.state) {
                    case 1: {
                        // The walker steps 1 pixel left when frameTimer reaches 2, or 4 while
                        // slowed. At 20 frames a second that is 10 pixels a second normally and 5
                        // when slowed.
                        zombie.frameTimer += 1;
                        // Kind 4, once disarmed, and kind 6 always add an extra tick. An unslowed
                        // kind 6 therefore moves 1 px every frame instead of every other frame.
                        if (zombie.level + 1 == 4 && zombie.disarmed) zombie.frameTimer += 1;
                        if (zombie.level + 1 == 6) zombie.frameTimer += 1;
                        // Slowed zombies step half as often
                        if (zombie.frameTimer >= (zombie.slowTimer > 0 ? 4 : 2)) {
                            zombie.pixelX -= 1;
                            zombie.frameTimer = 0;
                        }
                        // The hit box runs from 13 pixels left to 10 pixels right of pixelX, 23
                        // pixels wide.
                        zombie.minX = zombie.pixelX - 13;
                        zombie.maxX = zombie.pixelX + 10;
                        // The left edge of the hit
                        // box touching any occupied cell starts an attack. Sequence level * 5 + 2
                        // is the attack animation, and + 4 is the attack animation for a disarmed
                        // walker.
                        if (plantLevelAt(zombie.minX, zombie.row) > 0) {
                            // The walker stops on the spot and attacks; it stays in state 2 until
                            // the cell empties.
                            zombie.state = 2;
                            zombie.animator.setSequence(zombie.level * 5 + 2 + (zombie.disarmed ? 2 : 0));
                        }
                        break;
                    }
                    case 2: {
                        // The walker resumes walking only once the cell is empty and the current
                        // attack animation has finished, so a strike is never cut short.
                        if (plantLevelAt(zombie.minX, zombie.row) == 0 && zombie.animator.isFinished()) {
                            zombie.state = 1;
                            zombie.animator.setSequence(zombie.level * 5 + 1 + (zombie.disarmed ? 2 : 0));
                            break;
                        }
                        // The target is the cell under the left edge. On each frame the attack
                        // animation reports finished, the unit there loses plantDamage for this
                        // kind. Kind 6 strikes once and is then marked for removal.
                        int col = columnAt(zombie.minX);
                        zombie.hits += 1;
                        switch (zombie.level + 1) {
                            case 1:
                            case 2:
                            case 3:
                            case 4:
                            case 5:
                            case 7:
                            case 8:
                            case 9: {
                                if (!zombie.animator.isFinished()) break;
                                plantGrid[zombie.row][col].health -= plantDamage[zombie.level];
                                zombie.hits = 0;
                                break;
                            }
                            case 6: {
                                if (!zombie.animator.isFinished()) break;
                                plantGrid[zombie.row][col].health -= plantDamage[zombie.level];
                                zombie.hits = 0;
                                zombie.state = 4;
                                break;
                            }
                        }
                        break;
                    }
                    case 3: {
                        zombie.ticks += 1;
                        // A dying walker is removed on the frame ticks reaches 5.
                        if (zombie.ticks != 5) break;
                        zombie.state = 4;
                        break;
                    }
                }
                // Each removal counts as a kill in survival, including kind 6 after its strike and
                // a walker removed after a breach. The decrement keeps the loop on the element
                // that moved into this slot, and continue skips the breach test.
                if (zombie.state == 4) {
                    zombieLanes[row].removeElement(zombie);
                    if (level == 31) {
                        killCount++;
                        if (killCount > bestKills) {
                            bestKills = killCount;
                        }
                    }
                    idx--;
                    continue;
                }
                // A walker whose left edge passes 72 (10 pixels left of the grid) ends the battle.
                // It is marked for removal on the next frame.
                if (zombie.minX < gridX - 10) {
                    gameOver = true;
                    zombie.state = 4;
                }
            }
        }
        // A campaign level ends only after its duration has passed, its wave has spawned in full
        // and every lane is empty, so late spawns delay the win. Survival (31) never ends on time.
        if (level != 31 && !waveActive && elapsedTicks > levelDurations[level - 1]) {
            for (int row = 0; row < gridRows; row++) {
                if (zombieLanes[row].size() > 0) {
                    return;
                }
            }
            levelComplete = true;
        }
        return;
    }

    /**
     * Starts or stops the background music, creating the player on first use. musicPlaying makes
     * repeated requests do nothing, and it records the request even when the player is null or
     * start fails.
     */
    private void setMusicPlaying(boolean on) {
        if (on) {
            if (bgMusic == null) {
                bgMusic = new MidiPlayer("res/bgMusic.mid");
            }
            if (!musicPlaying) {
                if (bgMusic.player != null) {
                    try {
                        // A loop count of -1 makes the Player repeat indefinitely.
                        bgMusic.player.setLoopCount(-1);
                        bgMusic.player.start();
                    } catch (MediaException e) {
                        e.printStackTrace();
                        System.out.println(e);
                    }
                }
                musicPlaying = true;
            }
        } else if (bgMusic != null) {
            if (musicPlaying) {
                // stop is called only on a playing player.
                if (bgMusic.player != null && bgMusic.player.getState() == Player.STARTED) {
                    try {
                        bgMusic.player.stop();
                        System.out.println("The Player stoped here:" + bgMusic.player.getMediaTime());
                    } catch (MediaException e) {
                        e.printStackTrace();
                        System.out.println(e);
                    }
                }
                musicPlaying = false;
            }
        }
        return;
    }

    /**
     * Switches to full-screen mode and starts the frame thread. If no save can be read it writes
     * the defaults, so a save record exists, and then opens on the music prompt.
     */
    public GameCanvas() {
        super();
        setFullScreenMode(true);

        Thread gameThread = new Thread(this);
        gameThread.start();
        font.getHeight();

        if (!loadProgress()) {
            saveProgress();
        }

        screen = -2;
    }

    private static void logDebug(String message) {
        System.out.println(message);
    }

    protected final void paint(Graphics g) {
        renderFrame(g);
    }

    /**
     * Frame loop: each pass asks for a repaint, then yields until 50 ms have passed since the
     * request or the clock reads earlier than the start. repaint only queues a paint, so the wait
     * is measured from the request. When running is cleared, the app is destroyed.
     */
    public final void run() {
        font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        font.getHeight();
        Thread.yield();

        do {
            Thread.yield();
            if (!paused) {
                // The input lock counts down only on frames that run, so it stays set while
                // paused.
                if (transitionFrames > 0) {
                    transitionFrames--;
                }

                frameStartTime = System.currentTimeMillis();
                repaint();

                long elapsed;
                do {
                    Thread.yield();
                } while ((elapsed = System.currentTimeMillis() - frameStartTime) < frameDelayMs && elapsed >= 0L);
            }
        } while (running);

        try {
            MyMIDlet.instance.destroyApp(true);
        } catch (MIDletStateChangeException e) {
            e.printStackTrace();
        }
        return;
    }

    /**
     * Called from hideNotify. It drops all key state so nothing counts as held on return, stops
     * frames, and switches to the pause screen with music off. The check for screen 12 keeps a
     * second hide from saving the pause screen itself as the screen to return to.
     */
    public final void pauseGame() {
        transitionFrames = 0;
        prevKeyState = 0;
        keysPressed = 0;
        keysHeld = 0;
        paused = true;
        if (screen != 12) {
            enterPauseScreen(12);
            musicWasOn = musicPlaying;
            setMusicPlaying(false);
        }
        return;
    }

    /**
     * Fills the whole screen with black and restores the full-screen clip.
     */
    private static void clearScreen(Graphics g, int color) {
        g.setClip(0, 0, screenWidth, screenHeight);
        g.setColor(0);
        g.fillRect(0, 0, screenWidth, screenHeight);
        return;
    }

    /**
     * Draws the width by height region of img that starts at (srcX, srcY), placing it at (destX,
     * destY). It clips to the destination rectangle, draws the whole image shifted by the source
     * offset, then restores the full-screen clip.
     */
    private static void drawClippedImage(Graphics g, Image img, int destX, int destY, int srcX, int srcY, int width, int height) {
        g.setClip(destX, destY, width, height);
        g.drawImage(img, destX - srcX, destY - srcY, 0);
        g.setClip(0, 0, screenWidth, screenHeight);
        return;
    }

    /**
     * Draws value from a strip of ten equal-width glyphs, 0 to 9 from left to right, one clipped
     * glyph per digit. align 0 starts at x, align 1 ends at x and align 2 centres on x; any other
     * value behaves like 0.
     */
    private static void drawNumber(Graphics g, Image digits, int value, int x, int y, int align) {
        int digitWidth = digits.getWidth() / 10;
        int digitHeight = digits.getHeight();
        int length = 0;
        int temp = value;
        // The do-while gives 0 one digit.
        do {
            temp /= 10;
            length++;
        } while (temp > 0);
        // Digits are taken from the right: i runs from the last position down, using value % 10
        // and then dividing. For 175 with align 1, the 5 lands in the cell ending at x, the 7 one
        // cell left of it and the 1 two cells left.
        for (int i = length; i > 0; i--) {
            switch (align) {
                case 0: {
                    g.setClip(x + (i - 1) * digitWidth, y, digitWidth, digitHeight);
                    g.drawImage(digits, x + (i - 1 - value % 10) * digitWidth, y, 0);
                    break;
                }
                case 1: {
                    g.setClip(x - (length - i + 1) * digitWidth, y, digitWidth, digitHeight);
                    g.drawImage(digits, x + (i - 1 - value % 10) * digitWidth - length * digitWidth, y, 0);
                    break;
                }
                case 2: {
                    g.setClip(x + (i - 1) * digitWidth - length * digitWidth / 2, y, digitWidth, digitHeight);
                    g.drawImage(digits, x + (i - 1 - value % 10) * digitWidth - length * digitWidth / 2, y, 0);
                    break;
                }
                default: {
                    g.setClip(x + (i - 1) * digitWidth, y, digitWidth, digitHeight);
                    g.drawImage(digits, x + (i - 1 - value % 10) * digitWidth, y, 0);
                    break;
                }
            }
            value /= 10;
        }
        g.setClip(0, 0, screenWidth, screenHeight);
        return;
    }

    /**
     * Writes the persisted fields to record 1 of "game0": 15 unlock flags, coins, unlockedLevel,
     * the boost flag and bestKills, 28 bytes in all. loadProgress reads in the same order, so the
     * two must change together. Failures are caught without a report.
     */
    private static void saveProgress() {
        System.out.println("开始记录数据");
        RecordStore store;
        byte[] data = null;

        try {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            DataOutputStream dos = new DataOutputStream(baos);
            for (int idx = 0; idx < plantUnlocked.length; idx++) {
                dos.writeBoolean(plantUnlocked[idx]);
            }

            dos.writeInt(coins);
            dos.writeInt(unlockedLevel);
            dos.writeBoolean(fireBoostBought);
            dos.writeInt(bestKills);
            data = baos.toByteArray();
            dos.close();
            baos.close();
        } catch (Exception e) {
        }

        try {
            store = RecordStore.openRecordStore("game0", true);
            // Record 1 is overwritten when the store has records. Otherwise the first record added
            // to the store gets id 1, which is the id loadProgress reads.
            if (store.getNumRecords() > 0) {
                store.setRecord(1, data, 0, data.length);
            } else {
                store.addRecord(data, 0, data.length);
            }
            store.closeRecordStore();
        } catch (Exception e) {
        }

        System.out.println("存储成功");
        return;
    }

    /**
     * Reads record 1 of "game0" into the static fields, creating the store if needed. Returns true
     * only when a record existed and was read in full. A read that fails partway leaves the fields
     * read so far updated and returns false. The store is closed in every case.
     */
    private static boolean loadProgress() {
        System.out.println("aa");
        RecordStore store = null;

        try {
            store = RecordStore.openRecordStore("game0", true);
            if (store.getNumRecords() > 0) {
                byte[] data = store.getRecord(1);
                ByteArrayInputStream bais = new ByteArrayInputStream(data);
                DataInputStream dis = new DataInputStream(bais);
                System.out.println("开始读取记录");
                for (int idx = 0; idx < plantUnlocked.length; idx++) {
                    plantUnlocked[idx] = dis.readBoolean();
                }

                coins = dis.readInt();
                unlockedLevel = dis.readInt();
                fireBoostBought = dis.readBoolean();
                bestKills = dis.readInt();
                dis.close();
                return true;
            }
            return false;
        } catch (Exception e) {
            System.out.println("3" + e.toString());
            return false;
        } finally {
            if (store != null) {
                try {
                    store.closeRecordStore();
                } catch (RecordStoreException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Records the current screen before switching, for the screens that go back to previousScreen.
     * Direct assignments to screen bypass this.
     */
    private void setScreen(int target) {
        previousScreen = screen;
        screen = target;
        return;
    }

    /**
     * Saves the current screen for the pause screen to return to and switches to 12 whatever the
     * argument. previousScreen is left as it was.
     */
    private void enterPauseScreen(int pauseScreen) {
        savedScreen = screen;
        screen = 12;
        return;
    }

    /**
     * MIDP calls this when the canvas leaves the display.
     */
    protected final void hideNotify() {
        pauseGame();
        return;
    }

    /**
     * Resumes frames. The game stays on the pause screen until a key is pressed.
     */
    protected final void showNotify() {
        paused = false;
        return;
    }

    /**
     * Sets the MIDlet's current displayable to null.
     */
    public static void releaseDisplay() {
        Display.getDisplay(MyMIDlet.instance).setCurrent(null);
        return;
    }

    /**
     * Returns true only if the "buy" store exists and its record 1 starts with a readable boolean.
     * The store is opened without being created, so a missing store gives false, as do the other
     * caught errors.
     */
    private boolean hasPurchaseRecord() {
        RecordStore store = null;

        try {
            store = RecordStore.openRecordStore("buy", false);
            DataInputStream dis = new DataInputStream(new ByteArrayInputStream(store.getRecord(1)));
            dis.readBoolean();
            dis.close();
            return true;
        } catch (RecordStoreFullException e3) {
            e3.printStackTrace();
        } catch (RecordStoreNotFoundException e4) {
            return false;
        } catch (RecordStoreException e5) {
            e5.printStackTrace();
        } catch (IOException e6) {
            e6.printStackTrace();
        } finally {
            if (store != null) {
                try {
                    store.closeRecordStore();
                } catch (RecordStoreNotOpenException e7) {
                    e7.printStackTrace();
                } catch (RecordStoreException e8) {
                    e8.printStackTrace();
                }
            }
        }

        return false;
    }
}
