package com.ralnoro.svcs.form;

import com.ralnoro.services.user.UserContextInterface;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the vendor prompt framework: the context prompts are loaded in.
 */
public class FormUtil {

    public static Map<String, Object> createContext(String locale, UserContextInterface user) {
        Map<String, Object> context = new HashMap<String, Object>();
        context.put("locale", locale);
        context.put("user", user);
        return context;
    }
}
