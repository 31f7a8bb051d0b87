package com.ralnoro.ci.webanalytics.metadata;

import com.ralnoro.ci.webanalytics.data.Data;
import com.ralnoro.metadata.remote.Transformation;
import com.ralnoro.metadata.remote.impl.TransformationImpl;
import com.ralnoro.metadata.remote.impl.TransformationImpl_Stub;
import com.ralnoro.services.ServiceException;
import com.ralnoro.services.information.RepositoryInterface;
import com.ralnoro.services.information.metadata.FolderInterface;

import java.rmi.RemoteException;

/**
 * This class represents the Web Performance Monitor metadata type.
 */
public class WebPerformanceMonitor
  extends WebAnalytics
{
  /**
   * Each constructor passes WebPerformanceMonitor.class so the shared base knows which subtype it
   * builds.
   */
  public WebPerformanceMonitor() throws RemoteException 
  {
    super(WebPerformanceMonitor.class);
  }

  public WebPerformanceMonitor(Transformation trans) throws RemoteException 
  {
    super(trans, WebPerformanceMonitor.class);
  }

  public WebPerformanceMonitor(TransformationImpl trans) throws RemoteException 
  {
    super(trans, WebPerformanceMonitor.class);
  }

  public WebPerformanceMonitor(TransformationImpl_Stub trans) throws RemoteException 
  {
    super(trans, WebPerformanceMonitor.class);
  }
  
  /**
   * Creates a new monitor with the given name inside the folder of the repository.
   */
  public WebPerformanceMonitor(RepositoryInterface repository, 
                               String name, FolderInterface folder) throws RemoteException
  {
    super(repository, name, folder, WebPerformanceMonitor.class);
  }
  
  /* Set the name of an object */
  @Override
  public void setName(String name)
    throws RemoteException
  {
    // Writes the name as the label in the cnfg_wamon parameters first, encoded as it is stored;
    // any failure is ignored so the rename still goes ahead.
    try {
      setString("cnfg_wamon", 
      "label", 
      Data.encode(name, true));
    }
    catch(Exception e){}
    // Sets the metadata name after the label, so both carry the same value.
    super.setName(name);
    // Saves the change at once; a failed save is thrown.
    try {
      super.update();
    }
    catch(ServiceException e){ throw new RemoteException(e.getMessage(), e); }
  }
}
