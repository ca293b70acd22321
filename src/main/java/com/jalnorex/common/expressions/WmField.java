package com.jalnorex.common.expressions;

/**
 * A field of an entity as the expression language sees it: a name on an entity that resolves
 * itself against the dictionary and writes itself as SQL.
 */
public interface WmField
{
    String fieldName();

    WmEntity entity();

    /**
     * A protected field keeps the constant it is compared with comparable when the comparison
     * is warped under an aggregation.
     */
    boolean isProtected();

    /**
     * Resolves the field against the stack's dictionary and entity; throws when it cannot be
     * resolved.
     */
    void analyze(WmExpStack stackEntry) throws WmDictionaryException;

    /**
     * The field's SQL text, built through the writer.
     */
    WmExpWriterNode write(WmExpWriter w) throws Exception;
}
