/*
 * Reads ELM327 reply text. cleanResponse drops echo, prompt and empty lines, so "ATE0\rOK\r\r>"
 * becomes "OK". The UDS checks remove spaces and uppercase first, so "40 7f 22 31" gives
 * UdsNrc("22", "31").
 */
package com.elvodex.hvfan.obd

/** Reading of ELM327 replies and of the UDS (ISO 14229) messages inside them. */
object Elm327Protocol {

    /** A negative response "7F sid nrc". */
    data class UdsNrc(val service: String, val nrc: String)

    // An optional extended address byte (the gateway's 40) may stand before the 7F.
    private val NRC_REGEX = Regex("^(?:40)?7F([0-9A-F]{2})([0-9A-F]{2})")

    /**
     * Drops the echo of AT commands (sent before ATE0), "SEARCHING...", the '>' prompt and the
     * line breaks; the reply lines are kept, joined by a space.
     */
    fun cleanResponse(raw: String): String = raw.replace("SEARCHING...", "").replace(">", "")
        .split('\r', '\n')
        .map { it.trim() }
        .filter { it.isNotEmpty() && !it.startsWith("AT") }
        .joinToString(" ")

    /**
     * A positive reply is hex text whose first byte is the request's service + 0x40 (any service
     * but 7F when none is given); 7F, NO DATA and ELM327 errors are not.
     */
    fun isUdsPositiveResponse(response: String, service: String? = null): Boolean {
        val hex = response.replace(" ", "").uppercase()
        // A reply that is too short, negative or not hex fails: "NO DATA" becomes "NODATA", which
        // holds non-hex letters.
        if (hex.length < 2 || hex.startsWith("7F") || !hex.all { it in '0'..'9' || it in 'A'..'F' }) return false
        // Service "22" expects 0x22 + 0x40 = 0x62, so "62 1F 9A 40" passes. A service that is not
        // hex text makes toInt throw.
        return service == null || hex.startsWith("%02X".format(service.toInt(16) + 0x40))
    }

    /** The service and NRC of a negative response, else null. */
    fun extractUdsNrc(response: String): UdsNrc? =
        NRC_REGEX.find(response.replace(" ", "").uppercase())?.let { UdsNrc(it.groupValues[1], it.groupValues[2]) }
}
