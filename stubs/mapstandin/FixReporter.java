// Shared part of the location stand-ins (Baidu LocationClient, AMap LocationManagerProxy): reports the fix that Android's LocationManager last knew (GPS, else network) on the main looper, every interval, or once (besides the periodic reports when they run); it invents no position.
package mapstandin;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;

public abstract class FixReporter implements Runnable {

	/** How often a single request looks again while no fix is known. */
	private static final long RETRY_MS = 1000;

	private final LocationManager locationManager;
	private final Handler main = new Handler(Looper.getMainLooper());
	private long interval;
	private boolean running;

	protected FixReporter(Context context) {
		locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
	}

	protected abstract void report(Location fix);

	/** interval > 0 reports every interval ms; otherwise one fix is reported, as soon as one is known, besides the periodic reports that run. */
	public void start(long interval) {
		if (interval <= 0 && running && this.interval > 0) {
			main.post(new Runnable() {
				@Override
				public void run() {
					Location fix = known();
					if (running && fix != null) {
						report(fix);
					}
				}
			});
			return;
		}
		stop();
		this.interval = interval;
		running = true;
		main.post(this);
	}

	public void stop() {
		running = false;
		main.removeCallbacks(this);
	}

	@Override
	public void run() {
		if (!running) {
			return;
		}
		Location fix = known();
		if (fix != null) {
			report(fix);
			if (!running) {
				return;
			}
		}
		if (interval > 0) {
			main.postDelayed(this, interval);
		} else if (fix == null) {
			main.postDelayed(this, RETRY_MS);
		} else {
			running = false;
		}
	}

	private Location known() {
		Location fix = lastKnown(LocationManager.GPS_PROVIDER);
		return fix != null ? fix : lastKnown(LocationManager.NETWORK_PROVIDER);
	}

	private Location lastKnown(String provider) {
		try {
			return locationManager.getLastKnownLocation(provider);
		} catch (SecurityException | IllegalArgumentException e) {
			return null;
		}
	}
}
