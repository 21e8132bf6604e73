/*
 * Screen for resetting a password, reusing the registration screen's fields and flow. It sends the
 * phone number and the new password with the setUserPassword request under state 0. When that
 * state's reply arrives, it shows a notice and closes the screen.
 */
package com.calriria.carmate.View;

import NetWork.QueryString;

import android.os.Bundle;
import android.view.View;

import com.calriria.carmate.R;
import com.calriria.carmate.RegistrationAct;

/**
 * 找回密码
 */
public class RetrievePassword extends RegistrationAct {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	protected void CreateView() {
		setContentView(R.layout.act_retrievepassword);
		// The top-right button is labelled "save" and passes its clicks to the inherited
		// registration handler through topRightOnClock.
		CreateSubmitRightButton("保存");
	}

	@Override
	protected void SelfInit() {
		
	}
	
	@Override
	protected void vCodeVerification() {
		SendSocketMessage(
			true, 
			QueryString.getInstance().GetQueryString(this, 
				QueryString.APIKey.setUserPassword, 
				et_Phone.getText().toString(), 
				et_Password.getText().toString()),
		0);
	}

	@Override
	protected void SocketResultAllContent(String res, int state) {
		// Only state 0 is handled, the state vCodeVerification uses for its request.
		if (state == 0) {
			ShowToast("密码重置成功！请重新用新密码进行登录！");
			CloseView();
		}
	}

	@Override
	public void topRightOnClock(View v) {
		regOnClick(v);
	}
	
}
