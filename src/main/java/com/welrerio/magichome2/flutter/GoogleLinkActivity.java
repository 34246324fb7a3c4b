/*
 * Flutter screen for Google account linking that stays open only when the Google Quick Search app
 * started it for a result and that app's signing certificate matches a fixed SHA-256 fingerprint.
 * onCreate checks the caller before calling super. It then finishes if the intent has no extras or
 * the caller check failed. The page is always the default auth page with a google_auth_request
 * type.
 */
package com.welrerio.magichome2.flutter;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;
import android.view.Window;

import app.network.JsonHelper;

import com.briturn.light.R;
import com.welrerio.wifi.MagicHome2SendCommand;

import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.plugin.platform.PlatformPlugin;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Formatter;
import java.util.HashMap;

import auth.AuthHandler;
import service.ServiceLocator;

public class GoogleLinkActivity extends NewFlutterEngineActivity {
    private static final String logTag = GoogleLinkActivity.class.getCanonicalName();
    private HashMap<String, Object> params;

    /**
     * Formats each byte as two hex digits joined by colons and upper-cased, e.g. {0x0a,
     * (byte)0xff} gives "0A:FF"; a negative byte prints as its unsigned value.
     */
    private String bytesToHex(byte[] bytes) {
        Formatter formatter = new Formatter();
        for (int i = 0; i < bytes.length - 1; ++i) {
            formatter.format("%02x:", bytes[i]);
        }
        formatter.format("%02x", bytes[bytes.length - 1]);
        return formatter.toString().toUpperCase();
    }

    private String getSigningCertSha256(Context context, String packageName) throws PackageManager.NameNotFoundException {
        PackageManager pm = context.getPackageManager();
        PackageInfo packageInfo = pm.getPackageInfo(packageName, PackageManager.GET_SIGNATURES);
        // Only the first signature of the package is hashed.
        byte[] cert = packageInfo.signatures[0].toByteArray();
        InputStream input = new ByteArrayInputStream(cert);
        X509Certificate certificate;
        try {
            CertificateFactory cf = CertificateFactory.getInstance("X509");
            certificate = (X509Certificate) cf.generateCertificate(input);
            MessageDigest md = MessageDigest.getInstance("SHA-256");
            // The fingerprint is the SHA-256 of the certificate's DER encoding, turned into the
            // same colon-separated hex form as the expected value.
            byte[] fingerprint = md.digest(certificate.getEncoded());
            return bytesToHex(fingerprint);
        } catch (CertificateException | NoSuchAlgorithmException e) {
            Log.e(logTag, "Failed to process the certificate", e);
            // A null result makes the caller's equalsIgnoreCase comparison false, so the caller is
            // rejected.
            return null;
        }
    }

    private boolean isGoogleQuickSearchCaller(ComponentName callingActivity) {
        String packageName = callingActivity.getPackageName();
        // The package name alone is not enough: the installed package's certificate fingerprint
        // must match as well, compared without regard to case.
        if ("com.google.android.googlequicksearchbox".equalsIgnoreCase(packageName)) {
            // Validate the Google certificate SHA-256
            String certificateHash = "F0:FD:6C:5B:41:0F:25:CB:25:C3:B5:33:46:C8:97:2F:AE:30:F8:EE:74:11:DF:91:04:80:AD:6B:2D:60:DB:83";
            try {
                String actualCertificateHash = this.getSigningCertSha256(getApplicationContext(), packageName);
                return certificateHash.equalsIgnoreCase(actualCertificateHash);
            } catch (PackageManager.NameNotFoundException e) {
                Log.e(logTag, "No such app is installed", e);
                // A package that cannot be found counts as an invalid caller.
                return false;
            }
        }
        return false;
    }

    @Override
    String getPageName() {
        return AuthHandler.DEFAULT;
    }

    @Override
    String getPageParams() {
        // A new map is built on each call, so the parameters carry no state from an earlier call.
        params = new HashMap<>();
        params.put("type", "google_auth_request");
        return JsonHelper.getInstance().toJson(params);
    }

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        Window window = getWindow();
        window.setNavigationBarColor(this.getColor(R.color.ActivityBackground));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // getCallingActivity is null unless the activity was started with startActivityForResult,
        // so a plain startActivity launch is always rejected.
        ComponentName callingActivity = this.getCallingActivity();
        boolean isValidCaller = false;
        if (callingActivity != null) {
            isValidCaller = isGoogleQuickSearchCaller(callingActivity);
        }

        // super.onCreate runs even for rejected callers; the finish calls below then close the
        // activity.
        super.onCreate(savedInstanceState);

        // Missing extras finish the activity whoever the caller is.
        if (this.getIntent().getExtras() == null) {
            finish();
            return;
        }

        if (callingActivity == null
            || !isValidCaller) {
            this.finish();
        }
    }

    @Override
    public PlatformPlugin providePlatformPlugin(Activity activity, FlutterEngine flutterEngine) {
        flutterEngine.getPlugins().add(MagicHome2SendCommand.getInstance());
        ServiceLocator.register(activity, flutterEngine);
        return super.providePlatformPlugin(activity, flutterEngine);
    }
}
