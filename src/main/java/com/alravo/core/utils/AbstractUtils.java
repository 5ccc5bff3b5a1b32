package com.alravo.core.utils;

/**
 * Declares no members.
 */
public abstract class AbstractUtils implements QueryOutcome {
}
