package com.selsavio.android;

final class RecordToString {
    /**
     * Pairs the names, split on ';', with values by position, giving for example "Address[ip=...,
     * transport=...]", or "Owner[]" when there are no names. There must be at least as many values as
     * names.
     */
    static String toStringOf(Object[] values, Class<?> owner, String names) {
        StringBuilder text;
        String[] parts;

        text = new StringBuilder(owner.getSimpleName()).append("[");
        parts = names.isEmpty() ? new String[0] : names.split(";");
        for (int i = 0; i < parts.length; i++) {
            if (i != 0) {
                text.append(", ");
            }
            text.append(parts[i]).append("=").append(values[i]);
        }
        return text.append("]").toString();
    }
}
