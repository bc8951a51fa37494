/*
 * Holds small values for five minutes in a process-wide LRU map, with every access synchronized on
 * the singleton.
 */
package com.weldenex.net;

import android.util.LruCache;

public class MemoryCache {

    private LruCache<String,CacheEntry> cache;
    private static final class MemoryCacheHolder{
        private static final MemoryCache INSTANCE = new MemoryCache();
    }
    public static MemoryCache getInstance(){
        return MemoryCacheHolder.INSTANCE;
    }
    private MemoryCache(){
        int maxSize = 1024;
        // Without a sizeOf override each entry counts as 1, so at most 1024 keys are kept and the
        // least recently used is dropped first.
        cache = new LruCache<>(maxSize);
    }

    public synchronized void put(String key,Object value){
        // Null keys or values are ignored, not stored.
        if(key != null && value != null){
            cache.put(key,new CacheEntry(value,System.currentTimeMillis()));
        }
    }
    public synchronized <T> T get(String key){
        CacheEntry entry = cache.get(key);
        if(entry != null){
            long expire = 300000L;
            // 300000 ms is five minutes. The abs also expires an entry when the clock moves back
            // by more than that. An expired entry is removed on read, and null is returned.
            if( Math.abs( System.currentTimeMillis() - entry.timestamp ) < expire){
                return (T) entry.value;
            }
            cache.remove(key);
        }
        return null;
    }
    public synchronized void clear(){
        cache.evictAll();
    }

    public final static class CacheEntry{
        public  Object value;
        public  long timestamp;
        public CacheEntry(Object value,long timestamp){
            this.value = value;
            this.timestamp = timestamp;
        }
    }

}
