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
    
    private URL escapePage,documentBase,codeBase;
    private int transitionType,frameCount,frameDelay,inSpeed,errorCode,rows,columns,columnsParam,startIndex=-1,cellWidth=100,cellHeight=20,cellCount;
    private int[] asinTable,acosTable,sinTable,cosTable;
    private double outSpeed;
    private Color colors[]=new Color[5];
    private String menuFile,cellStatus[],cellLabels[],cellActions[],messages[],signature,paramNames[],imagePaths[]=new String[4],unusedText,defaultTarget="_top",encoding;
    private Font font=null;
    private Rectangle cellRects[];
    private Graphics offscreenGraphics,gridGraphics,cellGraphics;
    private Image offscreenImage,bannerImage,gridImage,cellImage,transitionFrames[],cellImages[]=new Image[3];
    private long lastInputTime;
    private int[]   cellStates;
    private double[]  cellPositions;
    private int   selectedCell=-1,itemCount,parseIndex;
    private Color transitionColors[];
    private Rectangle cellBounds;
    private Thread thread;
    private boolean running,stopped,interactive,pulsing,mouseDown,pulseEnabled=true,cellIdle[];
    private int loadState; //0=running,1=failed,2=loading
    public void destroy() {}
       
    public mgefree(){
        paramNames=new String[]{"escapepage","copyright","textcol","bgcolour","textfont","textsize","textstyle","transition-frames",
                                "transition-inspeed","transition-outspeed","transition-time",
                                "m","dummy","image","transition-type","columns","pulse","encoding"};       
    }
       
    public void paint(Graphics g) {
        g.setColor(colors[3]);
        //Fill background
        g.fillRect(0,0,bounds().width,bounds().height); 
        if(!running){
            if(bannerImage==null) return;
            // The banner is at most 150 px high, so it is tiled down the applet.
            for(int i=0;i<bounds().height;i+=150) g.drawImage(bannerImage,0,i,null);
            return;
        }
        if(loadState==0 && running && gridImage!=null) g.drawImage(gridImage,0,0,null);
        System.gc();
    }
    
    private boolean loadImages(){
        System.gc();
        int i,ind=0,squareSize=0,sampleWidth=0;
        int pixels[][]=new int[3][];
        Image sampleImages[]=new Image[4];
        double x1=0,d=0;
        MediaTracker tracker=new MediaTracker(this);
        i=0;
        do{
            if(imagePaths[i]!=null){
                try{
                    sampleImages[i]=getImage(codeBase,imagePaths[i]);
                    tracker.addImage(sampleImages[i],i);
                } catch(Exception e){
                    imagePaths[i]=null;
                }
            }
        }while(++i<4);
        try{tracker.waitForAll();}
        catch(InterruptedException e){ errorCode=1; return false;}
        for(i=0;i<4;i++){
            if(tracker.isErrorID(i)){
                // With an escape page, a failed image is dropped instead of aborting with code
                // 20+i.
                if(escapePage!=null) imagePaths[i]=null;
                else {errorCode=20+i; return false;}
            }
        }
        int style=0;
        if(imagePaths[0]!=null && sampleImages[0]!=null) style=1;
        // A separate image0 takes precedence over the stacked image.
        if(imagePaths[1]!=null && sampleImages[1]!=null) style=2;
        int hi=0;
        int wide=bounds().width;
        int tall=bounds().height;
        if(style>0){
            sampleWidth=sampleImages[style-1].getWidth(null);
            // A single "images" picture stacks three cells vertically, optionally with a 1-pixel
            // gap between them. Height 62 gives cellHeight 20 and strips at y=0, 21, 42. Height 60
            // fails the gap test and gives 20 with no gaps.
            if(style==1){
                int sampleHeight2=sampleImages[0].getHeight(null);
                cellHeight=(sampleHeight2-2)/3; hi=1;
                if(cellHeight*3!=sampleHeight2-2){ cellHeight=sampleHeight2/3;hi=0;}
            }
            else cellHeight=sampleImages[1].getHeight(null);
            sampleWidth=Math.max(1,sampleWidth);
            cellHeight=Math.max(1,cellHeight);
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
            // Pick a near-square cell, then grow rows or columns until every item fits. Example:
            // 400x100 with 8 items gives size 70, a 5x1 grid, then rows 2 and columns trimmed to
            // 4. An item count of 0 throws here, and startup reports code 7.
            squareSize = Math.max(1,(int)Math.sqrt((wide*tall)/itemCount));
            columns = Math.max(1,wide/squareSize);
            rows = Math.max(1,tall/squareSize);
            if(rows*columns<itemCount){
                int a1=rows*(columns+1);
                int a2=(rows+1)*columns;
                if(a1>=itemCount && (a1<=a2 || a2<itemCount)) columns++;
                else if(a2>=itemCount && (a2<a1||a1<itemCount)){ rows++; 
                    while(rows*(columns-1)>=itemCount) columns--;
                }
                else { columns++; rows++;}
            }
            sampleWidth=wide/columns;
            cellHeight=tall/rows;
            // A single row shares the width between the items exactly.
            if(rows==1){ sampleWidth=wide/itemCount;columns=wide/sampleWidth;}
        }
        // An extra column or row covers leftover pixels. startup places these partial cells at the
        // end of cellRects, after all full cells.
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
        if(style>0){
            int tmp[]=new int[3];
            int ce=sampleWidth*cellHeight;

            // Strips are taken top to bottom as normal, pressed, hover and stored by state index:
            // 0 normal, 1 hover, 2 pressed.
            tmp[0]=0;  tmp[1]=2;  tmp[2]=1;
            i=0;
            do{
                // Pre-fill with opaque black so a failed or missing grab leaves that state solid
                // black instead of stopping the load.
                for(int ii=0;ii<ce;ii++) pixels[tmp[i]][ii]=0xff000000;
                try{
                    PixelGrabber pg=new PixelGrabber(sampleImages[style==1?0:i+1],0,style==1?(cellHeight+hi)*i:0,sampleWidth,cellHeight,pixels[tmp[i]],0,sampleWidth);
                    pg.grabPixels();pg=null;
                }catch(Throwable e){}
                cellImages[tmp[i]]=createImage(new MemoryImageSource(sampleWidth,cellHeight,pixels[tmp[i]],0,sampleWidth)); 
             }while(++i<3);
        }else{
            int q=0;
            int p1=0,p2=0;
            int p3=0;
            for(ind=0;ind<sampleWidth;ind++){
                for(int ii=0;ii<cellHeight;ii++){
                    try{
                        i=ii*sampleWidth+ind;
                        // The normal state is a five-lobed radial pattern. d lies in -100..100, so
                        // the channels stay in 200..240, 175..225 and 62..118.
                        d=100*Math.sin(5*Math.atan2(((cellHeight/2)-ii),((sampleWidth/2)-ind)));
                        p1=220+(int)d*20/100;
                        p2=200+(int)d*25/100;
                        q=90+(int)d*28/100;
                        pixels[0][i]=0xff000000 | p1<<16 | p2<<8 | q;
    
                        d=100*Math.sin((5*cellHeight+1)*Math.atan2(((cellHeight/2)-ii),((sampleWidth/2)-ind)));
                        p1=220+(int)d*20/100;
                        p2=200+(int)d*25/100;
                        q=90+(int)d*28/100;
                        pixels[1][i]=0xff000000 | p1<<16 | p2<<8 | q;
                     
                        // The pressed state keeps the hover red, divides green by three and drops
                        // blue.
                        p3=0xff000000 | (int)(pixels[1][i]>>16&0xff)<<16 | (int)((pixels[1][i]>>8&0xff)/3)<<8;
                        pixels[2][i]=p3;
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
            int thisArea[]=new int[cellWidth*cellHeight];
            // Peel size runs from 100 at frame 0 down to 100/frameCount. Example: frameCount 30
            // gives 100, 96, ... 3.
            x1=100*(frameCount-i)/frameCount;
            if(transitionType<4) thisArea=blendTransition(pixels[0],pixels[1],(int)x1,sampleWidth,cellHeight,transitionType);
            if(transitionType>4 && transitionType<9) thisArea=blendTransition(pixels[1],pixels[0],100-(int)x1,sampleWidth,cellHeight,transitionType-5);
    
            // Types 4 and 9 split the cell into four quadrants. Each quadrant is peeled from the
            // corner touching the cell centre (quadrant jj uses mode jj). Example: width 101,
            // height 21 gives xx=50, ww=51, yy=10, hh=11.
            if(transitionType==4 || transitionType==9){
                int jj=0;
                do{
                    xx=sampleWidth/2;
                    ww=sampleWidth-xx;
                    yy=cellHeight/2;
                    hh=cellHeight-yy;
                    int posx=0;
                    int widx=xx;
                    int heix=yy;
                    if(jj==2){posx=xx;widx=ww;heix=yy;}
                    if(jj==3){posx=sampleWidth*yy;widx=xx;heix=hh;}
                    if(jj==0){posx=sampleWidth*yy+xx;widx=ww;heix=hh;}
                    int baby[]=new int[(xx+1)*(yy+1)];
                    int baby2[]=new int[(xx+1)*(yy+1)];
                    int baby3[]=new int[(xx+1)*(yy+1)];
                    for(int i3=0;i3<heix;i3++){
                        System.arraycopy(pixels[0],i3*sampleWidth+posx,baby,i3*widx,widx);
                        System.arraycopy(pixels[1],i3*sampleWidth+posx,baby2,i3*widx,widx);
                    }
                    if(transitionType==4) baby3=blendTransition(baby,baby2,(int)x1,widx,heix,jj);
                    else                  baby3=blendTransition(baby2,baby,100-(int)x1,widx,heix,jj);
                    for(int i3=0;i3<heix;i3++){
                        System.arraycopy(baby3,i3*widx,thisArea,i3*sampleWidth+posx,widx);
                    }
                }while(++jj<4);
            }
            transitionFrames[i]=createImage(new MemoryImageSource(sampleWidth,cellHeight,thisArea,0,sampleWidth));
        }while(++i<frameCount);
        int cr1=colors[0].getRed(), cg1=colors[0].getGreen(), cb1=colors[0].getBlue();
        int cr2=colors[1].getRed(), cg2=colors[1].getGreen(), cb2=colors[1].getBlue();
        for(i=0;i<frameCount;i++){
           // Text colour blends linearly from colors[0] toward colors[1]. i never reaches
           // frameCount, so the last frame stops short: red 0 to 32 over 30 frames ends at 30.
           int cr3=cr1+(cr2-cr1)*i/(frameCount);
           int cg3=cg1+(cg2-cg1)*i/(frameCount);
           int cb3=cb1+(cb2-cb1)*i/(frameCount);
           transitionColors[i]=new Color(0xff000000 | cr3<<16 | cg3<<8 | cb3);
        }
        // The tables are only needed while frames are built; they are shrunk to free memory.
        // blendTransition must not run after this.
        sinTable=new int[2];
        acosTable=new int[2];
        cosTable=new int[2];
        asinTable=new int[2];
        System.gc();
        return true;
    }
    
    private int[] blendTransition(int[] image1,int[] image2,int frameNum,int width,int height,int mode){//Renders one frame of the corner peel from image1 to image2
        int THELEN=cellWidth*cellHeight;
        int err4[] = new int[THELEN];
        double proportion=0.75;
        // Example: height 20, frameNum 100 gives maxDist min(10,20)*0.75 = 7.5. With width 100,
        // hypo = (120+7.5)*100/100 = 127, past the farthest pixel (99+19 = 118).
        double maxDist=Math.min(height/2,height*frameNum/100)*proportion;
        int hypo=(int)((width+height)+maxDist)*frameNum/100;
        int hx=(int)(Math.PI*maxDist);
        int q5=-1;
        int die1=width;
        int die2=height;
        double angle,angle2;
        int i,j,k,dist2=0;
        int q4=0,lowIndex=0;
        for(i=0;i<die1;i++){
            for(j=0;j<die2;j++){
                int indx;
                // The mode picks the corner the peel starts from by flipping rows and/or columns:
                // 0 top-left, 1 bottom-right, 2 bottom-left, 3 top-right. The same flips are
                // applied to lowIndex so source pixels mirror consistently.
                if(mode!=0&&mode!=3) indx=(die2-1-j)*die1; else indx=j*die1;
                if(mode!=0&&mode!=2) indx=indx+die1-1-i; else indx=indx+i;
                int resultColour=0;
                lowIndex=0;
                // Pixel classes: 1 and 4 copy image2 at the same pixel, 2 copies image2 from a
                // mirrored position, 3 lightens and 6 darkens a shifted image2 pixel, 0 and 5 keep
                // image1.
                int n=(i+j<=hypo)?0:1;
                if(i<=hypo && j<=hypo && i+j>hypo) n=2;
                if(n==0){
                    try{
                        q4=0;
                        k=((int)((hypo-i-j)*999/maxDist));
                        angle=0; angle2=0; dist2=0;
                        if(k<1000&&k>=0){
                            angle=acosTable[k];
                            try{
                              resultColour=sinTable[(int)(angle/Math.PI)];
                            }catch(Exception e){}
                            dist2=((int)(maxDist*(angle+1570.7963267948965)/1000-(hypo-i-j)))/2;
                            if(mode!=0 &&mode!=3) lowIndex=(die2-1-j+dist2)*die1;else lowIndex=(j-dist2)*die1;
                            if(mode!=0 &&mode!=2) lowIndex=lowIndex+die1-1-i+dist2;else lowIndex=lowIndex+i-dist2;
                            if(!(j>=dist2&&i>=dist2&&lowIndex>=0&&lowIndex<=height*width-1))q4=1;
                            n=3;if(dist2==0)n=5;
                        }
                        if(k<1000&&k>=0&&q4==1){
                            angle2=asinTable[k];
                            try{
                                resultColour=cosTable[(int)(angle2/Math.PI)];
                            }catch(Exception e){}
                            dist2=(int)(maxDist*angle2/1000)-(hypo-i-j)+1;
                            if(mode!=0 &&mode!=3) lowIndex=(die2-1-j+dist2)*die1;else lowIndex=(j-dist2)*die1;
                            if(mode!=0 &&mode!=2) lowIndex=lowIndex+die1-1-i+dist2;else lowIndex=lowIndex+i-dist2;
                            n=6;
                        }
                        if(j<dist2||i<dist2||lowIndex<0||lowIndex>height*width-1) n=5;
                    } catch(Exception exc){n=5;}
                }
                if(n==2){
                   int col;
                   if(mode!=0 &&mode!=2) col=die1-1-hypo+j+(int)(hx/2);
                      else col=hypo-j-(int)(hx/2);
                   if(mode!=0 &&mode!=3) lowIndex=i+die2-1-hypo+(int)(hx/2);
                      else lowIndex=hypo-i-(int)(hx/2);
                   lowIndex=col+lowIndex*die1;
                   if(hypo-i-(int)(hx/2)<0||hypo-j-(int)(hx/2)<0||lowIndex<0||lowIndex>(height)*width-1) n=4;
                }
                try{
                if(n==4||n==1){ err4[indx]=image2[indx];}
                else if(n==2){ err4[indx]=image2[lowIndex];}
                else if(n==3||n==6){
                    int q=image2[lowIndex],rx=q>>16&0xff,r2=q>>8&0xff,r3=q&0xff,q2=0,nb=200;
                    // resultColour comes from sinTable or cosTable, 0 to 200, so the shift is
                    // between 0 and 200 per channel, clamped to 0..255.
                    if(n==3){q2=Math.min(255,rx+(nb-resultColour)); q4=Math.min(255,r3+(nb-resultColour)); q5=Math.min(255,r2+(nb-resultColour));}
                    else{ q2=Math.max(0,rx-(nb-resultColour)); q4=Math.max(0,r3-(nb-resultColour)); q5=Math.max(0,r2-(nb-resultColour));}
                    err4[indx]=0xff000000 | q2<<16 | q5<<8 | q4;
                } else err4[indx]=image1[indx];
                } catch(Exception exc){}
            }
        }
        return err4;
    }
    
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
    
    private synchronized void updateCells() {
        try{
            long moment=System.currentTimeMillis();
            for(int i=0;i<cellCount;i++) {
                if(!cellIdle[i]) updateCell(i);
                // After 10 s without mouse movement, every idle cell starts fading in. This only
                // happens with at most 100 cells and pulse on. The flag flips at the last cell,
                // and the timer restarts so the next pulse waits again.
                if(moment-lastInputTime>10000 && cellIdle[i] && cellCount<101 && !pulsing && pulseEnabled){
                   if(i==cellCount-1){ lastInputTime=moment;pulsing=true;}
                   cellIdle[i]=false;
                   cellStates[i]=1;
                   cellPositions[i]=1; // start the pulse from the first frame
                }
                // Once cells settle during a pulse, they are sent back down from the last frame.
                if(cellIdle[i] && cellCount<101 && pulsing && pulseEnabled){
                   if(i==cellCount-1){ lastInputTime=moment;pulsing=false;}
                   cellIdle[i]=false;
                   cellStates[i]=0;
                   cellPositions[i]=frameCount-1; // fade back from the last frame
                }
            }
            long delay=(System.currentTimeMillis()-moment);
            try {
                // A pass longer than frameDelay gives a negative sleep. That throws and is
                // ignored, so the next pass starts at once.
                Thread.sleep( frameDelay-delay);
            } catch(Exception e){}
        } catch(Exception e){}
    }
    
    private void drawAllCells(){
        // Fill background
        gridGraphics.setColor(colors[3]);
        gridGraphics.fillRect(0,0,bounds().width,bounds().height); 
        Rectangle r;
        int i=0;
        do{
            r=cellRects[i];
            // clipRect only narrows the clip, so a fresh Graphics is taken after each cell.
            gridGraphics.clipRect(r.x,r.y,r.width,r.height);
            gridGraphics.drawImage(cellImages[0],r.x,r.y,null);
            drawCellLabel(gridGraphics,i,r,colors[0]);
            gridGraphics=gridImage.getGraphics();
            i++;
        }while(i<cellCount);
    }
    
    public void init() {
        // Slot 12 is reused as a scratch name to build "textcol1", "images", "image0" and so on.
        paramNames[12]=paramNames[2]+"1";
        colors[0]=new Color(getIntParam(12,0,0,0xff000000,16));               //normal text
        paramNames[12]=paramNames[2]+"2";
        colors[1]=new Color(getIntParam(12,0,0,0x202000,16));                 //alt text
        paramNames[12]=paramNames[2]+"3";
        colors[4]=new Color(getIntParam(12,0,0,0xff000000,16));               //pressed text
        colors[3]=new Color(getIntParam(3,0,0,0,16));                         //background
        colors[2]=Color.yellow;
        font=new Font(getStringParam(4,"Helvetica"),getIntParam(6,3,0,1,10),getIntParam(5,32,6,11,10));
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
            escapePage=new URL(documentBase,getStringParam(0,null));           //escapepage
        } catch (Throwable e){ escapePage=null;}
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
    
    private int getIntParam(int index, int upper, int lower, int deflt,int base){
        int rc=deflt;
        try{
            String tmp=getParameter(paramNames[index]);
            if(tmp!=null) rc=Integer.parseInt(tmp,base);
            // Only decimal values are clamped. Hex colour values pass unchecked, and unparsable
            // text gives the default.
            if(base==10) rc=Math.min(Math.max(rc,lower),upper);
        } catch(NumberFormatException e){
           rc=deflt;
        }
        return rc;
    }
    
    public boolean handleEvent(Event evt) {
        try{
    
            // A modified click works even before loading finishes and opens messages[3] in a new
            // window.
            if(evt.id==Event.MOUSE_UP && evt.modifiers>0){        //modified click (e.g. right button) opens the information page
                getAppletContext().showDocument(new URL(messages[3]),"_blank");
                return true;
            } if(!interactive) return true;
            int xpos=evt.x;
            int ypos=evt.y;
            int newCell=-1;
            if(evt.id==Event.MOUSE_EXIT) {
                for(int i=0;i<cellCount;i++) cellStates[i]=0;
                if(selectedCell!=-1){cellIdle[selectedCell]=false;selectedCell=-1;}
            }
            for(int i=0;i<cellCount;i++){
                if(cellRects[i].inside(xpos,ypos)) newCell=i;
            }
            // -1 means the point is in no cell, so the event is ignored.
            int cell=newCell;
        
            if(cell>columns*rows || cell<0) return true;
            if(evt.id==Event.MOUSE_UP) {
                mouseDown=false;
                cellStates[cell]=1;
                selectedCell=cell;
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
                if(cell==selectedCell) return true;
                if(!mouseDown && evt.id==Event.MOUSE_DRAG) return true;
                for(int i=0;i<cellCount;i++) cellStates[i]=0;
                if(evt.id==Event.MOUSE_DRAG){
                    cellStates[cell]=2;
                    // Dragging onto a cell shows the pressed state at once, with no transition.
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
    
    private void startup() {//Internal load sequence
        int i,len,modulo=9,sum=0,xp,xpos,ypos;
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
        long time=System.currentTimeMillis();
        String tmp[]=new String[3];
        tmp[0]=messages[6];
        tmp[1]=messages[5];
        tmp[2]=messages[4];
        scrollBanner(getGraphics(),tmp,true); //Scroll-on banner
        System.gc();
        running=false;
    
        sum=0;
        loadState=2;
        String joined="";
        for(i=0;i<modulo;i++) joined=joined+messages[i];
        len=joined.length();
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
           address[2]=InetAddress.getByName(codeBase.getHost()).toString();
           // The address text follows the "/" in InetAddress.toString(). If lookup fails it
           // becomes "...", which passes the prefix test.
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
    
        int ind=cellCount-1;
        xp=0;
    
        for(int i2=0;i2<cellCount;i2++){
            cellIdle[i2]=true;
            cellStates[i2]=0;
            cellPositions[i2]=0;
        }
    
        // Cells are numbered down each column first, so item 1 sits below item 0. Cells that do
        // not fit fully are filled from the last index backward, keeping item indices on whole
        // cells.
        for(int i2=0;i2<columns;i2++){
           for(int iii2=0;iii2<rows;iii2++){
                xpos=cellWidth*i2;
                ypos=cellHeight*iii2;
                if((xpos+cellWidth<=bounds().width)&&
                   (ypos+cellHeight<=bounds().height)&&xp<cellCount){
                    cellRects[xp]=new Rectangle(xpos,ypos,cellWidth,cellHeight);
                    xp++; }
                else{cellRects[ind]=new Rectangle(xpos,ypos,cellWidth,cellHeight);ind--;}
            }
        }
        running=true;
        try{
            drawAllCells();
            if(gridImage==null) drawAllCells();
            if(gridImage==null){errorCode=8;loadState=1;return;}
        }catch(Exception e){errorCode=8;loadState=1;return;}
        // Keeps the banner up until 7 s after startup began. If loading took longer, the negative
        // sleep throws and is ignored.
        try {Thread.sleep((7000+time)-System.currentTimeMillis());} catch(Exception e) {}
        scrollBanner(getGraphics(),tmp,false);
    
        interactive=true;
        loadState=0;
        if(startIndex>=0 && startIndex<itemCount) openLink(startIndex);
        repaint();
    }
    
    public void run(){
        try{startup();}
        catch(Exception e){
            try{startup();}
            catch(Exception ex3){
                errorCode=0;
                System.out.println(ex3.toString());
                loadState=1;
            }
        }
        // With an escape page, codes below 10 navigate there. Without one, the banner is
        // repainted. stop() calls Thread.stop on this thread, so it ends here.
        if(loadState>0 &&( escapePage==null || errorCode<10)){
            running=false;
            if(escapePage==null) repaint();
            else getAppletContext().showDocument(escapePage,"_self");
            stopped=true;
            stop();
            return;
        }
        System.gc();
        // Backdating by 5 s makes the first idle pulse come about 5 s after loading.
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
    
    public void update(Graphics g) {
        // The frame is drawn offscreen and copied in one step so the background fill does not
        // flicker.
        offscreenImage=createImage(size().width,size().height);
        offscreenGraphics=offscreenImage.getGraphics();
        paint(offscreenGraphics);
        g.drawImage(offscreenImage,0,0,null);
    }
    
  private void updateCell(int index){
    if(index<0 || index>=cellCount) return;
    int state=cellStates[index];
    int pos=(int)cellPositions[index];
    double newpos=cellPositions[index];
    if(pos>0 && state==0){
      newpos=newpos-outSpeed;
      cellPositions[index]=Math.max(newpos,0);
      }
    if(pos<frameCount && state==1){
       newpos=newpos+inSpeed;
       cellPositions[index]=Math.min(newpos,frameCount);
    }
    if(pos==state*frameCount) {
       cellIdle[index]=true;
       if(state>0) cellPositions[index]=frameCount-1;
       else cellPositions[index]=0;
    }
    // At frameCount or beyond, transitionFrames has no entry, so the static state image is used.
    // State 2 takes text colour 4 because colors[2] is not the pressed text colour.
    if(cellIdle[index] || state==2 || pos>=frameCount) {
        cellGraphics.drawImage(cellImages[state], 0, 0, null);
        if(state==2) state=4;
        drawCellLabel(cellGraphics,index,cellBounds,colors[state] );
    }else{
       cellGraphics.drawImage(transitionFrames[pos],0,0,null);
       drawCellLabel(cellGraphics,index,cellBounds,transitionColors[pos]);
    }
    getGraphics().drawImage(cellImage,cellRects[index].x,cellRects[index].y,null);
  }
  
    private void drawCellLabel(Graphics g,int num,Rectangle d,Color fc){
        if(num>=itemCount) return;
        String cellLabel=cellLabels[num];
    
        if(cellLabel!=null && cellLabel.length()>0){//Label has data
            int len=cellLabel.length();
            int off=0;
            int zoff=0;
            int pos=0;
            String txt=null;
    
            String tmp=cellLabel.toLowerCase();
            int x=tmp.indexOf("text:");
            if(x!=-1){
               pos=cellLabel.indexOf(";",x);
               if(pos==-1) pos=len;
               txt=cellLabel.substring(x+5,pos);
            }
    
            if(txt!=null){
                FontMetrics fmx=g.getFontMetrics(font);
                int height=fmx.getAscent();
                int width=fmx.stringWidth(txt);
                // Centred horizontally and on the ascent vertically, drawn 2 px higher.
                int x1=(d.width/2)-(width/2);
                int y1=(d.height/2)+(height/2);
                //Centre the text in the cell, nudged up slightly
                g.setFont(font);
                g.setColor(fc);
                g.drawString(txt,d.x+x1 ,d.y+y1-2);
            }
    
        }
    
    }
    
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
                // Index 5 skips "link" and one separator character. Example: "link=a.htm,main"
                // gives address "a.htm" and target "main". A trailing comma alone falls back to
                // defaultTarget.
                String addr=token.substring(5,commaPos).trim();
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
    
    private boolean loadMenu(){ //Returns true if successfully loaded menu
        URL url=null;
        DataInputStream in=null;
        String files[][]=new String[21][5];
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
    
        // At most 10000 bytes are read. A shorter file ends readFully with EOFException, which is
        // ignored. The zero padding counts as whitespace to StreamTokenizer.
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
        StreamTokenizer strtok=new StreamTokenizer(is);
        i=0;
        boolean end=false;
        itemCount=0;
        strtok.eolIsSignificant(true);
        while(!end) {
           parseIndex=itemCount;
           // Parsing stops once 20 items are counted. One more token may still be stored, which is
           // why files has 21 rows.
           if(itemCount>=20) end=true;
           int tokType=0;
           try {tokType=strtok.nextToken();} catch (Exception e) {
               if(escapePage==null){errorCode=13; return false;}
               else tokType=0;
           }
    
           if (tokType == StreamTokenizer.TT_EOF){
              end=true;
              // At end of input, a last line without a newline counts only if it had all five
              // strings.
              if(i==5) itemCount++;
           }
           // Each line holds up to five quoted strings: label, two unused fields, action, status.
           // A line with strings ends an item even if it has fewer than five.
           if (tokType == StreamTokenizer.TT_EOL && i!=0){itemCount++; i=0;}
           if (tokType=='"'){
              // A sixth string on a line is an error without an escape page; otherwise it starts a
              // new item.
              if(i>=5){
                 if(escapePage==null){errorCode=13; return false;}
                 itemCount++;
                 i=0;
              }
              files[itemCount][i]=strtok.sval;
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
          cellLabels[i]=files[i][0].trim();
          if(encoding!=null){
              String txt=cellLabels[i];
              String newStr="";
              try{
                  if(encoding.equalsIgnoreCase("unicode")) txt=decodeUnicode(txt);
                  // The label's bytes in the platform charset are re-read in the named encoding.
                  // If that fails, the label is kept as read.
                  newStr=new String(txt.getBytes(), encoding);
                  cellLabels[i]=newStr;
              } catch (Throwable e) {}
          }
          cellActions[i]=files[i][3]==null ? "" : files[i][3];
          // The last item whose action contains "start" is opened once loading finishes.
          if(cellActions[i].toLowerCase().startsWith("start") || cellActions[i].toLowerCase().indexOf(";start")!=-1) startIndex=i;
          if(files[i][4]!=null && files[i][4].length()>0) cellStatus[i]=files[i][4];
          else cellStatus[i]=" ";
        }
    
        System.gc();
        return true;
    }
    
    private void scrollBanner(Graphics g,String tmp[],boolean rest){//Scrolls the three banner lines in (rest) or out
    
        int i2=0,ematWidth=0,xpos;
        int width=bounds().width;
        int height=bounds().height;
        int bHeight=Math.min(150,height);
        Font f[]=new Font[3];
        f[0]=new Font("TimesRoman",Font.BOLD|Font.ITALIC,12);
        f[1]=new Font("TimesRoman",Font.BOLD,24);
        f[2]=new Font("TimesRoman",Font.BOLD|Font.ITALIC,12);
        int txPos[]=new int[3];
        int txLen[]=new int[3];
        FontMetrics fm;
        int pos[][];
        float hue=0;
        Color col[][];
        String txt[][];
        pos=new int[3][200];
        col=new Color[3][200];
        txt=new String[3][200];
        int ii=0;
        do{
           ematWidth=0;
           txLen[ii]=tmp[ii].length();
           g.setFont(f[ii]);
           fm=g.getFontMetrics();
           //centre each line
           txPos[ii]=(width-fm.stringWidth(tmp[ii]))/2;
           for(int iii=0;iii<txLen[ii];iii++){
              txt[ii][iii]=tmp[ii].substring(iii,iii+1);
              pos[ii][iii]=ematWidth;
              ematWidth+=fm.stringWidth(tmp[ii].substring(iii,iii+1));
              hue=((float)iii)/(txLen[ii]);
              if(ii==1) hue=hue*3;
              if(ii==2) hue=hue*1.2f-0.1f;
              while(hue>=1) hue-=1;
              col[ii][iii]=Color.getHSBColor(hue,1,1);
           }
           ii++;
        } while(ii<3);
        //Generate scroll banner image
        bannerImage=createImage(width,bHeight);
        Graphics theGraphics=bannerImage.getGraphics();
        int ii2=4;
        int xp=0,localLength=0,loc2=0;
        do{
            //init time
            long time=System.currentTimeMillis();
            theGraphics.setColor(Color.black);
            theGraphics.fillRect(0,0,width,bHeight);
    
            ii=0;
            do{
                theGraphics.setFont(f[ii]);
                ii2=0;
                if(ii==0)ii2=11;
                if(ii==1)ii2=34;
                if(ii==2)ii2=46;
                i2=0;
                do{
                   // Later characters start with a smaller delay ((length-i)*50), so they arrive
                   // first. On exit each character leaves rightward once its offset passes its
                   // place.
                   if(rest) xpos=Math.min(pos[ii][i2],localLength-(txLen[ii]-i2)*50);
                   else xpos=Math.max(pos[ii][i2],localLength-(txLen[ii]-i2)*50+width);
                   theGraphics.setColor(col[ii][i2]);
                   theGraphics.drawString(txt[ii][i2],txPos[ii]+xpos,ii2);
                   i2++;
                } while(i2<txLen[ii]);
            }while(++ii<3); //Draw three lines of text to the banner buffer
    
            for(ii2=0;ii2<height;ii2+=150) g.drawImage(bannerImage,0,ii2,null);
            long local=System.currentTimeMillis()-time;
            xp++;loc2=(int)(loc2+local);
            // Each step advances by at least 4 plus the average draw time, so the 2500 limit sets
            // the animation length.
            localLength+=Math.max(loc2/xp,4);
        }while(++localLength<2500);
    }
}
