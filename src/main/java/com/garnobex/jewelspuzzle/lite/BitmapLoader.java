package com.garnobex.jewelspuzzle.lite;

import android.content.Context;
import android.graphics.BitmapFactory;

/**
 * Decodes the sprite set for the current field size into the given JewelsView.
 */
public class BitmapLoader {

    public void loadBitmaps(Context ctx, JewelsView decoder, PuzzleGame state, BitmapFactory.Options tileOpts, BitmapFactory.Options miscOpts) {

        // fieldMedium loads the set-1 images and fieldLarge the set-0 images; any other size decodes
        // nothing and leaves the fields unchanged.
        if (state.fieldSize == PuzzleGame.fieldMedium) {

            // blockStyle 0 picks stone, 1 glass, and any other value flat.
            if (state.blockStyle == 0)
                decoder.backgroundImage = BitmapFactory.decodeResource(ctx.getResources(), R.drawable.jewels1stone, tileOpts);
            else if (state.blockStyle == 1)
                decoder.backgroundImage = BitmapFactory.decodeResource(ctx.getResources(), R.drawable.jewels1glass, tileOpts);
            else
                decoder.backgroundImage = BitmapFactory.decodeResource(ctx.getResources(), R.drawable.jewels1flat, tileOpts);

            // Frame and star images use miscOpts; only the jewel sheet uses tileOpts.
            decoder.boardTile = BitmapFactory.decodeResource(ctx.getResources(), R.drawable.frame1a, miscOpts);
            decoder.selectionFrame = BitmapFactory.decodeResource(ctx.getResources(), R.drawable.frame1b, miscOpts);
            decoder.hintIcon = BitmapFactory.decodeResource(ctx.getResources(), R.drawable.frame1c, miscOpts);
            decoder.borderTile = BitmapFactory.decodeResource(ctx.getResources(), R.drawable.frame1d, miscOpts);
            decoder.cursorBitmap = BitmapFactory.decodeResource(ctx.getResources(), R.drawable.star1, miscOpts);

        }
        else if (state.fieldSize == PuzzleGame.fieldLarge) {

            if (state.blockStyle == 0)
                decoder.backgroundImage = BitmapFactory.decodeResource(ctx.getResources(), R.drawable.jewels0stone, tileOpts);
            else if (state.blockStyle == 1)
                decoder.backgroundImage = BitmapFactory.decodeResource(ctx.getResources(), R.drawable.jewels0glass, tileOpts);
            else
                decoder.backgroundImage = BitmapFactory.decodeResource(ctx.getResources(), R.drawable.jewels0flat, tileOpts);

            decoder.boardTile = BitmapFactory.decodeResource(ctx.getResources(), R.drawable.frame0a, miscOpts);
            decoder.selectionFrame = BitmapFactory.decodeResource(ctx.getResources(), R.drawable.frame0b, miscOpts);
            decoder.hintIcon = BitmapFactory.decodeResource(ctx.getResources(), R.drawable.frame0c, miscOpts);
            decoder.borderTile = BitmapFactory.decodeResource(ctx.getResources(), R.drawable.frame0d, miscOpts);
            decoder.cursorBitmap = BitmapFactory.decodeResource(ctx.getResources(), R.drawable.star0, miscOpts);
        }

    }

}
