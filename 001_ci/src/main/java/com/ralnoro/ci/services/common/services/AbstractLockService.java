/*
 * Manages edit locks on metadata objects by storing each lock as a note (a TextStore) attached to
 * the locked object, named after the service's lock name and described by the locked object's id.
 * Subclasses decide how a lock's fields are turned into the note's stored text and back, and which
 * Lock type is built from them. A lock request first looks for an active lock by id; if none is
 * found it writes a new note, and if the same owner already holds it the request succeeds without
 * writing. Unlocking, listing and releasing all locks find notes by the lock name. Most failures
 * are logged and reported as false, null or an empty result rather than thrown.
 */
package com.ralnoro.ci.services.common.services;

import com.ralnoro.ci.services.common.ServiceContext;
import com.ralnoro.ci.services.common.bctx.BcUtil;
import com.ralnoro.ci.services.common.persistence.Errors;
import com.ralnoro.ci.services.common.persistence.PersistenceException;
import com.ralnoro.ci.services.common.persistence.repository.OmrQuery;
import com.ralnoro.ci.services.common.persistence.repository.OmrUtil;
import com.ralnoro.ci.services.common.persistence.search.IdSearch;
import com.ralnoro.ci.services.common.util.ReflectionUtil;
import com.ralnoro.metadata.remote.Root;
import com.ralnoro.metadata.remote.TextStore;
import com.ralnoro.services.information.OMIRepositoryInterface;
import com.ralnoro.services.information.metadata.MetadataInterface;
import com.ralnoro.services.information.metadata.TextStoreInterface;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

public abstract class AbstractLockService implements LockService<MetadataInterface>
{ 
	private static Logger logger = Logger.getLogger( LockServiceImpl.class );
	private static final String MAMETADATA = "MAMetadata";
    private static final String TEXT_STORE = "TextStore";
	//Global Selects
	private static String SELECT_ALL_LOCKS = "<xmlselect search=\"TextStore[@Name='@LOCKNAME']\"/>";
	private static String SELECT_ONE_LOCK = "<xmlselect search=\"TextStore[@Desc='@UID']\"/>";
	
	protected String serviceName;
	protected String lockName;
	
	/**
	 * Defaults the service name to "CS", so the lock notes are named "CS Lock".
	 */
	protected AbstractLockService() {
		this( "CS" );
	}
	
	protected AbstractLockService( String lockServiceName ) {
		this.serviceName = lockServiceName;
		// The lock name is the service name plus " Lock", for example "Deploy" gives "Deploy
		// Lock". Every note this service writes, lists, unlocks or releases is matched on this
		// name.
		this.lockName = lockServiceName + " Lock";
	}
	
	public String getServiceName() { return this.serviceName; }
	
	//create a new un-persisted Lock based on the service that's calling.
	//the SessionId is evaluated and stored 
	public Lock createLockInfo( String metadataType, String uid, String lockType  ) {
		LockImpl lock = null;
		if ( ServiceContext.isAvailable() ) {
			try {
				String user = ServiceContext.get().getUserContext().getName();
				String userDisplayName = ServiceContext.get().getUserDisplayName();
				String sessId = ServiceContext.get().getSessionId();
				lock = new LockImpl( serviceName, uid, sessId, user, userDisplayName );
				String bcName = BcUtil.getSessionBcName();
				lock.setBusinessContext( bcName );
				lock.setLockedEntityType( metadataType );
				lockType = ( lockType == null) ? "client" : lockType;
				lock.setLockType(lockType);
			} catch (Exception e) {
				//infrastructure error so throw PersistenceException ( runtime)
				PersistenceException.rethrow(e, true);
			}
		} else {
			PersistenceException.logAndThrow(Errors.noActiveSession());
		}
		return lock;
	}
	
	//lock and return success. flag -> persist the lock
	public Boolean lock( MetadataInterface entity, String uid, Boolean flag ) {
		// Returns false when the entity lacks WriteMetadata or when any step throws. The exception
		// is logged, not passed on.
		try {
			if (entity.isAuthorized( "WriteMetadata" ) ) {
				LockImpl lock = (LockImpl) createLockInfo( entity.getType(), uid, null );
				lock.setDisplayName( entity.getName() );
				lock.setFolder(OmrUtil.getFolderUrl(entity) );
				String bcName = BcUtil.getSessionBcName();
				// createLockInfo has already set the session business context, so this sets it
				// again only when the session has one.
				if (bcName != null)
					lock.setBusinessContext(bcName);
				lock.setPersistent( flag );
				lock.setLockedEntityType(entity.getType());
				return lock( entity, lock );
			}
		} catch (Exception e) {
			logger.error(e.getMessage(), e);
		}
		return false;
	}
	
	
	
	/**
	 * A lock that already exists counts as held only when both its owner and its locked id equal
	 * those of the new lock; a lock held by anyone else leaves the result false. With no active
	 * lock, a new note is written only for a non-null entity, so a null entity gives false.
	 */
	public Boolean lock( MetadataInterface entity, Lock lock ) {
		boolean locked = false;
		try {
			Lock currentLock = getActiveLock( lock.getLockedId() );
			if ( currentLock != null ) { 
				if ( lock.getLockOwner().equals( currentLock.getLockOwner() ) &&
					 lock.getLockedId().equals( currentLock.getLockedId() ) ) {
					locked = true;
				} else {
					// already locked by someone else
				}
			} else {
				//this means no active lock
				if ( entity != null ) {
					locked = setNewMetadataLock( entity, lock );
				}
			}
		} catch (Exception e) {
			logger.error(e.getMessage(), e);
		}
		return locked;
	}
	
	
	/**
	 * Starts true, so a missing entity or an entity without a lock note both count as unlocked. A
	 * failure after the note is found leaves it false.
	 */
	public Boolean unlock( String metadataType, String uid ) {	
		Boolean unlocked = true;
		try {
			MetadataInterface mi = loadEntity(metadataType, uid );
			if ( mi != null ) {
				// Refreshes before reading the notes so the search sees notes stored since the
				// entity was loaded.
				mi.refresh();  
				Root entity     = (Root) mi.getRepositoryEntity();
				List<TextStore> notes = entity.getNotes();
				int lockIndex = -1;
				int notesSize = notes.size();
				TextStore currentLock = null;
				for (int i = 0; i < notesSize; i++) {
					TextStore note = notes.get(i);
					// Only the first note whose name matches the lock name, ignoring case, is
					// removed.
					if ( this.lockName.equalsIgnoreCase( note.getName() ) ) {
						currentLock = note;
						lockIndex = i;
						break;
					}
				}
				if (currentLock != null ) {
					unlocked = false;
					// The note is removed from the entity's notes list and deleted, and then
					// update() stores the changed entity.
					notes.remove(lockIndex);
					currentLock.delete();
				} else {
					return unlocked;
				}
				mi.update();
				unlocked = true;
				
			} 
		} catch ( Exception e ) {
			logger.error(e.getMessage(), e);
		}
		
		return unlocked;
	}
	
	
	
	/**
	 * Returns an empty list when there is no metadata server or on any error. Notes whose text
	 * decodes to null are skipped. Each lock's folder is set to the path of the locked object's
	 * parent, when that object and its parent can be loaded.
	 */
	public List<Lock> showLocks() {		
		List<Lock> results = new ArrayList<>();
		try {
			if ( ServiceContext.get().getMetadataServer() != null ) {
				String xml = SELECT_ALL_LOCKS.replace("@LOCKNAME", searchValue( this.lockName ) );
				OmrQuery<TextStoreInterface> query = new OmrQuery<>(xml);
				List<TextStoreInterface> locks = query.findAll();
				if ( locks != null && locks.size() > 0 ) {
					for (TextStoreInterface ts : locks ) {
						Map<String, ?> props = decodeStorageString( ts.getText() );
						if (props != null ) {
							Lock li = createNewLock(props );
							MetadataInterface mi = loadMetadata( li.getLockedEntityType(), li.getLockedId() );
							if ( mi != null && mi.getParent() != null ) {
								li.setFolder( mi.getParent().getPath() );
							}
							
							results.add(li);
						}
					}
				}
			}
		} catch ( Exception e) {
			logger.error(e.getMessage(), e);
		}
		return results;
	}
	
	/**
	 * Finds the note whose Desc equals the id, which setNewMetadataLock writes. It fills a
	 * LockImpl from the decoded fields by reflection. Returns null when there is no match, when
	 * the text decodes to null, or on error.
	 */
	public Lock getActiveLock( String uid ) {
		Lock lock = null;
		try {
			if ( lock == null ) {
				String xml = SELECT_ONE_LOCK.replace("@UID", searchValue( uid ) );
				OmrQuery<TextStoreInterface> query = new OmrQuery<>(xml);
				TextStoreInterface ts = query.findOne();
				if ( ts != null ) { 
					Map<String, ?> p = decodeStorageString(ts.getText() );
					if ( p != null ) {
						LockImpl lockImpl = new LockImpl();
						ReflectionUtil.setFieldValues( lockImpl, (Map) p, true );
						lock = lockImpl;
					}
				}
			} 
		} catch ( Exception e ) {
			logger.error(e.getMessage(), e);
		}
		return lock;
	}
	
	
	/**
	 * Deletes every note carrying this service's lock name, across all objects. Errors are only
	 * logged.
	 */
	public void releaseAllLocks() {
		try {
			String xml = SELECT_ALL_LOCKS.replace("@LOCKNAME", searchValue( this.lockName ) );
			OmrQuery<TextStoreInterface> query = new OmrQuery<>(xml);
			List<TextStoreInterface> locks = query.findAll();
			if ( locks != null && locks.size() > 0 ) {
				for ( TextStoreInterface ts : locks ) {
					ts.update();
					ts.delete();
				}
			}
		} catch ( Exception e) {
			logger.error(e.getMessage(), e);
		}
		
	}
	
	//------------------------------
	//abstract methods 
	
	//factory method to create a subclass Lock Implementation
	protected abstract Lock createNewLock( Map<String, ?> props );
	
	/**
	 * Returning null marks the stored text as not decodable. showLocks and getActiveLock then skip
	 * that note.
	 */
	protected abstract Map<String, ?> decodeStorageString( String storageString );
	
	protected abstract String encodeStorageString( Map<String, ?> map );
	
	protected abstract boolean canDecode( String storageString );
	
	//encodes a value for use as a quoted literal inside an xmlselect search attribute
	private static String searchValue( String value ) {
		if ( value.indexOf( '\'' ) >= 0 ) {
			throw new IllegalArgumentException( "Invalid search value: " + value );
		}
		StringBuilder sb = new StringBuilder( value.length() );
		for ( char c : value.toCharArray() ) {
			switch ( c ) {
				case '&': sb.append( "&amp;" ); break;
				case '<': sb.append( "&lt;" ); break;
				case '>': sb.append( "&gt;" ); break;
				case '"': sb.append( "&quot;" ); break;
				default: sb.append( c );
			}
		}
		return sb.toString();
	}
	
	
	
	/**
	 * Returns the first match of the id search, or null when nothing is found or the search fails.
	 */
	protected MetadataInterface loadMetadata( String type, String uid ) {
		try {
			IdSearch search = new IdSearch(type, uid );
			List<MetadataInterface> mis = search.execute( true );
			if ( mis != null && mis.size() > 0 ) {
				return mis.get( 0 );
			}
		} catch (Exception e) {
			logger.error(e.getMessage(), e);
		}
		return null;
	}
	
	
	protected Lock createLock( MetadataInterface entity, String uid ) throws Exception {
    	LockImpl lock = (LockImpl) createLockInfo( entity.getType(), uid, null );
		lock.setDisplayName( entity.getName() );
		lock.setFolder( OmrUtil.getFolderUrl( entity) );
		return lock;
    }

    
    //store the lock as a new note on the metadata; returns success
	protected boolean setNewMetadataLock( MetadataInterface mi, Lock lock ) {
		boolean locked = false;
		try {
			if ( mi.isAuthorized( "WriteMetadata")) {
				Root entity = (Root) mi.getRepositoryEntity();
				Map<String, ?> lockProps = ReflectionUtil.asMap( lock );
				//encode the lock fields for storage
				String storedText = encodeStorageString( lockProps );
				TextStore ts = newTextStore( mi, storedText );
				ts.setName( this.lockName );
				ts.setDesc(lock.getLockedId() );
				//add the new note to the Collection
				entity.getNotes().add(ts);
				mi.update();
				mi.refresh();
				locked = true;
			}			
		} catch (Exception e) {
			logger.error(e.getMessage(), e);
		}
		return locked;
	}
	
	
	
	
	
	//helper method to create a Note.
	protected TextStore newTextStore( MetadataInterface mi, String storedText ) throws Exception {
		// Returns null when the entity lacks WriteMetadata. The note's role and type are both set
		// to "MAMetadata".
		if ( mi.isAuthorized("WriteMetadata" ) ) {
			OMIRepositoryInterface omr =  (OMIRepositoryInterface) mi.getRepository();
			TextStore ts = (TextStore) omr.createMetadata( lockName, TEXT_STORE);
			ts.setTextRole( MAMETADATA );
			ts.setTextType( MAMETADATA );
			ts.setStoredText( storedText );
			return ts;
		}
		return null;
	}
	
	
	protected MetadataInterface loadEntity( String mdType, String uid ) {
		try {
			IdSearch search = new IdSearch(mdType, uid );
			List<MetadataInterface> mis = search.execute( true );
			if ( mis != null && mis.size() > 0 ) {
				return mis.get( 0 );
			}
		} catch (Exception e) {
			logger.error(e.getMessage(), e);
		}
		return null;
	} 
	
	@Override
	public int hashCode() {
		// Hashes only the service name, matching equals, so services with the same name and class
		// hash alike.
		final int prime = 31;
		int result = 1;
		result = prime * result
				+ ((serviceName == null) ? 0 : serviceName.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		AbstractLockService other = (AbstractLockService) obj;
		if (serviceName == null) {
			if (other.serviceName != null)
				return false;
		} else if (!serviceName.equals(other.serviceName))
			return false;
		return true;
	}
}
