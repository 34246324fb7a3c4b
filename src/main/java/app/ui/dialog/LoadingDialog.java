/*
 * Shows a loading indicator. The constructor applies the LoadingDialog style and layout,
 * setMessage shows or hides the text line, and the progress image's animation starts each time the
 * window gains focus.
 */
package app.ui.dialog;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.TextView;

import com.briturn.light.R;

public class LoadingDialog extends Dialog {
    /**
     * Kept so onWindowFocusChanged can load the animation resource.
     */
    private Context context;

    public LoadingDialog(Context context) {
        super(context, R.style.LoadingDialog);
        this.context = context;
        setContentView(R.layout.dialog_loading);
        setupViews();
    }

    private void setupViews() {
        // nothing
    }

    public void setMessage(CharSequence message) {
        TextView textView = (TextView) findViewById(R.id.tvText);
        // Null or empty text hides the view with GONE, so it takes no space; for example,
        // setMessage("") collapses the text line.
        if (message != null && message.length() > 0) {
            textView.setVisibility(View.VISIBLE);
            textView.setText(message);
            textView.invalidate();
        } else {
            textView.setVisibility(View.GONE);
        }
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Starting the animation on focus, not in the constructor, means it runs once the window
        // is shown and restarts whenever focus returns.
        if (hasFocus) {
            ImageView ivProgress = (ImageView) findViewById(R.id.ivProgress);
            Animation anim = AnimationUtils.loadAnimation(context, R.anim.dialog_progress_anim);
            ivProgress.startAnimation(anim);
        }
    }
}
