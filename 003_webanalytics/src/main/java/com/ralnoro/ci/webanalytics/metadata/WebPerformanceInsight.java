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
 * This class represents the Web Performance Insight metadata type.
 */
public class WebPerformanceInsight
  extends WebAnalytics
{
  /**
   * Each constructor passes WebPerformanceInsight.class so the shared base knows which subtype it
   * builds.
   */
  public WebPerformanceInsight() throws RemoteException 
  {
    super(WebPerformanceInsight.class);
  }

  public WebPerformanceInsight(Transformation trans) throws RemoteException 
  {
    super(trans, WebPerformanceInsight.class);
  }

  public WebPerformanceInsight(TransformationImpl trans) throws RemoteException 
  {
    super(trans, WebPerformanceInsight.class);
  }

  public WebPerformanceInsight(TransformationImpl_Stub trans) throws RemoteException 
  {
    super(trans, WebPerformanceInsight.class);
  }
  
  /**
   * Creates a new insight with the given name inside the folder of the repository.
   */
  public WebPerformanceInsight(RepositoryInterface repository, 
                               String name, FolderInterface folder) throws RemoteException
  {
    super(repository, name, folder, WebPerformanceInsight.class);
  }
  /* Set the name of an object */
  @Override
  public void setName(String name)
    throws RemoteException
  {
    // Writes the name as the label in the cnfg_wains parameters first, encoded as it is stored;
    // any failure is ignored so the rename still goes ahead.
    try {
      setString("cnfg_wains", 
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
