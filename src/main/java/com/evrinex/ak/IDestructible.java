package com.evrinex.ak;

/**
 * Releases a native peer; run by PhantomReferences once its Java owner has been collected.
 */
public interface IDestructible {
    /**
     * The owner is already unreachable, so only the implementation's own state may be used.
     */
    void destroy();
}
