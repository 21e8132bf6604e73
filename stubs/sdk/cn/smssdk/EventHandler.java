/* Stand-in for the SMSSDK's EventHandler: the callback SMSSDK reports each finished event to. */
package cn.smssdk;

public class EventHandler {

	/** result is SMSSDK.RESULT_COMPLETE on success; on failure data is a Throwable. */
	public void afterEvent(int event, int result, Object data) {
	}
}
