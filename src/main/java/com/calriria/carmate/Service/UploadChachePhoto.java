/*
 * Background service that uploads cached talk photos one at a time. Three seconds after start, and
 * every six seconds after that, the task reads cache rows whose key contains "chacheid" and skips
 * rows ending in "&small=1". It then posts the first row's value to the upload API. CacheList is
 * shared by both handlers. While it is not empty no new query runs, and the main-thread reply
 * handler clears it, deleting the row on success. onDestroy stops the polling.
 */
package com.calriria.carmate.Service;

import DataBase.CacheDb;

import NetWork.ProgressSocketPost;
import NetWork.QueryString;

import Tools.Tools;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;

import java.util.ArrayList;

public class UploadChachePhoto extends Service {
	private Handler objHandler = new Handler();
	Context context;
	/**
	 * A non-empty list means an upload is under way, so the timer task does not query or send
	 * again.
	 */
	private ArrayList<String> CacheList = new ArrayList<String>();
	private String rowString;

	@Override
	public IBinder onBind(Intent arg0) {
		return null;
	}

	@Override
	public void onStart(Intent intent, int startId) {
		super.onStart(intent, startId);
		context = this.getBaseContext();
		objHandler.postDelayed(mTasks, 3000);
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		objHandler.removeCallbacks(mTasks);
	}

	private Runnable mTasks = new Runnable() {
		public void run() {
			try {
				if (CacheList.size() == 0) {
					CacheList = CacheDb.getInstance()
							.selectCMD(
									"select * from t_cache_info where key_name like '%chacheid%' and key_name not like '%&small=1%'");
					if (CacheList.size() > 0) {
						rowString = CacheList.get(0);
						String TalkId = Tools.getMarkString(rowString,
								"key_name").split("\\^")[1];
						new ProgressSocketPost(
								SendSocketHandler,
								QueryString.getInstance()
										.GetQueryString(
												context,
												QueryString.APIKey.uploadTalkPhoto,
												TalkId,
												Tools.getMarkString(rowString,
														"key_value")), 0).start();
					}
				}
			} catch (Exception e) {
				// Any failure, such as a key_name without '^', deletes every chacheid row,
				// including the small copies, so the same row cannot fail on each tick.
				try {
					CacheDb.getInstance().execSql(
							"delete from t_cache_info where key_name like '%chacheid%'");
				} catch (Exception e1) {
				}
			}
			// The task reschedules itself whatever happened, so polling goes on until onDestroy
			// removes it.
			objHandler.postDelayed(mTasks, 6000);
		}

	};

	/**
	 * Bound to the main looper, so the upload result is handled on the UI thread, read from the
	 * "state" and "res" bundle keys.
	 */
	private final Handler SendSocketHandler = new Handler(
			Looper.getMainLooper()) {
		public void handleMessage(Message msg) {
			int state = msg.getData().getInt("state");
			String res = msg.getData().getString("res");
			if (state == 0) {
				// A non-empty "return" tag counts as success. Both the photo row and its
				// "&small=1" companion are then removed.
				if (!Tools.getMarkString(res, "return").equals("")) {
					CacheDb.getInstance().execSql(
							"delete from t_cache_info where key_name='"
									+ Tools.getMarkString(rowString,
											"key_name") + "'");
					CacheDb.getInstance().execSql(
							"delete from t_cache_info where key_name='"
									+ Tools.getMarkString(rowString,
											"key_name") + "&small=1'");
				}
				// The list is cleared on every state-0 reply, even without a "return" tag, so an
				// unremoved row is picked up and sent again on the next tick. Other states leave
				// the list filled.
				CacheList.clear();
			}
		};
	};
	
}
