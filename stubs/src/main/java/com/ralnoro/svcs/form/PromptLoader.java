package com.ralnoro.svcs.form;

import com.ralnoro.prompts.PromptValuesInterface;
import com.ralnoro.services.user.UserContextInterface;
import com.ralnoro.svcs.form.dto.GroupDTO;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for the vendor prompt framework: keeps loaded prompt values under ids in this process,
 * until they are destroyed.
 */
public class PromptLoader {
    private static final Map<String, PromptStorage> LOADED = new ConcurrentHashMap<String, PromptStorage>();

    /** @return a GroupDTO whose internalId names the loaded values */
    public static Object load(PromptValuesInterface values, Object options, UserContextInterface user, String locale) {
        return keep(values);
    }

    /** @return a GroupDTO whose internalId names the loaded values */
    public static Object loadObject(PromptValuesInterface values, Object options, Map context, String locale) {
        return keep(values);
    }

    private static GroupDTO keep(PromptValuesInterface values) {
        PromptStorage storage = new PromptStorage();
        storage.promptValues = values;
        GroupDTO group = new GroupDTO();
        group.internalId = UUID.randomUUID().toString();
        LOADED.put(group.internalId, storage);
        return group;
    }

    /** @return the storage of the loaded values, or null */
    public static PromptStorage getPromptStorage(String id) {
        return id == null ? null : LOADED.get(id);
    }

    public static void destroy(String id) {
        if (id != null) {
            LOADED.remove(id);
        }
    }
}
