/*
 * Startup screen that shows a progress header and a scrollable message log while run prepares the
 * application. run sets AppInfo's header and separator bytes and logs the system time. If the
 * separator is unavailable or an exception is thrown, it stops and offers only Close. Otherwise it
 * loads settings, clears stored data on a version mismatch and calls startLoading. startLoading
 * builds the shared Main objects step by step, updating the step text and percentage, and ends by
 * reporting Exit with After Continue; Close reports Exit with After Close.
 */
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class LoadingScreen extends Canvas implements Runnable, CommandListener {
  private String loadingTitle;
  private String stepText;
  private int progress;
  /**
   * Scroll position passed to CanvasUtil.drawLines; keyPressed keeps it between 0 and the last
   * wrapped line.
   */
  private int selectedIndex;
  /**
   * Whole log text with entries joined by newlines; messageLines holds its wrapped lines, rebuilt
   * in paint only while repaintPending is set.
   */
  private String messageLog;
  private Vector messageLines;
  private Image iconImage;
  private CommandMenu commands;
  private boolean repaintPending;
  public CallbackList frameLoader;
  public static LoadingScreen instance;

  public LoadingScreen() {
    this.messageLines = new Vector();
    this.messageLog = "";
    this.loadingTitle = "";
    this.stepText = "";
    this.progress = 0;
    this.selectedIndex = 0;
    this.repaintPending = false;
    this.frameLoader = new CallbackList("FrameLoading");

    setTitle("Nefanasa Yahoo");
    this.loadingTitle = "Loading";
    this.iconImage = ResourceLoader.loadImage("/icon.png");
    this.commands = new CommandMenu();
  }

  /**
   * Raising the flag makes the next paint rewrap the text; the scroll position goes back to the
   * top.
   */
  private void resetLog(String text) {
    this.repaintPending = true;
    this.messageLog = text;
    this.selectedIndex = 0;
  }

  public final void paint(Graphics g) {
    int fontHeight = g.getFont().getHeight();
    // Height of the blue header: the title line, the progress row and the step line.
    int top = fontHeight * 2 + 7;

    g.setColor(255, 255, 255);
    g.fillRect(0, top, this.getWidth() - 2, this.getHeight() - top);

    g.setColor(0, 0, 0);
    int ix = this.getWidth() / 2 - this.iconImage.getWidth() / 2;
    int iy = top + (this.getHeight() - top) / 2 - this.iconImage.getHeight() / 2;
    // Anchor 20 is Graphics.TOP|LEFT, so ix and iy centre the icon in the white area below the
    // header.
    g.drawImage(this.iconImage, ix, iy, 20);

    if (this.repaintPending) {
      this.repaintPending = false;
      CanvasUtil.wrapText(g, this.messageLog, this.messageLines, this.getWidth() - 4);
    }
    CanvasUtil.drawLines(g, this.messageLines, 2, top, this.getWidth(), this.getHeight(), 1, 4, 2, this.selectedIndex);

    // The header is painted after the log, so scrolled text cannot cover it.
    g.setColor(11, 54, 157);
    g.fillRect(0, 0, this.getWidth(), fontHeight * 2 + 7);
    g.setColor(255, 255, 255);
    g.drawString(new StringBuffer().append(this.loadingTitle).append(" ").append(this.progress).append("%").toString(), 2, 0, 0);
    drawProgressBar(g, 2, fontHeight, this.progress);
    g.setColor(195, 195, 255);
    g.drawString(this.stepText, 2, fontHeight + 7, 0);
  }

  /**
   * Ten 8-pixel cells, 9 pixels apart; percent*10/100 of them are bright red, so 45 lights 4 and
   * 100 lights all 10.
   */
  private static void drawProgressBar(Graphics g, int x, int y, int percent) {
    int c = percent * 10 / 100;
    for (int i = 0; i < 10; i++) {
      g.setColor(0, 0, 0);
      g.drawRect(x, y, 7, 7);
      if (i < c) {
        g.setColor(255, 0, 0);
      } else {
        g.setColor(150, 10, 10);
      }
      g.fillRect(x + 1, y + 1, 6, 6);
      x += 9;
    }
  }

  /**
   * Game actions 6 and 1 are Canvas.DOWN and Canvas.UP; they move the scroll position, which is
   * then clamped to the wrapped line count.
   */
  protected final void keyPressed(int code) {
    Main.briefBacklightFlash();
    boolean repaint = false;
    int action = this.getGameAction(code);
    switch (action) {
      case 6:
        this.selectedIndex++;
        repaint = true;
        break;
      case 1:
        this.selectedIndex--;
        repaint = true;
        break;
    }
    if (this.selectedIndex >= this.messageLines.size()) {
      this.selectedIndex = this.messageLines.size() - 1;
    }
    // the lower bound last, so an empty log gives 0
    if (this.selectedIndex < 0) {
      this.selectedIndex = 0;
    }
    if (repaint) {
      this.repaint();
    }
  }

  protected final void keyReleased(int code) {
    Main.briefBacklightFlash();
  }

  protected final void pointerPressed(int x, int y) {
    Main.briefBacklightFlash();
  }

  protected final void pointerReleased(int x, int y) {
    Main.briefBacklightFlash();
  }

  protected final void showNotify() {
    Main.onCanvasShown(this);
  }

  protected final void hideNotify() {
    Main.onCanvasHidden(this);
  }

  /**
   * The order matters here. lineWidth is the canvas width stored in Main.screenWidth minus 5,
   * and the seven tab labels come from StringTable ids 96 to 102, which are read only after
   * StringTable.load().
   */
  private void startLoading() {
    setProgress("Setting", 0);
    Main.loadSettings(false, true);
    setProgress("Messenger", 20);
    Main.session = new YahooSession();
    setProgress("Conference", 30);
    Main.conferenceHandler = new ServerMessageHandler();
    setProgress("Sound", 40);
    Main.soundPlayer = new SoundPlayer();
    setProgress("Parser", 50);
    // The screen size is stored before ChatManager's line width is derived from it.
    Main.screenWidth = getWidth();
    Main.screenHeight = getHeight();
    Main.doubleBuffered = isDoubleBuffered();
    CommonUtils.isKeypadBroken(this);
    Main.chatManager = new ChatManager();
    Main.chatManager.lineWidth = Main.screenWidth - 5;
    StringTable.load();
    setProgress("Navigator", 60);
    Main.windowStack = new NavigatorView();
    Main.windowStack.setBounds(0, 0, getWidth(), 12);
    Main.windowStack.listeners.addIfAbsent(Main.instance);
    for (int i = 0; i < 7; i++) {
      Main.windowStack.stateMarks.addElement(StringTable.get(96 + i));
    }
    setProgress("Emoticon", 80);
    // One ContactStore object serves as both imageStore and contactStore.
    Main.imageStore = Main.contactStore = new ContactStore();
    // Released after the seven labels are copied into stateMarks.
    StringTable.release();
    setProgress("Complete", 100);
    // Reached only if every step above completed; an exception in any step goes to run's handler
    // instead.
    this.frameLoader.invokeStringCallbacks("Exit", "After Continue");
  }

  /**
   * Stores the step label and percentage and asks for a repaint, so the header shows them on the
   * next paint.
   */
  private void setProgress(String message, int value) {
    String stepMsg = message;
    LoadingScreen self = this;
    self.stepText = stepMsg;
    int stepValue = value;
    self = this;
    self.progress = stepValue;
    self.repaint();
  }

  /**
   * Adds the entry on a new line; the first entry is stored without a leading newline.
   */
  private void appendLog(String entry) {
    if (this.messageLog.length() == 0) {
      this.resetLog(entry);
    } else {
      this.resetLog(new StringBuffer().append(this.messageLog).append("\n").append(entry).toString());
    }
  }

  /**
   * Close is the only command, and it is added only on run's failure paths.
   */
  public final void commandAction(Command cmd, Displayable d) {
    String label = cmd.getLabel();
    if (label.equals("Close")) {
      this.frameLoader.invokeStringCallbacks("Exit", "After Close");
    }
  }

  /**
   * Loading continues only while proceed stays true. It turns false only when the separator is null,
   * and then just Close is offered. An exception is logged, and Close is offered too.
   */
  public final void run() {
    try {
      boolean proceed = true;
      AppInfo.headerBytes = CommonUtils.toAsciiBytes("YMSG");
      AppInfo.separatorBytes = new byte[]{-64, -128};
      AppInfo.separator = CommonUtils.fromAsciiBytes(AppInfo.separatorBytes);
      this.appendLog(new StringBuffer().append("Java System Time:\n").append(DateFormatter.format(System.currentTimeMillis(), 0, 18)).toString());
      if (AppInfo.separator == null) {
        this.appendLog(AppInfo.getEncodingError());
        this.commands.removeCommands(this);
        this.commands.addCommand("Close");
        this.commands.attach(this, this);
        proceed = false;
      } else {
        Main.loadSettings(true, false);
        // A stored dataVersion other than "2.4" wipes every record and resets the login fields to
        // defaults.
        if (!Main.dataVersion.equals("2.4")) {
          RecordSettings.deleteAll();
          new ParserModule();
          Main.dataVersion = "";
          Main.loginName = "";
          Main.loginPassword = "";
          Main.defaultStatus = 99;
          Main.defaultStatusText = AppInfo.startupMessage;
          Main.defaultBusy = false;
          Main.sessionStep = 1;
        }
      }
      // Repaints on both paths, so the logged time, or the error and Close, appear before loading
      // starts or stops.
      this.repaint();
      if (!proceed) return;
      this.startLoading();
    } catch (Exception e) {
      e.printStackTrace();
      // the failure shows in the log, and Close is offered as when the encoding fails
      this.appendLog(e.toString());
      this.commands.removeCommands(this);
      this.commands.addCommand("Close");
      this.commands.attach(this, this);
      this.repaint();
    }
  }

  /**
   * Clears the shared screen's listeners, menu, wrapped lines and icon and drops the instance.
   */
  public static void release() {
    if (instance != null) {
      LoadingScreen screen = instance;
      if (screen.frameLoader != null) {
        screen.frameLoader.clear();
        screen.frameLoader = null;
      }
      if (screen.commands != null) {
        screen.commands.release();
        screen.commands = null;
      }
      screen.messageLines.removeAllElements();
      screen.messageLines = null;
      screen.iconImage = null;
      instance = null;
    }
  }
}
