/*
 * Timer task that starts the ad SDK with fixed arguments and then sleeps 100 ms; any failure is
 * printed.
 */
import java.util.TimerTask;

class StartSdkTask extends TimerTask {
	final FruitHuntCanvas canvas;

	StartSdkTask(FruitHuntCanvas canvas) {
		this.canvas = canvas;
	}

	public void run() {
		try {
			AdLauncher.startSdk(20, 30, 1);
			Thread.sleep(100);
		} catch (Throwable t) {
			System.out.println("Error in IASDK.start " + t);
		}
	}
}
