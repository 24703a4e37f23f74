/*
 * Runs the game's MIDlet: it builds the start menu, lets the player host or join a game, and hands
 * control to a background listener thread for the match itself. commandAction is the single
 * listener for every list and alert, and it reuses the same mainList for the start menu, the
 * host's player list and the discovered servers, telling them apart by title and item text.
 * Choosing Create or Join makes a new Game, picks the network manager, calls game.prepare() and
 * then starts GameListener on a new thread. That thread waits on its own monitor for a chosen
 * server, for the game to start and for it to end, and then draws the highscore. The UI thread and
 * the listener thread share game, mainList and isServer. terminate() stops the listener and then
 * either rebuilds the start menu or ends the MIDlet.
 */
package at.valtanex.game.me;

import java.util.Enumeration;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

public class ValtaNexMidlet extends MIDlet implements CommandListener {
    private static final String MAIN_CAPTION = "ValtaNex";
    private static final String SET_MAX_PLAYERS_CAPTION = "Set max. Players";
    private static final String SELECT_MAP_CAPTION = "Select Map";
    private static final String CREATE_GAME_CAPTION = "Create Game";
    private static final String JOIN_GAME_CAPTION = "Join Game";
    private static final String EXIT_GAME_CAPTION = "Exit";
    private static final String START_GAME_CAPTION = "Start Game";
    private static final String NEXT_GAME_CAPTION = "Again!!";
    private static final String BACK_CAPTION = "Back";
    private static final String REFRESH_CAPTION = "Refresh";
    private static final String SOUND_ON_CAPTION = "Sounds: on";
    private static final String SOUND_OFF_CAPTION = "Sounds: off";
    private static final String MP3_NOT_SUPPORTED_CAPTION="Device does not support MP3";
    
    /**
     * Replaced by a new Game on every Create or Join selection; the listener thread reads this
     * field rather than keeping its own copy.
     */
    private Game game;
    /**
     * Filled in the same order as the map menu's items, so menuList's selected index is used
     * directly as an index here.
     */
    private GameMap[] maps;
    
    private List mainList;
    /**
     * Shared by the max-players and map-selection screens; its title decides which one a selection
     * belongs to, and it is emptied after every use.
     */
    private List menuList;
    private List highScore;
    
    private Command setMaxPlayersCommand;
    private Command selectMapCommand;
    private Command startGameCommand;
    private Command exitCommand;
    private Command backCommand;
    private Command againCommand;
    private Command refreshCommand;
    
    private NetworkManager networkManager;
    
    private boolean isServer;
    /**
     * Filled by game.discover(); an entry may be null, and the first null ends the list of usable
     * servers.
     */
    private String [] servers;
    
    /**
     * While false, showMainScreen sets up sound and shows mainList; once true, a later
     * showMainScreen only unmutes, which is what happens when the app resumes after pauseApp muted
     * it.
     */
    private boolean notFirstTime;
    
    /**
     * Created once and reused for every game; each Create or Join starts a new thread running this
     * same object, so its flags must be reset between games by disconnect().
     */
    private GameListener pregameListener = new GameListener(this);
    
    /**
     * Item index 2 is the sound toggle; later code rewrites that item by index with
     * mainList.set(2, ...), so the first two items must stay in front of it.
     */
    public ValtaNexMidlet() {
        mainList = new List(MAIN_CAPTION, List.IMPLICIT);
        exitCommand = new Command(EXIT_GAME_CAPTION, Command.EXIT, 0);
        backCommand = new Command(BACK_CAPTION, Command.BACK, 0);
        againCommand = new Command(NEXT_GAME_CAPTION, Command.ITEM, 0);
        
        
        mainList.append(CREATE_GAME_CAPTION, null);
        mainList.append(JOIN_GAME_CAPTION, null);
        mainList.append(SOUND_ON_CAPTION, null);
        mainList.addCommand(exitCommand);
        
        mainList.setCommandListener(this);
        
        menuList = new List("Menu List", List.IMPLICIT);
        highScore = new List("Highscore", List.IMPLICIT);
        
        highScore.addCommand(againCommand);
        highScore.addCommand(exitCommand);
        highScore.setCommandListener(this);
    }
    private void removeAllMainListCommands(){
        // MicroEmulator throws on removeCommand(null), which MIDP allows; a command is null
        // until its game type (host or client) has been chosen once.
        if (setMaxPlayersCommand != null) mainList.removeCommand(setMaxPlayersCommand);
        if (selectMapCommand != null) mainList.removeCommand(selectMapCommand);
        if (startGameCommand != null) mainList.removeCommand(startGameCommand);
        // These commands are created in the constructor, so unlike the ones above they are never
        // null here.
        mainList.removeCommand(exitCommand);
        if (refreshCommand != null) mainList.removeCommand(refreshCommand);
        mainList.removeCommand(backCommand);
        mainList.removeCommand(againCommand);
    }
    /**
     * When unconditional is true the MIDlet ends through notifyDestroyed(); when false, the start
     * menu is rebuilt instead.
     */
    protected void destroyApp(boolean unconditional) throws MIDletStateChangeException {
        terminate(unconditional);
    }
    
    /**
     * Disconnects the listener first, which clears its again flag and wakes its waits, so the
     * listener thread leaves its loops before the screen changes.
     */
    private void terminate(boolean force) {
        Logger.log("destroy called. force: "+force);
        if(pregameListener != null){
            pregameListener.disconnect();
            Logger.log("all disconnected");
        }
        if (!force){
            // switch to basic mainscreen
            mainList.deleteAll();
            mainList.setTitle(MAIN_CAPTION);
            removeAllMainListCommands();
            mainList.append(CREATE_GAME_CAPTION, null);
            mainList.append(JOIN_GAME_CAPTION, null);
            mainList.append(SOUND_ON_CAPTION, null);
            mainList.addCommand(exitCommand);
            mainList.setCommandListener(this);
            // Clearing this makes showMainScreen run its first-time branch again, which shows
            // mainList and checks MP3 support again for the fresh "Sounds: on" item.
            notFirstTime = false;
            showMainScreen();
        }else{
            notifyDestroyed();
        }
    }
    
    protected void pauseApp() {
        // Undone on resume by the unmute in showMainScreen, because by then notFirstTime is true.
        Media.mute();
    }
    
    protected void startApp() throws MIDletStateChangeException {
        showMainScreen();
    }
    
    private void showMainScreen(){
        // Without Bluetooth the start menu is never shown; the alert below is shown instead.
        if (BTServerNetworkManager.supportsBluetooth()) {
            if (!notFirstTime) {
                if(Media.hasMP3Support()){
                    Media.turnSoundOn();
                }
                else{
                    mainList.set(2, MP3_NOT_SUPPORTED_CAPTION, null);
                    Media.turnSoundOff();
                }
                Display.getDisplay(this).setCurrent(mainList);
                notFirstTime = true;
            } else {
                Media.unmute();
            }
        } else {
            // Its dismissal arrives in commandAction as DISMISS_COMMAND; at startup mainList still
            // has MAIN_CAPTION as title, so terminate is forced and the MIDlet ends.
            Alert alert = new Alert("Error", "Bluetooth is not available. Please check, if it is switched on.", null, AlertType.ERROR);
            alert.setTimeout(Alert.FOREVER);
            alert.setCommandListener(this);
            Display.getDisplay(this).setCurrent(alert);
        }
    }
    /**
     * List selections are dispatched by which displayable they came from; every other command is
     * matched against the command fields.
     */
    public void commandAction(Command cmd, Displayable disp) {
        
        if (cmd == List.SELECT_COMMAND) {
            if (disp == mainList) {
                // Items are matched by their text, so any text that is not one of the fixed
                // captions is taken to be a discovered server name.
                String command = mainList.getString(mainList.getSelectedIndex());
                if (command.equals(CREATE_GAME_CAPTION) || command.equals(JOIN_GAME_CAPTION)) {
                    
                    maps = GameMap.getMaps();
                    game = new Game();
                    // The first map is the default until the host picks another; this needs
                    // GameMap.getMaps() to return at least one map.
                    game.setMap(maps[0]);
                    
                    if (command.equals(CREATE_GAME_CAPTION)) {
                        mainList.setTitle(CREATE_GAME_CAPTION);
                        isServer = true;
                        networkManager = BTServerNetworkManager.getManager();
                    } else if (command.equals(JOIN_GAME_CAPTION)) {
                        // join
                        isServer = false;
                        networkManager = BTClientNetworkManager.getManager();
                    }
                    Logger.setIsHost(isServer);
                    game.setHost(isServer);
                    game.setNetworkManager(networkManager);
                    
                    // The host's list is emptied here so that it can show the joined players,
                    // which the listener thread fills in.
                    if (isServer) {
                        mainList.deleteAll();
                        selectMapCommand = new Command(SELECT_MAP_CAPTION, Command.ITEM, 0);
                        mainList.addCommand(selectMapCommand);
                        
                        setMaxPlayersCommand = new Command(SET_MAX_PLAYERS_CAPTION, Command.ITEM, 0);
                        mainList.addCommand(setMaxPlayersCommand);
                        
                        startGameCommand = new Command(START_GAME_CAPTION, Command.ITEM, 0);
                        mainList.addCommand(startGameCommand);
                        synchronized (this) {
                            this.notifyAll();
                        }
                    } else {
                        // Discovery runs on this thread before the refresh command is added, so
                        // the list shows "Discovering..." until game.discover returns.
                        discover(false);
                        refreshCommand = new Command(REFRESH_CAPTION, Command.OK, 0);
                        mainList.addCommand(refreshCommand);
                    }
                    // Prepared before the listener thread starts, because that thread registers
                    // with the game and then waits on its state.
                    game.prepare();
                    new Thread(pregameListener).start();
                }else if(command.equals(SOUND_ON_CAPTION)) {
                    // The label at index 2 flips between the two sound captions, and the next
                    // selection is matched against the new text.
                    Media.turnSoundOff();
                    mainList.set(2, SOUND_OFF_CAPTION, null);
                }
                else if(command.equals(SOUND_OFF_CAPTION)) {
                    
                    if(Media.hasMP3Support()){
                        mainList.set(2, SOUND_ON_CAPTION, null);
                        Media.turnSoundOn();
                    }
                    else{
                        mainList.set(2, MP3_NOT_SUPPORTED_CAPTION, null);
                        Media.turnSoundOff();
                    }
                }else if(command.equals(MP3_NOT_SUPPORTED_CAPTION)){
                    // sound cannot be switched on, nothing to do
                }
                else {
                    // Server names were appended in the order of the servers array and stop at its
                    // first null, so the selected index matches the server's position in that
                    // array.
                    pregameListener.connectToService(mainList.getSelectedIndex());
                }
            } else if (disp == menuList) {
                if (menuList.getTitle().equals(SET_MAX_PLAYERS_CAPTION)) {
                    // Items are the strings "1" to "n", so parsing the text gives the count; for
                    // example, with a default maximum of 4 the items are 1–4, and picking the
                    // third sets 3.
                    setMaxPlayers(Integer.parseInt(menuList.getString(menuList.getSelectedIndex())));
                    Display.getDisplay(this).setCurrent(mainList);
                } else if (menuList.getTitle().equals(SELECT_MAP_CAPTION)) {
                    game.setMap(maps[menuList.getSelectedIndex()]);
                    Display.getDisplay(this).setCurrent(mainList);
                }
                // Clearing the list and removing Back here keeps the next open of either menu from
                // showing stale or duplicated entries.
                menuList.removeCommand(backCommand);
                menuList.deleteAll();
            }
        } else if (cmd == setMaxPlayersCommand) {
            if (isServer) {
                menuList.setTitle(SET_MAX_PLAYERS_CAPTION);
                // Offers every count from 1 up to the current map's default maximum.
                for (int i = 0; i < game.getMap().getDefaultMaxPlayers(); i++) {
                    this.menuList.append(String.valueOf(i+1), null);
                }
                menuList.addCommand(backCommand);
                menuList.setCommandListener(this);
                
                Display.getDisplay(this).setCurrent(menuList);
            }
        } else if (cmd == selectMapCommand) {
            if (isServer) {
                menuList.setTitle(SELECT_MAP_CAPTION);
                for (int i = 0; i < maps.length; i++) {
                    this.menuList.append(maps[i].getTitle(), null);
                }
                menuList.addCommand(backCommand);
                menuList.setCommandListener(this);
                
                Display.getDisplay(this).setCurrent(menuList);
            }
        } else if (cmd.equals(refreshCommand)) {
            // A forced discovery runs again and rebuilds the server list in mainList.
            discover(true);
        } else if(cmd.equals(againCommand)) {
            // Only the host can restart; clients wait in the listener thread until the host's game
            // starts.
            if (isServer) {
                game.start();
            }
        } else if (cmd == startGameCommand) {
            if (isServer) {
                game.start();
                // The host switches to the canvas right away; the listener thread shows it too
                // once it sees the game has started.
                Display.getDisplay(this).setCurrent(game.getCanvas());
                synchronized(this){
                    notifyAll();
                }
            }
        } else if (cmd == exitCommand || cmd == Alert.DISMISS_COMMAND) {
            boolean force=false;
            // Exit ends the MIDlet only from the start menu; from any other screen it returns to
            // the start menu. For example, Exit under the title "Join Game" gives force = false.
            if (mainList.getTitle().equals(MAIN_CAPTION)) {
                force = true;
            }
            terminate(force);
        } else if (cmd == backCommand) {
            Display.getDisplay(this).setCurrent(mainList);
            menuList.deleteAll();
        }
    }
    
    private void setMaxPlayers(int number) {
        game.getMap().setMaxPlayers(number);
    }
    
    /**
     * The title "Discovering..." stays if nothing is found, so dismissing the "No Services found"
     * alert reaches terminate with force false and returns to the start menu.
     */
    private void discover(boolean force) {
        this.mainList.deleteAll();
        this.mainList.setTitle("Discovering...");
        
        servers = game.discover(force);
        if (servers != null) {
            mainList.deleteAll();
            mainList.setTitle(JOIN_GAME_CAPTION);
            for (int i = 0; i < servers.length; i++) {
                if (servers[i] != null) {
                    mainList.append(servers[i], null);
                } else {
                    // The array can be only partly filled, and entries after the first null are
                    // ignored.
                    break;
                }
            }
        } else {
            Alert alert = new Alert("Error", "No Services found", null, AlertType.ERROR);
            alert.setTimeout(Alert.FOREVER);
            Display.getDisplay(this).setCurrent(alert);
            alert.setCommandListener(this);
        }
    }
    /**
     * These accessors let the inner GameListener reach the midlet's list, refresh command and
     * game.
     */
    public List getMainList(){
        return mainList;
    }
    public Command getRefresh(){
        return refreshCommand;
    }
    public Game getGame(){
        return game;
    }
    public boolean isServer(){
        return isServer;
    }
    /**
     * Routing every alert's commands here means its dismissal reaches commandAction and, through
     * the title check there, terminate.
     */
    public void setCurrent(Displayable disp){
        // alerts report their dismissal to this midlet
        if(disp instanceof Alert){
            disp.setCommandListener(this);
        }
        Display.getDisplay(this).setCurrent(disp);
    }
    /**
     * Runs the pregame and game flow on its own thread. Every wait uses this object's monitor, and
     * connectToService, stopAgain, wakeUp and disconnect wake those waits with notifyAll. The
     * again flag is the exit condition of every wait and loop.
     */
    private class GameListener implements Runnable, EventListener {
        /**
         * -1 means no server has been chosen; otherwise it holds an index into the discovered
         * servers.
         */
        private int serviceToConnectTo = -1;
        
        /**
         * These two flags keep run from listening or logging in a second time while they are set;
         * disconnect clears both.
         */
        private boolean isListening = false;
        private boolean loggedIn;
        private ValtaNexMidlet midlet;
        private boolean again;
        
        public GameListener(ValtaNexMidlet midlet) {
            this.midlet = midlet;
        }
        /**
         * On each wakeup, unless the game has finished, the player list is redrawn from
         * game.getPlayers(), and each player's key picks its front-view image.
         */
        private synchronized void waitForGameStart(){
            while (!game.isStarted() && again) {
                Logger.log("game NOT ed. waiting for players");
                try {
                    if(!game.isFinished()){
                        getMainList().deleteAll();
                        Enumeration e = game.getPlayers().keys();
                        while (e.hasMoreElements()) {
                            Integer key = (Integer)e.nextElement();
                            Player p = (Player)game.getPlayers().get(key);
                            getMainList().append(p.getName(), Player.getFrontViewImage(key.intValue()));
                        }
                    }
                    
                    // Waiting releases this monitor, so the notifying methods can enter and wake
                    // the loop so it checks again.
                    this.wait();
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }
        private synchronized void waitForService(){
            // -1 means no server chosen yet; connectToService sets the index and wakes this wait,
            // and disconnect ends it.
            while (this.serviceToConnectTo == -1 && again) {
                try {
                    Logger.log("no service to connect yet");
                    this.wait();
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }
        private synchronized void waitForGameEnd(){
            while (!game.isFinished() && again) {
                try {
                    Logger.log("wait for game end");
                    this.wait();
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }
        
        /**
         * The order matters: register with the game first, then let a client wait for a server and
         * log in or let the host start listening, and then loop through start, play and highscore
         * until again is cleared.
         */
        public void run() {
            again = true;
            // Since Create or Join assigns game before this thread starts, this only fails if the
            // listener is started in some other way.
            if (game == null) {
                throw new RuntimeException("game must not be null");
            }
            
            game.register(this);
            Logger.log("midlet-event-listener started & registered");
            
            
            
            if (!loggedIn && !isServer) {
                waitForService();
                try {
                    // An Exit before a server was picked ends this thread without a login.
                    if (again) login();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            
            // The host starts listening once and adds itself to the player list with front-view
            // image 1.
            if (!isListening && isServer) {
                Logger.log("listen");
                game.listen();
                getMainList().append(game.getPlayer().getName(), Player.getFrontViewImage(1));
                isListening = true;
                // A host counts as logged in as soon as it is listening.
                loggedIn = true;
            }
            
            while (again) {
                waitForGameStart();
                if(!again)break;
                // Clients reach the canvas only through this line, once the game reports it has
                // started.
                Display.getDisplay(midlet).setCurrent(game.getCanvas());
                
                waitForGameEnd();
                if(!again)break;
                Logger.log("now i know, my master");
                
                // The highscore is rebuilt from scratch each round, so earlier rounds' entries do
                // not accumulate.
                ValtaNexMidlet.this.highScore.deleteAll();
                Player winner = game.getWinner();
                // No winner means a draw.
                if(winner==null){
                    ValtaNexMidlet.this.highScore.setTitle("!!! Draw Game !!!");
                }else{
                    // Compared by reference with the local player, so the title says "YOU WIN"
                    // only on the winner's own device.
                    if(game.getPlayer()==winner){
                        ValtaNexMidlet.this.highScore.setTitle("!!! YOU WIN !!!");
                    }
                    else{
                        ValtaNexMidlet.this.highScore.setTitle(winner.getName()+" wins !");
                    }
                }
                
                
                Enumeration e = game.getPlayers().keys();
                while (e.hasMoreElements()) {
                    Integer key = (Integer)e.nextElement();
                    Player p = (Player)game.getPlayers().get(key);
                    // One row per player, for example "Ann F:3 D:1" for 3 frags and 1 death.
                    ValtaNexMidlet.this.highScore.append(p.getName()+" F:"+p.getFrags()+" D:"+p.getDeaths(), null);
                }
                
                Display.getDisplay(midlet).setCurrent(highScore);
                // Prepared again so the next pass waits for a new start, which the host triggers
                // with the Again command.
                game.prepare();
            }
            Logger.log("midlet-event-listener terminated");
        }
        
        /**
         * Tries to connect up to 10 times, sleeping 3 seconds after every try, including one that
         * succeeds. loginTry is 1 on the first try and is raised after it, so the screen shows
         * "Wait: #1" while the log shows "Wait: #2". A try that succeeds stops the loop, and after
         * ten failures it ends.
         */
        private synchronized final void login() {
            getMainList().setTitle("Connecting...");
            
            int loginTry = 1;
            do {
                
                loggedIn = game.connect(serviceToConnectTo);
                Display.getDisplay(midlet).getCurrent().setTitle("Wait: #"+loginTry);
                loginTry++;
                
                try {
                    Logger.log("Wait: #"+loginTry);
                    Thread.sleep(3000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            } while (loginTry <= 10 && !loggedIn);
            
            if (loggedIn) {
                getMainList().deleteAll();
                // The refresh command only applies to the server list, which has just been
                // cleared.
                getMainList().removeCommand(getRefresh());
                Display.getDisplay(midlet).getCurrent().setTitle("Connected and logged in");
            } else {
                Alert alert = new Alert("Error", "Unable to connect", null, AlertType.ALARM);
                alert.setTimeout(Alert.FOREVER);
                // Shown through setCurrent so that its dismissal reaches commandAction, where a
                // non-start title returns the app to the start menu.
                setCurrent(alert);
            }
        }
        
        /**
         * Wakes waitForService with the chosen index.
         */
        public synchronized void connectToService(int serviceId) {
            Logger.log("connect to services: "+serviceId);
            this.serviceToConnectTo = serviceId;
            this.notifyAll();
        }
        public synchronized void stopAgain(){
            again=false;
            this.notifyAll();
        }
        /**
         * A terminated game sends the app back to the start menu. terminate calls disconnect on
         * this same object, which works because the monitor this thread already holds can be
         * entered again. Otherwise the waits are woken so they check their conditions again.
         */
        public synchronized void wakeUp(){
            Logger.log("midlet thread awake");
            if(game.isTerminated()){
                terminate(false);
            }
            else{
                this.notifyAll();
            }
        }
        /**
         * Resets every flag so the same listener can serve the next game. again = false ends all
         * waits and loops, and -1 makes the next client wait for a server again.
         */
        public synchronized void disconnect() {
            isServer = false;
            this.isListening = false;
            this.loggedIn = false;
            this.again=false;
            this.serviceToConnectTo = -1;
            
            if(game != null) {
                game.disconnect();
            }
            
            notifyAll();
        }
    }
    
}
