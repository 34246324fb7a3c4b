/*
 * Defines the upload messages exchanged with Flutter and the channels that carry them. Incoming
 * upload requests arrive on one BasicMessageChannel whose codec decodes tag 128 as a
 * FileUploadModel. setup hands each request to the UploadApi implementation and replies with a map
 * holding either a result or an error. Outgoing progress and completion updates go through
 * UploadProgressApi, whose own codec tags them 128 and 129 and sends each one as a one-element
 * list. Each model round-trips through a String-keyed map, and setters reject null for required
 * fields, so fromMap fails when a required key is missing.
 */
package flutter.upload;

import android.util.Log;

import io.flutter.plugin.common.StandardMessageCodec;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import io.flutter.plugin.common.BasicMessageChannel;
import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MessageCodec;

/** Generated class from Pigeon that represents Flutter messages that can be called from Java.*/
public class UploadMessages {
  /**
   * Builds the error payload sent back to Flutter: message comes from toString, code from the
   * exception's simple class name (for example IllegalStateException), and details holds the cause
   * and the full stack trace text.
   */
  private static Map<String, Object> errorToMap(Throwable error) {
    Map<String, Object> errorMap = new HashMap<>();
    errorMap.put("message", error.toString());
    errorMap.put("code", error.getClass().getSimpleName());
    errorMap.put(
        "details",
        "Cause: " + error.getCause() + ", Stacktrace: " + Log.getStackTraceString(error));
    return errorMap;
  }

  /**
   * Upload request received from Flutter. The private constructor means instances come only from
   * fromMap, and every field except coverPath rejects null in its setter.
   */
  public static class FileUploadModel {
    private String signature;

    public String getSignature() {
      return signature;
    }

    public void setSignature(String setterArg) {
      if (setterArg == null) {
        throw new IllegalStateException("Nonnull field \"signature\" is null.");
      }
      this.signature = setterArg;
    }

    private String videoPath;

    public String getVideoPath() {
      return videoPath;
    }

    public void setVideoPath(String setterArg) {
      if (setterArg == null) {
        throw new IllegalStateException("Nonnull field \"videoPath\" is null.");
      }
      this.videoPath = setterArg;
    }

    private String coverPath;

    public String getCoverPath() {
      return coverPath;
    }

    public void setCoverPath(String setterArg) {
      // coverPath has no null check, so a request may leave out the cover.
      this.coverPath = setterArg;
    }

    private Boolean enableResume;

    public Boolean getEnableResume() {
      return enableResume;
    }

    public void setEnableResume(Boolean setterArg) {
      if (setterArg == null) {
        throw new IllegalStateException("Nonnull field \"enableResume\" is null.");
      }
      this.enableResume = setterArg;
    }

    private Boolean enableHttps;

    public Boolean getEnableHttps() {
      return enableHttps;
    }

    public void setEnableHttps(Boolean setterArg) {
      if (setterArg == null) {
        throw new IllegalStateException("Nonnull field \"enableHttps\" is null.");
      }
      this.enableHttps = setterArg;
    }

    private String fileName;

    public String getFileName() {
      return fileName;
    }

    public void setFileName(String setterArg) {
      if (setterArg == null) {
        throw new IllegalStateException("Nonnull field \"fileName\" is null.");
      }
      this.fileName = setterArg;
    }

    private FileUploadModel() {};

    /**
     * Reads each key by name and casts it. A missing required key makes its setter throw
     * IllegalStateException, and a value of the wrong type throws ClassCastException.
     */
    static FileUploadModel fromMap(Map<String, Object> map) {
      FileUploadModel fileUploadModel = new FileUploadModel();
      fileUploadModel.setSignature((String) map.get("signature"));
      fileUploadModel.setVideoPath((String) map.get("videoPath"));
      fileUploadModel.setCoverPath((String) map.get("coverPath"));
      fileUploadModel.setEnableResume((Boolean) map.get("enableResume"));
      fileUploadModel.setEnableHttps((Boolean) map.get("enableHttps"));
      fileUploadModel.setFileName((String) map.get("fileName"));
      return fileUploadModel;
    }

    /**
     * These keys must match the ones fromMap reads, so that a model survives a round trip through
     * the codec.
     */
    Map<String, Object> toMap() {
      Map<String, Object> toMapResult = new HashMap<>();
      toMapResult.put("signature", signature);
      toMapResult.put("videoPath", videoPath);
      toMapResult.put("coverPath", coverPath);
      toMapResult.put("enableResume", enableResume);
      toMapResult.put("enableHttps", enableHttps);
      toMapResult.put("fileName", fileName);
      return toMapResult;
    }
  }

  /**
   * Progress update sent to Flutter. It has setters only, so its values leave the object only
   * through toMap.
   */
  public static class UploadProgressMessage {
    private Long uploadBytes;

    public void setUploadBytes(Long setterArg) {
      if (setterArg == null) {
        throw new IllegalStateException("Nonnull field \"uploadBytes\" is null.");
      }
      this.uploadBytes = setterArg;
    }

    private Long totalBytes;

    public void setTotalBytes(Long setterArg) {
      if (setterArg == null) {
        throw new IllegalStateException("Nonnull field \"totalBytes\" is null.");
      }
      this.totalBytes = setterArg;
    }

    static UploadProgressMessage fromMap(Map<String, Object> map) {
      UploadProgressMessage uploadProgressMessage = new UploadProgressMessage();
      Object uploadBytes = map.get("uploadBytes");
      // Integers that fit in 32 bits arrive from the standard codec as Integer, so both boxed
      // types are accepted. The Integer branch widens to long: 512 arrives as Integer and is
      // stored as Long 512.
      uploadProgressMessage.setUploadBytes(
          (uploadBytes == null)
              ? null
              : ((uploadBytes instanceof Integer) ? (Integer) uploadBytes : (Long) uploadBytes));
      Object totalBytes = map.get("totalBytes");
      uploadProgressMessage.setTotalBytes(
          (totalBytes == null)
              ? null
              : ((totalBytes instanceof Integer) ? (Integer) totalBytes : (Long) totalBytes));
      return uploadProgressMessage;
    }

    Map<String, Object> toMap() {
      Map<String, Object> toMapResult = new HashMap<>();
      toMapResult.put("uploadBytes", uploadBytes);
      toMapResult.put("totalBytes", totalBytes);
      return toMapResult;
    }
  }

  /**
   * Completion result sent to Flutter. Like the progress message, all of its fields are required
   * and it exposes only setters.
   */
  public static class UploadCompletedMessage {
    private Long retCode;

    public void setRetCode(Long setterArg) {
      if (setterArg == null) {
        throw new IllegalStateException("Nonnull field \"retCode\" is null.");
      }
      this.retCode = setterArg;
    }

    private String descMsg;

    public void setDescMsg(String setterArg) {
      if (setterArg == null) {
        throw new IllegalStateException("Nonnull field \"descMsg\" is null.");
      }
      this.descMsg = setterArg;
    }

    private String videoId;

    public void setVideoId(String setterArg) {
      if (setterArg == null) {
        throw new IllegalStateException("Nonnull field \"videoId\" is null.");
      }
      this.videoId = setterArg;
    }

    private String videoURL;

    public void setVideoURL(String setterArg) {
      if (setterArg == null) {
        throw new IllegalStateException("Nonnull field \"videoURL\" is null.");
      }
      this.videoURL = setterArg;
    }

    private String coverURL;

    public void setCoverURL(String setterArg) {
      if (setterArg == null) {
        throw new IllegalStateException("Nonnull field \"coverURL\" is null.");
      }
      this.coverURL = setterArg;
    }

    static UploadCompletedMessage fromMap(Map<String, Object> map) {
      UploadCompletedMessage uploadCompletedMessage = new UploadCompletedMessage();
      Object retCode = map.get("retCode");
      // retCode gets the same Integer-or-Long widening as the progress byte counts.
      uploadCompletedMessage.setRetCode(
          (retCode == null)
              ? null
              : ((retCode instanceof Integer) ? (Integer) retCode : (Long) retCode));
      uploadCompletedMessage.setDescMsg((String) map.get("descMsg"));
      uploadCompletedMessage.setVideoId((String) map.get("videoId"));
      uploadCompletedMessage.setVideoURL((String) map.get("videoURL"));
      uploadCompletedMessage.setCoverURL((String) map.get("coverURL"));
      return uploadCompletedMessage;
    }

    Map<String, Object> toMap() {
      Map<String, Object> toMapResult = new HashMap<>();
      toMapResult.put("retCode", retCode);
      toMapResult.put("descMsg", descMsg);
      toMapResult.put("videoId", videoId);
      toMapResult.put("videoURL", videoURL);
      toMapResult.put("coverURL", coverURL);
      return toMapResult;
    }
  }

  /**
   * Codec for the incoming channel. It adds one custom type tag, 128, for FileUploadModel and
   * leaves every other value to the standard encoding.
   */
  private static class FileUploadModelCodec extends StandardMessageCodec {
    public static final FileUploadModelCodec INSTANCE = new FileUploadModelCodec();

    @Override
    protected Object readValueOfType(byte type, ByteBuffer buffer) {
      switch (type) {
        case (byte) 128:
          // After the tag comes an ordinary encoded map, which readValue decodes before fromMap
          // builds the model.
          return FileUploadModel.fromMap((Map) readValue(buffer));

        default:
          return super.readValueOfType(type, buffer);
      }
    }

    @Override
    protected void writeValue(ByteArrayOutputStream stream, Object value) {
      if (value instanceof FileUploadModel) {
        // The tag byte must be written before the map so that readValueOfType sees it first when
        // decoding.
        stream.write(128);
        writeValue(stream, ((FileUploadModel) value).toMap());
      } else {
        super.writeValue(stream, value);
      }
    }
  }

  /**
   * Here tag 128 means UploadCompletedMessage, not FileUploadModel. In this code each channel uses
   * only one of the two codecs, so tags only need to differ within a codec.
   */
  private static class UploadMessageCodec extends StandardMessageCodec {
    public static final UploadMessageCodec INSTANCE = new UploadMessageCodec();

    @Override
    protected Object readValueOfType(byte type, ByteBuffer buffer) {
      switch (type) {
        case (byte) 128:
          return UploadCompletedMessage.fromMap((Map) readValue(buffer));
        case (byte) 129:
          return UploadProgressMessage.fromMap((Map) readValue(buffer));
        default:
          return super.readValueOfType(type, buffer);
      }
    }

    @Override
    protected void writeValue(ByteArrayOutputStream stream, Object value) {
      if (value instanceof UploadCompletedMessage) {
        stream.write(128);
        writeValue(stream, ((UploadCompletedMessage) value).toMap());
      } else if (value instanceof UploadProgressMessage) {
        stream.write(129);
        writeValue(stream, ((UploadProgressMessage) value).toMap());
      } else {
        super.writeValue(stream, value);
      }
    }
  }

  /** Generated interface from Pigeon that represents a handler of messages from Flutter.*/
  public interface UploadApi {
    /** Sets the data for the upload. */
    void setUploadData(FileUploadModel fileUploadModelArg);

    /** The codec used by UploadApi. */
    static MessageCodec<Object> getCodec() {
      // Requests for setUploadData are decoded with the codec that reads tag 128 as
      // FileUploadModel.
      return FileUploadModelCodec.INSTANCE;
    }
    /** Sets up an instance of `UploadApi` to handle messages through the `binaryMessenger`. */
    static void setup(BinaryMessenger binaryMessenger, UploadApi api) {
      {
        // The channel name is how the two sides find each other, so it must match the name the
        // Dart caller sends on.
        BasicMessageChannel<Object> channel =
            new BasicMessageChannel<>(
                binaryMessenger, "dev.flutter.pigeon.NativeUploadApi.setUploadData", getCodec());
        // Passing a null api removes any handler, so later messages on this channel are no longer
        // handled here.
        if (api != null) {
          channel.setMessageHandler((message, reply) -> {
            Map<String, Object> wrapped = new HashMap<>();
            try {
              // Arguments arrive as a list in call order. The single FileUploadModel sits at index
              // 0, already decoded by the codec.
              ArrayList<Object> args = (ArrayList<Object>) message;
              FileUploadModel fileUploadModelArg = (FileUploadModel) args.get(0);
              if (fileUploadModelArg == null) {
                throw new NullPointerException("fileUploadModelArg unexpectedly null.");
              }
              api.setUploadData(fileUploadModelArg);
              // Exactly one of the result and error keys is set in the reply map.
              wrapped.put("result", null);
            }
            catch (Error | RuntimeException exception) {
              // Catching Error and RuntimeException covers the null-argument check above and
              // anything thrown inside setUploadData, and turns them into an error reply.
              wrapped.put("error", errorToMap(exception));
            }
            // The reply is sent on both the success path and the error path.
            reply.reply(wrapped);
          });
        } else {
          channel.setMessageHandler(null);
        }
      }
    }
  }
  /**
   * Sends upload progress and completion updates to Flutter through the messenger given at
   * construction.
   */
  public static class UploadProgressApi {

    
    public UploadProgressApi(BinaryMessenger binaryMessenger) {
      this.binaryMessenger = binaryMessenger;
    }
    
    /**
     * Callback for Flutter's answer. Both senders here pass null as the result.
     */
    public interface Reply<T> {
      void reply(T reply);
    }
    
    static MessageCodec<Object> getCodec() {
      return UploadMessageCodec.INSTANCE;
    }
      
    private final BinaryMessenger binaryMessenger;
    /**
     * Builds a new channel on each call and wraps the message in a one-element list. The callback
     * fires with null once Flutter replies, and the content of the reply is ignored.
     */
    public void getUploadProgress(UploadProgressMessage progressArg, Reply<Void> callback) {
      final String channelName = "dev.flutter.pigeon.ZGFileUploadApi.getUploadProgress";
      BasicMessageChannel<Object> channel = new BasicMessageChannel<>(binaryMessenger, channelName, getCodec());
      channel.send(
          new ArrayList<>(Arrays.asList(progressArg)),
          channelReply -> callback.reply(null));
    }
    /**
     * Follows the same pattern as getUploadProgress, on its own channel name, for the final upload
     * result.
     */
    public void getUploadCompleted(UploadCompletedMessage progressArg, Reply<Void> callback) {
      final String channelName = "dev.flutter.pigeon.ZGFileUploadApi.getUploadCompleted";
      BasicMessageChannel<Object> channel = new BasicMessageChannel<>(binaryMessenger, channelName, getCodec());
      channel.send(
          new ArrayList<>(Arrays.asList(progressArg)),
          channelReply -> callback.reply(null));
    }
  }
}
