/*
 * Turns a byte count into text: below 1024 as whole bytes, otherwise scaled by powers of 1024 with
 * one decimal, so 1536 gives 1.5 KB.
 */
package com.fenreria.sdk;

/**
 * 格式化缓存文件大小
 */
public class SizeFormatter {
    /**
     * 格式化文件大小
     */
    public static String formatSize(long size) {
        if(size < 1024) {
            return "" + size + " B";
        }

        double dsize = size;

        int symbolIndex = (int) (Math.log(dsize) / Math.log(1024));
        String symbol = "KMGTPE".charAt(symbolIndex - 1) + "";
        double newsize = Math.pow(1024, symbolIndex);
        return String.format("%.1f %sB", dsize / newsize, symbol);
    }
}
