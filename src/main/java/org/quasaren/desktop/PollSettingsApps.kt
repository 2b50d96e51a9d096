/*
 * Unlike the found-page check, this refreshes on every call while Settings shows, not only when
 * the page opens.
 */
package org.quasaren.desktop

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Refreshes the app list while the Settings page is open and polling. */
internal suspend fun pollSettingsApps(poll: Boolean, page: MutableState<Page>, m: PcModel) {
  if (poll && page.value is Page.Settings) {
    // runCatching discards any failure, so a failing refresh does not reach the caller.
    withContext(Dispatchers.IO) { runCatching { m.refreshApps() } }
  }
}
