/*
 * Takes AttachmentProxyImpl through create, find, remove, rollback, commit and copy on one
 * campaign object. At each step it compares what the current session sees with what a second
 * session sees. namesInAnotherSession swaps in a security context under another shared key and
 * lists the names. It then restores both the security and the service context in finally, so the
 * test carries on in the session that holds the pending changes. The object id includes
 * System.nanoTime, so each run starts from an object with no attachments.
 */
package com.ralnoro.ci.services.common.attachment;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ralnoro.ci.services.common.BootStrap;
import com.ralnoro.ci.services.common.ServiceContext;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.springframework.security.authentication.TestingAuthenticationToken;
import org.springframework.security.core.context.SecurityContext;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.security.core.context.SecurityContextImpl;

/**
 * Attachments of objects through the client's proxy: changes wait in the session until the
 * object's commit, and only their session sees them until then.
 */
class AttachmentTest {
    private final AttachmentProxyImpl proxy = new AttachmentProxyImpl();

    private static AttachmentVO attachment(String name, String objectId, String text) {
        AttachmentVO vo = new AttachmentVO();
        vo.name = name;
        vo.objectId = objectId;
        // Object type 3 is used throughout, and findAttachments and copyAttachments are given the
        // same type.
        vo.objectType = 3;
        vo.docType = "text/plain";
        vo.contentItem = new AttachmentContentVO();
        vo.contentItem.contents = text.getBytes(StandardCharsets.UTF_8);
        return vo;
    }

    private List<String> names(String objectId) throws Exception {
        List<String> names = new ArrayList<>();
        // Names are returned in the proxy's order; the test expects creation order, brief before
        // budget.
        for (AttachmentVO vo : proxy.findAttachments(3, objectId)) {
            names.add(vo.name);
        }
        return names;
    }

    private List<String> namesInAnotherSession(String objectId) throws Exception {
        SecurityContext mine = SecurityContextHolder.getContext();
        // Read before the switch so that the same instance can be set back afterwards.
        ServiceContext myContext = ServiceContext.get();
        SecurityContextHolder.setContext(new SecurityContextImpl(new TestingAuthenticationToken("webanalyst", "another session")));
        try {
            return names(objectId);
        } finally {
            SecurityContextHolder.setContext(mine);
            // Resetting the service context as well as the security context returns to the session
            // that holds the uncommitted changes.
            ServiceContext.set(myContext);
        }
    }

    @Test
    void createFindRemoveRollBackCommitAndCopy() throws Exception {
        // Started here because this class has no @BeforeAll; init must not return null.
        assertNotNull(BootStrap.init("classpath:spring-config/ci-services-bootstrap-context.xml", "classpath:env.properties"));
        String campaign = "C" + System.nanoTime();
        AttachmentVO brief = proxy.createAttachment(attachment("brief.txt", campaign, "Spring sale brief"));
        Thread.sleep(5);
        AttachmentVO budget = proxy.createAttachment(attachment("budget.txt", campaign, "12000"));
        // The URL begins with Collaboration/, then the object type, an underscore and the object
        // id.
        assertTrue(brief.url.startsWith("Collaboration/3_" + campaign + "/"), brief.url);
        assertEquals(List.of("brief.txt", "budget.txt"), names(campaign));
        // Before the commit, the other session sees none of the new attachments.
        assertEquals(List.of(), namesInAnotherSession(campaign));

        proxy.commit(campaign);
        assertEquals(List.of("brief.txt", "budget.txt"), namesInAnotherSession(campaign));

        proxy.removeAttachment(budget);
        assertEquals(List.of("brief.txt"), names(campaign));
        // The remove is still pending: this session no longer sees budget, and the other session
        // does not see it either, because it is held back while it is being changed.
        assertEquals(List.of("brief.txt"), namesInAnotherSession(campaign), "an attachment being changed is held back");
        proxy.rollback(campaign);
        // Rollback discards the pending remove, so budget is back for this session.
        assertEquals(List.of("brief.txt", "budget.txt"), names(campaign));
        proxy.removeAttachmentById(budget.id);
        proxy.commit(campaign);
        assertEquals(List.of("brief.txt"), namesInAnotherSession(campaign));
        // After the commit, the removed attachment is gone from storage, not only hidden.
        assertNull(new AttachmentService().getAttachmentById(budget.id));

        AttachmentVO draft = proxy.createAttachment(attachment("draft.txt", campaign, "draft"));
        proxy.removeAttachment(draft);
        // draft was never committed, so removing it deletes it at once without a commit.
        assertNull(new AttachmentService().getAttachmentById(draft.id), "an uncommitted attachment goes at once");

        // a legacy text attachment is repaired under a new id when it is removed, and the copy goes
        AttachmentVO legacy = attachment("notes.txt", campaign, "notes");
        // A docType of .txt in place of a media type marks the legacy form.
        legacy.docType = ".txt";
        legacy = proxy.createAttachment(legacy);
        proxy.commit(campaign);
        proxy.removeAttachmentById(legacy.id);
        proxy.commit(campaign);
        assertEquals(List.of("brief.txt"), namesInAnotherSession(campaign));

        String copy = campaign + "-copy";
        // Only brief is left to copy; it arrives under the new object with its content unchanged,
        // and another session sees it without a commit.
        proxy.copyAttachments(campaign, 3, copy, 3, "webanalyst");
        List<AttachmentVO> copied = proxy.findAttachments(3, copy);
        assertEquals(1, copied.size());
        assertEquals("brief.txt", copied.get(0).name);
        assertArrayEquals("Spring sale brief".getBytes(StandardCharsets.UTF_8),
                proxy.getAttachmentById(copied.get(0).id).contentItem.contents);
        assertEquals(List.of("brief.txt"), namesInAnotherSession(copy));
    }
}
