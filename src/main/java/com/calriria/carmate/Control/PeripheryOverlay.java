/*
 * Places icon markers for nearby points on a Baidu map and shows a popup for the marker the user
 * taps. AddPoint first clears the old markers. It then pairs each data row with every type whose
 * "second" field equals the row's typeid, decodes that type's Base64 icon from CacheDb, adds a
 * marker and stores the row string and marker together in MarkList. The click listener, registered
 * in the constructor, looks the tapped marker up in MarkList and records its position and row in
 * MarkerPoint and MarkerInfo. It also wires the popup's button to open a dialog or PeripheryAct,
 * depending on the row's flag.
 */
package com.calriria.carmate.Control;

import DataBase.CacheDb;

import Tools.Tools;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.BitmapDescriptorFactory;
import com.baidu.mapapi.map.InfoWindow;
import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.map.Marker;
import com.baidu.mapapi.map.MarkerOptions;
import com.baidu.mapapi.map.OverlayOptions;
import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.overlayutil.OverlayManager;
import com.calriria.carmate.BaseAct;
import com.calriria.carmate.R;
import com.calriria.carmate.View.PeripheryAct;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;

public class PeripheryOverlay {

    public LatLng MarkerPoint;
    public OverlayManager PeripheryOverlays;
    public String MarkerInfo = "";
    private InfoWindow mInfoWindow;
    private BaiduMap.OnMarkerClickListener MarkerOnClick = new BaiduMap.OnMarkerClickListener() {
        @Override
        public boolean onMarkerClick(Marker arg0) {
            // The popup text is the marker title built in AddPoint, so it includes the star line
            // for rows whose flag is not "1".
            View v = LayoutInflater.from(mMapView.getContext()).inflate(R.layout.pop_peroverlay, null);
            TextView tv = (TextView) v.findViewById(R.id.textView1);
            tv.setText(arg0.getTitle());
            MarkerPoint = arg0.getPosition();
            mInfoWindow = new InfoWindow(v, MarkerPoint, -32);
            mMapView.getMap().showInfoWindow(mInfoWindow);
            ImageButton ib_Detail = null;
            // Linear search by equals over every stored marker; if several entries matched, the
            // last one would set MarkerInfo and the button listener, and a marker not in MarkList
            // leaves both unchanged.
            for (HashMap<String, Object> i : MarkList) {
                Marker m = (Marker) i.get("Marker");
                if (m.equals(arg0)) {
                    MarkerInfo = i.get("rowString").toString();
                    ib_Detail = (ImageButton) v.findViewById(R.id.imageButton1);
                    ib_Detail.setOnClickListener(new MarkerRightOnClick(i.get("rowString").toString()));
                }
            }
            return false;
        }
    };

    private BaseAct context;
    private MapView mMapView;
    private ArrayList<HashMap<String, Object>> MarkList;

    /**
     * The click handler is attached to the map itself, so it sees taps on any marker on that map,
     * not only those added here.
     */
    public PeripheryOverlay(MapView p_mapView, BaseAct act) {
        mMapView = p_mapView;
        context = act;
        mMapView.getMap().setOnMarkerClickListener(MarkerOnClick);
    }

    /**
     * Each row string must carry typeid, lat, lng, first and flag fields, plus star and comment
     * when flag is not "1"; each type string needs second and photourl.
     */
    public void AddPoint(ArrayList<String> p_TypeList, ArrayList<String> list) {
        RemovePeriphery();
        MarkList = new ArrayList<HashMap<String, Object>>();
        for (String i : list) {
            String typeid = Tools.getMarkString(i, "typeid");
            // A row matching several types gets one marker per matching type, and each becomes its
            // own MarkList entry.
            for (String type : p_TypeList) {
                if (typeid.equals(Tools.getMarkString(type, "second"))) {
                    String imageUrl = Tools.getMarkString(type, "photourl");
                    String PhotoString = CacheDb.getInstance().getValue(imageUrl);
                    // A type whose icon is not in the cache yields no marker for this row, rather
                    // than a marker without an icon.
                    if (PhotoString.equals(""))
                        continue;
                    // A lat or lng that does not parse throws NumberFormatException and ends
                    // AddPoint, leaving the markers already added on the map and in MarkList.
                    LatLng ll = new LatLng(Float.parseFloat(Tools.getMarkString(i, "lat"))
                            , Float.parseFloat(Tools.getMarkString(i, "lng")));
                    byte[] bitmapArray = Base64.decode(PhotoString, Base64.DEFAULT);
                    InputStream Is = new ByteArrayInputStream(bitmapArray);
                    Bitmap bmp = BitmapFactory.decodeStream(Is);
                    OverlayOptions mOverlay = new MarkerOptions().position(ll).icon(BitmapDescriptorFactory.fromBitmap(bmp)).zIndex(9).draggable(true);
                    Marker m = (Marker) mMapView.getMap().addOverlay(mOverlay);
                    int Star;
                    String StarString = "";
                    // Rows whose flag is not "1" get a second title line with five stars: star "3"
                    // gives ★★★☆☆ followed by " 回复:" and the comment; values above 5 fill all
                    // five, zero or negative fill none.
                    if (!Tools.getMarkString(i, "flag").equals("1")) {
                        Star = Integer.parseInt(Tools.getMarkString(i, "star"));
                        StarString = "\n";
                        for (int j = 0; j < 5; j++) {
                            if (j < Star)
                                StarString += "\u2605";
                            else
                                StarString += "\u2606";
                        }
                        StarString += " 回复:" + Tools.getMarkString(i, "comment");
                    }

                    m.setTitle(Tools.getMarkString(i, "first") + StarString);
                    HashMap<String, Object> hm = new HashMap<String, Object>();
                    hm.put("rowString", i);
                    hm.put("Marker", m);
                    MarkList.add(hm);
                    bmp.recycle();
                }
            }
        }
    }

    /**
     * Removes the shared overlay if one was set and every marker from the last AddPoint; MarkList
     * itself is kept until AddPoint replaces it.
     */
    public void RemovePeriphery() {
        if (PeripheryOverlays != null) {
            PeripheryOverlays.removeFromMap();
            PeripheryOverlays = null;
        }
        if (MarkList != null) {
            for (HashMap<String, Object> i : MarkList)
                ((Marker) i.get("Marker")).remove();
        }
    }

    /**
     * Captures the row string at tap time, so the button acts on the marker that opened this popup
     * even if the outer MarkerInfo changes later.
     */
    private class MarkerRightOnClick implements View.OnClickListener {

        private String MarkerInfo;

        public MarkerRightOnClick(String rowString) {
            MarkerInfo = rowString;
        }

        @Override
        public void onClick(View arg0) {
            // Flag "1" rows open a two-choice dialog titled with the row's "first" field; all
            // others start PeripheryAct with the row string, under request code 2.
            if (Tools.getMarkString(MarkerInfo, "flag").equals("1")) {
                context.createDialog(Tools.getMarkString(MarkerInfo, "first")
                        , new String[]{"查看用户信息", "驾车去那里"}, 0);
            } else {
                Intent intent = new Intent(context, PeripheryAct.class);
                intent.putExtra("rowString", MarkerInfo);
                context.ShowActivity(intent, 2);
            }
        }

    }
}
