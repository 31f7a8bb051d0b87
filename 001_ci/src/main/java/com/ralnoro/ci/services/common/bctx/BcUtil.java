package com.ralnoro.ci.services.common.bctx;

import com.ralnoro.ci.services.common.ServiceContext;
import com.ralnoro.ci.services.common.error.ServicesException;
import com.ralnoro.ci.services.common.persistence.Errors;
import com.ralnoro.ci.services.common.persistence.PersistenceException;
import com.ralnoro.ci.services.common.persistence.search.IdSearch;
import com.ralnoro.ci.services.common.session.SessionCache;
import com.ralnoro.ci.services.common.session.SessionSequence;
import com.ralnoro.ci.services.common.util.Messages;
import com.ralnoro.ci.services.common.util.SequenceGenerator;
import com.ralnoro.framework.commons.holders.LocaleHolder;
import com.ralnoro.services.information.Filter;
import com.ralnoro.services.information.MetadataServerInterface;
import com.ralnoro.services.information.OMIRepositoryInterface;
import com.ralnoro.services.information.RepositoryInterface;
import com.ralnoro.services.information.ServerInterface;
import com.ralnoro.services.information.metadata.MetadataInterface;

import java.io.Serializable;
import java.util.List;

import org.apache.log4j.Logger;

/**
 * Business context utilities
 * 
 */
public class BcUtil
{
    /**
     * Shared across all callers; used only to report failures in code generation and session
     * updates.
     */
    private static Logger logger = Logger.getLogger(BcUtil.class);

    /**
     * Session cache key for the full business context value object, kept apart from the
     * lightweight uid and name entry.
     */
    private static final String BC_VO_KEY = "bctx.vo.key";
    /**
     * Session cache key for the BcInfo holding just the current business context uid and name.
     */
    private static final String CURRENT_BC_KEY = "current.bc.info.key";
    private static final String BC_DFLT_NAME_KEY = "business.context.fmt.txt";
    private static final String BC_TYPE_KEY = "business.context.label.txt";
    private static final String BC_SEQ_TYPE = "Business Context";

    /**
     * Class to contain BC details
     */
    private static class BcInfo implements Serializable
    {
        private static final long serialVersionUID = 1L;
        String uid;
        String name;

        private BcInfo(String id, String nm)
        {
            uid = id;
            name = nm;
        }
    }

    /**
     * return the localized Business Context label
     * 
     * @return BusinessContextLabel
     */
    public static String getBcLabel()
    {
        return Messages.getMessage(BC_TYPE_KEY, LocaleHolder.get());
    }

    /**
     * update the code
     * 
     * @param currentCode
     *            the current code
     * @return the (potentially) updated code
     */
    public static Integer updatedCode(Integer currentCode)
    {
        try {
            // A caller-supplied code is kept unless it is null or the -1 marker; only then is a
            // new number drawn from the shared sequence.
            if (null != currentCode && -1 != currentCode)
                return currentCode;
            ServerInterface si = ServiceContext.get().getFoundationRepository().getServer();
            SequenceGenerator sg = new SequenceGenerator(si, BusinessContextConstants.BUSINESS_CONTEXT_SEQUENCE, 1);

            // The sequence yields a long that is narrowed to int, so values above
            // Integer.MAX_VALUE would wrap.
            return Long.valueOf(sg.getNextSequenceNumber()).intValue();
        } catch (Exception e) {
            logger.error(e);
            // On failure the input comes back unchanged, which may be null or -1, so callers must
            // handle an unassigned code.
            return currentCode;
        }
    }

    /**
     * Creates the default name for a business context
     * 
     * @return a new default name
     */
    public static String createDefaultBCName()
    {
        // The per-session sequence number fills the message's placeholder, so repeated calls in
        // one session give distinct default names.
        return Messages.getMessage(BC_DFLT_NAME_KEY, LocaleHolder.get(), new Object[] { SessionSequence.next(BC_SEQ_TYPE) });
    }

    /**
     * Get the BusinessContext value object stored in the session
     * 
     * @return the BC value object (if available)
     */
    public static BusinessContextVO getSessionBcVo()
    {
        if (ServiceContext.isAvailable())
            return (BusinessContextVO) SessionCache.get(BC_VO_KEY);
        return null;
    }

    /**
     * get the uid of the business context in the session
     * 
     * @return the business context uid (if available)
     */
    public static String getSessionBcUid()
    {
        if (ServiceContext.isAvailable()) {
            BcInfo info = (BcInfo) SessionCache.get(CURRENT_BC_KEY);
            if (info != null)
                return info.uid;
        }
        return null;
    }

    /**
     * get the name of the business context in the session
     * 
     * @return the business context name (if available)
     */
    public static String getSessionBcName()
    {
        if (ServiceContext.isAvailable()) {
            BcInfo info = (BcInfo) SessionCache.get(CURRENT_BC_KEY);
            if (info != null)
                return info.name;
        }
        return null;
    }

    /**
     * Set the business context value object in the session
     * 
     * @param bcvo
     *            the VO representing a business context
     */
    public static void setSessionBc(BusinessContextVO bcvo)
    {
        if (ServiceContext.isAvailable()) {
            // The uid and name entry is written before the VO. If the metadata lookup throws, neither
            // is stored.
            setSessionBc(bcvo.getId());
            SessionCache.put(BC_VO_KEY, bcvo);
        }
    }

    /**
     * Set the business context uid and name in the session
     * 
     * @param bcUid
     *            the business context uid
     */
    public static void setSessionBc(String bcUid)
    {
        try {
            if (ServiceContext.isAvailable())
                setSessionBc(bcUid, ServiceContext.get().getSessionId());
        } catch (Exception e) {
            PersistenceException.rethrow(e);
        }
    }

    /**
     * The sessionId argument is not read; the entry goes to the current session cache.
     */
    public static void setSessionBc(String bcUid, String sessionId)
    {
        try {
            if (ServiceContext.isAvailable()) {
                BcInfo info = null;
                MetadataInterface mi = getBcMetadata(bcUid);
                // Throws NullPointerException when no metadata matches bcUid; the catch turns that
                // into a general persistence error.
                info = new BcInfo(bcUid, mi.getName());
                SessionCache.put(CURRENT_BC_KEY, info);
            }
        } catch (Exception e) {
            PersistenceException.logAndThrow(Errors.generalError());
        }
    }

    /**
     * Unlike the no-argument form, this skips the ServiceContext availability check and ignores
     * sessionId.
     */
    public static String getSessionBcUid(String sessionId)
    {
        BcInfo info = (BcInfo) SessionCache.get(CURRENT_BC_KEY);
        return info != null ? info.uid : null;
    }

    /**
     * Get the repository for the business context in the session (if available)
     * 
     * @return the repository
     */
    public static RepositoryInterface getBcRepository()
    {
        if (ServiceContext.isAvailable()) {
            String bcUid = BcUtil.getSessionBcUid();
            if (bcUid != null)
                return getBcRepository(bcUid);
        }
        return null;
    }

    /**
     * Get the repository for the specified business context (if available)
     * 
     * @param bcUid
     *            the uid of the business context
     * @return the repository
     */
    public static RepositoryInterface getBcRepository(String bcUid)
    {
        MetadataInterface mi = getBcMetadata(bcUid);
        if (mi != null) {
            try {
                return mi.getRepository();
            } catch (Exception e) {
                // logAndThrow is expected to raise, so the null return below is reached only when
                // no metadata matched.
                ServicesException.logAndThrow(Errors.generalError(e.getMessage()));
            }
        }
        return null;
    }

    /**
     * Get the meta data interface for the business context
     * 
     * @return the metadata
     */
    public static MetadataInterface getSessionBcMetadata()
    {
        if (ServiceContext.isAvailable()) {
            String bcUid = BcUtil.getSessionBcUid();
            if (bcUid != null)
                return getBcMetadata(bcUid);
        }
        return null;
    }

    /**
     * Get the meta data interface for the specified business context
     * 
     * @param bcUid
     *            the uid of the business context to load
     * @return the metadata (if successfully loaded)
     */
    public static MetadataInterface getBcMetadata(String bcUid)
    {
        List<MetadataInterface> results;

        IdSearch search = new IdSearch(BusinessContextConstants.BCTX_METADATA_TYPE, BusinessContextConstants.BCTX_PUBLIC_TYPE, bcUid);

        // When several objects match the uid, only the first one is returned.
        results = search.execute(true);

        if (results != null && results.size() > 0) {
            return results.get(0);
        }
        return null;
    }

    public static boolean multipleBusinessContextsExist()
    {
        // Defaults to true, so any failure or a missing foundation repository reports that several
        // business contexts exist.
        boolean moreThanOne = true;
        try {
            Filter filter = new Filter();
            // Builds an XMLSelect filter of the form Group[@PublicType =
            // 'CIBusinessContextRecord'] that counts only business context records.
            StringBuffer filterString = new StringBuffer("<xmlselect search=\"");
            filterString.append(BusinessContextConstants.BCTX_METADATA_TYPE).append("[@PublicType = '").append(BusinessContextConstants.BCTX_PUBLIC_TYPE)
                    .append("']\"/>");

            filter.setExplicitSearchString("omi", filterString.toString());
            filter.setType(BusinessContextConstants.BCTX_METADATA_TYPE);

            OMIRepositoryInterface repos = ServiceContext.get().getFoundationRepository();
            if (repos != null) {
                MetadataServerInterface metadataServer = (MetadataServerInterface) repos.getServer();
                // Counts without security filtering, so contexts the user cannot read are still
                // counted.
                moreThanOne = (metadataServer.getCountNoSecurity(filter, "") > 1);
            }
        } catch (Exception e) {
        }
        return moreThanOne;
    }
}
