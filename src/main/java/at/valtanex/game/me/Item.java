package at.valtanex.game.me;

import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * TODO: not implemented yet. work in progress
 *
 */

public class Item extends Sprite {

	/**
	 * increase walking speed
	 */
	public static final int SPEED_UP = 0;
	/**
	 * give one extra bomb
	 */
	public static final int BOMB = 1;
	
	/**
	 * the type of this item
	 */
	private int type;
	
	public Item(int type){
		// The cast selects Sprite(Image) over the Sprite(Sprite) overload, which a bare null would
		// make ambiguous.
		super((Image) null);
		this.type = type;
	}
}
