/*
 * Draws a circular dial with a rotating pointer image and turns drag gestures into a 0 to 100
 * percentage. Touch events go through a GestureDetector to onScroll, which converts the touch
 * point into a clockwise angle from the top, skips a dead zone at the bottom, rotates the pointer
 * and reports the percentage to the listener. setRotorPercentage drives the same rotation from
 * code.
 */
package rotor;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import androidx.core.content.ContextCompat;
import androidx.preference.PreferenceManager;

public class RotorView extends RelativeLayout implements GestureDetector.OnGestureListener{

    public ImageView rotorImage;
    public Bitmap scaledBitmap;
    public int width=0;
    public int height=0;
    public RotorListener listener;
    public GestureDetector gestureDetector;

    public RotorView(Context context, int imageCircleResId, int imageRotorResId, int w , int h) {
        super(context);
        width=w;
        height = h;
        ImageView imageCircle = new ImageView(context);
        // Theme indexes 0, 1 and 3 tint the circle white; every other index tints it black.
        int mytheme = readThemeIndex(context);
        if (mytheme == 0 || mytheme ==1 || mytheme == 3) {
            imageCircle.setColorFilter(ContextCompat.getColor(getContext(), android.R.color.white));
        }
        else {
            imageCircle.setColorFilter(ContextCompat.getColor(getContext(), android.R.color.black));
        }
        imageCircle.setImageResource(imageCircleResId);
        LayoutParams paramsCircle = new LayoutParams(w, h);
        paramsCircle.addRule(RelativeLayout.CENTER_IN_PARENT);
        addView(imageCircle, paramsCircle);
        
        // The pointer bitmap is stretched to exactly w by h so that it lines up with the circle
        // and rotates about the same centre.
        Bitmap rotorBimap = BitmapFactory.decodeResource(context.getResources(), imageRotorResId);
        float scaleWidth = ((float) w) / rotorBimap.getWidth();
        float scaleHeight = ((float) h) / rotorBimap.getHeight();
        Matrix matrix = new Matrix();
        matrix.postScale(scaleWidth, scaleHeight);
        scaledBitmap = Bitmap.createBitmap(rotorBimap, 0, 0, rotorBimap.getWidth(), rotorBimap.getHeight(), matrix, true);
        rotorImage = new ImageView(context);
        rotorImage.setImageBitmap(scaledBitmap);
        LayoutParams paramsRotor = new LayoutParams(w, h);
        paramsRotor.addRule(RelativeLayout.CENTER_IN_PARENT);
        addView(rotorImage, paramsRotor);  
        rotorImage.setImageBitmap(scaledBitmap);

        gestureDetector = new GestureDetector(getContext(), this);
    }

    /**
     * x and y are fractions of the view size; after centring, atan2(x, y) measures from the
     * vertical axis. With the callers' flipped inputs, top centre gives 0, right edge 90, left
     * edge -90 and bottom centre -180, so the result is clockwise degrees from the top.
     */
    public final float computeAngle(float x, float y) {
        x -= 0.5f;
        y -= 0.5f;

        double angleInRad = Math.atan2(x, y);
        return (float) -Math.toDegrees(angleInRad);
    }

    public final int readThemeIndex(Context context) {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        return pref.getInt("mytheme", 0);
    }
    public void setListener(RotorListener listener){
        this.listener = listener;
    }

    @Override
    public boolean onDown(MotionEvent e) {
        computeAngle(1 - e.getX() / getWidth(), 1 - e.getY() / getHeight());
        // Returning true claims the gesture so that the detector goes on to report onScroll for
        // the drag.
        return true;
    }

    @Override
    public void onShowPress(MotionEvent e) {

    }

    @Override
    public boolean onSingleTapUp(MotionEvent e) {
        computeAngle(1 - e.getX() / getWidth(), 1 - e.getY() / getHeight());
        return true;
    }

    @Override
    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
        float angle = computeAngle(1 - e2.getX() / getWidth(), 1 - e2.getY() / getHeight());
        // NaN appears when the view has zero width or height, for example before layout, because
        // 0/0 is fed into atan2.
        if (Float.isNaN(angle)) {
            return false;
        }
        
        // After mapping to 0..360, angles from 150 to 210 form the bottom dead zone. The
        // percentage uses the signed angle: -150 gives 0, 0 gives 50 and 150 gives 100, and a
        // left-edge touch at -90 gives 20.
        float procangle = angle < 0 ? 360 + angle : angle;
        if (procangle > 210 || procangle < 150) {
            setRotorPosAngle(procangle);
            int percentage = (int) ((angle + 150) / 3);
            if (listener != null) {
                listener.onPercentChanged(percentage);
            }
            return true;
        }
        
        return false;
    }
    

    @Override
    public void onLongPress(MotionEvent e) {

    }

    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
        return false;
    }
    
    public void setRotorPercentage(int percentage) {
        // Inverts onScroll's mapping: 20 gives -90, which is shifted to 270 and turned back into a
        // -90 rotation below. Percentages from 101 to 119 map to 153..207, inside the dead zone,
        // so they leave the pointer unchanged.
        int angle = (percentage * 3) - 150;
        if (angle < 0) {
        	angle += 360;
        }
        setRotorPosAngle(angle);
    }

    public void setRotorPosAngle(float angle) {
        // angles strictly between 150 and 210 degrees lie outside the rotor's travel
        if (!(angle >= 210 || angle <= 150)) {
            return;
        }
        // Angles above 180 become negative so that the rotation matches the signed angle that
        // onScroll computed.
        if (angle > 180) {
        	angle = angle - 360;
        }

        Matrix matrix = new Matrix();
        // MATRIX scale type is needed for setImageMatrix to take effect; the rotation pivots on
        // the centre of the w by h area set in the constructor.
        rotorImage.setScaleType(ImageView.ScaleType.MATRIX);
        matrix.postRotate(angle, width / 2, height / 2);
        rotorImage.setImageMatrix(matrix);

    }
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Gestures the detector consumes stop here; all other events fall through to the default
        // RelativeLayout handling.
        if (gestureDetector.onTouchEvent(event))
            return true;
        return super.onTouchEvent(event);
    }

    public interface RotorListener {
        void onPercentChanged(int percentage);
    }
}
