package com.ralnoro.ci.services.common.bctx;

import com.ralnoro.ci.services.common.error.CIException;
import com.ralnoro.ci.services.common.persistence.entity.BusinessContextRecord;
import com.ralnoro.ci.services.common.plugins.Component;
import com.ralnoro.ci.services.common.plugins.ComponentImpl;

/**
 * Business context component whose hooks pass the value objects through unchanged
 */
public class BusinessContextComponent extends ComponentImpl implements Component
{

    /**
     * Default hook implementations do nothing; subclasses override them to alter or check value
     * objects at each lifecycle step.
     */
    public void beforeChoosing() throws CIException { }
    
    public BusinessContextVO selecting(BusinessContextRecord bcr, BusinessContextVO bcvo)
    {
        return bcvo;
    }

    public BusinessContextVO creating(BusinessContextVO created) throws CIException
    {
        return created;
    }

    public BusinessContextVO validating(BusinessContextVO bcvo) throws CIException
    {
        return bcvo;
    }

    public BusinessContextVO loading(BusinessContextRecord bcr, BusinessContextVO bcvo) throws CIException
    {
        return bcvo;
    }

    public BusinessContextVO saving(BusinessContextVO bcvo) throws CIException
    {
        return bcvo;
    }

    /**
     * Validate the InfoMap URL
     * 
     * @param informationMapURL
     *            the information map URL
     * @return a concatenated error string or null if no errors found
     */
    public String validatingInformationMap(String informationMapURL) throws CIException
    {
        // Null means no errors, so by default every URL is accepted.
        return null;
    }
}
