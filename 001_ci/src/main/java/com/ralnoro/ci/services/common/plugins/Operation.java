package com.ralnoro.ci.services.common.plugins;

import java.io.Serializable;

/**
 * An Operation in the client sense is a request to perform a particular
 * action or function against a Component. What function is performed
 * depends upon the concrete type of the operation.
 *
 * The lack of generics in flex restricts our ability to load and save
 * concrete commands such as PluginUIOperation. In order to do so
 * from flex, it would be necessary to transform the actual target and
 * operation lists into some list of Object and cast to the required
 * target and operation. With that kind of a solution, we can't support
 * adding a new plugin and target without changing the service. It seems
 * like a better idea to have a more generic mechanism which may be what
 * this framework is beginning to exhibit. Also, we realize that logging
 * will be key to any plugin solution, so we may initially rely on
 * logging to dump messages back to the client. ??
 *
 */
public interface Operation extends Serializable
{
   public static final String SELECT      = "select";
   public static final String VALIDATE    = "validate";
   public static final String LOAD        = "load";
   public static final String CREATE      = "create";
   public static final String SAVE        = "save";
   public static final String DELETE      = "delete";

   public static final String GENERATEMETA   = "generatemeta";
   public static final String SCHEDULEMETA   = "schedulemeta";
   public static final String GETMETALIBDETAILS = "getLibDetails";
   public static final String CLEARMETACACHE = "clearCache";
   public static final String BEFORESELECTION = "beforeSelection";

   /**
    * Returns the operation type - one of the string literals above
    * or any other unique string that is understood by the executor.
    */
   public String getOperationType();

   /**
    * Returns a string type or class. The method Operation.hasTarget
    * is overridden in the flex side and allows for any flex object instance
    * to become a target. At the java side, the only way to match a target
    * to an operation is through this hardcoded string or perhaps by name.
    * @return
    */
   public String getTargetType();

   /**
    * Matching here is how CommandProcessorImpl chooses which registered components an operation
    * runs on.
    */
   public Boolean hasTarget(Component component);

   public void execute(Component component) throws Exception;

}
