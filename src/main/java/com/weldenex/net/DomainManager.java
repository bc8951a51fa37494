/*
 * Chooses which backend host from AppBuildFlags.hosts to use and keeps per-host failure counts and
 * resolved IPs in two SharedPreferences files. resolveDomain returns the domain saved in
 * AppSettings when one exists; otherwise it tries a random host with zero failures, falls back to
 * the host with the fewest failures, and increments that host's count. setCurrentDomain saves a
 * host and wipes all counts, while clearCurrentDomain forgets the saved host. DnsCacheInterceptor
 * feeds recordIp and removeIp. Public and package-level instance methods are synchronized on the
 * singleton.
 */
package com.weldenex.net;

import android.content.Context;
import android.content.SharedPreferences;

import com.weldenex.AppBuildFlags;
import com.weldenex.AppSettings;
import com.weldenex.util.AppContextProvider;

import java.util.Random;

public class DomainManager {
    // synchronized singleton
    private final String[] domains = AppBuildFlags.hosts;
    private PersistenceStore persistence = new PersistenceStore();
    private IpRecorder ipRecorder = new IpRecorder();

    public static DomainManager getInstance() {
        return Holder.INSTANCE;
    }

    private DomainManager() {
    }

    public synchronized String getCurrentDomain() {
        return AppSettings.getInstance().getAvaliableDomain();
    }

    synchronized String resolveDomain() {
        String current = AppSettings.getInstance().getAvaliableDomain();
        if(current != null){
            return current;
        }

        if (current == null) {
            current = pickHealthyDomain(); // random domain, only if it has no recorded failures
        }
        if (current == null) {
            current = pickFewestFailures();
        }

        // The count goes up on every resolve that reaches this point, so a host keeps accumulating
        // counts until setCurrentDomain clears them; the returned host is not saved to AppSettings
        // here.
        persistence.recordFailure(current);
        return current;
    }

    public synchronized void clearCurrentDomain(String domain) {
        String current = AppSettings.getInstance().getAvaliableDomain();
        if (domain != null && domain.equals(current)) {
            AppSettings.getInstance().setAvaliableDomain(null);
        }
    }

    public synchronized void setCurrentDomain(String domain) {
        if (domain != null) {
            // Clearing removes every key in the failure file, resetting all hosts to zero, not
            // just the host being set.
            persistence.clearFailures();
            AppSettings.getInstance().setAvaliableDomain(domain);
        }
    }

    public synchronized void recordIp(String domain, String address) {
        if (domain != null) {
            ipRecorder.saveIp(domain, address);
        }
    }

    public synchronized void removeIp(String domain) {
        if (domain != null) {
            ipRecorder.removeIp(domain);
        }
    }

    public synchronized String getIp(String domain) {
        String address = null;
        if (domain != null) {
            address = ipRecorder.getIp(domain);
        }
        return address == null ? "0.0.0.0" : address;
    }

    private String pickFewestFailures() {
        // Both pickers need a non-empty host list, because nextInt(0) throws
        // IllegalArgumentException.
        int size = domains.length;
        // Starting from a random host makes ties random, since only a strictly lower count
        // replaces it. With counts {2,1,1} and start index 2, the result stays at index 2.
        int random = new Random().nextInt(size);
        int currentMin = persistence.getFailureCount(domains[random]);
        String domain = domains[random];

        for (int index = 0; index < size; index++) {
            int value = persistence.getFailureCount(domains[index]);
            if (value < currentMin) {
                domain = domains[index];
                currentMin = value;
            }
        }
        return domain;
    }

    private String pickHealthyDomain() {
        int random = new Random().nextInt(domains.length);
        // Only one random host is checked: if it has any failures, null is returned even when
        // another host has none.
        if(persistence.getFailureCount(domains[random]) == 0){
            return domains[random];
        }
        return null;
    }

    private static final class Holder {
        private static final DomainManager INSTANCE = new DomainManager();
    }

    private static final class PersistenceStore {

        /**
         * Failure counts are keyed by domain string, and a domain absent from the file counts as
         * 0.
         */
        private SharedPreferences prefs = AppContextProvider.getAppContext().getSharedPreferences("DomainPersistence", Context.MODE_PRIVATE);
        /**
         * A single Editor is kept and applied after each change, so every write is committed to
         * disk asynchronously.
         */
        private SharedPreferences.Editor editor = prefs.edit();

        public void recordFailure(String domain) {
            editor.putInt(domain, prefs.getInt(domain, 0) + 1);
            editor.apply();
        }

        public int getFailureCount(String domain) {
            return prefs.getInt(domain, 0);
        }

        public void clearFailures() {
            editor.clear();
            editor.apply();
        }
    }

    private static final class IpRecorder {
        /**
         * Maps each domain to its last recorded IP string; unlike the interceptor's in-memory
         * cache, this survives restarts.
         */
        private SharedPreferences prefs = AppContextProvider.getAppContext().getSharedPreferences("DomainIPRecorder", Context.MODE_PRIVATE);
        private SharedPreferences.Editor editor = prefs.edit();

        public void saveIp(String domain, String address) {
            editor.putString(domain, address);
            editor.apply();
        }

        public void removeIp(String domain) {
            editor.remove(domain);
            editor.apply();
        }

        public String getIp(String domain) {
            return prefs.getString(domain, null);
        }
    }

}
