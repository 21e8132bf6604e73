/*
 * Car-service list screen built on RankAct. On first load it uses the server reply cached under
 * "CarServiceCache" if one is present, and only asks the server when the cache is empty.
 * Pull-to-refresh always asks the server. Every full reply with state 1 replaces the cache.
 * Tapping a row opens its "url" in WebAct.
 */
package com.calriria.carmate.View;

import DataBase.CacheDb;

import NetWork.QueryString;

import Tools.Tools;

import android.content.Intent;
import android.os.Bundle;
import android.widget.TextView;

import com.calriria.carmate.Adapter.CarServiceAdapter;
import com.calriria.carmate.Adapter.CellEntity;
import com.calriria.carmate.R;

import java.util.ArrayList;

public class CarServiceAct extends RankAct {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The layout id is set ahead of super.onCreate so it is already in place when the base
		// onCreate runs.
		LayoutId = R.layout.act_carservice;
		super.onCreate(savedInstanceState);
	}

	@Override
	protected void UiCreate() {
		TextView tv_Title = (TextView) findViewById(R.id.tv_Title);
		tv_Title.setText("汽车服务");
		isDownLoadFace = false;
	}

	@Override
	protected void LoadList(boolean IsDialog) {
		// An empty string from the cache means nothing is stored yet, so the list is fetched with
		// a progress dialog.
		if (CacheDb.getInstance().getValue("CarServiceCache").equals("")) {
			SendSocketMessage(
					true,
					QueryString.getInstance().GetQueryString(this,
							QueryString.APIKey.getCarServiceList, ""), 1);
		} else {
			// A cached reply is split on its "row" tags and fed through the same result path with
			// state 1 and page count "0", as if freshly downloaded.
			SocketResultList(
					Tools.getMarkStringList(
							CacheDb.getInstance().getValue("CarServiceCache"),
							"row"), 1, "0");
		}
	}

	@Override
	public void onRefresh() {
		SendSocketMessage(
				true,
				QueryString.getInstance().GetQueryString(this,
						QueryString.APIKey.getCarServiceList, ""), 1);
	}

	@Override
	protected void SocketResultAllContent(String res, int state) {
		// Only state-1 replies are cached, which is the state both LoadList and onRefresh request.
		if (state == 1)
			CacheDb.getInstance().setInfo("CarServiceCache", res, "");
	}

	@Override
	protected void BindAdapter(ArrayList<CellEntity> Entitys) {
		Adapter = new CarServiceAdapter(this, Entitys);
		listView.setAdapter(Adapter);
	}

	@Override
	protected void CellClick(CellEntity Entity, int Index) {
		Intent intent = new Intent(this, WebAct.class);
		// The row's own url gets the default query string appended before it opens in the web
		// view.
		intent.putExtra("url", Tools.getMarkString(Entity.rowString, "url")
				+ QueryString.getInstance().GetDefaultString(this));
		ShowActivity(intent);
	}
}
