/*
 * Draws a full-screen background and a bottle bitmap rotated about the screen centre. setSpinAngle
 * stores a per-frame angle step and invalidates the view. Each onDraw then adds that step to a
 * persistent rotation matrix and draws a freshly rotated copy of the pre-scaled bottle, so the
 * bottle keeps turning only while calls keep arriving. surfaceCreated enables onDraw for this
 * SurfaceView.
 */
package us.bravidex.spinbottle;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.util.AttributeSet;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

public class BottleSurface extends SurfaceView implements SurfaceHolder.Callback {
	
	private SurfaceHolder holder;
	/**
	 * Holds the last rotated copy drawn; onDraw replaces it and recycles the old one.
	 */
	private static Bitmap bottleBitmap;
	private static Bitmap bottleScaled;
	private static Bitmap background;
	/**
	 * Accumulates rotation across draws and is never reset, so each spin resumes from the last
	 * angle.
	 */
	private Matrix rotationMatrix;
	/**
	 * Degrees added per draw, not an absolute angle.
	 */
	private static int rotation = 0;
	private static int screenWidth;
	private static int screenHeight;

	public BottleSurface(Context context, AttributeSet attrs) {		
		super(context, attrs);
		rotationMatrix = new Matrix();
		holder = getHolder();
		holder.addCallback(this);
		holder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
		screenWidth = getResources().getDisplayMetrics().widthPixels;
		screenHeight = getResources().getDisplayMetrics().heightPixels;
		
		// Sizes the bottle to a 248 to 900 width-to-height ratio at half the screen height, unless
		// that would be wider than the screen; in that case it uses half the screen width. For a
		// 1080x1920 screen, 960*248/900 = 264, which is not over 1080, so the bottle is 264x960.
		if(screenHeight/2*248/900 > screenWidth) {
			bottleScaled = scaleBitmap(BitmapFactory.decodeResource(getResources(),R.drawable.spinbottle), screenWidth/2,(screenWidth/2*900)/248);
		}
		else {
			bottleScaled = scaleBitmap(BitmapFactory.decodeResource(getResources(),R.drawable.spinbottle), (screenHeight/2*248)/900, screenHeight/2);
		}
		
		// Gives onDraw's null check a value before the first draw, which then recycles this bitmap
		// because it is not bottleScaled.
		bottleBitmap = BitmapFactory.decodeResource(getResources(),R.drawable.spinbottle);
		background = scaleBitmap(BitmapFactory.decodeResource(getResources(),R.drawable.back), screenWidth, screenHeight);
	}    
	
	@Override
	protected void onDraw(Canvas canvas) {
        if (canvas != null && bottleBitmap != null) 
        {
        	canvas.drawBitmap(background, 0, 0, null);
        	// With spinSpeed 20, each draw turns the bottle a further 20 degrees.
        	rotationMatrix.postRotate(rotation);
			// Frees the previous frame's copy, but never the shared bottleScaled source.
			if (bottleBitmap != bottleScaled) bottleBitmap.recycle();
        	bottleBitmap = Bitmap.createScaledBitmap(bottleScaled, bottleScaled.getWidth(), bottleScaled.getHeight(), true);
            // Rotation enlarges the bitmap's bounding box, so the draw below recentres on the new
            // width and height.
            bottleBitmap = Bitmap.createBitmap(bottleBitmap, 0, 0, bottleBitmap.getWidth(), bottleBitmap.getHeight(), rotationMatrix, true);        	
            canvas.drawBitmap(bottleBitmap, screenWidth/2 - bottleBitmap.getWidth()/2, screenHeight/2 - bottleBitmap.getHeight()/2, null);
        }
	}

	public Bitmap scaleBitmap(Bitmap b, int x, int y) {
		Bitmap b2 = null;
		if(b != null) {
			final int width = b.getWidth();
			final int height = b.getHeight();
			final Matrix matrix = new Matrix();
			// Separate x and y factors stretch the bitmap to exactly x by y pixels; a null source
			// gives null.
			matrix.postScale(((float) x) / width, ((float) y) / height);
			b2 = Bitmap.createBitmap(b, 0, 0, width, height, matrix, false); 
		}
		return b2;
	}
	
	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		try {
			// A SurfaceView skips onDraw by default; clearing this flag lets invalidate() reach
			// onDraw.
			setWillNotDraw(false);
		} catch (Exception e) {}
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width,
			int height) {

	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
	}

	public void setSpinAngle(int speed) {
		rotation = speed;
		invalidate();
	}
}
