/**
 * Holds one flag per phone key: the four directions, fire, both soft keys, call, star, pound and
 * the ten digits. copyFrom snapshots another state and deriveFrom sets a key only on its first
 * frame down. A caller that keeps last frame's held keys in one instance can therefore turn held
 * keys into single presses in a third.
 */
public final class InputState {
   
   public boolean up, down, left, right, fire;
   public boolean leftSoft, rightSoft, callKey, star, pound;
   public boolean num0, num1, num2, num3, num4, num5, num6, num7, num8, num9;
   
   /**
    * Copies all twenty keys one by one, so a key added to the fields has to be added here and in
    * deriveFrom too, or it keeps a stale value.
    */
   public final void copyFrom(final InputState other) {
      up = other.up;
      down = other.down;
      left = other.left;
      right = other.right;
      fire = other.fire;
      leftSoft = other.leftSoft;
      rightSoft = other.rightSoft;
      callKey = other.callKey;
      star = other.star;
      pound = other.pound;
      num0 = other.num0;
      num1 = other.num1;
      num2 = other.num2;
      num3 = other.num3;
      num4 = other.num4;
      num5 = other.num5;
      num6 = other.num6;
      num7 = other.num7;
      num8 = other.num8;
      num9 = other.num9;
   }
   
   /**
    * Each key is set when it is held now and was not held before: a new press.
    */
   public final void deriveFrom(final InputState now, final InputState before) {
      // For example, a key held in both frames gives false, so a key held for many frames counts
      // as one press, on the frame it went down.
      up = now.up && !before.up;
      down = now.down && !before.down;
      left = now.left && !before.left;
      right = now.right && !before.right;
      fire = now.fire && !before.fire;
      leftSoft = now.leftSoft && !before.leftSoft;
      rightSoft = now.rightSoft && !before.rightSoft;
      callKey = now.callKey && !before.callKey;
      star = now.star && !before.star;
      pound = now.pound && !before.pound;
      num0 = now.num0 && !before.num0;
      num1 = now.num1 && !before.num1;
      num2 = now.num2 && !before.num2;
      num3 = now.num3 && !before.num3;
      num4 = now.num4 && !before.num4;
      num5 = now.num5 && !before.num5;
      num6 = now.num6 && !before.num6;
      num7 = now.num7 && !before.num7;
      num8 = now.num8 && !before.num8;
      num9 = now.num9 && !before.num9;
   }
}
