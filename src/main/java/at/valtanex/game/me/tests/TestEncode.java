package at.valtanex.game.me.tests;

import at.valtanex.game.me.Event;

public class TestEncode
{
	public static void main(String[] args)
	{
		// A game end event with null data round-trips through encode and decode; only the id is
		// checked.
		String encoded=Event.encode(Event.GAME_END,null);
		System.out.println("encoded length: "+encoded.length());
		Event dec=Event.decode(encoded);
		// The printed lengths let encoded and re-encoded sizes be compared by eye.
		System.out.println("decoded length: "+dec.getEncoded().length());
		if(Event.GAME_END==dec.getID())
		{
			System.out.println("all good!!!");
		}
	}
}
