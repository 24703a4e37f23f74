/*
 * Represents one player as an animated sprite cut from a per-player sheet, together with that
 * player's bomb supply, explosion range, speed and score counters. A static initializer loads
 * sheets /Player1.png to /Player4.png once. It also keeps each sheet's first 21x32 tile as a front
 * view. Each constructed player starts its own Timer task, which every 100 ms moves the sprite
 * frame within the row for the current direction. The game sets that direction through
 * setDirection. revitalize restores the per-round values, while deaths, frags, maxBombs and the
 * name carry over.
 */
package at.valtanex.game.me;

import java.io.IOException;
import java.util.Timer;
import java.util.TimerTask;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public class Player extends Sprite
{
	public static final int PLAYER_WIDTH=21;
	public static final int PLAYER_HEIGHT=32;

	public static final int DEFAULT_SPEED=4;

	public static final String PLAYER_PREFIX="Player-";
	public static final int MAX_PLAYERS=4;

	/**
	 * Indexed by id-1; an entry stays null if its sheet failed to load.
	 */
	private static Image[] IMAGES=null;

	/**
	 * Top-left tile of each sheet, which is frame 0, the first DOWN frame.
	 */
	private static Image[] FRONT_VIEW_IMAGES=null;
	
	private int id;
	private String name;
	private int speed = DEFAULT_SPEED;
	private int currentDirection;
	/**
	 * bombs is the current supply; both the constructor and revitalize refill it to maxBombs.
	 */
	private int maxBombs=5,bombs;
	private int lastPosition;
	private int bombsRange;
	private int deaths,frags;

	private boolean dead;

	/**
	 * Valid ids run 1 to MAX_PLAYERS; 0 or 5 throws ArrayIndexOutOfBoundsException.
	 */
	public static Image getFrontViewImage(int id)
	{
		return FRONT_VIEW_IMAGES[id-1];
	}

	static
	{
		IMAGES=new Image[MAX_PLAYERS];
		FRONT_VIEW_IMAGES=new Image[MAX_PLAYERS];
		for(int i=1;i<=MAX_PLAYERS;i++)
		{
			try
			{
				Logger.log("loading image");
				IMAGES[i-1]=Image.createImage("/Player"+i+".png");
				//front picture
				FRONT_VIEW_IMAGES[i-1]=Image.createImage(IMAGES[i-1],0,0,PLAYER_WIDTH,PLAYER_HEIGHT,Sprite.TRANS_NONE);
			} catch (IOException e)
			{
				Logger.log("could not create image for player: "+i);
			}
		}
	}

	public Player(int id)
	{
		// The id selects the sheet, which is cut into 21x32 frames; an id outside 1 to 4 throws
		// before any field is set.
		super(IMAGES[id-1],PLAYER_WIDTH,PLAYER_HEIGHT);
		this.id=id;
		this.name=PLAYER_PREFIX+id;

		this.bombs=maxBombs;
		this.bombsRange=Bomb.DEFAULT_EXPLOSION_RANGE;

		// DOWN matches frame 0 in the animation task, so the first frame shown fits the
		// start direction.
		this.currentDirection=Canvas.DOWN;
		Timer animation = new Timer();
		// Runs at once and then every 100 ms on the Timer's own thread, so one 4-frame walk cycle
		// lasts 400 ms.
		animation.schedule(new PlayerAnimationTask(this),0,100);

	}

    private static class PlayerAnimationTask extends TimerTask
    {
        private Player player;
        /**
         * Seeded from the player so the first run counts as no direction change and just advances
         * the frame.
         */
        private int lastDirection;

        public PlayerAnimationTask(Player player)
        {
            this.player=player;
            lastDirection=player.getDirection();
        }
        public void run() 
        {
            // each direction owns a row of 4 frames
            if(player.getDirection()!=lastDirection)
            {
                // On a direction change, jump to the first frame of that direction's row: DOWN
                // gives 0, LEFT 4, UP 8, RIGHT 12. Any other value keeps the current frame.
                if(player.getDirection()==Canvas.DOWN) player.setFrame(0);
                else if(player.getDirection()==Canvas.LEFT) player.setFrame(4);
                else if(player.getDirection()==Canvas.UP) player.setFrame(8);
                else if(player.getDirection()==Canvas.RIGHT) player.setFrame(12);
            }else
            {
                // Wrap within the row: frame 7 (7%4==3) goes back to 4, so the cycle stays
                // 4,5,6,7.
                if(player.getFrame()%4==3) player.setFrame(player.getFrame()-3);
                else player.nextFrame();
            }

            // Stored so that the next run can tell a direction change from a steady walk.
            lastDirection=player.getDirection();
        }
    }

	public void revitalize()
	{
		this.bombs=maxBombs;
		this.bombsRange = Bomb.DEFAULT_EXPLOSION_RANGE;
		this.dead=false;
		this.speed=DEFAULT_SPEED;
	}
	
	public int getSpeed()
	{
		return speed;
	}

	public void setSpeed(int speed)
	{
		this.speed = speed;
	}

	public int getMaxBombs()
	{
		return maxBombs;
	}

	/**
	 * Leaves the current supply alone; the new maximum is only applied by the next revitalize.
	 */
	public void setMaxBombs(int maxBombs)
	{
		this.maxBombs = maxBombs;
	}
	
	public int getBombs()
	{
		return bombs;
	}

	public void setBombs(int bombs)
	{
		this.bombs=bombs;
	}

	public int getId()
	{
		return id;
	}
	
	public void setDirection(int direction)
	{
		this.currentDirection=direction;
	}
	
	public int getDirection()
	{
		return this.currentDirection;
	}

	public void setName(String name)
	{
		this.name=name;
	}

	public String getName()
	{
		return name;
	}

	public int getLastPosition()
	{
		return lastPosition;
	}

	public void setLastPosition(int lastPosition)
	{
		this.lastPosition=lastPosition;
	}
	
	public void setBombsRange(int bombsRange)
	{
		this.bombsRange = bombsRange;
	}

	public int getBombsRange()
	{
		return bombsRange;
	}

	public int getDeaths()
	{
		return deaths;
	}

	public void setDeaths(int deaths)
	{
		this.deaths=deaths;
	}

	public int getFrags()
	{
		return frags;
	}

	public void setFrags(int frags)
	{
		this.frags=frags;
	}

	public boolean isDead()
	{
		return dead;
	}

	/**
	 * Plays the kill sound on every call, setDead(false) included.
	 */
	public void setDead(boolean dead)
	{
		Media.playKillSound();
		this.dead = dead;
	}
}
