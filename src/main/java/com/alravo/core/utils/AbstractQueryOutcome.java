/*
 * A base for query outcomes that adds nothing to QueryOutcome.
 */
package com.alravo.core.utils;

public abstract class AbstractQueryOutcome implements QueryOutcome {
}
