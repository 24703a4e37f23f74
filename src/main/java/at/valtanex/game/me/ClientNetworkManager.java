package at.valtanex.game.me;

import java.io.IOException;

/**
 * provides client connect/login/handle/disconnect logic
 */
public interface ClientNetworkManager extends NetworkManager {

	/**
	 * opens a connection to a server
	 * 
	 * @param connectionId
	 * @return true if connection could be established
	 * @throws IOException
	 */
	public boolean connect(int connectionId) throws IOException;

	/**
	 * queries the connection state
	 * 
	 * @return true if connected
	 */
	public boolean isConnected();

	/**
	 * queries the connection state
	 * 
	 * @return true if a previous connection has already been made
	 */
	public boolean hasPreviousConnection();

	/**
	 * reconnect to a formerly connected server
	 */
	public boolean reconnect() throws IOException;

	/**
	 * discover all devices in range running this game
	 */
	public String[] discover() throws IOException;

	/**
	 * discover all devices in range running this game
	 * 
	 * @param noCache
	 */
	public String[] discover(boolean noCache) throws IOException;

	/**
	 * starts the receival of server events
	 */
	public void startReceival();
}
