package at.valtanex.game.me;

import java.io.IOException;
import java.util.Enumeration;

import javax.microedition.lcdui.Canvas;

/**
 * database of game states.
 * also provides many of the game logic.
 * also, keyboard input is transformed here.
 *
 */
public abstract class Logic {

	/**
	 * tile states returned by the tile lookups
	 */
	private static final int TILE_FREE = 20;
	private static final int TILE_BREAKABLE = 21;
	private static final int TILE_UNBREAKABLE = 22;
	private static final int TILE_OCCUPIED = 23;

	/**
	 * top level class of the game
	 */
	protected Game game;
	
	/**
	 * cached reference to "me" player getter
	 */
	protected Player me;
	/**
	 * current game tick in milliseconds
	 */
	protected long now;
	/**
	 * the event queue: here, events from the remote side or from local keypresses
	 * are collected.
	 */
	private SynchronizedQueue eventQueue;
	
	/**
	 * reference to the network manager used for sending events
	 */
	protected NetworkManager networkManager = null;
	
	/**
	 * Halves round up toward positive infinity: 2.5 gives 3, 2.4 gives 2, and -2.5 gives -2.
	 */
	protected static final int round(double d) {
		  double dAbs = Math.floor(d);
		  double dDif =  d - dAbs;
		  return  dDif >=0.5 ?  (int)(dAbs + 1.0) : (int)(dAbs);
	}

	public Logic(Game game){
		this.game = game;
		this.eventQueue = Event.getEventQueue();
		this.networkManager = game.getNetworkManager();
		// send uses the network manager without a check, so a Logic cannot be built without one.
		if(this.networkManager == null) throw new RuntimeException("no network manager");
	}

	/**
	 * removes all events from queue and processes them
	 */
	protected void handleEvents(){
		// Drains everything queued so far. If one event throws, the events after it stay queued,
		// and a NullPointerException is rethrown as a plain RuntimeException carrying only its
		// message.
		while(!this.eventQueue.isEmpty()){
			Event e = (Event)eventQueue.remove();
			try{
				handle(e, e.getID(), e.getData());
			}
			catch(NullPointerException nex){
				Logger.log("Null Pointer in game handling");
				nex.printStackTrace();
				throw new RuntimeException(nex.getMessage());
			}
		}
	}
	
	public void handle(Event e, char eventId, String [] data){
		switch(eventId){
			case Event.JOIN_EVENT:
				// Join data is id, name and challenge.
				this.joinPlayer(Integer.parseInt(data[0]), data[1], Long.parseLong(data[2]));
				break;
			case Event.LEAVE_EVENT:
				Integer id = Integer.valueOf(data[0]);
				removePlayer(id);
				break;
			case Event.MOVE_PLAYER:
				// The numbers are parsed before the player is checked, so malformed data throws
				// even for an unknown player. Moves of unknown players are ignored.
				Player p = this.getPlayerForString(data[0]);
				int x = Integer.parseInt(data[1]);
				int y = Integer.parseInt(data[2]);
				int direction = Integer.parseInt(data[3]);
				if(p != null)
					this.movePlayer(p, x, y, direction);
				break;
			case Event.BOMB_PLANTED:
				p = this.getPlayerForString(data[0]);
				// The local player's own plant is skipped because plantBomb already ran locally.
				// An id outside 0 .. xTiles*yTiles-1 is dropped, which keeps the tile lookup
				// inside the layers.
				if(p != null && p != me){
					int posId = Integer.parseInt(data[1]);
					int range = Integer.parseInt(data[2]);
					GameMap map = this.game.getMap();
					if(posId >= 0 && posId < map.getXTiles() * map.getYTiles())
						this.plantBomb(p, posId, range);
				}
				break;
			default:
				throw new RuntimeException("unknown event #"+e.getID()+" : "+e.getEncoded());
		}
	}
		
	/**
	 * retrieves the player object for the given string parameter
	 * @param playerId which must contain a valid integer object
	 * @return the player for the requested id
	 */
	protected Player getPlayerForString(String playerId){
		return (Player)this.game.getPlayers().get(IntegerCache.valueOf(playerId));
	}
	
	/**
	 * removes the given player identified by its id from internal hashtable
	 * @param id the id of the player to remove. also used as key for storing in hashtable
	 */
	protected void removePlayer(Integer id){
		this.game.getPlayers().remove(id);
	}
	
	/**
	 * adds a new net player with the given parameters to the players list
	 * @param id
	 * @param name
	 * @param challenge
	 */
	protected void joinPlayer(int id, String name, long challenge){
		Player newPlayer;
		Logger.log("create new player: "+id);
		newPlayer = new Player(id);
		newPlayer.setName(name);
		this.game.getPlayers().put(IntegerCache.valueOf(id), newPlayer);		
		// a player joining a running round starts at his spawn, as startGame placed the others
		if(game.isStarted()) spawnPlayer(newPlayer);
		// TODO: challenge
	}
	
	/**
	 * moves the given player to the new location, which is x:y
	 * @param p
	 * @param x
	 * @param y
	 * @param direction
	 */
	protected final void movePlayer(Player p, int x, int y, int direction){
		p.setPosition(x, y);
		p.setDirection(direction);
	}

	/**
	 * moves the player into the given direction if possible.
	 * if not, stops displacement at nearest possible point
	 * @param direction
	 */
	protected void moveKey(int direction){
		boolean dirChange;
		if(this.me == null){
			Logger.log("cannot move myself");
			return;
		}
		dirChange = me.getDirection() != direction;
		if(dirChange) Logger.log("direction change!");
		
		boolean bound;
		int newX = me.getX();
		int newY = me.getY();
		switch(direction){
			case Canvas.LEFT: newX -= me.getSpeed(); break;
			case Canvas.RIGHT: newX += me.getSpeed(); break;
			case Canvas.UP: newY -= me.getSpeed(); break;
			case Canvas.DOWN: newY += me.getSpeed(); break;
			default:
				throw new RuntimeException("unknown move");
		}
		// The whole sprite must stay inside the map, with x from 0 to width - PLAYER_WIDTH. A step
		// that would cross an edge is dropped whole, not shortened.
		bound = newX < 0 || newX > game.getMap().getWidth() - Player.PLAYER_WIDTH || newY < 0 || newY > game.getMap().getHeight() - Player.PLAYER_HEIGHT;
		if(!bound){	
			// The direction is stored with the trial move, so even a blocked move turns the
			// player.
			int [] old = new int[]{me.getX(), me.getY()};
			movePlayer(this.me, newX, newY, direction);			
			
			// Dead players skip collision handling. On a hit the player returns to the old
			// position this tick, but the cross axis snaps to the tile lane if that lane is free,
			// which lets the next step pass between walls.
			if(this.isCollision() && !me.isDead()) {
				// 1st strategy: boundary adjustment
				int [] pos = getTargetForPosition(old[0], old[1], Player.PLAYER_WIDTH);
				switch(direction){
					case Canvas.UP:
					case Canvas.DOWN:
						// now check the x also to get the 'x snapping'
						movePlayer(me, pos[1], newY, direction);
						if(!isCollision()) old[0] = pos[1];
						break;
					default:
						movePlayer(me, newX, pos[2], direction);
						if(!isCollision()) old[1] = pos[2];
						break;
				}
				// 2nd strategy: back-off with snapping
				movePlayer(me, old[0], old[1], direction);
			}			
		}
		else{
			Logger.log("i'm touching the voiiid: "+newX+":"+newY);
		}
	}
	/**
	 * sends the movement event across the network, but only if the position changed.
	 * the current coordinates are packed into one key: x, y and direction in their own bits
	 * @param direction
	 */
	protected final void sendMove(int direction){
		// This value only detects changes, e.g. x 3, y 2, direction 1 gives 196608 + 32 + 1 =
		// 196641. The fields stay apart while y is below 4096 and the direction below 16, which
		// holds for the Canvas direction actions.
		int position = (me.getX() << 16) + (me.getY() << 4) + direction;
		if(me.getLastPosition() != position){
			me.setLastPosition(position);
			String [] data = new String[]{
					String.valueOf(me.getId()),
					String.valueOf(me.getX()),
					String.valueOf(me.getY()),
					String.valueOf(direction)
				};
			this.send(Event.MOVE_PLAYER, data);
		}
	}
	
	/**
	 * sends the bomb plant event with the given bomb values
	 * ONLY ON LOCAL SIDE! bombs of remote players must NOT generate events
	 * @param bomb
	 * @param player
	 */
	protected final void sendBombPlant(Bomb bomb, Player player){
		// A null bomb is what plantBomb returns when nothing was planted.
		if(bomb == null || player != me) return;
		String [] data = new String[]{
			String.valueOf(player.getId()),
			String.valueOf(bomb.getPositionId()),
			String.valueOf(bomb.getExplosionRange())
		};
		this.send(Event.BOMB_PLANTED, data);
	}


	/**
	 * checks whether the player at his current position collides with the tile next to him
	 * in his direction or with a wall
	 * @return
	 */
	private boolean isCollision(){		
		// Only the tile ahead is examined, and only when the sprite reaches past its snapped tile,
		// so a player can walk off a bomb on his own tile. Walls count through pixel-level
		// collision with the wall layers, and bombs through the tile type.
		int [] playerPos = getTargetForPosition(me.getX(), me.getY(), Player.PLAYER_WIDTH);
		int [] pos = null;
		int dx = 0, dy = 0;
		boolean check = false;
		switch(me.getDirection()){
			case Canvas.UP:
				if(playerPos[2] > me.getY()){
					dy = -game.getMap().getBackgroundLayer().getCellHeight();
					if(playerPos[2] + dy > -game.getMap().getBackgroundLayer().getCellHeight()/2)
						check = true;
				}
				break;
			case Canvas.LEFT:
				if(playerPos[1] > me.getX()){
					dx = -game.getMap().getBackgroundLayer().getCellWidth(); 
					if(playerPos[1] + dx > -game.getMap().getBackgroundLayer().getCellWidth()/2)
						check = true;
				}		
				break;
			case Canvas.RIGHT:
				int w = game.getMap().getBackgroundLayer().getCellWidth();
				if((playerPos[1] + w) < me.getX() + Player.PLAYER_WIDTH){
					dx = w;
					if(playerPos[1] + dx < game.getMap().getBackgroundLayer().getWidth() + 
							game.getMap().getBackgroundLayer().getCellHeight()/2)
						check = true;
				}
				break;
			case Canvas.DOWN:
				/*
				 * the player is higher than a tile, so his height is taken
				 * into account when checking the tile below him
				 */ 
				int h = game.getMap().getBackgroundLayer().getCellHeight();
				if(playerPos[2] + h < me.getY() + Player.PLAYER_HEIGHT){
					dy = h;
					if(playerPos[2] + dy < game.getMap().getBackgroundLayer().getHeight() + 
							game.getMap().getBackgroundLayer().getCellHeight()/2)
						check = true;
				}
				break;
		}
		// The bound checks keep the neighbouring cell inside the map, with half a cell of leeway
		// for rounding.
		if(check)
			pos = getTargetForPosition(playerPos[1] + dx, playerPos[2] + dy, Player.PLAYER_WIDTH);
		else{
			pos = new int[]{0, 0, 0, TILE_FREE};
		}
		if(pos != null && pos[3] != TILE_OCCUPIED && !me.collidesWith(game.getMap().getBreakableLayer(), true)
				&& !me.collidesWith(game.getMap().getUnbreakableLayer(), true))
			return false;
		return true;
	}
	
	/**
	 * causes an "action" to be performed.
	 * 
	 * @param actionId the id of the action which should be performed
	 */
	protected void actionKey(int actionId){
		if(me.isDead()) return;
		switch(actionId){
			case Canvas.FIRE:
			case Canvas.GAME_A: // code for 'a'
				// The 0 is ignored for the local player, because plantBomb takes his tile from his
				// position.
				plantBomb(this.me, 0, this.me.getBombsRange());
				break;
			case Canvas.GAME_B: // code for 'b'
				// Game B refills all bombs at once.
				this.timeBomb(this.me);
				break;
		}
	}
	

	/**
	 * gives the player back his maximum number of bombs
	 */
	protected void timeBomb(Player player){	
		player.setBombs(player.getMaxBombs());
	}
	
	/**
	 * Plants only if the player has bombs left and the tile is free, then uses up one bomb. The
	 * bomb is stored under its position id, so a tile holds at most one bomb. Returns null when
	 * nothing was planted.
	 */
	protected Bomb plantBomb(Player player, int playerTile, int range){
		Bomb bomb = null;
		int canPlant = player.getBombs();
		if(canPlant > 0){
			int [] pos;
			if(player == me) pos = getTargetForPosition(me.getX(), me.getY(), Bomb.BOMB_WIDTH);
			else pos = getPositionForTarget(playerTile, Bomb.BOMB_WIDTH);
			Logger.log("bomb plant: "+pos[0]+":"+pos[1]+":"+pos[2]);
			if(pos[3] == TILE_FREE){
				player.setBombs(canPlant-1);
				bomb = new Bomb();
				bomb.setPositionId(pos[0]);
				bomb.setPosition(pos[1], pos[2]); // automatic align currently necessary
				bomb.setPlayer(player);
				bomb.setTimePlanted(System.currentTimeMillis());
				bomb.setExplosionRange(range);
				this.game.getBombs().put(IntegerCache.valueOf(pos[0]), bomb);
			}else Logger.log("cannot plant. not free");
		}
		return bomb;
	}
	
	/**
	 * returns the target id and the target position for any given player position assuming that the target items
	 * must snap to tiles.
	 *
	 * Returns:
	 * 	new int[]{positionId, x, y, tileType}
	 * 	
	 * @param x the x position of the player and the reference for the target
	 * @param y the y position of the player (and so on..)
	 * @return the target position coordinates
	 */
	private final int [] getTargetForPosition(int x, int y, int spriteWidth){
		/*
		 *	the background layer has the same width than each of the others,
		 * 	so use it as a reference
		 */
		GameMap m = game.getMap();
		int w = m.getWidth();
		int h = m.getHeight();
		int tX = m.getXTiles();
		int tY = m.getYTiles();
		// center the sprite horizontally within the tile
		int offsetX = (w / tX - spriteWidth) / 2;
		// Gives the nearest column after removing the centering offset. With width 240, 15 tiles
		// and sprite 12 the offset is 2, so x 37 gives 35*15/240 = 2.19, column 2, returned x 34.
		// Rows carry no offset.
		int colId = round((double)(x - offsetX) * tX / w);
		int rowId = round((double)y * tY / h);
		return getTileInfo(colId, rowId, offsetX);
	}
	
	/**
	 * returns the id, x and y pos, and the tile type of the given cell
	 * @param cellX
	 * @param cellY
	 * @param xOffset
	 */
	private final int [] getTileInfo(int cellX, int cellY, int xOffset){
		// The id is row-major: cell 2, 3 with 15 columns is 47. Type precedence is breakable, then
		// unbreakable, then bomb, then free. Cells must lie inside the layers.
		int [] ret = new int[4];
		GameMap m = game.getMap();
		int w = m.getWidth();
		int h = m.getHeight();
		int tX = m.getXTiles();
		int tY = m.getYTiles();
		ret[0] = cellX + cellY * tX; // positionId
		ret[1] = cellX * w / tX  + xOffset;
		ret[2] = cellY * h / tY;
		if(m.getBreakableLayer().getCell(cellX, cellY) == 1){
			Logger.log("plant: breakable");
			ret[3] = TILE_BREAKABLE;
		}else if(m.getUnbreakableLayer().getCell(cellX, cellY) == 1){
			Logger.log("plant: unbreakable");
			ret[3] = TILE_UNBREAKABLE;
		}else if(game.getBombs().get(IntegerCache.valueOf(ret[0])) != null){
			Logger.log("plant: occupied");
			ret[3] = TILE_OCCUPIED;
		}else
			ret[3] = TILE_FREE;
		return ret;
	}
	
	/**
	 * returns the tile info of the given position id, with the position of the top left
	 * corner of a sprite on it
	 * @param positionId
	 * @return
	 */
	private final int [] getPositionForTarget(int positionId, int spriteWidth){
		GameMap m = game.getMap();
		int tX = m.getXTiles();
		int w = m.getWidth();
		// This inverts the row-major id: 47 with 15 columns is column 2, row 3.
		int x = positionId % tX;
		int y = positionId / tX;
		int offsetX = (w / tX - spriteWidth) / 2;
		return getTileInfo(x, y, offsetX);
	}

	/**
	 * explodes the given bomb: its owner may plant a new bomb and the bomb is triggered
	 * @param bombId the id of the bomb
	 * @param b the bomb object in question of explosions
	 */
	public void explode(Integer bombId, Bomb b){
		Logger.log("explode: "+bombId);

		// The owner's count rises on every call, while triggered is only ever switched on.
		Player p = b.getPlayer();
		// player can plant new bomb now
		if(p != null)
			p.setBombs(p.getBombs()+1);
		if(!b.isTriggered())
			b.setTriggered(true);
	}
	
	/**
	 * updates the current game tick
	 */
	public void gameTick(){	
		// All per-tick logic reads this one timestamp.
		now = System.currentTimeMillis();
	}
	
	/**
	 * spawns the player. to do this is it neccessary that the game map is initialized
	 * as this is the source of all spawn points
	 * @param player which is to add to the playfield
	 */
	public final void spawnPlayer(Player player){
		Logger.log("player "+player.getId()+" spawned");
		// Needs readMap to have run and the map to hold a spawn for this id.
		int spawnX = this.game.getMap().getXSpawn(player.getId());
		int spawnY = this.game.getMap().getYSpawn(player.getId());
		player.setPosition(spawnX, spawnY);
	}
	
	/**
	 * starts the game. players are placed onto the current map
	 */
	public void startGame(){
		this.me = game.getPlayer();
		if(this.me == null) throw new RuntimeException("don't know my player id");
		Logger.log("######### GAME STARTED AS PLAYER "+me.getId()+" #########");
		// Every player goes to his spawn, me included, and me must be known first.
		for(Enumeration i=game.getPlayers().keys(); i.hasMoreElements();){
			Player p = (Player)game.getPlayers().get(i.nextElement());
			spawnPlayer(p);
		}
	}
	
	/**
	 * is called when the given victim must be killed. updates frags and deaths.
	 * @param victim the sufferer of this fact, he was subject of kill
	 * @param killer who killed the player
	 */
	public void playerDied(Player victim, Player killer){
		// An already dead victim returns here, so each death is counted once. A suicide costs a
		// frag. In the other branch the killer must not be null.
		if(victim.isDead())
			return;
		victim.setDead(true);
		if(killer == victim){
			killer.setFrags(killer.getFrags()-1);
			killer.setDeaths(killer.getDeaths()+1);
			if(killer == me)
				Logger.log("damn shit, i killed myself");
			else
				Logger.log("haha, "+killer.getName()+" nuked himself!!");
		}else{
			victim.setDeaths(victim.getDeaths()+1);
			killer.setFrags(killer.getFrags()+1);
			Logger.log(victim.getName()+" nuked by "+killer.getName());
		}
		if(me == victim) me.setSpeed(16);
	}
	
	/**
	 * encodes the given event data into an event and sends it
	 *  
	 * @param eventId
	 * @param data
	 */
	protected void send(char eventId, String [] data){
		try{
			// A failed send becomes a RuntimeException, so callers see it unchecked.
			this.networkManager.send(Event.encode(eventId, data));
		}
		catch(IOException ioex){
			Logger.log("IOException in send");
			ioex.printStackTrace();
			throw new RuntimeException("send failed: "+ioex.getMessage());
		}
	}
}
