/*
 * Marker interface with no members for implementers to provide.
 */
package app.state

interface Tagged
