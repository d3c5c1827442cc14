/*
 * Holds the menu system's shared state in static fields and per-unit values in instance fields,
 * and draws the menus and the battle overlay with sprites and fonts from Resources.
 * buildMenuLabels turns menuItems into menuLabels, and it must run before drawMenu, drawSoftKeys
 * or drawMenuRow read those labels. drawMenu animates the menu through menuPhase. Phase 1 slides
 * rows in and then drops to phase 0. Phase 2 slides rows out to the left, then acts on chosenItem
 * by opening another menu or changing Game.state. The unit drawers map tile positions to the
 * screen through toScreen, using the shared point array and numberBuffer as scratch space.
 */
import java.util.Vector;
import javax.microedition.lcdui.Graphics;

public final class Panel
{
  public int type;
  public Panel next;
  public int count;
  public int number;
  public int state;
  public int tileX;
  public static int tick;
  public static Archive archive;
  public byte[] data;
  public String[] strings;
  public int[] values;
  public int[] offsets;
  public String name;
  public static int status;
  public static byte[] mapData;
  public static byte[] overlayData;
  public static byte[] tileData;
  public static boolean enabled;
  public static int selectedUnit;
  public static byte[] terrain;
  public static byte[] typeHeights;
  public static int[] indices;
  public static String text;
  public int maxHealth;
  public int unitType;
  public int health;
  public int tileY;
  public int phase;
  public boolean owned;
  public boolean active;
  public int direction;
  public int frame;
  public int task;
  public int progress;
  public int offsetX;
  public int offsetY;
  public static int lastState;
  public static int frameCount;
  public static int rowHeight;
  public static byte[] slotLayout;
  /**
   * Menu item ids: ids of 100 and above are numbered entries, and the last two entries are also
   * the soft key captions.
   */
  public static int[] menuItems;
  /**
   * Row index within the visible window; the label shown on that row is at selectedRow +
   * scrollOffset.
   */
  public static int selectedRow;
  public static int scrollOffset;
  public static int visibleRows;
  public static String[] menuLabels;
  /**
   * 0 draws the menu still, 1 slides rows in, 2 slides rows out and then acts on chosenItem.
   */
  public static int menuPhase;
  public static int chosenItem;
  /**
   * Per visible row for the slide-in: frames to wait, frames of movement left, and the current y
   * while moving.
   */
  public static int[] slideSteps;
  public static int[] slideDelays;
  public static int[] slideY;
  /**
   * Horizontal offset of all rows during the slide-out; it drops by 40 on every frame of phase 2.
   */
  public static int menuX;
  public static int menuY;
  public static int cursorX;
  public static int cursorY;
  public static int cursorMode;
  public static int cursorFrame;
  /**
   * Two-element scratch array: a tile x and y go in, and toScreen converts them in place to screen
   * coordinates.
   */
  public static int[] point;
  public static StringBuffer numberBuffer;
  public static int cursorValue;
  /**
   * Three icons per visible row, stored at row * 3 through row * 3 + 2.
   */
  public static Vector rowIcons;

  // Builds the text of every menu entry from its item id and the current settings.
  public static void buildMenuLabels()
  {
    // Labels are parallel to menuItems, so a label's index matches its item's index.
    menuLabels = new String[menuItems.length];
    new String();
    String suffix = "";
    for (int item = 0; item < menuItems.length; item++)
    {
      // Numbered entries show text s15 and id - 99, so id 100 reads as entry 1 and id 104 as entry
      // 5.
      if (menuItems[item] >= 100)
      {
        menuLabels[item] = new StringBuffer().append(getString("s15")).append(" ").append(menuItems[item] - 99).toString();
      }
      else
      {
        // This first switch picks a suffix for labels made from the string key "m" + id. A suffix
        // of " " marks a plain entry that still takes that path.
        switch (menuItems[item])
        {
          case 20:
          case 21:
          case 22:
          case 23:
          case 24:
          case 25:
          case 31:
          case 32:
          case 33:
          case 34:
          case 35:
          case 41:
          case 42:
          case 43:
          case 44:
          case 52:
          case 53:
          case 58:
          case 60:
          case 61:
          case 65:
          case 66:
          case 67:
          case 69:
          case 70:
          case 71:
          case 72:
          case 80:
            suffix = " ";
            break;
          case 26:
            suffix = new StringBuffer().append(": ").append(getString(Game.soundSetting == 0 ? "m36" : "m40")).toString();
            break;
          case 27:
            suffix = new StringBuffer().append(": ").append(getString(Game.vibraSetting == 0 ? "m36" : "m40")).toString();
            break;
          case 28:
            {
              // Difficulty 0, 1 and 2 map to m37, m38 and m39. Game speed below uses the same
              // texts in reverse order.
              int difficulty = Game.difficulty;
              if (difficulty == 0)
              {
                suffix = getString("m37");
              }
              if (difficulty == 1)
              {
                suffix = getString("m38");
              }
              if (difficulty == 2)
              {
                suffix = getString("m39");
              }
              suffix = new StringBuffer().append(": ").append(suffix).toString();
              break;
            }
          case 29:
            {
              int speed = Game.gameSpeed;
              if (speed == 2)
              {
                suffix = getString("m37");
              }
              if (speed == 1)
              {
                suffix = getString("m38");
              }
              if (speed == 0)
              {
                suffix = getString("m39");
              }
              suffix = new StringBuffer().append(": ").append(suffix).toString();
              break;
            }
          case 30:
            suffix = new StringBuffer().append(": ").append(getString("lang")).toString();
            break;
          case 57:
            // The map name key is offset by 54; for example, mapChoice 2 reads text "m56".
            suffix = new StringBuffer().append(" ").append(getString(new StringBuffer().append("m").append(Game.mapChoice + 54).toString())).toString();
            break;
          case 59:
            // When progress is 0 the entry shows " --" in place of a level number.
            if (Game.progress == 0)
            {
              suffix = " --";
              break;
            }
            suffix = new StringBuffer().append(" ").append(Game.currentLevel() + 1).toString();
            break;
          case 73:
            suffix = new StringBuffer().append(": ").append(getString(Game.hintSetting == 0 ? "m36" : "m40")).toString();
            break;
          case 75:
            suffix = new StringBuffer().append(": ").append(getString(Game.gridSetting == 0 ? "m79" : "m78")).toString();
            break;
          case 76:
            suffix = new StringBuffer().append(": ").append(getString(Game.fogSetting == 0 ? "m79" : "m78")).toString();
            break;
          case 77:
            {
              int scroll = Game.scrollSpeed;
              if (scroll == 0)
              {
                suffix = getString("m36");
              }
              if (scroll == 1)
              {
                suffix = getString("m37");
              }
              if (scroll == 2)
              {
                suffix = getString("m38");
              }
              if (scroll == 3)
              {
                suffix = getString("m39");
              }
              suffix = new StringBuffer().append(": ").append(suffix).toString();
              break;
            }
          default:
            break;
        }
        // This is a reference comparison with the literal, so it is true only while suffix still
        // holds the "" assigned at the start or after the slot branch.
        if (suffix != "")
        {
          menuLabels[item] = new StringBuffer().append(getString(new StringBuffer().append("m").append(menuItems[item]).toString()))
              .append(suffix).toString();
        }
        else
        {
          // Save slot entries: the second mode uses the slots after the first five.
          int slotBase = Game.skirmish ? 5 : 0;
          int slotOffset = 0;
          // Slot number is slotBase + slotOffset. For example, id 50 during skirmish reads slot 5
          // + 2 = 7, and id 49 otherwise reads slot 1.
          switch (menuItems[item])
          {
            case 46:
            case 49:
              slotOffset = 1;
              break;
            case 47:
            case 50:
              slotOffset = 2;
              break;
            case 48:
            case 51:
              slotOffset = 3;
              break;
            case 62:
            case 64:
              slotOffset = 4;
              break;
            default:
              break;
          }
          int level;
          long time;
          switch (menuItems[item])
          {
            case 45:
            case 63:
              {
                // With skirmish on, the first slot shows a level and a time like the others.
                // Otherwise it shows text s14 and the time, and the level only feeds the empty
                // check.
                if (Game.skirmish)
                {
                  level = slotLevel(slotBase) + 1;
                  time = slotTime(slotBase);
                  // The non-short-circuit | runs both tests. The slot shows the empty text s16
                  // when the level after its +1 is -1, or when the time is -1.
                  if ((level == -1) | (time == -1L))
                  {
                    suffix = getString("s16");
                    break;
                  }
                  suffix = new StringBuffer().append(getString("s15")).append(" ").append(level)
                      .append(" ").append(formatTime(time)).toString();
                  break;
                }
                int firstLevel = slotLevel(0) + 1;
                time = slotTime(0);
                if ((firstLevel == -1) | (time == -1L))
                {
                  suffix = getString("s16");
                  break;
                }
                suffix = new StringBuffer().append(getString("s14")).append(" ").append(formatTime(time)).toString();
                break;
              }
            case 46:
            case 47:
            case 48:
            case 49:
            case 50:
            case 51:
            case 62:
            case 64:
              level = slotLevel(slotOffset + slotBase) + 1;
              time = slotTime(slotOffset + slotBase);
              if ((level == -1) | (time == -1L))
              {
                suffix = getString("s16");
                break;
              }
              suffix = new StringBuffer().append(getString("s15")).append(" ").append(level)
                  .append(" ").append(formatTime(time)).toString();
              break;
            default:
              break;
          }
          // Ids that match neither switch keep suffix "" here and get an empty label. Resetting
          // suffix keeps the next item from taking this text.
          menuLabels[item] = suffix;
          suffix = "";
        }
      }
    }
  }

  public static void drawBackground(Graphics graphics)
  {
    // Nothing is drawn until a background image is loaded.
    if (Resources.background != null)
    {
      graphics.drawImage(Resources.background, 0, 0, 0);
    }
  }

  public static void drawMenu(Graphics graphics)
  {
    // The whole screen is flagged for repaint every frame while a menu is shown.
    View.fullRepaint = true;
    switch (menuPhase)
    {
      case 0:
        {
          int rowY = menuY;
          // Draws visibleRows labels starting at scrollOffset, so menuLabels must hold at least
          // scrollOffset + visibleRows entries.
          for (int row = 0; row < visibleRows; row++)
          {
            drawMenuRow(graphics, 0, rowY, row, menuLabels[row + scrollOffset], Resources.fonts[0], row == selectedRow);
            rowY += rowHeight;
          }
          return;
        }
      case 1:
        {
          // Rows slide in one after another.
          int rowY = menuY;
          for (int row = 0; row < visibleRows; row++)
          {
            // A row waits until its delay reaches 0. Each frame after that takes one step. While
            // more than one step is left, the row rises 12 px from slideY; after that it sits at
            // its resting y. For example, steps 3 give a rise, then rest, then rest with steps 0.
            slideDelays[row]--;
            if (slideDelays[row] <= 0)
            {
              slideSteps[row]--;
              int y;
              if (slideSteps[row] > 1)
              {
                slideY[row] = slideY[row] - 12;
                y = slideY[row];
              }
              else
              {
                y = rowY;
              }
              // The highlight is held back while rows slide in.
              drawMenuRow(graphics, 0, y, row, menuLabels[row + scrollOffset], Resources.fonts[0], false);
            }
            rowY += rowHeight;
          }
          // The slide ends when the last row's step count reaches exactly 0; earlier rows count
          // down further without harm.
          if (slideSteps[visibleRows - 1] == 0)
          {
            menuPhase = 0;
            return;
          }
          break;
        }
      case 2:
        {
          // Rows slide out to the left, then the chosen item is carried out.
          int x = menuX;
          int rowY = menuY;
          for (int row = 0; row < visibleRows; row++)
          {
            drawMenuRow(graphics, x, rowY, row, menuLabels[row + scrollOffset], Resources.fonts[0], row == selectedRow);
            rowY += rowHeight;
          }
          // Starting from menuX 0, the offsets run -40, -80 and so on to -240. That is the first
          // value past 228, so the action fires on the sixth frame. menuX is not reset here.
          menuX -= 40;
          if (-menuX > 228)
          {
            // Phase 0 is set before dispatch, so an early return leaves the menu in its still
            // state.
            menuPhase = 0;
            int target;
            switch (chosenItem)
            {
              case 20:
                Game.skirmish = false;
                target = 10;
                break;
              case 21:
                // Inside a match this leaves the menu by setting state 5; otherwise it quits the
                // match and goes to state 0.
                if (inGame())
                {
                  Game.state = 5;
                  return;
                }
                Match.quit();
                Game.state = 0;
                return;
              case 22:
                target = 6;
                break;
              case 23:
                target = Game.skirmish ? 12 : 5;
                break;
              case 24:
                target = 3;
                break;
              case 25:
                target = 15;
                break;
              // Item 32 goes back, and its target depends on the menu that came before. Menus 5
              // and 12, 13, and 14 and 16 return to set menus. Menus 3, 6, 7, 8, 10 and 11 fall
              // through to menu 1 outside a session, 9 in game, or 2. Any other previous menu does
              // nothing.
              case 32:
                {
                  boolean selectSecond = false;
                  switch (previousMenu())
                  {
                    case 3:
                      selectSecond = true;
                      break;
                    case 5:
                    case 12:
                      openMenu(!Game.inSession() ? Game.skirmish ? 11 : 10 : inGame() ? 9 : 2, true);
                      restoreSelection(Game.savedSelection);
                      Game.savedSelection = 0;
                      return;
                    case 6:
                    case 7:
                    case 8:
                    case 10:
                    case 11:
                      break;
                    case 13:
                      openMenu(11, true);
                      restoreSelection(Game.savedSelection);
                      Game.savedSelection = 0;
                      return;
                    case 14:
                    case 16:
                      openMenu(13, true);
                      restoreSelection(Game.savedSelection);
                      Game.savedSelection = 0;
                      return;
                    default:
                      return;
                  }
                  openMenu(!Game.inSession() ? 1 : inGame() ? 9 : 2, true);
                  // Coming back from menu 3 puts the selection on entry 2. Otherwise the saved
                  // selection is restored, and it is cleared after use.
                  restoreSelection(selectSecond ? 2 : Game.savedSelection);
                  Game.savedSelection = 0;
                  return;
                }
              case 33:
                target = 8;
                break;
              case 34:
                target = inGame() ? 9 : 2;
                break;
              case 41:
                target = 4;
                break;
              case 57:
                Game.startMap();
                return;
              case 58:
                Game.skirmish = true;
                target = 11;
                break;
              case 67:
                target = 13;
                break;
              case 68:
                target = 16;
                break;
              case 70:
                target = 14;
                break;
              // Unlisted items open nothing.
              default:
                return;
            }
            openMenu(target, true);
          }
          break;
        }
      default:
        break;
    }
  }

  public static void drawMenuFrame(Graphics graphics)
  {
    // The bottom bar is hidden while rows slide in.
    if (menuPhase == 1)
    {
      return;
    }
    // The bar's bottom edge sits at y 208, based on the height of frame 10.
    int y = 208 - Resources.sprites[9].frameHeight(10);
    Resources.sprites[9].drawFrame(graphics, 10, 0, y);
    for (int part = 0; part < 3; part++)
    {
      // Filler frame 11 repeats every 16 px: x 11, 27 and 43 before the piece at 59, then x 133
      // and 149 before the end cap at 165.
      Resources.sprites[9].drawFrame(graphics, 11, 11 + part * 16, y);
    }
    Resources.sprites[9].drawFrame(graphics, 12, 59, y);
    Resources.sprites[9].drawFrame(graphics, 13, 127, y);
    for (int part = 0; part < 2; part++)
    {
      Resources.sprites[9].drawFrame(graphics, 11, 133 + part * 16, y);
    }
    Resources.sprites[9].drawFrame(graphics, 14, 165, y);
  }

  // The last two labels are the soft key captions.
  public static void drawSoftKeys(Graphics graphics)
  {
    // Outside a session the captions wait until the slide-in is done; during a session they always
    // show.
    if (!Game.inSession() & menuPhase == 1)
    {
      return;
    }
    int leftX = 38;
    int rightX = 150;
    if (Game.inSession())
    {
      leftX = 39;
      rightX = 155;
    }
    // Each caption is centred on its x at baseline 199. menuItems must hold at least two entries.
    Resources.fonts[1].drawString(graphics, leftX - Resources.fonts[1].stringWidth(menuLabels[menuItems.length - 2]) / 2, 199, menuLabels[menuItems.length - 2]);
    Resources.fonts[1].drawString(graphics, rightX - Resources.fonts[1].stringWidth(menuLabels[menuItems.length - 1]) / 2, 199, menuLabels[menuItems.length - 1]);
  }

  public static void drawMenuRow(Graphics graphics, int x, int y, int row, String label, Panel font, boolean selected)
  {
    int leftFrame;
    int middleFrame;
    int rightFrame;
    // Frames 7 to 9 draw a highlighted body, and frames 4 to 6 a plain one.
    if (selected)
    {
      leftFrame = 7;
      middleFrame = 8;
      rightFrame = 9;
    }
    else
    {
      leftFrame = 4;
      middleFrame = 5;
      rightFrame = 6;
    }
    Resources.sprites[9].drawFrame(graphics, leftFrame, x + 20, y + 3);
    Resources.sprites[9].drawFrame(graphics, middleFrame, x + 24, y + 3);
    Resources.sprites[9].drawFrame(graphics, middleFrame, x + 72, y + 3);
    Resources.sprites[9].drawFrame(graphics, rightFrame, x + 120, y + 3);
    // Icons are drawn only while the menu is still. They are indexed by visible row, not by row +
    // scrollOffset.
    if (menuPhase == 0)
    {
      for (int icon = 0; icon < 3; icon++)
      {
        ((Panel) rowIcons.elementAt(icon + row * 3)).draw(graphics, x + 24, y + 5);
      }
    }
    // Overlay frames are drawn after the body and icons, so they appear on top of them.
    Resources.sprites[9].drawFrame(graphics, 0, x, y);
    Resources.sprites[9].drawFrame(graphics, 1, x + 26, y + 1);
    Resources.sprites[9].drawFrame(graphics, 2, x + 26, y + 14);
    Resources.sprites[9].drawFrame(graphics, 3, x + 138, y + 2);
    // The label is centred on x + 74.
    font.drawString(graphics, x + 74 - font.stringWidth(label) / 2, y + 5, label);
  }

  // Each slot uses five layout bytes: number, box x and y, label x and y.
  public static void drawSlots(Graphics graphics)
  {
    // All positions are offsets from origin (41, 52). Frame 6 uses bytes 40 and 41, which come
    // after the first eight five-byte records.
    Resources.sprites[8].drawFrame(graphics, 6, 41 + slotLayout[40], 52 + slotLayout[41]);
    for (int slot = 0; slot < visibleRows; slot++)
    {
      // The highlight uses selectedRow directly as a slot index, with no scroll offset.
      int boxFrame = slot == selectedRow ? 4 : 3;
      Resources.sprites[8].drawFrame(graphics, boxFrame, 41 + slotLayout[slot * 5 + 1], 52 + slotLayout[slot * 5 + 2]);
      Resources.sprites[8].drawFrame(graphics, 5, 41 + slotLayout[slot * 5 + 3], 52 + slotLayout[slot * 5 + 4]);
      // Slot 2, for example, reads its number from byte 10 and its box position from bytes 11 and
      // 12.
      formatNumber(slotLayout[slot * 5 + 0], numberBuffer);
      Resources.fonts[0].drawBuffer(graphics, 41 + slotLayout[slot * 5 + 3] + 3, 52 + slotLayout[slot * 5 + 4], numberBuffer);
      // The icon frame is menuItems[slot] - 10, so slot items are expected to have ids of 10 or
      // more.
      Resources.sprites[5].drawFrame(graphics, menuItems[slot] - 10, 41 + slotLayout[slot * 5 + 1] + 6, 52 + slotLayout[slot * 5 + 2] + 5);
    }
  }

  // Draws arrows at the screen edge pointing towards units that are out of view.
  public static void drawOffscreenMarkers(Graphics graphics)
  {
    for (int index = 0; index < unitCount(); index++)
    {
      // The single & operators evaluate every test for each unit; only the final && skips the
      // screen check. Markers are drawn for owner 0 units that are visible and alive but out of
      // view.
      if (!isUnitHidden(index) & isAlive(index) & unitOwner(index) == 0 && !isOnScreen(unit(index).tileX, unit(index).tileY))
      {
        point[0] = unit(index).tileX;
        point[1] = unit(index).tileY;
        toScreen(point, 0);
        // Screen coordinates are shifted by (32, 16) as in the other unit drawers, then taken
        // relative to the centre point 88.
        int dx = 0 + point[0] - 88 - 32;
        int dy = 0 + point[1] - 88 - 16;
        int x;
        int y;
        int side;
        // The -88 on both sides cancels, so this compares |dy| with |dx| and picks the nearer
        // screen edge.
        if (abs(dy) - 88 > abs(dx) - 88)
        {
          // The position along the edge is scaled toward the centre. For example, dx 50 and dy 200
          // give x = 50 * 88 / 200 + 88 = 110, placed on the bottom edge.
          x = dx * 88 / abs(dy) + 88;
          if (dy > 0)
          {
            y = 169;
            side = 0;
          }
          else
          {
            y = 0;
            side = 1;
          }
        }
        else
        {
          y = dy * 88 / abs(dx) + 88;
          if (dx > 0)
          {
            x = 171;
            side = 2;
          }
          else
          {
            x = 0;
            side = 3;
          }
        }
        int arrowFrame;
        switch (side)
        {
          case 0:
            arrowFrame = 16;
            break;
          case 1:
            arrowFrame = 15;
            break;
          case 2:
            arrowFrame = 18;
            break;
          case 3:
            arrowFrame = 17;
            break;
          default:
            continue;
        }
        Resources.sprites[8].drawFrame(graphics, arrowFrame, x, y);
      }
    }
  }

  // Health bars, task progress and numbers above units, plus the cursor on the selected unit.
  public static void drawUnitBars(Graphics graphics)
  {
    for (int index = 0; index < unitCount(); index++)
    {
      Panel current = unit(index);
      // The bar is raised above the unit by its type height plus 5 px.
      int height = typeHeights[current.unitType] + 5;
      // Only active units in phase 0 get bars.
      if (current.active & current.phase == 0)
      {
        point[0] = current.tileX;
        point[1] = current.tileY;
        toScreen(point, 0);
        int y = 0 + point[1] - 16 + current.offsetY;
        int x = 0 + point[0] - 32 + current.offsetX;
        graphics.setColor(1052688);
        graphics.fillRect(x - 12, y - height - 4, 24, 4);
        int max = current.maxHealth;
        // The bar is 24 px at full health. For example, health 30 of 120 fills 30 * 24 / 120 = 6
        // px.
        int barWidth = current.health * 24 / max;
        // The colour input runs from -30 at zero health to 100 at full health. For example, 30 of
        // 120 gives 30 * 130 / 120 - 30 = 2.
        graphics.setColor(healthColor(current.health * 130 / max - 30));
        graphics.fillRect(x - 12, y - height - 4, barWidth, 4);
        graphics.setColor(14737632);
        graphics.drawRect(x - 12, y - height - 4, 24, 4);
        if (current.owned)
        {
          if (current.task >= 0)
          {
            // Task progress fills an inner strip 1 px inside the frame. taskDuration must not
            // return 0 for a running task.
            int taskWidth = current.progress * 24 / taskDuration(current.task);
            graphics.setColor(4210943);
            graphics.fillRect(x - 12 + 1, y - height - 4 + 1, taskWidth - 1, 2);
          }
          formatNumber(current.number, numberBuffer);
          // The unit number is centred above the bar, one font height above it.
          Resources.fonts[0].drawBuffer(graphics, x - 1 - Resources.fonts[1].bufferWidth(numberBuffer) / 2, y - height - 5 - Resources.fonts[1].fontHeight(), numberBuffer);
          if (index == selectedUnit)
          {
            int frameIndex;
            // Eight objectAt lookups check layers 1 and 2 on the tiles just past the unit. If any
            // of them returns something other than -1, the cursor switches to frame cursorFrame +
            // 2.
            if (objectAt(current.tileX, current.tileY + 1, 1) == -1 && objectAt(current.tileX + 1, current.tileY, 2) == -1
                && objectAt(current.tileX + 1, current.tileY + 1, 1) == -1 && objectAt(current.tileX + 1, current.tileY + 1, 2) == -1
                && objectAt(current.tileX + 1, current.tileY + 2, 1) == -1 && objectAt(current.tileX + 2, current.tileY + 1, 2) == -1
                && objectAt(current.tileX + 2, current.tileY + 2, 1) == -1 && objectAt(current.tileX + 2, current.tileY + 2, 2) == -1)
            {
              frameIndex = cursorFrame;
            }
            else
            {
              frameIndex = cursorFrame + 2;
            }
            // The frame is centred on the unit using the size of frame cursorFrame.
            Resources.sprites[7].drawFrame(graphics, frameIndex, x - Resources.sprites[7].frameWidth(cursorFrame) / 2, y - Resources.sprites[7].frameHeight(cursorFrame) / 2);
          }
        }
      }
    }
  }

  public static void drawCursor(Graphics graphics)
  {
    // Each cursor mode has two frames, and cursorFrame selects within the pair.
    int frameIndex = cursorMode * 2 + cursorFrame;
    // The cursor uses the same (32, 16) screen shift as the unit drawers.
    int x = cursorX - 32;
    int y = cursorY - 16;
    Resources.sprites[6].drawFrame(graphics, frameIndex, x - Resources.sprites[6].frameWidth(frameIndex) / 2, y - Resources.sprites[6].frameHeight(frameIndex) / 2);
    // Mode 3 also shows cursorValue on a small plate beside the cursor.
    if (cursorMode == 3)
    {
      Resources.sprites[8].drawFrame(graphics, 19, x + 7, y - 6);
      formatNumber(cursorValue, numberBuffer);
      Resources.fonts[1].drawBuffer(graphics, x + 9, y - 4, numberBuffer);
    }
  }
}
