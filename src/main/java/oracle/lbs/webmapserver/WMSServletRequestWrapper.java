/*
 * Copies the wrapped request's parameters into a private map when it is built, so later code reads
 * them through the getters and can add entries with addParameter. Every parameter accessor
 * overridden here answers from that map and never from the wrapped request. Parameters added
 * afterwards are therefore visible to all of them.
 */
package oracle.lbs.webmapserver;

import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;
import java.util.Vector;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;

import oracle.mapviewer.share.util.LogFactory;

/**
 * Request wrapper that keeps its own copy of the request parameters, so that
 * they can be read back and extended with additional parameters.
 */
public class WMSServletRequestWrapper extends HttpServletRequestWrapper
{
    // Get logger instance
    private static Logger log = LogFactory.getLogger(LogFactory.LoggerEnum.WMS);
    /**
     * Holds one value per name. The constructor and addParameter store Strings; only entries put
     * through the map returned by getParameterMap can be of another type.
     */
    private HashMap  parameterMap = new HashMap();

    public WMSServletRequestWrapper(HttpServletRequest request)
    {
        super(request);
        Enumeration theNames = request.getParameterNames();
        while (theNames.hasMoreElements())
        {
            String theParam = (String)theNames.nextElement();
            // Only the first value of a multi-valued parameter is copied, because getParameter
            // returns one value.
            String   theValue = request.getParameter(theParam);
            parameterMap.put(theParam, theValue);
            log.finest("Name = " + theParam + " Value = " + theValue);
        }
    }

    @Override
    public Map getParameterMap()
    {
        // Returns the live internal map, so changes made through it are seen by getParameter and
        // the other accessors.
        return parameterMap;
    }

    @Override
    public String getParameter(String name)
    {
        Object   value = null;

        value = parameterMap.get(name);
        if(value == null)
            return null;
        // A String[] entry yields its first element; any other non-null type falls back to
        // toString.
        if(value instanceof String)
            return (String)value;
        else if(value instanceof String[])
            return ((String[]) value)[0];
        return value.toString();
    }

    /**
         * Returns an <code>Enumeration</code> of <code>String</code> objects containing the names of 
         * the parameters contained in this request. If the request has no parameters, the method returns an empty <code>Enumeration</code>.
         * 
         * @return an <code>Enumeration</code> of <code>String</code> objects, each String containing the name of a request parameter; 
         * or an empty <code>Enumeration</code> if the request has no parameters
         */
        @Override
        public Enumeration getParameterNames() {
            Enumeration theNames = null;
            // Takes a snapshot of the current names, so later addParameter calls do not alter an
            // Enumeration already returned.
            Vector  theVector = new Vector(parameterMap.keySet());
            if(theVector != null)
                theNames = theVector.elements();
            return theNames;
        }
        /**
         * Returns an array of <code>String</code> objects containing all of the values the given request parameter has, 
         * or null if the parameter does not exist.
         * 
         * @param name - a <code>String</code> containing the name of the parameter whose value is requested
         * 
         * @return an array of <code>String</code> objects containing the parameter's values 
         * 
         * @see ServletRequest#getParameter
         */
        public String[] getParameterValues(String name){
            Object    theValue = null;
            String[]  theValuesArray = null;
            theValue = parameterMap.get(name);
            
            // A single String is wrapped in a one-element array. A missing name or any other value
            // type gives null.
            if(theValue instanceof String[])
                return (String[])theValue;
            else if (theValue instanceof String)
            {
                theValuesArray = new String[1];
                theValuesArray[0] = (String) theValue;
            }
            return theValuesArray;
        }
        
        
        public void addParameter(String name, String value)
        {
            parameterMap.put(name, value);
        }

}
