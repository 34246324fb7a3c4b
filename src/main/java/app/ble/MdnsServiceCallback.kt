/*
 * Wraps a ChipMdnsCallback together with the context id and sequence number it must be answered
 * with, and forwards one browse or resolve result to it. Before forwarding, both handlers remove
 * serviceId from NsdHandler's pending callbacks, so the pending entry is dropped whichever result
 * arrives.
 */
package app.ble

import chip.platform.ChipMdnsCallback

class MdnsServiceCallback(
  private val serviceId: String,
  private val contextId: Long,
  private val sequenceNumber: Long,
  private val callback: ChipMdnsCallback,
) {
  fun handleBrowse(services: Array<String>?, serviceName: String?) {
    NsdHandler.pendingCallbacks().remove(serviceId)
    callback.handleServiceBrowse(services, serviceName, contextId, sequenceNumber)
  }

  fun handleResolve(
    instanceName: String,
    serviceType: String,
    hostName: String,
    address: String,
    port: Int,
    txtRecords: Map<String, ByteArray>?,
  ) {
    NsdHandler.pendingCallbacks().remove(serviceId)
    callback.handleServiceResolve(
      instanceName,
      serviceType,
      hostName,
      address,
      port,
      txtRecords,
      contextId,
      sequenceNumber,
    )
  }
}
