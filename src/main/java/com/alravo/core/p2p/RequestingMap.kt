/*
 * Keeps one Destroyer per string key, with every method synchronized on the instance. destroyByKey
 * calls destroy(null) before removing the entry. Adding beyond 13 entries destroys and removes
 * entries until 13 remain.
 */
package com.alravo.core.p2p

import java.util.concurrent.ConcurrentHashMap

class RequestingMap {
    val destroyers = ConcurrentHashMap<String, Destroyer>()

    @Synchronized
    fun hasDestroyer(key: String): Boolean {
        return destroyers.containsKey(key)
    }

    @Synchronized
    fun getDestroyer(key: String): Destroyer? {
        return destroyers[key]
    }

    @Synchronized
    fun destroyByKey(key: String) {
        destroyers[key]?.let {
            it.destroy(null)
            destroyers.remove(key)
        }
    }

    @Synchronized
    fun addDestroyer(key: String, destroyer: Destroyer) {
        destroyers[key] = destroyer
        while (destroyers.size > 13) {
            // This takes the first key in ConcurrentHashMap iteration order, which follows hashing
            // rather than insertion, so the entry just added may itself be trimmed.
            destroyers.keys().nextElement().let { trimKey ->
                destroyers[trimKey]?.let {
                    it.destroy("RequestingMap trim")
                    destroyers.remove(trimKey)
                }
            }
        }
    }
}
