package tech.velvilix.uho.ui

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.core.content.ContextCompat
import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import net.openid.appauth.AuthorizationException
import net.openid.appauth.AuthorizationService
import tech.velvilix.uho.auth.AuthManager
import tech.velvilix.uho.diag.StartupGuard
import tech.velvilix.uho.record.CaptureSettings
import tech.velvilix.uho.record.LevelHint
import tech.velvilix.uho.record.Recording
import tech.velvilix.uho.record.RecordingService
import tech.velvilix.uho.record.RecordingStore
import tech.velvilix.uho.upload.UploadScheduler

class MainActivity : ComponentActivity() {

    private lateinit var auth: AuthManager
    private lateinit var authService: AuthorizationService
    private lateinit var store: RecordingStore

    private var loggedIn by mutableStateOf(false)
    private var telegramLinked by mutableStateOf(true)
    private var email by mutableStateOf<String?>(null)
    private var recordings by mutableStateOf<List<Recording>>(emptyList())
    private var busy by mutableStateOf(false)
    private var message by mutableStateOf<String?>(null)
    /** Есть ли разрешение на чтение календаря. */
    private var calendarEnabled by mutableStateOf(false)
        private set
    /** Поддерживает ли устройство захват без обработки (см. CaptureSettings). */
    private var unprocessedSupported by mutableStateOf(false)
        private set
    /** Выбор пользователя: предпочитать захват без обработки. */
    private var unprocessedEnabled by mutableStateOf(false)

    /**
     * Launchers must be registered while the activity is being constructed. AndroidX rejects
     * registration once the activity has reached STARTED, so these stay field initializers.
     */
    private val loginLauncher: ActivityResultLauncher<Intent> =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
            val data = result.data ?: return@registerForActivityResult
            busy = true
            lifecycleScope.launch {
                auth.completeLogin(authService, data)
                    .onSuccess { linked ->
                        loggedIn = auth.isLoggedIn()
                        telegramLinked = linked
                        email = auth.email
                        message = null
                        // После входа ставим отправку записей в очередь.
                        UploadScheduler.enqueue(this@MainActivity)
                    }
                    .onFailure {
                        android.util.Log.w("MainActivity", "login failed", it)
                        tech.velvilix.uho.diag.ErrorReporter.report(
                            this@MainActivity, "login", "вход не удался: ${describeAuthError(it)}", it
                        )
                        message = "Вход не удался: ${describeAuthError(it)}"
                    }
                // This runs after completeLogin has finished, whether it succeeded or failed, so
                // the button unlocks in both cases.
                busy = false
            }
        }

    /** Человеческий текст ошибки авторизации. */
    private fun describeAuthError(t: Throwable): String {
        if (t is AuthorizationException) {
            // Fallback order is description, then error, then the numeric pair. With both texts
            // null and type 1, code 5, this gives "код 1.5 (1.5)".
            val what = t.errorDescription
                ?: t.error
                ?: "код ${t.type}.${t.code}"
            return "$what (${t.type}.${t.code})"
        }
        return t.message ?: t.javaClass.simpleName
    }

    private val permissionLauncher: ActivityResultLauncher<Array<String>> =
        registerForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) { granted ->
            // Микрофон мог быть выдан раньше и тогда не попадает в запрос.
            val micOk = granted[Manifest.permission.RECORD_AUDIO] == true ||
                ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO) ==
                PackageManager.PERMISSION_GRANTED
            if (micOk) RecordingService.start(this, pendingTitle)
            else message = "Без доступа к микрофону записывать нечем"
            // The title is cleared after either outcome, so a later request cannot start with a
            // stale title.
            pendingTitle = null
        }
    /**
     * Holds the title across the permission dialog. It lives only in this activity instance.
     */
    private var pendingTitle: String? = null

    /** Только чтение календаря. */
    private val calendarLauncher: ActivityResultLauncher<String> =
        registerForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
            calendarEnabled = granted
            // A grant also clears any earlier refusal message.
            message = if (granted) null
            else "Без доступа к календарю напоминать не о чем"
        }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Если защитка сработала, вместо основного экрана открываем защитный режим.
        if (StartupGuard.isTripped(this)) {
            startActivity(Intent(this, SafeModeActivity::class.java))
            finish()
            return
        }
        // Сбой инициализации отмечаем и уводим в защитный режим, а не роняем приложение.
        try {
            auth = AuthManager(this)
            authService = AuthorizationService(this)
            store = RecordingStore(this)
            loggedIn = auth.isLoggedIn()
            telegramLinked = auth.telegramLinked
            email = auth.email
            calendarEnabled =
                ContextCompat.checkSelfPermission(this, Manifest.permission.READ_CALENDAR) ==
                    PackageManager.PERMISSION_GRANTED
            unprocessedSupported = CaptureSettings.unprocessedSupported(this)
            unprocessedEnabled = CaptureSettings.preferUnprocessed(this)
        } catch (t: Throwable) {
            android.util.Log.e("MainActivity", "startup failed", t)
            StartupGuard.noteFatal(this, t, guarded = true)
            tech.velvilix.uho.diag.ErrorReporter.report(this, "startup", "экран не запустился", t)
            startActivity(Intent(this, SafeModeActivity::class.java))
            finish()
            return
        }

        setContent {
            MaterialTheme {
                Surface(modifier = Modifier.fillMaxSize()) {
                    // A null state means nothing is recording. The arguments below fall back to 0,
                    // 0f and LevelHint.OK.
                    val recordingState by RecordingService.state.collectAsState()

                    // Экран запустился — защитку снимаем.
                    LaunchedEffect(Unit) { StartupGuard.startupFinished(this@MainActivity) }

                    // Список перечитываем раз в две секунды.
                    LaunchedEffect(Unit) {
                        // The loop ends only when the composition is disposed, which cancels the
                        // effect. The list is read on IO, not on the main thread.
                        while (true) {
                            recordings = withContext(Dispatchers.IO) { store.list() }
                            delay(2_000)
                        }
                    }
                    // Re-runs whenever loggedIn changes, but refreshes only on the transition to
                    // true.
                    LaunchedEffect(loggedIn) {
                        if (loggedIn) UploadScheduler.refreshStatuses(this@MainActivity)
                    }

                    Scaffold { padding ->
                        Column(
                            modifier = Modifier
                                .fillMaxSize()
                                .padding(padding)
                                .padding(16.dp),
                            verticalArrangement = Arrangement.Top,
                            horizontalAlignment = Alignment.Start,
                        ) {
                            if (!loggedIn) {
                                LoginScreen(busy = busy, message = message, onLogin = ::startLogin)
                            } else {
                                RecorderScreen(
                                    email = email,
                                    telegramLinked = telegramLinked,
                                    message = message,
                                    recordingTitle = recordingState?.title,
                                    durationSec = recordingState?.durationSec ?: 0,
                                    isRecording = recordingState != null,
                                    level = recordingState?.level ?: 0f,
                                    levelHint = recordingState?.levelHint ?: LevelHint.OK,
                                    recordings = recordings,
                                    calendarEnabled = calendarEnabled,
                                    unprocessedSupported = unprocessedSupported,
                                    unprocessedEnabled = unprocessedEnabled,
                                    onStartRecording = ::startRecording,
                                    onStopRecording = { RecordingService.stop(this@MainActivity) },
                                    onEnableCalendar = {
                                        calendarLauncher.launch(Manifest.permission.READ_CALENDAR)
                                    },
                                    onToggleUnprocessed = { checked ->
                                        CaptureSettings.setPreferUnprocessed(this@MainActivity, checked)
                                        unprocessedEnabled = checked
                                    },
                                    onLogout = ::logout,
                                    onRefresh = ::refreshRecordings,
                                )
                            }
                        }
                    }
                }
            }
        }
    }

    override fun onDestroy() {
        if (::authService.isInitialized) authService.dispose()
        super.onDestroy()
    }

    private fun startLogin() {
        busy = true
        message = null
        lifecycleScope.launch {
            // Любой сбой здесь показываем пользователю, а кнопку разблокируем.
            runCatching {
                // This runs inside runCatching, so a failure to build the intent shows a message
                // instead of crashing.
                val intent = auth.authorizationIntent(authService)
                loginLauncher.launch(intent)
            }.onFailure {
                message = "Не открылся вход: ${it.message}"
            }
            // Runs once the login screen has been launched, not after it returns. loginLauncher's
            // callback sets busy again while the result is processed.
            busy = false
        }
    }

    private fun refreshRecordings() {
        lifecycleScope.launch {
            recordings = withContext(Dispatchers.IO) { store.list() }
        }
    }

    private fun logout() {
        lifecycleScope.launch {
            // auth.logout runs on IO. The state changes back on the main thread afterwards.
            // telegramLinked and recordings keep their old values.
            withContext(Dispatchers.IO) { auth.logout() }
            loggedIn = false
            email = null
        }
    }

    private fun startRecording(title: String) {
        val needed = buildList {
            if (ContextCompat.checkSelfPermission(this@MainActivity, Manifest.permission.RECORD_AUDIO) !=
                PackageManager.PERMISSION_GRANTED
            ) add(Manifest.permission.RECORD_AUDIO)
            // POST_NOTIFICATIONS exists only from API 33. Below that it is never requested.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
                ContextCompat.checkSelfPermission(this@MainActivity, Manifest.permission.POST_NOTIFICATIONS) !=
                PackageManager.PERMISSION_GRANTED
            ) add(Manifest.permission.POST_NOTIFICATIONS)
        }
        if (needed.isEmpty()) {
            // A blank title is passed as null, both here and through pendingTitle.
            RecordingService.start(this, title.ifBlank { null })
        } else {
            pendingTitle = title.ifBlank { null }
            permissionLauncher.launch(needed.toTypedArray())
        }
    }
}
