package com.selderix.printer.util;

import java.nio.charset.StandardCharsets;

/**
 * One page of printer commands. The printer's own command set is not part of this code, so each
 * call is carried in a plain format, one UTF-8 line per call: its name, then name=value for each
 * parameter; strings are quoted with \" \\ \n escaped, byte data is written as hex.
 */
public class _PrinterPageImpl {

    /**
     * One piece of a line that textConcatenation joins: its font and its text.
     */
    public static class CONCAT {
        public int ext_font;
        public String text;

        public CONCAT(int ext_font, String text) {
            this.ext_font = ext_font;
            this.text = text;
        }
    }

    private final StringBuilder page = new StringBuilder();

    protected void newPage() {
        page.setLength(0);
    }

    /**
     * Adds one call: its name, then its parameters as name, value, name, value...
     */
    protected void command(String name, Object... params) {
        page.append(line(name, params));
    }

    /**
     * The page's bytes, followed by one more call that is not kept on the page.
     */
    protected byte[] pageBytes(String name, Object... params) {
        return (page + line(name, params)).getBytes(StandardCharsets.UTF_8);
    }

    private static String line(String name, Object... params) {
        StringBuilder line = new StringBuilder(name);
        for (int i = 0; i < params.length; i += 2) {
            line.append(' ').append(params[i]).append('=').append(value(params[i + 1]));
        }
        return line.append('\n').toString();
    }

    private static String value(Object value) {
        if (value instanceof String) {
            String text = ((String) value).replace("\\", "\\\\").replace("\"", "\\\"").replace("\n", "\\n");
            return '"' + text + '"';
        }
        if (value instanceof byte[]) {
            StringBuilder hex = new StringBuilder();
            for (byte b : (byte[]) value) {
                hex.append(Character.forDigit((b >> 4) & 0xF, 16)).append(Character.forDigit(b & 0xF, 16));
            }
            return hex.toString();
        }
        return String.valueOf(value);
    }
}
