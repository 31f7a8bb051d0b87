/*
 * Holds one RGB color parsed from text, falling back to red, and derives lighter shades toward
 * white for heatmap intensities. The color can be read from or saved to an application property
 * kept for each web mart as id/pageoverlay-heatmap-color. The saved "0x"-prefixed form is one that
 * set parses back.
 */
package com.ralnoro.ci.webanalytics.overlay;

import com.ralnoro.ci.webanalytics.data.DataInterface;
import com.ralnoro.ci.webanalytics.metadata.WebMartInterface;

/**
 * Utility helper to create various intensities of a color
 * 
 */
public class BaseColor {
    int r;
    int b;
    int g;

    static final String metaDataProperty = "pageoverlay-heatmap-color";

    public BaseColor(String colorStr) { 
        set(colorStr); 
    }

    public BaseColor(WebMartInterface wmi, DataInterface di, String appname) throws Exception { 
        // The property name is the web mart id, a slash and metaDataProperty; a null property
        // value leaves set's red default.
        String property = wmi.getId() + "/" + metaDataProperty;
        String colorStr = di.getApplicationProperty(appname, property);

        try {
            // Any failure in getting or using the logger is swallowed, so the color is still set.
            di.getLogger(this).debug("getColorFromMetaData(): get " + property + " -> " + colorStr );
        } catch (Throwable t) {

        }
        set(colorStr); 
    }
    
    /**
     * Each of these blends one channel toward white: f=1 gives the channel itself and f=0 gives
     * 255. With r=0 and f=0.5, 0+0.5*255=127.5 truncates to 127.
     */
    public int fR(double f) { return (int) (r + ((1.0-f) * (255-r))); }
    public int fG(double f) { return (int) (g + ((1.0-f) * (255-g))); }
    public int fB(double f) { return (int) (b + ((1.0-f) * (255-b))); }

    public boolean equals(Object o) {
        boolean result = false;

        if( o!=null && o.getClass()==BaseColor.class ) {
            BaseColor other = (BaseColor) o;
            result = (r==other.r && g==other.g && b==other.b );
        }
        return result;
    }

    public String toString() {
        return "(r="+r+" g="+g+" b="+b+")";
    }

    public String rgbstring(String prefix) { 
    	return rgbstring(prefix,r,g,b); 
    }

    static public String rgbstring(String prefix, int r, int g, int b) {
        String ret = prefix;
        try {
            String s = Integer.toHexString(r);
            // Pads a single hex digit to two, e.g. 10 gives "a" then "0a", so (255,0,10) with
            // prefix "#" gives "#ff000a".
            if( s.length() != 2 ) {
                s = "0" + s;
            }
            ret += s;

            s = Integer.toHexString(g);
            if( s.length() != 2 ) {
                s = "0" + s;
            }
            ret += s;

            s = Integer.toHexString(b);
            if( s.length() != 2 ) {
                s = "0" + s;
            }
            ret += s;
            return ret;
        } catch(Exception e) {
        	return prefix + "000000";
        }
    }

    /**
     * Parse the given String and set the RGB values of the internal color. 
     * The input string can be formatted like 
     *  0xFFFFFF, #ffffff, ffffff, transparent or default
     * 
     * In case the data cannot be parsed, a default value of red is assumed
     * 
     * @param colorStr
     */
    private void set(String colorStr) {
        // Red is preset, so a null, empty, "default" or unparseable string leaves red.
        this.r = 255; this.g = 0; this.b = 0;

        if( colorStr != null && colorStr.length() > 0 ) {
            if( "transparent".equals(colorStr) ) {
                this.b = this.g = this.r = 255;
                return;
            } else if( "default".equals(colorStr)) {
                ; // default values are set above
            } else {
                String p;
                if ( colorStr.toLowerCase().startsWith("0x") ) {
                    p = colorStr.substring(2);
                } else if (colorStr.startsWith("#") ) {
                    p = colorStr.substring(1);
                } else {
                    p = colorStr;
                }

                try {
                    int x = Integer.parseInt(p, 16);
                    // Red is shifted without a mask, so a value above 0xFFFFFF or a negative one
                    // such as "-1" puts r outside 0..255, and the bounds check resets to red.
                    // Example: "#00ff80" gives r=0, g=255, b=128.
                    this.r = x>>16;
                    this.g = x>>8 & 0xFF;
                    this.b = x & 0xFF;
                } catch (NumberFormatException e) {
                    System.err.println("colorStr: " + colorStr + " [" + p + "]");
                    e.printStackTrace();
                }
            }
        }
        // make sure that none of the color values is out of bounds
        if( r < 0 || r > 255 || g < 0 || g > 255 || b < 0 || b > 255  ) {
            r = 255; g = 0; b = 0;
        }
    }
    
    public void setInMetaData(WebMartInterface wmi, DataInterface di, String appname) throws Exception {
        String property = null;
        String value = rgbstring("0x", r, g, b );
        
        try {
            property = wmi.getId() + "/" + metaDataProperty;
            di.setApplicationProperty( appname, property, value, true);
            di.getLogger(this).info("setInMetaData(): store " + property + " -> " + value );
        } catch (Exception e) {
            e.printStackTrace();
            System.err.println( "   : " + property + " -> " + value );
            // Rethrown after printing, so callers still see the failure.
            throw e;
        }
    }

}
