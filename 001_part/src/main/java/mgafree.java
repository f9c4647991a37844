/*
 * Shows a grid of animated menu buttons in an applet, with rows read from a text file beside the
 * code and faces loaded from image parameters or computed. init reads parameters into colours,
 * font, timing and image names, and start launches a thread whose run calls initMessages.
 * initMessages plays a scrolling banner and runs its checks, then calls loadMenu and loadImages,
 * lays out cellBounds and calls drawGrid before setting ready. After that, run loops updateCells
 * while loaded, and each cell steps cellProgress toward its cellState, drawing a blended frame or
 * a state image straight to the screen. handleEvent changes cellState, cellDone and selectedCell
 * from mouse input and opens links when the button is released.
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

public class mgafree extends Applet implements Runnable
{
/**
 * escapeUrl is null when building it in init threw; several failure paths then stop instead of
 * carrying on.
 */
private URL codeBase, escapeUrl, documentBase;
private String errmsg, encoding, licenseKey, menuFile;
private String defaultTarget = "_top";
/**
 * cellLabels, cellStatus and cellActions are indexed by menu row; paramNames slot 12 is
 * overwritten with computed parameter names before each lookup.
 */
private String[] cellLabels, paramNames, cellStatus, cellActions, messages;
/**
 * Per cell: 0 inactive, 1 active, 2 pressed; updateCell uses it as an index into stateImages.
 */
private int[] cellState;
/**
 * Fractional frame index, from 0 up to frameCount.
 */
private double[] cellProgress;
/**
 * True when the cell needs no further redraw; updateCells advances only cells where it is false.
 */
private boolean[] cellDone;
private boolean dragging, ready, loaded;
private int selectedCell = -1;
/**
 * Index 0 inactive text, 1 active text, 3 background, 4 pressed text; updateCell picks by state,
 * mapping pressed to 4.
 */
private Color[] colors = new Color[5];
private Color[] frameColors;
private Font font;
/**
 * errorCode is drawn as "E" plus the number when run gives up.
 */
private int errorCode, startCell = -1, cellCount, gridCols, gridRows;
private int requestedColumns;
/**
 * state is 2 while initialising, 1 after a failure and 0 once running.
 */
private int state, frameCount, fadeInStep, rowCount, currentRow;
private int cellWidth = 100, cellHeight = 20, sleepMillis;
/**
 * fadeOutStep is 0.1 to 1.0 frames per tick; fadeInStep is whole frames per tick.
 */
private double fadeOutStep;
private long lastTime;
private Image gridImage, cellImage, bannerImage;
/**
 * stateImages holds the inactive, active and pressed faces at indices 0, 1 and 2.
 */
private Image[] frameImages, stateImages = new Image[3];
private Image offscreen;
/**
 * imageNames[0] is one strip holding all three states; imageNames[1..3] are one image per state.
 */
private String[] imageNames = new String[4];
private Rectangle[] cellBounds;
private Rectangle cellRect;
private Graphics cellGraphics, offGraphics, bufferGraphics;
private Thread thread;

/**
 * Splits the cell's actions on ';' and opens each command starting with "link" relative to
 * documentBase. For example, "link page.htm, main" opens page.htm in frame "main". Other commands,
 * such as start, are ignored here, and a URL that fails to parse skips only that command.
 */
private void openLinks(int cellIndex)
{ // cellIndex is the cell to process...
int k, n;
String cmd, linkTarget, address;
URL thisPage = null;
k = 0;
linkTarget = "";
StringTokenizer st = new StringTokenizer(cellActions[cellIndex],";");
while (st.hasMoreTokens())
	{
	cmd = st.nextToken().trim();
	n = cmd.length();
	if (cmd.toLowerCase().startsWith("link"))
		{
		k = cmd.indexOf(",");
		// With no comma, or a comma as the last character, defaultTarget is used; k is set to n so
		// the address runs to the end of the command.
		if (k == -1 || n - k < 2)
			{
			linkTarget = defaultTarget;
			if (k == -1) k = n;
			}
		else linkTarget = cmd.substring(k+1,n).trim();
		// Index 5 assumes the four-letter keyword is followed by one separator character.
		address=cmd.substring(5,k).trim();
		try
			{
			thisPage = new URL(documentBase,address);
			}
		catch (Exception e)
			{
			continue;
			}
		getAppletContext().showDocument(thisPage,linkTarget);
		}
	}
}

private String decodeUnicode(String text)
{
int i;
String spot, out = "";
int pos = 0;
try
	{
	while (pos < text.length())
		{
		i = text.indexOf("\\u", pos);
		if (i > -1)
			{
			spot = text.substring(i + 2, i + 6);
			out += text.substring(pos, i) + ((char) Integer.valueOf(spot,16).intValue());
			}
		else 
			{
			i = text.length();
			out += text.substring(pos, i);
			}
		// Moves past the six-character escape; when no escape is left, i is the length, so pos
		// passes the end and the loop stops.
		pos = i + 6;
		}
	byte[] bytes = out.getBytes("Unicode");
	return(new String(bytes));
	}
catch (Exception e){}
return (out);
}

public void destroy()
{
}

private void drawCellText(Graphics g, int cellIndex, Rectangle r, Color c)
{
int textEnd, length, textPos;
String text;
// Only menu rows have labels; surplus grid cells show the bare image.
if (cellIndex >= rowCount) return;
text = cellLabels[cellIndex];
if (text == null || text.length() == 0) return;
length = text.length();
FontMetrics fm;
String buttonLabel = null;
// Only the part after "text:", up to the next ';' or the end, is drawn; a label without "text:"
// draws nothing.
textPos = text.toLowerCase().indexOf("text:");
if (textPos != -1)
	{
	textEnd = text.indexOf(";",textPos);
	if (textEnd == -1) textEnd = length;
	buttonLabel = text.substring(textPos+5,textEnd);
	}
if (buttonLabel != null)
	{
	fm = g.getFontMetrics(font);
	int xs = 0, ys = 0;
	int ascent = fm.getAscent();
	int width = fm.stringWidth(buttonLabel);
	// Centres the text: for a 100x20 cell, width 40 and ascent 10, xs=30 and ys=15, so the
	// baseline lands at r.y+13.
	xs = r.width/2 - width/2;
	ys = r.height/2 + ascent/2;
	g.setFont(font);
	g.setColor(c);
	g.drawString(buttonLabel,r.x + xs, r.y + ys - 2);
	}
}

// Load the button images named in the applet parameters, or draw them

private boolean loadImages()
{
int imageSplit,h,i,j,k,m,n,imgHeight;
int r, g, b;
System.gc();
n = 4;
// Each image is tracked with its index as ID, so isErrorID can map a failure back to its name.
MediaTracker mt = new MediaTracker(this);
Image[] imgs = new Image[n];
i = 0;
do
	{
	if (imageNames[i] != null)
		{
		try
			{
			imgs[i] = getImage(codeBase,imageNames[i]);
			mt.addImage(imgs[i],i);
			}
		catch (Exception e)  // Just kill that image if you can't load it...
			{
			imageNames[i] = null;
			}
		}
	i++;
	}
	while (i<n);
try
	{
	mt.waitForAll();
	}
catch (InterruptedException e)
	{
	// Interruption while waiting fails with code 1.
	errorCode = 1;
	return false;
	}
i = 0;
do
	{
	if (mt.isErrorID(i))
		{
	    // Without an escape page, a failed image aborts with code 20 plus its index; otherwise the
	    // name is dropped and layout falls back.
	    if ((escapeUrl == null))
			{
			errorCode = 20 + i;
			return false;
			}
		else imageNames[i] = null;
		}
	i++;
	}
while (i<n);
// imageSplit is 0 for no images, 1 for the strip and 2 for per-state images; a loaded first
// per-state image overrides the strip.
imageSplit = 0;
if (imageNames[0]!=null)
if (imgs[0] != null) imageSplit = 1;
if (imageNames[1]!=null)
if (imgs[1] != null) imageSplit = 2;
h = 0;
// Applet size...
m = bounds().width;
n = bounds().height;
// Either one image holding the 3 states stacked vertically (imageSplit = 1)
// or one image per state (imageSplit = 2)...
if (imageSplit >0)
	{
	// Width comes from the first image of the chosen source: imgs[0] for the strip, imgs[1] per
	// state.
	cellWidth = imgs[imageSplit-1].getWidth(null);
	if (imageSplit == 1) {
		// h is the gap between the stacked states, 1 pixel if the height allows it
		imgHeight = imgs[0].getHeight(null);
		// Example: a strip 62 high gives (62-2)/3=20, and 20*3 equals 60, so 1-pixel gaps are
		// kept; a strip 60 high gives 58/3=19, and 57 is not 58, so cellHeight becomes 20 with no
		// gaps.
		cellHeight = (imgHeight-2)/3;
		h=1;
		if (cellHeight*3 != imgHeight-2)
			{
			cellHeight = (imgHeight)/3;
			h=0;
			}
		}
	else {
		cellHeight = imgs[1].getHeight(null);
		}
	cellWidth = Math.max(1,cellWidth);
	cellHeight = Math.max(1,cellHeight);
	// Columns and rows are the whole cells that fit across and down the applet.
	gridCols = m / cellWidth;
	gridRows = n / cellHeight;
	}
else
//  If no image specified, make up the button array here...
	{
	if (requestedColumns > 0)
		{
		gridCols = requestedColumns;
		// Rows are rounded up: 7 menu rows in 3 columns gives 2, then 3.
		gridRows = rowCount/requestedColumns;
		if (gridRows*gridCols < rowCount) gridRows += 1;
		cellWidth = m / gridCols;
		cellHeight = n / gridRows;
		}
	else  // Automagically work out row/column layout...
		{
		// j estimates the width of a cell three times as wide as tall, sharing the applet area
		// among rowCount cells. Example: 300x100 with 6 rows gives j=122, so cols=2 and rows=2;
		// 4<6, and k=6, h=6 with k<=h, so cols becomes 3, giving 100x50 cells.
		j = Math.max(1,(int) (Math.sqrt(m*n*3/rowCount)));
		gridCols = Math.max(1,m / j);
		gridRows = Math.max(1,3*n / j);
		if ((gridCols * gridRows) < rowCount)
			{
			// k adds a column and h adds a row; the choice that fits rowCount with fewer cells
			// wins, with surplus columns trimmed after adding a row, else both grow.
			k = (gridRows)*(gridCols + 1);
			h = (gridRows + 1)*(gridCols);
			if (((k >= rowCount) && ((k <= h) || (h < rowCount ))))
				gridCols += 1;
			else if (((h >= rowCount) && ((h < k) || (k < rowCount ))))
				{
				gridRows += 1;
				while (gridRows*(gridCols-1) >= rowCount)
					gridCols -= 1;
				}
			else
				{
				gridCols += 1;
				gridRows += 1;
				}
			}
		cellWidth = m / gridCols;
		cellHeight = n / gridRows;
		if (gridRows==1)
			{
			// A single row splits the width evenly across the menu rows.
			cellWidth = m / rowCount;
			gridCols = m / cellWidth;
			}
		}
	}
// Adds a partial column or row so cells cover the whole applet; cellCount includes these.
if ((cellWidth * gridCols) < m) gridCols += 1;
if ((gridRows * cellHeight) < n) gridRows += 1;
m = cellWidth;
n = cellHeight;
cellCount = gridCols*gridRows;
cellRect = new Rectangle(0,0,m,n);
// cellImage is the one-cell scratch buffer used by updateCell; gridImage is the full-size buffer
// filled by drawGrid.
cellImage = this.createImage(m,n);
cellGraphics = cellImage.getGraphics();
gridImage = this.createImage(bounds().width,bounds().height);
bufferGraphics = gridImage.getGraphics();
//     Now we know the cell size, we can create the arrays for pixel storage...
int[][] statePixels = new int[3][m*n];
if (imageSplit > 0) {
	// Source slice or image i goes to state stateOrder[i], so the second source becomes pressed
	// (2) and the third becomes active (1).
	int[] stateOrder = {0,2,1};
	i = 0;
	do
		{
		// Clear output picture first...
		for (j=0; j<m*n; j++) statePixels[stateOrder[i]][j] = 0xff000000;
		try {
			int src = 0;
			k = 0;
			// Strip slice i starts at y=(cellHeight+h)*i; per-state images use imgs[i+1] from the
			// top.
			if (imageSplit == 1) k = (cellHeight + h)*i;
			else src = i + 1;
			(new PixelGrabber(imgs[src],0,k,m,n,statePixels[stateOrder[i]],0,m)).grabPixels();
			}
		catch (Throwable t){}
		stateImages[stateOrder[i]] = this.createImage(new MemoryImageSource(m,n,statePixels[stateOrder[i]],0,m));
		i++;
		}
	while (i<3);
	}
else {
	float offHue =0.8f;	// hue of the inactive button face
	float hue;
	hue = 0;
	float brightness = 0;
	int z = 0;
	// Border width is 0 when the cell is under 8 pixels high, otherwise 1.
	int border = Math.min(1,n/8);	 // border width in pixels
	int offColor1 = Color.HSBtoRGB(offHue,1.0f,0.1f);
	for (i=0;i<m;i++)
		{
		for (j=0;j<n;j++)
			{
			try {
				// z reverses the pixel index, rotating the computed gradient by 180 degrees.
				z = m*n - (j*m + i) - 1;
				int c1;
				if (j > border && i > border && j < n - border && i < m -border)
					{
					// True light values...
					hue = (float) Math.pow((float)(i - 1.6*j+n)/(m+n),0.8)-0.2f;
					if (hue <= 0.2) hue = 0.2f;
					hue += 0.5;
					if (hue > 1.15) hue = 1.15f;
					brightness = (float) Math.pow(hue-0.15,5);
					c1 = Color.HSBtoRGB(hue,1.0f,brightness);
					// Inside the border, inactive is a flat dark colour and active the gradient;
					// border pixels are black in all three states.
					statePixels[0][z] = offColor1;
					}
				else
					{
					c1 = 0xff000000;
					statePixels[0][z] = c1;
					}
				statePixels[1][z] = c1;
				// Pressed keeps the active red, halves the green and drops the blue.
				statePixels[2][z] = 0xff000000| (((c1 >> 16) & 0xff)<<16) | ((((c1 >> 8) & 0xff)>>1)<<8);
				}
			catch (Exception ex) {}
			}
		}
	i = 0;
	do {
		stateImages[i] = this.createImage(new MemoryImageSource(m,n,statePixels[i],0,m));
		i++;
		}
	while (i<3);
	}
// Create frame array...
frameImages = new Image[frameCount];
frameColors = new Color[frameCount];
System.gc();
// Each frame blends the inactive state towards the active state...
for (k = 0; k < frameCount; k++)
	{
	int[] framePixels = new int[m*n];
	for (i=0;i<m;i++)
		{
		for (j=0;j<n;j++)
			{
			h = j*m+i;
			int off = statePixels[0][h];
			int on = statePixels[1][h];
			int offRed = (off >> 16) & 0xff;
			int offGreen = (off >> 8) & 0xff;
			int offBlue = off & 0xff;
			framePixels[h] = 0xff000000
				| ((((on >> 16) & 0xff) - offRed)*k/frameCount + offRed) << 16
				| ((((on >> 8) & 0xff) - offGreen)*k/frameCount + offGreen) << 8
				| (((on & 0xff) - offBlue)*k/frameCount + offBlue);
			}
		}
	frameImages[k] = this.createImage(new MemoryImageSource(m,n,framePixels,0,m));
	}

// Repeat for the colors, which now have a transition.
// One should be inactive/background & the other is active/text

int[] fromRgb = {colors[0].getRed(), colors[0].getGreen(), colors[0].getBlue()};
int[] toRgb = {colors[1].getRed(), colors[1].getGreen(), colors[1].getBlue()};
// One text colour per frame of the transition from colors[0] to colors[1]...
for (i = 0; i<frameCount; i++)
	{
	r = fromRgb[0] + (toRgb[0] - fromRgb[0])*i/frameCount;
	g = fromRgb[1] + (toRgb[1] - fromRgb[1])*i/frameCount;
	b = fromRgb[2] + (toRgb[2] - fromRgb[2])*i/frameCount;
	frameColors[i] = new Color(0xff000000 | r << 16 | g << 8 | b);
	}
System.gc();
return true;
}

/**
 * Reads up to 10000 bytes of menuFile from codeBase and groups quoted strings into rows of five.
 * Field 0 is the label, 3 the actions and 4 the status text. Failures set code 3 for a bad URL, 4
 * when it can't open, 5 on read error and 13 on tokenizer failure or overflow without an escape
 * page.
 */
private boolean loadMenu()
{
int i,j;
boolean ok;
String[][] fields = new String[21][5];
if (menuFile != null)
  {
  URL thisMenu = null;
  try 
    {
    thisMenu = new URL(codeBase,menuFile);
    }
  catch (Exception e) 
    {
    errorCode = 3;
    return false;
    }
  DataInputStream menuStream;
  try 
    {
    menuStream = new DataInputStream(thisMenu.openStream());
    }
  catch (Exception e) 
    {
    errorCode = 4; 
    return false; 
    }
  byte[] mb = new byte[10000];
  try 
    {
    // A shorter file throws EOFException, which is expected; the unfilled bytes stay zero, which
    // StreamTokenizer treats as whitespace by default. Longer files are cut off.
    menuStream.readFully(mb);
    }
  catch (EOFException e){}
  catch (IOException e) 
    {
    errorCode =5; 
    return false; 
    }
  try 
    {
    menuStream.close();
    }
  catch (IOException e) 
    {
    }
  InputStream mfin;
  mfin = new ByteArrayInputStream(mb);
  StreamTokenizer st = new StreamTokenizer(mfin);
  j = 0;
  rowCount = 0;
  st.eolIsSignificant(true);
  ok = true;
  while (ok)
    {
    // Once rowCount reaches 20, the loop ends after this token; fields has 21 rows so that row
    // still fits.
    currentRow = rowCount;
    // At most 20 rows are read; fields has one spare row.
    if (rowCount >= 20) ok = false;
    try 
      {
      i = st.nextToken();
      }
    catch (Exception e) 
      {
      if (escapeUrl == null)  // No escape web page, so go...
	      {
	      errorCode = 13; 
	      return false; 
	      }
      i = 0;
      }
    if (i == StreamTokenizer.TT_EOF) 
      {
      ok = false;
      // At end of file, an unfinished last line counts only if it has exactly five strings; a line
      // ended by a newline has already been counted.
      if (j==5) rowCount = rowCount + 1;
      }
    // Blank lines are skipped because j is 0.
    if (i==StreamTokenizer.TT_EOL &&(j!=0))   // End of line ends the current row
      {
      rowCount++;
      j = 0;
      }
    if (i=='"') // Got a quoted string
	    {
  	  // A sixth string on a line starts a new row.
  	  if (j >= 5)
  	    {
     		if (escapeUrl == null)  // No escape web page, so go...
    	    {
  	        errorCode = 13; 
  	        return false; 
     	    }
     		rowCount++;
     		j = 0;
	      }
      fields[rowCount][j] = st.sval;
      j += 1;
      }
    }
  try
		{        
	mfin.close();
	}
  catch (Exception e)
	    {
	    }
  cellLabels = new String[rowCount+1];
  cellStatus = new String[rowCount+1];
  cellActions = new String[rowCount+1];
  for (i = 0; i < rowCount; i++)
    {
    currentRow = i;
  	cellLabels[i] = fields[i][0].trim();
    if (encoding!=null)
      {
      String label = cellLabels[i];
      try
        {
        if (encoding.equalsIgnoreCase("unicode"))
          label = decodeUnicode(label);
    	  cellLabels[i] = new String(label.getBytes(),encoding);
    	  }
    	catch(Throwable ex)
    	  {}
      }
    cellActions[i] = fields[i][3] == null ? "" : fields[i][3];
    // The last row whose actions begin with "start" or contain ";start" becomes startCell, whose
    // links open after loading.
    if (cellActions[i].toLowerCase().startsWith("start") || cellActions[i].toLowerCase().indexOf(";start") != -1) startCell = i;
    // An empty status becomes one space, so showStatus still replaces the old text.
    if (fields[i][4] != null && fields[i][4].length() > 0)
      cellStatus[i] = fields[i][4];
    else cellStatus[i] = " ";
    }
  System.gc();
  return true;
  }
else
  {
  errorCode = 4;
  return false;
  }
}

private String getStringParam(int index, String def)
{
String value = getParameter(paramNames[index]);
if (value!=null) return value;
else return def;
}

/**
 * Parses the parameter named paramNames[index] in the given base. Only base 10 is clamped to
 * [min,max], so hex colours ignore their bounds. A missing parameter or a bad number gives def;
 * for example, textsize "40" becomes 32.
 */
private int getIntParam(int index, int max, int min, int def, int base)
{
int value = def;
try {
  value = getParameter(paramNames[index]) == null ? def : Integer.parseInt(getParameter(paramNames[index]),base);
  if (base == 10) value = Math.min(Math.max(value,min),max);
  }
catch (NumberFormatException e)
  {
  value = def;
  }
return value;
}

public boolean handleEvent(Event e)
{
int x,y,i;
try
	{
	// Mouse released with a modifier opens the information page
	if (e.id==Event.MOUSE_UP)
		{
		// Releasing the mouse with any modifier opens messages[3] in a new window, even before
		// ready.
		if (e.modifiers > 0)
			{
			URL announceUrl;
			try
				{
				announceUrl = new URL(messages[3]);
				getAppletContext().showDocument(announceUrl,"_blank");
				}
			catch (Exception ex)
				{
				}
			return true;
	  		}
		}
	if (!ready) return true;
	x = e.x;
	y = e.y;
	i=-1;
	// Hit testing keeps the last cell containing the point, or -1 when none does.
	for (int c = 0; c < cellCount; c++)
		{
		if (cellBounds[c].inside(x,y)) i=c;
		}
	// Leaving the applet sets every cell inactive and queues the selected cell to fade out.
	if (e.id==Event.MOUSE_EXIT) // mouse left the applet, reset all cells
		{
		for (int c = 0; c < cellCount; c++)
			cellState[c] = 0;
		if (selectedCell != -1)
			{
			cellDone[selectedCell] = false;
			selectedCell = -1;
			}
		}
	if (i <= gridCols * gridRows && i >= 0)
	{
	// MOUSE UP - SET STATE TO ONE (ACTIVE)
	// and run the cell's links
	if (e.id==Event.MOUSE_UP)
		{
		dragging = false;
		// Release makes the cell active and runs its links if it is a menu row.
		cellState[i] = 1;
		selectedCell = i;
		if (i < rowCount) openLinks(i);
		}
	// MOUSE DOWN - SET STATE TO TWO (PRESSED)
	if (e.id==Event.MOUSE_DOWN) 
		{
		// Press shows the pressed face; dragging records that the button went down inside the
		// applet.
		dragging = true;
		cellState[i] = 2;
		cellDone[i] = false;
	    selectedCell = i;
		}
	if (e.id==Event.MOUSE_MOVE || e.id==Event.MOUSE_DRAG)
	// MOVED or DRAGGED
		{
		// Any movement postpones the idle refresh in updateCells.
		lastTime = System.currentTimeMillis();
		if (i != selectedCell)
			{
			// A drag that did not start with a press inside the applet is ignored.
			if (dragging==false && (e.id==Event.MOUSE_DRAG))
				{} //nothing so far...
			else
				{
				// Entering a new cell clears all states, then marks the new cell active on move or
				// pressed on drag, at full progress; the old and new cells are both queued for
				// redraw.
				for (int c = 0; c < cellCount; c++)
					{
					cellState[c] = 0;
					}
				if (e.id==Event.MOUSE_DRAG) // dragged
					{
					cellState[i] = 2;
					cellProgress[i] = frameCount;
					}
				else 
					{
					cellState[i] = 1;
					}
				if (selectedCell != -1) cellDone[selectedCell] = false;
				cellDone[i] = false;
	if (i < rowCount)
	    showStatus(cellStatus[i]);
				selectedCell = i;
				}
			}
		}
	}
	}
catch (Throwable t) {}
// All exceptions are swallowed, and the event is always reported as handled.
return true;
}

public void init()
{
int i, k;
// Slot 12 becomes "textcol1" to "textcol3" for colours 0, 1 and 4, parsed as hex.
paramNames[12] =paramNames[2]+"1";
colors[0] = new Color(getIntParam(12, 0, 0, 0xaa5c00, 16));
paramNames[12] =paramNames[2]+"2";
colors[1] = new Color(getIntParam(12, 0, 0, 0xffc000, 16));
paramNames[12] =paramNames[2]+"3";
colors[4] = new Color(getIntParam(12, 0, 0, 0x0ff0000, 16));
colors[3] = new Color(getIntParam(3, 0, 0, 0x000000, 16));
colors[2] = Color.magenta;
// Style is clamped to 0..3 and size to 6..32, with defaults 1 and 11.
font = new Font(getStringParam(4, "Helvetica"),getIntParam(6, 3, 0, 1, 10),getIntParam(5, 32, 6, 11, 10));
// frameCount is 5..30; fadeInStep is 1..frameCount, defaulting to half; outspeed is in tenths;
// transition-time is milliseconds per tick; columns 0 means automatic layout.
frameCount = getIntParam(7, 30, 5, 20, 10);
fadeInStep = getIntParam(8, frameCount, 1, frameCount/2, 10);
k = getIntParam(9, 10, 1, 3, 10);
fadeOutStep = k / 10.0;
sleepMillis = getIntParam(10, 100, 0, 20, 10);
requestedColumns = getIntParam(14, 50, 0, 0, 10);

encoding=getStringParam(15, null);
licenseKey = getStringParam(1," ");
menuFile = "menu.txt";
try 
	{
	documentBase = getDocumentBase();
	codeBase = getCodeBase();
	escapeUrl = new URL(documentBase, getStringParam(0, null));
	}
catch (Throwable t)
	{
	escapeUrl = null;
	}
// Names "images", then "image0" to "image2", fill imageNames 0 to 3.
paramNames[12] =paramNames[13]+"s";
imageNames[0] = getStringParam(12, null);
i = 0;
do
	{
	paramNames[12] = paramNames[13]+i;
	imageNames[i + 1] = getStringParam(12,null);
	i++;
	}
while (i<3);
}

private void initMessages()
{
	int i, p;
	long startTime;
	String s;
	p = 9;
	messages = new String[p];
	messages[0] = "Sample Applets Inc. 1999 (www.vendor.example)";
	messages[1] = "Magic Buttons v.3.1";
	messages[2] = "\u00a9 Sample Applets Inc.";
	messages[3] = "http://www.vendor.example/free.htm";
	messages[4] = " Right-click for information ";
	messages[5] = "       VENDOR.EXAMPLE        ";
	messages[6] = "      Free applet from       ";
	messages[7] = "\u00A9 VENDOR.EXAMPLE";
	messages[8] = "Loading...";
	p = 1;
	do
		{
		System.out.println(messages[p]);
		p++;
		}
	while (p<5);
	p = 6;
	String mes[] = new String[3];
	i = 0;
	do
		{
		mes[i] = messages[p];
		p--;
		i++;
		}
	while (i<3);
	p=0;
	startTime = System.currentTimeMillis();
	scrollBanner(getGraphics(), mes, true);
	System.gc();
	loaded = false;
	p = 0;
	state = 2;
	s = "";
	// Checksum over all the messages...
	for (i=0;i<9;i++) s = s + messages[i];
	// Sum of each character code times its position in the joined messages.
	for (i=0; i < s.length(); i++) p += s.charAt(i) * i;
	if (!licenseKey.equalsIgnoreCase(messages[0]))
		{
		errorCode = 9;
		state = 1;
		return;
		}
	if (p != 2081505) 
		{ 
		errorCode = 30; state = 1;
		System.out.println("E30");
		return;
		}
	if (bounds().width < 140 || bounds().height < 50)
		{
		errorCode = 0;
		state = 1;
		return;
		}
	String[] str = new String[4];
	str[0] = codeBase.getProtocol().toString().toLowerCase();
	str[1] = codeBase.getHost().toString().toLowerCase();
	s = str[1];
	str[1] += codeBase.getFile().toString().toLowerCase();
	try
		{
		// The resolved address prints as "host/address", so str[3] keeps the part after the slash;
		// when resolution fails, "..." passes the prefix test.
		str[2] = InetAddress.getByName(codeBase.getHost()).toString();
		str[3] = str[2].substring(str[2].indexOf("/")+1);
		}
	catch (Exception e)
		{
		str[2] = "unavailable";
		str[3] = "...";
		}
	System.out.println(str[1]);
	System.out.println(str[2]);
	// Refuse to run when the code base is on a private network address
	if (str[3].startsWith("10.") || str[3].startsWith("172.") || str[3].startsWith("192.168."))
		{
		errorCode = 2;
		state = 1;
		System.out.println("E2");
		return;
		}
	try 
		{
		// Each loader is retried once; exceptions map to codes 6 and 7.
		if (!loadMenu()) 
			{ 
			loadMenu();
			}
		}
	catch (Exception ex) 
		{
		System.out.println(ex);
		errorCode = 6; 
		state = 1;
		return;
		}
	try 
		{
		if (!loadImages()) 
			{  
			if (!loadImages())
				{
				state = 1;
				return;
				}
			} 
		}
	catch (Exception ex) 
		{
		System.out.println(ex);
		errorCode = 7; 
		state = 1;
		return;
		}
	cellDone = new boolean[cellCount];
	cellState = new int[cellCount];
	cellProgress = new double[cellCount];
	cellBounds = new Rectangle[cellCount];
	int itemPos = 0;
	int lastItem = cellCount - 1;
	p = 0;
	do
		{
		// Every cell starts done, inactive and at progress 0.
		cellDone[p] = true;
		cellState[p] = 0;
		cellProgress[p] = 0;
		p += 1;
		}
	while (p < cellCount);
	p = 0;
	int cellRow = 0;
	int cellX = 0;
	int cellY = 0;
	// Cells that don't fit wholly in the applet go to the end of the list
	do
		{
		cellRow = 0;
		do
			{
			cellX = cellWidth*p;
			cellY = cellHeight*cellRow;
			if (cellX + cellWidth > bounds().width || cellY + cellHeight > bounds().height || itemPos >= cellCount)  
				{
				cellBounds[lastItem] = new Rectangle(cellX,cellY,cellWidth,cellHeight);
				lastItem -= 1;
				}
			else
				{
				cellBounds[itemPos] = new Rectangle(cellX,cellY,cellWidth,cellHeight);
				itemPos += 1;
				}
			cellRow += 1;
			}
		while (cellRow < gridRows);
		p += 1;
		}
	while (p < gridCols);
	loaded = true;
	try
		{
		drawGrid();
		if (gridImage == null) drawGrid();
		if (gridImage == null) 
			{  
			errorCode = 8; 
			state = 1;
			return;
			}
		}
	catch (Exception ex) 
		{  
		errorCode = 8; 
		state = 1;
		return;
		}
	try
		{
		// Waits until 7 seconds after the banner started; a negative delay throws and is
		// swallowed, so no wait happens when loading took longer.
		Thread.sleep(7000+startTime-System.currentTimeMillis());
		}
	catch (Exception ex) {}
	scrollBanner(getGraphics(), mes, false);
	ready = true;
	state = 0;
	if (startCell >= 0 && startCell < rowCount)
		{
		openLinks(startCell);
		}
	repaint();
}

/**
 * One animation tick: advances every cell not done, then sleeps the rest of sleepMillis; a
 * negative sleep throws and is ignored.
 */
private synchronized void updateCells()
{
int i,k;
long onTime;
onTime = System.currentTimeMillis();
i = 0;
try
	{
	onTime = System.currentTimeMillis();
	do
		{
		if (!cellDone[i])
			{
			updateCell(i);
			}
		// Fix stuck cells by re-highlighting over 10 seconds as a last resort...
		if (onTime - lastTime > 10000+i*1000/cellCount && cellDone[i] && cellCount < 101)
			{
			if (i == cellCount - 1) lastTime = onTime;
			cellDone[i] = false;
			cellProgress[i] = frameCount - 1;
			}
		i++;
		}
	while (i < cellCount);
	k = (int) (System.currentTimeMillis() - onTime);
	try
		{
		Thread.sleep(sleepMillis - k);
		}
	catch (Exception e) {}
	}
catch(Exception e){}
}

/**
 * Paints the background and each cell's inactive face and label in colors[0] into gridImage.
 */
private void drawGrid()
{
bufferGraphics.setColor(colors[3]);
bufferGraphics.fillRect(0,0,bounds().width,bounds().height);
for (int c = 0; c < cellCount; c++)
	{
	// Draw each cell's inactive image and label, clipped to the cell
	Rectangle r = cellBounds[c];
	bufferGraphics.clipRect(r.x, r.y, r.width, r.height);
	bufferGraphics.drawImage(stateImages[0],r.x,r.y,null);
	drawCellText(bufferGraphics,c,r, colors[0]);
	// clipRect only narrows the clip, so a fresh Graphics clears it before the next cell.
	bufferGraphics = gridImage.getGraphics();
	}
}

public mgafree()
{
// Index positions here are the ones getStringParam and getIntParam are called with; index 13 is
// the image name prefix.
paramNames = new String[]{"escapepage", "copyright", "textcol", "bgcolour", "textfont", "textsize", "textstyle", "transition-frames", "transition-inspeed", "transition-outspeed", "transition-time", "m", "dummy", "image", "columns", "encoding"};
}

public void paint(Graphics g)
{
int i;
g.setColor(colors[3]);
g.fillRect(0,0,bounds().width,bounds().height);
if (!loaded) 
	{
	// Before loading finishes, the banner is tiled down the applet every 150 pixels.
	if (bannerImage != null)
		{
		for (i = 0; i < bounds().height; i+=150)
			g.drawImage(bannerImage,0,i,null);
		}
	return;
	}
if (state == 0 && loaded && gridImage != null) 
	{
	g.drawImage(gridImage,0,0,null);
	 }
System.gc();
}

public void run()
{
Graphics g;
g=getGraphics();
g.setColor(colors[3]);
g.fillRect(0,0,bounds().width,bounds().height);
try
	{
	// initMessages is retried once if it throws.
	initMessages();
	}
catch (Exception ex)
	{
	try
		{
		initMessages();
		}
	catch (Exception e) 
		{
		errorCode = 0; 
		System.out.println(e.toString());
		state = 1;
		}
	}
// On failure, the code is shown in red at the top left when there is no escape page or the code is
// below 10; the browser then goes to the escape page if one exists.
if ((state > 0) && (escapeUrl == null || errorCode < 10))
{
	g.setColor(Color.red);
	g.drawString("E"+String.valueOf(errorCode),0,12);
	loaded = false;
	if (escapeUrl != null)
		{
		getAppletContext().showDocument(escapeUrl, "_self");
		}
	stop();
}	
else
	{
	System.gc();
	// Backdating lastTime makes the first idle refresh come about 5 seconds after start.
	lastTime = System.currentTimeMillis() - 5000;
	while (loaded)
		{
		updateCells();
		}
	}
}

/**
 * Draws three centred lines letter by letter into bannerImage and tiles it over the screen every
 * frame. Letters are offset 50 units apart, so later letters arrive first when sliding in and
 * leave first when sliding out to the right. shift grows by the average frame time, at least 4,
 * plus 1, until 2500. Lines are limited to 200 letters.
 */
private void scrollBanner(Graphics g, String[] lines, boolean slideIn)
{
int i, j, k, m, n, bannerHeight, shift, timeSpent, acc;
long startTime;
float h;
int[] lineLengths;
int lineCount = 3;
int[] lineX = new int[lineCount];
int[][] letterX = new int [lineCount][200];
Color[][] letterColors = new Color[lineCount][200];
String[][] letters = new String[lineCount][200];
Font[] fonts = new Font[lineCount];
m = bounds().width;
n = bounds().height;
bannerHeight = Math.min(150,n);
fonts[0] = new Font("TimesRoman",Font.BOLD|Font.ITALIC,12);
fonts[1] = new Font("TimesRoman",Font.BOLD,24);
fonts[2] = new Font("TimesRoman",Font.BOLD|Font.ITALIC,12);
lineLengths = new int[lineCount];
i = 0;
do
	{
	j = 0;
	acc = 0;
	lineLengths[i] = lines[i].length();
	g.setFont(fonts[i]); 
	FontMetrics fm = g.getFontMetrics();
	// Line up the three strings in the centre first...
	lineX[i] = (m - fm.stringWidth(lines[i]))/2;
	do
		{
		letters[i][j] = lines[i].substring(j,j+1);
		letterX[i][j] = acc;
		acc += fm.stringWidth(lines[i].substring(j,j+1));
		// Hue follows the letter's position: the middle line cycles three times and the last is
		// shifted by -0.1, wrapped into 0..1.
		h = (float) j / (float) lineLengths[i];
		if (i == 1) h = h * 3;
		if (i == 2) h = h * 1.2f - 0.1f;
		while (h >= 1.0) 
			{
			h -= 1.0f;
			}
		letterColors[i][j] = Color.getHSBColor(h,1.0f,1.0f);
		j += 1;
		}
	while (j<lineLengths[i]);
	i++;
	}
while (i<lineCount);
bannerImage = this.createImage(m,bannerHeight);
Graphics bannerGraphics;
bannerGraphics = bannerImage.getGraphics();
i=0;
timeSpent=0;
shift=0;
do
	{
	startTime = System.currentTimeMillis();
	bannerGraphics.setColor(Color.black);
	bannerGraphics.fillRect(0,0,m,bannerHeight);
	j = 0;
	do
		{
		bannerGraphics.setFont(fonts[j]);
		n = 0;
		// Fixed baselines for the three fonts.
		if (j == 0) n = 11;
		if (j == 1) n = 34;
		if (j == 2) n = 46;
		k = 0;
		do
			{
			// Each letter slides in from the left, or out to the right
			m = shift - (lineLengths[j] - k)*50;
			// Sliding in, a letter stops at its final position; sliding out, it stays there until
			// its offset plus the applet width passes it.
			if (slideIn) m = Math.min(letterX[j][k],m);
			else m = Math.max(letterX[j][k],m + bounds().width);
			bannerGraphics.setColor(letterColors[j][k]);
			bannerGraphics.drawString(letters[j][k],lineX[j]+m,n);
			k++;
			}
		while (k<lineLengths[j]);
		j++;
		}
	while (j<3);
	m = bounds().width;
	n = bounds().height;
	for (j =0; j<n; j+=150)
		{
		g.drawImage(bannerImage,0,j,null);
		}
	i++;
	timeSpent += System.currentTimeMillis() - startTime;
	// Advance by the average frame time so far, at least 4
	shift += Math.max(timeSpent/i,4);
	shift++;
	}
while (shift < 2500);
}

public void start()
{
// A thread is created only when none is running; stop clears it so start can launch another.
if (thread == null)
	{
	thread = new Thread(this);
	thread.start();
	}
}

public synchronized void stop()
{
if (thread != null)
	{
	thread.stop();
	thread = null;
	}
}

public void update(Graphics g)
{
// Paints into a fresh offscreen image and copies it, skipping the default clear before paint.
offscreen = createImage(size().width,size().height);
offGraphics = offscreen.getGraphics();
paint(offGraphics);
g.drawImage(offscreen,0,0,null);
}

/**
 * Moves cellProgress one step toward the target of its state and draws the cell directly to the
 * screen.
 */
private void updateCell(int c)
{
if (c < 0) return;
if (c >= cellCount) return;
int k;
int st = cellState[c];
k = (int) cellProgress[c];  // current frame index
double v;
v = cellProgress[c];
// Inactive cells fade down by fadeOutStep to 0; active cells fade up by fadeInStep to frameCount.
if (k > 0 && st==0)
	{
	v = v - fadeOutStep;
	cellProgress[c] = Math.max(v,0);
	}
if (k < frameCount && st==1)
	{
	v = v + fadeInStep;
	cellProgress[c] = Math.min(v,frameCount);
	}
// The target frame is st*frameCount: 0 for inactive, frameCount for active, and never reached for
// pressed, which keeps redrawing every tick. With 20 frames and step 10, progress goes 0, 10, 20,
// then is done and set to 19 so a later fade-out starts from the last frame.
if (k == st*frameCount)
	{
	cellDone[c] = true;
	if (st > 0) cellProgress[c] = frameCount - 1;
	else cellProgress[c] = 0.0;
	}
if (cellDone[c] || st == 2 || k >= frameCount)
	{
	// Text colour index follows the state, except pressed, which uses colors[4].
	if (st == 2) k = 4;
	else k = st;
	// Animation is complete or not required if pressed...
	cellGraphics.drawImage(stateImages[st],0,0,null);
	drawCellText(cellGraphics,c,cellRect,colors[k]);
	}
else  // Use the transition frames...
	{
	cellGraphics.drawImage(frameImages[k],0,0,null);
	drawCellText(cellGraphics,c,cellRect,frameColors[k]);
	}
getGraphics().drawImage(cellImage,cellBounds[c].x,cellBounds[c].y,null);
}
}
