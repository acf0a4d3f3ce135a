package com.garnobex.jewelspuzzle.lite;

import android.content.Context;
import android.content.Intent;
import android.graphics.Rect;
import android.net.Uri;
import com.garnobex.jewelspuzzle.lite.moregames.MoreGamesPanel;

public class GameLogic {
    
    // A negative mode value means the screen is being entered; the positive value runs it.
    public void update(Context ctx, PuzzleGame g, Callback cb, GameStorage l, SoundManager sm) {
        
        
        // Horizontal margin in screen pixels that centers a 480-unit layout. That layout is
        // 80*scale pixels wide. Example: width 1080 and scale 9 give (1080 - 720) / 2 = 180.
        int xoffset = (g.screenWidth - g.cellSize * 480 / 6) / 2;
        int yoffset = (g.screenHeight - g.cellSize * 640 / 6) / 2;
        
        g.idle = false;
        g.clearRects();
        
        g.backHighlighted = false;
        int _tmp_val = Math.abs(g.mode);
        // abs() makes the check the same for a screen being entered and a screen that is running.
        g.backVisible = _tmp_val != PuzzleGame.MODE_MENU && _tmp_val != PuzzleGame.MODE_SKIP_INTRO && _tmp_val != PuzzleGame.MODE_INTRO && _tmp_val != PuzzleGame.MODE_SPLASH && _tmp_val != PuzzleGame.MODE_RATE;
        
        if (g.backVisible) {
            // backRect stays in screen pixels and is tested against raw touch coordinates, unlike
            // the layout-unit rects used by each screen.
            g.backRect.left = g.screenWidth - g.cellSize * 15;
            g.backRect.top = g.screenHeight - g.cellSize * (g.layoutKind == PuzzleGame.layoutShort ? 11 : 13);
            g.backRect.right = g.screenWidth;
            g.backRect.bottom = g.screenHeight;
            
            if ((cb.action == Callback.TOUCH_DOWN || cb.action == Callback.TOUCH_MOVE) &&
                g.backRect.contains((int)cb.lastX, (int)cb.lastY) &&
                g.backRect.contains((int)cb.startX, (int)cb.startY)) {
                g.backHighlighted = true;
            }
            
            // The press must both start and end inside the button, so a drag that begins elsewhere
            // does not count. The lastAction check makes one release fire only once.
            if (cb.action == Callback.TOUCH_UP && cb.lastAction != Callback.TOUCH_UP &&
                g.backRect.contains((int)cb.lastX, (int)cb.lastY) &&
                g.backRect.contains((int)cb.startX, (int)cb.startY)) {
                // The mode blocks below read backPressed later in this same frame.
                cb.backPressed = true;
                g.playClick();
            }
        }
        
        if (g.mode == -PuzzleGame.MODE_SPLASH) {
            g.introTimer = 0f; g.mode = PuzzleGame.MODE_SPLASH;
        }


        if (g.mode == PuzzleGame.MODE_SPLASH) {
            g.introTimer += g.frameTime;


            // Loading happens once, after LOAD_TIME, so the splash is on screen first. The resourcesLoaded
            // flag keeps later frames from loading again.
            if (g.introTimer >= PuzzleGame.LOAD_TIME && !g.resourcesLoaded)  {
                g.resourcesLoaded = true;
                l.loadResources(ctx);
                l.loadThemeBitmaps(ctx);
                sm.createSoundPool();
            }


            // The mode leaves SPLASH in this same frame, so ads start and the consent prompt is
            // shown only once per splash.
            if (g.introTimer >= PuzzleGame.SPLASH_TIME) { 
                g.introTimer = 0f; g.mode = -PuzzleGame.MODE_INTRO;
                g.moreGamesPanel.applyTheme();
                GdprConsent.showConsentPrompt(ctx, g);
            }


        }

        if (g.mode == -PuzzleGame.MODE_INTRO) {
            g.introTimer = 0f; g.mode = PuzzleGame.MODE_INTRO;
            g.sound.prepareMusic(R.raw.music0);
            g.sound.startMusic();
        }

        if (g.mode == PuzzleGame.MODE_INTRO) {
            g.introTimer += g.frameTime;


            clearDrift(g);
            
            if (g.introTimer >= PuzzleGame.INTRO_TIME) {
                g.mode = -PuzzleGame.MODE_MENU;
                g.sound.updateMusic(g.musicId);  
                l.recycleTitleBitmaps();
                g.introTimer = PuzzleGame.MODE_INTRO;
                stepCounter(g,l,ctx);
                
                
            }           
        }


        // Does in one frame the same loading that splash and intro spread over time.
        if (g.mode == -PuzzleGame.MODE_SKIP_INTRO) {
            clearDrift(g);
            g.resourcesLoaded = true;
            l.loadResources(ctx);
            l.loadThemeBitmaps(ctx);
            sm.createSoundPool();
            g.sound.updateMusic(g.musicId);  
            l.recycleTitleBitmaps();
            g.mode = -PuzzleGame.MODE_MENU;
            stepCounter(g,l,ctx);
            
        }
        
        if (g.mode == PuzzleGame.MODE_NEW_GAME) {
            g.training = false;
            // Commits the selected values as the current game. Menu entry copies them back the
            // other way.
            g.stage = g.selectedStage;
            g.fieldSize = g.selectedFieldSize;
            g.pattern = g.selectedPattern;
            // A random board is recognized only by equality with the patternTable[randomEntry] entry.
            g.randomPattern = g.pattern == PuzzleGame.patternTable[PuzzleGame.randomEntry];
            g.gameDifficulty = g.selectedDifficulty;
            l.startLevel(ctx, g.stage);
            // Each progress index holds two entries, low then high weighted by 256. Example: 10
            // and 1 give 266.
            int _lev_pos = g.recordIndex();
            g.bestRecord = g.scoreBytes[_lev_pos * 2] & 0xFF;
            g.bestRecord += (g.scoreBytes[_lev_pos * 2 + 1] & 0xFF) * 256;
            g.sound.stopMusic();
            g.gameInProgress = true;
            g.inputEnabled = true; 
            g.showStagePalette();
        }
        if (g.mode == PuzzleGame.MODE_START_TRAINING) {
            g.offerTraining = false;
            g.training = true;
            g.trainingStep = PuzzleGame.trainingFirstTurn;
            g.trainingTimer = 0f;
            g.inputEnabled = false; 
            l.startNewGame(ctx);
            g.sound.stopMusic();
            g.gameInProgress = true;
        }
        if (g.mode == PuzzleGame.MODE_CONTINUE_GAME) {
            g.scene = PuzzleGame.scenePlay;
            g.sound.stopMusic();
            g.gameInProgress = true;
            g.inputEnabled = true;
            // Continuing reloads the board bitmaps before going on.
            l.loadThemeBitmaps(ctx);
            g.showStagePalette();
        }
        
        
        if (g.mode == -PuzzleGame.MODE_RATE) {
            g.mode = PuzzleGame.MODE_RATE;
                            
            // The rate screen keeps the menu music going instead of restarting it when it is
            // already playing.
            g.sound.prepareMusic(R.raw.music0);
            if (!g.sound.isMusicPlaying()){
                g.sound.startMusic();
            }
            g.highlighted = -1;          
        }
            
        if (g.mode == PuzzleGame.MODE_RATE) {
            g.addRect((byte)0, new Rect(g.screenWidth / 2 * 6  / g.cellSize - 140 - 69, g.screenHeight * 3 / g.cellSize + 70, g.screenWidth / 2 * 6 / g.cellSize - 140 + 69, g.screenHeight * 3 / g.cellSize + 96 + 70));
            g.addRect((byte)1, new Rect(g.screenWidth / 2 * 6 / g.cellSize + 140 - 69, g.screenHeight * 3 / g.cellSize + 70, g.screenWidth / 2 * 6 / g.cellSize + 140 + 69, g.screenHeight * 3 / g.cellSize + 96 + 70));
            g.addRect((byte)2, new Rect(g.screenWidth / 2 * 6 / g.cellSize - 89, g.screenHeight * 3 / g.cellSize + 70*2 + 20, g.screenWidth / 2 * 6 / g.cellSize + 89, g.screenHeight * 3 / g.cellSize + 96 + 70*2 + 20));
            
            
            // Input is ignored while isSliding() reports true. The rects are still registered every
            // frame.
            if (!g.isSliding()) {
                g.highlighted = -1;
                // When rects overlap, the last match sets the highlight.
                for (int i = 0; i < g.rectCount; i++) {
                    if (cb.action == Callback.TOUCH_DOWN || cb.action == Callback.TOUCH_MOVE) {
                          // Touches arrive in screen pixels and rects are in layout units, so the
                          // point is scaled by 6/scale first. Example: x 540 at scale 9 becomes
                          // 360, the center of a 720-unit-wide layout.
                          if (g.containsPoint( (int)(cb.lastX * 6f / g.cellSize), (int)(cb.lastY * 6f / g.cellSize), g.rectList[i])) {
                              g.highlighted = i;
                          }
                    }
                    
                
                    if (cb.action == Callback.TOUCH_UP && cb.lastAction != Callback.TOUCH_UP) {
                        if (g.containsPoint( (int)(cb.lastX * 6f / g.cellSize), (int)(cb.lastY * 6f / g.cellSize), g.rectList[i])) {
                            g.playClick();
                            
                            if (i == 0) {
                            	// A value of 100 stops stepCounter from counting or prompting
                            	// again. Choice 2 sets 0 instead, which restarts the count from
                            	// the beginning.
                            	g.rateCounter = 100;
                                l.saveOptions(ctx);
                                try {
                                    ctx.startActivity(new Intent(Intent.ACTION_VIEW,
                             	           Uri.parse("market://details?id=com.example.jewelspuzzle.lite")));
                                } catch (Exception ex) {}
                            	
                            } else
                            if (i == 1) {
                            	g.rateCounter = 100;
                            	l.saveOptions(ctx);
                                g.setMode( -PuzzleGame.MODE_MENU, true, 0f);
                            } else
                            if (i == 2) {
                            	g.rateCounter = 0;
                            	l.saveOptions(ctx);
                                g.setMode( -PuzzleGame.MODE_MENU, true, 0f);
                            }
                            
                            
                            
                        }

                    } 
                    
                }
                if (cb.backPressed) {
                	// Backing out lowers the counter by one, which cancels the increment made in
                	// stepCounter before this screen opened. The count stays at the same value, so
                	// the prompt shows again on the next pass.
                	if (g.rateCounter > 0) g.rateCounter--;
                    g.setMode( -PuzzleGame.MODE_MENU, true, 0f);
                }
            }           
        }
        if (g.mode == -PuzzleGame.MODE_OPTIONS) {
            g.mode = PuzzleGame.MODE_OPTIONS;
        }

        if (g.mode == PuzzleGame.MODE_OPTIONS) {
            g.highlighted = -1;
            g.addRect((byte)0, new Rect(g.screenWidth * 3 / g.cellSize - 80, g.screenHeight * 3 / g.cellSize - 56 - 130, g.screenWidth * 3 / g.cellSize + 80, g.screenHeight * 3 / g.cellSize + 104 - 130));
            g.addRect((byte)1, new Rect(g.screenWidth * 3 / g.cellSize - 80, g.screenHeight * 3 / g.cellSize - 56 + 130, g.screenWidth * 3 / g.cellSize + 80, g.screenHeight * 3 / g.cellSize + 104 + 130));


            
            if (cb.action == Callback.TOUCH_DOWN || cb.action == Callback.TOUCH_MOVE) {
                  if (g.containsPoint( (int)(cb.lastX * 6f / g.cellSize), (int)(cb.lastY * 6f / g.cellSize), g.rectList[0])) {
                      g.highlighted = 0;
                  }
            }
            
        
            if (cb.action == Callback.TOUCH_UP && cb.lastAction != Callback.TOUCH_UP) {
                if (g.containsPoint( (int)(cb.lastX * 6f / g.cellSize), (int)(cb.lastY * 6f / g.cellSize), g.rectList[0])) {
                    g.highlighted = 0;
                    // Sound toggling updates the music and rebuilds the sound pool before the
                    // click is played.
                    g.soundEnabled = !g.soundEnabled;
                    g.sound.setSoundEnabled(g.soundEnabled);
                    
                    g.sound.updateMusic(g.musicId);
                    g.sound.createSoundPool();
                    g.playClick();
                } 

            } 


            if (cb.action == Callback.TOUCH_DOWN || cb.action == Callback.TOUCH_MOVE) {
                  if (g.containsPoint( (int)(cb.lastX * 6f / g.cellSize), (int)(cb.lastY * 6f / g.cellSize), g.rectList[1])) {
                      g.highlighted = 1;
                  }
            }
            
        
            if (cb.action == Callback.TOUCH_UP && cb.lastAction != Callback.TOUCH_UP) {
                if (g.containsPoint( (int)(cb.lastX * 6f / g.cellSize), (int)(cb.lastY * 6f / g.cellSize), g.rectList[1])) {
                    g.highlighted = 1;
                    // Cycles through 0, 1 and 2.
                    g.blockStyle = (g.blockStyle + 1) % 3;
                    
                    g.playClick();
                } 

            } 

            // Settings are saved only on leaving this screen, not on each toggle.
            if (cb.backPressed && !g.isSliding()) {
                g.setMode( -PuzzleGame.MODE_MENU, false, 0f);
                l.saveOptions(ctx);
            }           
        }

        if (g.mode == -PuzzleGame.MODE_PROGRESS) {
            g.mode = PuzzleGame.MODE_PROGRESS;
            g.sound.prepareMusic(g.musicId);  
            g.sound.startMusic();
            // Restores the random board marker so the next board selection shows the random choice
            // again.
            if (g.randomPattern) {
                g.pattern = PuzzleGame.patternTable[PuzzleGame.randomEntry];
            }
        }

        // Once not busy, back or any touch down leaves the game over screen.
        if (g.mode == PuzzleGame.MODE_PROGRESS && (cb.backPressed || cb.action == Callback.TOUCH_DOWN) && !g.isSliding()) {
            g.setMode(-PuzzleGame.MODE_SCORES,false, 1.0f);       
        }
        
        
        if (g.mode == -PuzzleGame.MODE_TRAINING_PROMPT) {
            g.mode = PuzzleGame.MODE_TRAINING_PROMPT;
            g.highlighted = -1;  
            g.offerTraining = false;
        }
            
        if (g.mode == PuzzleGame.MODE_TRAINING_PROMPT) {
            g.addRect((byte)0, new Rect(g.screenWidth / 2 * 6  / g.cellSize - 140 - 69, g.screenHeight * 3 / g.cellSize + 120, g.screenWidth / 2 * 6 / g.cellSize - 140 + 69, g.screenHeight * 3 / g.cellSize + 96 + 120));
            g.addRect((byte)1, new Rect(g.screenWidth / 2 * 6 / g.cellSize + 140 - 69, g.screenHeight * 3 / g.cellSize + 120, g.screenWidth / 2 * 6 / g.cellSize + 140 + 69, g.screenHeight * 3 / g.cellSize + 96+ 120));
            
            
            if (!g.isSliding()) {
                g.highlighted = -1;
                for (int i = 0; i < g.rectCount; i++) {
                    if (cb.action == Callback.TOUCH_DOWN || cb.action == Callback.TOUCH_MOVE) {
                          if (g.containsPoint( (int)(cb.lastX * 6f / g.cellSize), (int)(cb.lastY * 6f / g.cellSize), g.rectList[i])) {
                              g.highlighted = i;
                          }
                    }
        
                    if (cb.action == Callback.TOUCH_UP && cb.lastAction != Callback.TOUCH_UP) {
                        if (g.containsPoint( (int)(cb.lastX * 6f / g.cellSize), (int)(cb.lastY * 6f / g.cellSize), g.rectList[i])) {
                            g.highlighted = i;
                            g.playClick();
                            
                            if (i == 0) {
                                g.setMode(PuzzleGame.MODE_START_TRAINING, true, 4f);
                            } else
                            if (i == 1) {
                                g.setMode( -PuzzleGame.MODE_FIELD_SELECT, true, 1f);
                            }
                            
                            
                            
                        }

                    } 
                    
                }
                if (cb.backPressed) {
                    g.setMode( -PuzzleGame.MODE_MENU, false, 0f);
                }
            }           
        }
        
        
        if (g.mode == -PuzzleGame.MODE_SCORES) {
            g.mode = PuzzleGame.MODE_SCORES;
            g.highlighted = -1;          
            g.selectedDifficulty = g.gameDifficulty;
        }
            
        if (g.mode == PuzzleGame.MODE_SCORES) {

            int yshiftfr = (g.layoutKind == PuzzleGame.layoutShort) ? 64 : 68; 

            int resetButtonPointerX = (g.screenWidth * 6  / g.cellSize - 384) / 2;
            int resetButtonPointerY = g.screenHeight * 3 / g.cellSize - 270;

            int playButtonPointerX = (g.screenWidth * 6  / g.cellSize + 240) / 2;

            g.addRect((byte)50, new Rect(resetButtonPointerX, resetButtonPointerY, resetButtonPointerX + 72, resetButtonPointerY + 72));
            g.addRect((byte)51, new Rect(playButtonPointerX, resetButtonPointerY, playButtonPointerX + 72, resetButtonPointerY + 72));

            for (int j = 0; j < 5; j++) {
                for (int i = 0; i < 3; i++) {
                    int y = g.screenHeight * 3 / g.cellSize + (j-2) * 75 + yshiftfr;
                    int x = g.screenWidth * 3 / g.cellSize + (i-1) * 130 + 40;
                    g.addRect((byte)(j*3 + i), new Rect(x - 40, y - 35, x + 40, y + 35));
                }
            }
            
            
            if (!g.isSliding()) {
                g.highlighted = -1;
                if (cb.action == Callback.TOUCH_DOWN || cb.action == Callback.TOUCH_MOVE) {
                    for (int i = 0; i < g.rectCount; i++) {
                        if (g.containsPoint( (int)(cb.lastX * 6f / g.cellSize), (int)(cb.lastY * 6f / g.cellSize), g.rectList[i])) {
                            g.highlighted = g.rectIds[i];
                        }
                    }
                }
                
            
                if (cb.action == Callback.TOUCH_UP && cb.lastAction != Callback.TOUCH_UP) {
                    
                    // The difficulty arrows (ids 50 and 51) are added before the grid, so they fill
                    // rect slots 0 and 1. This loop starts at 2 to reach only the grid cells, and
                    // the loop below covers just the two arrows.
                    for (int i = 2; i < g.rectCount; i++) {
                        if (g.containsPoint( (int)(cb.lastX * 6f / g.cellSize), (int)(cb.lastY * 6f / g.cellSize), g.rectList[i])) {
                            int _cm = g.rectIds[i]; 
    
                            g.playClick();
                            // A grid id maps to difficulty by column and to board by row. Example:
                            // id 7 is column 1, so difficulty 2. It is row 2, so _shift is 3 and
                            // the board is patternTable[6], or patternTable[5] under fieldSmall. Row 4
                            // wraps to _shift 0, which is patternTable[0] with no fieldSmall offset.
                            g.selectedFieldSize = _cm % 3 + 1;
                            int _shift = ((_cm / 3) + 1) % 5;
                            g.highlighted = (int)g.rectIds[i];
                            g.selectedPattern = PuzzleGame.patternTable[_shift * 2 - ((g.selectedFieldSize == PuzzleGame.fieldSmall && _shift > 0) ? 1 : 0)];
                            
                            g.setMode( -PuzzleGame.MODE_STAGE_SELECT, true, 3f);
                            
    
                        } 
                    }
                    for (int i = 0; i < 2; i++) {
                        if (g.containsPoint( (int)(cb.lastX * 6f / g.cellSize), (int)(cb.lastY * 6f / g.cellSize), g.rectList[i])) {
                        
                            g.playClick();
                            
                            if (g.rectIds[i] == 50) {
                                // Adding 2 mod 3 steps back one of three difficulties, for example 0 to
                                // 2. The other arrow steps forward.
                                g.selectedDifficulty = (g.selectedDifficulty + 2) % 3;
                            }
                            
                            if (g.rectIds[i] == 51) {
                                g.selectedDifficulty = (g.selectedDifficulty + 1) % 3;
                            }
                            
                            
                        } 
                    }

                }
                if (cb.backPressed) {
                    g.setMode( -PuzzleGame.MODE_MENU, false, 0f);
                }
            }           
        }
        
        
        if (g.mode == -PuzzleGame.MODE_EXIT_MORE_GAMES) {
           g.mode = PuzzleGame.MODE_EXIT_MORE_GAMES; 
        }

        if (g.mode == -PuzzleGame.MODE_MORE_GAMES) {
            g.mode = PuzzleGame.MODE_MORE_GAMES;            
        }
        
        // Both modes share this panel. They differ only on back: the exit variant closes the
        // activity, the other returns to the menu.
        if (g.mode == PuzzleGame.MODE_MORE_GAMES || g.mode == PuzzleGame.MODE_EXIT_MORE_GAMES) {
            int _aOffset = g.screenWidth * 3 / g.cellSize - 200;
            int _bOffset = g.screenHeight * 3 / g.cellSize - 270;
            
            g.addRect((byte)0, new Rect(_aOffset, _bOffset, _aOffset + 400, _bOffset + 176));                       
            g.addRect((byte)1, new Rect(_aOffset, g.screenHeight * 3 / g.cellSize + 10, _aOffset + 400, g.screenHeight * 3 / g.cellSize + 10 + 176));
            
            int bigx  = g.screenWidth * 3 / g.cellSize;
            // Converts the pixel backRect into layout units so this button lines up vertically
            // with the back button.
            g.addRect((byte)2, new Rect(28, g.backRect.top * 6 / g.cellSize - 4, 84, g.backRect.bottom * 6 / g.cellSize - 4));
            g.addRect((byte)3, new Rect(bigx - 28, g.backRect.top * 6 / g.cellSize - 4, bigx + 28, g.backRect.bottom * 6 / g.cellSize - 4));
            
            
            
            
            
            
            if (!g.isSliding()) {
                g.highlighted = -1;
                if (cb.action == Callback.TOUCH_DOWN || cb.action == Callback.TOUCH_MOVE) {
                    for (int i = 0; i < g.rectCount; i++) {
                        if (g.containsPoint( (int)(cb.lastX * 6f / g.cellSize), (int)(cb.lastY * 6f / g.cellSize), g.rectList[i])) {
                            g.highlighted = g.rectIds[i];
                        }
                    }
                }
                
            
                if (cb.action == Callback.TOUCH_UP && cb.lastAction != Callback.TOUCH_UP) {
                    
                    for (int i = 0; i < g.rectCount; i++) {
                        if (g.containsPoint( (int)(cb.lastX * 6f / g.cellSize), (int)(cb.lastY * 6f / g.cellSize), g.rectList[i])) {
                            g.playClick(); 
                            int _adId = g.rectIds[i]; 
    
                            // Id 2 only rotates the second entry, so it needs no network check.
                            if (_adId == 2) { 
                            	g.moreGamesPanel.cache.advanceFrom(ctx, g.moreGamesPanel.cache.secondIndex);
                            	g.moreGamesPanel.cache.reloadImages(ctx, l, g);
                            } else if (!MoreGamesPanel.isNetworkAvailable(ctx)) {
                                g.moreGamesPanel.showNetworkError(ctx,(Main)ctx);
                            } else {
                            	try {	
	                            	if (_adId == 0) {
	                            		
	                                    ctx.startActivity(new Intent(Intent.ACTION_VIEW,
	                                    Uri.parse(g.moreGamesPanel.cache.games.get(g.moreGamesPanel.cache.currentIndex).url)));
	                            		
	                            	} else
	                            	if (_adId == 1) {
	                            		
	                                    ctx.startActivity(new Intent(Intent.ACTION_VIEW,
	                                    Uri.parse(g.moreGamesPanel.cache.games.get(g.moreGamesPanel.cache.secondIndex).url)));

	                            	} else if (_adId == 3) {
	                            		
	                                    ctx.startActivity(new Intent(Intent.ACTION_VIEW,
	                                    Uri.parse("market://search?q=pub:Example Studio")));
	                            	}
                            	} catch (Exception ex) {}
                            }
                
                            
                        } 
                    }

                }
                if (cb.backPressed) {
                	// Returning at once keeps the rest of this frame from running on a finishing
                	// activity.
                	if (g.mode != PuzzleGame.MODE_MORE_GAMES) {
                		((Main)ctx).finish();
                		return;
                	}
                    g.setMode( -PuzzleGame.MODE_MENU, false, 0f);
                }
            }           
        }
          
    
        
        if (g.mode == -PuzzleGame.MODE_MENU) {
            g.mode = PuzzleGame.MODE_MENU;                
            // Copies the current game settings back into the selections, so choices abandoned in
            // the select screens do not carry over.
            g.selectedFieldSize = g.fieldSize;
            g.selectedStage = g.stage;
            g.selectedPattern = g.pattern;
            g.selectedDifficulty = g.gameDifficulty;
            g.highlighted = -1;
            g.rectIndex = -1;
            g.sound.prepareMusic(R.raw.music0);
            if (!g.sound.isMusicPlaying()){
                g.sound.startMusic();
            }
            g.saveProgress(ctx, l);
        }
            
        if (g.mode == PuzzleGame.MODE_MENU) {
            for (int i = 0; i < PuzzleGame.menuButtonWidth.length; i++) {
            	// With no game in progress, item 0 (CONTINUE) gets no rect. From then on, rect slot and item id
            	// differ, so actions are chosen by rectIds.
            	if (!g.gameInProgress && i == 0) continue;
                int yshiftfr = (g.layoutKind == PuzzleGame.layoutShort) ? 76 : 80; 
                int y = ((g.layoutKind == PuzzleGame.layoutShort) ? -280 : -290) + g.screenHeight * 3 / g.cellSize + i * yshiftfr;
                int yshiftfrpad = (i == PuzzleGame.menuButtonWidth.length - 1) ? 24 : 0;
                g.addRect((byte)i, new Rect((g.screenWidth * 6  / g.cellSize - PuzzleGame.menuButtonWidth[i]) / 2, y - 18, (g.screenWidth * 6 / g.cellSize + PuzzleGame.menuButtonWidth[i]) / 2, y + 42 + 18 + yshiftfrpad));
            }
            
            
            if (!g.isSliding()) {                     
                g.highlighted = -1;
                for (int i = 0; i < g.rectCount; i++) {
                    if (cb.action == Callback.TOUCH_DOWN || cb.action == Callback.TOUCH_MOVE) {
                          if (g.containsPoint( (int)(cb.lastX * 6f / g.cellSize), (int)(cb.lastY * 6f / g.cellSize), g.rectList[i])) {
                              g.idle = false;
                              g.highlighted = i;
                          }
                    }
                    
                
                    else if (cb.action == Callback.TOUCH_UP && cb.lastAction != Callback.TOUCH_UP) { 
                        // reuses the outer counter, so the outer loop ends after this pass
                        for (i = 0; i < g.rectCount; i++) {                  
                            if (g.containsPoint( (int)(cb.lastX * 6f / g.cellSize), (int)(cb.lastY * 6f / g.cellSize), g.rectList[i])) {
                                g.idle = false;
                                g.playClick();
                                g.highlighted = i;
                                int _adId = g.rectIds[i]; 
        
                                if (_adId == 0) {
                                    g.setMode( PuzzleGame.MODE_CONTINUE_GAME, true, 4f);
                                } else
                                if (_adId == 1) {       
                                    // The training prompt appears only while offerTraining is set. The
                                    // flag is cleared and saved before leaving the menu.
                                    if (g.offerTraining) {
                                        g.offerTraining = false;
                                        l.saveOptions(ctx);
                                        g.setMode( -PuzzleGame.MODE_TRAINING_PROMPT, true, 0.5f);
                                    } else {
                                        g.setMode( -PuzzleGame.MODE_FIELD_SELECT, true, 1f);
                                    }
                                } else
                                if (_adId == 2) {   
                                    g.setMode( PuzzleGame.MODE_START_TRAINING, true, 4f);
                                } else
                                if (_adId == 3) {               
                                    g.setMode( -PuzzleGame.MODE_OPTIONS, true, 2f);
                                } else
                                if (_adId == 4) {               
                                    g.setMode( -PuzzleGame.MODE_SCORES, true, 1f);
                                } else
                                if (_adId == 5) {
                                    
                                    try {
                                        Intent shareIntent = new Intent( android.content.Intent.ACTION_SEND);
                                        shareIntent.setType("text/plain");
                                        shareIntent.putExtra(Intent.EXTRA_SUBJECT, "JEWELS PUZZLE");
                                        shareIntent.putExtra(Intent.EXTRA_TEXT, "Download JEWELS PUZZLE game for Android! https://play.google.com/store/apps/details?id=com.example.jewelspuzzle.lite");
                                        ctx.startActivity(Intent.createChooser(shareIntent,"Share \"Jewels Puzzle\" game"));
                                    } catch (Exception ex) {}
                                   
                                } else
                                if (_adId == 6) {               
                                    // The games are reloaded by pickRandom and refreshed by reloadImages each
                                    // time this panel is opened from the menu.
                                    g.adsShown = true;
                                    g.setMode( PuzzleGame.MODE_MORE_GAMES, true, 2f);
                                    g.moreGamesPanel.cache.pickRandom(ctx);
                                    g.moreGamesPanel.cache.reloadImages(ctx, l, g);
                                } else
                                if (_adId == 7) {               
                                    ((Main)ctx).finish();
                                    return;
                                }
                                
                                
                                
                            }
                        }

                    } 
                    
                }
                // Back in the menu opens the exit variant of the more-games panel.
                if (cb.backPressed) {
                    g.setMode( PuzzleGame.MODE_EXIT_MORE_GAMES, true, 2f);
                    g.moreGamesPanel.cache.pickRandom(ctx);
                    g.moreGamesPanel.cache.reloadImages(ctx, l, g);
                }
            } else {
                g.idle = false;
            }
        }
        
        
        if (g.mode == -PuzzleGame.MODE_FIELD_SELECT) {
            g.mode = PuzzleGame.MODE_FIELD_SELECT;
            g.hoverFieldSize = -1;
        }
            
        if (g.mode == PuzzleGame.MODE_FIELD_SELECT) {
            int xshift = g.layoutKind == PuzzleGame.layoutShort ? 6 : 0;
            int xcardsize = 144;

            int xcardsize2 = g.screenWidth * 6 / g.cellSize;
            int xcardsize3 = g.screenHeight * 6 / g.cellSize;
            // Ids 0 and 2 are the upper left and right cards, and id 1 sits centered below them.
            // Ids under 3 are field sizes, stored as id + 1, giving 1 to 3. Ids 10 and 11 are the
            // difficulty arrows.
            g.addRect((byte)0, new Rect((xcardsize2 - xcardsize) / 2 - 125, xcardsize3 / 2 - 45 - 2 * xshift, (xcardsize2 - xcardsize) / 2 - 125 + xcardsize, xcardsize3 / 2 - 45 - 2 * xshift + 194 - 20));
            g.addRect((byte)2, new Rect((xcardsize2 - xcardsize) / 2 + 125, xcardsize3 / 2 - 45 - 2 * xshift, (xcardsize2 - xcardsize) / 2 + 125 + xcardsize, xcardsize3 / 2 - 45 - 2 * xshift + 194 - 20));
            g.addRect((byte)1, new Rect((xcardsize2 - xcardsize) / 2, xcardsize3 / 2 + 150  - 2 * xshift, (xcardsize2 - xcardsize) / 2 + xcardsize, xcardsize3 / 2 + 150 - 2 * xshift + 194 - 20));
            

            int _i10ShiftY = g.screenHeight * 3 / g.cellSize - 270 + 2 * xshift;
            int resetButtonPointerX = (xcardsize2 - 384) / 2;

                                      
            g.addRect((byte)10, new Rect(resetButtonPointerX, _i10ShiftY, resetButtonPointerX + 72, _i10ShiftY + 72));        
          
            int playButtonPointerX = (xcardsize2 + 240) / 2;

            g.addRect((byte)11, new Rect(playButtonPointerX, _i10ShiftY, playButtonPointerX + 72, _i10ShiftY + 72));        

            if (!g.isSliding()) {    
                g.hoverFieldSize = -1;
                g.highlighted = -1;
                if (cb.action == Callback.TOUCH_DOWN || cb.action == Callback.TOUCH_MOVE) {
                    for (int i = 0; i < g.rectCount; i++) {
                        if ( (g.containsPoint( (int)(cb.lastX * 6f / g.cellSize), (int)(cb.lastY * 6f / g.cellSize), g.rectList[i]))) {
                            if (g.rectIds[i] < 3) {
                                g.hoverFieldSize = g.rectIds[i] + 1;
                            } else {
                                g.highlighted = g.rectIds[i];
                            }
                        }
                    }
                }
                
            
                if (cb.action == Callback.TOUCH_UP && cb.lastAction != Callback.TOUCH_UP) {
                    
                    for (int i = 0; i < g.rectCount; i++) {
                        if (g.containsPoint( (int)(cb.lastX * 6f / g.cellSize), (int)(cb.lastY * 6f / g.cellSize), g.rectList[i])) {
                            g.playClick();
                                if (g.rectIds[i] < 3) {
                                    g.selectedFieldSize = g.rectIds[i] + 1;
                                    g.hoverFieldSize = g.rectIds[i] + 1;
                                    g.setMode( -PuzzleGame.MODE_PATTERN_SELECT, true, 2f);
                                } else
                                    
                                    if (g.rectIds[i] == 10) {
                                
                                        g.selectedDifficulty = (g.selectedDifficulty + 2) % 3;
                                        
                                    } else
                                    if (g.rectIds[i] == 11) {
                                        
                                            g.selectedDifficulty = (g.selectedDifficulty + 1) % 3;
                                    
                                    }
                            
                        } 


                    }
                }
                
                if (cb.backPressed) {
                    g.setMode( -PuzzleGame.MODE_MENU, false, 0f);
                }
            }           
        }
        
        if (g.mode == -PuzzleGame.MODE_PATTERN_SELECT) {
            g.mode = PuzzleGame.MODE_PATTERN_SELECT;
            g.hoverPattern = -1;
            if (g.randomPattern) {
                g.selectedPattern = PuzzleGame.patternTable[PuzzleGame.randomEntry];
            }
        }
            
        if (g.mode == PuzzleGame.MODE_PATTERN_SELECT) {
            // Pairs of (x, y) steps for five tiles: one in the center, then the four corners.
            int[] _placeArray = new int[]{0 ,0, -1, -1, 1, -1, -1, 1, 1, 1};
            for (int i = 0; i < 5; i++) {
                int x = g.screenWidth * 3 / g.cellSize + _placeArray[i*2] * 150 - 78;
                int y = g.screenHeight * 3 / g.cellSize + _placeArray[i*2+1] * 160 - 48;
                // The rect id is the pattern value itself, so hover and selection below store it
                // directly as the pattern.
                g.addRect(PuzzleGame.patternTable[i * 2 - ((g.selectedFieldSize == PuzzleGame.fieldSmall && i > 0) ? 1 : 0)], new Rect(x, y, x + 156, y + 156));
            }
            
            
            if (!g.isSliding()) {                     
                
                g.hoverPattern = -1;
                if (cb.action == Callback.TOUCH_DOWN || cb.action == Callback.TOUCH_MOVE) {
                    for (int i = 0; i < g.rectCount; i++) {
                        if (g.containsPoint( (int)(cb.lastX * 6f / g.cellSize), (int)(cb.lastY * 6f / g.cellSize), g.rectList[i])) {
                            g.hoverPattern = (int)g.rectIds[i];
                        }
                    }
                }
                
            
                if (cb.action == Callback.TOUCH_UP && cb.lastAction != Callback.TOUCH_UP) {
                    
                    for (int i = 0; i < g.rectCount; i++) {
                        if (g.containsPoint( (int)(cb.lastX * 6f / g.cellSize), (int)(cb.lastY * 6f / g.cellSize), g.rectList[i])) {
                            g.playClick();
                            byte _c = g.rectIds[i]; 
                            g.selectedPattern = _c;
                            g.hoverPattern = _c;
                            g.setMode( -PuzzleGame.MODE_STAGE_SELECT, true, 3f);
                            
                            
                            
                        } 


                    }
                }
                
                if (cb.backPressed) {
                    g.setMode( -PuzzleGame.MODE_FIELD_SELECT, false, 1f);
                }
            }           
        }
        
        
        if (g.mode == -PuzzleGame.MODE_STAGE_SELECT) {
            g.mode = PuzzleGame.MODE_STAGE_SELECT;
            g.hoverStage = -1;  
            
            
            // When the selections match the game last played, its stage is kept. Otherwise the
            // stage comes from stored progress, limited to 6.
            if (g.selectedFieldSize == g.fieldSize && g.selectedDifficulty == g.gameDifficulty &&
                    (g.selectedPattern == g.pattern && !g.randomPattern || g.randomPattern && g.selectedPattern == PuzzleGame.patternTable[PuzzleGame.randomEntry])) {
                g.selectedStage = g.stage;
            } else {

                int _lev_pos = g.selectedRecordIndex();
                int _lev = g.scoreBytes[_lev_pos * 2] & 0xFF;
                _lev += (g.scoreBytes[_lev_pos * 2 + 1] & 0xFF) * 256;
                        
                if (_lev < 6) {
                    g.selectedStage = _lev;
                } else {
                    g.selectedStage = 6;
                }
            }
        }
            
        if (g.mode == PuzzleGame.MODE_STAGE_SELECT) {

            int rectIndex = 0;
            // A 2 x 3 grid of stage tiles with ids 0 to 5. The chosen stage is id + 1.
            for (int _y = 0; _y < 3; _y++) {
                for (int _x = 0; _x < 2; _x++, rectIndex++) {
                    // xoffset and yoffset are in pixels, so *6/scale turns them into layout units.
                    // Example: 180 * 6 / 9 = 120.
                    int x = 58 + _x * 205 + xoffset * 6 / g.cellSize;
                    int y = (g.layoutKind == PuzzleGame.layoutShort) ? 94 + _y * 169 + yoffset * 6 / g.cellSize 
                            : ((g.layoutKind == PuzzleGame.layoutMedium) ? 70 + _y * 190 + yoffset * 6 / g.cellSize
                                    : 64 + _y * 204 + yoffset * 6 / g.cellSize);
                    g.addRect((byte)rectIndex, new Rect(x, y, x + 156, y + 156));
                }
            }
            
            
            if (!g.isSliding()) {        
                // Unlocked stage count for the selected combination, capped at the six tiles
                // drawn. Only the first _lev tiles react. Example: _lev 3 enables tiles 0 to 2,
                // which are stages 1 to 3.
                int _lev_pos = g.selectedRecordIndex();
                int _lev = g.scoreBytes[_lev_pos * 2] & 0xFF;
                _lev += (g.scoreBytes[_lev_pos * 2 + 1] & 0xFF) * 256;
                if (_lev >= 6) { _lev = 6; }
                g.hoverStage = -1;
                
                if (cb.action == Callback.TOUCH_DOWN || cb.action == Callback.TOUCH_MOVE) {
    
                    for (int i = 0; i < g.rectCount; i++) {
                        if (i < _lev) {
                            if ( (g.containsPoint( (int)(cb.lastX * 6f / g.cellSize), (int)(cb.lastY * 6f / g.cellSize), g.rectList[i]))) {
                                g.hoverStage = g.rectIds[i] + 1;
                            }
                        }
                    }
                }
                
            
                if (cb.action == Callback.TOUCH_UP && cb.lastAction != Callback.TOUCH_UP) {
                    for (int i = 0; i < g.rectCount; i++) {
                        if (i < _lev) {
                            if (g.containsPoint( (int)(cb.lastX * 6f / g.cellSize), (int)(cb.lastY * 6f / g.cellSize), g.rectList[i])) {
                                
                                g.playClick();
                                g.selectedStage = g.rectIds[i] + 1;
                                g.hoverStage = g.rectIds[i] + 1;
                                g.setMode( PuzzleGame.MODE_NEW_GAME, true, 4f);
                            }
                        }

                    } 
                }
                
                if (cb.backPressed) {
                    g.setMode( -PuzzleGame.MODE_PATTERN_SELECT, false, 2f);
                }
            }           
        }
        
    }
    
    /**
     * Zeroes both drift components. The intro, skip-intro and rate entry paths call it.
     */
    private void clearDrift(PuzzleGame g) {
        g.animator.previousLevel = 0f;
        g.animator.level = 0f;
    }

    // Counts menu visits and shows the rate screen from the fifth one on until it is answered.
    private void stepCounter(PuzzleGame g,GameStorage gl,Context ctx) {
        
        g.mode = -PuzzleGame.MODE_MENU;
        // Values 0 to 4 are counted up and saved. From 5 up to 99 the rate screen is queued
        // instead of the menu, and the counter is still raised. At 100 or more nothing changes and
        // the menu opens directly.
        if (g.rateCounter >= 5 && g.rateCounter < 100) {
            g.rateCounter++;
            g.mode = -PuzzleGame.MODE_RATE;
            clearDrift(g);
        }
        else if (g.rateCounter < 100) {
            
            g.rateCounter++;
            gl.saveOptions(ctx);
        }
    }
}
