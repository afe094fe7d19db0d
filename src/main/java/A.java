/**
 * Empty marker interface; ResourceLoader loads it by this exact name.
 */
public interface A {
}
