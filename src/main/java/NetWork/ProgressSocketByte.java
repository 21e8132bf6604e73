/*
 * Downloads bytes over SocketCon on its own thread, passing stateHandler and fileSize along so
 * SocketCon can report progress, then posts the bytes to handler. The gateway host and port are
 * read inside run, so the settings at start time apply rather than those at construction.
 */
package NetWork;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.calriria.carmate.CarMatApplication;

public class ProgressSocketByte extends Thread {
	
	static int STATE_FINISH = 1;				//状态-完成
	private String urlString;					//请求地址
	private Handler handler;					//更新ui线程Handler
	private Handler stateHandler;				//下载状态更新ui线程
	private int state;
	/**
	 * Kept as a field holding the SocketCon of the last run.
	 */
	SocketCon sc = null;
	String ip = "192.168.1.150";				//IP地址
	int port = 5678;							//端口号
	int fileSize = 0;
	
	public ProgressSocketByte(Handler handler,Handler stateHandler,String UrlString,int state,int fileSize){
		this.handler = handler;
		this.stateHandler = stateHandler;
		this.urlString = UrlString;
		this.state = state;
		this.fileSize = fileSize;
	}
	
	@Override
	public void run() {
		byte[] resbyte = null;
		sc = new SocketCon();
		resbyte = sc.SocketConByte(stateHandler,CarMatApplication.getInstance().NetGate,CarMatApplication.getInstance().NetGatePort,urlString,fileSize);				//发送请求
		// A null result posts no message.
		if(resbyte!=null){
			Message msg = handler.obtainMessage();
	        Bundle b = new Bundle();// 存放数据
	        b.putByteArray("bytearry", resbyte);
	        b.putInt("state", state);
	        // "res" is set to an empty string so receivers reading it get a value next to the
	        // bytes.
	        b.putString("res", "");
	        msg.setData(b);
	        handler.sendMessage(msg); // 向Handler发送消息,更新UI
		}
	}
}
