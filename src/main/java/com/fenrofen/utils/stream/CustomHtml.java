/*
 * Turns HTML text into plain text: stripHtmlTags swaps br tags for line breaks, removes every
 * other tag, then hands the result to unescapeHtml, which replaces character entities in one regex
 * pass.
 */
package com.fenrofen.utils.stream;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class CustomHtml {

    /**
     * Decimal entities take up to six digits and hex up to five, which keeps every number at or
     * below 0x10FFFF, so Character.toChars accepts it.
     */
    private static final Pattern ENTITY = Pattern.compile("&(#[0-9]{1,6}|#[xX][0-9a-fA-F]{1,5}|[a-zA-Z]+);");

    /**
     * Drops the tags (a br becomes a line break) and decodes the entities. Null stays null.
     */
    public static CharSequence stripHtmlTags(String html) {
        if (html == null) return null;
        // br is replaced before the general tag pattern runs, which would otherwise delete it; the
        // match ignores case, so BR and <br/> count too.
        return unescapeHtml(html.replaceAll("(?i)<br\\s*/?>", "\n").replaceAll("<[^>]*>", ""));
    }

    /**
     * Decodes numeric entities and amp, lt, gt, quot, apos and nbsp. Unknown ones stay as written.
     */
    public static CharSequence unescapeHtml(String text) {
        if (text == null) return null;
        Matcher m = ENTITY.matcher(text);
        StringBuffer sb = new StringBuffer();
        while (m.find()) {
            String name = m.group(1);
            String value;
            if (name.startsWith("#x") || name.startsWith("#X")) {
                value = new String(Character.toChars(Integer.parseInt(name.substring(2), 16)));
            } else if (name.startsWith("#")) {
                value = new String(Character.toChars(Integer.parseInt(name.substring(1))));
            } else if (name.equals("amp")) {
                value = "&";
            } else if (name.equals("lt")) {
                value = "<";
            } else if (name.equals("gt")) {
                value = ">";
            } else if (name.equals("quot")) {
                value = "\"";
            } else if (name.equals("apos")) {
                value = "'";
            } else if (name.equals("nbsp")) {
                value = "\u00A0";
            } else {
                // An unknown name puts back the whole match, e.g. &copy; stays &copy;.
                value = m.group();
            }
            // quoteReplacement keeps a decoded $ or backslash from being read as a group
            // reference, e.g. &#36; yields a literal $.
            m.appendReplacement(sb, Matcher.quoteReplacement(value));
        }
        m.appendTail(sb);
        return sb.toString();
    }
}
