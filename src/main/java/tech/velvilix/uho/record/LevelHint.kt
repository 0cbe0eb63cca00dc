/*
 * Coarse input-level verdict AacRecorder recomputes once per hint window.
 */
package tech.velvilix.uho.record

enum class LevelHint { OK, QUIET, LOUD }
