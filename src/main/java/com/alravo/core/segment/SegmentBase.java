package com.alravo.core.segment;

import com.alravo.core.p2p.PieceMsgExt;

import java.io.InputStream;
import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

/**
 * One media segment: its identity (sn, segId, level, url), its bytes once loaded, and the HTTP
 * details of its load. It is written to the disk cache by serialization, so the live stream and the
 * hop chain stay out of it.
 */
public class SegmentBase implements Serializable {
    /**
     * The id is fixed so segments already on disk still deserialize after compatible field
     * changes.
     */
    private static final long serialVersionUID = 1L;
    /** A segment older than this is no longer served to peers in seed-only (live) mode. */
    public static final long EXPIRE_MS = 120_000L;

    private final long sn;
    private final String segId;
    private final int level;
    private final String urlString;
    /**
     * Transient, so a segment read from disk has no ext.
     */
    private transient PieceMsgExt ext;
    private byte[] buffer;
    private String hash;
    private boolean fromDisk;
    /**
     * Empty means no type was set; the schedulers then fill in a default.
     */
    private String contentType = "";
    private HashMap<String, String> headers;
    /**
     * Transient, so a segment read from disk has no stream, only its buffer.
     */
    private transient InputStream stream;
    private long contentLength;
    private int statusCode;
    /**
     * Deserialization restores the stored value rather than resetting it, so age counts from when
     * the segment was first built.
     */
    private final long timestamp = System.currentTimeMillis();

    public SegmentBase(long sn, String segId, int level, String urlString) {
        this(sn, segId, level, urlString, null);
    }

    public SegmentBase(long sn, String segId, int level, String urlString, PieceMsgExt ext) {
        this.sn = sn;
        this.segId = segId;
        this.level = level;
        this.urlString = urlString;
        this.ext = ext;
    }

    public long getSn() { return sn; }
    public String getSegId() { return segId; }
    public int getLevel() { return level; }
    public String getUrlString() { return urlString; }
    public PieceMsgExt getExt() { return ext; }
    public void setExt(PieceMsgExt ext) { this.ext = ext; }
    public byte[] getBuffer() { return buffer; }
    public void setBuffer(byte[] buffer) { this.buffer = buffer; }
    /**
     * The length is 0 while nothing is loaded.
     */
    public int getBufLength() { return buffer == null ? 0 : buffer.length; }
    public String getHash() { return hash; }
    public void setHash(String hash) { this.hash = hash; }
    public boolean getFromDisk() { return fromDisk; }
    public void setFromDisk(boolean fromDisk) { this.fromDisk = fromDisk; }
    public String getContentType() { return contentType; }
    public void setContentType(String contentType) { this.contentType = contentType; }

    /** Request headers for the HTTP load (a Range for a part of a file); created on first use. */
    public Map<String, String> getHeaders() {
        if (headers == null) headers = new HashMap<>();
        return headers;
    }

    public InputStream getStream() { return stream; }
    public void setStream(InputStream stream) { this.stream = stream; }
    public long getContentLength() { return contentLength; }
    public void setContentLength(long contentLength) { this.contentLength = contentLength; }
    public int getStatusCode() { return statusCode; }
    public void setStatusCode(int statusCode) { this.statusCode = statusCode; }
    public long getTimestamp() { return timestamp; }

    public boolean isExpired() {
        // The test is strictly greater: a segment 120,000 ms old is still fresh, and one 120,001
        // ms old is expired.
        return System.currentTimeMillis() - timestamp > EXPIRE_MS;
    }

    @Override
    public String toString() {
        return "SegmentBase{SN=" + sn + ", segId='" + segId + "', level=" + level + "}";
    }
}
