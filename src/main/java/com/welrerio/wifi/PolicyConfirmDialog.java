/*
 * Shows a consent dialog with links to the user agreement and privacy policy, and reports agree or
 * disagree to a PolicyListener. Both buttons set PolicyDialog.agreed and then dismiss. onDismiss
 * reads that flag from getDialog() and passes it on, and onCancel is routed to the same path. The
 * listener comes from the constructor or, after the framework rebuilds the fragment, from the
 * activity it attaches to.
 */
package com.welrerio.wifi;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.URLSpan;
import android.view.View;
import android.widget.TextView;

import com.briturn.light.R;

public class PolicyConfirmDialog extends DialogFragment {

	interface PolicyListener {
		void onPolicyResult(boolean agreed);
	}

	/**
	 * Plain Dialog holding the layout and the answer; agreed stays false until a button is
	 * pressed.
	 */
	static class PolicyDialog extends Dialog implements View.OnClickListener {

		public boolean agreed = false;

		public PolicyDialog(Context context) {
			super(context);
			setContentView(R.layout.dialog_policy_confirm);
			// ColorDrawable(0) is fully transparent, so only the layout's own background is drawn.
			getWindow().setBackgroundDrawable(new ColorDrawable(0));
			setupLinkText();
			getWindow().getDecorView().findViewById(R.id.policy_agree).setOnClickListener(this);
			getWindow().getDecorView().findViewById(R.id.policy_disagree).setOnClickListener(this);
		}

		/**
		 * Builds "read-text + space + agreement link + space + and + space + privacy link".
		 * EXCLUSIVE_EXCLUSIVE keeps the space appended right after a link from joining that link's
		 * span.
		 */
		private void setupLinkText() {
			int linkColor = Color.parseColor("#FF00AEFF");
			SpannableStringBuilder sb = new SpannableStringBuilder(getContext().getString(R.string.policy_read));
			sb.insert(sb.length(), " ");
			int startIndex = sb.length();
			sb.insert(sb.length(), getContext().getString(R.string.user_agreement));
			URLSpan urlSpan = new URLSpan("https://docs.example/app/user/agreement") {
				@Override
				public void updateDrawState(TextPaint p) {
					super.updateDrawState(p);
					p.setColor(linkColor);
				}
			};
			sb.setSpan(urlSpan, startIndex, sb.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			sb.insert(sb.length(), " ");
			sb.insert(sb.length(), getContext().getString(R.string.and));
			sb.insert(sb.length(), " ");
			startIndex = sb.length();
			sb.insert(sb.length(), getContext().getString(R.string.privacy_policy));
			urlSpan = new URLSpan("https://docs.example/app/privacy/policy") {
				@Override
				public void updateDrawState(TextPaint p) {
					super.updateDrawState(p);
					p.setColor(linkColor);
				}
			};
			sb.setSpan(urlSpan, startIndex, sb.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			TextView tv = getWindow().getDecorView().findViewById(R.id.policy_link_text);
			tv.setText(sb);
			// Without LinkMovementMethod the URL spans would render but not react to taps.
			tv.setMovementMethod(LinkMovementMethod.getInstance());
		}

		@Override
		public void onClick(View v) {
			boolean newState;
			// Clicks from any other view leave agreed unchanged and keep the dialog open.
			if (v.getId() == R.id.policy_agree) {
				newState = true;
			} else if (v.getId() == R.id.policy_disagree) {
				newState = false;
			} else {
				return;
			}
			agreed = newState;
			dismiss();
		}

	}
	private PolicyListener listener;

	/**
	 * The framework rebuilds the fragment with this after rotation; it then reports to its
	 * activity (onAttach).
	 */
	public PolicyConfirmDialog() {
	}

	@SuppressLint("ValidFragment")
	public PolicyConfirmDialog(PolicyListener listener) {
		this.listener = listener;
	}

	@Override
	public void onCancel(DialogInterface dialog) {
		// A cancel reports the current agreed value the same way a button-driven dismiss does.
		onDismiss(dialog);
	}

	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
		// Only after the no-argument rebuild is listener null; the hosting activity must then
		// implement PolicyListener, or the cast throws.
		if (listener == null) {
			listener = (PolicyListener) context;
		}
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		return new PolicyDialog(getContext());
	}

	@Override
	public void onDismiss(DialogInterface dialog) {
		// A dialog torn down with the fragment's view (rotation) is no longer getDialog(): that is
		// no choice, and the rebuilt fragment shows the dialog again.
		if (listener != null && getDialog() != null) {
			listener.onPolicyResult(((PolicyDialog) getDialog()).agreed);
		}
		super.onDismiss(dialog);
	}
}
