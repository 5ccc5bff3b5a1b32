/*
 * Resolves host names for OkHttp by trying a fresh in-memory cache, then the configured primary
 * resolver, then a parallel race across DNS-over-HTTPS providers, and finally the last stored
 * result even if it has expired. Every accepted result goes through cacheAddresses, which writes
 * both the expiring cache and the stale fallback map, so the last resort only has data for names
 * resolved before. The primary and DoH paths both drop unspecified, loopback, broadcast and
 * blocked addresses first, and accept an unfiltered list only when allowNonPublicIpFallback is
 * set. The thread pool and the DoH HTTP client are created lazily on the first DoH query.
 */
package com.alravo.core.utils

import java.io.ByteArrayOutputStream
import java.io.DataOutputStream
import java.net.Inet4Address
import java.net.Inet6Address
import java.net.InetAddress
import java.net.UnknownHostException
import java.nio.ByteBuffer
import java.util.concurrent.Callable
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ExecutorCompletionService
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean

import okhttp3.Dns
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody

/**
 * Keeps two maps keyed by host name: cache entries expire after their TTL, while fallbackCache
 * entries are overwritten on each new result but never expire.
 */
class CachingFallbackDns(internal val config: DnsConfig) : Dns {
    private val cache = ConcurrentHashMap<CacheKey, CacheEntry>()
    private val fallbackCache = ConcurrentHashMap<CacheKey, StaleCacheEntry>()
    /**
     * Lazy so that no thread pool exists until a DoH race is needed; the cached pool adds threads
     * as concurrent provider queries require.
     */
    private val executor = lazy { Executors.newCachedThreadPool() }
    /**
     * The configured timeout applies separately to the connect and read phases of each DoH call.
     */
    private val dohClient = lazy {
        OkHttpClient.Builder()
            .connectTimeout(config.timeoutSeconds, TimeUnit.SECONDS)
            .readTimeout(config.timeoutSeconds, TimeUnit.SECONDS)
            .build()
    }

    override fun lookup(hostname: String): List<InetAddress> {
        val key = CacheKey(hostname)
        // A hit is served only while now is strictly before expireTime; e.g. an entry cached at
        // t=0 with a 60 s TTL is served through 59 999 ms.
        cache[key]?.let { entry ->
            if (System.currentTimeMillis() < entry.expireTime) {
                return entry.addresses
            }
            // Expired entries are dropped from the fresh cache
            cache.remove(key)
        }

        try {
            // Only UnknownHostException is caught below; any other exception from the primary
            // resolver propagates out of lookup unchanged.
            val primaryAddresses = config.primaryDns.lookup(hostname)
            val filtered = filterBogonAddresses(primaryAddresses, hostname)
            if (filtered.isNotEmpty()) {
                cacheAddresses(hostname, filtered, config.cacheTtlSeconds)
                return filtered
            }
            // Reached when every primary address was filtered out; with the flag set, the
            // unfiltered list is cached and returned without trying DoH.
            if (primaryAddresses.isNotEmpty() && config.allowNonPublicIpFallback) {
                cacheAddresses(hostname, primaryAddresses, config.cacheTtlSeconds)
                return primaryAddresses
            }
            // Empty or only non-public results: fall back to DoH
        } catch (e: UnknownHostException) {
            // Primary DNS failed: fall back to DoH
        }

        // Gives null when no provider produced a usable answer within the polling window, so
        // control drops to the stale cache.
        raceDohProviders(hostname)?.let { return it }

        // Last resort: the most recent result, even if expired
        return fallbackCache[key]?.addresses
            ?: throw UnknownHostException("Failed to resolve $hostname using primary DNS and all DoH providers")
    }

    /**
     * Queries all DoH providers in parallel and returns the first result with public addresses.
     * If none has any, a result with only non-public addresses may be used when the config allows it.
     */
    private fun raceDohProviders(hostname: String): List<InetAddress>? {
        // Results arrive in completion order, so the fastest provider returning public addresses
        // wins regardless of its position in the list.
        val completionService = ExecutorCompletionService<QueryOutcome>(executor.value)
        // Checked by queryProvider before it starts work, so tasks not yet begun return
        // CancelledOutcome once a winner is found.
        val cancelled = AtomicBoolean(false)
        val submittedFutures = config.dohProviders.map { provider ->
            completionService.submit(Callable { queryProvider(cancelled, provider, hostname) })
        }
        var fallbackResult: DnsResult? = null
        try {
            // Polls once per submitted task and each poll waits up to timeoutSeconds, so five
            // providers with a 5 s timeout can keep the race going for up to 25 s.
            repeat(submittedFutures.size) {
                // poll returns null on timeout, which makes the outcome null and selects the else
                // branch.
                val result = completionService.poll(config.timeoutSeconds, TimeUnit.SECONDS)
                when (val outcome = result?.get()) {
                    is SuccessOutcome -> {
                        cancelled.set(true)
                        val addresses = outcome.result.addresses
                        val ttl = outcome.result.ttl
                        // A TTL carried by the answer takes precedence; the configured TTL is used
                        // only when the answer had none.
                        cacheAddresses(hostname, addresses, ttl ?: config.cacheTtlSeconds)
                        return outcome.result.addresses
                    }

                    is AllFilteredOutcome -> {
                        // Keeps the first provider that returned only filtered addresses, for use
                        // if no provider returns public ones.
                        if (fallbackResult == null) {
                            fallbackResult = outcome.result
                        }
                    }

                    else -> Unit
                }
            }
        } finally {
            // Runs whether the loop returned early, ran out or threw, interrupting queries still
            // in flight.
            submittedFutures.forEach { it.cancel(true) }
        }

        // Reached only after every poll ended without a SuccessOutcome.
        if (config.allowNonPublicIpFallback && fallbackResult != null) {
            val addresses = fallbackResult.addresses
            val ttl = fallbackResult.ttl
            cacheAddresses(hostname, addresses, ttl ?: config.cacheTtlSeconds)
            return fallbackResult.addresses
        }

        return null
    }

    /**
     * Builds a binary DNS query for an A record, POSTs it to the provider's wire endpoint and
     * walks the reply to collect A and AAAA addresses and the smallest TTL among them.
     */
    private fun queryWire(hostname: String, provider: DoHProvider): DnsResult {
        val recordType = RecordType.A
        val byteStream = ByteArrayOutputStream()
        val output = DataOutputStream(byteStream)
        // Header: random id, recursion desired, one question, no other records
        output.writeShort((Math.random() * 65535).toInt())
        output.writeShort(256)
        output.writeShort(1)
        output.writeShort(0)
        output.writeShort(0)
        output.writeShort(0)
        // Question: the name as length-prefixed labels, then the record type and class IN
        for (label in hostname.split(".")) {
            output.writeByte(label.length)
            output.writeBytes(label)
        }
        // The zero-length label terminates the name.
        output.writeByte(0)
        output.writeShort(recordType.value)
        output.writeShort(1)
        val query = byteStream.toByteArray()

        val request = Request.Builder()
            .url(provider.wireUrl)
            .header("Accept", "application/dns-message")
            .header("Content-Type", "application/dns-message")
            .post(RequestBody.create(DNS_MESSAGE_TYPE, query))
            .build()
        // Runs synchronously on the pool thread; an IOException here becomes a FailureOutcome in
        // queryProvider.
        val response = dohClient.value.newCall(request).execute()
        if (!response.isSuccessful) {
            response.close()
            throw Exception("DoH wire request failed: ${response.code}")
        }
        val responseBytes = response.body?.bytes() ?: throw Exception("Empty response")

        val buffer = ByteBuffer.wrap(responseBytes)
        val addresses = ArrayList<InetAddress>()
        var minTtl: Long? = null
        // Skip the 12-byte header and the question name
        buffer.position(12)
        while (buffer.hasRemaining()) {
            val labelByte = buffer.get()
            val labelLength = labelByte.toInt() and 0xff
            if (labelLength == 0) {
                break
            }
            if ((labelByte.toInt() and 0xc0) == 0xc0) {
                // Compression pointer: its second byte ends the name
                buffer.get()
                break
            }
            buffer.position(buffer.position() + labelLength)
        }
        // Question type and class
        buffer.short
        buffer.short
        // Answer count is header bytes 6 and 7 read as a big-endian unsigned 16-bit value; e.g.
        // bytes 0x00 0x02 give 2.
        val answerCount = ((responseBytes[6].toInt() and 0xff) shl 8) or (responseBytes[7].toInt() and 0xff)
        repeat(answerCount) {
            // A record needs at least a two-byte name plus 10 fixed bytes; once fewer than 12
            // remain, this and every later iteration is skipped because the position no longer
            // moves.
            if (buffer.remaining() < 12) {
                return@repeat
            }
            // Skips the record's owner name the same way as the question name above.
            while (buffer.hasRemaining()) {
                val labelByte = buffer.get()
                val labelLength = labelByte.toInt() and 0xff
                if (labelLength == 0) {
                    break
                }
                if ((labelByte.toInt() and 0xc0) == 0xc0) {
                    buffer.get()
                    break
                }
                buffer.position(buffer.position() + labelLength)
            }
            val type = buffer.short.toInt() and 0xffff
            // Record class
            buffer.short
            // Read as a signed 32-bit int and widened, so a value with the top bit set becomes
            // negative.
            val ttl = buffer.int.toLong()
            val dataLength = buffer.short.toInt() and 0xffff
            // Addresses are kept only when type and data length agree; an A record of another
            // length falls through to the skip branch.
            if (type == RecordType.A.value && dataLength == 4) {
                val raw = ByteArray(4)
                buffer.get(raw)
                addresses.add(InetAddress.getByAddress(raw))
                minTtl = minTtl?.let { minOf(it, ttl) } ?: ttl
            } else if (type == RecordType.AAAA.value && dataLength == 16) {
                val raw = ByteArray(16)
                buffer.get(raw)
                addresses.add(InetAddress.getByAddress(raw))
                minTtl = minTtl?.let { minOf(it, ttl) } ?: ttl
            } else if (buffer.remaining() >= dataLength) {
                buffer.position(buffer.position() + dataLength)
            }
        }
        // minTtl stays null when no address record was found, so callers fall back to the
        // configured TTL.
        return DnsResult(addresses, minTtl)
    }

    private fun cacheAddresses(hostname: String, addresses: List<InetAddress>, ttlSeconds: Long) {
        val key = CacheKey(hostname)
        // Turns a TTL in seconds into an absolute deadline in ms; e.g. 300 s at now=1 000 000
        // gives 1 300 000.
        val expireTime = System.currentTimeMillis() + (ttlSeconds * 1000)
        cache[key] = CacheEntry(addresses, expireTime)
        // The stale copy is refreshed on every cache write and never removed here, so it outlives
        // expiry for lookup's last resort.
        fallbackCache[key] = StaleCacheEntry(addresses, System.currentTimeMillis())
    }

    /**
     * Folds the query and filtering into one outcome value, so exceptions from the query never
     * reach raceDohProviders.
     */
    private fun queryProvider(cancelled: AtomicBoolean, provider: DoHProvider, hostname: String): QueryOutcome {
        if (cancelled.get()) {
            return CancelledOutcome(provider)
        }

        return try {
            val result = when (config.dohFormat) {
                DoHFormat.JSON -> queryJson(hostname, provider)
                DoHFormat.WIRE -> queryWire(hostname, provider)
            }
            val filtered = filterBogonAddresses(result.addresses, hostname)
            if (filtered.isNotEmpty()) {
                SuccessOutcome(provider, DnsResult(filtered, result.ttl))
            } else {
                // Separates all-filtered answers, usable as a fallback, from empty ones, which the
                // race ignores.
                if (result.addresses.isNotEmpty()) {
                    AllFilteredOutcome(provider, DnsResult(result.addresses, result.ttl))
                } else {
                    EmptyOutcome(provider)
                }
            }
        } catch (e: Exception) {
            FailureOutcome(provider, e)
        }
    }

    private fun queryJson(hostname: String, provider: DoHProvider): DnsResult {
        // The host name goes into the query string as is, and only A records are requested.
        val url = "${provider.jsonUrl}?name=$hostname&type=A"
        val request = Request.Builder().url(url).header("Accept", "application/dns-json").get().build()
        val response = dohClient.value.newCall(request).execute()
        if (!response.isSuccessful) {
            response.close()
            throw Exception("DoH JSON request failed: ${response.code}")
        }
        val json = response.body?.string() ?: throw Exception("Empty response")

        val addresses = ArrayList<InetAddress>()
        var minTtl: Long? = null
        // Takes the text inside the Answer array; when the key is missing, the result is empty
        // with no TTL.
        val answers = Regex("\"Answer\"\\s*:\\s*\\[(.*?)]", RegexOption.DOT_MATCHES_ALL)
            .find(json)?.groupValues?.get(1)
            ?: return DnsResult(emptyList(), null)
        // Within each record, type, TTL and data must appear in that order; lazy matching keeps
        // each match as short as possible.
        val recordPattern = Regex("\"type\"\\s*:\\s*(\\d+).*?\"TTL\"\\s*:\\s*(\\d+).*?\"data\"\\s*:\\s*\"([^\"]+)\"")
        for (match in recordPattern.findAll(answers)) {
            val type = match.groupValues[1].toIntOrNull() ?: continue
            val ttl = match.groupValues[2].toLongOrNull() ?: continue
            val data = match.groupValues[3]
            // Only A (1) and AAAA (28) records
            if (type != 1 && type != 28) {
                continue
            }
            try {
                addresses.add(InetAddress.getByName(data))
                // A TTL counts toward the minimum only when its data parsed as an address.
                minTtl = minTtl?.let { minOf(it, ttl) } ?: ttl
            } catch (e: Exception) {
                // Unparsable record data is skipped
            }
        }
        return DnsResult(addresses, minTtl)
    }

    /**
     * Drops unspecified, loopback, broadcast and configured blocked addresses.
     */
    private fun filterBogonAddresses(addresses: List<InetAddress>, hostname: String): ArrayList<InetAddress> {
        val result = ArrayList<InetAddress>()
        for (address in addresses) {
            val bytes = address.address
            val isBogon = when (address) {
                is Inet4Address -> bytes.all { it == 0.toByte() } ||
                    bytes[0] == 127.toByte() ||
                    bytes.all { it == (-1).toByte() } ||
                    (bytes[0] == 0.toByte() && bytes[1] == 0.toByte() && bytes[2] == 0.toByte()) ||
                    config.blacklistedIps.contains(address.hostAddress)

                is Inet6Address -> bytes.all { it == 0.toByte() } ||
                    (bytes.take(15).all { it == 0.toByte() } && bytes[15] == 1.toByte()) ||
                    config.blacklistedIps.contains(address.hostAddress)

                else -> false
            }
            if (!isBogon) {
                result.add(address)
            }
        }
        return result
    }

    companion object {
        /**
         * Parsed once and shared by every wire request body.
         */
        private val DNS_MESSAGE_TYPE = "application/dns-message".toMediaType()
    }

    /** Public DoH resolvers, by their wire-format and JSON endpoints. */
    enum class DoHProvider(val wireUrl: String, val jsonUrl: String) {
        CLOUDFLARE("https://cloudflare-dns.com/dns-query", "https://cloudflare-dns.com/dns-query"),
        ALIBABA("https://dns.alidns.com/dns-query", "https://dns.alidns.com/resolve"),
        /**
         * Its JSON endpoint alone names an explicit port.
         */
        QUAD9("https://dns.quad9.net/dns-query", "https://dns.quad9.net:5053/dns-query"),
        OPENDNS("https://doh.opendns.com/dns-query", "https://doh.opendns.com/dns-query"),
        NEXTDNS("https://dns.nextdns.io/dns-query", "https://dns.nextdns.io/dns-query"),
    }

    enum class DoHFormat { JSON, WIRE }

    /**
     * Numeric DNS record type codes used both to build the wire query and to match wire answers.
     */
    enum class RecordType(val value: Int) {
        A(1),
        AAAA(28),
    }
}
