/*
 * Runs a game's frame loop from startup through play. Before `started` is set, each update() call
 * runs one loading step while render() shows animated dots; after that, update() advances the
 * current MenuScreen with a capped frame delta, and render() paints that screen and any fade
 * overlay. Key callbacks queue bit masks that update() folds into `pressedKeys` before the menu
 * sees them. Soft key actions are held back until their button animation ends. Text comes from
 * rotating buffer rings and string registers that the drawing helpers share, settings and three
 * named save slots are stored as records through Assets, and a shared options/help menu state
 * machine is run for whichever screen is current.
 */
package unnamed;

import com.ea.sdk.SDKMIDlet;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Random;

import javax.microedition.lcdui.Image;

/**
 * initialize() must run before update(), since it allocates the key event buffer and publishes the
 * object in the static instance field.
 */
public final class GameController implements Updatable, GameConstants, InputHandler {   
    public GameScreen canvas;   
    public LayerRenderer layerRenderer; 
    private boolean started;   
    private MenuScreen currentMenu;  
    private boolean paused;   
    /**
     * Static, so code without a reference can reach the controller once initialize() has run.
     */
    public static GameController instance  = null;    
    private static Random random;  
    private int currentScreen;   
    private int previousScreen;    
    /**
     * The shared InputQueue player, created in loading step 1; pause, shutdown and the sound
     * methods here dereference it, so none of them may run before that step.
     */
    private static InputQueue inputQueue;  
    /**
     * Six dots, of which render shows a prefix of 2 to 5 characters while loading.
     */
    private TextBuffer scrollText = new TextBuffer("......");  
    /**
     * Loading step counter, 0 to 14 while loading, then set so that it is negative once started.
     */
    private int stateStep;    
    public long lastFrameTime = 0;  
    /**
     * Bit set of held key masks from keyCodeToMask; collectKeyEvents sets and clears bits, and
     * clearFlags removes them once a key has been handled.
     */
    private int pressedKeys;   
    /**
     * Soft key action picked by the last press this frame: 4 for the mask 8388608, otherwise the
     * current softKeyLeft or softKeyRight value; 0 means none.
     */
    private int softKeyAction;   
    /**
     * Up to eight signed masks per frame, positive for a press and negative for a release; further
     * events in the same frame are dropped.
     */
    private int[] keyEvents;   
    private int keyEventCount;  
    private int softKeyLeft;   
    private int softKeyRight;  
    private char lastTypedChar;   
    private Object[] loadedImages;  
    private int languageCount;   
    private int bufferIndex;   
    private TextBuffer[] textBuffers;  
    /**
     * String registers addressed by text ids -12 to -3 in getText (the id minus -12 gives index 0
     * to 9).
     */
    private TextBuffer[] stringRegs = new TextBuffer[10]; 
    /**
     * Shared argument array for the multi-argument format calls, overwritten by the next such
     * call.
     */
    private static final TextBuffer[] tempArray = new TextBuffer[3];  
    private TextBuffer currentText;   
    /**
     * Ring of 25 reusable 100-character buffers handed out by allocText.
     */
    private TextBuffer[] textPool;   
    private int poolIndex;    
    /**
     * Line table filled by Assets.wrapText for the active string; element 0 holds the line count.
     */
    private short[] measureBuffer;   
    private TextBuffer activeString;  
    /**
     * Per-slot line tables for drawRow, 20 slots of 10 shorts each.
     */
    private short[][] listRows;    
    private TextBuffer[] rowStrings;   
    /**
     * Text id cached per row slot; -1 makes drawRow rewrap on its next call.
     */
    private short[] rowSelections;  
    /**
     * Two marquee slots, each with the id or buffer being scrolled, its pixel width, elapsed ticks
     * and current pixel offset.
     */
    private int[] scrollerIds  = new int [2];   
    private TextBuffer[] scrollerStrings   = new TextBuffer [2]; 
    private int[] scrollerWidths   = new int [2]; 
    private int[] scrollerTimers   = new int [2]; 
    private int[] scrollerOffsets  = new int [2]; 
    private Viewport viewport = new Viewport();  
    private boolean fadeActive;  
    private boolean fadeDone;    
    /**
     * Fade overlay level from 0 to 16777215, moved by fadeDelta times fadeColor for every 8 ticks
     * of frame time.
     */
    private int fadeLevel;     
    private int fadeDelta;    
    private int fadeColor;     
    /**
     * Screen to open at the start of the next update; -1 means none.
     */
    private int pendingScreen = -1;  
    private int pendingParam;    
    /**
     * Ticks since the softKeyRight value last changed (see setSoftKeys), held near 400 and fed to
     * fadeCurve to slide the label drawn at the left end of the bar; rightTimer does the same for
     * softKeyLeft on the right.
     */
    private long leftTimer;    
    private long rightTimer;   
    /**
     * The two halves of the press animation for whichever soft key was pressed;
     * leftIndicator.isActive() is the check that the animation is still running.
     */
    private Button leftIndicator;  
    private Button rightIndicator;  
    /**
     * True when the action waiting for the animation to end belongs to softKeyLeft.
     */
    private boolean softKeyOnLeft;   
    /**
     * Image table as triples: image id, first mask, second mask, read by loadRowTable.
     */
    private int[] imageTable;   
    /**
     * Entry where loadImagesStep resumes its scan, counted in triples.
     */
    private int imageLoadIndex;    
    private boolean musicOn;    
    private boolean soundOn;   
    private boolean vibrateOn;   
    private boolean hintsOn;   
    private int language;  
    private int selectedSlot;    
    /**
     * Three 8-character save slot names; a space in the stored record ends a name.
     */
    private TextBuffer[] saveSlots = new TextBuffer [3]; 
    private boolean[] slotUsed = new boolean[3];  
    /**
     * Per-slot progress flags, one bit for each flag number 0 to 31, stored in the slot record.
     */
    private int flagBits;    
    private boolean completed;   
    /**
     * Saved achievement bits 0 to 63 (A) and 64 to 127 (B); the pending pairs collect new bits
     * until flushProgress merges them.
     */
    private long achievedBitsA;  
    private long achievedBitsB;   
    private long seenBitsA;    
    private long seenBitsB;   
    private long pendingAchievedA;  
    private long pendingAchievedB;  
    private long pendingSeenA;   
    private long pendingSeenB;   
    /**
     * Text id of the loading tip scrolling across; -1 makes updateLoading pick a new one.
     */
    private int tipText;   
    private int bonusX;    
    private int bonusWidth;  
    /**
     * Shared menu state used by setMenuState and renderMenu: -1 none, 0 and 1 option lists, 2
     * confirm dialog, 3 help list, 4 info page, 5 a state with its own soft keys.
     */
    private int menuState;     
    private short[] menuItems0;   
    private short[] menuItems1;  
    private short[] helpMenu;   
    private short[] activeMenu;  
    /**
     * State that setMenuState returns to when the current state is left; -1 for the list states.
     */
    private int activeMenuPos;   
    /**
     * Row height: the screen height minus 15 and 22 pixels, shared over 13 rows.
     */
    private short rowHeight;    
    private Program  questManager; 
    private GameStats  gameStats;  
    private int lotIndex; 
    private int pendingAction;   
    /**
     * Rows read by loadRowTable, each a flat array of (byte value, short value) pairs.
     */
    private short[][] packedRows;  
    private int sourceX;     
    private int sourceY;      
    private int targetX;     
    private int targetY;      
    private int targetId;    
    /**
     * CRC-32 table built in loading step 3 and used by recolorPng.
     */
    private int[] crcTable;     
    /**
     * Holds array2[28..31] while recolorPng temporarily replaces those entries.
     */
    private int[] savedPalette = new int[4]; 
    
    public GameController (final GameScreen canvas) {
        this.canvas=canvas;
    }
    


    /**
     * Must run before update and the key callbacks; without it keyEvents is null and onKeyPressed
     * fails when it reads keyEvents.length.
     */
    public final void initialize() {
        this.started = false;
        this.stateStep = 0;
        instance = this;
        this.canvas.setFullScreenMode(true);
        this.keyEvents = new int[8];
    }

    /**
     * Drops held keys and soft key state so nothing stays pressed across the pause, stops audio
     * and sets the flag that resume relies on to restart the screen's loop.
     */
    public final void pause() {
        this.resetSoftKeys();
        this.pressedKeys = 0;
        if (this.currentMenu != null) {
            this.currentMenu.resume();
        }
        getInputQueue().stop();
        this.paused = true;
    }

    public final void resume() {
        // setScreen restarts the current screen's loop, because paused makes it replay even when
        // the screen is unchanged.
        if (this.currentScreen != -1) {
            this.setScreen(this.currentScreen);
        }
        this.resetSoftKeys();
        this.pressedKeys = 0;
        this.keyEventCount = 0;
        this.paused = false;
    }

    /**
     * Stores one letter or double quote for consumeTypedChar; a second character is ignored until
     * the first is consumed, and nothing is stored while the in-game menu is in text input mode 9.
     */
    public final void recordTypedChar(final int n) {
        final char c = (char)n;
        if (!this.isInTextInput() && (((c >= 'A' && c <= 'Z') || (c >= 'a' && c <= 'z') || c == '"') && this.lastTypedChar == '\0')) {
            this.lastTypedChar = c;
        }
    }

    public static InputQueue getInputQueue() {
        return GameController.inputQueue;
    }

    /**
     * Plays clip n once, only when the current menu is not a MainMenu and either no screen loop is
     * set (currentScreen below 0) or nothing is playing, so a running screen loop is not cut off.
     */
    public final void playSoundOnce(final int n) {
        if (this.getIngameMenu() == null && (this.currentScreen < 0 || !GameController.inputQueue.isPlaying())) {
            GameController.inputQueue.stop();
            GameController.inputQueue.setLoopCount(1);
            GameController.inputQueue.play(n);
        }
    }

    /**
     * Records the previous screen and starts screen n's clip looping (loop count -1); n = -1 means
     * no screen clip, which stops the old one and sets loop count 1 for one-shot sounds.
     */
    public final void setScreen(final int currentScreen) {
        if (this.currentScreen != currentScreen && this.currentScreen != -1) {
            GameController.inputQueue.stop();
        }
        this.previousScreen = this.currentScreen;
        this.currentScreen = currentScreen;
        if (currentScreen == -1) {
            GameController.inputQueue.setLoopCount(1);
            return;
        }
        // Replays when the screen changed, after a pause, or when the same screen's loop has
        // stopped; e.g. a second setScreen(3) while screen 3's loop still plays does nothing.
        if (this.currentScreen != this.previousScreen || (this.currentScreen == this.previousScreen && this.paused) || (this.currentScreen == this.previousScreen && !GameController.inputQueue.isPlaying())) {
            GameController.inputQueue.setLoopCount(-1);
            GameController.inputQueue.play(currentScreen);
        }
    }

    public final void resetScreen() {
        this.setScreen(-1);
    }

    public final int getHalfWidth() {
        return this.canvas.getWidth()>>1;
    }

    public final int getHalfHeight() {
        return this.canvas.getHeight()>>1;
    }

    /**
     * Turns the queued events into held-key state for this frame. All releases are applied before
     * all presses, so a key pressed and released within one frame still counts as held now. The
     * return value ORs this frame's release masks, and a press removes its mask from it only while
     * the running value is exactly 2. update() passes the result to clearFlags after the menu has
     * run, which clears such a key for the next frame.
     */
    private int collectKeyEvents() {
        final int[] keyEvents = this.keyEvents;
        for (int i = this.keyEventCount - 1; i >= 0; --i) {
            if (keyEvents[i] < 0) {
                // Release: clear the bit; releasing any of the three soft key masks also drops the
                // pending soft key action.
                this.pressedKeys &= ~-keyEvents[i];
                if (-keyEvents[i] == 131072 || -keyEvents[i] == 262144 || -keyEvents[i] == 524288) {
                    this.softKeyAction = 0;
                }
            }
        }
        for (int j = this.keyEventCount - 1; j >= 0; --j) {
            if (keyEvents[j] > 0) {
                this.pressedKeys |= keyEvents[j];
                // Press: set the bit and note which soft key action it triggers.
                if (keyEvents[j] == 8388608) {
                    this.softKeyAction = 4;
                }
                else if (keyEvents[j] == 262144) {
                    this.softKeyAction = this.softKeyLeft;
                }
                else if (keyEvents[j] == 131072) {
                    this.softKeyAction = this.softKeyRight;
                }
            }
        }
        int n = 0;
        for (int k = 1; k <= 18; ++k) {
            for (int l = 0; l < this.keyEventCount; ++l) {
                if (keyEvents[l] < 0) {
                    n |= -keyEvents[l];
                }
                else if (n == 1 << k && keyEvents[l] > 0) {
                    n &= ~keyEvents[l];
                }
                keyEvents[l] = 0;
            }
        }
        this.keyEventCount = 0;
        return n;
    }

    /**
     * Stops audio and clears started; stateStep is already negative, so later update calls do no
     * loading work.
     */
    public final void shutdown() {
        getInputQueue().stop();
        this.started = false;
        SDKMIDlet.a();
    }

    /**
     * Called each frame with a timestamp in ticks. Before started, each call runs exactly one
     * loading step, then yields and advances stateStep, which spreads loading over many frames
     * while render shows progress.
     */
    public final void update(final long lastFrameTime) {
        if (!this.started) {
            if (this.stateStep >= 0) {
                switch (this.stateStep) {
                    // Step 0 falls to the default, so the first call only yields. Step 1 loads
                    // three fonts and the audio player, and sets both screen fields to -1 so that
                    // the first setScreen starts playback.
                    case 1: {
                        this.loadedImages = new Object[3];
                        this.loadedImages[1] = Assets.loadFont(ResourceLoader.loadImage(0), ResourceLoader.loadBytes(1));
                        this.loadedImages[0] = Assets.loadFont(ResourceLoader.loadImage(2), ResourceLoader.loadBytes(3));
                        this.loadedImages[2] = Assets.loadFont(ResourceLoader.loadImage(4), ResourceLoader.loadBytes(5));
                        (GameController.inputQueue = InputQueue.getInstance()).setEnabled(false);
                        // The player starts disabled; option item 63 toggles it.
                        GameController.inputQueue.setController(this);
                        this.currentScreen = -1;
                        this.previousScreen = -1;
                        break;
                    }
                    // Needed by randomRange, which the loading tip uses.
                    case 2: {
                        GameController.random = new Random();
                        break;
                    }
                    case 3: {
                        // CRC-32 lookup table, used to re-sign recoloured PNG palettes
                        this.crcTable = new int[256];
                        for (int i = 0; i <= 255; ++i) {
                            int n = i;
                            for (int k = 8; k > 0; --k) {
                                if ((n & 0x1)==1) {
                                    n = (n >>> 1 ^ 0xEDB88320) ;
                                }
                                else {
                                    n >>>= 1;
                                }
                            }
                            this.crcTable[i] = n;
                        }
                        break;
                    }
                    case 4: {
                        if (!Gfx.prepare()) {
                        }
                        break;
                    }
                    case 5: {
                        if (!Gfx.load()) {
                        }
                        break;
                    }
                    case 6: {
                        Gfx.init();
                        this.leftIndicator = new Button();
                        this.rightIndicator = new Button();
                        break;
                    }
                    // Reads the row and image tables that step 12 needs, and creates the quest and
                    // stats objects that step 13 resets and loads.
                    case 7: {
                        this.loadRowTable();
                        this.gameStats = new GameStats(this);
                        this.questManager = new Program(this);
                        this.lotIndex = 0;
                        this.pendingAction = -1;
                        this.targetId = -1;
                        break;
                    }
                    // Fills each slot name with eight spaces; this must come before step 9, where
                    // loadState writes the stored names into these buffers.
                    case 8: {
                        TextBuffer textBuffer = null;
                        for (int n2 = 0; n2 < 3; ++n2) {
                            textBuffer = new TextBuffer(8);
                            textBuffer.setLength(8);
                            for (int n3 = 0; n3 != 8; ++n3) {
                                try {
                                    textBuffer.setCharAt(n3, ' ');
                                }
                                catch (Exception ex) {}
                            }
                            this.saveSlots[n2] = textBuffer;
                        }
                        break;
                    }
                    // Loads settings, including language, before step 10 uses it; a bad or missing
                    // record is replaced by defaults that are written straight back.
                    case 9: {
                        this.loadState();
                        break;
                    }
                    // initTables must come before setLanguage, which clears the row caches it
                    // allocates.
                    case 10: {
                        this.initTables();
                        this.languageCount = Assets.loadHeader(ResourceLoader.readFile("/hdr"));
                        int lang;
                        // A negative result still shows language 0, but language keeps that
                        // result, so step 14 can open the first screen with param 4 instead of 5
                        // when it is -1.
                        final int storedLang = lang = Assets.findLanguage(this.language);
                        if (lang < 0) {
                            lang = 0;
                        }
                        this.setLanguage(lang, true);
                        this.language = storedLang;
                        // The ten-buffer getText ring is created once and kept.
                        if (this.textBuffers == null) {
                            this.textBuffers = new TextBuffer[10];
                            for (int n4 = 0; n4 < 10; ++n4) {
                                try {
                                    this.textBuffers[n4] = new TextBuffer();
                                }
                                catch (Exception ex2) {}
                            }
                        }
                        this.textPool = new TextBuffer[25];
                        for (int n5 = 0; n5 < 25; ++n5) {
                            try {
                                this.textPool[n5] = new TextBuffer(100);
                            }
                            catch (Exception ex3) {}
                        }
                        break;
                    }
                    // Font 1 goes to slot 2 and font 0 to the other four slots.
                    case 11: {
                        this.layerRenderer = new LayerRenderer(this.canvas.getWidth(), this.canvas.getHeight());
                        final Object[] array = new Object[5];
                        for (int n6 = 0; n6 < 5; ++n6) {
                            if (n6 == 2) {
                                array[n6] = this.loadedImages[1];
                            }
                            else {
                                array[n6] = this.loadedImages[0];
                            }
                        }
                        this.layerRenderer.setFonts(array);
                        final byte[] data = ResourceLoader.readFile("/moregames");
                        this.layerRenderer.load(data);
                        break;
                    }
                    // Loads every image whose first mask has bit 1; loadImagesSafe catches
                    // Exception only, so the Error from a third failed attempt still propagates.
                    case 12: {
                        this.loadImagesSafe(1);
                        break;
                    }
                    // Resets progress and loads the selected slot, which is slot 0 at startup.
                    case 13: {
                        this.resetProgress();
                        this.loadSlotData();
                        break;
                    }
                    // Builds the shared menus. menuItems1 is a copy taken after five option items;
                    // menuItems0 then also gets items 3 and 70, which fills its 12 shorts (5
                    // header shorts plus 7 items). helpMenu holds 10 items in 15 shorts.
                    case 14: {
                        this.rowHeight = (short)((this.canvas.getHeight() - 15 - 22) / 13);
                        final short[] array2 = new short[12];
                        setRowHeader(array2, 44, this.rowHeight);
                        appendRowValue(array2, 63);
                        appendRowValue(array2, 65);
                        appendRowValue(array2, 66);
                        appendRowValue(array2, 67);
                        appendRowValue(array2, 68);
                        // Sized to the item count plus the 5 header shorts, which is exactly what
                        // copyRow copies.
                        this.menuItems1 = new short[array2[0] + 5];
                        copyRow(this.menuItems1, array2);
                        appendRowValue(array2, 3);
                        appendRowValue(array2, 70);
                        this.menuItems0 = array2;
                        final short[] array3 = new short[15];
                        setRowHeader(array3, 45, this.rowHeight);
                        appendRowValue(array3, 46);
                        appendRowValue(array3, 75);
                        appendRowValue(array3, 78);
                        appendRowValue(array3, 80);
                        appendRowValue(array3, 82);
                        appendRowValue(array3, 84);
                        appendRowValue(array3, 991);
                        appendRowValue(array3, 97);
                        appendRowValue(array3, 1052);
                        appendRowValue(array3, 89);
                        this.helpMenu = array3;
                        this.menuState = -1;
                        int n7 = 5;
                        if (this.language == -1) {
                            n7 = 4;
                        }
                        // Opens screen 1 on the next frame; after the increment below, stateStep
                        // is -99, which keeps the loading switch from running again.
                        this.setPending(1, n7);
                        this.paused = false;
                        this.stateStep = -100;
                        this.started = true;
                        break;
                    }
                    default:
                        break;
                }
                // Every step ends by collecting garbage and yielding before the next frame.
                yieldAndGc();
                this.stateStep++;
            }
        }
        else {
            // On the first frame, or when the clock goes backwards, the code acts as if 20 ticks
            // had passed.
            if (this.lastFrameTime == 0L || this.lastFrameTime > lastFrameTime) {
                this.lastFrameTime = lastFrameTime - 20L;
            }
            int n8 = (int)(lastFrameTime - this.lastFrameTime);
            final int collectKeyEvents = this.collectKeyEvents();
            // Caps the frame delta at 150 ticks so a long stall does not jump animations and fades
            // too far.
            if (n8 > 150) {
                n8 = 150;
            }
            if (this.pendingScreen != -1) {
                final int screen = this.pendingScreen;
                final int param = this.pendingParam;
                // Opening screen 2 while a Board is already current keeps that Board and only
                // reopens it with the new param.
                final boolean b = this.getPauseMenu() != null && screen == 2;
                this.tipText = -1;
                if (this.currentMenu != null) {
                    this.currentMenu.close();
                }
                this.disableFade();
                if (!b) {
                    this.currentMenu = null;
                }
                // The old screen is released before the new one is built, so it can be collected
                // here.
                yieldAndGc();
                if (!b) {
                    switch (screen) {
                        case 1: {
                            this.currentMenu = new MainMenu(this);
                            break;
                        }
                        case 2: {
                            this.currentMenu = new Board(this);
                            break;
                        }
                        default:
                            break;
                    }
                }
                // pendingScreen must be 1 or 2, the only ids that create a screen here, or a Board
                // must have been kept.
                this.currentMenu.open(param);
                this.pressedKeys = 0;
                this.resetSoftKeys();
                this.pendingScreen = -1;
                this.pendingParam = -1;
            }
            if (this.currentMenu != null) {
                if (this.fadeActive) {
                    // Example: with fadeColor 197379 and a 40-tick frame, n8 >> 3 is 5, so the
                    // level moves 986895 per frame and a fade from 0 reaches the 16777215 cap
                    // after 17 such frames. fadeColor is 0 until setFadeColor runs, and until then
                    // the level does not move.
                    this.fadeLevel += this.fadeDelta * this.fadeColor * (n8 >> 3);
                    if (this.fadeDelta > 0 && this.fadeLevel >= 16777215) {
                        this.fadeLevel = 16777215;
                    }
                    else if (this.fadeDelta < 0 && this.fadeLevel <= 0) {
                        this.fadeLevel = 0;
                    }
                }
                if (this.currentMenu != null) {
                    int n9 = 0;
                    // When action 4 from the 8388608 mask is bound to neither soft key, it goes
                    // straight to the menu as action 4 and is consumed.
                    if (this.softKeyAction == 4 && this.softKeyLeft != 4 && this.softKeyRight != 4) {
                        n9 = 4;
                        this.softKeyAction = 0;
                    }
                    this.currentMenu.handleInput(this.pressedKeys, n9);
                    final int softKeyAction = this.softKeyAction;
                    // A bound soft key does not act at once: its press animation starts here and
                    // the action is delivered when the animation ends. Presses are ignored while
                    // fading or while an animation runs.
                    if (!this.isFading() && softKeyAction != 0 && !this.leftIndicator.isActive()) {
                        if (softKeyAction == this.softKeyRight) {
                            this.resetSoftKeys();
                            this.softKeyOnLeft = false;
                            this.leftIndicator.setAnimation(1406, 16);
                            this.leftIndicator.mode = 1;
                            this.rightIndicator.setAnimation(1408, 16);
                            this.rightIndicator.mode = 1;
                        }
                        else if (softKeyAction == this.softKeyLeft) {
                            this.resetSoftKeys();
                            this.softKeyOnLeft = true;
                            this.leftIndicator.setAnimation(1406, 16);
                            this.leftIndicator.mode = 1;
                            this.rightIndicator.setAnimation(1408, 16);
                            this.rightIndicator.mode = 1;
                        }
                    }
                    // Labels are held at their start offset during a fade and slide in afterwards;
                    // the timers stop growing once they reach 400.
                    if (this.isFading()) {
                        this.rightTimer = (this.leftTimer = 0L);
                    }
                    else {
                        if (this.leftTimer < 400L) {
                            this.leftTimer += n8;
                        }
                        if (this.rightTimer < 400L) {
                            this.rightTimer += n8;
                        }
                    }
                    if (this.leftIndicator.isActive()) {
                        this.leftIndicator.update(n8);
                        this.rightIndicator.update(n8);
                        // The animation ended this frame, so the saved soft key's action is
                        // delivered with no held keys.
                        if (!this.leftIndicator.isActive()) {
                            final int n11 = this.softKeyOnLeft ? this.softKeyLeft : this.softKeyRight;
                            if (this.currentMenu != null) {
                                this.currentMenu.handleInput(0, n11);
                            }
                        }
                    }
                    // Info pages (menu state 4) get their own update call before the menu's
                    // general update.
                    if (this.menuState == 4) {
                        this.currentMenu.updateInfo(n8);
                    }
                    this.currentMenu.update(n8);
                }
            }
            // Clears the keys released this frame, after the menu has had its chance to see them.
            this.clearFlags(collectKeyEvents);
        }
        this.lastFrameTime = lastFrameTime;
    }

    public final void render(final MediaHost g) {
        Assets.setGraphics(g);
        if (!this.started) {
            g.setColor(-13878932);
            final int width = this.canvas.getWidth();
            final int height = this.canvas.getHeight();
            g.fillRect(0, 0, width, height);
            // The dots appear from step 2, once step 1 has loaded the font. 2 + (stateStep & 3)
            // shows 2, 3, 4, then 5 characters in turn, centred on the full six-dot width so the
            // text does not shift.
            if (this.loadedImages != null && this.loadedImages[1] != null && this.stateStep >= 2) {
                Assets.setFont(this.loadedImages[1]);
                Assets.drawSubstring(this.scrollText, 0, 2 + (this.stateStep & 0x3), width - Assets.stringWidth(this.scrollText) >> 1, height >> 1, 20);
            }
        }
        else if (this.currentMenu != null) {
            this.currentMenu.paint(g);
        }
        // The overlay is drawn in both states. fadeDone is set here, once the level has reached
        // its bound while painting, so isFading() stays true until one frame has shown the final
        // level.
        if (this.isFading()) {
            this.viewport.setSize(this.canvas.getWidth(), this.canvas.getHeight());
            this.viewport.level = this.fadeLevel;
            this.viewport.paint(g);
            if ((this.fadeDelta > 0 && this.fadeLevel >= 16777215) || (this.fadeDelta < 0 && this.fadeLevel <= 0)) {
                this.fadeDone = true;
            }
        }
    }

    /**
     * Returns the character stored by recordTypedChar, or '\0' if none, and clears it.
     */
    public final char consumeTypedChar() {
        final char lastTypedChar = this.lastTypedChar;
        this.lastTypedChar = '\0';
        return lastTypedChar;
    }

    public final void clearTypedChar() {
        this.lastTypedChar = '\0';
    }

    /**
     * Maps a single key bit from the host to this class's mask bits; anything else gives 0, which
     * the key callbacks ignore. Several bits trade places, e.g. 131072 gives 2048 and 524288 gives
     * 8388608.
     */
    private static int keyCodeToMask(final int n) {
        switch (n) {
            case 1: {
                return 8192;
            }
            case 2: {
                return 16384;
            }
            case 4: {
                return 32768;
            }
            case 8: {
                return 65536;
            }
            case 16: {
                return 4096;
            }
            case 32: {
                return 131072;
            }
            case 64: {
                return 262144;
            }
            case 128: {
                return 1;
            }
            case 256: {
                return 2;
            }
            case 512: {
                return 4;
            }
            case 1024: {
                return 8;
            }
            case 2048: {
                return 16;
            }
            case 4096: {
                return 32;
            }
            case 8192: {
                return 64;
            }
            case 16384: {
                return 128;
            }
            case 32768: {
                return 256;
            }
            case 65536: {
                return 512;
            }
            case 131072: {
                return 2048;
            }
            case 262144: {
                return 1024;
            }
            case 524288: {
                return 8388608;
            }
            case 8388608: {
                return 524288;
            }
            default: {
                return 0;
            }
        }
    }

    /**
     * True only when the current menu is a MainMenu in mode 9; keys then go to the layer renderer
     * instead of the event queue.
     */
    private boolean isInTextInput() {
        final MainMenu ingameMenu;
        return (ingameMenu = this.getIngameMenu()) != null && ingameMenu.mode == 9;
    }

    /**
     * Key codes 112 and 113 are ignored. In text input the raw code goes to
     * layerRenderer.keyPressed; otherwise the mask is queued if the eight-slot buffer has room.
     */
    public final void onKeyPressed(final int n) {
        System.out.println("appKeyPressed22222222222");
        if (n != 112 && n != 113) {
            if (this.isInTextInput()) {
                this.layerRenderer.keyPressed(n);
                return;
            }
            final int keyCodeToMask;
            if ((keyCodeToMask = keyCodeToMask(n)) != 0 && this.keyEventCount < this.keyEvents.length) {
                this.keyEvents[this.keyEventCount++] = keyCodeToMask;
            }
        }
    }

    /**
     * Releases are queued as negative masks; during text input they are dropped.
     */
    public final void onKeyReleased(final int n) {
    	System.out.println("appKeyReleased1111111111");
        if (n != 112 && n != 113) {
            final int keyCodeToMask;
            if (!this.isInTextInput() && (keyCodeToMask = keyCodeToMask(n)) != 0 && this.keyEventCount < this.keyEvents.length) {
                this.keyEvents[this.keyEventCount++] = -keyCodeToMask;
            }
        }
    }

    /**
     * Clears the given masks from the held keys; menu handlers call this after acting on a key so
     * that it does not repeat.
     */
    public final void clearFlags(final int n) {
        this.pressedKeys &= ~n;
    }

    public final void resetFlags() {
        this.pressedKeys = 0;
    }

    /**
     * Clears the pending soft key action and the 524288 key mask.
     */
    public final void resetSoftKeys() {
        this.softKeyAction = 0;
        this.clearFlags(524288);
    }

    /**
     * A changed key resets the timer of its label so that the label slides in again: the left key
     * resets rightTimer and the right key resets leftTimer, which matches where paintBars draws
     * each one.
     */
    public final void setSoftKeys(final int softKeyLeft, final int softKeyRight) {
        if (softKeyLeft != this.softKeyLeft) {
            this.softKeyLeft = softKeyLeft;
            this.rightTimer = 0L;
        }
        if (softKeyRight != this.softKeyRight) {
            this.softKeyRight = softKeyRight;
            this.leftTimer = 0L;
        }
    }

    public final int getSoftKeyLeft() {
        return this.softKeyLeft;
    }

    public final int getSoftKeyRight() {
        return this.softKeyRight;
    }

    /**
     * Maps a soft key action to the text id of its label; 0 or an unlisted action gives -1, and
     * paintBars then draws no label.
     */
    private static final int keyToSoftIcon(final int n) {
        if (n == 0) {
            return -1;
        }
        if (n == 1) {
            return 27;
        }
        if (n == 2) {
            return 18;
        }
        if (n == 4) {
            return 19;
        }
        if (n == 8) {
            return 20;
        }
        if (n == 16) {
            return 21;
        }
        if (n == 32) {
            return 22;
        }
        if (n == 64) {
            return 23;
        }
        if (n == 128) {
            return 31;
        }
        if (n == 256) {
            return 25;
        }
        if (n == 512) {
            return 26;
        }
        if (n == 1024) {
            return 17;
        }
        if (n == 2048) {
            return 28;
        }
        if (n == 4096) {
            return 29;
        }
        if (n == 8192) {
            return 30;
        }
        if (n == 16384) {
            return 1;
        }
        if (n == 32768) {
            return 2;
        }
        return -1;
    }

    public final int getLanguageCount() {
        return this.languageCount;
    }

    /**
     * Switches text language and, when b is set, reloads text table 1. It clears the cached
     * wrapped rows, the active string and the marquees so they are rebuilt in the new language,
     * which requires initTables to have run.
     */
    public final void setLanguage(final int n, final boolean b) {
        this.language = n;
        Assets.setLanguage(n);
        if (b) {
            Assets.loadTexts(1);
        }
        fillShorts(this.rowSelections, -1);
        clearArray(this.rowStrings);
        this.activeString = null;
        fillInts(this.scrollerIds, -1);
        clearArray(this.scrollerStrings);
        GameScreen.setMode(3);
    }

    /**
     * Skips id -1; otherwise it fetches the text, taking one slot of the getText ring, and draws
     * it with font n2.
     */
    public final void drawText(final int n, final int n2, final int n3, final int n4, final int n5) {
        if (n != -1) {
            final TextBuffer text = this.getText(n);
            Assets.setFont(this.loadedImages[n2]);
            this.drawTextBlock(text, n2, n3, n4, n5);
        }
    }

    public final void drawTextBlock(final TextBuffer textBuffer, final int n, final int n2, final int n3, final int n4) {
        if (textBuffer != null) {
            Assets.setFont(this.loadedImages[n]);
            Assets.prepareText();
            int y = n3;
            int anchor = n4;
            // vertical centring is done here, the renderer only knows top/baseline/bottom
            if ((anchor & 0x2) != 0x0) {
                y -= (Assets.getFontHeight() - Assets.getFontBaseline() >> 1);
                anchor &= ~0x2;
            }
            Assets.drawString(textBuffer, n2, y, anchor);
        }
    }

    public final int getLineSpacing(final int n) {
        Assets.setFont(this.loadedImages[n]);
        return Assets.getLineSpacing();
    }

    public final int getFontHeight() {
        Assets.setFont(this.loadedImages[1]);
        return Assets.getFontHeight();
    }

    /**
     * Ids below -2 read a string register: -12 maps to stringRegs[0] and -3 to stringRegs[9].
     * Other ids take the next of ten rotating buffers, so a result stays valid only until ten more
     * getText calls; loadText and drawRow copy what they keep. Ids from -2 to 3 are read through
     * the text table, larger ones by id.
     */
    public final TextBuffer getText(final int n) {
        if (n < -2) {
            return this.stringRegs[n - -12];
        }
        final TextBuffer textBuffer = this.textBuffers[this.bufferIndex];
        this.bufferIndex = (this.bufferIndex + 1) % 10;
        if (n <= 3) {
            return Assets.getText(Assets.getTextTable(), n, textBuffer);
        }
        return Assets.getText(n, textBuffer);
    }

    /**
     * Takes one getText ring slot for each call.
     */
    public final int measureTextAt(final int n, final int n2) {
        Assets.setFont(this.loadedImages[n2]);
        return Assets.stringWidth(this.getText(n));
    }

    public final int measureString(final TextBuffer textBuffer, final int n) {
        Assets.setFont(this.loadedImages[n]);
        return Assets.stringWidth(textBuffer);
    }

    /**
     * Register n + 12 receives text n2 formatted with text n3; e.g. n = -10 stores into
     * stringRegs[2], which getText(-10) later returns.
     */
    public final void setStringReg(final int n, final int n2, final int n3) {
        final TextBuffer text = this.getText(n2);
        this.stringRegs[n - -12] = text.format(this.getText(n3));
    }

    /**
     * Formats text 440 with texts n and n2 into stringRegs[0], which getText(-12) returns.
     */
    public final void concatStrings(final int n, final int n2) {
        final TextBuffer text = this.getText(440);
        final TextBuffer[] tempArray = GameController.tempArray;
        tempArray[0] = this.getText(n);
        tempArray[1] = this.getText(n2);
        this.stringRegs[0] = text.format(tempArray);
    }

    public final void setStringRegFrom(final int n, final int n2, final TextBuffer textBuffer) {
        final TextBuffer text = this.getText(n2);
        this.stringRegs[n - -12] = text.format(textBuffer);
    }

    /**
     * Works like setStringReg, but takes two ready buffers as format arguments.
     */
    public final void joinStrings(final int n, final int n2, final TextBuffer textBuffer, final TextBuffer textBuffer2) {
        final TextBuffer text = this.getText(n2);
        final TextBuffer[] tempArray = GameController.tempArray;
        tempArray[0] = textBuffer;
        tempArray[1] = textBuffer2;
        this.stringRegs[n - -12] = text.format(tempArray);
    }

    /**
     * The result goes to stringRegs[1], read back as getText(-11).
     */
    public final void joinThree(final int n, final TextBuffer textBuffer, final TextBuffer textBuffer2, final TextBuffer textBuffer3) {
        final TextBuffer text = this.getText(n);
        final TextBuffer[] tempArray = GameController.tempArray;
        tempArray[0] = textBuffer;
        tempArray[1] = textBuffer2;
        tempArray[2] = textBuffer3;
        this.stringRegs[1] = text.format(tempArray);
    }

    public final void setStringRegRaw(final int n, final TextBuffer textBuffer) {
        this.stringRegs[n - -12] = textBuffer;
    }

    /**
     * The index advances before use, so the first call after startup returns buffer 1, and each
     * buffer is handed out again after 25 more calls. The buffer is emptied and becomes the target
     * of the append methods.
     */
    public final TextBuffer allocText() {
        if (++this.poolIndex >= 25) {
            this.poolIndex = 0;
        }
        (this.currentText = this.textPool[this.poolIndex]).setLength(0);
        return this.currentText;
    }

    public final void setCurrentText(final TextBuffer currentText) {
        this.currentText = currentText;
    }

    /**
     * The append methods all write into currentText, which allocText or setCurrentText sets.
     */
    public final void appendText(final int n) {
        this.currentText.append(this.getText(n));
    }

    public final void appendStringObj(final TextBuffer textBuffer) {
        this.currentText.append(textBuffer);
    }

    /**
     * Appends the decimal form digit by digit without building a String, skipping leading zeros
     * until the first non-zero digit. E.g. -405 appends '-', then 4, 0 and 5 as the divisor falls
     * from 1000000000 to 1.
     */
    public final void appendInt(final int n) {
        final TextBuffer text;
        final int length = (text = this.currentText).length();
        if (n == 0) {
            text.setLength(length + 1);
            text.setCharAt(length, '0');
            return;
        }
        int n2 = n;
        int n3 = length;
        if (n < 0) {
            text.setLength(length + 1);
            text.setCharAt(n3++, '-');
            n2 = -n;
        }
        int n4 = 1000000000;
        boolean b = false;
        while (n4 > 0) {
            final int n5;
            if ((n5 = n2 / n4) != 0 || b) {
                b = true;
                text.setLength(n3 + 1);
                text.setCharAt(n3++, (char)(48 + n5));
            }
            n2 -= n5 * n4;
            n4 /= 10;
        }
    }

    /**
     * Builds the digits of |n| with separators in a fresh pool buffer, formats text 10 with it,
     * then appends a '-' for negative n and the result to the caller's current buffer. poolIndex
     * and currentText are restored at the end, so the next allocText hands out the same pool
     * buffer again.
     */
    public final void appendIntWithSep(final int n) {
        final int poolIndex = this.poolIndex;
        final TextBuffer currentText = this.currentText;
        final TextBuffer currentText2 = this.allocText();
        int n2 = Math.abs(n);
        final TextBuffer text;
        final int length = (text = this.currentText).length();
        if (n2 == 0) {
            text.setLength(length + 1);
            text.setCharAt(length, '0');
        }
        else {
            int n3 = length;
            if (n2 < 0) {
                text.setLength(length + 1);
                text.setCharAt(n3++, '-');
                n2 = -n2;
            }
            int n4 = 1000000000;
            boolean b = false;
            while (n4 > 0) {
                int n5;
                if ((n5 = n2 / n4) != 0 || b) {
                    b = true;
                    text.setLength(n3 + 1);
                    text.setCharAt(n3++, (char)(48 + n5));
                    // thousands separator after each group of three digits
                    if (n4 == 1000000000 || n4 == 1000000 || n4 == 1000) {
                        text.append(this.getText(11));
                        n3 = text.length();
                    }
                }
                n2 -= n5 * n4;
                n4 /= 10;
            }
        }
        final TextBuffer b2 = this.getText(10).format(currentText2);
        if (n < 0) {
            currentText.append("-");
        }
        currentText.append(b2);
        this.currentText = currentText;
        this.poolIndex = poolIndex;
    }

    /**
     * Appends n as two digits of n / 60, a colon and two digits of n % 60; e.g. 754 gives "12:34".
     * The first digit is chosen from '0', '1' or '2' by comparing n / 60 with 10 and 20.
     */
    public final void appendTime(int n) {
        final int n2 = n / 60;
        n -= n2 * 60;
        int n3 = n2;
        final TextBuffer text;
        final int length = (text = this.currentText).length();
        int n4 = 48;
        if (n2 >= 20) {
            n4 = 50;
            n3 = n2 - 20;
        }
        else if (n2 >= 10) {
            n4 = 49;
            n3 = n2 - 10;
        }
        final int n5 = length + 1;
        text.setLength(n5);
        text.setCharAt(length, (char)n4);
        final int n6 = n5;
        text.setLength(n6 + 1);
        text.setCharAt(n6, (char)(n3 + 48));
        final int n7 = n6 + 1;
        text.setLength(n7 + 1);
        text.setCharAt(n7, ':');
        final int n9;
        final int n8 = n7 + 1;
        final int n10 = n / 10;
        text.setLength(n8 + 2);
        text.setCharAt(n8, (char)(48 + n10));
        n9 = n8 + 1;
        final int n11 = n10;
        text.setCharAt(n9, (char)(48 + (n - 10 * n11)));
    }

    /**
     * The wrap table gets 255 shorts, and each of the 20 row slots starts with a line count of 0.
     */
    private void initTables() {
        (this.measureBuffer = new short[255])[0] = 0;
        this.listRows = new short[20][10];
        for (int i = 0; i < 20; ++i) {
            this.listRows[i][0] = 0;
        }
        this.rowStrings = new TextBuffer[20];
        this.rowSelections = new short[20];
    }

    public final void resetRowSelection() {
        this.rowSelections[0] = -1;
    }

    /**
     * Copies text n so the ring cannot overwrite it, wraps the copy to width n2 with font 1 and
     * returns the line count; n = -1 returns 0 and keeps the previous text. Text 74, which help
     * item 46 shows, is also formatted with the string that SDKMIDlet.a returns for
     * "MIDlet-Version".
     */
    public final int loadText(final int n, final int n2) {
        Assets.setFont(this.loadedImages[1]);
        if (n == -1) {
            return 0;
        }
        this.activeString = this.getText(n).copy();
        if (n == 74) {
            final String version = SDKMIDlet.a("MIDlet-Version");
            this.activeString = this.activeString.format(version);
        }
        Assets.wrapText(this.activeString, this.measureBuffer, n2);
        return this.measureBuffer[0];
    }

    public final int getTextLength() {
        return this.measureBuffer[0];
    }

    /**
     * Draws every wrapped line of the text set by loadText.
     */
    public final void drawScrollText(final int n, final int n2) {
        Assets.setFont(this.loadedImages[1]);
        Assets.prepareText();
        Assets.drawLines(this.activeString, this.measureBuffer, 1, this.measureBuffer[0], n, n2, 3);
    }

    public final void drawScrollSegment(final int n, final int n2, final int n3, final int n4) {
        Assets.setFont(this.loadedImages[1]);
        Assets.prepareText();
        final int min = Math.min(this.measureBuffer[0] - n3, n4);
        Assets.drawLines(this.activeString, this.measureBuffer, n3 + 1, min, n, n2, 20);
    }

    /**
     * Rewraps only when row slot n is asked for a different text id, so later frames reuse the
     * wrapped copy; the cache key is the id alone, not width n4 or font n3.
     */
    public final void drawRow(final int n, final int n2, final int n3, final int n4, final int n5, final int n6, final int n7) {
        if (n2 != this.rowSelections[n]) {
            Assets.setFont(this.loadedImages[n3]);
            this.rowSelections[n] = (short)n2;
            if (n2 != -1) {
                this.rowStrings[n] = this.getText(n2).copy();
                Assets.wrapText(this.rowStrings[n], this.listRows[n], n4);
            }
            this.rowSelections[n] = (short)n2;
        }
        Assets.setFont(this.loadedImages[n3]);
        Assets.prepareText();
        Assets.drawLines(this.rowStrings[n], this.listRows[n], 1, this.listRows[n][0], n5, n6, n7);
    }

    public final void drawTextAt(final MediaHost canvas2, final int n, final int n2, final int n3, final int n4, final int n5) {
        this.drawTextFit(canvas2, this.getText(n), n2, n3, n4, n5);
    }

    /**
     * If the text fits width n4 it is centred at n2 + n4 / 2. Otherwise it is drawn left-aligned
     * in a clip that ends the width of text 6 short of the box, the caller's clip is restored, and
     * text 6 is drawn right-anchored at the box's right edge.
     */
    public final void drawTextFit(final MediaHost canvas2, final TextBuffer textBuffer, final int n, final int n2, final int n3, final int n4) {
        if (this.measureString(textBuffer, n) <= n4) {
            this.drawTextBlock(textBuffer, n, n2 + (n4 >> 1), n3, 17);
            return;
        }
        final int c = canvas2.getClipX();
        final int d = canvas2.getClipY();
        final int b = canvas2.getClipWidth();
        final int a = canvas2.getClipHeight();
        canvas2.setClip(n2, d, n4 - this.measureTextAt(6, n), a);
        this.drawTextBlock(textBuffer, n, n2, n3, 20);
        canvas2.setClip(c, d, b, a);
        this.drawText(6, n, n2 + n4, n3, 24);
    }

    public final void resetScrollers() {
        for (int i = 0; i < 2; ++i) {
            this.scrollerIds[i] = -1;
            this.scrollerStrings[i] = null;
        }
    }

    /**
     * Points slot n at a ready buffer (its id is set to -1) and restarts its timer and offset;
     * slot numbers 2 and above are ignored.
     */
    private void setScroller(final int n, final int n2, final TextBuffer textBuffer) {
        if (n < 2) {
            this.scrollerTimers[n] = 0;
            this.scrollerIds[n] = -1;
            this.scrollerStrings[n] = textBuffer;
            if (textBuffer != null) {
                this.scrollerWidths[n] = this.measureString(textBuffer, n2);
                this.scrollerOffsets[n] = 0;
            }
        }
    }

    /**
     * Advances each active marquee by n ticks. After a hold of 1200 ticks the offset is (t - 1200)
     * * 20 / 1024 pixels; when it reaches the text width plus the 20-pixel gap, offset and timer
     * are wound back together. E.g. width 100: at t = 7344 the offset is 120, which wraps to 0
     * while t drops by 6144 to 1200, so scrolling continues without a new hold.
     */
    public final void updateScrollers(final int n) {
        for (int i = 0; i < 2; ++i) {
            if (this.scrollerIds[i] != -1 || this.scrollerStrings[i] != null) {
                this.scrollerTimers[i] += n;
                if (this.scrollerTimers[i] > 1200) {
                    final long n2 = this.scrollerTimers[i] - 1200;
                    this.scrollerOffsets[i] = (int)(n2 * 20L >> 10);
                    final int n3 = this.scrollerWidths[i] + 20;
                    if (this.scrollerOffsets[i] >= n3) {
                        final int[] scrollerOffsets = this.scrollerOffsets;
                        final int n4 = i;
                        scrollerOffsets[n4] -= n3;
                        final int[] scrollerTimers = this.scrollerTimers;
                        final int n5 = i;
                        scrollerTimers[n5] -= (n3 << 10) / 20;
                    }
                }
            }
        }
    }

    /**
     * Marquee for a text id: slot n is reset when the id or its measured width changes. Text that
     * fits in n6 is centred; otherwise two copies, width plus 20 pixels apart, are drawn inside a
     * clip of width n6 so that one follows the other without a gap.
     */
    public final void drawScroller(final int n, final MediaHost canvas2, final int n2, final int n3, final int n4, final int n5, final int n6) {
        if (this.scrollerIds[n] != n2 || this.scrollerWidths[n] != this.measureTextAt(n2, n3)) {
            if (n < 2) {
                this.scrollerTimers[n] = 0;
                this.scrollerIds[n] = n2;
                this.scrollerStrings[n] = null;
                if (n2 != -1) {
                    this.scrollerWidths[n] = this.measureTextAt(n2, n3);
                    this.scrollerOffsets[n] = 0;
                }
            }
        }
        if (this.scrollerWidths[n] <= n6) {
            this.drawText(n2, n3, n4 + (n6 >> 1), n5, 17);
            return;
        }
        final int c = canvas2.getClipX();
        final int d = canvas2.getClipY();
        final int b = canvas2.getClipWidth();
        final int a = canvas2.getClipHeight();
        canvas2.setClip(n4, d, n6, a);
        this.drawText(n2, n3, n4 - this.scrollerOffsets[n], n5, 20);
        this.drawText(n2, n3, n4 - this.scrollerOffsets[n] + this.scrollerWidths[n] + 20, n5, 20);
        canvas2.setClip(c, d, b, a);
    }

    
    /**
     * Same marquee as drawScroller, for a ready buffer in slot 1; the slot is reset when a
     * different buffer object or a new width is seen.
     */
    public final void drawScrollerDebug(final MediaHost canvas2, final TextBuffer textBuffer, final int n, final int n2, final int n3, final int n4) {
        System.out.println(new StringBuffer().append("strnig").append(textBuffer).toString()); 
        System.out.println(new StringBuffer().append("font").append(n).toString()); 
        System.out.println(new StringBuffer().append("anchorX").append(n2).toString()); 
        System.out.println(new StringBuffer().append("width").append(n4).toString()); 
        System.out.println(new StringBuffer().append("anchorY").append(n3).toString()); 
        System.out.println(new StringBuffer().append("m_scrollerStringArray[index]").append(this.scrollerStrings[1]).toString()); 
        if (this.scrollerStrings[1] != textBuffer || this.scrollerWidths[1] != this.measureString(textBuffer, n)) {
            System.out.println("Setupscroller");
            this.setScroller(1, n, textBuffer);
        }
        if (this.scrollerWidths[1] <= n4) {
            System.out.println("Without scrolling");
            this.drawTextBlock(textBuffer, n, n2 + (n4 >> 1), n3, 17);
            return;
        }
        System.out.println("Without scrolling else part");
        final int c = canvas2.getClipX();
        final int d = canvas2.getClipY();
        final int b = canvas2.getClipWidth();
        final int a = canvas2.getClipHeight();
        canvas2.setClip(n2, d, n4, a);
        this.drawTextBlock(textBuffer, n, n2 - this.scrollerOffsets[1], n3, 20);
        this.drawTextBlock(textBuffer, n, n2 - this.scrollerOffsets[1] + this.scrollerWidths[1] + 20, n3, 20);
        canvas2.setClip(c, d, b, a);
    }

    
    /**
     * On a new id, slot 0 gets the text with its timer at 1200, so movement starts with no hold;
     * updateScrollers must advance slot 0 for the wave to move. The wave runs at twice the marquee
     * offset and restarts once it passes the text width plus 20. Each letter is drawn alone
     * through a one-character pool buffer.
     */
    public final void drawFancyText(final int n, final int n2, final int n3) {
        if (this.scrollerIds[0] != n) {
            this.setScroller(0, 0, Assets.getText(n, null));
            this.scrollerIds[0] = n;
            this.scrollerTimers[0] = 1200;
        }
        final TextBuffer textBuffer = this.scrollerStrings[0];
        final int measureString = this.measureString(textBuffer, 0);
        final int n2Adjusted = n2 - (measureString >> 1);
        final TextBuffer allocText;
        (allocText = this.allocText()).setLength(1);
        final int length = textBuffer.length();
        int i = this.scrollerOffsets[0] << 1;
        if (i > measureString + 20) {
            this.scrollerTimers[0] = 1200;
            this.scrollerOffsets[0] = 0;
            i = 0;
        }
        // E.g. at i = 50 the window covers letters whose x offset lies from 20 to 40.
        final int waveStart = i - 10 - 20;
        final int waveEnd = waveStart + 20;
        int n4 = 0;
        for (int j = 0; j < length; ++j) {
            allocText.setCharAt(0, textBuffer.charAt(j));
            if (n4 >= waveStart && n4 <= waveEnd) {
                // letters inside the wave are lifted along one cosine period
                this.drawTextBlock(allocText, 0, n2Adjusted + n4, n3 - (MathUtil.cos(MathUtil.mul(411775, MathUtil.div(n4 - waveStart << 16, 1310720)) - 205887) * 6 >> 16) - 6, 6);
            }
            else {
                this.drawTextBlock(allocText, 0, n2Adjusted + n4, n3, 6);
            }
            n4 += this.measureString(allocText, 0);
        }
    }

    /**
     * Starts at the full level and counts down; update moves the level and render marks the fade
     * done once it reaches 0.
     */
    public final void startFadeOut() {
        this.fadeLevel = 16777215;
        this.fadeDelta = -1;
        this.fadeActive = true;
        this.fadeDone = false;
    }

    /**
     * Starts at 0 and counts up to the 16777215 cap.
     */
    public final void startFadeIn() {
        this.fadeLevel = 0;
        this.fadeDelta = 1;
        this.fadeActive = true;
        this.fadeDone = false;
    }

    /**
     * Ends any fade at the full level; isFading() is then false, so render paints no overlay.
     */
    public final void disableFade() {
        this.fadeLevel = 16777215;
        this.fadeDelta = -1;
        this.fadeActive = false;
        this.fadeDone = true;
    }

    public final boolean isFadeDone() {
        return this.fadeDone;
    }

    /**
     * A fade counts only while it is active and render has not yet painted its final level.
     */
    public final boolean isFading() {
        return this.fadeActive && !this.fadeDone;
    }

    /**
     * True while a downward fade (fadeDelta -1) is still running.
     */
    public final boolean isFadeOutComplete() {
        return this.isFading() && this.fadeDelta == -1;
    }

    /**
     * Must be called before a fade can move; see update.
     */
    public final void setFadeColor() {
        this.fadeColor = 197379;
    }

    /**
     * Paints the same overlay that render uses for fades, at level a over n by n2 pixels.
     */
    public final void drawViewport(final MediaHost canvas2, final int a, final int n, final int n2) {
        this.viewport.setSize(n, n2);
        this.viewport.level = a;
        this.viewport.paint(canvas2);
    }

    /**
     * Fills every second pixel row with colour 1, leaving the bottom 15 rows untouched.
     */
    public final void drawScanlines(final MediaHost g) {
        Gfx.setColor(g, 1);
        final int n = this.canvas.getHeight() - 15;
        final int width = this.canvas.getWidth();
        for (int i = 0; i < n; i += 2) {
            g.fillRect(0, i, width, 1);
        }
    }

    /**
     * Called between loading steps, before a new screen is built, after image release and between
     * image load retries; the sleep is 15 ms.
     */
    public static final void yieldAndGc() {
        System.gc();
        Thread.yield();
        try {
            Thread.sleep(15L);
        }
        catch (InterruptedException ex) {}
    }

    public final MenuScreen getMenu() {
        return this.currentMenu;
    }

    /**
     * Returns the current screen only when it is a Board, otherwise null.
     */
    public final Board getPauseMenu() {
        if (this.currentMenu instanceof Board) {
            return (Board)this.currentMenu;
        }
        return null;
    }

    public final MainMenu getIngameMenu() {
        if (this.currentMenu instanceof MainMenu) {
            return (MainMenu)this.currentMenu;
        }
        return null;
    }

    public final int getPendingScreen() {
        return this.pendingScreen;
    }

    /**
     * Takes effect at the start of the next update, which closes the current screen and opens the
     * new one with pendingParam.
     */
    public final void setPending(final int pendingScreen, final int pendingParam) {
        this.pendingScreen = pendingScreen;
        this.pendingParam = pendingParam;
    }

    /**
     * Inclusive at both ends: randomRange(0, 54) returns one of 55 values. Loading step 2 must
     * have created random.
     */
    public static int randomRange(final int n, final int n2) {
        return n + GameController.random.nextInt(n2 + 1 - n);
    }

    public static int randomPercent() {
        return randomRange(0, 99);
    }

    /**
     * Refreshes music each tick, but only while music is on.
     */
    public final void tick() {
        this.updateMusic();
    }

    private void updateMusic() {
        if (this.musicOn) {
            InputQueue.refresh();
        }
    }

    // vertical offset of a soft key label while it slides in and settles
    private static int fadeCurve(final long n) {
        if (n >= 400L) {
            return 0;
        }
        if (n < 0L) {
            return 15;
        }
        int n3;
        if (n < 200L) {
            n3 = MathUtil.mul(MathUtil.sin(MathUtil.div(MathUtil.mul((int)n, 102944), 200)), 72089);
        }
        else {
            final int b = MathUtil.div((int)n - 200, 200);
            final int a_8 = MathUtil.mul(b, 617662);
            final int n7 = 6554 - MathUtil.mul(6554, b);
            n3 = MathUtil.mul(MathUtil.cos(a_8), n7) + 65536;
        }
        return 15 + (n3 * -15 >> 16) ;
    }

    public final void paintHud(final MediaHost canvas2) {
        this.paintBars(canvas2, 0);
    }

    /**
     * Tiles sprite 1405 across the width at height + n. Unless fading, it then draws the two soft
     * key labels, softKeyRight's at the left end and softKeyLeft's at the right, each lowered by
     * fadeCurve of its timer so that it slides up into place. The label of the key being pressed
     * is drawn with the indicator buttons and the pressed icon frame.
     */
    public final void paintBars(final MediaHost canvas2, final int n) {
        final int height = this.canvas.getHeight();
        final int width = this.canvas.getWidth();
        final int imageWidth = Gfx.getWidth(1405, 0);
        for (int i = 0; i < width; i += imageWidth) {
            Gfx.drawSprite(canvas2, 1405, 0, i, height + n);
        }
        if (!this.isFading()) {
            final MediaHost g = canvas2;
            final int keyToSoftIcon = keyToSoftIcon(this.softKeyRight);
            final int keyToSoftIcon2 = keyToSoftIcon(this.softKeyLeft);
            if (keyToSoftIcon >= 0) {
                final TextBuffer text = this.getText(keyToSoftIcon);
                final int fadeCurve = fadeCurve(this.leftTimer);
                final int n3;
                final int n4 = (n3 = this.canvas.getHeight() + fadeCurve + n) - 7;
                // Left box: the label width, at least 25, plus 7, starting at x = 11; the text is
                // centred between 11 and the box end.
                final int n5 = Math.max(25, this.measureString(text, 0)) + 11 - 4;
                final int n6 = n5 + 11 >> 1;
                if (this.leftIndicator.isActive() && !this.softKeyOnLeft) {
                    Gfx.drawButton(g, this.leftIndicator, 11, n3);
                    Gfx.drawButton(g, this.rightIndicator, n5, n3);
                    drawSoftKeyIcon(g, 13, n3, n5 - 11 - 4, true);
                    this.drawTextBlock(text, 0, n6, n4, 3);
                }
                else {
                    Gfx.drawSprite(g, 1408, 0, n5, n3);
                    Gfx.drawSprite(g, 1406, 0, 11, n3);
                    drawSoftKeyIcon(g, 13, n3, n5 - 11 - 4, false);
                    this.drawTextBlock(text, 0, n6, n4, 3);
                }
            }
            if (keyToSoftIcon2 >= 0) {
                final TextBuffer text2 = this.getText(keyToSoftIcon2);
                final int fadeCurve2 = fadeCurve(this.rightTimer);
                final int n7;
                final int n8 = (n7 = this.canvas.getHeight() + fadeCurve2 + n) - 7;
                final int max = Math.max(25, this.measureString(text2, 0));
                // Right box: ends 11 pixels from the right edge and starts the label width, at
                // least 25, minus 4 before that.
                final int n10 = this.canvas.getWidth() - 11;
                final int n11 = n10 - max + 4;
                final int n12 = n11 + n10 >> 1;
                if (this.leftIndicator.isActive() && this.softKeyOnLeft) {
                    Gfx.drawButton(g, this.leftIndicator, n11, n7);
                    Gfx.drawButton(g, this.rightIndicator, n10, n7);
                    drawSoftKeyIcon(g, n11 + 2, n7, n10 - n11 - 4, true);
                    this.drawTextBlock(text2, 0, n12, n8, 3);
                    return;
                }
                Gfx.drawSprite(g, 1408, 0, n10, n7);
                Gfx.drawSprite(g, 1406, 0, n11, n7);
                drawSoftKeyIcon(g, n11 + 2, n7, n10 - n11 - 4, false);
                this.drawTextBlock(text2, 0, n12, n8, 3);
            }
        }
    }

    /**
     * Draws frame 1 of sprite 1407 when pressed and frame 0 otherwise, clipped to width n3 from x
     * = n, then restores the caller's clip.
     */
    private static void drawSoftKeyIcon(final MediaHost canvas2, final int n, final int n2, final int n3, final boolean b) {
        final int c = canvas2.getClipX();
        final int d = canvas2.getClipY();
        final int b2 = canvas2.getClipWidth();
        final int a = canvas2.getClipHeight();
        canvas2.setClip(n, d, n3, a);
        Gfx.drawSprite(canvas2, 1407, b ? 1 : 0, n, n2);
        canvas2.setClip(c, d, b2, a);
    }

    public final void resetImageLoad() {
        this.imageLoadIndex = 0;
    }

    /**
     * Tests only the first mask, but loads as it checks: it advances imageLoadIndex and returns
     * true once the table end is reached. resetImageLoad starts the scan over.
     */
    public final boolean isImageLoaded(final int n) {
        return this.loadImagesStep(n, 0, null, null, 0);
    }

    /**
     * Loads at most two matching images per call, starting at imageLoadIndex, and returns true
     * once the scan reaches the table end. An entry matches if its first mask shares a bit with n
     * or its second mask shares one with n2. E.g. five matching entries take three calls: two
     * loads, two loads, then one load that returns true.
     */
    public final boolean loadImagesStep(final int n, final int n2, final int[] array, final int[] array2, final int n3) {
        int n4 = 0;
        int j = this.imageLoadIndex;
        while (j * 3 < this.imageTable.length && n4 < 2) {
            if ((this.imageTable[j * 3 + 1] & n) != 0x0 || (this.imageTable[j * 3 + 2] & n2) != 0x0) {
                int i;
                // Each image is tried up to three times with yieldAndGc in between; the third
                // failure throws an Error, which catch (Exception) blocks do not catch.
                for (i = 0; i < 3 && !Gfx.loadImage(this.imageTable[j * 3], array, array2, n3); ++i) {
                    yieldAndGc();
                }
                if (i >= 3) {
                    final Runtime runtime = Runtime.getRuntime();
                    throw new Error(new StringBuffer().append("failed imageload at loadImagesNext(): ").append(this.imageTable[j * 3]).append("mem:").append(runtime.freeMemory()).append("/").append(runtime.totalMemory()).toString());
                }
                ++n4;
            }
            ++j;
        }
        this.imageLoadIndex = j;
        return j * 3 == this.imageTable.length;
    }

    public final void loadImagesSafe(final int n) {
        try {
            this.loadImagesAll(n, 0, null, null, 0);
        }
        catch (Exception ex) {}
    }

    /**
     * Restarts from the first entry and steps until the whole table has been scanned.
     */
    public final void loadImagesAll(final int n, final int n2, final int[] array, final int[] array2, final int n3) {
        try {
            this.imageLoadIndex = 0;
            while (!this.loadImagesStep(n, n2, array, array2, n3)) {}
        }
        catch (Exception ex) {}
    }

    /**
     * Releases every image matching either mask; n3 = -1 releases variants 0 to 3, otherwise only
     * variant n3.
     */
    public final void releaseImages(final int n, final int n2, final int n3) {
        final int[] imageTable = this.imageTable;
        try {
            for (int i = 0; i * 3 < imageTable.length; ++i) {
                if ((imageTable[i * 3 + 1] & n) != 0x0 || (imageTable[i * 3 + 2] & n2) != 0x0) {
                    final int n4 = imageTable[i * 3];
                    if (n3 == -1) {
                        for (int j = 0; j < 4; ++j) {
                            Gfx.release(n4, j);
                        }
                    }
                    else {
                        Gfx.release(n4, n3);
                    }
                }
            }
            yieldAndGc();
        }
        catch (Exception ex) {}
    }

    public static final void clearArray(final Object[] array) {
        for (int i = 0; i < array.length; ++i) {
            array[i] = null;
        }
    }

    public static final void fillBytes(final byte[] array, final int n) {
        for (int i = 0; i < array.length; ++i) {
            array[i] = (byte)n;
        }
    }

    public static final void fillShorts(final short[] array, final int n) {
        for (int i = 0; i < array.length; ++i) {
            array[i] = (short)n;
        }
    }

    public static final void fillInts(final int[] array, final int n) {
        for (int i = 0; i < array.length; ++i) {
            array[i] = n;
        }
    }

    public static final void clearIntRows(final int[][] array) {
        for (int i = 0; i < array.length; ++i) {
            fillInts(array[i], 0);
        }
    }

    public static final void clearShortRows(final short[][] array) {
        for (int i = 0; i < array.length; ++i) {
            fillShorts(array[i], 0);
        }
    }

    /**
     * Returns the first index holding 4, or -1.
     */
    public static final int indexOfFour(final int[] array) {
        final int[] array2 = array;
        for (int i = 0; i < array2.length; ++i) {
            if (array2[i] == 4) {
                return i;
            }
        }
        return -1;
    }

    public static final int indexOfShort(final int n, final short[] array) {
        return indexOfShortFrom(n, array, 0);
    }

    public static final int indexOfByte(final int n, final byte[] array) {
        return indexOfByteFrom(n, array, 0);
    }

    public static final int indexOfObject(final Object o, final Object[] array) {
        final Object[] array2 = array;
        final Object o2 = o;
        for (int i = 0; i < array2.length; ++i) {
            if (array2[i] == o2) {
                return i;
            }
        }
        return -1;
    }

    public static final int indexOfShortFrom(final int n, final short[] array, int i) {
        while (i < array.length) {
            if (array[i] == n) {
                return i;
            }
            ++i;
        }
        return -1;
    }

    public static final int indexOfByteFrom(final int n, final byte[] array, int i) {
        while (i < array.length) {
            if (array[i] == n) {
                return i;
            }
            ++i;
        }
        return -1;
    }

    /**
     * Returns the first index with bit 0x2 set, or -1.
     */
    public static final int indexOfFlagged(final int[] array) {
        final int[] array2 = array;
        for (int i = 0; i < array2.length; ++i) {
            if ((array2[i] & 0x2) != 0x0) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Returns the index of the n-th (0-based) non-zero element, or -1; n2++ == n compares before
     * counting up, so n = 1 in {0, 5, 0, 7} gives 3.
     */
    public static final int nthNonZeroByte(final int n, final byte[] array) {
        int n2 = 0;
        for (int i = 0; i < array.length; ++i) {
            if (array[i] != 0 && n2++ == n) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Same counting, for the n-th element that is not -1.
     */
    public static final int nthNonNegShort(final int n, final short[] array) {
        int n2 = 0;
        for (int i = 0; i < array.length; ++i) {
            if (array[i] != -1 && n2++ == n) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Same counting, for the n-th element sharing a bit with mask n2.
     */
    public static final int nthMaskedInt(final int n, final int[] array, final int n2) {
        int n3 = 0;
        for (int i = 0; i < array.length; ++i) {
            if ((array[i] & n2) != 0x0 && n3++ == n) {
                return i;
            }
        }
        return -1;
    }

    public static final int countNegOne(final short[] array) {
        int n = 0;
        for (int i = 0; i < array.length; ++i) {
            if (array[i] == -1) {
                ++n;
            }
        }
        return n;
    }

    public static final int countByte(final int n, final byte[] array) {
        int n2 = 0;
        for (int i = 0; i < array.length; ++i) {
            if (array[i] == n) {
                ++n2;
            }
        }
        return n2;
    }

    public static final int countBitsInts(final int n, final int[] array) {
        return countMaskedInts(n, array);
    }

    public static final int countMaskedInts(final int n, final int[] array) {
        int n2 = 0;
        for (int i = 0; i < array.length; ++i) {
            if ((array[i] & n) != 0x0) {
                ++n2;
            }
        }
        return n2;
    }

    public static void setRowHeaderDefault(final short[] array, final int n) {
        setRowHeader(array, n, -1);
    }

    // row layout: [0] item count, [1] title, [2] cursor, [3] scroll top, [4] visible rows, [5..] items
    public static void setRowHeader(final short[] array, final int n, final int n2) {
        array[1] = (short)n;
        array[2] = 0;
        array[3] = 0;
        array[4] = (short)n2;
        array[0] = 0;
    }

    /**
     * Stores n after the header and raises the count; the array must have room for 5 + count + 1
     * shorts.
     */
    public static void appendRowValue(final short[] array, final int n) {
        final short n2 = array[0];
        array[n2 + 5] = (short)n;
        array[0] = (short)(n2 + 1);
    }

    /**
     * Searches only the live items, not slack after them.
     */
    public static boolean containsRowValue(final short[] array, final int n) {
        final int n2 = 5 + array[0];
        for (int i = 5; i < n2; ++i) {
            if (n == array[i]) {
                return true;
            }
        }
        return false;
    }

    /**
     * Copies the header and live items only, so the target needs 5 + count shorts.
     */
    public static void copyRow(final short[] array, final short[] array2) {
        System.arraycopy(array2, 0, array, 0, 5 + array2[0]);
    }

    /**
     * Moves the window of array[4] visible rows so the cursor stays inside; zero or negative rows,
     * as setRowHeaderDefault gives, leave it alone. E.g. with 4 visible rows, top 0 and cursor 6,
     * the top becomes 3; with cursor 1 and top 3, the top becomes 1.
     */
    public static void clampRowCursor(final short[] array) {
        final int n;
        if ((n = array[4]) <= 0) {
            return;
        }
        final int n2 = array[2];
        int max = array[3];
        if (n2 < max) {
            max = n2;
        }
        else if (n2 >= max + n) {
            max = Math.max(0, n2 - n + 1);
        }
        array[3] = (short)max;
    }

    /**
     * Moves the cursor up on either bit of 0x2004 and down on either bit of 0x4100, wrapping at
     * both ends (up from 0 goes to count - 1), and clears those bits so one press moves once. The
     * row must hold at least one item. Returns true if the cursor moved.
     */
    public final boolean handleVerticalNav(final short[] array, final int n) {
        final int n2 = array[0];
        final int n3 = array[2];
        if ((n & 0x2004) != 0x0) {
            this.clearFlags(8196);
            array[2] = (short)((n3 + n2 - 1) % n2);
        }
        if ((n & 0x4100) != 0x0) {
            this.clearFlags(16640);
            array[2] = (short)((n3 + 1) % n2);
        }
        if (array[2] != n3) {
            clampRowCursor(array);
            return true;
        }
        return false;
    }

    /**
     * Same for the other key pair, 0x8010 and 0x10040, and also resets the marquees so the new
     * row's text starts from its beginning.
     */
    public final boolean handleVerticalNavAndReset(final short[] array, final int n) {
        final int n2 = array[0];
        final int n3 = array[2];
        if ((n & 0x8010) != 0x0) {
            this.clearFlags(32784);
            array[2] = (short)((n3 + n2 - 1) % n2);
        }
        if ((n & 0x10040) != 0x0) {
            this.clearFlags(65600);
            array[2] = (short)((n3 + 1) % n2);
        }
        if (array[2] != n3) {
            clampRowCursor(array);
            this.resetScrollers();
            return true;
        }
        return false;
    }

    /**
     * Puts the cursor on the first slot equal to n, scanning up to the array end, past the item
     * count; nothing changes when n is absent.
     */
    public static void selectRowValue(final short[] array, final int n) {
        for (int i = 5; i < array.length; ++i) {
            if (array[i] == n) {
                array[2] = (short)(i - 5);
                return;
            }
        }
    }

    public final boolean isVibrateOn() {
        return this.vibrateOn;
    }

    public final boolean isSoundOn() {
        return this.soundOn;
    }

    public final boolean isMusicOn() {
        return this.musicOn;
    }

    public final boolean isHintsOn() {
        return this.hintsOn;
    }

    public final int getLanguage() {
        return this.language;
    }

    /**
     * Defaults for a first run or an unreadable settings record; language -1 means none chosen
     * yet.
     */
    private void resetState() {
        this.musicOn = true;
        this.soundOn = true;
        this.vibrateOn = true;
        this.hintsOn = false;
        this.completed = false;
        this.achievedBitsA = 0L;
        this.achievedBitsB = 0L;
        this.seenBitsA = 0L;
        this.seenBitsB = 0L;
        this.language = -1;
        this.clearSlotUsed();
    }

    /**
     * Reads record 0: the ints 86 and 3, five flags, four bit words, a language byte, then for
     * each slot eight chars and a used flag. A mismatch or any exception resets to defaults and
     * writes them straight back.
     */
    private void loadState() {
        DataInputStream dataInputStream = null;
        byte[] data;
        try {
            if ((data = Assets.loadRecord(0)) != null) {
                dataInputStream = new DataInputStream(new ByteArrayInputStream(data));
                final int magic = dataInputStream.readInt();
                final int version = dataInputStream.readInt();
                if (magic != 86 || version != 3) {
                    data = null;
                }
                else {
                    this.musicOn = dataInputStream.readBoolean();
                    this.soundOn = dataInputStream.readBoolean();
                    this.vibrateOn = dataInputStream.readBoolean();
                    this.hintsOn = dataInputStream.readBoolean();
                    this.completed = dataInputStream.readBoolean();
                    this.achievedBitsA = dataInputStream.readLong();
                    this.achievedBitsB = dataInputStream.readLong();
                    this.seenBitsA = dataInputStream.readLong();
                    this.seenBitsB = dataInputStream.readLong();
                    this.language = dataInputStream.readByte();
                    for (int i = 0; i != 3; ++i) {
                        final TextBuffer textBuffer = this.saveSlots[i];
                        boolean b = false;
                        for (int j = 0; j < 8; ++j) {
                            final char char1;
                            // A space ends the name and later chars are read but ignored; e.g.
                            // "Ann" plus five spaces leaves a length of 3, and eight letters keep
                            // all eight.
                            if ((char1 = dataInputStream.readChar()) == ' ') {
                                b = true;
                            }
                            else if (!b) {
                                textBuffer.setLength(j + 1);
                                textBuffer.setCharAt(j, char1);
                            }
                        }
                        if (!b) {
                            textBuffer.setLength(8);
                        }
                        this.slotUsed[i] = dataInputStream.readBoolean();
                    }
                }
            }
        }
        catch (Exception ex) {
            data = null;
        }
        try {
            if (dataInputStream != null) {
                dataInputStream.close();
            }
        }
        catch (Exception ex2) {}
        if (data == null) {
            this.resetState();
            this.saveState();
        }
    }

    /**
     * Writes the layout loadState reads, padding each slot name with spaces to eight chars.
     * Returns false if writing or closing threw.
     */
    public final boolean saveState() {
        boolean b = false;
        final ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        final DataOutputStream dataOutputStream = new DataOutputStream(byteArrayOutputStream);
        try {
            dataOutputStream.writeInt(86);
            dataOutputStream.writeInt(3);
            dataOutputStream.writeBoolean(this.musicOn);
            dataOutputStream.writeBoolean(this.soundOn);
            dataOutputStream.writeBoolean(this.vibrateOn);
            dataOutputStream.writeBoolean(this.hintsOn);
            dataOutputStream.writeBoolean(this.completed);
            dataOutputStream.writeLong(this.achievedBitsA);
            dataOutputStream.writeLong(this.achievedBitsB);
            dataOutputStream.writeLong(this.seenBitsA);
            dataOutputStream.writeLong(this.seenBitsB);
            dataOutputStream.writeByte(this.language);
            for (int i = 0; i != 3; ++i) {
                final TextBuffer textBuffer = this.saveSlots[i];
                for (int j = 0; j != 8; ++j) {
                    char c = ' ';
                    if (j < textBuffer.length()) {
                        c = textBuffer.charAt(j);
                    }
                    dataOutputStream.writeChar(c);
                }
                dataOutputStream.writeBoolean(this.slotUsed[i]);
            }
            dataOutputStream.flush();
            byteArrayOutputStream.flush();
            Assets.saveRecord(0, byteArrayOutputStream.toByteArray());
        }
        catch (Exception ex) {
            b = true;
        }
        try {
            dataOutputStream.close();
        }
        catch (Exception ex2) {
            b = true;
        }
        return !b;
    }

    /**
     * Clears slot flags and pending achievement bits and resets the quest and stats objects; saved
     * settings are untouched.
     */
    public final void resetProgress() {
        this.flagBits = 0;
        this.clearPendingBits();
        this.questManager.reset();
        this.gameStats.reset();
    }

    /**
     * Reads record 1 + selectedSlot: the int 86, the flag bits, then the quest and stats data in
     * that order. A missing record or a wrong first int resets progress and writes a fresh record;
     * only IOException is caught here.
     */
    private void loadSlotData() {
        byte[] data;
        if ((data = Assets.loadRecord(1 + this.selectedSlot)) != null) {
            final DataInputStream dataInputStream = new DataInputStream(new ByteArrayInputStream(data));
            try {
                if (dataInputStream.readInt() != 86) {
                    data = null;
                }
                else {
                    this.flagBits = dataInputStream.readInt();
                    this.questManager.load(dataInputStream);
                    this.gameStats.load(dataInputStream);
                    this.lotIndex = 0;
                }
            }
            catch (IOException ex) {
                data = null;
            }
            try {
                dataInputStream.close();
            }
            catch (Exception ex2) {}
        }
        if (data == null) {
            this.resetProgress();
            this.flushProgress();
        }
    }

    /**
     * Merges the pending achievement and seen bits into the saved words, saves settings, then
     * writes the slot record in the order loadSlotData reads it. Returns false only if the slot
     * write failed, and leaves the pending bits set.
     */
    public final boolean flushProgress() {
        final int n = 1 + this.selectedSlot;
        this.achievedBitsA |= this.pendingAchievedA;
        this.achievedBitsB |= this.pendingAchievedB;
        this.seenBitsA |= this.pendingSeenA;
        this.seenBitsB |= this.pendingSeenB;
        this.saveState();
        Thread.yield();
        boolean b = false;
        final ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        final DataOutputStream dataOutputStream = new DataOutputStream(byteArrayOutputStream);
        try {
            dataOutputStream.writeInt(86);
            dataOutputStream.writeInt(this.flagBits);
            this.questManager.save(dataOutputStream);
            Thread.yield();
            this.gameStats.save(dataOutputStream);
            dataOutputStream.flush();
            byteArrayOutputStream.flush();
            Assets.saveRecord(n, byteArrayOutputStream.toByteArray());
        }
        catch (Exception ex) {
            b = true;
        }
        try {
            dataOutputStream.close();
        }
        catch (Exception ex2) {
            b = true;
        }
        return !b;
    }

    /**
     * Option rows show text 72 when their setting is on and 73 when off; item 63 follows whether
     * the audio player is enabled, and other items get -1.
     */
    public final int getOptionIcon(final int n) {
        if (n == 63) {
            if (GameController.inputQueue.isEnabled()) {
                return 72;
            }
            return 73;
        }
        else if (n == 65) {
            if (this.musicOn) {
                return 72;
            }
            return 73;
        }
        else if (n == 66) {
            if (this.soundOn) {
                return 72;
            }
            return 73;
        }
        else if (n == 67) {
            if (this.vibrateOn) {
                return 72;
            }
            return 73;
        }
        else {
            if (n == 68) {
                if (this.hintsOn) {
                    return 72;
                }
                return 73;
            }
            return -1;
        }
    }

    public final int getSlotTextLength() {
        return this.saveSlots[this.selectedSlot].length();
    }

    public final void clearSlotText() {
        this.saveSlots[this.selectedSlot].setLength(0);
    }

    /**
     * Shifts the characters from n onward one place right and puts c at n; e.g. "ab" with 'x' at 1
     * gives "axb". n must lie within 0 to length.
     */
    public final void insertSlotChar(final int n, final char c) {
        final TextBuffer textBuffer = this.saveSlots[this.selectedSlot];
        int length = textBuffer.length();
        textBuffer.setLength(textBuffer.length() + 1);
        for (; n < length; --length) {
            textBuffer.setCharAt(length, textBuffer.charAt(length - 1));
        }
        textBuffer.setCharAt(n, c);
    }

    /**
     * Shifts the characters after n one place left and shortens the name by one; e.g. "axb" with n
     * = 1 gives "ab".
     */
    public final void deleteSlotChar(final int n) {
        final TextBuffer textBuffer;
        final int n2 = (textBuffer = this.saveSlots[this.selectedSlot]).length() - 1;
        int i = n;
        for (; i != n2; ++i) {
            textBuffer.setCharAt(i, textBuffer.charAt(i + 1));
        }
        textBuffer.setCharAt(i, ' ');
        textBuffer.setLength(n2);
    }

    public final int getSelectedSlot() {
        return this.selectedSlot;
    }

    /**
     * Loads the slot's progress only if it is marked used; an unused slot keeps the progress
     * already in memory.
     */
    public final void selectSlot(final int selectedSlot) {
        this.selectedSlot = selectedSlot;
        if (this.isSlotUsed()) {
            this.loadSlotData();
        }
    }

    public final TextBuffer getSlotText() {
        return this.saveSlots[this.selectedSlot];
    }

    public final TextBuffer getSlotTextAt(final int n) {
        return this.saveSlots[n];
    }

    public final boolean isSlotUsed() {
        return this.slotUsed[this.selectedSlot];
    }

    public final boolean isSlotUsedAt(final int n) {
        return this.slotUsed[n];
    }

    private void clearSlotUsed() {
        for (int i = 0; i < 3; ++i) {
            try {
                this.slotUsed[i] = false;
            }
            catch (Exception ex) {}
        }
    }

    public final void clearSlotUsedAt(final int n) {
        this.slotUsed[n] = false;
    }

    /**
     * Marks the selected slot used, starts fresh progress and writes it.
     */
    public final void completeSlot() {
        this.slotUsed[this.selectedSlot] = true;
        this.flagBits = 0;
        this.questManager.startNew();
        this.flushProgress();
    }

    public final void resetSlotCursor() {
        this.loadSlotData();
        this.lotIndex = 0;
    }

    /**
     * Flags are bits 0 to 31 of flagBits.
     */
    public final boolean hasFlag(final int n) {
        return (1 << n & this.flagBits) != 0x0;
    }

    public final void setFlag(final int n) {
        this.flagBits |= 1 << n;
    }

    public final boolean isCompleted() {
        return this.completed;
    }

    /**
     * Written to storage at once.
     */
    public final void markCompleted() {
        this.completed = true;
        this.saveState();
    }

    public final void clearPendingBits() {
        this.pendingAchievedA = 0L;
        this.pendingAchievedB = 0L;
        this.pendingSeenA = 0L;
        this.pendingSeenB = 0L;
    }

    /**
     * Bits 0 to 63 use the A words and 64 to 127 the B words; e.g. n = 70 tests bit 6 of B.
     * Pending bits count before they are flushed.
     */
    public final boolean isAchieved(final int n) {
        if (n < 64) {
            return ((this.achievedBitsA | this.pendingAchievedA) & 1L << n) != 0L;
        }
        return ((this.achievedBitsB | this.pendingAchievedB) & 1L << n - 64) != 0L;
    }

    public final void markPendingAchieved(final int n) {
        if (n < 64) {
            this.pendingAchievedA |= 1L << n;
            return;
        }
        this.pendingAchievedB |= 1L << n - 64;
    }

    /**
     * Counts set bits over both words, saved and pending; e.g. A = 5 and B = 1 gives 3.
     */
    public final int countAchieved() {
        final long n = this.achievedBitsA | this.pendingAchievedA;
        final long n2 = this.achievedBitsB | this.pendingAchievedB;
        int n3 = 0;
        for (int n4 = 0; n4 != 64; ++n4) {
            n3 = (int)(n3 + (int)(n >> n4 & 1L) + (int)(n2 >> n4 & 1L));
        }
        return n3;
    }

    public final boolean isSeen(final int n) {
        if (n < 64) {
            return ((this.seenBitsA | this.pendingSeenA) & 1L << n) != 0L;
        }
        return ((this.seenBitsB | this.pendingSeenB) & 1L << n - 64) != 0L;
    }

    /**
     * Marking an item seen also marks it achieved.
     */
    public final void markSeen(final int n) {
        this.markPendingAchieved(n);
        if (n < 64) {
            this.pendingSeenA |= 1L << n ;
            return;
        }
        this.pendingSeenB |= 1L << n - 64;
    }

    public final int countSeen() {
        final long n = this.seenBitsA | this.pendingSeenA;
        final long n2 = this.seenBitsB | this.pendingSeenB;
        int n3 = 0;
        for (int n4 = 0; n4 != 64; ++n4) {
            n3 = (int)(n3 + (int)(n >> n4 & 1L) + (int)(n2 >> n4 & 1L));
        }
        return n3;
    }

    // bonusX is kept in 16.16 fixed point
    public final void updateLoading(final int n) {
        // Picks one of 55 tip texts (853 to 907), starting just off the right edge. Each call
        // moves it left by n * 4915 in 16.16 units, about 7.5 pixels per 100 ticks; once it is
        // fully off the left edge, the next call picks a new tip.
        if (this.tipText == -1) {
            this.tipText = 853 + randomRange(0, 54);
            this.bonusX = this.canvas.getWidth() << 16;
            this.bonusWidth = this.measureTextAt(this.tipText, 0);
            return;
        }
        this.bonusX -= n * 4915;
        if (this.bonusX < -(this.bonusWidth << 16)) {
            this.tipText = -1;
        }
    }

    /**
     * Fills with colour 46, lets the current menu paint its background, and draws the tip 40
     * pixels above the bottom.
     */
    public final void renderLoading(final MediaHost canvas2) {
        Gfx.setColor(canvas2, 46);
        canvas2.fillRect(0, 0, this.canvas.getWidth(), this.canvas.getHeight());
        this.currentMenu.paintBackground(canvas2, 0, 0, this.canvas.getWidth(), this.canvas.getHeight());
        if (this.tipText != -1) {
            final int n = this.canvas.getHeight() - 40;
            this.drawText(this.tipText, 0, this.bonusX >> 16, n, 20);
        }
    }

    public final int getRowHeight() {
        return this.rowHeight;
    }

    public final int getMenuState() {
        return this.menuState;
    }

    /**
     * Picks the list and soft keys for state n; states without a case get soft keys 4 and 16 and
     * no return state. Entering a list from state -1 puts its cursor on the first item. The dialog
     * (2) returns to state 0 and the info page (4) to state 3 through activeMenuPos.
     */
    public final void setMenuState(final int n) {
        short[] activeMenu = null;
        int activeMenuPos = -1;
        int softKeyLeft = 4;
        int softKeyRight = 16;
        switch (n) {
            case 0: {
                activeMenu = this.menuItems0;
                break;
            }
            case 1: {
                activeMenu = this.menuItems1;
                break;
            }
            case 2: {
                activeMenuPos = 0;
                softKeyLeft = 512;
                softKeyRight = 256;
                this.currentMenu.setDialog(71, 70);
                break;
            }
            case 3: {
                System.out.println("SHAREDMENU_HELP");
                activeMenu = this.helpMenu;
                break;
            }
            case 4: {
                // Soft key 2 goes only to the info page whose first id is 1211; other info pages
                // get no right key.
                if (this.currentMenu.infoTextIds[0] == 1211) {
                    softKeyRight = 2;
                }
                else {
                    softKeyRight = 0;
                }
                activeMenuPos = 3;
                break;
            }
            case 5: {
                softKeyLeft = 32768;
                softKeyRight = 16384;
                break;
            }
            default:
                break;
        }
        if (this.menuState == -1 && activeMenu != null) {
            activeMenu[2] = 0;
        }
        this.activeMenu = activeMenu;
        this.activeMenuPos = activeMenuPos;
        this.menuState = n;
        this.setSoftKeys(softKeyLeft, softKeyRight);
    }

    /**
     * Draws what setMenuState selected; states -1 and 5 draw nothing here. Info pages whose first
     * id is 1211, 1212 or 1213 are drawn with style 3, others with 2.
     */
    public final void renderMenu(final MediaHost canvas2) {
        final MenuScreen currentMenu = this.currentMenu;
        switch (this.menuState) {
            case -1: {
                return;
            }
            case 0: {
                currentMenu.paintMenu(canvas2, this.menuItems0, 1, null);
                return;
            }
            case 1: {
                currentMenu.paintMenu(canvas2, this.menuItems1, 1, null);
                return;
            }
            case 2: {
                currentMenu.paintDialog(canvas2);
                return;
            }
            case 3: {
            	System.out.println("SHAREDMENU_HELP  2222222222");
                currentMenu.paintMenu(canvas2, this.helpMenu, 1, null);
                return;
            }
            case 4: {
                if (this.currentMenu.infoTextIds[0] != 1211 && this.currentMenu.infoTextIds[0] != 1212 && this.currentMenu.infoTextIds[0] != 1213) {
                    currentMenu.paintInfo(canvas2, 2);
                    return;
                }
                currentMenu.paintInfo(canvas2, 3);
                return;
            }
            default: {
                return;
            }
        }
    }

    /**
     * In a list state, n2 == 16 or a key bit in 0x1020 selects the item under the cursor, and
     * other input moves the cursor. Setting toggles are saved at once. n2 == 4 then returns to
     * activeMenuPos.
     */
    public final void handleMenuAction(int n, final int n2) {
        if (this.activeMenu != null) {
            if (n2 != 16 && (n & 0x1020) == 0x0) {
                this.handleVerticalNav(this.activeMenu, n);
            }
            else {
                this.resetSoftKeys();
                this.clearFlags(4128);
                n &= ~0x1020;
                final int n3 = 5 + this.activeMenu[2];
                final int n4 = this.activeMenu[n3];
                final MenuScreen currentMenu = this.currentMenu;
                switch (n4) {
                    case 3: {
                        this.setMenuState(5);
                        break;
                    }
                    case 46: {
                        currentMenu.showInfo(74, 46);
                        this.setMenuState(4);
                        break;
                    }
                    case 63: {
                        // Toggles the audio player; turning it on restarts the screen's loop in a
                        // MainMenu, or plays clip 1 elsewhere.
                        final boolean b = !GameController.inputQueue.isEnabled();
                        GameController.inputQueue.setEnabled(b);
                        if (b) {
                            if (this.getIngameMenu() != null) {
                                this.setScreen(this.currentScreen);
                                break;
                            }
                            this.playSoundOnce(1);
                            break;
                        }
                        break;
                    }
                    case 65: {
                        this.musicOn = !this.musicOn;
                        InputQueue.refresh();
                        this.saveState();
                        break;
                    }
                    case 66: {
                        this.soundOn = !this.soundOn;
                        this.saveState();
                        break;
                    }
                    case 67: {
                        this.vibrateOn = !this.vibrateOn;
                        this.saveState();
                        break;
                    }
                    case 68: {
                        this.hintsOn = !this.hintsOn;
                        this.saveState();
                        break;
                    }
                    case 70: {
                        this.setMenuState(2);
                        break;
                    }
                    case 75: {
                        currentMenu.showInfo(1214, 1211);
                        this.setMenuState(4);
                        break;
                    }
                    case 78: {
                        currentMenu.showInfo(79, 78);
                        this.setMenuState(4);
                        break;
                    }
                    case 80: {
                        currentMenu.showInfo(81, 80);
                        this.setMenuState(4);
                        break;
                    }
                    case 82: {
                        currentMenu.showInfo(83, 82);
                        this.setMenuState(4);
                        break;
                    }
                    case 84: {
                        currentMenu.showInfo(85, 84);
                        this.setMenuState(4);
                        break;
                    }
                    case 89: {
                        currentMenu.showInfo(90, 89);
                        this.setMenuState(4);
                        break;
                    }
                    case 97: {
                        currentMenu.showInfo(98, 97);
                        this.setMenuState(4);
                        break;
                    }
                    case 991: {
                        currentMenu.showInfo(992, 991);
                        this.setMenuState(4);
                        break;
                    }
                    case 1052: {
                        currentMenu.showInfo(1053, 1052);
                        this.setMenuState(4);
                        break;
                    }
                    default:
                        break;
                }
            }
        }
        if (this.menuState == 4) {
            this.currentMenu.handleInfoInput(n, n2);
        }
        else if (this.menuState == 2) {
            // In the dialog, n2 == 256 or a select key confirms, and 512 returns without changes.
            if (n2 != 256 && (n & 0x1020) == 0x0) {
                if (n2 == 512) {
                    this.resetSoftKeys();
                    this.setMenuState(this.activeMenuPos);
                }
            }
            else {
                // Confirm erases slot use flags, completion, all achievement and seen bits and the
                // current slot's progress, writes both records, and rebuilds the main menu, which
                // requires the current screen to be a MainMenu.
                this.resetSoftKeys();
                this.clearFlags(4128);
                this.clearSlotUsed();
                this.completed = false;
                this.achievedBitsA = 0L;
                this.achievedBitsB = 0L;
                this.seenBitsA = 0L;
                this.seenBitsB = 0L;
                this.resetProgress();
                this.flushProgress();
                this.setMenuState(this.activeMenuPos);
                this.getIngameMenu().buildMainMenu(44);
            }
        }
        if (n2 == 4) {
            this.resetSoftKeys();
            this.setMenuState(this.activeMenuPos);
        }
    }

    /**
     * Also clears any pending action.
     */
    public final void setLotIndex(final int lotIndex) {
        this.lotIndex = lotIndex;
        this.pendingAction = -1;
    }

    public final int getLotIndex() {
        return this.lotIndex;
    }

    public final void setPendingAction(final int pendingAction) {
        this.pendingAction = pendingAction;
    }

    public final int getPendingAction() {
        return this.pendingAction;
    }

    public final Program getQuestManager() {
        return this.questManager;
    }

    public final GameStats getGameStats() {
        return this.gameStats;
    }

    /**
     * Requires the current screen to be a Board. It records the Board cursor's position as the
     * source and the entity's position and type as the target (type -1 when k is null), then sets
     * lotIndex to -1.
     */
    public final void setTarget(final Entity k) {
        final Entity e = this.getPauseMenu().getCursor();
        this.sourceX = e.x();
        this.sourceY = e.y();
        if (k != null) {
            this.targetX = k.x();
            this.targetY = k.y();
            this.targetId = k.typeId();
        }
        else {
            this.targetId = -1;
        }
        this.lotIndex = -1;
    }

    public final int getSourceX() {
        return this.sourceX;
    }

    public final int getSourceY() {
        return this.sourceY;
    }

    public final int getTargetX() {
        return this.targetX;
    }

    public final int getTargetY() {
        return this.targetY;
    }

    public final int getTargetId() {
        return this.targetId;
    }

    /**
     * Reads resource 76: a byte row count; per row a byte entry count and that many (byte, short)
     * pairs; then a byte image count and per image a short id and two int masks. An IOException
     * leaves both tables unset.
     */
    private void loadRowTable() {
        DataInputStream dataInputStream = null;
        try {
            dataInputStream = new DataInputStream(new ResourceLoader(76));
            final byte rowCount = dataInputStream.readByte();
            final short[][] packedRows = new short[rowCount][];
            for (int i = 0; i < rowCount; ++i) {
                final byte entryCount = dataInputStream.readByte();
                final short[] array = new short[entryCount << 1];
                int n = 0;
                for (int j = 0; j < entryCount; ++j) {
                    array[n] = (short)dataInputStream.readByte();
                    array[n + 1] = dataInputStream.readShort();
                    n += 2;
                }
                packedRows[i] = array;
            }
            final byte imageCount = dataInputStream.readByte();
            final int[] imageTable = new int[imageCount * 3];
            int n2 = 0;
            for (int k = 0; k < imageCount; ++k) {
                imageTable[n2] = dataInputStream.readShort();
                imageTable[n2 + 1] = dataInputStream.readInt();
                imageTable[n2 + 2] = dataInputStream.readInt();
                n2 += 3;
            }
            this.imageTable = imageTable;
            this.packedRows = packedRows;
        }
        catch (IOException ex) {}
        finally {
            try {
                if (dataInputStream != null) {
                    dataInputStream.close();
                }
            }
            catch (Exception ex2) {}
        }
    }

    public final short[] getPackedRow(final int n) {
        return this.packedRows[n];
    }

    /**
     * n indexes GameConstants.RESOURCE_IDS.
     */
    public final byte[] loadResource(final int n) {
        return ResourceLoader.loadBytes(GameConstants.RESOURCE_IDS[n]);
    }

    /**
     * Big-endian read of four bytes; e.g. 0, 0, 1, 2 gives 258.
     */
    private static final int readInt32BE(final byte[] array, final int n) {
        return (array[n] & 0xFF) << 24 | (array[n + 1] & 0xFF) << 16 | (array[n + 2] & 0xFF) << 8 | (array[n + 3] & 0xFF);
    }

    // swaps palette colours of an indexed PNG and recomputes the PLTE chunk CRC
    public final Image recolorPng(final int n, final int[] array, final int[] array2) {
        final byte[] data = ResourceLoader.loadBytes(n);
        if ((0xFF & data[0]) != 0x89 || (0xFF & data[1]) != 0x50 || (0xFF & data[2]) != 0x4E || (0xFF & data[3]) != 0x47 || (0xFF & data[4]) != 0xD || (0xFF & data[5]) != 0xA || (0xFF & data[6]) != 0x1A || (0xFF & data[7]) != 0xA) {
            return null;
        }
        final int int32BE = readInt32BE(data, 8);
        final int int32BE2 = readInt32BE(data, 12);
        byte bitDepth = 0;
        byte colorType = 0;
        if (int32BE > 0 && int32BE2 == 1229472850) {
            bitDepth = data[24];
            colorType = data[25];
        }
        if ((bitDepth == 4 || bitDepth == 8) && colorType == 3) {
            int n2 = 0;
            int n3 = 0;
            int n5 = 8;
            int chunkLength;
            // Walks chunks from offset 8; each one spans its length plus 12 bytes for length, type
            // and CRC. If the palette chunk is not found, n2 stays 0, which skips both the colour
            // swap (no entries) and the CRC rewrite.
            do {
                chunkLength = readInt32BE(data, n5);
                if (readInt32BE(data, n5 + 4) == 1347179589) {
                    n2 = n5;
                    n3 = chunkLength;
                    break;
                }
            } while ((n5 += chunkLength + 12) < data.length);
            // For resources 124 to 129, replacement entries 28 to 31 are taken from entries 0 to 3
            // during the swap and restored afterwards, so the caller's array is unchanged on
            // return.
            if (n >= 124 && n <= 129) {
                System.arraycopy(array2, 28, this.savedPalette, 0, 4);
                System.arraycopy(array2, 0, array2, 28, 4);
            }
            final int[] array3 = array2;
            final int[] array4 = array;
            final int n6 = n3;
            final int n7 = n2 + 4 + 4;
            final byte[] array5 = data;
            // The palette holds chunkLength / 3 entries of three bytes each.
            for (int length = array4.length, n8 = n6 / 3, n9 = 0; n9 < length; ++n9) {
                if (array4[n9] != 16711935) {
                    final int n10 = array4[n9];
                    final int n11 = n10 >> 16 & 0xFF;
                    final int n12 = n10 >> 8 & 0xFF;
                    final int n13 = n10 & 0xFF;
                    int n14 = n7;
                    for (int n15 = 0; n15 < n8; ++n15) {
                        final int n16 = array5[n14] & 0xFF;
                        final int n17 = array5[n14 + 1] & 0xFF;
                        final int n18 = array5[n14 + 2] & 0xFF;
                        if (n16 == n11 && n17 == n12 && n18 == n13) {
                            final int n19 = array3[n9] >> 16 & 0xFF;
                            final int n20 = array3[n9] >> 8 & 0xFF;
                            final int n21 = array3[n9] & 0xFF;
                            array5[n14] = (byte)n19;
                            array5[n14 + 1] = (byte)n20;
                            array5[n14 + 2] = (byte)n21;
                        }
                        n14 += 3;
                    }
                }
            }
            if (n >= 124 && n <= 129) {
                System.arraycopy(this.savedPalette, 0, array2, 28, 4);
            }
            if (n2 > 0) {
                // The CRC covers the 4 type bytes plus the data, and the result is stored
                // big-endian right after the data.
                final int n22 = n3 + 4;
                final int n23 = n2 + 4;
                int n24 = -1;
                for (int n25 = n23; n25 < n23 + n22; ++n25) {
                    n24 = (n24 >>> 8 ^  this.crcTable[(0xFF & data[n25]) ^ (n24 & 0xFF)]);
                }
                final int n26 = n24 ^ -1;
                final int n27 = n2 + 4 + 4 + n3;
                data[n27] = (byte)(n26 >> 24);
                data[n27 + 1] = (byte)(n26 >>> 16);
                data[n27 + 2] = (byte)(n26 >>> 8);
                data[n27 + 3] = (byte)n26;
            }
            return Assets.createImage(data, data.length);
        }
        return null;
    }

    // the list screen's title, and the sim standing beside the list (MainMenu draws it)
    public final void attachTitle(final int n, final Button button) {
        this.currentMenu.listTitle = n;
        this.currentMenu.listFigure = button;
    }

}
