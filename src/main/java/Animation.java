/*
 * Loads an animation resource and plays it. loadCommonData reads everything in one pass: image
 * names, module tables, the first module id of each image, frames built from positioned and
 * transformed modules, and byte sequences of frame/duration pairs. It then wraps each image in a
 * SpriteSheet. startSequence picks a sequence; after that, each draw call paints the current frame
 * through drawImagePart, which maps a global module id to an image and a local index, and advance
 * moves the tick counter on. The static pending fields steer loadCommonData, so createRole sets
 * them before the load and clears them after.
 */
import java.io.IOException;

import javax.microedition.lcdui.Image;

//1. 可以从资源文件中加载动画数据;
//2. 按顺序播放
//3. 支持一个事件
//4. 所有的帧只能为子帧的迭加组成,不能将部分子帧独立出来构成另外的帧;

public final class Animation {

    /**
     * Prefix for the .ani data file and for every image name that loadCommonData loads.
     */
    static final String PATH = "ani/";

    byte[] imageStarts;
    // first module id of each image

    int[][] frames;
    // per module: [moduleId][x][y][transform]

    byte[][] frameSequences;
    // pairs of [frameIndex][time]

    SpriteSheet[] parts;

    int[] currentFrame; // frame being drawn, same layout as frames[]

    byte[] currentSequence;
    // pairs of [frameIndex][time]

    int sequenceIndex;
    /**
     * Position of the current pair within currentSequence, not a frame id; the pair starts at byte
     * sequenceFrame*2.
     */
    int sequenceFrame;
    /**
     * Ticks spent on the current pair; setFrameIndex resets it to 0.
     */
    int frameTick;
    /**
     * Remaining plays: 0 repeats without end, and n stops when the n-th pass ends.
     */
    int loopCount;
    /**
     * Cleared when the last pass ends; draw then paints nothing, while drawAndAdvance still paints
     * the last frame.
     */
    boolean playing;

    int[] events; // per sequence: bit n set when frame n fires an event

    int shadowId = -1;
    //shadow image index into GameScreen.shadowImages
    int shadowOffsetX, shadowOffsetY;
    //shadow offset


    static int pendingTypeId = -1, pendingVariant;
    
    public Animation(){}

    public Animation( String  fileName){
    	loadCommonData(fileName);
    }
    /**
     * Loads the data, then starts sequence type played act times, where 0 means without end.
     */
    public Animation (String fileName, int type, int act){
    	loadCommonData(fileName);
    	startSequence(type,act);
    }
    

    
    static Animation createRole(int type, int part) {
        GameCanvas.log("createRoleAnim(" + type + ", " + part + ")");
        
        Animation animation = new Animation();
    	// Reset after the load, so loads made later without createRole skip the shadow bytes.
    	pendingTypeId = type;
        pendingVariant = part;

        animation.loadCommonData("r"+type);
    	pendingTypeId = -1;
        pendingVariant = 0;  
    	return animation;
    }


    void loadCommonData(String fileName) {
    	try {
            GameCanvas.log("readCommonData: " + PATH + fileName  + ".ani");
            GameCanvas.openResource(PATH + fileName  + ".ani");
            System.out.println("fileName  ="+ fileName  + ".ani");
            String[] imageNames = GameCanvas.readStrings();
            for(int ii =0;ii<imageNames.length;ii++)
            {
            	System.out.println("imageNames [" + ii +"]="+ imageNames[ii]);
            }
            
            // Each module table holds count*4 entries, filled from the last index down.
            int[][] modules = new int[GameCanvas.dataIn.read()][];
        	for (int i = modules.length - 1; i >= 0; --i) {
                modules[i] = new int[GameCanvas.dataIn.read()  << 2];
                for (int j = modules[i].length - 1; j >= 0; --j) {
                	modules[i][j] = GameCanvas.dataIn.read();
                }
        	}
        	
            imageStarts = GameCanvas.readBytes();

            frames = new int[GameCanvas.dataIn.read()][];
            for (int i = frames.length - 1; i >= 0; --i) {
                int[] frame = frames[i] = new int[GameCanvas.dataIn.read() << 2];
                // Entries are read from the end backwards, so the file lists a frame's modules in
                // reverse of their array order; each entry is module id, x and y as signed shorts,
                // then transform.
                for (int j = frame.length - 4; j >= 0; j -= 4) {
                    frame[j] = GameCanvas.dataIn.read();
                    frame[j + 1] = GameCanvas.dataIn.readShort();
                    frame[j + 2] = GameCanvas.dataIn.readShort();
                    frame[j + 3] = GameCanvas.dataIn.read();
                }
            }

            frameSequences = GameCanvas.readByteTable();
            // Only loads made through createRole read these bytes, and they sit before the event
            // count in the data.
            if (pendingTypeId >= 0) {
            	shadowId = GameCanvas.dataIn.read();
            	shadowOffsetX = GameCanvas.dataIn.read();
            	shadowOffsetY = GameCanvas.dataIn.read();
            	}
            // A negative count leaves events null.
            int nEvent = GameCanvas.dataIn.read();
            if (nEvent >= 0) {
            	events = new int[nEvent];
            	for (int i = nEvent - 1; i >= 0; --i) {
            		events[i] = GameCanvas.dataIn.readInt();
            		}
            	}
            GameCanvas.closeInput();

            // Images are built after the input is closed; shadowId must already be read, because
            // the shadow image below indexes by it.
            this.parts = new SpriteSheet[imageNames.length];
            int i = imageNames.length - 1;
            int j = 0;
            // a last image named "s" stands for the shadow image
            if (i >= 0 && imageNames[i].equals("s")) {
            	this.parts[i] = new SpriteSheet(getShadowImage(), modules[i]);
            	--i;
            	}
            // With a variant, the first image is loaded with it, and j makes the plain loop stop
            // before index 0.
            if (pendingVariant > 0) {
            	this.parts[0] = new SpriteSheet( SpriteSheet.loadSpriteFile(PATH + imageNames[0], pendingVariant), modules[0]);
            	++j;
            	}
            for (; i >= j; --i) {
            	this.parts[i] = new SpriteSheet(PATH +  imageNames[i], modules[i]);
            	}
            imageNames = null;
            modules = null;

        } catch (Exception e) {
            // On failure, fields read so far keep their new values and the rest stay as they were.
            e.printStackTrace();
            try {
                GameCanvas.closeInput();
            } catch (IOException ioe) {
            }
            return;
        }
	}//_loadCommonData(java.lang.String)
	

    Image getShadowImage() {
        GameCanvas.log("shadowId: " + shadowId);
        return GameScreen.shadowImages[shadowId];
	}//_getShadowImage


    /**
     * Shares every data array by reference with the source but copies none of the playback state,
     * so the copy needs a start call before it is drawn; two copies can then play different
     * sequences over the same data.
     */
    Animation copy() {
        Animation newAni = new Animation();
        newAni.imageStarts = imageStarts;
        newAni.frames = frames;
        newAni.frameSequences = frameSequences;
        newAni.parts = parts;
        newAni.shadowId = shadowId;
        newAni.events = events;
        newAni.shadowOffsetX = shadowOffsetX;
        newAni.shadowOffsetY = shadowOffsetY;
        
        return newAni;
    }//_copy

    /**
     * Compares array identity, so it is true for copies made by copy and false for separately
     * loaded files even if their contents are equal.
     */
    boolean isSameAnimation(Animation ref){
        return ref != null && this.frameSequences == ref.frameSequences && this.frames == ref.frames;
    }


    boolean startLoop(int iSeqIdx) {   
        return startSequence(iSeqIdx, 0);
    }//_startLoop


    boolean startOnce(int iSeqIdx) {
        return startSequence(iSeqIdx, 1);
    }//_startOnce


    /**
     * Returns false and leaves playback unchanged when the index is out of range or the sequence
     * is empty.
     */
    boolean startSequence(int iSeqIdx, int iTimes) {
        if (iSeqIdx < 0 || iSeqIdx >= this.frameSequences.length
                || this.frameSequences[iSeqIdx].length == 0) {
            return false;
        }
        
        sequenceIndex = iSeqIdx;
        currentSequence = frameSequences[iSeqIdx];
        setFrameIndex(0);
        loopCount = iTimes;
        playing = true;
        return true;
    }//startSequence


    void setFrameIndex(int iAniIdx) {
        sequenceFrame = iAniIdx;
        
        // The & 0xFF reads the stored byte as unsigned, so frame ids 128 to 255 work.
        currentFrame = frames[currentSequence[ (sequenceFrame << 1)] & 0xFF];
        frameTick = 0;
    }//setFrameIndex


    /**
     * Example: sequence bytes {3,2,5,1} show frame 3 for two calls, then frame 5 for one. With
     * loopCount 2, the first end drops it to 1 and restarts at pair 0; the second drops it to 0
     * and stops, leaving frame 5 current.
     */
    void advance() {
        if (playing) {
            frameTick++;
            if (frameTick >= currentSequence[(sequenceFrame << 1) + 1]) {
                sequenceFrame++;
                if (sequenceFrame >= currentSequence.length >> 1) {
                    if (loopCount > 0 && --loopCount == 0) {
                        playing = false;
                    } else {
                        setFrameIndex(0);
                    }
                } else {
                    setFrameIndex(sequenceFrame);
                }
            }
        }
    }//_advance


    void draw(int iX, int iY) {
        if (playing) {
            drawParts(iX, iY);
            advance();
        }
    }//_draw


    void drawAndAdvance(int iX, int iY) {
        drawParts(iX, iY);
        advance();
    }//_drawAndAdvance


    void drawAndAdvanceFlipped(int iX, int iY, boolean bReverse) {
        drawFlipped(iX, iY,bReverse);
        advance();
    }


    void drawParts(int iX, int iY) {
        for (int i = currentFrame.length - 4; i >= 0; i -= 4) {
            // Anchor 20 is Graphics.TOP|LEFT, so the frame offsets place each module's top-left
            // corner; modules are drawn from the last entry to the first.
            drawImagePart(currentFrame[i], currentFrame[i + 1] + iX, currentFrame[i + 2] + iY, 20, currentFrame[i + 3]);
        }
    }//_drawParts


    void drawFlipped(int iX, int iY, boolean bReverse) {

        if (bReverse) {
            for (int i = currentFrame.length - 4; i >= 0; i -= 4) {
                // Mirrors about iX: the x offset is negated, anchor 24 (TOP|RIGHT) puts the
                // module's right edge at that point, and mirrorDirection swaps the transform for
                // its partner.
                drawImagePart(currentFrame[i], -currentFrame[i + 1] + iX, currentFrame[i + 2] + iY, 24, mirrorDirection(currentFrame[i + 3]));
            }
        } else {
            drawParts(iX, iY);
        }
    }


    /**
     * Takes a frame id, not a sequence position, and leaves that frame as currentFrame until the
     * next setFrameIndex.
     */
    void drawSequenceAt(int iFrameIdx, int iX, int iY) {
        
        currentFrame = frames[iFrameIdx];
        drawParts(iX, iY);
    }


    void drawSequenceAtFlipped(int iFrameIdx, int iX, int iY, boolean bReverse) {
        
        currentFrame = frames[iFrameIdx];
        drawFlipped(iX, iY, bReverse);
    }


    void drawImagePart(int id, int iX, int iY, int iAnchor, int iTransform) {

        int imageIndex = imageStarts.length - 1;
        try {
            // find the image whose module range holds id
            for (; imageIndex >= 0 && id < imageStarts[imageIndex]; imageIndex--);
            parts[imageIndex].drawFrame(id - imageStarts[imageIndex], iX, iY, iAnchor, iTransform);
        } catch (Exception e) {
            GameCanvas.log("images[" + imageIndex + "]: " + parts[imageIndex]);
            GameCanvas.log("_mouduleId: " + id);
            e.printStackTrace();
        }
    }


    boolean hasEvent() {
        // True only on the first tick of a pair whose bit is set; for example events[2] = 5 fires
        // on pairs 0 and 2 of sequence 2. Java masks the shift count to five bits, so pair 32
        // reuses bit 0.
        return events != null && frameTick == 0 && (events[sequenceIndex] & 1 << sequenceFrame) != 0;
    }//_hasEvent


    int countEvents() {
        return countEventsAt(sequenceIndex);
    }//_countEvents


    /**
     * Counts the set bits of the sequence's 32-bit event mask; events must not be null.
     */
    int countEventsAt(int iSeqIdx) {
        int iCount = 0;

        for (int i = 31; i >= 0; i--) {
            if ((events[iSeqIdx] & 1 << i) != 0) {
                iCount++;
            }
        }

        return iCount;
    }


    /**
     * Pairs transform 0 with 2, 1 with 3, 4 with 5 and 6 with 7; any other value gives 0.
     */
    int mirrorDirection(int iTransform) {
        switch (iTransform) {
            case 0:
                return 2;
            case 1:
                return 3;
            case 2:
                return 0;
            case 3:
                return 1;
            case 4:
                return 5;
            case 5:
                return 4;
            case 6:
                return 7;
            case 7:
                return 6;
        }

        return 0;
    }
    
}//_Animation
