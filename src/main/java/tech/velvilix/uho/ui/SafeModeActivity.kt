/*
 * Opens after a startup crash instead of the normal screen. It shows the stored crash report and a
 * button to continue. Continuing clears the guard, starts background work, opens MainActivity and
 * closes this screen.
 */
package tech.velvilix.uho.ui

import android.content.Intent
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import tech.velvilix.uho.R
import tech.velvilix.uho.UhoApp
import tech.velvilix.uho.diag.StartupGuard

/**
 * Защитный режим: прошлый запуск упал, не успев открыть экран. Показывает отчёт о сбое и, по
 * кнопке, снимает защитку, запускает фоновую работу и открывает основной экран.
 */
class SafeModeActivity : ComponentActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The report is read once, at creation; if there is none, a fixed note is shown instead.
        val report = StartupGuard.crashReport(this) ?: "Отчёта о сбое нет."
        setContent {
            MaterialTheme {
                Surface(modifier = Modifier.fillMaxSize()) {
                    Column(modifier = Modifier.fillMaxSize().padding(16.dp)) {
                        Text(getString(R.string.safe_mode_title), style = MaterialTheme.typography.headlineSmall)
                        Spacer(Modifier.height(8.dp))
                        Text("Прошлый запуск оборвался сбоем. Отчёт о нём:", style = MaterialTheme.typography.bodyMedium)
                        Spacer(Modifier.height(8.dp))
                        // The button sits above the report, so it stays reachable however long the
                        // report is.
                        Button(onClick = ::continueToApp, modifier = Modifier.fillMaxWidth()) { Text("Продолжить") }
                        Spacer(Modifier.height(8.dp))
                        // Only the report text scrolls, so a long stack trace does not push the
                        // title or button off screen.
                        Text(
                            report,
                            style = MaterialTheme.typography.bodySmall,
                            modifier = Modifier.verticalScroll(rememberScrollState()),
                        )
                    }
                }
            }
        }
    }

    private fun continueToApp() {
        // The guard is cleared first, so a crash later in this method counts as a new startup
        // failure, not the old one.
        StartupGuard.clear(this)
        UhoApp.startBackgroundWork(this)
        startActivity(Intent(this, MainActivity::class.java))
        // finish removes this screen from the back stack, so Back from MainActivity does not
        // return to it.
        finish()
    }
}
