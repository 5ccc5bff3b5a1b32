/*
 * Holds the main server addresses plus an optional, nullable list of backups.
 */
package com.alravo.core.signaling

class AddressGroup(
    val mainAddrs: List<String>,
    val backupAddrs: List<String>?
)
