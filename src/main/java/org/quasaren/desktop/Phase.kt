package org.quasaren.desktop

/** Connection phase of a tunnel. */
enum class Phase { OFF, ERROR, CONNECTING, CONNECTED, RECONNECTING, NOT_ANSWERING }
