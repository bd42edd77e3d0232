/*
 * Draws a bowling game on a MIDP canvas and drives it from a background thread that ticks about
 * every 100 ms. The constructor picks a palette for the display depth and lays out three offscreen
 * layers: the lane with its pins, a grid of score cells, and a popup for the speed and spin bars.
 * Each redraw re-renders the chosen layers, composites them with the ball and any scrolling
 * message into a back buffer, and paint only copies that buffer to the screen. Key presses in the
 * aiming and spin states change the shared BowlingGame, and the run loop advances it under the
 * game's lock. start must be called to begin play, and stop ends the running thread.
 */
package org.zalrelin.midp.bowling;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Plays both the Canvas and the Runnable for its own scene thread, which keeps going while the
 * thread field still points at it.
 */
class BowlingCanvas extends Canvas implements Runnable {
   private BowlingGame game;
   private int totalWidth;
   private int margin;
   private int iconWidth;
   private int iconHeight;
   private int framesX;
   private int framesWidth;
   private int framesHeight;
   /**
    * Gaps in pixels between score cells and between rows; the constructor may set rowGap to zero
    * when the rows do not fit.
    */
   private int cellGap = 2;
   private int rowGap = 2;
   private int cellWidth;
   private int cellHeight;
   private int rowCount;
   private int columnCount;
   private int popupX;
   private int popupHeight;
   private int popupWidth;
   private int popupY;
   // this is the last frame to draw above the popup
   private int pageLimit;

   private Thread thread = null;
   private boolean stopRequested = false;
   private boolean paused = false;

   private Font font;
   private Font boldFont;
   private Image iconsImage;
   private Image framesImage;
   private Image popupImage;
   private Image backBuffer;

   /**
    * Each REDRAW code serves two roles: as a repaint level it picks which layers composite copies
    * into the back buffer, and as a component code it picks which layers are re-rendered first.
    */
   static final int REDRAW_NONE = 0;
   static final int REDRAW_ALL = 1;
   static final int REDRAW_ICONS = 2;
   static final int REDRAW_FRAMES = 3;
   static final int REDRAW_POPUP = 4;

   private static final int COLOR_BLACK = 0x000000;
   private static final int COLOR_DARK_GRAY = 0x404040;
   private static final int COLOR_GRAY = 0x808080;
   private static final int COLOR_WHITE = 0xffffff;

   /**
    * Indexes into whichever palette array the constructor chooses; every palette array has 13
    * entries, one for each index here.
    */
   private static final int PALETTE_BACKGROUND = 0;
   private static final int PALETTE_ICON_FILL = 1;
   private static final int PALETTE_BALL_FILL = 2;
   private static final int PALETTE_BALL_ARC = 3;
   private static final int PALETTE_LINE = 4;
   private static final int PALETTE_FRAME_FILL = 5;
   private static final int PALETTE_CELL_BORDER = 6;
   private static final int PALETTE_CELL_TEXT = 7;
   private static final int PALETTE_POPUP_FILL = 8;
   private static final int PALETTE_POPUP_BORDER = 9;
   private static final int PALETTE_BAR_FILL = 10;
   private static final int PALETTE_TEXT = 11;
   private static final int PALETTE_TEXT_SHADOW = 12;

   private static final int[] COLOR_PALETTE = {0x204020, 0xd8b070, 0x302010, 0x202060, 0xe00000, 0xf0f0e0,
         0x606060, 0x000080, 0xffffe0, 0x000000, 0x00a000, 0xffff00, 0x000000};
   private static final int[] GRAY_PALETTE = {COLOR_BLACK, COLOR_WHITE, COLOR_BLACK, COLOR_DARK_GRAY, COLOR_GRAY,
         COLOR_WHITE, COLOR_DARK_GRAY, COLOR_BLACK, COLOR_GRAY, COLOR_BLACK, COLOR_WHITE, COLOR_WHITE, COLOR_BLACK};
   private static final int[] MONO_PALETTE = {COLOR_WHITE, COLOR_WHITE, COLOR_BLACK, COLOR_BLACK, COLOR_BLACK,
         COLOR_WHITE, COLOR_BLACK, COLOR_BLACK, COLOR_WHITE, COLOR_BLACK, COLOR_BLACK, COLOR_BLACK, COLOR_WHITE};
   private int[] palette;

   /**
    * message scrolls across the middle of the screen; subMessage waits and becomes message once
    * the first has scrolled off.
    */
   private String message = null;
   private String subMessage = null;
   private int messageX;
   private int subMessageX;
   // alternates so that only every other full redraw waits for the paint
   boolean repaintPending = true;

   /**
    * Sets up the fonts, the palette and the layout for the display.
    */
   public BowlingCanvas(Display display) {
      boldFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
      font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);

      // Set the palette for display depth.
      if (display.isColor() || (display.numColors() > 4)) {
         palette = COLOR_PALETTE;
         DebugLog.log(decodeString(""));
      }
      else if (display.numColors() == 4) {
         palette = GRAY_PALETTE;
         DebugLog.log(decodeString(""));
      }
      else {
         palette = MONO_PALETTE;
         DebugLog.log(decodeString(""));
      }

      // Create the double-buffer.
      backBuffer = Image.createImage(getWidth(), getHeight());

      // Calculate dimensions for the bowling components.
      game = new BowlingGame(this, getHeight());
      iconWidth = game.getHalfLaneUnits();
      iconHeight = game.getFullLaneUnits();
      margin = 2;
      iconsImage = Image.createImage(iconWidth, iconHeight);
      // The lane icon is drawn at x = margin, and the score grid starts two pixels beyond the
      // lane's right edge.
      framesX = iconWidth + margin + 2;
      framesWidth = getWidth() - iconWidth - margin - 4;
      framesHeight = iconHeight;
      // Caps the score grid at twice the lane's width on wide screens.
      if (framesWidth > (iconWidth * 2)) {
         framesWidth = iconWidth * 2;
      }
      totalWidth = Math.min(getWidth(), framesWidth + iconWidth + (margin * 4));
      cellHeight = 4 * font.getHeight() / 3;
      cellWidth = font.stringWidth(decodeString(""));
      framesImage = Image.createImage(framesWidth, framesHeight);
      columnCount = framesWidth / (cellWidth + cellGap);
      DebugLog.log(decodeString("") + columnCount);
      // spread the leftover width over the cells
      if ((columnCount * (cellWidth + cellGap) < framesWidth)
            && (framesWidth % (columnCount * (cellWidth + cellGap)) != 0)) {
         cellWidth = cellWidth + framesWidth % (columnCount * (cellWidth + cellGap)) / columnCount;
      }
      // Rows are the ten frames divided by the column count, rounded up; for example, 4 columns
      // give 2 rows plus a remainder, so 3 rows.
      rowCount = 10 / columnCount;
      if ((10 % columnCount) != 0) {
         rowCount++;
      }
      DebugLog.log(decodeString("") + rowCount);
      // spread the leftover height over the cells, or drop the gaps if the rows do not fit
      if ((rowCount * (cellHeight + rowGap) < framesHeight)
            && (framesHeight % (rowCount * (cellHeight + rowGap)) != 0)) {
         cellHeight = cellHeight + (framesHeight % (rowCount * (cellHeight + rowGap))) / rowCount;
         cellHeight = Math.min(cellHeight, 3 * font.getHeight());
      }
      else if ((rowCount * (cellHeight + rowGap)) > framesHeight + 1) {
         rowGap = 0;
      }
      popupWidth = font.stringWidth(decodeString("")) + 8;
      popupHeight = 2 * font.getHeight();
      // Places the popup flush with the right end of the grid's span and one pixel above the
      // bottom of the canvas.
      popupX = iconWidth + framesWidth - popupWidth - 1;
      popupY = getHeight() - popupHeight - 1;
      pageLimit = 11;
      // Finds the first row whose bottom edge passes popupY and records how many frames lie in the
      // rows above it. For example, with 18-pixel rows, popupY 100 and 2 columns, row 5 ends at
      // 108, giving pageLimit 10. If no row reaches the popup, the value stays 11.
      for (int i = 0; i < rowCount; i++) {
         if ((i + 1) * (cellHeight + rowGap) > popupY) {
            pageLimit = i * columnCount;
            break;
         }
      }
      DebugLog.log(decodeString("") + pageLimit);
      popupImage = Image.createImage(popupWidth, popupHeight);
   }

   /**
    * Starts or restarts the game.
    */
   void start() {
      // stop clears the thread field, so any old scene thread fails its identity check and exits.
      // stopRequested is reset so that the new thread is not stopped too.
      stop();
      stopRequested = false;
      thread = new Thread(this);
      game.resetFrames();
      // The board is reset and fully drawn before the thread starts, so the first tick works on
      // fresh frames.
      redraw(REDRAW_ALL, REDRAW_ALL);
      paused = false;
      thread.start();
   }


   /**
    * Stops the game thread.
    */
   void stop() {
      if (thread != null) {
         stopRequested = true;
         // Setting the end state under the game's lock keeps it from interleaving with an
         // updateGame call in the run loop.
         synchronized (game) {
            game.setState(BowlingGame.STATE_END);
            thread = null;
         }
      }
   }

   /**
    * Composites, then repaints graphics in accordance
    * with the specified code, which indicates the layers
    * to be differentially updated.
    */
   void redraw(int repaintLevel, int componentCode) {
      composite(repaintLevel, componentCode);
      repaint();
      // Only full and lane redraws may force a paint, and only on every other call. Alternate
      // run-loop ticks therefore block in serviceRepaints, and the rest just queue a repaint.
      if (repaintLevel == REDRAW_ALL || repaintLevel == REDRAW_ICONS) {
         if (repaintPending) {
            serviceRepaints();
            repaintPending = false;
         }
         else {
            repaintPending = true;
         }
      }
   }

   /**
    * Sets the messages shown as an overlay; while one is
    * set, a key press clears them.
    */
   void setMessages(String msg1, String msg2) {
      message = msg1;
      subMessage = msg2;
      // Both messages start at the right edge of the used width, and the run loop scrolls them
      // left from there.
      messageX = totalWidth;
      subMessageX = totalWidth;
   }

   boolean hasMessage() {
      return ((message != null) || (subMessage != null));
   }

   /**
    * Insures repainting when the canvas instance is
    * shown to the display.
    */
   protected void showNotify () {
      paused = false;
      redraw(REDRAW_ALL, REDRAW_ALL);
   }

   /**
    * Pauses the game while the canvas instance is hidden.
    */
   protected void hideNotify() {
      paused = true;
   }

   /**
    * Draws the bowling lane with its standing and knocked-down pins.
    */
   private void drawIcons() {
      int c;
      int px;
      int py;
      int cellSize;
      // The lane is re-rendered from scratch on each call. In the idle state only the background
      // and border are drawn, with no pins.
      Graphics graphics = iconsImage.getGraphics();
      graphics.setColor(palette[PALETTE_ICON_FILL]);
      graphics.fillRect(0, 0, iconWidth, iconHeight);
      graphics.setColor(COLOR_BLACK);
      graphics.drawRect(0, 0, iconWidth - 1, iconHeight - 1);
      if (game.getState() == BowlingGame.STATE_IDLE) {
         return;
      }
      cellSize = game.getBallCellSize();
      graphics.setColor(palette[PALETTE_BALL_FILL]);
      for (c = 0; c < game.getPinCount(); c++) {
         px = game.getPinCellX(c);
         py = game.getPinCellY(c);
         // A pin in state 1 is a filled circle the size of a ball cell. A pin in state 2 is drawn
         // as three lines from the game's Offset, which is moved between draws. Any other state
         // draws nothing.
         switch (game.getPinState(c)) {
            case 1:
               graphics.fillArc(px, py, cellSize, cellSize, 0, 360);
               break;
            case 2:
               Offset pinLine = game.getPinDeflectRect(c);
               graphics.drawLine(pinLine.originX, pinLine.originY, pinLine.totalX, pinLine.totalY);
               pinLine.move(1, -1);
               graphics.drawLine(pinLine.originX, pinLine.originY, pinLine.totalX, pinLine.totalY);
               pinLine.move(-2, 2);
               graphics.drawLine(pinLine.originX, pinLine.originY, pinLine.totalX, pinLine.totalY);
               break;
         }
      }
   }

   /**
    * Draws the score sheet with the rolls and running scores
    * of each frame.
    */
   private void drawFrames() {
      int x = 0;
      int y = 0;
      Graphics graphics = framesImage.getGraphics();
      graphics.setColor(palette[PALETTE_FRAME_FILL]);
      graphics.fillRect(0, 0, framesWidth, framesHeight);
      graphics.setFont(font);
      // Lays out one cell per roll slot, left to right, and wraps to a new row when the next cell
      // would pass framesWidth. Each cell gets a small box in its upper right half for the second
      // roll.
      for (int i = 0; i < game.getMaxRolls(); i++) {
         graphics.setColor(palette[PALETTE_CELL_BORDER]);
         graphics.drawRect(x, y, cellWidth, cellHeight);
         graphics.drawRect(x + cellWidth - (cellWidth >> 1), y, cellWidth >> 1, cellHeight >> 1);
         graphics.setColor(palette[PALETTE_CELL_TEXT]);
         // Only slots up to the current frame get marks, rolls and scores; later slots stay as
         // empty boxes.
         if (i <= game.frameIndex) {
         // A strike is an X in the cell's upper left quarter, and a spare is a diagonal through
         // the upper right box.
         if (game.frameMarks[i] == BowlingGame.MARK_STRIKE) {
            graphics.drawLine(x + 1, y, x + (cellWidth >> 1), y + (cellHeight >> 1));
            graphics.drawLine(x, y + (cellHeight >> 1), x + (cellWidth >> 1), y);
         }
         if (game.frameMarks[i] == BowlingGame.MARK_SPARE) {
            graphics.drawLine(x + (cellWidth >> 1), y + (cellHeight >> 1), x + cellWidth, y);
         }
         // The first roll is written for open, first-roll and spare marks, and a zero is drawn as
         // a dash at quarter height. The second roll is written only for open frames.
         if ((game.frameMarks[i] == BowlingGame.MARK_OPEN) || (game.frameMarks[i] == BowlingGame.MARK_FIRST_ROLL)
               || (game.frameMarks[i] == BowlingGame.MARK_SPARE)) {
            if (game.pinsRolledA[i] > 0) {
               graphics.drawString(Integer.toString(game.pinsRolledA[i]),
                  x + (cellWidth >> 2) + 1,
                  y + (cellHeight >> 1),
                  Graphics.BASELINE | Graphics.HCENTER);
            }
            else {
               graphics.drawLine(x, y + (cellHeight >> 2), x + (cellWidth >> 1), y + (cellHeight >> 2));
            }
         }
         if (game.frameMarks[i] == BowlingGame.MARK_OPEN) {
            if (game.pinsRolledB[i] > 0) {
               graphics.drawString(Integer.toString(game.pinsRolledB[i]),
                  x + (cellWidth >> 1) + (cellWidth >> 2) + 1,
                  y + (cellHeight >> 1),
                  Graphics.BASELINE | Graphics.HCENTER);
            }
            else {
               graphics.drawLine(x + (cellWidth >> 1), y + (cellHeight >> 2), x + cellWidth, y + (cellHeight >> 2));
            }
         }
         // A running score of zero is left blank, so nothing is shown until the game fills it in.
         if (game.runningScores[i] != 0) {
            graphics.drawString(Integer.toString(game.runningScores[i]),
                  x + (cellWidth >> 1) + 1,
                  y + cellHeight,
                  Graphics.BASELINE | Graphics.HCENTER);
         }
         }
         x = x + cellWidth + cellGap;
         if (x + cellWidth > framesWidth) {
            x = 0;
            y = y + cellHeight + rowGap;
         }
      }
   }

   /**
    * Draws messages or instructions to the user
    * on the popup image layer.
    */
   private void drawPopup() {
      Graphics graphics = popupImage.getGraphics();
      graphics.setColor(palette[PALETTE_POPUP_FILL]);
      graphics.setFont(font);
      graphics.fillRect(0, 0, popupWidth, popupHeight);
      // The speed bar fills in proportion to the speed percent: with popupWidth 60 the bar is 55
      // pixels wide, and 50 percent fills 27 of them.
      if (game.getState() == BowlingGame.STATE_AIMING) {
         graphics.setColor(palette[PALETTE_POPUP_BORDER]);
         graphics.drawRect(0, 0, popupWidth - 1, popupHeight - 1);
         graphics.drawString(decodeString(""), popupWidth >> 1, 0, Graphics.HCENTER | Graphics.TOP);
         graphics.drawRect(2, (popupHeight >> 1) + 2, popupWidth - 5, font.getHeight() - 5);
         graphics.setColor(palette[PALETTE_BAR_FILL]);
         graphics.fillRect(2, (popupHeight >> 1) + 2,
               game.getSpeedPercent()* (popupWidth - 5) / 100, font.getHeight() - 5);
      }
      if (game.getState() == BowlingGame.STATE_SPIN) {
         graphics.setColor(palette[PALETTE_POPUP_BORDER]);
         graphics.drawRect(0, 0, popupWidth - 1, popupHeight - 1);
         graphics.drawString(decodeString(""), popupWidth >> 1, 0, Graphics.HCENTER | Graphics.TOP);
         int spinX, spinWidth;
         // The spin bar grows from the centre, right for positive and left for negative. For
         // example, with popupWidth 65 the half width is 30 and the centre is 33, so -50 gives
         // spinWidth -15 and a fill from x 18, 15 pixels wide. A width of at least 1 keeps a
         // marker visible at zero spin.
         spinWidth = game.getSpinPercent() * ((popupWidth - 5) >> 1) / 100;
         spinX = 3 + ((popupWidth - 5) >> 1);
         if (spinWidth < 0) {
            spinX = spinX + spinWidth;
         }
         graphics.drawRect(2, (popupHeight >> 1) + 2, popupWidth - 5, font.getHeight() - 5);
         graphics.setColor(palette[PALETTE_BAR_FILL]);
         graphics.fillRect(spinX, (popupHeight >> 1) + 2, Math.max(1, Math.abs(spinWidth)), font.getHeight() - 5);
      }
   }

   /**
    * Draws updated changes to each layer corresponding to the redraw level.
    * Each layer is composited to "buffer" the image entirely before painting
    * is done to the canvas.
    */
   private void composite(int repaintLevel, int componentCode) {
      // Layers are re-rendered offscreen before any copying, so a level below REDRAW_ALL can reuse
      // layer images left from earlier calls.
      if ((componentCode == REDRAW_ALL) || (componentCode == REDRAW_ICONS)) {
         drawIcons();
      }
      if ((componentCode == REDRAW_ALL) || (componentCode == REDRAW_FRAMES)) {
         drawFrames();
      }
      if ((componentCode == REDRAW_ALL) || (componentCode == REDRAW_POPUP)) {
         drawPopup();
      }
      Graphics graphics = backBuffer.getGraphics();
      // Only a full redraw clears the background. Partial levels draw over what the back buffer
      // already holds.
      if (repaintLevel == REDRAW_ALL) {
         graphics.setColor(palette[PALETTE_BACKGROUND]);
         graphics.fillRect(0, 0, getWidth(), getHeight());
      }
      if ((repaintLevel == REDRAW_ALL) || (repaintLevel == REDRAW_FRAMES)) {
         graphics.drawImage(framesImage, framesX, 0, Graphics.TOP | Graphics.LEFT);
      }
      if ((repaintLevel == REDRAW_ALL) || (repaintLevel == REDRAW_ICONS)) {
         graphics.drawImage(iconsImage, margin, 0, Graphics.TOP | Graphics.LEFT);
      }
      if (((repaintLevel == REDRAW_ALL) || (repaintLevel == REDRAW_POPUP))
            && ((game.getState() == BowlingGame.STATE_AIMING) || (game.getState() == BowlingGame.STATE_SPIN))) {
         // Once the current frame reaches pageLimit, the popup moves to the top of the screen so
         // it does not cover the rows being scored.
         graphics.drawImage(popupImage, popupX, (game.frameIndex < pageLimit) ? popupY : 0, Graphics.TOP | Graphics.LEFT);
      }
      if (((repaintLevel == REDRAW_ALL) || (repaintLevel == REDRAW_ICONS))
            && (game.getState() != BowlingGame.STATE_IDLE)) {
         // The ball and its aiming line are drawn straight onto the back buffer, shifted by
         // margin, so moving the ball does not require re-rendering the lane. They are drawn after
         // the popup, so they appear on top of it.
         graphics.setColor(palette[PALETTE_BALL_ARC]);
         graphics.fillArc(margin + game.getBallCellX(), game.getBallCellY(),
            game.getBallCellDiameter(), game.getBallCellDiameter(), 0, 360);
         if ((game.getState() == BowlingGame.STATE_AIMING) || (game.getState() == BowlingGame.STATE_SPIN) ) {
            graphics.setColor(palette[PALETTE_LINE]);
            Offset ballLine = game.getBallRect();
            graphics.drawLine(margin + ballLine.originX, ballLine.originY, margin + ballLine.totalX, ballLine.totalY);
         }
      }
      // Reads message once into a local because the key handler and the run loop can set it to
      // null between the check and the draw. A one-pixel shadow is drawn first, and only message
      // is drawn; subMessage waits its turn.
      String shown = message;
      if (shown != null) {
         graphics.setFont(boldFont);
         graphics.setColor(palette[PALETTE_TEXT_SHADOW]);
         graphics.drawString(shown, messageX + 1, (getHeight() >> 1) + 1, Graphics.BASELINE | Graphics.LEFT);
         graphics.setColor(palette[PALETTE_TEXT]);
         graphics.drawString(shown, messageX, getHeight() >> 1, Graphics.BASELINE | Graphics.LEFT);
      }
   }

   /**
    * Draws the buffered image of the Bowling game interface.
    */
   protected void paint(Graphics graphics) {
      graphics.drawImage(backBuffer, 0, 0, Graphics.TOP | Graphics.LEFT);
   }

  public void keyPressed(int keyCode) {
      // While a message is set, any key only clears both messages, and the run loop then resumes
      // game updates on its next tick.
      if (hasMessage()) {
         setMessages(null, null);
         return;
      }
      switch (game.getState()) {
      case BowlingGame.STATE_AIMING:
         switch (getGameAction(keyCode)) {
         case UP:
            game.increaseSpeed();
            // Speed changes only affect the popup, so just that layer is re-rendered and copied.
            // Ball moves re-render the lane and need a full composite because the lane image
            // covers the old ball position.
            redraw(REDRAW_POPUP, REDRAW_POPUP);
            return;
         case LEFT:
            game.moveBallLeft();
            redraw(REDRAW_ALL, REDRAW_ICONS);
            return;
         case RIGHT:
            game.moveBallRight();
            redraw(REDRAW_ALL, REDRAW_ICONS);
            return;
         case DOWN:
            game.decreaseSpeed();
            redraw(REDRAW_POPUP, REDRAW_POPUP);
            return;
         case FIRE:
            // Changing state does not redraw here; the next run-loop tick shows the change.
            game.setState(BowlingGame.STATE_SPIN);
            return;
         default:
            repaint();
            return;
         }
      case BowlingGame.STATE_SPIN:
         switch (getGameAction(keyCode)) {
         case UP:
         case DOWN:
            return;
         case LEFT:
            game.decreaseSpin();
            redraw(REDRAW_POPUP, REDRAW_POPUP);
            return;
         case RIGHT:
            game.increaseSpin();
            redraw(REDRAW_POPUP, REDRAW_POPUP);
            return;
         case FIRE:
            game.setState(BowlingGame.STATE_ROLLING);
            return;
         default:
            repaint();
            return;
         }
      default:
         break;
      }
   }

   /**
    * Runs the scene thread, which updates the game data,
    * then repaints the canvas or scrolls the message overlay.
    */
   public void run() {
      try {
         while (true) {
            // Exits when stop was requested or when start has handed the thread field to a newer
            // thread.
            if (stopRequested || (thread != Thread.currentThread())) {
               break;
            }
            long started = System.currentTimeMillis();
            if (!paused) {
            // With no message, the game advances under its lock, and a false result from
            // updateGame ends the loop.
            if ((message == null) && (subMessage == null)) {
               synchronized (game) {
                  if (!game.updateGame()) {
                     break;
                  }
               }
               redraw(REDRAW_ALL, REDRAW_ICONS);
            }
            else {
               // Scrolls by at least 6 pixels per tick, or a twentieth of the width; for example,
               // a width of 176 moves 8 pixels. When the text is fully off the left edge, or
               // message is already null, subMessage takes its place and restarts at the right
               // edge.
               messageX = messageX - Math.max(6, totalWidth / 20);
               String shown = message;
               if ((shown == null) || (messageX < -boldFont.stringWidth(shown))) {
                  message = subMessage;
                  subMessage = null;
                  messageX = totalWidth;
               }
               redraw(REDRAW_ALL, REDRAW_NONE);
            }
            }
            // Keeps ticks about 100 ms apart: 30 ms of work leaves a 70 ms sleep, and any work of
            // 99 ms or more still sleeps 1 ms.
            Thread.sleep(100 - Math.min(99, System.currentTimeMillis() - started));
         }
      }
      catch (Exception ex) {
         DebugLog.log(ex.getMessage());
         ex.printStackTrace();
      }
      catch (Error err) {
         DebugLog.log(err.getMessage());
         err.printStackTrace();
      }
      // Runs when the loop ends for any reason, leaving the flag clear for the next start.
      stopRequested = false;
   }

   /**
    * XORs each character with one of five constants, chosen by its index modulo 5. Applying it
    * twice returns the input, and an empty input gives an empty result.
    */
   private static String decodeString(String s) {
      int factor1 = 0x03;
      int factor2 = 0x27;
      int factor3 = 0x65;
      int factor4 = 0x09;
      int factor5 = 0x0e;

      char[] chars = s.toCharArray();
      int length = chars.length;
      int i = 0;

      while (i < length) {
         // Alternate the decoding factors according to index
         switch (i % 5) {
            case 0:
               chars[i] ^= factor1;
               break;
            case 1:
               chars[i] ^= factor2;
               break;
            case 2:
               chars[i] ^= factor3;
               break;
            case 3:
               chars[i] ^= factor4;
               break;
            default:
               chars[i] ^= factor5;
               break;
         }
         i++;
      }

      return new String(chars);
   }
}
