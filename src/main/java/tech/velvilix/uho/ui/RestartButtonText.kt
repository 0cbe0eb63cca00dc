package tech.velvilix.uho.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart

internal class RestartButtonText(
    private val restartingState: MutableState<Boolean>,
) : Function3<RowScope, Composer, Int, Unit> {

    override fun invoke(rowScope: RowScope, composer: Composer, changed: Int) {
        // Under mask 0x11, the value 16 means no forced run, so an unchanged label is skipped
        // whenever the composer allows it.
        if ((changed and 0x11) == 16 && composer.skipping) {
            composer.skipToGroupEnd()
        } else {
            if (isTraceInProgress()) {
                traceEventStart(
                    -1236913301, changed, -1,
                    "tech.velvilix.uho.ui.RecordingRow.<anonymous>.<anonymous>.<anonymous>.<anonymous> (MainActivity.kt:796)"
                )
            }
            // Reading restartingState.value here subscribes the label to that state, so flipping
            // it recomposes the button into the queuing text.
            Text(if (restartingState.value) "Ставлю в очередь…" else "Перезалить")
            if (isTraceInProgress()) {
                traceEventEnd()
            }
        }
    }
}
