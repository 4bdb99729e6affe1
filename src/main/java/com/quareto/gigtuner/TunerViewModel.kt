/*
 * Turns microphone frames into tuner readings and keeps all tuner, setlist and custom-tuning state
 * for the UI in one `MutableStateFlow`, which is exposed read-only. `AudioInput` pushes each frame
 * into `consumeAudio`. In chord mode, a small onset state machine first gathers a whole strum, and
 * `consumeGuidedChord` then fills one string slot at a time. In the other modes, a frequency
 * window is chosen and the pitch estimate passes through `consumePitch`, which debounces it and
 * counts stable frames. Every configuration change goes through `updateConfiguration`, which
 * clears readings and detection counters before persisting. Setlists and custom tunings are
 * written to `TunerStorage` before the state is updated.
 */
package com.quareto.gigtuner

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import kotlin.math.abs
import kotlin.math.log2
import kotlin.math.max
import kotlin.math.min
import kotlin.math.pow
import kotlin.math.roundToInt
import kotlin.math.sqrt
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class TunerViewModel(application: Application) : AndroidViewModel(application) {
    private val storage = TunerStorage(application)
    /**
     * Custom tunings are appended after the `Tuning.common` entries, so `Tuning.common.first()`,
     * which `applySong` falls back to, is always a built-in tuning.
     */
    private val initialTunings = Tuning.common + storage.loadCustomTunings()
    private val mutableState = MutableStateFlow(
        TunerUiState(
            configuration = storage.loadConfiguration(initialTunings),
            tunings = initialTunings,
            setlists = storage.loadSetlists()
        )
    )
    val state = mutableState.asStateFlow()

    /**
     * `AudioInput` gets two callbacks: `consumeAudio` receives each frame with its sample rate,
     * and `audioFailed` receives start or read errors.
     */
    private val input = AudioInput(::consumeAudio, ::audioFailed)

    /**
     * Counts consecutive guided frames on the same string that are within tolerance and at least
     * 0.82 confident; once it reaches 4, the string is marked tuned.
     */
    private var stableFrameCount = 0
    private var lastTargetId: Int? = null
    /**
     * A chromatic note is shown only after the same MIDI number arrives in two consecutive
     * accepted frames; this pair holds the candidate and its count.
     */
    private var pendingChromaticMidi: Int? = null
    private var pendingChromaticCount = 0
    private var pendingChordName: String? = null
    private var pendingChordCount = 0
    private var clearPitchJob: Job? = null
    private var clearChordJob: Job? = null
    private var chordCaptureBuffer = FloatArray(0)
    private var chordPreRoll = FloatArray(0)
    private var chordCaptureState = ChordCaptureState.WAITING_FOR_ATTACK
    /**
     * Running noise-floor estimate for chord onsets, starting at 0.002; it adapts only while
     * waiting for an attack.
     */
    private var chordNoiseFloor = 0.002f
    private var previousChordRms = 0f
    private var chordQuietFrameCount = 0

    /**
     * States cycle WAITING_FOR_ATTACK to CAPTURING on an onset, then to WAITING_FOR_SILENCE once
     * an event is emitted. After four quiet frames they return to WAITING_FOR_ATTACK, or go
     * straight to CAPTURING on a new attack while strings remain.
     */
    private enum class ChordCaptureState {
        WAITING_FOR_ATTACK,
        CAPTURING,
        WAITING_FOR_SILENCE,
    }

    fun startListening(hasPermission: Boolean) {
        if (!hasPermission) {
            mutableState.update { it.copy(inputState = InputState.DENIED) }
            return
        }
        // Returning here keeps an already running input from being started a second time.
        if (mutableState.value.inputState == InputState.LIVE) return
        mutableState.update { it.copy(inputState = InputState.STARTING) }
        input.start()
        // A failed start has already reported ERROR through audioFailed, which stays.
        mutableState.update { if (it.inputState == InputState.STARTING) it.copy(inputState = InputState.LIVE) else it }
    }

    /**
     * Clearing pitch and chord keeps a stale reading from showing after the microphone stops.
     */
    fun stopListening() {
        input.stop()
        mutableState.update { it.copy(inputState = InputState.READY, pitch = null, chord = null) }
    }

    fun permissionDenied() {
        mutableState.update { it.copy(inputState = InputState.DENIED) }
    }

    /**
     * Picking a tuning always switches to guided mode, and through `updateConfiguration` it also
     * wipes tuned marks and guided chord progress.
     */
    fun chooseTuning(tuning: Tuning) {
        updateConfiguration {
            it.copy(tuning = tuning, mode = TunerMode.GUIDED, selectedString = null)
        }
    }

    fun setChordReferenceTuning(tuning: Tuning) {
        updateConfiguration {
            it.copy(tuning = tuning, mode = TunerMode.CHORD, selectedString = null)
        }
    }

    fun setMode(mode: TunerMode) {
        updateConfiguration { it.copy(mode = mode, selectedString = null) }
    }

    /**
     * The selection is not persisted. Null makes every string of the tuning a candidate in
     * `consumeAudio`; a position narrows the candidates to that string.
     */
    fun selectString(position: Int?) {
        updateConfiguration(persist = false) { it.copy(selectedString = position) }
    }

    /**
     * Clamped to 0..12, so 15 becomes 12.
     */
    fun setCapo(capo: Int) {
        updateConfiguration { it.copy(capo = capo.coerceIn(0, 12)) }
    }

    fun setConcertA(value: Int) {
        updateConfiguration { it.copy(concertA = value.coerceIn(432, 446).toDouble()) }
    }

    fun setTolerance(value: Int) {
        updateConfiguration { it.copy(tolerance = value.coerceIn(1, 10).toDouble()) }
    }

    /**
     * Three-way toggle: a captured slot is cleared, a skipped string is unskipped, and an empty
     * string becomes skipped. Clearing or unskipping pulls the cursor back to that string if it is
     * earlier. Skipping the string under the cursor advances the cursor. Example: cursor 2, slot 3
     * captured, toggle 2 gives skipped {2} and cursor 4.
     */
    fun toggleGuidedChordString(index: Int) {
        val current = mutableState.value
        // Ignored outside chord mode or for indices other than the six slots.
        if (current.configuration.mode != TunerMode.CHORD || index !in 0..5) return
        val slots = current.guidedChordSlots.toMutableList()
        val skipped = current.skippedGuidedChordIndices.toMutableSet()
        var nextIndex = current.guidedChordIndex
        when {
            slots[index] != null -> {
                slots[index] = null
                skipped.remove(index)
                nextIndex = minOf(nextIndex, index)
            }
            index in skipped -> {
                skipped.remove(index)
                nextIndex = minOf(nextIndex, index)
            }
            else -> {
                skipped += index
                if (index == nextIndex) nextIndex = nextPendingIndex(index + 1, slots, skipped)
            }
        }
        // Drops any half-gathered strum so it is not credited to the string the cursor now points
        // at.
        resetChordCapture()
        // Cursor value 6 means every string is captured or skipped, so the chord is identified
        // from the captured notes; otherwise any shown chord is cleared.
        val chord = if (nextIndex == 6) {
            ChordDetector.identify(slots.mapNotNull { it?.midiNote })
        } else null
        mutableState.update {
            it.copy(
                chord = chord,
                skippedGuidedChordIndices = skipped,
                guidedChordSlots = slots,
                guidedChordIndex = nextIndex,
            )
        }
    }

    /**
     * Keeps skips but empties all captures, so the cursor lands on the first non-skipped string;
     * with skipped {0} it starts at 1.
     */
    fun resetGuidedChordScan() {
        val skipped = mutableState.value.skippedGuidedChordIndices
        val slots = MutableList<CapturedChordNote?>(6) { null }
        val nextIndex = nextPendingIndex(0, slots, skipped)
        resetChordCapture()
        mutableState.update { it.copy(chord = null, guidedChordSlots = slots, guidedChordIndex = nextIndex) }
    }

    /**
     * A no-op when nothing is skipped; otherwise the cursor returns to the first string while
     * captured slots stay in place.
     */
    fun clearGuidedChordSkips() {
        if (mutableState.value.skippedGuidedChordIndices.isEmpty()) return
        resetChordCapture()
        mutableState.update {
            it.copy(chord = null, skippedGuidedChordIndices = emptySet(), guidedChordIndex = 0)
        }
    }

    /**
     * Needs a non-blank name and exactly six notes. The list is stored, then the state is updated,
     * and `chooseTuning` then switches to the new tuning and persists that choice.
     */
    fun saveCustomTuning(name: String, midiNotes: List<Int>) {
        if (name.isBlank() || midiNotes.size != 6) return
        val tuning = Tuning.custom(name.trim(), midiNotes)
        val tunings = mutableState.value.tunings + tuning
        storage.saveCustomTunings(tunings)
        mutableState.update { it.copy(tunings = tunings) }
        chooseTuning(tuning)
    }

    /**
     * Returns the new setlist's id, or null for a blank or whitespace-only name without saving
     * anything.
     */
    fun createSetlist(name: String): String? {
        val cleaned = name.trim()
        if (cleaned.isEmpty()) return null
        val setlist = Setlist(name = cleaned)
        saveSetlists(mutableState.value.setlists + setlist)
        return setlist.id
    }

    /**
     * Saves only in guided mode and only with a non-blank name. It records the current tuning id
     * and capo, not the string readings.
     */
    fun saveSong(name: String, note: String, setlistId: String?, newSetlistName: String = ""): Boolean {
        val configuration = state.value.configuration
        if (name.isBlank() || configuration.mode != TunerMode.GUIDED) return false
        // With no `setlistId`, a new setlist is made from `newSetlistName`. If that name is blank,
        // `createSetlist` returns null and the method returns false without saving.
        val targetId = setlistId ?: createSetlist(newSetlistName) ?: return false
        val song = SavedSong(
            name = name.trim(),
            note = note.trim(),
            tuningId = configuration.tuning.id,
            capo = configuration.capo,
        )
        val updated = mutableState.value.setlists.map { setlist ->
            if (setlist.id == targetId) setlist.copy(songs = setlist.songs + song) else setlist
        }
        saveSetlists(updated)
        return true
    }

    /**
     * Unknown setlist or song ids leave the list unchanged, but it is still stored.
     */
    fun deleteSong(setlistId: String, songId: String) {
        val updated = mutableState.value.setlists.map { setlist ->
            if (setlist.id == setlistId) {
                setlist.copy(songs = setlist.songs.filterNot { it.id == songId })
            } else setlist
        }
        saveSetlists(updated)
    }

    /**
     * A song whose tuning is no longer in the list falls back to the first built-in tuning instead
     * of failing.
     */
    fun applySong(song: SavedSong) {
        val tuning = state.value.tunings.firstOrNull { it.id == song.tuningId } ?: Tuning.common.first()
        updateConfiguration {
            it.copy(tuning = tuning, capo = song.capo, mode = TunerMode.GUIDED, selectedString = null)
        }
    }

    /**
     * Unknown ids and empty setlists are ignored. The index is clamped, so 9 in a three-song list
     * becomes 2. `applySong` runs first; its configuration update leaves the stage fields alone,
     * so they survive.
     */
    fun beginStage(setlistId: String, index: Int = 0) {
        val setlist = state.value.setlists.firstOrNull { it.id == setlistId } ?: return
        if (setlist.songs.isEmpty()) return
        val safeIndex = index.coerceIn(0, setlist.songs.lastIndex)
        applySong(setlist.songs[safeIndex])
        mutableState.update { it.copy(stageSetlistId = setlistId, stageSongIndex = safeIndex) }
    }

    /**
     * Does nothing unless a stage setlist is active and still exists. Example: index 2, offset +1,
     * three songs gives 2 again.
     */
    fun moveStage(offset: Int) {
        val current = state.value
        val setlist = current.setlists.firstOrNull { it.id == current.stageSetlistId } ?: return
        // Stepping past either end stays on the first or last song; a setlist emptied on stage
        // gives 0, which beginStage ignores.
        val nextIndex = (current.stageSongIndex + offset).coerceIn(0, max(0, setlist.songs.lastIndex))
        beginStage(setlist.id, nextIndex)
    }

    /**
     * Only the setlist id is cleared; `stageSongIndex` keeps its old value.
     */
    fun endStage() {
        mutableState.update { it.copy(stageSetlistId = null) }
    }

    /**
     * The transform sees the configuration as it was before this call. Every change clears pitch,
     * chord, tuned marks and guided chord progress, then persists unless `persist` is false.
     */
    private fun updateConfiguration(
        persist: Boolean = true,
        transform: (TunerConfiguration) -> TunerConfiguration,
    ) {
        val updated = transform(mutableState.value.configuration)
        // Resetting before the state update keeps counters, pending clear jobs and partial
        // captures from the old configuration out of the new one.
        resetDetection()
        mutableState.update {
            it.copy(
                configuration = updated,
                pitch = null,
                chord = null,
                tunedStringIds = emptySet(),
                guidedChordSlots = List(6) { null },
                skippedGuidedChordIndices = emptySet(),
                guidedChordIndex = 0,
            )
        }
        if (persist) storage.saveConfiguration(updated)
    }

    /**
     * Storage is written first, then the in-memory list is replaced.
     */
    private fun saveSetlists(setlists: List<Setlist>) {
        storage.saveSetlists(setlists)
        mutableState.update { it.copy(setlists = setlists) }
    }

    /**
     * One configuration snapshot is read per frame, so the range, targets and checks all use the
     * same settings.
     */
    private fun consumeAudio(samples: FloatArray, sampleRate: Double) {
        val snapshot = mutableState.value.configuration
        if (snapshot.mode == TunerMode.CHORD) {
            // Chord mode returns on every frame until the capture state machine hands back a
            // complete strum.
            val captured = captureChordEvent(samples, sampleRate) ?: return
            consumeGuidedChord(captured, sampleRate, snapshot)
            return
        }
        // Leaving chord mode discards any partial chord capture.
        resetChordCapture()
        val physicalTargets = snapshot.selectedString
            ?.let { selected -> snapshot.tuning.strings.filter { it.position == selected } }
            ?: snapshot.tuning.strings
        // Chromatic mode uses a fixed 40–1400 Hz window. A selected string searches from half to
        // double its frequency, clamped to 30–1600 Hz (110 Hz gives 55–220 Hz). Otherwise the
        // window spans the strings with margins: strings from 82.41 to 329.63 Hz give about
        // 67.58–388.96 Hz.
        val range: ClosedFloatingPointRange<Double> = when {
            snapshot.mode == TunerMode.CHROMATIC -> 40.0..1400.0
            snapshot.selectedString != null -> {
                val frequency = physicalTargets.first().frequency(snapshot.concertA, snapshot.capo)
                max(30.0, frequency * 0.5)..min(1600.0, frequency * 2.0)
            }
            else -> {
                val all = physicalTargets.map { it.frequency(snapshot.concertA, snapshot.capo) }
                all.min() * 0.82..all.max() * 1.18
            }
        }
        consumePitch(PitchDetector.estimate(samples, sampleRate, range), snapshot, physicalTargets)
    }

    private fun consumePitch(
        estimate: PitchEstimate?,
        snapshot: TunerConfiguration,
        physicalTargets: List<StringTarget>,
    ) {
        // With no estimate, the last reading is kept briefly by `lingerPitch` rather than cleared
        // at once.
        if (estimate == null) {
            lingerPitch()
            return
        }
        // Drops the result if the configuration changed while the frame was being analysed, since
        // the counters were already reset for the new one.
        if (snapshot != state.value.configuration) return

        val result = if (snapshot.mode == TunerMode.CHROMATIC) {
            if (estimate.confidence < 0.72) {
                lingerPitch()
                return
            }
            // Nearest equal-tempered note: at concertA 440, 440 Hz gives 69, 220 Hz gives 57, and
            // 261.63 Hz gives 60.
            val nearestMidi = (69 + 12 * log2(estimate.frequency / snapshot.concertA)).roundToInt()
            if (nearestMidi !in 12..119) {
                lingerPitch()
                return
            }
            // The first frame of a new note only arms the candidate and returns without updating
            // the display or starting a linger.
            if (pendingChromaticMidi == nearestMidi) pendingChromaticCount += 1
            else {
                pendingChromaticMidi = nearestMidi
                pendingChromaticCount = 1
            }
            if (pendingChromaticCount < 2) return
            val nearest = StringTarget.fromMidi(nearestMidi)
            val targetFrequency = snapshot.concertA * 2.0.pow((nearestMidi - 69) / 12.0)
            PitchResult(estimate.frequency, estimate.confidence, nearest, targetFrequency, cents(estimate.frequency, targetFrequency), nearest)
        } else {
            // The closest string is the one with the smallest absolute cents offset from its open
            // frequency with the capo applied.
            val physical = physicalTargets.minByOrNull { target ->
                abs(cents(estimate.frequency, target.frequency(snapshot.concertA, snapshot.capo)))
            } ?: return
            val targetFrequency = physical.frequency(snapshot.concertA, snapshot.capo)
            val detectedCents = cents(estimate.frequency, targetFrequency)
            // Without a selected string, readings 125 cents or more from every string are treated
            // as belonging to none. A selected string shows any offset.
            if (snapshot.selectedString == null && abs(detectedCents) >= 125.0) {
                lingerPitch()
                return
            }
            val detectedMidi = (69 + 12 * log2(estimate.frequency / snapshot.concertA)).roundToInt()
            if (detectedMidi !in 12..119) {
                lingerPitch()
                return
            }
            val physicalPosition = physical.position
            // The target shown is what the string sounds with the capo, for example open MIDI 40
            // with capo 2 gives 42.
            val sounding = StringTarget.fromMidi(physical.midiNote + snapshot.capo, physicalPosition)
            // The count reaches 4 only on the fourth qualifying frame after the string first
            // became the target. A different string, a reading outside tolerance or low confidence
            // restarts it at 0.
            stableFrameCount =
                if (lastTargetId == physical.id && abs(detectedCents) <= snapshot.tolerance && estimate.confidence >= 0.82) {
                    stableFrameCount + 1
                } else 0
            lastTargetId = physical.id
            PitchResult(
                estimate.frequency,
                estimate.confidence,
                sounding,
                targetFrequency,
                detectedCents,
                StringTarget.fromMidi(detectedMidi, physicalPosition),
            )
        }

        // A fresh reading cancels any pending clear, so the display does not blank mid-tune.
        clearPitchJob?.cancel()
        clearPitchJob = null
        mutableState.update {
            // Only guided mode marks strings tuned. The set ignores repeats, and marks stay until
            // the next configuration change.
            val tuned = if (snapshot.mode == TunerMode.GUIDED && stableFrameCount >= 4) {
                it.tunedStringIds + (lastTargetId ?: -1)
            } else {
                it.tunedStringIds
            }
            it.copy(pitch = result, chord = null, tunedStringIds = tuned)
        }
    }

    /**
     * Reads the strum only for the string under the cursor, searching from its open note to one
     * octave up (frets 0–12 above the capo). Open MIDI 40 at 440 gives 82.41–164.81 Hz.
     */
    private fun consumeGuidedChord(samples: FloatArray, sampleRate: Double, snapshot: TunerConfiguration) {
        val current = mutableState.value
        val index = current.guidedChordIndex
        if (snapshot != current.configuration || index !in 0..5) return
        val strings = snapshot.tuning.strings
        val openMidi = strings[index].midiNote + snapshot.capo
        val openFrequency = snapshot.concertA * 2.0.pow((openMidi - 69.0) / 12.0)
        val upperFrequency = snapshot.concertA * 2.0.pow((openMidi + 12.0 - 69.0) / 12.0)
        val estimate = PitchDetector.estimate(samples, sampleRate, openFrequency..upperFrequency)
            ?: return
        if (estimate.confidence < 0.55) return
        val midi = (69 + 12 * log2(estimate.frequency / snapshot.concertA)).roundToInt()
        if (midi !in openMidi..(openMidi + 12)) return
        val nearestFrequency = snapshot.concertA * 2.0.pow((midi - 69) / 12.0)
        val detectedCents = cents(estimate.frequency, nearestFrequency)
        // Notes more than 48 cents from the nearest semitone are rejected as unclear.
        if (abs(detectedCents) > 48.0) return
        val fret = midi - openMidi
        if (!isPlausibleGuidedChordFret(fret, index, snapshot, current.guidedChordSlots)) return

        // Flat names are used when any string of the tuning is named with a flat.
        val preferFlats = strings.any { "♭" in it.noteName }
        val names = if (preferFlats) {
            listOf("C", "D♭", "D", "E♭", "E", "F", "G♭", "G", "A♭", "A", "B♭", "B")
        } else {
            listOf("C", "C♯", "D", "D♯", "E", "F", "F♯", "G", "G♯", "A", "A♯", "B")
        }
        // Index 0 is reported as string 6. The name comes from the pitch class and octave: MIDI 40
        // gives "E" and 40/12−1 = 2, so E2.
        val captured = CapturedChordNote(
            stringNumber = 6 - index,
            midiNote = midi,
            name = names[midi.mod(12)] + (midi / 12 - 1),
            frequency = estimate.frequency,
            cents = detectedCents,
            confidence = estimate.confidence,
        )
        val slots = current.guidedChordSlots.toMutableList()
        slots[index] = captured
        // The cursor moves past captured and skipped strings; a value of 6 means the scan is
        // complete.
        val next = nextPendingIndex(index + 1, slots, current.skippedGuidedChordIndices)
        val chord = if (next == 6) ChordDetector.identify(slots.mapNotNull { it?.midiNote }) else null
        mutableState.update {
            it.copy(
                pitch = null,
                chord = chord,
                guidedChordSlots = slots,
                guidedChordIndex = next,
            )
        }
    }

    /**
     * Checks the candidate fret against frets already captured on earlier strings, each measured
     * from that string's open note plus the capo. Example: earlier frets 0, 3, 2 reject 7, because
     * an open string with fretted notes no higher than 4 rules out frets above 5. They accept 5,
     * which is within 3 of the span 2–3. An open fret is always accepted.
     */
    private fun isPlausibleGuidedChordFret(
        fret: Int,
        index: Int,
        snapshot: TunerConfiguration,
        previousSlots: List<CapturedChordNote?>,
    ): Boolean {
        val previousFrets = previousSlots.take(index).mapIndexedNotNull { stringIndex, note ->
            note?.let { it.midiNote - (snapshot.tuning.strings[stringIndex].midiNote + snapshot.capo) }
        }
        if (previousFrets.isEmpty()) return true

        val fretted = previousFrets.filter { it > 0 }
        if (0 in previousFrets && (fretted.maxOrNull() ?: 0) <= 4 && fret > 5) return false
        if (fret <= 0 || fretted.isEmpty()) return true
        return fret >= fretted.min() - 3 && fret <= fretted.max() + 3
    }

    /**
     * Returns the first index from `start` that is neither captured nor skipped, or 6 when none
     * remain. Slots 0 and 1 captured with skipped {2} gives 3.
     */
    private fun nextPendingIndex(
        start: Int,
        slots: List<CapturedChordNote?>,
        skipped: Set<Int>,
    ): Int {
        var nextIndex = start.coerceAtLeast(0)
        while (nextIndex < 6 && (slots[nextIndex] != null || nextIndex in skipped)) nextIndex += 1
        return nextIndex
    }

    /**
     * RMS is measured after removing the frame's mean, so a DC offset does not look like signal.
     * With the default floor, the attack threshold is 0.009 and the silence threshold 0.006.
     */
    private fun captureChordEvent(samples: FloatArray, sampleRate: Double): FloatArray? {
        if (samples.isEmpty() || sampleRate <= 0.0) return null
        val mean = samples.average().toFloat()
        var sumOfSquares = 0.0
        samples.forEach { sample ->
            val centered = sample - mean
            sumOfSquares += centered * centered
        }
        val rms = sqrt(sumOfSquares / samples.size).toFloat()
        val attackThreshold = max(0.009f, chordNoiseFloor * 4.0f)
        val silenceThreshold = max(0.006f, chordNoiseFloor * 2.5f)
        // An attack also needs a 45% jump over the previous frame, so previous 0.010 against
        // current 0.014 is not an onset because 0.0145 is needed.
        val isAttack = rms >= attackThreshold &&
            rms >= max(previousChordRms * 1.45f, attackThreshold)
        previousChordRms = rms

        if (chordCaptureState == ChordCaptureState.WAITING_FOR_ATTACK && rms < attackThreshold) {
            // A 4% moving average, updated only while idle and below the attack level, so strums
            // do not raise the floor.
            chordNoiseFloor = chordNoiseFloor * 0.96f + rms * 0.04f
        }

        when (chordCaptureState) {
            ChordCaptureState.WAITING_FOR_ATTACK -> {
                // The previous frame is kept as pre-roll, so a capture starts one frame before the
                // detected onset and includes the attack transient.
                val oldPreRoll = chordPreRoll
                chordPreRoll = samples.copyOf()
                if (isAttack) {
                    chordCaptureBuffer = oldPreRoll + samples
                    chordCaptureState = ChordCaptureState.CAPTURING
                    chordQuietFrameCount = 0
                }
            }
            ChordCaptureState.CAPTURING -> {
                chordCaptureBuffer += samples
                // About 0.24 s, clamped to 8192–16384 samples: 48000 Hz gives 11520 and 16000 Hz
                // gives 8192. The event is cut to exactly that length, and extra samples are
                // dropped.
                val targetSamples = min(16384, max(8192, (sampleRate * 0.24).toInt()))
                if (chordCaptureBuffer.size >= targetSamples) {
                    val event = chordCaptureBuffer.copyOf(targetSamples)
                    chordCaptureBuffer = FloatArray(0)
                    chordCaptureState = ChordCaptureState.WAITING_FOR_SILENCE
                    chordQuietFrameCount = 0
                    return event
                }
            }
            ChordCaptureState.WAITING_FOR_SILENCE -> {
                chordPreRoll = samples.copyOf()
                if (isAttack && mutableState.value.guidedChordIndex < 6) {
                    // A new chord can begin before the previous ring-out falls below the
                    // quiet threshold. Start the next capture exactly at that onset.
                    chordCaptureBuffer = samples.copyOf()
                    chordCaptureState = ChordCaptureState.CAPTURING
                    chordQuietFrameCount = 0
                    return null
                }
                // Four consecutive quiet frames re-arm onset detection; any louder frame restarts
                // the count.
                if (rms < silenceThreshold) {
                    chordQuietFrameCount += 1
                    if (chordQuietFrameCount >= 4) {
                        chordCaptureState = ChordCaptureState.WAITING_FOR_ATTACK
                        chordQuietFrameCount = 0
                        previousChordRms = rms
                    }
                } else {
                    chordQuietFrameCount = 0
                }
            }
        }
        return null
    }

    /**
     * Keeps the last pitch visible for 2.5 s after readings stop. Only one clear job runs at a
     * time, and `consumePitch` cancels it on a fresh reading.
     */
    private fun lingerPitch() {
        if (state.value.pitch == null || clearPitchJob != null) return
        clearPitchJob = viewModelScope.launch {
            delay(2_500)
            mutableState.update { it.copy(pitch = null) }
            clearPitchJob = null
        }
    }

    /**
     * Same delayed clear as `lingerPitch`, applied to the chord.
     */
    private fun lingerChord() {
        if (state.value.chord == null || clearChordJob != null) return
        clearChordJob = viewModelScope.launch {
            delay(2_500)
            mutableState.update { it.copy(chord = null) }
            clearChordJob = null
        }
    }

    /**
     * Cancels pending clears and returns every detection counter and the chord capture to their
     * starting values.
     */
    private fun resetDetection() {
        clearPitchJob?.cancel()
        clearPitchJob = null
        clearChordJob?.cancel()
        clearChordJob = null
        resetChordCapture()
        stableFrameCount = 0
        lastTargetId = null
        pendingChromaticMidi = null
        pendingChromaticCount = 0
        pendingChordName = null
        pendingChordCount = 0
    }

    /**
     * Also restores the noise floor to 0.002, so the next chord capture relearns it.
     */
    private fun resetChordCapture() {
        chordCaptureBuffer = FloatArray(0)
        chordPreRoll = FloatArray(0)
        chordCaptureState = ChordCaptureState.WAITING_FOR_ATTACK
        chordNoiseFloor = 0.002f
        previousChordRms = 0f
        chordQuietFrameCount = 0
    }

    /**
     * Only the ERROR state is stored; `startListening` sees it and does not overwrite it with
     * LIVE.
     */
    private fun audioFailed(error: Throwable) {
        mutableState.update { it.copy(inputState = InputState.ERROR) }
    }

    override fun onCleared() {
        input.stop()
        super.onCleared()
    }

    companion object {
        /**
         * Offset in cents, positive when sharp: 441 Hz against 440 Hz is about +3.93, and 466.16
         * Hz against 440 Hz is about +100.
         */
        fun cents(frequency: Double, target: Double): Double = 1_200 * log2(frequency / target)
    }
}
