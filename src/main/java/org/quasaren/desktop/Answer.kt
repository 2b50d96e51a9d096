package org.quasaren.desktop

import org.libreportal.admin.vpn.WhereReply

/** A reply frame. Fields an operation does not fill stay null or empty. */
data class Answer(
    val ok: Boolean,
    val error: String?,
    val nets: List<NetS>,
    val found: List<FoundS>,
    val netId: String?,
    val connect: ConnectS? = null,
    val conf: String? = null,
    val newPub: String? = null,
    val oldPub: String? = null,
    val where: WhereReply? = null,
    val apps: List<AppS> = emptyList(),
)
