// Stands in for the Aliyun push SDK (not served): its start settings.
package com.alibaba.sdk.android.push.noonesdk;

import android.app.Application;

public class PushInitConfig {
    final Application application;

    PushInitConfig(Application application) {
        this.application = application;
    }

    public static class Builder {
        private Application application;

        public Builder application(Application application) {
            this.application = application;
            return this;
        }

        /**
         * This and loopInterval are ignored here, unlike the Aliyun SDK, where they set repeated
         * channel start attempts.
         */
        public Builder loopStartChannel(boolean loopStartChannel) {
            return this;
        }

        public Builder loopInterval(long loopInterval) {
            return this;
        }

        public PushInitConfig build() {
            return new PushInitConfig(application);
        }
    }
}
