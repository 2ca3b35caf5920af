// Stand-in for the Baidu location SDK (not served, and no location device here): the listener of a fix.
package com.baidu.location;

public interface BDLocationListener {
	void onReceiveLocation(BDLocation location);
}
