/*
 * Shows a horizontal bar with a percentage label, built in code rather than from a layout.
 * setProgress may be called before or after the view exists.
 */
package fragment;

import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

/**
 * The setup's progress, 0 to 100, while the device joins the router.
 */
public class ConnectProgressFragment extends Fragment {
    private ProgressBar progressBar;
    private TextView percentView;
    /**
     * Keeps the last value so that a view built later shows it.
     */
    private int progress;

    public static ConnectProgressFragment newInstance() {
        return new ConnectProgressFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        LinearLayout layout = new LinearLayout(inflater.getContext());
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setGravity(Gravity.CENTER);
        // The horizontal style attribute gives a determinate bar; without it the bar would spin.
        progressBar = new ProgressBar(inflater.getContext(), null, android.R.attr.progressBarStyleHorizontal);
        progressBar.setMax(100);
        percentView = new TextView(inflater.getContext());
        percentView.setGravity(Gravity.CENTER);
        layout.addView(progressBar, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        layout.addView(percentView);
        // Applies the stored value: setProgress(40) called before the view exists shows 40% as
        // soon as it is built.
        setProgress(progress);
        return layout;
    }

    public void setProgress(int progress) {
        this.progress = progress;
        // Before onCreateView, only the field changes. The bar caps at its max of 100, while the
        // label shows any number given.
        if (progressBar != null) {
            progressBar.setProgress(progress);
            percentView.setText(progress + "%");
        }
    }
}
