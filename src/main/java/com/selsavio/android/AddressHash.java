/*
 * Combines an IP and transport into one hash as 31 times the first plus the second.
 */
package com.selsavio.android;

import java.util.Objects;

final class AddressHash {
    static int hash(Object ip, Object transport) {
        return 31 * Objects.hashCode(ip) + Objects.hashCode(transport);
    }
}
