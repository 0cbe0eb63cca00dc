/*
 * Runs the app's main screen: the activity keeps login, recording-list and settings values in
 * Compose state fields, and the screen shows either the login screen or the recorder screen.
 * onCreate must set up the auth, authorization-service and store objects before setContent,
 * because the composables and callbacks use them without checks. If that setup throws, or
 * StartupGuard has tripped, the activity opens SafeModeActivity and finishes. Recording starts
 * through RecordingService once permissions are settled, and its live state flow drives the timer
 * and level meter. The saved list is re-read from RecordingStore every two seconds, and each row
 * loads its transcript and audio status only when expanded.
 */
package tech.velvilix.uho.ui

import android.Manifest
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.provider.Settings
import android.util.Log
import androidx.activity.ComponentActivity
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.compose.setContent
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.core.content.ContextCompat
import androidx.lifecycle.lifecycleScope
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlin.math.sqrt
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import net.openid.appauth.AuthorizationException
import net.openid.appauth.AuthorizationService
import tech.velvilix.uho.auth.AuthManager
import tech.velvilix.uho.diag.ErrorReporter
import tech.velvilix.uho.diag.StartupGuard
import tech.velvilix.uho.record.CaptureSettings
import tech.velvilix.uho.record.LevelHint
import tech.velvilix.uho.record.Recording
import tech.velvilix.uho.record.RecordingService
import tech.velvilix.uho.record.RecordingStore
import tech.velvilix.uho.update.Updater
import tech.velvilix.uho.upload.UploadScheduler

/**
 * Holds UI state as snapshot-backed properties, so any assignment from a callback or coroutine
 * recomposes the screen. The three activity-result launchers are created as property initializers,
 * which registers them before the activity starts, as registerForActivityResult requires.
 */
class MainActivity : ComponentActivity() {

    /**
     * Set only inside the try block in onCreate. If that block fails, the activity finishes, which
     * is why onDestroy checks isInitialized before disposing the service.
     */
    private lateinit var auth: AuthManager
    private lateinit var authService: AuthorizationService
    private lateinit var store: RecordingStore

    private var loggedIn by mutableStateOf(false)
    /**
     * Starts as true so the "not linked" card stays hidden until onCreate reads the real value
     * from auth.
     */
    private var telegramLinked by mutableStateOf(true)
    private var email by mutableStateOf<String?>(null)
    private var recordings by mutableStateOf<List<Recording>>(emptyList())
    /**
     * While true, the login button is disabled and shows the in-progress label.
     */
    private var busy by mutableStateOf(false)
    /**
     * One error line shared by both screens. Login, permission and calendar results overwrite it,
     * and a successful login or a calendar grant clears it.
     */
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
     * A result without data returns here and changes nothing. startLogin has already cleared busy
     * after handing off to the browser, so the button is usable again.
     */
    private val loginLauncher: ActivityResultLauncher<Intent> =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
            val data = result.data ?: return@registerForActivityResult
            // Busy is set again for the token exchange, which runs after the browser returns.
            busy = true
            lifecycleScope.launch {
                // A successful result carries whether a Telegram link exists, and that value goes
                // straight into telegramLinked.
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
                        Log.w("MainActivity", "login failed", it)
                        ErrorReporter.report(
                            this@MainActivity, "login", "вход не удался: ${describeAuthError(it)}", it
                        )
                        message = "Вход не удался: ${describeAuthError(it)}"
                    }
                // Runs after either branch because it follows the chained onSuccess and onFailure
                // calls in the same coroutine.
                busy = false
            }
        }

    /** Человеческий текст ошибки авторизации. */
    private fun describeAuthError(t: Throwable): String {
        // For AppAuth errors, the text prefers errorDescription, then error, then a code string,
        // and always appends type.code. For example, with both texts null, type 1 and code 3 give
        // "код 1.3 (1.3)".
        if (t is AuthorizationException) {
            val what = t.errorDescription
                ?: t.error
                ?: "код ${t.type}.${t.code}"
            return "$what (${t.type}.${t.code})"
        }
        // Any other throwable falls back to its message, or to its class name when the message is
        // null.
        return t.message ?: t.javaClass.simpleName
    }

    /**
     * Receives only the permissions that startRecording found missing. Recording starts as long as
     * the microphone is available, whether or not notifications were granted.
     */
    private val permissionLauncher: ActivityResultLauncher<Array<String>> =
        registerForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) { granted ->
            // Микрофон мог быть выдан раньше и тогда не попадает в запрос.
            val micOk = granted[Manifest.permission.RECORD_AUDIO] == true ||
                ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO) ==
                PackageManager.PERMISSION_GRANTED
            // pendingTitle is declared below this launcher. That is fine because the callback
            // reads it only when a result arrives, long after construction.
            if (micOk) RecordingService.start(this, pendingTitle)
            else message = "Без доступа к микрофону записывать нечем"
            // Cleared so that a later result cannot reuse an old title.
            pendingTitle = null
        }
    /**
     * Holds the title for the time the permission dialog is open. It lives only in this instance
     * and is not written to saved state.
     */
    private var pendingTitle: String? = null

    /** Только чтение календаря. */
    private val calendarLauncher: ActivityResultLauncher<String> =
        registerForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
            calendarEnabled = granted
            message = if (granted) null
            else "Без доступа к календарю напоминать не о чем"
        }

    /**
     * The order matters: guard check, then initialization, then content. Each early exit returns
     * before setContent, so no composable ever sees uninitialized fields.
     */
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
            // auth comes first because loggedIn, telegramLinked and email below are read from it.
            auth = AuthManager(this)
            authService = AuthorizationService(this)
            store = RecordingStore(this)
            loggedIn = auth.isLoggedIn()
            telegramLinked = auth.telegramLinked
            email = auth.email
            calendarEnabled =
                ContextCompat.checkSelfPermission(this, Manifest.permission.READ_CALENDAR) ==
                    PackageManager.PERMISSION_GRANTED
            // Support is read once per onCreate. The user's preference can change later through
            // the switch callback.
            unprocessedSupported = CaptureSettings.unprocessedSupported(this)
            unprocessedEnabled = CaptureSettings.preferUnprocessed(this)
        } catch (t: Throwable) {
            Log.e("MainActivity", "startup failed", t)
            // Records the failure with force = true, then reports it, before leaving for safe
            // mode.
            StartupGuard.noteFatal(this, t, force = true)
            ErrorReporter.report(this, "startup", "экран не запустился", t)
            startActivity(Intent(this, SafeModeActivity::class.java))
            finish()
            return
        }

        setContent {
            MaterialTheme {
                Surface(modifier = Modifier.fillMaxSize()) {
                    // A null state means no recording is running. The RecorderScreen arguments
                    // below map null to a zero duration, a zero level and the OK hint.
                    val recordingState by RecordingService.state.collectAsState()

                    // Экран запустился — защитку снимаем.
                    LaunchedEffect(Unit) { StartupGuard.startupFinished(this@MainActivity) }

                    // Список перечитываем раз в две секунды.
                    LaunchedEffect(Unit) {
                        // The loop has no exit of its own. It stops only when the effect's
                        // coroutine is cancelled, as when the content leaves composition. Each
                        // pass reads the list on the IO dispatcher.
                        while (true) {
                            recordings = withContext(Dispatchers.IO) { store.list() }
                            delay(2_000)
                        }
                    }
                    // Keyed on loggedIn, so it runs at the start and on every login change.
                    // Statuses are refreshed only when the value is true.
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
                            // The only switch between the two screens. Logging in or out flips it
                            // through the loggedIn state.
                            if (!loggedIn) {
                                LoginScreen(busy = busy, message = message, onLogin = ::startLogin)
                            } else {
                                // isRecording is derived from the same nullable state as the
                                // title, duration and level, so the values always describe one
                                // recording.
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

    /**
     * authService is missing when the guard tripped or setup failed before it was created. The
     * check avoids touching an uninitialized lateinit.
     */
    override fun onDestroy() {
        if (::authService.isInitialized) authService.dispose()
        super.onDestroy()
    }

    /**
     * launch returns once the intent is handed off, so busy drops back to false while the browser
     * is open. loginLauncher sets it again when a result arrives.
     */
    private fun startLogin() {
        busy = true
        message = null
        lifecycleScope.launch {
            // Любой сбой здесь показываем пользователю, а кнопку разблокируем.
            runCatching {
                // Failures from building the intent or from launching it end up in message instead
                // of escaping the coroutine.
                val intent = auth.authorizationIntent(authService)
                loginLauncher.launch(intent)
            }.onFailure {
                message = "Не открылся вход: ${it.message}"
            }
            busy = false
        }
    }

    /**
     * Performs the same IO read as the two-second poll, but right away. RecordingRow calls it
     * through onChanged after an action.
     */
    private fun refreshRecordings() {
        lifecycleScope.launch {
            recordings = withContext(Dispatchers.IO) { store.list() }
        }
    }

    /**
     * Only loggedIn and email are reset. telegramLinked and the recordings list keep their values
     * until the next login or poll.
     */
    private fun logout() {
        lifecycleScope.launch {
            withContext(Dispatchers.IO) { auth.logout() }
            loggedIn = false
            email = null
        }
    }

    /**
     * Collects only the permissions still missing. Notifications are asked for only on API 33 and
     * above, where that permission exists. For example, on API 33 with the microphone granted and
     * notifications not, only POST_NOTIFICATIONS is requested, and recording still starts in the
     * callback.
     */
    private fun startRecording(title: String) {
        val needed = buildList {
            if (ContextCompat.checkSelfPermission(this@MainActivity, Manifest.permission.RECORD_AUDIO) !=
                PackageManager.PERMISSION_GRANTED
            ) add(Manifest.permission.RECORD_AUDIO)
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
                ContextCompat.checkSelfPermission(this@MainActivity, Manifest.permission.POST_NOTIFICATIONS) !=
                PackageManager.PERMISSION_GRANTED
            ) add(Manifest.permission.POST_NOTIFICATIONS)
        }
        if (needed.isEmpty()) {
            // A blank title becomes null, so "   " and "" both start a recording without a title.
            RecordingService.start(this, title.ifBlank { null })
        } else {
            // Stored before launch because the permission callback, not this method, starts the
            // service.
            pendingTitle = title.ifBlank { null }
            permissionLauncher.launch(needed.toTypedArray())
        }
    }
}

/** Login screen: app name, tagline, the sign-in button and an optional error. */
@Composable
fun LoginScreen(busy: Boolean, message: String?, onLogin: () -> Unit) {
    Column(
        modifier = Modifier.fillMaxSize(),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Text("uho", style = MaterialTheme.typography.headlineLarge)
        Spacer(Modifier.height(8.dp))
        Text("Запись офлайн-встреч с расшифровкой", style = MaterialTheme.typography.bodyMedium)
        Spacer(Modifier.height(32.dp))
        // Disabled while busy, so a second tap cannot start a second login while one is in
        // progress.
        Button(onClick = onLogin, enabled = !busy) {
            Text(if (busy) "Вход…" else "Войти через acme")
        }
        if (message != null) {
            Spacer(Modifier.height(16.dp))
            Text(message, color = MaterialTheme.colorScheme.error)
        }
    }
}

/** Update banner, shown while a newer version is available. Installing needs the
 *  permission to install unknown apps. */
@Composable
private fun UpdateBanner(isRecording: Boolean) {
    val ctx = LocalContext.current
    // The State object is kept as well as the delegated value so it can be passed whole to
    // UpdateBannerLabel.
    val collected = Updater.state.collectAsState()
    val state by collected
    val scope = rememberCoroutineScope()
    // Nothing is drawn when no update is available. The remember calls above still run first, so
    // the order of composable calls stays fixed.
    val avail = state.available ?: return
    Card(modifier = Modifier.fillMaxWidth().padding(vertical = 8.dp)) {
        Column(modifier = Modifier.padding(12.dp)) {
            Text("Обновление ${avail.version}", style = MaterialTheme.typography.titleSmall)
            // With null notes, nothing follows the period. Otherwise the notes follow after a
            // space.
            Text(
                "Установлена ${state.currentVersion}.${avail.notes?.let { " $it" } ?: ""}",
                style = MaterialTheme.typography.bodySmall,
            )
            state.error?.let {
                Spacer(Modifier.height(4.dp))
                Text(it, color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodySmall)
            }
            Spacer(Modifier.height(8.dp))
            // The three branches are checked in order: a running recording hides both actions, and
            // then a missing permission takes precedence over the install button.
            if (isRecording) {
                // No install while a recording is running.
                Text("Идёт запись — обновление поставится после неё.", style = MaterialTheme.typography.bodySmall)
            } else if (state.needsPermission || !Updater.canInstall(ctx)) {
                TextButton(onClick = {
                    // Open the system page where this app may install packages.
                    try {
                        ctx.startActivity(
                            Intent(
                                Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                                Uri.parse("package:${ctx.packageName}"),
                            ),
                        )
                    } catch (e: Throwable) {
                    }
                }) { Text("Разрешить установку из uho") }
            } else {
                // The install runs in the banner's composition scope and is disabled while the
                // updater reports busy.
                TextButton(
                    onClick = { scope.launch { installUpdate(ctx, avail) } },
                    enabled = !state.busy,
                ) { UpdateBannerLabel(collected) }
            }
        }
    }
}

/**
 * Stateless apart from the note draft. All data comes in as parameters and every action goes out
 * through a callback. It has no layout root of its own, so its children are placed in the caller's
 * Column.
 */
@Composable
fun RecorderScreen(
    email: String?,
    telegramLinked: Boolean,
    message: String?,
    recordingTitle: String?,
    durationSec: Int,
    isRecording: Boolean,
    level: Float,
    levelHint: LevelHint,
    recordings: List<Recording>,
    calendarEnabled: Boolean,
    unprocessedSupported: Boolean,
    unprocessedEnabled: Boolean,
    onStartRecording: (String) -> Unit,
    onStopRecording: () -> Unit,
    onEnableCalendar: () -> Unit,
    onToggleUnprocessed: (Boolean) -> Unit,
    onLogout: () -> Unit,
    onRefresh: () -> Unit,
) {
    // Kept across recompositions without a key. It is cleared after each start tap, whether or not
    // recording actually starts.
    var noteDraft by remember { mutableStateOf("") }

    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // A null e-mail shows an empty line, which keeps the logout button on the right.
        Text(email ?: "", style = MaterialTheme.typography.bodySmall)
        TextButton(onClick = onLogout) { Text("Выйти") }
    }

    // Shown only when the account has no Telegram link. Reflects telegramLinked as set at startup
    // or at login.
    if (!telegramLinked) {
        Card(modifier = Modifier.fillMaxWidth().padding(vertical = 8.dp)) {
            Text("Telegram не привязан — расшифровки будут только здесь.", modifier = Modifier.padding(12.dp))
        }
    }

    UpdateBanner(isRecording)

    Spacer(Modifier.height(16.dp))

    // The recorder shows either the live timer and Stop, or the draft field and Start, never both.
    if (isRecording) {
        Text(recordingTitle ?: "Запись", style = MaterialTheme.typography.titleMedium)
        Text(
            RecordingService.formatDuration(durationSec),
            style = MaterialTheme.typography.displayMedium,
        )
        Spacer(Modifier.height(12.dp))

        // Level meter with a hint about where the phone should be.
        LevelMeter(level, levelHint)

        Spacer(Modifier.height(16.dp))
        Button(onClick = onStopRecording, modifier = Modifier.fillMaxWidth()) { Text("Стоп") }
    } else {
        OutlinedTextField(
            value = noteDraft,
            onValueChange = { noteDraft = it },
            modifier = Modifier.fillMaxWidth(),
            label = { Text("Заметка к записи (необязательно)") },
            singleLine = true,
        )
        Spacer(Modifier.height(12.dp))
        // Passes the draft as typed. The blank-to-null conversion happens in startRecording.
        Button(onClick = { onStartRecording(noteDraft); noteDraft = "" }, modifier = Modifier.fillMaxWidth()) {
            Text("Записать")
        }
        Spacer(Modifier.height(8.dp))
        Text(
            "Положите телефон на середину стола экраном вверх, не накрывайте его.",
            style = MaterialTheme.typography.bodySmall,
        )
        if (!calendarEnabled) {
            TextButton(onClick = onEnableCalendar) { Text("Напоминать о встречах из календаря") }
        }
        // The switch exists only on devices that support it. Its checked value comes from the
        // activity, which also saves each change through CaptureSettings.
        if (unprocessedSupported) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Switch(checked = unprocessedEnabled, onCheckedChange = onToggleUnprocessed)
                Spacer(Modifier.height(0.dp))
                Text("  Сырой микрофон (эксперимент)", style = MaterialTheme.typography.bodySmall)
            }
        }
    }

    if (message != null) {
        Spacer(Modifier.height(12.dp))
        Text(message, color = MaterialTheme.colorScheme.error)
    }

    Spacer(Modifier.height(24.dp))
    Text("Записи", style = MaterialTheme.typography.titleMedium)
    ExportAllButton()
    // Keys are uploadIds, so each row's remembered state follows its recording when the list
    // reorders. Compose rejects duplicate keys, so uploadIds must be unique in the list.
    LazyColumn(modifier = Modifier.fillMaxWidth()) {
        items(recordings, key = { it.uploadId }) { item ->
            RecordingRow(item, onRefresh)
        }
    }
}

/** Saves every recording's audio and text into a folder the user picks (Share.exportAll). */
@Composable
private fun ExportAllButton() {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    var result by remember { mutableStateOf<String?>(null) }
    // Runs after the folder picker returns. Cancelling yields a null tree and leaves the last
    // result text in place.
    val pickFolder = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocumentTree()) { tree: Uri? ->
        if (tree == null) return@rememberLauncherForActivityResult // user cancelled the picker
        scope.launch {
            // The export runs on the IO dispatcher. The counters it returns are turned into one
            // summary line.
            val r = withContext(Dispatchers.IO) { Share.exportAll(context, tree) }
            // For example, 3 audio files, 2 texts, 2_621_440 bytes and no failures give
            // "Сохранено: 3 аудио, 2 текстов, 2.5 МБ", with no failure suffix.
            result = "Сохранено: ${r.audio} аудио, ${r.texts} текстов, ${formatSize(r.bytes)}" +
                if (r.failed > 0) "; не сохранилось: ${r.failed}" else ""
        }
    }
    // Passing null opens the picker without a suggested starting folder.
    TextButton(onClick = { pickFolder.launch(null) }) { Text("Сохранить всё в папку") }
    result?.let { Text(it, style = MaterialTheme.typography.bodySmall) }
}

/**
 * A level meter plus a plain-language hint about where the phone should be: farther
 * from the nearest talker when too loud, closer to the talkers when too quiet.
 */
@Composable
private fun LevelMeter(level: Float, hint: LevelHint) {
    // The bar is drawn on a square-root scale of the level.
    val fraction = remember(level) { sqrt(level.coerceIn(0f, 1f)) }
    // The bar and the hint text use the same color chosen from the hint.
    val color = when (hint) {
        LevelHint.LOUD -> MaterialTheme.colorScheme.error
        LevelHint.QUIET -> MaterialTheme.colorScheme.tertiary
        LevelHint.OK -> MaterialTheme.colorScheme.primary
    }
    // The outer box is the grey track at full width. The inner box fills the fraction computed
    // above. For example, a level of 0.25 draws half the bar, and any level above 1 is clamped to
    // a full bar.
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .height(8.dp)
            .clip(RoundedCornerShape(4.dp))
            .background(MaterialTheme.colorScheme.surfaceVariant),
        contentAlignment = Alignment.TopStart,
    ) {
        Box(
            modifier = Modifier
                .fillMaxWidth(fraction)
                .height(8.dp)
                .background(color),
        )
    }
    // Only LOUD and QUIET produce advice. OK gives null, and no hint line or spacer is drawn.
    val text = when (hint) {
        LevelHint.LOUD -> "Перегрузка: отодвиньте телефон от ближнего говорящего."
        LevelHint.QUIET -> "Слишком тихо: подвиньте телефон ближе к говорящим и уберите всё, что его накрывает."
        LevelHint.OK -> null
    }
    if (text != null) {
        Spacer(Modifier.height(4.dp))
        Text(text, color = color, style = MaterialTheme.typography.bodySmall)
    }
}

/** One saved recording; tap to expand for the transcript, the audio note and actions. */
@OptIn(ExperimentalLayoutApi::class)
@Composable
fun RecordingRow(recording: Recording, onChanged: () -> Unit) {
    // The expand flag, transcript, notes, dialog flags and progress flags below are all per row
    // and are reset when uploadId changes.
    val context = LocalContext.current
    val scope = rememberCoroutineScope()

    // The transcript is fetched lazily on expand.
    var expanded by remember(recording.uploadId) { mutableStateOf(false) }
    // All row state is keyed by uploadId, so it resets if this slot is reused for a different
    // recording.
    // The states that RecordingActions shares are kept as objects as well.
    val transcriptState = remember(recording.uploadId) { mutableStateOf<String?>(null) }
    var transcript by transcriptState
    val noteState = remember(recording.uploadId) { mutableStateOf<String?>(null) }
    var note by noteState
    val confirmDeleteState = remember(recording.uploadId) { mutableStateOf(false) }
    var confirmDelete by confirmDeleteState
    var audioNote by remember(recording.uploadId) { mutableStateOf<String?>(null) }
    // Kept only as a state object, because RecordingActions reads and writes it and this row never
    // does.
    val sendingToTelegram = remember(recording.uploadId) { mutableStateOf(false) }
    val audioHereState = remember(recording.uploadId) { mutableStateOf(false) }
    var audioHere by audioHereState
    val restarting = remember(recording.uploadId) { mutableStateOf(false) }
    val confirmRerunState = remember(recording.uploadId) { mutableStateOf(false) }
    var confirmRerun by confirmRerunState

    // The resulting lambda is called only from the re-run confirm dialog below and is also passed
    // to RecordingActions.
    val restart: () -> Unit = RecordingActionLambda(scope, restarting, noteState, context, onChanged, recording)

    // Deleting asks first; the warning depends on whether the server already has the recording.
    if (confirmDelete) {
        // The warning depends only on uploadFinished: a finished upload says the server copy
        // stays, and an unfinished one says the meeting will be lost.
        val danger = if (recording.uploadFinished)
            "Запись уже на сервере: расшифровка останется там и в Telegram. С телефона удалятся аудио и текст."
        else
            "Эта запись ещё НЕ ВЫГРУЖЕНА. Другой копии нет — встреча пропадёт совсем."
        // Dismissing the dialog or pressing Cancel only clears the flag. Deletion runs in the
        // row's scope after the flag is cleared.
        AlertDialog(
            onDismissRequest = { confirmDelete = false },
            title = { Text("Удалить запись?") },
            text = { Text("${recording.title}\n\n$danger") },
            confirmButton = {
                TextButton(onClick = {
                    confirmDelete = false
                    scope.launch { deleteRecording(onChanged, context, recording) }
                }) { Text("Удалить") }
            },
            dismissButton = {
                TextButton(onClick = { confirmDelete = false }) { Text("Отмена") }
            },
        )
    }

    // Re-running the transcription asks first: it is sent as a new paid job.
    if (confirmRerun) {
        // Confirming clears the flag before calling restart, so the dialog closes even while the
        // re-run is still in progress.
        AlertDialog(
            onDismissRequest = { confirmRerun = false },
            title = { Text("Перезапустить расшифровку?") },
            text = {
                Text(
                    "${recording.title}\n\n" +
                        "Запись уйдёт на сервер ещё раз, как новая задача. Прежний " +
                        "текст никуда не денется, пока не придёт новый. Расшифровка " +
                        "платная — есть смысл, только если нынешний текст негоден.",
                )
            },
            confirmButton = {
                TextButton(onClick = {
                    confirmRerun = false
                    restart()
                }) { Text("Перезапустить") }
            },
            dismissButton = {
                TextButton(onClick = { confirmRerun = false }) { Text("Отмена") }
            },
        )
    }

    // Writes the audio to the file picked in the save dialog.
    val exportAudio = rememberLauncherForActivityResult(
        ActivityResultContracts.CreateDocument("audio/aac"),
    ) { dest: Uri? ->
        if (dest == null) return@rememberLauncherForActivityResult // user cancelled the picker
        // The export runs on the IO dispatcher. Its result text becomes the note shown under the
        // actions.
        scope.launch { exportRecordingAudio(context, recording, dest, noteState) }
    }

    // The transcript == null check keeps a collapse and re-expand from fetching the text again.
    // The hasTranscript key lets the effect run again for a row that is already open when the text
    // first arrives.
    LaunchedEffect(expanded, recording.hasTranscript) {
        // Fetch the transcript when the row is open; runs again once hasTranscript flips.
        if (expanded && recording.hasTranscript && transcript == null) {
            transcript = withContext(Dispatchers.IO) { loadTranscript(context, recording) }
        }
    }
    // Whether the audio is still on the phone, re-checked on open and when the upload time changes.
    LaunchedEffect(expanded, recording.uploadedAt) {
        // When the row is collapsed, the effect returns at once and keeps the last audioHere and
        // audioNote values.
        if (!expanded) return@LaunchedEffect
        // A fresh store is built for each run, instead of sharing the activity's instance, since
        // only the context is available here.
        val store = RecordingStore(context)
        audioHere = withContext(Dispatchers.IO) { store.hasAudio(recording) }
        audioNote = withContext(Dispatchers.IO) { store.audioNote(recording) }
    }

    Card(
        modifier = Modifier
            .fillMaxWidth()
            .padding(vertical = 4.dp)
            .clickable { expanded = !expanded },
    ) {
        Column(modifier = Modifier.padding(12.dp)) {
            Text(recording.title, style = MaterialTheme.typography.bodyLarge)
            // startedAt is multiplied by 1000 because Date takes milliseconds. The result is
            // formatted as day, short month and time with Russian month names.
            Text(
                "${SimpleDateFormat("d MMM HH:mm", Locale("ru")).format(Date(recording.startedAt * 1000))} · ${RecordingService.formatDuration(recording.durationSec)}",
                style = MaterialTheme.typography.bodySmall,
            )
            Text(statusLabel(recording), style = MaterialTheme.typography.bodySmall)

            if (expanded) {
                Spacer(Modifier.height(8.dp))
                if (recording.hasTranscript) {
                    // Old text stays visible while a re-run is in flight, marked as stale.
                    if (recording.transcriptIsStale) {
                        Text(
                            "Идёт повторная расшифровка. Ниже — прежний текст, он " +
                                "сменится, когда придёт новый.",
                            style = MaterialTheme.typography.bodySmall,
                        )
                        Spacer(Modifier.height(4.dp))
                    }
                    // A placeholder shows until the effect above fills in the transcript.
                    Text(transcript ?: "Загружаю текст…", style = MaterialTheme.typography.bodyMedium)
                } else {
                    // With no transcript, the server status picks the text. For "failed", the
                    // message depends on whether audio is still here and whether the upload was
                    // rejected, giving four variants.
                    Text(
                        when (recording.serverStatus) {
                            // Finished on the server, text just not fetched yet.
                            "done" -> "Текст ещё не загрузился на телефон."
                            // A failed one says whether the audio is still here to re-upload.
                            "failed" -> if (audioHere) {
                                if (recording.uploadRejected)
                                    "Сервер не принял выгрузку, но аудио ещё на телефоне — " +
                                        "перезалейте, и запись уйдёт заново."
                                else
                                    "Задача на сервере упала, но аудио ещё на телефоне — " +
                                        "перезалейте, и расшифровка начнётся заново."
                            } else if (recording.uploadRejected)
                                "Записи не будет: сервер не принял выгрузку, а аудио с телефона уже удалено."
                            else "Расшифровки не будет: задача упала, а аудио с телефона уже удалено."
                            else -> "Расшифровка ещё не готова."
                        },
                        style = MaterialTheme.typography.bodySmall,
                    )
                }
                audioNote?.let {
                    Spacer(Modifier.height(4.dp))
                    Text(it, style = MaterialTheme.typography.bodySmall)
                }
                Spacer(Modifier.height(8.dp))
                // Holds only the copy button, which appears only for rows that have a transcript.
                FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    if (recording.hasTranscript) {
                        Button(
                            onClick = {
                                val text = transcript ?: return@Button
                                val cm = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
                                cm.setPrimaryClip(ClipData.newPlainText("uho", text))
                                note = "Скопировано"
                            },
                        ) { Text("Скопировать") }
                    }
                }
                // Receives the row's state objects rather than their values, so the actions can
                // open the dialogs, set notes and flags, and replace the transcript in this row.
                RecordingActions(
                    recording, restart, confirmRerunState, noteState, context, sendingToTelegram, scope,
                    exportAudio, confirmDeleteState, audioHereState, restarting, transcriptState,
                )
                // A single note line below the actions. The copy button, the audio export and
                // other actions write to it.
                note?.let { Text(it, style = MaterialTheme.typography.bodySmall) }
            }
        }
    }
}

/** Seconds → short Russian duration label. */
fun formatRetention(seconds: Long): String {
    // Whole days, then whole hours, using integer division. For example, 172_799 gives "1 дн.",
    // 7_200 gives "2 ч.", and 3_599 or any negative value gives "меньше часа".
    val days = seconds / 86400
    if (days >= 1) return "$days дн."
    val hours = seconds / 3600
    if (hours >= 1) return "$hours ч."
    return "меньше часа"
}

/**
 * One MiB (1_048_576 bytes) is the switch point. For example, 1_572_864 gives "1.5 МБ" and 1_000
 * gives "0 КБ". The decimal separator follows the default locale.
 */
fun formatSize(bytes: Long): String =
    if (bytes >= 1_048_576) "%.1f МБ".format(bytes / 1_048_576.0)
    else "%d КБ".format(bytes / 1024)

/** One-line status of a recording for the list. */
private fun statusLabel(recording: Recording): String =
    when {
        // The order decides ties: "done" wins over everything, and a rejected upload is reported
        // before a "failed" server status. For example, status "failed" with uploadRejected set
        // shows the "Не выгрузилось" line.
        recording.serverStatus == "done" -> "Готово — расшифровка в Telegram"
        recording.uploadRejected -> "Не выгрузилось: ${recording.lastError ?: "сервер отказал"}"
        recording.serverStatus == "failed" -> "Ошибка: ${recording.lastError ?: "неизвестно"}"
        recording.serverStatus == "transcribing" -> "Расшифровывается…"
        recording.jobId != null -> "В очереди на расшифровку"
        // Reached only when there is no server status and no job id. A finalized recording shows
        // how many chunks have been uploaded so far.
        recording.finalized -> "Догружается (${recording.uploadedSeqs.size} кусков)"
        else -> "Идёт запись, куски уходят на сервер"
    }
