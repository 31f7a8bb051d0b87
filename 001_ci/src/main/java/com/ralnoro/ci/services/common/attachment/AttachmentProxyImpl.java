/*
 * Adapts the value-object attachment API to AttachmentService by converting each AttachmentVO and
 * AttachmentContentVO into the client Attachment and ContentDTO types and back. Each public method
 * converts its input if needed, makes one call on the wrapped service and converts any result. The
 * service owns all queueing and storage, so commit and rollback are passed straight through. The
 * conversions copy field by field in both directions, and content is converted only when present.
 */
package com.ralnoro.ci.services.common.attachment;

import com.ralnoro.ci.services.common.error.CIException;
import com.ralnoro.ci.services.common.session.SessionAware;
import com.ralnoro.svcs.attachments.client.Attachment;
import com.ralnoro.svcs.dav.client.ContentDTO;
import com.ralnoro.svcs.dav.client.ContentID;

import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;

public class AttachmentProxyImpl implements AttachmentProxy,
		SessionAware {

	private static Logger logger = Logger.getLogger(AttachmentService.class);

	/**
	 * Built directly in the constructor rather than looked up as a bean; its store client is
	 * AttachmentService's static field, so it uses whichever client was last set on any instance.
	 */
	private AttachmentService service;

	/**
	 * A failure here is logged and thrown.
	 */
	public AttachmentProxyImpl() { 
		try {
			this.service = new AttachmentService();
		} catch ( Exception e ) {
			logger.error("AttachmentProxyImpl had problem creating AttachmentService", e);
			e.printStackTrace();
			throw e;
		}
	}	
	
	/* (non-Javadoc)
	 * @see com.ralnoro.ci.services.common.attachment.AttachmentProxy#createAttachment(com.ralnoro.ci.services.common.attachment.AttachmentVO)
	 */
	public AttachmentVO createAttachment(AttachmentVO attachment) throws CIException {
		// The VO returned is rebuilt from the service's result, so it carries the id and url
		// assigned by the service plus any creator or creation time the service filled in.
		Attachment att=toAttachment(attachment);
		att = service.createAttachment(att);
		attachment =toAttachmentVO(att);
		return attachment;
	}

	/* (non-Javadoc)
	 * @see com.ralnoro.ci.services.common.attachment.AttachmentProxy#getAttachmentById(long)
	 */
	public AttachmentVO getAttachmentById(long id) throws CIException {
		Attachment att = service.getAttachmentById(id);
		AttachmentVO attVO = toAttachmentVO(att);
		return attVO;
	}

	/* (non-Javadoc)
	 * @see com.ralnoro.ci.services.common.attachment.AttachmentProxy#findAttachments(long, java.lang.String)
	 */
	public List<AttachmentVO> findAttachments(long objectTypeId, String objectId)
		throws CIException {
		List<AttachmentVO> response = new ArrayList<AttachmentVO>();
		// The service has already hidden control records, pending deletes and other users'
		// uncommitted creates, and sorted by creation time; this loop keeps that order. An empty
		// service result gives an empty list.
		List<Attachment> attachments = service.findAttachments(objectTypeId, objectId) ;
		for(Attachment att: attachments) {
			AttachmentVO attVO = toAttachmentVO(att);
			response.add(attVO);
		}
		return response;
	}

	/* (non-Javadoc)
	 * @see com.ralnoro.ci.services.common.attachment.AttachmentProxy#removeAttachment(com.ralnoro.ci.services.common.attachment.AttachmentVO)
	 */
	public void removeAttachment(AttachmentVO sciAttachment) throws CIException {
		// The service matches queued creates on object id and attachment id, so those fields must
		// be set in the VO for an uncommitted attachment to be discarded instead of queued for
		// deletion.
		Attachment attachment=toAttachment(sciAttachment);
		service.removeAttachment(attachment);
	}

	/* (non-Javadoc)
	 * @see com.ralnoro.ci.services.common.attachment.AttachmentProxy#removeAttachmentById(java.lang.Long)
	 */
	public void removeAttachmentById(Long attachmentId) throws CIException {
		service.removeAttachmentById(attachmentId);
	}

	/* (non-Javadoc)
	 * @see com.ralnoro.ci.services.common.attachment.AttachmentProxy#copyAttachments(java.lang.String, long, java.lang.String, long, java.lang.String)
	 */
	public void copyAttachments(String oldObjectId, long oldObjectType,
			String newObjectId, long newObjectType, String userId) 
		throws CIException {
		service.copyAttachments(oldObjectId, oldObjectType, newObjectId, newObjectType, userId);
		
	}
	
	/* (non-Javadoc)
	 * @see com.ralnoro.ci.services.common.attachment.AttachmentProxy#commit(java.lang.String)
	 */
	public void commit(String txKey) throws CIException {
		// txKey is matched against the object id of queued operations, so every pending change for
		// that object becomes final.
		service.commit(txKey);
	}

	/* (non-Javadoc)
	 * @see com.ralnoro.ci.services.common.attachment.AttachmentProxy#rollback(java.lang.String)
	 */
	public void rollback(String cacheKey) throws CIException {
		// As with commit, the key is an object id: uncommitted creates for that object are deleted
		// and its pending deletes are dropped.
		service.rollback(cacheKey);
		
	}

	/**
	 * Copies every VO field into a new client Attachment; the service's create path later replaces
	 * url, file name and path with generated values.
	 */
	private Attachment toAttachment(AttachmentVO attchment){
		Attachment att= new Attachment();
		att.setName(attchment.name);
		att.setObjectId(attchment.objectId);
		att.setObjectType(attchment.objectType);
		//TODO:Check whether the url has to be set
		if(attchment.url!=null&&attchment.url.length()>0){
			att.setUrl(attchment.url);
		}
		att.setId(attchment.id);
		att.setDescription(attchment.description);
		att.setType(attchment.type);
		att.setDocType(attchment.docType);
		att.setCreator(attchment.creator);
		att.setCreatedOn(attchment.createdOn);
		if(attchment.contentItem!=null){
			att.setContentItem(toContentDTO(attchment.contentItem));
		}
		return att;
	}

	/**
	 * The VO's plain id goes in as the untyped id of a new ContentID; toAttachmentContentVO reads
	 * it back the same way.
	 */
	private ContentDTO toContentDTO(AttachmentContentVO aContentVO){
		ContentID cID = new ContentID();
		cID.setUntypedId(aContentVO.id);
		ContentDTO aContent= new ContentDTO();
		aContent.setTypedId(cID);
		aContent.setSubID(aContentVO.subID);
		aContent.setType(aContentVO.type);
		aContent.setPath(aContentVO.path);
		aContent.setFileName(aContentVO.fileName);
		aContent.setDocType(aContentVO.docType);
		aContent.setContents(aContentVO.contents);
		return aContent;
	}
	private AttachmentVO toAttachmentVO(Attachment attachment) {
		AttachmentVO atVo= new AttachmentVO();
		atVo.id = attachment.getId();
		atVo.name = attachment.getName();
		atVo.description = attachment.getDescription();
		atVo.objectId = attachment.getObjectId();
		atVo.objectType = attachment.getObjectType();
		atVo.type = attachment.getType();
		atVo.docType = attachment.getDocType();
		atVo.url = attachment.getUrl();
		atVo.creator = attachment.getCreator();
		atVo.createdOn = attachment.getCreatedOn();
		if(attachment.getContentItem() != null)
		{
			atVo.contentItem = toAttachmentContentVO(attachment.getContentItem());
		}
		return atVo;
	}
	
	private AttachmentContentVO toAttachmentContentVO(ContentDTO content){
		AttachmentContentVO acVO=new AttachmentContentVO();
		// Content with no typed id leaves the VO id at its default.
		if(content.getTypedId()!=null){
			acVO.id = content.getTypedId().getUntypedId();
		}
		acVO.subID = content.getSubID();
		acVO.type = content.getType();
		acVO.path = content.getPath();
		acVO.fileName = content.getFileName();
		acVO.docType = content.getDocType();
		acVO.contents = content.getContents();
		return acVO;
		
	}

}
