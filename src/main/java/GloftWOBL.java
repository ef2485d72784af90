/*
 * MIDlet entry point that creates the single Game on first start and ends the application when
 * destroyed.
 */
import javax.microedition.midlet.MIDlet;

public class GloftWOBL extends MIDlet {

	public static Game gameInstance;

	public void pauseApp() {
	}

	public void startApp() {
		if (gameInstance == null) {
			gameInstance = new Game(this);
			getAppProperty("MIDlet-Version");
		}
	}

	public void destroyApp(boolean unconditional) {
		notifyDestroyed();
	}
}
