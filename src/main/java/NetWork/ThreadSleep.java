/*
 * Waits the given number of milliseconds on its own thread and then sends a single message to the
 * handler. The message carries state (33 unless given), res set to "sleep", and res2, so a Handler
 * can run delayed work on its own thread.
 */
package NetWork;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;

public class ThreadSleep extends Thread
{
	private Handler handler;
	int Sleep, State = 33;
	String res2 = "";

	public ThreadSleep(Handler inHandler, int inSleep)
	{
		handler = inHandler;
		Sleep = inSleep;
	}

	public ThreadSleep(Handler inHandler, int inSleep, int inState)
	{
		handler = inHandler;
		Sleep = inSleep;
		State = inState;
	}
	public ThreadSleep(Handler inHandler, int inSleep, int inState,String inres2)
	{
		handler = inHandler;
		Sleep = inSleep;
		State = inState;
		res2 = inres2;
	}
	@Override
	public void run()
	{
		// Android's SystemClock.sleep ignores interrupts, so the full delay always passes before
		// the message is sent.
		SystemClock.sleep(Sleep);

		Message msg = handler.obtainMessage();
		Bundle b = new Bundle();
		b.putInt("state", State);
		b.putString("res", "sleep");
		b.putString("res2", res2);
		msg.setData(b);
		handler.sendMessage(msg);

	}
}
