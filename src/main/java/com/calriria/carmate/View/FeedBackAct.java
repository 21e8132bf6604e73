/*
 * Feedback screen that lists the user's submissions, sends new ones, and shows the administrator's
 * reply to a tapped item. Each request carries a state that says how its reply is handled. State 0
 * is the list, state 1 a submission, which triggers a list reload, and state 2 a reply fetch,
 * which opens ShowTextAct. hsList is rebuilt on each list load and is read by the row click
 * handler, so taps index the rows currently shown.
 */
package com.calriria.carmate.View;

import NetWork.QueryString;

import Tools.Tools;
import Tools.UserInfo;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.calriria.carmate.BaseAct;
import com.calriria.carmate.Control.XListView;
import com.calriria.carmate.R;

import java.util.ArrayList;
import java.util.HashMap;

public class FeedBackAct extends BaseAct { 
    private EditText et_content;
    protected XListView listView;
    ArrayList<HashMap<String, Object>> hsList;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
	super.onCreate(savedInstanceState);
	setContentView(R.layout.act_feedback);
	TextView tv_Title = (TextView) findViewById(R.id.tv_Title);
	tv_Title.setText("意见反馈");
	CreateSubmitRightButton("提交");
	listView=(XListView) findViewById(R.id.lv_List);
        // Both pull gestures are turned off, so the list only reloads after a submission.
        listView.setPullLoadEnable(false);
        listView.setPullRefreshEnable(false);
	et_content = (EditText) findViewById(R.id.et_content);
    }

    @Override
    protected void InitView() {
	// Also called after a state-1 reply, so a successful submit reloads the list with a dialog.
	SendSocketMessage(true, QueryString.getInstance().GetQueryString(this, QueryString.APIKey.getFeedbackList, ""), 0);
    }

    public void topRightOnClock(View v) {
	// Only a fully empty box is rejected. Text of just spaces is still sent.
	if (et_content.getText().toString().equals("")) {
	    ShowToast("请输入您需要提交的意见！");
	} else {
	    SendSocketPostMessage(true,
		    QueryString.getInstance().GetQueryString(this, QueryString.APIKey.sendFeedback, et_content.getText().toString(), new UserInfo(this).getUserId()),
		    1);
	}
    }

    @Override
    protected void SocketResultAllContent(String res, int state) {
	if (state == 1) {
	    // The typed text is not cleared after the reload.
	    InitView();
	}else if(state==2){
	    // The reply is shown as the time line followed by the reply text; for example, time "t"
	    // and reply "r" give "t\nr".
	    String text=Tools.getMarkString(res, "time")+"\n"+Tools.getMarkString(res, "reply");
	    Intent intent=new Intent(this,ShowTextAct.class);
	    intent.putExtra("title", "管理员回复");
	    intent.putExtra("content", text);
	    ShowActivity(intent);
	}
    }

    @Override
    protected void SocketResultList(ArrayList<String> list, int state, String pagecount) {
	if (state == 0) {
	    hsList = new ArrayList<HashMap<String, Object>>();
	    for (String i : list) {
		HashMap<String, Object> Hs = new HashMap<String, Object>();
		Hs.put("content", Tools.getMarkString(i, "first"));
		Hs.put("time", Tools.getMarkString(i, "time"));
		// Only the exact string "0" counts as unanswered. Any other value, including a missing
		// tag, shows as answered.
		if(Tools.getMarkString(i, "replynum").equals("0")){
		    Hs.put("remark", "未回复");
		}else{
		    Hs.put("remark", "已回复");
		}
		// "second" is not bound to a view. It is kept as the key sent when the row is tapped to
		// fetch its reply.
		Hs.put("second", Tools.getMarkString(i, "second"));
		hsList.add(Hs);
	    }
	    SimpleAdapter listItemAdapter = new SimpleAdapter(this, hsList, R.layout.cell_feedback, new String[] { "content", "time", "remark" }, new int[] { R.id.tv_content,
		    R.id.tv_time, R.id.tv_remark });
	    listView.setAdapter(listItemAdapter);
	    listView.setOnItemClickListener(CellOnClick);
	} 
    }
    AdapterView.OnItemClickListener CellOnClick = new AdapterView.OnItemClickListener() {
	@Override
	public void onItemClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
	    // The click position is reduced by one before indexing hsList, so the first data row is
	    // expected at position 1.
	    HashMap<String, Object> Hs = hsList.get(arg2-1);
	    SendSocketMessage(true,
		    QueryString.getInstance().GetQueryString(FeedBackAct.this, QueryString.APIKey.getFeedbackReply, Hs.get("second").toString()),2);
	    
	}
    };
}
