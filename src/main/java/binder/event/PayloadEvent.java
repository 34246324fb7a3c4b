/*
 * Adds a generic payload, stored as given, to a string-typed event with a sender and type.
 */
package binder.event;

import com.telink.util.Event;

public class PayloadEvent<A> extends Event<String>{

    protected A payload;

    public PayloadEvent(Object sender,  String type, A payload) {
        super(sender, type);
        this.payload = payload;
    }



}
