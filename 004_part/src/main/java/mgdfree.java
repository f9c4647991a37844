/*
 * Reads a menu file of quoted fields, lays its entries out as a grid of button cells, and animates
 * each cell through precomputed wave transitions as the mouse passes over or presses it. start
 * launches a thread whose run calls startup. startup shows a sliding banner, checks parameters and
 * the host, then calls loadMenu, then loadImages, which sizes the grid and builds the state images
 * and transition frames; it then places cellBounds, draws the static grid and leaves updateCells
 * looping. handleEvent writes cellState, cellProgress and cellInactive from mouse events, and
 * updateCells reads them to redraw changed cells straight onto the screen. init must run first,
 * because every later step reads the parameters it stores.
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

public class mgdfree extends Applet implements Runnable 
{
  private int waveAmplitude;
  private Image[] effectImages;
  private Image bannerImage;
  private String[] links;
  private String[] cellLabels;
  /**
   * Fractional frame position of each cell, from 0 up to effectFrames; updateCell moves it by
   * fadeInStep or fadeOutStep and truncates it to pick a frame.
   */
  private double[] cellProgress;
  /**
   * True when a cell is at rest, so updateCells skips it; handleEvent and the idle timer clear it
   * to restart the cell's animation.
   */
  private boolean[] cellInactive;
  /**
   * Per-cell mode used by updateCell: 0 normal (fade out toward frame 0), 1 hover (fade in toward
   * effectFrames), 2 pressed (pressed image shown at once).
   */
  private int[] cellState;
  private String[] cellStatus;
  private Image offscreenImage;
  /**
   * Resting images indexed by cellState: 0 normal, 1 hover, 2 pressed.
   */
  private Image[] stateImages = new Image[3];
  private int cellHeight;
  private int cellWidth;
  private URL actualBase;
  private int frameDelay;
  private int waveType;
  /**
   * Colours from init: [0] normal label and start of the label fade, [1] end of the label fade and
   * hover label, [3] background, [4] label of a pressed cell.
   */
  private Color[] colScheme = new Color[5];
  private int columns;
  private int requestedColumns;
  /**
   * Cosine of i/1000 of a full turn for i in 0..999, filled by initTrig and read by waveSource.
   */
  private double[] fastCos;
  private String strBack;
  private URL documentBase;
  private String defaultTarget;
  private String encoding;
  private URL escapeUrl;
  private int effectFrames;
  private Graphics offscreenGraphics;
  private Graphics cellGraphics;
  private Graphics gridGraphics;
  private boolean ready;
  private Image cellImage;
  /**
   * Slot 0 names one strip holding all three states; slots 1..3 name separate images for normal,
   * pressed and hover.
   */
  private String[] imageNames = new String[4];
  private boolean stopped;
  private Image gridImage;
  private String[] noteString;
  private int parseIndex;
  private Thread thread;
  /**
   * rows*columns, including partial edge cells; it can exceed rowCount, and the extra cells get no
   * label, link or status.
   */
  private int cellCount;
  private boolean dragging;
  private int rowCount;
  /**
   * Cell under the mouse or last pressed, or -1 when none.
   */
  private int selectedCell = -1;
  private String[] paramNames;
  /**
   * 2 while startup runs, 1 after a failure, 0 once the grid is ready.
   */
  private int loadState;
  /**
   * Code of the last failure; run ends the applet for codes below 10, and for any code when no
   * escape page is set.
   */
  private int errNum;
  private Rectangle cellRect;
  private int rows;
  private double[] fastSin;
  /**
   * Frames removed per tick while a cell fades back to normal, for example 0.3 for the default
   * parameter value 3.
   */
  private double fadeOutStep;
  private int fadeInStep;
  /**
   * Menu row whose link spec contains "start"; its links open once after startup. -1 means none.
   */
  private int startLink;
  /**
   * Label colour for each transition frame, blended from colScheme[0] toward colScheme[1].
   */
  private Color[] frameColours;
  private Font font;
  private String menuFile;
  /**
   * Time of the last mouse move or drag; updateCells starts the idle animation when it is more
   * than ten seconds old.
   */
  private long lastTime;
  private boolean running;
  /**
   * Screen rectangle of each cell: whole cells fill the front of the array and partial edge cells
   * fill it from the back.
   */
  private Rectangle[] cellBounds;
  /**
   * Wave period in tenths of the cell height or width for the linear wave types; waveSource also
   * uses it for the radial ones.
   */
  private int waveLength;
  private int waveSpeed;

  /**
   * Opens every "link" entry of one menu row in turn, so a row can open several documents; entries
   * with other words, such as "start", are passed over here.
   */
  private void openLink(int whichLink)
  {
    URL url = null;
    // The spec holds ";"-separated entries of the form "link <url>[,target]". For example, "link
    // page.htm,_blank" opens page.htm in _blank. Without a comma, or with nothing after it,
    // defaultTarget is used.
    StringTokenizer st = new StringTokenizer(links[whichLink], ";");
    
    while(st.hasMoreTokens())
    {
      String linkDesc = st.nextToken().trim();
      int descEnd = linkDesc.length();
      if(linkDesc.toLowerCase().startsWith("link"))
      {
        int targetPos = linkDesc.indexOf(",");
        String target;
        if((targetPos == -1)||((descEnd-targetPos) < 2))
        {
          target = defaultTarget;
          if(targetPos == -1) targetPos = descEnd;
        }
        else target = linkDesc.substring(targetPos+1, descEnd).trim();
        // Offset 5 skips the word "link" plus one separator character before the URL.
        linkDesc = linkDesc.substring(5, targetPos).trim();
        try{
          url = new URL(documentBase, linkDesc);
        }catch(Exception e) {continue;}
        
        getAppletContext().showDocument(url, target);
      }
    }
  }
  

  // expands \\uXXXX escapes in the menu text
  private String decodeUnicode(String buffer)
  {
    String decoded = "";

    try{
      int lastpos = 0;
      int refPos = 0;
      while(refPos < buffer.length()) 
      {
        // Each escape takes six characters, a backslash, "u" and four hex digits, so lastpos moves
        // six past its start; when none is left, refPos becomes the length and the loop ends.
        refPos = buffer.indexOf("\\u", lastpos);
        if(refPos <= -1) 
        {
          refPos = buffer.length();
          decoded += buffer.substring(lastpos, refPos);
        }
        else
        { 
          decoded = decoded + buffer.substring(lastpos, refPos)
                    + (char) Integer.valueOf(buffer.substring(refPos+2, refPos+6), 16).intValue();
        }
        lastpos = refPos + 6;
      }
      return(new String(decoded.getBytes("Unicode"))); 
    }catch (Exception e) {}
    return decoded;
  }


  public void destroy() 
  {
  }
  

  /**
   * Centres the label's text in r using the font metrics; the text sits two pixels above the true
   * vertical centre.
   */
  private void drawLabel(Graphics g, int index, Rectangle r, Color colour)
  {
    if((index >= rowCount)) return;
    String label = cellLabels[index];
    
    if((label != null) && (label.length()>0))
    {
      // Only the part after "text:", up to the next ";", is drawn. Lines without it, and cells at
      // or past rowCount, show no text.
      int textPos = label.toLowerCase().indexOf("text:");
      if(textPos != -1)
      {
        int textEnd = label.indexOf(";", textPos);
        if(textEnd == -1) textEnd = label.length();
        label = label.substring(textPos+5, textEnd);
      }
      else label = null;
      
      if(label != null)
      {
        FontMetrics fm = g.getFontMetrics(font);
        int ascent = fm.getAscent();
        int width = fm.stringWidth(label);
        int xpos = (r.width/2)-(width/2);
        int ypos = (r.height/2)+(ascent/2);
        g.setFont(font); 
        g.setColor(colour);
        g.drawString(label, r.x+xpos, r.y+ypos-2);
      }
    } 
  }

  
  // brightness (0..100) of the generated cell pattern, rippling out from the centre
  private int patternShade(int x, int y)
  {
    // Integer halves are taken before the conversion to double. For a 100x20 cell with 20 frames,
    // the radii become 52.5 and 10.5 and the aspect is 0.2. Reference length sqrt(110.25+110.25)
    // is about 14.85, so the centre pixel gives 29 and the corner (0,0) gives 1.
    double radiusY = cellHeight / 2;
    double radiusX = cellWidth / 2;

    double distY = Math.abs(y - radiusY);
    double distX = Math.abs(x - radiusX);
    radiusY = radiusY * (effectFrames+1) / effectFrames;
    radiusX = radiusX * (effectFrames+1) / effectFrames;
    double aspect = (double) cellHeight / cellWidth;

    double shade = Math.sqrt((radiusY*radiusY) + (radiusX*radiusX)*aspect*aspect) -
           Math.sqrt(distY*distY + distX*distX*aspect*aspect);
           
    // Doubling makes one rise from 0 to 100 span 50 units of the aspect-scaled distance; the folds
    // below turn it into a triangle wave, so bands of light ripple outward.
    shade = shade * 100 / 50;

    if(shade > 100 && shade <= 200) shade = 200 - shade;
    if(shade > 200 && shade <= 300) shade = shade - 200;
    if(shade > 300 && shade <= 400) shade = 400 - shade;
    if(shade > 400 && shade <= 500) shade = shade - 400;
    
    return (int) Math.min(Math.max(shade, 0.0), 100.0);
  }

  /**
   * Loads up to four images, sizes the grid to the applet, and builds the three state images,
   * either from the pictures or from a generated pattern. It then precomputes effectFrames
   * transition frames and their label colours. It returns false with errNum set when the wait is
   * interrupted or, without an escape page, when an image fails.
   */
  private boolean loadImages()
  {
    System.gc();
    MediaTracker mediaTracker = new MediaTracker(this);
    int i = 0;
    Image[] images = new Image[4];

    do
    {
      if(imageNames[i] != null)
      {
        try{
          images[i] = getImage(actualBase, imageNames[i]);
          mediaTracker.addImage(images[i], i);
        }
        catch(Exception e) {imageNames[i] = null;}
      }
      i++;
    }while(i < 4);

    try{
      mediaTracker.waitForAll();
    }
    catch (InterruptedException e) 
    {
      errNum = 1;
      return false;
    }
	
    i = 0;
    do
    {
      if(mediaTracker.isErrorID(i))
      {
        // With an escape page set, a broken image is dropped and the layout goes on as if it were
        // never named; without one, errNum 20 plus its slot ends the load.
        if(escapeUrl == null)
        {
          errNum = 20 + i;
          return false;
        }
        else imageNames[i] = null;
      }
      i++;
    }while(i < 4);
    
    int imageMode = 0;
    // When imageNames[1] is present it wins over the single strip. Then images[1..3] are the
    // separate state images and set the cell size.
    if((imageNames[0] != null)&&(images[0] != null)) imageMode = 1;
    if((imageNames[1] != null)&&(images[1] != null)) imageMode = 2;
    int gap = 0;
    
    int width = this.bounds().width;
    int height = this.bounds().height;
    
    if(imageMode > 0)
    {
      cellWidth = images[imageMode-1].getWidth(null);

      if(imageMode == 1)
      {
        // a single image holds the three cell states stacked, optionally with 1-pixel separators
        int imgHeight = images[0].getHeight(null);
        // Example: a 62-pixel strip gives (62-2)/3 = 20, and 3*20 = 60 matches, so 20-pixel bands
        // with 1-pixel gaps. A 60-pixel strip gives 19, 57 does not match 58, so 20-pixel bands
        // with no gap.
        cellHeight = (imgHeight-2) / 3;
        gap = 1;
        if((cellHeight*3) != (imgHeight-2))
        {
          cellHeight = imgHeight / 3;
          gap = 0;
        }
      }
      else cellHeight = images[1].getHeight(null);

      cellWidth = Math.max(1, cellWidth);
      cellHeight = Math.max(1, cellHeight);

      columns = width / cellWidth;
      rows = height / cellHeight;
    }
    else
    {
      if(requestedColumns > 0)
      {
        columns = requestedColumns;
        // Rows are rounded up, so 7 entries in 2 columns give 4 rows and 8 cells, one of them
        // without a label.
        rows = rowCount / requestedColumns;
        if((rows*columns) < rowCount) rows = rows + 1;
        cellWidth = width / columns;
        cellHeight = height / rows;
      }
      else
      {
        // Pick a square side so that about rowCount cells fill an area three times the applet's
        // height, then grow the grid until it holds rowCount. For example, 300x60 with 6 lines
        // gives side 94, a 3x1 grid, then 3x2 with 100x30 cells.
        int side = Math.max(1, (int) Math.sqrt(width * height * 3 / rowCount));

        columns = Math.max(1, width / side);
        rows = Math.max(1, height * 3 / side);

        if((rows*columns) < rowCount)
        {
          int wider = rows * (columns+1);
          int taller = (rows+1) * columns;
          if(((wider >= rowCount) &&
              ((wider <= taller) || (taller < rowCount))))
          {
            columns = columns + 1;
          }
          else
          if(((taller >= rowCount) &&
              ((taller < wider) || (wider < rowCount))))
          {
            rows = rows + 1;
            while(((columns-1)*rows) >= rowCount)
            {
              columns = columns - 1;
            }
          }
          else
          {
            columns = columns + 1;
            rows = rows + 1;
          }
        }

        cellWidth = width / columns;
        cellHeight = height / rows;
        
        if(rows == 1)
        {
          cellWidth = width / rowCount;
          columns = width / cellWidth;
        }
      }
    }
  
    // A partial extra column or row covers leftover pixels. Those cells are placed at the end of
    // cellBounds in startup.
    if((cellWidth*columns < width))
    {
      columns = columns + 1;
    }
    if((rows*cellHeight < height))
    {
      rows = rows + 1;
    }
    
    int cellRWidth = cellWidth;
    int cellRHeight = cellHeight;
    
    cellCount = rows * columns; 
    cellRect = new Rectangle(0, 0, cellRWidth, cellRHeight);
    // cellImage is a scratch buffer that updateCell draws one cell into; gridImage holds the
    // static grid that paint shows.
    cellImage = createImage(cellRWidth, cellRHeight);
    cellGraphics = cellImage.getGraphics();
    gridImage = createImage(width, height);
    gridGraphics = gridImage.getGraphics();
    int[][] cellImagePixels = new int[3][cellRWidth*cellRHeight];
    if(imageMode > 0)
    {
      // In the strip, and in the separate images, the second picture becomes the pressed state (2)
      // and the third the hover state (1).
      int[] stateOrder = new int[3];
      stateOrder[0] = 0;
      stateOrder[1] = 2;
      stateOrder[2] = 1;
      
      int stripe = 0;
      do
      {
        for(int p = 0; p < cellRWidth*cellRHeight; p++)
        {
          // Pre-filled with opaque black, so a grab that fails, or an image smaller than the cell,
          // leaves black pixels rather than transparent ones.
          cellImagePixels[stateOrder[stripe]][p] = 0xff000000;
        }
        try{
          PixelGrabber pg;
          int source;
          if(imageMode == 1) source = 0;
          else source = stripe + 1;
          
          int sourceY;
          // Band number stripe starts (cellHeight+gap)*stripe pixels down the strip.
          if(imageMode == 1) sourceY = (cellRHeight+gap)*stripe;
          else sourceY = 0;

          pg = new PixelGrabber(images[source],0,sourceY,cellRWidth,cellRHeight,
                                cellImagePixels[stateOrder[stripe]],0,cellRWidth);
          pg.grabPixels();
        }catch(Throwable e){}

        stateImages[stateOrder[stripe]] = createImage(new MemoryImageSource(cellRWidth,
                                                             cellRHeight,
                                                             cellImagePixels[stateOrder[stripe]],
                                                             0,
                                                             cellRWidth));
        stripe++;
      }while(stripe < 3);
    }
    else
    {
      float brightness = 0.0f;
      
      int x=0,y=0;
      for(x=0;x < cellRWidth;x++)
      {
        for(y=0;y < cellRHeight;y++)
        {
          try{
            int location = x + (y * cellRWidth);
            
            // The brightness is the blue part of a fully saturated colour whose hue follows the
            // shade, raised to the fourth power. Hue runs diagonally with x minus y. The normal
            // state spans a fifth of the colour wheel; hover and pressed span half, and pressed
            // has half the brightness.
            brightness =(float)Math.pow((0xff & Color.HSBtoRGB(
                                          (float)Math.pow((patternShade(x,y)/100.0),0.6),
                                          1.0f,
                                          1.0f)) / 256d, 4d);

            float hue =(float)x/cellRWidth - (float)y/cellRHeight;
            cellImagePixels[0][location] = Color.HSBtoRGB(hue/5.0f, 1.0f, brightness);
            cellImagePixels[1][location] = Color.HSBtoRGB(hue/2.0f, 1.0f, brightness);
            cellImagePixels[2][location] = Color.HSBtoRGB(hue/2.0f, 1.0f, brightness/2.0f);
          }catch(Exception e) {}
        }
      }
      int state=0;
      do
      {
        stateImages[state] = createImage(new MemoryImageSource(cellRWidth,
                                                             cellRHeight,
                                                             cellImagePixels[state],
                                                             0,
                                                             cellRWidth));
        state++;
      }while(state < 3);
    }
    effectImages = new Image[effectFrames];
    frameColours = new Color[effectFrames];
   
    fastCos = new double[1000];
    fastSin = new double[1000];
    
    initTrig();
    System.gc();
   
    int frame = 0;
    do
    {
      int[] framePixels = new int[cellRWidth*cellRHeight];
      int x=0,y=0;
      for(x=0;x < cellRWidth;x++)
      {
        for(y=0;y < cellRHeight;y++)
        {
          try{
            int location = x + (y * cellRWidth);
            
            // Each frame pixel reads the colour from a wave-displaced position in the normal and
            // hover images, so the picture ripples while it blends.
            int source = waveSource(frame,x,y,waveType);
            // Blend weight in percent: frame 5 of 20 gives 25, so each channel lies a quarter of
            // the way from the normal to the hover colour. Frame 0 is pure normal; the last frame
            // stops just short of hover, and the resting hover image covers the end.
            int iGradient = frame*100 / effectFrames;
            iGradient = Math.max(0, Math.min(iGradient, 100));

            int iR0 = 0xff & (cellImagePixels[0][source] >> 16);
            int iR1 = 0xff & (cellImagePixels[1][source] >> 16);
            int iR = iR0 + (iGradient * (iR1-iR0) / 100) << 16;
            int iG0 = 0xff & (cellImagePixels[0][source] >> 8);
            int iG1 = 0xff & (cellImagePixels[1][source] >> 8);
            int iG = iG0 + (iGradient * (iG1-iG0) / 100) << 8;
            int iB0 = 0xff & (cellImagePixels[0][source]);
            int iB1 = 0xff & (cellImagePixels[1][source]);
            int iB = iB0 + (iGradient * (iB1-iB0) / 100);
            int rgb = 0xff000000 | iR | iG | iB;
           
            framePixels[location] = rgb;
          }catch(Exception e) {}
        }
      }
      
      effectImages[frame] = createImage(new MemoryImageSource(cellRWidth,
                                                               cellRHeight,
                                                               framePixels,
                                                               0,
                                                               cellRWidth));
    
      frame++;
    }while(frame < effectFrames);

    int R1 = colScheme[0].getRed();
    int G1 = colScheme[0].getGreen();
    int B1 = colScheme[0].getBlue();
    int R2 = colScheme[1].getRed();
    int G2 = colScheme[1].getGreen();
    int B2 = colScheme[1].getBlue();
    int R = 0;
    int G = 0;
    int B = 0;

    for(frame = 0; frame < effectFrames; frame++)
    {
      // Same linear blend for the label colour: with 20 frames, frame 10 lies halfway between
      // colScheme[0] and colScheme[1].
      R = R1 + (frame * (R2-R1) / effectFrames);
      G = G1 + (frame * (G2-G1) / effectFrames);
      B = B1 + (frame * (B2-B1) / effectFrames);
      
      frameColours[frame] = new Color(0xff000000 | (R)<<16 | (G)<<8 | (B));
    }
    // The trig tables are needed only while the effect frames above are built. After this they
    // hold two entries, so waveSource must not run once loadImages has returned.
    fastCos = new double[2];
    fastSin = new double[2];
    System.gc();
    return true;
  }
  

  /**
   * Reads at most 10000 bytes of menuFile, relative to the code base, as rows of up to five quoted
   * strings. Field 0 is the label, field 3 the link spec and field 4 the status text. Parsing ends
   * after the token read once rowCount reaches 20. Failures set errNum 3, 4, 5 or 13 and return
   * false.
   */
  private boolean loadMenu()
  {
    DataInputStream instream = null;
    InputStream bstream = null;
    byte[] buffer = new byte[10000];
    URL url;
    
    String[][] menuArray = new String[21][5];
    boolean flow = true;
    
    if(menuFile != null)
    {
      try{
        url = new URL(actualBase, menuFile);
      }catch(Exception e){errNum = 3;return false;}

      try{
        instream = new DataInputStream(url.openStream());
      }catch(Exception e){errNum = 4; return false;}

      try{
        // A file shorter than the buffer ends with EOFException, which is expected; the unread
        // tail stays zero, and StreamTokenizer treats zero bytes as whitespace.
        instream.readFully(buffer);
      }catch(EOFException a) {}
      catch(IOException b) {errNum = 5;return false;}

      try{
        instream.close();
      }catch(IOException b) {}

      bstream = new ByteArrayInputStream(buffer);

      StreamTokenizer tokenizer = new StreamTokenizer(bstream);
    
      int token = 0;
      int n = 0;
      String label = "";
    
      rowCount = 0;
      // With line ends significant, a line break closes a row only when it held at least one
      // quoted field, so blank lines add no rows.
      tokenizer.eolIsSignificant(true);
      while(flow)
      {
        parseIndex = rowCount;
        if(rowCount >= 20) flow = false;
        
        try{
          token = tokenizer.nextToken();
        }catch(Exception e) 
        {
          if(escapeUrl == null) 
          {
            errNum = 13;
            return false;
          }
          token = 0;
        }
      
        if(token == StreamTokenizer.TT_EOF) 
        {
          flow = false;
          // At end of file, an unterminated last row counts only when it holds all five fields.
          if(n == 5) rowCount++;
        }
        if((token == StreamTokenizer.TT_EOL)&&(n != 0)) 
        {
          rowCount++;
          n = 0;
        }
        // Only quoted strings are stored; bare words and numbers on a line are ignored. A sixth
        // quoted field fails the load without an escape page, and otherwise starts a new row.
        if(token == '"')
        {
          if(n >= 5)
          {
            if(escapeUrl == null) 
            {
              errNum = 13;
              return false;
            }
            rowCount++;
            n = 0;
          }
          menuArray[rowCount][n] = tokenizer.sval;
          n++;
        }
      }
    
      try{
        bstream.close();
      }catch(Exception e){}
      
      cellLabels = new String[rowCount+1];
      cellStatus = new String[rowCount+1];
      links = new String[rowCount+1];
      
      for(n = 0;n < rowCount;n++)
      {
        parseIndex = n;
        String[] field = menuArray[n];
        
        cellLabels[n] = field[0].trim();
        // The label's characters are turned back into bytes with the platform default charset and
        // re-read in the named encoding; "unicode" first expands the escapes. Any failure keeps
        // the label as it was.
        if(encoding != null)
        {
          label = cellLabels[n];
          try{
          if(encoding.equalsIgnoreCase("unicode"))
          {
            label = decodeUnicode(label);
          }
          cellLabels[n] = new String(label.getBytes(), encoding); 
          }catch(Throwable e) {}
        }

        links[n] = field[3] == null ? "" : field[3];
        
        // If several rows mention "start", the last one wins.
        if(links[n].toLowerCase().startsWith("start")||
          (links[n].toLowerCase().indexOf(";start")!=-1)) 
           {
             startLink = n;
           }

        if((field[4] != null)&&(field[4].length() > 0))
        {
          cellStatus[n] = field[4];
        }
        else cellStatus[n] = " ";
      }
    }
    else
    {
      errNum = 4;
      return false;
    }
    System.gc();
    return true;
  }

  private String getParamStr(int index, String def)
  {
    String pValue = getParameter(paramNames[index]);
    if(pValue != null) return pValue;
    return def;
  }

  /**
   * Base-10 values, and the default, are clamped to [lower, upper]; hex colours are not clamped,
   * so callers pass 0 for both. A value that does not parse gives def. For example,
   * transition-frames "50" becomes 30 and an absent one becomes 20.
   */
  private int getParamVal(int index, int upper, int lower, int def, int radix)
  {
    int value=def;
    try{
      String pValue = getParameter(paramNames[index]);
      if(pValue != null) value=Integer.parseInt(pValue, radix);
      if(radix == 10) value=Math.min(Math.max(value, lower), upper);
    }catch(NumberFormatException e) {value = def;}
    
    return value;
  }

  // index of the source pixel for (x, y) in the given effect frame, displaced by the wave
  private int waveSource(int frame, int x, int y, int mode)
  {
    double xd=0.0;
    double yd=0.0;
    // Types 2 and 4 shift pixels sideways by the sine of a wave running down the cell.
    if((mode == 2)||(mode == 4))
    {
      int period = Math.max(1, cellHeight * waveLength / 10);
      
      // The position is wrapped into [0, period) and then scaled onto the 0..999 table. For
      // example, with cellHeight 20 and waveLength 5, period is 10; y=3, frame=4 and waveSpeed=4
      // give 19, which wraps to 9 and scales to index 900.
      int index = y + (frame * waveSpeed);
      while(index >= period) {index -= period;}
      index = index * 1000 / period;
      xd = fastSin[index];
    }

    // Types 2 and 3 shift pixels vertically by the cosine of a wave running across the cell.
    if((mode == 2)||(mode == 3))
    {
      int period = Math.max(1, cellWidth * waveLength / 10);
      
      int index = x + (frame * waveSpeed);
      while(index >= period) {index -= period;}
      index = index * 1000 / period;
      yd = fastCos[index];
    }
    
    if((mode == 0)||(mode == 1))
    {
      int dist;
      if(mode == 0)
      {
        dist = (cellWidth/2) - x;
      }
      else
      {
        // Type 1 scales the horizontal distance by height/width, so the rings become ellipses
        // shaped like the cell; type 0 keeps circles.
        dist = ((cellWidth/2) - x) * cellHeight / cellWidth;
      }
      
      int dy = (cellHeight/2) - y;
      dist = (int) Math.sqrt(dist*dist + dy*dy);
      
      // For the radial modes, the wavelength follows the cell area. A 100x20 cell with waveLength
      // 5 gives period 10.
      int period = Math.max(1, cellWidth * cellHeight * waveLength / 1000);
      
      int index = dist + (frame * waveSpeed);
      while(index >= period) {index -= period;}
      
      index = index * 1000 / period;
      xd = fastSin[index];
      yd = fastCos[index];
    }
    
    // The displacement is limited by the distance to the nearest edge and by a frame term that
    // peaks mid-transition. Example: 100x20 cell, pixel (50,10), 20 frames, frame 10, amplitude 2
    // gives min(10/2, 10)*2/2 = 5 pixels. Frame 0 gives 0, so its source is the pixel itself.
    int shift = Math.min(((cellWidth/2) - Math.abs((cellWidth/2) - x)),
                        ((cellHeight/2) - Math.abs((cellHeight/2) - y)));
    int frameLimit = (effectFrames/2) - Math.abs((effectFrames/2) - frame);
    
    shift = Math.min(shift/2, frameLimit) * waveAmplitude / 2;
    
    x = x - (int)(shift * xd);
    y = y + (int)(shift * yd);
    
    // Clamping keeps the returned index inside one cell's pixel array.
    x = Math.max(Math.min(x, cellWidth-1), 0);
    y = Math.max(Math.min(y, cellHeight-1), 0);
    return(x + (y * cellWidth));
  }

  public boolean handleEvent(Event evt)
  {
    try{
      // Releasing the mouse with any modifier, which AWT reports for the right button, opens
      // noteString[3] in a new window, even before the grid is ready.
      if((evt.id == Event.MOUSE_UP)&&(evt.modifiers > 0))
      {
        getAppletContext().showDocument(new URL(noteString[3]),"_blank");
        return true;
      }
    
      if(!ready) return true;
    
      int x = evt.x;
      int y = evt.y;
      int hit = -1;
     
      // hit stays -1 when the pointer is outside every cell.
      for(int i=0;i < cellCount;i++)
      {
        if((cellBounds[i].inside(x, y)))
        {
          hit = i;
        }
      }
      
      // Leaving the applet returns every cell to normal and reactivates the selected one, so it
      // fades back.
      if(evt.id == Event.MOUSE_EXIT)
      {
        for(int i=0;i < cellCount;i++)
        {
          cellState[i] = 0;
        }
     
        if(selectedCell != -1)
        {
          cellInactive[selectedCell] = false;
          selectedCell = -1;
        }
      }
     
      if((hit > columns*rows)||(hit < 0)) return true;
      
      if(evt.id == Event.MOUSE_UP)
      {
        dragging = false;
        
        cellState[hit] = 1;
        selectedCell = hit;
      
        // Filler cells past the menu rows become highlighted but open nothing.
        if(hit < rowCount) openLink(hit);
      }

      if(evt.id == Event.MOUSE_DOWN)
      {
        dragging = true;
      
        // State 2 makes updateCell draw the pressed image directly, without transition frames.
        cellState[hit] = 2;
        cellInactive[hit] = false;
        selectedCell = hit;
      }
     
      if(((evt.id != Event.MOUSE_MOVE)&&(evt.id != Event.MOUSE_DRAG))) return true;
      
      // Any move or drag resets the idle timer in updateCells.
      lastTime = System.currentTimeMillis();
      // Moving within the same cell changes nothing.
      if(hit == selectedCell) return true;
      if((!dragging)&&(evt.id == Event.MOUSE_DRAG)) return true;
      
      for(int i=0;i < cellCount;i++)
      {
        cellState[i] = 0;
      }
    
      if(evt.id == Event.MOUSE_DRAG)
      {
        cellState[hit] = 2;
        // A cell dragged into is treated as fully faded in, so it fades out from the last frame
        // once it leaves pressed state.
        cellProgress[hit] = effectFrames;
      }
      else
      {
        cellState[hit] = 1;
      }

      // The previous cell is reactivated so its new state 0 fades it out; the new cell is
      // reactivated so it fades in.
      if(selectedCell != -1) cellInactive[selectedCell] = false;
      cellInactive[hit] = false;

      if(hit < rowCount) showStatus(cellStatus[hit]);
      selectedCell = hit;
     
      return true;
    }catch(Throwable e){}
    return true;
  }

  public void init()
  {
    int i = 0;

    // Slot 12 is reused to build derived names: textcol1..3 here, and "images" and image0..image2
    // for the imageNames below.
    paramNames[12] = paramNames[2] + "1";
    // Colours are read as hex; textcol1, textcol2 and textcol3 fill the label colours, bgcolour
    // the background.
    colScheme[0] = new Color(getParamVal(12, 0, 0, 0x00ffff00, 16));
    paramNames[12] = paramNames[2] + "2";
    colScheme[1] = new Color(getParamVal(12, 0, 0, 0xff000000, 16));
    paramNames[12] = paramNames[2] + "3";
    colScheme[4] = new Color(getParamVal(12, 0, 0, 0x00808080, 16));
    colScheme[3] = new Color(getParamVal(3, 0, 0, 0x00000000, 16));
    colScheme[2] = Color.yellow;
    
    font = new Font(getParamStr(4, "Helvetica"), 
                         getParamVal(6, 3, 0, 1, 10),
                         getParamVal(5, 32, 6, 11, 10)); 
    // 5 to 30 frames, default 20; the step parameters below depend on this value, so it must be
    // read first.
    effectFrames = getParamVal(7, 30, 5, 20, 10);
    // The step is limited to the frame count and defaults to half of it. fadeOutStep is in tenths
    // of a frame per tick.
    fadeInStep = getParamVal(8, effectFrames, 1, effectFrames/2, 10);
    fadeOutStep = getParamVal(9, 10, 1, 3, 10) / 10.0;
    // Milliseconds per animation tick, 0 to 100, default 20.
    frameDelay = getParamVal(10, 100, 0, 20, 10);
  
    waveAmplitude = getParamVal(14, 4, 1, 2, 10);
    waveLength = getParamVal(15, 10, 1, 5, 10);
    waveSpeed = getParamVal(16, 50, 1, 4, 10);
    waveType = getParamVal(17, 4, 0, 1, 10);
    requestedColumns = getParamVal(18, 6, 1, 2, 10);
    encoding = getParamStr(19, null);
   	
    strBack = getParamStr(1, " ");
    menuFile = "menu.txt";
                 
    try{
      documentBase = getDocumentBase();
      actualBase = getCodeBase();
      // escapeUrl stays null if building it throws; a null escapeUrl makes later load errors end
      // the applet instead of going to a page.
      escapeUrl = new URL(documentBase, getParamStr(0, null));
    }
    catch(Throwable stuff){escapeUrl = null;}
    
    // Reads the parameters "images" into slot 0 and "image0" to "image2" into slots 1 to 3.
    paramNames[12] = paramNames[13] + "s";  
    imageNames[0] = getParamStr(12, null);

    do
    {
      paramNames[12] = paramNames[13] + i;  
      imageNames[i+1] = getParamStr(12, null);
      i++;
    }while(i < 3);
  }

  private void startup()
  {
    int iBackLen = 9;
    
    noteString = new String[iBackLen];
    noteString[0] = "Sample Studio 1999 (www.sample-studio.example)";
    noteString[1] = "Magic Buttons v.3.1";
    noteString[2] = "\u00a9 Sample Studio";
    noteString[3] = "http://www.sample-studio.example/free.htm";
    noteString[4] = " Right-click for information ";
    noteString[5] = "    SAMPLE-STUDIO.EXAMPLE    ";
    noteString[6] = "      Free applet from       ";
    noteString[7] = "\u00a9 SAMPLE-STUDIO.EXAMPLE";
    noteString[8] = "Loading...";
    
    int imn = 1;
    do
    {
      System.out.println(noteString[imn]);
      imn++;
    }while(imn < 5);

    String bannerLines[];
    bannerLines = new String[3];
    bannerLines[0] = noteString[6];
    bannerLines[1] = noteString[5];      
    bannerLines[2] = noteString[4];      
    
    long startTime = System.currentTimeMillis();
    scrollBanner(getGraphics(), bannerLines, true);
    System.gc();
      
    running = false;
    int iVerify = 0;
    // While loadState is 2 and running is false, paint shows the banner image.
    loadState = 2;

    String string = "";
    int i = 0;
    // Builds a position-weighted sum of every character of the joined notes and compares it with a
    // fixed constant; any change to the notes makes the check fail with errNum 30.
    for(i = 0; i < iBackLen; i++)
    {
      string = string + noteString[i];
    }
    for(i = 0; i < string.length(); i++)
    {
      iVerify = iVerify + (string.charAt(i)*i);
    }
    if(!strBack.equalsIgnoreCase(noteString[0]))
    {
      errNum = 9;
      loadState = 1;
      return;
    }
    if(iVerify != 2304169)
    {
      errNum = 30;
      loadState = 1;
      System.out.println("E30");
      return;
    }

    int w = bounds().width;
    int APLtem = bounds().height;

    // Applets smaller than 140x50 stop with errNum 0.
    if((w < 140)||(APLtem < 50)) 
    {
      errNum = 0;
      loadState = 1;
      return;
    }
	 
    String strBA = "";
	 
    String pageback[] = new String[4];
    pageback[0] = actualBase.getProtocol().toString().toLowerCase();
    pageback[1] = actualBase.getHost().toString().toLowerCase();
    strBA = pageback[1];
    pageback[1] = strBA + actualBase.getFile().toString().toLowerCase();
    try{
      // The code base host is resolved and the address text after "/" is kept; if resolution
      // fails, "..." is used, which passes the check below.
      pageback[2] = InetAddress.getByName(actualBase.getHost()).toString();
      pageback[3] = 
      pageback[2].substring(pageback[2].indexOf("/")+1);
    }
    catch (Exception e) 
    {
      pageback[2] = "unavailable";
      pageback[3] = "...";
    }
    System.out.println(pageback[1]);
    System.out.println(pageback[2]);

    // Addresses starting with 10., 172. or 192.168. stop startup with errNum 2.
    if(pageback[3].startsWith("10.") || pageback[3].startsWith("172.") ||
       pageback[3].startsWith("192.168."))
    {
      errNum = 2;
      loadState = 1;
      System.out.println("E2");
      return;
    }
   	
    try{
      if(!loadMenu())
      {	
        loadMenu();
      }
    }catch(Exception e)
    {
      System.out.println(e);
      errNum = 6;
      loadState = 1;
      return;
    }
   	 
    try{
      if(!loadImages())
      {
        if(!loadImages()) {loadState = 1; return;}
      }
    }
    catch(Exception e)
    {
      System.out.println(e);
      errNum = 7;
      loadState = 1;
      return;
    }
    
    cellInactive = new boolean[cellCount];
    cellState = new int[cellCount];
    cellProgress = new double[cellCount];
    cellBounds = new Rectangle[cellCount];
    // Cells are filled column by column, so menu entries run down the first column before the
    // next. Example: a 250x60 applet with 100x20 cells has 3 columns and 3 rows; column 2 ends at
    // 300, past 250, so its cells take indices 8, 7 and 6, and the whole cells take 0 to 5.
    int whole = 0;
    int partial = cellCount-1;
    for(int c=0;c < cellCount;c++) 
    {
      cellInactive[c] = true;
      cellState[c] = 0;
      cellProgress[c] = 0.0;
    }
   
    // cells that do not fit completely are placed at the end of the list
    for(int column=0;column < columns;column++)
    {
      for(int row=0; row<rows; row++)
      {
        int x1 = cellWidth * column;
        int y1 = cellHeight * row;
        if((x1+cellWidth > this.bounds().width)||(y1+cellHeight > this.bounds().height)||
            (whole >= cellCount))
        {
          cellBounds[partial] = new Rectangle(x1, y1, cellWidth, cellHeight);
          partial--;
        }
        else
        {
          cellBounds[whole] = new Rectangle(x1, y1, cellWidth, cellHeight);
          whole = whole + 1;
        }
      }
    }
   
    // running must be true before the grid is drawn and the banner ends, so paint switches from
    // the banner to the grid.
    running = true;
  
    try{
      drawGrid();
      if(gridImage == null) drawGrid();
    
      if(gridImage == null) 
      {
        errNum = 8;
        loadState = 1;
        return;
      }
    }
    catch(Exception e)
    {
      errNum = 8;
      loadState = 1;
      return;
    }
    
    try{
      // Pads the load time so the banner stays about seven seconds; a negative sleep throws and is
      // ignored.
      Thread.sleep(7000L + startTime - System.currentTimeMillis());
    }catch(Exception e){}
    
    scrollBanner(getGraphics(), bannerLines, false);
    
    ready = true;
    loadState = 0;
    
    if(startLink >= 0 && startLink < rowCount)
    {
      openLink(startLink);
    }
    repaint();
  }

  /**
   * Fills fastCos with one full turn in 1000 steps; fastSin reuses it shifted three quarters of a
   * turn, since cos(x + 3π/2) equals sin x.
   */
  private void initTrig()
  {
    int i=0;
    do
    {
      fastCos[i] = Math.cos((2 * i * Math.PI) / 1000);
      i++;
    }while(i<1000);

    int j = 0;
    do
    {
      fastSin[j] = fastCos[(750 + j)%1000];
      j++;
    }while(j<1000);
  }

  /**
   * One animation tick: advances each active cell, starts idle cells, then sleeps for what is left
   * of frameDelay.
   */
  private synchronized void updateCells()
  {
    try{
      long now = System.currentTimeMillis();
      
      for(int i=0;i < cellCount;i++)
      {
        if(!cellInactive[i])
        {
          updateCell(i);
        }
        
        // idle cells are started one after another after ten seconds without mouse movement
        if((now - lastTime > 10000 + i*1000/cellCount) &&
            ((cellInactive[i] == true)) && (cellCount < 101))
        {
          if(i == cellCount-1)
          {
            lastTime = now;
          }
            
          cellInactive[i] = false;
          cellProgress[i] = effectFrames-1;
        }
      }
          
      long elapsed = System.currentTimeMillis() - now;

      try{
        // If the work took longer than frameDelay, the negative sleep throws
        // IllegalArgumentException. That exception is caught, and the next tick starts at once.
        Thread.sleep(frameDelay - elapsed);
      }catch(Exception e) {}
    }catch(Exception e) {}
  }

  /**
   * Paints the background and every cell's normal image and label into gridImage, clipping each to
   * its rectangle.
   */
  private void drawGrid()
  {
    gridGraphics.setColor(colScheme[3]);
    gridGraphics.fillRect(0, 0, this.bounds().width, this.bounds().height);
    for(int i=0;i < cellCount;i++)
    {
      Rectangle r = cellBounds[i];
      gridGraphics.clipRect(r.x, r.y, r.width, r.height);

      gridGraphics.drawImage(stateImages[0], r.x, r.y, null);
      drawLabel(gridGraphics, i, r, colScheme[0]);
      
      // clipRect only narrows the clip, so a fresh Graphics is taken before the next cell.
      gridGraphics = gridImage.getGraphics();
    }
  }

  public mgdfree()
  {
    cellWidth = 100;
    cellHeight = 20;
    startLink = -1;
    defaultTarget = "_top";
    // Positions matter: getParamStr and getParamVal take an index into this array. Slot 12 is
    // overwritten with derived names in init.
    paramNames = new String[]{"escapepage", "copyright", "textcol", "bgcolour", "textfont", 
                   "textsize", "textstyle", "transition-frames", "transition-inspeed", 
                   "transition-outspeed", "transition-time", "m", "dummy", "image",
                   "wave-amplitude", "wave-length", "wave-speed",
                   "wave-type", "columns", "encoding"}; 
  }

  /**
   * Before running is set, the banner image is tiled every 150 pixels down the applet; afterwards
   * the static grid is drawn, and active cells draw themselves over it in updateCell.
   */
  public void paint(Graphics g)
  {
    g.setColor(colScheme[3]);
    g.fillRect(0, 0, this.bounds().width, this.bounds().height);
    
    if(!running)
    {
      if(bannerImage != null)
      {
        int y=0;
        while(y < this.bounds().height)
        {
          g.drawImage(bannerImage, 0, y, null);
          y+=150;
        }
      }        
      return;
    }
    
    if(loadState == 0&&running&&gridImage != null)
    {
      g.drawImage(gridImage, 0, 0, null);
    }
    System.gc();
  }

  public void run()
  {
    try{
      // startup is retried once if it throws; a second failure ends with errNum 0 and loadState 1.
      startup();
    }catch(Exception e){
      try{
        startup();
      }catch(Exception e2){
        errNum = 0;
        System.out.println(e2.toString());
        loadState = 1;
      }
    }

    // Errors below 10, or any error without an escape page, end the applet. If an escape page is
    // set, the browser goes there; otherwise the banner is shown. Other failures leave running
    // false, so the loop below does not run.
    if((loadState > 0)&&(escapeUrl == null||errNum < 10))
    {
      running = false;
      if(escapeUrl == null) repaint();
      else getAppletContext().showDocument(escapeUrl, "_self");
      stopped = true;
      stop();
      return;
    }
    
    System.gc();
    // Setting lastTime five seconds back makes the first idle sweep start about five seconds after
    // the grid appears.
    lastTime = System.currentTimeMillis() - 5000; 
    while(running)
    {
      updateCells(); 
    }
  }

  /**
   * Draws three text lines letter by letter in rainbow colours into a banner image, up to 150
   * pixels tall, and tiles it down the applet each frame. When sliding in, each letter is held
   * left of its place until shift brings it there, the last letter arriving first; when sliding
   * out, letters move right from their places. The loop ends when shift reaches 2500.
   */
  private void scrollBanner(Graphics g, String[] lines, boolean slideIn)
  {
    int lineX[] = new int[3];
	 
    int w = this.bounds().width;
    int height = this.bounds().height;
    int bannerHeight = Math.min(150, height);

    Font[] fonts = new Font[3];
    fonts[0] = new Font("TimesRoman", Font.BOLD | Font.ITALIC, 12);
    fonts[1] = new Font("TimesRoman", Font.BOLD, 24);
    fonts[2] = new Font("TimesRoman", Font.BOLD | Font.ITALIC, 12);
    
    int[] lineLengths = new int[3];
    // Room for 200 letters per line; the lines passed by startup are shorter.
    int[][] letterX = new int[3][200];
    Color[][] letterColours = new Color[3][200];
    String[][] letters = new String[3][200];
    
    int linec = 0;
    do
    {
      int x = 0;
      lineLengths[linec] = lines[linec].length();
      g.setFont(fonts[linec]);
      FontMetrics fm = g.getFontMetrics();
      int lineWidth = fm.stringWidth(lines[linec]);
      lineX[linec] = (w - lineWidth) / 2;
        
      for(int i = 0;i < lineLengths[linec];i++)
      { 
        letters[linec][i] = lines[linec].substring(i, i+1);
        letterX[linec][i] = x;
        x += fm.stringWidth(lines[linec].substring(i, i+1));
        float hue = (float) i / lineLengths[linec];
        if(linec == 1)      hue= hue*3.0f;
        if(linec == 2)      hue= (hue*1.2f) - 0.1f;
      
        while(hue >= 1.0f)
        {
          hue -= 1.0f;
        }
        letterColours[linec][i] = Color.getHSBColor(hue, 1.0f, 1.0f);
      }
      linec++;
    }while(linec < 3);
    
    bannerImage = createImage(w, bannerHeight);
    Graphics bannerGraphics = bannerImage.getGraphics();

    int shift = 0;
    int xpos = 0;
    int frames = 0;
    int totalTime = 0;
    
    while(true)
    {
      long frameStart = System.currentTimeMillis();
      bannerGraphics.setColor(Color.black);
      bannerGraphics.fillRect(0,0,w,bannerHeight);
      int line = 0;
      do
      {
        int baseline = 0;
        bannerGraphics.setFont(fonts[line]);
       
        if(line == 0) baseline = 11;
        if(line == 1) baseline = 34;
        if(line == 2) baseline = 46;
        
        for(int i = 0;i < lineLengths[line];i++)
        {
          if(slideIn == true)
          {
            xpos = Math.min(letterX[line][i], shift - (lineLengths[line] - i) * 50);
          }
          else
          {
            xpos = Math.max(letterX[line][i], shift - (lineLengths[line] - i) * 50 + w);
          }
          bannerGraphics.setColor(letterColours[line][i]);
          bannerGraphics.drawString(letters[line][i], lineX[line] + xpos, baseline);
        }
        line ++;
      }while(line < 3);
          
      for(int y = 0; y < height; y += 150)
      {
        g.drawImage(bannerImage, 0,y, null);
      }
	    
      long elapsed = System.currentTimeMillis() - frameStart;
      frames++;
      totalTime = (int)(totalTime+elapsed);

      // advance by the average frame time, at least 4 pixels
      shift += Math.max(totalTime/frames, 4);
        
      if(++shift >= 2500)
      {
          return;
      }
    }
  }

  /**
   * Only one animation thread is started, however often start is called.
   */
  public void start()
  {
    if(thread == null)
    {
      thread = new Thread(this);
      thread.start();
    }
  }

  public synchronized void stop()
  {
    if(thread != null)
    {
      thread.stop();
      thread = null;
    }
  }

  /**
   * Paints into a new off-screen image and copies it in one step; overriding update also skips
   * AWT's clearing of the background first.
   */
  public void update(Graphics g)
  {
    offscreenImage = createImage(this.size().width, this.size().height);
    offscreenGraphics = offscreenImage.getGraphics();
    paint(offscreenGraphics);
    g.drawImage(offscreenImage, 0, 0, null);
  }

  /**
   * Moves one cell's progress toward its state's target and draws it. Example with 20 frames,
   * fadeInStep 10 and fadeOutStep 0.3: a hovered cell shows frames 0 and 10, then at 20 it becomes
   * inactive, is set to 19 and shows the hover image. Once the pointer leaves, it falls 0.3 per
   * tick and reaches 0 after 64 ticks. A pressed cell never matches its target, so it stays active
   * and shows the pressed image.
   */
  private void updateCell(int whichCell)
  {
    if((whichCell >= 0)&&(whichCell < cellCount))
    { 
      int state = cellState[whichCell];
      // frame is progress truncated, so a fade-out at 0.3 per tick shows each frame for about
      // three ticks.
      int frame = (int) cellProgress[whichCell];
      double progress = cellProgress[whichCell];
      
      if((frame > 0)&&(state == 0))
      {
        progress -= fadeOutStep;
        cellProgress[whichCell] = Math.max(progress, 0.0);
      } 

      if((frame < effectFrames)&&(state == 1))
      {
        double next = progress + fadeInStep;
        cellProgress[whichCell] = Math.min(next, effectFrames);
      }
        
      if(frame == state*effectFrames)
      {
        cellInactive[whichCell] = true;
        if(state > 0)
        {
          cellProgress[whichCell] = effectFrames-1;
        }
        else
        {
          cellProgress[whichCell] = 0;
        }
      }
	      
      if((cellInactive[whichCell] == true)||
          (state == 2)||(frame >= effectFrames))
      {
        cellGraphics.drawImage(stateImages[state], 0, 0, null);
        // A pressed cell's label uses colScheme[4].
        if(state == 2) state = 4;
        drawLabel(cellGraphics, whichCell, cellRect, colScheme[state]);
      }
      else
      { 
        cellGraphics.drawImage(effectImages[frame], 0, 0, null);
        drawLabel(cellGraphics, whichCell, cellRect, frameColours[frame]);
      }

      // The cell is drawn straight onto the applet's screen graphics, bypassing paint and
      // gridImage.
      getGraphics().drawImage(cellImage, cellBounds[whichCell].x, cellBounds[whichCell].y, null);
    }
  }
}
