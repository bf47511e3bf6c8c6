/*
 * Callback through which the SortDialog buttons report "[ASC]" or "[DESC]".
 */
package com.quanolin.psoho;

public interface SortCallback {
     public void onResult(String strSortMode);
}
