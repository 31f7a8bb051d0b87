/*
 * Stores attachments for an object, given by a type number and an id, through a store client, and
 * layers a per-session transaction on top of it. Creates write to the store at once but are listed
 * in an OperationsQueue kept in the session cache, each paired with a hidden control record.
 * Deletes are only queued. commit(objectId) then performs queued deletes and drops control
 * records; rollback(objectId) deletes uncommitted creates and drops control records.
 * findAttachments filters by that state, and fixupAttachments repairs legacy text attachments
 * before most reads and writes.
 */
package com.ralnoro.ci.services.common.attachment;

import com.ralnoro.ci.services.common.ServiceContext;
import com.ralnoro.ci.services.common.error.Errors;
import com.ralnoro.ci.services.common.error.ServicesException;
import com.ralnoro.ci.services.common.persistence.IdGenerator;
import com.ralnoro.ci.services.common.persistence.UidGenerator;
import com.ralnoro.ci.services.common.session.SessionCache;
import com.ralnoro.ci.services.common.util.ContextHolder;
import com.ralnoro.svcs.attachments.client.Attachment;
import com.ralnoro.svcs.attachments.client.AttachmentServiceInterface;
import com.ralnoro.svcs.dav.client.ContentDTO;

import java.io.InputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;

import org.apache.log4j.Logger;

public class AttachmentService implements AttachmentInterface {

	private static Logger logger = Logger.getLogger(AttachmentService.class);

	/**
	 * Description that marks control records; findAttachments and fixupAttachments recognise them
	 * only by this value.
	 */
	private static final String UNCOMMITTED_DESC =
		"attachment.svc.uncommitted";

	/**
	 * Root of every generated path; see createPath.
	 */
	private static final String DAVPATH = "Collaboration/";

	private final IdGenerator idGen = new UidGenerator();

	/**
	 * Static, so the client passed to setAttachmentService on any instance is shared by all
	 * instances.
	 */
	private static AttachmentServiceInterface attachmentService;

	/**
	 * Session cache key under which the caller's OperationsQueue lives.
	 */
	static final String TRANS_KEY = "attachment.svc.tx.key";

	static String beanName;

	public static AttachmentInterface getService() {
		return (AttachmentInterface) ContextHolder.getBean(beanName);
	}

	public AttachmentServiceInterface getAttachmentService() {
		return attachmentService;
	}

	public void setAttachmentService(AttachmentServiceInterface asi) {
		attachmentService = asi;
	}

	/**
	 * This overload and the three below each wrap their input in a new ContentDTO and hand it to
	 * the private createAttachment that takes a ContentDTO.
	 */
	public Attachment createAttachment(long objType, String objId, InputStream is) {

		ContentDTO content = new ContentDTO();
		content.setContentsAsInputStream(is);

		return createAttachment(objType, objId, content);

	}

	public Attachment createAttachment(long objType, String objId, Serializable s) {

		ContentDTO content = new ContentDTO();
		content.setContentsAsSerializable(s);

		return createAttachment(objType, objId, content);
	}

	public Attachment createAttachment(long objType, String objId, byte[] bytes) {

		ContentDTO content = new ContentDTO();
		content.setContents(bytes);

		return createAttachment(objType, objId, content);
	}

	public Attachment createAttachment(long objType, String objId, String val) {

		ContentDTO content = new ContentDTO();
		content.setContentsAsString(val);

		return createAttachment(objType, objId, content);
	}
	
	public Attachment createAttachment(Attachment att)
	{
		return createAttachment(att, true);
	}
	
	/**
	 * validateExistingAttachments is false only when called from the text-attachment repair, which
	 * must not start a second repair.
	 */
	private Attachment createAttachment(Attachment att, boolean validateExistingAttachments)
	{
		try {
			if (validateExistingAttachments) {
				fixupAttachments(att.getObjectType(), att.getObjectId());
			}
			
			// A fresh generated name becomes the file name and last url segment, e.g. path
			// "Collaboration/7_A1" and name N give url "Collaboration/7_A1/N", replacing any url
			// the caller set.
			String name =  idGen.createId();
			String path = createPath(att.getObjectType(), att.getObjectId());

			ContentDTO content = att.getContentItem();
			if(content!=null){
				content.setFileName(name);
				content.setPath(path);
			}
			att.setUrl(path + '/' + name);
			// Caller-supplied creation time and creator are kept, which lets copies and repaired
			// attachments keep theirs.
			if(att.getCreatedOn() == null){
				att.setCreatedOn(new Date(System.currentTimeMillis()));
			}
			if(att.getCreator()==null){
				att.setCreator(ServiceContext.get().getUserDisplayName());
			}
			// The attachment is stored now; the queued create and its control record are what let
			// rollback delete it and findAttachments hide it from other users.
			att.setId(getAttachmentService().create(att));

			OperationsQueue oq = getOperationsQueue();
			oq.addCreate(att, createControlRecord(att));
			// The queue is written back to the session cache after each change so the cache holds
			// the updated queue.
			SessionCache.put(TRANS_KEY, oq);
		} catch (Exception e) {
			exceptionHandler(e);
		}
		return att;
		
	}

	public void removeAttachments(long objectType, String objectId){
		List<Attachment> attachments = findAttachments(objectType, objectId);
		if(attachments!=null&&attachments.size()>0){
			for(Attachment att:attachments){
				removeAttachment(att, true);
			}
		}

	}

	/**
	 * An id the store does not return is ignored; other failures go through exceptionHandler.
	 */
	public void removeAttachmentById(Long attachmentId){
		try {
			Attachment att = getAttachmentById(attachmentId);
			if(att!=null){
				removeAttachment(att, true);
			}
		} catch (Exception e) {
			exceptionHandler(e);
		}
	}

	public void removeAttachment(Attachment attachment){
		removeAttachment(attachment, true);
	}
	
	protected void removeAttachment(Attachment attachment, boolean validateExistingAttachments){
		try {
			if (validateExistingAttachments) {
				List<Attachment> current = fixupAttachments(attachment.getObjectType(), attachment.getObjectId());
				// The replacement copy keeps name and creation time, which is what this search
				// matches on.
				if (getAttachmentById(attachment.getId()) == null) {
					// the repair replaced the legacy text attachment with a copy under a new id
					for (Attachment a : current) {
						if (a.getName().equals(attachment.getName()) && a.getCreatedOn().equals(attachment.getCreatedOn())) {
							attachment = a;
						}
					}
				}
			}
			
			OperationsQueue oq = getOperationsQueue();

			ListIterator<AttachmentOperation> i = oq.iterator();
			while (i.hasNext()) {
				AttachmentOperation op = i.next();

				// A create still in the queue for this object and id means the attachment was
				// never committed, so it is deleted at once instead of being queued for deletion.
				if (op.isCreate() &&
					attachment.getObjectId().equals(op.objectId) &&
					attachment.getId() == op.attachmentId.longValue()) {
					// if it was an uncommitted attachment, remove from queue, delete
					// from dav and we're done, no need to remember for final delete
					i.remove(); 

					SessionCache.put(TRANS_KEY, oq); 

					// dav
					sasDelete(op.attachmentId);

					// control
					Long control = oq.removeControlRecord(attachment.getId());
					if (control != null) {
						sasDelete(control);
					}
					return;
				}
			}

			// A committed attachment is only queued for deletion with its own control record; it
			// stays in the store until commit.
			oq.addDelete(attachment, createControlRecord(attachment));
			SessionCache.put(TRANS_KEY, oq);

		} catch (Exception e) {
			exceptionHandler(e);
		}

	}

	/**
	 * Only operations for objectId are touched; for a queued delete the attachment itself stays
	 * and only the queue entry and control record go.
	 */
	public void rollback(String objectId){

		try {
			OperationsQueue oq = getOperationsQueue();

			ListIterator<AttachmentOperation> i = oq.iterator();
			while (i.hasNext()) {
				AttachmentOperation attOp = i.next();
				if (attOp.objectId.equals(objectId)) {
					i.remove();

					// remove dav attachment
					if (attOp.isCreate()) {
						sasDelete(attOp.attachmentId);
					}

					// remove control attachment
					Long control = oq.removeControlRecord(attOp.attachmentId);
					if (control != null) {
						sasDelete(control);
					}
				}
			}

			SessionCache.put(TRANS_KEY, oq);

		} catch (Exception e) {
			exceptionHandler(e);
		}
	}


	/**
	 * Queued creates need nothing more than losing their control record; queued deletes are
	 * carried out here.
	 */
	public void commit(String objectId){
		AttachmentOperation attOp = null;
		try {
			OperationsQueue oq = getOperationsQueue();

			ListIterator<AttachmentOperation> i = oq.iterator();
			while (i.hasNext()) {
				attOp = i.next();
				if (objectId.equals(attOp.objectId)) {
					// remove from the queue
					i.remove();

					// remove dav attachment
					if (attOp.delete) {
						sasDelete(attOp.attachmentId);
					}

					// remove control attachment
					Long controlId = oq.removeControlRecord(attOp.attachmentId);
					if (controlId != null) {
						sasDelete(controlId);
					}
				}
			}

			SessionCache.put(TRANS_KEY, oq);

		} catch (Exception e) {
			// attOp holds the last operation reached, which is the one being processed when the
			// failure occurred.
			if (attOp != null) {
				logger.error("Failure executing \n" + attOp.toString());
			}
			exceptionHandler(e);
		}
	}
	
	/**
	 * Returns a map from each source attachment id to its copy's new id. Copies are built first,
	 * pending operations on the source are rolled back, then the copies are created and committed
	 * under newObjId.
	 */
	public Map<Long, Long> copyAttachments(String oldObjId, long oldObjType, String newObjId, long newObjType, String userId) 
	{
		Map<Long, Long> result = new HashMap<Long, Long>();
		
		Map<String, Long> newAttachmentUrlToOldAttachmentId = new HashMap<String, Long>();
		List<Attachment> oldAttachments = findAttachments(oldObjType, oldObjId);
		List<Attachment> newAttachments = new ArrayList<Attachment>();
		
        for (Attachment oldAttach : oldAttachments ) {
        	
        	OperationsQueue oq = getOperationsQueue();
    		AttachmentOperation op = oq.findOperation(oldAttach);
    		// Attachments with a pending delete are left out of the copy.
    		if(op != null && op.delete) {
    			// ignore soft delete
    			continue;
    		}
    		
        	String attachName = idGen.createId();
                	
        	// Reloaded from the store so the copy gets the full contents rather than what the
        	// listing returned.
        	Attachment loadedAtt = getAttachmentService().getByIdForceRefresh(oldAttach.getId());
            String urlPath = createPath(newObjType, newObjId);
            String url = urlPath + '/' + attachName;
            Attachment attach = new Attachment(loadedAtt.getName(), newObjId, newObjType, url);
            attach.setCreatedOn(new Date());
            attach.setType(loadedAtt.getType());
            attach.setDocType(loadedAtt.getDocType());
            // Applies the same .txt to text/plain correction that fixupAttachments makes to stored
            // attachments.
            if (attach.getName().endsWith(".txt") && attach.getDocType().equals(".txt")) {
				logger.info("Replacing docType for newly copied attachment "
						+ attach.getName() + " with id " + attach.getId()
						+ " for object " + attach.getObjectId());
				attach.setDocType("text/plain");
            }
            attach.setCreator(userId);
            
            ContentDTO content = attach.getContentItem();
            ContentDTO oldContent = loadedAtt.getContentItem();
            content.setContents(oldContent.getContents());
            content.setDocType(oldContent.getDocType());
            content.setType(oldContent.getType());
            content.setFileName(attachName);
            
            newAttachmentUrlToOldAttachmentId.put(attach.getUrl(), oldAttach.getId());
            newAttachments.add(attach);
         }
        
        // discard pending operations on the source object before creating the copies
        rollback(oldObjId);
        
        for (Attachment attach : newAttachments) {
        	// Looked up before createAttachment, which replaces the url with one built from a new
        	// generated name.
        	Long oldAttachmentId = newAttachmentUrlToOldAttachmentId.get(attach.getUrl());
        	Attachment createdAttachment = createAttachment(attach);
        	result.put(oldAttachmentId, createdAttachment.getId());
        }
        // Commits the copies so their control records are removed and they become visible to
        // everyone.
        commit(newObjId);
        
        return result;
	}

	/**
	 * Runs the text repair, then hides control records, uncommitted creates made under another
	 * shared key and queued deletes, and sorts the rest by creation time.
	 */
	public List<Attachment> findAttachments(long objectType, String objectId){


        List<Attachment> attachments = fixupAttachments(objectType, objectId); 

		ListIterator<Attachment> i = attachments.listIterator();

		OperationsQueue oq = getOperationsQueue();

		List<Long> hidden = new ArrayList<Long>();

		while (i.hasNext()) {
			Attachment att = i.next();

			// control attachments are never shown; their targets only to the creator
			if (UNCOMMITTED_DESC.equals(att.getDescription())) {
				hidden.add(att.getId()); // hide control attachments
				// A control record's name is the id of the attachment it guards, as written by
				// createControlRecord.
				Long target = Long.parseLong(att.getName());

				try {
					if (!ServiceContext.get().getSharedKey().equals(att.getCreator())) {
						// let only the creator of a new uncommitted record
						// see their own records
						hidden.add(target);
					}
				} catch (Exception e) {
					// If the shared key cannot be read, only the control record is hidden and its
					// target stays visible.
					logger.error(e.getMessage(), e);
				}
				continue;
			}

			// hide non-committed removes
			AttachmentOperation op = oq.findOperation(att);
			if (op != null&&op.delete) {
				hidden.add(att.getId());
			}
		}

		// Remove the hidden ones
		i = attachments.listIterator();
		// Removal happens in a second pass because a control record can hide a target that the
		// first pass has already gone past.
		while (i.hasNext()) {
			Attachment att = i.next();
			if (hidden.contains(att.getId())) {
				i.remove();
			}
		}

        if (!attachments.isEmpty()) {
        	// sort in chronological order of creation
        	Collections.sort(attachments, new Comparator<Attachment>() {

				@Override
				public int compare(Attachment at1, Attachment at2) {
					// Ascending order, so the earliest created attachment comes first.
					return at1.getCreatedOn().compareTo(at2.getCreatedOn());
				}
        		
        	});
        }

		return attachments;

	}


	public Attachment getAttachmentById(long id){
		return getAttachmentService().getById(id);
	}

	AttachmentServiceInterface getSasService() {
		//This code looks to just return the internal instance of AttachmentServiceInterface this class has
		final AttachmentService as = (AttachmentService) getService();
		return as.getAttachmentService();
	}

	/**
	 * Unlike the public create path, creation time and creator are always set to now and the
	 * current user, and the repair's result is not used.
	 */
	private Attachment createAttachment(long objType, String objId, ContentDTO dto) {
		fixupAttachments(objType, objId);
		
		Attachment att = null;

		try {

			String name =  idGen.createId();
			String path = createPath(objType, objId);
			String url = path + '/' + name;
			att = new Attachment(name, objId, objType, url);
			att.setContentItem(dto);

			ContentDTO content = att.getContentItem();
			content.setFileName(name);
			content.setPath(path);
			att.setUrl(path + '/' + name);
			att.setCreatedOn(new Date(System.currentTimeMillis()));
			att.setCreator(ServiceContext.get().getUserDisplayName());
			att.setId(getAttachmentService().create(att));

			OperationsQueue oq = getOperationsQueue();
			oq.addCreate(att, createControlRecord(att));
			SessionCache.put(TRANS_KEY, oq);

		} catch (Exception e) {

			exceptionHandler(e);
		}

		return att;
	}


	/**
	 * A ServicesException is rethrown as is; any other exception is wrapped as a general error by
	 * logAndThrow.
	 */
	private void exceptionHandler(Exception e) {

		logger.error(e.getMessage(), e);
		if (e instanceof ServicesException) {

			throw (ServicesException) e;
		}

		ServicesException.logAndThrow(Errors.generalError(e));

	}

	/**
	 * Builds the queue on first use in a session from the current shared key and user display
	 * name, and caches it at once.
	 */
	private OperationsQueue getOperationsQueue(){
		try {
			OperationsQueue oq = (OperationsQueue) SessionCache.get(TRANS_KEY);
			if (oq == null) {
				oq = new OperationsQueue(ServiceContext.get().getSharedKey(),ServiceContext.get().getUserDisplayName());
				SessionCache.put(TRANS_KEY, oq);
			}

			return oq;

		} catch (Exception e) {
			ServicesException.logAndThrow(Errors.attachmentServiceCreateFailure(e));
			return null;
		}
	}


	/**
	 * Stores a record named by the target's id, e.g. attachment 42 gives a control named "42",
	 * with the session's shared key as creator and the marker description.
	 */
	private Long createControlRecord(Attachment att) {
		try {
			String name = String.valueOf(att.getId());
			Attachment control = new Attachment(name, att.getObjectId(), att.getObjectType(), att.getUrl());
			control.setCreator(ServiceContext.get().getSharedKey());
			control.setDescription(UNCOMMITTED_DESC);
			return getAttachmentService().create(control);

		} catch (Exception e) {
			exceptionHandler(e);
		}

		// ideally we'd never get here
		return null;
	}


	/**
	 * Store delete failures are only logged, so commit and rollback go on with the remaining
	 * operations.
	 */
	private void sasDelete(long attachmentId){

		try {
			getAttachmentService().delete(attachmentId);
		} catch (Exception e) {
			logger.error(e.getMessage(), e);
		}
	}


	/**
	 * For type 7 and id "A1" the path is "Collaboration/7_A1".
	 */
	private String createPath(Long objType, String objId) {
		return DAVPATH +objType+'_'+objId;
	}

	/**
	 * Each attachment whose name ends in .txt and whose doc type is exactly ".txt" is replaced by
	 * a text/plain copy.
	 */
	private List<Attachment> fixupAttachments(Long objectType, String objectId) {
		
		List<Attachment> attachments = getAttachmentService().find(objectType, objectId);
		
		boolean uncommittedChangesExist = false;
		for (Attachment attachment : attachments) {
			if (UNCOMMITTED_DESC.equals(attachment.getDescription())) {
				uncommittedChangesExist = true;
			}
		}
		
		// The repair commits everything queued for the object, so it runs only when the store
		// holds no control records for it.
		if (!uncommittedChangesExist) {
			List<Long> attachmentsToFixup = new ArrayList<Long>();
			for (Attachment attachment : attachments) {
				if (attachment.getName().endsWith(".txt") && attachment.getDocType().equals(".txt")) {				
					logger.info("Replacing docType for attachment "
							+ attachment.getName() + " with id " + attachment.getId()
							+ " for object " + attachment.getObjectId());
					attachmentsToFixup.add(attachment.getId());
				}
			}
			
			if (! attachmentsToFixup.isEmpty()) {
				updateDocTypeForTextAttachments(attachmentsToFixup);

				// Read again because the repair gave the replaced attachments new ids.
				attachments = getAttachmentService().find(objectType, objectId);
			}
		}
		
		return attachments;
	}
	
	
	/**
	 * Callers pass a non-empty list whose ids all came from one find, so every id belongs to the
	 * same object.
	 */
	private void updateDocTypeForTextAttachments(List<Long> attachmentIDs) {
		// Each attachment is replaced by a copy with the corrected doc type,
		// and the changes are committed directly.
		String objectId = null;
		for (Long attachmentId : attachmentIDs) {			
			Attachment fullAttachment = getAttachmentById(attachmentId);
			objectId = fullAttachment.getObjectId();
			
			Attachment newAttachment = new Attachment(fullAttachment.getName(), fullAttachment.getObjectId(), fullAttachment.getObjectType(), fullAttachment.getUrl());
			newAttachment.setDescription(fullAttachment.getDescription());
			newAttachment.setType(fullAttachment.getType());
			newAttachment.setDocType("text/plain");
			newAttachment.setContentItem(fullAttachment.getContentItem());
			newAttachment.setCreator(fullAttachment.getCreator());
			newAttachment.setCreatedOn(fullAttachment.getCreatedOn());
						
			// Passing false stops create and remove from calling fixupAttachments, which would
			// start this repair again.
			createAttachment(newAttachment, false);
			removeAttachment(fullAttachment, false);			
		}
		
		// objectId is from the last attachment; the commit makes each queued copy and deletion
		// final.
		commit(objectId);
	}

}
