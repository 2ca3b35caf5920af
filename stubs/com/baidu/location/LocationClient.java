// Stand-in for the Baidu location SDK (not served, and no location device here). The fix comes from
// the system property hered.location as "lat,lng,province,city,district,street"; without it there
// is no fix and nothing is delivered. An empty part is a part that the address lacks (null).
package com.baidu.location;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;

public class LocationClient {
	private final ArrayList<BDLocationListener> listeners = new ArrayList<BDLocationListener>();
	private LocationClientOption option;
	private boolean started = false;

	public LocationClient(Context context) {
	}

	public void registerLocationListener(BDLocationListener listener) {
		listeners.add(listener);
	}

	public void setLocOption(LocationClientOption option) {
		this.option = option;
	}

	public void unRegisterLocationListener(BDLocationListener listener) {
		listeners.remove(listener);
	}

	public void start() {
		started = true;
	}

	public void stop() {
		started = false;
	}

	public boolean isStarted() {
		return started;
	}

	public void requestLocation() {
		String setting = System.getProperty("hered.location");
		if (!started || setting == null)
			return;
		String[] part = setting.split(",", -1);
		for (int i = 2; i < part.length; ++i)
			if (part[i].isEmpty())
				part[i] = null;
		final BDLocation location = new BDLocation(Double.parseDouble(part[0]), Double.parseDouble(part[1]),
				part[2], part[3], part[4], part[5]);
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				for (BDLocationListener listener : new ArrayList<BDLocationListener>(listeners)) {
					listener.onReceiveLocation(location);
				}
			}
		});
	}
}
