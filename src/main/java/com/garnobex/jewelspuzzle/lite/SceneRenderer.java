/*
 * Draws one frame of the puzzle onto an Android Canvas from the state in a PuzzleGame, its
 * ParticleSystem animator and the bitmaps held by a JewelsView. drawScene is the entry point: it
 * copies screen size and cell size into fields, works out a horizontal slide offset, then paints
 * backdrop, HUD, board, particles, pattern icon, bursts, orbits, tutorial captions, the round-over
 * image, the dissolve and the level-up banner in that order, so later items cover earlier ones.
 * The other draw methods read scale, viewWidth and viewHeight from those fields, so they give
 * correct output only after drawScene has set them. Board cells are packed as row * 256 + column
 * throughout, and each drawing step sets the alpha it needs on one of the shared Paints just
 * before using it.
 */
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
 * Holds reusable Paints and the per-frame metrics that every helper shares; it allocates Rects on
 * each draw but keeps no game state of its own.
 */
public class SceneRenderer
{
	/**
	 * Colour is set at each use; it fills the dark boxes behind tutorial captions and the white
	 * slide bar.
	 */
	private Paint fillPaint = new Paint();
	/**
	 * Plain Paint whose alpha fades text, hourglasses, particles, the tutorial arm and the
	 * level-up banner.
	 */
	private Paint textPaint = new Paint();
	/**
	 * Uses SCREEN blending, which can only lighten what is already on the canvas; it draws frames,
	 * glows, the cursor and the back button.
	 */
	private Paint spritePaint = new Paint();
	/**
	 * Filtered without a transfer mode, because the dissolve sprite is stretched well beyond its
	 * source size.
	 */
	private Paint fadePaint;
	/**
	 * SCREEN blending plus filtering, for the pattern icon, which is drawn enlarged while it
	 * glows.
	 */
	private Paint glowPaint;
	/**
	 * Pixels per scale unit, copied from game.cellSize in drawScene; most sprite sizes and offsets
	 * are multiples of it.
	 */
	private int scale;
	/**
	 * Copied from game.screenWidth and game.screenHeight at the start of each drawScene call.
	 */
	private int viewWidth;
	private int viewHeight;

	public SceneRenderer()
	{
		// One SCREEN transfer mode object is shared by spritePaint and glowPaint.
		PorterDuffXfermode xfermode = new PorterDuffXfermode(PorterDuff.Mode.SCREEN);
		spritePaint.setXfermode(xfermode);

		fadePaint = new Paint();
		fadePaint.setAntiAlias(true);
		fadePaint.setFilterBitmap(true);
		fadePaint.setDither(true);

		glowPaint = new Paint();
		glowPaint.setXfermode(xfermode);
		glowPaint.setAntiAlias(true);
		glowPaint.setFilterBitmap(true);
		glowPaint.setDither(true);
	}

	/**
	 * Lets a negative trainingStep select the same tutorial branch as its positive value.
	 */
	private int abs(int value)
	{
		return value < 0 ? -value : value;
	}

	/**
	 * The source and destination rectangles are the same size, so the block is copied without
	 * scaling.
	 */
	private void drawRegion(Canvas canvas, Bitmap bitmap, int dstX, int dstY,
			int srcX, int srcY, int width, int height, Paint paint)
	{
		canvas.drawBitmap(bitmap, new Rect(srcX, srcY, srcX + width, srcY
				+ height),
				new Rect(dstX, dstY, dstX + width, dstY + height), paint);
	}

	/**
	 * Draws the column-8 overlay sprite over the marking cell, growing outward and fading as
	 * markingTimer rises toward MARKING_TIME. The destination extends tileW * t past each side of
	 * the cell, so t of 2 spans a square five tiles across.
	 */
	private void drawDissolve(Canvas canvas, PuzzleGame game,
			JewelsView view, int x, int y, int offset)
	{
		// offset moves only the horizontal position because the slide is horizontal; y and cellY
		// carry no slide.
		int cellX = (int) game.cellX(game.animator.markingCell % 256) + offset;
		int cellY = (int) game.cellY(game.animator.markingCell % 256, game.animator.markingCell / 256);
		fadePaint.setAlpha((int) (255 - 255 * game.animator.markingTimer / ParticleSystem.MARKING_TIME));
		int tileW = game.cellWidth * scale / 4;
		int tileH = game.cellHeight * scale / 4;
		float t = game.animator.markingTimer / ParticleSystem.MARKING_TIME * 4;

		canvas.drawBitmap(view.jewelsBitmap, new Rect(tileW * 8, 0, tileW * 9, tileH),
				new Rect((int) (cellX - tileW * t), (int) (cellY - tileH * t),
				(int) (cellX + tileW * (1 + t)),
				(int) (cellY + tileH * (1 + t)))
			, fadePaint);
	}

	/**
	 * For each broken cell, six glows drift outward from the cell along angles of 0 to 5 radians
	 * while fading with breakTimer.
	 */
	private void drawOrbits(Canvas canvas, PuzzleGame game,
			JewelsView view, int x, int y, int offset)
	{
		float factor = game.animator.breakTimer / ParticleSystem.BREAK_TIME;

		spritePaint.setAlpha((int) (255 * factor));

		for (int i = 0; i < game.animator.breakCount; i++)
		{
			int baseX = (int) game.cellX(game.animator.breakCells[i] % 256) + offset;
			int baseY = (int) game.cellY(game.animator.breakCells[i] % 256, game.animator.breakCells[i] / 256);
			for (int j = 0; j < 6; j++)
			{
				// The radius is (1 - factor) * 20 scale units. Example: factor 0.5 and scale 2
				// give radius 20, so the glow at j 0 sits 20 pixels right of the cell.
				int targetX = (int) (Math.cos(j) * (1 - factor) * 20.0 * scale) + baseX;
				int targetY = (int) (Math.sin(j) * (1 - factor) * 20.0 * scale) + baseY;
				// Each field size has its own glow region in miscLightBitmap (x 0, 19 or 35 in
				// scale units). Breaks, trails and the tutorial use the same regions, so the sheet
				// layout must match every copy. Other sizes draw nothing.
				if (game.fieldSize == game.fieldSmall)
					drawRegion(canvas, view.miscLightBitmap, targetX - scale * 15 / 6,
							targetY - scale * 15 / 6, 0, 0,
							scale * 19, scale * 18, spritePaint);
				else
					if (game.fieldSize == game.fieldMedium)
				{
					drawRegion(canvas, view.miscLightBitmap, targetX - scale * 15 / 6,
							targetY - scale * 15 / 6, scale * 19, 0,
							scale * 16, scale * 15, spritePaint);
				}
				else if (game.fieldSize == game.fieldLarge)
				{
					drawRegion(canvas, view.miscLightBitmap, targetX - scale * 15 / 6,
							targetY - scale * 15 / 6, scale * 35, 0,
							scale * 14, scale * 13, spritePaint);
				}
			}
		}
	}

	/**
	 * Draws a row of burstMoves hourglass icons that rises from burstY and fades as burstTimer
	 * falls.
	 */
	private void drawBurst(Canvas canvas, PuzzleGame game,
			JewelsView view, int x, int y, int offset)
	{
		// Rises 2 * scale pixels per unit of elapsed burst time. Example: 3 units elapsed at scale
		// 2 place the row 12 pixels above burstY.
		int targetY = game.animator.burstY - (int) ((ParticleSystem.BURST_TIME - game.animator.burstTimer)
			* scale * 2);
		// Alpha is 25 per unit of remaining time; burstTimer 4 gives 100.
		textPaint.setAlpha((int) (game.animator.burstTimer * 25));
		int count = game.animator.burstMoves;
		// Centres count icons spaced 4 * scale apart. Example: count 3, scale 2 puts them at
		// burstX - 12, -4 and +4.
		int left = game.animator.burstX - scale * count * 4 / 2 + offset;
		for (int i = 0; i < count; i++)
		{
			canvas.drawBitmap(view.hourglassBitmap, left + i * 4 * scale, targetY, textPaint);
		}
	}

	/**
	 * Draws the frame for the current field size, then every cell on a skewed grid. During a
	 * rotation it pulls the six neighbours of rotationCentre out of the grid and animates them
	 * around the ring, then overlays falling or refilling gems, the press glow and the cursor.
	 */
	private void drawBoard(Canvas canvas, PuzzleGame game,
			JewelsView view, int x, int y, int offset)
	{
		// x, y and cell type of each neighbour, three ints per entry
		int[] moves = null;
		// Next free slot in moves; it steps by 3 for each neighbour, and six neighbours fill all
		// 18 ints.
		int moveIndex = 0;
		int indexX = 0;
		int indexY = 0;

		// glowX stays -1 unless the pressed cell is found during the grid pass; the glow is drawn
		// only when it was found.
		int glowX = -1, glowY = -1;

		// rotationCentre is split into column (low part) and row using the row * 256 + column
		// packing.
		int selectedX = game.rotationCentre % 256;
		int selectedY = game.rotationCentre / 256;

		// Dividing before scaling truncates. cellWidth 38 with scale 2 gives 9 * 2 = 18 here, while
		// cellWidth * scale / 4 gives 19.
		int gemWidth = game.cellWidth / 4 * scale;
		// Kept as a float so column positions do not build up rounding. Example: columnStep 30 and
		// scale 2 give 15.0 pixels per column.
		float offsetX = game.columnStep / 4.0F * scale;
		int gemHeight = game.cellHeight / 4 * scale;

		spritePaint.setAlpha(255);
		
		// The frame is top and bottom caps around 4, 5 or 7 side segments for small, medium and
		// other field sizes; the bottom cap sits below the top cap plus that many left-segment
		// heights.
		if (game.fieldSize == game.fieldSmall)
		{
			int borderX = x - scale * 3;
			int borderY = y + scale * 66 / 4;
			canvas.drawBitmap(view.frameTopBitmap, borderX, borderY,
					spritePaint);
			canvas.drawBitmap(view.frameBottomBitmap, borderX,
					borderY + view.frameTopBitmap.getHeight() + 4 * view.frameLeftBitmap.getHeight(), spritePaint);
			for (int i = 0; i < 4; i++)
			{
				canvas.drawBitmap(view.frameLeftBitmap, borderX,
						borderY + view.frameTopBitmap.getHeight() + i * view.frameLeftBitmap.getHeight(), spritePaint);
			}
			for (int i = 0; i < 4; i++)
			{
				canvas.drawBitmap(view.frameRightBitmap, borderX + 456 * scale / 6,
						borderY + view.frameTopBitmap.getHeight() + i * view.frameLeftBitmap.getHeight(), spritePaint);
			}
		}
		else if (game.fieldSize == game.fieldMedium)
		{
			int borderX = x - scale * 11 / 4;
			int borderY = y + scale * 68 / 4;
			canvas.drawBitmap(view.frameTopBitmap, borderX, borderY,
					spritePaint);
			canvas.drawBitmap(view.frameBottomBitmap, borderX,
					borderY + view.frameTopBitmap.getHeight() + 5 * view.frameLeftBitmap.getHeight(), spritePaint);
			for (int i = 0; i < 5; i++)
			{
				canvas.drawBitmap(view.frameLeftBitmap, borderX,
						borderY + view.frameTopBitmap.getHeight() + i * view.frameLeftBitmap.getHeight(), spritePaint);
			}
			for (int i = 0; i < 5; i++)
			{
				canvas.drawBitmap(view.frameRightBitmap, borderX + 455 * scale / 6,
						borderY + view.frameTopBitmap.getHeight() + i * view.frameLeftBitmap.getHeight(), spritePaint);
			}
		}
		else
		{
			int borderX = x - scale * 12 / 4;
			int borderY = y + scale * 68 / 4;
			canvas.drawBitmap(view.frameTopBitmap, borderX, borderY,
					spritePaint);
			canvas.drawBitmap(view.frameBottomBitmap, borderX,
					borderY + view.frameTopBitmap.getHeight() + 7 * view.frameLeftBitmap.getHeight(), spritePaint);
			for (int i = 0; i < 7; i++)
			{
				canvas.drawBitmap(view.frameLeftBitmap, borderX,
						borderY + view.frameTopBitmap.getHeight() + i * view.frameLeftBitmap.getHeight(), spritePaint);
			}
			for (int i = 0; i < 7; i++)
			{
				canvas.drawBitmap(view.frameRightBitmap, borderX + 455 * scale / 6,
						borderY + view.frameTopBitmap.getHeight() + i * view.frameLeftBitmap.getHeight(), spritePaint);
			}
		}

		// moves exists only while rotating, which is also the only time it is written or read.
		if (game.rotationTimer > 0)
		{
			moves = new int[18];
		}

		// Column cx sits cx * offsetX to the right, and each column is shifted down half a gem per
		// column, giving the hexagonal layout.
		for (int cx = 0; cx < game.columns; cx++)
		{
			int targetX = (int) (cx * offsetX) + x;
			for (int cy = 0; cy < game.rows; cy++)
			{
				char cellType = game.boardChars[cy][cx];
				// Example: cx 2, cy 1 and gemHeight 18 give y + 18 + 18.
				int targetY = cy * gemHeight + cx * gemHeight / 2 + y;
				boolean drawBusy = true;
				// The centre cell is still drawn in place and its position saved in indexX and
				// indexY; its six neighbours (left, right, up, down, and the two diagonals this
				// skew makes adjacent) go into moves instead and are skipped here.
				if (game.rotationTimer > 0)
				{
					if ((selectedX == cx) && (selectedY == cy))
					{
						indexX = targetX;
						indexY = targetY;
					}
					else
						if ((((selectedX == cx - 1) || (selectedX == cx + 1)) && (selectedY == cy))
							|| ((selectedX == cx) && ((selectedY == cy - 1) || (selectedY == cy + 1)))
							|| ((selectedX == cx + 1) && (selectedY == cy - 1))
							|| ((selectedX == cx - 1) && (selectedY == cy + 1))
						)
					{
						drawBusy = false;
						moves[moveIndex] = targetX;
						moves[moveIndex + 1] = targetY;
						moves[moveIndex + 2] = cellType;
						moveIndex += 3;
					}
				}

				if (!drawBusy)
					continue;

				// cells of these types are not drawn
				if ((cellType == game.cellWall) || (cellType == game.cellEmpty))
				{
					continue;
				}

				// Type modulo cellMarked selects the base sprite column. Types at or above
				// cellMarked also get the column-8 overlay below.
				int spriteX = cellType % game.cellMarked * gemWidth;

				// A null Paint draws the gem opaquely, without SCREEN blending.
				canvas.drawBitmap(view.jewelsBitmap, new Rect(spriteX, 0, spriteX + gemWidth, gemHeight),
						new Rect(targetX, targetY, targetX + gemWidth, targetY + gemHeight), null);
				if (cellType >= game.cellMarked)
				{
					int hidx = gemWidth * 8;

					// A hit gem jitters each frame by a random offset whose magnitude is under
					// scale / 2 after truncation toward zero.
					if (game.animator.isHit(cx, cy))
					{
						int shx = (int) ((Math.random() - 0.5) * scale);
						int shy = (int) ((Math.random() - 0.5) * scale);
						canvas.drawBitmap(view.jewelsBitmap, new Rect(hidx, 0, hidx + gemWidth, gemHeight), 
							new Rect(targetX + shx, targetY + shy,
								shx + targetX + gemWidth, shy + targetY + gemHeight), null);
					}
					else
					{
						canvas.drawBitmap(view.jewelsBitmap, new Rect(hidx, 0, hidx + gemWidth, gemHeight),
							new Rect(targetX, targetY, targetX + gemWidth, targetY + gemHeight), null);
					}
				}
				// pressedCell uses the same row * 256 + column packing.
				if ((game.pressGlowTimer > 0) && (cy * 256 + cx == game.pressedCell))
				{
					glowY = targetY;
					glowX = targetX;
				}
			}
		}

		if (game.rotationTimer > 0)
		{
			// With rotationTimer between 0 and ROTATE_TIME, factor lies between 0 and 2. Above 1 a
			// gem moves between its own slot (factor 2) and a bend point (factor 1); below 1 it
			// moves from the bend point to the next slot (factor 0).
			float factor = game.rotationTimer * 2 / game.ROTATE_TIME;
			// moves holds neighbours in column-then-row order: (c-1,r), (c-1,r+1), (c,r-1),
			// (c,r+1), (c+1,r-1), (c+1,r). These offsets visit them as a closed ring: left, upper,
			// upper right, right, lower, lower left, and back. It relies on all six neighbours
			// being inside the grid so every slot is filled.
			int[] sort = new int[] {0, 6, 12, 15, 9, 3, 0};
			// Swapping entries i and 6 - i reverses the ring to {0, 3, 9, 15, 12, 6, 0}, so gems
			// travel the other way; the ends and the middle stay put.
			if (!game.clockwise)
			{
				for (int i = 0; i < 3; i++)
				{
					int q = sort[i];
					sort[i] = sort[6 - i];
					sort[6 - i] = q;
				}
			}
			for (int i = 0; i < 6; i++)
			{
				// The sprite comes from the moving gem's own type, not from the slot it is heading
				// to.
				int spriteX = moves[sort[i] + 2] % game.cellMarked * gemWidth;
				int targetX;
				int targetY;
				if (factor > 1)
				{
					// The bend point is 0.6a + 0.6b - 0.2c, the midpoint of the two slots pushed
					// 20% further from the centre c, so the path bows outward. Example: both slots
					// at y 0 and centre at y 20 give a bend point at y -4.
					targetX = (int)  (moves[sort[i]] * (factor - 1) + (0.6F * moves[sort[i]] + 0.6F * moves[sort[i + 1]] - 0.2F * indexX) * (2 - factor));
					targetY = (int)  (moves[sort[i] + 1] * (factor - 1) + (0.6F * moves[sort[i] + 1] + 0.6F * moves[sort[i + 1] + 1] - 0.2F * indexY) * (2 - factor));
				}
				else
				{
					targetX = (int)  (moves[sort[i + 1]] * (1 - factor) + (0.6F * moves[sort[i]] + 0.6F * moves[sort[i + 1]] - 0.2F * indexX) * factor);
					targetY = (int)  (moves[sort[i + 1] + 1] * (1 - factor) + (0.6F * moves[sort[i] + 1] + 0.6F * moves[sort[i + 1] + 1] - 0.2F * indexY) * factor);
				}
				canvas.drawBitmap(view.jewelsBitmap, new Rect(spriteX, 0, spriteX + gemWidth, gemHeight),
						new Rect(targetX, targetY, targetX + gemWidth, targetY + gemHeight), null);
				if (moves[sort[i] + 2] >= game.cellMarked)
				{
					int hidx = gemWidth * 8;
					canvas.drawBitmap(view.jewelsBitmap, new Rect(hidx, 0, hidx + gemWidth, gemHeight),
						new Rect(targetX, targetY, targetX + gemWidth, targetY + gemHeight), null);
				}
			}
		}

		// Each buffered gem slides from its bufferFromRow row to its bufferToRow row as factor
		// goes from 1 to 0.
		if (game.boardState == game.boardFalling || game.boardState == game.boardRefilling)
		{
			float factor;

			if (game.boardState == game.boardFalling)
				factor = game.boardTimer / game.FALL_TIME;
			else
				factor = game.boardTimer / game.REFILL_TIME;

			for (int i = 0; i < game.bufferCount; i++)
			{
				int baseX = (int) game.cellX(game.bufferColumn[i]);
				int baseY = (int) game.cellY(game.bufferColumn[i], game.bufferFromRow[i]);
				int altY = (int) game.cellY(game.bufferColumn[i], game.bufferToRow[i]);
				int targetX = baseX + offset;
				// factor 1 puts the gem on its bufferFromRow row, 0 on its bufferToRow row.
				int targetY = (int) (baseY * factor + altY * (1 - factor));
				int spriteX = game.bufferGems[i] % game.cellMarked * gemWidth;

				canvas.drawBitmap(view.jewelsBitmap, new Rect(spriteX, 0, spriteX + gemWidth, gemHeight),
					new Rect(targetX, targetY, targetX + gemWidth, targetY + gemHeight), null);

				if (game.bufferGems[i] >= game.cellMarked)
				{
					int hidx = gemWidth * 8;
					canvas.drawBitmap(view.jewelsBitmap, new Rect(hidx, 0, hidx + gemWidth, gemHeight),
						new Rect(targetX, targetY, targetX + gemWidth, targetY + gemHeight), null);
				}
			}
		}

		if (glowX > -1)
		{
			// Alpha pulses between about 63 and 191 with pressGlowTimer.
			spritePaint.setAlpha((int) (Math.sin(game.pressGlowTimer / 2.0F) * 64) + 127);
			if (game.fieldSize == game.fieldSmall)
				drawRegion(canvas, view.miscLightBitmap, glowX - scale * 15 / 6,
						glowY - scale * 15 / 6, 0, 0,
						scale * 19, scale * 18, spritePaint);
			else
			if (game.fieldSize == game.fieldMedium)
				drawRegion(canvas, view.miscLightBitmap, glowX - scale * 15 / 6,
						glowY - scale * 15 / 6, scale * 19, 0,
						scale * 16, scale * 15, spritePaint);
			else
			if (game.fieldSize == game.fieldLarge)
				drawRegion(canvas, view.miscLightBitmap, glowX - scale * 15 / 6,
						glowY - scale * 15 / 6, scale * 35, 0,
						scale * 14, scale * 13, spritePaint);
		}

		// A negative cursorCell means no cursor; otherwise it is packed like other cells.
		if (game.cursorCell >= 0)
		{
			// Horizontal nudge of the cursor per field size: 1.7, 1.25 or 0.95 scale units.
			float dx = game.fieldSmall==game.fieldSize?1.7f*scale:
			game.fieldMedium==game.fieldSize?1.25f*scale:0.95f*scale;
			// Centres cursorBitmap on the cell position moved right by an eighth of columnStep and
			// down by an eighth of cellHeight, both in scaled pixels.
			int tx = (int) (dx  + (offset + game.cellX(game.cursorCell % 256)
				- view.cursorBitmap.getWidth() / 2 + game.columnStep * scale / 8f));
			int ty = (int) game.cellY(game.cursorCell % 256, game.cursorCell / 256)
				- view.cursorBitmap.getHeight() / 2 + game.cellHeight * scale / 8;
			// Pulses between about 96 and 224, brighter than the press glow.
			spritePaint.setAlpha((int) (Math.sin(game.pressGlowTimer / 2.0F) * 64) + 160);
			drawRegion(canvas, view.cursorBitmap, tx, ty, 0, 0,
						view.cursorBitmap.getWidth(), view.cursorBitmap.getHeight(), spritePaint);
			// On stage 1 of a small field outside training, two 9 by 9 sprites from row 48 of
			// miscLightBitmap appear 6 and 26 scale units right of the cursor and 18 below it.
			if (game.stage==1	&& game.fieldSize == game.fieldSmall && !game.training)
			{
				spritePaint.setAlpha(200);
				drawRegion(canvas, view.miscLightBitmap, tx + scale * 6, ty + scale * 18,
						0, scale * 48, scale * 9, scale * 9, spritePaint);
				drawRegion(canvas, view.miscLightBitmap, tx + scale * 26, ty + scale * 18,
						scale * 9, scale * 48, scale * 9, scale * 9, spritePaint);
			}
		}
	}

	/**
	 * Draws gem particles that grow from nothing to full size as they age, then trail glows that
	 * fade.
	 */
	private void drawParticles(Canvas canvas, PuzzleGame game,
			JewelsView view, int x, int y, int offset)
	{
		ParticleSystem animator = game.animator;

		// Truncates before scaling, as drawBoard does, so particle sprites match board sprites.
		int cellW = game.cellWidth / 4;
		int gemWidth = cellW * scale;
		int gemHeight = game.cellHeight / 4 * scale;

		for (int i = 0; i < animator.particleCount; i++)
		{
			// factor 1 at age 0 insets the gem by half its size on each side, drawing nothing with
			// alpha 0. Example: factor 0.5 insets a quarter on each side, giving half size and
			// alpha 128.
			float factor = 1 - animator.particleAge[i] / ParticleSystem.PARTICLE_LIFE;
			textPaint.setAlpha(255 - (int) (255 * factor));
			int spriteX = animator.particleGlyph[i] % game.cellMarked * gemWidth;
			int tx = (int) animator.particleX[i] + offset;
			int ty = (int) animator.particleY[i];
			canvas.drawBitmap(view.jewelsBitmap, new Rect(spriteX, 0, spriteX + gemWidth, gemHeight),
				new Rect(tx + (int) (gemWidth * factor / 2), ty + (int) (gemHeight * factor / 2),
					tx + (int) (gemWidth - gemWidth * factor / 2), ty + (int) (gemHeight - factor * gemHeight / 2)),
				textPaint);
		}

		for (int i = 0; i < animator.trailCount; i++)
		{
			// Alpha is 255 * trailAlpha / TRAIL_LIFE; the glow region depends on field size, as in
			// drawOrbits.
			float factor = 1 - animator.trailAlpha[i] / ParticleSystem.TRAIL_LIFE;
			spritePaint.setAlpha(255 - (int) (factor * 255));
			int tx = (int) animator.trailX[i] + offset;
			int ty = (int) animator.trailY[i];
			if (game.fieldSize == game.fieldSmall)
				drawRegion(canvas, view.miscLightBitmap, tx - scale * 15 / 6,
					ty - scale * 15 / 6, 0, 0,
					scale * 19, scale * 18, spritePaint);
			else if (game.fieldSize == game.fieldMedium)
			{
				drawRegion(canvas, view.miscLightBitmap, tx - scale * 15 / 6,
					ty - scale * 15 / 6, scale * 19, 0,
					scale * 16, scale * 15, spritePaint);
			}
			else if (game.fieldSize == game.fieldLarge)
			{
				drawRegion(canvas, view.miscLightBitmap, tx - scale * 15 / 6,
					ty - scale * 15 / 6, scale * 35, 0,
					scale * 14, scale * 13, spritePaint);
			}
		}
	}

	/**
	 * Must run before drawHud and drawPatternIcon when they are used alone, because it sets scale,
	 * viewWidth and viewHeight that they read.
	 */
	public void drawScene(Canvas canvas, JewelsView view, PuzzleGame game)
	{

		int x = (int) game.offsetX;
		int y = (int) game.offsetY;
		viewWidth = game.screenWidth;
		viewHeight = game.screenHeight;
		// dx is added to every horizontal position so the whole scene slides as one piece.
		int dx = 0;
		// Slide offset: slideForwardIn gives w * a², slideBackOut gives w * (1 - a)². Example:
		// slidePosition 0.5 shifts by a quarter of the width.
		if (game.slideState != game.slideNone)
		{
			if (game.slideState == game.slideForwardIn)
				dx = (int) (viewWidth * (game.slidePosition * game.slidePosition));
			else
			if (game.slideState == game.slideBackOut)
				dx = (int) (viewWidth * (1 - game.slidePosition) * (1 - game.slidePosition));
		}
		// scale must be set before any helper runs, since they all size sprites from it.
		scale = game.cellSize;

		view.drawBackdrop(canvas, game);
		view.drawPuffs(canvas, game, game.animator.drift);

		// While the board is settling only backdrop, puffs and the later overlays are drawn.
		if (game.boardState != game.boardSettling)
		{
			// drawHud and drawPatternIcon take dx alone, while drawBoard takes x + dx as origin
			// and dx as offset for positions from cellX.
			drawHud(canvas, view, game, dx, y);			
			drawBoard(canvas, game, view, x + dx, y, dx);
			drawParticles(canvas, game, view, x + dx, y, dx);
			drawPatternIcon(canvas, view, game, dx, y);
			if (game.animator.burstTimer > 0)
			{
				drawBurst(canvas, game, view, x + dx, y, dx);
			}
			if (game.animator.breakCount > 0)
			{
				drawOrbits(canvas, game, view, x + dx, y, dx);
			}
		}

		if (game.training)
		{
			if (game.trainingStep == game.trainingDone)
			{

				// Fades in at 16 per unit over the first 16 units, holds, then fades out from 144
				// to 160, clamped to 0 through 255. Example: trainingTimer 150 gives 160.
				int alpha;
				if (game.trainingTimer < 16)
				{
					alpha = (int) (game.trainingTimer * 16);
				}
				else
					if (game.trainingTimer > 16 * 9)
				{
					alpha = (int) ((160 - game.trainingTimer) * 16);
				}
				else
				{
					alpha = 255;
				}
				if (alpha > 255)
					alpha = 255;
				if (alpha < 0)
					alpha = 0;

				textPaint.setAlpha(alpha);
				// Positions here are passed as 6 * pixels / scale; 3 * viewHeight / scale is the
				// vertical centre in those units, so the lines sit 190, 140 and 90 units above it.
				view.drawText(canvas, "WELL DONE!", 6 * (viewWidth / 2 + dx) / scale, 3 * viewHeight / scale - 190, 0,
						scale, JewelsView.ALIGN_CENTER, 0, textPaint);
				view.drawText(canvas, "NOW YOU CAN", 6 * (viewWidth / 2 + dx) / scale, 3 * viewHeight / scale - 140, 0,
						scale, JewelsView.ALIGN_CENTER, 0, textPaint);
				view.drawText(canvas, "START NEW GAME!", 6 * (viewWidth / 2 + dx) / scale, 3 * viewHeight / scale - 90,
						0, scale, JewelsView.ALIGN_CENTER, 0, textPaint);
			}
			else
				if ((game.trainingStep == game.trainingFirstPraise) || (game.trainingStep == game.trainingSecondPraise) || (game.trainingStep == game.trainingThirdPraise))
			{
				// Fades in over 16 units, holds until 44, then fades out toward 60. Example:
				// trainingTimer 50 gives 160.
				int alpha;
				if (game.trainingTimer < 16)
				{
					alpha = (int) (game.trainingTimer * 16);
				}
				else
					if (game.trainingTimer > 16 * 2.75f)
				{
					alpha = (int) ((60 - game.trainingTimer) * 16);
				}
				else
				{
					alpha = 255;
				}
				if (alpha > 255)
					alpha = 255;

				textPaint.setAlpha(alpha);
				view.drawText(canvas, "GREAT!", 6 * (viewWidth / 2 + dx) / scale, 3 * viewHeight / scale - 140, 0, scale,
						JewelsView.ALIGN_CENTER, 0, textPaint);
			}
			else
				if ((abs(game.trainingStep) == game.trainingFirstTurn) || (abs(game.trainingStep) == game.trainingThirdTurn))
			{
				// abs lets a negative trainingStep show the same tutorial. A negative trainingTimer
				// shows the text with alpha taken from its magnitude, without the animated slide.
				int alpha;

				// The magnitude of trainingTimer drives the fade, so both signs fade in the same
				// way; values past about 16 clamp to 255.
				if (game.trainingTimer >= 0)
					alpha = (int) (game.trainingTimer * 16);
				else
					alpha = (int) (-game.trainingTimer * 16);
				if (alpha > 255)
					alpha = 255;

				// The backing box reaches at most alpha 80, scaled with the caption's alpha.
				fillPaint.setColor(Color.argb(alpha * 80 / 255, 0, 0, 0));
				// A box 52 scale units wide, centred and spanning from 52 to 35 units above the
				// screen centre.
				canvas.drawRoundRect(new RectF(viewWidth / 2 - scale * 26 + dx, viewHeight / 2 - scale * 52,
						viewWidth / 2 + scale * 26 + dx, viewHeight / 2 - scale * 35), 2 * scale, 2 * scale,
						fillPaint);

				textPaint.setAlpha(alpha);
				view.drawText(canvas, "CLOCKWISE", 6 * (viewWidth / 2 + dx) / scale, 3 * viewHeight / scale - 300, 0,
						scale, JewelsView.ALIGN_CENTER, 0, textPaint);
				view.drawText(canvas, "ROTATION", 6 * (viewWidth / 2 + dx) / scale, 3 * viewHeight / scale - 257, 0,
						scale, JewelsView.ALIGN_CENTER, 0, textPaint);

				// The second caption starts fading in at trainingTimer 30. Example: 35 gives alpha
				// 80.
				if ((game.trainingTimer >= 30) || (game.trainingTimer < 0))
				{
					if (game.trainingTimer >= 0)
						alpha = (int) ((game.trainingTimer - 30) * 16);
					else
						alpha = (int) (-game.trainingTimer * 16);
					if (alpha > 255)
						alpha = 255;
					textPaint.setAlpha(alpha);
					view.drawText(canvas, "MAKE SLIDE", 6 * (viewWidth / 2 + dx) / scale, 3 * viewHeight / scale - 194, 0, scale,
							JewelsView.ALIGN_CENTER, 0, textPaint);
					view.drawText(canvas, "TO THE RIGHT", 6 * (viewWidth / 2 + dx) / scale, 3 * viewHeight / scale - 151, 0,
							scale, JewelsView.ALIGN_CENTER, 0, textPaint);
					// Screen position of trainingCentre, unpacked with the same row * 256 + column
					// rule.
					int tx = (int) game.cellX(game.trainingCentre % 256);
					int ty = (int) game.cellY(game.trainingCentre % 256, game.trainingCentre / 256);
					if (game.trainingTimer >= 0)
					{
						// q = (trainingTimer + 10) mod 40, in [0, 40). Example: 45 gives 55 - 40 =
						// 15.
						float q = game.trainingTimer + 10 - (int) ((game.trainingTimer + 10) / 40) * 40;
						// The light shows only on small fields for q from 10 to 40, fading from
						// 255 to 0 over that span.
						if ((q >= 10)
						&& (game.fieldSize == game.fieldSmall))
						{
							spritePaint.setAlpha((int) (255 * (40 - q) / 30));
							drawRegion(canvas, view.miscLightBitmap, tx - scale * 15 / 6 + dx,
									ty - scale * 15 / 6, 0, 0,
									scale * 19, scale * 18, spritePaint);
						}
						int sx;
						// After q 15 armBitmap moves half a scale unit per step, reaching 12.5
						// scale at q 40.
						if (q >= 15)
							sx = (int) (tx + (q - 15) * scale / 2);
						else
							sx = tx;
						// The arm fades in over q 0 to 5 and out over 35 to 40. Example: q 37 with
						// alpha 255 gives 153.
						if (q > 35)
							alpha = (int) (alpha * (40 - q) / 5);
						else
						if (q < 5)
							alpha = (int) (alpha * (q) / 5);
						textPaint.setAlpha(alpha);
						// The bar is white at up to alpha 160.
						fillPaint.setColor(Color.argb(alpha * 160 / 255, 255, 255, 255));
						// The bar spans from the cell to armBitmap.
						canvas.drawRect(new Rect(dx + tx + 7 * scale, ty + 6 * scale, scale * 7 + sx + dx, ty + 8 * scale),
								fillPaint);
						// The arm is centred 9 scale units right of sx, and 5 below the cell.
						drawRegion(canvas, view.armBitmap, sx - view.armBitmap.getWidth() / 2 + scale * 9 + dx, ty + scale * 5, 0, 0,
								view.armBitmap.getWidth(), view.armBitmap.getHeight(), textPaint);
					}

				}

			}
			else
				if ((abs(game.trainingStep) == game.trainingSecondTurn) || (abs(game.trainingStep) == game.trainingFourthTurn))
			{
				// Mirrors the clockwise branch with a wider box of 70 scale units and the arm
				// moving left.
				int alpha;

				if (game.trainingTimer >= 0)
					alpha = (int) (game.trainingTimer * 16);
				else
					alpha = (int) (-game.trainingTimer * 16);
				if (alpha > 255)
					alpha = 255;

				fillPaint.setColor(Color.argb(alpha * 80 / 255, 0, 0, 0));
				canvas.drawRoundRect(new RectF(viewWidth / 2 - scale * 35 + dx, viewHeight / 2 - scale * 52,
						viewWidth / 2 + scale * 35 + dx, viewHeight / 2 - scale * 35), 2 * scale, 2 * scale,
						fillPaint);

				textPaint.setAlpha(alpha);
				view.drawText(canvas, "ANTICLOCKWISE", 6 * (viewWidth / 2 + dx) / scale, 3 * viewHeight / scale - 300, 0,
						scale, JewelsView.ALIGN_CENTER, 0, textPaint);
				view.drawText(canvas, "ROTATION", 6 * (viewWidth / 2 + dx) / scale, 3 * viewHeight / scale - 257, 0,
						scale, JewelsView.ALIGN_CENTER, 0, textPaint);

				if ((game.trainingTimer >= 30) || (game.trainingTimer < 0))
				{
					if (game.trainingTimer >= 0)
						alpha = (int) ((game.trainingTimer - 30) * 16);
					else
						alpha = (int) (-game.trainingTimer * 16);
					if (alpha > 255)
						alpha = 255;
					textPaint.setAlpha(alpha);
					view.drawText(canvas, "MAKE SLIDE", 6 * (viewWidth / 2 + dx) / scale, 3 * viewHeight / scale - 194, 0, scale,
							JewelsView.ALIGN_CENTER, 0, textPaint);
					view.drawText(canvas, "TO THE LEFT", 6 * (viewWidth / 2 + dx) / scale, 3 * viewHeight / scale - 151, 0,
							scale, JewelsView.ALIGN_CENTER, 0, textPaint);
					int tx = (int) game.cellX(game.trainingCentre % 256);
					int ty = (int) game.cellY(game.trainingCentre % 256, game.trainingCentre / 256);
					if (game.trainingTimer >= 0)
					{
						float q = game.trainingTimer + 10 - (int) ((game.trainingTimer + 10) / 40) * 40;
						if ((q >= 10)
						&& (game.fieldSize == game.fieldSmall))
						{
							spritePaint.setAlpha((int) (255 * (40 - q) / 30));
							drawRegion(canvas, view.miscLightBitmap, tx - scale * 15 / 6 + dx,
									ty - scale * 15 / 6,
									0, 0,
									scale * 19, scale * 18, spritePaint);
						}
						int sx;
						// sx moves left of the cell by half a scale unit per step after q 15.
						if (q >= 15)
							sx = (int) (tx - (q - 15) * scale / 2);
						else
							sx = tx;
						if (q > 35)
							alpha = (int) (alpha * (40 - q) / 5);
						else
						if (q < 5)
							alpha = (int) (alpha * (q) / 5);
						textPaint.setAlpha(alpha);
						fillPaint.setColor(Color.argb(alpha * 160 / 255, 255, 255, 255));
						// Left and right edges are swapped from the clockwise case because the
						// armBitmap moves left.
						canvas.drawRect(new Rect(scale * 7 + sx + dx, ty + 6 * scale, dx + tx + 7 * scale, ty + 8 * scale),
								fillPaint);

						drawRegion(canvas, view.armBitmap, sx - view.armBitmap.getWidth() / 2 + scale * 9 + dx, ty + scale * 5, 0, 0,
								view.armBitmap.getWidth(), view.armBitmap.getHeight(), textPaint);
					}

				}
			}
		}

		// The image is scaled about the screen centre and slides with dx.
		if (game.boardState == game.boardRoundOver)
		{
			int bmpWidth = view.gameOverBitmap.getWidth();
			int bmpHeight = view.gameOverBitmap.getHeight();
			// roundOverTimer 0 draws full size and 10 draws nothing, always centred. Example: 5
			// gives half size.
			float s = (10 - game.roundOverTimer) * 0.1f;
			canvas.drawBitmap(view.gameOverBitmap, 
				new Rect(0, 0, bmpWidth, bmpHeight),
				new Rect((int) ((viewWidth - bmpWidth * s) / 2 + dx), (int) ((viewHeight - bmpHeight * s) / 2),
					(int) ((bmpWidth * s + viewWidth) / 2 + dx), (int) ((bmpHeight * s + viewHeight) / 2)),
				null);
		}

		// A negative markingCell means there is nothing dissolving.
		if (game.animator.markingCell >= 0)
		{
			drawDissolve(canvas, game, view, x + dx, y, dx);
		}

		if (game.animator.levelUpTimer > 0)
		{
			// The banner rises up to 40 * scale as levelUpTimer drops. The square root keeps it
			// bright longer: at a quarter of LEVEL_UP_TIME alpha is about 127.
			int dy = (int) (40 * scale * (1 - game.animator.levelUpTimer / ParticleSystem.LEVEL_UP_TIME));
			textPaint.setAlpha((int) (255.0 * Math.sqrt(game.animator.levelUpTimer / ParticleSystem.LEVEL_UP_TIME)));
			// stage must be at least 1; each stage has a 12 * scale wide column in bigNumsBitmap.
			drawRegion(canvas, view.bigNumsBitmap, viewWidth / 2 + scale * 8 + dx, viewHeight / 2 - dy - scale * 9 / 2,
					(game.stage - 1) * scale * 12, 0, scale * 12, scale * 14, textPaint);
			// The word sits 7 scale units left of centre, and the number sprite 8 units right.
			view.drawText(canvas, "LEVEL", 6 * (viewWidth / 2 + dx - scale * 7) / scale, 6 * (viewHeight / 2 - dy) / scale,
					0, scale, JewelsView.ALIGN_CENTER, 0, textPaint);
		}
	}

	/**
	 * Draws the current pattern icon near the bottom-left corner; while patternGlow is positive it
	 * is enlarged and brightened with SCREEN blending, otherwise it is shown at native size with
	 * alpha 127.
	 */
	public void drawPatternIcon(Canvas canvas, JewelsView view, PuzzleGame game, int dx, int y)
	{
		// Frames are 18 by 19 scale units; pattern selects the column.
		int spriteW = scale * 108 / 6;
		int spriteH = scale * 114 / 6;

		int spriteIndex = game.pattern;

		int baseX = dx + scale * 3;
		// Placed 22 scale units above the bottom edge; short and medium layouts shift it further
		// down and left.
		int baseY = viewHeight - scale * 22;

		if (game.layoutKind == game.layoutShort)
		{
			baseY += scale * 3;
			baseX -= scale * 2;
		}
		else
		if (game.layoutKind == game.layoutMedium)
		{
			baseY += scale * 2;
			baseX -= scale * 1;
		}

		if (game.animator.patternGlow > 0)
		{
			// Alpha runs from 100 at no glow up to 255 at PATTERN_GLOW_TIME.
			glowPaint.setAlpha((int) (100 + 155 * game.animator.patternGlow / ParticleSystem.PATTERN_GLOW_TIME));
			// q grows the rectangle by q sizes on each side, so at patternGlow equal to
			// PATTERN_GLOW_TIME it spans three times the size.
			float q = 1 * game.animator.patternGlow / ParticleSystem.PATTERN_GLOW_TIME;
			canvas.drawBitmap(view.patternsBitmap, new Rect(spriteIndex * spriteW, 0, (spriteIndex + 1) * spriteW, spriteH),
				new Rect(baseX - (int) (spriteW * q), baseY - (int) (spriteH * q), baseX + (int) (spriteW + spriteW * q),
					baseY + (int) (spriteH + spriteH * q)),
				glowPaint);

			// The identical second SCREEN draw lightens the icon again on top of the first.
			canvas.drawBitmap(view.patternsBitmap, new Rect(spriteIndex * spriteW, 0, (spriteIndex + 1) * spriteW, spriteH),
				new Rect(baseX - (int) (spriteW * q), baseY - (int) (spriteH * q), baseX + (int) (spriteW * q + spriteW),
					baseY + (int) (spriteH + spriteH * q)),
				glowPaint);
		}
		else
		{
			glowPaint.setAlpha(127);
			canvas.drawBitmap(view.patternsBitmap, new Rect(spriteIndex * spriteW, 0, (spriteIndex + 1) * spriteW, spriteH),
				new Rect(baseX, baseY, baseX + spriteW, baseY + spriteH),
				glowPaint);
		}
	}

	/**
	 * Draws one hourglass per remaining move, the back button and the score.
	 */
	public void drawHud(Canvas canvas, JewelsView view, PuzzleGame game, int dx, int y)
	{
		if ((game.hudMode != game.hudHidden) && !game.training)
		{
			int spriteH = scale / 3;
			for (int i = 0; i < game.movesLeft; i++)
			{
				// Icons are 23 sixths of a scale unit apart and step up in a repeating 8, 4, 0
				// sixths pattern. Example: i 4 gives i % 3 of 1 and a y of 4 * scale / 6.
				int tx = dx + (3 + i * 23) * scale / 6;
				int ty = (8 - (i % 3) * 4) * scale / 6;
				if (game.movesLeft == 1)
				{
					// With one move left the hourglass pulses between alpha 27 and 227 with clock.
					textPaint.setAlpha((int) (127 + Math.sin(game.clock / 4.0F) * 100));
					canvas.drawBitmap(view.hourglassBitmap, tx, ty, textPaint);
				}
				else
					canvas.drawBitmap(view.hourglassBitmap, tx, ty, null);
			}
		}

		if (game.backVisible)
		{
			// Alpha is 255 when highlighted, 64 during a slide and 100 otherwise.
			if (game.backHighlighted)
			{
				spritePaint.setAlpha(255);
			}
			else
			{
				if (game.isSliding())
				{
					spritePaint.setAlpha(64);
				}
				else
				{
					spritePaint.setAlpha(100);
				}
			}
			// Copies the 8 by 6 unit region at (26, 50) of miscLightBitmap, inset 2 units into
			// backRect.
			drawRegion(canvas, view.miscLightBitmap, game.backRect.left + scale * 2, game.backRect.top + scale * 2,
				26 * scale, 50 * scale, scale * 8, scale * 6, spritePaint);
		}

		if (!game.training)
		{
			// Right-aligned one scale unit (6 sixths) from the right edge, moving with the slide.
			view.drawText(canvas, "" + game.score, 6 * (viewWidth + dx) / scale - 6, 3, 1, scale,
					JewelsView.ALIGN_RIGHT, 0, null);
		}
	}
}
