/*
 * Runs an applet for tests. The constructor loads the class by name and passes itself as the stub
 * and context. It places the applet at the screen origin in an undecorated frame with no layout
 * manager, then runs init and start before returning. Calls to showDocument and showStatus append
 * to two synchronized lists, which the polling helpers read from the test thread. Images come
 * either from paint() directly or from a Robot screen capture.
 */
import java.applet.Applet;
import java.applet.AppletContext;
import java.applet.AppletStub;
import java.applet.AudioClip;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Rectangle;
import java.awt.Robot;
import java.awt.Toolkit;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Plays the applet host's part: gives the applet its size, parameters and code base, puts it in a
 * Frame on the (Xvfb) screen, and records what the applet asks of the host.
 */
class AppletHost implements AppletStub, AppletContext {
  final Applet applet;
  /**
   * Entries have the form "url target", for example the resolved five.htm, a space, then _top. The
   * list is synchronized because applet threads add to it while the test thread reads it.
   */
  final List<String> documents = Collections.synchronizedList(new ArrayList<String>());
  final List<String> statuses = Collections.synchronizedList(new ArrayList<String>());
  private final Map<String, String> params;
  private final URL base;
  private final Frame frame = new Frame();
  /**
   * Threads created by the start thread inherit this group, so awaitEnd can count them.
   */
  private final ThreadGroup threads = new ThreadGroup("applet");
  private final Robot robot;

  AppletHost(String appletClass, Map<String, String> params, File codeBase, int width, int height)
      throws Exception {
    this.params = params;
    base = codeBase.toURI().toURL();
    applet = (Applet) Class.forName(appletClass).getDeclaredConstructor().newInstance();
    applet.setStub(this);
    frame.setUndecorated(true);
    // With no layout manager, the explicit bounds below hold, so the applet fills the frame at
    // (0,0).
    frame.setLayout(null);
    frame.add(applet);
    applet.setBounds(0, 0, width, height);
    frame.setBounds(0, 0, width, height);
    frame.setVisible(true);
    robot = new Robot();
    // Lets the frame finish showing before init runs.
    robot.waitForIdle();
    applet.init();
    Thread starter = new Thread(threads, applet::start);
    starter.start();
    // join waits only for start() to return, not for threads that start() launched.
    starter.join();
  }

  /** What paint() draws, into an image of the applet's size. */
  BufferedImage painted() {
    BufferedImage image = new BufferedImage(applet.getWidth(), applet.getHeight(),
        BufferedImage.TYPE_INT_RGB);
    Graphics g = image.getGraphics();
    applet.paint(g);
    g.dispose();
    return image;
  }

  /** What the screen shows of the applet. */
  BufferedImage screen() {
    // Unlike painted(), this captures what is actually displayed, including animation frames.
    return robot.createScreenCapture(new Rectangle(applet.getLocationOnScreen(), applet.getSize()));
  }

  void mouse(int id, int x, int y, int modifiers) {
    // Click count is 1, and the popup-trigger flag is set whenever any modifier is given.
    applet.dispatchEvent(new MouseEvent(applet, id, System.currentTimeMillis(), modifiers, x, y, 1,
        modifiers != 0));
  }

  /** Waits until the applet has asked to show url (relative to the code base) in target. */
  boolean awaitDocument(String url, String target, long millis) throws Exception {
    // Built in the same form that showDocument records, with url resolved against the code base.
    String wanted = new URL(base, url) + " " + target;
    long end = System.currentTimeMillis() + millis;
    while (!documents.contains(wanted)) {
      if (System.currentTimeMillis() > end) return false;
      Thread.sleep(50);
    }
    return true;
  }

  /** Waits until the applet's own threads have ended. */
  boolean awaitEnd(long millis) throws InterruptedException {
    long end = System.currentTimeMillis() + millis;
    // Polls every 100 ms and gives up with false after the deadline.
    while (threads.activeCount() > 0) {
      if (System.currentTimeMillis() > end) return false;
      Thread.sleep(100);
    }
    return true;
  }

  void close() {
    applet.stop();
    applet.destroy();
    frame.dispose();
  }

  // AppletStub
  public boolean isActive() { return true; }
  /**
   * The document base is the same directory as the code base.
   */
  public URL getDocumentBase() { return base; }
  public URL getCodeBase() { return base; }
  public String getParameter(String name) { return params.get(name); }
  public AppletContext getAppletContext() { return this; }
  public void appletResize(int width, int height) {}

  // AppletContext
  public AudioClip getAudioClip(URL url) { return null; }
  public Image getImage(URL url) { return Toolkit.getDefaultToolkit().createImage(url); }
  public Applet getApplet(String name) { return null; }
  public Enumeration<Applet> getApplets() { return Collections.enumeration(Collections.singleton(applet)); }
  /**
   * The one-argument form is recorded with target _self.
   */
  public void showDocument(URL url) { showDocument(url, "_self"); }
  public void showDocument(URL url, String target) { documents.add(url + " " + target); }
  public void showStatus(String status) { statuses.add(status); }
  public void setStream(String key, InputStream stream) {}
  public InputStream getStream(String key) { return null; }
  public Iterator<String> getStreamKeys() { return Collections.<String>emptyIterator(); }
}
