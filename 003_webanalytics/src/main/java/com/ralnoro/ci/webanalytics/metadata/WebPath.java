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
 * This class represents the Web Path metadata type.
 */
public class WebPath
  extends WebAnalytics
{
  /**
   * Each constructor passes WebPath.class so the shared base knows which subtype it builds.
   */
  public WebPath() throws RemoteException 
  {
    super(WebPath.class);
  }

  public WebPath(Transformation trans) throws RemoteException 
  {
    super(trans, WebPath.class);
  }

  public WebPath(TransformationImpl trans) throws RemoteException 
  {
    super(trans, WebPath.class);
  }

  public WebPath(TransformationImpl_Stub trans) throws RemoteException 
  {
    super(trans, WebPath.class);
  }
  
  /**
   * Creates a new path with the given name inside the folder of the repository.
   */
  public WebPath(RepositoryInterface repository, 
                    String name, FolderInterface folder) throws RemoteException
  {
    super(repository, name, folder, WebPath.class);
  }
  
  /**
   * Set the name of this metadata object.
   * @param name The name of the metadata object
   */
  @Override
  public void setName(String name) throws RemoteException
  {
    // Writes the name as the label in the cnfg_wapath parameters first, encoded as it is stored;
    // any failure is ignored so the rename still goes ahead.
    try {
      setString("cnfg_wapath",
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
