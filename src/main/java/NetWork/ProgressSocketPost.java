/*
 * Sends a post request on its own thread through SocketCon, which is also handed the handler, and
 * posts a non-empty text reply with the caller's state code. The host and port come from the
 * application's NetGate settings at construction.
 */
package NetWork;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.calriria.carmate.CarMatApplication;

public class ProgressSocketPost extends Thread {
	
	static int STATE_FINISH = 1;				//状态-完成
	private String urlString = "";				//请求地址
	private Handler handler;					//更新ui线程Handler
	private int state;
	String ip = "192.168.1.150";				//IP地址
	int port = 5678;							//端口号
	
	public ProgressSocketPost(Handler handler,String UrlString,int state){
		this.handler = handler;
		this.urlString = UrlString;
		this.state = state;
		this.ip = CarMatApplication.getInstance().NetGate;
		this.port = CarMatApplication.getInstance().NetGatePort;
	}
	
	@Override
	public void run() {
		String res = "";
		res = new SocketCon(handler).SocketConPostString(ip,port,urlString);				//发送请求
		// An empty reply sends no message.
		if(!res.equals("")){
			Message msg = handler.obtainMessage();
	        Bundle b = new Bundle();// 存放数据
	        b.putInt("state", state);
	        b.putString("res", res);
	        msg.setData(b);
	        handler.sendMessage(msg); // 向Handler发送消息,更新UI
		}
	}
}
