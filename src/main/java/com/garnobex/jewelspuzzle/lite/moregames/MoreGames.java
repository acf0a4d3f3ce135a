/*
 * Reads a catalogue of other games from the XML asset moregames/index.txt and loads preview
 * bitmaps for a window of consecutive entries. Only entries whose type matches the filter and
 * whose id differs from this app's name are kept. The constructor parses the catalogue. pickRandom
 * or advanceFrom then set the starting index, and updateIndices fills the following slots,
 * wrapping around the list. reloadImages recycles the old bitmaps and decodes new ones, with a
 * file prefix chosen by sizeIndex. GameList.add applies the filter and precomputes each entry's
 * display name and two-line title from the outer titleLimit.
 */
package com.garnobex.jewelspuzzle.lite.moregames;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.garnobex.jewelspuzzle.lite.GameStorage;
import com.garnobex.jewelspuzzle.lite.PuzzleGame;

import java.io.InputStream;
import java.util.ArrayList;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

public class MoreGames {
	
	/**
	 * Indexed by sizeIndex here and by themeIndex in the panel, so both must be 0 or 1.
	 */
	public static final String[] imagePrefixes = {"med_","large_"};

	public boolean loaded;
	public GameList games;
	
	public Bitmap firstImage;
	public Bitmap secondImage;
	public Bitmap thirdImage;
	public Bitmap fourthImage;
	public Bitmap fifthImage;
	public Bitmap sixthImage;
	public int currentIndex;
	public int secondIndex;
	public int thirdIndex;
	public int fourthIndex;
	public int fifthIndex;
	public int sixthIndex;
	public int sizeIndex;
	public int titleLimit;
	/**
	 * Number of slots in use: the first two are always loaded, and slots three to six only when
	 * imageCount reaches them.
	 */
	public int imageCount;
	public int themeIndex;
	public String appName;
	public String typeFilter;
	
	public MoreGames(Context context,String appName,String typeFilter,int sizeIndex,int themeIndex, int titleLimit,int imageCount){
		this.imageCount = imageCount;
		this.titleLimit = titleLimit;
		this.sizeIndex = sizeIndex;
		this.themeIndex = themeIndex;
		this.appName = appName;
		this.typeFilter = typeFilter;
		loaded = false;
		// Default slots 0 to 5 until a pick or advance recomputes them.
		currentIndex = 0;
		secondIndex = 1;
		thirdIndex = 2;
		fourthIndex = 3;
		fifthIndex =  4;
		sixthIndex = 5;
		// Left null when parsing fails.
		games = parseIndex(context);
	}
	public void recycleImages(){
		if(firstImage != null){firstImage.recycle();}
		if(secondImage != null){secondImage.recycle();}
		if(thirdImage != null){thirdImage.recycle();}
		if(fourthImage != null){fourthImage.recycle();}
		if(fifthImage != null){fifthImage.recycle();}
		if(sixthImage != null){sixthImage.recycle();}
	}
	public void pickRandom(Context context){
		// Picks one of the last imageCount entries: with 10 games and imageCount 2, the random
		// term is 0 or 1, giving index 9 or 8.
		currentIndex = (games.size()-1-(int)(Math.random()*imageCount))%games.size();
		updateIndices(currentIndex);
	}
	public void advanceFrom(Context context,int currentIndex){
		// Wraps past the end: with 5 games, index 4 advances to 0.
		this.currentIndex = (currentIndex+1)%games.size();
		updateIndices(this.currentIndex);
	}
	private void updateIndices(int startingIndex){
		secondIndex = nextIndex(startingIndex);
		// Slots beyond imageCount keep their old values; with few games slots repeat, e.g. 2 games
		// and imageCount 4 give 0, 1, 0, 1.
		if(imageCount >= 3){
			thirdIndex = nextIndex(secondIndex);
		}
		if(imageCount >= 4){
			fourthIndex = nextIndex(thirdIndex);
		}
		if(imageCount >= 5){
			fifthIndex = nextIndex(fourthIndex);
		}
		if(imageCount == 6){
			sixthIndex = nextIndex(fifthIndex);
		}
	}
	private int nextIndex(int prevIndex){
		return (prevIndex+1)%games.size();
	}
	public void reloadImages(Context context,GameStorage gameLoader,PuzzleGame game){
		loadImages(context,gameLoader,game);//gameLoader supplies the decode options
	}
	/**
	 * Each app start tag opens a new entry filled from its attributes, and the matching end tag
	 * passes it to GameList.add, which may drop it. Any exception while reading returns null for
	 * the whole list instead of a partial one.
	 */
	private GameList parseIndex(Context context) {
		GameList games = new GameList();
		try{
			XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
            factory.setNamespaceAware(true);
            XmlPullParser xpp = factory.newPullParser();
			InputStream input = context.getAssets().open("moregames/index.txt");
            boolean success = true;
            xpp.setInput(input, "UTF-8");
            int eventType = xpp.getEventType();
            GameEntry temp = null;
            try{
	            // next() runs before the checks, so the first event handled is the one after the
	            // initial START_DOCUMENT.
	            while (eventType != XmlPullParser.END_DOCUMENT){
	                eventType = xpp.next();
	                if (eventType == XmlPullParser.START_DOCUMENT){}
	                else if (eventType == XmlPullParser.START_TAG){
	               		String typeString = xpp.getName();
	                	if(typeString.equals("app")){
	               			temp = new GameEntry();
	               			for (int i = 0; i < xpp.getAttributeCount(); i++){
	               				String name = xpp.getAttributeName(i);
	               				String value = xpp.getAttributeValue(i);
	               				if(name.equals("id")){temp.id = value;}
					       		if(name.equals("name")){temp.name = value;}
					       		if(name.equals("image")){temp.image = value;}
					       		if(name.equals("type")){temp.type = value;}
					       		if(name.equals("url")){temp.url = value;}
					       		if(name.equals("text")){temp.text = value;}
					       		// A non-numeric version throws, which discards the whole
					       		// catalogue.
					       		if(name.equals("version")){temp.version = Integer.parseInt(value);}}
	                	}
	                }else if(eventType == XmlPullParser.END_TAG){
	                	String tagName = xpp.getName();
	                	if(tagName.equals("app")){games.add(temp);}}}
	                input.close();
            }catch(Exception f){
            	input.close();
            	success = false;}
            if(!success){games = null;}
        }catch(Exception e){
			games = null;}
		return games;}
	private void loadImages(Context context,GameStorage gameLoader,PuzzleGame game)
	{
		// Old bitmaps are recycled first, so the six image fields must not be drawn until decoding
		// finishes.
		recycleImages();
		// The density is set before any decode so that defaultOptions matches the current cell
		// size.
		gameLoader.setDensity(game.cellSize);
		if(games != null){
			{
			try {
				// With sizeIndex 1 and image "a.png" this opens "moregames/large_a.png"; each slot
				// has its own try, so one missing file leaves the others loading.
				InputStream is = context.getAssets().open("moregames/"+ imagePrefixes[sizeIndex] + games.get(currentIndex).image);        			
				firstImage = BitmapFactory.decodeStream(is, null,gameLoader.defaultOptions);
				is.close();
    		} catch (Exception e) {}
    		try {
				InputStream is = context.getAssets().open("moregames/"+ imagePrefixes[sizeIndex] + games.get(secondIndex).image);        			
				secondImage = BitmapFactory.decodeStream(is, null,gameLoader.defaultOptions);
				is.close();
    		} catch (Exception e) {}
    		if(imageCount >= 3){
				try {
					InputStream is = context.getAssets().open("moregames/"+ imagePrefixes[sizeIndex] + games.get(thirdIndex).image);        			
					thirdImage = BitmapFactory.decodeStream(is, null,gameLoader.defaultOptions);
					is.close();
				} catch (Exception e) {}
			}
			if(imageCount >= 4){
				try {
					InputStream is = context.getAssets().open("moregames/"+ imagePrefixes[sizeIndex] + games.get(fourthIndex).image);        			
					fourthImage = BitmapFactory.decodeStream(is, null,gameLoader.defaultOptions);
					is.close();
				} catch (Exception e) {}
			}
			if(imageCount >= 5){
				try {
					InputStream is = context.getAssets().open("moregames/"+ imagePrefixes[sizeIndex] + games.get(fifthIndex).image);        			
					fifthImage = BitmapFactory.decodeStream(is, null,gameLoader.defaultOptions);
					is.close();
				} catch (Exception e) {}
			}
			if(imageCount== 6){
				try {
					InputStream is = context.getAssets().open("moregames/"+ imagePrefixes[sizeIndex] + games.get(sixthIndex).image);        			
					sixthImage = BitmapFactory.decodeStream(is, null,gameLoader.defaultOptions);
					is.close();
				} catch (Exception e) {}
			}
			}
		}
	}
	/**
	 * An inner (non-static) class, so splitTitle can read the enclosing titleLimit.
	 */
	public class GameEntry{
		public String id,name,url,type,image,text,displayName;
		public int version;
		public String titleLine1;
		public String titleLine2;
		public GameEntry(){
			id = "";
			name = "";
			url = "";
			type = "";
			image = "";
			version = 0;
			text = "";
			titleLine1 = "";
			titleLine2 = "";
			displayName = "";}
		/**
		 * Lower-cases every word and then capitalises all but "and", "or", "for" and "of": "jewels
		 * OF the sea" becomes "Jewels of The Sea". Empty parts from doubled spaces are kept as
		 * empty words.
		 */
		public void prepareName(){
			String[] nameParts = name.split(" ");
			StringBuilder sb = new StringBuilder();
			String[] lowerWords = new String[]{"and","or","for","of"};
			for(int i = 0; i < nameParts.length;i++){
				if(i > 0){sb.append(" ");}
				nameParts[i] = nameParts[i].toLowerCase();
				boolean smallWord = false;
				for(int j = 0; j < lowerWords.length;j++){
					if(nameParts[i].equals(lowerWords[j])){
						smallWord = true;
						break;}}
				if(!smallWord && !nameParts[i].isEmpty()){
					String firstLetter = nameParts[i].charAt(0)+"";
					firstLetter = firstLetter.toUpperCase();
					String rest = nameParts[i].substring(1);
					sb.append(firstLetter+rest);
				}else{ sb.append(nameParts[i]);}}// this should be an uncapitalized word
			displayName = sb.toString();}
		/**
		 * Works on the raw name, not displayName. With titleLimit 15, "Bubble Shooter Deluxe" (21
		 * chars) has 3 words; 6+7=13 is below 15, so it becomes "Bubble Shooter" / "Deluxe". Words
		 * after the third are never shown.
		 */
		public void splitTitle(){
			if(name.length() <= titleLimit){//one line
				titleLine1 = name;
				titleLine2 = "";
			}else{//two lines
				String[] words = name.split(" ");
				// A single long word stays on one line even when it exceeds the limit.
				if(words.length == 1){//one line
					titleLine1 = name;
					titleLine2 = "";}
					else
				if(words.length == 2){//two lines
					titleLine1 = words[0];
					titleLine2 = words[1];
				}else if(words.length >= 3){//more than two words
					// The sum leaves out the joining space, so the joined line can reach exactly
					// titleLimit characters.
					if(words[0].length()+words[1].length() < titleLimit){
						titleLine1 = words[0]+" "+words[1];
						titleLine2 = words[2];
					}else{
						if(words[1].length() + words[2].length() < titleLimit){
							titleLine1 = words[0];
							titleLine2 = words[1]+" "+words[2];
						}else{//no better split: first two words, one per line
							titleLine1 = words[0];
							titleLine2 = words[1];}}}}}}
	
	/**
	 * Reads appName and typeFilter from the enclosing MoreGames, so it must be created through
	 * that instance.
	 */
	public class GameList{
		private ArrayList<GameEntry> entries = new ArrayList<GameEntry>();
		public GameList(){}
		public int size() {
			return entries.size();}
		public GameEntry get(int index) {
			return entries.get(index);}	
		public void add(GameEntry entry)
		{
			// Drops this app's own entry and keeps any type when typeFilter is "any". Names are
			// prepared only for kept entries.
			if(!entry.id.equals(appName) && (entry.type.equals(typeFilter) || typeFilter.equals("any")))
			{
				entry.prepareName();
				entry.splitTitle();
				entries.add(entry);
			}
		}
	}
}
