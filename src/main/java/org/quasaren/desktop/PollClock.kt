/*
 * Writes now() into the clock state only when poll is true; otherwise the value is left unchanged.
 */
package org.quasaren.desktop

import androidx.compose.runtime.MutableState

/** Advances the displayed clock while polling. */
internal suspend fun pollClock(
  poll: Boolean,
  now: () -> Long,
  clock: MutableState<Long>,
) {
  if (poll) clock.value = now()
}
