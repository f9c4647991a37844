/*
 * Shows a grid of menu cells, one per item read from a text file next to the code, and animates
 * each cell between a normal and a highlighted look using page-peel frames rendered in advance.
 * start() launches a thread whose run() calls startup(): it scrolls a banner, checks the signature
 * parameter, a checksum over the fixed messages, the applet size and the code base address, then
 * loadMenu() parses labels, actions and status text, loadImages() builds the cell images and
 * transition frames, and the cell rectangles are laid out. The thread then loops on updateCells(),
 * which moves each active cell's frame position and draws it straight to the screen. handleEvent()
 * only sets the target states in cellStates and marks cells active in cellIdle, and the loop reads
 * those arrays.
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

public class mgefree extends Applet implements Runnable { 
    
    /**
     * escapePage is the page shown when loading fails; documentBase resolves menu links and
     * codeBase resolves the menu file and images.
     */
    private URL escapePage,documentBase,codeBase;
    /**
     * cellWidth and cellHeight start with defaults that loadImages replaces; startIndex stays -1
     * unless a menu action asks to open at start.
     */
    private int transitionType,frameCount,frameDelay,inSpeed,errorCode,rows,columns,columnsParam,startIndex=-1,cellWidth=100,cellHeight=20,cellCount;
    /**
     * Lookup tables filled by initTables (arc functions scaled by 1000, sine and cosine scaled by
     * 200) and used only while blendTransition renders frames.
     */
    private int[] asinTable,acosTable,sinTable,cosTable;
    private double outSpeed;
    /**
     * Index 0 is normal text, 1 highlighted text, 3 background and 4 pressed text; updateCell
     * picks colors[state] but maps state 2 to index 4.
     */
    private Color colors[]=new Color[5];
    private String menuFile,cellStatus[],cellLabels[],cellActions[],messages[],signature,paramNames[],imagePaths[]=new String[4],unusedText,defaultTarget="_top",encoding;
    private Font font=null;
    private Rectangle cellRects[];
    private Graphics offscreenGraphics,gridGraphics,cellGraphics;
    /**
     * cellImages holds the normal (0), highlighted (1) and pressed (2) looks; transitionFrames
     * holds frameCount images that run from normal toward highlighted as the index grows.
     */
    private Image offscreenImage,bannerImage,gridImage,cellImage,transitionFrames[],cellImages[]=new Image[3];
    private long lastInputTime;
    /**
     * cellStates holds each cell's target state: 0 normal, 1 highlighted, 2 pressed.
     */
    private int[]   cellStates;
    /**
     * Fractional frame positions from 0 to frameCount, so a fractional outSpeed can slow the fade
     * back.
     */
    private double[]  cellPositions;
    /**
     * selectedCell is -1 when no cell is under the pointer; itemCount counts parsed menu items,
     * which can be fewer than the cells.
     */
    private int   selectedCell=-1,itemCount,parseIndex;
    private Color transitionColors[];
    private Rectangle cellBounds;
    private Thread thread;
    /**
     * cellIdle[i] true means the cell has reached its target and updateCells skips it; pulsing
     * records which half of the idle pulse is running.
     */
    private boolean running,stopped,interactive,pulsing,mouseDown,pulseEnabled=true,cellIdle[];
    private int loadState; //0=running,1=failed,2=loading
    public void destroy() {}
       
    /**
     * Parameter names are looked up by index in getIntParam and getStringParam; slot 12 is
     * rewritten in init to build numbered names from slots 2 and 13.
     */
    public mgefree(){
        paramNames=new String[]{"escapepage","copyright","textcol","bgcolour","textfont","textsize","textstyle","transition-frames",
                                "transition-inspeed","transition-outspeed","transition-time",
                                "m","dummy","image","transition-type","columns","pulse","encoding"};       
    }
       
    /**
     * Before loading finishes the banner image is tiled every 150 pixels, the same spacing
     * scrollBanner uses; afterwards the prebuilt grid image is copied.
     */
    public void paint(Graphics g) {
        g.setColor(colors[3]);
        //Fill background
        g.fillRect(0,0,bounds().width,bounds().height); 
        if(!running){
            if(bannerImage==null) return;
            for(int i=0;i<bounds().height;i+=150) g.drawImage(bannerImage,0,i,null);
            return;
        }
        if(loadState==0 && running && gridImage!=null) g.drawImage(gridImage,0,0,null);
        System.gc();
    }
    
    /**
     * Chooses cell size and grid shape, builds the three cell looks and renders frameCount peel
     * frames plus matching text colours. It returns false on interruption or an image error with
     * no escape page; startup then calls it once more.
     */
    private boolean loadImages(){
        System.gc();
        int i,ind=0,squareSize=0,sampleWidth=0;
        int pixels[][]=new int[3][];
        Image images[]=new Image[4];
        double peel=0,d=0;
        MediaTracker tracker=new MediaTracker(this);
        i=0;
        do{
            // Slots 0 to 3 hold the "images" strip and the separate images "image0" to "image2"; a
            // slot that fails to start loading is dropped.
            if(imagePaths[i]!=null){
                try{
                    images[i]=getImage(codeBase,imagePaths[i]);
                    tracker.addImage(images[i],i);
                } catch(Exception e){
                    imagePaths[i]=null;
                }
            }
        }while(++i<4);
        try{tracker.waitForAll();}
        catch(InterruptedException e){ errorCode=1; return false;}
        for(i=0;i<4;i++){
            // A broken image is ignored when an escape page exists; otherwise loading fails with
            // errorCode 20 plus the slot.
            if(tracker.isErrorID(i)){
                if(escapePage!=null) imagePaths[i]=null;
                else {errorCode=20+i; return false;}
            }
        }
        int imageMode=0;
        if(imagePaths[0]!=null && images[0]!=null) imageMode=1;
        // The separate images win over the strip when both are given, because this test runs
        // second.
        if(imagePaths[1]!=null && images[1]!=null) imageMode=2;
        int gap=0;
        int wide=bounds().width;
        int tall=bounds().height;
        if(imageMode>0){
            sampleWidth=images[imageMode-1].getWidth(null);
            if(imageMode==1){
                int imageHeight=images[0].getHeight(null);
                // The strip stacks three looks with optional one-pixel gaps. Height 62 gives
                // (62-2)/3=20 and 20*3=60, so gaps are used; height 60 gives 19, 57 is not 58, so
                // the height becomes 20 with no gaps.
                cellHeight=(imageHeight-2)/3; gap=1;
                if(cellHeight*3!=imageHeight-2){ cellHeight=imageHeight/3;gap=0;}
            }
            else cellHeight=images[1].getHeight(null);
            sampleWidth=Math.max(1,sampleWidth);
            cellHeight=Math.max(1,cellHeight);
            // Columns and rows come from how many sample-sized cells fit; the partial column or
            // row is added further down.
            columns = wide/sampleWidth;
            rows = tall/cellHeight;
        }
        else if(columnsParam>0){
            columns=columnsParam;
            rows=itemCount/columnsParam;
            if(rows*columns<itemCount) rows++;
            sampleWidth=wide/columns;
            cellHeight=tall/rows;
        } else {
            // Aims for square cells of equal area per item. Example 400x100 with 10 items: side
            // 63, so 6 columns and 1 row; 6<10, wider=7 and taller=12, so rows becomes 2 and
            // columns shrink while 2*(columns-1)>=10, ending at 5x2 with 80x50 cells. Zero items
            // makes this divide by zero, and the exception ends in errorCode 7 in startup.
            squareSize = Math.max(1,(int)Math.sqrt((wide*tall)/itemCount));
            columns = Math.max(1,wide/squareSize);
            rows = Math.max(1,tall/squareSize);
            if(rows*columns<itemCount){
                int wider=rows*(columns+1);
                int taller=(rows+1)*columns;
                if(wider>=itemCount && (wider<=taller || taller<itemCount)) columns++;
                else if(taller>=itemCount && (taller<wider||wider<itemCount)){ rows++; 
                    while(rows*(columns-1)>=itemCount) columns--;
                }
                else { columns++; rows++;}
            }
            sampleWidth=wide/columns;
            cellHeight=tall/rows;
            // With a single row the width is split evenly among the items.
            if(rows==1){ sampleWidth=wide/itemCount;columns=wide/sampleWidth;}
        }
        // Adds a partial column or row to cover leftover pixels, e.g. width 410 with 80-pixel
        // cells gives 6 columns instead of 5; startup puts such partial cells at the end of
        // cellRects.
        if(sampleWidth*columns<wide) columns++;
        if(rows*cellHeight<tall) rows++;
        cellWidth=sampleWidth;
        
        cellCount=rows*columns;
        cellBounds=new Rectangle(0,0,sampleWidth,cellHeight);
        cellImage=createImage(sampleWidth,cellHeight);
        cellGraphics=cellImage.getGraphics();
        gridImage=createImage(wide,tall);
        gridGraphics=gridImage.getGraphics();
        for(i=0;i<3;pixels[i++]=new int[sampleWidth*cellHeight]);
        if(imageMode>0){
            int stateOrder[]=new int[3];
            int pixelCount=sampleWidth*cellHeight;

            // Maps source order to look index: the first band or image is normal, the second
            // pressed and the third highlighted.
            stateOrder[0]=0;  stateOrder[1]=2;  stateOrder[2]=1;
            i=0;
            do{
                // Prefilled with opaque black so any area the grab cannot fill stays black.
                for(int ii=0;ii<pixelCount;ii++) pixels[stateOrder[i]][ii]=0xff000000;
                try{
                    PixelGrabber pg=new PixelGrabber(images[imageMode==1?0:i+1],0,imageMode==1?(cellHeight+gap)*i:0,sampleWidth,cellHeight,pixels[stateOrder[i]],0,sampleWidth);
                    pg.grabPixels();
                }catch(Throwable e){}
                cellImages[stateOrder[i]]=createImage(new MemoryImageSource(sampleWidth,cellHeight,pixels[stateOrder[i]],0,sampleWidth)); 
             }while(++i<3);
        }else{
            // No images given, so looks are generated from the angle around the cell centre.
            int blue=0;
            int red=0,green=0;
            for(ind=0;ind<sampleWidth;ind++){
                for(int ii=0;ii<cellHeight;ii++){
                    try{
                        i=ii*sampleWidth+ind;
                        // Five sine lobes around the centre, d from -100 to 100; d=100 gives red
                        // 240, green 225 and blue 118, and d=-100 gives 200, 175 and 62.
                        d=100*Math.sin(5*Math.atan2(((cellHeight/2)-ii),((sampleWidth/2)-ind)));
                        red=220+(int)d*20/100;
                        green=200+(int)d*25/100;
                        blue=90+(int)d*28/100;
                        pixels[0][i]=0xff000000 | red<<16 | green<<8 | blue;
    
                        // The highlighted look uses 5*cellHeight+1 lobes, giving finer rays with
                        // the same colour range.
                        d=100*Math.sin((5*cellHeight+1)*Math.atan2(((cellHeight/2)-ii),((sampleWidth/2)-ind)));
                        red=220+(int)d*20/100;
                        green=200+(int)d*25/100;
                        blue=90+(int)d*28/100;
                        pixels[1][i]=0xff000000 | red<<16 | green<<8 | blue;
                     
                        // The pressed look keeps the highlighted red, divides its green by 3 and
                        // drops blue.
                        pixels[2][i]=0xff000000 | (pixels[1][i]>>16&0xff)<<16 | ((pixels[1][i]>>8&0xff)/3)<<8;
                    } catch(Exception e){}
                   }
            }
    
            for(ind=0;ind<3;ind++) cellImages[ind]=createImage(new MemoryImageSource(sampleWidth,cellHeight,pixels[ind],0,sampleWidth));
        }
        //Start generating transition frames
        transitionFrames=new Image[frameCount];
        transitionColors=new Color[frameCount];
    
        initTables();
    
        System.gc();
        int xx,yy,ww,hh;
        i=0;
        do{
            // Starts as a fresh buffer so quadrant modes 4 and 9 fill it piece by piece.
            int thisArea[]=new int[cellWidth*cellHeight];
            // peel falls from 100 toward 0 in integer steps: with 30 frames, frame 0 gives 100 and
            // frame 29 gives 3.
            peel=100*(frameCount-i)/frameCount;
            // Modes 0 to 3 peel the normal look away from one corner; 5 to 8 grow the highlighted
            // look with the inverse fraction. Either way frame 0 is mostly normal and the last
            // frame mostly highlighted.
            if(transitionType<4) thisArea=blendTransition(pixels[0],pixels[1],(int)peel,sampleWidth,cellHeight,transitionType);
            if(transitionType>4 && transitionType<9) thisArea=blendTransition(pixels[1],pixels[0],100-(int)peel,sampleWidth,cellHeight,transitionType-5);
    
            // Types 4 and 9 split the cell into four quadrants. Each quadrant is peeled from the
            // corner touching the cell centre (quadrant n uses mode n). Example: width 101,
            // height 21 gives xx=50, ww=51, yy=10, hh=11.
            if(transitionType==4 || transitionType==9){
                int quadrant=0;
                do{
                    xx=sampleWidth/2;
                    ww=sampleWidth-xx;
                    yy=cellHeight/2;
                    hh=cellHeight-yy;
                    int posx=0;
                    int widx=xx;
                    int heix=yy;
                    if(quadrant==2){posx=xx;widx=ww;heix=yy;}
                    if(quadrant==3){posx=sampleWidth*yy;widx=xx;heix=hh;}
                    if(quadrant==0){posx=sampleWidth*yy+xx;widx=ww;heix=hh;}
                    // The buffers cover each quadrant, since width and height never exceed xx+1
                    // and yy+1.
                    int offQuadrant[]=new int[(xx+1)*(yy+1)];
                    int onQuadrant[]=new int[(xx+1)*(yy+1)];
                    int peeled[]=new int[(xx+1)*(yy+1)];
                    // Copies the quadrant rows out of both looks into packed buffers of row length
                    // widx.
                    for(int row=0;row<heix;row++){
                        System.arraycopy(pixels[0],row*sampleWidth+posx,offQuadrant,row*widx,widx);
                        System.arraycopy(pixels[1],row*sampleWidth+posx,onQuadrant,row*widx,widx);
                    }
                    if(transitionType==4) peeled=blendTransition(offQuadrant,onQuadrant,(int)peel,widx,heix,quadrant);
                    else                  peeled=blendTransition(onQuadrant,offQuadrant,100-(int)peel,widx,heix,quadrant);
                    // Writes the peeled quadrant back at its place in the whole cell.
                    for(int row=0;row<heix;row++){
                        System.arraycopy(peeled,row*widx,thisArea,row*sampleWidth+posx,widx);
                    }
                }while(++quadrant<4);
            }
            transitionFrames[i]=createImage(new MemoryImageSource(sampleWidth,cellHeight,thisArea,0,sampleWidth));
        }while(++i<frameCount);
        // Text colour moves linearly from colors[0] to colors[1]: red 0 to 32 over 30 frames gives
        // 16 at frame 15.
        int cr1=colors[0].getRed(), cg1=colors[0].getGreen(), cb1=colors[0].getBlue();
        int cr2=colors[1].getRed(), cg2=colors[1].getGreen(), cb2=colors[1].getBlue();
        for(i=0;i<frameCount;i++){
           int cr3=cr1+(cr2-cr1)*i/(frameCount);
           int cg3=cg1+(cg2-cg1)*i/(frameCount);
           int cb3=cb1+(cb2-cb1)*i/(frameCount);
           transitionColors[i]=new Color(0xff000000 | cr3<<16 | cg3<<8 | cb3);
        }
        // The full tables are replaced once all frames exist; every blendTransition call happens
        // earlier in this method, and a retry rebuilds the tables through initTables.
        sinTable=new int[2];
        acosTable=new int[2];
        cosTable=new int[2];
        asinTable=new int[2];
        System.gc();
        return true;
    }
    
    private int[] blendTransition(int[] image1,int[] image2,int frameNum,int width,int height,int mode){//Renders one frame of the corner peel from image1 to image2
        // The fold is the line i+j=hypo after mirroring i and j toward the chosen corner. Beyond
        // it image2 shows; well inside it image1 shows; within maxDist of it the curled band shows
        // image2 read from a reflected index and shaded from the tables.
        int pixelCount=cellWidth*cellHeight;
        int result[] = new int[pixelCount];
        double proportion=0.75;
        // With height 20, width 100 and frameNum 50, maxDist=min(10,10)*0.75=7.5,
        // hypo=(int)(127.5)*50/100=63 and hx=(int)(PI*7.5)=23.
        double maxDist=Math.min(height/2,height*frameNum/100)*proportion;
        int hypo=(int)((width+height)+maxDist)*frameNum/100;
        int hx=(int)(Math.PI*maxDist);
        int q5=-1;
        double angle,angle2;
        int i,j,k,dist2=0;
        int q4=0,lowIndex=0;
        for(i=0;i<width;i++){
            for(j=0;j<height;j++){
                int indx;
                // Mirroring picks the peel corner: mode 0 starts top-left, 1 bottom-right, 2
                // bottom-left and 3 top-right.
                if(mode!=0&&mode!=3) indx=(height-1-j)*width; else indx=j*width;
                if(mode!=0&&mode!=2) indx=indx+width-1-i; else indx=indx+i;
                int resultColour=0;
                lowIndex=0;
                // n marks the case: 0 near the fold, 1 beyond it, 2 the triangle beyond the fold
                // inside the hypo square; later 3 and 6 are shaded curl pixels, 4 falls back to
                // the same pixel and 5 keeps image1.
                int n=(i+j<=hypo)?0:1;
                if(i<=hypo && j<=hypo && i+j>hypo) n=2;
                if(n==0){
                    try{
                        q4=0;
                        // k scales the distance behind the fold into 0..999; pixels with k outside
                        // that range keep image1.
                        k=((int)((hypo-i-j)*999/maxDist));
                        angle=0; angle2=0; dist2=0;
                        if(k<1000&&k>=0){
                            angle=acosTable[k];
                            try{
                              resultColour=sinTable[(int)(angle/Math.PI)];
                            }catch(Exception e){}
                            // At the fold k is 0, acosTable gives 1570, the shade index is
                            // 1570/PI=499 with value about 199, and dist2=(int)(7.5*3.14)/2=11 in
                            // the example above.
                            dist2=((int)(maxDist*(angle+1570.7963267948965)/1000-(hypo-i-j)))/2;
                            if(mode!=0 &&mode!=3) lowIndex=(height-1-j+dist2)*width;else lowIndex=(j-dist2)*width;
                            if(mode!=0 &&mode!=2) lowIndex=lowIndex+width-1-i+dist2;else lowIndex=lowIndex+i-dist2;
                            // When the reflected pixel lies outside the image, a second sample
                            // based on asin is tried and drawn darkened.
                            if(!(j>=dist2&&i>=dist2&&lowIndex>=0&&lowIndex<=height*width-1))q4=1;
                            n=3;if(dist2==0)n=5;
                        }
                        if(k<1000&&k>=0&&q4==1){
                            angle2=asinTable[k];
                            try{
                                resultColour=cosTable[(int)(angle2/Math.PI)];
                            }catch(Exception e){}
                            dist2=(int)(maxDist*angle2/1000)-(hypo-i-j)+1;
                            if(mode!=0 &&mode!=3) lowIndex=(height-1-j+dist2)*width;else lowIndex=(j-dist2)*width;
                            if(mode!=0 &&mode!=2) lowIndex=lowIndex+width-1-i+dist2;else lowIndex=lowIndex+i-dist2;
                            n=6;
                        }
                        if(j<dist2||i<dist2||lowIndex<0||lowIndex>height*width-1) n=5;
                    } catch(Exception exc){n=5;}
                }
                // The triangle past the fold shows image2 shifted by half of hx; n=4 falls back to
                // the same pixel when that shift leaves the image.
                if(n==2){
                   int col;
                   if(mode!=0 &&mode!=2) col=width-1-hypo+j+(int)(hx/2);
                      else col=hypo-j-(int)(hx/2);
                   if(mode!=0 &&mode!=3) lowIndex=i+height-1-hypo+(int)(hx/2);
                      else lowIndex=hypo-i-(int)(hx/2);
                   lowIndex=col+lowIndex*width;
                   if(hypo-i-(int)(hx/2)<0||hypo-j-(int)(hx/2)<0||lowIndex<0||lowIndex>(height)*width-1) n=4;
                }
                try{
                if(n==4||n==1){ result[indx]=image2[indx];}
                else if(n==2){ result[indx]=image2[lowIndex];}
                else if(n==3||n==6){
                    // Each channel is lightened (n=3) or darkened (n=6) by 200 minus the table
                    // value, clamped to 0..255; a value of 199 changes it by 1.
                    int q=image2[lowIndex],rx=q>>16&0xff,r2=q>>8&0xff,r3=q&0xff,q2=0,nb=200;
                    if(n==3){q2=Math.min(255,rx+(nb-resultColour)); q4=Math.min(255,r3+(nb-resultColour)); q5=Math.min(255,r2+(nb-resultColour));}
                    else{ q2=Math.max(0,rx-(nb-resultColour)); q4=Math.max(0,r3-(nb-resultColour)); q5=Math.max(0,r2-(nb-resultColour));}
                    result[indx]=0xff000000 | q2<<16 | q5<<8 | q4;
                } else result[indx]=image1[indx];
                } catch(Exception exc){}
            }
        }
        return result;
    }
    
    /**
     * Builds 1000-entry tables: asin and acos of i/1000 scaled by 1000 (0..1570), sine and cosine
     * of i*PI/1000 scaled by 200. For i=500 these are 523, 1047, 200 and 0.
     */
    private void initTables(){
        int i;
        int lim=1000;
        double l2=(double)lim;
        asinTable=new int[lim];
        acosTable=new int[lim];
        sinTable=new int[lim];
        cosTable=new int[lim];
        i=0;
        do{
            double lx=((double)i)/l2;
            asinTable[i]=(int)(l2*Math.asin(lx));
            acosTable[i]=(int)(l2*Math.acos(lx));
            lx=((double)i*Math.PI)/l2;
            sinTable[i]=(int)(200*Math.sin(lx));
            cosTable[i]=(int)(200*Math.cos(lx));
            i++;
        }while(i<lim);	
    }
    
    /**
     * Synchronized one tick of animation: advances every active cell, may start or end the idle
     * pulse, then sleeps out the rest of frameDelay.
     */
    private synchronized void updateCells() {
        try{
            long moment=System.currentTimeMillis();
            for(int i=0;i<cellCount;i++) {
                if(!cellIdle[i]) updateCell(i);
                // After 10 seconds without pointer movement, on grids of at most 100 cells with
                // pulse on, each idle cell starts toward highlighted; the last cell sets pulsing
                // and resets the timer.
                if(moment-lastInputTime>10000 && cellIdle[i] && cellCount<101 && !pulsing && pulseEnabled){
                   if(i==cellCount-1){ lastInputTime=moment;pulsing=true;}
                   cellIdle[i]=false;
                   cellStates[i]=1;
                   cellPositions[i]=1; // start the pulse from the first frame
                }
                // While pulsing, each cell that has finished fades back from its last frame; the
                // last cell clears pulsing, so the cycle repeats about every 10 seconds.
                if(cellIdle[i] && cellCount<101 && pulsing && pulseEnabled){
                   if(i==cellCount-1){ lastInputTime=moment;pulsing=false;}
                   cellIdle[i]=false;
                   cellStates[i]=0;
                   cellPositions[i]=frameCount-1; // fade back from the last frame
                }
            }
            long delay=(System.currentTimeMillis()-moment);
            try {
                // If drawing took longer than frameDelay, the negative sleep throws and is
                // ignored, so the next tick starts at once.
                Thread.sleep( frameDelay-delay);
            } catch(Exception e){}
        } catch(Exception e){}
    }
    
    /**
     * Draws every cell in its normal look and colors[0] text into the grid image that paint
     * copies.
     */
    private void drawAllCells(){
        // Fill background
        gridGraphics.setColor(colors[3]);
        gridGraphics.fillRect(0,0,bounds().width,bounds().height); 
        Rectangle r;
        int i=0;
        do{
            r=cellRects[i];
            gridGraphics.clipRect(r.x,r.y,r.width,r.height);
            gridGraphics.drawImage(cellImages[0],r.x,r.y,null);
            drawCellLabel(gridGraphics,i,r,colors[0]);
            // clipRect only narrows the clip, so a new Graphics is taken after each cell to reset
            // it.
            gridGraphics=gridImage.getGraphics();
            i++;
        }while(i<cellCount);
    }
    
    public void init() {
        // Builds "textcol1" to "textcol3". Hex values are not range-checked, and Color(int)
        // ignores the top byte, so the 0xff000000 defaults give black.
        paramNames[12]=paramNames[2]+"1";
        colors[0]=new Color(getIntParam(12,0,0,0xff000000,16));               //normal text
        paramNames[12]=paramNames[2]+"2";
        colors[1]=new Color(getIntParam(12,0,0,0x202000,16));                 //alt text
        paramNames[12]=paramNames[2]+"3";
        colors[4]=new Color(getIntParam(12,0,0,0xff000000,16));               //pressed text
        colors[3]=new Color(getIntParam(3,0,0,0,16));                         //background
        colors[2]=Color.yellow;
        // Style is clamped to 0..3 (default 1) and size to 6..32 (default 11).
        font=new Font(getStringParam(4,"Helvetica"),getIntParam(6,3,0,1,10),getIntParam(5,32,6,11,10));
        // Ranges from the calls: frames 10..100 (30), in-speed 1..frameCount (1), out-speed
        // 0.1..1.0 (0.3), delay 0..100 ms (20), type 0..9 (9), columns 0..50 where 0 means
        // automatic.
        frameCount=getIntParam(7,100,10,30,10);                                //transition-frames
        inSpeed=getIntParam(8,frameCount,1,1,10);                              //transition-inspeed
        outSpeed=getIntParam(9,10,1,3,10)/10.0;                                //transition-outspeed
        frameDelay=getIntParam(10,100,0,20,10);                                //transition-time
        transitionType=getIntParam(14,9,0,9,10);                               //transition-type
        columnsParam=getIntParam(15,50,0,0,10);                                //columns
        pulseEnabled=getStringParam(16,"on").equalsIgnoreCase("on");           //pulse
        encoding=getStringParam(17,null);                                      //label text encoding
        signature=getStringParam(1," ");                                       //copyright
        menuFile="menu.txt";
        try{
            documentBase=getDocumentBase();
            codeBase=getCodeBase();
            // Resolved against the document base; any failure leaves escapePage null, which
            // changes how load errors are handled in loadImages, loadMenu and run.
            escapePage=new URL(documentBase,getStringParam(0,null));           //escapepage
        } catch (Throwable e){ escapePage=null;}
        // Builds "images" for the strip, then "image0" to "image2" for the separate looks.
        paramNames[12]=paramNames[13]+"s";
        imagePaths[0]=getStringParam(12,null);                                 //image
        for(int i=0;i<3;i++){
           paramNames[12]=paramNames[13]+i;
           imagePaths[i+1]=getStringParam(12,null);                                //image
        }
    }
    
    private String getStringParam(int index, String deflt){
        String tmp=getParameter(paramNames[index]);
        return tmp!=null ? tmp : deflt;
    }
    
    /**
     * Clamps base-10 values only: with upper 9, lower 0 and default 9, "12" gives 9 and "x" gives
     * 9.
     */
    private int getIntParam(int index, int upper, int lower, int deflt,int base){
        int rc=deflt;
        try{
            String tmp=getParameter(paramNames[index]);
            if(tmp!=null) rc=Integer.parseInt(tmp,base);
            if(base==10) rc=Math.min(Math.max(rc,lower),upper);
        } catch(NumberFormatException e){
           rc=deflt;
        }
        return rc;
    }
    
    public boolean handleEvent(Event evt) {
        try{
    
            // A mouse-up with any modifier opens the information page in a new window before the
            // interactive check.
            if(evt.id==Event.MOUSE_UP && evt.modifiers>0){        //modified click (e.g. right button) opens the information page
                getAppletContext().showDocument(new URL(messages[3]),"_blank");
                return true;
            } if(!interactive) return true;
            int xpos=evt.x;
            int ypos=evt.y;
            int newCell=-1;
            // Leaving the applet returns all cells to normal and restarts the last selected cell
            // so it fades back.
            if(evt.id==Event.MOUSE_EXIT) {
                for(int i=0;i<cellCount;i++) cellStates[i]=0;
                if(selectedCell!=-1){cellIdle[selectedCell]=false;selectedCell=-1;}
            }
            // Partial cells can be hit too; the last matching rectangle wins.
            for(int i=0;i<cellCount;i++){
                if(cellRects[i].inside(xpos,ypos)) newCell=i;
            }
            int cell=newCell;
        
            if(cell>columns*rows || cell<0) return true;
            if(evt.id==Event.MOUSE_UP) {
                mouseDown=false;
                cellStates[cell]=1;
                selectedCell=cell;
                // Only cells that hold a menu item open links.
                if(cell<itemCount) openLink(cell);
            }
            if(evt.id==Event.MOUSE_DOWN) {
                mouseDown=true;
                cellStates[cell]=2;
                cellIdle[cell]=false;
                selectedCell=cell;
            }
            if(evt.id==Event.MOUSE_MOVE || evt.id==Event.MOUSE_DRAG) {
                lastInputTime=System.currentTimeMillis();
                // Moving within the same cell changes nothing; a drag counts only while the button
                // is held.
                if(cell==selectedCell) return true;
                if(!mouseDown && evt.id==Event.MOUSE_DRAG) return true;
                for(int i=0;i<cellCount;i++) cellStates[i]=0;
                if(evt.id==Event.MOUSE_DRAG){
                    cellStates[cell]=2;
                    // A dragged-into cell jumps to pressed; pressed cells keep redrawing their
                    // static look each tick until their state changes.
                    cellPositions[cell]=frameCount;//jump to the end of the transition
                }
                else cellStates[cell]=1;
                if(selectedCell!=-1)cellIdle[selectedCell]=false;
                cellIdle[cell]=false;
                if(cell<itemCount) showStatus(cellStatus[cell]);
                selectedCell=cell;
            }
            return true;
        } catch (Throwable e){return true;}
    }
    
    /**
     * Runs the whole load: banner, signature, checksum, size and address checks, menu, images,
     * cell layout and grid drawing. Each failure sets errorCode and loadState 1 and returns; run()
     * acts on them.
     */
    private void startup() {//Internal load sequence
        int i,len,modulo=9,sum=0,whole,xpos,ypos;
        messages=new String[modulo];
        messages[0]="Acme Button Makers Ltd. 1999 (www.x.example)";
        messages[1]="Magic Buttons v.3.1";
        messages[2]="\u00a9 Acme Button Makers Ltd.";
        messages[3]="http://www.x.example/free.htm";
        messages[4]=" Right-click for information ";
        messages[5]="          X.EXAMPLE          ";
        messages[6]="      Free applet from       ";
        messages[7]="\u00a9 X.EXAMPLE";
        messages[8]="Loading...";
        for(i=1;i<5;i++)System.out.println(messages[i]);
        long startTime=System.currentTimeMillis();
        String bannerLines[]=new String[3];
        bannerLines[0]=messages[6];
        bannerLines[1]=messages[5];
        bannerLines[2]=messages[4];
        scrollBanner(getGraphics(),bannerLines,true); //Scroll-on banner
        System.gc();
        running=false;
    
        sum=0;
        loadState=2;
        String joined="";
        for(i=0;i<modulo;i++) joined=joined+messages[i];
        len=joined.length();
        // Index-weighted character sum of all messages; any edit to their text changes it and
        // makes the check at 519 fail with errorCode 30.
        for(i=0;i<len;i++) sum+=(joined.charAt(i)*i);
    
        //Check signature tag contents are in correct form
        if(!signature.equalsIgnoreCase(messages[0])){
            errorCode=9;
            loadState=1;
            return;
        }
    
        //Check the message checksum
        if(sum!=1910237){
            errorCode=30;
            loadState=1;
            System.out.println("E30");
            return;
        }
    
        //Give up if the applet area is too small
        if(bounds().width<140 || bounds().height <50){
            errorCode=0;
            loadState=1;
            return;
        }
    
        //Refuse to run when the code base resolves to a private network address
    
        String address[]=new String[4];
    
        address[0]=codeBase.getProtocol().toString().toLowerCase();
        address[1]=codeBase.getHost().toString().toLowerCase();
        address[1]+=codeBase.getFile().toString().toLowerCase();
    
        try{
           // InetAddress.toString gives "name/address", so the text after the slash is the numeric
           // address; a lookup failure uses "..." which matches no prefix.
           address[2]=InetAddress.getByName(codeBase.getHost()).toString();
           address[3]=address[2].substring(address[2].indexOf("/")+1);
        } catch(Exception e){
           address[2]="unavailable";
           address[3]="...";
        }
    
        System.out.println(address[1]);
        System.out.println(address[2]);
        if(address[3].startsWith("10.") ||
           address[3].startsWith("172.") ||
           address[3].startsWith("192.168.")){
            errorCode=2; //"network_test"
            loadState=1;
            System.out.println("E2");
            return;
        }
    
        boolean res=false;
        try{
            // Each loader is tried twice; an exception escaping the menu loader sets errorCode 6.
            res=loadMenu();
            if(!res) res=loadMenu();
        } catch(Exception e){
            System.out.println(e);
            errorCode=6; //"load_Menu"
            loadState=1;
            return;
        }
    
        try{
            res=loadImages();
            if(!res) res=loadImages();
            if(!res) loadState=1;
            if(!res) return;
        } catch(Exception e){
            System.out.println(e);
            errorCode=7;
            loadState=1;
            return;
        }
    
        cellIdle =new boolean[cellCount];
        cellStates=new int[cellCount];
        cellPositions=new double[cellCount];
        cellRects=new Rectangle[cellCount];
    
        // Cells wholly inside the applet fill cellRects from the front, partial cells from the
        // back, so menu items land on whole cells first. Order runs down each column first: with 5
        // whole columns of 2 rows and a partial sixth, items use 0..9 and the partials are 11 and
        // 10.
        int partial=cellCount-1;
        whole=0;
    
        for(int c=0;c<cellCount;c++){
            cellIdle[c]=true;
            cellStates[c]=0;
            cellPositions[c]=0;
        }
    
        for(int column=0;column<columns;column++){
           for(int row=0;row<rows;row++){
                xpos=cellWidth*column;
                ypos=cellHeight*row;
                if((xpos+cellWidth<=bounds().width)&&
                   (ypos+cellHeight<=bounds().height)&&whole<cellCount){
                    cellRects[whole]=new Rectangle(xpos,ypos,cellWidth,cellHeight);
                    whole++; }
                else{cellRects[partial]=new Rectangle(xpos,ypos,cellWidth,cellHeight);partial--;}
            }
        }
        running=true;
        try{
            drawAllCells();
            if(gridImage==null) drawAllCells();
            if(gridImage==null){errorCode=8;loadState=1;return;}
        }catch(Exception e){errorCode=8;loadState=1;return;}
        // Keeps the banner up until 7 seconds after loading began; a negative sleep throws and is
        // ignored.
        try {Thread.sleep((7000+startTime)-System.currentTimeMillis());} catch(Exception e) {}
        scrollBanner(getGraphics(),bannerLines,false);
    
        interactive=true;
        loadState=0;
        // Opens the links of the item whose action was marked "start".
        if(startIndex>=0 && startIndex<itemCount) openLink(startIndex);
        repaint();
    }
    
    public void run(){
        // startup is tried once more if it throws; a second exception fails with errorCode 0.
        try{startup();}
        catch(Exception e){
            try{startup();}
            catch(Exception ex3){
                errorCode=0;
                System.out.println(ex3.toString());
                loadState=1;
            }
        }
        // On failure: with no escape page the banner is repainted, and with one the browser goes
        // there only for errorCode below 10; in both cases the thread is stopped.
        if(loadState>0 &&( escapePage==null || errorCode<10)){
            running=false;
            if(escapePage==null) repaint();
            else getAppletContext().showDocument(escapePage,"_self");
            stopped=true;
            stop();
            return;
        }
        System.gc();
        // Backdating the last input by 5 seconds makes the first idle pulse start about 5 seconds
        // after loading.
        lastInputTime=System.currentTimeMillis()-5000;
    
        while (running){
           updateCells();
        }
    }
    
    public void start() {
        if(thread == null){
            thread=new Thread(this);
            thread.start();
        }
    }
    
    public synchronized void stop() {
        if(thread!=null){
            thread.stop();
            thread=null;
        }
    }
    
    /**
     * Paints into a fresh off-screen image of the applet size and copies it in one drawImage, so
     * the background fill and the grid appear together.
     */
    public void update(Graphics g) {
        offscreenImage=createImage(size().width,size().height);
        offscreenGraphics=offscreenImage.getGraphics();
        paint(offscreenGraphics);
        g.drawImage(offscreenImage,0,0,null);
    }
    
  /**
   * Moves one cell toward its target and draws it. With 30 frames and in-speed 1 from position 0,
   * frames 0 to 29 show on successive ticks; at 30 the cell turns idle, parks at 29 and shows the
   * static highlighted look.
   */
  private void updateCell(int index){
    if(index<0 || index>=cellCount) return;
    int state=cellStates[index];
    int pos=(int)cellPositions[index];
    double newpos=cellPositions[index];
    // Fading back steps by outSpeed, so 0.3 needs about 97 ticks from frame 29 to 0.
    if(pos>0 && state==0){
      newpos=newpos-outSpeed;
      cellPositions[index]=Math.max(newpos,0);
      }
    if(pos<frameCount && state==1){
       newpos=newpos+inSpeed;
       cellPositions[index]=Math.min(newpos,frameCount);
    }
    // The target is 0 for normal and frameCount for highlighted; parking at frameCount-1 keeps a
    // later fade inside the frame array.
    if(pos==state*frameCount) {
       cellIdle[index]=true;
       if(state>0) cellPositions[index]=frameCount-1;
       else cellPositions[index]=0;
    }
    // Idle, pressed or finished cells show a static look; the rest show the current frame with the
    // matching interpolated text colour.
    if(cellIdle[index] || state==2 || pos>=frameCount) {
        cellGraphics.drawImage(cellImages[state], 0, 0, null);
        if(state==2) state=4;
        drawCellLabel(cellGraphics,index,cellBounds,colors[state] );
    }else{
       cellGraphics.drawImage(transitionFrames[pos],0,0,null);
       drawCellLabel(cellGraphics,index,cellBounds,transitionColors[pos]);
    }
    // Draws straight to the screen, bypassing paint and the grid image.
    getGraphics().drawImage(cellImage,cellRects[index].x,cellRects[index].y,null);
  }
  
    /**
     * Draws the text after "text:" (any case) up to the next ';', centred in r; "icon:x;Text:Home"
     * gives "Home", and cells without a menu item get no label.
     */
    private void drawCellLabel(Graphics g,int index,Rectangle r,Color color){
        if(index>=itemCount) return;
        String cellLabel=cellLabels[index];
    
        if(cellLabel!=null && cellLabel.length()>0){//Label has data
            int len=cellLabel.length();
            int textEnd=0;
            String labelText=null;
    
            int textPos=cellLabel.toLowerCase().indexOf("text:");
            if(textPos!=-1){
               textEnd=cellLabel.indexOf(";",textPos);
               if(textEnd==-1) textEnd=len;
               labelText=cellLabel.substring(textPos+5,textEnd);
            }
    
            if(labelText!=null){
                FontMetrics fm=g.getFontMetrics(font);
                int height=fm.getAscent();
                int width=fm.stringWidth(labelText);
                int x1=(r.width/2)-(width/2);
                int y1=(r.height/2)+(height/2);
                //Centre the text in the cell, nudged up slightly
                g.setFont(font);
                g.setColor(color);
                g.drawString(labelText,r.x+x1 ,r.y+y1-2);
            }
    
        }
    
    }
    
    /**
     * Each ';'-separated token starting with "link" is "link?address[,target]"; substring(5) skips
     * "link" and one separator. "link:page.htm,main" opens page.htm in frame main; with no target,
     * or a trailing comma, "_top" is used.
     */
    private void openLink(int cell){//Open every link given in the cell's action string
        URL address=null;
        String link=cellActions[cell],toValue="";
        int len,commaPos=0;
        StringTokenizer stk=new StringTokenizer(link,";");
        String token="";
    
        while(stk.hasMoreTokens()){
            token=stk.nextToken().trim();
            len=token.length();
            if(token.toLowerCase().startsWith("link")){
                commaPos=token.indexOf(",");
                if(commaPos!=-1 && len-commaPos>=2){//target frame given
                      toValue=token.substring(commaPos+1,len).trim();
                }
                else {toValue=defaultTarget;if(commaPos==-1) commaPos=len;}
                String addr=token.substring(5,commaPos).trim();
                // Addresses resolve against the document base; one that fails to parse is skipped.
                try{address=new URL(documentBase,addr);}catch(Exception ex){continue;}
                getAppletContext().showDocument(address,toValue);
            }
        }
    
    }
    
    private String decodeUnicode(String text){
        String code="";
        try{
            String result=text;
            int pos=0,startPos=0,endPos=0;
            while(pos<result.length()){
              endPos=result.indexOf("\\u",startPos);
              if(endPos>-1){
                code+=result.substring(startPos,endPos);
                code+=(char)((Integer.valueOf(result.substring(endPos+2,endPos+6),16)).intValue());
              } else {endPos=result.length();code+=result.substring(startPos,endPos);}
              pos=endPos+6;
              startPos=pos;
            }
            return new String(code.getBytes("Unicode"));
         } catch(Exception e){}
         return code;
    }
    
    /**
     * Reads up to 10000 bytes of menu.txt from the code base and splits it into items of up to
     * five quoted strings per line: label (0), action (3) and status (4). Errors 3, 4, 5 and 13
     * return false.
     */
    private boolean loadMenu(){ //Returns true if successfully loaded menu
        URL url=null;
        DataInputStream in=null;
        String fields[][]=new String[21][5];
        if(menuFile==null){
            errorCode=4;//"load_menufile"
            return false;
        }
    
        try{
            url=new URL(codeBase,menuFile);
        } catch (Exception e) {
            errorCode=3;//"url_failure"
            return false;
        }
    
        try {
            in=new DataInputStream(url.openStream());
        } catch (Exception e) {
            errorCode=4;//"load_menufile"
            return false;
        }
    
        // A shorter file ends in EOFException, which is ignored; the zero bytes left after it are
        // whitespace to StreamTokenizer.
        byte byteArray[] = new byte[10000];
        int i=0;
    
        try{
            try{
                in.readFully(byteArray);
            } catch (EOFException eofException){ }
        } catch (IOException e) {
            errorCode=5;//"read_menufile"
            return false;
        }
    
        try{
            in.close();
        } catch (IOException e){ }
    
        InputStream is=new ByteArrayInputStream(byteArray);
        StreamTokenizer tokenizer=new StreamTokenizer(is);
        i=0;
        boolean end=false;
        itemCount=0;
        // End-of-line tokens are needed because a line break ends an item once at least one field
        // is stored.
        tokenizer.eolIsSignificant(true);
        while(!end) {
           parseIndex=itemCount;
           // Parsing stops once 20 items are counted. One more token may still be stored, which is
           // why fields has 21 rows.
           if(itemCount>=20) end=true;
           int token=0;
           try {token=tokenizer.nextToken();} catch (Exception e) {
               if(escapePage==null){errorCode=13; return false;}
               else token=0;
           }
    
           if (token == StreamTokenizer.TT_EOF){
              end=true;
              // At end of file the pending item counts only with exactly five fields, so a last
              // line without a newline and with fewer fields is dropped.
              if(i==5) itemCount++;
           }
           if (token == StreamTokenizer.TT_EOL && i!=0){itemCount++; i=0;}
           // A sixth quoted string on one line starts a new item when an escape page exists, or
           // fails with errorCode 13.
           if (token=='"'){
              if(i>=5){
                 if(escapePage==null){errorCode=13; return false;}
                 itemCount++;
                 i=0;
              }
              fields[itemCount][i]=tokenizer.sval;
              i++;
           }
        }
        try{is.close();} catch(Exception e){};
    
        // Store label, action and status text for each item
        cellLabels=new String[itemCount+1];
        cellStatus=new String[itemCount+1];
        cellActions=new String[itemCount+1];
    
        for(i=0;i<itemCount;i++){
          parseIndex=i;
          cellLabels[i]=fields[i][0].trim();
          if(encoding!=null){
              String txt=cellLabels[i];
              try{
                  if(encoding.equalsIgnoreCase("unicode")) txt=decodeUnicode(txt);
                  // Label bytes in the default charset are read back as the "encoding" charset;
                  // any failure keeps the label as parsed.
                  cellLabels[i]=new String(txt.getBytes(), encoding);
              } catch (Throwable e) {}
          }
          cellActions[i]=fields[i][3]==null ? "" : fields[i][3];
          // An action beginning with "start", or holding ";start", marks the item to open after
          // loading; the last such item wins.
          if(cellActions[i].toLowerCase().startsWith("start") || cellActions[i].toLowerCase().indexOf(";start")!=-1) startIndex=i;
          if(fields[i][4]!=null && fields[i][4].length()>0) cellStatus[i]=fields[i][4];
          else cellStatus[i]=" ";
        }
    
        System.gc();
        return true;
    }
    
    /**
     * Letters of each line fly in from the left to their centred places, or out to the right when
     * slideIn is false. Letter k's offset is tied to shift-(length-k)*50, so the last letters
     * arrive or leave first. Lines are limited to 200 characters by the arrays.
     */
    private void scrollBanner(Graphics g,String lines[],boolean slideIn){//Scrolls the three banner lines in (slideIn) or out
    
        int k=0,x=0,xpos;
        int width=bounds().width;
        int height=bounds().height;
        int bannerHeight=Math.min(150,height);
        Font fonts[]=new Font[3];
        fonts[0]=new Font("TimesRoman",Font.BOLD|Font.ITALIC,12);
        fonts[1]=new Font("TimesRoman",Font.BOLD,24);
        fonts[2]=new Font("TimesRoman",Font.BOLD|Font.ITALIC,12);
        int lineX[]=new int[3];
        int lineLengths[]=new int[3];
        FontMetrics fm;
        int letterX[][];
        float hue=0;
        Color letterColors[][];
        String letters[][];
        letterX=new int[3][200];
        letterColors=new Color[3][200];
        letters=new String[3][200];
        int line=0;
        do{
           x=0;
           lineLengths[line]=lines[line].length();
           g.setFont(fonts[line]);
           fm=g.getFontMetrics();
           //centre each line
           lineX[line]=(width-fm.stringWidth(lines[line]))/2;
           for(int j=0;j<lineLengths[line];j++){
              letters[line][j]=lines[line].substring(j,j+1);
              letterX[line][j]=x;
              x+=fm.stringWidth(lines[line].substring(j,j+1));
              // Hue spreads across each line: once for the first, three times (wrapped) for the
              // second, and slightly beyond one spectrum for the third.
              hue=((float)j)/(lineLengths[line]);
              if(line==1) hue=hue*3;
              if(line==2) hue=hue*1.2f-0.1f;
              while(hue>=1) hue-=1;
              letterColors[line][j]=Color.getHSBColor(hue,1,1);
           }
           line++;
        } while(line<3);
        //Generate scroll banner image
        bannerImage=createImage(width,bannerHeight);
        Graphics bannerGraphics=bannerImage.getGraphics();
        int y=4;
        int frames=0,shift=0,totalTime=0;
        do{
            //init time
            long frameStart=System.currentTimeMillis();
            bannerGraphics.setColor(Color.black);
            bannerGraphics.fillRect(0,0,width,bannerHeight);
    
            line=0;
            do{
                bannerGraphics.setFont(fonts[line]);
                y=0;
                if(line==0)y=11;
                if(line==1)y=34;
                if(line==2)y=46;
                k=0;
                do{
                   if(slideIn) xpos=Math.min(letterX[line][k],shift-(lineLengths[line]-k)*50);
                   else xpos=Math.max(letterX[line][k],shift-(lineLengths[line]-k)*50+width);
                   bannerGraphics.setColor(letterColors[line][k]);
                   bannerGraphics.drawString(letters[line][k],lineX[line]+xpos,y);
                   k++;
                } while(k<lineLengths[line]);
            }while(++line<3); //Draw three lines of text to the banner buffer
    
            for(y=0;y<height;y+=150) g.drawImage(bannerImage,0,y,null);
            long elapsed=System.currentTimeMillis()-frameStart;
            frames++;totalTime=(int)(totalTime+elapsed);
            // Each frame moves shift by the average frame time (at least 4) plus 1, stopping at
            // 2500, so slower drawing takes bigger steps and the scroll takes about the same time.
            shift+=Math.max(totalTime/frames,4);
        }while(++shift<2500);
    }
}
