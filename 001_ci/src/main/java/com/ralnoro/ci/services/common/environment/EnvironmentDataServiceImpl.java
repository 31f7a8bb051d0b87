/*
 * Stores one environment record in the persistence layer under the fixed name
 * EnvironmentConst.DAVNAME and turns it into editable prompts and back again.
 * getEnvironmentPrompts loads the record and builds a prompt tree with a row-limit prompt.
 * Licensed plugins then add their own prompts through a command, a logging picklist is appended,
 * and the method returns a prompt loader id. updateEnvironmentDataFromPrompts takes such an id and
 * flattens the submitted values into a map keyed by prompt name. It writes the trace level and row
 * limit into the record and runs the plugins over a validation command. It then saves the result
 * and passes the saved record through the plugins again in an update command.
 */
package com.ralnoro.ci.services.common.environment;

import com.ralnoro.ci.services.common.ServiceContext;
import com.ralnoro.ci.services.common.config.ConfigurationService;
import com.ralnoro.ci.services.common.error.CIException;
import com.ralnoro.ci.services.common.log.ServiceLogger;
import com.ralnoro.ci.services.common.persistence.Errors;
import com.ralnoro.ci.services.common.persistence.PersistenceException;
import com.ralnoro.ci.services.common.persistence.entity.EnvironmentRecord;
import com.ralnoro.ci.services.common.persistence.repository.FolderUtil;
import com.ralnoro.ci.services.common.plugins.CIPlugin;
import com.ralnoro.ci.services.common.plugins.Command;
import com.ralnoro.ci.services.common.plugins.CommandImpl;
import com.ralnoro.ci.services.common.plugins.PluginConstants;
import com.ralnoro.ci.services.common.prompts.CIPromptUtils;
import com.ralnoro.ci.services.common.prompts.widgets.PickList;
import com.ralnoro.ci.services.common.prompts.widgets.WidgetContainer;
import com.ralnoro.ci.services.common.services.DavPersistenceService;
import com.ralnoro.ci.services.common.util.CollectionUtil;
import com.ralnoro.ci.services.common.util.ContextHolder;
import com.ralnoro.ci.services.common.util.Messages;
import com.ralnoro.framework.commons.holders.LocaleHolder;
import com.ralnoro.models.SimpleAnnotatedValue;
import com.ralnoro.prompts.InvalidPromptValueException;
import com.ralnoro.prompts.PromptValues;
import com.ralnoro.prompts.PromptValuesInterface;
import com.ralnoro.prompts.definitions.BooleanDefinition;
import com.ralnoro.prompts.definitions.DoubleDefinition;
import com.ralnoro.prompts.definitions.PromptDefinitionInterface;
import com.ralnoro.prompts.groups.PromptGroup;
import com.ralnoro.prompts.groups.PromptGroupGridLayout;
import com.ralnoro.services.user.UserContextInterface;
import com.ralnoro.svcs.form.PromptLoader;
import com.ralnoro.svcs.form.PromptStorage;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.apache.log4j.Logger;

public class EnvironmentDataServiceImpl extends DavPersistenceService<EnvironmentRecord> implements EnvironmentDataService {

    /**
     * Shared by every method here. exceptionHandler also logs through it before it converts an
     * error.
     */
    private static Logger logger = Logger.getLogger(EnvironmentDataServiceImpl.class);

    public EnvironmentDataServiceImpl() {
        // The storage folder is the application folder name followed by "/NonUUIDBased".
        super(EnvironmentRecord.class, "name", FolderUtil.getAppFolderName() + "/" + "NonUUIDBased");
    }

    /**
     * The method returns without loading or saving anything when the id is null, when no prompt
     * storage exists for it, or when its prompt values are null or empty.
     */
    @Override
    public void updateEnvironmentDataFromPrompts(String promptLoaderId) throws CIException {
        // Retrieve PromptValuesInterface, convert prompt values into a map, and delegate prompt processing to components.

        Map<String, Object> promptMap = new HashMap<String, Object>();
        String sessionId = null;
        // Collects the error messages from the validation command. A single message is thrown on
        // its own, and several are wrapped under one general validation message.
        List<Object> problems = new ArrayList<Object>();

        if (promptLoaderId != null) {

            // Looks up the prompt storage for the id that getEnvironmentPrompts returned earlier.
            PromptStorage promptStorage = PromptLoader.getPromptStorage(promptLoaderId);
            if (promptStorage != null) {

                PromptValuesInterface pvi = promptStorage.promptValues;
                Map<PromptDefinitionInterface, Object> promptValues = pvi.getPromptValues();

                // If prompt values exist convert to a standardized map keyed by literal prompt name.
                if (promptValues != null && !promptValues.isEmpty()) {

                    for (PromptDefinitionInterface def : promptValues.keySet()) {

                        // Swap out value object SimpleAnnotatedValue for its underlying value
                        String name = def.getPromptName();
                        Object value = promptValues.get(def);
                        // Annotated values are unwrapped so that later code, such as the cast to
                        // String for the trace key, sees the plain value.
                        if (value instanceof SimpleAnnotatedValue) {
                            promptMap.put(name, ((SimpleAnnotatedValue) value).getValue());
                        } else {
                            promptMap.put(name, value);
                        }
                    }

                    try {
                        EnvironmentRecord eRecord = loadEnvironmentData();
                        // A null result means no record has been stored yet, so a new empty record
                        // receives the values and is saved.
                        eRecord = (eRecord != null) ? eRecord : new EnvironmentRecord();

                        // put "standard" runtime properties in the EnvironmentRecord
                        Map<String, Object> env = eRecord.getEnvironmentProperties();

                        // Convert trace bucket prompt group, to an integer and set as liveProperty
                        String traceKey = (String) promptMap.get(EnvironmentConst.ENV_KEY.DEBUG_LEVEL);
                        // Maps the picklist key to its numeric level. For example,
                        // "CI_customTraceMedium" gives 7, "CI_customTraceHigh" gives 9 and
                        // "CI_customTraceOff" gives 0. A missing prompt or any other key gives
                        // null.
                        Integer traceLevel = EnvironmentConst.TRACE_KEY.TRACE_LEVELS.get(traceKey);

                        // Null means the key is unknown, so the trace level is left unchanged.
                        if (traceLevel != null) {
                            env.put(EnvironmentConst.ENV_KEY.DEBUG_LEVEL, traceLevel);
                            // The level is applied to the running logger right away as well as
                            // being stored in the record.
                            ServiceLogger.instance().setTraceLevel(traceLevel);
                        }

                        // Trap and convert row from surrogateInteger on prompts to regular Integer (could be null)
                        env.put(EnvironmentConst.ENV_KEY.REPORT_ROW, CIPromptUtils.coerceSurrogateInteger(promptMap.get(EnvironmentConst.ENV_KEY.REPORT_ROW)));

                        // The plugin list is fetched once and reused, so the same plugins take
                        // part in both the validation command and the update command.
                        List<CIPlugin> plugins = ContextHolder.getBeansForInterface(CIPlugin.class);
                        sessionId = ServiceContext.get().getSessionId();
                        // Each plugin receives the command returned by the previous plugin, so the
                        // command is chained through all of them in list order.
                        Command cmd = new CommandImpl(sessionId, new ValidateEnvironmentDataOperation(promptMap, eRecord));
                        for (CIPlugin plugin : plugins) {
                            cmd = plugin.processCommand(cmd);
                        }
                        if (cmd.failed()) {
                            List<com.ralnoro.ci.services.common.plugins.Error> errors = cmd.getErrors();
                            for (com.ralnoro.ci.services.common.plugins.Error error : errors) {
                                problems.add(error.errorMessage);
                            }
                        }
                        // For example, one plugin error produces a CIException with exactly that
                        // message. Two errors produce the localized "Environment.validation.txt"
                        // message with both errors attached.
                        if (problems.size() == 1)
                            throw new CIException((String) problems.get(0));
                        else if (problems.size() > 1) {
                            throw new CIException(Messages.getMessage("Environment.validation.txt"), problems);
                        }
                        // Takes the record back from the first operation of the final command, so
                        // any changes the plugins made to it are the ones saved. If a plugin left
                        // a different operation at index 0, the cast fails and the failure is
                        // wrapped as a CIException below.
                        eRecord = ((ValidateEnvironmentDataOperation) cmd.getOperations().get(0)).getEnvironmentRecord();
                        // merge returns the stored record, and that record, not the one passed in,
                        // is given to the update command.
                        eRecord = saveEnvironmentData(eRecord);
                        // Run the unstored Plugin Updates;
                        cmd = new CommandImpl(sessionId, new UpdateEnvironmentDataOperation(eRecord));
                        // In this second pass a plugin failure is only logged. The record has
                        // already been saved and is not rolled back.
                        for (CIPlugin plugin : plugins) {
                            cmd = plugin.processCommand(cmd);
                        }
                        if (cmd.failed()) {
                            logger.error("Plugin failed to update environment data.");
                        }

                    } catch (CIException ci) {
                        // CIExceptions, including the validation errors built above, are rethrown
                        // unchanged. Any other exception is logged and wrapped with its own
                        // message and cause.
                        throw ci;
                    } catch (Exception e) {
                        logger.error(e.getMessage(), e);
                        throw new CIException(e.getMessage(), e);
                    }
                }
            }
        }
    }

    @Override
    public String getEnvironmentPrompts() throws CIException {

        // The locale of the current request is used for every prompt and group label built below.
        Locale locale = LocaleHolder.get();
        PromptValuesInterface pvi = new PromptValues();
        String sessionId = null;

        try {
            // Load EnvironmentRecord first so we know what values to default the prompts to when building them
            EnvironmentRecord eRecord = loadEnvironmentData();
            // With no stored record, the prompts fall back to the built-in defaults.
            if (eRecord == null) {
                eRecord = new EnvironmentRecord();
            }
            Map<String, Object> env = eRecord.getEnvironmentProperties();
            // The general subgroup is attached to the root group of a fresh PromptValues. Plugins
            // may later add more subgroups beside it.
            PromptGroup rootGroup = (PromptGroup) pvi.getPromptGroup();

            // Build general environment sub-group
            PromptGroup generalGroup = new PromptGroup();
            generalGroup.setPromptGroupLabel(EnvironmentConst.MSG.get(EnvironmentConst.MSG.ENV_GENERAL), locale);

            // Put subgroups in grid Layout by default.
            PromptGroupGridLayout gridLayout = new PromptGroupGridLayout();
            generalGroup.setPromptGroupLayout(gridLayout);
            rootGroup.addPromptSubgroup(generalGroup);

            // Add in standard prompts first
            DoubleDefinition maxRows = CIPromptUtils.createSurrogateInteger(EnvironmentConst.ENV_KEY.REPORT_ROW, EnvironmentConst.MSG.get(EnvironmentConst.MSG.MAX_ROWS), locale, 0L,
                    (long) Integer.MAX_VALUE);
            Object defaultValue = env.get(EnvironmentConst.ENV_KEY.REPORT_ROW);
            // The stored row limit becomes the default, and the prompt accepts values from 0 to
            // Integer.MAX_VALUE. When nothing is stored, REPORT_ROW_DEFAULT, which is 5000, is
            // shown.
            maxRows.setDefaultValue((defaultValue == null) ? EnvironmentConst.REPORT_ROW_DEFAULT : defaultValue);
            generalGroup.addPromptDefinition(maxRows);
            ConfigurationService cs = new ConfigurationService();
            UserContextInterface user = ServiceContext.get().getUserContext();
            // The license results are used only to decide which plugins are allowed to run below.
            Map<String, Boolean> licenses = cs.checkProductLicenses(user, "SAS Marketing Automation", "PRODNUM533", "PRODNUM152", "PRODNUM168");

            List<CIPlugin> plugins = ContextHolder.getBeansForInterface(CIPlugin.class);

            // Additional sub-groups, subgroups and attributes can be added through plug-in interface
            try {
                // Failures from this point on are logged and swallowed, and the method still
                // returns a loader id for whatever prompt values exist at that moment.
                sessionId = ServiceContext.get().getSessionId();
                Command cmd = new CommandImpl(sessionId, new CreateEnvironmentPromptsOperation(pvi, eRecord));
                for (CIPlugin plugin : plugins) {
                    try {
                        // Only plugins whose name counts as licensed for the products checked
                        // above get to process the command.
                        if (PluginConstants.isProductLicensed(plugin.getName(), licenses)) {
                            cmd = plugin.processCommand(cmd);
                        }
                    } catch (Exception e) {
                        // Catching per plugin keeps the loop going. The command stays as it was
                        // before the failing plugin, so the remaining plugins work on that
                        // version.
                        logger.error(cmd, e);
                    }
                }
                // Plugins may replace the prompt values interface, so the one carried by the first
                // operation, not the local pvi, is the one used from here on.
                pvi = ((CreateEnvironmentPromptsOperation) cmd.getOperations().get(0)).getPromptValuesInterface();

                // Boolean prompt values have to be set after the prompt values interface is built so their defaults take effect.
                fixUpBooleanDefinitions(pvi);

                // The logging group is added after the plugin prompts, so it comes last in the
                // root group. Its selected entry is derived from the stored debug level.
                createLoggingPromptGroup((PromptGroup) pvi.getPromptGroup(), env);
            } catch (Exception e) {
                logger.error(e.getMessage(), e);
            }

        } catch (Exception e) {
            logger.error(e.getMessage(), e);
            // Only failures before the plugin block, such as loading the record, building the
            // general group or checking licenses, reach the caller. The exception carries the
            // message only and no cause.
            throw new CIException(e.getMessage());
        }
        return toPromptLoaderID(pvi);
    }

    /**
     * Any exception from the load is logged and replaced by a localized CIException. Callers in
     * this class treat a null result as meaning no record is stored.
     */
    @Override
    public EnvironmentRecord loadEnvironmentData() throws CIException {
        EnvironmentRecord eRecord = null;
        try {
            eRecord = super.load(EnvironmentConst.DAVNAME);
        } catch (Exception e) {
            throw exceptionHandler(e);
        }
        return eRecord;
    }

    /**
     * Returns the record produced by merge, so callers should continue with the returned object
     * rather than the argument.
     */
    @Override
    public EnvironmentRecord saveEnvironmentData(EnvironmentRecord eRecord) throws CIException {

        try {
            eRecord = super.merge(eRecord);
        } catch (Exception e) {
            throw exceptionHandler(e);
        }
        return eRecord;
    }

    /**
     * Builds a picklist with the three trace keys and their localized labels. The preselected key
     * follows TRACE_KEY.getKey: a stored 10 selects HIGH, a stored 8 selects MEDIUM, and a stored
     * 3 or a missing value selects OFF.
     */
    private PromptGroup createLoggingPromptGroup(PromptGroup pg, Map<String, Object> env) throws Exception {
        // create the trace level picklist
        WidgetContainer logPanel = new WidgetContainer(EnvironmentConst.MSG.get(EnvironmentConst.MSG.LOG_HDR), EnvironmentConst.ENV_KEY.DEBUG_LEVEL, pg);
        PickList pl = new PickList(EnvironmentConst.ENV_KEY.DEBUG_LEVEL, logPanel);
        Object defaultEnv = env.get(EnvironmentConst.ENV_KEY.DEBUG_LEVEL);
        pl.setValues(EnvironmentConst.MSG.get(EnvironmentConst.MSG.TRACE_LVL), EnvironmentConst.TRACE_KEY.getKey((Integer) defaultEnv), CollectionUtil.createMap(EnvironmentConst.TRACE_KEY.OFF,
                EnvironmentConst.MSG.get(EnvironmentConst.MSG.TRACE_OFF), EnvironmentConst.TRACE_KEY.MEDIUM, EnvironmentConst.MSG.get(EnvironmentConst.MSG.TRACE_MED), EnvironmentConst.TRACE_KEY.HIGH,
                EnvironmentConst.MSG.get(EnvironmentConst.MSG.TRACE_HIGH)));
        return logPanel.asPromptGroup();
    }

    /**
     * For every boolean prompt that has a default, the default is copied in as the actual value. A
     * value that is rejected is logged and skipped, so the remaining prompts are still set. A null
     * definition list leaves the prompt values unchanged.
     */
    private void fixUpBooleanDefinitions(PromptValuesInterface pvi) {
        PromptGroup rootGroup = (PromptGroup) pvi.getPromptGroup();
        List<PromptDefinitionInterface> defns = rootGroup.getPromptDefinitions(true);
        if (defns != null) {
            Iterator<PromptDefinitionInterface> iter = defns.iterator();
            PromptDefinitionInterface def;
            while (iter.hasNext()) {
                def = iter.next();
                if (def instanceof BooleanDefinition) {
                    if (def.getDefaultValue() != null) {
                        try {
                            pvi.setPromptValue(def, def.getDefaultValue());
                        } catch (InvalidPromptValueException e) {
                            logger.error(e.getMessage(), e);
                        }
                    }
                }
            }
        }
    }

    private String toPromptLoaderID(PromptValuesInterface pvi) throws CIException {
        return CIPromptUtils.toPromptLoaderID(pvi);
    }

    /**
     * The exception is returned rather than thrown, so callers write "throw exceptionHandler(e)"
     * and the compiler sees the method end. A PersistenceException's message is treated as a
     * message key and localized. Every other exception gets the general error message, and its own
     * text appears only in the log.
     */
    private CIException exceptionHandler(Exception e) throws CIException {
        CIException ci = null;
        logger.error(e.getMessage(), e);
        if (e instanceof PersistenceException) {
            PersistenceException pe = (PersistenceException) e;
            ci = new CIException(Messages.getMessage(pe.getMessage()));
        } else {
            // Default to general error for other exceptions
            ci = new CIException(Messages.getMessage(Errors.generalError().key));
        }
        return ci;
    }

}
