/*
 * Checks MD5Encode on text mixing ASCII and Chinese, so UTF-8 and the leading zero count.
 */
package com.caldavel.utils;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class MD5UtilTest {

    @Test
    public void signIsTheMd5OfTheUtf8TextIn32LowerCaseHexDigits() {
        assertEquals("0b638b72040f3b751b56101e898267e5", MD5Util.MD5Encode("openId=u1&签名"));
    }
}
