/*
 * Connects the microphone plugin to Dart over BasicMessageChannels with the standard codec.
 * Incoming calls arrive as maps, become SensitivityRate or MicFFT through fromMap, and are passed
 * to a LedWifiMicApi. Outgoing MicValue and MicFFTData become maps through toMap and are sent by
 * WifiFlutterMicApi. Each incoming channel answers with a map holding either a null result or an
 * error.
 */
package com.welrerio.welrerio_microphone.plugin;

import io.flutter.plugin.common.BasicMessageChannel;
import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.StandardMessageCodec;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** Pigeon glue of the microphone plugin, in the form of the music player's: maps in, {"result"|"error"} out. */
@SuppressWarnings({"unused", "unchecked"})
public class Messages {

    /** How strongly the sound level is amplified before it is sent; 1.0 leaves it as recorded. */
    public static class SensitivityRate {
        /**
         * Boxed, so a missing "rate" key leaves it null.
         */
        private Double rate;

        public Double getRate() {
            return rate;
        }

        public void setRate(Double setterArg) {
            this.rate = setterArg;
        }

        static SensitivityRate fromMap(Map<String, Object> map) {
            SensitivityRate pigeonResult = new SensitivityRate();
            // The cast needs a Double in the map; any other number type throws ClassCastException,
            // which setup's handler reports as an error reply.
            pigeonResult.setRate((Double) map.get("rate"));
            return pigeonResult;
        }
    }

    public static class MicFFT {
        private Long fftCount;
        private Boolean enableFft;

        public Long getFftCount() {
            return fftCount;
        }

        public void setFftCount(Long setterArg) {
            this.fftCount = setterArg;
        }

        public Boolean getEnableFft() {
            return enableFft;
        }

        public void setEnableFft(Boolean setterArg) {
            this.enableFft = setterArg;
        }

        static MicFFT fromMap(Map<String, Object> map) {
            MicFFT pigeonResult = new MicFFT();
            Object fftCount = map.get("fftCount");
            // The codec decodes small integers as Integer and larger ones as Long, so both are
            // accepted and widened: 20 from Dart arrives as Integer 20 and is stored as Long 20.
            pigeonResult.setFftCount(fftCount == null ? null : fftCount instanceof Integer ? (Integer) fftCount : (Long) fftCount);
            pigeonResult.setEnableFft((Boolean) map.get("enableFft"));
            return pigeonResult;
        }
    }

    /** The sound level, 0 to 100. */
    public static class MicValue {
        private Long value;

        public Long getValue() {
            return value;
        }

        public void setValue(Long setterArg) {
            this.value = setterArg;
        }

        Map<String, Object> toMap() {
            Map<String, Object> toMapResult = new HashMap<>();
            toMapResult.put("value", value);
            return toMapResult;
        }
    }

    /** Spectrum bands of the recorded sound. */
    public static class MicFFTData {
        private List<Object> fft;

        public List<Object> getFft() {
            return fft;
        }

        public void setFft(List<Object> setterArg) {
            this.fft = setterArg;
        }

        Map<String, Object> toMap() {
            Map<String, Object> toMapResult = new HashMap<>();
            toMapResult.put("fft", fft);
            return toMapResult;
        }
    }

    // Error payload: message is the exception's toString, code its simple class name, and details
    // is always null.
    private static Map<String, Object> wrapError(Throwable exception) {
        Map<String, Object> errorMap = new HashMap<>();
        errorMap.put("message", exception.toString());
        errorMap.put("code", exception.getClass().getSimpleName());
        errorMap.put("details", null);
        return errorMap;
    }

    /** Handler of messages sent from Flutter. */
    public interface LedWifiMicApi {
        void start();

        void startForOriginFft();

        void stop();

        void setSensitivityRate(SensitivityRate arg);

        void setFtt(MicFFT arg);

        /**
         * One channel's work on its decoded message; calls that take no argument ignore the
         * message.
         */
        interface Call {
            void run(Object message);
        }

        /** Sets up an instance of `LedWifiMicApi` to handle messages through the `binaryMessenger`; null removes it. */
        static void setup(BinaryMessenger binaryMessenger, LedWifiMicApi api) {
            // The calls map is built even for a null api, but its lambdas run only from handlers,
            // which are registered only when api is non-null.
            Map<String, Call> calls = new HashMap<>();
            calls.put("start", message -> api.start());
            calls.put("startForOriginFft", message -> api.startForOriginFft());
            calls.put("stop", message -> api.stop());
            calls.put("setSensitivityRate", message -> api.setSensitivityRate(SensitivityRate.fromMap((Map<String, Object>) message)));
            calls.put("setFtt", message -> api.setFtt(MicFFT.fromMap((Map<String, Object>) message)));
            for (Map.Entry<String, Call> call : calls.entrySet()) {
                BasicMessageChannel<Object> channel = new BasicMessageChannel<>(
                        binaryMessenger, "dev.flutter.pigeon.LedWifiMicApi." + call.getKey(), new StandardMessageCodec());
                if (api != null) {
                    // Handlers run the call synchronously and reply once: {"result": null} on
                    // success, or {"error": ...} when it throws an Error or RuntimeException.
                    // Call.run declares no checked exceptions.
                    channel.setMessageHandler((message, reply) -> {
                        Map<String, Object> wrapped = new HashMap<>();
                        try {
                            call.getValue().run(message);
                            wrapped.put("result", null);
                        } catch (Error | RuntimeException exception) {
                            wrapped.put("error", wrapError(exception));
                        }
                        reply.reply(wrapped);
                    });
                } else {
                    // Clearing the handler on every channel stops delivery to a detached plugin.
                    channel.setMessageHandler(null);
                }
            }
        }
    }

    /** Generated class from Pigeon that represents Flutter messages that can be called from Java. */
    public static class WifiFlutterMicApi {
        private final BinaryMessenger binaryMessenger;

        public WifiFlutterMicApi(BinaryMessenger argBinaryMessenger) {
            this.binaryMessenger = argBinaryMessenger;
        }

        public void onMicVisualizerChange(MicValue valueArg) {
            // Each send builds a new channel and passes no reply callback, so nothing waits for
            // Dart's answer.
            new BasicMessageChannel<>(binaryMessenger, "dev.flutter.pigeon.WifiFlutterMicApi.onMicVisualizerChange",
                    new StandardMessageCodec()).send(valueArg.toMap());
        }

        public void onMicFftChange(MicFFTData valueArg) {
            new BasicMessageChannel<>(binaryMessenger, "dev.flutter.pigeon.WifiFlutterMicApi.onMicFftChange",
                    new StandardMessageCodec()).send(valueArg.toMap());
        }
    }
}
