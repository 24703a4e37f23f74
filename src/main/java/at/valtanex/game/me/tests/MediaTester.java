package at.valtanex.game.me.tests;

import at.valtanex.game.me.Media;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

/**
 * Hand test MIDlet for Media. startApp lists MP3 and MIDI support, SFX plays the explosion sound,
 * and the music commands start and stop background music. Each music command swaps itself for the
 * other, so only one of them is offered at a time.
 */
public final class MediaTester extends MIDlet implements CommandListener
{
	private List l;

	private Command exit;
	private Command playMusic,stopMusic;
	private Command sfx;

	public MediaTester()
	{
		l=new List("MediaTester",List.IMPLICIT);
		exit=new Command("Exit",Command.EXIT,1);
		playMusic=new Command("Play music",Command.OK,1);
		stopMusic=new Command("Stop music",Command.CANCEL,1);
		sfx=new Command("Play SFX",Command.OK,1);

		l.addCommand(exit);
		l.addCommand(sfx);
		l.addCommand(playMusic);
		l.setCommandListener(this);
	}

	protected void destroyApp(boolean unconditional) throws MIDletStateChangeException
	{
		
	}

	protected void pauseApp()
	{

	}

	protected void startApp() throws MIDletStateChangeException
	{
		// startApp also runs on each resume, so old lines are cleared before the support lines are
		// appended again.
		l.deleteAll();
		Display.getDisplay(this).setCurrent(l);
		
		l.append("MP3 supp: "+Media.hasMP3Support(),null);
		l.append("MIDI supp: "+Media.hasMIDISupport(),null);
	}

	public void commandAction(Command c, Displayable d)
	{
		if(c==exit)
		{
			try
			{
				destroyApp(false);
				notifyDestroyed();
			} catch (MIDletStateChangeException e)
			{

			}
		}else if(c==sfx)
		{
			Media.playExplosionSound();
		}else if(c==playMusic)
		{
			// Removing Play before adding Stop keeps a second start from being issued while music
			// runs.
			l.removeCommand(playMusic);
			l.addCommand(stopMusic);
			Media.playBackgroundMusic();
		}else if(c==stopMusic)
		{
			l.removeCommand(stopMusic);
			l.addCommand(playMusic);
			Media.stopBackgroundMusic();
		}
	}
}
