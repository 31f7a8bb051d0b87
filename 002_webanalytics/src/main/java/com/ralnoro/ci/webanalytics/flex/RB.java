package com.ralnoro.ci.webanalytics.flex;

import com.ralnoro.util.RBBase;

import java.util.Locale;
import java.util.ResourceBundle;

/**
 * Static access point for the strings of the "Resources" bundle through one shared instance.
 */
public final class RB extends RBBase
{
   /**
    * Created once when the class loads; every static lookup delegates to this instance.
    */
   private static RB rb = new RB();

   public RB()
   {
      super("Resources");
   }

   /**
    * Return the string resource associated with subKey and classKey
    * @param classKey the key to use when obtaining the classResource value
    * @param subKey the key to use when obtaining the string resource
    * @return the string resource associated with subKey and classKey       
    */
   public static String getStringResource(String classKey, String subKey)
   {
      // The class and sub keys are joined with no separator, so "A" with "B.c" looks up the key
      // "AB.c".
      return rb._getStringResource(classKey + subKey);
   }
   /**
    * Return the string resource associated with subKey and classKey
    * @param classKey the key to use when obtaining the classResource value
    * @param subKey the key to use when obtaining the string resource
    * @param locale the locale to use when obtaining the string resource
    * @return the string resource
    */
   public static String getStringResource(String classKey, String subKey, Locale locale)
   {
      // Same key join as the two-argument form, but the lookup uses the given locale rather than
      // the default.
      return rb._getStringResource(classKey + subKey, locale);
   }

   /**
    * Return the string resource associated with key.
    * @param key the key to use when obtaining the string resource
    * @return the string resource associated with key.
    */
   public static String getStringResource(String key)
   {
      return rb._getStringResource(key);
   }
   
   /**
    * Return the string resource associated with key.
    * @param key the key to use when obtaining the string resource
    * @param locale the locale to use when obtaining the string resource
    * @return the string resource associated with key.
    */
   public static String getStringResource(String key, Locale locale)

   {
        return rb._getStringResource(key, locale);
   }
   /**
    * Return the ResourceBundle
    * @return the ResourceBundle
    */
    public static ResourceBundle getResources()
    {
        return rb._getResources();
    }
}
