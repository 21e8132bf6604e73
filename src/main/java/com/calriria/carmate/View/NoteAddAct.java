/*
 * Builds one notebook entry and saves it. InitView loads the types into TypeList and the spinner
 * and selects DefaultType by its "first" text. Adding a type sends the name, and the reply sets
 * DefaultType and reloads the list so the new type is selected. Saving returns RESULT_OK, which
 * HousekeeperAct uses to reload.
 */
package com.calriria.carmate.View;

import NetWork.QueryString;
import Tools.Tools;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.calriria.carmate.BaseAct;
import com.calriria.carmate.R;

import java.util.ArrayList;

/**
 * Adds a note: its type from the gateway's types (the DefaultType extra names the one to select;
 * a new type can be added), the amount, place and remark. State 0 loads the types, 1 saves the
 * note, 2 adds a type.
 */
public class NoteAddAct extends BaseAct {
	private Spinner sp_Type;
	private EditText et_money, et_company, et_remark;
	/**
	 * The rows behind the spinner, in the same order, so a spinner position picks its row.
	 */
	private ArrayList<String> TypeList;
	private String DefaultType;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.act_noteadd);
		TextView tv_Title = (TextView) findViewById(R.id.tv_Title);
		tv_Title.setText("记一笔");
		CreateSubmitRightButton("保存");
		sp_Type = (Spinner) findViewById(R.id.sp_Type);
		et_money = (EditText) findViewById(R.id.et_money);
		et_company = (EditText) findViewById(R.id.et_company);
		et_remark = (EditText) findViewById(R.id.et_remark);
		DefaultType = getIntent().getStringExtra("DefaultType");
	}

	@Override
	protected void InitView() {
		SendSocketMessage(true, QueryString.getInstance().GetQueryString(this, QueryString.APIKey.getNoteTypeList), 0);
	}

	@Override
	protected void SocketResultList(ArrayList<String> list, int state, String pagecount) {
		if (state == 0) {
			TypeList = list;
			BindSpinner(sp_Type, list, "first");
			// The first match wins; a missing DefaultType leaves the spinner's default selection.
			for (int i = 0; i < list.size(); i++) {
				if (Tools.getMarkString(list.get(i), "first").equals(DefaultType)) {
					sp_Type.setSelection(i);
					break;
				}
			}
		}
	}

	@Override
	protected void SocketResultContent(String res, int state) {
		if (state == 1) {
			ShowToast("保存成功");
			setResult(RESULT_OK);
			CloseView();
		} else if (state == 2) {
			// The added type is selected once the types are reloaded.
			DefaultType = Tools.getMarkString(res, "first");
			InitView();
		}
	}

	public void AddTypeOnClick(View v) {
		final EditText et_TypeName = new EditText(this);
		new AlertDialog.Builder(this).setTitle("添加类型").setView(et_TypeName)
				.setPositiveButton("确定", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						// A blank or spaces-only name is refused; the trimmed name is sent.
						if (et_TypeName.getText().toString().trim().equals(""))
							ShowToast("请输入类型名称！");
						else
							SendSocketMessage(true, QueryString.getInstance().GetQueryString(NoteAddAct.this,
									QueryString.APIKey.addNoteType, et_TypeName.getText().toString().trim()), 2);
					}
				}).setNegativeButton("取消", null).create().show();
	}

	@Override
	public void topRightOnClock(View v) {
		try {
			// The parse only checks the amount, and the text is sent as typed: "12.5" passes,
			// while "" or "abc" shows the toast.
			Double.parseDouble(et_money.getText().toString());
		} catch (NumberFormatException e) {
			ShowToast("请输入正确的金额！");
			return;
		}
		// Types must have loaded and the list must not be empty.
		if (TypeList == null || TypeList.isEmpty()) {
			ShowToast("请选择类型！");
			return;
		}
		// The type is sent as its row's "second" value, not its shown name.
		SendSocketPostMessage(true, QueryString.getInstance().GetQueryString(this, QueryString.APIKey.addNoteWithMoney,
				et_money.getText().toString(), et_company.getText().toString(), et_remark.getText().toString(),
				Tools.getMarkString(TypeList.get(sp_Type.getSelectedItemPosition()), "second")), 1);
	}
}
