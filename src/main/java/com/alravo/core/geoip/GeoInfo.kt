package com.alravo.core.geoip

/** The region (asn, country) the tracker reports for this node; the same type as a peer's region. */
typealias GeoInfo = com.alravo.core.p2p.RegionInfo
