/*
 * Declares the connection a game uses: send and receive string messages, disconnect, and attach an
 * event source.
 */
package at.valtanex.game.me;

import java.io.IOException;

public interface NetworkManager {

        public void disconnect();
        public void send(String msg) throws IOException;
        public String receive() throws IOException;
        public void setEventListener(EventGenerator events);
    }
