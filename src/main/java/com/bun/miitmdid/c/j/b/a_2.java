package com.bun.miitmdid.c.j.b;

import androidx.annotation.Keep;

/**
 * Type of b_2.d; its members live in the vendor's native library, which nothing here calls.
 */
@Keep
public class a_2 {
}
