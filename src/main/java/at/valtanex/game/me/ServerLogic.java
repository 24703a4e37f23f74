package at.valtanex.game.me;

import java.io.IOException;
import java.util.Enumeration;

public class ServerLogic extends Logic
{
	private int living;
	
	public ServerLogic(Game g)
	{
		super(g);
	}
	
	// ---------------------------------- handlings ----------------------------------------------
	
	public void handle(Event e, char eventId, String[] data)
	{
		switch(eventId)
		{
			case Event.JOIN_EVENT:
			{
				// A one-element join is a login challenge from a client; other join events break out
				// and are not passed to super.
				if(data.length==1)
				{
					Logger.log("login challenge event");
					data=login(Long.parseLong(data[0]));
					// A null result means no slot was free; the refusal was already sent by
					// login.
					if(data!=null) super.handle(e,eventId,data);
					return;
				}
				break;
			}
			default:
			{
				// Any id other than a move and a bomb plant is handled locally only. Those two fall
				// through to the next case on purpose.
				if(eventId!=Event.MOVE_PLAYER && eventId!=Event.BOMB_PLANTED)
				{
					super.handle(e,eventId,data);
					return;
				}
			}
			case Event.MOVE_PLAYER:
			case Event.BOMB_PLANTED:
			{
				// Moves and bomb plants are relayed to the other clients before being applied
				// here.
				forward(e);
				super.handle(e,eventId,data);
			}
		}
	}
	
	// ---------------------------------- keys ---------------------------------------------------

	protected void moveKey(int direction)
	{
		super.moveKey(direction);
		// The host's own moves go out directly, as they never arrive as events.
		super.sendMove(direction);
	}
	
	// ---------------------------------- logic --------------------------------------------------
	
	private void forward(Event e)
	{
		try
		{
			networkManager.send(e.getEncoded());
		} catch (IOException ex)
		{
			Logger.log("could not forward event");
		}
	}

	protected void joinPlayer(int id, String name, long challenge)
	{
		super.joinPlayer(id,name,challenge);
		// Every join resends the full id list, so all clients see the same roster.
		sendActive();
		
		if(game.isStarted())
		{
			// A player joining after the start is alive in the round too, unless a lone host's
			// count already made room for him; he is told at once that the game is running.
			if(living<game.getPlayers().size()) living++;
			super.send(Event.GAME_START,null);
		}
	}
	
	protected Bomb plantBomb(Player player, int position, int range)
	{
		Bomb b = super.plantBomb(player,position,range);
		super.sendBombPlant(b,player);
		return b;
	}

	private void sendActive() 
	{
		String[] data=StringUtilities.transformEnumeration(game.getPlayers().keys());
		Logger.log("active player count: "+data.length);
		super.send(Event.PLAYERS_ACTIVE,data);
	}
	
	private final String[] login(long challenge)
	{
		String[] ret=null;
		int playerId=1;
		boolean slotFree=false;
		// Takes the lowest free id in 1..map max; e.g. with 1 and 3 taken, 2 is given.
		for(;playerId<=game.getMap().getMaxPlayers();playerId++)
		{
			if(game.getPlayers().get(IntegerCache.valueOf(playerId))==null)
			{
				slotFree=true;
				break;
			}
		}
		if(slotFree)
		{
			ret=new String[]{String.valueOf(playerId),Player.PLAYER_PREFIX+playerId,String.valueOf(challenge)};
			Logger.log("new player generated: "+ret[0]);
			super.send(Event.JOIN_EVENT,ret);
		}else
		{
			super.send(Event.SERVER_FULL,new String[]{String.valueOf(challenge)});
		}
		return ret;
	}
	
	public void gameTick()
	{
		super.gameTick();
		// The round runs while at least two players are alive; startGame bumps a lone player to 2
		// so this holds.
		if(living>1)
		{
			// check for bombs
			Enumeration bombIds = game.getBombs().keys();
			while(bombIds.hasMoreElements())
			{
				Integer bombId = (Integer)bombIds.nextElement();
				Bomb b = (Bomb) game.getBombs().get(bombId);
				if(!b.isTriggered())
				{
					long planted=b.getTimePlanted();
					
					// A bomb explodes 3000 ms after planting; clients get 'e' before the local
					// explosion.
					if((now-planted)>=Bomb.TRIGGER_DELAY)
					{
						String[] data={String.valueOf(bombId)};
						super.send(Event.BOMB_EXPLODE,data);
						super.explode(bombId,b);
					}
				}
			}
		} else
		{
			Logger.log("########## GAME END ##############");
			// here we finish the game and send the winner
			String[] data=null;
			Player winner = null;
			// With 0 alive no winner exists and 'Z' is sent with null data.
			if(living == 1)
			{
				
				Enumeration playerIds = game.getPlayers().keys();
				while(playerIds.hasMoreElements())
				{
					Integer playerId = (Integer)playerIds.nextElement();
					Player p = (Player)game.getPlayers().get(playerId);
					if(!p.isDead())
					{
						winner=p;
						data = new String[]{String.valueOf(p.getId())};
						Logger.log("AND THE WINNER IS: "+p.getName());
					}
				}
			}else
			{
				Logger.log("NO WINNER");
			}
			super.send(Event.GAME_END,data);
			game.finish(winner);
		}
	}
	
	private void spawnItems()
	{
	}

	public void playerDied(Player victim, Player killer)
	{
		// Only counts a victim still alive, so a repeated death report doesn't lower living twice.
		if(!victim.isDead()) living--;
		super.playerDied(victim,killer);
	}
	
	// ------------------------------------------- game start -------------------------------------------
	
	public void startGame()
	{
		super.startGame();
		
		// Must run after super.startGame so the player table is final.
		living=game.getPlayers().size();
		Logger.log("living players "+living);
		// a lone player must not end the game right away
		if(living==1) living++;
		spawnItems();
		
		Logger.log("sending game start");
		super.send(Event.GAME_START,null);
	}
}
