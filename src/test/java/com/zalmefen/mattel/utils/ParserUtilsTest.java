/*
 * toHexaDecimal turns an int into a byte: 0x7F stays 0x7F, and 200 becomes 0xC8.
 */
package com.zalmefen.mattel.utils;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class ParserUtilsTest {
    @Test
    public void intBecomesTheByteOfItsHexadecimal() {
        assertEquals((byte) 0x7F, ParserUtilsKt.toHexaDecimal(0x7F));
        assertEquals((byte) 0xC8, ParserUtilsKt.toHexaDecimal(200));
    }
}
