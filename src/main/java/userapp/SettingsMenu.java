package userapp;

import vallevel.GameResources;

final class SettingsMenu extends GameState {

   /**
    * Hides the options and the name while the name entry field (screen 4) is drawn over this
    * screen, and shows them again when it closes.
    */
   void showPanel(boolean visible) {
      if(visible) {
         this.flags |= 1;
      } else {
         // -2 has every bit set except bit 0, so only the visible flag is cleared.
         this.flags &= -2;
      }

   }

   void paintContent(GameResources g) {
      super.paintContent(g);
      // The frame covers the fighter drawn under it, so the preview of the colours is drawn on top.
      paintEventAnimation(g, 2, GameCanvas.screenHeight() - 12);
      // The name sits where the entry field draws its 8 slots, so editing happens in place.
      g.setCurrentFont(2);
      if((this.flags & 1) != 0) {
         // Worked example: x is 50 + 105 / 2 = 102. Anchor 33 is HCENTER | BOTTOM.
         g.drawString(playerName, 50 + 7 * 15 / 2, GameCanvas.screenHeight() - 10, 33);
      }

   }

   /**
    * Left and right step the colour of options 1 to 3 through the fight's hues, wrapping at
    * both ends.
    */
   boolean onMenuReleased(int keyCode) {
      int count = BattleScreen.hueValues.length;
      int step;
      switch(keyCode) {
      case -4:
      case 104:
         step = 1;
         break;
      case -3:
      case 102:
         // Adding count - 1 steps back one hue without going negative.
         step = count - 1;
         break;
      default:
         return super.onMenuReleased(keyCode);
      }

      // Only options 1 to 3 are colours. Left and right on any other option go to the base class.
      switch(this.mode) {
      case 1:
         gloveColor = (gloveColor + step) % count;
         break;
      case 2:
         shortsColor = (shortsColor + step) % count;
         break;
      case 3:
         trimColor = (trimColor + step) % count;
         break;
      default:
         return super.onMenuReleased(keyCode);
      }

      // The preview is recoloured through palette 2 when sprite 50 loads, so it is loaded again.
      GameResources.purgeCache(50);
      GameResources.loadSprite(50, 2);
      return super.onMenuReleased(keyCode);
   }
}
