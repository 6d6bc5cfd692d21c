/*
 * Formats byte counts for display. One method uses powers of 1024 for a single size. The other
 * three share a powers-of-1000 unit, chosen from a fifth of the total, so that a progress bar's
 * current value, maximum and label all use the same scale.
 */
package com.pelladex.client.util;

public class FormatUtils {

    private static final int KIB = 1024;
    private static final int KB = 1000;

    private static final String UNIT_PREFIXES = "KMGTPE";

    public static String createReadableByteCountString(long bytesCount) {
        if (bytesCount < KIB) {
            return bytesCount + " B";
        }

        // The exponent picks the prefix: 1536 bytes gives log(1536)/log(1024) ≈ 1.06, so exp is 1,
        // the prefix is K and the result is 1.5 KB.
        int exp = (int) (Math.log(bytesCount) / Math.log(KIB));
        char pre = (UNIT_PREFIXES.charAt(exp - 1));

        return String.format("%.1f %sB", bytesCount / Math.pow(KIB, exp), pre);
    }

    public static String createReadableByteIntervalFormat(long totalBytesCount) {
        String intervalTextFormat;

        // Picks the unit from a fifth of the total: 10000 gives KB, while 4000 stays in B.
        if((totalBytesCount / 5) < KB) {
            intervalTextFormat = "%1d/%2d B";
        } else {
            int exp = (int) (Math.log(totalBytesCount / 5) / Math.log(KB));
            char pre = (UNIT_PREFIXES.charAt(exp - 1));

            intervalTextFormat = "%1d/%2d " + pre + "B";
        }

        return intervalTextFormat;
    }

    public static int calculateTotalBytesProgress(long totalBytesCount) {
        int totalBytesProgress;

        if((totalBytesCount / 5) < KB) {
            totalBytesProgress = (int) totalBytesCount;
        } else {
            int exp = (int) (Math.log(totalBytesCount / 5) / Math.log(KB));
            // With 10,000,000 bytes a fifth is 2,000,000, exp is 2 (M), and the maximum becomes
            // 10.
            totalBytesProgress = (int) (totalBytesCount / Math.pow(KB, exp));
        }

        return totalBytesProgress;
    }

    public static int calculateCurrentBytesProgress(long currentBytesCount, long totalBytesCount) {
        int currentBytesProgress;

        if((totalBytesCount / 5) < KB) {
            currentBytesProgress = (int) currentBytesCount;
        } else {
            int exp = (int) (Math.log(totalBytesCount / 5) / Math.log(KB));
            // Uses the exponent of the total, not of the current count, so 2,500,000 of 10,000,000
            // bytes gives 2 on the same M scale.
            currentBytesProgress = (int) (currentBytesCount / Math.pow(KB, exp));
        }

        return currentBytesProgress;
    }
}
