package at.valtanex.game.me;

import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * Sprite showing a bomb and building its explosion. The explosion image is split into three
 * equal-width frames, and the shared images are loaded once per class.
 */
public class Bomb extends Sprite {

	public static int BOMB_WIDTH;
	public static int BOMB_HEIGHT;

	public final static long TRIGGER_DELAY = 3000L;

	public final static int DEFAULT_EXPLOSION_RANGE = 3;

	private final static String IMAGE_PATH = "/Bomb.png";
	private final static String IMAGE_PATH_EXPLOSION = "/Explosion.png";

	private static Image IMAGE_EXPLOSION;

	private static Image IMAGE_BOMB = null;

	private static Image IMAGE_UP = null;
	private static Image IMAGE_LEFT = null;
	private static Image IMAGE_RIGHT = null;
	private static Image IMAGE_DOWN = null;

	static {
		try {
			IMAGE_BOMB = Image.createImage(IMAGE_PATH);
			// Both sizes come from the image height, so bomb cells are treated as square.
			Bomb.BOMB_WIDTH = Bomb.BOMB_HEIGHT = IMAGE_BOMB.getHeight();

			IMAGE_EXPLOSION = Image.createImage(IMAGE_PATH_EXPLOSION);

			// Every direction reuses the same explosion strip, turned with a transform. The frame
			// order therefore changes with the rotation, which is why explode() uses different end
			// frames for each arm.
			IMAGE_RIGHT = Image.createImage(IMAGE_EXPLOSION, 0, 0,
					IMAGE_EXPLOSION.getWidth(), IMAGE_EXPLOSION.getHeight(),
					Sprite.TRANS_NONE);
			IMAGE_LEFT = Image.createImage(IMAGE_EXPLOSION, 0, 0,
					IMAGE_EXPLOSION.getWidth(), IMAGE_EXPLOSION.getHeight(),
					Sprite.TRANS_ROT180);
			IMAGE_DOWN = Image.createImage(IMAGE_EXPLOSION, 0, 0,
					IMAGE_EXPLOSION.getWidth(), IMAGE_EXPLOSION.getHeight(),
					Sprite.TRANS_ROT90);
			IMAGE_UP = Image.createImage(IMAGE_EXPLOSION, 0, 0,
					IMAGE_EXPLOSION.getWidth(), IMAGE_EXPLOSION.getHeight(),
					Sprite.TRANS_ROT270);

		} catch (IOException e) {
			// If loading fails, the images stay null, and a later Bomb or explode() would have no
			// image to build from.
			Logger.log("bomb/explosion images could not be created");
		}
	}

	private Player player = null;

	private int positionId;

	private long timePlanted;

	private boolean isTriggered;

	private int explosionRange = DEFAULT_EXPLOSION_RANGE;

	/**
	 * The frame size is fixed at 32x32 and does not use BOMB_WIDTH. The plant sound plays each
	 * time a Bomb is constructed.
	 */
	public Bomb() {
		super(Bomb.IMAGE_BOMB, 32, 32);

		Media.playBombSound();

	}

	/**
	 * Creates an array of sprites in the exploded state.
	 * 
	 * @return the explosion sprites
	 * @throws IOException
	 */
	public Sprite[] explode() throws IOException {

		// Builds one centre sprite plus four arm sprites for each range step. For example, range 3
		// gives 1 + 4*3 = 13 sprites.
		Logger.log("bomb explode");
		Vector sprites = new Vector();

		// Each frame is one third of the strip width. Frame 1 is the centre piece.
		Sprite middle = new Sprite(IMAGE_EXPLOSION, IMAGE_EXPLOSION.getWidth() / 3,
				IMAGE_EXPLOSION.getHeight());
		middle.setPosition(getX(), getY());
		middle.setFrame(1);
		sprites.addElement(middle);

		Logger.log("UP = 1 DOWN = 6 LEFT = 2 RIGHT = 5");

		// i is the distance in cells from the centre. Arm sprites are offset by i times the
		// sprite's own width or height.
		for (int i = 1; i <= explosionRange; i++) {

			int direction = Canvas.UP;
			Sprite sprite;

			// direction cycles UP -> RIGHT -> DOWN -> LEFT -> UP. The loop ends when it returns to
			// UP, so each range step adds exactly four sprites in the order up, right, down, left.
			do {
				sprite = null;

				StringBuffer string = new StringBuffer();
				string.append("Explosion-sprite: Distance to middle: ").append(i).append("; Direction: ").append(direction);
				
				Logger.log(string.toString());

				if (direction == Canvas.UP) {
					// draw peak in the negative y axis

					sprite = new Sprite(IMAGE_UP, IMAGE_EXPLOSION.getWidth() / 3,
							IMAGE_EXPLOSION.getHeight());
					sprite.setPosition(getX(), getY() - (sprite.getHeight() * i));

					direction = Canvas.RIGHT;

					// Only the outermost cell (i == explosionRange) gets the tip frame. Cells
					// closer in get the straight segment.
					if (i == explosionRange) {
						// end. drawn the spire
						sprite.setFrame(0);
					} else {
						sprite.setFrame(2);
					}

				} else if (direction == Canvas.RIGHT) {
					// draw peak in the positive x axis

					sprite = new Sprite(IMAGE_RIGHT, IMAGE_EXPLOSION.getWidth() / 3,
							IMAGE_EXPLOSION.getHeight());
					sprite.setPosition(getX() + (sprite.getWidth() * i), getY());

					// Under this rotation the tip and segment frames swap indices compared with up
					// and left.
					if (i == explosionRange) {
						// end. drawn the spire
						sprite.setFrame(2);
					} else {
						sprite.setFrame(0);
					}

					direction = Canvas.DOWN;

				} else if (direction == Canvas.DOWN) {
					// draw peaks in the positive y axis

					sprite = new Sprite(IMAGE_DOWN, IMAGE_EXPLOSION.getWidth() / 3,
							IMAGE_EXPLOSION.getHeight());
					sprite.setPosition(getX(), getY() + (sprite.getHeight() * i));

					if (i == explosionRange) {
						// end. drawn the spire
						sprite.setFrame(2);
					} else {
						sprite.setFrame(0);
					}

					direction = Canvas.LEFT;

				} else if (direction == Canvas.LEFT) {
					// draw peak in the negative x axis

					sprite = new Sprite(IMAGE_LEFT, IMAGE_EXPLOSION.getWidth() / 3,
							IMAGE_EXPLOSION.getHeight());
					sprite.setPosition(getX() - (sprite.getWidth() * i), getY());

					if (i == explosionRange) {
						// end. drawn the spire
						sprite.setFrame(0);
					} else {
						sprite.setFrame(2);
					}

					direction = Canvas.UP;

				}

				sprites.addElement(sprite);

			} while (direction != Canvas.UP);

		}

		// Vector holds Objects, so the sprites are copied into a typed array for callers.
		Sprite[] exploded = new Sprite[sprites.size()];

		sprites.copyInto(exploded);

		return exploded;

	}

	public void setPositionId(int positionId) {
		this.positionId = positionId;
	}

	public int getPositionId() {
		return this.positionId;
	}

	public Player getPlayer() {
		return player;
	}

	public void setPlayer(Player player) {
		this.player = player;
	}

	/**
	 * @return Returns the timePlanted.
	 */
	public long getTimePlanted() {
		return timePlanted;
	}

	/**
	 * @param timePlanted
	 *            The timePlanted to set.
	 */
	public void setTimePlanted(long timePlanted) {
		this.timePlanted = timePlanted;
	}

	/**
	 * @return Returns the isTriggered.
	 */
	public boolean isTriggered() {
		return isTriggered;
	}

	/**
	 * @param isTriggered
	 *            The isTriggered to set.
	 */
	public void setTriggered(boolean isTriggered) {
		// The explosion sound plays on every call, including calls that pass false.
		Media.playExplosionSound();
		this.isTriggered = isTriggered;
	}

	/**
	 * A range of zero or less skips the arm loop, and explode() then returns only the centre
	 * sprite.
	 */
	public void setExplosionRange(int explosionRange) {
		this.explosionRange = explosionRange;
	}

	public int getExplosionRange() {
		return explosionRange;
	}
}
