/*
 * Draws its drawable clipped to a hexagon with rounded corners, or just the stroked hexagon
 * outline when there is no drawable. The constructor reads corner radius, border width and shadow
 * attributes and passes them through the public setters, which update both paints and redraw. Each
 * onDraw rebuilds the path from the canvas size and records the smaller canvas side in canvasSize.
 * onMeasure uses that value only when the parent sets no limit, so it stays 0 until the first
 * draw.
 */
package com.quaroren.buzz.views;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.CornerPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.quaroren.buzz.Buzz;
import com.quaroren.buzz.R;
import com.quaroren.buzz.utilities.BitmapUtilities;

public class HexagonImageView extends ImageView {

	/**
	 * Both colors are read from the application context when the view is built, so that context
	 * must already exist.
	 */
	private int borderColor = Buzz.getAppContext().getResources().getColor(R.color.white);
	private int shadowColor = Buzz.getAppContext().getResources().getColor(R.color.fab_shadow_color);
	private float borderWidth = 4.0f;
	private float shadowX = 0.5f;
	private float shadowY = 5.0f;
	private float densityMultiplier = Resources.getSystem().getDisplayMetrics().density;
	private float radius = 9.0f; // in dp until setCornerRadius converts it
	private Path path;
	private Paint paint, paintBorder;
	/**
	 * Smaller of canvas width and height from the last onDraw, e.g. 100 for a 200x100 canvas.
	 */
	private int canvasSize;
	private Bitmap image;
	private CornerPathEffect cornerPathEffect;

	public HexagonImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		paint = new Paint();
		paint.setAntiAlias(true);
		paint.setDither(true);
		// The border paint comes first: the setters below update it.
		paintBorder = new Paint();
		paintBorder.setAntiAlias(true);
		paintBorder.setDither(true);
		paintBorder.setStyle(Paint.Style.STROKE);
		paintBorder.setStrokeWidth(borderWidth);
		paintBorder.setColor(borderColor);
		TypedArray attributes = context.obtainStyledAttributes(attrs,R.styleable.HexagonImageView);
		try {
			// The default of 9 is in dp; setCornerRadius scales it, e.g. 18 px at density 2.
			setCornerRadius(attributes.getFloat(R.styleable.HexagonImageView_hexCornerRadius, radius));
			// Unlike the radius, the border width is not scaled by density and stays in pixels.
			setBorderWidth(attributes.getFloat(R.styleable.HexagonImageView_hexBorderWidth, borderWidth));
			// Passing false does nothing, so the layer type and the border shadow stay as they
			// were.
			setShadow(attributes.getBoolean(R.styleable.HexagonImageView_hexShadow, false));
		} finally {
			attributes.recycle();
		}
		path = new Path();
	}

	public HexagonImageView(Context context) {
		this(context, null);
	}

	public void setCornerRadius(float radius) {
		this.radius = radius * densityMultiplier;
		cornerPathEffect = new CornerPathEffect(this.radius);
		paint.setPathEffect(cornerPathEffect);
		paintBorder.setPathEffect(cornerPathEffect);
		invalidate();
	}

	public void setBorderWidth(float width) {
		this.borderWidth = width;
		paintBorder.setStrokeWidth(width);
		invalidate();
	}

	public void setShadow(boolean shadow) {
		if (shadow) {
			// The view moves to a software layer, then the border paint gets a blur of 6 offset by
			// shadowX and shadowY.
			setLayerType(LAYER_TYPE_SOFTWARE, paintBorder);
			paintBorder.setShadowLayer(6, shadowX, shadowY, shadowColor);
		}
	}

	@SuppressLint("DrawAllocation")
	@Override
	public void onDraw(Canvas canvas) {
		 // Width and height may differ, so the hexagon is stretched to the full width rather than
		 // kept regular.
		 float width = canvas.getWidth();
		 float height = canvas.getHeight();
		 
		 float halfWidth = width/2;
		 float halfHeight = height/2;
		 
		canvasSize = canvas.getWidth();
		if (canvas.getHeight() < canvasSize) {
			canvasSize = canvas.getHeight();
		}
		
		 // Trace a hexagon starting at the middle of the left edge
		 path.reset();
		 path.moveTo(0f, halfHeight);
		 // Each slanted edge rises sqrt(3)/2 of half the height. For a 200x100 canvas the vertices
		 // are (0,50), (50,6.7), (150,6.7), (200,50), (150,93.3), (50,93.3).
		 path.rLineTo(halfWidth/2, (-((float) (Math.sqrt(3)/2 * halfHeight))));
		 path.rLineTo(halfWidth, 0f);
		 path.rLineTo(halfWidth/2, (float) (Math.sqrt(3)/2 * halfHeight));
		 path.rLineTo(-(halfWidth/2), (float) (Math.sqrt(3)/2 * halfHeight));
		 path.rLineTo(-halfWidth, 0f);
		 path.rLineTo(-(halfWidth/2), (-((float) (Math.sqrt(3)/2 * halfHeight))));
		
		 
		 image = BitmapUtilities.convertDrawableToBitmap(getDrawable());
		if (image != null) {
			// Tracing the first edge again makes the start vertex an inner joint, so the corner
			// effect rounds it like the other five.
			path.rLineTo(halfWidth/2, (-((float) (Math.sqrt(3)/2 * halfHeight))));
			// The shader has no matrix, so bitmap pixels map 1:1 from the canvas origin and repeat
			// if the bitmap is smaller than the view.
			paint.setShader(new BitmapShader(image, Shader.TileMode.REPEAT,
					Shader.TileMode.REPEAT));
			canvas.drawPath(path, paint);
		} else {
			path.close();
			// The border paint strokes the outline only when there is no image. The image branch
			// draws no border.
			canvas.drawPath(path, paintBorder);
		}
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);

		int width = measureWidth(widthMeasureSpec);
		int height = measureHeight(heightMeasureSpec);

		setMeasuredDimension(width, height);
	}

	private int measureWidth(int measureSpec) {
		int result = 0;
		int specMode = MeasureSpec.getMode(measureSpec);
		int specSize = MeasureSpec.getSize(measureSpec);

		// EXACTLY and AT_MOST both take the full spec size. Only UNSPECIFIED falls back to
		// canvasSize.
		if (specMode == MeasureSpec.EXACTLY) {
			// We were told how big to be
			result = specSize;
		} else if (specMode == MeasureSpec.AT_MOST) {
			// The child can be as large as it wants up to the specified size
			result = specSize;
		} else {
			// The parent has not imposed any constraint on the child.
			result = canvasSize;
		}

		return result;
	}

	private int measureHeight(int measureSpecHeight) {
		int result = 0;
		int specMode = MeasureSpec.getMode(measureSpecHeight);
		int specSize = MeasureSpec.getSize(measureSpecHeight);

		if (specMode == MeasureSpec.EXACTLY) {
			// We were told how big to be
			result = specSize;
		} else if (specMode == MeasureSpec.AT_MOST) {
			// The child can be as large as it wants up to the specified size
			result = specSize;
		} else {
			// The parent has not imposed any constraint on the child.
			result = canvasSize;
		}

		// Height gets 2 extra pixels, e.g. an EXACTLY spec of 100 measures 102.
		return result + 2;
	}
}
