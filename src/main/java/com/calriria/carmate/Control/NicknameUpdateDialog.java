/*
 * Prompts a user who has no nickname to set one and submits it to the server. Create shows the
 * dialog only when the stored nickname is empty. The positive button validates the text, shows the
 * loading popup and starts a ProgressSocket request. Its reply reaches SendSocketHandler, which
 * caches the new login info or shows an error.
 */
package com.calriria.carmate.Control;

import DataBase.CacheDb;

import NetWork.ProgressSocket;
import NetWork.QueryString;

import Tools.Tools;
import Tools.UserInfo;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.TypedValue;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.calriria.carmate.BaseAct;

public class NicknameUpdateDialog {

	private EditText inputText;

	private BaseAct context = null;

	DialogInterface.OnClickListener NickNameOnClick = new DialogInterface.OnClickListener() {
		public void onClick(DialogInterface dialog, int which) {
			switch (which) {
			case DialogInterface.BUTTON_NEGATIVE:

				break;
			default:
				// Blank or whitespace-only input is refused; otherwise the untrimmed text is sent
				// along with the stored user id.
				if (inputText.getText().toString().trim().equals(""))
					context.ShowToast("请输入正确的昵称！");
				else {
					context.showLoadingPopup();
					new ProgressSocket(SendSocketHandler, QueryString.getInstance().GetQueryString(context, QueryString.APIKey.setNickName, inputText.getText().toString(), new UserInfo(context).getUserId()), 0).start();
				}
				break;
			}
		}
	};

	/**
	 * Bound to the main looper so the popup and toast calls run on the UI thread; a return mark of
	 * 00 in the reply means success.
	 */
	private final Handler SendSocketHandler = new Handler(Looper.getMainLooper()) {
		@Override
		public void handleMessage(Message msg) {
			context.dismissLoadingPopup();
			int state = msg.getData().getInt("state");
			String res = msg.getData().getString("res");
			if (Tools.getMarkString(res, "return").equals("00")) {
				context.ShowToast("提交成功");
				// The reply is cached as login_info, with the stored password wrapped in pwd tags
				// and keyed by the returned user id, before UserInfo.updateInfo is called.
				CacheDb.getInstance().setInfo("login_info", res + "<pwd>" + new UserInfo(context).getPassword() + "</pwd>", Tools.getMarkString(res, "userid"));
				new UserInfo(context).updateInfo(context);
			} else
				SocketError(res, state);
		}
	};

	/**
	 * Returns true when a nickname already exists; false means the dialog is now showing.
	 */
	public boolean Create(Activity context) {
		boolean res = true;
		this.context = (BaseAct) context;
		if (new UserInfo(context).getNickname().equals("")) {
			LinearLayout LL = new LinearLayout(context);
			LL.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
			inputText = new EditText(context);
			inputText.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
			inputText.setHint("请输入您要设置的昵称");
			inputText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
			inputText.setTextColor(Color.BLACK);
			LL.addView(inputText);
			new AlertDialog.Builder(context).setPositiveButton("\t确定\t", NickNameOnClick).setNegativeButton("\t取消\t", NickNameOnClick).setTitle("需要设置一个昵称").setView(LL).create().show();
			res = false;
		}
		return res;
	}

	/**
	 * Shows the server's returnflag text when there is one, otherwise a generic network error;
	 * state is not used.
	 */
	protected void SocketError(String res, int state) {
		String error = "网络错误！";
		if (!Tools.getMarkString(res, "returnflag").equals(""))
			error = Tools.getMarkString(res, "returnflag");
		Toast.makeText(context.getApplicationContext(), error, Toast.LENGTH_LONG).show();
	}
}
