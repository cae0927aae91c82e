/*
 * Drives one enemy. loadNpcData reads its record and looks up its stats for the current
 * GameScreen.stage. It then loads the animation (.ani) and sprite part (.ico) tables that every
 * box, timing and draw call reads afterwards, so it must run, with spawnIndex already set, before
 * update or render. Each update decays the hurt, action and flash timers, runs the attack effect
 * and the attack decision, and advances the frame; at the end of an animation it fires projectiles
 * and applies the queued pendingState through setState. Positions and speeds are fixed point with
 * 8 fraction bits, boxes are pixel offsets from the position, and npcData[10] holds an engagement
 * flag shared by tryAttack, returnToStart and update.
 */
package unnamed;

import actionengine.GameMIDlet;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public class Npc
{
    /**
     * Leaves every table null until loadNpcData fills it. jumpState -1 and attackIndex -1 mean no
     * turn-around phase and no running attack effect, and hurtTimer's initializer 7 is its resting
     * value.
     */
    public Npc()
    {
        npcData = null;
        projectiles = null;
        animData = null;
        jumpState = -1;
        attackIndex = -1;
        projectile = null;
    }

    /**
     * Starts animation s from frame 0 and turns the facing to wantRight, so a direction chosen
     * earlier takes effect only here.
     */
    private void setState(int s)
    {
        state = (byte)s;
        frameIndex = 0;
        frameTimer = getFrameTicks(state, 0);
        // The body's left edge in fixed point is taken from the old box before the boxes are
        // replaced. When the facing flips, posX is moved so that this edge stays at the same world
        // x instead of the sprite jumping by the box width.
        int sx = posX + (bodyBox[0] << 8);
        bodyBox = getBodyBox(state, 0, !wantRight);
        attackBox = getAttackBox(state, 0, !wantRight);
        if(facingRight != wantRight)
        {
            facingRight = wantRight;
            posX = sx - (bodyBox[0] << 8);
        }
        // Columns 2 and 3 of the animation row are per-update speeds in whole pixels; shifting by
        // 8 converts them to fixed point, so 3 becomes 768. The x speed is negated when facing
        // left.
        velX = animData[state][2] << 8;
        velY = animData[state][3] << 8;
        if(!facingRight)
            velX = -velX;
    }
    
    /**
     * Counts v down only while it is below rest, and once v drops below 0 it snaps straight to
     * rest. rest is therefore the resting value, and anything at or above it is left alone.
     * From 6 with rest 7 it takes seven calls: 5, 4, 3, 2, 1, 0, then 7.
     */
    public byte decayTowards(byte v, byte rest)
    {
        if(v < rest)
        {
            v--;
            if(v < 0)
                v = rest;
        }
        return v;
    }

    /**
     * update has already added velX when this runs, so returning true undoes that step. It returns
     * false and keeps the step only when no block is found at the hitbox edge on the moving side
     * but the same row one tile further that way holds a block. Only blocks are tested, since
     * checkTiles is false in every call here.
     */
    public boolean moveHorizontally(int botX, int botY)
    {
        if(velX > 0)
        {
            if(findHitTileBelow(botX, botY, bodyBox, false, true) == null)
                if(findHitTileAcross(botX + GameStage.tileWidth, botY, bodyBox, facingRight, false, true) != null)
                    return false;
        } else
        if(findHitTileAbove(botX, botY, bodyBox, false, true) == null)
            if(findHitTileAcross(botX - GameStage.tileWidth, botY, bodyBox, facingRight, false, true) != null)
                return false;
        posX -= velX;
        return true;
    }

    /**
     * hurt is the hurtTimer value after update has decayed it. takeDamage sets 6 and update makes
     * it 5 at once, so 5 and 4 return a knockback of 4 or 6 pixels (1024 or 1536), negative when
     * pushLeft. Then 3, 2, 1 and 0 each halve the speed again, for example 1024, 512, 256, 128,
     * 64, and at 7 the speed is kept.
     */
    public int computeSpeed(int hurt, boolean fastPush, boolean pushLeft, int speed)
    {
        if(hurt == 7)
            return speed;
        if(hurt <= 3)
            return speed / 2;
        int push = (fastPush ? 6 : 4) << 8;
        return pushLeft ? -push : push;
    }

    public void render(Graphics g)
    {
        // Projectiles are drawn first so the body covers them.
        drawProjectiles(g);
        int x = posX >> 8;
        int y = posY >> 8;
        if(!GameStage.isOffScreen(x, y, bodyBox))
        {
            // blink while recovering from a hit
            if(hurtTimer < 7 && hurtTimer % 2 == 0)
                return;
            // World pixels become screen pixels by subtracting the camera.
            int x2 = x - GameStage.cameraX;
            int y2 = y - GameStage.cameraY;
            drawDamageNumber(g, x2, y2 + damageTextY, !facingRight);
            drawSprite(g, state, frameIndex, !facingRight, x2, y2, npcData[1]);
        }
        // The attack effect has its own stored world position and facing, so it keeps drawing
        // where it started even if the body turns. It is skipped on blink frames because of the
        // early return above.
        if(attackIndex != -1)
            drawSprite(g, attackAnim, attackFrame, !attackFacing, attackPosX - GameStage.cameraX, attackPosY - GameStage.cameraY, npcData[1]);
    }

    /**
     * Quietly draws nothing for an out-of-range animation or frame. Parts are drawn from last to
     * first, so part 0 ends up on top.
     */
    public void drawSprite(Graphics g, int id, int frame, boolean mirror, int x, int y, int graphicChoice)
    {
        if(id < 0 || id >= animData.length)
            return;
        if(frame < 0 || frame >= animData[id][0])
            return;
        byte biasX = getFrameOffsetX(id, frame);
        byte biasY = getFrameOffsetY(id, frame);
        int spriteId = getSpriteIndex(id, frame) & 0xff;
        for(int k = spriteParts[spriteId][0] - 1; k >= 0; k--)
        {
            // A spriteParts row is [part count, body flag, attack flag], then one (part id, x, y)
            // triple per part from index 3.
            short pid = spriteParts[spriteId][3 + k * 3 + 0];
            int px = biasX + spriteParts[spriteId][3 + k * 3 + 1];
            int py = biasY + spriteParts[spriteId][3 + k * 3 + 2];
            // Mirroring reflects the part around the anchor and subtracts its width so its right
            // edge lands where its left edge was: a part at x 4 and 10 wide moves to -14, covering
            // -14 to -4.
            if(mirror)
                px = -px - GameStage.enemySprites[graphicChoice].getFrameWidth(pid);
            GameStage.enemySprites[graphicChoice].drawFrame(g, pid, x + px, y + py, mirror, false);
        }

    }

    /**
     * Queues state 1 and reports true only from states 0 and 1. Any other state clears the queue
     * to 0 so that state 0 follows. The queued value is applied at the end of the current
     * animation by update.
     */
    public boolean canStartAction()
    {
        switch(state)
        {
        case 0:
        case 1:
            pendingState = 1;
            return true;
        }
        pendingState = 0;
        return false;
    }

    public void update()
    {
        // When the hurt countdown ends with hp at or below 0, state 3 is queued. Damage and the
        // map-bottom drop therefore lead to state 3 only after the blink finishes.
        if(hurtTimer < 7)
        {
            hurtTimer = decayTowards(hurtTimer, (byte)7);
            if(hurtTimer == 7 && hp <= 0)
                pendingState = 3;
        }
        updateAttack();
        tryAttack();
        // frameTimer counts down from the frame's tick value and the frame advances once it goes
        // below 0, so a frame with 2 ticks is shown for 3 updates.
        byte maxFrame = (byte)animData[state][0];
        frameTimer--;
        if(frameTimer < 0)
        {
            frameIndex++;
            // State 3 stays on its last frame and returns early, so that state never moves or
            // reacts again.
            if(state == 3)
            {
                frameIndex = (byte)Math.min(frameIndex, maxFrame - 1);
                return;
            }
            // End of the animation: projectile, action timer and home return run before the
            // pending state is applied. applyPendingState always returns true, so this update
            // stops there, without box refresh or movement.
            if(frameIndex >= maxFrame)
            {
                trySpawnProjectile();
                decrementActionTimer();
                returnToStart();
                if(applyPendingState())
                    return;
            }
            bodyBox = getBodyBox(state, frameIndex, !facingRight);
            attackBox = getAttackBox(state, frameIndex, !facingRight);
            frameTimer = getFrameTicks(state, frameIndex);
        }
        // actionTimer rests at npcData[8] and only counts once decrementActionTimer has nudged it
        // below rest. With rest 45 it goes 44, 43, ..., 0 and then snaps back to 45, and
        // reactToPlayer allows a new attack only at rest.
        actionTimer = decayTowards(actionTimer, npcData[8]);
        // flashTimer rests at 8; takeDamage drops it to 7, after which it counts down to 0 and
        // snaps back to 8.
        flashTimer = decayTowards(flashTimer, (byte)8);
        // While not engaged, a step that would pass over startX snaps the body onto it and stops
        // it instead of letting it oscillate around home.
        if(npcData[10] == 0 && Math.abs(posX - startX) < Math.abs(velX)){
            posX = startX;
            velX = 0;
        }
        velX = computeSpeed(hurtTimer, Player2.state > 11, Player2.facingLeft, velX);
        posX += velX;
        posY += velY;
        int x = posX >> 8;
        int y = posY >> 8;
        // Edge codes are in tiles: -1 or -2 in x undoes this step and sets jumpState 0, which
        // makes the next updateJumpState turn the enemy around.
        byte result[] = checkMapEdges(x, y, bodyBox, velX);
        if(result[0] == -1 || result[0] == -2)
        {
            posX -= velX;
            jumpState = 0;
        }
        // Falling below the map bottom moves it 64 pixels further down (16384 in fixed point) and
        // sets hp to 0.
        if(result[1] == -2)
        {
            posY += 16384;
            hp = 0;
            jumpState = 0;
        }
        // The block check runs only when the body is fully inside the map on both axes; when it
        // undoes the step, jumpState 0 also requests a turn.
        if(result[0] == 0 && result[1] == 0)
            if(moveHorizontally(x, y))
                jumpState = 0;
    }

    /**
     * setState is called with the value just stored so that the frame, timers, boxes and speed are
     * all reset. States 2 and 4, the two that tryAttack starts, also set a sound id on the game
     * screen.
     */
    private boolean applyPendingState()
    {
        state = pendingState;
        pendingState = 0;
        setState(state);
        if(state == 2)
            GameMIDlet.gameScreen.pendingSound = 3;
        else
        if(state == 4)
            GameMIDlet.gameScreen.pendingSound = 4;
        return true;
    }

    /**
     * Engagement values 1 and 2 stop the walk home. Away from startX it queues state 1 with
     * wantRight set by which side of startX it is on. Reaching startX writes 2, which blocks
     * further calls until tryAttack writes 0 or 1 again.
     */
    private void returnToStart()
    {
        if(npcData[10] > 0)
            return;
        if(posX != startX)
        {
            wantRight = posX > startX;
            pendingState = 1;
        } else
        {
            npcData[10] = 2;
        }
    }

    /**
     * Fires only for kinds with a nonzero projectile flag and only as state 2 or 4 ends. The shot
     * starts 30 pixels back when facing right, or 15 pixels ahead otherwise, and randomly 12 or 27
     * pixels up.
     */
    private void trySpawnProjectile()
    {
        if(statTable[GameScreen.stage][kindIndex][3] == 0)
            return;
        if(state != 2 && state != 4)
            return;
        int dx = 30;
        int offsetX = (facingRight ? -dx : dx / 2) << 8;
        int offsetY = (Math.abs(random.nextInt()) % 2 != 0 ? -12 : -27) << 8;
        spawnProjectile(posX + offsetX, posY + offsetY, facingRight, getProjectileSpeed());
        // spawnProjectile leaves the new shot in the projectile field, which is why it is added to
        // the list here.
        projectiles.addElement(projectile);
    }

    /**
     * Moves actionTimer one below rest after an attack animation, because decayTowards leaves a
     * value at rest untouched.
     */
    private void decrementActionTimer()
    {
        if((state == 2 || state == 4) && actionTimer == npcData[8])
            actionTimer--;
    }

    private byte getAttackRange()
    {
        return (byte)statTable[GameScreen.stage][kindIndex][2];
    }

    private byte getActionRest()
    {
        return (byte)statTable[GameScreen.stage][kindIndex][1];
    }

    /**
     * Starting hp comes from the stage's spawn value for spawnIndex, while maxHp reads column 5 of
     * statTable.
     */
    private short getBaseHp()
    {
        return GameStage.spawnValues[spawnIndex];
    }

    private byte getProjectileSpeed()
    {
        return (byte)statTable[GameScreen.stage][kindIndex][6];
    }

    /**
     * The attack box follows the part triples and, when the body flag is set, the body box's four
     * values. The result is {left, top, right, bottom}: stored values plus the frame offset. With
     * offset (2, -40) and stored 0, 0, 20, 30 it is {2, -40, 22, -10}. Returns null when the
     * animation or frame is out of range or the sprite has no attack box.
     */
    public byte[] getAttackBox(int id, int frame, boolean mirror)
    {
        if(id >= animData.length)
            return null;
        if(frame < 0 || frame >= animData[id][0])
            return null;
        byte spriteIndex = getSpriteIndex(id, frame);
        short sp[] = spriteParts[spriteIndex];
        if(sp[2] == 0)
            return null;
        byte sx = getFrameOffsetX(id, frame);
        byte sy = getFrameOffsetY(id, frame);
        int j = 3 + sp[0] * 3 + (sp[1] == 0 ? 0 : 4);
        byte b[] = {sx, sy, sx, sy};
        for(byte i = 0; i < 4; i++)
        {
            b[i] += sp[j + i];
        }

        return mirrorBox(b, mirror);
    }

    /**
     * A record at offset k is three header bytes (trigger state, effect animation, step count)
     * followed by one (frame, x, y) triple per step. One step gives 3 + 3 = 6 bytes, as in {1, 2,
     * 4, 1, 1, -26, -16}, where the leading 1 is the record count.
     */
    public int getAttackRecordSize(byte b[], int index)
    {
        return 3 + b[index + 3] * 3;
    }

    /**
     * Returns a new box moved by the offsets; a null attack box is passed back as null.
     */
    public byte[] getBoxAt(byte id, byte frame, boolean mirror, int offsetX, int offsetY)
    {
        byte b[] = getAttackBox(id, frame, mirror);
        if(b != null)
            return new byte[] {
                (byte)(b[0] + offsetX), (byte)(b[1] + offsetY), (byte)(b[2] + offsetX), (byte)(b[3] + offsetY)
            };
        else
            return b;
    }

    /**
     * Each frame of an animation row has four entries starting at 6 + frame * 4: sprite index, x
     * offset, y offset, ticks. Frame 2 uses entries 14 to 17.
     */
    public byte getSpriteIndex(int id, int frame)
    {
        return (byte)animData[id][6 + frame * 4];
    }

    /**
     * Offsets are stored as 0 to 255, and the byte cast turns them back into -128 to 127.
     */
    public byte getFrameOffsetX(int id, int frame)
    {
        return (byte)animData[id][6 + frame * 4 + 1];
    }

    public byte getFrameOffsetY(int id, int frame)
    {
        return (byte)animData[id][6 + frame * 4 + 2];
    }

    /**
     * Falls back to index 1 when no row matches kindId.
     */
    public static int findKindIndex(byte kindId)
    {
        short kinds[][] = statTable[GameScreen.stage];
        for(int i = 0, ts = kinds.length; i < ts; i++)
        {
            if(kinds[i][0] == kindId)
                return i;
        }

        return 1;
    }

    /**
     * Same layout as getAttackBox, but the body box sits straight after the part triples and needs
     * the body flag.
     */
    public byte[] getBodyBox(int id, int frame, boolean mirror)
    {
        if(id >= animData.length)
            return null;
        if(frame < 0 || frame >= animData[id][0])
            return null;
        byte spriteIndex = getSpriteIndex(id, frame);
        short sp[] = spriteParts[spriteIndex];
        if(sp[1] == 0)
            return null;
        byte sx = getFrameOffsetX(id, frame);
        byte sy = getFrameOffsetY(id, frame);
        int j = 3 + sp[0] * 3;
        byte b[] = {sx, sy, sx, sy};
        for(byte i = 0; i < 4; i++) {
            b[i] += sp[j + i];
        }
        return mirrorBox(b, mirror);
    }

    /**
     * Reflects the box around x 0 in place and returns the same array: {2, -40, 22, -10} becomes
     * {-22, -40, -2, -10}.
     */
    public byte[] mirrorBox(byte box[], boolean mirror)
    {
        if(mirror)
        {
            byte left = box[0];
            box[0] = (byte)-box[2];
            box[2] = (byte)-left;
        }
        return box;
    }

    public short getHitDamage()
    {
        return statTable[GameScreen.stage][kindIndex][4];
    }

    /**
     * Idle phase: finds the first record whose trigger state equals the current state and whose
     * trigger frame for animStep equals frameIndex, then starts the effect. Active phase: moves
     * the effect and steps its frames. When the effect ends, animStep moves to the next step and
     * wraps at the record's step count.
     */
    public void updateAttack()
    {
        byte attackList[] = attackTable[GameScreen.stage][kindIndex];
        if(attackIndex == -1)
        {
            if(attackList[0] == -1)
                return;
            int k = 0;
            byte i = 0;
            for(byte ts = attackList[0]; i < ts; i++)
            {
                // The bounds check stops a step index beyond the record from reading past the
                // list.
                int triggerIndex = k + 4 + animStep * 3;
                if(attackList[k + 1] == state && triggerIndex < attackList.length && frameIndex == attackList[triggerIndex])
                {
                    attackIndex = i;
                    attackFacing = facingRight;
                    attackFrame = 0;
                    // The effect animation and its speeds are taken from attackList[2] and that
                    // animation's row. The speeds are whole pixels per update, unlike the body's
                    // fixed-point speed.
                    attackAnim = attackList[2];
                    frameCountdown = getFrameTicks(attackAnim, 0);
                    attackOffsetX = attackList[k + 5 + animStep * 3];
                    attackOffsetY = attackList[k + 6 + animStep * 3];
                    attackVelX = animData[attackAnim][2];
                    attackVelY = animData[attackAnim][3];
                    if(!facingRight) {
                        attackOffsetX = -attackOffsetX;
                        attackVelX = -attackVelX;
                    }
                    // The effect's world position starts at the body's pixel position plus the
                    // step offset, which was mirrored above when facing left.
                    attackPosX = attackOffsetX + (posX >> 8);
                    attackPosY = attackOffsetY + (posY >> 8);
                    // The shared attackBox now holds the effect's box rather than the body
                    // frame's.
                    attackBox = getBoxAt(attackAnim, (byte)0, !facingRight, attackOffsetX, attackOffsetY);
                    break;
                }
                k += getAttackRecordSize(attackList, k);
            }

            return;
        }
        attackPosX += attackVelX;
        attackPosY += attackVelY;
        attackOffsetX += attackVelX;
        attackOffsetY += attackVelY;
        byte maxFrame = (byte)animData[attackAnim][0];
        frameCountdown--;
        if(frameCountdown < 0)
        {
            attackFrame++;
            if(attackFrame >= maxFrame)
            {
                animStep++;
                int k = 0;
                // Walks the records again to find where the finished record starts so that its
                // step count can be read.
                for(byte i = 0; i < attackIndex; i++)
                    k += getAttackRecordSize(attackList, k);

                if(animStep >= attackList[k+3])
                    animStep = 0;
                attackIndex = -1;
            } else
            {
                frameCountdown = getFrameTicks(attackAnim, attackFrame);
                attackBox = getBoxAt(attackAnim, attackFrame, !facingRight, attackOffsetX, attackOffsetY);
            }
        }
    }

    public byte getFrameTicks(int id, int frame)
    {
        return (byte)animData[id][(6 + frame * 4) + 3];
    }

    /**
     * Width is right minus left, assuming a {left, top, right, bottom} box.
     */
    public byte getWidth(byte b[])
    {
        return (byte)(b[2] - b[0]);
    }

    // Returns {kind, tileX, tileY} for a non-zero kind, otherwise null.
    public byte[] makeHit(byte kind, byte tx, byte ty)
    {
        if(kind == 0)
            return null;
        return new byte[] {kind, tx, ty};
    }

    /**
     * A shot array is [speed/sprite index, x, y in fixed point, 1 if spawned facing right, damage,
     * x speed, y speed]. The facing flag mirrors the drawn frame.
     */
    public void drawProjectiles(Graphics g)
    {
        if(projectiles == null)
            return;
        for(byte i = 0; i < projectiles.size(); i++)
        {
            int shot[] = (int[])projectiles.elementAt(i);
            int x = (shot[1] >> 8) - GameStage.cameraX;
            int y = (shot[2] >> 8) - GameStage.cameraY;
            GameStage.tossSprites[shot[0]].drawFrame(g, 0, x, y, shot[3] == 1, false);
        }

    }

    /**
     * Marker type 1 counts only when a wall is asked for, and type 2 only when one is not, but
     * either counts when Player2.state is 1. Other markers always count. Walls return 2 or 4, the
     * rest 3 or 5, chosen by whether marker byte 3 is nonzero; 0 means no hit.
     */
    public byte getTileKind(int tx, int ty, boolean wantWall)
    {
        byte tileInfo[] = GameStage.findMarker(tx, ty);
        if(tileInfo == null)
            return 0;
        if(tileInfo[2] == 1){
            if(wantWall || Player2.state == 1)
                return (byte)(tileInfo[3] != 0 ? 2 : 4);
        } else
        if(tileInfo[2] == 2)
        {
            if(!wantWall || Player2.state == 1)
                return (byte)(tileInfo[3] != 0 ? 3 : 5);
        } else
        {
            if(wantWall)
                return (byte)(tileInfo[3] != 0 ? 2 : 4);
            return (byte)(tileInfo[3] != 0 ? 3 : 5);
        }
        return 0;
    }

    /**
     * Any tile whose info byte 1 is nonzero counts as a block, kind 1.
     */
    public byte getBlockKind(int tx, int ty)
    {
        byte blockInfo[] = GameStage.getTileInfo(tx, ty);
        if(blockInfo != null && blockInfo[1] != 0)
            return 1;
        return 0;
    }

    /**
     * Scans the single row containing y across every column spanned by the hitbox. All tile
     * markers are tested before any block, and the first hit is returned.
     */
    public byte[] findHitTileAcross(int x, int y, byte hitbox[], boolean wantWall, boolean checkTiles, boolean checkBlocks)
    {
        byte tw = GameStage.tileWidth;
        byte th = GameStage.tileHeight;
        byte cols[] = {
            (byte)((x + hitbox[0]) / tw), (byte)((x + hitbox[2]) / tw)
        };
        byte row = (byte)(y / th);
        if(checkTiles)
        {
            for(byte tx = cols[0]; tx <= cols[1]; tx++)
            {
                byte hit[] = makeHit(getTileKind(tx, row, wantWall), tx, row);
                if(hit != null)
                    return hit;
            }
        }
        if(checkBlocks)
        {
            for(byte tx = cols[0]; tx <= cols[1]; tx++)
            {
                byte hit[] = makeHit(getBlockKind(tx, row), tx, row);
                if(hit != null)
                    return hit;
            }
        }
        return null;
    }

    /**
     * Scans the column under the hitbox's left edge from its bottom row up to its top row, markers
     * first, then blocks.
     */
    public byte[] findHitTileAbove(int x, int y, byte hitbox[], boolean checkTiles, boolean checkBlocks)
    {
        byte tw = GameStage.tileWidth;
        byte th = GameStage.tileHeight;
        byte col = (byte)((x + hitbox[0]) / tw);
        byte rows[] = {
            (byte)((y + hitbox[1]) / th), (byte)((y + hitbox[3]) / th)
        };
        if(checkTiles)
        {
            for(byte ty = rows[1]; ty >= rows[0]; ty--)
            {
                byte hit[] = makeHit(getTileKind(col, ty, true), col, ty);
                if(hit != null)
                    return hit;
            }
        }
        if(checkBlocks)
        {
            for(byte ty = rows[1]; ty >= rows[0]; ty--)
            {
                byte hit[] = makeHit(getBlockKind(col, ty), col, ty);
                if(hit != null)
                    return hit;
            }
        }
        return null;
    }

    /**
     * Like findHitTileAbove but uses the column under the hitbox's right edge.
     */
    public byte[] findHitTileBelow(int x, int y, byte hitbox[], boolean checkTiles, boolean checkBlocks)
    {
        byte tw = GameStage.tileWidth;
        byte th = GameStage.tileHeight;
        byte col = (byte)((x + hitbox[2]) / tw);
        byte rows[] = {
            (byte)((y + hitbox[1]) / th), (byte)((y + hitbox[3]) / th)
        };
        if(checkTiles)
        {
            for(byte ty = rows[1]; ty >= rows[0]; ty--)
            {
                byte hit[] = makeHit(getTileKind(col, ty, false), col, ty);
                if(hit != null)
                    return hit;
            }
        }
        if(checkBlocks)
        {
            for(byte ty = rows[1]; ty >= rows[0]; ty--)
            {
                byte hit[] = makeHit(getBlockKind(col, ty), col, ty);
                if(hit != null)
                    return hit;
            }
        }
        return null;
    }

    /**
     * Tests two columns at one edge of the box on the row of its top edge: the left edge and one
     * tile right of it when leftSide, otherwise one tile left of the right edge and the right edge
     * itself.
     */
    public byte[] findHitTileAhead(int x, int y, byte hitbox[], boolean leftSide, boolean checkTiles, boolean checkBlocks)
    {
        byte tw = GameStage.tileWidth;
        byte th = GameStage.tileHeight;
        byte cols[] = {
            (byte)((x + hitbox[0]) / tw), (byte)((x + hitbox[0] + tw) / tw)
        };
        if(!leftSide)
        {
            cols[0] = (byte)((x + hitbox[2] - tw) / tw);
            cols[1] = (byte)((x + hitbox[2]) / tw);
        }
        byte row = (byte)((y + hitbox[1]) / th);
        if(checkTiles)
        {
            for(byte tx = cols[0]; tx <= cols[1]; tx++)
            {
                byte hit[] = makeHit(getTileKind(tx, row, leftSide), tx, row);
                if(hit != null)
                    return hit;
            }
        }
        if(checkBlocks)
        {
            for(byte tx = cols[0]; tx <= cols[1]; tx++)
            {
                byte hit[] = makeHit(getBlockKind(tx, row), tx, row);
                if(hit != null)
                    return hit;
            }
        }
        return null;
    }

    /**
     * Horizontal-only inclusive overlap of box b, placed at botX, with Player2's hitbox; vertical
     * position is ignored.
     */
    public boolean overlapsPlayer(int botX, int playerX, byte b[])
    {
        return botX + b[0] <= playerX + Player2.hitbox[2] && botX + b[2] >= playerX + Player2.hitbox[0];
    }

    /**
     * Runs only outside the attack states, with both sides alive, the hurt countdown over, and
     * either in state 1 or on the last frame of the current animation.
     */
    public void tryAttack()
    {
        if(state != 2 && state != 4 && hp > 0 && Player2.health > 0)
            if(hurtTimer >= 7)
                if(state == 1 || frameIndex >= animData[state][0] - 1)
                {
                    int selfX = posX >> 8;
                    int selfY = posY >> 8;
                    int playerX = Player2.posX >> 8;
                    int playerY = Player2.posY >> 8;
                    // gap is in pixels from the player's hitbox left edge to this body's left
                    // edge, positive when this body is further right; gapX is that distance in
                    // whole tiles.
                    int gap = selfX + bodyBox[0] - (playerX + Player2.hitbox[0]);
                    byte attackRange = getAttackRange();
                    byte tw = GameStage.tileWidth;
                    byte th = GameStage.tileHeight;
                    byte gapX = (byte)Math.abs(gap / tw);
                    // In Player2 states 6, 8 and 9 the player's bottom edge is used as its height.
                    if(Player2.state == 8 || Player2.state == 6 || Player2.state == 9)
                        playerY += Player2.hitbox[3];
                    // Once engaged, the stat range is replaced by 176 pixels in tiles, for example
                    // 11 tiles when tiles are 16 wide.
                    if(npcData[10] == 1)
                        attackRange = (byte)(176 / tw);
                    // Engaged means within range and the player's y lies above this body's y by
                    // less than two tiles and below it by less than one. Writing 0 or 1 also
                    // clears the 2 left by returnToStart.
                    npcData[10] = (byte)((gapX <= attackRange & playerY < selfY + th & playerY > selfY - th * 2) ? 1 : 0);
                    if(npcData[10] == 0)
                        return;
                    boolean nearby = false;
                    byte wantState = 2;
                    int attackDelta = 0;
                    boolean inReach = false;
                    if(statTable[GameScreen.stage][kindIndex][3] == 0)
                    {
                        // Melee kinds test the box only while actionTimer is at rest. Otherwise
                        // inReach stays false.
                        if(actionTimer == getActionRest())
                        {
                            // When npcData[5] is 1, state 4 replaces 2 on game frames that are a
                            // multiple of 3.
                            if(npcData[5] == 1 && GameMIDlet.gameScreen.frameCount % 3L == 0L)
                                wantState = 4;
                            byte attackBox[] = getAttackBox(wantState, animData[wantState][0] - 1, !facingRight);
                            // When the final attack frame has no attack box, the box of the last
                            // frame of the effect in the first record for wantState is used
                            // instead, moved by that record's offsets.
                            if(attackBox == null)
                            {
                                byte attackList[] = attackTable[GameScreen.stage][kindIndex];
                                byte recordCount = attackList[0];
                                if(recordCount != -1)
                                {
                                    int k = 0;
                                    for(byte i = 0; i < recordCount; i++)
                                    {
                                        if(attackList[k + 1] == wantState)
                                        {
                                            int p = !facingRight ? -1 : 1;
                                            attackBox = getBoxAt(attackList[2], (byte)(animData[attackList[2]][0] - 1), !facingRight, p * attackList[k + 5], attackList[k + 6 + animStep * 3]);
                                            break;
                                        }
                                        k += getAttackRecordSize(attackList, k);
                                    }

                                }
                            }
                            inReach = overlapsPlayer(selfX, playerX, attackBox);
                        }
                        // nearby is true within 5 tiles for kinds with flag 0 and within 8 tiles
                        // for the others. The others set inReach anywhere within 20 tiles.
                        nearby = Math.abs(gap) < tw * 5;
                    } else
                    {
                        nearby = Math.abs(gap) < tw * 8;
                        if(Math.abs(gap) <= tw * 20)
                            inReach = true;
                    }
                    reactToPlayer(gap, wantState, nearby, inReach);
                }
    }

    public void takeDamage()
    {
        // Player2 states 10 and 11 deal 10 and restore one energy up to maxEnergy, state 14 deals
        // 40, and every other state 20. The amount is stored negative so the drawn number shows a
        // minus sign.
        if(Player2.state == 10 || Player2.state == 11)
        {
            damageAmount = -10;
            Player2.energy++;
            if(Player2.energy > Player2.maxEnergy)
                Player2.energy = Player2.maxEnergy;
        }
        else if(Player2.state == 14)
        {
            damageAmount = -40;
        } else
        {
            damageAmount = -20;
        }
        hp += damageAmount;
        flashTimer--;
        // 6 starts the blink and knockback countdown that update and computeSpeed run.
        hurtTimer = 6;
    }

    public void reactToPlayer(int gap, byte wantState, boolean nearby, boolean inReach)
    {
        // Away from rest, only updateJumpState may run. At rest, wantRight follows gap's
        // sign, and wantState starts at once rather than at the end of the animation.
        if(actionTimer != getActionRest())
        {
            if(nearby && canStartAction())
                updateJumpState(gap);
        } else
        {
            // wantRight takes effect only when setState runs, here at once or at the next
            // animation end.
            wantRight = gap > 0;
            if(inReach)
            {
                pendingState = wantState;
                applyPendingState();
            } else
            {
                // Called only to queue state 1 or 0 for the end of the current animation.
                canStartAction();
            }
        }
    }

    /**
     * jumpState -1 sets wantRight from gap. 0 is set by update after a blocked step and
     * reverses wantRight. Kinds with flag 1 then hold 1 or 2 until gap reaches the other
     * sign. Other kinds go back to -1 with pendingState 0.
     */
    public void updateJumpState(int gap)
    {
        switch(jumpState)
        {
        case -1: 
            wantRight = gap < 0;
            break;

        case 0:
            wantRight = !facingRight;
            if(statTable[GameScreen.stage][kindIndex][3] == 1)
            {
                jumpState = (byte)(gap <= 0 ? 2 : 1);
            } else
            {
                jumpState = -1;
                pendingState = 0;
            }
            break;

        case 1:
            if(gap < 0)
                jumpState = -1;
            break;

        case 2:
            if(gap > 0)
                jumpState = -1;
            break;
        }
    }

    public void loadNpcData(byte data[])
        throws IOException
    {
        // A null record prints a message and leaves every table unset.
        if(data == null)
        {
            System.out.println("NPC\u6570\u636E\u672A\u8BFB\u53D6");
            return;
        }
        int bl = data.length;
        // Four spare slots are allocated. This method writes slots 8, 9 and 10: action rest,
        // attack range and the engagement flag.
        npcData = new byte[bl + 4];
        for(byte i = 0; i < bl; i++){
            npcData[i] = data[i];
        }
        // Byte 1 is both the kind id looked up in statTable and the number of the .ani resource.
        kindIndex = findKindIndex(npcData[1]);
        loadAnimation(npcData[1]);
        state = 0;
        // The initial facing is random, and wantRight matches it so that the first setState does
        // not shift the body.
        wantRight = facingRight = Math.abs(random.nextInt()) % 2 == 0;
        frameIndex = 0;
        frameTimer = getFrameTicks(state, 0);
        hp = getBaseHp();
        maxHp = statTable[GameScreen.stage][kindIndex][5];
        flashTimer = 8;
        actionTimer = npcData[8] = getActionRest();
        npcData[9] = getAttackRange();
        npcData[10] = 0;
        // Bytes 2 and 3 give the spawn tile. y is the bottom of that tile row, so column 3 row 5
        // with 16-pixel tiles gives x 48 and y 96, or 12288 and 24576 in fixed point.
        startX = posX = (npcData[2] * GameStage.tileWidth) << 8;
        startY = posY = ((npcData[3] + 1) * GameStage.tileHeight) << 8;
        velX = animData[state][2] << 8;
        velY = animData[state][3] << 8;
        bodyBox = getBodyBox(state, 0, !facingRight);
        attackBox = getAttackBox(state, 0, !facingRight);
        // Only kinds with projectile flag 1 get a list; the others keep it null, so
        // drawProjectiles and updateProjectiles return at once.
        if(statTable[GameScreen.stage][kindIndex][3] == 1)
            projectiles = new Vector();
    }

    /**
     * kindIndex here is the caller's value, the speed column from statTable, not the field. It
     * picks the sprite and sets the speed to kindIndex * 2 + 4 pixels: 0 gives 4 (1024) and 1
     * gives 6 (1536).
     */
    public void spawnProjectile(int pX, int pY, boolean faceRight, byte kindIndex)
    {
        projectile = new int[7];
        projectile[0] = kindIndex;
        projectile[1] = pX;
        projectile[2] = pY;
        projectile[3] = faceRight ? 1 : 0;
        projectile[4] = getHitDamage();
        projectile[5] = (kindIndex * 2 + 4) << 8;
        projectile[6] = 0;
    }

    /**
     * The .ani stream is a picture id, a move count and, for each move, a frame count, one byte,
     * four shorts and four unsigned bytes per frame. The shorts are shifted right by 4, keeping
     * the sign, so 48 becomes 3.
     */
    public void loadAnimation(int gfxId)
        throws IOException
    {
        AudioManager resources = GameStage.resources;
        DataInputStream dis = new DataInputStream(resources.getResourceStream(gfxId + ".ani"));
        short pictureId = dis.readShort();
        byte moveCount = dis.readByte();
        animData = new short[moveCount][];
        int bl = 0;
        for(byte i = 0; i < moveCount; i++)
        {
            bl = dis.readByte() & 0xff;
            animData[i] = new short[6 + bl * 4];
            animData[i][0] = (short)bl;
            animData[i][1] = (short)(dis.readByte() & 0xff);
            animData[i][2] = (short)(dis.readShort() >> 4);
            animData[i][3] = (short)(dis.readShort() >> 4);
            animData[i][4] = (short)(dis.readShort() >> 4);
            animData[i][5] = (short)(dis.readShort() >> 4);
            bl = animData[i].length;
            for(int j = 6; j < bl; j++)
                animData[i][j] = (short)(dis.readByte() & 0xff);

        }

        // The .ico stream skips two bytes, then gives the sprite count and, per sprite, part
        // count, body flag and attack flag. Part triples follow as shorts, then the four-byte body
        // and attack boxes where their flags are set.
        dis = new DataInputStream(resources.getResourceStream(pictureId + ".ico"));
        dis.skip(2L);
        int spriteCount = dis.readByte() & 0xff;
        spriteParts = new short[spriteCount][];
        for(byte i = 0; i < spriteCount; i++)
        {
            int partCount = dis.readByte() & 0xff;
            short bodyFlag = (short)dis.readByte();
            short attackFlag = (short)dis.readByte();
            int len = 3 + partCount * 3;
            if(bodyFlag != 0)
                len += 4;
            if(attackFlag != 0)
                len += 4;
            spriteParts[i] = new short[len];
            bl = spriteParts[i].length;
            // part entries are shorts, the trailing box values are unsigned bytes
            for(int j = 3; j < bl; j++)
                if(j < 3 + partCount * 3)
                    spriteParts[i][j] = dis.readShort();
                else
                    spriteParts[i][j] = (short)(dis.readByte() & 0xff);

            spriteParts[i][0] = (short)partCount;
            spriteParts[i][1] = bodyFlag;
            spriteParts[i][2] = attackFlag;
        }

    }

    /**
     * Draws nothing while damageAmount is 0. Otherwise the number sits 12 pixels above the body
     * box's top and is placed with an assumed text width of 18. For a 30-pixel-wide box the margin
     * is 6, giving x + 6 when mirrored and x - 24 otherwise.
     */
    public void drawDamageNumber(Graphics g, int x, int y, boolean flipRight)
    {
        if(damageAmount == 0)
            return;
        y += bodyBox[1] - 8 - 4;
        int fullWidth = 18;
        int margin = (getWidth(bodyBox) - fullWidth) / 2;
        x += flipRight ? margin : -fullWidth - margin;
        // Green falls from 255 to 39 over the ten drawn frames (damageTextY 0 to -18).
        g.setColor(255, 255 + damageTextY * 12, 0);
        g.drawString(damageAmount + "", x, y, Graphics.TOP | Graphics.LEFT);
        // Each draw raises the text by 2 pixels through render's y offset, and after ten draws the
        // offset and the amount reset, so the timing follows render calls rather than update
        // calls.
        damageTextY -= 2;
        if(damageTextY == -20)
        {
            damageTextY = 0;
            damageAmount = 0;
        }
    }

    /**
     * Flag 1 moves the shot toward negative x and any other value toward positive x. Vertical
     * speed is 0 as spawned.
     */
    public void updateProjectiles()
    {
        if(projectiles == null)
            return;
        for(byte i = 0; i < projectiles.size(); i++)
        {
            int shot[] = (int[])projectiles.elementAt(i);
            shot[1] += shot[3] != 1 ? shot[5] : -shot[5];
            shot[2] += shot[6];
            if(checkProjectileHit(shot))
            {
                projectiles.removeElementAt(i);
                // Removing shifts the later shots down, so the index steps back to avoid skipping
                // one.
                i--;
            }
        }

    }

    /**
     * Returns true when the shot should be removed: it leaves the camera on its moving side (176
     * pixels wide), meets a block, or touches the player. The box is {0, 0, w, h} from frame 0 of
     * the shot sprite.
     */
    private boolean checkProjectileHit(int shot[])
    {
        byte shotBox[] = new byte[4];
        shotBox[2] = (byte)GameStage.tossSprites[shot[0]].getFrameWidth(0);
        shotBox[3] = (byte)GameStage.tossSprites[shot[0]].getFrameHeight(0);
        int x = shot[1] >> 8;
        int y = shot[2] >> 8;
        if(shot[3] == 1)
        {
            if(x + shotBox[2] < GameStage.cameraX)
                return true;
            if(findHitTileAbove(x + shotBox[2], y + shotBox[3], shotBox, false, true) != null)
                return true;
        } else
        {
            if(x > GameStage.cameraX + 176)
                return true;
            if(findHitTileBelow(x, y + shotBox[3], shotBox, false, true) != null)
                return true;
        }
        int playerX = Player2.posX >> 8;
        int playerY = Player2.posY >> 8;
        int shotRect[] = {
            x, y, x + shotBox[2], y + shotBox[3]
        };
        int playerRect[] = {
            playerX + Player2.hitbox[0], playerY + Player2.hitbox[1], playerX + Player2.hitbox[2], playerY + Player2.hitbox[3]
        };
        if(GameStage.rectsOverlap(shotRect, playerRect))
        {
            // The shot is removed on contact even when the hitCooldown test skips the damage.
            if(Player2.hitCooldown == 8)
                Player2.takeDamage(shot[4]);
            return true;
        } else
        {
            return false;
        }
    }

    /**
     * Returns {x code, y code}, all in tiles. x is -1 when the left edge is off the map while
     * moving left and -2 when the right edge is past the last column while moving right. y is -1
     * above the top and -2 below the last row. 0 means inside.
     */
    public byte[] checkMapEdges(int ex, int ey, byte hitbox[], int xDir)
    {
        byte tileWidthPixels = GameStage.tileWidth;
        byte tileHeightPixels = GameStage.tileHeight;
        byte nowX[] = {
            (byte)((ex + hitbox[0]) / tileWidthPixels), (byte)((ex + hitbox[2]) / tileWidthPixels)
        };
        byte nowY[] = {
            (byte)((ey + hitbox[1]) / tileHeightPixels), (byte)((ey + hitbox[3]) / tileHeightPixels)
        };
        byte rc[] = new byte[2];
        if(nowX[0] < 0 && xDir < 0)
            rc[0] = -1;
        if(nowX[1] >= GameStage.tileMap[0].length && xDir > 0)
            rc[0] = -2;
        if(nowY[0] < 0)
            rc[1] = -1;
        if(nowY[1] >= GameStage.tileMap.length)
            rc[1] = -2;
        return rc;
    }

    /**
     * One row per animation: [frame count, a byte, four values of which 2 and 3 are speeds, then
     * four entries per frame].
     */
    public short animData[][];
    /**
     * Fixed point with 8 fraction bits: pixel = posX >> 8.
     */
    public int posX;
    public int posY;
    public int velX;
    public int velY;
    /**
     * Home position that returnToStart walks back to while not engaged.
     */
    public int startX;
    public int startY;
    /**
     * 2 and 4 are the attack states started by tryAttack, 3 is held on its last frame once hp is
     * gone, and 0 and 1 are the ones canStartAction accepts.
     */
    public byte state;
    public byte frameIndex;
    public byte frameTimer;
    /**
     * 7 is at rest; takeDamage sets 6, and each update counts it to 0 and then back to 7.
     */
    private byte hurtTimer = 7;
    /**
     * Applied by update when the current animation ends, or at once by reactToPlayer.
     */
    public byte pendingState;
    public boolean facingRight;
    /**
     * Facing to adopt at the next setState; facingRight is the current one.
     */
    public boolean wantRight;
    public byte flashTimer;
    public byte actionTimer;
    public short hp;
    /**
     * Indexed by GameScreen.stage, then kind. Columns are: the id matched by findKindIndex,
     * the actionTimer rest value, attack range in tiles, projectile flag, hit damage, maximum hp
     * and, only where the flag is 1, the value getProjectileSpeed reads. Rows without that
     * last column must keep the flag at 0.
     */
    public static final short statTable[][][] = {
        {
            {
                1, 45, 8, 0, 5, 30
            }, {
                2, 50, 8, 0, 10, 40
            }, {
                3, 35, 12, 1, 10, 40, 0
            }
        }, {
            {
                4, 45, 10, 0, 10, 50
            }, {
                5, 50, 10, 0, 20, 70
            }, {
                6, 25, 14, 1, 10, 70, 1
            }, {
                7, 30, 18, 0, 20, 200
            }
        }, {
            {
                8, 35, 14, 0, 10, 70
            }, {
                9, 45, 14, 0, 20, 100
            }, {
                10, 25, 18, 0, 10, 70
            }, {
                11, 30, 20, 0, 30, 500
            }
        }, {
            {
                8, 35, 14, 0, 20, 100
            }, {
                9, 45, 14, 0, 20, 150
            }, {
                10, 25, 18, 0, 10, 100
            }, {
                12, 25, 22, 0, 40, 600
            }
        }
    };
    /**
     * The record from loadNpcData plus runtime slots: 8 action rest, 9 attack range, 10 engagement
     * flag (0 idle, 1 engaged, 2 home reached).
     */
    public byte npcData[];
    /**
     * Row in this stage's statTable and attackTable, found by findKindIndex.
     */
    public int kindIndex;
    public byte spawnIndex;
    /**
     * {left, top, right, bottom} in pixels from the position; null when the frame has no such box.
     */
    public byte bodyBox[];
    public byte attackBox[];
    /**
     * Last shot built by spawnProjectile, kept until trySpawnProjectile adds it to the list.
     */
    public int projectile[];
    private static final Random random = new Random();
    /**
     * Per stage and kind: the record count (-1 for none) followed by the records that
     * getAttackRecordSize describes.
     */
    public static final byte[][][] attackTable = {
        {
            {
                -1
            }, {
                -1
            }, {
                -1
            }
        }, {
            {
                -1
            }, {
                -1
            }, {
                -1
            }, {
                -1
            }
        }, {
            {
                1, 2, 4, 1, 1, -26, -16
            }, {
                1, 2, 4, 1, 2, -13, -2
            }, {
                1, 2, 4, 1, 2, -19, -21
            }, {
                -1
            }
        }, {
            {
                1, 2, 4, 1, 1, -26, -16
            }, {
                1, 2, 4, 1, 2, -13, -2
            }, {
                1, 2, 4, 1, 2, -19, -21
            }, {
                -1
            }
        }
    };
    public byte attackFrame;
    public byte frameCountdown;
    public byte attackAnim;
    /**
     * Record index of the running effect, or -1 while none runs.
     */
    public byte attackIndex;
    public boolean attackFacing;
    public int attackPosX;
    public int attackPosY;
    public int attackOffsetX;
    public int attackOffsetY;
    public int attackVelX;
    public int attackVelY;
    /**
     * Which step of the record triggers next; it advances and wraps each time an effect finishes.
     */
    public byte animStep;
    public Vector projectiles;
    /**
     * -1 free, 0 turn around next time, 1 or 2 holding the turn until gap changes sign.
     */
    public byte jumpState;
    public short maxHp;
    /**
     * 0 to -18 offset by which the damage number has risen.
     */
    public byte damageTextY;
    public byte damageAmount;
    /**
     * One row per sprite: [part count, body flag, attack flag, part triples, then the body box and
     * attack box where flagged].
     */
    public short spriteParts[][] = null;
}
