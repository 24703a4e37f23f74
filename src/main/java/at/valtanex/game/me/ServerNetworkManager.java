/*
 * Adds server controls to NetworkManager: a blocking listen, a listening check and stop.
 */
package at.valtanex.game.me;

import java.io.IOException;

public interface ServerNetworkManager extends NetworkManager
{

	/**
	 * This method blocks.
	 * */
	public abstract void listen() throws IOException;

	public abstract boolean isListening();

	public abstract void stop();

}
