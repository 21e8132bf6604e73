/*
 * Loads four push-notification switches from the server and saves them back. The state 0 reply
 * checks each toggle whose field is "1". Saving maps each toggle to "1" or "0" and sends the
 * values with state 1; that reply shows a toast and closes the screen.
 */
package com.calriria.carmate.View;

import NetWork.QueryString;

import Tools.Tools;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.calriria.carmate.BaseAct;
import com.calriria.carmate.R;

/**
 * 系统消息推送选项界面
 *
 */
public class PushSettingAct extends BaseAct{

	private ToggleButton btn_systempush,btn_talkpush,btn_privatepush,btn_weatherpush;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.act_pushsetting);
		
		((TextView)this.findViewById(R.id.tv_Title)).setText("消息通知");
		this.CreateSubmitRightButton("保存");
		
		btn_systempush = (ToggleButton) this.findViewById(R.id.btn_systempush);
		btn_talkpush = (ToggleButton) this.findViewById(R.id.btn_talkpush);
		btn_privatepush = (ToggleButton) this.findViewById(R.id.btn_privatepush);
		btn_weatherpush = (ToggleButton) this.findViewById(R.id.btn_weatherpush);
	}
	
	@Override
	protected void InitView() {
		SendSocketMessage(true, 
				QueryString.getInstance().GetQueryString(this, QueryString.APIKey.getPushSwitch,""), 
				0);
	}
	
	@Override
	protected void SocketResultAllContent(String res,int state) {
		if(state==0){
			// Only turns toggles on; a field other than "1" leaves the toggle as the layout set
			// it.
			if(Tools.getMarkString(res, "systempush").equals("1")){
				btn_systempush.setChecked(true);
			}
			if(Tools.getMarkString(res, "talkpush").equals("1")){
				btn_talkpush.setChecked(true);
			}
			if(Tools.getMarkString(res, "privatepush").equals("1")){
				btn_privatepush.setChecked(true);
			}
			if(Tools.getMarkString(res, "weatherpush").equals("1")){
				btn_weatherpush.setChecked(true);
			}
		}else if(state==1){
			ShowToast("保存成功");
			this.CloseView();
		}
	}
	
	/**
	 * 保存设置
	 */
	@Override
	public void topRightOnClock(View v){
		// Each flag is "1" when its toggle is checked and "0" otherwise.
		String systempush, talkpush, privatepush, weatherpush;
		if(btn_systempush.isChecked()){
			systempush = "1";
		}else{
			systempush = "0";
		}
		if(btn_talkpush.isChecked()){
			talkpush = "1";
		}else{
			talkpush = "0";
		}
		if(btn_privatepush.isChecked()){
			privatepush = "1";
		}else{
			privatepush = "0";
		}
		if(btn_weatherpush.isChecked()){
			weatherpush = "1";
		}else{
			weatherpush = "0";
		}
		// Flags are sent in the order system, talk, private, weather, matching the parameters of
		// updatePushSwitchWithSystempush.
		SendSocketMessage(true, 
				QueryString.getInstance().GetQueryString(this, QueryString.APIKey.updatePushSwitchWithSystempush,
						systempush,talkpush,privatepush,weatherpush), 
				1);
	}
	
}
