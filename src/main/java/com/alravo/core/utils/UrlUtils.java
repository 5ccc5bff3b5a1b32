/*
 * Works on URL strings through a four-slot index array from parseUrlIndices: scheme colon, end of
 * authority, start of query, start of fragment. resolveUrl picks a case from the slots of the
 * reference and the base, splices the needed prefix of the base onto the reference in a
 * StringBuilder, and hands the path span to normalizePath, which edits that builder in place and
 * needs offsets inside it. The last two methods rebuild query strings: one drops a named parameter
 * from a Uri, the other joins a map of value lists.
 */
package com.alravo.core.utils;

import android.net.Uri;
import android.text.TextUtils;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public abstract class UrlUtils {

    /**
     * Indices of the special characters in a URL string.
     * <p>
     * See {@link #parseUrlIndices(String)} for more information.
     */
    private static final int INDEX_COLON = 0;
    /**
     * End of the authority, where the path starts; colon + 1 when there is no "//".
     */
    private static final int INDEX_AFTER_AUTHORITY = 1;
    /**
     * First '?' before the fragment, or the fragment start when there is no query.
     */
    private static final int INDEX_BEFORE_QUERY = 2;
    /**
     * First '#', or the string length when there is none.
     */
    private static final int INDEX_FRAGMENT = 3;

    /**
     * Removes '.' and '..' path segments between offset and limit in place.
     */
    public static String normalizePath(StringBuilder buffer, int offset, int limit) {
        // An empty span returns the buffer unchanged.
        if (offset >= limit) {
            return buffer.toString();
        }
        // Moving offset past a leading '/' keeps that root slash out of every deletion below.
        if (buffer.charAt(offset) == '/') {
            offset++;
        }

        int segmentBegin = offset;
        int segmentEnd = offset;
        // segmentEnd walks to the next '/' or to limit; nextSegmentBegin is just past that slash,
        // so each deletion takes a segment with its slash.
        while (segmentEnd <= limit) {
            int nextSegmentBegin;
            if (segmentEnd == limit) {
                nextSegmentBegin = segmentEnd;
            } else if (buffer.charAt(segmentEnd) == '/') {
                nextSegmentBegin = segmentEnd + 1;
            } else {
                segmentEnd++;
                continue;
            }

            if (segmentEnd == segmentBegin + 1 && buffer.charAt(segmentBegin) == '.') {
                // '.'
                buffer.delete(segmentBegin, nextSegmentBegin);
                // limit shrinks by the deleted length so it still marks the path end after the
                // buffer shifts; segmentEnd then restarts at the same segmentBegin. A trailing "."
                // at limit deletes only the dot, leaving the slash.
                limit -= nextSegmentBegin - segmentBegin;
            } else if (segmentEnd == segmentBegin + 2 &&
                    buffer.charAt(segmentBegin) == '.' &&
                    buffer.charAt(segmentBegin + 1) == '.') {
                // '..'
                segmentBegin -= 2;
                // Stepping back two lands before the slash ahead of "..", so lastIndexOf finds the
                // previous segment's start; clamping to offset drops a ".." at the root, so
                // "/../a" becomes "/a".
                segmentBegin = buffer.lastIndexOf("/", segmentBegin) + 1;
                int prevSegmentBegin = segmentBegin > offset ? segmentBegin : offset;
                buffer.delete(prevSegmentBegin, nextSegmentBegin);
                limit -= nextSegmentBegin - prevSegmentBegin;
            } else {
                // An ordinary segment is kept and the scan moves past its slash.
                segmentBegin = segmentEnd + 1;
            }
            segmentEnd = segmentBegin;
        }

        return buffer.toString();
    }

    /**
     * Returns a copy of the given URI without its `_ProxyOrigin_` query parameters.
     */
    public static Uri stripProxyOrigin(Uri uri) {
        Uri.Builder uriBuilder = uri.buildUpon();
        // The query is cleared and every kept parameter is re-added from the original uri.
        uriBuilder.clearQuery();

        for (String paramName : uri.getQueryParameterNames()) {
            if (paramName.equals("_ProxyOrigin_")) continue;

            // All values of a repeated name are added together, so they end up next to each other
            // in the new query.
            for (String value : uri.getQueryParameters(paramName)) {
                uriBuilder.appendQueryParameter(paramName, value);
            }
        }

        return uriBuilder.build();
    }

    /**
     * Resolves url against baseUrl and removes dot segments from the resulting path.
     */
    public static Uri resolveUrl(String baseUrl, String url) {
        StringBuilder builder = new StringBuilder();
        // A null reference is treated as empty, which resolves to the base without its fragment.
        if (url == null) {
            url = "";
        }
        int[] urlIndices = parseUrlIndices(url);
        // A reference with its own scheme is used whole; only its path span is normalized.
        if (urlIndices[INDEX_COLON] != -1) {
            builder.append(url);
            normalizePath(builder, urlIndices[INDEX_AFTER_AUTHORITY], urlIndices[INDEX_BEFORE_QUERY]);
            return Uri.parse(builder.toString());
        }
        int[] baseUrlIndices = parseUrlIndices(baseUrl);
        if (urlIndices[INDEX_FRAGMENT] == 0) {
            return Uri.parse(builder.append(baseUrl, 0, baseUrlIndices[INDEX_FRAGMENT]).append(url).toString());
        }
        // Query-only reference replaces the base query and fragment but keeps its path.
        if (urlIndices[INDEX_BEFORE_QUERY] == 0) {
            return Uri.parse(builder.append(baseUrl, 0, baseUrlIndices[INDEX_BEFORE_QUERY]).append(url).toString());
        }
        // Without a scheme, this slot is nonzero only for a reference starting with "//", so only
        // the base scheme and colon are kept and the path offsets shift by that prefix length.
        if (urlIndices[INDEX_AFTER_AUTHORITY] != 0) {
            int baseLimit = baseUrlIndices[INDEX_COLON] + 1;
            builder.append(baseUrl, 0, baseLimit).append(url);
            return Uri.parse(normalizePath(builder, baseLimit + urlIndices[INDEX_AFTER_AUTHORITY], baseLimit + urlIndices[INDEX_BEFORE_QUERY]));
        }
        // Absolute path: base scheme and authority, then the reference; the span starts where the
        // base authority ends.
        if (url.charAt(urlIndices[INDEX_AFTER_AUTHORITY]) == '/') {
            builder.append(baseUrl, 0, baseUrlIndices[INDEX_AFTER_AUTHORITY]).append(url);
            return Uri.parse(normalizePath(builder, baseUrlIndices[INDEX_AFTER_AUTHORITY], baseUrlIndices[INDEX_AFTER_AUTHORITY] + urlIndices[INDEX_BEFORE_QUERY]));
        }
        if (baseUrlIndices[INDEX_COLON] + 2 < baseUrlIndices[INDEX_AFTER_AUTHORITY] && baseUrlIndices[INDEX_AFTER_AUTHORITY] == baseUrlIndices[INDEX_BEFORE_QUERY]) {
            builder.append(baseUrl, 0, baseUrlIndices[INDEX_AFTER_AUTHORITY]).append('/').append(url);
            return Uri.parse(normalizePath(builder, baseUrlIndices[INDEX_AFTER_AUTHORITY], baseUrlIndices[INDEX_AFTER_AUTHORITY] + 1 + urlIndices[INDEX_BEFORE_QUERY]));
        }
        int lastSlashIndex = baseUrl.lastIndexOf('/', baseUrlIndices[INDEX_BEFORE_QUERY] - 1);
        if (lastSlashIndex == -1) {
            lastSlashIndex = baseUrlIndices[INDEX_AFTER_AUTHORITY];
        } else {
            lastSlashIndex++;
        }
        builder.append(baseUrl, 0, lastSlashIndex).append(url);
        return Uri.parse(normalizePath(builder, baseUrlIndices[INDEX_AFTER_AUTHORITY], lastSlashIndex + urlIndices[INDEX_BEFORE_QUERY]));
    }

    public static int[] parseUrlIndices(String url) {
        int[] indices = new int[4];
        // Null or empty gives {-1, 0, 0, 0}, which resolveUrl reads as a fragment-only reference.
        if (TextUtils.isEmpty(url)) {
            indices[INDEX_COLON] = -1;
            return indices;
        }

        int fragmentIndex = url.length();
        int fragmentIndexTemp = url.indexOf('#');
        if (fragmentIndexTemp != -1) {
            fragmentIndex = fragmentIndexTemp;
        }

        int queryIndex = fragmentIndex;
        int queryIndexTemp = url.indexOf('?');
        if (queryIndexTemp != -1 && queryIndexTemp < fragmentIndex) {
            queryIndex = queryIndexTemp;
        }

        int pathIndex = queryIndex;
        int pathIndexTemp = url.indexOf('/');
        if (pathIndexTemp != -1 && pathIndexTemp < queryIndex) {
            pathIndex = pathIndexTemp;
        }

        int colonIndex = -1;
        // A ':' counts as the scheme separator only before the first '/', '?' or '#'; "a/b:c" has
        // no scheme, and a missing ':' gives -1 either way.
        int colonIndexTemp = url.indexOf(':');
        if (colonIndexTemp < pathIndex) {
            colonIndex = colonIndexTemp;
        }

        int authorityIndex = colonIndex + 1;
        if (colonIndex + 2 < queryIndex && url.charAt(colonIndex + 1) == '/' && url.charAt(colonIndex + 2) == '/') {
            authorityIndex = url.indexOf('/', colonIndex + 3);
            if (authorityIndex == -1 || authorityIndex > queryIndex) {
                authorityIndex = queryIndex;
            }
        }

        indices[INDEX_COLON] = colonIndex;
        indices[INDEX_AFTER_AUTHORITY] = authorityIndex;
        indices[INDEX_BEFORE_QUERY] = queryIndex;
        indices[INDEX_FRAGMENT] = fragmentIndex;
        return indices;
    }


    /**
     * Joins each key with the first value of its list as key=value pairs joined by '&'; non-empty
     * values are form-encoded as UTF-8, keys are written as is, and a null or empty map gives
     * null. For example {a: ["x y"], b: [""]} gives "a=x+y&b=", in the map's key order.
     */
    public static String buildQueryString(Map params) {
        if (params == null || params.size() == 0) {
            return null;
        }

        StringBuilder queryBuilder = new StringBuilder();
        Iterator iterator = params.keySet().iterator();

        while (iterator.hasNext()) {
            String key = (String) iterator.next();
            // Only the first value is used; each list must hold at least one entry or get(0)
            // throws.
            String value = (String) ((List) params.get(key)).get(0);

            if (!TextUtils.isEmpty(value)) {
                try {
                    // If the encoding were refused, the raw value would be kept.
                    value = URLEncoder.encode(value, "utf-8");
                } catch (UnsupportedEncodingException e) {
                }
            }

            queryBuilder.append("&").append(key).append("=").append(value);
        }

        String queryString = queryBuilder.toString();
        // substring(1) drops the '&' written before the first pair.
        return queryString.length() > 1 ? queryString.substring(1) : null;
    }
}
