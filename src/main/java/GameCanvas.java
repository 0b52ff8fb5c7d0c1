import java.io.IOException;

import javax.microedition.lcdui.Graphics;

/**
 * The gameplay screen, state -7 of Ui: one scene in which the hero walks, with a labelled spot
 * for each service, the in-game menu and the message box. Ui hands it keys (onKey,
 * onKeyRelease), its per-frame tick and its frame (drawBackground).
 */
public class GameCanvas {
  /** Set by the left soft key in play; the next tick opens the in-game menu. */
  public static boolean menuRequested;

  public static int shopId;

  public static int workshopType;

  /** The area the hero is in, an index into Texts.descriptions; saved as a slot's description. */
  public static int areaIndex;

  public static final MessageBox dialogs = new MessageBox();

  /** Spots: x, y and the service, 48 x 36 px each. Their labels are Texts.spotNames. */
  private static final int[][] spots = {{16, 40, 0}, {96, 40, 1}, {176, 40, 2}, {16, 120, 3}, {176, 120, 4}, {16, 220, 5},
      {176, 220, 6}};

  /** The Ui this screen runs in. */
  public Ui menuState;

  public PlayerData.Hero hero = PlayerData.player;

  /** Held direction keys, the last pressed last. */
  public int[] pressedKeys = new int[4];

  public int pressedCount;

  /** The game state asked for next: 40 begin a loaded game, 41 resume play, 44 leave the game. */
  public int state;

  /** The game state running: 41 play, 43 the in-game menu, 44 leaving. */
  public int eventId;

  public int returnState = 41;

  public int heroX;

  public int heroY;

  public GameMenu menu;

  /** The in-game menu is on screen. */
  public boolean menuShown;

  /** The menu handed Ui.list to the save list; its screen is rebuilt when play resumes. */
  private boolean listTaken;

  private TextPanel messagePanel = new TextPanel();

  /** The message laid out in messagePanel. */
  private String panelText;

  private long lastTenth;

  /** The message box: the text on show first, then those waiting. */
  public static class MessageBox {
    private String[] texts = new String[0];

    public boolean visible;

    /** Shows the last message again. */
    public void show() {
      visible = texts.length > 0;
    }

    void add(String text) {
      if (!visible)
        texts = new String[0];
      String[] more = new String[texts.length + 1];
      System.arraycopy(texts, 0, more, 0, texts.length);
      more[texts.length] = text;
      texts = more;
      visible = true;
    }

    void close() {
      if (texts.length > 1) {
        String[] rest = new String[texts.length - 1];
        System.arraycopy(texts, 1, rest, 0, rest.length);
        texts = rest;
      } else {
        visible = false;
      }
    }
  }

  public GameCanvas(Ui ui) {
    menuState = ui;
    menu = new GameMenu(this);
    messagePanel.setFont(Ui.font);
    messagePanel.setColor(0);
    messagePanel.setSize(106, Ui.rowHeight * 3);
  }

  /**
   * A new game: the starting data, the hero in the middle of the scene, nothing open, and a fresh
   * in-game menu and status clock, so that nothing of a game loaded over stays in them.
   */
  public void reset() {
    PlayerData.reset();
    menu = new GameMenu(this);
    lastTenth = 0L;
    areaIndex = 0;
    heroX = 112;
    heroY = 160;
    state = 0;
    eventId = 41;
    menuShown = false;
    listTaken = false;
    dialogs.visible = false;
    pressedCount = 0;
  }

  public void unload() {
    menu.release();
    dialogs.visible = false;
  }

  /**
   * Copies the live game into GameConfig, the block a save slot receives.
   */
  public void save() {
    GameConfig.header[0] = (byte) PlayerData.levels[0];
    GameConfig.data = PlayerData.write();
  }

  /** Writes the current game to record 3-7. */
  public static void saveSlot(int record) {
    byte[] bytes = new byte[1 + GameConfig.data.length];
    bytes[0] = GameConfig.header[0];
    System.arraycopy(GameConfig.data, 0, bytes, 1, GameConfig.data.length);
    Ui.saveStore.write(record, bytes);
  }

  /** Reads the game of record 3-7 into GameConfig and PlayerData; an absent record changes nothing. */
  public static void loadSlot(int record) {
    byte[] bytes = Ui.saveStore.read(record);
    if (bytes == null || bytes.length < 2)
      return;
    GameConfig.header[0] = bytes[0];
    GameConfig.data = new byte[bytes.length - 1];
    System.arraycopy(bytes, 1, GameConfig.data, 0, GameConfig.data.length);
    try {
      PlayerData.read(GameConfig.data);
    } catch (IOException ex) {}
  }

  public static void showMessage(String text) {
    dialogs.add(text);
  }

  public void onKey(int key) {
    if (dialogs.visible) {
      if (key == 5 || key == 10 || key == 11)
        dialogs.close();
      return;
    }
    if (menuShown) {
      menu.handleKey(key);
      if (Ui.nextState == -11)
        listTaken = true;
      return;
    }
    switch (key) {
      case 2:
      case 4:
      case 6:
      case 8:
        for (int i = pressedCount - 1; i >= 0; i--) {
          if (pressedKeys[i] == key)
            return;
        }
        if (pressedCount < 4)
          pressedKeys[pressedCount++] = key;
        break;
      case 5:
        openSpot();
        break;
      case 10:
        menuRequested = true;
        break;
    }
  }

  public void onKeyRelease(int key) {
    for (int i = pressedCount - 1; i >= 0; i--) {
      if (pressedKeys[i] == key) {
        System.arraycopy(pressedKeys, i + 1, pressedKeys, i, pressedCount - i - 1);
        pressedKeys[--pressedCount] = 0;
      }
    }
  }

  /**
   * The tick of a gameplay frame: runs the state asked for, then the menu or the walk, and counts
   * down the status timers.
   */
  public void tick() {
    if (state != 0) {
      int next = state;
      state = 0;
      if (next == 40 || next == 41) {
        menuShown = false;
        listTaken = false;
        eventId = 41;
      } else if (next == 44) {
        menuShown = false;
        eventId = 44;
        Ui.startNew = true;
        menuState.dialogKind = 0;
        Ui.nextState = -11;
      }
    }
    if (menuShown) {
      if (listTaken) {
        listTaken = false;
        menu.refresh();
      }
      menu.tick();
    } else if (menuRequested) {
      menuRequested = false;
      openMenu(0);
    } else if (pressedCount > 0 && !dialogs.visible) {
      int key = pressedKeys[pressedCount - 1];
      if (key == 4 || key == 6)
        heroX = Math.max(0, Math.min(224, heroX + (key == 4 ? -4 : 4)));
      if (key == 2 || key == 8)
        heroY = Math.max(20, Math.min(284, heroY + (key == 2 ? -4 : 4)));
    }
    long tenths = Ui.lastTime / 100L;
    if (lastTenth > 0L && tenths > lastTenth) {
      for (int i = 13; i >= 0; i--)
        hero.statusTimers[i] = (int) Math.max(0L, hero.statusTimers[i] - (tenths - lastTenth));
    }
    lastTenth = tenths;
  }

  private void openMenu(int mode) {
    menu.mode = mode;
    menu.open();
    menuShown = true;
    eventId = 43;
    pressedCount = 0;
  }

  /**
   * Select on a spot opens its service; the quest giver opens the first quest it can report or
   * reward, or says there is none.
   */
  private void openSpot() {
    int service = -1;
    for (int i = spots.length - 1; i >= 0; i--) {
      if (heroX + 8 >= spots[i][0] && heroX + 8 < spots[i][0] + 48 && heroY + 8 >= spots[i][1] && heroY + 8 < spots[i][1] + 36)
        service = spots[i][2];
    }
    switch (service) {
      case 0:
        shopId = 0;
        openMenu(5);
        break;
      case 1:
        openMenu(12);
        break;
      case 2:
      case 3:
      case 4:
        workshopType = service - 2;
        openMenu(11);
        break;
      case 5:
        openMenu(13);
        break;
      case 6:
        for (int i = 0; i < PlayerData.questCount; i++) {
          int id = PlayerData.quests[i];
          if (id >= 50 && (Quests.isReportable(id) || Quests.isComplete(id))) {
            PlayerData.currentQuest = (short) id;
            menu.questDetailState = 0;
            openMenu(7);
            return;
          }
        }
        showMessage(Texts.messages[3]);
        break;
    }
  }

  /**
   * The whole gameplay frame: the in-game menu when it is open, otherwise the scene and the
   * message box.
   */
  public void drawBackground(Graphics g) {
    g.setClip(0, 0, 240, 320);
    if (menuShown) {
      menu.paint(g);
    } else {
      paintBackground(g);
      Ui.drawSoftKey(g, (byte) 1);
      paintOverlay(g);
    }
  }

  /**
   * The scene alone: the area name, the spots and the hero.
   */
  public void paintBackground(Graphics g) {
    g.setClip(0, 0, 240, 320);
    g.setColor(5020202);
    g.fillRect(0, 0, 240, 320);
    g.setFont(Ui.font);
    g.setColor(16777215);
    g.drawString(Texts.descriptions[areaIndex], 4, 2, 20);
    for (int i = spots.length - 1; i >= 0; i--) {
      g.setColor(8543288);
      g.fillRect(spots[i][0], spots[i][1], 48, 36);
      g.setColor(16183003);
      g.drawRect(spots[i][0], spots[i][1], 47, 35);
      g.drawString(Texts.spotNames[spots[i][2]], spots[i][0] + 24, spots[i][1] + (36 - Ui.fontHeight >> 1), 17);
    }
    g.setColor(16744448);
    g.fillRect(heroX, heroY, 16, 16);
    g.setColor(0);
    g.drawRect(heroX, heroY, 15, 15);
  }

  /**
   * The message box, over everything else.
   */
  public void paintOverlay(Graphics g) {
    if (!dialogs.visible)
      return;
    int h = 20 + Ui.rowHeight * 3;
    g.setClip(0, 0, 240, 320);
    Draw.popup(g, 63, 160 - (h >> 1), h);
    if (panelText != dialogs.texts[0]) {
      panelText = dialogs.texts[0];
      messagePanel.setText(panelText);
    }
    messagePanel.drawAligned(g, 67, 180 - (h >> 1), 3, 0, true);
    g.setClip(0, 0, 240, 320);
  }

  /** Sound ids 10 (use, rest), 11 (saved), 17 (cursor) and 18 (select) as short tones. */
  public void playSound(int id) {
    if (Ui.soundEnabled)
      Ui.soundPlayer.tone(60 + id);
  }

  /** Item 40 is never usable; a healing item needs hp below the maximum. */
  public boolean canUseItem(Item item) {
    return item.id != 40 && (Rules.effect(item) >= 0 || Rules.heal(item) > 0 && PlayerData.hp[0] < PlayerData.maxHp[0]);
  }

  /**
   * Applies the item: it restores hp and starts its status effect for 60 seconds. True when it did
   * something.
   */
  public boolean useItem(int who, Item item) {
    int heal = Rules.heal(item);
    if (heal > 0) {
      PlayerData.hp[who] = Math.min(PlayerData.maxHp[who], PlayerData.hp[who] + heal);
      hero.hp = PlayerData.hp[who];
    }
    int effect = Rules.effect(item);
    if (effect >= 0)
      hero.statusTimers[effect] = 600;
    return heal > 0 || effect >= 0;
  }

  public void playUseEffect(Item item) {
    playSound(10);
    if (Rules.effect(item) >= 0) {
      showMessage(Texts.messages[5] + Texts.statusNames[Rules.effect(item)]);
    } else {
      showMessage(Texts.messages[4] + Rules.heal(item));
    }
  }

  public void updateInventory() {
    PlayerData.recalculate();
  }

  /** The errand is handed in: it becomes complete, ready for its reward. */
  public void reportQuest(int id) {
    PlayerData.questProgress[PlayerData.questIndex(id)] = 1;
    showMessage(Texts.messages[1] + Texts.questTitles[id - 50]);
  }

  /**
   * Gives the quest's money and its rewards (with rewardMode 2 only the one chosen) and takes
   * the quest off the list.
   */
  public void claimQuestReward(int id, int choice) {
    Quests quest = Quests.defs[id];
    PlayerData.money += quest.money;
    for (int i = 0; quest.rewards != null && i < quest.rewards.length; i++) {
      if (quest.rewardMode != 2 || i == choice) {
        Item reward = quest.rewards[i];
        PlayerData.addItem(new Item(reward.id, reward.skill, reward.tier, reward.grade, reward.count));
      }
    }
    PlayerData.removeQuest(id);
    updateInventory();
    showMessage(Texts.messages[2] + Texts.questTitles[id - 50]);
  }

  public void abandonQuest(int id) {
    PlayerData.removeQuest(id);
  }

  /** A merge counts towards the merge quests (type 3) in the list. */
  public void onCrafted(Item result, int category) {
    for (int i = PlayerData.questCount - 1; i >= 0; i--) {
      if (Quests.defs[PlayerData.quests[i]].type == 3)
        PlayerData.questProgress[i]++;
    }
  }
}
