/*
 * Drives the whole application as one full-screen canvas laid out for a 240 by 320 design area.
 * The run loop calls repaint and serviceRepaints, and each paint call handles the keys recorded
 * since the last frame, runs the exit hook of the current state and the entry hook of the pending
 * one, advances that state one frame, and draws it. Screens form a state machine keyed by small
 * integers in state and nextState; handlers set nextState and the switch happens in updateState.
 * Static fields shared across screens hold resource ids, the scroll position, sound settings and
 * the play-time clock. Two stored records hold the settings and five save slots.
 */
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.Sprite;

public class Ui extends Canvas implements Runnable {
  /**
   * Size of the centred dialog box used by the save-slot, options, controls and version screens;
   * every screen in this class draws into a 240 by 320 area.
   */
  public static int CANVAS_WIDTH = 176;
  public static int CANVAS_HEIGHT = 208;
  
  /**
   * Left edge of the dialog box, centring it in the 240-pixel width: (240 - 176) >> 1 = 32, since
   * subtraction binds tighter than the shift.
   */
  public static int x = 240 - CANVAS_WIDTH >> 1;
  
  /**
   * Top edge of the dialog box: (320 - 208) >> 1 = 56.
   */
  public static int y = 320 - CANVAS_HEIGHT >> 1;
  
  public static int padding = 4;
  
  private Main midlet;
  
  Display display;
  
  public static Random random;
  
  public boolean running;
  
  public boolean paused;
  
  /**
   * Frame counter, reset to 0 by every state change and wrapped by tick; the intro scrolls on even
   * values, and run refreshes the average frame time on multiples of 10.
   */
  public static int frameTick;
  
  /**
   * Per-state counter. In the menu-like screens a negative value counts up to 0 as a fade-in and a
   * positive value counts down as a fade-out, switching to returnState when it reaches 1; their
   * key handlers ignore input while it is non-zero. The logo sequence instead counts up from 0.
   */
  public static int stateTimer;
  
  public static int titleTwoId = -1;
  
  public static int titleOneId = -1;
  
  public static int cmdBarId = -1;
  
  public static int cmdIconId = -1;
  
  public static int loadStep = -1;
  
  public static int lastSceneId = -1;
  
  public static int levelUpId = -1;
  
  public static int wordOneId = -1;
  
  public static int numberOneId = -1;
  
  public static int numberTwoId = -1;
  
  public static int numberThreeId = -1;
  
  public static int backgroundId = -1;
  
  public static int itemId = -1;
  
  public static int menuBgId = -1;
  
  public static int menuId = -1;
  
  public static int ui0Id = -1;
  
  public static int cacheSlotId = -1;
  
  public static int miniMapId = -1;
  
  public static int miniMapIconId = -1;
  
  public static int ui2Id = -1;
  
  public static int fontSlotId = -1;
  
  public static int[] lineTextIds;
  
  public static int questLabelId;
  
  public static int[] sceneIds;
  
  /**
   * Resource ids for ResourceNames.iconNames, filled by loadResources; entries 8, 10 and 11 draw
   * the save-slot rows and entry 5 one soft-key icon.
   */
  public static int[] imageIds;
  
  /**
   * Requested state. Setting it has no effect by itself; the next updateState call runs the entry
   * hook and copies it into state, which for a key handler is later in the same paint call and for
   * a tick handler the next one.
   */
  public static int nextState;
  
  /**
   * Current state: -2 logo sequence, -3 sound question, -4 resource loading, -5 title, -6 main
   * menu, -7 game, -8 quit question, -9 shutdown, -11 save-slot list, 1 controls text, 2 volume, 3
   * intro, 4 version text. -1 only exists before the first frame.
   */
  public static int state;
  
  public int prevState;
  
  /**
   * State to switch to when a fade-out ends or a menu action is chosen; the menu, options,
   * controls, version and save-slot handlers set it.
   */
  public int returnState;
  
  public static ResourceManager resources;
  
  public static GameCanvas gameScreen;
  
  public static TextPanel textPanel;
  
  public static SoundPlayer soundPlayer;
  
  public static SaveStore saveStore;
  
  public boolean pendingLoad;
  
  /**
   * Settings record, stored as record 1: byte 0 is the volume, byte 1 the music flag, where 1
   * means on.
   */
  public static byte[] saveData;
  
  public static SaveSlotList list;
  
  public int menuIndex;
  
  /**
   * Layer of the save-slot screen: 0 browsing the slots, 1 choosing an action in a popup, 2
   * reading a confirmation text in textPanel.
   */
  public byte subMode;
  
  public static Font font;
  
  public static Font fontDefault;
  
  public static int textOffsetY;
  
  public static int fontHeight;
  
  public static byte rowHeight;
  
  private int inputIndex;
  
  private int keyCount;
  
  /**
   * Key releases recorded since the last frame, at most 5; further releases in the same frame are
   * dropped. keyCount counts them and inputIndex walks them in processInput.
   */
  private int[] keyQueue;
  
  /**
   * Mapped code of the latest key press since the last frame, or -1; only one press per frame is
   * kept, so a later press overwrites an earlier one.
   */
  private int heldKey;
  
  public static boolean soundEnabled;
  
  /**
   * Player status kept by setSoundState: 1 playing, 2 loaded but stopped, 0 when no track has
   * loaded.
   */
  public static byte soundState;
  
  /**
   * Volume step from 0 to 11; leaving the options screen with 0 turns sound off.
   */
  public static byte volume;
  
  public static byte musicTrack;
  
  /**
   * True while a game session started by startGame is in progress; it changes how the title, the
   * save-slot screen and the game entry behave.
   */
  public static boolean loaded;
  
  private static long frameStart;
  
  /**
   * Time from which elapsed play has not yet been added to playTime; each time play time is folded
   * into playTime, this is moved forward.
   */
  private static long pausedAt;
  
  /**
   * Accumulated play time in milliseconds, stored in bytes 1 to 8 of each save slot.
   */
  public static long playTime;
  
  /**
   * Frames left in the current menu animation phase; menuSteps holds that phase's full length, so
   * menuSteps - animSteps is the number of frames elapsed.
   */
  public int animSteps;
  
  public int stepHeight;
  
  /**
   * Menu animation phase: 0 title images sliding, 1 entries being revealed, 2 idle, 3 the chosen
   * entry blinking before its action runs.
   */
  public int menuPhase;
  
  public int menuSteps;
  
  private boolean confirmed;
  
  /**
   * True only between entering and leaving the loading state; run skips its frame pacing while it
   * is set.
   */
  public boolean loadingDone;
  
  /**
   * Which save-slot dialog is open: 0 offers saving, 1 offers loading. It also indexes the title
   * drawn above the slot list.
   */
  public byte dialogKind;
  
  /**
   * 1 when every save slot is empty, which hides the first main-menu entry; menu code adds it to
   * menuIndex to map visible entries back to the full list.
   */
  public byte noRecords;
  
  public byte unusedFlag;
  
  public byte unusedFlagTwo;
  
  public static int scrollOffset;
  
  public int chapterIndex;
  
  /**
   * Pixels per frame applied by updateScroll, kept between -4 and 4; negative values scroll toward
   * the start of the text.
   */
  public static byte scrollSpeed;
  
  public int loadTotal;
  
  public int loadIndex;
  
  public int page;
  
  public boolean showHelp;
  
  public static long lastTime;
  
  public byte[] recordData;
  
  /**
   * Highlighted row in the save-slot action popup.
   */
  public static int cursor;
  
  public static boolean musicOn;
  
  private String[] labelStrings;
  
  private int[] recordWidths;
  
  private String[] choiceLabels;
  
  /**
   * When set, the save dialog draws on black and Back asks before leaving without saving;
   * clearStartNew resets it when the save-slot state is left.
   */
  public static boolean startNew;
  
  public static int[] scoreRanks;
  
  public static int arrowSize;
  
  /**
   * frameTimeSum and frameCount collect gaps between frames, and averageFrameTime holds their mean
   * over the last window of about ten frames.
   */
  public long frameTimeSum;
  
  public byte frameCount;
  
  public long averageFrameTime;
  
  public Runtime runtime;
  
  public Ui(Main midlet, Display display) {
    this.display = display;
    this.midlet = midlet;
    // State -1 with nextState -2 makes the first paint enter the logo sequence through
    // resetCounters.
    state = -1;
    nextState = -2;
    this.prevState = state;
    this.keyCount = 0;
    this.keyQueue = new int[5];
    font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    fontDefault = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
    fontHeight = font.getHeight();
    // Rows are at least 20 pixels tall, and textOffsetY centers a line of small text inside a
    // row. Example: font height 14 gives rowHeight 20, textOffsetY 3 and arrowSize 10.
    rowHeight = (byte)Math.max(20, fontHeight + 2);
    textOffsetY = rowHeight - font.getHeight() >> 1;
    arrowSize = rowHeight >> 1;
    resources = new ResourceManager();
    loaded = false;
    startNew = false;
    textPanel = new TextPanel();
    textPanel.setName(0, Texts.characterNames[0]);
    textPanel.setName(1, Texts.characterNames[4]);
    textPanel.setFont(font);
    list = new SaveSlotList();
    soundState = 0;
    musicTrack = 1;
    soundPlayer = new SoundPlayer();
    // soundState becomes 2 only if track 1 loads; otherwise it stays 0.
    if (soundPlayer.load(musicTrack, 6))
      soundState = 2; 
    this.noRecords = 0;
    setFullScreenMode(true);
    cmdBarId = ResourceManager.indexOf("cmd");
    cmdIconId = ResourceManager.indexOf("cmdIcon");
    // The soft-key bar images are kept for the whole run because drawSoftKey draws them in
    // nearly every screen.
    resources.retain(cmdBarId);
    resources.retain(cmdIconId);
    this.loadingDone = false;
    random = new Random();
    this.runtime = Runtime.getRuntime();
    // start only sets the flags read by run; no thread is created here.
    start();
  }
  
  /**
   * Drops the game canvas and every cached resource before shutdown; tickDelay calls it just
   * before stop, and it requires gameScreen to be non-null.
   */
  public void release() {
    lineTextIds = null;
    sceneIds = null;
    gameScreen.unload();
    gameScreen = null;
    resources.clear();
  }
  
  public void start() {
    this.running = true;
    this.paused = false;
  }
  
  public void stop() {
    this.running = false;
  }
  
  /**
   * Called when the canvas leaves the screen. Stops music, clears the game's pressed keys so none
   * stays held, and folds the play up to the last frame into playTime.
   */
  protected void hideNotify() {
    this.paused = true;
    if (soundEnabled)
      setSoundState((byte)2); 
    if (loaded) {
      for (int i = 3; i >= 0; i--)
        gameScreen.pressedKeys[i] = 0; 
      gameScreen.pressedCount = 0;
      GameCanvas.menuRequested = false;
      playTime += lastTime - pausedAt;
    } 
  }
  
  protected void showNotify() {
    this.paused = false;
    // Restarting the clock from now means time spent hidden is never counted.
    if (loaded)
      pausedAt = System.currentTimeMillis(); 
  }
  
  /**
   * Frame loop. repaint followed by serviceRepaints paints synchronously, so all screen logic runs
   * inside paint on this thread. While paused nothing is painted; once running is false the loop
   * ends and the midlet is destroyed.
   */
  public void run() {
    while (this.running) {
      if (!this.paused) {
        frameStart = System.currentTimeMillis();
        // Every tenth frame the collected gaps are averaged and the sums restarted.
        if (frameTick % 10 == 0 && this.frameCount > 0) {
          this.averageFrameTime = this.frameTimeSum / this.frameCount;
          this.frameTimeSum = 0L;
          this.frameCount = 0;
        } 
        // Gaps of zero or less, as when the clock has not moved, are not counted.
        if (frameStart - lastTime > 0L) {
          this.frameTimeSum += frameStart - lastTime;
          this.frameCount++;
        } 
        lastTime = frameStart;
        repaint();
        serviceRepaints();
        // While resources are loading, frames run without throttling.
        if (!this.loadingDone) {
          // Pacing: each frame lasts at least 52 ms and is followed by a 10 ms sleep, so frames
          // take about 62 ms or more, roughly 16 frames per second at most.
          while (System.currentTimeMillis() - frameStart < 52L)
            Thread.yield();  
          try {
            Thread.sleep(10L);
          } catch (Exception ex) {}
        } 
      } 
    } 
    this.midlet.destroyApp(true);
  }
  
  /**
   * Entry step of a transition. With nothing pending it returns early. Otherwise it resets
   * frameTick and runs the entry hook of nextState while state still holds the old value, so hooks
   * such as enterTitle, enterMenu and startGame can check where they came from, then records
   * prevState and state.
   */
  public void updateState() {
    // This runs before the equality test, so gameScreen.save is called on every frame in which
    // nextState is the game state and a session is loaded, not only on the frame of the switch.
    if (nextState == -7 && loaded)
      gameScreen.save(); 
    if (nextState == state)
      return; 
    // Leaving the game clears its pressed keys and menu request so none of them is still active
    // when the game resumes.
    if (state == -7) {
      for (int i = 3; i >= 0; i--)
        gameScreen.pressedKeys[i] = 0; 
      gameScreen.pressedCount = 0;
      GameCanvas.menuRequested = false;
    } 
    frameTick = 0;
    switch (nextState) {
      case -11:
        initRecordList();
        break;
      case -9:
        armDelay();
        break;
      case -8:
        setupQuitPrompt();
        break;
      case -7:
        startGame();
        break;
      case -6:
        enterMenu();
        break;
      case -5:
        enterTitle();
        break;
      case -4:
        loadResources();
        break;
      case -3:
        beginPrompt();
        break;
      case -2:
        resetCounters();
        break;
      case 1:
        showControls();
        break;
      case 2:
        enterOptions();
        break;
      case 3:
        enterIntro();
        break;
      case 4:
        showVersion();
        break;
    } 
    this.prevState = state;
    state = nextState;
  }
  
  /**
   * Runs one frame of logic for the current state; frameTick counts from 0 to 2520 and then
   * restarts at 0.
   */
  public void tick() {
    if (frameTick < 2520) {
      frameTick++;
    } else {
      frameTick = 0;
    } 
    switch (state) {
      case -11:
        tickRecordView();
        break;
      case -9:
        tickDelay();
        break;
      case -8:
        tickQuit();
        break;
      case -7:
        tickGame();
        break;
      case -6:
        menuTick();
        break;
      case -5:
        titleTick();
        break;
      case -4:
        advanceLoad();
        break;
      case -3:
        countDown();
        break;
      case -2:
        loadLogo();
        break;
      case 1:
        tickControls();
        break;
      case 2:
        tickOptions();
        break;
      case 3:
        tickIntro();
        break;
      case 4:
        tickVersion();
        break;
    } 
  }
  
  /**
   * One whole frame in a fixed order: input, exit hook of the old state, entry hook of the new
   * one, logic, then drawing. Input is handled before the transition, so a key is seen by the old
   * state's handler, while drawing already uses the new state.
   */
  protected void paint(Graphics g) {
    processInput();
    handleStateChange();
    updateState();
    tick();
    switch (state) {
      case -11:
        drawRecordView(g);
        break;
      case -8:
        drawQuitPrompt(g);
        break;
      case -7:
        drawGame(g);
        break;
      case -6:
        drawMenu(g);
        break;
      case -5:
        drawTitle(g);
        break;
      case -4:
        drawLoading(g);
        break;
      case -3:
        drawSoundPrompt(g);
        break;
      case -2:
        drawLogo(g);
        break;
      case 1:
        drawControls(g);
        break;
      case 2:
        drawOptions(g);
        break;
      case 3:
        drawIntro(g);
        break;
      case 4:
        drawVersion(g);
        break;
    } 
    // Paints black over anything right of x 240 or below y 320 when the real screen is larger; on
    // a smaller screen the widths are zero or negative and nothing is drawn.
    g.setClip(0, 0, getWidth(), getHeight());
    g.setColor(0);
    g.fillRect(240, 0, getWidth() - 240, 
        getHeight());
    g.fillRect(0, 320, getWidth(), 
        getHeight() - 320);
    System.gc();
  }
  
  /**
   * Exit hook of a transition, run before updateState so the old state's resources are released
   * before the new state looks up and retains its own. Example: leaving the sound question runs
   * loadSaveData, and only then does entering the loading state run loadResources.
   */
  public void handleStateChange() {
    if (nextState == state)
      return; 
    switch (state) {
      case -11:
        clearStartNew();
        break;
      case -7:
        exitGame();
        break;
      case -6:
        exitMenu();
        break;
      case -5:
        checkRecords();
        break;
      case -4:
        endLoading();
        break;
      case -3:
        loadSaveData();
        break;
      case -2:
        unloadLogo();
        break;
      case 3:
        exitIntro();
        break;
    } 
  }
  
  /**
   * Runs on the event thread and only records the key; paint handles it on the frame thread.
   */
  public void keyPressed(int key) {
    this.heldKey = KeyMap.map(key);
  }
  
  public void keyReleased(int key) {
    if (this.keyCount < 5)
      this.keyQueue[this.keyCount++] = KeyMap.map(key); 
  }
  
  /**
   * Passes the recorded press to the current state's handler. Recorded releases go only to the
   * game and intro states, and every other state drops them. Both records are cleared at the end,
   * so each event is handled once.
   */
  public void processInput() {
    this.inputIndex = 0;
    switch (state) {
      case -11:
        if (this.heldKey > -1)
          onRecordKey(this.heldKey); 
        break;
      case -8:
        if (this.heldKey > -1)
          onExitKey(this.heldKey); 
        break;
      case -7:
        if (this.heldKey > -1)
          forwardKeyToGame(this.heldKey); 
        while (this.inputIndex < this.keyCount)
          forwardKeyUpToGame(this.keyQueue[this.inputIndex++]); 
        break;
      case -6:
        if (this.heldKey > -1)
          onMenuKey(this.heldKey); 
        break;
      case -5:
        if (this.heldKey > -1)
          onStartKey(this.heldKey); 
        break;
      case -3:
        if (this.heldKey > -1)
          onSoundKey(this.heldKey); 
        break;
      case -2:
        if (this.heldKey > -1)
          onLogoKey(this.heldKey); 
        break;
      case 1:
        if (this.heldKey > -1)
          onControlsKey(this.heldKey); 
        break;
      case 2:
        if (this.heldKey > -1)
          onOptionKey(this.heldKey); 
        break;
      case 3:
        if (this.heldKey > -1)
          onIntroKey(this.heldKey); 
        while (this.inputIndex < this.keyCount)
          onIntroRelease(this.keyQueue[this.inputIndex++]); 
        break;
      case 4:
        if (this.heldKey > -1)
          onVersionKey(this.heldKey); 
        break;
    } 
    this.keyCount = 0;
    this.heldKey = -1;
  }
  
  private void resetCounters() {
    stateTimer = 0;
    backgroundId = -1;
  }
  
  /**
   * Shows images named Logo1, Logo2 and so on for 30 frames each, freeing the previous one before
   * loading the next. Example: at stateTimer 60 it loads Logo3. The first name with no image ends
   * the sequence by switching to the sound question.
   */
  private void loadLogo() {
    if (stateTimer % 30 == 0) {
      if (backgroundId > -1) {
        ResourceManager.unload(backgroundId);
        ResourceManager.collect();
        backgroundId = -1;
      } 
      backgroundId = ResourceManager.indexOf("Logo" + (stateTimer / 30 + 1));
      resources.retain(backgroundId);
      if (ResourceManager.images[backgroundId] == null)
        nextState = -3; 
    } 
    stateTimer++;
  }
  
  /**
   * Centres the logo on a white background; anchor 20 is TOP | LEFT.
   */
  private void drawLogo(Graphics g) {
    if (ResourceManager.images[backgroundId] == null)
      return; 
    g.setColor(16777215);
    g.fillRect(0, 0, 240, 320);
    g.drawImage(ResourceManager.images[backgroundId], 240 - ResourceManager.images[backgroundId].getWidth() >> 1, 320 - ResourceManager.images[backgroundId].getHeight() >> 1, 20);
  }
  
  private void unloadLogo() {
    ResourceManager.unload(backgroundId);
    ResourceManager.collect();
    backgroundId = -1;
  }
  
  private void onLogoKey(int key) {}
  
  /**
   * Entry hook of the loading state. It looks up the ids of images used in play and in the
   * save-slot rows, then sets loadingDone so run stops pacing frames while advanceLoad works
   * through the resources.
   */
  private void loadResources() {
    this.loadTotal = ResourceManager.count + 2;
    this.loadIndex = 0;
    lastSceneId = 3;
    loadStep = 0;
    itemId = ResourceManager.indexOf("item");
    miniMapId = ResourceManager.indexOf("miniMap");
    miniMapIconId = ResourceManager.indexOf("miniMapIcon");
    ui0Id = ResourceManager.indexOf("ui0");
    ui2Id = ResourceManager.indexOf("ui2");
    numberOneId = ResourceManager.indexOf("n1");
    numberTwoId = ResourceManager.indexOf("n2");
    numberThreeId = ResourceManager.indexOf("n3");
    levelUpId = ResourceManager.indexOf("levelup");
    wordOneId = ResourceManager.indexOf("word1");
    questLabelId = ResourceManager.indexOf("questlabel");
    imageIds = new int[ResourceNames.iconNames.length];
    for (int i = ResourceNames.iconNames.length - 1; i >= 0; i--)
      imageIds[i] = ResourceManager.indexOf(ResourceNames.iconNames[i]); 
    this.loadingDone = true;
  }
  
  private void endLoading() {
    this.loadingDone = false;
  }
  
  private void advanceLoad() {
    // Loads one resource per frame, indices 0 through count inclusive. The frame after the last
    // one builds the GameCanvas and moves to the title.
    if (this.loadIndex <= ResourceManager.count) {
      resources.load(this.loadIndex);
      this.loadIndex++;
    } else {
      gameScreen = new GameCanvas(this);
      nextState = -5;
    } 
  }
  
  /**
   * Progress is loadIndex over count; Math.max keeps the ratio at or below 1 on the final frames,
   * where loadIndex goes past count.
   */
  private void drawLoading(Graphics g) {
    g.setClip(0, 0, 240, 320);
    g.setColor(0);
    g.fillRect(0, 0, 240, 320);
    g.setFont(font);
    Draw.drawProgress(g, this.loadIndex, Math.max(this.loadIndex, ResourceManager.count));
  }
  
  /**
   * Entry hook of the sound question: preselects yes, and a stateTimer of 0 means no fade is
   * drawn.
   */
  private void beginPrompt() {
    stateTimer = 0;
    soundEnabled = true;
  }
  
  private void countDown() {
    if (stateTimer > 0)
      stateTimer--; 
  }
  
  private void drawSoundPrompt(Graphics g) {
    g.setFont(font);
    // Until stateTimer reaches 0 only a fade is drawn. After that the question appears, with the
    // current choice in white and the other in dark grey.
    if (stateTimer > 0) {
      Draw.drawFade(g, 0, 0, 240, 320, 0, stateTimer);
    } else {
      g.setColor(0);
      g.fillRect(0, 0, 240, 320);
      g.setColor(16777215);
      g.drawString("是否打開聲音？", 120, 152, 33);
      if (soundEnabled) {
        g.drawString("是", 60, 168, 17);
        g.setColor(4473924);
        g.drawString("否", 180, 168, 17);
      } else {
        g.drawString("否", 180, 168, 17);
        g.setColor(4473924);
        g.drawString("是", 60, 168, 17);
      } 
    } 
  }
  
  /**
   * Exit hook of the sound question. It opens the record store and reads record 1, the settings,
   * and record 2, five 10-byte save slots, creating either one when it is missing. The volume
   * follows the answer: yes restores the stored volume, using 6 when it was 0, and no forces 0 and
   * writes it back.
   */
  private void loadSaveData() {
    saveStore = new SaveStore("MonkeyKing");
    saveData = saveStore.read(1);
    if (saveData == null) {
      saveData = new byte[2];
      if (soundEnabled) {
        volume = 6;
      } else {
        volume = 0;
      } 
      saveData[0] = volume;
      saveData[1] = 1;
      musicOn = true;
      saveStore.write(1, saveData);
    } else {
      if (soundEnabled) {
        volume = saveData[0];
        if (volume == 0)
          volume = 6; 
      } else {
        volume = 0;
        saveData[0] = volume;
        saveStore.write(1, saveData);
      } 
      if (saveData[1] == 1) {
        musicOn = true;
      } else {
        musicOn = false;
      } 
    } 
    // A missing slot record is created as 50 zero bytes, which fillRecordText and checkRecords
    // treat as five empty slots.
    this.recordData = saveStore.read(2);
    if (this.recordData == null) {
      this.recordData = new byte[50];
      saveStore.write(2, this.recordData);
    } 
    soundPlayer.setVolume(volume);
  }
  
  /**
   * Key 4 selects the option drawn on the left, yes, and key 6 the one on the right, no; key 5 or
   * 10 confirms by moving to the loading state.
   */
  private void onSoundKey(int key) {
    if (stateTimer != 0)
      return; 
    switch (key) {
      case 4:
        if (!soundEnabled)
          soundEnabled = true; 
        break;
      case 5:
      case 10:
        nextState = -4;
        break;
      case 6:
        if (soundEnabled)
          soundEnabled = false; 
        break;
    } 
  }
  
  /**
   * Entry hook of the title. It frees the previous background, retains the three title images and
   * reloads music track 1; coming from loading it fades in over 8 frames.
   */
  private void enterTitle() {
    if (backgroundId > -1) {
      ResourceManager.unload(backgroundId);
      ResourceManager.collect();
    } 
    backgroundId = ResourceManager.indexOf("title_bg");
    titleTwoId = ResourceManager.indexOf("title_2");
    titleOneId = ResourceManager.indexOf("title_1");
    resources.retain(backgroundId);
    resources.retain(titleTwoId);
    resources.retain(titleOneId);
    musicTrack = 1;
    if (soundPlayer.load(musicTrack, 6))
      soundState = 2; 
    if (state == -4) {
      stateTimer = -8;
    } else {
      stateTimer = 0;
    } 
    // Returning from a game discards that GameCanvas and builds a fresh one, so a later new game
    // or load starts clean.
    if (loaded) {
      if (gameScreen != null)
        gameScreen.unload(); 
      gameScreen = null;
      gameScreen = new GameCanvas(this);
      loaded = false;
    } 
  }
  
  /**
   * Starts looping music unless it is already playing, and counts a fade-in up toward 0.
   */
  private void titleTick() {
    setSoundState((byte)1);
    if (stateTimer < 0)
      stateTimer++; 
  }
  
  private void drawTitle(Graphics g) {
    if (ResourceManager.images[backgroundId] != null) {
      g.drawImage(ResourceManager.images[backgroundId], 0, 0, 0);
    } else {
      g.setClip(0, 0, 240, 320);
      g.setColor(0);
      g.fillRect(0, 0, 240, 320);
    } 
    // Anchor 17 is TOP | HCENTER and anchor 33 is BOTTOM | HCENTER, placing one title image at the
    // top centre and the other at the bottom centre.
    if (ResourceManager.images[titleOneId] != null)
      g.drawImage(ResourceManager.images[titleOneId], 120, 0, 17); 
    if (ResourceManager.images[titleTwoId] != null)
      g.drawImage(ResourceManager.images[titleTwoId], 120, 320, 33); 
  }
  
  /**
   * Exit hook of the title: noRecords stays 1 unless some slot's header byte, byte 0 of its 10
   * bytes, is positive.
   */
  private void checkRecords() {
    this.noRecords = 1;
    for (int i = 4; i >= 0; i--) {
      if (this.recordData[i * 10] > 0) {
        this.noRecords = 0;
        break;
      } 
    } 
  }
  
  private void onStartKey(int key) {
    nextState = -6;
  }
  
  /**
   * Entry hook of the menu. Coming from the title it starts the slide animation. Example: with a
   * 120-pixel lower title image, stepHeight = 200 / 10 = 20 and menuSteps = 200 / 20 = 10 frames.
   * From any other state the menu appears at once in its idle phase.
   */
  private void enterMenu() {
    if (menuId == -1) {
      menuId = ResourceManager.indexOf("menu");
      resources.retain(menuId);
    } 
    if (menuBgId == -1) {
      menuBgId = ResourceManager.indexOf("menu_bg");
      resources.retain(menuBgId);
    } 
    this.showHelp = false;
    this.confirmed = false;
    if (state == -5) {
      this.menuIndex = 0;
      stateTimer = 0;
      this.menuPhase = 0;
      this.stepHeight = (320 - ResourceManager.images[titleTwoId].getHeight()) / 10;
      this
        .menuSteps = Math.max(26, 320 - ResourceManager.images[titleTwoId].getHeight()) / 
        this.stepHeight;
      this.animSteps = this.menuSteps;
    } else {
      this.menuPhase = 2;
      this.animSteps = 0;
      this.menuSteps = Texts.mainMenuItems.length;
    } 
  }
  
  /**
   * Advances the menu animation one frame. Phase 0 ends by sizing phase 1 as two frames per
   * visible entry plus 3, for example 13 frames for five entries; phase 1 ends in the idle phase;
   * phase 3 ends by acting on the chosen entry.
   */
  private void menuTick() {
    setSoundState((byte)1);
    if (stateTimer > 0) {
      stateTimer--;
      if (stateTimer == 1)
        nextState = this.returnState; 
    } else if (stateTimer < 0) {
      stateTimer++;
    } 
    if (this.animSteps > 0) {
      this.animSteps--;
      if (this.animSteps == 0) {
        if (this.menuPhase == 0) {
          this.menuSteps = 2 * (Texts.mainMenuItems.length - this.noRecords) + 3;
          this.animSteps = this.menuSteps;
          this.menuPhase = 1;
        } else if (this.menuPhase == 1) {
          this.menuSteps = Texts.mainMenuItems.length - this.noRecords;
          this.animSteps = 0;
          this.menuPhase = 2;
        } else if (this.menuPhase == 3 && this.confirmed) {
          // Adding noRecords maps the visible index back to the full list: when the first entry is
          // hidden, menuIndex 0 means case 1. Case 0 opens the slot list for loading, 1 starts a
          // new game after a fade, 2 opens volume, 3 controls and 4 the version text.
          switch (this.menuIndex + this.noRecords) {
            case 0:
              this.pendingLoad = true;
              this.returnState = -11;
              this.dialogKind = 1;
              nextState = this.returnState;
              break;
            case 1:
              // New game: the intro starts once the fade-out completes.
              this.pendingLoad = false;
              this.returnState = 3;
              stateTimer = 7;
              // Play time restarts at zero, counted from the current frame.
              playTime = 0L;
              pausedAt = lastTime;
              break;
            case 2:
              this.returnState = 2;
              nextState = this.returnState;
              break;
            case 3:
              this.returnState = 1;
              nextState = this.returnState;
              break;
            case 4:
              this.returnState = 4;
              nextState = this.returnState;
              break;
          } 
        } 
      } 
    } 
  }
  
  /**
   * Draws the title images and then the entries from two strip images. Rows are 32 pixels apart
   * from y 124, or from y 97 when the first entry is shown. The frame strip holds a 27-pixel row
   * frame with its highlighted form 58 pixels down. The label strip holds 16-pixel labels, with
   * the highlighted labels starting height / 32 rows down, in the lower half. Other screens also
   * use this as their backdrop.
   */
  private void drawMenu(Graphics g) {
    // Nothing is drawn while a switch to the game is pending, because startGame unloads the menu
    // images.
    if (nextState == -7)
      return; 
    if (ResourceManager.images[backgroundId] != null) {
      g.drawImage(ResourceManager.images[backgroundId], 0, 0, 0);
    } else {
      g.setClip(0, 0, 240, 320);
      g.setColor(0);
      g.fillRect(0, 0, 240, 320);
    } 
    if (this.menuPhase == 0) {
      // Phase 0 slides the upper image down and the lower image up by stepHeight per elapsed
      // frame.
      g.drawImage(ResourceManager.images[titleOneId], 120, 
          (this.menuSteps - this.animSteps) * (this.stepHeight / 
          ((320 - ResourceManager.images[titleTwoId].getHeight()) / 26) + 1), 17);
      g.drawImage(ResourceManager.images[titleTwoId], 120, 320 - 
          Math.max(0, this.menuSteps - this.animSteps) * this.stepHeight, 33);
    } else {
      g.drawImage(ResourceManager.images[titleOneId], 120, 26, 17);
      g.drawImage(ResourceManager.images[titleTwoId], 120, 0, 17);
      if (this.menuPhase > 0) {
        int dx = 240 - ResourceManager.images[menuBgId].getWidth() >> 1;
        int dx2 = 240 - ResourceManager.images[menuId].getWidth() >> 1;
        int m = this.menuSteps - this.animSteps >> 1;
        int l = Math.min(Texts.mainMenuItems.length - this.noRecords, m);
        if (this.menuPhase > 1)
          l = Texts.mainMenuItems.length - this.noRecords; 
        for (int k = 0; k < l; k++) {
          int j = 124 + k * 32;
          if (this.noRecords == 0)
            j -= 27; 
          int j2 = j + 5;
          if (this.menuPhase == 1) {
            // In phase 1 the slice drawn for entry k depends on how far the elapsed count
            // menuSteps - animSteps is past 2k: exactly 2k gives an 11-pixel slice, 2k + 2 a
            // 20-pixel slice, anything else the full frame.
            if (this.menuSteps - k * 2 - this.animSteps == 0) {
              g.setClip(dx, j + 8, 164, 11);
              g.drawImage(ResourceManager.images[menuBgId], dx, 
                  j - 47 + 8, 0);
            } else if (this.menuSteps - k * 2 - this.animSteps == 2) {
              g.setClip(dx, j + 3, 164, 20);
              g.drawImage(ResourceManager.images[menuBgId], dx, 
                  j - 27 + 3, 0);
            } else if (k == this.menuIndex) {
              g.setClip(dx, j, 164, 27);
              g.drawImage(ResourceManager.images[menuBgId], dx, j - 58, 0);
              g.setClip(dx2, j2, 86, 16);
              g.drawImage(ResourceManager.images[menuId], dx2, j2 - 16 * (k + (ResourceManager.images[menuId]
                  .getHeight() >> 5) + this.noRecords), 0);
            } else {
              g.setClip(dx, j, 164, 27);
              g.drawImage(ResourceManager.images[menuBgId], dx, j, 0);
              g.setClip(dx2, j2, 86, 16);
              g.drawImage(ResourceManager.images[menuId], dx2, j2 - 16 * (k + this.noRecords), 0);
            } 
          } else if (k == this.menuIndex & this.animSteps % 2 == 0) {
            g.setClip(dx, j, 164, 27);
            g.drawImage(ResourceManager.images[menuBgId], dx, j - 58, 0);
            g.setClip(dx2, j2, 86, 16);
            g.drawImage(ResourceManager.images[menuId], dx2, j2 - 16 * (k + (ResourceManager.images[menuId]
                  .getHeight() >> 5) + this.noRecords), 0);
          } else {
            g.setClip(dx, j, 164, 27);
            g.drawImage(ResourceManager.images[menuBgId], dx, j, 0);
            g.setClip(dx2, j2, 86, 16);
            g.drawImage(ResourceManager.images[menuId], dx2, j2 - 16 * (k + this.noRecords), 0);
          } 
        } 
      } 
    } 
    if (this.showHelp) {
      Draw.window(g, x, y, CANVAS_WIDTH, CANVAS_HEIGHT);
      g.setFont(font);
      g.setColor(16514043);
      g.drawString(Texts.titleTexts[31], x + (CANVAS_WIDTH >> 1), y + (20 - fontHeight >> 1), 17);
      textPanel.draw(g, x + (padding << 1), y + 20 + 20 + 
          padding - scrollOffset);
    } 
    if (this.menuPhase == 2) {
      drawSoftKey(g, (byte)2);
      if (this.showHelp) {
        drawSoftKey(g, (byte)1);
      } else {
        drawSoftKey(g, (byte)6);
      } 
    } 
    // A non-zero stateTimer overlays the fade on top of everything else.
    if (stateTimer != 0)
      Draw.drawFade(g, 0, 0, 240, 320, 0, stateTimer); 
  }
  
  private void exitMenu() {}
  
  /**
   * Keys are ignored during a fade and while the title images slide, and any key during the entry
   * reveal jumps to the idle phase. When idle, keys 2 and 8 move within the visible entries, key 5
   * starts the 6-frame confirmation blink and key 11 opens the quit question.
   */
  private void onMenuKey(int key) {
    if (stateTimer != 0)
      return; 
    if (this.menuPhase < 1) {
      if (this.animSteps > 0)
        return; 
    } else if (this.menuPhase < 2) {
      this.menuPhase = 2;
      this.animSteps = 0;
      this.menuSteps = Texts.mainMenuItems.length;
      return;
    } 
    switch (key) {
      case 2:
        if (this.showHelp) {
          scroll(true);
          break;
        } 
        if (this.menuPhase == 2 && this.menuIndex > 0) {
          this.menuIndex--;
          gameScreen.playSound(17);
        } 
        break;
      case 5:
        if (this.showHelp) {
          this.showHelp = false;
          try {
            this.midlet.platformRequest("");
          } catch (Exception ex) {}
          return;
        } 
        if (this.menuPhase == 2) {
          this.confirmed = true;
          this.menuPhase = 3;
          this.menuSteps = 6;
          this.animSteps = this.menuSteps;
          gameScreen.playSound(18);
        } 
        break;
      case 8:
        if (this.showHelp) {
          scroll(false);
          break;
        } 
        if (this.menuPhase == 2 && this.menuIndex < Texts.mainMenuItems.length - this.noRecords - 1) {
          this.menuIndex++;
          gameScreen.playSound(17);
        } 
        break;
      case 11:
        nextState = -8;
        break;
    } 
  }
  
  /**
   * Entry hook of the save-slot screen. It sizes the shared text panel for the confirmation popup,
   * builds the list of five two-row entries and fills each with its description and play-time
   * text. recordWidths[0] is the room left for the description after the header label;
   * recordWidths[1] is the width of the text 88:88:88.
   */
  private void initRecordList() {
    stateTimer = 0;
    textPanel.setSize(114 - (padding << 1), rowHeight << 1);
    textPanel.setColor(0);
    this.subMode = 0;
    list.setup(CANVAS_WIDTH - (padding << 2), CANVAS_HEIGHT - 20 - 20 - (padding << 2), font, CANVAS_WIDTH - (
        padding << 1), rowHeight << 1, padding, 2);
    this.labelStrings = new String[2];
    this.recordWidths = new int[2];
    this.recordWidths[0] = CANVAS_WIDTH - padding * 7 - rowHeight - font.stringWidth(Texts.statNames[0] + "88");
    this.recordWidths[1] = font.stringWidth("88:88:88");
    for (int i = 0; i < 5; i++) {
      fillRecordText(this.labelStrings, i);
      list.add(0, this.labelStrings, this.recordWidths);
    } 
  }
  
  private void tickRecordView() {
    setSoundState((byte)1);
    if (this.subMode == 2)
      updateScroll(); 
  }
  
  /**
   * The backdrop depends on context: black when startNew is set, the game's background during a
   * session, otherwise the main menu. The counter shows selected + 1 out of 5, and visible rows
   * from list.top are drawn with the selected one highlighted.
   */
  private void drawRecordView(Graphics g) {
    if (loaded) {
      if (startNew) {
        g.setClip(0, 0, 240, 320);
        g.setColor(0);
        g.fillRect(0, 0, 240, 320);
      } else {
        gameScreen.drawBackground(g);
      } 
    } else {
      drawMenu(g);
    } 
    g.setClip(0, 0, 240, 320);
    g.setFont(font);
    Draw.window(g, x, y, CANVAS_WIDTH, CANVAS_HEIGHT);
    g.setColor(16514043);
    g.drawString(Texts.saveLoadOptions[this.dialogKind], x + (CANVAS_WIDTH >> 1), y + (20 - fontHeight >> 1), 17);
    int infoY = y + 20;
    g.drawString((list.selected + 1) + "/" + 5, x + CANVAS_WIDTH - (padding << 1), infoY + (20 - fontHeight >> 1), 24);
    int listY = infoY + (20 + padding);
    for (int row = Math.min(list.visibleRows, list.size) - 1; row >= 0; row--) {
      boolean selected;
      int slot = row + list.top;
      if (slot == list.selected) {
        selected = true;
      } else {
        selected = false;
      } 
      g.setClip(0, 0, 240, 320);
      drawRecordRow(g, x + (padding << 1), listY + row * ((rowHeight << 1) + padding), slot, selected);
    } 
    if (this.subMode == 1) {
      int boxW = 114;
      // The choice box grows by one row per option below a 20-pixel title band. cursor picks
      // the highlighted row.
      int boxH = 20 + rowHeight * this.choiceLabels.length;
      int bx = x + (CANVAS_WIDTH - boxW >> 1);
      int by = y + (CANVAS_HEIGHT - boxH >> 1);
      g.setClip(0, 0, 240, 320);
      Draw.popup(g, bx, by, boxH);
      g.setColor(8308732);
      // Highlight bar inset 2 pixels inside the cursor's row, below the 20-pixel title band.
      g.fillRect(bx + 2, by + 20 + cursor * rowHeight + 2, boxW - 4, rowHeight - 4);
      g.setColor(0);
      for (int i = this.choiceLabels.length - 1; i >= 0; i--)
        g.drawString(this.choiceLabels[i], bx + (boxW >> 1), by + 20 + i * rowHeight + textOffsetY, 17); 
    } else if (this.subMode == 2) {
      int boxW = 114;
      // The confirmation popup holds two text rows; the clip keeps the scrolled text inside it.
      int boxH = 20 + (rowHeight << 1) + (padding << 1);
      int bx = x + (CANVAS_WIDTH - boxW >> 1);
      int by = y + (CANVAS_HEIGHT - boxH >> 1);
      g.setClip(0, 0, 240, 320);
      Draw.popup(g, bx, by, boxH);
      g.setClip(bx + padding, by + 20 + padding, boxW - (
          padding << 1), rowHeight << 1);
      textPanel.draw(g, bx + padding, by + 20 + padding - scrollOffset);
    } 
    drawSoftKey(g, (byte)2);
    if (this.subMode == 2) {
      drawSoftKey(g, (byte)1);
    } else {
      drawSoftKey(g, (byte)6);
    } 
  }
  
  /**
   * Writes the selected slot: byte 0 from GameConfig.header[0], bytes 1 to 8 playTime with the
   * lowest byte first, byte 9 the encoded area index. Example: slot 2 starts at offset 20, and a
   * playTime of 3,723,000 ms puts its low byte 0xF8 at offset 21.
   */
  private void saveRecord() {
    int offset = list.selected * 10;
    this.recordData[offset] = GameConfig.header[0];
    for (int i = 7; i >= 0; i--)
      this.recordData[offset + 1 + i] = (byte)(playTime >>> (i << 3) & 0xFFL); 
    this.recordData[offset + 9] = ByteCodec.encode(GameCanvas.areaIndex);
    saveStore.write(2, this.recordData);
    refreshRecord(list.selected);
  }
  
  /**
   * Rebuilds a row's two text ids after its bytes change, so the list shows the new description
   * and time.
   */
  private void refreshRecord(int slot) {
    String[] labels = new String[2];
    fillRecordText(labels, slot);
    list.entries[slot].textIds[0] = list.addText(labels[0], 
        this.recordWidths[0]);
    list.entries[slot].textIds[1] = list.addText(labels[1], 
        this.recordWidths[1]);
  }
  
  // Each slot takes 10 bytes: a header byte, the play time in 8 bytes and a description index.
  private void fillRecordText(String[] out, int index) {
    int i = index * 10;
    long total = 0L;
    // A zero header byte marks an empty slot, shown with zero time and a blank description.
    if (this.recordData[i] == 0) {
      out[1] = "0:00:00";
      out[0] = " ";
    } else {
      // Rebuilds the lowest-byte-first play time from byte 8 down to byte 1; adding 256 and
      // masking with 0xFF turns each signed byte into 0 to 255.
      for (int k = 7; k >= 0; k--)
        total = (total << 8) + (this.recordData[i + 1 + k] + 256 & 0xFF);
      // Formats h:mm:ss with the hours taken modulo 60. Example: 3,723,000 ms gives 1:02:03.
      out[1] = total / 3600000L % 60L + ":";
      long m = total / 60000L % 60L;
      if (m >= 10L) {
        out[1] = out[1] + m + ":";
      } else {
        out[1] = out[1] + "0" + m + ":";
      } 
      m = total / 1000L % 60L;
      if (m >= 10L) {
        out[1] = out[1] + m;
      } else {
        out[1] = out[1] + "0" + m;
      } 
      // Byte 9 indexes Texts.descriptions, so it must hold a valid non-negative index.
      out[0] = Texts.descriptions[this.recordData[i + 9]];
    } 
  }
  
  private void clearStartNew() {
    startNew = false;
  }
  
  /**
   * Handles keys on the three layers of the save-slot screen. Keys 2 and 8 move in the slot list
   * or the action popup; key 5 goes one layer deeper or carries out a confirmed action; key 10
   * confirms only on the text layer; key 11 goes back one layer or leaves the screen.
   */
  private void onRecordKey(int key) {
    if (stateTimer != 0)
      return; 
    switch (key) {
      case 2:
        if (this.subMode == 0) {
          list.move(key);
          gameScreen.playSound(17);
        } else if (this.subMode == 1 && cursor > 0) {
          cursor--;
          gameScreen.playSound(17);
        } 
        break;
      case 5:
        if (this.subMode == 0) {
          this.choiceLabels = null;
          // A save dialog offers save and the entry at saveLoadOptions[3], plus the option that
          // clears a slot when the slot is occupied. A load dialog offers only saveLoadOptions[3]
          // for an empty slot and load plus saveLoadOptions[3] otherwise. cursor starts on that
          // last entry.
          if (this.dialogKind == 0) {
            if (this.recordData[list.selected * 10] == 0) {
              cursor = 1;
              this.choiceLabels = new String[2];
              this.choiceLabels[0] = Texts.saveLoadOptions[0];
              this.choiceLabels[1] = Texts.saveLoadOptions[3];
            } else {
              cursor = 2;
              this.choiceLabels = new String[3];
              this.choiceLabels[0] = Texts.saveLoadOptions[0];
              this.choiceLabels[1] = Texts.saveLoadOptions[2];
              this.choiceLabels[2] = Texts.saveLoadOptions[3];
            } 
          } else if (this.dialogKind == 1) {
            if (this.recordData[list.selected * 10] == 0) {
              cursor = 0;
              this.choiceLabels = new String[1];
              this.choiceLabels[0] = Texts.saveLoadOptions[3];
            } else {
              cursor = 1;
              this.choiceLabels = new String[2];
              this.choiceLabels[0] = Texts.saveLoadOptions[1];
              this.choiceLabels[1] = Texts.saveLoadOptions[3];
            } 
          } 
          this.subMode = 1;
        } else if (this.subMode == 1) {
          // Picking an action shows its confirmation text, saveLoadOptions 4, 5 or 6; the
          // remaining entry returns to the slot list.
          if (this.choiceLabels[cursor].equals(Texts.saveLoadOptions[0])) {
            scrollOffset = 0;
            textPanel.setText(Texts.saveLoadOptions[4]);
            this.subMode = 2;
          } else if (this.choiceLabels[cursor].equals(Texts.saveLoadOptions[1])) {
            scrollOffset = 0;
            textPanel.setText(Texts.saveLoadOptions[5]);
            this.subMode = 2;
          } else if (this.choiceLabels[cursor].equals(Texts.saveLoadOptions[2])) {
            scrollOffset = 0;
            textPanel.setText(Texts.saveLoadOptions[6]);
            this.subMode = 2;
          } else {
            this.subMode = 0;
          } 
        } else if (this.subMode == 2) {
          // No action list means the leave-without-saving question is open, and confirming it
          // returns to the title.
          if (this.choiceLabels == null) {
            nextState = -5;
            break;
          } 
          if (this.choiceLabels[cursor].equals(Texts.saveLoadOptions[0])) {
            // Folds the time since pausedAt into playTime before writing, so the stored time is up
            // to date.
            playTime += lastTime - pausedAt;
            pausedAt = lastTime;
            GameCanvas.saveSlot(3 + list.selected);
            gameScreen.playSound(11);
            saveRecord();
            this.subMode = 0;
          } else if (this.choiceLabels[cursor].equals(Texts.saveLoadOptions[1])) {
            // Loading sets pendingLoad and clears loaded, so startGame resets the game and reads
            // the slot instead of resuming or starting fresh.
            if (loaded)
              GameConfig.clear(); 
            loaded = false;
            this.pendingLoad = true;
            nextState = -7;
            gameScreen.state = 40;
            gameScreen.playSound(18);
          } else if (this.choiceLabels[cursor].equals(Texts.saveLoadOptions[2])) {
            // Clearing only zeroes the header byte; the other nine bytes stay but the slot now
            // reads as empty.
            this.recordData[list.selected * 10] = 0;
            refreshRecord(list.selected);
            saveStore.write(2, this.recordData);
            this.subMode = 0;
            gameScreen.playSound(18);
          } 
        } 
        break;
      case 8:
        if (this.subMode == 0) {
          list.move(key);
          gameScreen.playSound(17);
        } else if (this.subMode == 1 && cursor < this.choiceLabels.length - 1) {
          cursor++;
          gameScreen.playSound(17);
        } 
        break;
      case 10:
        if (this.subMode == 2)
          onRecordKey(5); 
        break;
      case 11:
        if (this.subMode == 0) {
          if (this.dialogKind == 0) {
            // Leaving a save dialog opened with startNew asks first, marking the text layer with a
            // null action list; otherwise it returns to the game with game state 41.
            if (startNew) {
              resetScroll();
              textPanel.setText("不用保存嗎？");
              this.subMode = 2;
              this.choiceLabels = null;
            } else {
              nextState = -7;
              gameScreen.state = 41;
            } 
          } else if (this.dialogKind == 1) {
            // Back from a load dialog returns to a running game, with extra handling for game
            // events 42 and 50, or else to the main menu.
            if (loaded) {
              nextState = -7;
              if (gameScreen.eventId == 42) {
                gameScreen.state = 44;
              } else if (gameScreen.eventId == 50) {
                gameScreen.dialogs.show();
              } 
            } else {
              this.returnState = -6;
              nextState = this.returnState;
              gameScreen.state = 41;
            } 
          } 
        } else if (this.subMode == 1) {
          this.subMode = 0;
        } else if (this.subMode == 2) {
          if (this.choiceLabels == null) {
            this.subMode = 0;
            break;
          } 
          // Back from a confirmation text returns to the action popup it came from.
          this.subMode = 1;
        } 
        break;
    } 
  }
  
  private void enterOptions() {}
  
  /**
   * Same fade handling as menuTick: a positive stateTimer counts down and switches to returnState
   * at 1, a negative one counts up.
   */
  private void tickOptions() {
    setSoundState((byte)1);
    if (stateTimer > 0) {
      stateTimer--;
      if (stateTimer == 1)
        nextState = this.returnState; 
    } else if (stateTimer < 0) {
      stateTimer++;
    } 
  }
  
  /**
   * Volume is shown as 11 cells, filled up to the current volume. Example: cellW = (176 - 32) / 11
   * = 13, so cell i starts at bx + 17 + 13i and is 11 pixels wide.
   */
  private void drawOptions(Graphics g) {
    drawMenu(g);
    int boxW = CANVAS_WIDTH;
    int boxH = CANVAS_HEIGHT;
    int bx = 240 - boxW >> 1;
    int by = 320 - boxH >> 1;
    Draw.window(g, bx, by, boxW, boxH);
    g.setFont(font);
    g.setColor(16514043);
    g.drawString(Texts.mainMenuItems[2], bx + (boxW >> 1), by + (20 - fontHeight >> 1), 17);
    g.setColor(3098456);
    int cellW = (boxW - 32) / 11;
    for (int i = 0; i < 11; i++) {
      if (i < volume) {
        g.fillRect(bx + 16 + cellW * i + 1, by + (boxH - 35 >> 1), cellW - 2, 16);
      } else {
        g.drawRect(bx + 16 + cellW * i + 1, by + (boxH - 35 >> 1), cellW - 2, 16);
      } 
    } 
    drawSoftKey(g, (byte)6);
    drawSoftKey(g, (byte)2);
    if (stateTimer != 0)
      Draw.drawFade(g, 0, 0, 240, 320, 0, stateTimer); 
  }
  
  /**
   * Keys 4 and 6 change the volume within 0 to 11 and apply it at once. Key 5 or 11 stores it in
   * the settings record and returns to the menu, turning sound off when the volume is 0.
   */
  private void onOptionKey(int key) {
    if (stateTimer != 0)
      return; 
    switch (key) {
      case 4:
        if (volume > 0) {
          volume--;
          soundPlayer.setVolume(volume);
        } 
        break;
      case 5:
      case 11:
        if (volume == 0) {
          soundEnabled = false;
        } else {
          soundEnabled = true;
        } 
        // Marking the player stopped makes the next setSoundState(1) call restart playback at the
        // new volume.
        soundState = 2;
        soundPlayer.setVolume(volume);
        saveData[0] = volume;
        saveStore.write(1, saveData);
        this.returnState = -6;
        nextState = this.returnState;
        break;
      case 6:
        if (volume < 11) {
          volume++;
          soundPlayer.setVolume(volume);
        } 
        break;
    } 
  }
  
  /**
   * Entry hook: resets scrolling and loads the fixed controls text into the shared textPanel,
   * sized to the window height minus four rows.
   */
  private void showControls() {
    scrollOffset = 0;
    scrollSpeed = 0;
    textPanel.setSize(152, 208 - rowHeight * 4);
    textPanel.setText("操作%n%左功能鍵-功能表%n%右功能鍵-取消%n%方向鍵-移動%n%5鍵-攻擊/選擇%n%7鍵-技能%n%2/4/6/8鍵-移動");
    textPanel.setFont(font);
    textPanel.setColor(3098456);
  }
  
  private void tickControls() {
    setSoundState((byte)1);
    if (stateTimer > 0) {
      stateTimer--;
      if (stateTimer == 1)
        nextState = this.returnState; 
    } else if (stateTimer < 0) {
      stateTimer++;
    } 
    updateScroll();
  }
  
  private void drawControls(Graphics g) {
    drawMenu(g);
    int boxW = CANVAS_WIDTH;
    int boxH = CANVAS_HEIGHT;
    int bx = x;
    int by = y;
    Draw.window(g, x, y, CANVAS_WIDTH, CANVAS_HEIGHT);
    g.setFont(font);
    g.setColor(16514043);
    g.drawString(Texts.mainMenuItems[3], bx + (boxW >> 1), by + (20 - fontHeight >> 1), 17);
    // Arrows are drawn only when the text is taller than its view; each one is yellow when that
    // direction can still scroll and drawn with colour 1 when it cannot.
    if (textPanel.contentHeight() > textPanel.viewHeight) {
      if (scrollOffset > 0) {
        Draw.arrow(g, x + (CANVAS_WIDTH >> 1) - arrowSize, y + 20 + (20 - arrowSize >> 1), arrowSize, arrowSize, 1, 16776960, 0);
      } else {
        Draw.arrow(g, x + (CANVAS_WIDTH >> 1) - arrowSize, y + 20 + (20 - arrowSize >> 1), arrowSize, arrowSize, 1, 1, 0);
      } 
      if (scrollOffset + textPanel.viewHeight < textPanel.contentHeight()) {
        Draw.arrow(g, x + (CANVAS_WIDTH >> 1), y + 20 + (20 - arrowSize >> 1), arrowSize, arrowSize, 4, 16776960, 0);
      } else {
        Draw.arrow(g, x + (CANVAS_WIDTH >> 1), y + 20 + (20 - arrowSize >> 1), arrowSize, arrowSize, 4, 1, 0);
      } 
    } 
    // The clip keeps the scrolled text between the title rows and the bottom of the window.
    g.setClip(bx + 6, by + (
        rowHeight << 1), boxW - 16, boxH - rowHeight * 3);
    textPanel.draw(g, bx + 6, by + (rowHeight << 1) + 
        textOffsetY - 
        scrollOffset);
    drawSoftKey(g, (byte)6);
    drawSoftKey(g, (byte)2);
    if (stateTimer != 0)
      Draw.drawFade(g, 0, 0, 240, 320, 0, stateTimer); 
  }
  
  /**
   * Keys 2 and 8 speed scrolling up or down, and key 11 returns to the menu.
   */
  private void onControlsKey(int key) {
    if (stateTimer != 0)
      return; 
    switch (key) {
      case 2:
        scroll(true);
        break;
      case 8:
        scroll(false);
        break;
      case 11:
        this.returnState = -6;
        nextState = this.returnState;
        break;
    } 
  }
  
  /**
   * Entry hook: resets scrolling and loads the fixed version text into textPanel.
   */
  private void showVersion() {
    scrollOffset = 0;
    scrollSpeed = 0;
    textPanel.setSize(152, 244);
    textPanel.setText("版本 1.0%n%%n%示例遊戲工作室%n%www.game.example%n%support@game.example");
    textPanel.setFont(font);
    textPanel.setColor(3098456);
  }
  
  private void tickVersion() {
    setSoundState((byte)1);
    if (stateTimer > 0) {
      stateTimer--;
      if (stateTimer == 1)
        nextState = this.returnState; 
    } else if (stateTimer < 0) {
      stateTimer++;
    } 
    updateScroll();
  }
  
  private void drawVersion(Graphics g) {
    drawMenu(g);
    int boxW = CANVAS_WIDTH;
    int boxH = CANVAS_HEIGHT;
    int bx = 240 - boxW >> 1;
    int by = 320 - boxH >> 1;
    Draw.window(g, bx, by, boxW, boxH);
    g.setFont(font);
    g.setColor(16514043);
    g.drawString(Texts.mainMenuItems[4], bx + (boxW >> 1), by + (20 - fontHeight >> 1), 17);
    g.setClip(bx + 6, by + (
        rowHeight << 1), boxW - 16, boxH - (
        rowHeight << 1));
    textPanel.draw(g, bx + 6, by + (
        rowHeight << 1) + 
        textOffsetY - 
        scrollOffset);
    drawSoftKey(g, (byte)6);
    drawSoftKey(g, (byte)2);
    if (stateTimer != 0)
      Draw.drawFade(g, 0, 0, 240, 320, 0, stateTimer); 
  }
  
  private void onVersionKey(int key) {
    if (stateTimer != 0)
      return; 
    switch (key) {
      case 2:
        scroll(true);
        break;
      case 8:
        scroll(false);
        break;
      case 11:
        this.returnState = -6;
        nextState = this.returnState;
        break;
    } 
  }
  
  /**
   * Entry hook of the intro: shows the first scene image with an 8-frame fade-in and puts prologue
   * text 0 in a white 208 by 106 text panel.
   */
  private void enterIntro() {
    stateTimer = -8;
    this.chapterIndex = 0;
    scrollOffset = 0;
    textPanel.setSize(208, 106);
    textPanel.setFont(font);
    textPanel.setColor(16777215);
    textPanel.setText(Texts.prologue[this.chapterIndex]);
    ResourceManager.unload(backgroundId);
    ResourceManager.collect();
    backgroundId = ResourceManager.indexOf(ResourceNames.sceneNames[this.chapterIndex]);
    resources.retain(backgroundId);
    // Declared after use; reset here so fast scrolling never carries over from an earlier run of
    // the intro.
    this.fastForward = false;
  }
  
  public boolean fastForward;
  
  /**
   * Moving pausedAt to the current frame makes play time count from the start of the game.
   */
  private void exitIntro() {
    ResourceManager.unload(backgroundId);
    backgroundId = -1;
    ResourceManager.collect();
    pausedAt = lastTime;
  }
  
  /**
   * Runs the intro as chapters of fade-in, scrolling text and fade-out. Text moves 1 pixel every
   * other frame, or 2 per frame while key 5 is held. A chapter ends when scrollOffset reaches
   * contentHeight + 106, the point where the text has left the 106-pixel window. After chapter 0
   * the next text is loaded; after chapter 1 chapterIndex becomes 2. Both then fade out over 7
   * frames.
   */
  private void tickIntro() {
    setSoundState((byte)1);
    if (stateTimer > 0) {
      stateTimer--;
      // At the end of a fade-out, chapters 0 and 1 swap in the scene image for chapterIndex and
      // fade in over 7 frames; chapterIndex 2 starts the game.
      if (stateTimer == 1)
        if (this.chapterIndex < 2) {
          ResourceManager.unload(backgroundId);
          ResourceManager.collect();
          backgroundId = ResourceManager.indexOf(ResourceNames.sceneNames[this.chapterIndex]);
          resources.retain(backgroundId);
          stateTimer = -7;
        } else {
          nextState = -7;
        }  
    } else if (stateTimer < 0) {
      stateTimer++;
    } else {
      if (!this.fastForward) {
        if (frameTick % 2 == 0)
          scrollOffset++; 
      } else {
        scrollOffset += 2;
      } 
      if (scrollOffset >= textPanel.contentHeight() + 106)
        if (this.chapterIndex < 1) {
          this.chapterIndex++;
          textPanel.setText(Texts.prologue[this.chapterIndex]);
          scrollOffset = 0;
          stateTimer = 7;
        } else {
          this.chapterIndex++;
          stateTimer = 7;
        }  
    } 
  }
  
  private void drawIntro(Graphics g) {
    if (stateTimer > 0) {
      g.setColor(0);
      g.fillRect(0, 0, 240, 320);
      g.drawImage(ResourceManager.images[backgroundId], 120, 0, 17);
      Draw.drawFade(g, 0, 0, 240, 320, 0, stateTimer);
    } else if (stateTimer == 0) {
      g.setColor(0);
      g.fillRect(0, 0, 240, 320);
      g.drawImage(ResourceManager.images[backgroundId], 120, 0, 17);
      // Text is drawn from y 300 upward and clipped to the band from 194 to 300 below the scene
      // image.
      g.setClip(16, 194, 208, 106);
      textPanel.draw(g, 16, 300 - scrollOffset);
      drawSoftKey(g, (byte)6);
      drawSoftKey(g, (byte)2);
    } else if (stateTimer < 0) {
      g.drawImage(ResourceManager.images[backgroundId], 120, 0, 17);
      Draw.drawFade(g, 0, 0, 240, 320, 0, stateTimer);
    } 
  }
  
  /**
   * Key 11 skips the rest: chapterIndex 2 and a fade-out of 11 frames lead straight to the game.
   * Key 5 scrolls fast until its release reaches onIntroRelease.
   */
  private void onIntroKey(int key) {
    if (stateTimer != 0)
      return; 
    if (key == 11) {
      this.chapterIndex = 2;
      stateTimer = 11;
    } else if (key == 5) {
      this.fastForward = true;
    } 
  }
  
  private void onIntroRelease(int key) {
    if (key == 5)
      this.fastForward = false; 
  }
  
  /**
   * Entry hook of the game state. Coming from the menu side it frees the title and menu images and
   * starts a session. When a session is already running it only clears held keys and resumes. A
   * new game calls gameScreen.save and sets the music flag; a load reads slot 3 + selected and
   * restores playTime from that slot's bytes.
   */
  private void startGame() {
    if (!loaded) {
      ResourceManager.unload(titleOneId);
      ResourceManager.unload(backgroundId);
      ResourceManager.unload(titleTwoId);
      ResourceManager.unload(menuId);
      ResourceManager.unload(menuBgId);
      titleOneId = -1;
      backgroundId = -1;
      titleTwoId = -1;
      menuId = -1;
      menuBgId = -1;
    } 
    this.noRecords = 0;
    if (loaded) {
      for (int i = 3; i >= 0; i--)
        gameScreen.pressedKeys[i] = 0; 
      gameScreen.pressedCount = 0;
      return;
    } 
    gameScreen.reset();
    if (!this.pendingLoad) {
      gameScreen.save();
      saveData[1] = 1;
      musicOn = true;
      saveStore.write(1, saveData);
    } else {
      GameCanvas.loadSlot(3 + list.selected);
      playTime = 0L;
      // Same lowest-byte-first layout as saveRecord, read from byte 8 down.
      for (int i = 7; i >= 0; i--) {
        playTime <<= 8;
        playTime += (this.recordData[list.selected * 10 + 1 + i] + 256 & 0xFF);
      } 
      pausedAt = lastTime;
    } 
    loaded = true;
  }
  
  private void tickGame() {
    gameScreen.tick();
  }
  
  private void drawGame(Graphics g) {
    gameScreen.drawBackground(g);
  }
  
  /**
   * Leaving the game without a loaded session resets the game canvas; with a session the canvas is
   * kept so the game can resume.
   */
  private void exitGame() {
    if (loaded)
      return; 
    gameScreen.reset();
  }
  
  private void forwardKeyToGame(int key) {
    gameScreen.onKey(key);
  }
  
  private void forwardKeyUpToGame(int key) {
    gameScreen.onKeyRelease(key);
  }
  
  /**
   * Entry hook of the quit question: fills the shared text panel, sized for a 114-pixel popup,
   * with the question.
   */
  public void setupQuitPrompt() {
    textPanel.setSize(114 - (padding << 1), rowHeight << 1);
    textPanel.setText("退出遊戲？");
    textPanel.setColor(0);
  }
  
  public void tickQuit() {
    setSoundState((byte)1);
  }
  
  public void drawQuitPrompt(Graphics g) {
    drawMenu(g);
    int boxW = 114;
    int boxH = 20 + (rowHeight << 1);
    int bx = 240 - boxW >> 1;
    int by = 320 - boxH >> 1;
    g.setFont(font);
    g.setClip(0, 0, 240, 320);
    Draw.popup(g, bx, by, boxH);
    g.setColor(0);
    textPanel.draw(g, bx + padding, by + 20);
    drawSoftKey(g, (byte)1);
    drawSoftKey(g, (byte)2);
  }
  
  /**
   * Key 5 or 10 goes on to shutdown; key 11 returns to the menu.
   */
  public void onExitKey(int key) {
    switch (key) {
      case 5:
      case 10:
        nextState = -9;
        break;
      case 11:
        nextState = -6;
        break;
    } 
  }
  
  public void handleKeyUp(int key) {}
  
  /**
   * tick runs right after updateState in paint, so the counter set to 1 here reaches 0 in the same
   * frame, and run's loop ends after that frame.
   */
  private void armDelay() {
    stateTimer = 1;
  }
  
  private void tickDelay() {
    if (stateTimer > 0) {
      stateTimer--;
      if (stateTimer == 0) {
        release();
        stop();
      } 
    } 
  }
  
  /**
   * Mode 1 starts looping playback, play(-1), at the current volume unless already playing; mode 2
   * stops; mode 0 stops and rewinds to the start. Nothing happens while sound is disabled.
   */
  public void setSoundState(byte mode) {
    if (!soundEnabled)
      return; 
    if (mode == 0) {
      if (soundState == 1) {
        soundState = 2;
        soundPlayer.stop();
        soundPlayer.seek(0L);
      } 
    } else if (mode == 2) {
      if (soundState == 1) {
        soundState = 2;
        soundPlayer.stop();
      } 
    } else if (mode == 1 && soundState != 1) {
      soundPlayer.setVolume(volume);
      soundPlayer.play(-1);
      soundState = 1;
    } 
  }
  
  public static void resetScroll() {
    scrollOffset = 0;
    scrollSpeed = 0;
  }
  
  /**
   * Moves scrollOffset by scrollSpeed each frame, kept between 0 and contentHeight - viewHeight,
   * and zeroes the speed at either end. Example: offset 5 with speed -4 goes to 1, then, since 1 <
   * 4, to 0 with the speed cleared.
   */
  public static void updateScroll() {
    if (scrollSpeed > 0) {
      if (scrollOffset < textPanel.contentHeight() - textPanel.viewHeight) {
        scrollOffset = Math.min(scrollOffset + scrollSpeed, textPanel
            .contentHeight() - textPanel.viewHeight);
      } else {
        scrollSpeed = 0;
      } 
    } else if (scrollSpeed < 0) {
      if (scrollOffset >= -scrollSpeed) {
        scrollOffset += scrollSpeed;
      } else {
        scrollOffset = 0;
        scrollSpeed = 0;
      } 
    } 
  }
  
  /**
   * Each call adds 2 pixels per frame in the chosen direction, up to 4. Example: two down presses
   * from rest give speed 4, and one up press then drops it to 2, slowing the scroll rather than
   * reversing it.
   */
  public static void scroll(boolean up) {
    if (up) {
      if (scrollSpeed > -4)
        scrollSpeed = (byte)(scrollSpeed - 2); 
    } else if (scrollSpeed < 4) {
      scrollSpeed = (byte)(scrollSpeed + 2);
    } 
  }
  
  /**
   * Draws one slot as two bands of rowHeight: the top band in the highlight or normal colour with
   * the slot icon, header label and description, and the lower band with a tab shape, a small
   * image and the play time. textW is the tab width left after the time column and the triangle.
   */
  private void drawRecordRow(Graphics g, int px, int py, int index, boolean selected) {
    int boxW = CANVAS_WIDTH - (padding << 2);
    int textW = boxW - this.recordWidths[1] - rowHeight - (padding << 1) - (rowHeight >> 1);
    g.setFont(font);
    if (selected) {
      g.setColor(3695746);
    } else {
      g.setColor(8543288);
    } 
    g.fillRect(px, py, boxW, rowHeight);
    g.setColor(16183003);
    g.fillRect(px, py + rowHeight, boxW, rowHeight);
    g.setColor(14933186);
    g.fillRect(px, py + rowHeight + (rowHeight >> 1), textW, rowHeight >> 1);
    g.fillTriangle(px + textW, py + rowHeight + (rowHeight >> 1), px + textW, py + (rowHeight << 1), px + textW + (rowHeight >> 1), py + (rowHeight << 1));
    g.setColor(4796180);
    g.drawRect(px, py, boxW - 1, (rowHeight << 1) - 1);
    g.setColor(11189147);
    g.fillRect(px + 1, py + rowHeight + (rowHeight >> 1), textW - 1, 1);
    g.drawLine(px + textW, py + rowHeight + (rowHeight >> 1), px + textW + (rowHeight >> 1), py + (rowHeight << 1));
    g.fillRect(px + 1, py + (rowHeight << 1) - 1, boxW - 2, 1);
    g.setColor(16777215);
    g.fillRect(px + 1, py + 1, rowHeight - 2, rowHeight - 2);
    if (selected) {
      g.drawImage(ResourceManager.images[imageIds[11]], px + (rowHeight - 16 >> 1), 
          py + (rowHeight - 16 >> 1), 20);
    } else {
      g.drawImage(ResourceManager.images[imageIds[10]], px + (rowHeight - 16 >> 1), 
          py + (rowHeight - 16 >> 1), 20);
    } 
    g.drawImage(ResourceManager.images[imageIds[8]], px + textW + (rowHeight >> 1) + padding + (
        rowHeight - ResourceManager.images[imageIds[8]]
        .getWidth() >> 1), py + rowHeight + (rowHeight - 
        ResourceManager.images[imageIds[8]]
        .getHeight() >> 1), 20);
    g.setColor(16777215);
    // Empty slots show a placeholder label instead of the header value and description.
    if (this.recordData[index * 10] == 0) {
      g.drawString("- 新記錄 -", px + rowHeight + (boxW - rowHeight >> 1), py + textOffsetY, 17);
    } else {
      g.drawString(Texts.statNames[0] + this.recordData[index * 10], px + rowHeight + 
          padding, py + textOffsetY, 20);
      TextRenderer.draw(g, list.entries[index].textIds[0], px + boxW - 
          padding - this.recordWidths[0], py + textOffsetY, this.recordWidths[0], 
          rowHeight, 24, selected);
    } 
    g.setColor(0);
    TextRenderer.draw(g, list.entries[index].textIds[1], px + boxW - 
        padding - this.recordWidths[1], py + rowHeight + 
        textOffsetY, this.recordWidths[1], rowHeight, 24, selected);
  }
  
  /**
   * Draws a soft-key corner from the cmd image, mirrored or rotated to fit its corner: modes 1, 5,
   * 6 and 9 bottom left, 2 and 7 bottom right, 3 top left, 4 and 8 top right. Icons are 16-pixel
   * cells chosen by shifting a strip under a 16 by 16 clip: mode 1 shows cell 0, mode 2 cell 1,
   * mode 5 cell 2, mode 3 cell 3, and mode 4 cell 7 of the item image. Modes 6 to 8 draw no icon.
   */
  public static void drawSoftKey(Graphics g, byte mode) {
    int dx;
    int dy;
    int width = ResourceManager.images[cmdBarId].getWidth();
    int height = ResourceManager.images[cmdBarId].getHeight();
    if (mode == 1) {
      dy = 320 - height;
      dx = 0;
      g.setClip(dx, dy, width, height);
      g.drawRegion(ResourceManager.images[cmdBarId], 0, 0, width, height, Sprite.TRANS_MIRROR_ROT180, dx, dy, 20);
      g.setClip(dx + 3, dy + height - 19, 16, 16);
      g.drawImage(ResourceManager.images[cmdIconId], dx + 3, dy + height - 19, 20);
    } else if (mode == 2) {
      dy = 320 - height;
      dx = 240 - width;
      g.setClip(dx, dy, width, height);
      g.drawRegion(ResourceManager.images[cmdBarId], 0, 0, width, height, Sprite.TRANS_ROT180, dx, dy, 20);
      g.setClip(dx + width - 19, dy + height - 19, 16, 16);
      // The clip starts at width - 19 and the image at width - 35, a 16-pixel shift, so cell 1 of
      // the icon strip shows.
      g.drawImage(ResourceManager.images[cmdIconId], dx + width - 35, dy + height - 19, 20);
    } else if (mode == 3) {
      dy = 0;
      dx = 0;
      g.setClip(dx, dy, width, height);
      g.drawImage(ResourceManager.images[cmdBarId], dx, dy, 20);
      g.setClip(dx + 3, dy + 3, 16, 16);
      g.drawImage(ResourceManager.images[cmdIconId], dx - 45, dy + 3, 20);
    } else if (mode == 4) {
      dy = 0;
      dx = 240 - width;
      g.setClip(dx, dy, width, height);
      g.drawRegion(ResourceManager.images[cmdBarId], 0, 0, width, height, Sprite.TRANS_MIRROR, dx, dy, 20);
      g.setClip(dx + width - 19, dy + 3, 16, 16);
      // The image starts 112 pixels left of the clip, which shows cell 7 of the item strip.
      g.drawImage(ResourceManager.images[itemId], dx + width - 131, dy + 3, 20);
    } else if (mode == 5) {
      dy = 320 - height;
      dx = 0;
      g.setClip(dx, dy, width, height);
      g.drawRegion(ResourceManager.images[cmdBarId], 0, 0, width, height, Sprite.TRANS_MIRROR_ROT180, dx, dy, 20);
      g.setClip(dx + 3, dy + height - 19, 16, 16);
      g.drawImage(ResourceManager.images[cmdIconId], dx - 29, dy + height - 19, 20);
    } else if (mode == 6) {
      dy = 320 - height;
      dx = 0;
      g.setClip(dx, dy, width, height);
      g.drawRegion(ResourceManager.images[cmdBarId], 0, 0, width, height, Sprite.TRANS_MIRROR_ROT180, dx, dy, 20);
    } else if (mode == 7) {
      dy = 320 - height;
      dx = 240 - width;
      g.setClip(dx, dy, width, height);
      g.drawRegion(ResourceManager.images[cmdBarId], 0, 0, width, height, Sprite.TRANS_ROT180, dx, dy, 20);
    } else if (mode == 8) {
      dy = 0;
      dx = 240 - width;
      g.setClip(dx, dy, width, height);
      g.drawRegion(ResourceManager.images[cmdBarId], 0, 0, width, height, Sprite.TRANS_MIRROR, dx, dy, 20);
    } else if (mode == 9) {
      dy = 320 - height;
      dx = 0;
      g.setClip(dx, dy, width, height);
      g.drawRegion(ResourceManager.images[cmdBarId], 0, 0, width, height, Sprite.TRANS_MIRROR_ROT180, dx, dy, 20);
      g.setClip(dx + 3, dy + height - 19, 16, 16);
      g.drawImage(ResourceManager.images[imageIds[5]], dx + 3, dy + height - 19, 20);
    } 
  }
}
