import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet. It makes the one GameCanvas on the first startApp and shows it; a startApp after a
 * pause shows the same canvas again.
 */
public final class Launcher extends MIDlet {
	public static Launcher midlet;
	public static GameCanvas canvas;

	protected void startApp() {
		midlet = this;
		if (canvas == null) {
			canvas = new GameCanvas();
		}
		Display.getDisplay(this).setCurrent(canvas);
	}

	protected void pauseApp() {
	}

	protected void destroyApp(final boolean unconditional) {
	}

	public static void exit() {
		midlet.destroyApp(true);
		midlet.notifyDestroyed();
	}
}
