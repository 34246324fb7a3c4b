/*
 * Wraps an IBinder as the payload of a string-typed event; the static factory only calls the
 * constructor.
 */
package binder.event;

import android.os.IBinder;

public class BinderEvent extends PayloadEvent<IBinder> {
    public BinderEvent(Object sender, String type, IBinder payload) {
        super(sender, type, payload);
    }

    public static BinderEvent create(Object sender, String type, IBinder payload) {
        return new BinderEvent(sender, type, payload);
    }

}
