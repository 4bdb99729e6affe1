package com.quareto.gigtuner

import android.media.AudioFormat
import android.media.AudioRecord
import android.media.MediaRecorder
import android.os.Process
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicReference
import kotlin.math.max

/**
 * Captures mono float audio on one thread and hands only the newest frame to onFrame on a second
 * thread, along with the sample rate.
 */
class AudioInput(
    private val onFrame: (FloatArray, Double) -> Unit,
    private val onError: (Throwable) -> Unit
) {
    @Volatile private var recorder: AudioRecord? = null
    private val running = AtomicBoolean(false)
    private val latestFrame = AtomicReference<FloatArray?>(null)

    private var captureExecutor: ExecutorService = Executors.newSingleThreadExecutor()
    private var analysisExecutor: ExecutorService = Executors.newSingleThreadExecutor()

    private val sampleRate = 48_000

    fun start() {
        // Only the call that flips running from false to true goes on, so a second start while
        // live does nothing.
        if (!running.compareAndSet(false, true)) return

        // stop() shuts both executors down, and a shut-down executor rejects new tasks, so they
        // are rebuilt here.
        if (captureExecutor.isShutdown) {
            captureExecutor = Executors.newSingleThreadExecutor()
        }
        if (analysisExecutor.isShutdown) {
            analysisExecutor = Executors.newSingleThreadExecutor()
        }

        try {
            val channel = AudioFormat.CHANNEL_IN_MONO
            val encoding = AudioFormat.ENCODING_PCM_FLOAT
            val minimum = AudioRecord.getMinBufferSize(sampleRate, channel, encoding)
            // The buffer is twice the platform minimum but never below 16,384.
            val bufferSize = max(minimum * 2, 16_384)
            val audioRecord = AudioRecord(
                MediaRecorder.AudioSource.UNPROCESSED,
                sampleRate,
                channel,
                encoding,
                bufferSize
            )

            recorder = audioRecord
            audioRecord.startRecording()
        } catch (error: Throwable) {
            // A recorder that was made but failed to start is released here.
            recorder?.release()
            recorder = null
            // Clearing the flag lets a later start() try again after a failure.
            running.set(false)
            onError(error)
            return
        }

        captureExecutor.execute {
            Process.setThreadPriority(Process.THREAD_PRIORITY_AUDIO)
            val buffer = FloatArray(4_096)
            while (running.get()) {
                val count = recorder?.read(buffer, 0, buffer.size, AudioRecord.READ_BLOCKING) ?: -1
                if (count > 0) {
                    // Copied because the next read overwrites buffer; a null recorder gives -1 and
                    // nothing is stored.
                    latestFrame.set(buffer.copyOf(count))
                }
            }
        }

        // Only the most recent frame is analysed; older ones are dropped.
        analysisExecutor.execute {
            while (running.get()) {
                val frame = latestFrame.getAndSet(null)
                if (frame != null) {
                    onFrame(frame, sampleRate.toDouble())
                } else {
                    // A short sleep keeps the loop from spinning while no frame is waiting.
                    Thread.sleep(4)
                }
            }
        }
    }

    fun stop() {
        if (!running.compareAndSet(true, false)) return
        // stop() can throw, so release() still runs afterwards.
        runCatching {
            recorder?.stop()
        }
        // The capture thread ends before the recorder is released, so no read runs on a released
        // recorder and no old thread reads the recorder of a later start().
        captureExecutor.shutdownNow()
        captureExecutor.awaitTermination(1, TimeUnit.SECONDS)
        recorder?.release()
        recorder = null
        latestFrame.set(null)

        // The analysis loop ends once running is false; waiting for it means no frame is handed
        // to onFrame after stop() returns.
        analysisExecutor.shutdown()
        analysisExecutor.awaitTermination(1, TimeUnit.SECONDS)
    }
}
