/*
 * A final PlayerInteractor subclass that adds nothing of its own.
 */
package com.alravo.core.p2p;

public final class P2pPlayerInteractor extends PlayerInteractor {
}
