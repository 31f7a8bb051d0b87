/*
 * Builds a command processor for the SDM plug-in from components that record each call, and runs a
 * validate operation on one business context through it three times. The shared reached list
 * records which components the operation visited and is cleared between runs. The first run must
 * reach both business-context validators and not the environment component; the second adds a
 * failing validator and expects the error to end the run and be reported with the plug-in name;
 * the third uses a null command id and expects failure before any component runs.
 */
package com.ralnoro.ci.services.common.plugins;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ralnoro.ci.services.common.bctx.BusinessContextComponent;
import com.ralnoro.ci.services.common.bctx.BusinessContextVO;
import com.ralnoro.ci.services.common.bctx.ops.ValidateBusinessContextOperation;
import com.ralnoro.ci.services.common.environment.EnvironmentDataComponent;
import com.ralnoro.ci.services.common.error.CIException;
import com.ralnoro.ci.services.common.persistence.entity.EnvironmentRecord;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.Test;

/**
 * A plug-in's command processor: each operation runs on the components it targets, and the first
 * error ends the command.
 */
class CommandProcessorTest {
    /**
     * Filled by every component the processor calls; the position of each entry shows whether
     * anything ran after a failure.
     */
    private final List<String> reached = new ArrayList<>();

    /**
     * Records its name when called and, if told to fail, throws with a message built from the
     * business context's name.
     */
    private BusinessContextComponent validator(String name, boolean fails) {
        return new BusinessContextComponent() {
            @Override
            public String getName() {
                return name;
            }

            @Override
            public BusinessContextVO validating(BusinessContextVO bcvo) throws CIException {
                reached.add(name);
                if (fails) {
                    throw new CIException("The root folder of " + bcvo.getName() + " is missing.");
                }
                return bcvo;
            }
        };
    }

    @Test
    void anOperationReachesTheComponentsItTargetsUntilTheFirstError() {
        // Records itself too, so its absence from reached shows the validate operation passes it
        // by.
        EnvironmentDataComponent environment = new EnvironmentDataComponent() {
            @Override
            public EnvironmentRecord validateEnvironmentData(Map<String, Object> promptMap, EnvironmentRecord eRecord) {
                reached.add("environment");
                return eRecord;
            }
        };
        CommandProcessorImpl plugin = new CommandProcessorImpl("SDM", validator("first", false), environment,
                validator("second", false));
        BusinessContextVO bc = new BusinessContextVO();
        bc.setName("Retail");
        Command cmd = plugin.processCommand(new CommandImpl("S1", new ValidateBusinessContextOperation(bc)));
        assertFalse(cmd.failed());
        // Compared as sets because the test does not fix the order the two validators run in;
        // "environment" must not be among them.
        assertEquals(Set.of("first", "second"), new HashSet<>(reached));

        reached.clear();
        // Added after construction, and the next command already reaches it.
        plugin.registerComponent(validator("failing", true));
        cmd = plugin.processCommand(new CommandImpl("S1", new ValidateBusinessContextOperation(bc)));
        assertTrue(reached.contains("failing"));
        // Any component called after the failing one would append its name after it, so "failing"
        // must be the last entry.
        assertEquals(reached.size() - 1, reached.indexOf("failing"), "nothing runs after the error");
        assertTrue(cmd.failed());
        // The single error carries the plug-in name and the thrown message.
        assertEquals(1, cmd.getErrors().size());
        assertEquals("SDM", cmd.getErrors().get(0).plugin);
        assertEquals("The root folder of Retail is missing.", cmd.getErrors().get(0).errorMessage);

        reached.clear();
        // With a null id the command fails and no component is called at all.
        cmd = plugin.processCommand(new CommandImpl(null, new ValidateBusinessContextOperation(bc)));
        assertTrue(cmd.failed());
        assertTrue(reached.isEmpty());
    }
}
