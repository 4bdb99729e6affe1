/*
 * Stand-in for the device's microphone, for tests and the launcher: Robolectric's ShadowAudioRecord
 * asks this source for the samples that AudioInput reads. It plays the given samples (from a mono
 * 48 kHz WAV file, 16-bit or float) no faster than real time, as a microphone delivers them, and
 * silence after them or when none are given.
 */
package com.quareto.gigtuner

import android.media.AudioRecord
import org.robolectric.shadows.ShadowAudioRecord
import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.WeakHashMap

class WavMicrophone(private val samples: FloatArray = FloatArray(0)) : ShadowAudioRecord.AudioRecordSource {
    private var position = 0L
    private var startNanos = 0L

    /**
     * isBlocking is ignored, so every read sleeps until its samples are due. This differs from
     * AudioRecord, where a READ_NON_BLOCKING read returns at once with whatever is buffered.
     */
    override fun readInFloatArray(audioData: FloatArray, offsetInFloats: Int, sizeInFloats: Int, isBlocking: Boolean): Int {
        if (startNanos == 0L) startNanos = System.nanoTime()
        val dueNanos = startNanos + (position + sizeInFloats) * 1_000_000_000L / SAMPLE_RATE
        val waitNanos = dueNanos - System.nanoTime()
        if (waitNanos > 0) {
            try {
                Thread.sleep(waitNanos / 1_000_000, (waitNanos % 1_000_000).toInt())
            } catch (interrupted: InterruptedException) {
                return 0
            }
        }
        for (i in 0 until sizeInFloats) {
            audioData[offsetInFloats + i] = if (position < samples.size) samples[position.toInt()] else 0f
            position++
        }
        return sizeInFloats
    }

    companion object {
        const val SAMPLE_RATE = 48_000

        /**
         * Every AudioRecord made from now on hears these samples from their start. Robolectric asks
         * for the source on each read, so each recorder keeps its own.
         */
        fun install(samples: FloatArray = FloatArray(0)) {
            val sources = WeakHashMap<AudioRecord, WavMicrophone>()
            ShadowAudioRecord.setSourceProvider { record ->
                synchronized(sources) { sources.getOrPut(record) { WavMicrophone(samples) } }
            }
        }

        /** Reads a mono 48 kHz WAV file of 16-bit integer or 32-bit float samples. */
        fun readWav(file: File): FloatArray {
            val bytes = ByteBuffer.wrap(file.readBytes()).order(ByteOrder.LITTLE_ENDIAN)
            require(bytes.getInt(0) == 0x46464952 && bytes.getInt(8) == 0x45564157) { "$file is not a WAV file" }
            var format = 0
            var bits = 0
            var offset = 12
            while (offset + 8 <= bytes.limit()) {
                val id = bytes.getInt(offset)
                val size = bytes.getInt(offset + 4)
                val body = offset + 8
                if (id == 0x20746d66) { // "fmt "
                    format = bytes.getShort(body).toInt()
                    val channels = bytes.getShort(body + 2).toInt()
                    val rate = bytes.getInt(body + 4)
                    bits = bytes.getShort(body + 14).toInt()
                    if (format == 0xFFFE) format = bytes.getShort(body + 24).toInt() // extensible
                    require(channels == 1 && rate == SAMPLE_RATE) { "$file must be mono at $SAMPLE_RATE Hz" }
                } else if (id == 0x61746164) { // "data"
                    val count = minOf(size, bytes.limit() - body) / (bits / 8)
                    return when {
                        format == 1 && bits == 16 -> FloatArray(count) { bytes.getShort(body + it * 2) / 32768f }
                        format == 3 && bits == 32 -> FloatArray(count) { bytes.getFloat(body + it * 4) }
                        else -> throw IllegalArgumentException("$file must hold 16-bit or float samples")
                    }
                }
                offset = body + size + (size and 1)
            }
            throw IllegalArgumentException("$file has no data")
        }
    }
}
