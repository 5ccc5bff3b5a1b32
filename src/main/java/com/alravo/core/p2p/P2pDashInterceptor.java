/*
 * A final DashInterceptor subclass that adds nothing of its own.
 */
package com.alravo.core.p2p;

import com.alravo.core.dash.DashInterceptor;

public final class P2pDashInterceptor extends DashInterceptor {
}
