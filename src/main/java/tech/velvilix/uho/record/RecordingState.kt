package tech.velvilix.uho.record

/**
 * Grabación en curso: id, título, duración y nivel de entrada.
 */
data class RecordingState(
    val uploadId: String,
    val title: String,
    val durationSec: Int,
    /** Nivel de entrada normalizado. */
    val level: Float = 0f,
    val levelHint: LevelHint = LevelHint.OK,
)
