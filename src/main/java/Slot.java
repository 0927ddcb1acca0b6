public final class Slot {
   public int index;
   public Entity entry;

   public Slot() {
      this.entry = new Entity(58);
      this.index = 0;
   }
}
