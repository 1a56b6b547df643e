/*
 * Builds the start canvas when constructed and, on each start, caches the Display and shows that
 * canvas.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class JmvrMIDlet extends MIDlet {

	public final AboutCanvas aboutCanvas;
	public Display display;

	public JmvrMIDlet() {
		aboutCanvas = new AboutCanvas(this);
	}

	public void destroyApp(boolean arg0){
	}

	public void pauseApp() {
	}

	public void startApp(){
		display=Display.getDisplay(this);
		display.setCurrent(aboutCanvas);
	}
}
