/*
 * Shows a splash screen with a stored ad image while a progress bar runs, then opens either the
 * registration screen or MainAct, depending on whether a login record is cached. A 20 ms
 * ThreadSleep tick in state 0 advances the bar. A home request runs alongside and sets both
 * download flags through updateHomeAd, and any socket error sets them as well. Once the bar
 * reaches 245 and both flags are set, a 500 ms state-1 tick navigates.
 */
package com.calriria.carmate;

import DataBase.AdDb;
import DataBase.CacheDb;

import NetWork.QueryString;
import NetWork.ThreadSleep;

import Tools.Tools;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.Base64;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.calriria.carmate.Main.MainAct;
import com.calriria.carmate.Service.UploadChachePhoto;

import java.util.ArrayList;

/**
 * 闪屏
 */
public class WelcomeAct extends BaseAct {

	private ProgressBar progressBar;
	private boolean AdImageDownLoad = false,HomeImageDownLoad = false;
	private boolean isClose = false;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.act_welcome);
		CarMatApplication.getInstance().AllFinish = false;
		img_Ad = (ImageView)findViewById(R.id.img_Ad);
		try
		{
			// Errors while reading the stored ad are ignored, so the splash still appears without
			// an image.
			Bitmap welImage = AdDb.getInstance().getNewAd();
			if(welImage!=null)
				img_Ad.setImageBitmap(welImage);
		}catch(Exception ex){}
	}

	@Override
	protected void GestureInit() {}

	ImageView img_Ad;
	@Override
	protected void InitView() {
		super.InitView();
		progressBar = (ProgressBar)findViewById(R.id.flash_progress);
		// The bar's maximum is 250, but ticks stop at 245: at one step per 20 ms that takes about
		// 4.9 s before the flags are checked.
		progressBar.setMax(250);
		new ThreadSleep(sleepHandler, 20, 0).start();
		SendSocketMessage(false,QueryString.getInstance().GetQueryString(this,QueryString.APIKey.GetHome,""),0);
	}
	@Override
	protected void sleepResult(int state) {
		super.sleepResult(state);
		if(state==1)
		{
			// Marks the splash as done, so onResume finishes it if the user comes back here.
			isClose = true;
			img_Ad.setImageBitmap(null);
			Intent intent = new Intent();
			intent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
			// An empty login_info means RegistrationAct has cached no login yet, so the user is
			// sent there.
			if(CacheDb.getInstance().getValue("login_info").equals(""))
			{
				CarMatApplication.getInstance().isShowLogin = true;
				intent.setClass(this, RegistrationAct.class);
			}else
			{
				CarMatApplication.getInstance().isShowLogin = false;
				intent.setClass(this, MainAct.class);
			}
			startActivity(intent);
		}else if(state==0){
			if(progressBar.getProgress()<245)
			{
				progressBar.setProgress(progressBar.getProgress()+1);
				new ThreadSleep(sleepHandler, 20, 0).start();
			}else
			{
				// Until both flags are set, the bar holds at 245 and keeps polling every 20 ms.
				if(AdImageDownLoad&&HomeImageDownLoad)
				{
					progressBar.setProgress(250);
					new ThreadSleep(sleepHandler, 500, 1).start();
				}else
					new ThreadSleep(sleepHandler, 20, 0).start();
			}
		}
	}
	@Override
	protected void onDestroy() {
		Intent i = new Intent();
		i.setClass(this, UploadChachePhoto.class);
		// Stops the photo upload service and the location client when the splash is destroyed.
		stopService(i);
		CarMatApplication.getInstance().mLocationClient.stop();
		super.onDestroy();
	}
	String weladvmd5 = "";
	ArrayList<String> advList;
	@Override
	protected void SocketResultAllContent(String result, int state) {
		super.SocketResultAllContent(result, state);
		if(state==0)
		{
			CacheDb.getInstance().setInfo("HomeInfo", result ,"");
			weladvmd5 = Tools.getMarkString(result, "weladvmd5");
			advList = Tools.getMarkStringList(Tools.getMarkString(result, "advlist"), "row");
			
			// A cached image that matches weladvmd5 avoids a download; otherwise the weladv
			// address is requested with state 1.
			Bitmap bmp = AdDb.getInstance().MatchAdImage(weladvmd5);
			if(bmp!=null)
			{
				img_Ad.setImageBitmap(bmp);
				updateHomeAd();
			}else
			{
				SendSocketMessage(false,Tools.getMarkString(result, "weladv"),1);
			}
		}else if(state==1)
		{
			// Stores the downloaded pic under weladvmd5 and shows the bitmap that the call
			// returns.
			img_Ad.setImageBitmap(AdDb.getInstance().insertAdImage(Tools.getMarkString(result, "pic"), weladvmd5,0));
			updateHomeAd();
		}
	}
	String currHomeAdImageFirst;
	void updateHomeAd()
	{
		
		AdImageDownLoad = true;
				HomeImageDownLoad = true;
	}
	@Override
	protected void SocketResultByte(byte[] result, int state) {
		super.SocketResultByte(result, state);
		if(state==2)
		{
			try
			{
				String imageBase64String = Base64.encodeToString(result, Base64.DEFAULT);
				AdDb.getInstance().updateHomeAdImage(imageBase64String, currHomeAdImageFirst);
				updateHomeAd();
			}catch(Exception ex)
			{
				ShowToast(ex.getMessage());
			}
			
		}
	}
	@Override
	protected void SocketError(String result, int state) {
		super.SocketError(result, state);
		// A failed home request or ad download lets the splash move on without them.
		updateHomeAd();
	}
	@Override
	protected void onResume() {
		super.onResume();
		if(isClose)
			finish();
	}
	@Override
	protected void CloseView() {
		this.finish();
		overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
	}
}
