/*
 * Lets the tests run a Tsevia applet without a browser. start builds the applet and hands it this
 * host, which acts as both its stub and its context, so parameters, codebase, images and status
 * all go through one object. The host ignores audio, other applets, documents and streams, or
 * returns nothing or an empty result for them.
 */
package net.melvoro.tsevia;

import java.applet.Applet;
import java.applet.AppletContext;
import java.applet.AppletStub;
import java.applet.AudioClip;
import java.awt.Frame;
import java.awt.Image;
import java.awt.Toolkit;
import java.io.InputStream;
import java.net.URL;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.Map;

/**
 * Does the host's part for the tests: the applet's parameters and codebase, images through the
 * Toolkit, and the status line; start puts the applet in a packed Frame before init, as a page
 * does.
 */
class AppletHost implements AppletStub, AppletContext {
  /**
   * Serves as both document base and code base, so a relative name such as "template.png" resolves
   * inside the folder given to start.
   */
  private final URL codeBase;

  private final Map<String, String> parameters;

  private AppletHost(URL codeBase, Map<String, String> parameters) {
    this.codeBase = codeBase;
    this.parameters = parameters;
  }

  /**
   * setStub has to come before init, so that init can already read parameters and the codebase;
   * pack makes the frame displayable and gives the applet its size first.
   */
  static Tsevia start(URL codeBase, Map<String, String> parameters) {
    Tsevia applet = new Tsevia();
    applet.setStub(new AppletHost(codeBase, parameters));
    Frame frame = new Frame();
    frame.add(applet);
    frame.pack();
    applet.init();
    return applet;
  }

  public boolean isActive() {
    return true;
  }

  public URL getDocumentBase() {
    return codeBase;
  }

  public URL getCodeBase() {
    return codeBase;
  }

  /**
   * A name missing from the map gives null, which is how a test leaves a parameter at the applet's
   * default.
   */
  public String getParameter(String name) {
    return parameters.get(name);
  }

  /**
   * Returns this same instance, so the context and the stub share one codebase.
   */
  public AppletContext getAppletContext() {
    return this;
  }

  public void appletResize(int width, int height) {
  }

  public AudioClip getAudioClip(URL url) {
    return null;
  }

  public Image getImage(URL url) {
    return Toolkit.getDefaultToolkit().getImage(url);
  }

  public Applet getApplet(String name) {
    return null;
  }

  public Enumeration<Applet> getApplets() {
    return Collections.emptyEnumeration();
  }

  public void showDocument(URL url) {
  }

  public void showDocument(URL url, String target) {
  }

  public void showStatus(String status) {
  }

  public void setStream(String key, InputStream stream) {
  }

  public InputStream getStream(String key) {
    return null;
  }

  public Iterator<String> getStreamKeys() {
    return Collections.emptyIterator();
  }
}
