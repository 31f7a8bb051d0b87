/*
 * Keeps a process-wide cache of up to five built PageOverlay objects, looked up by their
 * parameters' key. getOverlay is synchronized on the class, so lookup, build and insertion happen
 * under one lock. On a miss it builds the overlay and runs its stored process before caching it.
 */
package com.ralnoro.ci.webanalytics.overlay;

import com.ralnoro.ci.webanalytics.data.DataInterface;
import com.ralnoro.ci.webanalytics.metadata.WebMartInterface;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

public class Overlay {
    static List _overlays = new LinkedList();
    static int _maxoverlays = 5;

    public static synchronized PageOverlay getOverlay(PageOverlayParameters p, WebMartInterface wmi, DataInterface di)
        throws Exception
    {
        return getOverlay(p, wmi, di, true);
    }
    public static synchronized PageOverlay getOverlay(PageOverlayParameters p, WebMartInterface wmi, DataInterface di,
                                                      boolean useCaching)
        throws Exception
    {
        PageOverlay po = null;

        // Is this p already on file? just return it
        if( useCaching )
        {
            String key = p.getKey();
            Iterator it = _overlays.iterator(); 
            while( it.hasNext() )
            {
                po = (PageOverlay)it.next();
                if( po.getKey().equals(key) )
                    break;
                po = null;
            }
        }
        // On a miss with a null web mart nothing is built and null is returned; with caching off
        // there is no lookup and no insert.
        if( po == null && wmi != null )
        {
            try
            {
                po = new PageOverlay( p );
                po.runStp( di, wmi, useCaching );
                if( useCaching ) {
                    // Keep a few around
                    if( _overlays.size() >= _maxoverlays )
                        _overlays.remove( 0 );
                    _overlays.add( po );
                }
            }
            catch( Exception ex )
            {
                ex.printStackTrace();
                throw(ex);
            }
        }
        return( po );
    }

}
