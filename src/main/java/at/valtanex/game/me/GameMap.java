package at.valtanex.game.me;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.Hashtable;

import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.TiledLayer;

/**
 * represents a game map. 
 * loads itself from the resources.
 * provides access to tile layers for the background and its style (items, size, ...).
 *
 */
public class GameMap {

	// syntax of map files:
	// title <string>
	// size <width>x<height> in #tiles
	// players <max. number of players>
	// map followed by one line per row of tiles
	//	 tiletypes:
	//		.: free
	//		u: unbreakable
	//		b: breakable
	//		number: player spawns
	
	/**
	 * title of the map (for maps menu)
	 */
	private String title;
	/**
	 * layer representing background
	 */
	private TiledLayer backgroundLayer;
	/**
	 * breakable blocks
	 */
	private TiledLayer breakableLayer;
	/**
	 * unbreakable walls
	 */
	private TiledLayer unbreakableLayer;
	/**
	 * spawn areas for players
	 * <pre>
	 * key: integer, playerid
	 * value: int[], x and y pos are contained in this array
	 * </pre>
	 */
	private Hashtable spawns;
	/**
	 * maximum number of allowed players
	 */
	private int maxPlayers;
	/**
	 * max players as defined in the map file, kept no matter how often
	 * maxPlayers is changed
	 */
	private int defaultMaxPlayers;
	/**
	 * filename of resource
	 */
	private String fileName;
	/**
	 * dimensions of map in pixels, delivered by background layer
	 */
	private int width, height;
	/**
	 * amount of x and y tiles of the player playing field
	 */
	private int xTiles, yTiles;

	/**
	 * tile type characters of the map file
	 */	
	private static final char FREE_SPACE = '.';
	private static final char WALL_UNBREAKABLE = 'u';
	private static final char WALL_BREAKABLE = 'b';

	/*
	 * the names of those contants refer to the layer which containes the image
	 * of one tile
	 */
	private static final String PATH_FREESPACE = "/Background.png";
	private static final String PATH_UNBREAKABLE = "/Wall.png";
	private static final String PATH_BREAKABLE = "/Block.png";

	private static Image IMAGE_FREESPACE;
	private static Image IMAGE_UNBREAKABLE;
	private static Image IMAGE_BREAKABLE;
	
	/**
	 * speed of the players on this map
	 */
	private int playerSpeed;

	static {
		// The images load in this order, and a failure is only printed, so the failing image and
		// every image after it stay null.
		try {
			IMAGE_UNBREAKABLE = Image.createImage(PATH_UNBREAKABLE);
			IMAGE_BREAKABLE = Image.createImage(PATH_BREAKABLE);
			IMAGE_FREESPACE = Image.createImage(PATH_FREESPACE);			
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * the maps of the game
	 */
	private static GameMap[] maps = {
			new GameMap(
			/*
			 * classic 4 players map
			 */
					"/MapClassic4P.txt"),
	};
	/**
	 * the current row which is being read from the map file 
	 */
	private int row;

	/**
	 * tokens definition
	 */
	private static final String TOKEN_SIZE = "size";
	private static final String TOKEN_TITLE = "title";
	private static final String TOKEN_PLAYERS = "players";
	private static final String TOKEN_MAP = "map";
	
	/**
	 * creates a new game map; the layers are created when the map is read
	 * @param fileName just the map filename
	 */
	public GameMap(String fileName){
		this.fileName = fileName;
		// Until a title token is read, the file name doubles as the title.
		this.title = this.fileName;
	}
	
	/**
	 * reads a map file from the application resources
	 * @throws IOException
	 */
	public void readMap() throws IOException{
		// Spawns and the row counter are reset on every read. The layers are replaced only when a
		// size token is read.
		spawns = new Hashtable();
		Logger.log("loading map: "+this.fileName);
		DataInputStream in = new DataInputStream(ValtaNexMidlet.class.getResourceAsStream(this.fileName));
		StringBuffer str = new StringBuffer();
		byte [] buffer = new byte[1];
		// i alternates 1, 2, 1, ...: odd tokens are tags and even tokens their values, so every
		// tag and every value must be a single word.
		int i = 1; //index for newly read tokens
		String [] tokens = new String[1];
		row = 0;
		while(true){
			if(in.read(buffer) == -1)break; //end of stream reached
			// Space, CR and LF all end a token, so a map row may not contain spaces. Runs of
			// separators never produce empty tokens.
			switch((char)buffer[0]){
				case ' ':
				case '\n':
				case '\r':
					if(str.length() > 0){
						this.parse(str.toString(), tokens, i);
						str.setLength(0); //clear
						i++;
						if(i>2) i=1;
					}
					break;
				default:
					str.append((char)buffer[0]);
			}
		}
		// A token is parsed only when a separator follows it, so a file must end with a newline or
		// its last row is dropped.
		in.close();

		// width and height stay 0 when the file had no size token.
		if (backgroundLayer != null) {
			width  = backgroundLayer.getWidth(); //width of the background layer which is the total map area
			height = backgroundLayer.getHeight();
		}
		
		Logger.log("title: "+this.title);
		Logger.log("metrics: "+this.width+"x"+this.height);
		Logger.log("maximum players: "+this.maxPlayers);
	}
	
	public static GameMap[] getMaps() {
		return maps;
	}
	
	/**
	 * returns user friendly title of the game
	 * @return
	 */
	public String getTitle(){
		return this.title;
	}
	
	/**
	 * parses a found token according to its meaning, depending on the position in queue
	 * the token before the token will always describe the nature of the token itself, for example:
	 * token[n] = "size" that implicates token[n+1] = "12x14" (=amount of tiles X multiplied with amount of tiles Y).
	 * after the token "map" every token is a whole row of tiles, whose characters are
	 * browsed one by one
	 * @param token the token to process
	 * @param tokens the tokens already read
	 * @param i the index of the current token: describes its meaning
	 */
	private void parse(String token, String [] tokens, int i){
		// After the map tag every token is a row, so size must come before map because rows are
		// written into the layers it creates. Each row needs at least xTiles characters, and extra
		// ones are ignored.
		if(tokens[0] != null && tokens[0].equals(TOKEN_MAP)){
			// from here the token parameter is the row as string like xxx.xu-xxu-.xxx
			// so iterate through the string and fill the layers for this row
		    for(int n=0; n<xTiles; n++){
		    	// Cell value 0 leaves a layer empty and 1 selects its only tile, since each
		    	// layer's image is exactly one tile in size.
		    	switch (token.charAt(n)){
		    		case GameMap.FREE_SPACE:
		    			breakableLayer.setCell(n, row, 0);
		    			unbreakableLayer.setCell(n, row, 0);
		    			break;
		    		case GameMap.WALL_BREAKABLE:
		    			breakableLayer.setCell(n, row, 1);
		    			unbreakableLayer.setCell(n, row, 0);
		    			break;
		    		case GameMap.WALL_UNBREAKABLE:
		    			breakableLayer.setCell(n, row, 0);
		    			unbreakableLayer.setCell(n, row, 1);
		    			break;
		    		default:
		    			// player
		    			Integer playerId = IntegerCache.valueOf(StringUtilities.getNumericValue(token.charAt(n)));
		    			// Any other character is read as a player id, and its wall cells keep
		    			// TiledLayer's initial 0. The spawn is the tile's top-left pixel: column
		    			// 3, row 2 with 16 px tiles gives 48, 32.
		    			int [] pos = new int[2];
		    			pos[0] = n * GameMap.IMAGE_FREESPACE.getWidth();
		    			pos[1] = row * GameMap.IMAGE_FREESPACE.getHeight();
		    			Logger.log("spawn: "+playerId+" at "+pos[0]+", "+pos[1]);
		    			// A repeated id overwrites the earlier spawn for that id.
		    			this.spawns.put(playerId, pos);
		    	}
		    	// The background tile is set under every cell, spawns included.
		    	backgroundLayer.setCell(n, row, 1);
		    }
		    row++;
		}
		else{
			// The map tag is recognised at any position, even or odd.
			if(token.equals(TOKEN_MAP)){
				tokens[0] = token;
			}
			else{
				switch (i){
					case 1:
						// remember the tag, its value follows
						tokens[0] = token;
						break;
					case 2:
						// An unknown tag is skipped together with its value.
						if(tokens[0].equals(TOKEN_SIZE)){
							// The value must look like 12x14, with columns before the x and rows
							// after it.
							xTiles = Integer.parseInt(token.substring(0, token.indexOf("x")));
							yTiles = Integer.parseInt(token.substring(token.indexOf("x")+1));
							/*
							 * dimension of the player area
							 */
							backgroundLayer = new TiledLayer(xTiles, yTiles, GameMap.IMAGE_FREESPACE, 
									GameMap.IMAGE_FREESPACE.getWidth(), GameMap.IMAGE_FREESPACE.getHeight());
							
							// Each layer takes its tile size from its own image, while tile
							// lookups elsewhere use the background's size for all three.
							breakableLayer = new TiledLayer(xTiles, yTiles, GameMap.IMAGE_BREAKABLE,
									GameMap.IMAGE_BREAKABLE.getWidth(), GameMap.IMAGE_BREAKABLE.getHeight());
							
							unbreakableLayer = new TiledLayer(xTiles, yTiles, GameMap.IMAGE_UNBREAKABLE,
									GameMap.IMAGE_UNBREAKABLE.getWidth(), GameMap.IMAGE_UNBREAKABLE.getHeight());
							
						}
						else if(tokens[0].equals(TOKEN_TITLE)){
							this.title = token;
						}
						else if(tokens[0].equals(TOKEN_PLAYERS)){
							// defaultMaxPlayers keeps the file value, because setMaxPlayers
							// changes only maxPlayers.
							this.maxPlayers = Integer.parseInt(token);
							this.defaultMaxPlayers = this.maxPlayers;
						}
						break;
				}
			}
		}
	}
	
	/**
	 * retrieves the max number of players
	 * @return
	 */
	public int getMaxPlayers() {
		return maxPlayers;
	}
	/**
	 * sets a new maximum number of players
	 * @param maxPlayers
	 */
	public void setMaxPlayers(int maxPlayers) {
		this.maxPlayers = maxPlayers;
	}

	/**
	 * @return the playerSpeed
	 */
	public int getPlayerSpeed() {
		return playerSpeed;
	}

	/**
	 * @param playerSpeed the playerSpeed to set
	 */
	public void setPlayerSpeed(int playerSpeed) {
		this.playerSpeed = playerSpeed;
	}

	public TiledLayer getBackgroundLayer(){
		return this.backgroundLayer;
	}
	
	public TiledLayer getBreakableLayer(){
		return this.breakableLayer;
	}
	
	public TiledLayer getUnbreakableLayer(){
		return this.unbreakableLayer;
	}
	
	/**
	 * returns the x position for the given spawn id parameter
	 * @param spawnId the id of the wanted spawn
	 * @return the x pos, if cannot find then RuntimeException is thrown
	 */
	public int getXSpawn(int spawnId){
		// spawns is null before readMap, and an id without a spawn yields null here, so both cases
		// end in a NullPointerException below.
		Object o = spawns.get(IntegerCache.valueOf(spawnId));
		int [] pos = (int [])o;
		return pos[0];
	}
	/**
	 * returns the y position for the given spawn id parameter
	 * @param spawnId the id of the wanted spawn
	 * @return the y pos, if cannot find then RuntimeException is thrown
	 */
	public int getYSpawn(int spawnId){
		Object o = spawns.get(IntegerCache.valueOf(spawnId));
		int [] pos = (int [])o;
		return pos[1];
	}

	public int getWidth() {
		return this.width;
	}

	public int getHeight() {
		return this.height;
	}

	/**
	 * retrieves the number of tiles in x dimension (not pixels)
	 * @return
	 */
	public int getXTiles() {
		return xTiles;
	}

	/**
	 * retrieves the number of tiles in y dimension (not pixels)
	 * @return
	 */
	public int getYTiles() {
		return yTiles;
	}

	/**
	 * returns the max. number of players that is defined within the map file (NOT the runtime properties!)
	 * @return
	 */
	public int getDefaultMaxPlayers() {
		return this.defaultMaxPlayers;
	}
	
}
