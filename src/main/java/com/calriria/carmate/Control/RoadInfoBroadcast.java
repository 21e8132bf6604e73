/*
 * Fetches road-condition messages at intervals, then shows each one in turn as a popup in a
 * FrameLayout while reading it aloud. Start schedules the first fetch after 10 s. On a "00" reply
 * the rows replace listInfo and BroadcastInfo shows the row at currIndex. When speech completes,
 * the popup closes and a ThreadSleep with code 2 leads the handler to advance currIndex and show
 * the next row. Once the rows run out, or a reply is not "00", reStart schedules the next fetch
 * two minutes later. Stop clears isBroadcast and cancels a pending fetch.
 */
package com.calriria.carmate.Control;

import NetWork.ProgressSocket;
import NetWork.QueryString;
import NetWork.ThreadSleep;

import Tools.Tools;
import Tools.VoiceText;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.calriria.carmate.R;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

public class RoadInfoBroadcast {
	private FrameLayout mFrameLayout;
	private Context context;
	private VoiceText vt;
	View currBroadcastView;
	public Handler objHandler = new Handler();
	/**
	 * Gate checked by reStart and BroadcastInfo, so after Stop the fetch-and-speak chain ends at
	 * its next step.
	 */
	boolean isBroadcast = true;
	
	public RoadInfoBroadcast(Context p_context,
			FrameLayout p_FrameLayout) {
		context = p_context;
		mFrameLayout = p_FrameLayout;
		vt = new VoiceText((Activity)context,null,null);
		vt.setOnVoicePlayListening(OnVoiceText);
	}
	
	public void Start(){
		isBroadcast = true;
		objHandler.postDelayed(mTasks, 10000);
	}
	
	/**
	 * A query already sent still gets its reply after Stop; the handler then reaches
	 * BroadcastInfo, which with the flag cleared resets the list instead of showing it.
	 */
	public void Stop(){
		try{
			isBroadcast = false;
			objHandler.removeCallbacks(mTasks);
			closeAlert();
			vt.StopPlay();
		}catch(Exception ex){
			
		}
	}
	
	void reStart(){
		// 1000*60*2 ms is two minutes between fetch rounds.
		if(isBroadcast)
			objHandler.postDelayed(mTasks, 1000*60*2);
	}
	
	private ArrayList<String> listInfo = new ArrayList<String>();
	private int currIndex = 0;
	
	/**
	 * Shows listInfo[currIndex] and speaks it; past the end of the list, including an empty list,
	 * it schedules the next fetch instead.
	 */
	void BroadcastInfo(){
		if(isBroadcast){
			if(currIndex < listInfo.size()){
				// A new view is inflated for each message and becomes currBroadcastView, which
				// closeAlert removes.
				currBroadcastView = LayoutInflater.from(context).inflate(R.layout.pop_broadcast, null);
				mFrameLayout.addView(currBroadcastView);
				TextView tv = (TextView) currBroadcastView.findViewById(R.id.textView1);
				tv.setText(Tools.getMarkString(listInfo.get(currIndex), "contents"));
				tv = (TextView) currBroadcastView.findViewById(R.id.textView2);
				tv.setText(Tools.getMarkString(listInfo.get(currIndex), "first"));
				currBroadcastView.findViewById(R.id.btnBroadcast).setOnClickListener(closeAlertOnClick);
				// The spoken text joins the "first" and "contents" fields with ",,".
				vt.PlayText(Tools.getMarkString(listInfo.get(currIndex), "first") +",,"+ Tools.getMarkString(listInfo.get(currIndex), "contents"));
			}
			else{
				reStart();
			}
		}
		else{
			// Once stopped, the list and index are reset, so a later Start begins from the next
			// reply.
			currIndex = 0;
			listInfo = new ArrayList<String>();			
		}
	}
	
	View.OnClickListener closeAlertOnClick = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			closeAlert();
		}
	};
	
	private VoiceText.OnVoicePlayListening OnVoiceText = new VoiceText.OnVoicePlayListening() {
		
		@Override
		public void onCompleted() {
            // Moving to the next message waits for speech to finish, not for the close button,
            // which only removes the view.
            closeAlert();
            new ThreadSleep(handler,3000,2).start();
		}
	};
	
	private String startTime = "";
	private String endTime = "";
	
	void closeAlert(){
		if(currBroadcastView != null)
			mFrameLayout.removeView(currBroadcastView);
	}
	
	/**
	 * Runs on objHandler after the delay from Start or reStart; the reply reaches the handler
	 * below with state 1.
	 */
	public Runnable mTasks = new Runnable() {
        public void run() {
        	SimpleDateFormat sDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        	// startTime is set only on a successful reply, to the end that poll asked for, so each
        	// query asks from there up to now.
        	endTime = sDateFormat.format(new Date());
        	new ProgressSocket(handler,QueryString.getInstance()
                    .GetQueryString(context,
                            QueryString.APIKey.getRoadConditionWithOldDate,
                            startTime,
                            endTime),1).start();
        }
    };
	
    /**
     * Runs on the main looper because it adds and removes views; state 1 is a query reply and
     * state 2 is the step to the next message.
     */
    private Handler handler = new Handler(Looper.getMainLooper()) {
		@Override
		public void handleMessage(Message msg) {
			int state = msg.getData().getInt("state");
			String res = msg.getData().getString("res");
			if (state == 1) {
				if (Tools.getMarkString(res, "return").equals("00")) {
					startTime = endTime;
					currIndex = 0;
					// The rows replace any list still being read, and the index restarts at 0.
					listInfo = Tools.getMarkStringList(res, "row");
					BroadcastInfo();
				} else {
					reStart();
				}
			}else if (state == 2) {
				currIndex++;
				BroadcastInfo();
			}
		}
	};

}
