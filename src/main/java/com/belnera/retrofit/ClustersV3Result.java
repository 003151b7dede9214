/*
 * Response holding a ClustersResult alongside a list of NonVisiblePin entries.
 */
package com.belnera.retrofit;

import java.util.List;

public class ClustersV3Result {
    public ClustersResult clusters;
    public List<NonVisiblePin> nonVisiblePins;
}
