/*
 * Checks PcModel's actions against a Lab server: how a failed action leaves its notice, the
 * fresh-key flow, and the left-alone list kept on disk.
 */
package org.quasaren.desktop

import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertNotEquals
import kotlin.test.assertNull
import kotlin.test.assertTrue

class ModelTest {
    @Test
    fun aFailedActionLeavesItsNoticeAndTheNextSuccessClearsIt() = Lab().use { lab ->
        val m = lab.model()
        // office was never adopted, so handback fails. The model keeps the daemon's error as the
        // notice and clears busy.
        m.handback(m.nets.first { it.id == "office" })
        assertEquals("office wasn't adopted", m.notice)
        assertNull(m.busy)
        m.switch(m.nets.first { it.id == "office" }, false)
        assertNull(m.notice)
        assertTrue(m.nets.first { it.id == "office" }.off)
    }

    @Test
    fun aFreshKeyIsDroppedOnCancelAndUsedOnAdopt() = Lab().use { lab ->
        val m = lab.model()
        val cafe = m.found.first { it.name == "Cafe VPN" }
        m.startFresh(cafe)
        val (_, newKey, oldKey) = m.fresh!!
        assertNotEquals(oldKey, newKey)
        m.cancelFresh()
        assertNull(m.fresh)
        // After cancel, the daemon holds no fresh key, so a rekeyed adopt fails.
        assertFalse(lab.daemon.adopt(cafe.source, rekey = true).ok)
        m.startFresh(cafe)
        m.adoptFresh()
        assertNull(m.fresh)
        assertTrue(m.nets.any { it.origin == cafe.source })
    }

    @Test
    fun leftAloneIsKeptAcrossARestartUntilLookAgain() = Lab().use { lab ->
        val m = lab.model()
        val cafe = m.found.first { it.name == "Cafe VPN" }
        m.leave(cafe)
        assertEquals(listOf("wg-work"), toAdopt(m.found, m.leftAlone).map { it.name })
        // A second model reading the same file sees the left-alone source, as it would after a
        // restart.
        assertEquals(setOf(cafe.source), lab.model().leftAlone)
        m.lookAgain()
        // lookAgain empties the file too, not just the first model's set.
        assertTrue(lab.model().leftAlone.isEmpty())
    }
}
