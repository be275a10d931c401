/*
 * Gives an iterable's size when it is a Collection, otherwise the fallback value 10.
 */
package app.collections

public fun Iterable<*>.collectionSizeOrDefault(): Int
  = if (this is Collection<*>)
      this.size
  else
      10
