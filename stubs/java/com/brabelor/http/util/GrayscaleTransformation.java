// Stand-in for the offerwall SDK's GrayscaleTransformation: a Picasso transformation that draws
// the image in grey (used for completed ads).
package com.brabelor.http.util;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Paint;

import com.squareup.picasso.Picasso;
import com.squareup.picasso.Transformation;

public class GrayscaleTransformation implements Transformation {

	public GrayscaleTransformation(Picasso picasso) {
	}

	@Override
	public Bitmap transform(Bitmap source) {
		Bitmap result = Bitmap.createBitmap(source.getWidth(), source.getHeight(), Bitmap.Config.ARGB_8888);
		ColorMatrix matrix = new ColorMatrix();
		matrix.setSaturation(0);
		Paint paint = new Paint();
		paint.setColorFilter(new ColorMatrixColorFilter(matrix));
		new Canvas(result).drawBitmap(source, 0, 0, paint);
		source.recycle();
		return result;
	}

	@Override
	public String key() {
		return "grayscale";
	}
}
