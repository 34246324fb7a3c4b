/*
 * Shows a failure message for binding the device while on the named network and passes Retry and
 * Cancel taps to RemoteErrorListener. The constructor stores ssid in the fragment arguments, and
 * onViewCreated reads it back from there before filling the message template. The listener is set
 * only by the two-argument constructor.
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

public class ConnectRemoteErrorFragment extends Fragment {
    private String ssid;
    public interface RemoteErrorListener {
        void onCancel();

        void onRetry();
    }

    private RemoteErrorListener listener;
    private TextView detailView;
    private Button retryButton;
    private Button cancelButton;

    /**
     * The framework rebuilds the fragment with this after rotation or process death; ssid comes
     * back from its arguments.
     */
    public ConnectRemoteErrorFragment() {
    }

    public ConnectRemoteErrorFragment(String ssid, RemoteErrorListener listener) {
        this.ssid = ssid;
        this.listener = listener;
        Bundle args = new Bundle();
        args.putString("ssid", ssid);
        setArguments(args);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_ap_connect_remote_error, container, false);
        return view;
    }

    private void onRetryClicked(View v) {
        this.listener.onRetry();
    }

    private void onCancelClicked(View v) {
        this.listener.onCancel();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        ssid = getArguments().getString("ssid");

        detailView = view.findViewById(R.id.tv_detail);
        retryButton = view.findViewById(R.id.retry);
        cancelButton = view.findViewById(R.id.cancel);

        // Every {SSID} in the template is replaced; for example, "Failed on {SSID}" with ssid
        // "Home" becomes "Failed on Home".
        String text = getString(R.string.str_bind_remote_failed).replace("{SSID}", ssid);
        detailView.setText(text);

        retryButton.setOnClickListener((v) -> this.onRetryClicked(v));
        cancelButton.setOnClickListener((v) -> this.onCancelClicked(v));
    }
}
