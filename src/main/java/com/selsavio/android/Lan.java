/*
 * Finds the device's local IPv4 address on a wired or Wi-Fi network and pairs it with a transport
 * label in an immutable value type. current asks ConnectivityManager for all networks. It drops
 * VPNs, networks without capabilities or link properties, and every transport other than Ethernet
 * or Wi-Fi, then ranks the rest by score. The first usable IPv4 address of the highest-scoring
 * network wins, and null comes back when none qualifies or the service is missing. Address
 * compares, hashes and prints itself by its two fields through AddressHash and RecordToString.
 */
package com.selsavio.android;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.LinkAddress;
import android.net.LinkProperties;
import android.net.Network;
import android.net.NetworkCapabilities;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.util.Objects;

final class Lan {
    /**
     * Holds an IP string and a transport label, which current sets to "Ethernet" or "Wi-Fi". Equal
     * instances share a hash because equals and hashCode use the same two fields.
     */
    static final class Address {
        private final String ip;
        private final String transport;

        Address(String ip, String transport) {
            this.ip = ip;
            this.transport = transport;
        }

        /**
         * Compares both fields with null-safe equality, so null fields are allowed; any
         * non-Address, including null, is unequal.
         */
        private boolean recordEquals(Object o) {
            Address a;

            if (!(o instanceof Address)) {
                return false;
            }
            a = (Address) o;
            return Objects.equals(ip, a.ip) && Objects.equals(transport, a.transport);
        }

        @Override
        public final boolean equals(Object o) {
            return recordEquals(o);
        }

        @Override
        public final int hashCode() {
            return AddressHash.hash(ip, transport);
        }

        public String ip() {
            return ip;
        }

        @Override
        public final String toString() {
            return RecordToString.toStringOf(recordFields(), Address.class, "ip;transport");
        }

        public String transport() {
            return transport;
        }

        /**
         * The order must match the names passed to RecordToString in toString, because names and
         * values are paired by position.
         */
        private Object[] recordFields() {
            return new Object[]{ip, transport};
        }
    }

    static Address current(Context context) {
        ConnectivityManager manager;
        Network active;
        int bestScore;
        Address best;

        manager = context.getSystemService(ConnectivityManager.class);
        if (manager == null) {
            return null;
        }
        active = manager.getActiveNetwork();
        best = null;
        // Starts below the lowest possible score of 2, so the first usable network is always
        // taken.
        bestScore = -1;
        networks:
        for (Network n : manager.getAllNetworks()) {
            boolean wired;
            NetworkCapabilities capabilities;
            LinkProperties properties;
            int score;

            capabilities = manager.getNetworkCapabilities(n);
            properties = manager.getLinkProperties(n);
            if (capabilities == null || properties == null || capabilities.hasTransport(
                    NetworkCapabilities.TRANSPORT_VPN)) {
                continue;
            }
            wired = capabilities.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET);
            if (!wired && !capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)) {
                continue;
            }
            // Ethernet beats Wi-Fi; the active network wins a tie.
            score = (wired ? 4 : 2) + (n.equals(active) ? 1 : 0);
            // Scores are 5 for active Ethernet, 4 for Ethernet, 3 for active Wi-Fi and 2 for
            // Wi-Fi. The strict comparison keeps the earlier of two equal-scoring networks and
            // skips the address scan for networks that cannot win.
            if (score <= bestScore) {
                continue;
            }
            for (LinkAddress link : properties.getLinkAddresses()) {
                InetAddress address;

                address = link.getAddress();
                // Skips IPv6, link-local such as 169.254.x.x, loopback and wildcard addresses.
                if (address instanceof Inet4Address && !address.isLinkLocalAddress()
                        && !address.isLoopbackAddress() && !address.isAnyLocalAddress()) {
                    best = new Address(address.getHostAddress(), wired ? "Ethernet" : "Wi-Fi");
                    bestScore = score;
                    // Keeps only the first qualifying address of a network. A network with none
                    // leaves bestScore unchanged, so a lower-scoring network seen later can still
                    // win.
                    continue networks;
                }
            }
        }
        return best;
    }
}
