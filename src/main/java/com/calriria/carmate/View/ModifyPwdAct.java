/*
 * Changes the password. The old password is checked against UserInfo on the device and the new one
 * against its repeat, and only then are the old one, the new one and the phone sent. On success
 * the cached login_info is rewritten and UserInfo is updated.
 */
package com.calriria.carmate.View;

import DataBase.CacheDb;

import NetWork.QueryString;

import Tools.UserInfo;

import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.calriria.carmate.BaseAct;
import com.calriria.carmate.R;

/**
 * 修改密码
 */
public class ModifyPwdAct extends BaseAct {

	private EditText et_Password, et_NewPassword, et_NewPassword2;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.act_modifypwd);
		((TextView) findViewById(R.id.tv_Title)).setText("修改密码");
		CreateSubmitRightButton("保存");

		et_Password = (EditText) findViewById(R.id.et_Password);
		et_NewPassword = (EditText) findViewById(R.id.et_NewPassword);
		et_NewPassword2 = (EditText) findViewById(R.id.et_NewPassword2);
	}

	@Override
	public void topRightOnClock(View v) {
		UserInfo u = new UserInfo(this);
		// Checked on the device first, so a wrong old password never causes a request.
		if (!et_Password.getText().toString().equals(u.getPassword())) {
			ShowToast("原密码错误！");
		} else if (!et_NewPassword.getText().toString().equals(et_NewPassword2.getText().toString())) {
			ShowToast("两次输入的密码不一致！");
		} else {
			SendSocketMessage(true, QueryString.getInstance().GetQueryString(this,
					QueryString.APIKey.updateUserPasswordWithOld, et_Password.getText().toString(),
					et_NewPassword.getText().toString(), u.getPhone()), 0);
		}
	}

	@Override
	protected void SocketResultAllContent(String res, int state) {
		if (state == 0) {
			// The stored login keeps working with the new password.
			UserInfo u = new UserInfo(this);
			// u is read before the write, so getPassword still gives the old value to search for;
			// plain text replacement turns <pwd>old</pwd> into <pwd>new</pwd>.
			CacheDb.getInstance().setInfo("login_info", CacheDb.getInstance().getValue("login_info")
					.replace("<pwd>" + u.getPassword() + "</pwd>", "<pwd>" + et_NewPassword.getText().toString() + "</pwd>"),
					u.getUserId());
			u.updateInfo(this);
			ShowToast("密码修改成功！");
			CloseView();
		}
	}
}
