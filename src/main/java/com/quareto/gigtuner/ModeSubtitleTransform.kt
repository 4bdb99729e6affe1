/*
 * Returns a string target's scientific name, used as subtitle text.
 */
package com.quareto.gigtuner

internal object ModeSubtitleTransform : (StringTarget) -> CharSequence {
  override fun invoke(target: StringTarget): CharSequence = target.scientificName
}
