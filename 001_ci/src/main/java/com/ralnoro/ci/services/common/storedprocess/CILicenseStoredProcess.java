/*
 * Checks product licenses by running the "CI Start" stored process with the product list and
 * PUBLIC_KEY, then parsing a results.txt file passed to processBinaryFile. Its first line is an
 * expiry date, and the later lines are product=status pairs plus a key line. Statuses are cached
 * in licenseMap on one shared instance, and isLicensed reruns the check while needLicenses is set.
 * A result is accepted only if it has not expired and its key matches an MD5 hex digest rebuilt
 * locally from the statuses, both keys and the expiry text; otherwise every listed product is
 * marked UNKNOWN.
 */
package com.ralnoro.ci.services.common.storedprocess;

import com.ralnoro.ci.services.common.error.CIException;
import com.ralnoro.prompts.InvalidPromptValueException;
import com.ralnoro.services.ServiceException;
import com.ralnoro.services.TransportException;
import com.ralnoro.services.information.ServerInterface;
import com.ralnoro.services.publish.BinaryFileEntryInterface;
import com.ralnoro.services.storedprocess.Execution2Interface;
import com.ralnoro.services.storedprocess.ExecutionException;
import com.ralnoro.services.storedprocess.SASLog;
import com.ralnoro.services.storedprocess.StoredProcess2Interface;
import com.ralnoro.services.storedprocess.metadata.StoredProcessInterface;
import com.ralnoro.services.storedprocess.metadata.StoredProcessOptions;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.rmi.RemoteException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.DateFormat;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.apache.log4j.Logger;

public class CILicenseStoredProcess extends CIStoredProcessBase
{
  private static final String   PUBLIC_KEY            = "54686520506F77657220746F204B6E6F772032303133";
  private static final String   PRIVATE_KEY           = "PRIVATE_KEY_PLACEHOLDER";

  private static Logger         logger                = null;

  /**
   * Products sent to the stored process, in insertion order; validKey rebuilds the digest in the
   * same order.
   */
  private List<String>          productList           = new ArrayList<String>();
  private Map<String, LicenseStatus> licenseMap       = new HashMap<String, LicenseStatus>();
  /**
   * Set when productList changes or a result is rejected, so that isLicensed runs checkLicenses
   * before answering.
   */
  private boolean               needLicenses          = true;
  
  private SASLog                sasLog                = null;
  
  /**
   * Once this exists, the ServerInterface passed to later getInstance calls is ignored.
   */
  private static CILicenseStoredProcess instance = null;      
  
  protected CILicenseStoredProcess(ServerInterface si) {
    super(si);
  }
  
  public synchronized static CILicenseStoredProcess getInstance(ServerInterface si) {
    if ( instance == null ) {
      instance = new CILicenseStoredProcess(si);
    }    
    return instance;
  }

  public void addProduct(String product)
  {
    // Duplicates are ignored and do not force a recheck.
    if (!productList.contains(product))
    {
      productList.add(product);
      needLicenses = true;
    }
  }
  
  /**
   * Copies the given list instead of keeping it, and marks licenses for recheck even when the
   * contents are unchanged.
   */
  public void setProducts(List<String> productList) {
      this.productList.clear();
      for (String product : productList) { 
          this.productList.add(product);
      }
      needLicenses = true;      
  }

  public List<String> getProducList()
  {
    return productList;
  }

  public LicenseStatus isLicensed(String product)
  {
    // A product that has no entry after the check reports UNKNOWN.
    LicenseStatus result = LicenseStatus.UNKNOWN;
    
    if (needLicenses)
    {
      checkLicenses();
    }

    if (licenseMap.containsKey(product))
    {
      result = licenseMap.get(product);
    }

    return result;
  }

  /**
   * Runs the stored process synchronously and lets the result handling fill licenseMap. Every
   * failure type is logged and rethrown wrapped in CIException before needLicenses is cleared,
   * which leaves the flag as it was.
   */
  public long checkLicenses()
  {
    StoredProcessOptions options = new StoredProcessOptions();
    long rv = -1;

    try
    {
      StoredProcessInterface sp  = fetchStoredProcessMI("CI Start");
      Object   o = sp.newServiceObject(options);

      StoredProcess2Interface spInterface = (StoredProcess2Interface)o;

      try
      {
        // Products go as one comma-joined string, so [A, B] becomes A,B.
        spInterface.setParameterValue("Products", toCommaSeparated(productList ));
        spInterface.setParameterValue("PublicKey", PUBLIC_KEY);
      }
      catch (InvalidPromptValueException e)
      {
        throw new CIException(e);
      }

      Execution2Interface e2 = null;
      e2 = execute(spInterface, true, null, null);
      
      sasLog = e2.getSASLog();

      // Only the first reported exception is surfaced.
      if ( null!=e2.getExceptions() && 0<e2.getExceptions().length)
      {
        String msg = "Problem in CI Start stored process: " + e2.getExceptions()[0].getMessage();
        getLog().error(msg);
        throw new CIException(msg, e2.getExceptions()[0]);
      }
      else
      {
        processResults(e2);
      }

      needLicenses = false;
    }
    catch (ServiceException e1)
    {
      String msg = "Problem in CI start stored process.";
      getLog().error(msg, e1);
      throw new CIException(msg, e1);
    }
    catch (RemoteException e1)
    {
      String msg = "Problem in CI start stored process.";
      getLog().error(msg, e1);
      throw new CIException(msg, e1);
    }
    catch (CIException e1)
    {
      String msg = "Problem in CI start stored process.";
      getLog().error(msg, e1);
      throw new CIException(msg, e1);
    }
    catch (IllegalStateException e)
    {
      String msg = "Problem in CI start stored process.";
      getLog().error(msg, e);
      throw new CIException(msg, e);
    }
    catch (ExecutionException e)
    {
		String msg = "Problem in CI start stored process.";
		getLog().error(msg, e);
		throw new CIException(msg, e);
	}

    return rv;
  }

  /** Process a binary file returned by the stored process
   * @param file the binary file
   * @return whether the file was processed
   */
  @Override 
  public boolean processBinaryFile(BinaryFileEntryInterface file) {
	  boolean processedFile = false;
	  
	  // Only results.txt is parsed here; any other file goes to the base class handler.
	  if (equalsBinaryFileName(file,"results.txt")) {
		  processResults(file);
		  processedFile = true;
	  } else {
		  processedFile = super.processBinaryFile(file);
	  }
	  
	  return processedFile;
  }
  
  private void processResults(BinaryFileEntryInterface file ) {
	  BufferedReader in = null;
	  
    String fileName = null;
	try {
		fileName = file.getName();
		in = new BufferedReader(new InputStreamReader(file.getInputStream()));
		String line = in.readLine();
		// The raw text is kept as well because the key digest hashes the text, not the parsed
		// Date.
		Date expiration = convertToDate(line);
		String expirationText = line;
		
		// An expired result is discarded without reading the remaining lines.
		if ( expiredResult(expiration ))
    	{
			allProductsUnkown();
    	}
        else
        {
        	String key = null;
        	
		    for (line = in.readLine(); line != null; line = in.readLine()) {
		      // A line must split into exactly two parts on '=', so a line with no '=' or with an
		      // extra '=' is skipped with a warning.
		      String[] tokens = line.split("=");
		      if (tokens.length != 2)
		      {
		        getLog().warn("Line in CI start result not understood. Skipping it. Line: " + line);
		      }
		      else if (tokens[0].equalsIgnoreCase("key"))
		      {
		        // If several key lines appear, the last one wins; if none appears, key stays null
		        // and validation fails.
		        key = tokens[1];
		      }
		      else
		      {
		        // Entries are merged over earlier results, and products outside productList are
		        // stored too but take no part in the digest.
		        String product = tokens[0];
		        LicenseStatus license = convertToLicenseStatus(tokens[1]);
		        licenseMap.put(product, license);
		      }
		    }
		    
		    // Checked only after all status lines are stored, because the digest is rebuilt from
		    // licenseMap.
		    if ( ! validKey(key,expirationText ) )
		    {
          allProductsUnkown();
		    }
        }
	} catch (RemoteException e) {
		String msg = "Problem processing CI start result in file " + fileName + ".";
		getLog().error(msg, e);
		throw new CIException(msg, e);
	} catch (IllegalStateException e) {
		String msg = "Problem processing CI start result in file " + fileName + ".";
		getLog().error(msg, e);
		throw new CIException(msg, e);
	} catch (IOException e) {
		String msg = "Problem processing CI start result in file " + fileName + ".";
		getLog().error(msg, e);
		throw new CIException(msg, e);
	} catch (TransportException e) {
		String msg = "Problem processing CI start result in file " + fileName + ".";
		getLog().error(msg, e);
		throw new CIException(msg, e);
	}
  }
  
  /**
   * Builds product=code pairs joined by commas, such as A=1,B=2 for A GOOD and B WARNING, then
   * appends PUBLIC_KEY, PRIVATE_KEY and the expiry text. It hashes the default-charset bytes with
   * MD5 and compares the uppercase hex case-sensitively with the returned key.
   */
  private boolean validKey(String key, String expirationText ) {
    boolean validKey = false;
    
	try {
	    MessageDigest digest;
		digest = MessageDigest.getInstance("MD5");
	    StringBuffer buffer = new StringBuffer();
	    
	    boolean firstProduct = true;
	    for ( String product : getProducList() )
	    {
	       LicenseStatus status = licenseMap.get(product);
	       if (! firstProduct) 
	       {
	         buffer.append(",");
	       }
	       else
	       {
	         firstProduct = false;
	       }
	       
	      buffer.append(product);
	      buffer.append("=");
	      buffer.append(convertToInt(status));
	    }
	    
	    buffer.append(PUBLIC_KEY);
	    buffer.append(PRIVATE_KEY);
	    buffer.append(expirationText);
	    
	    byte[] md5;
	    
	    md5 = digest.digest(buffer.toString().getBytes());
	    String local = hex(md5);
	    validKey = local.equals(key);
	} catch (NoSuchAlgorithmException e) {
		String msg = "Problem checking CI start result.";
		getLog().error(msg, e);
		throw new CIException(msg, e);
	}

	return validKey;
  }

  
  /**
   * Inverse of convertToLicenseStatus, giving the numeric codes the digest expects; UNKNOWN maps
   * to -1.
   */
  private Object convertToInt(LicenseStatus status)
  {
    switch (status)
    {
      case EXPIRED: return 0;
      case GOOD: return 1;
      case WARNING: return 2;
      default: return -1;
    }
  }

  private Date convertToDate(String line)
  {
    try
    {
      // Parses in US short format (M/d/yy) whatever the server locale; unparseable text becomes a
      // CIException.
      DateFormat df = DateFormat.getDateInstance(DateFormat.SHORT, Locale.US);
      Date d = df.parse(line);
      return d;
    }
    catch (ParseException e)
    {
      String msg = "Could not parse date: " + line;
      getLog().error(msg, e);
      throw new CIException(msg, e);
    }
  }

  /**
   * Discards every stored status, including those for products outside productList, before filling
   * in UNKNOWN for each listed product.
   */
  private void allProductsUnkown()
  {
    needLicenses = true;
    licenseMap.clear();
    for (String product : productList)
    {
      licenseMap.put(product, LicenseStatus.UNKNOWN);
    }
  }


  private boolean expiredResult(Date expiration)
  {
    // The parsed date is midnight at the start of that day, so a result counts as expired once its
    // final day begins.
    return (expiration.getTime() < System.currentTimeMillis());
  }

  private LicenseStatus convertToLicenseStatus(String string)
  {
    LicenseStatus result = LicenseStatus.UNKNOWN;
    
    // Non-numeric text throws NumberFormatException out of the parse loop, and numbers other than
    // 0, 1 and 2 become UNKNOWN.
    int license = Integer.parseInt(string);
    
    switch (license)
    {
      case 0: 
        result = LicenseStatus.EXPIRED;
        break;
      case 1:
        result = LicenseStatus.GOOD;
        break;
      case 2:
        result = LicenseStatus.WARNING;
        break;
      default:
        result = LicenseStatus.UNKNOWN;
        break;
    }
    return result;
  }

  private Logger getLog()
  {
    // The logger is created on first use.
    if (logger == null)
    {
      logger = Logger.getLogger(CILicenseStoredProcess.class);
    }
    return logger;
  }

  private String toCommaSeparated(List<String> list)
  {
    StringBuffer buff = new StringBuffer();
    
    for (String value : list) 
    {
      if ( 0 < buff.length() )
      {
        buff.append(",");
      }

      buff.append(value);
    }
    
    return buff.toString();
  }

  private String hex(byte[] md5)
  {
    char[] b16 = { '0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'A', 'B', 'C', 'D', 'E', 'F' };
    char[] hexCodes = new char[md5.length * 2];
    int b;
    
    for (int i=0; i < md5.length; i++)
    {
      // Masking turns the signed byte into the range 0..255, so -1 becomes 255 and is written FF:
      // high nibble b/16 first, then low nibble b%16.
      b = 0xff & md5[i];
      hexCodes[i*2]= b16[b/16];
      hexCodes[i*2+1] = b16[b%16];
    }
    return new String(hexCodes);
  }
  
  /**
   * Log of the most recent run; it stays null until checkLicenses has executed the stored process.
   */
  public SASLog getSASLog()
  {
    return sasLog;
  }
}
