/*
 * Holds one list row parsed from a tagged text record. The list adapters read it, and
 * FaceDownloadThread fills its photo and isLoadPhoto later. CreateEntity copies values out by tag
 * name and keeps the whole record in rowString.
 */
package com.calriria.carmate.Adapter;

import Tools.Tools;

import java.util.ArrayList;
import java.util.HashMap;

public class CellEntity {

	public String user = "cheyouhui";
	public String second;
	public String content;
	public String contents;
	public String first;
	public String push;
	public ArrayList<String> pic;
	public String nickname;
	public String province;
	public String rnum;
	public String time;
	public String source;
	public String fnum;
	public boolean PhotoBase64;
	public byte[] photo;
	public String photourl;
	public String talknum;

	public ArrayList<String> picString;
	public ArrayList<HashMap<String, Object>> PicHashMap;
	public ImageGridAdapter PicAdapter;
	public String picurl;
	/**
	 * Set by FaceDownloadThread once a face attempt ends, whether or not a photo was found;
	 * ContactCellAdapter draws the face only after that.
	 */
	public boolean isLoadPhoto = false;
	public boolean isLoadPic = false;
	public boolean OverLoad = false;

	public byte[] picbyte;

	public int CellType = 0;
	public String rowString;

	/**
	 * Fills this object from info and returns it, so a row can be built as new
	 * CellEntity().CreateEntity(type, info). An empty tag value counts as absent. user tries user,
	 * then userid, then senduser, and keeps its initial value if all three are empty. content
	 * falls back to detail, contents to isrequest, and picurl to mapphotourl.
	 */
	public CellEntity CreateEntity(int Type, String info) {

		CellType = Type;

		if (!Tools.getMarkString(info, "user").equals("")) {
			user = Tools.getMarkString(info, "user");
		}
		else if(!Tools.getMarkString(info, "userid").equals("")) {
			user = Tools.getMarkString(info, "userid");
		}else if(!Tools.getMarkString(info, "senduser").equals("")) {
			user = Tools.getMarkString(info, "senduser");
		}

		second = Tools.getMarkString(info, "second");

		content = Tools.getMarkString(info, "content");
		contents = Tools.getMarkString(info, "contents");

		if (Tools.getMarkString(info, "content").equals("")) {
			content = Tools.getMarkString(info, "detail");
		}
		if (Tools.getMarkString(info, "contents").equals("")) {
			contents = Tools.getMarkString(info, "isrequest");
		}
		push = Tools.getMarkString(info, "push");
		nickname = Tools.getMarkString(info, "nickname");
		time = Tools.getMarkString(info, "time");
		source = Tools.getMarkString(info, "source");
		rnum = Tools.getMarkString(info, "rnum");

		photourl = Tools.getMarkString(info, "photourl");

		pic = Tools.getMarkStringList(info, "pic");

		fnum = Tools.getMarkString(info, "fnum");

		province = Tools.getMarkString(info, "province");

		talknum = Tools.getMarkString(info, "talknum");

		first = Tools.getMarkString(info, "first");

		picurl = Tools.getMarkString(info, "pic");
		
		if(picurl.equals("")){
			picurl = Tools.getMarkString(info, "mapphotourl");
		}

		rowString = info;

		return this;
	}

}
