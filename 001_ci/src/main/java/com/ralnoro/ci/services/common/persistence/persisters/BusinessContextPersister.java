/*
 * Persists business-context records in two places: a repository metadata object and a folder file
 * holding the serialized record. The metadata object carries the serialized record in a property
 * note, the uid in its first extension, and a custom association to a note with the root folder
 * path. load lets the base class deserialize and lock the record, then fills in the root folder
 * path, id and url from the metadata object's parent folder. writeToStore either updates the
 * existing metadata object in place, refusing any change of folder, or creates a new one.
 * removeFromStore deletes the metadata children and object before it deletes the folder file. All
 * locking goes through the lock service keyed "BC".
 */
package com.ralnoro.ci.services.common.persistence.persisters;

import com.ralnoro.ci.services.common.ServiceContext;
import com.ralnoro.ci.services.common.bctx.BusinessContextConstants;
import com.ralnoro.ci.services.common.error.ServicesException;
import com.ralnoro.ci.services.common.persistence.Errors;
import com.ralnoro.ci.services.common.persistence.PersistenceException;
import com.ralnoro.ci.services.common.persistence.Persister;
import com.ralnoro.ci.services.common.persistence.Search;
import com.ralnoro.ci.services.common.persistence.entity.BusinessContextRecord;
import com.ralnoro.ci.services.common.persistence.repository.FolderUtil;
import com.ralnoro.ci.services.common.persistence.repository.NoteUtil;
import com.ralnoro.ci.services.common.persistence.repository.OmrUtil;
import com.ralnoro.ci.services.common.persistence.search.BusinessContextSearch;
import com.ralnoro.ci.services.common.persistence.serialization.SerialContent;
import com.ralnoro.ci.services.common.util.PathUtil;
import com.ralnoro.ci.services.common.util.StringUtil;
import com.ralnoro.metadata.remote.CustomAssociation;
import com.ralnoro.metadata.remote.Extension;
import com.ralnoro.metadata.remote.PrimaryType;
import com.ralnoro.metadata.remote.Root;
import com.ralnoro.metadata.remote.TextStore;
import com.ralnoro.services.information.OMIRepositoryInterface;
import com.ralnoro.services.information.metadata.FolderInterface;
import com.ralnoro.services.information.metadata.MetadataInterface;
import com.ralnoro.util.UsageVersion;

import java.util.Date;
import java.util.List;

import org.apache.log4j.Logger;

public class BusinessContextPersister extends RepositoryPersister<BusinessContextRecord> implements Persister<BusinessContextRecord>
{
   private static Logger logger = Logger.getLogger(BusinessContextPersister.class);
   
   public BusinessContextPersister(String persistentClass) 
   {
      super(persistentClass);
      // The base class reads this key in load, lock, unlock and getLockService, so every lock on
      // business contexts goes to the "BC" service.
      useLockService = "BC";
   }

   @Override
   public Search createSearch() 
   {
      errorIfNoContext();
      return new BusinessContextSearch();
   }

   @Override
   public BusinessContextRecord load(String uid, Boolean readOnly) 
   {
      // The base load may already have taken the lock when readOnly is false, so a failure below
      // can leave the record locked.
      BusinessContextRecord bcr = super.load(uid, readOnly);
      
      if (bcr != null)
      {
         try
         {
            // Any failure in this block, including no metadata object being found for the uid, is
            // logged and reported as a failed load for that uid.
            MetadataInterface mi = loadMetadata(uid);
            
            FolderInterface folder = mi.getParent();
            bcr.setRootDataFolderPath(PathUtil.toStandardFormat(folder.getPath()));  
            bcr.setRootDataFolderPathMetadataId(folder.getReposId());
            bcr.setProperty("rootDataFolderUrl", "SBIP://METASERVER/" + folder.getPath() + "(Folder)");
         }
         catch (Exception e)
         {
            logger.error(e.getMessage(), e);
            throw new PersistenceException(Errors.failedToLoad(uid));
         }
      }      
      return bcr;
   }

   @Override
   protected String getDefaultFolderName() 
   {
      return BusinessContextConstants.BCTX_ROOT;
   }

   @Override
   protected String getMetadataType() 
   {
      return BusinessContextConstants.BCTX_METADATA_TYPE;
   }

   @Override
   public String getPublicType() 
   {
      return BusinessContextConstants.BCTX_PUBLIC_TYPE;
   }

   @Override
   protected boolean writeToStore(BusinessContextRecord bcr) 
   {
      boolean  saved = false;

      try
      {
         // No repository is passed, so a null root path resolves to the default folder. A non-null
         // path must name an existing folder or a no-such-folder error is thrown.
         FolderInterface mdFolder = getTargetFolder(null, bcr.getUid(), bcr.getRootDataFolderPath());
         OMIRepositoryInterface omr = (OMIRepositoryInterface) mdFolder.getRepository();
         
         // Whether a metadata object already exists for the uid decides between the update branch
         // and the create branch.
         MetadataInterface mi = loadMetadata(bcr.getUid());
         PrimaryType entity = null;
         // The modification stamp and user are set before anything is serialized, so both the note
         // and the folder file carry them.
         bcr.setDateModified(new Date(System.currentTimeMillis()));
         String user = ServiceContext.get().getUserDisplayName();
         if (!StringUtil.isEmpty(user))
            bcr.setWhoModified(user);
         
         if (mi != null)
         {
            /* 
             * Check to ensure that if there is a rootDataFolderPath
             * desired the requested folder is the same as the previous root
             * A folder move operation is unsupported
             */
            FolderInterface parentFolder = mi.getParent ();
            // Folders are compared by repository id. A record whose requested root differs from
            // its current parent is rejected with an illegal-move error naming both paths.
            if (!parentFolder.getReposId ().equals (mdFolder.getReposId ()))
            {
               PersistenceException.logAndThrow(Errors.illegalMove(
                     parentFolder.getPath(), mdFolder.getPath()));
            }
            else
            {
               entity = (PrimaryType)mi.getRepositoryEntity();
               
               {
                  List<?> extensions = entity.getExtensions();
                  if (!extensions.isEmpty())
                  {               
                     // only the first extension carries the uid
                     Extension target = (Extension)extensions.get(0);
                     // An entity with no extensions is left without one here; only the create
                     // branch adds the uid extension.
                     target.setValue(bcr.getUid());
                  }               
               }
               
               {
                  List<?> notes = entity.getNotes();
                  if (!notes.isEmpty())
                  {
                     // The note name is the uid plus ":PropertyStorage", so uid "abc" gives
                     // "abc:PropertyStorage".
                     String noteName = bcr.getUid() + PROP_STORE;
                     
                     // go thru every note
                     for (Object ob : notes)
                     {
                        TextStore ts = (TextStore)ob;
                        // Notes with other names are left untouched. If notes exist but none has
                        // this name, no property note is written or added.
                        if (noteName.equals(ts.getName()))
                        {                        
                           ts.setStoredText(NoteUtil.toStorageString(bcr));
                        }
                     }
                     
                  }
                  else
                  {
                     // A new property note is added only when the entity has no notes at all.
                     entity.getNotes().add(createTextStore(omr, 
                             bcr.getUid() + PROP_STORE, 
                             NoteUtil.toStorageString(bcr), 
                             BusinessContextConstants.BCTX_TEXT, BusinessContextConstants.BCTX_TEXT));
                  }
                  
                  bcr.setRootDataFolderPath(mdFolder.getPath());
                  bcr.setRootDataFolderPathMetadataId(mdFolder.getReposId());
                  // rootDataFolderUrl is a property, not a field, built from the raw folder path
                  // in the same form as in load.
                  bcr.setProperty("rootDataFolderUrl", "SBIP://METASERVER/" + mdFolder.getPath() + "(Folder)");
               }            
            }
         }
         else
         {
            // A fresh object is named after the record, marked with the business-context public
            // type and usage version 1.0, and given a property note and an extension both keyed by
            // the uid.
            mi = omr.newMetadata(null, bcr.getName(), BusinessContextConstants.BCTX_METADATA_TYPE);
            entity = (PrimaryType) mi.getRepositoryEntity();            
            entity.setPublicType(BusinessContextConstants.BCTX_PUBLIC_TYPE);
            entity.setUsageVersion(new UsageVersion(1,0).encode());
            entity.getNotes().add(createTextStore(omr, 
                  bcr.getUid()  + PROP_STORE, 
                  NoteUtil.toStorageString(bcr), 
                  BusinessContextConstants.BCTX_TEXT, BusinessContextConstants.BCTX_TEXT)); 
            
            Extension target = (Extension)omr.createMetadata(bcr.getUid(), "Extension");
            target.setValue(bcr.getUid());
            entity.getExtensions().add(target);
         }
         
         // Description and name are copied on both branches, so renaming a record takes effect
         // here.
         mi.setDescription(bcr.getDesc());
         mi.setName(bcr.getName());
         
         // Any existing custom associations are replaced, so each save leaves exactly one
         // association pointing at the current folder path.
         if (mdFolder != null)                
            updateCustomAssociation(entity, bcr.getUid(), mdFolder);
         
         if (mdFolder != null)                   
         {                  
            // After the save the record's path and id are taken from the folder; the path is not
            // passed through PathUtil as it is in load.
            OmrUtil.saveToFolder(mi, mdFolder);
            bcr.setRootDataFolderPath(mdFolder.getPath());
            bcr.setRootDataFolderPathMetadataId(mdFolder.getReposId());
         }            
         
         // Serializing after the path fields are set means the folder file also records the root
         // folder path and id.
         SerialContent sc = SerialContent.create(bcr);
         FolderUtil.saveToFolder(sc, bcr.getUid());         
            
         // Changes are committed with update and then reloaded with refresh. The folder file has
         // already been written at this point, so a failure here leaves the file ahead of the
         // repository.
         mi.update();
         mi.refresh();            
            
         saved = true;
      }
      catch (Exception e)
      {
         logger.error(e.getMessage(), e);
         // Service exceptions pass through unchanged; every other failure is logged and mapped to
         // a general error.
         if (e instanceof ServicesException)
            throw (ServicesException)e;
         else
            PersistenceException.rethrow(Errors.generalError());
      }
      
      return saved;
   }

   @Override
   protected boolean removeFromStore(String uid) 
   {
      // Tracks how far the delete got so the catch block can report an orphan, not a plain delete
      // failure.
      boolean omrRecordDeleted = false;

      try
      {
         /* 
          * Delete the OMR metadata record including note (Record) and extension (uid)
          */
         MetadataInterface mi = loadMetadata(uid);
         // The notes, properties, extensions and responsible parties are deleted before the object
         // itself, so none are left detached in the repository.
         Root entity = (Root)mi.getRepositoryEntity();
         deleteList(entity.getNotes());
         deleteList(entity.getProperties());
         deleteList(entity.getExtensions());
         deleteList(entity.getResponsibleParties());
         mi.delete();
         mi.update();
         
         omrRecordDeleted = true;
         
         /*
          * Delete the folder record (.xml file)
          */
         FolderUtil.deleteFromFolder(uid);
      }
      catch (Exception e)
      {
         /*
          * Some object in the remove failed, if the omr record was removed but
          * no folder record there is no longer a way to remove this entity using
          * the CI Services.
          */
         if (omrRecordDeleted)
            PersistenceException.throwNew(Errors.orphanRecord(uid));
         else
            PersistenceException.throwNew(Errors.deleteFailed(uid));
      }
      
      // A failed delete is always reported by an exception, never by a false result.
      return true;
   }
   
   /**
    * The path note is named uid plus ":RootFolderStorage" and holds the folder path. It is wrapped
    * in a custom association named from the root-association prefix plus the uid. Both objects are
    * created in the foundation repository from the service context.
    */
   private void updateCustomAssociation(PrimaryType pt, String uid, FolderInterface fi) 
      throws Exception
   {
      OMIRepositoryInterface omr = ServiceContext.get().getFoundationRepository();

      pt.getCustomAssociations().clear();
      
      TextStore pathStore = createTextStore(omr, 
            uid + ":RootFolderStorage", 
            fi.getPath(), 
            BusinessContextConstants.BCTX_TEXT, BusinessContextConstants.BCTX_TEXT);
      CustomAssociation ca = (CustomAssociation)omr.createMetadata(BusinessContextConstants.BCTX_ROOT_ASSOC + uid, "CustomAssociation");
      ca.getAssociatedObjects().clear();
      ca.getAssociatedObjects().add(pathStore);
      pt.getCustomAssociations().add(ca);        
   }
   

   @SuppressWarnings("rawtypes")
   private void deleteList(List children) throws Exception  {
	   // Walking from the last index down keeps the remaining indices valid if deleting a child
	   // also removes it from this list.
	   for (int i = children.size()-1 ; i >= 0; i--) {
		   ((Root)children.get(i)).delete();  
	   }
   }
}
