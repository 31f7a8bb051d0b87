package com.ralnoro.ci.services.common.bctx;

import com.ralnoro.ci.services.common.persistence.entity.BusinessContextRecord;
import com.ralnoro.ci.services.common.services.EntityService;

import java.util.List;

/**
 * A Business Context Service to provide services for accessing and working with business contexts
 * 
 */
public interface BusinessContextService extends EntityService<BusinessContextRecord> 
{
    /**
     * Which Business Context is the specified client using. That is which BC is in the clients cache
     * 
     * @param clientId
     *            for which to check business context in use
     * @return the last business context the client was known to be using or null if unknown
     */
    public String getUsingBusinessContext(String clientId);

    /**
     * Set which business context the client is known to be using
     * 
     * @param clientId
     *            the id of the client
     * @param bcUid
     *            the uid of the business context the client MAY be using in it's cache
     */
    public void setUsingBusinessContext(String clientId, String bcUid);

    /**
     * Load the concise representation of all business contexts from the repository
     * 
     * @return a list of all business context concise value objects
     */
    public List<BusinessContextConciseVO> loadAllConcise();

    /**
     * Load the concise representation of all business contexts from the repository that have the specified permission
     * for the current user
     * 
     * @param permission
     *            the permission to check
     * @return a list of all managed business context concise value objects
     */
    public List<BusinessContextConciseVO> loadAllConcise(String permission);

    /**
     * Loads and returns the value object for the specified business context
     * 
     * @param id
     *            the id of the business context
     * @param ro
     *            whether to load read-only
     * @return the corresponding business context or null if not found
     */
    public BusinessContextVO loadValueObject(String id, boolean ro);

    /**
     * Create a new BC value object.
     * 
     * @param name
     *            the name of the BC
     * @param description
     *            the description for the BC
     */
    public BusinessContextVO createValueObject(String name, String description);

    /**
     * Create a new BusinessContextRecord
     * 
     * @return the record
     */
    public BusinessContextRecord createBusinessContext(BusinessContextVO vo);
}
