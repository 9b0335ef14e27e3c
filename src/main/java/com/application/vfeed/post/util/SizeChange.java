/*
 * Turns a byte count into a truncated Gb, Mb, Kb or b label: 1536 gives 1 Kb, while exactly 1024
 * stays 1024 b.
 */
package com.application.vfeed.post.util;

public class SizeChange {

    public String get(long size){
        String result = "";
        if (size > 1073741824) result = size / 1073741824 + " Gb";
        else if (size > 1048576) result = size / 1048576 + " Mb";
        else if (size > 1024) result = size / 1024 + " Kb";
        else result = size + " b";
        return result;
    }
}
