/*
 * Looks up the "uviStatus" criterion from Validator.buildCriteria and checks what validateValue
 * returns for the non-numeric string "a".
 */
package com.ixdario.uaf.servlet.v1.validation;

import static org.junit.Assert.assertEquals;

import com.ixdario.uaf.servlet.v1.validation.Validator.ValidationResult;

import org.junit.Test;

public class ValidatorTest {

    /** An Integer field ("uviStatus") holding a non-number is INVALID_TYPE. */
    @Test
    public void aNonNumberInAnIntegerFieldIsInvalidType() {
        assertEquals(ValidationResult.INVALID_TYPE, Validator.validateValue(Validator.buildCriteria().get("uviStatus"), "a"));
    }
}
