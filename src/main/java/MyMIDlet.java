import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

public class MyMIDlet extends MIDlet {
	
	static MyMIDlet instance;
	private static GameCanvas gameScreen;

	public MyMIDlet() {
		instance = this;
		gameScreen = new GameCanvas();
	}

	protected void destroyApp(boolean unconditional) throws MIDletStateChangeException {
		GameCanvas.releaseDisplay();
		notifyDestroyed();
	}
	public void pauseApp() {
		gameScreen.pauseGame();
	}
	public void startApp() {
		// startApp relies on instance and gameScreen, which the constructor sets.
		Display display = Display.getDisplay(instance);
		// Setting the canvas again while it is current would hide it after the showNotify below.
		if (display.getCurrent() != gameScreen)
			display.setCurrent( gameScreen );
		gameScreen.showNotify();	//calls showNotify directly once the canvas is current
	}
}
