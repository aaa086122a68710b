/*
 * Runs a quiz game on a 128 by 160 screen. The constructor builds an off-screen back buffer and
 * starts a thread whose run loop repaints about every 55 ms; each paint samples key edges with
 * updateKeys, then draws and handles input for whichever screen gameState names. setState is the
 * one path between screens: it records previousState, resets the per-screen counters, and loads or
 * frees the sprites and background the new screen paints. Startup goes from the splash (0) to
 * loadFonts (1), which reads the question file, the saved records and the strings, then through a
 * dialog and the menus to the step-by-step loader (3) that leads into play (7). During play the
 * question flow lives in QuestionState, while this class builds the question set into boardSlots,
 * snapshots it per player with storePlayer and restores it in loadStep. All three player slots,
 * with their progress and snapshot, are written to and read from one record by saveRecords.
 */
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;

import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

/**
 * Fields and helpers are static. The one instance made by the constructor supplies the Canvas
 * callbacks and the Runnable frame loop, and every method here reads and writes the shared fields
 * directly.
 */
public final class GameCanvas extends Canvas implements Runnable {

    // glyph order of the bitmap fonts
    static final String characters = " !\"#$%&'()*+,-./0123456789:;<=>?@ABCDEFGHIJKLMNOPQRSTUVWXYZ[\\]^_`{|}``\u00c4\u00c1\u00c0\u00c2\u00c3\u00dc\u00da\u00d9\u00db\u00d6\u00d3\u00d2\u00d4\u00d5\u00c9\u00c8\u00ca\u00cd\u00cc\u00ce\u00d1\u00c7\u0152\u00a5\u00a3\u20ac\u00bf\u00df\u00cb\u00eb\u00a1\u00cf\u00ef\u00aa\u00ae~";

    /**
     * Off-screen 128 by 160 image that holds the current screen's static background. State 0 and
     * setState draw into it through backGraphics, and most screens start their frame by blitting
     * it.
     */
    static Image backBuffer;
    static Graphics backGraphics;
    // key sequences entered on the main menu; the first one sets the score to 9,999,000
    static final int[] scoreSequence = {64, 4096, 256, 1024};
    static final int[] browseSequence = {32, 128, 2048, 8192};
    static final int[] answerSequence = {16384, 32768, 16384, 32768};
    /**
     * Set only when the answerSequence completes. The main menu clears it on every frame it is
     * shown, so it lasts only for the game that sequence starts.
     */
    static boolean showAnswers;
    /**
     * Position reached in the key sequences, shared by all three arrays. At each step, pressing
     * the key any sequence has at this position advances it. It runs from 0 to 3, and returns to 0
     * after a sequence completes or when any other key is pressed.
     */
    static int keyComboIndex;
    /**
     * Set by each completed key sequence and not cleared anywhere in this class.
     */
    static boolean showDebugInfo;
    /**
     * Copied from PromoScreen in the constructor. setState(15) only puts menu entry 27 into the
     * main menu list when it is true.
     */
    static boolean promoAvailable;
    /**
     * Set and saved the first time state 25 is entered. While it is false, the main menu blinks a
     * marker beside entry 27. It is persisted in the record.
     */
    static boolean trainingDone;
    /**
     * Derived from optionFlags each time it is used, rather than stored on its own.
     */
    static boolean helpPending;
    /**
     * Persisted by saveRecords. Its two low bits drive helpPending as loadStep and applyMenuChoice
     * describe.
     */
    static byte optionFlags;
    /**
     * Screen id dispatched by paint. It changes only through setState, which also moves the old
     * value into previousState.
     */
    static int gameState;
    /**
     * Screen that was active before the last setState. Dialogs and sub-screens return to it, and
     * setState uses it to decide whether menuIndex starts at 0 or comes off stateStack.
     */
    static int previousState;
    /**
     * Play state interrupted by hideNotify. Resuming from the pause menu goes back to it and sets
     * it to 0, which means nothing is saved.
     */
    static int savedState;
    /**
     * Frames since the last setState, incremented at the end of each paint. Screens blink with
     * stateTimer % 10 < 5, five frames on and five off, and the splash and round intro use it as
     * elapsed time.
     */
    static int stateTimer;
    /**
     * Credits scroll speed in pixels per frame, kept between 1 and 6 and set to 2 by setState(6).
     * scrollOffset accumulates it until the text has left the top.
     */
    static int scrollSpeed;
    static int scrollOffset;
    /**
     * Per-screen phase reset by setState. On menus 0 means browsing and 1 means a choice was made
     * and its blink is running. The loader also uses 1 and 2 for its prompts.
     */
    static int subState;
    /**
     * loadFonts fills slots 0 to 2. drawWrappedText picks a slot from its font and palette
     * arguments.
     */
    public static Sprite[] fonts = new Sprite[4];
    public static Sprite logoBig;
    public static Sprite loadingSprite;
    public static Sprite altBarSprite;
    public static Sprite barSprite;
    public static Sprite dialogSprite;
    public static Sprite prizeSprite;
    public static Sprite trainingPrizeSprite;
    public static Sprite childBgSprite;
    public static Sprite introSprite;
    public static Sprite extraSprite;
    public static Sprite shineSprite;
    public static Sprite shineOverlay;
    public static Sprite failSprite;
    public static Sprite menuSelectSprite;
    public static Sprite underBarSprite;
    public static Sprite underBarOverlay;
    public static Sprite menuSubjectSprite;
    public static Sprite roundSprite;
    public static Sprite fireworkSprite;
    public static Sprite flySprite;
    public static Sprite moneySprite;
    /**
     * Questions per category as read from the question file. questionData[c] holds this many
     * records of 11 bytes each, and byte 10 of each record is a 1-based group tag.
     */
    public static int[] questionLengths;
    public static int selectedPlayer = -1;
    public static long lastKeyTime;
    public static long playTime;
    public static Image[] images = new Image[20];
    static int loadProgress = 0;
    /**
     * Category names read from the question file. buildQuestion checks them by text when ordering
     * pairs.
     */
    public static String[] subjectNames;
    public static byte[] categoryIndices;
    /**
     * Twelve group values, each of 0 to 5 twice. buildQuestion shuffles them and uses the first
     * ten as the group of each slot.
     */
    public static byte[] tierOrder;
    /**
     * For each 0-based group, the category indices that belong to it. They are read from the
     * question file and reshuffled for every mode 0 level.
     */
    public static byte[][] subjectsByTier;
    /**
     * For each chapter, the sizes of its consecutive chunks of questions. Outside mode 0,
     * buildQuestion reads one entry and may lower it.
     */
    public static byte[][] levelCounts;
    /**
     * The ten category indices of the current level, in play order. refreshRanks copies them into
     * childRecords, and storePlayer saves them per player.
     */
    static byte[] subjectOrder;
    /**
     * Raw question records per category, 11 bytes each. Byte 10 is compared with 1-based group or
     * chapter numbers.
     */
    public static byte[][] questionData;
    /**
     * Rows of 9 bytes read from the question file. Bytes 5 and 6 of the first five rows are
     * overwritten by refreshRanks.
     */
    public static byte[] childRecords;
    /**
     * Question set of the current level, three bytes per entry. resetGameData fills all 60 bytes
     * with 100 before a fresh game.
     */
    public static byte[] boardSlots = new byte[60];
    public static byte[] childOrder;
    public static Sprite[] childSprites = new Sprite[5];
    public static Sprite childSmallSprite;
    public static final String[] childPaths = {"/child1.bsprite", "/child2.bsprite", "/child3.bsprite", "/child4.bsprite",
            "/child5.bsprite"};
    public static Sprite cornerSprite;
    public static Sprite compereSprite;
    public static Sprite compereLeftSprite;
    /**
     * Per player, per category, two bytes per question. Byte 0 is 0 while a question is available
     * to pickQuestion. saveRecords writes only byte 0 of each pair.
     */
    public static byte[][][] questionFlags = new byte[3][][];
    /**
     * Game kind. It is 0 from the new-game and resume entries, 1 from menu entry 18, and 2 from
     * the hidden key sequences. It selects the buildQuestion branch, the background and the
     * soft-key rules during play.
     */
    public static int mode;
    /**
     * When true, the loader restores the current player's snapshot instead of building a new
     * question set. It is cleared once loading reaches play.
     */
    public static boolean resumeGame;
    /**
     * Three fixed player slots. playerCount of them are in use, filled from index 0, and deleting
     * a player shifts the later slots down through copyPlayer.
     */
    public static String[] playerNames = new String[3];
    /**
     * Index of the active slot in every per-player array. It is persisted with the records.
     */
    public static int currentPlayer;
    public static int playerCount;
    /**
     * Rank being edited in name entry, 0 or 1. It is reloaded from playerRanks when setState has
     * set rankPending.
     */
    public static byte currentRank;
    public static boolean rankPending;
    public static byte[] playerRanks = new byte[3];
    public static int[] playerScores = new int[3];
    /**
     * Star totals per player. Screens draw one icon per two stars, rounding up.
     */
    public static byte[] starCounts = new byte[3];
    /**
     * One bit per prize the player has completed, set through markPrize.
     */
    public static byte[] prizeMasks = new byte[3];
    /**
     * Per player, one array per chapter with one byte per chunk. A prize counts as complete in
     * checkPrize when every byte is 1.
     */
    public static byte[][][] prizeProgress = new byte[3][6][];
    /**
     * Refreshed at the start of every paint from that frame's Graphics. fillTranslucentRect draws
     * through it.
     */
    static DirectGraphics directGraphics;
    /**
     * Ends the run loop, which then destroys the MIDlet.
     */
    static boolean exitRequested;
    /**
     * Volatile so that the run loop thread sees the changes made by hideNotify and showNotify.
     */
    static volatile boolean paused;
    /**
     * When set, the run loop adds each play frame's duration to playTime.
     */
    static boolean timeTracking;
    /**
     * Two-byte output of measureText: line count, then width. It is also reused as the credits
     * line count.
     */
    static byte[] textState = new byte[2];
    /**
     * All UI text, indexed by the string ids used throughout, such as menu entries and dialog ids.
     */
    static String[] strings;
    /**
     * Credits text, built once by setState(6) with the MIDlet version inserted.
     */
    static String versionText;
    static String gameUrl;
    /**
     * True when the URL-IGE property is absent or "0", or after the link has been opened. It is
     * persisted. While it is false, entry 18 shows a marker and asks a prompt before loading.
     */
    static boolean urlMissing;
    /**
     * Per-player snapshot of QuestionState and the board. storePlayer writes it, loadStep restores
     * it when resuming, and saveRecords persists it.
     */
    static byte[] savedQuestionState = new byte[3];
    static byte[] savedQuestionSub = new byte[3];
    static byte[] savedPrevState = new byte[3];
    static byte[] savedQuestionIndex = new byte[3];
    static byte[] savedRank = new byte[3];
    static byte[] savedScore = new byte[3];
    static byte[] savedSelected = new byte[3];
    static boolean[] savedHintShown = new boolean[3];
    static byte[] savedUsedCount = new byte[3];
    static byte[] savedMode = new byte[3];
    static int[] savedLevelScore = new int[3];
    static byte[] savedPendingAnswer = new byte[3];
    static byte[] savedAnswer = new byte[3];
    static byte[] savedPicked = new byte[3];
    static byte[][] savedBoardSlots = new byte[3][60];
    static byte[][] savedSubjectOrder = new byte[3][10];
    static byte[][] savedMastered = new byte[3][3];
    static byte[][] savedUsedSlots = new byte[3][5];
    static byte[] savedRow = new byte[3];
    static byte[] savedCol = new byte[3];
    /**
     * Animation triples [animation, frame, tick] stepped by advanceFrame, one per on-screen
     * element.
     */
    static byte[] introPos = new byte[3];
    static byte[] infoPos1 = new byte[3];
    static byte[] infoPos2 = new byte[3];
    static byte[] hostState = new byte[3];
    static byte[] menuBarState = new byte[3];
    static byte[] cornerState = new byte[3];
    static byte[] logoPos = new byte[3];
    static byte[] cursorState = new byte[3];
    static byte[] spriteState = new byte[3];
    /**
     * Each row is an animation triple for advanceFrame. Rows 0 to 2 are reused by every menu, and
     * rows 3, 5 and 6 by the prize screens.
     */
    static byte[][] menuItemStates = new byte[15][3];
    static byte lastKeyByte;
    /**
     * Set when the prize button is confirmed on the profile screen. The browser opens after that
     * button's animation ends.
     */
    static boolean showPrizes;
    /**
     * Page index within the help topic being read, and the cursor of other paged screens.
     */
    static int optionIndex = 0;
    /**
     * Help view: 3 is the topic list, and 0 to 2 are the paged topics.
     */
    static int subMenu;
    /**
     * Starts at a value no state uses, so the first paint logs its state.
     */
    static int loggedState = -10;
    /**
     * Chooses the alternate rank-icon sequences after moving between name-entry modes.
     */
    static boolean toggled = false;
    static long frameStart;
    /**
     * Key state carried between frames by updateKeys. prevKeys is the last sampled keyMask, and
     * newKeys holds the bits that went down this frame.
     */
    static int prevKeys;
    static int newKeys;
    /**
     * Bits pressed twice in quick succession, valid for one frame.
     */
    static int repeatKeys;
    /**
     * Bits of the last fresh press, kept to detect a quick repeat of the same keys.
     */
    static int pendingKeys;
    /**
     * Frames since the last fresh press.
     */
    static int keyTicks;
    /**
     * Keys currently held, as mask bits. The key callbacks update it, and updateKeys samples it
     * once per frame.
     */
    static int keyMask;
    /**
     * Menu lists hold string ids. applyMenuChoice also uses each id as the action code of its
     * entry.
     */
    static final byte[] pauseMenu = {8, 0, 9, 21, 4};
    static final byte[] optionsMenu = {9, 75, 76, 77};
    static final byte[] optionsMenuShort = {9, 75, 77};
    static final byte[] menuTitleItems = {17, 86, 18, 27, 19, 21, 20, 4};
    /**
     * Sized for the full title list. setState(15) fills only the entries that apply, and menuCount
     * holds how many.
     */
    static byte[] menuBuffer = new byte[menuTitleItems.length];
    static int menuCount;
    static final byte[] chapterItems = {66, 67, 68, 69, 70, 71};
    static final byte[] playerMenu = {79, 80, 81};
    static final byte[] menuSingle = {79};
    static final byte[] menuPair = {80, 81};
    /**
     * String ids stored as negative bytes and read with & 0xFF.
     */
    static final byte[] menuOptions = {-78, -67, -64};
    static int menuIndex;
    /**
     * Main menu cursor kept while other screens are open.
     */
    static int savedMenuIndex;
    /**
     * Sub-step of name entry and the profile screen.
     */
    static int inputMode;
    /**
     * Menu cursors saved by drawMenuOptions on selection and restored by setState when returning
     * to a screen.
     */
    static int[] stateStack;
    static int stackTop;
    /**
     * Entries of the menu on screen. Each screen points it at one of the constant lists or at
     * menuBuffer.
     */
    static byte[] menuItems;
    /**
     * Dialog id for state 2. It picks both the question string and what the answer does.
     */
    static int nextState;
    /**
     * Two character ranges, with a palette each, that drawAlignedText recolours when asked to
     * highlight.
     */
    static int[] highlightStart;
    static int[] highlightEnd;
    static int[] highlightColors;
    /**
     * Character position from which typed-out text is shown. textEnd is how far the last
     * drawWrappedText call got in QuestionState.pendingText.
     */
    static int typeStart;
    static int textEnd;
    static final byte[] charSpacing;
    /**
     * Scratch glyph indices for one line. drawAlignedText and drawScrollingText fill it before
     * drawing.
     */
    static short[] charIndices;
    /**
     * Scroll state of drawScrollingText: pixel offset of the first drawn glyph, its direction and
     * its character index.
     */
    static int scrollPixels;
    static boolean scrollRight;
    static int scrollChar;
    /**
     * Multi-tap state of readKeyChar: position within the current key's letters and which key is
     * cycling.
     */
    static int letterIndex;
    static int letterGroup;
    /**
     * Name being typed on the name entry screen. saveRecords also reuses it while reading names.
     */
    static StringBuffer inputBuffer;
    /**
     * Set by readKeyChar on the first press of a key, so the caller appends; cleared on quick
     * repeats, so the caller replaces the last character.
     */
    static boolean inputCapital;
    static final char[][] keyLetters;
    /**
     * Falling-sprite effect, created by startCelebration on first use.
     */
    static FallingSprites falling;
    static SoundPlayer soundPlayer;
    /**
     * Sound switch. mutedSaved is kept equal to it whenever the player changes it.
     */
    static boolean muted;
    static boolean mutedSaved;
    static int currentSfx;
    static int lastSound;
    /**
     * A sound that was held back; showNotify and the pause menu replay lastSound or sound 4 when
     * it is set.
     */
    static boolean pendingSound;

    static {
        // Five saved menu positions fit on stateStack, and pushState drops any beyond that.
        stateStack = new int[5];
        stackTop = 0;
        highlightStart = new int[2];
        highlightEnd = new int[2];
        highlightColors = new int[2];
        // One pixel between glyphs for each of the four font slots.
        charSpacing = new byte[]{1, 1, 1, 1};
        charIndices = new short[50];
        inputBuffer = new StringBuffer();

        // Multi-tap letters per digit key, in the row order readKeyChar uses: rows 0 to 7 for keys
        // 2 to 9, row 8 for 0 and row 9 for 1. The last entry of each row is the key's own digit,
        // which entry mode 1 leaves out of the cycle.
        char[][] keys = new char[10][];
        keys[0] = new char[]{'A', 'B', 'C', '\u00c1', '2'};
        keys[1] = new char[]{'D', 'E', 'F', '\u00c9', '3'};
        keys[2] = new char[]{'G', 'H', 'I', '\u00cd', '4'};
        keys[3] = new char[]{'J', 'K', 'L', '5'};
        keys[4] = new char[]{'M', 'N', 'O', '\u00d3', '\u00d1', '6'};
        keys[5] = new char[]{'P', 'Q', 'R', 'S', '7'};
        keys[6] = new char[]{'T', 'U', 'V', '\u00da', '8'};
        keys[7] = new char[]{'W', 'X', 'Y', 'Z', '9'};
        keys[8] = new char[]{' ', '0'};
        keys[9] = new char[]{'1'};

        keyLetters = keys;
    }

    /**
     * Order matters here. PromoScreen is initialised before promoAvailable is copied from it. The
     * back buffer exists before setState(0), and setState runs before the thread starts, so the
     * first paint already sees state 0.
     */
    public GameCanvas() {
        gameUrl = GloftSMNP.instance.getAppProperty("URL-IGE");
        // A missing property and the value "0" both mark the link as absent.
        if (gameUrl == null || gameUrl.equals("0")) {
            urlMissing = true;
        }
        setFullScreenMode(true);
        PromoScreen.init(GloftSMNP.instance);
        promoAvailable = PromoScreen.available;
        backBuffer = Image.createImage(128, 160);
        backGraphics = backBuffer.getGraphics();
        setState(0);
        new Thread(this).start();
        soundPlayer = new SoundPlayer();
    }

    /**
     * Steps a triple [animation, frame, tick] by one paint and returns true when it moves past the
     * last frame. With a frame time of 3, the tick goes 1, 2, then at 3 it resets and the frame
     * advances, so each frame shows for three calls. Past the end it wraps to 0 when animate is
     * set, and otherwise steps back to hold the last frame. A held animation therefore reports
     * true again after every further frame time, which is why callers guard with their own flags.
     */
    static boolean advanceFrame(Sprite sprite, byte[] frame, boolean animate) {
        // A negative animation id or tick disables the triple. setState disables the menu triples
        // by setting their id to -1.
        if (frame[2] < 0 || frame[0] < 0) {
            return false;
        }
        int frameCount = sprite.getAnimFrameTime(frame[0], frame[1]);
        // A frame time of 0 holds the frame indefinitely and never reports an end.
        if (frameCount == 0) {
            return false;
        }
        frame[2]++;
        if (frameCount > frame[2]) {
            return false;
        }
        frame[2] = 0;
        frame[1]++;
        if (frame[1] >= sprite.getAnimFrameCount(frame[0])) {
            if (animate) {
                frame[1] = 0;
            } else {
                frame[1]--;
            }
            return true;
        }
        return false;
    }

    /**
     * Switches a triple to another animation from frame 0. When the id is unchanged it is left
     * alone, so screens can call this every frame without restarting the animation.
     */
    static void setAnimation(byte[] anim, int value) {
        if (anim[0] != value) {
            anim[0] = (byte) value;
            anim[1] = 0;
            anim[2] = 0;
        }
    }

    /**
     * Runs one frame: samples key edges, draws and handles input for gameState, then counts
     * stateTimer. Any exception ends the frame silently, skipping the rest of the drawing and the
     * stateTimer increment.
     */
    protected final void paint(Graphics g) {
        try {
            directGraphics = DirectUtils.getDirectGraphics(g);
            // Must come before every isKeyPressed test in the frame.
            updateKeys();
            if (loggedState != gameState) {
                loggedState = gameState;
                System.out.println("GameState:" + loggedState);
            }
            switch (gameState) {
                case 0:
                    // The back buffer is redrawn only on frames 0, 55 and 110: first black under
                    // the animated logo, then each image centred on white. In between, the frame
                    // only blits it, so at about 55 ms per frame each stage lasts about three
                    // seconds.
                    if (stateTimer % 55 == 0 && backBuffer != null) {
                        try {
                            if (stateTimer < 55) {
                                introSprite = loadSprite("/logo.bsprite");
                                setAnimation(introPos, 0);
                                backGraphics.setColor(0);
                            } else if (stateTimer < 110) {
                                images[0] = Image.createImage("/logo_2.png");
                                backGraphics.setColor(0xFFFFFF);
                            } else if (stateTimer < 165) {
                                images[0] = Image.createImage("/logo_1.png");
                                backGraphics.setColor(0xFFFFFF);
                            }
                            backGraphics.fillRect(0, 0, 128, 160);
                            if (stateTimer >= 55) {
                                backGraphics.drawImage(images[0], (128 - images[0].getWidth()) / 2, (160 - images[0].getHeight()) / 2, 0);
                            }
                            // The image's pixels now live in the back buffer, so the reference is
                            // dropped.
                            images[0] = null;
                        } catch (IOException e) {
                        }
                    }
                    g.drawImage(backBuffer, 0, 0, 0);
                    // The animated logo plays only during the first stage. It is centred using the
                    // size of its frame 11.
                    if (stateTimer < 55) {
                        introSprite.draw(g, 0, introPos[1], (128 - introSprite.getFrameWidth(11)) / 2, (160 - introSprite.getFrameHeight(11)) / 2, 0, 0, 0);
                        advanceFrame(introSprite, introPos, false);
                    }
                    // Near the end of the third stage the intro sprite is released and state 1
                    // loads the game data.
                    if (stateTimer >= 164) {
                        introSprite = null;
                        setAnimation(introPos, -1);
                        setState(1);
                    }
                    break;

                case 1:
                    // loadFonts ends by switching to the sound dialog, so this runs once.
                    loadFonts();
                    break;

                case 2: {
                    fillArea(g, 0, 0, 128, 160, 0);
                    textState[0] = 0;
                    textState[1] = 0;
                    // The dialog text is measured so its block starts higher the more lines it
                    // has: one line starts at 80 - 27 = 53. The two choices sit below it at 89 and
                    // 107.
                    measureText(strings[nextState], 0, 100, false, 2, textState);
                    drawText(g, strings[nextState], 64, 80 - (textState[0] + 2) * 9, 1, 0, 2);
                    setAnimation(menuItemStates[0], 0);
                    advanceFrame(menuSelectSprite, menuItemStates[0], false);
                    // The highlight sits under choice 0 at y 92 or under choice 1 at y 110.
                    menuSelectSprite.draw(g, menuItemStates[0][0], menuItemStates[0][1], 64, 80 + (menuIndex == 0 ? 12 : 30), 0, 0, 0);
                    drawText(g, strings[5], 64, 89, 1, 0, 2);
                    drawText(g, strings[6], 64, 107, 1, 0, 2);
                    drawSoftKeys(g, null, strings[33]);
                    // Confirm is left soft (65536) or fire/5 (262656). Up is up/2 (65) and down is
                    // down/8 (4098). Only the sound and exit dialogs restart the highlight
                    // animation when the cursor moves.
                    if (!isKeyPressed(65536) && !isKeyPressed(262656)) {
                        if (isKeyPressed(65)) {
                            menuIndex--;
                            if (menuIndex < 0) {
                                menuIndex = 0;
                            }
                            if (nextState != 13 && nextState != 14) {
                                break;
                            }
                            menuItemStates[0][1] = 0;
                            break;
                        }
                        if (isKeyPressed(4098)) {
                            menuIndex++;
                            if (menuIndex > 1) {
                                menuIndex = 1;
                            }
                            if (nextState != 13 && nextState != 14) {
                                break;
                            }
                            menuItemStates[0][1] = 0;
                        }
                        break;
                    }
                    // A choice was confirmed. The dialog sprite is freed and nextState picks the
                    // action, where menuIndex 1, the default setState gives state 2, is the second
                    // choice.
                    menuSelectSprite = null;
                    if (nextState == 14) {
                        if (menuIndex == 1) {
                            setState(previousState);
                            break;
                        }
                        // Choice 0 of the exit dialog ends the run loop.
                        exitRequested = true;
                        break;
                    }
                    if (nextState == 13) {
                        // Both flags take the choice, so mutedSaved starts equal to muted.
                        muted = mutedSaved = menuIndex != 0;
                        setState(4);
                        break;
                    }
                    // Dialog 173, reached from an end screen: choice 0 starts a fresh mode 0 game
                    // at once, and choice 1 goes to the main menu.
                    if (nextState == 173) {
                        if (menuIndex == 0) {
                            QuestionState.changeState(0);
                            mode = 0;
                            resumeGame = false;
                            setState(3);
                            break;
                        }
                        setState(15);
                        break;
                    }
                    // Choice 0 of dialog 16 saves the records and returns to the main menu.
                    if (nextState == 16) {
                        if (menuIndex == 1) {
                            setState(previousState);
                            break;
                        }
                        saveRecords(true);
                        setState(15);
                        break;
                    }
                    // Choice 0 of dialog 15 forgets selectedPlayer, saves and opens the options
                    // screen.
                    if (nextState == 15) {
                        if (menuIndex == 1) {
                            setState(previousState);
                            break;
                        }
                        selectedPlayer = -1;
                        saveRecords(true);
                        setState(23);
                        break;
                    }
                    // Delete confirmation from state 19. Choice 0 removes selectedPlayer, and
                    // popState discards the cursor pushed when the player was picked.
                    if (nextState == 82) {
                        if (menuIndex == 0) {
                            popState();
                            // shift the remaining players up over the deleted one
                            if (selectedPlayer == 0) {
                                // Deleting player 0 of three: slot 1 moves to 0, slot 2 moves to
                                // 1, and slot 2 is cleared.
                                copyPlayer(1, 0);
                                copyPlayer(2, 1);
                                copyPlayer(-1, 2);
                            } else if (selectedPlayer == 1) {
                                copyPlayer(2, 1);
                                copyPlayer(-1, 2);
                            } else {
                                copyPlayer(-1, 2);
                            }
                            // Removing a player at or below the current one also moves the
                            // current player index down one, clamped at 0.
                            playerCount--;
                            if (currentPlayer >= selectedPlayer) {
                                currentPlayer--;
                            }
                            if (currentPlayer < 0) {
                                currentPlayer = 0;
                            }
                            if (playerCount < 0) {
                                playerCount = 0;
                            }
                            saveRecords(true);
                            setState(16);
                            break;
                        }
                        setState(previousState);
                    }
                    break;
                }

                case 3:
                    // subState 1 and 2 are yes/no prompts shown before loading; applyMenuChoice
                    // sets them for entries 17 and 18. subState 0 runs the loader.
                    if (subState > 0) {
                        g.drawImage(backBuffer, 0, 0, 0);
                        if (subState == 1) {
                            drawWrappedText(g, strings[84], 0, 64, 60, 1, 30, 100, 0, 10, 2, false);
                        } else {
                            drawWrappedText(g, strings[195], 0, 64, 60, 1, 30, 100, 0, 10, 2, false);
                        }
                        drawText(g, strings[5], 40, 100, 1, 0, 2);
                        drawText(g, strings[6], 80, 100, 1, 0, 2);
                        if (menuIndex == 0) {
                            menuSelectSprite.draw(g, 1, 3, 40, 102, 0, 0, 0);
                        } else {
                            menuSelectSprite.draw(g, 1, 3, 80, 102, 0, 0, 0);
                        }
                        drawSoftKeys(g, null, strings[2]);
                        // Left/4 (260) and right/6 (1032) pick the left or right choice. 328192 is
                        // fire, 5 or left soft.
                        if (isKeyPressed(260)) {
                            menuIndex = 0;
                        } else if (isKeyPressed(1032)) {
                            menuIndex = 1;
                        } else if (isKeyPressed(328192)) {
                            // Choice 0 of prompt 2 saves, opens gameUrl and requests exit. Choice
                            // 0 of prompt 1 only clears subState, so loading starts next frame.
                            // Choice 1 of either returns to the main menu.
                            if (menuIndex == 0) {
                                if (subState == 2) {
                                    urlMissing = true;
                                    exitRequested = true;
                                    saveRecords(true);
                                    setState(15);
                                    try {
                                        GloftSMNP.instance.platformRequest(gameUrl);
                                        Thread.sleep(200L);
                                    } catch (Exception e) {
                                    }
                                }
                                subState = 0;
                            } else {
                                setState(15);
                            }
                            menuSelectSprite = null;
                        }
                        // This branch returns early, so it counts stateTimer itself.
                        stateTimer++;
                        return;
                    }

                    // One loader step per frame, drawn under the filling bar.
                    loadStep();
                    drawLoadScreen(g);

                    // loadProgress runs from 0 to 160, one loadStep per frame. At 160 the game state
                    // begins, and fresh games pick the background from mode.
                    if (loadProgress >= 160) {
                        loadProgress = 160;
                        if (!resumeGame) {
                            if (mode == 0) {
                                BackgroundDrawer.mode = 0;
                            } else if (mode == 1 || mode == 2) {
                                BackgroundDrawer.mode = 1;
                            }
                        }
                        // The loader sprite is released before play starts. setState(7) redraws
                        // the game background, and resumeGame is cleared only after that.
                        loadingSprite = null;
                        setState(7);
                        resumeGame = false;
                    }
                    break;

                case 4:
                    // Splash image loaded by setState(4). The prompt blinks five frames on, five
                    // off, and fire/5 goes to the main menu and drops the image.
                    g.drawImage(images[0], 0, 0, 0);
                    if (stateTimer % 10 < 5) {
                        drawText(g, strings[176], 64, 135, 1, 0, 0);
                    }
                    if (isKeyPressed(262656)) {
                        setState(15);
                        images[0] = null;
                    }
                    break;

                case 5:
                    // Help screen. subMenu 3 lists the topics from menuOptions, and 0 to 2 are
                    // paged topics with optionIndex as the page. While pendingText is still being
                    // typed out, confirm moves typeStart to textEnd and drops pendingText instead
                    // of acting.
                    if (subMenu == 3) {
                        if (isKeyPressed(328192)) {
                            if (QuestionState.pendingText != null
                                    && textEnd < QuestionState.pendingText.length()) {
                                typeStart = textEnd;
                                QuestionState.pendingText = null;
                                return;
                            }
                            typeStart = 0;
                            // Entering a topic: the cursor 0, 1 or 2 becomes subMenu, starting at
                            // page 0.
                            subMenu = menuIndex;
                            optionIndex = 0;
                        } else {
                            // Right soft leaves help and restores the background mode that
                            // setState(5) kept in BackgroundDrawer.stage.
                            if (isKeyPressed(131072)) {
                                BackgroundDrawer.mode = BackgroundDrawer.stage;
                                BackgroundDrawer.drawBackground();
                                setState(previousState);
                                break;
                            }
                            if (isKeyPressed(65)) {
                                menuIndex--;
                                if (menuIndex < 0) {
                                    menuIndex = 0;
                                }
                            } else if (isKeyPressed(4098)) {
                                menuIndex++;
                                if (menuIndex >= menuOptions.length) {
                                    menuIndex = menuOptions.length - 1;
                                }
                            }
                        }
                    } else if (subMenu == 0 || subMenu == 1 || subMenu == 2) {
                        if (isKeyPressed(328192)) {
                            if (QuestionState.pendingText != null
                                    && textEnd < QuestionState.pendingText.length()) {
                                typeStart = textEnd;
                                QuestionState.pendingText = null;
                                return;
                            }
                        } else if (isKeyPressed(131072)) {
                            typeStart = 0;
                            subMenu = 3;
                        } else if (isKeyPressed(260)) {
                            optionIndex--;
                            if (optionIndex < 0) {
                                optionIndex = 0;
                            }
                        } else if (isKeyPressed(1032)) {
                            optionIndex++;
                            // Topic 0 has pages 0 to 6, and topics 1 and 2 have pages 0 and 1.
                            if (subMenu == 0 && optionIndex >= 7) {
                                optionIndex = 6;
                            }
                            if (subMenu == 1 && optionIndex >= 2) {
                                optionIndex = 1;
                            }
                            if (subMenu == 2 && optionIndex >= 2) {
                                optionIndex = 1;
                            }
                        }
                    }

                    g.drawImage(backBuffer, 0, 0, 0);
                    if (subMenu == 3) {
                        QuestionState.paintDialog(g, 1, strings[177], null, null);
                        for (int i = 0; i < menuOptions.length; i++) {
                            if (i == menuIndex) {
                                // Entries are read unsigned, so -78 gives id 178, -67 gives 189
                                // and -64 gives 192. Ids 178 and 189 get highlight sequence 1, the
                                // other one sequence 0. Rows are 18 pixels apart from y 20.
                                int seqIdx = (menuOptions[i] & 0xFF) != 178 && (menuOptions[i] & 0xFF) != 189 ? 0 : 1;
                                loadingSprite.draw(g, seqIdx, 0, 64, 20 + i * 18 + 12, 0, 0, 0);
                                drawText(g, strings[menuOptions[i] & 0xFF], 64, 20 + i * 18, 1, 1, 2);
                            } else {
                                drawText(g, strings[menuOptions[i] & 0xFF], 64, 20 + i * 18, 1, 0, 2);
                            }
                        }
                        // The second soft-key label changes while text is still being typed.
                        if (QuestionState.pendingText != null
                                && textEnd < QuestionState.pendingText.length()) {
                            drawSoftKeys(g, strings[23], strings[2]);
                            break;
                        }
                        drawSoftKeys(g, strings[23], strings[3]);
                        break;
                    }
                    if (subMenu == 0) {
                        QuestionState.paintDialog(g, 1, strings[193], null, null);
                        // Each page draws a heading string and a body string. The last argument of
                        // drawTitlePair is the body's y.
                        if (optionIndex == 0) {
                            drawTitlePair(g, 186, 179, 20);
                        } else if (optionIndex == 1) {
                            drawTitlePair(g, 186, 180, 27);
                        } else if (optionIndex == 2) {
                            drawTitlePair(g, 187, 181, 27);
                        } else if (optionIndex == 3) {
                            drawTitlePair(g, 187, 182, 27);
                        } else if (optionIndex == 4) {
                            drawTitlePair(g, 187, 183, 27);
                        } else if (optionIndex == 5) {
                            drawTitlePair(g, 187, 184, 20);
                        } else if (optionIndex == 6) {
                            drawTitlePair(g, 188, 185, 22);
                        }
                        if (QuestionState.pendingText != null
                                && textEnd < QuestionState.pendingText.length()) {
                            drawSoftKeys(g, strings[23], strings[2]);
                        } else {
                            drawSoftKeys(g, strings[23], null);
                        }
                        // Bar frames 53 and 51 are arrows marking further pages to the left and
                        // right.
                        if (optionIndex > 0) {
                            barSprite.draw(g, 53, 0, 1, 66, 0, 0, 0);
                        }
                        if (optionIndex < 6) {
                            barSprite.draw(g, 51, 0, 121, 66, 0, 0, 0);
                        }
                        break;
                    }
                    if (subMenu == 1) {
                        QuestionState.paintDialog(g, 1, strings[194], null, null);
                        if (optionIndex == 0) {
                            drawTitlePair(g, 189, 190, 25);
                        } else if (optionIndex == 1) {
                            drawTitlePair(g, 189, 191, 25);
                        }
                        if (QuestionState.pendingText != null
                                && textEnd < QuestionState.pendingText.length()) {
                            drawSoftKeys(g, strings[23], strings[2]);
                        } else {
                            drawSoftKeys(g, strings[23], null);
                        }
                        if (optionIndex > 0) {
                            barSprite.draw(g, 53, 0, 1, 66, 0, 0, 0);
                        }
                        if (optionIndex < 1) {
                            barSprite.draw(g, 51, 0, 121, 66, 0, 0, 0);
                        }
                        break;
                    }
                    if (subMenu == 2) {
                        QuestionState.paintDialog(g, 1, strings[159], null, null);
                        if (optionIndex == 0) {
                            drawTitlePair(g, 192, 157, 25);
                        } else if (optionIndex == 1) {
                            drawTitlePair(g, 192, 158, 25);
                        }
                        if (QuestionState.pendingText != null
                                && textEnd < QuestionState.pendingText.length()) {
                            drawSoftKeys(g, strings[23], strings[2]);
                        } else {
                            drawSoftKeys(g, strings[23], null);
                        }
                        if (optionIndex > 0) {
                            barSprite.draw(g, 53, 0, 1, 66, 0, 0, 0);
                        }
                        if (optionIndex < 1) {
                            barSprite.draw(g, 51, 0, 121, 66, 0, 0, 0);
                        }
                    }
                    break;

                case 6: {
                    // Credits: right soft leaves, up/2 speeds the scroll up to 6, and down/8 slows
                    // it down to 1.
                    if (isKeyPressed(131072)) {
                        setState(15);
                        break;
                    }
                    if (isKeyPressed(65)) {
                        if (scrollSpeed < 6) {
                            scrollSpeed++;
                        }
                    } else if (isKeyPressed(4098) && scrollSpeed > 1) {
                        scrollSpeed--;
                    }
                    g.drawImage(backBuffer, 0, 0, 0);
                    // The clip keeps the scrolling text off the bottom three rows.
                    g.setClip(0, 0, 128, 157);
                    scrollOffset += scrollSpeed;
                    // The line count from measureText is read unsigned so that more than 127 lines
                    // still scroll. Speed runs from 1 to 6 pixels per frame.
                    boolean finished = drawWrappedText(g, versionText, 0, 64, 160 - scrollOffset, 1, textState[0] & 0xff, 128, 0, 9, 0, false);
                    g.setClip(0, 0, 128, 160);
                    drawSoftKeys(g, strings[23], null);
                    // Once the last line has passed the top, the scroll restarts from below the
                    // screen.
                    if (finished) {
                        stateTimer = 0;
                        scrollOffset = 0;
                    }
                    break;
                }

                case 7:
                    // Right soft in mode 1 outside question states 6, 7 and 12 abandons the game
                    // for the main menu. In other cases it opens the pause menu, unless
                    // QuestionState is in state 6, or in state 10 or 8 with sub-state 1.
                    if (isKeyPressed(131072)) {
                        if (mode == 1 && QuestionState.state != 6
                                && QuestionState.state != 7 && QuestionState.state != 12) {
                            resetGameData();
                            setState(15);
                            break;
                        }
                        if ((QuestionState.state != 10 || QuestionState.subState != 1)
                                && (QuestionState.state != 8 || QuestionState.subState != 1)
                                && QuestionState.state != 6) {
                            setState(8);
                            break;
                        }
                    }
                    updateGame();
                    // QuestionState.update may change the state. The rest only applies while still
                    // in the game.
                    if (7 != gameState) {
                        break;
                    }
                    // Round intro. stateTimer gains 20 here plus 1 at the end of paint, reading
                    // 21, 42, ..., 252, 273 from 0. Once it passes 255, the round screen is drawn
                    // on black: difficulty 9 and above shows sequence 13, and below that sequence
                    // 12 plus sequence difficulty + 3.
                    if (QuestionState.state == 4 && QuestionState.subState == 3) {
                        if (stateTimer < 255) {
                            stateTimer += 20;
                        } else if (stateTimer >= 255) {
                            g.setColor(0);
                            g.fillRect(0, 0, 128, 160);
                            roundSprite.draw(g, 0, 0, 12, 12, 0, 0, 0);
                            setAnimation(logoPos, 0);
                            logoBig.draw(g, logoPos[0], logoPos[1], 0, 14, 0, 0, 0);
                            advanceFrame(logoBig, logoPos, true);
                            if (QuestionState.difficulty >= 9) {
                                roundSprite.draw(g, 13, 0, 64, 96, 0, 0, 0);
                            } else {
                                roundSprite.draw(g, 12, 0, 64, 96, 0, 0, 0);
                                roundSprite.draw(g, 1 + QuestionState.difficulty + 2, 0, 54, 116, 0, 0, 0);
                            }
                        }
                    } else {
                        drawGameScreen(g);
                    }

                    // The soft-key labels follow the QuestionState state and sub-state. Where text
                    // is still being typed, the second label changes.
                    if (QuestionState.state == 10 && QuestionState.subState == 1) {
                        if (QuestionState.pendingText != null
                                && textEnd < QuestionState.pendingText.length()) {
                            drawSoftKeys(g, strings[6], strings[2]);
                            break;
                        }
                        drawSoftKeys(g, strings[6], strings[5]);
                        break;
                    }
                    if (QuestionState.state == 6 && QuestionState.subState == 2) {
                        if (QuestionState.pendingText != null
                                && textEnd < QuestionState.pendingText.length()) {
                            drawSoftKeys(g, strings[6], strings[2]);
                            break;
                        }
                        drawSoftKeys(g, strings[6], strings[5]);
                        break;
                    }
                    if (QuestionState.state == 6 && QuestionState.subState == 1) {
                        drawSoftKeys(g, strings[23], strings[2]);
                        break;
                    }
                    if (QuestionState.state == 7 && QuestionState.subState == 1) {
                        drawSoftKeys(g, strings[1], mode != 1
                                && QuestionState.difficulty != 0 && QuestionState.difficulty != 10 ? strings[65] : null);
                        break;
                    }
                    if (QuestionState.state == 8 && QuestionState.subState == 1) {
                        // The second label is dropped once both usedChoices entries are 1.
                        drawSoftKeys(g, strings[23],
                                QuestionState.usedChoices[0] == 1 && QuestionState.usedChoices[1] == 1 ? null : strings[2]);
                        break;
                    }
                    if (QuestionState.state != 3 && QuestionState.state != 2) {
                        if (mode == 1) {
                            drawSoftKeys(g, strings[QuestionState.state != 7 && QuestionState.state != 12 ? 23 : 1], QuestionState.state != 7 ? strings[2] : null);
                        } else {
                            drawSoftKeys(g, strings[1], strings[2]);
                        }
                    } else {
                        drawSoftKeys(g, strings[1], strings[74]);
                    }
                    // Left soft during QuestionState states 2 or 3, after their first sub-state,
                    // skips ahead to state 4.
                    if (isKeyPressed(65536) && (QuestionState.state == 3 || QuestionState.state == 2)
                            && QuestionState.subState != 0) {
                        // The first skip made here sets both bits, marking the tutorial as seen and
                        // the option as chosen.
                        if ((optionFlags & 0x02) == 0) {
                            optionFlags |= 0x03;
                            helpPending = (optionFlags & 0x01) == 0;
                        }
                        QuestionState.changeState(4);
                    }
                    break;

                case 8: {
                    drawGameScreen(g);
                    g.drawImage(backBuffer, 0, 0, 0);
                    setAnimation(logoPos, 0);
                    logoBig.draw(g, logoPos[0], logoPos[1], 0, 0, 0, 0, 0);
                    advanceFrame(logoBig, logoPos, true);

                    // Three rows are visible, and first is the entry shown in row 0, so the
                    // selection stays in row 2 once menuIndex passes 2. For example, menuIndex 4
                    // shows entries 2, 3 and 4 with row 2 highlighted.
                    int first = menuIndex - 2;
                    if (first < 0) {
                        first = 0;
                    }

                    for (int i = 0; i < 3; i++) {
                        String label = strings[menuItems[i + first]];
                        // Entry 9 gets an on or off suffix taken from muted.
                        if (menuItems[i + first] == 9) {
                            label += (muted ? strings[12] : strings[11]);
                        }
                        if (i != menuIndex && (i != 2 || menuIndex <= 2)) {
                            drawText(g, label, 64, 67 + i * 15, 1, 0, 2);
                        } else {
                            // Entries 0 and 9 use highlight sequence 1 and the others sequence 0.
                            // After a selection the highlighted text blinks.
                            int spriteIdx = menuItems[i + first] != 0 && menuItems[i + first] != 9 ? 0 : 1;
                            loadingSprite.draw(g, spriteIdx, 0, 64, 78 + i * 15, 0, 0, 0);
                            if (subState == 1 && stateTimer % 10 < 5) {
                                drawText(g, label, 64, 67 + i * 15, 1, 0, 2);
                            } else {
                                drawText(g, label, 64, 67 + i * 15, 1, 1, 2);
                            }
                        }
                    }

                    // The up arrow (row 1 triple) shows when entries are hidden above, and the
                    // down arrow (row 2 triple) when more follow. When an arrow's animation ends,
                    // it switches to sequence 2 or 4.
                    if (menuIndex > 2) {
                        loadingSprite.draw(g, menuItemStates[1][0], menuItemStates[1][1], 101, 65, 0, 0, 0);
                        if (advanceFrame(loadingSprite, menuItemStates[1], false)) {
                            setAnimation(menuItemStates[1], 2);
                        }
                    }
                    if (menuIndex < menuItems.length - 1) {
                        loadingSprite.draw(g, menuItemStates[2][0], menuItemStates[2][1], 101, 106, 0, 0, 0);
                        if (advanceFrame(loadingSprite, menuItemStates[2], false)) {
                            setAnimation(menuItemStates[2], 4);
                        }
                    }
                    drawMenuOptions();
                    drawSoftKeys(g, strings[23], strings[3]);
                    // Right soft resumes. It goes back to the state hideNotify saved if there is
                    // one, otherwise to play, replaying sound 4 if pendingSound was left set in
                    // QuestionState state 1, sub-state 1.
                    if (isKeyPressed(131072)) {
                        if (savedState != 0) {
                            setState(savedState);
                            savedState = 0;
                            break;
                        }
                        if (QuestionState.state == 1
                                && QuestionState.subState == 1
                                && pendingSound) {
                            pendingSound = false;
                            SoundPlayer.request(4);
                        }
                        setState(7);
                    }
                    break;
                }

                case 9:
                case 24:
                    g.drawImage(backBuffer, 0, 0, 0);
                    // End screens share this code. State 9 plays failSprite sequence 1 + 2 * rank
                    // with overlay frame 5, and 24 plays sequence 2 * rank with frame 4. When the
                    // sequence ends, subState becomes 1 once, sound 27 plays and the overlay
                    // stays.
                    if (gameState == 9) {
                        setAnimation(menuItemStates[0], 1 + playerRanks[currentPlayer] * 2);
                        failSprite.draw(g, menuItemStates[0][0], menuItemStates[0][1], 0, 30, 0, 0, 0);
                        if (advanceFrame(failSprite, menuItemStates[0], false) && subState == 0) {
                            subState = 1;
                            SoundPlayer.request(27);
                        }
                        if (subState == 1) {
                            failSprite.draw(g, 5, 0, 0, 30, 0, 0, 0);
                        }
                    } else {
                        SoundPlayer.request(2);
                        setAnimation(menuItemStates[0], 0 + playerRanks[currentPlayer] * 2);
                        failSprite.draw(g, menuItemStates[0][0], menuItemStates[0][1], 0, 30, 0, 0, 0);
                        if (advanceFrame(failSprite, menuItemStates[0], false) && subState == 0) {
                            subState = 1;
                            SoundPlayer.request(27);
                        }
                        if (subState == 1) {
                            failSprite.draw(g, 4, 0, 0, 30, 0, 0, 0);
                        }
                    }
                    drawSoftKeys(g, null, strings[2]);
                    // Confirm saves the records. State 9 returns to the main menu and 24 opens
                    // dialog 173.
                    if (isKeyPressed(328192)) {
                        saveRecords(true);
                        if (gameState == 9) {
                            setState(15);
                            break;
                        }
                        nextState = 173;
                        setState(2);
                    }
                    break;

                case 10:
                    // Waits for BackgroundDrawer to finish loading before play resumes.
                    if (!BackgroundDrawer.loading) {
                        setState(7);
                    }
                    break;

                case 13:
                case 14: {
                    // Name and rank entry. State 14 creates a player and 13 edits currentPlayer.
                    // inputMode 0 types the name, 1 picks rank 0 or 1 with left/right, and 2 is
                    // the confirm button.
                    g.drawImage(backBuffer, 0, 0, 0);
                    setAnimation(logoPos, 0);
                    logoBig.draw(g, logoPos[0], logoPos[1], 0, 0, 0, 0, 0);
                    advanceFrame(logoBig, logoPos, true);
                    if (gameState != 14) {
                        drawText(g, strings[78] + QuestionState.formatMoney(playerScores[currentPlayer]),
                                104, 66, 8, 0, 0);
                    }
                    if (gameState != 14 && gameState != 13) {
                        drawSoftKeys(g, strings[23], strings[73]);
                    } else if (inputMode == 0) {
                        if (inputBuffer.length() > 0) {
                            drawSoftKeys(g, strings[28], strings[2]);
                        } else {
                            drawSoftKeys(g, strings[23], null);
                        }
                    } else if (inputMode == 1) {
                        drawSoftKeys(g, strings[23], strings[2]);
                    } else {
                        drawSoftKeys(g, strings[23], strings[73]);
                    }
                    char keyChar;
                    // readKeyChar returns '+' when no digit key went down. A first press on a key
                    // appends its letter while the name has fewer than 7 characters, and otherwise
                    // replaces the last one. Quick repeats replace the last letter, cycling
                    // through the key's letters.
                    if (inputMode == 0 && (keyChar = readKeyChar(2)) != '+') {
                        if (inputCapital && inputBuffer.toString().length() < 7) {
                            inputBuffer.append(keyChar);
                        } else if (inputBuffer.length() > 0) {
                            inputBuffer.setCharAt(inputBuffer.length() - 1, keyChar);
                        }
                    }
                    textState[0] = 1;
                    textState[1] = 0;
                    // The edit screen draws its rows a few pixels lower.
                    int nameY = 73 + (gameState == 13 ? 3 : 0);
                    drawText(g, strings[139], 17, nameY, 4, 0, 0);
                    String name = inputBuffer.toString();
                    if (stateTimer % 10 < 5 && inputMode == 0) {
                        name += "_";
                    }
                    if (inputBuffer.length() >= 0) {
                        measureText(name, 0, 100, false, 0, textState);
                        drawText(g, name, 52, nameY, 4, 0, 0);
                    }
                    // Star icons show only when not arriving from states 15, 27 or 16: one icon
                    // per two stars, rounding up, so 3 stars draw 2 icons.
                    if (previousState != 15 && previousState != 27 && previousState != 16 && starCounts[currentPlayer] > 0) {
                        for (int i = 0; i < (starCounts[currentPlayer] + 1) / 2; i++) {
                            prizeSprite.drawFrame(g, 3 + i, 17 + i * 10, 98, 0, 0, 0);
                        }
                    }
                    int typeY = 87 + (gameState == 13 ? 2 : 0);
                    drawText(g, strings[32], 17, typeY, 4, 0, 0);
                    // rankPending is set by setState, so the rank is reloaded once on entry: from
                    // slot playerCount for a new player, or from currentPlayer when editing.
                    if (rankPending) {
                        currentRank = playerRanks[gameState == 14 ? playerCount : currentPlayer];
                        rankPending = false;
                    }

                    // With rank 0 the left icon plays sequence 3 or 4 and the right plays 5. With
                    // rank 1 the left plays 2 and the right plays 6 or 7. toggled picks the second
                    // sequence of each pair.
                    if (currentRank == 0) {
                        if (toggled) {
                            setAnimation(menuItemStates[0], 4);
                        } else {
                            setAnimation(menuItemStates[0], 3);
                        }
                        setAnimation(menuItemStates[1], 5);
                    } else {
                        setAnimation(menuItemStates[0], 2);
                        if (toggled) {
                            setAnimation(menuItemStates[1], 7);
                        } else {
                            setAnimation(menuItemStates[1], 6);
                        }
                    }
                    if (inputMode == 1) { // show hover bar around selected option
                        setAnimation(menuItemStates[2], 1);
                        advanceFrame(menuSelectSprite, menuItemStates[2], false);
                        menuSelectSprite.draw(g, menuItemStates[2][0], menuItemStates[2][1], (currentRank == 0 ? 65 : 95) + 0, typeY + 4, 0, 0, 0);
                    }

                    // In mode 2, once the chosen icon's animation has ended, the confirm button is
                    // drawn and toggled is cleared.
                    boolean firstDone = advanceFrame(menuSelectSprite, menuItemStates[0], false);
                    menuSelectSprite.draw(g, menuItemStates[0][0], menuItemStates[0][1], 65, typeY + 4, 0, 0, 0);
                    boolean secondDone = advanceFrame(menuSelectSprite, menuItemStates[1], false);
                    menuSelectSprite.draw(g, menuItemStates[1][0], menuItemStates[1][1], 95, typeY + 4, 0, 0, 0);
                    if (inputMode == 2 && (currentRank == 0 ? firstDone : secondDone)) {
                        setAnimation(menuItemStates[2], 9);
                        advanceFrame(menuSelectSprite, menuItemStates[2], false);
                        menuSelectSprite.draw(g, menuItemStates[2][0], menuItemStates[2][1], 98, 101, 8, 0, 0);
                        toggled = false;
                    }
                    drawText(g, strings[33], 95, 102, 8, 0, 0);
                    // Commit path: the buffer is not empty and left soft or the confirm key was
                    // pressed. Confirm is fire alone in mode 0, where 5 types letters, and fire or
                    // 5 in the other modes.
                    if (!isKeyPressed(65536) && !isKeyPressed(inputMode == 0 ? 262144 : 262656) || inputBuffer.length() <= 0) {
                        // Left (4) or right soft in mode 0 with text deletes the last letter.
                        // Right soft with an empty buffer, or outside mode 0, leaves for
                        // previousState.
                        if (!isKeyPressed(4) && !isKeyPressed(131072) || inputMode != 0 || inputBuffer.length() <= 0) {
                            if (isKeyPressed(260) && inputMode == 1) {
                                currentRank = 0;
                                menuItemStates[2][1] = 0;
                                break;
                            }
                            if (isKeyPressed(1032) && inputMode == 1) {
                                currentRank = 1;
                                menuItemStates[2][1] = 0;
                                break;
                            }
                            if (isKeyPressed(65) && inputMode != 0) {
                                menuItemStates[2][1] = 0;
                                inputMode--;
                                if (inputMode < 0) {
                                    inputMode = 0;
                                }
                                break;
                            }
                            if (isKeyPressed(4098) && inputMode != 0) {
                                menuItemStates[2][1] = 0;
                                if (inputMode == 1) {
                                    toggled = true;
                                }
                                inputMode++;
                                if (inputMode > 2) {
                                    inputMode = 2;
                                }
                                break;
                            }
                            // In mode 0 only the down arrow moves on to rank choice, since 8 types
                            // letters there.
                            if (inputMode == 0 && isKeyPressed(2) && inputBuffer.length() > 0) {
                                inputMode++;
                                menuItemStates[2][1] = 0;
                                break;
                            }
                            if (isKeyPressed(131072)) {
                                setState(previousState);
                            }
                            break;
                        }
                        inputBuffer.deleteCharAt(inputBuffer.length() - 1);
                        break;
                    }
                    // Keeps the next free slot index inside the three player arrays.
                    if (playerCount > playerNames.length) {
                        playerCount = playerNames.length - 1;
                    }
                    menuItemStates[2][1] = 0;
                    // Confirm in mode 2 commits. A new player takes slot playerCount with cleared
                    // used slots and the count grows, while an edit overwrites currentPlayer's
                    // name and rank.
                    if (inputMode == 2) {
                        // commit name
                        if (gameState != 13) {
                            for (int i = 0; i < 5; i++) {
                                savedUsedSlots[playerCount][i] = -1;
                            }
                            playerCount++;
                        }
                        // set player name
                        if (gameState == 13) {
                            playerNames[currentPlayer] = name;
                            playerRanks[currentPlayer] = currentRank;
                        } else {
                            playerNames[playerCount - 1] = inputBuffer.toString();
                            playerRanks[playerCount - 1] = currentRank;
                        }
                    }
                    if (inputMode == 1) {
                        toggled = true;
                    }
                    // After saving, the screen moves on according to previousState: to the options
                    // screen when entered from 23 or 27, back to the players menu from 16, and
                    // otherwise into loading a game.
                    if (inputMode == 2) {
                        saveRecords(true);
                        if (gameState != 14) {
                            popState();
                        }
                        if (previousState != 23 && previousState != 27) {
                            if (previousState == 16) {
                                setState(16);
                            } else {
                                prizeSprite = null;
                                trainingPrizeSprite = null;
                                menuSelectSprite = null;
                                setState(3);
                            }
                        } else {
                            setState(23);
                        }
                    } else {
                        // Confirm in modes 0 and 1 only moves on to the next mode.
                        inputMode++;
                    }
                    if (inputMode > 2) {
                        inputMode = 2;
                    }
                    break;
                }

                case 15: {
                    showAnswers = false;
                    // Each sequence advances only when its next key is pressed. The fourth key
                    // (index 3) triggers it, and any other key resets the position.
                    // scoreSequence is digits 2, 8, 4, 6, browseSequence 1, 3, 7, 9, and
                    // answerSequence *, #, *, #.
                    if (isKeyPressed(scoreSequence[keyComboIndex])) {  // -> 9,999,000 points
                        if (keyComboIndex++ >= 3) {
                            playerScores[currentPlayer] = 9999000;
                            keyComboIndex = 0;
                            showDebugInfo = true;
                        }
                    } else if (isKeyPressed(browseSequence[keyComboIndex])) {
                        if (keyComboIndex++ >= 3) {
                            mode = 2;
                            setState(3);
                            QuestionState.changeState(13);
                            keyComboIndex = 0;
                            showDebugInfo = true;
                        }
                    } else if (isKeyPressed(answerSequence[keyComboIndex])) {
                        if (keyComboIndex++ >= 3) {
                            mode = 2;
                            setState(3);
                            QuestionState.changeState(13);
                            keyComboIndex = 0;
                            showAnswers = true;
                            showDebugInfo = true;
                        }
                    } else if (anyKeyPressed()) {
                        keyComboIndex = 0;
                    }

                    // menuBuffer was filled by setState(15) with the entries that apply, and
                    // menuCount holds how many.
                    menuItems = menuBuffer;
                    g.drawImage(backBuffer, 0, 0, 0);
                    setAnimation(logoPos, 0);
                    logoBig.draw(g, logoPos[0], logoPos[1], 0, 0, 0, 0, 0);
                    advanceFrame(logoBig, logoPos, true);
                    int firstItem = menuIndex - 2;
                    if (firstItem < 0) {
                        firstItem = 0;
                    }
                    for (int item = 0; item < 3; item++) {
                        if (item != menuIndex && (item != 2 || menuIndex <= 2)) {
                            drawText(g,
                                    strings[menuItems[item + firstItem]], 64, 67 + item * 15,
                                    1, (menuItems[item + firstItem] == 27 ? 2 : 0), 2);
                            // Entry 27 is drawn in palette 2 and, until trainingDone is set, has a
                            // blinking marker beside it.
                            if (menuItems[item + firstItem] == 27 && stateTimer % 10 < 5 && !trainingDone) {
                                barSprite.draw(g, 57, 0, 17, 67 + item * 15 + 2, 0, 0, 0);
                            }
                        } else {
                            int arrowFrame = (menuItems[item + firstItem] != 17 &&
                                    menuItems[item + firstItem] != 27) ? 0 : 1;
                            loadingSprite.draw(g, arrowFrame, 0, 64, 78 + item * 15,
                                    0, 0, 0);
                            if (subState == 1 && stateTimer % 10 < 5) {
                                drawText(g,
                                        strings[menuItems[item + firstItem]], 64,
                                        67 + item * 15, 1,
                                        (menuItems[item + firstItem] == 27 ? 2 : 0), 2);
                            } else {
                                drawText(g,
                                        strings[menuItems[item + firstItem]], 64,
                                        67 + item * 15, 1, 1, 2);
                            }
                            if (menuItems[item + firstItem] == 27 &&
                                    stateTimer % 10 < 5 && !trainingDone) {
                                barSprite.draw(g, 57, 0, 17, 67 + item * 15 + 2, 0, 0, 0);
                            }
                        }
                        // Entry 18 shows a marker while the link is present.
                        if (menuItems[item + firstItem] == 18 && !urlMissing) {
                            barSprite.draw(g, 46, 0, 26, 67 + item * 15 + 3, 0, 0, 0);
                        }
                    }
                    if (menuIndex > 0) {
                        loadingSprite.draw(g, menuItemStates[1][0], menuItemStates[1][1], 101, 65, 0, 0, 0);
                        if (advanceFrame(loadingSprite, menuItemStates[1], false)) {
                            setAnimation(menuItemStates[1], 2);
                        }
                    }
                    if (menuIndex < menuCount - 1) {
                        loadingSprite.draw(g, menuItemStates[2][0], menuItemStates[2][1], 101, 106, 0, 0, 0);
                        if (advanceFrame(loadingSprite, menuItemStates[2], false)) {
                            setAnimation(menuItemStates[2], 4);
                        }
                    }
                    drawSoftKeys(g, null, strings[3]);
                    // For 15 frames after a selection the blink plays before drawMenuOptions
                    // carries the choice out.
                    if (subState == 1 && stateTimer < 15) {
                        break;
                    }
                    drawMenuOptions();
                    break;
                }

                case 16: {
                    // Players menu. With no players only entry 79 is offered, and with three only
                    // 80 and 81. menuY moves shorter lists down so they stay centred.
                    menuItems = playerMenu;
                    int menuY = 0;
                    if (playerCount == 0) {
                        menuItems = menuSingle;
                        menuIndex = 0;
                        menuY = 15;
                    } else if (playerCount == 3) {
                        menuItems = menuPair;
                        if (menuIndex == 2) {
                            menuIndex = 1;
                        }
                        menuY = 5;
                    }
                    g.drawImage(backBuffer, 0, 0, 0);
                    setAnimation(logoPos, 0);
                    logoBig.draw(g, logoPos[0], logoPos[1], 0, 0, 0, 0, 0);
                    advanceFrame(logoBig, logoPos, true);

                    int first = menuIndex - 2;
                    if (first < 0) {
                        first = 0;
                    }
                    for (int i = 0; i < menuItems.length; i++) {
                        if (i != menuIndex && (i != 2 || menuIndex <= 2)) {
                            drawText(g, strings[menuItems[i + first]], 64, 67 + i * 15 + menuY, 1, 0, 2);
                        } else {
                            loadingSprite.draw(g, 1, 0, 64, 78 + i * 15 + menuY, 0, 0, 0);
                            if (subState == 1 && stateTimer % 10 < 5) {
                                drawText(g, strings[menuItems[i + first]], 64, 67 + i * 15 + menuY, 1, 0, 2);
                            } else {
                                drawText(g, strings[menuItems[i + first]], 64, 67 + i * 15 + menuY, 1, 1, 2);
                            }
                        }
                    }

                    drawSoftKeys(g, strings[23], strings[3]);
                    if (subState != 1 || stateTimer >= 15) {
                        drawMenuOptions();
                    }
                    // Right soft goes back to the options screen.
                    if (isKeyPressed(131072)) {
                        setState(23);
                    }
                    break;
                }

                case 18:
                case 19:
                    drawPlayerList(g);
                    // State 18 picks currentPlayer, and 19 picks a player to delete through dialog
                    // 82. The cursor stays between 0 and playerCount - 1, and right soft returns
                    // to the players menu.
                    if (isKeyPressed(65)) {
                        menuIndex--;
                        if (menuIndex < 0) {
                            menuIndex = 0;
                        }
                        break;
                    }
                    if (isKeyPressed(4098)) {
                        menuIndex++;
                        if (menuIndex == playerCount) {
                            menuIndex = playerCount - 1;
                        }
                        break;
                    }
                    if (isKeyPressed(328192)) {
                        if (gameState == 19) {
                            nextState = 82;
                            selectedPlayer = menuIndex;
                            pushState(menuIndex);
                            setState(2);
                            break;
                        }
                        currentPlayer = menuIndex;
                        setState(16);
                        break;
                    }
                    if (isKeyPressed(131072)) {
                        setState(16);
                    }
                    break;

                case 23: {
                    g.drawImage(backBuffer, 0, 0, 0);
                    setAnimation(logoPos, 0);
                    logoBig.draw(g, logoPos[0], logoPos[1], 0, 0, 0, 0, 0);
                    advanceFrame(logoBig, logoPos, true);
                    // With no players, entry 76 is left out of the options menu.
                    menuItems = playerCount > 0 ? optionsMenu : optionsMenuShort;
                    drawSoftKeys(g, strings[23], strings[3]);
                    if (menuIndex >= menuItems.length) {
                        menuIndex = menuItems.length - 1;
                    }
                    int scroll = menuIndex - 2;
                    if (scroll < 0) {
                        scroll = 0;
                    }
                    for (int i = 0; i < 3; i++) {
                        String label = strings[menuItems[i + scroll]];
                        if (menuItems[i + scroll] == 9) {
                            label += (muted ? strings[12] : strings[11]);
                        } else if (menuItems[i + scroll] == 75) {
                            // helpPending is refreshed from the option bits each time the entry is
                            // drawn.
                            helpPending = (optionFlags & 0x01) == 0;
                            label += (helpPending ? strings[11] : strings[12]);
                        }

                        if (i != menuIndex && (i != 2 || menuIndex <= 2)) {
                            drawText(g, label, 64, 67 + i * 15, 1, 0, 2);
                        } else {
                            loadingSprite.draw(g, 1, 0, 64, 78 + i * 15, 0, 0, 0);
                            if (subState == 1 && stateTimer % 10 < 5) {
                                drawText(g, label, 64, 67 + i * 15, 1, 0, 2);
                            } else {
                                drawText(g, label, 64, 67 + i * 15, 1, 1, 2);
                            }
                        }
                    }
                    if (menuIndex > 0) {
                        loadingSprite.draw(g, menuItemStates[1][0], menuItemStates[1][1], 101, 65, 0, 0, 0);
                        if (advanceFrame(loadingSprite, menuItemStates[1], false)) {
                            setAnimation(menuItemStates[1], 2);
                        }
                    }
                    // The down arrow needs more than two entries.
                    if (menuIndex < menuItems.length - 1 && menuItems.length > 2) {
                        loadingSprite.draw(g, menuItemStates[2][0], menuItemStates[2][1], 101, 106, 0, 0, 0);
                        if (advanceFrame(loadingSprite, menuItemStates[2], false)) {
                            setAnimation(menuItemStates[2], 4);
                        }
                    }
                    if (subState != 1 || stateTimer >= 15) {
                        drawMenuOptions();
                    }
                    if (isKeyPressed(131072)) {
                        setState(15);
                    }
                    break;
                }

                case 25: {
                    // Maps the frame's key to the codes PromoScreen.handleKey takes: 21 up, 32
                    // down, 23 left, 24 right, 25 confirm, 26 right soft, and 0 for none.
                    int key = 0;
                    if (isKeyPressed(65)) {
                        key = 21;
                    } else if (isKeyPressed(4098)) {
                        key = 32;
                    } else if (isKeyPressed(260)) {
                        key = 23;
                    } else if (isKeyPressed(1032)) {
                        key = 24;
                    } else if (isKeyPressed(328192)) {
                        key = 25;
                    } else if (isKeyPressed(131072)) {
                        key = 26;
                    }
                    boolean done = PromoScreen.handleKey(key);
                    PromoScreen.paint(g);
                    if (done) {
                        setState(15);
                    }
                    break;
                }

                case 27: {
                    g.drawImage(backBuffer, 0, 0, 0);
                    setAnimation(logoPos, 0);
                    logoBig.draw(g, logoPos[0], logoPos[1], 0, 0, 0, 0, 0);
                    advanceFrame(logoBig, logoPos, true);
                    drawSoftKeys(g, strings[23], strings[73]);
                    textState[0] = 1;
                    textState[1] = 0;
                    // Profile screen. inputMode 0 selects editing the name (state 13), and 1
                    // selects the prize button, which is offered only when the player has a prize.
                    if (countPrizes() > 0) {
                        if (inputMode == 1) {
                            if (showPrizes) {
                                setAnimation(menuItemStates[3], 12);
                            } else {
                                setAnimation(menuItemStates[3], 11);
                            }
                        } else {
                            setAnimation(menuItemStates[3], 10);
                        }
                    }
                    menuSelectSprite.draw(g, menuItemStates[3][0], menuItemStates[3][1], 17, 60, 0, 0, 0);
                    boolean prizeAnimDone = advanceFrame(menuSelectSprite, menuItemStates[3], false);
                    drawText(g, strings[32], 80, 65, 8, 0, 0);
                    if (playerRanks[currentPlayer] == 0) {
                        setAnimation(menuItemStates[0], 2);
                    } else {
                        setAnimation(menuItemStates[0], 5);
                    }
                    menuSelectSprite.draw(g, menuItemStates[0][0], menuItemStates[0][1], 90, 69, 0, 0, 0);
                    drawText(g, strings[139], 17, 76, 4, 0, 0);
                    drawText(g, playerNames[currentPlayer], 52, 76, 4, 0, 0);
                    drawText(g, strings[78].toUpperCase() + QuestionState.formatMoney(playerScores[currentPlayer]), 17,
                            86, 4, 0, 0);
                    if (starCounts[currentPlayer] > 0) {
                        for (int i = 0; i < (starCounts[currentPlayer] + 1) / 2; i++) {
                            prizeSprite.drawFrame(g, 3 + i, 17 + i * 10, 100, 0, 0, 0);
                        }
                    }
                    if (inputMode == 0) {
                        setAnimation(menuItemStates[2], 9);
                        advanceFrame(menuSelectSprite, menuItemStates[2], false);
                        menuSelectSprite.draw(g, menuItemStates[2][0], menuItemStates[2][1], 102, 99, 0, 0, 0);
                    }
                    drawText(g, strings[147].toUpperCase(), 75, 100, 4, 0, 0);
                    // Confirm pushes menuIndex in both modes. On the prize button it only sets
                    // showPrizes, and the browser opens once the button's animation has ended.
                    if (isKeyPressed(328192)) {
                        if (inputMode == 0) {
                            setState(13);
                        } else {
                            showPrizes = true;
                        }
                        pushState(menuIndex);
                        break;
                    }
                    if (isKeyPressed(131072)) {
                        setState(23);
                        break;
                    }
                    if (countPrizes() > 0 && isKeyPressed(65)) {
                        inputMode = 1;
                        break;
                    }
                    if (countPrizes() > 0 && isKeyPressed(4098)) {
                        inputMode = 0;
                        menuItemStates[2][1] = 0;
                        break;
                    }
                    if (inputMode == 1 && prizeAnimDone && showPrizes && countPrizes() > 0) {
                        showPrizes = false;
                        // The browser opens on the first prize with no arrow press pending.
                        QuestionState.pendingCursor = 0;
                        QuestionState.cursor = 0;
                        QuestionState.prevHeld = false;
                        QuestionState.nextHeld = false;
                        setState(28);
                    }
                    break;
                }

                case 28: {
                    g.drawImage(backBuffer, 0, 0, 0);
                    setAnimation(logoPos, 0);
                    logoBig.draw(g, logoPos[0], logoPos[1], 0, 0, 0, 0, 0);
                    advanceFrame(logoBig, logoPos, true);
                    // slots, filled by setState, lists the numbers of the complete prizes in
                    // order. An entry of -1 draws nothing.
                    if (QuestionState.slots[QuestionState.cursor] != -1) {
                        trainingPrizeSprite.drawFrame(g, QuestionState.slots[QuestionState.cursor], 64, 88, 0, 0, 0);
                    }
                    // Arrow sequences 54/53 and 52/51 show the pressed or idle left and right
                    // arrows.
                    if (QuestionState.prevHeld) {
                        setAnimation(menuItemStates[5], 54);
                    } else {
                        setAnimation(menuItemStates[5], 53);
                    }
                    if (QuestionState.nextHeld) {
                        setAnimation(menuItemStates[6], 52);
                    } else {
                        setAnimation(menuItemStates[6], 51);
                    }
                    boolean leftDone = advanceFrame(barSprite, menuItemStates[5], false);
                    boolean rightDone = advanceFrame(barSprite, menuItemStates[6], false);
                    if (QuestionState.cursor > 0) {
                        barSprite.draw(g, menuItemStates[5][0], menuItemStates[5][1], 15, 85, 0, 0, 0);
                    }
                    if (QuestionState.cursor < countPrizes() - 1) {
                        barSprite.draw(g, menuItemStates[6][0], menuItemStates[6][1], 105, 85, 0, 0, 0);
                    }
                    if (leftDone && QuestionState.prevHeld) {
                        QuestionState.prevHeld = false;
                    }
                    if (rightDone && QuestionState.nextHeld) {
                        QuestionState.nextHeld = false;
                    }
                    // The shown prize follows QuestionState.pendingCursor only after both arrow
                    // animations have finished, so a press is shown after its animation.
                    if (leftDone && rightDone) {
                        QuestionState.cursor = QuestionState.pendingCursor;
                    }
                    drawSoftKeys(g, strings[23], null);
                    if (isKeyPressed(131072)) {
                        inputMode = 0;
                        trainingPrizeSprite = null;
                        setState(27);
                        break;
                    }
                    // Left/4 and right/6 move pendingCursor within 0 to countPrizes() - 1.
                    if (isKeyPressed(260)) {
                        QuestionState.prevHeld = true;
                        QuestionState.pendingCursor--;
                        if (QuestionState.pendingCursor < 0) {
                            QuestionState.pendingCursor = 0;
                        }
                        break;
                    }
                    if (isKeyPressed(1032)) {
                        QuestionState.nextHeld = true;
                        QuestionState.pendingCursor++;
                        if (QuestionState.pendingCursor >= countPrizes()) {
                            QuestionState.pendingCursor = countPrizes() - 1;
                        }
                    }
                    break;
                }

                default:
                    break;
            }
            stateTimer++;
        } catch (Exception e) {
        }
    }

    /**
     * Draws the player list centred vertically: one player is moved 15 pixels down, two players 7.
     * Each row's rank icon uses menuItemStates[player], with the selected row in sequence 3 or 6
     * and the others in 2 or 5, by rank.
     */
    private static void drawPlayerList(Graphics g) {
        g.drawImage(backBuffer, 0, 0, 0);
        setAnimation(logoPos, 0);
        logoBig.draw(g, logoPos[0], logoPos[1], 0, 0, 0, 0, 0);
        advanceFrame(logoBig, logoPos, true);
        int shift = 0;
        if (playerCount == 1) {
            shift = 15;
        } else if (playerCount == 2) {
            shift = 7;
        }

        for (int player = 0; player < playerCount; player++) {
            if (player == menuIndex) {
                loadingSprite.draw(g, 0, 0, 70, 78 + player * 15 + shift, 0, 0, 0);
                if (subState == 1 && stateTimer < 7) {
                    drawText(g, playerNames[player], 70, 69 + player * 15 + shift, 1, 1, 0);
                } else {
                    drawText(g, playerNames[player], 70, 69 + player * 15 + shift, 1, 0, 0);
                }
                setAnimation(menuItemStates[player], playerRanks[player] == 0 ? 3 : 6);
            } else {
                setAnimation(menuItemStates[player], playerRanks[player] == 0 ? 2 : 5);
                drawText(g, playerNames[player], 70, 69 + player * 15 + shift, 1, 0, 0);
            }
            menuSelectSprite.draw(g, menuItemStates[player][0], menuItemStates[player][1], 35, 69 + player * 15 + shift + 5, 0, 0, 0);
        }
        drawSoftKeys(g, strings[23], strings[3]);
    }

    /**
     * Nothing is drawn while QuestionState is in sub-state 0. In background mode 0 the logo sprite
     * adds two looping sequences in state 11, sub-state 3, and otherwise one sequence unless
     * wideText is set. The sprite is reloaded if resetGameData freed it.
     */
    private static void drawGameScreen(Graphics graphics) {
        if (QuestionState.subState == 0) {
            return;
        }
        graphics.drawImage(backBuffer, 0, 0, 0);
        if (BackgroundDrawer.mode == 0) {
            if (QuestionState.state == 11 && QuestionState.subState == 3) {
                setAnimation(infoPos1, 1);
                introSprite.draw(graphics, infoPos1[0], infoPos1[1], 0, 0, 0, 0, 0);
                advanceFrame(introSprite, infoPos1, true);
                setAnimation(infoPos2, 2);
                introSprite.draw(graphics, infoPos2[0], infoPos2[1], 0, 0, 0, 0, 0);
                advanceFrame(introSprite, infoPos2, true);
            } else if (!QuestionState.wideText) {
                if (introSprite == null) {
                    introSprite = loadSprite("/logo.bsprite");
                }
                setAnimation(infoPos2, 0);
                introSprite.draw(graphics, infoPos2[0], infoPos2[1], 0, 0, 0, 0, 0);
                advanceFrame(introSprite, infoPos2, true);
            }
        }

        // The pause menu draws its own overlay, so the question layer is skipped there.
        if (gameState != 8) {
            QuestionState.paintState(graphics);
        }
    }

    /**
     * Clears the fresh-game data unless resuming. In every case it then drops the level images and
     * sprites and runs System.gc, so the loader can reload them.
     */
    private static void resetGameData() {
        if (!resumeGame) {
            for (int i = 0; i < boardSlots.length; i++) {
                // 100 marks an empty board slot, the same value copyPlayer writes when clearing a
                // player.
                boardSlots[i] = 100;
            }
            QuestionState.subState = 0;
            if (mode == 0) {
                // Mode 0 also resets difficulty to -1 and clears the used-choice and used-slot
                // tracking.
                QuestionState.difficulty = -1;
                QuestionState.usedCount = 0;
                for (int i = 0; i < QuestionState.usedChoices.length; i++) {
                    QuestionState.usedChoices[i] = 0;
                }
                for (int i = 0; i < QuestionState.usedSlots.length; i++) {
                    QuestionState.usedSlots[i] = -1;
                }
            }
            savedLevelScore[currentPlayer] = 0;
        }
        QuestionState.currentUnit = 0;
        images[0] = null;
        images[1] = null;
        images[2] = null;
        images[3] = null;
        images[4] = null;
        images[5] = null;
        altBarSprite = null;
        dialogSprite = null;
        childBgSprite = null;
        introSprite = null;
        shineSprite = null;
        extraSprite = null;
        failSprite = null;
        System.gc();
    }

    private static void updateGame() {
        QuestionState.update();
    }

    // loads the game resources a step at a time while the loading bar fills
    private static void loadStep() {
        // Garbage is collected before and after each step, because each step allocates sprites.
        System.gc();
        // Each branch runs in one frame and jumps loadProgress to the next threshold, so heavy loads
        // are spread over frames and the bar moves between them. From 90 on, only 10 per frame is
        // added.
        if (loadProgress == 0) {
            // First step: stops the sound, clears the game data and forces a new prize check.
            SoundPlayer.requestStop();
            resetGameData();
            QuestionState.prizeChecked = false;
            loadProgress = 1;
        } else if (loadProgress < 10) {
            // A new mode 0 game builds its question set here. A resume sitting in QuestionState
            // state 4, sub-state 5 resets the menu bar animation instead.
            if (!resumeGame && mode == 0) {
                buildQuestion();
            } else if (QuestionState.state == 4 && QuestionState.subState == 5) {
                setAnimation(menuBarState, 1);
            }
            loadProgress = 10;
        } else if (loadProgress < 30) {
            // buildCache followed by releaseData keeps only the prepared images, and an overlay
            // sprite passed to buildCache is dropped after the call.
            underBarSprite = loadSprite("/under_bar.bsprite");
            underBarOverlay = loadSprite("/under_bar1.bsprite");
            underBarSprite.buildCache(0, 0, -1, underBarOverlay);
            underBarSprite.releaseData();
            underBarOverlay = null;
            menuSubjectSprite = loadSprite("/menu_subject.bsprite");
            menuSubjectSprite.buildCache(0, 0, -1, -1);
            menuSubjectSprite.releaseData();
            roundSprite = loadSprite("/round.bsprite");
            roundSprite.buildCache(0, 0, -1, -1);
            roundSprite.releaseData();
            shineSprite = loadSprite("/shine1.bsprite");
            shineOverlay = loadSprite("/shine1_1.bsprite");
            shineSprite.buildCache(0, 0, -1, shineOverlay);
            shineSprite.releaseData();
            shineOverlay = null;
            loadProgress = 30;
        } else if (loadProgress < 60) {
            // Every palette of both bar sprites is cached before their raw data is released.
            // dialogSprite is reused if help already built it.
            altBarSprite = loadSprite("/bar1.bsprite");
            if (dialogSprite == null) {
                dialogSprite = loadSprite("/dialog.bsprite");
                Sprite dialogOverlay = loadSprite("/dialog_1.bsprite");
                dialogSprite.buildCache(0, 0, -1, dialogOverlay);
                dialogSprite.releaseData();
            }
            for (int palette = 0; palette < altBarSprite.paletteCount; palette++) {
                altBarSprite.buildCache(palette, 0, -1, -1);
            }
            altBarSprite.releaseData();
            for (int palette = 0; palette < barSprite.paletteCount; palette++) {
                barSprite.buildCache(palette, 0, -1, -1);
            }
            barSprite.releaseData();
            loadProgress = 60;
        } else if (loadProgress < 70) {
            // Child background and host sprites. If one fails, the rest of this group is skipped
            // and the loader goes on.
            try {
                childBgSprite = loadSprite("/childbg.bsprite");
                childBgSprite.buildCache(0, 0, -1, -1);
                childBgSprite.releaseData();
                compereSprite = loadSprite("/compere.bsprite");
                compereSprite.buildCache(0, 0, -1, -1);
                compereSprite.releaseData();
                compereLeftSprite = loadSprite("/compere_l.bsprite");
                compereLeftSprite.buildCache(0, 0, -1, -1);
                compereLeftSprite.releaseData();
            } catch (Exception e) {
            }
            loadProgress = 70;
        } else if (loadProgress < 80) {
            SoundPlayer.loadClips();
            fireworkSprite = loadSprite("/firework.bsprite");
            flySprite = loadSprite("/fly.bsprite");
            moneySprite = loadSprite("/money.bsprite");
            // Saved values are copied back before startQuestion or startSlot. answer, pickedValue
            // and the sub-states are set after that call, so the saved values are what remain.
            if (resumeGame) {
                QuestionState.state = savedQuestionState[currentPlayer];
                QuestionState.currentUnit = savedQuestionIndex[currentPlayer];
                QuestionState.difficulty = savedRank[currentPlayer];
                for (int i = 0; i < 3; i++) {
                    QuestionState.usedChoices[i] = savedMastered[currentPlayer][i];
                }
                for (int i = 0; i < 5; i++) {
                    QuestionState.usedSlots[i] = savedUsedSlots[currentPlayer][i];
                }
                QuestionState.counter = savedScore[currentPlayer];
                QuestionState.targetIndex = savedSelected[currentPlayer];
                QuestionState.hintShown = savedHintShown[currentPlayer];
                QuestionState.usedCount = savedUsedCount[currentPlayer];
                QuestionState.choice = savedPendingAnswer[currentPlayer];
                for (int i = 0; i < boardSlots.length; i++) {
                    boardSlots[i] = savedBoardSlots[currentPlayer][i];
                }
                for (int i = 0; i < subjectOrder.length; i++) {
                    subjectOrder[i] = savedSubjectOrder[currentPlayer][i];
                }
                BackgroundDrawer.mode = savedMode[currentPlayer];
                if (QuestionState.difficulty < 10) {
                    QuestionState.startQuestion();
                }
                if (QuestionState.difficulty == 10) {
                    QuestionState.startSlot(savedCol[currentPlayer], savedRow[currentPlayer]);
                }
                QuestionState.answer = savedAnswer[currentPlayer];
                QuestionState.pickedValue = savedPicked[currentPlayer];
                QuestionState.subState = savedQuestionSub[currentPlayer];
                QuestionState.preState = savedPrevState[currentPlayer];
                if (QuestionState.state == 7 && QuestionState.subState == 2) {
                    QuestionState.subState = 0;
                } else if (QuestionState.state == 1
                        && QuestionState.subState == 1) {
                    QuestionState.scrollOffset = -1;
                }
                QuestionState.changeState(QuestionState.state);
                QuestionState.setSubState(QuestionState.subState);
                // levelSteps is read from its end: difficulty d reads entry length - 1 - d, so
                // difficulty 0 takes the last entry.
                if (QuestionState.difficulty >= 0 && QuestionState.difficulty < 11) {
                    savedLevelScore[currentPlayer] = QuestionState.levelSteps[QuestionState.levelSteps.length - 1 - QuestionState.difficulty];
                }
            }
            // Copies the current subjectOrder into childRecords, resume or not.
            refreshRanks();
            loadProgress = 80;
        } else if (loadProgress < 90) {
            // The child and table sprites are only needed in mode 0.
            if (mode == 0) {
                for (int i = 0; i < 5; i++) {
                    childSprites[i] = loadSprite(childPaths[i]);
                }
                childSmallSprite = loadSprite("/child_s.bsprite");
                cornerSprite = loadSprite("/table.bsprite");
            }
            // Until bit 1 of optionFlags is set, the tutorial is pending. Bit 1 means the player
            // chose once, and bit 0 then holds on or off.
            if ((optionFlags & 0x02) == 0) {
                helpPending = true;
            } else {
                helpPending = (optionFlags & 0x01) == 0;
            }
            loadProgress = 90;
        } else {
            // The last seven frames only fill the bar from 90 to 160.
            loadProgress += 10;
        }
        System.gc();
    }

    /**
     * Frame loop on its own thread. Each pass repaints synchronously, then yields until 55 ms have
     * passed since the frame began.
     */
    public final void run() {
        exitRequested = false;

        while (!exitRequested) {
            // While paused, the loop keeps spinning without drawing.
            if (paused) {
                continue;
            }
            frameStart = System.currentTimeMillis();
            repaint();
            serviceRepaints();
            long current = System.currentTimeMillis();
            // The current > frameStart test also ends the wait if the clock reads earlier than
            // frameStart.
            while (current > frameStart && Math.abs(current - frameStart) < 55L) {
                Thread.yield();
                current = System.currentTimeMillis();
            }
            // Play time grows only during play, and only while timeTracking is on.
            if (gameState == 7 && timeTracking) {
                playTime += System.currentTimeMillis() - frameStart;
            }
            // A link queued by PromoScreen is opened, and then the app exits.
            if (PromoScreen.pendingUrl != null) {
                try {
                    GloftSMNP.instance.platformRequest(PromoScreen.pendingUrl);
                    Thread.sleep(200L);
                    PromoScreen.pendingUrl = null;
                } catch (Exception e) {
                }
                exitRequested = true;
            }
        }

        GloftSMNP.instance.destroyApp(true);
        System.gc();
    }

    /**
     * When the app is hidden during play (7) or state 11, the state is saved and the pause menu
     * shown. The exception is mode 1 outside question state 7, where state 7 is entered again.
     * Other screens only stop the sound. paused is set only when a display exists.
     */
    public final void hideNotify() {
        if (GloftSMNP.display != null) {
            if (gameState != 7 && gameState != 11) {
                SoundPlayer.requestStop();
                SoundPlayer.requestStop();
            } else {
                savedState = gameState;
                if (gameState == 7 && QuestionState.state != 7 && mode == 1) {
                    setState(savedState);
                } else {
                    setState(8);
                }
            }
            paused = true;
        }
    }

    /**
     * Dialogs and the loader prompt reopen on their second choice. A held-back sound is replayed,
     * except on the pause menu, promo, loader, name entry and dialog screens, or just after the
     * pause menu.
     */
    public final void showNotify() {
        if (gameState == 2 || gameState == 3) {
            menuIndex = 1;
        }
        paused = false;
        if (gameState != 8 && gameState != 25 && gameState != 3 && previousState != 8
                && gameState != 14 && gameState != 2) {
            if (pendingSound) {
                pendingSound = false;
                SoundPlayer.request(lastSound);
            }
        }
    }

    /**
     * Call once per frame before any input test. newKeys holds only keys that went down since the
     * last frame, so every isKeyPressed check in a frame sees the same edges.
     */
    private static void updateKeys() {
        // keyMask is written by the key callbacks. Reading it once here gives every check in the
        // frame the same snapshot.
        int current = keyMask;
        newKeys = ~prevKeys & current;
        prevKeys = current;
        keyTicks++;

        if (newKeys != 0) {
            // A second press of the same keys within 4 frames sets repeatKeys for that one frame.
            // For example, 5 pressed at frames 10 and 12 gives repeatKeys 512 at frame 12. At
            // frame 14 or later, the press would start a new pending press instead.
            if (pendingKeys != 0 && keyTicks < 4 && pendingKeys == newKeys) {
                // same key pressed twice in quick succession
                repeatKeys = newKeys;
                pendingKeys = 0;
            } else {
                keyTicks = 0;
                repeatKeys = 0;
                pendingKeys = newKeys;
            }
        } else if (repeatKeys != 0) {
            repeatKeys = 0;
        }
    }

    /**
     * True when any mapped key went down this frame.
     */
    private static boolean anyKeyPressed() {
        return newKeys != 0;
    }

    /**
     * True only on the frame the key went down, not while it stays pressed.
     */
    static boolean isKeyPressed(int mask) {
        // Callers pass OR-ed masks so one test covers an arrow and its digit: 65 is up or 2, 4098
        // down or 8, 260 left or 4, 1032 right or 6, 262656 fire or 5, and 328192 fire, 5 or left
        // soft.
        return (newKeys & mask) != 0;
    }

    /**
     * The key callbacks only set and clear bits in keyMask, and updateKeys derives the edges
     * later. A press and release that both happen between two frames is therefore never seen.
     */
    protected final void keyPressed(int keyCode) {
        int mask = keyCodeToMask(keyCode);
        keyMask |= mask;
    }

    protected final void keyReleased(int keyCode) {
        keyMask &= ~keyCodeToMask(keyCode);
    }

    /*
     * Bits: 1 up, 2 down, 4 left, 8 right, 16..8192 digits 0..9,
     * 16384 '*', 32768 '#', 65536 left soft, 131072 right soft, 262144 fire.
     */
    private static int keyCodeToMask(int keyCode) {
        // The positive codes 1, 2, 5 and 6 equal the MIDP Canvas UP, LEFT, RIGHT and DOWN
        // constants.
        switch (keyCode) {
            // Negative codes, and 20 to 22, also map to the soft keys, fire and the arrows. Any
            // other code gives 0 and is ignored.
            case -7:
            case 22:
                return 131072;
            case -6:
            case 21:
                return 65536;
            case -5:
            case 20:
                return 262144;
            case -4:
            case 5:
                return 8;
            case -3:
            case 2:
                return 4;
            case -2:
            case 6:
                return 2;
            case -1:
            case 1:
                return 1;
            case KEY_POUND:
                return 32768;
            case KEY_STAR:
                return 16384;
            case KEY_NUM0:
                return 16;
            case KEY_NUM1:
                return 32;
            case KEY_NUM2:
                return 64;
            case KEY_NUM3:
                return 128;
            case KEY_NUM4:
                return 256;
            case KEY_NUM5:
                return 512;
            case KEY_NUM6:
                return 1024;
            case KEY_NUM7:
                return 2048;
            case KEY_NUM8:
                return 4096;
            case KEY_NUM9:
                return 8192;
            default:
                return 0;
        }
    }

    /**
     * Returns the index of the remaining-th question in the category, counting from 1, whose group
     * tag equals tag and whose flag byte equals flag. It returns -1 when there are fewer matches.
     * For example, remaining 2 returns the second match in file order.
     */
    private static int findNthSlot(int remaining, int flag, int category, int tag) {
        for (int i = 0; i < questionLengths[category]; i++) {
            boolean hit = (questionData[category][i * 11 + 10]
                    == tag);
            if (hit && questionFlags[currentPlayer][category][i * 2 + 0] == flag) {
                if (--remaining == 0) {
                    return i;
                }
            }
        }
        return -1;
    }

    /**
     * Counts the questions of a 0-based tier that are still flagged 0 for the current player.
     * Stored tags are 1-based, hence the increment.
     */
    static int countQuestions(int category, int tier) {
        int count = 0;
        tier++;
        for (int i = 0; i < questionLengths[category]; i++) {
            boolean hit = (questionData[category][i * 11 + 10]
                    == tier);
            if (hit && questionFlags[currentPlayer][category][i * 2 + 0] == 0) {
                count++;
            }
        }
        return count;
    }

    /**
     * Makes every question of the tier in this category available again for the current player.
     */
    static void resetQuestions(int category, int tier) {
        tier++;
        for (int i = 0; i < questionLengths[category]; i++) {
            boolean hit = (questionData[category][i * 11 + 10]
                    == tier);
            if (hit) {
                questionFlags[currentPlayer][category][i * 2 + 0] = 0;
            }
        }
    }

    /**
     * Picks uniformly among the available questions of the tier: count them, draw 1 to count, then
     * find that one. Returns -1 when none is left. The pick is not marked used here.
     */
    static int pickQuestion(int category, int tier) {
        int count = 0;
        tier++;
        for (int i = 0; i < questionLengths[category]; i++) {
            boolean hit = (questionData[category][i * 11 + 10]
                    == tier);
            if (hit && questionFlags[currentPlayer][category][i * 2 + 0] == 0) {
                count++;
            }
        }
        int result = -1;
        if (count > 0) {
            int pick = QuestionState.randomRange(1, count);
            result = findNthSlot(pick, 0, category, tier);
        }
        return result;
    }

    /* Build a level's question set into boardSlots. */
    static void buildQuestion() {
        if (mode == 0) {
            // tierOrder holds 0,0,1,1,...,5,5. Shuffling all 12 and sorting the first 10 keeps 10
            // of the 12 values in ascending order, so repeats of a value are adjacent and dup can
            // count them.
            shuffleBytes(tierOrder, tierOrder.length);
            sortBytes(0, 10 - 1, tierOrder);
            for (int entry = 0; entry < subjectsByTier.length; entry++) {
                shuffleBytes(subjectsByTier[entry], subjectsByTier[entry].length);
            }

            // tier holds the previous slot's group, and dup counts how many slots in a row share
            // it. dup is also where the search for the next category starts in that group's list.
            byte tier = -1, dup = 0;
            for (int k = 0; k < 10; k++) {
                subjectOrder[k] = -1;
            }

            // Fills 10 slots. For each one, walk the shuffled list for its group value until an
            // entry is found that still has unused questions and appears at most once in
            // subjectOrder so far.
            for (int slot = 0; slot < 10; slot++) {
                if (tierOrder[slot] != tier) {
                    tier = tierOrder[slot];
                    dup = 0;
                } else {
                    dup++;
                }
                while (true) {
                    byte subject = subjectsByTier[tier][dup];
                    // When the group's list runs out with no usable category, all its categories
                    // are made available again and the search restarts at index 0.
                    if (countQuestions(subject, tier) == 0) {
                        if (++dup == subjectsByTier[tier].length) {
                            for (int k = 0; k < dup; k++) {
                                resetQuestions(subjectsByTier[tier][k], tier);
                            }
                            dup = 0;
                        }
                    } else {
                        int m = 0, hits = 0;
                        // Counts earlier uses of this row in subjectOrder and stops once more than
                        // one is found. hits < 2 lets a row appear at most twice in one set.
                        for (; m < slot && (subjectOrder[m] != subject || ++hits <= 1); m++) {
                        }
                        if (hits < 2) {
                            subjectOrder[slot] = subject;
                            // Each slot takes 3 bytes in boardSlots: row, question index from
                            // pickQuestion, and 0. The 10 slots use bytes 0 to 29 of the 60.
                            boardSlots[0 + slot * 3] = subject;
                            boardSlots[1 + slot * 3] = (byte) pickQuestion(subject, tier);
                            boardSlots[2 + slot * 3] = 0;
                            break;
                        }
                        if (++dup == subjectsByTier[tier].length) {
                            for (int k = 0; k < dup; k++) {
                                resetQuestions(subjectsByTier[tier][k], tier);
                            }
                            dup = 0;
                        }
                    }
                }
            }

            // The ten categories are shuffled. Any pair (2r, 2r+1) with equal entries then has its
            // second entry swapped with the entry after the pair, or with entry 0 for the last
            // pair. For example, [3, 3, 5, ...] swaps index 1 with index 2, giving [3, 5, 3, ...].
            shuffleBytes(subjectOrder, subjectOrder.length);
            int r;
            for (r = 0; r < subjectOrder.length / 2; r++) {
                if (subjectOrder[r * 2] == subjectOrder[r * 2 + 1]) {
                    int toIdx = r * 2 + 2;
                    if (r * 2 + 2 == subjectOrder.length) {
                        toIdx = 0;
                    }
                    byte swap = subjectOrder[r * 2 + 1];
                    subjectOrder[r * 2 + 1] = subjectOrder[toIdx];
                    subjectOrder[toIdx] = swap;
                }
            }

            // Entries whose subjectNames contain "Hist." or equal "Inventos" are moved to the
            // first position of their pair.
            for (r = 0; r < subjectOrder.length / 2; r++) {
                if (subjectNames[subjectOrder[r * 2 + 1]].indexOf("Hist.") >= 0
                        || subjectNames[subjectOrder[r * 2 + 1]].equals("Inventos")) {
                    byte swap = subjectOrder[r * 2 + 1];
                    subjectOrder[r * 2 + 1] = subjectOrder[r * 2];
                    subjectOrder[r * 2] = swap;
                }
            }
        } else {
            // take the next questions of the current level in file order
            byte maxInLevel = levelCounts[QuestionState.chapter][QuestionState.lastIndex];
            // Sums the chunk sizes before lastIndex to know how many matching questions to
            // skip. For example, with sizes {5, 5, 4} and lastIndex 2, 10 are skipped and 4
            // taken.
            int totalInLevel = 0;
            for (int i = 0; i < QuestionState.lastIndex; i++) {
                totalInLevel = totalInLevel + levelCounts[QuestionState.chapter][i];
            }
            // seen counts matching questions in file order across all categories. Only those after
            // the first totalInLevel are collected.
            int collected = 0,
                    seen = 0;
            for (int category = 0; category < questionData.length; category++) {
                int count = questionData[category].length / 11;
                for (int q = 0; q < count; q++) {
                    if (questionData[category][q * 11 + 10] == QuestionState.chapter + 1) {
                        if (++seen > totalInLevel) {
                            boardSlots[0 + collected * 3] = (byte) category;
                            boardSlots[1 + collected * 3] = (byte) q;
                            boardSlots[2 + collected * 3] = 0;
                            if (++collected == maxInLevel) {
                                return;
                            }
                        }
                    }
                }
            }
            // Reached only when fewer than maxInLevel questions were found, so the chunk size is
            // lowered to the number collected.
            levelCounts[QuestionState.chapter][QuestionState.lastIndex] = (byte) collected;
        }
    }

    /**
     * In-place quicksort of arr[lo..hi], both ends inclusive, with arr[hi] as pivot. i scans up
     * past smaller values and j scans down past larger ones, stopping at lo, and out-of-place
     * pairs swap. The pivot is then swapped into position i before both sides recurse.
     */
    private static void sortBytes(int lo, int hi, byte[] arr) {
        if (hi <= lo) return;
        int i = lo - 1;
        int j = hi;
        byte pivot = arr[hi];
        while (true) {
            while (arr[++i] < pivot) {
            }
            do {
                j--;
            } while (pivot < arr[j] && j != lo);
            if (i >= j) {
                break;
            }
            byte tmp = arr[i];
            arr[i] = arr[j];
            arr[j] = tmp;
        }
        byte tmp = arr[i];
        arr[i] = arr[hi];
        arr[hi] = tmp;
        sortBytes(lo, i - 1, arr);
        sortBytes(i + 1, hi, arr);
    }

    /**
     * Pair i of subjectOrder goes into bytes 5 and 6 of row i of childRecords (9 bytes per row). For
     * example, row 2 takes subjectOrder[4] and [5] at offsets 23 and 24.
     */
    private static void refreshRanks() {
        for (int i = 0; i < 5; i++) {
            childRecords[i * 9 + 5] = subjectOrder[i * 2];
            childRecords[i * 9 + 5 + 1] = subjectOrder[i * 2 + 1];
        }
    }

    /**
     * The first label goes on the right at x 114 with bar frame 35, and the second on the left at
     * x 14 with frame 34. A null label draws neither its bar piece nor its text.
     */
    private static void drawSoftKeys(Graphics g, String rightLabel, String leftLabel) {
        int i = barSprite.moduleWidth(34);
        if (leftLabel != null) {
            barSprite.draw(g, 34, 0, 0, 151, 0, 0, 0);
        }
        if (rightLabel != null) {
            barSprite.draw(g, 35, 0, 128 - i, 151, 0, 0, 0);
        }
        drawText(g, leftLabel, 14, 151, 1, 0, 0);
        drawText(g, rightLabel, 114, 151, 1, 0, 0);
    }

    private static void drawLoadScreen(Graphics g) {
        g.drawImage(backBuffer, 0, 0, 0);
        // Loading bar frame is loadProgress / 10 - 1. For example, 60 gives frame 5 and 160 gives
        // frame 15.
        loadingSprite.draw(g, 6, loadProgress / 10 - 1, 64, 98, 0, 0, 0);
        drawText(g, strings[24], 64, 63, 1, 0, 2);
    }

    /**
     * Every state change goes through here. It resets typeStart, stateTimer, subState and loadProgress,
     * and flags the rank to be reread.
     */
    static void setState(int newState) {
        typeStart = 0;
        // Leaving the main menu stores its cursor, which is restored whenever state 15 is entered
        // again.
        if (gameState == 15) {
            savedMenuIndex = menuIndex;
        }

        previousState = gameState;
        gameState = newState;
        stateTimer = 0;
        subState = 0;
        rankPending = true;
        // Dialogs (2) and the loader prompt (3) start on the second choice.
        if (gameState != 2 && gameState != 3) {
            menuIndex = 0;
        } else {
            menuIndex = 1;
        }
        // Moving forward from a parent menu starts these screens at entry 0, and the player list
        // (18) opens on currentPlayer. Any other arrival at them, such as returning from a
        // sub-screen, restores the cursor that drawMenuOptions pushed.
        if (gameState == 23 && previousState == 15 || gameState == 27 && previousState == 23
                || gameState == 16 && previousState == 23 || gameState == 14 && previousState == 16
                || gameState == 18 && previousState == 16 || gameState == 19 && previousState == 16) {
            if (gameState == 18 && previousState == 16) {
                menuIndex = currentPlayer;
            } else {
                menuIndex = 0;
            }
        } else if (gameState == 23 || gameState == 27 || gameState == 16 || gameState == 14 && previousState != 15
                || gameState == 18 || gameState == 19) {
            menuIndex = popState();
        }
        if (gameState == 15) {
            menuIndex = savedMenuIndex;
        }

        loadProgress = 0;
        // Every animation triple is reset, except on the main and options menus, whose arrow
        // animations continue.
        if (gameState != 15 && gameState != 23) {
            for (int i = 0; i < menuItemStates.length; i++) {
                setAnimation(menuItemStates[i], -1);
            }
        }
        // Entering play only redraws the background.
        if (gameState == 7) {
            BackgroundDrawer.drawBackground();
            return;
        }
        if (gameState != 24 && gameState != 9) {
            if (gameState != 15 && gameState != 8) {
                // Splash: the image is loaded and sound 5 is requested.
                if (gameState == 4) {
                    try {
                        images[0] = Image.createImage("/splash.png");
                        SoundPlayer.request(5);
                        return;
                    } catch (Exception e) {
                        return;
                    }
                }
                if (gameState != 14 && gameState != 13 && gameState != 18 && gameState != 19) {
                    // Profile: each prize from 0 to 5 whose progress is complete is added in order
                    // to QuestionState.slots, and checkPrize also sets its bit. For example,
                    // complete prizes 1 and 4 give slots 1, 4.
                    if (gameState == 27) {
                        inputMode = 0;
                        menuSelectSprite = loadSprite("/menu_select.bsprite");
                        prizeSprite = loadSprite("/prize.bsprite");
                        trainingPrizeSprite = loadSprite("/training_prize.bsprite");
                        int count = 0;
                        for (int prize = 0; prize < 6; prize++) {
                            if (checkPrize(prize)) {
                                QuestionState.slots[count++] = prize;
                            }
                        }
                        prizeSprite.buildCache(0, 0, -1, -1);
                        prizeSprite.releaseData();
                        return;
                    }
                    if (gameState == 2) {
                        if (nextState == 14) {
                            SoundPlayer.requestStop();
                        }
                        menuSelectSprite = loadSprite("/menu_select.bsprite");
                        menuSelectSprite.buildCache(0, 0, -1, -1);
                        menuSelectSprite.releaseData();
                        return;
                    }
                    if (gameState == 3) {
                        try {
                            if (loadingSprite == null) {
                                loadingSprite = loadSprite("/loading.bsprite");
                            }
                            menuSelectSprite = loadSprite("/menu_select.bsprite");
                            backGraphics.drawImage(Image.createImage("/main_menu.png"), 0, 0, 0);
                            return;
                        } catch (Exception e) {
                            return;
                        }
                    }
                    // Credits: the version text is built once by inserting the MIDlet-Version
                    // value three characters before "INFO" in string 202. It is then measured by
                    // its '|' breaks.
                    if (gameState == 6) {
                        scrollSpeed = 2;
                        scrollOffset = 0;
                        try {
                            if (versionText == null) {
                                String ver = GloftSMNP.instance.getAppProperty("MIDlet-Version");
                                int idx = strings[202].indexOf("INFO") - 3;
                                versionText = strings[202].substring(0, idx) + " "
                                        + ver + strings[202].substring(idx);
                            }
                            measureText(versionText, 0, 128, true, 0, textState);
                            BackgroundDrawer.mode = 0;
                            BackgroundDrawer.drawBackground();
                            return;
                        } catch (Exception e) {
                            return;
                        }
                    }
                    if (gameState == 23) {
                        if (menuIndex > 0) {
                            setAnimation(menuItemStates[1], 2);
                        }
                        if (menuItems.length > 3) {
                            setAnimation(menuItemStates[2], 4);
                            return;
                        }
                    } else {
                        // Promo screen: the first visit sets and saves trainingDone.
                        if (gameState == 25) {
                            pendingSound = false;
                            if (!trainingDone) {
                                trainingDone = true;
                                saveRecords(true);
                            }
                            resetGameData();
                            PromoScreen.open(strings[24], 0);
                            return;
                        }
                        // Help keeps the current background mode in BackgroundDrawer.stage and
                        // switches to mode 1 for its own screen.
                        if (gameState == 5) {
                            optionIndex = 0;
                            subMenu = 3;
                            compereSprite = loadSprite("/compere.bsprite");
                            compereSprite.buildCache(0, 0, -1, -1);
                            compereSprite.releaseData();
                            if (dialogSprite == null) {
                                dialogSprite = loadSprite("/dialog.bsprite");
                                Sprite dialogOverlay = loadSprite("/dialog_1.bsprite");
                                dialogSprite.buildCache(0, 0, -1, dialogOverlay);
                                dialogSprite.releaseData();
                            }
                            BackgroundDrawer.stage = BackgroundDrawer.mode;
                            BackgroundDrawer.mode = 1;
                            BackgroundDrawer.drawBackground();
                            return;
                        }
                        if (gameState == 28) {
                            if (trainingPrizeSprite == null) {
                                trainingPrizeSprite = loadSprite("/training_prize.bsprite");
                            }
                            int count = 0;
                            for (int prize = 0; prize < 6; prize++) {
                                if (checkPrize(prize)) {
                                    QuestionState.slots[count++] = prize;
                                }
                            }
                        }
                    }
                    return;
                }
                // Name entry and the player lists end up here. The buffer is cleared, then
                // prefilled with currentPlayer's name when the highlighted entry is not 79 and the
                // previous screen was not the main menu.
                inputBuffer.delete(0, inputBuffer.length());
                if (menuIndex < menuItems.length && menuItems[menuIndex] != 79 && previousState != 15) {
                    inputBuffer.append(playerNames[currentPlayer]);
                }
                inputMode = 0;
                menuSelectSprite = loadSprite("/menu_select.bsprite");
                menuSelectSprite.buildCache(0, 0, -1, -1);
                menuSelectSprite.releaseData();
                prizeSprite = loadSprite("/prize.bsprite");
                trainingPrizeSprite = loadSprite("/training_prize.bsprite");
                int count = 0;
                for (int prize = 0; prize < 6; prize++) {
                    if (checkPrize(prize)) {
                        QuestionState.slots[count++] = prize;
                    }
                }
                prizeSprite.buildCache(0, 0, -1, -1);
                prizeSprite.releaseData();
                return;
            }
            try {
                // Pause menu: the sound stops, and in mode 0 storePlayer snapshots the game so
                // that a later resume can restore it.
                if (gameState == 8) {
                    SoundPlayer.requestStop();
                    SoundPlayer.requestStop();
                    menuItems = pauseMenu;
                    if (mode == 0) {
                        storePlayer();
                    }
                } else if (gameState == 15) {
                    prizeSprite = null;
                    trainingPrizeSprite = null;
                    menuSelectSprite = null;
                    int count = 0;
                    // Main menu list: entry 86 is included only while savedRank is below 12, and
                    // entry 27 only when the promo is available. For example, savedRank 99 without
                    // the promo gives 17, 18, 19, 21, 20, 4 and menuCount 6.
                    menuBuffer[count++] = menuTitleItems[0];
                    if (savedRank[currentPlayer] < 12) {
                        menuBuffer[count++] = menuTitleItems[1];
                    }
                    menuBuffer[count++] = menuTitleItems[2];
                    if (promoAvailable) {
                        menuBuffer[count++] = menuTitleItems[3];
                    }
                    for (int i = 4; i < menuTitleItems.length; i++) {
                        menuBuffer[count++] = menuTitleItems[i];
                    }
                    menuCount = count;
                    // The menu music restarts, except when arriving from states 5, 6, 23, 3 or 14,
                    // or from the exit dialog.
                    if (previousState != 5 && previousState != 6 && previousState != 23 && previousState != 3
                            && (previousState != 2 || nextState != 14) && previousState != 14) {
                        SoundPlayer.request(5);
                    }
                }
                backGraphics.drawImage(Image.createImage("/main_menu.png"), 0, 0, 0);
                backGraphics.drawImage(Image.createImage("/logo_big.png"), 17, 3, 0);
                // logoBig is built once with its overlay, borrowing loadingSprite to hold the
                // overlay before the real loading sprite is loaded.
                if (logoBig == null) {
                    logoBig = loadSprite("/logo_big.bsprite");
                    loadingSprite = loadSprite("/logo_big_1.bsprite");
                    logoBig.buildCache(0, 0, -1, loadingSprite);
                    logoBig.releaseData();
                    loadingSprite = null;
                }
                if (loadingSprite == null) {
                    loadingSprite = loadSprite("/loading.bsprite");
                }
                setAnimation(menuItemStates[1], 2);
                setAnimation(menuItemStates[2], 4);
                return;
            } catch (Exception e) {
                return;
            }
        }
        // End screens: savedRank 99 means there is no game to resume, which hides entry 86 on the
        // main menu.
        savedRank[currentPlayer] = 99;
        if (gameState == 9) {
            SoundPlayer.request(6);
            SoundPlayer.request(22);
        } else {
            SoundPlayer.request(26);
        }
        failSprite = loadSprite("/fail.bsprite");
        BackgroundDrawer.mode = 0;
        BackgroundDrawer.drawBackground();
    }

    /**
     * Reads a whole resource, sizing the buffer from available(). On failure it prints the error
     * and returns null.
     */
    private static byte[] readResource(String path) {
        try {
            DataInputStream dis = new DataInputStream(path.getClass().getResourceAsStream(path));
            byte[] data = new byte[dis.available()];
            dis.readFully(data);
            dis.close();
            return data;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    private static DataInputStream openResource(String path) {
        DataInputStream dis = new DataInputStream(path.getClass().getResourceAsStream(path));
        return dis;
    }

    /**
     * The question file is read in this order: a short category count; per category a UTF name, a
     * short question count and 11 bytes per question; a short child count and 9 bytes per child; a
     * byte group count, each group a byte length and its category bytes; then a byte chapter
     * count, each chapter a byte length and its chunk sizes.
     */
    private static void loadFonts() {
        try {
            SoundPlayer.loadClips();

            fonts[0] = loadSprite("/font_m.bsprite");
            fonts[1] = loadSprite("/font_s.bsprite");
            fonts[2] = loadSprite("/font_menu.bsprite");
            barSprite = loadSprite("/bar.bsprite");

            DataInputStream dis = openResource("/questions");

            short size = dis.readShort();
            subjectNames = new String[size];
            categoryIndices = new byte[size];

            for (byte i = 0; i < size; i++) {
                categoryIndices[i] = i;
            }

            questionData = new byte[size][];
            for (int i = 0; i < 3; i++) {
                questionFlags[i] = new byte[size][];
            }

            questionLengths = new int[size];
            for (int i = 0; i < size; i++) {
                subjectNames[i] = dis.readUTF();
                short nq = dis.readShort();
                questionLengths[i] = nq;
                questionData[i] = new byte[nq * 11];
                for (int p = 0; p < 3; p++) {
                    questionFlags[p][i] = new byte[nq * 2];
                }
                dis.readFully(questionData[i]);
            }
            short childCount = dis.readShort();
            childRecords = new byte[childCount * 9];
            dis.readFully(childRecords);

            childOrder = new byte[childCount];
            for (byte i = 0; i < childCount; i++) {
                childOrder[i] = i;
            }

            byte np = dis.readByte();
            subjectsByTier = new byte[np][];
            for (int p = 0; p < np; p++) {
                byte nc = dis.readByte();
                subjectsByTier[p] = new byte[nc];
                dis.readFully(subjectsByTier[p]);
            }

            byte numLevels = dis.readByte();
            levelCounts = new byte[numLevels][];
            for (int i = 0; i < numLevels; i++) {
                byte l = dis.readByte();
                levelCounts[i] = new byte[l];
                dis.readFully(levelCounts[i]);
            }

            dis.close();

            // prizeProgress mirrors levelCounts, with one byte per chunk of each chapter.
            for (int p = 0; p < 3; p++) {
                prizeProgress[p] = new byte[levelCounts.length][];
                for (int i = 0; i < levelCounts.length; i++) {
                    prizeProgress[p][i] = new byte[levelCounts[i].length];
                }
            }

            subjectOrder = new byte[10];
            tierOrder = new byte[12];

            // tierOrder holds each of six values twice, 0,0,1,1,...,5,5, which buildQuestion
            // shuffles.
            for (int i = 0; i < 12; i++) {
                tierOrder[i] = (byte) (i / 2);
            }

            // The records are read only after questionFlags and prizeProgress exist, because the
            // reader sizes its fields by them.
            saveRecords(false);
            loadStrings();

            nextState = 13;
            setState(2);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The string count is two bytes, low byte first, so bytes 0x2C, 0x01 give 300. Each string
     * then follows in UTF form.
     */
    private static void loadStrings() {
        try {
            DataInputStream dis = new DataInputStream("".getClass().getResourceAsStream("/0.strings"));
            short numStrings = (short) (dis.readByte() & 255);
            numStrings = (short) (numStrings + (dis.readByte() << 8));
            strings = new String[numStrings];

            for (int i = 0; i < numStrings; i++) {
                strings[i] = dis.readUTF();
            }

            dis.close();
            System.gc();
        } catch (Exception e) {
        }
    }

    /**
     * Reads and parses one sprite file, logging its size.
     */
    static final Sprite loadSprite(String path) {
        byte[] buffer = readResource(path);
        Sprite tempSprite = new Sprite();
        System.out.println("Load sprite: " + path + " Size: " + buffer.length);
        tempSprite.load(buffer, 0);
        return tempSprite;
    }

    // stack functions
    private static void pushState(int value) {
        // Values beyond the five slots are dropped.
        if (stackTop >= 0 && stackTop < stateStack.length) {
            stateStack[stackTop++] = value;
        }
    }

    /**
     * An empty stack gives 0, the first menu entry.
     */
    private static int popState() {
        if (stackTop > 0 && stackTop <= stateStack.length) {
            return stateStack[--stackTop];
        }
        return 0;
    }

    /*
     * Moves the menu cursor and starts the selection blink; once a choice
     * was made the selected entry is carried out.
     */
    private static int drawMenuOptions() {
        // Once subState is 1, the next call carries out the choice. The main, players and options
        // screens delay that call by 15 frames so the blink can play.
        if (subState == 1) {
            return applyMenuChoice();
        }

        if (isKeyPressed(65)) {
            menuIndex--;
            if (menuIndex < 0) {
                menuIndex = 0;
            }
            setAnimation(menuItemStates[1], 3);
            setAnimation(menuItemStates[2], 4);
            SoundPlayer.request(24);
        } else if (isKeyPressed(4098)) {
            menuIndex++;
            // The main menu is bounded by menuCount, because menuBuffer can hold more entries than
            // are in use.
            if (gameState == 15) {
                if (menuIndex == menuCount) {
                    menuIndex = menuCount - 1;
                }
            } else if (menuIndex == menuItems.length) {
                menuIndex = menuItems.length - 1;
            }
            if (menuIndex > 2) {
                setAnimation(menuItemStates[1], 2);
            }

            setAnimation(menuItemStates[2], 5);
            SoundPlayer.request(24);
        } else if (isKeyPressed(328192)) {
            // Screens whose cursor setState later restores with popState save it now.
            if (gameState == 23 && menuIndex > 1 || gameState == 27 || gameState == 16
                    || gameState == 14 && previousState != 15 || gameState == 18 || gameState == 19) {
                pushState(menuIndex);
            }

            // The sound entry toggles at once, and mutedSaved follows it.
            if (menuItems[menuIndex] == 9) {
                muted = !muted;
                mutedSaved = muted;
                if (muted) {
                    SoundPlayer.requestStop();
                    SoundPlayer.requestStop();
                }
            }

            subState = 1;
            stateTimer = 0;
            SoundPlayer.request(25);
        }
        return -1;
    }

    /**
     * Carries out the selected menu entry and returns its string id.
     */
    private static int applyMenuChoice() {
        // Each case is keyed by the selected string id. Most cases move on through setState,
        // sometimes via a dialog set in nextState.
        switch (menuItems[menuIndex]) {
            case 0:
                nextState = 16;
                setState(2);
                break;

            case 4:
                nextState = 14;
                setState(2);
                break;

            case 8:
                if (savedState != 0) {
                    setState(savedState);
                    savedState = 0;
                    break;
                }
                if (QuestionState.state == 1
                        && QuestionState.subState == 1 && pendingSound) {
                    pendingSound = false;
                    SoundPlayer.request(4);
                }
                setState(7);
                break;

            case 9:
                // Toggle entries stay on the menu: subState 0 ends the blink.
                subState = 0;
                break;

            // New game. With no players, name entry comes first. When a resumable game exists
            // (savedRank below 12), the loader first asks prompt 1 with choice 1 selected.
            case 17:
                QuestionState.changeState(0);
                mode = 0;
                resumeGame = false;
                if (playerCount == 0) {
                    setState(14);
                    break;
                }
                setState(3);
                if (savedRank[currentPlayer] < 12) {
                    subState = 1;
                    menuIndex = 1;
                }
                break;

            // Entry 18 starts mode 1 at chapter 0. When a link is present, the loader asks prompt
            // 2 first.
            case 18:
                QuestionState.chapter = 0;
                QuestionState.lastIndex = 0;
                QuestionState.solved = false;
                QuestionState.changeState(5);
                mode = 1;
                resumeGame = false;
                setState(3);
                if (!urlMissing) {
                    subState = 2;
                }
                break;

            case 19:
                setState(23);
                break;

            case 20:
                setState(6);
                break;

            case 21:
                optionIndex = 0;
                setState(5);
                break;

            case 22:
                setState(22);
                break;

            case 26:
                nextState = 15;
                setState(2);
                break;

            case 27:
                SoundPlayer.requestStop();
                setState(25);
                break;

            case 66:
            case 67:
            case 68:
            case 69:
            case 70:
            case 71:
                setState(3);
                break;

            case 75:
                // Sets the chosen bit and flips bit 0. helpPending follows bit 0 being clear.
                optionFlags |= 2;
                optionFlags ^= 1;
                helpPending = (optionFlags & 1) == 0;
                // The entry stays on the options menu with its new on or off label.
                subState = 0;
                break;

            case 76:
                setState(27);
                break;

            case 77:
                setState(16);
                break;

            case 79:
                setState(14);
                break;

            case 80:
                setState(18);
                break;

            case 81:
                setState(19);
                break;

            // Resumes the saved mode 0 game.
            case 86:
                mode = 0;
                resumeGame = true;
                setState(3);
                break;

            default:
                break;
        }
        return menuItems[menuIndex];
    }

    /**
     * Draws through drawWrappedText with at most 10 lines, 100 pixels wide and 10 pixels apart. A
     * null text draws nothing and returns false.
     */
    static boolean drawText(Graphics g, String text, int x, int y, int anchor, int palette, int font) {
        if (text == null) {
            return false;
        }
        return drawWrappedText(g, text, 0, x, y, anchor, 10,
                100, palette, 10, font, false);
    }

    /*
     * Draws text word-wrapped to maxWidth, '|' forces a line break.
     * Returns true when the last drawn line is above the top of the screen.
     */
    static boolean drawWrappedText(Graphics g, String text, int start, int x, int y, int anchor,
                                 int maxLines, int maxWidth, int palette, int lineHeight,
                                 int font, boolean highlight) {
        // Palette and font are remapped. Palette 0 forces font 1, and font 0 with palette 1
        // becomes font 1 with palette 0. Any other font than 1 uses palette - 1, so font 2 with
        // palette 2 draws font 2 in palette 1.
        if (palette == 0) {
            font = 1;
        } else if (font == 0 && palette == 1) {
            font = 1;
            palette = 0;
        } else if (font != 1) {
            palette--;
        }
        fonts[font].currentPalette = palette;
        int end = start;
        int length = text.length();
        // For the typed-out text, textEnd records how far drawing got, which callers compare with
        // its length.
        if (text == QuestionState.pendingText) {
            textEnd = start;
        }
        for (; maxLines > 0; maxLines--) {
            int atSpace = 1;
            int pos = start;
            int width = 0;
            while (pos < length) {
                char ch;
                if ((ch = text.charAt(pos)) == '|') {
                    end = pos;
                    break;
                }
                int glyph;
                if ((glyph = characters.indexOf(ch)) < 0) {
                    glyph = 0;
                }
                // Width grows glyph by glyph. At the first glyph reaching maxWidth, the line
                // breaks at the last space and drops that space. For example, overflowing at pos
                // 30 with the last space at 22 draws start to 21, and the next line begins at 23.
                if ((width += fonts[font].moduleWidths[glyph] + charSpacing[font]) < maxWidth) {
                    pos++;
                    continue;
                }
                for (end = pos; end > start && text.charAt(end) != ' '; end--) {
                }
                if (--end > start) {
                    end++;
                } else {
                    // With no space, the line stops one glyph early, and atSpace 0 makes the next
                    // line start at pos - 1.
                    end = pos - 1;
                    atSpace = 0;
                }
                break;
            }
            if (pos == length) {
                end = length;
            }
            // Lines below the 320-pixel layout end the call. Lines above the top are skipped but
            // still counted, so scrolling text keeps its layout.
            if (y > 320) {
                return false;
            }
            // Lines more than lineHeight above the top are not drawn but still advance y.
            if (y >= -lineHeight) {
                drawAlignedText(g, text, start, end, x, y, anchor, font, highlight);
            }
            if (end == length) {
                if (text == QuestionState.pendingText) {
                    textEnd = end;
                }
                if (y < 0) {
                    return true;
                }
                return false;
            }
            y += lineHeight;
            end++;
            start = end;
            if (atSpace == 0) {
                start--;
            }
        }
        // When maxLines runs out, textEnd marks the last character shown.
        textEnd = end - 1;
        if (y < 0) {
            return true;
        }
        return false;
    }

    /**
     * Draws text[from..to) as one line. The align bits are the MIDP anchors: 8 right-aligns and 1
     * centres on x, and 0x20 puts the bottom at y. With align exactly 4 the width is not measured
     * and x is the left edge.
     */
    private static void drawAlignedText(Graphics graphics, String text, int from,
                                        int to, int x, int y, int align,
                                        int fontScheme, boolean highlight) {
        int drawX = x;
        int drawY = y;
        byte textHeight = 0;
        int totalWidth = 0;

        for (int i = from; i < to; i++) {
            int glyphIndex = characters.indexOf(text.charAt(i));
            if (glyphIndex < 0) {
                glyphIndex = 0;
            }
            charIndices[i - from] = (short) glyphIndex;

            if (textHeight < fonts[fontScheme].moduleHeights[glyphIndex]) {
                textHeight = fonts[fontScheme].moduleHeights[glyphIndex];
            }
            if (glyphIndex >= 0 && align != 4) {
                totalWidth += fonts[fontScheme].moduleWidths[glyphIndex]
                        + charSpacing[fontScheme];
            }
        }

        // horizontal alignment
        if ((align & 8) != 0) {
            drawX = x - totalWidth;
        } else if ((align & 1) != 0) {
            drawX = x - totalWidth / 2;
        }

        // vertical alignment
        if ((align & 0x20) != 0) {
            drawY = y - textHeight;
        }

        // draw each glyph
        for (int i = from; i < to; i++) {
            int previousStyle = fonts[fontScheme].currentPalette;

            // Two highlight ranges can recolour glyphs; the second wins where they overlap, and
            // the palette is restored after each glyph.
            if (highlight && i >= highlightStart[0] && i < highlightEnd[0]) {
                fonts[fontScheme].currentPalette = highlightColors[0];
            }
            if (highlight && i >= highlightStart[1] && i < highlightEnd[1]) {
                fonts[fontScheme].currentPalette = highlightColors[1];
            }

            short glyphIdx = charIndices[i - from];
            fonts[fontScheme].drawModule(graphics, glyphIdx, drawX, drawY, 0);
            fonts[fontScheme].currentPalette = previousStyle;

            if (glyphIdx >= 0) {
                drawX += fonts[fontScheme].moduleWidths[glyphIdx]
                        + charSpacing[fontScheme];
            }
        }
    }

    /*
     * Counts the lines of a wrapped text; out[0] gets the line count and
     * out[1] the widest line.
     */
    static int measureText(String text, int start, int maxWidth, boolean byPipes,
                        int fontScheme, byte[] out) {
        // A null text returns 0 and leaves out unchanged.
        if (text == null) {
            return 0;
        }
        int end = start;
        int length = text.length();
        int lineCount = 0;
        int width = maxWidth;
        int widest = 0;
        while (true) {
            int atSpace = 1;
            // Without byPipes, lines wrap by width like drawWrappedText. With it, only '|' marks
            // split lines and the width result stays maxWidth.
            if (!byPipes) {
                int pos = start;
                width = 0;
                while (pos < length) {
                    int glyphIdx;
                    if ((glyphIdx = characters.indexOf(text.charAt(pos))) < 0) {
                        glyphIdx = 0;
                    }
                    if ((width += fonts[fontScheme].moduleWidths[glyphIdx] + charSpacing[fontScheme]) < maxWidth) {
                        pos++;
                        continue;
                    }
                    // back up to the last word boundary
                    end = pos;
                    char ch;
                    while (end > start && (ch = text.charAt(end)) != ' ') {
                        end--;
                        int backIdx;
                        if ((backIdx = characters.indexOf(ch)) < 0) {
                            backIdx = 0;
                        }
                        // Backing up subtracts the widths of the glyphs given back, then the width
                        // of glyph 0, the space.
                        width -= fonts[fontScheme].moduleWidths[backIdx];
                    }
                    end--;
                    width -= fonts[fontScheme].moduleWidths[0];
                    if (end > start) {
                        end++;
                    } else {
                        end = pos - 1;
                        atSpace = 0;
                    }
                    break;
                }
                if (width > widest) {
                    widest = width;
                }
                if (pos == length) {
                    end = length;
                }
            } else {
                // '|' markers already in text; scan to next one
                for (; end < length && text.charAt(end) != '|'; end++) {
                }
            }

            lineCount++;
            if (end == length) {
                // Both results are stored as bytes, so values above 127 read negative unless
                // masked. For a single line out[1] is its width; for several it is the widest
                // line.
                out[0] = (byte) lineCount;
                if (lineCount > 1) {
                    out[1] = (byte) widest;
                } else {
                    out[1] = (byte) width;
                }
                return lineCount;
            }
            end++;
            start = end;
            if (atSpace == 0) {
                start--;
            }
        }
    }

    // single text line in a box; cut with "..." or scrolled left and right
    static void drawScrollingText(Graphics g, String text, int x, int y, int width, int unusedParam, boolean scrolling) {
        // Left/4 and right/6 set the scroll direction for the following frames.
        if (isKeyPressed(260)) {
            scrollRight = false;
        } else if (isKeyPressed(1032)) {
            scrollRight = true;
        }
        fonts[1].currentPalette = scrolling ? 1 : 0;
        // Static mode takes glyphs while the total fits in width. On overflow the tail of the kept
        // text is cut and three dots, character 46, take its place. The result is then centred on
        // its total width.
        if (!scrolling) {
            int drawY = y;
            int last = 0;
            int total = 0;
            int i = 0;
            while (i < text.length()) {
                int charIdx;
                if ((charIdx = characters.indexOf(text.charAt(i))) < 0) {
                    charIdx = 0;
                }
                if ((total += fonts[1].moduleWidths[charIdx] + charSpacing[1]) <= width) {
                    charIndices[i] = (short) charIdx;
                    last = i;
                    i++;
                    continue;
                }
                int trimmed = total - (fonts[1].moduleWidths[charIdx] + charSpacing[1]);
                int dotIdx = characters.indexOf(46);
                int dotWidth = 3 * fonts[1].moduleWidths[dotIdx] + 2 * charSpacing[1];
                int k;
                for (k = last; k > last - 3; k--) {
                    int idx = characters.indexOf(text.charAt(k));
                    trimmed -= fonts[1].moduleWidths[idx] + charSpacing[1];
                }
                last -= 3;
                char ch;
                if ((ch = text.charAt(k)) == ' ') {
                    last--;
                    int idx = characters.indexOf(ch);
                    trimmed -= fonts[1].moduleWidths[idx] + charSpacing[1];
                }
                charIndices[last++] = (short) dotIdx;
                charIndices[last++] = (short) dotIdx;
                charIndices[last] = (short) dotIdx;
                total = trimmed + dotWidth;
                break;
            }
            int rx = x + width / 2 - total / 2;
            for (int j = 0; j <= last; j++) {
                short charIndex = charIndices[j];
                fonts[1].drawModule(g, charIndex, rx, drawY, 0);
                if (charIndex >= 0) {
                    rx += fonts[1].moduleWidths[charIndex] + charSpacing[1];
                }
            }
            return;
        }
        // Scrolling mode: scrollChar is the first glyph drawn and scrollPixels its offset from x,
        // moving one pixel per frame. When the first glyph leaves the left edge scrollChar moves
        // on. Moving right moves it back one glyph at a time, or to the last glyph once the text
        // has gone past the right edge.
        int drawX = x + scrollPixels;
        int drawY = y;
        int last = -1;
        if (scrollChar < text.length()) {
            int first;
            if ((first = characters.indexOf(text.charAt(scrollChar))) < 0) {
                first = 0;
            }
            if ((drawX += fonts[1].moduleWidths[first] + charSpacing[1]) < x) {
                scrollChar++;
                scrollPixels = drawX - x;
                if (scrollChar >= text.length()) {
                    scrollPixels = width;
                }
            } else if (drawX > x + width && scrollRight) {
                scrollChar = text.length() - 1;
                scrollPixels = 0;
            } else if (drawX > x + fonts[1].moduleWidths[first] + charSpacing[1] && scrollRight && scrollChar > 0) {
                scrollChar--;
                scrollPixels = drawX - x - (fonts[1].moduleWidths[first] + charSpacing[1]);
                int prevIdx;
                if ((prevIdx = characters.indexOf(text.charAt(scrollChar))) < 0) {
                    prevIdx = 0;
                }
                scrollPixels -= fonts[1].moduleWidths[prevIdx] + charSpacing[1];
                drawX = x + scrollPixels;
            } else {
                drawX = x + scrollPixels;
            }
        }
        // Collects the glyphs from scrollChar on that end inside the box.
        for (int si = scrollChar; si < text.length(); si++) {
            int glyph;
            if ((glyph = characters.indexOf(text.charAt(si))) < 0) {
                glyph = 0;
            }
            if ((drawX += fonts[1].moduleWidths[glyph] + charSpacing[1]) > x + width) {
                break;
            }
            if (drawX >= x) {
                charIndices[si - scrollChar] = (short) glyph;
            }
            last = si;
        }
        // Once every glyph has scrolled out, the whole text is redrawn from scrollPixels and wraps
        // to the start or the end when it leaves the box.
        if (scrollChar >= text.length()) {
            int endX = x + scrollPixels;
            for (int i = 0; i < text.length(); i++) {
                int idx;
                if ((idx = characters.indexOf(text.charAt(i))) < 0) {
                    idx = 0;
                }
                if ((endX += fonts[1].moduleWidths[idx] + charSpacing[1]) > x + width) {
                    break;
                }
                charIndices[i] = (short) idx;
                last = i;
            }
            int rx = x + scrollPixels;
            drawAlignedText(g, text, 0, last, rx, y, 4, 1, false);
            if (rx < x) {
                scrollPixels = rx - x;
                scrollChar = 0;
            } else if (rx > x + width) {
                scrollChar = text.length() - 1;
                scrollPixels = 0;
            }
        } else {
            int rx = x + scrollPixels;
            for (int k = scrollChar; k <= last; k++) {
                short charIndex = charIndices[k - scrollChar];
                if (rx >= x) {
                    fonts[1].drawModule(g, charIndex, rx, drawY, 0);
                }
                if (charIndex >= 0) {
                    rx += fonts[1].moduleWidths[charIndex] + charSpacing[1];
                }
            }
        }

        // One pixel per frame in the chosen direction.
        if (scrollRight) {
            scrollPixels++;
        } else {
            scrollPixels--;
        }
    }

    // writes (save == true) or reads the player records
    static void saveRecords(boolean save) {
        RecordStore rs = null;
        if (!save) {
            // Loading starts from blank slots: empty names, zero scores, savedRank 99 (nothing to
            // resume) and pending answer -1. These stay if no record exists.
            for (int i = 0; i < 3; i++) {
                playerNames[i] = "";
                playerScores[i] = 0;
                savedRank[i] = 99;
                savedPendingAnswer[i] = -1;
            }
        }
        try {
            // Everything lives in the first record of the "grade" store, and saving overwrites it
            // or adds it.
            rs = RecordStore.openRecordStore("grade", true);
            RecordEnumeration re = rs.enumerateRecords(null, null, false);
            if (save) {
                // Record size per player: 35 fixed bytes plus at most 7 name bytes makes 42. The
                // 60 board bytes and 10 subject order bytes follow. That gives (42 + 60 + 10) * 3 =
                // 336, plus 5 trailing bytes, plus the prize and flag bytes. Names shorter than 7
                // leave zero padding at the end. A name longer than 7 characters would not fit.
                int i = (42 + boardSlots.length + subjectOrder.length) * 3;
                i++; // currentPlayer
                i++; // playerCount
                i++; // trainingDone
                i++; // optionFlags
                i++; // urlMissing

                int extra = 0;
                for (int p = 0; p < 3; p++) {
                    for (int s = 0; s < prizeProgress[p].length; s++) {
                        extra += prizeProgress[p][s].length;
                    }

                    for (int s = 0; s < questionFlags[p].length; s++) {
                        extra += questionFlags[p][s].length / 2;
                    }
                }

                byte[] record = new byte[i += extra];

                int j = 0;
                for (int k = 0; k < 3; k++) {
                    // Per player: the name length and one byte per character (low 8 bits), the
                    // score in 4 big-endian bytes, then stars, rank, prize bits, prize progress,
                    // question flags, the snapshot and the level score. For example, 9,999,000 is
                    // written as 00 98 92 98.
                    record[j++] = (byte) playerNames[k].length();
                    for (int c = 0; c < playerNames[k].length(); c++) {
                        record[j++] = (byte) playerNames[k].charAt(c);
                    }

                    record[j++] = (byte) (playerScores[k] >> 24);
                    record[j++] = (byte) ((playerScores[k] & 0xFFFFFF) >> 16);
                    record[j++] = (byte) ((playerScores[k] & 0xFFFF) >> 8);
                    record[j++] = (byte) (playerScores[k] & 0xFF);

                    record[j++] = starCounts[k];
                    record[j++] = playerRanks[k];
                    record[j++] = prizeMasks[k];
                    for (int m = 0; m < prizeProgress[k].length; m++) {
                        for (int n = 0; n < prizeProgress[k][m].length; n++) {
                            record[j++] = prizeProgress[k][m][n];
                        }
                    }

                    for (int m = 0; m < questionFlags[k].length; m++) {
                        for (int n = 0; n < questionFlags[k][m].length / 2; n++) {
                            record[j++] = questionFlags[k][m][n * 2 + 0];
                        }
                    }

                    record[j++] = savedQuestionState[k];
                    record[j++] = savedQuestionSub[k];
                    for (int m = 0; m < 3; m++) {
                        record[j++] = savedMastered[k][m];
                    }

                    for (int m = 0; m < 5; m++) {
                        record[j++] = savedUsedSlots[k][m];
                    }

                    record[j++] = savedScore[k];
                    record[j++] = savedSelected[k];
                    record[j++] = savedQuestionIndex[k];
                    record[j++] = (byte) (savedHintShown[k] ? 1 : 0);
                    record[j++] = savedPrevState[k];
                    record[j++] = savedRank[k];
                    record[j++] = savedUsedCount[k];
                    for (int m = 0; m < boardSlots.length; m++) {
                        record[j++] = savedBoardSlots[k][m];
                    }

                    for (int m = 0; m < subjectOrder.length; m++) {
                        record[j++] = savedSubjectOrder[k][m];
                    }

                    record[j++] = savedMode[k];
                    record[j++] = (byte) (savedLevelScore[k] >> 24);
                    record[j++] = (byte) ((savedLevelScore[k] & 0xFFFFFF) >> 16);
                    record[j++] = (byte) ((savedLevelScore[k] & 0xFFFF) >> 8);
                    record[j++] = (byte) (savedLevelScore[k] & 0xFF);
                    record[j++] = savedPendingAnswer[k];
                    record[j++] = savedAnswer[k];
                    record[j++] = savedPicked[k];
                    record[j++] = savedRow[k];
                    record[j++] = savedCol[k];
                }

                record[j++] = (byte) currentPlayer;
                record[j++] = (byte) playerCount;
                record[j++] = (byte) (trainingDone ? 1 : 0);
                record[j++] = optionFlags;
                record[j] = (byte) (urlMissing ? 1 : 0);
                if (re.hasNextElement()) {
                    rs.setRecord(re.nextRecordId(), record, 0, i);
                } else {
                    rs.addRecord(record, 0, i);
                }
            } else if (re.hasNextElement()) {
                // Reading mirrors the writer field by field. The first score byte keeps its sign
                // and the rest are masked with 0xFF.
                byte[] record = rs.getRecord(re.nextRecordId());
                int j = 0;
                for (int k = 0; k < 3; k++) {
                    byte l = record[j++];
                    inputBuffer.delete(0, inputBuffer.length());
                    for (int c = 0; c < l; c++) {
                        inputBuffer.append((char) (record[j++] & 0xFF));
                    }
                    playerNames[k] = inputBuffer.toString();
                    playerScores[k] = (record[j++] << 24) + ((record[j++] & 0xFF) << 16) + ((record[j++] & 0xFF) << 8) + (record[j++] & 0xFF);
                    starCounts[k] = record[j++];
                    playerRanks[k] = record[j++];
                    prizeMasks[k] = record[j++];
                    for (int m = 0; m < prizeProgress[k].length; m++) {
                        for (int n = 0; n < prizeProgress[k][m].length; n++) {
                            prizeProgress[k][m][n] = record[j++];
                        }
                    }

                    for (int m = 0; m < questionFlags[k].length; m++) {
                        for (int n = 0; n < questionFlags[k][m].length / 2; n++) {
                            questionFlags[k][m][n * 2 + 0] = record[j++];
                        }
                    }

                    savedQuestionState[k] = record[j++];
                    savedQuestionSub[k] = record[j++];
                    for (int m = 0; m < 3; m++) {
                        savedMastered[k][m] = record[j++];
                    }

                    for (int m = 0; m < 5; m++) {
                        savedUsedSlots[k][m] = record[j++];
                    }

                    savedScore[k] = record[j++];
                    savedSelected[k] = record[j++];
                    savedQuestionIndex[k] = record[j++];
                    savedHintShown[k] = record[j++] == 1;
                    savedPrevState[k] = record[j++];
                    savedRank[k] = record[j++];
                    savedUsedCount[k] = record[j++];
                    for (int m = 0; m < boardSlots.length; m++) {
                        savedBoardSlots[k][m] = record[j++];
                    }

                    for (int m = 0; m < subjectOrder.length; m++) {
                        savedSubjectOrder[k][m] = record[j++];
                    }

                    savedMode[k] = record[j++];
                    savedLevelScore[k] = (record[j++] << 24) + ((record[j++] & 0xFF) << 16) + ((record[j++] & 0xFF) << 8) + (record[j++] & 0xFF);
                    savedPendingAnswer[k] = record[j++];
                    savedAnswer[k] = record[j++];
                    savedPicked[k] = record[j++];
                    savedRow[k] = record[j++];
                    savedCol[k] = record[j++];
                }

                currentPlayer = record[j++];
                playerCount = record[j++];
                trainingDone = record[j++] == 1;
                optionFlags = record[j++];
                urlMissing = record[j] == 1;
            }
            re.destroy();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        // The store is closed whether or not the try succeeded, and close failures are ignored.
        try {
            if (rs != null) {
                rs.closeRecordStore();
            }
        } catch (Exception ex) {
        }
    }

    /*
     * Multi-tap text entry. entryMode 0 returns the last character of the
     * key, 1 cycles without the last one, 2 cycles through all of them.
     * Returns '+' when no digit key was pressed.
     */
    private static char readKeyChar(int entryMode) {
        // Rows follow keyLetters: keys 2 to 9 are rows 0 to 7, 0 is row 8 and 1 is row 9.
        int row = -1;
        if (isKeyPressed(64)) {
            row = 0;
        } else if (isKeyPressed(128)) {
            row = 1;
        } else if (isKeyPressed(256)) {
            row = 2;
        } else if (isKeyPressed(512)) {
            row = 3;
        } else if (isKeyPressed(1024)) {
            row = 4;
        } else if (isKeyPressed(2048)) {
            row = 5;
        } else if (isKeyPressed(4096)) {
            row = 6;
        } else if (isKeyPressed(8192)) {
            row = 7;
        } else if (isKeyPressed(16)) {
            row = 8;
        } else if (isKeyPressed(32)) {
            row = 9;
        }

        if (row > -1) {
            // Mode 0 gives the key's digit at once, with no timing.
            if (entryMode == 0) {
                letterIndex = keyLetters[row].length - 1;
            } else {
                // The same key within 1000 ms takes the next letter, wrapping, and clears
                // inputCapital so the caller replaces the last character. A new key starts at its
                // first letter with inputCapital set, so it is appended. For example, pressing 2
                // three times quickly in mode 2 gives A, then B, then C in one place.
                if (System.currentTimeMillis() - lastKeyTime < 1000L
                        && letterGroup == row) {
                    inputCapital = false;
                    letterIndex++;
                    int count = keyLetters[row].length;
                    if (entryMode == 1) {
                        count--;
                    }
                    if (letterIndex >= count) {
                        letterIndex = 0;
                    }
                } else {
                    letterIndex = 0;
                    letterGroup = row;
                    inputCapital = true;
                }
                lastKeyTime = System.currentTimeMillis();
            }
            return keyLetters[row][letterIndex];
        }

        return '+';
    }

    /**
     * Swaps each of the first count entries with a random entry among the first count.
     */
    private static void shuffleBytes(byte[] arr, int count) {
        for (int i = 0; i < count; i++) {
            int j = QuestionState.randomRange(0, count - 1);
            byte tmp = arr[j];
            arr[j] = arr[i];
            arr[i] = tmp;
        }
    }

    /**
     * The short[] version of shuffleBytes.
     */
    static void shuffleShorts(short[] arr, int count) {
        for (int i = 0; i < count; i++) {
            int j = QuestionState.randomRange(0, count - 1);
            short tmp = arr[j];
            arr[j] = arr[i];
            arr[i] = tmp;
        }
    }

    /**
     * Example: bytes 0x01, 0x2C give 300.
     */
    static short readBigEndianShort(byte[] buf, int pos) {
        return (short) (((buf[pos++] & 0xFF) << 8) | (buf[pos] & 0xFF));
    }

    /**
     * The clip stays set to the rectangle afterwards.
     */
    private static void fillArea(Graphics g, int x, int y, int w, int h, int color) {
        g.setClip(x, y, w, h);
        g.setColor(color);
        g.fillRect(x, y, w, h);
    }

    /**
     * The falling-sprite effect is created on first use and reused after that.
     */
    static void startCelebration(int idx, int columns) {
        if (falling == null) {
            falling = new FallingSprites();
        }
        falling.setup(idx, columns);
    }

    /**
     * An ARGB fill of the rectangle, alpha included, drawn as two triangles.
     */
    static void fillTranslucentRect(int x, int y, int w, int h, int argb) {
        directGraphics.fillTriangle(x, y, x + w, y, x, y + h, argb);
        directGraphics.fillTriangle(x + w, y, x + w, y + h, x, y + h, argb);
    }

    /**
     * Works only after startCelebration has created the sprites. The full-screen clip is restored before
     * rendering.
     */
    static boolean drawCelebration(Graphics g) {
        boolean done = falling.update();
        g.setClip(0, 0, 128, 160);
        falling.render(g);
        return done;
    }

    /**
     * Draws heading strA in capitals at y 10 and body strB at yPos, both left-anchored, wrapped to
     * 116 pixels with 9-pixel lines.
     */
    private static void drawTitlePair(Graphics g, int strA, int strB, int yPos) {
        drawWrappedText(g, strings[strA].toUpperCase(), 0, 6, 10, 4, 30, 116, 0, 9, 0, false);
        drawWrappedText(g, strings[strB], 0, 9, yPos, 4, 30, 116, 0, 9, 0, false);
    }

    /**
     * Sets the prize's bit for the current player. countPrizes counts bits 0 to 7.
     */
    static void markPrize(int index) {
        prizeMasks[currentPlayer] |= 1 << index;
    }

    private static int countPrizes() {
        int count = 0;
        for (int i = 0; i < 8; i++) {
            if ((prizeMasks[currentPlayer] & 1 << i) != 0) {
                count++;
            }
        }
        return count;
    }

    /**
     * True when every progress byte of the prize is 1, which also sets its bit. A prize with no
     * chunks counts as complete.
     */
    static boolean checkPrize(int idx) {
        boolean allDone = true;
        for (int i = 0; i < prizeProgress[currentPlayer][idx].length; i++) {
            if (prizeProgress[currentPlayer][idx][i] != 1) {
                allDone = false;
                break;
            }
        }
        if (allDone) {
            markPrize(idx);
        }
        return allDone;
    }

    // copies player src into slot dst, a negative src clears the slot
    private static void copyPlayer(int src, int dst) {
        // A negative src clears dst to the values of a player with no game: rank 99, question
        // index -1, slots filled with 100, subject order -1. The name is not touched.
        if (src >= 0) {
            // The name is copied into a new String, the other fields value by value, and the
            // arrays element by element.
            playerNames[dst] = new String(playerNames[src]);
            playerScores[dst] = playerScores[src];
            starCounts[dst] = starCounts[src];
            playerRanks[dst] = playerRanks[src];
            prizeMasks[dst] = prizeMasks[src];

            for (int pIdx = 0; pIdx < prizeProgress[dst].length; pIdx++) {
                for (int r = 0; r < prizeProgress[dst][pIdx].length; r++) {
                    prizeProgress[dst][pIdx][r] = prizeProgress[src][pIdx][r];
                }
            }

            savedQuestionState[dst] = savedQuestionState[src];
            savedQuestionSub[dst] = savedQuestionSub[src];
            for (int pIdx = 0; pIdx < 3; pIdx++) {
                savedMastered[dst][pIdx] = savedMastered[src][pIdx];
            }

            for (int pIdx = 0; pIdx < 5; pIdx++) {
                savedUsedSlots[dst][pIdx] = savedUsedSlots[src][pIdx];
            }

            savedScore[dst] = savedScore[src];
            savedSelected[dst] = savedSelected[src];
            savedQuestionIndex[dst] = savedQuestionIndex[src];
            savedHintShown[dst] = savedHintShown[src];
            savedPrevState[dst] = savedPrevState[src];
            savedRank[dst] = savedRank[src];
            savedUsedCount[dst] = savedUsedCount[src];
            for (int pIdx = 0; pIdx < boardSlots.length; pIdx++) {
                savedBoardSlots[dst][pIdx] = savedBoardSlots[src][pIdx];
            }

            for (int pIdx = 0; pIdx < subjectOrder.length; pIdx++) {
                savedSubjectOrder[dst][pIdx] = savedSubjectOrder[src][pIdx];
            }

            savedMode[dst] = savedMode[src];
            savedLevelScore[dst] = savedLevelScore[src];
            return;
        }
        playerScores[dst] = 0;
        starCounts[dst] = 0;
        playerRanks[dst] = 0;
        prizeMasks[dst] = 0;

        for (int pIdx = 0; pIdx < prizeProgress[dst].length; pIdx++) {
            for (int entry = 0; entry < prizeProgress[dst][pIdx].length; entry++) {
                prizeProgress[dst][pIdx][entry] = 0;
            }
        }

        savedQuestionState[dst] = 0;
        savedQuestionSub[dst] = 0;
        for (int pIdx = 0; pIdx < 3; pIdx++) {
            savedMastered[dst][pIdx] = 0;
        }

        for (int pIdx = 0; pIdx < 5; pIdx++) {
            savedUsedSlots[dst][pIdx] = -1;
        }

        // A cleared slot gets savedScore 20.
        savedScore[dst] = 20;
        savedSelected[dst] = 0;
        savedQuestionIndex[dst] = -1;
        savedHintShown[dst] = false;
        savedPrevState[dst] = 0;
        savedRank[dst] = 99;
        savedUsedCount[dst] = 0;
        for (int pIdx = 0; pIdx < boardSlots.length; pIdx++) {
            savedBoardSlots[dst][pIdx] = 100;
        }

        for (int pIdx = 0; pIdx < subjectOrder.length; pIdx++) {
            savedSubjectOrder[dst][pIdx] = -1;
        }

        savedMode[dst] = 0;
        savedLevelScore[dst] = 0;
    }

    /**
     * Snapshots QuestionState and the board for currentPlayer into the saved arrays, narrowing
     * each value to a byte. saveRecords writes them, and loadStep reads them back when resuming.
     */
    static void storePlayer() {
        savedQuestionState[currentPlayer] = (byte) QuestionState.state;
        savedQuestionSub[currentPlayer] = (byte) QuestionState.subState;
        savedPrevState[currentPlayer] = (byte) QuestionState.preState;
        savedQuestionIndex[currentPlayer] = (byte) QuestionState.currentUnit;
        savedRank[currentPlayer] = (byte) (QuestionState.difficulty - 1);
        for (int pIdx = 0; pIdx < 3; pIdx++) {
            savedMastered[currentPlayer][pIdx] = QuestionState.usedChoices[pIdx];
        }

        for (int pIdx = 0; pIdx < 5; pIdx++) {
            savedUsedSlots[currentPlayer][pIdx] = QuestionState.usedSlots[pIdx];
        }

        savedScore[currentPlayer] = (byte) QuestionState.counter;
        savedSelected[currentPlayer] = (byte) QuestionState.targetIndex;
        savedHintShown[currentPlayer] = QuestionState.hintShown;
        savedUsedCount[currentPlayer] = QuestionState.usedCount;
        savedPendingAnswer[currentPlayer] = (byte) QuestionState.choice;
        savedAnswer[currentPlayer] = (byte) QuestionState.answer;
        savedPicked[currentPlayer] = (byte) QuestionState.pickedValue;
        for (int pIdx = 0; pIdx < boardSlots.length; pIdx++) {
            savedBoardSlots[currentPlayer][pIdx] = boardSlots[pIdx];
        }

        for (int pIdx = 0; pIdx < subjectOrder.length; pIdx++) {
            savedSubjectOrder[currentPlayer][pIdx] = subjectOrder[pIdx];
        }

        savedMode[currentPlayer] = (byte) BackgroundDrawer.mode;
        savedRow[currentPlayer] = (byte) QuestionState.levelIndex;
        // The column is taken from QuestionState.slot and is restored as startSlot's first
        // argument.
        savedCol[currentPlayer] = (byte) QuestionState.slot;
    }
}
