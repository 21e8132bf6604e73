/*
 * Shows another user's profile and lets the viewer add them as a friend, blacklist them, open
 * their topics or send them a private message. onCreate reads the user id and optional face bytes
 * from the intent, InitView requests the profile, and SocketResultAllContent fills the labels and
 * enables the two action buttons only when the response allows them. The stored profile in
 * rowString is read by every click handler, so those handlers expect the state 0 response to have
 * arrived first.
 */
package com.calriria.carmate.View;

import NetWork.QueryString;

import Tools.Tools;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.calriria.carmate.BaseAct;
import com.calriria.carmate.Control.RoundImageView;
import com.calriria.carmate.Main.TabView3Act;
import com.calriria.carmate.R;

import java.io.ByteArrayInputStream;
import java.io.InputStream;

public class UserInfoAct extends BaseAct {
	private String UserId;
	/**
	 * Profile response with every "userid" tag renamed to "user", which is why the handlers read
	 * the id under "user".
	 */
	private String rowString;
	/**
	 * Face bytes from the intent, forwarded unchanged to the private message screen; stays null
	 * when none was passed.
	 */
	private byte[] userFace;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.act_userinfo);
		
		findViewById(R.id.btn_TopRight).setVisibility(View.INVISIBLE);
		
		// Both buttons start disabled and are enabled only when the profile reports "0" for friend
		// or black, so an existing friend or blacklisted user cannot be added again.
		findViewById(R.id.btn_AddFriends).setEnabled(false);
		findViewById(R.id.btn_BlackList).setEnabled(false);
		
		UserId = getIntent().getStringExtra("userid");
		
		((TextView)findViewById(R.id.tv_Title)).setText("用户信息");
		if (getIntent().getByteArrayExtra("face")==null)
			((RoundImageView)findViewById(R.id.img_Face)).setImageResource(R.drawable.defaultface);
		else{
			userFace = getIntent().getByteArrayExtra("face");
			InputStream Is = new ByteArrayInputStream(userFace);
			Bitmap bmp = BitmapFactory.decodeStream(Is); 
			// decodeStream returns null for bytes that are not a decodable image, so the default
			// face is used in that case too.
			if (bmp!=null)
				((RoundImageView)findViewById(R.id.img_Face)).setImageBitmap(bmp);
			else
				((RoundImageView)findViewById(R.id.img_Face)).setImageResource(R.drawable.defaultface);

		}
	}
	
	@Override
	protected void InitView() {
		// The last argument, 0, matches the profile branch in SocketResultAllContent; add friend
		// uses 1 and blacklist uses 2.
		SendSocketMessage(true, QueryString.getInstance().GetQueryString(this,QueryString.APIKey.getUserInfo, UserId), 0);
	}
	
	@Override
	protected void SocketResultAllContent(String res, int state) {
		if (state==0){
			// Only the stored copy is renamed; the labels below read the unchanged response.
			rowString = res.replace("userid", "user");
			((TextView)findViewById(R.id.tv_nickname)).setText("昵称："+Tools.getMarkString(res, "nickname"));
			((TextView)findViewById(R.id.tv_city)).setText("城市："+Tools.getMarkString(res, "city"));
			((TextView)findViewById(R.id.tv_jifen)).setText("经验："+Tools.getMarkString(res, "jifen"));
			((TextView)findViewById(R.id.tv_rankname)).setText("等级："+Tools.getMarkString(res, "rank"));
			// A friend or black value other than "0" keeps the matching button disabled.
			if (Tools.getMarkString(res, "friend").equals("0"))
				findViewById(R.id.btn_AddFriends).setEnabled(true);
			if (Tools.getMarkString(res, "black").equals("0"))
				findViewById(R.id.btn_BlackList).setEnabled(true);
		}
		else if (state==1){
			ShowToast("添加好友成功");
			// Disabled again after success so the same request is not sent twice from this screen.
			findViewById(R.id.btn_AddFriends).setEnabled(false);
		}
		else if (state==2){
			ShowToast("添加黑名单成功");
			findViewById(R.id.btn_BlackList).setEnabled(false);
		}
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		findViewById(R.id.topback).setBackgroundDrawable(null);
		((RoundImageView)findViewById(R.id.img_Face)).setImageBitmap(null);
	}
	//========================== 事件 =========================//
	//Ta的话题
	public void HeTopicOnClick(View v){
		Intent intent = new Intent(this, com.calriria.carmate.Main.TabView3Act.class);
		intent.putExtra("Type", 5);
		intent.putExtra("nickname", Tools.getMarkString(rowString, "nickname"));
		intent.putExtra("userid", Tools.getMarkString(rowString, "user"));
		ShowActivity(intent);
	}
	
	//添加好友
	public void AddFriendsOnClick(View v){
		SendSocketMessage(true,QueryString.getInstance().GetQueryString(this,QueryString.APIKey.addFriend,Tools.getMarkString(rowString, "user")), 1);
	}
	
	
	//添加黑名单
	public void BlackListOnClick(View v){
		SendSocketMessage(true,QueryString.getInstance().GetQueryString(this,QueryString.APIKey.addBlackUser,Tools.getMarkString(rowString, "user")), 2);
	}
	
	//私信
	public void PrivateMessageOnClick(View v){
		Intent intent = new Intent(this, PrivateMessageAct.class);
		intent.putExtra("nickname", Tools.getMarkString(rowString, "nickname"));
		intent.putExtra("user", Tools.getMarkString(rowString, "user"));
		intent.putExtra("face", userFace);
		ShowActivity(intent);
	}
}
