package org.quasaren.desktop

/** Whether Connect is enrolled and running, and the relay it uses. */
data class ConnectS(val enrolled: Boolean, val running: Boolean, val relay: String)
