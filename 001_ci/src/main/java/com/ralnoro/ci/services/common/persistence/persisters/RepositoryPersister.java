/*
 * Base persister that keeps each record as serialized content in a folder file alongside a
 * repository metadata object, and coordinates editing through a lock service chosen by the
 * useLockService key. load deserializes the folder file, starts the record read-only, and for a
 * writable load tries to take the lock, which makes the record writable only on success. The lock
 * path shares the record just loaded through a thread-local cache instead of reading the file a
 * second time. Taking a new lock writes lockedBy into both the property note and the folder file
 * before the lock service records the lock. persist and merge delegate to the subclass's
 * writeToStore, and delete delegates to its removeFromStore.
 */
package com.ralnoro.ci.services.common.persistence.persisters;

import com.ralnoro.ci.services.common.ServiceContext;
import com.ralnoro.ci.services.common.persistence.AbstractPersister;
import com.ralnoro.ci.services.common.persistence.Errors;
import com.ralnoro.ci.services.common.persistence.PersistenceException;
import com.ralnoro.ci.services.common.persistence.entity.Record;
import com.ralnoro.ci.services.common.persistence.repository.FolderUtil;
import com.ralnoro.ci.services.common.persistence.repository.NoteUtil;
import com.ralnoro.ci.services.common.persistence.repository.OmrUtil;
import com.ralnoro.ci.services.common.persistence.search.IdSearch;
import com.ralnoro.ci.services.common.persistence.serialization.SerialContent;
import com.ralnoro.ci.services.common.services.GlobalLockService;
import com.ralnoro.ci.services.common.services.Lock;
import com.ralnoro.ci.services.common.services.LockService;
import com.ralnoro.ci.services.common.util.Messages;
import com.ralnoro.metadata.remote.Root;
import com.ralnoro.metadata.remote.TextStore;
import com.ralnoro.services.information.OMIRepositoryInterface;
import com.ralnoro.services.information.metadata.FolderInterface;
import com.ralnoro.services.information.metadata.MetadataInterface;

import java.util.List;

import org.apache.log4j.Logger;

public abstract class RepositoryPersister<T extends Record> extends AbstractPersister<T> 
{
   private static Logger logger = Logger.getLogger(RepositoryPersister.class);
   
   /**
    * The cache is filled only inside load and cleared in its finally block. A lock taken directly
    * through lock() therefore finds it empty and reloads the record from the folder.
    */
   private static ThreadLocal<Record> lookupCache = new ThreadLocal<Record>();
   
   //
   // Shared constant names/values
   //
   protected static final String TEXT_STORE = "TextStore";
   /**
    * Suffix appended to a uid to name the note holding the serialized record.
    */
   protected static final String PROP_STORE = ":PropertyStorage";
   protected static final String MAMETADATA = "MAMetadata";
   //
   
   protected String useLockService = "CS";
   
   public RepositoryPersister(String persistentClass) 
   {
      super(persistentClass);
   }

   @Override
   public void delete(String id) 
   {
      errorIfNoContext();
       
      // A null id is ignored without error.
      if (id != null)
         removeFromStore(id);       
   }

   @Override
   @SuppressWarnings("unchecked")
   public T load(String uid, Boolean readOnly) 
   {   
      errorIfNoContext();
      
      T entity = null;
           
      try 
      {
         // A null uid skips all work and returns null.
         if (uid != null)
         {
            Object deserialized = FolderUtil.loadFromFolder(uid);
    
             if (deserialized != null) 
             {
                if (deserialized instanceof SerialContent) 
                {
                   SerialContent sc = (SerialContent)deserialized;
                    entity = (T)SerialContent.deserialize(sc);                    
                    // The record becomes writable only if lock returns true. A lock held by
                    // another session raises an error that fails the whole load.
                    entity.setReadOnly(true); // always read-only to start
                    
                    /* 
                     * set the look up cache so the locking code can reuse this
                     * record instead of loading it again
                     */
                    if (!readOnly) {                       
                       // The cache must be set before lock is called so that setNewLock's
                       // updateLockedBy reuses this instance and not a fresh copy from the folder.
                       lookupCache.set(entity);
                       
                       if (lock(uid))
                          entity.setReadOnly(false);
                    }
                } 
                else 
                {
                   // Content that is not a SerialContent is only logged as a warning, and null is
                   // returned.
                   String cn = deserialized.getClass().getName();
                   logger.warn(Messages.getMessage(Errors.notSerializable(cn).key));
                }
             }
    
             if (entity != null) 
             {
                LockService ls = GlobalLockService.getLockService(useLockService);
                if (ls != null) 
                {
                   Lock lock = ls.getActiveLock(uid);
                   
                   // lockedBy reflects the active lock's user, or null when no lock is active. It
                   // is left unchanged when no lock service is registered under the key.
                   entity.setLockedBy(lock == null ? null : lock.getLockingUser());
                }                
             }
         }            
      } 
      catch (Exception e) 
      {
         PersistenceException.rethrow(e);
      }
      finally {
         // Clearing in finally keeps a cached record from leaking into a later call on the same
         // thread.
         lookupCache.remove();  
      }
      
      return entity;
   }

   @Override
   public void persist(T entity) 
   {
      errorIfNoContext();
      
      try 
      {
         // A null entity is ignored, and the boolean result of writeToStore is discarded.
         if (entity != null)
            writeToStore(entity);
      } 
      catch (Exception e) 
      {
         PersistenceException.rethrow(e);
      }
   }
   
   @Override
   public T merge(T entity) 
   {
      // merge returns the same instance it was given, with whatever fields writeToStore set on it.
      persist(entity);
      return entity;
   }

   @Override
   public Boolean unlock(String uid) 
   {
      errorIfNoContext();
      
      Boolean unlocked = false;
      
      try 
      {
         // The unlock is attempted only when a lock exists; otherwise false is returned.
         Lock currentLock = GlobalLockService.getLock(uid);
         if (currentLock != null)
         {
            LockService ls = GlobalLockService.getLockService(useLockService);
            unlocked = ls.unlock(getMetadataType(), uid);
         }
      } 
      catch (Exception e) 
      {
         PersistenceException.rethrow(e);
      }
      
      return unlocked;
   }

   @Override
   public Boolean lock(String uid) 
   {
      errorIfNoContext();
      
      boolean locked = false;
      
      try 
      {
         // There are three cases: the caller already holds the lock, another holder's lock has
         // expired and is replaced, or the lock is still live and an already-locked error names
         // its holder.
         Lock lock = getLockInfo(uid);
         if (lock != null) 
         {
            String sessId = ServiceContext.get().getSessionId();
            String user = ServiceContext.get().getUserContext().getName();
            
            /*
             * The lock is already held by this session and user
             */
            if (lock.getLockOwner().equals(sessId) && lock.getLockingUser().equals(user))
            {
               locked = true;
               
            } 
            else 
            {
               /*
                * Is the lock active? if not then we will release the old lock and set a new lock
                * else throw an exception alerting the user to lock.
                */
               if (GlobalLockService.releaseIfExpired(lock.getLockOwner())) 
                  locked = setNewLock(getMetadataType(), uid); 
               else 
                  throw new PersistenceException(Errors.alreadyLocked(lock.getLockingUserDisplayName()));
            }
            
         } 
         else
         {
            /*
             * No lock, set one
             */
            locked = setNewLock(getMetadataType(), uid);
         }
      } 
      catch (Exception e) 
      {
         PersistenceException.rethrow(e);
      }
      
      return locked;
   }

   @Override
   public Lock getLockInfo(String uid) 
   {
      errorIfNoContext();
      
      try 
      {
         return GlobalLockService.getLock(uid);
      } 
      catch (Exception e) 
      {
         PersistenceException.rethrow(e);
      }                 
      return null;
   }

   //
   // Abstract methods for overriding by concrete implementations
   // 
   protected abstract boolean writeToStore(T entity);
   
   protected abstract boolean removeFromStore(String uid);

   //
   // Shared methods
   //
   protected boolean setNewLock(String metadataType, String uid) 
   {
      boolean locked = false;
      
      try 
      {
         LockService ls = getLockService();
         
         Lock lock = ls.createLockInfo(metadataType, uid, null /* no expired lock to override*/);
         
         //
         // Load up the underlying metadata record for management uses
         //
         MetadataInterface mi = loadMetadata(uid);
         
         //
         // set the display name from the metadata record
         // 
         lock.setDisplayName(mi.getName()); 
         
         //
         // update the TextStore notes record with lock and user info
         //
         if (mi.isAuthorized("WriteMetadata"))
         {
            // Passing false means the metadata object is not committed here; only the note text
            // and folder file change before the lock service records the lock.
            if (updateLockedBy(mi, uid, lock.getLockingUser(), false))
            {
               locked = ls.lock(mi, lock);
            }
         }
      } 
      catch (Exception e) 
      {
         PersistenceException.rethrow(e);
      }
      
      return locked;
   }

   /**
    * Returns the first note whose name matches exactly. It returns null when none matches or when
    * reading the entity fails, and a failure is only logged.
    */
   protected TextStore getTextStore(MetadataInterface mi, String txtStoreName)
   {
      try
      {
         Root entity = (Root)mi.getRepositoryEntity();
         List<TextStore> notes = entity.getNotes();
         for (TextStore note : notes)
         {
            if (txtStoreName.equals(note.getName()))
               return note;
         }
      }
      catch (Exception e)
      {
         logger.error(e.getMessage(), e);
      }
      return null;
   }

   /**
    * Searches by metadata type, public type and uid and keeps the first hit, refreshed so it
    * reflects the repository. It returns null when nothing matches or the search fails, and a
    * failure is only logged.
    */
   protected MetadataInterface loadMetadata(String uid) 
   {
      MetadataInterface mi = null;
      
      try 
      {
         IdSearch search = new IdSearch(getMetadataType(), getPublicType(), uid);
         List<MetadataInterface> mis = search.execute(true);
         
         if (mis != null && mis.size() > 0)
         {
            mi = mis.get(0);
            mi.refresh();
            
            return mi;
         }
         
      } 
      catch (Exception e) 
      {
         logger.error(e.getMessage(), e);
      }
      return null;
   }

   /**
    * Creates the note in the given repository without attaching it; callers add it to an entity's
    * notes or associations.
    */
   protected TextStore createTextStore(OMIRepositoryInterface omr, 
      String name, String storedText, String textRole, String textType) 
         throws Exception
   {
      TextStore ts = (TextStore)omr.createMetadata(name, TEXT_STORE);
      ts.setTextRole(textRole);
      ts.setTextType(textType);
      ts.setStoredText(storedText);
      return ts;
   }
   
   protected abstract String getDefaultFolderName();
   protected abstract String getMetadataType();
   protected abstract String getPublicType();

   /**
    * A null path selects the default folder. A non-null path must resolve to an existing folder,
    * looked up in the given repository or through the one-argument lookup when omr is null.
    */
   protected FolderInterface getTargetFolder(OMIRepositoryInterface omr, String uid, 
         String path) 
      {
         FolderInterface targetFolder = null;
         
         try 
         {
            /* 
             * Does the targetPath match the default or another existing folder
             * the call getFolder will still return null instead of creating a folder
             */
            if (path == null) 
            {
               targetFolder = getDefaultFolder();
            }
            else
            {
               //Folder path param, folder doesn't exist then error
               if (omr == null)
                  targetFolder = OmrUtil.getFolder(path, false);
               else
                  targetFolder = OmrUtil.getFolder(omr, path, false);

               if (targetFolder == null)
                  throw new PersistenceException(
                        Errors.noSuchFolder(path));
            }

            return targetFolder;
         } 
         catch (Exception e)
         {
            // Persistence errors such as no-such-folder pass through unchanged; any other failure
            // becomes a general error.
            if (e instanceof PersistenceException)
               throw (PersistenceException)e;
            else
               throw new PersistenceException(Errors.generalError());
         } 
      }

   protected FolderInterface getDefaultFolder() 
   {
      try 
      {
         // Looks up the default folder by the subclass's folder name in the foundation repository,
         // and maps any failure to a remote-exception error.
         return OmrUtil.getFolder(ServiceContext.get().getFoundationRepository(), getDefaultFolderName(), true);
      } 
      catch (Exception e) 
      {
         throw new PersistenceException(Errors.remoteException());
      }
   }

   protected LockService getLockService() {
      return GlobalLockService.getLockService(useLockService);
   }
   
   /**
    * For uid "abc" the note looked up is "abc:PropertyStorage".
    */
   protected TextStore getPropertyTextStore(MetadataInterface mi, String uid) {
      return getTextStore(mi, uid + PROP_STORE);
   }
   
   /**
    * Sets lockedBy on the cached record, or on one loaded from the folder, then rewrites both the
    * property note and the folder file. Any failure, such as no property note existing, is logged
    * and reported as false.
    */
   @SuppressWarnings("unchecked")
   private boolean updateLockedBy(MetadataInterface mi, String uid, String val, boolean updateMetadata) 
   {
      boolean updated = false;
      
      try 
      {
         TextStore ts = getPropertyTextStore(mi, uid);
         
         T record = (T)lookupCache.get();
         
         if (record == null)
         {
            SerialContent sc = (SerialContent)FolderUtil.loadFromFolder(uid);
            record = (T)SerialContent.deserialize(sc);
         }
         
         /*
          * Set the lock flag and persist the record file and txt store
          */
         record.setLockedBy(val);
         
         ts.setStoredText(NoteUtil.toStorageString(record));
         FolderUtil.saveToFolder(SerialContent.create(record), uid);

         /*
          * update the metadata record only when requested
          */
         if (updateMetadata) 
         {
            mi.update();
         }
         
         updated = true;
         
      } 
      catch (Exception e) 
      {
         logger.error(e.getMessage(), e);
      }
      
      return updated;
   }
}
