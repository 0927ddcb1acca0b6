/**
 * Builds a fixed table of six Slot objects, each created fresh.
 */
public final class SlotTable {
   public Slot[] slots;

   public SlotTable() {
      Slot[] table = new Slot[6];

      for (int i = 0; i < 6; i++) {
         table[i] = new Slot();
      }

      this.slots = table;
   }
}
