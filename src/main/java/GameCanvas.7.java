import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;

/**
 * Nearly all state is static, so every instance and the static helpers share one set of fields.
 * The drawing helpers assume screenGraphics and the fonts are already assigned, and they draw into
 * a fixed 240 by 260 area.
 */
public final class GameCanvas extends Canvas implements Runnable {
    public static SpriteFont titleFont;
    public static SpriteFont bodyFont;
    public static SpriteFont hudFont;
    public static boolean firstRun = true;
    public static boolean suspended;
    public static boolean repaintNeeded = true;
    public static int boxWidth;
    public static int boxHeight2;
    public static int boxX2;
    public static int boxY2;
    public static int levelIndex;
    public static int tickCount;
    public static int screenState;
    public static int loopCounter;
    public static String versionKey = "MIDlet-Version";
    public static Display display;
    public static String statusText = "";
    public static InputStream resourceStream;
    public static int lastKeyState;
    public static int keyState;
    public static boolean actionPressed;
    public static boolean confirmHeld;
    public static int waitTicks;
    public static int stepCount;
    public static boolean hoverPending;
    public static boolean keyLayoutLogged;
    public static int leftButtonX;
    public static int leftButtonY;
    public static int buttonGap;
    public static int frameDelay;
    public static int clipX;
    public static int clipY;
    public static int clipW;
    public static int clipH;
    public static int[] itemX2;
    public static int[] itemY2;
    public static int[] itemWidths;
    public static int fontHeight;
    public static int itemCount2;
    public static int bulletX;
    public static int bulletY;
    public static int bossX;
    public static int bossY;
    public static int itemX;
    public static int itemY;
    public static int doorX;
    public static int doorY;
    public static int animTimer;
    public static int upY;
    public static int downY;
    public static boolean itemsDrawn;
    public static int extraLines;
    public static int[] itemLeft;
    public static int[] itemTop;
    public static int[] itemTextWidth;
    public static int fontLineHeight;
    public static boolean inMenu;
    public static int dirtyFlags;
    public static int bannerHeight;
    public SpriteFont currentFont;
    public static int wrapLineCount;
    public static byte gameState;
    public static byte state;
    public static boolean busy;
    private static int selectedIndex;
    private static int previousIndex;
    public static int delayStep;
    public static Graphics screenGraphics;
    public static int bgTileX;
    public static int bgTileY;
    public static int bgTileW;
    public static int bgTileH;
    private int activeSlot;
    public static int cameraZ;
    public static boolean keyLock;
    public static SpriteFont spriteSheet;
    public static SpriteFont[] buttonSprites;
    public static Animation[] effects;
    public static int menuX2;
    public static int bannerEndY;
    public static int menuX3;
    public static int menuY3;
    public static String[] menuItems;
    public static String[] listItems;
    public static int cursorWidth;

    /**
     * State 0 sets a screen up and moves to state 1, which runs every frame. activeSlot 0 is the
     * top menu, and slots 1 to 6 are the screens opened from it.
     */
    private void runMenuStates() {
        switch (state) {
            case 0:
                cameraZ = 0;
                if (activeSlot == 0) {
                    buildMenu(447, 453, bodyFont.lineHeight + (bodyFont.lineHeight >> 1));
                }
                resetScroll2();
                state = 1;
                break;

            case 1:
                // This mask is the union of the next (0x900), previous (0x404), select (0x4020)
                // and back (0x8000) masks tested below, plus 0x10000, which only forces a repaint.
                boolean keyHit = (keyState & 0x1CD24) != 0;

                if (activeSlot == 0) {
                    paintMenu(screenGraphics, 16, 40, false, false);

                    // A press or drag only moves the highlight; the entry opens on release.
                    if (hoverPending) {
                        for (int i = 0; i < itemCount2; i++) {
                            if (isPressInside(itemX2[i], itemY2[i], itemWidths[i], fontHeight)) {
                                dirtyFlags |= 0x4;
                                previousIndex = selectedIndex;
                                selectedIndex = i;
                                break;
                            }
                        }
                    }

                    if (consumePointerDragged()) {
                        for (int i = 0; i < itemCount2; i++) {
                            if (isDragInside(itemX2[i], itemY2[i], itemWidths[i], fontHeight)) {
                                dirtyFlags |= 0x4;
                                previousIndex = selectedIndex;
                                selectedIndex = i;
                                break;
                            }
                        }
                        hoverPending = false;
                    } else if (consumePointerReleased()) {
                        for (int i = 0; i < itemCount2; i++) {
                            if (isReleaseInside(itemX2[i], itemY2[i], itemWidths[i], fontHeight)) {
                                dirtyFlags |= 0x4;
                                previousIndex = selectedIndex;
                                selectedIndex = i;
                                // Key 32 falls in the 0x4020 select mask. keyHit is forced so this
                                // frame also repaints.
                                queueKeyEvent(32);
                                keyHit = true;
                                break;
                            }
                        }
                    }

                    if (keyHit) {
                        dirtyFlags = 0x7F;
                        if ((keyState & 0x900) != 0) {
                            dirtyFlags |= 0x4;
                            previousIndex = selectedIndex;
                            selectedIndex = (selectedIndex + 1) % menuItems.length;
                        } else if ((keyState & 0x404) != 0) {
                            dirtyFlags |= 0x4;
                            previousIndex = selectedIndex;
                            // Adding the length before subtracting keeps the operand non-negative.
                            // With 4 items, index 0 goes to (0 + 4 - 1) % 4 = 3.
                            selectedIndex = (selectedIndex + menuItems.length - 1) % menuItems.length;
                        } else if ((keyState & 0x4020) != 0) {
                            // The entry blinks for five frames before it opens, counted down
                            // below.
                            animTimer = 5;
                        } else if ((keyState & 0x8000) != 0) {
                            if (busy) {
                                restoreStateZ();
                                gameState = 3;
                                state = 7;
                                effects[2].setAnimation(0, -1, true);
                                return;
                            }

                            dirtyFlags = 0;
                            dirtyFlags |= 0x7F;
                            restoreStateY();
                            gameState = 2;
                            state = 0;
                            return;
                        }
                    }

                    // Blink the chosen entry for a few frames before opening it
                    if (animTimer > 0) {
                        animTimer--;
                        return;
                    } else if (animTimer == 0) {
                        // -1 marks the countdown idle, so the entry opens exactly once.
                        animTimer = -1;
                        requestSound(3);
                        // Slot 0 is the top menu itself, so entry i opens slot i + 1.
                        activeSlot = selectedIndex + 1;
                        cameraZ = 0;
                        return;
                    }
                    break;
                }

                titleFont.colorIndex = 0;
                bodyFont.colorIndex = 0;
                // Sub-screens redraw the background and the right soft key only while one of the
                // low seven dirty bits is set.
                if ((dirtyFlags & 0x7F) != 0) {
                    screenGraphics.setClip(0, 0, 240, 260);
                    drawGradientBand(true, 0, 260);
                    drawSoftKeys(16, -1);
                    screenGraphics.setClip(0, 0, 240, 260);
                }

                switch (activeSlot) {
                    case 1: {
                        if ((dirtyFlags & 0x7F) != 0) {
                            titleFont.drawString(screenGraphics, getText(453), 120, 6, 1);
                            int bodyHeight = bodyFont.lineHeight;
                            int titleHeight = titleFont.lineHeight;
                            int lineCount = 0;
                            int separatorCount = 0;
                            // Entries 454 to 471 that equal statusText are separators. Each one
                            // makes the following entry use the title font, so separatorCount
                            // lines are counted at title height and the rest at body height.
                            for (int i = 454; i < 472; i++) {
                                if (getText(i).equals(statusText)) {
                                    separatorCount++;
                                } else {
                                    lineCount++;
                                }
                            }
                            int textLines = lineCount - separatorCount;
                            // Centres the block in the area below the title. For example, 18
                            // entries with 3 separators give 15 drawn lines, 3 in the title font
                            // and 12 in the body font.
                            int y = (260 - (bodyHeight * textLines + titleHeight * separatorCount + 3 * textLines
                                    + 5 * (separatorCount - 1)) - 6 - titleHeight) / 2 + 6 + titleHeight - 2;
                            currentFont = bodyFont;

                            // An empty entry switches the next line to the title font
                            for (int i = 454; i < 472; i++) {
                                if (!getText(i).equals(statusText)) {
                                    currentFont.drawString(screenGraphics, getText(i), 120, y, 1);
                                    y += 3 + currentFont.lineHeight;
                                    // The title font applies to one line only.
                                    currentFont = bodyFont;
                                } else {
                                    currentFont = titleFont;
                                    y += 2;
                                }
                            }

                            dirtyFlags &= ~0x7F;
                        }
                        break;
                    }

                    case 2:
                        drawScrollList(472, 6 + titleFont.lineHeight);
                        break;

                    case 3: {
                        if ((dirtyFlags & 0x7F) != 0) {
                            titleFont.drawString(screenGraphics, getText(474), 120, 6, 1);
                            int k = 6 + titleFont.lineHeight + 10;
                            // Height of three entries (a text line plus one and a half icon rows
                            // each), less the trailing half row, plus room for both arrows and 10
                            // px.
                            int l = (bodyFont.lineHeight + buttonSprites[0].cellHeight(0) * 3 / 2) * 3
                                    - (buttonSprites[0].cellHeight(0) >> 1) + spriteSheet.frameHeight(14) * 2 + 10;
                            // Centres that block in the space below the header, which ends 10 px
                            // under the title.
                            int i1 = (260 - k - l) / 2 + k;
                            upY = i1 - spriteSheet.frameHeight(14) - 5;
                            downY = upY + l;

                            // cameraZ is the index of the first visible entry among 475 to 483.
                            // Entries are drawn while the next one still fits above y 260.
                            int j2 = 475 + cameraZ;
                            while (j2 < 484 && i1 + 16 + buttonSprites[0].cellHeight(0) + 4 < 260) {
                                screenGraphics.setClip(0, 0, 240, 260);
                                bodyFont.drawString(screenGraphics, getText(j2), 120, i1, 1);
                                i1 += bodyFont.lineHeight;
                                // Centres five icons with 5 px gaps. For a 16 px cell the row is 5
                                // × 16 + 4 × 5 = 100 px wide and starts at 120 - 42 - 8 = 70.
                                int j1 = 120 - (buttonSprites[0].cellWidth(0) + 5 << 1)
                                        - (buttonSprites[0].cellWidth(0) >> 1);

                                for (int i3 = 0; i3 < 5; i3++) {
                                    screenGraphics.setClip(j1, i1, buttonSprites[0].cellWidth(0),
                                            buttonSprites[0].cellHeight(0));
                                    buttonSprites[0].drawFrame(screenGraphics, 0 + GameData.iconFrames[j2 - 475][i3],
                                            j1, i1, 0, 0, 0);
                                    j1 += buttonSprites[0].cellWidth(0) + 5;
                                }

                                i1 += buttonSprites[0].cellHeight(0) + (buttonSprites[0].cellHeight(0) >> 1);
                                j2++;
                            }

                            // Once the last entry (483) is on screen, the down arrow is hidden and
                            // scrolling down is blocked.
                            keyLock = j2 == 484;
                            screenGraphics.setClip(0, 0, 240, 260);

                            if (cameraZ > 0) {
                                spriteSheet.drawFrame(screenGraphics, 14, 120 - (spriteSheet.frameWidth(13) >> 1),
                                        upY, 0, 0, 0);
                                // bullet and boss fields hold the up arrow's hit rectangle as x,
                                // y, width, height, padded 10 px on every side. -1 marks the arrow
                                // absent.
                                bulletX = 120 - (spriteSheet.frameWidth(14) >> 1) - 10;
                                bulletY = upY - 10;
                                bossX = spriteSheet.frameWidth(14) + 20;
                                bossY = spriteSheet.frameHeight(14) + 20;
                            } else {
                                bulletX = bulletY = bossX = bossY = -1;
                            }

                            if (!keyLock) {
                                spriteSheet.drawFrame(screenGraphics, 13, 120 - (spriteSheet.frameWidth(13) >> 1),
                                        downY, 0, 0, 0);
                                // item and door fields hold the down arrow's hit rectangle in the
                                // same way.
                                itemX = 120 - (spriteSheet.frameWidth(13) >> 1) - 10;
                                itemY = downY - 10;
                                doorX = spriteSheet.frameWidth(13) + 20;
                                doorY = spriteSheet.frameHeight(13) + 20;
                            } else {
                                itemX = itemY = doorX = doorY = -1;
                            }

                            dirtyFlags = 0;
                        }

                        // A tap on an arrow becomes the matching scroll key code: 4 lies in the
                        // 0x404 mask, 256 in the 0x900 mask.
                        if (consumePointerReleased()) {
                            if (isReleaseInside(bulletX, bulletY, bossX, bossY)) {
                                queueKeyEvent(4);
                            } else if (isReleaseInside(itemX, itemY, doorX, doorY)) {
                                queueKeyEvent(256);
                            }
                        }

                        if ((keyState & 0x404) != 0) {
                            if (cameraZ > 0) {
                                dirtyFlags = 0x7F;
                                cameraZ--;
                            }
                        } else if ((keyState & 0x900) != 0 && !keyLock) {
                            dirtyFlags = 0x7F;
                            cameraZ++;
                        }
                        break;
                    }

                    case 4:
                        drawScrollList(484, 6 + titleFont.lineHeight);
                        break;

                    case 5:
                        drawScrollList(486, 6 + titleFont.lineHeight);
                        break;

                    case 6: {
                        if ((dirtyFlags & 0x7F) != 0) {
                            titleFont.drawString(screenGraphics, getText(488), 120, 6, 1);
                            // Values start at text 501, so label 489 pairs with value 501.
                            int valueIndex = 1;
                            // Centres eleven 12 px rows (132 px) plus the height of sprite frame
                            // 16 under the title.
                            int y2 = (254 - titleFont.lineHeight - 132 - spriteSheet.frameHeight(16)) / 2
                                    + 6 + titleFont.lineHeight;

                            // Labels on the left, their values right-aligned
                            for (int i2 = 489; i2 < 500; i2++) {
                                bodyFont.drawString(screenGraphics, getText(i2), 4, y2, 0);
                                bodyFont.drawString(screenGraphics, getText(valueIndex + 500), 236,
                                        y2, 8);
                                y2 += 12;
                                valueIndex++;
                            }

                            dirtyFlags &= ~0x7F;
                        }
                        break;
                    }

                    default:
                        break;
                }

                // On sub-screens, slots 1 and 6 repaint on any handled key.
                if (keyHit) {
                    if (activeSlot == 1 || activeSlot == 6) {
                        dirtyFlags = 0x7F;
                    }

                    if ((keyState & 0x8000) != 0) {
                        if (busy) {
                            dirtyFlags = 0x7F;
                            restoreStateZ();
                            gameState = 3;
                            state = 7;
                            effects[2].setAnimation(0, -1, true);
                            loadFrameImageForLevel();
                        } else {
                            // Back with busy false returns to state 0 with activeSlot 0, so the
                            // next pass rebuilds the top menu.
                            gameState = 7;
                            state = 0;
                            activeSlot = 0;
                        }
                    }
                }
                break;

            default:
                break;
        }
    }

    /**
     * bgTileW is the cursor's swing offset and bgTileH its direction.
     */
    public static void resetScroll() {
        bgTileW = 0;
        bgTileH = 1;
    }

    // Draws the selection cursor, swinging it back and forth
    public static void drawScroller() {
        if (!inMenu) {
            return;
        }

        // The clip is reset to the full screen afterwards, not to the caller's clip.
        screenGraphics.setClip(bgTileX + (bgTileW >> 8) - spriteSheet.frameWidth(9), bgTileY,
                spriteSheet.frameWidth(9), spriteSheet.frameHeight(9));
        spriteSheet.drawFrame(screenGraphics, 9,
                bgTileX + (bgTileW >> 8) - spriteSheet.frameWidth(9), bgTileY, 0, 0, 0);
        screenGraphics.setClip(0, 0, 240, 260);

        int i;
        // Speed is delayStep capped at 129; a negative delayStep also means full speed.
        if (delayStep < 0) {
            i = 129;
        } else {
            i = delayStep < 129 ? delayStep : 129;
        }

        // bgTileW is fixed point with 8 fractional bits. Each call adds direction × 256 × speed /
        // 250, so speed 50 gives steps of 51. The offset runs 0, 51, 102, 153, turns, then comes
        // back down to -153 before turning again.
        bgTileW += bgTileH * 256 * i / 250;
        if (bgTileW >= 128) {
            bgTileH = -1;
        } else if (bgTileW <= -128) {
            bgTileH = 1;
        }
    }

    /**
     * Sprite ids are spriteSheet frames, and -1 leaves that side empty. The caller's clip is saved
     * and restored.
     */
    public static void drawSoftKeys(int rightKeySprite, int leftKeySprite) {
        int rightId = rightKeySprite;
        int leftId = leftKeySprite;
        int rightDraw = rightId;

        int savedClipX = screenGraphics.getClipX();
        int savedClipY = screenGraphics.getClipY();
        int savedClipWidth = screenGraphics.getClipWidth();
        int savedClipHeight = screenGraphics.getClipHeight();

        screenGraphics.setClip(0, 0, 240, 260);

        // Pressed variants sit five frames after the normal ones
        if (leftId != -1) {
            if (actionPressed) {
                spriteSheet.drawFrame(screenGraphics, leftId + 5,
                        spriteSheet.frameWidth(leftId) / 2 + 3, 260, 0, 0, 0);
            } else {
                spriteSheet.drawFrame(screenGraphics, leftId,
                        spriteSheet.frameWidth(leftId) / 2 + 3, 260, 0, 0, 0);
            }
        }

        if (rightDraw != -1) {
            if (confirmHeld) {
                spriteSheet.drawFrame(screenGraphics, rightDraw + 5,
                        240 - spriteSheet.frameWidth(rightDraw) / 2 - 3, 260, 0, 0, 0);
            } else {
                spriteSheet.drawFrame(screenGraphics, rightDraw,
                        240 - spriteSheet.frameWidth(rightDraw) / 2 - 3, 260, 0, 0, 0);
            }
        }

        // The touch areas are computed on the first call only and are kept for later calls,
        // whatever sprites those pass. A side passed as -1 borrows the other side's sprite size,
        // so at least one id must be a real frame on that first call.
        if (!keyLayoutLogged) {
            if (leftId < 0) {
                leftId = rightDraw;
            } else if (rightDraw < 0) {
                rightDraw = leftId;
            }

            // Each area reaches 33 px inward past the sprite and 3 px above it. buttonGap and
            // frameDelay hold the left area's width and height; clipX to clipH hold the right
            // area.
            leftButtonX = 0;
            leftButtonY = 260 - spriteSheet.frameHeight(leftId) - 3;
            buttonGap = spriteSheet.frameWidth(leftId) + 33;
            frameDelay = spriteSheet.frameHeight(leftId) + 3;
            clipX = 240 - spriteSheet.frameWidth(rightDraw) - 33;
            clipY = 260 - spriteSheet.frameHeight(rightDraw) - 3;
            clipW = spriteSheet.frameWidth(rightDraw) + 33;
            clipH = spriteSheet.frameHeight(rightDraw) + 3;

            System.out.println(new StringBuffer().append("_iSysKeyLeft_X - ").append(leftButtonX).toString());
            System.out.println(new StringBuffer().append("_iSysKeyLeft_Y - ").append(leftButtonY).toString());
            System.out.println(new StringBuffer().append("_iSysKeyLeft_W - ").append(buttonGap).toString());
            System.out.println(new StringBuffer().append("_iSysKeyLeft_H - ").append(frameDelay).toString());
            System.out.println(new StringBuffer().append("_iSysKeyRight_X - ").append(clipX).toString());
            System.out.println(new StringBuffer().append("_iSysKeyRight_Y - ").append(clipY).toString());
            System.out.println(new StringBuffer().append("_iSysKeyRight_W - ").append(clipW).toString());
            System.out.println(new StringBuffer().append("_iSysKeyRight_H - ").append(clipH).toString());

            keyLayoutLogged = true;
        }

        screenGraphics.setClip(savedClipX, savedClipY, savedClipWidth, savedClipHeight);
    }

    /**
     * cursorWidth is the number of entries drawn. listItems[0] sets the line height, so the list
     * must not be empty.
     */
    private static void drawMenuList(int startY, int selected) {
        int lineHeight = titleFont.textHeight(listItems[0]) + 2;
        int y = startY;

        for (int i = 0; i < cursorWidth; i++) {
            titleFont.drawString(screenGraphics, listItems[i], 120, y, 1);
            // inMenu enables drawScroller and stays false when no entry is drawn.
            inMenu = true;

            // Remember the hit areas on the first layout only
            if (!itemsDrawn) {
                int textW = titleFont.stringWidth(listItems[i]);
                itemLeft[i] = (240 - textW) / 2;
                itemTop[i] = y;
                itemTextWidth[i] = textW;
                fontLineHeight = titleFont.cellHeight(0);
            }

            y += lineHeight;
        }

        // itemsDrawn is never cleared here, so the hit areas stay those of the first layout even
        // if listItems or startY change later.
        if (!itemsDrawn) {
            itemsDrawn = true;
            extraLines = cursorWidth;
        }

        int rowY = startY;
        for (int j = 0; j < cursorWidth; j++) {
            int textW = titleFont.stringWidth(listItems[j]);
            if (j == selected) {
                // The cursor point is 10 px left of the centred text. drawScroller subtracts the
                // frame width, so the sprite sits wholly left of that point.
                bgTileX = 119 - (textW >> 1) - 10;
                bgTileY = rowY;
                drawScroller();
            }
            rowY += lineHeight;
        }

        // During the select countdown the chosen entry is redrawn in colour 1 on even ticks and
        // colour 0 on odd ones, then the saved colour is restored.
        if (animTimer > 0) {
            int savedBlink = titleFont.colorIndex;
            titleFont.colorIndex = 1;
            if (animTimer % 2 != 0) {
                titleFont.colorIndex = 0;
            }
            titleFont.drawString(screenGraphics, listItems[selected], 120,
                    selected * lineHeight + startY, 1);
            titleFont.colorIndex = savedBlink;
        }
    }

    /**
     * The box width includes 9 px of padding. The text is drawn at left + w/2, which is relX give
     * or take one pixel of rounding.
     */
    public static void drawCenteredText(String text, int relX, int y) {
        int w = titleFont.widthOf(text, titleFont) + 9;
        int top = y - 2;
        int left = relX - (w >> 1);
        // This leaves titleFont.lineSpacing at 0 for every later caller too.
        titleFont.lineSpacing = 0;
        int textHeight = titleFont.textHeight(text);
        titleFont.drawText(screenGraphics, text, left + (w >> 1), top + 4,
                0, 10, textHeight, 17);
    }

    /**
     * The up arrow shows while cameraZ > 0 and the down arrow while cameraZ <= h - clipEnd. A
     * hidden arrow's hit rectangle is set to -1, as in slot 3.
     */
    private static void drawMenuItem(String text, int clipStart, int clipEnd, int y,
            int w, int h) {
        int arrowW = spriteSheet.frameWidth(14);
        int arrowH = spriteSheet.frameHeight(14);
        int textHeight = bodyFont.textHeight(text);

        bodyFont.drawText(screenGraphics, text, 120, y, clipStart, clipEnd, textHeight, 17);

        if (cameraZ > 0) {
            spriteSheet.drawFrame(screenGraphics, 14, 120 - (arrowW >> 1), y - 3 - arrowH,
                    0, 0, 0);
            bulletX = 120 - (arrowW >> 1) - 10;
            bulletY = y - 3 - arrowH - 10;
            bossX = spriteSheet.frameWidth(14) + 20;
            bossY = spriteSheet.frameHeight(14) + 20;
        } else {
            bulletX = bulletY = bossX = bossY = -1;
        }

        if (cameraZ <= h - clipEnd) {
            spriteSheet.drawFrame(screenGraphics, 13, 120 - (arrowW >> 1),
                    y + w + 3 - bodyFont.lineSpacing, 0, 0, 0);
            itemX = 120 - (arrowW >> 1) - 10;
            itemY = y + w + 3 - bodyFont.lineSpacing - 10;
            doorX = spriteSheet.frameWidth(13) + 20;
            doorY = spriteSheet.frameHeight(13) + 20;
        } else {
            itemX = itemY = doorX = doorY = -1;
        }
    }

    public static void showPopup(String text) {
        int lineH = hudFont.lineHeight;
        int anchorX = menuX2;
        int anchorY = bannerEndY;
        bannerHeight = 0;

        // The width is read from SpriteFont.lastWidth, not from the return value. Nothing may
        // measure other text between this call and the read.
        hudFont.stringWidth(text);
        String text2;
        int i;
        int j;

        if (SpriteFont.lastWidth < 75) {
            text2 = text;
            i = SpriteFont.lastWidth + 8;
            j = 1;
        } else {
            // Longer text is wrapped to 75 px. The line count is wrapLineCount + 1, read straight
            // after wrapping.
            text2 = hudFont.wrapText(text, anchorX, anchorY, 75, 100, lineH, 2);
            i = 0;
            int l = 0;

            // Widest wrapped line decides the box width
            for (int k = 0; k < text2.length(); k++) {
                if (text2.charAt(k) == '\n' || k == text2.length() - 1) {
                    String text3 = text2.substring(l, k);
                    hudFont.stringWidth(text3);

                    if (SpriteFont.lastWidth > i) {
                        i = SpriteFont.lastWidth;
                    }

                    l = k + 1;
                }
            }

            i += 10;
            j = wrapLineCount + 1;
        }

        // For example, lineH 10, spacing 2 and three lines give 2 × 12 + 10 = 34 px of text, in a
        // 44 px box with 5 px above and below.
        int textHeight = (j - 1) * (lineH + hudFont.lineSpacing) + lineH;
        bannerHeight = textHeight + 10;

        // The box shifts left in proportion to its width. For example, menuX3 120, anchorX 100 and
        // width 83 give 120 - 83 × 20 / 83 = 100.
        int boardX = menuX3 - i * (menuX3 - anchorX) / 83;

        if (boardX < 5) {
            boardX = 5;
        }

        // The right clamp runs last, so a box wider than 229 px ends up left of x 5.
        if (boardX - 1 + i + 2 > 235) {
            boardX = 236 - i - 2;
        }

        // The clip runs from one pixel above menuY3 to the bottom of the border, covering pointer
        // frame 11 and the box. This assumes menuY3 is not below anchorY.
        screenGraphics.setClip(boardX - 1, menuY3 - 1, i + 2,
                bannerHeight + anchorY - menuY3 + 2);
        screenGraphics.setColor(0x2100BD);
        // The dark rectangle is one pixel larger on every side, leaving a 1 px border round the
        // white box.
        screenGraphics.fillRoundRect(boardX - 1, anchorY - 1, i + 2, bannerHeight + 2, 6, 6);
        screenGraphics.setColor(0xFFFFFF);
        screenGraphics.fillRoundRect(boardX, anchorY, i, bannerHeight, 6, 6);
        spriteSheet.drawFrame(screenGraphics, 11, menuX3, menuY3, 0, 0, 0);
        hudFont.drawText(screenGraphics, text2, boardX + (i >> 1),
                anchorY + (bannerHeight - textHeight) / 2,
                0, j, lineH, 17);
    }

    private static void drawBackground(int fillerId) {
        screenGraphics.setColor(0);
        screenGraphics.setClip(0, 0, 240, 260);
        screenGraphics.fillRect(0, 0, 240, 260);

        screenGraphics.setColor(0xFFFFFF);
        // MIDP drawRect covers width + 1 by height + 1 pixels, so subtracting one makes the
        // outline exactly boxWidth by boxHeight2.
        screenGraphics.drawRect(boxX2, boxY2, boxWidth - 1, boxHeight2 - 1);

        // This may run before the fonts are loaded, in which case the title is skipped.
        if (titleFont != null) {
            titleFont.drawString(screenGraphics, getText(4), 120, levelIndex, 17);
        }

        // At most five icons are drawn, edge to edge, 2 px inside the box, each under its own
        // clip.
        if (fillerId > 5) {
            fillerId = 5;
        }

        int x = 0;
        for (int i = 0; i < fillerId; i++) {
            x = boxX2 + 2 + i * buttonSprites[0].cellWidth(0);
            int y = boxY2 + 2;
            screenGraphics.setClip(x, y, buttonSprites[0].cellWidth(0), buttonSprites[0].cellHeight(0));
            buttonSprites[0].drawFrame(screenGraphics, 0 + GameData.lookup(52), x, y, 0, 0, 0);
        }
    }
}
