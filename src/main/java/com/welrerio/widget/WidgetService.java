/*
 * Supplies the cells of a widget's collection. The service creates one factory per request, which
 * reads the widget id from the intent data and loads that widget's DeviceItem list from
 * WidgetDeviceStore on creation and on each data change. Each position becomes a cell whose layout
 * and binding depend on the item type. Every cell carries a fill-in intent with its position, so
 * WidgetProvider.onReceive can map a tap back to the same stored item.
 */
package com.welrerio.widget;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Environment;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.RemoteViews;
import android.widget.RemoteViewsService;

import com.briturn.light.R;

import app.widget.ImageLoader;
import data.WidgetDeviceStore;
import model.DeviceItem;
import app.util.SettingsStore;

import java.io.File;
import java.util.ArrayList;

public class WidgetService extends RemoteViewsService {

    private class WidgetServiceFactory implements RemoteViewsFactory {
        private Context context;
        private WidgetDeviceStore store;
        private int widgetId;
        private ArrayList<DeviceItem> items = new ArrayList<>();

        public WidgetServiceFactory(Context context, Intent intent) {
            this.context = context;
            this.store = WidgetDeviceStore.getInstance();
            // The id must be the data URI's scheme-specific part; a part of "42" gives 42. A
            // missing URI or a non-numeric part throws here.
            widgetId = Integer.valueOf(intent.getData().getSchemeSpecificPart());
        }

        @Override
        public int getCount() {
            Log.i("widget", "WidgetService getCount: " + items.size());
            return items.size();
        }

        @Override
        public long getItemId(int position) {
            // Positions double as ids, which hasStableIds reports as stable.
            return position;
        }

        /**
         * Placeholder cell with the offline icon, no tint and an empty name.
         */
        @Override
        public RemoteViews getLoadingView() {
            Log.i("widget", "getLoadingView");
            RemoteViews remoteViews = new RemoteViews(context.getPackageName(), R.layout.widget_grid_item);
            remoteViews.setImageViewResource(R.id.iv_item_icon, R.mipmap.img_btn_poweroffline);
            remoteViews.setInt(R.id.iv_item_icon, "setColorFilter", 0);
            remoteViews.setTextViewText(R.id.tv_item_name, "");
            return remoteViews;
        }

        @Override
        public RemoteViews getViewAt(int position) {
            Log.i("widget", "WidgetService getViewAt： " + position);
            DeviceItem item = this.items.get(position);
            RemoteViews remoteViews;
            // Types 1 and 2 share the grid item layout and differ only in binding; every other
            // type uses the scene layout.
            if (item.type == 1) {
                remoteViews = new RemoteViews(context.getPackageName(), R.layout.widget_grid_item);
                bindDeviceView(item, remoteViews);
            } else if (item.type == 2) {
                remoteViews = new RemoteViews(context.getPackageName(), R.layout.widget_grid_item);
                bindGroupView(item, remoteViews);
            } else {
                remoteViews = new RemoteViews(context.getPackageName(), R.layout.widget_grid_item_scene);
                bindSceneView(item, remoteViews);
            }

            // Carries only the position; it is merged into the collection's click template and
            // read by WidgetProvider as COLLECTION_VIEW_EXTRA.
            Intent clickIntent = new Intent();
            clickIntent.putExtra("com.welrerio.wifi.Widget.COLLECTION_VIEW_EXTRA", position);
            remoteViews.setOnClickFillInIntent(R.id.rl_root, clickIntent);
            return remoteViews;
        }

        /**
         * Chooses the image in this order: a bundled drawable keyed by the URL's file name, then a
         * bitmap stored under that name in the pictures directory, then the one-letter label. An
         * empty URL goes straight to the label.
         */
        private void bindSceneView(DeviceItem item, RemoteViews remoteViews) {
            remoteViews.setTextViewText(R.id.tv_item_name, item.name);
            if (TextUtils.isEmpty(item.imageUrl)) {
                bindDefaultLabel(item, remoteViews);
                return;
            }
            File dir = context.getExternalFilesDir(Environment.DIRECTORY_PICTURES);
            String hash = DeviceItem.toFileName(item.imageUrl);
            int localId = ImageLoader.getDrawableId(hash);
            if (localId != 0) {
                remoteViews.setViewVisibility(R.id.tv_default, View.GONE);
                remoteViews.setViewVisibility(R.id.iv_custom, View.VISIBLE);
                remoteViews.setImageViewResource(R.id.iv_custom, localId);
            } else {
                Bitmap bitmap = SettingsStore.getInstance().loadImage(hash, dir);
                if (bitmap != null) {
                    remoteViews.setImageViewBitmap(R.id.iv_custom, bitmap);
                    remoteViews.setViewVisibility(R.id.tv_default, View.GONE);
                    remoteViews.setViewVisibility(R.id.iv_custom, View.VISIBLE);
                } else {
                    bindDefaultLabel(item, remoteViews);
                }
            }
        }

        /**
         * Shows the first character of the name, so "Sunset" gives "S" and an empty name gives an
         * empty label. The custom image is hidden so that only one of the two views shows.
         */
        private void bindDefaultLabel(DeviceItem item, RemoteViews view) {
            view.setViewVisibility(R.id.tv_default, View.VISIBLE);
            view.setViewVisibility(R.id.iv_custom, View.GONE);
            view.setTextViewText(R.id.tv_default, item.name.length() > 0 ? item.name.substring(0, 1) : "");
        }

        @Override
        public int getViewTypeCount() {
            return 2;
        }

        @Override
        public boolean hasStableIds() {
            return true;
        }

        @Override
        public void onCreate() {
            Log.i("widget", "WidgetService onCreate widgetId: " + widgetId);
            items.clear();
            items.addAll(store.getDevicesForWidget(widgetId));
        }

        @Override
        public void onDataSetChanged() {
            Log.i("widget", "WidgetService onDataSetChanged widgetId: " + widgetId);
            // Runs after WidgetProvider calls notifyAppWidgetViewDataChanged; later getCount and
            // getViewAt calls read the store's current list for this widget.
            items = store.getDevicesForWidget(widgetId);
        }

        @Override
        public void onDestroy() {
            Log.i("widget", "WidgetService onDestroy");
            items.clear();
            store = null;
        }

        private void bindGroupView(DeviceItem item, RemoteViews remoteViews) {
            remoteViews.setImageViewResource(R.id.iv_item_icon, R.drawable.icon_group);
            // A filter of 0 leaves an on group's icon as drawn; an off group is tinted gray.
            remoteViews.setInt(R.id.iv_item_icon, "setColorFilter", (item.on ? 0 : Color.GRAY));
            remoteViews.setTextViewText(R.id.tv_item_name, item.name);
        }

        private void bindDeviceView(DeviceItem item, RemoteViews remoteViews) {
            // Online items are tinted white when on and gray when off; offline items keep 0 over
            // the offline icon.
            int filter = 0;
            Log.i("widget", "initDevice isOnline: " + item.online);
            if (item.online) {
                remoteViews.setImageViewResource(R.id.iv_item_icon, R.drawable.icon_power_on_white);
                filter = item.on ? Color.WHITE : Color.GRAY;
            } else {
                remoteViews.setImageViewResource(R.id.iv_item_icon, R.mipmap.img_btn_poweroffline);
            }
            remoteViews.setInt(R.id.iv_item_icon, "setColorFilter", filter);
            remoteViews.setTextViewText(R.id.tv_item_name, item.name);
        }
    }

    public RemoteViewsFactory onGetViewFactory(Intent intent) {
        Log.i("widget", "WidgetService onGetViewFactory");
        // Each request gets a new factory bound to this service and to the intent that names the
        // widget.
        return new WidgetServiceFactory(this, intent);
    }
}
