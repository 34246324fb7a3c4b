/*
 * Base for setup checks that poll once a second until they succeed or a time limit runs out.
 * startTimer runs a java.util.Timer that updates progress and posts checkState to the handler. A
 * subclass calls finish when its condition holds, and the timer calls it once the limit passes.
 * finish acts only once, and the handler then tells the listener and drops it, so each listener
 * hears at most one result.
 */
package com.welrerio.wifi.COMM;

import android.os.Handler;
import android.os.Message;

import app.util.AppLog;

import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

public abstract class SetupCheckerBase {


    public float getProgress() {
        return this.progress;

    }
    public interface CheckFinishedListener {
        void onFinished(SetupCheckerBase sender) ;
    }

    protected abstract void checkState();


    /**
     * Time limit in milliseconds; each startTimer call replaces this default of 18000.
     */
    int delayMs = 120*150;
    float progress = 0.0f;

    boolean finished = false;

    /**
     * Guarded by finished, so a success and a timeout racing on different threads report only
     * once.
     */
    protected synchronized void finish(){
        if (finished) return;
        finished = true;
        progress =1.0f;
        stopTimer();
        Message message = handler.obtainMessage(1);  // 创建一个Message
        handler.sendMessage(message);    // 发送消息
    }

    CheckFinishedListener listener;

    public void setListener(CheckFinishedListener listener) {
        this.listener = listener;
    }

    /**
     * 异步处理
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {

            switch (msg.what) {
                case 1:
                    if (listener != null) {
                        listener.onFinished(SetupCheckerBase.this);
                        listener = null;
                    }
                    break;
            }
        }
    };

    Timer timer ;
    protected void startTimer(int milSec)
    {
        // A restart first cancels the old timer, so two timers never tick at once.
        stopTimer();

        timer = new Timer();
        delayMs = milSec;
        final long startTime = System.currentTimeMillis();

        TimerTask timerTask = new TimerTask() {
            long timeElapsed;

            @Override
            public void run() {
                timeElapsed = System.currentTimeMillis() - startTime;
                if (timeElapsed <= delayMs) {
                    // Example: with a 20000 ms limit and 5000 ms elapsed, progress is 0.25. Ticks
                    // come at 0, 1, 2 and so on seconds, and the first tick past the limit, near
                    // 21 s, finishes.
                    float percent = (float) timeElapsed * 1.0f / delayMs ;
                    progress = percent*1.0f;
                    AppLog.logDebug("SetupCheckerBase startTimer:" + progress);
                    // checkState is posted to the handler, so subclasses run it on the handler's
                    // looper thread rather than the timer thread.
                    handler.post(new Runnable() {
                        @Override
                        public void run() {

                            checkState() ;
                        }
                    });
                } else {
                    try {
                        timer.cancel();
                    } catch (Exception e) {

                    }
                    finish() ;
                }
            }
        };
        timer.schedule(timerTask , new Date(), 1000);
    }
    public void stopTimer() {
        if (timer!=null) {
            timer.cancel();
        }
    }
}
