package tech.velvilix.uho.ui

import androidx.compose.runtime.Composer
import tech.velvilix.uho.record.LevelHint

class ScreenRecomposeLambda(
    @JvmField val firstText: String,
    @JvmField val firstFlag: Boolean,
    @JvmField val secondText: String,
    @JvmField val thirdText: String,
    @JvmField val count: Int,
    @JvmField val secondFlag: Boolean,
    @JvmField val level: Float,
    @JvmField val levelHint: LevelHint,
    @JvmField val items: List<*>,
    @JvmField val thirdFlag: Boolean,
    @JvmField val fourthFlag: Boolean,
    @JvmField val fifthFlag: Boolean,
    @JvmField val onFirstValue: Function1<*, *>,
    @JvmField val onFirstAction: Function0<*>,
    @JvmField val onSecondAction: Function0<*>,
    @JvmField val onSecondValue: Function1<*, *>,
    @JvmField val onThirdAction: Function0<*>,
    @JvmField val onFourthAction: Function0<*>,
    @JvmField val changedFlags: Int,
    @JvmField val defaultFlags: Int,
) : Function2<Composer, Int, Any?> {

    /**
     * Reruns recomposeScreen with the captured arguments plus the caller's composer and flags. The
     * order must match recomposeScreen's parameter list exactly: neighbouring Strings and Booleans
     * share a type, so a swap would still compile.
     */
    override fun invoke(composer: Composer, flags: Int): Any? {
        return recomposeScreen(
            firstText, firstFlag, secondText, thirdText, count, secondFlag, level, levelHint, items,
            thirdFlag, fourthFlag, fifthFlag, onFirstValue, onFirstAction, onSecondAction, onSecondValue,
            onThirdAction, onFourthAction, changedFlags, defaultFlags, composer, flags
        )
    }
}
