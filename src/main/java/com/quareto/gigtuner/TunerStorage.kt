/*
 * Persists tuner settings, user-defined tunings and setlists in one private SharedPreferences
 * file. Scalar settings are stored as typed entries, and the two lists are stored as JSON array
 * strings. Each load method falls back to defaults or an empty list when data is missing or
 * malformed. Each save replaces the whole stored value and writes asynchronously via apply.
 * loadConfiguration resolves the saved tuning id only against the list passed in, so custom
 * tunings must be included there to be restored.
 */
package com.quareto.gigtuner

import android.content.Context
import android.content.SharedPreferences
import org.json.JSONArray
import org.json.JSONObject

class TunerStorage(context: Context) {
    private val preferences = context.getSharedPreferences("gig_tuner", Context.MODE_PRIVATE)

    fun loadConfiguration(tunings: List<Tuning>): TunerConfiguration {
        val tuningId = preferences.getString(KEY_TUNING, Tuning.common.first().id)
        // If the saved id matches no tuning in the given list, for example a custom tuning that
        // was not passed in, the first common tuning is used.
        val selectedTuning = tunings.firstOrNull { it.id == tuningId } ?: Tuning.common.first()
        // valueOf throws on an unrecognised stored name, and runCatching turns that into GUIDED.
        val mode = runCatching { TunerMode.valueOf(preferences.getString(KEY_MODE, TunerMode.GUIDED.name)!!) }
            .getOrDefault(TunerMode.GUIDED)
        // Clamping happens only on load, not on save, so a stored capo of 15 comes back as 12.
        val capo = preferences.getInt(KEY_CAPO, 0).coerceIn(0, 12)
        // A stored 450 Hz loads as 446.0, and 420 Hz loads as 432.0.
        val concertA = preferences.getFloat(KEY_CONCERT_A, 440f).toDouble().coerceIn(432.0, 446.0)
        val tolerance = preferences.getFloat(KEY_TOLERANCE, 3f).toDouble().coerceIn(1.0, 10.0)
        return TunerConfiguration(selectedTuning, mode, capo, concertA, tolerance)
    }

    fun saveConfiguration(configuration: TunerConfiguration) {
        preferences.edit()
            .putString(KEY_TUNING, configuration.tuning.id)
            .putString(KEY_MODE, configuration.mode.name)
            .putInt(KEY_CAPO, configuration.capo)
            .putFloat(KEY_CONCERT_A, configuration.concertA.toFloat())
            .putFloat(KEY_TOLERANCE, configuration.tolerance.toFloat())
            .apply()
    }

    fun loadCustomTunings(): List<Tuning> {
        return runCatching {
            // runCatching wraps the whole loop, so one malformed entry discards every custom
            // tuning.
            val array = JSONArray(preferences.getString(KEY_CUSTOM_TUNINGS, "[]"))
            (0 until array.length()).map { index ->
                val item = array.getJSONObject(index)
                val midi = item.getJSONArray("midi")
                Tuning(
                    id = item.getString("id"),
                    name = item.getString("name"),
                    strings = (0 until midi.length()).map { StringTarget.fromMidi(midi.getInt(it), it) },
                    isCustom = true
                )
            }.filter { it.strings.size == 6 }
        }.getOrDefault(emptyList())
    }

    fun saveCustomTunings(tunings: List<Tuning>) {
        val array = JSONArray()
        // Only isCustom tunings are written, so built-in tunings in the list are skipped.
        tunings.filter { it.isCustom }.forEach { tuning ->
            array.put(JSONObject().apply {
                put("id", tuning.id)
                put("name", tuning.name)
                put("midi", JSONArray(tuning.strings.map { it.midiNote }))
            })
        }
        preferences.edit().putString(KEY_CUSTOM_TUNINGS, array.toString()).apply()
    }

    fun loadSetlists(): List<Setlist> = runCatching {
        val array = JSONArray(preferences.getString(KEY_SETLISTS, "[]"))
        (0 until array.length()).map { index ->
            val item = array.getJSONObject(index)
            val songs = item.getJSONArray("songs")
            Setlist(item.getString("id"), item.getString("name"), (0 until songs.length()).map {
                val song = songs.getJSONObject(it)
                // A missing note is tolerated by optString, but a missing id, name, tuning_id or
                // capo drops all setlists.
                SavedSong(song.getString("id"), song.getString("name"), song.optString("note"), song.getString("tuning_id"), song.getInt("capo"))
            })
        }
    }.getOrDefault(emptyList())

    fun saveSetlists(setlists: List<Setlist>) {
        val array = JSONArray()
        setlists.forEach { setlist ->
            array.put(JSONObject().apply {
                put("id", setlist.id)
                put("name", setlist.name)
                put("songs", JSONArray().apply {
                    setlist.songs.forEach { song ->
                        put(JSONObject().apply {
                            put("id", song.id)
                            put("name", song.name)
                            put("note", song.note)
                            put("tuning_id", song.tuningId)
                            put("capo", song.capo)
                        })
                    }
                })
            })
        }
        preferences.edit().putString(KEY_SETLISTS, array.toString()).apply()
    }

    /**
     * These keys define the stored format, and renaming one leaves previously saved data unread.
     */
    private companion object {
        const val KEY_TUNING = "tuning_id"
        const val KEY_MODE = "mode"
        const val KEY_CAPO = "capo"
        const val KEY_CONCERT_A = "concert_a"
        const val KEY_TOLERANCE = "tolerance"
        const val KEY_CUSTOM_TUNINGS = "custom_tunings"
        const val KEY_SETLISTS = "setlists"
    }
}
