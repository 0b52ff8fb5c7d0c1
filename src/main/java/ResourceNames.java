/**
 * Image names. sceneNames are the intro's two scenes; iconNames are the UI images reached through
 * Ui.imageIds.
 */
public class ResourceNames {
  public static final String[] sceneNames = {"scene0", "scene1"};

  /**
   * 1 window frame (its width sets the menu margin), 2 status icons, 3 equipment header, 4
   * alignment marker, 5 check mark, 7 chart corner labels, 8 slot icon, 9 level digits, 10 and 11
   * the button icon, 14 menu tab. The others are not drawn.
   */
  public static final String[] iconNames = {"icon0", "frame", "status", "equipHead", "marker", "check", "icon6",
      "chartLabels", "slotIcon", "levelDigits", "button", "buttonOn", "icon12", "icon13", "tab"};
}
