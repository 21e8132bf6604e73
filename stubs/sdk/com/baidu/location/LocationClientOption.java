/* Stand-in for the Baidu location SDK's LocationClientOption: the settings a LocationClient uses. */
package com.baidu.location;

public class LocationClientOption {

	boolean openGps;
	String coorType = "gcj02";
	int scanSpan;

	public void setOpenGps(boolean open) {
		openGps = open;
	}

	/** Kept only; fixes are handed on in the coordinates Android gives. */
	public void setCoorType(String type) {
		coorType = type;
	}

	/** Milliseconds between fixes. */
	public void setScanSpan(int span) {
		scanSpan = span;
	}
}
