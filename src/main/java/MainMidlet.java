/*
 * MIDlet entry point that builds the menu on start and starts the game engine once per run.
 * initGame stores the instance and display in statics. Returning from a pause only clears the
 * pause flag, and the started flag keeps a second engine from being built.
 */
import CyvoLin.MIDlet;

import javax.microedition.lcdui.Display;

public class MainMidlet extends MIDlet implements Lifecycle
{
    public boolean paused;
    public static MainMidlet instance;
    public static Display display;
    public static GameEngine game;
    public static MenuCanvas menu;
    public static boolean started;
	public static boolean runOnce;

	public MainMidlet()
	{
	}
  
	/**
	 * Reads settings entries 2, 3 and 4 as flags, each true only when its value parses to 1, then
	 * applies them to the engine.
	 */
	public void loadOptions()
	{
		int entries[] = new int[] { 2, 3, 4 };
		int count = entries.length;
		if(options == null)
		{
			options = new boolean[count];
		}
		for(int j = 0; j < count; j++)
		{
			options[j] = Integer.parseInt(MenuCanvas.settings[entries[j]]) == 1;
		}

		GameEngine.applyOptions();
	}
  
	public void destroyApp(boolean unconditional)
	{
		started = false;
	}

	public void initGame()
	{
		instance = this;
		display = Display.getDisplay(this);
		if(paused)
		{
			paused = false;
			return;
		}
		// started stays true until destroyApp, so later calls do not build a new engine.
		if(started)
			return;

		started = true;
		GameEngine.defaultEngine = new GameEngine(0, 0, 0, 0, 0);
		game = new GameEngine(GameEngine.initialMode);
		game.start();
	}

	public void begin()
	{
		initGame();
	}

	public void end()
	{
		destroyApp(true);
		notifyDestroyed();
	}

	public void pauseApp()
	{
		this.paused = true;
	}
  
	public void startApp()
	{
		menu = new MenuCanvas(this);
	}
	
	// option flags read from the menu settings
	public static boolean options[];
}
