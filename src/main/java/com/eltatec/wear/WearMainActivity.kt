package com.eltatec.wear

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts

class WearMainActivity : ComponentActivity() {

    private lateinit var localRecorder: WearTripRecorder
    private lateinit var permissionLauncher: ActivityResultLauncher<Array<String>>

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Set before setContent so the composition never reads an uninitialized lateinit.
        localRecorder = WearTripRecorder(this)
        // El launcher se registra en onCreate, antes de onStart(), como exige
        // ComponentActivity.registerForActivityResult. El resultado no se usa aquí.
        permissionLauncher = registerForActivityResult(
            ActivityResultContracts.RequestMultiplePermissions()
        ) { }
        // Both lateinits are assigned by this point, so WearApp always receives initialized
        // values.
        setContent { WearApp(localRecorder, permissionLauncher) }
    }
}
