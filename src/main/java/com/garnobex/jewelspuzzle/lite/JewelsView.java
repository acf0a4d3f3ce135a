/*
 * A SurfaceView that renders the puzzle game and builds its backdrop. It draws in one of two ways,
 * chosen once in the constructor from the host activity's hardwareAccel flag: either in onDraw, or
 * by locking the SurfaceHolder canvas in drawFrame. Both paths apply any size change saved by
 * onSizeChanged to the game's layout before drawing, then hand off to drawGame, which picks the
 * splash logo, the menu renderer, the play renderer or the drifting puffs by scene and mode. The
 * renderers use the shared bitmaps, paints and glyph tables here. updatePalette rebuilds the
 * gradient tile that drawBackdrop repeats across the screen.
 */
package com.garnobex.jewelspuzzle.lite;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

public class JewelsView extends SurfaceView {

	/**
	 * Opaque ARGB colour built from the second (bottom) colour of the active palette blend.
	 * updatePalette sets it.
	 */
	public int currentColor = 0xFF000000;
	/**
	 * Scratch pixels for the gradient tile. It must hold at least tileSize * screenHeight ints,
	 * because updatePalette indexes rows up to screenHeight - 1.
	 */
	public int[] pixelBuffer;

	public Bitmap jewelsBitmap;
	public Bitmap menuButtonsBitmap;
	public Bitmap menuHighlightsBitmap;
	public Bitmap puffLarge;
	public Bitmap puffMedium;
	public Bitmap puffSmall;
	
	public Bitmap miscBitmap;
	public Bitmap miscLightBitmap;
	public Bitmap cardBitmap;
	public Bitmap fieldsBitmap;
	public Bitmap hourglassBitmap;
	public Bitmap gameOverBitmap;
	
	public Bitmap patternsBitmap;
	public Bitmap stoneBitmap;

	public Bitmap difficultyButtonsBitmap;
	public Bitmap bigNumsBitmap;
	public Bitmap digitSheet;
	public Bitmap letterSheet;
	public Bitmap frameBottomBitmap;
	public Bitmap frameTopBitmap;
	public Bitmap cursorBitmap;
	public Bitmap armBitmap;
	public Bitmap frameLeftBitmap;
	public Bitmap soundIconBitmap;
	public Bitmap frameRightBitmap;
	public Bitmap levelBlocksBitmap;
	public Bitmap stripeTile;
	public Bitmap logoBitmap;
	public Bitmap titleBitmap;
	public Bitmap blocksIconBitmap;
    
    /**
     * Copied from the game at the start of each drawGame, so the renderers and drawPuffs see this
     * frame's screen size and cell size.
     */
    public int currentX, currentY, currentScale;

	private PuzzleGame game;
	private SurfaceHolder holder = null;
	
	public void attachGame(PuzzleGame game, Callback callback) {
		// Kept for onDraw, which gets no game argument. The callback is not stored.
		this.game = game;
	}

    public void drawFrame(PuzzleGame game, Callback callback) {
    	// The layout is recomputed here, on the drawing path, with the size saved by
    	// onSizeChanged. The flag is cleared first, so one resize is applied only once.
    	if(sizePending) {
    		sizePending = false;
        	game.computeLayout(getContext(), viewWidth, viewHeight);
        	game.layoutDone = true;
    	}
    	Canvas canvas;
    	
        if(holder.getSurface().isValid()) {
        	canvas = holder.lockCanvas(null);
			if (canvas != null) {
				// Any exception while drawing is swallowed. The canvas is still unlocked and
				// posted, so the surface is not left locked.
				try {
					drawGame(canvas, game);
				}catch(Exception e) {}

				holder.unlockCanvasAndPost(canvas);
			}        	
        }
        // Set even when the surface was invalid and nothing was drawn.
        frameDrawn = true;
    }

	private boolean drawOnView;
	public boolean frameDrawn;
	
    public JewelsView(Context context) {
        super(context);
        // The context must be the Main activity, or this cast throws.
        drawOnView = ((Main)context).hardwareAccel;
        // With hardware acceleration, onDraw does the drawing and holder stays null, so drawFrame
        // must not be called in that mode.
        if(drawOnView) {
        	setWillNotDraw(false);
        }else {
            holder = this.getHolder();
        }
        frameDrawn = true;
        sceneRenderer = new SceneRenderer();
        screenRenderer = new ScreenRenderer();
        
        screenPaint = new Paint();
        screenPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SCREEN));

        multiplyPaint = new Paint();
        multiplyPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.MULTIPLY));
        
        fadePaint = new Paint();
        
        bitmapPaint = new Paint();
        bitmapPaint.setDither(true);
        bitmapPaint.setAntiAlias(true);
        bitmapPaint.setFilterBitmap(true);
        
        // -1 makes the first updatePalette call build the tile, since the colour key can never be
        // negative.
        lastHash = -1;
        sizePending = false;
    }
    
    private SceneRenderer sceneRenderer;
    private ScreenRenderer screenRenderer;
    private Paint screenPaint;
    private Paint multiplyPaint;
    private Paint fadePaint;
    public Paint bitmapPaint;
    public int lastHash;
    private boolean sizePending;

    /**
     * Copies an sw by sh region at (sx, sy) of a sprite sheet to the same size at (x, y), so
     * callers do all scaling before calling.
     */
    private void drawSprite(Canvas canvas, Bitmap sheet, int x, int y, int sx, int sy, int sw, int sh, Paint paint) {
    	Rect src = new Rect(sx, sy, sx + sw, sy + sh);
    	Rect dst = new Rect(x, y, x + sw, y + sh);
    	canvas.drawBitmap(sheet, src, dst, paint);
    }

	private void drawGame(Canvas canvas, PuzzleGame game) {
        currentX = game.screenWidth;
        currentY = game.screenHeight;
        currentScale = game.cellSize;
        
        // A mode and its negation are handled the same way. Skip-intro mode draws nothing.
        if(game.scene == PuzzleGame.sceneMenus) {
        	if(game.mode == PuzzleGame.MODE_SPLASH || game.mode == -PuzzleGame.MODE_SPLASH) {
        		canvas.drawColor(Color.rgb(255, 255, 255));
        		int alpha;
        		// The logo alpha ramps up over the first SPLASH_FADE ticks, stays at 255, then
        		// ramps down over the last SPLASH_FADE ticks before SPLASH_TIME. The result is
        		// clamped to 0..255 for timers outside that range.
        		if(game.introTimer < PuzzleGame.SPLASH_FADE) {
        			alpha = (int)(255f * game.introTimer / PuzzleGame.SPLASH_FADE);
        		}else if(game.introTimer > PuzzleGame.SPLASH_TIME - PuzzleGame.SPLASH_FADE) {
        			alpha = (int)(255f * (PuzzleGame.SPLASH_TIME - game.introTimer) / PuzzleGame.SPLASH_FADE);
        		}else {
        			alpha = 255;
        		}
        		if(alpha < 0) alpha = 0;
        		if(alpha > 255) alpha = 255;
        		fadePaint.setAlpha(alpha);
        		// The logo is centred, then raised by half the banner height when the panel is
        		// shown.
        		int bannerHeight = game.moreGamesPanel.enabled ? (game.moreGamesPanel.bannerHeight / 2) : 0;
        		canvas.drawBitmap(logoBitmap, (game.screenWidth - logoBitmap.getWidth()) / 2, (game.screenHeight - logoBitmap.getHeight()) / 2 - bannerHeight, fadePaint);
        	}else if(game.mode == PuzzleGame.MODE_SKIP_INTRO || game.mode == -PuzzleGame.MODE_SKIP_INTRO) {
        		
        	}else {
        		screenRenderer.drawScreen(canvas, this, game);
        	}
        }else if(game.scene == PuzzleGame.scenePlay) {
        	sceneRenderer.drawScene(canvas, this, game);
        }else {
        	drawPuffs(canvas, game, game.animator.drift);
        }
	}
	
	/**
	 * Draws the absolute value of amount with the digit sheet, so a minus sign is never drawn.
	 * Coordinates are in sixths: scale 6 draws at sheet size and scale 3 at half. Example: "42"
	 * with kerning 2 measures 17+2+17+2-2 = 36, and centre alignment starts 18 units left of x.
	 */
	public void drawNumber(Canvas canvas, int amount, int x, int y, int kerning, int scale, int align, Paint paint) {
		String value = "" + Math.abs(amount);
		float cursor = x;
		int textLength = value.length();
		
		int width = 0;
		for(int i = 0; i < textLength; i++) {
			int glyphId = -1;
			char symbol = value.charAt(i);
			if(symbol >= '0' && symbol <= '9') {
				glyphId = symbol - '0';
			}
			
			if(glyphId >= 0) {
				width += digitAdvance[glyphId] + kerning;
			}else {
				width += 10;
			}
		}
		if(width > 0) {
			width -= kerning;
		}
		
		// Only the horizontal part of align is read. The vertical constants are multiples of 3, so
		// align % 3 drops them.
		if(align % 3 == ALIGN_RIGHT) {
			cursor -= 1f * width;
		}else if(align % 3 == ALIGN_CENTER) {
			cursor -= 1f * (width / 2);
		}

		for(int i = 0; i < textLength; i++) {
			int glyphId = -1;
			char symbol = value.charAt(i);
			if(symbol >= '0' && symbol <= '9') {
				glyphId = symbol - '0';
			}

			if(glyphId >= 0) {
				int spriteX = digitX[glyphId];
				int spriteY = 0;
				int spriteW = digitX[glyphId + 1] - digitX[glyphId];
				int spriteH = 24;
				
				// Centres the glyph inside its advance cell. Digit 0 is 19 wide with advance 17,
				// so it starts 1 unit left of the cursor.
				int drawX = (int)cursor + (-digitX[glyphId + 1] + digitX[glyphId] + digitAdvance[glyphId]) / 2;
				int drawY = y;
				drawSprite(
						canvas, digitSheet, 
						drawX * scale / 6, drawY * scale / 6, 
						spriteX * scale / 6, spriteY * scale / 6, 
						spriteW * scale / 6, spriteH * scale / 6, 
						paint);
				// The advance is added unscaled, while kerning is scaled by scale/6.
				cursor += 1f * digitAdvance[glyphId] + kerning * 1f * scale / 6;
			}else {
				cursor += 10;
			}
		}
	}
    
    /**
     * Draws five puff bitmaps at fixed offsets from the screen centre, in units of currentScale.
     * All of them shift left together by floatIndex * 25 cells. Example: floatIndex 0.4 with scale
     * 2 moves every puff 20 pixels left.
     */
    public void drawPuffs(Canvas canvas, PuzzleGame game, float floatIndex) {
    	multiplyPaint.setAlpha(255);
    	multiplyPaint.setARGB(255, 0, 0, 0);
    	
    	canvas.drawBitmap(puffLarge, game.screenWidth / 2 + 15 * currentScale - (int)(currentScale * floatIndex * 25), game.screenHeight / 2 - 18 * currentScale, multiplyPaint);
    	canvas.drawBitmap(puffMedium, game.screenWidth / 2 - 35 * currentScale - (int)(currentScale * floatIndex * 25), game.screenHeight / 2 - 19 * currentScale, multiplyPaint);
    	canvas.drawBitmap(puffSmall, game.screenWidth / 2 - 5 * currentScale - (int)(currentScale * floatIndex * 25), game.screenHeight / 2 - 10 * currentScale, multiplyPaint);
    	canvas.drawBitmap(puffSmall, game.screenWidth / 2 + 70 * currentScale - (int)(currentScale * floatIndex * 25), game.screenHeight / 2 - 11 * currentScale, multiplyPaint);
    	canvas.drawBitmap(puffLarge, game.screenWidth / 2 + 100 * currentScale - (int)(currentScale * floatIndex * 25), game.screenHeight / 2 - 17 * currentScale, multiplyPaint);
	}

	/**
	 * Glyph ids are 0-9 for digits and 10-35 for letters, with both cases sharing a glyph. Ids
	 * 36-39 are '!', '?', '.' and ','. Any other character, space included, is measured and
	 * advanced as 20 units. Layout and scaling match drawNumber.
	 */
	public void drawText(Canvas canvas, String text, int x, int y, int kerning, int scale, int align, int tick, Paint paint) {
		float cursor = x;
		int textLength = text.length();
		
		int width = 0;
		for(int i = 0; i < textLength; i++) {
			int glyphId = -1;
			char symbol = text.charAt(i);
			if(symbol >= '0' && symbol <= '9') {
				glyphId = symbol - '0';
			}else if(symbol >= 'A' && symbol <= 'Z') {
				glyphId = 10 + (symbol - 'A');
			}else if(symbol >= 'a' && symbol <= 'z') {
				glyphId = 10 + (symbol - 'a');
			}else if(symbol == '!') {
				glyphId = 10 + 26;
			}else if(symbol == '?') {
				glyphId = 10 + 27;
			}else if(symbol == '.') {
				glyphId = 10 + 28;
			}else if(symbol == ',') {
				glyphId = 10 + 29;
			}
			
			if(glyphId >= 0) {
				width += fontAdvance[glyphId] + kerning;
			}else {
				width += 20;
			}
		}
		if(width > 0) {
			width -= kerning;
		}
		
		if(align % 3 == ALIGN_RIGHT) {
			cursor -= 1f * width;
		}else if(align % 3 == ALIGN_CENTER) {
			cursor -= 1f * (width / 2);
		}

		for(int i = 0; i < textLength; i++) {
			// tick % 16 picks one of 16 rows of 36 units, an animation frame, in the letter sheet.
			int step = tick % 16;
			int glyphId = -1;
			char symbol = text.charAt(i);
			if(symbol >= '0' && symbol <= '9') {
				glyphId = symbol - '0';
			}else if(symbol >= 'A' && symbol <= 'Z') {
				glyphId = 10 + (symbol - 'A');
			}else if(symbol >= 'a' && symbol <= 'z') {
				glyphId = 10 + (symbol - 'a');
			}else if(symbol == '!') {
				glyphId = 10 + 26;
			}else if(symbol == '?') {
				glyphId = 10 + 27;
			}else if(symbol == '.') {
				glyphId = 10 + 28;
			}else if(symbol == ',') {
				glyphId = 10 + 29;
			}

			if(glyphId >= 0) {
				int spriteX = fontX[glyphId];
				int spriteY = 0;
				// glyphs past x = 606 sit in a second block three rows further down
				if(spriteX >= 606) {
					spriteX -= 606;
					spriteY += 3;
				}
				spriteY += step;
				spriteY *= 36;
				int spriteW = fontX[glyphId + 1] - fontX[glyphId];
				int spriteH = 36;
				
				int drawX = (int)cursor + (-fontX[glyphId + 1] + fontX[glyphId] + fontAdvance[glyphId]) / 2;
				int drawY = y;

				drawSprite(
						canvas, letterSheet, 
						drawX * scale / 6, drawY * scale / 6, 
						spriteX * scale / 6, spriteY * scale / 6, 
						spriteW * scale / 6, spriteH * scale / 6, 
						paint);
				cursor += 1f * fontAdvance[glyphId] + kerning * 1f * scale / 6;
			}else {
				cursor += 20;
				// Each space divides tick by 16, so each word gets its own frame. Example: tick 37
				// draws the first word at frame 5 and the next at frame 2.
				tick /= symbol == ' ' ? 16 : 1;
			}
		}
	}

	/**
	 * Repeats the gradient tile every tileSize pixels from x = 0 to the screen width.
	 */
	public void drawBackdrop(Canvas canvas, PuzzleGame game) {
		int maxWidth = game.screenWidth;
		for(int x = 0; x < maxWidth; x += tileSize) {
			canvas.drawBitmap(stripeTile, x, 0, null);
		}
		// During the first 15 ticks after a level-up starts, a white wash at alpha 200 flashes on
		// and off, switching every 2 clock units.
		if(game.animator.levelUpTimer > ParticleSystem.LEVEL_UP_TIME - 15 && ((int)(game.clock / 2f)) % 2 == 0) {
			canvas.drawColor(Color.argb(200, 255, 255, 255));
		}
	}

	/**
	 * Horizontal and vertical alignments add into one value, for example ALIGN_RIGHT +
	 * ALIGN_BOTTOM = 8.
	 */
	public static char ALIGN_LEFT = 0, ALIGN_CENTER = 1, ALIGN_RIGHT = 2; 
	public static char ALIGN_TOP = 0, ALIGN_MIDDLE = 3, ALIGN_BOTTOM = 6; 
	public static char flagZero = 0, flagOne = 1;

	/**
	 * Works out the two palette colours for this moment. When the top colour has changed, it also
	 * rebuilds the gradient in stripeTile.
	 */
	public void updatePalette(PuzzleGame game) {
    	char	red1,
    			green1,
    			blue1,
    			
    			red2,
    			green2,
    			blue2;
    	
    	// Each palette row holds a top colour (entries 0-2) and a bottom colour (entries 3-5).
    	if(game.paletteTimer < PuzzleGame.paletteHoldTime) {
    		red1 = palette[game.paletteIndex][0];
    		green1 = palette[game.paletteIndex][1];
    		blue1 = palette[game.paletteIndex][2];

    		red2 = palette[game.paletteIndex][3];
    		green2 = palette[game.paletteIndex][4];
    		blue2 = palette[game.paletteIndex][5];
    	}else {
    		// cross-fade from the previous palette row to the current one
    		float blend = 1 - (PuzzleGame.paletteFadeTime + PuzzleGame.paletteHoldTime - game.paletteTimer) / PuzzleGame.paletteFadeTime;
        	red1 = (char)(palette[game.paletteIndex][0] * (blend) + palette[game.previousPalette % paletteSize][0] * (1 - blend));
        	green1 = (char)(palette[game.paletteIndex][1] * (blend) + palette[game.previousPalette % paletteSize][1] * (1 - blend));
        	blue1 = (char)(palette[game.paletteIndex][2] * (blend) + palette[game.previousPalette % paletteSize][2] * (1 - blend));

        	red2 = (char)(palette[game.paletteIndex][3] * (blend) + palette[game.previousPalette % paletteSize][3] * (1 - blend));
        	green2 = (char)(palette[game.paletteIndex][4] * (blend) + palette[game.previousPalette % paletteSize][4] * (1 - blend));
        	blue2 = (char)(palette[game.paletteIndex][5] * (blend) + palette[game.previousPalette % paletteSize][5] * (1 - blend));
    	}
    	currentColor = 0xFF000000 | (red2 << 16) | (green2 << 8) | blue2;
    	
    	// the backdrop tile is only rebuilt when the top colour changes
    	int newHash = red1 + green1 * 333 + blue1 * 7612; 
    	if(newHash != lastHash) {
    		lastHash = newHash;
    		if(game.moreGamesPanel.enabled) {
    			game.moreGamesPanel.setBannerColor(currentColor);
    		}

			int height = game.screenHeight;
			// darker colours for the lower half of the gradient
    		char	red3 = (char)(red1 * 0.9),
    				green3 = (char)(green1 * 0.95),
    				blue3 = (char)(blue1 * 0.925),

    				red4 = (char)(red2 * 0.7),
					green4 = (char)(green2 * 0.9),
					blue4 = (char)(blue2 * 0.85);

    		// Floors keep the darkened channels at or above 4, 2 and 4.
    		if(red3 < 4) red3 = 4;
    		if(green3 < 2) green3 = 2;
    		if(blue3 < 4) blue3 = 4;
    		if(red4 < 4) red4 = 4;
    		if(green4 < 2) green4 = 2;
    		if(blue4 < 4) blue4 = 4;

    		// Each pass writes row y of the upper half and its mirror row height-1-y of the lower
    		// half. With height 10, rows 0-4 pair with rows 9-5. With an odd height, the middle
    		// row is written twice and the lower-half colour is kept.
    		int midRow = (height + 1) / 2 - 1;
    		int midInv = height - 1;
			for(int y = midRow; y >= 0; y--) {
    			int count = tileSize;
    			int inv = midInv - y;
    			// Squared ratio: 0 at the top and bottom rows, 1 at the middle. So colour 1 sits
    			// at the centre, colour 2 at the top and the darkened colour 4 at the bottom.
    			// Example: height 10, y = 2 gives (2/4)^2 = 0.25.
    			float interpolator = 1f * y / midRow;
    			interpolator *= interpolator;
    			int lineColor1 = Color.rgb(
    					(int)(red1 * (interpolator) + red2 * (1 - interpolator)),
    					(int)(green1 * (interpolator) + green2 * (1 - interpolator)),
    					(int)(blue1 * (interpolator) + blue2 * (1 - interpolator)));
    			int lineColor2 = Color.rgb(
    					(int)(red3 * (interpolator) + red4 * (1 - interpolator)),
    					(int)(green3 * (interpolator) + green4 * (1 - interpolator)),
    					(int)(blue3 * (interpolator) + blue4 * (1 - interpolator)));
    			while(count-- > 0) {
    				pixelBuffer[y * tileSize + count] = lineColor1;
    				pixelBuffer[inv * tileSize + count] = lineColor2;
    			}
    		}
    		
			// stripeTile must be at least tileSize wide and screenHeight tall.
			stripeTile.setPixels(pixelBuffer, 0, tileSize, 0, 0, tileSize, height); 
    		game.idle = false;
    	}
	}

	/**
	 * Six rows, matching paletteSize, which wraps previousPalette.
	 */
	public static char palette[][] = {{25,45,120,5,10,45}, {80,30,120,25,5,45}, {10,90,100,0,30,40}, {120,25,35,40,5,10}, {25,95,40,5,32,12}, {120,65,15,42,20,5}}; 
	public static int paletteSize = 6;

	/**
	 * Left x of each glyph on the letter sheet, with one extra entry so glyph n's width is
	 * fontX[n+1] - fontX[n].
	 */
	public static int fontX[] = {0,26,52,78,104,130,156,182,208,234,260,293,321,348,379,404,429,459,490,504,526,560,585,622,653,685,713,745,776,803,832,862,895,938,969,1000,1027,1044,1065,1079,1093};
	public static int fontAdvance[] = {26,26,26,26,26,26,26,26,26,26,29,28,27,31,25,25,30,31,14,14,29,24,37,31,31,27,31,28,27,25,30,29,41,29,27,27,17,21,14,14};

	public static int tileSize = 40;
	/**
	 * Same layout as fontX, for the 10 digits on the digit sheet.
	 */
	public static int digitX[] = {0,19,36,53,70,89,106,125,142,161,180};
	public static int digitAdvance[] = {17,17,17,17,17,17,17,17,17,17};

	public static int spacingTable[] = {};
	
    private int viewWidth, viewHeight;

	@Override
	protected void onDraw(Canvas canvas) {
		// Without hardware acceleration this does nothing, and drawFrame draws instead.
		if(drawOnView) {
			if(sizePending) {
				sizePending = false;
				game.computeLayout(getContext(), viewWidth, viewHeight);
				game.layoutDone = true;
			}
			try {
				drawGame(canvas, game);
			}catch(Exception e) {}
			frameDrawn = true;
		}
	}

	@Override
	public void onSizeChanged(int w, int h, int oldw, int oldh) {
	    super.onSizeChanged(w, h, oldw, oldh);
	    // Only records the size. The layout is recomputed at the next draw on either path.
	    sizePending = true;
        viewWidth = w;
        viewHeight = h;
	}
}
