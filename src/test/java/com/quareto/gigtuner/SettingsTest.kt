/*
 * Checks TunerViewModel settings: the clamped ranges for capo, concert A and tolerance; which
 * settings persist across a new view model; and the fallbacks when the "gig_tuner" preferences
 * hold bad values.
 */
package com.quareto.gigtuner

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SettingsTest {
    @Test fun capoConcertAAndToleranceClampToTheirRanges() {
        val vm = TunerViewModel(application())
        fun settings() = vm.state.value.configuration.let { Triple(it.capo, it.concertA, it.tolerance) }
        vm.setCapo(13)
        vm.setConcertA(447)
        vm.setTolerance(11)
        // Too-high values clamp to the upper limits: 13 → 12, 447 → 446, 11 → 10.
        assertEquals(Triple(12, 446.0, 10.0), settings())
        vm.setCapo(-1)
        vm.setConcertA(431)
        vm.setTolerance(0)
        // Too-low values clamp to the lower limits: −1 → 0, 431 → 432, 0 → 1.
        assertEquals(Triple(0, 432.0, 1.0), settings())
    }

    @Test fun configurationOutlivesARestartButTheSelectedStringDoesNot() {
        val vm = TunerViewModel(application())
        vm.chooseTuning(Tuning.common[3])
        vm.setMode(TunerMode.CHROMATIC)
        vm.setCapo(3)
        vm.setConcertA(442)
        vm.setTolerance(5)
        vm.selectString(2)
        val restarted = TunerViewModel(application()).state.value.configuration
        // Everything but the selected string comes back from storage.
        assertEquals(vm.state.value.configuration.copy(selectedString = null), restarted)
        assertNull(restarted.selectedString)
    }

    @Test fun storedValuesOutOfRangeOrUnreadableFallBack() {
        application().getSharedPreferences("gig_tuner", 0).edit()
            .putString("tuning_id", "removed").putString("mode", "LOUD").putInt("capo", 20)
            .putFloat("concert_a", 450f).putFloat("tolerance", 0f)
            .putString("custom_tunings", "[{\"id\":\"x\"}]").putString("setlists", "not json")
            .commit()
        val state = TunerViewModel(application()).state.value
        // capo 20 → 12, 450 → 446 and 0 → 1. The unknown tuning id and mode fall back to
        // TunerConfiguration's defaults.
        assertEquals(TunerConfiguration(capo = 12, concertA = 446.0, tolerance = 1.0), state.configuration)
        // The custom tuning entry with only an id is dropped, leaving just the presets, and the
        // setlists text that is not JSON gives no setlists.
        assertEquals(Tuning.common, state.tunings)
        assertEquals(emptyList<Setlist>(), state.setlists)
    }
}
