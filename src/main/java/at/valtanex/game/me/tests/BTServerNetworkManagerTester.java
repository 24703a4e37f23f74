/*
 * Hand test MIDlet for the Bluetooth server manager. startApp shows an endless error alert
 * offering only Exit when Bluetooth is missing, and otherwise a list with Exit and Start. Start
 * swaps itself for Stop and runs the blocking listen on a new thread; Stop swaps back and
 * disconnects. Exit disconnects only when Bluetooth is supported, then ends the MIDlet.
 */
package at.valtanex.game.me.tests;

import at.valtanex.game.me.BTServerNetworkManager;
import at.valtanex.game.me.ServerNetworkManager;

import java.io.IOException;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

public final class BTServerNetworkManagerTester extends MIDlet implements CommandListener
{
	private List list;

	private Command exit;
	private Command start;
	private Command stop;

	private Display display;
	
	private ServerNetworkManager nm;

	public BTServerNetworkManagerTester()
	{
		list=new List("BTServerNetworkManagerTester",List.IMPLICIT);
		exit=new Command("Exit",Command.EXIT,1);
		start=new Command("Start",Command.OK,1);
		stop=new Command("Stop",Command.CANCEL,1);

		list.addCommand(exit);
		list.addCommand(start);
		list.setCommandListener(this);

		display=Display.getDisplay(this);
		
		// Fetched even without Bluetooth; it is only used on paths reached when support exists.
		this.nm=BTServerNetworkManager.getManager();
	}

	protected void destroyApp(boolean unconditional) throws MIDletStateChangeException
	{
		// Guarded so the alert-only path, where listening never started, does not disconnect.
		if(BTServerNetworkManager.supportsBluetooth())
		{
			nm.disconnect();
		}
	}

	protected void pauseApp()
	{

	}

	protected void startApp() throws MIDletStateChangeException
	{
		if(!BTServerNetworkManager.supportsBluetooth())
		{
			Alert noBluetooth = new Alert("Error", "No bluetooth available", null, AlertType.ERROR);
			noBluetooth.addCommand(exit);
			noBluetooth.setCommandListener(this);
			noBluetooth.setTimeout(Alert.FOREVER);
			display.setCurrent(noBluetooth);
		} else
		{
			display.setCurrent(list);
		}
	}

	public void commandAction(Command command, Displayable displayable)
	{
		if(command == exit)
		{
			try
			{
				destroyApp(false);
				notifyDestroyed();
			} catch (MIDletStateChangeException e)
			{

			}
		}else if(command == start)
		{
			list.removeCommand(start);
			list.addCommand(stop);
			
			// listen blocks, so it runs off the UI event thread that delivers commands; an
			// IOException just ends that thread silently.
			Thread t = new Thread(new Runnable()
			{
				public void run()
				{
					try
					{
						nm.listen();
					} catch (IOException e)
					{
						
					}
				}
			});
			t.start();
		}else if(command == stop)
		{
			list.removeCommand(stop);
			list.addCommand(start);
			
			nm.disconnect();
		}
	}

}
