/*
 * Shows the expense notes between a start date and an end date, with their total, and reloads
 * whenever a date changes. InitView sends the date range; its state-0 reply fills both the total
 * (SocketResultAllContent) and the rows (SocketResultList). DateTimeView writes the chosen date
 * into the button, and each button's TextWatcher then reloads. NoteAddAct opens with request code
 * 1, and returning from it reloads too.
 */
package com.calriria.carmate.View;

import NetWork.QueryString;
import Tools.DateTimeView;
import Tools.Tools;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.calriria.carmate.BaseAct;
import com.calriria.carmate.R;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * The car expense notebook: the notes between the two date buttons and their total. Both dates
 * start at today; a changed date or a note added from the top bar's right button reloads the list.
 */
public class HousekeeperAct extends BaseAct {
	private Button btn_StartDate, btn_EndDate;
	private TextView tv_mouneyCount;
	private ListView listView;
	/**
	 * Shared by both buttons; it writes a chosen date into whichever button it is given.
	 */
	private DateTimeView dateTimeView = new DateTimeView();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.act_housekeeper);
		TextView tv_Title = (TextView) findViewById(R.id.tv_Title);
		tv_Title.setText("记事本");
		CreateSubmitRightButton("记一笔");
		tv_mouneyCount = (TextView) findViewById(R.id.tv_mouneyCount);
		listView = (ListView) findViewById(R.id.lv_List);
		btn_StartDate = (Button) findViewById(R.id.btn_StartDate);
		btn_EndDate = (Button) findViewById(R.id.btn_EndDate);
		// Today's dates are set before the watchers are attached, so this does not start a reload.
		dateTimeView.setNowDate(btn_StartDate);
		dateTimeView.setNowDate(btn_EndDate);
		btn_StartDate.setOnClickListener(DateOnClick);
		btn_EndDate.setOnClickListener(DateOnClick);
		btn_StartDate.addTextChangedListener(DateChanged);
		btn_EndDate.addTextChangedListener(DateChanged);
	}

	@Override
	protected void InitView() {
		// The button texts are sent as they are, in whatever format DateTimeView writes.
		SendSocketMessage(true, QueryString.getInstance().GetQueryString(this, QueryString.APIKey.getNoteList,
				btn_StartDate.getText().toString(), btn_EndDate.getText().toString()), 0);
	}

	View.OnClickListener DateOnClick = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			dateTimeView.showDateView(HousekeeperAct.this, (Button) v);
		}
	};

	TextWatcher DateChanged = new TextWatcher() {
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {
		}

		public void onTextChanged(CharSequence s, int start, int before, int count) {
		}

		public void afterTextChanged(Editable s) {
			// Each date change sends its own query, so changing both dates sends two.
			InitView();
		}
	};

	@Override
	public void topRightOnClock(View v) {
		// Request code 1 is the one ActivityRequest reloads on.
		ShowActivity(NoteAddAct.class, 1);
	}

	@Override
	protected void ActivityRequest(int requestCode, Intent data) {
		if (requestCode == 1)
			InitView();
	}

	@Override
	protected void SocketResultAllContent(String res, int state) {
		// The total comes from the reply's "total" field.
		if (state == 0)
			tv_mouneyCount.setText("合计：" + Tools.getMarkString(res, "total") + "元");
	}

	@Override
	protected void SocketResultList(ArrayList<String> list, int state, String pagecount) {
		if (state == 0) {
			ArrayList<HashMap<String, Object>> hsList = new ArrayList<HashMap<String, Object>>();
			for (String i : list) {
				HashMap<String, Object> Hs = new HashMap<String, Object>();
				Hs.put("type", Tools.getMarkString(i, "first"));
				Hs.put("money", Tools.getMarkString(i, "money") + "元");
				Hs.put("company", Tools.getMarkString(i, "company"));
				Hs.put("time", Tools.getMarkString(i, "time"));
				hsList.add(Hs);
			}
			// A new adapter replaces the old one each time, so only the latest range is shown.
			listView.setAdapter(new SimpleAdapter(this, hsList, R.layout.cell_note, new String[] { "type", "money",
					"company", "time" }, new int[] { R.id.tv_type, R.id.tv_Count, R.id.tv_company, R.id.tv_time }));
		}
	}
}
