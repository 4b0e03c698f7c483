package com.beldevia.kidclass.shared;

public final class R {
    private R() {}
}
