package at.valtanex.game.me;

import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.lcdui.game.TiledLayer;

/**
 * The game screen. Its thread runs the top loop of a round: network events and keys go to the
 * logic, triggered bombs explode, and the playfield is painted around the own player.
 */
public class ValtaNexCanvas extends Canvas implements Runnable, CommandListener {

	// pause between two passes of the loop in milliseconds
	private static final long FRAME_TIME = 50L;

	// how long an explosion stays on the playfield in milliseconds
	private static final long EXPLOSION_TIME = 500L;

	private Game game;

	private boolean running = true;

	// game action of the last pressed key, until the loop has handled it
	private int pressed;

	// game action of the key held down, 0 once it is released
	private int held;

	// key: bomb, value: its explosion sprites
	private Hashtable flames = new Hashtable();

	// key: bomb, value: the time it exploded
	private Hashtable exploded = new Hashtable();

	/**
	 * Exit reaches commandAction on this canvas, which is its own listener.
	 */
	public ValtaNexCanvas(Game game) {
		this.game = game;
		addCommand(new Command("Exit", Command.EXIT, 0));
		setCommandListener(this);
	}

	public void setRunning(boolean running) {
		this.running = running;
	}

	public void run() {
		Logic logic = game.getLogic();
		while (running) {
			// An event or the tick may end the round, and the midlet then prepares the next one
			// on these players and this map: the pass stops there, so the tick comes last.
			logic.handleEvents();
			if (!running) {
				break;
			}
			handleKeys(logic);
			try {
				explodeBombs(logic);
			} catch (IOException e) {
				Logger.log("explosion failed: " + e.getMessage());
			}
			logic.gameTick();
			repaint();
			try {
				Thread.sleep(FRAME_TIME);
			} catch (InterruptedException e) {
			}
		}
	}

	private void handleKeys(Logic logic) {
		// A press is used in one pass only; without a new press, the held direction keeps moving
		// the player each pass.
		int action = pressed;
		pressed = 0;
		// Fire and the game keys act once per press: a held FIRE falls through to the direction
		// test below and does nothing.
		if (action == FIRE || action == GAME_A || action == GAME_B) {
			logic.actionKey(action);
			return;
		}
		if (action == 0) {
			action = held;
		}
		if (action == UP || action == DOWN || action == LEFT || action == RIGHT) {
			logic.moveKey(action);
		}
	}

	/**
	 * shows the explosion of each triggered bomb: players in its flames die, breakable blocks
	 * are cleared, and the bomb is removed when the explosion is over.
	 */
	private void explodeBombs(Logic logic) throws IOException {
		TiledLayer blocks = game.getMap().getBreakableLayer();
		long now = System.currentTimeMillis();
		for (Enumeration ids = game.getBombs().keys(); ids.hasMoreElements();) {
			Object id = ids.nextElement();
			Bomb bomb = (Bomb) game.getBombs().get(id);
			if (!bomb.isTriggered()) {
				continue;
			}
			// Sprites and start time are set only in the first pass that sees the bomb triggered;
			// later passes reuse them.
			if (flames.get(bomb) == null) {
				flames.put(bomb, bomb.explode());
				exploded.put(bomb, new Long(now));
			}
			Sprite[] sprites = (Sprite[]) flames.get(bomb);
			// Players are checked on every pass while the flames last, so playerDied can get the
			// same player more than once.
			for (int i = 0; i < sprites.length; i++) {
				for (Enumeration players = game.getPlayers().elements(); players.hasMoreElements();) {
					Player p = (Player) players.nextElement();
					if (sprites[i].collidesWith(p, false)) {
						logic.playerDied(p, bomb.getPlayer());
					}
				}
				// Cell under the sprite's top left corner; e.g. x 96 with cells 32 wide gives
				// column 3.
				int col = sprites[i].getX() / blocks.getCellWidth();
				int row = sprites[i].getY() / blocks.getCellHeight();
				// Coordinates are tested for sign separately because division rounds toward zero:
				// x -10 would still give column 0.
				if (sprites[i].getX() >= 0 && sprites[i].getY() >= 0 && col < blocks.getColumns()
						&& row < blocks.getRows()) {
					blocks.setCell(col, row, 0);
				}
			}
			// The explosion stays for at least EXPLOSION_TIME after its first pass; removing these
			// entries also removes it from paint.
			if (now - ((Long) exploded.get(bomb)).longValue() >= EXPLOSION_TIME) {
				game.getBombs().remove(id);
				flames.remove(bomb);
				exploded.remove(bomb);
			}
		}
	}

	protected void paint(Graphics g) {
		GameMap map = game.getMap();
		Player me = game.getPlayer();
		// Centres the view on the middle of the player, not on its top left corner.
		int x = view(me.getX() + Player.PLAYER_WIDTH / 2, getWidth(), map.getWidth());
		int y = view(me.getY() + Player.PLAYER_HEIGHT / 2, getHeight(), map.getHeight());
		g.setColor(0);
		g.fillRect(0, 0, getWidth(), getHeight());
		// Everything below is drawn in map coordinates; the translate at the end leaves the
		// Graphics as it came.
		g.translate(-x, -y);
		// Drawn from the bottom up: layers, bombs, flames, and players on top of all.
		map.getBackgroundLayer().paint(g);
		map.getUnbreakableLayer().paint(g);
		map.getBreakableLayer().paint(g);
		for (Enumeration e = game.getBombs().elements(); e.hasMoreElements();) {
			((Bomb) e.nextElement()).paint(g);
		}
		for (Enumeration e = flames.elements(); e.hasMoreElements();) {
			Sprite[] sprites = (Sprite[]) e.nextElement();
			for (int i = 0; i < sprites.length; i++) {
				sprites[i].paint(g);
			}
		}
		for (Enumeration e = game.getPlayers().elements(); e.hasMoreElements();) {
			((Player) e.nextElement()).paint(g);
		}
		g.translate(x, y);
	}

	/**
	 * the view's left (top) edge that centres the given point, kept within the map
	 */
	private static int view(int centre, int screen, int map) {
		// E.g. centre 300, screen 176, map 288: min(212, 112) gives 112. A map smaller than the
		// screen makes map - screen negative, and max turns it into 0.
		return Math.max(0, Math.min(centre - screen / 2, map - screen));
	}

	protected void keyPressed(int keyCode) {
		// pressed serves one pass of the loop, held lasts until keyReleased.
		pressed = held = getGameAction(keyCode);
	}

	protected void keyReleased(int keyCode) {
		// another key pressed meanwhile stays held
		if (getGameAction(keyCode) == held) {
			held = 0;
		}
	}

	/**
	 * Exit ends the game on this phone; the midlet then returns to its start screen.
	 */
	public void commandAction(Command c, Displayable d) {
		game.stop();
	}
}
