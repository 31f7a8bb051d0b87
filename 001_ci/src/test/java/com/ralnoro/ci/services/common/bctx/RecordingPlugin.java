package com.ralnoro.ci.services.common.bctx;

import com.ralnoro.ci.services.common.plugins.BasePlugin;

import java.util.ArrayList;
import java.util.List;

/**
 * A plug-in as the program that loads the common services registers it: it notes the business
 * context commands it is handed.
 */
public class RecordingPlugin extends BasePlugin {
    static final List<String> CALLS = new ArrayList<>();

    public RecordingPlugin(String name) {
        super(name, new BusinessContextComponent() {
            @Override
            public BusinessContextVO creating(BusinessContextVO created) {
                CALLS.add(name + " create");
                return created;
            }

            @Override
            public BusinessContextVO saving(BusinessContextVO bcvo) {
                CALLS.add(name + " save");
                return bcvo;
            }
        });
    }
}
