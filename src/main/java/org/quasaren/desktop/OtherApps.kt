/*
 * Shows the desktop prompt in which another app asks permission to use or change a private
 * network, plus a card listing the apps already allowed. allowMain reads one request line from
 * stdin and parses it with AllowQuestion.parse. It then shows AllowPage in an always-on-top
 * window, prints the answer line from allowAnswerLine, and exits. Request text goes through shown
 * before it is displayed. startHandoverSocket separately starts a systemd user socket unit on
 * Linux.
 */
package org.quasaren.desktop

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.painter.BitmapPainter
import androidx.compose.ui.graphics.toComposeImageBitmap
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.DpSize
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.rememberWindowState
import org.libreportal.admin.ui.CardTitle
import org.libreportal.admin.ui.EntryBox
import org.libreportal.admin.ui.Lp
import org.libreportal.admin.ui.LpCard
import org.libreportal.admin.ui.LpIcons
import org.libreportal.admin.ui.PillButton
import org.libreportal.admin.ui.PillStyle
import java.util.Locale

/**
 * A non-empty joinApp selects the join wording; otherwise change picks the verb. For example, app
 * "Foo" with joinApp "" and change true gives "Foo wants QuasaRen to change a private network".
 */
internal fun allowTitle(q: AllowQuestion): String =
    when {
        q.joinApp.isNotEmpty() -> shown(q.app) + " wants to use the network of " + shown(q.joinApp)
        else ->
            shown(q.app) + " wants QuasaRen to " +
                (if (q.change) "change" else "run") +
                " a private network"
    }

/**
 * The line that allowMain prints to stdout as the whole answer: "quasaren-answer: allow" or
 * "quasaren-answer: deny".
 */
internal fun allowAnswerLine(allow: Boolean): String =
    "quasaren-answer: " + (if (allow) "allow" else "deny")

internal fun shown(s: String): String =
    s.filter { !it.isISOControl() && it.category != CharCategory.FORMAT }

@Composable
internal fun AllowPage(
    q: AllowQuestion,
    answer: (Boolean) -> Unit,
    startOpen: Boolean = false,
) {
    // Remembered across recompositions and starts from startOpen; the Advanced button flips it to
    // show or hide the lower card.
    var more by remember { mutableStateOf(startOpen) }

    LpCard {
        CardTitle(LpIcons.Shield, allowTitle(q))
        EntryBox(first = true) { AllowPageProgramEntry(q)(this) }
        EntryBox { AllowPageNetworkEntry(q)(this) }
        EntryBox { AllowPageServerEntry(q)(this) }
    }

    // Decisions below the entries.
    PillButton("Allow", LpIcons.Check, { answer(true) },
        style = PillStyle.POSITIVE, modifier = Modifier.fillMaxWidth())
    PillButton("Don't allow", LpIcons.X, { answer(false) },
        style = PillStyle.TONAL, modifier = Modifier.fillMaxWidth())
    PillButton("Advanced", if (more) LpIcons.ChevronUp else LpIcons.ChevronDown,
        { more = !more }, style = PillStyle.TONAL, modifier = Modifier.fillMaxWidth())

    if (more) LpCard {
        EntryBox(first = true) { AllowPageAddressEntry(q)(this) }
        // The DNS entry appears only for a non-empty server, the domains entry only for a
        // non-empty list.
        if (q.dnsServer.isNotEmpty()) EntryBox { AllowPageDnsEntry(q)(this) }
        if (q.domains.isNotEmpty()) EntryBox { AllowPageDomainsEntry(q)(this) }
    }
}

/**
 * One icon-and-text row: a bold title over a muted detail line; the icon has no content
 * description, so it is decorative.
 */
@Composable
internal fun Fact(icon: ImageVector, title: String, line: String) {
    Row(
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        Icon(icon, contentDescription = null, tint = Lp.cyan,
            modifier = Modifier.size(20.dp))
        Column {
            Text(title, color = Lp.strong, fontSize = 15.sp, fontWeight = FontWeight.SemiBold)
            Text(line, color = Lp.muted, fontSize = 13.sp)
        }
    }
}

/** Apps allowed to add private networks: one entry per app in a single card, plus an
 *  Advanced toggle. Revoke removes an app. */

@Composable
internal fun AllowedAppsCard(
    apps: List<AppS>,
    busy: Boolean,
    revoke: (AppS) -> Unit,
    startOpen: Boolean = false,
) {
    // This single flag is passed to every AllowedAppsEntryContent, so one Advanced press expands
    // or collapses all entries together. An empty list shows only the title and the button.
    val more = remember { mutableStateOf(startOpen) }
    LpCard {
        CardTitle(LpIcons.Shield, "Apps that can add networks")
        apps.forEachIndexed { i, a ->
            EntryBox(first = i == 0) { AllowedAppsEntryContent(a, busy, revoke, more)(this) }
        }
        Spacer(Modifier.height(8.dp))
        PillButton("Advanced", if (more.value) LpIcons.ChevronUp else LpIcons.ChevronDown,
            { more.value = !more.value }, style = PillStyle.TONAL, modifier = Modifier.fillMaxWidth())
    }
}

/** `--allow`: show the question in a centered window, answer on stdout, exit. The request
 *  arrives as one line on stdin (see [AllowQuestion]); a missing or unreadable one exits
 *  with status 2. Closing the window is a deny. */
internal fun allowMain() {
    // Flushing before exitProcess makes sure the answer line is written before the JVM stops.
    // Allow and deny both exit with status 0; only the printed line differs.
    fun done(allow: Boolean) {
        println(allowAnswerLine(allow))
        System.out.flush()
        kotlin.system.exitProcess(0)
    }

    val raw = readlnOrNull()
    // End of input gives null, and a null parse result also ends here. Either way the process
    // exits with status 2 before any window opens.
    val question = raw?.let { AllowQuestion.parse(it) } ?: kotlin.system.exitProcess(2)
    androidx.compose.ui.window.application {
        val win = rememberWindowState(
            position = androidx.compose.ui.window.WindowPosition(Alignment.Center),
            size = DpSize(480.dp, 560.dp),
        )
        // Closing the window counts as a deny, so the process always prints an answer before it
        // ends.
        androidx.compose.ui.window.Window(
            onCloseRequest = { done(false) },
            state = win,
            title = "QuasaRen",
            icon = BitmapPainter(trayImage(null, 128).toComposeImageBitmap()),
            alwaysOnTop = true,
        ) {
            // Both decision buttons call done, which ends the process, so only one answer is ever
            // printed.
            Column(Modifier.padding(16.dp).verticalScroll(rememberScrollState()), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                AllowPage(question, { done(it) })
            }
        }
    }
}

/** On Linux, start the user's `quasaren-tunnel.socket` unit. Best-effort: any failure is
 *  ignored. */
internal fun startHandoverSocket() {
    // Lowercasing with Locale.ROOT keeps the "linux" match independent of locale casing rules,
    // such as the Turkish dotless i.
    if (!System.getProperty("os.name").lowercase(Locale.ROOT).contains("linux")) return
    // runCatching swallows start failures, for example when systemctl is missing. The process is
    // not waited on, and its output and errors are discarded.
    runCatching {
        ProcessBuilder("systemctl", "--user", "start", "quasaren-tunnel.socket")
            .redirectOutput(ProcessBuilder.Redirect.DISCARD)
            .redirectError(ProcessBuilder.Redirect.DISCARD)
            .start()
    }
}
