/*
 * Camera capture that drives the point-by-point loop of LedIdentificationActivity. Each captured
 * image updates progress, is uploaded, records the image size and advances the activity's cursor
 * before asking for the next point. After the last point of the first round it shows an uploading
 * message and stops the loop.
 */
package com.welrerio.magichome2.flutter;

import android.app.Activity;
import android.content.Context;

import androidx.camera.core.ImageCaptureException;
import androidx.camera.view.PreviewView;
import androidx.lifecycle.LifecycleOwner;

import app.util.CameraCapture;

import logging.AppLogger;

import com.briturn.light.R;

class PreviewCapture extends CameraCapture {
    final LedIdentificationActivity activity;
    PreviewCapture(LedIdentificationActivity activity, Context context, LifecycleOwner lifecycleOwner, PreviewView viewFinder) {
        super( context, lifecycleOwner, viewFinder);
        this.activity = activity;
    }

    @Override
    public void onImageCaptured(byte[] data, int index, int imgWidth, int imgHeight) {
        // Only the first image of a run is kept; requestSessionId clears it before each new
        // session.
        if (activity.firstFrame==null) {
            // 保存首帧作为背景
            activity.firstFrame = data;
        }
        int total=activity.totalPoints;
        // Percent done, e.g. total 4 and index 1 gives 50.
        activity.updateProgress(true, ((index + 1) * 100) / total);
        AppLogger.log("LedDetectService", "takePicture result");
        AppLogger.log( "LedIdentificationActivity", "upload index:" + (index + 1));
        activity.uploadFrame(data, index);
        // Recorded after the upload starts but before its asynchronous result arrives, which
        // builds spots from these sizes.
        activity.previewWidth = imgWidth;
        activity.previewHeight = imgHeight;

        activity.pointIndex++;
        if (activity.pointIndex >= activity.totalPoints) {
            activity.pointIndex = 0;
            activity.roundIndex++;
            // The loop stops after a single round, when every point has been captured once.
            if (activity.roundIndex >= 1) {
                activity.showLoadingWithMessage(activity.getString(R.string.str_uploading));
                return;
            }
        }
        activity.sendNextFrameCommand();
    }

    @Override
    public void onCaptureFailed(ImageCaptureException exception) {
        // Without this point's photo the run cannot go on: it ends as when a point is not lit.
        activity.showConfirmAlert("", exception.getMessage(), confirmed -> {
            activity.setResult(Activity.RESULT_OK);
            activity.finish();
        });
    }
}
