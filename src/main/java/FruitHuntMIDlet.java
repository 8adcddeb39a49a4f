import java.util.Hashtable;
import java.util.Timer;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * MIDlet lifecycle wrapper. The start ad is shown first, and the game canvas is created only once
 * VservManager.startMainApp is set.
 */
public class FruitHuntMIDlet extends MIDlet {

	private BaseCanvas canvas;

	/** Ad configuration passed to VservManager. */
	static Hashtable configHashTable;
	/** Guards against showing the start ad more than once. */
	static boolean isStartInstanceRunning;

    /**
     * When checkStatus returns 1 this also schedules StartAdTask, so the game canvas is not shown
     * on this call.
     */
    public void startMainApp() {
		// Status 1 schedules the delayed start and shows the end ad instead
		// of the game canvas.
		try {
			if (AdLauncher.checkStatus(this) == 1) {
				scheduleDelayedStart();
				configHashTable = new Hashtable();
				configHashTable.put("appId", "YOUR_APP_ID");
				configHashTable.put("viewMandatory", "true");
				new VservManager(this, configHashTable).showAtEnd();
				return;
			}
			if (canvas == null) {
				canvas = new FruitHuntCanvas(this);
				Display.getDisplay(this).setCurrent(canvas);
			}
		} catch (Throwable e) {
			System.out.println("startApp.." + e);
		}
		// Runs even if the try block threw before creating the canvas. A later resume only
		// re-notifies the existing canvas.
		if (canvas == null) {
			canvas = new FruitHuntCanvas(this);
			Display.getDisplay(this).setCurrent(canvas);
		} else {
			canvas.showNotify();
		}
	}

    public void destroyMainApp(boolean arg0) {
		try {
			// Show the end ad after a short delay on a timer thread.
			new Timer().schedule(new EndAdTask(this), 500L);
		} catch (Exception e) {
			System.out.println(" Exception at Destroy : " + e);
		}
	}

    public void pauseMainApp() {
		canvas.hideNotify();
	}

	/**
	 * Schedules a one-shot StartAdTask after 500 ms.
	 */
	public void scheduleDelayedStart() {
		new Timer().schedule(new StartAdTask(this), 500L);
	}

    public void pauseApp() {
			// The canvas is paused only after the main app has started.
			if (VservManager.startMainApp && canvas != null) {
                pauseMainApp();
            } 
	}

    public void destroyApp(boolean arg0) {
		destroyMainApp(arg0);
	}

	public void constructorMainApp() {
	}

    protected void startApp() {
		if (VservManager.startMainApp) {
			startMainApp();
		} else {
			// Repeated startApp calls before the start ad finishes must not create a second
			// VservManager.
			if (isStartInstanceRunning)
				return;
			isStartInstanceRunning = true;
			configHashTable = new Hashtable();
			configHashTable.put("appId", "YOUR_APP_ID");
			configHashTable.put("viewMandatory", "true");
			new VservManager(this, configHashTable).showAtStart();
		}
	}

}
