package org.fenmevex.moml.core.framework;

/**
 * Holds a DocumentNode.
 */
public final class ElementHolder
{
    /**
     * Element entry produced by the element store; may be null.
     */
    public DocumentNode node;
}
