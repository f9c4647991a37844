/*
 * Runs an applet that shows a grid of animated menu buttons read from a text file of quoted
 * fields, where each button can open one or more pages. The thread created by start runs startup.
 * Startup slides in a text banner and performs its checks. It then loads the menu, which sets
 * rowCount, before the images, because loadImages sizes the grid from rowCount. Next it lays out
 * tileRects and paints every tile in its normal state into gridImage, then hands over to animate,
 * which steps each tile through the precomputed frameImages and frameColours. handleEvent changes
 * tileState, tileDone and selected, which animate acts on in its next pass; paint draws only the
 * banner or the static grid, while updateTile draws animated tiles straight to the screen.
 */
import java.applet.Applet;
import java.awt.Color;
import java.awt.Event;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.MediaTracker;
import java.awt.Rectangle;
import java.awt.image.MemoryImageSource;
import java.awt.image.PixelGrabber;
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.StreamTokenizer;
import java.net.InetAddress;
import java.net.URL;
import java.util.StringTokenizer;

public class mgbfree extends Applet implements Runnable {

  private String texts[];
  /**
   * loadImages overwrites both in every branch, from the button image or from the applet bounds.
   */
  private int tileWidth = 100;   // default tile width and height
  private int tileHeight = 20;
  private int tileCount;
  private boolean dragging;
  /**
   * rowCount is the number of menu rows parsed; selected is the tile last pressed or entered, -1
   * for none; status is 2 while starting, 1 after a failure and 0 once ready.
   */
  private int rows, columns, rowCount, status, errorCode, frames, frameDelay, selected = -1;
  private int rowIndex, startRow = -1, requestedColumns, stepIn;
  private boolean ready, running, reverse;
  /**
   * Per tile: 0 normal, 1 highlighted, 2 pressed.
   */
  private int tileState[];
  private boolean tileDone[];
  /**
   * tileProgress holds a fractional frame position from 0 to frames; tileDone marks tiles that
   * animate can skip.
   */
  private double tileProgress[], stepOut;
  private String tileLabels[], tileStatus[], tileActions[];
  private Font font;
  private Rectangle tileRect, tileRects[];
  /**
   * Index 0 is the normal label colour, 1 the highlighted one, 3 the background and 4 the pressed
   * label colour.
   */
  private Color colours[] = new Color[5];
  private Color frameColours [];
  private Thread thread;
  private long lastTick;

  private String defaultTarget = "_top";

  /**
   * Slot 12 is scratch: init overwrites it with composed names such as textcol1 or image0 before
   * each lookup.
   */
  private String paramNames[] = {
    "escapepage",             // 0
    "copyright",              // 1
    "textcol",                // 2
    "bgcolour",               // 3
    "textfont",               // 4
    "textsize",               // 5
    "textstyle",              // 6
    "transition-frames",      // 7
    "transition-inspeed",     // 8
    "transition-outspeed",    // 9
    "transition-time",        // 10
    "m",                      // 11
    "dummy",                  // 12
    "image",                  // 13
    "clockwise",              // 14
    "columns",                // 15
    "encoding"                // 16 (if not specified then default is used
                              // Some possible values are Shift_JIS and Unicode
  };

  private Image frameImages[];
  private Image tileImage, gridImage, banner;
  private Image stateImages[] = new Image[3];
  private String imageNames[] = new String[4];
  private Graphics tileGraphics, bufferGraphics;

  // Graphics vars used for off screen drawing
  private Graphics offGraphics;
  private Image offscreen;

  private URL documentBase;
  private URL codeBase;
  private URL errorPage;

  private String mark, menuFile, encoding, unusedString;

  /**
   * Parses the parameter in the given radix, falling back to defaultValue when it is absent or
   * malformed. For radix 10 the value is clamped with min acting as the upper bound and max as the
   * lower, as callers pass them: readIntParam(7, 50, 5, 30, 10) yields 5 for "2" and 50 for "80".
   * Hex colour reads pass 0, 0 and are not clamped.
   */
  private int readIntParam(int index, int min, int max, int defaultValue,
                           int radix) {
    int value = defaultValue;
    try {
      String pvalue = getParameter(paramNames[index]);
      if (pvalue != null)
        value = Integer.valueOf(pvalue, radix).intValue();
      if (radix == 10) value = Math.min(Math.max(value, max), min);
    } catch (NumberFormatException e) {
      value = defaultValue;
    }
    return value;
  }

  private String readStringParam(int index, String defaultValue) {
    String pvalue = getParameter(paramNames[index]);
    return (pvalue != null) ? pvalue : defaultValue;
  }

  public void init() {
    
    // Read parameters set in applet tag
    
    paramNames[12] = paramNames[2] + "1";
    // The textcol1 to textcol3 parameters are hex RGB, so c02000 gives red 192, green 32 and blue
    // 0.
    colours[0] = new Color(readIntParam(12, 0, 0, 0xc02000, 16));

    paramNames[12] = paramNames[2] + "2";
    colours[1] = new Color(readIntParam(12, 0, 0, 0x80, 16));

    paramNames[12] = paramNames[2] + "3";
    colours[4] = new Color(readIntParam(12, 0, 0, 0xd0d000,16));
    colours[3] = new Color(readIntParam(3, 0, 0, 0, 16)); 
    colours[2] = Color.magenta;
    font = new Font(readStringParam(4, "Helvetica"), // textfont
                    readIntParam(6, 3, 0, 1, 10),    // textstyle
                    readIntParam(5, 32, 6, 11, 10)); // textsize
    frames = readIntParam(7, 50, 5, 30, 10); // 5 <= # <= 50
    // stepIn is in whole frames per tick; its default equals frames, so a highlight reaches the
    // end in one step.
    stepIn = readIntParam(8, frames, 1, frames, 10); // 1 <= # <= frames
    // stepOut is in tenths of a frame per tick: the default 3 gives 0.3, so fading from frame 29
    // takes about 97 ticks.
    stepOut = readIntParam(9, 10, 1, 3, 10) / 10.0;  // 0.1 <= # <= 1
    frameDelay = readIntParam(10, 100, 0, 20, 10); // 0 <= # <= 100
    // clockwise defaults to 1, which sets reverse and turns transition hues upward.
    reverse = (readIntParam(14, 1, 0, 1, 10) == 1);
    // 0 leaves the column count for loadImages to choose.
    requestedColumns = readIntParam(15, 50, 0, 0, 10);
    encoding = readStringParam(16, null);
    mark = readStringParam(1, " ");
    menuFile = "menu.txt";
    try {
      documentBase = getDocumentBase();
      codeBase = getCodeBase();
      // Throwable is caught, so any failure to build the escapepage URL leaves errorPage null,
      // which later makes image and menu errors fatal.
      errorPage = new URL(documentBase, readStringParam(0, null));
    } catch (Throwable err) {
      // No usable error page
      errorPage = null;
    }

    // imageNames[0] comes from the images parameter, one strip holding all three states, and
    // imageNames[1..3] from image0, image1 and image2, one image per state.
    paramNames[12] = paramNames[13] + "s";
    imageNames[0] = readStringParam(12, null);
    for (int i=0 ; i<3 ; i++) {
      paramNames[12] = paramNames[13] + i;
      imageNames[i + 1] = readStringParam(12, null);
    }
  }

  public mgbfree() {
  }

  /**
   * Loads the optional button images, sizes the grid, and builds the three state images, the
   * transition frames and their label colours. On an interrupted wait it returns false with
   * errorCode 1; on a failed image with no error page it returns false with errorCode 20 plus the
   * image index.
   */
  private boolean loadImages() {
    System.gc();
    MediaTracker tracker = new MediaTracker(this);
    Image images[] = new Image [4];
    int i = 0;
    do {
      if (imageNames[i] != null) {
        try {
          images[i] = getImage(codeBase, imageNames[i]);
          tracker.addImage(images[i], i);
        } catch (Exception e) {
          imageNames[i] = null;
        }
      }
    } while (++i < 4);
    try {tracker.waitForAll();} catch (InterruptedException e) {
      errorCode = 1;
      return false;
    }
    i = 0;
    do {
      // With an error page set, a failed image is only dropped, so the grid falls back to the
      // other image mode or to generated images.
      if (tracker.isErrorID(i))
      {
        if (errorPage == null) {
          errorCode = 20 + i;
          return false;
        } else
          imageNames[i] = null;
      }
    } while (++i < 4);
    int imageMode = 0;
    if (imageNames[0] != null && images[0] != null) imageMode = 1;
    // Mode 2 (separate image0) wins over mode 1 (strip) when both loaded; with neither, the grid
    // is sized from the bounds.
    if (imageNames[1] != null && images[1] != null) imageMode = 2;
    boolean separators = false;
    int rw = bounds().width;
    int rh = bounds().height;
    int tw, th;
    if (imageMode > 0) {
      tileWidth = images[imageMode - 1].getWidth(null);
      if (imageMode == 1) {
        int height = images[0].getHeight(null);
        // A strip is three equal sections, optionally split by one-pixel lines. A height of 62
        // gives 20-pixel tiles with separators. A height of 60 gives 58/3 = 19, fails the check
        // and becomes 60/3 = 20 without separators.
        tileHeight = (height - 2) / 3;
        separators = true;
        if (tileHeight * 3 != height - 2) {
          tileHeight = height / 3;
          separators = false;
        }
      } else {
        tileHeight = images[1].getHeight(null);
      }
      tileWidth = Math.max(1, tileWidth);
      tileHeight = Math.max(1, tileHeight);
      columns = rw / tileWidth;
      rows = rh / tileHeight;
    } else
    if (requestedColumns > 0)
    {
      // Rows are rowCount divided by columns, rounded up: 7 menu rows in 3 columns give 2, then 3
      // rows.
      columns = requestedColumns;
      rows = rowCount / requestedColumns;
      if (rows * columns < rowCount)rows++;
      tileWidth = rw / columns;
      tileHeight = rh / rows;
    } else {
      // Choose a grid with room for every menu row
      int size = Math.max(1, (int) Math.sqrt(rw * rh * 3 / rowCount));
      columns = Math.max(1, rw / size);
      rows = Math.max(1, rh * 3 / size);
      if (rows * columns < rowCount) {
        // a and b are the capacities after adding one column or one row. The branches add
        // whichever reaches rowCount with fewer tiles, or both when neither does; after adding a
        // row they trim surplus columns.
        int a = rows * (columns + 1);
        int b = (rows + 1) * columns;
        if (a < rowCount || (a > b && b >= rowCount)) {
          if (b < rowCount || (b >= a && a >= rowCount)) {
            columns++;
            rows++;
          } else {
            rows++;
            while (rows * (columns - 1) >= rowCount)columns--;
          }
        } else columns++;
      }
      tileWidth = rw / columns;
      tileHeight = rh / rows;
      // With a single row the width is split by menu rows instead: 300 pixels and 4 rows give
      // 75-pixel tiles and 4 columns.
      if (rows == 1) {
        tileWidth = rw / rowCount;
        columns = rw / tileWidth;
      }
    }
    // An extra column or row covers any leftover strip narrower than a tile; startup places those
    // partial tiles at the end of tileRects.
    if (tileWidth * columns < rw)columns++;
    if (rows * tileHeight < rh)rows++;
    tw = tileWidth;
    th = tileHeight;
    tileCount = rows * columns;
    tileRect = new Rectangle(0, 0, tw, th);
    tileImage = createImage(tw, th);
    tileGraphics = tileImage.getGraphics();
    gridImage = createImage(rw, rh);
    bufferGraphics = gridImage.getGraphics();
    // One ARGB pixel array per state: 0 normal, 1 highlighted, 2 pressed.
    int statePixels[][] = new int [3][tw * th];
    if (imageMode > 0) {
      // Strip sections, or images 0, 1 and 2, map to states 0, 2 and 1, so the second supplies the
      // pressed look and the third the highlight.
      int stateOrder[] = {0, 2, 1};
      i = 0;
      do {
        // Grab pixels from the supplied button images to create the state
        // images
        for (int j=0 ; j<tw * th ; j++) {
          // Prefilling with opaque black means pixels a failed grab leaves unset show black rather
          // than staying transparent zeros; grab errors are swallowed.
          statePixels[stateOrder[i]][j] = 0xFF000000;
        }
        try {
          int source = i + 1;
          int y = 0;
          if (imageMode == 1) {
            source = 0;
            // Sections sit th pixels apart, plus one when separators were detected.
            y = (th + (separators ? 1 : 0)) * i;
          }
          new PixelGrabber(images[source], 0, y, tw, th,
                           statePixels[stateOrder[i]], 0, tw).grabPixels();
        } catch (Throwable t) {}

        stateImages[stateOrder[i]] = createImage(new MemoryImageSource(
                                           tw, th,
                                           statePixels[stateOrder[i]],
                                           0, tw));
      } while (++i < 3);
    } else {
      // Generate the state images
      float light = 0f;
      int rgb = 0, np;
      // sigma is 2 times (tw + th); brightness falls with squared distance from the centre, with
      // dx scaled by th / tw so the falloff follows the tile's shape.
      float sigma = (float) Math.sqrt((tw + th) * (tw + th)) * 2f;
      for (int y=0 ; y<th ; y++)for (int x=0 ; x<tw ; x++)
      {
        try
        {
          np = y * tw + x;
          double dy = Math.abs(th / 2 - y), dx = Math.abs(tw / 2 - x);
          dx = dx * th / tw;
          light = (float) Math.max(0., Math.min(1., 1f -
                   (float) (dx * dx + dy * dy) / sigma));
          // Hue is cos(2 dy / th) + 0.15, so it varies only with vertical distance from the centre
          // line.
          rgb = Color.HSBtoRGB((float) Math.cos(dy * 2.0 / th) + 0.15f,
                                 1.0f, light);
          // All three states reuse one HSB-derived colour with its green and blue bytes
          // rearranged. State 2 ORs both into red. State 1 keeps them as green and blue with no
          // red. State 0 puts their OR in red, green in green and half of blue in blue.
          statePixels[2][np]= 0xFF000000 | ((rgb >> 8) & 0xFF) << 16
                                        | (rgb & 0xFF) << 16;
          statePixels[1][np]= 0xFF000000 | ((rgb >> 8) & 0xFF) << 8
                                        | (rgb & 0xff);
          statePixels[0][np]= 0xFF000000 | ((rgb >> 8) & 0xFF) << 16
                                        | (rgb & 0xFF) << 16
                                        | ((rgb >> 8) & 0xFF) << 8
                                        | (rgb & 0xFF) / 2;
        }catch(Exception e)
        {}
      }
      i = 0;
      do {
        stateImages[i] = createImage(new MemoryImageSource(tw, th,
                                           statePixels[i], 0, tw));
      } while (++i < 3);
    }
    // Create the transition frame images from the state images
    frameImages = new Image [frames];
    // In frame f, saturation and brightness move from state 0 toward state 1 by f / frames. Hue
    // starts at the state 1 hue and turns f / frames of the circle, down or up depending on
    // reverse, wrapped into [0, 1). With 30 frames, a hue of 0.2 at f = 15 becomes 0.7 either way.
    frameColours = new Color [frames];
    int y = 0;
    System.gc();
    float[] offHsb = null, newPixel = new float[3];
    for (int f=0 ; f<frames ; f++) {
      int[] imageData = new int[tw * th];
      for (int x=0 ; x<tw ; x++)for (y=0 ; y<th ; y++)
      {
        int np = y * tw + x;
        int r0 = statePixels[0][np], r1 = statePixels[1][np];
        int r0r = (r0 >> 16) & 0xFF, r1r = (r1 >> 16) & 0xFF;
        int r0g = (r0 >> 8) & 0xFF, r1g = (r1 >> 8) & 0xFF;
        int r0b = r0 & 0xFF, r1b = r1 & 0xFF;

        offHsb = Color.RGBtoHSB(r0r, r0g, r0b, null);
        float onHsb[] = Color.RGBtoHSB(r1r, r1g, r1b, null);

        Color tx = Color.black;
        i = 0;
        do {
          if (i == 0) {
            // Hue transition in HSB space
            if (!reverse) {
              newPixel[i] = -1f * f / frames + onHsb[i];
              if (newPixel[i] < 0f) newPixel[i] += 1f;
            } else {
              newPixel[i] = 1f * f / frames + onHsb[i];
              if (newPixel[i] >= 1f) newPixel[i] -= 1f;
            }
          } else
            newPixel[i] = (onHsb[i] - offHsb[i]) * f / frames + offHsb[i];
        } while (++i < 3);
        tx = Color.getHSBColor(newPixel[0], newPixel[1], newPixel[2]);
        imageData[np] = tx.getRGB();
      }
      frameImages[f] = createImage(new MemoryImageSource(tw, th, imageData, 0, tw));
    }

    int red0 = colours[0].getRed(), red1 = colours[1].getRed();
    int green0 = colours[0].getGreen(), green1 = colours[1].getGreen();
    int blue0 = colours[0].getBlue(), blue1 = colours[1].getBlue();

    for (int f=0 ; f<frames ; f++)
    {
      // Label colours blend linearly from colours[0] toward colours[1]: red going from 192 to 0
      // over 30 frames gives 96 at f = 15.
      int red = (red1 - red0) * f / frames + red0;
      int green = (green1 - green0) * f / frames + green0;
      int blue = (blue1 - blue0) * f / frames + blue0;
      frameColours[f] = new Color(0xFF000000 | red << 16 | green << 8 | blue);
    }

    System.gc();
    return true;
  }

  /**
   * Reads menu.txt beside the code into at most 20 rows of quoted fields: field 0 is the label, 3
   * the semicolon-separated actions and 4 the status-bar text. Only the first 10000 bytes are
   * read; unused buffer bytes stay zero, which StreamTokenizer skips as whitespace. Failures
   * return false with errorCode 3, 4, 5 or 13.
   */
  private boolean loadMenu() {
    String fields[][] = new String [21][5];
    if (menuFile == null) {
      errorCode = 4;
      return false;
    }
    URL url;
    try {
      url = new URL(codeBase, menuFile);
    } catch (Exception e) {
      errorCode = 3;
      return false;
    }
    DataInputStream in;
    try {
      in = new DataInputStream(url.openStream());
    } catch (Exception e) {
      errorCode = 4;
      return false;
    }
    boolean done = false;
    byte buffer[] = new byte[10000];
    try {
      // readFully throws EOFException whenever the file is shorter than the buffer, which is the
      // normal case, so that exception is ignored.
      try {in.readFully(buffer);} catch (EOFException eof) {}
    } catch (IOException e) {
      errorCode = 5;
      return false;
    }
    try {in.close();} catch (IOException io) {}
    InputStream data = new ByteArrayInputStream(buffer);
    StreamTokenizer parser = new StreamTokenizer(data);
    int field = 0;

    done = false;
    rowCount = 0;

    // Line ends separate rows, so each menu row must be on its own line.
    parser.eolIsSignificant(true);

    while (!done) {
      rowIndex = rowCount;
      // fields has a 21st row, so the token read on this final pass still fits.
      if (rowCount >= 20)done = true;
      int tok;
      try {
        tok = parser.nextToken();
      } catch (Exception err) {
        tok = 0;
        if (errorPage == null) {
          errorCode = 13;
          return false;
        }
      }
      // At end of file, a last row counts only if it holds all five fields; a final line without a
      // line break and with fewer fields is dropped.
      if (tok == StreamTokenizer.TT_EOF) {
        done = true;
        if (field == 5)rowCount++;
      }
      // A row ends only after at least one field, so blank lines are skipped; unquoted words and
      // numbers are ignored throughout.
      if (tok == StreamTokenizer.TT_EOL && field != 0) {
        rowCount++;
        field = 0;
      }
      // A sixth quoted string on one line is an error when there is no error page; with one, it
      // starts a new row.
      if (tok == '"') {
        if (field >= 5) {
          if (errorPage == null) {
            errorCode = 13;
            return false;
          } else {
            rowCount++;
            field = 0;
          }
        }
        fields[rowCount][field] = parser.sval;
        field++;
      }
    }

    try {
      data.close();
    } catch (Exception e) {}

    tileLabels = new String [rowCount + 1];
    tileStatus = new String [rowCount + 1];
    tileActions = new String [rowCount + 1];

    for (int n=0 ; n<rowCount ; n++) {
      rowIndex = n;
      // Field 0 is set for every counted row, since a row is counted only after its first field is
      // stored.
      tileLabels[n] = fields[n][0].trim();

      if (encoding != null) {
        String label = tileLabels[n];
        // Re-decode the label bytes with the configured encoding
        try {
          if (encoding.equalsIgnoreCase("unicode"))
            label = decodeUnicode(label);
          // The label's bytes in the platform charset are decoded again with the configured
          // encoding, after escape expansion when that encoding is unicode; any failure keeps the
          // label as read.
          tileLabels[n] = new String(label.getBytes(), encoding);
        } catch (Throwable t) {
        }
      }

      tileActions[n] = fields[n][3] == null ? "" : fields[n][3];
      // An action list beginning with start, or containing ;start, marks this row to be opened
      // once startup finishes; the last such row wins.
      if (tileActions[n].toLowerCase().startsWith("start") ||
            tileActions[n].toLowerCase().indexOf(";start") != -1)
        startRow = n;
      if (fields[n][4] != null && fields[n][4].length() > 0)
        tileStatus[n] = fields[n][4];
      else
        tileStatus[n] = " ";
    }

    System.gc();
    return true;
  }

  /**
   * Renders every tile in its normal state, with its label, into gridImage, which paint shows as
   * the static grid.
   */
  private void drawTiles()
  {
    bufferGraphics.setColor(colours[3]);
    bufferGraphics.fillRect(0, 0, bounds().width, bounds().height);

    for (int n=0 ; n<tileCount ; n++) {
      Rectangle r = tileRects[n];
      bufferGraphics.clipRect(r.x, r.y, r.width, r.height);
      bufferGraphics.drawImage(stateImages[0], r.x, r.y, null);
      drawLabel(bufferGraphics, n, r, colours[0]);
      // clipRect only narrows the existing clip, so a fresh Graphics is taken after each tile;
      // reusing the clipped one would leave every later tile outside the clip.
      bufferGraphics = gridImage.getGraphics();
    }
  }

  /**
   * Runs each link action of the row in order, ignoring other actions. "link about.htm,main" opens
   * about.htm, resolved against documentBase, in frame main. With no comma, or nothing after it,
   * the frame is _top.
   */
  private void openLink(int buttonNumber) {
    URL url = null;
    StringTokenizer actList = new StringTokenizer(tileActions[buttonNumber],
                                                  ";");
    while (actList.hasMoreTokens()) {
      String action = actList.nextToken().trim();
      int length = action.length();
      if (action.toLowerCase().startsWith("link")) {
        int commaPos = action.indexOf(",");
        String frame;
        if (commaPos == -1 || length - commaPos < 2) {
          // A link without a frame uses the default target
          frame = defaultTarget;
          if (commaPos == -1) commaPos = length;
        } else
          frame = action.substring(commaPos + 1, length).trim();
        // This method uses the documentBase of the document, not the codeBase
        String page = action.substring(5, commaPos).trim();
        try {
          url = new URL(documentBase, page);
        } catch (Exception e) {continue;}
        getAppletContext().showDocument(url, frame);
      }
    }
  }

  /**
   * Draws only the part of the label after "text:", matched case-insensitively, up to the next
   * semicolon, centred in r. "Home;text:Go;x" draws "Go", and a label without "text:" draws
   * nothing.
   */
  private void drawLabel(Graphics g, int n, Rectangle r, Color colour) {
    if (n >= rowCount) return;
    String text = tileLabels[n];
    if (text == null || text.length() <= 0)return;
    int textLength = text.length();
    String textToDraw = null;
    int textPos = text.toLowerCase().indexOf("text:");
    if (textPos != -1) {
      int semicolonPos = text.indexOf(";", textPos);
      if (semicolonPos == -1) semicolonPos = textLength;
      textToDraw = text.substring(textPos + 5, semicolonPos);
    }
    if (textToDraw != null) {
      FontMetrics fm = g.getFontMetrics(font);
      int textHeight = fm.getAscent();
      int x = r.width / 2 - fm.stringWidth(textToDraw) / 2;
      // Vertical centring uses half the ascent only, and the baseline is then raised one pixel.
      int y = r.height / 2 + textHeight / 2;
      g.setFont(font);
      g.setColor(colour);
      g.drawString(textToDraw, r.x + x, r.y + y - 1);
    }
  }

  /**
   * Advances tile n by one step and draws it on screen through tileImage. Progress rises by stepIn
   * toward frames while highlighted and falls by stepOut toward 0 while normal. i is the frame
   * before this step, so the drawn frame lags one step behind.
   */
  private void updateTile(int n)  {
    if (n < 0 || n >= tileCount)
      return;
    int state = tileState[n];
    int i = (int) tileProgress[n];
    double v = tileProgress[n];
    if (i > 0 && state == 0) {
      v -= stepOut;
      tileProgress[n] = Math.max(v, 0);
    }
    if (i < frames && state == 1) {
      v += stepIn;
      tileProgress[n] = Math.min(v, frames);
    }
    // The target is progress 0 for state 0 or frames for state 1; progress then parks at frames -
    // 1 so a later fade starts from the last frame. With stepIn 30, a highlight goes from 0 to 30
    // on one call while drawing frame 0, and the next call finds i = 30 and marks the tile done.
    if (i == state * frames) {
      tileDone[n] = true;
      if (state > 0)tileProgress[n] = frames - 1;
        else tileProgress[n] = 0;
    }
    // Checking i >= frames also keeps frameImages[i] within the precomputed frames.
    if (tileDone[n] || state == 2 || i >= frames) {
      tileGraphics.drawImage(stateImages[state], 0, 0, null);
      // Pressed tiles take their label colour from colours[4].
      if (state == 2) state = 4;
      drawLabel(tileGraphics, n, tileRect, colours[state]);
    } else {
      tileGraphics.drawImage(frameImages[i], 0, 0, null);
      drawLabel(tileGraphics, n, tileRect, frameColours[i]);
    }
    // The tile goes directly to the screen, not into gridImage, so paint still shows the normal
    // grid underneath.
    getGraphics().drawImage(tileImage, tileRects[n].x, tileRects[n].y, null);
  }

  /**
   * Mouse down presses the tile (state 2) and mouse up sets state 1, then opens the row's links.
   * Move and drag highlight or press the tile under the pointer, and exit returns every tile to
   * state 0. Every event is reported handled, and exceptions are swallowed.
   */
  public boolean handleEvent(Event evt) {
    try {
      // A mouse-up with any modifiers set opens the page in texts[3] in a new window, even before
      // the grid is ready.
      if (evt.id == Event.MOUSE_UP && evt.modifiers > 0) {
        getAppletContext().showDocument(new URL(texts[3]), "_blank");
        return true;
      }
      if (!ready) return true;
      int mouseX = evt.x, mouseY = evt.y;
      int buttonNumber = -1;
      for (int n=0 ; n<tileCount ; n++) {
        // When rectangles overlap, the highest-numbered tile wins; no hit leaves -1.
        if (tileRects[n].inside(mouseX, mouseY))buttonNumber = n;
      }
      if (evt.id == Event.MOUSE_EXIT) {
        for (int n=0 ; n<tileCount ; n++)tileState[n] = 0;
        if (selected != -1) {
          tileDone[selected] = false;
          selected = -1;
        }
      }
      // Events outside every tile stop here, after any MOUSE_EXIT reset above.
      if (buttonNumber > columns * rows || buttonNumber < 0)return true;
      if (evt.id == Event.MOUSE_UP) {
        dragging = false;
        tileState[buttonNumber] = 1;
        selected = buttonNumber;
        if (buttonNumber < rowCount) openLink(buttonNumber);
      }
      if (evt.id == Event.MOUSE_DOWN) {
        dragging = true;
        tileState[buttonNumber] = 2;
        tileDone[buttonNumber] = false;
        selected = buttonNumber;
      }
      if (evt.id == Event.MOUSE_MOVE || evt.id == Event.MOUSE_DRAG) {
        // Pointer movement postpones animate's idle sweep by refreshing lastTick.
        lastTick = System.currentTimeMillis();
        if (buttonNumber == selected)return true;
        // A drag that did not begin with a press on a tile is ignored.
        if (!dragging && evt.id == Event.MOUSE_DRAG) return true;
        for (int n=0 ; n<tileCount ; n++) tileState[n] = 0;
        if (evt.id == Event.MOUSE_DRAG) {
          tileState[buttonNumber] = 2;
          // A tile dragged onto shows its pressed image at once, with progress at its end.
          tileProgress[buttonNumber] = frames;
        } else
          tileState[buttonNumber] = 1;
        if (selected != -1) tileDone[selected] = false;
        tileDone[buttonNumber] = false;
        if (buttonNumber < rowCount) showStatus(tileStatus[buttonNumber]);
        selected = buttonNumber;
        return true;
      }
      return true;
    } catch (Throwable e) {
      return true;
    }
  }

  /**
   * Replaces each six-character escape (backslash, u, four hex digits) with its character, so A,
   * the escape 0042, then C builds "ABC". The result is then encoded to the Unicode charset and
   * decoded with the platform charset; if anything throws, the partly built string is returned.
   */
  private String decodeUnicode(String string) {
    String chars = "";
    try {
      int prev = 0;
      int next = 0;
      while (next < string.length()) {
        next = string.indexOf("\\u", prev);
        if (next > -1) {
          int n = Integer.valueOf(string.substring(next + 2, next + 6),
                      16).intValue();
          chars += string.substring(prev, next) +
                   (char)n;
        } else
        {
          next = string.length();
          chars += string.substring(prev, next);
        }
        // Scanning resumes just past the four hex digits of the escape.
        prev = next + 6;
      }
      return new String(chars.getBytes("Unicode"));
    } catch (Exception b) {}
    return chars;
  }

  /**
   * Runs start-up on the applet thread in this order: banner slide-in, the checks below, menu and
   * image loading, tile layout and the first grid render, banner slide-out and the optional start
   * link. Any failure sets errorCode and status 1 and returns, and run reports it.
   */
  private void startup()  {
    texts = new String[9];
    texts[0] = "Example Applets Company 1999 (www.t.example)";
    texts[1] = "Magic Buttons v.3.1";
    texts[2] = "\u00A9 Example Applets Company";
    texts[3] = "http://www.t.example/free.htm";
    texts[4] = " Right-click for information ";
    texts[5] = "          T.EXAMPLE          ";
    texts[6] = "      Free applet from       ";
    texts[7] = "\u00A9 T.EXAMPLE";
    texts[8] = "Loading...";
    for (int i=1 ; i<5 ; i++)System.out.println(texts[i]);
    String data[] = {texts[6], texts[5], texts[4]};
    long starttime = System.currentTimeMillis();
    scrollBanner(getGraphics(), data, true);
    System.gc();
    running = false;
    String t = "";
    int total = 0;
    status = 2;

    int length = texts.length;

    for (int i=0 ; i<length ; i++)t += texts[i];

    // Each character is weighted by its position in the concatenated texts; the sum must match a
    // fixed total or start-up stops with error 30.
    for (int i=0 ; i<t.length() ; i++)total += t.charAt(i) * i;

    if (!mark.equalsIgnoreCase(texts[0])) {
      errorCode = 9;
      status = 1;
      return;
    }

    if (total != 1925354) {
      errorCode = 30;
      status = 1;
      System.out.println("E30");
      return;
    }

    // Applets smaller than 140 by 50 pixels stop with error 0.
    if (bounds().width < 140 || bounds().height < 50) {
      errorCode = 0;
      status = 1;
      return;
    }

    String diag[] = new String [4];
    diag[0] = codeBase.getProtocol().toString().toLowerCase();
    diag[1] = codeBase.getHost().toString().toLowerCase();
    diag[1] = diag[1] + codeBase.getFile().toString().toLowerCase();
    try {
      // Only the part of the address string after the slash is kept; if resolving fails, "..."
      // matches none of the prefixes below.
      diag[2] = InetAddress.getByName(codeBase.getHost()).toString();
      diag[3] = diag[2].substring(diag[2].indexOf("/") + 1);
    } catch (Exception e) {
      diag[2] = "unavailable";
      diag[3] = "...";
    }
    System.out.println(diag[1]);
    System.out.println(diag[2]);
    // A code host whose address starts with 10., 172. or 192.168. stops start-up with error 2.
    if (diag[3].startsWith("10.") || diag[3].startsWith("172.") ||
          diag[3].startsWith("192.168.")) {
      errorCode = 2;
      status = 1;
      System.out.println("E2");
      return;
    }

    try {
      // Each loader gets one retry; the menu comes first because loadImages sizes the grid from
      // rowCount.
      if (!loadMenu()) loadMenu();
    } catch (Exception e) {
      System.out.println(e);
      errorCode = 6;
      status = 1;
      return;
    }
    try {
      if (!loadImages()) if (!loadImages()) {
        status = 1;
        return;
      }
    } catch (Exception e) {
      System.out.println(e);
      errorCode = 7;
      status = 1;
      return;
    }
    tileDone = new boolean [tileCount];
    tileState = new int [tileCount];
    tileProgress = new double [tileCount];
    tileRects = new Rectangle [tileCount];

    // n fills tileRects from the front and m from the back.
    int n = 0, m = tileCount - 1;
    for (int i=0 ; i<tileCount ; i++) {
      tileDone[i] = true;
      tileState[i] = 0;
      tileProgress[i] = 0.0;
    }
    // Tiles are numbered down each column first: with 3 columns and 2 rows, tile 1 sits below tile
    // 0 and tile 2 starts the second column. Full tiles take the low numbers that menu rows map
    // to.
    for (int i=0 ; i<columns ; i++)
      for (int j=0 ; j<rows ; j++) {
        int x = tileWidth * i, y = tileHeight * j;
        if (x + tileWidth > bounds().width || y + tileHeight > bounds().height
              || n >= tileCount)
        {
          // Tiles that don't fit go to the end of the tileRects array
          tileRects[m] = new Rectangle(x, y, tileWidth, tileHeight);
          m--;
        } else {
          tileRects[n] = new Rectangle(x, y, tileWidth, tileHeight);
          n++;
        }
      }
    running = true;

    try {
      drawTiles();
      if (gridImage == null)drawTiles();
      if (gridImage == null) {
        errorCode = 8;
        status = 1;
        return;
      }
    } catch (Exception e) {errorCode = 8;status = 1;return;}
    try {
      long endtime = System.currentTimeMillis();
      // Keeps the banner up until at least 7 seconds after start-up began; a negative sleep throws
      // and is ignored.
      long sleeptime = 7000 + starttime - endtime;
      Thread.sleep(sleeptime);
    } catch (Exception e) {}
    scrollBanner(getGraphics(), data, false);

    ready = true;
    status = 0;

    if (startRow >= 0 && startRow < rowCount)
      openLink(startRow);

    repaint();
    return;
  }

  /**
   * Slides the strings in from the left when slideIn is true, or out to the right when it is false,
   * with letters staggered 50 pixels apart. Strings are limited to 200 characters. gap grows by
   * the mean frame time plus one until it passes 2500, so the slide lasts roughly 2.5 seconds
   * unless frames take under 4 ms.
   */
  private void scrollBanner(Graphics g, String lines[], boolean slideIn) {
    int appletWidth = bounds().width;
    int height = bounds().height;
    int bannerHeight = Math.min(150, height);
    int fontSel = 0;
    Font fonts[] = new Font[3];
    fonts[0] = new Font("TimesRoman", Font.BOLD | Font.ITALIC, 12);
    fonts[1] = new Font("TimesRoman", Font.BOLD, 24);
    fonts[2] = new Font("TimesRoman", Font.BOLD | Font.ITALIC, 12);
    int n = 0, time = 0;
    int frameCount;
    int textLength[] = new int[3], lineX[] = new int[3], letterX[][] = new int[3][200];
    Color letterColours[][] = new Color [3][200];
    String letters[][] = new String [3][200];
    fontSel = 0;
    do {
      int x1 = 0;
      textLength[fontSel] = lines[fontSel].length();
      g.setFont(fonts[fontSel]);
      FontMetrics fm = g.getFontMetrics();
      int width = fm.stringWidth(lines[fontSel]);
      lineX[fontSel] = (appletWidth - width) / 2;
      for (n = 0; n < textLength[fontSel]; n++) {
        letters[fontSel][n] = lines[fontSel].substring(n, n + 1);
        letterX[fontSel][n] = x1;
        x1 += fm.stringWidth(lines[fontSel].substring(n, n + 1));
        float hue = (float) n / (textLength[fontSel]);
        if (fontSel == 1) hue *= 3f;
        if (fontSel == 2) hue = hue * 1.2f - 0.1f;
        while (hue >= 1f)hue -= 1.0f;
        letterColours[fontSel][n] = Color.getHSBColor(hue, 1f, 1f);
      }
    } while(++fontSel < 3);
    banner = createImage(appletWidth, bannerHeight);
    Graphics bannerGraphics = banner.getGraphics();
    frameCount = 0;
    int gap = 0;
    do {
      long starttime = System.currentTimeMillis();
      bannerGraphics.setColor(Color.black);
      bannerGraphics.fillRect(0, 0, appletWidth, bannerHeight);
      fontSel = 0;
      do {
        bannerGraphics.setFont(fonts[fontSel]);
        // The three lines have baselines at 11, 34 and 46 pixels.
        int ty = fontSel == 0 ? 11 : (fontSel == 1 ? 34 : 46);
        for (n = 0; n < textLength[fontSel]; n++) {
          int tx;
          if (slideIn) tx = Math.min(letterX[fontSel][n], gap-(textLength[fontSel]-n)*50);
          else
            tx = Math.max(letterX[fontSel][n], gap-(textLength[fontSel]-n) * 50 + appletWidth);
          bannerGraphics.setColor(letterColours[fontSel][n]);
          bannerGraphics.drawString(letters[fontSel][n], lineX[fontSel] + tx, ty);
        }
      } while (++fontSel < 3);      
      // The 150-pixel banner is repeated down the full applet height.
      for (int y=0 ; y<height ; y+=150) {
        g.drawImage(banner, 0, y, null);
      }
      long endtime = System.currentTimeMillis();
      long frameTime = endtime - starttime;
      frameCount++;
      time += frameTime;
      int mean = time / frameCount;
      gap += Math.max(mean, 4);
    } while (++gap < 2500);
  }

  /**
   * One animation tick steps every unfinished tile, then sleeps so the tick lasts about frameDelay
   * ms; when the tick overran, the negative sleep throws and is ignored.
   */
  private synchronized void animate() {
    long starttime = 0;
    try {
      starttime = System.currentTimeMillis();
      for (int n=0 ; n<tileCount ; n++) {
        if (!tileDone[n]) updateTile(n);
        // After 10 seconds without pointer movement, each done tile restarts a fade from its last
        // frame, delayed by an extra n / tileCount of a second, so tiles fade in sequence. With 6
        // tiles, tile 3 starts at 10.5 s, and the last tile resets lastTick. Grids of over 100
        // tiles skip this.
        if (starttime - lastTick > 10000 + (n * 1000) / tileCount && tileDone[n]
              && tileCount < 101) {
          if (n == tileCount - 1)lastTick = starttime;
          tileDone[n] = false;
          tileProgress[n] = frames - 1;
        }
      }
      long endtime = System.currentTimeMillis();
      long elapsed = endtime - starttime;
      try {Thread.sleep(frameDelay - elapsed);} catch (Exception e) {}
    } catch (Exception e) {}
  }

  /**
   * Clears to the background, runs startup with one retry on exception, then either reports the
   * failure or loops animate while running.
   */
  public void run() {
    Graphics g = getGraphics();
    g.setColor(colours[3]);
    g.fillRect(0, 0, bounds().width, bounds().height);
    try {
      startup();
    } catch (Exception e) {
      try {
        startup();
      } catch (Exception err) {
        errorCode = 0;
        System.out.println(err.toString());
        status = 1;
      }
    }
    // A failure is shown as E plus the code in red at the top left, and the browser is sent to the
    // error page if one is set; with an error page, codes of 10 and above skip this branch.
    if (status > 0 && (errorPage == null || errorCode < 10)) {
      g.setColor(Color.red);
      g.drawString("E" + errorCode, 0, 12);
      running = false;
      if (errorPage != null) {
        getAppletContext().showDocument(errorPage, "_self");
      }
      stop();
      return;
    }
    System.gc();
    // Backdating lastTick by 5 seconds starts the first idle sweep about 5 seconds after the grid
    // appears.
    lastTick = System.currentTimeMillis() - 5000;
    while (running)animate();
  }

  public void start() {
    // Only one thread runs at a time; stop clears this field.
    if (thread == null) {
      thread = new Thread(this);
      thread.start();
    }
  }

  /**
   * Shows the banner, repeated every 150 pixels, until startup sets running, then the static grid
   * once status is 0; animated tiles are drawn separately by updateTile.
   */
  public void paint(Graphics g) {
    g.setColor(colours[3]);
    g.fillRect(0, 0, bounds().width, bounds().height);
    if(!running) {
      if (banner != null) {
        for (int n=0 ; n<bounds().height ; n+=150) {
          g.drawImage(banner, 0, n, null);
        }
      }
      return;
    }
    if (status == 0 && running && gridImage != null) {
      g.drawImage(gridImage, 0, 0, null);
    }
    System.gc();
  }

  public synchronized void stop()  {
    if (thread != null) {
      thread.stop();
      thread = null;
    }
  }
  
  public void destroy() {
  }

  // Double-buffered update to avoid flicker
  public void update (Graphics g) {
    // A new off-screen image the size of the applet is created on every update.
    offscreen = createImage(size().width, size().height);
    offGraphics = offscreen.getGraphics();
    paint(offGraphics);
    g.drawImage(offscreen, 0, 0, null);
  }

}
