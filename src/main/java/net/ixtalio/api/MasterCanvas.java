/*
 * Runs a queue of RunnableCanvas screens and animates the switch between them. setCanvas queues a
 * screen with a transition type, and processFrame, called once per tick by the run loop, takes the
 * next one only when no transition is counting down. For push, slide and reveal transitions it
 * first paints screens into offscreen images. paintCanvas draws either the transition, using
 * easeOut offsets, or the current screen, then the tint and spinner overlays. Input is forwarded
 * only while no transition runs and no spinner shows. The queue and flags are changed under the
 * object lock, while paintCanvas reads them without it.
 */
package net.ixtalio.api;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// Manages RunnableCanvas instances
public class MasterCanvas extends RunnableCanvas implements Runnable {

    // screen transition types
    public static final int TRANSITION_NONE = 0;
    /**
     * Fade runs 14 frames and swaps the visible canvas halfway through; the other animated types
     * run 15.
     */
    public static final int TRANSITION_FADE = 1;
    public static final int TRANSITION_PUSH_FROM_LEFT = 2;
    public static final int TRANSITION_PUSH_FROM_RIGHT = 3;
    public static final int TRANSITION_SLIDE_OVER_FROM_LEFT = 4;
    public static final int TRANSITION_SLIDE_OVER_FROM_RIGHT = 5;
    public static final int TRANSITION_REVEAL_FROM_LEFT = 6;
    public static final int TRANSITION_REVEAL_FROM_RIGHT = 7;
   
    /**
     * Offscreen snapshots are created at screen size on first use and reused for later
     * transitions. fromImage holds the outgoing screen for push and reveal; toImage holds the
     * incoming screen for push and slide-over.
     */
    private Image fromImage = null;
    private Image toImage = null;

    /**
     * Filled by loadResources. The spinner strip is read as 35-pixel frames indexed by
     * spinnerFrame.
     */
    private static Image fadeImage;
    public  static Image tintImage;
    private static Image spinnerImage;

    private boolean tinted = false;
    private boolean spinnerVisible = false;

    /**
     * Cycles 0 to 9, one step per frame while the spinner shows.
     */
    private int spinnerFrame = 0;

    /**
     * Frames left in the running transition. While nonzero, queued screens wait, input is dropped
     * and the current canvas gets no processFrame.
     */
    private int transitionFrames = 0;
    private int transitionType = TRANSITION_NONE;

    /**
     * Parallel queues: the entry at each index in one pairs with the same index in the other.
     */
    private Vector canvasQueue;
    private Vector transitionQueue;

    private RunnableCanvas currentCanvas;
    private RunnableCanvas nextCanvas;

    /**
     * Volatile because the run loop reads these while start and stop write them from other
     * threads.
     */
    private volatile Thread thread = null;
    private volatile boolean stopped = true;

    public MasterCanvas(){
        canvasQueue = new Vector();
        transitionQueue = new Vector();
    }

    public void loadResources(){
        fadeImage = loadImage("/fade.png");
        tintImage = loadImage("/mesh_alpha.png");
        spinnerImage = loadImage("/spinner.png");
    }

    /**
     * Leaves tintImage and spinnerImage loaded. While fadeImage is null, paintCanvas skips every
     * transition effect and shows only the black fill.
     */
    public void purgeResources(){
        fadeImage = null;
        fromImage = null;
        toImage = null;
    }

    // queue screens to be displayed
    public synchronized void setCanvas(RunnableCanvas canvas, int transitionType){

        // A null screen is ignored, so nothing is queued for it.
        if(canvas == null){
            return;
        }

        canvasQueue.addElement(canvas);
        // Stored as an Integer because a Vector holds only objects.
        transitionQueue.addElement(new Integer(transitionType));
    }

    public synchronized void tintCanvas(boolean flag){
        this.tinted = flag;
    }

    public synchronized void displaySpinner(boolean flag){
        // Turning the spinner on or off also sets the tint, so turning it off clears any tint set
        // by tintCanvas.
        this.tinted = flag;
        this.spinnerVisible = flag;
    }

    // process screen transitions
    public synchronized void processFrame(int frame){

        // At most one queued screen is taken per frame, and never while a transition is counting
        // down.
        if((! canvasQueue.isEmpty()) && (transitionFrames == 0)){

            // Tint and spinner never carry over to a new screen.
            tinted = false;
            spinnerVisible = false;

            // The outgoing canvas is stopped at once but may still be painted during fade and
            // slide-over.
            if(currentCanvas != null){
                currentCanvas.stopNotify();
            }

            this.nextCanvas = (RunnableCanvas) canvasQueue.firstElement();
            this.transitionType = ((Integer) transitionQueue.firstElement()).intValue();

            System.out.println("Displaying " + nextCanvas + " Transition:" + transitionType);

            canvasQueue.removeElementAt(0);
            transitionQueue.removeElementAt(0);

            // With no animation the switch is complete here, and because transitionFrames stays 0,
            // the new canvas gets its processFrame later in this same call.
            if(this.transitionType == TRANSITION_NONE){

                transitionFrames = 0;

                currentCanvas = nextCanvas;

                if(currentCanvas != null){
                    currentCanvas.startNotify();
                }

            } else if(this.transitionType == TRANSITION_FADE){
                transitionFrames = 14;
            } else {
                
               // Push and reveal move the old screen, so it is frozen into fromImage.
               if(((transitionType == TRANSITION_PUSH_FROM_LEFT) ||
                   (transitionType == TRANSITION_PUSH_FROM_RIGHT)) ||
                  (transitionType == TRANSITION_REVEAL_FROM_LEFT) ||
                  (transitionType == TRANSITION_REVEAL_FROM_RIGHT)){

                   if(fromImage == null){
                       fromImage = Image.createImage(screenWidth, screenHeight);
                   }

                   Graphics g = fromImage.getGraphics();

                   if(currentCanvas != null){
                       currentCanvas.paintCanvas(g, screenWidth, screenHeight);
                   }
               }

               // Push and slide-over move the new screen as an image; reveal paints it live
               // instead.
               if(((transitionType == TRANSITION_PUSH_FROM_LEFT) ||
                   (transitionType == TRANSITION_PUSH_FROM_RIGHT)) ||
                  (transitionType == TRANSITION_SLIDE_OVER_FROM_LEFT) ||
                  (transitionType == TRANSITION_SLIDE_OVER_FROM_RIGHT)){

                   if(toImage == null){
                       toImage = Image.createImage(screenWidth, screenHeight);
                   }
                   
                   Graphics g = toImage.getGraphics();

                   if(nextCanvas != null){
                       nextCanvas.paintCanvas(g, screenWidth, screenHeight);
                   }
               }

               // Matches the 15 frames easeOut is given in paintCanvas.
               transitionFrames = 15;
            }
        }

        if(spinnerVisible){

            if(spinnerFrame == 9){
                 spinnerFrame = 0;
            } else {
                spinnerFrame++;
            }
        }

        if(transitionFrames > 0){

            // Decrementing first means a 15-frame transition is painted with counts 14 down to 1.
            transitionFrames--;

            if((transitionType == TRANSITION_FADE) && (transitionFrames == 7)){
                // Halfway point of the fade: the first half draws over the old screen, the second
                // half over the new one.
                currentCanvas = nextCanvas;
            }

            if(transitionFrames == 0){

                // The new canvas is started here but receives processFrame only from the next
                // tick.
                currentCanvas = nextCanvas;              
               
                if(currentCanvas != null){
                    currentCanvas.startNotify();
                }
            }

        } else if(currentCanvas != null){
            currentCanvas.processFrame(frame);
        }
    }

    // render screen (transition) frames
    public void paintCanvas(Graphics g, int screenWidth, int screenHeight){

        // Black fill also covers any area a sliding image leaves uncovered.
        g.setColor(0);
        g.fillRect(0, 0, screenWidth, screenHeight);

        if(transitionFrames > 0){

            if((fadeImage != null) && (transitionFrames > 0)){

                // Offset grows from 0 toward the screen width. With width 240, count 14 gives
                // easeOut(1) = 29 and count 1 gives easeOut(14) = 238.
                int xpos = easeOut(15 - transitionFrames, 0, screenWidth, 15);

                if(transitionType == TRANSITION_FADE){

                    if(currentCanvas != null){
                        currentCanvas.paintCanvas(g, screenWidth, screenHeight);
                    }
                    
                    int frameHeight = 4;
                    // Each 4-pixel band is clipped and shows the fade image rows from fadeY to
                    // fadeY+3. At count 13 that is rows 48 to 51, and at count 1 rows 0 to 3.
                    int fadeY = 4 * (transitionFrames - 1);

                    for(int y = 0; y < screenHeight; y += frameHeight){
                        g.setClip(0, y, screenWidth, frameHeight);
                        g.drawImage(fadeImage, 0, y - fadeY, Graphics.TOP|Graphics.LEFT);
                    }

                } else if(transitionType == TRANSITION_SLIDE_OVER_FROM_RIGHT){

                    if(currentCanvas != null){
                        currentCanvas.paintCanvas(g, screenWidth, screenHeight);
                    }

                    // The new screen slides in from the right edge over the old one, which is
                    // painted live.
                    g.drawImage(toImage, screenWidth - xpos, 0, Graphics.TOP|Graphics.LEFT);

                } else if(transitionType == TRANSITION_SLIDE_OVER_FROM_LEFT){

                    if(currentCanvas != null){
                        currentCanvas.paintCanvas(g, screenWidth, screenHeight);
                    }

                    g.drawImage(toImage, -screenWidth + xpos, 0, Graphics.TOP|Graphics.LEFT);

                } else if(transitionType == TRANSITION_PUSH_FROM_RIGHT){

                    // Both images move left together, kept exactly one screen width apart.
                    g.drawImage(fromImage, -xpos, 0, Graphics.TOP|Graphics.LEFT);
                    g.drawImage(toImage,  screenWidth - xpos, 0, Graphics.TOP|Graphics.LEFT);

                } else if(transitionType == TRANSITION_PUSH_FROM_LEFT){

                    g.drawImage(fromImage, xpos, 0, Graphics.TOP|Graphics.LEFT);
                    g.drawImage(toImage, -screenWidth + xpos, 0, Graphics.TOP|Graphics.LEFT);

                } else if(transitionType == TRANSITION_REVEAL_FROM_RIGHT){

                    // Reveal paints the new screen live underneath while the frozen old screen
                    // slides off.
                    if(nextCanvas != null){
                        nextCanvas.paintCanvas(g, screenWidth, screenHeight);
                    }

                    g.drawImage(fromImage, -xpos, 0, Graphics.TOP|Graphics.LEFT);

                } else if(transitionType == TRANSITION_REVEAL_FROM_LEFT){

                    if(nextCanvas != null){
                        nextCanvas.paintCanvas(g, screenWidth, screenHeight);
                    }

                    g.drawImage(fromImage, xpos, 0, Graphics.TOP|Graphics.LEFT);
                }
            }

        } else if(currentCanvas != null){
            currentCanvas.paintCanvas(g, screenWidth, screenHeight);
        }

        // Tiles the tint image across the screen in 48 by 64 steps.
        if(tinted && (tintImage != null)){

            int frameWidth = 48;
            int frameHeight = 64;

            for(int x = 0; x < screenWidth; x += frameWidth){
                for(int y = 0; y < screenHeight; y += frameHeight){
                    g.drawImage(tintImage, x, y, Graphics.TOP|Graphics.LEFT);
                }
            }
        }

        if(spinnerVisible){

            int frameWidth = 35;
            int frameHeight = 35;
            int x = (screenWidth - frameWidth) / 2;
            int y = (screenHeight - frameHeight) / 2;

            // Clips a 35-pixel window at the screen centre and shifts the strip left by
            // spinnerFrame widths so only that frame shows. The clip is then reset to the full
            // screen.
            g.setClip(x, y, frameWidth, frameHeight);
            g.drawImage(spinnerImage, x - spinnerFrame * frameWidth, y, Graphics.TOP|Graphics.LEFT);
            g.setClip(0, 0, screenWidth, screenHeight);
        }
    }
  
    // ease-out motion over the distance between start and change,
    // for currentFrame of frameAmount frames (fixed point, 7-bit shifts)
    public int easeOut(int currentFrame, int start, int change, int frameAmount){

        // Treats change as an end position and moves by its distance from start.
        change = Math.abs(start - change);
        int shifter = 7;

        // Computes -c*t*(t-2), with t = currentFrame/frameAmount held as a 7-bit fixed-point
        // value. The product has 14 fraction bits, which the two shifts remove.
        int a = -change * ((currentFrame << shifter) / frameAmount) *
                ((currentFrame << shifter) / frameAmount - (2 << shifter));

        return(a + start) >> shifter >> shifter;      
    }

    public void keyPressedEvent(int keyCode, int eventPad, int gamePad){

        // Keys and pointer events are ignored during transitions and while the spinner shows.
        if((currentCanvas != null) && ((transitionFrames == 0) && (! spinnerVisible))){
            currentCanvas.keyPressedEvent(keyCode, eventPad, gamePad);
        }
    }

    public void keyReleasedEvent(int keyCode, int eventPad, int gamePad){

        if((currentCanvas != null) && ((transitionFrames == 0) && (! spinnerVisible))){
            currentCanvas.keyReleasedEvent(keyCode, eventPad, gamePad);
        }
    }

    public void pointerPressedEvent(int x, int y){

        if((currentCanvas != null) && ((transitionFrames == 0) && (! spinnerVisible))){

            // Passes the press start point held by this instance on to the active canvas before
            // forwarding the press.
            currentCanvas.pointerStartX = pointerStartX;
            currentCanvas.pointerStartY = pointerStartY;

            currentCanvas.pointerPressedEvent(x, y);
        }
    }

    public void pointerReleasedEvent(int x, int y){

         if((currentCanvas != null) && ((transitionFrames == 0) && (! spinnerVisible))){
             currentCanvas.pointerReleasedEvent(x, y);
         }
    }

    public void pointerDraggedEvent(int previousX, int previousY, int currentX, int currentY){

        if((currentCanvas != null) && ((transitionFrames == 0) && (! spinnerVisible))){
            currentCanvas.pointerDraggedEvent(previousX, previousY, currentX, currentY);
        }
    }

    public void startNotify(){

        // During a transition the next canvas is started by processFrame instead.
        if((currentCanvas != null) && (transitionFrames == 0)){
            currentCanvas.startNotify();
        }
    }

    public void stopNotify(){

        if((currentCanvas != null) && (transitionFrames == 0)){
            currentCanvas.stopNotify();
        }
    }

    public void start(){

        // Start a new rendering thread if necessary.
        if((thread == null) || stopped){

            stopped = false;
            // If an older loop is still running, it exits because it is no longer the registered
            // thread.
            thread = new Thread(this);
            thread.start();

        }
    }

    public void run(){

        long delay;
        long currentTime;
        long previousTime;

        int frameCount = 0;

        while((! stopped) && (thread == Thread.currentThread())){

            try{

                previousTime = System.currentTimeMillis();

                // process and render a frame
                processFrame(frameCount++);
                // Polled below: waits at most 7 sleeps of 5 ms for the flag, then sets it
                // regardless.
                finishedRepainting = false;
                repaint();

                if(! DISABLE_SERVICE_REPAINTS){
                    serviceRepaints();
                }

                int maxRepaintCount = 0;

                // wait briefly for the repaint to finish
                while((! finishedRepainting) && (maxRepaintCount < 7)){
                    Thread.sleep(5L);
                    maxRepaintCount++;
                }

                finishedRepainting = true;

                currentTime = System.currentTimeMillis();
                delay = currentTime - previousTime;

                // Paces frames to at least 25 ms, so a frame taking 10 ms sleeps 15 ms.
                if(delay < 25L){
                    try{
                        Thread.sleep(25L - delay);
                    }catch(Exception ex){
                    }
                }

            } catch(Exception e){
                // A failing frame is logged and the loop keeps going after a 25 ms pause.
                e.printStackTrace();
                try{
                    Thread.sleep(25L);
                }catch(Exception ex){
                }
            }
        }

        // Clears the reference only if start has not already replaced this thread.
        if(thread == Thread.currentThread()){
            thread = null;
        }
    }

    public void stop(){
         // The loop stops after its current frame; this does not wait for the thread to end.
         stopped = true;
    }
}
