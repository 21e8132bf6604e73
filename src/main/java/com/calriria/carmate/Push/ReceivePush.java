package com.calriria.carmate.Push;

import NetWork.QueryString;

import Tools.MessageBox;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;

import com.calriria.carmate.BaseAct;
import com.calriria.carmate.Main.MainAct;
import com.calriria.carmate.View.ContactAct;
import com.calriria.carmate.View.FeedBackAct;
import com.calriria.carmate.View.WebAct;

public class ReceivePush extends BaseAct {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}
	
	/**
	 * Dispatches on phrases in the alert text. Community phrases open MainAct at tab 2 and
	 * feedback text opens FeedBackAct. Text ending in "..." opens unread pushes, text with ": "
	 * ending in "。" opens private messages, and anything else goes to a dialog, which closes the
	 * screen with it.
	 */
	@Override
	protected void InitView() {
		super.InitView();
		String content=getIntent().getStringExtra("content");
		if(content.indexOf("你在车友互动")!=-1||content.indexOf("赶快到车友互动看看")!=-1){
			Intent intent = new Intent(this, MainAct.class);
	   		intent.putExtra("Index", 2);
	   		ShowActivity(intent);
		}else if(content.indexOf("发表的意见反馈")!=-1){
			ShowActivity(FeedBackAct.class);
		}else if(content.endsWith("...")){
	   		Intent intent = new Intent(this, WebAct.class);
	   		intent.putExtra("url", QueryString.getInstance().GetQueryString(this, QueryString.APIKey.getNoReadPush, ""));
			ShowActivity(intent);
	   	}else if(content.indexOf(": ")>-1&&content.endsWith("。")){
	   		Intent intent = new Intent(this, ContactAct.class);
            intent.putExtra("Type", 1);
            ShowActivity(intent);
	   	}else{
	   		// The screen stays until the message is closed.
	   		MessageBox.Show(this, "消息", content,"确定").setOnDismissListener(new DialogInterface.OnDismissListener() {
	   			public void onDismiss(DialogInterface dialog) {
	   				finish();
	   			}
	   		});
	   		return;
	   	}
		
		finish();
	}
}
