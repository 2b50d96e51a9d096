/*
 * Hosts the desktop window's content: a page state picked once from the start flags, and a switch
 * that draws the matching page inside a centered, scrollable column. Pages change only through
 * callbacks handed to the pages. Home offers the three sub-pages, and each sub-page offers a way
 * back to Home. While polling, effects tied to the page and the model keep the clock, retry state,
 * key capture and model data current.
 */
package org.quasaren.desktop

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.delay

/**
 * The app's page router (Home, Found, Setup, Settings), plus, only when [poll] is set,
 * a ticking clock and a background model refresh.
 */
@Composable
fun BoxScope.QuasaRenAppContent(
    m: PcModel,
    poll: Boolean,
    now: () -> Long,
    startOnFound: Boolean,
    startOn: String?,
    prefs: Prefs,
) {
    val pageState = remember {
        mutableStateOf<Page>(
            when {
                // startOnFound outranks startOn, so startOnFound true with startOn "setup" opens
                // Found, and any unmatched startOn string falls to Home. Because the value is
                // remembered, later changes to these arguments do not move the page.
                startOnFound -> Page.Found
                startOn == "setup" -> Page.Setup
                startOn == "settings" -> Page.Settings
                else -> Page.Home
            },
        )
    }
    var page by pageState
    // A ticking clock so relative times advance live; it only ticks while polling.
    val clock = remember { mutableStateOf(now()) }
    val clockSecs by clock
    // Keyed on m.looks, so each change of that value cancels and restarts the loop, and the first
    // new tick then comes a full second later.
    LaunchedEffect(m.looks) {
        if (poll) while (true) { delay(1_000); pollClock(poll, now, clock) }
    }
    // Returning to Home while polling discards any pending retry state.
    LaunchedEffect(page) {
        // This effect and the next one are both keyed on page, so both rerun on every page change.
        if (poll && page == Page.Home) m.retryReset()
        pollFoundPage(m, poll, pageState)
    }
    // A sub-page opened while polling captures typed keys for itself.
    LaunchedEffect(page) {
        if (poll && page != Page.Home) {
            WindowGrabTypeAhead.enter(m)
        }
    }
    if (poll) {
        // Keyed on Unit, this loop starts once while poll is true in composition. It refreshes
        // right away, then every 15 seconds, until it leaves composition.
        LaunchedEffect(Unit) {
            while (true) {
                m.refresh()
                pollSettingsApps(poll, pageState, m)
                delay(15_000)
            }
        }
    }
    Box(Modifier.fillMaxSize(), contentAlignment = Alignment.TopCenter) {
        // Caps the content at 640 dp wide, centered at the top by the Box, and scrolls it when it
        // is taller than the window.
        Column(
            Modifier
                .widthIn(max = 640.dp).fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            when (page) {
                // The ticking clock while polling, otherwise the time read fresh
                Page.Home -> HomePage(m, prefs, if (poll) clockSecs else now(), { page = Page.Found }, { page = Page.Setup }, { page = Page.Settings })
                Page.Found -> FoundPage(m) { page = Page.Home }
                Page.Setup -> SetupPage(m) { page = Page.Home }
                Page.Settings -> SettingsPage(m, prefs) { page = Page.Home }
            }
        }
    }
}
