/*
 * An OkHttp interceptor that resolves each request's host through the system DNS when no fresh
 * cached address exists. It keeps one randomly chosen address per host for 30 minutes and mirrors
 * it into DomainManager. Cache access is synchronized, and the request itself goes down the chain
 * unchanged. An IOException from the chain evicts the host from both stores and is then rethrown.
 */
package com.weldenex.net;

import android.os.SystemClock;

import java.io.IOException;
import java.net.InetAddress;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.TimeUnit;

import okhttp3.Dns;
import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;

public class DnsCacheInterceptor implements Interceptor {

    private Map<String, DnsEntry> cache = new HashMap<>();

    @Override
    public Response intercept(Chain chain) throws IOException {
        Request request = chain.request();
        String domain = request.url().host();
        String ip = lookupCached(domain);
        if (domain != null && ip == null) {
            // If resolution fails, Dns.SYSTEM.lookup throws UnknownHostException; it leaves
            // intercept before proceed and is not caught by the eviction block.
            cacheAddress(domain, Dns.SYSTEM.lookup(domain));
        }

        try {
            return chain.proceed(request);
        } catch (IOException e) {
            evictAddress(domain);
            throw e;
        }
    }

    private synchronized void cacheAddress(String domain, List<InetAddress> lookup) {
        if (lookup != null && lookup.size() > 0) {
            // Picks one address at random: with three addresses, nextInt(3) yields index 0, 1 or
            // 2.
            String address = lookup.get(new Random().nextInt(lookup.size())).getHostAddress();
            DnsEntry entry = new DnsEntry(domain, address, SystemClock.elapsedRealtime());
            cache.put(domain, entry);
            DomainManager.getInstance().recordIp(domain, address);
        }
    }

    private synchronized void evictAddress(String domain) {
        if (domain != null) {
            cache.remove(domain);
            DomainManager.getInstance().removeIp(domain);
        }
    }

    private synchronized String lookupCached(String domain) {
        if (domain != null) {
            DnsEntry entry = cache.get(domain);
            // Entries older than 30 minutes (1,800,000 ms of elapsed realtime) count as missing. A
            // missing or stale entry also clears DomainManager's IP for the host, while the stale
            // map entry stays until it is replaced.
            if (entry != null && SystemClock.elapsedRealtime() - entry.timestamp <= TimeUnit.MINUTES.toMillis(30L)) {
                return entry.address;
            } else {
                DomainManager.getInstance().removeIp(domain);
            }
        }

        return null;
    }

    private static final class DnsEntry {
        String host;
        String address;
        long timestamp;

        public DnsEntry(String domain, String ip, long time) {
            host = domain;
            address = ip;
            timestamp = time;
        }
    }
}
