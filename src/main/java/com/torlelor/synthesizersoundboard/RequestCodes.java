package com.torlelor.synthesizersoundboard;

import java.util.concurrent.atomic.AtomicInteger;

final class RequestCodes
{
    private static final AtomicInteger lastCode = new AtomicInteger();

    // A request code not handed out before in this process
    static int next()
    {
        return lastCode.incrementAndGet();
    }
}
