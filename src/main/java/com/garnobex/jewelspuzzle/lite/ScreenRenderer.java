package com.garnobex.jewelspuzzle.lite;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;

/**
 * Renders the screens of the puzzle game (menus and dialogs) on top of the board.
 * Reads state from the PuzzleGame and draws with the resources of the JewelsView.
 */
public class ScreenRenderer {
  /**
   * Paints are shared by every screen and keep their alpha between calls, so each use below sets
   * the alpha it needs before drawing.
   */
  private Paint spritePaint;
  private Paint alphaPaint;
  private Paint outlinePaint;
  private Paint blendPaint;

  private int unit;
  private int screenWidth;
  private int screenHeight;

  public static String[] difficultyNames = new String[] {"EASY", "NORMAL", "HARD"};
  public static String[] sizeNames = new String[] {"SMALL", "MEDIUM", "LARGE"};
  public static String[] toggleNames = new String[] {"OFF", "ON"};

  public ScreenRenderer() {
    spritePaint = new Paint();
    // SCREEN mode only brightens what is underneath. Drawing the same bitmap again with this paint
    // is how the highlighted item is shown.
    spritePaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SCREEN));
    alphaPaint = new Paint();  // Paint for some images (alpha blending).
    outlinePaint = new Paint();  // Paint for lines and filled shapes.
    blendPaint = new Paint();
    // Used where a sheet frame is scaled, so filtering and dithering smooth the result along with
    // the SCREEN brightening.
    blendPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SCREEN));
    blendPaint.setAntiAlias(true);
    blendPaint.setFilterBitmap(true);
    blendPaint.setDither(true);
  }

  /**
   * Draws a part of a sprite image on a canvas.
   * @param xd  x0 on screen to draw at.
   * @param yd  y0 on screen to draw at.
   * @param xs  x0 of part of sprite.
   * @param ys  y0 of part of sprite.
   * @param wd  Width of part of sprite stretched to.
   * @param hd  Height of part of sprite stretched to.
   * @param ws  Width of part of sprite.
   * @param hs  Height of part of sprite.
   * @param paint  Paint object to use, null for default.
   */
  private void drawSprite(Canvas c, Bitmap b, int xd, int yd, int xs, int ys, int wd,
      int hd, int ws, int hs, Paint paint) {
    // Stretched form: the destination size (wd, hd) comes before the source size (ws, hs), which
    // is the reverse of how the 9-argument overload reads.
    c.drawBitmap(b, new Rect(xs, ys, xs + ws, ys + hs), new Rect(xd, yd, xd + wd, yd + hd), paint);
  }

  /**
   * Draws a part of a sprite image on a canvas.
   * @param xd  x0 on screen to draw at.
   * @param yd  y0 on screen to draw at.
   * @param xs  x0 of part of sprite.
   * @param ys  y0 of part of sprite.
   * @param ws  Width of part of sprite.
   * @param hs  Height of part of sprite.
   * @param paint  Paint object to use, null for default.
   */
  private void drawSprite(Canvas c, Bitmap b, int xd, int yd, int xs, int ys, int ws, int hs,
      Paint paint) {
    // Unscaled form: the destination has the same size as the source rectangle.
    c.drawBitmap(b, new Rect(xs, ys, xs + ws, ys + hs), new Rect(xd, yd, xd + ws, yd + hs), paint);
  }

  /**
   * Draws the entire screen (backdrop, menus and dialogs) on the canvas.
   * @param c  Canvas to draw on.
   */
  public void drawScreen(Canvas c, JewelsView view, PuzzleGame game) {
    // Board size and cell size are reloaded on every frame, so a layout change takes effect on the
    // next draw.
    screenWidth = game.screenWidth;
    screenHeight = game.screenHeight;
    unit = game.cellSize;

    // Coordinates are in pixels, while rectList and drawText use a grid of unit/6 pixels. "* unit
    // / 6" converts grid to pixels and "* 6 / unit" converts back; with unit 6 the two are equal.
    int x, y;
    int xs = 0;
    // Horizontal offset while a screen slides in or out.
    if (game.slideState != PuzzleGame.slideNone) {
      // Quadratic easing for slidePosition from 0 to 1. slideForwardOut and slideBackOut start a
      // full screenWidth away (left, right) and reach 0 at 1. slideForwardIn and slideBackIn start
      // at 0 and leave by screenWidth (right, left). For example, slidePosition 0.5 in
      // slideForwardOut gives -screenWidth/4.
      if (game.slideState == PuzzleGame.slideForwardOut)
        xs = (int) ((-screenWidth) * (1 - game.slidePosition) * (1 - game.slidePosition));
      else if (game.slideState == PuzzleGame.slideForwardIn)
        xs = (int) (screenWidth * (game.slidePosition * game.slidePosition));
      else if (game.slideState == PuzzleGame.slideBackOut)
        xs = (int) (screenWidth * (1 - game.slidePosition) * (1 - game.slidePosition));
      else if (game.slideState == PuzzleGame.slideBackIn)
        xs = (int) ((-screenWidth) * (game.slidePosition * game.slidePosition));
    }

    // Layer order: backdrop, then puffs, then the active screen, then the corner icon. Later draws
    // cover earlier ones.
    view.drawBackdrop(c, game);

    view.drawPuffs(c, game, game.animator.drift);

    if (game.mode == PuzzleGame.MODE_INTRO) {  // Fading picture in the middle of the screen.
      // Fully opaque until introTimer reaches INTRO_TIME - INTRO_FADE, then fades linearly to 0 at
      // INTRO_TIME. Halfway through that last stretch the alpha is about 127.
      if (game.introTimer < PuzzleGame.INTRO_TIME - PuzzleGame.INTRO_FADE)
        alphaPaint.setAlpha(255);
      else
        alphaPaint.setAlpha((int) ((PuzzleGame.INTRO_TIME - game.introTimer) * 255.0f / PuzzleGame.INTRO_FADE));
      c.drawBitmap(view.titleBitmap, (screenWidth - view.titleBitmap.getWidth()) / 2,
          (screenHeight - view.titleBitmap.getHeight()) / 2, alphaPaint);
    }

    if (game.mode == PuzzleGame.MODE_OPTIONS) {  // Sound and blocks settings.
      // Centre of the rectangle in pixels: (left + right) / 2 grid steps times unit / 6. With unit
      // 6, left 100 and right 140, this gives 120.
      x = (game.rectList[0].left + game.rectList[0].right) * unit / 12;
      y = (game.rectList[0].top + game.rectList[0].bottom) * unit / 12;
      view.drawText(c, "SOUND", (x + xs) * 6 / unit, y * 6 / unit - 120, 0,
          unit, JewelsView.ALIGN_CENTER, 0, null);
      c.drawBitmap(view.soundIconBitmap, x - view.soundIconBitmap.getWidth() / 2 + xs, y
          - view.soundIconBitmap.getHeight() / 2, null);
      // The highlight is a second pass of the same bitmap through the SCREEN paint, not a separate
      // image.
      if (game.highlighted == 0) {
        spritePaint.setAlpha(255);
        c.drawBitmap(view.soundIconBitmap, x - view.soundIconBitmap.getWidth() / 2 + xs, y
            - view.soundIconBitmap.getHeight() / 2, spritePaint);
      }
      // The black half-transparent strokes are three units wide and go first, so the 1.5-unit red
      // strokes drawn over them get a dark border. Swapping the order would hide the red.
      if (!game.soundEnabled) {
        // Cross over the icon.
        outlinePaint.setColor(Color.argb(128, 0, 0, 0));
        outlinePaint.setStrokeWidth(unit * 3);
        c.drawLine(x - (view.soundIconBitmap.getWidth() + unit * 2) / 2 + xs, y
            - (view.soundIconBitmap.getHeight() + unit * 2) / 2, view.soundIconBitmap.getWidth() / 2
            + x + xs, view.soundIconBitmap.getHeight() / 2 + y, outlinePaint);
        c.drawLine(view.soundIconBitmap.getWidth() / 2 + x + xs, y
            - (view.soundIconBitmap.getHeight() + unit * 2) / 2, x
            - (view.soundIconBitmap.getWidth() + unit * 2) / 2 + xs,
            view.soundIconBitmap.getHeight() / 2 + y, outlinePaint);
        outlinePaint.setColor(Color.argb(255, 200, 0, 40));
        outlinePaint.setStrokeWidth(unit * 1.5f);
        c.drawLine(x - (view.soundIconBitmap.getWidth() + unit) / 2 + xs, y
            - (view.soundIconBitmap.getHeight() + unit) / 2, (view.soundIconBitmap.getWidth() - unit) / 2
            + x + xs, (view.soundIconBitmap.getHeight() - unit) / 2 + y, outlinePaint);
        c.drawLine((view.soundIconBitmap.getWidth() - unit) / 2 + x + xs, y
            - (view.soundIconBitmap.getHeight() + unit) / 2, x
            - (view.soundIconBitmap.getWidth() + unit) / 2 + xs,
            (view.soundIconBitmap.getHeight() - unit) / 2 + y, outlinePaint);
      }

      x = (game.rectList[1].left + game.rectList[1].right) * unit / 12;
      y = (game.rectList[1].top + game.rectList[1].bottom) * unit / 12;
      view.drawText(c, "BLOCKS", (x + xs) * 6 / unit, y * 6 / unit - 120, 0,
          unit, JewelsView.ALIGN_CENTER, 0, null);
      // blocksIconBitmap holds three equal frames side by side, and blockStyle picks one.
      // Subtracting width/6, which is half a frame, centres that frame on x.
      drawSprite(c, view.blocksIconBitmap, x - view.blocksIconBitmap.getWidth() / 6 + xs, y
          - view.blocksIconBitmap.getHeight() / 2, view.blocksIconBitmap.getWidth() * game.blockStyle / 3, 0, view.blocksIconBitmap.getWidth() / 3,
          view.blocksIconBitmap.getHeight(), null);
      if (game.highlighted == 1) {
        spritePaint.setAlpha(255);
        drawSprite(c, view.blocksIconBitmap, x - view.blocksIconBitmap.getWidth() / 6 + xs,
            y - view.blocksIconBitmap.getHeight() / 2,  view.blocksIconBitmap.getWidth() * game.blockStyle / 3,
            0, view.blocksIconBitmap.getWidth() / 3, view.blocksIconBitmap.getHeight(), spritePaint);
      }
    }

    if (game.mode == PuzzleGame.MODE_TRAINING_PROMPT) {  // Dialog asking to play the tutorial.
      y = screenHeight / 2;
      view.drawText(c, "WOULD YOU LIKE", (screenWidth / 2 + xs) * 6 / unit, y * 6 / unit - 225,
          0, unit, JewelsView.ALIGN_CENTER, 0, null);
      view.drawText(c, "TO RECEIVE", (screenWidth / 2 + xs) * 6 / unit, y * 6 / unit - 175,
          0, unit, JewelsView.ALIGN_CENTER, 0, null);
      view.drawText(c, "TRAINING", (screenWidth / 2 + xs) * 6 / unit, y * 6 / unit - 125,
          0, unit, JewelsView.ALIGN_CENTER, 0, null);
      view.drawText(c, "BEFORE STARTING", (screenWidth / 2 + xs) * 6 / unit, y * 6 / unit - 75,
          0, unit, JewelsView.ALIGN_CENTER, 0, null);
      view.drawText(c, "THE GAME?", (screenWidth / 2 + xs) * 6 / unit, y * 6 / unit - 25,
          0, unit, JewelsView.ALIGN_CENTER, 0, null);
      // Both buttons use the same 23 x 12 unit piece of difficultyButtonsBitmap, 12 grid steps
      // below the rectangle top.
      drawSprite(c, view.difficultyButtonsBitmap, game.rectList[0].left * unit / 6 + xs, (game.rectList[0].top + 12) * unit / 6,
          unit * 64, 0, unit * 23, unit * 12, null);
      drawSprite(c, view.difficultyButtonsBitmap, game.rectList[1].left * unit / 6 + xs, (game.rectList[1].top + 12) * unit / 6,
          unit * 64, 0, unit * 23, unit * 12, null);
      spritePaint.setAlpha(255);
      if (game.highlighted == 0) {
        drawSprite(c, view.miscLightBitmap, game.rectList[0].left * unit / 6 - unit * 2 + xs,
            (game.rectList[0].top + 12) * unit / 6 - unit * 2, unit * 46, unit * 41, unit * 27,
            unit * 16, spritePaint);
      }
      if (game.highlighted == 1) {
        drawSprite(c, view.miscLightBitmap, game.rectList[1].left * unit / 6 - unit * 2 + xs,
            (game.rectList[1].top + 12) * unit / 6 - unit * 2, unit * 46, unit * 41, unit * 27,
            unit * 16, spritePaint);
      }
      // Text positions stay in grid steps, so the pixel slide xs is converted with xs * 6 / unit
      // before it is added.
      view.drawText(c, "YES", ((game.rectList[0].left + game.rectList[0].right) / 2 - 1 + xs * 6 / unit), game.rectList[0].top + 29,
          0, unit, JewelsView.ALIGN_CENTER, 0, null);
      view.drawText(c, "NO", ((game.rectList[1].left + game.rectList[1].right) / 2 - 1 + xs * 6 / unit), game.rectList[1].top + 29,
          0, unit, JewelsView.ALIGN_CENTER, 0, null);
      }

    if (game.mode == PuzzleGame.MODE_PROGRESS) {  // Display game progress.
      x = (game.screenWidth - unit * 90) / 2 + xs;
      y = (game.screenHeight - unit * 109) / 2;
      // A 30 x about 36 unit piece of cardBitmap is drawn at three times that size (90 x 109
      // units). With unit 6, 180 x 218 pixels become 540 x 654.
      c.drawBitmap(view.cardBitmap, new Rect(0, 0, unit * 180 / 6, unit * 218 / 6), new Rect(x, y,
          x + unit * 90, y + unit * 109), game.isSliding() ? null : view.bitmapPaint);
      // Display progress text.
      view.drawText(c, "YOUR", (screenWidth / 2 + xs) * 6 / unit, (screenHeight / 2 - unit * 42) * 6 / unit,
          0, unit, JewelsView.ALIGN_CENTER, 0, null);
      view.drawText(c, "PROGRESS", (screenWidth / 2 + xs) * 6 / unit, (screenHeight / 2 - unit * 34) * 6 / unit,
          0, unit, JewelsView.ALIGN_CENTER, 0, null);
      // gameDifficulty indexes difficultyNames from 0, while fieldSize is 1-based, hence the - 1
      // for sizeNames.
      view.drawText(c, "DIFFICULTY " + difficultyNames[game.gameDifficulty], (screenWidth / 2 + xs) * 6 / unit,
          (screenHeight / 2 - unit * 19) * 6 / unit, 0, unit, JewelsView.ALIGN_CENTER, 1, null);
      view.drawText(c, "FIELD SIZE " + sizeNames[game.fieldSize - 1], (screenWidth / 2 + xs) * 6 / unit,
          (screenHeight / 2 - unit * 7) * 6 / unit, 0, unit, JewelsView.ALIGN_CENTER, 17, null);
      view.drawText(c, "PATTERN", (screenWidth / 2 + xs + unit * 4) * 6 / unit, (screenHeight / 2 + unit * 5) * 6 / unit,
          0, unit, JewelsView.ALIGN_RIGHT, 1, null);
      x = screenWidth / 2 + xs + unit * 6;
      y = screenHeight / 2 - unit * 2;
      blendPaint.setAlpha(255);
      // patternsBitmap is a strip of frames 18 units wide, and pattern picks the frame.
      drawSprite(c, view.patternsBitmap, x + unit * 4, y + unit * 14 / 6, game.pattern *
          18 * unit, 0, unit * 18, unit * 19, blendPaint);
      // Stages 1 to 5 show frame stage - 1 of bigNumsBitmap, 12 units wide. Stage 6 and above shows
      // the score instead.
      if (game.stage < 6) {
        drawSprite(c, view.bigNumsBitmap, (screenWidth - unit * 11) / 2 + xs, screenHeight / 2 + unit * 30,
            (game.stage - 1) * unit * 12, 0, unit * 12, unit * 14, null);
        // The pulse ranges from 1 to 255 and repeats every 10π (about 31.4) steps of clock.
        // The pulsing copy is drawn over an opaque copy, so the frame never vanishes.
        alphaPaint.setAlpha((int) (128 + Math.sin(game.clock / 5.0f) * 127));
        drawSprite(c, view.bigNumsBitmap, (screenWidth - unit * 11) / 2 + xs, screenHeight / 2 + unit * 30,
            (game.stage - 1) * unit * 12, 0, unit * 12, unit * 14, alphaPaint);
        view.drawText(c, "LEVEL", (screenWidth / 2 + xs) * 6 / unit, (screenHeight / 2 + unit * 22) * 6 / unit,
            0, unit, JewelsView.ALIGN_CENTER, 1, null);
      } else {
        view.drawText(c, "LEVEL 6", (screenWidth / 2 + xs) * 6 / unit, (screenHeight / 2 + unit * 18) * 6 / unit,
            0, unit, JewelsView.ALIGN_CENTER, 1, null);
        if (game.stageGoal == 777)
          view.drawText(c, "HIGH SCORE", (screenWidth / 2 + xs) * 6 / unit, (screenHeight / 2 + unit * 29) * 6 / unit,
              0, unit, JewelsView.ALIGN_CENTER, 17, null);
        else
          view.drawText(c, "SCORE", (screenWidth / 2 + xs) * 6 / unit, (screenHeight / 2 + unit * 29) * 6 / unit,
              0, unit, JewelsView.ALIGN_CENTER, 1, null);
        view.drawText(c, game.score + "", (screenWidth / 2 + xs) * 6 / unit, (screenHeight / 2 + unit * 37) * 6 / unit,
            0, unit, JewelsView.ALIGN_CENTER, 0, null);
      }
    }

    if (game.mode == PuzzleGame.MODE_MORE_GAMES || game.mode == PuzzleGame.MODE_EXIT_MORE_GAMES) {  // Recommended apps.
      for (int j = 0; j < game.rectCount; j++) {
        Rect r = game.rectList[j];
        byte k = game.rectIds[j];
        // Entries with kind 100 or more take no drawing on any screen here.
        if (k < 100) {
          x = r.left * unit / 6 + xs;
          y = r.top * unit / 6;
          if (k == 0) {
            if (game.layoutKind >= PuzzleGame.layoutTall)
              view.drawText(c, "WE RECOMMEND", (screenWidth / 2 + xs) * 6 / unit, y * 6 / unit - 50,
                  0, unit, JewelsView.ALIGN_CENTER, 0, null);
            view.drawText(c, game.moreGamesPanel.cache.games.get(game.moreGamesPanel.cache.currentIndex).titleLine1, (screenWidth / 2 + xs) * 6 / unit,
                y * 6 / unit + 180, 0, unit, JewelsView.ALIGN_CENTER, 0, null);
            view.drawText(c, game.moreGamesPanel.cache.games.get(game.moreGamesPanel.cache.currentIndex).titleLine2, (screenWidth / 2 + xs) * 6 / unit,
                y * 6 / unit + 220, 0, unit, JewelsView.ALIGN_CENTER, 0, null);
            // A missing icon leaves only the two text lines for that entry.
            if (game.moreGamesPanel.cache.firstImage != null) {
              c.drawBitmap(game.moreGamesPanel.cache.firstImage, x, y, null);
              if (game.highlighted == j) {
                spritePaint.setAlpha(255);
                c.drawBitmap(game.moreGamesPanel.cache.firstImage, x, y, spritePaint);
              }
            }
          } else if (k == 1) {
            view.drawText(c, game.moreGamesPanel.cache.games.get(game.moreGamesPanel.cache.secondIndex).titleLine1, (screenWidth / 2 + xs) * 6 / unit,
                y * 6 / unit + 180, 0, unit, JewelsView.ALIGN_CENTER, 0, null);
            view.drawText(c, game.moreGamesPanel.cache.games.get(game.moreGamesPanel.cache.secondIndex).titleLine2, (screenWidth / 2 + xs) * 6 / unit,
                y * 6 / unit + 220, 0, unit, JewelsView.ALIGN_CENTER, 0, null);
            if (game.moreGamesPanel.cache.secondImage != null) {
              c.drawBitmap(game.moreGamesPanel.cache.secondImage, x, y, null);
              if (game.highlighted == j) {
                spritePaint.setAlpha(255);
                c.drawBitmap(game.moreGamesPanel.cache.secondImage, x, y, spritePaint);
              }
            }
          } else if (k == 3) {
            // Kinds 2 and 3 are small buttons, dimmed to alpha 100 unless the cursor is on them.
            if (game.highlighted == j)
              spritePaint.setAlpha(255);
            else
              spritePaint.setAlpha(100);
            drawSprite(c, view.miscLightBitmap, game.rectList[j].left * unit / 6 + xs, (game.rectList[j].top + 12) * unit
                / 6, unit * 73, unit * 49, unit * 8, unit * 8, spritePaint);
          } else if (k == 2) {
            if (game.highlighted == j)
              spritePaint.setAlpha(255);
            else
              spritePaint.setAlpha(100);
            drawSprite(c, view.miscLightBitmap, game.rectList[j].left * unit / 6 + xs, (game.rectList[j].top + 12) * unit
                / 6, unit * 18, unit * 48, unit * 8, unit * 8, spritePaint);
          }
        }
      }
    }

    if (game.mode == PuzzleGame.MODE_MENU) {  // Menu buttons.
      for (int j = 0; j < game.rectCount; j++) {
        Rect r = game.rectList[j];
        byte k = game.rectIds[j];
        if (k < 100) {
          x = r.left * unit / 6 + xs;
          y = (r.top + 18) * unit / 6;
          // The highlight from menuHighlightsBitmap (rows 54 grid steps high) is drawn one unit
          // higher and before the button from menuButtonsBitmap (rows 42 high), so the button sits
          // on top of it.
          if (game.highlighted == j) {
            spritePaint.setAlpha(255);
            drawSprite(c, view.menuHighlightsBitmap, x, y - unit, PuzzleGame.menuButtonX[k] *
                unit / 6, PuzzleGame.menuButtonRow[k] * 54 * unit / 6, PuzzleGame.menuButtonWidth[k] *
                unit / 6, unit * 54 / 6, spritePaint);
          }
          drawSprite(c, view.menuButtonsBitmap, x, y, PuzzleGame.menuButtonX[k] * unit /
              6, PuzzleGame.menuButtonRow[k] * 42 * unit / 6, PuzzleGame.menuButtonWidth[k] * unit / 6,
              unit * 42 / 6, null);
        }
      }
    }

    if (game.mode == PuzzleGame.MODE_FIELD_SELECT) {  // Field size and difficulty selection.
      for (int j = 0; j < game.rectCount; j++) {
        Rect r = game.rectList[j];
        byte k = game.rectIds[j];
        if (k < 100) {
          if (k < 3) {
            x = r.left * unit / 6 + xs;
            y = (r.top - 10) * unit / 6;
            drawSprite(c, view.cardBitmap, x - unit * 19 / 6, y - unit * 14 / 6, 0, 0,
                view.cardBitmap.getWidth(), view.cardBitmap.getHeight(), null);
            // selectedFieldSize and hoverFieldSize are 1-based, hence k + 1. The selected size
            // glows at a steady 160; the merely highlighted one pulses between 10 and 90.
            if (k + 1 == game.selectedFieldSize || k + 1 == game.hoverFieldSize) {
              if (k + 1 == game.selectedFieldSize)
                spritePaint.setAlpha(160);
              else
                spritePaint.setAlpha(50 + (int) (Math.sin(game.clock / 4.0f) * 40));
              drawSprite(c, view.miscLightBitmap, x - unit * 31 / 6, y - unit * 26 / 6, unit * 49, 0,
                  unit * 34, unit * 40, spritePaint);
            }
            drawSprite(c, view.fieldsBitmap, x, y, k * 24 * unit, 0, unit * 24,
                view.fieldsBitmap.getHeight(), null);
            // miscBitmap holds one 4-unit-high row per size; row k labels box k.
            drawSprite(c, view.miscBitmap, (int) (x + unit * 2.65f), y + unit * 14, unit * 13, unit * k * 4,
                unit * 19, unit * 4, null);
          } else if (k == 10) {
            x = r.left * unit / 6 + xs;
            y = r.top * unit / 6;
            drawSprite(c, view.difficultyButtonsBitmap, x, y, 0, 0, unit * 64, view.difficultyButtonsBitmap.getHeight(), null);
            view.drawText(c, difficultyNames[game.selectedDifficulty], (screenWidth / 2 + xs) * 6 / unit,
                (unit * 3 + y) * 6 / unit, 0, unit, JewelsView.ALIGN_CENTER, 1, null);
            if (game.highlighted == 10)
              spritePaint.setAlpha(200);
            else
              spritePaint.setAlpha(64);
            drawSprite(c, view.miscLightBitmap, x - unit * 2, y - unit * 2, unit * 30, unit * 18, unit * 16,
                unit * 16, spritePaint);
          } else if (k == 11) {
            x = r.left * unit / 6 + xs;
            y = r.top * unit / 6;
            if (game.highlighted == 11)
              spritePaint.setAlpha(200);
            else
              spritePaint.setAlpha(64);
            drawSprite(c, view.miscLightBitmap, x - unit * 2, y - unit * 2, unit * 30, unit * 34, unit * 16,
                unit * 16, spritePaint);
          }
        }
      }
      // This screen reads rectList[0] and rectList[3] directly, so its layout must provide at
      // least four rectangles.
      int titleY = (game.rectList[0].top - 80) * unit / 6;
      view.drawText(c, "SELECT FIELD SIZE", (screenWidth / 2 + xs) * 6 / unit, titleY * 6 / unit, 0,
          unit, JewelsView.ALIGN_CENTER, 0, null);
      titleY = (game.rectList[3].top - 60) * unit / 6;
      view.drawText(c, "SELECT DIFFICULTY", (screenWidth / 2 + xs) * 6 / unit, titleY * 6 / unit, 0,
          unit, JewelsView.ALIGN_CENTER, 0, null);
    }

    if (game.mode == PuzzleGame.MODE_SCORES) {  // Levels and score table.
      outlinePaint.setColor(Color.argb(80, 0, 0, 0));
      // Translucent backing panel, 78 x 72 units, that slides with the screen.
      c.drawRoundRect(
          new RectF(screenWidth / 2 - unit * 39 + xs, screenHeight / 2 - unit * 28, screenWidth / 2
              + unit * 39 + xs, screenHeight / 2 + unit * 44), unit * 2, unit * 2, outlinePaint);
      if (game.layoutKind != PuzzleGame.layoutShort) {
        y = (game.rectList[0].top - 60) * unit / 6;
        view.drawText(c, "LEVELS AND SCORE", (screenWidth / 2 + xs) * 6 / unit, y * 6 / unit,
            0, unit, JewelsView.ALIGN_CENTER, 0, null);
      }
      for (int k = 0; k < 3; k++) {
        // Column headings sit above rectList[2], [3] and [4], the first row of score cells.
        y = (game.rectList[k + 2].top - 31) * unit / 6;
        x = (game.rectList[k + 2].left + game.rectList[k + 2].right) * unit / 12 + xs;
        drawSprite(c, view.miscBitmap, (int) (x - unit * 9.5f), y, unit * 13, unit * k * 4, unit * 19,
            unit * 4, null);
      }
      // Row icons sit beside every third rectangle from rectList[2], one per row of three cells.
      // The frames are picked in the order 4, 2, 1, 0, 5.
      for (int k = 0; k < 5; k++) {
        y = (game.rectList[2 + k * 3].top + 3) * unit / 6;
        x = (game.rectList[2].left - 90) * unit / 6 + xs;
        blendPaint.setAlpha(255);
        int p;
        if (k == 0) p = 4;
        else if (k == 1) p = 2;
        else if (k == 2) p = 1;
        else if (k == 3) p = 0;
        else p = 5;
        // An 18 x 19 unit frame is scaled down to 10.5 x 11 units.
        c.drawBitmap(view.patternsBitmap, new Rect(p * 18 * unit, 0, (p * 18 + 18) * unit,
            unit * 19), new Rect(x, y, x + unit * 21 / 2, y + unit * 11), blendPaint);
      }
      for (int j = 0; j < game.rectCount; j++) {
        Rect r = game.rectList[j];
        byte k = game.rectIds[j];
        if (k < 100) {
          // x and y stay in grid steps here because drawText takes grid coordinates. Sprites
          // below convert them with * unit / 6.
          x = r.left + xs * 6 / unit;
          y = r.top;
          if (k < 50) {
            // Cell k is column k % 3 and row k / 3. Each row spans 9 slots (3 columns x 3
            // difficulties), and selectedDifficulty adds the difficulty. For example, k 4 with
            // selectedDifficulty 2 gives 3 + 9 + 2 = 14, which reads bytes 28 and 29.
            int slot = (k % 3) * 3 + (k / 3) * 9 + game.selectedDifficulty;
            // Low byte first, then high byte times 256. Values below 6 are the level reached; 6 or
            // more means level 6 with score value - 6, so 106 shows "6" and 100.
            int score = (game.scoreBytes[slot * 2] & 0xFF) + (game.scoreBytes[slot * 2 + 1] & 0xFF) * 256;
            if (score < 6)
              view.drawText(c, score + "", x + 40, y + 15, -1, unit,
                  JewelsView.ALIGN_CENTER, 1, null);
            else {
              view.drawText(c, "6", x + 40, y + 3, -1, unit,
                  JewelsView.ALIGN_CENTER, 1, null);
              view.drawNumber(c, score - 6, x + 42, y + 37, -1, unit,
                  JewelsView.ALIGN_CENTER, null);
            }
            // The current level is marked only when the shown difficulty and column match the
            // running game and no load is pending. The row comes from randomPattern (row 4) or from
            // which pattern frame pattern holds.
            if (game.gameDifficulty == game.selectedDifficulty && game.fieldSize - 1 == k % 3 && !game.training) {  // currently opened level
              int row = k / 3;
              if (game.randomPattern && row == 4 ||
                  !game.randomPattern && (
                      game.pattern == PuzzleGame.patternTable[PuzzleGame.clusterEntry] && row == 1 ||
                      game.pattern == PuzzleGame.patternTable[PuzzleGame.ringEntry] && row == 2 ||
                      game.pattern == PuzzleGame.patternTable[PuzzleGame.triangleEntry] && row == 3 ||
                      (game.pattern == PuzzleGame.patternTable[PuzzleGame.fiveInLineEntry] || game.pattern == PuzzleGame.patternTable[PuzzleGame.sixInLineEntry]) && row == 0)) {
                spritePaint.setAlpha((int) (80 + Math.sin(game.clock / 4.0f) * 64));
                drawSprite(c, view.miscLightBitmap, (x - 18) * unit / 6, (y - 20) * unit / 6, 0, 0, unit * 19,
                    unit * 18, spritePaint);
              }
            }
            // The cursor highlight is drawn after the current-level pulse, at a steady 200, so it
            // stays visible over it.
            if (k == game.highlighted) {
              spritePaint.setAlpha(200);
              drawSprite(c, view.miscLightBitmap, (x - 18) * unit / 6, (y - 20) * unit / 6, 0, 0, unit * 19,
                  unit * 18, spritePaint);
            }
          } else if (k == 50) {
            x = r.left * unit / 6 + xs;
            y = r.top * unit / 6;
            drawSprite(c, view.difficultyButtonsBitmap, x, y, 0, 0, unit * 64, view.difficultyButtonsBitmap.getHeight(), null);
            view.drawText(c, difficultyNames[game.selectedDifficulty], (screenWidth / 2 + xs) * 6 / unit,
                (unit * 3 + y) * 6 / unit, 0, unit, JewelsView.ALIGN_CENTER, 1, null);
            if (game.highlighted == 50)
              spritePaint.setAlpha(200);
            else
              spritePaint.setAlpha(64);
            drawSprite(c, view.miscLightBitmap, x - unit * 2, y - unit * 2, unit * 30, unit * 18, unit * 16,
                unit * 16, spritePaint);
          } else if (k == 51) {
            x = r.left * unit / 6 + xs;
            y = r.top * unit / 6;
            if (game.highlighted == 51)
              spritePaint.setAlpha(200);
            else
              spritePaint.setAlpha(64);
            drawSprite(c, view.miscLightBitmap, x - unit * 2, y - unit * 2, unit * 30, unit * 34, unit * 16,
                unit * 16, spritePaint);
          }
        }
      }
    }

    if (game.mode == PuzzleGame.MODE_RATE) {  // Dialog asking to rate the game.
      y = screenHeight / 2;
      view.drawText(c, "IF YOU LIKE", (screenWidth / 2 + xs) * 6 / unit, y * 6 / unit - 200,
          0, unit, JewelsView.ALIGN_CENTER, 0, null);
      view.drawText(c, "JEWELS PUZZLE", (screenWidth / 2 + xs) * 6 / unit, y * 6 / unit - 150,
          0, unit, JewelsView.ALIGN_CENTER, 0, null);
      view.drawText(c, "PLEASE RATE IT", (screenWidth / 2 + xs) * 6 / unit, y * 6 / unit - 100,
          0, unit, JewelsView.ALIGN_CENTER, 0, null);
      drawSprite(c, view.difficultyButtonsBitmap, game.rectList[0].left * unit / 6 + xs, (game.rectList[0].top + 12) * unit / 6,
          unit * 64, 0, unit * 23, unit * 12, null);
      drawSprite(c, view.difficultyButtonsBitmap, game.rectList[1].left * unit / 6 + xs, (game.rectList[1].top + 12) * unit / 6,
          unit * 64, 0, unit * 23, unit * 12, null);
      // The middle button stretches the same 23-unit source piece to the rectangle's own width.
      drawSprite(c, view.difficultyButtonsBitmap, game.rectList[2].left * unit / 6 + xs, (game.rectList[2].top + 12) * unit / 6,
          unit * 64, 0, (game.rectList[2].right - game.rectList[2].left) * unit / 6, (unit) * 12, unit * 23,
          unit * 12, null);
      spritePaint.setAlpha(255);
      if (game.highlighted == 0) {
        drawSprite(c, view.miscLightBitmap, game.rectList[0].left * unit / 6 - unit * 2 + xs,
            (game.rectList[0].top + 12) * unit / 6 - unit * 2, unit * 46, unit * 41, unit * 27, unit * 16,
            spritePaint);
      }
      if (game.highlighted == 1) {
        drawSprite(c, view.miscLightBitmap, game.rectList[1].left * unit / 6 - unit * 2 + xs,
            (game.rectList[1].top + 12) * unit / 6 - unit * 2, unit * 46, unit * 41, unit * 27, unit * 16,
            spritePaint);
      }
      if (game.highlighted == 2) {
        // This highlight is stretched too: 36 grid steps (6 units) wider than the button, starting
        // 3 units to its left.
        drawSprite(c, view.miscLightBitmap, game.rectList[2].left * unit / 6 - unit * 3 + xs,
            (game.rectList[2].top + 12) * unit / 6 - unit * 2, unit * 46, unit * 41, (game.rectList[2].right
                - game.rectList[2].left + 36) * unit / 6, unit * 16, unit * 27, unit * 16, spritePaint);
      }
      view.drawText(c, "RATE", ((game.rectList[0].left + game.rectList[0].right) / 2 - 3 + xs * 6 / unit),
          game.rectList[0].top + 29, -3, unit, JewelsView.ALIGN_CENTER, 0, null);
      view.drawText(c, "NO", ((game.rectList[1].left + game.rectList[1].right) / 2 - 1 + xs * 6 / unit),
          game.rectList[1].top + 29, 0, unit, JewelsView.ALIGN_CENTER, 0, null);
      view.drawText(c, "LATER", ((game.rectList[2].left + game.rectList[2].right) / 2 - 3 + xs * 6 / unit),
          game.rectList[2].top + 29, -3, unit, JewelsView.ALIGN_CENTER, 0, null);
      }

    if (game.mode == PuzzleGame.MODE_PATTERN_SELECT) {  // Pattern selection.
      for (int j = 0; j < game.rectCount; j++) {
        Rect r = game.rectList[j];
        byte k = game.rectIds[j];
        if (k < 100) {
          x = r.left * unit / 6 + xs;
          y = r.top * unit / 6;
          drawSprite(c, view.stoneBitmap, x, y, 0, 0, unit * 26, unit * 26, null);
          // selectedPattern gets the steady 160 glow and hoverPattern the pulsing one. When both
          // name the same tile, the steady glow wins.
          if (k == game.hoverPattern || k == game.selectedPattern) {
            if (k == game.selectedPattern)
              spritePaint.setAlpha(160);
            else
              spritePaint.setAlpha(50 + (int) (Math.sin(game.clock / 4.0f) * 40));
            drawSprite(c, view.miscLightBitmap, x - unit * 2, y - unit * 2, 0, unit * 18, unit *
                30, unit * 30, spritePaint);
          }
          // Red and blue cycle out of phase, with j shifting the phase per tile. Each component
          // stays between 0 and 128.
          outlinePaint.setColor(Color.rgb((int) (64 + Math.sin(j + game.clock / 30.0f) * 64), 0,
              (int) (64 + Math.sin(j + game.clock / 30.0f + 2) * 64)));
          c.drawRect(x + unit * 3.55f, y + unit * 3.55f, x + unit * 22.45f, y +
              unit * 22.45f, outlinePaint);
          spritePaint.setAlpha(255);
          drawSprite(c, view.patternsBitmap, x + unit * 4, y + unit * 20 / 6, k * 18 * unit, 0, unit * 18,
              unit * 19, spritePaint);
        }
      }
      int titleY = (game.rectList[1].top - 60) * unit / 6;
      view.drawText(c, "SELECT PATTERN", (screenWidth / 2 + xs) * 6 / unit, titleY * 6 / unit, 0,
          unit, JewelsView.ALIGN_CENTER, 0, null);
    }

    if (game.mode == PuzzleGame.MODE_STAGE_SELECT) {  // Level selection.
      int w0, stage, score;
      int slot = game.selectedRecordIndex();
      // Same two-byte score layout as the score table. stage becomes min(score, 6), so levels with
      // index j >= stage are locked.
      score = (game.scoreBytes[slot * 2] & 0xFF) + (game.scoreBytes[slot * 2 + 1] & 0xFF) * 256;
      if (score < 6)
        stage = score;
      else
        stage = 6;
      for (int j = 0; j < game.rectCount; j++) {
        Rect r = game.rectList[j];
        if (game.rectIds[j] < 100) {
          x = r.left * unit / 6 + xs;
          y = r.top * unit / 6;
          if (j >= stage)
            alphaPaint.setAlpha(160);
          else
            alphaPaint.setAlpha(255);
          drawSprite(c, view.stoneBitmap, x, y, 0, 0, unit * 26, unit * 26, alphaPaint);
          // selectedStage and hoverStage are 1-based, while j is 0-based.
          if (j == game.hoverStage - 1 || j == game.selectedStage - 1) {
            if (j == game.selectedStage - 1)
              spritePaint.setAlpha(160);
            else
              spritePaint.setAlpha(50 + (int) (Math.sin(game.clock / 4.0f) * 40));
            drawSprite(c, view.miscLightBitmap, x - unit * 2, y - unit * 2, 0, unit * 18, unit *
                30, unit * 30, spritePaint);
          }
          // Icon alpha: locked levels 90, selected or highlighted 255, others 220.
          if (j >= stage)
            alphaPaint.setAlpha(90);
          else if (j == game.selectedStage - 1 || j == game.hoverStage - 1)
            alphaPaint.setAlpha(255);
          else
            alphaPaint.setAlpha(220);
          drawSprite(c, view.levelBlocksBitmap, x + unit * 21 / 6, y + unit * 21 / 6, j *
              19 * unit, 0, unit * 19, unit * 19, alphaPaint);
          // Only the sixth level shows the high score, once the score has passed 6. The text sits
          // higher on the short layout.
          if (j == 5 && score >= 6) {
            w0 = game.layoutKind == PuzzleGame.layoutShort ? 46 : 60;
            view.drawText(c, "HI SCORE " + (score - 6), xs * 6 / unit +
                33, screenHeight * 6 / unit - w0, 0, unit, JewelsView.ALIGN_LEFT, 546, null);
          }
        // The lock overlay is drawn at full alpha so it is not dimmed along with the locked level.
        if (j >= stage) {
          alphaPaint.setAlpha(255);
          drawSprite(c, view.miscBitmap, x + unit * 14, y + unit * 14, 0, 0, unit * 13,
              unit * 12, alphaPaint);
          }
        }
          }
          int titleY = (game.rectList[0].top - 60) * unit / 6;
          view.drawText(c, "SELECT LEVEL", (screenWidth / 2 + xs) * 6 / unit, titleY * 6 / unit,
              0, unit, JewelsView.ALIGN_CENTER, 0, null);
        }

    // Drawn last so it sits above every screen. Alpha is 255 while it is pressed, otherwise 64 or
    // 100 depending on isSliding().
    if (game.backVisible) {  // Icon in the corner of the board rectangle.
      Rect boardRect = game.backRect;
      if (game.backHighlighted)
        spritePaint.setAlpha(255);
      else if (game.isSliding())
        spritePaint.setAlpha(64);
      else
        spritePaint.setAlpha(100);
      if (game.mode == PuzzleGame.MODE_EXIT_MORE_GAMES)
        drawSprite(c, view.miscLightBitmap, boardRect.left + unit * 2, boardRect.top + unit * 2,
            unit * 73, unit * 41, unit * 8, unit * 8, spritePaint);
      else
        drawSprite(c, view.miscLightBitmap, boardRect.left + unit * 2, boardRect.top + unit * 2,
            unit * 26, unit * 50, unit * 8, unit * 6, spritePaint);
      }
    }
}
