/**
 * Declares no members of its own beyond those it inherits.
 */
public interface Drawable2 extends A {
}
