/*
 * Turns a PNG plus an optional frame description into an array of separate frame images, then
 * drops the full sheet. Without frame data the whole image is one frame. Format 1 cuts a grid of
 * equal-sized cells, and any other format byte reads an explicit rectangle and transform for each
 * frame. drawFrame draws a frame and builds any flipped copy once per frame and flip pair, caching
 * it for reuse. The size getters read either the shared cell size or that frame's own size.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Hashtable;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * 精灵表类
 * 用于处理游戏中的精灵动画资源，支持从sprite sheet中提取帧
 * sprite sheet：一张大的图片包含多个精灵帧
 */
public class SpriteSheet {

    /** 原始精灵表图片 */
    public Image sheet;

    /** 是否使用固定帧尺寸 */
    public boolean uniform;

    /** 各帧的X坐标数组（非均匀帧） */
    public short[] frameX;

    /** 各帧的Y坐标数组（非均匀帧） */
    public short[] frameY;

    /** 各帧的宽度数组（非均匀帧） */
    public byte[] frameWidths;

    /** 各帧的高度数组（非均匀帧） */
    public byte[] frameHeights;

    /** 各帧的变换标志数组（非均匀帧） */
    public byte[] frameTransforms;

    /** 提取出的帧图片数组 */
    public Image[] frames;

    /** 每行帧数（均匀格式） */
    public short columns;

    /** 行数（均匀格式） */
    public short rows;

    /** 帧宽度（均匀格式） */
    public short frameWidth;

    /** 帧高度（均匀格式） */
    public short frameHeight;

    /** 翻转图像缓存 */
    private Hashtable flipCache = new Hashtable();

    /**
     * 构造函数
     * @param sheetData 精灵表图片数据
     * @param frameData 帧数据（可为null，表示单帧图片）
     */
    public SpriteSheet(byte[] sheetData, byte[] frameData) throws IOException {
        // 创建精灵表图片
        sheet = Image.createImage(sheetData, 0, sheetData.length);

        // The stream is needed only for the explicit-rectangle format, whose per-frame records are
        // read inside the extraction loop below.
        DataInputStream dis = null;
        int frameCount;

        // A single-frame sheet counts as uniform with one 1×1 grid cell, so the grid path extracts
        // the whole image as frame 0.
        if (frameData == null) {
            // 单帧图片，不需要帧数据
            frameWidth = (short) sheet.getWidth();
            frameHeight = (short) sheet.getHeight();
            columns = 1;
            rows = 1;
            frameCount = 1;
            uniform = true;
        } else {
            // 解析帧数据
            dis = new DataInputStream(new ByteArrayInputStream(frameData));

            // Layout: a format byte and a byte that is skipped, then either cell width and height,
            // or a frame count followed by a 7-byte record per frame.
            byte format = dis.readByte();

            if (format == 1) {
                // 均匀格式：所有帧大小相同，按网格排列
                dis.skip(1);  // 跳过保留字节
                // Masked to read 0 to 255, so cells up to 255 pixels are allowed.
                frameWidth = (short) (dis.readByte() & 0xff);
                frameHeight = (short) (dis.readByte() & 0xff);
                // Integer division drops partial cells: a 70×32 sheet with 16×16 cells gives 4
                // columns and 2 rows, so 8 frames.
                columns = (short) (sheet.getWidth() / frameWidth);
                rows = (short) (sheet.getHeight() / frameHeight);
                frameCount = columns * rows;
                uniform = true;
            } else {
                // 非均匀格式：每帧有独立的位置和大小信息
                dis.skip(1);  // 跳过保留字节
                // A signed short; each record holds x and y as shorts, and width, height and
                // transform as bytes.
                frameCount = dis.readShort();
                frameX = new short[frameCount];
                frameY = new short[frameCount];
                frameWidths = new byte[frameCount];
                frameHeights = new byte[frameCount];
                frameTransforms = new byte[frameCount];
                uniform = false;
            }
        }

        // After this loop only `frames` is used for drawing, since `sheet` is set to null.
        frames = new Image[frameCount];

        for (int i = 0; i < frames.length; i++) {
            // Records are read in frame order, interleaved with extraction, so the count must
            // match the records that follow.
            if (!uniform) {
                // 读取非均匀帧的信息
                frameX[i] = dis.readShort();
                frameY[i] = dis.readShort();
                frameWidths[i] = dis.readByte();
                frameHeights[i] = dis.readByte();
                frameTransforms[i] = dis.readByte();
            }

            // The stored transform is applied while copying, so drawFrame's flips apply on top of
            // it.
            if (!uniform) {
                // 从非均匀格式提取帧，包括变换（翻转/旋转）
                frames[i] = Image.createImage(sheet, frameX[i], frameY[i],
                                              frameWidths[i] & 255, frameHeights[i] & 255,
                                              frameTransforms[i] & 255);
            } else {
                // 从均匀格式提取帧
                int row = i / columns;
                // Row-major order: with 4 columns, frame 6 is row 1, column 2, cut from (32, 16)
                // when cells are 16×16.
                int col = i % columns;
                frames[i] = Image.createImage(sheet, col * frameWidth, row * frameHeight,
                                              frameWidth, frameHeight, Sprite.TRANS_NONE);
            }
        }

        // 释放原始精灵表（已复制所有帧）
        sheet = null;
    }

    /**
     * 绘制指定帧
     * @param g Graphics对象
     * @param frameIndex 帧索引
     * @param x X坐标
     * @param y Y坐标
     * @param flipH 是否水平翻转
     * @param flipV 是否垂直翻转
     */
    public void drawFrame(Graphics g, int frameIndex, int x, int y, boolean flipH, boolean flipV) {
        // XORing the two flags combines them: TRANS_MIRROR (2) ^ TRANS_MIRROR_ROT180 (1) = 3,
        // which is TRANS_ROT180, a flip on both axes.
        int transform = 0;

        // 确定变换类型（水平翻转、垂直翻转）
        if (flipH) {
            transform ^= Sprite.TRANS_MIRROR;  // 水平翻转
        }
        if (flipV) {
            transform ^= Sprite.TRANS_MIRROR_ROT180;  // 垂直翻转
        }

        if (transform == 0) {
            // 无变换，直接绘制
            g.drawImage(frames[frameIndex], x, y, Graphics.TOP | Graphics.LEFT);
        } else {
            // 需要翻转，检查缓存
            int cacheKey = frameIndex << 16 | transform;
            // Key packs the frame index above bit 16 and the transform below it; frame 5 mirrored
            // gives 5 << 16 | 2 = 327682.
            Image transformed = (Image) flipCache.get(new Integer(cacheKey));

            if (transformed == null) {
                // 创建翻转后的图像
                transformed = Image.createImage(frames[frameIndex], 0, 0,
                                                frames[frameIndex].getWidth(),
                                                frames[frameIndex].getHeight(),
                                                transform);
                // Each distinct frame and flip pair is created once and reused for every later
                // draw.
                flipCache.put(new Integer(cacheKey), transformed);
            }

            g.drawImage(transformed, x, y, Graphics.TOP | Graphics.LEFT);
        }
    }

    /**
     * 获取指定帧的高度
     * @param frameIndex 帧索引
     * @return 帧的高度
     */
    public int getFrameHeight(int frameIndex) {
        // In the grid format the index is ignored because every cell shares one size.
        if (!uniform) {
            return frameHeights[frameIndex] & 255;
        } else {
            return frameHeight;
        }
    }

    /**
     * 获取指定帧的宽度
     * @param frameIndex 帧索引
     * @return 帧的宽度
     */
    public int getFrameWidth(int frameIndex) {
        if (!uniform) {
            return frameWidths[frameIndex] & 255;
        } else {
            return frameWidth;
        }
    }
}
