/*
 * Draws the image clipped to a circle centred in the view, then strokes up to two border rings
 * around it. The colours and thickness are read once from the roundedimageview attributes. A
 * colour of 0 turns its ring off. The picture's radius shrinks by one thickness for each ring that
 * is on.
 */
package com.calriria.carmate.Control;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.calriria.carmate.R;

/**
 * An image cut to a circle, with an inside and an outside border ring (the roundedimageview attrs).
 */
public class RoundImageView extends ImageView {

	/**
	 * The thickness is in pixels and is shared by both rings.
	 */
	private int mBorderThickness = 0;
	private int mBorderInsideColor = 0;
	private int mBorderOutsideColor = 0;

	public RoundImageView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public RoundImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.roundedimageview);
		mBorderThickness = typedArray.getDimensionPixelSize(R.styleable.roundedimageview_border_thickness, 0);
		mBorderInsideColor = typedArray.getColor(R.styleable.roundedimageview_border_inside_color, 0);
		mBorderOutsideColor = typedArray.getColor(R.styleable.roundedimageview_border_outside_color, 0);
		typedArray.recycle();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		Drawable drawable = getDrawable();
		int width = getWidth(), height = getHeight();
		// With no drawable or an unmeasured view, plain ImageView drawing is used.
		if (drawable == null || width == 0 || height == 0) {
			super.onDraw(canvas);
			return;
		}
		Bitmap bmp;
		if (drawable instanceof BitmapDrawable) {
			bmp = ((BitmapDrawable) drawable).getBitmap();
		} else {
			// A drawable that is not a bitmap is rendered into a view-sized bitmap on every draw.
			bmp = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
			drawable.setBounds(0, 0, width, height);
			drawable.draw(new Canvas(bmp));
		}
		if (bmp == null || bmp.getWidth() == 0 || bmp.getHeight() == 0)
			return;
		int rings = (mBorderInsideColor != 0 ? 1 : 0) + (mBorderOutsideColor != 0 ? 1 : 0);
		float cx = width / 2f, cy = height / 2f;
		// For example, a 100x80 view with thickness 4 and both colours set gives rings = 2 and
		// radius = 40 - 8 = 32.
		float radius = Math.min(width, height) / 2f - rings * mBorderThickness;

		BitmapShader shader = new BitmapShader(bmp, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
		// The shorter bitmap side is scaled to the diameter. For example, a 200x100 bitmap with
		// radius 32 gives scale 0.64, so 100 becomes 64 and the wider side, 128, is cut off by the
		// circle.
		float scale = 2 * radius / Math.min(bmp.getWidth(), bmp.getHeight());
		Matrix matrix = new Matrix();
		matrix.setScale(scale, scale);
		// The translation centres the scaled bitmap on cx, cy.
		matrix.postTranslate(cx - bmp.getWidth() * scale / 2, cy - bmp.getHeight() * scale / 2);
		shader.setLocalMatrix(matrix);
		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		paint.setShader(shader);
		canvas.drawCircle(cx, cy, radius, paint);

		Paint ring = new Paint(Paint.ANTI_ALIAS_FLAG);
		ring.setStyle(Paint.Style.STROKE);
		ring.setStrokeWidth(mBorderThickness);
		// A stroke is centred on its path. With radius 32 and thickness 4, the inner ring sits at
		// 34 and covers 32 to 36. The outer ring sits at 38 and covers 36 to 40, reaching the
		// view's edge.
		float r = radius + mBorderThickness / 2f;
		if (mBorderInsideColor != 0) {
			ring.setColor(mBorderInsideColor);
			canvas.drawCircle(cx, cy, r, ring);
			r += mBorderThickness;
		}
		if (mBorderOutsideColor != 0) {
			ring.setColor(mBorderOutsideColor);
			canvas.drawCircle(cx, cy, r, ring);
		}
	}
}
