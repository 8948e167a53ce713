package com.elvodex.hvfan.ble

/** Writes the wake bytes and flushes. */
internal class SendWakeSequenceTask(
    private val outStream: java.io.OutputStream,
    private val wakeBytes: ByteArray,
) {
    suspend fun execute() {
        outStream.write(wakeBytes)
        // Flush so the wake bytes go out immediately, not held buffered.
        outStream.flush()
    }
}
