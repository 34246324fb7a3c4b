/*
 * Base activity that gives subclasses shared alert, input, loading and toast helpers. It also
 * applies the saved locale and a theme chosen from a stored setting. onCreate records the window's
 * visible frame in windowRect, and styleDialog later sizes dialogs from it, so the dialog helpers
 * depend on onCreate having run. Every show helper except showToast, and dismissLoading too,
 * returns early once the activity is finishing or destroyed. One loadingDialog field tracks the
 * current loading dialog: showing a new one dismisses the old one first, and dismissLoading clears
 * the field.
 */
package com.welrerio.wifi;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Rect;
import android.os.Bundle;
import android.text.TextUtils;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;

import sdk.SdkInitializer;

import com.briturn.light.R;

import app.ui.dialog.LoadingDialog;

import app.util.LanguageHelper;

import app.util.SettingsStore;

public abstract class ActivityBase extends AppCompatActivity {

    /**
     * Set to this activity in onCreate and null before that.
     */
    public Context context;
    Window window;
    Rect windowRect = new Rect();
    private ProgressDialog progressDialog = null;
    /**
     * The loading dialog now showing, or null when none is held. Only one is kept at a time.
     */
    private LoadingDialog loadingDialog;
    /**
     * Only changes the look when SdkInitializer.initialized. Width is 80% of windowRect, which
     * onCreate fills; a 1080 px wide frame gives 864 px. Every caller here calls it after show().
     */
    private void styleDialog(Dialog dialog) {
        if(SdkInitializer.initialized) {
            dialog.getWindow().setBackgroundDrawableResource(R.drawable.circle_dialog_back);
            dialog.getWindow().setLayout((int) (windowRect.width() * 0.80f), ViewGroup.LayoutParams.WRAP_CONTENT);
        }
    }
    /**
     * Receives true from a confirm or positive button. Only showTwoButtonAlert's negative button
     * sends false.
     */
    public interface ConfirmCallback{
        void onResult(boolean result);
    }
    /**
     * Called with the field's text only when confirm is pressed. Cancel closes the dialog without
     * calling it.
     */
    public interface InputCallback{
        void onInput(String password);
    }
    /**
     * Receives the name field's text first and the password field's text second. Either may be
     * empty.
     */
    public interface InputPairCallback{
        void onInputPair(String ssid, String password);
    }

    /**
     * True once finishing has begun or the activity is destroyed. The helpers check it so they
     * never open windows on an activity that is going away.
     */
    public boolean isFinishedOrDestroyed() {
        return isDestroyed() || isFinishing();
    }

    public void showAlert(String title ,String message){
        if (isFinishedOrDestroyed()) return;
        AlertDialog alertDialog = new AlertDialog.Builder(this)
                .setTitle(title)
                .setMessage(message)
                .setCancelable(false)
                .setPositiveButton(getString(R.string.str_confirm), null).show();

        styleDialog(alertDialog);
    }

    /**
     * The single button is labelled confirm and always reports true. Because the dialog is not
     * cancelable, back presses and outside taps do not close it.
     */
    public void showConfirmAlert(String title, String message, ConfirmCallback callback) {
        if (isFinishedOrDestroyed()) return;
        AlertDialog alertDialog = new AlertDialog.Builder(this)
                .setTitle(title)
                .setMessage(message)
                .setCancelable(false)
                .setNegativeButton(getString(R.string.str_confirm), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        callback.onResult(true);
                    }
                }).show();
        styleDialog(alertDialog);
    }

    /**
     * isCanceled decides whether back presses and outside taps close the dialog. The confirm
     * button only dismisses it.
     */
    public void showCancelableAlert(String title ,String message, boolean isCanceled){
        if (isFinishedOrDestroyed()) return;
        AlertDialog alertDialog = new AlertDialog.Builder(this)
                .setTitle(title)
                .setMessage(message)
                .setCancelable(isCanceled)
                .setPositiveButton(getString(R.string.str_confirm), null).show();

        styleDialog(alertDialog);
    }

    public void showPasswordDialog(String title, String message, String password, InputCallback callback) {
        if (isFinishedOrDestroyed()) return;
        View inflate = View.inflate(this, R.layout.dialog_input_password, null);
        final EditText password_et = inflate.findViewById(R.id.et_wifi_psd);
        password_et.setText(password);
        ImageView ivHide = inflate.findViewById(R.id.iv_hide);
        ImageView ivShow = inflate.findViewById(R.id.iv_show);
        // The hide icon reveals the text and swaps to the show icon. The show icon masks the text
        // again and swaps back.
        ivHide.setOnClickListener(v -> {
            ivHide.setVisibility(View.GONE);
            ivShow.setVisibility(View.VISIBLE);
            password_et.setTransformationMethod(HideReturnsTransformationMethod.getInstance());

        });
        ivShow.setOnClickListener(v -> {
            ivHide.setVisibility(View.VISIBLE);
            ivShow.setVisibility(View.GONE);
            password_et.setTransformationMethod(PasswordTransformationMethod.getInstance());
        });
        // Sets the starting state. A prefilled password such as "abc" starts masked with the hide
        // icon showing. An empty or null one starts as plain text with the show icon.
        if (!TextUtils.isEmpty(password)) {
            ivHide.setVisibility(View.VISIBLE);
            ivShow.setVisibility(View.GONE);
            password_et.setTransformationMethod(PasswordTransformationMethod.getInstance());
        } else {
            ivHide.setVisibility(View.GONE);
            ivShow.setVisibility(View.VISIBLE);
            password_et.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
        }

        // Cancel only dismisses. The dialog keeps the default cancelable setting, so back also
        // closes it without calling the callback.
        AlertDialog.Builder builder = new AlertDialog.Builder(this)
                .setTitle(title)
                .setMessage(message)
                .setView(inflate)
                .setPositiveButton(R.string.str_confirm, (dialog, which) -> {
                    callback.onInput(password_et.getText().toString());
                })
                .setNegativeButton(R.string.str_cancel, (dialog, which) -> {
                });
        styleDialog(builder.show());
    }

    /**
     * The positive button reports true and the negative button reports false. Since the dialog is
     * not cancelable, the choice comes through one of those two buttons.
     */
    public void showTwoButtonAlert(String title ,String message, String positive, String negative, ConfirmCallback callback){
        if (isFinishedOrDestroyed()) return;
        AlertDialog alertDialog = new AlertDialog.Builder(this)
                .setTitle(title)
                .setMessage(message)
                .setCancelable(false)
                .setPositiveButton(positive, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        callback.onResult(true);
                    }
                })
                .setNegativeButton(negative, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        callback.onResult(false);
                    }
                }).show();

        styleDialog(alertDialog);
    }

    /**
     * Any earlier loading dialog is dismissed first so the field never loses track of one still on
     * screen. The new dialog cannot be cancelled, so only dismissLoading closes it.
     */
    public void showLoading(){
        if (isFinishedOrDestroyed()) return;
        dismissLoading();
        loadingDialog = new LoadingDialog(this);
        loadingDialog.setMessage(getString(R.string.txt_Loading));
        loadingDialog.setCanceledOnTouchOutside(false);
        loadingDialog.setCancelable(false);
        loadingDialog.show();
    }
    public void showLoadingWithMessage(String message){
        if (isFinishedOrDestroyed()) return;
        dismissLoading();
        loadingDialog = new LoadingDialog(this);
        // A message equal to the default loading text, ignoring case, is shown as empty. For
        // example, passing "loading..." when that is the resource text gives a blank message.
        // Other values, null included, are passed through as they are.
        if (message != null && message.equalsIgnoreCase(getString(R.string.txt_Loading))) loadingDialog.setMessage("");
        else loadingDialog.setMessage(message);
        loadingDialog.setCanceledOnTouchOutside(false);
        loadingDialog.setCancelable(false);
        loadingDialog.show();
    }

    /**
     * Both fields start empty. Confirm hands over their current text whatever it is, and cancel
     * calls nothing.
     */
    public void showRouterConnectDialog(InputPairCallback callback) {
        if (isFinishedOrDestroyed()) return;
        View inflate = View.inflate(this, R.layout.dialog_other_router_connect, null);
        final EditText ssid_et = inflate.findViewById(R.id.et_wifi_name);
        final EditText password_et = inflate.findViewById(R.id.et_wifi_psd);
        ImageView ivHide = inflate.findViewById(R.id.iv_hide);
        ImageView ivShow = inflate.findViewById(R.id.iv_show);
        ivHide.setOnClickListener(v -> {
            ivHide.setVisibility(View.GONE);
            ivShow.setVisibility(View.VISIBLE);
            password_et.setTransformationMethod(HideReturnsTransformationMethod.getInstance());

        });
        ivShow.setOnClickListener(v -> {
            ivHide.setVisibility(View.VISIBLE);
            ivShow.setVisibility(View.GONE);
            password_et.setTransformationMethod(PasswordTransformationMethod.getInstance());
        });

        AlertDialog.Builder builder = new AlertDialog.Builder(this)
                .setView(inflate)
                .setPositiveButton(R.string.str_confirm, (dialog, which) -> callback.onInputPair(ssid_et.getText().toString(), password_et.getText().toString()))
                .setNegativeButton(R.string.str_cancel, (dialog, which) -> {
                });
        styleDialog(builder.show());
    }

    public void showToast(String text){
        Toast.makeText(this, text, Toast.LENGTH_SHORT).show();
    }

    /**
     * Unlike showToast, this skips the toast once the activity is finishing or destroyed.
     */
    public void showToastIfAlive(String text){
        if (isFinishedOrDestroyed()) return;
        Toast.makeText(this, text, Toast.LENGTH_SHORT).show();
    }
    @Override
    protected void attachBaseContext(Context newBase) {
        // The base context is wrapped with the saved locale before the activity's resources are
        // resolved from it.
        super.attachBaseContext(LanguageHelper.wrapWithSavedLocale(newBase));
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context = this;
        // A stored 3 picks the light theme and 2 picks the dark theme. Any other value, including
        // the default 1, picks the default theme.
        int theme = SettingsStore.getInstance().getInt("AppTheme", 1);
        setTheme(theme == 3 ? R.style.ThemeLight : theme == 2 ? R.style.ThemeDark : R.style.ThemeDefault);
        window = getWindow();
        // Captures the visible frame of the decor view at creation. styleDialog uses this rect's
        // width for every dialog later.
        window.getDecorView().getWindowVisibleDisplayFrame(windowRect);
    }

    /**
     * Does nothing when no loading dialog is held. Clearing the field afterwards means the next
     * showLoading finds nothing to dismiss.
     */
    public void dismissLoading(){
        if (isFinishedOrDestroyed()) return;
        if (loadingDialog != null) {
            loadingDialog.dismiss();
            loadingDialog = null;
        }
    }
}
