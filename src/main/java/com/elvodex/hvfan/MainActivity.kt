/*
 * Builds one ObdController over a BleManager, asks for the Bluetooth permissions this Android
 * level needs, and shows the dashboard bound to that controller.
 */
package com.elvodex.hvfan

import android.Manifest
import android.os.Build
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import com.elvodex.hvfan.ble.BleManager
import com.elvodex.hvfan.obd.ObdController
import com.elvodex.hvfan.ui.DashboardScreen
import com.elvodex.hvfan.ui.theme.YarisHvFanControlTheme

class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val controller = ObdController(BleManager(applicationContext))
        // From Android S, scanning and connecting need BLUETOOTH_SCAN and BLUETOOTH_CONNECT; below
        // it, BLE scans need fine location. The answer is not awaited before the content is set.
        requestPermissions(
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) arrayOf(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT)
            else arrayOf(Manifest.permission.ACCESS_FINE_LOCATION),
            REQUEST_BLUETOOTH
        )
        setContent { YarisHvFanControlTheme { DashboardScreen(controller) } }
    }

    private companion object {
        const val REQUEST_BLUETOOTH = 1
    }
}
