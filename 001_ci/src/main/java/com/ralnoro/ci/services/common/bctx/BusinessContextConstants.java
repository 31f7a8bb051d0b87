package com.ralnoro.ci.services.common.bctx;

public interface BusinessContextConstants
{
    public static final String TEXT_STORE = "TextStore";

    /** BCTX rendering - data stored in these business context text notes */
    public static final String BCTX_TEXT = "CIBusinessContextText";
    /** BCTX rendering - specific names stored in the business context text notes */
    public static final String BCTX_CONCISE = "CIBusinessContextConcise";
    /** BCTX rendering - old public type */
    public static final String BCTX_OLD_PUBLIC_TYPE = "CIBusinessContext";
    /** BCTX rendering - general type */
    public static final String BCTX_PUBLIC_TYPE = "CIBusinessContextRecord";
    /** BCTX rendering - metadata types to pull */
    public static final String BCTX_METADATA_TYPE = "Group";

    /** BCTX rendering - used to signify a BCTX has been checked for change */
    public static final String BCTX_MD5_CACHE_KEY = "CI_BUSINESS_CONTEXT_MD5";
    /** BCTX rendering - used to store the last BCTX xml */
    public static final String BCTX_XML_CACHE_KEY = "CI_BUSINESS_CONTEXT_XML";

    /**
     * Association name prefix that ties business context definitions to their root.
     */
    public static final String BCTX_ROOT_ASSOC = "ContextDefinitions_";
    public static final String CI_ROOT = "Products/SAS Decision Manager";
    /**
     * Must stay CI_ROOT followed by "/Business Contexts".
     */
    public static final String BCTX_ROOT = "Products/SAS Decision Manager/Business Contexts";

    public static final String FIELD_UI_PROMPTSETTINGS = "settingsPromptLoaderId";

    public static final String FIELD_UI_INFOMAPSUPPORTED = "infoMapSupported";
    public static final String FIELD_UI_INFOMAPURL = "infoMapUrl";
    public static final String FIELD_UI_INFOMAPPATH = "infoMapPath";
    public static final String FIELD_UI_INFOMAPDETAILS = "infoMapDetails";
    public static final String FIELD_UI_CODESETTINGS = "codeSettings";
    public static final String FIELD_DATEMODIFIED = "dateModified";
    public static final String FIELD_WHOMODIFIED = "whoModified";
    public static final String FIELD_CODE = "code";
    public static final String FIELD_UI_METAGENSETTINGS = "metadataGenerationSettings";

    /** Notifications */
    public static final String KEY_NOTIFICATIONS = "notifications";
    /** used to accumulate prompt link ids */
    public static final String KEY_LIST_PROMPTVALUES = "BCInterfaceKeyListPromptValues";
    /** used to save prompt link ids */
    public static final String KEY_PROMPTVALUES = "BCInterfaceKeyPromptValues";

    /** Sequence Generator constants */
    public static final String BUSINESS_CONTEXT_SEQUENCE = "BusinessContextCode";
}
