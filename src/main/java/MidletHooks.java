
/**
 * Declares nothing of its own; implementers take on CoreContract through it.
 */
public interface MidletHooks
extends A{
}
