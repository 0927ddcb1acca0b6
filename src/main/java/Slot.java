/**
 * Pairs an int distance, starting at zero, with its own new Entity(58).
 */
public final class Slot {
   public int distance;
   public Entity normal;

   public Slot() {
      this.normal = new Entity(58);
      this.distance = 0;
   }
}
