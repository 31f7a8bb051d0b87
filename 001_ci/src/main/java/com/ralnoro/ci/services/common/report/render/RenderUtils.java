package com.ralnoro.ci.services.common.report.render;

import java.awt.Color;

/**
 * Helpers shared by the renderers and their property classes.
 */
public class RenderUtils {

    /**
     * @param hex a color as six hex digits, RRGGBB, without a pound sign (for example "F0F0F0")
     * @return the color, or null when no color is given
     */
    public static Color getColor(String hex) {
        if (hex == null) {
            return null;
        }
        // A leading pound sign makes parseInt throw a NumberFormatException. "FF0000" gives
        // 0xFF0000, which is red with full alpha.
        return new Color(Integer.parseInt(hex, 16));
    }

    /**
     * @return the color as "#RRGGBB" in upper case, for example "#0000FF" for blue
     */
    public static String getColorAsHexWithPound(Color color) {
        // Alpha is dropped: Color(255, 128, 0, 64) gives "#FF8000".
        return String.format("#%02X%02X%02X", color.getRed(), color.getGreen(), color.getBlue());
    }

    /**
     * Replaces every occurrence of the token; the value is taken literally.
     */
    public static String replaceToken(String source, String token, String value) {
        // String.replace, not replaceAll, so characters such as $ or \ in token or value stay
        // literal.
        return source.replace(token, value);
    }

    public static boolean isWhitespaceOnly(String s) {
        // A null string throws a NullPointerException; an empty string counts as whitespace only.
        return s.trim().isEmpty();
    }

    /**
     * Sizes the columns of a table that takes only the width its cells need. Columns get their
     * widest cell when all of them fit in maxWidth, and the invisible column (-1 for none) takes
     * the rest of the line. Otherwise each column keeps its minimum, and the space left is shared
     * in proportion to how far the column's cells overflow that minimum, never past its widest cell.
     *
     * @return the width of each column, in points
     */
    public static float[] calculateOptimalColumnWidths(int maxWidth, float[] minWidths, float[] maxWidths,
            float[] overflowSums, int invisibleColumn) {
        // minWidths and overflowSums must be at least as long as maxWidths.
        int columns = maxWidths.length;
        float[] widths = new float[columns];
        boolean[] settled = new boolean[columns];
        float natural = 0;
        for (int i = 0; i < columns; i++) {
            if (i != invisibleColumn) {
                // A column's natural width is its widest cell, but never less than its minimum.
                natural += Math.max(maxWidths[i], minWidths[i]);
            }
        }
        // For example, with maxWidth 500, natural widths 100 and 200, and column 2 invisible, the
        // widths are 100, 200 and 200.
        if (natural <= maxWidth) {
            for (int i = 0; i < columns; i++) {
                widths[i] = Math.max(maxWidths[i], minWidths[i]);
            }
            if (invisibleColumn > -1) {
                widths[invisibleColumn] = maxWidth - natural;
            }
            return widths;
        }

        float left = maxWidth;
        for (int i = 0; i < columns; i++) {
            if (i == invisibleColumn) {
                // When the columns do not fit, the invisible column stays at width 0.
                settled[i] = true;
            } else {
                widths[i] = minWidths[i];
                left -= minWidths[i];
                // A column whose widest cell fits within its minimum never grows.
                settled[i] = maxWidths[i] <= minWidths[i];
            }
        }
        // Columns whose share would take them past their widest cell stop there, and the rest is
        // shared again among the others.
        boolean capped = true;
        // When the minimums alone exceed maxWidth, left is not positive, so the columns keep their
        // minimums even past maxWidth.
        while (left > 0 && capped) {
            capped = false;
            float weight = 0;
            int open = 0;
            for (int i = 0; i < columns; i++) {
                if (!settled[i]) {
                    weight += overflowSums[i];
                    open++;
                }
            }
            if (open == 0) {
                break;
            }
            float[] shares = new float[columns];
            for (int i = 0; i < columns; i++) {
                if (!settled[i]) {
                    // If no open column overflows, the space is split evenly among the open
                    // columns.
                    shares[i] = weight > 0 ? left * overflowSums[i] / weight : left / open;
                    // Example: maxWidth 300, minimums 100 and 100, maxima 120 and 400, overflow
                    // sums 1 and 3. The shares are 25 and 75, so column 0 is capped at 120 and
                    // left becomes 80. The next pass gives column 1 all 80, making it 180.
                    if (widths[i] + shares[i] >= maxWidths[i]) {
                        left -= maxWidths[i] - widths[i];
                        widths[i] = maxWidths[i];
                        settled[i] = true;
                        capped = true;
                    }
                }
            }
            // Shares from a pass that capped any column are thrown away and worked out again from
            // the new left.
            if (!capped) {
                for (int i = 0; i < columns; i++) {
                    if (!settled[i]) {
                        widths[i] += shares[i];
                    }
                }
                // All the space has been handed out, which ends the loop.
                left = 0;
            }
        }
        return widths;
    }
}
