/**
 * Every string table of the game. %0% and %1% in a text stand for the names the canvas gives its
 * text panel (characterNames 0 and 4).
 */
public class Texts {
  public static final String[] characterNames = {"悟空", "行者", "唐僧", "八戒", "沙僧"};

  /** Area names, saved as a slot's description. */
  public static final String[] descriptions = {"花果山"};

  /**
   * Ui counts the main-menu items from this array's length and opens the options, controls and
   * version screens from entries 2, 3 and 4. The labels drawn there come from the menu image rows,
   * so the order here must match that strip.
   */
  public static final String[] mainMenuItems = {"讀取進度", "新遊戲", "選項", "操作說明", "關於"};

  /**
   * Only entry 31 is filled; drawMenu uses it as the help window's title. Every other slot stays
   * null.
   */
  public static final String[] titleTexts = new String[32];

  static {
    titleTexts[31] = "說明";
  }

  /**
   * The intro reads entries 0 and 1 by chapterIndex, in step with ResourceNames.sceneNames.
   * TextPanel replaces each %0% and %1% before laying out the text.
   */
  public static final String[] prologue = {
      "很久以前，東勝神州傲來國的海中有一座花果山。%n%山頂一塊仙石受天地精華，迸裂出一隻石猴。%n%石猴在山中稱王，自號%0%。",
      "為求長生之道，%0%漂洋過海，拜師學藝。%n%如今學成歸來，花果山卻已今非昔比。%n%%1%託人送來一封書信……"};

  /**
   * Entries 0 to 3 must all differ, because onRecordKey identifies a chosen option by comparing
   * its label text. Entries 4 to 6 are the confirmation texts for options 0 to 2.
   */
  public static final String[] saveLoadOptions = {"保存", "讀取", "刪除", "返回", "要保存到這個記錄嗎？", "要讀取這個記錄嗎？", "要刪除這個記錄嗎？"};

  public static final String[] statNames = {"Lv", "職業", "生命", "攻擊", "附加", "防禦", "附加", "敏捷", "附加", "法力", "附加", "善惡", "職等",
      null, "鍛造", "木工", "符術", "煉丹"};

  public static final String[] menuTabs = {"狀態", "裝備", "任務", "物品", "選項", "說明"};

  public static final String[] uiText = {"音量", "退出遊戲", "名稱", "數量", "價格", null, "沒有可用的物品", null, null, "說明", null, null,
      "經驗+", null, null, "目前沒有任務", null, null, null, "購買", "出售", null, "邪 ", "正 ", "中立", "條件不足", "讀取進度",
      "讀取保存的記錄", "數量已達上限", null, null, null, "目前沒有", "異常狀態", "無", null, null, null, null, null, null,
      "選擇一件獎勵", "放棄任務"};

  public static final String[] itemActions = {"使用", "裝備", "返回", "卸下", "說明"};

  public static final String[] messages = {"獲得 ", "回報完成：", "任務完成：", "這裡沒有需要處理的任務", "生命恢復 ", "進入狀態：",
      "現在不能使用", null, null, null, null, null, null, null, "這件物品無法使用"};

  public static final String[] statusNames = {"力量", "堅固", "封印", "疾風", "靈光", "中毒", "麻痺", "混亂", "睡眠", "虛弱", "詛咒",
      "石化", "隱身", "祝福"};

  public static final String[] optionTitles = {"遊戲選項", "讀取", "音量"};

  public static final String[] helpTopics = {"狀態一覽", "操作", "合成"};

  public static final String[] helpTexts = {"方向鍵移動，走到標記處按5鍵進入。%n%左功能鍵打開選單，右功能鍵返回。",
      "在工坊選擇配方，再為兩格材料各選一件。%n%兩格都放好後按左功能鍵決定數量。%n%紅字的材料不足。"};

  public static final String[] restOptions = {"保存", "休息", "離開"};

  public static final String[] questTitles = {"送信", "採集草藥", "融合護身符", "降伏魔王"};

  /**
   * Rules.questDescription reads questTexts[id - 50], so quest 50 uses entry 0.
   */
  public static final String[] questTexts = {"把信物交給任務處的老者。", "收集八份草藥。", "在工會融合一件護身符。",
      "魔王佔據了水簾洞，打敗他。%n%水簾洞在花果山東面的瀑布後面，洞裡住著魔王和他的手下。"
      + "%n%小妖們白天守在洞口，晚上到山下搶奪村民的糧食。%n%出發之前，先在商店買好草藥，在工坊打造兵器和護甲。%n%打敗魔王以後，回到這裡向老者回報。"};

  public static final String[] categoryNames = {"煉丹", "鍛造", "製藥", "飾品", "木工", "雜貨", "秘傳", "符水", "五金", "研習", "精煉",
      "融合"};

  public static final String[] materialNames = {"礦石", "木材", "相配的符紙"};

  /**
   * Rules.statsText labels stat i with terms[i], so entries 0 to 3 follow the item stat order:
   * attack, defense, agility, magic.
   */
  public static final String[] terms = {"攻擊", "防禦", "敏捷", "法力", "需要等級 ", "金錢 ", "進度 ", "已完成", "進行中", null, "效果"};

  /** Labels of the service spots in the scene. */
  public static final String[] spotNames = {"商店", "收購", "鐵匠", "工會", "丹房", "客棧", "任務"};

  /**
   * Entries are indexed by item id, and the 41 entries match the Rules tables. Ids that Rules
   * never defines are null.
   */
  public static final String[] itemNames = {"木棍", "布衣", "金箍棒", "草藥", "力量丹", "護身符", "靈符", "鐵礦", "木材", "靈石", "符紙",
      "金創藥", "鐵釘", "鐵甲", "信物", null, null, null, null, null, null, null, null, null, null, null, null, null, "符水", null,
      null, null, null, null, null, null, null, null, null, null, "封印之物"};

  /**
   * This array runs parallel to itemNames by id. Rules.itemDescription appends stats and the level
   * requirement after each entry.
   */
  public static final String[] itemDescriptions = {"一根結實的木棍。", "粗布縫的衣服。", "如意金箍棒，重一萬三千五百斤。", "恢復30點生命。",
      "一段時間內攻擊提高。", "保平安的護身符。", "畫有咒文的靈符。", "鍛造用的礦石。", "做工用的木材。", "蘊含靈氣的石頭。", "畫符用的紙。",
      "恢復80點生命。", "小小的鐵釘。", "鐵片綴成的鎧甲。", "老者託付的信物。", null, null, null, null, null, null, null, null, null,
      null, null, null, null, "恢復20點生命。", null, null, null, null, null, null, null, null, null, null, null,
      "被封印的古物，無法使用。"};
}
