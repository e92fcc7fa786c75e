package org.quabevan.basis;

/**
 * A type whose instances hand out copies of themselves.
 */
public interface Copieable<T>
{
	T clone();
}
