/*
 * Labels the update banner button, showing a downloading text while the updater state is busy and
 * an update prompt otherwise.
 */
package tech.velvilix.uho.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import tech.velvilix.uho.update.Updater

@Composable
internal fun RowScope.UpdateBannerLabel(state: State<Updater.State>) {
    Text(if (state.value.busy) "Скачиваю…" else "Обновить")
}
