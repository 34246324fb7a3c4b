/*
 * A test activity that builds an OTA task for a Bluetooth device, taking the address from a hex
 * "mac" extra, and logs the task's success, error, state and progress callbacks. A background
 * thread then runs each file in the cache "ota" folder through the task's getRealFirmware and
 * writes the output to the external cache "ota_encryption" folder. onDestroy stops the task.
 */
package com.welrerio.wifi;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.os.Bundle;
import android.util.Log;

import androidx.appcompat.app.AppCompatActivity;

import bytes.HexUtil;

import com.welrerio.magichome2.server.devicemanager.pvt_mesh.OtaTask;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;

public class OTATestActivity  extends AppCompatActivity {

    private OtaTask otaTask;

    @SuppressLint("MissingPermission")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String mac = getIntent().getStringExtra("mac");
        byte[] macBytes = HexUtil.hexToBytes(mac);
        // The copy runs from the highest index down so that no source byte is overwritten before
        // it is moved. For example, bytes A1 B2 C3 D4 E5 F6 become FF FF A1 B2 C3 D4, and the last
        // two input bytes are dropped. The input needs at least six bytes, because getRemoteDevice
        // takes a six-byte address.
        for (int i = 3; i >=0; i--) macBytes[i+2] = macBytes[i];
        macBytes[1] = (byte)0xFF;
        macBytes[0] = (byte)0xFF;
        BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(macBytes);
        // The task is pointed at one fixed firmware file in the cache directory.
        OtaTask.OtaOptions options = new OtaTask.OtaOptions(
                device, "<OTA_KEY_1>", "<OTA_KEY_2>", getCacheDir().getAbsolutePath()+"/"+"80CC_0005.bin", this
        ).setListener(new OtaTask.OtaListener() {
            @Override
            public void onSuccess() {
                Log.i("OTATestActivity", "onOTASuccess: ");
            }
            @Override
            public void onError(int error) {
                Log.i("OTATestActivity", "onOTAFailed: "+error);
            }
            @Override
            public void onStateChanged(int newState) {
                Log.i("OTATestActivity", "onStateChange: "+newState);
            }
            @Override
            public void onProgress(int progress) {
                Log.i("OTATestActivity", "onProgressChange: "+progress);
            }

        }).build();
        otaTask = new OtaTask(options);
        // otaTask is assigned first because encryptOtaFiles uses it. The file work then runs off
        // the main thread.
        new Thread(this::encryptOtaFiles).start();
    }

    /**
     * 加密缓存目录 ota 下的所有文件，结果写入外部缓存目录 ota_encryption。
     */
    private void encryptOtaFiles(){
        File otaDirectory = new File(getCacheDir().getAbsolutePath()+"/ota/");
        if(!otaDirectory.exists()) return;
        // Each file is read whole and converted, and a failure on one file is logged before the
        // loop moves to the next.
        for(File file: otaDirectory.listFiles()){
            Log.i("OTATestActivity", "开始加密 ====="+file);
            try {
                FileInputStream fis = new FileInputStream(file);
                byte[] bs = new byte[fis.available()];
                fis.read(bs);
                fis.close();

                byte[] encryptedBin = otaTask.getRealFirmware(0x9002, bs);

                String newPath = getExternalCacheDir().getAbsolutePath()+"/ota_encryption/"+file.getName();
                File encryptedFile = new File(newPath);
                // An old output file is deleted, and FileOutputStream creates it again. Otherwise
                // the parent folders are created when missing, and then an empty file is created.
                if(encryptedFile.exists()) encryptedFile.delete();
                else {
                    if(!encryptedFile.getParentFile().exists()) encryptedFile.getParentFile().mkdirs();
                    encryptedFile.createNewFile();
                }

                FileOutputStream fos = new FileOutputStream(encryptedFile);
                fos.write(encryptedBin);
                fos.flush();
                fos.close();
                Log.i("OTATestActivity", "加密成功: "+ newPath);

            }catch (Exception e){
                e.printStackTrace();
                Log.i("OTATestActivity", "加密失败");
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stops the task when the activity is destroyed.
        otaTask.stop();
    }
}
