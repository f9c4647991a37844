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
  private int vAmpl;
  private Image[] effectImages;
  private Image bannerImage;
  private String[] links;
  private String[] statusText;
  private double[] cellState;
  private boolean[] cellInactive;
  private int[] cellStage;
  private String[] statusString;
  private Image offscreenImage;
  private Image[] cellImagesAll = new Image[3];
  private int cellHeight;
  private int cellWidth;
  private URL actualBase;
  private int fadeTime;
  private int typeMode;
  private Color[] colScheme = new Color[5];
  private int hPieces;
  private int suggestedPieces;
  private double[] fastCos;
  private String strBack;
  private URL docBase;
  private String linkTo;
  private String encoding;
  private URL goneUrl;
  private int effectFrames;
  private Graphics offscreenGraphics;
  private Graphics graphFrame;
  private Graphics drawAll;
  private boolean loadedOk;
  private Image tempImage;
  private String[] icons = new String[4];
  private boolean noMem;
  private Image overallImage;
  private String[] noteString;
  private int fromLine;
  private Thread loadThread;
  private int numPieces;
  private boolean dragged;
  private int maxline;
  private int lastActive = -1;
  private String[] paramNames;
  private int loadState;
  private int errNum;
  private Rectangle imgRect;
  private int vPieces;
  private double[] fastSin;
  private double slower;
  private int stepSkip;
  private int startLink;
  private Color[] colours;
  private Font FontStyle;
  private String notefile;
  private long mils;
  private boolean goodtogo;
  private Rectangle[] cellRect;
  private int waveLength;
  private int waveSpeed;

  private void goLink(int whichLink)
  {
    URL goto_url = null;
    // The spec holds ";"-separated entries of the form "link <url>[,target]". For example, "link
    // page.htm,_blank" opens page.htm in _blank. Without a comma, or with nothing after it, linkTo
    // is used.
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
          target = linkTo;
          if(targetPos == -1) targetPos = descEnd;
        }
        else target = linkDesc.substring(targetPos+1, descEnd).trim();
        // Offset 5 skips "link" plus one separator character.
        linkDesc = linkDesc.substring(5, targetPos).trim();
        try{
          goto_url = new URL(docBase, linkDesc);
        }catch(Exception e) {continue;}
        
        getAppletContext().showDocument(goto_url, target);
      }
    }
  }
  

  // expands \\uXXXX escapes in the menu text
  private String decode(String buffer)
  {
    String decoded = "";

    try{
      int lastpos = 0;
      int refPos = 0;
      while(refPos < buffer.length()) 
      {
        // Each escape is taken as exactly four hex digits, so the scan resumes 6 characters on.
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
  

  private void desCut(Graphics g_frame, int celllNum, Rectangle r, Color theColour)
  {
    if((celllNum >= maxline)) return;
    String linec = statusText[celllNum];
    
    if((linec != null) && (linec.length()>0))
    {
      // Only the part after "text:", up to the next ";", is drawn. Lines without it, and cells at
      // or past maxline, show no text.
      int textPos = linec.toLowerCase().indexOf("text:");
      if(textPos != -1)
      {
        int colonS = linec.indexOf(";", textPos);
        if(colonS == -1) colonS = linec.length();
        linec = linec.substring(textPos+5, colonS);
      }
      else linec = null;
      
      if(linec != null)
      {
        FontMetrics m = g_frame.getFontMetrics(FontStyle);
        int mHeight = m.getAscent();
        int mWidth = m.stringWidth(linec);
        // The text is centred on the ascent only; -2 lifts the baseline slightly.
        int xpos = (r.width/2)-(mWidth/2);
        int ypos = (r.height/2)+(mHeight/2);
        g_frame.setFont(FontStyle); 
        g_frame.setColor(theColour);
        g_frame.drawString(linec, r.x+xpos, r.y+ypos-2);
      }
    } 
  }

  
  // brightness (0..100) of the generated cell pattern, rippling out from the centre
  private int getfPl(int x, int y)
  {
    double weighting = cellHeight / 2;
    double weighD = cellWidth / 2;

    double stb = Math.abs(y - weighting);
    double wept = Math.abs(x - weighD);
    // The reference radius is stretched by (frames+1)/frames, so the corners stay below the peak.
    // Heights are scaled by cellHeight/cellWidth, so the rings follow the cell's aspect ratio.
    weighting = weighting * (effectFrames+1) / effectFrames;
    weighD = weighD * (effectFrames+1) / effectFrames;
    double mogdme = (double) cellHeight / cellWidth;

    double ushe = Math.sqrt((weighting*weighting) + (weighD*weighD)*mogdme*mogdme) -
           Math.sqrt(stb*stb + wept*wept*mogdme*mogdme);
           
    ushe = ushe * 100 / 50;

    // The folds bounce the value between 0 and 100, giving repeated rings. A raw 150 becomes 50,
    // and 250 also becomes 50.
    if(ushe > 100 && ushe <= 200) ushe = 200 - ushe;
    if(ushe > 200 && ushe <= 300) ushe = ushe - 200;
    if(ushe > 300 && ushe <= 400) ushe = 400 - ushe;
    if(ushe > 400 && ushe <= 500) ushe = ushe - 400;
    
    return (int) Math.min(Math.max(ushe, 0.0), 100.0);
  }

  private boolean loadMaps()
  {
    System.gc();
    MediaTracker mediaTracker = new MediaTracker(this);
    int imgpos = 0;
    Image[] nimages = new Image[4];

    do
    {
      if(icons[imgpos] != null)
      {
        try{
          nimages[imgpos] = getImage(actualBase, icons[imgpos]);
          mediaTracker.addImage(nimages[imgpos], imgpos);
        }
        catch(Exception e) {icons[imgpos] = null;}
      }
      imgpos++;
    }while(imgpos < 4);

    try{
      mediaTracker.waitForAll();
    }
    catch (InterruptedException e) 
    {
      errNum = 1;
      return false;
    }
	
    imgpos = 0;
    do
    {
      if(mediaTracker.isErrorID(imgpos))
      {
        if(goneUrl == null)
        {
          errNum = 20 + imgpos;
          return false;
        }
        else icons[imgpos] = null;
      }
      imgpos++;
    }while(imgpos < 4);
    
    int goodImage = 0;
    // When icons[1] is present it wins over the single strip. Then nimages[1..3] are the separate
    // state images and set the cell size.
    if((icons[0] != null)&&(nimages[0] != null)) goodImage = 1;
    if((icons[1] != null)&&(nimages[1] != null)) goodImage = 2;
    int Ib0Hpix = 0;
    
    int hpixB = this.bounds().width;
    int APLtem = this.bounds().height;
    
    if(goodImage > 0)
    {
      cellWidth = nimages[goodImage-1].getWidth(null);

      if(goodImage == 1)
      {
        // a single image holds the three cell states stacked, optionally with 1-pixel separators
        int imgHeight = nimages[0].getHeight(null);
        // First the code assumes 1-pixel separators between the three stacked states. A 62-pixel
        // strip gives cellHeight 20 with rows starting at 0, 21 and 42. A 60-pixel strip fails
        // that test (19*3 ≠ 58) and is cut plainly into 20-pixel rows.
        cellHeight = (imgHeight-2) / 3;
        Ib0Hpix = 1;
        if((cellHeight*3) != (imgHeight-2))
        {
          cellHeight = imgHeight / 3;
          Ib0Hpix = 0;
        }
      }
      else cellHeight = nimages[1].getHeight(null);

      cellWidth = Math.max(1, cellWidth);
      cellHeight = Math.max(1, cellHeight);

      hPieces = hpixB / cellWidth;
      vPieces = APLtem / cellHeight;
    }
    else
    {
      if(suggestedPieces > 0)
      {
        hPieces = suggestedPieces;
        vPieces = maxline / suggestedPieces;
        if((vPieces*hPieces) < maxline) vPieces = vPieces + 1;
        cellWidth = hpixB / hPieces;
        cellHeight = APLtem / vPieces;
      }
      else
      {
        // Pick a square side so that about maxline cells fill an area three times the applet's
        // height, then grow the grid until it holds maxline. For example, 300x60 with 6 lines
        // gives side 94, a 3x1 grid, then 3x2 with 100x30 cells.
        int length = Math.max(1, (int) Math.sqrt(hpixB * APLtem * 3 / maxline));

        hPieces = Math.max(1, hpixB / length);
        vPieces = Math.max(1, APLtem * 3 / length);

        if((vPieces*hPieces) < maxline)
        {
          int altParam1 = vPieces * (hPieces+1);
          int altParam2 = (vPieces+1) * hPieces;
          if(((altParam1 >= maxline) &&
              ((altParam1 <= altParam2) || (altParam2 < maxline))))
          {
            hPieces = hPieces + 1;
          }
          else
          if(((altParam2 >= maxline) &&
              ((altParam2 < altParam1) || (altParam1 < maxline))))
          {
            vPieces = vPieces + 1;
            while(((hPieces-1)*vPieces) >= maxline)
            {
              hPieces = hPieces - 1;
            }
          }
          else
          {
            hPieces = hPieces + 1;
            vPieces = vPieces + 1;
          }
        }

        cellWidth = hpixB / hPieces;
        cellHeight = APLtem / vPieces;
        
        // In a single row, the width is split evenly across the menu lines.
        if(vPieces == 1)
        {
          cellWidth = hpixB / maxline;
          hPieces = hpixB / cellWidth;
        }
      }
    }
  
    // A partial extra column or row covers leftover pixels. Those cells are placed at the end of
    // cellRect in load.
    if((cellWidth*hPieces < hpixB))
    {
      hPieces = hPieces + 1;
    }
    if((vPieces*cellHeight < APLtem))
    {
      vPieces = vPieces + 1;
    }
    
    int cellRWidth = cellWidth;
    int cellRHeight = cellHeight;
    
    numPieces = vPieces * hPieces; 
    imgRect = new Rectangle(0, 0, cellRWidth, cellRHeight);
    tempImage = createImage(cellRWidth, cellRHeight);
    graphFrame = tempImage.getGraphics();
    overallImage = createImage(hpixB, APLtem);
    drawAll = overallImage.getGraphics();
    int[][] cellImagePixels = new int[3][cellRWidth*cellRHeight];
    if(goodImage > 0)
    {
      // This maps the order in the source image to state index. The first stripe becomes state 0
      // (idle), the second state 2 (pressed) and the third state 1 (hover).
      int[] inSucc = new int[3];
      inSucc[0] = 0;
      inSucc[1] = 2;
      inSucc[2] = 1;
      
      int PathNum = 0;
      do
      {
        for(int iCount = 0; iCount < cellRWidth*cellRHeight; iCount++)
        {
          // Opaque black is written first, so a failed or partial grab leaves black rather than
          // transparent pixels.
          cellImagePixels[inSucc[PathNum]][iCount] = 0xff000000;
        }
        try{
          PixelGrabber pg;
          int bit;
          if(goodImage == 1) bit = 0;
          else bit = PathNum + 1;
          
          int iVpixB;
          if(goodImage == 1) iVpixB = (cellRHeight+Ib0Hpix)*PathNum;
          else iVpixB = 0;

          pg = new PixelGrabber(nimages[bit],0,iVpixB,cellRWidth,cellRHeight,
                                cellImagePixels[inSucc[PathNum]],0,cellRWidth);
          pg.grabPixels();
        }catch(Throwable e){}

        cellImagesAll[inSucc[PathNum]] = createImage(new MemoryImageSource(cellRWidth,
                                                             cellRHeight,
                                                             cellImagePixels[inSucc[PathNum]],
                                                             0,
                                                             cellRWidth));
        PathNum++;
      }while(PathNum < 3);
    }
    else
    {
      float hlcmax = 0.0f;
      
      int ixpos=0,iypos=0;
      for(ixpos=0;ixpos < cellRWidth;ixpos++)
      {
        for(iypos=0;iypos < cellRHeight;iypos++)
        {
          try{
            int location = ixpos + (iypos * cellRWidth);
            
            hlcmax =(float)Math.pow((double)(0xff & Color.HSBtoRGB(
                                          (float)Math.pow((getfPl(ixpos,iypos)/100.0),0.6),
                                          1.0f,
                                          1.0f)) / 256d, 4d);

            float H =(float)ixpos/cellRWidth - (float)iypos/cellRHeight;
            cellImagePixels[0][location] = Color.HSBtoRGB(H/5.0f, 1.0f, hlcmax);
            cellImagePixels[1][location] = Color.HSBtoRGB(H/2.0f, 1.0f, hlcmax);
            cellImagePixels[2][location] = Color.HSBtoRGB(H/2.0f, 1.0f, hlcmax/2.0f);
          }catch(Exception e) {}
        }
      }
      int PathNum=0;
      do
      {
        cellImagesAll[PathNum] = createImage(new MemoryImageSource(cellRWidth,
                                                             cellRHeight,
                                                             cellImagePixels[PathNum],
                                                             0,
                                                             cellRWidth));
        PathNum++;
      }while(PathNum < 3);
    }
    effectImages = new Image[effectFrames];
    colours = new Color[effectFrames];
   
    fastCos = new double[1000];
    fastSin = new double[1000];
    
    initTrig();
    System.gc();
   
    int iCount = 0;
    do
    {
      int[] RGBs = new int[cellRWidth*cellRHeight];
      int i2=0,iypos=0;
      for(i2=0;i2 < cellRWidth;i2++)
      {
        for(iypos=0;iypos < cellRHeight;iypos++)
        {
          try{
            int location = i2 + (iypos * cellRWidth);
            
            int locat = wFPa(iCount,i2,iypos,typeMode);
            // Blending moves linearly from state 0 to state 1 over the frames. Frame 5 of 20 mixes
            // in 25%.
            int iGradient = iCount*100 / effectFrames;
            iGradient = Math.max(0, Math.min(iGradient, 100));

            int iR0 = 0xff & (cellImagePixels[0][locat] >> 16);
            int iR1 = 0xff & (cellImagePixels[1][locat] >> 16);
            // + binds tighter than <<, so the whole interpolated channel is shifted. For example,
            // iR0=0, iR1=200 and iGradient=50 give 100<<16.
            int iR = iR0 + (iGradient * (iR1-iR0) / 100) << 16;
            int iG0 = 0xff & (cellImagePixels[0][locat] >> 8);
            int iG1 = 0xff & (cellImagePixels[1][locat] >> 8);
            int iG = iG0 + (iGradient * (iG1-iG0) / 100) << 8;
            int iB0 = 0xff & (cellImagePixels[0][locat]);
            int iB1 = 0xff & (cellImagePixels[1][locat]);
            int iB = iB0 + (iGradient * (iB1-iB0) / 100);
            int RGB = 0xff000000 | iR | iG | iB;
           
            RGBs[location] = RGB;
          }catch(Exception e) {}
        }
      }
      
      effectImages[iCount] = createImage(new MemoryImageSource(cellRWidth,
                                                               cellRHeight,
                                                               RGBs,
                                                               0,
                                                               cellRWidth));
    
      iCount++;
    }while(iCount < effectFrames);

    int RGB2 = 0xff000000;
    int R1 = colScheme[0].getRed();
    int G1 = colScheme[0].getGreen();
    int B1 = colScheme[0].getBlue();
    int R2 = colScheme[1].getRed();
    int G2 = colScheme[1].getGreen();
    int B2 = colScheme[1].getBlue();
    int R = 0;
    int G = 0;
    int B = 0;

    for(iCount = 0; iCount < effectFrames; iCount++)
    {
      // The text colour steps from colScheme[0] towards colScheme[1]. The last frame,
      // effectFrames-1, stops one step short of the target.
      R = R1 + (iCount * (R2-R1) / effectFrames);
      G = G1 + (iCount * (G2-G1) / effectFrames);
      B = B1 + (iCount * (B2-B1) / effectFrames);
      
      RGB2 = 0xff000000;
      RGB2 = RGB2 | (R)<<16 | (G)<<8 | (B);
      colours[iCount] = new Color(RGB2);
    }
    // The trig tables are needed only while the effect frames above are built. After this they
    // hold two entries, so wFPa must not run once loadMaps has returned.
    fastCos = new double[2];
    fastSin = new double[2];
    System.gc();
    return true;
  }
  

  private boolean get_file()
  {
    DataInputStream instream = null;
    InputStream bstream = null;
    byte[] buffer = new byte[10000];
    URL datfil;
    
    String[][] menuArray = new String[21][5];
    boolean flow = true;
    
    if(notefile != null)
    {
      try{
        datfil = new URL(actualBase, notefile);
      }catch(Exception e){errNum = 3;return false;}

      try{
        instream = new DataInputStream(datfil.openStream());
      }catch(Exception e){errNum = 4; return false;}

      try{
        // readFully throws EOFException on files shorter than 10000 bytes, which is expected. The
        // unfilled zero bytes count as whitespace for StreamTokenizer, and anything beyond 10000
        // bytes is ignored.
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
      String sval = "";
    
      maxline = 0;
      tokenizer.eolIsSignificant(true);
      while(flow)
      {
        fromLine = maxline;
        // At most 20 records are read; menuArray has one spare row for the record in progress.
        if(maxline >= 20) flow = false;
        
        try{
          token = tokenizer.nextToken();
        }catch(Exception e) 
        {
          if(goneUrl == null) 
          {
            errNum = 13;
            return false;
          }
          token = 0;
        }
      
        if(token == StreamTokenizer.TT_EOF) 
        {
          flow = false;
          // At end of file, a record without a trailing newline counts only if it has all five
          // fields.
          if(n == 5) maxline++;
        }
        if((token == StreamTokenizer.TT_EOL)&&(n != 0)) 
        {
          maxline++;
          n = 0;
        }
        // Only quoted strings are stored, five per record. A sixth quote on one line starts the
        // next record when an escape page exists, and fails with error 13 otherwise.
        if(token == '"')
        {
          if(n >= 5)
          {
            if(goneUrl == null) 
            {
              errNum = 13;
              return false;
            }
            maxline++;
            n = 0;
          }
          menuArray[maxline][n] = tokenizer.sval;
          n++;
        }
      }
    
      try{
        bstream.close();
      }catch(Exception e){}
      
      statusText = new String[maxline+1];
      statusString = new String[maxline+1];
      links = new String[maxline+1];
      
      for(n = 0;n < maxline;n++)
      {
        fromLine = n;
        String[] field = menuArray[n];
        
        // Field 0 is the cell text, field 3 the link spec and field 4 the status-bar text. Fields
        // 1 and 2 are read but not used here.
        statusText[n] = field[0].trim();
        if(encoding != null)
        {
          sval = statusText[n];
          try{
          if(encoding.equalsIgnoreCase("unicode"))
          {
            sval = decode(sval);
          }
          // The text is re-read as bytes in the platform default charset and decoded with the
          // given encoding. If that throws, the text stays as it was.
          statusText[n] = new String(sval.getBytes(), encoding); 
          }catch(Throwable e) {}
        }

        links[n] = field[3] == null ? "" : field[3];
        
        // A "start" entry makes that line open its link once loading completes. If several lines
        // have one, the last wins.
        if(links[n].toLowerCase().startsWith("start")||
          (links[n].toLowerCase().indexOf(";start")!=-1)) 
           {
             startLink = n;
           }

        if((field[4] != null)&&(field[4].length() > 0))
        {
          statusString[n] = field[4];
        }
        else statusString[n] = " ";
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

  private String getParamStr(int ref, String def)
  {
    String pValue = getParameter(paramNames[ref]);
    if(pValue != null) return pValue;
    return def;
  }

  private int getParamVal(int ref, int upper, int lower, int def, int radix)
  {
    int value=def;
    try{
      String pValue = getParameter(paramNames[ref]);
      if(pValue != null) value=Integer.parseInt(pValue, radix);
      // Decimal values are clamped to [lower, upper]; hexadecimal values are not. Unparsable input
      // gives the default.
      if(radix == 10) value=Math.min(Math.max(value, lower), upper);
    }catch(NumberFormatException e) {value = def;}
    
    return value;
  }

  // index of the source pixel for (x, y) in effect frame iCount, displaced by the wave
  private int wFPa(int iCount, int x, int y, int iMode)
  {
    double xd=0.0;
    double yd=0.0;
    if((iMode == 2)||(iMode == 4))
    {
      int iLen = Math.max(1, cellHeight * waveLength / 10);
      
      // The position is wrapped into [0, iLen) and then scaled onto the 0..999 table. For example,
      // with cellHeight 20 and waveLength 5, iLen is 10; y=3, iCount=4 and waveSpeed=4 give 19,
      // which wraps to 9 and scales to index 900.
      int index = y + (iCount * waveSpeed);
      while(index >= iLen) {index -= iLen;}
      index = index * 1000 / iLen;
      xd = fastSin[index];
    }

    if((iMode == 2)||(iMode == 3))
    {
      int iLen = Math.max(1, cellWidth * waveLength / 10);
      
      int index = x + (iCount * waveSpeed);
      while(index >= iLen) {index -= iLen;}
      index = index * 1000 / iLen;
      yd = fastCos[index];
    }
    
    if((iMode == 0)||(iMode == 1))
    {
      int iDist;
      if(iMode == 0)
      {
        iDist = (cellWidth/2) - x;
      }
      else
      {
        iDist = ((cellWidth/2) - x) * cellHeight / cellWidth;
      }
      
      int iy = (cellHeight/2) - y;
      iDist = (int) Math.sqrt(iDist*iDist + iy*iy);
      
      // For the radial modes, the wavelength follows the cell area. A 100x20 cell with waveLength
      // 5 gives iLen 10.
      int iLen = Math.max(1, cellWidth * cellHeight * waveLength / 1000);
      
      int index = iDist + (iCount * waveSpeed);
      while(index >= iLen) {index -= iLen;}
      
      index = index * 1000 / iLen;
      xd = fastSin[index];
      yd = fastCos[index];
    }
    
    // The wave displacement scales with the pixel's distance to the nearest cell edge, halved, and
    // is capped by the frame's distance to either end of the sequence. Frame 0 is therefore never
    // distorted, and the middle frame is distorted most. With 20 frames, frame 10 allows up to 10.
    int iSpa = Math.min(((cellWidth/2) - Math.abs((cellWidth/2) - x)),
                        ((cellHeight/2) - Math.abs((cellHeight/2) - y)));
    int iFra = (effectFrames/2) - Math.abs((effectFrames/2) - iCount);
    
    iSpa = Math.min(iSpa/2, iFra) * vAmpl / 2;
    
    x = x - (int)(iSpa * xd);
    y = y + (int)(iSpa * yd);
    
    // Clamping keeps the returned index inside the cellWidth*cellHeight pixel arrays.
    x = Math.max(Math.min(x, cellWidth-1), 0);
    y = Math.max(Math.min(y, cellHeight-1), 0);
    return(x + (y * cellWidth));
  }

  public boolean handleEvent(Event evt)
  {
    try{
      // A mouse release with any modifier, such as a right click, opens the notice page even
      // before loading completes.
      if((evt.id == Event.MOUSE_UP)&&(evt.modifiers > 0))
      {
        getAppletContext().showDocument(new URL(noteString[3]),"_blank");
        return true;
      }
    
      if(!loadedOk) return true;
    
      int x = evt.x;
      int y = evt.y;
      int hit = -1;
     
      for(int iPC=0;iPC < numPieces;iPC++)
      {
        if((cellRect[iPC].inside(x, y)))
        {
          hit = iPC;
        }
      }
      
      if(evt.id == Event.MOUSE_EXIT)
      {
        for(int i9=0;i9 < numPieces;i9++)
        {
          cellStage[i9] = 0;
        }
     
        if(lastActive != -1)
        {
          cellInactive[lastActive] = false;
          lastActive = -1;
        }
      }
     
      if((hit > hPieces*vPieces)||(hit < 0)) return true;
      
      if(evt.id == Event.MOUSE_UP)
      {
        dragged = false;
        
        cellStage[hit] = 1;
        lastActive = hit;
      
        if(hit < maxline) goLink(hit);
      }

      if(evt.id == Event.MOUSE_DOWN)
      {
        dragged = true;
      
        cellStage[hit] = 2;
        cellInactive[hit] = false;
        lastActive = hit;
      }
     
      if(((evt.id != Event.MOUSE_MOVE)&&(evt.id != Event.MOUSE_DRAG))) return true;
      
      mils = System.currentTimeMillis();
      if(hit == lastActive) return true;
      if((!dragged)&&(evt.id == Event.MOUSE_DRAG)) return true;
      
      for(int i8=0;i8 < numPieces;i8++)
      {
        cellStage[i8] = 0;
      }
    
      if(evt.id == Event.MOUSE_DRAG)
      {
        cellStage[hit] = 2;
        cellState[hit] = effectFrames;
      }
      else
      {
        cellStage[hit] = 1;
      }

      if(lastActive != -1) cellInactive[lastActive] = false;
      cellInactive[hit] = false;

      if(hit < maxline) showStatus(statusString[hit]);
      lastActive = hit;
     
      return true;
    }catch(Throwable e){}
    return true;
  }

  public void init()
  {
    int i8 = 0;

    // Slot 12 is reused to build derived names: textcol1..3 here, and "images" and image0..image2
    // for the icons below.
    paramNames[12] = paramNames[2] + "1";
    colScheme[0] = new Color(getParamVal(12, 0, 0, 0x00ffff00, 16));
    paramNames[12] = paramNames[2] + "2";
    colScheme[1] = new Color(getParamVal(12, 0, 0, 0xff000000, 16));
    paramNames[12] = paramNames[2] + "3";
    colScheme[4] = new Color(getParamVal(12, 0, 0, 0x00808080, 16));
    colScheme[3] = new Color(getParamVal(3, 0, 0, 0x00000000, 16));
    colScheme[2] = Color.yellow;
    
    FontStyle = new Font(getParamStr(4, "Helvetica"), 
                         getParamVal(6, 3, 0, 1, 10),
                         getParamVal(5, 32, 6, 11, 10)); 
    effectFrames = getParamVal(7, 30, 5, 20, 10);
    // The step is limited to the frame count and defaults to half of it. slower is in tenths of a
    // frame per tick.
    stepSkip = getParamVal(8, effectFrames, 1, effectFrames/2, 10);
    slower = getParamVal(9, 10, 1, 3, 10) / 10.0;
    fadeTime = getParamVal(10, 100, 0, 20, 10);
  
    vAmpl = getParamVal(14, 4, 1, 2, 10);
    waveLength = getParamVal(15, 10, 1, 5, 10);
    waveSpeed = getParamVal(16, 50, 1, 4, 10);
    typeMode = getParamVal(17, 4, 0, 1, 10);
    suggestedPieces = getParamVal(18, 6, 1, 2, 10);
    encoding = getParamStr(19, null);
   	
    strBack = getParamStr(1, " ");
    notefile = "menu.txt";
                 
    try{
      docBase = getDocumentBase();
      actualBase = getCodeBase();
      goneUrl = new URL(docBase, getParamStr(0, null));
    }
    catch(Throwable stuff){goneUrl = null;}
    
    paramNames[12] = paramNames[13] + "s";  
    icons[0] = getParamStr(12, null);

    do
    {
      paramNames[12] = paramNames[13] + i8;  
      icons[i8+1] = getParamStr(12, null);
      i8++;
    }while(i8 < 3);
  }

  private void load()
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

    String strBack2[];
    strBack2 = new String[3];
    strBack2[0] = noteString[6];
    strBack2[1] = noteString[5];      
    strBack2[2] = noteString[4];      
    
    long milStart = System.currentTimeMillis();
    scrollBack(getGraphics(), strBack2, true);
    System.gc();
      
    goodtogo = false;
    int iVerify = 0;
    loadState = 2;

    String string = "";
    int i = 0;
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
    // The sum covers every notice string, so any change to those texts stops loading with error
    // 30.
    if(iVerify != 2304169)
    {
      errNum = 30;
      loadState = 1;
      System.out.println("E30");
      return;
    }

    int w = bounds().width;
    int APLtem = bounds().height;

    // Applets smaller than 140x50 stop loading with errNum 0.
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

    // Hosts resolving to addresses with these prefixes stop loading with error 2.
    if(pageback[3].startsWith("10.") || pageback[3].startsWith("172.") ||
       pageback[3].startsWith("192.168."))
    {
      errNum = 2;
      loadState = 1;
      System.out.println("E2");
      return;
    }
   	
    try{
      if(!get_file())
      {	
        get_file();
      }
    }catch(Exception e)
    {
      System.out.println(e);
      errNum = 6;
      loadState = 1;
      return;
    }
   	 
    try{
      if(!loadMaps())
      {
        if(!loadMaps()) {loadState = 1; return;}
      }
    }
    catch(Exception e)
    {
      System.out.println(e);
      errNum = 7;
      loadState = 1;
      return;
    }
    
    cellInactive = new boolean[numPieces];
    cellStage = new int[numPieces];
    cellState = new double[numPieces];
    cellRect = new Rectangle[numPieces];
    int fbpN = 0;
    int iN = numPieces-1;
    for(int iN0=0;iN0 < numPieces;iN0++) 
    {
      cellInactive[iN0] = true;
      cellStage[iN0] = 0;
      cellState[iN0] = 0.0;
    }
   
    // cells that do not fit completely are placed at the end of the list
    for(int i2=0;i2 < hPieces;i2++)
    {
      for(int iypos=0; iypos<vPieces; iypos++)
      {
        int x1 = cellWidth * i2;
        int y1 = cellHeight * iypos;
        if((x1+cellWidth > this.bounds().width)||(y1+cellHeight > this.bounds().height)||
            (fbpN >= numPieces))
        {
          cellRect[iN] = new Rectangle(x1, y1, cellWidth, cellHeight);
          iN--;
        }
        else
        {
          cellRect[fbpN] = new Rectangle(x1, y1, cellWidth, cellHeight);
          fbpN = fbpN + 1;
        }
      }
    }
   
    goodtogo = true;
  
    try{
      drawScreen();
      if(overallImage == null) drawScreen();
    
      if(overallImage == null) 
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
      // This keeps the banner up for about 7 s in total. A negative value is caught the same way.
      Thread.sleep(7000L + milStart - System.currentTimeMillis());
    }catch(Exception e){}
    
    scrollBack(getGraphics(), strBack2, false);
    
    loadedOk = true;
    loadState = 0;
    
    if(startLink >= 0 && startLink < maxline)
    {
      goLink(startLink);
    }
    repaint();
  }

  private void initTrig()
  {
    int i2=0;
    do
    {
      fastCos[i2] = Math.cos((2 * i2 * Math.PI) / 1000);
      i2++;
    }while(i2<1000);

    int i9 = 0;
    do
    {
      // fastCos[(750+i)%1000] is cos(θ + 3π/2), which equals sin θ, so one cosine table serves
      // both. For example, i=0 reads fastCos[750] = 0 = sin 0, and i=250 reads fastCos[0] = 1 =
      // sin(π/2).
      fastSin[i9] = fastCos[(750 + i9)%1000];
      i9++;
    }while(i9<1000);
  }

  private synchronized void pr()
  {
    try{
      long runtime = System.currentTimeMillis();
      
      for(int I1=0;I1 < numPieces;I1++)
      {
        if(!cellInactive[I1])
        {
          prCe(I1);
        }
        
        // idle cells are started one after another after ten seconds without mouse movement
        if((runtime - mils > 10000 + I1*1000/numPieces) &&
            ((cellInactive[I1] == true)) && (numPieces < 101))
        {
          if(I1 == numPieces-1)
          {
            mils = runtime;
          }
            
          cellInactive[I1] = false;
          // An auto-started cell is left in stage 0 at the last frame, so it plays the effect
          // backwards down to frame 0.
          cellState[I1] = effectFrames-1;
        }
      }
          
      long elapsed = System.currentTimeMillis() - runtime;

      try{
        // If the work took longer than fadeTime, the negative sleep throws
        // IllegalArgumentException. That exception is caught, and the next tick starts at once.
        Thread.sleep(fadeTime - elapsed);
      }catch(Exception e) {}
    }catch(Exception e) {}
  }

  private void drawScreen()
  {
    drawAll.setColor(colScheme[3]);
    drawAll.fillRect(0, 0, this.bounds().width, this.bounds().height);
    for(int i8=0;i8 < numPieces;i8++)
    {
      Rectangle r = cellRect[i8];
      // clipRect only narrows the clip, so a fresh Graphics is taken after each cell to reset it.
      drawAll.clipRect(r.x, r.y, r.width, r.height);

      drawAll.drawImage(cellImagesAll[0], r.x, r.y, null);
      desCut(drawAll, i8, r, colScheme[0]);
      
      drawAll = overallImage.getGraphics();
    }
  }

  public mgdfree()
  {
    cellWidth = 100;
    cellHeight = 20;
    startLink = -1;
    linkTo = "_top";
    paramNames = new String[]{"escapepage", "copyright", "textcol", "bgcolour", "textfont", 
                   "textsize", "textstyle", "transition-frames", "transition-inspeed", 
                   "transition-outspeed", "transition-time", "m", "dummy", "image",
                   "wave-amplitude", "wave-length", "wave-speed",
                   "wave-type", "columns", "encoding"}; 
  }

  public void paint(Graphics g)
  {
    g.setColor(colScheme[3]);
    g.fillRect(0, 0, this.bounds().width, this.bounds().height);
    
    if(!goodtogo)
    {
      if(bannerImage != null)
      {
        int iBannX=0;
        while(iBannX < this.bounds().height)
        {
          g.drawImage(bannerImage, 0, iBannX, null);
          iBannX+=150;
        }
      }        
      return;
    }
    
    if(loadState == 0&&goodtogo&&overallImage != null)
    {
      g.drawImage(overallImage, 0, 0, null);
    }
    System.gc();
  }

  public void run()
  {
    try{
      load();
    }catch(Exception e){
      try{
        load();
      }catch(Exception e2){
        errNum = 0;
        System.out.println(e2.toString());
        loadState = 1;
      }
    }

    // Errors below 10, or any error without an escape page, end the applet. If an escape page is
    // set, the browser goes there; otherwise the banner is shown. Other failures leave goodtogo
    // false, so the loop below does not run.
    if((loadState > 0)&&(goneUrl == null||errNum < 10))
    {
      goodtogo = false;
      if(goneUrl == null) repaint();
      else getAppletContext().showDocument(goneUrl, "_self");
      noMem = true;
      stop();
      return;
    }
    
    System.gc();
    // Back-dating by 5 s makes the first idle animation start 5 s after loading instead of 10.
    mils = System.currentTimeMillis() - 5000; 
    while(goodtogo)
    {
      pr(); 
    }
  }

  private void scrollBack(Graphics myg, String[] lines, boolean left)
  {
    int finalX[] = new int[3];
	 
    int w = this.bounds().width;
    int APLtem = this.bounds().height;
    int bannerHeight = Math.min(150, APLtem);

    Font[] fonts = new Font[3];
    fonts[0] = new Font("TimesRoman", Font.BOLD | Font.ITALIC, 12);
    fonts[1] = new Font("TimesRoman", Font.BOLD, 24);
    fonts[2] = new Font("TimesRoman", Font.BOLD | Font.ITALIC, 12);
    
    int[] mpixEnd = new int[3];
    // Banner lines are limited to 200 characters.
    int[][] wid = new int[3][200];
    Color[][] col = new Color[3][200];
    String[][] qs = new String[3][200];
    
    int linec = 0;
    do
    {
      int endInt = 0;
      mpixEnd[linec] = lines[linec].length();
      myg.setFont(fonts[linec]);
      FontMetrics m = myg.getFontMetrics();
      int totWix = m.stringWidth(lines[linec]);
      finalX[linec] = (w - totWix) / 2;
        
      for(int mpix = 0;mpix < mpixEnd[linec];mpix++)
      { 
        qs[linec][mpix] = lines[linec].substring(mpix, mpix+1);
        wid[linec][mpix] = endInt;
        endInt += m.stringWidth(lines[linec].substring(mpix, mpix+1));
        float ratio = (float) mpix / mpixEnd[linec];
        if(linec == 1)      ratio= ratio*3.0f;
        if(linec == 2)      ratio= (ratio*1.2f) - 0.1f;
      
        while(ratio >= 1.0f)
        {
          ratio -= 1.0f;
        }
        col[linec][mpix] = Color.getHSBColor(ratio, 1.0f, 1.0f);
      }
      linec++;
    }while(linec < 3);
    
    bannerImage = createImage(w, bannerHeight);
    Graphics bannerGraphics = bannerImage.getGraphics();

    int ScrollX = 0;
    int xpos = 0;
    int tAmo = 0;
    int timeEl = 0;
    
    while(true)
    {
      long lastTime = System.currentTimeMillis();
      bannerGraphics.setColor(Color.black);
      bannerGraphics.fillRect(0,0,w,bannerHeight);
      int line = 0;
      do
      {
        int addY = 0;
        bannerGraphics.setFont(fonts[line]);
       
        if(line == 0) addY = 11;
        if(line == 1) addY = 34;
        if(line == 2) addY = 46;
        
        for(int mpix = 0;mpix < mpixEnd[line];mpix++)
        {
          if(left == true)
          {
            // Each letter starts 50 pixels per remaining character to the left and slides to its
            // place. The outgoing pass moves letters from their place off to the right.
            xpos = Math.min(wid[line][mpix], ScrollX - (mpixEnd[line] - mpix) * 50);
          }
          else
          {
            xpos = Math.max(wid[line][mpix], ScrollX - (mpixEnd[line] - mpix) * 50 + w);
          }
          bannerGraphics.setColor(col[line][mpix]);
          bannerGraphics.drawString(qs[line][mpix], finalX[line] + xpos, addY);
        }
        line ++;
      }while(line < 3);
          
      for(int iY = 0; iY < APLtem; iY += 150)
      {
        myg.drawImage(bannerImage, 0,iY, null);
      }
	    
      long lrdTme = System.currentTimeMillis() - lastTime;
      tAmo++;
      timeEl = (int)(timeEl+lrdTme);

      // advance by the average frame time, at least 4 pixels
      ScrollX += Math.max(timeEl/tAmo, 4);
        
      if(++ScrollX >= 2500)
      {
          return;
      }
    }
  }

  public void start()
  {
    if(loadThread == null)
    {
      loadThread = new Thread(this);
      loadThread.start();
    }
  }

  public synchronized void stop()
  {
    if(loadThread != null)
    {
      loadThread.stop();
      loadThread = null;
    }
  }

  public void update(Graphics g)
  {
    // Painting through a full-size offscreen image means the screen receives one complete frame at
    // a time.
    offscreenImage = createImage(this.size().width, this.size().height);
    offscreenGraphics = offscreenImage.getGraphics();
    paint(offscreenGraphics);
    g.drawImage(offscreenImage, 0, 0, null);
  }

  private void prCe(int whichCell)
  {
    if((whichCell >= 0)&&(whichCell < numPieces))
    { 
      int state = cellStage[whichCell];
      int frame = (int) cellState[whichCell];
      double XX = cellState[whichCell];
      
      if((frame > 0)&&(state == 0))
      {
        XX -= slower;
        cellState[whichCell] = Math.max(XX, 0.0);
      } 

      if((frame < effectFrames)&&(state == 1))
      {
        double next = XX + stepSkip;
        cellState[whichCell] = Math.min(next, effectFrames);
      }
        
      // Idle cells finish at frame 0 and hover cells at effectFrames. The pressed state (2) never
      // matches here, so a pressed cell keeps being redrawn.
      if(frame == state*effectFrames)
      {
        cellInactive[whichCell] = true;
        if(state > 0)
        {
          cellState[whichCell] = effectFrames-1;
        }
        else
        {
          cellState[whichCell] = 0;
        }
      }
	      
      if((cellInactive[whichCell] == true)||
          (state == 2)||(frame >= effectFrames))
      {
        graphFrame.drawImage(cellImagesAll[state], 0, 0, null);
        // Pressed text uses colScheme[4] (textcol3). Index 2 is never used for text.
        if(state == 2) state = 4;
        desCut(graphFrame, whichCell, imgRect, colScheme[state]);
      }
      else
      { 
        graphFrame.drawImage(effectImages[frame], 0, 0, null);
        desCut(graphFrame, whichCell, imgRect, colours[frame]);
      }

      getGraphics().drawImage(tempImage, cellRect[whichCell].x, cellRect[whichCell].y, null);
    }
  }
}
