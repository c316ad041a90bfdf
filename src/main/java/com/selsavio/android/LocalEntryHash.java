/*
 * Hashes the directory flag, label and path together, nesting the multiply-by-31 step so field
 * order matters.
 */
package com.selsavio.android;

import java.util.Objects;

final class LocalEntryHash {
    static int hash(Object label, Object path, boolean directory) {
        return 31 * (31 * Boolean.hashCode(directory) + Objects.hashCode(label))
                + Objects.hashCode(path);
    }
}
