/* Stand-in for the Baidu location SDK's BDLocationListener: receives each fix of a LocationClient. */
package com.baidu.location;

public interface BDLocationListener {

	void onReceiveLocation(BDLocation location);
}
