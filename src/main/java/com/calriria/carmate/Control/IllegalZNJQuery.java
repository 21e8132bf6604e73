/*
 * Runs a configured chain of HTTP requests once for each entry of JdsbhList on a background
 * thread, then sends the collected responses to the app's gateway and passes its reply to the
 * listener. The request steps are the "row" items inside the "query" mark of ResultString. Each
 * row picks POST, a cookie fetch or GET, and may harvest form inputs into Parameter for later
 * rows. The final response of each entry is base64-encoded into HttpPostString. Start must be
 * called to reset that state, and results come back through the main-thread handler.
 */
package com.calriria.carmate.Control;

import NetWork.HttpCon;
import NetWork.QueryString;
import NetWork.SocketCon;

import Tools.MessageBox;
import Tools.Tools;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Base64;

import com.calriria.carmate.BaseAct;
import com.calriria.carmate.CarMatApplication;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;

public class IllegalZNJQuery {
    /**
     * Static, so every instance shares the one HttpCon made by the first constructor.
     */
    private static HttpCon http = null;  
	
	private BaseAct context = null;
	private String ResultString = null;
	private ArrayList<String> JdsbhList=null;
	private OnIllegalZNJQueryListening mOnIllegalZNJQueryListening = null;
	private String Parameter=null;
	private String HttpPostString=null;
	private int CurrIndex=0;

	public IllegalZNJQuery(BaseAct context, String ResultString, ArrayList<String> JdsbhList) {
		this.context = context;
		this.ResultString = ResultString;
		this.JdsbhList=JdsbhList;
		if(http==null)
			http = new HttpCon();
		
	}

	public void setOnIllegalZNJQueryListening(OnIllegalZNJQueryListening listener) {
		this.mOnIllegalZNJQueryListening = listener;
	}
	
	/**
	 * Resets the accumulated state so a repeated Start begins empty; the loading popup it shows is
	 * dismissed only by a state 1 message.
	 */
	public void Start(){
		Parameter="1=1";
		HttpPostString="[";
		CurrIndex=0;
		
		context.showLoadingPopup();
		new HttpQueryStart().start();
	}
	
	/**
	 * These field names are never copied from harvested forms; any other input name is appended to
	 * Parameter.
	 */
	private boolean isAddInput(String Name){
		return !Name.equals("hpzl") && !Name.equals("hphm") &&  !Name.equals("sf") && !Name.equals("elsep") && !Name.equals("code");
	}
	
	/**
	 * Reports through the handler so the message box and toast run on the main thread; the query
	 * itself keeps going.
	 */
	private void ShowError(String res){
		Message msg = handler.obtainMessage();
		Bundle b = new Bundle();
		b.putInt("state", 3);
		b.putString("res", res);
		msg.setData(b);
		handler.sendMessage(msg);		
	}

	/**
	 * 线程间消息传递，不准改
	 */
	protected Handler handler = new Handler(Looper.getMainLooper()) {
		@Override
		public void handleMessage(Message msg) {
			int state = msg.getData().getInt("state");
			String res = msg.getData().getString("res");
			// State 3 leaves the loading popup up; only state 1 dismisses it.
			if (state == 3) {
				MessageBox.Show(context, "", res);
				context.ShowToast(res);
			} else if (state == 1) {
				context.dismissLoadingPopup();
				if (mOnIllegalZNJQueryListening != null) {
					mOnIllegalZNJQueryListening.OnIllegalZNJQueryResult(res);
				}
			}
		};
	};
	
	/**
	 * 查询进程
	 */
	private class HttpQueryStart extends Thread{
		@Override
		public void run() {
			super.run();
			QueryHttpStart();
		}
		
		private void QueryHttpStart(){
			String queryString=Tools.getMarkString(ResultString, "query");
			ArrayList<String> queryList=Tools.getMarkStringList(queryString, "row");
			byte[] queryData=null;
			
			// Parameter is not reset between entries, so pairs added for earlier entries stay in
			// it.
			if(!Tools.getMarkString(ResultString, "jdsbh").equals(""))
				Parameter+="&"+Tools.getMarkString(ResultString, "jdsbh")+"="+Tools.getMarkString(JdsbhList.get(CurrIndex),"jdsbh");
			
			for(String queryRow: queryList){
				// Example: "1=1&a=123&&b=2" loses the "1=1&" seed, then "&&" collapses, giving
				// "a=123&b=2".
				Parameter=Parameter.replace("&=", "").replace("1=1&", "").replace("&&", "&");
				String content="";
				// Only rows with sendp true carry Parameter, as the POST body or appended to the
				// GET url.
				if(Tools.getMarkString(queryRow, "sendp").equals("true"))
					content=Parameter;
				
				// POST is checked before getsession, so a POST row never goes through SETCookie.
				if(Tools.getMarkString(queryRow, "Method").equals("POST"))
					queryData=http.POSTContent(Tools.getMarkString(queryRow, "url"), content, true, Tools.getMarkString(queryRow, "Host"), Tools.getMarkString(queryRow, "Referer"));
				else if(Tools.getMarkString(queryRow, "getsession").equals("true"))
					queryData=http.SETCookie(Tools.getMarkString(queryRow, "url"));
				else{
					String url=Tools.getMarkString(queryRow, "url");
					if(Tools.getMarkString(queryRow, "sendp").equals("true"))
						url+="&"+content;
					queryData=http.GETContent(url, true, Tools.getMarkString(queryRow, "Host"), Tools.getMarkString(queryRow, "Referer"));
				}
				
				if(Tools.getMarkString(queryRow, "saveinput").equals("true")){
					try {
						Document doc = Jsoup.parse(new String(queryData,"utf-8"));
						org.jsoup.select.Elements elements = doc.getElementsByTag("input");
						for (Element e : elements) {
							if(isAddInput(e.attr("name"))){
								// Values are URL-encoded; names are appended as they are.
								Parameter+="&"+e.attr("name")+"="+URLEncoder.encode(e.attr("value"));
							}
						}
					} catch (UnsupportedEncodingException e) {
						ShowError(e.getMessage().toString());
						e.printStackTrace();
					}
					
				}
			}
			
			// Only the last row's response for this entry is kept.
			String WebContent = Base64.encodeToString(queryData, android.util.Base64.DEFAULT);
			// Each entry adds "\"<base64>\","; the trailing comma is dropped after the last entry,
			// e.g. "[\"A\",\"B\"," becomes "[\"A\",\"B\"]".
			HttpPostString+="\""+WebContent+"\",";
			if(CurrIndex==JdsbhList.size()-1){
				HttpPostString=HttpPostString.substring(0,HttpPostString.length()-1);
				HttpPostString+="]";
				// Base64.DEFAULT output contains line breaks, which are stripped before the whole
				// array is base64-encoded again.
				HttpPostString=HttpPostString.replace("\n", "").replace("\r\n", "").replace("\r", "");
				HttpPostString=Base64.encodeToString(HttpPostString.getBytes(), android.util.Base64.DEFAULT);
				final SocketCon socket=new SocketCon(handler);
		    	// Blocks this worker thread until the gateway replies.
		    	final String PostString= socket.SocketConPostString(CarMatApplication.getInstance().NetGate,CarMatApplication.getInstance().NetGatePort, QueryString.getInstance().GetQueryString(context,QueryString.APIKey.MobilePostDatadealZnj, HttpPostString));//发包确认
		    	
		    	Message msg = handler.obtainMessage();
				Bundle b = new Bundle();
				b.putInt("state", 1);
				b.putString("res", PostString);
				msg.setData(b);
				handler.sendMessage(msg);		
			}else{
				CurrIndex++;
				// Runs the next entry on the same thread with the same Parameter and
				// HttpPostString.
				QueryHttpStart();
			}
		}
	}
	
	public interface OnIllegalZNJQueryListening {
		public void  OnIllegalZNJQueryResult(String ResultString);
	}
	
}
