/*
 * Wraps a tagged text record so it can be read and edited by key. It can also be passed between
 * components as a Parcelable, together with a selection flag, a type number, a Base64 flag and an
 * optional face bitmap. writeToParcel and CREATOR must stay in step field by field.
 */
package com.calriria.carmate.Adapter;

import Tools.Tools;

import android.graphics.Bitmap;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

public class CellEntityV2 implements Parcelable {

	private String rowString = null;

	/**
	 * Booleans are kept as 0 or 1 so they can travel through the Parcel with writeInt; any
	 * non-zero value reads back as true.
	 */
	private int select = 0;

	private int type = 0;

	private int PhotoBase64 = 0;

	private Bitmap userFace = null;


	public CellEntityV2() {

	}

	public String getRowString() {
		return rowString;
	}

	public void setRowString(String rowString) {
		this.rowString = rowString;
	}

	public Bitmap getUserFace() {
		return userFace;
	}

	/**
	 * The bitmap held before is recycled before it is replaced, so it must not still be drawn or
	 * used elsewhere after this call.
	 */
	public void setUserFace(Bitmap userFace) {

		if (this.userFace != null) {
			this.userFace.recycle();
			this.userFace = null;
		}

		this.userFace = userFace;
	}

	public boolean getSelected() {
		if (select != 0) {
			return true;
		}

		return false;
	}

	public void setSelected(boolean select) {
		if (select == true) {
			this.select = 1;
		} else {
			this.select = 0;
		}
	}

	public boolean getPhotoBase64() {
		if (PhotoBase64 != 0) {
			return true;
		}

		return false;
	}

	public void setPhotoBase64(boolean PhotoBase64) {
		if (PhotoBase64 == true) {
			this.PhotoBase64 = 1;
		} else {
			this.PhotoBase64 = 0;
		}
	}

	public int getType() {
		return type;
	}

	public void setType(int type) {
		this.type = type;
	}

	public String getValueWithKey(String key) {
		return Tools.getMarkString(rowString, key);
	}

	/**
	 * Rewrites the span <key>old</key> with the new value using String.replace, which changes
	 * every identical span. If the current value does not appear in exactly that form, rowString
	 * stays unchanged. rowString must be set first.
	 */
	public void replaceValueWithKey(String key, String value) {
		String oldKeyValue = Tools.getMarkString(rowString, key);

		rowString = rowString.replace("<" + key + ">" + oldKeyValue + "</"
				+ key + ">", "<" + key + ">" + value + "</" + key + ">");
	}

	public ArrayList<String> getValuesWithKey(String key) {

		return Tools.getMarkStringList(rowString, key);

	}

	public static final Parcelable.Creator<CellEntityV2> CREATOR = new Parcelable.Creator<CellEntityV2>() {

		@Override
		public CellEntityV2 createFromParcel(Parcel in) {

			CellEntityV2 entity = new CellEntityV2();

			// Reads must follow the order of writeToParcel: rowString, select, type, PhotoBase64,
			// then a 1 or 0 for whether the bitmap follows, and the bitmap.
			entity.rowString = in.readString();

			entity.select = in.readInt();

			entity.type = in.readInt();

			entity.PhotoBase64 = in.readInt();

			Bitmap userFace = null;

			// Without a face nothing is read after the marker, and userFace stays null.
			try {

				if (in.readInt() == 1)
					userFace = Bitmap.CREATOR.createFromParcel(in);
				entity.userFace = userFace;

			} catch (Exception e) {

			}

			// Any failure while reading the bitmap is swallowed above, so the entity still comes
			// back with its text fields and a null face.
			return entity;
		}

		@Override
		public CellEntityV2[] newArray(int size) {
			return new CellEntityV2[size];
		}
	};

	@Override
	public int describeContents() {

		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(rowString);
		dest.writeInt(select);
		dest.writeInt(type);
		dest.writeInt(PhotoBase64);

		// The bitmap is written only when present, after a marker that tells createFromParcel so.
		dest.writeInt(userFace != null ? 1 : 0);
		if (userFace != null)
			userFace.writeToParcel(dest, 0);

	}

}
