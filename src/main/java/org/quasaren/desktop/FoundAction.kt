/*
 * Two outcomes: adopt the found item, or not needed, naming a network.
 */
package org.quasaren.desktop

sealed class FoundAction {
    object Adopt : FoundAction()
    class NotNeeded(val network: String) : FoundAction()
}
