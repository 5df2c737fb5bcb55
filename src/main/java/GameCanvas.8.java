import java.io.ByteArrayInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Controllable;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

public final class GameCanvas extends Canvas implements Runnable {
   public String menuLabel;

   public static void requestSound(int soundId) {

      // Only ids 0..11 with a known sound type are queued, and only while altLayout is set. A
      // later request before playPendingSound replaces the earlier one.
      if (altLayout && soundSlotType(soundId) != -2) {
         if (soundId < 12 && (soundId != 3 || soundId == 3)) {
            cameraX = soundId;
            System.currentTimeMillis();
         }

         if (soundId == 2) {
            System.out.println("Flipper");
         }

      }
   }

   private static void drawOverlay(boolean drawCursor, int x, int y, boolean drawButton) {
      // The clip covers only the cursor cell, shifted 2 pixels down and widened by 1 on each side.
      // The backdrop is redrawn there before the cursor, so the old cursor image is erased.
      y += 2;
      screenGraphics.setClip(x - spriteSheet.frameWidth(9) + scrollOffset - 1, y, spriteSheet.frameWidth(9) + 2, spriteSheet.frameHeight(9));
      if (backgroundImage2 != null) {
         if (gameState == 11 && state == 4) {
            // Anchor 17 is HCENTER|TOP, so x 120 centers the image on the 240-wide screen.
            screenGraphics.drawImage(backgroundImage2, 120, 2, 17);
         } else if (gameState != 7) {
            drawBackdrop();
         } else {
            drawGradientBand(true, y, y + spriteSheet.frameHeight(9));
         }
      } else {
         screenGraphics.setColor(0);
         screenGraphics.fillRect(0, 0, 240, 260);
      }

      if (gameState != 11 && (busy || state == 4 && gameState == 5)) {
         // Anchor 20 is TOP|LEFT.
         screenGraphics.drawImage(backgroundImage, backgroundX, backgroundY, 20);
      }

      if (drawButton) {
         int buttonOffset = 0;
         if (gameState == 2 && state == 12) {
            buttonOffset = 16;
         }

         buttonSprites[2].drawSprite(screenGraphics, centerX, 120, 130 + buttonOffset, 0, 0, 0);
      }

      if (drawCursor) {
         spriteSheet.drawSprite(screenGraphics, 9, x - spriteSheet.frameWidth(9) + scrollOffset, y, 0, 0, 0);
      }

      // Restores the full 240x260 clip that the other drawing code expects.
      screenGraphics.setClip(0, 0, 240, 260);
   }

   private static void drawResults(Graphics g) {
      // Bit 8 of dirtyFlags requests a redraw of this panel; it is cleared at the end, so the
      // panel is drawn once per request.
      if ((dirtyFlags & 8) != 0) {
         drawSprites(g, true);
         int left = 0;
         titleFont.drawText(g, getText(69 + GameData.mode * 4), 170, 0 + 5, 1);
         int lineHeight = titleFont.measureHeight(GameData.listIndex);
         // Lines step by 1.5 times the font height, for example 14 + 7 = 21.
         int y = 0 + 5 + (lineHeight + (lineHeight >> 1));
         String scoreText;
         // A score text of "0" means there is no score line to show.
         if (!(scoreText = getText(72 + GameData.mode * 4)).trim().equals("0")) {
            String line = new StringBuffer().append(scoreText).append(getText(85)).toString();
            bodyFont.drawText(g, line, 170, 0 + y, 1);
         }

         int spacing = titleFont.measureHeight(getText(85));
         y += spacing + (spacing >> 1);
         titleFont.drawText(g, getText(86), 170, 0 + 5 + y, 1);
         y += titleFont.measureHeight(getText(86)) << 1;
         int iconWidth = spriteSheet.frameWidth(12);
         int iconCount = GameData.mode + 1;
         // The icon row is centered on x 170. For example, mode 2 with 10-pixel icons draws 3
         // icons starting at 155.
         int iconX = 170 - iconCount * iconWidth / 2;

         int i;
         for (i = 0; i < iconCount; ++i) {
            spriteSheet.drawSprite(g, 12, iconX + i * iconWidth, 0 + y, 0, 0, 0);
         }

         y += spriteSheet.frameHeight(12) + (spriteSheet.frameHeight(12) >> 1);
         titleFont.drawText(g, getText(87), 170, 0 + y, 1);
         int headerHeight = titleFont.measureHeight(getText(87));
         int labelWidth = 0;
         int valueWidth = 0;
         y += headerHeight + (headerHeight >> 1);

         int width;
         for (i = 0; i < 3; ++i) {
            width = bodyFont.measureWidth(new StringBuffer().append(getText(88 + i)).append(" : ").toString());
            if (labelWidth < width) {
               labelWidth = width;
            }

            // bestScores holds 3 entries per mode, so its 12 entries cover modes 0..3.
            int scoreWidth = bodyFont.measureWidth(GameData.getLabel(bestScores[3 * GameData.mode + i]));
            if (valueWidth < scoreWidth) {
               valueWidth = scoreWidth;
            }
         }

         // The label column is as wide as its widest label, and values start right after it. The
         // pair is centered on x 170.
         left = 170 - (valueWidth + labelWidth) / 2;

         for (i = 0; i < 3; ++i) {
            bodyFont.drawText(g, new StringBuffer().append(getText(88 + i)).append(" : ").toString(), left + 0, 0 + y, 0);
            bodyFont.drawText(g, GameData.getLabel(bestScores[3 * GameData.mode + i]), left + 0 + labelWidth, 0 + y, 0);
            width = titleFont.measureHeight(getText(88 + i));
            y += width + (width >> 1);
         }

         dirtyFlags &= -9;
      }

   }

   private static boolean saveRecord(int recordId, byte[] data, int length) {
      try {
         RecordStore store = RecordStore.openRecordStore("TopModels", true);

         // setRecord needs the ID to exist, so empty records are added until the store holds
         // recordId entries. This assumes IDs run from 1 with no gaps. Any RMS failure returns
         // false.
         for(; store.getNumRecords() < recordId; store.addRecord((byte[])null, 0, 0)) {
            ;
         }

         store.setRecord(recordId, data, 0, length);
         store.closeRecordStore();
         return true;
      } catch (Exception e) {
         return false;
      }
   }

   private static byte[] loadRecord(int recordId) {
      byte[] data = null;

      try {
         RecordStore store;
         // Opening without create throws when the store is absent, so the result is null. IDs past
         // the record count also give null.
         if (recordId <= (store = RecordStore.openRecordStore("TopModels", false)).getNumRecords()) {
            data = store.getRecord(recordId);
         }

         store.closeRecordStore();
      } catch (Exception e) {
      }

      return data;
   }

   private static boolean hasRecord(int recordId) {
      boolean found = false;

      try {
         RecordStore store;
         (store = RecordStore.openRecordStore("TopModels", false)).closeRecordStore();
         byte[] data;
         // A padding record added by saveRecord reads back as null and counts as absent. A first
         // byte of -1 also marks a record as absent.
         if ((data = loadRecord(recordId)) != null && data[0] != -1) {
            found = true;
         }
      } catch (Exception e) {
      }

      return found;
   }


   public static void saveProgress(boolean storeCurrent) {
      try {
         // Fixed 90-byte buffer, but only the first pos bytes are stored: 24 score bytes, 8 for
         // the two ints, 4 level bytes, then 10 single bytes, 46 in all. loadProgress reads the
         // same order, so both must change together.
         byte[] data = new byte[90];
         int pos = 0;

         int i;
         for(i = 0; i < 12; ++i) {
            // Scores are kept as 16 bits, low byte first. Only 0..65535 survive the round trip;
            // loadProgress reads them back unsigned, so 70000 returns as 4464.
            int score = bestScores[i];
            data[pos++] = (byte)(score & 255);
            data[pos++] = (byte)(score >> 8);
         }

         // When true, the saved pair is also copied into the live values so both match what was
         // written.
         if (storeCurrent) {
            data[pos++] = (byte)(GameData.savedA & 255);
            data[pos++] = (byte)(GameData.savedA >> 8 & 255);
            data[pos++] = (byte)(GameData.savedA >> 16 & 255);
            data[pos++] = (byte)(GameData.savedA >> 24 & 255);
            data[pos++] = (byte)(GameData.savedB & 255);
            data[pos++] = (byte)(GameData.savedB >> 8 & 255);
            data[pos++] = (byte)(GameData.savedB >> 16 & 255);
            data[pos++] = (byte)(GameData.savedB >> 24 & 255);
            GameData.valueA = GameData.savedA;
            GameData.valueB = GameData.savedB;
         } else {
            data[pos++] = (byte)(GameData.valueA & 255);
            data[pos++] = (byte)(GameData.valueA >> 8 & 255);
            data[pos++] = (byte)(GameData.valueA >> 16 & 255);
            data[pos++] = (byte)(GameData.valueA >> 24 & 255);
            data[pos++] = (byte)(GameData.valueB & 255);
            data[pos++] = (byte)(GameData.valueB >> 8 & 255);
            data[pos++] = (byte)(GameData.valueB >> 16 & 255);
            data[pos++] = (byte)(GameData.valueB >> 24 & 255);
         }

         for(i = 0; i < 4; ++i) {
            data[pos++] = (byte)(levelScores[i] & 255);
         }

         data[pos++] = (byte)levelCount;
         data[pos++] = (byte)cursorPad;
         // Picks which mode pair goes to disk; loadProgress restores it into both the live and the
         // saved mode fields.
         if (allowSkip) {
            data[pos++] = (byte)GameData.mode;
            data[pos++] = (byte)GameData.subMode;
         } else {
            data[pos++] = (byte)GameData.savedMode;
            data[pos++] = (byte)GameData.savedSubMode;
         }

         data[pos++] = (byte)(continueDisabled ? 1 : 0);
         data[pos++] = (byte)(debugMode ? 1 : 0);
         data[pos++] = difficulty;
         data[pos++] = (byte)(GameData.soundOn ? 1 : 0);
         data[pos++] = (byte)(bonusAvailable ? 1 : 0);
         data[pos++] = (byte)(autoSaveEnabled ? 1 : 0);
         // Record 2 holds progress; saveRecord pads the store with empty records so IDs up to 2
         // exist.
         saveRecord(2, data, pos);
      } catch (Exception e) {
      }
   }

   private static void loadProgress() {
      try {
         // A missing store or record gives null, and the first read then throws, so nothing is
         // changed. A short record stops at the first missing byte, and the fields already read
         // keep their new values.
         byte[] data = loadRecord(2);
         int pos = 0;

         int i;
         for(i = 0; i < 12; ++i) {
            bestScores[i] = (data[pos++] & 255) + ((data[pos++] & 255) << 8);
         }

         GameData.savedA = (data[pos++] & 255) + ((data[pos++] & 255) << 8) + ((data[pos++] & 255) << 16) + ((data[pos++] & 255) << 24);
         GameData.savedB = (data[pos++] & 255) + ((data[pos++] & 255) << 8) + ((data[pos++] & 255) << 16) + ((data[pos++] & 255) << 24);
         GameData.valueA = GameData.savedA;
         GameData.valueB = GameData.savedB;

         for(i = 0; i < 4; ++i) {
            // Bytes go back as signed values; this matches the byte[] array, so these round-trip
            // exactly.
            levelScores[i] = data[pos++];
         }

         levelCount = data[pos++];
         cursorPad = data[pos++];
         GameData.mode = data[pos++];
         GameData.subMode = data[pos++];
         // A stored 0 is not valid for these two; it is raised to 1.
         if (levelCount == 0) {
            levelCount = 1;
         }

         if (cursorPad == 0) {
            cursorPad = 1;
         }

         GameData.savedMode = GameData.mode;
         GameData.savedSubMode = GameData.subMode;
         if (data[pos++] == 1) {
            continueDisabled = true;
         } else {
            continueDisabled = false;
         }

         debugMode = data[pos++] == 1;
         difficulty = data[pos++];
         GameData.soundOn = data[pos++] == 1;
         bonusAvailable = data[pos++] == 1;
         autoSaveEnabled = data[pos] == 1;
      } catch (Exception e) {
      }

   }

   /**
    * Writes fresh defaults only when record 1 is absent. Any failure is ignored and keeps the
    * current in-memory state.
    */
   private void loadProgressOrInit() {
      try {
         if (!hasRecord(1)) {
            resetGame();
            saveProgress(false);
         }

      } catch (Exception e) {
      }
   }


   public static void stopAllSounds() {
      for(int i = 0; i < soundSlots; ++i) {
         if (players != null && players[i] != null) {
            try {
               // 400 is Player.STARTED. A stopped player is still rewound so the next start plays
               // from the beginning.
               if (players[i].getState() == 400) {
                  players[i].stop();
               }

               players[i].setMediaTime(0L);
            } catch (Exception e) {
               // Setting the count to 6 puts it past the default limit of 5 in channelIds, so
               // reloadSounds rebuilds this player.
               channelStates[i] = 6;
               reloadSounds();
            }
         }
      }

      if (musicPlayer != null) {
         try {
            // The music player is closed and dropped, not paused. playMidi creates a new one for
            // every MIDI request.
            musicPlayer.deallocate();
            musicPlayer.close();
            musicPlayer = null;
         } catch (Exception e) {
         }
      }

   }

   private static void loadSounds() {
      // soundBuffers is indexed by sound id and players by slot. Only the first sound mapped to a
      // slot builds its player.
      players = new Player[soundSlots];
      soundBuffers = new ByteArrayInputStream[12];
      channelStates = new int[soundSlots];
      channelIds = new int[soundSlots];

      int i;
      for(i = 0; i < soundSlots; ++i) {
         channelStates[i] = 0;
         channelIds[i] = 5;
      }

      // getLibraryEntry is used only between openLibrary and releaseLibrary.
      openLibrary("/snd");

      for(i = 0; i < 12; ++i) {
         try {
            int slot;
            // -1 ids keep just the buffer for MIDI playback; -2 ids are skipped and their buffer
            // stays null.
            if ((slot = soundSlotType(i)) != -2) {
               byte[] bytes = getLibraryEntry(i);
               soundBuffers[i] = new ByteArrayInputStream(bytes);
               if (slot >= 0 && players[slot] == null) {
                  players[slot] = Manager.createPlayer(soundBuffers[i], "audio/x-wav");
                  players[slot].realize();
                  players[slot].prefetch();
                  ((VolumeControl)((Controllable)players[slot]).getControl("VolumeControl")).setLevel(70);
               }
            }
         } catch (Exception e) {
         }
      }

      releaseLibrary();
   }


   /**
    * cameraX holds the queued sound id; -1 means nothing is queued.
    */
   private void playPendingSound() {
      if (cameraX >= 0) {
         playMidi();
         cameraX = -1;
      }

   }

   private static void playMidi() {
      try {
         // Playing in state 10 or gameState 3 first stops all sounds and closes the current music
         // player.
         if (state == 10 || gameState == 3) {
            stopAllSounds();
         }

         int slot;
         if ((slot = soundSlotType(cameraX)) == -1) {
            // The shared buffer was consumed by any earlier player, so it is rewound before a new
            // player reads it.
            soundBuffers[cameraX].reset();
            musicPlayer = Manager.createPlayer(soundBuffers[cameraX], "audio/midi");
            musicPlayer.realize();
            musicPlayer.prefetch();
            ((VolumeControl)((Controllable)musicPlayer).getControl("VolumeControl")).setLevel(70);
            musicPlayer.start();
         } else if (slot >= 0) {
            if (players[slot] != null) {
               try {
                  players[slot].setMediaTime(0L);
                  players[slot].setLoopCount(1);
                  players[slot].start();
               } catch (Exception e) {
                  channelStates[slot] = 6;
                  reloadSounds();
               }
            }

            // Counts plays per slot. Once the count reaches channelIds[slot] (5 by default), the
            // next reloadSounds call rebuilds that player and zeroes the count.
            ++channelStates[slot];
         }
      } catch (IOException e) {
      } catch (MediaException e) {
      } catch (Exception e) {
      }

   }

   // -1 plays the sound as MIDI, -2 means there is no such sound
   private static int soundSlotType(int soundId) {
      switch(soundId) {
      case 0:
      case 7:
      case 8:
      case 9:
      case 10:
      case 11:
         return -1;
      case 1:
         return -1;
      case 2:
         return -1;
      case 3:
         return -1;
      case 4:
         return -1;
      case 5:
         return -1;
      case 6:
         return -1;
      default:
         return -2;
      }
   }

   public static void reloadSounds() {
      for(int i = 0; i < 12; ++i) {
         int slot;
         // Rebuilds only slots whose play count has reached their limit. A failure leaves that
         // slot null or half-built, with no error raised.
         if ((slot = soundSlotType(i)) >= 0 && channelStates[slot] >= channelIds[slot]) {
            try {
               if (players[slot] != null) {
                  players[slot].deallocate();
                  players[slot].close();
                  players[slot] = null;
               }

               soundBuffers[i].reset();
               players[slot] = Manager.createPlayer(soundBuffers[i], "audio/x-wav");
               players[slot].realize();
               players[slot].prefetch();
               ((VolumeControl)((Controllable)players[slot]).getControl("VolumeControl")).setLevel(70);
               channelStates[slot] = 0;
            } catch (Exception e) {
            }
         }
      }

   }

   private void updateScreen2() {
      int offset = 0;
      int lineCount;
      int y;
      switch(state) {
      case 1:
         if ((dirtyFlags & 127) != 0) {
            screenGraphics.setClip(0, 0, 240, 260);
            drawGradientBand(false, 0, 260);
            drawSoftKeys(16, 18);
            screenGraphics.setClip(0, 0, 240, 260);
            currentFont = bodyFont;
            lineCount = 0;
            int trailingBlanks = 0;

            // Lines statusText sets the font for the next line and is not counted. A page ends at
            // "^" or at text 445. Blank lines at the end are left out of the height used for
            // centering.
            for(lineIndex = pauseCounter + 1; lineIndex < 445 && !getText(lineIndex).equals("^"); ++lineIndex) {
               if (!getText(lineIndex).equals(statusText)) {
                  ++lineCount;
               }

               if (getText(lineIndex) == "") {
                  ++trailingBlanks;
               } else {
                  trailingBlanks = 0;
               }
            }

            lineCount -= trailingBlanks;
            // Centers the page at 14 pixels per line; for example, 10 lines start at y 60.
            y = (260 - lineCount * 14) / 2;

            for(lineIndex = pauseCounter + 1; lineIndex < 445; ++lineIndex) {
               if (getText(lineIndex).equals(statusText)) {
                  currentFont = titleFont;
               } else {
                  if (getText(lineIndex).equals("^")) {
                     break;
                  }

                  currentFont.drawText(screenGraphics, getText(lineIndex), 120, y, 1);
                  currentFont = bodyFont;
                  y += 14;
               }
            }

            dirtyFlags &= -128;
         }

         // The page advances after 2000 ms of accumulated frame time, or at once on any key.
         delayTimer += (long)delayStep;
         if (keyState == 0 && delayTimer < 2000L) {
            return;
         }

         delayTimer = 0L;
         // The next page starts after the "^" that ended this one. Reaching 445 means the last
         // page was shown.
         pauseCounter = lineIndex;
         dirtyFlags = 127;
         // The screen is left only on key bit 32768 or after the last page.
         if ((keyState & 32768) == 0 && pauseCounter != 445) {
            return;
         }

         if (DeviceProfile.isLicensed() && bonusShown) {
            state = 3;
            dirtyFlags = 0;
            dirtyFlags |= 127;
            return;
         }

         restoreStateY();
         dirtyFlags = 0;
         dirtyFlags |= 127;
         gameState = 2;
         state = 0;
         return;
      case 2:
         if ((dirtyFlags & 127) != 0) {
            screenGraphics.setClip(0, 0, 240, 260);
            drawGradientBand(false, 0, 260);
            drawSoftKeys(16, 18);
            screenGraphics.setClip(0, 0, 240, 260);
            currentFont = bodyFont;
            lineCount = 0;

            // The page starts at text 321; 320 is the wrapped footer drawn below it.
            for(int line = 321; line < 445 && !getText(line).equals("^"); ++line) {
               if (!getText(line).equals(statusText)) {
                  ++lineCount;
               }
            }

            menuLabel = titleFont.wrapText(getText(320), 5, 5, 235, 255, 10, 0);
            y = (260 - (lineCount + extraLines) * 14) / 2;
            y -= 5;
            // The loop leaves pauseCounter on the closing "^", so state 1 continues with the page
            // after it.
            pauseCounter = 321;

            for(; pauseCounter < 445 && !getText(pauseCounter).equals("^"); ++pauseCounter) {
               if (getText(pauseCounter).equals(statusText)) {
                  currentFont = titleFont;
               } else {
                  if (pauseCounter == 323) {
                     // Line 323 gets the MIDlet-Version application property appended.
                     String versionLine = new StringBuffer().append(getText(323)).append(" ").append(((MIDlet)GloftSPTM.midlet).getAppProperty(versionKey)).toString();
                     bodyFont.drawText(screenGraphics, versionLine, 120, y, 1);
                  } else {
                     currentFont.drawText(screenGraphics, getText(pauseCounter), 120, y, 1);
                  }

                  currentFont = bodyFont;
                  y += 14;
               }
            }

            bodyFont.drawTextBox(screenGraphics, menuLabel, 120, y, 0, 100, 14, 1);
            dirtyFlags &= -128;
         }

         if ((keyState & 32768) != 0) {
            if (DeviceProfile.isLicensed() && bonusShown) {
               state = 3;
               dirtyFlags = 0;
               dirtyFlags |= 127;
               return;
            }

            restoreStateY();
            gameState = 2;
            state = 0;
            dirtyFlags = 0;
            dirtyFlags |= 127;
            return;
         }

         // Any key other than bit 32768 starts the timed paging in state 1 with a fresh timer.
         if (keyState != 0) {
            delayTimer = 0L;
            state = 1;
            dirtyFlags = 127;
            return;
         }
         break;
      case 3:
         // Cleared on entry, so this screen is reached at most once per time the flag is set.
         bonusShown = false;
         if ((dirtyFlags & 127) != 0) {
            screenGraphics.setClip(0, 0, 240, 260);
            screenGraphics.setColor(0);
            screenGraphics.fillRect(0, 0, 240, 260);
            String text = titleFont.wrapText(getText(445), 10, 10, 230, 250, 10, 0);
            bodyFont.drawTextBox(screenGraphics, text, 120, 130, 0, 3, 10, 3);
            drawSoftKeys(-1, 17);
            dirtyFlags &= -128;
         }

         if ((keyState & 65536) != 0) {
            if (DeviceProfile.isLicensed()) {
               restoreStateY();
               dirtyFlags = 0;
               dirtyFlags |= 127;
               resetScroll();
               gameState = 11;
               state = 0;
               saveStateY();
               System.gc();
               // A languageIndex2 outside 0..5 makes no setLanguage call.
               if (languageIndex2 == 0) {
                  DeviceProfile.setLanguage(getText(4), 0);
               } else if (languageIndex2 == 1) {
                  DeviceProfile.setLanguage(getText(4), 4);
               } else if (languageIndex2 == 2) {
                  DeviceProfile.setLanguage(getText(4), 2);
               } else if (languageIndex2 == 3) {
                  DeviceProfile.setLanguage(getText(4), 1);
               } else if (languageIndex2 == 4) {
                  DeviceProfile.setLanguage(getText(4), 3);
               } else if (languageIndex2 == 5) {
                  DeviceProfile.setLanguage(getText(4), 6);
               }

               System.out.println(new StringBuffer().append("_lang - ").append(languageIndex2).toString());
               return;
            } else {
               restoreStateY();
               dirtyFlags = 0;
               dirtyFlags |= 127;
               gameState = 2;
               state = 0;
            }
         }
         break;
      default:
         break;
      }

   }

   public static byte gameState;
   public static byte state;
   public static boolean busy;
   public static int delayStep;
   public static long delayTimer;
   public static boolean altLayout;
   public static Graphics screenGraphics;
   private int pauseCounter = 0;
   public static int cameraX;
   public static SpriteFont spriteSheet;
   public static Image backgroundImage;
   public static Image backgroundImage2;
   public static SpriteFont[] buttonSprites;
   public static int backgroundX;
   public static int backgroundY;
   public static int levelCount;
   public static int cursorPad;
   public static int[] bestScores;
   public static byte[] levelScores;
   public static byte difficulty;
   public static boolean allowSkip;
   public static SpriteFont titleFont;
   public static SpriteFont bodyFont;
   public static SpriteFont smallFont;
   public static boolean firstLaunch = true;
   public static boolean initialized;
   public static boolean autoSaveEnabled = true;
   public static Player musicPlayer;
   public static int loadStep;
   public static int frameCount;
   public static boolean debugMode = false;
   public static String versionKey = "MIDlet-Version";
   public static boolean continueDisabled = false;
   public static boolean bonusAvailable = true;
   public static String statusText = "";
   public static byte[] recordData;
   public static int keyState;
   public static int pressedKeys;
   public static int releasedKeys;
   public static int heldKeys;
   public static int cursorX;
   public static int cursorY;
   public static int selection;
   public static int menuOffset;
   public static int menuCount;
   public static int timerValue;
   public static int pageIndex;
   public static int centerX;
   public static int scrollOffset;
   public static int soundSlots;
   public static Player[] players;
   public static int[] channelStates;
   public static int[] channelIds;
   public static ByteArrayInputStream[] soundBuffers;
   public static boolean bonusShown;
   public static int dirtyFlags;
   public int lineIndex;
   public SpriteFont currentFont;
   public static int extraLines;
   public static int languageIndex2;

}
