/*
 * Wires WidgetManagerActivity's views and button clicks from a root view, and later undoes that
 * wiring. The constructor looks up each required view by id, assigns it to the activity's fields,
 * and attaches click listeners that call confirm and cancel. unbind clears those fields and
 * listeners, and may run once per binding.
 */
package com.welrerio.widget;

import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.briturn.light.R;

public class WidgetManagerActivity_ViewBinding implements Unbinder {
    private WidgetManagerActivity target;
    private View confirmView;
    private View cancelView;

    public WidgetManagerActivity_ViewBinding(WidgetManagerActivity target, View root) {
        this.target = target;
        // Each lookup throws when the id is missing from the layout or the view has another type;
        // the quoted text names the field in that error.
        target.recyclerView = Utils.findRequiredViewAsType(root, R.id.activity_widget_update_listView1,
                "field 'recyclerView'", RecyclerView.class);
        target._tvNoDev = Utils.findRequiredViewAsType(root, R.id.activity_widget_update_tvNoDev,
                "field '_tvNoDev'", TextView.class);
        target._loadingView = Utils.findRequiredView(root, R.id.activity_widget_update_Layoutloadding,
                "field '_loadingView'");
        View confirmButton = Utils.findRequiredView(root, R.id.activity_widget_update_btnConfirm,
                "field 'btn_confirm' and method 'confirm'");
        target.btn_confirm = Utils.castView(confirmButton, R.id.activity_widget_update_btnConfirm,
                "field 'btn_confirm'", Button.class);
        this.confirmView = confirmButton;
        // The debouncing listener ignores further clicks until it re-enables, so a quick double
        // tap calls confirm once.
        this.confirmView.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View view) {
                target.confirm();
            }
        });
        View cancelButton = Utils.findRequiredView(root, R.id.activity_widget_update_btnCancel,
                "field 'btn_cancel' and method 'cancel'");
        target.btn_cancel = Utils.castView(cancelButton, R.id.activity_widget_update_btnCancel,
                "field 'btn_cancel'", Button.class);
        this.cancelView = cancelButton;
        this.cancelView.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View view) {
                target.cancel();
            }
        });
    }

    @Override
    public void unbind() {
        WidgetManagerActivity target = this.target;
        if (target == null) {
            throw new IllegalStateException("Bindings already cleared.");
        }
        // Clearing target first makes a second unbind fail at the check above.
        this.target = null;
        target.recyclerView = null;
        target._tvNoDev = null;
        target._loadingView = null;
        target.btn_confirm = null;
        target.btn_cancel = null;
        // Removing the listeners drops their references to the activity along with the views.
        this.confirmView.setOnClickListener(null);
        this.confirmView = null;
        this.cancelView.setOnClickListener(null);
        this.cancelView = null;
    }
}
