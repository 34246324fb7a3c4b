/*
 * Draws a crop-style overlay: a fixed 500 by 500 pixel frame centered in the view, a translucent
 * grey mask over everything outside it, a faint red outline on its edges and a small white cross
 * at the center. All geometry is recomputed from the current view size on each draw.
 */
package com.lanlevio.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

public class ImagePreviewView extends View {
    Paint maskPaint; // 阴影遮罩
    Paint borderPaint; // 边框
    Paint crosshairPaint; // 十字 crosshair

    // 固定裁剪框尺寸
    int frameWidth = 500;
    int frameHeight = 500;

    public ImagePreviewView(Context context, AttributeSet attrs) {
        super(context, attrs);

        // 半透明灰色阴影
        maskPaint = new Paint();
        maskPaint.setColor(Color.argb(150, 128, 128, 128));

        // 半透明红色边框
        borderPaint = new Paint();
        borderPaint.setColor(Color.argb(80, 255, 0, 0));
        borderPaint.setStrokeWidth(2f);

        // 十字 crosshair
        crosshairPaint = new Paint();
        crosshairPaint.setColor(Color.argb(200, 255, 255, 255));
        crosshairPaint.setStrokeWidth(4f);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        int vw = getWidth();
        int vh = getHeight();

        // 裁剪框坐标
        int left = (vw - frameWidth) / 2;
        int top = (vh - frameHeight) / 2;
        int right = (vw + frameWidth) / 2;
        int bottom = (vh + frameHeight) / 2;

        // 绘制阴影遮罩（四个区域）
        // 上方
        canvas.drawRect(0, 0, vw, top, maskPaint);
        // 下方
        canvas.drawRect(0, bottom, vw, vh, maskPaint);
        // 左边
        canvas.drawRect(0, top, left, bottom, maskPaint);
        // 右边
        canvas.drawRect(right, top, vw, bottom, maskPaint);

        // 绘制边框
        canvas.drawLine(left, top, right, top, borderPaint); // 上边
        canvas.drawLine(left, top, left, bottom, borderPaint); // 左边
        canvas.drawLine(left, bottom, right, bottom, borderPaint); // 下边
        canvas.drawLine(right, top, right, bottom, borderPaint); // 右边

        // 绘制十字 crosshair
        canvas.drawLine(getWidth()/2, getHeight()/2+15, getWidth()/2, getHeight()/2-15, crosshairPaint);
        canvas.drawLine(getWidth()/2-15, getHeight()/2, getWidth()/2+15, getHeight()/2, crosshairPaint);
    }
}
