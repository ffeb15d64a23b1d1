/*
 * A map character that ties tile coordinates to a screen position and an Animation, whose sequence
 * index is always set to the facing value: 0 to 3 while walking and 4 to 7 after stopMoving. Roles
 * come from the create methods. Each frame, the caller runs updateMovement or updateIdle and then
 * drawRole, which paints the shadow and advances the animation. resetPosition derives the screen
 * position from the tile coordinates, and getTileX and getTileY give the tile one step ahead in
 * the facing direction.
 */
import javax.microedition.lcdui.Image;

public final class Role {



    Point position = new Point();

    Point target = new Point();
    /**
     * Tile coordinates; resetPosition turns them into position.
     */
    int pixelX;
    int pixelY;
    /**
     * Starts at -1; stopMoving turns that into 7 through the & 3.
     */
    int facing = -1;
    /**
     * Pixels moved per updateMovement call, also the divisor that resets walkTimer.
     */
    int frameDelay;
    int walkTimer;
    int idleTimer;
    int moveSpeed;

    static final int DIR_UP = 0;
    static final int DIR_DOWN = 1;
    static final int DIR_LEFT = 2;
    static final int DIR_RIGHT = 3;

    boolean moving;
    Image shadowImage;

    String name;
    int level;
    int kind;

    Animation animation;

    void setTile(int iX, int iY) {

        setPixelPosition(iX, iY);
        resetPosition();
        target.setPoint(position);
    }//setTile(int, int)


    void setPixelPosition(int iPx, int iPy) {
        pixelX = iPx;
        pixelY = iPy;
    }//setPixelPosition(int, int)


    /**
     * Uses a copy of the spec's animation, so each role plays on its own over shared data; no tile
     * is set.
     */
    static Role createFromSpec(Fighter spec) {

        Role role = new Role();
        role.name = spec.name;
        role.attachAnimation(spec.sprite.copy());
        role.kind = spec.roleId;
        role.frameDelay = 8;
        role.moveSpeed = 0;

        return role;
    }


    /**
     * Attaches no animation, so attachAnimation must run before drawRole or setFacing.
     */
    static Role createNamed(String name, int kind, int speed, int level, int tileX, int tileY) {

        Role role = new Role();
        role.name = name;
        role.kind = kind;
        role.moveSpeed = speed;
        role.level = level;
        role.frameDelay = kind >= 60 ? 4 : 8;

        role.setTile(tileX, tileY);
        return role;
    }


    static Role createFromAnimation(Animation animation, int tileX, int tileY) {

        Role role = new Role();

        role.setTile(tileX, tileY);
        role.attachAnimation(animation);

        role.kind = -1;

        role.frameDelay = 4;
        role.moveSpeed = 3;
        role.pickRandomFrame();
        return role;
    }


    void attachAnimation(Animation a) {
        animation = a;
        // Needs the animation's shadowId to index GameScreen.shadowImages.
        shadowImage = animation.getShadowImage();
        animation.startLoop(0);
    }


    void drawRole() {
        try {
            // The shadow shows only below sequence 8 for kind 34 and up, or below 9 otherwise;
            // anchor 33 is BOTTOM|HCENTER, 3 pixels below the feet.
            if (animation.sequenceIndex < (kind >= 34 ? 8 : 9)) {
                GameCanvas.graphics.drawImage(shadowImage, position.x, position.y + 3, 33);
            }
            animation.drawAndAdvance(position.x, position.y);
        } catch (Exception e) {
            GameCanvas.log("drawRole(" + kind + ") error");
            e.printStackTrace();
        }
    }


    void updateMovement() {
        if (moving) {
            position.moveDirection(facing, frameDelay);
            if (--walkTimer < 0) {
                // Example: frameDelay 8 resets it to 1 and frameDelay 4 to 3, one count per step
                // across a 16-pixel tile.
                walkTimer = frameDelay < 16 ? 16 / frameDelay - 1 : 0;
            }
        }
    }


    void setFacing(int iDir) {
        if (facing != iDir) {
            facing = iDir;
            // Restarts only on a change, so repeated calls with the same direction keep the
            // current frame playing.
            animation.startLoop(facing);
        }
    }


    int oppositeFacing() {
        // XOR 1 swaps up with down and left with right.
        return facing ^ 1;
    }


    void refreshFacing() {
        if (facing < 4) {
            stopMoving();
        }
    }


    void stopMoving() {
        moving = false;
        // Keeps the two direction bits and moves into the 4 to 7 range.
        facing = (facing & 3) + 4;
        animation.startLoop(facing);
    }//_stopMoving


    void resetPosition() {
        walkTimer = 0;
        // Screen x comes from pixelY and y from pixelX: pixelX 2 and pixelY 3 give (56, 47).
        position.setPosition((pixelY << 4) + 8, (pixelX << 4) + 15);
    }//_resetPosition


    int getTileX() {
        int i = ((facing & 0x3) << 1);
        // Facing 0 gives pixelX-1 and facing 1 gives pixelX+1; left and right leave it.
        return pixelX + (i <= 3 ? i - 1 : 0);
    }//_getTileX


    int getTileY() {
        int i = ((facing & 0x3) << 1);
        // Facing 2 gives pixelY-1 and facing 3 gives pixelY+1; up and down leave it.
        return pixelY + (i >= 4 ? (i - 5) : 0);
    }//_getTileY


    void updateIdle() {

        if (--idleTimer < 0) {
            // A new random sequence is chosen after at least 12 more calls.
            idleTimer = 12 + GameCanvas.randomInt(12);
            pickRandomFrame();
        }

        // The role turns toward a target 80 or more away.
        if (kind == 61 && position.isFar(target, 80)) {
            setFacing(position.directionTo(target));
        }
    }//_updateIdle


    void pickRandomFrame() {
        do {
            // Retries until a non-empty sequence starts, so at least one must exist; facing can
            // land on any sequence index.
            facing = GameCanvas.randomInt(animation.frameSequences.length);
        } while(!animation.startLoop(facing));
    }
}//_Role
