/*
 * Three severity levels, declared in order: GOOD, WARN, BAD.
 */
package org.quasaren.desktop

enum class Level { GOOD, WARN, BAD }
