/*
 * Detects Home or Found becoming visible by comparing the current page with the model's stored
 * onHomeOrFoundPage flag.
 */
package org.quasaren.desktop

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Tracks whether the Home or Found page is open and refreshes found PCs when it is just opened while polling. */
internal suspend fun pollFoundPage(m: PcModel, poll: Boolean, page: MutableState<Page>) {
  val onHomeOrFound = page.value is Page.Home || page.value is Page.Found
  val opened = onHomeOrFound && !m.onHomeOrFoundPage
  // The flag updates even when not polling or not shown, so an opening missed then is not
  // refreshed later, and runCatching swallows refresh failures.
  m.onHomeOrFoundPage = onHomeOrFound
  if (poll && opened && m.shown) withContext(Dispatchers.IO) { runCatching { m.refreshFound() } }
}
