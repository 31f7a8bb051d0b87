package com.ralnoro.ci.services.common.bctx;

import java.util.ArrayList;
import java.util.List;

/**
 * Prepares a business context from a client for saving.
 */
public class BusinessContextVOWrapper {
    private final BusinessContextVO bcvo;

    public BusinessContextVOWrapper(BusinessContextVO bcvo) {
        this.bcvo = bcvo;
    }

    /**
     * Merges the notifications that match one another into one each, and sorts them.
     */
    public void normalizeNotificationLists() {
        List<CINotificationVO> merged = new ArrayList<CINotificationVO>();
        // With no notifications, an empty list is stored, never null.
        if (bcvo.notifications != null) {
            for (CINotificationVO notification : bcvo.notifications) {
                // The first of each set of matching notifications stays; later ones merge into it.
                CINotificationVO match = new CINotificationVOWrapper(notification).getMatch(merged);
                if (match == null) {
                    merged.add(notification);
                } else {
                    new CINotificationVOWrapper(match).mergeIn(notification);
                }
            }
        }
        CINotificationVOWrapper.sort(merged);
        bcvo.notifications = merged;
        // Both the field and the property are set, so either reads the merged list.
        bcvo.setProperty("notifications", merged);
    }
}
