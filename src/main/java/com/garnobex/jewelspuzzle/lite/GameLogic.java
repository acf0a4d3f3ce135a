/*
 * Runs every screen outside play, one pass per call to update: splash and intro timing, resource
 * loading, the menu, options, scores, the rate prompt, the more-games panel, and the field,
 * pattern and stage selection chain that starts a game. Each pass lays out the current screen's
 * touch rects with addRect in layout units. It converts the Callback touch point from pixels to
 * those units by multiplying by 6 and dividing by cellSize, then turns a hit into a setting change
 * or a mode change. All state lives on the PuzzleGame passed in, while GameStorage loads bitmaps
 * and saves options. The mode blocks are tested in order within one call, so a block that sets a
 * mode handled further down hands over in that same call, as splash to intro and intro to menu do.
 */
package com.garnobex.jewelspuzzle.lite;

import android.content.Context;
import android.content.Intent;
import android.graphics.Rect;
import android.net.Uri;
import com.garnobex.jewelspuzzle.lite.moregames.MoreGamesPanel;

/**
 * Keeps no state of its own: every value update reads or changes lives on the PuzzleGame,
 * Callback, GameStorage or SoundManager it is handed.
 */
public class GameLogic {
    
    // A negative mode value means the screen is being entered; the positive value runs it.
    public void update(Context ctx, PuzzleGame g, Callback cb, GameStorage storage, SoundManager sound) {
        
        
        // Pixel margins that center a 480 by 640 layout, whose unit is cellSize / 6 pixels, on the
        // screen. Example: cellSize 6 and screenWidth 540 give (540 - 480) / 2 = 30. Only the
        // stage grid uses these, turning them back into layout units with * 6 / cellSize.
        int xoffset = (g.screenWidth - g.cellSize * 480 / 6) / 2;
        int yoffset = (g.screenHeight - g.cellSize * 640 / 6) / 2;
        
        g.idle = false;
        g.clearRects();
        
        g.backHighlighted = false;
        // The absolute value lets a mode's entry value and running value share one rule. The back
        // button is hidden on the menu, splash, intro, skip-intro and rate screens and shown on
        // every other.
        int absMode = Math.abs(g.mode);
        g.backVisible = absMode != PuzzleGame.MODE_MENU && absMode != PuzzleGame.MODE_SKIP_INTRO && absMode != PuzzleGame.MODE_INTRO && absMode != PuzzleGame.MODE_SPLASH && absMode != PuzzleGame.MODE_RATE;
        
        if (g.backVisible) {
            // Unlike the screen rects below, backRect is kept in pixels. It hugs the bottom right
            // corner and is 15 cells wide, and 11 cells tall in the short layout or 13 otherwise.
            // The more-games block later converts its top and bottom to layout units.
            g.backRect.left = g.screenWidth - g.cellSize * 15;
            g.backRect.top = g.screenHeight - g.cellSize * (g.layoutKind == PuzzleGame.layoutShort ? 11 : 13);
            g.backRect.right = g.screenWidth;
            g.backRect.bottom = g.screenHeight;
            
            // Both the touch start and its latest point must lie inside, so a finger that slides
            // onto the button from elsewhere does not light it.
            if ((cb.action == Callback.TOUCH_DOWN || cb.action == Callback.TOUCH_MOVE) &&
                g.backRect.contains((int)cb.lastX, (int)cb.lastY) &&
                g.backRect.contains((int)cb.startX, (int)cb.startY)) {
                g.backHighlighted = true;
            }
            
            // Comparing action with lastAction makes this fire once, on the first frame after
            // release, not on every frame that still reports TOUCH_UP. The same edge test guards
            // every tap handler below.
            if (cb.action == Callback.TOUCH_UP && cb.lastAction != Callback.TOUCH_UP &&
                g.backRect.contains((int)cb.lastX, (int)cb.lastY) &&
                g.backRect.contains((int)cb.startX, (int)cb.startY)) {
                cb.backPressed = true;
                g.playClick();
            }
        }
        
        // Entering the splash only resets its timer. The running block that follows then starts
        // counting in this same call.
        if (g.mode == -PuzzleGame.MODE_SPLASH) {
            g.introTimer = 0f; g.mode = PuzzleGame.MODE_SPLASH;
        }


        if (g.mode == PuzzleGame.MODE_SPLASH) {
            // The LOAD_TIME and SPLASH_TIME thresholds below are compared against this running sum
            // of frameTime.
            g.introTimer += g.frameTime;


            // Loading happens once, after LOAD_TIME, so the splash is on screen first. The
            // resourcesLoaded flag keeps later frames from loading again.
            if (g.introTimer >= PuzzleGame.LOAD_TIME && !g.resourcesLoaded)  {
                g.resourcesLoaded = true;
                storage.loadGameBitmaps(ctx);
                storage.loadBoardBitmaps(ctx);
                sound.createSoundPool();
            }


            // When SPLASH_TIME is reached, applyTheme and the consent prompt run, once, on this
            // transition. The -MODE_INTRO block lies below, so the intro music starts within this
            // same call.
            if (g.introTimer >= PuzzleGame.SPLASH_TIME) { 
                g.introTimer = 0f; g.mode = -PuzzleGame.MODE_INTRO;
                g.moreGamesPanel.applyTheme();
                GdprConsent.showConsentPrompt(ctx, g);
            }


        }

        // Intro entry restarts the timer and starts the music0 track. The track stays until the
        // intro ends and updateMusic is handed musicId.
        if (g.mode == -PuzzleGame.MODE_INTRO) {
            g.introTimer = 0f; g.mode = PuzzleGame.MODE_INTRO;
            g.sound.prepareMusic(R.raw.music0);
            g.sound.startMusic();
        }

        if (g.mode == PuzzleGame.MODE_INTRO) {
            g.introTimer += g.frameTime;


            // Drift is zeroed on every intro frame, not only once, so no drift builds up during
            // the intro.
            clearDrift(g);
            
            // introTimer is set back to exactly INTRO_TIME rather than to zero, which drops any
            // overshoot from the last frameTime.
            if (g.introTimer >= PuzzleGame.INTRO_TIME) {
                g.mode = -PuzzleGame.MODE_MENU;
                g.sound.updateMusic(g.musicId);  
                storage.recycleTitleBitmaps();
                g.introTimer = PuzzleGame.INTRO_TIME;
                // countMenuVisit rewrites the mode just set, choosing either the menu or the rate
                // screen. Both entry blocks lie below, so either one opens in this same call.
                countMenuVisit(g,storage,ctx);
                
                
            }           
        }


        // Skipping does, in one call, the loading the splash does at LOAD_TIME and the music and
        // bitmap steps the intro does at INTRO_TIME. It then goes through countMenuVisit like the
        // normal path.
        if (g.mode == -PuzzleGame.MODE_SKIP_INTRO) {
            clearDrift(g);
            g.resourcesLoaded = true;
            storage.loadGameBitmaps(ctx);
            storage.loadBoardBitmaps(ctx);
            sound.createSoundPool();
            g.sound.updateMusic(g.musicId);  
            storage.recycleTitleBitmaps();
            g.mode = -PuzzleGame.MODE_MENU;
            countMenuVisit(g,storage,ctx);
            
        }
        
        // Starting a game copies each selected value from the selection screens into the active
        // value used by play. The menu entry block copies the other way.
        if (g.mode == PuzzleGame.MODE_NEW_GAME) {
            g.training = false;
            g.stage = g.selectedStage;
            g.fieldSize = g.selectedFieldSize;
            g.pattern = g.selectedPattern;
            // A random pattern is recognized only by equality with the patternTable[randomEntry]
            // entry.
            g.randomPattern = g.pattern == PuzzleGame.patternTable[PuzzleGame.randomEntry];
            g.gameDifficulty = g.selectedDifficulty;
            storage.startLevel(ctx, g.stage);
            // The best record is a 16-bit value stored low byte first, two bytes per record slot.
            // Masking with 0xFF stops Java's signed bytes from going negative. Example: bytes 0x2C
            // and 0x01 at slot 5 sit at scoreBytes[10] and [11] and decode to 44 + 1 * 256 = 300.
            int index = g.recordIndex();
            g.bestRecord = g.scoreBytes[index * 2] & 0xFF;
            g.bestRecord += (g.scoreBytes[index * 2 + 1] & 0xFF) * 256;
            g.sound.stopMusic();
            g.gameInProgress = true;
            g.inputEnabled = true; 
            g.showStagePalette();
        }
        // Training begins with input off and the step at trainingFirstTurn. offerTraining is
        // cleared, so the menu no longer routes item 1 to the training prompt.
        if (g.mode == PuzzleGame.MODE_START_TRAINING) {
            g.offerTraining = false;
            g.training = true;
            g.trainingStep = PuzzleGame.trainingFirstTurn;
            g.trainingTimer = 0f;
            g.inputEnabled = false; 
            storage.startTraining(ctx);
            g.sound.stopMusic();
            g.gameInProgress = true;
        }
        // Continuing leaves stage, pattern and field size as they are. It only returns to the play
        // scene with input on and music stopped.
        if (g.mode == PuzzleGame.MODE_CONTINUE_GAME) {
            g.scene = PuzzleGame.scenePlay;
            g.sound.stopMusic();
            g.gameInProgress = true;
            g.inputEnabled = true;
            // Continuing reloads the board bitmaps before going on.
            storage.loadBoardBitmaps(ctx);
            g.showStagePalette();
        }
        
        
        // On entry, music0 is prepared but started only if nothing is playing, so a running track
        // is not restarted. Highlighting is cleared.
        if (g.mode == -PuzzleGame.MODE_RATE) {
            g.mode = PuzzleGame.MODE_RATE;
                            
            g.sound.prepareMusic(R.raw.music0);
            if (!g.sound.isMusicPlaying()){
                g.sound.startMusic();
            }
            g.highlighted = -1;          
        }
            
        if (g.mode == PuzzleGame.MODE_RATE) {
            // Coordinates are in layout units, where screenWidth / 2 * 6 / cellSize and
            // screenHeight * 3 / cellSize mark the screen center. Rect 0 is 138 wide and 96 tall,
            // centered 140 left of center with its top 70 below center. Rect 1 mirrors it 140 to
            // the right.
            g.addRect((byte)0, new Rect(g.screenWidth / 2 * 6  / g.cellSize - 140 - 69, g.screenHeight * 3 / g.cellSize + 70, g.screenWidth / 2 * 6 / g.cellSize - 140 + 69, g.screenHeight * 3 / g.cellSize + 96 + 70));
            g.addRect((byte)1, new Rect(g.screenWidth / 2 * 6 / g.cellSize + 140 - 69, g.screenHeight * 3 / g.cellSize + 70, g.screenWidth / 2 * 6 / g.cellSize + 140 + 69, g.screenHeight * 3 / g.cellSize + 96 + 70));
            // Rect 2 is wider, at 178 units. It is centered horizontally with its top 160 below
            // center, under the other two.
            g.addRect((byte)2, new Rect(g.screenWidth / 2 * 6 / g.cellSize - 89, g.screenHeight * 3 / g.cellSize + 70*2 + 20, g.screenWidth / 2 * 6 / g.cellSize + 89, g.screenHeight * 3 / g.cellSize + 96 + 70*2 + 20));
            
            
            // Input is ignored while isSliding() reports true. The rects are still registered every
            // frame.
            if (!g.isSliding()) {
                g.highlighted = -1;
                // Ids 0 to 2 are added in that order, so the loop treats slot i as choice i.
                for (int i = 0; i < g.rectCount; i++) {
                    if (cb.action == Callback.TOUCH_DOWN || cb.action == Callback.TOUCH_MOVE) {
                          if (g.containsPoint( (int)(cb.lastX * 6f / g.cellSize), (int)(cb.lastY * 6f / g.cellSize), g.rectList[i])) {
                              g.highlighted = i;
                          }
                    }
                    
                
                    if (cb.action == Callback.TOUCH_UP && cb.lastAction != Callback.TOUCH_UP) {
                        if (g.containsPoint( (int)(cb.lastX * 6f / g.cellSize), (int)(cb.lastY * 6f / g.cellSize), g.rectList[i])) {
                            g.playClick();
                            
                            if (i == 0) {
                            	// A value of 100 stops countMenuVisit from counting or prompting
                            	// again. Choice 2 sets 0 instead, which restarts the count from
                            	// the beginning.
                            	g.rateCounter = 100;
                                storage.saveOptions(ctx);
                                // The store launch sits in a try block, so a device with no app
                                // for the link does not stop the game. The exception is dropped
                                // and the counter stays saved at 100.
                                try {
                                    ctx.startActivity(new Intent(Intent.ACTION_VIEW,
                             	           Uri.parse("market://details?id=com.example.jewelspuzzle.lite")));
                                } catch (Exception ex) {}
                            	
                            } else
                            if (i == 1) {
                            	g.rateCounter = 100;
                            	storage.saveOptions(ctx);
                                g.setMode( -PuzzleGame.MODE_MENU, true, 0f);
                            } else
                            if (i == 2) {
                            	g.rateCounter = 0;
                            	storage.saveOptions(ctx);
                                g.setMode( -PuzzleGame.MODE_MENU, true, 0f);
                            }
                            
                            
                            
                        }

                    } 
                    
                }
                if (cb.backPressed) {
                	// Backing out lowers the counter by one, which cancels the increment made in
                	// countMenuVisit before this screen opened. The count stays at the same value,
                	// so the prompt shows again on the next pass.
                	if (g.rateCounter > 0) g.rateCounter--;
                    g.setMode( -PuzzleGame.MODE_MENU, true, 0f);
                }
            }           
        }
        if (g.mode == -PuzzleGame.MODE_OPTIONS) {
            g.mode = PuzzleGame.MODE_OPTIONS;
        }

        // Taps on these two buttons are not gated by isSliding. Only the back handler below checks
        // it.
        if (g.mode == PuzzleGame.MODE_OPTIONS) {
            g.highlighted = -1;
            // Both buttons are 160 by 160 layout units and centered horizontally. Rect 0 spans
            // from 186 to 26 above center, and rect 1 from 74 to 234 below it.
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
                    // The toggle updates the SoundManager flag, then passes musicId to updateMusic
                    // and calls createSoundPool again. The click is played only after these steps.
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
                    // blockStyle cycles through three values: 0, 1, 2, then back to 0.
                    g.blockStyle = (g.blockStyle + 1) % 3;
                    
                    g.playClick();
                } 

            } 

            // Options are written only when leaving by back, so a style or sound change is not
            // stored until then.
            if (cb.backPressed && !g.isSliding()) {
                g.setMode( -PuzzleGame.MODE_MENU, false, 0f);
                storage.saveOptions(ctx);
            }           
        }

        // Entering progress prepares and starts the game's own track, musicId.
        if (g.mode == -PuzzleGame.MODE_PROGRESS) {
            g.mode = PuzzleGame.MODE_PROGRESS;
            g.sound.prepareMusic(g.musicId);  
            g.sound.startMusic();
            // Restores the random pattern marker so the next pattern selection shows the random
            // choice again.
            if (g.randomPattern) {
                g.pattern = PuzzleGame.patternTable[PuzzleGame.randomEntry];
            }
        }

        // Any new touch or back press, once sliding has stopped, leaves progress for the scores
        // screen.
        if (g.mode == PuzzleGame.MODE_PROGRESS && (cb.backPressed || cb.action == Callback.TOUCH_DOWN) && !g.isSliding()) {
            g.setMode(-PuzzleGame.MODE_SCORES,false, 1.0f);       
        }
        
        
        // offerTraining is cleared here on entry, as well as in the menu handler that leads here.
        if (g.mode == -PuzzleGame.MODE_TRAINING_PROMPT) {
            g.mode = PuzzleGame.MODE_TRAINING_PROMPT;
            g.highlighted = -1;  
            g.offerTraining = false;
        }
            
        if (g.mode == PuzzleGame.MODE_TRAINING_PROMPT) {
            // The two-button geometry matches the rate screen, but the buttons sit 120 layout
            // units below center instead of 70.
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
                            
                            // Rect 0 starts training and rect 1 goes on to field selection. Back
                            // returns to the menu without either.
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
        
        
        // Entry copies the active difficulty into selectedDifficulty, so the arrows start from the
        // current game's difficulty.
        if (g.mode == -PuzzleGame.MODE_SCORES) {
            g.mode = PuzzleGame.MODE_SCORES;
            g.highlighted = -1;          
            g.selectedDifficulty = g.gameDifficulty;
        }
            
        if (g.mode == PuzzleGame.MODE_SCORES) {

            // Short layouts place the grid 4 units higher.
            int rowOffset = (g.layoutKind == PuzzleGame.layoutShort) ? 64 : 68; 

            // The difficulty arrows are 72 units square and mirror each other about the center.
            // The left one spans from 192 to 120 units left of center, the right one from 120 to
            // 192 right of it. Example: layout width 480 gives 48 to 120 and 360 to 432.
            int leftArrowX = (g.screenWidth * 6  / g.cellSize - 384) / 2;
            int arrowY = g.screenHeight * 3 / g.cellSize - 270;

            int rightArrowX = (g.screenWidth * 6  / g.cellSize + 240) / 2;

            g.addRect((byte)50, new Rect(leftArrowX, arrowY, leftArrowX + 72, arrowY + 72));
            g.addRect((byte)51, new Rect(rightArrowX, arrowY, rightArrowX + 72, arrowY + 72));

            // Five rows by three columns of 80 by 70 cells, with id j * 3 + i. Column centers sit
            // 130 apart, shifted 40 right of screen center, and row centers sit 75 apart around
            // center plus rowOffset. Example: id 7 is row 2, column 1, centered 40 right of center
            // and rowOffset below it.
            for (int j = 0; j < 5; j++) {
                for (int i = 0; i < 3; i++) {
                    int y = g.screenHeight * 3 / g.cellSize + (j-2) * 75 + rowOffset;
                    int x = g.screenWidth * 3 / g.cellSize + (i-1) * 130 + 40;
                    g.addRect((byte)(j*3 + i), new Rect(x - 40, y - 35, x + 40, y + 35));
                }
            }
            
            
            if (!g.isSliding()) {
                g.highlighted = -1;
                if (cb.action == Callback.TOUCH_DOWN || cb.action == Callback.TOUCH_MOVE) {
                    for (int i = 0; i < g.rectCount; i++) {
                        if (g.containsPoint( (int)(cb.lastX * 6f / g.cellSize), (int)(cb.lastY * 6f / g.cellSize), g.rectList[i])) {
                            // Here highlighted stores the rect id, not the slot. The arrows report
                            // 50 and 51 and the grid cells 0 to 14.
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
                            int cell = g.rectIds[i]; 
    
                            g.playClick();
                            // A grid id maps to field size by column and to pattern by row.
                            // Example: id 7 is column 1, so field size 2. It is grid row 2, so row
                            // is 3 and the pattern is patternTable[6], or patternTable[5] under
                            // fieldSmall. Grid row 4 wraps to row 0, which is patternTable[0] with
                            // no fieldSmall offset.
                            g.selectedFieldSize = cell % 3 + 1;
                            int row = ((cell / 3) + 1) % 5;
                            g.highlighted = g.rectIds[i];
                            g.selectedPattern = PuzzleGame.patternTable[row * 2 - ((g.selectedFieldSize == PuzzleGame.fieldSmall && row > 0) ? 1 : 0)];
                            
                            g.setMode( -PuzzleGame.MODE_STAGE_SELECT, true, 3f);
                            
    
                        } 
                    }
                    // These checks run after the grid loop in the same release. A tap on an arrow
                    // only changes selectedDifficulty and stays on this screen.
                    for (int i = 0; i < 2; i++) {
                        if (g.containsPoint( (int)(cb.lastX * 6f / g.cellSize), (int)(cb.lastY * 6f / g.cellSize), g.rectList[i])) {
                        
                            g.playClick();
                            
                            if (g.rectIds[i] == 50) {
                                // Adding 2 mod 3 steps back one of three difficulties, for example
                                // 0 to 2. The other arrow steps forward.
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
        
        
        // Both variants of the panel share the running block below. They differ only in what back
        // does.
        if (g.mode == -PuzzleGame.MODE_EXIT_MORE_GAMES) {
           g.mode = PuzzleGame.MODE_EXIT_MORE_GAMES; 
        }

        if (g.mode == -PuzzleGame.MODE_MORE_GAMES) {
            g.mode = PuzzleGame.MODE_MORE_GAMES;            
        }
        
        if (g.mode == PuzzleGame.MODE_MORE_GAMES || g.mode == PuzzleGame.MODE_EXIT_MORE_GAMES) {
            // Two game panels, each 400 by 176 layout units and centered horizontally. Rect 0
            // starts 270 above center and rect 1 starts 10 below it.
            int panelX = g.screenWidth * 3 / g.cellSize - 200;
            int panelY = g.screenHeight * 3 / g.cellSize - 270;
            
            g.addRect((byte)0, new Rect(panelX, panelY, panelX + 400, panelY + 176));                       
            g.addRect((byte)1, new Rect(panelX, g.screenHeight * 3 / g.cellSize + 10, panelX + 400, g.screenHeight * 3 / g.cellSize + 10 + 176));
            
            int centerX  = g.screenWidth * 3 / g.cellSize;
            // Rects 2 and 3 are 56 units wide. They take their vertical span from backRect,
            // converted from pixels to layout units and raised by 4, so they share the back
            // button's row. Rect 2 sits near the left edge and rect 3 at horizontal center.
            g.addRect((byte)2, new Rect(28, g.backRect.top * 6 / g.cellSize - 4, 84, g.backRect.bottom * 6 / g.cellSize - 4));
            g.addRect((byte)3, new Rect(centerX - 28, g.backRect.top * 6 / g.cellSize - 4, centerX + 28, g.backRect.bottom * 6 / g.cellSize - 4));
            
            
            
            
            
            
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
                            int buttonId = g.rectIds[i]; 
    
                            // Button 2 is handled before the network test: it advances from
                            // secondIndex and reloads the panel images. Every other button needs
                            // isNetworkAvailable to pass and shows an error otherwise.
                            if (buttonId == 2) { 
                            	g.moreGamesPanel.cache.advanceFrom(ctx, g.moreGamesPanel.cache.secondIndex);
                            	g.moreGamesPanel.cache.reloadImages(ctx, storage, g);
                            } else if (!MoreGamesPanel.isNetworkAvailable(ctx)) {
                                g.moreGamesPanel.showNetworkError(ctx,(Main)ctx);
                            } else {
                            	// Buttons 0 and 1 open the link of the game at currentIndex or
                            	// secondIndex, and button 3 opens a store search. Any exception
                            	// from the lookup or the launch is swallowed.
                            	try {	
	                            	if (buttonId == 0) {
	                            		
	                                    ctx.startActivity(new Intent(Intent.ACTION_VIEW,
	                                    Uri.parse(g.moreGamesPanel.cache.games.get(g.moreGamesPanel.cache.currentIndex).url)));
	                            		
	                            	} else
	                            	if (buttonId == 1) {
	                            		
	                                    ctx.startActivity(new Intent(Intent.ACTION_VIEW,
	                                    Uri.parse(g.moreGamesPanel.cache.games.get(g.moreGamesPanel.cache.secondIndex).url)));

	                            	} else if (buttonId == 3) {
	                            		
	                                    ctx.startActivity(new Intent(Intent.ACTION_VIEW,
	                                    Uri.parse("market://search?q=pub:Example Studio")));
	                            	}
                            	} catch (Exception ex) {}
                            }
                
                            
                        } 
                    }

                }
                // Back in the exit variant finishes the activity and returns at once, skipping the
                // remaining mode blocks. In the regular variant it goes back to the menu.
                if (cb.backPressed) {
                	if (g.mode != PuzzleGame.MODE_MORE_GAMES) {
                		((Main)ctx).finish();
                		return;
                	}
                    g.setMode( -PuzzleGame.MODE_MENU, false, 0f);
                }
            }           
        }
          
    
        
        // Menu entry copies the active game's settings into the selected values, so the field,
        // pattern, stage and difficulty screens open on the current game. rectIndex is reset, and
        // music0 starts only if nothing is playing. saveProgress runs on every arrival.
        if (g.mode == -PuzzleGame.MODE_MENU) {
            g.mode = PuzzleGame.MODE_MENU;                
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
            g.saveProgress(ctx, storage);
        }
            
        if (g.mode == PuzzleGame.MODE_MENU) {
            // One rect per entry in menuButtonWidth, with id i.
            for (int i = 0; i < PuzzleGame.menuButtonWidth.length; i++) {
            	// With no game in progress, item 0 (CONTINUE) gets no rect. From then on, rect slot
            	// and item id differ, so actions are chosen by rectIds.
            	if (!g.gameInProgress && i == 0) continue;
                int rowOffset = (g.layoutKind == PuzzleGame.layoutShort) ? 76 : 80; 
                // Rows step 76 units in the short layout and 80 otherwise, starting 280 or 290
                // above center. Example: short layout, item 2 gives y = center - 280 + 152 =
                // center - 128. The rect runs from 18 above y to 60 below it, or 84 below for the
                // last item.
                int y = ((g.layoutKind == PuzzleGame.layoutShort) ? -280 : -290) + g.screenHeight * 3 / g.cellSize + i * rowOffset;
                int lastPadding = (i == PuzzleGame.menuButtonWidth.length - 1) ? 24 : 0;
                // Each button is menuButtonWidth[i] wide and centered horizontally.
                g.addRect((byte)i, new Rect((g.screenWidth * 6  / g.cellSize - PuzzleGame.menuButtonWidth[i]) / 2, y - 18, (g.screenWidth * 6 / g.cellSize + PuzzleGame.menuButtonWidth[i]) / 2, y + 42 + 18 + lastPadding));
            }
            
            
            if (!g.isSliding()) {                     
                g.highlighted = -1;
                // While touched, highlighted holds the slot index i. Slots shift down by one when
                // item 0 is left out, so the release handler reads the item id from rectIds.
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
                                int buttonId = g.rectIds[i]; 
        
                                // Item 0 continues the game, and 1 opens the training prompt or
                                // field selection. Item 2 starts training, 3 opens options, 4
                                // scores, 5 the share chooser and 6 the more-games panel. Item 7
                                // finishes the activity and returns before the later blocks run.
                                if (buttonId == 0) {
                                    g.setMode( PuzzleGame.MODE_CONTINUE_GAME, true, 4f);
                                } else
                                if (buttonId == 1) {       
                                    // The training prompt appears only while offerTraining is set.
                                    // The flag is cleared and saved before leaving the menu.
                                    if (g.offerTraining) {
                                        g.offerTraining = false;
                                        storage.saveOptions(ctx);
                                        g.setMode( -PuzzleGame.MODE_TRAINING_PROMPT, true, 0.5f);
                                    } else {
                                        g.setMode( -PuzzleGame.MODE_FIELD_SELECT, true, 1f);
                                    }
                                } else
                                if (buttonId == 2) {   
                                    g.setMode( PuzzleGame.MODE_START_TRAINING, true, 4f);
                                } else
                                if (buttonId == 3) {               
                                    g.setMode( -PuzzleGame.MODE_OPTIONS, true, 2f);
                                } else
                                if (buttonId == 4) {               
                                    g.setMode( -PuzzleGame.MODE_SCORES, true, 1f);
                                } else
                                if (buttonId == 5) {
                                    
                                    try {
                                        // Share sends a plain text subject and message through a
                                        // chooser. A failure to launch it is caught and ignored.
                                        Intent shareIntent = new Intent( android.content.Intent.ACTION_SEND);
                                        shareIntent.setType("text/plain");
                                        shareIntent.putExtra(Intent.EXTRA_SUBJECT, "JEWELS PUZZLE");
                                        shareIntent.putExtra(Intent.EXTRA_TEXT, "Download JEWELS PUZZLE game for Android! https://play.google.com/store/apps/details?id=com.example.jewelspuzzle.lite");
                                        ctx.startActivity(Intent.createChooser(shareIntent,"Share \"Jewels Puzzle\" game"));
                                    } catch (Exception ex) {}
                                   
                                } else
                                if (buttonId == 6) {               
                                    // The games are reloaded by pickRandom and refreshed by
                                    // reloadImages each time this panel is opened from the menu.
                                    g.adsShown = true;
                                    // adsShown is set each time this panel is opened from the
                                    // menu.
                                    g.setMode( PuzzleGame.MODE_MORE_GAMES, true, 2f);
                                    g.moreGamesPanel.cache.pickRandom(ctx);
                                    g.moreGamesPanel.cache.reloadImages(ctx, storage, g);
                                } else
                                if (buttonId == 7) {               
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
                    g.moreGamesPanel.cache.reloadImages(ctx, storage, g);
                }
            } else {
                // While the menu slides, no touches are processed and idle stays false.
                g.idle = false;
            }
        }
        
        
        // Entry clears the hovered card, so no field size shows as pressed.
        if (g.mode == -PuzzleGame.MODE_FIELD_SELECT) {
            g.mode = PuzzleGame.MODE_FIELD_SELECT;
            g.hoverFieldSize = -1;
        }
            
        if (g.mode == PuzzleGame.MODE_FIELD_SELECT) {
            // In the short layout, shift moves the cards up by 12 units and the arrows down by 12.
            int shift = g.layoutKind == PuzzleGame.layoutShort ? 6 : 0;
            int cardSize = 144;

            int layoutWidth = g.screenWidth * 6 / g.cellSize;
            int layoutHeight = g.screenHeight * 6 / g.cellSize;
            // Ids 0 and 2 are the upper left and right cards, and id 1 sits centered below them.
            // Ids under 3 are field sizes, stored as id + 1, giving 1 to 3. Ids 10 and 11 are the
            // difficulty arrows.
            g.addRect((byte)0, new Rect((layoutWidth - cardSize) / 2 - 125, layoutHeight / 2 - 45 - 2 * shift, (layoutWidth - cardSize) / 2 - 125 + cardSize, layoutHeight / 2 - 45 - 2 * shift + 194 - 20));
            g.addRect((byte)2, new Rect((layoutWidth - cardSize) / 2 + 125, layoutHeight / 2 - 45 - 2 * shift, (layoutWidth - cardSize) / 2 + 125 + cardSize, layoutHeight / 2 - 45 - 2 * shift + 194 - 20));
            // Each card is 144 wide and 174 tall. The upper pair sits 125 units left and right of
            // the centered position with tops 45 above center. Card 1 is centered with its top 150
            // below center.
            g.addRect((byte)1, new Rect((layoutWidth - cardSize) / 2, layoutHeight / 2 + 150  - 2 * shift, (layoutWidth - cardSize) / 2 + cardSize, layoutHeight / 2 + 150 - 2 * shift + 194 - 20));
            

            // The arrows take the same positions as on the scores screen, offset by 2 * shift.
            int arrowY = g.screenHeight * 3 / g.cellSize - 270 + 2 * shift;
            int leftArrowX = (layoutWidth - 384) / 2;

                                      
            g.addRect((byte)10, new Rect(leftArrowX, arrowY, leftArrowX + 72, arrowY + 72));        
          
            int rightArrowX = (layoutWidth + 240) / 2;

            g.addRect((byte)11, new Rect(rightArrowX, arrowY, rightArrowX + 72, arrowY + 72));        

            if (!g.isSliding()) {    
                g.hoverFieldSize = -1;
                g.highlighted = -1;
                // A touch on a card sets hoverFieldSize to its field size. A touch on an arrow
                // sets highlighted to its id, 10 or 11.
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
                                // Choosing a card moves on to pattern selection with that size.
                                // The arrows step difficulty back or forward through three values
                                // and stay on this screen.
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
                
                // Back returns to the menu, whose entry block copies the active game's values over
                // the selections made so far.
                if (cb.backPressed) {
                    g.setMode( -PuzzleGame.MODE_MENU, false, 0f);
                }
            }           
        }
        
        // If the current game uses the random pattern, the random marker becomes the preselected
        // pattern on entry.
        if (g.mode == -PuzzleGame.MODE_PATTERN_SELECT) {
            g.mode = PuzzleGame.MODE_PATTERN_SELECT;
            g.hoverPattern = -1;
            if (g.randomPattern) {
                g.selectedPattern = PuzzleGame.patternTable[PuzzleGame.randomEntry];
            }
        }
            
        if (g.mode == PuzzleGame.MODE_PATTERN_SELECT) {
            // Pairs of column and row steps for five tiles: center, then upper left, upper right,
            // lower left and lower right.
            int[] tileSteps = new int[]{0 ,0, -1, -1, 1, -1, -1, 1, 1, 1};
            // Example: tile 2 uses patternTable[4], or patternTable[3] under fieldSmall. Tile 0
            // uses patternTable[0] under every field size.
            for (int i = 0; i < 5; i++) {
                // Tiles are 156 units square, spaced 150 apart horizontally and 160 vertically.
                // The center tile spans 78 to each side of center and from 48 above to 108 below
                // it.
                int x = g.screenWidth * 3 / g.cellSize + tileSteps[i*2] * 150 - 78;
                int y = g.screenHeight * 3 / g.cellSize + tileSteps[i*2+1] * 160 - 48;
                // The rect id is the pattern value itself, so hover and selection below store it
                // directly as the pattern.
                g.addRect(PuzzleGame.patternTable[i * 2 - ((g.selectedFieldSize == PuzzleGame.fieldSmall && i > 0) ? 1 : 0)], new Rect(x, y, x + 156, y + 156));
            }
            
            
            if (!g.isSliding()) {                     
                
                g.hoverPattern = -1;
                if (cb.action == Callback.TOUCH_DOWN || cb.action == Callback.TOUCH_MOVE) {
                    for (int i = 0; i < g.rectCount; i++) {
                        if (g.containsPoint( (int)(cb.lastX * 6f / g.cellSize), (int)(cb.lastY * 6f / g.cellSize), g.rectList[i])) {
                            g.hoverPattern = g.rectIds[i];
                        }
                    }
                }
                
            
                if (cb.action == Callback.TOUCH_UP && cb.lastAction != Callback.TOUCH_UP) {
                    
                    for (int i = 0; i < g.rectCount; i++) {
                        if (g.containsPoint( (int)(cb.lastX * 6f / g.cellSize), (int)(cb.lastY * 6f / g.cellSize), g.rectList[i])) {
                            g.playClick();
                            // A release on a tile selects its pattern and moves on to stage
                            // selection.
                            byte pattern = g.rectIds[i]; 
                            g.selectedPattern = pattern;
                            g.hoverPattern = pattern;
                            g.setMode( -PuzzleGame.MODE_STAGE_SELECT, true, 3f);
                            
                            
                            
                        } 


                    }
                }
                
                // Back returns to field selection and keeps selectedFieldSize.
                if (cb.backPressed) {
                    g.setMode( -PuzzleGame.MODE_FIELD_SELECT, false, 1f);
                }
            }           
        }
        
        
        // On entry, the preselected stage is the current game's stage when the chosen combination
        // matches the game in progress. Otherwise it is the best record for the combination,
        // capped at 6.
        if (g.mode == -PuzzleGame.MODE_STAGE_SELECT) {
            g.mode = PuzzleGame.MODE_STAGE_SELECT;
            g.hoverStage = -1;  
            
            
            // The combination matches when field size and difficulty agree and either both games
            // are non-random with the same pattern, or the current game is random and the random
            // marker is selected.
            if (g.selectedFieldSize == g.fieldSize && g.selectedDifficulty == g.gameDifficulty &&
                    (g.selectedPattern == g.pattern && !g.randomPattern || g.randomPattern && g.selectedPattern == PuzzleGame.patternTable[PuzzleGame.randomEntry])) {
                g.selectedStage = g.stage;
            } else {

                int index = g.selectedRecordIndex();
                // The record is decoded as low byte plus high byte times 256. Example: record 2
                // preselects stage 2, while record 9 preselects 6.
                int record = g.scoreBytes[index * 2] & 0xFF;
                record += (g.scoreBytes[index * 2 + 1] & 0xFF) * 256;
                        
                if (record < 6) {
                    g.selectedStage = record;
                } else {
                    g.selectedStage = 6;
                }
            }
        }
            
        if (g.mode == PuzzleGame.MODE_STAGE_SELECT) {

            // Six tiles, two columns by three rows, with ids 0 to 5 in reading order. Each tile's
            // stage is id + 1.
            int rectIndex = 0;
            for (int row = 0; row < 3; row++) {
                for (int column = 0; column < 2; column++, rectIndex++) {
                    // Columns start 58 and 263 units from the left, plus the xoffset margin in
                    // layout units. Row pitch is 169, 190 or 204 units by layout kind. Example:
                    // xoffset 30 with cellSize 6 puts column 1 at 58 + 205 + 30 = 293.
                    int x = 58 + column * 205 + xoffset * 6 / g.cellSize;
                    int y = (g.layoutKind == PuzzleGame.layoutShort) ? 94 + row * 169 + yoffset * 6 / g.cellSize 
                            : ((g.layoutKind == PuzzleGame.layoutMedium) ? 70 + row * 190 + yoffset * 6 / g.cellSize
                                    : 64 + row * 204 + yoffset * 6 / g.cellSize);
                    g.addRect((byte)rectIndex, new Rect(x, y, x + 156, y + 156));
                }
            }
            
            
            if (!g.isSliding()) {        
                // Unlocked stage count for the selected combination, capped at the six tiles
                // drawn. Only the first record tiles react. Example: record 3 enables tiles 0 to 2,
                // which are stages 1 to 3.
                int index = g.selectedRecordIndex();
                int record = g.scoreBytes[index * 2] & 0xFF;
                record += (g.scoreBytes[index * 2 + 1] & 0xFF) * 256;
                if (record >= 6) { record = 6; }
                g.hoverStage = -1;
                
                if (cb.action == Callback.TOUCH_DOWN || cb.action == Callback.TOUCH_MOVE) {
    
                    for (int i = 0; i < g.rectCount; i++) {
                        // The test compares the slot i with record. Ids 0 to 5 are added in slot
                        // order, so slot and id agree.
                        if (i < record) {
                            if ( (g.containsPoint( (int)(cb.lastX * 6f / g.cellSize), (int)(cb.lastY * 6f / g.cellSize), g.rectList[i]))) {
                                g.hoverStage = g.rectIds[i] + 1;
                            }
                        }
                    }
                }
                
            
                if (cb.action == Callback.TOUCH_UP && cb.lastAction != Callback.TOUCH_UP) {
                    for (int i = 0; i < g.rectCount; i++) {
                        if (i < record) {
                            if (g.containsPoint( (int)(cb.lastX * 6f / g.cellSize), (int)(cb.lastY * 6f / g.cellSize), g.rectList[i])) {
                                
                                g.playClick();
                                // The MODE_NEW_GAME block later reads selectedStage back, along
                                // with the other selected values.
                                g.selectedStage = g.rectIds[i] + 1;
                                g.hoverStage = g.rectIds[i] + 1;
                                g.setMode( PuzzleGame.MODE_NEW_GAME, true, 4f);
                            }
                        }

                    } 
                }
                
                // Back returns to pattern selection.
                if (cb.backPressed) {
                    g.setMode( -PuzzleGame.MODE_PATTERN_SELECT, false, 2f);
                }
            }           
        }
        
    }
    
    /**
     * Zeroes both the current drift and its target, so neither carries over to the next screen.
     */
    private void clearDrift(PuzzleGame g) {
        g.animator.drift = 0f;
        g.animator.driftTarget = 0f;
    }

    // Counts menu visits and shows the rate screen from the fifth one on until it is answered.
    private void countMenuVisit(PuzzleGame g,GameStorage storage,Context ctx) {
        
        // Menu entry is the default outcome. Only the rate branch replaces it.
        g.mode = -PuzzleGame.MODE_MENU;
        // Values of 100 and above are left alone. Example: a saved counter of 4 becomes 5 and is
        // saved. The next visit sees 5, raises it to 6 without saving and opens the rate screen.
        // Each later visit does the same until a choice sets the counter to 0 or 100.
        if (g.rateCounter >= 5 && g.rateCounter < 100) {
            g.rateCounter++;
            g.mode = -PuzzleGame.MODE_RATE;
            clearDrift(g);
        }
        else if (g.rateCounter < 100) {
            
            g.rateCounter++;
            storage.saveOptions(ctx);
        }
    }
}
