/*
 * Lets the user pick a province and a city from server lists and save the city. Requests are
 * chained by state code: provinces (0), then cities for the selected province (1), then save (2).
 * After a save, home info is refetched (3), cached as "HomeInfo", the screen closes and the
 * weather on TabView1Act is refreshed. Raw entries are kept in lists indexed like the spinners;
 * "first" is shown and "second" is the id sent to the server.
 */
package com.calriria.carmate.View;

import DataBase.CacheDb;

import NetWork.QueryString;

import Tools.Tools;

import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;
import android.widget.TextView;

import com.calriria.carmate.BaseAct;
import com.calriria.carmate.Main.TabView1Act;
import com.calriria.carmate.R;

import java.util.ArrayList;

/**
 * 选择城市
 */
public class SelectCityAct extends BaseAct {
	
	private Spinner sp_Province, sp_City;
	/**
	 * Raw server entries; position i matches spinner item i, which is how getCity and the save
	 * read the ids.
	 */
	private ArrayList<String> Province, City;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.act_selectcity);

		((TextView) findViewById(R.id.tv_Title)).setText("所在城市");
		CreateSubmitRightButton("保存");

		sp_Province = (Spinner) findViewById(R.id.sp_Province);
		sp_City = (Spinner) findViewById(R.id.sp_City);
	}

	@Override
	protected void InitView() {
		SendSocketMessage(
			true, 
			QueryString.getInstance().GetQueryString(this, QueryString.APIKey.getProvince, ""),
			0);
	}

	@Override
	protected void SocketResultList(ArrayList<String> list, int state,
			String pagecount) {

		if (state == 0) {

			Province = list;

			// The display array is filled in list order, so spinner positions stay aligned with
			// Province.
			String[] tempArray = new String[Province.size()];
			for (int i = 0; i < Province.size(); i++) {
				tempArray[i] = Tools.getMarkString(Province.get(i), "first");
			}
			ArrayAdapter<String> provinceAdapter = new ArrayAdapter<String>(this,
				android.R.layout.simple_spinner_item, tempArray);
			provinceAdapter
				.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			sp_Province.setAdapter(provinceAdapter);
			sp_Province.setOnItemSelectedListener(ProvinceOnSelect);

			// 设置当前默认省份
			String provinceid = Tools.getMarkString(CacheDb.getInstance()
				.getValue("HomeInfo"), "provinceid");
			// The loop does not stop at a match; if several entries share the cached id, the last
			// one is selected.
			for (int i = 0; i < Province.size(); i++) {
				if (Tools.getMarkString(Province.get(i), "second").equals(
					provinceid)) {
					sp_Province.setSelection(i);
				}
			}

			// When the cached province is the first entry or is not found, the selection stays at
			// 0 and cities are requested here directly.
			if (sp_Province.getSelectedItemPosition() == 0) {
				getCity();
			}

		} else if (state == 1) {
			City = list;

			String[] tempArray = new String[City.size()];
			for (int i = 0; i < City.size(); i++) {
				tempArray[i] = Tools.getMarkString(City.get(i), "first");
			}
			ArrayAdapter<String> cityAdapter = new ArrayAdapter<String>(this,
				android.R.layout.simple_spinner_item, tempArray);
			cityAdapter
				.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			sp_City.setAdapter(cityAdapter);

			// 设置当前默认城市
			String cityid = Tools.getMarkString(CacheDb.getInstance()
				.getValue("HomeInfo"), "cityid");
			// Like the province loop, the last entry matching the cached cityid wins; with no
			// match the first city stays selected.
			for (int i = 0; i < City.size(); i++) {
				if (Tools.getMarkString(City.get(i), "second").equals(cityid)) {

					sp_City.setSelection(i);
				}
			}
		}
	}

	@Override
	protected void SocketResultAllContent(String res, int state) {
		// State 2 is the setCity reply; it triggers a GetHome request whose reply comes back as
		// state 3.
		if (state == 2) {
			SendSocketMessage(
				true, 
				QueryString.getInstance().GetQueryString(this, QueryString.APIKey.GetHome, ""),
				3);
		} else if (state == 3) {
			// The fresh home info replaces the cached "HomeInfo" entry, which both spinners read
			// to preselect their values.
			CacheDb.getInstance().setInfo("HomeInfo", res, "");
			CloseView();
			TabView1Act.getInstance().ShowWeather();
		}
	}

	private AdapterView.OnItemSelectedListener ProvinceOnSelect = new AdapterView.OnItemSelectedListener() {

		@Override
		public void onItemSelected(AdapterView<?> parent, View view,
				int position, long id) {
			// Each province change refetches the city list, replacing City and resetting the city
			// spinner.
			getCity();
		}

		@Override
		public void onNothingSelected(AdapterView<?> parent) {
		}
	};

	/**
	 * Sends the selected province's "second" id; Province must already hold the state 0 list.
	 */
	private void getCity() {
		SendSocketMessage(
			true,
			QueryString.getInstance().GetQueryString(
				this, 
				QueryString.APIKey.getCity, 
				Tools.getMarkString(Province.get(sp_Province
						.getSelectedItemPosition()), "second")
			), 
			1);
	}

	@Override
	public void topRightOnClock(View v) {
		// Saves the selected city's "second" id; City must already hold a state 1 list, and the
		// reply comes back as state 2.
		SendSocketMessage(
			true,
			QueryString.getInstance().GetQueryString(
				this, 
				QueryString.APIKey.setCity, 
				Tools.getMarkString(City.get(sp_City.getSelectedItemPosition()), 
				"second")
			), 
			2);
	}
	
}
