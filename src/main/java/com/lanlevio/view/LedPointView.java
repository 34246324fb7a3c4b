/*
 * Shows a photo, rotated a quarter turn and stretched to fill the view, with a ring and a fading
 * dot at each spot's relative position. setSpots supplies the spots and JPEG bytes; startPulse
 * then runs a timer thread that lowers phase every 40 ms and posts redraws, and onDraw turns phase
 * plus each spot's ry into that dot's alpha. phase wraps back to 0.99 roughly every 4 seconds and
 * fires the callback, and stopPulse or detaching cancels the timer.
 */
package com.lanlevio.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import com.welrerio.wifi.Common.App;
import com.welrerio.wifi.Model.PreventConfusionModels.Spot;

import java.io.ByteArrayOutputStream;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class LedPointView extends View {
    List<Spot> spots;
    Bitmap bitmap;
    Paint ringPaint;
    Paint dotPaint;


    /**
     * Written on the timer thread and read in onDraw on the UI thread; it stays between 0 and 1.
     */
    float phase ;

    Timer timer;//绘制定时器
    /**
     * Both start at 0.5 and setSpots only widens them, never resets them, so they always include
     * 0.5 and every ry seen across calls.
     */
    double maxRy = 0.5;
    double minRy = 0.5;


    public LedPointView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public LedPointView(Context context, AttributeSet attrs, int defStyle) {
        this(context, attrs, defStyle, 0);
    }

    public LedPointView(Context context, AttributeSet attrs, int defStyle, int defStyleRes) {
        super(context, attrs, defStyle, defStyleRes);
        ringPaint = new Paint();
        ringPaint.setAntiAlias(true);
        ringPaint.setColor(Color.WHITE);
        ringPaint.setStyle(Paint.Style.STROKE);

        dotPaint = new Paint();
        dotPaint.setAntiAlias(true);
        dotPaint.setColor(Color.WHITE);
        dotPaint.setStyle(Paint.Style.FILL);

        phase=0.99f;

    }

    private Bitmap scaleBitmap(Bitmap bitmap,int wid,int hgt){
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();

        // Width and height scale independently, so the output is exactly wid by hgt and the aspect
        // ratio is not kept; 480 by 640 into 1080 by 1440 scales by 2.25 on both axes.
        float scaleWidth = ((float)wid) / width;
        float scaleHeight = ((float)hgt) / height;
        Matrix matrix = new Matrix();
        matrix.postScale(scaleWidth, scaleHeight);
        return  Bitmap.createBitmap(bitmap, 0, 0, width, height, matrix, true);
    }

    private byte[] rotateJpeg(byte[] imageJpg){
        Bitmap bitmap = BitmapFactory.decodeByteArray(imageJpg,0,imageJpg.length, null);
        Matrix matrix = new Matrix();
        matrix.postRotate(90);
        bitmap = Bitmap.createBitmap(bitmap,0,0,bitmap.getWidth(),bitmap.getHeight(),matrix,true);
        //回传旋转
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 100,  baos);
        return baos.toByteArray();

    }

    public void setSpots(List<Spot> spots,byte[] imgJpg) {
        this.spots = spots;
        for (Spot s : spots){
            if (s.getRy()< minRy) {
                minRy = s.getRy();
            }

            if (s.getRy()> maxRy) {
                maxRy = s.getRy();
            }
        }

        byte[] rotated=rotateJpeg(imgJpg);
        bitmap = BitmapFactory.decodeByteArray(rotated,0,rotated.length);
        invalidate();
    }

    public void startPulse(){
        // The callback fires once right away, then again at every wrap of phase.
        if(callback!=null){
            callback.onSuccess();
        }
        timer=new Timer();
        timer.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                phase -= 0.01;
                if(phase<=0){
                    phase=0.99f;
                    if(callback!=null){
                        callback.onSuccess();
                    }
                }
                // The timer's own thread, so the redraw is posted to the UI thread.
                postInvalidate();
            }
        }, 0,40);
    }

    public void stopPulse() {
        if( timer != null){
            timer.cancel();
            timer=null;
            phase=1f;
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        if( timer != null){
            timer.cancel();
        }
        super.onDetachedFromWindow();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (spots == null || spots.isEmpty()) {
            return;
        }
        int wid=this.getMeasuredWidth();
        int hgt=this.getMeasuredHeight();
        // The scaled copy is rebuilt on every frame, including each 40 ms pulse tick.
        canvas.drawBitmap(scaleBitmap(bitmap,wid,hgt), 0,0,ringPaint);

        for (Spot spot : spots) {
            double r =  phase >= 0 ? phase : 0;
            // hgt / hgt cancels to 1, so r is (ry + 1.7 * phase) mod 1.7; with ry 0.5 and phase
            // 0.5 that is 1.35, giving alpha 0.65 (165 of 255), while phase 0.1 gives 0.67 and an
            // invisible dot.
            r = (spot.getRy() * (double)hgt / hgt + r * 1.7) % 1.7;
            // Only the top of the cycle, r from 0.7 up to 1.7, is visible, mapping linearly to
            // alpha 0 through 1.
            double alpha = (r < 0.7 ? 0 : (r - 0.7) / 1.0);
            dotPaint.setARGB((int) (alpha * 255), 255, 255 ,255);
            canvas.drawCircle((float) (spot.getRx() * wid), (float) (spot.getRy() * hgt),20, ringPaint);
            canvas.drawCircle((float) (spot.getRx() * wid), (float) (spot.getRy() * hgt),20, dotPaint);
        }
    }

    App.SuccessCallback callback;
    public void setCallBack(App.SuccessCallback fn){
        callback=fn;
    }
}
