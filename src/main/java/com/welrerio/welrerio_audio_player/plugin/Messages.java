/*
 * Defines the data types and the two channel endpoints that carry audio-player calls between
 * Flutter and Android over StandardMessageCodec. Each data class turns itself into a String-keyed
 * map with toMap and is rebuilt from one with fromMap. Enums travel as their int index.
 * LedWifiMusicApi.setup registers one BasicMessageChannel per interface method: its handler
 * decodes the incoming map, calls the api, and replies with a map that holds either "result" or
 * "error". WifiFlutterMusicApi works in the other direction, encoding a data object with toMap and
 * sending it on a named channel. Both directions depend on the channel names and map keys matching
 * those used on the Dart side exactly.
 */
package com.welrerio.welrerio_audio_player.plugin;

import io.flutter.plugin.common.StandardMessageCodec;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import io.flutter.plugin.common.BasicMessageChannel;
import io.flutter.plugin.common.BinaryMessenger;

/**
 * Serves only as an outer holder: it has no fields or methods of its own, and every nested type is
 * static, so each can be used without a Messages instance.
 */
@SuppressWarnings({"unused", "unchecked", "CodeBlock2Expr", "RedundantSuppression"})
public class Messages {

    // Reply payload for setDataSource, carrying one nullable Boolean under the key "isSuccess".
    public static class SetDataResult {
        private Boolean isSuccess;

        public Boolean getIsSuccess() {
            return isSuccess;
        }
    
        public void setIsSuccess(Boolean setterArg) {
        this.isSuccess = setterArg;
        }
    
        /**
         * Returns a new HashMap on each call; the setDataSource handler nests it under "result" in
         * the reply.
         */
        Map<String, Object> toMap() {
            Map<String, Object> toMapResult = new HashMap<>();
            // A null isSuccess is stored as a null entry rather than skipped, so the key is always
            // present.
            toMapResult.put("isSuccess", isSuccess);
    
        return toMapResult;
        }
    
        /**
         * A missing key and an explicit null both give a null Boolean, never false; a value of
         * another type throws ClassCastException.
         */
        @SuppressWarnings({"ConstantConditions", "Instanceof"})
        static SetDataResult fromMap(Map<String, Object> map) {
        SetDataResult pigeonResult = new SetDataResult();
        Object isSuccess = map.get("isSuccess");
        pigeonResult.setIsSuccess((Boolean)isSuccess);
        return pigeonResult;
        }
    }

    // Serves as both argument and reply of getAndroidCPFilePath and convertIOSM4AToMP3, so a path
    // string goes in and one comes back under the same "filePath" key.
    public static class AndroidCPFilePath {
        private String filePath;
        public String getFilePath() {
            return filePath;
        }
    
        public void setFilePath(String setterArg) {
        this.filePath = setterArg;
        }
    
        Map<String, Object> toMap() {
            Map<String, Object> toMapResult = new HashMap<>();
            toMapResult.put("filePath", filePath);
    
        return toMapResult;
        }
    
        @SuppressWarnings({"ConstantConditions", "Instanceof"})
        static AndroidCPFilePath fromMap(Map<String, Object> map) {
        AndroidCPFilePath pigeonResult = new AndroidCPFilePath();
        Object filePath = map.get("filePath");
        // A missing key leaves filePath null; a non-String value throws ClassCastException before
        // the object is returned.
        pigeonResult.setFilePath((String)filePath);
        return pigeonResult;
        }
    }

    // Carries a LifeState across the channel as its integer index rather than its name.
    public static class AudioAppLifeStateMessage {
        private LifeState lifeState;
        public LifeState getLifeState() {
            return lifeState;
        }
    
        public void setLifeState(LifeState setterArg) {
            this.lifeState = setterArg;
        }
    
        Map<String, Object> toMap() {
            Map<String, Object> toMapResult = new HashMap<>();
            // lifeState must be set before this call, because its index field is read directly; a
            // null value throws NullPointerException here.
            toMapResult.put("lifeState", lifeState.index);
        return toMapResult;
        }
    
        @SuppressWarnings({"ConstantConditions", "Instanceof"})
        static AudioAppLifeStateMessage fromMap(Map<String, Object> map) {
        AudioAppLifeStateMessage pigeonResult = new AudioAppLifeStateMessage();
        Object lifeState = map.get("lifeState");
        // Maps the number back through values(), which works only because each LifeState index
        // equals its declaration position; for example 1 selects stop. A missing key, a non-int
        // value or a number outside 0 to 1 throws instead of yielding null.
        pigeonResult.setLifeState(LifeState.values()[(int)lifeState]);
        return pigeonResult;
        }
    }

    // Reply payload for getMusics; the list is passed through as is, so its elements must be types
    // StandardMessageCodec can encode.
    public static class PlatformMusicsResponse {
        private List<Object> musicsJson;
        public List<Object> getMusicsJson() {
            return musicsJson;
        }
    
        public void setMusicsJson(List<Object> setterArg) {
        this.musicsJson = setterArg;
        }
    
        Map<String, Object> toMap() {
            Map<String, Object> toMapResult = new HashMap<>();
            toMapResult.put("musicsJson", musicsJson);
    
        return toMapResult;
        }
    
        @SuppressWarnings({"ConstantConditions", "Instanceof"})
        static PlatformMusicsResponse fromMap(Map<String, Object> map) {
        PlatformMusicsResponse pigeonResult = new PlatformMusicsResponse();
        Object musicsJson = map.get("musicsJson");
        // The cast is unchecked: the elements are not inspected here, so a wrong element type only
        // fails where the elements are later read.
        pigeonResult.setMusicsJson((List<Object>)musicsJson);
        return pigeonResult;
        }
    }

    // Used in both directions: decoded from Flutter for seekTo, and encoded back for
    // getCurrentPosition and onMusicPositionUpdate. Both fields are nullable Longs.
    public static class MusicPosition {
        private Long position;
        public Long getPosition() {
            return position;
        }
    
        public void setPosition(Long setterArg) {
            this.position = setterArg;
        }
    
        private Long duration;
        public Long getDuration() {
            return duration;
        }
    
        public void setDuration(Long setterArg) {
            this.duration = setterArg;
        }
    
        Map<String, Object> toMap() {
            Map<String, Object> toMapResult = new HashMap<>();
            toMapResult.put("position", position);
            // Both keys are written even when their values are null, so the map always has exactly
            // two entries.
            toMapResult.put("duration", duration);
    
        return toMapResult;
        }
    
        // Integer or Long values from the codec are widened to Long
        @SuppressWarnings({"ConstantConditions", "Instanceof"})
        static MusicPosition fromMap(Map<String, Object> map) {
        MusicPosition pigeonResult = new MusicPosition();
        Object position = map.get("position");
        // For example, a position of 1500 arrives as Integer 1500 and becomes 1500L, while a value
        // above Integer.MAX_VALUE already arrives as a Long; null stays null.
        pigeonResult.setPosition(position == null ? null : position instanceof Integer ? (Integer)position : (Long)position);
        Object duration = map.get("duration");
        pigeonResult.setDuration(duration == null ? null : duration instanceof Integer ? (Integer)duration : (Long)duration);
        return pigeonResult;
        }
    }

    // Sent to Flutter through onShowProgress; its single nullable flag is copied into the map
    // unchanged.
    public static class ProgressMessage {
        private Boolean isShow;
        public Boolean getIsShow() {
            return isShow;
        }
    
        public void setIsShow(Boolean setterArg) {
        this.isShow = setterArg;
        }
    
        Map<String, Object> toMap() {
            Map<String, Object> toMapResult = new HashMap<>();
            toMapResult.put("isShow", isShow);
    
        return toMapResult;
        }
    
        @SuppressWarnings({"ConstantConditions", "Instanceof"})
        static ProgressMessage fromMap(Map<String, Object> map) {
        ProgressMessage pigeonResult = new ProgressMessage();
        Object isShow = map.get("isShow");
        pigeonResult.setIsShow((Boolean)isShow);
        return pigeonResult;
        }
    }

    // Holds raw bytes, which StandardMessageCodec carries as a byte array (a Uint8List on the Dart
    // side). The setter stores the array reference it is given, so later changes by the caller
    // show through.
    public static class MusicFFTData {
        private byte[] fft;
        public byte[] getFft() {
            return fft;
        }
    
        public void setFft(byte[] setterArg) {
            this.fft = setterArg;
        }
    
        Map<String, Object> toMap() {
            Map<String, Object> toMapResult = new HashMap<>();
            toMapResult.put("fft", fft);
    
        return toMapResult;
        }
    
        @SuppressWarnings({"ConstantConditions", "Instanceof"})
        static MusicFFTData fromMap(Map<String, Object> map) {
        MusicFFTData pigeonResult = new MusicFFTData();
        Object fft = map.get("fft");
        // Cast straight to byte[], which is what the codec produces for a Dart Uint8List; any
        // other type throws ClassCastException.
        pigeonResult.setFft((byte[])fft);
        return pigeonResult;
        }
    }

    // Sent through onVisualizerChange as one nullable Long under "value".
    public static class VisualizerValue {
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
    
        @SuppressWarnings({"ConstantConditions", "Instanceof"})
        static VisualizerValue fromMap(Map<String, Object> map) {
        VisualizerValue pigeonResult = new VisualizerValue();
        Object value = map.get("value");
        // Same Integer-or-Long widening as MusicPosition: a small number such as 42 arrives as
        // Integer and becomes 42L.
        pigeonResult.setValue(value == null ? null : value instanceof Integer ? (Integer)value : (Long)value);
        return pigeonResult;
        }
    }

    // Carries the values as a generic list rather than a byte array, and is sent through
    // onIosVisualizerFftChange.
    public static class MusicIosFFTData {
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
    
        @SuppressWarnings({"ConstantConditions", "Instanceof"})
        static MusicIosFFTData fromMap(Map<String, Object> map) {
        MusicIosFFTData pigeonResult = new MusicIosFFTData();
        Object fft = map.get("fft");
        // The list is taken as decoded; its element types are not checked here.
        pigeonResult.setFft((List<Object>)fft);
        return pigeonResult;
        }
    }

    // Pairs an AudioState with an optional url, and is sent to Flutter through
    // onPlayerStateChanged.
    public static class AudioPlayerStateMessage {
        private AudioState audioState;
        public AudioState getAudioState() {
            return audioState;
        }
    
        public void setAudioState(AudioState setterArg) {
            this.audioState = setterArg;
        }
    
        private String url;
        public String getUrl() {
            return url;
        }
    
        public void setUrl(String setterArg) {
        this.url = setterArg;
        }
    
        Map<String, Object> toMap() {
            Map<String, Object> toMapResult = new HashMap<>();
            // audioState is required, since its index is read directly; url may be null and is
            // stored as a null entry.
            toMapResult.put("audioState", audioState.index);
            toMapResult.put("url", url);
    
        return toMapResult;
        }
    
        @SuppressWarnings({"ConstantConditions", "Instanceof"})
        static AudioPlayerStateMessage fromMap(Map<String, Object> map) {
        AudioPlayerStateMessage pigeonResult = new AudioPlayerStateMessage();
        Object audioState = map.get("audioState");
        // Decoding mirrors LifeState: index 2, for example, selects complete. A missing value, or
        // any value outside 0 to 3, throws.
        pigeonResult.setAudioState(AudioState.values()[(int)audioState]);
        pigeonResult.setUrl((String)map.get("url"));
        return pigeonResult;
        }
    }

    // Argument of setDataSource, holding the url to load and a nullable enableFft flag.
    public static class MediaDataSource {
        private String url;
        public String getUrl() {
            return url;
        }
    
        public void setUrl(String setterArg) {
        this.url = setterArg;
        }
    
        private Boolean enableFft;
        public Boolean getEnableFft() {
            return enableFft;
        }
    
        public void setEnableFft(Boolean setterArg) {
        this.enableFft = setterArg;
        }
    
        Map<String, Object> toMap() {
            Map<String, Object> toMapResult = new HashMap<>();
            toMapResult.put("url", url);
            toMapResult.put("enableFft", enableFft);
    
        return toMapResult;
        }
    
        @SuppressWarnings({"ConstantConditions", "Instanceof"})
        static MediaDataSource fromMap(Map<String, Object> map) {
        MediaDataSource pigeonResult = new MediaDataSource();
        // Each key is read and cast in one step. A missing key gives null, and a value of the
        // wrong type throws ClassCastException, which the channel handler turns into an error
        // reply.
        pigeonResult.setUrl((String)map.get("url"));
        pigeonResult.setEnableFft((Boolean)map.get("enableFft"));
        return pigeonResult;
        }
    }

    // Argument of setFft, holding a nullable count and a nullable flag.
    public static class MusicFFT {
        private Long fftCount;
        public Long getFftCount() {
            return fftCount;
        }
    
        public void setFftCount(Long setterArg) {
            this.fftCount = setterArg;
        }
    
        private Boolean enableFft;
        public Boolean getEnableFft() {
            return enableFft;
        }
    
        public void setEnableFft(Boolean setterArg) {
        this.enableFft = setterArg;
        }
    
        Map<String, Object> toMap() {
            Map<String, Object> toMapResult = new HashMap<>();
            toMapResult.put("fftCount", fftCount);
            toMapResult.put("enableFft", enableFft);
    
        return toMapResult;
        }
    
        @SuppressWarnings({"ConstantConditions", "Instanceof"})
        static MusicFFT fromMap(Map<String, Object> map) {
        MusicFFT pigeonResult = new MusicFFT();
        Object fftCount = map.get("fftCount");
        // fftCount gets the Integer-or-Long widening, so a count of 512 sent from Flutter becomes
        // 512L; enableFft below gets only a plain cast.
        pigeonResult.setFftCount(fftCount == null ? null : fftCount instanceof Integer ? (Integer)fftCount : (Long)fftCount);
        pigeonResult.setEnableFft((Boolean)map.get("enableFft"));
        return pigeonResult;
        }
    }

    // The explicit index is what crosses the channel, and fromMap looks it up as a values()
    // position. Each index must therefore equal its declaration order: inserting a constant in the
    // middle would shift the mapping.
    public static enum LifeState {
        start(0),
        stop(1);

        private int index;

        LifeState(final int index) {
          this.index = index;
        }
    }

    // Follows the same index rule as LifeState. play 0, pause 1, complete 2 and release 3 must
    // stay in declaration order, because AudioPlayerStateMessage.fromMap indexes values() with the
    // received number.
    public static enum AudioState {
        play(0),
        pause(1),
        complete(2),
        release(3);

        private int index;

        AudioState(final int index) {
          this.index = index;
        }
    }

    /** Receives the asynchronous result of a call from Flutter. */
    public interface Result<T> {
        /**
         * There is no failure method, so an implementation can only report an error by throwing
         * before the api call returns; after that, the channel waits for success alone.
         */
        void success(T result);
    }

    // Builds the error half of a reply map. For an IllegalStateException with message "x",
    // "message" becomes "java.lang.IllegalStateException: x", "code" becomes
    // "IllegalStateException", and "details" is always null.
    private static Map<String, Object>  wrapError(Throwable exception) {
        Map<String, Object> errorMap = new HashMap<>();
        errorMap.put("message", exception.toString());
        errorMap.put("code", exception.getClass().getSimpleName());
        errorMap.put(
            "details",
            null
        );
        return errorMap;
    }

    /** Handler of messages sent from Flutter. */
    public interface LedWifiMusicApi {

    /**
     * Asynchronous: the handler replies only when the given result's success is called. An
     * implementation that never calls it leaves the Flutter call without a reply.
     */
    void setDataSource(MediaDataSource arg, Result<SetDataResult> result);

    /**
     * Synchronous and void: the handler replies with a null result as soon as this returns.
     */
    void setFft(MusicFFT arg);

    void pause();

    void play();

    /**
     * Must return a non-null MusicPosition, because the handler calls toMap on it; a null return
     * becomes a NullPointerException error reply.
     */
    MusicPosition getCurrentPosition();

    void seekTo(MusicPosition arg);

    void registerPositionListener();

    void registerVisualizerListener();

    void registerStateChangedListener();

    /**
     * Takes no argument. The incoming message is ignored, and the list arrives later through
     * result.
     */
    void getMusics(Result<PlatformMusicsResponse> result);

    /**
     * Both this method and convertIOSM4AToMP3 take an AndroidCPFilePath in and hand one back, and
     * they reply only through result.success.
     */
    void getAndroidCPFilePath(AndroidCPFilePath arg, Result<AndroidCPFilePath> result);

    void convertIOSM4AToMP3(AndroidCPFilePath arg, Result<AndroidCPFilePath> result);

    /**
     * Synchronous like pause and play; the incoming message body is not read.
     */
    void release();

        /**
        * Sets up an instance of `LedWifiMusicApi` to handle messages through the
        * `binaryMessenger`.
        */
        static void setup(BinaryMessenger binaryMessenger, LedWifiMusicApi api) {
            {
            // Each method gets its own channel, whose name ends in the method name. The Dart side
            // must send on the identical string, and each channel gets its own
            // StandardMessageCodec instance.
            BasicMessageChannel<Object> channel =
                new BasicMessageChannel<>(
                    binaryMessenger,
                    "dev.flutter.pigeon.LedWifiMusicApi.setDataSource", new StandardMessageCodec());
            // A null api clears the handler on this channel, and every block below does the same,
            // so setup(messenger, null) detaches all thirteen channels.
            if (api != null) {
                channel.setMessageHandler(
                    (message, reply) -> {
                        // A fresh map is built for each message, so repeated or overlapping calls
                        // share no reply state.
                        Map<String, Object> wrapped = new HashMap<>();
                        try {
                            // A null or non-map message makes the cast or fromMap throw, and the
                            // catch below answers that with an error reply.
                            MediaDataSource inputArg = MediaDataSource.fromMap((Map<String, Object>)message);
                            Result<SetDataResult> resultCallback =
                                new Result<SetDataResult>() {
                                    public void success(SetDataResult result) {
                                        // The reply is sent from inside success rather than after
                                        // api.setDataSource returns, so the implementation may
                                        // finish its work later and call success then.
                                        wrapped.put("result", result.toMap());
                                        reply.reply(wrapped);
                                    }
                                };

                            api.setDataSource(inputArg, resultCallback);
                        }
                        catch (Error | RuntimeException exception) {
                            // Exceptions from decoding or from the api call land here. No
                            // interface method declares checked exceptions, so catching Error and
                            // RuntimeException covers everything that can be thrown.
                            wrapped.put("error", wrapError(exception));
                            reply.reply(wrapped);
                        }
                    });
            } else {
            channel.setMessageHandler(null);
            }
        }
            {
            BasicMessageChannel<Object> channel =
                new BasicMessageChannel<>(
                    binaryMessenger,
                    "dev.flutter.pigeon.LedWifiMusicApi.setFft", new StandardMessageCodec());
            if (api != null) {
                channel.setMessageHandler(
                    (message, reply) -> {
                        Map<String, Object> wrapped = new HashMap<>();
                        try {
                            // Decoding happens inside the try, so a malformed map produces an
                            // error reply rather than an exception escaping the handler.
                            MusicFFT inputArg = MusicFFT.fromMap((Map<String, Object>)message);
                            api.setFft(inputArg);
                            // A void method still replies, with "result" mapped to null, so the
                            // awaiting call on the Flutter side completes.
                            wrapped.put("result", null);
                        }
                        catch (Error | RuntimeException exception) {
                            wrapped.put("error", wrapError(exception));
                        }
                        // Replying after the try/catch means this synchronous path sends exactly
                        // one reply, whether the call succeeded or failed.
                        reply.reply(wrapped);
                    });
            } else {
            channel.setMessageHandler(null);
            }
        }
            {
            BasicMessageChannel<Object> channel =
                new BasicMessageChannel<>(
                    binaryMessenger,
                    "dev.flutter.pigeon.LedWifiMusicApi.pause", new StandardMessageCodec());
            if (api != null) {
                channel.setMessageHandler(
                    (message, reply) -> {
                        Map<String, Object> wrapped = new HashMap<>();
                        try {
                            // The message body is never read here; any payload Flutter sends with
                            // pause is discarded.
                            api.pause();
                            wrapped.put("result", null);
                        }
                        catch (Error | RuntimeException exception) {
                            wrapped.put("error", wrapError(exception));
                        }
                        reply.reply(wrapped);
                    });
            } else {
            channel.setMessageHandler(null);
            }
        }
            {
            BasicMessageChannel<Object> channel =
                new BasicMessageChannel<>(
                    binaryMessenger,
                    "dev.flutter.pigeon.LedWifiMusicApi.play", new StandardMessageCodec());
            if (api != null) {
                channel.setMessageHandler(
                    (message, reply) -> {
                        Map<String, Object> wrapped = new HashMap<>();
                        try {
                            // Handled the same way as pause: no decoding, a null result, and a
                            // single reply after the call.
                            api.play();
                            wrapped.put("result", null);
                        }
                        catch (Error | RuntimeException exception) {
                            wrapped.put("error", wrapError(exception));
                        }
                        reply.reply(wrapped);
                    });
            } else {
            channel.setMessageHandler(null);
            }
        }
            {
            BasicMessageChannel<Object> channel =
                new BasicMessageChannel<>(
                    binaryMessenger,
                    "dev.flutter.pigeon.LedWifiMusicApi.getCurrentPosition", new StandardMessageCodec());
            if (api != null) {
                channel.setMessageHandler(
                    (message, reply) -> {
                        Map<String, Object> wrapped = new HashMap<>();
                        try {
                            // The position is read synchronously and encoded into the same reply,
                            // so nothing is deferred as it is for setDataSource.
                            MusicPosition output = api.getCurrentPosition();
                            wrapped.put("result", output.toMap());
                        }
                        catch (Error | RuntimeException exception) {
                            wrapped.put("error", wrapError(exception));
                        }
                        reply.reply(wrapped);
                    });
            } else {
            channel.setMessageHandler(null);
            }
        }
            {
            BasicMessageChannel<Object> channel =
                new BasicMessageChannel<>(
                    binaryMessenger,
                    "dev.flutter.pigeon.LedWifiMusicApi.seekTo", new StandardMessageCodec());
            if (api != null) {
                channel.setMessageHandler(
                    (message, reply) -> {
                        Map<String, Object> wrapped = new HashMap<>();
                        try {
                            // seekTo reuses MusicPosition, so its position and duration arrive
                            // widened to Long and either may be null.
                            MusicPosition inputArg = MusicPosition.fromMap((Map<String, Object>)message);
                            api.seekTo(inputArg);
                            wrapped.put("result", null);
                        }
                        catch (Error | RuntimeException exception) {
                            wrapped.put("error", wrapError(exception));
                        }
                        reply.reply(wrapped);
                    });
            } else {
            channel.setMessageHandler(null);
            }
        }
            {
            BasicMessageChannel<Object> channel =
                new BasicMessageChannel<>(
                    binaryMessenger,
                    "dev.flutter.pigeon.LedWifiMusicApi.registerPositionListener", new StandardMessageCodec());
            if (api != null) {
                channel.setMessageHandler(
                    (message, reply) -> {
                        Map<String, Object> wrapped = new HashMap<>();
                        try {
                            // This channel replies once, with null, right after registration. Any
                            // later events are not sent on this channel.
                            api.registerPositionListener();
                            wrapped.put("result", null);
                        }
                        catch (Error | RuntimeException exception) {
                            wrapped.put("error", wrapError(exception));
                        }
                        reply.reply(wrapped);
                    });
            } else {
            channel.setMessageHandler(null);
            }
        }
            {
            BasicMessageChannel<Object> channel =
                new BasicMessageChannel<>(
                    binaryMessenger,
                    "dev.flutter.pigeon.LedWifiMusicApi.registerVisualizerListener", new StandardMessageCodec());
            if (api != null) {
                channel.setMessageHandler(
                    (message, reply) -> {
                        Map<String, Object> wrapped = new HashMap<>();
                        try {
                            // Same one-shot reply as registerPositionListener; the handler keeps
                            // no record of the registration.
                            api.registerVisualizerListener();
                            wrapped.put("result", null);
                        }
                        catch (Error | RuntimeException exception) {
                            wrapped.put("error", wrapError(exception));
                        }
                        reply.reply(wrapped);
                    });
            } else {
            channel.setMessageHandler(null);
            }
        }
            {
            BasicMessageChannel<Object> channel =
                new BasicMessageChannel<>(
                    binaryMessenger,
                    "dev.flutter.pigeon.LedWifiMusicApi.registerStateChangedListener", new StandardMessageCodec());
            if (api != null) {
                channel.setMessageHandler(
                    (message, reply) -> {
                        Map<String, Object> wrapped = new HashMap<>();
                        try {
                            // Like the other register calls, this one takes no argument and
                            // replies with null once the api method returns.
                            api.registerStateChangedListener();
                            wrapped.put("result", null);
                        }
                        catch (Error | RuntimeException exception) {
                            wrapped.put("error", wrapError(exception));
                        }
                        reply.reply(wrapped);
                    });
            } else {
            channel.setMessageHandler(null);
            }
        }
            {
            BasicMessageChannel<Object> channel =
                new BasicMessageChannel<>(
                    binaryMessenger,
                    "dev.flutter.pigeon.LedWifiMusicApi.getMusics", new StandardMessageCodec());
            if (api != null) {
                channel.setMessageHandler(
                    (message, reply) -> {
                        Map<String, Object> wrapped = new HashMap<>();
                        try {
                            // Uses the same deferred-reply pattern as setDataSource, but decodes
                            // no argument because getMusics takes none.
                            Result<PlatformMusicsResponse> resultCallback =
                                new Result<PlatformMusicsResponse>() {
                                    public void success(PlatformMusicsResponse result) {
                                        wrapped.put("result", result.toMap());
                                        reply.reply(wrapped);
                                    }
                                };

                            api.getMusics(resultCallback);
                        }
                        catch (Error | RuntimeException exception) {
                            wrapped.put("error", wrapError(exception));
                            // This reply is the only one sent when getMusics throws; on success,
                            // the reply comes from the callback instead.
                            reply.reply(wrapped);
                        }
                    });
            } else {
            channel.setMessageHandler(null);
            }
        }
            {
            BasicMessageChannel<Object> channel =
                new BasicMessageChannel<>(
                    binaryMessenger,
                    "dev.flutter.pigeon.LedWifiMusicApi.getAndroidCPFilePath", new StandardMessageCodec());
            if (api != null) {
                channel.setMessageHandler(
                    (message, reply) -> {
                        Map<String, Object> wrapped = new HashMap<>();
                        try {
                            // The incoming path map is decoded first; if that fails, the catch
                            // replies with an error and api.getAndroidCPFilePath is never called.
                            AndroidCPFilePath inputArg = AndroidCPFilePath.fromMap((Map<String, Object>)message);
                            Result<AndroidCPFilePath> resultCallback =
                                new Result<AndroidCPFilePath>() {
                                    public void success(AndroidCPFilePath result) {
                                        wrapped.put("result", result.toMap());
                                        reply.reply(wrapped);
                                    }
                                };

                            api.getAndroidCPFilePath(inputArg, resultCallback);
                        }
                        catch (Error | RuntimeException exception) {
                            wrapped.put("error", wrapError(exception));
                            reply.reply(wrapped);
                        }
                    });
            } else {
            channel.setMessageHandler(null);
            }
        }
            {
            BasicMessageChannel<Object> channel =
                new BasicMessageChannel<>(
                    binaryMessenger,
                    "dev.flutter.pigeon.LedWifiMusicApi.convertIOSM4AToMP3", new StandardMessageCodec());
            if (api != null) {
                channel.setMessageHandler(
                    (message, reply) -> {
                        Map<String, Object> wrapped = new HashMap<>();
                        try {
                            // Shares the AndroidCPFilePath decoding with getAndroidCPFilePath;
                            // only the channel name and the api method called differ.
                            AndroidCPFilePath inputArg = AndroidCPFilePath.fromMap((Map<String, Object>)message);
                            Result<AndroidCPFilePath> resultCallback =
                                new Result<AndroidCPFilePath>() {
                                    public void success(AndroidCPFilePath result) {
                                        wrapped.put("result", result.toMap());
                                        reply.reply(wrapped);
                                    }
                                };

                            api.convertIOSM4AToMP3(inputArg, resultCallback);
                        }
                        catch (Error | RuntimeException exception) {
                            wrapped.put("error", wrapError(exception));
                            reply.reply(wrapped);
                        }
                    });
            } else {
            channel.setMessageHandler(null);
            }
        }
            {
            BasicMessageChannel<Object> channel =
                new BasicMessageChannel<>(
                    binaryMessenger,
                    "dev.flutter.pigeon.LedWifiMusicApi.release", new StandardMessageCodec());
            if (api != null) {
                channel.setMessageHandler(
                    (message, reply) -> {
                        Map<String, Object> wrapped = new HashMap<>();
                        try {
                            // release is handled like the other void calls. setup does not clear
                            // any channel afterwards, so later messages still reach the api.
                            api.release();
                            wrapped.put("result", null);
                        }
                        catch (Error | RuntimeException exception) {
                            wrapped.put("error", wrapError(exception));
                        }
                        reply.reply(wrapped);
                    });
            } else {
            channel.setMessageHandler(null);
            }
        }
        }
    }
    /** Sends messages to Flutter. */
    public static class WifiFlutterMusicApi {
        /**
         * Held for the object's lifetime and used to build a new channel on every send; no channel
         * is cached.
         */
        private final BinaryMessenger binaryMessenger;
        public WifiFlutterMusicApi(BinaryMessenger argBinaryMessenger){
            this.binaryMessenger = argBinaryMessenger;
        }
        /**
         * Callback type for outgoing messages, separate from Messages.Result, which serves calls
         * arriving from Flutter.
         */
        public interface Reply<T> {
            void reply(T reply);
        }
        /**
         * A new BasicMessageChannel is built on each call. The lambda ignores channelReply and always passes null
         * to callback. A null valueArg throws before d is reached.
         */
        public void onVisualizerChange(VisualizerValue valueArg, Reply<Void> callback) {
            BasicMessageChannel<Object> channel =
                new BasicMessageChannel<>(
                    binaryMessenger, "dev.flutter.pigeon.WifiFlutterMusicApi.onVisualizerChange", new StandardMessageCodec());
            channel.send(
                valueArg.toMap(),
                channelReply -> {
                    callback.reply(null);
                });
        }
        /**
         * Sends the byte array under "fft". As with every sender here, the callback receives null
         * once Flutter answers, whatever the answer holds.
         */
        public void onVisualizerFftChange(MusicFFTData valueArg, Reply<Void> callback) {
            BasicMessageChannel<Object> channel =
                new BasicMessageChannel<>(
                    binaryMessenger, "dev.flutter.pigeon.WifiFlutterMusicApi.onVisualizerFftChange", new StandardMessageCodec());
            channel.send(
                valueArg.toMap(),
                channelReply -> {
                    callback.reply(null);
                });
        }
        /**
         * StandardMessageCodec encodes the list under "fft" element by element, so every element
         * must be a type that codec supports.
         */
        public void onIosVisualizerFftChange(MusicIosFFTData valueArg, Reply<Void> callback) {
            BasicMessageChannel<Object> channel =
                new BasicMessageChannel<>(
                    binaryMessenger, "dev.flutter.pigeon.WifiFlutterMusicApi.onIosVisualizerFftChange", new StandardMessageCodec());
            channel.send(
                valueArg.toMap(),
                channelReply -> {
                    callback.reply(null);
                });
        }
        /**
         * The parameter is named stateArg but carries a MusicPosition; both Longs are sent, nulls
         * included.
         */
        public void onMusicPositionUpdate(MusicPosition stateArg, Reply<Void> callback) {
            BasicMessageChannel<Object> channel =
                new BasicMessageChannel<>(
                    binaryMessenger, "dev.flutter.pigeon.WifiFlutterMusicApi.onMusicPositionUpdate", new StandardMessageCodec());
            channel.send(
                stateArg.toMap(),
                channelReply -> {
                    callback.reply(null);
                });
        }
        /**
         * valueArg.audioState must be non-null, since toMap reads its index before anything is
         * sent.
         */
        public void onPlayerStateChanged(AudioPlayerStateMessage valueArg, Reply<Void> callback) {
            BasicMessageChannel<Object> channel =
                new BasicMessageChannel<>(
                    binaryMessenger, "dev.flutter.pigeon.WifiFlutterMusicApi.onPlayerStateChanged", new StandardMessageCodec());
            channel.send(
                valueArg.toMap(),
                channelReply -> {
                    callback.reply(null);
                });
        }
        /**
         * Same precondition: lifeState must be set, or toMap throws and no message is sent.
         */
        public void onAppLifeChanged(AudioAppLifeStateMessage valueArg, Reply<Void> callback) {
            BasicMessageChannel<Object> channel =
                new BasicMessageChannel<>(
                    binaryMessenger, "dev.flutter.pigeon.WifiFlutterMusicApi.onAppLifeChanged", new StandardMessageCodec());
            channel.send(
                valueArg.toMap(),
                channelReply -> {
                    callback.reply(null);
                });
        }
        /**
         * Sends the nullable isShow flag. A null callback would throw only when Flutter's answer
         * arrives, not at send time.
         */
        public void onShowProgress(ProgressMessage valueArg, Reply<Void> callback) {
            BasicMessageChannel<Object> channel =
                new BasicMessageChannel<>(
                    binaryMessenger, "dev.flutter.pigeon.WifiFlutterMusicApi.onShowProgress", new StandardMessageCodec());
            channel.send(
                valueArg.toMap(),
                channelReply -> {
                    callback.reply(null);
                });
        }
    }
}
