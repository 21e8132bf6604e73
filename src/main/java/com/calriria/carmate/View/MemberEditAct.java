/*
 * Edits the member card's car: plate, plate type, frame and engine numbers, brand and model.
 * onCreate fills the plate and type spinners and the text fields from MemberInfo. InitView loads
 * the brands (state 0), and a brand selection then loads that brand's models (state 1). Saving
 * sends every field with state 2 and returns RESULT_OK.
 */
package com.calriria.carmate.View;

import DataBase.CacheDb;

import NetWork.QueryString;

import Tools.Tools;

import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.calriria.carmate.BaseAct;
import com.calriria.carmate.R;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * 惠员资料: the car of the member card. States: 0 the brands, 1 the models of a brand, 2 saving.
 * The "MemberInfo" extra, when given, holds the stored values.
 */
public class MemberEditAct extends BaseAct {

	private Spinner sp_hphm, sp_hpzl, sp_clpp, sp_clxh;
	private EditText et_hphm, et_cjh, et_fdjh;
	/**
	 * The arrays behind the plate and type spinners; a spinner position indexes into them.
	 */
	private String[] hphmArrays, hpzlArrays;
	private String MemberInfo;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.act_memberedit);
		((TextView) findViewById(R.id.tv_Title)).setText("惠员资料");
		CreateSubmitRightButton("保存");

		sp_hphm = (Spinner) findViewById(R.id.sp_hphm);
		sp_hpzl = (Spinner) findViewById(R.id.sp_hpzl);
		sp_clpp = (Spinner) findViewById(R.id.sp_clpp);
		sp_clxh = (Spinner) findViewById(R.id.sp_clxh);
		et_hphm = (EditText) findViewById(R.id.et_hphm);
		et_cjh = (EditText) findViewById(R.id.et_cjh);
		et_fdjh = (EditText) findViewById(R.id.et_fdjh);

		MemberInfo = getIntent().getStringExtra("MemberInfo");
		// The cached home info's "provinces" field, split at commas.
		hphmArrays = Tools.getMarkString(CacheDb.getInstance().getValue("HomeInfo"), "provinces").split(",");
		sp_hphm.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, hphmArrays));
		hpzlArrays = new String[] { "小型汽车", "大型汽车", "普通摩托车", "轻便摩托车", "拖拉机", "教练汽车",
				"教练摩托车", "警用汽车", "警用摩托", "挂车" };
		sp_hpzl.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, hpzlArrays));

		// A stored plate is split into its province letter and the rest; a new one starts from the city's.
		String hphm = Tools.getMarkString(MemberInfo, "hphm");
		if (hphm.equals(""))
			hphm = Tools.getMarkString(CacheDb.getInstance().getValue("HomeInfo"), "fzjg");
		// An 8-character plate puts its first character in the spinner and the other seven in the
		// field; a first character not in the list selects position 0.
		if (hphm.length() > 1) {
			sp_hphm.setSelection(Math.max(0, Arrays.asList(hphmArrays).indexOf(hphm.substring(0, 1))));
			et_hphm.setText(hphm.substring(1));
		}
		// indexOf gives -1 for an empty or unknown type, and Math.max turns that into the first
		// type.
		sp_hpzl.setSelection(Math.max(0, Arrays.asList(hpzlArrays).indexOf(Tools.getMarkString(MemberInfo, "hpzl"))));
		et_cjh.setText(Tools.getMarkString(MemberInfo, "cjh"));
		et_fdjh.setText(Tools.getMarkString(MemberInfo, "fdjh"));
	}

	@Override
	protected void InitView() {
		SendSocketMessage(true, QueryString.getInstance().GetQueryString(this, QueryString.APIKey.getAutoBrand, ""), 0);
	}

	@Override
	protected void SocketResultList(ArrayList<String> list, int state, String pagecount) {
		if (state == 0 || state == 1) {
			Spinner spinner = state == 0 ? sp_clpp : sp_clxh;
			// Each row's "first" text is shown, and the stored brand or model is selected when it
			// matches; the last match wins.
			BindSpinner(spinner, list, "first");
			for (int i = 0; i < list.size(); i++)
				if (Tools.getMarkString(list.get(i), "first").equals(Tools.getMarkString(MemberInfo, state == 0 ? "clpp" : "clxh")))
					spinner.setSelection(i);
			// The brand listener is attached only after the brands are bound, so model requests
			// start only once a brand list exists.
			if (state == 0)
				sp_clpp.setOnItemSelectedListener(BrandOnSelect);
		}
	}

	private AdapterView.OnItemSelectedListener BrandOnSelect = new AdapterView.OnItemSelectedListener() {
		@Override
		public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
			// Models are requested by the brand's shown text, with state 1.
			SendSocketMessage(true, QueryString.getInstance().GetQueryString(MemberEditAct.this,
					QueryString.APIKey.getAutoBrandNameWithBrand, sp_clpp.getSelectedItem().toString()), 1);
		}

		@Override
		public void onNothingSelected(AdapterView<?> parent) {
		}
	};

	@Override
	public void topRightOnClock(View v) {
		// If no model is selected (the brands or their models have not loaded), saving is refused.
		if (sp_clxh.getSelectedItem() == null) {
			ShowToast("请选择车辆品牌和型号");
			return;
		}
		// The plate is rebuilt from the chosen province plus the typed rest.
		SendSocketPostMessage(true, QueryString.getInstance().GetQueryString(this,
				QueryString.APIKey.updateMemberInfoWithHPHM,
				hphmArrays[sp_hphm.getSelectedItemPosition()] + et_hphm.getText().toString(),
				et_cjh.getText().toString(), sp_clpp.getSelectedItem().toString(), sp_clxh.getSelectedItem().toString(),
				sp_hpzl.getSelectedItem().toString(), et_fdjh.getText().toString()), 2);
	}

	@Override
	protected void SocketResultAllContent(String res, int state) {
		if (state == 2) {
			ShowToast("保存成功");
			setResult(RESULT_OK);
			CloseView();
		}
	}
}
