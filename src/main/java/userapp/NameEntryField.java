/*
 * Edits an eight-character name drawn on top of an owner state. setText fills a space-padded
 * buffer and places the cursor, and initAt stores the owner. Both must run before painting or key
 * handling, since chars and owner2 are used without null checks. Key releases move the cursor with
 * wraparound, or cycle the character under it through a lowercase alphabet plus space and then
 * reapply word capitalisation. paintContent draws the owner, then each slot, with markers above
 * and below the cursor slot that swap graphics while a held flag is set.
 */
package userapp;

import vallevel.GameResources;

final class NameEntryField extends GameState {
   GameState owner2;
   char[] chars;
   int cursor;
   boolean downHeld;
   boolean upHeld;

   void tickHold(int delta) {
   }

   void paintContent(GameResources g) {
      // The owner is painted first so the field overlays it.
      this.owner2.paintContent(g);
      int baseY = GameCanvas.getScreenHeight() - 10;
      int count = 8;
      int x = 50;

      // Slots start at x=50 and step 15, so slot 7 sits at x=155.
      for(int index = 0; index < count; x += 15) {
         if(index == this.cursor) {
            if(!this.upHeld) {
               g.drawObject(89, x, baseY - GameResources.fontHeight(2), 33);
            } else {
               g.drawObject(93, x, baseY - GameResources.fontHeight(2), 33);
            }

            if(this.downHeld) {
               g.drawObject(92, x, baseY, 17);
            } else {
               g.drawObject(88, x, baseY, 17);
            }

            // Palette 0 applies only to the cursor slot's character and is reset to -1 after it is
            // drawn.
            g.setPalette(0);
         }

         // Spaces (32) are padding and are skipped rather than drawn.
         if(this.chars[index] != 32) {
            g.drawChars(this.chars, index, 1, x, baseY, 33);
         }

         if(index == this.cursor) {
            g.setPalette(-1);
         }

         ++index;
      }

   }

   // Capitalizes the first letter of each word and lowercases the rest.
   void capitalizeWords() {
      int index = 1;
      // Slot 0 is always uppercased; later slots are uppercased after a space and lowercased after
      // a non-space, e.g. "bOB jO" becomes "Bob Jo". Spaces stay as they are.
      for(this.chars[0] = String.valueOf(this.chars[0]).toUpperCase().charAt(0); index < 8; ++index) {
         if(this.chars[index] != 32 && this.chars[index - 1] == 32) {
            this.chars[index] = String.valueOf(this.chars[index]).toUpperCase().charAt(0);
         } else if(this.chars[index] != 32 && this.chars[index - 1] != 32) {
            this.chars[index] = String.valueOf(this.chars[index]).toLowerCase().charAt(0);
         }
      }

   }

   void releaseItems() {
      super.releaseItems();
      this.chars = null;
      this.owner2 = null;
   }

   void initAt(int x, int y, GameState owner) {
      super.initOptions(x, y);
      this.owner2 = owner;
   }

   /**
    * Text beyond eight characters is dropped, and shorter text is padded with spaces.
    */
   void setText(String text) {
      this.chars = new char[8];

      int index;
      for(index = 0; index < 8; ++index) {
         if(text.length() > index) {
            this.chars[index] = text.charAt(index);
         } else {
            this.chars[index] = 32;
         }
      }

      // The cursor lands on the first padding slot, e.g. "Ann" gives 3, or on slot 7 when the text
      // fills or overflows the buffer.
      this.cursor = text.length();
      if(this.cursor >= 8) {
         this.cursor = 7;
      }

   }

   /**
    * Movement keys are claimed here but only act in onMenuReleased. The held flags set here are
    * cleared there.
    */
   boolean onMenuPressed(int keyCode) {
      switch(keyCode) {
      case -1:
      case 116:
         this.upHeld = true;
         break;
      case -4:
      case -3:
      case 102:
      case 104:
         break;
      case -2:
      case 98:
         this.downHeld = true;
         break;
      default:
         return false;
      }

      return true;
   }

   public String getText() {
      // trim removes only the outer padding, so inner spaces survive.
      return String.valueOf(this.chars).trim();
   }

   boolean onMenuReleased(int keyCode) {
      int letterIndex;
      switch(keyCode) {
      // These codes are claimed but change nothing.
      case -5:
      case -7:
      case 103:
         break;
      case -4:
      case 104:
         ++this.cursor;
         if(this.cursor >= 8) {
            this.cursor = 0;
         }
         break;
      case -3:
      case 102:
         --this.cursor;
         if(this.cursor < 0) {
            this.cursor = 7;
         }
         break;
      case -2:
      case 98:
         this.downHeld = false;
         if(this.cursor < 8) {
            // Step to the next letter, wrapping around after the space
            letterIndex = "abcdefghijklmnopqrstuvwxyz ".indexOf(String.valueOf(this.chars[this.cursor]).toLowerCase().charAt(0));
            ++letterIndex;
            if(letterIndex >= "abcdefghijklmnopqrstuvwxyz ".length()) {
               letterIndex = 0;
            }

            this.chars[this.cursor] = "abcdefghijklmnopqrstuvwxyz ".charAt(letterIndex);
            // Slot 0 may not hold a space, so stepping forward from 'z' skips to 'a'.
            if(this.cursor == 0 && this.chars[this.cursor] == 32) {
               this.chars[this.cursor] = 97;
            }

            // The alphabet only yields lowercase, so casing is reapplied after every change.
            this.capitalizeWords();
            return true;
         }
         break;
      case -1:
      case 116:
         this.upHeld = false;
         if(this.cursor < 8) {
            // Step to the previous letter, wrapping around to the space
            letterIndex = "abcdefghijklmnopqrstuvwxyz ".indexOf(String.valueOf(this.chars[this.cursor]).toLowerCase().charAt(0));
            // An unknown character gives -1 then -2, which wraps to the space.
            --letterIndex;
            if(letterIndex < 0) {
               letterIndex = "abcdefghijklmnopqrstuvwxyz ".length() - 1;
            }

            this.chars[this.cursor] = "abcdefghijklmnopqrstuvwxyz ".charAt(letterIndex);
            // Stepping back from 'a' in slot 0 gives 'z' instead of a space.
            if(this.cursor == 0 && this.chars[this.cursor] == 32) {
               this.chars[this.cursor] = 122;
            }

            this.capitalizeWords();
            return true;
         }
         break;
      default:
         return false;
      }

      return true;
   }
}
