/*
 * Fills a JewelsView's jewel, frame and cursor bitmap fields by decoding drawable resources chosen
 * from the game's field size and block style. Jewel sheets decode with tileOpts, while the four
 * frame edges and the cursor decode with miscOpts, so tiles and the other images can use different
 * decode settings. It must run after fieldSize and blockStyle are set, and each matching call
 * replaces the view's fields with newly decoded bitmaps.
 */
package com.garnobex.jewelspuzzle.lite;

import android.content.Context;
import android.graphics.BitmapFactory;

/**
 * Decodes the sprite set for the current field size into the given JewelsView.
 */
public class BitmapLoader {

    /**
     * Reads the game only for fieldSize and blockStyle, and for a matched size assigns exactly six
     * view fields: one jewel sheet and five misc images.
     */
    public void loadBitmaps(Context ctx, JewelsView view, PuzzleGame game, BitmapFactory.Options tileOpts, BitmapFactory.Options miscOpts) {

        // fieldMedium loads the set-1 images and fieldLarge the set-0 images; any other size
        // decodes nothing and leaves the fields unchanged.
        if (game.fieldSize == PuzzleGame.fieldMedium) {

            // blockStyle 0 picks stone, 1 glass, and any other value flat.
            if (game.blockStyle == 0)
                view.jewelsBitmap = BitmapFactory.decodeResource(ctx.getResources(), R.drawable.jewels1stone, tileOpts);
            else if (game.blockStyle == 1)
                view.jewelsBitmap = BitmapFactory.decodeResource(ctx.getResources(), R.drawable.jewels1glass, tileOpts);
            else
                view.jewelsBitmap = BitmapFactory.decodeResource(ctx.getResources(), R.drawable.jewels1flat, tileOpts);

            // The frame edges and cursor do not depend on blockStyle; only the jewel sheet does.
            view.frameTopBitmap = BitmapFactory.decodeResource(ctx.getResources(), R.drawable.frame1a, miscOpts);
            view.frameLeftBitmap = BitmapFactory.decodeResource(ctx.getResources(), R.drawable.frame1b, miscOpts);
            view.frameRightBitmap = BitmapFactory.decodeResource(ctx.getResources(), R.drawable.frame1c, miscOpts);
            view.frameBottomBitmap = BitmapFactory.decodeResource(ctx.getResources(), R.drawable.frame1d, miscOpts);
            view.cursorBitmap = BitmapFactory.decodeResource(ctx.getResources(), R.drawable.star1, miscOpts);

        }
        else if (game.fieldSize == PuzzleGame.fieldLarge) {

            // Same stone, glass or flat choice as for fieldMedium, taken from the set-0 sheets.
            if (game.blockStyle == 0)
                view.jewelsBitmap = BitmapFactory.decodeResource(ctx.getResources(), R.drawable.jewels0stone, tileOpts);
            else if (game.blockStyle == 1)
                view.jewelsBitmap = BitmapFactory.decodeResource(ctx.getResources(), R.drawable.jewels0glass, tileOpts);
            else
                view.jewelsBitmap = BitmapFactory.decodeResource(ctx.getResources(), R.drawable.jewels0flat, tileOpts);

            view.frameTopBitmap = BitmapFactory.decodeResource(ctx.getResources(), R.drawable.frame0a, miscOpts);
            view.frameLeftBitmap = BitmapFactory.decodeResource(ctx.getResources(), R.drawable.frame0b, miscOpts);
            view.frameRightBitmap = BitmapFactory.decodeResource(ctx.getResources(), R.drawable.frame0c, miscOpts);
            view.frameBottomBitmap = BitmapFactory.decodeResource(ctx.getResources(), R.drawable.frame0d, miscOpts);
            view.cursorBitmap = BitmapFactory.decodeResource(ctx.getResources(), R.drawable.star0, miscOpts);
        }

    }

}
