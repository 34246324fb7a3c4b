/* Stand-in for the Matter (CHIP) Android controller's invoke callback (device SDK, not served): called members only. */
package chip.devicecontroller;

import chip.devicecontroller.model.InvokeElement;

public interface InvokeCallback {
    void onError(Exception e);

    void onResponse(InvokeElement element, long successCode);

    void onDone();
}
