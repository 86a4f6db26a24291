/*
 * Orders map-shaped entries by their "appName" value, ignoring case; a missing "appName" throws.
 */
package online.dalnofen.dalnofen_vpn

import java.util.Comparator

class AppNameComparator<T> : Comparator<T> {
    override fun compare(lhs: T, rhs: T): Int {
        val lhsData = lhs as Map<String, String>
        val rhsData = rhs as Map<String, String>
        return lhsData["appName"]!!.lowercase().compareTo(rhsData["appName"]!!.lowercase())
    }
}
