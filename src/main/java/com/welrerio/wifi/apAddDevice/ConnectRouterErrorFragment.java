/*
 * Shows why the device could not join the router, including the SSID and password the user
 * entered, and passes Help, Retry and Reconfigure taps to RouterErrorListener. The constructor
 * keeps ssid and password in the fragment arguments, and onViewCreated reads both back before
 * filling the message template. A separate link shows or hides an extra details text.
 */
package com.welrerio.wifi.apAddDevice;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.briturn.light.R;

public class ConnectRouterErrorFragment extends Fragment {

    private String ssid;
    private String password;

    private TextView helperView;
    private Button retryButton;
    private Button reconfigureButton;
    private TextView detailView;

    /**
     * Set only by the three-argument constructor; the button handlers call it directly.
     */
    private RouterErrorListener listener;

    /**
     * The framework rebuilds the fragment with this after rotation or process death; ssid and
     * password come back from its arguments.
     */
    public ConnectRouterErrorFragment() {
    }

    public ConnectRouterErrorFragment(String ssid, String password, RouterErrorListener listener) {
        this.ssid = ssid;
        this.password = password;
        this.listener = listener;
        Bundle args = new Bundle();
        args.putString("ssid", ssid);
        args.putString("password", password);
        setArguments(args);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_ap_connect_router_error, container, false);

        return view;
    }

    public interface RouterErrorListener {
        void onHelp();

        void onRetry();

        void onReconfigure();
    }

    /**
     * Switches the details between GONE and VISIBLE and sets the link text to match: visible
     * details offer "hide" and hidden ones offer "more". Any visibility other than GONE, including
     * INVISIBLE, counts as shown, so the next tap hides the details.
     */
    private static void toggleDetails(TextView detailsView, TextView toggleView, View view) {
        if (detailsView.getVisibility() == View.GONE) {
            detailsView.setVisibility(View.VISIBLE);
            toggleView.setText(R.string.text_hide);
        } else {
            detailsView.setVisibility(View.GONE);
            toggleView.setText(R.string.text_more);
        }
    }

    private void onHelpClicked(View view) {
        this.listener.onHelp();
    }

    private void onRetryClicked(View view) {
        this.listener.onRetry();
    }

    private void onReconfigureClicked(View view) {
        this.listener.onReconfigure();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        ssid = getArguments().getString("ssid");
        password = getArguments().getString("password");
        TextView hideView = view.findViewById(R.id.tv_hide);
        TextView detailedView = view.findViewById(R.id.tv_detailed);
        helperView = view.findViewById(R.id.tv_helper);
        retryButton = view.findViewById(R.id.btn_retry);
        reconfigureButton = view.findViewById(R.id.btn_reconfigure);
        detailView = view.findViewById(R.id.tv_detail);

        hideView.setOnClickListener((v) -> toggleDetails(detailedView, hideView, v));

        String text = getString(R.string.setup_router_check_text4);
        // Both placeholders are filled, so the password appears on screen exactly as typed; for
        // example, ssid "Home" and password "abc" turn "{ToSSID} / {PWD}" into "Home / abc".
        text = text.replace("{ToSSID}", ssid).replace("{PWD}", password);
        detailView.setText(text);

        helperView.setOnClickListener((v) -> this.onHelpClicked(v));
        retryButton.setOnClickListener((v) -> this.onRetryClicked(v));
        reconfigureButton.setOnClickListener((v) -> this.onReconfigureClicked(v));
    }
}
