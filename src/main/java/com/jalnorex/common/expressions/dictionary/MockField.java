/*
 * Holds the entity, the name and the calculation source of one mock field. Code in the same
 * package reads its fields directly.
 */
package com.jalnorex.common.expressions.dictionary;

import com.jalnorex.common.expressions.WmEntity;

/**
 * A calculation registered with MockDictionary.mockField.
 */
class MockField
{
    final WmEntity entity;
    final String fieldName;
    final String fieldCalc;

    MockField(WmEntity entity, String fieldName, String calc)
    {
        this.entity = entity;
        this.fieldName = fieldName;
        this.fieldCalc = calc;
    }
}
