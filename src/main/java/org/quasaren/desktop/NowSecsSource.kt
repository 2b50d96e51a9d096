/*
 * Wraps nowSecs as a function value so it can be passed where a () -> Long clock is expected.
 */
package org.quasaren.desktop

// Clock source for the app: the current time in seconds.
internal object NowSecsSource : () -> Long {
  override fun invoke(): Long = nowSecs()
}
