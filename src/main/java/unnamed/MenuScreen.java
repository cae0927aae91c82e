/*
 * Drives every non-gameplay screen from one byte `state`: splash (1), main menu (2), help (3) and
 * about (4), pause menu (5), load or message (15), and 0, where menu handling stops. The host
 * calls update() to read keys and change state, then render() to draw whichever screen `state`
 * selects. Any state change since the last render forces a repaint. Help, about and pause are
 * entered through a small state stack so they can return to the screen they came from. A load task
 * is recorded by startTask, run on a separate thread by run(), and reports back by setting state 0
 * or an error message.
 */
package unnamed;

import actionengine.GameMIDlet;

import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * 菜单屏幕类
 * 负责游戏主菜单、暂停菜单、帮助信息等界面的显示和交互
 */
public class MenuScreen implements Runnable {

    /** 游戏主屏幕引用 */
    public GameScreen host;

    /** 资源管理器 */
    public AudioManager resources = null;

    /** 当前屏幕状态 */
    public byte state;

    /** 上一个屏幕状态 */
    private int lastState;

    /** 启动界面计时器 */
    private long splashStartTime;

    /** 启动界面阶段 */
    private byte splashStage;

    /** 主菜单第一项索引 */
    public int firstItem;

    /** 当前选中的菜单项 */
    private int selectedItem;

    /** 菜单背景精灵表 */
    private SpriteSheet menuBack;

    /** 菜单项精灵表 */
    public SpriteSheet menuItems;

    /** 当前要显示的消息 */
    public String message;

    /** 是否显示消息 */
    private boolean showMessage;

    /** 当前执行的动作 */
    public int action;

    /** 状态堆栈（用于返回上一个状态） */
    public byte[] stateStack;

    /** 暂停菜单选中项 */
    private int pauseSelection;

    /** 暂停菜单标签 */
    private static String[] pauseMenuLabels;

    /** 帮助文本内容 */
    private String[] helpLines;

    /** 滚动偏移量 */
    private int scrollOffset;

    /** 每行文本的步进值 */
    private int lineStep;

    /** 是否准备就绪 */
    private boolean ready;

    /** 启动界面图像 */
    private Image splashImage;

    /** 工作线程 */
    public Thread worker;

    /** 状态栏高度 */
    public static int barHeight;

    /** 默认字体 */
    public static Font font;
    /**
     * Slot 2 is blank here because drawMainMenu rewrites it on every frame with the sound label
     * that matches `host.soundOn`; items before `firstItem` are neither drawn nor selectable.
     */
    private static final String[] mainMenuLabels = {
        "读取进度", "新的开始", "", "游戏帮助", "关于游戏", "退出游戏"
    };

    /**
     * 静态初始化块
     */
    static {
        // The title bar height also decides where help text starts and how many lines fit on one
        // help page (see setState).
        barHeight = 20;
        font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        pauseMenuLabels = new String[] {
            "继续游戏", "", "游戏帮助", "回主菜单"
        };
    }

    /**
     * 构造函数
     * @param host 游戏主屏幕引用
     */
    public MenuScreen(GameScreen host) {
        // -1 never equals a real state, so the first update() after construction always requests a
        // repaint.
        lastState = -1;
        splashStage = -1;
        splashStartTime = 0L;
        firstItem = -1;
        menuBack = null;
        menuItems = null;
        stateStack = new byte[4];
        pauseSelection = 0;
        showMessage = false;
        ready = true;
        worker = null;
        // The stack starts all zeros, and 0 marks an empty slot (see pushState/popState).
        state = 1;  // 初始状态为启动界面
        this.host = host;
        resources = new AudioManager();
    }

    /**
     * 垃圾回收
     */
    public void collectGarbage() {
        // Called before each state switch so that sprites and text dropped by the previous screen
        // can be reclaimed before the next one loads.
        System.gc();
    }

    /**
     * 绘制方法
     * 根据当前状态调用相应的绘制方法
     * @param g Graphics对象
     */
    public void render(Graphics g) {
        // Recording the drawn state lets update() detect a change made since this frame and
        // request another repaint.
        lastState = state;
        switch (state) {
            case 1:  // 启动界面
                drawSplash(g);
                break;

            case 2:  // 主菜单
                drawMainMenu(g);
                break;

            case 3:  // 帮助界面
            case 4:  // 关于界面
                drawInfoScreen(g);
                break;

            case 5:  // 暂停菜单
                drawPauseMenu(g);
                break;

            case 15: // 加载/消息界面
                drawMessage(g);
                break;
        }
    }

    /**
     * 绘制软键标签
     * @param g Graphics对象
     * @param leftLabel 左软键标签
     * @param rightLabel 右软键标签
     */
    public static void drawSoftKeys(Graphics g, String leftLabel, String rightLabel) {
        // 176 and 208 are the width and height of the full screen area every draw method here
        // fills, so the labels sit one pixel above the bottom edge, left and right aligned.
        int y = 208 - font.getHeight() - 1;  // 软键区域的Y坐标

        if (leftLabel != null) {
            g.drawString(leftLabel, 1, y, Graphics.TOP | Graphics.LEFT);
        }

        if (rightLabel != null) {
            g.drawString(rightLabel, 176 - font.stringWidth(rightLabel) - 1, y,
                         Graphics.TOP | Graphics.LEFT);
        }
    }

    /**
     * 绘制信息界面（帮助/关于）
     * @param g Graphics对象
     */
    private void drawInfoScreen(Graphics g) {
        // 顶部标题栏
        g.setColor(0xc8d1a2);
        // Title bar across the top, then the text panel fills the rest of the screen below it.
        g.fillRect(0, 0, 176, barHeight);
        g.setColor(0x580000);
        g.fillRect(0, barHeight, 176, 208 - barHeight);

        int fontHeight = 16;
        drawTextList(g, 0, barHeight + 2, 176, 208 - barHeight - 2,
                     -1, 0xffcc00, -1, helpLines, fontHeight * scrollOffset, fontHeight);

        int titleX = 88;
        int titleY = (barHeight - 12) / 2;
        g.setColor(0);
        g.drawString(state == 3 ? "游戏帮助" : "关于游戏", titleX, titleY,
                     Graphics.TOP | Graphics.HCENTER);

        g.drawLine(0, barHeight, 176, barHeight);
    }

    /**
     * 绘制消息界面
     * @param g Graphics对象
     */
    public void drawMessage(Graphics g) {
        // Wrapped to 156 pixels, leaving a margin inside the 176-pixel width.
        String[] lines = wrapText(message, font, 156);

        g.setColor(0);
        g.fillRect(0, 0, 176, 208);

        // Centres the block of lines vertically, then lifts it 10 pixels to leave room for the
        // progress line below.
        int messageY = (208 - lines.length * font.getHeight()) / 2 - 10;
        g.setColor(0xffcc00);
        for (int i = 0; i < lines.length; i++) {
            // While loading (`showMessage` false), an ellipsis is appended only on even ticks, so
            // it blinks; the x position assumes about 12 pixels per character of the whole
            // message.
            g.drawString(lines[i] + (host.tickCount % 2L == 0L && !showMessage ? "…" : ""),
                         (176 - 12 * message.length()) / 2, messageY,
                         Graphics.TOP | Graphics.LEFT);
            messageY += font.getHeight() + 2;
        }

        // The load percentage is shown only while a task is still running and a scene exists to
        // report it.
        if (!showMessage && host.scene != null) {
            g.setColor(0xffffff);
            g.drawString(host.scene.loadProgress + " %", 88, messageY + 10,
                         Graphics.TOP | Graphics.HCENTER);
        }

        // 确定按钮
        if (showMessage) {
            // Only an error message waits for confirmation; updateWaiting returns to the main menu
            // on that key.
            drawSoftKeys(g, "确定", null);
        }
    }

    /**
     * 绘制启动界面
     * @param g Graphics对象
     */
    private void drawSplash(Graphics g) {
        g.setColor(0xffffff);
        g.fillRect(0, 0, 176, 208);

        // Stage 2 replaces the image with a black "loading" screen while updateSplash loads
        // resources on the next qualifying update.
        if (splashImage != null) {
            if (splashStage == 2) {
                g.setColor(0);
                g.fillRect(0, 0, 176, 208);
                g.setFont(font);
                g.setColor(0xffcc00);
                g.drawString("数据载入中…", 88, 104, Graphics.HCENTER | Graphics.TOP);
            } else {
                g.drawImage(splashImage, 88, 104, Graphics.HCENTER | Graphics.VCENTER);
            }
        }

        // `tickCount % 6 < 3` shows the prompt for three ticks out of every six, so it blinks.
        if (splashStage == 3 && host.tickCount % 6L < 3L) {
            g.setColor(0xffcc00);
            g.drawString("按任意键进入…", 88, 186, Graphics.HCENTER | Graphics.TOP);
        }
    }

    /**
     * 绘制主菜单
     * @param g Graphics对象
     */
    private void drawMainMenu(Graphics g) {
        // The background frame is drawn once at the top and once vertically flipped 104 pixels
        // down, mirroring it to fill the lower half.
        menuBack.drawFrame(g, 0, 0, 0, false, false);
        menuBack.drawFrame(g, 0, 0, 104, false, true);

        int h = menuItems.getFrameHeight(0);
        // Centres only the visible items: with no save (`firstItem` 1) five rows of height h are
        // centred, so y = (208 - 5h) / 2.
        int y = (208 - h * (mainMenuLabels.length - firstItem)) / 2;
        int x = (176 - menuItems.getFrameWidth(0)) / 2;
        int yOffset = (h - font.getHeight()) / 2;

        g.setColor(0xffcc00);
        // The label shows the action the item would perform, so it reads the opposite of the
        // current sound setting.
        mainMenuLabels[2] = host.soundOn ? "声音关闭" : "声音打开";

        // Frame 1 of the item sprite marks the selected row and frame 0 the others.
        for (int i = firstItem; i < mainMenuLabels.length; i++) {
            menuItems.drawFrame(g, selectedItem == i ? 1 : 0, x, y, false, false);
            g.drawString(mainMenuLabels[i], 88, y + yOffset,
                         Graphics.TOP | Graphics.HCENTER);
            y += h;
        }
    }

    /**
     * 绘制暂停菜单
     * @param g Graphics对象
     */
    private void drawPauseMenu(Graphics g) {
        g.setColor(0xffcc00);
        g.setClip(0, 0, 176, 208);

        int h = menuItems.getFrameHeight(0);
        // All four pause items are always visible, so centring uses the full label count.
        int y = (208 - h * pauseMenuLabels.length) / 2;
        int x = (176 - menuItems.getFrameWidth(0)) / 2;
        int yOffset = (h - font.getHeight()) / 2;

        // Same live sound label as the main menu, in the shared static array.
        pauseMenuLabels[1] = host.soundOn ? "声音关闭" : "声音打开";

        for (int i = 0; i < pauseMenuLabels.length; i++) {
            menuItems.drawFrame(g, pauseSelection == i ? 1 : 0, x, y, false, false);
            g.drawString(pauseMenuLabels[i], 88, y + yOffset,
                         Graphics.TOP | Graphics.HCENTER);
            y += h;
        }
    }

    /**
     * 文本换行
     * 将长文本按宽度分割成多行
     * @param text 要换行的文本
     * @param font 字体
     * @param maxWidth 最大宽度
     * @return 换行后的文本数组
     */
    public static String[] wrapText(String text, Font font, int maxWidth) {
        // Breaks on '\n', drops a '\r' just before it, and otherwise starts a new line once the
        // summed character widths would exceed maxWidth; with 12-pixel characters and maxWidth
        // 156, 13 fit (156 is not over) and the 14th starts a new line.
        Vector lines = new Vector();
        int lineStart = 0;
        int lineWidth = 0;
        int length = text.length();

        for (int i = 0; i < length; i++) {
            char c = text.charAt(i);

            if (c == '\n') {
                // 换行符处理
                if (i > 0 && text.charAt(i - 1) == '\r') {
                    // For "\r\n" the '\r' is excluded from the stored line.
                    lines.addElement(text.substring(lineStart, i - 1));
                } else {
                    lines.addElement(text.substring(lineStart, i));
                }
                lineStart = i + 1;
                lineWidth = 0;
            } else {
                int charWidth = font.charWidth(c);
                // A line that is still empty always takes its first character, even if that one
                // character is wider than maxWidth.
                if (lineWidth != 0 && lineWidth + charWidth > maxWidth) {
                    // 行宽超过限制，需要换行
                    // 标点符号不能出现在行首
                    if (",.?:\"!;，。？：“”！；".indexOf(c) >= 0) {
                        // When the overflowing character is punctuation, the character before it
                        // moves down too, so the new line does not start with punctuation. The
                        // punctuation is measured again on the next pass.
                        i--;
                        charWidth = font.charWidth(text.charAt(i));
                    }
                    lines.addElement(text.substring(lineStart, i));
                    lineStart = i;
                    lineWidth = charWidth;
                } else {
                    lineWidth += charWidth;
                }
            }
        }

        // Text ending in '\n' leaves width 0 here, so no empty trailing line is added.
        if (lineWidth > 0) {
            lines.addElement(text.substring(lineStart));
        }

        String[] result = new String[lines.size()];
        lines.copyInto(result);
        return result;
    }

    /**
     * 检查是否不在暂停菜单状态
     * @return true 表示不在暂停菜单状态
     */
    public boolean isNotPauseMenu() {
        return state != 5;
    }

    /**
     * 加载精灵表
     * @param imageName 图片文件名
     * @param dataName 数据文件名（可为null）
     */
    public SpriteSheet loadSprite(String imageName, String dataName) throws Throwable {
        // A null name yields a null sheet instead of an exception; read or decode failures
        // propagate to the caller.
        if (imageName == null) {
            return null;
        }

        // The image bytes are read fully and the stream closed before the optional frame-data file
        // is opened.
        InputStream in = resources.openCachedResource("/" + imageName);
        DataInputStream dis = new DataInputStream(in);
        byte[] imageData = resources.readAllBytes(dis);
        in.close();

        byte[] dataBytes = null;
        if (dataName != null) {
            in = resources.openCachedResource("/" + dataName);
            dis = new DataInputStream(in);
            dataBytes = resources.readAllBytes(dis);
            in.close();
        }

        return new SpriteSheet(imageData, dataBytes);
    }

    /**
     * 获取菜单音乐
     * @return 菜单界面播放的音轨，-1 表示无
     */
    public int getMenuTrack() {
        // Track 0 plays on all four menu screens; splash, loading and gameplay get -1.
        switch (state) {
            case 2:  // 主菜单
            case 3:  // 帮助界面
            case 4:  // 关于界面
            case 5:  // 暂停菜单
                return 0;
            default:
                return -1;
        }
    }

    /**
     * 加载主菜单背景
     */
    public void loadMenuBack() {
        try {
            // On failure `menuBack` keeps its previous value, which is null after a load starts,
            // so drawMainMenu relies on this having succeeded.
            menuBack = loadSprite("menuback.png", null);
        } catch (Throwable e) {
            // 忽略加载错误
        }
    }

    /**
     * 加载菜单项
     */
    public void loadMenuItems() {
        try {
            // The item sprite needs its frame file because both menus use frames 0 and 1 for
            // normal and selected rows.
            menuItems = loadSprite("menuitem.png", "menuitem.s");
        } catch (Throwable e) {
            // 忽略加载错误
        }
    }

    /**
     * 设置屏幕状态
     * @param newState 新状态
     */
    private void setState(byte newState) {
        // Resetting `lastState` forces the next update() to request a repaint for the new screen.
        state = newState;
        lastState = -1;

        if (newState == 2) {  // 主菜单
            // Maps to 0 when a save exists (the load item is shown) and otherwise to 1, which
            // hides the load item.
            firstItem = resources.hasSaveStore() ? 0 : -1;
            if (firstItem == -1) {
                firstItem = 1;
            }
        } else if (newState == 3 || newState == 4) {  // 帮助或关于界面
            scrollOffset = 0;
            // Lines per help page: (208 - 20 - 2) / 16 = 11, which is exactly how many 16-pixel
            // rows drawTextList fits in the 186-pixel panel.
            lineStep = (208 - barHeight - 2) / 16;

            String helpText = (state == 3 ?
                "游戏简介：横板过关类游戏。玩家扮演的是一代枭雄马永贞，通过游戏体验主人公的英雄故事。\n\n"
                    + "操作说明：\n"
                    + "[左软键] - 呼出菜单或者确定\n"
                    + "[右软键] - 返回\n"
                    + "[上/2]键 - 跳跃或在菜单中上移\n"
                    + "[左/4]键 - 向左移动\n"
                    + "[右/6]键 - 向右移动\n"
                    + "[下/8]键 - 向下蹲/攀爬\n"
                    + "[1]键 - 向左跳跃\n"
                    + "[3]键 - 向右跳跃\n"
                    + "[5]键 - 普通攻击\n\n"
                    + "组合技能键：\n"
                    + "组合技能要主角有蓝色的怒气时才能使用，怒气通过普通攻击敌人来获得。\n"
                    + "[9,#,0] - 河东狮吼\n"
                    + "[#,0,9] - 泰山压顶\n"
                    + "[0,9,#,#,9] - 醉生梦死\n\n"
                    + "示例发行商\n"
                    + "示例标语\n"
                    + "北京客服：\n"
                    + "000-00000000\n"
                    + "客服email：\nsupport@mail.example\n"
                    + "内容提供：示例开发商示例制作组\n"
                : "示例发行商\n"
                    + "示例标语\n"
                    + "北京客服：\n"
                    + "000-00000000\nsupport@mail.example\n"
                    + "内容提供：\n示例制作组\n"
                    + "公司网址：\nwww.studio.example\n"
                    + "电影版权：示例影业");

            // Wrapped at the full 176-pixel width, although drawTextList draws with a 1-pixel
            // indent.
            helpLines = wrapText(helpText, font, 176);
        }
    }

    /**
     * 检查是否空闲状态
     * @return true 表示空闲
     */
    public boolean isIdle() {
        return state == 0;
    }

    /**
     * 更新菜单状态
     * 处理用户输入和状态切换
     */
    public void update() {
        switch (state) {
            case 0:  // 空闲
                break;
            case 1:  // 启动界面
                updateSplash();
                break;
            case 2:  // 主菜单
                updateMainMenu();
                break;
            case 3:  // 帮助界面
            case 4:  // 关于界面
                updateHelp();
                break;
            case 5:  // 暂停菜单
                updatePauseMenu();
                break;
            case 15: // 加载/消息界面
                updateWaiting();
                break;
        }

        // Sub-updates clear `needsRepaint` when no key was handled; this re-arms it whenever the
        // state changed since the last render.
        if (lastState != state) {
            host.needsRepaint = true;
        }
    }

    /**
     * 更新帮助界面
     */
    private void updateHelp() {
        // Scrolling moves by whole pages of `lineStep` lines, so the offset stays a multiple of it
        // and never drops below 0.
        if (host.isKeyJustPressed(0x1L)) {
            if (scrollOffset > 0) {
                scrollOffset -= lineStep;
            }
        } else if (host.isKeyJustPressed(0x4L)) {
            // Allows another page only if it would start before the last line; with 30 lines the
            // offsets are 0, 11 and 22, then 33 is refused.
            if (scrollOffset + lineStep < helpLines.length) {
                scrollOffset += lineStep;
            }
        } else if (host.isKeyJustPressed(0x40000000000L)) {  // 返回
            popState();
        } else {
            // No key handled, so the screen is unchanged and need not be redrawn.
            host.needsRepaint = false;
        }
    }

    /**
     * 更新加载/消息等待界面
     */
    public void updateWaiting() {
        // The loader thread starts on the first update in state 15, so action must already be set
        // by then. startTask clears worker for the next task.
        if (worker == null && !showMessage) {
            // Starts the loader on the first update after startTask; while it runs `worker` stays
            // set, so no second thread starts.
            worker = new Thread(this);
            worker.start();
        }

        // `showMessage` is set only by run() on failure; the thread reference is dropped and the
        // screen waits for confirmation.
        if (showMessage) {
            if (worker != null) {
                worker = null;
            }
            // Going back frees the scene before reloading both menu sprites, which the load path
            // had set to null.
            if (host.isKeyJustPressed(0x10000000000L)) {
                host.releaseScene();
                changeState((byte) 2);  // 切换到主菜单
                loadMenuBack();
                loadMenuItems();
            }
        } else {
            host.needsRepaint = true;
        }
    }

    /**
     * 更新启动界面
     */
    private void updateSplash() {
        // Each stage waits for a total time since the first call: logo0 appears at once, logo1
        // after 2 s, the splash image after 4 s, and resources load after 4.5 s.
        if (splashStage == -1) {
            // 初始化启动界面
            splashStartTime = System.currentTimeMillis();
            try {
                splashImage = Image.createImage("/logo0.png");
            } catch (Exception e) {
                // 忽略加载错误
            }
            // Image load failures are swallowed, so a missing logo only leaves the screen white.
            splashStage = 0;
        } else if (splashStage == 0 && System.currentTimeMillis() - splashStartTime > 2000L) {
            // 切换到第二个Logo
            try {
                splashImage = Image.createImage("/logo1.png");
            } catch (Exception e) {
                // 忽略加载错误
            }
            splashStage = 1;
        } else if (splashStage == 1 && System.currentTimeMillis() - splashStartTime > 4000L) {
            // 切换到加载界面
            try {
                splashImage = Image.createImage("/splash.png");
            } catch (Exception e) {
                // 忽略加载错误
            }
            splashStage = 2;
        } else if (splashStage == 2 && System.currentTimeMillis() - splashStartTime > 4500L) {
            // 加载资源
            resources.loadAllPlayers();
            // Loads synchronously on the update call; the loading text was already drawn in stage
            // 2 on an earlier frame.
            loadMenuBack();
            loadMenuItems();
            resources.loadSoundFlag();
            splashStage = 3;
        } else if (splashStage == 3 && host.isKeyJustPressed(-1L)) {
            // 等待按键进入主菜单
            splashImage = null;
            // Going through changeState also clears keys, so the key that left the splash is not
            // read again by the main menu.
            changeState((byte) 2);  // 切换到主菜单
        }
    }

    /**
     * 更新主菜单
     */
    private void updateMainMenu() {
        // Moving up past `firstItem` wraps to the last item, and moving down past the end wraps
        // back to `firstItem`, so hidden items are never selected.
        if (host.isKeyJustPressed(0x11L)) {
            selectedItem--;
            if (selectedItem < firstItem) {
                selectedItem = mainMenuLabels.length - 1;
            }
        } else if (host.isKeyJustPressed(0x44L)) {
            selectedItem++;
            if (selectedItem >= mainMenuLabels.length) {
                selectedItem = firstItem;
            }
        } else if (host.isKeyJustPressed(0x110000000000L)) {  // 确定
            switch (selectedItem) {
                case 1:  // 新的开始
                    // The menu sprites are released before the switch so the garbage collection in
                    // changeState can reclaim them before the game loads.
                    menuBack = null;
                    menuItems = null;
                    changeState((byte) 15);  // 加载界面
                    // startTask only records the task; the thread is created on the next update in
                    // state 15 by updateWaiting.
                    startTask(1);  // 重置游戏任务
                    break;

                case 0:  // 读取进度
                    menuBack = null;
                    menuItems = null;
                    changeState((byte) 15);  // 加载界面
                    startTask(0);  // 加载状态任务
                    break;

                case 2:  // 声音设置
                    try {
                        host.toggleSound();
                    } catch (Exception e) {
                        // 忽略音频异常
                    }
                    break;

                case 3:  // 游戏帮助
                    pushState((byte) 3);  // 进入帮助界面
                    break;

                case 4:  // 关于游戏
                    pushState((byte) 4);  // 进入关于界面
                    break;

                case 5:  // 退出游戏
                    // Exit is delegated to the MIDlet instance; no state change happens here.
                    GameMIDlet.instance.exitGame();
                    break;
            }
        } else {
            host.needsRepaint = false;
        }
    }

    /**
     * 更新暂停菜单
     */
    private void updatePauseMenu() {
        // Pause selection wraps within 0 to 3; unlike the main menu, every item is selectable.
        if (host.isKeyJustPressed(0x11L)) {
            pauseSelection--;
            if (pauseSelection < 0) {
                pauseSelection = pauseMenuLabels.length - 1;
            }
        } else if (host.isKeyJustPressed(0x44L)) {
            pauseSelection++;
            if (pauseSelection >= pauseMenuLabels.length) {
                pauseSelection = 0;
            }
        } else if (host.isKeyJustPressed(0x110000000000L)) {
            switch (pauseSelection) {
                case 0:
                    // Resuming pops back to the state pushed before the pause (0 for gameplay) and
                    // drops the item sprite, which is unused outside the menus.
                    popState();
                    menuItems = null;
                    break;

                case 2:
                    pushState((byte) 3);
                    break;

                case 1:
                    try {
                        host.toggleSound();
                    } catch (Exception e) {
                        // 忽略音频异常
                    }
                    break;

                case 3:
                    // The scene is released after the state change; `menuItems` is kept because
                    // the pause menu already loaded it, and only the background is reloaded.
                    changeState((byte) 2);
                    host.releaseScene();
                    loadMenuBack();
                    break;
            }
        } else if (host.isKeyJustPressed(0x40000000000L)) {
            popState();
            menuItems = null;
        } else {
            host.needsRepaint = false;
        }
    }

    /**
     * 弹出状态堆栈
     */
    private void popState() {
        int stackIndex;
        // Finds the highest used slot but stops at slot 0 without checking it, so an empty stack
        // restores state 0, which ends menu handling.
        for (stackIndex = stateStack.length - 1; stackIndex > 0 && stateStack[stackIndex] == 0; stackIndex--) {
            // 查找非空状态
        }
        collectGarbage();
        // setState, not changeState, so keys are not cleared and the selection is kept; returning
        // to pause keeps `pauseSelection`.
        setState(stateStack[stackIndex]);
        stateStack[stackIndex] = 0;
    }

    /**
     * 将当前状态压入堆栈
     * @param state 新状态
     */
    public void pushState(byte state) {
        int stackIndex;
        // Slot 0 may legitimately hold state 0: pushing from gameplay writes 0 there, and a later
        // pop with nothing above it returns to 0.
        for (stackIndex = stateStack.length - 1; stackIndex >= 0 && stateStack[stackIndex] == 0; stackIndex--) {
            // 查找空位置
        }
        // One above the highest used slot; for an all-zero stack the scan ends at -1, giving slot
        // 0.
        stackIndex++;
        // When all four slots are used, the push is ignored and the state stays unchanged.
        if (stackIndex < stateStack.length) {
            stateStack[stackIndex] = this.state;
            collectGarbage();
            setState(state);
        }
    }

    /**
     * 工作线程运行方法
     * 执行后台任务（如加载游戏数据）
     */
    public void run() {
        try {
            // Actions 0 and 1 prepare saved or fresh data and then fall through to newGame; action
            // 2 only initialises the stage of the existing scene.
            if (action == 0) {
                host.loadState();
            } else if (action == 1) {
                host.resetGame();
            } else if (action == 4) {
                loadMenuBack();
                loadMenuItems();
                changeState((byte) 2);  // 切换到主菜单
                host.needsRepaint = true;
                return;
            }

            // Action 4 has already returned, so this branch sees 0, 1, 2 or any other value, and
            // all but 2 call newGame.
            if (action == 2) {
                host.scene.initStage();
            } else {
                host.newGame();
            }

            // State 0 ends menu handling.
            changeState((byte) 0);  // 空闲状态
        } catch (Throwable e) {
            // Any failure in loading, including errors, turns the load screen into a confirmable
            // message that leads back to the main menu.
            message = "读取数据错误！";
            showMessage = true;
            host.needsRepaint = true;
        }
    }

    /**
     * 绘制文本列表
     * 支持滚动和背景色、文字色、阴影色设置
     */
    public static void drawTextList(Graphics g, int x, int y, int width, int height,
                                    int bgColor, int textColor, int shadowColor,
                                    String[] lines, int scrollY, int lineStep) {
        // 保存当前裁剪区域
        int oldClipX = g.getClipX();
        int oldClipY = g.getClipY();
        int oldClipWidth = g.getClipWidth();
        int oldClipHeight = g.getClipHeight();

        // Clipping to the panel lets partly scrolled lines be cut at its edges; the caller's clip
        // is restored at the end.
        g.setClip(x, y, width, height);

        if (bgColor >= 0) {
            g.setColor(bgColor);
            g.fillRect(x, y, width, height);
        }

        int startLine = scrollY / lineStep;
        int maxY = y + height;

        // 绘制阴影文字
        if (shadowColor >= 0) {
            // The shadow pass is drawn one pixel lower and one pixel further right than the main
            // text (x + 2 against x + 1).
            int lineY = y - scrollY + startLine * lineStep + 1;
            g.setColor(shadowColor);
            x += 2;
            // A line is drawn only if its whole row ends before the bottom; with y 22 and height
            // 186 that admits rows starting at 22 up to 182, 11 lines.
            for (int i = startLine; i < lines.length && lineY + lineStep < maxY; i++, lineY += lineStep) {
                g.drawString(lines[i], x, lineY, Graphics.TOP | Graphics.LEFT);
            }
            x -= 2;
            // Recomputed so the main pass starts at the same line as the shadow pass.
            startLine = scrollY / lineStep;
        }

        // 绘制正常文字
        int lineY = y - scrollY + startLine * lineStep;
        if (textColor >= 0) {
            g.setColor(textColor);
        }
        x += 1;
        // A negative textColor keeps whatever colour the Graphics already has.
        for (int i = startLine; i < lines.length && lineY + lineStep < maxY; i++, lineY += lineStep) {
            g.drawString(lines[i], x, lineY, Graphics.TOP | Graphics.LEFT);
        }
        x -= 1;

        // Restores the clip saved on entry, so callers keep drawing with their own clip.
        g.setClip(oldClipX, oldClipY, oldClipWidth, oldClipHeight);
    }

    /**
     * 启动任务
     * @param taskType 任务类型（0=加载状态, 1=重置游戏 等）
     */
    public void startTask(int taskType) {
        // Only records the task, with no thread yet. updateWaiting() starts the thread that runs it.
        worker = null;
        // Setting `message` and clearing `showMessage` puts drawMessage into its blinking loading
        // form and lets updateWaiting start a new thread.
        action = taskType;
        message = "正在载入，请稍候";
        showMessage = false;
    }

    /**
     * 改变屏幕状态
     * @param newState 新状态
     */
    public void changeState(byte newState) {
        // Collects garbage and clears pending keys before the switch, so a key that triggered it
        // is not read again by the new screen.
        collectGarbage();
        host.clearKeys();
        setState(newState);
        // Must follow setState, because setState recomputes `firstItem` for the main menu.
        selectedItem = firstItem;
    }
}
