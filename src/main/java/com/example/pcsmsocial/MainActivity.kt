/*
 * Hosts the Compose MainScreen and holds two activity-result launchers for the screen to drive:
 * one returns picked file URIs to the pending WebView callback, the other hands permission results
 * to the last registered callback. Both are registered as property initializers, before the
 * activity starts.
 */
package com.example.pcsmsocial

import android.net.Uri
import android.os.Bundle
import android.webkit.ValueCallback

import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.result.contract.ActivityResultContracts

import com.example.pcsmsocial.ui.main.MainScreen

class MainActivity : ComponentActivity() {
    var filePathCallback: ValueCallback<Array<Uri>>? = null
    private var permissionRequestCallback: ((Map<String, Boolean>) -> Unit)? = null

    val fileChooserLauncher = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
        val data = result.data.takeIf { result.resultCode == RESULT_OK }
        val clipData = data?.clipData
        val uris = if (clipData != null) {
            Array(clipData.itemCount) { clipData.getItemAt(it).uri }
        } else {
            data?.data?.let { arrayOf(it) }
        }
        filePathCallback?.onReceiveValue(uris)
        // Cleared so each callback is answered once.
        filePathCallback = null
    }

    val permissionLauncher = registerForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) { permissionResults ->
        permissionRequestCallback?.invoke(permissionResults)
    }

    fun setPermissionRequestCallback(callback: (Map<String, Boolean>) -> Unit) {
        permissionRequestCallback = callback
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContent {
            MainScreen()
        }
    }
}
