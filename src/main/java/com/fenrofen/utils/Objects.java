package com.fenrofen.utils;

public final class Objects {

    public static boolean equals(Object a, Object b) {
        return a == null ? b == null : a.equals(b);
    }

    /**
     * Parses value as an Integer, Long or String. A null or unparsable number gives 0, so callers
     * can unbox the result.
     */
    @SuppressWarnings("unchecked")
    public static <T> T parse(String value, Class<T> type) {
        if (type == String.class) {
            return (T) value;
        }
        String text = value != null ? value.trim() : "";
        if (type == Integer.class) {
            try {
                return (T) Integer.valueOf(text);
            } catch (NumberFormatException e) {
                return (T) Integer.valueOf(0);
            }
        } else if (type == Long.class) {
            try {
                return (T) Long.valueOf(text);
            } catch (NumberFormatException e) {
                return (T) Long.valueOf(0);
            }
        }
        throw new IllegalArgumentException("Unsupported type " + type.getName());
    }
}
