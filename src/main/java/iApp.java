/*
 * Acts as the MIDlet entry point, keeping itself, its Display and a single GameCanvas in static
 * fields for other code to reach. The constructor copies an optional Server-URL property into the
 * canvas settings. Pausing saves the current game state and switches to state 38, and quitting
 * rewinds and releases any background music before signalling destruction.
 */
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public class iApp extends MIDlet {
    public static GameCanvas mainScreen;
    public static Display display;
    public static iApp  instance;

	public static int screenWidth;
    public static int screenHeight;

    public iApp()
    {
        instance = this;
        if (getAppProperty("Server-URL") != null)
            GameCanvas.serverUrl = getAppProperty("Server-URL");
        mainScreen = new GameCanvas();
        screenWidth = 176;
        screenHeight = 208;
        display = Display.getDisplay(this);
    }
    public void startApp() {
		display.setCurrent(mainScreen);
	}

    public void pauseApp() {
        // Skipping this when already 38 stops a repeated pause from overwriting the saved state
        // with 38.
        if (GameCanvas.gameState != 38)
            GameCanvas.resumeState = GameCanvas.gameState;
        GameCanvas.gameState = 38;
    }

    public void destroyApp(boolean unconditional) {
		if(mainScreen.bgMusic != null)
		{
			mainScreen.bgMusic.rewind();
			mainScreen.bgMusic.release();
			mainScreen.bgMusic = null ;
		}

    }

    public  static void  showAlert( String title , String info, Image image, AlertType type)
    {
        display.setCurrent(new Alert( title, info,  image, type));
    }

    public static void quit()
    {
        instance.destroyApp(true);
        instance.notifyDestroyed();
        instance = null;
    }

}
