/*
 * Manages business context records on top of the generic entity service. create, merge,
 * createBusinessContext and validate first run pathVerify, which checks the name and root data
 * folder only when validateEntities is true, then delegate to the base class. loadAllConcise and
 * loadOneConcise build concise value objects from the record's repository notes whose names end in
 * ":PropertyStorage", copying only the fields in the static conciseFields set filled by the first
 * constructor call. A static map, shared by every instance, records which business context each
 * user is using.
 */
package com.ralnoro.ci.services.common.bctx;

import com.ralnoro.ci.services.common.error.ErrorCode;
import com.ralnoro.ci.services.common.error.ServicesException;
import com.ralnoro.ci.services.common.persistence.PersistenceException;
import com.ralnoro.ci.services.common.persistence.Transfer;
import com.ralnoro.ci.services.common.persistence.entity.BusinessContextRecord;
import com.ralnoro.ci.services.common.persistence.mapping.FieldMapping;
import com.ralnoro.ci.services.common.persistence.mapping.Mapper;
import com.ralnoro.ci.services.common.persistence.repository.BusinessContextPathAnalyzer;
import com.ralnoro.ci.services.common.persistence.repository.NoteUtil;
import com.ralnoro.ci.services.common.persistence.search.BusinessContextSearch;
import com.ralnoro.ci.services.common.persistence.search.OmrSearch;
import com.ralnoro.ci.services.common.services.EntityServiceImpl;
import com.ralnoro.ci.services.common.util.PathUtil;
import com.ralnoro.metadata.remote.PrimaryType;
import com.ralnoro.metadata.remote.TextStore;
import com.ralnoro.services.information.metadata.FolderInterface;
import com.ralnoro.services.information.metadata.MetadataInterface;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Service with APIs for accessing business contexts
 * 
 */
public class BusinessContextServiceImpl extends EntityServiceImpl<BusinessContextRecord> implements BusinessContextService
{
    /** the business context concise field list */
    private static volatile Set<String> conciseFields = null;

    /**
     * Key under which create looks up the root data folder path in the incoming property map.
     */
    private static final String bcRootDataFolderFld = "rootDataFolderPath";
    /**
     * ConcurrentHashMap rejects null keys and values, so setUsingBusinessContext needs both
     * arguments non-null.
     */
    private static Map<String, String> bcsByUser = new ConcurrentHashMap<String, String>();

    /**
     * False by default, so pathVerify does nothing unless the flag is set through the constructor
     * or validateEntities(boolean).
     */
    private boolean validateEntities = false;

    /**
     * Create new business context service instance
     * 
     * @param verifyPathsBeforeSave
     *            verify the paths, this can waste cycles when revalidating a context that has already been validated.
     */
    public BusinessContextServiceImpl(boolean verifyPathsBeforeSave)
    {
        // Delegating to the no-arg constructor first ensures the base class is set up and
        // conciseFields exists before the flag is applied.
        this();
        this.validateEntities = verifyPathsBeforeSave;
    }

    public BusinessContextServiceImpl()
    {
        super(BusinessContextRecord.class, BusinessContextSearch.class);

        // The concise field set is built once from the record mapping and shared by every
        // instance; it is published whole, so concurrent first construction may only rebuild it.
        if (conciseFields == null) {
            /*
             * need to get the concise list of fields from the mapping
             */
            Map<String, FieldMapping> fm = Mapper.getFieldMetadata(BusinessContextRecord.class);
            // Only mapped fields flagged concise are kept; these are the properties the concise
            // loaders copy from the stored notes.
            Set<String> fields = new HashSet<String>(fm.size());
            for (Map.Entry<String, FieldMapping> me : fm.entrySet()) {
                if (me.getValue().isConcise()) {
                    fields.add(me.getKey());
                }
            }
            conciseFields = fields;
        }
    }

    @Override
    public String getUsingBusinessContext(String userName)
    {
        // The null guard is needed because ConcurrentHashMap.get throws on a null key; an unknown
        // user also yields null.
        return userName == null ? null : bcsByUser.get(userName);
    }
    
    @Override
    public void setUsingBusinessContext(String userName, String bcUid)
    {
        bcsByUser.put(userName, bcUid);
    }

    /**
     * set the verify on save flag
     * 
     * @param flag
     *            set true if want to verify on save
     */
    public void validateEntities(boolean flag)
    {
        this.validateEntities = flag;
    }

    @Override
    public BusinessContextRecord create(Map<String, Object> properties)
    {
        // A missing "name" or root path entry reaches pathVerify as null, and a failed check stops
        // creation before the base create runs.
        String bcName = (String) properties.get("name");
        String bcRootPath = (String) properties.get(bcRootDataFolderFld);

        pathVerify(bcName, bcRootPath);

        return super.create(properties);
    }

    @Override
    public BusinessContextRecord merge(BusinessContextRecord bcr)
    {
        pathVerify(bcr.getName(), bcr.getRootDataFolderPath());

        return super.merge(bcr);
    }

    @Override
    public BusinessContextVO createValueObject(String name, String description)
    {
        BusinessContextVO bcvo = new BusinessContextVO();

        bcvo.setProperty("name", name);
        bcvo.setProperty("description", description);

        return bcvo;
    }

    @Override
    public BusinessContextRecord createBusinessContext(BusinessContextVO bc)
    {
        pathVerify(bc.getName(), bc.getRootDataFolderPath());

        // The value object carries its identifier under "id" while the record mapping expects
        // "uid", so a String id is moved across, e.g. {"id": "abc"} becomes {"uid": "abc"}; the
        // description is likewise stored under "desc".
        Map<String, Object> asMap = bc.asMap();
        if (asMap.get("id") instanceof String) {
            asMap.put("uid", asMap.get("id"));
            asMap.remove("id");
        }
        asMap.put("desc", bc.getDescription());

        return super.create(asMap);
    }

    @Override
    public List<BusinessContextConciseVO> loadAllConcise()
    {
        // The no-argument form checks read permission.
        return loadAllConcise("Read");
    }

    @Override
    public List<BusinessContextConciseVO> loadAllConcise(String permission)
    {
        List<BusinessContextConciseVO> vos = new ArrayList<BusinessContextConciseVO>();
        try {
            OmrSearch search = new OmrSearch(BusinessContextConstants.BCTX_METADATA_TYPE, BusinessContextConstants.BCTX_PUBLIC_TYPE);
            List<MetadataInterface> results = search.execute(true);
            for (MetadataInterface mi : results) {
                // Reloading before the permission check and note read keeps both from working on a
                // cached copy.
                mi.refresh(); // reload
                
                // Only return objects for which the current user is authorized.
                if (!mi.isAuthorized(permission)) { 
                	// Unauthorized contexts are skipped without error, so the list may be empty.
                	continue;
                }
                
                PrimaryType entity = (PrimaryType) mi.getRepositoryEntity();
                List<TextStore> notes = entity.getNotes();
                BusinessContextConciseVO vo = new BusinessContextConciseVO();
                setPathFromFolder(vo, mi);

                for (TextStore ts : notes) {
                    // Only notes whose names end in ":PropertyStorage" hold the serialized
                    // properties; the first one makes the context's VO.
                    if (ts.getName().endsWith(":PropertyStorage")) {
                        Map<String, Serializable> vals = NoteUtil.fromStorageString(ts.getStoredText());

                        for (String concise : conciseFields)
                            vo.setProperty(concise, vals.get(concise));

                        vos.add(vo);
                        // Only the first matching note is used; a context with no such note is
                        // left out of the result entirely.
                        break;
                    }
                }
            }
        } catch (Exception e) {
            // Any failure, including one for a single context, ends the whole load, so no partial
            // list is returned.
            ServicesException.rethrow(e);
        }
        return vos;
    }

    /**
     * Load a concise business context.
     * 
     * @param mi
     *            the MetadataInterface pointing to the business context
     * @return the concise business context
     */
    public BusinessContextConciseVO loadOneConcise(MetadataInterface mi)
    {
        try {
            mi.refresh();
            
            PrimaryType entity = (PrimaryType) mi.getRepositoryEntity();
            if (null == entity)
                return null;
            
            List<TextStore> notes = entity.getNotes();
            BusinessContextConciseVO vo = new BusinessContextConciseVO();

            // Unlike loadAllConcise there is no break, so every matching note is applied in order
            // and later notes overwrite earlier values; with none, an empty VO is returned. No
            // permission check or folder path is applied here.
            for (TextStore ts : notes) {
                if (ts.getName().endsWith(":PropertyStorage")) {
                    Map<String, Serializable> vals = NoteUtil.fromStorageString(ts.getStoredText());

                    for (String concise : conciseFields)
                        vo.setProperty(concise, vals.get(concise));
                }
            }
            return vo;
        } catch (Exception e) {
            ServicesException.rethrow(e);
            return null;
        }
    }

    @Override
    public BusinessContextVO loadValueObject(String id, boolean rdOnly)
    {
        try {
            BusinessContextRecord bcr = super.load(id, rdOnly);
            if (bcr == null)
                return null;

            // Transfer copies the record's matching fields; id and description are then set by
            // hand because the record names them uid and desc, mirroring createBusinessContext.
            BusinessContextVO bcvo = (BusinessContextVO) new Transfer(bcr).to(BusinessContextVO.class);

            bcvo.setId(bcr.getUid());
            bcvo.setDescription(bcr.getDesc());

            return bcvo;
        } catch (Exception e) {
            ServicesException.rethrow(e);
            return null;
        }
    }

    @Override
    public boolean validate(BusinessContextRecord bcr)
    {
        // The path check runs only after base validation passes, and it reports failure by
        // throwing rather than by returning false.
        boolean rc = super.validate(bcr);

        if (rc)
            pathVerify(bcr.getName(), bcr.getRootDataFolderPath());

        return rc;
    }

    private void pathVerify(String bcName, String bcRootPath)
    {
        if (validateEntities) {
            try {
                BusinessContextPathAnalyzer pa = new BusinessContextPathAnalyzer();
                // A null ErrorCode means the name and path pair passed the analyzer's checks.
                ErrorCode ec = pa.validate(bcName, bcRootPath);
                if (ec != null) {
                    PersistenceException.logAndThrow(ec);
                }
            } catch (Exception e) {
                // Failures raised inside the check, including the one from logAndThrow, are passed
                // on through ServicesException.rethrow.
                ServicesException.rethrow(e);
            }
        }
    }

    private void setPathFromFolder(BusinessContextConciseVO vo, MetadataInterface mi)
    {
        try {
            FolderInterface folder = mi.getParent();

            // A context with no parent folder keeps both its root data folder path and URL unset.
            if (folder != null) {
                vo.setRootDataFolderPath(PathUtil.toStandardFormat(folder.getPath()));
                vo.setProperty("rootDataFolderUrl",
                        "SBIP://METASERVER/" + folder.getPath() + "(Folder)");
            }
        } catch (Exception e) {
            ServicesException.rethrow(e);
        }
    }
}
