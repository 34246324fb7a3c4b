/*
 * Binds a back-camera preview and an in-memory still capture to a LifecycleOwner, then hands
 * captured JPEG bytes to subclasses. The constructor posts initCamera onto the PreviewView, so
 * setup runs once the view has a display. initCamera requests the ProcessCameraProvider, and when
 * it is ready, bindUseCases builds the Preview and ImageCapture. imageCapture stays null until
 * then, so takePicture must not be called earlier. Results reach subclasses through
 * onImageCaptured or onCaptureFailed, both run on the main executor.
 */
package app.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.util.DisplayMetrics;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.camera.camera2.Camera2Config;
import androidx.camera.core.AspectRatio;
import androidx.camera.core.CameraSelector;
import androidx.camera.core.CameraXConfig;
import androidx.camera.core.ImageCapture;
import androidx.camera.core.ImageCaptureException;
import androidx.camera.core.ImageProxy;
import androidx.camera.core.Preview;
import androidx.camera.lifecycle.ProcessCameraProvider;
import androidx.camera.view.PreviewView;
import androidx.core.content.ContextCompat;
import androidx.lifecycle.LifecycleOwner;

import com.google.common.util.concurrent.ListenableFuture;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.ByteBuffer;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executor;

/**
 * Subclasses supply only the two result callbacks; everything from camera setup to capture is
 * handled here.
 */
public abstract class CameraCapture implements CameraXConfig.Provider {

    private static final String TAG = "CameraCapture";

    private final Context context;
    /**
     * Main-thread executor; the provider listener and the capture callbacks all run on it.
     */
    private final Executor executor;
    private LifecycleOwner lifecycleOwner;
    private PreviewView previewView;
    private ImageCapture imageCapture;
    private ListenableFuture<ProcessCameraProvider> cameraProviderFuture;
    private ProcessCameraProvider cameraProvider;
    /**
     * Reference ratios used by selectAspectRatio.
     */
    private final double ratio4to3 = 4.0 / 3;
    private final double ratio16to9 = 16.0 / 9;

    public CameraCapture(Context context, LifecycleOwner lifecycleOwner, PreviewView previewView) {
        this.context = context;
        this.lifecycleOwner = lifecycleOwner;
        this.previewView = previewView;
        executor = ContextCompat.getMainExecutor(context);
        this.previewView.post(this::initCamera);
    }

    /**
     * Satisfies CameraXConfig.Provider by returning the stock Camera2 configuration.
     */
    @NonNull
    @Override
    public CameraXConfig getCameraXConfig() {
        return Camera2Config.defaultConfig();
    }

    /** 从4:3或者16:9中选出一个适合的比例 */
    private int selectAspectRatio(int width, int height) {
        // Dividing the longer side by the shorter one makes the result the same in portrait and
        // landscape. Example: 1080x2400 gives 2.22, which is 0.44 from 16:9 and 0.89 from 4:3, so
        // 16:9 is chosen. An exact tie goes to 4:3 because of the <=.
        double previewRatio = (double) Math.max(width, height) / Math.min(width, height);
        if (Math.abs(previewRatio - ratio4to3) <= Math.abs(previewRatio - ratio16to9)) {
            return AspectRatio.RATIO_4_3;
        }
        return AspectRatio.RATIO_16_9;
    }
    /** 获取CameraProvider后，进行一些绑定操作 */
    private void bindUseCases(ProcessCameraProvider cameraProvider) {
        DisplayMetrics metrics = new DisplayMetrics();
        // getDisplay() is only non-null once the view is attached, which is why initCamera was
        // posted to the view.
        previewView.getDisplay().getRealMetrics(metrics);

        int aspectRatio = selectAspectRatio(metrics.widthPixels, metrics.heightPixels);
        // The same display rotation is given to both use cases, so preview and capture share one
        // orientation.
        int rotation = previewView.getDisplay().getRotation();

        // Preview
        Preview preview = new Preview.Builder()
                .setTargetRotation(rotation)
                .setTargetAspectRatio(aspectRatio)
                .build();

        // Set up the capture use case to allow users to take photos.
        CameraSelector cameraSelector = new CameraSelector.Builder()
                .requireLensFacing(CameraSelector.LENS_FACING_BACK)
                .build();

        imageCapture = new ImageCapture.Builder()
                .setTargetRotation(rotation)
                .setTargetAspectRatio(aspectRatio)
                .setCaptureMode(ImageCapture.CAPTURE_MODE_MINIMIZE_LATENCY)
                .build();

        // Clears any earlier binding so that a repeated setup binds fresh use cases.
        cameraProvider.unbindAll(); // Unbind use cases before rebinding
        cameraProvider.bindToLifecycle(lifecycleOwner, cameraSelector, preview, imageCapture);
        // The surface provider is attached after binding, once the preview is part of the
        // lifecycle binding.
        preview.setSurfaceProvider(previewView.getSurfaceProvider());
    }

    /** 获取照相保存的目录 */
    private String getPhotoDirectory(){
        // Resolves to the app's external cache directory with a trailing separator and creates it
        // if it is missing.
        String rootDir = context.getExternalCacheDir() + File.separator;
        File folder = new File(rootDir);
        if (!folder.exists()) {
            folder.mkdirs();
        }
        return rootDir;
    }

    /** 初始化照相头 */
    private void initCamera() {
        Log.i(TAG, "initCamera: ");
        cameraProviderFuture = ProcessCameraProvider.getInstance(context);
        // The listener fires only after the future completes, so get() in onCameraProviderReady
        // does not block.
        cameraProviderFuture.addListener(this::onCameraProviderReady, executor);
    }

    private void onCameraProviderReady() {
        Log.i(TAG, "initCamera-listener: ");
        try {
            // On failure the error is only printed, so imageCapture stays unset and no camera is
            // bound.
            cameraProvider = cameraProviderFuture.get();
            bindUseCases(cameraProvider);
        } catch (ExecutionException | InterruptedException e) {
            e.printStackTrace();
        }
    }

    /** 拍照 */
    public void takePicture(final int quality) {
        Log.i(TAG, "拍照:开始 ");
        //定义文件的输出路径
        String filePath=getPhotoDirectory()+"/MagicHome-"+System.currentTimeMillis()+".jpg";
        Log.i(TAG, "takePicture filePath: "+filePath);
        {
            ImageCapture.OutputFileOptions.Builder optionsBuilder = new ImageCapture.OutputFileOptions.Builder(new File(filePath));
            optionsBuilder.build();
        }
        // In-memory capture; the image arrives as an ImageProxy rather than as a file.
        imageCapture.takePicture(executor,new ImageCapture.OnImageCapturedCallback(){
            @Override
            public void onCaptureSuccess(@NonNull ImageProxy image) {
                int imageWidth = image.getWidth();
                int imageHeight = image.getHeight();
                // Plane 0 carries the encoded JPEG, and the whole buffer capacity is copied out.
                ByteBuffer buffer = image.getPlanes()[0].getBuffer();
                byte[] bytes = new byte[buffer.capacity()];
                buffer.get(bytes); //拷贝byte数组

                // A portrait image is turned to landscape. Example: 3000 wide by 4000 high is
                // rotated 270 degrees and reported as width 4000, height 3000.
                if (image.getHeight() > image.getWidth()) {
                    // It's in portrait mode, rotate to match the camera orientation
                    imageWidth = image.getHeight();
                    imageHeight = image.getWidth();
                    bytes = rotateJpeg(bytes);
                }
                // quality is passed through unchanged; nothing in this class applies it to the
                // bytes.
                CameraCapture.this.onImageCaptured(bytes,quality,imageWidth,imageHeight);
                // Closed only after the bytes were copied, which frees the ImageProxy for the next
                // capture.
                image.close();
            }

            @Override
            public void onError(@NonNull ImageCaptureException exception) {
                super.onError(exception);
                CameraCapture.this.onCaptureFailed(exception);
            }
        });
    }

    private byte[] rotateJpeg(byte[] input) {
        // Convert byte array to Bitmap
        Bitmap bitmap = BitmapFactory.decodeByteArray(input, 0, input.length, null);

        // Create a matrix and rotate it by 270 degrees
        Matrix matrix = new Matrix();
        // 270 degrees clockwise is the same as a quarter turn counterclockwise.
        matrix.postRotate(270);

        // Create a new Bitmap with the rotated matrix
        Bitmap rotatedBitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);

        // Convert Bitmap back to byte array
        ByteArrayOutputStream outputStream = new ByteArrayOutputStream();

        //以画质100回传
        rotatedBitmap.compress(Bitmap.CompressFormat.JPEG, 100, outputStream);
        // The output is re-encoded from a Bitmap, so metadata from the original JPEG is not
        // carried over.
        return outputStream.toByteArray();
    }

    /**
     * width and height describe the bytes as delivered, that is, after any portrait rotation.
     */
    public abstract void onImageCaptured(byte[] bytes,int quality,int width,int height);

    /** Called on the main executor, in place of onImageCaptured, when the capture fails. */
    public abstract void onCaptureFailed(ImageCaptureException exception);

}
