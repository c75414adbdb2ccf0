/*
 * Screen whose creation defers entirely to the base activity; it sets no layout, view or state of
 * its own.
 */
package com.hk515.cnbook.pay;

import android.os.Bundle;

import com.hk515.cnbook.BaseActivity;

public class AlipyAct extends BaseActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }
}
