/*
 * Sorts access-control and subject lists in place by display name, ignoring case. A null list is
 * left unchanged.
 */
package com.ralnoro.ci.services.common.permissions;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Orders access controls and subjects as clients list them: by display name, ignoring case.
 */
public class AccessControlSortUtil {

    public static void sortAccessControls(List<AccessControlVO> acvos) {
        if (acvos != null) {
            // String.valueOf turns a null name into the text "null", so such an entry sorts under
            // that text instead of throwing.
            Collections.sort(acvos, Comparator.comparing((AccessControlVO a) -> String.valueOf(a.subjectDisplayName), String.CASE_INSENSITIVE_ORDER));
        }
    }

    public static void sortSubjects(List<BaseAccessControlSubjectVO> subjects) {
        if (subjects != null) {
            Collections.sort(subjects, Comparator.comparing((BaseAccessControlSubjectVO s) -> String.valueOf(s.displayName), String.CASE_INSENSITIVE_ORDER));
        }
    }
}
