package com.quareto.gigtuner

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.result.contract.ActivityResultContracts
import androidx.activity.viewModels
import androidx.core.content.ContextCompat
import androidx.lifecycle.ViewModelProvider

/**
 * Asks for the microphone each time the activity starts and listens while it is visible.
 */
class MainActivity : ComponentActivity() {
    // The shared AndroidViewModelFactory keeps the first Application it was given; this one is
    // built for this activity's own.
    private val viewModel: TunerViewModel by viewModels { ViewModelProvider.AndroidViewModelFactory(application) }

    private val microphonePermission = registerForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
        if (granted) viewModel.startListening(true) else viewModel.permissionDenied()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContent { GigTunerTheme { GigTunerApp(viewModel) } }
    }

    override fun onStart() {
        super.onStart()
        if (hasMicrophonePermission()) {
            viewModel.startListening(true)
        } else {
            microphonePermission.launch(Manifest.permission.RECORD_AUDIO)
        }
    }

    override fun onStop() {
        viewModel.stopListening()
        super.onStop()
    }
}

internal fun Context.hasMicrophonePermission() =
    ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED
