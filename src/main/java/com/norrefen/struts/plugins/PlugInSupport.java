package com.norrefen.struts.plugins;

import java.net.MalformedURLException;
import java.net.URL;

import javax.servlet.ServletException;

import org.apache.struts.action.ActionServlet;
import org.apache.struts.action.PlugIn;
import org.apache.struts.config.ModuleConfig;

/**
 * <p>Base class for Struts PlugIns. Struts sets the plug-in's properties from
 * its set-property elements, then calls {@link #init(ActionServlet, ModuleConfig)},
 * which calls the subclass's {@link #init()} and stores the plug-in in the
 * ServletContext under {@link #getKey()}.</p>
 *
 */
public abstract class PlugInSupport implements PlugIn {

    /** The key under which the plug-in is stored in the ServletContext. */
    protected String key;

    /** The path of the configuration file inside the web application. */
    protected String configURL;

    /** The servlet that loaded this plug-in. */
    protected ActionServlet servlet;

    /**
     * <p>Initialize the subclass, then store this plug-in in the ServletContext.</p>
     *
     * @param servlet ActionServlet
     * @param config ModuleConfig
     * @throws ServletException
     */
    public void init(ActionServlet servlet, ModuleConfig config) throws ServletException {
        this.servlet = servlet;
        init();
        servlet.getServletContext().setAttribute(getKey(), this);
    }

    /**
     * <p>Initialize the subclass.</p>
     *
     * @throws ServletException
     */
    public abstract void init() throws ServletException;

    /**
     * <p>Remove this plug-in from the ServletContext.</p>
     */
    public void destroy() {
        servlet.getServletContext().removeAttribute(getKey());
    }

    /**
     * @return the key under which this plug-in is stored
     */
    public String getKey() {
        return key;
    }

    /**
     * @param key the key under which this plug-in is stored
     */
    public void setKey(String key) {
        this.key = key;
    }

    /**
     * @param configURL the configuration file's path inside the web application
     */
    public void setConfigURL(String configURL) {
        this.configURL = configURL;
    }

    /**
     * <p>Not public, so that configURL stays a writable String bean property.</p>
     *
     * @return the URL of the configuration file inside the web application
     * @throws MalformedURLException
     */
    protected URL getConfigURL() throws MalformedURLException {
        return servlet.getServletContext().getResource(
            configURL.startsWith("/") ? configURL : "/" + configURL);
    }
}
