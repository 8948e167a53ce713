package com.elvodex.hvfan.ble

/** Writes the command bytes and flushes. */
internal class SendCommandWriteTask(
    private val outStream: java.io.OutputStream,
    private val cmdBytes: ByteArray,
) {
    suspend fun execute() {
        outStream.write(cmdBytes)
        // Flush so the command bytes leave now rather than staying buffered.
        outStream.flush()
    }
}
