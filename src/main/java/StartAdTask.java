/*
 * Timer task that builds a static configuration table for the ad library and asks it to show an ad
 * for the MIDlet at start; each run replaces the table.
 */
import java.util.Hashtable;
import java.util.TimerTask;

class StartAdTask extends TimerTask {
	final FruitHuntMIDlet midlet;

	static Hashtable configHashTable;

	StartAdTask(FruitHuntMIDlet midlet) {
		this.midlet = midlet;
	}

	/**
	 * Runs on a timer thread, so exceptions are only printed.
	 */
	public void run() {
		try {
			configHashTable = new Hashtable();
			configHashTable.put("appId", "YOUR_APP_ID");
			configHashTable.put("viewMandatory", "true");
			new VservManager(midlet, configHashTable).showAtStart();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

}
