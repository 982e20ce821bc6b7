/*
 * Loads a table of localized strings from a resource before it creates the game canvas. It passes
 * pause and destroy events on to static flags and methods of GameCanvas2, and fills "%U" markers
 * in the loaded strings. The constructor sets instance first because loadStrings reads the
 * resource through it.
 */
import java.io.DataInputStream;

import javax.microedition.midlet.MIDlet;

public class GameMidlet
    extends MIDlet {
  public static GameMidlet instance;
  public static String[] strings;
  private GameCanvas2 game;

  public GameMidlet() {
    instance = this;
    loadStrings("/lang.dat");
    this.game = new GameCanvas2(this);
  }

  public final void startApp() {
  }

  public final void pauseApp() {
    if (this.game != null) {
      GameCanvas2.pauseMenuRequested = true;

    }
  }

  public final void destroyApp(boolean unconditional) {
    // 保存记录信息
    GameCanvas2.saveRecordStore("TJ2");
    // 停止游戏组件
    this.game.running = false;

  }

  /**
   * Expects an int count followed by that many modified-UTF-8 strings. A read error ends loading
   * without notice, and any entries not yet read stay null.
   */
  public static final void loadStrings(String path) {
    try {
      DataInputStream dataInputStream = new DataInputStream(instance.getClass().getResourceAsStream(path));

      strings = new String[dataInputStream.readInt()];

      for (int pos = 0; pos < strings.length; ++pos) {
        strings[pos] = dataInputStream.readUTF();
      }

    }
    catch (Exception exception) {
      ;
    }

  }

  public static final String getString(int pos) {
    return strings[pos];

  }

  /**
   * Each parameter replaces the next remaining "%U" in turn, so "%U of %U" with {"2","5"} gives "2
   * of 5". Surplus parameters are ignored and surplus markers stay in the text.
   */
  public static final String getFormatted(int pos, String[] params) {
    String text = new String(getString(pos));

    if (params.length == 1) {
      text = replaceFirst(text, "%U", params[0]);
    } else {
      for (int index = 0; index < params.length; ++index) {
        text = replaceFirst(text, "%U", params[index]);
      }
    }

    return text;
  }

  /**
   * 首次字符串替换
   * @param oldString  原字符串
   * @param fromStr  源子串
   * @param toStr  目标子串
   * @return  String
   */
  public static final String replaceFirst(String oldString, String fromStr,
                                          String toStr) {
    // Only the first match is replaced. When fromStr is absent, the input string itself is
    // returned.
    String replacedStr = null;
    int fromIndex = oldString.indexOf(fromStr);

    if (fromIndex != -1) {
      replacedStr = new StringBuffer().append(oldString.substring(0, fromIndex)).
          append(toStr).
          append(oldString.substring(fromIndex + fromStr.length())).toString();

    } else {
      replacedStr = oldString;
    }

    return replacedStr;
  }

}
