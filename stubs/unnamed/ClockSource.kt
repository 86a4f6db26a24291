// Stand-in for the time source that ClockProvider picks (kind 0 nanosecond clock, kind 1
// millisecond clock), built into the app under this name.
package unnamed

class ClockSource(val kind: Int)
