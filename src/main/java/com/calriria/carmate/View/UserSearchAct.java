/*
 * Searches users by a keyword and lists the matches; tapping one opens UserInfoAct. The top right
 * button sends the keyword with state 0, and SocketResultList turns each returned row into a
 * CellEntity, binds a fresh ContactCellAdapter and starts a FaceDownloadThread over the same
 * adapter and entities. Pull-to-refresh and load-more are turned off, which is why the listener
 * callbacks are empty.
 */
package com.calriria.carmate.View;

import NetWork.QueryString;

import Tools.Trans;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.TextView;

import com.calriria.carmate.Adapter.CellEntity;
import com.calriria.carmate.Adapter.ContactCellAdapter;
import com.calriria.carmate.Adapter.FaceDownloadThread;
import com.calriria.carmate.BaseAct;
import com.calriria.carmate.Control.XListView;
import com.calriria.carmate.R;

import java.util.ArrayList;

public class UserSearchAct extends BaseAct implements XListView.IXListViewListener {
	protected XListView listView;
	protected BaseAdapter Adapter;
	/**
	 * Reassigned on every search, each of which starts a new FaceDownloadThread.
	 */
	protected FaceDownloadThread FaceDownload;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.act_usersearch);
		((TextView) findViewById(R.id.tv_Title)).setText("查找好友");
		CreateSubmitRightButton("搜索");

		listView = (XListView) findViewById(R.id.lv_List);
		listView.setPullLoadEnable(false);
		listView.setPullRefreshEnable(false);
		listView.setXListViewListener(this);

		listView.setOnItemClickListener(CellOnClick);
	}

	@Override
	public void topRightOnClock(View v) {
		EditText Et = (EditText) findViewById(R.id.et_Search);
		// An empty field shows a toast and sends nothing; a single character is enough to search.
		if (Et.getText().toString().length() < 1) {
			ShowToast("请输入正确的搜索条件");
		} else {
			SendSocketMessage(true, QueryString.getInstance().GetQueryString(
					this, QueryString.APIKey.getUserInfoByKey, Et.getText().toString()), 0);
		}
	}

	@Override
	public void onRefresh() {
	}

	@Override
	public void onLoadMore() {
	}

	@Override
	protected void SocketResultList(ArrayList<String> list, int state,
			String pagecount) {
		if (state == 0) {
			listView.stopLoadMore();
			// Resets both list indicators and the refresh time before the rows are rebuilt.
			listView.stopRefresh();
			listView.setRefreshTime(Trans.currTime());

			ArrayList<CellEntity> Entitys = new ArrayList<>();
			for (String i : list) {
				CellEntity entity = new CellEntity();
				entity.CreateEntity(0, i);
				entity.PhotoBase64 = true;
				Entitys.add(entity);
			}
			BindAdapter(Entitys);

			// Created after BindAdapter so it receives the adapter that is showing these entities;
			// taskHandler and state 0 are passed along.
			FaceDownload = new FaceDownloadThread(this, Adapter, Entitys,
					taskHandler, 0);
			FaceDownload.execute();
		}
	}

	/**
	 * Each call replaces the adapter, so an earlier search's rows are dropped rather than merged.
	 */
	protected void BindAdapter(ArrayList<CellEntity> Entitys) {
		Adapter = new ContactCellAdapter(this, Entitys);
		listView.setAdapter(Adapter);
	}

	private AdapterView.OnItemClickListener CellOnClick = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> arg0, View arg1, int arg2,
				long arg3) {
			CellClick((CellEntity) arg0.getAdapter().getItem(arg2), arg2);
		}
	};

	protected void CellClick(CellEntity Entity, int Index) {
		Intent intent = new Intent(this, UserInfoAct.class);
		// Entity.first is passed as the user id; the face is added only when a photo is already
		// present, otherwise UserInfoAct shows its default face.
		intent.putExtra("userid", Entity.first);
		if (Entity.photo != null)
			intent.putExtra("face", Entity.photo);
		ShowActivity(intent);
	}
}
