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
import java.io.StreamTokenizer;
import java.net.InetAddress;
import java.net.URL;
import java.util.StringTokenizer;

public class mgcfree extends Applet implements Runnable
{

  /**
   * Worker thread made by start and cleared by stop; start only creates one when this is null.
   */
  private Thread thread;

  // entry 12 is overwritten with derived names such as textcol1 or image0
  private String paramNames[] =
  {
    "escapepage", "copyright", "textcol",
    "bgcolour", "textfont", "textsize",
    "textstyle", "transition-frames", "transition-inspeed",
    "transition-outspeed", "transition-time", "m",
    "dummy", "image", "transition-type",
    "transition-blur", "tweak", "columns",
    "encoding"
  };


  public void destroy() // called when browser leaves applet's HTML page
  {
  }


  /**
   * Defaults that stand until loadImages sets the real tile size; startIndex -1 means no entry
   * opens automatically, and "_top" is the frame used for links that name no target.
   */
  public mgcfree()
  {
    tileWidth = 100;
    tileHeight = 20;
    startIndex = -1;
    defaultTarget = "_top";
  }


  /**
   * Looks up the parameter named by paramNames[index] and returns dValue when it is absent; for
   * example, index 4 reads "textfont".
   */
  private String getStringParam(int index, String dValue)
  {
    String value = getParameter(paramNames[index]);
    if (value == null)
      return dValue;
    return value;
  }


  /**
   * The clamp also runs when the parameter is missing, so the default must lie in range. Example:
   * "40" with maxi 32 and mini 6 gives 32, and "abc" gives dValue. Hex colours passed as base 16
   * keep their value even though init passes a range of 0 to 0.
   */
  private int getIntParam(int index, int maxi, int mini, int dValue, int numberBase)
  {
    // only base-10 values are clamped to the given range
    int result = dValue;

    try
    {
      String value = getParameter(paramNames[index]);
      if (value != null)
      {
        result = Integer.parseInt(value, numberBase);
      }

      if (numberBase == 10)
        result = Math.min(Math.max(result, mini), maxi);
    }
    catch (NumberFormatException e)
    {
      result = dValue;
    }

    return result;
  }


  /**
   * Reads the menu file next to the code base and splits each line's quoted strings into the
   * fields of one entry. It then fills menuLabels, menuActions and menuStatus for indices 0 to
   * entryCount-1 and sets startIndex to the last entry whose action begins with "start" or
   * contains ";start". On failure it sets errorCode to 3, 4, 5 or 13 and returns false.
   */
  private boolean loadMenu()
  {
    String line="", menuFields[][];

    // fields per entry: 0-label, 3-action, 4-status message
    int field = 0;
    boolean eof;

    eof = false;

    menuFields = new String[21][5];

      if (menuFile != null)
      {
      ByteArrayInputStream menustream;
      URL url;
      DataInputStream dstream;

      byte input[];

      try
      {
        // A malformed name relative to codeBase gives errorCode 3, while failing to open the
        // stream gives 4.
        url = new URL(codeBase, menuFile);
      }
      catch (Exception e)
      {
        errorCode = 3;
        return false;
      }

      try
      {
        dstream = new DataInputStream(url.openStream());
      }
      catch (Exception e)
      {
        errorCode = 4;
        return false;
      }

      // The file is read into a fixed 10000-byte buffer. readFully throws EOFException for a
      // shorter file, which is expected and ignored, and bytes past the buffer are dropped. The
      // unused tail stays zero, which StreamTokenizer's default syntax treats as whitespace.
      input = new byte[10000];

      try
      {
        dstream.readFully(input);
      }
      catch (EOFException e)
      {
        ;
      }
      catch (IOException e)
      {
        errorCode = 5;
        return false;
      }

      try
      {
        dstream.close();
      }
      catch (IOException e)
      {
        ;
      }


      menustream = new ByteArrayInputStream(input);
      StreamTokenizer tokenizer = new StreamTokenizer(menustream);
      entryCount = 0;

      int token;

      // Line ends come back as TT_EOL tokens and close an entry. Quoted text comes back as the '"'
      // token with its value in sval, and unquoted words and numbers fall through every test
      // below.
      tokenizer.eolIsSignificant(true);
      while (!eof)
         {
         parseIndex = entryCount;
         // The limit is checked before the token is handled, so one more entry can still be
         // written in this pass. The 21 rows of menuFields leave room for it.
         if (entryCount >= 20)
            eof = true;

         try
         {
           token = tokenizer.nextToken();
         }
         catch (Exception e)
         {
           // With a fallback page a read error becomes token 0, which matches none of the cases
           // below, so the pass changes nothing.
           if (fallbackUrl == null)
            {
            errorCode = 13;
            return false;
            }
           else
            {
            token = 0;
            }
         }

         // A last entry that has all five fields but no trailing newline is still counted; with
         // fewer fields it is dropped.
         if (token == StreamTokenizer.TT_EOF)
         {
         eof = true;
         if (field == 5)
           entryCount++;
         }

         if (token == StreamTokenizer.TT_EOL)
         {
         // Blank lines have field 0 and add no entry.
         if (field != 0)
           {
           entryCount++;
           field = 0;
           }
         }

         if (token == '"')
          {
          // A sixth quoted string on one line fails with errorCode 13 when there is no fallback
          // page; otherwise it starts a new entry.
          if (field >= 5)
            {
            if (fallbackUrl == null)
              {
              errorCode = 13;
              return false;
              }
            else
              {
              entryCount++;
              field = 0;
              }
            }

          menuFields[entryCount][field] = tokenizer.sval;
          field++;
          }
        }
      try // may have been closed
      {
        menustream.close();
      }
      catch (Exception e)
      {
      }

      // copy to correct arrays

      menuLabels = new String[entryCount+1];
      menuStatus = new String[entryCount+1];
      menuActions = new String[entryCount+1];

      for (int i = 0; i < entryCount; i++)
        {
        parseIndex = i;

        // Every counted entry got at least one quoted string, so field 0 is set here.
        menuLabels[i] = menuFields[i][0].trim();

        if (encoding != null)
         {
         line = menuLabels[i];

         try
          {
          if (encoding.equalsIgnoreCase("unicode"))
            line = decodeUnicode(line);

          line = new String(line.getBytes(), encoding);
          menuLabels[i] = line;
          }
         catch (Throwable e)
          {
          }
         }

        // A missing action becomes an empty string, so the tests below and the later tokenizing in
        // openLink never see null.
        menuActions[i] = menuFields[i][3] == null ? "" : menuFields[i][3];

        if (menuActions[i].toLowerCase().startsWith("start") || menuActions[i].toLowerCase().indexOf(";start") != -1)
           startIndex = i;

        // A missing or empty status becomes a single space, so hovering shows a blank status line.
        if (menuFields[i][4] != null)
         {
         if (menuFields[i][4].length() > 0)
           menuStatus[i] = menuFields[i][4];
         else
           menuStatus[i] = " ";
         }
        else
         {
         menuStatus[i] = " ";
         }
        }
      }
     else
      {
      // A null menuFile fails with the same code as a stream that cannot be opened.
      errorCode = 4;
      return false;
      }

    System.gc();
    return true;
  }


  /**
   * Loads up to four images, the combined "images" file in slot 0 and image0 to image2 in slots 1
   * to 3. It derives the tile size and grid, allocates the tile and grid buffers and builds the
   * three state images, either from the files or generated. It then precomputes steps transition
   * frames that blend normal into mouseover, along with matching label colours. Returns false with
   * errorCode 1, or 20 plus the slot, on failure.
   */
  private boolean loadImages()
  {
    int w = 0, h = 0;
    Image images[] = new Image[4];
    MediaTracker imageLoader;

    System.gc();
    imageLoader = new MediaTracker(this);

    for (int i = 0; i < 4; i++)
    {
      if (imageNames[i] != null)
      {
        try
        {
          // If getImage throws, the slot's name is cleared and the slot is skipped.
          images[i] = getImage(codeBase, imageNames[i]);
          imageLoader.addImage(images[i], i);
        }
        catch (Exception e)
        {
          imageNames[i] = null;
        }
      }
    }

    try
    {
      imageLoader.waitForAll();
    }

    catch (InterruptedException e)
    {
      errorCode = 1;
      return false;
    }

    for (int i = 0; i < 4; i++)
     {
     // A failed image is fatal only without a fallback page; otherwise its name is cleared, which
     // can drop imageMode to a lower value.
     if (imageLoader.isErrorID(i))
      {
      if (fallbackUrl == null)
        {
        errorCode = 20+i;
        return false;
        }

      imageNames[i] = null;
      }
     }

    int imageMode = 0;

    // imageMode is 0 for no images, 1 for one combined file ("images"), and 2 for one file per
    // state (image0..image2 in slots 1..3). When both are present, separate files win.
    if (imageNames[0] != null && images[0] != null)
      imageMode = 1;

    if (imageNames[1] != null && images[1] != null)
      imageMode = 2;

    // get image size (or how to break up applet)
    int offset = 0;

    w = bounds().width;
    h = bounds().height;

    if (imageMode > 0)
    {
      // In mode 2 this reads images[1], the image0 file.
      tileWidth = images[imageMode-1].getWidth(null);

      // 2 pixel divider if from one file

      if (imageMode == 1)
        {
        int imageHeight = images[0].getHeight(null);

        // Example: a combined file 62 pixels high gives (62-2)/3 = 20 exactly, so offset is 1 and
        // the states start at y 0, 21 and 42. A file 60 high gives 58/3 = 19, and 57 is not 58, so
        // tileHeight becomes 20 with no divider.
        tileHeight = (imageHeight-2) / 3;
        offset = 1;

        if (tileHeight * 3 != (imageHeight-2))
          {
          tileHeight = imageHeight / 3;
          offset = 0;
          }
        }
       else
        {
        tileHeight = images[1].getHeight(null);
        }

      // getWidth and getHeight return -1 when the size is unknown, and the floor of 1 keeps the
      // divisions below from failing.
      tileWidth = Math.max(1, tileWidth);
      tileHeight = Math.max(1, tileHeight);

      gridCols = w / tileWidth;
      gridRows = h / tileHeight;
      }
     else
      {
      // get best settings so all entries are displayed without overlap

      if (fixedColumns > 0)
       {
       // Example: 7 entries in 3 columns gives 2 rows, and 6 < 7 raises that to 3.
       gridCols = fixedColumns;
       gridRows = entryCount / fixedColumns;
       if (gridRows*gridCols < entryCount)
         gridRows++;
       tileWidth = w / gridCols;
       tileHeight = h / gridRows;
       }
      else
       {
       // keep rectangles
       int side = Math.max(1, (int)Math.sqrt(w*h*3 / entryCount));

       // side is the edge of a square with area w*h*3/entryCount. Dividing the width by it and
       // three times the height by it gives tiles about three times wider than tall.
       gridCols = Math.max(1, w / side);
       gridRows = Math.max(1, h*3 / side);

       // add a column, a row or both until every entry fits

       if (gridRows*gridCols < entryCount)
        {
        // Example: w 300, h 100, 6 entries gives side 122, so 2 columns by 2 rows, and 4 < 6. Both
        // extra1 and extra2 are 6, and extra1 <= extra2, so a column is added, giving 3 by 2 tiles
        // of 100 by 50.
        int extra1 = gridRows * (gridCols+1);
        int extra2 = (gridRows+1) * (gridCols);

        if (extra1 >= entryCount && (extra1 <= extra2 || extra2 < entryCount))
             gridCols++;
        else if (extra2 >= entryCount &&  (extra2 < extra1 || extra1 < entryCount))
             {
             gridRows++;

             // After adding a row, columns are removed for as long as the remaining grid still
             // holds every entry.
             while (gridRows*(gridCols-1) >= entryCount)
                gridCols--;
             }
          else
             {
               // Neither one extra column nor one extra row is enough, so both are added.
               gridCols++; gridRows++;
             }
        }

       tileWidth = w / gridCols;
       tileHeight = h / gridRows;

       // With one row the width is split evenly among the entries; for example, w 300 with 4
       // entries gives tiles 75 wide and 4 columns.
       if (gridRows == 1)
        {
        tileWidth = w / entryCount;
        gridCols = w / tileWidth;
        }
       }
      }

    // When tiles don't cover the full width or height, one more column or row is added. Those
    // tiles lie partly outside the applet, and startup places them at the end of tileBounds.
    if (tileWidth * gridCols < w)
      gridCols = gridCols + 1;

    if (gridRows * tileHeight < h)
      gridRows = gridRows + 1;

    int tw = tileWidth;
    int th = tileHeight;

    // tileCount includes any partial tiles, so it can exceed entryCount; tiles past entryCount
    // draw no label and open no link.
    tileCount = gridCols * gridRows;

    // tileRect sits at the origin because labels are drawn into the tile-sized tileBuffer, which
    // updateTile then copies to the tile's place.
    tileRect = new Rectangle(0, 0, tw, th);
    tileBuffer = createImage(tw, th);
    tileGraphics = tileBuffer.getGraphics();
    gridImage = createImage(w, h);
    gridGraphics = gridImage.getGraphics();

    // create normal, mouseover and pressed state images

    int statePixels[][] = new int[3][tw*th];

    if (imageMode > 0)
      {
      // from image files

      int stateOrder[] = new int[]
      { 0,2,1 };

      for (int ci = 0; ci < 3; ci++)
        {

        for (int k = 0; k < tw * th; k++)
         {
         // Each state starts as opaque black, so a region that PixelGrabber cannot fill stays
         // black.
         statePixels[stateOrder[ci]][k] = 0xFF000000;
         }

        try
         {
         // one file holds the three states stacked, otherwise one file per state
         int source = 0, sourceY = 0;

         if (imageMode == 1)
         {
         source = 0;
         // In the combined file, state ci starts at (th+offset)*ci, which skips the one-pixel
         // dividers.
         sourceY = (th+offset) * ci;
         }
      else
         {
         source = ci + 1;
         sourceY = 0;
         }

         // File order is normal, pressed, mouseover. stateOrder maps these to state indices 0, 2,
         // 1.
         PixelGrabber pg = new PixelGrabber(images[source], 0, sourceY, tw, th, statePixels[stateOrder[ci]], 0, tw);
         // Grab failures are ignored and leave the black fill.
         pg.grabPixels();
         }
          catch (Throwable e)
          {
          }
         stateImages[stateOrder[ci]] = createImage(new MemoryImageSource(tw, th, statePixels[stateOrder[ci]], 0, tw));
         }

      }
     else
     {
     // display own
     int shade;
     // Each shadeMask digit that is "1" sets one mask entry, and a shorter string leaves the rest
     // at 0. With the default "100110101", normal uses the red channel, mouseover adds red into
     // red and green, and pressed adds red into red and blue.
     int mask[] = new int[9];

     for (int i = 0; i < 9; i++)
         {
         mask[i] = 0;
         try
         {
         String digit = shadeMask.substring(i,i+1);
         if (digit.equalsIgnoreCase("1"))
            mask[i] = 1;
         }
         catch (Exception e)
         {
         }
         }

     float hue=0;

     for (int i = 0; i < tw; i++)
         for (int j = 0; j < th; j++)
         {
         try
         {
         int cpix = j * tw + i;
         // The shade comes from shape 1 with tweak 50 and frame steps+1, so the shape covers the
         // whole tile.
         shade = computeShade(steps + 1, i, j, 1, 50);

         // Example: shade 50 gives hue 0.5^0.3, about 0.81, and shade 0 gives hue 0.
         hue = (float)Math.pow(shade/100.0, 0.3);

         int rgb = Color.HSBtoRGB(hue, 1, 1);
         int newred = (rgb >> 16) & 0xff;
         int newgreen = (rgb >> 8) & 0xff;

         // the mask picks which colour channels each state uses
         int col = 0xFF000000 | ((newgreen << 16) * mask[0]) | ((newgreen << 8) * mask[1]) | (newgreen) * mask[2];

         statePixels[0][cpix] = col;
         statePixels[1][cpix] = col | ((newred << 16) * mask[3]) | ((newred << 8) * mask[4]) | (newred) * mask[5];
         statePixels[2][cpix] = col | ((newred << 16) * mask[6]) | ((newred << 8) * mask[7]) | (newred) * mask[8];
         }
         catch (Exception e)
         {
         }
         }

     int ci = 0;

     do
       {
       stateImages[ci] = createImage(new MemoryImageSource(tw, th, statePixels[ci], 0, tw));
       ci++;
       }
       while (ci < 3);
       }

    // create the transition frames between normal and mouseover

    stepImages = new Image[steps];
    stepColors = new Color[steps];
    System.gc();

    int shade;
    int framePixels[];

    for (int ci = 0; ci < steps; ci++)
      {
      framePixels = new int[tw*th];

      for (int x = 0; x < tw; x++)
         for (int y = 0; y < th; y++)
            {
            shade = computeShade(ci, x, y, shadeMode, tweak);
            framePixels[y * tw + x] = blendColor(statePixels[0][y * tw + x], statePixels[1][y * tw + x], shade);
            }

      stepImages[ci] = createImage(new MemoryImageSource(tw, th, framePixels, 0, tw));
      // The label colour for frame ci is palette[0] moved ci*100/steps percent toward palette[1];
      // for example, frame 5 of 20 is 25 percent.
      stepColors[ci] = new Color(blendColor(palette[0].getRGB(), palette[1].getRGB(), ci * 100 / steps));
      }

    System.gc();

    return true;
  }


  /**
   * Returns a percentage from 0 to 100 for pixel (x,y) at a given frame, measuring how far a shape
   * grown from the tile centre extends past that pixel. The shape's half-size is frame/steps of
   * the half-tile. Modes 0 to 5 are a circle, an ellipse scaled by aspect, a horizontal band, a
   * vertical band, a rectangle and a diamond. The result is scaled by 100/tweak and clamped. This
   * reads the field steps, while the shadeMode and tweak arguments hide the fields of the same
   * names.
   */
  private int computeShade(int frame, int x, int y, int shadeMode, int tweak)
  {
  double shade;

  boolean startfull = true;
  boolean doubleside = false;

  // modes 12 and above run the transition in reverse
  if (shadeMode >= 12)
   {
   startfull = false;
   shadeMode = shadeMode - 12;
   // Reversed modes read the frames from the other end, so frame 0 is treated as frame steps-1.
   frame = steps - frame - 1;
   }

  // modes 6 and above fold the shade back and forth
  if (shadeMode >= 6)
   {
   doubleside = true;
   shadeMode = shadeMode - 6;
   }

  double change = 0;
  // Both halves use integer division before becoming double, so a height of 21 gives 10.
  double hheight = tileHeight / 2;
  double wwidth = tileWidth / 2;

  double distfromy = Math.abs(y - hheight);
  double distfromx = Math.abs(x - wwidth);
  // Example: a 100 by 20 tile with steps 20 at frame 10 gives radiusX 25 and radiusY 5.
  double radiusY = hheight * frame / steps;
  double radiusX = wwidth * frame / steps;

  double aspect = (double) tileHeight / tileWidth;

  switch (shadeMode)
  {
  case 0: // sphere
         change = Math.sqrt(radiusY * radiusY + radiusX * radiusX) - Math.sqrt(distfromy * distfromy + distfromx * distfromx);
         break;

  case 1: //egg
         change = Math.sqrt(radiusY * radiusY + radiusX * aspect * radiusX * aspect) - Math.sqrt(distfromy * distfromy + distfromx * distfromx * aspect * aspect);
         break;

  case 2:

         change = radiusY - distfromy;
         break;

  case 3:

         change = radiusX - distfromx;
         break;

  case 4:

         change = Math.min(radiusY - distfromy, radiusX - distfromx);
         break;

  case 5:

         change = (radiusX - distfromx) * aspect + (radiusY - distfromy);
         break;
  }

  if (startfull == false)
   change = 1 - change;

  // Example: change 2 with tweak 5 gives shade 40, so a smaller tweak makes the edge of the shape
  // sharper.
  shade = change * 100 / tweak;

  if (doubleside)
  {
  // Folding maps 150 to 50, 250 to 50 and 350 to 50, so the shade rises and falls in bands. Values
  // above 500 are left for the clamp to cut to 100.
  if (shade > 100 && shade <= 200)
   shade = 200 - shade;
  if (shade > 200 && shade <= 300)
   shade = shade - 200;
  if (shade > 300 && shade <= 400)
   shade = 400 - shade;
  if (shade > 400 && shade <= 500)
   shade = shade - 400;
  }

  shade = Math.min(Math.max(shade, 0), 100);

  return ((int)shade);
  }


  private String decodeUnicode(String escaped)
  {
  String result, add="";
  int pos, start;
  Integer val;

  result = "";

  try
   {
   pos = 0;
   start = 0;

   while (pos < escaped.length())
    {
    pos = escaped.indexOf("\\u", start);
    if (pos > -1)
     {
     add = escaped.substring(start, pos);
     val = Integer.valueOf(escaped.substring(pos+2, pos+6), 16);
     result = result + add + (char)val.intValue();
     }
    else
     {
     pos = escaped.length();
     result = result + escaped.substring(start, pos);
     }

    // start skips the six characters of an escape; when none remain, pos is set to the length,
    // which ends the loop.
    start = pos+6;
    }

   // The result is re-encoded with the "Unicode" charset and decoded again with the platform
   // default.
   result = new String(result.getBytes("Unicode"));
   }
  catch (Exception e)
   {
   }

  return result;
  }


  /**
   * Mixes two colours per channel by a percentage clamped to 0..100 and ignores the input alpha,
   * so the result is always opaque.
   */
  private int blendColor(int color1, int color2, int amount)
  {
  // comp = comp1 + (comp2-comp1) * percent / 100;

  int r, g, b, shadeAmount;

  shadeAmount = Math.max(0, Math.min(amount, 100));

  // Example: from 0x000000 toward 0xFF0000 at 50, red is 0 + 255*50/100 = 127.
  r = ((color1 >> 16)&0xFF) + ((((color2 >> 16)&0xFF) - ((color1 >> 16)&0xFF)) * shadeAmount / 100);
  g = ((color1 >> 8)&0xFF) + ((((color2 >> 8)&0xFF) - ((color1 >> 8)&0xFF)) * shadeAmount / 100);
  b = ((color1)&0xFF) + ((((color2)&0xFF) - ((color1)&0xFF)) * shadeAmount / 100);

  // includes alpha
  return 0xFF000000 | ((r << 16) & 0x00FF0000) | ((g << 8) & 0x0000FF00) | ((b) & 0x000000FF);
  }


  /**
   * Draws only the text after "text:" in the label. Labels without it, and tiles past the last
   * entry, draw nothing.
   */
  private void drawLabel(Graphics g, int index, Rectangle lrect, Color lcolor)
  {
  int textPos, textEnd, labelPosX, labelPosY, length;
  String label, labelText;
  FontMetrics fm;

  if (index >= entryCount)
    return;

  label = menuLabels[index];

  if (label != null)
   {
   if (label.length() <= 0)
     return;
   }
   else
   {
   return;
   }

  length = label.length();
  labelText = null;

  // label text follows "text:" up to the next ";"
  textPos = label.toLowerCase().indexOf("text:");

  if (textPos != -1)
   {
   textEnd = label.indexOf(";", textPos);
   if (textEnd == -1)
     textEnd = length;
   // Example: "text:Home;icon" gives "Home".
   labelText = label.substring(textPos + 5, textEnd);
   }

  if (labelText != null)
   {
   // draw text centred in the rectangle
   fm = g.getFontMetrics(labelFont);

   int ascent = fm.getAscent();
   labelPosX = fm.stringWidth(labelText);

   // The text is centred horizontally, and vertically by placing the baseline half the ascent
   // below the middle, then raising it 2 pixels.
   labelPosX = (lrect.width / 2) - (labelPosX / 2);
   labelPosY = (lrect.height / 2) + (ascent / 2);

   g.setFont(labelFont);
   g.setColor(lcolor);

   g.drawString(labelText, lrect.x + labelPosX, lrect.y + labelPosY - 2);
   }
  return;
  }


  /**
   * Reads all parameters into fields before the thread starts. paramNames[12] is used as a scratch
   * name, so textcol1 to textcol3, images and image0 to image2 can be read through the same
   * helpers.
   */
  public void init()
  {
  int i;

  paramNames[12] = paramNames[2] + "1";
  // palette holds the normal label colour at 0, mouseover at 1, the background at 3 and pressed at
  // 4; updateTile maps pressed state 2 to index 4.
  palette[0] = new Color(getIntParam(12, 0, 0, 0xAA0000, 16));
  paramNames[12] = paramNames[2] + "2";
  palette[1] = new Color(getIntParam(12, 0, 0, 0x200000, 16));
  paramNames[12] = paramNames[2] + "3";
  palette[4] = new Color(getIntParam(12, 0, 0, 0xff0000, 16));
  palette[3] = new Color(getIntParam(3, 0, 0, 0, 16));
  palette[2] = Color.yellow;

  // Style is clamped to 0..3 with bold as the default, and size to 6..32 with 11 as the default.
  labelFont = new Font(getStringParam(4, "Helvetica"), getIntParam(6, 3, 0, 1, 10), getIntParam(5, 32, 6, 11, 10));

  // steps is 5..30, default 20. fadeStep defaults to steps/2, so a fade in takes two passes at the
  // default settings.
  steps = getIntParam(7, 30, 5, 20, 10);

  // steps per frame when fading in
  fadeStep = getIntParam(8, steps, 1, steps/2, 10);

  // steps per frame when fading back to normal, in tenths
  decayStep = getIntParam(9, 10, 1, 3, 10);

  // decayStep is a double, so this divides exactly; the default 3 becomes 0.3 steps per pass.
  decayStep = decayStep / 10;

  // time between fade frames
  frameDelay = getIntParam(10, 100, 0, 20, 10);

  // The default 11 is the folded diamond, which is mode 5 plus 6.
  shadeMode = getIntParam(14, 17, 0, 11, 10);
  tweak = getIntParam(15, 50, 1, 5, 10);
  shadeMask = getStringParam(16, "100110101");
  fixedColumns = getIntParam(17, 50, 0, 0, 10);
  encoding = getStringParam(18, null);
  copyright = getStringParam(1, " ");
  menuFile = "menu.txt";

  try
   {
   documentBase = getDocumentBase();
   codeBase = getCodeBase();
   // fallbackUrl comes from "escapepage" relative to the document page. When it cannot be built it
   // stays null, and errors are then shown in the applet rather than by opening another page.
   fallbackUrl = new URL(documentBase, getStringParam(0, null));
   }
  catch (Throwable e)
   {
   fallbackUrl = null;
   }

  paramNames[12] = paramNames[13]+"s";

  // Slot 0 takes "images", and the loop below fills slots 1 to 3 from image0 to image2.
  imageNames[0] = getStringParam(12, null);

  i = 0;

  do
   {
   paramNames[12] = paramNames[13] + i;
   imageNames[i+1] = getStringParam(12, null);
   i++;
   }
   while (i < 3);

  return;
  }


  private void startup()
  {
  int count, i, cl, icounter;

  count = 9;
  message = new String[count];
  message[0] = "Sample Visuals Co. 1999 (www.applets.example)";
  message[1] = "Magic Buttons v.3.1";
  message[2] = "\u00a9 Sample Visuals Co.";
  message[3] = "http://www.applets.example/free.htm";

  message[4] = " Right-click for information ";
  message[5] = "       APPLETS.EXAMPLE       ";
  message[6] = "      Free applet from       ";
  message[7] = "\u00a9 APPLETS.EXAMPLE";

  message[8] = "Loading...";

  // message[1] to message[4] are printed to the console; message[3] is also the page that a
  // right-click opens.
  i = 1;
  do
      System.out.println(message[i]);
  while (++i < 5);

  String[] drawStrings = new String[3];
  drawStrings[0] = message[6];
  drawStrings[1] = message[5];
  drawStrings[2] = message[4];

  // The start time lets the wait further down keep the intro on screen for a fixed minimum.
  long startTime = System.currentTimeMillis();
  drawScroller(getGraphics(), drawStrings, true);
  System.gc();

  running = false;

  cl = 0;
  state = 2;

  String joinedmessages = "";

  for (i = 0; i < count; i++)
    joinedmessages = joinedmessages + message[i];

  // checksum over all built-in messages
  for (i = 0; i < joinedmessages.length(); i++)
     cl = cl + joinedmessages.charAt(i) * i;

  if (!copyright.equalsIgnoreCase(message[0]))
    {
    errorCode = 9;
    state = 1;
    return;
    }

  // Each character of the joined messages is weighted by its position. Changing any message text
  // changes the sum and stops startup with errorCode 30.
  if (cl != 2108534)
    {
    errorCode = 30;
    state = 1;
    System.out.println("E30");
    return;
    }

  int sizex = 140, sizey = 50;

  // Applets smaller than 140 by 50 stop with errorCode 0.
  if (bounds().width<sizex || bounds().height<sizey)
   {
   errorCode = 0;
   state = 1;
   return;
   }

  String userinfo[] = new String[4];

  // userinfo holds the protocol, the host joined to the path, the resolved host as "name/address",
  // and the address part after the slash.
  userinfo[0] = codeBase.getProtocol().toString().toLowerCase();
  userinfo[1] = codeBase.getHost().toString().toLowerCase();
  userinfo[1] = userinfo[1] + codeBase.getFile().toString().toLowerCase();
  try
   {
   userinfo[2] = InetAddress.getByName(codeBase.getHost()).toString();
   userinfo[3] = userinfo[2].substring(userinfo[2].indexOf("/")+1);
   }
  catch (Exception e)
   {
   userinfo[2] = "unavailable";
   userinfo[3] = "...";
   }

  System.out.println(userinfo[1]);
  System.out.println(userinfo[2]);

  // refuse to run when served from a private network address
  if (userinfo[3].startsWith("10.") || userinfo[3].startsWith("172.") || userinfo[3].startsWith("192.168."))
      {
      errorCode = 2;
      state = 1;
      System.out.println("E2");
      return;
      }

  try
  {
    // Menu loading is retried once.
    if (!loadMenu())
      {
      // try again
      loadMenu();
      }
  }
  catch (Exception e)
  {
  System.out.println(e);
  errorCode = 6;
  state = 1;
  return;
  }
  try
  {
    // Image loading is tried twice; if both fail, startup stops with the errorCode that loadImages
    // set.
    if (!loadImages())
      if (!loadImages())
        {
        state = 1;
        return;
        }
  }
  catch (Exception e)
  {
  System.out.println(e);
  errorCode = 7;
  state = 1;
  return;
  }

  // A tile whose tileDone is true needs no animation, so every tile starts idle in the normal
  // state.
  tileDone = new boolean[tileCount];
  tileState = new int[tileCount];
  tileProgress = new double[tileCount];
  tileBounds = new Rectangle[tileCount];

  // tiles fully inside the applet come first, partial ones fill from the end
  int tcount = 0;
  int rcount = tileCount-1;

  for (int c = 0; c < tileCount; c++)
  {
    tileDone[c] = true;
    tileState[c] = 0;
    tileProgress[c] = 0;
  }

  // Tiles are numbered down each column before moving right, so menu entries fill the grid column
  // by column. Example: w 310 with 100-wide tiles gives 4 columns, and the tiles at x 300 go to
  // the end.
  for (i = 0; i < gridCols; i++)
   for (int j = 0; j < gridRows; j++)
   {
   cl = tileWidth*i;
   icounter = tileHeight*j;

   if (cl+tileWidth<=bounds().width && icounter+tileHeight<=bounds().height && tcount < tileCount)
    {
    tileBounds[tcount] = new Rectangle(cl, icounter, tileWidth, tileHeight);
    tcount++;
    }
   else
    {
    tileBounds[rcount] = new Rectangle(cl, icounter, tileWidth, tileHeight);
    rcount--;
    }
   }

  running = true;

  try
   {
   drawGrid();

   if (gridImage == null)
         drawGrid();

   if (gridImage == null)
      {
      errorCode = 8;
      state = 1;
      return;
      }
   }
  catch (Exception e)
   {
   errorCode = 8;
   state = 1;
   return;
   }
  // When loading already took longer than seven seconds the sleep time is negative, and
  // Thread.sleep throws, which is caught so there is no wait.
  try
  {
    // keep the intro visible for at least seven seconds
    Thread.sleep(7000 + startTime - System.currentTimeMillis());
  }
  catch (Exception e)
  {
  }

  // The banner plays again with the letters moving off.
  drawScroller(getGraphics(), drawStrings, false);

  ready = true;
  state = 0;

  // An entry whose action holds "start" opens as soon as the menu is ready.
  if (startIndex >= 0 && startIndex < entryCount)
    openLink(startIndex);

  repaint();

  return;
  }


  /**
   * Draws three lines of coloured letters into scrollImage and repeats it down the applet every
   * 150 pixels, blocking until the offset passes 2500. Sliding in, each letter moves right until
   * it reaches its place. Sliding out, each moves right from its place, the last letter first.
   * Each line's letter arrays hold 200 characters.
   */
  private void drawScroller(Graphics g, String lines[], boolean slideIn)
{
  int w = bounds().width;
  int h = bounds().height;
  int bannerHeight = Math.min(150, h);

  Font fonts[] = new Font[3];
  int lineLengths[] = new int[3];
  int lineX[] = new int[3];
  int letterX[][] = new int[3][200];
  Color letterColors[][] = new Color[3][200];
  String letters[][] = new String[3][200];

  fonts[0] = new Font("TimesRoman", Font.BOLD | Font.ITALIC, 12);
  fonts[1] = new Font("TimesRoman", Font.BOLD, 24);
  fonts[2] = new Font("TimesRoman", Font.BOLD | Font.ITALIC, 12);

  for (int i = 0; i < 3; i++)
  {
  int twidth = 0;

  lineLengths[i] = lines[i].length();
  g.setFont(fonts[i]);
  FontMetrics fm = g.getFontMetrics();
  // centre the line in the applet
  lineX[i] = (w - fm.stringWidth(lines[i])) / 2;

  for (int j = 0; j < lineLengths[i]; j++)
    {
    letters[i][j] = lines[i].substring(j, j+1);
    letterX[i][j] = twidth;
    // letterX holds each character's x offset within its line.
    twidth = twidth + fm.stringWidth(lines[i].substring(j, j+1));

    // hue runs along the line
    float hue = (float) j / lineLengths[i];
    // The middle line's hue runs through the colour wheel three times, and the bottom line's hue
    // is stretched and shifted.
    if (i == 1)
      hue *= 3;
    if (i == 2)
      hue = hue * 1.2f - .1f;

    while (hue >= 1)
      {
      hue = hue - 1;
      }

    letterColors[i][j] = Color.getHSBColor(hue, 1, 1);
    }
  }

  scrollImage = createImage(w, bannerHeight);
  Graphics imageGraphics = scrollImage.getGraphics();

  int frames = 0;
  int totalTime = 0;
  int offset = 0;

  while (true)
   {
   long frameStart = System.currentTimeMillis();
   imageGraphics.setColor(Color.black);
   imageGraphics.fillRect(0, 0, w, bannerHeight);

   for (int j = 0; j < 3; j++)
     {
     imageGraphics.setFont(fonts[j]);
     int baseline = 0;

     // Baselines 11, 34 and 46 keep all three lines inside the 50-pixel minimum height.
     if (j == 0)
       baseline = 11;

     if (j == 1)
       baseline = 34;

     if (j == 2)
       baseline = 46;

     for (int i = 0; i < lineLengths[j]; i++)
       {
       // Example: in a 29-letter line, the last letter is at offset-50 and the first at
       // offset-1450, so the letters arrive from last to first.
       int x;

       // each character trails the next one by 50 pixels
       if (slideIn)
         x = Math.min(letterX[j][i], offset - (lineLengths[j] - i) * 50);
       else
         x = Math.max(letterX[j][i], offset - (lineLengths[j] - i) * 50 + w);

       imageGraphics.setColor(letterColors[j][i]);
       imageGraphics.drawString(letters[j][i], lineX[j] + x, baseline);
       }
     }

   for (int y = 0; y < h; y += 150)
     g.drawImage(scrollImage, 0, y, null);

   // The offset grows by the average frame time or 4, whichever is larger, plus 1 from the test
   // below. Frames averaging 10 ms therefore move 11 pixels, about 228 frames in all.
   long elapsed = System.currentTimeMillis() - frameStart;
   frames++;
   totalTime = (int) (totalTime + elapsed);
   // advance by the average frame time, at least 4 pixels
   offset += Math.max(totalTime / frames, 4);

   if (++offset >= 2500)
     return;
   }
}


  /**
   * A thread is only created when none is running, so repeated calls don't start a second worker.
   */
  public void start()
  {
    if (thread == null) {
      thread = new Thread(this);
      thread.start();
    }
  }


  /**
   * Ends the worker and clears the field so a later start can create a new one.
   */
  public synchronized void stop()
  {
  if (thread != null) {
    thread.stop();
    thread = null;
    }
  }


  ///////////RENDERING OPTIMIZATIONS

  private Graphics offscreenGraphics;
  private Image offscreen;


  /**
   * Paints into a new offscreen image each call and copies it in one step, instead of letting the
   * default update clear the applet first.
   */
  public void update(Graphics g)
  {
   offscreen = createImage(size().width, size().height);
   offscreenGraphics = offscreen.getGraphics();
   paint(offscreenGraphics);
   g.drawImage(offscreen, 0, 0, null);
  }


  /**
   * state is 0 when ready, 1 after a failure and 2 while startup runs; errorCode records the
   * reason for a failure.
   */
  private int state, errorCode = 0;
  private Image scrollImage;
  /**
   * stopped is set when run gives up; dragging is true between a press and its release.
   */
  private boolean stopped, ready, dragging;
  /**
   * Time of the last pointer movement, which step uses to start the idle pulse.
   */
  private long lastChange;
  private Image stateImages[] = new Image[3];
  private Image stepImages[], gridImage, tileBuffer;
  private Graphics tileGraphics, gridGraphics;

  private int tileWidth, tileHeight;
  private int gridCols, gridRows, steps, frameDelay;
  private int fadeStep, shadeMode, tweak;

  private String shadeMask;


  private int fixedColumns;
  private int tileCount;

  private Rectangle tileRect;
  private Rectangle tileBounds[];

  /**
   * tileState is 0 for normal, 1 for mouseover and 2 for pressed. selected is the tile last
   * touched, or -1 for none.
   */
  private int tileState[], selected = -1;
  /**
   * tileProgress is the frame position from 0 to steps, and decayStep is how far it falls each
   * pass in the normal state.
   */
  private double tileProgress[], decayStep;
  private boolean tileDone[], running;

  private Color palette[] = new Color[5];
  private Color stepColors[];

  private String encoding;
  private Font labelFont;

  private String menuFile;

  private URL codeBase, documentBase, fallbackUrl;

  private String imageNames[] = new String[4];


  private String menuLabels[], menuStatus[], menuActions[];

  private String copyright, spareText;

  private String message[];

  private int entryCount, parseIndex;

  private String defaultTarget;

  private int startIndex;


  /**
   * Splits the entry's action on ";" and opens every part that starts with "link" relative to the
   * document page. Example: "link page.htm,main" opens page.htm in frame "main", and "link
   * page.htm" opens it in defaultTarget. Other parts are skipped here.
   */
  private void openLink(int i)
  {
   URL jumpLink;
   String target, thislink;
   int pos, span;

   jumpLink = null;

   StringTokenizer st = new StringTokenizer(menuActions[i], ";");

   while (st.hasMoreTokens())
   {
    // "link <url>[,<target>]"
    thislink=st.nextToken().trim();

    span = thislink.length();

    if (thislink.toLowerCase().startsWith("link"))
    {
      // A comma needs at least one character after it to count as a target; otherwise pos is the
      // comma or, without one, the end of the text.
      pos = thislink.indexOf(",");

      if (pos != -1 && span-pos >= 2)
      {
        target = thislink.substring(pos+1, span).trim();
      }
      else
      {
        target = defaultTarget;
        if (pos == -1) pos = span;
      }

      // Skips "link" and the one character after it.
      thislink = thislink.substring(5, pos).trim();

      try
      {
        // A part that cannot form a URL is skipped, and the remaining parts are still processed.
        jumpLink = new URL(documentBase, thislink);
      }
      catch (Exception e)
      {
        continue;
      }
      getAppletContext().showDocument(jumpLink, target);
    }
   }
  }


  /**
   * Maps mouse events to tile states and always returns true, and every exception is swallowed.
   * hit is the last tile that contains the point, or -1.
   */
  public boolean handleEvent(Event event)
  {
    int x, y, hit;

    try
    {
      // right-click opens the information page
      if (event.id == Event.MOUSE_UP && event.modifiers > 0)
      {
        // A release with any modifier set counts here, which includes the right button in this
        // event model.
        getAppletContext().showDocument(new URL(message[3]), "_blank");
        return true;
      }

      if (!ready)
        return true;

      x = event.x;
      y = event.y;
      hit = -1;

      for (int i = 0; i < tileCount; i++)
        if (tileBounds[i].inside(x, y))
          hit = i;

      if (event.id == Event.MOUSE_EXIT)
      {
        // When the pointer leaves, every tile goes back to normal, and the selected tile is marked
        // not done so it animates back.
        for (int i = 0; i < tileCount; i++)
          tileState[i] = 0;

        if (selected != -1)
        {
          tileDone[selected] = false;
          selected = -1;
        }
      }

      if (hit <= gridCols * gridRows && hit >= 0)
      {
        // A release sets mouseover and opens the link when the tile has an entry.
        if (event.id == Event.MOUSE_UP)
        {
          dragging = false;
          tileState[hit] = 1;
          selected = hit;
          if (hit < entryCount)
            openLink(hit);
        }

        // A press sets the pressed state, which the next step draws.
        if (event.id == Event.MOUSE_DOWN)
        {
          dragging = true;
          tileState[hit] = 2;
          tileDone[hit] = false;
          selected = hit;
        }

        if (event.id != Event.MOUSE_MOVE && event.id != Event.MOUSE_DRAG)
          return true;

        lastChange = System.currentTimeMillis();

        // Moving within the same tile only refreshes lastChange.
        if (hit == selected)
          return true;

        if (!dragging && event.id == Event.MOUSE_DRAG)
          return true;

        for (int i = 0; i < tileCount; i++)
          tileState[i] = 0;

        // Dragging onto a tile after a press shows it fully pressed right away.
        if (event.id == Event.MOUSE_DRAG)
        {
          tileState[hit] = 2;
          tileProgress[hit] = steps;
        }
        else
        {
          tileState[hit] = 1;
        }

        // The tile being left and the new one both animate toward their new states.
        if (selected != -1)
          tileDone[selected] = false;

        tileDone[hit] = false;

        if (hit < entryCount)
          showStatus(menuStatus[hit]);

        selected = hit;
        return true;
      }

      return true;
    }
    catch (Throwable e)
    {
    }

    return true;
  }


  /**
   * Before the tiles are ready this draws the intro banner. After that it draws gridImage, which
   * holds every tile in its normal state, while updateTile draws the animated tiles straight to
   * the screen.
   */
  public void paint(Graphics g)
  {
  g.setColor(palette[3]);

  g.fillRect(0, 0, bounds().width, bounds().height);

  if (running)
   {
   if (state == 0 && running && gridImage != null)
     g.drawImage(gridImage, 0, 0, null);
   }
     else
      {
      // intro scroller while loading
      if (scrollImage != null)
      {

      for (int i = 0; i < bounds().height; i = i + 150)
        g.drawImage(scrollImage, 0, i, null);
      }
      return;
      }

  System.gc();
  return;
  }


  /**
   * startup is retried once if it throws.
   */
  public void run()
  {
    try
    {
      startup();
    }
    catch (Exception e)
    {
      try
      {
        startup();
      }
      catch (Exception ef)
      {
        errorCode = 0;
        System.out.println(ef.toString());
        state = 1;
      }
    }

    // With a fallback page, errors numbered 10 or more skip the redirect. running is then still
    // false, so the loop below does not run.
    if (state > 0 && (fallbackUrl == null || errorCode < 10))
    {
      // error
      running = false;
      if (fallbackUrl == null)
        repaint();
      else
        getAppletContext().showDocument(fallbackUrl, "_self");

      stopped = true;
      stop();
      return;
    }

    System.gc();
    // Setting lastChange 5 seconds back starts the first idle pulse about 5 seconds after the
    // tiles appear.
    lastChange = System.currentTimeMillis() - 5000;

    while (running == true)
    {
      step();
    }
  }

  /**
   * One animation pass: it updates every tile that is not done and starts an idle pulse, then
   * sleeps for the rest of frameDelay.
   */
  private synchronized void step()
  {
    int x;
    int idleLimit;
    long now;

    try
    {
      now = System.currentTimeMillis();

      for (x = 0; x < tileCount; x++)
       {
       if (tileDone[x] == false)
          {
          updateTile(x);
          }

         // idle tiles pulse one after another
         idleLimit = 10000 + x * 1000/tileCount;

         if (now - lastChange > idleLimit && tileDone[x] == true && tileCount < 101)
            {
            // The last tile resets lastChange, so the pulse repeats about every 10 seconds while
            // the pointer stays still.
            if (x == tileCount-1)
              lastChange = now;

            // A pulsing tile starts at the last transition frame in the normal state and fades
            // back down.
            tileDone[x] = false;
            tileProgress[x] = steps - 1;
            }
        }

      long elapsed = System.currentTimeMillis() - now;

      try
        {
        // A negative remainder makes sleep throw; the exception is caught and the next pass starts
        // at once.
        Thread.sleep(frameDelay-elapsed);
        }
        catch (Exception e)
        {
        }
     }
    catch (Exception e)
      {
      }

    return;
  }


  /**
   * Moves one tile's progress toward its state and draws it into tileBuffer, then onto the screen.
   */
  private void updateTile(int pos)
  {
    double progress;
    Rectangle bounds;
    int currentState, frame;

    if (pos < 0 || pos >= tileCount)
      return;

    // Example: with steps 20 and fadeStep 10, mouseover moves 0, 10, 20 and is done at 20. Normal
    // falls by decayStep, 0.3 by default, so decaying from 19 takes 64 passes.
    currentState = tileState[pos];
    frame = (int)tileProgress[pos];
    progress = tileProgress[pos];

    if (frame > 0)
      {
      // fading back to normal
      if (currentState == 0)
        {
        progress = progress - decayStep;
        tileProgress[pos] = Math.max(progress, 0);
        }
      }

    if (frame < steps)
      {
      // fading in
      if (currentState == 1)
        {
        progress = progress + fadeStep;
        tileProgress[pos] = Math.min(progress, steps);
        }
      }

    // A tile is done when its frame reaches 0 in the normal state or steps in mouseover. Progress
    // never exceeds steps, so 2*steps is never reached and a pressed tile is drawn on every pass.
    if (frame == currentState*steps)
      {
      tileDone[pos] = true;

      // A finished mouseover tile keeps progress at steps-1, so a later fade back starts from the
      // last transition frame.
      if (currentState > 0)
        tileProgress[pos] = steps-1;
       else
        tileProgress[pos] = 0;
      }

    // frame >= steps is sent here so stepImages is only indexed below steps.
    if (tileDone[pos] == true || currentState == 2 || frame >= steps)
      {
      // finished or pressed: show the plain state image
      tileGraphics.drawImage(stateImages[currentState], 0, 0, null);

      // palette index 4 holds the pressed label colour.
      if (currentState == 2)
          currentState = 4;

      drawLabel(tileGraphics, pos, tileRect, palette[currentState]);
      }
     else
      {
      // in transition
      tileGraphics.drawImage(stepImages[frame], 0, 0, null);
      drawLabel(tileGraphics, pos, tileRect, stepColors[frame]);
      }

    bounds = tileBounds[pos];
    // This draws straight to the screen rather than through paint, so gridImage keeps only the
    // normal look.
    getGraphics().drawImage(tileBuffer, bounds.x, bounds.y, null);
    return;
  }


  /**
   * Draws every tile's normal state and label into gridImage, which paint shows once the tiles are
   * ready.
   */
  private void drawGrid()
  {
  int i;
  Rectangle bounds;

  gridGraphics.setColor(palette[3]);
  gridGraphics.fillRect(0, 0, bounds().width, bounds().height);

  for (i = 0; i < tileCount; i++)
    {
    bounds = tileBounds[i];

    // clipRect intersects with the clip already set.
    gridGraphics.clipRect(bounds.x, bounds.y, bounds.width, bounds.height);

    gridGraphics.drawImage(stateImages[0], bounds.x, bounds.y, null);

    drawLabel(gridGraphics, i, bounds, palette[0]);
    // A fresh Graphics for each tile clears the clip set for the previous tile, since clips narrow
    // and would otherwise hide the tiles after it.
    gridGraphics = gridImage.getGraphics();
    }
  }
}
