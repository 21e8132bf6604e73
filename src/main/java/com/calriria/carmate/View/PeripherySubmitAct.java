/*
 * Posts a new surrounding-area entry with a type, a description, a phone number and an address.
 * InitView fetches the type list into the spinner and preselects one entry when the caller passed
 * a Type above 0. Submit validates the input and then posts with state 1; that reply closes the
 * screen.
 */
package com.calriria.carmate.View;

import NetWork.QueryString;

import Tools.Tools;

import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;

import com.calriria.carmate.BaseAct;
import com.calriria.carmate.R;

import java.util.ArrayList;

public class PeripherySubmitAct extends BaseAct {

	/**
	 * Names indexed by the Type extra. Index 1 matches the type whose "first" is "摄像头"; index 0 is
	 * never read, because matching runs only for Type above 0.
	 */
	private String[] TypeFirst=new String[]{
			"","摄像头"
	};
	
	private int Type;
	private Spinner sp_Type;
	private EditText et_Note, et_Address, et_Phone;
	private ArrayList<String> TypeList;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.act_peripherysubmit);

		this.CreateSubmitRightButton("提交");

		sp_Type = (Spinner) this.findViewById(R.id.sp_Type);
		et_Note = (EditText) this.findViewById(R.id.et_Note);
		et_Address = (EditText) this.findViewById(R.id.et_Address);
		et_Phone  = (EditText) this.findViewById(R.id.et_Phone);
		
		Type = this.getIntent().getIntExtra("Type", 0);
	}

	@Override
	protected void InitView() {
		SendSocketMessage(true, 
				QueryString.getInstance().GetQueryString(this, QueryString.APIKey.getAroundType,""), 
				0);
	}
	
	@Override
	protected void SocketResultList(ArrayList<String> list,int state, String pagecount) {
		if (state == 0) {
			
			TypeList = list;
			BindSpinner(sp_Type, list, "first");
			
			if(Type>0){
				for(int i=0;i<list.size();i++){
					// Selects the first row whose name equals TypeFirst[Type]; with no match the
					// spinner keeps its default position.
					if(Tools.getMarkString(list.get(i), "first").equals(TypeFirst[Type])){
						sp_Type.setSelection(i);
						break;
					}
				}
			}
			
		}else if(state==1){
			ShowToast("提交成功");
			CloseView();
		}
	}

	@Override
	public void topRightOnClock(View v) {
		if(et_Note.getText().toString().equals("")){
			ShowToast("请输入介绍！");
		}else if(TypeList==null||sp_Type.getSelectedItemPosition()<0){
			ShowToast("请选择类型！");
		}else{
			// Sends the chosen row's "second" field as the type id, followed by the note, phone
			// and address in that order.
			SendSocketPostMessage(true, 
			QueryString.getInstance().GetQueryString(this, 
				QueryString.APIKey.addAroundInfoWithTypeId, 
				Tools.getMarkString(TypeList.get(sp_Type.getSelectedItemPosition()), "second"), 
				et_Note.getText().toString(),
				et_Phone.getText().toString(),
				et_Address.getText().toString()),
			1);
		}
	}

}
