import static java.awt.event.MouseEvent.MOUSE_EXITED;
import static java.awt.event.MouseEvent.MOUSE_MOVED;
import static java.awt.event.MouseEvent.MOUSE_PRESSED;
import static java.awt.event.MouseEvent.MOUSE_RELEASED;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assume.assumeTrue;

import java.awt.Font;
import java.awt.Graphics;
import java.awt.Rectangle;
import java.awt.event.InputEvent;
import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;
import javax.imageio.ImageIO;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.rules.Timeout;
import org.junit.runner.RunWith;
import org.junit.runners.Parameterized;
import org.junit.runners.Parameterized.Parameters;

/** The jobs of ../shared/jobs.md, run against each of the five applets as a host runs them. */
@RunWith(Parameterized.class)
public class MagicButtonsTest {
  private static final int TEXT = 0x123456;
  private static final Font FONT = new Font("SansSerif", Font.BOLD, 16);
  private static final String ROW = "\"text:%s\" \"\" \"\" \"%s\" \"%s\"\n";

  @Parameters(name = "{0}")
  public static Collection<Object[]> applets() {
    return Arrays.asList(new Object[][] {
      {"mgafree", "Sample Applets Inc. 1999 (www.vendor.example)",
          "http://www.vendor.example/free.htm", new String[] {}},
      {"mgbfree", "Example Applets Company 1999 (www.t.example)",
          "http://www.t.example/free.htm", new String[] {"clockwise", "0"}},
      {"mgcfree", "Sample Visuals Co. 1999 (www.applets.example)",
          "http://www.applets.example/free.htm", new String[] {"transition-type", "3", "tweak", "100101011"}},
      {"mgdfree", "Sample Studio 1999 (www.sample-studio.example)",
          "http://www.sample-studio.example/free.htm",
          new String[] {"columns", "4", "wave-type", "2", "wave-amplitude", "3"}},
      {"mgefree", "Acme Button Makers Ltd. 1999 (www.x.example)",
          "http://www.x.example/free.htm", new String[] {"transition-type", "4", "pulse", "on"}},
    });
  }

  @Rule public TemporaryFolder temp = new TemporaryFolder();
  @Rule public Timeout timeout = Timeout.seconds(150);
  private final String applet;
  private final String notice;
  private final String infoPage;
  private final String[] own;
  private AppletHost host;

  public MagicButtonsTest(String applet, String notice, String infoPage, String[] own) {
    this.applet = applet;
    this.notice = notice;
    this.infoPage = infoPage;
    this.own = own;
  }

  @After
  public void close() {
    if (host != null) host.close();
  }

  /** Jobs 1 to 5, 8 (unicode), 9 and 10 on one start, in a 500x50 applet. */
  @Test
  public void loadsAndAnswersHoverClickStartRowInfoPageAndShimmers() throws Exception {
    File dir = site(String.format(ROW, "One", "link one.htm;link two.htm,frame2", "First status")
        + String.format(ROW, "\\\\u00c4two", "link three.htm", "")
        + String.format(ROW, "Three", "link four.htm,_self;start", "Third status")
        + String.format(ROW, "Four", "start;link five.htm", "Fourth status"), "ISO-8859-1");
    host = new AppletHost(applet, params("encoding", "unicode"), dir, 500, 50);
    Thread.sleep(2000);
    // Job 5: a right click opens the vendor's page, even while loading.
    host.mouse(MOUSE_RELEASED, 10, 10, InputEvent.BUTTON3_MASK);
    assertTrue("info page", host.awaitDocument(infoPage, "_blank", 2000));
    // Job 4: the last start row is opened once loading ends.
    assertTrue("start row", host.awaitDocument("five.htm", "_top", 30000));
    assertEquals(2, host.documents.size());

    // Job 1: one row of menu rows splits the width; labels in textcol1 with the given font.
    BufferedImage grid = host.painted();
    String[] labels = {"One", "\u00c4two", "Three", "Four"};
    for (int i = 0; i < 4; i++) assertLabel(grid, new Rectangle(125 * i, 0, 125, 50), labels[i]);

    // Job 9: left alone, the buttons shimmer and come back to rest.
    awaitScreen(() -> same(host.screen(), grid), 5000, "screen shows the grid");
    awaitScreen(() -> !same(host.screen(), grid), 15000, "idle shimmer");
    awaitScreen(() -> same(host.screen(), grid), 15000, "shimmer ends");

    // Job 2: hover shows the status and the hover look; an empty status shows " ".
    Rectangle first = new Rectangle(0, 0, 125, 50);
    host.mouse(MOUSE_MOVED, 60, 25, 0);
    assertEquals(Arrays.asList("First status"), host.statuses);
    BufferedImage hover = settled(first, grid);
    host.mouse(MOUSE_MOVED, 185, 25, 0);
    assertEquals(Arrays.asList("First status", " "), host.statuses);

    // Job 3: down shows the pressed look, up opens every link of the row with its target.
    host.mouse(MOUSE_MOVED, 60, 25, 0);
    host.mouse(MOUSE_PRESSED, 60, 25, 0);
    BufferedImage pressed = settled(first, grid);
    assertFalse(same(hover, pressed));
    host.mouse(MOUSE_RELEASED, 60, 25, 0);
    assertTrue(host.awaitDocument("one.htm", "_top", 1000));
    assertTrue(host.awaitDocument("two.htm", "frame2", 1000));
    assertEquals(4, host.documents.size());

    // Job 2: leaving the applet fades everything back.
    host.mouse(MOUSE_EXITED, 600, 25, 0);
    awaitScreen(() -> same(host.screen(), grid), 10000, "fade back on exit");
  }

  /** Job 6: one picture, states stacked normal, pressed, hover with 1-pixel gaps. */
  @Test
  public void stackedPictureGivesTheButtonsAndTheirSize() throws Exception {
    BufferedImage strip = new BufferedImage(100, 62, BufferedImage.TYPE_INT_RGB);
    fill(strip, 0, 20, 0x3060c0);
    fill(strip, 20, 1, 0xffffff);
    fill(strip, 21, 20, 0xc03060);
    fill(strip, 41, 1, 0xffffff);
    fill(strip, 42, 20, 0x60c030);
    File dir = site(fourRows(), "ISO-8859-1");
    ImageIO.write(strip, "png", new File(dir, "strip.png"));
    host = new AppletHost(applet, params("images", "strip.png"), dir, 300, 100);
    assertPictures(20, 0x3060c0, 0xc03060, 0x60c030);
  }

  /** Job 6: one picture a state. */
  @Test
  public void onePicturePerStateGivesTheButtonsAndTheirSize() throws Exception {
    File dir = site(fourRows(), "ISO-8859-1");
    int[] colours = {0x204080, 0x802040, 0x408020};
    for (int i = 0; i < 3; i++) {
      BufferedImage picture = new BufferedImage(100, 25, BufferedImage.TYPE_INT_RGB);
      fill(picture, 0, 25, colours[i]);
      ImageIO.write(picture, "png", new File(dir, "state" + i + ".png"));
    }
    host = new AppletHost(applet, params("image0", "state0.png", "image1", "state1.png",
        "image2", "state2.png"), dir, 300, 100);
    assertPictures(25, colours[0], colours[1], colours[2]);
  }

  /**
   * Jobs 7, 8 and 11: columns fix the grid, filled down each column; labels are re-read as
   * Shift_JIS; with an escape page a picture that doesn't load is dropped for the generated art.
   * The menu rules: with an escape page a sixth string starts a row, unquoted words are skipped,
   * a line of one string is a row of its own, and a last line of five strings counts without its
   * newline.
   */
  @Test
  public void columnsLayOutTheGridAndLabelsAreReadInTheirEncoding() throws Exception {
    String[] labels = {"One", "\u03a9\u03bcega", "Three", "Four", "Bare", "Five"};
    String menu = String.format(ROW, labels[0], "link a.htm", "a").trim() + " "
        + String.format(ROW, labels[1], "link a.htm", "a") + "words 12 "
        + String.format(ROW, labels[2], "link a.htm", "a") + String.format(ROW, labels[3], "link a.htm", "a")
        + "\"text:" + labels[4] + "\"\n" + String.format(ROW, labels[5], "link a.htm", "a").trim();
    host = new AppletHost(applet, params("columns", "3", "encoding", "Shift_JIS",
        "escapepage", "escape.htm", "image0", "missing.png"), site(menu, "Shift_JIS"), 300, 100);
    BufferedImage grid = awaitGrid();
    for (int i = 0; i < 6; i++) {
      assertLabel(grid, new Rectangle(100 * (i / 2), 50 * (i % 2), 100, 50), labels[i]);
    }
  }

  /** Job 10, mgdfree: a radial wave of the shortest length still loads on small cells. */
  @Test
  public void shortRadialWaveLoadsOnSmallCells() throws Exception {
    assumeTrue(applet.equals("mgdfree"));
    String menu = fourRows() + fourRows() + String.format(ROW, "Go", "start;link go.htm", "");
    host = new AppletHost(applet, params("columns", "6", "wave-type", "1", "wave-length", "1"),
        site(menu, "ISO-8859-1"), 150, 50);
    assertTrue("loaded", host.awaitDocument("go.htm", "_top", 30000));
  }

  /** Job 11: with an escape page, codes under 10 send the host there. */
  @Test
  public void errorsUnderTenGoToTheEscapePage() throws Exception {
    File dir = site(fourRows(), "ISO-8859-1");
    File empty = temp.newFolder();
    Object[][] starts = {
      {dir, params("copyright", "Someone Else 1999"), 300, 100}, // 9
      {dir, params(), 100, 40}, // 0
      {empty, params(), 300, 100}, // 7: no menu.txt
    };
    for (Object[] start : starts) {
      @SuppressWarnings("unchecked")
      Map<String, String> with = (Map<String, String>) start[1];
      with.put("escapepage", "escape.htm");
      host = new AppletHost(applet, with, (File) start[0], (Integer) start[2], (Integer) start[3]);
      assertTrue(host.awaitDocument("escape.htm", "_self", 20000));
      assertTrue(host.awaitEnd(5000));
      host.close();
      host = null;
    }
  }

  /** Job 11: without an escape page, a picture that doesn't load (22 for image1) stops the load. */
  @Test
  public void pictureThatDoesNotLoadLeavesTheGridUndrawn() throws Exception {
    host = new AppletHost(applet, params("image1", "missing.png"), site(fourRows(), "ISO-8859-1"),
        300, 100);
    assertTrue(host.awaitEnd(20000));
    assertNull(ink(host.painted(), new Rectangle(0, 0, 300, 100)));
    assertTrue(host.documents.isEmpty());
  }

  private void assertPictures(int height, int normal, int pressed, int hover) throws Exception {
    BufferedImage grid = awaitGrid();
    String[] labels = {"One", "Two", "Three", "Four"};
    for (int i = 0; i < 4; i++) {
      Rectangle cell = new Rectangle(0, height * i, 100, height);
      assertLabel(grid, cell, labels[i]);
      assertEquals(normal, grid.getRGB(2, cell.y + 2) & 0xffffff);
    }
    assertEquals("a cell of the second column", normal, grid.getRGB(102, 2) & 0xffffff);
    host.mouse(MOUSE_MOVED, 50, height + 5, 0);
    awaitScreen(() -> (host.screen().getRGB(2, height + 2) & 0xffffff) == hover, 5000, "hover");
    host.mouse(MOUSE_PRESSED, 50, height + 5, 0);
    awaitScreen(() -> (host.screen().getRGB(2, height + 2) & 0xffffff) == pressed, 5000, "pressed");
  }

  private String fourRows() {
    return String.format(ROW, "One", "link one.htm", "1") + String.format(ROW, "Two", "link two.htm", "2")
        + String.format(ROW, "Three", "link three.htm", "3") + String.format(ROW, "Four", "link four.htm", "4");
  }

  private File site(String menu, String charset) throws Exception {
    File dir = temp.newFolder();
    Files.write(new File(dir, "menu.txt").toPath(), menu.getBytes(charset));
    return dir;
  }

  private Map<String, String> params(String... pairs) {
    Map<String, String> params = new HashMap<>();
    params.put("copyright", notice);
    params.put("textcol1", Integer.toHexString(TEXT));
    params.put("textfont", FONT.getName());
    params.put("textsize", "" + FONT.getSize());
    params.put("textstyle", "" + FONT.getStyle());
    for (int i = 0; i < own.length; i += 2) params.put(own[i], own[i + 1]);
    for (int i = 0; i < pairs.length; i += 2) params.put(pairs[i], pairs[i + 1]);
    return params;
  }

  /** Waits until paint() draws the grid: labels in textcol1. */
  private BufferedImage awaitGrid() throws Exception {
    awaitScreen(() -> ink(host.painted(), new Rectangle(0, 0, 300, 100)) != null, 30000, "grid");
    return host.painted();
  }

  private static void awaitScreen(BooleanSupplier condition, long millis, String what)
      throws InterruptedException {
    long end = System.currentTimeMillis() + millis;
    while (!condition.getAsBoolean()) {
      assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
      Thread.sleep(50);
    }
  }

  /** Waits until the cell's screen look differs from its idle look and stops changing. */
  private BufferedImage settled(Rectangle cell, BufferedImage idle) throws InterruptedException {
    BufferedImage before = idle.getSubimage(cell.x, cell.y, cell.width, cell.height);
    awaitScreen(() -> !same(before, onScreen(cell)), 5000, "a new look");
    BufferedImage now = onScreen(cell);
    while (true) {
      Thread.sleep(300);
      BufferedImage next = onScreen(cell);
      if (same(now, next)) return next;
      now = next;
    }
  }

  private BufferedImage onScreen(Rectangle cell) {
    return host.screen().getSubimage(cell.x, cell.y, cell.width, cell.height);
  }

  private static void assertLabel(BufferedImage grid, Rectangle cell, String text) {
    BufferedImage reference = new BufferedImage(300, 60, BufferedImage.TYPE_INT_RGB);
    Graphics g = reference.getGraphics();
    g.setFont(FONT);
    g.setColor(new java.awt.Color(TEXT));
    g.drawString(text, 10, 40);
    Rectangle want = ink(reference, new Rectangle(0, 0, 300, 60));
    Rectangle got = ink(grid, cell);
    assertNotNull("label " + text + " in " + cell, got);
    assertEquals("label " + text, want.getSize(), got.getSize());
    assertEquals("label " + text + " centred", cell.getCenterX(), got.getCenterX(), 4);
  }

  /** The bounds of the textcol1 pixels in area, or null. */
  private static Rectangle ink(BufferedImage image, Rectangle area) {
    Rectangle found = null;
    for (int x = area.x; x < area.x + area.width; x++) {
      for (int y = area.y; y < area.y + area.height; y++) {
        if ((image.getRGB(x, y) & 0xffffff) != TEXT) continue;
        if (found == null) found = new Rectangle(x, y, 1, 1);
        else found.add(new Rectangle(x, y, 1, 1));
      }
    }
    return found;
  }

  private static boolean same(BufferedImage a, BufferedImage b) {
    return Arrays.equals(pixels(a), pixels(b));
  }

  private static int[] pixels(BufferedImage image) {
    return image.getRGB(0, 0, image.getWidth(), image.getHeight(), null, 0, image.getWidth());
  }

  private static void fill(BufferedImage image, int y, int height, int rgb) {
    for (int x = 0; x < image.getWidth(); x++) {
      for (int i = y; i < y + height; i++) image.setRGB(x, i, rgb);
    }
  }
}
