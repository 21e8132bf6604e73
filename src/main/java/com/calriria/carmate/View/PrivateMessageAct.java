/*
 * Shows a chat with one user, built on RankAct's list handling. It sets the layout before
 * RankAct's onCreate, turns off RankAct's face download and overrides LoadList, so RankAct's state
 * 1 branch builds the message cells and calls the BindAdapter here. Avatars come from the stored
 * user face or from the face passed in the intent, while an ImageDownloadThread fetches the rest.
 * Text and photo messages are posted with states 2 and 3, and each reply row is appended to the
 * adapter. Tapping a row opens a linked page or a friend-request dialog.
 */
package com.calriria.carmate.View;

import NetWork.QueryString;

import Tools.Tools;
import Tools.UserInfo;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Base64;
import android.view.View;
import android.widget.TextView;

import com.calriria.carmate.Adapter.CellEntity;
import com.calriria.carmate.Adapter.ImageDownloadThread;
import com.calriria.carmate.Adapter.PrivateMessageCellAdapter;
import com.calriria.carmate.CarMatApplication;
import com.calriria.carmate.R;

import java.util.ArrayList;

public class PrivateMessageAct extends RankAct{

	private String userId;
	private ImageDownloadThread ImageDownload;
	private byte[] PhotoByte;
	private byte[] userFace;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Must be set before super.onCreate, which calls setContentView(LayoutId).
		LayoutId = R.layout.act_privatemessage;
		super.onCreate(savedInstanceState);
		
		userId = this.getIntent().getStringExtra("user");
		if(this.getIntent().getByteArrayExtra("face")!=null){
			userFace = this.getIntent().getByteArrayExtra("face");
		}
		// Stops RankAct from starting a FaceDownloadThread; BindAdapter sets the avatars instead.
		isDownLoadFace = false;
		
		// For the "cheyouhui" user the input bar is hidden, so no reply can be typed.
		if(userId.equals("cheyouhui")){
			this.findViewById(R.id.ll_input).setVisibility(View.GONE);
		}
	}

	@Override
	protected void UiCreate() {
		((TextView)this.findViewById(R.id.tv_Title)).setText(this.getIntent().getStringExtra("nickname"));
		this.findViewById(R.id.btn_TopRight).setVisibility(View.INVISIBLE);
	}
	
	@Override
	protected void LoadList(boolean IsDialog) {
		// Uses state 1 so that RankAct.SocketResultList builds the cells and calls BindAdapter
		// below.
		SendSocketMessage(IsDialog,
				QueryString.getInstance().GetQueryString(this, QueryString.APIKey.getMessageDiglog,userId), 
				1);
	}

	@Override
	protected void BindAdapter(ArrayList<CellEntity> Entitys){
		for(CellEntity i:Entitys){
			i.isLoadPhoto = true;
			// Rows from "cheyouhui" get no preset photo. The signed-in user's rows get the stored
			// face, and every other row gets the face from the intent, which may be null.
			if(!i.user.equals("cheyouhui")){
				if(i.user.equals(new UserInfo(this).getUserId())){
					i.photo = new UserInfo(this).getFace();
				}else{
					i.photo = userFace;
				}
			}
		}
		Adapter = new PrivateMessageCellAdapter(this, Entitys, listView);
		listView.setAdapter(Adapter);
		// Scrolls to the last row so the newest message is visible.
		listView.setSelection(listView.getAdapter().getCount()-1);
		
		ImageDownload = new ImageDownloadThread(this, Adapter, Entitys);
		ImageDownload.start();
	}

	@Override
	public void onRefresh() {
		LoadList(false);
	}
	
	@Override
	protected void CellClick(CellEntity Entity, int Index) {
		// A row with non-empty content links to a page under NetGate; otherwise, contents of "1"
		// marks a friend request.
		if(!Entity.content.equals("")){
			Intent intent = new Intent(this, WebAct.class);
			intent.putExtra("url", "http://"+CarMatApplication.getInstance().NetGate+"/"+Entity.content);
			this.ShowActivity(intent);
		}else if(Entity.contents.equals("1")){
			//验证好友请求
			FirVerificationOnClick click = new FirVerificationOnClick(Entity);
			new AlertDialog.Builder(this)
			.setTitle("好友验证")
			.setPositiveButton("确定", click)
			.setNegativeButton("取消", click)
			.setMessage("是否要添加"+Entity.nickname+"为好友？")
			.show();
		}
	}
	
	/**
	 * 好友请求验证
	 *
	 */
	private class FirVerificationOnClick implements DialogInterface.OnClickListener{
		private CellEntity Entity;
		
		public FirVerificationOnClick(CellEntity Entity) {
			this.Entity = Entity;
		}
		
		@Override
		public void onClick(DialogInterface arg0, int arg1) {
			// Cancel answers the request with "2" and confirm with "1", both under state 4, which
			// SocketResultAllContent here does not handle.
			if(arg1 == DialogInterface.BUTTON_NEGATIVE){
				SendSocketMessage(true, 
						QueryString.getInstance().GetQueryString(PrivateMessageAct.this, QueryString.APIKey.friendVerify,Entity.second,"2"), 
						4);
			}else{
				SendSocketMessage(true, 
						QueryString.getInstance().GetQueryString(PrivateMessageAct.this, QueryString.APIKey.friendVerify,Entity.second,"1"), 
						4);
			}
		}
	}
	
	/**
	 * 发送消息
	 * @param v
	 */
	public void SendOnClick(View v){
		TextView Tv = (TextView) this.findViewById(R.id.et_content);
		SendSocketPostMessage(true,
				QueryString.getInstance().GetQueryString(this, QueryString.APIKey.submitMessageWithReuserId,userId,Tv.getText().toString(),""), 
				2);
	}
	
	/**
	 * 照片
	 * @param v
	 */
	public void PhotoOnClick(View v){
		this.createDialog("照片", new String[]{"拍照","从相册选择"}, 301);
	}
	
	@Override
	protected void PhotographResult(byte[] PhotoByte){
		this.PhotoByte = PhotoByte;
		// The photo is sent Base64-encoded in the third parameter, with "照片" as the message text.
		SendSocketPostMessage(true,
				QueryString.getInstance().GetQueryString(this, QueryString.APIKey.submitMessageWithReuserId,userId,"照片",Base64.encodeToString(PhotoByte, Base64.DEFAULT)), 
				3);
	}
	
	@Override
	protected void SocketResultAllContent(String res, int state) {
		// Both replies build a cell from the returned "row" and give it the user's own face; the
		// photo reply also attaches the image that was sent.
		if(state == 2){
			//普通信息回复
			CellEntity Entity = new CellEntity().CreateEntity(CellType, Tools.getMarkString(res, "row"));
			Entity.isLoadPhoto = true;
			Entity.photo = new UserInfo(this).getFace();
			Entity.PhotoBase64 = true;
			((PrivateMessageCellAdapter)Adapter).addItem(Entity);
		}else if(state == 3){
			//发送照片回复
			CellEntity Entity = new CellEntity().CreateEntity(CellType, Tools.getMarkString(res, "row"));
			Entity.isLoadPhoto = true;
			Entity.photo = new UserInfo(this).getFace();
			Entity.PhotoBase64 = true;
			Entity.isLoadPic = true;
			Entity.picbyte = PhotoByte;
			((PrivateMessageCellAdapter)Adapter).addItem(Entity);
		}
	}
	
}
