import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class T9ListBox implements ValueLookup {
  /**
   * It also serves as entry index -1, which means no selection.
   */
  private static final int SELECT_TO_END = -1;    // segment index meaning the last segment
  /**
   * It also serves as entry index 0 in select calls.
   */
  private static final int SELECT_TO_START = 0;
  private static final int HS_NORMAL = 0;
  private static final int HS_FOCUSED = 1;
  private static final int HS_FOREGROUND = 2;
  
  public int accentColor      = CommonUtils.packRgb(91, 132, 219);
  private int itemBgColor     = CommonUtils.packRgb(236, 245, 255);
  private int focusColor      = CommonUtils.packRgb(143, 172, 231);
  private int selectedBgColor = itemBgColor;
  private int textColor       = CommonUtils.packRgb(0, 0, 0);
  private int scrollBarWidth   = 5;
  private int scrollThumbLength= 10;
  private int scrollThumbWidth = 3;
  private int topPadding       = 2;
  private int bottomPadding    = 2;
  private int thumbOffset      = 1;
  private int scrollThumbColor = CommonUtils.packRgb(0, 0, 255);
  private int messageTimeoutMs = 3000;
  private int messageBgColor   = CommonUtils.packRgb(255, 255, 255);
  private int messageBorderColor = CommonUtils.packRgb(0, 0, 255);
  private int messageTextColor = CommonUtils.packRgb(0, 0, 255);
  private int itemPadding      = 0;
  private int itemTopPadding   = 2;
  private int itemBottomPadding= 2;
  private int extraPadding     = 0;
  private int keyRepeatDelayMs = 200;    // key action repeat delay in milliseconds
  private int keyTimeoutMs     = 1500;
  private boolean scrollBarVisible = true;

  public boolean wrapRows = false;          // move the selection segment by segment
  public boolean textEntryEnabled = false;  // enables / disables key 2-9 quick search

  public ResourceLoader imageStore;
  public CanvasUtil painter;           // painter used to draw on canvas
  private Canvas canvas;               // parent canvas
  private Graphics graphics;           // graphics object used to draw the canvas
  private Vector entries = new Vector();           // vector of Section objects
  private TickTimer upDownTimer;       // key repeat timer for up/down keys
  private TickTimer keyTimer;          // timer to set alpha key timeout 
  private TickTimer infoTimer;         // timer to set infotext timeout
  private int visibleBottom = 0;          // bottom boundary of the list area
  private int selectedIndex = -1;         // index of selected item
  private int selectedSegment = 0;
  private int arrowKeyState[] = new int[2];   // indexed by (Up/Down)
  private int digitPressCount[] = new int[10];  // counts number of times a digit is pressed
  private int lastDigit = -1;             // last digit pressed (2-9), -1 for none
  private long lastDigitTime = 0;         // time digit was last pressed
  private String infoText = "";           // text shown in the info box
  private long infoExpireTime;            // absolute time for infoText
  private boolean adjustmentsValid = false;
  private int firstRowTop;
  private int firstRowIndex;
  
  /**
   * Creates a new T9ListBox within a Canvas parent
   * @param canvas    parent canvas
   */
  public T9ListBox(Canvas canvas) {
    this.canvas = canvas;
    painter = new CanvasUtil(null);
    keyTimer = new TickTimer();
    keyTimer.timerClient.name = "TimerKey";
    keyTimer.timerClient.addIfAbsent(this);
    
    infoTimer = new TickTimer();
    infoTimer.timerClient.name = "TimerInfo";
    infoTimer.timerClient.addIfAbsent(this);
    
    upDownTimer = new TickTimer();
    upDownTimer.timerClient.name = "TimerUpDown";
    upDownTimer.timerClient.addIfAbsent(this);
  }
  /**
   * Every timer, the painter and the entry list are nulled here, so the list box cannot be used
   * after this.
   */
  public final void dispose() {
    keyTimer.stop();
    keyTimer = null;
    infoTimer.stop();
    infoTimer = null;
    upDownTimer.stop();
    upDownTimer = null;
    if (painter != null) {
      painter.release();
      painter = null;
    }
    entries.removeAllElements();
    entries = null;
  }
  /**
   * Inserts an item in the list at the given index
   * If index < 0 or index >= itemCount, than the new 
   * item is appended to the end of the list
   * @param index          index to insert this item at
   * @param label          optional section label
   * @param layout       layout of the section (cannot be null or have 0 items!)
   */
  public final int addEntry(int index, String label, LayoutGroup layout ) {
    int newindex = -1;
    Section section = new Section();
    section.label = label;
    section.layout = layout;
    // An entry with no segments is rejected with -1. A null layout throws here.
    if( section.layout.size() <= 0) {
      return newindex;
    }
    
    if ( index >= 0 && index < entries.size() ) {
      entries.insertElementAt( section, index);
      newindex = index;
    } else {
      newindex = entries.size();
      entries.addElement(section);
    }
    // The first entry added to an empty selection becomes selected.
    if( selectedIndex == -1) {
      select(0, SELECT_TO_START);
    }
    return newindex;
  }
  public final boolean removeEntry( int index) {
    if( index < 0 || index >= entries.size()) return false;
    entries.removeElementAt(index);
    // The selection stays on its entry; a removed selected entry passes it to the next, or the last.
    if (index < selectedIndex) {
      selectedIndex--;
    } else if (index == selectedIndex) {
      select(selectedIndex, SELECT_TO_START);
    }
    return true;
  }
  public final Section getEntry( int index) {
    Section section = null;
    try {
      // An index out of range, or an element that is not a Section, gives null instead of an
      // exception.
      section = (Section)entries.elementAt(index);
    } catch( Exception ex) {
      return null;
    }
    return section;
  }
  public final void compact() {
    entries.trimToSize();
  }
  public final int getEntryCount() {
    return entries.size();
  }
  public final void clear() {
    entries.removeAllElements();
    selectedIndex = -1;
    selectedSegment = 0;
  }
  public final void selectLast() {
    // Passing size relies on select clamping it to the last entry. SELECT_TO_END then picks that
    // entry's last segment.
    select(entries.size(), SELECT_TO_END); 
  }
  public final boolean isLastSelected() {
    if (selectedIndex + 1 == entries.size())
      return true;
    return false;
  }
  public final int getSelectedIndex() { return selectedIndex; }
  public final int getSelectedSegment() { return selectedSegment; }
  public final void selectEntry(int n) {
    select(n, SELECT_TO_START);
  }
  /**
   * Shows info within the T9ListBox
   */
  public final void showInfo(String text) {
    infoText = text;
    // infoTimer ticks once a second. TimerInfo clears the text once infoExpireTime has passed, and
    // paint also hides it after that time.
    infoExpireTime = System.currentTimeMillis() + messageTimeoutMs;
    infoTimer.setDelay(1000);
    infoTimer.start();
  }
  public final void paint(Graphics g, int x0, int y0, int w, int h) {

    graphics = g;
    painter.setBounds(graphics, 0, y0, w, h);
    visibleBottom = y0 + h - itemBottomPadding; // get bottom boundary of canvas

    int[] clipRect = CommonUtils.getClip(graphics);   // save old clip
    graphics.setClip(0, y0, w, h);               // force clip to given bounds
    painter.setColor(selectedBgColor);                    // fill the background
    graphics.fillRect(painter.x, painter.y, painter.width, painter.height);
    if (entries.size() > 0) {                         // list has entries?
      try {
        int x = 0 + painter.x;                          // get left boundary
        int si = selectedIndex;
        if (si < 0)
          si = 0;
        int ss = selectedSegment;
        int firstIndex = si;                            // assume first row to display is selected row
        int firstSegment;
        int y = painter.y + itemTopPadding;
        int y2 = y;
        int measureY = y;
        boolean measureOnly = true;
        boolean selectToEnd = false;
        // A selected entry that is taller than the viewing area moves its segments separately
        boolean rowBreak = wrapRows;
        if (!rowBreak) {
          LayoutGroup selectedEntry = getRow(firstIndex);
          // An entry taller than the list area cannot be shown whole, so it is laid out segment by
          // segment even when wrapRows is off.
          if (selectedEntry != null && selectedEntry.height > visibleBottom - y) {
            rowBreak = true;
          }
        }
        if (!rowBreak) {
          int max = entries.size();
          // run through the entries for the first time, measuring their sizes
          for(int i = firstIndex; !selectToEnd && i < max; i++ ) {
            LayoutGroup entry = getRow(i);
            if(entry != null) {
              if((measureY+entry.height) > visibleBottom) {
                selectToEnd = true;
                break;
              }
              measureY += entry.height;
            }
          }
          if( !selectToEnd) {   // can fit all entries in current viewing area?
            // run through the entries backwards, measuring their segments 
            y2 = visibleBottom;
            // Walks back from the bottom edge. y2 stops at the top of the first entry that reaches
            // the top, so the list ends flush at the bottom and that first row may start above the
            // area and be clipped.
            for( int i = entries.size()-1; measureOnly && i >=0; i--) {
              LayoutGroup entry = getRow(i);
              if(entry != null) {
                for( int j = entry.size()-1; j >=0; j--) {
                  PageState segment = entry.itemAt(j);
                  if(segment != null ) {
                    y2 -= segment.height;
                    if( y2 <= y) {
                      firstIndex = i;
                      measureOnly = false;
                    }
                  }
                }
              }
            }
            // y2 still below the top means every entry fits, so drawing starts at entry 0 with no
            // offset.
            if( y2 > y) {
              // whole list fits, start at the top
              firstIndex = 0;
              y2 = y;
            }
          }
          // -1 tells paintEntry to draw the whole selected entry with the foreground colour.
          firstSegment = -1;
        } else {
          int max = entries.size();
          // run through the entries for the first time, measuring their segments
          for(int i = firstIndex; !selectToEnd && i < max; i++ ) {
            int startSegment = (i == firstIndex) ? ss : 0;
            LayoutGroup entry = getRow(i);
            if(entry != null) {
              for(int j = startSegment, k = entry.size(); !selectToEnd && j < k; j++) {
                PageState segment = entry.itemAt(j);
                if(segment != null) {
                  if((measureY+segment.height) > visibleBottom) {
                    selectToEnd = true;
                    break;
                  }
                  measureY += segment.height;
                }
              }
            }
          }
          if( !selectToEnd) {   // can fit all entries in current viewing area?
            // run through the entries backwards, measuring their sizes
            y2 = visibleBottom;
            for( int i = entries.size()-1; measureOnly && i >=0; i--) {
              LayoutGroup entry = getRow(i);
              if(entry != null) {
                y2 -= entry.height;
                if( y2 <= y) {
                  firstIndex = i;
                  measureOnly = false;
                }
              }
            }
            if( y2 > y) {
              // whole list fits, start at the top
              firstIndex = 0;
              y2 = y;
            }
          } else {
            // scroll the first entry up so the selected segment is at the top
            LayoutGroup si_entry = getRow(firstIndex);
            if(si_entry != null) {
              for(int i = 0; i < ss; i++) {
                PageState segment = si_entry.itemAt(i);
                if(segment != null) {
                  y2 -= segment.height;
                }
              }
            }
          }
          firstSegment = ss;
        }
        // From here on entryAt and pointerPressed use the layout measured by this paint. Before
        // the first paint with entries they do nothing.
        adjustmentsValid = true;

      // 
      // PASS 2: Draw measured entries
      //
      // Save old clip rectangle, and set the clip
        firstRowTop = y2;
        firstRowIndex = firstIndex;
        int[] clipRect2 = CommonUtils.getClip(graphics);
        int cx = painter.x;
        int cy = painter.y;
        // The scroll bar column is left out so entries never draw over it.
        int cw = painter.width - cx - scrollBarWidth;
        int ch = painter.height - itemBottomPadding;
        graphics.setClip(cx, cy, cw, ch);
        for(int i = firstIndex, m = entries.size(); i < m; i++) {     // run through entries and paint them
          LayoutGroup entry = getRow(i);
          if(entry != null) {
            if( i == selectedIndex) {
              paintEntry(x, y2, entry, true, wrapRows, firstSegment);
            } else {
              paintEntry(x, y2, entry, false, wrapRows, -1);
            }
            y2 += entry.height;
            // Stops once a row reaches the bottom edge. entryAt uses the same rule.
            if(y2 >= visibleBottom) {             // run off the bottom?
              break;
            }
          }
        }
        CommonUtils.setClip(graphics,clipRect2);
      } catch (Exception ex) {
        ex.printStackTrace();
         CommonUtils.log("Error "+toString()+",DrawList:"+ex.getMessage());
      }
    }

  // 
  // Draw scroll bars and text-entry info as needed
  //
    if (scrollBarVisible) {
      painter.setColor(textColor);        // draw scroll bar
      graphics.fillRect(painter.width - scrollBarWidth, painter.y,
          scrollBarWidth, painter.height);
      int entryCount = entries.size();
      // With one entry the divisor entryCount - 1 would be zero.
      if (entryCount > 1) {                           // draw scroll thumb?
        int index = selectedIndex;
        if (index < 0)
          index = 0;
        int track = painter.height - scrollThumbLength - topPadding - bottomPadding;
        // The thumb position is proportional to the selected index. For a height of 100, a thumb
        // of 10 and paddings of 2 and 2, the track is 86. Index 3 of 7 entries gives 86*3/6 = 43
        // pixels below the top padding. Multiplying before dividing keeps integer precision.
        int barTop = painter.y + topPadding + track * index / (entryCount - 1);
        painter.setColor(scrollThumbColor);
        // draw our thumb slider
        graphics.fillRect(painter.width - scrollBarWidth+thumbOffset, barTop,
            scrollThumbWidth, scrollThumbLength);
        
      }
    }
    if (infoText.length() > 0 && infoExpireTime >= System.currentTimeMillis()) {
      painter.reset();                   // display optional infotext box
      painter.setBold(true);
      int ht = graphics.getFont().getHeight();
      int sx = painter.x;
      int sy = painter.y;
      int sh = ht;
      int sw = graphics.getFont().stringWidth(infoText) + 4;
      // The info box is at least 20 by 20 pixels.
      if (sw < 20)
        sw = 20;
      if (sh < 20)
        sh = 20;
      painter.setColor(messageBgColor);
      graphics.fillRect(sx, sy, sw, sh);
      painter.setColor(messageBorderColor);
      graphics.drawRect(sx, sy, sw, sh);
      painter.setColor( messageTextColor);
      // Centers the text vertically. A font height of 12 in a 20-pixel box gives an offset of 10 -
      // 6 = 4.
      graphics.drawString(infoText, sx + (sw / 2), sy + ((sh / 2 - ht / 2)), 
          Graphics.TOP | Graphics.HCENTER);
    } else {
      infoText = "";
    }
    // Restores the caller's clip that was saved on entry.
    CommonUtils.setClip(g,clipRect);
  }
  public final void select( int n, int seg) {
    // Clamps n to the range [-1, size-1], so an empty list gives -1. A negative seg picks the last
    // segment of the entry, or 0 when there is no entry.
    if ( n < -1 ) {
      n = -1;
    } else if (n >= entries.size()) {
      n = entries.size() - 1;
    }
    if (seg < 0) {                          // adjust segment index to last segment
      Section section = getEntry(n);
      LayoutGroup layout = section != null ? section.layout : null;
      seg = layout != null && layout.size() > 0 ? layout.size() - 1 : 0; 
    }
    selectedIndex = n;
    selectedSegment = seg;
  }
  public final int paintSegment(int x, int y, PageState segment, int highlight) {
    Vector segmentItems = segment.items;
    // Values outside 0..2 skip the background fill and draw only the items.
    if (highlight >= 0 && highlight <= 2) {
      int backupColor = painter.getColor();
      if (highlight == HS_NORMAL) {
        painter.setColor(itemBgColor);
      } else if (highlight == HS_FOCUSED) {
        painter.setColor(focusColor);
      } else if (highlight == HS_FOREGROUND) {
        painter.setColor(accentColor);
      }
      // fill our current segment with the chosen color
      graphics.fillRect(painter.x, y-1, painter.width-painter.x, segment.height);
      painter.setColor(backupColor);
    }
    
    for(int i = 0, m = segmentItems.size(); i < m; i++) {
      String item = (String)segmentItems.elementAt(i);
      // Each item is one style character followed by its argument. An empty item throws, and
      // paint's catch then logs it and skips the rest of the list.
      String style = item.substring(0,1);       // get the style attribute (1st char)
      String data = item.substring(1, item.length());
      if( style.equals("N")) {
        // line break: nothing to draw
      } else if (style.equals("S")) {    // font size
        // A non-numeric argument throws NumberFormatException here or in the C, G and M cases, and
        // that exception ends up in paint's catch.
        painter.setFontSize(Integer.parseInt(data));
      } else if( style.equals("C")) {     // text color
        painter.setColor(Integer.parseInt(data));
      } else if (style.equals("G")) {     // font type
        painter.setFontFace(Integer.parseInt(data));
      } else if ( style.equals("B")) {    // bold text
        painter.setBold( data.equals( "1"));
      } else if( style.equals("I")) {     // italic text
        painter.setItalic( data.equals( "1"));
      } else if ( style.equals("U")) {    // underlined text
        painter.setUnderline( data.equals("1"));
      } else if (style.equals("R")) {
        // right alignment flag is read but not applied
        data.equals("1");
      } else if (style.equals("T") || (style.equals("L"))) {
        int stringWidth = graphics.getFont().stringWidth(data);
        // A negative highlight colour means no highlight behind the text.
        if (painter.getHighlightColor() >= 0) {
          int backup = painter.getColor();
          painter.setColor( painter.getHighlightColor());
          graphics.fillRect(x, y-1, stringWidth, segment.height);
          painter.setColor(backup);
        }
        // The baseline sits 5 pixels above the bottom of the segment, whatever the font size.
        graphics.drawString(data, x, y + segment.height-5, 
            Graphics.BASELINE | Graphics.LEFT);
        x += stringWidth;
      } else if(style.equals("M")) {
        Image image = imageStore.getImage(Integer.parseInt(data));
        if(image != null) {
          graphics.drawImage(image, x, y, Graphics.TOP |
              Graphics.LEFT);
          x += image.getWidth();
        } else {
          // When an image is missing, the x position still moves 16 pixels so later items keep
          // their place.
          x += 16;
        }

      }
    }
    return y + segment.height;
  }
  
  /**
   * Returns index of item under given screen coordinates 
   * @param x          x coordinate of point
   * @param y          y coordinate of point
   * @return index of item that point (x, y) lies on, -1 if no item lies there.
   */
  public final int entryAt(int x, int y) {
    int foundIndex = -1;
    int l = painter.x;
    int r = painter.x + painter.width - scrollBarWidth;
    int t = painter.y + itemTopPadding;
    int b = painter.y + painter.height - itemBottomPadding;
    // If adjustments are invalid or cursor is out of list area, return not found 
    if(x < l || x > r || y < t || y > b || adjustmentsValid == false) {
      return foundIndex;
    }
    int y2= firstRowTop;
    // For all items after the topmost visible one...
    for( int i = firstRowIndex, m = entries.size(); i < m; i++)  {
      LayoutGroup entry = getRow(i);
      if( entry != null) {
        // Would a point be within this row?
        int top = y2;
        y2 += entry.height;
        // Both ends are inclusive, so a y on a shared boundary matches the upper row.
        if( y >= top && y <= y2) {
          // y lies within [top, bottom]
          foundIndex = i;
          break; 
        }
              
        // Is the bottom overflowed?
        if( y2 >= visibleBottom) {
          // Nothing could be found!
          break;
        }              
      }
    }
    return foundIndex;
  }
  private int paintEntry( int x0, int y0, LayoutGroup layout, boolean selected, boolean rowBreak, int onSegment) {
    int y = y0;
    painter.reset();
    for(int j = 0, m = layout.size(); j < m; j++) {
      PageState segment = layout.itemAt( j);
      if (rowBreak) {
        if (selected && onSegment == j)
          paintSegment(x0, y, segment, HS_FOREGROUND);
        else
          paintSegment(x0, y, segment, HS_NORMAL);
      } else {
        if (selected) {
          if (onSegment == -1)
            paintSegment(x0, y, segment, HS_FOREGROUND);
          else if (j == onSegment)
            paintSegment(x0, y, segment, HS_FOREGROUND);
          else
            paintSegment(x0, y, segment, HS_FOCUSED);
        } else
          paintSegment(x0, y, segment, HS_NORMAL);
      }
      y += segment.height;
    }
    return y;
  }
  /**
   * Processes the given pointer down event
   * @param x               x screen coordinate of pointer
   * @param y               y screen coordinate of pointer
   */
  public final void pointerPressed(int x, int y) {
    if (adjustmentsValid) {
      int x1 = painter.x + painter.width - scrollBarWidth;
      int x2 = painter.x + painter.width;
      int y1 = painter.y + topPadding;
      int y2 = painter.y + painter.height - bottomPadding;

      if ((x >= x1 && x <= x2) && (y >= y1 && y <= y2)) {
        int count = entries.size();
        // With one entry or none there is nothing to scroll to.
        if (count <= 1)
          return;
        y -= painter.y + topPadding;
        // This is the inverse of the thumb mapping. The tap region is taller than the track, so
        // the result is clamped. For example, an offset of 43 with 7 entries over a divisor of 86
        // gives index 3.
        int index = y * count / (painter.height - topPadding - bottomPadding - scrollThumbLength);
        if (index < 0)
          index = 0;
        else if (index > count - 1)
          index = count - 1;
        select(index, SELECT_TO_START);
        requestRepaint();

      } else if ((x >= x1 && x <= x2) && y <= y1) { // above the scroll track
        select(0, SELECT_TO_START);
        requestRepaint();
      } else if ((x >= x1 && x <= x2) && y >= y2) { // below the scroll track
        select(entries.size()-1, SELECT_TO_START);
        requestRepaint();
      }
    }
  }
  /**
   * Handles the given canvas key press event
   * @param key             key that was pressed
   */
  public final void keyPressed(int key) {
    // check to see if the pressed key is a game action or not
    boolean repaintOccurred = false;
    int gameKeyAction = canvas.getGameAction(key);
    // If the key is a game action, do the following
    if (gameKeyAction == Canvas.UP && key != Canvas.KEY_NUM2 ) {
      clearInfo();      // clear infotext display
      resetDigitState();      // clear alpha digit key state
      arrowKeyState[0] = 1;    // indicate up key is down
      arrowKeyState[1] = 0;    // indicate down key is up
      startUpDownTimer();
      repaintOccurred = handleArrowKeys();
    } else if (gameKeyAction == Canvas.DOWN && key != Canvas.KEY_NUM8 ) {
      clearInfo();        // clear infotext display
      resetDigitState();     // clear alpha digit key state
      arrowKeyState[0] = 0;    // indicate up is not pressed
      arrowKeyState[1] = 1;    // indicate down is pressed
      startUpDownTimer();
      repaintOccurred = handleArrowKeys();
    } else if ( key >= Canvas.KEY_NUM2 && key <= Canvas.KEY_NUM9 ) {
      // pressed 2 through 9
      clearArrowState();
      if (textEntryEnabled) {
        // The KEY_NUM codes are the character codes '0' to '9', so digit here is 2 to 9.
        int digit = key - '0';
        // Pressing the same digit again within keyTimeoutMs moves to its next letter. Any other
        // digit first runs the search for the previous one and then starts at the first letter.
        if (digit==lastDigit 
            && lastDigitTime + keyTimeoutMs >= System.currentTimeMillis()) {
          digitPressCount[digit]++;
        } else {
          // lastDigit is -1 before any digit and after a reset, so then nothing is searched.
          if (lastDigit >= 0)
            jumpToNextMatch(lastDigit);
          digitPressCount[digit] = 1;
        }
        lastDigit = digit;
        lastDigitTime = System.currentTimeMillis();            
        // keyTimer polls every 100 ms. The TimerKey branch of lookup runs the search only after
        // keyTimeoutMs has passed since the last press.
        keyTimer.setDelay(100);
        keyTimer.start();
        showInfo(letterForDigit(digit));
        repaintOccurred = true;
      } else {
        resetDigitState();   // not in text mode
      }
      
    } else if (key == Canvas.KEY_STAR) {
      clearArrowState();
      // A pending digit is searched right away instead of waiting for the timeout. Otherwise the
      // key jumps to the first entry.
      if (textEntryEnabled && lastDigit >= 0) {
        if (jumpToNextMatch(lastDigit)) {
          showInfo("Found");
        } else {
          showInfo("Not Found");
        }
      } else {
        select(0, SELECT_TO_START);
        showInfo("First");
      } 
      resetDigitState();
      repaintOccurred = true;
    } else if (key == Canvas.KEY_NUM0) {
      clearArrowState();
      if (textEntryEnabled && lastDigit >= 0) {
        if (jumpToNextMatch(lastDigit)) {
          showInfo("Found");
        } else {
          showInfo("Not Found");
        }
      } else {
        // Selects the middle entry. With 7 entries this is index 3.
        select(entries.size()/2, SELECT_TO_START);
        showInfo("Middle");
      }
      resetDigitState();
      repaintOccurred = true;
    } else if (key == Canvas.KEY_POUND) {
      clearArrowState();
      if (textEntryEnabled && lastDigit >= 0) {
        if (jumpToNextMatch(lastDigit)) {
          showInfo("Found");
        } else {
          showInfo("Not Found"); 
        }
      } else {
        selectLast();
        showInfo("Last");
      }
      resetDigitState();
      repaintOccurred = true;
    }
    if (repaintOccurred) {
      requestRepaint();
    }
  }
  /**
   * Handles the given canvas key release event
   * @param key             key that was released
   */
  public final void keyReleased(int key) {
    int gameKeyAction = canvas.getGameAction(key);
    // This is true for every key except 2 and 8, so releasing those digits leaves the arrow repeat
    // state alone.
    boolean isDigit = key != Canvas.KEY_NUM2 && key != Canvas.KEY_NUM8;
    if( isDigit && (gameKeyAction == Canvas.UP || gameKeyAction == Canvas.DOWN )) {
      clearArrowState();
    }
    
  }
  /**
   * Handles the event when a timer expires
   * @param name                  name of the timer that expired
   * @param ticks                 ticks counted since the timer was started
   * @return always returns 0
   */
  public final int lookup(String name, int ticks) {
    System.out.println(name+","+ticks);
    // Timer callbacks are serialized on this object's monitor.
    synchronized(this) {
      if( name.equals( "TimerUpDown")) {
          if( ticks > 3) {
              if( handleArrowKeys()) {
                requestRepaint();              // update the canvas
              }
          }
      } else if( name.equals( "TimerKey")) {
        if (lastDigit >= 0) {
          // Keeps waiting while the digit may still be pressed again. The timer keeps running
          // until resetDigitState stops it.
          if (lastDigitTime + keyTimeoutMs >= System.currentTimeMillis()) {
            return 0;
          }
          if (jumpToNextMatch(lastDigit)) {
            showInfo("Found");
          } else {
            showInfo("Not Found");
          }     
          requestRepaint();
          resetDigitState();
        }
      } else if( name.equals("TimerInfo")) {
        if (infoExpireTime < System.currentTimeMillis()) {
          clearInfo();
          requestRepaint(); 
        }
      }
      return 0;
    }
  }
  private LayoutGroup getRow(int index) {
    Section section = getEntry(index);
    return section != null ? section.layout : null;
  }
  private void requestRepaint() {
    // Repaint requests and the arrow key moves in handleArrowKeys both take the canvas lock.
    synchronized(canvas) {
      canvas.repaint();
    }
  }
  private boolean handleArrowKeys() {
    boolean repaintOccurred = false;
    if (arrowKeyState[0] == 1) {
      synchronized(canvas) {
        moveSelection(-1);      // move the selection up
        repaintOccurred = true;
      }
    } else if ( arrowKeyState[1] == 1 ) {
      synchronized(canvas) {
        moveSelection(1);      // move the selection down
        repaintOccurred = true;
      }
    }
    return repaintOccurred;
  }
  private void resetDigitState() {
    // The guard keeps -1 from being used as an array index.
    if (lastDigit >= 0) {
      digitPressCount[lastDigit] = 0;
      lastDigit = -1;
    }
    keyTimer.stop();
  }
  /**
   * Clears the (Up/Down) arrow key pressed states
   */
  private void clearArrowState() {
    arrowKeyState[0] = 0;        // Up
    arrowKeyState[1] = 0;        // Down
    upDownTimer.stop();
  }
  /**
   * Hides the infotext display
   */
  private void clearInfo() {
    infoText = "";
    infoTimer.stop();
  }
  /**
   * Starts the upDownTimer (for up/down key repeat)
   */
  private void startUpDownTimer() {
    upDownTimer.setDelay(keyRepeatDelayMs);
    upDownTimer.start();
  }
  /**
   * Moves to the first (next) matching item using number key
   * modifying the selectedIndex value.
   * @return true if a match was found. False otherwise.
   */
  private boolean jumpToNextMatch(int n) {
    boolean matched = false;
    if (n > 1 && entries.size() > 0) {
      String key = letterForDigit(n);         // letters for digit
      int match;
      // Searches from just after the selection to the end, then wraps to cover the start up to and
      // including the selection. With no selection (-1), the first pass covers the whole list.
      match = findMatch(selectedIndex+1, entries.size(), key); // look until end
      if (match == -1) {                      // not found? search the start
        match = findMatch(SELECT_TO_START, selectedIndex + 1, key);
      }
      if (match >= 0) {                       // matched? update display
        select(match, SELECT_TO_START);
        matched = true;
      }
    }
    return matched;
  }
  /**
   * Returns matching item from start to end that starts with
   * the given key string
   * @param start       starting entry index
   * @param end         ending entry index
   * @param key         string to match (case-insensitive)
   * @return index of matched item, -1 if no item was matched
   */
  private int findMatch(int start, int end, String key) {
    // Text items start with the style character "T", so the key gets the same prefix. Both sides
    // are lowercased, so the match ignores case.
    key = "T"+key;
    key = key.toLowerCase();
    for( int i = start; i < end; i++) {
      LayoutGroup entry = getRow(i);
      if(entry != null) {
        for(int j = 0, m = entry.size(); j < m; j++) {
          PageState segment = entry.itemAt(j);
          Vector segmentItems = segment.items;
          boolean found = false;
          for(int k = 0, n = segmentItems.size(); k < n; k++) {
            String item = (String)segmentItems.elementAt(k);
            if(item.startsWith("T")) {
              found = true;
              item = item.toLowerCase();
              if( item.startsWith(key)) {
                return i;
              }
            }
          }
          // Only the first segment that holds any "T" item is searched in each entry. "L" items
          // never match.
          if(found) {
            break;
          }
        }
      }
    }
    return -1;
  }
  /**
   * Returns the letter string associated with a key pad digit.
   * @param digit         number from 1 to 9 of the pressed key
   * @return              letter for the current press count of the digit
   */
  private String letterForDigit(int digit) {
    // Digits outside 1..9 have no letters and give "".
    if (digit <= 0 || digit > 9) return "";
    String[][] keyAlpha = new String[10][];

    keyAlpha[0] = new String[] { " ", "0"};
    keyAlpha[1] = new String[] { ".", ",", "?", "!", "1", "=", "+", "&", "%", "(", ")",
        "<", ">", "{", "}", "[", "]", "/", "\\", "*", "@", ":", "_", ";", "'", "\"",
        "-", "#", "|", "$", "~", "^", "?", "?", "?", "?", "?", "?", "?"};
    keyAlpha[2] = new String[] { "A", "B", "C", "2" };
    keyAlpha[3] = new String[] { "D", "E", "F", "3" };
    keyAlpha[4] = new String[] { "G", "H", "I", "4" };
    keyAlpha[5] = new String[] { "J", "K", "L", "5" };
    keyAlpha[6] = new String[] { "M", "N", "O", "6" };
    keyAlpha[7] = new String[] { "P", "Q", "R", "S", "7" };
    keyAlpha[8] = new String[] { "T", "U", "V", "8" };
    keyAlpha[9] = new String[] { "W", "X", "Y", "Z", "9" };
    // The press count cycles through the letters and then the digit. For example, pressing 7 six
    // times gives (6-1) % 5 = 0, which is "P" again. The count must be at least 1.
    int index = (digitPressCount[digit]-1) % keyAlpha[digit].length;
    return keyAlpha[digit][index];
  }
  /**
   * Moves the selection around by the given delta
   * @param delta       amount to move selection up or down by
   */
  private void moveSelection(int delta) {
    int index = selectedIndex;
    if (wrapRows) {
      moveWithinEntry(delta);
      return;
    } 

    LayoutGroup entry = getRow(index);
    if(entry != null) {
      if(delta > 0) {
        // An entry that fits moves the selection a whole entry at a time. A taller one is stepped
        // through segment by segment.
        if(entry.height <= visibleBottom - painter.y - itemTopPadding) {
          if( (index+delta) >= entries.size()) {
            // Moving down past the last entry wraps to the first.
            select(SELECT_TO_START, SELECT_TO_START);
          } else {
            select(index+delta, SELECT_TO_START);
          }
        } else {
          moveWithinEntry( delta);
        }
      } else {
        if(entry.height <= visibleBottom - painter.y - itemTopPadding) {
          if((index + delta) >= 0) {
            select(index+delta, SELECT_TO_START);
            selectLastSegment();
          } else {
            // Moving up from the first entry wraps to the last. select clamps size to size-1, and
            // the move lands on the last segment.
            select(entries.size(), SELECT_TO_START);
            selectLastSegment();
          }
        } else {
          moveWithinEntry( delta);
        }
      }
    } else {
      // When no row sits at the selection, the first entry is selected, or -1 if the list is
      // empty.
      if( entries.size() > 0 ) {
        select(0, SELECT_TO_START);
      } else {
        select(SELECT_TO_END, SELECT_TO_START);
      }
    }
  }
  /**
   * Moves the segment selection up or down within the selected section. 
   * If the selected index of the segment at either end, the selectedSegment
   * index wraps to the next entry, or wraps around the next entry to the 
   * end / beginning of the entire list.   
   * @param delta       amount to move within segments by (+1 or -1)
   */
  private void moveWithinEntry( int delta) {
    int entryIndex = selectedIndex;
    // With no selection, stepping starts from entry 0.
    if( entryIndex < 0 && entries.size() > 0) {
      entryIndex = 0;
    }
    LayoutGroup entry = getRow(entryIndex);
    if( entry != null) {
      int segment = selectedSegment + delta;

      // Is next/previous segment available?
      if( segment >= entry.size()) {
        // Compute next item
        entryIndex++;
        // Is next item available?
        if( entryIndex >= entries.size()) { 
          // Select first one.
          select(SELECT_TO_START, SELECT_TO_START);
        } else { 
          // Select next one
          select(entryIndex, SELECT_TO_START);
        }
      } else {    

        // Is previous item available?
        if( segment < 0) {
          // Compute previous item
          entryIndex--;
          // Is previous item available?
          if( entryIndex < 0) {
            // Select last one.
            select(entries.size(), SELECT_TO_START);
            selectLastSegment();
          } else {
            // Select last possible entry
            select(entryIndex, SELECT_TO_START);
            selectLastSegment();
          }
        } else {
          // Next/previous segment is available
          selectedSegment += delta;
        }
      }
    } else {
      select(SELECT_TO_END, SELECT_TO_START);        
    }
  }
  /**
   * Selects the last segment of the selected entry index 
   */
  private void selectLastSegment() {
    LayoutGroup section = getRow(selectedIndex);
    if(section != null) {
      selectedSegment = section.size() - 1;
    } else {
      selectedSegment = 0;
    }
  }
  
  
}
