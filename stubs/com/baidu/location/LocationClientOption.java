// Stand-in for the Baidu location SDK (not served, and no location device here): the client's options.
package com.baidu.location;

public class LocationClientOption {

	public enum LocationMode {
		Hight_Accuracy
	}

	LocationMode mode;
	String coor_type;
	int scan_span;
	boolean need_address;
	boolean need_direct;

	public void setLocationMode(LocationMode mode) {
		this.mode = mode;
	}

	public void setCoorType(String coor_type) {
		this.coor_type = coor_type;
	}

	public void setScanSpan(int scan_span) {
		this.scan_span = scan_span;
	}

	public void setIsNeedAddress(boolean need_address) {
		this.need_address = need_address;
	}

	public void setNeedDeviceDirect(boolean need_direct) {
		this.need_direct = need_direct;
	}
}
