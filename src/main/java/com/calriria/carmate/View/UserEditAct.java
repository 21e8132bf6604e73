/*
 * Edits the signed-in user's profile: the form is filled from the cached UserInfo, and gateway
 * calls are told apart by a state number. Opening the screen asks for provinces (state 0). Binding
 * them attaches a listener, and each province choice asks for that province's cities (state 1).
 * Saving posts the form (state 2) and a new photo is posted as Base64 (state 3). Both of those
 * answers replace the cached login and refresh UserInfo. A save closes the screen, while a photo
 * upload stays on it.
 */
package com.calriria.carmate.View;

import DataBase.CacheDb;

import NetWork.QueryString;

import Tools.DateTimeView;
import Tools.Tools;
import Tools.UserInfo;

import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.util.Base64;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.TextView;

import com.calriria.carmate.BaseAct;
import com.calriria.carmate.Control.RoundImageView;
import com.calriria.carmate.R;

import java.util.ArrayList;

/**
 * 个人资料. States: 0 the province list, 1 the city list, 2 saving the info, 3 uploading the face.
 */
public class UserEditAct extends BaseAct {

	private EditText et_Name, et_NickName;
	private RadioButton Rbtn_Sex1, Rbtn_Sex2;
	private Button btn_Birthday;
	private Spinner sp_Province, sp_City;
	/**
	 * Holds the last province list. The selection listener maps a spinner position back to a
	 * marked string here.
	 */
	private ArrayList<String> Province;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.act_useredit);
		((TextView) findViewById(R.id.tv_Title)).setText("个人资料");
		CreateSubmitRightButton("保存");

		et_Name = (EditText) findViewById(R.id.et_Name);
		et_NickName = (EditText) findViewById(R.id.et_NickName);
		Rbtn_Sex1 = (RadioButton) findViewById(R.id.Rbtn_Sex1);
		Rbtn_Sex2 = (RadioButton) findViewById(R.id.Rbtn_Sex2);
		btn_Birthday = (Button) findViewById(R.id.btn_Birthday);
		sp_Province = (Spinner) findViewById(R.id.sp_Province);
		sp_City = (Spinner) findViewById(R.id.sp_City);

		UserInfo u = new UserInfo(this);
		et_Name.setText(u.getName());
		et_NickName.setText(u.getNickname());
		// Each button is checked only on an exact match, so a sex that is neither value leaves
		// both unchecked.
		Rbtn_Sex1.setChecked(u.getSex().equals("男"));
		Rbtn_Sex2.setChecked(u.getSex().equals("女"));
		btn_Birthday.setText(u.getBirthday());
		showFace(u.getFace());
	}

	@Override
	protected void InitView() {
		// Asks for the province list as state 0. SocketResultList binds it and then starts the
		// city chain.
		SendSocketMessage(true, QueryString.getInstance().GetQueryString(this, QueryString.APIKey.getProvince, ""), 0);
	}

	private void showFace(byte[] face) {
		// Only a byte array that decodes to a bitmap replaces the current image, so a null or
		// broken face keeps the layout's default.
		if (face != null && BitmapFactory.decodeByteArray(face, 0, face.length) != null)
			((RoundImageView) findViewById(R.id.img_Face)).setImageBitmap(BitmapFactory.decodeByteArray(face, 0, face.length));
	}

	public void FaceOnClick(View v) {
		// Offers camera or album under request code 301.
		createDialog("头像", new String[] { "拍照", "从相册选择" }, 301);
	}

	/**
	 * An empty button is first given today's date so the picker has a date to parse.
	 */
	public void BirthdayOnClick(View v) {
		// DateTimeView reads the button's yyyy-MM-dd text.
		if (btn_Birthday.getText().toString().equals(""))
			new DateTimeView().setNowDate(btn_Birthday);
		new DateTimeView().showDateView(this, btn_Birthday);
	}

	@Override
	protected void PhotographResult(byte[] PhotoByte) {
		// Base64.DEFAULT breaks the text into lines. The photo goes by POST as state 3, whose
		// answer also carries the whole user.
		SendSocketPostMessage(true, QueryString.getInstance().GetQueryString(this, QueryString.APIKey.uploadUserPhoto,
				Base64.encodeToString(PhotoByte, Base64.DEFAULT)), 3);
	}

	@Override
	public void topRightOnClock(View v) {
		// Sends the form as state 2. The sex is sent as "男" or "女", or as "" when neither is
		// checked, and an empty spinner sends "". The phone comes from the cache, not from the
		// form.
		SendSocketPostMessage(true, QueryString.getInstance().GetQueryString(this,
				QueryString.APIKey.updateUserInfoWithName, et_Name.getText().toString(),
				et_NickName.getText().toString(), new UserInfo(this).getPhone(),
				Rbtn_Sex1.isChecked() ? "男" : Rbtn_Sex2.isChecked() ? "女" : "",
				sp_Province.getSelectedItem() == null ? "" : sp_Province.getSelectedItem().toString(),
				sp_City.getSelectedItem() == null ? "" : sp_City.getSelectedItem().toString(),
				btn_Birthday.getText().toString()), 2);
	}

	@Override
	protected void SocketResultList(ArrayList<String> list, int state, String pagecount) {
		if (state == 0) {
			Province = list;
			// Both spinners are bound by the "first" mark, the same mark select compares with the
			// stored name.
			BindSpinner(sp_Province, list, "first");
			select(sp_Province, list, new UserInfo(this).getProvince());
			// The listener is attached only after Province is set, because it indexes that list by
			// position.
			sp_Province.setOnItemSelectedListener(ProvinceOnSelect);
		} else if (state == 1) {
			BindSpinner(sp_City, list, "first");
			select(sp_City, list, new UserInfo(this).getCity());
		}
	}

	/**
	 * Every match calls setSelection, so the last matching row wins. When nothing matches, the
	 * spinner keeps its current row.
	 */
	private void select(Spinner spinner, ArrayList<String> list, String name) {
		for (int i = 0; i < list.size(); i++)
			if (Tools.getMarkString(list.get(i), "first").equals(name))
				spinner.setSelection(i);
	}

	private AdapterView.OnItemSelectedListener ProvinceOnSelect = new AdapterView.OnItemSelectedListener() {
		@Override
		public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
			// The "second" mark of the chosen province is sent as the getCity argument, and the
			// answer comes back as state 1.
			SendSocketMessage(true, QueryString.getInstance().GetQueryString(UserEditAct.this,
					QueryString.APIKey.getCity, Tools.getMarkString(Province.get(position), "second")), 1);
		}

		@Override
		public void onNothingSelected(AdapterView<?> parent) {
		}
	};

	@Override
	protected void SocketResultAllContent(String res, int state) {
		// Other states get no whole-content answer here.
		if (state == 2 || state == 3) {
			// The gateway answers with the whole user; it is stored as the login, with the password.
			UserInfo u = new UserInfo(this);
			// Appending the <pwd> tag keeps the password in the cached login, where later reads
			// find it with the "pwd" mark.
			CacheDb.getInstance().setInfo("login_info", res + "<pwd>" + u.getPassword() + "</pwd>", u.getUserId());
			u.updateInfo(this);
			// RESULT_OK tells the caller the profile changed, for a save and for a photo alike.
			setResult(RESULT_OK);
			if (state == 3) {
				ShowToast("上传成功");
				showFace(u.getFace());
			} else {
				ShowToast("保存成功");
				CloseView();
			}
		}
	}
}
