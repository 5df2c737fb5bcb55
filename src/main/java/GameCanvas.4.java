import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;

// Main game canvas: menu building and painting, the highlight arrow animation and the
// main menu update that moves the game between screens.
public final class GameCanvas extends Canvas implements Runnable {
    public static SpriteFont titleFont;
    public static SpriteFont hudFont;
    public static boolean running = true;
    public static boolean paused;
    public static boolean autoSaveEnabled = true;
    public static int frameCount;
    public static boolean debugMode = false;
    public static String versionKey = "MIDlet-Version";
    public static Display display;
    public static boolean hidden;
    public static int lastKey;
    public static int heldKeys;
    public static int keyState;
    public static int releasedKeys;
    public static int pointerX;
    public static int pointerY;
    public static int hitCount;
    public static int layoutX;
    public static boolean blinkOn;
    public static int itemCount;
    public static int enemyCount;
    public static int bulletCount;
    public static String lastMessage;
    public static boolean menuOpen;
    public static int coinCount;
    public static int keyCount;
    public static int frameWidth;
    public static int health;
    public static int armor;
    public static int energy;
    public static int centerX;
    public static int level;
    public static int gamePhase;
    public static int[] itemX2;
    public static int[] itemY2;
    public static int[] itemWidths;
    public static int fontHeight;
    public static int itemCount2;
    public static int boxX;
    public static int boxY;
    public static int boxWidth2;
    public static int boxHeight;
    public static int[] arrowX;
    public static int[] arrowY;
    public static int[] arrowWidths;
    public static int[] arrowHeights;
    public static int animTimer;
    public static int scrollOffset;
    public static int scrollStep;
    public static int scrollDir;
    public static boolean itemsDrawn;
    // Redraw bits: 8 = full redraw, 4 = selection changed, 1 = arrow animation step
    public static int dirtyFlags;
    public static int lineSpacing;
    public static int rowGap;
    public static int languageIndex2;
    public static byte gameState;
    public static byte state;
    public static byte splashStep;
    private static int selectedIndex;
    private static int previousIndex;
    public static boolean altLayout;
    public static Graphics screenGraphics;
    public static int animTick2;
    public static int bgTileX;
    public static int bgTileY;
    private int activeSlot;
    public static SpriteFont spriteSheet;
    public static SpriteFont[] buttonSprites;
    public static String[] menuItems;
    public static int levelCount;
    public static int cursorPad;
    public static byte difficulty;
    public static boolean allowSkip;

    private void updateState4() {
        if (consumePointerReleased()) {
            // The values queued for the text box and the two arrow areas (32, 16, 64) are bits of
            // the select, previous and next masks tested below.
            if (isReleaseInside(boxX, boxY, boxWidth2, boxHeight)) {
                queueKeyEvent(32);
            } else if (isReleaseInside(arrowX[0], arrowY[0], arrowWidths[0], arrowHeights[0])) {
                queueKeyEvent(16);
            } else if (isReleaseInside(arrowX[1], arrowY[1], arrowWidths[1], arrowHeights[1])) {
                queueKeyEvent(64);
            }
        }
        if ((keyState & 0x1010) != 0) {
            previousIndex = selectedIndex;
            // Adding itemCount before the modulo keeps the operand non-negative, since Java's %
            // keeps the dividend's sign. With 10 items, index 0 wraps to 9.
            selectedIndex = ((selectedIndex + itemCount) - 1) % itemCount;
            // Without soft keys entry 3 is stepped over. With 4 items, moving up from 0 lands on 3
            // and then on 2.
            if (!DeviceProfile.hasSoftKeys() && selectedIndex == 3) {
                selectedIndex = ((selectedIndex + itemCount) - 1) % itemCount;
            }
            dirtyFlags |= 4;
        } else if ((keyState & 0x2040) != 0) {
            previousIndex = selectedIndex;
            selectedIndex = (selectedIndex + 1) % itemCount;
            dirtyFlags |= 4;
            if (!DeviceProfile.hasSoftKeys() && selectedIndex == 3) {
                selectedIndex = (selectedIndex + 1) % itemCount;
            }
        } else if ((keyState & 0x4020) != 0) {
            // Select only starts a countdown. The entry runs on the sixth update after the press,
            // once animTimer has gone from 5 to 0, and the painters flash the entry meanwhile.
            animTimer = 5;
        }
        // Navigation above still runs during the countdown, so the entry acted on is the one
        // selected when animTimer reaches zero. Setting -1 below makes the switch run once per
        // press.
        if (animTimer > 0) {
            animTimer--;
            return;
        }
        if (animTimer == 0) {
            animTimer = -1;
            switch (selectedIndex) {
            case 0:
                GameData.loaded = false;
                stopAllSounds();
                difficulty = (byte) (GameData.getIndex(cursorPad) & 0xff);
                GameData.levelIndex = (byte) (GameData.getIndex(levelCount) & 0xff);
                GameData.currentLevel = GameData.levelTable[GameData.levelIndex];
                loadLevelScreen(GameData.currentLevel);
                allowSkip = false;
                gamePhase = 0;
                gameState = 0x3;
                state = 0;
                saveStateY();
                GameData.setDifficulty(difficulty);
                System.gc();
                break;
            case 1:
                allowSkip = true;
                splashStep = (byte) 0;
                gamePhase = 1;
                System.out.println(new StringBuffer().append("_splashplayed - ").append(gamePhase).toString());
                GameData.levelIndex = 0;
                gameState = 0xa;
                state = 0;
                saveStateY();
                System.gc();
                break;
            case 2:
                allowSkip = false;
                splashStep = (byte) 0;
                gamePhase = 1;
                gameState = 0xa;
                state = 0;
                saveStateY();
                GameData.levelIndex = 0;
                GameData.currentLevel = 0;
                System.gc();
                break;
            case 3:
                stopAllSounds();
                requestSound(3);
                dirtyFlags = 0;
                gamePhase = 0;
                // 127 sets every redraw bit, so the next screen repaints fully.
                dirtyFlags |= 127;
                resetScroll();
                gameState = 0xb;
                state = 0;
                saveStateY();
                createSaveRecord();
                System.gc();
                // Language index to label code: 0→0, 1→4, 2→2, 3→1, 4→3, 5→5. Any other index
                // calls no setLabel.
                if (languageIndex2 == 0) {
                    DeviceProfile.setLabel(getText(4), 0);
                } else if (languageIndex2 == 1) {
                    DeviceProfile.setLabel(getText(4), 4);
                } else if (languageIndex2 == 2) {
                    DeviceProfile.setLabel(getText(4), 2);
                } else if (languageIndex2 == 3) {
                    DeviceProfile.setLabel(getText(4), 1);
                } else if (languageIndex2 == 4) {
                    DeviceProfile.setLabel(getText(4), 3);
                } else if (languageIndex2 == 5) {
                    DeviceProfile.setLabel(getText(4), 5);
                }
                System.out.println(new StringBuffer().append("_lang - ").append(languageIndex2).toString());
                break;
            case 4:
                dirtyFlags = 0;
                dirtyFlags |= 127;
                resetScroll();
                stopAllSounds();
                gamePhase = 0;
                saveStateY();
                selectedIndex = 0;
                state = (byte) 0xc;
                break;
            case 5:
                // Must stay in step with the buildMenu filter: the alternate layout shows text 13
                // in this slot, the default layout text 14.
                altLayout = !altLayout;
                if (altLayout) {
                    menuItems[5] = getText(13);
                    dirtyFlags = 127;
                    requestSound(0);
                } else {
                    menuItems[5] = getText(14);
                    dirtyFlags = 127;
                    stopAllSounds();
                }
                break;
            case 6:
                dirtyFlags = 0;
                dirtyFlags |= 127;
                gameState = 0x7;
                state = 0;
                activeSlot = 0;
                stopAllSounds();
                gamePhase = 0;
                saveStateY();
                selectedIndex = 0;
                System.gc();
                break;
            case 7:
                dirtyFlags = 0;
                dirtyFlags |= 127;
                gameState = (byte) 6;
                state = 2;
                stopAllSounds();
                gamePhase = 0;
                saveStateY();
                dirtyFlags = 127;
                dirtyFlags = 127;
                System.gc();
                break;
            case 8:
                stopAllSounds();
                gamePhase = 0;
                dirtyFlags = 0;
                dirtyFlags |= 127;
                resetScroll();
                saveStateY();
                selectedIndex = 0;
                state = (byte) 0xb;
                break;
            case 9:
                stopAllSounds();
                dirtyFlags = 0;
                dirtyFlags |= 127;
                resetScroll();
                gamePhase = 0;
                saveStateY();
                selectedIndex = 0;
                state = (byte) 0xa;
            }
        }
    }

    private static void buildMenu(int i, int i2, int i3) {
        titleFont.currentPalette = 0;
        rowGap = i3;
        lineSpacing = titleFont.height;
        // Starting at text 8 the range is expected to hold one of the alternate pairs 13/14,
        // 41/42, 49/50, 56/57, of which the loop keeps one. itemCount must equal the ids actually
        // kept, or menuItems overflows or keeps null slots. For example 8..19 gives 10 entries,
        // with the kept alternate at index 5, the slot updateState4 rewrites in case 5.
        if (i == 8) {
            itemCount = (i2 - i) - 1;
        } else {
            itemCount = i2 - i;
        }
        menuItems = new String[itemCount];
        int i4 = 0;
        for (int i5 = i; i5 < i2; i5++) {
            // altLayout keeps the first id of each pair (13, 41, 49, 56) and the default layout
            // keeps the second. openMenu repeats the same filter.
            if (altLayout) {
                if (i5 == 14 || i5 == 42 || i5 == 50 || i5 == 57) {
                    continue;
                }
                menuItems[i4] = getText(i5);
                i4++;
            } else {
                if (i5 == 13 || i5 == 41 || i5 == 49 || i5 == 56) {
                    continue;
                }
                menuItems[i4] = getText(i5);
                i4++;
            }
        }
        // Box height is one row pitch per entry plus one spare. Text block height has no gap after
        // the last row. With lineSpacing 16, rowGap 4 and 5 entries these are 120 and 96.
        enemyCount = (lineSpacing + rowGap) * (itemCount + 1);
        bulletCount = (lineSpacing * itemCount) + (rowGap * (itemCount - 1));
        dirtyFlags = 0;
        dirtyFlags |= 127;
        blinkOn = false;
    }

    private static void paintSelection(Graphics graphics) {
        screenGraphics.setClip(0, 0, 240, 260);
        if ((dirtyFlags & 8) != 0) {
            // -9, -5 and -2 clear bits 8, 4 and 1, so each repaint step runs once per request.
            dirtyFlags &= -9;
            drawBackdrop();
        }
        if ((dirtyFlags & 4) != 0) {
            dirtyFlags &= -5;
            graphics.setClip(0, 151, 240, lineSpacing * 2);
            drawBackdrop();
            buttonSprites[2].drawFrame(screenGraphics, 17, 0, 151, 0, 0, 0);
            int textWidth = 0;
            if (selectedIndex == 3) {
                titleFont.currentPalette = 2;
                String mocode = menuItems[selectedIndex];
                if (DeviceProfile.getVariant() == 2) {
                    mocode = getText(516);
                } else if (DeviceProfile.getVariant() == 1) {
                    mocode = getText(517);
                }
                titleFont.drawString(graphics, mocode, 120, 151 + lineSpacing, 3);
                textWidth = titleFont.stringWidth(mocode);
            } else {
                titleFont.drawString(graphics, menuItems[selectedIndex], 120, 151 + lineSpacing, 3);
                textWidth = titleFont.stringWidth(menuItems[selectedIndex]);
            }
            // The touch box covers the entry text and extends 35 pixels above and below it. The
            // arrow areas fill the row out to each screen edge. With textWidth 100 and 10-pixel
            // arrow frames: box x is 70, the left area is 61 wide, and the right area starts at
            // 179 and is 61 wide.
            boxX = (240 - textWidth) / 2 + 0;
            boxY = (151 + (lineSpacing / 2)) - 35;
            boxWidth2 = textWidth;
            boxHeight = lineSpacing + 70;
            int i2 = 120 - (textWidth >> 1);
            int spacing = textWidth;
            // For entry 3 with autoSaveEnabled the right arrow sits 4 pixels closer, matching the
            // narrower width passed to paintHighlightEdges below.
            if (selectedIndex == 3 && autoSaveEnabled) {
                spacing -= 4;
            }
            // Touch areas of the left and right arrows
            arrowX[0] = 0;
            arrowY[0] = 118;
            arrowWidths[0] = ((i2 - spriteSheet.getFrameWidth(25)) + 1) - 0;
            arrowHeights[0] = spriteSheet.getFrameHeight(25) + 70;
            arrowX[1] = (i2 + spacing) + spriteSheet.getFrameWidth(26) - 1;
            arrowY[1] = 118;
            arrowWidths[1] = 240 - arrowX[1];
            arrowHeights[1] = spriteSheet.getFrameHeight(26) + 70;
            // Palette 2 is only for entry 3's label. Switching back keeps later text on the
            // default palette.
            if (selectedIndex == 3) {
                titleFont.currentPalette = 0;
            }
        }
        stepScroll();
        if ((dirtyFlags & 1) != 0) {
            int j = titleFont.stringWidth(menuItems[selectedIndex]);
            if (selectedIndex == 3) {
                String mocode2 = menuItems[selectedIndex];
                if (DeviceProfile.getVariant() == 2) {
                    mocode2 = getText(516);
                } else if (DeviceProfile.getVariant() == 1) {
                    mocode2 = getText(517);
                }
                j = titleFont.stringWidth(mocode2);
            }
            dirtyFlags &= -2;
            int right = 120 - (j >> 1);
            if (selectedIndex == 3 && autoSaveEnabled) {
                paintHighlightEdges(right + 0, 152, j - 4, true);
            } else {
                paintHighlightEdges(right + 0, 152, j, true);
            }
            if (!checkSaveRecord() && selectedIndex == 3) {
                // Blinking marker next to the entry
                if (animTick2 % 10 < 7) {
                    spriteSheet.drawFrame(screenGraphics, 27, 22 + (120 + (titleFont.stringWidth(menuItems[selectedIndex]) / 2)) + 0, 155, 0, 0, 0);
                } else {
                    // For the remaining 3 of every 10 ticks the marker is erased by repainting the
                    // backdrop and strip inside its own clip.
                    screenGraphics.setClip(22 + (120 + (titleFont.stringWidth(menuItems[selectedIndex]) / 2)) + 0, 155, spriteSheet.getFrameWidth(27), spriteSheet.getFrameHeight(27));
                    drawBackdrop();
                    buttonSprites[2].drawFrame(screenGraphics, 17, 0, 151, 0, 0, 0);
                }
            }
        }
        screenGraphics.setClip(0, 0, 240, 260);
        if (animTimer > 0) {
            titleFont.currentPalette = 1;
            String itemString2 = menuItems[selectedIndex];
            if (selectedIndex == 3) {
                titleFont.currentPalette = 2;
                if (DeviceProfile.getVariant() == 2) {
                    itemString2 = getText(516);
                } else if (DeviceProfile.getVariant() == 1) {
                    itemString2 = getText(517);
                }
            }
            // During the select countdown the palette changes with the timer's parity, so the
            // entry flashes for five frames.
            if ((animTimer % 2) != 0) {
                titleFont.currentPalette = 0;
            }
            titleFont.drawString(graphics, itemString2, 120, 151 + lineSpacing, 3);
        }
    }

    private static void paintMenu(Graphics graphics, int i, int i2, boolean z, boolean z2) {
        // Centres the text block and the box in a 260-pixel-high area. With the sizes above propY
        // is 82, and propX, used as the box's top, is 70.
        int propY = (260 - bulletCount) / 2;
        int propX = (260 - enemyCount) / 2;
        graphics.setClip(0, 0, 240, 260);
        if ((dirtyFlags & 8) != 0) {
            // -1 centres rows at x 120 with anchor 1. Any other value is the x used with anchor 4.
            if (i2 == -1) {
                layoutX = 120;
                hitCount = 1;
            } else {
                layoutX = i2;
                hitCount = 4;
            }
            dirtyFlags &= -9;
            if (gameState != 0x7) {
                drawBackdrop();
            } else {
                drawGradientBand(false, 0, 260);
            }
            if (z2) {
                graphics.setColor(10576383);
                graphics.fillRoundRect(20, propX, 200, enemyCount, 5, 5);
            }
            drawSoftKeys(i, -1);
            titleFont.currentPalette = 1;
            for (int i4 = 0; i4 < itemCount; i4++) {
                titleFont.drawString(graphics, menuItems[i4], layoutX, propY + ((lineSpacing + rowGap) * i4), hitCount);
                // Records each row's anchor x, top y and text width. itemCount2 tells how many
                // slots hold valid data.
                itemX2[i4] = layoutX;
                itemY2[i4] = propY + ((lineSpacing + rowGap) * i4);
                itemWidths[i4] = titleFont.stringWidth(menuItems[i4]);
                fontHeight = titleFont.getHeight(0);
            }
            itemCount2 = itemCount;
            itemsDrawn = true;
        }
        // Only the new and previous selected rows are repainted: their arrows are erased, the old
        // row returns to palette 1 and the new one gets palette 0.
        if ((dirtyFlags & 4) != 0) {
            dirtyFlags &= -5;
            int j2 = 0;
            while (j2 < itemCount) {
                if (j2 == selectedIndex || j2 == previousIndex) {
                    int k2 = titleFont.stringWidth(menuItems[j2]);
                    int preLoc;
                    if (i2 != -1) {
                        preLoc = i2;
                    } else {
                        preLoc = 120 - (k2 >> 1);
                    }
                    if (z) {
                        paintHighlightEdges(preLoc, propY + ((lineSpacing + rowGap) * j2), k2, false);
                    } else {
                        drawOverlay(false, preLoc - 7, propY + ((lineSpacing + rowGap) * j2), false);
                    }
                    titleFont.currentPalette = 1;
                    if (selectedIndex == j2) {
                        titleFont.currentPalette = 0;
                    }
                    titleFont.drawString(graphics, menuItems[j2], layoutX, propY + ((lineSpacing + rowGap) * j2), hitCount);
                    titleFont.currentPalette = 1;
                }
                j2++;
            }
        }
        titleFont.currentPalette = 1;
        // stepScroll sets bit 1 on every call here, so the arrow block below runs on every paint.
        stepScroll();
        if ((dirtyFlags & 1) != 0) {
            int l2 = titleFont.stringWidth(menuItems[selectedIndex]);
            dirtyFlags &= -2;
            int lineLoc;
            if (i2 != -1) {
                lineLoc = i2;
            } else {
                lineLoc = 120 - (l2 >> 1);
            }
            if (z) {
                paintHighlightEdges(lineLoc, propY + ((lineSpacing + rowGap) * selectedIndex), l2, true);
            } else {
                drawOverlay(true, lineLoc - 7, propY + ((lineSpacing + rowGap) * selectedIndex), false);
            }
        }
        if (animTimer > 0) {
            titleFont.currentPalette = 1;
            if ((animTimer % 2) != 0) {
                System.out.println(new StringBuffer().append(" ------- : ").append(titleFont.currentPalette).toString());
                titleFont.currentPalette = 0;
            }
            System.out.println(new StringBuffer().append(" _sprFontM.GetCurrentPalette() : ").append(titleFont.currentPalette).toString());
            titleFont.drawString(graphics, menuItems[selectedIndex], layoutX, propY + ((lineSpacing + rowGap) * selectedIndex), hitCount);
        }
    }

    private static void resetScroll2() {
        scrollOffset = 0;
        scrollStep = 0;
        scrollDir = 1;
        previousIndex = 0;
    }

    /**
     * Each side is erased first with a clip one pixel wider on both sides than the arrow frame.
     * This covers the previous position only while scrollOffset changes by at most one per paint.
     * With bl false the arrows are only removed.
     */
    private static void paintHighlightEdges(int x, int y, int fontWidth, boolean bl) {
        screenGraphics.setClip(((x - (spriteSheet.getFrameWidth(25) << 1)) - scrollOffset) - 1, y + 1, spriteSheet.getFrameWidth(25) + 2, spriteSheet.getFrameHeight(25));
        drawBackdrop();
        buttonSprites[2].drawFrame(screenGraphics, 17, 0, 151, 0, 0, 0);
        if (bl) {
            spriteSheet.drawFrame(screenGraphics, 25, (x - (spriteSheet.getFrameWidth(25) << 1)) - scrollOffset, y + 1, 0, 0, 0);
        }
        screenGraphics.setClip(((x + fontWidth) + spriteSheet.getFrameWidth(26) + scrollOffset) - 1, y + 1, spriteSheet.getFrameWidth(26) + 2, spriteSheet.getFrameHeight(26));
        drawBackdrop();
        buttonSprites[2].drawFrame(screenGraphics, 17, 0, 151, 0, 0, 0);
        if (bl) {
            spriteSheet.drawFrame(screenGraphics, 26, (x + fontWidth) + spriteSheet.getFrameWidth(26) + scrollOffset, y + 1, 0, 0, 0);
        }
        // Clip goes back to the full 240x260 area because callers keep drawing afterwards.
        screenGraphics.setClip(0, 0, 240, 260);
    }

    // Moves the highlight arrows back and forth by up to five pixels
    private static void stepScroll() {
        if (animTick2 % 1 == 0) {
            dirtyFlags |= 1;
            // From resetScroll2's state the offset runs 0 to 5, pauses one call while the
            // direction flips, returns to 0 and pauses again: a 12-call cycle.
            if (scrollStep < 5) {
                scrollOffset += scrollDir * 1;
                scrollStep++;
            } else {
                scrollDir *= -1;
                scrollStep = 0;
            }
        }
    }

    private static void clearMenuState() {
        if (buttonSprites != null && buttonSprites[2] != null) {
            buttonSprites[2].currentFrame = -1;
        }
        menuOpen = false;
        titleFont.currentPalette = 0;
        // -1 in these slots, fontHeight and itemCount2 marks that no rows are recorded.
        for (int i2 = 0; i2 < 10; i2++) {
            itemX2[i2] = -1;
            itemY2[i2] = -1;
            itemWidths[i2] = -1;
        }
        fontHeight = -1;
        itemCount2 = -1;
    }

    private static void openMenu(int start, int end, int aa, boolean b, int ab) {
        // Built once per opening. While menuOpen is true, further calls keep the current items and
        // selection until clearMenuState resets the flag.
        if (!menuOpen) {
            titleFont.currentPalette = 1;
            previousIndex = 0;
            resetScroll2();
            // With b the two entries are texts start and end themselves. Otherwise end is
            // excluded.
            if (b) {
                menuItems = new String[2];
                menuItems[0] = getText(start);
                menuItems[1] = getText(end);
                if (aa != -1) {
                    lastMessage = getText(aa);
                } else {
                    lastMessage = null;
                }
            } else {
                if (aa != -1) {
                    lastMessage = getText(aa);
                } else {
                    lastMessage = null;
                }
                // Array sizes must match the ids the loop keeps. The skip case drops an alternate
                // text and the entry at end-2. States 6 and 0xc expect no alternate id in range.
                // Others drop one alternate. For example 40..46 in the skip case keeps 40, 41 or
                // 42, 43, 45.
                if (gameState == 0x3 && state == 5 && !allowSkip) {
                    System.out.println("TinyMenu - 1");
                    menuItems = new String[(end - start) - 2];
                } else if (state == 6 || state == 0xc) {
                    System.out.println("TinyMenu - 2");
                    menuItems = new String[(end - start) - 0];
                } else {
                    System.out.println("TinyMenu - 3");
                    menuItems = new String[(end - start) - 1];
                }
                int i8 = 0;
                for (int i9 = start; i9 < end; i9++) {
                    if (gameState == 0x3 && state == 5 && !allowSkip && i9 == end - 2) {
                        // Jumping over end-2 hands the loop end-1, which still goes through the
                        // alternate filter.
                        i9++;
                    }
                    if (altLayout) {
                        if (i9 == 14 || i9 == 42 || i9 == 50 || i9 == 57) {
                            continue;
                        }
                        menuItems[i8] = getText(i9);
                        i8++;
                    } else {
                        if (i9 == 13 || i9 == 41 || i9 == 49 || i9 == 56) {
                            continue;
                        }
                        menuItems[i8] = getText(i9);
                        i8++;
                    }
                }
            }
            if (lastMessage != null) {
                lastMessage = formatLabel(lastMessage, 0);
            }
            int i12;
            if (lastMessage == null) {
                i12 = menuItems.length;
            } else {
                // The message takes two rows.
                i12 = menuItems.length + 2;
            }
            // Row pitch is twice the font height, and the block (one pitch per row plus one) is
            // centred on y 130. Font height 10, three entries and a message give energy 20,
            // coinCount 120, keyCount 70 and a first row at armor 81.
            energy = titleFont.getHeight(0) << 1;
            coinCount = energy * (i12 + 1);
            keyCount = 130 - (coinCount >> 1);
            frameWidth = 0;
            if (buttonSprites != null && buttonSprites[2] != null) {
                frameWidth = buttonSprites[2].getImageWidth(0);
            }
            // Centres the panel image in the 240-pixel width.
            health = 120 - (frameWidth >> 1);
            armor = keyCount + (energy >> 1) + 1;
            level = end - start;
            // centerX is the frame passed to buttonSprites[2].drawFrame in paintOptionList. Ranges
            // of 7 and 8 texts pick their own frame.
            if (b) {
                if (gameState != 0xb) {
                    centerX = 15;
                } else {
                    centerX = 24;
                }
            } else if (level == 8) {
                centerX = 13;
            } else if (level == 7) {
                centerX = 14;
            } else {
                centerX = 15;
            }
            dirtyFlags = 0;
            dirtyFlags |= 127;
            // ab is the initially selected entry.
            selectedIndex = ab;
            menuOpen = true;
        }
    }

    private static void paintOptionList(boolean b, boolean z) {
        armor = keyCount + (energy >> 1) + 1;
        int i = 0;
        int w = 0;
        int h = 0;
        // These screens get 10 extra pixels between rows and hit areas 40 wider and 18 taller than
        // the text.
        if ((gameState == 1 && state == 7) || (gameState == 3 && state == 14) || ((gameState == 2 && (state == 10 || state == 11)) || (gameState == 5 && state == 4))) {
            i = 10;
            w = 40;
            h = 18;
        }
        if ((dirtyFlags & 8) != 0) {
            dirtyFlags &= -9;
            screenGraphics.setClip(health, keyCount, frameWidth, coinCount);
            screenGraphics.setClip(0, 0, 240, 260);
            if (b) {
                buttonSprites[2].currentFrame = -1;
                int xOffset = 0;
                if (gameState == 2 && state == 12) {
                    xOffset = 16;
                }
                buttonSprites[2].drawFrame(screenGraphics, centerX, 120, 130 + xOffset, 0, 0, 0);
            }
            if (lastMessage != null) {
                if (b) {
                    // The wrap width equals the panel image width: frameWidth 200 gives health 20
                    // and width 200.
                    lastMessage = titleFont.wrapText(lastMessage, 50, 50, 240 - health * 2, 260, titleFont.height, 0);
                }
                titleFont.drawWrapped(screenGraphics, lastMessage, 120, armor, 0, 1000, titleFont.getLineCount(lastMessage), 17);
                armor += 2 * energy;
            }
            titleFont.currentPalette = 1;
            for (int i10 = 0; i10 < menuItems.length; i10++) {
                screenGraphics.setClip(0, 0, 240, 260);
                titleFont.drawString(screenGraphics, menuItems[i10], 120, armor + 3, 1);
                int i11 = titleFont.stringWidth(menuItems[i10]) + w;
                // Precedence makes this (240 - i11) >> 1, centring the hit area. Text 60 wide plus
                // 40 padding starts at x 70.
                itemX2[i10] = 240 - i11 >> 1;
                itemY2[i10] = armor - (h / 2);
                itemWidths[i10] = i11;
                armor += energy + i;
            }
            fontHeight = titleFont.getHeight(0) + h;
            itemCount2 = menuItems.length;
            if (!z) {
                drawSoftKeys(-1, 17);
            }
        }
        // The full-redraw loop advanced armor, so it is reset to the first row, past the two
        // message rows. Rows below must keep the same energy + i pitch.
        armor = keyCount + (energy >> 1) + 1;
        if (lastMessage != null) {
            armor += 2 * energy;
        }
        if ((dirtyFlags & 4) != 0) {
            dirtyFlags &= -5;
            for (int i10 = 0; i10 < menuItems.length; i10++) {
                if (i10 == selectedIndex || i10 == previousIndex) {
                    screenGraphics.setClip(0, 0, 240, 260);
                    titleFont.currentPalette = 1;
                    if (i10 == previousIndex) {
                        drawOverlay(false, (120 - (titleFont.stringWidth(menuItems[i10]) >> 1)) - 7, armor + 3, b);
                    }
                    if (i10 == selectedIndex) {
                        titleFont.currentPalette = 0;
                        int i11 = titleFont.stringWidth(menuItems[i10]);
                        bgTileX = 120 - (i11 >> 1) - 7;
                        // The selected row's overlay position is stored so the animation block
                        // below can redraw it.
                        bgTileY = armor;
                        drawOverlay(false, (120 - (i11 >> 1)) - 7, armor + 3, b);
                    }
                    titleFont.drawString(screenGraphics, menuItems[i10], 120, armor + 3, 1);
                }
                armor += energy + i;
            }
            titleFont.currentPalette = 1;
        }
        if ((dirtyFlags & 1) != 0) {
            dirtyFlags &= -2;
            // Here stepScroll runs only when bit 1 is already set. Because it sets the bit again,
            // the overlay keeps animating once started.
            stepScroll();
            drawOverlay(true, bgTileX, bgTileY + 3, b);
        }
        if (animTimer > 0) {
            armor = keyCount + (energy >> 1) + 1;
            if (lastMessage != null) {
                armor += 2 * energy;
            }
            // Same pitch as the list, giving the selected row's y for the flash.
            armor += (energy + i) * selectedIndex;
            if ((animTimer % 2) == 0) {
                titleFont.currentPalette = 1;
            } else {
                titleFont.currentPalette = 0;
            }
            titleFont.drawString(screenGraphics, menuItems[selectedIndex], 120, armor + 3, 1);
        }
    }

}
