/*
 * Shows the phone's current Wi-Fi network next to the router the user picked, and reports a tap on
 * the connect button to the host through Callback. The two-argument constructor stores routerName
 * in the fragment arguments, and onViewCreated reads it back from there. The text is therefore
 * filled the same way whether the fragment came from that constructor or was recreated by the
 * framework. WifiHelper is asked for the SSID once per view creation, so the shown network is the
 * one joined at that moment.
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

import app.wifi.WifiHelper;

public class ApAccessConnectRouterFragment extends Fragment {

    private String routerName;
    private Callback callback;
    private Button connectButton;
    private TextView deviceRouterNameView;
    private TextView specifiedRouterNameView;
    private TextView apNameView;

    /**
     * The framework rebuilds the fragment with this after rotation or process death; routerName
     * comes back from its arguments.
     */
    public ApAccessConnectRouterFragment() {
    }

    public ApAccessConnectRouterFragment(String routerName, Callback callback) {
        this.routerName = routerName;
        this.callback = callback;
        Bundle args = new Bundle();
        args.putString("routerName", routerName);
        setArguments(args);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_ap_access_connect_router, container, false);

        return view;
    }

    public interface Callback {
        void callback();
    }

    /**
     * callback is only set by the two-argument constructor, so on a recreated fragment it is null
     * and the tap does nothing.
     */
    private void onConnectClicked(View view) {
        if (this.callback != null) {
            this.callback.callback();
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        routerName = getArguments().getString("routerName");
        connectButton = view.findViewById(R.id.btn_setting);
        connectButton.setOnClickListener((v) -> this.onConnectClicked(v));

        deviceRouterNameView = view.findViewById(R.id.device_router_name);
        specifiedRouterNameView = view.findViewById(R.id.specified_router_name);
        // The img_ap view is used as a TextView and shows the chosen router name, the same as
        // specified_router_name.
        apNameView = view.findViewById(R.id.img_ap);

        WifiHelper wifiHelper = new WifiHelper(requireContext());
        String ssid = wifiHelper.getSsid();

        deviceRouterNameView.setText(ssid);
        specifiedRouterNameView.setText(routerName);
        apNameView.setText(routerName);
    }
}
