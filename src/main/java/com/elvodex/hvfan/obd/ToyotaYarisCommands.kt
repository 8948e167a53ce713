/*
 * Builds the request strings sent to the adapter: the ELM327 setup list, a bus check, UDS reads by
 * DID and the fan DID's input-output controls. All are hex text without spaces, except for the
 * gateway's "40 " prefix.
 */
package com.elvodex.hvfan.obd

/** ELM327 and UDS requests sent to the Yaris Hybrid's ECUs. */
object ToyotaYarisCommands {
    val CANDIDATE_DIDS_METER_REVERSE_BEEP = listOf("01AC")
    val CANDIDATE_DIDS_METER_SEATBELT = listOf("01A0")

    /** Reset, echo, linefeeds, spaces and headers off, protocol ISO 15765-4 CAN 11 bit 500 kbaud. */
    val ELM_INIT = listOf("ATZ", "ATE0", "ATL0", "ATS0", "ATH0", "ATSP6")

    /** OBD mode 01 PID 00 to the functional address: any answer means the CAN bus is up. */
    const val CAN_CHECK = "0100"
    const val HEADER_HYBRID = "7E2"
    const val DID_BATTERY_TEMPERATURE = "1F9A"
    const val DID_BATTERY_FAN = "0F81"
    const val MAX_FAN_LEVEL = 6

    /**
     * ReadDataByIdentifier: "1F9A" gives "221F9A". buildFanControl(3) gives "2F0F810303", with the
     * level as two hex digits.
     */
    fun buildUdsRead(did: String) = "22$did"

    /** The body ECU sits behind the gateway, reached with the "40" sub-address first. */
    fun buildGatewayUdsRead(did: String, prefix: Boolean) = if (prefix) "40 ${buildUdsRead(did)}" else buildUdsRead(did)

    /** InputOutputControlByIdentifier, shortTermAdjustment to the given level. */
    fun buildFanControl(level: Int) = "2F${DID_BATTERY_FAN}03%02X".format(level)

    /** InputOutputControlByIdentifier, returnControlToECU. */
    const val FAN_RETURN_CONTROL = "2F${DID_BATTERY_FAN}00"
}
