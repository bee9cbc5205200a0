/*
 * Stand-in for the AerServ ad SDK's virtual-currency reward: a name and an amount.
 */
package com.aerserv.sdk;

import java.math.BigDecimal;

public class AerServVirtualCurrency {

    private final String name;
    private final BigDecimal amount;

    public AerServVirtualCurrency(String name, BigDecimal amount) {
        this.name = name;
        this.amount = amount;
    }

    public String getName() {
        return name;
    }

    public BigDecimal getAmount() {
        return amount;
    }
}
