package com.fenrofen.utils;

public final class EnumUtils {

    /**
     * Returns the constant named by text, or, for null or unknown text, the one named by the
     * enum's @DefaultValue (null when the enum has none).
     */
    public static <E extends Enum<E>> E safeParse(Class<E> type, String text) {
        if (text != null) {
            try {
                return Enum.valueOf(type, text);
            } catch (IllegalArgumentException ignored) {
            }
        }
        DefaultValue def = type.getAnnotation(DefaultValue.class);
        return def != null ? Enum.valueOf(type, def.value()) : null;
    }
}
