/*
 * Chat message editor that collects text in either a system TextBox or a MultiTapTextCanvas,
 * chosen from Main.genericKeyboard when refreshCommands runs, with its commands on one of two
 * CommandMenus. show reuses the single instance, binds one listener, sets title, text and style,
 * then puts the active editor on screen. Commands open helper frames for emoticons, preview, the
 * recent list and font settings with this object as listener, and their onFrameExit callbacks
 * write results back into the editor and show it again. getStyledText wraps the typed text in
 * colour, font and bold/italic/underline markup from the current TextStyle, while Send and Close
 * report to the listener as Exit callbacks.
 */
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

/**
 * Chat input frame that edits through a system TextBox or, when Main.genericKeyboard is set, a
 * MultiTapTextCanvas. Results go to listeners as "Exit" callbacks through frameTracker.
 */
public final class ChatTypingScreen implements FrameListener, CommandListener {

  /**
   * After refreshCommands exactly one of textBox and canvasEditor is non-null, and useCanvasEditor
   * tells getText, setText, insertText and showCurrentDisplay which one to use.
   */
  private TextBox textBox;
  private MultiTapTextCanvas canvasEditor;
  private boolean useCanvasEditor = false;

  /**
   * Sent texts, oldest first, with no duplicates and at most 20 entries, kept by the Send handler
   * and handed to the Recent frame.
   */
  private Vector recentMessages = new Vector();

  /**
   * One menu per editor, so switching modes can strip one editor's commands before the other
   * editor's are attached.
   */
  private CommandMenu textBoxMenu;
  private CommandMenu canvasMenu;

  /**
   * Holds the listener that receives Exit callbacks; show clears it, so only the latest caller is
   * notified.
   */
  private CallbackList frameTracker = new CallbackList("FrameChatTyping");
  /**
   * Set by show and by an OK from the font settings frame; while it is null, getStyledText returns
   * the bare text.
   */
  private TextStyle textStyle;

  /**
   * Both menus must exist before refreshCommands, which attaches to them and creates the editor
   * that show later writes to.
   */
  public ChatTypingScreen() {
    textBoxMenu = new CommandMenu();
    canvasMenu = new CommandMenu();
    refreshCommands();
  }

  /**
   * Single shared screen, created lazily by show.
   */
  public static ChatTypingScreen instance;

  /**
   * Stops the canvas editor and drops editors, listeners and menus; show and the command handlers
   * dereference these fields, so they cannot run on this object afterwards.
   */
  public final void release() {
    this.textBox = null;
    if (this.canvasEditor != null) {
      this.canvasEditor.stop();
      this.canvasEditor = null;
    }
    if (this.frameTracker != null) {
      this.frameTracker.clear();
      this.frameTracker = null;
    }
    if (this.textBoxMenu != null) {
      this.textBoxMenu.release();
      this.textBoxMenu = null;
    }
    if (this.canvasMenu != null) {
      this.canvasMenu.release();
      this.canvasMenu = null;
    }
  }

  /**
   * Shows whichever editor the current mode uses; every helper frame's exit calls this to return
   * to typing.
   */
  private void showCurrentDisplay() {
    if (!this.useCanvasEditor) {
      Main.showTextBox(this.textBox);
    } else {
      Main.showCanvas(this.canvasEditor);
    }
  }

  /**
   * Re-reads Main.genericKeyboard and keeps exactly one editor. An editor that already exists in the
   * current mode is reused, so its text survives. "Send" is offered only while Main.sessionStep is
   * 4.
   */
  public final void refreshCommands() {
    this.useCanvasEditor = Main.genericKeyboard;
    if (!this.useCanvasEditor) {
      if (this.canvasEditor != null) {
        this.canvasMenu.removeCommands(this.canvasEditor);
        if (this.canvasEditor != null) {
          this.canvasEditor.stop();
          this.canvasEditor = null;
        }
      }
      if (this.textBox == null) {
        // 1024 characters at most, any text.
        this.textBox = new TextBox("", "", 1024, TextField.ANY);
      }
      // Old commands are stripped first, so a repeated refresh does not add each label twice and
      // Send is dropped when sessionStep is no longer 4.
      this.textBoxMenu.removeCommands(this.textBox);
      if (Main.sessionStep == 4) {
        this.textBoxMenu.addCommand("Send");
      }
      this.textBoxMenu.addCommand("Emoticon");
      this.textBoxMenu.addCommand("Recent");
      this.textBoxMenu.addCommand("Preview");
      this.textBoxMenu.addCommand("Font Setting");
      this.textBoxMenu.addCommand("Close");
      this.textBoxMenu.attach(this.textBox, this);
    } else {
      if (this.textBox != null) {
        this.textBoxMenu.removeCommands(this.textBox);
        this.textBox = null;
      }
      if (this.canvasEditor == null) {
        this.canvasEditor = new MultiTapTextCanvas(1024);
      }
      this.canvasMenu.removeCommands(this.canvasEditor);
      if (Main.sessionStep == 4) {
        this.canvasMenu.addCommand("Send");
      }
      this.canvasMenu.addCommand("Emoticon");
      this.canvasMenu.addCommand("Recent");
      this.canvasMenu.addCommand("Preview");
      this.canvasMenu.addCommand("Font Setting");
      this.canvasMenu.addCommand("Close");
      this.canvasMenu.attach(this.canvasEditor, this);
      // Resumed on each refresh in canvas mode, whether the editor was just created or reused.
      this.canvasEditor.resume();
    }
  }

  /**
   * Builds head markup, then the text, then tail markup. Tail pieces are inserted at position 0,
   * so closers come out in reverse order of openers: ALT colours with bold and italic give <ALT
   * #c1,#c2><font face="F" size="S">ESC[1mESC[2m text ESC[x2mESC[x1m</font></ALT>. An index
   * outside 1 to 4 gets only the font and bold/italic/underline wrapping.
   */
  public final String getStyledText() {
    StringBuffer head = new StringBuffer();
    StringBuffer body = new StringBuffer();
    StringBuffer tail = new StringBuffer();

    if (this.textStyle != null) {
      if (this.textStyle.styleIndex == 0) {
        body.append(getText());
      } else {
        switch (this.textStyle.styleIndex) {
          case 1:
            // Style 1 opens a single escape with the base colour and adds nothing to the tail.
            head.append(new StringBuffer().append("\u001b[#").append(this.textStyle.baseColor.toHex()).append("m").toString());
            break;
          case 2:
            head.append("<ALT ");
            tail.append("</ALT>");
            // The colours are listed comma-separated and the last one closes the tag, so two
            // colours give <ALT #c1,#c2>.
            int altCount = this.textStyle.colors.size();
            for (int i = 0; i < altCount; i++) {
              RgbColor color = (RgbColor) this.textStyle.colors.elementAt(i);
              head.append(new StringBuffer().append("#").append(color.toHex()).toString());
              if (i == altCount - 1) head.append(">");
              else head.append(",");
            }
            break;
          case 3:
            // Same colour-list layout as style 2, under a FADE tag.
            head.append("<FADE ");
            tail.append("</FADE>");
            int fadeCount = this.textStyle.colors.size();
            for (int i = 0; i < fadeCount; i++) {
              RgbColor color = (RgbColor) this.textStyle.colors.elementAt(i);
              head.append(new StringBuffer().append("#").append(color.toHex()).toString());
              if (i == fadeCount - 1) head.append(">");
              else head.append(",");
            }
            break;
          case 4:
            // uses the next colour of the list on every call
            int idx = this.textStyle.nextColorIndex;
            // Wraps past the end: with three colours, a stored index of 3 uses colour 0 and stores
            // 1.
            if (idx >= this.textStyle.colors.size()) idx = 0;
            RgbColor color = (RgbColor) this.textStyle.colors.elementAt(idx);
            head.append(new StringBuffer().append("\u001b[#").append(color.toHex()).append("m").toString());
            // Stores the next index, so every call advances the colour; Preview puts it back.
            this.textStyle.nextColorIndex = idx + 1;
            break;
        }

        // Every styled mode opens a font tag; its closer goes to the front of the tail so it sits
        // inside any ALT or FADE closer.
        head.append(new StringBuffer().append("<font face=\"").append(this.textStyle.fontName).append("\"").toString());
        head.append(new StringBuffer().append(" size=\"").append(this.textStyle.fontSize).append("\"").toString());
        head.append(">");
        tail.insert(0, "</font>");

        if (this.textStyle.bold) {
          head.append("\u001b[1m");
          tail.insert(0, "\u001b[x1m");
        }
        if (this.textStyle.italic) {
          head.append("\u001b[2m");
          tail.insert(0, "\u001b[x2m");
        }
        if (this.textStyle.underline) {
          head.append("\u001b[4m");
          tail.insert(0, "\u001b[x4m");
        }

        body.append(head.toString());
        body.append(getText());
        body.append(tail.toString());
      }
    } else {
      body.append(getText());
    }

    return body.toString();
  }

  /**
   * Dispatches on the label text, so these strings must match the labels added in refreshCommands.
   */
  public final void commandAction(Command cmd, Displayable d) {
    String label = cmd.getLabel();
    // Before notifying, the sent text moves to the end of the recent list: an equal entry is
    // removed first, and if 21 entries result the oldest at index 0 is dropped.
    if (label.equals("Send")) {
      String text = getText();
      int size = this.recentMessages.size();
      for (int i = 0; i < size; i++) {
        String s = (String) this.recentMessages.elementAt(i);
        if (s.equals(text)) {
          this.recentMessages.removeElementAt(i);
          break;
        }
      }
      this.recentMessages.addElement(text);
      if (this.recentMessages.size() > 20) {
        this.recentMessages.removeElementAt(0);
      }
      // Send leaves the editor text in place; it stays until show or a Recent pick replaces it.
      this.frameTracker.invokeStringCallbacks("Exit", "After Send");
    } else if (label.equals("Emoticon")) {
      // Helper frames get this object as listener, and their results come back through
      // onFrameExit.
      EmoticonCanvas.show(this);
    } else if (label.equals("Preview")) {
      // Preview shows the colour the next Send takes, without taking it.
      int next = this.textStyle != null ? this.textStyle.nextColorIndex : 0;
      PreviewCanvas.show(this, "FramePreview", 0, getStyledText());
      if (this.textStyle != null) this.textStyle.nextColorIndex = next;
    } else if (label.equals("Font Setting")) {
      FontSettingScreen.show(this, this.textStyle);
    } else if (label.equals("Recent")) {
      PreviewCanvas.show(this, "FrameRecent", 1, this.recentMessages);
    } else if (label.equals("Close")) {
      this.frameTracker.invokeStringCallbacks("Exit", "After Close");
    }
  }

  /**
   * Handles the Exit of each helper frame by copying any result into the editor, showing the
   * editor again and then disposing the helper. Other frame ids are ignored, and 0 is always
   * returned.
   */
  public final int onFrameExit(String frameId, String action, String result) {
    if (frameId.equals("FrameEmoticon") && action.equals("Exit")) {
      if (result.equals("After OK")) {
        int cursorPos;
        if (!this.useCanvasEditor) {
          cursorPos = this.textBox.getCaretPosition();
        } else {
          cursorPos = this.canvasEditor.getCursor();
        }
        int textLen = getText().length();
        // Read while the emoticon frame still exists, before dispose below.
        String selected = EmoticonCanvas.instance.selectedText;
        // An emoticon gets spaces only where it touches existing text. With empty text it goes in
        // alone. At position 0 it is appended after a space when genericInsertText is set and genericKeyboard is
        // off; otherwise it is inserted as "emo ". At the end it becomes " emo", and in the middle
        // " emo ".
        if (cursorPos == 0) {
          if (textLen == 0) {
            setText(selected);
          } else if (Main.genericInsertText && !Main.genericKeyboard) {
            setText(new StringBuffer().append(getText()).append(" ").append(selected).toString());
          } else {
            insertText(new StringBuffer().append(selected).append(" ").toString(), cursorPos);
          }
        } else if (cursorPos >= textLen) {
          insertText(new StringBuffer().append(" ").append(selected).toString(), cursorPos);
        } else {
          insertText(new StringBuffer().append(" ").append(selected).append(" ").toString(), cursorPos);
        }
      }
      showCurrentDisplay();
      // The editor is shown before the helper is disposed, the same order as in every other
      // branch.
      EmoticonCanvas.dispose();
    } else if (frameId.equals("FramePreview") && action.equals("Exit")) {
      showCurrentDisplay();
      PreviewCanvas.dispose();
    } else if (frameId.equals("FrameRecent") && action.equals("Exit")) {
      // The recent-list selection goes through setText, which replaces the text in both modes.
      setText(PreviewCanvas.instance.selected);
      showCurrentDisplay();
      PreviewCanvas.dispose();
    } else if (frameId.equals("FrameSettingFont") && action.equals("Exit")) {
      if (result.equals("After OK")) {
        // OK replaces the style with the font screen's settings; any other result keeps the
        // previous style.
        this.textStyle = FontSettingScreen.instance.settings;
      }
      showCurrentDisplay();
      FontSettingScreen.dispose();
    }
    return 0;
  }

  /**
   * In TextBox mode offset picks the insertion point; the canvas editor is passed only the text.
   */
  private void insertText(String text, int offset) {
    if (!this.useCanvasEditor) {
      this.textBox.insert(text, offset);
    } else {
      this.canvasEditor.insertText(text);
    }
  }

  private void setText(String text) {
    if (!this.useCanvasEditor) {
      this.textBox.setString(text);
    } else {
      this.canvasEditor.setText(text);
    }
  }

  private String getText() {
    if (!this.useCanvasEditor) {
      return this.textBox.getString();
    }
    return this.canvasEditor.getText();
  }

  /**
   * Rebinds the shared screen to a new caller: earlier listeners are cleared, the title goes to
   * the editor of the mode set by the last refreshCommands, and initialText replaces the content.
   * A change of Main.genericKeyboard takes effect only after refreshCommands is called.
   */
  public static void show(Object listener, String title, String initialText, TextStyle style) {
    if (instance == null) {
      instance = new ChatTypingScreen();
    }
    instance.frameTracker.clearEntries();
    instance.frameTracker.addIfAbsent(listener);
    instance.textStyle = style;
    if (!instance.useCanvasEditor) {
      instance.textBox.setTitle(title);
    } else {
      instance.canvasEditor.setTitle(title);
    }
    instance.setText(initialText);
    instance.showCurrentDisplay();
  }
}
