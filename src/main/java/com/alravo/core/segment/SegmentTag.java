/*
 * An empty final class with no fields or methods.
 */
package com.alravo.core.segment;

public final class SegmentTag {
}
