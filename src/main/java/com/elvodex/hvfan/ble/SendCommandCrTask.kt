package com.elvodex.hvfan.ble

/** Writes a carriage return and flushes. */
internal class SendCommandCrTask(
    private val outStream: java.io.OutputStream,
) {
    suspend fun execute() {
        // In US-ASCII the carriage return encodes as exactly one byte.
        outStream.write("\r".toByteArray(Charsets.US_ASCII))
        outStream.flush()
    }
}
