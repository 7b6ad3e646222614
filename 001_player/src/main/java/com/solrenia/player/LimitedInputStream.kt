/*
 * Reads from a RandomAccessFile already positioned at a range start, stops after the given byte
 * count, and closes the file when closed.
 */
package com.solrenia.player

import java.io.InputStream
import java.io.RandomAccessFile

/**
 * InputStream limitado a N bytes para servir Range requests desde caché.
 */
internal class LimitedInputStream(
    private val raf: RandomAccessFile,
    private var remaining: Long
) : InputStream() {
    override fun read(): Int {
        if (remaining <= 0) return -1
        val b = raf.read()
        if (b >= 0) remaining--
        return b
    }
    override fun read(b: ByteArray, off: Int, len: Int): Int {
        if (remaining <= 0) return -1
        // With 100 bytes remaining, a request for 8192 reads at most 100.
        val toRead = len.toLong().coerceAtMost(remaining).toInt()
        val n = raf.read(b, off, toRead)
        if (n > 0) remaining -= n
        return n
    }
    override fun close() { raf.close() }
}
