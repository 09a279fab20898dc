/*
 * Full-screen RGB colour picker: the upper area is filled with the current colour and the bottom
 * 48 pixels show three channel bars with their values. Keys pick a channel or step its value
 * within 0 to 255. The step is kept in stepDelta, applied once on the press and again on each
 * slider callback with id above 2, and keyReleased zeroes it and stops the slider. show reuses the
 * single instance, loads the initial colour and registers one listener, which gets Exit with After
 * OK or After Cancel; getColor packs the three channels.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;

public final class ColorPickerScreen extends Canvas implements ValueLookup, CommandListener {
  /**
   * Red, green and blue, each kept within 0 to 255 by adjustChannel, starting at 128.
   */
  private int[] rgb = new int[3];
  /**
   * Index into rgb from 0 to 2; keyPressed wraps it round at both ends.
   */
  private int selectedChannel = 0;
  private CommandMenu buttons;
  private TickTimer channelSlider;
  private CallbackList frameLogger = new CallbackList("FrameColor");
  /**
   * Amount added per adjustment; 0 whenever no step key is held.
   */
  private int stepDelta = 0;

  public ColorPickerScreen() {
    this.setTitle("Nefanasa Yahoo");
    this.buttons = new CommandMenu();
    this.setTitle("Select Color");
    this.rgb[0] = 128;
    this.rgb[1] = 128;
    this.rgb[2] = 128;
    this.channelSlider = new TickTimer();
    this.channelSlider.timerClient.addIfAbsent(this);
    this.buttons.addCommand("OK");
    this.buttons.addCommand("Cancel");
    this.buttons.attach(this, this);
  }

  public static ColorPickerScreen instance;

  public final int getColor() {
    return RgbColor.pack(this.rgb[0], this.rgb[1], this.rgb[2]);
  }

  /**
   * Adds stepDelta to the selected channel and clamps it: 250 with +20 gives 270, stored as 255; 3
   * with -5 gives 0.
   */
  private void adjustChannel() {
    int c = this.selectedChannel;
    this.rgb[c] += this.stepDelta;
    if (this.rgb[c] > 255) {
      this.rgb[c] = 255;
    } else if (this.rgb[c] < 0) {
      this.rgb[c] = 0;
    }
    this.repaint();
  }

  public final void commandAction(Command c, Displayable d) {
    String label = c.getLabel();
    if (label.equals("Cancel")) {
      this.frameLogger.invokeStringCallbacks("Exit", "After Cancel");
    } else if (label.equals("OK")) {
      this.frameLogger.invokeStringCallbacks("Exit", "After OK");
    }
  }

  /**
   * The constructor adds this screen to the slider's client list; calls with id above 2 repeat the
   * held step, other ids do nothing, and 0 is always returned.
   */
  public final int lookup(String key, int id) {
    if (id > 2) {
      this.adjustChannel();
    }
    return 0;
  }

  protected final void paint(Graphics g) {
    // y is the top of the first of three 16-pixel rows in the bottom 48 pixels; the black strip
    // from y-3 with height 51 lies behind them.
    int y = this.getHeight() - 48;
    CanvasUtil ctx = new CanvasUtil(g);
    ctx.setColor(this.rgb[0], this.rgb[1], this.rgb[2]);
    g.fillRect(0, 0, this.getWidth(), y - 3);
    ctx.setColor(0, 0, 0);
    g.fillRect(0, y - 3, this.getWidth(), 51);

    for (int i = 0; i < 3; i++) {
      ctx.setColor(255, 255, 255);
      // Anchor 24 is Graphics.TOP|RIGHT, so the number ends at x 25, just left of the bar.
      g.drawString(String.valueOf(this.rgb[i]), 25, y, 24);

      if (i == this.selectedChannel) {
        ctx.setColor(255, 255, 255);
      } else {
        ctx.setColor(128, 128, 128);
      }
      g.fillRect(29, y, 40, 14);

      if (i == 0) {
        ctx.setColor(255, 0, 0);
      } else if (i == 1) {
        ctx.setColor(0, 255, 0);
      } else if (i == 2) {
        ctx.setColor(0, 0, 255);
      }

      // Width maps 0 to 255 onto 38 pixels inside the 40-pixel box: 128 gives 128*38/255 = 19.
      g.fillRect(30, y + 1, this.rgb[i] * 38 / 255, 12);
      y += 16;
    }
  }

  /**
   * Each press first stops the slider and zeroes the step, so only the new key's step can repeat.
   * Keys 2, 5 and 8 pick red, green and blue; 1/3, 4/6, 7/9 and star/pound step down/up by 1, 5,
   * 10 and 20; 0 resets the channel to 128. Unmapped keys return without restarting the slider.
   */
  protected final void keyPressed(int code) {
    Main.briefBacklightFlash();
    this.stepDelta = 0;
    if (this.channelSlider != null) {
      this.channelSlider.stop();
    }

    switch (code) {
      case Canvas.KEY_POUND:
        this.stepDelta = 20;
        break;
      case Canvas.KEY_STAR:
        this.stepDelta = -20;
        break;
      case Canvas.KEY_NUM0:
        this.rgb[this.selectedChannel] = 128;
        this.repaint();
        return;
      case Canvas.KEY_NUM1:
        this.stepDelta = -1;
        break;
      case Canvas.KEY_NUM2:
        this.selectedChannel = 0;
        break;
      case Canvas.KEY_NUM3:
        this.stepDelta = 1;
        break;
      case Canvas.KEY_NUM4:
        this.stepDelta = -5;
        break;
      case Canvas.KEY_NUM5:
        this.selectedChannel = 1;
        break;
      case Canvas.KEY_NUM6:
        this.stepDelta = 5;
        break;
      case Canvas.KEY_NUM7:
        this.stepDelta = -10;
        break;
      case Canvas.KEY_NUM8:
        this.selectedChannel = 2;
        break;
      case Canvas.KEY_NUM9:
        this.stepDelta = 10;
        break;
      default:
        switch (this.getGameAction(code)) {
          case Canvas.LEFT:
            this.stepDelta = -1;
            break;
          case Canvas.RIGHT:
            this.stepDelta = 1;
            break;
          case Canvas.DOWN:
            this.selectedChannel++;
            break;
          case Canvas.UP:
            this.selectedChannel--;
            break;
          default:
            return;
        }
    }

    // Up and down wrap: down from channel 2 gives 3, stored as 0.
    if (this.selectedChannel > 2) {
      this.selectedChannel = 0;
    } else if (this.selectedChannel < 0) {
      this.selectedChannel = 2;
    }

    // A channel key reaches here with a step of 0, which only repaints; the slider is still
    // restarted with delay 1000 and its ticks reset to 0.
    this.adjustChannel();
    this.channelSlider.setDelay(1000);
    this.channelSlider.resetTicks(0);
    if (!this.channelSlider.isRunning()) {
      this.channelSlider.start();
    }
  }

  protected final void keyReleased(int code) {
    Main.briefBacklightFlash();
    this.stepDelta = 0;
    if (this.channelSlider != null) {
      this.channelSlider.stop();
    }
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
   * initial is dereferenced, so it must not be null. frameId renames the callback list, and
   * earlier listeners are cleared, so only this one is notified.
   */
  public static void show(Object listener, String frameId, String title, RgbColor initial) {
    if (instance == null) {
      instance = new ColorPickerScreen();
    }
    instance.frameLogger.clearEntries();
    instance.frameLogger.name = frameId;
    instance.frameLogger.addIfAbsent(listener);
    instance.setTitle(title);
    instance.rgb[0] = initial.red;
    instance.rgb[1] = initial.green;
    instance.rgb[2] = initial.blue;
    Main.showCanvas(instance);
  }

  /**
   * Frees the shared screen's listeners, menu and slider and drops the instance, so the next show
   * builds a fresh one.
   */
  public static void release() {
    if (instance != null) {
      ColorPickerScreen sp = instance;
      if (sp.frameLogger != null) {
        sp.frameLogger.clear();
        sp.frameLogger = null;
      }
      if (sp.buttons != null) {
        sp.buttons.release();
        sp.buttons = null;
      }
      if (sp.channelSlider != null) {
        sp.channelSlider.release();
        sp.channelSlider = null;
      }
      instance = null;
    }
  }

}
