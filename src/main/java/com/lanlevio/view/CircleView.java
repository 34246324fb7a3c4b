/*
 * Draws a stroked white circle centered in a view that is always measured square, with its radius
 * set by radiusScale times half the side left after the margin.
 */
package com.lanlevio.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.widget.TextView;

import com.welrerio.wifi.Common.App;

public class CircleView extends TextView {
    float radiusScale=0;
    int color= Color.WHITE;
    float margin=0;
    Paint paint=new Paint();

    public CircleView(Context context, AttributeSet attrs) {
        super(context, attrs);
        margin= App.scale(10f);
        paint.setColor(color);
        paint.setAntiAlias(true);
        paint.setFlags(Paint.ANTI_ALIAS_FLAG);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(App.scale(3f));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        //正方形内切圆
        int width=(int)(getWidth()-margin);
        int height=(int)(getHeight()-margin);
        // For a square of side s after the margin, half the diagonal is s√2/2 and a works back to
        // s/2; e.g. 200 px with a margin of 10 leaves 190, a diagonal of about 268.7, and a = 95.
        double distance=Math.sqrt(width*width+height*height);
        double r=distance/2;
        double a=Math.sqrt((r*r)/2);
        canvas.drawCircle(getWidth()/2,getHeight()/2,(float) (a*radiusScale),paint);

    }
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        //强制size永远是1:1的
        int w=MeasureSpec.getSize( widthMeasureSpec );
        int h=MeasureSpec.getSize( heightMeasureSpec);
        // Spec modes are ignored, so an offer of 300 by 200 becomes 200 by 200.
        int finalSize=Math.min(w,h);
        setMeasuredDimension(finalSize, finalSize );
    }
}
