package userapp;

import vallevel.GameResources;

final class HelpMenu extends GameState {
   boolean setA;

   // true buys the moves of set A (levelA), false those of set B (levelB).
   HelpMenu(boolean setA) {
      this.setA = setA;
   }

   boolean onMenuPressed(int keyCode) {
      // The text is rebuilt after the base class has moved the selection, so it follows the new
      // option.
      boolean handled = super.onMenuPressed(keyCode);
      this.buildHelpText();
      return handled;
   }

   /**
    * Shows the description of the selected move and its cost, or the maximum message once the
    * move is at level 4. The last option (back) shows no text.
    */
   void buildHelpText() {
      // Modes 0 to 2 are the three moves.
      if(this.mode > 2) {
         this.setWrappedLines("");
         return;
      }

      int cost;
      String text;
      if(this.setA) {
         cost = levelACost(this.mode);
         text = GameResources.getString(levelADescriptionKey(this.mode));
      } else {
         cost = levelBCost(this.mode);
         text = GameResources.getString(levelBDescriptionKey(this.mode));
      }

      // A negative cost means the move has no further level to buy.
      if(cost < 0) {
         text = text + "\n\n" + GameResources.getString(173);
      } else {
         text = text + "\n\n" + GameResources.formatString(143, new String[]{String.valueOf(cost)});
      }

      this.setWrappedLines(text);
   }
}
