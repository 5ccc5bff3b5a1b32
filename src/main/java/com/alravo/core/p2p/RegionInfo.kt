/*
 * Immutable pair of nullable asn and country strings with data-class equality.
 */
package com.alravo.core.p2p

data class RegionInfo(val asn: String?,
                      val country:String?)
