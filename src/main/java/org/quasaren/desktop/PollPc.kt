/*
 * Drives periodic probing of a PcModel from an endless coroutine loop.
 */
package org.quasaren.desktop

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

/** Syncs KDE Connect with the devices of [m] 5 s after start and then once a minute, until the calling scope is cancelled. */
suspend fun pollPc(m: PcModel, now: () -> Long) {
    while (true) {
        delay(5_000)
        withContext(Dispatchers.IO) { syncKdeOnIo(m, now) }   // off the UI thread
        // The 5 000 ms and 55 000 ms waits make a 60 s cycle, plus however long the sync takes.
        delay(55_000)
    }
}
