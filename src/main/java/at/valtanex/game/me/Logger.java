package at.valtanex.game.me;

/**
 * simple Log utility.
 * define the current verbose level, its just one system.out here.
 *
 */
public class Logger {
	public static final int DEBUG = 0;
	public static final int RELEASE = 1;
	private static int LOG_LEVEL = DEBUG;
	private static boolean IS_HOST = false;
	public static final void setLogLevel(int logLevel){
		LOG_LEVEL = logLevel;
	}
	public static final void setIsHost(boolean host){
		IS_HOST = host;
	}
	public static final void log(String message){
		// Only DEBUG prints, and RELEASE drops every message. Each line is prefixed with HOST or
		// CLIENT and the thread name.
		if(LOG_LEVEL == DEBUG){
			System.out.println((IS_HOST ? "HOST" : "CLIENT")+" "+Thread.currentThread().getName()+": "+message);
		}
	}
}
