/*
 * Offers two kinds of update. The full one replaces the widget's RemoteViews with a fresh adapter
 * and tap template. The partial ones only toggle the loading view. Both updateWidget forms end
 * with notifyAppWidgetViewDataChanged, so the grid's adapter reloads its items.
 */
package manager;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.RemoteViews;

import com.briturn.light.R;
import com.welrerio.widget.WidgetService;

/**
 * Builds and refreshes a widget's RemoteViews: a grid (R.id.gv) filled by WidgetService for that
 * widget, whose item taps are broadcast to the widget's provider class, and a loading state.
 */
public class WidgetUpdater {

    /**
     * Rebuilds the whole widget view for the provider class.
     */
    public static void updateWidgetView(AppWidgetManager manager, int widgetId, Context context, Class<?> cls) {
        RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.widget_layout);
        Intent service = new Intent(context, WidgetService.class);
        service.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);
        // The data URI carries the widget id, so the service intents of different widgets differ
        // under Intent.filterEquals, which ignores extras.
        service.setData(Uri.fromParts("widget", String.valueOf(widgetId), null));
        views.setRemoteAdapter(R.id.gv, service);
        Intent tap = new Intent(context, cls);
        tap.setAction("com.welrerio.wifi.Widget.COLLECTION_VIEW_ACTION");
        tap.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);
        // The widget id is the request code, so each widget gets its own PendingIntent.
        // FLAG_MUTABLE lets each grid item's fill-in intent add its extras to the template.
        views.setPendingIntentTemplate(R.id.gv, PendingIntent.getBroadcast(context, widgetId, tap,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE));
        views.setViewVisibility(R.id.widget_loading, View.GONE);
        manager.updateAppWidget(widgetId, views);
    }

    /**
     * Rebuilds the widget view, then reloads its grid from the store.
     */
    public static void updateWidget(AppWidgetManager manager, int widgetId, Context context, Class<?> cls) {
        updateWidgetView(manager, widgetId, context, cls);
        manager.notifyAppWidgetViewDataChanged(widgetId, R.id.gv);
    }

    /**
     * Ends the loading state and reloads the grid from the store.
     */
    public static void updateWidget(AppWidgetManager manager, int widgetId, Context context) {
        // Hides the loading view, the reverse of showLoading, before the grid reloads.
        setLoading(manager, widgetId, context, false);
        manager.notifyAppWidgetViewDataChanged(widgetId, R.id.gv);
    }

    public static void showLoading(AppWidgetManager manager, int widgetId, Context context) {
        setLoading(manager, widgetId, context, true);
    }

    private static void setLoading(AppWidgetManager manager, int widgetId, Context context, boolean loading) {
        RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.widget_layout);
        views.setViewVisibility(R.id.widget_loading, loading ? View.VISIBLE : View.GONE);
        // A partial update merges only the visibility change into the current views, so the
        // adapter and tap template from updateWidgetView stay in place.
        manager.partiallyUpdateAppWidget(widgetId, views);
    }
}
