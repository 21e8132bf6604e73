/*
 * Shows the weather for the home city: current conditions, up to three daily forecasts, a picture
 * for today and a list of warnings that open in WebAct. Requests run in a fixed chain: InitView
 * sends state 0, its response triggers the state 1 picture request, and the picture response
 * triggers the state 2 warning list, so each step waits for the previous reply. The city name
 * comes from the cached HomeInfo entry rather than from the responses. RefreshOnClick reruns the
 * whole chain.
 */
package com.calriria.carmate.View;

import DataBase.CacheDb;

import NetWork.QueryString;

import Tools.Tools;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.util.Base64;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.calriria.carmate.BaseAct;
import com.calriria.carmate.Control.XListView;
import com.calriria.carmate.R;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;

public class WeatherAct extends BaseAct {
	/**
	 * The zs value from the last state 0 response, shown by WeatherOnClick; null until the first
	 * response arrives.
	 */
	private String weatherInfo;

	/**
	 * Rows behind the warning list; the click listener reads this field, so it is replaced
	 * together with the adapter.
	 */
	private ArrayList<HashMap<String, Object>> list = new ArrayList<HashMap<String, Object>>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.act_weather);
		((TextView) findViewById(R.id.tv_Title)).setText("天气");
		findViewById(R.id.btn_TopRight).setVisibility(View.INVISIBLE);

		// The city label is read once here from the cache; a refresh does not change it.
		String HomeString = CacheDb.getInstance().getValue("HomeInfo");
		((TextView) findViewById(R.id.tv_city)).setText(Tools.getMarkString(
				HomeString, "cityname"));
	}

	@Override
	protected void InitView() {
		SendSocketMessage(true,
				QueryString.getInstance().GetQueryString(this,
						QueryString.APIKey.getWeather, ""), 0);
	}

	@Override
	protected void SocketResultAllContent(String res, int state) {
		if (state == 0) {
			weatherInfo = Tools.getMarkString(res, "zs");
			((TextView) findViewById(R.id.tv_sk)).setText(Tools
					.getMarkString(res, "sk").replace("；", "\n"));

			// This local list shadows the field of the same name; the field is only set in
			// SocketResultList.
			ArrayList<String> list = Tools.getMarkStringList(res, "row");
			for (int i = 0; i < list.size(); i++) {
				// A picture is decoded for every row, but only rows 1 and 2 show it; row 0 uses
				// only its text and rows after the third are ignored.
				byte[] photo = Base64.decode(
						Tools.getMarkString(list.get(i), "pic"),
						Base64.DEFAULT);
				InputStream Is = new ByteArrayInputStream(photo);
				Bitmap bmp = BitmapFactory.decodeStream(Is);
				// Row 0 fills the large temperature label and the first date-and-state line.
				if (i == 0) {
					((TextView) findViewById(R.id.tv_temperature))
							.setText(Tools.getMarkString(list.get(i),"temperature"));
					((TextView) findViewById(R.id.tv_time1)).setText(Tools.getMarkString(list.get(i),"date") + "  "+ Tools.getMarkString(list.get(i), "state"));
				}
				else if (i == 1) {
					((TextView) findViewById(R.id.tv_time2)).setText(Tools.getMarkString(list.get(i),"date") + " \n"+ Tools.getMarkString(list.get(i), "temperature")+ "  "+ Tools.getMarkString(list.get(i), "state"));
					((ImageView)findViewById(R.id.img_logo2)).setImageBitmap(bmp);
				} else if (i == 2) {
					((TextView) findViewById(R.id.tv_time3)).setText(Tools.getMarkString(list.get(i),"date") + " \n"+ Tools.getMarkString(list.get(i), "temperature")+ "  "+ Tools.getMarkString(list.get(i), "state"));
					((ImageView)findViewById(R.id.img_logo3)).setImageBitmap(bmp);
				
				}
			}
			// 请求今日气象图片 state:1
			SendSocketMessage(true, QueryString.getInstance().GetQueryString(
					this, QueryString.APIKey.getTodayWeatherPic, ""), 1);
		}
	}

	@Override
	protected void SocketResultContent(String res, int state) {
		if (state == 1) {
			// The whole response body is the Base64 image; decodeStream returns null for data it
			// cannot read.
			byte[] photo = Base64.decode(res, Base64.DEFAULT);
			InputStream Is = new ByteArrayInputStream(photo);
			Bitmap bmp = BitmapFactory.decodeStream(Is);
			((ImageButton) findViewById(R.id.img_info)).setImageBitmap(bmp);
			// 请求气象预警 state:2
			SendSocketMessage(true, QueryString.getInstance().GetQueryString(
					this, QueryString.APIKey.getWeatherWarn, ""), 2);
		}
	}

	@Override
	protected void SocketResultList(ArrayList<String> list, int state,
			String pagecount) {
		if (state == 2) {
			// A fresh list is built on each response, so repeated refreshes do not append
			// duplicate rows.
			this.list = new ArrayList<HashMap<String, Object>>();

			for (String i : list) {
				HashMap<String, Object> Hs = new HashMap<String, Object>();
				// Every row uses the same icon; first becomes the visible text and second the id
				// used when the row is tapped.
				Hs.put("image", R.drawable.cell_message);
				Hs.put("text", Tools.getMarkString(i, "first"));
				Hs.put("id", Tools.getMarkString(i, "second"));
				this.list.add(Hs);
			}

			XListView listView = (XListView) findViewById(R.id.lv_List);
			listView.setPullLoadEnable(false);
			listView.setPullRefreshEnable(false);

			// Only image and text are bound to the cell; id stays in the map for the click
			// listener.
			SimpleAdapter listItemAdapter = new SimpleAdapter(this, this.list,
					R.layout.cell_setting, new String[] { "image", "text" },
					new int[] { R.id.img_logo, R.id.tv_Title });

			listView.setAdapter(listItemAdapter);
			listView.setOnItemClickListener(CellOnClick);
		}
	}

	private AdapterView.OnItemClickListener CellOnClick = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> arg0, View arg1, int arg2,
				long arg3) {
			Intent intent = new Intent(WeatherAct.this, WebAct.class);
			// The position is shifted by one, so position 1 maps to the first warning in list.
			HashMap<String, Object> Hs = list.get(arg2 - 1);
			// The tapped warning's id is turned into a content URL that WebAct loads.
			intent.putExtra(
					"url",
					QueryString.getInstance().GetQueryString(WeatherAct.this,
							QueryString.APIKey.getWeatherContentWithId,
							Hs.get("id").toString()));
			ShowActivity(intent);
		}
	};

	public void WeatherOnClick(View v) {
		// Does nothing until a state 0 response has set weatherInfo.
		if (weatherInfo != null) {
			Intent intent = new Intent(this, ShowTextAct.class);
			intent.putExtra("title", "天气指数");
			intent.putExtra("content", weatherInfo);
			ShowActivity(intent);
		}
	}

	public void RefreshOnClick(View v) {
		InitView();
	}
}
