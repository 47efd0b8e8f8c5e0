import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class MyMIDlet extends MIDlet {
	
	static MyMIDlet instance;
	private static GameCanvas gameScreen;

	public void old_init() {
		instance = this;
		gameScreen = new GameCanvas();
	}

	protected void destroyApp(boolean unconditional) {
		GameCanvas.releaseDisplay();
		notifyDestroyed();
	}
	public void pauseApp() {
		gameScreen.pauseGame();
	}
	public void startApp() {
		// startApp relies on instance and gameScreen, so old_init must have run before it.
		Display display = Display.getDisplay(instance);
		display.setCurrent( gameScreen );
		gameScreen.showNotify();	//calls showNotify directly once the canvas is current
	}
}
