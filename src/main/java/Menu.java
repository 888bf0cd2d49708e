/*
 * Shows a scrolling list of MenuItems with an optional icon and two soft-key labels, driven by
 * keys, pointer taps and drags. Once the items are added, layout must run: it picks the first
 * selectable item, totals the heights and sets the inclusive window firstVisible..lastVisible,
 * which computeVisible fills from the available height. paint draws only that window. mode 0 steps
 * one item at a time, mode 1 pages a whole window per step, and mode 2 scrolls the whole block by
 * pixels through scrollY. Results go to the owning GameCanvas through handleAction,
 * handleOptionChange and currentScreen.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Menu {
   Vector items = new Vector();
   /**
    * Index into items of the highlighted entry, or -1 when layout found no items.
    */
   public int selected = -1;
   /**
    * firstVisible and lastVisible form the inclusive index range currently shown; moveSelection
    * and computeVisible keep the selection inside it.
    */
   private int firstVisible = 0;
   private int lastVisible = 0;
   /**
    * 17 is Graphics HCENTER|TOP; bit 1 centres items horizontally on itemX, and bit 4 would place
    * them at the left.
    */
   public int anchor = 17;
   private int iconIndex = -1;
   public byte style = -1;
   private int width;
   private int height;
   private int x;
   private int y;
   public int indent;
   public int scrollY;
   /**
    * Height kept free for the soft-key labels; layout grows it to the taller of leftItem and
    * rightItem and never shrinks it.
    */
   private byte labelReserve = 0;
   public int contentHeight;
   public boolean wrap = true;
   /**
    * 0 steps item by item, 1 pages by window, 2 scrolls by pixels; addTyped switches to 1 for a
    * string array.
    */
   public byte mode = 0;
   public MenuItem leftItem;
   public MenuItem rightItem;
   public GameCanvas owner;
   /**
    * In mode 2 this is the sum of all item heights plus 5, and it bounds how far scrollY may go
    * down.
    */
   private int totalHeight;
   /**
    * Last pointer y of a drag, or -1 when no drag is in progress.
    */
   private int dragStart;
   private int dragAccum;

   public Menu(int x, int y, int width, int height, int iconIndex) {
      this.width = width;
      this.height = height;
      this.x = x;
      this.y = y;
      // Field initialisers run first, so anchor is 17 here and indent becomes half the width,
      // centring items on the menu's middle.
      if ((this.anchor & 1) != 0) {
         this.indent = width >> 1;
      }

      if ((this.anchor & 4) != 0) {
         this.indent = 0;
      }

      this.iconIndex = iconIndex;
   }

   public final void addItem(MenuItem item) {
      this.items.addElement(item);
   }

   public final void addTyped(byte type, Object data) {
      // Type 2 takes a String[], turns each string into a kind-1 item and switches to paging mode.
      if (type == 2) {
         this.mode = 1;

         for(int i = 0; i < ((String[])data).length; ++i) {
            this.addItem(new MenuItem((byte)1, ((String[])data)[i]));
         }
      } else {
         this.addItem(new MenuItem(type, data));
      }

   }

   public final void layout() {
      this.firstVisible = 0;
      this.contentHeight = 0;
      if (this.mode != 2) {
         if (!this.items.isEmpty()) {
            // Advance to the first selectable item, which becomes the initial selection; at least
            // one selectable item must exist.
            while(!((MenuItem)this.items.elementAt(this.firstVisible)).isSelectable()) {
               ++this.firstVisible;
            }

            this.selected = this.firstVisible;
            this.lastVisible = this.firstVisible;

            for(int i = 0; i < this.items.size(); ++i) {
               MenuItem item;
               if ((item = (MenuItem)this.items.elementAt(i)).isSelectable()) {
                  this.contentHeight += item.height;
               }
            }
         } else {
            this.selected = -1;
         }
      } else {
         // Mode 2 shows every item at once and scrolls the whole block by pixels, so the window is
         // the full list.
         this.selected = this.firstVisible;
         this.lastVisible = this.items.size() - 1;
         this.totalHeight = 0;

         for(int i = 0; i < this.items.size(); ++i) {
            this.totalHeight += ((MenuItem)this.items.elementAt(i)).height;
         }

         this.totalHeight += 5;
         this.contentHeight = this.totalHeight;
      }

      if (this.leftItem != null && this.leftItem.height > this.labelReserve) {
         this.labelReserve = (byte)this.leftItem.height;
      }

      if (this.rightItem != null && this.rightItem.height > this.labelReserve) {
         this.labelReserve = (byte)this.rightItem.height;
      }

      // The window is filled forward from firstVisible only after labelReserve is final, because
      // the reserve reduces the available height.
      this.computeVisible(false);
      if (this.style == -1 || this.style == 2 || this.style == 5 || this.style == 6) {
         int sum = 0;

         for(int index = this.firstVisible; index <= this.lastVisible; ++index) {
            MenuItem item;
            if ((item = (MenuItem)this.items.elementAt(index)).isSelectable()) {
               sum += item.height;
            }
         }

         int iconHeight = 0;
         if (this.iconIndex >= 0 && GameCanvas.images[this.iconIndex] != null) {
            iconHeight = GameCanvas.images[this.iconIndex].getHeight();
         }

         // Centres the visible block: subtraction binds before the shift, so the whole remainder
         // is halved. Height 300, icon 40, reserve 20 and items 160 give (300-40-20-20-160)>>1 =
         // 30.
         this.scrollY = this.height - iconHeight - 20 - this.labelReserve - sum >> 1;
      }

   }

   public final void paint(Graphics graphics) {
      int menuX = this.x;
      int menuY = this.y;
      if (this.iconIndex >= 0) {
         graphics.drawImage(GameCanvas.images[this.iconIndex], menuX + (this.width >> 1), menuY, this.anchor);
         // Items start below the icon and a 20-pixel gap, the same offset computeVisible and
         // handlePointer use.
         menuY += GameCanvas.images[this.iconIndex].getHeight() + 20;
      }

      if (this.leftItem != null && this.leftItem.isSelectable()) {
         this.leftItem.draw(graphics, this.x + 1, this.y + this.height - 1, 36);
      }

      if (this.rightItem != null && this.rightItem.isSelectable()) {
         this.rightItem.draw(graphics, this.x + this.width - 1, this.y + this.height - 1, 40);
      }

      // Up arrow when a selectable item precedes the window, or in mode 2 when the content is
      // scrolled up. Down arrow when a selectable item follows it, or otherwise while -scrollY is
      // below totalHeight - height + labelReserve.
      int hasAbove = this.firstVisible > 0 && ((MenuItem)this.items.elementAt(this.firstVisible - 1)).isSelectable() ? 1 : (this.mode == 2 && this.scrollY < 0 ? 1 : 0);
      int hasBelow = this.lastVisible < this.items.size() - 1 && ((MenuItem)this.items.elementAt(this.lastVisible + 1)).isSelectable() ? 1 : (-this.scrollY < this.totalHeight - this.height + this.labelReserve ? 1 : 0);
      Image arrow;
      if ((arrow = GameCanvas.images[2]) != null && (hasAbove != 0 || hasBelow != 0)) {
         int half = arrow.getHeight() >> 1;
         // One image serves both arrows: its top half is clipped in for up and its bottom half for
         // down, stacked at the bottom of the 240x320 screen.
         int arrowY = 320 - (half << 1) - 1;
         if (hasAbove != 0) {
            graphics.setClip(this.x, arrowY - 1, this.width, half);
            graphics.drawImage(arrow, this.x + (this.width >> 1), arrowY - 1, 17);
            graphics.setClip(0, 0, 240, 320);
         }

         if (hasBelow != 0) {
            graphics.setClip(this.x, arrowY + half, this.width, half);
            graphics.drawImage(arrow, this.x + (this.width >> 1), arrowY, 17);
            graphics.setClip(0, 0, 240, 320);
         }
      }

      int itemX = menuX + this.indent;
      int itemY = menuY + this.scrollY;
      if (this.mode == 1) {
         ScrollHelper.reset();
      }

      if (this.mode == 2) {
         // Mode 2 text is clipped to the menu area, 4 pixels above y, ending 7 pixels short of the
         // label band.
         graphics.setClip(this.x, this.y - 4, this.width, this.height - this.labelReserve + 4 - 7);
         ScrollHelper.reset();
      }

      if (!this.items.isEmpty()) {
         for(int index = this.firstVisible; index <= this.lastVisible; ++index) {
            MenuItem item;
            // Kinds 0 and 4 receive the selection highlight and lock markers; other kinds are
            // drawn as they are.
            if ((item = (MenuItem)this.items.elementAt(index)).kind != 0 && item.kind != 4) {
               item.draw(graphics, itemX, itemY, this.anchor);
            } else {
               // In style 14, entries whose unlockedDifficulty flag is false get image 41 on both
               // sides, 55 pixels from the centre.
               if (this.style == 14 && !GameCanvas.unlockedDifficulty[index]) {
                  graphics.drawImage(GameCanvas.images[41], itemX - 55, itemY + 8, 3);
                  graphics.drawImage(GameCanvas.images[41], itemX + 55, itemY + 8, 3);
               }

               if (this.selected == index) {
                  // The highlight is forced to 32 only for this draw and then restored, so the
                  // item keeps its own value.
                  int savedHighlight = item.highlight;
                  item.highlight = 32;
                  item.draw(graphics, itemX, itemY, this.anchor);
                  item.highlight = savedHighlight;
               } else {
                  item.draw(graphics, itemX, itemY, this.anchor);
               }
            }

            // itemY also advances past non-selectable entries, so the positions match the walk in
            // handlePointer.
            itemY += item.height;
         }
      }

      if (this.mode == 2) {
         graphics.setClip(0, 0, 240, 320);
      }

   }

   public final void handleKey(int keyCode, int action) {
      // Codes 2 or 8192, or action 8, go to the left soft item; 4 goes to the right one; 4096 or
      // action 64 and 16384 or action 128 call activate on the selected item with that code and
      // report the new value.
      if (keyCode != 2 && keyCode != 8192 && action != 8) {
         if (keyCode == 4) {
            MenuItem item;
            if ((item = this.rightItem) != null && item.isSelectable()) {
               this.owner.handleAction(this, item);
               // The right item's action is reported before the screen switches; on the left side
               // a submenu switches the screen first.
               if (item.submenu != null) {
                  this.owner.currentScreen = item.submenu;
               }
            }
         } else if (this.owner != null) {
            if (keyCode != 16384 && action != 128) {
               if ((keyCode == 4096 || action == 64) && this.items.size() > 0) {
                  MenuItem item;
                  (item = (MenuItem)this.items.elementAt(this.selected)).activate(4096);
                  this.owner.handleOptionChange(item, item.value);
               }
            } else if (this.items.size() > 0) {
               MenuItem item;
               (item = (MenuItem)this.items.elementAt(this.selected)).activate(16384);
               this.owner.handleOptionChange(item, item.value);
            }
         }
      } else if (this.leftItem != null && this.leftItem.isSelectable()) {
         // A left item with a submenu takes precedence; otherwise the selected item opens its
         // submenu or is reported, and with no selection the left item itself is reported.
         if (this.leftItem.submenu != null) {
            this.owner.currentScreen = this.leftItem.submenu;
            this.owner.handleAction(this, this.leftItem);
         } else if (this.selected >= 0) {
            MenuItem item;
            if ((item = (MenuItem)this.items.elementAt(this.selected)).submenu != null) {
               this.owner.currentScreen = item.submenu;
            } else {
               this.owner.handleAction(this, item);
            }
         } else {
            this.owner.handleAction(this, this.leftItem);
         }
      }

   }

   private void moveSelection(boolean up) {
      int count = this.items.size();
      if (up) {
         // At the top, or with nothing selected, outside mode 2: wrap jumps to the last item and
         // refills the window backward from it; without wrap nothing changes.
         if (this.selected <= 0 && this.mode != 2) {
            if (this.wrap) {
               this.selected = count - 1;
               this.lastVisible = count - 1;
               this.computeVisible(up);
            }
         } else if (this.mode == 1) {
            // Paging up: the item just before the window becomes the new last and selected entry,
            // and the window is refilled backward from it.
            if (this.firstVisible - 1 >= 0) {
               this.lastVisible = this.firstVisible - 1;
               this.selected = this.lastVisible;
               this.computeVisible(up);
            }
         } else if (this.mode == 2) {
            // Mode 2 scrolls by 3 pixels per step and stops once scrollY is no longer negative.
            if (this.scrollY < 0) {
               this.scrollY += 3;
            }
         } else {
            --this.selected;
            if (this.selected < this.firstVisible) {
               // When the selection leaves the top of the window, lastVisible drops by one and a
               // backward refill slides the window up one item; the second check repeats this if
               // the refill still starts below selected.
               --this.lastVisible;
               this.computeVisible(up);
            }

            if (this.firstVisible > this.selected) {
               --this.lastVisible;
               this.computeVisible(up);
            }
         }
      } else if (this.selected < count - 1) {
         if (this.mode == 1) {
            if (this.lastVisible + 1 < count) {
               this.firstVisible = this.lastVisible + 1;
               this.selected = this.firstVisible;
               this.computeVisible(up);
            }
         } else if (this.mode == 2) {
            // Scrolls down only while the content's last pixel is still below the area left above
            // the labels.
            if (-this.scrollY < this.totalHeight - this.height + this.labelReserve) {
               this.scrollY -= 3;
            }
         } else {
            ++this.selected;
            if (this.selected > this.lastVisible) {
               ++this.firstVisible;
               this.computeVisible(up);
            }
         }
      } else if (this.wrap) {
         // Wrapping past the end returns to the first selectable item; lastVisible is reset so the
         // forward refill starts from firstVisible.
         this.firstVisible = 0;

         while(!((MenuItem)this.items.elementAt(this.firstVisible)).isSelectable()) {
            ++this.firstVisible;
         }

         this.selected = this.firstVisible;
         this.lastVisible = 0;
         this.computeVisible(up);
      }

   }

   private void computeVisible(boolean up) {
      int count = this.items.size();
      // The available height is the menu height less the icon and its 20-pixel gap, and less
      // labelReserve plus 11 when labels exist.
      int avail = this.height;
      if (this.iconIndex >= 0 && GameCanvas.images[this.iconIndex] != null) {
         avail -= GameCanvas.images[this.iconIndex].getHeight() + 20;
      }

      if (this.labelReserve > 0) {
         avail -= this.labelReserve + 1 + 10;
      }

      if (this.mode != 2) {
         // Backward fill: from lastVisible downward, each item that still fits becomes
         // firstVisible. With 100 pixels free, items of 30 and lastVisible 9, items 9, 8 and 7 fit
         // and firstVisible is 7. The forward branch mirrors this for lastVisible.
         if (up) {
            int index = this.lastVisible + 1;

            while(--index >= 0) {
               MenuItem item = (MenuItem)this.items.elementAt(index);
               if (avail - item.height < 0) {
                  break;
               }

               this.firstVisible = index;
               avail -= item.height;
            }
         } else {
            for(int index = this.firstVisible; index < count; ++index) {
               MenuItem item = (MenuItem)this.items.elementAt(index);
               if (avail - item.height < 0) {
                  break;
               }

               this.lastVisible = index;
               avail -= item.height;
            }
         }
      }

   }

   public final void reset() {
      // The soft-key items are cleared inside the loop, so they are only dropped when the menu has
      // at least one item.
      for(int i = 0; i < this.items.size(); ++i) {
         ((MenuItem)this.items.elementAt(i)).reset();
         this.leftItem = null;
         this.rightItem = null;
      }

   }

   public final void handlePointer(int px, int py) {
      // A tap cancels any drag in progress.
      this.dragStart = -1;
      if (this.mode != 2 && !this.items.isEmpty()) {
         int menuX = this.x;
         int menuY = this.y;
         // Items are walked from the same origin and offsets paint uses, so a tap maps to the item
         // drawn under it.
         int itemX = menuX + this.indent;
         int itemY = menuY + this.scrollY;
         if (this.iconIndex >= 0) {
            itemY += GameCanvas.images[this.iconIndex].getHeight() + 20;
         }

         for(int index = this.firstVisible; index <= this.lastVisible; ++index) {
            MenuItem item;
            // Kind-1 entries ignore taps.
            if ((item = (MenuItem)this.items.elementAt(index)).isSelectable() && item.kind != 1) {
               if (py >= itemY && py <= itemY + item.height) {
                  int itemLeft = itemX;
                  if ((this.anchor & 1) != 0) {
                     // For centred items, the hit box starts half the item's width left of itemX.
                     itemLeft = itemX - item.width / 2;
                  }

                  if (px >= itemLeft && px <= itemLeft + item.width) {
                     // Tapping the selected item sends key code 53 to the owner; tapping another
                     // one steps the selection until it reaches that index.
                     if (index == this.selected) {
                        this.owner.keyPressed(53);
                     } else {
                        while(index < this.selected) {
                           this.moveSelection(true);
                        }

                        while(index > this.selected) {
                           this.moveSelection(false);
                        }
                     }
                  }
               }
            }

            itemY += item.height;
         }
      }

   }

   public final void resetDrag() {
      this.dragStart = -1;
   }

   public final void handleDrag(int pointerX, int y) {
      if (!this.items.isEmpty()) {
         // The first move of a drag only records y; later moves add the vertical change to
         // dragAccum.
         if (this.dragStart == -1) {
            this.dragStart = y;
            this.dragAccum = 0;
         } else {
            int delta = y - this.dragStart;
            this.dragStart = y;
            this.dragAccum += delta;
            if (this.dragAccum != 0) {
               if (this.mode == 2) {
                  // Mode 2 negates the change, so dragging down (positive) calls
                  // moveSelection(true) and scrolls 3 pixels toward the top, one step per move
                  // event whatever its distance.
                  this.dragAccum = -this.dragAccum;
               }

               if (this.mode == 2) {
                  this.moveSelection(this.dragAccum < 0);
                  this.dragAccum = 0;
               } else {
                  // Other modes take one step per 24 pixels of drag (32 when paging). An
                  // accumulated -50 at step 24 moves up twice and leaves -2.
                  int step = 24;
                  if (this.mode == 1) {
                     step = 32;
                  }

                  while(Math.abs(this.dragAccum) >= step) {
                     if (this.dragAccum <= -step) {
                        this.moveSelection(true);
                        // A step that lands on a non-selectable item takes one more step in the
                        // same direction.
                        if (!((MenuItem)this.items.elementAt(this.selected)).isSelectable()) {
                           this.moveSelection(true);
                        }

                        this.dragAccum += step;
                     } else {
                        this.moveSelection(false);
                        if (!((MenuItem)this.items.elementAt(this.selected)).isSelectable()) {
                           this.moveSelection(false);
                        }

                        this.dragAccum -= step;
                     }
                  }
               }

            }
         }
      }
   }
}
