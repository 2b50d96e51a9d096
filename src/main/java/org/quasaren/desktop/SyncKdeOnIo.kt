package org.quasaren.desktop

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Syncs KDE Connect on the IO dispatcher, catching any failure. */
internal suspend fun syncKdeOnIo(m: PcModel, now: () -> Long): Result<Unit> =
  withContext(Dispatchers.IO) { runCatching { m.syncKde(now()) } }
