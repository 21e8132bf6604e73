/*
 * Drives phone registration through an SMS verification code, and also a popup login, and both end
 * in the same server-result handler. The SMS SDK reports on its own callback, which is forwarded
 * as a Message to SMShandler so that only the handler touches the UI. A completed code check there
 * posts the registration request. A one-second ThreadSleep tick, read in sleepResult, counts the
 * resend button down from 60. A state-0 server reply caches the login record with the password and
 * opens MainAct.
 */
package com.calriria.carmate;

import DataBase.CacheDb;

import NetWork.QueryString;
import NetWork.ThreadSleep;

import Tools.Tools;
import Tools.UserInfo;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import cn.smssdk.EventHandler;
import cn.smssdk.SMSSDK;

import com.calriria.carmate.Main.MainAct;
import com.calriria.carmate.View.RetrievePassword;

public class RegistrationAct extends BaseAct{

	private ImageView img_Top;
	private EditText et_Vcode;
	protected EditText et_Phone,et_Password;
	private EditText et_Password2;
	private String vCodePhone;
	/**
	 * Seconds left before the code button is enabled again; reset to 60 on every request and
	 * lowered once per tick.
	 */
	private int vCodeCount = 60;
	private EventHandler eh;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		CreateView();
		et_Phone = (EditText)findViewById(R.id.et_Phone);
		et_Vcode = (EditText)findViewById(R.id.et_Vcode);
		et_Password = (EditText)findViewById(R.id.et_Password);
		et_Password2 = (EditText)findViewById(R.id.et_Password2);
		// Runs on the SDK's callback thread, so it only copies event, result and data into arg1,
		// arg2 and obj for SMShandler to act on.
		eh=new EventHandler(){
            @Override
            public void afterEvent(int event, int result, Object data) {
                Message msg = new Message();
                msg.arg1 = event;
                msg.arg2 = result;
                msg.obj = data;
                
                SMShandler.sendMessage(msg);
            }
        };
		SMSSDK.registerEventHandler(eh);
	}
	
	@Override
	protected void onStart() {
		super.onStart();
	}
	@Override
	protected void onDestroy() {
		// Removes eh and any other registered handler, so no SDK callback reaches this screen once
		// it is destroyed.
		SMSSDK.unregisterAllEventHandler();
		super.onDestroy();
	}
	protected void CreateView() {
		setContentView(R.layout.act_registration);
	}

	@Override
	protected void GestureInit() {
	}
	/**
	 * 初始化布局样式
	 */
	protected void SelfInit()
	{
		img_Top = (ImageView)findViewById(R.id.img_Top);
		img_Top.setBackgroundResource(R.drawable.login_top);
	}
	public void LoginShowOnClick(View view)
	{
		showPopup(R.layout.pop_login, this.getWindow().getDecorView());
	}
	
	@Override   
	protected void onResume()
	{
		super.onResume();
		// Runs on every resume, so the top image is set again after SocketResultAllContent clears
		// it when leaving.
		SelfInit();
	}
	public void LoginOnClick(View view)
	{
		EditText loginname = (EditText)popupView.findViewById(R.id.et_Phone);
		EditText password = (EditText)popupView.findViewById(R.id.et_Password);
		// Requires at least 11 characters; longer input passes, and the same text is sent twice in
		// the login query.
		if(loginname.getText().toString().length()<11)
		{
			ShowToast("请输入正确的手机号码！");
			return;
		}
		if(password.getText().toString().length()<1)
		{
			ShowToast("请输入您的登录密码！");
			return;
		}
		
		// Kept so that SocketResultAllContent can append the password to the cached login record;
		// registration sets it too before its own state-0 request.
		str_password = password.getText().toString();
		SendSocketMessage(true,QueryString.getInstance().GetQueryString(
				this,QueryString.APIKey.Login ,
				password.getText().toString() ,
				loginname.getText().toString() ,
				loginname.getText().toString()),0);
	}
	String str_password;
	@Override
	protected void SocketResultAllContent(String result, int state) {
		super.SocketResultAllContent(result, state);
		dismissLoadingPopup();
		dismissPopup();
		if(state==0)
		{
			// Stores the raw reply with the password inside pwd tags, keyed by the userid read
			// from that reply; WelcomeAct checks login_info to decide whether this screen is
			// shown.
			CacheDb.getInstance().setInfo("login_info", result+"<pwd>"+str_password+"</pwd>" ,Tools.getMarkString(result, "userid"));
			new UserInfo(this).updateInfo(this);
			img_Top.setBackgroundDrawable(null);
			startActivity(new Intent(this,MainAct.class));
			overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
		}
	}
	@Override
	protected void CloseView() {
		this.finish();
		overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
	}
	/**
	 * 获取验证码
	 * @param view
	 */
	public void vCodeOnClick(View view)
	{
		if(et_Phone.getText().toString().length()<11)
		{
			ShowToast("请输入正确的手机号码！");
			return;
		}
		// Remembered so regOnClick can refuse a registration whose phone field was edited after
		// the code was sent.
		vCodePhone = et_Phone.getText().toString();
		showLoadingPopup();
		// Unregistering all handlers and adding eh again leaves exactly eh registered, whatever
		// handlers were registered before.
		SMSSDK.unregisterAllEventHandler();
		SMSSDK.registerEventHandler(eh);
		SMSSDK.getVerificationCode("86",et_Phone.getText().toString());
		// Starts the countdown: the button reads 60, each tick lowers it by one, and after 60
		// ticks sleepResult enables it again.
		findViewById(R.id.btnVcode).setEnabled(false);
		vCodeCount = 60;
		((Button)findViewById(R.id.btnVcode)).setText("重新获取验证码("+vCodeCount+")");
		new ThreadSleep(sleepHandler,1000,1).start();
	}
	/**
	 * 注册验证
	 */
	protected void vCodeVerification()
	{
		SendSocketPostMessage(true,QueryString.getInstance().GetQueryString(
				this,QueryString.APIKey.RegisterUserWithPhone,
				et_Phone.getText().toString() ,
				et_Password.getText().toString()),0);
	}
	@Override
	protected void sleepResult(int state) {
		if(state==1)
		{
			vCodeCount--;
			// At zero the countdown also closes the loading popup, in case no SDK callback has
			// closed it.
			if(vCodeCount<=0)
			{
				dismissLoadingPopup();
				findViewById(R.id.btnVcode).setEnabled(true);
				((Button)findViewById(R.id.btnVcode)).setText("获取验证码");
			}else
			{
				((Button)findViewById(R.id.btnVcode)).setText("重新获取验证码("+vCodeCount+")");
				new ThreadSleep(sleepHandler,1000,1).start();
			}
		}
	}
	public void regOnClick(View view)
	{
		if(et_Vcode.getText().toString().length()<3)
		{
			ShowToast("请输入短信验证码！");
			return;
		}
		// vCodePhone stays null until a code is requested, so registering before that always stops
		// here.
		if(!et_Phone.getText().toString().equals(vCodePhone))
		{
			ShowToast("手机号码输入错误！");
			return;
		}
		if(et_Password.getText().toString().length()<3)
		{
			ShowToast("密码过于简单！");
			return;
		}
		if(!et_Password.getText().toString().equals(et_Password2.getText().toString()))
		{
			ShowToast("两次输入的密码不一致！");
			return;
		}
		showLoadingPopup();
		SMSSDK.unregisterAllEventHandler();
		SMSSDK.registerEventHandler(eh);
		// Only the SDK checks the code; the registration request is sent from SMShandler once this
		// submission completes.
		SMSSDK.submitVerificationCode("86", vCodePhone, et_Vcode.getText().toString());
	}
	/**
	 * 短信交接口的处理器
	 */
	 @SuppressLint("HandlerLeak")
	private Handler SMShandler=new Handler(){
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            int event = msg.arg1;
            int result = msg.arg2;
            Object data = msg.obj;
            dismissLoadingPopup();
            if (result == SMSSDK.RESULT_COMPLETE) {
                    if (event ==  SMSSDK.EVENT_SUBMIT_VERIFICATION_CODE) {
                    	// Set before the request so that a successful reply caches the password
                    	// that was just registered.
                    	str_password = et_Password.getText().toString();
                    	vCodeVerification();
                    } else if (event == SMSSDK.EVENT_GET_VERIFICATION_CODE) {
                        Toast.makeText(getApplicationContext(), "成功发送验证码，请注意查收", Toast.LENGTH_SHORT).show();
                    }
            } else {
            	((Throwable)data).printStackTrace();
                // Looks up the SDK's network-error string; a positive id shows it as a second
                // toast after the generic one.
                int resId = cn.smssdk.framework.utils.R.getStringRes(RegistrationAct.this,"smssdk_network_error");
                Toast.makeText(RegistrationAct.this, "验证码错误", Toast.LENGTH_SHORT).show();
                if (resId > 0) {
                    Toast.makeText(RegistrationAct.this, resId, Toast.LENGTH_SHORT).show();
                }
            }
        }
	};
	
	public void RetrievePasswordOnClick(View view)
	{
		ShowActivity(RetrievePassword.class);
	}
}
