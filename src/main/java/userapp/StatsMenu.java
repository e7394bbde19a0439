package userapp;

import vallevel.GameResources;

final class StatsMenu extends GameState {
   String[] levelTexts;
   String[] costTexts;

   // Every visit starts from the current profile, since gold and levels change outside this screen.
   void resetFlags() {
      super.resetFlags();
      this.refreshStats();
   }

   /**
    * Builds each stat's level out of 8 and the cost of its next level. A stat at level 8 shows no
    * cost.
    */
   void refreshStats() {
      this.levelTexts = new String[3];
      this.costTexts = new String[3];

      for(int index = 0; index < 3; ++index) {
         this.levelTexts[index] = baseLevels[index] + "/8";
         // Levels up to 7 have a next level to price. Level 8 is the top.
         if(baseLevels[index] <= 7) {
            this.costTexts[index] = GameResources.formatString(143, new String[]{String.valueOf(getCostForLevel(index))});
         } else {
            this.costTexts[index] = "";
         }
      }

   }

   void paintContent(GameResources g) {
      super.paintContent(g);
      int width = GameCanvas.screenWidth();
      // The rows start 15 pixels below object 1's height.
      int y = 15 + GameResources.getObjectHeight(1);
      g.setCurrentFont(2);

      // One row per stat inside the frame, above the options.
      for(int index = 0; index < 3; y += 22) {
         // Names are strings 140 to 142. Anchors 20, 17 and 24 are TOP with LEFT, HCENTER and
         // RIGHT.
         g.drawString(GameResources.getString(140 + index), 20, y, 20);
         g.drawString(this.levelTexts[index], width / 2, y, 17);
         g.drawString(this.costTexts[index], width - 20, y, 24);
         ++index;
      }

   }
}
