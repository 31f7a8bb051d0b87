package com.ralnoro.iom.SAS;

import com.ralnoro.iom.SAS.IOptionServicePackage.SetErrorSeqHolder;
import com.ralnoro.iom.SASIOMDefs.LongSeqHolder;
import com.ralnoro.iom.SASIOMDefs.StringSeqHolder;

/**
 * Stand-in for the vendor workspace server: the system options of a workspace session.
 */
public interface IOptionService {
    /**
     * Sets each option to its value; the indexes, errors and messages of those that could not be
     * set come back in the holders.
     */
    public void SetOptions(String[] names, String[] values, LongSeqHolder errorIndexes, SetErrorSeqHolder errors,
            StringSeqHolder messages);
}
