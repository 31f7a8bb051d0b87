package com.ralnoro.ci.services.common.plugins;

import com.ralnoro.ci.services.common.error.CIException;
import com.ralnoro.ci.services.common.persistence.Errors;
import com.ralnoro.ci.services.common.persistence.PersistenceException;
import com.ralnoro.ci.services.common.util.StringUtil;

import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.log4j.Logger;

/**
 * CommandProcessorImpl is the base implementation for plugins. It uses a Component
 * approach: what formally were the targets of operations have been turned into
 * components that register with the plugin. In combination with Command
 * and Operations, the command processor executes various Operations against various
 * registered Components.
 *
 * To support updating a plugin's components concurrent to processing requests, the
 * components are accessed from a registry instead of being detached from it like the
 * original targets were.
 */
public class CommandProcessorImpl implements CommandProcessor
{
   private static Logger logger = Logger.getLogger(CommandProcessorImpl.class);

   private String name = "CommandProcessorImpl";


   /**
    * Key under which the text of the running command is stored in the component context, for use
    * while it runs.
    */
   private static final String ACTIVE_CMD_KEY = "ci-active-cmd";

   // All components of the plugin - associated with their name.
   private Map<String, Component> components = new ConcurrentHashMap<String, Component>();

   /**
    * Private so that every instance gets a name through the public constructor.
    */
   @SuppressWarnings("unused")
   private CommandProcessorImpl() {}

   /**
    * Public ctor - uses the given components - if any. All subclasses should call
    * this ctor with a null arg vector or an array-based vector.
    *
    * @param components
    */
   public CommandProcessorImpl(String pluginName, Component... components)
   {
      if ( pluginName == null )
      {
         this.name = getClass().getSimpleName();
         logger.warn("Init with unknown plugin name '" + name + "'.");
      }
      else {
         this.name = pluginName;
      }
      // Components with the same name replace earlier ones, so the last one registered wins.
      if (components != null && components.length > 0)
      {
         for (Component component : components) {
            registerComponent(component);
         }
      }
   }


   /**
    * Returns this processor's name.
    * @return String name
    */
   @Override
   public String getName()
   {
      return name;
   }

   /**
    * Returns the command with the results added to it - if any.
    */
   @Override
   public Command processCommand(Command cmd)
   {
      String sessionId = null;
      Operation currentOp = null;
      Component currentComponent = null;
      try
      {
         sessionId = cmd.getSessionId();
         if (sessionId == null)
         {
            // A command with no session id is turned into an error on the command itself, not
            // thrown to the caller.
            throw new PersistenceException(Errors.noActiveSession());
         }
         // The context this fills is always destroyed in the finally block, even when an error
         // occurs.
         ComponentContext.getActive().put(ACTIVE_CMD_KEY, cmd.toString());

         for (Operation op : cmd.getOperations())
         {
            // Every registered component that the operation targets is run in turn; the components
            // are read live, so registrations made at the same time may or may not be seen.
            for (Component component : getComponents())
            {
               currentComponent = component;
               if (op.hasTarget(currentComponent))
               {
                  currentOp = op;
                  if (currentOp instanceof ResultOperation) {
                     // Some operations return results.
                     Result result = new Result();
                     ((ResultOperation)currentOp).execute(currentComponent, result);
                     addResultErrors(cmd, currentComponent, currentOp, result);
                  }
                  else {
                     // No result is returned from this operation.
                     currentOp.execute(currentComponent);
                  }
                  // Cleared so that an error raised between operations is not blamed on the last
                  // operation that finished.
                  currentOp = null;
               }
            }
         }
      }
      catch (Throwable t)
      {
         // The first error stops all further operations; the command is returned with the error
         // attached.
         addExceptionError(t, cmd, currentComponent, currentOp);
         return cmd;
      }
      finally
      {
         ComponentContext.destroy();
         cmd.processedBy(this.name);
      }
      return cmd;
   }

   /**
    * Adds the given component to the plugin.
    */
   public void registerComponent(Component component) {
      if (component != null) {
         // A null component is ignored; the component name is the registry key.
         components.put(component.getName(), component);
      }
   }

   /**
    * Return the (unmodifiable) collection of components currently registered with
    * this plugin.
    * @return
    */
   public Collection<Component> getComponents()
   {
      return Collections.unmodifiableCollection(components.values());
   }

   /**
    * At this level CommandProcessorImpl can only handle basic exceptions: display
    * messages of a CIException, or the message of any other throwable, are added
    * to the command as errors.
    */
   private void addExceptionError(Throwable t, Command cmd, Component comp, Operation op)
   {
      logger.error(t.getMessage(), t);
      if (t instanceof CIException)
      {
         // The isDiplayed may have to come through.
         List<String> msgs = ((CIException)t).getDisplayMessages();
         for (int i = 0; i < msgs.size(); i++) {
            if ( i == 0 ) {
               // Only the first display message is added with the extra flag set to true; the rest
               // use the shorter constructor.
               cmd.addError(new Error(name, msgs.get(0), comp, op, true));
            }
            else {
               cmd.addError(new Error(name, msgs.get(i), comp, op));
            }
         }
      }
      else
      {
         String msg = t.getLocalizedMessage();
         // Falls back to the plain message when the localized one is empty; either may still be
         // null.
         if (StringUtil.isEmpty(msg)) {
            msg = t.getMessage();
         }
         cmd.addError(new Error(name, msg, comp, op, true));
      }
   }

   /**
    * Appends the error from the Result to the error list on the Command.
    *
    * @param cmd
    * @param comp
    * @param op
    * @param result
    */
   private void addResultErrors(Command cmd, Component comp, Operation op, Result result)
   {
      // Plain errors are copied only when the result also holds exceptions, so a result with
      // errors but no exceptions adds nothing.
      if (result.hasExceptions())
      {
         for (String ex : result.getExceptions()) {
            Error error = new Error(name, ex, comp, op);
            error.isException = true;
            cmd.addError(error);
         }
         for (String er : result.getErrors()) {
            Error error = new Error(name, er, comp, op);
            error.isException = false;
            cmd.addError(error);
         }
      }
   }
}
