
/**
 * Declares nothing of its own; implementers take on A through it.
 */
public interface MidletHooks
extends A{
}
