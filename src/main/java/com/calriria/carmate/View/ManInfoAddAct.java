/*
 * Collects one driver's licence and archive numbers for a plate and saves them through the
 * add-driver request. The save button checks the same lengths as the driver list screen. A state-0
 * reply sets RESULT_OK and closes the screen, which lets the caller refetch its list.
 */
package com.calriria.carmate.View;

import NetWork.QueryString;

import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.calriria.carmate.BaseAct;
import com.calriria.carmate.R;

public class ManInfoAddAct extends BaseAct {

	private EditText et_jszh;
	private EditText et_dabh;

	private String hphm;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.act_maninfoadd);
		((TextView) findViewById(R.id.tv_Title)).setText("新增驾驶员信息");

		CreateSubmitRightButton("保存");

		hphm = getIntent().getStringExtra("hphm");

		et_jszh = (EditText) findViewById(R.id.et_jszh);
		et_dabh = (EditText) findViewById(R.id.et_dabh);
	}

	@Override
	public void topRightOnClock(View v) {
		if (et_jszh.getText().toString().length() != 15
				&& et_jszh.getText().toString().length() != 18) {
			ShowToast("请输入正确的驾驶证号！");
		} else if (et_dabh.getText().toString().length() != 12) {
			ShowToast("请输入正确的档案编号！");
		} else {
			SendSocketMessage(true, QueryString.getInstance().GetQueryString(
					this, QueryString.APIKey.addDriverInfo, et_jszh.getText().toString(),
					et_dabh.getText().toString(), hphm), 0);
		}
	}

	@Override
	protected void SocketResultAllContent(String res, int state) {
		// The reply content is not checked, so any state-0 reply counts as saved.
		if (state == 0) {
			setResult(RESULT_OK);
			CloseView();
		}
	}
}
