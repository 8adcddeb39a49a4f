/*
 * Timer task that releases the ad launcher, builds an ad configuration with an app id and a
 * mandatory-view flag, and asks VservManager to show its end ad for the midlet. Any exception is
 * printed and swallowed.
 */
import java.util.Hashtable;
import java.util.TimerTask;

class EndAdTask extends TimerTask {
	final FruitHuntMIDlet midlet;

	static Hashtable configHashTable;

	EndAdTask(FruitHuntMIDlet midlet) {
		this.midlet = midlet;
	}

	public void run() {
		try {
			AdLauncher.release();
			configHashTable = new Hashtable();
			configHashTable.put("appId", "YOUR_APP_ID");
			configHashTable.put("viewMandatory", "true");
			new VservManager(midlet, configHashTable).showAtEnd();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

}
