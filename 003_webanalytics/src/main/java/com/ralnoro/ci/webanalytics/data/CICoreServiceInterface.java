package com.ralnoro.ci.webanalytics.data;

import org.w3c.dom.Document;

/**
 * The campaign core service as web analytics reaches it: the campaign response codes registered
 * in metadata (public type CampaignResponseCode).
 */
public class CICoreServiceInterface {
    /**
     * One instance with no state serves every caller.
     */
    private static final CICoreServiceInterface INSTANCE = new CICoreServiceInterface();

    public static CICoreServiceInterface getInstance() {
        return INSTANCE;
    }

    /**
     * @return <metadata> with an <item id key name> per response code the user may read
     */
    public Document getCampaignResponseCodes(DataRequest request, boolean activeOnly) throws Exception {
        // Flags 0: the items carry no url, attributes or extensions.
        return request.getDataInterface().metadata("PublicType=CampaignResponseCode" + (activeOnly ? " IsActive=1" : ""), 0);
    }
}
