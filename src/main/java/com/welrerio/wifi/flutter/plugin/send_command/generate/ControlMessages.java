/*
 * Carries the device control calls between Flutter and the native side over named message channels
 * that use StandardMessageCodec. A request from Flutter arrives as a map and is turned into a
 * small data object by fromMap. That object goes to a FlutterDeviceControlApi implementation, and
 * the value it passes to its Result is turned back into a map by toMap and sent as the reply under
 * "result". In the other direction, NativeDeviceControlCallbackApi sends state updates and device
 * responses to Flutter as maps. Every channel name is a string shared with the Dart side, so
 * changing one on this side alone breaks that call.
 */
package com.welrerio.wifi.flutter.plugin.send_command.generate;

import io.flutter.plugin.common.BasicMessageChannel;
import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.StandardMessageCodec;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Generated class from Pigeon: the device control API that Flutter calls, and the callbacks that
 * report device state and responses back to Flutter.
 */
public class ControlMessages {

    /**
     * Builds the payload that the handlers put under "error". "message" is the exception's
     * toString, "code" is its simple class name (an IllegalStateException gives
     * "IllegalStateException"), and "details" is always null.
     */
    private static Map<String, Object> wrapError(Throwable exception) {
        Map<String, Object> errorMap = new HashMap<>();
        errorMap.put("message", exception.toString());
        errorMap.put("code", exception.getClass().getSimpleName());
        errorMap.put("details", null);
        return errorMap;
    }

    /** A generic result type that helps transport success values from asynchronous methods. */
    public interface Result<T> {
        /**
         * Each handler's implementation of success calls toMap on the value and then replies. The
         * value must therefore be non-null, and success must be called once per request, because
         * each call sends a reply on the same Reply.
         */
        void success(T result);
    }

    /** Generated class from Pigeon that represents data sent in messages. */
    public static class CommInfo {
        /**
         * Both fields stay null when Flutter leaves out the key. cmd holds the command as an
         * untyped map.
         */
        private String controlId;
        private Map<Object, Object> cmd;

        public String getControlId() {
            return controlId;
        }

        public Map<Object, Object> getCmd() {
            return cmd;
        }

        /**
         * Reads the "controlId" and "cmd" keys. A value of another type throws ClassCastException
         * here, inside the handler's try, so Flutter gets an error reply rather than no reply.
         */
        static CommInfo fromMap(Map<String, Object> map) {
            CommInfo fromMapResult = new CommInfo();
            fromMapResult.controlId = (String) map.get("controlId");
            fromMapResult.cmd = (Map<Object, Object>) map.get("cmd");
            return fromMapResult;
        }
    }

    /** Generated class from Pigeon that represents data sent in messages. */
    public static class CommandList {
        /**
         * The elements are left untyped; their layout is whatever Flutter sent.
         */
        private List<Object> commands;

        public List<Object> getCommands() {
            return commands;
        }

        static CommandList fromMap(Map<String, Object> map) {
            CommandList fromMapResult = new CommandList();
            // A missing "commands" key leaves the list null rather than empty.
            fromMapResult.commands = (List<Object>) map.get("commands");
            return fromMapResult;
        }
    }

    /** Generated class from Pigeon that represents data sent in messages. */
    public static class PushCommandResult {
        private Long resultCode;
        private String msg;

        public void setResultCode(Long setterArg) {
            this.resultCode = setterArg;
        }

        public void setMsg(String setterArg) {
            this.msg = setterArg;
        }

        /**
         * Both keys are always present in the map; unset fields go to Flutter as null.
         */
        Map<String, Object> toMap() {
            Map<String, Object> toMapResult = new HashMap<>();
            toMapResult.put("resultCode", resultCode);
            toMapResult.put("msg", msg);
            return toMapResult;
        }
    }

    /** Generated class from Pigeon that represents data sent in messages. */
    public static class RequestDeviceInfoAgreementBean {
        /**
         * The map is ignored, because the request carries no fields, so any message, null
         * included, yields an empty bean.
         */
        static RequestDeviceInfoAgreementBean fromMap(Map<String, Object> map) {
            return new RequestDeviceInfoAgreementBean();
        }
    }

    /** Generated class from Pigeon that represents data sent in messages. */
    public static class RequestGroupInfoAgreementBean {
        /**
         * As with the device-info request, the message content is not read.
         */
        static RequestGroupInfoAgreementBean fromMap(Map<String, Object> map) {
            return new RequestGroupInfoAgreementBean();
        }
    }

    /** Generated class from Pigeon that represents data sent in messages. */
    public static class GroupAgreementBean {
        /**
         * Flutter always receives an empty map as the result of requestGroupInfo.
         */
        Map<String, Object> toMap() {
            return new HashMap<>();
        }
    }

    /** Generated class from Pigeon that represents data sent in messages. */
    public static class DeviceAgreementBean {
        private String id;
        private String name;
        private String macAddress;
        private String entityType;
        private Long deviceType;
        private Long productId;
        private Long version;
        /**
         * StandardMessageCodec sends byte[] as a typed byte list, so Dart receives the raw state
         * bytes unchanged.
         */
        private byte[] stateData;
        /**
         * These raw maps are written as they are, so their keys and values must be types
         * StandardMessageCodec can encode, or sending the reply fails.
         */
        private Map property;
        private Map attributes;
        private List<String> localCommunicationChannels;
        private List<String> remoteCommunicationChannels;

        public void setId(String setterArg) {
            this.id = setterArg;
        }

        public void setName(String setterArg) {
            this.name = setterArg;
        }

        public void setMacAddress(String setterArg) {
            this.macAddress = setterArg;
        }

        public void setEntityType(String setterArg) {
            this.entityType = setterArg;
        }

        public void setDeviceType(Long setterArg) {
            this.deviceType = setterArg;
        }

        public void setProductId(Long setterArg) {
            this.productId = setterArg;
        }

        public void setVersion(Long setterArg) {
            this.version = setterArg;
        }

        public void setStateData(byte[] setterArg) {
            this.stateData = setterArg;
        }

        public void setProperty(Map setterArg) {
            this.property = setterArg;
        }

        public void setAttributes(Map setterArg) {
            this.attributes = setterArg;
        }

        public void setLocalCommunicationChannels(List<String> setterArg) {
            this.localCommunicationChannels = setterArg;
        }

        public void setRemoteCommunicationChannels(List<String> setterArg) {
            this.remoteCommunicationChannels = setterArg;
        }

        /**
         * Every field goes in, null ones included, so Dart always sees all twelve keys.
         */
        Map<String, Object> toMap() {
            Map<String, Object> toMapResult = new HashMap<>();
            toMapResult.put("id", id);
            toMapResult.put("name", name);
            toMapResult.put("macAddress", macAddress);
            toMapResult.put("entityType", entityType);
            toMapResult.put("deviceType", deviceType);
            toMapResult.put("productId", productId);
            toMapResult.put("version", version);
            toMapResult.put("stateData", stateData);
            toMapResult.put("property", property);
            toMapResult.put("attributes", attributes);
            toMapResult.put("localCommunicationChannels", localCommunicationChannels);
            toMapResult.put("remoteCommunicationChannels", remoteCommunicationChannels);
            return toMapResult;
        }
    }

    /** Generated class from Pigeon that represents data sent in messages. */
    public static class DeviceStateUpdateAgreementBean {
        /**
         * Ids of the devices whose state changed, sent to Flutter as a list of strings.
         */
        private List<String> devices;

        public void setDevices(List<String> setterArg) {
            this.devices = setterArg;
        }

        Map<String, Object> toMap() {
            Map<String, Object> toMapResult = new HashMap<>();
            toMapResult.put("devices", devices);
            return toMapResult;
        }
    }

    /** Generated class from Pigeon that represents data sent in messages. */
    public static class DeviceResponseAgreementBean {
        private String devId;
        private String communicationChannel;
        /**
         * Passed to Flutter as the map it is; the same codec limits apply as for property.
         */
        private Map responseData;

        public void setDevId(String setterArg) {
            this.devId = setterArg;
        }

        public void setCommunicationChannel(String setterArg) {
            this.communicationChannel = setterArg;
        }

        public void setResponseData(Map setterArg) {
            this.responseData = setterArg;
        }

        Map<String, Object> toMap() {
            Map<String, Object> toMapResult = new HashMap<>();
            toMapResult.put("devId", devId);
            toMapResult.put("communicationChannel", communicationChannel);
            toMapResult.put("responseData", responseData);
            return toMapResult;
        }
    }

    /** Generated interface from Pigeon that represents a handler of messages from Flutter. */
    public interface FlutterDeviceControlApi {
        /**
         * The reply goes out only when result.success is called, so an implementation may answer
         * after this method has returned.
         */
        void requestDeviceInfo(RequestDeviceInfoAgreementBean agreement, Result<DeviceAgreementBean> result);

        void requestGroupInfo(RequestGroupInfoAgreementBean agreement, Result<GroupAgreementBean> result);

        /**
         * The commInfo holds controlId and cmd, as decoded by CommInfo.fromMap.
         */
        void pushCommand(CommInfo commInfo, Result<PushCommandResult> result);

        void pushCommandList(CommandList commandList, Result<PushCommandResult> result);

        /** Sets up an instance of `FlutterDeviceControlApi` to handle messages through the `binaryMessenger`. */
        static void setup(BinaryMessenger binaryMessenger, FlutterDeviceControlApi api) {
            {
                // There is one channel per method. The name must match the Dart side's exactly.
                BasicMessageChannel<Object> channel =
                        new BasicMessageChannel<>(binaryMessenger, "dev.flutter.pigeon.FlutterDeviceControlApi.requestDeviceInfo", new StandardMessageCodec());
                if (api != null) {
                    channel.setMessageHandler(
                            (Object message, BasicMessageChannel.Reply<Object> reply) -> {
                                // A new map per message; it ends up holding either "result" or
                                // "error".
                                Map<Object, Object> wrapped = new HashMap<>();
                                // Catches what fromMap or the api method throw while running here,
                                // Error included, and answers with it so that Flutter does not
                                // wait forever.
                                try {
                                    api.requestDeviceInfo(RequestDeviceInfoAgreementBean.fromMap((Map<String, Object>) message), result -> {
                                        wrapped.put("result", result.toMap());
                                        reply.reply(wrapped);
                                    });
                                } catch (Error | RuntimeException exception) {
                                    wrapped.put("error", wrapError(exception));
                                    reply.reply(wrapped);
                                }
                            });
                } else {
                    // Passing a null api removes the handlers; this is how the API is detached
                    // from a messenger.
                    channel.setMessageHandler(null);
                }
            }
            {
                BasicMessageChannel<Object> channel =
                        new BasicMessageChannel<>(binaryMessenger, "dev.flutter.pigeon.FlutterDeviceControlApi.requestGroupInfo", new StandardMessageCodec());
                if (api != null) {
                    channel.setMessageHandler(
                            (Object message, BasicMessageChannel.Reply<Object> reply) -> {
                                Map<Object, Object> wrapped = new HashMap<>();
                                try {
                                    api.requestGroupInfo(RequestGroupInfoAgreementBean.fromMap((Map<String, Object>) message), result -> {
                                        wrapped.put("result", result.toMap());
                                        reply.reply(wrapped);
                                    });
                                } catch (Error | RuntimeException exception) {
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
                        new BasicMessageChannel<>(binaryMessenger, "dev.flutter.pigeon.FlutterDeviceControlApi.pushCommand", new StandardMessageCodec());
                if (api != null) {
                    channel.setMessageHandler(
                            (Object message, BasicMessageChannel.Reply<Object> reply) -> {
                                Map<Object, Object> wrapped = new HashMap<>();
                                try {
                                    // Here the message must be a map with controlId and cmd,
                                    // unlike the empty request beans above.
                                    api.pushCommand(CommInfo.fromMap((Map<String, Object>) message), result -> {
                                        wrapped.put("result", result.toMap());
                                        reply.reply(wrapped);
                                    });
                                } catch (Error | RuntimeException exception) {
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
                        new BasicMessageChannel<>(binaryMessenger, "dev.flutter.pigeon.FlutterDeviceControlApi.pushCommandList", new StandardMessageCodec());
                if (api != null) {
                    channel.setMessageHandler(
                            (Object message, BasicMessageChannel.Reply<Object> reply) -> {
                                Map<Object, Object> wrapped = new HashMap<>();
                                try {
                                    // The decoded list may be null when Flutter sent no "commands"
                                    // key.
                                    api.pushCommandList(CommandList.fromMap((Map<String, Object>) message), result -> {
                                        wrapped.put("result", result.toMap());
                                        reply.reply(wrapped);
                                    });
                                } catch (Error | RuntimeException exception) {
                                    wrapped.put("error", wrapError(exception));
                                    reply.reply(wrapped);
                                }
                            });
                } else {
                    channel.setMessageHandler(null);
                }
            }
        }
    }

    /** Generated class from Pigeon that represents Flutter messages that can be called from Java. */
    public static class NativeDeviceControlCallbackApi {
        /**
         * Every call builds a fresh channel on this messenger, so no channel object is kept
         * between calls.
         */
        private final BinaryMessenger binaryMessenger;

        public NativeDeviceControlCallbackApi(BinaryMessenger argBinaryMessenger) {
            this.binaryMessenger = argBinaryMessenger;
        }

        /** Public interface for sending reply. */
        public interface Reply<T> {
            void reply(T reply);
        }

        /**
         * Sends the update map and calls callback with null once Flutter answers. What Flutter
         * replied is not read, and agreementArg must be non-null because toMap is called on it.
         */
        public void onDeviceUpdate(DeviceStateUpdateAgreementBean agreementArg, Reply<Void> callback) {
            BasicMessageChannel<Object> channel =
                    new BasicMessageChannel<>(binaryMessenger, "dev.flutter.pigeon.NativeDeviceControlCallbackApi.onDeviceUpdate", new StandardMessageCodec());
            channel.send(agreementArg.toMap(), channelReply -> callback.reply(null));
        }

        public void onReceiveDeviceResponse(DeviceResponseAgreementBean agreementArg, Reply<Void> callback) {
            BasicMessageChannel<Object> channel =
                    new BasicMessageChannel<>(binaryMessenger, "dev.flutter.pigeon.NativeDeviceControlCallbackApi.onReceiveDeviceResponse", new StandardMessageCodec());
            // Same flow as onDeviceUpdate, on the response channel.
            channel.send(agreementArg.toMap(), channelReply -> callback.reply(null));
        }
    }
}
